/*
 * Draws text as vector strokes: render walks a string and, for each supported character, issues
 * line and arc strokes laid out on a small glyph grid with 7 units of advance per character and a
 * 12-unit cell height. The line and arc helpers shift each grid point by the character's offset
 * and the chosen alignment, scale it by size/12, round it, add the pixel anchor and pass it to the
 * KImage. They read the per-string state that render sets, so they only give sensible results
 * while render is running. Color, size and alignment persist across render calls until a setter
 * changes them.
 */
package kmi.guiutil;

import kmi.tools.Misc;

public class KFont
{
    KImage  _image;
    int     _color;
    int     _size;
    int     _align;
    /**
     * Horizontal offset, in unscaled grid units, of the character being drawn; render resets it to
     * 0 and adds CHAR_SPACING after each character.
     */
    int     _xoffs;
    /**
     * Pixel anchor given to render; it is added after scaling, so it is never multiplied by
     * _scale.
     */
    int     _baseX;
    int     _baseY;
    /**
     * Unscaled width of the whole string, length times CHAR_SPACING; RIGHT codes subtract all of
     * it and CENTER codes subtract half, rounded down by integer division, so 3 characters give 21
     * and a shift of 10.
     */
    int     _width;
    /**
     * Pixels per grid unit, kept in step with _size by setSize.
     */
    double  _scale;

    /**
     * UPPER codes place the cell at grid y 0..12 from the anchor and LOWER codes at -12..0; LEFT
     * starts the string at the anchor, RIGHT ends it there and CENTER centers it; VERT codes turn
     * the result a quarter turn.
     */
    public static final int LOWER_LEFT          = 0;
    public static final int LOWER_RIGHT         = 1;
    public static final int LOWER_CENTER        = 2;
    public static final int UPPER_LEFT          = 3;
    public static final int UPPER_RIGHT         = 4;
    public static final int UPPER_CENTER        = 5;
    public static final int VERT_LOWER_LEFT     = 6;
    public static final int VERT_LOWER_RIGHT    = 7;
    public static final int VERT_LOWER_CENTER   = 8;
    public static final int VERT_UPPER_LEFT     = 9;
    public static final int VERT_UPPER_RIGHT    = 10;
    public static final int VERT_UPPER_CENTER   = 11;

    /**
     * CHAR_HEIGHT is also the scale divisor, so size 12 draws at one pixel per grid unit.
     */
    static final int CHAR_SPACING               = 7;
    static final int CHAR_HEIGHT                = 12;

    /*
    ** Create a KFont class
    */
    public KFont(KImage image, int color, int size, int align)
    {
	// Going through the setters makes _scale derived from size from the start.
	_image = image;
	setColor(color);
	setSize(size);
	setAlign(align);
    }

    /*
    ** Set the font color
    */
    public void setColor(int color)
    {
	_color = color;
    }

    /*
    ** Set the font size
    */
    public void setSize(int size)
    {
	_size  = size;
	// Floating-point division keeps fractional scales, e.g. size 18 gives 1.5 and size 6 gives
	// 0.5; size 0 collapses every stroke onto the anchor.
	_scale = size / (double) CHAR_HEIGHT;
    }

    /*
    ** Set the font alignment
    */
    public void setAlign(int align)
    {
	_align = align;
    }

