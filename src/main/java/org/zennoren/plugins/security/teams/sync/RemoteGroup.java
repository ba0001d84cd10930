package org.zennoren.plugins.security.teams.sync;

/**
 * A group in a remote directory that a team sync backend turns into a team.
 */
public interface RemoteGroup {
    String id();

    String name();
}
