package istad.swing;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Window helpers.
 */
public class GUI {

    /** The JFrame holding the component, or null. */
    public static JFrame locateJFrame(Component cmp) {
        return (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, cmp);
    }

    /** Centers the window over the component, or on the screen for null. */
    public static void centerWindowOnWindow(Window w, Component cmpParent) {
        w.setLocationRelativeTo(cmpParent);
    }
}
