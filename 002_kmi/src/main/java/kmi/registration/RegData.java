package kmi.registration;

import java.util.zip.CRC32;

import kmi.tools.ConfigFile;

/**
 * One registration record: the program, the module it unlocks, the copyright holder, who it is
 * registered to, the registration serial number and the hardware id, with the unlock code stored
 * for the module. It is read from and stored to a registration file (license.cfg) with the keys
 * ProgramName, Copyright, SerialNumber, RegisteredTo, HWId and <module>=<unlock code>.
 */
public class RegData {
	String _program;
	String _module;
	String _copyright;
	String _registeredTo;
	String _serial;
	String _hwId;
	String _unlockCode;

	public RegData(String program, String module, String copyright, String registeredTo, String serial, String hwId) {
		_program = program;
		_module = module;
		_copyright = copyright;
		_registeredTo = registeredTo;
		_serial = serial;
		_hwId = hwId;
	}

	public RegData(ConfigFile regFile, String module) {
		this(regFile.getValue("ProgramName", ""), module, regFile.getValue("Copyright", ""),
				regFile.getValue("RegisteredTo", ""), regFile.getValue("SerialNumber", ""), regFile.getValue("HWId", ""));
		_unlockCode = regFile.getValue(module);
	}

	public String getProgramName() { return _program; }
	public String getModuleName() { return _module; }
	public String getHWIdString() { return _hwId; }
	public String getUnlockCode() { return _unlockCode; }

	/** The copyright holder: the copyright text without a trailing year. */
	public String getCopyrightCo() {
		String yr = getCopyrightYr();
		return yr.length() == 0 ? _copyright : _copyright.substring(0, _copyright.length() - yr.length()).trim();
	}

	/** The year that ends the copyright text, or "" when it ends with none. */
	public String getCopyrightYr() {
		String s = _copyright.trim();
		int i = s.lastIndexOf(' ');
		String last = s.substring(i + 1);
		return last.matches("\\d{4}") ? last : "";
	}

	/**
	 * The seed of the unlock calculation. The tree does not say where a program takes it from;
	 * this project's own choice: it follows from the program name.
	 */
	public short getMagicSeed() {
		return (short)_program.toUpperCase().hashCode();
	}

	/**
	 * The record's fields folded into one number, the input of the unlock calculation. The tree
	 * does not give the folding; this project's own: the CRC-32 of program and module in the high
	 * half, of the registration fields in the low half.
	 */
	public long getRegComposite() {
		return (crc(_program + '|' + _module + '|' + _copyright) << 32) | crc(_registeredTo + '|' + _serial + '|' + _hwId);
	}

	private static long crc(String s) {
		CRC32 c = new CRC32();
		c.update(s.toUpperCase().getBytes());
		return c.getValue();
	}

	public void storeTo(ConfigFile regFile) {
		regFile.setValue("ProgramName", _program);
		regFile.setValue("Copyright", _copyright);
		regFile.setValue("SerialNumber", _serial);
		regFile.setValue("RegisteredTo", _registeredTo);
		regFile.setValue("HWId", _hwId);
		if (_unlockCode != null) regFile.setValue(_module, _unlockCode);
	}
}
