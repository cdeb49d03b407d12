/*
 * Reads and writes the fields of a parameter packet held in one byte array, choosing each field's
 * offset by header version: ETNA and K2 share one layout and MTW uses another. Most accessors pass
 * an old offset and an MTW offset, often looked up by channel in AltusHPO tables, to private fetch
 * and set helpers that switch on the cached _headerVersion and convert through ByteUtil; a few
 * fields near the start sit at fixed offsets and are accessed directly. The cached version is set
 * by the constructors and refreshed only by regetHeaderVersion, so after editing bytes 4-5 through
 * getBuf that call must come before other accessors are used. Numeric helpers read 0 and skip
 * writes when the version is unrecognised. Vote weights live in a slot table searched by type
 * byte, and several values are scaled, packed into bit fields or clamped on the way in or out.
 */
package kmi.altus;

import java.util.Arrays;

import kmi.tools.ByteUtil;
import kmi.tools.UserMsg;

/**
 * Instances hold the packet bytes plus two cached ints: _headerVersion picks the layout for every
 * switch, and _instrumentType is kept apart from the raw byte 3.
 */
public class AltusParms
{
    // Altus with old header
    final static public int ETNA = 130;
    /**
     * ETNA and K2 take the same branch in every version switch below, and getHeaderSize gives 2040
     * for both.
     */
    final static public int K2 = 140;
    // Altus with new Altus Header.
    final static public int MTW = 150;

    final static public int ETNA_STA_LTA = 1000;

    /**
     * Instrument type codes; both constructors cache ALTUS_CODE as the type, and setUTCOffset
     * tests for ALTUS_CODE and EVEREST_CODE.
     */
    final static public int ALTUS_CODE = 9;
    final static public int EVEREST_CODE = 10;
    final static public int ETNA2_CODE = 20;
    final static public int ROCK_CODE = 30;
    final static public int SSA_CODE = 40;

    final static public int SNSTYP_UNKNOWN = 0;
    final static public int GPS_SLAVE = 2;

    /**
     * The MTW header size of 2736 returned by getHeaderSize fits inside this length.
     */
    final static private int PRMSIZE = 2760; // Size of parms packet

    /**
     * getBuf hands out this same array, so writes made through it change what every accessor
     * reads.
     */
    private byte[] _buf;
    /**
     * Cached copy of bytes 4-5 used by every version switch; only the constructors and
     * regetHeaderVersion refresh it.
     */
    private int _headerVersion;
    /**
     * Set to ALTUS_CODE by both constructors whatever byte 3 holds; only setInstrumentType changes
     * it, while getRawInstrumentType reads byte 3 itself.
     */
    private int _instrumentType;

    /**
     * Gates the hex trace in getHeaderVersion; nothing in this class changes it.
     */
    private static boolean DEBUG = false;

    final static private int COMMENT_LENGTH = 32;

    public AltusParms( int headerVersion )
    {
        _buf = new byte[PRMSIZE];
        Arrays.fill( _buf, (byte)0 );
        _headerVersion = headerVersion;

        // Written at offset 4 so getHeaderVersion reads back the same value that the switches use
        // through _headerVersion.
        ByteUtil.stuff2ByteInt(headerVersion,_buf,4);
        _buf[0] = 'K';
        _buf[1] = 'M';
        _buf[2] = 'I';

        _instrumentType = ALTUS_CODE;
    }

    public AltusParms( AltusPacket pkt )
    {
        this._buf = pkt.getData();

        // Taken from the packet's own bytes, so an unrecognised value there makes the numeric
        // helpers return 0 and skip writes for this instance.
        _headerVersion = ByteUtil.toInt2(_buf,4);

        _buf[0] = 'K';
        _buf[1] = 'M';
        _buf[2] = 'I';
        _instrumentType = ALTUS_CODE;
    }

    public byte [] getBuf() { return _buf; }

    /**
     * Call after changing bytes 4-5 through getBuf; until then every offset choice still follows
     * the old version.
     */
    public void regetHeaderVersion()
    {
        _headerVersion = ByteUtil.toInt2(_buf,4);
    }

    /**
     * Uses the cached version, not bytes 4-5; any value other than ETNA, K2 or MTW gives -1, so a
     * caller using the result as a length has to handle that case.
     */
    public int getHeaderSize()
    {
        switch(_headerVersion) {
            case ETNA:
                return 2040;
            case K2:
                return 2040;
            case MTW:
                return 2736;
        }
        return -1;
    }

    public void setHeadID()
    {
        // Writes the same three ID bytes as both constructors, for a buffer whose start has been
        // overwritten through getBuf.
        _buf[0] = 'K';
        _buf[1] = 'M';
        _buf[2] = 'I';
    }

    public void setHeaderSize(int size)
    {
        // Offset 6 in both layouts; like every set2Byte call it writes nothing when the cached
        // version is unrecognised.
        set2Byte(6,6,size);
    }

    public void setBytesPerSample(int bps)
    {
        // Byte 9 is written whatever the header version, and the cast keeps only the low 8 bits,
        // so 258 is stored as 2.
        _buf[9] = (byte)bps;
    }

    public int getInstrumentType()
    {
        return _instrumentType;
    }

    public int getRawInstrumentType()
    {
        // Returns byte 3 as a signed Java byte, so stored values from 0x80 up come back negative;
        // after the packet constructor it can differ from getInstrumentType.
        return _buf[3];
    }

    public void setInstrumentType(int instrtype)
    {
        // Byte 3 and the cached type are updated together so the two getters agree afterwards.
        _buf[3] = (byte)instrtype;
        _instrumentType = instrtype;
    }

    public int getHeaderVersion()
    {
        // Reads bytes 4-5 live, so after a direct edit it can disagree with the cached
        // _headerVersion that the other accessors use.
        int hv = ByteUtil.toInt2(_buf,4);
        if(DEBUG)
            UserMsg.debug("getHeaderVersion:  [" + toHex(_buf[4],2) + "][" + toHex(_buf[5],2) + "] = " + hv);
        return hv;
    }

    public int getUserCode(int ucode)
    {
        // ucode is a 0-based index into the AltusHPO user-code tables; the plain table gives the
        // ETNA/K2 offset and the M table the MTW one.
        return fetch2Byte(AltusHPO.USERCODES[ucode],AltusHPO.MUSERCODES[ucode]);
    }

    public void setUserCode(int ucode,int val)
    {
        set2Byte(AltusHPO.USERCODES[ucode],AltusHPO.MUSERCODES[ucode],val);
    }

    public int getIrigType()
    {
        int val = fetch1Byte(651,867);

        // Only 1 and 2 are kept; anything else, such as a zeroed field or a stored 5, reads as 1.
        if(val < 1 || val > 2) val = 1;

        return val;
    }

    public void setIrigType(int val)
    {
        // Same clamp as getIrigType, so setIrigType(0) stores 1.
        if(val < 1 || val > 2) val = 1;

        set1Byte(651,867,val);
    }

    public int getTCXODAC()
    {
        // Offset 76 in both layouts, so the result changes with the version only when the version
        // is unrecognised, where it becomes 0.
        return fetch2Byte(76,76);
    }

    public void setTCXODAC( int val)
    {
        set2Byte(76,76,val);
    }

    /**
     * Common reader for one-byte fields: old is the offset for ETNA and K2, newh for MTW, and any
     * other version yields 0. The byte is widened with sign extension, so 0xC8 gives -56; getters
     * that mask with 0xff turn that into 200.
     */
    private int fetch1Byte(int old,int newh)
    {
        int rval = 0;
        switch(_headerVersion) {
            case ETNA:
                rval = _buf[old];
                break;
            case K2:
                rval = _buf[old];
                break;
            case MTW:
                rval = _buf[newh];
                break;
        }
        return rval;
    }

    /**
     * Same offset choice as fetch1Byte for a two-byte field read through ByteUtil.toInt2.
     */
    private int fetch2Byte(int old,int newh)
    {
        int rval = 0;
        switch(_headerVersion) {
            case ETNA:
                rval = ByteUtil.toInt2(_buf,old);
                break;
            case K2:
                rval = ByteUtil.toInt2(_buf,old);
                break;
            case MTW:
                rval = ByteUtil.toInt2(_buf,newh);
                break;
        }
        return rval;
    }

