/*
 * Loads a whole bundle zip into memory as a map from entry name to bytes and answers lookups
 * against that map. The static read method builds the map in zip order, skips directory entries
 * and requires the metadata file. The other methods only read the map, and readMetadata parses the
 * metadata again with the given mapper on each call.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.graylog2.storage.SearchVersion;

/**
 * The files of a bundle zip: {@code metadata.json}, index templates under
 * {@code index_templates/DISTRIBUTION/MAJOR/FILE} and each pack's content under {@code packs/PACK_ID/}.
 */
public class BundleContent {
    public static final String METADATA_FILE = "metadata.json";

    /**
     * Keys are full entry paths inside the zip; the map is filled once in read and not changed
     * afterwards.
     */
    private final Map<String, byte[]> files;
    private final ObjectMapper objectMapper;

    private BundleContent(Map<String, byte[]> files, ObjectMapper objectMapper) {
        this.files = files;
        this.objectMapper = objectMapper;
    }

    /**
     * Reads a zip; fails when the data is no zip or has no metadata.
     */
    public static BundleContent read(byte[] zip, ObjectMapper objectMapper) throws IOException {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    // readAllBytes stops at the end of the current entry. A repeated entry name
                    // replaces the bytes read earlier.
                    files.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        if (!files.containsKey(METADATA_FILE)) {
            throw new IOException("The bundle has no " + METADATA_FILE);
        }
        return new BundleContent(files, objectMapper);
    }

    public BundleMetadata readMetadata() {
        try {
            return objectMapper.readValue(files.get(METADATA_FILE), BundleMetadata.class);
        } catch (IOException e) {
            // Wrapped as unchecked so readMetadata needs no throws clause; the upload path catches
            // this type next to IOException.
            throw new UncheckedIOException("Unreadable bundle metadata: " + e.getMessage(), e);
        }
    }

    /**
     * The template file for the search version's distribution and major version, or null when the bundle has none.
     */
    public BundleFile readIndexTemplate(SearchVersion searchVersion, String templateFile) {
        // The path is the lowercased distribution name, then the major version, then the file.
        // Example: a distribution named OPENSEARCH, major version 2 and file t.json give
        // index_templates/opensearch/2/t.json.
        final String name = "index_templates/" + searchVersion.distribution().name().toLowerCase(Locale.ROOT) + "/"
                + searchVersion.version().majorVersion() + "/" + templateFile;
        final byte[] data = files.get(name);
        return data == null ? null : new BundleFile(name, data);
    }

    public List<BundleFile> readPackFiles(String packId) {
        // The trailing slash keeps pack a from matching files of pack ab. Files are returned in
        // zip order.
        final String folder = "packs/" + packId + "/";
        return files.entrySet().stream()
                .filter(file -> file.getKey().startsWith(folder))
                .map(file -> new BundleFile(file.getKey(), file.getValue()))
                .toList();
    }
}
