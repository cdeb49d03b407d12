/*
 * Remembers a window's position and size in a ConfigFile and reapplies them. The constructor reads
 * X, Y, W and H, clamps them, and accepts them only if the window would lie within the virtual
 * screen; otherwise the set methods fall back to the preferred size and centring. The save methods
 * copy the window's current bounds into the config object. Nothing in this class writes the file;
 * getConfig gives callers the object for that.
 */
package kmi.guiutil;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;

import kmi.tools.ConfigFile;

public class WinMetricsMgr {
    private ConfigFile      _metricsFile = null;
    private Dimension       _maximumSize = null;
    private Dimension       _minimumSize = null;
    private Dimension       _preferredSize = null;
    private Window          _win = null;
    private boolean         _fileValsOk = false;
    private int             _h = 0;
    private int             _w = 0;
    private int             _x = 0;
    private int             _y = 0;
    private static String   _defaultDir = null;

    /**
     * Defaults the minimum to 10 by 10 and the maximum to 32767 on each side.
     */
    public WinMetricsMgr( Window win, Dimension preferredSize, 
                          String filename ) {
        this( win, new Dimension( 10, 10 ), preferredSize,
              new Dimension( 0x7fff, 0x7fff ), filename );
    }

    public WinMetricsMgr ( Window win, Dimension minimumSize,
                           Dimension preferredSize, Dimension maximumSize,
                           String filename ) {
        _win = win;
        _minimumSize = minimumSize;
        _preferredSize = preferredSize;
        _maximumSize = maximumSize;
        _w = _preferredSize.width;
        _h = _preferredSize.height;
        // The directory under the user's home is set up once per JVM and shared by all instances.
        // A plain file name is resolved inside it, while a name containing a separator is used as
        // given.
        if ( _defaultDir == null ) {
            _defaultDir = System.getProperty( "user.home" ) + File.separator +
                ".kmiwmm";
            new File( _defaultDir ).mkdir();
        }

        if ( filename.contains( File.separator ) ) {
            _metricsFile = new ConfigFile( filename );
        } else {
            _metricsFile = new ConfigFile( _defaultDir + File.separator + filename );
        }
        // A failed read leaves _fileValsOk false, so the preferred size and centring are used.
        try {
            _metricsFile.read();
        } catch (Exception ex) {
            return;
        }
        // A missing X or Y reads as -1 and is moved to 0 below, so a file with only W and H places
        // the window at the top-left.
        _x = _metricsFile.getInt( "X", -1 );
        _y = _metricsFile.getInt( "Y", -1 );
        _w = _metricsFile.getInt( "W", _preferredSize.width );
        _h = _metricsFile.getInt( "H", _preferredSize.height );
        if ( _w < _minimumSize.width ) {
            _w = _minimumSize.width;
        }
        if ( _h < _minimumSize.height ) {
            _h = _minimumSize.height;
        }
        if ( _w > _maximumSize.width ) {
            _w = _maximumSize.width;
        }
        if ( _h > _maximumSize.height ) {
            _h = _maximumSize.height;
        }
        if ( _x < 0 ) {
            _x = 0;
        }
        if ( _y < 0 ) {
            _y = 0;
        }
        // Rejects the saved values if the window would reach past the virtual screen. E.g. X 1000
        // and W 1200 on a screen 1920 wide gives 2200, so the manager falls back to the defaults.
        if ( _x > GUI.getVirtualScreenBounds().width
             || _y > GUI.getVirtualScreenBounds().height
             || _x + _w > GUI.getVirtualScreenBounds().width
             || _y + _h > GUI.getVirtualScreenBounds().height ) {
            return;
        }
        _fileValsOk = true;
        return;
    }

    public ConfigFile getConfig() {
        return _metricsFile;
    }

    public void setXYWH() {
        if ( _fileValsOk ) {
            _win.setBounds( _x, _y, _w, _h );
            return;
        }
        // Without usable saved values the window takes its preferred size and is centred.
        _win.setSize( _preferredSize.width, _preferredSize.height );
        GUI.centerComponent( _win, null );
        return;
    }

    public void setXY() {
        if ( _fileValsOk ) {
            _win.setLocation( _x, _y );
            return;
        }
        GUI.centerComponent( _win, null );
        return;
    }

    public void setWH() {
        if ( _fileValsOk ) {
            _win.setSize( _w, _h );
            return;
        }
        _win.setSize( _preferredSize.width, _preferredSize.height );
        return;
    }

    /**
     * Behaves the same as setWH.
     */
    public void setHW() {
        if ( _fileValsOk ) {
            _win.setSize( _w, _h );
            return;
        }
        _win.setSize( _preferredSize.width, _preferredSize.height );
        return;
    }

    /**
     * Reports the saved width only when the saved values passed the checks.
     */
    public int getW() {
        if ( _fileValsOk ) {
            return _w;
        }
        return _preferredSize.width;
    }

    public int getH() {
        if ( _fileValsOk ) {
            return _h;
        }
        return _preferredSize.height;
    }

    /**
     * Updates only the in-memory config values.
     */
    public void saveXYWH() {
        saveXY();
        saveWH();
    }

    public void saveXY() {
        _metricsFile.setValue( "X", "" + _win.getX() );
        _metricsFile.setValue( "Y", "" + _win.getY() );
    }

    public void saveWH() {
        _metricsFile.setValue( "W", "" + _win.getWidth() );
        _metricsFile.setValue( "H", "" + _win.getHeight() );
    }

    public void saveW() {
        _metricsFile.setValue( "W", "" + _win.getWidth() );
    }

    public void saveH() {
        _metricsFile.setValue( "H", "" + _win.getHeight() );
    }
}
