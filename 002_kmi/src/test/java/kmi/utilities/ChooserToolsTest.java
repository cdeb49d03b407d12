/*
 * Each test writes its inputs under a fresh JUnit temporary folder, then runs one tool's main in a
 * child JVM through DialogAnswers.run, with that folder as working folder and home. The answers
 * array feeds the tool's choosers and prompts in the order it opens them. Results are checked in
 * three places: the files the tool writes, its captured output (which also carries the DIALOG log
 * lines and the exit code), and the config files it saves in that home folder. The tests share no
 * state.
 */
package kmi.utilities;

import static kmi.utilities.SmallToolsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;

/** The tools that take their files from choosers and prompts; a test plays the user. */
public class ChooserToolsTest {
    /**
     * The root is the child JVM's home, so config files such as MD5AppConfig.cfg or
     * EagleVOrcad.cfg are written directly in it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole file as UTF-8 so it can be compared exactly, including the CRLF endings
     * several tools write.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void filerenamerCopiesEveryFileToTheTarget() throws Exception {
        File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "b.dat"), "beta");
        // The first chooser gets the source folder and the second the target; out is passed as the
        // assertion message, so a failure shows the dialog log.
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.filerenamer",
            new String[] { src.getPath(), dst.getPath() });
        assertEquals(out, "alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "b.dat")));
    }

    @Test
    public void csvmergerAppendsTheRisingRowsOfLaterSessions() throws Exception {
        File d1 = tmp.newFolder("s1"), d2 = tmp.newFolder("s2");
        write(new File(d1, "run_STA_HHZ.csv"), "Offset,v\n100,1\n120,2\n");
        write(new File(d2, "run2_STA_HHZ.csv"), "Offset,v\n110,9\n130,3\n");
        write(new File(d2, "run2_OTH_HHZ.csv"), "Offset,v\n500,7\n");
        // The third answer, "cancel", declines whatever the tool asks after the two folders. In
        // the expected merge, 110 from the later session is dropped because it is not above 120,
        // 130 is kept, and every line ends in CRLF.
        DialogAnswers.run(tmp.getRoot(), "kmi.utilities.csvmerger", new String[] { d1.getPath(), d2.getPath(), "cancel" });
        assertEquals("Offset,v\r\n100,1\r\n120,2\r\n130,3\r\n", read(new File(d1, "merged_HHZ.csv")));
    }

    @Test
    public void csvmergerRunAgainWritesTheSameMergedFile() throws Exception {
        File d1 = tmp.newFolder("s1"), d2 = tmp.newFolder("s2");
        write(new File(d1, "run_STA_HHZ.csv"), "Offset,v\n100,1\n120,2\n");
        write(new File(d2, "run2_STA_HHZ.csv"), "Offset,v\n130,3\n");
        // A second run finds the first run's merged_HHZ.csv in s1, but the assertions require the
        // same content and no merged_csv.csv.
        for (int i = 0; i < 2; i++)
            DialogAnswers.run(tmp.getRoot(), "kmi.utilities.csvmerger", new String[] { d1.getPath(), d2.getPath(), "cancel" });
        assertEquals("Offset,v\r\n100,1\r\n120,2\r\n130,3\r\n", read(new File(d1, "merged_HHZ.csv")));
        assertFalse(new File(d1, "merged_csv.csv").exists());
    }

    @Test
    public void csvcombinerKeepsCellMaximaPlusTheLargestPlaneAverage() throws Exception {
        File a = new File(tmp.getRoot(), "a.csv"), b = new File(tmp.getRoot(), "b.csv");
        write(a, "Offset,10,20\n-100,1.0,0.5\n0,0.2,3.0\n");
        write(b, "Offset,10,20\n-100,0.5,2.0\n0,0.4,0.1\n");
        // Two paths joined by '|' fill the multi-select chooser; the six values that follow answer
        // the prompts in order.
        DialogAnswers.run(tmp.getRoot(), "kmi.utilities.csvcombiner",
            new String[] { a.getPath() + "|" + b.getPath(), "32000", "33000", "5", "25", "0.1", "3" });
        String[] rows = read(new File(tmp.getRoot(), "merge_out.csv")).split("\r\n");
        assertEquals("Offset,10,20", rows[0]);
        // averages 1.175 and 0.75: the first is added, sums above 3 are clipped
        String[] r1 = rows[1].split(","), r2 = rows[2].split(",");
        // Per-file averages of all four cells: a is (1.0+0.5+0.2+3.0)/4 = 1.175 and b is
        // (0.5+2.0+0.4+0.1)/4 = 0.75. The larger one is added to each cell maximum:
        // max(1.0,0.5)+1.175 = 2.175, max(0.5,2.0)+1.175 = 3.175 clipped to 3, max(0.2,0.4)+1.175
        // = 1.575. Offsets -100 and 0 come out as 32768 plus the offset.
        assertEquals("32668", r1[0]);
        assertEquals(2.175, Double.parseDouble(r1[1]), 1e-9);
        assertEquals(3.0, Double.parseDouble(r1[2]), 0);
        assertEquals("32768", r2[0]);
        assertEquals(1.575, Double.parseDouble(r2[1]), 1e-9);
        assertEquals(3.0, Double.parseDouble(r2[2]), 0);
    }

    @Test
    public void configCRCStampsTheFileSoItsCheckPasses() throws Exception {
        File cfg = new File(tmp.getRoot(), "test.seq");
        write(cfg, "; a script\nSTEP=1\nSTEP=2\n");
        // The answers are the file, the date text and the version text; the CRC line is written at
        // the top, and crcCheck then returns null.
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.ConfigCRC", new String[] { cfg.getPath(), "2024/01/02", "v1.5" });
        assertTrue(out, read(cfg).startsWith(";CRC "));
        assertNull(FileUtil.crcCheck(cfg.getPath(), ";"));
        assertEquals("DATE: 2024/01/02, VER: v1.5", FileUtil.crcDateVer(cfg.getPath(), ";"));
        // a file that is gone gives the error dialog
        out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.ConfigCRC", new String[] { tmp.getRoot() + "/gone.seq", "2024/01/02", "v1" });
        assertTrue(out, out.contains("MESSAGE") && out.contains("gone.seq does not exist"));
    }

    /**
     * nameText alternates entry name and entry text; an odd count throws on nameText[i + 1]. The
     * text is encoded with the platform charset.
     */
    static void jar(File f, String... nameText) throws Exception {
        JarOutputStream j = new JarOutputStream(new FileOutputStream(f));
        for (int i = 0; i < nameText.length; i += 2) {
            j.putNextEntry(new ZipEntry(nameText[i]));
            j.write(nameText[i + 1].getBytes());
        }
        j.close();
    }

