/*
 * Tests whether a collection holds a string, ignoring case.
 */
package meter.base;

import java.util.Collection;

/**
 * Collection tests on strings.
 */
public final class ListUtil {
    private ListUtil() {
    }

    public static boolean containsIgnoreCase(Collection<String> values, String value) {
        for (String v : values) {
            // A null entry matches only a null value.
            if (v == null ? value == null : v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
