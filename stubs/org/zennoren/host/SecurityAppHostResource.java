// Stand-in for what the host does for the security app: index events through the event modifiers, decode raw bytes with a codec.
package org.zennoren.host;

import com.google.inject.Injector;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.failure.InputProcessingException;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.search.EventsSearchService;

@Path("/host")
@Produces(MediaType.APPLICATION_JSON)
public class SecurityAppHostResource {
    private final Injector injector;
    private final Set<Class<?>> eventModifiers;
    private final Map<String, Codec.Factory<? extends Codec>> codecs;
    private final EventsSearchService eventsSearchService;

    @Inject
    public SecurityAppHostResource(Injector injector,
                                   @Named("event_modifiers") Set<Class<?>> eventModifiers,
                                   Map<String, Codec.Factory<? extends Codec>> codecs,
                                   EventsSearchService eventsSearchService) {
        this.injector = injector;
        this.eventModifiers = eventModifiers;
        this.codecs = codecs;
        this.eventsSearchService = eventsSearchService;
    }

    /**
     * Indexes an event after the registered event modifiers ran over it. An event without an id or a
     * timestamp gets a new id and the current time.
     */
    @POST
    @Path("events")
    @Consumes(MediaType.APPLICATION_JSON)
    public EventDto indexEvent(EventDto event) {
        EventDto indexed = new EventDto(event.id() == null ? UUID.randomUUID().toString() : event.id(), event.eventDefinitionType(),
                event.eventDefinitionId(), event.eventTimestamp() == null ? DateTime.now(DateTimeZone.UTC) : event.eventTimestamp(),
                event.message(), event.source(), event.key(), event.priority(), event.alert(), event.fields(), event.scores(), event.associatedAssets());
        for (Class<?> modifier : eventModifiers) {
            indexed = ((EventModifier) injector.getInstance(modifier)).accept(indexed);
        }
        eventsSearchService.index(indexed);
        return indexed;
    }

    /**
     * Decodes the request's bytes with the codec registered under the name, as an input would; answers the
     * message's fields, or 400 with the codec's error.
     */
    @POST
    @Path("codecs/{name}/decode")
    @Consumes(MediaType.WILDCARD)
    public Map<String, Object> decode(@PathParam("name") String name, byte[] payload) {
        final Codec.Factory<? extends Codec> factory = codecs.get(name);
        if (factory == null) {
            throw new NotFoundException("No codec named " + name);
        }
        try {
            return factory.create(new Configuration(Map.of())).decodeSafe(new RawMessage(payload)).map(Message::getFields).orElse(Map.of());
        } catch (InputProcessingException e) {
            throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("message", e.getMessage(), "cause", String.valueOf(e.getCause()), "input", e.inputMessage())).build());
        }
    }
}
