package org.zennoren.plugins.datawarehouse;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.iceberg.catalog.TableIdentifier;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.plugin.system.NodeId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.host.Runner;
import org.zennoren.plugins.datawarehouse.archive.ArchiveUtils;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionOperation;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetentionService;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataWarehouseFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.TimeRangeFilterExpression;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class DataWarehouseJobsTest {
    @TempDir
    Path dir;
    private Runner runner;
    private final ObjectMapper mapper = new ObjectMapper();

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

    private JsonNode json(String method, String path, String body) throws Exception {
        final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.httpPort + "/api/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes()))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), method + " " + path + ": " + response.body());
        return mapper.readTree(response.body());
    }

    private String backend(int usageThreshold) throws Exception {
        return json("POST", "data_warehouse/backends", "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\""
                + Files.createDirectories(dir.resolve("local")) + "\",\"usage_threshold\":" + usageThreshold + "}}").get("id").asText();
    }

    private String activeBackend(int usageThreshold, String moreConfig) throws Exception {
        final String id = backend(usageThreshold);
        json("PUT", "data_warehouse/config", "{\"active_backend\":\"" + id + "\"" + moreConfig + "}");
        await(() -> runner.injector.getInstance(DataWarehouseRuntimeService.class).activeCatalog().isPresent());
        return id;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition reached in time");
    }

    private String retrievalTrigger(String streamId) {
        runner.injector.getInstance(DBJobDefinitionService.class).findOrCreate(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        final Instant to = Instant.parse("2024-01-01T01:00:00Z");
        final DataWarehouseFilter filter = new DataWarehouseFilter(Instant.EPOCH, to, IcebergFilter.InclusionType.BOTH,
                new TimeRangeFilterExpression(Instant.EPOCH, to, IcebergFilter.InclusionType.BOTH), Set.of(), null);
        return runner.injector.getInstance(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseRetrievalJob.TYPE_NAME)
                .jobDefinitionId(DataWarehouseRetrievalJob.DEFINITION_INSTANCE.id())
                .data(DataWarehouseRetrievalJob.Data.create(TableIdentifier.of("streams", "stream_" + streamId), streamId, streamId, filter))
                .schedule(OnceJobSchedule.create()).build()).id();
    }

    private JobTriggerDto trigger(String id) {
        return runner.injector.getInstance(DBJobTriggerService.class).get(id).orElseThrow();
    }

    @Test
    void runnerRunsDueTriggersThroughTheJobFactoriesAndStoresTheirResults() throws Exception {
        start();
        // no active catalog: the retrieval job ends in ERROR
        final String failing = retrievalTrigger("s1");
        await(() -> trigger(failing).status().name().equals("ERROR"));
        assertTrue(trigger(failing).triggeredAt().isPresent());

        // another retrieval holds the cluster lock: the job asks to be retried in five seconds
        activeBackend(100, "");
        runner.injector.getInstance(RefreshingLockService.Factory.class).create()
                .acquireAndKeepLock(DataWarehouseRetrievalJob.class.getCanonicalName(), "another-retrieval");
        final String retried = retrievalTrigger("s2");
        await(() -> trigger(retried).triggeredAt().isPresent() && trigger(retried).status().name().equals("RUNNABLE"));
        final JobTriggerDto waiting = trigger(retried);
        assertTrue(waiting.nextTime().isAfter(waiting.triggeredAt().orElseThrow().plusSeconds(4)));
        assertEquals(null, waiting.lock().owner());

        final Map<String, String> statusById = new java.util.HashMap<>();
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
        streamConfigs.setArchiveRetentionTime("short", Duration.ofHours(1));
        streamConfigs.setArchiveRetentionTime("off", Duration.ZERO);
        streamConfigs.setArchiveRetentionTime("edge", Duration.ofHours(1));
        final Instant now = Instant.now();
        final Instant hourBoundary = ArchiveUtils.toExactHour(now.minus(Duration.ofHours(1)));
        final Map<String, Instant> oldest = Map.of("short", now.minus(Duration.ofHours(3)), "off", now.minus(Duration.ofDays(30)),
                "global", now.minus(Duration.ofDays(30)), "edge", hourBoundary);
        final DataWarehouseCatalogService catalog = runner.injector.getInstance(DataWarehouseCatalogService.class);
        oldest.forEach((stream, min) -> catalog.save(new CatalogEntry(stream, backendId, "title-" + stream,
                TableIdentifier.of("streams", "stream_" + stream), 10L, min, now, List.of())));

        // what the service hands to the Iceberg deletion
        final List<List<Object>> deletions = new ArrayList<>();
        final DataWarehouseDeletionOperation deletion = new DataWarehouseDeletionOperation() {
            @Override
            public void deleteArchive(IcebergCatalog icebergCatalog, List<TableIdentifier> tables, Instant from, Instant to,
                                      boolean fullDelete, Consumer<Integer> progress) {
                deletions.add(List.of(tables.get(0).name(), from, to, fullDelete));
            }
        };
        new DataWarehouseRetentionService(runner.injector.getInstance(DataWarehouseBackendService.class), streamConfigs, catalog, deletion,
                runner.injector.getInstance(DataWarehouseRuntimeService.class), runner.injector.getInstance(AuditEventSender.class),
                runner.injector.getInstance(NodeId.class)).runRetention();
        assumeTrue(hourBoundary.equals(ArchiveUtils.toExactHour(Instant.now().minus(Duration.ofHours(1)))), "no hour passed meanwhile");

        final Instant globalBoundary = ArchiveUtils.toExactHour(now.minus(Duration.ofDays(7)));
        assertEquals(Set.of(List.of("stream_short", ArchiveUtils.toExactHour(oldest.get("short")), hourBoundary, false),
                        List.of("stream_global", ArchiveUtils.toExactHour(oldest.get("global")), globalBoundary, false)),
                Set.copyOf(deletions));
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
        final String prefix = "org.zennoren.plugins.datawarehouse.backend.local.";
        await(() -> (Long) metrics.getGauges().get(prefix + "total-space-bytes").getValue() > 0);
        final long total = (Long) metrics.getGauges().get(prefix + "total-space-bytes").getValue();
        assertEquals(total, (Long) metrics.getGauges().get(prefix + "used-space-bytes").getValue()
                + (Long) metrics.getGauges().get(prefix + "usable-space-bytes").getValue());
        final double usage = (Double) metrics.getGauges().get(prefix + "usage-percentage").getValue();
        assumeTrue(usage >= 1 && usage < 100, "the disk is neither empty nor full");
        assertEquals(0, json("GET", "host/notifications", null).size());

        // at or over the threshold: the warning; the backend update restarts the monitor
        json("PUT", "data_warehouse/backends/" + backendId, "{\"title\":\"local\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\""
                + dir.resolve("local") + "\",\"usage_threshold\":1}}");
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
}
