package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * An index template body from the active bundle.
 */
public record IlluminateIndexTemplate(@JsonProperty("template") Map<String, Object> template) {
}
