// Stand-in for the host's codec: turns an input's raw message into a message.
package org.graylog2.plugin.inputs.codecs;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.journal.RawMessage;

public interface Codec {
    Optional<Message> decodeSafe(@Nonnull RawMessage rawMessage);

    @Nonnull
    String getName();

    @Nonnull
    Configuration getConfiguration();

    @Nullable
    CodecAggregator getAggregator();

    interface Factory<C extends Codec> {
        C create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();

        void overrideDefaultValues(@Nonnull ConfigurationRequest cr);
    }
}
