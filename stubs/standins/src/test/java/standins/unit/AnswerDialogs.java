package standins.unit;

import java.awt.*;
import javax.swing.*;

/**
 * Test helper: runs the main of the class named first with the other arguments, and answers its
 * modal dialogs as an operator who accepts what they offer: lists get all their entries selected,
 * then the OK/Yes button is pressed (Cancel when a list offers nothing); a file chooser is
 * approved with the folder or file it offers.
 */
public class AnswerDialogs
{
  /** The messages of the option panes answered so far. */
  public static final java.util.List<String> messages = new java.util.Vector<String>();
  /** When set, the name typed into a file chooser (in the folder it offers). */
  public static volatile String chooserName;
  static Thread _thread;
  /** The dialogs showing at the last look (used on the event thread only). */
  static final java.util.Set<Window> seen = new java.util.HashSet<Window>();

  public static void main(String[] args) throws Exception
  {
    start();
    String[] rest = new String[args.length - 1];
    System.arraycopy(args, 1, rest, 0, rest.length);
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object)rest);
  }

  /** Stops answering (other tests in this JVM answer their dialogs themselves). */
  public static synchronized void stop()
  {
    if(_thread != null) _thread.interrupt();
    _thread = null;
  }

  /** Starts answering the dialogs of this JVM. */
  public static synchronized void start()
  {
    if(_thread != null) return;
    Thread t = new Thread(() -> {
      while(true)
      {
        try { Thread.sleep(300); } catch(InterruptedException e) { return; }
        SwingUtilities.invokeLater(() -> {
          for(Window w : Window.getWindows())
            if(!(w instanceof Dialog && w.isShowing())) seen.remove(w);
            // answered from its second look on: at the first, show() may not wait yet, and an
            // option pane sets its value back when shown, so an answer then would be lost
            else if(!seen.add(w)) answer(w);
        });
      }
    });
    t.setDaemon(true);
    t.start();
    _thread = t;
  }

  static void answer(Container c)
  {
    String press = "OK|Yes|Select";
    for(Component k : all(c))
      if(k instanceof JFileChooser)
      {
        // a chooser: the folder (or file) it offers is taken
        JFileChooser fc = (JFileChooser)k;
        if(chooserName != null) fc.setSelectedFile(new java.io.File(fc.getCurrentDirectory(), chooserName));
        if(fc.getSelectedFile() == null) fc.setSelectedFile(fc.getCurrentDirectory());
        fc.approveSelection();
        return;
      }
    for(Component k : all(c))
      if(k instanceof JOptionPane) messages.add(String.valueOf(((JOptionPane)k).getMessage()));
    for(Component k : all(c))
      if(k instanceof JList)
      {
        if(((JList)k).getModel().getSize() == 0) press = "Cancel|Close";
        else ((JList)k).setSelectionInterval(0, ((JList)k).getModel().getSize() - 1);
      }
    for(Component k : all(c))
      if(k instanceof AbstractButton && k.isShowing())
      {
        String s = ((AbstractButton)k).getText();
        if(s != null && s.matches(press))
        {
          ((AbstractButton)k).doClick();
          return;
        }
      }
  }

  public static java.util.List<Component> all(Container c)
  {
    java.util.List<Component> l = new java.util.ArrayList<Component>();
    for(Component k : c.getComponents())
    {
      l.add(k);
      if(k instanceof Container) l.addAll(all((Container)k));
    }
    return l;
  }
}
