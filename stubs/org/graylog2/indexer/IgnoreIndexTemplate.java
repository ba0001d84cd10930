// Stand-in for the host's signal that a template provider has no template for an index set.
package org.graylog2.indexer;

import jakarta.annotation.Nullable;

public class IgnoreIndexTemplate extends Exception {
    public IgnoreIndexTemplate(boolean failOnMissingTemplate, String message, String indexPrefix,
                               String indexTemplateName, @Nullable String indexTemplateType) {
        super(message);
    }
}
