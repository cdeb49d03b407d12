/*
 * Holds an indexed-color raster: each pixel is a byte index into a 256-slot color map that grows
 * as new int colors are first used. setSize or resetImage must run first, because they allocate
 * the pixel rows and clear the map. Every drawing method then turns its color into an index
 * through mapColor and writes bytes into _pixels[y][x], row first. Curves come from stepping an
 * angle and rounding with fastRound, and fillCircle gets its spans from line. getPixel turns an
 * index back into the stored color.
 */
package kmi.guiutil;

// class: KImage
// description: an in-memory image with its own color map. This
//		class allows for easy manipulation of the image data.

public class KImage
{
	/**
	 * Indexed pixels addressed [y][x]; each byte is a slot in _colorMap and is read back as
	 * unsigned.
	 */
	byte[][] _pixels;
	int[] _colorMap;
	/**
	 * Number of filled slots in _colorMap, which is also the next slot mapColor will use.
	 */
	int _colorsUsed;
	/**
	 * -1 marks that no size has been set yet.
	 */
	int _width = -1;
	int _height = -1;

	/* --- Public Methods --- */

	public void setSize(int width, int height) {
		_width = width;
		_height = height;
		// A resize drops all earlier pixels and forgets every mapped color, so old indexes mean
		// nothing afterwards.
		_pixels = new byte[height][width];
		_colorMap = new int[256];
		_colorsUsed = 0;
	}

	public void resetImage(int width, int height, int[] pixels) {
		setSize(width, height);
		for (int y = 0; y < height; y++) {
			byte[] row = _pixels[y];
			// pixels is row-major: the pixel at (x, y) is read from pixels[y * width + x], so the
			// array needs at least width * height entries.
			int yw = y * width;
			for (int x = 0; x < width; x++)
				row[x] = mapColor(pixels[yw + x]);
		}
	}

	/**
	 * Unlike the other drawing methods, fill clips: rows and columns outside the image are
	 * skipped. For example, fill(-2, 0, 5, 1, c) writes only columns 0 to 2 of row 0.
	 */
	public void fill(int x, int y, int w, int h, int color) {
		// The color is mapped before the loop, so it takes a map slot even when nothing is drawn.
		byte c = mapColor(color);
		for (int i = y; i < y + h; i++) {
			if ((i < 0) || (i >= _height))
				continue;
			byte[] row = _pixels[i];
			for (int j = x; j < x + w; j++)
				if ((i >= 0) && (i < _height) && (j >= 0) && (j < _width))
					row[j] = c;
		}
	}

	/**
	 * Draws a one-pixel outline whose far edges are at x + w - 1 and y + h - 1. There is no
	 * clipping, so every edge must lie inside the image or the array access throws.
	 */
	public void rectangle(int x, int y, int w, int h, int color) {
		byte c = mapColor(color);
		int iTop = y;
		int iBottom = y + h - 1;
		byte[] rIterTop = _pixels[iTop];
		byte[] rIterBottom = _pixels[iBottom];
		for (int xIter = x; xIter < x + w; xIter++) {
			rIterTop[xIter] = c;
			rIterBottom[xIter] = c;
		}
		int jLeft = x;
		int jRight = x + w - 1;

		for (int yIter = y; yIter < y + h; yIter++) {
			_pixels[yIter][jLeft] = c;
			_pixels[yIter][jRight] = c;
		}
	}

	/**
	 * Draws w nested outlines, each one pixel further in and two pixels narrower and shorter; xb
	 * and yb are the outer width and height. For example, w = 3 at (10, 10, 20, 20) gives outlines
	 * 20, 18 and 16 pixels wide, starting at 10, 11 and 12.
	 */
	public void fatRectangle(int xa, int ya, int xb, int yb, int w, int color) {
		for (int i = 0; i < w; i++)
			rectangle(xa + i, ya + i, xb - i * 2, yb - i * 2, color);
	}

	public void circle(int x, int y, int r, int color) {
		byte c = mapColor(color);
		// The step count is about the circumference of radius r + 1, so neighbouring points are
		// about a pixel apart. For r = 10, circum is about 69.1, delta is 2π/69 and go is about
		// 17.3, so i runs from 0 to 17 and reaches about 88.7°. Each point is mirrored into all
		// four quadrants.
		double circum = (r + 1) * 2 * Math.PI;
		double delta = 2 * Math.PI / (int) circum;
		double go = circum / 4;
		for (int i = 0; i < go; i++) {
			int yWork = fastRound(Math.sin(i * delta) * r);
			int xWork = fastRound(Math.cos(i * delta) * r);
			_pixels[y + yWork][x + xWork] = c;
			_pixels[y + yWork][x - xWork] = c;
			_pixels[y - yWork][x + xWork] = c;
			_pixels[y - yWork][x - xWork] = c;
		}
	}

