/*
 * Writes one register on the chamber through modpoll. "ON" or "OFF" (any case) writes 1 or 0 to
 * the on/off register, and any other argument is parsed as an integer setpoint, range-checked and
 * written to the temperature register. Success is recognised only by modpoll's confirmation line.
 */
package kmi.utilities;

import java.io.IOException;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class IPSetTemp {

  final int MAX_TRANSACTION = 20000;
  final int MIN_TEMP = -70;
  final int MAX_TEMP = 165;
  String _nwAddr = null;
  int _modbusAddr = 1;
  int _modbusPort = 502;
  int _onoffRegister = 2000;
  int _tempRegister = 300;

  public IPSetTemp(String args[]) {
    int i;
    String cmd;
    String[] result;

    // Check for correct usage
    if (args.length < 1) {
      System.out.println("** No temperature provided");
      System.exit(0);
    }

    //
    //  Initialize
    //
    ConfigFile cFile = new ConfigFile("C:\\Chamber\\IPChamber.cfg");

    try {
      cFile.read();
    } catch (IOException e) {
    }

    _nwAddr = cFile.getValue("IPAddr", "10.0.0.1");
    _modbusAddr = cFile.getInt("ModbusAddr", 1);
    _modbusPort = cFile.getInt("ModbusPort", 502);

    if (args[0].equalsIgnoreCase("ON")) {
      cmd = "C:\\Chamber\\modpoll -a " + _modbusAddr + " -0 -r " + _onoffRegister + " -p " + _modbusPort + " -m tcp " + _nwAddr + " 1";
    } else if (args[0].equalsIgnoreCase("OFF")) {
      cmd = "C:\\Chamber\\modpoll -a " + _modbusAddr + " -0 -r " + _onoffRegister + " -p " + _modbusPort + " -m tcp " + _nwAddr + " 0";
    } else {
      i = Misc.atoi(args[0]);

      // The bounds are inclusive: "-70" and "165" pass, while "166" is rejected before any command
      // runs.
      if (i < MIN_TEMP || i > MAX_TEMP) {
        System.out.println("** Temperature out of range: " + args[0]);
        System.exit(0);
      }
      
      // The final argument is the value modpoll writes to the register.
      cmd = "C:\\Chamber\\modpoll -a " + _modbusAddr + " -0 -r " + _tempRegister + " -p " + _modbusPort + " -m tcp " + _nwAddr + " " + i;
    }

    try {
      result = SystemCall.runWithStdIO(cmd, null, null);

      if (result != null) {
        for (int j = 0; j < result.length; j++) {
          // modpoll confirms a successful write with this line
          if (result[j].startsWith("Written 1 reference")) {
            // Success exits silently with status 0.
            System.exit(0);
          }
        }
      }
    }
    catch (Exception e) {
      System.out.println("** IO Exception: " + e.toString());
      System.exit(0);
    }

    // This is reached when the output is null or has no confirmation line.
    System.out.println("** Could not set temperature");

  }


  public static void main(String args[]) {
    new IPSetTemp(args);
  }
}
