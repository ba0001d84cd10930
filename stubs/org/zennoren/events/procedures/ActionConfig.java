// Stand-in for the host's config of an event procedure action, typed by its action name.
package org.zennoren.events.procedures;

public interface ActionConfig {
}
