/*
 * Maps the bundle's metadata JSON onto records by Jackson property names, and fills absent values
 * in the compact constructors so later code can iterate lists and read strings without null
 * checks. Each pack names the index ids it requires as plain strings, while Index carries an id
 * with the index set's prefix, title and template file name.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The bundle's metadata.json: its version, the indices its packs need and its packs. Absent lists read as empty.
 */
public record BundleMetadata(@JsonProperty("version") String version,
                             @JsonProperty("indices") List<Index> indices,
                             @JsonProperty("packs") List<Pack> packs) {
    /**
     * Only the two lists get defaults; a missing version stays null.
     */
    public BundleMetadata {
        indices = indices == null ? List.of() : indices;
        packs = packs == null ? List.of() : packs;
    }

    /**
     * No defaults are applied here, so every field of an index entry stays null when the JSON
     * omits it.
     */
    public record Index(@JsonProperty("id") String id,
                        @JsonProperty("index_set_prefix") String indexSetPrefix,
                        @JsonProperty("index_set_title") String indexSetTitle,
                        @JsonProperty("index_set_template_file") String indexSetTemplateFile) {
    }

    /**
     * A pack: the fields of a pack record that the bundle states, its own version, and the ids of the indices it
     * writes to.
     */
    public record Pack(@JsonProperty("pack_id") String packId,
                       @JsonProperty("type") String type,
                       @JsonProperty("version") String version,
                       @JsonProperty("title") String title,
                       @JsonProperty("description") String description,
                       @JsonProperty("is_core") boolean isCore,
                       @JsonProperty("requirements") List<String> requirements,
                       @JsonProperty("version_requirements") List<String> versionRequirements,
                       @JsonProperty("tags") List<String> tags,
                       @JsonProperty("category") String category,
                       @JsonProperty("input_types") List<String> inputTypes,
                       @JsonProperty("license") List<String> licenseTypes,
                       @JsonProperty("release_notes") String releaseNotes,
                       @JsonProperty("required_indices") List<String> requiredIndices) {
        /**
         * A missing title falls back to the pack id, e.g. pack_id "x" with no title gives title
         * "x"; the other absent text fields become empty strings and absent lists become empty
         * lists, while packId, type and version keep null.
         */
        public Pack {
            title = title == null ? packId : title;
            description = description == null ? "" : description;
            requirements = requirements == null ? List.of() : requirements;
            versionRequirements = versionRequirements == null ? List.of() : versionRequirements;
            tags = tags == null ? List.of() : tags;
            category = category == null ? "" : category;
            inputTypes = inputTypes == null ? List.of() : inputTypes;
            licenseTypes = licenseTypes == null ? List.of() : licenseTypes;
            releaseNotes = releaseNotes == null ? "" : releaseNotes;
            requiredIndices = requiredIndices == null ? List.of() : requiredIndices;
        }
    }
}
