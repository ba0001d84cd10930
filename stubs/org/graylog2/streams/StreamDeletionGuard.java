// Stand-in for the host's check, before a stream is deleted, that a plug-in still needs it.
package org.graylog2.streams;

public interface StreamDeletionGuard {
    void checkGuard(String streamId);
}
