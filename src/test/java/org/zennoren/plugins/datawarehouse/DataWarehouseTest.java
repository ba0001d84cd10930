/*
 * Exercises the data warehouse plugin end to end, through its REST API on a locally started Runner
 * and through services taken from the Runner's injector. Each test calls start, which builds the
 * settings and defines the users admin and bob, and stop closes the Runner after the test.
 * Requests go through call, which sends Basic authentication with the shared password "pw", and
 * through json, which also asserts the status and parses the body. Helpers create filesystem
 * backends under the JUnit temporary directory, make one active, and poll services until
 * asynchronous catalog and archive changes appear.
 */
package org.zennoren.plugins.datawarehouse;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.apache.iceberg.catalog.TableIdentifier;
import org.graylog2.indexer.indices.Indices;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every helper reads the runner field, so each test must call start before using them; tests that
 * restart the Runner close the old one themselves first.
 */
class DataWarehouseTest {
    // bob may edit and read stream s1 only
    private static final String BOB = "pw data_warehouse:read data_warehouse_config:read data_warehouse_config:update "
            + "data_warehouse_archive:restore data_warehouse_archive:delete streams:read:s1 streams:edit:s1";

    /**
     * JUnit injects a new directory for each test, so backend output paths made under it never
     * collide between tests.
     */
    @TempDir
    Path dir;
    /**
     * Null until start runs; start overwrites it, so stop only ever closes the most recent Runner.
     */
    private Runner runner;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * One client serves every request in a test; call sends each request synchronously with it.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * extraSettings are read as key/value pairs and applied after the defaults, so they can
     * override them: ("a", "1", "b", "2") puts a=1 and b=2. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private Runner start(String... extraSettings) throws Exception {
        final Properties settings = new Properties();
        // Each user value is the password "pw" followed by that user's permissions; admin gets
        // "*". call reads the port actually bound from runner.httpPort, not from this setting.
        settings.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *", "user.bob", BOB));
        for (int i = 0; i < extraSettings.length; i += 2) {
            settings.put(extraSettings[i], extraSettings[i + 1]);
        }
        runner = new Runner(settings);
        return runner;
    }

    @AfterEach
    void stop() {
        // The check keeps a test that fails before or inside start from raising a second error
        // here.
        if (runner != null) {
            runner.close();
        }
    }

