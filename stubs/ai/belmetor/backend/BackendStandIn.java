// Stands in for the backend: a loopback HTTP receiver that keeps every request it receives.
package ai.belmetor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Answers 200 with {"ok":true}, or 429 with a retry period while told to rate-limit. */
public final class BackendStandIn {

    /** One received request; header names are lower-cased, first value kept. */
    public static final class ReceivedRequest {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        ReceivedRequest(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + headers + "\n" + body;
        }
    }

    private final List<ReceivedRequest> received = Collections.synchronizedList(new ArrayList<>());
    private volatile long rateLimitSeconds = -1;
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1. */
    public synchronized BackendStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A copy of what was received so far, in arrival order. */
    public List<ReceivedRequest> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Answers 429 with this retry period (seconds) from now on; a negative value stops it. */
    public void setRateLimit(long periodSeconds) {
        rateLimitSeconds = periodSeconds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> headers = new TreeMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            received.add(new ReceivedRequest(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers, body));
            long period = rateLimitSeconds;
            int code = period >= 0 ? 429 : 200;
            String answer = period >= 0 ? "{\"period\":" + period + "}" : "{\"ok\":true}";
            if (period >= 0) exchange.getResponseHeaders().add("Retry-After", String.valueOf(period));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }
}