    /**
     * Returns straight from each case, with 0 for an unrecognised version. This is the reader used
     * for two-byte values that may be negative, such as getDailyCheckinValue, whose sign
     * getDailyCheckin tests.
     */
    private int fetch2ByteSE(int old,int newh)
    {
        switch(_headerVersion) {
            case ETNA:
                return ByteUtil.toIntSE2(_buf,old);
            case K2:
                return ByteUtil.toIntSE2(_buf,old);
            case MTW:
                return ByteUtil.toIntSE2(_buf,newh);
        }
        return 0;
    }

    /**
     * Also serves the float fields: callers pass the returned int to Float.intBitsToFloat.
     */
    private int fetch4Byte(int old,int newh)
    {
        int rval = 0;
        switch(_headerVersion) {
            case ETNA:
                rval = ByteUtil.toInt4(_buf,old);
                break;
            case K2:
                rval = ByteUtil.toInt4(_buf,old);
                break;
            case MTW:
                rval = ByteUtil.toInt4(_buf,newh);
                break;
        }
        return rval;
    }


    /**
     * Reads at most size bytes up to the first zero at the chosen offset; an unrecognised version
     * gives an empty string.
     */
    private String fetchString(int old,int newh,int size)
    {
        StringBuffer sb = new StringBuffer(size);
        switch(_headerVersion) {
            case ETNA: {
                sb.append(getStringAtOffset(_buf,old,size));
            } break;
            case K2: {
                sb.append(getStringAtOffset(_buf,old,size));
            } break;
            case MTW: {
                sb.append(getStringAtOffset(_buf,newh,size));
            } break;
        }
        return sb.toString();
    }

    /**
     * Each writer mirrors the matching reader, so a field's getter and setter must pass the same
     * old/newh pair; an unrecognised version leaves the buffer untouched.
     */
    private void set1Byte(int old,int newh,int val)
    {
        switch(_headerVersion) {
            case ETNA:
                ByteUtil.stuff1ByteInt(val,_buf,old);
                break;
            case K2:
                ByteUtil.stuff1ByteInt(val,_buf,old);
                break;
            case MTW:
                ByteUtil.stuff1ByteInt(val,_buf,newh);
                break;
        }
    }

    private void set2Byte(int old,int newh,int val)
    {
        switch(_headerVersion) {
            case ETNA:
                ByteUtil.stuff2ByteInt(val,_buf,old);
                break;
            case K2:
                ByteUtil.stuff2ByteInt(val,_buf,old);
                break;
            case MTW:
                ByteUtil.stuff2ByteInt(val,_buf,newh);
                break;
        }
    }

    private void set4Byte(int old,int newh,int val)
    {
        switch(_headerVersion) {
            case ETNA:
                ByteUtil.stuffInt(val,_buf,old);
                break;
            case K2:
                ByteUtil.stuffInt(val,_buf,old);
                break;
            case MTW:
                ByteUtil.stuffInt(val,_buf,newh);
                break;
        }
    }

    /**
     * Stores the float through ByteUtil.stuffFloat; the getters read the same four bytes back as
     * an int and rebuild it with Float.intBitsToFloat.
     */
    private void setFloat(int old,int newh,float val)
    {
        switch(_headerVersion) {
            case ETNA:
                ByteUtil.stuffFloat(val,_buf,old);
                break;
            case K2:
                ByteUtil.stuffFloat(val,_buf,old);
                break;
            case MTW:
                ByteUtil.stuffFloat(val,_buf,newh);
                break;
        }
    }

    /**
     * Picks the offset like the other setters, then leaves truncation and the terminating zero to
     * limitedStringCopy.
     */
    private void setString(int old,int newh,String val,int size)
    {
        int noff = 0;
        switch(_headerVersion) {
            case ETNA:
                noff = old;
                break;
            case K2:
                noff = old;
                break;
            case MTW:
                noff = newh;
                break;
        }
        this.limitedStringCopy(val,noff,size);
    }

    /**
     * Get the DFS Channel protocol.
     *
     * @return the DFS channel protocol.
     */

    public int getDFSProtocol()
    {
        // Unmasked one-byte read, so a stored byte above 0x7F comes back negative.
        return fetch1Byte(660,876);
    }

    public void setDFSProtocol(int val)
    {
        set1Byte(660,876,val);
    }

    public int getDFSBaudRate()
    {
        return fetch1Byte(648,864);
    }

    public void setDFSBaudRate(int val)
    {
        set1Byte(648,864,val);
    }

    public int getDFSChannelMap()
    {
        return fetch4Byte(652,868);
    }

    public void setDFSChannelMap(int val)
    {
        set4Byte(652,868,val);
    }

    public int getDFSDecimation()
    {
        return fetch1Byte(650,866);
    }

    public void setDFSDecimation(int val)
    {
        set1Byte(650,866,val);
    }

    public int getBuf256()
    {
        int val = fetch1Byte(679,895);
        // Values other than 1 or 2 collapse to 0, so a stored 3 reads as 0.
        if(val != 1 && val != 2)  val = 0;
        return val;
    }

    public void setBuf256(int val)
    {
        // The setter applies the same rule, so setBuf256(3) stores 0.
        if(val != 1 && val != 2)  val = 0;
        set1Byte(679,895,val);
    }

    public int getBootVersion()
    {
        // Boot, application and DSP versions sit at fixed offsets 20, 22 and 24 in every layout,
        // so these accessors bypass the version switch.
        return ByteUtil.toInt2(_buf,20);
    }

    public void setBootVersion(int val)
    {
        ByteUtil.stuff2ByteInt(val,_buf,20);
    }

    public int getDspVersion()
    {
        return ByteUtil.toInt2(_buf,24);
    }

    public void setDspVersion(int val)
    {
        ByteUtil.stuff2ByteInt(val,_buf,24);
    }

    public int getAppVersion()
    {
        // setUTCOffset reads this value to decide whether to store whole hours.
        return ByteUtil.toInt2(_buf,22);
    }

    public void setAppVersion(int val)
    {
        ByteUtil.stuff2ByteInt(val,_buf,22);
    }

    public float getChannelDamping(int chan)
    {
        // chan is 1-based; chan 0, or one past the end of the AltusHPO table, throws
        // ArrayIndexOutOfBoundsException from the lookup. The same holds for every per-channel
        // accessor below.
        return Float.intBitsToFloat( fetch4Byte(AltusHPO.DAMPING[chan -1],
                AltusHPO.MDAMPING[chan -1]));
    }

    public void setChannelDamping( float percent, int chan)
    {
        setFloat(AltusHPO.DAMPING[chan -1],
                AltusHPO.MDAMPING[chan -1],
                percent);
    }

    public float getChannelDetriggerThreshold(int chan)
    {
        return Float.intBitsToFloat(fetch4Byte(AltusHPO.DETRIGGERTHRESHOLD[chan -1],
                AltusHPO.MDETRIGGERTHRESHOLD[chan -1]));
    }

    public void setChannelDetriggerThreshold( float threshold, int chan)
    {
        setFloat(AltusHPO.DETRIGGERTHRESHOLD[chan -1],
                AltusHPO.MDETRIGGERTHRESHOLD[chan -1],
                threshold);
    }

    public float getChannelAlarmThreshold( int chan)
    {
        return Float.intBitsToFloat( fetch4Byte(AltusHPO.ALARMTRIGGERTHRESHOLD[chan -1],
                AltusHPO.MALARMTRIGGERTHRESHOLD[chan -1]));
    }

    public void setChannelAlarmThreshold( float threshold, int chan)
    {
        setFloat(AltusHPO.ALARMTRIGGERTHRESHOLD[chan -1],
                AltusHPO.MALARMTRIGGERTHRESHOLD[chan -1],
                threshold);
    }


    public void setChannelEpiSensorGain( int gain, int chan)
    {
        set1Byte(AltusHPO.EPISENSORGAIN[chan -1],
                AltusHPO.MEPISENSORGAIN[chan -1],
                gain);
    }

    public int getChannelEpiSensorGain( int chan)
    {
        return fetch1Byte( AltusHPO.EPISENSORGAIN[chan -1],
                AltusHPO.MEPISENSORGAIN[chan -1]);
    }

    public void setChannelEpiSensorRangeCode( int code, int chan)
    {
        set1Byte(AltusHPO.EPIRANGE[chan -1],
                AltusHPO.MEPIRANGE[chan -1],
                code);
    }

    public int getChannelEpiSensorRangeCode(int chan)
    {
        return fetch1Byte(AltusHPO.EPIRANGE[chan -1],
                AltusHPO.MEPIRANGE[chan -1]);
    }

    public void setChannelEpiSensorSensedRangeCode( int code, int chan)
    {
        set1Byte(AltusHPO.EPISENSEDRANGE[chan -1],
                AltusHPO.MEPISENSEDRANGE[chan -1],
                code);
    }

