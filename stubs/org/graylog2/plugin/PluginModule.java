// Stand-in for the host's plug-in module: keeps what a plug-in registers in multibinders for the runner.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.security.PluginPermissions;
import org.graylog2.streams.StreamDeletionGuard;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobTriggerData;

public abstract class PluginModule extends AbstractModule {

    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.emptySet();
    }

    protected void registerJacksonSubtype(Class<?> klass, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(klass, name));
    }

    protected void addRestResource(Class<? extends PluginRestResource> restResourceClass) {
        restResourceBinder(binder()).addBinding().toInstance(restResourceClass);
    }

    /**
     * The resources the runner serves under /api: the plug-ins' and the host's own.
     */
    public static Multibinder<Class<?>> restResourceBinder(Binder binder) {
        return Multibinder.newSetBinder(binder, new TypeLiteral<Class<?>>() {}, Names.named("rest_resources"));
    }

    protected Multibinder<Service> serviceBinder() {
        return Multibinder.newSetBinder(binder(), Service.class);
    }

    protected void addJerseyExceptionMapper(Class<? extends ExceptionMapper<?>> mapperClass) {
        registrations("jersey_exception_mappers").addBinding().toInstance(mapperClass);
    }

    protected void addEventModifier(Class<? extends EventModifier> modifierClass) {
        registrations("event_modifiers").addBinding().toInstance(modifierClass);
    }

    /**
     * An initializer is a service that the host starts and stops.
     */
    protected void addInitializer(Class<? extends Service> initializerClass) {
        serviceBinder().addBinding().to(initializerClass);
    }

    /**
     * The codec's factory is its nested {@link FactoryClass} interface.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addCodec(String name, Class<? extends Codec> codecClass) {
        final Class factoryClass = Arrays.stream(codecClass.getClasses())
                .filter(nested -> nested.isAnnotationPresent(FactoryClass.class)).findFirst().orElseThrow();
        install(new FactoryModuleBuilder().build(factoryClass));
        codecBinder(binder()).addBinding(name).to(factoryClass);
    }

    public static MapBinder<String, Codec.Factory<? extends Codec>> codecBinder(Binder binder) {
        return MapBinder.newMapBinder(binder, new TypeLiteral<String>() {}, new TypeLiteral<Codec.Factory<? extends Codec>>() {});
    }

    /**
     * The classes registered under a kind, such as "migrations" or "event_modifiers".
     */
    protected Multibinder<Class<?>> registrations(String kind) {
        return registrations(binder(), kind);
    }

    public static Multibinder<Class<?>> registrations(Binder binder, String kind) {
        return Multibinder.newSetBinder(binder, new TypeLiteral<Class<?>>() {}, Names.named(kind));
    }

    /**
     * A scheduler job: its factory by type name for the runner, its config and trigger data as Jackson subtypes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addSchedulerJob(String type, Class<? extends Job> jobClass, Class<? extends Job.Factory<?>> factoryClass,
                                   Class<? extends JobDefinitionConfig> configClass, Class<? extends JobTriggerData> dataClass) {
        // jobClass is ignored in this stub, so the factory builds whatever its create method
        // returns; the host also binds Job to jobClass inside that factory.
        install(new FactoryModuleBuilder().build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, Job.Factory.class).addBinding(type).to((Class) factoryClass);
        registerJacksonSubtype(configClass, type);
        registerJacksonSubtype(dataClass, type);
    }

    protected void addPeriodical(Class<? extends Periodical> periodicalClass) {
        Multibinder.newSetBinder(binder(), Periodical.class).addBinding().to(periodicalClass);
    }

    protected void addMigration(Class<? extends Migration> migrationClass) {
        Multibinder.newSetBinder(binder(), Migration.class).addBinding().to(migrationClass);
    }

    protected void addPermissions(Class<? extends PluginPermissions> permissionsClass) {
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(permissionsClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    protected void addPluginUISettingsProvider(String key, Class<? extends PluginUISettingsProvider> providerClass) {
        MapBinder.newMapBinder(binder(), String.class, PluginUISettingsProvider.class).addBinding(key).to(providerClass);
    }

    protected void addStreamDeletionGuard(Class<? extends StreamDeletionGuard> guardClass) {
        Multibinder.newSetBinder(binder(), StreamDeletionGuard.class).addBinding().to(guardClass);
    }

    /**
     * A message output by name, for the host's output router.
     */
    protected void addFilteredMessageOutput(String name, Class<?> outputClass) {
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<Class<?>>() {}, Names.named("filtered_message_outputs"))
                .addBinding(name).toInstance(outputClass);
    }
}
