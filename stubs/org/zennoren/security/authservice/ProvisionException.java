// Stand-in for the host's exception for a user that can't be provisioned from an auth service.
package org.zennoren.security.authservice;

public class ProvisionException extends Exception {
    public ProvisionException(String message) {
        super(message);
    }
}
