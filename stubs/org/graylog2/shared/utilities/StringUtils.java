// Stand-in for the host's string helpers.
package org.graylog2.shared.utilities;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class StringUtils {
    private StringUtils() {
    }

    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static String requireNonBlank(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * The trimmed, non-blank parts of a comma separated text.
     */
    public static Set<String> splitByComma(String value) {
        if (isBlank(value)) {
            return Set.of();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(part -> !part.isEmpty())
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    /**
     * The trimmed, non-blank parts of comma separated texts.
     */
    public static Set<String> splitByComma(java.util.Collection<String> values) {
        return values.stream().flatMap(value -> splitByComma(value).stream())
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
