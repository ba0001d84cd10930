/*
 * Test helper that starts a Runner with fixed security app settings and sends HTTP calls to its
 * API authenticated as admin. Start must come first, since call and index read the runner's bound
 * port.
 */
package org.zennoren.plugins.securityapp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.zennoren.host.Runner;

/**
 * Starts the runner with the security app's settings and calls its API as the user admin.
 */
public final class SecurityAppRunner {
    private SecurityAppRunner() {
    }

    public static Runner start(Map<String, String> extraSettings) throws Exception {
        final Properties settings = new Properties();
        // Port 0 lets the runner take a free port, lookup tables load from a path relative to the
        // working directory, and campaigns update every second.
        settings.putAll(Map.of("http_port", "0", "password_secret", "test-secret", "user.admin", "pw *", "user.bob", "pw",
                "lookup_tables_file", "stubs/lookup-tables.json", "assets_threat_campaign_update_interval", "1s"));
        // Added after the defaults, so an extra key replaces a default of the same name.
        settings.putAll(extraSettings);
        return new Runner(settings);
    }

    public static HttpResponse<String> call(Runner runner, String method, String path, String contentType, String body) throws Exception {
        // Targets /api/ plus path. A null body sends none.
        final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runner.httpPort + "/api/" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes()))
                .header("Content-Type", contentType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        // Returns the response whatever its status, so the caller must check it.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Indexes an event through the host endpoint, so the event modifiers run.
     */
    public static String index(Runner runner, String id, String definition, String sigmaRule, double risk) throws Exception {
        // An event without a sigma rule gets empty fields. Priority is fixed at 2, and risk goes
        // to scores.normalized_risk as a double, so 10 is sent as 10.0.
        final String fields = sigmaRule == null ? "{}" : "{\"sigma_rule_id\":\"" + sigmaRule + "\"}";
        return call(runner, "POST", "host/events", "application/json", """
                {"id":"%s","event_definition_id":"%s","message":"event %s","priority":2,"fields":%s,"scores":{"normalized_risk":%s}}"""
                .formatted(id, definition, id, fields, risk)).body();
    }
}
