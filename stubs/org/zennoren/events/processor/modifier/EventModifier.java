// Stand-in for the host's hook that changes an event before it is indexed.
package org.zennoren.events.processor.modifier;

import org.zennoren.events.event.EventDto;

public interface EventModifier {
    EventDto accept(EventDto event);
}
