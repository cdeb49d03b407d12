package kmi.nmsmapper;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class AttributedTextPane extends JTextPane
 {
/** The strategy is to extend JTextPane and use DefaultStyledDocument's
 insertString method with attribute set specifying color. This supercedes
 the client app's ability to setForeground() on JTextArea.

 DefaultStyledDocument doesn't have an "append" method, so text is
 inserted at the end of the document instead.
*/

 private DefaultStyledDocument m_defaultStyledDocument = new DefaultStyledDocument();

 public AttributedTextPane()
  {
  super();
  // Installs the document that append() writes to, so inserted text is the text shown.
  setDocument(m_defaultStyledDocument);
  setEditable(false); // Don't allow user to change contents
  }

/**
 Appends arg text to doc with supplied or default color.
*/
 public void append(String str, Color c)
  {
  try
   {
   SimpleAttributeSet sas = new SimpleAttributeSet();
   StyleConstants.setForeground(sas, c);
   // Inserting at the current length appends. Each call gets a fresh attribute set, so the color
   // applies to this text only. On error the trace is printed and the text is dropped.
   m_defaultStyledDocument.insertString(m_defaultStyledDocument.getLength(),
    str, sas);
   }
  catch (Exception e) { e.printStackTrace(); }
  }

 /**
  * The default color is black.
  */
 public void append(String str)
  { append(str, Color.black); }
 }
