package org.zennoren.plugins.datawarehouse;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataWarehouseDataPathTest {
    @TempDir
    Path dir;
    private Runner runner;
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();

    private void start(String commitInterval, String... extraSettings) throws Exception {
        final Properties settings = new Properties();
        settings.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *",
                "feature_flag.data_warehouse_search", "on"));
        for (int i = 0; i < extraSettings.length; i += 2) {
            settings.put(extraSettings[i], extraSettings[i + 1]);
        }
        runner = new Runner(settings);
        final String backend = json("POST", "data_warehouse/backends", "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\""
                + Files.createDirectories(dir.resolve("local")) + "\"}}", 200).get("id").asText();
        json("PUT", "data_warehouse/config", "{\"active_backend\":\"" + backend + "\",\"iceberg_commit_interval\":\"" + commitInterval + "\"}", 200);
        json("POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\"],\"enabled\":true}", 204);
        awaitUntil(() -> runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().isPresent());
    }

    @AfterEach
    void stop() {
        if (runner != null) {
            runner.close();
        }
    }

    private JsonNode json(String method, String path, String body, int expectedStatus) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.httpPort + "/api/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(expectedStatus, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body().isEmpty() ? null : mapper.readTree(response.body());
    }

    /**
     * Message i of a stream: at minute i of 2026-01-01 10:00, user "user(i % 2)".
     */
    private void route(String streamId, int i) throws Exception {
        json("POST", "host/messages", "{\"id\":\"" + streamId + "-" + (char) ('a' + i) + "\",\"message\":\"login " + i + "\",\"source\":\"Host-" + i
                + "\",\"timestamp\":\"2026-01-01T10:" + String.format("%02d", i) + ":00Z\",\"fields\":{\"user_name\":\"User" + (i % 2)
                + "\"},\"streams\":[\"" + streamId + "\"]}", 200);
    }

    private JsonNode archive(String streamId) throws Exception {
        return json("GET", "data_warehouse/stream/" + streamId + "/archive", null, 200);
    }

    private static void awaitUntil(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    @Test
    void routedMessagesReachTheirStreamTablesAndTheCatalog() throws Exception {
        start("PT1S");
        for (int i = 0; i < 20; i++) {
            route("s1", i);
            route("s2", i);
        }
        route("s3", 1);
        awaitUntil(() -> archive("s1").get("record_count").asLong() == 20 && archive("s2").get("record_count").asLong() == 20);
        final JsonNode s1 = archive("s1");
        assertEquals("streams.stream_s1", s1.get("iceberg_table_identifier").asText());
        assertEquals(Instant.parse("2026-01-01T10:00:00Z"), Instant.ofEpochSecond(s1.get("min_timestamp").asLong()));
        assertEquals(Instant.parse("2026-01-01T10:19:00Z"), Instant.ofEpochSecond(s1.get("max_timestamp").asLong()));
        try (Stream<Path> files = Files.walk(dir.resolve("local"))) {
            assertTrue(files.map(Path::toString).filter(Predicate.not(name -> name.contains("stream_s1") || name.contains("stream_s2")))
                    .noneMatch(name -> name.endsWith(".parquet")));
        }
        assertTrue(Files.notExists(dir.resolve("local/streams/stream_s3")));
        assertTrue(runner.injector.getInstance(MetricRegistry.class).counter("org.graylog2.traffic.data-warehouse-indexed-output").getCount() > 40 * 100);
    }
}
