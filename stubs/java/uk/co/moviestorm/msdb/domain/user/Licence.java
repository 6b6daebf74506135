/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.user;

/** A pack licence. The stand-in's licence side always refuses, so it never hands one out. */
public class Licence {
    private String productId;
    private LicenceConditions licenceConditions;
    private Publisher publisher;
    private byte[] secureLicenceObject;

    public String getProductId() {
        return productId;
    }

    public LicenceConditions getLicenceConditions() {
        return licenceConditions;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public byte[] getSecureLicenceObject() {
        return secureLicenceObject;
    }
}
