/*
 * Implements CoverageCalculator, which declares no methods, and defines no members itself.
 */
package org.zennoren.plugins.securityapp.mitre.service.coverage;

public class ComplexCoverageCalculator implements CoverageCalculator {
}
