/*
 * Redirects System.err and System.out into a Swing window with two stacked, read-only text areas
 * (stderr on top, stdout below) and a status line. The constructor builds the components, installs
 * PrintStreams over two inner OutputStream adapters and registers a shutdown hook. From then on
 * every written byte reaches stderr(char) or stdout(char), which buffer it, append it to the
 * matching area and let a carriage return overwrite the current line. Field initializers save the
 * original streams before the swap. Closing the window or JVM shutdown restores them and sets
 * _quit so later output is dropped.
 */
package kmi.guiutil;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window to display output written to stdout and stderr
 * during command execution. Should be opened with the
 * StdIOWin constructor, the arguments being a title string, and
 * a boolean value '<code>tee</code>'.
 * <p>
 * The arguments work as follows: <br>
 * <code>StdIOWin(java.lang.String <b>title</b>, boolean <b>tee</b> )</code><br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>title</b> - the title of the displayed window
 * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>tee</b> - option for further development;
 * currently, only <code>false</code> is supported.
 */
public
class StdIOWin extends JFrame
{
  /**
   * Once an area holds more than this many characters, its first _CUTBACK_TEXT_LIMIT characters
   * are removed, so 65001 characters shrink to 33001.
   */
  private static final int _UPPER_TEXT_LIMIT = 65000;
  private static final int _CUTBACK_TEXT_LIMIT = 32000;

  /**
   * Characters not yet shown. They are flushed to the text area at a newline, at a carriage
   * return, or once 80 characters have collected.
   */
  private StringBuffer _stderrBuf = new StringBuffer();
  private StringBuffer _stdoutBuf = new StringBuffer();
  /**
   * Set on window close or at shutdown; stderr and stdout then discard every character.
   */
  boolean _quit = false;

  /**
   * True after a '\r'; the next ordinary character replaces the current line instead of extending
   * it.
   */
  private boolean _prevStdErrWasCR = false;
  private boolean _prevStdOutWasCR = false;
  private boolean _stderrScrollTracking = true;
  private boolean _stdoutScrollTracking = true;
  /**
   * Characters of the current line since the last '\n', counting both those shown and those still
   * buffered; used to find where the line starts when a '\r' overwrites it.
   */
  private int _nStdErrCharsSinceNL = 0;
  private int _nStdOutCharsSinceNL = 0;

  private OutputStream _stdErrStream = new GUIStdErr( this );
  private OutputStream _stdOutStream = new GUIStdOut( this );

  /**
   * Create a standard io window.
   * @param title window title bar text.
   * @param tee unsupported; must be false, otherwise a RuntimeException is thrown.
   */
  public
  StdIOWin( String title, boolean tee ) {
    // Checked before any component or stream is touched, so a rejected call leaves System.out and
    // System.err unchanged.
    if (tee)
      throw new RuntimeException( "StdIOWin: Option (tee) unsupported." );
    initComponents();
    setTitle( title );
    // From here on, every print anywhere in the program, from any thread, ends in stderr(char) or
    // stdout(char).
    System.setErr( new PrintStream( _stdErrStream ) );
    System.setOut( new PrintStream( _stdOutStream ) );
    // Restores the saved streams at JVM exit if the window was never closed; _quit is set first so
    // the adapters stop appending.
    Runtime.getRuntime().addShutdownHook( new Thread() {
      public void run() {
        _quit = true;
        System.setErr( _stdErrSave );
        System.setOut( _stdOutSave );
      }
    } );
    show();
  }

