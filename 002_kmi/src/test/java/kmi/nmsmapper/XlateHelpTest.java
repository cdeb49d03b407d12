package kmi.nmsmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/**
 * XlateHelp: a message file opened with Open lists its messages; a character from the grid's
 * second page goes in at the caret, and moving to another message saves the edit to the file.
 */
public class XlateHelpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openEditWithGridAndSave() throws Exception {
        File f = tmp.newFile("german.cfg");
        ConfigFile msgs = new ConfigFile(f.getPath());
        msgs.setValue("Green", "Grn");
        msgs.setValue("Door", "Tr");
        XlateHelp.main(new String[0]);
        XlateHelpFrame frame = GuiJob.frame(XlateHelpFrame.class);
        GuiJob.answer(f.getPath().replace(".cfg", ""));
        frame.openButton_actionPerformed(null);
        assertEquals(2, frame.msgSelect.getItemCount());
        int green = frame.msgSelect.getItemAt(0).equals("Green") ? 0 : 1;
        frame.msgSelect.setSelectedIndex(green);
        assertEquals("Grn", frame.xlatedMsg.getText());
        frame.xlatedMsg.getCaret().setDot(2);
        frame.plusButton_actionPerformed(null);
        assertEquals(0x100, frame.charBase);
        frame.minusButton_actionPerformed(null);
        frame.gridButton_actionPerformed(null, 0xFC);
        assertEquals("Gr\u00fcn", frame.xlatedMsg.getText());
        frame.msgSelect.setSelectedIndex(1 - green);
        assertEquals("Tr", frame.xlatedMsg.getText());
        ConfigFile saved = new ConfigFile(f.getPath());
        saved.read();
        assertEquals("Gr\u00fcn", saved.getValue("Green"));
        GuiJob.answer();
        frame.aboutButton_actionPerformed(null);
        assertTrue(GuiJob.seen.toString(), GuiJob.seen.toString().contains("KMI Translation Help System - v0.001"));
        frame.dispose();
    }
}
