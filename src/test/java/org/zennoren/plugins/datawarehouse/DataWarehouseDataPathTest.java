/*
 * End-to-end tests of the data-warehouse write and read path. Each test starts a host Runner and
 * uses the REST API to create a local filesystem backend in a temporary folder, make it active
 * with a commit interval and enable streams s1 and s2. It then routes messages and checks the
 * catalog archive entries, the Iceberg tables and Parquet files under the folder, preview queries,
 * size estimates, the startup-error notification and when rows get committed. Every test must call
 * start first, and stop closes the runner afterwards.
 */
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
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.hadoop.HadoopCatalog;
import org.apache.iceberg.io.CloseableIterable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalRecord;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataWarehouseDataPathTest {
    /**
     * Fresh for each test; the backend writes under dir/local, and committedRows reads that same
     * folder.
     */
    @TempDir
    Path dir;
    /**
     * Set by start; commitOnShutdown closes it itself and sets it to null so that stop does not
     * close it a second time.
     */
    private Runner runner;
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * extraSettings holds key, value pairs; an odd count makes the loop read past the end and
     * throw ArrayIndexOutOfBoundsException.
     */
    private void start(String commitInterval, String... extraSettings) throws Exception {
        final Properties settings = new Properties();
        // json logs in as admin with password pw, so this user setting has to match it; the port
        // is read later from runner.httpPort.
        settings.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *",
                "feature_flag.data_warehouse_search", "on"));
        for (int i = 0; i < extraSettings.length; i += 2) {
            settings.put(extraSettings[i], extraSettings[i + 1]);
        }
        runner = new Runner(settings);
        // The backend must exist before the config can name its id as active_backend.
        final String backend = json("POST", "data_warehouse/backends", "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\""
                + Files.createDirectories(dir.resolve("local")) + "\"}}", 200).get("id").asText();
        // commitInterval is an ISO-8601 duration such as PT1S or PT1H.
        json("PUT", "data_warehouse/config", "{\"active_backend\":\"" + backend + "\",\"iceberg_commit_interval\":\"" + commitInterval + "\"}", 200);
        // Only s1 and s2 are enabled, so messages routed to s3 are not archived.
        json("POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\"],\"enabled\":true}", 204);
        // Waits until the runtime has built its catalog, since routed messages need it before they
        // can be written.
        awaitUntil(() -> runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().isPresent());
    }

    @AfterEach
    void stop() {
        // runner is null when start failed before assigning it, or after commitOnShutdown has
        // closed it.
        if (runner != null) {
            runner.close();
        }
    }

    /**
     * Sends an authenticated request and asserts the exact status; the failure message carries the
     * method, path and body. An empty body, as with 204, returns null.
     */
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
        // The id is the stream plus a letter, so i = 5 gives s1-f; the minute is printed with two
        // digits, giving 10:05. The user is User0 or User1 and the source is Host-i.
        json("POST", "host/messages", "{\"id\":\"" + streamId + "-" + (char) ('a' + i) + "\",\"message\":\"login " + i + "\",\"source\":\"Host-" + i
                + "\",\"timestamp\":\"2026-01-01T10:" + String.format("%02d", i) + ":00Z\",\"fields\":{\"user_name\":\"User" + (i % 2)
                + "\"},\"streams\":[\"" + streamId + "\"]}", 200);
    }

    private JsonNode archive(String streamId) throws Exception {
        return json("GET", "data_warehouse/stream/" + streamId + "/archive", null, 200);
    }

    /**
     * The committed rows of a stream's table, read from the folder.
     */
    private List<Record> committedRows(String streamId) throws Exception {
        // Opens a separate HadoopCatalog on the backend folder instead of the runtime's catalog,
        // so it sees only snapshots that have been committed.
        final HadoopCatalog catalog = new HadoopCatalog(new Configuration(), dir.resolve("local").toString());
        final TableIdentifier identifier = TableIdentifier.of("streams", "stream_" + streamId);
        final List<Record> rows = new ArrayList<>();
        // Gives an empty list while the table does not exist yet.
        if (catalog.tableExists(identifier)) {
            final Table table = catalog.loadTable(identifier);
            // try-with-resources closes the readers of the data files.
            try (CloseableIterable<Record> records = IcebergGenerics.read(table).build()) {
                records.forEach(rows::add);
            }
        }
        return rows;
    }

    /**
     * The absolute range from 10:00 to 11:00 covers every routed minute. extra is a JSON fragment
     * that starts with a comma.
     */
    private JsonNode query(String streamId, String extra) throws Exception {
        return json("POST", "data_warehouse/query", "{\"stream_id\":\"" + streamId + "\",\"timerange\":{\"type\":\"absolute\","
                + "\"from\":\"2026-01-01T10:00:00.000Z\",\"to\":\"2026-01-01T11:00:00.000Z\"}" + extra + "}", 200);
    }

    /**
     * Reads the given field from each row's message object, in page order.
     */
    private static List<String> texts(JsonNode page, String field) {
        final List<String> texts = new ArrayList<>();
        page.get("messages").forEach(row -> texts.add(row.get("message").get(field).asText()));
        return texts;
    }

    /**
     * Checks up to 400 times, 50 ms apart, which is about 20 s. The final assert evaluates the
     * check once more, so it fails only if the condition still does not hold.
     */
    private static void awaitUntil(Check check) throws Exception {
        for (int i = 0; i < 400 && !check.ok(); i++) {
            Thread.sleep(50);
        }
        assertTrue(check.ok());
    }

    /**
     * Used instead of BooleanSupplier so that the lambdas can call json, which throws checked
     * exceptions.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @Test
    void routedMessagesReachTheirStreamTablesAndTheCatalog() throws Exception {
        start("PT1S");
        // Sends minutes 0 to 19 to each of s1 and s2, which is 40 messages in total.
        for (int i = 0; i < 20; i++) {
            route("s1", i);
            route("s2", i);
        }
        route("s3", 1);
        awaitUntil(() -> archive("s1").get("record_count").asLong() == 20 && archive("s2").get("record_count").asLong() == 20);
        final JsonNode s1 = archive("s1");
        assertEquals("streams.stream_s1", s1.get("iceberg_table_identifier").asText());
        // min_timestamp and max_timestamp are epoch seconds; minute 0 gives 10:00 and minute 19
        // gives 10:19.
        assertEquals(Instant.parse("2026-01-01T10:00:00Z"), Instant.ofEpochSecond(s1.get("min_timestamp").asLong()));
        assertEquals(Instant.parse("2026-01-01T10:19:00Z"), Instant.ofEpochSecond(s1.get("max_timestamp").asLong()));
        // Every Parquet file must lie under the stream_s1 or stream_s2 path.
        try (Stream<Path> files = Files.walk(dir.resolve("local"))) {
            assertTrue(files.map(Path::toString).filter(Predicate.not(name -> name.contains("stream_s1") || name.contains("stream_s2")))
                    .noneMatch(name -> name.endsWith(".parquet")));
        }
        assertTrue(Files.notExists(dir.resolve("local/streams/stream_s3")));
        // More than 4000 bytes counted for 40 messages means more than 100 bytes per message on
        // average.
        assertTrue(runner.injector.getInstance(MetricRegistry.class).counter("org.graylog2.traffic.data-warehouse-indexed-output").getCount() > 40 * 100);
    }

    @Test
    void previewQueryPagesWithSearchAfterAndSizeEstimate() throws Exception {
        start("PT1S");
        for (int i = 0; i < 10; i++) {
            route("s1", i);
        }
        awaitUntil(() -> archive("s1").get("record_count").asLong() == 10);
        // user1 are the odd minutes; the oldest first, by timestamp then id
        final String filter = ",\"field_filters\":[{\"field_name\":\"user_name\",\"value\":\"User1\"}],\"fields\":[\"message\"],\"limit\":3";
        // User1 is on odd i, so the matches are 1, 3, 5, 7 and 9; limit 3 keeps 1, 3 and 5.
        JsonNode page = query("s1", filter);
        assertEquals("OK", page.get("status").asText());
        assertEquals(List.of("login 1", "login 3", "login 5"), texts(page, "message"));
        // The value was sent as User1 and comes back as user1, yet the filter value User1 still
        // matched it.
        assertEquals("user1", page.get("messages").get(0).get("message").get("user_name").asText());
        // search_after names the last row of the first page (message 5, id s1-f, at 10:05), so the
        // next page holds 7 and 9.
        page = query("s1", filter + ",\"search_after\":{\"id\":\"s1-f\",\"timestamp\":\"2026-01-01T10:05:00Z\"}");
        assertEquals(List.of("login 7", "login 9"), texts(page, "message"));
        // OR of two sources, all fields
        page = query("s1", ",\"operator\":\"OR\",\"field_filters\":[{\"field_name\":\"source\",\"value\":\"Host-2\"},"
                + "{\"field_name\":\"source\",\"value\":\"Host-4\"}]");
        assertEquals(List.of("host-2", "host-4"), texts(page, "source"));
        // A timeout of -1 still returns 200, but with the status TIMEOUT.
        assertEquals("TIMEOUT", query("s1", ",\"field_filters\":[],\"timeout\":-1").get("status").asText());
        // A stream without an archive gives 404.
        json("POST", "data_warehouse/query", "{\"stream_id\":\"s9\",\"field_filters\":[],\"timerange\":{\"type\":\"relative\",\"range\":60}}", 404);

        // s2 received no messages in this test, so its estimate is 0, and the total of 10 comes
        // from s1 alone.
        final JsonNode estimate = json("POST", "data_warehouse/size_estimate?stream_ids=s1,s2&from=2026-01-01T10:00:00Z&to=2026-01-01T10:59:00Z", "[]", 200);
        assertEquals(10, estimate.get("row_count").asLong());
        assertEquals(10, estimate.get("estimates").get("s1").get("row_count").asLong());
        assertEquals(0, estimate.get("estimates").get("s2").get("row_count").asLong());
        // Nothing was routed after 10:09, so a range from 11:00 to 12:00 counts zero rows.
        assertEquals(0, json("POST", "data_warehouse/size_estimate?stream_ids=s1&from=2026-01-01T11:00:00Z&to=2026-01-01T12:00:00Z", "[]", 200)
                .get("row_count").asLong());
    }

    @Test
    void anUnloadableTableRaisesTheStartupErrorAndAGoodStartResolvesIt() throws Exception {
        start("PT1S");
        route("s1", 1);
        awaitUntil(() -> archive("s1").get("record_count").asLong() == 1);
        final Path metadata = dir.resolve("local/streams/stream_s1/metadata");
        // version-hint.text holds the current version number N, and the current metadata file is
        // vN.metadata.json.
        final Path current = metadata.resolve("v" + Files.readString(metadata.resolve("version-hint.text")).trim() + ".metadata.json");
        final String good = Files.readString(current);
        Files.writeString(current, "{broken");
        // Changing the config makes the runtime rebuild its catalog. Loading the broken table then
        // raises one notification and leaves no active catalog.
        json("PUT", "data_warehouse/config", "{\"iceberg_commit_interval\":\"PT2S\"}", 200);
        awaitUntil(() -> json("GET", "host/notifications", null, 200).size() == 1);
        assertTrue(runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().isEmpty());

        // The restored file lets the next config change load the table again, which clears the
        // notification and brings the catalog back.
        Files.writeString(current, good);
        json("PUT", "data_warehouse/config", "{\"iceberg_commit_interval\":\"PT1S\"}", 200);
        awaitUntil(() -> json("GET", "host/notifications", null, 200).isEmpty());
        awaitUntil(() -> runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().isPresent());
    }

    @Test
    void commitOnIntervalAndNotBeforeAndBothRecordVersions() throws Exception {
        start("PT3S");
        final byte[] raw = "raw message".getBytes(StandardCharsets.UTF_8);
        // Writes a not-indexed record straight to the journal, bypassing routing, with its raw
        // bytes and their length.
        runner.injector.getInstance(DataWarehouseJournalWriter.class)
                .write(new DataWarehouseJournalRecord("s1", false, "v1", Instant.parse("2026-01-01T10:30:00Z"), raw, raw.length));
        route("s1", 1);
        // numbers in text fields land as their text
        json("POST", "host/messages", "{\"id\":\"n1\",\"message\":\"numbers\",\"timestamp\":\"2026-01-01T10:40:00Z\","
                + "\"fields\":{\"user_name\":5,\"associated_assets\":[1,\"Asset-B\"]},\"streams\":[\"s1\"]}", 200);
        // After one second, which is short of the three-second interval, nothing may be committed
        // yet.
        Thread.sleep(1000);
        assertTrue(committedRows("s1").isEmpty());
        // The three rows are v1, s1-b (message 1) and n1.
        awaitUntil(() -> committedRows("s1").size() == 3);
        final Record v1 = committedRows("s1").stream().filter(row -> row.getField("id").equals("v1")).findFirst().orElseThrow();
        assertEquals(ByteBuffer.wrap(raw), v1.getField("raw"));
        assertEquals(false, v1.getField("indexed"));
        final Record v2 = committedRows("s1").stream().filter(row -> row.getField("id").equals("s1-b")).findFirst().orElseThrow();
        // The source was sent as Host-1 and is stored as host-1.
        assertEquals("host-1", v2.getField("source"));
        assertEquals(List.of("s1"), v2.getField("streams"));
        final Record numbers = committedRows("s1").stream().filter(row -> row.getField("id").equals("n1")).findFirst().orElseThrow();
        // The number 5 becomes "5", and the list [1, "Asset-B"] becomes ["1", "asset-b"].
        assertEquals(List.of("5", List.of("1", "asset-b")), List.of(numbers.getField("user_name"), numbers.getField("associated_assets")));
        // The not-indexed counter equals the record's given size, which is 11 bytes for "raw
        // message".
        assertEquals(raw.length, runner.injector.getInstance(MetricRegistry.class).counter("org.graylog2.traffic.data-warehouse-not-indexed-output").getCount());
    }

    @Test
    void commitWhenTheJournalIsOverItsUtilisationThreshold() throws Exception {
        // With at most 4 entries and a 50 % threshold, two entries are exactly 50 % and do not
        // trigger a commit. The one-hour interval cannot commit during the test.
        start("PT1H", "data_warehouse_journal_max_entries", "4", "data_warehouse_journal_utilization_threshold", "50");
        route("s1", 1);
        route("s1", 2);
        Thread.sleep(1000);
        assertTrue(committedRows("s1").isEmpty());
        // over 50% with the third entry: committed long before the interval
        route("s1", 3);
        awaitUntil(() -> !committedRows("s1").isEmpty());
    }

    @Test
    void commitOnShutdown() throws Exception {
        // The one-hour interval rules out a commit on the interval, so only the shutdown can
        // commit.
        start("PT1H");
        route("s1", 1);
        route("s2", 2);
        // both written (their tables exist), not committed
        awaitUntil(() -> Files.exists(dir.resolve("local/streams/stream_s2/metadata")));
        Thread.sleep(1000);
        assertTrue(committedRows("s1").isEmpty());
        // Closing the runner commits the pending rows; setting runner to null keeps stop from
        // closing it again.
        runner.close();
        runner = null;
        assertEquals(1, committedRows("s1").size());
        assertEquals(1, committedRows("s2").size());
    }
}
