// Stand-in for the host's event procedure action, made by a factory from its config.
package org.zennoren.events.procedures;

public interface Action {
    interface Factory {
        Action create(ActionConfig config);
    }
}
