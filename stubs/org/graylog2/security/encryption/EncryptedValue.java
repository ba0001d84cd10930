// Stand-in for the host's encrypted secret: cipher text with its salt, or a keep/delete marker from a client.
package org.graylog2.security.encryption;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public record EncryptedValue(@JsonProperty("encrypted_value") String value,
                             @JsonProperty("salt") String salt,
                             @JsonIgnore boolean isKeepValue,
                             @JsonIgnore boolean isDeleteValue) {

    public static EncryptedValue createUnset() {
        return new EncryptedValue("", "", false, false);
    }

    /**
     * Stored values come with encrypted_value and salt; a client sends set_value (encrypted here),
     * keep_value or delete_value.
     */
    @JsonCreator
    static EncryptedValue fromJson(@JsonProperty("encrypted_value") String value,
                                   @JsonProperty("salt") String salt,
                                   @JsonProperty("set_value") String setValue,
                                   @JsonProperty("keep_value") boolean keepValue,
                                   @JsonProperty("delete_value") boolean deleteValue,
                                   @JacksonInject EncryptedValueService encryptedValueService) {
        if (setValue != null) {
            return encryptedValueService.encrypt(setValue);
        }
        if (keepValue || deleteValue) {
            return new EncryptedValue("", "", keepValue, deleteValue);
        }
        return value == null ? createUnset() : new EncryptedValue(value, salt, false, false);
    }
}
