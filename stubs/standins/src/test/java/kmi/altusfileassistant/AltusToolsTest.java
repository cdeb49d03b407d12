package kmi.altusfileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.altus.AltusParms;
import kmi.altus.ParamEditDlg;
import kmi.altus.SensorEditDlg;
import kmi.parameditor.ParamEditor;
import kmi.parameditor.ParamWidget;
import kmi.parameditor.ReadOnlyParamWidget;
import kmi.parameditor.TitleParamWidget;
import standins.AltusStandin;
import standins.unit.AnswerDialogs;

/**
 * The file assistant's tools on the recorder stand-in, as its menu starts them: the parameter
 * editor's Station and Modem forms and the sensor editor's Channels form show the recorder's
 * values, and what is changed there goes To Recorder and comes back From Recorder; the terminal
 * answers after the status window was closed.
 */
public class AltusToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File cfg;
	DigitizerConnection digitizer = new DigitizerConnection("altustools");
	AltusIOTask task;

	@After
	public void stop() {
		if (task != null)
			task.interrupt();
		digitizer.disconnect();
		cfg.delete();
		cfg.getParentFile().delete();
	}

	/** Starts the tool on the stand-in and returns its window. */
	<T extends Window> T start(int tool, Class<T> type) throws Exception {
		if (cfg == null)
			cfg = AltusFileBrowserTest.digitizer(new AltusStandin(tmp.getRoot()), "altustools", "");
		task = new AltusIOTask(new JFrame(), digitizer, tool, true);
		task.start();
		return showing(type);
	}

	@Test
	public void paramEditorWritesStationAndModem() throws Exception {
		ParamEditDlg dlg = start(AltusIOTask.PARAMEDITOR_TASK, ParamEditDlg.class);
		fromRecorder(dlg);
		ParamEditor ed = open(dlg, "Station");
		assertEquals("ST01", row(ed, "Station ID").getCurrentVal());
		set(row(ed, "Station ID"), "ST02");
		set(row(ed, "IRIG Type"), "IRIG-H");
		close(ed, "Ok");
		ed = open(dlg, "Modem");
		assertTrue(row(ed, "Auto Call / Answer") instanceof TitleParamWidget);
		assertEquals("false", row(ed, "Auto-Answer Mode").getCurrentVal());
		set(row(ed, "Auto-Answer Mode"), "true");
		close(ed, "Ok");
		toRecorder(dlg);
		fromRecorder(dlg);
		ed = open(dlg, "Station");
		assertEquals("ST02", row(ed, "Station ID").getCurrentVal());
		assertEquals("IRIG-H", row(ed, "IRIG Type").getCurrentVal());
		close(ed, "Cancel");
		ed = open(dlg, "Modem");
		assertEquals("true", row(ed, "Auto-Answer Mode").getCurrentVal());
		assertEquals("false", row(ed, "Battery Low").getCurrentVal());
		close(ed, "Cancel");
	}

	/** A channel's stored STA length of 1.4 s shows as that choice. */
	@Test
	public void paramEditorShowsStaLength() throws Exception {
		AltusStandin standin = new AltusStandin(tmp.getRoot());
		standin.parms.setChannelTriggerType(1, 1);
		standin.parms.setChannelSTALength(14, 1);
		cfg = AltusFileBrowserTest.digitizer(standin, "altustools", "");
		ParamEditDlg dlg = start(AltusIOTask.PARAMEDITOR_TASK, ParamEditDlg.class);
		fromRecorder(dlg);
		ParamEditor ed = open(dlg, "Triggering");
		assertEquals("1.4", row(ed, "STA Length").getCurrentVal());
		close(ed, "Cancel");
	}

	/** A new sensor editor sends on the recorder's parameters, loaded From File as To File saved them. */
	@Test
	public void sensorEditorWritesChannelGain() throws Exception {
		AltusParms saved = new AltusStandin(tmp.getRoot()).parms;
		File par = tmp.newFile("altus.par");
		Files.write(par.toPath(), Arrays.copyOf(saved.getBuf(), saved.getHeaderSize()));
		SensorEditDlg dlg = start(AltusIOTask.SENSOREDITOR_TASK, SensorEditDlg.class);
		final AbstractButton channels = button(dlg, "Channels");
		click(button(dlg, "From File"));
		choose(par);
		until(() -> channels.isEnabled(), "the file's parameters");
		ParamEditor ed = open(dlg, "Channels");
		ParamWidget type = row(ed, "Sensor Type");
		assertTrue(type instanceof ReadOnlyParamWidget && !((JTextField)type.getComponent()).isEditable());
		assertEquals("1", row(ed, "Gain").getCurrentVal());
		set(row(ed, "Gain"), "4");
		close(ed, "Ok");
		toRecorder(dlg);
		fromRecorder(dlg);
		ed = open(dlg, "Channels");
		assertEquals("4", row(ed, "Gain").getCurrentVal());
		close(ed, "Cancel");
	}

	@Test
	public void terminalAnswersAfterStatus() throws Exception {
		final StatusDlg status = start(AltusIOTask.STATUS_TASK, StatusDlg.class);
		until(() -> status.refreshButton.isEnabled(), "status");
		click(status.closeButton);
		task.join(10000);
		assertFalse(task.isAlive());
		final JTextArea text = (JTextArea)AnswerDialogs.all(start(AltusIOTask.TERMINAL_TASK, AltusTerminalDialog.class)).stream()
				.filter(k -> k instanceof JTextArea).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			for (char c : "\\\\\\\n".toCharArray())
				text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		});
		until(() -> text.getText().contains("* "), "the terminal's prompt");
	}

	/** From Recorder, until the header is loaded (the category buttons enabled). */
	static void fromRecorder(ParamEditDlg dlg) throws Exception {
		final AbstractButton from = button(dlg, "From Recorder"), channels = button(dlg, "Channels");
		SwingUtilities.invokeAndWait(() -> from.doClick());
		until(() -> channels.isEnabled(), "the recorder's parameters");
	}

	/** To Recorder, until the changes are written (the unsaved-changes note cleared). */
	static void toRecorder(final ParamEditDlg dlg) throws Exception {
		until(() -> unsaved(dlg), "the unsaved-changes note");
		click(button(dlg, "To Recorder"));
		until(() -> !unsaved(dlg), "the write to the recorder");
	}

	static boolean unsaved(ParamEditDlg dlg) {
		for (Component k : AnswerDialogs.all(dlg))
			if (k instanceof JLabel && "Unsaved changes made".equals(((JLabel)k).getText()))
				return true;
		return false;
	}

	/** Presses a category button and returns the form it opens. */
	static ParamEditor open(ParamEditDlg dlg, String category) throws Exception {
		click(button(dlg, category));
		return showing(ParamEditor.class);
	}

	static void close(final ParamEditor ed, String button) throws Exception {
		click(button(ed, button));
		until(() -> !ed.isShowing(), "the form to close");
	}

	static ParamWidget row(ParamEditor ed, String prompt) {
		for (Component k : AnswerDialogs.all(ed))
			if (k instanceof ParamWidget && prompt.equals(((ParamWidget)k).getPrompt()))
				return (ParamWidget)k;
		throw new AssertionError("no row " + prompt);
	}

	/** Enters v as the user would: typed, picked from the list or (un)checked. */
	static void set(final ParamWidget w, final String v) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Component c = w.getComponent();
			if (c instanceof JTextField)
				((JTextField)c).setText(v);
			else if (c instanceof JComboBox)
				((JComboBox)c).setSelectedItem(v);
			else
				((JCheckBox)c).setSelected(v.equals("true"));
		});
	}

	/** Picks f in the file chooser that shows. */
	static void choose(final File f) throws Exception {
		final JFileChooser[] c = new JFileChooser[1];
		until(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (Component k : AnswerDialogs.all(w))
						if (k instanceof JFileChooser)
							c[0] = (JFileChooser)k;
			return c[0] != null;
		}, "the file chooser");
		SwingUtilities.invokeLater(() -> {
			c[0].setSelectedFile(f);
			c[0].approveSelection();
		});
	}

	static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static AbstractButton button(Container c, String text) {
		for (Component k : AnswerDialogs.all(c))
			if (k instanceof AbstractButton && text.equals(((AbstractButton)k).getText()))
				return (AbstractButton)k;
		throw new AssertionError("no button " + text);
	}

	static <T extends Window> T showing(Class<T> type) throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
		throw new AssertionError("no " + type.getSimpleName() + " window");
	}

	static void until(BooleanSupplier c, String what) throws Exception {
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue("no " + what, c.getAsBoolean());
	}
}
