// Stand-in for the address that RGInternetConnectionUtil pings: an HTTPS server on localhost, with the
// self-signed certificate for localhost kept beside it (localhost.p12). GET /<code> answers with that
// status code and no body. Starting it makes this JVM's HTTPS connections trust its certificate.
package localhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PingServer {

    private static final char[] PASSWORD = "localhost".toCharArray();

    private final HttpsServer server;

    public PingServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost/localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This is process-wide: every later HttpsURLConnection in this JVM uses this context, so
        // it trusts only certificates in localhost.p12.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        // Port 0 lets the system pick a free port, so addresses must come from url(), which reads
        // the port back.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                int statusCode = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
                exchange.sendResponseHeaders(statusCode, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** The address that answers with statusCode. */
    public String url(int statusCode) {
        return "https://localhost:" + server.getAddress().getPort() + "/" + statusCode;
    }

    public void stop() {
        server.stop(0);
    }
}
