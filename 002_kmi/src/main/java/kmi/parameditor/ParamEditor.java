package kmi.parameditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.Callback;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Parameters;
import kmi.tools.ResourceBlockReader;
import kmi.tools.UserMsg;

//------------------------------------------------------------------------------
//  Module:  ParamEditor.class
//
//  Description:
//      Modal dialog that builds a list of parameter widgets from resource
//      blocks and writes the entered values back out.
//
//------------------------------------------------------------------------------
//
public class ParamEditor  extends JDialog  implements Callback {
    //--------------------------------------------------------------------------
    // Member variables.
    //
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();

    private JPanel mainPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JPanel widgetPanel = new JPanel();

    private JScrollPane scrollPane = new JScrollPane();

    private JTextArea helpArea = new JTextArea();

    private Point _viewPoint = new Point(0,0);

    // This is the config file when outputting to a config file.
    private ConfigFile  _outputCfgFile = null;

    // We output directly to a Parameters when not writing results to file.
    // When writing to a config file, it is the _outputCfgFile object.
    private Parameters  _outputCfgParams = null; 

    private Vector _widgetList = new Vector();

    private boolean     _cancelled = true;
    private boolean 	_frameSizeAdjusted = false;

    private final int _maxHeight = 3*(GUI.SCREEN_SIZE.height/4);
    private final int _maxWidth  = 3*(GUI.SCREEN_SIZE.width/4);
    private int _widgetCount = 0;
    private java.awt.Frame  _parent = null;

    //--------------------------------------------------------------------------
    // Method:  ParamEditor()
    //
    public ParamEditor(Frame frame, String title, Parameters[] cfgArray, Parameters output) {
        // Modal, so the constructor does not return until the dialog is hidden. Callers read
        // isCancelled() after construction.
        super(frame, true);

        try {
            uiInit(frame, title);

            _outputCfgParams = output;
            // Blocks without a "Type" value are skipped and not counted. An exception from any
            // block stops the loop, so the dialog is never shown.
            for (int i=0; i<cfgArray.length; i++) {
                String typ = cfgArray[i].getValue("Type");
                if (typ != null) {
                    addWidgetType(typ, cfgArray[i]);  // Internal addition call.
                    _widgetCount++;
                }
            }

            // This blocks while the dialog is visible. The finally block then disposes it whether
            // the user pressed Ok or Cancel, or an error occurred.
            showEditor();
            
        }
        catch (Exception e) {
            String msg = "ParamEditor error: "+ e.toString();
            GUI.error(msg);
            UserMsg.error(e);
        }
        finally {
            // Dispose of this dialog so it doesn't continue to live on.
		    dispose();
        }
    }


    //--------------------------------------------------------------------------
    // Method:  ParamEditor()
    //
    public ParamEditor(Frame   frame,
            String  title,
            String  fileName,
            String  cfgFileName)
    {
        super(frame, true);
        ResourceBlockReader rdr = null;

        try {
            uiInit(frame, title);

            _outputCfgFile = new ConfigFile();
            _outputCfgFile.setFileName(cfgFileName);
            // This must be set before widgets are built, because each widget's init reads its
            // current value from it.
            _outputCfgParams = _outputCfgFile;
            // Read in the current config file, if it exists.
            try { _outputCfgFile.read(); }
            catch (Exception e) { ; }

            rdr = new ResourceBlockReader(fileName);
            Parameters block = rdr.getNextBlock();
            while (block != null) {
                String typ = block.getValue("Type");
                if (typ != null) {
                    addWidgetType(typ, block);  // Internal addition call.
                    _widgetCount++;
                }
                block = rdr.getNextBlock();
            }
	
            showEditor();
        }
        catch (Exception e) {
            String msg = "ParamEditor error: "+ e.toString();
            GUI.error(msg);
            UserMsg.error(e);
        }
        finally {
            // Close the file reader
            if (rdr != null)
                rdr.close();

            // Dispose of this dialog so it doesn't continue to live on,
            // even after the file reader has been closed.
		    dispose();
        }
    }


