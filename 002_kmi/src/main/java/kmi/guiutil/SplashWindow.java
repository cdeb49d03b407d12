package kmi.guiutil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

import kmi.tools.Misc;

/**
 * Borderless startup window with an image or a plain colour background, overlaid with three text
 * lines.
 */
public class SplashWindow extends JWindow {
    private JLayeredPane lPane = new JLayeredPane();
    private JPanel thePanel = new JPanel();
    private JLabel topLabel = new JLabel();
    private JLabel middleLabel = new JLabel();
    private JLabel bottomLabel = new JLabel();
    private JLabel imgLabel = new JLabel();

    boolean _mouseClickHides = true;
    boolean _abortDelay = false;
    boolean _imgBackground = false;

    public SplashWindow(Container parent, int width, int height, Color labelFgColor, int topFontSize) {

        // Make the window/frame invisible.
        setVisible(false);


        // *** Panel and Labels Set Up ***
        // Set up the main panel size for the layered pane object.
        // Set up the location, layout, border and text objects
        // for the three text areas.
        setSize(width, height);
        thePanel.setOpaque(false);
        thePanel.setLayout(new GridLayout(3,1,0,0));
        thePanel.setBorder(GUI.STANDARD_LOWERED_BORDER);

        thePanel.add(topLabel);
        topLabel.setForeground(labelFgColor);
        // The top line is two points larger than the other two.
        topLabel.setFont(new Font("Dialog", Font.PLAIN, topFontSize+2));

        thePanel.add(middleLabel);
        middleLabel.setForeground(labelFgColor);
        middleLabel.setFont(new Font("Dialog", Font.PLAIN, topFontSize));

        thePanel.add(bottomLabel);
        bottomLabel.setForeground(labelFgColor);
        bottomLabel.setFont(new Font("Dialog", Font.PLAIN, topFontSize));


        // *** Layered Pane Set Up ***
        // Set up the main layered pane. It displays a wait cursor.
        // The image label contains the image that is displayed which
        // can be an image. Add two objects to the layered pane object:
        // (1) the image label and (2) the panel with three text labels.
        lPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        imgLabel.setDoubleBuffered(true);
        imgLabel.setSize(width, height);
        imgLabel.setLocation(0,0);
        // Within the same layer, position 0 is drawn frontmost, so the text panel added next sits
        // over the image.
        lPane.add(imgLabel, 1);
        
        thePanel.setSize(width, height);
        thePanel.setLocation(0,0);
        lPane.add(thePanel, 0);

        getContentPane().add(lPane);

        // Add mouse listener.
        SymMouse aSymMouse = new SymMouse(this);
        lPane.addMouseListener(aSymMouse);

	// Set Window Location
	GUI.centerComponent(this, parent);
    }

    public SplashWindow(String imgFileName) {
        // Default size is 320x240 with white text at 18 points.
        this(null, 320, 240, Color.white, 18);
	if (imgFileName == null)
          setBgColor(new Color(0, 0, 96));
	else {
          // If the image fails to load, this falls back to a dark blue background.
          if (!setImageFile(imgFileName))  // background color
            setBgColor(new Color(0, 0, 96));
	}
    }
    
    public void setBgColor(Color color) {
      _imgBackground = false;

      // Allow label text to be opaque and set its alignment.
      topLabel.setHorizontalTextPosition(JLabel.CENTER); 
      topLabel.setHorizontalAlignment(JLabel.CENTER); 
      middleLabel.setHorizontalTextPosition(JLabel.CENTER); 
      middleLabel.setHorizontalAlignment(JLabel.CENTER); 
      bottomLabel.setHorizontalTextPosition(JLabel.CENTER); 
      bottomLabel.setHorizontalAlignment(JLabel.CENTER); 

        topLabel.setBackground(color);
        middleLabel.setBackground(color);
        bottomLabel.setBackground(color);

        topLabel.setOpaque(true);
        middleLabel.setOpaque(true);
        bottomLabel.setOpaque(true);
    }

    /**
     * A null name clears the image and returns true. It returns false only when loading errored,
     * and then leaves the labels unchanged.
     */
    public boolean setImageFile(String imgFileName) {
      if (imgFileName == null) {
        _imgBackground = false;
        imgLabel.setIcon(null);
	return true;
      }

      ImageIcon image = new ImageIcon(imgFileName);

      // Check to see if image is okay.
      if (image.getImageLoadStatus() == MediaTracker.ERRORED)
        return false;

      _imgBackground = true;
      imgLabel.setIcon(image);

      // Set up labels as transparent and right justified.
      topLabel.setOpaque(false);
      middleLabel.setOpaque(false);
      bottomLabel.setOpaque(false);
      topLabel.setHorizontalTextPosition(JLabel.RIGHT); 
      topLabel.setHorizontalAlignment(JLabel.RIGHT); 
      middleLabel.setHorizontalTextPosition(JLabel.RIGHT); 
      middleLabel.setHorizontalAlignment(JLabel.RIGHT); 
      bottomLabel.setHorizontalTextPosition(JLabel.RIGHT); 
      bottomLabel.setHorizontalAlignment(JLabel.RIGHT); 

      return true;
    }

    /**
     * Paints directly without clearing the background first.
     */
    @Override
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * If all three lines are null, the window is hidden. Otherwise a null line is shown as blank.
     */
    public void setText(String topLine, String middleLine, String bottomLine) {
        if ((topLine == null) && (middleLine == null) && (bottomLine == null))
          setVisible(false);
        else {
          setVisible(true);
	  // With an image background, the calling thread pauses one second after showing, before the
	  // text is set.
	  if (_imgBackground)
	    Misc.sleep(1000);
          if (topLine == null)
            topLabel.setText("");
          else
            topLabel.setText(topLine);
          if (middleLine == null)
            middleLabel.setText("");
          else
            middleLabel.setText(middleLine);
          if (bottomLine == null)
            bottomLabel.setText("");
          else
            bottomLabel.setText(bottomLine);
        }
    }

    public void mouseClickHides(boolean enabled) {
        _mouseClickHides = enabled;
    }

    private static class SymMouse extends MouseAdapter {
	private final SplashWindow splashWindow;

        private SymMouse(SplashWindow window) {
        splashWindow = window;
        }
        public void mouseClicked(MouseEvent event) {
          // A click hides the window only when enabled. It also sets the flag that ends
          // waitSplashDelay early.
          if (splashWindow._mouseClickHides) {
            splashWindow.setVisible(false);
            splashWindow._abortDelay = true;
          }
        }
    }

    /**
     * Waits at most about 5 seconds. A click made before this call also ends the wait at once.
     */
    public void waitSplashDelay() {
      // Wait up to 10 half-second steps, stopping early on a click.
      for (int ii=0; ii<10; ii++) {
        if (_abortDelay)
          break;
        Misc.sleep(500);
      }
      // The flag is cleared so the next wait runs in full.
      _abortDelay = false;
    }

    protected void finalize() {
        dispose();
    }

}
