/*
 * Guice wiring for Okta team sync. It installs assisted factories for the API client and the
 * backend, puts the backend factory into the map of team sync factories under the okta key, and
 * registers both Okta config classes as Jackson subtypes so their type property deserializes.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.graylog2.plugin.PluginModule;

/**
 * Registers the Okta team sync backend under its type name.
 */
public class OktaTeamSyncModule extends PluginModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(OktaAPIClient.Factory.class));
        install(new FactoryModuleBuilder().build(OktaTeamSyncBackend.Factory.class));
        // Backend factories in this map are keyed by the config type name, so the key here has to
        // equal OktaTeamSyncBackendConfig.TYPE_NAME as written in stored configs.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<TeamSyncBackend.Factory<?>>() {})
                .addBinding(OktaTeamSyncBackendConfig.TYPE_NAME).to(OktaTeamSyncBackend.Factory.class);
        registerJacksonSubtype(OktaTeamSyncBackendConfig.class, OktaTeamSyncBackendConfig.TYPE_NAME);
        registerJacksonSubtype(OktaAuthServiceBackendConfig.class, OktaAuthServiceBackendConfig.TYPE_NAME);
    }
}