  private void initComponents() {
    centerPanel.setLayout( new java.awt.GridLayout( 2, 0 ) );
    // Closing is left to exitForm, which restores the streams before disposing the frame.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
    addWindowListener( new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        exitForm( evt );
      }
    } );
    stderrTextArea.addMouseListener( new java.awt.event.MouseAdapter() {
      public void mouseReleased(java.awt.event.MouseEvent evt) {
        stderrMouseReleased( evt );
      }
    } );
    stdoutTextArea.addMouseListener( new java.awt.event.MouseAdapter() {
      public void mouseReleased(java.awt.event.MouseEvent evt) {
        stdoutMouseReleased( evt );
      }
    } );
    stderrScrollPane.setVerticalScrollBarPolicy( javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
    stderrTextArea.setColumns( 60 );
    stderrTextArea.setEditable( false );
    stderrTextArea.setForeground( java.awt.Color.white );
    stderrTextArea.setBackground( new java.awt.Color( 128, 32, 32 ) );
    stderrTextArea.setLineWrap( true );
    stderrTextArea.setRows( 16 );
    stderrTextArea.setTabSize( 4 );
    stderrTextArea.setWrapStyleWord( true );
    stderrScrollPane.setViewportView( stderrTextArea );

    centerPanel.add( stderrScrollPane );

    stdoutScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
    stdoutTextArea.setColumns( 60 );
    stdoutTextArea.setEditable( false );
    stdoutTextArea.setForeground( java.awt.Color.white );
    stdoutTextArea.setBackground( new java.awt.Color( 32, 128, 32 ) );
    stdoutTextArea.setLineWrap( true );
    stdoutTextArea.setRows( 16 );
    stdoutTextArea.setTabSize( 4 );
    stdoutTextArea.setWrapStyleWord( true );
    stdoutScrollPane.setViewportView( stdoutTextArea );

    centerPanel.add( stdoutScrollPane );

    getContentPane().setLayout( new java.awt.BorderLayout() );

    getContentPane().add( centerPanel, java.awt.BorderLayout.CENTER );

    getContentPane().add( statusLabel, java.awt.BorderLayout.SOUTH );

    statusLabel.setBorder( new javax.swing.border.BevelBorder( javax.swing.border.BevelBorder.LOWERED ) );
    statusLabel.setToolTipText( "Right click in panels to change scroll tracking state." );
    updateStatus();

    pack();
  }

  private
  void updateStatus() {
    StringBuffer buffer = new StringBuffer();

    buffer.append( " STDERR scroll tracking: " );
    if (_stderrScrollTracking) {
      buffer.append( "ON" );
    } else {
      buffer.append( "OFF" );
    }
    buffer.append( "        STDOUT scroll tracking: " );
    if (_stdoutScrollTracking) {
      buffer.append( "ON" );
    } else {
      buffer.append( "OFF" );
    }
    statusLabel.setText( buffer.toString() );
  }

  final
  void stderrMouseReleased( MouseEvent event ) {
    // Any button except the primary one toggles tracking, which matches the right click named in
    // the status tooltip.
    if (event.getButton() == MouseEvent.BUTTON1) return;
    _stderrScrollTracking = !_stderrScrollTracking;
    updateStatus();
  }

  final
  void stdoutMouseReleased( MouseEvent event ) {
    if (event.getButton() == MouseEvent.BUTTON1) return;
    _stdoutScrollTracking = !_stdoutScrollTracking;
    updateStatus();
  }

  final
  void exitForm( WindowEvent event ) {
    // _quit is set before the streams are restored, so characters still arriving through the
    // replaced PrintStreams are dropped.
    _quit = true;
    System.setErr( _stdErrSave );
    System.setOut( _stdOutSave );
    dispose();
  }

  /**
   * Scrolls only while tracking is on, so a user who turned it off can read older text while
   * output keeps arriving.
   */
  private void stderrScrollCheck() {
    if (_stderrScrollTracking)
      _stderrScroller.scroll();
  }

  private void stdoutScrollCheck() {
    if (_stdoutScrollTracking)
      _stdoutScroller.scroll();
  }

  /**
   * Builds the shown text one character at a time. For "abc\rX" on an empty area: a, b and c are
   * buffered (count 3), and '\r' appends "abc" and sets the flag. X raises the count to 4, so
   * start = 1 + 3 - 4 = 0; "abc" is removed, "X" is appended and the count becomes 1.
   */
  private void stderr( char c ) {
    if (_quit) return;

    switch (c) {
      case '\n':
        _prevStdErrWasCR = false;
        if (_stderrBuf.length() > 0) {
          stderrTextArea.append( _stderrBuf.toString() );
          _stderrBuf.setLength( 0 );
        }
        // The newline is appended even when the buffer is empty, so blank lines are kept.
        stderrTextArea.append( "\n" );
        _nStdErrCharsSinceNL = 0;
        stderrScrollCheck();
        break;
      case '\r':
        _prevStdErrWasCR = true;
        if (_stderrBuf.length() > 0) {
          stderrTextArea.append( _stderrBuf.toString() );
          _stderrBuf.setLength( 0 );
          stderrScrollCheck();
        }
        break;
      default:
        _stderrBuf.append( c );
        ++_nStdErrCharsSinceNL;
        if (_prevStdErrWasCR) {
          // Text after a carriage return overwrites the current line.
          _prevStdErrWasCR = false;
          int length = stderrTextArea.getText().length();
          // The +1 allows for the character just counted, which is still in the buffer and not yet
          // in the area. The clamp covers a count larger than the area's text, as after trimming.
          int start = 1 + length - _nStdErrCharsSinceNL;
          if (start < 0) start = 0;
          stderrTextArea.replaceRange(
            "",
            start,
            length );
          stderrTextArea.append( _stderrBuf.toString() );
          _nStdErrCharsSinceNL = _stderrBuf.length();
          _stderrBuf.setLength( 0 );
          stderrScrollCheck();
        } else if (_stderrBuf.length() >= 80) {
          stderrTextArea.append( _stderrBuf.toString() );
          _stderrBuf.setLength( 0 );
          stderrScrollCheck();
        }
        break;
    }
    // Checked after every character. The cut is by character count, so the area may afterwards
    // begin in the middle of a line.
    if (stderrTextArea.getText().length() > _UPPER_TEXT_LIMIT) {
      stderrTextArea.setText( stderrTextArea.getText().substring( _CUTBACK_TEXT_LIMIT ) );
      stderrScrollCheck();
    }
  }

  /**
   * Same steps as stderr(char), applied to the stdout area with its own buffer, flag and counter.
   */
  private void stdout( char c ) {
    if (_quit) return;

    switch (c) {
      case '\n':
        _prevStdOutWasCR = false;
        if (_stdoutBuf.length() > 0) {
          stdoutTextArea.append( _stdoutBuf.toString() );
          _stdoutBuf.setLength( 0 );
        }
        stdoutTextArea.append( "\n" );
        _nStdOutCharsSinceNL = 0;
        stdoutScrollCheck();
        break;
      case '\r':
        _prevStdOutWasCR = true;
        if (_stdoutBuf.length() > 0) {
          stdoutTextArea.append( _stdoutBuf.toString() );
          _stdoutBuf.setLength( 0 );
          stdoutScrollCheck();
        }
        break;
      default:
        _stdoutBuf.append( c );
        ++_nStdOutCharsSinceNL;
        if (_prevStdOutWasCR) {
          // Text after a carriage return overwrites the current line.
          _prevStdOutWasCR = false;
          int length = stdoutTextArea.getText().length();
          int start = 1 + length - _nStdOutCharsSinceNL;
          if (start < 0) start = 0;
          stdoutTextArea.replaceRange(
            "",
            start,
            length );
          stdoutTextArea.append( _stdoutBuf.toString() );
          _nStdOutCharsSinceNL = _stdoutBuf.length();
          _stdoutBuf.setLength( 0 );
          stdoutScrollCheck();
        } else if (_stdoutBuf.length() >= 80) {
          stdoutTextArea.append( _stdoutBuf.toString() );
          _stdoutBuf.setLength( 0 );
          stdoutScrollCheck();
        }
        _prevStdOutWasCR = false;
        break;
    }
    if (stdoutTextArea.getText().length() > _UPPER_TEXT_LIMIT) {
      stdoutTextArea.setText( stdoutTextArea.getText().substring( _CUTBACK_TEXT_LIMIT ) );
      stdoutScrollCheck();
    }
  }

  /**
   * StdErr override
   */
  private static
  class GUIStdErr extends OutputStream {
    final private StdIOWin window;

    private GUIStdErr( StdIOWin win ) {
      this.window = win;
    }

    public void write( int b ) throws java.io.IOException {
      window.stderr( (char)b );
    }

    /**
     * OutputStream's default array write calls write(int) once per byte. Holding this adapter's
     * lock keeps the bytes of one array from interleaving with another array written through the
     * same adapter.
     */
    public void write( byte[] a, int offset, int len ) throws IOException {
      synchronized (this) {
        super.write( a, offset, len );
      }
    }

  }

  private static
  class GUIStdOut extends OutputStream {
    final private StdIOWin window;

    private GUIStdOut( StdIOWin win ) {
      this.window = win;
    }

    public void write( int b ) throws java.io.IOException {
      window.stdout( (char)b );
    }

    public void write( byte[] a, int offset, int len ) throws IOException {
      synchronized (this) {
        super.write( a, offset, len );
      }
    }
  }

  /**
   * Initialized before the constructor body replaces System.out, so it holds the stream that was
   * in use before the window existed.
   */
  PrintStream _stdOutSave = System.out;

  PrintStream _stdErrSave = System.err;

  private JScrollPane stdoutScrollPane = new JScrollPane();
  private JScrollPane stderrScrollPane = new JScrollPane();

  private JTextArea stdoutTextArea = new JTextArea();

  private JTextArea stderrTextArea = new JTextArea();
  private JPanel centerPanel = new JPanel();
  private JLabel statusLabel = new JLabel();

  /**
   * Declared after the scroll panes, so field initialization order hands each scroller a pane that
   * already exists.
   */
  private ScrollPaneScroller _stderrScroller =
    new ScrollPaneScroller( stderrScrollPane );

  private ScrollPaneScroller _stdoutScroller =
    new ScrollPaneScroller( stdoutScrollPane );

}
