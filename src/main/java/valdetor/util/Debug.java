/*
 * Shares one instance that passes messages and exceptions to istad.util.Debug.log.
 */
package valdetor.util;

/**
 * Logs to standard error.
 */
public class Debug {
    private static final Debug INSTANCE = new Debug();

    public static Debug getInstance() {
        return INSTANCE;
    }

    public void log(String str) {
        istad.util.Debug.log(str);
    }

    public void logStackTrace(Exception ex) {
        istad.util.Debug.log(ex);
    }
}
