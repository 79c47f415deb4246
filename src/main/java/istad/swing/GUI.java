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
        if (cmp == null) {
            return null;
        }
        Window w = cmp instanceof Window ? (Window) cmp : SwingUtilities.getWindowAncestor(cmp);
        return w instanceof JFrame ? (JFrame) w : null;
    }

    /** Centers the window over the component, or on the screen for null. */
    public static void centerWindowOnWindow(Window w, Component cmpParent) {
        w.setLocationRelativeTo(cmpParent);
    }
}
