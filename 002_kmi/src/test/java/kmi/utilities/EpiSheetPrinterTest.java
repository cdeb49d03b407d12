package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

import kmi.tools.Misc;

/**
 * EpiSheetPrinter with /TCSheets a test folder and the module database at its network name
 * (a file of that literal name in the working folder): the database is copied to
 * /TCSheets/epimodule, and a serial entered gives the module's stats file, its sheet from the
 * shipped template, the sheet's PDF with its graphs, and the sheet shown with explorer.
 */
public class EpiSheetPrinterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String series(double first, double step, int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++)
            b.append(i > 0 ? "," : "").append(first + step * i);
        return b.toString();
    }

    @Test
    public void copiesTheDatabaseAndBuildsTheModuleSheet() throws Exception {
        File d = tmp.getRoot();
        File mdb = new File(d, "Q:\\ERecords\\EpiModuleDataBase\\epimodule.mdb");
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, mdb);
        new TableBuilder("EpiModules").addColumn(new ColumnBuilder("SerialNumber", DataType.LONG))
            .addColumn(new ColumnBuilder("DateTested", DataType.TEXT)).addColumn(new ColumnBuilder("1gHorizontalSpan", DataType.TEXT))
            .addColumn(new ColumnBuilder("PhaseData", DataType.MEMO)).addColumn(new ColumnBuilder("XferData", DataType.MEMO))
            .toTable(db).addRow(15360, "2014-03-01", "-2.5", series(-1, -1, 100), series(12, -0.5, 101));
        db.close();
        // laid out as the README says: the shipped template, jQuery of Debian's libjs-jquery beside it
        new File(d, "TC/EpisensorModules/Scripts").mkdirs();
        Files.copy(new File("TCSheets/EpisensorModules/EpiModuleTemplate.html").toPath(), new File(d, "TC/EpisensorModules/EpiModuleTemplate.html").toPath());
        Files.createSymbolicLink(new File(d, "TC/EpisensorModules/Scripts/jquery-1.6.min.js").toPath(), new File("/usr/share/javascript/jquery/jquery.min.js").toPath());
        String out = FixedPaths.java(d, new String[] { "/TCSheets=TC" }, EpiSheetPrinterTest.class.getName());
        assertTrue(out, out.contains("EXIT 0"));
        assertArrayEquals(out, Files.readAllBytes(mdb.toPath()), Files.readAllBytes(new File(d, "TC/epimodule/epimodule.mdb").toPath()));
        String stats = new String(Files.readAllBytes(new File(d, "TC/EpisensorModules/15360_allStats.txt").toPath()));
        assertTrue(stats, stats.contains("M0_DateTested=2014-03-01") && stats.contains("M0_SerialNumber=15360"));
        String html = new String(Files.readAllBytes(new File(d, "TC/EpisensorModules/15360.html").toPath()));
        assertTrue(html, html.startsWith("<html>\n<head><title>EpiSensor Module DataSheet</title></head>\n<body>\n<center>Date Printed: ") && html.endsWith("</body>\n</html>\n"));
        assertTrue(html, html.contains("Serial No. 15360 DataSheet") && html.contains("<td>2.5 Volts/g"));
        // phase points are magnitudes, gain points the drop from the first transfer value
        assertTrue(html, html.contains("{ X: \"2\", Y: 1.0 },\n{ X: \"4\", Y: 2.0 }") && html.contains("{ X: \"200\", Y: 50.0 }"));
        byte[] pdf = Files.readAllBytes(new File(d, "TC/EpisensorModules/15360.html.pdf").toPath());
        assertTrue(out, new String(pdf, 0, 5).equals("%PDF-"));
        // the page's script drew both graphs: an image and its mask each (a blank canvas leaves none)
        assertTrue(out, new String(pdf, "ISO-8859-1").split("/Subtype /Image", -1).length - 1 >= 4);
        String log = new String(Files.readAllBytes(new File(d, "standin.log").toPath()));
        assertTrue(log, log.contains("explorer /TCSheets/EpisensorModules/15360.html"));
    }

    /** With the network database unreachable, the module comes from the synced copy in /TCSheets/epimodule. */
    @Test
    public void looksUpTheSyncedCopyWhenTheNetworkDatabaseIsMissing() throws Exception {
        File d = tmp.getRoot();
        new File(d, "TC/epimodule").mkdirs();
        Database db = DatabaseBuilder.create(Database.FileFormat.V2003, new File(d, "TC/epimodule/epimodule.mdb"));
        new TableBuilder("EpiModules").addColumn(new ColumnBuilder("SerialNumber", DataType.LONG))
            .addColumn(new ColumnBuilder("DateTested", DataType.TEXT)).addColumn(new ColumnBuilder("1gHorizontalSpan", DataType.TEXT))
            .addColumn(new ColumnBuilder("PhaseData", DataType.MEMO)).addColumn(new ColumnBuilder("XferData", DataType.MEMO))
            .toTable(db).addRow(15360, "2014-03-01", "-2.5", series(-1, -1, 100), series(12, -0.5, 101));
        db.close();
        String out = FixedPaths.java(d, new String[] { "/TCSheets=TC" }, EpiSheetPrinterTest.class.getName());
        assertTrue(out, out.contains("EXIT 0"));
        String stats = new String(Files.readAllBytes(new File(d, "TC/EpisensorModules/15360_allStats.txt").toPath()));
        assertTrue(stats, stats.contains("M0_SerialNumber=15360"));
    }

    /** Child JVM: the database copy comes 5 s after the start; the serial is entered once it is there. */
    public static void main(String[] args) throws Exception {
        new Thread() {
            public void run() {
                for (int i = 0; i < 100 && !new File("/TCSheets/epimodule/epimodule.mdb").exists(); i++)
                    Misc.sleep(200);
                DialogAnswers.start("15360");
            }
        }.start();
        EpiSheetPrinter.main(args);
    }
}
