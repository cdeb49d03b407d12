package kmi.utilities;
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
import kmi.tools.SystemCall;

public class Q8TestFrame extends JFrame {

    public static JScrollPane jScrollPane1 = new JScrollPane();

    public static BatchTestWorker _batchTestWorker = null;

    public static JButton _abortButton = new JButton();

    long _testStartTime = 0L;

    public void startAComTest(int ti) {
        new ComTestWorker(this, ti).start(); //start a new test worker.

    }







    /**
     * Empty output lines are dropped; on any failure the Vector is returned empty, never null.
     */
    Vector getInfo(String ip, String commando) {
        Vector content = new Vector();
        String[] stuff = null;
        try {
            stuff = SystemCall.runWithStdIO("plink -batch -no-antispoof -ssh root@" + ip
                + " -pw PASSWORD \"" + commando + "\"", null, null);
            if (stuff != null) {
                if (stuff.length > 0) {
                    // parse information into buffer
                    for (int i = 0; i < stuff.length; i++) {

                        if (stuff[i].length() != 0) {
                            content.add(stuff[i]);
                        }
                    }
                } else {
                    System.err.println("* No data from " + commando);
                }
            } else {
                System.err.println("* No response to " + commando);
            }

        } catch (Exception e) {
            System.err.println("* " + commando + ": " + e.toString());
        }
        return content;
    }


    void contentPurge(Vector cont, String fraggo) {
        int i;

        String line;
        for (i = 0; i < cont.size(); i++) {
            line = (String) cont.get(i);
            int fpos = line.indexOf(fraggo);
            if (fpos >= 0) {
                // Step back so the element shifted into position i is checked too. An empty fraggo
                // matches every line and removes them all.
                cont.remove(i);
                i--;
            }
        }
    }


    void contentHide(Vector cont, String fraggo) {
        int i;

        String line;
        for (i = 0; i < cont.size(); i++) {
            line = (String) cont.get(i);
            int fpos = line.indexOf(fraggo);
            if (fpos >= 0) {
                // Keeps the text before the first match; an empty fraggo empties every line.
                cont.set(i, line.substring(0, fpos));
            }

        }
    }

    static class BatchTestWorker extends Thread {

        public void interrupt() {
            super.interrupt();

        }

        boolean running = false;
        Q8TestFrame _stf = null;
        private final Q8TestFrame parent;


        BatchTestWorker(Q8TestFrame parent, Q8TestFrame stf) {
            this.parent = parent;
            _stf = stf;
            running = false;
        }

        public void abortTest(int maybe) {
            // Only code 1 resets the abort button, start time and GUI; any code clears running.
            switch (maybe) {
                case 1: {
                    _abortButton.setEnabled(false);
                    parent._testStartTime = 0;
                    System.out.println("Kill batch test worker");
                    _batchTestWorker = null;
                    parent.updateGUIDisplay(jScrollPane1);

                }
            }
            running = false;
        }


        public void allIntermediateMsg(long then, String msg) {
            int i = 0;

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                Q8BTestUnit.intermediateMsg(i, then, msg);
            }


        }

