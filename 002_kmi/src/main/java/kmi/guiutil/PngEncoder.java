/*
 * Builds the whole PNG in memory: the signature, an IHDR chunk with width, height and 8-bit RGB,
 * one IDAT chunk holding every row deflated together, then an empty IEND. Each row turns the
 * image's packed RGB ints into three bytes per pixel, written after the filter type byte and
 * filtered against the left pixel or the row above. Every chunk goes through writeChunk, which
 * adds the length and CRC.
 */
package kmi.guiutil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes a KImage as a PNG file (8-bit RGB), with the row filter (0 none, 1 sub, 2 up) and the
 * zlib compression level (0-9) given.
 */
public class PngEncoder {
	public static final int FILTER_NONE = 0;
	public static final int FILTER_SUB = 1;
	public static final int FILTER_UP = 2;

	private KImage _image;
	private int _filter;
	private int _compression;

	public PngEncoder(KImage image, int filter, int compressionLevel) {
		_image = image;
		// A filter outside 0 to 2 falls back to none, and the level is clamped, so 12 becomes 9.
		_filter = (filter < FILTER_NONE || filter > FILTER_UP) ? FILTER_NONE : filter;
		_compression = Math.max(0, Math.min(9, compressionLevel));
	}

	/**
	 * Returns the PNG bytes, or null when the image has no size or can't be encoded.
	 */
	public byte[] pngEncode() {
		int w = _image.getWidth(), h = _image.getHeight();
		if (w <= 0 || h <= 0) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});

			ByteArrayOutputStream hdr = new ByteArrayOutputStream();
			DataOutputStream dh = new DataOutputStream(hdr);
			dh.writeInt(w);
			dh.writeInt(h);
			dh.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, adaptive filters, no interlace
			writeChunk(out, "IHDR", hdr.toByteArray());

			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(_compression);
			DeflaterOutputStream dos = new DeflaterOutputStream(idat, deflater);
			// prev starts as all zeros, so the up filter on the first row writes the raw bytes, as
			// PNG treats the row above the first.
			byte[] prev = new byte[w * 3];
			byte[] row = new byte[w * 3];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int rgb = _image.getPixel(y, x);
					row[x * 3] = (byte)(rgb >> 16);
					row[x * 3 + 1] = (byte)(rgb >> 8);
					row[x * 3 + 2] = (byte)rgb;
				}
				dos.write(_filter);
				for (int i = 0; i < row.length; i++) {
					// The left byte is the same channel of the previous pixel, three bytes back,
					// and the first pixel uses 0.
					int left = i >= 3 ? row[i - 3] : 0;
					int pred = _filter == FILTER_SUB ? left : _filter == FILTER_UP ? prev[i] : 0;
					// The difference wraps modulo 256 even for signed bytes: a byte of 0x10
					// predicted by 0x20 gives -16, written as 0xF0.
					dos.write((row[i] - pred) & 0xff);
				}
				// After the swap, prev holds the row just written and its old buffer is refilled
				// for the next row.
				byte[] t = prev; prev = row; row = t;
			}
			// finish must run before the IDAT bytes are taken, or the tail of the compressed data
			// is lost; end frees the deflater's native memory.
			dos.finish();
			deflater.end();
			writeChunk(out, "IDAT", idat.toByteArray());
			writeChunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		// The CRC covers the type and data but not the length.
		d.writeInt((int)crc.getValue());
	}
}
