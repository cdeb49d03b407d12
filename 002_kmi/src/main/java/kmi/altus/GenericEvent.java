/*
 * Holds one recorded event: the header parameters in an AltusParms object, raw per-channel sample
 * counts in file-backed temporary arrays, a per-scan array of time-code and trigger bits, and
 * per-channel peak and mean statistics. Data comes in through loadFromFile (tag and header), then
 * readTimeSeriesFromFile (data frames), or is built up with initialMemoryAlloc and the setEvtData
 * methods. It goes out through writeHeader and then writeData, which emit a 16-byte tag before the
 * header and before each 0.1-second frame, the same tag, 32-byte frame header and data layout the
 * reader walks. Most other methods are synchronized pass-throughs to _params that add 1 to a
 * 0-based channel number or convert between epoch milliseconds and seconds plus milliseconds
 * offset by AltusPacket.get1970To1980MS(). The header must be loaded before frames are read, and
 * cleanupBeforeExit must be called when the object is no longer needed.
 */
package kmi.altus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import kmi.tools.ByteUtil;
import kmi.tools.FileBasedShortArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;

public class GenericEvent {
    /**
     * Channel limit for any instrument where isAWhitney() is false: the frame-reading loop stops
     * at this channel, and it also sizes the frame read buffer.
     */
    public static final int MAX_K2_CHANNELS = 12;
    /**
     * Size of every per-channel array; channels 16 and 17 can only be enabled through the second
     * frame-header bitmap.
     */
    public static final int MAX_CHANNELS = 18;

    //
    //	DATA MEMBERS
    //
    static final protected int RAMSAMPLES = 40000;	// number of time code samples kept in ram
    /**
     * Time of the last pause taken by conditionalSleep, so that the pauses happen at most about
     * once per second.
     */
    protected long _lastSleepTime = 0L;				// used for conditionalSleep() method

    /**
     * Stays null until loadFromFile, loadHeader or setHeaderVersion creates it, and every
     * pass-through accessor dereferences it, so calling them earlier throws NullPointerException.
     */
    protected AltusParms _params = null;		// this object stores the header bytes
    /**
     * Bit n stands for channel n for channels 0 to 15; it is set by readFrameHeader or by
     * setUsedChannels, and writeData copies it into every frame it writes.
     */
    int _frmhdrChannelBitMap = 0;				// channels enabled in frame header
    int _frmhdrChannelBitMap1 = 0;				// channels enabled in frame header byte 18 (channels 16-17)

    /**
     * Count of valid scans; getEvtData, setEvtData and the counts accessors ignore any time index
     * outside 0 to _nscans-1.
     */
    int _nscans = 0;			// number of scans
    /**
     * Indexed by compacted position (the k-th enabled channel), not by physical channel number.
     */
    boolean[] _chanAvail = new boolean[MAX_CHANNELS];
    /**
     * Raw signed counts, indexed by compacted position; each array is created with two spare slots
     * past the scan count it is sized for.
     */
    FileBasedTempDataArray[] _evt_data = new FileBasedTempDataArray[MAX_CHANNELS];	// samples per channel, in counts

    // This constructor initializes all data to zero
    public GenericEvent () {
        // Resets every per-channel slot so that a new event starts with no arrays and zeroed
        // statistics.
        _params = null;
        _frmhdrChannelBitMap = 0;
        _frmhdrChannelBitMap1 = 0;
        _nscans = 0;
        for (int i=0; i<MAX_CHANNELS; ++i) {
            _chanAvail[i] = false;
            _evt_data[i] = null;
            _max[i] = 0.0;
            _min[i] = 0.0;
            _mean[i] = 0.0;
            _maxtime[i] = 0;
            _mintime[i] = 0;
            _maxmintime[i] = 0;
            _maxmin[i] = 0.0;
            _signedMaxmin[i] = 0.0;
            _chidx[i] = 0;
        }
        _time_code = null;

        // Set here so that finalize prints a warning unless cleanupBeforeExit has run on this
        // instance.
        _cleanupNeeded = true;

        _triggerStateCount = 0;
        _triggerStates = null;
        _triggerStateTimes = null;
    }

    /**
     * Releases the temporary sample and time code arrays.
     */
    public void cleanupBeforeExit() {
        // The flag makes a second call do nothing, and it also silences the warning in finalize.
        if (_cleanupNeeded) {
            for (int i=0; i<MAX_CHANNELS; ++i) {
                if (_evt_data[i] != null) {
                    _evt_data[i].cleanup();
                    _evt_data[i] = null;
                }
                // The time-code array is shared rather than kept per channel, so it is released on
                // the first pass of the loop, and the null check skips it on later passes.
                if (_time_code != null) {
                    _time_code.cleanup();
                    _time_code = null;
                }
            }
            _cleanupNeeded = false;
        }
    }

    /**
     * Runs only when the garbage collector finalizes the object; it prints a warning with a stack
     * trace if the temporary arrays were never released.
     */
    protected void finalize()
            throws Throwable {
        if (_cleanupNeeded) {
            System.err.println("*** cleanupBeforeExit() method must be called when done with GenericEvent");
            new Throwable().printStackTrace();
        }
    }

