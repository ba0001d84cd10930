package org.zennoren.plugins.securityapp.threatcampaign.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The stored sighting of a sigma rule; one document per rule. A class, not a record, so that the host
 * ObjectMapper and not the driver's record codec writes it.
 */
public final class SeenRule {
    private final String id;
    private final String sigmaRuleId;
    private final DateTime seenAt;

    @JsonCreator
    public SeenRule(@JsonProperty("id") @Id @ObjectId String id,
                    @JsonProperty("sigma_rule_id") String sigmaRuleId,
                    @JsonProperty("seen_at") DateTime seenAt) {
        this.id = id;
        this.sigmaRuleId = sigmaRuleId;
        this.seenAt = seenAt;
    }

    @Id
    @ObjectId
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("id")
    public String id() {
        return id;
    }

    @JsonProperty("sigma_rule_id")
    public String sigmaRuleId() {
        return sigmaRuleId;
    }

    @JsonProperty("seen_at")
    public DateTime seenAt() {
        return seenAt;
    }
}
