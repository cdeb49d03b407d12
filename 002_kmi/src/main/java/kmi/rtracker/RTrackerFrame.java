/*
 * Builds and runs the main window: a toolbar of unit actions, four colour-coded lists in tabs (In
 * Process, Shipped, OnHold, Scrapped), and File and Help menus. Selecting a tab stores its index
 * and list, reloads that list through RTrackerOps and switches which buttons are enabled.
 * enforceReadOnlyMode runs again after every switch, so view-only mode keeps the edit buttons off.
 * Button handlers read the selection, confirm with GUI.getYesNo, then call RTrackerOps or open a
 * ParamEditor on the unit's config file, and finally refresh the tab. Small listener classes pass
 * list clicks, typed keys and window closing back into the frame's package-level handlers.
 */
package kmi.rtracker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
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

/**
 * This is the main frame class for RTracker.
 */
public class RTrackerFrame extends javax.swing.JFrame
{
   /**
    * Set once by the constructor; when true, enforceReadOnlyMode disables the editing buttons and
    * editSelectedInProcessItem returns at once.
    */
   private boolean _readOnlyMode = false;
   
   // Monospaced font used for all unit lists...
   private Font fixedWidthFont = new Font ("Monospaced", Font.BOLD, 14);
   
   // Index of current tab page (0=In Process, 1=Shipped, 2=OnHold, 3= Scrapped) ...
   private int _currentTabPaneIndex = 0;
   
   // The currently selected JList...
   private JList _currentJList = null;

   /** CTOR - create new RTrackerFrame
    * @param readOnly - true if running in "view only" mode.
    */
   public RTrackerFrame(boolean readOnly)
   {
      // The flag must be set before initComponents runs, because its final step,
      // enforceReadOnlyMode, reads it.
      _readOnlyMode = readOnly;
      initComponents();
      
      // set window icon...
      Image windowIcon = Toolkit.getDefaultToolkit().getImage("RTrackerIcon.gif");
      // The icon path is relative, so it is resolved against the working directory the program was
      // started from.
      setIconImage(windowIcon);
   }
   
