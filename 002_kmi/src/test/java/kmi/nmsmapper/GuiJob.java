package kmi.nmsmapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kmi.guiutil.StringSelectDialog;
import kmi.parameditor.ParamEditor;

/**
 * Test helper for the desktop windows: runs a test's own main in a child JVM whose working folder,
 * home and temp folder are one test folder (the programs open relative and home files), and plays
 * the user at the modal dialogs: each file chooser or question takes the next answer ("cancel",
 * "yes", "no", a text, or a path); message dialogs are closed and logged in seen. A ParamEditor
 * form takes "form:" and the values of its text fields in order, joined by '|' ("*" keeps one),
 * and is closed with Ok; "cancel" closes it with Cancel. A list selection takes the entry to pick.
 */
public class GuiJob {
    static final LinkedList<String> answers = new LinkedList<String>();
    public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    static final Set<Window> looked = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());

    static volatile boolean on;

    /** Starts answering dialogs with these answers (after any still queued). */
    public static void answer(String... a) {
        synchronized (answers) {
            answers.addAll(Arrays.asList(a));
        }
        on = true;
        if (seen.isEmpty()) {
            seen.add("START");
            Thread t = new Thread() {
                public void run() {
                    try {
                        for (;; Thread.sleep(100))
                            SwingUtilities.invokeAndWait(new Runnable() { public void run() { scan(); } });
                    } catch (Exception e) {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    static String next() {
        synchronized (answers) {
            return answers.isEmpty() ? "cancel" : answers.removeFirst();
        }
    }

    static volatile boolean clicking;

    /** Stops answering (a test in the build's own JVM ends with it, leaving the dialogs to others). */
    public static void stop() {
        on = false;
        synchronized (answers) {
            answers.clear();
        }
    }

    static void scan() {
        for (Window w : Window.getWindows()) {
            if (!on)
                return;
            if (!(w instanceof Dialog) || !w.isShowing())
                continue;
            // answered from the second look on: at the first, its show() may not wait yet (an answer then is lost)
            if (looked.add(w))
                continue;
            if (w instanceof ParamEditor) {
                if (!clicking)
                    fill(w, next());
                continue;
            }
            JList list = find(w, JList.class);
            if (w instanceof StringSelectDialog && list != null) {
                String a = next();
                seen.add("SELECT " + ((Dialog) w).getTitle() + " <- " + a);
                list.setSelectedValue(a, false);
                List<Component> all = new ArrayList<Component>();
                collect(w, all);
                for (Component c : all)
                    if (c instanceof JButton && ((JButton) c).getText().equals(list.isSelectionEmpty() ? "Cancel" : "OK"))
                        ((JButton) c).doClick();
                continue;
            }
            JFileChooser fc = find(w, JFileChooser.class);
            JOptionPane op = find(w, JOptionPane.class);
            if (fc != null) {
                String a = next();
                seen.add("CHOOSER " + fc.getDialogTitle() + " <- " + a);
                if (a.equals("cancel")) {
                    fc.cancelSelection();
                } else {
                    fc.setSelectedFile(new File(a));
                    fc.approveSelection();
                }
            } else if (op != null) {
                String text = ((Dialog) w).getTitle() + ": " + op.getMessage();
                if (!op.getWantsInput() && op.getOptions() == null && op.getOptionType() == JOptionPane.DEFAULT_OPTION) {
                    seen.add("MESSAGE " + text);
                    op.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                } else {
                    String a = next();
                    seen.add("QUESTION " + text + " <- " + a);
                    if (op.getWantsInput() && !a.equals("cancel"))
                        op.setInputValue(a);
                    if (op.getOptions() != null && !op.getWantsInput())
                        op.setValue(a);
                    else
                        op.setValue(Integer.valueOf(a.equals("cancel") ? JOptionPane.CANCEL_OPTION
                            : a.equals("no") ? JOptionPane.NO_OPTION : JOptionPane.OK_OPTION));
                }
            }
        }
    }

    /** Fills a ParamEditor form and clicks Ok (or Cancel) later, as its checks may open dialogs. */
    static void fill(Window w, String a) {
        seen.add("FORM " + ((Dialog) w).getTitle() + " <- " + a);
        List<Component> all = new ArrayList<Component>();
        collect(w, all);
        String[] v = a.startsWith("form:") ? a.substring(5).split("\\|", -1) : new String[0];
        int f = 0;
        JButton ok = null, cancel = null;
        for (Component c : all) {
            if (c instanceof JTextField && f < v.length && !v[f++].equals("*"))
                ((JTextField) c).setText(v[f - 1]);
            if (c instanceof JButton && "Ok".equals(((JButton) c).getActionCommand()))
                ok = (JButton) c;
            if (c instanceof JButton && "Cancel".equals(((JButton) c).getActionCommand()))
                cancel = (JButton) c;
        }
        final JButton b = a.startsWith("form:") ? ok : cancel;
        clicking = true;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
                clicking = false;
            }
        });
    }

    static void collect(Container c, List<Component> all) {
        for (Component k : c.getComponents()) {
            all.add(k);
            if (k instanceof Container)
                collect((Container) k, all);
        }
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

    /** The first showing frame of this type. */
    @SuppressWarnings("unchecked")
    public static <T> T frame(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Frame f : Frame.getFrames())
                if (type.isInstance(f) && f.isShowing())
                    return (T) f;
        throw new AssertionError("no " + type.getName() + " window");
    }

    /**
     * Runs testClass's main with args in a child JVM in folder dir (stand-ins logging to standin.log
     * there); returns its output, then "EXIT" and its exit code.
     */
    public static String run(File dir, Class<?> testClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + dir.getAbsolutePath(), "-Djava.io.tmpdir=" + dir.getAbsolutePath(),
            testClass.getName()));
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
        synchronized (out) { return out.toString("UTF-8") + "EXIT " + p.exitValue(); }
    }

    /** Child side: ends the JVM after the job, printing what the dialogs said. */
    public static void done() {
        for (String s : seen)
            System.out.println("DIALOG " + s);
        System.out.flush();
        System.exit(0);
    }
}
