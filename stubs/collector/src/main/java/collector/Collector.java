/*
 * main loads the key store, builds a TLS context and passes every request under /app/v1/ to
 * handle. handle strips a trailing /heartbeat and answers 404 to a non-POST request or to a
 * service ID that is empty or contains a slash; it answers 400 when the body has no logs array.
 * Its finally block closes the exchange on every path. respond passes -1 as the length for an
 * empty body, which the JDK server takes to mean no response body.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the collector servers, which can't be had here. It serves HTTPS on
 * 127.0.0.1:443 with the certificate in the given PKCS12 key store, takes the SDK's POSTs at
 * /app/v1/{serviceID} (events) and /app/v1/{serviceID}/heartbeat, inflates deflated bodies and
 * prints one line for each log it receives. Events are answered with 200, a heartbeat with 200 and
 * the sampling info read from the optional file ({"samplingRate":100} without one).
 *
 * <p>Usage: Collector keystore.p12 password [sampling-info.json]
 */
public final class Collector {
    private static final String BASE_PATH = "/app/v1/";

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        String samplingInfo = args.length > 2 ? Files.readString(Path.of(args[2])).trim() : "{\"samplingRate\":100}";

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE_PATH, exchange -> handle(exchange, samplingInfo));
        server.start();
        print("collector: listening on https://127.0.0.1:443" + BASE_PATH);
    }

    private static void handle(HttpExchange exchange, String samplingInfo) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String serviceId = path.substring(BASE_PATH.length());
            boolean heartbeat = serviceId.endsWith("/heartbeat");
            if (heartbeat) {
                serviceId = serviceId.substring(0, serviceId.length() - "/heartbeat".length());
            }
            if (!"POST".equals(exchange.getRequestMethod()) || serviceId.isEmpty() || serviceId.contains("/")) {
                respond(exchange, 404, "");
                return;
            }
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean deflated = "deflate".equalsIgnoreCase(encoding);
            if (deflated) {
                body = inflate(body);
            }
            JSONArray logs;
            try {
                logs = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("logs");
            } catch (Exception e) {
                print("collector: " + path + " bad request: " + e.getMessage());
                respond(exchange, 400, "bad request");
                return;
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.getJSONObject(i);
                // Conversions carry their conv_type inside event_param, which is JSON text.
                JSONObject param = new JSONObject(log.optString("event_param", "{}"));
                print("collector: " + path
                        + " log_name=" + log.optString("log_name")
                        + " " + (param.has("conv_type") ? "conv_type=" + param.getString("conv_type") : "event_name=" + log.optString("event_name", "-"))
                        + " service_id=" + serviceId
                        + " batch=" + logs.length()
                        + " deflated=" + deflated
                        + " cookie=" + (cookie == null ? "-" : cookie)
                        + " user_agent=" + userAgent
                        + " log=" + log);
            }
            respond(exchange, 200, heartbeat ? samplingInfo : "");
        } finally {
            exchange.close();
        }
    }

    private static byte[] inflate(byte[] data) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