	/**
	 * Uses the same quarter-circle stepping as circle, but joins each mirrored pair with a
	 * horizontal line above and below the centre, which fills the disc row by row.
	 */
	public void fillCircle(int x, int y, int r, int color) {
		double circum = (r + 1) * 2 * Math.PI;
		double delta = 2 * Math.PI / (int) circum;
		double go = circum / 4;
		for (int i = 0; i < go; i++) {
			int yWork = fastRound(Math.sin(i * delta) * r);
			int xWork = fastRound(Math.cos(i * delta) * r);
			line(x + xWork, y + yWork, x - xWork, y + yWork, color);
			line(x + xWork, y - yWork, x - xWork, y - yWork, color);
		}
	}

	public void arc(int x, int y, int r, int a1, int a2, int color) {
		byte c = mapColor(color);
		double circum = (r + 1) * 2 * Math.PI;
		int at;
		// Angles are degrees; they are put in ascending order so go is never negative.
		if (a1 > a2) {
			at = a1;
			a1 = a2;
			a2 = at;
		}
		// fastSine and fastCosine round to whole degrees, and here the step is coarse anyway: for
		// r = 4, delta is 360/31, about 11.6°, so a 0 to 90 arc takes 8 points.
		if (r <= 4) {	// use fast method
			double delta = 360.0 / (int) circum;
			double go = circum * (a2 - a1) / 360;
			double a = a1;
			for (int i = 0; i < go; i++) {
				int xWork = fastRound(fastSine(a + i * delta) * r);
				int yWork = fastRound(fastCosine(a + i * delta) * r);
				// x comes from the sine and the cosine is subtracted from y, so 0° is straight
				// above the centre, 90° is to its right, and angles run clockwise on screen.
				_pixels[y - yWork][x + xWork] = c;
			}
		} else {	// use normal method
			double delta = 2 * Math.PI / (int) circum;
			double go = circum * (a2 - a1) / 360;
			// The start angle is converted to radians to match Math.sin and Math.cos.
			double a = a1 * Math.PI * 2 / 360;
			for (int i = 0; i < go; i++) {
				int xWork = fastRound(Math.sin(a + i * delta) * r);
				int yWork = fastRound(Math.cos(a + i * delta) * r);
				_pixels[y - yWork][x + xWork] = c;
			}
		}
	}

	public void line(int xa, int ya, int xb, int yb, int color) {
		byte c = mapColor(color);
		// Vertical and horizontal lines get their own loops; their endpoints are put in order and
		// drawn inclusive.
		if (xa == xb) {			// VERT LINE
			if (ya > yb) {
				int t = ya;
				ya = yb;
				yb = t;
			}
			for (int i = ya; i <= yb; i++)
				_pixels[i][xa] = c;
		} else if (ya == yb) {		// HORIZ LINE
			if (xa > xb) {
				int t = xa;
				xa = xb;
				xb = t;
			}
			byte[] row = _pixels[ya];
			for (int i = xa; i <= xb; i++)
				row[i] = c;
		} else {	// LINE AT AN ANGLE
			// The step count comes from isqrt of the squared span; a larger len gives finer steps
			// along x.
			int len = isqrt((xb - xa)*(xb - xa) + (yb - ya)*(yb - ya));
			// Endpoints are swapped so that x always increases; the swap leaves the slope
			// unchanged.
			if (xa > xb) {
				int sX = xa;
				int sY = ya;
				xa = xb; ya = yb;
				xb = sX; yb = sY;
			}
			double stepSlope = ((double)(yb - ya)) / ((double)(xb - xa));
			double stepX = (xb - xa) / ((double) len);
			double stepY = stepX * stepSlope;
			double iY = ya;
			// Steps x by stepX and y by stepY, rounding both. Accumulated floating error can stop
			// the loop just short of xb, so the far endpoint is set explicitly after it.
			for (double i = xa; i <= xb; i += stepX) {
				_pixels[fastRound(iY)][fastRound(i)] = c;
				iY += stepY;
			}
			_pixels[yb][xb] = c;
		}
	}

	public int getWidth() { return _width; }
	public int getHeight() { return _height; }

	int getPixel(int y, int x) {
		// & 0xff turns the signed byte back into 0..255, so slot 200, stored as -56, is read as
		// 200.
		return _colorMap[_pixels[y][x] & 0xff];
	}

	/**
	 * Returns the existing slot for a color already in the map, otherwise appends the color; the
	 * search runs linearly over the used slots.
	 */
	byte mapColor(int color) {
		for (int i = 0; i < _colorsUsed; i++)
			if (_colorMap[i] == color)
				return (byte) i;
		_colorMap[_colorsUsed] = color;
		return (byte)(_colorsUsed++);
	}

	int colorCount() { return _colorsUsed; }

	/* --- Private Methods --- */

	// three Newton steps on n * n, starting from a table guess
	private int isqrt(int n) {
		int i = 0;
		long ln = (long) n * (long) n;
		long table[] = {
			15000000, 5000000, 2000000, 500000, 100000,
				20000, 2500, 100, 0
		};
		int base[] = {
			5000, 3000, 1700, 1000,
				500, 200, 100, 25, 7
		};
		while (ln < table[i++]);
		// The loop stops one past the first table entry that ln is not below, so --i picks the
		// matching base guess, and the final 0 ends the scan for any ln. For n = 50, ln = 2500
		// stops at the 2500 entry and the guess starts at 100; the three steps then give 62, 51
		// and 50.
		int guess = base[--i];
		guess = ((guess + (int) (ln / guess)) >> 1);
		guess = ((guess + (int) (ln / guess)) >> 1);
		guess = ((guess + (int) (ln / guess)) >> 1);
		return guess;
	}

