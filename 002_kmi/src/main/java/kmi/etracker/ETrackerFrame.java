package kmi.etracker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Main window. It shows units in four tabbed lists by state and offers toolbar actions that move,
 * print, license or convert units. New, New Part and Convert run on worker threads guarded by the
 * lock.cfg file lock. Files are resolved against the working directory.
 */
public class ETrackerFrame extends JFrame {

    private JButton deleteButton;
    private JButton holdButton;
    private JButton newButton;
    private JButton printButton;
    private JButton revertButton;
    private JButton scrapButton;
    private JButton newPartButton;
    private JButton editButton;
    private JButton shipButton;
    private JButton tcSheetButton;
    private JButton secondMacButton;
    private JButton jvmLicenseButton;
    private JButton compilerLicenseButton;
    private JButton rockhoundLicenseButton;
    private JButton unitConvertButton;
	private JLabel statusLabel;
    private JScrollPane holdScrollPane;
    private JScrollPane inProcessScrollPane;
    private JScrollPane scrappedScrollPane;
    private JScrollPane shippedScrollPane;
    private JTabbedPane tabbedPane;
    private JToolBar toolBar;
	private JList _currentJList = null;
    private JList holdJList;
    private JList inProcessJList;
    private JList scrappedJList;
    private JList shippedJList;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JMenuBar menuBar;
    private JMenuItem aboutMenuItem;
    private JMenuItem exitMenuItem;
	private boolean _readOnlyMode = false;
	private Font fixedWidthFont = new Font("Monospaced", Font.BOLD, 14);
	private int _currentTabPaneIndex = 0;
    
