// Stand-in for the keek site, which cannot be reached from here: an HTTPS server on a free loopback
// port that serves the files of a folder as they are. The hosts file beside this folder points
// www.keek.com and k.to at this machine, and the certificate that the build makes is served here.
package keeksite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * serves .html pages as text/html and .mp4 videos as video/mp4 from a folder; 404 for anything else.
 */
public final class KeekSite {
    private KeekSite() {
    }

    /**
     * start the site on a free loopback port, with the key of javax.net.ssl.keyStore
     *
     * @param folder folder whose files are served
     * @return the running server; its port is getAddress().getPort()
     * @throws IOException io error
     * @throws NoSuchAlgorithmException no TLS here
     */
    public static HttpsServer start(final File folder) throws IOException, NoSuchAlgorithmException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath());
                String name = file.getName();
                String type = name.endsWith(".html") ? "text/html" : name.endsWith(".mp4") ? "video/mp4" : null;
                if (type == null || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, file.length());
                OutputStream os = exchange.getResponseBody();
                Files.copy(file.toPath(), os);
                os.close();
            }
        });
        server.start();
        return server;
    }
}