    /*
    ** Draw a text string at the given location
    */
    public void render(int x, int y, String str)
    {
	// Per-string state must be set before any stroke, since line and arc read it; a null str
	// throws on length().
	_xoffs = 0;
	_baseX = x;
	_baseY = y;
	// Computed up front from the character count so right and center alignment know the full
	// extent before the first glyph is drawn.
	_width = str.length() * CHAR_SPACING;

	for (int i=0; i<str.length(); i++)
	{
	    char ch = str.charAt(i);
	    switch (ch)
	    {

	    // Space draws nothing; the advance after the switch still leaves a blank cell.
	    case ' ':
		break;

	    case '!':
		// Glyph strokes use grid x 2..6 and y 1..9, with comma and semicolon tails reaching y 11;
		// a line with equal endpoints, as in the second stroke, draws a dot.
		line(4,1,4,7);
		line(4,9,4,9);
		break;

	    case '#':
		line(3,1,3,7);
		line(5,1,5,7);
		line(2,3,6,3);
		line(2,5,6,5);
		break;

	    case '$':
		arc(4,4,2,270,415);
		arc(4,6,2,90,235);
		line(2,4,6,6);
		line(4,1,4,9);
		break;

	    case '%':
		arc(3,3,1,0,360);
		arc(6,7,1,0,360);
		line(3,8,6,2);
		break;

	    case '&':
		arc(4,3,1,0,360);
		arc(4,6,2,180,360);
		line(4,8,6,6);
		line(4,4,6,8);
		break;

	    case '(':
		arc(6,5,4,180,360);
		break;

	    case ')':
		arc(2,5,4,0,180);
		break;

	    case '*':
		line(2,5,6,5);
		line(4,3,4,7);
		line(2,3,6,7);
		line(2,7,6,3);
		break;

	    case '+':
		line(2,5,6,5);
		line(4,3,4,7);
		break;

	    case ',':
		// The four lines outline a one-unit square that forms the period; the same square is
		// reused for '.', ':' and ';'.
		line(4,8,5,8);
		line(5,8,5,9);
		line(5,9,4,9);
		line(4,9,4,8);
		line(5,9,4,11);
		break;

	    case '-':
		line(2,5,6,5);
		break;

	    case '.':
		line(4,8,5,8);
		line(5,8,5,9);
		line(5,9,4,9);
		line(4,9,4,8);
		break;

	    case '/':
		line(2,9,6,1);
		break;

 	    case '0':
		arc(4,3,2,270,450);
		arc(4,7,2,90,270);
		line(2,3,2,7);
		line(6,3,6,7);
	      	break;

	    case '1':
		line(3,2,4,1);
		line(4,1,4,9);
		line(3,9,5,9);
		break;

	    case '2':
		arc(4,3,2,270,450);
		line(6,3,2,9);
		line(2,9,6,9);
	      	break;

	    case '3':
		arc(4,3,2,270,450);
		arc(4,7,2,90,270);
		line(6,3,4,5);
		line(4,5,6,7);
	      	break;

	    case '4':
		line(6,6,2,6);
		line(2,6,5,1);
		line(5,1,5,9);
	      	break;

	    case '5':
		line(6,1,2,1);
		line(2,1,2,5);
		line(2,5,4,5);
		arc(4,7,2,0,270);
	      	break;

	    case '6':
		arc(4,3,2,270,450);
		line(2,3,2,7);
		arc(4,7,2,0,360);
	      	break;

	    case '7':
		line(2,1,6,1);
		line(6,1,2,8);
		line(2,8,2,9);
	      	break;

	    case '8':
		arc(4,3,2,0,360);
		arc(4,7,2,0,360);
	      	break;

	    case '9':
		arc(4,7,2,90,270);
		line(6,3,6,7);
		arc(4,3,2,0,360);
	      	break;

	    case ':':
		line(4,8,5,8);
		line(5,8,5,9);
		line(5,9,4,9);
		line(4,9,4,8);
		line(4,4,5,4);
		line(5,4,5,5);
		line(5,5,4,5);
		line(4,5,4,4);
		break;

	    case ';':
		line(4,8,5,8);
		line(5,8,5,9);
		line(5,9,4,9);
		line(4,9,4,8);
		line(4,4,5,4);
		line(5,4,5,5);
		line(5,5,4,5);
		line(4,5,4,4);
		line(5,9,4,11);
		break;

	    case '<':
		line(6,1,2,5);
		line(2,5,6,9);
		break;

	    case '=':
		line(2,4,6,4);
		line(2,7,6,7);
		break;

	    case '>':
		line(2,1,6,5);
		line(6,5,2,9);
		break;

	    case '?':
		arc(4,3,2,315,540);
		line(4,5,4,7);
		line(4,9,4,9);
		break;

	    case '@':
		arc(4,3,2,270,450);
		arc(4,7,2,135,270);
		line(2,3,2,7);
		arc(5,4,1,0,360);
		break;

	    case 'A':
		line(2,9,2,5);
		line(2,5,4,1);
		line(4,1,6,5);
		line(6,5,6,9);
		line(2,6,6,6);
		break;

	    case 'B':
		line(2,9,2,1);
		line(2,1,4,1);
		line(2,5,4,5);
		line(2,9,4,9);
		arc(4,3,2,0,180);
		arc(4,7,2,0,180);
		break;

	    case 'C':
		arc(4,3,2,270,450);
		arc(4,7,2,90,270);
		line(2,3,2,7);
	      	break;

	    case 'D':
		line(2,1,2,9);
		line(2,1,4,1);
		line(2,9,4,9);
		arc(4,3,2,0,90);
		arc(4,7,2,90,180);
		line(6,3,6,7);
		break;

	    case 'E':
		line(2,1,2,9);
		line(2,1,6,1);
		line(2,5,4,5);
		line(2,9,6,9);
		break;

	    case 'F':
		line(2,1,2,9);
		line(2,1,6,1);
		line(2,5,4,5);
		break;

	    case 'G':
		arc(4,3,2,270,450);
		line(2,3,2,7);
		arc(4,7,2,90,270);
		line(4,7,6,7);
		break;

	    case 'H':
		line(2,1,2,9);
		line(6,1,6,9);
		line(2,5,6,5);
	      	break;

	    case 'I':
		line(3,1,5,1);
		line(4,1,4,9);
		line(3,9,5,9);
	      	break;

	    case 'J':
		line(6,1,6,7);
		arc(4,7,2,90,270);
	      	break;

	    case 'K':
		line(2,1,2,9);
		line(6,1,2,5);
		line(2,5,6,9);
	      	break;

	    case 'L':
		line(2,1,2,9);
		line(2,9,6,9);
	      	break;

	    case 'M':
		line(2,9,2,1);
		line(2,1,4,5);
		line(4,5,6,1);
		line(6,1,6,9);
	      	break;

	    case 'N':
		line(2,9,2,1);
		line(2,1,6,9);
		line(6,9,6,1);
		break;

	    case 'O':
		arc(4,3,2,270,450);
		arc(4,7,2,90,270);
		line(2,3,2,7);
		line(6,3,6,7);
	      	break;

	    case 'P':
		line(2,9,2,1);
		line(2,1,4,1);
		arc(4,3,2,0,180);
		line(2,5,4,5);
		break;

	    case 'Q':
		arc(4,3,2,270,450);
		arc(4,7,2,90,270);
		line(2,3,2,7);
		line(6,3,6,7);
		line(4,7,6,9);
		break;

	    case 'R':
		line(2,9,2,1);
		line(2,1,4,1);
		arc(4,3,2,0,180);
		line(2,5,4,5);
		line(4,5,6,9);
		break;

	    case 'S':
		arc(4,3,2,270,450);
		arc(4,7,2,90,270);
		line(2,3,6,7);
	      	break;

	    case 'T':
		line(2,1,6,1);
		line(4,1,4,9);
		break;

	    case 'U':
		line(2,1,2,7);
		line(6,1,6,7);
		arc(4,7,2,90,270);
		break;

	    case 'V':
		line(2,1,4,9);
		line(4,9,6,1);
		break;

	    case 'W':
		line(2,1,2,9);
		line(2,9,4,5);
		line(4,5,6,9);
		line(6,9,6,1);
		break;

	    case 'X':
		line(2,1,6,9);
		line(2,9,6,1);
		break;

	    case 'Y':
		line(2,1,4,5);
		line(4,5,6,1);
		line(4,5,4,9);
	      	break;

	    case 'Z':
		line(2,1,6,1);
		line(6,1,2,9);
		line(2,9,6,9);
	      	break;

	    case '[':
		line(4,1,2,1);
		line(2,1,2,9);
		line(2,9,4,9);
		break;

	    case ']':
		line(4,1,6,1);
		line(6,1,6,9);
		line(6,9,4,9);
		break;

	    case '_':
		line(2,9,6,9);
		break;

	    case '|':
		line(4,1,4,9);
		break;

	    // Unsupported characters, lowercase letters included since only uppercase cases exist, are
	    // reported on standard output and leave a blank cell, because the advance still runs.
	    default:
		System.out.println("Character 0x"+Misc.toHex(ch,2)+" is not supported");
		break;
	    }
	    _xoffs += CHAR_SPACING;
	}
    }

