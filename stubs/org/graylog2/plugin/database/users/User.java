// Stand-in for the host's user account.
package org.graylog2.plugin.database.users;

import org.joda.time.DateTimeZone;

public interface User {
    String getName();

    /**
     * The runner's users all use UTC.
     */
    default DateTimeZone getTimeZone() {
        return DateTimeZone.UTC;
    }
}