    @Test
    public void configCompareListsUniqueFilesAndDifferentValues() throws Exception {
        File j1 = new File(tmp.getRoot(), "one.jar"), j2 = new File(tmp.getRoot(), "two.jar");
        jar(j1, "a.cfg", "k1=1\nk2=2\nk3=3\n", "only1.cfg", "x=1\n");
        jar(j2, "a.cfg", "k1=1\nk2=20\nk4=4\n", "only2.cfg", "x=1\n");
        // Only a.cfg is shared: k1 is equal and so is not listed, k2 differs, and a key absent
        // from one jar prints as NULL.
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.ConfigCompare", new String[] { j1.getPath(), j2.getPath() });
        assertTrue(out, out.contains(j1 + " contains the unique file only1.cfg"));
        assertTrue(out, out.contains(j2 + " contains the unique file only2.cfg"));
        assertTrue(out, out.contains(j1 + "/a.cfg: k2=2\n" + j2 + "/a.cfg: k2=20\n"));
        assertTrue(out, out.contains(j1 + "/a.cfg: k3=3\n" + j2 + "/a.cfg: k3=NULL\n"));
        assertTrue(out, out.contains(j1 + "/a.cfg: k4=NULL\n" + j2 + "/a.cfg: k4=4\n"));
        assertFalse(out, out.contains("k1="));
        ConfigFile cf = new ConfigFile(new File(tmp.getRoot(), "ConfigCompare.cfg").getPath());
        cf.read();
        assertEquals(tmp.getRoot().getPath(), cf.getValue("LastDstPath"));
        // j2 is rewritten with j1's exact entries, so the second run finds no file or value
        // differences.
        jar(j2, "a.cfg", "k1=1\nk2=2\nk3=3\n", "only1.cfg", "x=1\n");
        out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.ConfigCompare", new String[] { j1.getPath(), j2.getPath() });
        assertTrue(out, out.contains("* The two configurations have the same files\n* No configuration differences found in any common file"));
    }

