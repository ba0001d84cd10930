package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Collection;
import java.util.Locale;

public final class IcebergUtils {
    private IcebergUtils() {
    }

    /**
     * Lower-cases the text of a value, or of each value of a collection (giving a list), so that a
     * number lands in a text column as its text; null stays null.
     */
    public static Object normalizeToLowerCase(Object value) {
        if (value instanceof Collection<?> values) {
            return values.stream().map(IcebergUtils::normalizeToLowerCase).toList();
        }
        return value == null ? null : value.toString().toLowerCase(Locale.ROOT);
    }
}
