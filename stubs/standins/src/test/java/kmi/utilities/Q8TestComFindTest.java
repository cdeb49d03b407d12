package kmi.utilities;

import static kmi.utilities.Q8TestBatchTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The chamber tester's "All COM find" with the LBBs on serial lines (pty pairs): each unit's
 * sensor power A alone is switched on and the serial port whose LBB reads it so is the unit's.
 */
public class Q8TestComFindTest
{
  @Test
  public void allComFindGivesEachUnitThePortOfItsLbb() throws Exception
  {
    withUnits((s, net, a, b) -> {
      String[] pa = s.ptyPair("lbba"), pb = s.ptyPair("lbbb");
      // the port list gnu.io gives the Discover button: the second unit's LBB first
      System.setProperty("gnu.io.rxtx.SerialPorts", pb[0] + java.io.File.pathSeparator + pa[0]);
      Q8TestFrame f = bench(s, net, "LBBViaSerial=true\n", "END\n", a, b);
      s.attach(pa[1], a::lbbSerial);
      s.attach(pb[1], b::lbbSerial);
      assertEquals(2, Q8TestFrame._commPortList.size());

      f.allCOMButton_actionPerformed(null);
      Q8FixtureSupport.waitFor(() -> pb[0].equals(Q8BTestUnit.getCommPort(1)) && b.sensA && b.sensB, 40000);
      assertEquals(pa[0], Q8BTestUnit.getCommPort(0));
      assertEquals(pb[0], Q8BTestUnit.getCommPort(1));
      assertTrue(Q8TestFrame._commPortList.isEmpty());
      assertTrue(a.sensA && a.sensB);
      assertTrue(s.shown.toString(), s.shown.size() == 1); // no "No COM port match"
    });
  }
}
