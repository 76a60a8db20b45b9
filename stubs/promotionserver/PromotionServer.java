// Stand-in for the promotion server, an ad service that can't be had here: HTTPS on loopback, on
// the JDK's com.sun.net.httpserver. It serves the files of a folder at their paths (a query is
// ignored), with SERVER_URL in .json files replaced by its own address; an ETag from each file's
// content, and 304 with no body when the request's ETag equals it; x-appopen-enabled when started
// with it; 404 for what the folder lacks. Its certificate is the self-signed localhost one that the
// build makes, read from the key store named by javax.net.ssl.trustStore.
package promotionserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromotionServer {
    private final HttpsServer server;

    /** Starts on a free port. */
    public PromotionServer(File folder, boolean appOpenEnabled) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (appOpenEnabled) {
                exchange.getResponseHeaders().set("x-appopen-enabled", "true");
            }
            if (etag.equals(exchange.getRequestHeaders().getFirst("ETag"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
            if (file.getName().endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("SERVER_URL", url()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
