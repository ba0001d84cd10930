package org.zennoren.plugins.securityapp.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Runs when a security event is closed or marked a false positive.
 */
public class SecurityEventCloseHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventCloseHandler.class);

    public void handleClose(SecurityEvent event, SearchUser searchUser) {
        LOG.debug("Security event <{}> closed as {} by <{}>.", event.eventId(), event.status(), searchUser.getUser().getName());
    }
}