    /**
     * The flag is set before initComponents because enforceReadOnlyMode, which runs during it,
     * reads the flag.
     */
    public ETrackerFrame(boolean readOnlyMode) {

		// Initialize the read only mode flag
		_readOnlyMode = readOnlyMode;

        initComponents();

        // The icon is loaded by a relative path, so it is found only when the working directory
        // holds RTrackerIcon.gif.
        setIconImage(Toolkit.getDefaultToolkit().getImage("RTrackerIcon.gif"));
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        toolBar = new JToolBar();
        newButton = new JButton();
        deleteButton = new JButton();
        printButton = new JButton();
        shipButton = new JButton();
        tcSheetButton = new JButton();        
        revertButton = new JButton();
        holdButton = new JButton();
        newPartButton = new JButton();
        editButton = new JButton();
	    scrapButton = new JButton();
        secondMacButton = new JButton();
	    jvmLicenseButton = new JButton();
        compilerLicenseButton = new JButton();
	    rockhoundLicenseButton = new JButton();
	    unitConvertButton = new JButton();
		statusLabel = new JLabel();
        tabbedPane = new JTabbedPane();
        inProcessScrollPane = new JScrollPane();
        holdScrollPane = new JScrollPane();
        inProcessJList = new JList();
        shippedScrollPane = new JScrollPane();
        scrappedScrollPane = new JScrollPane();
        shippedJList = new JList();
        holdJList = new JList();
        scrappedJList = new JList();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        exitMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        aboutMenuItem = new JMenuItem();
        this.scrappedJList.setFont(fixedWidthFont);
        this.holdJList.setFont(fixedWidthFont);
        this.shippedJList.setFont(fixedWidthFont);
        this.inProcessJList.setFont(fixedWidthFont);

        setTitle("ETracker");

        // Exit the program when the window is closed
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        this.toolBar.setFloatable(false);
        this.newButton.setText("New");
        this.newButton.setToolTipText("Create new unit in database");
        this.newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newButtonActionPerformed(evt);
            }
        });

        this.newButton.setEnabled(false);
        this.toolBar.add(this.newButton);

        this.deleteButton.setText("Delete");
        this.deleteButton.setToolTipText("Delete unit from database");
        this.deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.deleteButton);

        this.printButton.setText("Print");
        this.printButton.setToolTipText("Print unit entry from database");
        this.printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                printButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.printButton);

        this.shipButton.setText("Ship");
        this.shipButton.setToolTipText("Ship the unit");
        this.shipButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                shipButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.shipButton);

        this.tcSheetButton.setText("TC Sheet");
        this.tcSheetButton.setToolTipText("Generate the T&C sheet for the unit");
        this.tcSheetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tcSheetButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.tcSheetButton);

        this.holdButton.setText("Hold");
        this.holdButton.setToolTipText("Place the unit on hold");
        this.holdButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                holdButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.holdButton);

        this.newPartButton.setText("New Part");
        this.newPartButton.setToolTipText("Enter New Part");
        this.newPartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newPartButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.newPartButton);

        this.editButton.setText("Edit");
        this.editButton.setToolTipText("Edit existing Part");
        this.editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.editButton);

        this.scrapButton.setText("Scrap");
        this.scrapButton.setToolTipText("Scrap the unit");
        this.scrapButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                scrapButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.scrapButton);

        this.revertButton.setText("Revert");
        this.revertButton.setToolTipText("Revert the unit to in process");
        this.revertButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                revertButtonActionPerformed(evt);
            }
        });

        this.toolBar.add(this.revertButton);

        // The secondary MAC button is configured but not placed on the tool bar
        this.secondMacButton.setText("2nd MAC");
        this.secondMacButton.setToolTipText("Assign secondary MAC address for the unit");
        this.secondMacButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                secondMacButtonActionPerformed(evt);
            }
        });

        // For Q330 the license and convert buttons are never configured or added. updateTabPane
        // still toggles their enabled state.
        if (!ETracker.productClass().equals("Q330")) {
            this.jvmLicenseButton.setText("JVM Lic");
            this.jvmLicenseButton.setToolTipText("Assign optional JVM license to the unit");
            this.jvmLicenseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jvmLicenseButtonActionPerformed(evt);
                }
            });
            this.compilerLicenseButton.setText("C Compiler");
            this.compilerLicenseButton.setToolTipText("Install optional C Compiler on the unit");
            this.compilerLicenseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    compilerLicenseButtonActionPerformed(evt);
                }
            });

            this.rockhoundLicenseButton.setText("Rockhound");
            this.rockhoundLicenseButton.setToolTipText("Install optional Rockhound on the unit");
            this.rockhoundLicenseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    rockhoundLicenseButtonActionPerformed(evt);
                }
            });

            this.unitConvertButton.setText("Convert");
            this.unitConvertButton.setToolTipText("Convert the unit from one type to another");
            this.unitConvertButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    unitConvertButtonActionPerformed(evt);
                }
            });

            this.toolBar.add(this.unitConvertButton);
        }

        getContentPane().add(this.toolBar, java.awt.BorderLayout.NORTH);

        this.tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
        // The change listener is registered before the tabs are added. Adding the first tab
        // selects index 0 and fires stateChanged, which runs updateTabPane and sets _currentJList
        // before any button handler can use it.
        this.tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                tabbedPaneStateChanged(evt);
            }
        });

        // When the TMODE system property is set, any mouse move over the frame or tabs relocates
        // the window to a random spot, with x in 10..759 and y in 10..559.
        if (System.getProperty("TMODE") != null) {
            this.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent evt) {
                    setLocation(10 + (int) (Math.random() * 750), 10 + (int) (Math.random() * 550));
                }
            });
            this.tabbedPane.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent evt) {
                    setLocation(10 + (int) (Math.random() * 750), 10 + (int) (Math.random() * 550));
                }
            });
        }

        // Let's add some listeners to handle user interaction with the different lists.
        this.inProcessJList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                inProcessJListMouseClicked(evt);
            }
        });
        this.inProcessJList.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                inProcessJListKeyTyped(evt);
            }
        });
        this.shippedJList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                shippedJListMouseClicked(evt);
            }
        });
        this.shippedJList.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                shippedJListKeyTyped(evt);
            }
        });
        this.holdJList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                holdJListMouseClicked(evt);
            }
        });
        this.holdJList.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                holdJListKeyTyped(evt);
            }
        });
        this.scrappedJList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                scrappedJListMouseClicked(evt);
            }
        });
        this.scrappedJList.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                scrappedJListKeyTyped(evt);
            }
        });
        this.inProcessScrollPane.setViewportView(this.inProcessJList);

        this.tabbedPane.addTab("In Process", this.inProcessScrollPane);

        this.shippedScrollPane.setViewportView(this.shippedJList);

        this.tabbedPane.addTab("Shipped", this.shippedScrollPane);

        this.holdScrollPane.setViewportView(this.holdJList);

        this.tabbedPane.addTab("OnHold", this.holdScrollPane);

        this.scrappedScrollPane.setViewportView(this.scrappedJList);

        this.tabbedPane.addTab("Scrapped", this.scrappedScrollPane);

        getContentPane().add(this.tabbedPane, java.awt.BorderLayout.CENTER);

        this.fileMenu.setText("File");
        this.exitMenuItem.setText("Exit");
        this.exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });

        this.fileMenu.add(this.exitMenuItem);

        this.menuBar.add(this.fileMenu);

        this.helpMenu.setText("Help");
        this.aboutMenuItem.setText("About");
        this.aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });

        this.helpMenu.add(this.aboutMenuItem);

        this.menuBar.add(this.helpMenu);

        setJMenuBar(this.menuBar);

        this.inProcessJList.setBackground(new Color(220, 245, 255));
        this.shippedJList.setBackground(new Color(220, 255, 225));
        this.holdJList.setBackground(new Color(255, 255, 220));
        this.scrappedJList.setBackground(new Color(255, 220, 220));

		enforceReadOnlyMode();

        // pack lays out the components. setSize then overrides the packed size with a fixed
        // 600x440 window, centred on screen; on a 1920x1080 screen that is at (660, 320).
        pack();

        // Center the frame and resize it to a size that works fine for the user
		Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(new Dimension(600, 440));
        setLocation((screenDimension.width - 600) / 2, (screenDimension.height - 440) / 2);
    }//GEN-END:initComponents
	
    private void editSelectedInProcessItem() {

		if (_readOnlyMode) {
			return;
		}
	
		// Grab the selected unit from the inProcessJList
		String selectedUnit = (String) this.inProcessJList.getSelectedValue();

		// Open the parameter editor on the unit's config file
		new ParamEditor(this, "Parameter Editor", ETrackerOps.toPedFilename(selectedUnit, 1), ETrackerOps.toCfgFilename("InProcess", selectedUnit));

		// Update the inProcessList
		this.updateTabPane(this._currentTabPaneIndex);
	}

    final void inProcessJListMouseClicked(MouseEvent e) {
        // A double click opens the parameter editor on the unit; in read-only mode nothing
        // happens.
        if (e.getClickCount() == 2) {
            // Trigger the param editor
            editSelectedInProcessItem();
        }
    }

    final void shippedJListMouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // Print the currently selected Unit from the shipped list

			try {
				ETrackerOps.printUnit("Shipped", (String) this.shippedJList.getSelectedValue());
			} catch (Exception tException) {
				GUI.error(tException.getMessage());
			}

        }
    }

    final void holdJListMouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
			try {
				ETrackerOps.printUnit("OnHold", (String) this.holdJList.getSelectedValue());
			} catch (Exception tException) {
				GUI.error(tException.getMessage());
			}
        }
    }

    final void scrappedJListMouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
			try {
				ETrackerOps.printUnit("Scrapped", (String) this.scrappedJList.getSelectedValue());
			} catch (Exception tException) {
				GUI.error(tException.getMessage());
			}
        }
    }

    final void inProcessJListKeyTyped(KeyEvent e) {
        // Enter acts like a double click on the same list.
        if (e.getKeyChar() == '\n') {
            editSelectedInProcessItem();
        }
    }

    final void shippedJListKeyTyped(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
            try {
				ETrackerOps.printUnit("Shipped", (String) this.shippedJList.getSelectedValue());
			} catch (Exception e2) {
                GUI.error(e2.getMessage());
            }
        }
    }

    final void holdJListKeyTyped(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
           try {
				ETrackerOps.printUnit("OnHold", (String) this.holdJList.getSelectedValue());
			} catch (Exception e2) {
                GUI.error(e2.getMessage());
            }
        }
    }

    final void scrappedJListKeyTyped(KeyEvent e) {
        if (e.getKeyChar() == '\n') {
			try {
				ETrackerOps.printUnit("Scrapped", (String) this.scrappedJList.getSelectedValue());
			} catch (Exception e2) {
					GUI.error(e2.getMessage());
			}
        }
    }

    private void aboutMenuItemActionPerformed(ActionEvent evt) {

		// Create the "About" dialog text and display it in a dialog box
		GUI.info(GUI.getAppName() + ", " + GUI.getAppVersion() + "\n" + GUI.getCopyright(), "About");

    }                                             

	// This method disables buttons that allow users to change anything in the database.
	private void enforceReadOnlyMode() {

		if (this._readOnlyMode) {
			this.newButton.setEnabled(false);
			this.deleteButton.setEnabled(false);
			this.shipButton.setEnabled(false);
			this.holdButton.setEnabled(false);
			this.scrapButton.setEnabled(false);
			this.revertButton.setEnabled(false);
			this.newPartButton.setEnabled(false);
			this.editButton.setEnabled(false);
			this.secondMacButton.setEnabled(false);
			this.jvmLicenseButton.setEnabled(false);
			this.compilerLicenseButton.setEnabled(false);
			this.unitConvertButton.setEnabled(false);
			}
	}
	
    // This method updates the tabbed pane to reflect the current status of the database.
    private void updateTabPane(int tabPaneIndex) {

		try {

			// Cases 0 to 3 follow the addTab order below: In Process, Shipped, OnHold, Scrapped.
			// Reordering the tabs requires changing every switch on _currentTabPaneIndex.
			switch (this._currentTabPaneIndex) {
				case 0: {

					this._currentJList = this.inProcessJList;
					this.shipButton.setEnabled(true);
					this.holdButton.setEnabled(true);
					this.scrapButton.setEnabled(true);
					this.revertButton.setEnabled(false);
					this.tcSheetButton.setEnabled(false);
					this.secondMacButton.setEnabled(true);
					this.jvmLicenseButton.setEnabled(true);
					this.compilerLicenseButton.setEnabled(true);
					this.unitConvertButton.setEnabled(true);
					this.inProcessJList.setListData(ETrackerOps.getInProcessList());
					break;
				}
				case 1: {
					this._currentJList = this.shippedJList;
					this.shipButton.setEnabled(false);
					this.holdButton.setEnabled(false);
					this.scrapButton.setEnabled(false);
					this.revertButton.setEnabled(true);
					this.tcSheetButton.setEnabled(true);
					this.secondMacButton.setEnabled(false);
					this.jvmLicenseButton.setEnabled(false);
					this.compilerLicenseButton.setEnabled(false);
					this.unitConvertButton.setEnabled(false);
					this.shippedJList.setListData(ETrackerOps.getShippedList());
					break;
				}
				case 2: {

					this._currentJList = this.holdJList;
					this.shipButton.setEnabled(false);
					this.holdButton.setEnabled(false);
					this.scrapButton.setEnabled(false);
					this.revertButton.setEnabled(true);
					this.tcSheetButton.setEnabled(false);
					this.secondMacButton.setEnabled(false);
					this.jvmLicenseButton.setEnabled(false);
					this.compilerLicenseButton.setEnabled(false);
					this.unitConvertButton.setEnabled(false);
					this.holdJList.setListData(ETrackerOps.getOnHoldList());
					break;
				}
				case 3: {

					this._currentJList = this.scrappedJList;
					this.shipButton.setEnabled(false);
					this.holdButton.setEnabled(false);
					this.scrapButton.setEnabled(false);
					this.revertButton.setEnabled(true);
					this.tcSheetButton.setEnabled(false);
					this.secondMacButton.setEnabled(false);
					this.jvmLicenseButton.setEnabled(false);
					this.compilerLicenseButton.setEnabled(false);
					this.unitConvertButton.setEnabled(false);
					this.scrappedJList.setListData(ETrackerOps.getScrappedList());
					break;
				}
			}
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}

		// This must run after the switch, because the cases re-enable editing buttons. In
		// read-only mode the disables here always win.
		this.enforceReadOnlyMode();

	}

    private void tabbedPaneStateChanged(ChangeEvent e) {
		this._currentTabPaneIndex = this.tabbedPane.getSelectedIndex();
		this.updateTabPane(this._currentTabPaneIndex);
    }

    private void printButtonActionPerformed(ActionEvent evt) {

		// getSelectedValues returns an empty array when nothing is selected. That case, like a
		// multiple selection, goes to the list-print call with the whole array. Exactly one
		// selection prints just that unit.
		Object[] selectedRecords = this._currentJList.getSelectedValues();
		boolean onlySelection = false;

		if (selectedRecords != null) {
			if (selectedRecords.length == 1) {
				onlySelection = true;
			}
		}

		// Print the current list
		try {
			switch (this._currentTabPaneIndex) {
				case 0 : {

					// Check how many records  were actually selected
					if (onlySelection) {
						// Print the only selected record in the In Process list
						ETrackerOps.printUnit("InProcess", (String) selectedRecords[0]);
					} else {
						// More records were selected, handle them all at once
						ETrackerOps.printInProcessList(selectedRecords);
					}

					break;
				}
				case 1 : {
				
					// Check how many records were actually selected
					if (onlySelection) {
						// Print the only selected record in the Shipped list
						ETrackerOps.printUnit("Shipped", (String) selectedRecords[0]);
					} else {
						// More records were selected, handle them all at once
						ETrackerOps.printShippedList(selectedRecords);
					}

					break;
				}
				case 2 : {

					// Check how many records were actually selected
					if (onlySelection) {
						// Print the only selected record in the On Hold list
						ETrackerOps.printUnit("OnHold", (String) selectedRecords[0]);
					} else {
						// More records were selected, handle them all at once
						ETrackerOps.printOnHoldList(selectedRecords);
					}

					break;
				}
				case 3 : {

					// Check how many records were actually selected
					if (onlySelection) {
						// Print the only selected record in the Scrapped list
						ETrackerOps.printUnit("Scrapped", (String) selectedRecords[0]);
					} else {
						// More records were selected, handle them all at once
						ETrackerOps.printScrappedList(selectedRecords);
					}

					break;
				}
			}
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}

	}

    private void holdButtonActionPerformed(ActionEvent evt) {

		try {

			// Grab the selected records from the in process list
			Object[] selectedRecords = this.inProcessJList.getSelectedValues();

			// Bail if no records were selected
			if (selectedRecords == null || selectedRecords.length < 1) {
				return;
			}

			// Confirm the hold action with the user before proceeding
			if (GUI.getYesNo("Place " + selectedRecords.length + " unit(s) on Hold?", "Confirm")) {

				// Move the units to the onHoldList folder
				Vector selectedUnits = new Vector();
				// The loop copies the selection into a Vector, adding and advancing in the update
				// clause with an empty body.
				for (int i = 0; i < selectedRecords.length; selectedUnits.add(selectedRecords[i]), i++);

				ETrackerOps.moveToOnHold(selectedUnits);

				// Update the tab pane contents
				this.updateTabPane(0);
			}
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}
    }

	// This function opens a dialog, allowing a user to edit an existing board part.
    private void editButtonActionPerformed(ActionEvent evt) {

		// Ask the user which board he would like to edit
		String boardType = "";
		String[] boardList = {"Front Panel", "SD/GPS", "Processor", "Main Board", "Sensor Interface"};
		StringSelectDialog boardListDialog = new StringSelectDialog(this, "Select Board Type:", "Board", boardList);
		boardType = boardListDialog.getSelection();

		if (boardType != null) {
			
			String partNumber = "";
			// Each board type maps to one fixed part number. The same table appears in
			// newPartButtonClicked and must be kept in step. Any other value leaves partNumber
			// empty.
			if (boardType.equals("Front Panel")) {
				partNumber = "114250-PL";
			} else if (boardType.equals("Main Board")) {
				partNumber = "114260-PL";
			} else if (boardType.equals("Processor")) {
				partNumber = "811473";                   
			} else if (boardType.equals("SD/GPS")) {
				partNumber = "114255-PL";
			} else if (boardType.equals("Sensor Interface")) {
				partNumber = "114265-PL";
			}

			String serialNumber = GUI.getString("Serial Number", "Serial Number");
			// A serial that atoi reads as 0 is not edited.
			if (Misc.atoi(serialNumber) != 0 && serialNumber != null) {
				// Now use the serial number to load the input dialog
				ETrackerOps.editPart(this, boardType, partNumber, serialNumber);
			}
		}
	}

    private void newPartButtonActionPerformed(ActionEvent evt) {
		new newPartButtonClicked(this, this).start();
	}
	
    private void scrapButtonActionPerformed(ActionEvent evt) {

		try {

			// Grab the selected records from the in process list
			Object[] selectedRecords = this.inProcessJList.getSelectedValues();

			// Bail if no records were selected
			if (selectedRecords == null || selectedRecords.length < 1) {
				return;
			}

			// Confirm the scrap action with the user before proceeding
			if (GUI.getYesNo("Scrap " + selectedRecords.length + " unit(s) ?", "Confirm")) {

				// Move the units to the scrapped folder
				Vector selectedUnits = new Vector();
				for (int i = 0; i < selectedRecords.length; selectedUnits.add(selectedRecords[i]), i++);

				ETrackerOps.moveToScrapped(selectedUnits);
			
				// Update the tab pane contents
				this.updateTabPane(0);
			}
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}
	}

    private void deleteButtonActionPerformed(ActionEvent evt) {

        // Grab the selected records from the list of the tab shown
        Object[] selectedRecords = this._currentJList.getSelectedValues();

        // Bail if no records were selected
        if (selectedRecords == null || selectedRecords.length < 1) {
            return;
        }

        // Confirm the delete action with the user before proceeding
        if (GUI.getYesNo("Delete " + selectedRecords.length + " unit(s) ?", "Confirm")) {

            // Collect the units to delete
            Vector selectedUnits = new Vector();
            for (int i = 0; i < selectedRecords.length; selectedUnits.add(selectedRecords[i]), i++);

			try {
				// Proceed with the deletion
				switch (this._currentTabPaneIndex) {
					case 0: {
						ETrackerOps.deleteFromInProcess(selectedUnits);
						break;
					}
					case 1: {
						ETrackerOps.deleteFromShipped(selectedUnits);
						break;
					}
					case 2: {
						ETrackerOps.deleteFromOnHold(selectedUnits);
						break;
					}
				}
			} catch (Exception tException) {
				GUI.error(tException.getMessage());
			}

			// Update the tab pane contents
			this.updateTabPane(this._currentTabPaneIndex);
        }
    }
                
    private void revertButtonActionPerformed(ActionEvent evt) {

        // Get the activeList and the selected units for reversion
        Object[] selectedUnits = this._currentJList.getSelectedValues();

		// Bail if no records were selected
        if (selectedUnits == null || selectedUnits.length < 1) {
            return;
        }

		// Ask the user if he really wants to send the selected units back to InProcess
		String queryString = "Revert " + selectedUnits.length + " unit(s) to In Process list?";

		// Perform the required operation
		try {
			// On the In Process tab no case matches, and only the refresh below runs.
			switch (this._currentTabPaneIndex) {
				case 1: {

					// Ask the user to confirm the operation
					if (!GUI.getYesNo(queryString, "Confirm")) {
						return;
					}
		
					ETrackerOps.revertShippedUnits(this, selectedUnits);
					break;
				}
				case 2: {

					// Ask the user to confirm the operation
					if (!GUI.getYesNo(queryString, "Confirm")) {
						return;
					}
		
					ETrackerOps.revertOnHoldUnits(this, selectedUnits);
					break;
				}
				case 3: {
				
					// Ask the user to confirm the operation
					if (!GUI.getYesNo(queryString, "Confirm")) {
						return;
					}

					for (int i = 0; i < selectedUnits.length; i++) {
					// Find out which unit we are trying to revert
					String unitID = null;

					// Determine the ID of the Unit getting reverted
					String cfgFilename = ETrackerOps.toCfgFilename("Scrapped", (String) selectedUnits[i]);
						ConfigFile configFile;
						try {
							configFile = new ConfigFile(cfgFilename);
							configFile.read();
							unitID = configFile.getValue(ETracker.productClass() + "UnitType") + "_" + configFile.getValue(ETracker.productClass() + "UnitSerialNo");
							ETrackerOps.revertScrappedUnit(this, (String) selectedUnits[i], unitID);
					} catch (IOException ioe) {
						GUI.error(ioe.getMessage());
					}
					}
					break;
				}
			}

			// Update the tab pane contents
			this.updateTabPane(this._currentTabPaneIndex);
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}
	}

	// This function assigns a secondary MAC address to the selected unit.  If a secondary MAC address has already been
	// assigned to the unit, a message box will pop up and the user will be alerted.
    private void secondMacButtonActionPerformed(ActionEvent evt) {

		// Make sure that an item was selected.
		Object[] selectedUnits = this._currentJList.getSelectedValues();
        if (selectedUnits == null || selectedUnits.length < 1) {
            return;
        } else if (selectedUnits.length > 1) {
			GUI.error("Secondary MAC addresses can only be assigned to one unit at a time!");
			return;
		}

		// The selection count comes from the current tab's list, but the unit is read from
		// inProcessJList. The button is enabled only on the In Process tab.
		String fileName = (String) this.inProcessJList.getSelectedValue();
		String filePath = ETrackerOps.toCfgFilename("InProcess", fileName);
		try {
			ConfigFile fileReader;
			fileReader = new ConfigFile(filePath);
			fileReader.read();
			String queryString = "Assign secondary MAC address to " + fileReader.getValue(ETracker.productClass() + "UnitTitle") + " S/N " + fileReader.getValue(ETracker.productClass() + "UnitSerialNo") + "?";
			if (GUI.getYesNo(queryString, "Confirm")) {
				// Check if the secondary MAC address was alredy assigned
				String tempString = fileReader.getValue("SecondaryEthernetMACAddress", "None");
				if (tempString.equals("None")) {
					// If a secondary MAC address has not yet been assigned, proceed with assignment
					int nextFreeMacOffset = ETrackerOps.getNextMacOffset();
					if (nextFreeMacOffset >= 0) {
						String MAC_OUI = ETrackerOps.getMacOUI();
						// The offset becomes the last three octets after the OUI. Six hex digits
						// are cut into pairs, e.g. 00012A gives <OUI>:00:01:2A. An offset below 0
						// means the pool is exhausted.
						String macBottomBits = Misc.toHex(nextFreeMacOffset, 6);
						String nextFreeMacAddr = MAC_OUI + ":" + macBottomBits.substring(0, 2) + ":" + macBottomBits.substring(2, 4) + ":" + macBottomBits.substring(4, 6);
						fileReader.setValue("SecondaryEthernetMACAddress", nextFreeMacAddr);

						// Let the user review the unit in the parameter editor
						ParamEditor tParamEditor = new ParamEditor(this, "Parameter Editor",  ETrackerOps.toPedFilename(fileName, 1), filePath);

						if (tParamEditor.isCancelled()) {
							// If the user cancelled the MAC address assignment, erase the config file and return immediately
							File tempFile = new File(filePath);
							tempFile.delete();
						} else {
							// The user assigned the MAC address, increase the counter and update the ModTimeFiles
							ETrackerOps.incNextMacOffset();
							ETrackerOps.touchModTimeFiles();
						}
					} else {
						GUI.error("Sorry, no more MAC addresses available!");
					}
				} else {
					GUI.error("A secondary MAC address has already been assigned to this unit!");
				}
			}
		} catch (IOException ioe) {
			GUI.error(ioe.getMessage());
		}
	}

    private void jvmLicenseButtonActionPerformed(ActionEvent evt) {

		Object[] selectedUnits = this._currentJList.getSelectedValues();
        if (selectedUnits == null || selectedUnits.length < 1)  // Bail if no units are selected
            return;
        else if (selectedUnits.length > 1) {
			GUI.error("JVM licenses can only be assigned to one unit at a time!");
			return;
		}
		
		String fileName = (String) this.inProcessJList.getSelectedValue();  // Get the reference to the selection, as shown by the ListModel
		String filePath = ETrackerOps.toCfgFilename("InProcess", (String) fileName);
		try {
			ConfigFile fileReader;
			fileReader = new ConfigFile(filePath);
			fileReader.read();
			String queryString = "Assign JVM license to " + fileReader.getValue(ETracker.productClass() + "UnitTitle") + " S/N " + fileReader.getValue(ETracker.productClass() + "UnitSerialNo") + "?";
			if (GUI.getYesNo(queryString, "Confirm")) {
				// Check if a JVM license was already assigned
				String tempString = fileReader.getValue("JVMLicense", "None");
				if (tempString.equals("None")) {
					// If a JVM license has not yet been assigned, proceed with assignment
					int nextJVMLicense = ETrackerOps.getNextJVMLicense();
					// Only a positive license number is usable. 0 or below is treated as none
					// left.
					if (nextJVMLicense > 0) {
						fileReader.setValue("JVMLicense", nextJVMLicense + "");

						// Let the user review the unit in the parameter editor
						ParamEditor tParamEditor = new ParamEditor(this, "Parameter Editor",  ETrackerOps.toPedFilename(fileName, 1), filePath);

						if (tParamEditor.isCancelled()) {
							// If the user cancelled the JVM license assignment, erase the config file and return immediately
							File tempFile = new File(filePath);
							tempFile.delete();
						} else {
							// The user assigned the JVM license, increase the counter and update the ModTimeFiles
							ETrackerOps.incNextJVMLicense();
							ETrackerOps.touchModTimeFiles();
						}
					} else {
						GUI.error("Sorry, no more JVM licenses available!");
					}
				} else {
					GUI.error("A JVM license has already been assigned to this unit!");
				}
			}
		} catch (IOException ioe) {
			GUI.error(ioe.getMessage());
		}
	}

    private void compilerLicenseButtonActionPerformed(ActionEvent evt) {

		Object[] selectedUnits = this._currentJList.getSelectedValues();
        if (selectedUnits == null || selectedUnits.length < 1)  // Bail if no units are selected
            return;
        else if (selectedUnits.length > 1) {
			GUI.error("C Compiler can only be installed on one unit at a time!");
			return;
		}
		
		String fileName = (String) this.inProcessJList.getSelectedValue();  // Get the reference to the selection, as shown by the ListModel
		String filePath = ETrackerOps.toCfgFilename("InProcess", fileName);
		try {
			ConfigFile fileReader;
			fileReader = new ConfigFile(filePath);
			fileReader.read();
			String queryString = "Install C Compiler on " + fileReader.getValue(ETracker.productClass() + "UnitTitle") + " S/N " + fileReader.getValue(ETracker.productClass() + "UnitSerialNo") + "?";
			if (GUI.getYesNo(queryString, "Confirm")) {
				// Unlike the MAC and JVM actions, there is no check for an earlier request and no
				// counter to advance.
				fileReader.setValue("CCompiler", "Requested");

				// Let the user review the unit in the parameter editor
				ParamEditor tParamEditor = new ParamEditor(this, "Parameter Editor",  ETrackerOps.toPedFilename(fileName, 1), filePath);

				if (tParamEditor.isCancelled()) {
					// If the user cancelled the C Compiler request, erase the config file and return immediately
					File tempFile = new File(filePath);
					tempFile.delete();
				} else {
					// The user requested the C Compiler, update the ModTimeFiles
					ETrackerOps.touchModTimeFiles();
				}
			}
		} catch (IOException ioe) {
			GUI.error(ioe.getMessage());
		}
	}

    private void rockhoundLicenseButtonActionPerformed(ActionEvent evt) {

		Object[] selectedUnits = this._currentJList.getSelectedValues();
        if (selectedUnits == null || selectedUnits.length < 1)  // Bail if no units are selected
            return;
        else if (selectedUnits.length > 1) {
			GUI.error("Rockhound can only be installed on one unit at a time!");
			return;
		}
		
		String fileName = (String) this.inProcessJList.getSelectedValue();  // Get the reference to the selection, as shown by the ListModel
		String filePath = ETrackerOps.toCfgFilename("InProcess", (String) fileName);
		try {
			ConfigFile fileReader;
			fileReader = new ConfigFile(filePath);
			fileReader.read();
			String queryString = "Install Rockhound on " + fileReader.getValue(ETracker.productClass() + "UnitTitle") + " S/N " + fileReader.getValue(ETracker.productClass() + "UnitSerialNo") + "?";
			if (GUI.getYesNo(queryString, "Confirm")) {
				// Check if a JVM license is assigned (required for installation of Rockhound)
				String tempString = fileReader.getValue("JVMLicense", "None");
				if (tempString.equals("None")) {
					// If a JVM license has not yet been assigned, abort with an error message
					GUI.error("No JVM license has been assigned to this unit! - You must install this first");
				} else {
					fileReader.setValue("Rockhound", "Requested");

					// Let the user review the unit in the parameter editor
					ParamEditor tParamEditor = new ParamEditor(this, "Parameter Editor",  ETrackerOps.toPedFilename(fileName, 1), filePath);

					if (tParamEditor.isCancelled()) {
						// If the user cancelled the Rockhound request, erase the config file and return immediately
						File tempFile = new File(filePath);
						tempFile.delete();
					} else {
						// The user requested Rockhound, update the ModTimeFiles
						ETrackerOps.touchModTimeFiles();
					}
				}
			}
		} catch (IOException ioe) {
			GUI.error(ioe.getMessage());
		}
	}

    private void unitConvertButtonActionPerformed(ActionEvent evt) {
		new convertButtonClicked(this, this).start();
	}

    private void shipButtonActionPerformed(ActionEvent evt) {

		// Get the active list and the selected unit for shipment
		try {

			String selectedUnit = (String) this.inProcessJList.getSelectedValue();

			// Shipping works on a single unit, the lead selection of inProcessJList.
			if (selectedUnit == null) {
				// Bail if no unit is selected
				return;
			}

			// Ship the unit
			ETrackerOps.shipUnit(this, selectedUnit);

			// Update the tab pane contents
			this.updateTabPane(0);
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}
	}

    private void tcSheetButtonActionPerformed(ActionEvent evt) {
		// Get the selected unit whose T&C sheet will be opened
		try {

			String selectedUnit = (String) this.shippedJList.getSelectedValue();

			if (selectedUnit == null) {
				// Bail if no unit is selected
				return;
			}

			// The first whitespace token of the Shipped entry is the serial. A serial shorter than
			// four characters gets one leading zero, e.g. "123" becomes "0123". Any TCSheets file
			// ending in <serial>.html matches.
			String serialNumber = new StringTokenizer(selectedUnit).nextToken();

			if (serialNumber.length() < 4) {
				serialNumber = "0" + serialNumber;
			}

			File tcSheetDir = new File("TCSheets");
			File[] matchingFiles = tcSheetDir.listFiles();
			String selection = "";
			Vector matchingFileList = new Vector();

			// The directory is TCSheets under the working directory.
			if (matchingFiles.length == 0) {
				GUI.error("No TCSheets found in /TCSheets directory.");
				return;
			}

			for (int i = 0; i < matchingFiles.length; i++)
			{
				String tString = matchingFiles[i].getName();

				if (tString.endsWith(serialNumber + ".html"))
				{
					matchingFileList.add("" + tString);
				}
			}

			String filename = "";

			if (matchingFileList.size() == 0)
			{
				GUI.error("No TCSheets found for that SN.");
				return;
			} else if (matchingFileList.size() == 1)
			{
				filename = "TCSheets" + File.separator + (String) matchingFileList.elementAt(0);
				// This opens the sheet through the Windows explorer command, without waiting.
				SystemCall.run("explorer " + filename, false);
				return;
			} else
			{
				String[] matchingFileNames = new String[matchingFileList.size()];

				// Convert the whole Vector to a string array
				for (int i = 0; i < matchingFileList.size(); matchingFileNames[i] = "" + (String) matchingFileList.elementAt(i), i++);

				// Ask the user to choose a T&C Sheet
				StringSelectDialog stringSelectIO = new StringSelectDialog(this, "Select TC Sheet:", "TC Sheet", matchingFileNames);
				// A cancelled choice yields null here, which is still appended to the path and
				// passed on.
				selection = stringSelectIO.getSelection();
				filename = "TCSheets" + File.separator + selection;
				SystemCall.run("explorer " + filename, false);
				return;
			}

		} catch (Exception e) {
			GUI.error("Failed to open TCSheet.  Error: " + e);
			return;
		}
	}

    private void newButtonActionPerformed(ActionEvent evt) {
		new newButtonClicked(this, this).start();
	}

  /**
   * One lock is shared by the whole process. Every worker thread that checks isLocked must reach
   * unLock on each exit path, or later New, New Part and Convert actions keep seeing the lock.
   */
  private static FileLock _lock = null;
  private static FileOutputStream _lockFile;
  /** The worker thread holding the lock; other threads of this process see it as locked. */
  private static Thread _lockHolder = null;
  /**
   * Closing the stream also closes its channel, which releases the file lock. The lock and owner
   * files are deleted only when a lock was actually obtained, so a failed attempt leaves another
   * holder's files in place. A thread other than the holder changes nothing.
   */
  public static synchronized void unLock() {
	  if (_lockHolder != null && _lockHolder != Thread.currentThread()) {
		  return;
	  }
	  if (_lockFile != null) {
		  try {
			  _lockFile.close();
		  } catch (IOException e) {
		  }
	  }
	  if (_lock != null) {
		  File file = new File("owner" + ".cfg");
		  file.delete();
		  file = new File("lock" + ".cfg");
		  file.delete();
	  }
	  _lock = null;
	  _lockHolder = null;
  }
  
