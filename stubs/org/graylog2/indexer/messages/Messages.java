// Stand-in for the host's bulk indexing: writes each document to its index set's write alias in the indexer stand-in.
package org.graylog2.indexer.messages;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;

import org.graylog2.indexer.indices.Indices;

@Singleton
public class Messages {
    private final Indices indices;

    @Inject
    public Messages(Indices indices) {
        this.indices = indices;
    }

    public IndexingResults bulkIndexRequests(List<IndexingRequest> requests, boolean isSystemTraffic) {
        final List<IndexingRequest> errors = requests.stream()
                .filter(request -> !indices.index(request.indexSet().getWriteIndexAlias(), request.message().getId(), request.message().toDocument()))
                .toList();
        return new IndexingResults(requests.size() - errors.size(), errors);
    }

    public record IndexingResults(int successes, List<IndexingRequest> errors) {
    }
}
