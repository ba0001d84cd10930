// Stand-in for JadConfig's duration setting type: a quantity of a time unit, read from text such as "5s" or "7d".
package com.github.joschi.jadconfig.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Duration {
    private static final Map<String, TimeUnit> UNITS = Map.of("ms", TimeUnit.MILLISECONDS, "s", TimeUnit.SECONDS,
            "m", TimeUnit.MINUTES, "h", TimeUnit.HOURS, "d", TimeUnit.DAYS);

    private final long quantity;
    private final TimeUnit unit;

    private Duration(long quantity, TimeUnit unit) {
        this.quantity = quantity;
        this.unit = unit;
    }

    public static Duration seconds(long quantity) {
        return new Duration(quantity, TimeUnit.SECONDS);
    }

    public static Duration days(long quantity) {
        return new Duration(quantity, TimeUnit.DAYS);
    }

    /**
     * A number followed by one of ms, s, m, h, d; a plain number is seconds.
     */
    public static Duration parse(String text) {
        final String value = text.trim().toLowerCase(Locale.ROOT);
        final String number = value.replaceAll("[a-z]+$", "");
        final TimeUnit unit = number.equals(value) ? TimeUnit.SECONDS : UNITS.get(value.substring(number.length()));
        if (unit == null) {
            throw new IllegalArgumentException("Unknown duration unit in <" + text + ">");
        }
        return new Duration(Long.parseLong(number.trim()), unit);
    }

    public long getQuantity() {
        return quantity;
    }

    public long toSeconds() {
        return unit.toSeconds(quantity);
    }
}
