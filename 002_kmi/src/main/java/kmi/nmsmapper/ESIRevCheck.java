/*
 * Checks part records read from standard input against drawing files found by scanning fixed
 * directory trees, and prints one line for each record whose file is absent, duplicated, at
 * another revision or still writable. The constructor does all the work: it reads the switches and
 * scans the trees twice, first only counting entries to size flist, plist, flags and dlist, then
 * filling them. weirdList adds the entries from specialdwg.txt, and files inside per-part folders
 * are renamed after the folder; then each input record is parsed and handed to processPN.
 * processPN, pdfCheck and asciipcbCheck run in that order over the shared arrays, return a code
 * and leave their reason in fileErr. With -history it instead compares the input with a saved
 * snapshot and reports records that vanished or went back in revision.
 */
package kmi.nmsmapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import kmi.tools.FileUtil;

public class ESIRevCheck {
	
	/**
	 * File extensions that processPN accepts as a drawing for a part. The entry at index PDFHACK
	 * is swapped on each call between ".nofetch" and ".pdf", so ".pdf" counts as a drawing only
	 * for ENGRPT and PROJ records.
	 */
	String[] dwgTypes = {".abl", ".ddb", ".doc", ".docx", ".dsn", ".dwg", ".jed", ".pcb", ".w51", ".w61", ".zip", ".s01", ".txt", ".xls", ".xlsx", ".wp", ".brd", ".ai", ".ppt", ".pptx", ".ipt", ".idw", ".max", ".nofetch"};
	
	/**
	 * Index into dwgTypes of the swappable last entry; it must stay equal to the position of
	 * ".nofetch" in that array.
	 */
	static final int PDFHACK = 23;
	
	/**
	 * Extensions buildList keeps while scanning. The list matches dwgTypes except that ".pdf"
	 * fills the last slot, so PDFs are collected for pdfCheck even when processPN does not treat
	 * them as drawings.
	 */
	String[] dwgScan = {".abl", ".ddb", ".doc", ".docx", ".dsn", ".dwg", ".jed", ".pcb", ".w51", ".w61", ".zip", ".s01", ".txt", ".xls", ".xlsx", ".wp", ".brd", ".ai", ".ppt", ".pptx", ".ipt", ".idw", ".max", ".pdf"};
	
	/**
	 * Reason text for the latest result of processPN, pdfCheck or asciipcbCheck; the constructor
	 * prints it next to a failing record.
	 */
	String   fileErr = "";
	/**
	 * Parallel arrays indexed 0..fcnt-1: flist holds lowercased file names, later renamed or set
	 * to null by the folder-name passes; plist holds the directory each came from; flags marks
	 * WEIRD entries.
	 */
	String[] flist = null;
	String[] plist = null;
	/**
	 * Directory paths written by buildList in its filling pass, sized by dcnt from the counting
	 * pass.
	 */
	String[] dlist = null;
	int[]    flags = null;
	/**
	 * Counters that size the arrays after the counting pass, then are reset to zero and reused as
	 * write positions in the filling pass.
	 */
	int      fcnt = 0;
	int      dcnt = 0;
	int      mcnt = 0;

	/**
	 * Root selection switches; each sets limited, which restricts both scan passes to the chosen
	 * roots and makes processPN ignore a record with no candidate file instead of reporting it.
	 */
	boolean  protel = false;
	boolean  futurenet = false;
	boolean  orcad = false;
	boolean  orcad_layout = false;
	boolean  inventor = false;
	boolean  allegro = false;
	boolean  altium = false;
	boolean  tango = false;
	boolean  iso = false;
	boolean  engrpt = false;
	boolean  project = false;
	boolean  acad = false;
	boolean  k300 = false;
	boolean  abel = false;
	boolean  atps = false;
	boolean  title = false;
	/**
	 * Switches that do not set limited: pdfcheck enables pdfCheck, asciipcb enables asciipcbCheck,
	 * missing suppresses every failure code except -1, and history switches to the snapshot
	 * comparison.
	 */
	boolean  pdfcheck = false;
	boolean  asciipcb = false;
	boolean  limited = false;
	boolean  missing = false;
	boolean  history = false;
	
	/**
	 * Value stored in flags for entries added by weirdList; processPN lets such entries pass the
	 * duplicate and read-only checks.
	 */
	static final int WEIRD = 0x0001;
	
	/**
	 * One parsed record as used by the history comparison; the revision is normalized so that old
	 * and new records compare on the same footing.
	 */
	private class drawingToken{
		String _number;
		String _description;
		String _unit;
		String _rev;
		String _size;
		
		public drawingToken(String[] s){
			_number = s[0];
			_description = s[1];
			_unit = s[2];
			_rev = s[3].toUpperCase();
			// Blank, four-space and "---" revisions all become "----", which the two-character cut
			// below shortens to "--".
			if (_rev.length() == 0 || _rev.equals("    ") || _rev.equals("---")){
				_rev = "----";
			}
			// For units other than FW and SW, a revision starting with a digit gets an X prefix
			// and is cut to two characters: "12" becomes "X12" and then "X1", while "AB" stays
			// "AB". FW and SW revisions are kept whole.
			if (!(_unit.equals("FW") || _unit.equals("SW"))){
				if ((_rev.charAt(0) >= '1') && (_rev.charAt(0) <= '9')){
					_rev = "X" + _rev;
				}
				if (_rev.length() > 2){
					_rev = _rev.substring(0, 2);
				}
			}
			_size = s[4];
		}
	};
	