public static class newButtonClicked extends Thread {
	private final ETrackerFrame frame;
	JFrame thisFrame;

	public newButtonClicked(ETrackerFrame frame, JFrame thisFrame) {
		this.frame = frame;
		this.thisFrame = thisFrame;
	}

	public void run() {
		if (frame.isLocked()) {
			// wait here while checking the lock a couple times at 2 second
			// intervals
			for (int ii = 0; ii < 5; ii++) {
				ii++;
				if (!frame.isLocked()) {
					GUI.floater(null);
					break;
				}
				Misc.sleep(2000);
				if (ii == 5) {
					GUI.floater("Program is still locked.  Please try again later.");
					Misc.sleep(3000);
					GUI.floater(null);
					ETrackerFrame.unLock();
					return;
				}
			}
		}
		GUI.floater(null);
		String unitType;

		/////////////////////////////////////////////////////////////////////////////
		// Get type of unit to create
		/////////////////////////////////////////////////////////////////////////////

		unitType = "";

		String[] mainList = null;
		ConfigFile tRecord = new ConfigFile("etracker.cfg");

		// Read the configuration file
		try {
			// A failed read is reported, and the defaults below leave an empty model list.
			tRecord.read();
		} catch (Exception tException) {
			GUI.error(tException.getMessage());
		}

		// Grab the models made available from the configuration file
		String supportedRockModels = tRecord.getValue("RockTypes", "");
		String supportedQ330Models = tRecord.getValue("Q330Types", "");
		StringTokenizer rocks = new StringTokenizer(supportedRockModels, ";");
		StringTokenizer q330s = new StringTokenizer(supportedQ330Models, ";");
		// The dialog lists every RockTypes entry, then every Q330Types entry. Both are semicolon
		// separated, e.g. "A;B" and "C" give [A, B, C].
		mainList = new String[rocks.countTokens() + q330s.countTokens()];
		int modelIndex = 0;

		// Extract all the Rocks first
		while (rocks.hasMoreTokens()) {
			String rockType = rocks.nextToken();
			mainList[modelIndex++] = rockType;
		}

		// Extract all the Q330s next
		while (q330s.hasMoreTokens()) {
			String q330Type = q330s.nextToken();
			mainList[modelIndex++] = q330Type;
		}

		// Ask the user to choose a model
		StringSelectDialog stringSelectIO = new StringSelectDialog(frame,
				"Select Unit Type:", "New Unit", mainList);
		unitType = stringSelectIO.getSelection();

		// A cancelled dialog creates nothing, but the lock is still released below.
		if (unitType != null) {

			// Proceed to create the unit
			ETrackerOps.newInProcessUnit(thisFrame, unitType);

			// Update the tab pane contents
			frame.updateTabPane(0);

		} // end if unitType != null
		// unlock databases
		ETrackerFrame.unLock();
	} // end run()
} // end newButtonClicked class
  
 
public static class newPartButtonClicked extends Thread {
	private final ETrackerFrame frame;
	JFrame thisFrame;
	
