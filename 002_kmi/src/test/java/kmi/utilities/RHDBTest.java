package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/** Customer and registration records, the duplicate MAC rule, and the licence file (with the refusing stand-in). */
public class RHDBTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsCustomersAndRegistrationsAndWritesTheLicenceFile() throws Exception {
        File d = tmp.getRoot();
        new File(d, "Customers").mkdir();
        new File(d, "Registrations").mkdir();
        for (String f : new String[] { "customer.ped", "registration.ped" })
            Files.copy(new File("rhdb", f).toPath(), new File(d, f).toPath());
        String out = DialogAnswers.run(d, "kmi.utilities.RHDB", new String[] {
            "click:Customer", "ACME Corp", "field:1=Pat", "click:Ok",
            "click:Record", "select:ACME Corp", "click:OK", "field:0=Dam 1", "field:1=00:50:c2:00:00:10", "field:2=jd",
            "field:3=RockMonitor", "field:4=Alarm", "click:Ok",
            "click:Record", "select:ACME Corp", "click:OK", "field:0=Dam 2", "field:1=00:50:C2:00:00:10", "field:2=jd",
            "field:3=RockMonitor", "field:4=Alarm", "click:Ok",
            "click:License", "select:00000001", "click:OK" });
        ConfigFile c = new ConfigFile(new File(d, "Customers/cust0001.cfg").getPath());
        c.read();
        assertEquals(out, "ACME Corp", c.getValue("Name"));
        assertEquals("Pat", c.getValue("Contact"));
        ConfigFile r = new ConfigFile(new File(d, "Registrations/reg00000001.cfg").getPath());
        r.read();
        assertEquals("0001", r.getValue("CustID"));
        assertEquals("00:50:C2:00:00:10", r.getValue("MacAddr"));
        // the same MAC (in any case) again is refused and its record removed
        assertTrue(out, out.contains("*** Duplicate MAC found in record 00000001"));
        assertFalse(new File(d, "Registrations/reg00000002.cfg").exists());
        String lic = new String(Files.readAllBytes(new File(d, "license.cfg").toPath()));
        assertTrue(lic, lic.contains("# Customer: ACME Corp\n# Site: Dam 1\nProgramName=RockMonitor\n")
            && lic.contains("SerialNumber=00000001\nRegisteredTo=ACME Corp\nHWId=00:50:C2:00:00:10\nAlarm="));
        assertTrue(new String(Files.readAllBytes(new File(d, "standin.log").toPath())).contains("notepad license.cfg"));
    }
}
