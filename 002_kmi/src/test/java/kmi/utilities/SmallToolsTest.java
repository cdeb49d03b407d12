package kmi.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.StrCrypt;

/** The small command-line tools, each started by its main as the README says. */
public class SmallToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void cfgextractPrintsTheNamedKeyOfEveryThreePartConfig() throws Exception {
        File d = tmp.getRoot();
        write(new File(d, "Site_a_b.cfg"), "HDR_S_X_NAME=5\nHDR_T_Y_NAME=7\nOTHER_S_X_NAME=1\nHDR_S_X_AGE=3\nHDR_S_NAME=9\n");
        write(new File(d, "two_parts.cfg"), "HDR_S_X_NAME=8\n");
        String out = DialogAnswers.run(d, "kmi.utilities.cfgextract", new String[0], "HDR", "NAME");
        assertTrue(out, out.contains("site HDR_S NAME 5\n"));
        assertTrue(out, out.contains("site HDR_T NAME 7\n"));
        assertFalse(out, out.contains(" 8") || out.contains(" 1\n") || out.contains(" 3\n") || out.contains(" 9\n"));
    }

    @Test
    public void btestPrintsTheCosineAndTheWholeGeneratorCycle() throws Exception {
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.btest", new String[0]);
        assertTrue(out, out.contains("Corr: 0.1529"));
        assertTrue(out.contains("\n0: 8000\n"));
        assertTrue(out, out.matches("(?s).*\n[0-9]+: 8000\n\nEXIT 0"));
    }

    @Test
    public void icobiPwdPrintsTheEncryptedPasswordOfThisHour() throws Exception {
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.icobiPwd", new String[0]);
        String line = out.substring(out.indexOf("Password: ") + 10).split("\n")[0].trim();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long h = c.get(Calendar.YEAR) * 1000000L + (c.get(Calendar.MONTH) + 1) * 10000 + c.get(Calendar.DATE) * 100 + c.get(Calendar.HOUR_OF_DAY);
        String got = StrCrypt.decrypt(line);
        // the run may have been in the hour before this one
        boolean ok = false;
        for (long hh : new long[] { h, h - 1 })
            ok |= ("" + (((hh * hh) % 100000000) ^ 0xb925e66dL)).equals(got);
        assertTrue(out, ok);
    }

    @Test
    public void ddtestPrintsExtendedPrecisionResults() throws Exception {
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.ddtest", new String[0]);
        assertTrue(out.contains("\n12\t12\t24\n"));
        assertTrue(out.contains("\n12\t12\t144\n"));
        assertTrue(out.contains("\n2\t1.41421356237309504880168872420"));
        assertTrue(out.contains("\n3\t1\ttrue\n"));
        assertTrue(out.contains("\n2\t0.69314718055994530941723212145"));
        assertTrue(out.contains("\n2\t0.30102999566398119521373889472"));
    }

    @Test
    public void iftestTakesTheOutsideAddressFromTheHelperProgram() throws Exception {
        File helper = new File(tmp.getRoot(), "kmiipaddr_" + System.getProperty("os.name"));
        write(helper, "#!/bin/sh\necho 127.0.0.9\n");
        helper.setExecutable(true);
        String out = DialogAnswers.run(tmp.getRoot(), "kmi.utilities.iftest", new String[0]);
        assertTrue(out, out.contains("Outside: 127.0.0.9"));
        assertTrue(out, out.contains("Inside: "));
    }

    @Test
    public void backupreviewMergesLogsIntoTheHistory() throws Exception {
        File d = tmp.getRoot();
        File logs = new File(d, "logs");
        write(new File(logs, "old.log"), "Server - jdoe\nBackup of \"\\\\PC1\\docs\"\nBackup completed on 1/1/2020\n");
        write(new File(logs, "new.log"), "Server - jdoe\nBackup of \"\\\\PC1\\docs\"\nBackup completed on 2/2/2020\n"
            + "Server - ann\nBackup of \"D:\\mail\"\nBackup completed on\u0000 2/3/2020\nServer - tom\nBackup of \"x\"\nBackup completed on 2/4/2020\n");
        new File(logs, "old.log").setLastModified(1000000000000L);
        write(new File(logs, "skip.txt"), "Server - zed\nBackup of \"x\"\nBackup completed on 9/9/2020\n");
        write(new File(d, "aliases"), "PC1~Pat Smith\nann~Ann Lee\ntom~toss\n");
        write(new File(d, "hist"), "bob|share|12/12/2019\n");
        String out = DialogAnswers.run(d, "kmi.utilities.backupreview", new String[0],
            logs.getPath(), ".log", new File(d, "aliases").getPath(), new File(d, "hist").getPath());
        assertTrue(out, out.contains("Based on backups of "));
        assertTrue(out, out.indexOf("Ann Lee") < out.indexOf("Pat Smith") && out.indexOf("Pat Smith") < out.indexOf("bob"));
        assertTrue(out, out.contains("2/2/2020") && !out.contains("1/1/2020") && out.contains("2/3/2020"));
        assertFalse(out, out.contains("toss") || out.contains("9/9/2020"));
        String hist = new String(Files.readAllBytes(new File(d, "hist").toPath()));
        assertTrue(hist, hist.contains("PC1|\\\\PC1\\docs|2/2/2020") && hist.contains("bob|share|12/12/2019")
            && hist.contains("tom|x|2/4/2020") && hist.contains("ann|D:\\mail|2/3/2020"));
    }

    @Test
    public void backupreviewKeepsMoreThan80SessionsOfAUser() throws Exception {
        File d = tmp.getRoot();
        StringBuilder log = new StringBuilder("Server - jdoe\n");
        for (int i = 0; i < 81; i++)
            log.append("Backup of \"s" + i + "\"\nBackup completed on 1/1/2020\n");
        write(new File(d, "logs/a.log"), log.toString());
        write(new File(d, "aliases"), "");
        String out = DialogAnswers.run(d, "kmi.utilities.backupreview", new String[0],
            new File(d, "logs").getPath(), ".log", new File(d, "aliases").getPath(), new File(d, "hist").getPath());
        assertTrue(out, out.contains("    s80 "));
        String hist = new String(Files.readAllBytes(new File(d, "hist").toPath()));
        assertTrue(hist, hist.contains("jdoe|s0|1/1/2020") && hist.contains("jdoe|s80|1/1/2020"));
    }
}
