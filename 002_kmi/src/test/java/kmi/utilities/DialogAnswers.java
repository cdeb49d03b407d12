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
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: plays the user at the modal dialogs a program opens. Each file chooser, input
 * prompt and question takes the next answer ("cancel", "yes", "no", a text, a choice, or a path;
 * several paths joined by '|'); message dialogs are closed with OK and only logged. run() starts a
 * program's main in a child JVM (its own working folder and home) with such answers.
 */
public class DialogAnswers implements Runnable {
    private final LinkedList<String> answers;
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final Set<Window> done = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());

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

    public void run() {
        while (true) {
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

    private void scan() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof Dialog) || !w.isShowing() || done.contains(w))
                continue;
            JFileChooser fc = find(w, JFileChooser.class);
            JOptionPane op = find(w, JOptionPane.class);
            if (fc == null && op == null)
                continue;
            done.add(w);
            if (fc != null) {
                String a = next();
                log("CHOOSER " + fc.getDialogTitle() + " <- " + a);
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
                log("MESSAGE " + text);
                op.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                continue;
            }
            String a = next();
            log("QUESTION " + text + " <- " + a);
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
        start(Arrays.copyOfRange(args, 2, 2 + n));
        Class.forName(args[0]).getMethod("main", String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(args, 2 + n, args.length));
        // the program's own windows and threads keep it open; without any it is done
        for (int quiet = 0; quiet < 10; Thread.sleep(50)) {
            boolean busy = false;
            for (Window w : Window.getWindows())
                busy |= w.isShowing();
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= !t.isDaemon() && t != Thread.currentThread() && !t.getName().startsWith("AWT-") && !t.getName().equals("DestroyJavaVM");
            quiet = busy ? 0 : quiet + 1;
        }
        System.exit(0);
    }

    /**
     * Runs mainClass in a child JVM in folder dir (also its home), answering its dialogs;
     * returns its stdout and stderr together.
     */
    public static String run(File dir, String mainClass, String[] answers, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + dir.getAbsolutePath(), DialogAnswers.class.getName(), mainClass, "" + answers.length));
        cmd.addAll(Arrays.asList(answers));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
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
        synchronized (out) { return out.toString("UTF-8"); }
    }
}
