/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.domain.user;

public class Publisher {
    private String name;

    public Publisher(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
