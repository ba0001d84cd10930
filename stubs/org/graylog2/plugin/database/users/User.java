// Stand-in for the host's user account.
package org.graylog2.plugin.database.users;

public interface User {
    String getName();
}
