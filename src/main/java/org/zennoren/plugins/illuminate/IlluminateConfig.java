/*
 * Holds the Illuminate settings: whether the template mapping fix is applied (off by default) and
 * the hub address (a local address by default).
 */
package org.zennoren.plugins.illuminate;

import com.github.joschi.jadconfig.Parameter;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;

public class IlluminateConfig implements PluginConfigBean {
    @Parameter("illuminate_apply_template_mapping_fix")
    private boolean applyTemplateMappingFix = false;

    @Parameter("illuminate_hub_url")
    private URI hubUrl = URI.create("http://127.0.0.1:9200");
}
