/*
 * AutoValue list of hub bundle responses with a count. Both properties are required, so build
 * throws unless bundles and total have both been set.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class HubListResponse {
    @JsonProperty("bundles")
    public abstract List<HubBundleResponse> bundles();

    @JsonProperty("total")
    public abstract int total();

    public static Builder builder() {
        return new AutoValue_HubListResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder bundles(List<HubBundleResponse> bundles);

        public abstract Builder total(int total);

        public abstract HubListResponse build();
    }
}
