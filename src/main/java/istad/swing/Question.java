package istad.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal questions with a button per answer.
 */
public class Question {

    /** Returns the text of the chosen option, or null when the dialog is closed. */
    public static String question(Component cmpParent, String strTitle, String strText, String... options) {
        Object value = Message.show(cmpParent, strTitle, strText, JOptionPane.QUESTION_MESSAGE, options);
        return value instanceof String ? (String) value : null;
    }
}
