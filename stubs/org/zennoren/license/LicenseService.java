// Stand-in for the host's licence check: the runner has no licence, so it always refuses. Nothing makes it valid.
package org.zennoren.license;

public class LicenseService {
    public boolean hasValidLicense(String product) {
        return false;
    }
}
