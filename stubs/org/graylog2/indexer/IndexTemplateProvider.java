// Stand-in for the host's source of an index set's index template.
package org.graylog2.indexer;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.storage.SearchVersion;

public interface IndexTemplateProvider<T> {
    T create(SearchVersion searchVersion, IndexSetConfig indexSetConfig) throws IgnoreIndexTemplate;
}
