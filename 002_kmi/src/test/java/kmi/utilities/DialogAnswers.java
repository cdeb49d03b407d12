package kmi.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: plays the user at the modal dialogs a program opens. Each file chooser, input
 * prompt and question takes the next answer ("cancel", "yes", "no", a text, a choice, or a path;
 * several paths joined by '|'); message dialogs are closed with OK and only logged. A step
 * "click:TEXT" presses the button (or menu item) of that text or tool tip, "select:TEXT" selects the list or combo box entry that starts
 * with TEXT ("add:TEXT" adds it to a list's selection) and "tab:TITLE" shows that tab, in whatever window shows them. run() starts a
 * program's main in a child JVM (its own working folder, home and temp folder, stand-ins logging to
 * standin.log there) with such answers.
 */
public class DialogAnswers implements Runnable {
    private final LinkedList<String> answers;
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final Set<Window> looked = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    private final Map<Window, String> given = new WeakHashMap<Window, String>();

    public DialogAnswers(String... answers) {
        this.answers = new LinkedList<String>(Arrays.asList(answers));
    }

    public static DialogAnswers start(String... answers) {
        DialogAnswers a = new DialogAnswers(answers);
        Thread t = new Thread(a, "dialog answers");
        t.setDaemon(true);
        t.start();
        return a;
    }

    private volatile boolean stopped;

