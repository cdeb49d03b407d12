/*
 * Holds a 24-byte Altus status record, copied from just after an AltusPacket header, and reads and
 * writes its fields at fixed byte offsets through ByteUtil. Getters decode the buffer on each call
 * and setters write into it, so getData hands back the same array that the setters change. Comm
 * state, comm quality, temperature and external battery are kept in plain fields outside the
 * buffer. toMessage and toString both read every value through the getters, one into Message
 * arguments and the other into labelled text.
 */
package kmi.altus;

import kmi.tools.ByteUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Message;

/** Class for for extracting information from an Altus status message.
 *  <br>Altus status packet is 24 bytes.
*/
public class StatusPacket
{
	/**
	 * Fixed record size; the AltusPacket constructor copies at most this many bytes and leaves the
	 * rest zero when the packet is shorter.
	 */
	protected final static int BUF_LEN = 24;
	protected byte[] _buf = new byte[BUF_LEN];

 	/**
 	 * These four values live only in memory and are not in the buffer that getData returns.
 	 */
 	protected boolean _commOk = false;
 	protected int _commQuality = 0;
 	protected int _temperature = 0;
 	protected int _EXTBattery = 0;

	/** Create empty status packet structure.
	 */ 
	public StatusPacket( )
	{
	}

	/** Create status packet structure with contents.
	 */ 
	public StatusPacket( AltusPacket pkt )
	{	System.arraycopy(pkt.getBuf(),AltusPacket.HEADER_LEN,_buf,0,Math.max(0,Math.min(BUF_LEN,pkt.getBuf().length-AltusPacket.HEADER_LEN)));
	}

	/** Construct message from the status values. */
	public Message toMessage()
	{	
		// Arguments are appended in a fixed order. Temperature is sent as a float in degrees, so a
		// stored 253 becomes 25.3.
		Message m = new Message();
		m.appendArg( getStationId() );
		m.appendArg( getSystemTime() );
		m.appendArg( getSerialNumber() );
		m.appendArg( getEventCount() );
		m.appendArg( getRecordingErrors() );
		m.appendArg( isAcqOn() );
		m.appendArg( isAcqTriggered() );
		m.appendArg( isAlarmTriggered() );
		m.appendArg( getBatteryVolts() );
		m.appendArg( isHardwareFault() );
		m.appendArg( getDriveABytesAvailable() );
		m.appendArg( getDriveBBytesAvailable() );
		m.appendArg( getClockSource() );
		m.appendArg( getCommQuality() );
		m.appendArg( isCommOk() );
		m.appendArg( ((float)getTemperature()) / 10.0f );
		m.appendArg( getExtBattery() );
		return(m);
	}
	
	/** Get seconds since Jan 1 1980  */
	public long getSystemTime()			{	return( ByteUtil.toLong(_buf,0,4) );	}
	/** Set seconds since Jan 1 1980  */
	public void setSystemTime( long tt )		{	 ByteUtil.stuffInt( (int)tt  ,_buf, 0 );	}
	
	/** acq serial number  */
	public int getSerialNumber()		{	return( ByteUtil.toInt2(_buf,4) );	}
	/** acq serial number  */
	public void setSerialNumber( int serialNumber )		{	 ByteUtil.stuff2ByteInt( serialNumber % 10000,_buf, 4 );	}
		
	/** acq event count  */
	public int getEventCount()		{	return( ByteUtil.toInt2(_buf,6) );	}
	public void setEventCount( int ec )		{	 ByteUtil.stuff2ByteInt( ec,_buf, 6 );	}
	
	/** recording errors  */
	public int getRecordingErrors()		{	return( ByteUtil.toInt2(_buf,8) );	}
	public void setRecordingErrors( int er )		{	 ByteUtil.stuff2ByteInt( er,_buf, 8 );	}
	
	/** trigger status  */
	public int getTriggerStatus()		{	return( ByteUtil.toInt2(_buf,10) );	}
	/**
	 * The flag getters below test bits of this word: 0x0001 for acquisition on, 0x0002 for
	 * triggered and 0x0008 for alarm. Setting 0x0009 makes isAcqOn and isAlarmTriggered true.
	 */
	public void setTriggerStatus( int ts )		{	ByteUtil.stuff2ByteInt( ts,_buf, 10 );	}

// ---------------------------------------------------------------
// TRIGGER STATUS pieces
// ---------------------------------------------------------------