    //--------------------------------------------------------------------------
    // Method:  ParamEditor()
    //
    public ParamEditor(Frame   frame,
            String  title,
            InputStream fileResource,
            String  cfgFileName)
    {
        super(frame, true);
        ResourceBlockReader rdr = null;

        try {
            uiInit(frame, title);

            _outputCfgFile = new ConfigFile();
            _outputCfgFile.setFileName(cfgFileName);
            _outputCfgParams = _outputCfgFile;
            // Read in the current config file, if it exists.
            try { _outputCfgFile.read(); }
            catch (Exception e) { ; }

            rdr = new ResourceBlockReader(fileResource);
            Parameters block = rdr.getNextBlock();
            while (block != null) {
            String typ = block.getValue("Type");
            if (typ != null) {
            addWidgetType(typ, block);  // Internal addition call.
            _widgetCount++;
            }
            block = rdr.getNextBlock();
            }
	
            showEditor();
        }
        catch (Exception e) {
            String msg = "ParamEditor error: "+ e.toString();
            GUI.error(msg);
            UserMsg.error(e);
        }
        finally {
            // Close the file reader
            if (rdr != null)
            rdr.close();

            // Dispose of this dialog so it doesn't continue to live on,
            // even after the file reader has been closed.
		dispose();
        }
    }


    //--------------------------------------------------------------------------
    // Method:  uiInit()
    //
    private void uiInit(Frame frame, String title) {
        _parent = frame;
        setVisible(false);
        setTitle(title);

        getContentPane().setLayout(new BorderLayout(10,10));	
        mainPanel.setLayout(new BorderLayout(10,10));
        getContentPane().add(mainPanel);

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(true);
        mainPanel.add(scrollPane);

        scrollPane.getViewport().add(widgetPanel);

        okButton.setText(Language.translate("Ok"));
        okButton.setActionCommand("Ok");
        buttonPanel.add(okButton);
        cancelButton.setText(Language.translate("Cancel"));
        cancelButton.setActionCommand("Cancel");
        buttonPanel.add(cancelButton);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        helpArea.setText(Language.translate("Edit Parameters"));
        helpArea.setLineWrap(true);
        helpArea.setWrapStyleWord(true);
        helpArea.setTabSize(4);
        helpArea.setEditable(false);
        helpArea.setPreferredSize(new Dimension(1, 100));
        mainPanel.add(helpArea, BorderLayout.SOUTH);
        helpArea.setBackground(Color.lightGray);
        helpArea.setFont(new Font("Dialog", 0, 12));

        // Set double buffering
        mainPanel.setDoubleBuffered(true);
        widgetPanel.setDoubleBuffered(true);
        scrollPane.setDoubleBuffered(true);

        // Set some border properties
        helpArea.setBorder(GUI.STANDARD_LOWERED_BORDER);
        helpArea.setEnabled(false);						// Disable it
        helpArea.setDisabledTextColor(Color.black);		// Reset the color back to black 

        scrollPane.setBorder(GUI.STANDARD_RAISED_BORDER);

        widgetPanel.setLayout(new GridLayout(0, 1, 1, 1));


        // Add handler for the case where the user clicks on the x in the title bar.
        addWindowListener(new WindowCloseHandler(this));

        // Add a handler for the button press events.
        ActionHandler ctlHand = new ActionHandler();
        okButton.addActionListener(ctlHand);
        cancelButton.addActionListener(ctlHand);

        validate();
    }
        

