// Stand-in for the host's index set configuration: the members a template provider reads.
package org.graylog2.indexer.indexset;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public record IndexSetConfig(@JsonProperty("index_prefix") String indexPrefix,
                             @JsonProperty("index_template_name") String indexTemplateName,
                             @JsonProperty("index_template_type") Optional<String> indexTemplateType) {
}
