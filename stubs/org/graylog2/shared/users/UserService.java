// Stand-in for the host's user accounts: the users of the runner's settings (user.NAME=...), known by name.
package org.graylog2.shared.users;

import java.util.Properties;

import org.graylog2.plugin.database.users.User;

public class UserService {
    private final Properties settings;

    public UserService(Properties settings) {
        this.settings = settings;
    }

    /**
     * The user of that name, or null.
     */
    public User loadById(String id) {
        return settings.containsKey("user." + id) ? () -> id : null;
    }
}
