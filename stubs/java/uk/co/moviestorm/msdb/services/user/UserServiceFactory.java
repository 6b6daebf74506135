/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.services.user;

import uk.co.moviestorm.msdb.exceptions.FactoryException;

public class UserServiceFactory {
    private static final UserServiceFactory instance = new UserServiceFactory();
    private final UserService service = new UserService();

    public static UserServiceFactory getInstance() throws FactoryException {
        return instance;
    }

    public UserService getService() {
        return service;
    }
}
