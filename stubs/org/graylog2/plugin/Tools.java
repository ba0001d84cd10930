// Stand-in for the host's general helpers.
package org.graylog2.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class Tools {
    private Tools() {
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
