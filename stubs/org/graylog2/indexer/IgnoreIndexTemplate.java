// Stand-in for the host's signal that a template provider has no template for an index set.
package org.graylog2.indexer;

import jakarta.annotation.Nullable;

public class IgnoreIndexTemplate extends Exception {
    private final boolean failOnMissingTemplate;
    private final String indexPrefix;
    private final String indexTemplateName;
    private final String indexTemplateType;

    public IgnoreIndexTemplate(boolean failOnMissingTemplate, String message, String indexPrefix,
                               String indexTemplateName, @Nullable String indexTemplateType) {
        super(message);
        this.failOnMissingTemplate = failOnMissingTemplate;
        this.indexPrefix = indexPrefix;
        this.indexTemplateName = indexTemplateName;
        this.indexTemplateType = indexTemplateType;
    }

    public boolean isFailOnMissingTemplate() {
        return failOnMissingTemplate;
    }

    public String getIndexPrefix() {
        return indexPrefix;
    }

    public String getIndexTemplateName() {
        return indexTemplateName;
    }

    public String getIndexTemplateType() {
        return indexTemplateType;
    }
}
