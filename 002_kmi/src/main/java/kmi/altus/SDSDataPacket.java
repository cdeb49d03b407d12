package kmi.altus;

import java.util.Arrays;

import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.UserMsg;

/** Container for SDS data messages. 
 * <BR>Debug output controlled by DEBUG flag.
*/
public class SDSDataPacket
{
	private boolean DEBUG = false;
	/**
		Basic packet contents:	
		<pre>
		Header -- 
			Bytes 0-1: Instrument Serial Number
			Byte 2: stream number
			Byte 3: compression flag
			Bytes 4-7: data sequence number
		Timestamp -- 8 bytes
			Bytes 8-11: Seconds since January 1, 1980.
			Bytes 12-13: fractional seconds in milliseconds.
			Bytes 14-15: reserved
		Data: 3-byte scans (high bit set), or 2-byte compressed differences.
		CRC -- 4 bytes
		</pre>
	 */
	protected byte[] _buf = null;
	protected int[] _sambuf = null;
	protected int _dataLen = 0;
	private int _typeCode = -1;
	private int _dataSeqNo = -1;
	private int _streamNo = -1;
	private long _timetag = -1;
	private long _timetagMS = -1;
	private int _nakCode = -1;
	
	/**  Byte location of serial number in packet buffer. */
	private final static int InstrumentSerialNoOffset = 0;
	/**  Byte location of stream number in packet buffer. */
	private final static int StreamNoOffset = 2;
	/**  Byte location of data sequence number in packet buffer. */
	private final static int DataSeqNoOffset = 4;
	/**  Byte location of timetag seconds (1980) number in packet buffer. */
	private final static int TimetagSecondsOffset = 8;
	/**  Byte location of milliseconds in packet buffer. */
	private final static int TimetagMSecOffset = 12;
	/**  Byte location of data scans in packet buffer. */
	private final static int DataOffset = 16;

	/** Byte location of nak code in packet buffer. */
	private final static int NakCode = 1;
	/**  Byte location of nak data sequence number in packet buffer. */
	private final static int NakDataSeqNoOffset = 2;
	/**  Byte location of nak stream number in packet buffer. */
	private final static int NakStreamNoOffset = 6;

	
	
	/** Create packet of specified length.
	 */ 
	public SDSDataPacket( int size )
	{	_buf = new byte[size];
		_dataLen = size;
	}
	
	/** Create packet structure with contents.
	 */ 
	public SDSDataPacket( byte[] buf, int typeCode )
	{	_buf = buf;
		_dataLen = _buf.length;
		_typeCode = typeCode;
		// Types 138 and 139 are data packets; their multi-byte fields are big-endian.
		if( _typeCode == 138 || _typeCode == 139 )
		{	_streamNo = (_buf[StreamNoOffset] & 0x000000ff);
			_dataSeqNo = _buf[DataSeqNoOffset] & 0x000000ff;
			_dataSeqNo <<= 8;
			_dataSeqNo |= _buf[DataSeqNoOffset+1] & 0x000000ff;
			_dataSeqNo <<= 8;
			_dataSeqNo |= _buf[DataSeqNoOffset+2] & 0x000000ff;
			_dataSeqNo <<= 8;
			_dataSeqNo |= _buf[DataSeqNoOffset+3] & 0x000000ff;
			_timetag = _buf[TimetagSecondsOffset] & 0x000000ff;
			_timetag <<= 8;
			_timetag |= _buf[TimetagSecondsOffset+1] & 0x000000ff;
			_timetag <<= 8;
			_timetag |= _buf[TimetagSecondsOffset+2] & 0x000000ff;
			_timetag <<= 8;
			_timetag |= _buf[TimetagSecondsOffset+3] & 0x000000ff;
				// convert to milliseconds
			_timetag *= 1000L;		
			// _timetag ends as ms since 1970, as setDataAndTime takes it: the 1970-to-1980 offset is
			// added back. For example, 100 s and 250 ms give 100250 plus that offset.
			_timetagMS = _buf[TimetagMSecOffset] & 0x000000ff;
			_timetagMS <<= 8;
			_timetagMS |= _buf[TimetagMSecOffset+1] & 0x000000ff;
			_timetag += _timetagMS + AltusPacket.get1970To1980MS();		
		}
		// In a type 137 NAK, the code is byte 1, the sequence number is bytes 2-5 and the stream
		// is byte 6.
		if( _typeCode == 137 )
		{	_nakCode = (_buf[NakCode] & 0x000000ff);
			_streamNo = (_buf[NakStreamNoOffset] & 0x000000ff);
			_dataSeqNo = _buf[NakDataSeqNoOffset] & 0x000000ff;
			_dataSeqNo <<= 8;
			_dataSeqNo |= _buf[NakDataSeqNoOffset+1] & 0x000000ff;
			_dataSeqNo <<= 8;
			_dataSeqNo |= _buf[NakDataSeqNoOffset+2] & 0x000000ff;
			_dataSeqNo <<= 8;
			_dataSeqNo |= _buf[NakDataSeqNoOffset+3] & 0x000000ff;
		}
	}

// ---------------------------------------------------------------
// DATA PACKET OPERATIONS
// ---------------------------------------------------------------