	public newPartButtonClicked(ETrackerFrame frame, JFrame thisFrame) {
		this.frame = frame;
		this.thisFrame = thisFrame;
	}
	
	public void run() {
		if (frame.isLocked()) {
			// wait here while checking the lock a couple times at 2 second
			// intervals
			for (int ii = 0; ii < 5; ii++) {
				ii++;
				if (!frame.isLocked()) {
					GUI.floater(null);
					break;
				}
				Misc.sleep(2000);
				if (ii == 5) {
					GUI.floater("Program is still locked.  Please try again later.");
					Misc.sleep(3000);
					GUI.floater(null);
					ETrackerFrame.unLock();
					return;
				}
			}
			}
				GUI.floater(null);
					
	// Initialize frame and part type pulldown list
			String empty = "";
			String[] boardList = {"Front Panel", "SD/GPS", "Processor", "Main Board", "Sensor Interface"};
			//Access the board input dialog
			StringSelectDialog boardListDialog = new StringSelectDialog(thisFrame, "Select Board Type:", "Board", boardList);
			String boardType = boardListDialog.getSelection();

	//Only proceed if a type is selected
		if (boardType != null) {
//Initialize Part Number using board selection pulldown menu
			String partNumber = "";
					if (boardType.equals("Front Panel")) {
						partNumber = "114250-PL";
					} else if (boardType.equals("Main Board")) {
						partNumber = "114260-PL";
					} else if (boardType.equals("Processor")) {
						partNumber = "811473";                   
					} else if (boardType.equals("SD/GPS")) {
						partNumber = "114255-PL";
					} else if (boardType.equals("Sensor Interface")) {
						partNumber = "114265-PL";
					}
//Serial Number Input Loop Initialize; charFlag marks the first entry
			boolean newSerialNumbersDone = false;
			// charFlag is true only for the first part created in this run and false for every
			// later entry.
			boolean charFlag = true;
			while (!newSerialNumbersDone) {
//Get serial number
	 String input = GUI.getString("Serial No.or range (##-##)", "Serial No. (Form Will Follow)");
//Process serial number
		if (input != null) {
	 // A blank entry ends the input loop. Cancelling the prompt (null) also ends it, but falls
	 // through to the final unLock.
	 if (input.trim().equals("")) {
							newSerialNumbersDone = true;
							ETrackerFrame.unLock();
							return;
						}
	 // Modify HashEntry Prefix and Serial Number
						String serialNumber = input.trim();
						String hashEntryPrefix = "";
						int serialNumberTo = 0;
						int serialNumberFrom = 0;
						// charAt(0) relies on the blank check above, so serialNumber is never
						// empty here.
						char character = serialNumber.charAt(0); 
					// Get Character Serial Number
            if ((character>='A'&& character<='Z')||(character>='a'&&character<='z')) {
							hashEntryPrefix = hashEntryPrefix + serialNumber.charAt(0);
							// Check if there is a range
				//if there is two serial numbers i.e. "A50-A100"
							if(serialNumber.contains("-")) {
								StringTokenizer st = new StringTokenizer(serialNumber, "-"); 
								// Check that only 2 serial numbers are indicated
								if(st.countTokens() != 2) {
									GUI.error("Serial Number entry format incorrect.  Use range format example:  100-200");
									ETrackerFrame.unLock();
									return;
								}
								//For Char Serial Numbers
								String from = st.nextToken().trim().substring(1);
								String to = st.nextToken().trim().substring(1);
								// Check if there are leading zeros and append to serial number
					  for(int i = 0; i < from.length(); i++) {
									String zeroCheck =  "" + from.charAt(i);
												if(!zeroCheck.equals("0")) {
													break;
												}
									hashEntryPrefix = hashEntryPrefix + "0";
								}
									serialNumberFrom = Misc.atoi(from);
									serialNumberTo = Misc.atoi(to);
									// A range must strictly increase. "A10-A10" and "A10-A5" are
									// rejected, and the whole New Part run ends with the lock
									// released.
									if(serialNumberFrom >= serialNumberTo) {
										GUI.error("Error: First Serial number in range greater than or equal to last serial number.  Use range format example:  100-200.  Please Retry.");
										ETrackerFrame.unLock();
										return;
									}
									serialNumber = serialNumberFrom + "-" + serialNumberTo;
					//Single Serial Number
								} else {
									String from = serialNumber.substring(1);
									//check for leading zeros
									for(int i = 0; i < from.length(); i++) {
										String zeroCheck =  "" + from.charAt(i);
										if(!zeroCheck.equals("0")) {
											break;
									  }
										hashEntryPrefix = hashEntryPrefix + "0";
									}
									Misc.atoi(from);
									serialNumber = "" + from;
								}
						}
							ETrackerOps.newInProcessPart(thisFrame, boardType, partNumber, serialNumber, charFlag, hashEntryPrefix);  
							charFlag = false;
						}
//if Null input is detected 
						else {
							newSerialNumbersDone = true;
						}
					}
		}
		ETrackerFrame.unLock();
	}	
}	