    //--------------------------------------------------------------------------
    // Method:  showEditor()
    //
    private void showEditor() {
        // Sizes are only meaningful after pack(), and the code below depends on them.
        pack();
        // try to estimate how much to scroll by
        if (_widgetList.size() > 0) {
            ParamWidget w = (ParamWidget)_widgetList.elementAt(0);
            if (w != null) {
                // GridLayout gives every row the height of the first widget plus a 1 pixel gap, so
                // one scroll step moves one row.
                scrollPane.getVerticalScrollBar().setUnitIncrement(w.getHeight()+1);
            }
        }

        boolean scrollVert = false;
        int dlgWidth = getWidth();
        int dlgHeight = getHeight();

        // Limit the dialog to the set max regardless of how big the current resolution is.
        if (dlgWidth > _maxWidth)
            dlgWidth = _maxWidth;

        // If the height is too much, restrict the vertical size to the set max also. 
        if (dlgHeight > _maxHeight) {
            scrollVert = true;   // Must enable vertical scroll bar.
            dlgHeight = _maxHeight;
        }

        WinMetricsMgr metrics;
        metrics = new WinMetricsMgr(this, new Dimension(dlgWidth+40, dlgHeight), "ParamEditorWinMetrics.cfg");
        metrics.setXYWH();

        // If the content was taller than the cap, the stored size is applied as well as the stored
        // position. Otherwise the height stays at the fitted content height.
        if (scrollVert)
            metrics.setXYWH();
        else {
            // Width comes from the stored metrics, but the height is the computed one.
            setSize(metrics.getW(), dlgHeight);
            metrics.setXY();
        }

        // This blocks until the dialog is hidden, so the metrics saved below capture where the
        // user left it.
        setVisible(true);

        // The height is saved only for editors with more than 25 widgets. Smaller editors keep the
        // computed height on the next open.
        if (_widgetCount > 25)
            metrics.saveXYWH();
        else  {
            metrics.saveXY();
            metrics.saveW();
        }
    }


    //--------------------------------------------------------------------------
    // Class:  ActionHandler
    //
    // Description:
    //      Handles events for the button bar on the dialog.
    //
    class ActionHandler implements ActionListener {
	
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();