	/** true if acquisition is running  */
	public boolean isAcqOn()		{	return( (ByteUtil.toInt2(_buf,10) & 0x0001) != 0 );	}
	/** true if recording is triggered  */
	public boolean isAcqTriggered()		{	return( (ByteUtil.toInt2(_buf,10) & 0x0002) != 0 );	}
	/** if alarm is triggered  */
	public boolean isAlarmTriggered()		{	return( (ByteUtil.toInt2(_buf,10) & 0x0008) != 0 );	}

// ---------------------------------------------------------------

	/** Get battery voltage as single byte (V*10^-1). */
	public float getBatteryVolts()
	{	int val = _buf[12] & 0x000000ff;
		// The byte is read unsigned, so the range is 0.0 to 25.5 V; 124 gives 12.4. The setter
		// truncates, so 12.47 is stored as 124.
		return( val / 10.0f );	
	}
	/** Set battery voltage as single byte (V*10^-1). */
	public void setBatteryVolts( double v )
	{	ByteUtil.stuff1ByteInt( (int)(v*10.0), _buf,12 );
	}
	
	/** true if any hardware fault flag is set  */
	public boolean isHardwareFault()		{	return( _buf[13] != 0  );	}
	/**
	 * Writes one byte; isHardwareFault is true for any nonzero value.
	 */
	public void setHardwareFaults( int hf )		{	ByteUtil.stuff1ByteInt( hf,_buf, 13 );	}
	
// ---------------------------------------------------------------
// Drive A
// ---------------------------------------------------------------

	/** available bytes on drive A  */
	public long getDriveABytesAvailable()
	{	int as = ByteUtil.toInt2(_buf,14);
		// Bit 0x0400 marks an unknown size and wins over the other bits. Bits 0-9 hold a count
		// that the 0x0800, 0x1000 and 0x2000 bits scale up.
		if( (as & 0x0400) != 0 ) return(-1L);		// unknown
		long avail = (as & 0x00003ff);
		if( (as & 0x2000) != 0 ) avail *= 1024000000L;
		if( (as & 0x1000) != 0 ) avail *= 1024000L;
		if( (as & 0x0800) != 0 ) avail *= 1024L;
		return( avail );
	}
	/**
	 * Divides by 1024 and shifts the scale bit up on each pass, at least once, so a nonnegative
	 * size never keeps 0x0400. For 5,000,000 the result is 0x1000|4, which the getter reads back
	 * as 4 × 1024000 = 4,096,000. For 500 it is 0x0800|0, which reads back as 0.
	 */
	public void setDriveABytesAvailable( long bytesAvailable )
	{	int bas=0x400;
		// A negative size is stored as the unknown marker, which the getter returns as -1.
		if( bytesAvailable < 0 )
		{ 	ByteUtil.stuff2ByteInt( bas,_buf, 14 );	
			return;
		}
		do
		{	bytesAvailable /= 1024L;
			bas <<= 1;
		} while( bytesAvailable >= 1024L );
		bas |= (int)bytesAvailable;		// shouldn't be any left > 0x3ff
		ByteUtil.stuff2ByteInt( bas,_buf, 14 );	
	}
	
// ---------------------------------------------------------------
// Drive B
// ---------------------------------------------------------------

	/** available bytes on drive B  */
	public long getDriveBBytesAvailable()
	{	int as = ByteUtil.toInt2(_buf,16);
		// Same decoding as drive A, applied to bytes 16-17.
		if( (as & 0x0400) != 0 ) return(-1L);		// unknown
		long avail = (as & 0x00003ff);
		if( (as & 0x2000) != 0 ) avail *= 1024000000L;
		if( (as & 0x1000) != 0 ) avail *= 1024000L;
		if( (as & 0x0800) != 0 ) avail *= 1024L;
		return( avail );
	}
	/**
	 * Same encoding as drive A, written to bytes 16-17.
	 */
	public void setDriveBBytesAvailable( long bytesAvailable )
	{	int bas=0x00400;
		if( bytesAvailable < 0 )
		{ 	ByteUtil.stuff2ByteInt( bas,_buf, 16 );	
			return;
		}
		do
		{	bytesAvailable /= 1024L;
			bas <<= 1;
		} while( bytesAvailable >= 1024L );
		bas |= (int)bytesAvailable;		// shouldn't be any left > 0x3ff
		ByteUtil.stuff2ByteInt( bas,_buf, 16 );	
	}
	/**
	 * Copies at most four characters into bytes 18-21, one byte per char, and then a zero
	 * terminator, which lands at byte 22 at most.
	 */
	public void setStationId( String id )
	{	int n = id.length();
		int i;
		for( i=0; i<4 && i<n; i++ ) _buf[18+i] = (byte)id.charAt(i);
		_buf[18+i] = 0;
	}

// ---------------------------------------------------------------

