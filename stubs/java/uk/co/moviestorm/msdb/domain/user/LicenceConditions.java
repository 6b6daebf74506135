/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.user;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenceConditions {
    private Date expiryDate;

    public LicenceConditions(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean hasExpired() {
        return expiryDate.before(new Date());
    }

    /** Shown as the pack's status. */
    @Override
    public String toString() {
        return (hasExpired() ? "Expired " : "Expires ") + new SimpleDateFormat("d MMM yyyy").format(expiryDate);
    }
}
