// Stand-in for the archive plug-in's index set that writes into one given restore index.
package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

public class ArchiveIndexSetWrapper implements IndexSet {
    private final IndexSet indexSet;
    private final String indexName;

    public ArchiveIndexSetWrapper(IndexSet indexSet, String indexName) {
        this.indexSet = indexSet;
        this.indexName = indexName;
    }

    @Override
    public Config getConfig() {
        return indexSet.getConfig();
    }

    @Override
    public String getWriteIndexAlias() {
        return indexName;
    }
}
