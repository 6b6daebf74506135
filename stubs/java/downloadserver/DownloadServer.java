/*
 * Stand-in for the Moviestorm web server (downloads, add-on packs, patches, release notes, news): a static
 * file server over a folder on 127.0.0.1, handing on to Jetty's ResourceHandler, which honours Range requests.
 * Usage: java downloadserver.DownloadServer FOLDER PORT
 */
package downloadserver;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class DownloadServer {

    /** Serves the folder on 127.0.0.1 at the port (0 for a free one); the connector's getLocalPort() tells which. */
    public static Server start(File folder, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setResourceBase(folder.getAbsolutePath());
        files.setDirectoriesListed(true);
        server.setHandler(files);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.err.printf("Serving %s on http://127.0.0.1:%s/\n", args[0], args[1]);
        server.join();
    }
}
