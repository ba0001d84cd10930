// Stand-in for the host's check of new stream destination filters, which a plug-in may replace.
package org.graylog2.streams.filters;

public interface DestinationFilterCreationValidator {
}
