package kmi.tools;

/** The Modbus RTU CRC-16 (reflected polynomial 0xA001, seed 0xffff); its low byte is sent first. */
public class ModBusCRC16 {

	private int _crc = 0xffff;

	public void update(byte b) {
		_crc ^= b & 0xff;
		for (int i = 0; i < 8; i++) {
			if ((_crc & 1) != 0)
				_crc = (_crc >>> 1) ^ 0xA001;
			else
				_crc >>>= 1;
		}
	}

	public int value() {
		return _crc;
	}
}
