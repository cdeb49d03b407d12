package kmi.utilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper run as a child JVM's main: answers a GUI program's modal dialogs in order, then runs
 * the program, then presses its frame's handlers. Usage: DialogDriver ANSWER... -- CLASS ARG... [++ HANDLER...]
 * <ul>
 * <li>a file chooser takes the next answer: one or more paths joined by File.pathSeparator, or CANCEL;</li>
 * <li>an input or confirm dialog takes the next answer: the text, or yes / no / ok / cancel;</li>
 * <li>a message dialog is closed with OK and printed as "DIALOG: message", taking no answer.</li>
 * </ul>
 * It prints "DRIVER: main returned" when the program's main returns and "DRIVER: handlers done" after the handlers.
 */
public class DialogDriver {
	static final List<String> answers = new ArrayList<String>();
	static final IdentityHashMap<Object, Object> handled = new IdentityHashMap<Object, Object>();

	public static void main(String[] args) throws Exception {
		int sep = Arrays.asList(args).indexOf("--");
		answers.addAll(Arrays.asList(args).subList(0, sep));
		Thread t = new Thread() {
			public void run() {
				for (;;) {
					try {
						Thread.sleep(150);
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								answerDialogs();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		int handlers = Arrays.asList(args).indexOf("++");
		if (handlers < 0)
			handlers = args.length;
		Class.forName(args[sep + 1]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, sep + 2, handlers));
		System.out.println("DRIVER: main returned");
		for (int h = handlers + 1; h < args.length; h++)
			press(args[h]);
		if (handlers < args.length)
			System.out.println("DRIVER: handlers done");
	}

	/** Calls the handler method (an ActionEvent handler or one without arguments) of the program's frame on the event thread. */
	static void press(final String handler) throws Exception {
		for (int tries = 0; tries < 50; tries++) {
			for (final Frame f : Frame.getFrames()) {
				for (Class<?> c = f.getClass(); c != null; c = c.getSuperclass())
					for (final Method m : c.getDeclaredMethods())
						if (m.getName().equals(handler) && f.isShowing()) {
							m.setAccessible(true);
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										m.invoke(f, m.getParameterTypes().length == 0 ? new Object[0] : new Object[] { null });
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							return;
						}
			}
			Thread.sleep(100);
		}
		System.out.println("DRIVER: no handler " + handler);
	}

	static void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JFileChooser chooser = find(w, JFileChooser.class);
			JOptionPane pane = find(w, JOptionPane.class);
			Object dialog = chooser != null ? chooser : pane;
			if (dialog == null)
				continue;
			// answered from the second look on (at the first, its show() may not wait yet: an answer
			// then is lost), and answered again, the same, at each look while it still shows
			if (!handled.containsKey(dialog)) {
				handled.put(dialog, null);
				continue;
			}
			String a = (String) handled.get(dialog);
			if (chooser != null) {
				if (a == null)
					handled.put(chooser, a = next(chooser.getDialogTitle()));
				if (a.equals("CANCEL")) {
					chooser.cancelSelection();
					continue;
				}
				String[] paths = a.split(File.pathSeparator);
				File[] files = new File[paths.length];
				for (int i = 0; i < paths.length; i++)
					files[i] = new File(paths[i]);
				if (chooser.isMultiSelectionEnabled())
					chooser.setSelectedFiles(files);
				chooser.setSelectedFile(files[0]);
				if (files[0].getParentFile() != null && !files[0].isDirectory())
					chooser.setCurrentDirectory(files[0].getParentFile());
				if (chooser.isMultiSelectionEnabled())
					chooser.setSelectedFiles(files);
				chooser.approveSelection();
			} else {
				String message = String.valueOf(pane.getMessage());
				boolean info = !pane.getWantsInput() && pane.getOptionType() == JOptionPane.DEFAULT_OPTION && pane.getOptions() == null;
				if (a == null && info)
					System.out.println("DIALOG: " + message);
				if (a == null)
					handled.put(pane, a = info ? "" : next(message));
				if (pane.getWantsInput()) {
					pane.setInputValue(a);
					pane.setValue(JOptionPane.OK_OPTION);
				} else if (info) {
					pane.setValue(JOptionPane.OK_OPTION);
				} else if (pane.getOptions() != null) {
					for (Object o : pane.getOptions())
						if (String.valueOf(o).equalsIgnoreCase(a))
							pane.setValue(o);
				} else {
					a = a.toLowerCase();
					pane.setValue(a.equals("yes") ? JOptionPane.YES_OPTION : a.equals("no") ? JOptionPane.NO_OPTION
							: a.equals("ok") ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
				}
			}
		}
	}

	static String next(String asked) {
		System.out.println("ASKED: " + asked.replace('\n', ' '));
		if (answers.isEmpty()) {
			System.out.println("DRIVER: no answer left");
			return "CANCEL";
		}
		return answers.remove(0);
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
