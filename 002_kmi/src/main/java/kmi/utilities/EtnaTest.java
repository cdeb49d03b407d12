package kmi.utilities;

import javax.swing.UIManager;

public class EtnaTest {
    /**
     * With packFrame false the frame keeps its preset size and is only validated before being
     * maximized.
     */
    boolean packFrame = false;

    //Construct the application
    public EtnaTest() {
        EtnaTestFrame frame = new EtnaTestFrame();
        //Validate frames that have preset sizes
        //Pack frames that have useful preferred size info, e.g. from their layout
        if (packFrame) {
            frame.pack();
        }
        else {
            frame.validate();
        }
        frame.setExtendedState(frame.MAXIMIZED_BOTH);
        frame.setVisible(true);
    }
    //Main method
    public static void main(String[] args) {
        try {
            // The look and feel is set before the frame is built so its components use it; on
            // failure the default stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        new EtnaTest();
    }
}
