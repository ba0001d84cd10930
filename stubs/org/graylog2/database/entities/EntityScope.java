// Stand-in for the host's scope of entities, which tells whether users may change them.
package org.graylog2.database.entities;

public abstract class EntityScope {
    public abstract String getName();

    public abstract boolean isMutable();
}
