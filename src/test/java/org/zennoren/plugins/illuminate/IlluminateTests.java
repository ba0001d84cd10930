/*
 * Builds test bundle zips in memory, starts a Runner with two users and sends HTTP requests to its
 * API. The requests use Basic auth and JSON or multipart bodies. bundle() assembles each version's
 * metadata.json from the pack JSON constants, adds one index template and one pack file, and zips
 * them with zip(). The call, upload and send methods all go through one HttpClient to the port the
 * runner reports.
 */
package org.zennoren.plugins.illuminate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zennoren.host.Runner;

/**
 * Test bundles in the README's format, and calls to the runner.
 */
final class IlluminateTests {
    /**
     * This text is the content of win.json, which the provider test compares against.
     */
    static final String TEMPLATE = "{\"index_patterns\": [\"win_*\"], \"mappings\": {\"properties\": {\"code\": {\"type\": \"keyword\"}}}}";
    static final String CORE = "{\"pack_id\": \"core\", \"type\": \"PROCESSING\", \"version\": \"1\", \"title\": \"Core\", \"is_core\": true}";
    /**
     * The %s takes the pack version, so bundles can carry win_proc at version 1 or 2 and show an
     * update. win_proc requires core and the win index.
     */
    static final String WIN_PROC = "{\"pack_id\": \"win_proc\", \"type\": \"PROCESSING\", \"version\": \"%s\", \"title\": \"Windows processing\","
            + " \"category\": \"windows\", \"tags\": [\"os\"], \"requirements\": [\"core\"], \"required_indices\": [\"win\"]}";
    static final String WIN_SPOT = "{\"pack_id\": \"win_spot\", \"type\": \"SPOTLIGHT\", \"version\": \"1\", \"title\": \"windows dashboards\","
            + " \"category\": \"windows\", \"tags\": [\"dashboards\"]}";
    /**
     * The description holds "syslog parsing", which the search tests query.
     */
    static final String LINUX = "{\"pack_id\": \"linux_proc\", \"type\": \"PROCESSING\", \"version\": \"1\", \"title\": \"Linux processing\","
            + " \"description\": \"syslog parsing\", \"category\": \"linux\", \"tags\": [\"os\"], \"requirements\": [\"core\"]}";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private IlluminateTests() {
    }

    /**
     * Version 1.0.0 has core, win_proc (pack version 1) and win_spot; 1.1.0 updates win_proc and adds linux_proc;
     * 1.2.0 drops win_spot.
     */
    static byte[] bundle(String version) {
        // Any other version, such as 1.1.0 or 9.9.9, falls to the default with all four packs.
        final String packs = switch (version) {
            case "1.0.0" -> String.join(",", CORE, WIN_PROC.formatted("1"), WIN_SPOT);
            case "1.2.0" -> String.join(",", CORE, WIN_PROC.formatted("2"), LINUX);
            default -> String.join(",", CORE, WIN_PROC.formatted("2"), WIN_SPOT, LINUX);
        };
        // Every bundle declares one index, win, backed by win.json, and ships the OpenSearch 2
        // template plus packs/win_proc/rules.txt.
        return zip(Map.of("metadata.json", "{\"version\": \"" + version + "\", \"indices\": [{\"id\": \"win\", \"index_set_prefix\": \"win\","
                        + " \"index_set_title\": \"Windows\", \"index_set_template_file\": \"win.json\"}], \"packs\": [" + packs + "]}",
                "index_templates/opensearch/2/win.json", TEMPLATE,
                "packs/win_proc/rules.txt", "rule"));
    }

    static byte[] zip(Map<String, String> files) {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the archive before toByteArray reads
        // it; reading inside the block would give a truncated zip.
        try (ZipOutputStream zip = new ZipOutputStream(data)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The IOException is wrapped unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
        return data.toByteArray();
    }

    /**
     * http_port 0 lets the runner pick a port, which send reads back as runner.httpPort. Both
     * users get password "pw", admin with "*" and reader with the read permission only. Settings
     * are name/value pairs that override these defaults; an odd count throws.
     */
    static Runner start(String... settings) throws Exception {
        final Properties properties = new Properties();
        properties.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *",
                "user.reader", "pw illuminate_bundle_management:read"));
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return new Runner(properties);
    }

    static int freePort() throws IOException {
        // Binding port 0 asks the system for a free port, and the socket releases it on close.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> call(Runner runner, String user, String method, String path, String json) throws Exception {
        // A null json sends no body, but Content-Type stays application/json.
        return send(runner, user, method, path, "application/json",
                json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    }

    static HttpResponse<String> call(Runner runner, String method, String path, String json) throws Exception {
        // Defaults the user to admin.
        return call(runner, "admin", method, path, json);
    }

    static HttpResponse<String> upload(Runner runner, String user, byte[] file) throws Exception {
        final String boundary = "illuminate-test-boundary";
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body has a single part named "file", framed with CRLFs and the fixed
        // boundary.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"bundle.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(runner, user, "POST", "bundles/upload", "multipart/form-data; boundary=" + boundary,
                HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
    }

    private static HttpResponse<String> send(Runner runner, String user, String method, String path, String type,
                                             HttpRequest.BodyPublisher body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.httpPort + "/api/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", type)
                .method(method, body)
                .build(), HttpResponse.BodyHandlers.ofString());
    }
}
