package kmi.rtracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * Main class: takes a single-instance file lock, records or reports the lock owner, reads the
 * product class, then opens the main frame.
 */
public class RTracker
{
	private static FileOutputStream _lockFile;
	private static FileLock _lock;
	private static String _productClass;

	public static void main(String[] args)
	{
		GUI.setAppName("RTracker");
		GUI.setAppVersion("1.9");
		GUI.setCopyright("Copyright (C) Example Instruments Inc. 2006-2014");

		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e)
		{
		}

		ConfigFile cf = new ConfigFile("rtracker.cfg");
		try
		{
			cf.read();
		}
		catch(Exception e)
		{
			GUI.error(e.getMessage());
		}

		// Falls back to "Rock" when the key is absent or the config read failed. Read before init,
		// whose list reader names the keys after the product class.
		_productClass = cf.getValue("ProductClass", "Rock");

		try
		{
			// lock db
			_lockFile = new FileOutputStream("lock.cfg");
			// tryLock returns null when another process holds the lock. The stream and lock are
			// kept in static fields so the lock stays held until exitApp.
			_lock = _lockFile.getChannel().tryLock();
			// update lock file
			ConfigFile cllf = new ConfigFile("owner.cfg");
			if(_lock == null)
			{
				cllf.read();
				String lockedBy = cllf.getValue("Owner", "Unknown");
				GUI.warning("The program locked by: " + lockedBy);
			}
			else
				cllf.setValue("Owner", System.getProperty("user.name"));

			// Init RTracker class
			RTrackerOps.init();
		}
		catch(IOException ioe)
		{
			GUI.error(ioe.getMessage());
		}


		// The frame receives true when this process does not hold the lock, including when opening
		// lock.cfg threw.
		new RTrackerFrame(_lock == null).show();
	}

	public static String productClass()
	{
		return _productClass;
	}

	public static void exitApp()
	{
		// The stream is closed first, which releases the lock, and only the owner deletes the lock
		// files.
		if(_lockFile != null)
		{
			try
			{
				_lockFile.close();
			}
			catch(IOException ioe)
			{
			}
		}
		if(_lock != null)
		{
			new File("owner.cfg").delete();
			new File("lock.cfg").delete();
		}
		System.exit(0);
	}

}