    /**
     * Draws one stroke between two grid points of the current character: each endpoint is shifted
     * for alignment in grid units, then scaled, rounded with Math.round and offset by the anchor.
     * Example: LOWER_CENTER, string "AB" (width 14), second character (_xoffs 7), scale 2: point
     * (2,9) becomes (2+7-7, 9-12) = (2,-3), drawn at baseX+4, baseY-6.
     */
    void line(double x1, double y1, double x2, double y2)
    {
	boolean rotated = false;

	// An _align value outside the twelve codes matches no case, so the point gets no character
	// offset and is drawn unrotated.
	switch (_align)
	{
	case UPPER_LEFT:
	    x1 += _xoffs;
	    x2 += _xoffs;
	    break;

	case UPPER_RIGHT:
	    x1 += _xoffs - _width;
	    x2 += _xoffs - _width;
	    break;

	case UPPER_CENTER:
	    x1 += _xoffs - _width/2;
	    x2 += _xoffs - _width/2;
	    break;

	case LOWER_LEFT:
	    x1 += _xoffs;
	    y1 -= CHAR_HEIGHT;
	    x2 += _xoffs;
	    y2 -= CHAR_HEIGHT;
	    break;

	case LOWER_RIGHT:
	    x1 += _xoffs - _width;
	    y1 -= CHAR_HEIGHT;
	    x2 += _xoffs - _width;
	    y2 -= CHAR_HEIGHT;
	    break;

	case LOWER_CENTER:
	    x1 += _xoffs - _width/2;
	    y1 -= CHAR_HEIGHT;
	    x2 += _xoffs - _width/2;
	    y2 -= CHAR_HEIGHT;
	    break;

	case VERT_UPPER_LEFT:
	    // Vertical codes negate the shifted x so that, once the axes are swapped below, later
	    // characters land at smaller image y.
	    x1 = -(x1 + _xoffs);
	    x2 = -(x2 + _xoffs);
	    rotated = true;
	    break;

	case VERT_UPPER_RIGHT:
	    x1 = -(x1 + _xoffs - _width);
	    x2 = -(x2 + _xoffs - _width);
	    rotated = true;
	    break;

	case VERT_UPPER_CENTER:
	    x1 = -(x1 + _xoffs - _width/2);
	    x2 = -(x2 + _xoffs - _width/2);
	    rotated = true;
	    break;

	case VERT_LOWER_LEFT:
	    x1 = -(x1 + _xoffs);
	    y1 -= CHAR_HEIGHT;
	    x2 = -(x2 + _xoffs);
	    y2 -= CHAR_HEIGHT;
	    rotated = true;
	    break;

	case VERT_LOWER_RIGHT:
	    x1 = -(x1 + _xoffs - _width);
	    y1 -= CHAR_HEIGHT;
	    x2 = -(x2 + _xoffs - _width);
	    y2 -= CHAR_HEIGHT;
	    rotated = true;
	    break;

	case VERT_LOWER_CENTER:
	    x1 = -(x1 + _xoffs - _width/2);
	    y1 -= CHAR_HEIGHT;
	    x2 = -(x2 + _xoffs - _width/2);
	    y2 -= CHAR_HEIGHT;
	    rotated = true;
	    break;
	}


	// Rotated text uses grid y as image x and negated grid x as image y; e.g. VERT_UPPER_LEFT,
	// _xoffs 7, point (2,1), scale 1 gives x = -9 and image point (baseX+1, baseY-9).
	if (rotated)
	{
	    _image.line((int) Math.round(y1*_scale)+_baseX,
			(int) Math.round(x1*_scale)+_baseY,
			(int) Math.round(y2*_scale)+_baseX,
			(int) Math.round(x2*_scale)+_baseY,_color);
	}
	else
	{
	    _image.line((int) Math.round(x1*_scale)+_baseX,
			(int) Math.round(y1*_scale)+_baseY,
			(int) Math.round(x2*_scale)+_baseX,
			(int) Math.round(y2*_scale)+_baseY,_color);
	}
    }