   /**
    * Creates every component first, then wires the listeners and adds to the toolbar only the
    * buttons the product class allows. After that it fills the tabs, menus and colours, applies
    * read-only mode, and finally sizes and centres the frame.
    */
   private void initComponents()//GEN-BEGIN:initComponents
   {
      // Every button is constructed, even those the product class keeps off the toolbar, so the
      // setEnabled calls in enforceReadOnlyMode and updateTabPane always find an object.
      toolBar = new JToolBar();
      newButton = new JButton();
      deleteButton = new JButton();
      printButton = new JButton();
      shipButton = new JButton();
      tcSheetButton = new JButton();
      revertButton = new JButton();
      holdButton = new JButton();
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

	scrappedJList.setFont(fixedWidthFont);
	holdJList.setFont(fixedWidthFont);
	shippedJList.setFont(fixedWidthFont);
	inProcessJList.setFont(fixedWidthFont);        
	setTitle("RTracker");
      // Closing the window goes through exitForm, the same RTracker.exitApp path that File > Exit
      // uses.
      addWindowListener(new WindowCloseListener(this));
      

      // A fixed toolbar cannot be dragged out of the NORTH area of the frame.
      toolBar.setFloatable(false);
      newButton.setText("New");
      newButton.setToolTipText("Create new unit in database");
      // Each button gets an anonymous ActionListener that only calls the matching private
      // ...ActionPerformed handler below.
      newButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            newButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(newButton);

      deleteButton.setText("Delete");
      deleteButton.setToolTipText("Delete unit from database");
      deleteButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            deleteButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(deleteButton);

      printButton.setText("Print");
      printButton.setToolTipText("Print unit entry from database");
      printButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            printButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(printButton);

      shipButton.setText("Ship");
      shipButton.setToolTipText("Ship the unit");
      shipButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            shipButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(shipButton);

      tcSheetButton.setText("TC Sheet");
      tcSheetButton.setToolTipText("Generate the T&C sheet for the unit");
      tcSheetButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            tcSheetButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(tcSheetButton);

      holdButton.setText("Hold");
      holdButton.setToolTipText("Place the unit on hold");
      holdButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            holdButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(holdButton);

      scrapButton.setText("Scrap");
      scrapButton.setToolTipText("Scrap the unit");
      scrapButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            scrapButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(scrapButton);

      revertButton.setText("Revert");
      revertButton.setToolTipText("Revert the unit to in process");
      revertButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            revertButtonActionPerformed(evt); 
         } 
      });
      
      toolBar.add(revertButton);

      secondMacButton.setText("2nd MAC");
      secondMacButton.setToolTipText("Assign secondary MAC address for the unit");
      secondMacButton.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            secondMacButtonActionPerformed(evt); 
         } 
      });
      
      // 2nd MAC is placed on the toolbar for every product class except Q330 and Rock2; for those
      // two the button is still created but never shown.
      if ( (!RTracker.productClass().equals("Q330")) &&
    		  (!RTracker.productClass().equals("Rock2")) ) 
    	  toolBar.add(secondMacButton);
      
      // Q330 gets none of the license or convert buttons. Every other class gets JVM Lic,
      // Rockhound and Convert.
      if ( !RTracker.productClass().equals("Q330") ) {
	      jvmLicenseButton.setText("JVM Lic");
	      jvmLicenseButton.setToolTipText("Assign optional JVM license to the unit");
	      jvmLicenseButton.addActionListener(new java.awt.event.ActionListener() { 
	         public void actionPerformed(ActionEvent evt) { 
	            jvmLicenseButtonActionPerformed(evt); 
	         } 
	      });
	      
	      toolBar.add(jvmLicenseButton);

	      compilerLicenseButton.setText("C Compiler");
	      compilerLicenseButton.setToolTipText("Install optional C Compiler on the unit");
	      compilerLicenseButton.addActionListener(new java.awt.event.ActionListener() { 
	         public void actionPerformed(ActionEvent evt) { 
	            compilerLicenseButtonActionPerformed(evt); 
	         } 
	      });
	      
	      // Rock2 keeps JVM Lic, Rockhound and Convert but does not get C Compiler.
	      if ( !RTracker.productClass().equals("Rock2") ) {
	    	  toolBar.add(compilerLicenseButton);
	      }
	      
	      rockhoundLicenseButton.setText("Rockhound");
	      rockhoundLicenseButton.setToolTipText("Install optional Rockhound on the unit");
	      rockhoundLicenseButton.addActionListener(new java.awt.event.ActionListener() { 
	         public void actionPerformed(ActionEvent evt) { 
	            rockhoundLicenseButtonActionPerformed(evt); 
	         } 
	      });
	      
	      toolBar.add(rockhoundLicenseButton);

	      unitConvertButton.setText("Convert");
	      unitConvertButton.setToolTipText("Convert the unit from one type to another");
	      unitConvertButton.addActionListener(new java.awt.event.ActionListener() { 
	         public void actionPerformed(ActionEvent evt) { 
	            unitConvertButtonActionPerformed(evt); 
	         } 
	      });
	      
	      toolBar.add(unitConvertButton);
      }

      
      getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

      // Tabs sit at the bottom. The order they are added below (0 In Process, 1 Shipped, 2 OnHold,
      // 3 Scrapped) must match the indices used by every switch in this class.
      tabbedPane.setTabPlacement(javax.swing.JTabbedPane.BOTTOM);
      // Every change of selection goes to tabbedPaneStateChanged, which records the index and
      // refreshes that tab.
      tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tabbedPaneStateChanged(e);
			}
      });
      
      // TMODE property set: the frame jumps to a random location whenever the mouse moves over it
      if (System.getProperty("TMODE") != null) 
	    {		   		    		    
	         addMouseMotionListener( new FrameJiggleListener(this) );
	         
	         // The tabbed pane needs its own listener, because motion over a child component is
	         // reported to that component and not to the frame.
	         tabbedPane.addMouseMotionListener( new TabPaneJiggleListener(this) );
	    }
      
      // In the In Process list a double-click or Enter opens the parameter editor. In the other
      // three lists the same gestures go to RTrackerOps.printUnit.
      inProcessJList.addMouseListener(new InProcessMouseListener(this));
      
      inProcessJList.addKeyListener(new InProcessKeyListener(this));

      shippedJList.addMouseListener( new ShippedMouseListener(this));
      
      shippedJList.addKeyListener(new ShippedKeyListener(this));

      holdJList.addMouseListener( new HoldMouseListener(this));
      
      holdJList.addKeyListener(new HoldKeyListener(this));

      scrappedJList.addMouseListener(new ScrappedMouseListener(this));

      scrappedJList.addKeyListener(new ScrappedKeyListener(this));

      // Each list scrolls inside its own pane, and the pane, not the list itself, becomes the tab.
      inProcessScrollPane.setViewportView(inProcessJList);

      tabbedPane.addTab("In Process", inProcessScrollPane);

      
      shippedScrollPane.setViewportView(shippedJList);

      tabbedPane.addTab("Shipped", shippedScrollPane);

      
      holdScrollPane.setViewportView(holdJList);

      tabbedPane.addTab("OnHold", holdScrollPane);

      
      scrappedScrollPane.setViewportView(scrappedJList);

      tabbedPane.addTab("Scrapped", scrappedScrollPane);

      
      getContentPane().add(tabbedPane, java.awt.BorderLayout.CENTER);

      
      fileMenu.setText("File");
      exitMenuItem.setText("Exit");
      exitMenuItem.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            exitMenuItemActionPerformed(evt); 
         } 
      }
      );
      
      fileMenu.add(exitMenuItem);

      
      menuBar.add(fileMenu);

      helpMenu.setText("Help");
      aboutMenuItem.setText("About");
      aboutMenuItem.addActionListener(new java.awt.event.ActionListener() { 
         public void actionPerformed(ActionEvent evt) { 
            aboutMenuItemActionPerformed(evt); 
         } 
      }
      );
      
      helpMenu.add(aboutMenuItem);

      
      menuBar.add(helpMenu);

      
      setJMenuBar(menuBar);

      
      // The background colours tell the tabs apart: light blue for In Process, green for Shipped,
      // yellow for OnHold and red for Scrapped.
      inProcessJList.setBackground(new Color(220, 245, 255));
      shippedJList.setBackground(new Color(220, 255, 225));
      holdJList.setBackground(new Color(255, 255, 220));
      scrappedJList.setBackground(new Color(255, 220, 220));
      

      // enforce the read only mode configuration
      enforceReadOnlyMode();
      
      // pack lays out the components, then setSize replaces the packed size with a fixed 600x440.
      pack();
      
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = new Dimension(600, 440);
      
      setSize(frameSize);
      // Centres the frame. On a 1920x1080 screen the top-left corner is ((1920-600)/2,
      // (1080-440)/2) = (660, 320).
      setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
      
   }//GEN-END:initComponents
   
   
   // handles editing In Process parameter database for unit selected in In Process list.
   private void editSelectedInProcessItem()
   {
      // if in read only mode, do nothing ..      
      if (_readOnlyMode) return;
      
      // getSelectedValue returns the entry at the lowest selected index, so when several rows are
      // selected only that first one is edited.
      String selectedItem = (String) inProcessJList.getSelectedValue();
      
      // The unit's page-1 .ped file and its InProcess config file are both built from the list
      // string, by RTrackerOps.toPedFilename and toCfgFilename.
      ParamEditor paramEditor = new ParamEditor(this,
                                                "Parameter Editor",
                                                 RTrackerOps.toPedFilename(selectedItem, 1),
                                                 RTrackerOps.toCfgFilename("InProcess", selectedItem));
      
      // Refresh the current tab once the editor call returns.
      updateTabPane(_currentTabPaneIndex);      
   }
   
   
   final void inProcessJListMouseClicked(MouseEvent mouseEvent)
   {      
      // Reacts only when the click count is exactly 2, so the third click of a triple click (count
      // 3) does not open the editor again.
      if (mouseEvent.getClickCount() == 2)                             
      {
         editSelectedInProcessItem();
      }      
   }
   
   
   /**
    * View-side gesture: a double-click passes the selected Shipped entry to RTrackerOps.printUnit.
    * Any exception is shown through GUI.error instead of propagating into the event thread.
    */
   final void shippedJListMouseClicked(MouseEvent mouseEvent)
   {      
      if (mouseEvent.getClickCount() == 2)                             
      {
	      try
	      {
	    	  // print a copy of the selected unit
	    	  RTrackerOps.printUnit("Shipped", (String)shippedJList.getSelectedValue());
	      }
	      catch(Exception e)
	      {
	         GUI.error(e.getMessage());
	      }
      }      
   }
   
   
   /**
    * Same as the Shipped handler, but for the OnHold list and the "OnHold" category.
    */
   final void holdJListMouseClicked(MouseEvent mouseEvent)
   {      
      if (mouseEvent.getClickCount() == 2)                             
      {
	      try
	      {
	    	  // print a copy of the selected unit
	    	  RTrackerOps.printUnit("OnHold", (String)holdJList.getSelectedValue());
	      }
	      catch(Exception e)
	      {
	         GUI.error(e.getMessage());
	      }
      }      
   }
   
   
   /**
    * Same as the Shipped handler, but for the Scrapped list and the "Scrapped" category.
    */
   final void scrappedJListMouseClicked(MouseEvent mouseEvent)
   {      
      if (mouseEvent.getClickCount() == 2)                             
      {
	      try
	      {
	    	  // print a copy of the selected unit
	    	  RTrackerOps.printUnit("Scrapped", (String)scrappedJList.getSelectedValue());
	      }
	      catch(Exception e)
	      {
	         GUI.error(e.getMessage());
	      }
      }      
   }
   
   
   final void inProcessJListKeyTyped(KeyEvent keyEvent)
   {
      // The key char of a typed Enter is '\n', which equals KeyEvent.VK_ENTER (10), so only Enter
      // triggers the editor.
      if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
      {
         editSelectedInProcessItem();
      }
   }
   
   
   final void shippedJListKeyTyped(KeyEvent keyEvent)
   {
      // Enter does the same as a double-click: it prints the selected Shipped unit and reports
      // errors through GUI.error.
      if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
      {
	      try
	      {
	    	  // print a copy of the selected unit
	    	  RTrackerOps.printUnit("Shipped", (String)shippedJList.getSelectedValue());
	      }
	      catch(Exception e)
	      {
	         GUI.error(e.getMessage());
	      }
      }
   }
   
   
   final void holdJListKeyTyped(KeyEvent keyEvent)
   {
      // Enter prints the selected OnHold unit, exactly as a double-click does.
      if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
      {
	      try
	      {
	    	  // print a copy of the selected unit
	    	  RTrackerOps.printUnit("OnHold", (String)holdJList.getSelectedValue());
	      }
	      catch(Exception e)
	      {
	         GUI.error(e.getMessage());
	      }
      }
   }
   
   
   final void scrappedJListKeyTyped(KeyEvent keyEvent)
   {
      // Enter prints the selected Scrapped unit, exactly as a double-click does.
      if (keyEvent.getKeyChar() == KeyEvent.VK_ENTER)
      {
	      try
	      {
	    	  // print a copy of the selected unit
	    	  RTrackerOps.printUnit("Scrapped", (String)scrappedJList.getSelectedValue());
	      }
	      catch(Exception e)
	      {
	         GUI.error(e.getMessage());
	      }
      }
   }
   

   private void aboutMenuItemActionPerformed (ActionEvent evt)
   {
      GUI.info( GUI.getAppName() + ", " + GUI.getAppVersion() + "\n" +
                GUI.getCopyright(), "About" );      
   }
   

   /**
    * Enforces "read only" mode which constrains user update operations.
    *
    */
   private void enforceReadOnlyMode()
   {
      // This method only disables buttons and never re-enables them. Callers that enable buttons,
      // such as updateTabPane, must call it afterwards. Print and TC Sheet are left alone, so
      // viewing and printing stay available; in normal mode the method does nothing.
      if (_readOnlyMode)
      {
         newButton.setEnabled(false);
         deleteButton.setEnabled(false);
         shipButton.setEnabled(false);
         holdButton.setEnabled(false);
         scrapButton.setEnabled(false);
         revertButton.setEnabled(false);
         secondMacButton.setEnabled(false);
         jvmLicenseButton.setEnabled(false);
         compilerLicenseButton.setEnabled(false);
         rockhoundLicenseButton.setEnabled(false);
         unitConvertButton.setEnabled(false);
      }
      
   }
   
   /**
    * Updates UI to reflect current state of data at time tab pane selection changes.
    *
    * @param tabIndex
    */
   private void updateTabPane(int tabIndex)
   {
      // Button states per tab: only In Process enables Ship, Hold, Scrap, 2nd MAC, JVM Lic, C
      // Compiler and Convert. Revert is enabled on the other three tabs, and TC Sheet only on
      // Shipped.
      try
      {         
         // The branch follows _currentTabPaneIndex, which tabbedPaneStateChanged sets before
         // calling here. An index outside 0..3, such as -1 when no tab is selected, matches no
         // case, and only the read-only step runs.
         switch (_currentTabPaneIndex)
         {
            case 0:      // In Process...
               // _currentJList is the list that print, revert and the single-unit license handlers
               // read their selection count from.
               _currentJList = inProcessJList;
               shipButton.setEnabled(true);
               holdButton.setEnabled(true);
               scrapButton.setEnabled(true);
               revertButton.setEnabled(false);
               tcSheetButton.setEnabled(false);
               secondMacButton.setEnabled(true);
               jvmLicenseButton.setEnabled(true);
               compilerLicenseButton.setEnabled(true);
               unitConvertButton.setEnabled(true);
               // setListData installs a new model, which clears the list's selection on every
               // refresh.
               inProcessJList.setListData( RTrackerOps.getInProcessList() );               
               break;
            case 1:      // Shipped...
               _currentJList = shippedJList;               
               shipButton.setEnabled(false);
               holdButton.setEnabled(false);
               scrapButton.setEnabled(false);
               revertButton.setEnabled(true);
               tcSheetButton.setEnabled(true);
               secondMacButton.setEnabled(false);
               jvmLicenseButton.setEnabled(false);
               compilerLicenseButton.setEnabled(false);
               unitConvertButton.setEnabled(false);
               shippedJList.setListData( RTrackerOps.getShippedList() );               
               break;
            case 2:      // OnHold...
               _currentJList = holdJList;               
               shipButton.setEnabled(false);
               holdButton.setEnabled(false);
               scrapButton.setEnabled(false);
               revertButton.setEnabled(true);
               tcSheetButton.setEnabled(false);
               secondMacButton.setEnabled(false);
               jvmLicenseButton.setEnabled(false);
               compilerLicenseButton.setEnabled(false);
               unitConvertButton.setEnabled(false);
               holdJList.setListData( RTrackerOps.getOnHoldList() );               
               break;
            case 3:      // Scrapped...
               _currentJList = scrappedJList;               
               shipButton.setEnabled(false);
               holdButton.setEnabled(false);
               scrapButton.setEnabled(false);
               revertButton.setEnabled(true);
               tcSheetButton.setEnabled(false);
               secondMacButton.setEnabled(false);
               jvmLicenseButton.setEnabled(false);
               compilerLicenseButton.setEnabled(false);
               unitConvertButton.setEnabled(false);
               scrappedJList.setListData( RTrackerOps.getScrappedList() );               
               break;
         }
         
      }
      catch (Exception ex)
      {
         // A failed load is reported here, and read-only mode is still enforced below because that
         // call sits outside the try.
         GUI.error(ex.getMessage());
      }
      
      // enforce "read only" mode of operation
      enforceReadOnlyMode();      
   }
   
   
   /**
    * Handles changes in state of tab panes.  Updates the current list and
    * button states accordingly.
    *
    * @param changeEvent
    */
   private void tabbedPaneStateChanged(ChangeEvent changeEvent)
   {
      // Store the index first, because updateTabPane and the button handlers all switch on this
      // field.
      _currentTabPaneIndex = tabbedPane.getSelectedIndex();
      
      updateTabPane(_currentTabPaneIndex);
   }
   
   /**
    * Print button press handler.
    * Print either the selected unit, or all units depending on multi-select rules.
    *
    * @param evt Event
    */
   private void printButtonActionPerformed(ActionEvent evt)
   {
      // Reads the selection from whichever list the current tab shows.
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      boolean singleEntrySelected = false;
      
      // Exactly one selected entry prints that unit's record. Zero or several go to the list
      // printer: selecting 3 units passes all 3, and selecting none passes an empty array.
      if ( (selectedObjects != null) && (selectedObjects.length == 1) )
         singleEntrySelected = true;
      
      try
      {
         switch (_currentTabPaneIndex)
         {
            case 0:      // In Process...
               if (singleEntrySelected)
                  RTrackerOps.printUnit("InProcess", (String) selectedObjects[0]);
               else
                  RTrackerOps.printInProcessList(selectedObjects);
               
               break;
               
            case 1:      // Shipped...
               if (singleEntrySelected)
                  RTrackerOps.printUnit("Shipped", (String) selectedObjects[0]);
               else
                  RTrackerOps.printShippedList(selectedObjects);
               
               break;
               
            case 2:      // OnHold...
               if (singleEntrySelected)
                  RTrackerOps.printUnit("OnHold", (String) selectedObjects[0]);
               else               
                  RTrackerOps.printOnHoldList(selectedObjects);
               
               break;
               
            case 3:      // Scrapped...
               if (singleEntrySelected)
                  RTrackerOps.printUnit("Scrapped", (String) selectedObjects[0]);
               else                  
                  RTrackerOps.printScrappedList(selectedObjects);
               
         }
         
      }
      catch (Exception ex)
      {
         GUI.error(ex.getMessage());
      }
   }
   
   /**
    * Hold button press handler.
    *
    * @param evt Event
    */
   private void holdButtonActionPerformed(ActionEvent evt)
   {
      try
      {
         // Hold always works on the In Process selection, whichever tab is showing.
         Object[] selectedObjects = inProcessJList.getSelectedValues();
         
         if ((selectedObjects == null) || (selectedObjects.length < 1))
            return;
         
         // The prompt carries the count, e.g. "Place 2 unit(s) on Hold?". Answering No leaves
         // everything unchanged and skips the refresh.
         if ( GUI.getYesNo("Place " + selectedObjects.length + " unit(s) on Hold?", "Confirm") )
         {
            // The selected entries are copied one by one into a Vector, the form moveToOnHold is
            // given.
            Vector unitsToHold = new Vector();
            
            for(int i = 0; i < selectedObjects.length; i++)
            {
               unitsToHold.add(selectedObjects[i]);
            }
            
            RTrackerOps.moveToOnHold(unitsToHold);               
            
            // Reload the current tab and reset the button states after the move.
            updateTabPane(0);
         }
      }
      catch (Exception ex)
      {
         GUI.error(ex.getMessage());
      }
   }
   
   /**
    * Scrap button press handler.
    *
    * @param evt Event
    */
   private void scrapButtonActionPerformed(ActionEvent evt)
   {
      try
      {
         // Scrap follows the same steps as Hold: In Process selection, empty selection returns
         // quietly, confirm with the count, copy into a Vector, then refresh.
         Object[] selectedObjects = inProcessJList.getSelectedValues();
         
         if ((selectedObjects == null) || (selectedObjects.length < 1))
            return;
         
         if ( GUI.getYesNo("Scrap " + selectedObjects.length + " unit(s) ?", "Confirm") )
         {       
            Vector unitsToScrap = new Vector();         
            
            for(int i = 0; i < selectedObjects.length; i++)
            {
               unitsToScrap.add(selectedObjects[i]);
            }
            
            RTrackerOps.moveToScrapped(unitsToScrap);               
            
            updateTabPane(0);
         }
      }
      catch (Exception ex)
      {
         GUI.error(ex.getMessage());
      }
   }
   
   /**
    * Delete button press handler.
    *
    * @param evt Event
    */
   private void deleteButtonActionPerformed(ActionEvent evt)
   {
      Object[] selectedObjects = inProcessJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      // The prompt reports how many units are selected. Answering No returns before anything is
      // gathered or refreshed.
      if ( GUI.getYesNo("Delete " + selectedObjects.length + " unit(s) ?", "Confirm") )
      {
         Vector unitsToDelete = new Vector();
         
         for(int i = 0; i < selectedObjects.length; i++)
         {
            unitsToDelete.add(selectedObjects[i]);
         }
         
         try
         {
            // The current tab decides which list the units are deleted from. Scrapped (3) has no
            // case, so there nothing is deleted and only the refresh below runs.
            switch (_currentTabPaneIndex)
            {
               case 0:      // In Process ...
                  RTrackerOps.deleteFromInProcess(unitsToDelete);
                  break;
               case 1:      // Shipped ...
                  RTrackerOps.deleteFromShipped(unitsToDelete);
                  break;
               case 2:      // OnHold ...
        	   	  RTrackerOps.deleteFromOnHold(unitsToDelete);
                  break;
            }
         }
         catch (Exception ex)
         {
            GUI.error(ex.getMessage());
         }
         
         
         // The refresh sits outside the try, so it runs even when deletion threw.
         updateTabPane(_currentTabPaneIndex);
      }      
   }
   
   /**
    * Revert button press handler.
    *
    * @param evt Event
    */
   private void revertButtonActionPerformed(ActionEvent evt)
   {
      // Revert uses the current tab's selection. In Process (0) has no case, so on that tab only
      // the refresh runs.
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      // Built once for all three cases, e.g. "Revert 2 unit(s) to In Process list?". In each case,
      // No returns before the refresh at the end.
      String confirmString = "Revert " + selectedObjects.length + " unit(s) to In Process list?";
      
      try
      {
         switch (_currentTabPaneIndex)
         {
            case 1:      // Shipped ...
               if ( !GUI.getYesNo(confirmString, "Confirm") )
                  return;
               
               RTrackerOps.revertShippedUnits(this, selectedObjects);
               
               break;
               
            case 2:      // OnHold ...
               if ( !GUI.getYesNo(confirmString, "Confirm") )
                  return;
               
               RTrackerOps.revertOnHoldUnits(this, selectedObjects);
               
               break;
               
            case 3:      // Scrapped...
               if ( !GUI.getYesNo(confirmString, "Confirm") )
                  return;
               
               {                  
                  Object configFile = null;                  
                  
                  // build up a serial string using unit Type and SerialNo.
                  String scrappedFilename = RTrackerOps.toCfgFilename("Scrapped", (String)selectedObjects[0]);
                  
                  try
                  {
                     // The Scrapped config is read to build a serial string from keys prefixed
                     // with the product class. For class P, PUnitType "T1" and PUnitSerialNo
                     // "0042" give "T1_0042".
                     ConfigFile cf = new ConfigFile(scrappedFilename);
                     cf.read();
                     
                     String serialString = cf.getValue( RTracker.productClass() + "UnitType") + "_" +
                                           cf.getValue( RTracker.productClass() + "UnitSerialNo");
                     
                                          
                     // Only selectedObjects[0] is reverted, whatever the size of the selection.
                     RTrackerOps.revertScrappedUnit(this, (String)selectedObjects[0], serialString);
                  }
                  catch (IOException ex)
                  {
                     // An IOException from reading the file is reported here, and the refresh
                     // below still runs.
                     GUI.error(ex.getMessage());
                  }                  
                  
               }
         }
         
         
         // Reached after any successful case, and also on tab 0 where no case matched.
         updateTabPane(_currentTabPaneIndex);
      }
      catch (Exception ex)
      {
         GUI.error(ex.getMessage());
      }
   }
   
   /**
    * 2nd MAC button press handler.
    *
    * @param evt Event
    */
   private void secondMacButtonActionPerformed(ActionEvent evt)
   {
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      // Exactly one unit must be selected: with none the handler returns quietly, and with two or
      // more it shows an error.
      if (selectedObjects.length > 1)
      {
         GUI.error("Secondary MAC addresses can only be assigned to one unit at a time!");
         return;
      }
      
      // grab config filename of selected unit
      String selectedItem = (String) inProcessJList.getSelectedValue();
      
      // This is the In Process config file that the editor later opens and that is deleted if the
      // edit is cancelled.
      String cfgFilename = RTrackerOps.toCfgFilename("InProcess", selectedItem);
      
      try
      {
         // access unit config database specified by filename parameter.
         ConfigFile cf = new ConfigFile(cfgFilename);
         // The file is read before the prompt so that the prompt can show the unit's title and
         // serial number.
         cf.read();
         
         // confirm that the user really wants to assign 2nd mac address to this unit
         if ( !GUI.getYesNo("Assign secondary MAC address to " +
                            cf.getValue( RTracker.productClass() + "UnitTitle") + " S/N " +
                            cf.getValue( RTracker.productClass() + "UnitSerialNo") + "?", "Confirm"))
         {
            return;
         }
         
         // A unit whose SecondaryEthernetMACAddress holds anything other than the default "None"
         // is refused.
         if ( ! cf.getValue("SecondaryEthernetMACAddress", "None").equals("None") )
         {
            GUI.error("A secondary MAC address has already been assigned to this unit!");
            return;
         }
         
         // grab next MAC offset out of MAC OUI Table
         int macOffset = RTrackerOps.getNextMacOffset();
         
         // A negative offset takes the "no more" branch, while 0 is accepted as a valid offset.
         if (macOffset >= 0)
         {
            // grab current OUI
            String oui = RTrackerOps.getMacOUI();
            
            // format offset as hex string, and parse it into a valid format
            String hexOffset = Misc.toHex(macOffset, 6);
            // After the OUI come three colon-separated pairs: if toHex returns "00012A", the
            // address is OUI + ":00:01:2A". The substring calls need at least six characters.
            StringBuffer etherMacAddress = new StringBuffer();
            
            etherMacAddress.append(oui);
            etherMacAddress.append(':');
            etherMacAddress.append(hexOffset.substring(0, 2));
            etherMacAddress.append(':');
            etherMacAddress.append(hexOffset.substring(2, 4));
            etherMacAddress.append(':');
            etherMacAddress.append(hexOffset.substring(4, 6));
            
            // stuff it in config structure being edited.
            cf.setValue("SecondaryEthernetMACAddress", etherMacAddress.toString());
            
            // let user edit config data via ParamEditor
            ParamEditor paramEditor = new ParamEditor(this,
                                                      "Parameter Editor",
                                                      RTrackerOps.toPedFilename(selectedItem, 1),
                                                      cfgFilename);
            
            // Cancelling deletes the unit's config file and leaves the offset cursor where it was.
            // Only a confirmed edit advances the cursor and touches the mod-time files.
            if ( paramEditor.isCancelled() )
            {
               // remove config file
               File cf2 = new File(cfgFilename);
               cf2.delete();
            }
            else
            {
               // increment MAC OUI Table cursor
               RTrackerOps.incNextMacOffset();
               
               // since offset has been changed, touch modification time on the offset files...
               RTrackerOps.touchModTimeFiles();
            }
         }
         else
         {
            GUI.error ("Sorry, no more MAC addresses available!");
         }
         
      }
      catch (IOException ex)
      {
         // Read or write failures end the handler with an error dialog and no cursor change.
         GUI.error(ex.getMessage());
      }
      
   }
   
   
   /**
    * JVM License button press handler.
    *
    * @param evt Event
    */
   private void jvmLicenseButtonActionPerformed(ActionEvent evt)
   {
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      // Same single-selection rule as 2nd MAC: none returns quietly, and more than one shows an
      // error.
      if (selectedObjects.length > 1)
      {
         GUI.error("JVM licenses can only be assigned to one unit at a time!");
         return;
      }
      
      // grab config filename of selected unit
      String selectedItem = (String) inProcessJList.getSelectedValue();
      
      String cfgFilename = RTrackerOps.toCfgFilename("InProcess", selectedItem);
      
      try
      {
         // access unit config database specified by filename parameter.
         ConfigFile cf = new ConfigFile(cfgFilename);
         cf.read();
         
         // confirm that the user really wants to assign a JVM license to this unit
         if ( !GUI.getYesNo("Assign JVM license to " +
                            cf.getValue( RTracker.productClass() + "UnitTitle") + " S/N " +
                            cf.getValue( RTracker.productClass() + "UnitSerialNo") + "?", "Confirm"))
         {
            return;
         }
         
         // Refused when JVMLicense already holds anything other than "None".
         if ( ! cf.getValue("JVMLicense", "None").equals("None") )
         {
            GUI.error("A JVM license has already been assigned to this unit!");
            return;
         }
         
         // grab next JVM license         
         int nextJVMLicense = RTrackerOps.getNextJVMLicense();
         
         // Unlike the MAC offset, 0 here counts as none available, so only positive numbers are
         // assigned.
         if (nextJVMLicense > 0)
         {
            // stuff it in config structure being edited.
            cf.setValue("JVMLicense", "" + nextJVMLicense);
            
            // let user edit config data via ParamEditor
            ParamEditor paramEditor = new ParamEditor(this,
                                                      "Parameter Editor",
                                                      RTrackerOps.toPedFilename(selectedItem, 1),
                                                      cfgFilename);
            
            // Cancel deletes the config file and leaves the license cursor unchanged. A confirmed
            // edit advances the cursor and touches the mod-time files.
            if ( paramEditor.isCancelled() )
            {
               // remove config file
               File cf2 = new File(cfgFilename);
               cf2.delete();
            }
            else
            {
               // increment JVM table cursor
               RTrackerOps.incNextJVMLicense();
               
               // since JVM entry has been modified, touch modification time on the offset files...
               RTrackerOps.touchModTimeFiles();
            }
         }
         else
         {
            GUI.error ("Sorry, no more JVM licenses available!");
         }
         
      }
      catch (IOException ex)
      {
         GUI.error(ex.getMessage());
      }
      
   }
   
   
   /**
    * C Compiler button press handler.
    *
    * @param evt Event
    */
   private void compilerLicenseButtonActionPerformed(ActionEvent evt)
   {
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      // The same one-unit rule applies as for the other single-unit handlers.
      if (selectedObjects.length > 1)
      {
         GUI.error("C Compiler can only be installed on one unit at a time!");
         return;
      }
      
      // grab config filename of selected unit
      String selectedItem = (String) inProcessJList.getSelectedValue();
      
      String cfgFilename = RTrackerOps.toCfgFilename("InProcess", selectedItem);
      
      try
      {
         // access unit config database specified by filename parameter.
         ConfigFile cf = new ConfigFile(cfgFilename);
         cf.read();
         
         // confirm that the user really wants to install the C Compiler on this unit
         if ( !GUI.getYesNo("Install C Compiler on " +
                            cf.getValue( RTracker.productClass() + "UnitTitle") + " S/N " +
                            cf.getValue( RTracker.productClass() + "UnitSerialNo") + "?", "Confirm"))
         {
            return;
         }         
         
         // set CCompiler to Requested
         cf.setValue("CCompiler", "Requested");
         
         // let user edit config data via ParamEditor
         ParamEditor paramEditor = new ParamEditor(this,
                                                   "Parameter Editor",
                                                   RTrackerOps.toPedFilename(selectedItem, 1),
                                                   cfgFilename);
         
         // There is no counter to advance; a confirmed edit only touches the mod-time files, and a
         // cancel deletes the config file.
         if ( paramEditor.isCancelled() )
         {
            // remove config file
            File cf2 = new File(cfgFilename);
            cf2.delete();
         }
         else
         {            
            // since C Compiler entry has been modified, touch modification time on the offset files...
            RTrackerOps.touchModTimeFiles();
         }         
      }
      catch (IOException ex)
      {
         GUI.error(ex.getMessage());
      }
      
   }
   
   
   /**
    * Rockhound button press handler.
    *
    * @param evt Event
    */
   private void rockhoundLicenseButtonActionPerformed(ActionEvent evt)
   {
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      if (selectedObjects.length > 1)
      {
         GUI.error("Rockhound can only be installed on one unit at a time!");
         return;
      }
      
      // grab config filename of selected unit
      String selectedItem = (String) inProcessJList.getSelectedValue();
      
      String cfgFilename = RTrackerOps.toCfgFilename("InProcess", selectedItem);
      
      try
      {
         // access unit config database specified by filename parameter.
         ConfigFile cf = new ConfigFile(cfgFilename);
         cf.read();
         
         // confirm that the user really wants to install Rockhound on this unit
         if ( !GUI.getYesNo("Install Rockhound on " +
                            cf.getValue( RTracker.productClass() + "UnitTitle") + " S/N " +
                            cf.getValue( RTracker.productClass() + "UnitSerialNo") + "?", "Confirm"))
         {
            return;
         }         
         
         // Rockhound requires a JVM license, so a unit whose JVMLicense is still "None" is refused
         // before anything is changed. This check runs after the confirmation prompt.
         if ( cf.getValue("JVMLicense", "None").equals("None") )
         {
            GUI.error("No JVM license has been assigned to this unit! - You must install this first");
            return;
         }         
         
         // set Rockhound to Requested
         cf.setValue("Rockhound", "Requested");
         
         // let user edit config data via ParamEditor
         ParamEditor paramEditor = new ParamEditor(this,
                                                   "Parameter Editor",
                                                   RTrackerOps.toPedFilename(selectedItem, 1),
                                                   cfgFilename);
         
         // The cancel and confirm paths are the same as for C Compiler.
         if ( paramEditor.isCancelled() )
         {
            // remove config file
            File cf2 = new File(cfgFilename);
            cf2.delete();
         }
         else
         {            
            // since Rockhound entry has been modified, touch modification time on the offset files...
            RTrackerOps.touchModTimeFiles();
         }         
      }
      catch (IOException ex)
      {
         GUI.error(ex.getMessage());
      }
      
   }
   
   
   
   /**
    * Converts one In Process unit to another type. The user picks the new type, the config file is
    * renamed to the new customer/type/serial name, the type fields are rewritten, and the
    * parameter editor opens on the result.
    */
   private void unitConvertButtonActionPerformed(ActionEvent evt)
   {
      Object[] selectedObjects = _currentJList.getSelectedValues();
      
      if ((selectedObjects == null) || (selectedObjects.length < 1))
         return;
      
      if (selectedObjects.length > 1)
      {
         GUI.error("Units can only be converted one unit at a time!");
         return;
      }
      
      // grab config filename of selected unit
      String selectedItem = (String) inProcessJList.getSelectedValue();
      
      String oldCfgFilename = RTrackerOps.toCfgFilename("InProcess", selectedItem);
      
      String newUnitTitle = "";
      
      ConfigFile rtCF = new ConfigFile("rtracker.cfg");
      
      try
      {
         // If reading rtracker.cfg fails, the error is shown and the method carries on.
         rtCF.read();
      }
      catch (Exception ex)
      {
         GUI.error(ex.getMessage());
      }
      
      StringTokenizer rockSt = new StringTokenizer(rtCF.getValue("RockTypes", ""), ";");
      StringTokenizer q330St = new StringTokenizer(rtCF.getValue("Q330Types", ""), ";");
      // Rock types come first, then Q330 types, both split on ';'. RockTypes "A;B" and Q330Types
      // "C" give choices [A, B, C].
      String[] choices = new String[rockSt.countTokens()+q330St.countTokens()];
      int ch=0;
      while(rockSt.hasMoreTokens())
      {
     	 choices[ch++] = rockSt.nextToken();
      }
      
      while(q330St.hasMoreTokens())
      {
    	 choices[ch++] = q330St.nextToken();
      }
      
      String selection = new StringSelectDialog(this, "Select NEW Unit Type:", "New Type", choices).getSelection();
      
      // A null selection skips the whole conversion.
      if (selection != null)
      {
    	 // The type key comes from the display name: "Big Unit" becomes "BIG_UNIT". Its base type
    	 // is read from BIG_UNIT_BASETYPE and defaults to BIG_UNIT itself.
    	 String newUnitType = selection.toUpperCase().replace(' ', '_');
    	 
    	 String newBaseType = rtCF.getValue(newUnitType + "_BASETYPE", newUnitType);

    	 // break apart old config filename fields
    	 StringTokenizer st = new StringTokenizer(selectedItem);
    	 
    	 // read first field into a String... (customer)
 	    String customer = st.nextToken();
 
 	    // selectedItem must hold at least three space-separated fields, because nextToken throws
 	    // NoSuchElementException when fewer remain.
 	    st.nextToken(); // skip old UnitType

 	    // read third field into a String... (serial number)
 	    String serialNo = st.nextToken();
 
 	    // The new name keeps the customer and serial and replaces the middle field, e.g. "CUST OLD
 	    // 17" becomes "CUST BIG_UNIT 17".
 	    String newCfgFilename = RTrackerOps.toCfgFilename("InProcess", 
 	    		                                          customer + " " + newUnitType + " " + serialNo);
 	    
 	    File oldFile = new File(oldCfgFilename);
 	    File newFile = new File(newCfgFilename);
 	    
 	    // The file is moved before it is read, so every later read and write uses newCfgFilename.
 	    oldFile.renameTo(newFile);
 	    
         ConfigFile cf = new ConfigFile(newCfgFilename);
         
         try
         {
            cf.read();
         }
         catch (Exception ex)
         {
            GUI.error(ex.getMessage());
         }

         // Keys are prefixed with the product class: class P writes PUnitType, PUnitTitle and
         // PUnitBaseType. The title keeps the user's original spelling from the dialog.
         String key = RTracker.productClass() + "UnitType";
         
         cf.setValue(key, newUnitType);
         
         key = RTracker.productClass() + "UnitTitle";
         
         cf.setValue(key, selection);
         
         key = RTracker.productClass() + "UnitBaseType";
         
         cf.setValue(key, newBaseType);

         // UnitPartNo and CompactFlash1PN are cleared for the new type.
         cf.setValue("UnitPartNo", "");
 	    
         cf.setValue("CompactFlash1PN", "");
         
         // MARMOT units get AntelopeLicenseState Requested and AntelopeVer Unknown; every other
         // type gets Unneeded and None.
         if (newUnitType.equals("MARMOT"))
         {
        	 cf.setValue("AntelopeLicenseState", "Requested");
        	 cf.setValue("AntelopeVer", "Unknown");
         }
         else
         {
        	 cf.setValue("AntelopeLicenseState", "Unneeded");
        	 cf.setValue("AntelopeVer", "None");
         }
         
         try
         {
            // Written to disk before the editor is given the file name, using the new type's
            // page-1 layout, e.g. BIG_UNIT_params1.ped.
            cf.write();
         }
         catch (Exception ex)
         {
            GUI.error(ex.getMessage());
         }
         
         
         // let user edit config data via ParamEditor
         ParamEditor paramEditor = new ParamEditor(this,
                                                   "Parameter Editor",
                                                   newUnitType + "_params1.ped",
                                                   newCfgFilename);
         
         // since new InProcess entry has been modified, touch modification time on the offset files...
         RTrackerOps.touchModTimeFiles();

         // The mod-time files are touched whether or not the editor was cancelled, and cancelling
         // here deletes nothing. The current tab then reloads.
         updateTabPane(0);         
      }
   }
   
   
   
   private void shipButtonActionPerformed(ActionEvent evt)
   {
      try
      {
         String unitName = (String) inProcessJList.getSelectedValue();         
         
         // With nothing selected, getSelectedValue returns null and the handler stops. With
         // several rows selected, only the first is shipped.
         if (unitName == null) return;
         
         RTrackerOps.shipUnit(this, unitName);
                  
         // Reloads the current tab after shipping; an exception from shipUnit skips this and is
         // shown through GUI.error.
         updateTabPane(0);
      }
      catch(Exception e)
      {
         GUI.error(e.getMessage());
      }
      
      
   }
   
   
   
   private void tcSheetButtonActionPerformed(ActionEvent evt)
   {
      try
      {
         // Reads the Shipped list, the only tab on which updateTabPane enables TC Sheet.
         String unitName = (String) shippedJList.getSelectedValue();
         
         if (unitName == null) return;
         
         RTrackerOps.viewTCSheet(unitName);
      }
      catch (Exception e)
      {
         GUI.error(e.getMessage());
      }
   }
   
   
   
   /**
    * Offers the same type list as Convert, built from RockTypes then Q330Types, and passes the
    * chosen display name unchanged to newInProcessUnit.
    */
   private void newButtonActionPerformed(ActionEvent evt)
   {
   	  String newUnitType = "";
   	  
   	  ConfigFile rtCF = new ConfigFile("rtracker.cfg");
         
      try
      {
         rtCF.read();
      }
      catch (Exception ex)
      {
         GUI.error(ex.getMessage());
      }
   	  
      // Empty or missing keys give zero tokens. If both are empty, the dialog receives an empty
      // choices array.
      StringTokenizer rockSt = new StringTokenizer(rtCF.getValue("RockTypes", ""), ";");
      StringTokenizer q330St = new StringTokenizer(rtCF.getValue("Q330Types", ""), ";");
      String[] choices = new String[rockSt.countTokens()+q330St.countTokens()];
      int ch=0;
      while(rockSt.hasMoreTokens())
      {
     	 choices[ch++] = rockSt.nextToken();
      }
      
      while(q330St.hasMoreTokens())
      {
    	 choices[ch++] = q330St.nextToken();
      }
      
      String selection = new StringSelectDialog(this, "Select Unit Type:", "New Unit", choices).getSelection();
      
      if (selection != null)
      {
         RTrackerOps.newInProcessUnit(this, selection);

         // update screen
         updateTabPane(0);
      }
   }
   
   
   /**
    * File > Exit and closing the window both end in RTracker.exitApp.
    */
   private void exitMenuItemActionPerformed (ActionEvent evt)
   {
      RTracker.exitApp();
   }
 
   
   /** Exit the Application */
   final void exitForm(WindowEvent evt)
   {
      // Called by WindowCloseListener when the window is closing.
      RTracker.exitApp();
   }
   
    
   // Variables declaration - do not modify
   private JButton deleteButton;
   private JButton holdButton;
   private JButton newButton;
   private JButton printButton;
   private JButton revertButton;
   private JButton scrapButton;
   private JButton shipButton;
   private JButton tcSheetButton;
   private JButton secondMacButton;
   private JButton jvmLicenseButton;
   private JButton compilerLicenseButton;
   private JButton rockhoundLicenseButton;
   private JButton unitConvertButton;
   private JLabel statusLabel;
   private JList holdJList;
   private JList inProcessJList;
   private JList scrappedJList;
   private JList shippedJList;
   private JMenu fileMenu;
   private JMenu helpMenu;
   private JMenuBar menuBar;
   private JMenuItem aboutMenuItem;
   private JMenuItem exitMenuItem;
   private JScrollPane holdScrollPane;
   private JScrollPane inProcessScrollPane;
   private JScrollPane scrappedScrollPane;
   private JScrollPane shippedScrollPane;
   private JTabbedPane tabbedPane;
   private JToolBar toolBar;
   // End of variables declaration//GEN-END:variables
   
}