	public ESIRevCheck(String[] args){
		
		// Switches match case-insensitively, may come in any order, and unrecognized ones are
		// ignored.
		if (args.length > 0){
			for (int i = 0; i < args.length; i++){
				if (args[i].equalsIgnoreCase("-protel")){
					protel = true;
					limited = true;
				}
				if (args[i].equalsIgnoreCase("-futurenet")){
					futurenet = true;
					limited = true;
				}
				if (args[i].equalsIgnoreCase("-altium")){
					altium = true;
					limited = true;
				}
				if (args[i].equalsIgnoreCase("-orcad")){
					orcad = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-orcad_layout")){
					orcad_layout = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-allegro")){
					allegro = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-tango")){
					tango = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-iso")){
					iso = true;
					limited = true;
				}
				if (args[i].equalsIgnoreCase("-engrpt")){
					engrpt = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-project")){
					project = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-acad")){
					acad = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-inventor")){
					inventor = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-abel")){
					abel = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-atps")){
					atps = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-300000")){
					k300 = true;
					limited = true;
				}	
				if (args[i].equalsIgnoreCase("-title")){
					title = true;
					limited = true;
				}	

				if (args[i].equalsIgnoreCase("-pdf")){
					pdfcheck = true;
				}	

				if (args[i].equalsIgnoreCase("-asciipcb")){
					asciipcb = true;
				}	

				if (args[i].equalsIgnoreCase("-missing")){
					missing = true;
				}	
				
				if (args[i].equalsIgnoreCase("-history")){
					history = true;
				}	
				
			}
		}
		
		// The same reader serves the history mode and the main check; the history mode returns
		// before the main check runs.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		
		String line;
		// Fields of the current line. A record is used only when exactly five fields were found,
		// taken in drawingToken's order: number, description, unit, revision and size.
		String[] tokens = new String[16];
		StringTokenizer st;
		int i;
		int inquotes;
		int talready;
		int tcnt;
		String tbuild;
		int firstline;
		int russ;
		
		// Number and raw revision of the last accepted main record, used to check the "-PL"
		// records that follow it.
		String lastnum = "";
		String lastrev = "";
		
		int tcount = 0;
		int ecount = 0;
		
		firstline = 1;
		
		try {
		// first pass only counts entries so the arrays can be sized
		if (limited){
			// Each root here must match its counterpart in the filling pass below in path, spec
			// and depth, since the arrays written there are sized from these counts.
			if (protel){
				buildList("N:\\dwg\\Protel", null, 2, false);
			}
			if (futurenet){
				buildList("N:\\dwg\\Futurenet", null, 2, false);
			}
			if (altium){
				buildList("N:\\dwg\\Altium", null, 2, false);
			}
			if (tango){
				buildList("N:\\dwg\\Tango-Accel EDA", null, 2, false);
			}
			if (orcad){
				buildList("N:\\dwg\\Orcad", null, 2, false);
			}
			if (allegro){
				buildList("N:\\dwg\\Allegro", null, 2, false);
			}
			if (orcad_layout){
				buildList("N:\\dwg\\Orcad_Layout", null, 2, false);
			}
			if (acad){
				buildList("N:\\dwg\\Acad", null, 3, false);
			}	
			if (inventor){
				buildList("N:\\dwg\\Inventor", null, 3, false);
			}	
			if (abel){
				buildList("N:\\dwg\\Abel", null, 2, false);
			}	
			if (atps){
				buildList("N:\\dwg\\ATPs", null, 5, false);
			}	
			if (k300){
				buildList("N:\\dwg\\300000", null, 5, false);
			}	
			if (iso){
				buildList("\\\\srv-filesrv\\Vol1\\document\\current", null, 3, false);
			}	
			if (engrpt){
				buildList("N:\\dwg\\eng_rpts", "ENGRPT", 3, false);
			}	
			if (project){
				buildList("K:\\Completed Projects", "PROJ", 2, false);
			}	
		}
		else {
		// compare the current records on stdin against a week-old snapshot
		if (history){
			// history.ttx is replaced by a copy of lastrun.ttx when lastrun.ttx is more than seven
			// days old (7*24*60*60*1000 = 604,800,000 ms), and is created from it when missing;
			// otherwise the existing snapshot is kept.
			if (new File ("C:\\temp\\lastrun.ttx").exists()){
				if (new File ("C:\\temp\\lastrun.ttx").lastModified() < (System.currentTimeMillis() - (7*24*60*60*1000))){
					new File ("C:\\temp\\history.ttx").delete();
				}
				if (!new File ("C:\\temp\\history.ttx").exists()){
					FileUtil.copy ("C:\\temp\\lastrun.ttx", "C:\\temp\\history.ttx");
				}
			}
			// Without a snapshot there is nothing to compare, so the constructor ends before any
			// directory scan.
			if (!new File ("C:\\temp\\history.ttx").exists()){
				System.out.println("There is no history to compare.");
				System.out.println("");
				return;
			}
			
			ArrayList current = new ArrayList();
			while (true){
				line = br.readLine();
				if (line == null){
					break;
				}
				// Tokenizing on the quote with delimiters returned yields quotes, quoted text and
				// the gaps between fields. inquotes toggles at each quote, and a closing quote
				// stores the text gathered since the opening one. talready records whether
				// whitespace followed the last field, so an opening quote right after a closing
				// one, as in "A""B", is cancelled and B is dropped. An empty pair "" stores an
				// empty field.
				st = new StringTokenizer(line, "\"", true);
				inquotes = 0;
				talready = 1;
				tcnt = 0;
				tbuild = "";
				while (st.hasMoreTokens()){
					String t = st.nextToken();
					if (t.equals("\"")){
						if (inquotes == 0){
							inquotes = 1;
						}
						else {
							inquotes = 0;
						}
						if (inquotes == 1){
							tbuild = "";
							if (talready == 0){
								inquotes = 0;
							}
						}
						else {
							tokens[tcnt++] = tbuild;
							talready = 0;
						}
					}
					else {
						if (inquotes == 1){
							tbuild = t;
						}
						else {
							if (t.length() > 0){
								if (t.charAt(0) == ' ' || t.charAt(0) == '\t'){
									talready = 1;
								}
							}
						}	
					}
				}
				// Lines with any other field count are skipped; drawingToken reads s[0]..s[4] from
				// the reused tokens array.
				if (tcnt == 5){
					drawingToken dt = new drawingToken(tokens);
					current.add(dt);
				}
			}
			
			
			// The snapshot uses the same quoted format and is parsed by the same state machine.
			BufferedReader fr = new BufferedReader(new FileReader("C:\\temp\\history.ttx"));
			ArrayList prior = new ArrayList();
			try {
			
			while (true){
				line = fr.readLine();
				if (line == null){
					break;
				}
				st = new StringTokenizer(line, "\"", true);
				inquotes = 0;
				talready = 1;
				tcnt = 0;
				tbuild = "";
				while (st.hasMoreTokens()){
					String t = st.nextToken();
					if (t.equals("\"")){
						if (inquotes == 0){
							inquotes = 1;
						}
						else {
							inquotes = 0;
						}
						if (inquotes == 1){
							tbuild = "";
							if (talready == 0){
								inquotes = 0;
							}
						}
						else {
							tokens[tcnt++] = tbuild;
							talready = 0;
						}
					}
					else {
						if (inquotes == 1){
							tbuild = t;
						}
						else {
							if (t.length() > 0){
								if (t.charAt(0) == ' ' || t.charAt(0) == '\t'){
									talready = 1;
								}
							}
						}	
					}
				}
				if (tcnt == 5){
					drawingToken dt = new drawingToken(tokens);
					prior.add(dt);
				}
			}
			}
			finally {
				fr.close();
			}
			
			drawingToken cit;
			drawingToken pit;
			
			int anydiffs = 0;
			// Each snapshot record pairs with the first current record of the same number.
			// Removing that match afterwards lets a repeated number pair with its next occurrence.
			for (i = 0; i < prior.size(); i++){
				pit = (drawingToken)prior.get(i);
				int cmatch = -1;
				cit = null;
				for (int j = 0; j < current.size(); j++){
					cit = (drawingToken)current.get(j);
					if (pit._number.equals(cit._number)){
						cmatch = j;
						break;
					}
				}
				
				boolean sanity = false;
				
				// Back-rev rules on two-character revisions: two numeric ("X") revisions compare
				// as strings, so "X3" before and "X2" now is flagged. A blank earlier revision
				// "--" is never flagged. A letter before and numeric now is flagged, and numeric
				// before and letter now is not. Two letter revisions compare as strings, so "C" to
				// "B" is flagged, and so is "B" to "--" because '-' sorts before letters.
				if (cmatch >= 0){
					if (pit._rev.startsWith("X") && cit._rev.startsWith("X")){
						if (pit._rev.compareTo(cit._rev) > 0){
							sanity = true;
						}
					}
					else {
						if (!(pit._rev.equals("--"))){
							if (pit._rev.startsWith("X") || cit._rev.startsWith("X")){
								if (cit._rev.startsWith("X")){
									sanity = true;
								}
							}
							else {
								if (pit._rev.compareTo(cit._rev) > 0){
									sanity = true;
								}
							}
						}
					}
					current.remove(cmatch);
				}
				else {
					// Current records absent from the snapshot are not reported; only numbers that
					// disappeared are.
					System.out.println(pit._number + " is not listed in the current database info");
					System.out.println("    " + pit._description + " (" + pit._unit + ")");
					anydiffs = 1;
				}
				if (sanity){
					System.out.println(pit._number + " back-revved - was " + pit._rev + " now " + cit._rev);
					System.out.println("    " + pit._description + " (" + pit._unit + ")");
					anydiffs = 1;
				}
			}
			// anydiffs stays 0 only when no record was missing or back-revved.
			if (anydiffs == 0){
				System.out.println("Clean.");
			}

			System.out.println("");
			
			return;
		}
	

		// the last argument limits how deep each tree is scanned
		buildList("N:\\dwg\\Protel", null, 2, false);
		// Depth 2 takes files of the root and of its direct subfolders, and each extra level goes
		// one folder deeper. The ENGRPT and PROJ roots keep only names whose uppercase form starts
		// with that text.
		buildList("N:\\dwg\\Futurenet", null, 2, false);
		buildList("N:\\dwg\\Altium", null, 2, false);
		buildList("N:\\dwg\\Tango-Accel EDA", null, 2, false);
		buildList("N:\\dwg\\Orcad", null, 2, false);
		buildList("N:\\dwg\\Allegro", null, 2, false);
		buildList("N:\\dwg\\Orcad_Layout", null, 2, false);
		buildList("N:\\dwg\\Acad", null, 3, false);
		buildList("N:\\dwg\\Inventor", null, 3, false);
		buildList("N:\\dwg\\Abel", null, 2, false);
		buildList("N:\\dwg\\ATPs", null, 5, false);
		buildList("N:\\dwg\\300000", null, 5, false);
		buildList("\\\\srv-filesrv\\Vol1\\document\\current", null, 3, false);
		buildList("N:\\dwg\\eng_rpts", "ENGRPT", 3, false);
		buildList("K:\\Completed Projects", "PROJ", 2, false);

		// the Other Formats area is included in the scan
		buildList("N:\\dwg\\Other Formats", null, 3, false);
		}
		
		// Entries from specialdwg.txt are counted after the scanned ones and, in the filling pass,
		// appended after them.
		weirdList(false);
		
		// The arrays are sized from the counts, and the counters then restart at zero to serve as
		// write positions.
		flist = new String[fcnt];
		plist = new String[fcnt];
		flags = new int[fcnt];

		dlist = new String[dcnt];
	
		dcnt = 0;
		fcnt = 0;

		// second pass fills the arrays
		if (limited){
			if (protel){
				buildList("N:\\dwg\\Protel", null, 2, true);
			}
			if (futurenet){
				buildList("N:\\dwg\\Futurenet", null, 2, true);
			}
			if (altium){
				buildList("N:\\dwg\\Altium", null, 2, true);
			}
			if (tango){
				buildList("N:\\dwg\\Tango-Accel EDA", null, 2, true);
			}
			if (orcad){
				buildList("N:\\dwg\\Orcad", null, 2, true);
			}
			if (allegro){
				buildList("N:\\dwg\\Allegro", null, 2, true);
			}
			if (orcad_layout){
				buildList("N:\\dwg\\Orcad_Layout", null, 2, true);
			}
			if (acad){
				buildList("N:\\dwg\\Acad", null, 3, true);
			}	
			if (inventor){
				buildList("N:\\dwg\\Inventor", null, 3, true);
			}	
			if (abel){
				buildList("N:\\dwg\\Abel", null, 2, true);
			}	
			if (atps){
				buildList("N:\\dwg\\ATPs", null, 5, true);
			}	
			if (k300){
				buildList("N:\\dwg\\300000", null, 5, true);
			}	
			if (iso){
				buildList("\\\\srv-filesrv\\Vol1\\document\\current", null, 3, true);
			}	
			if (engrpt){
				buildList("N:\\dwg\\eng_rpts", "ENGRPT", 3, true);
			}	
			if (project){
				buildList("K:\\Completed Projects", "PROJ", 2, true);
			}	
		}
		else {
		// the last argument limits how deep each tree is scanned
		buildList("N:\\dwg\\Protel", null, 2, true);
		buildList("N:\\dwg\\Futurenet", null, 2, true);
		buildList("N:\\dwg\\Altium", null, 2, true);
		buildList("N:\\dwg\\Tango-Accel EDA", null, 2, true);
		buildList("N:\\dwg\\Orcad", null, 2, true);
		buildList("N:\\dwg\\Allegro", null, 2, true);
		buildList("N:\\dwg\\Orcad_Layout", null, 2, true);
		buildList("N:\\dwg\\Acad", null, 3, true);
		buildList("N:\\dwg\\Inventor", null, 3, true);
		buildList("N:\\dwg\\Abel", null, 2, true);
		buildList("N:\\dwg\\ATPs", null, 5, true);
		buildList("N:\\dwg\\300000", null, 5, true);
		buildList("\\\\srv-filesrv\\Vol1\\document\\current", null, 3, true);
		buildList("N:\\dwg\\eng_rpts", "ENGRPT", 3, true);
		buildList("K:\\Completed Projects", "PROJ", 2, true);

		// the Other Formats area is included in the scan
		buildList("N:\\dwg\\Other Formats", null, 3, true);
		}
		
		weirdList(true);
		
		// deal with Futurenet name osmosis
		for (i = 0; i < fcnt; i++){
			// In a Futurenet folder, the first .dwg entry is renamed to the path after
			// "\Futurenet\" (11 characters) plus ".dwg", so a folder "\Futurenet\123456b" yields
			// "123456b.dwg". The folder's later .dwg entries become null. Files directly in the
			// root are untouched, since their path has no trailing backslash.
			String fn = flist[i];
			String dn = plist[i];
			int index = dn.indexOf("\\Futurenet\\");
			if (fn != null && index >= 0 && fn.endsWith(".dwg")){
				flist[i] = dn.substring(index+11) + ".dwg";
				int j;
				for (j = i+1; j < fcnt; j++){
					if (flist[j] != null && dn.equals(plist[j]) && flist[j].endsWith(".dwg")){
						flist[j] = null;
					}
				}
			}
		}	

		// deal with Altium name osmosis
		for (i = 0; i < fcnt; i++){
			String fn = flist[i];
			String dn = plist[i];
			// The last backslash sits at index+7, right after "\Altium", only for a folder one
			// level below the root. The first entry of such a folder, of any type, is renamed to
			// the folder name plus ".dwg", and every other entry whose path starts with that
			// folder path becomes null.
			int index = dn.indexOf("\\Altium\\");
			if (fn != null && index >= 0){
				int j = dn.lastIndexOf("\\");
				if (j == (index + 7)){
					flist[i] = dn.substring(j+1) + ".dwg";
					for (j = 0; j < fcnt; j++){
						if (j != i && flist[j] != null && plist[j].startsWith(dn)){
							flist[j] = null;
						}
					}
				}
			}
		}	
		
		// deal with Acad name osmosis
		for (i = 0; i < fcnt; i++){
			String fn = flist[i];
			String dn = plist[i];
			// "\Acad\" is 6 characters, so j >= index+6 holds only for a folder at least two
			// levels below the root: "Acad\x\123456b" qualifies, but "Acad\123456b" does not. The
			// first .dwg and, separately, the first .pdf then take the folder name, and later
			// entries with the same extension become null.
			int index = dn.indexOf("\\Acad\\");
			if (fn != null && index >= 0 && fn.endsWith(".dwg")){
				int j = dn.lastIndexOf("\\");
				if (j >= (index + 6)){
					flist[i] = dn.substring(j+1) + ".dwg";
					j = i+1;
					for (j = i+1; j < fcnt; j++){
						if (flist[j] != null && dn.equals(plist[j]) && flist[j].endsWith(".dwg")){
							flist[j] = null;
						}
					}
				}
			}
			if (fn != null && index >= 0 && fn.endsWith(".pdf")){
				int j = dn.lastIndexOf("\\");
				if (j >= (index + 6)){
					flist[i] = dn.substring(j+1) + ".pdf";
					j = i+1;
					for (j = i+1; j < fcnt; j++){
						if (flist[j] != null && dn.equals(plist[j]) && flist[j].endsWith(".pdf")){
							flist[j] = null;
						}
					}
				}
			}
		}	
		
		// deal with Inventor name osmosis
		for (i = 0; i < fcnt; i++){
			String fn = flist[i];
			String dn = plist[i];
			// The same rule applies with "\Inventor\" (10 characters), but the renamed entry keeps
			// .idw or .ipt and only later entries of that same extension are nulled. A .idw and a
			// .ipt in one folder therefore both survive.
			int index = dn.indexOf("\\Inventor\\");
			if (fn != null && index >= 0 && (fn.endsWith(".idw") || fn.endsWith(".ipt"))){
				int j = dn.lastIndexOf("\\");
				if (j >= (index + 10)){
					String ixxx = ".idw";
					if (fn.endsWith(".ipt")){
						ixxx = ".ipt";
					}
					flist[i] = dn.substring(j+1) + ixxx;
					j = i+1;
					for (j = i+1; j < fcnt; j++){
						if (flist[j] != null && dn.equals(plist[j]) && flist[j].endsWith(ixxx)){
							flist[j] = null;
						}
					}
				}
			}
			if (fn != null && index >= 0 && fn.endsWith(".pdf")){
				int j = dn.lastIndexOf("\\");
				if (j >= (index + 10)){
					flist[i] = dn.substring(j+1) + ".pdf";
					j = i+1;
					for (j = i+1; j < fcnt; j++){
						if (flist[j] != null && dn.equals(plist[j]) && flist[j].endsWith(".pdf")){
							flist[j] = null;
						}
					}
				}
			}
		}	
		
		while (true){
			line = br.readLine();
			if (line == null){
				break;
			}
			
			st = new StringTokenizer(line, "\"", true);
			// While firstline is 1, a line with no quote marks is taken as the heading, and its
			// text is printed with -title. It yields no fields, so it is not processed as a
			// record.
			if (firstline == 1 && st.countTokens() == 1){
				if (title){
					System.out.println("Processing ESI records as of " + st.nextToken());
					System.out.println("");
				}
				firstline = 0;
			}
			inquotes = 0;
			talready = 1;
			tcnt = 0;
			tbuild = "";
			while (st.hasMoreTokens()){
				String t = st.nextToken();
				if (t.equals("\"")){
					if (inquotes == 0){
						inquotes = 1;
					}
					else {
						inquotes = 0;
					}
					if (inquotes == 1){
						tbuild = "";
						if (talready == 0){
							inquotes = 0;
						}
					}
					else {
						tokens[tcnt++] = tbuild;
						talready = 0;
					}
				}
				else {
					if (inquotes == 1){
						tbuild = t;
					}
					else {
						if (t.length() > 0){
							if (t.charAt(0) == ' ' || t.charAt(0) == '\t'){
								talready = 1;
							}
						}
					}	
					
				}
			}
			russ = 0;
			if (tcnt == 5){
				int atpflg = 0;
				// A ten-character number ending "-ATP" is cut to its six-character base; atpflg
				// then keeps it from replacing lastnum and lastrev.
				if (tokens[0].length() == 10 && tokens[0].endsWith("-ATP")){
					tokens[0] = tokens[0].substring(0,6);
					atpflg = 1;
				}
				// A number of 8 to 11 characters with '-' at index 6 and only digits after it is
				// cut to its base, so "123456-01" becomes "123456" and is checked against the base
				// part's files.
				if (tokens[0].length() > 7 && tokens[0].length() <= 11){
					if (tokens[0].charAt(6) == '-'){
						boolean suffix = true;
						int w;
						for (w = 7; w < tokens[0].length(); w++){
							if (tokens[0].charAt(w) < '0' || tokens[0].charAt(w) > '9'){
								suffix = false;
								break;
							}
						}
						if (suffix){
							tokens[0] = tokens[0].substring(0,6);
						}
					}
				}
				// Numbers still not six characters long are never checked for files, except
				// ENGRPT, PROJ and F-prefixed ones not ending "-PL". Only a "-PL" number starting
				// with the last main number is compared with that number's revision and counted in
				// tcount, and every such record ends with continue.
				if (tokens[0].length() != 6 && !(tokens[0].startsWith("ENGRPT") || tokens[0].startsWith("PROJ") || (tokens[0].startsWith("F") && !tokens[0].endsWith("-PL")))){
					if (tokens[0].equals("110145TP1-PL")){
						russ = 1;
					}
					if (lastnum.length() > 0 && tokens[0].startsWith(lastnum) && russ == 0 && tokens[0].endsWith("-PL")){
						tcount++;
						if (lastrev.length() == 0 ||
							lastrev.equals("    ") ||
							lastrev.equals("---")){
							lastrev = "----";
						}
						if (tokens[3].length() == 0 ||
							tokens[3].equals("    ") ||
							tokens[3].equals("---")){
							tokens[3] = "----";
						}
						// Two blank revisions agree, so no comparison is made.
						if (lastrev.equals("----") &&
							tokens[3].equals("----")){
							continue;
						}
						// Pads lastrev and a copy of the rev with '-' to 4 chars, e.g. "B" becomes "B---",
						// so their charAt(1) exists.
						while (lastrev.length() < 4){
							lastrev = lastrev + "-";
						}
						String plrev = tokens[3];
						while (plrev.length() < 4){
							plrev = plrev + "-";
						}
						// Only the first two characters count. "B" (padded "B---") against "B1"
						// ("B1--") differs in the second character and is reported NG, while "AB"
						// against "ABC" matches.
						if (lastrev.charAt(0) != plrev.charAt(0) || lastrev.charAt(1) != plrev.charAt(1)){
							// The NG line is printed in a full run or with -title, and never with
							// -missing.
							if (title || !limited){
								if (!missing){
									System.out.println(tokens[0] + " NG: \"" + lastrev + "\" vs \"" + tokens[3] + "\"");
									ecount++;
								}
							}
						}
					}
					continue;
				}
				
				boolean valid = true;
				// A main number must start with six digits unless it begins with ENGRPT, PROJ or
				// F, and FW and SW units are never checked.
				if (!(tokens[0].startsWith("ENGRPT") || tokens[0].startsWith("PROJ") || tokens[0].startsWith("F"))){
					for (i = 0; i < 6; i++){
						if (tokens[0].charAt(i) < '0' || tokens[0].charAt(i) > '9'){
							valid = false;
							break;
						}
					}
				}
				if (tokens[2].equals("FW") || tokens[2].equals("SW")){
					valid = false;
				}
				if (valid){
					tcount++;
					// lastnum and lastrev take the revision before the normalization below, so the
					// "-PL" check sees the record's own spelling.
					if (atpflg == 0){
						lastnum = tokens[0];
						lastrev = tokens[3];
					}
					// Unlike drawingToken, a digit-first revision here becomes "X" plus the
					// revision cut to four characters in total: "12" becomes "X12" and "1234"
					// becomes "X123".
					if (tokens[3].length() == 0 ||
					    tokens[3].equals("    ") ||
					    tokens[3].equals("---")){
						tokens[3] = "----";
					}
					if (tokens[3].charAt(0) >= '1' && tokens[3].charAt(0) <= '9'){
						tokens[3] = "X" + tokens[3];
						if (tokens[3].length() > 4){
							tokens[3] = tokens[3].substring(0, 4);
						}
					}
					// Codes -2 to -6 are suppressed with -missing, while -1 is always reported;
					// numbers starting with '8' are never reported, and 0 means nothing to report.
					switch(processPN(tokens[0], tokens[3], tokens[2], tokens[4])){
					case    -2:
					case    -3:
					case    -4:
					case    -5:
					case    -6:
						if (missing){
							break;
						}
						// fall through: report like a missing file
					case    -1:
						if (!tokens[0].startsWith("8")){
							System.out.println(tokens[0] + ", Rev " + tokens[3] + ", " + fileErr);
							System.out.println("    " + tokens[1] + " (" + tokens[2] + ")");
							ecount++;
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
		// ecount counts printed problems; tcount counts checked main and "-PL" records.
		if (ecount > 0){
			System.out.println("Done. " + ecount + " bad out of " + tcount + " ESI entries");
		}
		else {
			System.out.println("Clean.");
		}
			
		System.out.println("");
		}
		catch(IOException e){
			System.out.println("I/O Error.");
		}
	}
	
	/**
	 * Finds the scanned entries for one number and revision, returning 0 when there is nothing to
	 * report or a negative code with fileErr set: -1 not found, -2 duplicates, -3 writable, -4 one
	 * wrong revision, -5 ATP file outside the ATPs tree, -6 several wrong revisions. A read-only
	 * or WEIRD match passes on to pdfCheck, which may go on to asciipcbCheck.
	 */
	int processPN(String pn, String rev, String unk, String size){
		
		boolean esiind = false;
		
		if (pn.startsWith("ENGRPT") || pn.startsWith("PROJ")){
			esiind = true;
		}
		
		if (esiind){
			dwgTypes[PDFHACK] = ".pdf";
		}
		else {
			dwgTypes[PDFHACK] = ".nofetch";
		}
		
		fileErr = "";
		int typeLim = dwgTypes.length;
		// The revision is lowercased and cut at the first space and first '-', so "----" becomes
		// "" and "B---" becomes "b"; the number is cut at its first '-'. Scanned names are
		// lowercase, so ENGRPT, PROJ and F numbers are compared against the uppercased name.
		rev = rev.toLowerCase();
		int i = rev.indexOf(" ");
		if (i >= 0){
			rev = rev.substring(0, i);
		}
		i = rev.indexOf("-");
		if (i >= 0){
			rev = rev.substring(0, i);
		}
		i = pn.indexOf("-");
		if (i >= 0){
			pn = pn.substring(0, i);
		}
		
		int duplines = 0;
		
		int pass1 = -1;
		
		// freqs counts candidates per drawing type, and a second file of one type raises duplines:
		// "123456a.dwg" and "123456b.dwg" give freqs 2 and duplines 1.
		int[] freqs = new int[typeLim];
		for (i = 0; i < fcnt; i++){
			String thisFile = flist[i];
			String thisPath = plist[i];
			if (thisFile == null){
				continue;
			}
			if (!(thisFile.startsWith(pn) || 
				 (esiind && thisFile.toUpperCase().startsWith(pn)) || 
				 (thisFile.toUpperCase().startsWith("F") &&
				thisFile.toUpperCase().startsWith(pn)))){
				continue;
			}
			for (int j = 0; j < typeLim; j++){
				// Index files named number+"ix"+type and "-ascii.pcb" files are never candidates.
				if (thisFile.endsWith(dwgTypes[j]) &&
					!thisFile.equals(pn + "ix" + dwgTypes[j]) &&
					!thisFile.endsWith("-ascii.pcb")){
					// For AT and ST units, a candidate outside an "\ATPs\" path fails at once with
					// -5; for other units, candidates inside one are skipped.
					if ((unk.equals("AT") || unk.equals("ST")) && thisPath.indexOf("\\ATPs\\") < 0){
						fileErr = "ATP file, probably located in wrong directory";
						return -5;
					}
					if (!(unk.equals("AT") || unk.equals("ST")) && thisPath.indexOf("\\ATPs\\") > 0){
						continue;
					}
					// Text from the first '-' or '_' at or past the number's length is dropped
					// before matching, so "123456b-old.dwg" is compared as "123456b.dwg"; flist
					// itself is unchanged.
					if (thisFile.indexOf('-') >= pn.length()){
						int k = thisFile.indexOf('-');
						thisFile = thisFile.substring(0, k) + dwgTypes[j];
					}
					if (thisFile.indexOf('_') >= pn.length()){
						int k = thisFile.indexOf('_');
						thisFile = thisFile.substring(0, k) + dwgTypes[j];
					}
					freqs[j]++;
					if (freqs[j] > 1){
						duplines++;
					}
					// A candidate matches as number+revision, as number plus a numeric revision
					// without its "x" ("x12" matches "12345612.dwg"), or as number+"nc" for a
					// blank revision; pass1 keeps the last match.
					if (thisFile.equalsIgnoreCase(pn + rev + dwgTypes[j])){
						pass1 = i;
						continue;
					}
					if (rev.startsWith("x") && thisFile.equals(pn + rev.substring(1) + dwgTypes[j])){
						pass1 = i;
						continue;
					}
					if (rev.length() == 0 && thisFile.equals(pn + "nc" + dwgTypes[j])){
						pass1 = i;
						continue;
					}
				}
			}
		}
		if (pass1 >= 0){
			// duplines counts every candidate, not only matches, so a match beside another
			// revision of the same type gives -2 unless the match is WEIRD.
			if (duplines > 0 && flags[pass1] != WEIRD){
				fileErr = "multiple copies or obsolete versions not archived";
				return -2;
			}
			// canWrite false is the expected state; a WEIRD entry is accepted whatever its
			// permissions.
			if (flags[pass1] == WEIRD || !new File(plist[pass1] + File.separator + flist[pass1]).canWrite()){
				fileErr = "found in " + plist[pass1];
				return pdfCheck(pn, rev);
			}
			else {
				fileErr = "file is not read-only";
				return -3;
			}
		}
		else {
			// With no match, size ND or a manual size AM to EM means no file is expected, so 0 is
			// returned.
			if (size.equalsIgnoreCase("ND")){
				fileErr = "No drawing indicated";
				return 0;
			}
			else if (size.equalsIgnoreCase("AM")){
				fileErr = "Manual drawing indicated";
				return 0;
			}
			else if (size.equalsIgnoreCase("BM")){
				fileErr = "Manual drawing indicated";
				return 0;
			}
			else if (size.equalsIgnoreCase("CM")){
				fileErr = "Manual drawing indicated";
				return 0;
			}
			else if (size.equalsIgnoreCase("DM")){
				fileErr = "Manual drawing indicated";
				return 0;
			}
			else if (size.equalsIgnoreCase("EM")){
				fileErr = "Manual drawing indicated";
				return 0;
			}
			// A candidate without a match means a revision mismatch. No candidate at all is
			// ignored in a subset run and otherwise returns -1.
			boolean notfound = true;
			for (i = 0; i < typeLim; i++){
				if (freqs[i] > 0){
					notfound = false;
					break;
				}
			}
			if (!notfound){
				if (duplines > 0){
					fileErr = "multiple incorrect revs found";
					return -6;
				}
				else {
					fileErr = "incorrect rev only one found";
					return -4;
				}
			}
			else if (limited){
				fileErr = "ignored because of subset processing";
				return 0;
			}
			else {
				fileErr = "is in ESI, but not found on the LAN";
				return -1;
			}
		}
	}

	/**
	 * Runs its check only with -pdf. Every .pdf entry starting with the lowercased number counts,
	 * and exactly one must be number+revision (or number+"nc" for a blank revision) and read-only;
	 * success goes on to asciipcbCheck. The revision is matched as processPN left it, so "x12"
	 * stays "x12".
	 */
	int pdfCheck(String pn, String rev){
		
		int dups = 0;
		int suspect = -1;
		String suspectstr = "";
		
		if (!pdfcheck){
			return asciipcbCheck(pn.toLowerCase(), rev);
		}
		
		for (int i = 0; i < fcnt; i++){
			String thisFile = flist[i];
			if (thisFile == null){
				continue;
			}
			if (thisFile.startsWith(pn.toLowerCase()) && thisFile.endsWith(".pdf")){
				dups++;
				if (thisFile.equals(pn.toLowerCase() + rev + ".pdf")){
					suspectstr = pn + rev + ".pdf";
					suspect = i;
				}
				else if (rev.length() == 0 && thisFile.equals(pn.toLowerCase() + "nc.pdf")){
					suspectstr = pn + "nc.pdf";
					suspect = i;
				}
			}
		}
		// Several PDFs give -2 even when one matches, and a single PDF that does not match gives
		// -4.
		if (dups <= 0){
			fileErr = "PDF not found on the LAN";
			return -1;
		}
		else if (dups == 1 && suspect < 0){
			fileErr = "incorrect PDF rev only one found";
			return -4;
		}
		else if (dups > 1){
			fileErr = "multiple PDF copies or obsolete versions not archived";
			return -2;
		}
		else {
			if (new File(plist[suspect]+File.separator+suspectstr).canWrite()){
				fileErr = "PDF file is not read-only";
				return -3;
			}
			else {
				fileErr = "PDF file found in " + plist[suspect];
				return asciipcbCheck(pn.toLowerCase(), rev);
			}
		}
	}

	/**
	 * Applies pdfCheck's rules to "-ascii.pcb" entries, runs only with -asciipcb and returns 0 on
	 * success or when disabled.
	 */
	int asciipcbCheck(String pn, String rev){
		
		int dups = 0;
		int suspect = -1;
		String suspectstr = "";
		
		if (!asciipcb){
			return 0;
		}
		
		for (int i = 0; i < fcnt; i++){
			String thisFile = flist[i];
			if (thisFile == null){
				continue;
			}
			if (thisFile.startsWith(pn) && thisFile.endsWith("-ascii.pcb")){
				dups++;
				if (thisFile.equals(pn + rev + "-ascii.pcb")){
					suspectstr = pn + rev + "-ascii.pcb";
					suspect = i;
				}
				else if (rev.length() == 0 && thisFile.equals(pn + "nc-ascii.pcb")){
					suspectstr = pn + "nc-ascii.pcb";
					suspect = i;
				}
			}
		}
		
		if (dups <= 0){
			fileErr = "-ascii.pcb not found on the LAN";
			return -1;
		}
		else if (dups == 1 && suspect < 0){
			fileErr = "incorrect -ascii.pcb rev only one found";
			return -4;
		}
		else if (dups > 1){
			fileErr = "multiple -ascii.pcb copies or obsolete versions not archived";
			return -2;
		}
		else {
			if (new File(plist[suspect]+File.separator+suspectstr).canWrite()){
				fileErr = "-ascii.pcb file is not read-only";
				return -3;
			}
			else {
				fileErr = "-ascii.pcb file found in " + plist[suspect];
				return 0;
			}
		}
	}

	/**
	 * Walks directory d for d_depth levels. With pack false it only advances dcnt and fcnt; with
	 * pack true it also writes each entered directory to dlist and each kept file's directory and
	 * lowercased name to plist and flist. Directories are entered only while d_depth > 1 and never
	 * when named "sort-del", and otherwise go through the extension test like files.
	 */
	void buildList(String d, String spec, int d_depth, boolean pack){
		
		int scanLim = dwgScan.length;
		File listf;
		boolean ok = false;
		String g;
		
		listf = new File(d);
		File[] files = listf.listFiles();
		for (int i = 0; i < files.length; i++){
			g = files[i].getName();
			g = g.toLowerCase();
			if (files[i].isDirectory() && d_depth > 1 && !g.equals("sort-del")){
				if (pack){
					dlist[dcnt++] = d + File.separator + g;
				}
				else {
					dcnt++;
				}
				buildList(d + File.separator + g, spec, d_depth-1, pack);
			}
			else {
				// spec keeps only names whose uppercase form starts with it, such as "ENGRPT" or
				// "PROJ".
				if (spec != null){
					if (!g.toUpperCase().startsWith(spec)){
						continue;
					}
				}
				ok = false;
				// The first extension the name ends with decides: ".brd" is kept only under a path
				// containing "Allegro", and ".max" only under one containing "ORCAD_LAYOUT" in any
				// case.
				for (int j = 0; j < scanLim; j++){
					if (g.endsWith(dwgScan[j])){
						ok = true;
						if (dwgScan[j].equalsIgnoreCase(".brd")){
							if (d.indexOf("Allegro") < 0){
								ok = false;
							}
						}
						if (dwgScan[j].equalsIgnoreCase(".max")){
							if (d.toUpperCase().indexOf("ORCAD_LAYOUT") < 0){
								ok = false;
							}
						}
						break;
					}
				}
				if (ok){
					if (pack){
						plist[fcnt] = d;
						flist[fcnt++] = g;
					}
					else {
						fcnt++;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the entries listed in specialdwg.txt in the working directory. A non-blank line not
	 * starting with '#' must have exactly two ';'-separated fields, a name and a full file path,
	 * and is used only if that path exists. With pack true the directory is the path up to its
	 * last backslash and the entry is flagged WEIRD; both passes must see the same set of existing
	 * files.
	 */
	void weirdList(boolean pack) throws IOException{
		
		String line;
		String g;
		String ff;
		int lindex;
		
		BufferedReader fr = new BufferedReader(new FileReader("specialdwg.txt"));
		
		while (true){
			line = fr.readLine();
			if (line == null){
				break;
			}
			if (line.length() == 0 || line.charAt(0) == '#'){
				continue;
			}
			StringTokenizer st = new StringTokenizer(line, ";");
			if (st.countTokens() != 2){
				continue;
			}
			g = st.nextToken().toLowerCase();
			ff = st.nextToken();
			if (new File(ff).exists()){
				if (pack){
					lindex = ff.lastIndexOf('\\');
					plist[fcnt] = ff.substring(0, lindex);
					flags[fcnt] = WEIRD;
					flist[fcnt++] = g;
				}
				else {
					fcnt++;
				}
			}
		}	
		fr.close();
	}
	
	public static void main(String[] args){
		new ESIRevCheck(args);
	}
}
