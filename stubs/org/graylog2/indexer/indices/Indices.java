// Stand-in for the host's search indices: in memory, each index a map of documents by id.
package org.graylog2.indexer.indices;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.graylog2.indexer.IndexSet;

@Singleton
public class Indices {
    public enum HealthStatus {GREEN, RED}

    private final Map<String, Index> indices = new ConcurrentHashMap<>();

    public static <E extends Exception> void checkIfHealthy(HealthStatus status, Function<HealthStatus, E> error) throws E {
        if (status != HealthStatus.GREEN) {
            throw error.apply(status);
        }
    }

    public boolean exists(String index) {
        return indices.containsKey(index);
    }

    public boolean create(String index, IndexSet indexSet) {
        return indices.putIfAbsent(index, new Index(indexSet.getConfig().id())) == null;
    }

    public void delete(String index) {
        indices.remove(index);
    }

    /**
     * Answers at once: GREEN for an index that exists, RED otherwise. The host's Indices instead
     * waits on the search cluster for the index to recover.
     */
    public HealthStatus waitForRecovery(String index) {
        return exists(index) ? HealthStatus.GREEN : HealthStatus.RED;
    }

    public boolean isReopened(String index) {
        return exists(index) && indices.get(index).reopened;
    }

    public void markIndexReopened(String index) {
        indices.get(index).reopened = true;
    }

    public void setReadOnly(String index) {
        indices.get(index).readOnly = true;
    }

    /**
     * Documents are searchable as soon as they are stored, so there is nothing to refresh; an unknown index fails.
     */
    public void refresh(String index) {
        if (!exists(index)) {
            throw new IllegalArgumentException("Unknown index " + index);
        }
    }

    /**
     * Stores a document; false if the index doesn't exist or is read-only.
     */
    public boolean index(String index, String id, Map<String, Object> document) {
        final Index target = indices.get(index);
        if (target == null || target.readOnly) {
            return false;
        }
        target.documents.put(id, document);
        return true;
    }

    public Map<String, Map<String, Object>> documents(String index) {
        return Map.copyOf(indices.get(index).documents);
    }

    /**
     * Index names with their index set id and document count.
     */
    public Map<String, Map<String, Object>> overview() {
        final Map<String, Map<String, Object>> overview = new TreeMap<>();
        indices.forEach((name, index) -> overview.put(name, Map.of("index_set_id", index.indexSetId,
                "documents", index.documents.size(), "read_only", index.readOnly)));
        return overview;
    }

    public Set<String> names() {
        return Set.copyOf(indices.keySet());
    }

    private static class Index {
        private final String indexSetId;
        private final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();
        private volatile boolean reopened;
        private volatile boolean readOnly;

        private Index(String indexSetId) {
            this.indexSetId = indexSetId;
        }
    }
}
