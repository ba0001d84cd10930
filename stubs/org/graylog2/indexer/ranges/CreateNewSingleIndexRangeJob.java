// Stand-in for the host's job that computes an index's time range; the indexer stand-in needs only a refresh for it.
package org.graylog2.indexer.ranges;

import jakarta.inject.Inject;

import java.util.Set;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.system.jobs.SystemJob;

public class CreateNewSingleIndexRangeJob implements SystemJob {
    private final Indices indices;
    private final String indexName;

    private CreateNewSingleIndexRangeJob(Indices indices, String indexName) {
        this.indices = indices;
        this.indexName = indexName;
    }

    @Override
    public void execute() {
        indices.refresh(indexName);
    }

    public static class Factory {
        private final Indices indices;

        @Inject
        public Factory(Indices indices) {
            this.indices = indices;
        }

        public CreateNewSingleIndexRangeJob create(Set<IndexSet> indexSets, String indexName) {
            return new CreateNewSingleIndexRangeJob(indices, indexName);
        }
    }
}
