// Stand-in for the host's details of a user authenticated by an auth service backend.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;

public record UserDetails(@JsonProperty("username") String username,
                          @JsonProperty("base64_auth_service_uid") String base64AuthServiceUid) {
}
