package kmi.guiutil;

import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

public class ToolBarToggleButton extends JToggleButton {
    /**
     * Toggle button preferred size is 1.5 times the icon's size, e.g. a 16 x 16 icon gives a 24 x
     * 24 button.
     */
    public ToolBarToggleButton( JFrame f, String imageFilename ) {
        setIcon( loadImage( f, imageFilename ) );
        if (getIcon() != null)
            this.setPreferredSize( new Dimension( (int)(getIcon().getIconWidth() * 1.5),
                                                  (int)(getIcon().getIconHeight() * 1.5) ) );
    }

    /**
     *  Load an image.
     *  @param	filename	image resource filename in Frame F's directory.
     *  @param	F			controlling frame
     *  @return	ImageIcon or null if failure.
     */
    private ImageIcon loadImage( JFrame F, String filename ) {
        ImageIcon img=null;
        URL imgURL;
        // Found relative to the frame's class, so the image resource must be on the class path
        // beside that class.
        imgURL = F.getClass().getResource(filename);
        if (imgURL != null) {
            img = new ImageIcon( imgURL );
        } else {
            System.err.println("Unable to open " + filename);
        }
        return img;
    }
}
