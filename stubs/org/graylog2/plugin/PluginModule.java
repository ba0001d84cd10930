// Stand-in for the host's plug-in module: keeps what a plug-in registers in multibinders for the runner.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import java.util.Collections;
import java.util.Set;

public abstract class PluginModule extends AbstractModule {

    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.emptySet();
    }

    protected void registerJacksonSubtype(Class<?> klass, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(klass, name));
    }

    protected Multibinder<Service> serviceBinder() {
        return Multibinder.newSetBinder(binder(), Service.class);
    }
}
