package kmi.utilities;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import kmi.tools.ByteUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 *  Display and control PebbleB units under test
 */
public class PebbleTestFrame extends JFrame {
	public static JScrollPane jScrollPane1 = new JScrollPane();
	public static BatchTestWorker _batchTestWorker = null;
	public static JButton _abortButton = new JButton();
	long _testStartTime = 0;

	public void startAComTest(int action) {
		ComTestWorker ctw = new ComTestWorker(this, action);
		ctw.start();
	}

	Vector getInfo(String ipAddress, String userCmds) {
		Vector<String> v = new Vector<String>();

		// Run the commands on the unit over ssh and collect the non-empty output lines
		try {
			String cmd = "plink -batch -no-antispoof -ssh root@" + ipAddress + " -pw PASSWORD_PLACEHOLDER " + "\"" + userCmds + "\"";
			String[] result = SystemCall.runWithStdIO(cmd, null, null);
			if (result != null) {
				if (result.length>0) {
					for (int i=0; i<result.length; i++) {
						if (result[i].length()==0)
							continue;
						v.add(result[i]);
					}
				}
				else
					System.err.println("* No data from " + userCmds);
			}
			else
				System.err.println("* No response to " + userCmds);
		}
		catch (Exception ex) {
			System.err.println("* " + userCmds + ": " + ex.toString());
		}
		return v;
	}

	void contentPurge(Vector<String> content, String pattern) {
		for (int i=0; i<content.size(); i++) {
			String s = content.get(i);
			int match = s.indexOf(pattern);
			if (match >= 0) {
				content.remove(i);
				i--;
			}
		}
	}

	void contentHide(Vector<String> content, String pattern) {
		for (int i=0; i<content.size(); i++) {
			String s = content.get(i);
			int match = s.indexOf(pattern);
			if (match >= 0) {
				s = s.substring(0, match);
				content.set(i, s);
			}
		}
	}

    public static Vector runRHRequest(int action, String samcliAction, long timeoutSeconds) {
		PebbleBTestUnit.currentTest(action, samcliAction);
		Vector status = doRHCommand(action, samcliAction, timeoutSeconds);
		PebbleBTestUnit.currentTest(action, "");
		return status;
	}

    public static String getLineRH(SimpleSocket sock, long timeout) throws IOException {
		StringBuffer resp = new StringBuffer();
		resp.setLength(0);
		InputStream is = sock.getInputStream();
		if (is==null)
			return null;
		int ch = 0;
		int prevc = 0;
		while (System.currentTimeMillis()<timeout && sock.isConnected() && ch!=0x0d && ch!=0x0a) {
			if (is.available()>0) {
				ch = is.read();
				if (ch==-1)
					return null;
				if (ch==0x0a && prevc==0x0d){
					ch = 0;
					continue;
				}
				if (ch>=0x20 && ch<=0x7e)
					resp.append((char)(ch&0xff));
			}
			else
				Misc.sleep(100);
		}
		return resp.toString();
    }

	static Vector doRHCommand(int action, String rhCmd, long timeoutSeconds) {
        String NAV_IP = PebbleBTestUnit.getEth1(action);
		String serialNumber = PebbleBTestUnit.getSN(action);
		System.out.println(serialNumber + ": RH " + rhCmd);
        int retriesL = 5;
        for (int t=0; t<retriesL; t++) {
            SimpleSocket s = null;
            long timeout = timeoutSeconds * 1000;
            OutputStream os = null;
            Vector<String> response = new Vector<String>();
            PebbleBTestUnit.currentTest(action, "Console login");
            s = new SimpleSocket(NAV_IP, 9991);
            boolean success = false;
            try {
                s.connect();
                int secondsToIncubate = 5;
                boolean connected = false;
                for (int w=0; w<secondsToIncubate; w++) {
                    if (s.getInputStream().available() > 0) {
                        connected = true;
                        int idle = s.getInputStream().read();
                    }
                    else
                        Misc.sleep(1000);
                }
                if (!connected) {
                    s.disconnect();
                    s = null;
                    continue;
                }
                Misc.sleep(2000);
                if (!sendPassword(s)) {
                    throw new Exception("Can't send password");
                }
                os = s.getOutputStream();
                os.write(rhCmd.getBytes());
                os.flush();
                Misc.sleep(1000);
                PebbleBTestUnit.currentTest(action, "Processing");
                long timeToQuit = System.currentTimeMillis() + timeout;
                while (System.currentTimeMillis()<timeToQuit) {
                    String nxt = getLineRH(s, timeToQuit);
                    if (nxt != null && nxt.length() > 2) {
                        System.out.println("resp: " + nxt);
                    }
                    if (nxt==null || nxt.length()<=0) {
                        Misc.sleep(100);
                        continue;
                    }
                    if (nxt.toLowerCase().indexOf(" complete")>=0 || nxt.toLowerCase().indexOf(" error")>=0) {
                        response.add(nxt);
                        break;
                    }
                    else
                        response.add(nxt);
                }
                PebbleBTestUnit.currentTest(action, "");
                s.disconnect();
                s = null;
                if (response.size() > 0) {
                    success = true;
                    return response;
                }
                // No response?
            }
            catch (Exception ex) {
                continue;
            }
            if (!success)
                Misc.sleep(1*60*1000);
        }
        return null;
	}

