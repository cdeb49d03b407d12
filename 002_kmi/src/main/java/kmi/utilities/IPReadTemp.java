/*
 * Reads the chamber temperature by running the modpoll tool over Modbus TCP and printing the value
 * it returns. The constructor does all the work: it loads the network address, Modbus unit address
 * and port from a config file, builds a command that reads one holding register, then scans the
 * tool's output for that register's tagged line.
 */
package kmi.utilities;

import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;
import kmi.tools.SystemCall;

public class IPReadTemp {

    String _nwAddr = null;
    int _modbusAddr = 1;
    int _modbusPort = 502;
    int _tempRegister = 100;

    public IPReadTemp (String args[]) 
    {
        String         cmd;
        String         tempValue = null;

        String[]       result;

        //
        //  Initialize
        //
        ConfigFile     cFile     = new ConfigFile("C:\\Chamber\\IPChamber.cfg");

        // Read errors are swallowed so the tool still runs, and each lookup below passes a
        // fallback as its second argument.
        try {
            cFile.read();
        } catch (IOException e) {
        }

        _nwAddr        = cFile.getValue("IPAddr",     "10.0.0.1");
        _modbusAddr    = cFile.getInt  ("ModbusAddr", 1);
        _modbusPort    = cFile.getInt  ("ModbusPort", 502);

        //
        //  Read one holding register from the chamber via modpoll
        //
        cmd = "C:\\Chamber\\modpoll -a "+_modbusAddr+" -1 -0 -c 1 -r "+_tempRegister+" -p "+_modbusPort+" -m tcp "+_nwAddr;

        //
        //  Execute and read back responses
        //
        try {
            result = SystemCall.runWithStdIO(cmd, null, null);
            if (result != null) {
                //
                //  Look for the temperature string: [100]
                //
                StringTokenizer st;
                for (int j = 0; j < result.length; j++) {
                    // With _tempRegister at 100, only lines beginning "[100]" qualify.
                    if ( result[j].startsWith("["+_tempRegister+"]")  ) {
                        //
                        //  Get second token
                        //
                        st = new StringTokenizer(result[j]);
                        // A line such as "[100] X" splits into exactly two whitespace tokens and
                        // yields X. Lines with any other token count are skipped, and the break
                        // keeps the first match.
                        if ( st.countTokens() == 2 ) {
                            st.nextToken();
                            tempValue = st.nextToken();
                            break;
                        }
                    }
                }                

            }
        }
        catch (Exception e) {
            // Any failure exits with status 0, the same as success, so callers can only tell the
            // outcome from the printed text.
            System.out.println("** IO Exception: "+e.toString());
            System.exit(0);
        }


        // The token is printed as-is, without numeric conversion or range checking.
        if (tempValue != null) {
            System.out.println(tempValue);
        }
        else {
            System.out.println("*** Could not read temperature");
        }


    }


    public static void main(String args[]) {
        new IPReadTemp(args);
    }
}
