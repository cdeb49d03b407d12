/*
 * Builds a temporary tree holding a users XML file and one config jar, then runs PWSet in a child
 * process through FixedPaths with three folder mappings and three passwords. Afterwards the rock
 * and client users must carry MD5 digests of user, realm string and password, while guest keeps
 * its plain password. Each of three jars must hold the new console password and admin and client
 * password lines, and keep its other entries and values. These are the input jar and factory.jar
 * and user.jar under save. The md5 and entry helpers recompute digests and read jar entries for
 * these checks.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.ConfigFile;

/** PWSet on the recorder's file tree: /usr/tomcat, /usr/rock and /tmp/rockcfg are test folders. */
public class PWSetTest {
    /**
     * Each test gets a fresh root that is removed afterwards, and every mapped folder is made
     * under it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Hex MD5 of the UTF-8 bytes of s, two lowercase digits per byte, so 16 digest bytes give 32
     * characters. %02x keeps leading zeros, so 0x05 becomes 05, and a negative byte such as -1
     * prints as ff.
     */
    static String md5(String s) throws Exception {
        StringBuffer b = new StringBuffer();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    /**
     * Returns one zip or jar entry as text, read byte by byte and decoded with the platform
     * charset. A missing entry makes the call fail, and the finally block still closes the zip.
     */
    static String entry(File jar, String name) throws Exception {
        ZipFile z = new ZipFile(jar);
        try {
            java.io.InputStream in = z.getInputStream(z.getEntry(name));
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0;)
                b.write(c);
            return b.toString();
        } finally {
            z.close();
        }
    }

    /** Digests of the Tomcat users rock and client, and the console and HTTP passwords in the three config jars. */
    @Test
    public void setsTomcatDigestsAndConfigJarPasswords() throws Exception {
        File d = tmp.getRoot();
        new File(d, "tomcat/conf").mkdirs();
        // Three users: rock and client must change, and guest is the control that must keep
        // password z.
        Files.write(new File(d, "tomcat/conf/tomcat-users.xml").toPath(), ("<tomcat-users>\n"
            + "<user username=\"rock\" password=\"x\" roles=\"fullaccess\"/>\n<user username=\"client\" password=\"y\" roles=\"client\"/>\n"
            + "<user username=\"guest\" password=\"z\" roles=\"client\"/>\n</tomcat-users>\n").getBytes());
        new File(d, "rock/SMARTSDist/injar").mkdirs();
        new File(d, "rock/SMARTSDist/save").mkdirs();
        // Only injar/config.jar is written here, yet the loop below reads save/factory.jar and
        // save/user.jar too, so the program must produce them.
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(d, "rock/SMARTSDist/injar/config.jar")));
        // Pairs of entry name and content. ClientPasswords is absent, so the program must add it,
        // and hardware.cfg must come back byte for byte.
        String[][] files = { { "modules/CommandConsole.cfg", "ConsolePassword=old\nPort=9900\n" },
            { "modules/HTTPConfig.cfg", "AdminPasswords=rock:old\n" }, { "hardware.cfg", "Channels=3\n" } };
        for (String[] f : files) {
            z.putNextEntry(new ZipEntry(f[0]));
            z.write(f[1].getBytes());
        }
        z.close();
        // Each mapping pairs an absolute path with a folder under d. The last three arguments are
        // the admin, client and console passwords, matched as adm1, cli2 and con3 below.
        String out = FixedPaths.java(d, new String[] { "/usr/tomcat=tomcat", "/usr/rock=rock", "/tmp/rockcfg=rockcfg" },
            "kmi.utilities.PWSet", "adm1", "cli2", "con3");
        String users = new String(Files.readAllBytes(new File(d, "tomcat/conf/tomcat-users.xml").toPath()));
        // The program's output leads the first messages, so a failing assertion also shows what it
        // printed.
        assertTrue(out + users, users.contains("<user username=\"rock\" password=\"" + md5("rock:RockHound:adm1") + "\""));
        assertTrue(users, users.contains("<user username=\"client\" password=\"" + md5("client:RockHound:cli2") + "\""));
        assertTrue(users, users.contains("<user username=\"guest\" password=\"z\" roles=\"client\"/>"));
        for (String jar : new String[] { "injar/config.jar", "save/factory.jar", "save/user.jar" }) {
            File f = new File(d, "rock/SMARTSDist/" + jar);
            File cfg = new File(d, "c.cfg");
            // Both cfg entries are joined into one file so a single ConfigFile can look up keys
            // from either. c.cfg is overwritten on each pass of the loop.
            Files.write(cfg.toPath(), (entry(f, "modules/CommandConsole.cfg") + entry(f, "modules/HTTPConfig.cfg")).getBytes());
            ConfigFile c = new ConfigFile(cfg.getPath());
            c.read();
            assertEquals(out, "con3", c.getValue("ConsolePassword"));
            assertEquals("9900", c.getValue("Port"));
            assertEquals("rock:adm1", c.getValue("AdminPasswords"));
            assertEquals("client:cli2", c.getValue("ClientPasswords"));
            assertEquals("Channels=3\n", entry(f, "hardware.cfg"));
        }
    }
}
