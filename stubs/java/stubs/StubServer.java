/*
 * Stand-in for the app's HTTPS servers (program-storage.example, cdn.example, pay.example):
 * listens on 127.0.0.1:443 with the certificate stubs/keys.sh makes, and serves each host's
 * files from stubs/www/<host>/<path>. pay.example /api/check answers {"paid": false} unless a
 * test's own call marks the serial paid.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String MISSING = "\0missing";
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();
    private static final Set<String> paidSerials = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls only forget what tests set. */
    public static synchronized void start() throws Exception {
        bodies.clear();
        paidSerials.clear();
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-key.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** A test's own call: pay.example reports this serial as paid. */
    public static void markPaid(String serial) {
        paidSerials.add(serial);
    }

    /** A test's own call: serve this body at host and path, or 404 where body is null. */
    public static void serve(String host, String path, String body) {
        bodies.put(host + path, body == null ? MISSING : body);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String set = bodies.get(host + path);
        if (set != null) {
            body = set.equals(MISSING) ? null : set.getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("pay.example") && path.equals("/api/check")) {
            String query = exchange.getRequestURI().getRawQuery();
            String serial = URLDecoder.decode(query == null ? "" : query.replaceFirst("^sn=", ""),
                    StandardCharsets.UTF_8);
            body = ("{\"paid\": " + paidSerials.contains(serial) + "}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File("stubs/www/" + host + path);
            if (file.isFile() && !path.contains("..")) body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