	/** Get packet contents */ 
	public byte[] getBuf()
	{	return(_buf);	
	}

	/** Get actual length of data. */ 
	public int getDataLen()
	{	return(_dataLen);	
	}
	
	/** Unpack this packet of 3-byte scan values into an integer array. 
	 * 	@param nScans Don't unpack more than this. 
	 *  @return Integer array of unpacked scans
	 */ 
	public int[] getScans( int nScans )
	{	int sampleval = 0;

		// The sample array is reused and grown only when too small. The returned array can be
		// longer than nScans, and the next call overwrites it.
		if( _sambuf == null || _sambuf.length < nScans )  _sambuf = new int[nScans];
		Arrays.fill( _sambuf, 0 );
		int bufIndex = 0;
		if( _typeCode == 138 || _typeCode == 139 )
		{	if(DEBUG) UserMsg.debug("SDSDataPacket getScans:");
			for( int i=0; i<nScans; i++ )
			{	if( (DataOffset+bufIndex) >= _buf.length ) break;
				// With the high bit set, this is a 3-byte absolute scan. With it clear, this is a
				// 2-byte difference from the previous scan.
				if( (_buf[DataOffset+bufIndex] & 0x80) != 0 )
				{	if( (DataOffset+bufIndex+2) >= _buf.length )
					{	sampleval = 0;
						bufIndex += 3;
					}
					else
					{	sampleval = (_buf[DataOffset+bufIndex] & 0x000000ff); sampleval <<= 8;
						sampleval |= (_buf[DataOffset+bufIndex + 1] & 0x000000ff); sampleval <<= 8;
						sampleval |= (_buf[DataOffset+bufIndex + 2] & 0x000000ff);
						// Shifting left 9 then right 8 drops the flag bit, sign-extends the 23-bit
						// value and doubles it, which undoes the halving in setDataAndTime. For
						// example, FF FF FF decodes to -2.
						sampleval <<= 9; sampleval >>= 8;
						if( DEBUG ) UserMsg.debug( "Uncompressed  ["+toHex(_buf[DataOffset+bufIndex],2)+"]["
							+toHex(_buf[DataOffset+bufIndex+1],2)+"]["+toHex(_buf[DataOffset+bufIndex+2],2)+
							"], = ["+toLongHex(sampleval,8)+"]"); 
						_sambuf[i] = sampleval;
						bufIndex += 3;
					}
				}
				else
				{	if( (DataOffset+bufIndex+1) >= _buf.length )
					{	sampleval = 0;
						bufIndex += 2;
					}
					else
					{	sampleval = (_buf[DataOffset+bufIndex] & 0x000000ff); sampleval <<= 8;
						sampleval |= (_buf[DataOffset+bufIndex + 1] & 0x000000ff);
						// The 15-bit difference is sign-extended and doubled the same way, so 7F
						// FF gives -2. It is then added to the previous decoded scan, which is 0
						// for the first scan.
						sampleval <<= 17; sampleval >>= 16;
						int prev = (i > 0) ? _sambuf[i-1] : 0;
						sampleval += prev;
						if( DEBUG ) UserMsg.debug( "  Compressed  ["+toHex(_buf[DataOffset+bufIndex],2)+"]["+
							toHex(_buf[DataOffset+bufIndex+1],2)+"] + ["+toLongHex(prev,8)+"] = ["+toLongHex(sampleval,8)+"]"); 
						_sambuf[i] = sampleval;
						bufIndex += 2;
					}
				}
			}
		}
		return _sambuf;
	}
	
