// Stand-in for the host's output router: a message of some streams goes to every registered filtered message output.
package org.zennoren.host;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.Injector;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.graylog2.outputs.filter.FilteredMessage;
import org.graylog2.outputs.filter.FilteredMessageOutput;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("host/messages")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MessageRoutingHostResource {
    private final Map<String, Class<?>> outputs;
    private final Injector injector;

    @Inject
    public MessageRoutingHostResource(@Named("filtered_message_outputs") Map<String, Class<?>> outputs, Injector injector) {
        this.outputs = outputs;
        this.injector = injector;
    }

    /**
     * A message as an input would bring it; without id or timestamp it gets a new id and the
     * current time. `indexed` (default true) tells whether it also went to the search index.
     */
    public record RoutedMessage(@JsonProperty("id") String id,
                                @JsonProperty("message") String message,
                                @JsonProperty("source") String source,
                                @JsonProperty("timestamp") DateTime timestamp,
                                @JsonProperty("fields") Map<String, Object> fields,
                                @JsonProperty("streams") Set<String> streams,
                                @JsonProperty("indexed") Boolean indexed) {
    }

    /**
     * Routes the message and answers its id and the outputs it went to.
     */
    @POST
    public Map<String, Object> route(RoutedMessage routed) throws Exception {
        final Message message = new MessageFactory().createMessage(routed.message(), routed.source(),
                routed.timestamp() == null ? DateTime.now(DateTimeZone.UTC) : routed.timestamp());
        if (routed.fields() != null) {
            routed.fields().forEach(message::addField);
        }
        message.addField("_id", routed.id() == null ? UUID.randomUUID().toString() : routed.id());
        final FilteredMessage filtered = new FilteredMessage(message, routed.streams() == null ? Set.of() : routed.streams(),
                routed.indexed() == null || routed.indexed());
        for (Class<?> outputClass : outputs.values()) {
            ((FilteredMessageOutput) injector.getInstance(outputClass)).writeFiltered(List.of(filtered));
        }
        return Map.of("id", message.getId(), "outputs", outputs.keySet());
    }
}
