/*
 * Builds FITS, TIFF, PNG and JPEG frames with known pixels in the directory LoadFramesTest.start
 * returns, then loads them through the lights button. Each frame's table row is checked for file
 * type, colour label, exposure and size. The load mode combo is then set to its second entry, and
 * each row is double-clicked so the pixels the viewer receives can be compared with what was
 * written. Odd inputs (a text MEAN card, a PNG text chunk, a truncated TIFF and an unreadable byte
 * order) must still open, or end in the program's warning.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/** Opening FITS, TIFF, PNG and JPEG frames made here: the frame table's metadata and the viewer's pixels. */
class ImageFilesTest {

	@Test
	void fitsFramesOpenWithTheirPixelsAndMetadata() throws Exception {
		File dir = LoadFramesTest.start();
		File f16 = TestFrames.writeFits16(new File(dir, "m16.fits"), TestFrames.withStars(64, 48, 1000, 20, 20, 5000, 1.5), "EXPTIME", 10.0);
		File f32 = TestFrames.writeFits32(new File(dir, "m32.fits"), TestFrames.withStars(64, 48, 0.25f, 20, 20, 0.5, 1.5), "EXPTIME", 20.0);
		File rgb = colourFits(new File(dir, "rgb.fits"));
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, f16, f32, rgb);
		assertRow(f16, "FITS image", "16b GRAY", 10.0);
		assertRow(f32, "FITS image", "32b GRAY", 20.0);
		assertRow(rgb, "FITS image", "16b RGB", 30.0);
		linearMode();

