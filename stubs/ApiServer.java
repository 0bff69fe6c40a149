// Stand-in for the Lorvorix API server, which can't be reached from here. It serves the routes that
// the library calls, under /api/{version}/, on 127.0.0.1. Run: java stubs/ApiServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    // Watchers kept by id, with the body that created them.
    private static final Map<String, String> WATCHERS = new ConcurrentHashMap<String, String>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("Lorvorix API stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if ("POST".equals(method) && override != null) {
            method = override.toUpperCase();
        }
        String path = exchange.getRequestURI().getPath();
        // "/api/v1/watchers/abc" splits into "", "api", "v1", "watchers", "abc".
        String[] parts = path.split("/");
        String resource = parts.length > 3 && "api".equals(parts[1]) ? parts[3] : "";
        String id = parts.length == 5 ? parts[4] : null;
        String token = exchange.getRequestHeaders().getFirst("X-Account-Token");

        int status = 404;
        String answer = "";
        if (token == null || token.isEmpty()) {
            status = 401;
        } else if ("POST".equals(method) && "events".equals(resource) && parts.length == 4) {
            status = 202;
        } else if ("POST".equals(method) && "watchers".equals(resource) && parts.length == 4) {
            String watcherId = UUID.randomUUID().toString();
            WATCHERS.put(watcherId, body);
            status = 201;
            answer = "{\"id\": \"" + watcherId + "\"}";
        } else if ("DELETE".equals(method) && "watchers".equals(resource) && id != null) {
            status = WATCHERS.remove(id) != null ? 204 : 404;
        } else if ("PATCH".equals(method) && ("identities".equals(resource) || "groups".equals(resource)) && id != null) {
            status = 200;
            answer = body;
        }

        System.out.printf("%s %s space=%s environment=%s -> %d %s%n", method, path,
            exchange.getRequestHeaders().getFirst("X-Space-Name"),
            exchange.getRequestHeaders().getFirst("X-Environment-Name"), status, body);

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
