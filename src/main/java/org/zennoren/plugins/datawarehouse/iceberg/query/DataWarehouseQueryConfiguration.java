/*
 * Holds the preview query timeout, read from the data_warehouse_preview_query_timeout setting,
 * with a default of 60 seconds.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

public class DataWarehouseQueryConfiguration implements PluginConfigBean {
    /**
     * The setting is parsed into a Duration by JavaDurationConverter, and the 60-second default
     * applies when the setting is absent.
     */
    @Parameter(value = "data_warehouse_preview_query_timeout", converter = JavaDurationConverter.class)
    private Duration dataWarehousePreviewQueryTimeout = Duration.ofSeconds(60);

    public Duration getDataWarehousePreviewQueryTimeout() {
        return dataWarehousePreviewQueryTimeout;
    }
}
