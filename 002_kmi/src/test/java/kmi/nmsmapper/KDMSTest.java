package kmi.nmsmapper;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/**
 * KDMS: the Setup dialog saves the template, index database and document root; Run builds the
 * index document from the template: a heading per category, the newest file of each document
 * number linked, and a note for a document that is not found.
 */
public class KDMSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setupAndRunIndex() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "template.rtf").toPath(), ("{\\rtf1 XxxTitle\n\nXxxCategory\nXxxFileLink datafield\n"
            + "XxxLinkTitle XxxDocTitle\nXxxAbstract\nXxxNote}\n").getBytes());
        ConfigFile db = new ConfigFile(new File(dir, "index.cfg").getPath());
        db.setValue("IndexCount", "1");
        db.setValue("IndexName0", "Manuals");
        db.setValue("IndexFile0", new File(dir, "manuals.cfg").getPath());
        db.setValue("TypeCount", "1");
        db.setValue("TypeDescr0", "DOC;Word Document");
        db.setValue("CategoryCount", "1");
        db.setValue("CategoryDescr0", "Guides");
        ConfigFile docs = new ConfigFile(new File(dir, "manuals.cfg").getPath());
        docs.setValue("DocumentCount", "2");
        docs.setValue("DocumentTitle0", "Install Guide");
        docs.setValue("DocumentNumber0", "D100");
        docs.setValue("DocumentAbstract0", "How to install");
        docs.setValue("DocumentTitle1", "Lost Guide");
        docs.setValue("DocumentNumber1", "D999");
        File root = new File(dir, "docs/sub");
        root.mkdirs();
        new File(root, "D100-revA.doc").createNewFile();
        new File(root, "D100-revA.doc").setLastModified(1000000000000L);
        new File(root, "D100-revB.doc").createNewFile();
        String out = GuiJob.run(dir, KDMSTest.class, dir.getPath());
        assertTrue(out, new File(dir, "KDMSIndex.rtf").exists());
        String rtf = new String(Files.readAllBytes(new File(dir, "KDMSIndex.rtf").toPath()));
        assertTrue(out, new String(Files.readAllBytes(new File(dir, "C:\\KDMSConfig.ini").toPath())).contains("IndexDatabase=index.cfg"));
        assertTrue(rtf, rtf.startsWith("{\\rtf1 ManualsGuides" + new File(root, "D100-revB.doc").getPath() + " ignoreD100 Install GuideHow to installNote: "));
        assertTrue(out, out.contains("Could not find Lost Guide (D999)"));
    }

    /** Child JVM: runs in the test folder. */
    public static void main(String[] args) throws Exception {
        KDMS.main(new String[] { "edit" });
        KDMSFrame f = GuiJob.frame(KDMSFrame.class);
        KDMSSetupDlg dlg = new KDMSSetupDlg(f);
        dlg.indexTemplate.setText("template.rtf");
        dlg.indexDatabase.setText("index.cfg");
        dlg.documentRoot.setText(args[0] + "/docs");
        dlg.msWord.setText("true");
        dlg.okButton_actionPerformed(null);
        KDMSIndexDlg._updateNeeded = true;
        KDMSIndexDlg.readParams();
        f.updateIndexSelection(0);
        GuiJob.answer();
        f.runButton_actionPerformed(null);
        GuiJob.done();
    }
}
