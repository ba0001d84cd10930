package org.zennoren.plugins.securityapp;

import org.graylog2.database.entities.EntityScope;

/**
 * The scope of the entities the security app installs; users may not change them.
 */
public class SecurityEventScope extends EntityScope {
    public static final String NAME = "security_app";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
