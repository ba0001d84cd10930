/*
 * Parses the raw bytes of a bundle file into a generic JSON map with the injected mapper.
 */
package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Reads a bundle's search-backend file (an index template) as JSON.
 */
public class BundleElasticsearchFileContentReader {
    private final ObjectMapper objectMapper;

    @Inject
    public BundleElasticsearchFileContentReader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Map<String, Object> read(byte[] data) {
        try {
            // The anonymous TypeReference infers Map<String, Object>, so nested objects come back
            // as maps and arrays as lists; malformed JSON becomes an UncheckedIOException carrying
            // the parser's message.
            return objectMapper.readValue(data, new TypeReference<>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable index template: " + e.getMessage(), e);
        }
    }
}
