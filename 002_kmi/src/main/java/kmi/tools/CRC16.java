package kmi.tools;

/** CRC-16 with the CCITT polynomial 0x1021, most significant bit first, from a given seed. */
public class CRC16 {

	private int _seed;
	private int _crc;

	/** Seed 0 (the XMODEM form). */
	public CRC16() {
		this(0);
	}

	/** Seed 0xffff gives the CCITT-FALSE form. */
	public CRC16(int seed) {
		_seed = seed & 0xffff;
		_crc = _seed;
	}

	public void update(byte b) {
		_crc ^= (b & 0xff) << 8;
		for (int i = 0; i < 8; i++) {
			if ((_crc & 0x8000) != 0)
				_crc = (_crc << 1) ^ 0x1021;
			else
				_crc <<= 1;
		}
		_crc &= 0xffff;
	}

	/** The CRC of the bytes so far, 0 to 0xffff. */
	public int value() {
		return _crc;
	}

	/** Starts again from the seed. */
	public void reset() {
		_crc = _seed;
	}
}
