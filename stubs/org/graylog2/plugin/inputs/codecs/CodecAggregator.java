// Stand-in for the host's joiner of raw chunks into whole messages before decoding.
package org.graylog2.plugin.inputs.codecs;

public interface CodecAggregator {
}
