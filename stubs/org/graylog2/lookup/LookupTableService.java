// Stand-in for the host's lookup tables: read once from the JSON file that the setting lookup_tables_file names.
package org.graylog2.lookup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The file maps each table name to its keys, and each key to a list of values.
 */
public class LookupTableService {
    private final Map<String, Map<String, List<String>>> tables;

    public LookupTableService(Properties settings) {
        final String file = settings.getProperty("lookup_tables_file");
        try {
            tables = file == null ? Map.of() : new ObjectMapper().readValue(Path.of(file).toFile(), new TypeReference<>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /**
     * The values of the key in the table; none when the table or the key is unknown.
     */
    public List<String> lookupValues(String table, String key) {
        return tables.getOrDefault(table, Map.of()).getOrDefault(key, List.of());
    }
}
