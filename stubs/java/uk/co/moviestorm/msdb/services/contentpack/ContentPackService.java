/*
 * Stand-in for the Moviestorm server's client library (uk.co.moviestorm.msdb): the server itself cannot
 * be had, so this plain in-memory stand-in answers the launcher's calls. It lets no membership, licence,
 * purchase, trial or expiry check pass.
 */
package uk.co.moviestorm.msdb.services.contentpack;

import java.util.HashMap;
import java.util.Map;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;

/** The pack catalogue: it lists no pack unless a test's own call puts one in. */
public class ContentPackService {
    private final Map<String, ContentPack> catalogue = new HashMap<String, ContentPack>();

    public synchronized ContentPack get(String productId) throws DatabaseException {
        return catalogue.get(productId);
    }

    /** Test-only: lists a pack with its prices. */
    public synchronized void list(ContentPack pack) {
        catalogue.put(pack.getProductId(), pack);
    }
}
