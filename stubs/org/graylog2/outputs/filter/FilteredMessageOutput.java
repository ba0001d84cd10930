// Stand-in for the host's message output that gets the messages its router sends to the output's destination.
package org.graylog2.outputs.filter;

import java.util.List;

public interface FilteredMessageOutput {
    void writeFiltered(List<FilteredMessage> messages) throws Exception;
}