    private HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.httpPort + "/api/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * On a status mismatch the assertion message shows the method, path and response body. An
     * empty body, as with 204, yields null, so callers must not dereference the result of such
     * calls.
     */
    private JsonNode json(String user, String method, String path, String body, int expectedStatus) throws Exception {
        final HttpResponse<String> response = call(user, method, path, body);
        assertEquals(expectedStatus, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body().isEmpty() ? null : mapper.readTree(response.body());
    }

    /**
     * Posts an fs-1 backend whose output_path is the given path and returns the id from the 200
     * response. Creation does not check that the path exists; the first test shows that only
     * activation does.
     */
    private String createBackend(String title, Path outputPath) throws Exception {
        return json("admin", "POST", "data_warehouse/backends",
                "{\"title\":\"" + title + "\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\"" + outputPath + "\"}}", 200).get("id").asText();
    }

    /**
     * The "local" directory is created before activation because the config endpoint refuses, with
     * 400, a backend whose directory is absent.
     */
    private String activeBackend() throws Exception {
        final String id = createBackend("local", Files.createDirectories(dir.resolve("local")));
        json("admin", "PUT", "data_warehouse/config", "{\"active_backend\":\"" + id + "\"}", 200);
        return id;
    }

    /**
     * Marks a stream's archive as holding data, as the catalog refresh does once its table has rows.
     */
    private void holdData(String streamId) {
        // orElseThrow requires that the stream was enabled first; otherwise there is no catalog
        // entry and NoSuchElementException is thrown.
        final DataWarehouseCatalogService catalog = runner.injector.getInstance(DataWarehouseCatalogService.class);
        final CatalogEntry entry = catalog.findByStreamId(streamId).orElseThrow();
        // The entry keeps its stream id, backend and title, and gains the table identifier
        // streams.stream_<id>, the value 10, a fixed and a current timestamp, and an empty restore
        // list. The deletion and switching tests rely on this to make the backend count as holding
        // data.
        catalog.save(new CatalogEntry(entry.streamId(), entry.backendId(), entry.lastKnownStreamTitle(),
                TableIdentifier.of("streams", "stream_" + streamId), 10L, Instant.parse("2024-01-01T00:00:00Z"), Instant.now(), List.of()));
    }

    /**
     * Activation is asynchronous after a config change, so this polls up to 100 times at 50 ms,
     * about 5 seconds, before asserting the expected state.
     */
    private void awaitCatalog(boolean active) throws InterruptedException {
        final DataWarehouseRuntimeService runtime = runner.injector.getInstance(DataWarehouseRuntimeService.class);
        for (int i = 0; i < 100 && runtime.activeCatalog().isPresent() != active; i++) {
            Thread.sleep(50);
        }
        assertEquals(active, runtime.activeCatalog().isPresent());
    }

    @Test
    void backendsWithUniqueTitlesAccessCheckAndDeletionGuard() throws Exception {
        start();
        // The backend is created although its directory does not exist, which the next two calls
        // use.
        final String missing = createBackend("missing", dir.resolve("does-not-exist"));
        // A second backend titled "missing" is refused, because titles must be unique.
        assertEquals(400, call("admin", "POST", "data_warehouse/backends",
                "{\"title\":\"missing\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\"/x\"}}").statusCode());
        // Activation of the backend with the absent directory is refused.
        assertEquals(400, call("admin", "PUT", "data_warehouse/config", "{\"active_backend\":\"" + missing + "\"}").statusCode());
        final String local = activeBackend();
        awaitCatalog(true);

        // Two backends exist here: "missing" and "local".
        assertEquals(2, json("admin", "GET", "data_warehouse/backends", null, 200).size());
        assertEquals("local", json("admin", "GET", "data_warehouse/backends/" + local, null, 200).get("title").asText());
        assertEquals(404, call("admin", "GET", "data_warehouse/backends/nope", null).statusCode());
        // the active backend must stay accessible; another may not take a used title
        assertEquals(400, call("admin", "PUT", "data_warehouse/backends/" + local,
                "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\"" + dir.resolve("gone") + "\"}}").statusCode());
        assertEquals(400, call("admin", "PUT", "data_warehouse/backends/" + missing,
                "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\"/x\"}}").statusCode());
        // A free title is accepted, and the optional usage_threshold comes back as 9 in the
        // returned settings.
        assertEquals(9, json("admin", "PUT", "data_warehouse/backends/" + missing,
                "{\"title\":\"renamed\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\"/x\",\"usage_threshold\":9}}", 200)
                .get("settings").get("usage_threshold").asInt());

        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\"],\"enabled\":true}", 204);
        holdData("s1");
        // s1's archive holds data in local, so local cannot be deleted; "missing" holds no archive
        // and is deleted.
        assertEquals(400, call("admin", "DELETE", "data_warehouse/backends/" + local, null).statusCode());
        json("admin", "DELETE", "data_warehouse/backends/" + missing, null, 200);
        assertEquals(1, json("admin", "GET", "data_warehouse/backends", null, 200).size());
    }

    private void awaitArchiveIn(String streamId, String backendId) throws InterruptedException {
        final DataWarehouseCatalogService catalog = runner.injector.getInstance(DataWarehouseCatalogService.class);
        // An absent catalog entry counts as not yet moved; the loop polls up to 200 times at 50
        // ms, about 10 seconds.
        for (int i = 0; i < 200 && !catalog.findByStreamId(streamId).map(entry -> entry.backendId().equals(backendId)).orElse(false); i++) {
            Thread.sleep(50);
        }
        assertEquals(backendId, catalog.findByStreamId(streamId).orElseThrow().backendId());
    }

