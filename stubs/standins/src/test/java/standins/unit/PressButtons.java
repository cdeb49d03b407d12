package standins.unit;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.swing.JLabel;

/**
 * Test helper for a child JVM (RecorderUnits.runJava): builds the station frame named first,
 * answers its dialogs (AnswerDialogs) and presses its buttons in turn. Each further argument
 * METHOD[=STATUS] calls METHOD(null) and, with STATUS, waits up to three minutes for the frame's
 * status bar to show STATUS; the status bar is printed after each step. The JVM exits once the
 * run is over (its Abort button disabled).
 */
public class PressButtons
{
  public static void main(String[] args) throws Exception
  {
    AnswerDialogs.start();
    Class<?> c = Class.forName(args[0]);
    Object frame = c.getDeclaredConstructor().newInstance();
    Field f = c.getDeclaredField("statusBar");
    f.setAccessible(true);
    JLabel status = (JLabel)f.get(frame);
    for(int i = 1; i < args.length; i++)
    {
      String[] step = args[i].split("=", 2);
      Method m = c.getDeclaredMethod(step[0], ActionEvent.class);
      m.setAccessible(true);
      m.invoke(frame, (Object)null);
      for(int t = 0; step.length > 1 && t < 1800 && !status.getText().contains(step[1]); t++) Thread.sleep(100);
      System.out.println("status: " + status.getText());
    }
    Field ab = c.getDeclaredField("_abortButton");
    ab.setAccessible(true);
    for(int t = 0; t < 1800 && ((javax.swing.JButton)ab.get(null)).isEnabled(); t++) Thread.sleep(100);
    System.exit(0);
  }
}