    @Test
    public void md5AppListsEveryFileWithItsChecksum() throws Exception {
        File d = tmp.newFolder("data");
        write(new File(d, "a.txt"), "abc");
        write(new File(d, "sub/b.txt"), "");
        // Files in subfolders are listed too, with paths relative to the chosen folder; the header
        // plus the two rows give 3 lines.
        DialogAnswers.run(tmp.getRoot(), "kmi.utilities.MD5App", new String[] { d.getPath() });
        String csv = read(new File(d, "MD5 Results.csv"));
        assertTrue(csv, csv.startsWith("File Name,Size(KB),Date,MD5 Value\n"));
        assertTrue(csv, csv.matches("(?s).*\n/a\\.txt,0,\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d,900150983cd24fb0d6963f7d28e17f72.*"));
        assertTrue(csv, csv.contains("/sub/b.txt,0,") && csv.contains(",d41d8cd98f00b204e9800998ecf8427e"));
        assertEquals(3, csv.split("\n").length);
        assertTrue(read(new File(tmp.getRoot(), "MD5AppConfig.cfg")).contains("CurrentDirectory=" + d.getPath()));
    }

    @Test
    public void eagleVOrcadPairsNetsByMembersAndPrintsTheRest() throws Exception {
        File e = new File(tmp.getRoot(), "e.net"), o = new File(tmp.getRoot(), "o.net");
        // Only the SIG nets differ, at U1 pin 5 against 6, and only they are printed; once the
        // ORCAD pin is changed to 5, the netlists match.
        write(e, "GND R1 2\n  C3 1\nVCC LED1 A\n  U1 L$4\nSIG R2 1\n  U1 5\n");
        write(o, "(\nGND\nC3,1\nR1,2\n)\n(\nPOWER\nLED1,1\nCN1,4\n)\n(\nSIG\nR2,1\nU1,6\n)\n");
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.EagleVOrcad", new String[] { e.getPath(), o.getPath() });
        assertTrue(out, out.contains("Eagle nets: 3\nORCAD nets: 3\n* The netlists DO NOT match\n"));
        assertTrue(out, out.contains(" Eagle SIG: R2-1, U1-5\n") && out.contains(" ORCAD SIG: R2-1, U1-6\n"));
        assertFalse(out, out.contains("GND") || out.contains("VCC") || out.contains("POWER"));
        write(o, "(\nGND\nC3,1\nR1,2\n)\n(\nPOWER\nLED1,1\nCN1,4\n)\n(\nSIG\nR2,1\nU1,5\n)\n");
        out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.EagleVOrcad", new String[] { e.getPath(), o.getPath() });
        assertTrue(out, out.contains("* The netlists match"));
        assertTrue(read(new File(tmp.getRoot(), "EagleVOrcad.cfg")).contains("LastOrcadPath="));
    }

    @Test
    public void etna2regtestPrintsTheSumAndItsMD5() throws Exception {
        File f = new File(tmp.getRoot(), "etna2regtest.txt");
        // The expected sum joins KUID1 with the A and B lines, leaving out the blank line and
        // KAUTH; the test hashes that same string with MD5, two lowercase hex digits a byte.
        write(f, "KUID1\n\nKAUTH=abc\nA=1\nB=2\n");
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.Etna2regtest", new String[] { f.getPath() });
        StringBuffer md5 = new StringBuffer();
        for (byte x : MessageDigest.getInstance("MD5").digest("KUID1A=1B=2".getBytes()))
            md5.append(String.format("%02x", x));
        assertTrue(out, out.contains("KUID=KUID1\nKAUTH=abc\nauthSum=KUID1A=1B=2\nNew Auth=" + md5 + "\n"));
    }
}
