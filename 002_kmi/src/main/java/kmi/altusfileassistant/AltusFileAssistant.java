package kmi.altusfileassistant;

import javax.swing.UIManager;

import kmi.guiutil.GUI;

/**
 * Main application class for the Altus File Assistant.
 */
public class AltusFileAssistant
 {
 public static void main(String[] args)
  {
  GUI.setAppName("Altus File Assistant");

  // A failure here is ignored and Swing keeps its default look and feel.
  try	// Use the system look and feel
   {
   UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
   }
  catch (Exception e) { }

  MainFrame frame = new MainFrame();
  frame.setVisible(true);
  }
 }