public static class convertButtonClicked extends Thread {

	private final ETrackerFrame frame;
	JFrame thisFrame;

	public convertButtonClicked(ETrackerFrame frame, JFrame thisFrame) {
		this.frame = frame;
		this.thisFrame = thisFrame;
	}

	public void run() {
		if (frame.isLocked()) {
			// wait here while checking the lock a couple times at 2 second
			// intervals
			for (int ii = 0; ii < 5; ii++) {
				ii++;
				if (!frame.isLocked()) {
					GUI.floater(null);
					break;
				}
				Misc.sleep(2000);
				if (ii == 5) {
					GUI.floater("Program is still locked.  Please try again later.");
					Misc.sleep(3000);
					GUI.floater(null);
					ETrackerFrame.unLock();
					return;
				}
			}
		}
		GUI.floater(null);
					// Grab the selected units
				Object[] selectedUnits = frame._currentJList.getSelectedValues();

		        // Bail if no units are selected
		        if (selectedUnits == null || selectedUnits.length < 1) {                
					ETrackerFrame.unLock();
		            return;
				} else if (selectedUnits.length > 1) {
					GUI.error("Units can only be converted one unit at a time!");
					ETrackerFrame.unLock();
		            return;
		        }

		        // Ask the user to confirm the conversion
		        if (!GUI.getYesNo("Convert " + selectedUnits.length + " unit(s) ?", "Confirm")) {
					ETrackerFrame.unLock();
		            return;
				}

				// Get the ID of the unit to convert
		        String unitID = (String) frame.inProcessJList.getSelectedValue();

			// Lookup the location of the last ATE test executed on this unit.  If no such
			// file exists, bail with an error message.
			String testDataDir = "Tests";
			String testApp = "ETNA2";
			String testData = ETrackerOps.latestTestData(testDataDir, testApp, unitID);
			
			// Check if the test data indicates passed or failed tests
			if (testData != null) {
				boolean ateFailed = false;
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(testData));
				} catch (FileNotFoundException fnfe) {
					GUI.error("No ATE Test Data found!");
					ETrackerFrame.unLock();
					return;
				}
				while (true) {
					String inputString = null;
			        try {
			            inputString = reader.readLine();
			        } catch (IOException ioe)  {
			            break;
			        }
	
			        if (inputString == null) {
			            break;
			        } else {
						// Any line containing FAIL, in any case, marks the latest ETNA2 test as
						// failed and blocks the conversion.
						if (inputString.toUpperCase().indexOf("FAIL") >= 0) {
							ateFailed = true;
							break;
						}
			        }
		        }
				// Close the reader
				try {
					reader.close();
				} catch (IOException ioe) {}