            if (obj == okButton)
                    okButtonClicked();
            else if (obj == cancelButton) 
                    cancelButtonClicked();
        }   
    }

    
    //--------------------------------------------------------------------------
    // Class:  WindowCloseHandler
    //
    // Description:
    //      Hijacks the close event received when the user clicks on the x in the
    //      title bar and treats it like a click on the Cancel button.
    //
    static class WindowCloseHandler extends WindowAdapter {
        private final ParamEditor owner;

        WindowCloseHandler(ParamEditor owner) {
            this.owner = owner;
        }

        /**
         * Closing from the title bar follows the Cancel path, so nothing is written and
         * isCancelled() stays true.
         */
        public void windowClosing(WindowEvent e) {
            owner.cancelButtonClicked();
        }
    }    


    //--------------------------------------------------------------------------
    // Method:  invoke()
    //
    public boolean invoke(Object w, Object msg) {
        // This is the focus callback from the widgets. w must be a JComponent and msg a String.
        // The view scrolls only as far as needed to show the widget.
        Rectangle r = scrollPane.getViewport().getViewRect();

        int wy = ((JComponent) w).getY();
        int wh = ((JComponent) w).getHeight();
        if (r.y > wy) {
            _viewPoint.y = wy;
            scrollPane.getViewport().setViewPosition(_viewPoint);
        } else if (wy > r.y+r.height-wh) {
            _viewPoint.y = wy - (r.height-wh);
            scrollPane.getViewport().setViewPosition(_viewPoint);
        }
        helpArea.setText((String)msg);
        return true;
    }


    //--------------------------------------------------------------------------
    // Method:  addWidgetType()
    //
    // Access:
    //      Private
    //
    private void addWidgetType(String className, Parameters blk) throws Exception {
        try {
            String typeStr = "kmi.parameditor." + className;
            // The Type value names a class in this package. It needs a no-argument constructor and
            // must be a ParamWidget, otherwise the exception reaches the constructor's error
            // handler.
            ParamWidget pw = (ParamWidget)Class.forName(typeStr).newInstance();
            pw.init(blk, _outputCfgParams, _parent);
            pw.setFocusGainedCallback(this);
            widgetPanel.add(pw);
            _widgetList.addElement(pw);
        }
        catch (Exception e) {
            throw e;
        }
    }


    //--------------------------------------------------------------------------
    // Command line test
    //
    public static void main(String[] args) {
        // If the system look and feel cannot be set, the default one is used.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            ;
        }

        // Arguments are the title, the resource block file and the config file. The exit code is 1
        // on cancel or error and 0 on Ok.
        ParamEditor pe = new ParamEditor(null, args[0], args[1], args[2]);
        if (pe.isCancelled()) 
            System.exit(1);
        System.exit(0);
    }


    //--------------------------------------------------------------------------
    // Overrides JDialog.addNotify();
    // Enables window to be sized correctly.
    //
    public void addNotify() {
        // Record the size of the window prior to calling parents addNotify.
        Dimension size = getSize();

        super.addNotify();

        // Only the first peer creation adjusts the size, so a later addNotify does not grow the
        // window again.
        if (_frameSizeAdjusted)
            return;

        _frameSizeAdjusted = true;

        // Adjust size of frame according to the insets and menu bar
        Insets insets = getInsets();
        JMenuBar menuBar = getRootPane().getJMenuBar();
        int menuBarHeight = 0;

        if ( menuBar != null )
            menuBarHeight = menuBar.getPreferredSize().height;

        setSize(insets.left + insets.right + size.width, insets.top + insets.bottom + size.height + menuBarHeight);
    }


    //--------------------------------------------------------------------------
    // Method:  isCancelled()
    //
    public boolean isCancelled() {
        return _cancelled;
    }


    //--------------------------------------------------------------------------
    // Method:  okButtonClicked()
    //
    // Access:
    //      Private
    //
    private void okButtonClicked() {
        // An invalid widget keeps the dialog open, with nothing written and the dialog still
        // counted as cancelled.
        if (!isAllValid())
            return;

        try {

            Object pf = null;

            if (_outputCfgFile != null) {
                // Don't write the file for each parameter we write back out.
                _outputCfgFile.setDeferredWrite(true);

                fillInResults(_outputCfgFile);
                _outputCfgFile.write();	// Write the final set out once all values are set.
            }
            else
                fillInResults(_outputCfgParams);

            // This is reached only after every value has been stored and the file written. If
            // anything throws, the dialog stays open and still reports cancelled.
            _cancelled = false;
            setVisible(false);
            
        }
        catch (Exception e) {
            String msg = "ParamEditor error: "+ e.getMessage();
            GUI.error(msg);
            UserMsg.error(e);
        }
    }


    //--------------------------------------------------------------------------
    // Method:  cancelButtonClicked()
    //
    // Access:
    //      Private
    //
    private void cancelButtonClicked() {
        setVisible(false);
    }


    //--------------------------------------------------------------------------
    // Method:  isAllValid()
    //
    // Access:
    //      Private
    //
    // Description:
    //      Determines if all values across all widgets are valid.
    //      The first invalid widget gets the focus.
    //
    private boolean isAllValid() {
        // Checking stops at the first invalid widget, and that widget is the one that receives
        // focus.
        for (int i=0; i<_widgetList.size(); i++) {
            ParamWidget pw = (ParamWidget)_widgetList.elementAt(i);
            if (!pw.isValidContent(_parent)) {

                // Ensure some clean up on the curent layout and window.
                repaint();
                pw.requestFocus();
                pw.setFocusBorder(true);
                return false;
            }
        }
    
        return true;
    }


    //--------------------------------------------------------------------------
    // Method:  fillInResults()
    //
    // Access:
    //      Private
    //
    // Description:
    //      Loops through all of the widgets that have a key and stores
    //      the key and trimmed current value into the given Parameters.
    //
    private void fillInResults(Parameters opd) {

        // Widgets with an empty key are not written. If two widgets share a key, the first one in
        // the list is written last.
        for (int i=_widgetList.size()-1;i>=0 ; i--) {
            ParamWidget pw = (ParamWidget)_widgetList.elementAt(i);
            if ( pw.getKey().length() > 0 )
                opd.setValue(pw.getKey(), pw.getCurrentVal().trim());
        }
    }
}
