package kmi.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Page Up and Page Down on SensorAnalystFrame's graphs page through the channels like the up and
 * down buttons; in a batch run (no GUI) keys do nothing.
 */
public class KeyPressCallbackTest {
    @Test
    public void pageKeysMoveThroughTheChannels() {
        SensorAnalystFrame frame = new SensorAnalystFrame();
        try {
            frame.values = new double[3][16];
            frame.chanCount = 3;
            frame.channelIndex = 0;
            KeyPressCallback keys = new KeyPressCallback(frame.DataArea, frame, false);

            keys.handle("33"); // Page Up
            keys.handle("33");
            keys.handle("33"); // already on the last channel
            assertEquals(2, frame.channelIndex);
            keys.handle("34"); // Page Down
            assertEquals(1, frame.channelIndex);
            keys.handle("65"); // any other key
            assertEquals(1, frame.channelIndex);

            new KeyPressCallback(frame.DataArea, frame, true).handle("33");
            assertEquals(1, frame.channelIndex);
        } finally {
            frame.dispose();
        }
    }
}
