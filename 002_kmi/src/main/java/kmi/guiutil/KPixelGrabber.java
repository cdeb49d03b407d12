package kmi.guiutil;

// class: KPixelGrabber
// description: an alternative to the PixelGrabber class. Used
//		with the KImage class allows easy manipulation
//		of the image data.

public class KPixelGrabber
{
	KImage _image;
	int _x;
	int _y;
	int _w;
	int _h;
	int _pix[];
	int _off;
	int _scansize;

	/* --- Public Methods --- */

	public KPixelGrabber(KImage img, int x, int y, int w, int h, int pix[], int off, int scansize) {
		_image = img;
		_x = x;
		_y = y;
		_w = w;
		_h = h;
		_pix = pix;
		_off = off;
		_scansize = scansize;
	}

	/**
	 * Copies the w by h area at (_x, _y) as colors from the image's map. Pixel (_x+1, _y+2) lands
	 * at _off + 2 * _scansize + 1. Always returns true.
	 */
	boolean grabPixels() {
		int off;
		for (int x = _x; x < _x + _w; x++) {
			off = x - _x + _off;
			for (int y = _y; y < _y + _h; y++) {
				_pix[(y - _y) * _scansize + off] = _image.getPixel(y, x);
			}
		}
		return true;
	}

}
