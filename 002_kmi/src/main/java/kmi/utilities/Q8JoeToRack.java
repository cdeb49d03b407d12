/*
 * Splits each raw archive file in a chosen directory into pieces named after the station and start
 * time found in their data. The constructor asks for the archive directory and for the directory
 * holding mseed2ascii.exe, taking both defaults from a ConfigFile in the user's home directory.
 * Each file whose name starts with XX- and is 24 characters long is read in 4096-byte blocks. The
 * first block of every piece is converted to text by mseed2ascii through a batch file, its
 * TIMESERIES header names the piece via TimeToFileString, and up to 1000 blocks go into that
 * piece. The original is then moved into an orig subdirectory.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class Q8JoeToRack
    {
    ConfigFile _cfg;
    String _version = "1.0";
    String _baseDir, _cfgName;
    String _workingDir, _programsDir;

    public Q8JoeToRack(String[] args)
        {
        System.out.println("Q8JoeToRack v"+_version);
        System.out.println("=================");

        try
            {
            _baseDir = System.getProperty("user.dir");
            _cfgName = System.getProperty("user.home") +
                       File.separatorChar + "Q8JoeToRack.cfg";
            _cfg = new ConfigFile(_cfgName);
            // The config is read only if the file exists, so a first run falls back to the
            // getValue defaults.
            if (new File(_cfgName).exists()) _cfg.read();

            _workingDir = _cfg.getValue("WorkingDir", ".");
            JFileChooser fc = new JFileChooser(_workingDir);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Select an offline archive directory");
            int returnVal = fc.showSaveDialog(null);
            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;
            _workingDir = fc.getSelectedFile().getPath();
            // A trailing separator is added because later paths are built by plain concatenation,
            // e.g. _workingDir+"orig".
            if (!_workingDir.endsWith(File.separator))
                _workingDir = _workingDir + File.separator;
            _cfg.setValue("WorkingDir", _workingDir);

            _programsDir = _cfg.getValue("ProgramsDir", "X:\\Q8\\Programs\\");
            JFileChooser fc2 = new JFileChooser(_programsDir);
            fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc2.setDialogTitle("Select a Q8 programs directory");
            int returnVal2 = fc2.showOpenDialog(null);
            if (returnVal2 != JFileChooser.APPROVE_OPTION)
                return;
            _programsDir = fc2.getSelectedFile().getPath();
            if (!_programsDir.endsWith(File.separator))
                _programsDir = _programsDir + File.separator;
            _cfg.setValue("ProgramsDir", _programsDir);


            File f = new File(_workingDir+"orig");
            if (!f.exists()) f.mkdirs();

            f = new File(_workingDir);
            if (f != null)
                {
                // The listing is taken once, before any piece is written, so pieces created in
                // this run, which also start with XX-, are not picked up again by this loop.
                File[] list = f.listFiles();
                if (list != null)
                    for (int i=0; i<list.length; i++)
                        {
                        if (list[i].isFile())
                            {
                            f = list[i];
                            String fname = f.getName();
                            if (!fname.startsWith("XX-")) continue;
                            if (fname.length() != 24) continue;
                            String pathName = _workingDir+fname;
                            System.out.println("Name: "+pathName);
                            GUI.floater(pathName);

                            FileInputStream fis = new FileInputStream(pathName);
                            int nbytes;
                            FileOutputStream fos = null;
                            byte[] buf = new byte[4096];
                            int nblk = 0;
                            // read may return fewer than 4096 bytes, so nbytes, not buf.length,
                            // bounds every write; the loop ends when read returns -1.
                            while ( (nbytes=fis.read(buf, 0, buf.length)) >= 0)
                                {
                                if (nblk == 0) // figure out the file's timestamp
                                    {
                                    // Old tsfile.dat and tsfile.txt are deleted first so a failed
                                    // conversion cannot leave an earlier block's text to be
                                    // parsed.
                                    File f2 = new File(_workingDir+"tsfile.dat");
                                    if (f2.exists()) f2.delete();
                                    f2 = null;

                                    f2 = new File(_workingDir+"tsfile.txt");
                                    if (f2.exists()) f2.delete();
                                    f2 = null;

                                    // Only this one block is handed to mseed2ascii; its header is
                                    // all that is needed to name the piece.
                                    FileOutputStream tsfos = new FileOutputStream(_workingDir+"tsfile.dat");
                                    tsfos.write(buf, 0, nbytes);
                                    tsfos.close();
                                    tsfos = null;

                                    String[] scall = new String[4];
                                    scall[0] = _programsDir+"mseed2ascii.exe";
                                    scall[1] = "-o";
                                    scall[2] = "\""+_workingDir+"tsfile.txt\"";
                                    scall[3] = "\""+_workingDir+"tsfile.dat\"";


                                    String command = scall[0]+" "+scall[1]+" "+scall[2]+" "+scall[3];
                                    // The command is written to toclaunch.bat in the home
                                    // directory with 2>&1, so error text joins the output lines
                                    // returned by runWithStdIO and scanned below.
                                    String tocPathName = System.getProperty("user.home")+File.separatorChar+"toclaunch.bat";
                                    f2 = new File(tocPathName);
                                    if (f2.exists()) f2.delete();
                                    FileWriter tocfw = new FileWriter(tocPathName);
                                    tocfw.write(command+" 2>&1");
                                    tocfw.close();

                                    String[] res = SystemCall.runWithStdIO(tocPathName, null, null);

                                    // Conversion counts as successful if any output line starts
                                    // with Wrote; otherwise continue skips this block with nblk
                                    // still 0, so the next block is tried as the start of a piece.
                                    boolean isgood = false;
                                    for (int k=0; k<res.length; k++)
                                        {
                                        if (res[k].startsWith("Wrote"))
                                            isgood = true;
                                        }

                                    if (!isgood) continue;

                                    String fname2 = null;
                                    BufferedReader tsbr = new BufferedReader(
                                        new FileReader(_workingDir+"tsfile.txt"));
                                    String line;
                                    while ( (line=tsbr.readLine()) != null)
                                        {
                                        // Only the first TIMESERIES line whose fields all parse is
                                        // used; any check that fails sends the scan on to the next
                                        // line.
                                        if (line.startsWith("TIMESERIES"))
                                            {
                                            StringTokenizer st = new StringTokenizer(line);
                                            if (st.countTokens() < 7) continue;
                                            // Of the seven or more tokens, the second is the
                                            // source name and the seventh the start time.
                                            st.nextToken();
                                            String s1 = st.nextToken();
                                            Misc.atoi(st.nextToken());
                                            st.nextToken();
                                            long dt = (long) (1000./Misc.atod(st.nextToken()));
                                            st.nextToken();
                                            String sts = st.nextToken();
                                            
                                            // The source name is split on underscores and its
                                            // second field is the station code used in the new
                                            // name.
                                            st = new StringTokenizer(s1, "_");
                                            if (st.countTokens() < 4) continue;
                                            st.nextToken();
                                            String stn = st.nextToken();
                                            st.nextToken(); st.nextToken();
                                            
                                            // Splitting on -, T and : yields year, month, day,
                                            // hour, minute and seconds in that order; seconds may
                                            // carry a fraction.
                                            st = new StringTokenizer(sts, "-T:");
                                            if (st.countTokens() < 6) continue;
                                            int year = Misc.atoi(st.nextToken());
                                            int mon = Misc.atoi(st.nextToken());
                                            int day = Misc.atoi(st.nextToken());
                                            int hour = Misc.atoi(st.nextToken());
                                            int min = Misc.atoi(st.nextToken());
                                            double sec = Misc.atod(st.nextToken());
                                            
                                            // Every field down to milliseconds is set, so none of
                                            // the current time from getInstance remains in the
                                            // result; Calendar months start at 0, hence mon-1.
                                            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                                            c.set(Calendar.YEAR, year);
                                            c.set(Calendar.MONTH, mon-1);
                                            c.set(Calendar.DAY_OF_MONTH, day);
                                            c.set(Calendar.HOUR_OF_DAY, hour);
                                            c.set(Calendar.MINUTE, min);
                                            // Seconds are rounded to whole milliseconds first,
                                            // e.g. 7.5 gives 7500, so SECOND is 7 and MILLISECOND
                                            // is 500.
                                            long msec = Math.round(sec*1000.);
                                            c.set(Calendar.SECOND, (int)(msec/1000));
                                            c.set(Calendar.MILLISECOND, (int)(msec%1000));
                                            long time = c.getTime().getTime();
                                            fname2 = "XX-"+stn+"-"+TimeToFileString(time);
                                            System.out.println("New Fname: "+fname2);
                                            // The reader is closed and nulled here so the close
                                            // after the loop only runs when no header was found.
                                            tsbr.close();
                                            tsbr = null;
                                            // FileOutputStream truncates any same-named file; the
                                            // block that produced the header is written into the
                                            // new piece just below.
                                            fos = new FileOutputStream(_workingDir+fname2);
                                            break;
                                            }
                                        }
                                    if (tsbr != null) tsbr.close();
                                    }

                                // If no usable TIMESERIES line was found, fos is still null, so
                                // the block is skipped and nblk stays 0.
                                if (fos == null) continue;
                                fos.write(buf, 0, nbytes);
                                nblk++;
                                // After 1000 written blocks the piece is closed and nblk reset, so
                                // the next block goes through conversion again and starts a new
                                // piece named by its own start time.
                                if (nblk >= 1000)
                                    {
                                    fos.close();
                                    fos = null;
                                    nblk = 0;
                                    }
                                }

                            fis.close(); fis = null;
                            // A piece still open at end of input holds fewer than 1000 blocks and
                            // is closed here.
                            if (fos != null) 
                                {
                                fos.close(); fos = null;
                                }

                            File f2 = new File(_workingDir+"tsfile.dat");
                            if (f2.exists()) f2.delete();
                            f2 = null;

                            f2 = new File(_workingDir+"tsfile.txt");
                            if (f2.exists()) f2.delete();
                            f2 = null;

                            // The original is copied into orig, replacing any earlier copy there,
                            // and then deleted from the working directory.
                            String oldName = _workingDir+fname;
                            String newName = _workingDir+"orig"+File.separator+fname;
                            f2 = new File(newName);
                            if (f2.exists()) f2.delete();
                            f2 = null;
                            FileUtil.copy(oldName, newName);

                            f2 = new File(oldName);
                            if (f2.exists()) f2.delete();
                            f2 = null;
          
                            }
                        }
                }
            GUI.floater(null);
            }
        catch (Exception e)
            {
            // Any exception stops processing of all remaining files.
            System.err.println("Error: "+e.toString());
            }
        System.exit(0);
        }

    /**
     * Builds the year, then two-digit month, day, hour, minute and second, a dot and three-digit
     * milliseconds; e.g. hour 5, minute 7, second 3 and 42 ms end in 050703.042. Month gets +1 to
     * undo the 0-based Calendar month, mirroring the mon-1 used when parsing.
     */
    String TimeToFileString(long t)
        {
        GMTCalendar g = new GMTCalendar(t);
        String s = "";
        String y = s + g.get(g.YEAR);
        String m = s + (g.get(g.MONTH)+1);
        String d = s + g.get(g.DAY_OF_MONTH);
        String hr = s + g.get(g.HOUR_OF_DAY);
        String mi = s + g.get(g.MINUTE);
        String se = s + g.get(g.SECOND);
        se = TwoDigits(se) + "."+ThreeDigits(""+ g.get(g.MILLISECOND));
        s = y + TwoDigits(m) + TwoDigits(d) + TwoDigits(hr)
            + TwoDigits(mi) + se;
        return s;
        }

    /**
     * Left-pads with zeros to at least two characters, e.g. 7 becomes 07; longer strings come back
     * unchanged, and ThreeDigits does the same to three.
     */
    String TwoDigits(String s)
        {
        while (s.length() < 2) s = "0" + s;
        return s;
        }

    String ThreeDigits(String s)
        {
        while (s.length() < 3) s = "0" + s;
        return s;
        }

    public static void main(String args[])
        { new Q8JoeToRack(args);}

    }