	public String getStationId()
	{	int i = 0;
		while( i+18 < BUF_LEN && _buf[i+18] != 0 ) i++;
		// Only an id of 1 to 4 bytes before a zero is accepted. An empty id, or no zero found by
		// byte 22, gives the placeholder.
		if( i > 0 && i <= 4 ) return new String( _buf, 18, i );
		return( "___" );
	}
	
// ---------------------------------------------------------------
	
	public int getClockSource ()					{	return(  ByteUtil.toInt1(_buf,23) );  }
	/**
	 * Byte 23 is the last byte of the record and comes after the station id terminator.
	 */
	public void setClockSource ( int clockSource )	{	  ByteUtil.stuff1ByteInt( clockSource, _buf, 23 );  }
	
// ---------------------------------------------------------------

	/** Format values and attributes in readable string. */ 
	public String toString()
	{	String s = "";
		s += "Station Id:       "+getStationId();
		s += "\nSystem Time:      "; 
		// The system time in seconds is turned into milliseconds, and a fixed offset is added
		// before the calendar is built.
		LocalCalendar cal = new LocalCalendar( getSystemTime()*1000 + 315532800000L );
		s += cal.toString();
		s += "\nSerial number:    "+getSerialNumber();
		s += "\nEvent count:      "+getEventCount();
		s += "\nRecording errors: "+getRecordingErrors();
		s += "\nAcquisition:      ";
		if( isAcqOn() ) s += "On";
		else s += "Off";
		s += "\nTriggered:       ";
		if( isAcqTriggered() ) s += "Yes";
		else s += "No";
		s += "\nAlarm:            ";
		if( isAlarmTriggered() ) s += "Yes";
		else s += "No";
		s += "\nBattery:          ";
		float v = getBatteryVolts();
		// A stored value of zero is shown as charging, not as 0 Volts.
		if( v == 0 ) s += "Charging";
		else s += v+" Volts";
		s += "\nHardware:         ";
		if( isHardwareFault() ) s += "Fault";
		else s += "Ok";
		s += "\nDrive A:          ";
		long da = getDriveABytesAvailable();
		if( da == -1 ) s += "Unavailable";
		else s += da+" Bytes free";
		s += "\nDrive B:          ";
		da = getDriveBBytesAvailable();
		if( da == -1 ) s += "Unavailable";
		else s += da+" Bytes free";
		s += "\nClock Source:     "+getClockSource();
		s += "\nComm Quality:     "+getCommQuality();
		s += "\nComm Ok:          "+isCommOk();
		// Temperature is held in tenths of a degree.
		s += "\nTemperature C:    "+(((float)getTemperature()) / 10.0f);
		
		s += "\n";
		return(s);
	}

// ---------------------------------------------------------------
// Values not held in the status buffer
// ---------------------------------------------------------------
	
	/** comm ok flag  */
	public boolean isCommOk()
	{	return(_commOk);	
	}
	/**
	 * Stored only in this field; it does not come from or go into the status bytes.
	 */
	public void setCommOk( boolean val )
	{	 _commOk = val;
	}
	
		/** comm quality  */
		public int getCommQuality()
		{	return(_commQuality);	
		}
		/**
		 * Memory-only, like the comm ok flag, and filled in by callers.
		 */
		public void setCommQuality( int commQuality )
		{	 _commQuality = commQuality;
		}

	
	/** ext temperature, * 10^-1  */
	public int getTemperature()
	{	return(_temperature);	
	}
	/**
	 * Set by callers in tenths of a degree, as toString and toMessage divide it by ten.
	 */
	public void setTemperature( int temperature )
	{	 _temperature = temperature;
	}

	/** Reported external battery voltage. */
	 public int getExtBattery()
	 {	return( _EXTBattery );
	 }
	 /**
	  * Memory-only. toMessage sends it as stored, with no scaling.
	  */
	 public void setExtBattery( int vb )
	 {	 _EXTBattery = vb;
	 }
	
// ---------------------------------------------------------------

	
	/** pointer to internal buffer */ 
	public byte[] getData()
	{	return(_buf);	
	}
	/** Get actual length of data. */ 
	public int getDataLen()
	{	return( BUF_LEN );	
	}

}   // end file
