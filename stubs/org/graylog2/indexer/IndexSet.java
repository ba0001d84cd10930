// Stand-in for the host's index set: its config (id, title) and the alias that writes go to.
package org.graylog2.indexer;

public interface IndexSet {
    Config getConfig();

    String getWriteIndexAlias();

    record Config(String id, String title) {
    }
}
