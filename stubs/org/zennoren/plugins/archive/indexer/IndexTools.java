// Stand-in for the archive plug-in's index naming.
package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

public class IndexTools {
    public String restoredIndexName(String name, IndexSet indexSet) {
        return "restored-archive-" + name;
    }
}
