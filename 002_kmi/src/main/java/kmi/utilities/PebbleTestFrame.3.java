package kmi.utilities;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import kmi.tools.DataSet;
import kmi.tools.SCPCom;

public class PebbleTestFrame extends JFrame {

  public static BatchTestWorker _batchTestWorker = null;
  public static JButton _discoverButton = new JButton();
  public static JButton _allLBBButton = new JButton();
  public static JButton _allCOMButton = new JButton();
  public static JButton _startButton = new JButton();

void updateGUIDisplay(JScrollPane sp)
  {
    boolean testsInProgress = false;
    JPanel p = new JPanel();
    p.setLayout(new FlowLayout(FlowLayout.LEFT));
    JPanel p1 = new JPanel();
    GridLayout g = new GridLayout();
    Font headingFont = new Font("Dialog", Font.BOLD, 14);

    g.setHgap(4);
    g.setVgap(1);
    // Rows are fixed at one header row plus one per unit with no column count, so GridLayout
    // derives the columns from the component count: 13 per row.
    g.setRows(PebbleBTestUnit.count() + 1);
    p1.setLayout(g);

    JLabel l;

    l = new JLabel("Eth0");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("S/N");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("ESN");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("LBB SN");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("LBB COM");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("COM Find");  l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Info");        l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Comm Test");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Testing");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Actions");   l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Throw out"); l.setFont(headingFont);  p1.add(l);
    l = new JLabel("Resurrect"); l.setFont(headingFont);  p1.add(l);
    // Blank thirteenth header cell, so the header row has as many cells as each unit row.
    p1.add(new JLabel(""));

    for(int i = 0; i < PebbleBTestUnit.count(); i++)
    {
      p1.add(new JLabel(PebbleBTestUnit.getEth1(i)));
      p1.add(new JLabel(PebbleBTestUnit.getSN(i)));
      p1.add(new JLabel(PebbleBTestUnit.getESN(i)));

      p1.add(PebbleBTestUnit.currentLBB(i));

      p1.add(new JLabel(PebbleBTestUnit.getCommPort(i)));
      //  Find Comm Button
      p1.add(PebbleBTestUnit.comFindButton(i));
      // A unit's own actions are enabled only when no batch worker exists and that unit has no
      // test running.
      PebbleBTestUnit.comFindButton(i).setEnabled((_batchTestWorker == null && !PebbleBTestUnit.testInProgress(i)));

      p1.add(PebbleBTestUnit.infoButton(i));

      if(PebbleBTestUnit.testInProgress(i))
      {
        testsInProgress = true;

      }
      //  Start Button
      p1.add(PebbleBTestUnit.testButton(i));
      PebbleBTestUnit.testButton(i).setEnabled((_batchTestWorker == null && !PebbleBTestUnit.testInProgress(i)));
      //  Current Test Box
      l = new JLabel(PebbleBTestUnit.currentTest(i).getText());
      l.setBackground(Color.black);
      l.setForeground(Color.blue);
      PebbleBTestUnit.setCurrentTestLabel(i, l);
      p1.add(l);
      //  Status Box
      l= new JLabel(""+PebbleBTestUnit.getUnit(i)._errorCount);
      l.setBackground(Color.black);
      l.setForeground(Color.black);
      PebbleBTestUnit.setErrorCountLabel(i, l);
      p1.add(l);
      p1.add(PebbleBTestUnit.failButton(i));
      // Throw out and Resurrect are the reverse: enabled only while a batch worker exists.
      PebbleBTestUnit.failButton(i).setEnabled(_batchTestWorker != null);
      p1.add(PebbleBTestUnit.healButton(i));
      PebbleBTestUnit.healButton(i).setEnabled(_batchTestWorker != null);
      p1.add(PebbleBTestUnit.removeButton(i));
      PebbleBTestUnit.removeButton(i).setEnabled((_batchTestWorker == null && !PebbleBTestUnit.testInProgress(i)));
    }

    // These use the flag gathered over every unit in the loop, so they must be set after it.
    _discoverButton.setEnabled((_batchTestWorker == null && !testsInProgress));
    _startButton.setEnabled((_batchTestWorker == null && !testsInProgress));
    _allLBBButton.setEnabled((_batchTestWorker == null && !testsInProgress));
    _allCOMButton.setEnabled((_batchTestWorker == null && !testsInProgress));

    p.add(p1);
    JViewport vp = sp.getViewport();
    vp.add(p,null);
  }

DataSet extract(DataSet inputSet, int ofs, int rows, int cols)
  {
    int products = rows * cols;
    int data[] = new int[products];
    int j = 0;

    int pts = inputSet.points();
    int src = ofs;

    // Reads past the end of the input are filled with zero, so the result always has rows * cols
    // points; for example 10 points, ofs 8, rows 2, cols 3 gives 8th, 9th, 0, 0, 0, 0. Zero rows
    // or cols gives an empty set.
    while(products > 0)
    {
      if(src < pts)
      {
        data[j] = (int) inputSet.valueAt(src);
        src++;
      }
      else
      {
        data[j] = 0;
      }

      j++;
      products--;
    }

    return(new DataSet(data));
  }

void debugSampleOutput(DataSet d)
  {
    int sc = 0;

    for(int i=0; i<d.points(); i++)
    {
      System.out.print(d.valueAt(i) + " ");
      sc++;

      // Prints ten values per line.
      if(sc >= 10)
      {
        System.out.println("");
        sc = 0;
      }
    }

    // Ends a short last line; a count that is an exact multiple of ten gets no extra blank line.
    if(sc > 0)
    {
      System.out.println("");
    }
  }

boolean download(String destination_IP, String dest_file, String source_file)
  {
    // Any nonzero result from the SCP call counts as failure; 22 is the standard SSH port.
    if(SCPCom.get(30, destination_IP, 22, "root", "<PASSWORD>", dest_file, source_file) != 0)
    {
      System.err.println("* SCP transfer failed");

      return(false);
    }

    return(true);
  }




}
