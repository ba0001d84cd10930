/*
 * Drives the bundle management REST API over HTTP against a fresh Runner for each test, using the
 * bundles from IlluminateTests. In those bundles, 1.0.0 has core, win_proc and win_spot; 1.1.0
 * updates win_proc and adds linux_proc; 1.2.0 drops win_spot. The get and post helpers fail the
 * test on any status other than 200, using the response body as the message. The tests cover
 * uploads and permissions, paged and filtered pack listings, and enabling packs across versions.
 * They also cover rolling back to the previous bundle and reporting processing status.
 */
package org.zennoren.plugins.illuminate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.host.Runner;
import org.zennoren.plugins.illuminate.rest.PackRecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.illuminate.IlluminateTests.bundle;
import static org.zennoren.plugins.illuminate.IlluminateTests.call;
import static org.zennoren.plugins.illuminate.IlluminateTests.upload;

class BundleManagementResourceTest {
    /**
     * A single mapper both parses responses and round-trips a pack record.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A new Runner per test keeps bundles uploaded in one test out of the others.
     */
    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        runner = IlluminateTests.start();
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    private JsonNode get(String path) throws Exception {
        final HttpResponse<String> response = call(runner, "GET", path, null);
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /**
     * Returns each array element's pack_id in response order.
     */
    private static List<String> ids(JsonNode packs) {
        return StreamSupport.stream(packs.spliterator(), false).map(pack -> pack.get("pack_id").asText()).toList();
    }

    private List<String> post(String path, String json) throws Exception {
        final HttpResponse<String> response = call(runner, "POST", path, json);
        assertEquals(200, response.statusCode(), response.body());
        // Sorting makes assertions independent of the order the server lists enabled packs.
        return ids(JSON.readTree(response.body())).stream().sorted().toList();
    }

    @Test
    void uploadListAndDelete() throws Exception {
        final HttpResponse<String> uploaded = upload(runner, "admin", bundle("1.0.0"));
        // A successful upload answers with the bare version string.
        assertEquals("1.0.0", uploaded.body());
        // Every refused upload gets 403: a duplicate version, bytes that are not a zip, a zip
        // without metadata.json, and a user holding only the read permission.
        assertEquals(403, upload(runner, "admin", bundle("1.0.0")).statusCode());
        assertEquals(403, upload(runner, "admin", "no zip".getBytes()).statusCode());
        assertEquals(403, upload(runner, "admin", IlluminateTests.zip(java.util.Map.of("other.json", "{}"))).statusCode());
        assertEquals(403, upload(runner, "reader", bundle("1.1.0")).statusCode());

        final JsonNode bundles = get("bundles");
        assertEquals(1, bundles.size());
        // A fresh upload is cached but not enabled.
        assertTrue(bundles.get(0).get("cached").asBoolean());
        assertFalse(bundles.get(0).get("enabled").asBoolean());

        assertEquals(204, call(runner, "POST", "bundles/1.0.0", null).statusCode());
        // After the POST, deleting 1.0.0 is refused with 400. 1.1.0, which was only uploaded,
        // deletes with 204 two lines on.
        assertEquals(400, call(runner, "DELETE", "bundles/1.0.0", null).statusCode());
        assertEquals(404, call(runner, "DELETE", "bundles/9.9.9", null).statusCode());
        upload(runner, "admin", bundle("1.1.0"));
        assertEquals(204, call(runner, "DELETE", "bundles/1.1.0", null).statusCode());
        assertEquals(List.of("1.0.0"), StreamSupport.stream(get("bundles").spliterator(), false).map(b -> b.get("version").asText()).toList());
    }

    @Test
    void packsOfAVersionArePagedInOrder() throws Exception {
        upload(runner, "admin", bundle("1.0.0"));
        // include_deps brings in core, so the three packs give a total of 3, and per_page=1
        // returns only the first by title, core.
        final JsonNode first = get("bundles/1.0.0/packs?per_page=1&include_deps=true");
        assertEquals(List.of("core"), ids(first.get("packs")));
        assertEquals(3, first.get("pagination").get("total").asInt());
        // a listed pack reads back into its record
        assertEquals(first.get("packs").get(0), JSON.valueToTree(JSON.treeToValue(first.get("packs").get(0), PackRecord.class)));
        // Titles sort ignoring case; core is a dependency of win_proc and left out without include_deps.
        assertEquals(List.of("win_spot", "win_proc"), ids(get("bundles/1.0.0/packs").get("packs")));
        // The query matches win_spot, whose title and tag contain "dashboards", regardless of
        // case.
        assertEquals(List.of("win_spot"), ids(get("bundles/1.0.0/packs?query=DASH").get("packs")));
        // Without include_deps only two packs remain, so page 3 of size 1 is empty but still
        // returns 200.
        assertEquals(0, get("bundles/1.0.0/packs?page=3&per_page=1").get("packs").size());
        // A page size of zero and an unknown version both answer 404.
        assertEquals(404, call(runner, "GET", "bundles/1.0.0/packs?per_page=0", null).statusCode());
        assertEquals(404, call(runner, "GET", "bundles/2.0.0/packs", null).statusCode());
    }

    @Test
    void latestBundleIsSearchedAgainstTheEnabledOne() throws Exception {
        // Before any upload there is no latest bundle, so 404.
        assertEquals(404, call(runner, "GET", "bundles/latest/search_packs", null).statusCode());
        upload(runner, "admin", bundle("1.0.0"));
        // Enabling win_proc in 1.0.0 sets the enabled bundle that 1.1.0 is compared against.
        post("bundles/latest/enable_packs", "{\"processing_pack_ids\": [\"win_proc\"]}");
        upload(runner, "admin", bundle("1.1.0"));

        final JsonNode summary = get("bundles/latest/summary");
        assertEquals("1.1.0", summary.get("version").asText());
        // linux_proc is new in 1.1.0, and win_proc moves from pack version 1 to 2, so both flags
        // are set.
        assertTrue(summary.get("newPacksAvailable").asBoolean());
        assertTrue(summary.get("updatedPacksAvailable").asBoolean());

        // New first, then updated, then by title.
        assertEquals(List.of("linux_proc", "win_proc", "win_spot"), ids(get("bundles/latest/search_packs_paginated").get("packs")));
        assertEquals(List.of("linux_proc"), ids(get("bundles/latest/search_packs?is_new=true")));
        // Setting both flags returns the union: linux_proc is new and win_proc is updated.
        assertEquals(List.of("linux_proc", "win_proc"), ids(get("bundles/latest/search_packs?is_new=true&update_available=true")));
        // The empty repeated category value does not cancel category=windows.
        assertEquals(List.of("win_spot"), ids(get("bundles/latest/search_packs?category=windows&tags=dashboards&category=")));
        // The lower-case type value matches the SPOTLIGHT pack type.
        assertEquals(List.of("win_spot"), ids(get("bundles/latest/search_packs?type=spotlight")));
        // syslog appears only in linux_proc's description.
        assertEquals(List.of("linux_proc"), ids(get("bundles/latest/search_packs?query=syslog")));
        assertEquals(List.of("core", "linux_proc", "win_proc", "win_spot"),
                ids(get("bundles/latest/search_packs?include_core=true&include_deps=true")).stream().sorted().toList());
        // include_deps alone leaves out core, the pack flagged is_core; include_core is needed to
        // list it.
        assertEquals(List.of("linux_proc", "win_proc", "win_spot"), ids(get("bundles/latest/search_packs?include_deps=true")));

        final HttpResponse<String> options = call(runner, "PUT", "bundles/packs/filter_options", "{\"fields\": [\"category\", \"tags\"]}");
        // Only the requested fields get their distinct values, sorted; the unrequested type comes
        // back null.
        assertEquals("{\"category\":[\"linux\",\"windows\"],\"tags\":[\"dashboards\",\"os\"],\"type\":null}", options.body());
        assertEquals(404, call(runner, "PUT", "bundles/packs/filter_options", "{\"fields\": [\"owner\"]}").statusCode());
    }

    @Test
    void enablePacksUpgradeAndGoBack() throws Exception {
        // Enabling packs before any bundle exists is refused with 403, as is enabling an unknown
        // pack id two steps later.
        assertEquals(403, call(runner, "POST", "bundles/latest/enable_packs", "{}").statusCode());
        upload(runner, "admin", bundle("1.0.0"));
        // Core packs and required packs come along.
        assertEquals(List.of("core", "win_proc"), post("bundles/latest/enable_packs", "{\"processing_pack_ids\": [\"win_proc\"]}"));
        assertEquals(403, call(runner, "POST", "bundles/latest/enable_packs", "{\"processing_pack_ids\": [\"nope\"]}").statusCode());
        // This call enables win_spot directly on version 1.0.0 and returns the affected packs, all
        // flagged enabled.
        final JsonNode managed = JSON.readTree(call(runner, "POST", "bundles/1.0.0/packs", "{\"spotlight_pack_ids\": [\"win_spot\"], \"enabled\": true}").body());
        assertTrue(StreamSupport.stream(managed.spliterator(), false).allMatch(pack -> pack.get("enabled").asBoolean()));
        // The reply lists what stays enabled: core survives the request to disable it, and only
        // win_spot goes.
        assertEquals(List.of("core", "win_proc"), post("bundles/latest/disable_packs", "{\"spotlight_pack_ids\": [\"win_spot\"], \"processing_pack_ids\": [\"core\"]}"));
        // Only one version has been installed so far, so no previous bundle exists yet.
        assertFalse(get("bundles/previous").get("exists").asBoolean());

        upload(runner, "admin", bundle("1.1.0"));
        // Enabling linux_proc on 1.1.0 carries over core and win_proc, and 1.0.0 becomes the
        // previous bundle.
        assertEquals(List.of("core", "linux_proc", "win_proc"), post("bundles/latest/enable_packs", "{\"processing_pack_ids\": [\"linux_proc\"]}"));
        assertEquals("1.1.0", get("bundles/installation_status").get("version").asText());
        assertEquals("1.0.0", get("bundles/previous").get("version").asText());

        // Rolling back restores 1.0.0 with the packs that existed there, core and win_proc, and
        // records admin as the user who enabled it.
        assertEquals(List.of("core", "win_proc"), post("bundles/previous/enable_bundle", null));
        final JsonNode status = get("bundles/installation_status");
        assertEquals("1.0.0", status.get("version").asText());
        assertEquals("admin", status.get("enabled_by").asText());

        assertEquals(204, call(runner, "POST", "bundles/processing_restart", null).statusCode());
        // After the restart the status lists each enabled pack's files from the zip: rules.txt for
        // win_proc and none for core.
        assertEquals("{\"installed_version\":\"1.0.0\",\"enabled_packs\":[\"core\",\"win_proc\"],\"processing_version\":\"1.0.0\","
                + "\"processing_packs\":{\"core\":[],\"win_proc\":[\"packs/win_proc/rules.txt\"]}}", call(runner, "GET", "bundles/status", null).body());
        // The reader user lacks the permission to restart processing.
        assertEquals(403, call(runner, "reader", "POST", "bundles/processing_restart", null).statusCode());

        // The newer bundle dropped the enabled win_spot: the upgrade keeps the other packs; asking for it is refused.
        call(runner, "POST", "bundles/1.0.0/packs", "{\"spotlight_pack_ids\": [\"win_spot\"], \"enabled\": true}");
        // 1.2.0 has no win_spot, so explicitly asking to enable it is refused with 403, while an
        // empty request upgrades with core and win_proc.
        upload(runner, "admin", bundle("1.2.0"));
        assertEquals(403, call(runner, "POST", "bundles/latest/enable_packs", "{\"spotlight_pack_ids\": [\"win_spot\"]}").statusCode());
        assertEquals(List.of("core", "win_proc"), post("bundles/latest/enable_packs", "{}"));
        assertEquals("1.2.0", get("bundles/installation_status").get("version").asText());
    }
}