        public void closeAllIntermediates() {
            int i = 0;

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                Q8BTestUnit.closeIntermediate(i);
            }
        }

        public void debugLog(String where, String what, String p1) {
            // The formatted time is currently not written anywhere.
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            df.format(new Date());
        }

        public void runOnAllUnits(String command, String timeout, int intervalSecs, boolean tellUserOfTimeout) {
            int i = 0;
            // The timeout string is taken as seconds.
            long timeoutTime = System.currentTimeMillis() + Misc.atol(timeout) * 1000L;
            StringTokenizer tokenizer = new StringTokenizer(command);
            // Only the first whitespace-separated token is used as the label in messages; an empty
            // or blank command makes nextToken throw NoSuchElementException.
            String cmd = tokenizer.nextToken();

            boolean everyoneDone = false;

            CommandWorkerThread[] cwt = new CommandWorkerThread[Q8BTestUnit.count()];
            boolean[] queued = new boolean[Q8BTestUnit.count()];

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                if (Q8BTestUnit.tooManyErrors(i)) {
                    // Unit is rejected.  Post message.
                    Q8BTestUnit.intermediateMsg(i, timeoutTime, "ERROR " + cmd + " Unit rejected for too many errors");
                    // A queued unit counts as finished and is never started or timed out again.
                    queued[i] = true;
                } else {
                    queued[i] = false;
                }
            }


            while (System.currentTimeMillis() < timeoutTime) {

                // Each outer pass starts fresh workers only for units that have not finished yet.
                for (i = 0; i < Q8BTestUnit.count(); i++) {
                    if (queued[i] == false) {
                        // Retrieve the serial number of each test unit
                        String sn = Q8BTestUnit.getSN(i);
                        cwt[i] = new CommandWorkerThread(parent, i, sn, command);
                        cwt[i].start();
                    }


                }


                everyoneDone = false;
                // Poll every 2 s for up to intervalSecs; with intervalSecs 30 a pass lasts at most
                // about 30 s before unfinished workers are interrupted and restarted.
                long checkEndTime = System.currentTimeMillis() + (intervalSecs * 1000);
                while (System.currentTimeMillis() < checkEndTime) {
                    everyoneDone = true;
                    String sendDebugString = "";
                    for (i = 0; i < Q8BTestUnit.count(); i++) {
                        // queued[i] is tested first so cwt[i].done() is never called for rejected
                        // units, whose slot stays null.
                        if ((queued[i] == false) && (cwt[i].done() == false)) {

                            if (sendDebugString.length() > 0)
                                sendDebugString += ",";

                            sendDebugString += Q8BTestUnit.getSN(i);
                            everyoneDone = false;
                        } else {
                            queued[i] = true;
                        }


                    }


                    if (everyoneDone == true) {
                        break;
                    }


                    if (cmd != null) {
                        parent.statusMsg(cmd + " waiting for " + sendDebugString);
                    } else {
                        parent.statusMsg("NO COMMAND" + " waiting for " + sendDebugString);

                    }

                    Misc.sleep(2000);
                }
                if (everyoneDone == true) {
                    break;
                }
                for (i = 0; i < Q8BTestUnit.count(); i++) {
                    if (cwt[i] != null) {
                        cwt[i].interrupt();

                    }
                    cwt[i] = null;
                }

            }


            // Also true when the timeout has already passed before the first pass, in which case
            // no worker was started.
            if (everyoneDone == false) {
                // we timed out

                for (i = 0; i < Q8BTestUnit.count(); i++) {
                    if (queued[i] == false && tellUserOfTimeout) {
                        Q8BTestUnit.intermediateMsg(i, timeoutTime, "ERROR " + cmd + " Timed out");
                    }
                }
            }

            for (i = 0; i < Q8BTestUnit.count(); i++) {
                if (cwt[i] != null) {
                    cwt[i].interrupt();
                    cwt[i] = null;
                }
            }
        }


        // Used for encipherment
        int bidx = 0;
        int tteakeySz = 4;
        int enckey[] = new int[tteakeySz];

        static final int DIAG_MODE_MASK = 0x1000;


        String encrypt(String state, String diagmode, String plain) {
            int i = 0;
            // Null or empty input yields null rather than a hex string.
            if ((plain == null) || (plain.length() < 1))
                return null;

            // The key is derived from the state and the diagnostic mode.
            generate_key(state, diagmode);
            // Rounds the length up to whole 8-byte blocks, zero-padded; 13 characters give ((13 +
            // 7) / 8) * 8 = 16 bytes.
            byte[] message = new byte[((plain.length() + 8 - 1) / 8) * 8];
            byte[] encrypted;

            for (i = 0; i < plain.length(); i++) {
                message[i] = plain.getBytes()[i];
            }
            encrypted = new byte[message.length];
            encrypted[0] = (byte) message.length;
            for (i = 0; i < message.length / 8; i++) {
                encipher(message, i * 8, encrypted, i * 8, enckey);
            }
            String result = "";
            for (i = 0; i < encrypted.length; i++) {
                result += Misc.toHex(encrypted[i], 2);
            }
            return result;
        }

        /**
         * The key is cleared and bidx reset first, so it depends only on these strings and on the
         * order in which they are added.
         */
        void generate_key(String state, String diagmode) {
            int i;
            for (i = 0; i < tteakeySz; i++) {
                enckey[i] = 0;
            }
            bidx = 0;
            addstring(state);
            addstring(diagmode);
            addstring("00000000");
        }

        void encipher(byte[] indata, int start_in, byte[] outdata, int start_out, int[] enckey) {
            long sum = 0;
            long y, z, delta = 0x9e3779b9L;
            int i;

            // Words are byte-swapped on read and swapped back on write, so the two sides must
            // change together.
            y = ByteUtil.swapInt(ByteUtil.toInt4(indata, start_in));
            start_in += 4;
            z = ByteUtil.swapInt(ByteUtil.toInt4(indata, start_in));
            // Encipher 32 times
            for (i = 32; i > 0; i--) {
                // Java binds + tighter than ^, so each half-round is (((z << 4) ^ (z >> 5)) + z) ^
                // (sum + key), the XTEA round shape; masking after every add keeps y, z and sum as
                // unsigned 32-bit values inside a long.
                y += ((z << 4) ^ (z >> 5)) + z ^ (sum + enckey[(int) (sum & 3)]);
                y &= 0x00000000FFFFFFFFL;
                sum += delta;
                sum &= 0x00000000FFFFFFFFL;
                z += ((y << 4) ^ (y >> 5)) + y ^ (sum + enckey[(int) ((sum >> 11) & 3)]);
                z &= 0x00000000FFFFFFFFL;
            }
            ByteUtil.stuffInt(ByteUtil.swapInt((int) y), outdata, start_out);
            start_out += 4;
            ByteUtil.stuffInt(ByteUtil.swapInt((int) z), outdata, start_out);
        }

        void addstring(String s) {
            byte[] b = s.getBytes();
            for (int i = 0; i < s.length(); i++) {
                // Key bytes fill the four ints round-robin: byte position bidx goes into
                // enckey[bidx >> 2] at bits 8 * (bidx & 3); for example bidx 5 lands in enckey[1],
                // bits 8 to 15. After 16 bytes the position wraps and later bytes are XORed over
                // earlier ones.
                enckey[bidx >> 2] = enckey[bidx >> 2] ^ (int) (b[i] << (8 * (bidx & 3)));
                bidx++;
                if (bidx >= 16)
                    bidx = 0;
            }
        }


        void usbkeepup() {
            // Debounce the USB keepup.
            if (System.currentTimeMillis() > (parent._lastUSBCommand + 1000 * 3600 * 2)) {
                parent._lastUSBCommand = System.currentTimeMillis();
                parent.statusMsg("Commanding USB power on");
                for (int i = 0; i < Q8BTestUnit.count(); i++) {
                    try {
                        SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(i) + " -pw PASSWORD \"usbpwr on\"", true);
                        SystemCall.run("plink -no-antispoof -ssh root@" + Q8BTestUnit.getEth1(i) + " -pw PASSWORD \"echo '604800\n' > /tmp/stayon", true);
                        parent.statusMsg("Running");
                    } catch (Exception e) {
                        System.out.println("Could not turn on USB power on UIX " + i);
                    }
                }
            }
        }

    }
}
