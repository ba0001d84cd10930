/*
 * Integration tests of the data-warehouse background work on a host Runner with a local filesystem
 * backend in a temporary folder. They cover retrieval triggers run by the job scheduler,
 * per-stream and global retention, the backend disk-usage monitor, retrieval into restore indices,
 * range and full deletion, and the optimize actions. The helpers activate a backend over REST,
 * ingest messages, create retrieval triggers directly in the trigger service and poll for
 * conditions for about 20 s. Some tests run jobs without the scheduler, or swap in anonymous
 * Messages and deletion subclasses to refuse, throw or record calls.
 */
package org.zennoren.plugins.datawarehouse;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.system.jobs.SystemJobManager;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.plugin.system.NodeId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.datawarehouse.archive.ArchiveUtils;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionOperation;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetentionService;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalOperation;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobSchedulerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DataWarehouseJobsTest {
    @TempDir
    Path dir;
    private Runner runner;
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Only starts the runner; a test that needs a backend calls activeBackend itself.
     */
    private void start() throws Exception {
        final Properties settings = new Properties();
        settings.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *"));
        runner = new Runner(settings);
    }

    @AfterEach
    void stop() {
        if (runner != null) {
            runner.close();
        }
    }

    /**
     * Builds a new HttpClient for each call and accepts any 2xx status. The body is always parsed
     * as JSON.
     */
    private JsonNode json(String method, String path, String body) throws Exception {
        final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.httpPort + "/api/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes()))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(2, response.statusCode() / 100, method + " " + path + ": " + response.body());
        return mapper.readTree(response.body());
    }

    /**
     * usage_threshold is the disk-usage percentage at or over which the monitor warns, as the
     * monitor test shows by lowering it to 1.
     */
    private String backend(int usageThreshold) throws Exception {
        return json("POST", "data_warehouse/backends", "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\""
                + Files.createDirectories(dir.resolve("local")) + "\",\"usage_threshold\":" + usageThreshold + "}}").get("id").asText();
    }

    /**
     * moreConfig is a JSON fragment that starts with a comma and is appended inside the config
     * object, such as COMMITS_EVERY_SECOND. The method returns only once the catalog is active.
     */
    private String activeBackend(int usageThreshold, String moreConfig) throws Exception {
        final String id = backend(usageThreshold);
        json("PUT", "data_warehouse/config", "{\"active_backend\":\"" + id + "\"" + moreConfig + "}");
        await(() -> runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().isPresent());
        return id;
    }

    /**
     * Polls up to 400 times, 50 ms apart, which is about 20 s, then asserts once more.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition reached in time");
    }

    private String retrievalTrigger(String streamId, Set<RetrievalFilter> filters) {
        // findOrCreate makes sure the job definition exists before the trigger refers to its id.
        runner.injector.getInstance(DBJobDefinitionService.class).findOrCreate(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        // The range from EPOCH to 2027 covers every ingested time, so only the given filters
        // narrow the rows.
        final DataWarehouseFilter filter = DataWarehouseFilterFactory.create(Instant.EPOCH, Instant.parse("2027-01-01T00:00:00Z"),
                IcebergFilter.InclusionType.BOTH, filters);
        return runner.injector.getInstance(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseRetrievalJob.TYPE_NAME)
                .jobDefinitionId(DataWarehouseRetrievalJob.DEFINITION_INSTANCE.id())
                .data(DataWarehouseRetrievalJob.Data.create(TableIdentifier.of("streams", "stream_" + streamId), streamId, streamId, filter))
                .schedule(OnceJobSchedule.create()).build()).id();
    }

    private JobTriggerDto trigger(String id) {
        return runner.injector.getInstance(DBJobTriggerService.class).get(id).orElseThrow();
    }

    /**
     * Messages of the stream a minute apart from the start, user "User(i % 2)", asset "Host-(i % 3)", from i = 3 on also of stream s9.
     */
    private void ingest(String streamId, Instant start, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            final Instant time = start.plus(Duration.ofMinutes(i));
            json("POST", "host/messages", "{\"id\":\"" + streamId + "-" + time.getEpochSecond() + "\",\"message\":\"login " + i
                    + "\",\"timestamp\":\"" + time + "\",\"fields\":{\"user_name\":\"User" + (i % 2) + "\",\"associated_assets\":[\"Host-" + (i % 3) + "\"]},\"streams\":[\"" + streamId
                    + (i < 3 ? "" : "\",\"s9") + "\"]}");
        }
    }

    /**
     * Gives null while the stream has no catalog entry, so ingested also waits for the entry to
     * exist.
     */
    private Long records(String streamId) {
        return runner.injector.getInstance(DataWarehouseCatalogService.class).findByStreamId(streamId).map(CatalogEntry::recordCount).orElse(null);
    }

    private CatalogEntry archive(String streamId) {
        return runner.injector.getInstance(DataWarehouseCatalogService.class).findByStreamId(streamId).orElseThrow();
    }

    private void ingested(String streamId, long count) throws InterruptedException {
        // Long.valueOf(count).equals is false for a null result instead of throwing.
        await(() -> Long.valueOf(count).equals(records(streamId)));
    }

    private void enable(String... streamIds) throws Exception {
        json("POST", "data_warehouse/stream/config/enable", "{\"stream_ids\":" + mapper.writeValueAsString(streamIds) + ",\"enabled\":true}");
    }

    /**
     * Throws while no catalog is active or when the table cannot be loaded.
     */
    private Table table(String streamId) {
        return runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().orElseThrow()
                .loadTable(IcebergCatalog.streamsTableIdentifier(streamId));
    }

    @Test
    void runnerRunsDueTriggersThroughTheJobFactoriesAndStoresTheirResults() throws Exception {
        start();
        // no active catalog: the retrieval job ends in ERROR
        final String failing = retrievalTrigger("s1", Set.of());
        // A run that fails sets the status to ERROR and also sets triggeredAt.
        await(() -> trigger(failing).status().name().equals("ERROR"));
        assertTrue(trigger(failing).triggeredAt().isPresent());

        // another retrieval holds the cluster lock: the job asks to be retried in five seconds
        activeBackend(100, "");
        // The lock is keyed by the retrieval job's canonical class name, which is the key the job
        // checks.
        runner.injector.getInstance(RefreshingLockService.Factory.class).create()
                .acquireAndKeepLock(DataWarehouseRetrievalJob.class.getCanonicalName(), "another-retrieval");
        final String retried = retrievalTrigger("s2", Set.of());
        // The trigger has run and is RUNNABLE again instead of finished.
        await(() -> trigger(retried).triggeredAt().isPresent() && trigger(retried).status().name().equals("RUNNABLE"));
        final JobTriggerDto waiting = trigger(retried);
        // A nextTime more than 4 s after triggeredAt fits the five-second retry, and the trigger's
        // lock has been released.
        assertTrue(waiting.nextTime().isAfter(waiting.triggeredAt().orElseThrow().plusSeconds(4)));
        assertEquals(null, waiting.lock().owner());

        final Map<String, String> statusById = new java.util.HashMap<>();
        // The progress endpoint reports every job by trigger id with its status.
        json("GET", "data_warehouse/jobs/progress", null).get("progress")
                .forEach(job -> statusById.put(job.get("id").asText(), job.get("status").asText()));
        assertEquals("ERROR", statusById.get(failing));
        assertEquals("RUNNABLE", statusById.get(retried));
    }

    @Test
    void retentionPerStreamWinsZeroSwitchesOffAndDeletesUpToTheHourBoundary() throws Exception {
        start();
        final String backendId = activeBackend(100, ",\"retention_time\":\"P7D\"");
        final DataWarehouseConfigurationService streamConfigs = runner.injector.getInstance(DataWarehouseConfigurationService.class);
        // A stream's own retention overrides the global P7D, and a duration of zero switches
        // retention off for that stream.
        streamConfigs.setArchiveRetentionTime("short", Duration.ofHours(1));
        streamConfigs.setArchiveRetentionTime("off", Duration.ZERO);
        streamConfigs.setArchiveRetentionTime("edge", Duration.ofHours(1));
        final Instant now = Instant.now();
        // The cutoff is rounded down to the hour: if now is 12:34, then now minus one hour is
        // 11:34, which gives 11:00.
        final Instant hourBoundary = ArchiveUtils.toExactHour(now.minus(Duration.ofHours(1)));
        final Map<String, Instant> oldest = Map.of("short", now.minus(Duration.ofHours(3)), "off", now.minus(Duration.ofDays(30)),
                "global", now.minus(Duration.ofDays(30)), "edge", hourBoundary);
        final DataWarehouseCatalogService catalog = runner.injector.getInstance(DataWarehouseCatalogService.class);
        // Catalog entries are saved directly with count 10 and the given oldest time, without any
        // real table.
        oldest.forEach((stream, min) -> catalog.save(new CatalogEntry(stream, backendId, "title-" + stream,
                TableIdentifier.of("streams", "stream_" + stream), 10L, min, now, List.of())));

        // what the service hands to the Iceberg deletion
        final List<List<Object>> deletions = new ArrayList<>();
        // Records what would be deleted instead of touching Iceberg: the table name, from, to and
        // the full-delete flag.
        final DataWarehouseDeletionOperation deletion = new DataWarehouseDeletionOperation() {
            @Override
            public void deleteArchive(IcebergCatalog icebergCatalog, List<TableIdentifier> tables, Instant from, Instant to,
                                      boolean fullDelete, Consumer<Integer> progress) {
                deletions.add(List.of(tables.get(0).name(), from, to, fullDelete));
            }
        };
        // Built by hand so that the recording deletion operation takes the place of the real one.
        new DataWarehouseRetentionService(runner.injector.getInstance(DataWarehouseBackendService.class), streamConfigs, catalog, deletion,
                runner.injector.getInstance(DataWarehouseRuntimeService.class), runner.injector.getInstance(AuditEventSender.class),
                runner.injector.getInstance(NodeId.class)).runRetention();
        // Skips the test if an hour boundary passed during the run, since hourBoundary would then
        // no longer match.
        assumeTrue(hourBoundary.equals(ArchiveUtils.toExactHour(Instant.now().minus(Duration.ofHours(1)))), "no hour passed meanwhile");

        // Expected: short runs from its oldest time rounded down to the hour up to the one-hour
        // cutoff, for example from 09:00 to 11:00 when now is 12:34. global runs up to the
        // seven-day cutoff. off does not appear, and edge does not appear because its oldest time
        // equals the cutoff.
        final Instant globalBoundary = ArchiveUtils.toExactHour(now.minus(Duration.ofDays(7)));
        assertEquals(Set.of(List.of("stream_short", ArchiveUtils.toExactHour(oldest.get("short")), hourBoundary, false),
                        List.of("stream_global", ArchiveUtils.toExactHour(oldest.get("global")), globalBoundary, false)),
                Set.copyOf(deletions));
        // Audit contexts carry the archive title, the unrounded oldest time as from and the cutoff
        // as to.
        final List<AuditEventSender.Entry> audit = runner.injector.getInstance(AuditEventSender.class).entries().stream()
                .filter(entry -> entry.type().equals("data_warehouse:archive:delete")).toList();
        assertEquals(Set.of(Map.of("archive", "title-short", "from", oldest.get("short"), "to", hourBoundary),
                Map.of("archive", "title-global", "from", oldest.get("global"), "to", globalBoundary)),
                Set.copyOf(audit.stream().map(AuditEventSender.Entry::context).toList()));
    }

    @Test
    void backendMonitorChecksTheUsageSetsItsGaugesAndWarnsAtTheThreshold() throws Exception {
        start();
        final String backendId = activeBackend(100, "");
        final MetricRegistry metrics = runner.injector.getInstance(MetricRegistry.class);
        // The gauge names include the backend title, local.
        final String prefix = "org.zennoren.plugins.datawarehouse.backend.local.";
        // A positive total means the monitor has already run once.
        await(() -> (Long) metrics.getGauges().get(prefix + "total-space-bytes").getValue() > 0);
        final long total = (Long) metrics.getGauges().get(prefix + "total-space-bytes").getValue();
        // Used plus usable space must equal the total.
        assertEquals(total, (Long) metrics.getGauges().get(prefix + "used-space-bytes").getValue()
                + (Long) metrics.getGauges().get(prefix + "usable-space-bytes").getValue());
        final double usage = (Double) metrics.getGauges().get(prefix + "usage-percentage").getValue();
        // Skips unless usage lies in [1, 100), so that threshold 100 stays quiet and threshold 1
        // warns.
        assumeTrue(usage >= 1 && usage < 100, "the disk is neither empty nor full");
        assertEquals(0, json("GET", "host/notifications", null).size());

        // at or over the threshold: the warning; the backend update restarts the monitor
        json("PUT", "data_warehouse/backends/" + backendId, "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\""
                + dir.resolve("local") + "\",\"usage_threshold\":1}}");
        // The json exception is wrapped because a BooleanSupplier cannot throw checked exceptions.
        await(() -> {
            try {
                return json("GET", "host/notifications", null).size() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        final JsonNode warning = json("GET", "host/notifications", null).get(0).get("details");
        assertEquals("Data Warehouse disk usage has exceeded the configured threshold", warning.get("title").asText());
        assertTrue(warning.get("description").asText().startsWith("Backend: local Disk Usage: "), warning.toString());
    }

    private static final Instant TEN = Instant.parse("2026-01-01T10:00:00Z");
    private static final String COMMITS_EVERY_SECOND = ",\"iceberg_commit_interval\":\"PT1S\"";

    @Test
    void retrievalIndexesTheRowsOfTheFiltersIntoARestoreIndexThatDeletingTheRestoreRemoves() throws Exception {
        start();
        activeBackend(100, COMMITS_EVERY_SECOND);
        enable("s1");
        // Minutes 0 to 5; messages 3, 4 and 5 are also in s9.
        ingest("s1", TEN, 6);
        ingested("s1", 6);
        // user1 of asset host-0 among the messages also of s9: an Iceberg and two in-memory filters; converted and indexed in parallel (the default)
        final String id = retrievalTrigger("s1", Set.of(new RetrievalFilter("user_name", "User1"), new RetrievalFilter("streams", Set.of("s9")),
                new RetrievalFilter("associated_assets", Set.of("HOST-0", "host-9"))));
        await(() -> trigger(id).status() == JobTriggerStatus.COMPLETE);
        assertEquals(100, trigger(id).lock().progress());
        final CatalogEntry.RestoreOperation restore = archive("s1").restoreHistory().get(0);
        assertEquals(1, restore.restoredDocuments());
        final Indices indices = runner.injector.getInstance(Indices.class);
        final String index = restore.restoreIndices().get(0).indexName();
        assertEquals(Set.of("login 3"), indices.documents(index).values().stream().map(document -> document.get("message")).collect(Collectors.toSet()));

        // Deleting the restore drops its index and its history entry.
        json("DELETE", "data_warehouse/archive/s1/retrieved/" + restore.id(), null);
        assertFalse(indices.exists(index));
        assertTrue(archive("s1").restoreHistory().isEmpty());
    }

    @Test
    void aCancelledRetrievalAndOneWithIndexFailuresArePartial() throws Exception {
        start();
        // Sequential retrieval with bulk batches of two.
        activeBackend(100, COMMITS_EVERY_SECOND + ",\"parallel_retrieval_enabled\":false,\"retrieval_bulk_batch_size\":2");
        enable("s1");
        ingest("s1", TEN, 6);
        ingested("s1", 6);
        // the jobs run here, not in the scheduler
        runner.injector.getInstance(JobSchedulerService.class).stopAsync().awaitTerminated();
        final DBJobTriggerService triggers = runner.injector.getInstance(DBJobTriggerService.class);
        final Indices indices = runner.injector.getInstance(Indices.class);

        // cancelled: the first full batch is neither indexed nor counted
        final String cancelled = retrievalTrigger("s1", Set.of());
        // The trigger is cancelled over REST before it runs, so executing it directly returns
        // CANCELLED.
        json("DELETE", "data_warehouse/jobs/" + cancelled, null);
        assertEquals(Optional.of(JobTriggerStatus.CANCELLED), runner.injector.getInstance(DataWarehouseRetrievalJob.Factory.class)
                .create(DataWarehouseRetrievalJob.DEFINITION_INSTANCE).execute(new JobExecutionContext(trigger(cancelled), triggers)).status());
        final CatalogEntry.RestoreOperation partial = archive("s1").restoreHistory().get(0);
        assertTrue(partial.partiallyRestored());
        assertEquals(0, partial.restoredDocuments());
        assertEquals(0, indices.documents(partial.restoreIndices().get(0).indexName()).size());

        // the indexer refuses every document; of the in-memory filters under OR one matches the messages also of s9
        final Messages refusing = new Messages(indices) {
            @Override
            public IndexingResults bulkIndexRequests(List<IndexingRequest> requests, boolean isSystemTraffic) {
                return new IndexingResults(0, requests);
            }
        };
        final DataWarehouseRetrievalOperation operation = new DataWarehouseRetrievalOperation(indices, refusing,
                runner.injector.getInstance(DataWarehouseReader.Factory.class), runner.injector.getInstance(CreateNewSingleIndexRangeJob.Factory.class),
                new SystemJobManager(), new ArchiveIndexSetProvider(), runner.injector.getInstance(DataWarehouseCatalogService.class),
                runner.injector.getInstance(DataWarehouseBackendService.class));
        // Under OR, s9 matches i = 3, 4 and 5 in the hour from TEN, and s8 matches none. All three
        // fail to index, giving 0 retrieved and 3 failures.
        final DataWarehouseRetrievalOperation.Result result = operation.retrieveArchive(
                runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().orElseThrow(), "s1",
                IcebergCatalog.streamsTableIdentifier("s1"), "s1", DataWarehouseFilterFactory.create(TEN, TEN.plusSeconds(3600), IcebergFilter.InclusionType.BOTH,
                        Set.of(new RetrievalFilter("streams", Set.of("s9")), new RetrievalFilter("streams", Set.of("s8"))), RetrievalFilter.Operator.OR),
                progress -> { }, new JobExecutionContext(trigger(retrievalTrigger("s1", Set.of())), triggers));
        assertEquals(DataWarehouseRetrievalOperation.Result.Status.PARTIAL, result.status());
        assertEquals(List.of(0L, 3L), List.of(result.retrievedDocuments(), result.indexFailures()));
        // This retrieval adds the second restore entry, after the cancelled one.
        assertEquals(3, archive("s1").restoreHistory().get(1).indexFailures());

        // in parallel, a bulk call that throws fails the retrieval, as in sequence, instead of leaving it waiting
        final DataWarehouseRuntimeService runtime = runner.injector.getInstance(DataWarehouseRuntimeService.class);
        // The config change makes the runtime swap in a new catalog object. Waiting for an
        // instance other than this one ensures the parallel setting is in effect.
        final IcebergCatalog sequentialCatalog = runtime.activeCatalog().orElseThrow();
        json("PUT", "data_warehouse/config", "{\"parallel_retrieval_enabled\":true}");
        await(() -> runtime.activeCatalog().filter(catalog -> catalog != sequentialCatalog).isPresent());
        final Messages throwing = new Messages(indices) {
            @Override
            public IndexingResults bulkIndexRequests(List<IndexingRequest> requests, boolean isSystemTraffic) {
                throw new IllegalStateException("indexer unavailable");
            }
        };
        final DataWarehouseRetrievalOperation parallel = new DataWarehouseRetrievalOperation(indices, throwing,
                runner.injector.getInstance(DataWarehouseReader.Factory.class), runner.injector.getInstance(CreateNewSingleIndexRangeJob.Factory.class),
                new SystemJobManager(), new ArchiveIndexSetProvider(), runner.injector.getInstance(DataWarehouseCatalogService.class),
                runner.injector.getInstance(DataWarehouseBackendService.class));
        // If the parallel path hung, the timeout would fail with an assertion error rather than
        // IllegalStateException, so assertThrows would fail as well.
        assertThrows(IllegalStateException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(20), () -> parallel.retrieveArchive(
                runtime.activeCatalog().orElseThrow(), "s1",
                IcebergCatalog.streamsTableIdentifier("s1"), "s1", DataWarehouseFilterFactory.create(TEN, TEN.plusSeconds(3600), IcebergFilter.InclusionType.BOTH, Set.of()),
                progress -> { }, new JobExecutionContext(trigger(retrievalTrigger("s1", Set.of())), triggers))));
    }

    @Test
    void deletionRemovesTheRowsFromTheRangeStartToBeforeItsEndAndAFullDeleteDropsTheTable() throws Exception {
        start();
        activeBackend(100, COMMITS_EVERY_SECOND);
        enable("s1", "s2", "s3");
        ingest("s1", TEN, 20);
        ingest("s2", TEN, 20);
        ingest("s3", TEN, 1);
        await(() -> Long.valueOf(20).equals(records("s1")) && Long.valueOf(20).equals(records("s2")) && Long.valueOf(1).equals(records("s3")));
        // The end is exclusive: minutes 0 to 4 are removed, leaving 15 rows, and the earliest
        // becomes 10:05.
        json("POST", "data_warehouse/jobs/delete?from=2026-01-01T10:00:00Z&to=2026-01-01T10:05:00Z", "{\"stream_ids\":[\"s1\"]}");
        // Minutes 15 to 18 are removed, leaving 16 rows, and minute 19 stays as the latest.
        json("POST", "data_warehouse/jobs/delete?from=2026-01-01T10:15:00Z&to=2026-01-01T10:19:00Z", "{\"stream_ids\":[\"s2\"]}");
        // A full delete needs no range; the table folder and the catalog entry both go.
        json("POST", "data_warehouse/jobs/delete?full_delete=true", "{\"stream_ids\":[\"s3\"]}");
        ingested("s1", 15);
        assertEquals(TEN.plus(Duration.ofMinutes(5)), archive("s1").minTimestamp());
        ingested("s2", 16);
        assertEquals(TEN.plus(Duration.ofMinutes(19)), archive("s2").maxTimestamp());
        assertTrue(Files.notExists(dir.resolve("local/streams/stream_s3")));
        assertTrue(runner.injector.getInstance(DataWarehouseCatalogService.class).findByStreamId("s3").isEmpty());
    }

    @Test
    void retentionDeletesTheRowsBeforeTheHourBoundaryFromTheTable() throws Exception {
        start();
        activeBackend(100, COMMITS_EVERY_SECOND);
        enable("s1");
        runner.injector.getInstance(DataWarehouseConfigurationService.class).setArchiveRetentionTime("s1", Duration.ofHours(1));
        // Truncated to whole seconds, since minTimestamp is later compared to it exactly. Now
        // minus a minute is always after the cutoff, which is the hour of now minus an hour.
        final Instant recent = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(60);
        ingest("s1", TEN, 3);
        ingest("s1", recent, 1);
        ingested("s1", 4);
        // Runs retention directly instead of waiting for the scheduler; the rows before the cutoff
        // are deleted.
        runner.injector.getInstance(DataWarehouseRetentionService.class).runRetention();
        ingested("s1", 1);
        assertEquals(recent, archive("s1").minTimestamp());
        assertTrue(runner.injector.getInstance(AuditEventSender.class).entries().stream()
                .anyMatch(entry -> entry.type().equals("data_warehouse:archive:delete") && entry.context().get("archive").equals("s1")));
    }

    private int dataFiles(String streamId) {
        final IcebergCatalog catalog = runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().orElseThrow();
        // A stream without a table has 0 files; otherwise the method counts the data files that a
        // scan of the current snapshot plans.
        return catalog.tableExists(IcebergCatalog.streamsTableIdentifier(streamId)) ? Iterables.size(table(streamId).newScan().planFiles()) : 0;
    }

    private void optimize(String streamId, String actionAndParameters) throws Exception {
        json("POST", "data_warehouse/stream/" + streamId + "/optimize/" + actionAndParameters, null);
        // Waits until none of the stream's jobs is RUNNABLE or RUNNING.
        await(() -> runner.injector.getInstance(DataWarehouseService.class).getProgress(streamId).stream()
                .noneMatch(job -> job.status() == JobTriggerStatus.RUNNABLE || job.status() == JobTriggerStatus.RUNNING));
    }

    @Test
    void optimizeRewritesSmallFilesExpiresSnapshotsByAgeAndCountAndWarnsOnFailure() throws Exception {
        start();
        activeBackend(100, COMMITS_EVERY_SECOND);
        enable("s1", "s2");
        // Each ingest waits for its own commit, so each minute ends up in its own data file.
        for (int i = 0; i < 3; i++) {
            ingest("s1", TEN.plus(Duration.ofMinutes(i)), 1);
            final int files = i + 1;
            await(() -> dataFiles("s1") == files);
        }
        // one stream: the three small files of its hour become one
        optimize("s1", "rewrite_data_files");
        assertEquals(1, dataFiles("s1"));
        // Three append snapshots plus one from the rewrite make four.
        assertEquals(4, Iterables.size(table("s1").snapshots()));
        // no snapshot is a day old; of those older than now two are kept
        optimize("s1", "expire_snapshots?retain_last_num_snapshots=1&expire_snapshots_older_than=P1D");
        // No snapshot is older than a day, so none expires despite the retain count of 1.
        assertEquals(4, Iterables.size(table("s1").snapshots()));
        // PT0S makes every snapshot old enough, and retaining 2 keeps the newest two.
        optimize("s1", "expire_snapshots?retain_last_num_snapshots=2&expire_snapshots_older_than=PT0S");
        assertEquals(2, Iterables.size(table("s1").snapshots()));

        // s2 has no table: the warning; a good run resolves it
        optimize("s2", "all");
        assertEquals("Data Warehouse optimization warning", json("GET", "host/notifications", null).get(0).get("details").get("title").asText());
        // A good run resolves the warning and, with retain 1, leaves one snapshot.
        optimize("s1", "all?retain_last_num_snapshots=1&expire_snapshots_older_than=PT0S");
        assertEquals(0, json("GET", "host/notifications", null).size());
        assertEquals(1, Iterables.size(table("s1").snapshots()));

        // the automatic optimize of all streams when due: it runs and is due again an interval (one hour) later
        ingest("s1", TEN.plus(Duration.ofMinutes(30)), 1);
        // The message at minute 30 adds a second data file.
        await(() -> dataFiles("s1") == 2);
        final String automatic = "66cf617e78917f2a1d97ee6f";
        // Setting nextTime of this fixed trigger id to now makes it due at once.
        runner.injector.getInstance(DBJobTriggerService.class).update(trigger(automatic).toBuilder().nextTime(DateTime.now(DateTimeZone.UTC)).build());
        await(() -> trigger(automatic).triggeredAt().isPresent() && trigger(automatic).status() == JobTriggerStatus.RUNNABLE);
        assertEquals(1, dataFiles("s1"));
        // After the run, the next time lies about one hour ahead.
        assertTrue(trigger(automatic).nextTime().isAfter(DateTime.now(DateTimeZone.UTC).plusMinutes(59)));
    }
}
