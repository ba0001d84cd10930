// Stand-in for an Okta org: serves the users and groups of a JSON file over the Okta management API on 127.0.0.1.
package org.zennoren.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.StreamSupport;

/**
 * The file holds {@code api_token}, {@code users} (id, login, groups: group ids) and {@code groups}
 * (id, name, description). It is read again for every request.
 */
public class OktaStandIn implements AutoCloseable {
    private final ObjectMapper mapper = new ObjectMapper();
    private final Path file;
    private final HttpServer server;

    public OktaStandIn(Path file, int port) throws IOException {
        this.file = file;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The request method is never checked, so a POST to groups is answered with the list, where
     * Okta would create a group.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final JsonNode org = mapper.readTree(file.toFile());
            if (!("SSWS " + org.path("api_token").asText()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, error("E0000011", "Invalid token provided"));
                return;
            }
            final String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.length == 1 && path[0].equals("groups")) {
                final ArrayNode groups = mapper.createArrayNode();
                StreamSupport.stream(org.path("groups").spliterator(), false)
                        .limit(Long.parseLong(query.getOrDefault("limit", "10000")))
                        .forEach(group -> groups.add(group(org, group, "stats".equals(query.get("expand")))));
                respond(exchange, 200, groups);
                return;
            }
            final Optional<JsonNode> user = path[0].equals("users") && path.length >= 2
                    ? StreamSupport.stream(org.path("users").spliterator(), false)
                    .filter(u -> u.path("id").asText().equals(path[1]) || u.path("login").asText().equals(path[1])).findFirst()
                    : Optional.empty();
            if (user.isEmpty()) {
                respond(exchange, 404, error("E0000007", "Not found: Resource not found: " + String.join("/", path)));
            } else if (path.length == 2) {
                final ObjectNode answer = mapper.createObjectNode().put("id", user.get().path("id").asText()).put("status", "ACTIVE");
                answer.putObject("profile").put("login", user.get().path("login").asText()).put("email", user.get().path("login").asText());
                respond(exchange, 200, answer);
            } else if (path.length == 3 && path[2].equals("groups")) {
                final ArrayNode groups = mapper.createArrayNode();
                user.get().path("groups").forEach(id -> StreamSupport.stream(org.path("groups").spliterator(), false)
                        .filter(group -> group.path("id").asText().equals(id.asText()))
                        .forEach(group -> groups.add(group(org, group, false))));
                respond(exchange, 200, groups);
            } else {
                respond(exchange, 404, error("E0000022", "The endpoint does not support the provided HTTP method"));
            }
        }
    }

    private ObjectNode group(JsonNode org, JsonNode group, boolean withStats) {
        final ObjectNode answer = mapper.createObjectNode().put("id", group.path("id").asText()).put("type", "OKTA_GROUP");
        answer.putObject("profile").put("name", group.path("name").asText()).put("description", group.path("description").asText());
        if (withStats) {
            final long members = StreamSupport.stream(org.path("users").spliterator(), false)
                    .filter(user -> StreamSupport.stream(user.path("groups").spliterator(), false)
                            .anyMatch(id -> id.asText().equals(group.path("id").asText())))
                    .count();
            answer.putObject("_embedded").putObject("stats").put("usersCount", members);
        }
        return answer;
    }

    private ObjectNode error(String code, String summary) {
        return mapper.createObjectNode().put("errorCode", code).put("errorSummary", summary);
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void respond(HttpExchange exchange, int status, JsonNode body) throws IOException {
        final byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
