// Stand-in for the host's database migration, run once per start in the order of its creation time.
package org.graylog2.migrations;

import java.time.ZonedDateTime;

public abstract class Migration {
    public abstract ZonedDateTime createdAt();

    public abstract void upgrade();
}
