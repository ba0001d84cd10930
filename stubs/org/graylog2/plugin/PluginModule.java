// Stand-in for the host's plug-in module: keeps what a plug-in registers in multibinders for the runner.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.rest.PluginRestResource;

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
}
