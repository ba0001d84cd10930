// Stand-in for the host's own bindings: settings, the ObjectMapper, MongoDB and the registries plug-ins add to.
package org.zennoren.host;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.mongodb.client.MongoDatabase;

import jakarta.inject.Singleton;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.users.UserService;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobSchedulerService;

public class HostModule extends AbstractModule {
    private final Properties settings;
    private final MongoDatabase database;

    public HostModule(Properties settings, MongoDatabase database) {
        this.settings = settings;
        this.database = database;
    }

    @Override
    protected void configure() {
        bindConstant().annotatedWith(Names.named("password_secret")).to(settings.getProperty("password_secret"));
        bind(MongoDatabase.class).toInstance(database);
        Multibinder.newSetBinder(binder(), NamedType.class);
        Multibinder.newSetBinder(binder(), Service.class);
        bind(EventBus.class).toInstance(new EventBus("server-eventbus"));
        bind(FeatureFlags.class).toInstance(new FeatureFlags(settings));
        PluginModule.restResourceBinder(binder()).addBinding().toInstance(TeamSyncHostResource.class);
        PluginModule.restResourceBinder(binder()).addBinding().toInstance(IlluminateHostResource.class);
        // Security app: users, lookup tables, metrics, the daemon scheduler, codecs, event modifiers and its host endpoints.
        bind(UserService.class).toInstance(new UserService(settings));
        bind(LookupTableService.class).toInstance(new LookupTableService(settings));
        PluginModule.codecBinder(binder());
        PluginModule.registrations(binder(), "event_modifiers");
        PluginModule.restResourceBinder(binder()).addBinding().toInstance(SecurityAppHostResource.class);
        // Data Warehouse: host views of notifications, audit log and indices; audit events of REST calls; host services.
        PluginModule.restResourceBinder(binder()).addBinding().toInstance(DataWarehouseHostResource.class);
        PluginModule.restResourceBinder(binder()).addBinding().toInstance(DataWarehouseHostResource.AuditEventFeature.class);
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        // The host's output router and the filtered message outputs it routes to.
        PluginModule.restResourceBinder(binder()).addBinding().toInstance(MessageRoutingHostResource.class);
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<Class<?>>() {}, Names.named("filtered_message_outputs"));
        bindConstant().annotatedWith(Names.named("shutdown_timeout")).to(30000);
        bind(ScheduledExecutorService.class).annotatedWith(Names.named("daemonScheduler"))
                .toInstance(Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("daemon-scheduler-%d").build()));
        // Migrations, periodicals and scheduler jobs the plug-ins register; the scheduler runs the jobs' due triggers.
        Multibinder.newSetBinder(binder(), Migration.class);
        Multibinder.newSetBinder(binder(), Periodical.class);
        MapBinder.newMapBinder(binder(), String.class, Job.Factory.class);
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(JobSchedulerService.class);
    }

    @Provides
    @Singleton
    ObjectMapper objectMapper(Set<NamedType> subtypes, EncryptedValueService encryptedValueService) {
        final ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(new Jdk8Module())
                .registerModule(new JodaModule())
                .registerModule(new GuavaModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setInjectableValues(new InjectableValues.Std().addValue(EncryptedValueService.class, encryptedValueService));
        mapper.registerSubtypes(subtypes.toArray(NamedType[]::new));
        return mapper;
    }
}
