/*
 * Wraps one Okta SDK ApiClient built from an org URL and a decrypted API token, and offers three
 * reads over it: one user, one user's groups, and the org's groups. Each read builds a fresh SDK
 * API object on the shared client, so all calls use the same HTTP client and credentials. The
 * assisted-inject factory supplies the URL and encrypted token, and Guice supplies the decryption
 * service. close shuts the HTTP client that every read uses.
 */
package org.zennoren.plugins.security.okta;

import com.google.inject.assistedinject.Assisted;
import com.okta.sdk.authc.credentials.TokenClientCredentials;
import com.okta.sdk.client.Clients;
import com.okta.sdk.resource.api.GroupApi;
import com.okta.sdk.resource.api.UserApi;
import com.okta.sdk.resource.api.UserResourcesApi;
import com.okta.sdk.resource.client.ApiClient;
import com.okta.sdk.resource.client.ApiException;
import com.okta.sdk.resource.model.Group;
import com.okta.sdk.resource.model.UserGetSingleton;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Stream;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Reads users and groups from the Okta management API with an API token.
 */
public class OktaAPIClient implements AutoCloseable {

    public interface Factory {
        OktaAPIClient create(String baseUrl, EncryptedValue apiToken);
    }

    private final ApiClient apiClient;

    @Inject
    public OktaAPIClient(@Assisted String baseUrl,
                         @Assisted EncryptedValue apiToken,
                         EncryptedValueService encryptedValueService) {
        // The token is decrypted once, at construction; the plain token is held only by the SDK
        // credentials and by no field of this class.
        this.apiClient = Clients.builder()
                .setOrgUrl(baseUrl)
                .setClientCredentials(new TokenClientCredentials(encryptedValueService.decrypt(apiToken)))
                .build();
    }

    /**
     * Empty when Okta doesn't know the user.
     */
    public Optional<UserGetSingleton> getUser(String userId) {
        try {
            return Optional.of(new UserApi(apiClient).getUser(userId, null, null));
        } catch (ApiException e) {
            // Only a 404 becomes an empty result; any other API error, such as an authorization
            // failure, reaches the caller unchanged.
            if (e.getCode() == 404) {
                return Optional.empty();
            }
            throw e;
        }
    }

    public Stream<Group> listUserGroups(String userId) {
        return new UserResourcesApi(apiClient).listUserGroups(userId).stream();
    }

    public Stream<Group> listGroups(int limit, boolean includeStats) {
        // The positional nulls leave the SDK's other filters unset, and limit is passed to the
        // API's limit parameter. Passing "stats" as the expand value asks Okta to embed group
        // statistics, which OktaGroup reads from the embedded map; with includeStats false nothing
        // is expanded.
        return new GroupApi(apiClient).listGroups(null, null, null, limit, includeStats ? "stats" : null, null, null, null)
                .stream();
    }

    @Override
    public void close() throws IOException {
        apiClient.getHttpClient().close();
    }
}
