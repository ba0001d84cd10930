package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;

import org.zennoren.license.LicenseService;

/**
 * Asks the host's licence service whether Data Warehouse retrieval is licensed.
 */
public class DataWarehouseLicenseCheck {
    private final LicenseService licenseService;

    @Inject
    public DataWarehouseLicenseCheck(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    public boolean isValid() {
        return licenseService.hasValidLicense("data-warehouse");
    }
}
