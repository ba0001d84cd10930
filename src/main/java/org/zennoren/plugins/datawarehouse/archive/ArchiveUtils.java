package org.zennoren.plugins.datawarehouse.archive;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class ArchiveUtils {
    private ArchiveUtils() {
    }

    /**
     * The start of the hour the instant lies in, e.g. 10:40:12 gives 10:00:00.
     */
    public static Instant toExactHour(Instant instant) {
        return instant.truncatedTo(ChronoUnit.HOURS);
    }
}
