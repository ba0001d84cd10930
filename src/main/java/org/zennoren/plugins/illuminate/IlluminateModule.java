package org.zennoren.plugins.illuminate;

import java.util.Set;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.illuminate.rest.BundleManagementResource;

/**
 * Starts Illuminate: the bundle management resource; its services, the hub service and the index template
 * provider are built by Guice as they are asked for.
 */
public class IlluminateModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new IlluminateConfig());
    }

    @Override
    protected void configure() {
        addRestResource(BundleManagementResource.class);
    }
}
