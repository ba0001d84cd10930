// Stand-in for the host's event procedure action that runs a search.
package org.zennoren.events.procedures;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

public class PerformSearch implements Action {
    @Inject
    public PerformSearch(@Assisted ActionConfig config) {
    }

    public interface Factory extends Action.Factory {
    }

    public static class Config implements ActionConfig {
    }
}
