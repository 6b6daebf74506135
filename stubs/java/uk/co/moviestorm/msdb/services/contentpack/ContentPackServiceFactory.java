/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.services.contentpack;

import uk.co.moviestorm.msdb.exceptions.FactoryException;

public class ContentPackServiceFactory {
    private static final ContentPackServiceFactory instance = new ContentPackServiceFactory();
    private final ContentPackService service = new ContentPackService();

    public static ContentPackServiceFactory getInstance() throws FactoryException {
        return instance;
    }

    public ContentPackService getService() {
        return service;
    }
}