    /**
     * Reads the 16-byte tag and a fixed 4096-byte header block, loads the header into a fresh
     * AltusParms, and then takes the instrument type from tag byte 3. It returns the loadHeader
     * result, or false if an exception occurs before that point.
     */
    public synchronized boolean loadFromFile (String fileName) throws IOException  {
        boolean result = false;
        FileInputStream in = null;

        // Replaces any earlier parameters, so all settings made before this call are lost.
        _params = new AltusParms(0);

        try {
            in = new FileInputStream( fileName );

            // get the tag stuff
            byte[] tag_buf = new byte[16];
            // 4096 bytes are read no matter what the actual header size is; loadHeader copies no
            // more than its own buffer can hold.
            byte[] hdr_buf = new byte[4096];
            // The tag uses the layout that writeTag produces: byte 0 'K', bytes 1 and 2 set to 1,
            // byte 3 the instrument type, then the tag type, the sizes, the serial number and the
            // checksum, 16 bytes in all.
            in.read(tag_buf);
            in.read(hdr_buf);
            result = loadHeader (hdr_buf);
            // The byte-to-int cast sign-extends, so a tag byte of 0x80 or above arrives as a
            // negative value.
            setInstrumentType((int) tag_buf[3]);
        }
        catch (Throwable t) {
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        // Any Throwable is caught without being reported, so a missing or short file shows up only
        // as a false return.
        return result;
    }

    /**
     * This method reads a frame header and returns true for success and false for failure. Most importantly
     * the _frmhdrChannelBitMap data member is loaded from the frame header if success is returned.
     */
    public synchronized boolean readFrameHeader (
            FileInputStream in, byte[] frame_header) {
        // Stays false only if read throws. A short read still returns true and parses the bitmaps
        // from whatever bytes are in the buffer.
        boolean result = false;
        try
        {
            in.read(frame_header);
            result = true;
            // Bytes 10 and 11 give channels 0 to 15, and byte 18 gives channels 16 and 17.
            // Assigning the byte sign-extends it, so bit 7 set gives a negative int.
            _frmhdrChannelBitMap = ByteUtil.toInt2(frame_header,CHANNELBITMAP);
            _frmhdrChannelBitMap1 = frame_header[CHANNELBITMAP1];
        }
        catch (IOException e)
        {
            result = false;
        }
        return result;
    }

    /**
     * The frame-size field counts the 32-byte frame header plus the data bytes;
     * readTimeSeriesFromFile subtracts FRAME_HEADER_SIZE to get the data length.
     */
    public synchronized int getFrameSize (byte[] frame_header) {
        return (ByteUtil.toInt2 (frame_header,FRAMESIZE));
    }

    /**
     * True only when the header version equals AltusParms.MTW; every other version gives false.
     */
    public synchronized boolean isAWhitney () {
        boolean result = false;
        switch (getHeaderVersion()) {
            case AltusParms.MTW:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Maps the header's instrument and version fields to a unit-type code. It first checks for
     * ROCK_CODE and decides by boot version, then checks isAWhitney, then the EVEREST, ETNA2 and
     * SSA instrument codes, and finally, for an ETNA header, decides by DSP version. Any case that
     * matches nothing returns 0, except for ROCK_CODE, whose default is 4. For example, an ETNA
     * header with DSP version 100 gives 1 only when the app version is 106, and 0 otherwise.
     */
    public synchronized int getExtUnitType () {
        int result = 0;

        // The ROCK_CODE check comes first, so such a unit never reaches the isAWhitney or
        // header-version tests below.
        if (_params.getInstrumentType() == AltusParms.ROCK_CODE) {
            switch (getBootVersion()) {
                case 100:
                    result = 41;
                    break;
                case 150:
                    result = 42;
                    break;
                case 200:
                    result = 43;
                    break;
                case 250:
                    result = 44;
                    break;
                case 300:
                    result = 45;
                    break;
                case 310:
                    result = 46;
                    break;
                case 350:
                    result = 47;
                    break;
                default:
                    result = 4;
                    break;
            }
        } else {
            if (isAWhitney()) {
                result = 2;
            } else if (_params.getInstrumentType() == AltusParms.EVEREST_CODE) {
                result = 3;
            } else if (_params.getInstrumentType() == AltusParms.ETNA2_CODE) {
                result = 1;
            } else if (_params.getInstrumentType() == AltusParms.SSA_CODE) {
                result = 6;
            } else if (getHeaderVersion() == AltusParms.ETNA) {
                // Only reached when none of the instrument codes above matched and the header
                // version is ETNA.
                switch (getDspVersion()) {
                    case 100:
                        if (getAppVersion() == 106) {
                            result = 1;
                        }
                        break;
                    case 110:
                        if (getAppVersion() == 213) {
                            result = 1;
                        }
                        break;
                    case 121:
                    case 122:
                    case 123:
                    case 124:
                        result = 1;
                        break;
                    case 6504:
                    case 6506:
                    case 6705:
                    case 7004:
                    case 7105:
                    case 7205:
                    case 7306:
                    case 7406:
                    case 7906:
                    case 8004:
                    case 8104:
                        result = 8;
                        break;
                    case 22:
                    case 59:
                    case 63:
                    case 67:
                    case 80:
                    case 81:
                    case 6591:
                    case 6691:
                    case 6791:
                    case 6890:
                    case 6891:
                    case 6991:
                    case 7091:
                    case 7191:
                    case 7291:
                    case 7391:
                    case 7491:
                    case 7591:
                    case 8372:
                        result = 7;
                        break;
                    // A DSP version of 0 is matched explicitly, which keeps it apart from the
                    // default branch that leaves the result at 0.
                    case 0:
                        result = 5;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    // all the stuff to store the data
    protected static final int FRAME_HEADER_SIZE = 32;
    /**
     * Tag type written before the event header; KFF_K2_FRAME below is the tag type written before
     * each data frame.
     */
    private static final int KFF_K2_HDR = 0x01;
    private static final int KFF_K2_FRAME = 0x02;
    private static final int KFF_VERSION = 0x01;
    // ----------------------------------- data frame format --------------------------------------
    protected final int FRAMETYPE=0;  		// 1 byte
    protected final int INSTRUMENTCODE=1;	// 1 byte
    protected final int RECORDERID=2;     	// 2 byte int
    protected final int FRAMESIZE = 4;  	// 2 byte int
    protected final int BLOCKTIME1 = 6;   	// 2 byte int
    protected final int BLOCKTIME2 = 8;   	// 2 byte int
    /**
     * Bit n enables channel n; enabled channels are stored in ascending order, interleaved within
     * each scan.
     */
    protected final int CHANNELBITMAP = 10;	// 2 byte bitmap
    protected final int STREAMPAR = 12;   	// 2 byte

    /**
     * The top two bits give the bytes per sample (see getBytesPerSample), 0x10 is the trigger
     * flag, and writeData adds a 0 to 9 frame counter in the low bits.
     */
    protected final int FRAMESTATUS=14;   	// 1 byte bit mapped
    /**
     * Bit 0 becomes time-code bit 2 on reading; for AltusParms.EVEREST_CODE bits 1 to 7 are also
     * carried into the time code.
     */
    protected final int FRAMESTATUS2=15;  	// additional bit mapped state
    protected final int MSEC=16;  	 		// 2 byte int
    protected final int CHANNELBITMAP1=18;	// 1 byte bitmap for channels 16-17
    /**
     * 13 bytes hold 104 bits: 4 leading bits, then one bit per millisecond of the 100-millisecond
     * frame, most significant bit first.
     */
    protected final int TIMECODE=19; 		// 13 bytes
    // --------------------------------- end data frame format ----------------------------------
    int emsgLines = 0;
    /**
     * Appends to sb with newline separators while fewer than 10 messages have been added. The 11th
     * call adds a single "additional errors" note instead, and later calls add nothing but still
     * bump the counter. It returns the same buffer so callers can reassign it.
     */
    private StringBuffer emsgAppend (StringBuffer sb, String add) {
        if ( emsgLines < 10 ) {
            if ( sb.length() > 0 ) {    // need a new line
                sb.append("\n");
            }
            sb.append(add);
        } else if ( emsgLines == 10 ) {
            sb.append("\n... plus additional errors...");
        }
        emsgLines++;
        return sb;
    }

    /**
     * Reads every data frame of the file into the per-channel arrays and the time-code array,
     * clips and tracks peaks, and then trims the scan count to whole frames. The header must
     * already be loaded, since header size, sample rate, scan count and used channels all come
     * from _params. Messages for the caller are collected in emsg, which is cleared first. It
     * returns true only if at least one whole frame of scans was kept.
     */
    public synchronized boolean readTimeSeriesFromFile (String fileName, StringBuffer emsg) throws IOException  {
        boolean result = false;
        FileInputStream in = null;
        emsg.setLength(0);          // starts with blank string
        emsgLines = 0;
        // Only the ETNA, K2 and MTW header versions are read; any other version returns false with
        // a message and without opening the file.
        switch (getHeaderVersion()) {
            case AltusParms.ETNA:
            case AltusParms.K2:
            case AltusParms.MTW:
                break;
            default:
                emsgAppend(emsg, "Altus EVT header version " + getHeaderVersion() + " is not supported");
                return result;
        }
        try {
            // 12 × 3 × 10 × 30 gives 10800 bytes; a frame whose data is longer makes read throw,
            // and the catch below turns that into false.
            byte[] frame_data = new byte[(MAX_K2_CHANNELS * 3 * 10 * 30)];
            float[] filterFC = new float[MAX_CHANNELS];

            in = new FileInputStream( fileName );
            // The header is read into a buffer of the size _params reports, only to move the
            // stream past it; its contents are not used here.
            int bytes_to_read = _params.getHeaderSize();
            // get the header stuff
            byte[] hdr_buf = new byte[bytes_to_read];
            // Skips the 16-byte tag that writeTag writes before the event header.
            in.skip(16);            // skip the tag stuff for now
            in.read(hdr_buf);

            // read in the first frame header
            byte[] frame_header = new byte[GenericEvent.FRAME_HEADER_SIZE];
            // Skips the 16-byte tag in front of the first frame, so that readFrameHeader starts
            // exactly at the frame header.
            in.skip(16);    // skip the tag stuff
            readFrameHeader (in, frame_header);
            // The first frame's bitmap decides which channels are stored, and in what compacted
            // order, for the whole file.
            int thisChanBitMap = getChannelBitMap();    // = _frmhdrChannelBitMap
            int channelBit = 1;
            int channelBitN = 0;

            int use_chans = 0;

            // Releases any arrays left by an earlier load, so this method can be called again on
            // the same object.
            for (int chan_num = 0; chan_num < MAX_CHANNELS; chan_num++) {
                _chanAvail[chan_num] = false;

                // clean up if necessary
                if (_evt_data[chan_num] != null) {
                    _evt_data[chan_num].cleanup ();
                    _evt_data[chan_num] = null;
                }
                if (_time_code != null) {
                    _time_code.cleanup();				// cleanup of previous timebase
                    _time_code = null;
                }
            }

            // k compacts the enabled channels. For example, a bitmap of 0b1011 gives k 0, 1 and 2
            // with _chidx values 1, 2 and 4.
            int k = 0;  // keeps track of where in use arrays we are

            for (int chan_num = 0; chan_num < MAX_CHANNELS; chan_num++) {
                // channels 16 and 17 are in the second bitmap
                if (isAWhitney()) {
                    // For a header where isAWhitney() is true, channels 16 and 17 come from the
                    // second bitmap, so the test bit restarts at 0x01 in that byte.
                    if (chan_num == 16) {
                        thisChanBitMap = getChannelBitMap1();
                        channelBit = 0x01;
                    }
                } else {
                    // For any other header, reading stops at 12 channels, whatever bits are set
                    // above that.
                    if (chan_num == MAX_K2_CHANNELS)
                        break;
                }

                _chidx[chan_num] = 0;

                // is it enabled, though?
                if( (thisChanBitMap & channelBit) != 0 )
                {
                    // Physical channel numbers are kept 1-based; readers subtract 1 before passing
                    // them to getFullScale.
                    _chidx[k] = 1+chan_num;				// Save channel number (start with 1)
                    _chanAvail[k] = true;
                    float adcfull = getFullScale(chan_num);
                    // A zero full scale would make every clip limit zero, so 2.5 is used instead.
                    if ( adcfull == 0.0f ) {			// default full scale when none is set
                        adcfull = 2.5f;
                    }
                    // Full scale times 1000 is the clip limit in milli units; 2.5 gives 2500.
                    filterFC[k] = adcfull*1000.0f;	// In MilliGs
                    // Each running maximum starts at the negative limit and each minimum at the
                    // positive limit, so the first sample replaces both.
                    _maxmin[k] = -filterFC[k];
                    _max[k] = -filterFC[k];
                    _min[k] = filterFC[k];
                    _signedMaxmin[k] = -filterFC[k];
                    _maxmintime[k] = 0;
                    _maxtime[k] = 0;
                    _mintime[k] = 0;
                    use_chans++;
                    k++;
                }
                channelBit <<= 1;   // see what if next is enabled
            }
            // make sure what we thought to be true is
            if (use_chans != getUsedChannels()) {      // header vs data conflict
                String em = "# channels do not match: header " + getUsedChannels() + " - 1st frame " + use_chans;
                emsgAppend (emsg, em);
                result = false;
            }
            else {
                // read the data frames
                int total_frames = 0;

                int frame_bytes = 0;
                int scan_bytes = 0;
                int after_header = 0, bytes_read = 0;
                // Milliseconds per scan, by integer division: 200 samples per second gives 5. This
                // sets how many time-code bits each scan spans.
                int SPS = 1000 / getSampleRate(); // in msec

                _nscans = 0;
                do {
                    // The first frame header was already read above, so only the later frames skip
                    // a tag and read a header here.
                    if (total_frames != 0) {
                        in.skip(16); // skip the frame tag

                        if(!readFrameHeader (in, frame_header)) {
                            // error - bail out!
                            break;
                        }
                    }

                    // The top two status bits decide the sample width; a value of 0 means those
                    // bits are 00 and the frame is treated as corrupt.
                    int bytes_per_sample = getBytesPerSample(frame_header[FRAMESTATUS]);
                    if (bytes_per_sample == 0) {
                        emsg = emsgAppend (emsg, "Corrupted file! Bad frame header at " + (((float)total_frames)/10.0f)
                                + " sec");
                        // fail!
                        result = false;
                        break;
                    }

                    // Example: 3 channels at 3 bytes each give a 9-byte scan; a frame-size field
                    // of 212 leaves 180 data bytes, which is 20 scans, matching 200 samples per
                    // second divided by 10.
                    scan_bytes = bytes_per_sample * use_chans;
                    frame_bytes = getFrameSize (frame_header) - FRAME_HEADER_SIZE;
                    int scanLen = frame_bytes/scan_bytes;
                    // A frame that does not hold 0.1 second of scans is reported but still decoded
                    // with the scanLen it does hold.
                    if (scanLen != (getSampleRate()/10)) {
                        emsg = emsgAppend (emsg, "Frame " + (total_frames+1) + ", " + frame_bytes + " bytes" + ", " + scanLen + " scans, not 0.1 sec" + "  ");
                    }

                    // Data always goes to the start of frame_data, since after_header stays 0.
                    bytes_read = in.read(frame_data, after_header, frame_bytes);
                    // A short read stops the loop and fails the load; earlier frames stay in the
                    // arrays, but the method returns false.
                    if (bytes_read != frame_bytes) {
                        emsg = emsgAppend (emsg, "Frame " + (total_frames+1) + " data read failure.");
                        result = false;
                        break;
                    }
                    int counts = 0;
                    int frame_sample = 0;  // counter through the frame
                    int loop_idx = 0;
                    for (int scan = 0; scan < scanLen; scan++) {
                        for (int chan = 0; chan < use_chans; ++chan) {
                            // assemble the 24 bit sample, sign extended
                            counts = ((frame_data[loop_idx] & 0xFF)<<24) +
                                    ((frame_data[loop_idx+1] & 0xFF)<<16) +
                                    ((frame_data[loop_idx+2] & 0xFF)<<8);
                            // Three bytes are placed in the top of the int and then arithmetically
                            // shifted right to sign-extend. For example, FF FF FE gives
                            // 0xFFFFFE00, which becomes -2.
                            counts >>= 8;
                            // scale counts by full scale to milli units
                            double value = counts * getFullScale(channelIndex(chan)-1) / 8388.608;

                            // move it along to the next byte
                            loop_idx += 3;

                            // clip to full scale
                            if (value > filterFC[chan]) {
                                value = filterFC[chan];
                            } if (value < -filterFC[chan]) {
                                value = -filterFC[chan];
                            }

                            // check for new maxima, minima
                            if (value > _max[chan]) {
                                _max[chan] = value;
                                _maxtime[chan] = frame_sample;
                            }
                            if (value < _min[chan]) {
                                _min[chan] = value;
                                _mintime[chan] = frame_sample;
                            }

                            // _maxmin tracks the largest magnitude, and _signedMaxmin keeps its
                            // sign; a tie keeps the earlier sample.
                            double tmpvalue = Math.abs(value);
                            if (tmpvalue > _maxmin[chan]) {
                                _maxmin[chan] = tmpvalue;
                                _signedMaxmin[chan] = value;
                                _maxmintime[chan] = frame_sample;
                            }
                            // See if we have created the array to hold the time code stuff
                            if ( _time_code == null ) {
                                // Created on the first sample, with room for the header scan count
                                // plus two; scans beyond that are dropped by the guard below.
                                _time_code = new FileBasedShortArray ( "timecode", RAMSAMPLES, getScanCount()+2 );
                            }
                            // save all the time code stuff
                            if ( chan == 0 ) {
                                short timecode = 0;
                                // Example at 5 ms per scan: scan 3 gives bit 19, which is byte 2
                                // of the time code, bit mask 1 << 4.
                                int bit_offset = scan*SPS + 4;
                                int off8 = bit_offset / 8;	// offset in bytes, and
                                int b8 = 7 - (bit_offset % 8);	// offset in bits
                                if ((frame_header[TIMECODE + off8] & (1 << b8)) != 0) {
                                    timecode |= 1;			// 1 bit timecode
                                }

                                // Trigger and status flags apply to the whole frame, so every scan
                                // of the frame gets the same bits 1 and 2.
                                if ((frame_header[FRAMESTATUS] & 0x10) != 0) {
                                    timecode |= (1 << 1);   // trigger state indicator
                                }

                                if ((frame_header[FRAMESTATUS2] & 0x01) != 0) {
                                    timecode |= (1 << 2);
                                }

                                // Status-2 bits 1 to 7, masked with 0xFE and shifted left by 3,
                                // land in time-code bits 4 to 10.
                                if ( _params.getInstrumentType() == AltusParms.EVEREST_CODE ) {
                                    timecode |= (frame_header[FRAMESTATUS2] & 0xFE) << 3;
                                }

                                // The array holds scan count plus 2 entries; the last frame can
                                // run past that, and its extra scans are dropped.
                                if ( _nscans < getScanCount() + 2 ) {
                                    _time_code.set ( timecode, _nscans );
                                }
                            }
                            if ( _evt_data[chan] == null ) {
                                // The second argument divides 120000 among the channels, so all
                                // channel arrays together use the same total.
                                _evt_data [chan] = new FileBasedTempDataArray("samples", 120000/use_chans, getScanCount() + 2 );
                            }
                            if ( _nscans < getScanCount() + 2 ) {
                                _evt_data[chan].set (counts, _nscans);
                            }
                            frame_sample++;
                        } // for each channel
                        // Counts scans, not samples; it can end above the header scan count
                        // because whole frames are decoded.
                        _nscans++;
                    } // for each scan in frame
                    total_frames++;
                } while (_nscans < getScanCount());

                int n_10s = 0;
                // Discards any overshoot from decoding the last frame in full.
                if (getScanCount() < _nscans )
                    _nscans = getScanCount();

                // truncate to a whole number of 0.1 second frames
                n_10s = _nscans/(getSampleRate()/10);
                n_10s *= (getSampleRate()/10);
                if ( _nscans != n_10s ) {
                    int jjxx = 1;
                }
                _nscans = n_10s;
                _params.setNScans ( n_10s );
                int dur;
                // Duration is the number of 0.1-second frames, the unit that setDuration(float)
                // produces by multiplying seconds by 10.
                dur = _nscans / (getSampleRate() / 10);
                _params.setDuration (dur);

                double[] tempFC = new double[MAX_CHANNELS];
                for (int i = 0; i < use_chans; ++i) {
                    tempFC[i] = getSensitivity (i) * 1000.;
                }
                // Zero scans after trimming means not even one whole frame was decoded.
                if (_nscans <= 0) {
                    emsgAppend (emsg, "No frames found in the file!");
                    result = false;
                }
                else {
                    result = true;		// success!!
                }
            }
        }
        catch (Throwable t) {
            // Every exception, including an out-of-range frame read, becomes a false return
            // without adding a message to emsg.
            result = false;
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

    /**
     * Builds one character per scan from time-code bit 0, or returns "None" when no frames have
     * been read.
     */
    public String dumpTimeCode () {
        String s = "None";
        if (_time_code != null) {
            StringBuffer sb = new StringBuffer ();
            for (int i=0; i<_nscans; ++i) {
                if ((_time_code.get(i) & 1) == 0) {
                    sb.append("0");
                } else {
                    sb.append("1");
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Same as dumpTimeCode, but shows bit 1, the trigger flag copied from each frame's status.
     */
    public String dumpTrigger () {
        String s = "None";
        if (_time_code != null) {
            StringBuffer sb = new StringBuffer ();
            for (int i=0; i<_nscans; ++i) {
                if ((_time_code.get(i) & 0x02) == 0) {
                    sb.append("0");
                } else {
                    sb.append("1");
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * The value comes from the tag byte and may be negative; see loadFromFile.
     */
    public void setInstrumentType (int val) {
        _params.setInstrumentType (val);
    }

    public int getRawInstrumentType () {
        return _params.getRawInstrumentType();
    }

    /**
     * Uses only the top two bits of the status byte: 0x40 gives 2 bytes, 0x80 gives 3, 0xC0 gives
     * 4, and 0x00 gives 0. For example, a status of 0x93 masks to 0x80, so 3 bytes.
     */
    protected int getBytesPerSample (byte streamflag) {
        int bytes_req = 0;
        switch (streamflag & 0xC0) {
            case 0x40:
                bytes_req = 2;
                break;
            case 0x80:
                bytes_req = 3;
                break;
            case 0xC0:
                bytes_req = 4;
                break;
            default:
                bytes_req = 0;
                break;
        }
        return bytes_req;
    }

    // per scan: bit 0 = time code, bit 1 = trigger, bit 2 = frame status2 bit 0, bits 3+ = frame status2 (instrument type 10 only)
    FileBasedShortArray _time_code = null;

    /**
     * writeData clears this many header bytes, starting at TIMECODE, before filling in each frame.
     */
    private static final int TIMECODE_BYTES = 13;
    /**
     * After a read these are in milli units (full scale × 1000); updateEvtChannelData and
     * setMeansAndMaxes rescale them in the same units.
     */
    double[] _max = new double[MAX_CHANNELS]; 		// max value
    double[] _min = new double[MAX_CHANNELS]; 		// min value
    double[] _mean = new double[MAX_CHANNELS];		// mean value
    /**
     * Scan or sample indexes of the peaks; their meaning depends on which method set them last
     * (see readTimeSeriesFromFile).
     */
    int[] _maxtime = new int[MAX_CHANNELS]; 			// time ix of max
    int[] _mintime = new int[MAX_CHANNELS]; 			// time ix of min
    int[] _maxmintime = new int[MAX_CHANNELS]; 		// time ix of largest absolute value
    double[] _maxmin = new double[MAX_CHANNELS];		// largest absolute value
    double[] _signedMaxmin = new double[MAX_CHANNELS];	// signed value at largest absolute value
    /**
     * Maps a compacted position to a 1-based physical channel number; channelIndex reads it.
     */
    int[] _chidx = new int[MAX_CHANNELS];

    /**
     * An optional trigger on/off schedule used by writeData; a count of 0 leaves the frame trigger
     * bits to the time code alone.
     */
    int _triggerStateCount = 0;
    boolean[] _triggerStates = null;
    long[] _triggerStateTimes = null;

    /**
     * False only until the constructor runs, which sets it to true.
     */
    boolean _cleanupNeeded = false;

    /**
     * Keeps a reference to the caller's state array and converts each time from epoch milliseconds
     * to whole seconds since the AltusPacket base, the same unit as the start time that writeData
     * compares against. For example, base + 5500 ms gives 5.
     */
    public void setTriggerStreamTimes (int inCount, boolean[] inStateArray, long[] inTimeArray) {
        _triggerStateCount = inCount;
        _triggerStates = inStateArray;
        _triggerStateTimes = new long[_triggerStateCount];
        long msBase1980 = AltusPacket.get1970To1980MS();
        for (int i=0; i<_triggerStateCount; ++i) {
            // these are all integer seconds
            _triggerStateTimes[i] = (inTimeArray[i] - msBase1980)/1000;		// set integer seconds
        }
    }

    /**
     * The tag carries a checksum over the header bytes only, since its event buffer length is 0;
     * the header itself follows the tag.
     */
    public boolean writeHeader (OutputStream out) throws IOException {
        this.writeTag(out, KFF_K2_HDR,_params.getHeaderSize(), _params.getBuf(), 0, null, getSerialNumber());
        out.write(_params.getBuf(), 0, _params.getHeaderSize());
        return true;
    }

    // writes the tag that precedes a header or a data frame, with a checksum over both buffers
    private boolean writeTag (OutputStream outstream, int tagtype, int hdrsize, byte[] hdr, int bufsize, byte[] eventbuf, int serialno) {
        // Writes the 16-byte tag: 'K', two bytes set to 1, the instrument type, a 4-byte tag type,
        // the 2-byte header and buffer sizes, the serial number, and a 2-byte checksum.
        byte[] outbuf = new byte[4];
        boolean result = false;
        try {
            outstream.write('K');
            outstream.write(1); 	// version = 1
            outstream.write(1);
            // Masking with 0xFF sends the low byte of the instrument type, which loadFromFile
            // reads back from byte 3.
            outstream.write( _params.getInstrumentType() & 0xFF );
            ByteUtil.stuffInt ( tagtype, outbuf, 0 );
            outstream.write(outbuf, 0, 4);

            ByteUtil.stuff2ByteInt (hdrsize, outbuf, 0);
            outstream.write(outbuf, 0, 2);
            ByteUtil.stuff2ByteInt (bufsize, outbuf, 0);
            outstream.write(outbuf, 0, 2);

            ByteUtil.stuff2ByteInt(serialno, outbuf, 0);
            outstream.write(outbuf, 0, 2);
            // The checksum is the sum of the unsigned bytes of the header and then the event
            // buffer, written with ByteUtil.stuff2ByteInt.
            int checksum = 0;
            for (int i=0; i < hdrsize; ++i) {
                checksum += (hdr[i] & 0xFF);
            }
            for (int i=0; i < bufsize; ++i) {
                checksum += (eventbuf[i] & 0xFF);
            }
            ByteUtil.stuff2ByteInt(checksum, outbuf, 0);
            outstream.write(outbuf, 0, 2);
            result = true;
        } catch (IOException e) {
            // A write failure is reported only through the return value, which writeHeader and
            // writeData do not check.
            result = false;
        }
        return result;
    }

    /**
     * Writes the stored scans as 0.1-second frames, each as tag, 32-byte frame header and 3-byte
     * samples, advancing the frame time by 100 ms each time. Samples are converted back from milli
     * units to counts. Unless leaveLBits is set, the lowest bit is cleared for instrument types
     * other than EVEREST_CODE and ROCK_CODE.
     */
    public boolean writeData (OutputStream outstream, boolean leaveLBits) {
        byte[] header_data = new byte[GenericEvent.FRAME_HEADER_SIZE];

        // 0x80 in the top two status bits means 3 bytes per sample, as getBytesPerSample decodes
        // it.
        header_data[FRAMESTATUS] = (byte) (0x80);	// 3 bytes per sample
        ByteUtil.stuff2ByteInt (_frmhdrChannelBitMap, header_data, CHANNELBITMAP);
        header_data[CHANNELBITMAP1] = ((byte) _frmhdrChannelBitMap1);
        header_data[FRAMETYPE] = 3;
        // The sample rate goes in the stream-parameter field of every frame.
        ByteUtil.stuff2ByteInt (getSampleRate(), header_data, STREAMPAR);
        header_data[INSTRUMENTCODE] = ((byte) _params.getInstrumentType());

        int chans_used = getUsedChannels();

        int bytes_req = getBytesPerSample(header_data[FRAMESTATUS]);
        int frame_inc = bytes_req * chans_used;
        // Example: 200 samples per second and 3 channels give 200 × 9 / 10 + 32 = 212 bytes per
        // frame.
        ByteUtil.stuff2ByteInt (getSampleRate()*frame_inc/10+FRAME_HEADER_SIZE, header_data, FRAMESIZE);
        // Reads back the field just written, so this is the frame size minus 32, divided by the
        // scan width; 212 gives 20 scans.
        int samples = (ByteUtil.toInt2 (header_data,FRAMESIZE) - FRAME_HEADER_SIZE )/frame_inc;

        int samp_counter = 0;
        int frame_bytes = samples * frame_inc;		// Number of bytes
        ByteUtil.stuff2ByteInt(getSerialNumber(), header_data, RECORDERID);
        header_data[FRAMESTATUS2] = 0;
        int blocksize_counter = 0;
        // Frame times start at the header start time in seconds and milliseconds and are advanced
        // by 100 ms after each frame.
        int blockTime1 = _params.getStartTime();
        int blockTime2 = _params.getStartMsecTime();
        int SPS = 1000 / getSampleRate();
        boolean trig_state = false;
        int state_idx = 0;

        byte[] evt_frame = new byte[frame_bytes];
        // Whole frames are always written, so a scan count that is not a multiple of samples makes
        // the last frame ask for scans past _nscans, for which getEvtData returns 0.
        while (samp_counter < _nscans) {
            int jdx = 0;
            // clean the timestamps
            for (int i=0; i<TIMECODE_BYTES; ++i) {
                // The time-code bytes are ORed into below, so they must be cleared for each frame.
                header_data[TIMECODE+i] = 0;
            }
            // Keeps only the sample-width bits, dropping the previous frame's trigger bit and
            // frame counter.
            int frame_status = header_data[FRAMESTATUS] & 0xC0;
            int frame_status2 = 0;
            for (int raw_sample_idx = samp_counter; raw_sample_idx < samp_counter+samples; ++raw_sample_idx) {
                if( _time_code != null )
                {
                    int tbit = 0;
                    if ((_time_code.get(raw_sample_idx) & 1) != 0) {
                        tbit = 1;
                    }
                    // enter 1 bit for every msec of the scan
                    int bit_start = jdx*SPS + 4;
                    // Each scan's time-code bit is repeated for every millisecond it spans, which
                    // is the reverse of the reader taking one bit per scan.
                    for (int i = 0; i < SPS; i++) {
                        int bit = bit_start + i;
                        header_data[TIMECODE + bit/8] |= tbit << (7 - (bit % 8));
                    }
                    if( ( _time_code.get(raw_sample_idx) & 0x0002 ) != 0 ) {
                        frame_status |= 0x10;			// trigger state
                    }
                    if( ( _time_code.get(raw_sample_idx) & 0x0004 ) != 0 ) {
                        frame_status2 |= 1;
                    }
                    if ( _params.getInstrumentType() == AltusParms.EVEREST_CODE ) {
                        // Restores the status-2 bits that the reader moved into time-code bits 3
                        // and above.
                        frame_status2 |= (_time_code.get(raw_sample_idx) >> 3) & 0xFF;
                    }
                }
                int data_start_idx = jdx*frame_inc;
                for (int ch = 0; ch < chans_used; ch++) {
                    // The inverse of the reader's scaling: milli units × 8388.608 / full scale,
                    // truncated to an int count.
                    int intval = (int) (getEvtData(ch, raw_sample_idx) * 8388.608 / getFullScale(channelIndex(ch)-1));
                    int offset = data_start_idx+(ch*bytes_req);
                    // Clears bit 0 of the low byte unless the caller asks to keep it or the
                    // instrument is EVEREST_CODE or ROCK_CODE.
                    if ( !leaveLBits && _params.getInstrumentType() != AltusParms.EVEREST_CODE && _params.getInstrumentType() != AltusParms.ROCK_CODE ) {
                        evt_frame[offset+2] = (byte) (intval & 0xfe);
                    } else {
                        evt_frame[offset+2] = (byte) (intval & 0xff);
                    }
                    // Big-endian 3-byte sample, matching the order the reader assembles.
                    evt_frame[offset+1] = (byte) ((intval >> 8) & 0xff);
                    evt_frame[offset] = (byte) ((intval >> 16) & 0xff);
                }
                ++jdx;
            }
            if (_triggerStateCount > 0) {
                // take the next trigger state once its time is reached
                if (state_idx < _triggerStateCount && blockTime1 >= _triggerStateTimes[state_idx]) {
                    trig_state = _triggerStates[state_idx];
                    state_idx++;
                }
                if( trig_state ) {
                    frame_status |= 0x10;
                }
            }

            // The start second is split into two 16-bit halves: the high half at BLOCKTIME1 and
            // the low half at BLOCKTIME2.
            ByteUtil.stuff2ByteInt ((blockTime1 >> 16) & 0xFFFF, header_data, BLOCKTIME1);
            ByteUtil.stuff2ByteInt (blockTime1 & 0xFFFF, header_data, BLOCKTIME2);
            ByteUtil.stuff2ByteInt (blockTime2, header_data, MSEC);
            // The frame counter (0 to 9) is added into the low bits below the width and trigger
            // bits.
            header_data[FRAMESTATUS] = (byte) (frame_status + blocksize_counter);
            header_data[FRAMESTATUS2] = (byte) frame_status2;
            writeTag( outstream, KFF_K2_FRAME, FRAME_HEADER_SIZE, header_data, frame_bytes, evt_frame, getSerialNumber() );
            if (++blocksize_counter > 9) {
                blocksize_counter = 0;
            }
            // Each frame advances the millisecond time by 100. Reaching 1000 subtracts 1000 and
            // adds one second.
            blockTime2 += 100;		// next 0.1 second frame
            // Example: 900 ms plus 100 reaches 1000, so the millisecond value becomes 0 and the
            // second advances by one.
            if ( blockTime2 >= 1000 ) {
                blockTime2 -= 1000;
                ++blockTime1;	// increment seconds
            }
            try {
                // The header and data are written after writeTag, so the layout matches what
                // readTimeSeriesFromFile skips and reads.
                outstream.write(header_data, 0, FRAME_HEADER_SIZE);
                outstream.write(evt_frame, 0, frame_bytes);
                // Throttles long writes by pausing for a moment roughly once per second of elapsed
                // wall time.
                conditionalSleep();
                // Advances only after a successful write; an IOException returns false with the
                // frames written so far left on the stream.
                samp_counter += samples;
            }
            catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls Misc.sleep(100L) only when more than 1000 ms have passed since the last pause, so
     * frequent calls cost little.
     */
    protected void conditionalSleep () {
        long curTime = System.currentTimeMillis();
        if (curTime - _lastSleepTime > 1000L) {
            _lastSleepTime = curTime;
            Misc.sleep(100L);
        }
    }

    // allocate the sample arrays, and the time code array if present
    public void initialMemoryAlloc (int numscans) {
        // _nscans is set before increaseDataBuffers runs, so any existing arrays would have
        // numscans entries copied from them.
        _nscans = numscans;
        for (int i=0; i<MAX_CHANNELS; ++i) {
            _chanAvail[i] = false;
        }
        increaseDataBuffers (numscans);
    }

    /**
     * Replaces each used channel's array, and the time-code array if one exists, with one sized
     * newcnt plus 2, copying the first _nscans entries. Call it before raising _nscans, since it
     * copies _nscans values from the old array.
     */
    public void increaseDataBuffers (int newcnt) {
        FileBasedTempDataArray oldArray;
        for (int i=0; i<this.getUsedChannels(); ++i) {
            oldArray = _evt_data[i];
            try {
                // If the new array cannot be created, the old one is kept and nothing is copied or
                // released.
                _evt_data[i] = new FileBasedTempDataArray("samples+", 120000/getUsedChannels(), newcnt+2);
            }
            catch (IOException exc) {
                _evt_data[i] = oldArray;
                oldArray = null;
            }
            if (oldArray != null) {
                // The old array is released only after its values have been copied.
                for (int j=0; j<_nscans; ++j) {
                    _evt_data[i].set(oldArray.get(j), j);
                }
                oldArray.cleanup();
            }
        }
        if (_time_code != null) {
            FileBasedShortArray oldArray2 = _time_code;
            try {
                _time_code = new FileBasedShortArray("timecode+", RAMSAMPLES, newcnt+2);
            }
            catch (IOException exc) {
                _time_code = oldArray2;
                oldArray2 = null;
            }
            if (oldArray2 != null) {
                for (int j=0; j<_nscans; ++j) {
                    _time_code.set(oldArray2.get(j), j);
                }
                // Time-code entries from _nscans up to newcnt are zeroed; sample entries have no
                // such fill.
                for (int j=_nscans; j<newcnt; ++j) {
                    _time_code.set((short) 0, j);
                }
                oldArray2.cleanup();
            }
        }
    }

    /**
     * Drops the first xtra scans by copying the rest to new arrays, moves the start time forward
     * by the same span, and then recomputes the scan count, duration and statistics.
     */
    public void deleteBeforeScan (int xtra) {
        int moved = _nscans - xtra;
        FileBasedTempDataArray oldArray;
        for (int i=0; i<this.getUsedChannels(); ++i) {
            oldArray = _evt_data[i];
            try {
                _evt_data[i] = new FileBasedTempDataArray("dsamples+",120000/getUsedChannels(), moved+2);
            }
            catch (IOException exc) {
                _evt_data[i] = oldArray;
                oldArray = null;
            }
            if (oldArray == null) {
                // An allocation failure returns at once: later channels, the time code and the
                // start time are left as they were.
                return;
            }
            for (int j=0; j<moved; ++j) {
                int tmp = oldArray.get(j+xtra);
                _evt_data[i].set(tmp, j);
            }
            oldArray.cleanup();
        }
        if (_time_code != null) {
            FileBasedShortArray oldArray2 = _time_code;
            try {
                _time_code = new FileBasedShortArray("dtimecode+", RAMSAMPLES, moved+2);
            }
            catch (IOException exc) {
                _time_code = oldArray2;
                oldArray2 = null;
            }
            if (oldArray2 == null) {
                return;
            }
            for (int j=0; j<moved; ++j) {
                short tmp = oldArray2.get(j+xtra);
                _time_code.set(tmp, j);
            }
            oldArray2.cleanup();
        }
        int srate = this.getSampleRate();
        // Example: 200 samples per second is 5 ms per scan, so dropping 50 scans moves the start
        // 250 ms later.
        long offset = (xtra)*(1000/srate);			// msec between scans
        this.setStartTime (this.getStartTime()+offset);

        // Passing true recomputes every channel's peaks and mean over the shortened data.
        setNewScanCount(moved, true);
    }

    /**
     * Takes ownership of sampleArray: the previous array is released, and the new one will be
     * released by cleanupBeforeExit.
     */
    public void setSampleArray (int chan, FileBasedTempDataArray sampleArray) {
        if (_evt_data[chan] != null) {
            _evt_data[chan].cleanup();
        }
        _evt_data[chan] = sampleArray;
    }

    /**
     * Resets the scan count for this event.
     * @param knt the new number of scans
     * @param recalc recalculate the channel peaks and means
     */
    public void setNewScanCount (int knt, boolean recalc) {
        // Duration is set as the number of 0.1-second frames, so the sample rate must be at least
        // 10 or the division by zero throws.
        _params.setNScans(knt);
        _nscans = knt;
        int dur = _nscans /  (getSampleRate()/10);
        _params.setDuration(dur);
        if (recalc) {
            for (int yy = 0; yy < this.getUsedChannels(); ++yy) {
                this.updateEvtChannelData(yy);		// Does a recalc of peaks, etc.
            }
        }
    }

    /**
     * Gets data from array and scales it by adc peak value
     */
    public double getEvtData (int chan, int time) {
        // Returns 0.0 outside the valid scan range. Otherwise it converts clipped counts to milli
        // units with full scale × 1000 / ADC full scale, where channelIndex gives the 1-based
        // physical channel.
        double dval = 0.0;
        if ( time >= 0 && time < _nscans ) {
            // After loadHeader the ADC full scale is 2^23, so at a full scale of 2.5, 4194304
            // counts give 1250.
            double rscale = (double) ( getFullScale(channelIndex(chan)-1)*1000.0F)/getFullScaleADC(chan);
            int ival = _evt_data[chan].get(time);
            ival = Misc.sampleClip (ival, 0x7fffff);	// limit the sample value
            dval = ival*rscale;
        }
        return dval;
    }

    /**
     * Set data into evt table (scaled by adc peak value)
     */
    public void setEvtData(int chan, int time, double dval) {
        // The inverse of getEvtData with rounding; for example, 1250 at the same scale gives
        // 4194304 counts.
        if ( time >= 0 && time < _nscans ) {
            double rscale = (double) (getFullScale(channelIndex(chan)-1)*1000.0F)/getFullScaleADC(chan);
            int ival = (int) Math.round (dval/rscale);
            _evt_data[chan].set(ival, time);
        }
    }

    /**
     * Creates an array only for the first nchans slots that are still null; an IOException leaves
     * that slot null without notice.
     */
    public void initDataArray (int nscans, int nchans) {
        for (int chan = 0; chan < nchans; ++chan) {
            if ( _evt_data[chan] == null ) {
                try {
                    // the buffer has 2 extra scans
                    _evt_data[chan] = new FileBasedTempDataArray("samples", 120000/nchans, nscans+2);
                }
                catch (IOException exc) {
                }
            }
        }
    }


    /**
     * Gets data from array without scaling
     */
    public int getEvtDataCounts(int chan, int time) {
        // Same range check and clipping as getEvtData, but without scaling.
        int ival = 0;
        if ( time >= 0 && time < _nscans ) {
            ival = _evt_data[chan].get(time);
            ival = Misc.sampleClip (ival, 0x7fffff);	// limit the sample value
        }
        return ival;
    }

    /**
     * Sets data into the evt table with no scaling
     */
    public void setEvtDataCounts(int chan, int time, int ival) {
        // Writes the counts unclipped; clipping happens only when they are read back.
        if ( time >= 0 && time < _nscans ) {
            _evt_data[chan].set(ival, time);
        }
    }

    // looks at data and gives max, mins, etc.
    public void updateEvtChannelData (int chan) {
        // Recomputes one channel's maximum, minimum, largest magnitude and mean from the stored
        // counts, and then scales all of them to milli units with a single factor.
        double dmaxmin[] = new double[MAX_CHANNELS];
        double dmean[] = new double[MAX_CHANNELS];
        double dsignedMaxmin[] = new double[MAX_CHANNELS];

        double adc_reading = 0.;
        double adcfull = getFullScale(channelIndex(chan)-1);
        // rscale uses the full scale exactly as read; the 2.5 default below affects only the
        // starting extremes.
        double rscale = adcfull*1000.0/getFullScaleADC(chan);
        if ( adcfull == 0.0 ) { // default full scale when none is set
            adcfull = 2.5;
        }
        adcfull *= 1000.0;			// Full scale in mG
        dmaxmin[chan] = -adcfull;
        dsignedMaxmin[chan] = -adcfull;
        _max[chan] = -adcfull;
        _min[chan] = adcfull;
        _maxtime[chan] = 0;
        _mintime[chan] = 0;
        _mean[chan] = 0;
        dmean[chan] = 0;
        // The comparisons are made in clipped counts against starting extremes that are in milli
        // units.
        for(int i = 0; i < _nscans; i++) {
            adc_reading = _evt_data[chan].get(i);
            // Limit if too big or small
            adc_reading = Misc.sampleClip ( (int) adc_reading, 0x007fffff );
            if( Math.abs(adc_reading) > dmaxmin[chan] ) {
                dmaxmin[chan] = Math.abs(adc_reading);
                dsignedMaxmin[chan] = adc_reading;
                _maxmintime[chan] = i;
            }
            if ( adc_reading > _max[chan] ) {
                _max[chan] = adc_reading;
                _maxtime[chan] = i;
            }
            if ( adc_reading < _min[chan] ) {
                _min[chan] = adc_reading;
                _mintime[chan] = i;
            }
            dmean[chan] += adc_reading;
        }
        // Scaling after the loop turns the peak counts into milli units in one step for each
        // value.
        dmaxmin[chan] *= rscale;
        dsignedMaxmin[chan] *= rscale;
        _max[chan] *= rscale;
        _min[chan] *= rscale;
        // it is all in mG's now
        _maxmin[chan] = dmaxmin[chan];
        _signedMaxmin[chan] = dsignedMaxmin[chan];
        // The sum is scaled and then divided by the scan count; with 0 scans this is 0.0 divided
        // by 0, which gives NaN.
        _mean[chan] = (dmean[chan]*rscale/_nscans);
    }

    /**
     * Sets one channel's statistics from values in counts, scaled the same way as getEvtData; mean
     * is a sum of counts, divided here by _nscans.
     */
    public void setMeansAndMaxes (int chan, int jj, int max, int maxtime, int min, int mintime,
                                  int maxmin, int sMaxmin, int maxmintime, long mean) {
        double rscale = (double) (getFullScale(channelIndex(chan)-1)*1000.0F)/getFullScaleADC(chan);
        _max[chan] =  max * rscale;
        _min[chan] = min * rscale;
        _maxmin[chan] = maxmin * rscale;
        _maxmintime[chan] = maxmintime;
        _maxtime[chan] = maxtime;
        _mintime[chan] = mintime;
        _signedMaxmin[chan] = sMaxmin * rscale;
        _mean[chan] = mean*rscale/_nscans;
    }

    /**
     * Maps compacted position i to physical channel i+1, for data built without reading frames.
     */
    public void initialChannelIndexes () {
        for (int i=0; i<this.getUsedChannels(); ++i) {
            _chidx[i] = 1+i;
        }
    }

    /**
     * Converts each used channel's milli-unit peaks and mean back to counts and stores them in the
     * header under the channel's physical number.
     */
    public void calculatePeaks () {
        for (int i=0; i<this.getUsedChannels(); ++i) {
            int channel = this.channelIndex(i)-1;	// Origin zero here!
            _params.setChannelMaxPeak(_max[i]*getFullScaleADC(i)/(getFullScale(channel)*1000.0F),
                    channel+1 );
            _params.setChannelMaxPeakOffset ( _maxtime[i], channel+1 );
            _params.setChannelMinPeak ( _min[i] * getFullScaleADC(i)/(getFullScale(channel)*1000.0F), channel+1 );
            _params.setChannelMinPeakOffset ( _mintime[i], channel+1 );
            _params.setChannelMean ( _mean[i] * getFullScaleADC(i)/(getFullScale(channel)*1000.0F), channel+1 );
        }
    }

    /**
     * Returns the 1-based physical channel; callers subtract 1 before the 0-based header
     * accessors.
     */
    public int channelIndex (int ix) {
        return _chidx[ix];
    }

    /**
     * Stream-flag bit 0.
     */
    public boolean isFT () {
        return ((getStreamFlags() & 1) == 1);
    }

    /**
     * Stream-flag bit 1.
     */
    public boolean isSRT () {
        return ((getStreamFlags() & 0x02) == 0x02);
    }

    /**
     * True when any bit of the trigger bitmap is set.
     */
    public boolean isTriggered (){
        if (getTriggerBitmap() != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * The modem accessors below only pass values to and from _params, under this object's lock.
     */
    public synchronized String getModemInit () {
        return _params.getModemInit();
    }
    public synchronized void setModemInit (String new_val) {
        _params.setModemInit(new_val);
    }

    public synchronized String getModemPrefix () {
        return _params.getModemPrefix();
    }
    public synchronized void setModemPrefix (String new_val) {
        _params.setModemPrefix(new_val);
    }

    public synchronized String getModemSuffix () {
        return _params.getModemSuffix();
    }
    public synchronized void setModemSuffix (String new_val) {
        _params.setModemSuffix(new_val);
    }

    public synchronized String getModemHangup () {
        return _params.getModemHangup();
    }
    public synchronized void setModemHangup (String new_val) {
        _params.setModemHangup(new_val);
    }

    public synchronized String getPhoneNumber (int channel) {
        return _params.getPhoneNumber(channel);
    }
    public synchronized void setPhoneNumber (String new_val, int channel) {
        _params.setPhoneNumber(new_val, channel);
    }

    public synchronized String getModemCallMsg () {
        return _params.getModemCallMsg();
    }
    public synchronized void setModemCallMsg (String new_val) {
        _params.setModemCallMsg(new_val);
    }

    public synchronized String getModemAckMsg () {
        return _params.getModemAckMsg();
    }
    public synchronized void setModemAckMsg (String new_val) {
        _params.setModemAckMsg(new_val);
    }

    public synchronized int getModemCPPC () {
        return _params.getModemCPPC();
    }
    public synchronized void setModemCPPC (int new_val) {
        _params.setModemCPPC(new_val);
    }

    public synchronized int getModemCPPCDuration () {
        return _params.getModemCPPCDuration();
    }
    public synchronized void setModemCPPCDuration (int new_val) {
        _params.setModemCPPCDuration(new_val);
    }

    public synchronized int getModemCPPCWarmup () {
        return _params.getModemCPPCWarmup();
    }
    public synchronized void setModemCPPCWarmup (int new_val) {
        _params.setModemCPPCWarmup(new_val);
    }

    public synchronized int getModemCPPCWindow (int channel) {
        return _params.getModemCPPCWindow(channel);
    }
    public synchronized void setModemCPPCWindow (int channel, int new_val) {
        _params.setModemCPPCWindow(channel, new_val);
    }

    public synchronized int getModemWait () {
        return _params.getModemWait();
    }
    public synchronized void setModemWait (int new_val) {
        _params.setModemWait(new_val);
    }

    public synchronized int getModemPause () {
        return _params.getModemPause();
    }
    public synchronized void setModemPause (int new_val) {
        _params.setModemPause(new_val);
    }

    public synchronized int getModemMaxDials () {
        return _params.getModemMaxDials();
    }
    public synchronized void setModemMaxDials (int new_val) {
        _params.setModemMaxDials(new_val);
    }

    public synchronized int getModemExtendCall () {
        return _params.getModemExtendCall();
    }
    public synchronized void setModemExtendCall (int new_val) {
        _params.setModemExtendCall(new_val);
    }

    // modem flags are a bit mask; test the value with & (and) against the desired bit
    public synchronized int getModemFlags () {
        return _params.getModemFlags();
    }
    public synchronized void setModemFlags (int new_val) {
        _params.setModemFlags(new_val);
    }

    /**
     * ORs the bits into the current flags, leaving the other bits set.
     */
    public synchronized void setModemBitMask (int new_val) {
        _params.setModemFlags(new_val | getModemFlags() );
    }

    /**
     * Clears only the given bits; for example, flags 0x05 with mask 0x04 give 0x01.
     */
    public synchronized void clearModemBitMask (int new_val) {
        _params.setModemFlags(getModemFlags() & (~new_val));
    }

    public synchronized void setModemCompleteCall (boolean new_val) {
        _params.setModemCompleteCall(new_val);
    }
    public synchronized boolean  getModemCompleteCall () {
        return _params.getModemCompleteCall();
    }
    public synchronized void setDailyCheckin (boolean new_val) {
        _params.setDailyCheckin(new_val);
    }
    public synchronized boolean  getDailyCheckin () {
        return _params.getDailyCheckin();
    }

    // daily check-in information
    public synchronized void setDailyCkiDays (int new_val) {
        _params.setDailyCkiDays(new_val);
    }

    public synchronized int getDailyCkiDays () {
        return _params.getDailyCkiDays();
    }

    public synchronized void setDailyCkiMinutes (int new_val) {
        _params.setDailyCkiMinutes(new_val);
    }

    public synchronized int getDailyCkiMinutes () {
        return _params.getDailyCkiMinutes();
    }
    public synchronized String getChannelID (int ch_no) {
        // Channel accessors add 1 because _params numbers its channels from 1.
        return _params.getChannelID(ch_no+1);
    }
    public synchronized String getChannelNetworkCode (int ch_no) {
        return _params.getChannelNetworkCode(ch_no+1);
    }
    public synchronized String getChannelLocationCode (int ch_no) {
        return _params.getChannelLocationCode(ch_no+1);
    }

    public synchronized String getComment () {
        return _params.getComment();
    }

    public synchronized String getStationID () {
        return _params.getStationID();
    }

    public synchronized String getSiteID () {
        return _params.getSiteID();
    }

    public synchronized void setSiteID (String siteid) {
        _params.setSiteID ( siteid );
    }

    public synchronized int getChannelPhysicalMapping(int ch_no) {
        return _params.getChannelPhysicalMapping (ch_no+1);
    }
    public synchronized void setChannelPhysicalMapping(int ch_no, int der_ch) {
        // Only der_ch is shifted by 1 here, while ch_no is passed as given.
        _params.setChannelPhysicalMapping(ch_no, der_ch+1);
    }

    public synchronized float getDamping (int ch_no) {
        return _params.getChannelDamping(ch_no+1);
    }

    public synchronized float getDuration () {
        return _params.getDuration();
    }
    public synchronized void setDuration (float newVal) {
        // Seconds are stored as whole tenths by truncation; for example, 12.34 becomes 123.
        _params.setDuration ((int)(newVal*10.0));
    }

    public synchronized int getScanCount () {
        // The header scan count, which readTimeSeriesFromFile also uses to size its arrays and to
        // end its frame loop.
        return _params.getScanCount();
    }
    public synchronized void setScanCount (int newVal) {
        _params.setNScans(newVal);
    }

    public synchronized float getFullScale (int ch_no) {
        // Full scale for a 0-based physical channel; a value of 0 is replaced by 2.5 in
        // readTimeSeriesFromFile and updateEvtChannelData.
        return _params.getChannelFullScale(ch_no+1);
    }

    /**
     * ADC full scale per compacted position, in counts; loadHeader sets it to 2^23 for each used
     * channel, and 0 before that.
     */
    int _fullScaleADC[] = new int[MAX_CHANNELS];
    public int getFullScaleADC (int ch_no) {
        return _fullScaleADC[ch_no];
    }

    public synchronized float getLatitude () {
        return _params.getLatitude();
    }

    public synchronized float getLongitude () {
        return _params.getLongitude();
    }

    public synchronized double getGpsLatitude () {
        // GPS coordinates are stored as hundredths, so 3712 gives 37.12; setGpsLatitude multiplies
        // by 100.
        return _params.getGpsLatitude() / 100.;
    }

    public synchronized double getGpsLongitude () {
        return _params.getGpsLongitude() / 100.;
    }

    public synchronized int getGpsAltitude () {
        return _params.getGpsAltitude();
    }

    public synchronized float getNaturalFrequency (int ch_no) {
        return _params.getChannelNaturalFrequency(ch_no+1);
    }

    public synchronized float getSensitivity (int ch_no) {
        return _params.getChannelSensitivity(ch_no+1);
    }

    public synchronized float getThreshold (int ch_no) {
        return _params.getChannelTriggerThreshold(ch_no+1);
    }

    public synchronized float getDetriggerThreshold (int ch_no) {
        return _params.getChannelDetriggerThreshold(ch_no+1);
    }

    public synchronized int getUserCode (int index) {
        return _params.getUserCode(index);
    }

    public synchronized void setUserCode (int index, int newVal) {
        _params.setUserCode(index, newVal);
    }

    public synchronized int getIrigType () {
        return _params.getIrigType();
    }
    public synchronized void setIrigType (int newVal) {
        _params.setIrigType(newVal);
    }

    public synchronized int getAppVersion () {
        return _params.getAppVersion();
    }

    public synchronized int getDspVersion () {
        return _params.getDspVersion();
    }

    public synchronized int getBootVersion () {
        return _params.getBootVersion();
    }

    // channel bitmaps from the last frame header read

    public synchronized int getChannelBitMap () {
        // Also rewritten by setUsedChannels, so this reflects whichever of the two ran last.
        return _frmhdrChannelBitMap;
    }

    public synchronized int getChannelBitMap1 () {
        return _frmhdrChannelBitMap1;
    }
    public synchronized int getChannelVotes (int chan_idx) {
        return _params.getChannelVotes(chan_idx+1);
    }

    public synchronized int getElevation () {
        return _params.getElevation();
    }

    /**
     * Returns "Not set" for any code other than 1, 2, 4 or 8.
     */
    public static String intToGainCodeString (int gcode) {
        String s = "Not set";
        switch (gcode) {
            case 1:
                s = "1 [2.5V/range]";
                break;
            case 2:
                s = "2 [5V/range]";
                break;
            case 4:
                s = "4 [10V/range]";
                break;
            case 8:
                s = "8 [20V/range]";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * The outer switch picks the range (1, 2, 4 or 8) and the inner one the gain (1 to 5); any
     * other pair gives "Not set".
     */
    public static String intToRangeGainString (int gain, int range) {
        String s = "Not set";
        switch (range) {
            case 1:
                switch (gain) {
                    case 1:
                        s = "1 [0.625V/g]";
                        break;
                    case 2:
                        s = "1 [1.25V/g]";
                        break;
                    case 3:
                        s = "1 [2.5V/g]";
                        break;
                    case 4:
                        s = "1 [5V/g]";
                        break;
                    case 5:
                        s = "1 [10V/g]";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (gain) {
                    case 1:
                        s = "2 [1.25V/g]";
                        break;
                    case 2:
                        s = "2 [2.5V/g]";
                        break;
                    case 3:
                        s = "2 [5V/g]";
                        break;
                    case 4:
                        s = "2 [10V/g]";
                        break;
                    case 5:
                        s = "2 [20V/g]";
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (gain) {
                    case 1:
                        s = "4 [2.5V/g]";
                        break;
                    case 2:
                        s = "4 [5V/g]";
                        break;
                    case 3:
                        s = "4 [10V/g]";
                        break;
                    case 4:
                        s = "4 [20V/g]";
                        break;
                    case 5:
                        s = "4 [40V/g]";
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (gain) {
                    case 1:
                        s = "8 [5V/g]";
                        break;
                    case 2:
                        s = "8 [10V/g]";
                        break;
                    case 3:
                        s = "8 [20V/g]";
                        break;
                    case 4:
                        s = "8 [40V/g]";
                        break;
                    case 5:
                        s = "8 [80V/g]";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return s;
    }

    public synchronized int getEpiSensorGain (int channel) {
        return _params.getChannelEpiSensorGain(channel+1);
    }

    public synchronized double getGpsLocalOffset () {
        // In GPS mode 2 the offset is always reported as 0, whatever is stored.
        double dtmp = _params.getUTCOffset();
        if ( _params.getGpsMode() == 2 ) {
            dtmp = 0.0;
        }
        return dtmp;
    }

    /**
     * A stored 0 means no value and is returned as 0 rather than as the base time; any other value
     * is seconds since the AltusPacket base, converted here to epoch milliseconds.
     */
    public synchronized long getGpsLastLock (int ch) {
        long lTime = 0;
        if ( _params.getGPSLastLock(ch) != 0 ) {
            lTime = _params.getGPSLastLock(ch)*1000L+AltusPacket.get1970To1980MS();
        }
        return lTime;
    }

    /**
     * The inverse of getGpsLastLock, truncated to whole seconds; for example, base + 2999 ms
     * stores 2. Zero is kept as 0.
     */
    public synchronized void setGpsLastLock (long newVal, int ch ) {
        if ( newVal != 0 ) {
            _params.setGPSLastLock(
                    (int)((newVal-AltusPacket.get1970To1980MS())/1000), ch );
        } else {
            _params.setGPSLastLock(0, ch);
        }
    }

    /**
     * Same stored-seconds convention as getGpsLastLock, with 0 meaning no value.
     */
    public synchronized long getGPSTurnOn (int ch) {
        long lTime = 0;
        if ( _params.getGPSTurnOn(ch) != 0 ) {
            lTime = _params.getGPSTurnOn(ch)*1000L+AltusPacket.get1970To1980MS();
        }
        return lTime;
    }

    /**
     * Same conversion as setGpsLastLock.
     */
    public synchronized void setGPSTurnOn (long newVal, int ch ) {
        if ( newVal != 0 ) {
            _params.setGPSTurnOn ((int)((newVal-AltusPacket.get1970To1980MS())/1000), ch );
        } else {
            _params.setGPSTurnOn( 0, ch);
        }
    }

    /**
     * Same stored-seconds convention as getGpsLastLock.
     */
    public synchronized long getGPSUpdate (int ch) {
        long lTime = 0;
        if ( _params.getGPSUpdate(ch) != 0 ) {
            lTime = _params.getGPSUpdate(ch)*1000L+AltusPacket.get1970To1980MS();
        }
        return lTime;
    }

    /**
     * Same conversion as setGpsLastLock.
     */
    public synchronized void setGPSUpdate (long newVal, int ch ) {
        if ( newVal != 0 ) {
            _params.setGPSUpdate ( (int)((newVal-AltusPacket.get1970To1980MS())/1000), ch );
        } else {
            _params.setGPSUpdate(0, ch);
        }
    }

    public synchronized int getClockSource () {
        return _params.getClockSource();
    }
    public synchronized void setClockSource (int newVal ) {
        _params.setClockSource(newVal);
    }

    public synchronized int getGpsStatus () {
        return _params.getGpsStatus();
    }
    public synchronized void setGpsStatus (int newVal ) {
        _params.setGpsStatus (newVal);
    }

    public synchronized int getGpsSOH () {
        return _params.getGpsSOH();
    }
    public synchronized void setGpsSOH (int newVal ) {
        _params.setGpsSOH(newVal);
    }

    public synchronized int getGPSRTCUpdates () {
        return _params.getGPSRTCUpdates();
    }
    public synchronized void setGPSRTCUpdates (int newVal ) {
        _params.setGPSRTCUpdates(newVal);
    }

    public synchronized int getGPSLockfailures () {
        return _params.getGPSLockfailures();
    }
    public synchronized void setGPSLockfailures (int newVal ) {
        _params.setGPSLockfailures (newVal);
    }

    public synchronized int getGPSDrift (int chan) {
        return _params.getGPSDrift(chan);
    }
    public synchronized void setGPSDrift (int chan, int newVal ) {
        _params.setGPSDrift( chan,newVal);
    }

    public synchronized int getHeaderChannelBitmap () {
        // The header channel map, as distinct from the frame-header bitmaps held in this object.
        return _params.getChannelMap();
    }

    public synchronized int getHeaderSize () {
        return _params.getHeaderSize();
    }

    public synchronized int getHeaderVersion () {
        return _params.getHeaderVersion();
    }

    public synchronized int getMinRunTime () {
        return _params.getMinRunTime();
    }

    public synchronized int getPostEvent () {
        return _params.getPostEvent();
    }

    public synchronized int getPreEvent () {
        return _params.getPreEvent();
    }

    public synchronized int getSampleRate () {
        return _params.getSampleRate();
    }

    public synchronized int getSensorAltitude (int ch_no) {
        return _params.getChannelAltitude(ch_no+1);
    }

    public synchronized int getSensorAzimuth (int ch_no) {
        return _params.getChannelAzimuth(ch_no+1);
    }

    public synchronized int getSensorGain (int ch_no) {
        return _params.getChannelSensorGain(ch_no+1);
    }

    public synchronized int getSensorOffsetE (int ch_no) {
        return _params.getChannelOffsetEast(ch_no+1);
    }

    public synchronized int getSensorOffsetN (int ch_no) {
        return _params.getChannelOffsetNorth(ch_no+1);
    }

    public synchronized int getSensorOffsetUp (int ch_no) {
        return _params.getChannelOffsetUp(ch_no+1);
    }

    public synchronized int getSensorSN (int ch_no) {
        return _params.getChannelSensorSerialNumber(ch_no+1);
    }

    public synchronized int getSensorType (int ch_no) {
        return _params.getChannelSensorType(ch_no+1);
    }

    /**
     * Returns "UNKNOWN" for any code not listed.
     */
    public static String intToSensorType (int stype ) {
        String s = "UNKNOWN";
        switch (stype) {
            case 1:
                s = "Other [a]";
                break;
            case 2:
                s = "Other [v]";
                break;
            case 3:
                s = "Other [d]";
                break;
            case 10:
                s = "FBA-11 [a]";
                break;
            case 11:
                s = "4g FBA [a]";
                break;
            case 12:
                s = "2g FBA [a]";
                break;
            case 13:
                s = "1g FBA [a]";
                break;
            case 14:
                s = "0.5g FBA [a]";
                break;
            case 15:
                s = "0.25g FBA [a]";
                break;
            case 16:
                s = "0.1g FBA [a]";
                break;
            case 20:
                s = "FBA-23 [a]";
                break;
            case 30:
                s = "WR-1 [a]";
                break;
            case 32:
                s = "EpiSensor [a]";
                break;
            case 33:
                s = "S6000";
                break;
            case 34:
                s = "Mark L22";
                break;
            case 35:
                s = "Mark L4C";
                break;
            case 36:
                s = "CMG3";
                break;
            case 37:
                s = "CMG3T";
                break;
            case 38:
                s = "CMG40T";
                break;
            case 39:
                s = "CMG5";
                break;
            case 40:
                s = "KS-2000";
                break;
            default:
                break;
        }
        return s;
    }

    public synchronized int getSerialNumber () {
        return _params.getSerialNumber();
    }

    public synchronized int getStreamFlags () {
        return _params.getStreamFlags();
    }

    public synchronized int getTriggerFilterType (int ch_no) {
        return _params.getChannelTriggerFilterType(ch_no+1);
    }

    public synchronized int getTriggerBitmap () {
        return _params.getTriggerBitmap();
    }

    public synchronized long getTriggerTime () {
        // Seconds since the base, times 1000, plus the millisecond field, plus the base, gives
        // epoch milliseconds.
        return _params.getTriggerTime()*1000L+_params.getTriggerMsecTime()+AltusPacket.get1970To1980MS();
    }

    public synchronized int getTriggerVotes () {
        return _params.getInstrumentVotesToTrigger();
    }

    public synchronized int getUsedChannels () {
        // The header's used-channel count, which the read check, the write loop and the buffer
        // methods all rely on.
        return _params.getUsedChannels();
    }

    /**
     * Copies a header that starts at offset 0.
     */
    public synchronized boolean loadHeader (byte[] hdr) {
        return loadHeader (hdr, 0);
    }

    /**
     * Copies as many bytes as fit from hdr, starting at offset, into the parameter buffer,
     * refreshes the header version, and sets each used channel's ADC full scale to 2^23. It
     * creates _params if there is none. It always returns true.
     */
    public synchronized boolean loadHeader
            (byte[] hdr, int offset) {
        boolean result = true;
        if( _params == null ) {
            _params = new AltusParms(0);
        }
        byte[] tmphdr = _params.getBuf();
        // An offset past the end of hdr makes hsize negative, so nothing is copied.
        int hsize = hdr.length-offset;
        if( hsize > tmphdr.length ) {
            hsize = tmphdr.length;
        }
        for(int i = 0; i < hsize; i++) {
            tmphdr[i] = hdr[i+offset];
        }
        // The version is parsed again only after the new bytes are in place, so the
        // version-dependent getters see the new header.
        _params.regetHeaderVersion();
        for (int i = 0;i < getUsedChannels(); i++) {
            // 1 << 23 is 8388608, which makes getEvtData scale by full scale × 1000 / 8388608, the
            // same as the reader's division by 8388.608.
            setFullScaleADC ( 1<<23, i );
        }
        return result;
    }

    public synchronized void setAppVersion (int newVal) {
        _params.setAppVersion(newVal);
    }

    public synchronized void setBootVersion (int newVal) {
        _params.setBootVersion(newVal);
    }

    public synchronized void setChannelID (String newVal, int ch_no) {
        _params.setChannelID(newVal,ch_no+1);
    }
    public synchronized void setChannelNetworkCode (String newVal, int ch_no) {
        _params.setChannelNetworkCode(newVal,ch_no+1);
    }
    public synchronized void setChannelLocationCode (String newVal, int ch_no) {
        _params.setChannelLocationCode(newVal,ch_no+1);
    }

    public synchronized void  clearChannelVotes() {
        _params.clearChannelVotes();
    }

    public synchronized void setChannelVotes (int newVal, int ch_no) {
        _params.setChannelVotes(newVal,ch_no+1);
    }

    public void setBatteryVoltage (double vbatt) {
        _params.setBatteryVoltage(vbatt);
    }

    public double getBatteryVoltage () {
        return _params.getBatteryVoltage();
    }
    public double getMinAlarmVoltage() {
        return _params.getMinAlarmVoltage();
    }

    public  int getA2DBits () {
        return _params.getA2DBits();
    }
    public  void setA2DBits (int a2dbits) {
        _params.setA2DBits(a2dbits);
    }

    public  int getGroupDelay () {
        return _params.getGroupDelay();
    }
    public  void setGroupDelay (int gdelay) {
        _params.setGroupDelay(gdelay);
    }

    public  int getRestartSource () {
        return _params.getRestartSource();
    }
    public  void setRestartSource (int rsource) {
        _params.setRestartSource(rsource);
    }

    public  int getSystemErrors () {
        return _params.getSystemErrors();
    }
    public  void setSystemErrors (int sErrors) {
        _params.setSystemErrors(sErrors);
    }
    public  int getIOErrors () {
        return _params.getIOErrors();
    }
    public  void setIOErrors (int ioerrors) {
        _params.setIOErrors(ioerrors);
    }
    public  int getAPW () {
        return _params.getAPW();
    }
    public  void setAPW (int apw) {
        _params.setAPW(apw);
    }
    public  void setTemperature (double temperature) {
        _params.setTemperature(temperature);
    }
    public  double getTemperature () {
        return _params.getTemperature();
    }
    public synchronized void setComment (String newVal) {
        _params.setComment(newVal);
    }

    public synchronized void setDamping (float newVal, int ch_no) {
        _params.setChannelDamping(newVal,ch_no+1);
    }

    public synchronized void  setDetriggerThreshold(float newVal, int ch_no) {
        _params.setChannelDetriggerThreshold( newVal, ch_no+1);
    }

    public synchronized void setDetriggerVotes (int newVal) {
        _params.setInstrumentVotesToDetrigger(newVal);
    }

    public synchronized void setGpsElevation (int newVal) {
        // Writes the same field as setGpsAltitude.
        _params.setGpsAltitude (newVal);
    }

    public synchronized void setGpsAltitude (int newVal) {
        _params.setGpsAltitude (newVal);
    }

    public synchronized void setElevation (int newVal) {
        _params.setElevation (newVal);
    }

    public synchronized void setEpiSensorGain (int gain, int channel) {
        _params.setChannelEpiSensorGain (gain, channel+1);
    }

    public synchronized void setFullScale (float newVal, int ch_no) {
        _params.setChannelFullScale(newVal,ch_no+1);
    }

    public synchronized void setGpsLocalOffset (double newVal) {
        // In GPS mode 2 a zero offset is stored, whatever value is passed.
        if ( _params.getGpsMode() == 2 ) {
            newVal = 0.0;
        }
        _params.setUTCOffset(newVal);
    }
    public synchronized void setHeaderVersion (int newVal) {
        // Replaces the whole parameter object, so all earlier header settings are discarded, and
        // sets 3 bytes per sample.
        this._params = new AltusParms (newVal);
        _params.setHeaderSize ( _params.getHeaderSize() );
        _params.setBytesPerSample(3);
    }
    public synchronized void setHeadID () {
        _params.setHeadID();
    }

    public synchronized void setDspVersion (int newVal) {
        _params.setDspVersion(newVal);
    }

    public synchronized void setInstalledChan (int ninst) {
        _params.setInstalledChan (ninst);
    }
    public synchronized int getInstalledChan () {
        return _params.getInstalledChan ();
    }

    public synchronized void setLatitude (float newVal) {
        _params.setLatitude(newVal);
    }

    public synchronized void setGpsLatitude (float newVal) {
        // Stored in hundredths, the inverse of getGpsLatitude.
        _params.setGpsLatitude (newVal*100.0);
    }

    public synchronized void setLongitude (float newVal) {
        _params.setLongitude(newVal);
    }

    public synchronized void setGpsLongitude (float newVal) {
        // Stored in hundredths, the inverse of getGpsLongitude.
        _params.setGpsLongitude (newVal*100.0);
    }

    public synchronized int getTCXODAC () {
        return _params.getTCXODAC();
    }
    public synchronized void setTCXODAC (int newVal) {
        _params.setTCXODAC(newVal);
    }

    public synchronized int getMaxChannels () {
        return _params.getMaxChannels();
    }
    public synchronized void setMaxChannels (int newVal) {
        _params.setMaxChannels(newVal);
    }

    public synchronized void setMinRunTime (int newVal) {
        _params.setMinRunTime(newVal);
    }

    public synchronized void  setNaturalFrequency (float newVal, int ch_no) {
        _params.setChannelNaturalFrequency(newVal,ch_no+1);
    }

    public synchronized void setPostEvent (int newVal) {
        _params.setPostEvent(newVal);
    }

    public synchronized void setPreEvent (int newVal) {
        _params.setPreEvent(newVal);
    }

    public synchronized void setSampleRate (int newVal) {
        _params.setSampleRate(newVal);
    }

    public synchronized void setSensitivity (float newVal, int ch_no) {
        _params.setChannelSensitivity(newVal,ch_no+1);
    }

    public synchronized void setSensorAltitude (int newVal, int ch_no) {
        _params.setChannelAltitude (newVal,ch_no+1);
    }

    public synchronized void setSensorAzimuth (int newVal, int ch_no) {
        _params.setChannelAzimuth(newVal, ch_no+1);
    }

    public synchronized void setSensorGain (int newVal, int ch_no) {
        _params.setChannelSensorGain(newVal,ch_no+1);
    }

    public synchronized void setSensorOffsetE (int newVal, int ch_no) {
        _params.setChannelOffsetEast(newVal,ch_no+1);
    }

    public synchronized void setSensorOffsetN (int newVal, int ch_no) {
        _params.setChannelOffsetNorth(newVal,ch_no+1);
    }

    public synchronized void setSensorOffsetUp (int newVal, int ch_no) {
        _params.setChannelOffsetUp (newVal,ch_no+1);
    }

    public synchronized void setSensorSN (int newVal, int ch_no) {
        _params.setChannelSensorSerialNumber(newVal,ch_no+1);
    }

    public synchronized void setSensorType (int newVal, int ch_no) {
        _params.setChannelSensorType(newVal,ch_no+1);
    }

    public void setFullScaleADC (int newVal, int ch_no) {
        // Indexed by compacted position, the same way getEvtData reads it.
        _fullScaleADC[ch_no] = newVal;
    }

    public synchronized void setSerialNumber (int newVal) {
        // Only the last four decimal digits are kept; for example, 123456 becomes 3456.
        _params.setSerialNumber(newVal%10000);
    }

    /**
     * setStationID
     */
    public synchronized void setStationID(String new_val) {
        _params.setStationID(new_val);
    }

    public synchronized void setStreamFlags (int newVal) {
        _params.setStreamFlags(newVal);
    }

    public synchronized void setThreshold (float newVal, int ch_no) {
        _params.setChannelTriggerThreshold(newVal,ch_no+1);
    }

    public synchronized float getSTALength (int ch_no) {
        // Stored in tenths: 15 reads as 1.5.
        double val = (double)(_params.getChannelSTALength(ch_no+1));
        return (float)(val/10.0);
    }
    public synchronized void setSTALength (float newVal, int ch_no) {
        // Truncated to tenths: 0.25 becomes 2, which reads back as 0.2.
        _params.setChannelSTALength(
                (int)(newVal*10.0F),ch_no+1);
    }

    public synchronized int getLTALength (int ch_no) {
        return _params.getChannelLTALength(ch_no+1);
    }
    public synchronized void setLTALength (int newVal, int ch_no) {
        _params.setChannelLTALength(newVal,ch_no+1);
    }

    public synchronized float getSTALTATriggerRatio (int ch_no) {
        // Stored in tenths, like the STA length.
        double val = (double)(_params.getChannelSTALTATriggerRatio(ch_no+1));
        return (float)(val/10.0);
    }
    public synchronized void setSTALTATriggerRatio (float newVal, int ch_no) {
        // Truncated to tenths; for example, 4.56 becomes 45.
        _params.setChannelSTALTATriggerRatio((int)(newVal*10.0F),ch_no+1);
    }

    public synchronized void setSTALTADetriggerPercent (float newVal, int ch_no) {
        // The fraction is dropped; for example, 33.9 is stored as 33.
        _params.setChannelSTALTADetriggerPercent((int)newVal,ch_no+1);
    }

    public synchronized float getSTALTADetriggerPercent (int ch_no) {
        return _params.getChannelSTALTADetriggerPercent(ch_no+1);
    }
    public synchronized void setTriggerBitmap (int newVal) {
        _params.setTriggerBitmap(newVal);
    }

    public synchronized void  setTriggerFilterType (int newVal, int ch_no) {
        _params.setChannelTriggerFilterType (newVal,ch_no+1);
    }

    public synchronized int getTriggerType (int ch_no) {
        return _params.getChannelTriggerType(ch_no+1);
    }
    public synchronized void setTriggerType (int newVal, int ch_no) {
        _params.setChannelTriggerType(newVal,ch_no+1);
    }

    public synchronized long getStartTime(){
        // Converts the header start second and millisecond into epoch milliseconds;
        // deleteBeforeScan and writeData depend on this pair.
        return _params.getStartTime()*1000L+_params.getStartMsecTime()+AltusPacket.get1970To1980MS();
    }

    public synchronized void setStartTime (long newVal) {
        // Times before the base are clamped to 0, and the rest is split into whole seconds and a 0
        // to 999 millisecond part; for example, base + 12345 gives 12 and 345.
        long newval2 = newVal-AltusPacket.get1970To1980MS();
        if (newval2 < 0) {
            newval2 = 0;
        }
        _params.setStartTime((int)(newval2/1000l));
        _params.setStartMsecTime((int)(newval2%1000l));
    }
    public synchronized void setTriggerTime (long newVal) {
        // Same clamping and split as setStartTime.
        newVal -= AltusPacket.get1970To1980MS();
        if (newVal < 0) {
            newVal = 0;
        }
        _params.setTriggerTime((int)(newVal/1000L));
        _params.setTriggerMsecTime((int)(newVal%1000L));
    }

    public synchronized void setTriggerVotes (int newVal) {
        _params.setInstrumentVotesToTrigger(newVal);
    }
    public synchronized int getSDSTimeout () {
        return _params.getSdsTimeOut();
    }
    public synchronized void setSDSTimeout (int new_val) {
        _params.setSdsTimeOut(new_val);
    }

    public synchronized int getSDSBufferSize () {
        return _params.getSdsBufferSize();
    }
    public synchronized void setSDSBufferSize (int new_val) {
        _params.setSdsBufferSize(new_val);
    }

    public synchronized int getSDSSampleRate () {
        return _params.getSdsSampleRate();
    }
    public synchronized void setSDSSampleRate (int new_val) {
        _params.setSdsSampleRate(new_val);
    }

    public void  setSdsTxBlockSize (int new_val) {
        _params.setSdsTxBlockSize(new_val);
    }

    public synchronized int getSDSChannelMap () {
        return _params.getSdsChannelMap ();
    }
    public synchronized void setSDSChannelMap (int new_val) {
        _params.setSdsChannelMap (new_val);
    }

    public synchronized void channelIsSDSEnabled(boolean ch_enable, int ch_no) {
        // Clears every bit outside the used channels, then sets or clears the given bit. For
        // example, with 3 used channels, a map of 0b1111 with channel 1 disabled becomes 0b0101.
        int sdsChanMap = getSDSChannelMap();
        // mask of all used channels
        int atod_chan_bitmap = 0;
        for (int i=0; i < getUsedChannels(); i++) {
            atod_chan_bitmap |= 1 << i;
        }
        sdsChanMap &= atod_chan_bitmap;
        sdsChanMap &= (~(1 << ch_no));
        if (ch_enable) {
            sdsChanMap |= (1 << ch_no);
        }
        setSDSChannelMap (sdsChanMap);
    }

    public synchronized boolean getSDSCompression () {
        return _params.getSdsCompression();
    }
    public synchronized void setSDSCompression (boolean new_val) {
        _params.setSdsCompression(new_val);
    }

    public synchronized int getDFSProtocol () {
        return _params.getDFSProtocol();
    }
    public synchronized void setDFSProtocol (int new_val) {
        _params.setDFSProtocol(new_val);
    }

    public synchronized int getDFSBaudRate () {
        return _params.getDFSBaudRate();
    }
    public synchronized void setDFSBaudRate (int new_val) {
        _params.setDFSBaudRate(new_val);
    }

    public synchronized int getDFSDecimation () {
        return _params.getDFSDecimation();
    }
    public synchronized void setDFSDecimation (int new_val) {
        _params.setDFSDecimation(new_val);
    }

    public synchronized int getDFSChannelMap () {
        return _params.getDFSChannelMap ();
    }
    public synchronized void setDFSChannelMap (int new_val) {
        _params.setDFSChannelMap (new_val);
    }

    public synchronized void channelIsDFSEnabled (boolean ch_enable, int ch_no) {
        // Unlike the SDS version, bits outside the used channels are left untouched.
        int dfsChanMap = getDFSChannelMap();
        dfsChanMap &= (~(1 << ch_no));
        if (ch_enable) {
            dfsChanMap |= (1 << ch_no);
        }
        setDFSChannelMap (dfsChanMap);
    }

    public synchronized int getBuf256 () {
        return _params.getBuf256();
    }
    public synchronized void setBuf256 (int new_val) {
        _params.setBuf256(new_val);
    }

    public synchronized void setUsedChannels (int new_val) {
        // Rebuilds both frame-header bitmaps to match. For example, 18 channels give 0xFFFF and
        // 0x03, and 3 channels give 0x7 and 0.
        _params.setUsedChannels(new_val);
        _frmhdrChannelBitMap1 = 0;
        _frmhdrChannelBitMap = 0;
        for(int i = 0, m = 1, h = 1; i < new_val; ++i) {
            if( i < 16 ) {
                _frmhdrChannelBitMap |= m;			// Set the bit map mask
                m <<= 1;
            } else {
                _frmhdrChannelBitMap1 |= h;
                h <<= 1;
            }
        }
    }

    public synchronized void  storeHeader(byte[] new_val) {
        // Copies the parameter buffer out into new_val, up to the shorter of the two lengths.
        byte[] tmphdr = _params.getBuf();
        int hsize = new_val.length;
        if( hsize > tmphdr.length )
            hsize = tmphdr.length;
        for(int tb_ix = 0; tb_ix < hsize; ++tb_ix) {
            new_val[tb_ix] = tmphdr[tb_ix];
        }
    }

    public synchronized boolean isChannelEnabled (int ch_no) {
        // Tests bit ch_no of the header channel map, not the frame-header bitmaps.
        boolean result = true;
        if( (getHeaderChannelBitmap() & (1 << ch_no)) == 0 )
            result = false;
        return result;
    }

    public synchronized float getAlarmThreshold (int ch_no) {
        return _params.getChannelAlarmThreshold(ch_no+1);
    }
    public synchronized void setAlarmThreshold (float newVal, int ch_no) {
        _params.setChannelAlarmThreshold(newVal,ch_no+1);
    }

    public synchronized float getCalCoilSensitivity (int channel) {
        return _params.getChannelEpiSensorCalCoilSensitivity(channel+1);
    }

    public synchronized void setCalCoilSensitivity (float sensitivity, int channel) {
        _params.setChannelEpiSensorCalCoilSensitivity (sensitivity, channel+1);
    }

    public synchronized int getDetriggerVotes () {
        return _params.getInstrumentVotesToDetrigger ();
    }

    public synchronized int getExternalVotes () {
        return _params.getExternalVotes ();
    }
    public synchronized void setExternalVotes (int newVal) {
        _params.setExternalVotes(newVal);
    }

    public synchronized int getGpsMaxTurnOnTime () {
        return _params.getGPSMaxTurnOnTime();
    }
    public synchronized void setGpsMaxTurnOnTime (int newVal) {
        _params.setGPSMaxTurnOnTime(newVal);
    }

    public synchronized int getGpsMode () {
        return _params.getGpsMode();
    }
    public synchronized void setGpsMode (int newVal) {
        _params.setGpsMode (newVal);
    }

    public synchronized int getGpsTurnOnInterval () {
        return _params.getGPSTurnOnInterval();
    }
    public synchronized void setGpsTurnOnInterval (int newVal) {
        _params.setGPSTurnOnInterval(newVal);
    }

    public synchronized void setHeaderChannelBitmap (int newVal) {
        _params.setChannelMap (newVal);
    }

    public synchronized int getKeyboardVotes () {
        return _params.getKeyboardVotes();
    }
    public synchronized void setKeyboardVotes (int newVal) {
        _params.setKeyboardVotes(newVal);
    }

    public synchronized int getPrimaryStorage () {
        return _params.getPrimaryStorage();
    }
    public synchronized void setPrimaryStorage (int newVal) {
        _params.setPrimaryStorage(newVal);
    }

    public synchronized int getAntiAliasFilter () {
        return _params.getAntiAliasFilter();
    }
    public synchronized void setAntiAliasFilter (int newVal) {
        _params.setAntiAliasFilter(newVal);
    }

    public synchronized int getSecondaryStorage () {
        return _params.getSecondaryStorage();
    }
    public synchronized void setSecondaryStorage (int newVal) {
        _params.setSecondaryStorage(newVal);
    }

    public double getChannelMaxPeak (int channel) {
        return _params.getChannelMaxPeak(channel+1);
    }
    public void setChannelMaxPeak (int channel, double new_val) {
        _params.setChannelMaxPeak(new_val,channel+1);
    }

    public int getChannelMaxPeakOffset (int channel) {
        return _params.getChannelMaxPeakOffset(channel+1);
    }
    public void setChannelMaxPeakOffset (int channel, int new_val) {
        _params.setChannelMaxPeakOffset(new_val,channel+1);
    }

    public double getChannelMinPeak (int channel) {
        return _params.getChannelMinPeak(channel+1);
    }
    public void setChannelMinPeak (int channel, double new_val) {
        _params.setChannelMinPeak(new_val,channel+1);
    }

    public int getChannelMinPeakOffset (int channel) {
        return _params.getChannelMinPeakOffset(channel+1);
    }
    public void setChannelMinPeakOffset (int channel, int new_val) {
        _params.setChannelMinPeakOffset(new_val,channel+1);
    }

    public double getChannelMean (int channel) {
        return _params.getChannelMean(channel+1);
    }
    public void setChannelMean (int channel, double new_val) {
        _params.setChannelMean(new_val,channel+1);
    }

    // Acquisition offset
    public double getChannelAcqOffset (int channel) {
        return _params.getChannelAcqOffset(channel+1);
    }
    public void setChannelAcqOffset (int channel, double new_val) {
        _params.setChannelAcqOffset(new_val,channel+1);
    }

    public static String intToRangeCodeString (int rcode ) {
        // Returns "Not set" for any code outside 1 to 5.
        String s = "Not set";
        switch (rcode) {
            case 1:
                s = "1 [4g]";
                break;
            case 2:
                s = "2 [2g]";
                break;
            case 3:
                s = "3 [1g]";
                break;
            case 4:
                s = "4 [1/2g]";
                break;
            case 5:
                s = "5 [1/4g]";
                break;
            default:
                break;
        }
        return s;
    }

    public synchronized int getSensorRangeCode (int ch_no) {
        return _params.getChannelEpiSensorRangeCode(ch_no+1);
    }

    public synchronized int getSensorSensedRangeCode (int ch_no) {
        return _params.getChannelEpiSensorSensedRangeCode(ch_no+1);
    }

    public synchronized void  channelIsEnabled(boolean ch_enable, int ch_no) {
        // Sets or clears only bit ch_no of the header channel map, leaving the other bits as they
        // are.
        int chmap = getHeaderChannelBitmap();
        chmap &= (~(1 << ch_no));
        if (ch_enable) {
            chmap |= (1 << ch_no);
        }
        setHeaderChannelBitmap (chmap);
    }

    public synchronized void setSensorRangeCode (int newVal, int ch_no) {
        _params.setChannelEpiSensorRangeCode(newVal,ch_no+1);
    }

    public synchronized void setSensorSensedRangeCode (int newVal, int ch_no) {
        _params.setChannelEpiSensorSensedRangeCode(newVal,ch_no+1);
    }
}
