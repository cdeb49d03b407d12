package kmi.nmsmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.guiutil.KGraphicPanel;
import kmi.utilities.EvtFiles;

/**
 * KGraphicTest: index 0 loads the first two channels of an EVT file into the two graphic panels
 * (time data at the file's rate); index 1 zooms both in on X by 10 samples a side.
 */
public class KGraphicTestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopAnswering() {
        GuiJob.stop();
    }

    @Test
    public void loadEvtAndZoom() throws Exception {
        File evt = EvtFiles.write(tmp.newFile("two.evt"), "STA", 100, EvtFiles.counts(2, 200));
        KGraphicTest.main(new String[0]);
        KGraphicTestFrame frame = GuiJob.frame(KGraphicTestFrame.class);
        GuiJob.answer(evt.getPath());
        frame.indexSelect.setSelectedIndex(0);
        frame.runButton_actionPerformed(null);
        assertEquals(100.0, frame.testArea1.getSps(), 0);
        assertEquals(200, frame.testArea2.dataSet(0).points());
        assertEquals(0.0, frame.testArea1.getLeft(), 0);
        assertEquals(200.0, frame.testArea1.getRight(), 0);
        frame.indexSelect.setSelectedIndex(1);
        frame.runButton_actionPerformed(null);
        assertEquals(10.0, frame.testArea2.getLeft(), 0);
        assertEquals(190.0, frame.testArea2.getRight(), 0);
        GuiJob.answer();
        frame.aboutButton_actionPerformed(null);
        assertTrue(GuiJob.seen.toString(), GuiJob.seen.toString().contains("ACME Graphic Panel Test - v0.001"));
        frame.dispose();
    }

    @Test
    public void dragOnLogPlotLeavesTheView() throws Exception {
        File evt = EvtFiles.write(tmp.newFile("two.evt"), "STA", 100, EvtFiles.counts(2, 200));
        KGraphicTest.main(new String[0]);
        KGraphicTestFrame frame = GuiJob.frame(KGraphicTestFrame.class);
        GuiJob.answer(evt.getPath());
        // basic plot (zoom on), log Y, autoscale log Y
        for (int i : new int[] { 0, 16, 17 })
            run(frame, i);
        KGraphicPanel p = frame.testArea1;
        p.paintComponent(new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
        // zoom acts on linear axes only: a drag on the log plot changes nothing
        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, p.getWidth() / 4, p.getHeight() / 4, 1, false, MouseEvent.BUTTON1));
        p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, p.getWidth() / 2, p.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
        run(frame, 16); // log Y off again (the frame keeps it in a static)
        assertEquals(0.0, p.getLeft(), 0);
        assertEquals(200.0, p.getRight(), 0);
        frame.dispose();
    }

    private static void run(KGraphicTestFrame frame, int index) {
        frame.indexSelect.setSelectedIndex(index);
        frame.runButton_actionPerformed(null);
    }
}
