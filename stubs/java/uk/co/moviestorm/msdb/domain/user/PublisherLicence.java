/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.user;

/** A publisher's licence: granted only by a test-only call. */
public class PublisherLicence {
    private byte[] secureLicenceObject;

    public PublisherLicence(byte[] secureLicenceObject) {
        this.secureLicenceObject = secureLicenceObject;
    }

    public byte[] getSecureLicenceObject() {
        return secureLicenceObject;
    }
}
