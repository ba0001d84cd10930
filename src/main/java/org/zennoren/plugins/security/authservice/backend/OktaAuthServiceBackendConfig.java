/*
 * Holds the one setting of the Okta auth service backend, its base URL, as an immutable AutoValue
 * that Jackson reads and writes under the key okta_base_url. The type name okta picks this class
 * among the auth service backend configs once OktaTeamSyncModule registers it as a subtype.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.auto.value.AutoValue;

import org.zennoren.security.authservice.AuthServiceBackendConfig;

/**
 * Auth service backend that signs users in through Okta. Team sync takes the Okta base URL from it.
 */
@AutoValue
@JsonTypeName(OktaAuthServiceBackendConfig.TYPE_NAME)
public abstract class OktaAuthServiceBackendConfig implements AuthServiceBackendConfig {
    public static final String TYPE_NAME = "okta";
    private static final String FIELD_OKTA_BASE_URL = "okta_base_url";

    @JsonProperty(FIELD_OKTA_BASE_URL)
    public abstract String oktaBaseUrl();

    @JsonCreator
    public static OktaAuthServiceBackendConfig create(@JsonProperty(FIELD_OKTA_BASE_URL) String oktaBaseUrl) {
        // AutoValue's generated constructor rejects null, so a config whose JSON lacks
        // okta_base_url fails to deserialize.
        return new AutoValue_OktaAuthServiceBackendConfig(oktaBaseUrl);
    }
}
