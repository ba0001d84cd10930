/*
 * Checks that IlluminateIndexTemplateProvider builds an index template from the active bundle's
 * template file. It is reached once over HTTP through the host's index-template endpoint, and
 * otherwise by calling create directly. The Runner starts with the mapping fix enabled, and one
 * hand-built provider turns it off so both outputs can be compared. The second test checks that
 * the provider throws IgnoreIndexTemplate with an exact message when it has no bundle, no index or
 * no enabled pack.
 */
package org.zennoren.plugins.illuminate;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Optional;

import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IgnoreIndexTemplate;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.host.Runner;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.installation.BundleElasticsearchFileContentReader;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplateProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.zennoren.plugins.illuminate.IlluminateTests.call;
import static org.zennoren.plugins.illuminate.IlluminateTests.upload;

class IlluminateIndexTemplateProviderTest {
    /**
     * The prefix "win" matches the index_set_prefix in the test bundle's metadata.
     */
    private static final IndexSetConfig WINDOWS = new IndexSetConfig("win", "win-template", Optional.empty());
    /**
     * The test bundle carries a template only under index_templates/opensearch/2.
     */
    private static final SearchVersion OPENSEARCH_2 = SearchVersion.decode("opensearch:2.15.0");
    private Runner runner;
    private IlluminateIndexTemplateProvider provider;

    @BeforeEach
    void start() throws Exception {
        runner = IlluminateTests.start("illuminate_apply_template_mapping_fix", "true");
        provider = runner.injector.getInstance(IlluminateIndexTemplateProvider.class);
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    @Test
    void templateOfTheActiveBundleWithTheMappingFix() throws Exception {
        upload(runner, "admin", IlluminateTests.bundle("1.0.0"));
        call(runner, "POST", "bundles/latest/enable_packs", "{\"processing_pack_ids\": [\"win_proc\"]}");
        // The upper-case prefix WIN still resolves to the bundle's "win" index.
        final HttpResponse<String> template = call(runner, "POST", "host/index-template",
                "{\"search_version\": \"opensearch:2.15.0\", \"index_set\": {\"index_prefix\": \"WIN\", \"index_template_name\": \"t\"}}");
        // With the fix on, the bundle's code mapping gains gl2_message_id as a keyword and
        // gl2_second_sort_field as an alias to it.
        assertEquals(new ObjectMapper().readTree("{\"template\":{\"index_patterns\":[\"win_*\"],\"mappings\":{\"properties\":{\"code\":{\"type\":\"keyword\"},"
                + "\"gl2_message_id\":{\"type\":\"keyword\"},\"gl2_second_sort_field\":{\"path\":\"gl2_message_id\",\"type\":\"alias\"}}}}}"),
                new ObjectMapper().readTree(template.body()));

        // The same dependencies with false as the last argument build a provider without the fix,
        // whose mappings equal the bundle file unchanged.
        final IlluminateIndexTemplateProvider withoutFix = new IlluminateIndexTemplateProvider(runner.injector.getInstance(BundleService.class),
                runner.injector.getInstance(BundleContentResolver.class), runner.injector.getInstance(BundleElasticsearchFileContentReader.class), false);
        assertEquals(Map.of("properties", Map.of("code", Map.of("type", "keyword"))), withoutFix.create(OPENSEARCH_2, WINDOWS).template().get("mappings"));
        // The bundle has no Elasticsearch 7 template, so creation fails.
        assertThrows(ElasticsearchException.class, () -> provider.create(SearchVersion.decode("elasticsearch:7.10.2"), WINDOWS));
    }

    @Test
    void ignoredWithoutActiveBundleIndexOrEnabledPack() throws Exception {
        assertIgnored(WINDOWS, "No active bundle has been found in the system!");
        upload(runner, "admin", IlluminateTests.bundle("1.0.0"));
        // Only win_spot is enabled, and it declares no required_indices.
        call(runner, "POST", "bundles/latest/enable_packs", "{\"spotlight_pack_ids\": [\"win_spot\"]}");
        // The bundle declares no "linux" index.
        assertIgnored(new IndexSetConfig("linux", "t", Optional.of("custom")), "No index with index prefix 'linux' has been found within bundle version '1.0.0'!");
        // The "win" index exists, but win_proc, the pack that requires it, is not enabled.
        assertIgnored(WINDOWS, "No enabled pack requires index with prefix 'win'");
    }

    private void assertIgnored(IndexSetConfig indexSet, String message) {
        final IgnoreIndexTemplate ignored = assertThrows(IgnoreIndexTemplate.class, () -> provider.create(OPENSEARCH_2, indexSet));
        assertEquals(message, ignored.getMessage());
    }
}
