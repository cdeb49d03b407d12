package kmi.altus;

import kmi.tools.ByteUtil;

public class ExtStatusPacket {
	boolean oldExtPacket = true;
	/**
	 *  Extended status buffer.
	 *  <pre>
	 *     0 - 1 : Temperature (S&E)
	 *     2 - 5 : Last restart (sec 1980)
	 *     6 - 7 : Fault flags
	 *     8 - 11: Last RAM Error
	 *     12: Clock Source
	 *     13: GPS status byte
	 *     14 - 15: GPS Latitude (S&E)
	 *     16 - 17: GPS Longitude (S&E)
	 *     18 - 19: GPS Altititude (S&E)
	 *     20 - 23: Last GPS Lock (sec 1980)
	 *     24 - 25: External battery
	 *     26 - 39: reserved
	 *    </PRE>
	*/
	protected final static int BUF_LEN = 40;
	/**
	 * Every accessor reads or writes this array in place, and getData hands out the same array.
	 */
	protected byte[] _buf = new byte[BUF_LEN];
	
	public ExtStatusPacket()
	{	
	}

	/**
	 *  Parse an Altus status packet into this object.
	 */
	public ExtStatusPacket(AltusPacket sp)
	{	System.arraycopy(sp.getBuf(),AltusPacket.HEADER_LEN,_buf,0,copyLength(sp));
		// A payload longer than 24 bytes is the extended layout. Shorter payloads carry only the
		// early fields, so the getters for byte 12 onward return -1 or 0 while this flag stays
		// true.
		if( sp.getDataLen() > 24 ) oldExtPacket = false;	
	}

	/**
	 * Bytes to copy from offset 9 are capped by the reported data length, by BUF_LEN and by what
	 * the source holds past offset 9, and are never negative. A short packet leaves the rest of
	 * _buf as it was.
	 */
	private static int copyLength( AltusPacket sp )
	{	int n = Math.min( sp.getDataLen(), BUF_LEN );
		n = Math.min( n, sp.getBuf().length - AltusPacket.HEADER_LEN );
		return( Math.max( n, 0 ) );
	}

	/**
	 *  Parse an Altus status packet into this object.
	 */
	public void fillFrom(AltusPacket sp)
	{	System.arraycopy(sp.getBuf(),AltusPacket.HEADER_LEN,_buf,0,copyLength(sp));
		oldExtPacket = ( sp.getDataLen() <= 24 );
	}


	/** ext temperature
	 * as 2-byte signed-extended int  */
	public int getTemperature()
	{	return(ByteUtil.toIntSE2(_buf,0));	
	}
	public void setTemperature( int temperature )
	{	 ByteUtil.stuff2ByteInt( temperature, _buf, 0 );
	}
	
	/** external Battery voltage as 2-byte signed-extended int  */
	public int getExtBattery()
	{	return(ByteUtil.toIntSE2(_buf,24));	
	}
	public void setExtBattery( int extBattery )
	{	 ByteUtil.stuff2ByteInt( extBattery, _buf, 24 );
	}

	
	/** clock source, -1 for old packets  */
	public int getClockSource()
	{	if( oldExtPacket ) return -1;
		return(ByteUtil.toInt1(_buf,12));	
	}
	/**
	 * This writes only the buffer. The getter still checks oldExtPacket, which an object from the
	 * no-arg constructor keeps true, so it returns -1.
	 */
	public void setClockSource( int clockSource )
	{	 ByteUtil.stuff1ByteInt( clockSource, _buf, 12 );
	}
	
	/** GPS status byte */
	public int getGPSStatus()
	{	if( oldExtPacket ) return -1;
		return(ByteUtil.toInt1(_buf,13));	
	}
	public void setGPSStatus( int gpsStatus )
	{	 ByteUtil.stuff1ByteInt( gpsStatus, _buf, 13 );
	}
	
	/** GPS latitude as 2-byte signed-extended int, * 10^-2  */
	public double getLatitude()
	{	if( oldExtPacket ) return 0 ;
		// The value is stored in hundredths, so 4567 reads as 45.67. The 2-byte signed range
		// limits it to about ±327.67.
		return(ByteUtil.toIntSE2(_buf,14) / 100.0);	
	}
	/**
	 * The cast truncates toward zero, so 45.678 is stored as 4567.
	 */
	public void setLatitude( double latitude )
	{	 ByteUtil.stuff2ByteInt( (int)(latitude * 100.0), _buf, 14 );
	}
	
	/** GPS longitude as 2-byte signed-extended int, * 10^-2  */
	public double getLongitude()
	{	if( oldExtPacket ) return 0 ;
		return(ByteUtil.toIntSE2(_buf,16) / 100.0);	
	}
	public void setLongitude( double longitude )
	{	 ByteUtil.stuff2ByteInt( (int)(longitude * 100.0), _buf, 16 );
	}
	
	/** GPS altitude as 2-byte signed-extended int */
	public int getAltitude()
	{	if( oldExtPacket ) return 0 ;
		return(ByteUtil.toIntSE2(_buf,18));	
	}
	public void setAltitude( int altitude )
	{	 ByteUtil.stuff2ByteInt( altitude, _buf, 18 );
	}
	
	/** Last GPS lock time in milliseconds since 1970  */
	public long getLastGPSLock()
	{	if( oldExtPacket ) return 0L;
		// The field counts seconds since 1980. It is scaled to ms and shifted to the 1970 epoch.
		return( (ByteUtil.toLong(_buf,20,4) * 1000L) + AltusPacket.get1970To1980MS() );
	}
	/**
	 * The sub-second part is dropped by the integer division, so a round trip loses up to 999 ms.
	 */
	public void setLastGPSLock( long timetag )
	{	ByteUtil.stuffInt( (int)((timetag - AltusPacket.get1970To1980MS()) / 1000L), _buf, 20 );
	}
	

	/** 16 bit fault */
	public int getFaultFlags()
	{	return(ByteUtil.toInt2(_buf,6));
	}
	public void setFaultFlags( int faults )
	{	ByteUtil.stuff2ByteInt( faults, _buf, 6 );
	}
	
	/** last RAM error  */
	public int getLastRAMError()
	{	return(ByteUtil.toInt4(_buf,8));	
	}
	public void setLastRAMError( int ramError )
	{	ByteUtil.stuffInt( ramError, _buf, 8 );
	}
	
	/** last restart time in milliseconds since 1970  */
	public long getLastRestart()
	{	return( (ByteUtil.toLong(_buf,2,4) * 1000L) + AltusPacket.get1970To1980MS() );
	}
	public void setLastRestart( long timetag )
	{	ByteUtil.stuffInt( (int)((timetag - AltusPacket.get1970To1980MS()) / 1000L), _buf, 2 );
	}
	
	/** pointer to internal buffer */ 
	public byte[] getData()
	{	return(_buf);	
	}
	/** Get actual length of data. */ 
	public int getDataLen()
	{	return( BUF_LEN );	
	}
	
}
