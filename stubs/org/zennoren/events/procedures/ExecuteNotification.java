// Stand-in for the host's event procedure action that runs a notification.
package org.zennoren.events.procedures;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

public class ExecuteNotification implements Action {
    @Inject
    public ExecuteNotification(@Assisted ActionConfig config) {
    }

    public interface Factory extends Action.Factory {
    }

    public static class Config implements ActionConfig {
    }
}
