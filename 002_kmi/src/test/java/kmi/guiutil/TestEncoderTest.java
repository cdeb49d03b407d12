/*
 * Encodes images to PNG and reads them back with ImageIO: a drawn TestEncoder image under each
 * filter setting 0 to 2, and a single row of 200 grays from a KImage.
 */
package kmi.guiutil;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TestEncoderTest {
	@Test
	public void writesPngsThatOpenWithEachFilter() throws Exception {
		for (int filter = 0; filter <= 2; filter++) {
			TestEncoder te = new TestEncoder("t");
			te.filter = filter;
			te.compressionLevel = 9;
			File f = File.createTempFile("dmp", ".png");
			f.deleteOnExit();
			te.filename = f.getPath();
			te.drawImage();
			te.saveImage();
			BufferedImage im = ImageIO.read(f);
			assertEquals(1000, im.getWidth());
			assertEquals(400, im.getHeight());
			// getRGB returns the alpha byte too, so masking with 0xffffff compares colour only.
			assertEquals(0xe0e0e0, im.getRGB(500, 200) & 0xffffff);
			assertEquals(0x000000, im.getRGB(50, 100) & 0xffffff);
			assertEquals(0x00e000, im.getRGB(20, 100) & 0xffffff);
		}
	}

	@Test
	public void writesPngOfMoreThan128Colors() throws Exception {
		int[] grays = new int[200];
		for (int x = 0; x < grays.length; x++)
			grays[x] = x * 0x010101;
		KImage ki = new KImage();
		ki.resetImage(200, 1, grays);
		BufferedImage im = ImageIO.read(new ByteArrayInputStream(new PngEncoder(ki, 0, 9).pngEncode()));
		// Gray x is x*0x010101, so pixel 199 must come back with 199 in each channel, which needs
		// all 200 distinct colours to survive encoding.
		assertEquals(199 * 0x010101, im.getRGB(199, 0) & 0xffffff);
	}
}
