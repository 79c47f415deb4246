/*
 * Plays the user during a test: a daemon thread polls the open windows every 50 ms, picks up each
 * showing JDialog once, records its title and its JOptionPane message, and answers it with the
 * next queued answer. A String answer clicks the button with that text, a Consumer acts on the
 * dialog itself, and anything else, including running out of answers, disposes the dialog. The
 * static helpers (find, click, onScreen, pause) are also used by tests inside Consumer answers.
 * close stops the thread, so a User is built per export and closed before the next one.
 */
package valdetor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A user at the screen: answers each dialog that shows, in turn, with the next answer (a button's
 * text, or an action on the dialog), and keeps each dialog's title and text.
 */
public class User implements AutoCloseable {
    /**
     * The watcher thread adds to these lists while the test thread reads them, so copy-on-write
     * lists are used.
     */
    public final List<String> titles = new CopyOnWriteArrayList<>(), texts = new CopyOnWriteArrayList<>();
    private final Deque<Object> answers;
    /**
     * Weak keys let disposed dialogs be collected, while each dialog still showing stays in the
     * set and is answered only once.
     */
    private final Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<>());
    private final Thread thread = new Thread(this::watch);
    /**
     * Volatile so the false written by close on the test thread is seen by the watcher loop.
     */
    private volatile boolean bRunning = true;

    private User(Object... answers) {
        this.answers = new ArrayDeque<>(Arrays.asList(answers));
        // A daemon thread does not keep the JVM alive if a test never closes its User.
        thread.setDaemon(true);
        thread.start();
    }

    public static User answering(Object... answers) {
        return new User(answers);
    }

    private void watch() {
        while (bRunning) {
            for (Window w : Window.getWindows()) {
                // seen.add returns false for a dialog already handled, so each dialog consumes
                // exactly one answer however many polls see it.
                if (w instanceof JDialog && w.isShowing() && seen.add(w)) {
                    answer((JDialog) w);
                }
            }
            pause(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void answer(JDialog dlg) {
        // The delay gives the dialog time to lay out its components before its title, text and
        // buttons are read.
        pause(100);
        titles.add(dlg.getTitle());
        if (dlg.getContentPane() instanceof JOptionPane) {
            texts.add(String.valueOf(((JOptionPane) dlg.getContentPane()).getMessage()));
        }
        // poll gives null once the answers run out, which falls through to the dispose branch.
        Object answer = answers.poll();
        // A String answer is clicked only if some button in the dialog carries exactly that text;
        // otherwise the dialog is disposed.
        if (answer instanceof String && find(dlg, AbstractButton.class, b -> answer.equals(b.getText())) != null) {
            click(dlg, (String) answer);
        } else if (answer instanceof Consumer) {
            ((Consumer<JDialog>) answer).accept(dlg);
        } else {
            // no answer, or one the dialog does not offer: the user closes it
            SwingUtilities.invokeLater(dlg::dispose);
        }
    }

    /** Clicks the button with that text. */
    public static void click(Container c, String strText) {
        // If no button matches, find returns null and the resulting exception surfaces from
        // onScreen as an IllegalStateException.
        onScreen(() -> find(c, AbstractButton.class, b -> strText.equals(b.getText())).doClick());
    }

    /** The first component of the type in the container that the test accepts. */
    public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> test) {
        // The search is depth-first in component order: a component is tested before its children,
        // so the first match in that order wins.
        for (Component cmp : c.getComponents()) {
            if (type.isInstance(cmp) && test.test(type.cast(cmp))) {
                return type.cast(cmp);
            }
            if (cmp instanceof Container) {
                T t = find((Container) cmp, type, test);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static void onScreen(Runnable r) {
        try {
            // Runs the action on the Swing event thread and blocks until it has finished.
            SwingUtilities.invokeAndWait(r);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void pause(long lgMillis) {
        try {
            Thread.sleep(lgMillis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Ends the polling loop; join then waits for any answer in progress to finish before close
        // returns.
        bRunning = false;
        thread.join();
    }
}
