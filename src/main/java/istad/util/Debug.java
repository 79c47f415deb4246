package istad.util;

/**
 * Logs to standard error.
 */
public class Debug {

    public static void log(String str) {
        System.err.println(str);
    }

    /** Logs the exception with its stack trace. */
    public static void log(Exception ex) {
        ex.printStackTrace();
    }
}