    @Test
    void configSwitchingIsRefusedWhileTheOldBackendHoldsData() throws Exception {
        // Both settings are ISO-8601 durations: PT30S is stored as 30 seconds, and P2D as 2 ×
        // 86400 = 172800 seconds.
        start("data_warehouse_iceberg_commit_interval", "PT30S", "data_warehouse_retention", "P2D");
        // with nothing stored, the migration stored the settings' values
        final JsonNode stored = json("admin", "GET", "data_warehouse/config", null, 200);
        assertEquals(List.of(30L, 2 * 86400L), List.of(stored.get("iceberg_commit_interval").asLong(), stored.get("retention_time").asLong()));
        // a stream enabled before any backend is active gets its archive in the backend activated later
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\"],\"enabled\":true}", 204);
        final String local = activeBackend();
        awaitCatalog(true);
        awaitArchiveIn("s1", local);
        awaitArchiveIn("s2", local);
        // s2 is disabled before the switch so it can be enabled again afterwards, as the later
        // steps require.
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s2\"],\"enabled\":false}", 204);
        final String other = createBackend("other", Files.createDirectories(dir.resolve("other")));

        // Only the sent fields change: P7D becomes 7 × 86400 = 604800 seconds, and active_backend,
        // which is not in the body, stays local.
        final JsonNode config = json("admin", "PUT", "data_warehouse/config", "{\"retention_time\":\"P7D\",\"journal_reader_batch_size\":42,\"iceberg_commit_interval\":\"PT1S\"}", 200);
        assertEquals(7 * 86400, config.get("retention_time").asLong());
        assertEquals(42, json("admin", "GET", "data_warehouse/config", null, 200).get("journal_reader_batch_size").asInt());
        assertEquals(local, config.get("active_backend").asText());

        holdData("s1");
        // With s1 holding data, switching to another backend and clearing the active backend are
        // both refused.
        assertEquals(400, call("admin", "PUT", "data_warehouse/config", "{\"active_backend\":\"" + other + "\"}").statusCode());
        assertEquals(400, call("admin", "PUT", "data_warehouse/config", "{\"active_backend\":null}").statusCode());

        // an archive without data doesn't hold the backend and moves with the switch; disabling reaches the runtime service
        runner.injector.getInstance(DataWarehouseCatalogService.class).save(CatalogEntry.create("s1", local, "s1"));
        // Once the entry has no data, clearing the active backend succeeds and the runtime drops
        // its catalog.
        json("admin", "PUT", "data_warehouse/config", "{\"active_backend\":null}", 200);
        awaitCatalog(false);
        json("admin", "PUT", "data_warehouse/config", "{\"active_backend\":\"" + other + "\"}", 200);
        awaitCatalog(true);
        awaitArchiveIn("s1", other);
        // a stream enabled again after the switch: its empty archive moves, and its rows are counted there and hold the backend
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s2\"],\"enabled\":true}", 204);
        awaitArchiveIn("s2", other);
        // A message with the current timestamp is posted for s2 only; the loop then waits up to
        // about 10 seconds until s2's archive reports one record.
        json("admin", "POST", "host/messages", "{\"id\":\"m1\",\"message\":\"login\",\"timestamp\":\"" + Instant.now() + "\",\"streams\":[\"s2\"]}", 200);
        for (int i = 0; i < 200 && json("admin", "GET", "data_warehouse/stream/s2/archive", null, 200).path("record_count").asLong() != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, json("admin", "GET", "data_warehouse/stream/s2/archive", null, 200).path("record_count").asLong());
        // other now holds s2's rows and cannot be deleted, while local no longer holds any archive
        // and can be.
        assertEquals(400, call("admin", "DELETE", "data_warehouse/backends/" + other, null).statusCode());
        json("admin", "DELETE", "data_warehouse/backends/" + local, null, 200);
    }

    @Test
    void streamSettingsOnlyForPermittedStreams() throws Exception {
        start();
        activeBackend();
        // bob enables both streams, but only s1 takes effect: the admin lookup of s2 below returns
        // 404.
        json("bob", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\"],\"enabled\":true}", 204);
        assertTrue(json("bob", "GET", "data_warehouse/stream/s1/config", null, 200).get("enabled").asBoolean());
        assertEquals(404, call("admin", "GET", "data_warehouse/stream/s2/config", null).statusCode());
        // For a stream bob may not edit, the answer is 403 rather than the 404 a missing config
        // gives.
        assertEquals(403, call("bob", "POST", "data_warehouse/stream/s2/retention_time", "{\"retention_time\":\"PT1H\"}").statusCode());

        json("bob", "POST", "data_warehouse/stream/s1/retention_time", "{\"retention_time\":\"PT1H\"}", 204);
        // s3 was never configured, yet disabling it is accepted alongside s1.
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s3\"],\"enabled\":false}", 204);
        // This endpoint takes camelCase streamIds, unlike the stream_ids of the enable endpoint;
        // it returns an entry for s3 too, so there are two.
        final JsonNode configs = json("admin", "POST", "data_warehouse/stream/config", "{\"streamIds\":[\"s1\",\"s3\"]}", 200);
        assertEquals(2, configs.size());
        // Response order is not assumed, so the s1 entry is found by its stream_id.
        final JsonNode s1 = configs.get(0).get("stream_id").asText().equals("s1") ? configs.get(0) : configs.get(1);
        assertFalse(s1.get("enabled").asBoolean());
        // PT1H set by bob survives disabling the stream and reads back as 3600 seconds.
        assertEquals(3600, s1.get("retention_time").asLong());
        // bob is refused this batch read of s1 and s3.
        assertEquals(403, call("bob", "POST", "data_warehouse/stream/config", "{\"streamIds\":[\"s1\",\"s3\"]}").statusCode());
        // Only s1 has a retention period, so the service map holds just s1 with one hour.
        assertEquals(Map.of("s1", java.time.Duration.ofHours(1)), runner.injector
                .getInstance(org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService.class).getRetentionPeriodsByStreamId());
    }

    @Test
    void archivesArePagedSearchedSortedAndFilteredByReadPermission() throws Exception {
        start();
        activeBackend();
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\",\"s3\"],\"enabled\":true}", 204);

        // Sorted by stream_id descending, the order is s3, s2, s1; pages of two put s3 and s2 on
        // page 1, leaving only s1 on page 2.
        JsonNode page = json("admin", "GET", "data_warehouse?per_page=2&page=2&sort=stream_id&order=desc", null, 200);
        assertEquals(3, page.get("pagination").get("total").asInt());
        assertEquals("s1", page.get("elements").get(0).get("stream_id").asText());
        // The uppercase query still finds exactly one archive.
        page = json("admin", "GET", "data_warehouse?query=S2", null, 200);
        assertEquals(1, page.get("elements").size());
        // bob sees only s1; here the total is read from the top level of the page, not from
        // pagination.
        page = json("bob", "GET", "data_warehouse", null, 200);
        assertEquals(1, page.get("total").asInt());
        assertEquals("s1", page.get("elements").get(0).get("stream_id").asText());

        assertEquals("s1", json("bob", "GET", "data_warehouse/stream/s1/archive", null, 200).get("last_known_stream_title").asText());
        assertEquals(403, call("bob", "GET", "data_warehouse/stream/s2/archive", null).statusCode());
        // s9 was never enabled, so it has no archive.
        assertEquals(404, call("admin", "GET", "data_warehouse/stream/s9/archive", null).statusCode());
    }

    @Test
    void optimizeRequestsAndTheAutomaticOptimizeTrigger() throws Exception {
        start();
        activeBackend();
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\"],\"enabled\":true}", 204);
        // The rewrite_data_files action accepts a target_file_size_bytes query parameter.
        json("admin", "POST", "data_warehouse/stream/s1/optimize/rewrite_data_files?target_file_size_bytes=1000", null, 204);
        // An unknown action name is refused with 400, and an unknown stream with 404 on the next
        // line.
        assertEquals(400, call("admin", "POST", "data_warehouse/stream/s1/optimize/shrink", null).statusCode());
        assertEquals(404, call("admin", "POST", "data_warehouse/stream/s9/optimize/all", null).statusCode());
        // bob may edit s1 but is still refused optimizing it.
        assertEquals(403, call("bob", "POST", "data_warehouse/stream/s1/optimize/all", null).statusCode());

        final DBJobTriggerService triggers = runner.injector.getInstance(DBJobTriggerService.class);
        // Polls up to about 5 seconds for the trigger with this fixed id, which the assertion
        // message calls the automatic optimize.
        for (int i = 0; i < 100 && triggers.get("66cf617e78917f2a1d97ee6f").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(triggers.get("66cf617e78917f2a1d97ee6f").isPresent(), "automatic optimize scheduled");
        final JsonNode progress = json("admin", "GET", "data_warehouse/jobs/progress/s1", null, 200).get("progress");
        // Progress for s1 lists one job: the rewrite requested above, with the archive name
        // "s1.s1".
        assertEquals(1, progress.size());
        assertEquals("REWRITE_DATA_FILES", progress.get(0).get("action").asText());
        assertEquals("s1.s1", progress.get(0).get("archive_names").get(0).asText());

        // Turning optimize_job_enabled off removes that trigger, again after a delay, so the loop
        // polls for its absence.
        json("admin", "PUT", "data_warehouse/config", "{\"optimize_job_enabled\":false}", 200);
        for (int i = 0; i < 100 && triggers.get("66cf617e78917f2a1d97ee6f").isPresent(); i++) {
            Thread.sleep(50);
        }
        assertTrue(triggers.get("66cf617e78917f2a1d97ee6f").isEmpty(), "automatic optimize removed");
    }

    @Test
    void deleteRequestsRestoredArchivesProgressAndCancel() throws Exception {
        start();
        activeBackend();
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\"],\"enabled\":true}", 204);
        holdData("s1");
        final Indices indices = runner.injector.getInstance(Indices.class);
        final DataWarehouseCatalogService catalog = runner.injector.getInstance(DataWarehouseCatalogService.class);
        // Each restored index is created in the archive index set and recorded as a restore
        // operation on s1, giving two history entries and two indices.
        for (String index : List.of("restored-a", "restored-b")) {
            indices.create(index, runner.injector.getInstance(ArchiveIndexSetProvider.class).get().orElseThrow());
            catalog.addRestoreOperation("s1", new CatalogEntry.RestoreOperation(index, List.of(new CatalogEntry.RestoreIndex("restored-archives", index)),
                    Instant.EPOCH, Instant.now(), Instant.now(), 1, 0, false));
        }

        // delete a restored archive: its index and its history entry go
        json("admin", "DELETE", "data_warehouse/archive/s1/retrieved/restored-a", null, 204);
        // Deleting restored-a removes its index and one history entry, leaving restored-b.
        assertEquals(Set.of("restored-b"), indices.names());
        assertEquals(1, catalog.findByStreamId("s1").orElseThrow().restoreHistory().size());

        final String delete = "data_warehouse/jobs/delete";
        // A delete without "to" is refused.
        assertEquals(400, call("admin", "POST", delete + "?from=2024-01-01T00:00:00Z", "{\"stream_ids\":[\"s1\"]}").statusCode());
        // A "from" that is not an instant is refused.
        assertEquals(400, call("admin", "POST", delete + "?from=yesterday&to=2024-01-02T00:00:00Z", "{\"stream_ids\":[\"s1\"]}").statusCode());
        // wipe_restores is refused together with a time range; the full delete further down
        // accepts it.
        assertEquals(400, call("admin", "POST", delete + "?from=2024-01-01T00:00:00Z&to=2024-01-02T00:00:00Z&wipe_restores=true",
                "{\"stream_ids\":[\"s1\"]}").statusCode());
        // A ranged delete is accepted with 202 and leaves s1's catalog entry in place.
        json("admin", "POST", delete + "?from=2024-01-01T00:00:00Z&to=2024-01-02T00:00:00Z", "{\"stream_ids\":[\"s1\"]}", 202);
        assertTrue(catalog.findByStreamId("s1").isPresent());
        // bob may not edit s2, so only s1 is deleted
        json("bob", "POST", delete + "?full_delete=true&wipe_restores=true", "{\"stream_ids\":[\"s1\",\"s2\"]}", 202);
        // The full delete removes s1's entry, wipe_restores drops the remaining restored index,
        // and s2 stays.
        assertTrue(catalog.findByStreamId("s1").isEmpty());
        assertTrue(catalog.findByStreamId("s2").isPresent());
        assertTrue(indices.names().isEmpty());

        // a retrieval trigger, created behind the licence check
        final DataWarehouseFilter filter = new DataWarehouseFilter(Instant.EPOCH, Instant.EPOCH.plusSeconds(60), IcebergFilter.InclusionType.BOTH,
                new TimeRangeFilterExpression(Instant.EPOCH, Instant.EPOCH.plusSeconds(60), IcebergFilter.InclusionType.BOTH), Set.of(), null);
        final DBJobTriggerService triggers = runner.injector.getInstance(DBJobTriggerService.class);
        // The job definition must exist before a trigger can reference its id, hence findOrCreate
        // first.
        runner.injector.getInstance(org.zennoren.scheduler.DBJobDefinitionService.class).findOrCreate(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        // The trigger runs once, and its next time lies an hour ahead, so it is still pending when
        // progress is read.
        triggers.create(JobTriggerDto.builder().jobDefinitionType(DataWarehouseRetrievalJob.TYPE_NAME)
                .jobDefinitionId(DataWarehouseRetrievalJob.DEFINITION_INSTANCE.id())
                .data(DataWarehouseRetrievalJob.Data.create(TableIdentifier.of("streams", "stream_s2"), "s2", "s2", filter))
                .nextTime(org.joda.time.DateTime.now().plusHours(1)).schedule(OnceJobSchedule.create()).build());

        final JsonNode progress = json("admin", "GET", "data_warehouse/jobs/progress", null, 200).get("progress");
        final Map<String, JsonNode> byType = new java.util.HashMap<>();
        // Keyed by type, the map keeps the last job of each type; exactly the three types DELETE,
        // RESTORE and OPTIMIZE are expected.
        progress.forEach(job -> byType.put(job.get("type").asText(), job));
        assertEquals(Set.of("DELETE", "RESTORE", "OPTIMIZE"), byType.keySet());
        assertEquals("s2.s2", byType.get("RESTORE").get("archive_names").get(0).asText());
        // The delete job names its archive by the table identifier holdData set,
        // streams.stream_s1.
        assertEquals("streams.stream_s1", byType.get("DELETE").get("archive_names").get(0).asText());
        // bob may read s1's progress, which reports no job in progress; for s2 he is refused.
        assertEquals(0, json("bob", "GET", "data_warehouse/jobs/progress/s1", null, 200).get("in_progress").asInt());
        assertEquals(403, call("bob", "GET", "data_warehouse/jobs/progress/s2", null).statusCode());

        final String restoreId = byType.get("RESTORE").get("id").asText();
        // Cancelling the pending retrieval returns 202 and leaves its trigger with status
        // CANCELLED.
        json("admin", "DELETE", "data_warehouse/jobs/" + restoreId, null, 202);
        assertEquals("CANCELLED", triggers.get(restoreId).orElseThrow().status().name());
        final List<String> messages = StreamSupport.stream(json("admin", "GET", "host/audit-log", null, 200).spliterator(), false)
                .map(entry -> entry.path("message").asText()).toList();
        // The expected message has a double space after the colon and must match exactly.
        assertTrue(messages.contains("Deleting restored operation:  \"restored-a\" for Data Warehouse archive: \"s1\""), messages.toString());
        assertTrue(messages.contains("cancel Data Warehouse job trigger: \"" + restoreId + "\""), messages.toString());
    }

    @Test
    void retrievalIsRefusedByTheLicenceCheck() throws Exception {
        start();
        activeBackend();
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\"],\"enabled\":true}", 204);
        holdData("s1");
        final String retrieve = "data_warehouse/jobs/retrieve?from=2024-01-01T00:00:00Z&to=2024-01-02T00:00:00Z";
        // A retrieval without "to" is refused.
        assertEquals(400, call("admin", "POST", "data_warehouse/jobs/retrieve?from=2024-01-01T00:00:00Z", "{\"stream_ids\":[\"s1\"]}").statusCode());
        // A request with these four field filters is refused with 400.
        assertEquals(400, call("admin", "POST", retrieve, "{\"stream_ids\":[\"s1\"],\"field_filters\":[{\"field_name\":\"source\",\"value\":\"a\"},"
                + "{\"field_name\":\"user_name\",\"value\":\"b\"},{\"field_name\":\"source_ip\",\"value\":\"c\"},{\"field_name\":\"event_source\",\"value\":\"d\"}]}").statusCode());
        // A well-formed request gets 500, and the query below shows that no retrieval trigger was
        // created.
        assertEquals(500, call("admin", "POST", retrieve, "{\"stream_ids\":[\"s1\"],\"inclusion_type\":\"BOTH\"}").statusCode());
        assertTrue(runner.injector.getInstance(DBJobTriggerService.class)
                .findByQuery(org.mongojack.DBQuery.is("job_definition_type", DataWarehouseRetrievalJob.TYPE_NAME)).isEmpty());
    }

    @Test
    void sizeEstimateFilterableFieldsNotificationsAndAuditLog() throws Exception {
        start();
        activeBackend();
        json("admin", "POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":[\"s1\",\"s2\"],\"enabled\":true}", 204);
        // bob asks for s1 and s2, but the estimate covers only s1; nothing has been written, so
        // row_count is 0.
        final JsonNode estimate = json("bob", "POST", "data_warehouse/size_estimate?stream_ids=s1,s2&from=2024-01-01T00:00:00Z&to=2024-01-02T00:00:00Z", "[]", 200);
        // Only the first field name is read, so the set holds one element, which must be s1.
        assertEquals(Set.of("s1"), Set.copyOf(List.of(estimate.get("estimates").fieldNames().next())));
        assertEquals(0, estimate.get("row_count").asLong());
        // An unparseable "from" is refused here too.
        assertEquals(400, call("admin", "POST", "data_warehouse/size_estimate?stream_ids=s1&from=yesterday&to=2024-01-02T00:00:00Z", "[]").statusCode());

        final JsonNode fields = json("bob", "GET", "data_warehouse/filterable_fields", null, 200);
        // bob can read the filterable fields, and there are 14 of them.
        assertEquals(14, fields.size());

        final DataWarehouseNotificationService notifications = runner.injector.getInstance(DataWarehouseNotificationService.class);
        // Three calls here leave two published notifications.
        notifications.optimizationWarning("first");
        notifications.optimizationWarning("second");
        notifications.runtimeStartupError("broken");
        JsonNode published = json("admin", "GET", "host/notifications", null, 200);
        assertEquals(2, published.size());
        // After the startup error is resolved, the first listed notification describes "first".
        notifications.resolveRuntimeStartupError();
        published = json("admin", "GET", "host/notifications", null, 200);
        assertEquals("first", published.get(0).get("details").get("description").asText());

        json("admin", "POST", "data_warehouse/stream/s1/optimize/all", null, 204);
        final JsonNode audit = json("admin", "GET", "host/audit-log", null, 200);
        // The newest audit entry is the optimize call, and the one before it is the enable request
        // made earlier in this test.
        final JsonNode optimize = audit.get(audit.size() - 1);
        assertEquals("data_warehouse:job:optimize", optimize.get("type").asText());
        assertEquals("Data Warehouse stream \"s1\" optimized with action \"all\"", optimize.get("message").asText());
        assertEquals("Data Warehouse feature set to: true for the following streams ids: \"[s1, s2]\"", audit.get(audit.size() - 2).get("message").asText());
    }

    @Test
    void disabledModuleRegistersOnlyJobTypesAndSearchFlagAddsQueryResource() throws Exception {
        // With the module off, the config endpoint is absent, yet the optimize job data type still
        // deserializes through the injector's ObjectMapper.
        start("data_warehouse_enabled", "false");
        assertEquals(404, call("admin", "GET", "data_warehouse/config", null).statusCode());
        final Object data = runner.injector.getInstance(ObjectMapper.class).readValue(
                "{\"type\":\"data-warehouse-optimize-v1\",\"action\":\"ALL\",\"is_scheduled\":true}", org.zennoren.scheduler.JobTriggerData.class);
        assertTrue(data instanceof org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob.Data);
        // The Runner is closed before each restart; stop then closes only the last one.
        runner.close();

        // bob may not read s2: the query resource refuses him, where there is none the call finds nothing
        start();
        // Without the search flag the query resource is not registered, so even bob's forbidden
        // request gets 404.
        assertEquals(404, call("bob", "POST", "data_warehouse/query", "{\"stream_id\":\"s2\"}").statusCode());
        runner.close();
        // With the flag on, bob is refused with 403, and admin passes that check but gets 404 in
        // this Runner, where no backend or archive was set up.
        start("feature_flag.data_warehouse_search", "on");
        assertEquals(403, call("bob", "POST", "data_warehouse/query", "{\"stream_id\":\"s2\"}").statusCode());
        assertEquals(404, call("admin", "POST", "data_warehouse/query", "{\"stream_id\":\"s2\",\"timerange\":{\"type\":\"relative\",\"range\":300}}").statusCode());
    }
}
