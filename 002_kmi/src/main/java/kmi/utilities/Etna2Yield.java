/*
 * Builds a yield report from test logs: the user picks a parent directory, each subdirectory in it
 * is read as one fixture's results, and every plain file inside is read as one unit's log. A
 * prescan over all subdirectories records which unit names passed anywhere and, for every
 * non-passing file name, its newest modification time. The second pass counts each directory's
 * passes and failures against those records. Counts, yield percentages and failures grouped by
 * test name go to results.txt in the parent directory, and cancelling the chooser or any
 * IOException ends the program through System.exit(0).
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.tools.Misc;

public class Etna2Yield {
    /**
     * A log counts as a pass only if its "Elapsed secs" value is at least this. A log with no such
     * line keeps elapsed at 0, so it never passes and is reported as aborted.
     */
    static final int MIN_ELAPSED = 180;    // min elapsed secs for valid TF file

    /*
      Assumptions:

      1. Data is organized into separate directories for each board configuration
      2. Directories are all in a single parent directory
    */
    public Etna2Yield( String [] args )
    {
        String parentDir = null;

        System.out.println("Etna2Yield v1.0");

  	JFileChooser fc = new JFileChooser(".");

        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Select parent Etna2 result directory");
        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            // The separator is appended here so later concatenations such as parentDir +
            // "results.txt" land inside the chosen directory.
            parentDir = fc.getSelectedFile().getAbsolutePath() + File.separator;
        }
        else
            System.exit(0);
        int count = 0;
        File directory = new File(parentDir);
        // Only directories among these entries are read; plain files at the top level, including
        // an earlier results.txt, are skipped in both passes.
        File[] list = directory.listFiles();
        Vector dirs = new Vector();

        if (list.length > 0) {
            if (parentDir.endsWith(File.separator) == false) {
                parentDir += File.separator;
            }
            for (int x = 0; x < list.length; x++) {
                if (list[x].isDirectory()) {
                    dirs.add(list[x].getName());
                    count++;
                }
            }
        }
        String[] boardDs= new String[count];

        for (int x = 0; x < count; x++) {
            boardDs[x] = (String)dirs.get(x);
        }
        // Prescan for boards that passed, and for failed or aborted files that may be overwritten by a later result

        Vector complete = new Vector();
        // abortNameList and abortDateList are parallel: the same index holds a non-passing file's
        // full name and the newest lastModified seen for that name in any subdirectory. complete
        // holds the unit names of passing logs, taken as the file name up to the first '-' or '.'.
        Vector abortNameList = new Vector();
        Vector abortDateList = new Vector();
        // count is the number of subdirectories, each taken as one fixture.
        System.out.println("Found " + count + " TFs");

        // Gather a list of names of failed or aborted files and their latest dates. Later on, a failed or
        // aborted file whose date does not match the latest recorded date is left out of the results.

        if (list.length > 0) {
            if (parentDir.endsWith(File.separator) == false) {
                parentDir += File.separator;
            }
            try {
                String s;
                int directories = 0;
                for (int x = 0; x < list.length; x++) {
                    if (list[x].isDirectory()) directories++;
                    else continue; // not our concern
                    // Nested directories inside a fixture directory are skipped; every other file
                    // is parsed as a log.
                    File[] testfiles = new File(list[x].getAbsolutePath()).listFiles();
                    for (int y = 0; y < testfiles.length; y++) {
                        if (testfiles[y].isDirectory() == false) {
                            boolean isPass = false;
                            int elapsed = 0;
                            BufferedReader breader = new BufferedReader(new FileReader(testfiles[y].getAbsolutePath()));
                            s = null;
                            while ((s = breader.readLine()) != null) {
                                // Lines of zero or one character carry nothing to match and are
                                // skipped.
                                if (s.length() <= 1)
                                    continue;
                                // indexOf > 0 requires FAIL after the first character. Setting
                                // isPass true here marks the log as failed, and the prescan stops
                                // reading at the first such line because the outcome is already
                                // settled.
                                if (s.startsWith("Test ") && s.indexOf("FAIL") > 0) {
                                    isPass = true;
                                    break;
                                }
                                if (s.startsWith("Elapsed secs")) {
                                    StringTokenizer elapstok = new StringTokenizer(s);
                                    // Only a line of exactly three whitespace-separated tokens is
                                    // used, e.g. "Elapsed secs 245" gives 245; a later matching
                                    // line overwrites an earlier one.
                                    if (elapstok.countTokens() == 3) {
                                        elapstok.nextToken();
                                        elapstok.nextToken();
                                        elapsed = Misc.atoi(elapstok.nextToken());
                                    }
                                }
                            }
                            // Not failed and ran long enough, so the unit name is recorded as
                            // having passed on some fixture.
                            if (isPass == false && elapsed >= MIN_ELAPSED) {
                                // we have a pass result
                                boolean found = false;
                                // Example: "B1234-run2.log" gives "B1234", so logs of the same
                                // unit with different suffixes or in different fixtures share one
                                // entry, matched case-insensitively without duplicates.
                                String tok = new StringTokenizer(testfiles[y].getName(), "-.").nextToken();
                                for (int w = 0; w < complete.size(); w++) {
                                    if (((String)complete.get(w)).equalsIgnoreCase(tok)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found == false) {
                                    complete.add(tok);
                                }
                            }
                            else {
                                // Failed or aborted logs are matched by full file name,
                                // case-insensitively, across all fixtures. Example: the same name
                                // dated 1000 in one directory and 2000 in another leaves 2000, so
                                // only the newest copy is counted later.
                                int find = -1;
                                for (int z = 0; z < abortNameList.size(); z++) {
                                    if (((String)abortNameList.get(z)).equalsIgnoreCase(testfiles[y].getName())) {
                                        find = z;
                                        break;
                                    }
                                }
                                if (find >= 0) {
                                    if (((Long)abortDateList.get(find)).longValue() < testfiles[y].lastModified()) {
                                        // replace old date with this one
                                        abortDateList.set(find, new Long(testfiles[y].lastModified()));
                                    }
                                }
                                else {
                                    abortNameList.add(testfiles[y].getName());
                                    abortDateList.add(new Long(testfiles[y].lastModified()));
                                }
                            }
                            breader.close();
                            breader = null;
                        }
                        else continue; // not our concnern
                    }
                }
            }
            catch (IOException ioe) {
                // Any read error ends the whole run before results.txt is opened.
                System.out.println("Prescan error: " + ioe.toString());
                System.exit(0);
            }
        }

        // Second pass: every log is recounted using the prescan lists, and the report is written.
        if (list.length > 0) {
            if (parentDir.endsWith(File.separator) == false) {
                parentDir += File.separator;
            }
            try {
                String s;
                int totalTested = 0;
                int totalPassed = 0;
                int totalFailed = 0;
                // Maps a test name, or "ABORTED", to a Vector of entries "<fixture dir> <log
                // text>" gathered from all fixtures; it feeds the TOTALS section.
                Hashtable failedTestList = new Hashtable();
                Vector test;
                // Opening results.txt replaces any earlier report in the parent directory.
                BufferedWriter writer = new BufferedWriter(new FileWriter(parentDir + "results.txt"));
                for (int x = 0; x < list.length; x++) {
                    if (list[x].isDirectory() == false) continue; // not our concern
                    System.out.println("Processing: " + list[x].getAbsolutePath());
                    writer.write("For " + list[x].getName());
                    writer.newLine();
                    int tested = 0;
                    int passed = 0;
                    int failed = 0;
                    int failedOnOtherFixtures = 0;
                    File[] testfiles = new File(list[x].getAbsolutePath()).listFiles();
                    for (int y = 0; y < testfiles.length; y++) {
                        if (testfiles[y].isDirectory() == false) {
                            boolean isPass = false;
                            int elapsed = 0;
                            BufferedReader breader = new BufferedReader(new FileReader(testfiles[y].getAbsolutePath()));
                            s = null;
                            // currentTest names the latest failing test so that a following ERR:
                            // line can rewrite that test's entry.
                            String currentTest = "";
                            while ((s = breader.readLine()) != null) {
                                if (s.length() <= 1)
                                    continue;
                                if (s.startsWith("Test ") && s.indexOf("FAIL") > 0) {
                                    isPass = true;
                                    // Splitting on space and colon, "Test TEST_RAM: FAIL" gives
                                    // currentTest "TEST_RAM". Unlike the prescan there is no
                                    // break, so every failing test in the log gets an entry and a
                                    // later Elapsed line is still read.
                                    StringTokenizer st = new StringTokenizer(s, " :");
                                    if (st.countTokens() >= 2) {
                                        st.nextToken(); // skip "Test" word
                                        currentTest = st.nextToken();
                                        test = (Vector)failedTestList.get(currentTest);
                                        if (test == null) {
                                            test = new Vector();
                                            failedTestList.put(currentTest, test);
                                        }
                                        test.add(list[x].getName() + " " + s);
                                    }
                                }
                                // Only for TEST_SOH: the entry just added for this log is replaced
                                // by the fixture name plus the ERR line without its first five
                                // characters, e.g. "ERR: no reply" becomes "<dir> no reply". The
                                // list is non-empty because currentTest becomes TEST_SOH only
                                // right after an add, and resetting it limits this to the first
                                // ERR line.
                                if (s.startsWith("ERR:") && currentTest.equals("TEST_SOH")) {
                                    test = (Vector)failedTestList.get(currentTest);
                                    int lastindex = test.size() - 1;
                                    test.remove(lastindex);
                                    test.add(list[x].getName() + " " + s.substring(5));
                                    currentTest = ""; // nullify
                                }
                                if (s.startsWith("Elapsed secs")) {
                                    StringTokenizer elapstok = new StringTokenizer(s);
                                    if (elapstok.countTokens() == 3) {
                                        elapstok.nextToken();
                                        elapstok.nextToken();
                                        elapsed = Misc.atoi(elapstok.nextToken());
                                    }
                                }
                            }
                            breader.close();
                            breader = null;
                            // The rule matches the prescan, so a log recorded as passed there is
                            // counted as passed here.
                            if (isPass == false && elapsed >= MIN_ELAPSED) { // pass
                                passed++;
                            }
                            else {
                                // A short run is filed under ABORTED even when it also logged a
                                // failing test, so such a log appears under both keys. The two
                                // padding words in the entry are the tokens the report skips,
                                // leaving "Aborted early".
                                if (elapsed < MIN_ELAPSED) {
                                    test = (Vector)failedTestList.get("ABORTED");
                                    if (test == null) {
                                        test = new Vector();
                                        failedTestList.put("ABORTED", test);
                                    }
                                    test.add(list[x].getName() + " ABORTED ABORTED Aborted early");
                                }
                                // A unit that passed in any fixture is tallied in
                                // failedOnOtherFixtures, and continue skips both failed++ and
                                // tested++, so it does not lower this fixture's yield. Its failure
                                // entries added above stay in failedTestList.
                                boolean found = false;
                                String tok = new StringTokenizer(testfiles[y].getName(), "-.").nextToken();
                                for (int z = 0; z < complete.size(); z++) {
                                    if (((String)complete.get(z)).equalsIgnoreCase(tok)) {
                                        found = true;
                                        break;
                                    }
                                }
                                // the board passed on another fixture, so don't count it here
                                if (found) {
                                    failedOnOtherFixtures++;
                                    continue; // get out ASAP
                                }
                                // This board did not pass on another fixture
                                int find = -1;
                                for (int z = 0; z < abortNameList.size(); z++) {
                                    if (((String)abortNameList.get(z)).equalsIgnoreCase(testfiles[y].getName())) {
                                        find = z;
                                        break;
                                    }
                                }

                                // If the file name is in the prescan lists, only the copy whose
                                // lastModified equals the newest recorded date is counted. Older
                                // copies of that name are skipped without counting as tested, and
                                // a name absent from the lists is reported but still counted as
                                // failed.
                                if (find >= 0) { // aborted file exists, check if date is same
                                    // If abort and date is same as abort date, then no other log file output
                                    // Now we have to count it in the result
                                    if (((Long)abortDateList.get(find)).longValue() == testfiles[y].lastModified()) {
                                        // it is in the result calc
                                    }
                                    else {
                                        // date abort is NOT the same for ..., so it was overwritten by other log info, so just go away
                                        continue;
                                    }
                                }
                                else {
                                    // no aborted file exists, not sure how to handle?
                                    System.out.println("Something wrong. " + testfiles[y].getName() + " not marked pass or fail");
                                }

                                // must have failed or aborted (an aborted one is already appended to list of failed tests for this host)
                                failed++;
                            }
                            // tested counts passes and counted failures only; logs skipped by
                            // continue are left out.
                            tested++;
                        }
                        else continue; // not our concnern
                    }
                    totalTested += tested;
                    totalPassed += passed;
                    totalFailed += failed;
                    // Integer division truncates: 7 passed of 9 gives 77%. Zero tested shows 0%
                    // instead of dividing by zero.
                    writer.write("" + passed + " passed out of " + tested + " units (" + (tested > 0 ? passed*100/tested : 0) + "% yield)");
                    writer.newLine();
                    writer.write("" + failedOnOtherFixtures + " passed on another fixture");
                    writer.newLine();
                    writer.write("----");
                    writer.newLine();
                    writer.newLine();
                }
                writer.write("TOTALS:");
                writer.newLine();
                // Hashtable key order is not defined, so the order of failure groups may differ
                // between runs.
                Enumeration fails = failedTestList.keys();
                while (fails.hasMoreElements()) {
                    String foo = (String)fails.nextElement();
                    test = (Vector)failedTestList.get(foo);
                    writer.write("" + test.size() + " failed due to " + foo);
                    writer.newLine();
                    for (int q = 0; q < test.size(); q++) {
                        // Each entry prints as the fixture name with a colon, then the rest of its
                        // tokens. Except for TEST_SOH, two tokens after it are dropped: "FixA Test
                        // TEST_RAM: FAIL 3" prints "FixA: FAIL 3", and an ABORTED entry prints
                        // "FixA: Aborted early". TEST_SOH entries keep every token, so an ERR
                        // replacement "FixA no reply" prints "FixA: no reply".
                        String x = (String)test.get(q);
                        StringTokenizer t = new StringTokenizer(x);
                        String res = t.nextToken() + ":";
                        if (foo.equals("TEST_SOH") == false) {
                            // skip the "Test" word and the test name
                            t.nextToken();
                            t.nextToken();
                        }
                        while (t.hasMoreTokens()) {
                            res += " " + t.nextToken();
                        }
                        writer.write("    "+res);
                        writer.newLine();
                    }
                }
                // The overall yield uses the same truncating formula over totals that leave out
                // skipped logs.
                writer.write("" + totalPassed + " passed out of " + totalTested + " units (" + (totalTested > 0 ? totalPassed*100/totalTested : 0) + "% yield)");
                writer.newLine();
                writer.close();
                writer = null;
            }
            catch (IOException ioe) {
                System.out.println("Write error: " + ioe.toString());
                System.exit(0);
            }
        }
    }

    public static void main(String[] args) {
        new Etna2Yield( args );
    }
}
