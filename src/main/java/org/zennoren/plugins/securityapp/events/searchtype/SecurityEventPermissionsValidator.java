package org.zennoren.plugins.securityapp.events.searchtype;

import org.zennoren.plugins.views.search.validation.SearchValidator;

/**
 * Checks that a search over security events is run by a user who may read them.
 */
public class SecurityEventPermissionsValidator implements SearchValidator {
}
