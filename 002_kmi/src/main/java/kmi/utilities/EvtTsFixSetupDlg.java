/*
 * Modal dialog for editing the inclusive start-year range that EvtTsFixFrame uses, stored as
 * earliestYear and latestYear in evttsfix.ini in the user's home directory. The static fields
 * cache those values, so readParams can refresh them without building a dialog. The constructor
 * loads them before building the fields, so the text fields show the stored values. OK parses and
 * saves them and reports the result in the parent frame's text area; Cancel closes the dialog
 * without saving.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class EvtTsFixSetupDlg extends JDialog
{
   JPanel parametersPane = new JPanel();
   JPanel innerPane = new JPanel();
   JPanel configItemsPane = new JPanel();
   JPanel mainPane = new JPanel();
   JPanel okCancelPane = new JPanel();
   BorderLayout borderLayout2 = new BorderLayout();
   GridLayout gridLayout1 = new GridLayout();
   GridLayout gridLayout2 = new GridLayout();
   GridLayout gridLayout3 = new GridLayout();
   JButton cancelButton = new JButton();
   JButton okButton = new JButton();
   LabeledTextField earliestYear = new LabeledTextField("Earliest Year:", "", true, null);
   LabeledTextField latestYear = new LabeledTextField("Latest Year:", "", true, null);
   BorderLayout borderLayout4 = new BorderLayout();
   BorderLayout borderLayout1 = new BorderLayout();

   /**
    * Shared by every instance and by readParams; they hold the last values loaded from or saved to
    * the ini file.
    */
   static int _earliestYear = 1982;
   static int _latestYear = 2016;
   EvtTsFixFrame _parent = null;

   public EvtTsFixSetupDlg(EvtTsFixFrame parent)
   {
      super(parent);
      _parent = parent;
      // Must run before jbInit, which copies these static values into the text fields.
      readParams();
      try
      {
         jbInit();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      // Sizes the dialog to its preferred size, which the frame's setup handler reads when
      // centring it.
      pack();
   }

   private void jbInit() throws Exception
   {
      getContentPane().setBackground(SystemColor.control);
      this.setTitle("EvtTsFix");
      mainPane.setLayout(borderLayout2);
      innerPane.setMinimumSize(new Dimension(119, 41));
      innerPane.setLayout(borderLayout1);
      parametersPane.setLayout(gridLayout2);
      okCancelPane.setLayout(gridLayout1);
      gridLayout1.setColumns(1);
      gridLayout1.setRows(2);
      gridLayout1.setVgap(5);
      gridLayout2.setColumns(1);
      gridLayout2.setRows(1);
      gridLayout2.setVgap(1);
      gridLayout3.setColumns(2);
      gridLayout3.setRows(2);
      gridLayout3.setVgap(5);

      cancelButton.addActionListener(
         new EvtTsFixSetupDlg_cancelButton_actionAdapter(this));
      cancelButton.setToolTipText("Exit and discard changes");
      cancelButton.setText("Cancel");
      okButton.addActionListener(
         new EvtTsFixSetupDlg_okButton_actionAdapter(this));
      okButton.setText("OK");
      okButton.setToolTipText("Save the modified parameters");
      configItemsPane.setLayout(gridLayout1);
      earliestYear.setToolTipText("Earliest Year - Files must have a start time this year or later");
      earliestYear.setText(""+_earliestYear);
      latestYear.setToolTipText("Latest Year - Files must have a start time this year or before");
      latestYear.setText(""+_latestYear);
      getContentPane().setLayout(borderLayout4);
      getContentPane().add(innerPane, BorderLayout.CENTER);
      innerPane.add(parametersPane, BorderLayout.NORTH);
      parametersPane.add(configItemsPane, null);
      configItemsPane.add(earliestYear, null);
      configItemsPane.add(latestYear, null);
      innerPane.add(mainPane,  BorderLayout.SOUTH);
      mainPane.add(okCancelPane, BorderLayout.EAST);
      okCancelPane.add(okButton, null);
      okCancelPane.add(cancelButton, null);
   }

   /**
    * A missing or unreadable file leaves the getInt fallbacks in place.
    */
   public static void readParams()
   {
      ConfigFile cf = new ConfigFile(System.getProperty("user.home")+
         File.separatorChar+"evttsfix.ini");
      try { cf.read(); } catch (IOException ioE) { };

      _earliestYear = cf.getInt("earliestYear", 1982);
      _latestYear = cf.getInt("latestYear", 2016);
   }

   void okButton_actionPerformed(ActionEvent e)
   {
      ConfigFile cf = new ConfigFile(System.getProperty("user.home")+
         File.separatorChar+"evttsfix.ini");
      // The existing file is read first so that saving keeps other keys, such as the PATH entry
      // written by the frame.
      try { cf.read(); } catch (IOException ioE) { };
      try
      {
         // The static fields take the parsed values before the write, so they change even if
         // saving fails.
         _earliestYear = Misc.atoi(earliestYear.getText());
         cf.setValue("earliestYear", ""+_earliestYear);
         _latestYear = Misc.atoi(latestYear.getText());
         cf.setValue("latestYear", ""+_latestYear);
         cf.write();
         _parent.addToGUI("Configuration updated");
      }
      catch (IOException ioE)
      {
         // On a write failure the message goes to the frame's log and the dialog stays open, so
         // the user can retry or cancel.
         _parent.addToGUI("Configuration could not be saved: " + ioE.getMessage());
         return;
      }
      // The dialog is disposed only after a successful save, which releases the frame's modal show
      // call.
      dispose();
   }

   void cancelButton_actionPerformed(ActionEvent e)
   {
      dispose();
   }

   /**
    * Routes the Cancel button's click to cancelButton_actionPerformed on the dialog passed in.
    */
   class EvtTsFixSetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener
   {
      EvtTsFixSetupDlg adaptee;

      EvtTsFixSetupDlg_cancelButton_actionAdapter(EvtTsFixSetupDlg adaptee)
      {
         this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e)
      {
         adaptee.cancelButton_actionPerformed(e);
      }
   }

   /**
    * Routes the OK button's click to okButton_actionPerformed on the dialog passed in.
    */
   class EvtTsFixSetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener
   {
      EvtTsFixSetupDlg adaptee;

      EvtTsFixSetupDlg_okButton_actionAdapter(EvtTsFixSetupDlg adaptee)
      {
         this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e)
      {
         adaptee.okButton_actionPerformed(e);
      }
   }
}
