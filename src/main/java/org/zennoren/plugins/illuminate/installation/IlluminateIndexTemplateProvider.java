/*
 * Builds the index template for an index set from the active Illuminate bundle. create finds the
 * bundle metadata index whose prefix matches the index set and confirms that an enabled pack
 * requires it. It then reads the template file for the given search engine version and can merge a
 * fixed mapping into it. A missing bundle, a missing index or no requiring pack leads to
 * IgnoreIndexTemplate, while a missing template file is an ElasticsearchException.
 */
package org.zennoren.plugins.illuminate.installation;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import javax.annotation.Nonnull;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.illuminate.util.NestedMapMerger;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IgnoreIndexTemplate;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IlluminateIndexTemplateProvider implements IndexTemplateProvider<IlluminateIndexTemplate> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Merged into the template only when the flag is set. It maps gl2_message_id as keyword and
     * makes gl2_second_sort_field an alias whose path points at gl2_message_id.
     */
    private static final Map<String, Object> GL2_MESSAGE_ID_MAPPING_FIX = Map.of(
            "mappings", Map.of(
                "properties", Map.of(
                        "gl2_message_id", Map.of(
                                "type", "keyword"
                        ),
                        "gl2_second_sort_field", Map.of(
                                "type", "alias",
                                "path", "gl2_message_id"
                        )
                )
            )
    );

    private final BundleService bundleService;
    private final BundleContentResolver bundleContentResolver;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    /**
     * Injected from the binding named "illuminate_apply_template_mapping_fix" and fixed for the
     * provider's lifetime.
     */
    private final boolean applyTemplateMappingFix;

    @Inject
    public IlluminateIndexTemplateProvider(BundleService bundleService,
                                           BundleContentResolver bundleContentResolver,
                                           BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
                                           @Named("illuminate_apply_template_mapping_fix") boolean applyTemplateMappingFix) {
        this.bundleService = bundleService;
        this.bundleContentResolver = bundleContentResolver;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.applyTemplateMappingFix = applyTemplateMappingFix;
    }

    @Override
    @Nonnull
    public IlluminateIndexTemplate create(@Nonnull SearchVersion elasticsearchVersion,
                                          @Nonnull IndexSetConfig indexSetConfig) throws IgnoreIndexTemplate {

        // Extract the template from this active bundle that has a matching index set prefix to the given index
        final BundleRecord activeBundle = bundleService.getActiveBundle()
                .orElseThrow(() -> buildIgnoreIndexTemplateException("No active bundle has been found in the system!", indexSetConfig));

        // Compared ignoring case with each metadata index prefix, so "illuminate_windows" matches
        // "Illuminate_Windows". If several indices match, findFirst keeps the first in metadata
        // order.
        final String indexSetPrefix = indexSetConfig.indexPrefix();

        logger.debug("Building an index template for bundle version '{}' and index set prefix '{}'. ES version: {}",
                activeBundle.version(),
                indexSetPrefix,
                elasticsearchVersion);

        // Both the metadata and the template file come from the content of the active bundle's
        // version, so a template always matches the bundle that is currently active.
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(activeBundle.version());
        final BundleMetadata.Index targetIndex = bundleContent.readMetadata()
                .indices()
                .stream()
                .filter(idx -> indexSetPrefix.equalsIgnoreCase(idx.indexSetPrefix()))
                .findFirst()
                .orElseThrow(() -> buildIgnoreIndexTemplateException(
                        StringUtils.f("No index with index prefix '%s' has been found within bundle version '%s'!", indexSetPrefix, activeBundle.version()),
                        indexSetConfig)
                );

        logger.debug("Index resolved from the bundle metadata: {}", targetIndex);

        // if there is no enabled pack within the active bundle requiring the same index prefix as a provided index set
        // then we should ignore creating index template for this index set as it is not needed in the context of our system.
        final boolean hasNoEnabledPacksRequiringIndex = !activeBundle.packs()
                .stream()
                .anyMatch(p -> p.enabled() && p.requiredIndices().contains(targetIndex.id()));

        // A pack counts only if it is enabled and lists the target index id. For example, an index
        // required only by a disabled pack gets no template, and neither does one listed only by
        // packs that are disabled.
        if (hasNoEnabledPacksRequiringIndex) {
            throw buildIgnoreIndexTemplateException(
                    StringUtils.f("No enabled pack requires index with prefix '%s'", indexSetPrefix),
                    indexSetConfig
            );
        }

        // The file is chosen by both the search engine version and the file name from metadata.
        // Null means the bundle lacks a variant for this version, which is treated as an error
        // rather than an ignore.
        final BundleFile indexTemplateFile = bundleContent.readIndexTemplate(elasticsearchVersion, targetIndex.indexSetTemplateFile());
        if (indexTemplateFile == null) {
            throw new ElasticsearchException(StringUtils.f("Failed to find Illuminate index template [%s] for version [%s] in bundle.",
                    targetIndex.indexSetTemplateFile(), elasticsearchVersion));
        }

        logger.debug("Extracted the index template from '{}'", targetIndex.indexSetTitle());

        Map<String, Object> template = bundleElasticsearchFileContentReader.read(indexTemplateFile.data());
        // Merge mapping fix if the feature is enabled.
        // Using the mapping to explicitly set gl2_message_id to keyword type.
        if (applyTemplateMappingFix) {
            // The merged result replaces the template read from the bundle. With the flag off, the
            // bundle's mappings are returned as read.
            template = NestedMapMerger.mergeMaps(template, GL2_MESSAGE_ID_MAPPING_FIX);
        }

        return new IlluminateIndexTemplate(template);
    }

    /**
     * Carries the index set's prefix, template name and template type, with null when the type is
     * absent, so the caller can tell which index set was skipped.
     */
    private IgnoreIndexTemplate buildIgnoreIndexTemplateException(@Nonnull String message,
                                                                  @Nonnull IndexSetConfig indexSetConfig) {
        return new IgnoreIndexTemplate(true,
                message,
                indexSetConfig.indexPrefix(),
                indexSetConfig.indexTemplateName(),
                indexSetConfig.indexTemplateType().orElse(null));
    }

}