    /** Ends the answering (an in-process test calls it at its end). */
    public void stop() {
        stopped = true;
    }

    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(new Runnable() { public void run() { scan(); } });
            } catch (Exception e) {
                return;
            }
        }
    }

    private synchronized String next() {
        return answers.isEmpty() ? "cancel" : answers.removeFirst();
    }

    public synchronized boolean idle() {
        return answers.isEmpty();
    }

    private int settle;

    private void scan() {
        if (settle > 0) {
            settle--;
            return;
        }
        boolean modal = false;
        for (Window w : Window.getWindows()) {
            if (!(w instanceof Dialog) || !w.isShowing())
                continue;
            JFileChooser fc = find(w, JFileChooser.class);
            JOptionPane op = find(w, JOptionPane.class);
            modal |= fc != null || op != null;
            // answered from the second look on (at the first, its show() may not wait yet: an answer
            // then is lost), and answered again, the same, at each look while it still shows
            if (fc == null && op == null || looked.add(w))
                continue;
            String a = given.get(w);
            if (fc != null) {
                if (a == null) {
                    given.put(w, a = next());
                    log("CHOOSER " + fc.getDialogTitle() + " <- " + a);
                }
                if (a.equals("cancel")) {
                    fc.cancelSelection();
                } else if (a.contains("|")) {
                    String[] p = a.split("\\|");
                    File[] f = new File[p.length];
                    for (int i = 0; i < p.length; i++)
                        f[i] = new File(p[i]);
                    fc.setSelectedFiles(f);
                    fc.approveSelection();
                } else {
                    fc.setSelectedFile(new File(a));
                    fc.approveSelection();
                }
                continue;
            }
            String text = ((Dialog) w).getTitle() + ": " + op.getMessage();
            if (!op.getWantsInput() && op.getOptions() == null && op.getOptionType() == JOptionPane.DEFAULT_OPTION) {
                if (given.put(w, "ok") == null)
                    log("MESSAGE " + text);
                op.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                continue;
            }
            if (a == null) {
                given.put(w, a = next());
                log("QUESTION " + text + " <- " + a);
            }
            if (op.getWantsInput()) {
                if (!a.equals("cancel"))
                    op.setInputValue(a);
                op.setValue(Integer.valueOf(a.equals("cancel") ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION));
            } else if (op.getOptions() != null) {
                Object pick = null;
                for (Object o : op.getOptions())
                    if (String.valueOf(o).equals(a))
                        pick = o;
                op.setValue(pick);
            } else {
                op.setValue(Integer.valueOf(a.equals("yes") || a.equals("ok") ? 0 : a.equals("no") ? 1 : 2));
            }
        }
        // steps wait until no chooser or prompt is up
        String step;
        synchronized (this) {
            step = answers.isEmpty() ? "" : answers.getFirst();
        }
        int colon = step.indexOf(':');
        String kind = colon > 0 ? step.substring(0, colon) : "";
        if (!modal && kind.equals("field")) {
            int eq = step.indexOf('=');
            List<JTextField> fields = new ArrayList<JTextField>();
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    fields(w, fields);
            int n = Integer.parseInt(step.substring(colon + 1, eq));
            if (n < fields.size()) {
                fields.get(n).setText(step.substring(eq + 1));
                next();
                log("STEP " + step);
            }
        }
        if (!modal && (kind.equals("click") || kind.equals("select") || kind.equals("add") || kind.equals("tab"))) {
            String what = step.substring(colon + 1);
            for (Window w : Window.getWindows())
                if (w.isShowing() && act(w, kind, what)) {
                    next();
                    log("STEP " + step);
                    // a click's own window may still be up at the next look: let it go first
                    settle = kind.equals("click") ? 6 : 0;
                    return;
                }
        }
    }

    private boolean act(Container c, String kind, String what) {
        for (final Component k : c.getComponents()) {
            if (!k.isShowing())
                continue;
            if (kind.equals("click") && k instanceof JMenu)
                for (final Component m : ((JMenu) k).getMenuComponents())
                    if (m instanceof AbstractButton && what.equals(((AbstractButton) m).getText())) {
                        SwingUtilities.invokeLater(new Runnable() { public void run() { ((AbstractButton) m).doClick(); } });
                        return true;
                    }
            if (kind.equals("click") && k instanceof AbstractButton && (what.equals(((AbstractButton) k).getText())
                || what.equals(((AbstractButton) k).getToolTipText())) && k.isEnabled()) {
                SwingUtilities.invokeLater(new Runnable() { public void run() { ((AbstractButton) k).doClick(); } });
                return true;
            }
            if ((kind.equals("select") || kind.equals("add")) && k instanceof JList) {
                ListModel m = ((JList) k).getModel();
                for (int i = 0; i < m.getSize(); i++)
                    if (String.valueOf(m.getElementAt(i)).startsWith(what)) {
                        if (kind.equals("add"))
                            ((JList) k).addSelectionInterval(i, i);
                        else
                            ((JList) k).setSelectedIndex(i);
                        return true;
                    }
            }
            if (kind.equals("select") && k instanceof JComboBox) {
                JComboBox b = (JComboBox) k;
                for (int i = 0; i < b.getItemCount(); i++)
                    if (String.valueOf(b.getItemAt(i)).startsWith(what)) {
                        b.setSelectedIndex(i);
                        return true;
                    }
            }
            if (kind.equals("tab") && k instanceof JTabbedPane && ((JTabbedPane) k).indexOfTab(what) >= 0) {
                ((JTabbedPane) k).setSelectedIndex(((JTabbedPane) k).indexOfTab(what));
                return true;
            }
            if (k instanceof Container && act((Container) k, kind, what))
                return true;
        }
        return false;
    }

    private static void fields(Container c, List<JTextField> list) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField && k.isShowing())
                list.add((JTextField) k);
            else if (k instanceof Container)
                fields((Container) k, list);
        }
    }

    private void log(String s) {
        seen.add(s);
        System.err.println("DIALOG " + s);
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return (T) k;
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** Child JVM side: CLASS N ANSWER*N ARGS... */
    public static void main(String[] args) throws Exception {
        int n = Integer.parseInt(args[1]);
        DialogAnswers a = start(Arrays.copyOfRange(args, 2, 2 + n));
        Class.forName(args[0]).getMethod("main", String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(args, 2 + n, args.length));
        // its threads, its dialogs and, until all steps are done, its windows keep it open
        for (int quiet = 0; quiet < 10; Thread.sleep(50)) {
            boolean busy = false;
            for (Window w : Window.getWindows())
                busy |= w.isShowing() && (w instanceof Dialog || !a.idle());
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= !t.isDaemon() && t != Thread.currentThread() && !t.getName().startsWith("AWT-") && !t.getName().equals("DestroyJavaVM");
            quiet = busy ? 0 : quiet + 1;
        }
        System.exit(0);
    }

    /**
     * Runs mainClass in a child JVM in folder dir (also its home), answering its dialogs;
     * returns its stdout and stderr together, then "EXIT" and its exit code.
     */
    public static String run(File dir, String mainClass, String[] answers, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + dir.getAbsolutePath(), "-Djava.io.tmpdir=" + dir.getAbsolutePath(), DialogAnswers.class.getName(), mainClass, "" + answers.length));
        cmd.addAll(Arrays.asList(answers));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().put("STANDIN_LOG", new File(dir, "standin.log").getAbsolutePath());
        Process p = pb.start();
        p.getOutputStream().close();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream in = p.getInputStream();
        Thread reader = new Thread() {
            public void run() {
                byte[] b = new byte[8192];
                try {
                    for (int k; (k = in.read(b)) > 0;)
                        synchronized (out) { out.write(b, 0, k); }
                } catch (java.io.IOException e) {
                }
            }
        };
        reader.start();
        if (!p.waitFor(40, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
        reader.join(5000);
        synchronized (out) { return out.toString("UTF-8") + "\nEXIT " + p.exitValue(); }
    }
}
