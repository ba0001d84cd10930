package org.zennoren.plugins.illuminate.bundle.content;

/**
 * One file of a bundle zip: its path inside the zip and its bytes.
 */
public record BundleFile(String name, byte[] data) {
}
