/*
 * Wires the data warehouse plugin into the server's dependency injection, with two switches
 * deciding what gets bound. With enabled false, configure only maps the three scheduler jobs' Data
 * and Config classes for JSON, and no plugin config beans are added. With it true, it binds the
 * jobs, the assisted factories, the journal, the output, REST resources, migrations and services,
 * plus one backend implementation picked by the configuration's cloud setting. The
 * data_warehouse_search feature flag separately adds the query configuration bean, the query
 * service and its REST resource.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.collect.Sets;
import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetentionPeriodical;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendMonitorService;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseNativeIcebergTableScanQueryService;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseQueryConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.query.DataWarehouseQueryService;
import org.zennoren.plugins.datawarehouse.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.migration.V20240813151532_MigrateDWHRestoreJob;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseFilterCreationValidator;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalConfig;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalProvider;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalReader;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseOutput;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseBackendResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseQueryResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseSettingsProvider;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseStreamDeletionGuard;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;

public class DataWarehouseModule extends PluginModule {

    /**
     * Whole-plugin switch; when false, configure registers only the Jackson job subtypes and
     * returns.
     */
    private final boolean enabled;

    public static final String DATA_WAREHOUSE_SEARCH = "data_warehouse_search";
    /**
     * Read from the feature flags once, at construction, so a later flag change applies only when
     * the module is built again.
     */
    private final boolean searchEnabled;
    private final Configuration configuration;

    public DataWarehouseModule(Configuration configuration, FeatureFlags featureFlags, boolean enabled) {
        this.enabled = enabled;
        this.searchEnabled = featureFlags.isOn(DATA_WAREHOUSE_SEARCH);
        this.configuration = configuration;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // The two sets are built independently, so the search config can be contributed even while
        // the plugin is disabled: with enabled false and the flag on, the result holds only
        // DataWarehouseQueryConfiguration.
        final var searchConfig = searchEnabled ? Set.of(new DataWarehouseQueryConfiguration())
                                               : Set.<PluginConfigBean>of();
        final var config = enabled ? Set.of(new DataWarehouseJournalConfig(configuration),
                                            new DataWarehouseIcebergConfiguration(),
                                            new DataWarehouseSystemConfig())
                                   : Set.<PluginConfigBean>of();
        // Sets.union gives a view over both sets; with both switches false it is empty.
        return Sets.union(searchConfig, config);
    }

    @Override
    protected void configure() {
        // When disabled, stored job records tagged with these type names still need classes to map
        // to, so each job's Data and Config is registered under its TYPE_NAME and nothing else is
        // bound.
        if (!enabled) {
            // Only register the job data types
            this.registerJacksonSubtype(DataWarehouseRetrievalJob.Data.class, DataWarehouseRetrievalJob.TYPE_NAME);
            this.registerJacksonSubtype(DataWarehouseRetrievalJob.Config.class, DataWarehouseRetrievalJob.TYPE_NAME);
            this.registerJacksonSubtype(DataWarehouseDeletionJob.Data.class, DataWarehouseDeletionJob.TYPE_NAME);
            this.registerJacksonSubtype(DataWarehouseDeletionJob.Config.class, DataWarehouseDeletionJob.TYPE_NAME);
            this.registerJacksonSubtype(DataWarehouseOptimizeJob.Data.class, DataWarehouseOptimizeJob.TYPE_NAME);
            this.registerJacksonSubtype(DataWarehouseOptimizeJob.Config.class, DataWarehouseOptimizeJob.TYPE_NAME);
            return;
        }

        // Guice resolves bindings only after configure finishes, so these helper calls and the
        // bindings below can come in any order.
        addDataWarehouseJobs();
        installDataWarehouseFactories();
        addJournalBindings();

        addFilteredMessageOutput("data-warehouse", DataWarehouseOutput.class);
        // Gives the optional destination filter validator the data warehouse implementation as its
        // value.
        OptionalBinder.newOptionalBinder(this.binder(), DestinationFilterCreationValidator.class)
                      .setBinding()
                      .to(DataWarehouseFilterCreationValidator.class);

        // Registers the UI settings provider under this string key, so its lookup must use the
        // identical key.
        addPluginUISettingsProvider("org.zennoren.plugins.storage.data_warehouse", DataWarehouseSettingsProvider.class);
        addStreamDeletionGuard(DataWarehouseStreamDeletionGuard.class);

        // Data warehouse migrations
        addMigration(V20240715065605_DeleteInstantArchving.class);
        addMigration(V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.class);
        addMigration(V20240813151532_MigrateDWHRestoreJob.class);

        // One catalog factory and one journal writer are shared by all injection points; the eager
        // singletons that follow are created when the injector is built, so their constructors run
        // at server startup rather than on first use.
        bind(IcebergCatalogFactory.class).in(Scopes.SINGLETON);
        bind(DataWarehouseJournalWriter.class).in(Scopes.SINGLETON);
        bind(DataWarehouseService.class).asEagerSingleton();
        bind(DataWarehouseEstimationService.class).asEagerSingleton();
        bind(DataWarehouseArchiveSelectionService.class).asEagerSingleton();

        // The query service is bound only with the flag on; addRestResources gates the query
        // resource on the same flag, so that resource is never added without the service.
        if (searchEnabled) {
            bind(DataWarehouseQueryService.class).to(DataWarehouseNativeIcebergTableScanQueryService.class)
                                                 .asEagerSingleton();
        }

        // Supplies the stream query explainer through an optional binding, as done for the filter
        // validator above.
        OptionalBinder.newOptionalBinder(binder(),
                                         StreamQueryExplainer.class)
                      .setBinding()
                      .to(DataWarehouseStreamQueryExplainer.class);

        bind(FSBackendAccessValidationEventHandler.class).asEagerSingleton();
        bind(DataWarehouseNotificationService.class).asEagerSingleton();

        addRestResources();
        // The runtime service is added to the managed service set so the server starts and stops
        // it; singleton scope makes the event bus subscriber the same instance that runs the loop.
        serviceBinder().addBinding().to(DataWarehouseRuntimeService.class).in(Scopes.SINGLETON);

        addPeriodical(DataWarehouseRetentionPeriodical.class);

        // Exactly one backend service is bound: DataWarehouseCloudBackendService when the
        // configuration reports cloud, DataWarehouseDBBackendService otherwise.
        if (configuration.isCloud()) {
            bind(DataWarehouseBackendService.class).to(DataWarehouseCloudBackendService.class)
                                                   .asEagerSingleton();
        } else {
            bind(DataWarehouseBackendService.class).to(DataWarehouseDBBackendService.class)
                                                   .asEagerSingleton();
        }
    }

    /**
     * The query resource follows the search flag; the other three resources, the permissions and
     * the audit event types are added whenever the plugin is enabled.
     */
    private void addRestResources() {
        this.addRestResource(DataWarehouseResource.class);
        this.addRestResource(DataWarehouseBackendResource.class);
        this.addRestResource(DataWarehouseConfigResource.class);
        if (searchEnabled) {
            this.addRestResource(DataWarehouseQueryResource.class);
        }
        this.addPermissions(DataWarehouseRestPermissions.class);
        this.addAuditEventTypes(DataWarehouseAuditEventTypes.class);
    }

    private void installDataWarehouseFactories() {

        // Each FactoryModuleBuilder generates an implementation of the nested Factory interface
        // that combines call arguments with injected dependencies; the runtime service uses all
        // four to build components per backend configuration.
        install(new FactoryModuleBuilder().build(DataWarehouseReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataWarehouseJournalReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataWarehouseCatalogRefreshService.Factory.class));
        install(new FactoryModuleBuilder().build(BackendMonitorService.Factory.class));

    }

    private void addJournalBindings() {
        // Consumers get this journal by injecting Journal with the DataWarehouseJournal
        // annotation, kept apart from any unannotated Journal binding.
        bind(Journal.class)
                .annotatedWith(DataWarehouseJournal.class)
                .toProvider(DataWarehouseJournalProvider.class);
        // One shared semaphore starting with zero permits: an acquire blocks until some holder
        // releases, which lets components injecting this annotation signal each other.
        bind(Semaphore.class)
                .annotatedWith(DataWarehouseJournalSignal.class)
                .toInstance(new Semaphore(0));

        // The same provider is also added to the managed service set, in singleton scope, so what
        // it supplies starts and stops with the server's services.
        serviceBinder().addBinding().toProvider(DataWarehouseJournalProvider.class).in(Scopes.SINGLETON);
    }

    private void addDataWarehouseJobs() {
        // Each registration ties a type name to the job class, its factory and its Config and Data
        // classes, the same pairs the disabled branch registers for JSON only.
        addSchedulerJob(DataWarehouseRetrievalJob.TYPE_NAME,
                        DataWarehouseRetrievalJob.class,
                        DataWarehouseRetrievalJob.Factory.class,
                        DataWarehouseRetrievalJob.Config.class,
                        DataWarehouseRetrievalJob.Data.class);

        addSchedulerJob(DataWarehouseDeletionJob.TYPE_NAME,
                        DataWarehouseDeletionJob.class,
                        DataWarehouseDeletionJob.Factory.class,
                        DataWarehouseDeletionJob.Config.class,
                        DataWarehouseDeletionJob.Data.class);

        addSchedulerJob(DataWarehouseOptimizeJob.TYPE_NAME,
                        DataWarehouseOptimizeJob.class,
                        DataWarehouseOptimizeJob.Factory.class,
                        DataWarehouseOptimizeJob.Config.class,
                        DataWarehouseOptimizeJob.Data.class);
    }

}