		Raster r = view(f16).getRaster();
		assertEquals(1, r.getNumBands());
		// withStars was given a background of 1000 and a star of 5000 at (20, 20), so the star's
		// centre reads 1000 + 5000 = 6000.
		assertEquals(1000, r.getSample(0, 0, 0));
		assertEquals(6000, r.getSample(20, 20, 0));
		r = view(f32).getRaster();
		// Same layout in float: background 0.25 plus peak 0.5 gives 0.75 at the star.
		assertEquals(0.25, r.getSampleFloat(0, 0, 0), 1e-6);
		assertEquals(0.75, r.getSampleFloat(20, 20, 0), 1e-6);
		r = view(rgb).getRaster();
		assertEquals(3, r.getNumBands());
		// Expected values come from colour(): band 0 at (0, 0) is 1000, band 1 at (33, 12) is 2000
		// + 33 + 200 = 2233, and band 2 at (5, 7) is 3000 + 5 + 200 = 3205. This shows the BZERO
		// offset is undone and the bands keep their order.
		assertEquals(colour(0, 0, 0), r.getSample(0, 0, 0));
		assertEquals(colour(1, 33, 12), r.getSample(33, 12, 1));
		assertEquals(colour(2, 5, 7), r.getSample(5, 7, 2));
	}

	@Test
	void tiffPngAndJpegFramesOpenWithTheirPixelsAndMetadata() throws Exception {
		File dir = LoadFramesTest.start();
		File tif = tiff16(new File(dir, "g.tif"));
		File png = rgb8(new File(dir, "c.png"), "png");
		File jpg = rgb8(new File(dir, "c.jpg"), "jpg");
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, tif, png, jpg);
		// These formats carry no EXPTIME card, and the row is expected to show 0.0.
		assertRow(tif, "TIFF image", "16b GRAY", 0.0);
		assertRow(png, "PNG image", "8b True Color", 0.0);
		assertRow(jpg, "JPEG image", "8b RGB", 0.0);
		linearMode();

		Raster r = view(tif).getRaster();
		assertEquals(500, r.getSample(0, 0, 0));
		// tiff16's ramp at (20, 20) is 500 + 12000 + 140 = 12640.
		assertEquals(500 + 600 * 20 + 7 * 20, r.getSample(20, 20, 0));
		r = view(png).getRaster();
		assertEquals(3, r.getNumBands());
		// rgb8 at (20, 20) gives red 2 * 20 = 40, green 3 * 20 = 60 and blue 100.
		assertArrayEquals(new int[] { 40, 60, 100 }, r.getPixel(20, 20, (int[]) null));
		r = view(jpg).getRaster();
		int[] pixel = r.getPixel(20, 20, (int[]) null);
		// JPEG is lossy, so each band is allowed to be up to 8 off.
		for (int b = 0; b < 3; b++) {
			assertEquals(new int[] { 40, 60, 100 }[b], pixel[b], 8, "JPEG band " + b);
		}
	}

	@Test
	void fitsFrameWithATextStatisticOpens() throws Exception {
		File dir = LoadFramesTest.start();
		// The MEAN card holds a string rather than a number. The test passes if the frame still
		// opens and its background pixel reads 1000.
		File fits = TestFrames.writeFits16(new File(dir, "t.fits"), TestFrames.withStars(64, 48, 1000), "MEAN", "n/a");
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, fits);
		linearMode();
		assertEquals(1000, view(fits).getRaster().getSample(0, 0, 0));
	}

	@Test
	void pngWhoseDescriptionMentionsTheExposureOpens() throws Exception {
		File dir = LoadFramesTest.start();
		BufferedImage image = ImageIO.read(rgb8(new File(dir, "plain.png"), "png"));
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		// Starts from the writer's default metadata for this image type, so only the tEXt chunk
		// added below differs from a plain PNG.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
		IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
		entry.setAttribute("keyword", "Description");
		entry.setAttribute("value", "Long exposure of M42");
		IIOMetadataNode text = new IIOMetadataNode("tEXt");
		text.appendChild(entry);
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
		root.appendChild(text);
		// The tree is merged under the PNG plug-in's native format name, which is the format that
		// defines the tEXt and tEXtEntry nodes.
		meta.mergeTree("javax_imageio_png_1.0", root);
		File png = new File(dir, "t.png");
		try (ImageOutputStream out = ImageIO.createImageOutputStream(png)) {
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, meta));
		}
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, png);
		linearMode();
		assertArrayEquals(new int[] { 40, 60, 100 }, view(png).getRaster().getPixel(20, 20, (int[]) null));
	}

	@Test
	void aTiffCutShortIsRefusedWithAWarningNotAnErrorDialog() throws Exception {
		File dir = LoadFramesTest.start();
		File whole = tiff16(new File(dir, "whole.tif"));
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, whole);
		// the header and the start of the first directory, as a copy broken off early leaves them
		File cut = new File(dir, "cut.tif");
		// Only the first 64 bytes are kept, enough for the header but not the whole directory or
		// the pixel data.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(whole.toPath()), 64));
		AppFixture.chooseFiles(cut);
		// The flag is cleared before the click, so the waitFor below waits for this open and not
		// an earlier one.
		OpenImageTask.finished = false;
		// invokeLater keeps this thread free to answer the warning, which would otherwise block
		// it.
		SwingUtilities.invokeLater(AstroPixelProcessor.loadLightsButton::doClick);
		// the program's own warning, not the error dialog of a NullPointerException
		BatchToolsTest.answer("Warning!", "OK");
		LoadFramesTest.waitFor(() -> OpenImageTask.finished);
		LoadFramesTest.waitFor(LoadFramesTest::idle);
		// Only the whole frame's row is left; the cut file never gets a row.
		assertEquals(1, IntegrationController.frameRows.length);
	}

	@Test
	void aTiffThatNoReaderTakesOpensWithAWarningNotAnErrorDialog() throws Exception {
		File dir = LoadFramesTest.start();
		// a byte order that is neither II nor MM: the file is listed as a TIFF, but ImageIO.read gives null
		File tif = tiff16(new File(dir, "xx.tif"));
		byte[] bytes = Files.readAllBytes(tif.toPath());
		// The first two bytes are the TIFF byte-order mark.
		bytes[0] = bytes[1] = 'X';
		Files.write(tif.toPath(), bytes);
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, tif);
		// Two presses make the double-click that opens the viewer, which is where the unreadable
		// file's warning appears.
		LoadFramesTest.press(LoadFramesTest.rowOf(tif));
		LoadFramesTest.press(LoadFramesTest.rowOf(tif));
		BatchToolsTest.answer("Warning!", "OK");
		LoadFramesTest.waitFor(LoadFramesTest::idle);
	}

	// ---------------------------------------------------------------------------------------------

	static void assertRow(File file, String fileType, String colour, double exposure) {
		// Column 16 holds the file type, 13 the colour label and 4 the exposure.
		Object[] row = IntegrationController.frameRows[LoadFramesTest.rowOf(file)];
		assertEquals(fileType, row[16]);
		assertEquals(colour, row[13]);
		// The exposure is read through Number so any numeric type stored in the cell compares.
		assertEquals(exposure, ((Number) row[4]).doubleValue(), 1e-9);
		assertArrayEquals(new int[] { 64, 48 }, LoadFramesTest.size(row));
	}

	static void linearMode() throws Exception {
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedItem(AstroPixelProcessor.modeNames[1]));
	}

	/** Double-clicks the file's row and returns the image the viewer got. */
	static BufferedImage view(File file) throws Exception {
		// frame is cleared and the file is matched below, so a frame left over from an earlier
		// view cannot satisfy the wait.
		PreviewFilterWorker.frame = null;
		int row = LoadFramesTest.rowOf(file);
		LoadFramesTest.press(row);
		LoadFramesTest.press(row);
		LoadFramesTest.waitFor(() -> PreviewFilterWorker.frame != null && file.equals(PreviewFilterWorker.imageFile));
		BufferedImage image = (BufferedImage) PreviewFilterWorker.frame[1];
		assertNotNull(image);
		// Waiting for idle and flushing events keeps the viewer's remaining work from running into
		// the caller's next step.
		LoadFramesTest.waitFor(LoadFramesTest::idle);
		AppFixture.flushEvents();
		return image;
	}

	static int colour(int band, int x, int y) {
		// Each band starts at its own thousand and adds x and 100 * (y % 5). The largest value,
		// 3000 + 63 + 400 = 3463, stays well inside a short once offset.
		return 1000 * (band + 1) + x + 100 * (y % 5);
	}

	/** A 16-bit colour FITS (NAXIS3 = 3, BZERO 32768). */
	static File colourFits(File file) throws Exception {
		short[][][] data = new short[3][48][64];
		for (int c = 0; c < 3; c++) {
			for (int y = 0; y < 48; y++) {
				for (int x = 0; x < 64; x++) {
					// Subtracting 32768 stores the unsigned value in a signed short; the BZERO
					// card of 32768 maps it back on reading.
					data[c][y][x] = (short) (colour(c, x, y) - 32768);
				}
			}
		}
		BasicHDU<?> hdu = Fits.makeHDU(data);
		hdu.getHeader().addValue("BZERO", 32768.0, "");
		hdu.getHeader().addValue("BSCALE", 1.0, "");
		hdu.getHeader().addValue("EXPTIME", 30.0, "");
		try (Fits fits = new Fits()) {
			fits.addHDU(hdu);
			fits.write(file);
		}
		return file;
	}

	/** A 16-bit grey TIFF written by the JDK's TIFF plug-in. */
	static File tiff16(File file) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// The ramp tops out at 500 + 37800 + 329 = 38629. That is above 32767, so the
				// highest columns test that samples are read as unsigned.
				image.getRaster().setSample(x, y, 0, 500 + 600 * x + 7 * y);
			}
		}
		ImageIO.write(image, "tiff", file);
		return file;
	}

	/** An 8-bit RGB image: red 2x, green 3y, blue 100. */
	static File rgb8(File file, String format) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// Red peaks at 126 and green at 141, so each fits its 8-bit field without carrying
				// into the next.
				image.setRGB(x, y, ((2 * x) << 16) | ((3 * y) << 8) | 100);
			}
		}
		ImageIO.write(image, format, file);
		return file;
	}
}
