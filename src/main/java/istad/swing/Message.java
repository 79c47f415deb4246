package istad.swing;

import istad.util.Debug;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal messages to the user.
 */
public class Message {

    public static void msg(Component cmpParent, String strTitle, String strText) {
        show(cmpParent, strTitle, strText, JOptionPane.INFORMATION_MESSAGE, null);
    }

    /** Shows the exception's message and logs the exception. */
    public static void msg(Component cmpParent, String strTitle, Exception ex) {
        Debug.log(ex);
        show(cmpParent, strTitle, String.valueOf(ex.getMessage()), JOptionPane.ERROR_MESSAGE, null);
    }

    /**
     * Shows a modal option pane whose text wraps at 80 characters, with the given buttons or OK.
     * Returns the chosen button's value, or JOptionPane.UNINITIALIZED_VALUE when the dialog was
     * closed. The dialog has no hidden shared owner, so a program ends once its windows are closed.
     */
    static Object show(Component cmpParent, String strTitle, String strText, int nType, Object[] options) {
        JOptionPane pane = new JOptionPane(strText, nType, JOptionPane.DEFAULT_OPTION, null, options,
                options == null ? null : options[0]) {
            @Override
            public int getMaxCharactersPerLineCount() {
                return 80;
            }
        };
        Window owner = cmpParent == null || cmpParent instanceof Window ? (Window) cmpParent
                : SwingUtilities.getWindowAncestor(cmpParent);
        JDialog dlg = new JDialog(owner, strTitle, Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setContentPane(pane);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, evt -> dlg.setVisible(false));
        dlg.pack();
        dlg.setLocationRelativeTo(cmpParent);
        dlg.setVisible(true);
        dlg.dispose();
        return pane.getValue();
    }
}
