/*
 * Repairs a framed event file picked in a file dialog and saves the result under a new name.
 * GenericEvent first reads the whole time series as a prescan, and the repair runs only if that
 * prescan reports problems. The repair re-reads the raw bytes: after the file header, each frame
 * is a 16-byte tag, a 32-byte header and a data block, and each is wrapped in a Frame. A repeat
 * loop checks the frames in order, patching tag length, sequence, milliseconds and checksum in
 * place, and asks the user before rebuilding a frame whose size, sample format or second is wrong.
 * Frame methods read the outer fields _firstframeSize, _nchannels and _instrType, so these must be
 * set before any Frame is checked.
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class evtfixer
{
  // file names

  String _inputDir = null;
  String _outputDir = null;
  /**
   * Input file chosen in the open dialog; _fullevtfilename joins its parent folder and name.
   */
  File _evtfile = null;
  String _evtfilename = null;
  String _fullevtfilename = null;

  /**
   * Output file chosen in the save dialog; the name gets ".evt" appended when it lacks that
   * ending.
   */
  File _sevtfile = null;
  String _sevtfilename = null;
  String _sfullevtfilename = null;

  // the local configuration manager
  ConfigFile _localCfg = null;

  // frame layout

  final int FRAME_HEADER_SIZE = 32;

  /**
   * Upper bound for the per-channel arrays; the bit-map scan stops at MAX_K2_CHANNELS unless the
   * event uses a second bit map.
   */
  final int MAX_CHANNELS = 18;
  final int MAX_K2_CHANNELS = 12;
  /**
   * Byte offsets into the 32-byte frame header: the 4-byte second count is split into 2-byte words
   * at 6 and 8, status with the sequence digit is at 14, and milliseconds are at 16.
   */
  final int BLOCKTIME1 = 6;
  final int BLOCKTIME2 = 8;
  final int FRAMESTATUS = 14;
  final int FRAMESTATUS2 = 15;
  final int MSEC = 16;
  /**
   * fixFrom zeroes TIMECODE_BYTES bytes starting at TIMECODE.
   */
  final int TIMECODE = 19;
  final int TIMECODE_BYTES = 13;
  /**
   * Offsets into the 16-byte frame tag for the 2-byte data length and checksum.
   */
  final int TAG_DATALEN = 10;
  final int TAG_CHECKSUM = 14;

  /**
   * _chidx holds 1-based channel numbers packed in the order of the enabled channels, and
   * _chanAvail marks the filled slots.
   */
  int[] _chidx = new int[MAX_CHANNELS];
  int[] _fullScaleADC = new int[MAX_CHANNELS];
  boolean[] _chanAvail = new boolean[MAX_CHANNELS];
  /**
   * Data bytes of the first frame, header excluded; every later frame is checked against it and
   * rebuilt with it.
   */
  int _firstframeSize;
  int _nchannels;
  /**
   * Raw instrument type; fixFrom uses it to decide whether the lowest bit of each sample is kept.
   */
  int _instrType;

  // frame

  private class Frame {
    /**
     * One frame held as private copies of its tag, header and data; _error keeps the reason from
     * the last failed isOK or isESecOK.
     */
    byte _frmtag[];
    byte _frmhdr[];
    byte _idata[];
    String _error;

    /**
     * Copies every byte because the caller reuses the same tag, header and data buffers for each
     * read; d can be longer than a frame, and only its first _firstframeSize bytes are used.
     */
    public Frame(byte t[], byte h[], byte d[]) {
      _frmtag = new byte[t.length];
      for (int i = 0; i < t.length; i++)
        _frmtag[i] = t[i];
      _frmhdr = new byte[h.length];
      for (int i = 0; i < h.length; i++)
        _frmhdr[i] = h[i];
      _idata = new byte[d.length];
      for (int i = 0; i < d.length; i++)
        _idata[i] = d[i];
      _error = null;
    }

    /**
     * The header's frame size minus 32 must equal the first frame's data size, and the top two
     * status bits must be binary 10; for example, status 0x83 passes and 0x43 fails.
     */
    public boolean isOK(GenericEvent evt) { // includes frame size / bytes per sample
      if (evt.getFrameSize(_frmhdr)-FRAME_HEADER_SIZE != _firstframeSize) {
        _error = "Wrong frame size";
        return false;
      }
      if ((_frmhdr[FRAMESTATUS]&0xc0) != 0x80) {
        _error = "Wrong bytes/sample";
        return false;
      }
      _error = null;
      return true;
    }

    public String error() {
      return _error;
    }

    /**
     * Rebuilds this frame as the successor of f: it copies the header, advances time by 100 ms and
     * the sequence by one, clears the timecode, fills every scan with f's last scan, copies the
     * tag and recomputes the checksum.
     */
    public void fixFrom(Frame f) {
      for (int i = 0; i < _frmhdr.length; i++)
        _frmhdr[i] = f._frmhdr[i];

      // For example, f at second 5000 and 900 ms gives second 5001 and 0 ms.
      int time = f.getTime();
      int msec = f.getMS();
      msec += 100;
      if (msec >= 1000) {
        msec -= 1000;
        time++;
      }
      ByteUtil.stuff2ByteInt((time>>16)&0xffff, _frmhdr, BLOCKTIME1);
      ByteUtil.stuff2ByteInt(time&0xffff, _frmhdr, BLOCKTIME2);
      ByteUtil.stuff2ByteInt(msec, _frmhdr, MSEC);

      // Keeps f's top two status bits and adds the next sequence digit, which runs 0 to 9 and
      // wraps from 9 back to 0.
      int sts = f._frmhdr[FRAMESTATUS]&0xc0;
      int seq = f._frmhdr[FRAMESTATUS]&0xf;
      seq++;
      if (seq > 9)
        seq = 0;
      _frmhdr[FRAMESTATUS] = (byte)(sts + seq);
      _frmhdr[FRAMESTATUS2] = f._frmhdr[FRAMESTATUS2];

      // reset timecode
      for (int i = 0; i < TIMECODE_BYTES; i++)
        _frmhdr[TIMECODE+i] = 0;

      // take the last scan of the previous frame
      int discard = 0;
      int[] ivalue = new int[_nchannels];
      // Walks every scan at three bytes per channel, so ivalue ends up holding the last scan; this
      // assumes the data size is a multiple of 3 times _nchannels.
      while (discard < _firstframeSize) {
        for (int j = 0; j < _nchannels; j++) {
          // data
          ivalue[j] = (((int)f._idata[discard]&0xff) << 24) + // MSB sign
            (((int)f._idata[discard+1]&0xff) << 16) +
            (((int)f._idata[discard+2]&0xff) << 8);
          // The sample is built in the top three bytes, and the arithmetic shift sign-extends it:
          // bytes FF 00 10 give 0xFF001000 >> 8 = 0xFFFF0010, which is -65520.
          ivalue[j] >>= 8; // in 3 bytes
          discard += 3;
        }
      }
      // fill the data with that scan (lowest bit cleared except for instrument types 10 and 30)
      discard = 0;
      // Writes that scan back big-endian into every scan position of this frame.
      while (discard < _firstframeSize) {
        for (int j = 0; j < _nchannels; j++) {
          int sample = ivalue[j];
          // Types 10 and 30 keep the low byte unchanged; for other types its lowest bit is
          // cleared, so 0x11 becomes 0x10.
          if ( _instrType == 10 || _instrType == 30)
            _idata[discard+2] = (byte)(sample&0x00ff);
          else
            _idata[discard+2] = (byte)(sample&0x00fe);
          _idata[discard+1] = (byte)((sample&0x00ff00)>>8);
          _idata[discard] = (byte)((sample&0x00ff0000)>>16);
          discard += 3;
        }
      }
      // tag
      for (int i = 0; i < _frmtag.length; i++)
        _frmtag[i] = f._frmtag[i];
      // Recomputed after the tag copy because the header and data differ from f's.
      int cks = tagCks();
      ByteUtil.stuff2ByteInt(cks, _frmtag, TAG_CHECKSUM);
    }

    /**
     * True when this frame's sequence digit is f's digit plus one, with 9 followed by 0.
     */
    public boolean hdrSeqOK(Frame f) {
      int seq = _frmhdr[FRAMESTATUS]&0xf;
      int fseq = (f._frmhdr[FRAMESTATUS]&0xf)+1;
      if (fseq > 9)
        fseq = 0;

      if (seq == fseq)
        return true;
      return false;
    }

    public void hdrSeqFix(Frame f) {
      int fseq = (f._frmhdr[FRAMESTATUS]&0xf)+1;
      if (fseq > 9)
        fseq = 0;
      // Only the top two status bits survive; the sequence digit is replaced.
      int sts = _frmhdr[FRAMESTATUS]&0xc0;
      _frmhdr[FRAMESTATUS] = (byte)(sts + fseq);
    }

    /**
     * Reports a problem only when the second matches the expected one but the milliseconds do not;
     * a wrong second is left to isESecOK.
     */
    public boolean hdrMsOK(Frame f) {
      // next 100 msec
      int time = f.getTime();
      int msec = f.getMS();
      msec += 100;
      if (msec >= 1000) {
        msec -= 1000;
        time++;
      }

      int time2 = getTime();
      int msec2 = getMS();

      if ( (time2 == time) && ( msec2 != msec) )
        return false;

      return true;
    }

    public void hdrMsFix(Frame f) {
      // next 100 msec
      int time = f.getTime();
      int msec = f.getMS();
      msec += 100;
      if (msec >= 1000) {
        msec -= 1000;
        time++;
      }
      ByteUtil.stuff2ByteInt((time>>16)&0xffff, _frmhdr, BLOCKTIME1);
      ByteUtil.stuff2ByteInt(time&0xffff, _frmhdr, BLOCKTIME2);
      ByteUtil.stuff2ByteInt(msec, _frmhdr, MSEC);
    }

    /**
     * True when this frame's second equals f's second after adding 100 ms; for example, f at 5000
     * s and 950 ms expects 5001.
     */
    public boolean isESecOK(Frame f) {
      // next 100 msec
      int time = f.getTime();
      int msec = f.getMS();
      msec += 100;
      if (msec >= 1000) {
        msec -= 1000;
        time++;
      }

      int time2 = getTime();
      if (time2 == time)
        return true;
      _error = "Wrong frame second";
      return false;
    }

    /**
     * Sums the header bytes and the first _firstframeSize data bytes as unsigned values and keeps
     * the low 16 bits; tag bytes are excluded, so storing the checksum in the tag does not change
     * it.
     */
    public int tagCks() {
      int cks = 0;
      for (int i = 0; i < _frmhdr.length; i++)
        cks += ((int)_frmhdr[i]&0xff);
      for (int i = 0; i < _firstframeSize; i++)
        cks += ((int)_idata[i]&0xff);
      cks = cks&0xffff;
      return cks;
    }

    public boolean tagCksOK() {
      int cks = tagCks();
      int tagcks = ByteUtil.toInt2(_frmtag, TAG_CHECKSUM);
      if (tagcks == cks)
        return true;
      return false;
    }

    public void tagCksFix() {
      int cks = tagCks();
      ByteUtil.stuff2ByteInt(cks, _frmtag, TAG_CHECKSUM);
    }

    public boolean tagDatalenOK() {
      // Compares the tag's 2-byte length field with the first frame's data size.
      int taglen = ByteUtil.toInt2(_frmtag, TAG_DATALEN);
      if (taglen == _firstframeSize)
        return true;
      return false;
    }

    public void tagDatalenFix() {
      ByteUtil.stuff2ByteInt(_firstframeSize, _frmtag, TAG_DATALEN);
    }

    /**
     * Reads the 4 bytes starting at BLOCKTIME1, covering both 2-byte time words.
     */
    public int getTime() {
      return ByteUtil.toInt4(_frmhdr, BLOCKTIME1);
    }

    public int getMS() {
      return ByteUtil.toInt2(_frmhdr, MSEC);
    }

    /**
     * Each byte is shown as two hex digits followed by a space.
     */
    public String hdrdump() {
      String out = "";
      byte b = 0;
      for (int i = 0; i < _frmhdr.length; i++) {
        b = _frmhdr[i];
        out += Misc.toHex(b, 2) + " ";
      }
      return out;
    }

    public String tagdump() {
      String out = "";
      byte b = 0;
      for (int i = 0; i < _frmtag.length; i++) {
        b = _frmtag[i];
        out += Misc.toHex(b, 2) + " ";
      }
      return out;
    }

    public String datadump() {
      String out = "";
      byte b = 0;
      for (int i = 0; i < _firstframeSize; i++) {
        b = _idata[i];
        out += Misc.toHex(b, 2) + " ";
      }
      return out;
    }

  } // innner class frame

  /**
   * Runs the whole tool from selection to save and then ends the JVM.
   */
  public evtfixer(String[] args) {

    System.out.println("EVT fixer 1.0. When asked, select EVT file to be processed.");

    // read the personal configuration file
    String configFile = System.getProperty("user.home") +
          File.separatorChar + "EVTFixer.cfg";
    _localCfg = new ConfigFile(configFile);

    try {
      // A missing config is reported, but processing continues with the default values from
      // getValue.
      _localCfg.read();
    } catch (IOException ee) {
      GUI.error("No EVTFixer.cfg defined");
    }

    // select file to fix
    String lastDataPath =
          _localCfg.getValue("LastDataPath", System.getProperty("user.home"));
    JFileChooser fc = new JFileChooser(lastDataPath);
    fc.setFileSelectionMode(fc.FILES_ONLY);
    fc.setDialogTitle("Open file to process");
    fc.setFileFilter(new ExtFileFilter(".evt"));

    // Cancelling returns from the constructor before any file is read.
    if (fc.showOpenDialog(null) != fc.APPROVE_OPTION)
      return;

    _evtfile = fc.getSelectedFile();
    _inputDir = _evtfile.getParent();
    _localCfg.setValue("LastDataPath", _inputDir);
    lastDataPath = _inputDir;

    if ( _evtfile == null)
      return;

    try {
      _evtfilename = _evtfile.getName();
      _fullevtfilename = _inputDir + File.separator + _evtfilename;
      System.out.println("File: "+_fullevtfilename);

      // open the event data file
      GenericEvent evtfile = new GenericEvent();
      // _problems links the prescan to the main scan and is reused there to collect main-scan
      // errors.
      _problems = false;
      if (evtfile.loadFromFile(_fullevtfilename)) {

        StringBuffer extra = new StringBuffer();
        System.out.println("# Header version: "+evtfile.getHeaderVersion());
        System.out.println("# Number of scans: "+evtfile.getScanCount());
        System.out.println("# Number of channels: "+evtfile.getUsedChannels());
        _nchannels = evtfile.getUsedChannels();
        _instrType = evtfile.getRawInstrumentType();

        System.out.println("# Sample rate: "+evtfile.getSampleRate());

        // prescan for problems
        if (evtfile.readTimeSeriesFromFile(_fullevtfilename, extra))
          if ( extra.length() == 0)
            System.out.println("Prescan: " + _evtfilename + ": No problems detected");
          else {
            System.out.println("Prescan: " + extra.toString());
            _problems = true;
          }
        else {
          System.out.println("Prescan: " + extra.toString());
          _problems = true;
        }

        if ( evtfile != null) {
          evtfile.cleanupBeforeExit();
          evtfile = null;
        }

        // Repair runs only when the prescan failed or wrote text into extra.
        if ( _problems ) {

        _problems = false;
        StringBuffer errors = new StringBuffer();

        GenericEvent evt = new GenericEvent();

        if (evt.loadFromFile(_fullevtfilename)) {

          // Only header versions 130, 140 and 150 are processed.
          switch (evt.getHeaderVersion()) {
            case 130:
            case 140:
            case 150:
              break;
            default:
              errors.append("Altus EVT header version "+evt.getHeaderVersion()+" is not supported");
              _problems = true;
              break;
          }

          if (!_problems) {
          FileInputStream inf = new FileInputStream(_fullevtfilename);
          int framecount = 0;
          // The raw file starts with 16 bytes, then getHeaderSize() header bytes, then the frames.
          byte header[] = new byte[16];
          byte hdata[] = new byte[evt.getHeaderSize()];
          byte tag[] = new byte[16];
          byte buffer[] = new byte[FRAME_HEADER_SIZE];
          float fullScaleUnits[] = new float[MAX_CHANNELS];
          double[] fscale = new double[MAX_CHANNELS];

          // A fixed-size buffer that must hold one frame's data block.
          byte buffer2[] = new byte[10800];
          Vector<Frame> frames = new Vector<Frame>();

          // read first header and first frame start (16+header bytes)
          inf.read(header, 0, header.length);
          inf.read(hdata);

          // read first frame tag and header
          inf.read(tag, 0, tag.length);
          evt.readFrameHeader(inf, buffer);
          // The first frame's data size becomes the reference for every Frame check and rewrite.
          _firstframeSize = evt.getFrameSize(buffer) - FRAME_HEADER_SIZE;
          int mask = evt.getChannelBitMap();
          int bit = 0x00000001;
          int ichidx = 0;
          int enabled = 0;

          // Labeled block, so a channel mismatch, a refused repair or a rejected output name can
          // skip the rest, including the save.
          scan: {
          for (int i = 0; i < MAX_CHANNELS; i++) {

            // When isAWhitney() is true, bits for channels 16 and 17 come from getChannelBitMap1;
            // otherwise the scan stops at 12 channels.
            if ( evt.isAWhitney()) {
              // channels from 16 on are in the second bit map
              if ( i == 16 ) {
                mask = evt.getChannelBitMap1();
                bit = 0x00000001;
              }
            }
            else {
              if (i == MAX_K2_CHANNELS )
                break;
            }

            int isel = mask & bit;
            // Because ichidx never exceeds i, the numbers pack to the front: mask 0b101 gives
            // _chidx[0]=1 and _chidx[1]=3.
            _chidx[i] = 0;
            if (isel != 0) {
              _chidx[ichidx] = i+1;
              _chanAvail[ichidx] = true;
              float fullscale = evt.getFullScale(i); // in Volts, stored as mV
              // A zero full scale defaults to 2.5 before being multiplied by 1000, giving 2500.
              if ( fullscale == 0.0)
                fullscale = 2.5f;
              fullscale *= 1000;
              fullScaleUnits[ichidx] = fullscale;
              enabled++;
              ichidx++;
            }
            // bit
            bit <<= 1;
          } // for

          // The count of enabled bits must match the header's used-channel count, or nothing is
          // repaired or saved.
          if ( enabled != evt.getUsedChannels() ) {
            errors.append("# channels do not match: header "+evt.getUsedChannels()+" - 1st frame "+enabled);
            _problems = true;
            break scan;
          }
          int bytesRead = -1;
          // On the first pass the tag and header are already read; later passes read a tag and
          // stop at a short read, which is the end of file.
          for (int ii = 0; framecount == 0 ||
                 (bytesRead = inf.read(tag, 0, tag.length)) == tag.length; ii++) {
            int faulty = 0;

            // next frame header
            if (framecount != 0 && !evt.readFrameHeader(inf, buffer)) {
              faulty = 1;
              break;
            }
            // data
            int bytesRead2 = inf.read(buffer2, 0, _firstframeSize);
            if (bytesRead2 != _firstframeSize) {
              faulty = 2;
              break;
            }
            // add to frames vector
            frames.add(new Frame(tag, buffer, buffer2));

            framecount++;
          } // for frames
            if (inf != null)
              inf.close();

          boolean fullscan = false;
          // Each repair restarts the check from frame 0, because a rebuilt frame changes the
          // checks of its successor.
          while ( !fullscan ) {
            int badone = -1;
            // check all frames: may loop to check which frame was changed...
            for (int ii = 0; ii < framecount; ii++) {
              Frame f = frames.get(ii);

              // The first frame failing size, format or second stops the pass; the frames before
              // it have already been patched.
              if ( !f.isOK(evt) ) { // includes frame size / bytes per sample
                badone = ii;
                break;
              }

              if ( ii > 0 ) {
                if ( !f.isESecOK( frames.get(ii-1) )) {
                  badone = ii;
                  break;
                }
              }

              // fix tag data length on the fly
              if ( !f.tagDatalenOK() ) {
                System.out.println("* Fixed tag data length "+(ii+1));
                f.tagDatalenFix();
              }

              if (ii != 0) {
                Frame f1 = frames.get(ii-1);
                if (!f.hdrSeqOK(f1)) {
                  System.out.println("* Fixed header sequence "+(ii+1));
                  f.hdrSeqFix(f1);
                }
                if (!f.hdrMsOK(f1)) {
                  System.out.println("* Fixed header ms "+(ii+1));
                  f.hdrMsFix(f1);
                }
              }

              // recompute CKS16
              if (!f.tagCksOK()) {
                System.out.println("* Fixed tag checksum "+(ii+1));
                f.tagCksFix();
              }

            } // frames

            if (badone == -1)
              break;

            // fix it only if a later frame is good again
            int goodone = -1;

            // A repair is offered only if a later frame passes both checks against its own
            // predecessor, and badone must be above 0 because fixFrom copies from the previous
            // frame.
            for ( int ii = badone+1; ii < framecount; ii++) {
              Frame f = frames.get(ii);
              if ( f.isOK(evt) && f.isESecOK( frames.get(ii-1) )) {
                goodone = ii;
                break;
              }
            }
            if ( goodone != -1 && badone > 0) {
              Frame f = frames.get(badone);
              // Declining skips the save.
              if ( GUI.getYesNo("Do you want me to fix it?", "Frame " + (badone+1) + " " +f.error())) {
                frames.get(badone).fixFrom( frames.get(badone-1));
                System.out.println("* Fixed frame " + (badone+1));
              }
              else
                break scan;
            }
            else {
              // The printed number is the zero-based index of the bad frame, which equals the
              // count of frames before it.
              System.out.println("Suggest truncation at " + badone);
              break scan;
            }
          } // while

          JFileChooser fc2 = new JFileChooser(lastDataPath);
          fc2.setFileSelectionMode(fc2.FILES_ONLY);
          fc2.setDialogTitle("Save the corrected EVT file");
          fc2.setFileFilter(new ExtFileFilter(".evt"));

          if (fc2.showSaveDialog(null) == fc2.APPROVE_OPTION) {
            _sevtfile = fc2.getSelectedFile();
            if ( _sevtfile == null )
              break scan;
            _outputDir = _sevtfile.getParent();

            _sevtfilename = _sevtfile.getName();
            if ( !_sevtfilename.toLowerCase().endsWith(".evt"))
              _sevtfilename += ".evt";
            _sfullevtfilename = _outputDir + File.separator +_sevtfilename;

            // Full paths are compared case-insensitively, so the input file is never the target.
            if (_sfullevtfilename.equalsIgnoreCase(_fullevtfilename)) {
              System.out.println("* You cannot overwrite the original file");
              break scan;
            }

            DataOutputStream outf = new DataOutputStream(new BufferedOutputStream(
               new FileOutputStream(_sfullevtfilename)));
            // evt writes the file header, then each frame is written as a 16-byte tag, a 32-byte
            // header and its data.
            evt.writeHeader(outf);

            // write the fixed frames
            for ( int ii = 0; ii < framecount; ii++) {
              Frame f = frames.get(ii);
              outf.write(f._frmtag,0,16);
              outf.write(f._frmhdr,0,FRAME_HEADER_SIZE);
              outf.write(f._idata, 0, _firstframeSize);
            }

            // end of writing

            evt.cleanupBeforeExit();
            System.out.println("Saved as: " + _sfullevtfilename);

            // Closing flushes the buffered stream to disk.
            outf.close(); // release now
            evt = null;
          } // save dialog
          } // scan

          } // supported header

        } // if
        else {
          System.out.println("*2 " + _evtfilename + " is BAD (cannot read header)\n");
        }

        // Releases evt on the paths that did not already release it after saving.
        if ( evt != null) {
          evt.cleanupBeforeExit();
          evt = null;
        }

        if ( _problems ) {
          System.out.println("Main scan: " + "* " + errors.toString());
        }
        } // problems
      } // if
      else {
        System.out.println("* " + _evtfilename + " is BAD (cannot read header)\n");
      }
    }
    catch (IOException e) {
      System.err.println("Error: " + e.toString());
    }

    // Ends the JVM, including the threads started by the Swing dialogs.
    System.exit(0);
  }

  public static void main(String[] args) {
    new evtfixer(args);
  }

  /**
   * Set by the prescan and by main-scan errors; it decides whether the repair runs and whether
   * errors are printed.
   */
  boolean _problems = false;

}; // class
