/*
 * Guice module that wires the security app into the server. The threat coverage feature flag is
 * read once, when the module is built. configure registers entity scopes, permissions, migrations,
 * view resolvers, REST resources, audit event types, risk score handling, security metrics, a
 * search validator, exception mappers, event procedures, an initializer and a codec. The MITRE
 * threat coverage resource and its service bindings are added only when the flag is on.
 * addEventAction binds each named event action in three ways that share its name: an assisted
 * factory, an entry in a string-keyed map of factories, and a Jackson subtype for its config.
 */
package org.zennoren.plugins.securityapp;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import org.zennoren.events.procedures.Action;
import org.zennoren.events.procedures.ActionConfig;
import org.zennoren.events.procedures.ExecuteNotification;
import org.zennoren.events.procedures.GoToDashboard;
import org.zennoren.events.procedures.PerformSearch;
import org.zennoren.plugins.securityapp.anomaly.retrieval.codec.AnomalyCodec;
import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureAuditEventTypes;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedurePermissions;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureResource;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventNotificationAuditEventTypes;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResource;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventPermissionsValidator;
import org.zennoren.plugins.securityapp.exceptions.RequestEntityTooLargeExceptionMapper;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsExceptionMapper;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchInstaller;
import org.zennoren.plugins.securityapp.migrations.V20240130141000_UpdateEventsIndexMapping;
import org.zennoren.plugins.securityapp.migrations.V20240410160000_InstallSecurityMetrics;
import org.zennoren.plugins.securityapp.mitre.resource.MitreThreatCoverageResource;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateService;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.coverage.ComplexCoverageCalculator;
import org.zennoren.plugins.securityapp.mitre.service.coverage.CoverageCalculator;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainService;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;

public class SecurityAppModule extends ViewsModule {

    /**
     * Name of the flag looked up in FeatureFlags to decide whether threat coverage is wired in.
     */
    public static final String FEATURE_FLAG_THREAT_COVERAGE = "threat_coverage";
    /**
     * Set once in the constructor and only read in configure, so the flag's value at construction
     * decides which bindings exist.
     */
    private final boolean threatCoverageEnabled;

    @Inject
    public SecurityAppModule(FeatureFlags featureFlags) {
        this.threatCoverageEnabled = featureFlags.isOn(FEATURE_FLAG_THREAT_COVERAGE);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Supplies a single configuration bean for the security app.
        return Collections.singleton(new SecurityAppConfiguration());
    }

    @Override
    protected void configure() {
        addEntityScope(SecurityEventScope.class);
        addPermissions(SecurityAppPermissions.class);
        addMigration(V20220222140000_InitializeSecurityViews.class);

        // View Types
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);

        addRestResource(SecurityEventResource.class);
        addRestResource(SecurityEventNotificationResource.class);

        // When the flag is off, none of the four threat coverage registrations below are made.
        if (threatCoverageEnabled) {
            addRestResource(MitreThreatCoverageResource.class);
            bind(MitreStatusService.class).to(MitreStatusServiceImpl.class);
            bind(ThreatCoverageSystemStateService.class).to(ThreatCoverageSystemStateServiceImpl.class);

            // ComplexCoverageCalculator is the coverage calculator used by the threat coverage
            // services.
            bind(CoverageCalculator.class).to(ComplexCoverageCalculator.class);
        }

        addAuditEventTypes(SecurityEventAuditEventTypes.class);
        addAuditEventTypes(SecurityEventNotificationAuditEventTypes.class);
        addAuditEventTypes(EventProcedureAuditEventTypes.class);

        // Registered after the initial security views migration, in the order the calls are made.
        addMigration(V20240130141000_UpdateEventsIndexMapping.class);

        // Event Risk score computation
        addEventQuerySearchTypeSupplier(RiskScoreEventModifier.class);
        // The same class serves both as a supplier of event query search types and as an event
        // modifier.
        addEventModifier(RiskScoreEventModifier.class);

        // Security metrics
        bind(SecurityMetricsInstaller.class).asEagerSingleton();
        // Installs the security metrics. SecurityMetricsInstaller is also bound above as an eager
        // singleton.
        addMigration(V20240410160000_InstallSecurityMetrics.class);
        // The metrics search is loaded while the module configures, and only its ID is registered
        // as a static referenced search.
        addStaticReferencedSearch(new StaticReferencedSearch(SecurityMetricsSearchInstaller.loadSearch().id()));
        // This binding has no scope, so Guice asks the provider for a new indexer on each
        // injection.
        bind(SecurityAppMetricsIndexer.class).toProvider(SecurityAppMetricsIndexerProvider.class);

        // Search validation
        registerSearchValidator(SecurityEventPermissionsValidator.class);

        // Exception mappers
        addJerseyExceptionMapper(TooManyRequestsExceptionMapper.class);
        // Mapper for request-entity-too-large errors, registered next to the too-many-requests
        // mapper.
        addJerseyExceptionMapper(RequestEntityTooLargeExceptionMapper.class);

        // Event procedures
        addRestResource(EventProcedureResource.class);
        // The event procedure permissions are registered beside its REST resource.
        addPermissions(EventProcedurePermissions.class);

        // Each name is a key in the action map and also a Jackson type name, so names must be
        // unique; by default MapBinder fails when a key is bound twice.
        addEventAction("execute_notification", ExecuteNotification.class, ExecuteNotification.Factory.class, ExecuteNotification.Config.class);
        addEventAction("go_to_dashboard", GoToDashboard.class, GoToDashboard.Factory.class, GoToDashboard.Config.class);
        addEventAction("perform_search", PerformSearch.class, PerformSearch.Factory.class, PerformSearch.Config.class);

        // ThreatChainService is registered as an initializer.
        addInitializer(ThreatChainService.class);
        // The anomaly codec is registered under the name in AnomalyCodec.NAME.
        addCodec(AnomalyCodec.NAME, AnomalyCodec.class);
    }

    /**
     * Binds one named event action so callers can look up its factory by name, and so its config
     * deserializes to configClass under the same name.
     */
    protected void addEventAction(String name,
                                  Class<? extends Action> actionClass,
                                  Class<? extends Action.Factory> factoryClass,
                                  Class<? extends ActionConfig> configClass) {
        // FactoryModuleBuilder generates an implementation of factoryClass whose methods that
        // return Action build actionClass, taking assisted arguments from the call.
        install(new FactoryModuleBuilder()
                .implement(Action.class, actionClass)
                .build(factoryClass));
        // Adds the factory to the string-keyed map under the action's name.
        eventActionBinder().addBinding(name).to(factoryClass);

        // Registering configClass as a Jackson subtype named after the action links a serialized
        // config to its action.
        registerJacksonSubtype(configClass, name);
    }

    protected MapBinder<String, Action.Factory> eventActionBinder() {
        // Guice merges every MapBinder created with the same binder and key and value types into
        // one map, so calling this once per action is fine.
        return MapBinder.newMapBinder(binder(), String.class, Action.Factory.class);
    }
}