				if (ateFailed) {
					GUI.error("Unit failed ATE tests!");
					ETrackerFrame.unLock();
					return;
				}

				String cfgFilename = ETrackerOps.toCfgFilename("InProcess", unitID);

				// Ask the user which unit type he wants to convert into
				// Read the configuration information off the etracker.cfg file
				String[] tunitList = null;
				ConfigFile tRecord = new ConfigFile("etracker.cfg");

				// Read the configuration file
				try {
					tRecord.read();
				} catch (Exception tException) {
					GUI.error(tException.getMessage());
				}

				// Save the supported Unit Types to a String Array
				StringTokenizer tNewUnits = new StringTokenizer(tRecord.getValue("RockTypes", ""), ";");
				int modelIndex = 0;
				Vector validNewUnitTypes = new Vector();

				// Get the type of the unit you are converting FROM
				StringTokenizer tempStringTokenizer = new StringTokenizer(unitID);
				tempStringTokenizer.nextToken();
				String baseType = tempStringTokenizer.nextToken();
								
				while (tNewUnits.hasMoreTokens()) {
					// Get the current token from the current unit list
					String unitType = tNewUnits.nextToken();

					// Skip the unit's current type
					if (unitType.toUpperCase().equals(baseType)) {
					} else {
						// Add this unit type to the list
						validNewUnitTypes.add(unitType);
					}
				}

