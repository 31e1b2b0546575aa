/*
 * Stand-in for the licence server (license.api-base), which can't be reached here. It answers
 * POST /verify, where the program sends {"card_key", "device_id"}, and refuses every card key: it
 * never signs a payload, so no licence ever passes through it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServerStub {

    private final HttpServer server;

    private LicenseServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts on the given port (0 = a free one). */
    public static LicenseServerStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        server.start();
        return new LicenseServerStub(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/verify")) {
            refuse(exchange, 404, "接口不存在");
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            refuse(exchange, 405, "仅支持 POST");
        } else {
            String body = SiteStub.body(exchange);
            if (field(body, "card_key").isBlank()) {
                refuse(exchange, 400, "缺少卡密");
            } else if (field(body, "device_id").isBlank()) {
                refuse(exchange, 400, "缺少设备标识");
            } else {
                refuse(exchange, 200, "卡密不存在或已失效");
            }
        }
    }

    /** A string field of the request's JSON object, or "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void refuse(HttpExchange exchange, int status, String message) throws IOException {
        SiteStub.send(exchange, status, "application/json", "{\"success\":false,\"message\":\"" + message + "\"}");
    }
}