    public static boolean sendPassword(SimpleSocket s) throws IOException {
        timeout: for (;;) {
            boolean seenPrompt = false;
            int read = 0;
            old: for (;;) {
                if (s.getInputStream().available() > 0) {
                    int c = s.getInputStream().read();
                    read++;
                    if (c == '>') {
                        seenPrompt = true;
                    }
                }
                else {
                    Misc.sleep(1000);
                    if (s.getInputStream().available() > 0)
                        continue old;
                    if (read == 0)
                        return false;
                    if (seenPrompt)
                        return true;
                    seenPrompt = false;
                    String password = "PASSWORD_PLACEHOLDER\n";
                    OutputStream os = s.getOutputStream();
                    os.write(password.getBytes());
                    os.flush();
                    Misc.sleep(1000);
                    continue timeout;
                }
            }
        }
    }

    static class BatchTestWorker extends Thread {
		boolean running;
		PebbleTestFrame _stf = null;
		static final int DIAG_MODE_MASK = 0x1000;
		int bidx;
		int tteakeySz;
		int[] enckey;
		private final PebbleTestFrame _owner;

		BatchTestWorker(PebbleTestFrame owner, PebbleTestFrame stf) {
			_owner = owner;
			running = false;
			_stf = null;
			bidx=0;
			tteakeySz=4;
			enckey = new int[tteakeySz];
			_stf = stf;
			running = false;
		}

		/** Override superclass method to kill batch processing worker */
		public void interrupt() {
			super.interrupt();
		}

		/** Abort a batch test.
		 *  Clean up and disable the abort button.
		 *  Stop the worker thread.
		 *  Set test start time to 0 so batch status won't know there's a test.
		 *  <br> Input: Test identifier */
		public void abortTest(int testType) {

			switch (testType) {
				case 1:
					_abortButton.setEnabled(false);
					_owner._testStartTime = 0;
					System.out.println("Kill batch test worker");
					_batchTestWorker = null;
					_owner.updateGUIDisplay(jScrollPane1);
					break;
			}
			this.running = false;
		}

		/** Show a message in the intermediate window of every unit.
		 *  <br> Input: Millis since 1970, Text to display */
		public void allIntermediateMsg(long millis, String text) {
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				PebbleBTestUnit.intermediateMsg(idx, millis, text);
			}
		}

