package kmi.guiutil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A File Filter for a JFileChooser that filters out all files
 * based on the file extension.  A file is accepted if it matches
 * any of the filters.
 *
 */
public class ExtFileFilter extends FileFilter {
	private String[] _extensions     = null;
    public  boolean  _filterDirs     = false;

	/**
	 *Creates an extension filter that filters by all files and directories
	 *with the single extension
	 *@param extension The extension to filter by--e.g., "gif"
	 */
	public ExtFileFilter(String extension) {
		super();
		_extensions = new String[1];
		// Extensions are stored lowercased and accept lowercases the file name, so matching
		// ignores case.
		_extensions[0] = extension.toLowerCase();
	}

	/**
	 * Creates a filter that filters by multiple extensions
	 *@param extensions An array of extensions to filter by--e.g., [gif,jpeg]
	 */
	public ExtFileFilter(String[] extensions) {
		super();
		// A null array or a null element throws NullPointerException here.
		_extensions = new String[extensions.length];
		for(int i=0; i<extensions.length; i++) {
			_extensions[i] = extensions[i].toLowerCase();
		}
	}

	/**
	 * By default, directories are shown.  Set this to
	 * true to filter them out
	 *@param filterDirs Set the property to true to filter out directories
	 *or false (default) to show them
	 */
	public void filterDirectories(boolean filterDirs) {
		_filterDirs = filterDirs;
   	 }

	/**
	 * {@inheritDoc}
	 */
	public boolean accept(File f) {
		// When directories are filtered, a directory is judged by its name ending, like any file.
		if(_filterDirs == false && f.isDirectory()) {
			return true;
		}
		String f1 = f.getName().toLowerCase();
		for(int i=0; i<_extensions.length; i++) {
			// This is a plain suffix match with no dot added: "gif" accepts any name ending in
			// gif.
			if(f1.endsWith(_extensions[i])) {
				return true;
			}
		}
		return false;
	}
	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		// Example: {"gif","jpeg"} gives "gif jpeg Files".
		StringBuffer f = new StringBuffer();
		for(int i=0; i<_extensions.length; i++) {
			f.append(_extensions[i]);
			f.append(" ");
		}
		f.append("Files");
		return f.toString();
	}
}
