package meter.base;

/**
 * Line separators for the protocol classes' toString output, and small string tests.
 */
public final class StringUtil {
    public static final String LINE_SEPARATOR = System.lineSeparator();
    public static final String NEW_LINE = LINE_SEPARATOR;
    public static final String NEWLINE = LINE_SEPARATOR;
    public static final String newLine = LINE_SEPARATOR;
    public static final String SEPARATOR = LINE_SEPARATOR;
    public static final String separator = LINE_SEPARATOR;

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /**
     * Whether value has the pattern's length and matches it character by character, ignoring case;
     * the wildcard character in the pattern matches any character.
     */
    public static boolean matchesPattern(String value, String pattern, char wildcard) {
        if (value == null || pattern == null || value.length() != pattern.length()) {
            return false;
        }
        for (int i = 0; i < pattern.length(); i++) {
            char p = pattern.charAt(i);
            if (p != wildcard && Character.toUpperCase(p) != Character.toUpperCase(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
