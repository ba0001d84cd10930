// Stand-in for JadConfig's size of data in bytes.
package com.github.joschi.jadconfig.util;

/**
 * JadConfig's Size can parse text; this cannot.
 */
public final class Size {
    private final long bytes;

    private Size(long bytes) {
        this.bytes = bytes;
    }

    public static Size kilobytes(long count) {
        return new Size(count * 1024L);
    }

    public static Size megabytes(long count) {
        return new Size(count * 1024L * 1024L);
    }

    public long toBytes() {
        return bytes;
    }
}
