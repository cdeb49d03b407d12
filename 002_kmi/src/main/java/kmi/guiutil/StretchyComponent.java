/*
 * Records a component's position and size relative to its parent's inner area, then on each resize
 * rescales the bounds and font to the parent's current inner area. Scaled fonts go into a static
 * table shared by every instance, keyed by name, size and style.
 */
package kmi.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Hashtable;

class StretchyComponent {
  private static final int minFontSize = 7;
  private static final int maxFontIncrease = 4;
  private static Hashtable fonts = new Hashtable();

  private Component thisComp = null;

  private Font oldFont = null;
  private short oldX = 0; //left offset...
  private short oldY = 0; //top offset...
  private short oldH = 0; //height...
  private short oldW = 0; //width...

  private short oldDX = 0;
  private short oldDY = 0;

  /**
   * Requires the component to already have a parent. The inner size is clamped to at least 1 so
   * that resize never divides by zero.
   */
  StretchyComponent( Component comp ) {
    this.thisComp = comp;
    Insets insets = comp.getParent().getInsets();
    Rectangle bounds = comp.getParent().getBounds();
    Rectangle compBounds = comp.getBounds();

    oldDX = (short)(bounds.width - insets.left - insets.right);
    oldDY = (short)(bounds.height - insets.top - insets.bottom);

    if (oldDX < 1) oldDX = 1;
    if (oldDY < 1) oldDY = 1;

    oldX = (short)(compBounds.x - insets.left);
    oldY = (short)(compBounds.y - insets.top);

    oldW = (short)compBounds.width;
    oldH = (short)compBounds.height;

  }

  final void resize( StretchyLayout layout ) {

    if (thisComp == null) return;
    Container parent = thisComp.getParent();
    if (parent == null) return;
    Insets insets = parent.getInsets();
    Rectangle bounds = parent.getBounds();

    int availW = bounds.width - insets.left - insets.right;
    int availH = bounds.height - insets.top - insets.bottom;

    // With oldX 50, oldDX 200 and a current inner width of 400, x = left inset + 50 * 400 / 200,
    // which is the inset plus 100.
    int x = insets.left + (oldX * availW) / oldDX;
    int y = insets.top + (oldY * availH) / oldDY;

    int w = (oldW * availW) / oldDX;
    int h = (oldH * availH) / oldDY;

    if (w < 1) w = 1;
    if (h < 1) h = 1;

    thisComp.setBounds( x, y, w, h );

    // The font is captured once, on the first call, so every later size is computed from the
    // original and scalings never compound.
    if (oldFont == null) oldFont = thisComp.getFont();

    java.awt.Font font = oldFont;

    // Scale the font by the smaller of the two scale factors, rounding to the nearest point.
    int scale = layout.scaleY;
    if (layout.scaleX < layout.scaleY) scale = layout.scaleX;
    // scale is in thousandths. Scale 1300 on a 12-point font gives hun_ths 15600 and newSize 15,
    // and the hundreds digit 6 rounds this up to 16. Sizes below 7 become 7, and the result never
    // exceeds the original size plus 4, which here is 16.
    int hun_ths = scale * font.getSize();
    int round = (hun_ths / 100) % 10;
    int newSize = hun_ths / 1000;
    if (newSize < minFontSize) {
      newSize = minFontSize;
    } else if (round >= 5) {
      newSize = newSize + 1;
    }
    if (newSize > oldFont.getSize() + maxFontIncrease ) {
      newSize = oldFont.getSize() + maxFontIncrease;
    }
    String key = font.getName() + newSize + font.getStyle();
    // One Font object per name, size and style is reused across all components, so a new one is
    // not built on every resize.
    if (!fonts.containsKey( key )) {
      font = new java.awt.Font( font.getName(), font.getStyle(), newSize );
      fonts.put( key, font );
    } else {
      font = (Font)fonts.get( key );
    }
    thisComp.setFont( font );
  }

}
