/*
 * Asks for a file starting from the user's home folder, then for a release date and an
 * identification string, and passes all three to FileUtil.crcSet, showing any error text it
 * returns. Cancelling any prompt ends without calling it.
 */
package kmi.utilities;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.tools.FileUtil;

public class ConfigCRC {
	public ConfigCRC(String[] args) {
		String cwd = System.getProperty("user.home");

		JFileChooser fc = new JFileChooser(cwd);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle("Open config file to be CRC'd (v1.0)");
		int returnVal = fc.showOpenDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String filename = fc.getSelectedFile().getPath();

			String reldate = GUI.getString("Use this form: YYYY/MM/DD", "Release date");
			if (reldate == null) return;
			String id = GUI.getString("Version information", "Identification");
			if (id == null) return;
			
			String err = FileUtil.crcSet(filename, reldate, id);
			if (err != null) {
				GUI.error(err);
			}
		}
	}

	public static void main(String[] args) {
		new ConfigCRC(args);
	}
}
