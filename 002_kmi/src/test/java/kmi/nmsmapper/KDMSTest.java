package kmi.nmsmapper;

import static org.junit.Assert.assertEquals;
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
 * number linked, and a note for a document that is not found. A document added in the Docs dialog
 * (root chosen with Browse) is saved to the index file and found by the next run. The Index
 * dialog adds an index with a newly created index file, and a category, to the index database.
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
        new File(dir, "docs/field").mkdirs();
        new File(dir, "docs/field/F7.doc").createNewFile();
        String out = GuiJob.run(dir, KDMSTest.class, dir.getPath());
        assertTrue(out, new File(dir, "KDMSIndex.rtf").exists());
        String rtf = new String(Files.readAllBytes(new File(dir, "KDMSIndex.rtf").toPath()));
        assertTrue(out, new String(Files.readAllBytes(new File(dir, "C:\\KDMSConfig.ini").toPath())).contains("IndexDatabase=index.cfg"));
        assertTrue(rtf, rtf.startsWith("{\\rtf1 ManualsGuides" + new File(dir, "docs/field/F7.doc").getPath() + " ignoreF7 Field ManualOut there"
            + new File(root, "D100-revB.doc").getPath() + " ignoreD100 Install GuideHow to installNote: "));
        assertTrue(out, out.contains("Could not find Lost Guide (D999)"));
        assertTrue(out, cfgText(new File(dir, "standin.log")).contains("WINWORD.EXE " + new File(dir, "KDMSIndex.rtf").getPath()));
        assertTrue(out, out.contains("Document Management System - v0.003"));
        ConfigFile indexes = new ConfigFile(new File(dir, "index.cfg").getPath());
        indexes.read();
        assertEquals("2", indexes.getValue("IndexCount"));
        assertEquals("Reports", indexes.getValue("IndexName1"));
        assertEquals(new File(dir, "reports.cfg").getPath(), indexes.getValue("IndexFile1"));
        assertEquals("Test Report", indexes.getValue("CategoryDescr1"));
        assertTrue(new File(dir, "reports.cfg").exists());
        assertTrue(cfgText(new File(dir, "manuals.cfg")), cfgText(new File(dir, "manuals.cfg")).contains("DocumentCount=3"));
    }

    /** The Docs dialog opened while the index file can't be read: OK then leaves the file's documents. */
    @Test
    public void docsOpenedOnAnUnreadableIndexKeepTheDocuments() throws Exception {
        File dir = tmp.getRoot();
        ConfigFile db = new ConfigFile(new File(dir, "index.cfg").getPath());
        db.setValue("IndexCount", "1");
        db.setValue("IndexName0", "Manuals");
        db.setValue("IndexFile0", new File(dir, "manuals.cfg").getPath());
        ConfigFile docs = new ConfigFile(new File(dir, "manuals.cfg").getPath());
        docs.setValue("DocumentCount", "1");
        docs.setValue("DocumentTitle0", "Install Guide");
        String out = GuiJob.run(dir, KDMSTest.class, dir.getPath(), "unreadable");
        assertTrue(out, cfgText(new File(dir, "manuals.cfg")).contains("DocumentCount=1"));
        assertTrue(out, out.contains("Can't read index file"));
    }

    static String cfgText(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Child JVM: runs in the test folder. */
    public static void main(String[] args) throws Exception {
        KDMS.main(new String[] { "edit" });
        KDMSFrame f = GuiJob.frame(KDMSFrame.class);
        KDMSSetupDlg dlg = new KDMSSetupDlg(f);
        if (args.length > 1) {
            // the index file is a folder while the dialog opens, then the file again when OK is pressed
            dlg.indexDatabase.setText("index.cfg");
            dlg.okButton_actionPerformed(null);
            KDMSIndexDlg._updateNeeded = true;
            KDMSIndexDlg.readParams();
            File index = new File(args[0], "manuals.cfg"), kept = new File(args[0], "manuals.kept");
            index.renameTo(kept);
            index.mkdir();
            GuiJob.answer();
            KDMSDocsDlg docs = new KDMSDocsDlg(f, 0);
            index.delete();
            kept.renameTo(index);
            docs.okButton.doClick();
            GuiJob.done();
        }
        dlg.indexTemplate.setText("template.rtf");
        dlg.indexDatabase.setText("index.cfg");
        dlg.documentRoot.setText(args[0] + "/docs");
        dlg.msWord.setText("WINWORD.EXE");
        dlg.okButton_actionPerformed(null);
        KDMSIndexDlg._updateNeeded = true;
        KDMSIndexDlg.readParams();
        f.updateIndexSelection(0);
        // Docs: a document added, its root browsed to, number and abstract typed, saved with OK
        KDMSDocsDlg docs = new KDMSDocsDlg(f, 0);
        GuiJob.answer("Field Manual", args[0] + "/docs/field");
        docs.documentAdd_actionPerformed(null);
        docs.documentRootBrowseButton_actionPerformed(null);
        docs.documentNumber.setText("F7");
        docs.documentAbstract.setText("Out there");
        docs.okButton_actionPerformed(null);
        f.runButton_actionPerformed(null);
        f.aboutButton_actionPerformed(null);
        // Index: a new index with a new (created) index file, and a new category, saved with OK
        KDMSIndexDlg index = new KDMSIndexDlg(f);
        GuiJob.answer("Reports", args[0] + "/reports.cfg", "yes", "Test Report");
        index.indexAdd_actionPerformed(null);
        index.indexFileBrowseButton_actionPerformed(null);
        index.categoryAdd_actionPerformed(null);
        index.okButton_actionPerformed(null);
        GuiJob.done();
    }
}
