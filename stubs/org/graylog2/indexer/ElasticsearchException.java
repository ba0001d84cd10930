// Stand-in for the host's search-backend error.
package org.graylog2.indexer;

public class ElasticsearchException extends RuntimeException {
    public ElasticsearchException(String message) {
        super(message);
    }
}
