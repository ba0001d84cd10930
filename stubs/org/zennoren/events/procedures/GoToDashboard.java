// Stand-in for the host's event procedure action that opens a dashboard.
package org.zennoren.events.procedures;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

public class GoToDashboard implements Action {
    @Inject
    public GoToDashboard(@Assisted ActionConfig config) {
    }

    public interface Factory extends Action.Factory {
    }

    public static class Config implements ActionConfig {
    }
}
