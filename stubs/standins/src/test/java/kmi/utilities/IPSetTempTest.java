package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.ModbusStandin;

/**
 * IPSetTemp and IPReadTemp against the chamber stand-in (Modbus TCP) through the modpoll stand-in
 * on PATH, as C:\Chamber\IPChamber.cfg in the working folder points them.
 */
public class IPSetTempTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setAndReadChamberTemperature() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ModbusStandin chamber = new ModbusStandin();
		chamber.serve(server, false);
		File dir = tmp.getRoot();
		FileWriter cfg = new FileWriter(new File(dir, "C:\\Chamber\\IPChamber.cfg"));
		cfg.write("IPAddr=127.0.0.1\nModbusPort=" + server.getLocalPort() + "\n");
		cfg.close();

		assertEquals("", InstrumentRuns.run(dir, IPSetTemp.class, "ON"));
		assertEquals(1, chamber.registers[2000]);
		assertEquals("", InstrumentRuns.run(dir, IPSetTemp.class, "-40"));
		assertEquals(65536 - 40, chamber.registers[300]);
		assertEquals("-40\n", InstrumentRuns.run(dir, IPReadTemp.class));
		server.close();
	}

	@Test
	public void outOfRangeOrNoChamber() throws Exception {
		File dir = tmp.getRoot();
		FileWriter cfg = new FileWriter(new File(dir, "C:\\Chamber\\IPChamber.cfg"));
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		cfg.write("IPAddr=127.0.0.1\nModbusPort=" + closed.getLocalPort() + "\n");
		cfg.close();
		assertEquals("** Temperature out of range: 166\n", InstrumentRuns.run(dir, IPSetTemp.class, "166"));
		// modpoll's own complaint comes first
		assertTrue(InstrumentRuns.run(dir, IPSetTemp.class, "OFF").endsWith("\n** Could not set temperature\n"));
		assertTrue(InstrumentRuns.run(dir, IPReadTemp.class).endsWith("\n*** Could not read temperature\n"));
	}
}
