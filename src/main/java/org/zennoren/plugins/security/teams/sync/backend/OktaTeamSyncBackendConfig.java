/*
 * Okta-specific part of a team sync backend: only the API token, kept as an EncryptedValue and
 * decrypted when OktaAPIClient is built. Jackson reads it through the AutoValue builder under the
 * type name okta. The base URL is not part of this config.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.graylog2.security.encryption.EncryptedValue;

@AutoValue
@JsonTypeName(OktaTeamSyncBackendConfig.TYPE_NAME)
@JsonDeserialize(builder = OktaTeamSyncBackendConfig.Builder.class)
public abstract class OktaTeamSyncBackendConfig implements TeamSyncBackendConfig {
    /**
     * Same string as the Okta auth service config's type name, but registered in a different
     * subtype hierarchy; it is also the key of the team sync factory map.
     */
    public static final String TYPE_NAME = "okta";
    private static final String FIELD_OKTA_API_TOKEN = "okta_api_token";

    @JsonProperty(FIELD_OKTA_API_TOKEN)
    public abstract EncryptedValue oktaApiToken();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OktaTeamSyncBackendConfig.Builder();
        }

        @JsonProperty(FIELD_OKTA_API_TOKEN)
        public abstract Builder oktaApiToken(EncryptedValue oktaApiToken);

        public abstract OktaTeamSyncBackendConfig build();
    }
}
