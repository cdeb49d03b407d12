package kmi.guiutil;

import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Scrolls a pane to its top or bottom later on the event thread. With the second constructor it
 * also trims the text component.
 */
public class ScrollPaneScroller {
  private Rectangle _scrollRect = new Rectangle(0, 0, 1, 1);
  private JScrollPane _pane = null;
  private JViewport _jViewport = null;
  private Scroller _scroller = new Scroller();
  private JTextComponent _textComp = null;
  private int _maxChars = 0;
  private int _cutBack = 0;

  /** 
   * This class is used for scrolling a JScrollerPane easily.
   * @param pane is the JScrollPane that we are scrolling.
   */
  public ScrollPaneScroller(JScrollPane pane) {
    _pane = pane;
    _jViewport = _pane.getViewport();
  }

  /** 
   * This constructor includes tracking and trimming the JTextComponent.
   * @param pane is the JScrollPane that we are scrolling.
   */
  public ScrollPaneScroller(JScrollPane pane, JTextComponent textComp, int maxChars) {
    _pane = pane;
    _jViewport = _pane.getViewport();
    _textComp = textComp;
    _maxChars = maxChars;
    // The cut point is three quarters of the maximum. For example, a maximum of 1000 gives 1000 -
    // 250 = 750.
    _cutBack = _maxChars - (_maxChars / 4);
  }

  /**
   * Scroll to bottom of JScrollPane
   */
  public void scroll() {
    _scroller.scroll(false);
    trimTextComponent();
  }

  public void scrollToTop() {
    _scroller.scroll(true);
    trimTextComponent();
  }

  /**
   * Trim text component but don't scroll
   */
  public void trimTextComponent() {
    if (_textComp != null) {
      String msgs = _textComp.getText();

      // Check if we are too big.
      if (msgs.length() > _maxChars) {

        // If we have too much, remove the beginning text.
        int newStart = msgs.indexOf('\n', _cutBack);

        // With no newline past the cut point, the text is cut at the cut point itself.
        if (newStart == -1)
          newStart = _cutBack;  // cut at middle of the line.

        msgs = msgs.substring(newStart);
        _textComp.setText(msgs);
      }
    }
  }

  private class Scroller implements Runnable {
    private boolean _top = false;

    public void scroll(boolean top) {
      _top = top;
      try {
        // Deferred so the scroll happens after pending text and layout updates.
        SwingUtilities.invokeLater(this);
      }
      catch (Exception ignored) {
      }
    }

    public void run() {
      // Validate first, so the view size reflects newly added text before the target rectangle is
      // used.
      _pane.validate();

      int viewY = _jViewport.getViewPosition().y;
      if (_top) {
        _scrollRect.y = -viewY;
        _scrollRect.height = 1;
      }
      else {
        int h = _jViewport.getViewSize().height;
        _scrollRect.y = h - 1 - viewY;
        _scrollRect.height = 1;
      }
      _jViewport.scrollRectToVisible(_scrollRect);
    }
  }

}
