// Stand-in for the host's stored auth service backend.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;

public record AuthServiceBackendDTO(@JsonProperty("config") AuthServiceBackendConfig config) {
}
