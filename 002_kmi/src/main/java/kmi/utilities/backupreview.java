/*
 * Builds a per-user report of backup sessions and their latest completion status from a directory
 * of backup logs, and keeps that status between runs in a history file. The constructor does all
 * the work. It reads the alias list, loads the old history through addSession, then scans each log
 * oldest first and passes every completed backup to addSession, so a newer entry overwrites an
 * older status for the same user and session. The users gathered in the _backups list are then
 * given aliases, sorted, printed and written back to the history file.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import kmi.tools.ExtFilenameFilter;
import kmi.tools.UserMsg;

public class backupreview
{
	public backupreview(String[] args)
	{
		String logdir = null;			// Directory with log files
		String logext = null;			// Extension to use on the log files
		String userlist = null;			// File with list of name -> alias mappings
		String histfile = null;			// File with history from previous runs
		
		// Arguments are positional: log directory, log file extension, alias file, history file.
		// Each later one is read only when the earlier ones are present.
		if (args.length >= 1)
		{
			logdir = args[0];
			if (args.length >= 2)
			{
				logext = args[1];
				if (args.length >= 3)
				{
					userlist = args[2];
					if (args.length >= 4) histfile = args[3];
				}
			}
		}
		if (logdir == null)
		{
			UserMsg.log("* Log directory not specified on command line");
			return;
		}
		if (logext == null)
		{
			UserMsg.log("* Log extension not specified on command line");
			return;
		}
		if (userlist == null)
		{
			UserMsg.log("* Alias file not specified on command line");
			return;
		}
		if (histfile == null)
		{
			UserMsg.log("* History file not specified on command line");
			return;
		}
		ExtFilenameFilter eff = new ExtFilenameFilter(logext);
		File dir1 = new File(logdir);
		// listFiles gives null when the path is not a readable directory, and the next check
		// reports that the same way as finding no matching files.
		File[] files = dir1.listFiles(eff);
		if (files == null || files.length == 0)
		{
			UserMsg.log("* No backup log files were found");
			return;
		}

		// Bubble sort the files by last modified dates
		boolean sorted = false;
		// Sorts oldest first so that later logs are processed last and their statuses win. After
		// each swap the scan restarts from the front, and the loop ends on the first pass that
		// makes no swap.
		while (!sorted)
		{
			sorted = true;
			for (int i=0;i<files.length-1;++i)
			{
				if (files[i].lastModified() > files[i+1].lastModified())
				{
					sorted = false;
					File tmpf = files[i];
					files[i] = files[i+1];
					files[i+1] = tmpf;
					break;
				}
			}
		}
		
		// After sorting, the last file is the newest, and its time is shown as the date of the
		// report.
		long logfiledate = files[files.length-1].lastModified();
		UserMsg.log(new StringBuffer().append("Based on backups of ").append(new Date(logfiledate).toString()).toString());
		UserMsg.log(" ");
		
		// Read in list of user name -> friendly name translations
		aliasCount = 0;
		aliases = null;
		try
		{
			// The alias file is read twice: once to count non-blank lines and size the array, then
			// again to fill it. Entries are used below as "name~alias".
			BufferedReader br0 = new BufferedReader(new FileReader(userlist));
			while (true)
			{
				String buffer = br0.readLine();		// read in a card
				if (buffer == null) break;			// at eof? (whole file read)
				buffer = buffer.trim();
				if (buffer.length() > 0) ++aliasCount;
			}
			br0.close();
			if (aliasCount > 0)
			{
				aliases = new String[aliasCount];
				BufferedReader br1 = new BufferedReader(new FileReader(userlist));
				int acount = 0;
				while (true)
				{
					String buffer = br1.readLine();		// read in a card
					if (buffer == null) break;			// at eof? (whole file read)
					buffer = buffer.trim();
					if (buffer.length() > 0) aliases[acount++] = buffer;
				}
				br1.close();
			}
		}
		catch (IOException alias_e)
		{
			// With no alias file, aliasCount stays 0 and users are shown under their own names.
			UserMsg.log("* No aliases file found");
			UserMsg.log(" ");
		}

		// Read in current backup history
		try
		{
			// History lines have the form user|session|status. Blank lines are skipped, and so are
			// lines that do not split into exactly three non-empty fields, because StringTokenizer
			// drops empty fields: "a||b" yields two tokens and is ignored.
			BufferedReader br = new BufferedReader(new FileReader(histfile));
			while (true)
			{
				String buffer = br.readLine();		// read in a card
				if (buffer == null) break;			// at eof? (whole file read)
				buffer = buffer.trim();
				if (buffer.length() <= 0) continue;
				StringTokenizer st0 = new StringTokenizer(buffer, "|");
				if (st0.countTokens() != 3) continue;
				addSession(st0.nextToken(), st0.nextToken(), st0.nextToken());
			}
			br.close();
		}
		catch (IOException histf_e)
		{
			UserMsg.log("* No backup history file found");
			UserMsg.log(" ");
		}
		// Each log is scanned line by line. A "Server - " line or a UNC "Backup of" path sets the
		// current user, a "Backup of " line sets the current session, and a "Backup completed on "
		// line records that session with the rest of the line as its status.
		for (int ai=0;ai<files.length;++ai)			// Process each file...
		{
			File source = files[ai];
			
			String curName = null;
			String curSession = null;
			
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(source.getPath()));
				while (true)
				{
					String buffer = br.readLine();		// read in a card
					if (buffer == null) break;			// at eof? (whole file read)
					// Drop NUL bytes from the line
					byte[] b0 = buffer.getBytes();
					StringBuffer db = new StringBuffer();
					for (int i0=0;i0<b0.length;++i0)
					{
						// Every other byte becomes one char, so the line is rebuilt byte for byte
						// from its platform-default encoding before trimming.
						if (b0[i0] != 0) db.append((char)b0[i0]);
					}
					String linbuf = db.toString().trim();
					if (linbuf.length() > 0)
					{
						// See if line starts a backup
						if (linbuf.startsWith("Server - "))
						{
							// "Server - " is 9 characters, so the user name is everything after
							// it. Any session still open from the previous server is discarded.
							curName = linbuf.substring(9);
							curSession = null;
						}
						if (linbuf.startsWith("Backup of "))
						{
							// Skips 11 characters, one past the 10-character "Backup of ", then
							// cuts at the first double quote found after the start. For example
							// 'Backup of "C: data"' gives "C: data".
							String tname1 = linbuf.substring(11);
							if (tname1.indexOf('"') > 0) tname1 = tname1.substring(0,tname1.indexOf('"'));
							curSession =tname1.trim();
							// A session given as a UNC path names its own user: "\\srv\share"
							// makes "srv" the current user, replacing the one from any Server
							// line.
							if (curSession.startsWith("\\"))
							{
								StringTokenizer st0 = new StringTokenizer(curSession, "\\");
								while (st0.hasMoreTokens())
								{
									String t0 = st0.nextToken();
									if (t0.length() > 0)
									{
										curName = t0;
										break;
									}
								}
							}
						}
						// A completion line counts only when both a user and a session are known.
						// Clearing curSession afterwards means a second completion line with no
						// new "Backup of" is ignored.
						if (curName != null && curSession != null & linbuf.startsWith("Backup completed on "))
						{
							// "Backup completed on " is 20 characters, and the remainder of the
							// line is stored as the status string.
							String lastSession = linbuf.substring(20);
							addSession(curName, curSession, lastSession);
							curSession = null;
						}
					}
				}
				br.close();
			}
			catch (IOException ioe)
			{
				UserMsg.log(new StringBuffer().append("* ").append(source.getPath()).append(" could not be opened").toString());
				UserMsg.log(" ");
			}
		}
		
		// Make a list of users from the list
		int userCount = 0;
		if (_backups != null)
		{
			User cur = _backups;
			while (cur != null)
			{
				++userCount;
				cur = cur.next;
			}
		}
		
		if (userCount > 0)
		{
			//Map the names from the users to the alias list
			int ncount = 0;
			User[] UserNameList = new User[userCount];
			User cur = _backups;
			while (cur != null)
			{
				// The alias defaults to the raw name. The first "name~alias" entry whose name
				// matches case-insensitively replaces it, and entries that do not split into
				// exactly two parts are ignored.
				cur.alias = cur.name;
				for (int i=0;i<aliasCount;++i)
				{
					StringTokenizer st0 = new StringTokenizer(aliases[i], "~");
					if (st0.countTokens() == 2)
					{
						if (st0.nextToken().equalsIgnoreCase(cur.name))
						{
							cur.alias = st0.nextToken();
							break;
						}
					}
				}
				UserNameList[ncount++]=cur; 
				cur = cur.next;
			}
			
			// Bubble sort the list by alias username
			sorted = false;
			// Orders users by alias with case-sensitive String.compareTo, so uppercase aliases
			// sort before lowercase ones.
			while (!sorted)
			{
				sorted = true;
				for (int i=0;i<UserNameList.length-1;++i)
				{
					if (UserNameList[i].alias.compareTo(UserNameList[i+1].alias)>0)
					{
						sorted = false;
						User tmpGT = UserNameList[i];
						UserNameList[i] = UserNameList[i+1];
						UserNameList[i+1] = tmpGT;
						break;
					}
				}
			}
			
			// Show the user name and session list
			String stemp;
			for (int i=0;i<UserNameList.length;++i)
			{
				// Users whose alias contains "toss" anywhere are left out of the printed report,
				// but they are still written to the history below.
				if (UserNameList[i].alias.indexOf("toss") != -1) continue;
				UserMsg.log(UserNameList[i].alias);
				for (int j=0;j<UserNameList[i].sessionCount;++j)
				{
					// Each session line prints the raw session name. The alias lookup below only
					// decides whether the line is hidden.
					stemp = (new StringBuffer().append("    ").append(UserNameList[i].sessionName[j])).toString();
					// map the stemp
					String aliasStemp = UserNameList[i].sessionName[j];
					for (int k = 0;k<aliasCount;++k)
					{
						StringTokenizer st0 = new StringTokenizer(aliases[k], "~");
						if (st0.countTokens() == 2)
						{
							if (st0.nextToken().equalsIgnoreCase(aliasStemp))
							{
								aliasStemp = st0.nextToken();
								break;
							}
						}
					}
					// The session is hidden when its mapped name contains "toss" at any position
					// after the first character.
					if (aliasStemp.indexOf("toss") > 0) continue;
					while (stemp.length() < 30) stemp += ' ';
					// Session names are padded with spaces to 30 characters so the statuses line
					// up: "    C:" (6 characters) gets 24 spaces, and longer names are not cut.
					UserMsg.log(new StringBuffer().append(stemp).append(UserNameList[i].sessionStatus[j]).toString());
				}
			}
			
			// Write updated backup user history list
			try
			{
				// The history file is rewritten in full with every user and session, using raw
				// names in alias order, so the next run starts from this run's merged state.
				// Nothing is written when no user was found.
				BufferedWriter bw = new BufferedWriter(new FileWriter(histfile));
				for (int i=0;i<UserNameList.length;++i)
				{
					for (int j=0;j<UserNameList[i].sessionCount;++j)
					{
						bw.write(new StringBuffer().append(UserNameList[i].name).append("|").append(UserNameList[i].sessionName[j]).append("|").append(UserNameList[i].sessionStatus[j]).toString());
						bw.newLine();
					}
				}
				bw.close();
			}
			catch (IOException iowrite_e)
			{
				UserMsg.log("* Can't write updated history file");
			}					
		}
	}
	
	/**
	 * Records one user/session/status, creating the user or session as needed. Users match
	 * case-insensitively, and new ones are pushed onto the front of _backups. Sessions match
	 * case-sensitively, and an existing one just gets the new status.
	 */
	private void addSession(String usr, String sess, String status)
	{
		User curGT = null;
		if (_backups != null)
		{
			// Search for the user
			User cur = _backups;
			while (cur != null)
			{
				if (cur.name.equalsIgnoreCase(usr))
				{
					curGT = cur;
					break;
				}
				cur = cur.next;
			}
		}
		else
		{
			_backups = new User();
			_backups.name = usr;
			curGT = _backups;
		}
		// curGT is null here only when a non-empty list had no matching user.
		if (curGT == null)
		{
			curGT = new User();
			curGT.name = usr;
			curGT.next = _backups;
			_backups = curGT;
		}
		// Search for the session
		int fsess = -1;
		int maxn = curGT.sessionCount;
		for (int i=0;i<maxn;++i)
		{
			if (sess.equals(curGT.sessionName[i]))
			{
				fsess = i;
				break;
			}
		}
		if (fsess >= 0)
		{
			// Already have a session entry for this id
			curGT.sessionStatus[fsess] = status;
		}
		else
		{
			// The arrays in User start with room for 80 sessions and grow when full.
			if (maxn >= curGT.sessionName.length)
			{
				// Doubling keeps existing indexes: a user holding 80 sessions moves to arrays of
				// 160 before the 81st is stored at index 80.
				String[] tName = new String[maxn * 2];
				String[] tStatus = new String[maxn * 2];
				System.arraycopy(curGT.sessionName, 0, tName, 0, maxn);
				System.arraycopy(curGT.sessionStatus, 0, tStatus, 0, maxn);
				curGT.sessionName = tName;
				curGT.sessionStatus = tStatus;
			}
			curGT.sessionName[maxn] = sess;
			curGT.sessionStatus[maxn] = status;
			++curGT.sessionCount;
		}
	}
	
	public static void main(String[] args)
	{
		// Only the argument count is checked here; the constructor repeats the per-argument
		// checks.
		if (args.length < 4)
		{
			UserMsg.log("KMI Backup Review v1.0");
			UserMsg.log("Usage: logdir backupreview logextensions aliases history");
			return;
		}
		new backupreview(args);
	}

	/**
	 * Node of the singly linked user list. sessionName and sessionStatus are parallel arrays, and
	 * only their first sessionCount slots are in use.
	 */
	private class User
	{
		public User next;				// Next in a linked list
		public String name;				// User's name
		public String alias;			// User's friendly name
		public int sessionCount = 0;	// Number of sessions
		public String[] sessionName;	// Session name
		public String[] sessionStatus;	// Session status
		
		{
			sessionName = new String[80];
			sessionStatus = new String[80];
		}
		
		User()
		{
			next = null;
		}
	}

	/**
	 * Shared between the constructor and addSession: the head of the user list, plus the alias
	 * lines and their count.
	 */
	User _backups = null;
	int aliasCount = 0;
	String[] aliases = null;
}