    public int getChannelEpiSensorSensedRangeCode(int chan)
    {
        return fetch1Byte(AltusHPO.EPISENSEDRANGE[chan -1],
                AltusHPO.MEPISENSEDRANGE[chan -1]);
    }

    public float getChannelEpiSensorCalCoilSensitivity(int chan)
    {
        return Float.intBitsToFloat(fetch4Byte(AltusHPO.EPICALCOIL[chan -1],
                AltusHPO.MEPICALCOIL[chan -1]));
    }

    public void setChannelEpiSensorCalCoilSensitivity(float sens,int chan)
    {
        setFloat(AltusHPO.EPICALCOIL[chan -1],
                AltusHPO.MEPICALCOIL[chan -1],
                sens);
    }

    public double getMinAlarmVoltage()
    {
        int mav = 0;
        switch(_headerVersion) {
            case ETNA:
                mav = ByteUtil.toIntSE1(_buf,649);
                break;
            case K2:
                mav = ByteUtil.toIntSE1(_buf,649);
                break;
            case MTW:
                mav = ByteUtil.toIntSE1(_buf,865);
                break;
        }
        // Stored in tenths of a volt, so a byte of 105 gives 10.5. The read goes through toIntSE1
        // instead of fetch1Byte, so the offset choice is repeated here.
        return mav / 10.0;
    }

    public int getA2DBits()
    {
        // A/D bit count at fixed offset 8, read and written without the version switch.
        return ByteUtil.toIntSE1(_buf,8);
    }

    public void setA2DBits(int val)
    {
        ByteUtil.stuff1ByteInt(val,_buf,8);
    }

    public int getGroupDelay()
    {
        // Fixed offset 68, read with toIntSE2 like the other values in the class that can be
        // negative.
        return ByteUtil.toIntSE2(_buf,68);
    }

    public void setGroupDelay(int val)
    {
        ByteUtil.stuff2ByteInt(val,_buf,68);
    }

    public int getRestartSource()
    {
        return ByteUtil.toIntSE1(_buf,10);
    }

    public void setRestartSource(int val)
    {
        ByteUtil.stuff1ByteInt(val,_buf,10);
    }

    //
    // Various Status Information

    public int getSystemErrors()
    {
        // Offset 30 in both layouts, so only an unrecognised version changes the result.
        return fetch2Byte(30,30);
    }

    public void setSystemErrors(int val)
    {
        set2Byte(30,30,val);
    }

    public int getIOErrors()
    {
        return fetch2Byte(568,784);
    }

    public void setIOErrors(int val)
    {
        set2Byte(568,784,val);
    }

    public int getAPW()
    {
        // Read through fetch2ByteSE but written through set2Byte, the same pairing used for the
        // other signed two-byte fields.
        return fetch2ByteSE(1636,2308);
    }

    public void setAPW(int val)
    {
        set2Byte(1636,2308,val);
    }

    public void setBatteryVoltage(double volt)
    {
        // Stored as tenths: 12.57 becomes (int)125.7 = 125, and getBatteryVoltage returns 12.5, so
        // the cast drops anything below 0.1 by truncating toward zero.
        ByteUtil.stuff2ByteInt((int) (volt * 10),_buf,26);
    }

    public double getBatteryVoltage()
    {
        return (ByteUtil.toIntSE2(_buf,26))/10.0;
    }

    public void setTemperature(double temp)
    {
        // Same tenths scheme at offset 32: -3.25 becomes (int)-32.5 = -32 and reads back as -3.2.
        ByteUtil.stuff2ByteInt((int) (temp * 10),_buf,32);
    }

    public double getTemperature()
    {
        return (ByteUtil.toIntSE2(_buf,32))/10.0;
    }

    public String getChannelID(int channel)
    {
        // Channel IDs are read as up to 4 bytes; the network and location codes below as up to 2.
        return fetchString(AltusHPO.CHANID[channel -1],AltusHPO.MCHANID[channel -1],4);
    }

    public String getChannelNetworkCode(int channel)
    {
        return fetchString(AltusHPO.CHANNETWORKCODE[channel -1],
                AltusHPO.MCHANNETWORKCODE[channel -1],2);
    }

    public String getChannelLocationCode(int channel)
    {
        return fetchString(AltusHPO.CHANLOCATIONCODE[channel -1],
                AltusHPO.MCHANLOCATIONCODE[channel -1],2);
    }

    public void setChannelID(String id,int channel)
    {
        // setString passes 4 as the copy limit, so a longer ID keeps only its first four
        // characters.
        setString(AltusHPO.CHANID[channel -1],AltusHPO.MCHANID[channel -1],id,4);
    }

    /**
     * Store the network code for this channel
     */
    public void setChannelNetworkCode(String code, int channel) {
        setString(AltusHPO.CHANNETWORKCODE[channel -1],
                AltusHPO.MCHANNETWORKCODE[channel -1], code, 2);
    }

    /**
     * Store the location code for this channel
     */
    public void setChannelLocationCode(String loc, int channel) {
        setString(AltusHPO.CHANLOCATIONCODE[channel -1],
                AltusHPO.MCHANLOCATIONCODE[channel -1],loc,2);
    }

    public float getChannelFullScale(int channel)
    {
        return Float.intBitsToFloat(fetch4Byte(AltusHPO.FULLSCALE[channel -1],
                AltusHPO.MFULLSCALE[channel -1]));
    }

    public void setChannelFullScale(float val,int channel)
    {
        setFloat(AltusHPO.FULLSCALE[channel -1],
                AltusHPO.MFULLSCALE[channel -1],
                val);
    }

    public int getChannelMap()
    {
        return fetch4Byte(656,872);
    }

    public void setChannelMap(int val)
    {
        set4Byte(656,872,val);
    }

    public float getChannelNaturalFrequency(int chan)
    {
        return Float.intBitsToFloat(fetch4Byte(AltusHPO.NATURALFREQUENCY[chan -1],
                AltusHPO.MNATURALFREQUENCY[chan -1]));
    }

    public void setChannelNaturalFrequency(float nfreq,int chan)
    {
        setFloat(AltusHPO.NATURALFREQUENCY[chan -1],
                AltusHPO.MNATURALFREQUENCY[chan -1],
                nfreq);
    }

    public int getChannelPhysicalMapping( int channel)
    {
        // Masked to 0-255 so mapping numbers above 127 do not come back negative.
        return 0xff & fetch1Byte(AltusHPO.PHYSICALCHANMAPPED[channel -1],
                AltusHPO.MPHYSICALCHANMAPPED[channel -1]);
    }

    public void setChannelPhysicalMapping(int pm, int chan)
    {
        set1Byte(AltusHPO.PHYSICALCHANMAPPED[chan -1],
                AltusHPO.MPHYSICALCHANMAPPED[chan -1],
                pm);
    }

    public float getChannelSensitivity(int channel)
    {
        return Float.intBitsToFloat(fetch4Byte(AltusHPO.SENSITIVITY[channel -1],
                AltusHPO.MSENSITIVITY[channel -1]));
    }

    public void setChannelSensitivity(float sens,int channel)
    {
        setFloat(AltusHPO.SENSITIVITY[channel -1],
                AltusHPO.MSENSITIVITY[channel -1],
                sens);
    }

    public int getChannelOffsetNorth(int channel)
    {
        // Position fields are read through fetch2ByteSE, the reader used for two-byte values that
        // may be negative, and written through set2Byte.
        return fetch2ByteSE(AltusHPO.NORTH[channel -1],AltusHPO.MNORTH[channel -1]);
    }

    public void setChannelOffsetNorth(int val,int channel)
    {
        set2Byte(AltusHPO.NORTH[channel -1],AltusHPO.MNORTH[channel -1],val);
    }

    public int getChannelOffsetEast(int channel)
    {
        return fetch2ByteSE(AltusHPO.EAST[channel -1],AltusHPO.MEAST[channel -1]);
    }

    public void setChannelOffsetEast(int val,int channel)
    {
        set2Byte(AltusHPO.EAST[channel -1],AltusHPO.MEAST[channel -1],val);
    }

    public int getChannelOffsetUp(int channel)
    {
        return fetch2ByteSE(AltusHPO.UP[channel -1],AltusHPO.MUP[channel -1]);
    }

    public void setChannelOffsetUp(int val,int channel)
    {
        set2Byte(AltusHPO.UP[channel -1],AltusHPO.MUP[channel -1],val);
    }

