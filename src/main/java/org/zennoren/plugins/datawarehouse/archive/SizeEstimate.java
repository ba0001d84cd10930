package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

/**
 * Estimated rows, bytes and files of one archive in a time range.
 */
public record SizeEstimate(@JsonProperty("archive_name") String archiveName,
                           @Nullable @JsonProperty("table_identifier")
                           @JsonSerialize(converter = TableIdentifierConverter.ToString.class) TableIdentifier tableIdentifier,
                           @JsonProperty("row_count") long rowCount,
                           @JsonProperty("size_bytes") long sizeBytes,
                           @JsonProperty("files_count") long filesCount) {
}
