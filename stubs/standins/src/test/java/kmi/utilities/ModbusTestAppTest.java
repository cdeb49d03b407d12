package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standins.instruments.ModbusStandin;

/**
 * ModbusTestApp against the Modbus RTU stand-in on 127.0.0.1: a register written, then read back;
 * the reply's CRC (iCRC) is the one computed over it (cCRC).
 */
public class ModbusTestAppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeAndReadRegister() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ModbusStandin device = new ModbusStandin();
		device.serve(server, true);
		InstrumentRuns app = new InstrumentRuns(tmp.getRoot(), ModbusTestApp.class);
		app.type("127.0.0.1\n" + server.getLocalPort() + "\n01 06 00 64 00 2A\n01 03 00 64 00 01\n");
		String out = app.until("Read: 01 03", 20000);
		server.close();
		assertEquals(42, device.registers[100]);
		assertTrue(out, out.contains("Read: 01 06 00 64 00 2A\n"));
		String[] lines = out.substring(out.indexOf("Read: 01 03")).split("\n");
		assertEquals("Read: 01 03 02 00 2A", lines[0]);
		assertEquals(lines[1].substring(6), lines[2].substring(6));
	}
}
