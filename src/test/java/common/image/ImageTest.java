/*
 * Checks image helpers on small images built in memory or written to a temporary folder: binary
 * patterns and colour thresholds of a pixel group, where a two-page scan is cut, and adding a
 * coloured border to one side.
 */
package common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import manga.Samples;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void pixelGroupRowsGiveBinaryPatterns() {
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 4; x++) {
				// Columns 0 and 1 are black and 2 and 3 white, so with dark as 0 and light as 1
				// every row reads 0011.
				image.setRGB(x, y, (x < 2 ? Color.BLACK : Color.WHITE).getRGB());
			}
		}
		PixelDataGroup pdg = new PixelDataGroup(image, 0, 0, 4, 3);
		assertEquals("0011", pdg.getPDGRowBinaryPattern(0));
		assertTrue(pdg.isPDGRowsMatchingBinaryPattern());
		assertTrue(pdg.isPDGGrayscale());
		assertFalse(pdg.isPDGRowWithinColorThreshold(0, 10));
		
		// Pixel (3,2) turns dark and not gray: row 2 reads 0010, the rows stop matching, and
		// column 3 now spans white and (100,110,120), whose largest channel gap 255 - 100 = 155
		// fails threshold 100 and passes 155.
		image.setRGB(3, 2, new Color(100, 110, 120).getRGB());
		pdg = new PixelDataGroup(image, 0, 0, 4, 3);
		assertEquals("0010", pdg.getPDGRowBinaryPattern(2));
		assertFalse(pdg.isPDGRowsMatchingBinaryPattern());
		assertTrue(pdg.isPDGRowsMatchingBinaryPattern(1));
		assertFalse(pdg.isPDGGrayscale());
		assertTrue(pdg.getColumn(0).isWholePDGWithinColorThreshold(0));
		assertFalse(pdg.isPDGColWithinColorThreshold(3, 100));
		assertTrue(pdg.isPDGColWithinColorThreshold(3, 155));
	}
	
	@Test
	public void twoPageScanIsSplitAtItsGutter() throws Exception {
		File scan = Samples.page(new File(tmp.getRoot(), "scan.png"), 400, 300, Samples.GUTTER);
		int split_pos = ImageUtils.isTwoPages(scan, -1, true, false, 0.75, 0.9);
		// The cut must fall within 20 pixels of the middle, 200, of the 400-wide scan.
		assertTrue(split_pos > 180 && split_pos < 220);
		File hatched = Samples.page(new File(tmp.getRoot(), "hatched.png"), 400, 300, Samples.HATCHED);
		assertEquals(-1, ImageUtils.isTwoPages(hatched, -1, true, false, 0.75, 0.9));
		File portrait = Samples.page(new File(tmp.getRoot(), "portrait.png"), 300, 400, Samples.GUTTER);
		assertEquals(-1, ImageUtils.isTwoPages(portrait, -1, true, false, 0.75, 0.9));
		// a PCX scan, which ImageIO can't read
		File unreadable = new File(tmp.getRoot(), "scan.pcx");
		// The external convert command writes the scan as PCX; a file that can't be read gives -1
		// rather than an exception.
		Samples.command("convert", scan.getPath(), unreadable.getPath());
		assertEquals(-1, ImageUtils.isTwoPages(unreadable, -1, true, false, 0.75, 0.9));
	}
	
	@Test
	public void addBorderEdgeGrowsOneSideInItsColour() throws Exception {
		File image_file = new File(tmp.getRoot(), "page.png");
		BufferedImage image = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 50; x++) {
				image.setRGB(x, y, Color.RED.getRGB());
			}
		}
		ImageIO.write(image, "png", image_file);
		ImageMagick im = new ImageMagick(Samples.settings(tmp.getRoot(), "kdx"));
		ImageData id = new ImageData(50, 40, 72);
		im.addBorderEdge(id, image_file, 10, "left", "blue");
		// Ten columns on the left take the 50-wide image, and its ImageData, to 60; column 0 is
		// the new blue edge and column 59 keeps the red.
		assertEquals(60, (int) id.width);
		BufferedImage result = ImageIO.read(image_file);
		assertEquals(60, result.getWidth());
		assertEquals(40, result.getHeight());
		assertEquals(Color.BLUE.getRGB(), result.getRGB(0, 20));
		assertEquals(Color.RED.getRGB(), result.getRGB(59, 20));
	}
}
