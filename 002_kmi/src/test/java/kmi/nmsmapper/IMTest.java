package kmi.nmsmapper;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/**
 * IM as its users start it: the Setup dialog saves the name, the discovery finds the peers that
 * answer on the discovery port (here this IM itself, whose address file names 127.0.0.2 so its own
 * packets from 127.0.0.1 count as a peer's) and a line typed to a peer is sent and shown as received,
 * with the shipped sound.wav played.
 */
public class IMTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setupDiscoverySendAndClear() throws Exception {
        File dir = tmp.getRoot();
        File ip = new File(dir, "kmiipaddr_" + System.getProperty("os.name"));
        Files.write(ip.toPath(), "#!/bin/sh\necho 127.0.0.2\n".getBytes());
        ip.setExecutable(true);
        ConfigFile cfg = new ConfigFile(new File(dir, "IMConfig.ini").getPath());
        cfg.setValue("MyName", "Ann");
        cfg.setValue("DiscoveryPort", "" + freePort());
        cfg.setValue("MessagePort", "" + freePort());
        Files.copy(new File("im/sound.wav").toPath(), new File(dir, "sound.wav").toPath());
        String out = GuiJob.run(dir, IMTest.class);
        assertTrue(out, out.contains("CONFIG MyName=Ann Smith"));
        assertTrue(out, out.contains("PEER Ann"));
        assertTrue(out, out.contains("SENT+RECEIVED 2"));
        // the sound is found and read (a machine without a sound device only logs that it has none)
        assertTrue(out, !out.contains("FileNotFoundException") && !out.contains("UnsupportedAudioFileException"));
        assertTrue(out, out.contains("QUESTION Toss it all?: Do you really want to delete the messages? <- yes"));
        assertTrue(out, out.contains("CLEARED []"));
        assertTrue(out, out.contains("IM System - v0.001"));
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** Child JVM: runs in the test folder. */
    public static void main(String[] args) throws Exception {
        IM.main(new String[] { "Ann Smith" });
        final IMFrame f = GuiJob.frame(IMFrame.class);
        // Setup, as the Setup button opens it (with the user's name), saved with OK
        IMSetupDlg dlg = new IMSetupDlg(f, "Ann Smith");
        dlg.okButton_actionPerformed(null);
        ConfigFile cfg = new ConfigFile("IMConfig.ini");
        cfg.read();
        System.out.println("CONFIG MyName=" + cfg.getValue("MyName"));
        for (int i = 0; i < 150 && f.userSelect.getSelectedItem() == null; i++)
            Thread.sleep(100);
        System.out.println("PEER " + f.userSelect.getSelectedItem());
        f.textField.setText("hello");
        f.textField_actionPerformed(null);
        int n = 0;
        for (int i = 0; i < 150 && n < 2; i++, Thread.sleep(100))
            n = f.textArea.getText().split("Ann Smith: hello", -1).length - 1;
        System.out.println("SENT+RECEIVED " + n);
        GuiJob.answer("yes");
        f.aboutButton_actionPerformed(null);
        f.clearButton_actionPerformed(null);
        System.out.println("CLEARED [" + f.textArea.getText().trim() + "]");
        GuiJob.done();
    }
}
