package org.zennoren.plugins.datawarehouse.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.security.authzroles.BuiltinRole;
import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * Registers the data warehouse permissions and a built-in role for the plugin.
 */
public class DataWarehouseRestPermissions implements PluginPermissions {
    /**
     * Allows to read data warehouse data.
     */
    public static final String DATA_WAREHOUSE_READ = "data_warehouse:read";
    /**
     * Allows to read data warehouse config.
     */
    public static final String DATA_WAREHOUSE_CONFIG_READ = "data_warehouse_config:read";
    /**
     * Allows to update the data warehouse config for a stream.
     */
    public static final String DATA_WAREHOUSE_CONFIG_UPDATE = "data_warehouse_config:update";
    /**
     * Allows to restore data from the data warehouse.
     */
    public static final String DATA_WAREHOUSE_RESTORE = "data_warehouse_archive:restore";
    /**
     * Allows to delete data within the data warehouse.
     */
    public static final String DATA_WAREHOUSE_DELETE = "data_warehouse_archive:delete";
    /**
     * Allows to optimize data within the data warehouse.
     */
    public static final String DATA_WAREHOUSE_OPTIMIZE = "data_warehouse_archive:optimize";

    /**
     * These six permissions are the full set this plugin declares. allPermissions() is derived
     * from this set.
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            Permission.create(DATA_WAREHOUSE_READ, "Read data warehouse"),
            Permission.create(DATA_WAREHOUSE_CONFIG_READ, "Read data warehouse config"),
            Permission.create(DATA_WAREHOUSE_CONFIG_UPDATE, "Update data warehouse config"),
            Permission.create(DATA_WAREHOUSE_RESTORE, "Restore data warehouse archive"),
            Permission.create(DATA_WAREHOUSE_DELETE, "Delete data from data warehouse archive"),
            Permission.create(DATA_WAREHOUSE_OPTIMIZE, "Optimize data in data warehouse archive")
    );

    /**
     * The built-in role grants read and restore plus asset read. It does not grant delete,
     * configuration update or optimize.
     */
    private static final Set<BuiltinRole> BUILT_IN_ROLES = ImmutableSet.of(
            BuiltinRole.create("Data Warehouse User",
                    "Grants search and retrieval access to the data warehouse",
                    ImmutableSet.<String>builder()
                            .add(DATA_WAREHOUSE_READ)
                            .add(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
                            .add("asset:read")
                            .build()
            )
    );

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    /**
     * @return Permissions this module wants to add to the "Reader" built-in role
     */
    @Override
    public Set<Permission> readerBasePermissions() {
        // Nothing is added to the Reader role, so readers get data warehouse access only through
        // explicit grants.
        return Set.of();
    }

    @Override
    public Set<String> allPermissions() {
        // Builds a new instance and returns the permission strings of the same six entries as a
        // new set on every call.
        return new DataWarehouseRestPermissions().permissions().stream()
                .map(Permission::permission)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<BuiltinRole> builtinRoles() {
        return BUILT_IN_ROLES;
    }
}
