// Stand-in for the host's auth service backend configuration type; plug-ins register the subtypes.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface AuthServiceBackendConfig {
}
