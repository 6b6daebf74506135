/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.user;

/** A pack licence: handed out for a pack bought with points, or granted by a test-only call. */
public class Licence {
    private String productId;
    private LicenceConditions licenceConditions;
    private Publisher publisher;
    private byte[] secureLicenceObject;

    public Licence(String productId, LicenceConditions licenceConditions, Publisher publisher, byte[] secureLicenceObject) {
        this.productId = productId;
        this.licenceConditions = licenceConditions;
        this.publisher = publisher;
        this.secureLicenceObject = secureLicenceObject;
    }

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
