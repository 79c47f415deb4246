package valdetor.util;

import istad.util.StringExtras;

/**
 * Null-safe string helpers.
 */
public class NString {

    /** True for null or only whitespace. */
    public static boolean blank(String str) {
        return StringExtras.isBlankNULL(str);
    }

    public static boolean isBlank(String str) {
        return blank(str);
    }

    /** The trimmed string, or null for null. */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }
}
