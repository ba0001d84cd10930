/*
 * Downloads the hub's index, bundle zips and release notes over HTTP GET, all through fetch, which
 * joins the base URL with a relative path and returns the body as a stream only for status 200.
 * getIndex and getReleaseNotes read and close that stream themselves, while getBundle hands it to
 * the caller. Network, status and parse failures all surface as unchecked exceptions.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;

/**
 * Fetches from the hub at the illuminate_hub_url setting: {@code index.json}, {@code bundles/VERSION.zip} and
 * {@code release_notes/VERSION.md}.
 */
public class IlluminateHubClient {
    /**
     * One client built with default settings serves every request.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final URI hubUrl;
    private final ObjectMapper objectMapper;

    @Inject
    public IlluminateHubClient(@Named("illuminate_hub_url") URI hubUrl, ObjectMapper objectMapper) {
        this.hubUrl = hubUrl;
        this.objectMapper = objectMapper;
    }

    public BundleIndex getIndex() {
        try (InputStream index = fetch("index.json")) {
            return objectMapper.readValue(index, BundleIndex.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable Illuminate Hub index: " + e.getMessage(), e);
        }
    }

    public InputStream getBundle(String version) {
        // The returned stream is the live HTTP body and stays open until the caller closes it.
        return fetch("bundles/" + encode(version) + ".zip");
    }

    public HubReleaseNotes getReleaseNotes(String version) {
        try (InputStream notes = fetch("release_notes/" + encode(version) + ".md")) {
            return new HubReleaseNotes(version, new String(notes.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private InputStream fetch(String path) {
        // Trailing slashes on the base are stripped so exactly one slash joins it to the path,
        // e.g. a base ending in /x// with path index.json gives /x/index.json.
        final URI uri = URI.create(hubUrl.toString().replaceAll("/+$", "") + "/" + path);
        try {
            final HttpResponse<InputStream> response = httpClient.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                // Closing the unread body releases the connection before the error is thrown.
                response.body().close();
                throw new IllegalStateException("Illuminate Hub answered " + response.statusCode() + " for " + uri);
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException("Illuminate Hub at " + hubUrl + " is not reachable: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while fetching " + uri, e);
        }
    }

    private static String encode(String version) {
        // Form-style encoding keeps characters such as / or + in a version from changing the URL
        // path; + becomes %2B and a space becomes +.
        return URLEncoder.encode(version, StandardCharsets.UTF_8);
    }
}
