// Stand-in for the archive plug-in's index set that restored archives go to.
package org.zennoren.plugins.archive.indexer;

import java.util.Optional;

import org.graylog2.indexer.IndexSet;

public class ArchiveIndexSetProvider {
    private static final IndexSet RESTORED_ARCHIVES = new IndexSet() {
        @Override
        public Config getConfig() {
            return new Config("restored-archives", "Restored Archives");
        }

        @Override
        public String getWriteIndexAlias() {
            return "restored-archive_deflector";
        }
    };

    public Optional<IndexSet> get() {
        return Optional.of(RESTORED_ARCHIVES);
    }
}
