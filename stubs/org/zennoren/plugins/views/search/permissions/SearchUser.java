// Stand-in for the host's user of a search, with the user's settings such as the time zone.
package org.zennoren.plugins.views.search.permissions;

import org.graylog2.plugin.database.users.User;

public class SearchUser {
    private final User user;

    public SearchUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
