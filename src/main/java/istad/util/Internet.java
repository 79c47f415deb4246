package istad.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web pages in the user's browser.
 */
public class Internet {

    /** Opens the URL in the desktop browser, or logs it where that can't be done. Never throws. */
    public static void surfURL(String strURL) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(strURL));
                return;
            }
        } catch (Exception ex) {
            Debug.log(ex);
        }
        Debug.log("Open this address in your browser: " + strURL);
    }
}
