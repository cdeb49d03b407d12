package kmi.utilities;

import java.awt.event.KeyEvent;

import kmi.guiutil.KGraphicPanel;
import kmi.tools.StringCallback;

/**
 * Key handler of SensorAnalystFrame's graph panels: Page Up and Page Down show the next channel
 * up or down, as the frame's up and down buttons do. Without a GUI (batch runs) keys are ignored.
 */
class KeyPressCallback implements StringCallback {
    KGraphicPanel _panel = null;
    SensorAnalystFrame _frame = null;
    boolean _nonGUI = false;

    public KeyPressCallback(KGraphicPanel panel, SensorAnalystFrame frame, boolean nonGUI) {
        _panel = panel;
        _frame = frame;
        _nonGUI = nonGUI;
    }

    /**
     * arg is the key code as a decimal string, e.g. "33" for Page Up.
     */
    public void handle(String arg) {
        if (_nonGUI) return;
        if (arg.equals("" + KeyEvent.VK_PAGE_UP)) _frame.upButton_actionPerformed(null);
        else if (arg.equals("" + KeyEvent.VK_PAGE_DOWN)) _frame.downButton_actionPerformed(null);
    }
}
