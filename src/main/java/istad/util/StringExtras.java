package istad.util;

/**
 * String checks shared by the export code.
 */
public class StringExtras {

    /** True for null or a string of only whitespace. */
    public static boolean isBlankNULL(String str) {
        return str == null || str.trim().isEmpty();
    }
}
