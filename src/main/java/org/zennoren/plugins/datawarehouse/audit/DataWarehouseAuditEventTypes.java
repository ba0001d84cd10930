/*
 * Declares the full set of Data Warehouse audit event types and reports them through
 * `PluginAuditEventTypes`. Each constant is the shared namespace prefix followed by
 * "object:action". The same strings are gathered into one immutable set that `auditEventTypes()`
 * hands out.
 */
package org.zennoren.plugins.datawarehouse.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class DataWarehouseAuditEventTypes implements PluginAuditEventTypes {
    /**
     * The trailing colon is part of the prefix, so the constants below need only append
     * "object:action".
     */
    public static final String NAMESPACE = "data_warehouse:";

    public static final String DATA_WAREHOUSE_STREAM_CONFIG_UPDATE = NAMESPACE + "stream_config:update";
    public static final String DATA_WAREHOUSE_BACKEND_UPDATE = NAMESPACE + "backend:update";
    public static final String DATA_WAREHOUSE_BACKEND_DELETE = NAMESPACE + "backend:delete";
    public static final String DATA_WAREHOUSE_CONFIGURATION_CREATE = NAMESPACE + "config:create";
    public static final String DATA_WAREHOUSE_CONFIGURATION_UPDATE = NAMESPACE + "config:update";
    public static final String DATA_WAREHOUSE_CONFIGURATION_DELETE = NAMESPACE + "config:delete";
    public static final String DATA_WAREHOUSE_JOB_RESTORE = NAMESPACE + "job:restore";
    public static final String DATA_WAREHOUSE_JOB_DELETE = NAMESPACE + "job:delete";
    public static final String DATA_WAREHOUSE_JOB_OPTIMIZE = NAMESPACE + "job:optimize";
    public static final String DATA_WAREHOUSE_TRIGGER_CANCEL = NAMESPACE + "trigger:cancel";
    public static final String DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE = NAMESPACE + "restored_archive:delete";
    public static final String DATA_WAREHOUSE_ARCHIVE_DELETE = NAMESPACE + "archive:delete";

    /**
     * Holds all twelve constants declared above. A constant left out of this set is not reported
     * by `auditEventTypes()`. Being immutable, the set can be returned directly without a
     * defensive copy.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(DATA_WAREHOUSE_STREAM_CONFIG_UPDATE)
            .add(DATA_WAREHOUSE_BACKEND_UPDATE)
            .add(DATA_WAREHOUSE_BACKEND_DELETE)
            .add(DATA_WAREHOUSE_CONFIGURATION_CREATE)
            .add(DATA_WAREHOUSE_CONFIGURATION_UPDATE)
            .add(DATA_WAREHOUSE_CONFIGURATION_DELETE)
            .add(DATA_WAREHOUSE_JOB_RESTORE)
            .add(DATA_WAREHOUSE_JOB_DELETE)
            .add(DATA_WAREHOUSE_JOB_OPTIMIZE)
            .add(DATA_WAREHOUSE_TRIGGER_CANCEL)
            .add(DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE)
            .add(DATA_WAREHOUSE_ARCHIVE_DELETE)
            .build();

    /**
     * Returns the same immutable instance on every call, so callers cannot add or remove types.
     */
    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