	private String toHex( int value, int len )
	{	String s = Integer.toHexString( value ).toUpperCase();
		while(s.length() < len) s = "0"+s;
		return( s.substring( s.length() - len ) );
	}
	private String toLongHex( long value, int len )
	{	String s = Long.toHexString( value ).toUpperCase();
		while(s.length() < len) s = "0"+s;
		return( s.substring( s.length() - len ) );
	}

	/**
	 * Keeps the last four decimal digits, so 123456 is stored as 3456.
	 */
	public void setSerialNo( int serialNo )
	{	ByteUtil.stuff2ByteInt( serialNo % 10000, _buf, InstrumentSerialNoOffset );
	}

	public void setStreamAndSeq( int streamNo, int dataSeqNo )
	{	ByteUtil.stuff1ByteInt( streamNo, _buf, StreamNoOffset );
		ByteUtil.stuffInt( dataSeqNo, _buf, DataSeqNoOffset );
	}

	public void setCompression( boolean compressed )
	{	if( compressed )
			ByteUtil.stuff1ByteInt( 1, _buf, DataSeqNoOffset - 1 );
		else
			ByteUtil.stuff1ByteInt( 0, _buf, DataSeqNoOffset - 1 );
	}

	public void setDataAndTime( long timetag, int[] scans, int nscans )
	{	
		// convert to seconds and milliseconds since Jan 1, 1980
		long time70 = timetag - AltusPacket.get1970To1980MS();
		// For an offset time of 5250 ms, this gives 5 s and 250 ms.
		int time = (int)(time70 / 1000L);
		int msec = (int)(time70 % 1000L);

		ByteUtil.stuffInt( time, _buf, TimetagSecondsOffset );
		ByteUtil.stuff2ByteInt( msec, _buf, TimetagSecondsOffset+4 );
		ByteUtil.stuff2ByteInt( 0, _buf, TimetagSecondsOffset+6 );
		
		int sample, last = 0;
		int bufidx = DataOffset;
		// The compression flag is read from byte 3, so setCompression must run before this.
		boolean compressed = ((_buf[3] & 0x01) != 0);
		for( int i=0; i<nscans; i++ )
		{	sample = (scans[i]>>1);
			// The first scan is always absolute. A difference is used only if it fits in 15 signed
			// bits.
			if( compressed &&  i > 0 && (Math.abs(sample - last) < 16384) )
			{
				ByteUtil.stuff2ByteInt( (sample-last) & 0x00007fff, _buf, bufidx );
				bufidx += 2;
			}
			else 
			{
				// Bit 23 marks an absolute scan, which leaves 23 bits for the halved value.
				ByteUtil.stuff3ByteInt( sample | 0x00800000, _buf, bufidx );
				bufidx += 3;
			}
			last = sample;
		}
		// _buf must hold 16 header bytes, up to 3 bytes per scan and 4 CRC bytes.
		_dataLen = bufidx + 4;	// include CRC	
	}

	/**
	 * The CRC covers every byte before the last 4 of _dataLen, so call this after setDataAndTime
	 * has set the final length.
	 */
	public void setCRC( )
	{	
		CRC16 crc = new CRC16();	
		for( int i=0; i<_dataLen-4; i++ )
			crc.update( _buf[i] );
		ByteUtil.stuffInt( crc.value(), _buf, _dataLen-4 );
	}
	
// ---------------------------------------------------------------
// EXTRACTORS
// ---------------------------------------------------------------

	public int getDataSeqNo()
	{	if( _typeCode != 138 && _typeCode != 139 && _typeCode != 137 ) return( -1 );
		return( _dataSeqNo );
	}
	
	/**
	 * Valid for data and NAK packets. It returns -1 for other types, including buffers made by the
	 * size constructor.
	 */
	public int getStreamNo()
	{	if( _typeCode != 138 && _typeCode != 139 && _typeCode != 137 ) return( -1 );
		return( _streamNo );
	}
	
	public long getTimetag()
	{	if( _typeCode != 138 && _typeCode != 139 ) return( -1 );
		return( _timetag );
	}
	
	public int getNakCode()
	{	if( _typeCode != 137  ) return( -1 );
		return( _nakCode );
	}
	
}   // end file
