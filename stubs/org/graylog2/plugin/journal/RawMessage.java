// Stand-in for the host's raw message as an input received it.
package org.graylog2.plugin.journal;

public class RawMessage {
    private final byte[] payload;

    public RawMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
