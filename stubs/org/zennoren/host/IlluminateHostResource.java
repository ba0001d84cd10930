// Stand-in for what the host does with Illuminate: calls the hub service, and asks the template provider for an index set's template.
package org.zennoren.host;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.graylog2.indexer.IgnoreIndexTemplate;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.storage.SearchVersion;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubService;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubLatestVersionResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubListResponse;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;
import org.zennoren.plugins.illuminate.installation.IlluminateIndexTemplateProvider;

@Path("/host")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class IlluminateHostResource {
    /**
     * search_version reads DISTRIBUTION:VERSION, e.g. "opensearch:2.15.0".
     */
    public record IndexTemplateRequest(@JsonProperty("search_version") String searchVersion,
                                       @JsonProperty("index_set") IndexSetConfig indexSet) {
    }

    private final IlluminateHubService hubService;
    private final IlluminateIndexTemplateProvider templateProvider;

    @Inject
    public IlluminateHostResource(IlluminateHubService hubService, IlluminateIndexTemplateProvider templateProvider) {
        this.hubService = hubService;
        this.templateProvider = templateProvider;
    }

    @GET
    @Path("illuminate/hub")
    public HubListResponse listHubBundles() {
        return hubService.listBundles();
    }

    @GET
    @Path("illuminate/hub/latest_version")
    public HubLatestVersionResponse latestVersion() {
        return hubService.getLatestVersion();
    }

    @GET
    @Path("illuminate/hub/release_notes/{version}")
    public HubReleaseNotes releaseNotes(@PathParam("version") String version) {
        return hubService.getReleaseNotes(version);
    }

    @POST
    @Path("illuminate/hub/install/{version}")
    public void downloadInstall(@PathParam("version") String version) {
        hubService.downloadInstall(version);
    }

    /**
     * What the host's periodical does: fetch the newest compatible hub bundle.
     */
    @POST
    @Path("illuminate/hub/retrieve_persist_latest")
    public void retrievePersistLatest() {
        hubService.retrievePersistLatest();
    }

    /**
     * The template, or 404 with the reason when the provider says to ignore this index set.
     */
    @POST
    @Path("index-template")
    public Response indexTemplate(IndexTemplateRequest request) {
        try {
            return Response.ok(templateProvider.create(SearchVersion.decode(request.searchVersion()), request.indexSet())).build();
        } catch (IgnoreIndexTemplate e) {
            return Response.status(Response.Status.NOT_FOUND).entity(Map.of("ignored", true, "message", e.getMessage())).build();
        }
    }
}