	/**
	 * Takes degrees, rounds them to a whole degree and reads a 91-entry quarter-wave table at
	 * one-degree steps. Angles over 180 are shifted down by 180 and negated, and 91 to 180 are
	 * mirrored as 180 - rn. For example, 200 becomes 20 and returns the negated entry for 20.
	 */
	private double fastSine(double n) {
		double sinTable[] = {
			0.000000, 0.017452, 0.034899, 0.052336, 0.069756, 0.087156, 
			0.104528, 0.121869, 0.139173, 0.156434, 0.173648, 0.190809, 
			0.207912, 0.224951, 0.241922, 0.258819, 0.275637, 0.292372,
			0.309017, 0.325568, 0.342020, 0.358368, 0.374607, 0.390731, 
			0.406737, 0.422618, 0.438371, 0.453990, 0.469472, 0.484810, 
			0.500000, 0.515038, 0.529919, 0.544639, 0.559193, 0.573576, 
			0.587785, 0.601815, 0.615661, 0.629320, 0.642788, 0.656059, 
			0.669131, 0.681998, 0.694658, 0.707107, 0.719340, 0.731354, 
			0.743145, 0.754710, 0.766044, 0.777146, 0.788011, 0.798636, 
			0.809017, 0.819152, 0.829038, 0.838671, 0.848048, 0.857167,
			0.866025, 0.874620, 0.882948, 0.891007, 0.898794, 0.906308, 
			0.913545, 0.920505, 0.927184, 0.933580, 0.939693, 0.945519, 
			0.951057, 0.956305, 0.961262, 0.965926, 0.970296, 0.974370, 
			0.978148, 0.981627, 0.984808, 0.987688, 0.990268, 0.992546,
			0.994522, 0.996195, 0.997564, 0.998630, 0.999391, 0.999848, 
			1.000000
		};
		int rn = fastRound(n);
		/* rn in [0,359] */
		while (rn < 0)
			rn += 360;
		// The loop above has made rn non-negative, so % 360 yields 0..359.
		rn = rn % 360;
		int neg = 0;
		if (rn > 180) {	// use two quadrent table
			rn -= 180;
			neg = 1;
		}
		if (rn <= 90) { // 1st
			return (neg != 0) ? -sinTable[rn] : sinTable[rn];
		} else {
			return (neg != 0) ? -sinTable[180 - rn] : sinTable[180 - rn];
		}
	}

	/**
	 * Folds angles the same way as fastSine, but cosine is negative from 91 to 180 and positive
	 * from 271 to 359, so the signs swap in the second branch. For example, 120 returns minus the
	 * entry for 60, and 300 (folded to 120 with neg set) returns plus it.
	 */
	private double fastCosine(double v) {
		double cosTable[] = {
			1.000000, 0.999848, 0.999391, 0.998630, 0.997564, 0.996195,
			0.994522, 0.992546, 0.990268, 0.987688, 0.984808, 0.981627,
			0.978148, 0.974370, 0.970296, 0.965926, 0.961262, 0.956305,
			0.951057, 0.945519, 0.939693, 0.933580, 0.927184, 0.920505,
			0.913545, 0.906308, 0.898794, 0.891007, 0.882948, 0.874620,
			0.866025, 0.857167, 0.848048, 0.838671, 0.829038, 0.819152,
			0.809017, 0.798636, 0.788011, 0.777146, 0.766044, 0.754710,
			0.743145, 0.731354, 0.719340, 0.707107, 0.694658, 0.681998,
			0.669131, 0.656059, 0.642788, 0.629320, 0.615661, 0.601815,
			0.587785, 0.573576, 0.559193, 0.544639, 0.529919, 0.515038,
			0.500000, 0.484810, 0.469472, 0.453990, 0.438371, 0.422618,
			0.406737, 0.390731, 0.374607, 0.358368, 0.342020, 0.325568,
			0.309017, 0.292372, 0.275637, 0.258819, 0.241922, 0.224951,
			0.207912, 0.190809, 0.173648, 0.156434, 0.139173, 0.121869,
			0.104528, 0.087156, 0.069756, 0.052336, 0.034899, 0.017452,
			0.000000
		};
		int rn = fastRound(v);
		/* rn in [0,359] */
		while (rn < 0)
			rn += 360;
		rn = rn % 360;
		int neg = 0;
		if (rn > 180) { // use two quadrent table
			rn -= 180;
			neg = 1;
		}
		if (rn <= 90) { // 1st
			return (neg != 0) ? -cosTable[rn] : cosTable[rn];
		} else {
			return (neg != 0) ? cosTable[180 - rn] : -cosTable[180 - rn];
		}
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, where Math.round would give -2.
	 */
	private int fastRound(double d) {
		if (d >= 0)
			return (int)(d + 0.5);
		return (int)(d - 0.5);
	}
}
