package kmi.nmsmapper;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import kmi.tools.Parameters;

/**
 * Looks EpiSensor modules up by serial number in the module test database, an Access .mdb file.
 * The tree does not hold the database's layout; this project's own, from what the callers read:
 * one table EpiModules with an integer column SerialNumber and one column per test value, named
 * as the callers' keys without their "M<i>_" prefix (DateTested, 1/4gHorizontalSpan, ...,
 * NatFreq, SensorGain, ...); PhaseData and XferData hold the comma lists of the frequency
 * response.
 * For the i-th serial asked for, the lookup answers the test values as M<i>_<column>, the
 * frequency response through getSensCalcs(), and every column of the row through getExtras(). On a
 * failure the key Error tells why.
 */
public class EpiDB {
	static final String TABLE = "EpiModules";
	static final String SERIAL = "SerialNumber";

	private Parameters _extras = new Parameters();
	private Parameters _sensCalcs = new Parameters();

	public EpiDB() {
	}

	public Parameters epiModuleLookup(String mdbPath, int serial) {
		return epiModuleLookup(mdbPath, new int[] {serial});
	}

	public Parameters epiModuleLookup(String mdbPath, int[] serials) {
		Parameters result = new Parameters();
		_extras = new Parameters();
		_sensCalcs = new Parameters();
		Database db = null;
		try {
			db = DatabaseBuilder.open(new File(mdbPath));
			Table table = db.getTable(TABLE);
			if (table == null) throw new Exception("no table " + TABLE);
			for (int i = 0; i < serials.length; i++) {
				Map<String, Object> key = Collections.<String, Object>singletonMap(SERIAL, Integer.valueOf(serials[i]));
				Row row = CursorBuilder.findRow(table, key);
				if (row == null) {
					result.setValue("Error", "Module " + serials[i] + " is not in " + mdbPath);
					return result;
				}
				String prefix = "M" + i + "_";
				for (Map.Entry<String, Object> col : row.entrySet()) {
					String value = col.getValue() == null ? "" : col.getValue().toString();
					_extras.setValue(prefix + col.getKey(), value);
					if (col.getKey().equals("PhaseData") || col.getKey().equals("XferData"))
						_sensCalcs.setValue(prefix + col.getKey(), value);
					else if (!col.getKey().equals(SERIAL))
						result.setValue(prefix + col.getKey(), value);
				}
			}
		} catch (Exception e) {
			result.setValue("Error", "Reading " + mdbPath + ": " + e.getMessage());
		} finally {
			try { if (db != null) db.close(); } catch (Exception e) {}
		}
		return result;
	}

	public Parameters getExtras() {
		return _extras;
	}

	public Parameters getSensCalcs() {
		return _sensCalcs;
	}
}
