/*
 * Describes one Illuminate pack as an immutable AutoValue value that Jackson writes and reads
 * using the snake_case keys held in the FIELD_ constants. Deserialization goes through the nested
 * Builder. Jackson obtains it from create, calls each setter whose @JsonProperty key appears in
 * the input, and finally calls build. A static comparator orders packs: new ones first, then those
 * with an update available, then the rest by title, ignoring case.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Comparator;
import java.util.List;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = PackRecord.Builder.class)
public abstract class PackRecord {
    /**
     * Key constants differ in visibility. These are public, the update and new keys are protected
     * (package and subclasses), and the release notes, license and included_in_bundle keys are
     * private to this class.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_PACK_ID = "pack_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_IS_CORE = "is_core";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_REQUIREMENTS = "requirements";
    public static final String FIELD_VERSION_REQUIREMENTS = "version_requirements";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_IS_COMPATIBLE = "is_compatible";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_INPUT_TYPES = "input_types";

    protected static final String FIELD_UPDATE_AVAILABLE = "update_available";
    protected static final String FIELD_IS_NEW = "is_new";

    private static final String FIELD_RELEASE_NOTES = "release_notes";
    /**
     * The JSON key is "license" although the accessor and builder method are named licenseTypes.
     */
    private static final String FIELD_LICENSE_TYPES = "license";
    private static final String FIELD_INCLUDED_IN_BUNDLE = "included_in_bundle";

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_PACK_ID)
    public abstract String packId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_IS_CORE)
    public abstract boolean isCore();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_REQUIREMENTS)
    public abstract List<String> requirements();

    @JsonProperty(FIELD_VERSION_REQUIREMENTS)
    public abstract List<String> versionRequirements();

    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    @JsonProperty(FIELD_IS_COMPATIBLE)
    public abstract boolean isCompatible();

    @JsonProperty(FIELD_UPDATE_AVAILABLE)
    public abstract boolean updateAvailable();

    @JsonProperty(FIELD_IS_NEW)
    public abstract boolean isNew();

    @JsonProperty(FIELD_RELEASE_NOTES)
    public abstract String releaseNotes();

    @JsonProperty(FIELD_CATEGORY)
    public abstract String category();

    @JsonProperty(FIELD_INPUT_TYPES)
    public abstract List<String> inputTypes();

    @JsonProperty(FIELD_LICENSE_TYPES)
    public abstract List<String> licenseTypes();

    @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
    public abstract boolean includedInBundle();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * AutoValue generates this builder. No property is marked nullable, so build throws when any
     * property was never set, and a setter throws when given null. JSON missing a key, or holding
     * null for one, therefore fails to deserialize.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract PackRecord build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_PackRecord.Builder();
        }

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_PACK_ID)
        public abstract Builder packId(String packId);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_IS_CORE)
        public abstract Builder isCore(boolean isCore);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_REQUIREMENTS)
        public abstract Builder requirements(List<String> requirements);

        @JsonProperty(FIELD_VERSION_REQUIREMENTS)
        public abstract Builder versionRequirements(List<String> versionRequirements);

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        @JsonProperty(FIELD_UPDATE_AVAILABLE)
        public abstract Builder updateAvailable(boolean updateAvailable);

        @JsonProperty(FIELD_IS_NEW)
        public abstract Builder isNew(boolean isNew);

        @JsonProperty(FIELD_RELEASE_NOTES)
        public abstract Builder releaseNotes(String releaseNotes);

        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);

        @JsonProperty(FIELD_INPUT_TYPES)
        public abstract Builder inputTypes(List<String> inputTypes);

        @JsonProperty(FIELD_IS_COMPATIBLE)
        public abstract Builder isCompatible(boolean isCompatible);

        @JsonProperty(FIELD_LICENSE_TYPES)
        public abstract Builder licenseTypes(List<String> licenseTypes);

        @JsonProperty(FIELD_INCLUDED_IN_BUNDLE)
        public abstract Builder includedInBundle(boolean includedInBundle);
    }

    /**
     * Orders packs by three keys: new packs first, then packs with an update available, then title
     * ignoring case.
     */
    @JsonIgnore
    public static Comparator<PackRecord> comparator() {
        // Boolean's natural order puts false before true, so each reversed() puts true first. For
        // example, a new "Zeta", updatable "beta" and "Alpha", and a plain "apple" sort as Zeta,
        // Alpha, beta, apple.
        return Comparator.comparing(PackRecord::isNew)
                .reversed()
                .thenComparing(Comparator.comparing(PackRecord::updateAvailable)
                        .reversed())
                .thenComparing(PackRecord::title, String.CASE_INSENSITIVE_ORDER);
    }
}