				tunitList = new String[validNewUnitTypes.size()];

				// Convert the whole Vector to a string array
				for (int i = 0; i < validNewUnitTypes.size(); tunitList[i] = "" + (String) validNewUnitTypes.elementAt(i), i++);

				// Ask the user to choose a model
				StringSelectDialog stringSelectIO = new StringSelectDialog(frame, "Select NEW Unit Type:", "New Type", tunitList);
				String unitType = stringSelectIO.getSelection();

                // unit type is null if the user decides to cancel the select dialog.
                if (unitType != null) {

					// Transform the new unit type with no spaces, upper case to derive the parameter priameters
					String baseUnitType = unitType.toUpperCase().replace(' ', '_');
					String baseUnitTypeBaseType = tRecord.getValue(baseUnitType + "_BASETYPE", baseUnitType);

					// Split the old unit ID into serial number, unit number and category
					tempStringTokenizer = new StringTokenizer(unitID);
					String serialNo = tempStringTokenizer.nextToken();
					String tUnitName = unitType.replace(' ', '_');
					String unitNo = tempStringTokenizer.nextToken();
					String category = tempStringTokenizer.nextToken();							
					// create the name of the configuration file with the unit info.
					String tCfgFilename = ETrackerOps.toCfgFilename("InProcess", ETrackerOps.getNextTagNumber(tUnitName) + " " + baseUnitType + " " + category);

					// Alow the user to interact with this new unit
					// rename the old file
					File tOldFile = new File(cfgFilename);
					File tNewFile = new File(tCfgFilename);
					// The old config file is renamed in place, and the new record is then read
					// from the new name.
					tOldFile.renameTo(tNewFile);

					// Create a temporary holder for the unit record
					ConfigFile tUnitInfo = new ConfigFile(tCfgFilename);
					Parameters tTempUnitRecord = new ConfigFile(ETrackerOps.toCfgFilename("InProcess", unitID));

					try {
						tUnitInfo.read();
					} catch (Exception tException) {
						GUI.error(tException.getMessage());
					}

					// Copy ALL the old unit record data to the new unit record
					tUnitInfo.setValue("RockUnitType", baseUnitType);
					Parameters op = tTempUnitRecord;
					for (Enumeration e = op.getTags(); e.hasMoreElements();) {
						String tag = (String) e.nextElement();
						String val = op.getValue(tag, "");
						tUnitInfo.setValue(tag, val);
					}

					// Update the particular fields of the new unit record
					tUnitInfo.setValue(tUnitName + "UnitTitle", unitType);
					tUnitInfo.setValue("RockUnitSerialNo", "" + ETrackerOps.getNextTagNumber(tUnitName));
					tUnitInfo.setValue("Comment", "Converted from Unit: " + unitID);
					tUnitInfo.setValue("OldSerialNumber", serialNo);
					tUnitInfo.setValue(ETracker.productClass() + "UnitBaseType", baseUnitTypeBaseType);
					// UnitPartNo is cleared on the converted record.
					tUnitInfo.setValue("UnitPartNo", "");

					try {
						tUnitInfo.write();
					} catch (Exception tException) {
						GUI.error(tException.getMessage());
					}

					// Start the ParamEditor for the new unit
					new ParamEditor(thisFrame, "Parameter Editor",  baseUnitType + "_params1" + ".ped", tCfgFilename);
					try {
						ETrackerOps.convertUnit(thisFrame,  unitID, unitNo);
					} catch (Exception te) {
						GUI.error("Failed to convert unit " + unitID + ".  Please retry.  Error: " + te);
					}
					// The tag counter is advanced only after both getNextTagNumber reads above,
					// and whether or not convertUnit failed.
					ETrackerOps.incNextTagNumber(tUnitName);
					ETrackerOps.touchModTimeFiles();
					//Update the tab pane contents
					frame.updateTabPane(0);
				}
			} else {
				GUI.error("No ATE Test Data found!");
				ETrackerFrame.unLock();
				return;
			}
		ETrackerFrame.unLock();
	}
}


