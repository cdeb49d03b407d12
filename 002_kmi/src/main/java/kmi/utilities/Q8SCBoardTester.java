package kmi.utilities;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Launcher that builds Q8SCBoardTesterFrame and shows it.
 */
public class Q8SCBoardTester
    {
    boolean packFrame = false;

    /**Construct the application*/
    public Q8SCBoardTester()
        {
        Q8SCBoardTesterFrame frame = new Q8SCBoardTesterFrame();

        //Pack frames that have useful preferred size info, e.g. from their layout
        if (packFrame)
            frame.pack();
        else
            frame.validate();
        // Shown in normal state, neither maximized nor iconified, at the frame's own size.
        frame.setExtendedState(JFrame.NORMAL);

        frame.setVisible(true);
        }
        
    /**Main method*/
    public static void main(String[] args)
        {
        // On failure the trace is printed and the default look and feel is kept.
        try
            { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch(Exception e)
            { e.printStackTrace(); }
        new Q8SCBoardTester();
        }
    }
