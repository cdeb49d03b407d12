package kmi.etracker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

/**
 * Main application class for the ETracker.
 *
 */
public class ETracker
 {
 private static FileOutputStream _lockFile = null;

 private static FileLock _lock = null;

 private static String _productClass;

 public static void main(String[] args)
  {
  GUI.setAppName("ETracker");
  GUI.setAppVersion("1.10");
  GUI.setCopyright("Copyright (C) Example Corp. 2016");

  // A failure here is ignored and Swing keeps its default look and feel.
  try	// Use the system look and feel
   {
   UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
   }
  catch (Exception e) { }

  // Init and config read errors are only reported, and startup carries on.

  ConfigFile cf = new ConfigFile("etracker.cfg");
  try { cf.read(); }
  catch (Exception e) { GUI.error(e.getMessage()); }

  // Falls back to "Rock" when the key is absent.
  _productClass = cf.getValue("ProductClass", "Rock");
  // After the product class: init's list reader names the keys after it.
  try { ETrackerOps.init(); }
  catch (IOException ioe) { GUI.error(ioe.getMessage()); }

  ETrackerFrame frame = new ETrackerFrame(false);
  frame.show();
  }

 public static String productClass() { return _productClass; }

 public static void exitApp()
  {
  System.exit(0);
  }
 }
