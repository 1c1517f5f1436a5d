/*
 * Drives the viewer's save path end to end. Each test loads a frame into the frame list, views it
 * in linear mode and sets the stretch check, then calls save. save clicks the save button while a
 * background thread answers the "Save Options" dialog, and waits until the file exists and joins
 * the frame list. The file is then read back with nom.tam FITS or ImageIO and compared with the
 * loaded data. The tests share the application's static state, the viewer frame and the preview
 * worker, so each one views its own frame before saving.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/**
 * Saving the image in the viewer: the save button under the viewer, the "Save Options" dialog
 * answered as a user does, and the written file read back.
 */
class SaveImageTest {

	/** Opens a 16-bit mono light (background 1000, a star of 5000 at (20, 20)) and views it as data. */
	static File viewMono() throws Exception {
		File dir = LoadFramesTest.start();
		// The tests expect 1000 in the background and 6000 at (20, 20), the background of 1000
		// plus the star's 5000.
		File light = TestFrames.writeFits16(new File(dir, "save-mono.fits"), TestFrames.withStars(64, 48, 1000, 20, 20, 5000, 1.5), "EXPTIME", 10.0);
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, light);
		ImageFilesTest.linearMode();
		ImageFilesTest.view(light);
		return dir;
	}

	@Test
	void theSaveButtonWritesTheViewedImageAsFitsTiffPngAndJpeg() throws Exception {
		File dir = viewMono();
		assertTrue(SwingUtilities.isDescendingFrom(PreviewFilterWorker.saveButton, AstroPixelProcessor.mainFrame));
		// With the stretch off, the saved samples are the linear data, so the read-back values
		// match the loaded 1000 and 6000.
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCheck.setSelected(false));

		BasicHDU<?> hdu = readFits(save(dir, "mono16", "FITS", "16 bits integers", null, ".fits"));
		assertEquals(16, hdu.getHeader().getIntValue("BITPIX"));
		assertEquals(10.0, hdu.getHeader().getDoubleValue("EXPTIME"), 1e-9);
		// The half-unit tolerance allows for rounding, since fitsValue rebuilds the value as BZERO
		// plus BSCALE times the stored integer.
		assertEquals(1000, fitsValue(hdu, 0, 0), 0.5);
		assertEquals(6000, fitsValue(hdu, 20, 20), 0.5);

		Raster tiff = ImageIO.read(save(dir, "mono16", "TIFF", "16 bits integers", null, ".tiff")).getRaster();
		assertEquals(1000, tiff.getSample(0, 0, 0));
		assertEquals(6000, tiff.getSample(20, 20, 0));

		Raster png = ImageIO.read(save(dir, "mono16", "PNG", "16 bits integers", null, ".png")).getRaster();
		assertEquals(16, png.getSampleModel().getSampleSize(0));
		assertEquals(1000, png.getSample(0, 0, 0));
		assertEquals(6000, png.getSample(20, 20, 0));

		// 8 bits: 1000 and 6000 of 65535 are 3.9 and 23.3 of 255
		Raster jpeg = ImageIO.read(save(dir, "mono16", "JPEG", "8 bits integers", null, ".jpg")).getRaster();
		// JPEG is lossy, so the checks allow a few levels: 1000 * 255 / 65535 = 3.89 rounds to 4,
		// and 6000 gives 23.3.
		assertEquals(4, jpeg.getSample(0, 0, 0), 2);
		assertEquals(23, jpeg.getSample(20, 20, 0), 3);
	}

	@Test
	void theBitDepthChoiceSetsBitpix() throws Exception {
		File dir = viewMono();
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCheck.setSelected(false));
		BasicHDU<?> hdu = readFits(save(dir, "mono32", "FITS", "32 bits floats", null, ".fits"));
		assertEquals(-32, hdu.getHeader().getIntValue("BITPIX"));
		// the floats are the 16-bit data scaled to 0..1
		assertEquals(1000 / 65535.0, fitsValue(hdu, 0, 0), 1e-6);
		assertEquals(6000 / 65535.0, fitsValue(hdu, 20, 20), 1e-6);
	}

	@Test
	void an8BitImageSavedAs32BitIntegersKeepsItsBrightTones() throws Exception {
		File dir = LoadFramesTest.start();
		File png = ImageFilesTest.rgb8(new File(dir, "save-rgb8.png"), "png");
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, png);
		ImageFilesTest.linearMode();
		ImageFilesTest.view(png);
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCheck.setSelected(false));
		BasicHDU<?> hdu = readFits(save(dir, "rgb32", "FITS", "32 bits integers", null, ".fits"));
		assertEquals(32, hdu.getHeader().getIntValue("BITPIX"));
		// green is 3y: 120 and 141 of 255 are the same share of the unsigned 32-bit range
		int[][][] cube = (int[][][]) hdu.getKernel();
		// The kernel is indexed [band][row][column], so cube[1] is green. At y 40, green is 120 of
		// 255 = 0.4706, and BZERO plus the stored signed int divided by 2^32 - 1 must give the
		// same share.
		for (int y : new int[] { 40, 47 }) {
			assertEquals(3 * y / 255.0, (hdu.getBZero() + cube[1][y][0]) / (Math.pow(2, 32) - 1), 1e-6, "green at y " + y);
		}
	}

	@Test
	void aFloatImageSavedAs32BitIntegersKeepsItsBrightTones() throws Exception {
		File dir = LoadFramesTest.start();
		File light = TestFrames.writeFits32(new File(dir, "save-float.fits"), TestFrames.withStars(64, 48, 0.2f, 20, 20, 0.6, 1.5), "EXPTIME", 10.0);
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, light);
		ImageFilesTest.linearMode();
		ImageFilesTest.view(light);
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCheck.setSelected(false));
		BasicHDU<?> hdu = readFits(save(dir, "float32", "FITS", "32 bits integers", null, ".fits"));
		assertEquals(32, hdu.getHeader().getIntValue("BITPIX"));
		// 0.2 and the star's 0.8 are the same share of the unsigned 32-bit range
		int[][] rows = (int[][]) hdu.getKernel();
		// The float frame's 0.2 scaled to the unsigned 32-bit range is about 858993459, stored as
		// a signed int offset by BZERO.
		assertEquals(0.2, (hdu.getBZero() + rows[0][0]) / (Math.pow(2, 32) - 1), 1e-6);
		assertEquals(0.8, (hdu.getBZero() + rows[20][20]) / (Math.pow(2, 32) - 1), 1e-6);
	}

	@Test
	void theIccProfileChoiceIsEmbeddedInTheStretchedPng() throws Exception {
		File dir = LoadFramesTest.start();
		File rgb = ImageFilesTest.colourFits(new File(dir, "save-rgb.fits"));
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, rgb);
		ImageFilesTest.linearMode();
		ImageFilesTest.view(rgb);
		// This save is stretched, unlike the others, and the profile must still be embedded in the
		// 8-bit PNG.
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCheck.setSelected(true));

		File file = save(dir, "rgbAdobe", "PNG", "8 bits integers", "Adobe RGB 1998", ".png");
		// The embedded bytes must equal the bundled profile exactly, not just name it.
		assertArrayEquals(resource("com/dalrivio/ICCProfiles/AdobeRGB1998.icc"), iccOf(file));
		assertEquals(3, ImageIO.read(file).getRaster().getNumBands());
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Clicks the save button, answers the "Save Options" dialog (name, file type, bit depth and,
	 * when given, ICC profile) and waits for the file and the end of the save.
	 */
	static File save(File dir, String name, String type, String bitDepth, String profile, String extension) throws Exception {
		File file = new File(dir, name + extension);
		// Removing an earlier file means the file.exists wait below can only pass on this save's
		// output.
		file.delete();
		Thread answer = new Thread(() -> {
			try {
				JDialog dialog = null;
				// Polls every 50 ms with no limit until a showing dialog titled "Save Options"
				// appears.
				while (dialog == null) {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing() && "Save Options".equals(((JDialog) window).getTitle())) {
							dialog = (JDialog) window;
						}
					}
					Thread.sleep(50);
				}
				// an option pane resets its value when its shown event arrives: answer after that
				Thread.sleep(300);
				JDialog shown = dialog;
				// All answers and the OK click run in one event-thread task, so the dialog sees
				// the choices before it closes.
				SwingUtilities.invokeAndWait(() -> {
					for (JTextField field : all(shown, JTextField.class)) {
						// Only editable fields whose text contains a dash get the new name, which
						// picks the file-name field.
						if (field.isEditable() && field.getText().contains("-")) {
							field.setText(name);
						}
					}
					for (JComboBox<?> box : all(shown, JComboBox.class)) {
						// The type box is found by its contents, the box that offers "FITS", not
						// by its position.
						if (has(box, "FITS")) {
							box.setSelectedItem(type);
						}
					}
					// Bit depth and profile are set in a second pass, after the type is chosen,
					// and any box offering the wanted item gets it selected.
					for (JComboBox<?> box : all(shown, JComboBox.class)) {
						if (has(box, bitDepth)) {
							box.setSelectedItem(bitDepth);
						}
						if (profile != null && has(box, profile)) {
							box.setSelectedItem(profile);
						}
					}
					for (JButton button : all(shown, JButton.class)) {
						if ("OK".equals(button.getText())) {
							button.doClick();
						}
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// As a daemon, a thread still polling for a dialog that never appears does not keep the
		// JVM alive.
		answer.setDaemon(true);
		// Starting the thread before the click means it is already polling when the dialog shows.
		answer.start();
		// the preview filter enables the button again when it has shown the image
		ViewerTest.waitFor("the save button enabled", PreviewFilterWorker.saveButton::isEnabled);
		AppFixture.flushEvents();
		SwingUtilities.invokeAndWait(PreviewFilterWorker.saveButton::doClick);
		// Both conditions are needed: the file may appear before the worker finishes writing and
		// recording it.
		ViewerTest.waitFor(file.getName(), () -> IntegrationController.previewFilterWorker.isDone() && file.exists());
		// the saved file joins the frame list
		ViewerTest.waitFor(file.getName() + " in the frame list", () -> LoadFramesTest.rowOf(file) >= 0 && LoadFramesTest.idle());
		AppFixture.flushEvents();
		return file;
	}

	/**
	 * Compares items with equals in a linear scan; an empty box gives false, and item must not be
	 * null.
	 */
	static boolean has(JComboBox<?> box, Object item) {
		for (int i = 0; i < box.getItemCount(); i++) {
			if (item.equals(box.getItemAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches depth first through nested containers. A found component is also searched, since
	 * every Swing component is a Container, so combo-box internals are included.
	 */
	static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	static BasicHDU<?> readFits(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.readHDU();
			// Reading the kernel here loads the data before the Fits closes its file, so the
			// returned HDU's data stay usable afterwards.
			hdu.getKernel();
			return hdu;
		}
	}

	/** The physical value at (x, y): the program writes the rows in the order the viewer shows them. */
	static double fitsValue(BasicHDU<?> hdu, int x, int y) throws Exception {
		Object rows = hdu.getKernel();
		// BITPIX 16 gives short[][] and the float saves give float[][]. With BZERO 32768 and
		// BSCALE 1, a stored -31768 reads back as 1000.
		double raw = rows instanceof short[][] ? ((short[][]) rows)[y][x] : ((float[][]) rows)[y][x];
		return hdu.getBZero() + hdu.getBScale() * raw;
	}

	/** The profile in the PNG's iCCP chunk, inflated. */
	static byte[] iccOf(File png) throws Exception {
		try (ImageInputStream in = ImageIO.createImageInputStream(png)) {
			ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
			reader.setInput(in);
			// The native PNG metadata tree is used because it exposes the iCCP chunk as its own
			// node.
			IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0");
			IIOMetadataNode iccp = (IIOMetadataNode) tree.getElementsByTagName("iCCP").item(0);
			assertNotNull(iccp, "no iCCP chunk");
			byte[] compressed = (byte[]) iccp.getUserObject();
			// The chunk's user object holds the profile deflate-compressed, as PNG stores it, so
			// it is inflated before the comparison.
			return new InflaterInputStream(new java.io.ByteArrayInputStream(compressed)).readAllBytes();
		}
	}

	static byte[] resource(String name) throws Exception {
		// The profile is read from the classpath, the same resource path the program bundles.
		try (InputStream in = SaveImageTest.class.getClassLoader().getResourceAsStream(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
