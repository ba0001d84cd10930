// Stand-in for the host's routed message: the message, the streams it was routed by, and whether it is also indexed.
package org.graylog2.outputs.filter;

import java.util.Set;

import org.graylog2.plugin.Message;

public record FilteredMessage(Message message, Set<String> streamIds, boolean indexed) {
}
