package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.nmsmapper.GuiJob;
import kmi.tools.ConfigFile;

/**
 * RHDB in its working folder (Customers/, Registrations/ and the two forms): a new customer and a
 * new record are numbered and filled through the forms, a record with a MAC already registered or
 * none is refused and removed, Generate License writes license.cfg from the record and its customer, a
 * list of units becomes one record and licence file each after the model record, and Edit
 * Customer and Edit Record change their files. The check values come from RegCalc, a refusing stand-in.
 */
public class RHDBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void customersRecordsAndLicences() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "Customers").mkdir();
        new File(dir, "Registrations").mkdir();
        File desk = new File(dir, "\\Users\\jdoe\\Desktop");
        desk.mkdir();
        for (String f : new String[] { "customer.ped", "registration.ped" })
            Files.copy(new File("forms", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(dir, "units.txt").toPath(), "aa:bb:cc:00:00:01 Site_One\naa:bb:cc:00:00:02 Site_Two\n".getBytes());
        String out = GuiJob.run(dir, RHDBTest.class);

        ConfigFile cust = cfg(dir, "Customers/cust0001.cfg");
        assertEquals(out, "ACME Inc", cust.getValue("Name"));
        assertEquals("0001", cust.getValue("CustID"));
        ConfigFile reg = cfg(dir, "Registrations/reg00000001.cfg");
        assertEquals("00000001", reg.getValue("RegID"));
        assertEquals("0001", reg.getValue("CustID"));
        assertEquals("00:11:22:33:44:55", reg.getValue("MacAddr"));
        assertEquals("VIM", reg.getValue("Module1"));
        assertTrue(out, out.contains("MESSAGE Error: *** Duplicate MAC found in record 00000001"));
        assertTrue(out, out.contains("MESSAGE Error: *** MAC Address not specified"));

        ConfigFile lic = cfg(dir, "license.cfg");
        assertEquals("SMARTS", lic.getValue("ProgramName"));
        assertEquals("00000001", lic.getValue("SerialNumber"));
        assertEquals("ACME Corp", lic.getValue("RegisteredTo"));
        assertEquals("00:11:22:33:44:55", lic.getValue("HWId"));
        assertTrue(lic.getValue("VIM").matches("-?[0-9]+"));
        // the empty module slots give no lines
        assertFalse(new String(Files.readAllBytes(new File(dir, "license.cfg").toPath())).contains("\n="));
        assertFalse(new String(Files.readAllBytes(new File(desk, "license_Site_Two.cfg").toPath())).contains("\n="));

        ConfigFile two = cfg(dir, "Registrations/reg00000002.cfg");
        assertEquals("AA:BB:CC:00:00:01", two.getValue("MacAddr"));
        assertEquals("Site One", two.getValue("Descr"));
        assertEquals("VIM", two.getValue("Module1"));
        assertEquals("VIM2", cfg(dir, "Registrations/reg00000002.cfg").getValue("Module2"));
        assertTrue(out, out.contains("KMI RHDB Program - v1.2"));
        assertEquals("AA:BB:CC:00:00:02", cfg(dir, "Registrations/reg00000003.cfg").getValue("MacAddr"));
        ConfigFile siteTwo = cfg(dir, desk.getName() + "/license_Site_Two.cfg");
        assertEquals("AA:BB:CC:00:00:02", siteTwo.getValue("HWId"));
        assertEquals("00000003", siteTwo.getValue("SerialNumber"));
        assertTrue(new File(desk, "license_Lab_1.cfg").exists());
        assertFalse(new File(dir, "Registrations/reg00000004.cfg").exists());
    }

    static ConfigFile cfg(File dir, String name) throws Exception {
        ConfigFile c = new ConfigFile(new File(dir, name).getPath());
        c.read();
        return c;
    }

    /** Child JVM: runs in the test folder. */
    public static void main(String[] args) throws Exception {
        RHDB.main(args);
        RHDBFrame f = GuiJob.frame(RHDBFrame.class);
        GuiJob.answer("ACME Corp", "form:*");
        f.newCust_actionPerformed(null);
        GuiJob.answer("ACME Corp", "form:Lab 1|00:11:22:33:44:55|J Doe|SMARTS|VIM");
        f.newRecord_actionPerformed(null);
        GuiJob.answer("ACME Corp", "form:Lab 2|00:11:22:33:44:55|J Doe|SMARTS|VIM");
        f.newRecord_actionPerformed(null);
        GuiJob.answer("ACME Corp", "form:Lab 3||J Doe|SMARTS|VIM");
        f.newRecord_actionPerformed(null);
        GuiJob.answer("00000001:0001 - Lab 1");
        f.genLicense_actionPerformed(null);
        GuiJob.answer("00000001:0001 - Lab 1", new File("units").getAbsolutePath());
        f.genListOfLicenses_actionPerformed(null);
        GuiJob.answer("ACME Corp", "form:ACME Inc");
        f.editCust_actionPerformed(null);
        GuiJob.answer("00000002:0001 - Site One", "form:*|*|*|*|*|VIM2");
        f.editRecord_actionPerformed(null);
        GuiJob.answer();
        f.aboutButton_actionPerformed(null);
        GuiJob.done();
    }
}