		/** Close all intermediate windows */
		public void closeAllIntermediates() {
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				PebbleBTestUnit.closeIntermediate(idx);
			}
		}

		public void debugLog(String s1, String s2, String s3) {
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String ts = df.format(new Date());
		}

		/** For all units run a command.
		 * 	<br> Input: Action, Completion time, Interval of completion queries,
		 * 	whether to report a timeout */
		public void runOnAllUnits(String action,
								  String completionSeconds, int queryInterval, boolean displayError) {
			// Millis since 1970
			long testEndTime = System.currentTimeMillis() + Misc.atol(completionSeconds)*1000L;

			String samcli = (new StringTokenizer(action)).nextToken();

			boolean ok = false;
			CommandWorkerThread[] cmds = new CommandWorkerThread[PebbleBTestUnit.count()];
			boolean[] finished = new boolean[PebbleBTestUnit.count()];

			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				if (PebbleBTestUnit.tooManyErrors(idx)) {
					PebbleBTestUnit.intermediateMsg(idx, testEndTime, "ERROR " + samcli + " Unit rejected for too many errors");
					finished[idx] = true;
				}
				else
					finished[idx] = false;
			}
			while (System.currentTimeMillis()<testEndTime) {
				for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
					if (!finished[idx]) {
						String ctlipL = PebbleBTestUnit.getSN(idx);
						cmds[idx] = new CommandWorkerThread(_owner,
								idx, ctlipL, action);
						cmds[idx].start();
					}
				}
				ok = false;
				long nextCheckTime = System.currentTimeMillis() + (queryInterval*1000);
				while (System.currentTimeMillis()<nextCheckTime) {
					ok = true;
					String stillWaiting = "";
					for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
						if (finished[idx] || cmds[idx].done())
							finished[idx] = true;
						else {
							if (stillWaiting.length() > 0)
								stillWaiting += ",";
							stillWaiting += PebbleBTestUnit.getSN(idx);
							ok = false;
						}
					}
					if (ok)
						break;
					if (samcli!=null)
						_owner.statusMsg(samcli + " waiting for " + stillWaiting);
					else
						_owner.statusMsg("NO COMMAND waiting for " + stillWaiting);
					Misc.sleep(2000);
				}
				if (ok)
					break;
				// Not all units finished in time: stop the threads before starting them again.
				for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
					if (cmds[idx]!=null)
						cmds[idx].interrupt();
					cmds[idx] = null;
				}
			}
			if (!ok) {
				for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
					if (!finished[idx]) {
						if (displayError) {
							PebbleBTestUnit.intermediateMsg(idx, testEndTime, "ERROR " + samcli + " Timed out");
						}
					}
				}
			}
			for (int idx=0; idx<PebbleBTestUnit.count(); idx++) {
				if (cmds[idx]!=null)
					cmds[idx].interrupt();
				cmds[idx] = null;
			}
		}

		//
		// TEA encryption
		//

		/* Encrypts data with a key made from id1 and id2.
         * return value is the encrypted data in hex, or null for empty data */
		String encrypt(String id1, String id2, String data) {
			String encryptedData = null;
			if (data!=null && data.length() >= 1) {
				// Generate the key.
				generate_key(id1, id2);

				// pad data length up to a multiple of 8 with zeros
				int clearLen = data.length();

				clearLen += 7;
				int paddedLen = (clearLen/8)*8;

				byte[] paddedData = new byte[paddedLen];
				for (int i=0; i<data.length(); i++)
					paddedData[i] = data.getBytes()[i];

				byte[] encryptedBytes = new byte[paddedLen];
				encryptedBytes[0] = (byte) paddedLen;
				for (int i=0; i<paddedLen/8; i++) {
					encipher(paddedData, i*8, encryptedBytes, i*8, enckey);
				}

				encryptedData = "";
				for (int i=0; i<paddedLen; i++)
					encryptedData +=  Misc.toHex(encryptedBytes[i], 2);
			}
		return encryptedData;
		} // End encrypt

		void generate_key(String id1, String id2) {
			int i;
			for (i=0; i<tteakeySz; i++) {
				enckey[i] = 0;
			}
			// XOR both ids and a fixed suffix into the 16 byte key
			bidx = 0;
			addstring(id1);
			addstring(id2);
			addstring("00000000");
		}

		/** Encipher one 8 byte block of v at vi into w at wi with TEA, 32 rounds. */
		void encipher(byte[] v, int vi, byte[] w, int wi, int[] k) {
			long y = (long) ByteUtil.swapInt(ByteUtil.toInt4(v, vi+0));
			long z = (long) ByteUtil.swapInt(ByteUtil.toInt4(v, vi+4));
			long sum = 0;
			long DELTA = 0x9e3779b9L;

			int n = 32;	// 32-bit rounds...
			while (n-- > 0) {
				y = y + ((((z<<4)^(z>>5))+z)^(sum+(long)k[(int)(sum&3)]))&0xffffffffL;
				sum = sum + DELTA&0xffffffffL;
				z = z + ((((y<<4)^(y>>5))+y)^(sum+k[(int)(sum>>11)&3]))&0xffffffffL;
			}
			ByteUtil.stuffInt(ByteUtil.swapInt((int)y), w, wi+0);
			ByteUtil.stuffInt(ByteUtil.swapInt((int)z), w, wi+4);
		}

		void addstring(String k) {
			int p;
			byte[] bdata = k.getBytes();
            for (p=0; p<k.length(); p++) {
                byte b = bdata[p];
                enckey[bidx>>2] ^=  (int) b << (8*(bidx&0x03));
                bidx++;
                if (bidx>=16)
                    bidx = 0;
            }
		}
	}

}
