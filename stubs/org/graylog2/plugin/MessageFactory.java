// Stand-in for the host's maker of messages.
package org.graylog2.plugin;

import org.joda.time.DateTime;

public class MessageFactory {
    public Message createMessage(String message, String source, DateTime timestamp) {
        return new Message(message, source, timestamp);
    }
}
