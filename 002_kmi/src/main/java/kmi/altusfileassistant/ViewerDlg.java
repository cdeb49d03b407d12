/*
 * Lets the user pick one event file from a list and open it with an external display program. The
 * list is filled from the vector given to the constructor. The program path lives under the
 * Utility key of preferences.cfg, and jbInit shows it in a read-only field. The Browse button
 * picks a new program and sets it on a freshly read config. The View button reads the key again
 * and launches the program on the selected name, and Close disposes the dialog.
 */
package kmi.altusfileassistant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.SortedStringListModel;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.SystemCall;

public class ViewerDlg
extends JDialog
{
    // begin basic dialog support methods
    
    JFrame _parent = null;
    /**
     * File names to list. When this is null the list keeps its empty sorted model.
     */
    Vector _choices = null;
    
    public ViewerDlg(JFrame parent, Vector choices)
    {
        super(parent);
        _parent = parent;
        _choices = choices;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        pack();
    }
    
    private boolean _packed = false;
    
    /**
     * Packs only on the first show and centers on every call, the same as in TimeSetDlg.
     */
    public void setVisible(boolean visible)
    {
        if(visible && !_packed)
        {
            pack();
            _packed = true;
        }
        
        GUI.centerComponent(this,_parent);
        
        super.setVisible(visible);
    }
    
    // end basic dialog support methods
    
    Border utilityBorder;
    
    Border fileSelectBorder;
    
    JPanel parametersPane = new JPanel();
    
    JPanel innerPane = new JPanel();
    
    JScrollPane fileSelectPane = new JScrollPane();
    
    JPanel mainPane = new JPanel();
    
    JPanel utilityPane = new JPanel();
    
    JPanel okCancelPane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    JButton closeButton = new JButton();
    JButton viewButton = new JButton();
    JButton utilityBrowser = new JButton();
    JTextField utility = new JTextField();
    
    /**
     * Backs the list only until setListData runs. JList.setListData builds a new model from the
     * vector, so when choices are given the list shows the vector's own order and this sorted
     * model is no longer used.
     */
    SortedStringListModel _listModel = new SortedStringListModel(false);
    
    JList fileList = new JList(_listModel);
    
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    
    private void jbInit()
    throws Exception
    {
        getContentPane().setBackground(SystemColor.control);
        
        setTitle(Language.translate("File Viewer"));

        utilityBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),Language.translate("Display Utility:"),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
        fileSelectBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),Language.translate("Select Event File To View:"),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
        mainPane.setLayout(borderLayout2);
        innerPane.setLayout(borderLayout1);
        // A 1 by 1 grid makes the scroll pane fill parametersPane. GridLayout ignores the NORTH
        // constraint passed when the pane is added below.
        parametersPane.setLayout(gridLayout1);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(1);
        gridLayout1.setVgap(5);
        gridLayout1.setHgap(5);
        
        image1 = loadImage("browse.gif");
        image2 = loadImage("viewer.gif");
        
        closeButton.addActionListener(new ViewerDlg_closeButton_actionAdapter(this));
        closeButton.setText(Language.translate("Close"));
        viewButton.addActionListener(new ViewerDlg_viewButton_actionAdapter(this));
        viewButton.setText(Language.translate("View"));
        viewButton.setToolTipText(Language.translate("View the selected file"));
        viewButton.setIcon(image2);
        utilityBrowser.addActionListener(new ViewerDlg_browseButton_actionAdapter(this));
        utilityBrowser.setText(Language.translate("Browse"));
        utilityBrowser.setToolTipText(Language.translate("Browse to locate the display utility"));
        utilityBrowser.setIcon(image1);
        getContentPane().setLayout(borderLayout4);
        getContentPane().add(innerPane,BorderLayout.CENTER);
        innerPane.add(utilityPane, BorderLayout.NORTH);
        innerPane.add(parametersPane, BorderLayout.CENTER);
        utilityPane.setBorder(utilityBorder);
        utilityPane.add(utility, null);
        // Not editable, so the shown path changes only through Browse.
        utility.setColumns(50);
        utility.setEditable(false);
        utilityPane.add(utilityBrowser, null);
        parametersPane.add(fileSelectPane, BorderLayout.NORTH);
        fileSelectPane.setBorder(fileSelectBorder);
        fileSelectPane.getViewport().add(fileList, null);
        
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileList.setBorder(BorderFactory.createEtchedBorder());
        
        // Eight rows set the list's preferred height, which pack uses to size the scroll pane.
        fileList.setVisibleRowCount(8);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        mainPane.add(viewButton, BorderLayout.WEST);
        mainPane.add(okCancelPane, BorderLayout.EAST);
        okCancelPane.add(closeButton, null);
        
        if(_choices != null)
        {
            fileList.setListData(_choices);
        }
        
        // A failed read is ignored, so a missing or unreadable preferences.cfg still opens the
        // dialog, and the field falls back to the empty default.
        ConfigFile config = new ConfigFile("preferences.cfg");
        try
        {
            config.read();
        }
        catch(IOException e)
        {
        }
        
        String utilityName = config.getValue("Utility","");
        utility.setText(utilityName);
    }
    
    private ImageIcon image1;
    private ImageIcon image2;
    
    ImageIcon loadImage(String imageName)
    {
        URL   imageURL = null;
        
        Class cl = getClass();
        imageURL = cl.getResource(imageName);
        
        if(imageURL != null)
        {
            return new ImageIcon(imageURL);
        }
        else
        {
            System.err.println("Unable to open " + imageName);
            return null;
        }
    }
    
    void browseButton_actionPerformed(ActionEvent e)
    {
        // Starts in the working directory and accepts files only. Any result other than approve,
        // such as cancel or an error, leaves the field and the config untouched.
        JFileChooser fc = new JFileChooser(".");
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(Language.translate("Select File Viewer Utility"));
        int choice = fc.showOpenDialog(this);
        if(choice != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        
        utility.setText(fc.getSelectedFile().getPath());
        
        // The file is read before the new Utility value is set, so the config object also holds
        // the entries already stored in it.
        ConfigFile config = new ConfigFile("preferences.cfg");
        try
        {
            config.read();
        }
        catch(IOException ex)
        {
        }
        
        config.setValue("Utility",fc.getSelectedFile().getPath());
    }
    
    /**
     * Reads the program from preferences.cfg on every click, not from the text field. getValue is
     * called without a default, so a null result means no utility is set. The command is the
     * program and the selected name joined by one space: program viewer with file ev1.dat gives
     * "viewer ev1.dat". A launch failure appears in an error box that names the file.
     */
    void viewButton_actionPerformed(ActionEvent e)
    {
        ConfigFile config = new ConfigFile("preferences.cfg");
        try
        {
            config.read();
        }
        catch(IOException ex)
        {
        }
        
        String utilName = config.getValue("Utility");
        
        // The checks run in order: a missing utility is reported first, and the selection is only
        // checked once a utility is found.
        if(utilName != null)
        {
            String name = (String)fileList.getSelectedValue();
            if(name != null)
            {
                try
                {
                    SystemCall.run(utilName + " " + name,false);
                }
                catch(Exception x)
                {
                    GUI.error(Language.translate("Can't start viewer for") +
                    " (" + name + "): " + x);
                }
            }
            else
            {
                GUI.info(Language.translate("You must select a file view before you can view it!"));
            }
        }
        else
        {
            GUI.info(Language.translate("No file viewer utility has been specified!"));
        }
    }
    
    void closeButton_actionPerformed(ActionEvent e)
    {
        dispose();
    }
    
    /**
     * The three adapters hold the dialog and forward their button's event to its handler. The
     * browse adapter serves the utilityBrowser button.
     */
    class ViewerDlg_viewButton_actionAdapter implements ActionListener
    {
        ViewerDlg adaptee;
        
        ViewerDlg_viewButton_actionAdapter(ViewerDlg adaptee)
        {
            this.adaptee = adaptee;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            adaptee.viewButton_actionPerformed(e);
        }
    }
    
    class ViewerDlg_closeButton_actionAdapter implements ActionListener
    {
        ViewerDlg adaptee;
        
        ViewerDlg_closeButton_actionAdapter(ViewerDlg adaptee)
        {
            this.adaptee = adaptee;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            adaptee.closeButton_actionPerformed(e);
        }
    }

    class ViewerDlg_browseButton_actionAdapter implements ActionListener
    {
        ViewerDlg adaptee;
        
        ViewerDlg_browseButton_actionAdapter(ViewerDlg adaptee)
        {
            this.adaptee = adaptee;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            adaptee.browseButton_actionPerformed(e);
        }
    }
}