    public int getChannelAltitude(int channel)
    {
        return fetch2ByteSE(AltusHPO.ALTITUDE[channel -1],AltusHPO.MALTITUDE[channel -1]);
    }

    public void setChannelAltitude(int val,int channel)
    {
        set2Byte(AltusHPO.ALTITUDE[channel -1],AltusHPO.MALTITUDE[channel -1],val);
    }

    public int getChannelAzimuth(int channel)
    {
        return fetch2ByteSE(AltusHPO.AZIMUTH[channel -1],AltusHPO.MAZIMUTH[channel -1]);
    }

    public void setChannelAzimuth(int val,int channel)
    {
        set2Byte(AltusHPO.AZIMUTH[channel -1],AltusHPO.MAZIMUTH[channel -1],val);
    }

    public int getChannelSensorType(int channel)
    {
        return fetch2Byte(AltusHPO.SENSORTYPE[channel -1],AltusHPO.MSENSORTYPE[channel -1]);
    }

    public void setChannelSensorType(int val,int channel)
    {
        set2Byte(AltusHPO.SENSORTYPE[channel -1],AltusHPO.MSENSORTYPE[channel -1],val);
    }

    /**
     * The serial number spans two 16-bit fields with the EXT field as the high half: 1 in EXT and
     * 2 in the low field give (1 << 16) | 2 = 65538. The reads bypass fetch2Byte, so the switch is
     * repeated here and an unrecognised version returns 0.
     */
    public int getChannelSensorSerialNumber(int channel)
    {
        int msix = 0;
        switch(_headerVersion) {
            case ETNA:
                msix = ByteUtil.toInt2(_buf,AltusHPO.SENSORSERIALNUMBEREXT[channel - 1]);
                return (msix << 16) | ByteUtil.toInt2(_buf,AltusHPO.SENSORSERIALNUMBER[channel - 1]);
            case K2:
                msix = ByteUtil.toInt2(_buf,AltusHPO.SENSORSERIALNUMBEREXT[channel - 1]);
                return (msix << 16) | ByteUtil.toInt2(_buf,AltusHPO.SENSORSERIALNUMBER[channel - 1]);
            case MTW:
                msix = ByteUtil.toInt2(_buf,AltusHPO.MSENSORSERIALNUMBEREXT[channel - 1]);
                return (msix << 16) | ByteUtil.toInt2(_buf,AltusHPO.MSENSORSERIALNUMBER[channel - 1]);
        }
        return 0;
    }

    public void setChannelSensorSerialNumber(int val,int channel)
    {
        // 65538 splits into msix 1 and lsix 2; for a negative val the arithmetic shift leaves msix
        // negative.
        int msix = val >> 16;
        int lsix = val & 0xffff;

        set2Byte(AltusHPO.SENSORSERIALNUMBEREXT[channel - 1],AltusHPO.MSENSORSERIALNUMBEREXT[channel - 1],msix);
        set2Byte(AltusHPO.SENSORSERIALNUMBER[channel - 1],AltusHPO.MSENSORSERIALNUMBER[channel - 1],lsix);
    }

    public float getChannelTriggerThreshold(int channel)
    {
        return Float.intBitsToFloat(fetch4Byte(AltusHPO.TRIGGERTHRESHOLD[channel -1],
                AltusHPO.MTRIGGERTHRESHOLD[channel -1]));
    }

    public void setChannelTriggerThreshold(float threshold,int channel)
    {
        setFloat(AltusHPO.TRIGGERTHRESHOLD[channel -1],
                AltusHPO.MTRIGGERTHRESHOLD[channel -1],
                threshold);
    }

    public int getChannelTriggerType(int channel)
    {
        return fetch1Byte(AltusHPO.TRIGGERTYPE[channel -1],
                AltusHPO.MTRIGGERTYPE[channel -1]);
    }

    public void setChannelTriggerType(int val,int channel)
    {
        set1Byte(AltusHPO.TRIGGERTYPE[channel -1],
                AltusHPO.MTRIGGERTYPE[channel -1],
                val);
    }

    public int getChannelSTALength(int channel)
    {
        // Masked to 0-255 so lengths above 127 stay positive; the LTA, detrigger-percent and
        // filter-type getters below do the same.
        return 0xff & fetch1Byte(AltusHPO.STASECONDSTIMESTEN[channel -1],
                AltusHPO.MSTASECONDSTIMESTEN[channel -1]);
    }

    public void setChannelSTALength(int length,int channel)
    {
        set1Byte(AltusHPO.STASECONDSTIMESTEN[channel -1],
                AltusHPO.MSTASECONDSTIMESTEN[channel -1],
                length);
    }

    public int getChannelLTALength(int channel)
    {
        return 0xff & fetch1Byte(AltusHPO.LTASECONDS[channel -1],
                AltusHPO.MLTASECONDS[channel -1]);
    }

    public void setChannelLTALength(int length,int channel)
    {
        set1Byte(AltusHPO.LTASECONDS[channel -1],
                AltusHPO.MLTASECONDS[channel -1],
                length);
    }

    public int getChannelSTALTATriggerRatio(int channel)
    {
        return fetch2Byte(AltusHPO.STALTARATIOXTEN[channel -1],
                AltusHPO.MSTALTARATIOXTEN[channel -1]);
    }

    public void setChannelSTALTATriggerRatio( int ratio, int channel)
    {
        set2Byte(AltusHPO.STALTARATIOXTEN[channel -1],
                AltusHPO.MSTALTARATIOXTEN[channel -1],
                ratio);
    }

    public int getChannelSTALTADetriggerPercent( int chan)
    {
        return 0xff & fetch1Byte( AltusHPO.STALTAPERCENT[chan -1],
                AltusHPO.MSTALTAPERCENT[chan -1]);
    }

    public void setChannelSTALTADetriggerPercent(int val,int chan)
    {
        set1Byte(AltusHPO.STALTAPERCENT[chan -1],
                AltusHPO.MSTALTAPERCENT[chan -1],val);
    }

    public int getChannelTriggerFilterType( int chan)
    {
        return 0xff & fetch1Byte(AltusHPO.IIRTRIGGERFILTER[chan -1],
                AltusHPO.MIIRTRIGGERFILTER[chan -1]);
    }

    public void setChannelTriggerFilterType(int val,int chan)
    {
        set1Byte(AltusHPO.IIRTRIGGERFILTER[chan -1],
                AltusHPO.MIIRTRIGGERFILTER[chan -1],val);
    }

    public int getChannelSensorGain( int chan)
    {
        return fetch2Byte( AltusHPO.GAIN[chan -1],AltusHPO.MGAIN[chan -1]);
    }

    public void setChannelSensorGain( int gain, int chan)
    {
        set2Byte(AltusHPO.GAIN[chan -1],AltusHPO.MGAIN[chan -1],gain);
    }


