package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Collection;
import java.util.Locale;

public final class IcebergUtils {
    private IcebergUtils() {
    }

    /**
     * Lower-cases a text, or each text of a collection (giving a list); other values pass unchanged.
     */
    public static Object normalizeToLowerCase(Object value) {
        if (value instanceof String text) {
            return text.toLowerCase(Locale.ROOT);
        }
        if (value instanceof Collection<?> values) {
            return values.stream().map(IcebergUtils::normalizeToLowerCase).toList();
        }
        return value;
    }
}
