package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every outside server the app reads (dmi.dk and www.dmi.dk, servlet.dmi.dk, the
 * met.no API host, secure.geonames.org, geocode and revgeocode.search.hereapi.com): one HTTPS
 * server on 127.0.0.1:443 answering each URL from its parameters. The JVM reaches it through
 * -Djdk.net.hosts.file (stubs/hosts) and trusts it through -Djavax.net.ssl.trustStore; its key is
 * keystore.p12 beside that trust store (target/stubs, made by the build with keytool).
 */
public final class WeatherServers {

    private static HttpsServer server;

    /**
     * Starts the server once per class loader. When the port is already bound, as when another
     * class loader of this JVM (Robolectric's sandbox) started it, it counts as running.
     */
    public static synchronized void start() {
        if (server != null)
            return;
        try {
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            Path keystore = trustStore != null ? Paths.get(trustStore).resolveSibling("keystore.p12")
                    : Paths.get("target", "stubs", "keystore.p12");
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = java.nio.file.Files.newInputStream(keystore)) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric later puts Conscrypt first among the JVM's security providers; the
            // JDK's TLS classes must be set up before that, or their first handshake fails.
            ssl.createSSLEngine();

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", WeatherServers::handle);
            // The dispatcher thread takes the daemon state of the thread that starts it, so
            // starting from a daemon thread never keeps the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            server = null;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** One answer: status, content type and body. */
    record Answer(int status, String type, byte[] body) {
        static Answer json(String json) {
            return new Answer(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Answer xml(String xml) {
            return new Answer(200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Answer png(java.awt.image.BufferedImage image) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Answer(200, "image/png", out.toByteArray());
        }

        /** An unknown place, id, station or path. */
        static Answer notFound() {
            return new Answer(404, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }

        /** Parameters that are missing or not numbers. */
        static Answer badRequest() {
            return new Answer(400, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The path and the query parameters of a request. */
    record Request(String path, Map<String, String> params) {
        String get(String name) {
            return params.get(name);
        }

        double number(String name) {
            return Double.parseDouble(params.get(name));
        }
    }

    private static Answer route(Request r) {
        String path = r.path();
        if (path.equals("/NinJo2DmiDk/ninjo2dmidk"))
            return DmiService.ninjo(r);
        if (path.startsWith("/dmidk_byvejrWS/rest/"))
            return DmiService.byvejrWS(path.substring("/dmidk_byvejrWS/rest/".length()));
        if (path.startsWith("/byvejr/servlet/") || path.equals("/vandstand/servlet/ImageServlet"))
            return ImageService.image(r);
        if (path.startsWith("/weatherapi/"))
            return MetNoService.answer(r);
        return GeoService.answer(r);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(new Request(exchange.getRequestURI().getPath(), params(exchange.getRequestURI().getRawQuery())));
        } catch (NumberFormatException | NullPointerException | java.time.DateTimeException e) {
            answer = Answer.badRequest();
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type());
        exchange.sendResponseHeaders(answer.status(), answer.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body());
        }
    }

    /** Query parameters, %-escapes decoded; '+' stays '+' (the moon API's offset=+02:00). */
    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A JSON object built in order; values are strings, numbers, booleans, null, Json or lists. */
    static final class Json {
        private final StringBuilder sb = new StringBuilder();

        Json put(String key, Object value) {
            sb.append(sb.length() == 0 ? "" : ",").append(quote(key)).append(':').append(value(value));
            return this;
        }

        @Override
        public String toString() {
            return "{" + sb + "}";
        }

        static String value(Object v) {
            if (v == null)
                return "null";
            if (v instanceof String s)
                return quote(s);
            if (v instanceof List<?> list) {
                StringBuilder a = new StringBuilder("[");
                for (Object o : list)
                    a.append(a.length() == 1 ? "" : ",").append(value(o));
                return a.append(']').toString();
            }
            return v.toString();
        }

        static String quote(String s) {
            StringBuilder q = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> q.append("\\\"");
                    case '\\' -> q.append("\\\\");
                    case '\n' -> q.append("\\n");
                    default -> q.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return q.append('"').toString();
        }
    }

    private WeatherServers() {
    }
}
