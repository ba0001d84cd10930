/*
 * Starts the security app twice to check its Guice bindings with the threat coverage feature flag
 * unset and set. It also checks that named settings reach the injector with their defaults or
 * overrides.
 */
package org.zennoren.plugins.securityapp;

import com.github.joschi.jadconfig.util.Duration;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zennoren.host.Runner;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityAppModuleTest {
    @Test
    void startsWithTheThreatCoverageFlagOnAndOff() throws Exception {
        try (Runner off = SecurityAppRunner.start(Map.of())) {
            // Without the flag there is no MitreStatusService binding, and campaign amplification
            // defaults to true.
            assertNull(off.injector.getExistingBinding(Key.get(MitreStatusService.class)));
            assertTrue(off.injector.getInstance(Key.get(Boolean.class, Names.named("assets_enable_threat_campaign_amplification"))));
        }
        try (Runner on = SecurityAppRunner.start(Map.of("feature_flag.threat_coverage", "on",
                "assets_threat_campaign_update_batch_size", "16", "assets_enable_threat_campaign_amplification", "false"))) {
            // With the flag on, the service is bound and the given batch size and amplification
            // are injected.
            assertNotNull(on.injector.getInstance(MitreStatusService.class));
            assertEquals(16, on.injector.getInstance(Key.get(Integer.class, Names.named("assets_threat_campaign_update_batch_size"))));
            assertFalse(on.injector.getInstance(Key.get(Boolean.class, Names.named("assets_enable_threat_campaign_amplification"))));
            // The expiration interval is not set here and defaults to seven days: 7 × 24 × 3600 =
            // 604800 seconds.
            assertEquals(7 * 24 * 3600, on.injector.getInstance(Key.get(Duration.class, Names.named("assets_threat_campaign_expiration_interval"))).toSeconds());
        }
    }
}
