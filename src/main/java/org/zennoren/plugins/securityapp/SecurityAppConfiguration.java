package org.zennoren.plugins.securityapp;

import org.zennoren.plugins.securityapp.asset.AssetConfiguration;

/**
 * The security app's server settings: the asset settings, among them the threat campaign ones.
 */
public class SecurityAppConfiguration extends AssetConfiguration {
}
