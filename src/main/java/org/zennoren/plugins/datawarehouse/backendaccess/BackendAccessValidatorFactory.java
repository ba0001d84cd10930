/*
 * Builds an access check for a backend's settings. For file-system settings it returns a lambda
 * that examines the output path only when testAccess is called, so the check sees the file system
 * as it is at that moment.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import java.nio.file.Files;
import java.nio.file.Path;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.FSBackendSettingsDTO;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Checks that a backend's storage can be used before it becomes active.
 */
public class BackendAccessValidatorFactory {

    public BackendAccessValidator create(DataWarehouseBackendSettingsDTO settings) {
        if (settings instanceof FSBackendSettingsDTO fsSettings) {
            return () -> {
                final Path outputPath = Path.of(fsSettings.outputPath());
                // isDirectory is also false for a missing path, so this one check covers both
                // cases named in the message.
                if (!Files.isDirectory(outputPath)) {
                    throw new BackendAccessException(f("Output path <%s> doesn't exist or isn't a directory", outputPath));
                }
                if (!Files.isWritable(outputPath)) {
                    throw new BackendAccessException(f("Output path <%s> isn't writable", outputPath));
                }
            };
        }
        // Any other settings type is rejected when the validator is created, not when it is
        // tested.
        throw new IllegalArgumentException(f("Unsupported backend type <%s>", settings.type()));
    }

    public interface BackendAccessValidator {
        void testAccess() throws BackendAccessException;
    }
}
