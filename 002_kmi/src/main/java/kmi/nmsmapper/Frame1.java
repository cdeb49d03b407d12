/*
 * Builds the NMS Mapper main window: a toolbar with setup and help buttons, a scrolling text area
 * used as a log, and a status bar. The constructor lays out the widgets, reads setup parameters
 * through SetupDlg.readParams, then starts one HTTPWorker that is given this frame. addToGUI
 * appends timestamped lines to the log and statusMsg replaces the status text. Closing the window
 * or fileExit_actionPerformed ends the worker before the JVM exits.
 */
package kmi.nmsmapper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;

public class Frame1 extends JFrame
 {
 JPanel contentPane;
 ImageIcon image1;
 ImageIcon image3;
 JTextArea textArea = new JTextArea();
 JScrollPane jScrollPane1 = new JScrollPane();
 ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
 JButton aboutButton = new JButton();
 JButton setupButton = new JButton();
 JToolBar toolBar = new JToolBar();
 BorderLayout borderLayout1 = new BorderLayout();
 JPanel jPanel2 = new JPanel();
 JLabel statusBar = new JLabel();
 BorderLayout borderLayout3 = new BorderLayout();
 /**
  * Worker started by the constructor; reset to null after endThread so a later exit path does not
  * end it twice.
  */
 HTTPWorker _httpWorker = null;


 public Frame1()
  {
  // Enables window events so processWindowEvent below receives WINDOW_CLOSING.
  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
  // An exception from layout or from reading the parameters is only printed; the HTTP worker is
  // still started afterwards.
  try
   {
   jbInit();
   SetupDlg.readParams();
   }
  catch(Exception e) { e.printStackTrace(); }

  if (_httpWorker == null)
   {
   try
    {
    // If creating or starting the worker throws, the frame still opens and only the status bar
    // reports the failure.
    _httpWorker = new HTTPWorker(getName(), this);
    _httpWorker.start();
    }
   catch (Exception e) { statusMsg("Unable to start HTTP thread"); }
   }
  }

 private void jbInit() throws Exception
  {
  // Registers the icon file and this frame with GUI; the images below are loaded as resources next
  // to Frame1.class.
  GUI.setIconFile("kmilogo.gif");
  GUI.setGUIObject(this);

  setIconImage(Toolkit.getDefaultToolkit().getImage(
   (Frame1.class).getResource("kmilogo.gif")));

  image1 = new ImageIcon((Frame1.class).getResource("wizard.gif"));
  image3 = new ImageIcon((Frame1.class).getResource("help.gif"));

  contentPane = (JPanel) this.getContentPane();
  contentPane.setLayout(borderLayout1);
  this.setSize(new Dimension(400, 300));
  this.setTitle("NMS Mapper");
  textArea.setBorder(BorderFactory.createRaisedBevelBorder());
  textArea.setText("");
  aboutButton.setIcon(image3);
  aboutButton.addActionListener(new Frame1_aboutButton_actionAdapter(this));
  aboutButton.setToolTipText("Help");
  setupButton.setIcon(image1);
  setupButton.addActionListener
   (new Frame1_setupButton_actionAdapter(this));
  setupButton.setToolTipText("Setup Mapper");

  statusBar.setBackground(Color.black);
  statusBar.setForeground(Color.red);
  statusBar.setText("Ready");

  jPanel2.setLayout(borderLayout3);
  contentPane.add(toolBar, BorderLayout.NORTH);
  toolBar.add(setupButton);
  toolBar.add(aboutButton);
  contentPane.add(jScrollPane1, BorderLayout.CENTER);
  jScrollPane1.getViewport().add(textArea, null);
  contentPane.add(jPanel2,  BorderLayout.SOUTH);
  jPanel2.add(statusBar,  BorderLayout.SOUTH);
  }

 public void fileExit_actionPerformed(ActionEvent e)
  {
  if (_httpWorker != null)
   {
   _httpWorker.endThread();
   _httpWorker = null;
   }

  System.exit(0);
  }

 protected void processWindowEvent(WindowEvent e)
  {
  super.processWindowEvent(e);
  // super runs first so normal window handling still happens; on WINDOW_CLOSING the worker is
  // ended and the JVM exits, the same as fileExit_actionPerformed.
  if (e.getID() == WindowEvent.WINDOW_CLOSING)
   {
   if (_httpWorker != null)
    {
    _httpWorker.endThread();
    _httpWorker = null;
    }

   System.exit(0);
   }
  }

 void aboutButton_actionPerformed(ActionEvent e)
  {
  GUI.info("KMI Mapper - v0.001\nCopyright (c) 2001-2003, Example Corp.");
  }

 void setupButton_actionPerformed(ActionEvent e)
  {
  SetupDlg sUp = new SetupDlg(this);
  Dimension frameSize = sUp.getPreferredSize();
  Dimension mySize = this.getSize();
  Point myLoc = this.getLocation();
  // Centres the dialog on this frame: a 400x300 frame at (100,100) with a 200x100 dialog places it
  // at (200,200).
  sUp.setLocation((mySize.width - frameSize.width) / 2 + myLoc.x,
                     (mySize.height - frameSize.height) / 2 + myLoc.y);
  // Modal, so show() blocks until the dialog is closed.
  sUp.setModal(true);
  sUp.show();
  }

 void statusMsg(String data) { statusBar.setText(data); }

 void initGUIForTest()
  {
  textArea.setText("");
  }

  /** Appends a timestamped line to the text area and scrolls the view.
   */
 void addToGUI(String data)
  {
  // Each entry is the current Date.toString() time, a colon, the text, then the platform line
  // separator.
  String ts = new Date(System.currentTimeMillis()).toString();
  textArea.append(ts + ": " + data);
  textArea.append(System.getProperty("line.separator"));

  kScroller.scroll();
  }
 }
