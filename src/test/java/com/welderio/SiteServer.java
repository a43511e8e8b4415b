/*
 * Answers HTTP and HTTPS requests for tests from an in-memory table of bodies keyed by host, path
 * and an optional query. The first serve call starts both servers once, after making a self-signed
 * certificate for every name in the test hosts file and installing it as the JVM's default TLS
 * context. Servers and context then last for the rest of the JVM; clear empties the tables without
 * stopping them.
 */
package com.welderio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The sites, stood in for on this machine: HTTP on port 80 and HTTPS on 443 of the loopback
 * address where the test JVM's hosts file (src/test/resources/hosts) points every site name. The certificate is
 * made at test time with the JDK's keytool and trusted only inside this JVM. Each test serves the
 * pages it needs with {@link #serve}; byte ranges are answered for downloads.
 */
public final class SiteServer {

    /**
     * Bodies keyed by host, then path and, when served with one, the query; concurrent because
     * handler threads read it while tests write to it.
     */
    private static final Map<String, byte[]> PAGES = new ConcurrentHashMap<>();
    /**
     * Gate arrays keyed by host and path only; an entry is removed by the first whole GET that
     * uses it.
     */
    private static final Map<String, CountDownLatch[]> HOLDS = new ConcurrentHashMap<>();
    /**
     * Read and set only inside the synchronized start, so two first calls cannot both bind servers
     * to the same ports.
     */
    private static boolean started;

    private SiteServer() {
    }

    /** Serves body at http(s)://host/pathAndQuery (the query, when given, must match too). */
    public static void serve(String host, String pathAndQuery, String body) {
        serve(host, pathAndQuery, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the servers before storing, so sockets are bound before any body is served; serving
     * the same key again replaces its body.
     */
    public static synchronized void serve(String host, String pathAndQuery, byte[] body) {
        start();
        PAGES.put(host + pathAndQuery, body);
    }

    /**
     * The next whole (not ranged) GET of host/path gets its body in gates.length + 1 equal parts:
     * the first at once, each next one when the gate before it opens (waiting 10 s at most): a
     * download that stays in flight while the test looks at it.
     */
    public static void hold(String host, String path, CountDownLatch... gates) {
        HOLDS.put(host + path, gates);
    }

    public static void clear() {
        PAGES.clear();
        HOLDS.clear();
    }

    private static synchronized void start() {
        if (started) {
            return;
        }
        try {
            char[] pass = "changeit".toCharArray();
            // The temporary file is deleted straight away, leaving a unique unused name at which
            // keytool creates the key store itself.
            File store = File.createTempFile("sites", ".p12");
            store.delete();
            StringBuilder san = new StringBuilder("SAN=dns:localhost");
            String address = "127.0.0.1";
            // Each hosts line splits on whitespace into an address and names; every name becomes a
            // dns entry of the certificate, and the last line whose first name is not localhost
            // sets the bind address.
            for (String line : new String(java.nio.file.Files.readAllBytes(
                    new File("src/test/resources/hosts").toPath()), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && !"localhost".equals(parts[1])) {
                    address = parts[0];
                }
                for (int i = 1; i < parts.length; i++) {
                    san.append(",dns:").append(parts[i]);
                }
            }
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", san.toString(), "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            // A nonzero exit becomes an IOException, rethrown below as IllegalStateException;
            // started stays false, so a later serve tries again.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store is the trust material, so the context built here trusts this
            // certificate and no other.
            tmf.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", new Handler());
                // A cached pool gives each exchange its own thread, so a response waiting on a
                // gate does not block other requests.
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("the local sites could not start", e);
        }
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            // An exact path and query key wins; otherwise the body served for the path alone
            // answers any query.
            byte[] body = query != null ? PAGES.get(host + path + "?" + query) : null;
            if (body == null) {
                body = PAGES.get(host + path);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int start = 0;
            int end = body.length - 1;
            int code = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only a single range bytes=N- or bytes=N-M is honoured; any other Range header gets
            // the whole body with 200. With 3000 bytes, bytes=1000- gives end 2999, Content-Range
            // bytes 1000-2999/3000 and 2000 bytes sent.
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] bounds = range.substring(6).split("-", -1);
                start = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
                code = 206;
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + start + "-" + end + "/" + body.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // Clamped at zero when start lies past the end, as with bytes=5000- on a 3000-byte
            // body.
            int length = Math.max(0, end - start + 1);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(code, -1);
            } else {
                // For the JDK server a length of 0 means chunked output, so an empty reply is sent
                // with -1, meaning no body.
                exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Only a whole 200 reply takes gates, and remove makes them apply to this one
                    // request.
                    CountDownLatch[] gates = code == 200 ? HOLDS.remove(host + path) : null;
                    if (gates == null) {
                        out.write(body, start, length);
                    }
                    // With 2 gates and 3000 bytes the parts are bytes 0-999, 1000-1999 and
                    // 2000-2999; the first goes at once and each later one after its gate opens or
                    // 10 s pass, and each flush pushes that part to the client.
                    for (int i = 0; gates != null && i <= gates.length; i++) {
                        try {
                            if (i > 0) {
                                gates[i - 1].await(10, TimeUnit.SECONDS);
                            }
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        int from = length * i / (gates.length + 1);
                        out.write(body, from, length * (i + 1) / (gates.length + 1) - from);
                        out.flush();
                    }
                }
            }
            exchange.close();
        }
    }
}