/**
 * Tries to take the cross-process lock on lock.cfg in the working directory, and keeps the stream
 * and lock in the static fields that unLock releases. tryLock returns null while another process
 * holds the lock, and a lock held by another worker thread of this process counts the same. The
 * holder's name is then read from owner.cfg and shown in the floater, and true is returned. An
 * IOException also counts as locked, so callers back off instead of proceeding.
 */
public boolean isLocked() {
	synchronized (ETrackerFrame.class) {
	try {
		// While another worker of this process holds the lock, its stream and lock are left alone.
		boolean held = _lockHolder != null;
		if (!held) {
			_lockFile = new FileOutputStream("lock" + ".cfg");
			_lock = _lockFile.getChannel().tryLock();
		}
		ConfigFile configFile = new ConfigFile("owner" + ".cfg");

		if (held || _lock == null) {
			configFile.read();
			String owner = configFile.getValue("Owner", "Unknown");
			GUI.floater("The program is locked by: " + owner + ".  Please wait...");

			return true;
		}
		_lockHolder = Thread.currentThread();
		// Owner is set only in memory here; this method never writes owner.cfg.
		configFile.setValue("Owner", System.getProperty("user.name"));
		return false;
	}
	catch (java.io.IOException ioe) {
		GUI.error(ioe.getMessage());
		return true;
	}
	}
}

  private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
      ETracker.exitApp();
  }//GEN-LAST:event_exitMenuItemActionPerformed

  /** Exit the Application */
  final void exitForm(WindowEvent evt) {
      ETracker.exitApp();
  }                                       
    
}
