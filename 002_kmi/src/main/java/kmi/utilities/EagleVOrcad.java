/*
 * Compares an Eagle netlist with an Orcad netlist, both chosen through file dialogs, and prints
 * whether they describe the same nets. The constructor does everything in order: it reads the
 * per-user config, asks for the two files, and parses each into a Hashtable mapping net name to an
 * ArrayList of node strings through stashEagleNet and stashOrcadNet. It then pairs nets whose
 * members agree and removes each pair from both tables; net names play no part in pairing.
 * Whatever is left is printed, sorted and with commas turned into dashes, before System.exit(0).
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

// Compare netlist results from Orcad to Eagle.
public class EagleVOrcad {
  /**
   * Per-user settings file in the home directory; only the last Eagle and Orcad folders are read
   * from it or set on it.
   */
  ConfigFile _localCfg = null;
  String _eagleFile = null;
  String _eagleParent = null;
  String _orcadFile = null;
  String _orcadParent = null;
  /**
   * Net name to list of node strings. Matched nets are removed, so after matching this holds only
   * the unpaired nets; a repeated net name replaces the earlier entry.
   */
  Hashtable eagleHash = new Hashtable();
  Hashtable orcadHash = new Hashtable();  
  
  public EagleVOrcad(String argv[]) {
    
    System.out.println("EagleVOrcad 1.1. When asked, specify each of the files to compare.");
    GUI.warning("Remember to strip the header from the Eagle file!");
          
    String configFile = System.getProperty("user.home") + File.separatorChar + "EagleVOrcad" + ".cfg";
    _localCfg = new ConfigFile(configFile);

    try
    	{
    			// A read failure only shows an error dialog; the run continues.
    			_localCfg.read();
    		}
    catch (IOException ioe)
    	{
    			GUI.error("No EagleVOrcad.cfg defined");
    		}	

    String lastEaglePath = _localCfg.getValue("LastEaglePath",System.getProperty("user.home"));

    
    JFileChooser c = new JFileChooser(lastEaglePath);

    // exclusive open
    c.setFileSelectionMode(JFileChooser.FILES_ONLY);
    c.setDialogTitle("Open Eagle netlist file");
    
    ExtFileFilter filter = new ExtFileFilter(".net");
    c.setFileFilter(filter);

    int rVal = c.showOpenDialog(null);

    // Cancel or a chooser error returns from the constructor before any file is read, so nothing
    // is compared or printed.
    if (rVal != c.APPROVE_OPTION) {
      return;
      }

    _eagleFile = c.getSelectedFile().getAbsolutePath();
    _eagleParent = new File(_eagleFile).getParent();
    _localCfg.setValue("LastEaglePath",_eagleParent);

    String lastOrcadPath = _localCfg.getValue("LastOrcadPath",System.getProperty("user.home"));

    c = new JFileChooser(lastOrcadPath);

    // exclusive open
    c.setFileSelectionMode(JFileChooser.FILES_ONLY);
    c.setDialogTitle("Open Orcad netlist file");
    c.setFileFilter(filter);

    rVal = c.showOpenDialog(null);

    if (rVal != c.APPROVE_OPTION) {
      return;
      }

    _orcadFile = c.getSelectedFile().getAbsolutePath();
    _orcadParent = new File(_orcadFile).getParent();
    _localCfg.setValue("LastOrcadPath",_orcadParent);    

    try
    	{
    		BufferedReader br = new BufferedReader(new FileReader(_eagleFile));
    		String lastRefToStash = null;
    		ArrayList nodes = null;
    		String line = null;
    		String data = null;
    		
    		// Eagle format as parsed here: a line not starting with a space or tab opens a net as
    		// NAME DEVICE PIN, and an indented line adds DEVICE PIN to the current net. Lines with
    		// fewer than two tokens are skipped.
    		while ((line = br.readLine()) != null)	    			
		    	{
		    		// Both files are uppercased, so node text is compared without regard to case.
		    		line = line.toUpperCase();
		    		
		    		if (line.length() < 1)
		    			{
		    				continue;
		    			}
		    		
		    		StringTokenizer strtk = new StringTokenizer(line);
		    		
		    		// These are hacks...
		    		// Look for nets spanning lines.
		    		if (strtk.countTokens() > 1)
		    			{
		    				if (line.startsWith(" ") || line.startsWith("\t"))
		    					{
		    						// Got a run-on
		    						if (nodes != null)
		    							{
		    								// Absorb the second line
		    								
		    								if (strtk.countTokens() >= 1)
		    									{
		    										data = strtk.nextToken();
		    									
		    										if (strtk.countTokens() >= 1)
		    											{
		    												String deviceRef = data + ",";    										    												
		    												String pin = strtk.nextToken();    												
		    												
		    												// Pin rewriting, repeated in the net-start branch
		    												// below: an L$ pin becomes CN1 plus the rest and an
		    												// R$ pin becomes CN2 plus the rest, dropping the
		    												// device, so "J4 L$3" gives "CN1,3". On a device
		    												// starting with LED, pin A becomes 1 and C becomes
		    												// 2, so "LED1 C" gives "LED1,2".
		    												if (pin.startsWith("L$"))
		    													{
		    														// Orcad connector for leaky net
		    														data = "CN1," + pin.substring(2); 
		    													}
		    												else if (pin.startsWith("R$"))
		    													{
		    														// Orcad connector for resitive net
		    														data = "CN2," + pin.substring(2);
		    													}
		    												else
		    													{
		    														// led 1 identifiers are different on orcad
		    														if (deviceRef.startsWith("LED"))
		    															{
		    																if (pin.equals("A"))
		    																	{
		    																		pin = "1";
		    																	}
		    															}
		    														// led 2 ids are different on orcad
		    														if (deviceRef.startsWith("LED"))
		    															{
		    																if (pin.equals("C"))
		    																	{
		    																		pin = "2";
		    																	}
		    															}
		    															
		    															
		    													data = deviceRef + pin;		    												
		    												
		    												}
		    												
		    											}
		    									}

		    									
		    								if (data != null)
		    								nodes.add(data);
		    							}
		    					
		    					}
		    					else
		    					{
		    					
		    				
				    				// This is the start of a net
				    				stashEagleNet(lastRefToStash,nodes);
				    				nodes = new ArrayList();
				    				// For "GND U1 7" the net is GND and the node is "U1,7"; with
				    				// only two tokens, such as "GND U1", the node is the bare
				    				// device "U1" with no comma.
				    				lastRefToStash = strtk.nextToken();
				    				
				    				if (strtk.countTokens() >= 1)
				    					{
				    						data = strtk.nextToken();
				    					
				    						if (strtk.countTokens() >= 1)
				    							{
				    								String deviceRef = data + ",";    										    												
		    										String pin = strtk.nextToken();    												
		    												
		    										if (pin.startsWith("L$"))
		    											{
		    												// Orcad connector for leaky net
		    												data = "CN1," + pin.substring(2); 
		    											}
		    										else if (pin.startsWith("R$"))
		    											{
		    												// Orcad connector for resitive net
		    												data = "CN2," + pin.substring(2);
		    											}
		    										else
		    											{
		    												if (deviceRef.startsWith("LED"))
		    													{
		    														if (pin.equals("A"))
		    															{
		    																pin = "1";
		    															}
		    													}
		    												// leds ids are different on orcad
		    												if (deviceRef.startsWith("LED"))
		    													{
		    														if (pin.equals("C"))
		    															{
		    																pin = "2";
		    															}
		    													}
		    														
		    												data = deviceRef + pin;		    												
		    												
		    											}
				    								
				    								
				    							}
				    					}
				    					
				    				if (data != null)
				    					nodes.add(data);
				    					
		 							}
		    			}
		    		}
		    	// Stores the last net, since nets are otherwise stashed only when the next one
		    	// starts; the call inside the loop is a no-op for the first net because both
		    	// arguments are still null.
		    	stashEagleNet(lastRefToStash,nodes);
		    	br.close();
		    	br = null;
		    	nodes = null;
		    }
		    catch (IOException ioe)
		    {
		    	System.out.println("E: " + ioe.toString());
		    	// Any read error prints the exception and ends the process, here and for the Orcad
		    	// file.
		    	System.exit(0);
		    }
		    
		    boolean leavePar = false;
	    	String lastRefToStash = null;
	    	ArrayList nodes = null;
	    	String line = null;
	    	BufferedReader br;			    
		   	
		    
		    try
		    	{
		    		br = new BufferedReader(new FileReader(_orcadFile));		    		
		    		
		    		// Orcad format as parsed here: a "(" line opens a block whose first line is
		    		// the net name and whose other lines are nodes, kept verbatim. A ")" closes
		    		// it, and lines outside a block are ignored; "(", "GND", "U1,7", ")" gives GND
		    		// -> [U1,7].
		    		while ((line = br.readLine()) != null)	    			
				    	{
				    		line = line.trim().toUpperCase();
				    		
				    		if (line.length() < 1)
				    			{
				    				continue;
				    			}
							 					    		
					    	if (line.equals("("))
					    		{
					    			// Start of new net structure
					    			leavePar = true;

					    			// Stores the previous block only if it was left open with a
					    			// name; after a ")" the name is null and the call does
					    			// nothing.
					    			stashOrcadNet(lastRefToStash,nodes);
									nodes = new ArrayList();
									lastRefToStash = null;
					    		}
					    	else if (line.equals(")"))
					    		{
					    			if (leavePar)
					    				{
					    					// End of orcad net structure

											stashOrcadNet(lastRefToStash,nodes);
											nodes = new ArrayList();
											lastRefToStash = null;
											leavePar = false;
					    				}
					    		}
					    	else
					    		{
					    			if (leavePar)
					    				{
					    					if (lastRefToStash == null)
					    						{
					    							lastRefToStash = line;
					    						}
					    						else
					    						{
					    							nodes.add(line);
					    						}
					    				}
					    		}

				    	}
		    		
		    		// Stores a final block left open at end of file; a closed one was already
		    		// stored.
		    		stashOrcadNet(lastRefToStash,nodes);
		    		br.close();
					br = null;
					nodes = null;		    	
				 }
					catch (IOException ioe)
					{
						System.out.println("E: " + ioe.toString());
						System.exit(0);
					}  
					
			System.out.println("Eagle nets: " + eagleHash.size());
			System.out.println("ORCAD nets: " + orcadHash.size());	
			
			
			// Eagle keys are copied to a list first because matched entries are removed from
			// eagleHash inside the loop.
			ArrayList nets = new ArrayList();
			Enumeration keys = null;
			
			keys = eagleHash.keys();
			
			while (keys.hasMoreElements())
				{
					nets.add((String)keys.nextElement());
				}
					
			int found = 0;
			String netOrc;			
			
			for (int i = 0; i < nets.size(); i++)
				{					
					String net = (String)nets.get(i);
					
					ArrayList n1 = (ArrayList)eagleHash.get(net);
					
					// A fresh Orcad enumeration is made per Eagle net; the break after removal
					// means it is never advanced after its table changes.
					keys = orcadHash.keys();
			
					while (keys.hasMoreElements())
						{
							netOrc = null;
							netOrc = (String)keys.nextElement();

							ArrayList n2 = (ArrayList)orcadHash.get(netOrc);							
							
							// Only nets of equal size are compared. found counts Eagle members
							// present anywhere in the Orcad list, and the break counts each member
							// once, so order is irrelevant: [U1,7 R2,1] against [R2,1 U1,7] gives
							// found 2, equal to the size, so the pair matches.
							if (n1.size() == n2.size())
								{
									found = 0;
									
									for (int k = 0; k < n1.size(); k++)
										{
											for (int j = 0; j < n2.size(); j++)
												{
													if (((String)n1.get(k)).equals((String)n2.get(j)))
														{
															// Found a net member match.
															found++;
															break;															
														}
												}	
										}
										
									if (found == n1.size())
										{	
											// The first Orcad net that matches is paired and both
											// are removed, whatever their names.
											eagleHash.remove(net);
											orcadHash.remove(netOrc);
											break;
										}
									
									
								}
						}
							
						
				}
			
		// The lists match only when every net on both sides was paired.
		if (eagleHash.size() == 0 && orcadHash.size() == 0)
			{
			System.out.println("* The netlists match");
			}
		else
			{	
				System.out.println("* The netlists DO NOT match");
				ArrayList netList;
				
			
				// Each leftover prints as its name, then its nodes sorted and joined with ", "
				// after commas become dashes, so GND with [U1,7 R2,1] prints " Eagle GND: R2-1,
				// U1-7".
				keys = eagleHash.keys();
				
				// We have a leftover
				while (keys.hasMoreElements())
					{
						netOrc = null;
						String nameRef = null;
						String msg = null;
						
						netOrc = (String)keys.nextElement();
						netList = (ArrayList)eagleHash.get(netOrc);
						
						nameRef = " Eagle " + netOrc + ": ";
						
						// Sort the eagle net list
						nameSort(netList);
						
						msg = "";
						int count = 0;
						String node;
						String nodeTemp;
						
						for (int i = 0; i < netList.size(); i++)
							{
								node = new String((String)netList.get(i));
								
								node = strReplace(node,",","-");
								
								
								if (count == 0)
									{									
										msg = msg + node;
									}
								else
									{
										nodeTemp = new String(msg + ", ");
										msg = nodeTemp + node;
									}
								
								count++;
							}
												
						
						System.out.println(nameRef + msg);
					}
					
					
				// Leftover Orcad nets print the same way with the ORCAD label.
				keys = orcadHash.keys();
		
				while (keys.hasMoreElements())
					{
						netOrc = null;
						String nameRef = null;
						String msg = null;
						
						netOrc = (String)keys.nextElement();
						netList = (ArrayList)orcadHash.get(netOrc);
						
						nameRef = " ORCAD " + netOrc + ": ";
						
						// Sort the orcad net list
						nameSort(netList);
						
						msg = "";
						int count = 0;
						String node;
						String nodeTemp;
						
						
						for (int i = 0; i < netList.size(); i++)
							{
								node = new String((String)netList.get(i));
								
								node = strReplace(node,",","-");
								
								
								
								
								if (count == 0)
									{									
										msg = msg + node;
									}
								else
									{
										nodeTemp = new String(msg + ", ");
										msg = nodeTemp + node;
									}
								
								count++;
							}
												
						
						System.out.println(nameRef + msg);
					}					
			 }
					  	
		System.exit(0);
 			
  }
  // Simple A-Z name sort
  void nameSort(ArrayList target)
  	{
  		// Bubble sort in place by String.compareTo, repeating passes until one makes no swap;
  		// lists of zero or one item finish after one empty pass. Ordering is by character, so
  		// "R10" sorts before "R2".
  		boolean swap = true;
  		String nameA;
  		String nameB;
  		    		    		    	
  		while (swap)
  			{
  				swap = false;
  				
  				for (int i = 1; i < target.size(); i++)
  					{  							
  							nameA = (String)target.get(i-1);
  							nameB = (String)target.get(i);
  							if (nameA.compareTo(nameB) > 0)
  								{
  									target.set(i,nameA);
  									target.set(i-1,nameB);
  									swap = true;
  								}
  											
  					}
  			}
  	
  	nameA = null;
  	nameB = null;
  	
  	}
  	
  	
	String strReplace(String string,String strFind,String strReplace)
		{
			int pos = 0;
			int l = strFind.length();
			StringBuffer strBuffer;
			String temp;
			String tempFirst;
			String tempEnd;
			
			
			// Replaces every occurrence by rebuilding the string around the first match and
			// searching again from the start until indexOf returns -1; ("U1,7", ",", "-") gives
			// "U1-7".
			while (pos >= 0)
				{
					pos = string.indexOf(strFind);
					
					if (pos >= 0)
					{
						strBuffer = new StringBuffer();
						tempFirst = string.substring(0,pos);
						tempEnd = string.substring(pos + l);
						strBuffer.append(tempFirst);
						strBuffer.append(strReplace);
						strBuffer.append(tempEnd);
						temp = null;
						temp = strBuffer.toString();
						string = null;
						string = temp;
					}					
				}
				
			tempFirst = null;
			tempEnd = null;
				
			return(string);
		}
  
  void stashEagleNet(String ref, ArrayList nodes)
  	{
  		// A null name or list is ignored, which makes the first call, before any net is read, a
  		// no-op; put replaces any net already stored under the same name.
  		if (ref == null || nodes == null)
  			{
  				return;
  			}
  			
  		eagleHash.put(ref,nodes);
  	}
  	
  void stashOrcadNet(String ref, ArrayList nodes)
  	{
  		if (ref == null || nodes == null)
  			{
  				return;
  			}
  			
  		orcadHash.put(ref,nodes);
  	}
  	
//
//               main
//

  public static void main(String[] args) {
    new EagleVOrcad(args);
  }
}