    /**
     * Zeroes every voter slot: 15 in the ETNA/K2 table and 21 in the MTW table. A type byte of 0
     * marks a slot free, and the set*Votes methods claim the first free slot they reach.
     */
    public void clearChannelVotes()
    {
        switch(_headerVersion) {
            case ETNA: {
                for(int sinx = 0; sinx < 15; sinx++) {
                    ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERTYPE[sinx]);
                    ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                    ByteUtil.stuff2ByteInt(0,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                }
            } break;
            case K2: {
                for(int sinx = 0; sinx < 15; sinx++) {
                    ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERTYPE[sinx]);
                    ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                    ByteUtil.stuff2ByteInt(0,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                }
            } break;
            case MTW: {
                for(int sinx = 0; sinx < 21; sinx++) {
                    ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.MVOTERTYPE[sinx]);
                    ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.MVOTERCHANNELNUMBER[sinx]);
                    ByteUtil.stuff2ByteInt(0,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                }
            } break;
        }
    }

    // channel starts at 1, we want it to start at 0
    public void setChannelVotes(int votes,int chan)
    {
        --chan;
        // Each slot is a type byte ('C' channel, 'E' external, 'K' keyboard, 0 free), a channel
        // byte and a two-byte weight. The scan updates the first 'C' slot for this channel or
        // claims the first free slot, whichever comes first; slots after a free one are never
        // examined, and a full table with no match stores nothing.
        switch(_headerVersion) {
            case ETNA: {
                int votert = 0;
                int votechan = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    votechan = ByteUtil.toInt1(_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                    // Example: votes 2 for channel 3 on a cleared table write 'C', channel byte 2
                    // and weight 2 into slot 0; a second call for channel 3 finds that slot and
                    // rewrites only the weight.
                    if(votert == 'C' && votechan == chan) {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('C',_buf,AltusHPO.VOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(chan,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
            case K2: {
                int votert = 0;
                int votechan = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    votechan = ByteUtil.toInt1(_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                    if(votert == 'C' && votechan == chan) {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('C',_buf,AltusHPO.VOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(chan,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
            case MTW: {
                int votert = 0;
                int votechan = 0;
                // Same scan over the 21-slot M tables.
                for(int sinx = 0; sinx < 21; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.MVOTERTYPE[sinx]);
                    votechan = ByteUtil.toInt1(_buf,AltusHPO.MVOTERCHANNELNUMBER[sinx]);
                    if(votert == 'C' && votechan == chan) {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('C',_buf,AltusHPO.MVOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(chan,_buf,AltusHPO.MVOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
        }
    }

    public int getChannelVotes(int chan)
    {
        // Returns the weight of the first matching 'C' slot, or 0 when there is none or the
        // version is unrecognised, so zero votes and a missing entry look alike. Unlike the
        // setter, this scan does not stop at a free slot.
        --chan;
        switch(_headerVersion) {
            case ETNA: {
                int votert = 0;
                int votechan = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    votechan = ByteUtil.toInt1(_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                    if(votert == 'C' && votechan == chan) {
                        return ByteUtil.toInt2(_buf,AltusHPO.VOTERWEIGHT[sinx]);
                    }
                }
            } break;
            case K2: {
                int votert = 0;
                int votechan = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    votechan = ByteUtil.toInt1(_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                    if(votert == 'C' && votechan == chan) {
                        return ByteUtil.toInt2(_buf,AltusHPO.VOTERWEIGHT[sinx]);
                    }
                }
            } break;
            case MTW: {
                int votert = 0;
                int votechan = 0;
                for(int sinx = 0; sinx < 21; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.MVOTERTYPE[sinx]);
                    votechan = ByteUtil.toInt1(_buf,AltusHPO.MVOTERCHANNELNUMBER[sinx]);
                    if(votert == 'C' && votechan == chan) {
                        return ByteUtil.toInt2(_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                    }
                }
            } break;
        }
        return 0;
    }

    public void setExternalVotes(int votes)
    {
        // Same slot scan as setChannelVotes, keyed on type 'E' alone; a newly claimed slot gets
        // channel byte 0.
        switch(_headerVersion) {
            case ETNA: {
                int votert = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'E') {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('E',_buf,AltusHPO.VOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
            case K2: {
                int votert = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'E') {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('E',_buf,AltusHPO.VOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
            case MTW: {
                int votert = 0;
                for(int sinx = 0; sinx < 21; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.MVOTERTYPE[sinx]);
                    if(votert == 'E') {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('E',_buf,AltusHPO.MVOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.MVOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
        }
    }

    /**
     * Weight of the first 'E' slot, or 0 when none exists; all slots are checked, free ones
     * included.
     */
    public int getExternalVotes()
    {
        switch(_headerVersion) {
            case ETNA: {
                for(int sinx = 0; sinx < 15; sinx++) {
                    int votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'E') {
                        return ByteUtil.toInt2(_buf,AltusHPO.VOTERWEIGHT[sinx]);
                    }
                }
            } break;
            case K2: {
                for(int sinx = 0; sinx < 15; sinx++) {
                    int votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'E') {
                        return ByteUtil.toInt2(_buf,AltusHPO.VOTERWEIGHT[sinx]);
                    }
                }
            } break;
            case MTW: {
                for(int sinx = 0; sinx < 21; sinx++) {
                    int votert = ByteUtil.toInt1(_buf,AltusHPO.MVOTERTYPE[sinx]);
                    if(votert == 'E') {
                        return ByteUtil.toInt2(_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                    }
                }
            } break;
        }
        return 0;
    }

    /**
     * Same scan as setExternalVotes with type 'K' instead of 'E'.
     */
    public void setKeyboardVotes( int votes)
    {
        switch(_headerVersion) {
            case ETNA: {
                int votert = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'K') {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('K',_buf,AltusHPO.VOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
            case K2: {
                int votert = 0;
                for(int sinx = 0; sinx < 15; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'K') {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('K',_buf,AltusHPO.VOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.VOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.VOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
            case MTW: {
                int votert = 0;
                for(int sinx = 0; sinx < 21; sinx++) {
                    votert = ByteUtil.toInt1(_buf,AltusHPO.MVOTERTYPE[sinx]);
                    if(votert == 'K') {
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                        break;
                    } else if(votert == 0) {
                        ByteUtil.stuff1ByteInt('K',_buf,AltusHPO.MVOTERTYPE[sinx]);
                        ByteUtil.stuff1ByteInt(0,_buf,AltusHPO.MVOTERCHANNELNUMBER[sinx]);
                        ByteUtil.stuff2ByteInt(votes,_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                        break;
                    }
                }
            } break;
        }
    }

    /**
     * Returns 0 when no 'K' slot exists.
     */
    public int getKeyboardVotes()
    {
        switch(_headerVersion) {
            case ETNA: {
                for(int sinx = 0; sinx < 15; sinx++) {
                    int votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'K') {
                        return ByteUtil.toInt2(_buf,AltusHPO.VOTERWEIGHT[sinx]);
                    }
                }
            } break;
            case K2: {
                for(int sinx = 0; sinx < 15; sinx++) {
                    int votert = ByteUtil.toInt1(_buf,AltusHPO.VOTERTYPE[sinx]);
                    if(votert == 'K') {
                        return ByteUtil.toInt2(_buf,AltusHPO.VOTERWEIGHT[sinx]);
                    }
                }
            } break;
            case MTW: {
                for(int sinx = 0; sinx < 21; sinx++) {
                    int votert = ByteUtil.toInt1(_buf,AltusHPO.MVOTERTYPE[sinx]);
                    if(votert == 'K') {
                        return ByteUtil.toInt2(_buf,AltusHPO.MVOTERWEIGHT[sinx]);
                    }
                }
            } break;
        }
        return 0;
    }

    // copy a string into an off set
    void limitedStringCopy(String val,int off,int max)
    {
        // Copies at most max bytes, then writes one zero byte right after the copied text. For
        // "ABCDEF" with max 4, ABCD lands at off..off+3 and the zero at off+4. For "AB", the zero
        // at off+2 leaves older bytes after it in place, which getStringAtOffset ignores because
        // it stops there. A null val throws NullPointerException.
        byte[] sp = val.getBytes();
        int slen = val.length();
        if(slen > max) slen = max;
        for(int six = 0; six < slen; six++) {
            _buf[off + six] = sp[six];
        }
        _buf[off + slen] = 0;
    }


    //
    // Configuration routines for the modem
    //

    public String getModemInit()
    {
        // The modem string setters pass one less than the getter's size, here 63 against 64, so
        // the zero written by limitedStringCopy stays inside the field: a 70-character string
        // keeps 63 characters and the zero lands on the 64th byte.
        return fetchString(1732,2428,64);
    }

    public void setModemInit( String val)
    {
        setString(1732,2428,val,63);
    }

    public String getModemPrefix()
    {
        return fetchString(1796,2492,16);
    }

    public void setModemPrefix( String val)
    {
        setString(1796,2492,val,15);
    }

    public String getModemSuffix()
    {
        return fetchString(1812,2508,16);
    }

    public void setModemSuffix( String val)
    {
        setString(1812,2508,val,15);
    }

    public String getModemHangup()
    {
        return fetchString(1828,2524,16);
    }

    public void setModemHangup( String val)
    {
        setString(1828,2524,val,15);
    }

    public String getModemCallMsg()
    {
        return fetchString(1994,2690,46);
    }

    public void setModemCallMsg( String val)
    {
        setString(1994,2690,val,45);
    }

    public String getModemAckMsg()
    {
        return fetchString(1664,2336,7);
    }

    public void setModemAckMsg(String val)
    {
        setString(1664,2336,val,6);
    }

    public String getPhoneNumber(int pinx)
    {
        // pinx is a 0-based index, unlike the 1-based channel numbers, and the same size of 24 is
        // used to read and write.
        return fetchString(AltusHPO.MODEMPHONENUMBER[pinx],AltusHPO.MMODEMPHONENUMBER[pinx],24);
    }

    public void setPhoneNumber(String val,int pinx)
    {
        setString(AltusHPO.MODEMPHONENUMBER[pinx],AltusHPO.MMODEMPHONENUMBER[pinx],val,24);
    }

    public int getModemWait()
    {
        // Masked to 0-255; the pause, dial-count and warm-up getters below do the same.
        return 0xff & fetch1Byte(1972,2668);
    }

    public void setModemWait(int val)
    {
        set1Byte(1972,2668,val);
    }

    public int getModemPause()
    {
        return 0xff & fetch1Byte(1973,2669);
    }

    public void setModemPause(int val)
    {
        set1Byte(1973,2669,val);
    }

    public int getModemMaxDials()
    {
        return 0xff & fetch1Byte(1974,2670);
    }

    public void setModemMaxDials(int val)
    {
        set1Byte(1974,2670,val);
    }

    public int  getModemCPPC()
    {
        // Not masked, so a stored byte above 0x7F comes back negative; the duration getter below
        // behaves the same way.
        return fetch1Byte(1975,2671);
    }

    public void setModemCPPC(int val)
    {
        set1Byte(1975,2671,val);
    }

    public int getModemCPPCDuration()
    {
        return fetch1Byte(1976,2672);
    }

    public void setModemCPPCDuration(int val)
    {
        set1Byte(1976,2672,val);
    }

    public int getModemCPPCWarmup()
    {
        return 0xff & fetch1Byte(1977,2673);
    }

    public void setModemCPPCWarmup(int val)
    {
        set1Byte(1977,2673,val);
    }

    public int getModemCPPCWindow( int num)
    {
        // num indexes the AltusHPO window tables from 0.
        return fetch2ByteSE(AltusHPO.MODEMCELLSTARTTIME[num],AltusHPO.MMODEMCELLSTARTTIME[num]);
    }

    public void setModemCPPCWindow( int num, int val)
    {
        set2Byte(AltusHPO.MODEMCELLSTARTTIME[num],AltusHPO.MMODEMCELLSTARTTIME[num],val);
    }

    public int getModemExtendCall()
    {
        int val = 0xff & fetch1Byte(1988,2684);

        // A byte of 255, as in a field filled with 0xFF, reads as 0.
        if(val == 255) val = 0;

        return val;
    }

    public void setModemExtendCall(int val)
    {
        set1Byte(1988,2684,val);
    }

    // General configuration

    public String getComment()
    {
        // Both directions use COMMENT_LENGTH, 32 bytes, as the limit.
        return fetchString(597,813,AltusParms.COMMENT_LENGTH);
    }

    public void setComment(String val)
    {
        setString(597,813,val,AltusParms.COMMENT_LENGTH);
    }

    public int getDSPVersion()
    {
        // Reads the same two bytes at offset 24 as getDspVersion.
        return ByteUtil.toInt2(_buf,24);
    }

    public int getElevation()
    {
        int val = 0;
        switch(_headerVersion) {
            case ETNA:
                // shortToInt keeps the sign, so elevations below zero come back negative; offsets
                // 630 and 846 match setElevation.
                val = shortToInt(_buf,630);
                break;
            case K2:
                val = shortToInt(_buf,630);
                break;
            case MTW:
                val = shortToInt(_buf,846);
                break;
        }
        return val;
    }

    public void setElevation( int feet)
    {
        set2Byte(630,846,feet);
    }


    public int getGpsMode()
    {
        return fetch1Byte(682,898);
    }

    public void setGpsMode(int val)
    {
        set1Byte(682,898,val);
    }

    public long getGPSLastLock(int pos)
    {
        // pos is a 0-based slot. The GPS time tables give one offset that is used whatever the
        // version, and the int read is widened to long.
        return ByteUtil.toInt4(_buf,AltusHPO.GPSLASTLOCKTIME[pos]);
    }

    public void setGPSLastLock(int val,int pos)
    {
        ByteUtil.stuffInt(val,_buf,AltusHPO.GPSLASTLOCKTIME[pos]);
    }


    public int getClockSource()
    {
        // Goes through fetch1Byte with a single offset, so it returns 0 for an unrecognised
        // version even though the setter writes byte 56 regardless.
        return fetch1Byte(56,56);
    }

    public void setClockSource(int val)
    {
        ByteUtil.stuff1ByteInt(val,_buf,56);
    }

    public int getGpsStatus()
    {
        return fetch1Byte(57,57);
    }

    public void setGpsStatus(int val)
    {
        ByteUtil.stuff1ByteInt(val,_buf,57);
    }

    public int getGpsSOH()
    {
        return fetch1Byte(58,58);
    }

    public void setGpsSOH( int val)
    {
        ByteUtil.stuff1ByteInt(val,_buf,58);
    }

    public int getGPSRTCUpdates()
    {
        return fetch2Byte(66,66);
    }

    public void setGPSRTCUpdates(int val)
    {
        set2Byte(66,66,val);
    }


    public int getGPSLockfailures()
    {
        return fetch2Byte(64,64);
    }

    public void setGPSLockfailures(int val)
    {
        set2Byte(64,64,val);
    }

    public int getGPSDrift(int pos)
    {
        // The same table supplies both offsets, so drift slots sit in one place in every
        // recognised layout.
        return fetch2ByteSE(AltusHPO.GPSLASTDRIFT[pos],AltusHPO.GPSLASTDRIFT[pos]);
    }

    public void setGPSDrift( int pos,int val)
    {
        set2Byte( AltusHPO.GPSLASTDRIFT[pos], AltusHPO.GPSLASTDRIFT[pos],val);
    }

    public long getGPSTurnOn( int pos)
    {
        return ByteUtil.toInt4(_buf,AltusHPO.GPSLASTTURNONTIME[pos]);
    }

    public void setGPSTurnOn( int val, int pos)
    {
        ByteUtil.stuffInt(val,_buf,AltusHPO.GPSLASTTURNONTIME[pos]);
    }

    public long getGPSUpdate(int pos)
    {
        return ByteUtil.toInt4(_buf,AltusHPO.GPSLASTUPDATETIME[pos]);
    }

    public void setGPSUpdate( int val, int pos)
    {
        ByteUtil.stuffInt(val,_buf,AltusHPO.GPSLASTUPDATETIME[pos]);
    }

    // SDS Processing

    public void setSdsCompression( boolean val)
    {
        // Stored as 1 or 0; getSdsCompression treats only 1 as true, so any other byte, such as 2,
        // reads false.
        int nval = 0;
        if(val) nval = 1;

        set1Byte(1650,2322,nval);
    }

    public boolean getSdsCompression()
    {
        int val = fetch1Byte(1650,2322);
        if(val == 1)return true;
        return false;
    }

    public int getSdsBufferSize()
    {
        return fetch2Byte(1656,2328);
    }
    
    public void setSdsBufferSize( int val)
    {
        set2Byte(1656,2328,val);
    }


    public int getSdsSampleRate()
    {
        return fetch2Byte(1658,2330);
    }

    public void setSdsSampleRate( int val)
    {
        set2Byte(1658,2330,val);
    }


    public int getSdsTxBlockSize()
    {
        return fetch2Byte(1654,2326);
    }

    public void setSdsTxBlockSize(int val)
    {
        set2Byte(1654,2326,val);
    }

    public int getSdsTimeOut()
    {
        // Read signed through fetch2ByteSE, unlike the other SDS counts.
        return fetch2ByteSE(1652,2324);
    }

    public void setSdsTimeOut(int val)
    {
        set2Byte(1652,2324,val);
    }

    public int getSdsChannelMap()
    {
        return fetch4Byte(1660,2332);
    }

    public void setSdsChannelMap(int val)
    {
        set4Byte(1660,2332,val);
    }


    // GPS Power Control

    public int getGPSTurnOnInterval()
    {
        // Interval and maximum turn-on time take one byte each, masked so values up to 255 read
        // positive.
        return 0xff & fetch1Byte(680,896);
    }

    public void setGPSTurnOnInterval(int mins)
    {
        set1Byte(680,896,mins);
    }

    public int getGPSMaxTurnOnTime()
    {
        return 0xff & fetch1Byte(681,897);
    }

    public void setGPSMaxTurnOnTime(int sec)
    {
        set1Byte(681,897,sec);
    }

    public float getLatitude()
    {
        // The outer switch already picks 632 or 848 and passes it as both arguments, so
        // fetch4Byte's own switch lands on the same offset; the float is rebuilt from its raw
        // bits.
        float rval = 0.0f;
        switch(_headerVersion) {
            case ETNA:
                rval = Float.intBitsToFloat(fetch4Byte(632,632));
                break;
            case K2:
                rval = Float.intBitsToFloat(fetch4Byte(632,632));
                break;
            case MTW:
                rval = Float.intBitsToFloat(fetch4Byte(848,848));
                break;
        }
        return rval;
    }

    public void setLatitude(float latitude)
    {
        setFloat(632,848,latitude);
    }

    public float getLongitude()
    {
        float rval = 0.0f;
        switch(_headerVersion) {
            case ETNA:
                rval = Float.intBitsToFloat(fetch4Byte(636,636));
                break;
            case K2:
                rval = Float.intBitsToFloat(fetch4Byte(636,636));
                break;
            case MTW:
                rval = Float.intBitsToFloat(fetch4Byte(852,852));
                break;
        }
        return rval;
    }

    public void setLongitude(float longitude)
    {
        setFloat(636,852,longitude);
    }

    public int getGpsLatitude()
    {
        // Read directly at fixed offset 70, while the setter goes through set2Byte and so stores
        // nothing for an unrecognised version.
        return ByteUtil.toIntSE2(_buf,70);
    }

    public void setGpsLatitude(double val)
    {
        // (int) truncates toward zero, so 12.9 is stored as 12 and -12.9 as -12.
        set2Byte(70,70,(int)val);
    }

    public int getGpsLongitude()
    {
        return ByteUtil.toIntSE2(_buf,72);
    }

    public void setGpsLongitude(double val)
    {
        set2Byte(72,72,(int)val);
    }

    public int getGpsAltitude()
    {
        return ByteUtil.toIntSE2(_buf,74);
    }

    public void setGpsAltitude(int val)
    {
        set2Byte(74,74,val);
    }

    public void setChannelMaxPeak(double val,int chan)
    {
        // Peaks, peak offsets, means and acquisition offsets are whole numbers in the packet:
        // setters truncate 3.9 to 3, and getters only widen the int to double.
        set4Byte(AltusHPO.MAXPEAK[chan -1],AltusHPO.MMAXPEAK[chan -1],(int)val);
    }

    public double getChannelMaxPeak(int chan)
    {
        return (double)fetch4Byte(AltusHPO.MAXPEAK[chan -1],AltusHPO.MMAXPEAK[chan -1]);
    }

    public void setChannelMinPeak(double val,int chan)
    {
        set4Byte(AltusHPO.MINPEAK[chan -1],AltusHPO.MMINPEAK[chan -1],(int)val);
    }

    public double getChannelMinPeak(int chan)
    {
        return (double)fetch4Byte(AltusHPO.MINPEAK[chan -1],AltusHPO.MMINPEAK[chan -1]);
    }

    public void setChannelMaxPeakOffset( int val,int chan)
    {
        set4Byte(AltusHPO.MAXPEAKOFFSET[chan -1],AltusHPO.MMAXPEAKOFFSET[chan -1],val);
    }

    public int getChannelMaxPeakOffset(int chan)
    {
        return fetch4Byte(AltusHPO.MAXPEAKOFFSET[chan -1],AltusHPO.MMAXPEAKOFFSET[chan -1]);
    }

    public void setChannelMinPeakOffset( int val,int chan)
    {
        set4Byte(AltusHPO.MINPEAKOFFSET[chan -1],AltusHPO.MMINPEAKOFFSET[chan -1],val);
    }

    public int getChannelMinPeakOffset(int chan)
    {
        return fetch4Byte(AltusHPO.MINPEAKOFFSET[chan -1],AltusHPO.MMINPEAKOFFSET[chan -1]);
    }

    public void setChannelMean(double val,int chan)
    {
        set4Byte(AltusHPO.MEAN[chan -1],AltusHPO.MMEAN[chan -1],(int)val);
    }

    public double getChannelMean(int chan)
    {
        return (double)fetch4Byte(AltusHPO.MEAN[chan -1],AltusHPO.MMEAN[chan -1]);
    }

    public double getChannelAcqOffset(int chan)
    {
        return (double)fetch4Byte(AltusHPO.AQOFFSET[chan -1],AltusHPO.MAQOFFSET[chan -1]);
    }

    public void setChannelAcqOffset(double val,int chan)
    {
        set4Byte(AltusHPO.AQOFFSET[chan -1],AltusHPO.MAQOFFSET[chan -1],(int)val);
    }

    public int getMinRunTime()
    {
        return fetch2Byte(1642,2314);
    }

    public void setMinRunTime( int time)
    {
        set2Byte(1642,2314,time);
    }

    public int getPreEvent()
    {
        return fetch2Byte(1638,2310);
    }

    public void setPreEvent( int pre)
    {
        set2Byte(1638,2310,pre);
    }

    public int getPostEvent()
    {
        return fetch2Byte(1640,2312);
    }

    public void setPostEvent( int post)
    {
        set2Byte(1640,2312,post);
    }

    public int getSampleRate()
    {
        // Sample rate, pre-event, post-event and minimum run time are two-byte fields in one block
        // from 1634 (old) or 2306 (MTW).
        return fetch2Byte(1634,2306);
    }

    public void setSampleRate( int rate)
    {
        set2Byte(1634,2306,rate);
    }

    public int getSerialNumber()
    {
        return fetch2Byte(588,804);
    }

    public void setSerialNumber( int val)
    {
        // Keeps only the last four decimal digits, so 123456 is stored as 3456; Java's % keeps the
        // sign, so -12345 gives -2345.
        set2Byte(588,804,val % 10000);
    }

    public String getSiteID()
    {
        return fetchString(661,877,16);
    }

    public void setSiteID(String val)
    {
        // 16 is used as the size both for reading and writing.
        setString(661,877,val,16);
    }

    public int  getTriggerBitmap()
    {
        // Read and written as one four-byte value.
        return fetch4Byte(580,796);
    }

    public void setTriggerBitmap( int val)
    {
        set4Byte(580,796,val);
    }

    public void setUTCOffset(double val)
    {
        // Whole-hour values are stored as they are, so 5.0 becomes 5; the cast truncates toward
        // zero, so -3.5 starts as -3 before the test below.
        int nval = (int)val;

        // If we only have a fractional part, get the value in minutes.
        if(val != nval) {
            // 5.5 becomes 330 and -3.5 becomes -210; getUTCOffset turns these back into hours
            // because their magnitude exceeds 24.
            nval = (int) (val * 60.0);
        }

        // Older Altus/Everest firmware stores the whole-hour value.
        if((getInstrumentType() == ALTUS_CODE || getInstrumentType() == EVEREST_CODE) && getAppVersion() > 0 && getAppVersion() < 291) {
            // For app versions 1 through 290 on these types, 5.5 is stored as 5 and the half hour
            // is lost. Because the constructors cache ALTUS_CODE as the type, this test depends
            // only on the app version unless setInstrumentType has been called.
            nval = (int) val;
        }
        // Written to 688 or 904, the offsets getUTCOffset reads.
        set2Byte(688,904,nval);
    }

    public double getUTCOffset()
    {
        int val = 0;
        switch(_headerVersion) {
            case ETNA:
                val = shortToInt(_buf,688);
                break;
            case K2:
                val = shortToInt(_buf,688);
                break;
            case MTW:
                val = shortToInt(_buf,904);
                break;
        }

        double dval = val;

        // Magnitudes up to 24 are taken as hours and larger ones as minutes: 5 gives 5.0, and 330
        // gives 5.5.
        if(Math.abs(val) > 24) {
            dval = dval / 60.0;
        }

        return  dval;
    }

    public String getStationID()
    {
        int idx = 0;

        String rstr = new String();

        switch(_headerVersion) {
            case ETNA:
                // Counts bytes up to the first zero; a name of 1 to 4 bytes is returned, and an
                // empty or longer one leaves rstr empty.
                for(; _buf[592+idx] != 0; idx++) ;
                if(idx > 0 && idx <= 4) {
                    rstr = getStringAtOffset(_buf,592,idx);
                }
                break;
            case K2:
                for(; _buf[592+idx] != 0; idx++) ;
                if(idx > 0 && idx <= 4) {
                    rstr = getStringAtOffset(_buf,592,idx);
                }
                break;
            case MTW:
                for(; _buf[808+idx] != 0; idx++) ;
                if(idx > 0 && idx <= 4) {
                    rstr = getStringAtOffset(_buf,808,idx);
                }
                break;
        }

        // An empty or over-long station ID is reported as three underscores rather than as an
        // empty string.
        if(rstr.length() > 0) {
            return rstr;
        } else {
            return "___";
        }	
    }

    public void setStationID(String val)
    {
        // Copy limit 4, matching the longest ID getStationID accepts.
        setString(592,808,val,4);
    }

    public int getInstrumentVotesToDetrigger()
    {
        int val = 0;
        switch(_headerVersion) {
            case ETNA:
                // Both vote thresholds are read signed through shortToInt and written through
                // set2Byte.
                val = shortToInt(_buf,1646);
                break;
            case K2:
                val = shortToInt(_buf,1646);
                break;
            case MTW:
                val = shortToInt(_buf,2318);
                break;
        }
        return val;
    }

    public void setInstrumentVotesToDetrigger(int val)
    {
        set2Byte(1646,2318,val);
    }

    public int getInstrumentVotesToTrigger()
    {
        int val = 0;
        switch(_headerVersion) {
            case ETNA:
                val = shortToInt(_buf,1644);
                break;
            case K2:
                val = shortToInt(_buf,1644);
                break;
            case MTW:
                val = shortToInt(_buf,2316);
                break;
        }

        return val;
    }

    public void setInstrumentVotesToTrigger(int val)
    {
        set2Byte(1644,2316,val);
    }

    public void setPrimaryStorage(int val)
    {
        set1Byte(1625,2297,val);
    }

    public int getPrimaryStorage()
    {	
        // Masked to 0-255; the anti-alias filter and secondary storage getters do the same.
        return 0xff & fetch1Byte(1625,2297);
    }

    public void setAntiAliasFilter(int val)
    {
        set1Byte(1649,2321,val);
    }

    public int getAntiAliasFilter()
    {
        return 0xff & fetch1Byte(1649,2321);
    }

    public void setSecondaryStorage(int val)
    {
        set1Byte(1626,2298,val);
    }

    public int getSecondaryStorage()
    {
        return 0xff & fetch1Byte(1626,2298);
    }

    public int getStreamFlags()
    {
        return fetch2Byte(570,786);
    }

    public void setStreamFlags(int val)
    {	
        set2Byte(570,786,val);
    }

    public int getModemFlags()
    {
        return fetch2Byte(1992,2688);
    }

    public void setModemFlags(int val)
    {
        set2Byte(1992,2688,val);
    }

    public boolean getModemCompleteCall()
    {
        // Any value other than 0 or 255 counts as set, so a byte of 2 reads true; the setter
        // itself writes only 1 or 0.
        int val = 0xff & fetch1Byte(1989,2685);

        if(val != 0 && val != 255) {
            return true;
        }
        return false;
    }

    // store either 1 or 0
    public void setModemCompleteCall(boolean mval)
    {
        int cval = 0;
        if(mval) cval = 1;

        set1Byte(1989,2685,cval);
    }

    public int getDailyCheckinValue()
    {
        return fetch2ByteSE(1630,2302);
    }

    public void setDailyCheckinValue(int val)
    {
        set2Byte(1630,2302,val);
    }

    public boolean getDailyCheckin()
    {
        // A negative value means check-in is off, and 0 or above means on. The schedule is packed
        // as days in bits 11-14 (mask 0x7800) and minutes in bits 0-10 (mask 0x07ff).
        if(getDailyCheckinValue() >= 0) {
            return true;
        }
        return false;
    }

    public void setDailyCheckin(boolean val)
    {
        // Disabling writes -1; enabling writes 0, which also resets the days and minutes to zero.
        int mval = -1;
        if(val) mval = 0;
        setDailyCheckinValue(mval);
    }

    public int getDailyCkiDays()
    {
        int rval = 0;
        int dval = getDailyCheckinValue();

        if(dval >= 0) {
            // Example: a stored 6234 is 0x185A, so (0x185A & 0x7800) >> 11 = 3 days, and its
            // minutes are 0x05A = 90.
            rval = (dval  & 0x7800) >> 11;
        }

        return rval;	
    }

    public void setDailyCkiDays(int val)
    {
        int dval = getDailyCheckinValue();
        // Ignored while check-in is off or when val is outside 0-15. Days 3 with 90 minutes
        // already stored give (3 << 11) | 90 = 6234; since val is at most 15, bit 15 stays clear,
        // the value stays non-negative and check-in stays on.
        if(getDailyCheckin() && val >= 0 && val <= 15) {
            int rval = (val << 11) | (dval & 0x07ff);
            setDailyCheckinValue(rval);
        }
    }


    public int getDailyCkiMinutes()
    {
        int rval = 0;

        int dval = getDailyCheckinValue();
        if(dval >= 0) {
            // A disabled check-in reads as 0 minutes.
            rval = dval & 0x07ff;
        }

        return rval;
    }

    public void setDailyCkiMinutes(int val)
    {
        if(!getDailyCheckin()) return;

        int dval = getDailyCheckinValue();

        // val is cut to 11 bits, so 2050 becomes 2, and the day bits already in dval are kept.
        int rval = (dval & 0x7800) | (val & 0x07ff);

        setDailyCheckinValue(rval);
    }

    //
    // General Operational informations 
    //
    public int getTriggerTime()
    {
        // Trigger and start times are four-byte values, each with a separate two-byte milliseconds
        // field.
        return fetch4Byte(560,776);
    }

    public void setTriggerTime( int ttime)
    {
        set4Byte(560,776,ttime);
    }

    public int getTriggerMsecTime()
    {
        return fetch2Byte(574,790);
    }

    public void setTriggerMsecTime( int mtime)
    {
        set2Byte(574,790,mtime);
    }

    public int getStartTime()
    {
        return fetch4Byte(556,772);
    }

    public void setStartTime( int stime)
    {
        set4Byte(556,772,stime);
    }

    public int getStartMsecTime()
    {
        return fetch2Byte(572,788);
    }

    public void setStartMsecTime( int smtime)
    {
        set2Byte(572,788,smtime);
    }

    public int getUsedChannels()
    {
        // Used channels sit at 590/806, separate from the installed and maximum counts at fixed
        // offsets 14 and 16.
        return fetch2Byte(590,806);
    }

    public void setUsedChannels( int val)
    {
        set2Byte(590,806,val);
    }

    public void setInstalledChan(int val)
    {
        // Installed and maximum channel counts use fixed offsets 14 and 16 in every layout.
        ByteUtil.stuff2ByteInt(val,_buf,14);
    }

    public int getInstalledChan()
    {
        return ByteUtil.toInt2(_buf,14);
    }

    public void setMaxChannels(int val)
    {
        ByteUtil.stuff2ByteInt(val,_buf,16);
    }

    public int getMaxChannels()
    {
        return ByteUtil.toInt2(_buf,16);
    }

    public void setNScans( int noscans)
    {
        set4Byte(576,792,noscans);
    }

    public int getScanCount()
    {
        return fetch4Byte(576,792);
    }

    public float getDuration()
    {
        // Duration is kept in tenths, so a stored 125 returns 12.5; setDuration writes its
        // argument unchanged, so it expects tenths, such as 125.
        return fetch4Byte(564,780) / 10.0f;
    }

    public void setDuration( int dur)
    {
        set4Byte(564,780,dur);
    }

    //
    // Various Name Lookup Routines
    //

    private String getStringAtOffset(byte[] b,int off,int max)
    {
        // Stops at the first zero byte or after max bytes, whichever comes first, and casts each
        // byte straight to char with no charset decoding.
        StringBuffer ostr = new StringBuffer(max);

        for(int six = 0; six < max; six++) {
            if(b[off + six] == 0) break;
            ostr.append((char)b[six + off]);
        }
        return ostr.toString();
    }

    private String toHex(int b,int len)
    {
        // Pads with leading zeros and keeps only the last len digits, so toHex(5,2) is "05". A
        // byte of 0x96 widened to -106 gives "ffffff96" from Integer.toHexString and still prints
        // as "96", which is how getHeaderVersion shows sign-extended bytes.
        String str = "" + Integer.toHexString(b);
        str = str.toUpperCase();

        while(str.length() < len) {
            str = "0" + str;
        }
        return str.substring(str.length() - len);
    }

    private String toLongHex(long b,int len)
    {
        // Same padding and trimming for a long: toLongHex(255L,4) gives "00FF".
        String str = "" + Long.toHexString(b);
        str = str.toUpperCase();

        while(str.length() < len) {
            str = "0" + str;
        }
        return str.substring(str.length() - len);
    }

    // Big-endian signed 16-bit value, sign-extended to int
    private int shortToInt(byte[] buf, int off)
    {
        int rval = 0;
        // Shifting left and then right by 16 copies bit 15 into the upper bits: bytes 0xFF 0xFE
        // give 0xFFFE, which becomes -2, while 0x01 0x2C give 300.
        rval = (((buf[off] & 0xff) << 8) | (buf[off+1] & 0xff));
        rval = rval << 16;
        rval = rval >> 16;

        return rval;
    }
}