    /**
     * Applies the same alignment as line, but only to the arc center; the radius is scaled, never
     * shifted. Angles pass unchanged to KImage.arc for horizontal text, including spans past 360
     * such as 270..450 used by the glyphs.
     */
    void arc(double x, double y, double radius, int angle1, int angle2)
    {
	boolean rotated = false;

	switch (_align)
	{
	case UPPER_LEFT:
	    x += _xoffs;
	    break;

	case UPPER_RIGHT:
	    x += _xoffs - _width;
	    break;

	case UPPER_CENTER:
	    x += _xoffs - _width/2;
	    break;

	case LOWER_LEFT:
	    x += _xoffs;
	    y -= CHAR_HEIGHT;
	    break;

	case LOWER_RIGHT:
	    x += _xoffs - _width;
	    y -= CHAR_HEIGHT;
	    break;

	case LOWER_CENTER:
	    x += _xoffs - _width/2;
	    y -= CHAR_HEIGHT;
	    break;

	case VERT_UPPER_LEFT:
	    x = -(x + _xoffs);
	    rotated = true;
	    break;

	case VERT_UPPER_RIGHT:
	    x = -(x + _xoffs - _width);
	    rotated = true;
	    break;

	case VERT_UPPER_CENTER:
	    x = -(x + _xoffs - _width/2);
	    rotated = true;
	    break;

	case VERT_LOWER_LEFT:
	    x = -(x + _xoffs);
	    y -= CHAR_HEIGHT;
	    rotated = true;
	    break;

	case VERT_LOWER_RIGHT:
	    x = -(x + _xoffs - _width);
	    y -= CHAR_HEIGHT;
	    rotated = true;
	    break;

	case VERT_LOWER_CENTER:
	    x = -(x + _xoffs - _width/2);
	    y -= CHAR_HEIGHT;
	    rotated = true;
	    break;
	}

	if (rotated)
	{
	    // Turning the frame a quarter turn shifts every angle by 90 degrees so the arc keeps its
	    // place on the rotated glyph.
	    angle1 -= 90;
	    angle2 -= 90;
	    _image.arc((int) Math.round(y*_scale)+_baseX,
		       (int) Math.round(x*_scale)+_baseY,
		       (int) Math.round(radius*_scale),
		       angle1,angle2,_color);
	}
	else
	{
	    _image.arc((int) Math.round(x*_scale)+_baseX,
		       (int) Math.round(y*_scale)+_baseY,
		       (int) Math.round(radius*_scale),
		       angle1,angle2,_color);
	}
    }
}
