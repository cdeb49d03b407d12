/*
 * Runs a decision-tree guide: a knowledge-base text file is parsed into branches (questions with
 * choices), leaves (final answers) and asks (free-text prompts), then walked one question at a
 * time in a Swing window. KBInit parses the file into the shared lists, prompts every ask, and
 * shows branch 0. Each OK press maps the selected choice to a step name and hands control to
 * askBranchQuestion or goToLeaf. goToLeaf prints the leaf text, the ask answers and the recorded
 * path. With the SCAN argument, KBInit instead checks links and termination on the console and
 * then exits.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import kmi.guiutil.GUI;
import kmi.tools.FileUtil;
import kmi.tools.Language;
import kmi.tools.Parameters;

public class KBAppFrame implements ActionListener
{
	/**
	 * Element 0 is the KB file path and any later element equal to SCAN (any case) turns on scan
	 * mode; KBInit rereads this on every reset.
	 */
	String _args[];
	String _title = null;
	String _version = null;
	/**
	 * Filled only by KBInit from the blocks of the KB file, in file order; index 0 of _branches is
	 * the first br block and is where every walk starts.
	 */
	Vector _branches = new Vector();
	Vector _leaves = new Vector();
	Vector _asks = new Vector();
	/**
	 * One entry per answered question, formatted with a <b> tag so displayAllText renders the
	 * selection in bold on the leaf page.
	 */
	Vector _stepsTaken = new Vector();
	/**
	 * Holds each ask answer keyed by the ask's step token, read back in goToLeaf.
	 */
	Parameters _variables = new Parameters();
	/**
	 * Set by askBranchQuestion and read by the OK handler to find which choices the combo box is
	 * showing.
	 */
	Branch _currentBranch = null;
	Leaf _currentLeaf = null;
	String responseMSG = "";
	public int DEBUG = 0;
	public String VERSION = "1.0";
	
	/**
	 * Recursion limit for branchRecurse; passing it is how a cycle in the tree is reported, since
	 * a looping path never finds all of its choices marked.
	 */
	public static final int MAX_DEPTH = 50;
	
	//Build the frame and load the KB tree (a method, not a constructor)
	public void KBAppFrame(String[] args) 
	{
		// Icon source depends on arguments: with none, the logo is taken from the class resources
		// via FileUtil and the icon is set only if that yields a file name; otherwise it is loaded
		// by relative path.
		_args = args;
		
		if(args.length == 0)
		{
			String fn = FileUtil.getResourceFile(
							getClass().getResourceAsStream("kmilogo.gif"), "kmilogo.gif");
			
			if(fn != null)
				frame.setIconImage(Toolkit.getDefaultToolkit().getImage(fn));
		}
		else
		{
			frame.setIconImage(Toolkit.getDefaultToolkit().getImage("kmilogo.gif"));
		}
		
		mainpanel.setLayout(new BoxLayout(mainpanel,BoxLayout.Y_AXIS));
		statusPanel.setBorder(new TitledBorder(new EtchedBorder(),Language.translate("Current Step:")));
		// Placeholder items that askBranchQuestion removes before the frame is shown.
		questionChoice.addItem("Choice 1");
		questionChoice.addItem("Choice 2");
		questionChoice.setSelectedIndex(-1);	//Nothing selected
		statusarea.setEditable(false);
		JScrollPane sp = new JScrollPane(statusarea);
		resetButton.setMaximumSize(new Dimension(100,26));
		copyButton.setMaximumSize(new Dimension(100,26));
		help.add(helpAbout);
		menuBar.add(help);

		helpAbout.addActionListener(this);	
		resetButton.addActionListener(this);
		resetButton.setToolTipText("Reset the question sequence and start over");
		copyButton.addActionListener(this);
		copyButton.setToolTipText("Copy the view above to the system clipboard");
		questionOKButton.addActionListener(this);
		questionOKButton.setToolTipText("");
		
		statusPanel.add(sp,BorderLayout.CENTER);
		questionPanel.add(selectionText,BorderLayout.WEST);
		questionPanel.add(questionChoice,BorderLayout.CENTER);
		questionPanel.add(questionOKButton,BorderLayout.EAST);
		questionPanel.setBorder(new EtchedBorder());
		resetPanel.add(copyButton);
		resetPanel.add(resetButton);
		
		frame.setJMenuBar(menuBar);
		mainpanel.add(statusPanel);
		mainpanel.add(questionPanel);
		mainpanel.add(resetPanel);
		frame.add(mainpanel);
		
		// Runs before setVisible so the first question is already loaded; KBInit may open ask
		// dialogs or end the process first.
		KBInit();
		
		frame.setSize(600,620);
		frame.setResizable(true);
		frame.setVisible(true);
	}

	public void actionPerformed(ActionEvent evt) 
	{
		//Reset Button
		if(evt.getSource() == resetButton | 
		   evt.getActionCommand().equals(Language.translate("Reset")))
		{
			// goToLeaf hides the question panel, so reset has to make it visible again before
			// reloading.
			questionPanel.setVisible(true);
			KBInit();		//Re-initialize
		}
		
		//Copy Button
		else if(evt.getSource() == copyButton |
			    evt.getActionCommand().equals(Language.translate("Copy")))
		{
			statusarea.selectAll();
			statusarea.copy();
		}
		
		//Question OK
		else if(evt.getSource() == questionOKButton |
				evt.getActionCommand().equals(Language.translate("OK")))
		{
			// Index -1 is the state askBranchQuestion leaves, so OK without a pick only shows an
			// error.
			if(questionChoice.getSelectedIndex() == -1)
			{
				GUI.error("You must make a selection!");
				return;
			}
			
			//Get the selection
			String sel = (String)questionChoice.getSelectedItem();
			
			// Recorded before the step lookup, so the path shown on the leaf page lists every
			// answer in order.
			_stepsTaken.add(_currentBranch._question + ": <b>" + sel + "</b>");
			
			//Find the step
			String step = null;
			// The selection is matched to a choice by its description, ignoring case; with
			// duplicate descriptions the first choice wins.
			Vector vc = _currentBranch._choices;
			for(int i = 0 ; i < vc.size(); i++)
			{
				Choice ch = (Choice)vc.get(i);
				
				if(sel.equalsIgnoreCase(ch._descr))
				{
					step = ch._step;
					break;
				}
			}
			
			//Find requested step if branch
			for(int i = 0 ; i < _branches.size(); i++)
			{
				// Branches are searched before leaves, so a step name defined as both leads to the
				// branch.
				if(step.equalsIgnoreCase(
					((Branch)_branches.get(i))._step))
				{
					askBranchQuestion(i);
					return;
				}
			}
			
			//Find requested step if leaf
			for(int i = 0 ; i < _leaves.size(); i++)
			{
				if(step.equalsIgnoreCase(
					((Leaf)_leaves.get(i))._step))
				{
					goToLeaf(i);
					return;
				}
			}
			
			//Does not exist!
			GUI.error("Invalid step requested: " + step);
		}
		
		//About button
		else if(evt.getActionCommand().equals(Language.translate("About")))
		{
			GUI.info("Northwind KB Tree v" + VERSION + "\nCopyright (c) 2012, Northwind, Inc.");
		}
	}

	//Initialize the KB tree
	public void KBInit()
	{
		// Clears the walk state; the lists themselves are replaced only once the file has been
		// opened.
		_currentBranch = null;
		_currentLeaf = null;
		statusarea.setText("");
		
		boolean scan = false;
		String fn = null;
		_title = null;
		_version = null;
		
		// The first argument is always taken as the file name, so SCAN is honoured only from the
		// second position on.
		if(_args.length > 0)
			for(int i = 0 ; i < _args.length; i++)
			{
				if(i == 0) fn = _args[i];
				else if(_args[i].equalsIgnoreCase("SCAN"))
					scan = true;
			}
		
		if(fn == null)
		{
			//Get the KB data file name
			fn = FileUtil.getResourceFile(
					getClass().getResourceAsStream("KBFile.txt"), "KBFile.txt");
		}
		
		if(fn != null)
		{
			BufferedReader br = null;
			try
			{
				//Read the KB data file
				br = new BufferedReader(new FileReader(fn));
				
				// Exactly one of these flags is true while a block is open; each header line sets
				// them.
				boolean inLeaf = false;
				boolean inBranch = false;
				boolean inAsk = false;
				String currentStep = null;
				String question = null;
				Vector info = new Vector();
				Vector choices = new Vector();
				
				//Re-initialize
				_leaves = new Vector();
				_branches = new Vector();
				_asks = new Vector();
				_stepsTaken = new Vector();
				_variables = new Parameters();
				while(br != null)
				{
					String line = br.readLine();
					if(line == null && (inLeaf || inBranch || inAsk)) line = "";	//End of file closes the open block
					if(line == null) break;
					// A blank line, or the end of the file, stores the open block. A blank line with
					// no open block does nothing.
					if(line.length() == 0)
					{
						// A leaf keeps only its info lines; any ch lines read inside it are
						// discarded here.
						if(inLeaf)
						{
							_leaves.add(new Leaf(currentStep, info));
							currentStep = null;
							question = null;
							info = new Vector();
							choices = new Vector();							
						}
						
						if(inBranch)
						{
							_branches.add(new Branch(currentStep, question, info, choices));
							currentStep = null;
							question = null;
							info = new Vector();
							choices = new Vector();		
						}
						
						if(inAsk)
						{
							// An ask may have at most one info line, which becomes the default
							// answer in the prompt.
							if(info.size() > 1)
							{
								System.out.println("* ASK at \"" + question + "\" has more than 1 info line");
								System.exit(1);
							}
							
							_asks.add(new Ask(currentStep, question, info));
							currentStep = null;
							question = null;
							info = new Vector();
							choices = new Vector();		
						}
						
						inLeaf = false;
						inBranch = false;
						inAsk = false;
						continue;
					}
					
					if(line.startsWith(";")) continue;	//Comment
					
					// StringTokenizer drops empty tokens, so "i=" yields a single token and "a==b"
					// reads like "a=b".
					StringTokenizer st = new StringTokenizer(line, "=");
					int nt = st.countTokens();
					// Fewer than two tokens is a fatal format error unless the line is exactly
					// "i=", which adds an empty info line.
					if(st.countTokens() < 2)
					{
						if(line.equalsIgnoreCase("i="))	//Blank info
						{
							info.add("");
							continue;
						}

						System.out.println("* KB seq error: " + line);
						System.exit(1);
					}
					
					String command = st.nextToken();
							
					// title and version lines do not touch the block state, so they may appear
					// inside or between blocks.
					if(command.equalsIgnoreCase("title"))
					{
						_title = st.nextToken();
						continue;
					}
					
					if(command.equalsIgnoreCase("version"))
					{
						_version = st.nextToken();
						continue;
					}
					
					if(command.equalsIgnoreCase("leaf"))
					{
						//Start new leaf
						currentStep = st.nextToken();
						// A header discards whatever info and choices were gathered since the last
						// stored block, so blocks must be separated by a blank line to be kept.
						info = new Vector();
						choices = new Vector();
						inLeaf = true;
						inBranch = false;
						inAsk = false;
						continue;
					}
								
					if(command.equalsIgnoreCase("br"))
					{
						//Start new branch
						currentStep = st.nextToken();
						// br and ask lines need both a step name and a question text; a missing
						// question ends the process.
						if(st.hasMoreTokens())
							question = st.nextToken();
						else
						{
							System.out.println("* BR command needs 3 tokens: " + line);
							System.exit(1);
						}
						
						info = new Vector();
						choices = new Vector();	
						inLeaf = false;
						inBranch = true;
						inAsk = false;
						continue;
					}
					
					if(command.equalsIgnoreCase("ask"))
					{
						//Start new ask
						currentStep = st.nextToken();
						if(st.hasMoreTokens())
							question = st.nextToken();
						else
						{
							System.out.println("* ASK command needs 3 tokens: " + line);
							System.exit(1);
						}
						
						info = new Vector();
						choices = new Vector();	
						inLeaf = false;
						inBranch = false;
						inAsk = true;
						continue;
					}
					
					if(command.equalsIgnoreCase("i"))
					{
						String s = st.nextToken();
						// Re-joins an info text that contained "=": for "i=a=b", nt is 3 and s
						// becomes "a" then "a= b".
						if(nt > 2)		//Allow for an "=" sign in info string
						{
							for(int i = 2; i < nt; i++)
								s += "= " + st.nextToken();
						}
						info.add(s);
						continue;
					}
					
					if(command.equalsIgnoreCase("ch"))
					{
						// ch lines have the form ch=step=description; the step is the target block
						// and the description is what the combo box shows.
						String s = st.nextToken();
						if(st.hasMoreTokens())
						{
							String s1 = st.nextToken();
							choices.add(new Choice(s, s1));
						}
						else
						{
							System.out.println("* CH command needs 3 tokens: " + line);
							System.exit(1);
						}
						continue;
					}
					
					System.out.println("* Unknown KB seq command: " + line);
					System.exit(1);
				}
				
				// Scan mode only reports on the console and ends the process, so the window is
				// never used in this mode.
				if(scan)	//Make sure we can traverse and terminate any branch
				{
					System.out.println("Link scan...");
					//Look for missing branches
					for(int i = 0 ; i < _branches.size(); i++)
					{
						// Link check: every choice of every branch must name an existing branch or
						// leaf step, otherwise the process exits.
						Branch b = (Branch)_branches.get(i);
						Vector vc = b._choices;
						
						for(int j = 0 ; j < vc.size(); j++)
						{
							Choice ch = (Choice)vc.get(j);
							
							boolean found = false;
							for(int k = 0 ; k < _branches.size(); k++)
							{
								if(ch._step.equalsIgnoreCase(
									((Branch)_branches.get(k))._step))
								{
									System.out.println(
										"Found " + b._question + "(" + ch._step + ")");
									found = true;
									break;
								}
							}
							
							if(!found)
							{
								//See if it is a leaf
								for(int k = 0 ; k < _leaves.size(); k++)
								{
									if(ch._step.equalsIgnoreCase(
										((Leaf)_leaves.get(k))._step))
									{
										System.out.println(
											"Found " + b._question + "(" + ch._step + ")");
										found = true;
										break;
									}
								}
							}
							
							if(!found)
							{
								System.out.println(
									"* Missing step " + ch._step + " for Branch " + b._question);
								System.exit(1);
							}
						}
					}
					
					// branchRecurse starts at branch 0 and marks explored choices by prefixing
					// "$"; the tree stays marked, which is harmless because scan mode exits right
					// after.
					System.out.println("Termination scan...");
					//We begin with branch 0 and see if we can find a path to any and all leaves
					branchRecurse(0, 1, new Vector());
					
					System.out.println("Scan complete");
					System.exit(1);
				}
				
				//Process the ASK questions
				for(int i = 0 ; i < _asks.size(); i++)
				{
					// Asks are prompted in file order, each defaulting to its single info line or
					// to "Preliminaries"; afterwards branch 0 is shown.
					Ask ask = (Ask)_asks.get(i);
					String defInfo = "Preliminaries";
					Vector v = ask._info;
					if(v.size() > 0)
						defInfo = (String)v.get(0);
						
					String s = GUI.getString(ask._question, defInfo);
					_variables.setValue(ask._var, s);
				}
				
				//Ask the first branch question (by specifying 0 as the index)
				askBranchQuestion(0);
				
			}
			catch(IOException e)
			{
				GUI.error(e.getMessage());
				System.exit(1);
			}
			finally
			{
				if(br != null)
				{
					try
					{
						br.close();
					}
					catch(IOException e)
					{
					}
				}
			}
			
		}
		else
		{
			GUI.error("No KB file defined");
			System.exit(1);
		}
	}
	
	//Ask the question for the specified branch
	void askBranchQuestion(int bri)
	{
		// Replaces the text area with the question in bold, then the branch's info lines with
		// their tags applied.
		_currentBranch = (Branch)_branches.get(bri);
		statusarea.setText("");
			
		statusarea.append(_currentBranch._question + "\r\n\r\n", Color.black,true);
		
		//Display any info before the question
		displayAllText(_currentBranch._info);
		
		// Rebuilds the combo box from this branch's choices in file order and leaves nothing
		// selected, so OK needs a new pick.
		questionChoice.removeAllItems();
		Vector vc = _currentBranch._choices;
				
		for(int j = 0 ; j < vc.size(); j++)
		{
			Choice ch = (Choice)vc.get(j);
			questionChoice.addItem(ch._descr);
		}
		
		//None selected
		questionChoice.setSelectedIndex(-1);
	}
	
	//Go to the specified leaf
	void goToLeaf(int lfi)
	{
		// The leaf page is built in order: leaf text, a blue italic heading, each ask question
		// with its bold answer, the recorded path, and an italic footer.
		_currentLeaf = (Leaf)_leaves.get(lfi);
		statusarea.setText("");
			
		//Display the leaf text
		displayAllText(_currentLeaf._info);
		statusarea.append("\r\n\r\n");
		statusarea.append("Information provided:",Color.blue,false, false, true);
		statusarea.append("\r\n");
		
		//Display the variables
		for(int i = 0 ; i < _asks.size(); i++)
		{
			Ask ask = (Ask)_asks.get(i);
			
			String val = ask._var;
			
			statusarea.append(ask._question + ": ");
			
			statusarea.append(_variables.getValue(val) + "\r\n",Color.black, true);
		}
		
		//Display the steps taken
		displayAllText(_stepsTaken);
				
		// Shows both the program's VERSION field and the version line read from the KB file;
		// either may print as null if unset.
		statusarea.append("\r\nVia KB for " + _title +  " v" + VERSION + "/" + _version + "\r\n",Color.blue,false,true);
		
		//Remove the question part
		questionChoice.removeAllItems();
		questionChoice.setSelectedIndex(-1);
		// Hiding the panel ends the walk; only reset shows it again.
		questionPanel.setVisible(false);
	}

	//Recursive scan to make sure all branches have exits
	void branchRecurse(int bri, int level, Vector parents)
	{
		// Depth-first walk from branch bri; level counts the depth and parents holds
		// "question:step" entries for the path so far, printed when the depth limit is passed.
		System.out.println("Checking branch level " + level);
		if(level > MAX_DEPTH)
		{
			int i;
			System.out.println("* Maximum depth exceeded");
			for(i = 0 ; i < parents.size() ; i++)
				System.out.println("L" + i + ": " + (String)parents.get(i));
			System.exit(1);
				
		}
		
		Branch br = (Branch)_branches.get(bri);
		// A branch reached along several paths is explored only once, because its choices stay
		// marked after the first visit.
		if(allBranchesUsed(br)) return;
		
		//Look at any/all available branches and find a leaf
		Vector vc = br._choices;
						
		// Choices naming no branch or leaf are passed over silently here; the link check has
		// already ended the process for those.
		for(int j = 0 ; j < vc.size(); j++)
		{
			Choice ch = (Choice)vc.get(j);
			
			if(ch._step.startsWith("$")) continue;	//Already explored
			
			//Is it a branch?
			boolean found = false;
			for(int k = 0 ; k < _branches.size(); k++)
			{
				if(ch._step.equalsIgnoreCase(
					((Branch)_branches.get(k))._step))
				{
					//We have a branch - recurse to explore it
					Vector newParents = new Vector();
					// Each child gets its own copy of the path, so sibling calls never see one
					// another's entries.
					for(int i = 0 ; i < parents.size() ; i++)
						newParents.add((String)parents.get(i));
					
					newParents.add(br._question + ":" + ch._step);
					
					branchRecurse(k, level + 1, newParents);
					
					System.out.println(
						"Processed branch " + br._question + "(" + ch._step + ")");
					
					//If we get back, it was processed - set so we don't have to do it again
					ch._step = "$" + ch._step;
					
					// The choice is marked only after the whole subtree returns, so a path that
					// loops back into a branch still sees that choice unmarked and keeps recursing
					// until MAX_DEPTH.
					found = true;
					break;
				}
			}
			
			if(!found)
			{
				for(int k = 0 ; k < _leaves.size(); k++)
				{
					if(ch._step.equalsIgnoreCase(
						((Leaf)_leaves.get(k))._step))
					{
						//We have a leaf
						System.out.println(
							"Processed leaf " + br._question + "(" + ch._step + ")");
						
						// A leaf needs no recursion and is marked at once.
						ch._step = "$" + ch._step;
						found = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * True when every choice has the "$" mark, which also holds for a branch with no choices.
	 */
	boolean allBranchesUsed(Branch br)
	{
		Vector vc = br._choices;
		for(int j = 0 ; j < vc.size(); j++)
		{
			Choice ch = (Choice)vc.get(j);
			if(!ch._step.startsWith("$")) return false;
		}
		
		System.out.println("All branches processed for " + br._question);
		return true;
	}
	
	/**
	 * Renders lines with inline tags into the styled pane; colour and style carry across lines
	 * within one call and start as plain black on each call.
	 */
	void displayAllText(Vector v)
	{
		//Color and font styles for the various tags
		Color curColor = Color.black;
		// Example: "A<b>B</b>" appends "A" plain, sets bold, appends "B" bold, clears bold, then
		// appends the line break plain.
		boolean bold = false;
		boolean italic = false;
		boolean underline = false;
		
		//Available formatting commands
		String fmts[] = new String[]{"<black>","<red>", "<blue>",
									 "<b>", "</b>",
								     "<i>","</i>",
								     "<u>","</u>",
								     "<std>"};
		
		// Each line is consumed from the left: plain text up to the earliest tag is appended, the
		// tag is applied and stripped, and the rest is scanned again.
		for(int i = 0 ; i < v.size() ; i++)
		{
			String text = (String)v.get(i);
						
			boolean redo = true;
			while(redo)	//We check each line until there is nothing left (i.e. until !redo)
			{
				redo = false;

				int minFmtPos = -1;
				int minFmtIndex = -1;
				//Find the first validFmt
				for(int j = 0 ; j < fmts.length ; j++)
				{
					// Keeps the earliest tag position; on an equal position the tag listed first
					// in fmts wins, since only a strictly smaller position replaces it.
					int k = text.indexOf(fmts[j]);
					if(k >= 0)
					{
						if(minFmtPos >= 0)	//Existing find
						{
							if(k < minFmtPos)	//We've found a smaller position index
							{
								minFmtPos = k;
								minFmtIndex = j;
							}
						}
						else
						{
							minFmtPos = k;
							minFmtIndex = j;
						}
					}
				}

				// With no tags left, the remainder and the line break are appended in the current
				// style, and redo stays false so the next line starts.
				if(minFmtIndex < 0)
				{
					statusarea.append(text + "\r\n", curColor, bold, italic, underline);
					continue;	//Next line
				}

				//If it is at the beginning, process the format command
				if(minFmtPos == 0)
				{
					// A tag that fills the rest of the line leaves an empty remainder, which still
					// gets its line break on the next pass.
					if(fmts[minFmtIndex].length() >= text.length())
						text = "";
					else
						text = text.substring(fmts[minFmtIndex].length());

					switch(minFmtIndex)
					{
						case 0:		//<black>
							curColor = Color.black;
							break;
							
						case 1:		//<red>
							curColor = Color.red;
							break;
							
						case 2:		//<blue>
							curColor = Color.blue;
							break;
							
						case 3:		//<b>
							bold = true;
							break;
							
						case 4:		//</b>
							bold = false;
							break;
							
						case 5:		//<i>
							italic = true;
							break;
							
						case 6:		//</i>
							italic = false;
							break;
							
						case 7:		//<u>
							underline = true;
							break;
							
						case 8:		//</u>
							underline = false;
							break;
							
						case 9:		//<std>
							curColor = Color.black;
							bold = false;
							italic = false;
							underline = false;
							break;
					}

					redo = true;
					continue;
				}

				//Otherwise, print the beginning portion of the command
				String text1 = text.substring(0,minFmtPos);
				// Text before a tag is appended without a line break; the tag then sits at
				// position 0 on the next pass.
				statusarea.append(text1, curColor, bold, italic, underline);
				text = text.substring(minFmtPos);
				redo = true;
			}
		}
	}
	
	private class Choice
	{
		/**
		 * Target block name; branchRecurse rewrites it with a "$" prefix to mark it explored.
		 */
		String _step;
		String _descr;
		
		public Choice(String s, String ds)
		{
			_step = s;
			_descr = ds;
		}
	}
	
	private class Ask
	{
		/**
		 * Set from the ask line's step token and used as the key into _variables.
		 */
		String _var;
		String _question;
		Vector _info;
		
		public Ask(String v, String q, Vector sp)
		{
			_var = v;
			_question = q;
			_info = sp;
		}
	}
	
	private class Branch
	{
		/**
		 * Step name that choices refer to, matched ignoring case.
		 */
		String _step;
		String _question;
		Vector _info;
		Vector _choices;
		
		public Branch(String s, String q, Vector sp, Vector ch)
		{
			_step = s;
			_question = q;
			_info = sp;
			_choices = ch;
		}
		
	}
	
	private class Leaf
	{
		/**
		 * Leaves have no choices; their info lines are the final answer text.
		 */
		String _step;
		Vector _info;
		
		public Leaf(String s, Vector sp)
		{
			_step = s;
			_info = sp;
		}
	}
	
	//Attributed Text Pane
	private static class AttributedTextPane extends JTextPane
	{
		/**
		 * Every append writes to the end of this document with its own attribute set, so earlier
		 * text keeps its style.
		 */
		private DefaultStyledDocument m_defaultStyledDocument;
		private final KBAppFrame owner;

		public AttributedTextPane(KBAppFrame ownerClass)
		{
			super();
			owner = ownerClass;
			m_defaultStyledDocument = new DefaultStyledDocument();
			setDocument(m_defaultStyledDocument);
			setEditable(false);
		}

		/**
		 * The shorter overloads fill in false for the missing flags and black for a missing
		 * colour.
		 */
		public void append(String strMsg, Color foreGroundColor,
			   boolean bold, boolean italic, boolean underline)
		{
			try
			{
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setForeground(sas, foreGroundColor);
				StyleConstants.setBold(sas, bold);
				StyleConstants.setItalic(sas, italic);
				StyleConstants.setUnderline(sas, underline);

				// Insert failures are only printed, so a failed append leaves the pane unchanged
				// and does not stop the caller.
				m_defaultStyledDocument.insertString(
					m_defaultStyledDocument.getLength(), strMsg, sas);
			}
			catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}

		public void append(String strMsg, Color foreGroundColor,
			   boolean bold, boolean italic)
		{
			append(strMsg, foreGroundColor, bold, italic, false);
		}

		public void append(String strMsg, Color foreGroundColor,
			   boolean bold)
		{
			append(strMsg, foreGroundColor, bold, false);
		}

		public void append(String strMsg, Color foreGroundColor)
		{
			append(strMsg, foreGroundColor, false);
		}

		public void append(String strMsg)
		{
			append(strMsg, Color.black);
		}//end-method append

	}//end-class AttributedTextPane

	/**
	 * These fields are set when the object is created, before the KBAppFrame method lays them out.
	 */
	JFrame frame = new JFrame("KB Tree");
	JPanel mainpanel = new JPanel(new FlowLayout());
	JPanel statusPanel = new JPanel(new BorderLayout());
	JPanel questionPanel = new JPanel();
	JPanel resetPanel = new JPanel();
	JLabel selectionText = new JLabel(Language.translate("Selection:"));
	JToolBar toolbar = new JToolBar();
	JMenuBar menuBar = new JMenuBar();
	JMenu help = new JMenu("Help");
	JMenuItem helpAbout = new JMenuItem(Language.translate("About"));
	JButton resetButton = new JButton(Language.translate("Reset"));
	JButton copyButton = new JButton(Language.translate("Copy"));
	JLabel statuslabel = new JLabel(Language.translate("Current Step:"));
	AttributedTextPane statusarea = new AttributedTextPane(this);
	JComboBox questionChoice = new JComboBox();
	JButton questionOKButton = new JButton(Language.translate("OK"));

}
