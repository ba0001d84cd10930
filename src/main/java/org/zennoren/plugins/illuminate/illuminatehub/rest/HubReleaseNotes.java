/*
 * Release notes text for one hub bundle version, serialized with snake_case names.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record HubReleaseNotes(@JsonProperty("version") String version,
                              @JsonProperty("release_notes") String releaseNotes) {
}
