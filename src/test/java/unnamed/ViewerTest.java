package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/**
 * The image viewers: a light frame viewed with a double click on its row shows in the OpenGL viewer
 * (Mesa's software GL under Xvfb) and in the CPU viewer; the preview stretch, the histogram and the
 * zoom act on what is shown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerTest {

	// the frame: background 1000, a bright star at (20, 15) and a fainter one at (45, 30)
	static final int W = 64, H = 48;
	static final float[][] data = TestFrames.withStars(W, H, 1000, 20, 15, 20000, 1.5, 45, 30, 6000, 2.0);

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// Every wait gives up after 60 seconds and fails with the open dialogs' text and the last
		// 2000 characters of the console.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// the end of the program's console tells what went wrong
				String console = AstroPixelProcessor.consolePanel.textArea.getText();
				String dialogs = "";
				for (java.awt.Window window : java.awt.Window.getWindows()) {
					javax.swing.JTextArea area = window.isShowing() && window instanceof javax.swing.JDialog
							? AppFixture.find(window, javax.swing.JTextArea.class) : null;
					dialogs += area == null ? "" : "\ndialog: " + area.getText();
				}
				fail("timed out waiting for " + what + dialogs + "\nconsole:\n" + console.substring(Math.max(0, console.length() - 2000)));
			}
			// The condition is polled every 50 ms.
			Thread.sleep(50);
		}
	}

	static boolean glActive() {
		return AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive;
	}

	/** The image the viewer in use shows. */
	static BufferedImage shown() {
		return glActive() ? ImageCanvas.image : ImagePanel.sourceImage;
	}

	/** Waits until the viewer in use shows a new image (the preview filter has run) and returns it. */
	static BufferedImage nextShown(BufferedImage before) throws Exception {
		// Both the flag and the worker must report done, so an image from a filter pass still
		// running is not taken.
		waitFor("a new image in the viewer", () -> shown() != null && shown() != before && PreviewFilterWorker.filterDone
				&& IntegrationController.previewFilterWorker != null && IntegrationController.previewFilterWorker.isDone());
		AppFixture.flushEvents();
		return shown();
	}

	/** A user's click on row r of the frame table. */
	static void pressRow(int r) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The press lands 2 pixels inside the cell of column 3, so it hits row r and no
			// border.
			Rectangle cell = IntegrationController.frameTable.getCellRect(r, 3, true);
			// the table's own UI selects the row on a real press
			IntegrationController.frameTable.setRowSelectionInterval(r, r);
			IntegrationController.frameTable.dispatchEvent(new MouseEvent(IntegrationController.frameTable, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			IntegrationController.frameTable.dispatchEvent(new MouseEvent(IntegrationController.frameTable, MouseEvent.MOUSE_RELEASED,
					System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	// the viewer mode and the stretch preset the tests found, given back to the classes after them
	static int modeBefore, presetBefore;

	@BeforeAll
	static void openAndViewALight() throws Exception {
		File dir = AppFixture.start();
		// These are read before clearMemory and the first view can change them.
		modeBefore = AstroPixelProcessor.loadModeComboBox.getSelectedIndex();
		presetBefore = PreviewFilterWorker.stretchCombo.getSelectedIndex();
		AppFixture.clearMemory();
		File frame = TestFrames.writeFits16(new File(dir, "viewer-light.fits"), data, "EXPTIME", 60);
		openAndView(frame);
	}

	/** Leaves the program with the OpenGL viewer it started with, its viewer mode and stretch preset. */
	@AfterAll
	static void backToTheOpenGlViewer() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.loadModeComboBox.setSelectedIndex(modeBefore);
			PreviewFilterWorker.stretchCombo.setSelectedIndex(presetBefore);
		});
		if (!glActive()) {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.viewerModeButton.doClick());
			waitFor("the OpenGL viewer", ViewerTest::glActive);
		}
	}

	/** Opens one light frame with the lights button, in the viewer mode "image", and views it with a double click on its row. */
	static void openAndView(File frame) throws Exception {
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedIndex(0));
		AppFixture.chooseFiles(frame);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		waitFor("the frame row", () -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == 1
				&& IntegrationController.frameTable.getRowCount() == 1);
		BufferedImage before = shown();
		// a double click: the second press comes within the click interval of the first
		pressRow(0);
		Thread.sleep(150);
		pressRow(0);
		nextShown(before);
	}

	/**
	 * Views the frame of row r with a double click in viewer mode m and returns what the viewer
	 * shows; fails (and closes it) when a dialog came instead.
	 */
	static BufferedImage viewInMode(int m, int r) throws Exception {
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedIndex(m));
		// Column 2 of a frame row holds its File.
		File frame = (File) IntegrationController.frameRows[r][2];
		BufferedImage before = shown();
		try {
			pressRow(r);
			Thread.sleep(150);
			pressRow(r);
			// Waiting on the file first keeps nextShown from accepting an image of the frame shown
			// before.
			waitFor(frame.getName() + " in the viewer", () -> frame.equals(PreviewFilterWorker.imageFile));
			return nextShown(before);
		} finally {
			// A fail in this finally block replaces the returned image or an earlier exception.
			// The dialog is disposed first, so it does not stay open for later tests.
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window.isShowing() && window instanceof javax.swing.JDialog) {
					javax.swing.JTextArea area = AppFixture.find(window, javax.swing.JTextArea.class);
					SwingUtilities.invokeAndWait(window::dispose);
					fail("dialog: " + (area == null ? "" : area.getText()));
				}
			}
		}
	}

	/** Mean of band 0 over a square of radius r around (x, y) of the shown image. */
	static double mean(BufferedImage image, int x, int y, int r) {
		Raster raster = image.getRaster();
		double sum = 0;
		int n = 0;
		// r = 0 reads one pixel and r = 2 reads a 5 x 5 square of 25. The square must lie inside
		// the raster, since getSample throws outside it.
		for (int j = y - r; j <= y + r; j++) {
			for (int i = x - r; i <= x + r; i++) {
				sum += raster.getSample(i, j, 0);
				n++;
			}
		}
		return sum / n;
	}

	/** Mean of band 0 over the whole shown image. */
	static double mean(BufferedImage image) {
		// Only the W x H area from (0, 0) is read, so the image must be at least the frame's size.
		return java.util.Arrays.stream(image.getRaster().getSamples(0, 0, W, H, 0, (int[]) null)).average().getAsDouble();
	}

	/** The star at (20, 15) of the data is where the shown image has its brightest pixel. */
	static void assertStarsShown(BufferedImage image) {
		assertEquals(W, image.getWidth());
		assertEquals(H, image.getHeight());
		Raster raster = image.getRaster();
		int bx = 0, by = 0, best = -1;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// The strict > keeps the first of equal maxima in row order, the top left pixel of
				// a flat core.
				if (raster.getSample(x, y, 0) > best) {
					best = raster.getSample(x, y, 0);
					bx = x;
					by = y;
				}
			}
		}
		// the star's core is flat after the stretch: its brightest pixel lies within 2 pixels of the centre,
		// rows counted from the top or, as FITS stores them, from the bottom
		assertTrue(Math.abs(bx - 20) <= 2, "star x " + bx);
		// H - 1 - 15 = 32 is row 15 counted from the bottom.
		assertTrue(Math.abs(by - 15) <= 2 || Math.abs(by - (H - 1 - 15)) <= 2, "star y " + by);
		// The + 1 still demands a brighter star when the stretch takes the background to 0.
		assertTrue(mean(image, bx, by, 0) > 4 * mean(image, 5, 5, 2) + 1, "star brighter than the background");
	}

	@Test
	@Order(1)
	void frameShowsInTheOpenGlViewer() throws Exception {
		assertTrue(glActive(), "the OpenGL viewer is in use");
		assertEquals("openGL4", AstroPixelProcessor.rendererLabel.getText());
		assertTrue(IntegrationController.imageCanvas.isShowing());
		assertStarsShown(ImageCanvas.image);
		// the texture the canvas uploads has the frame's size
		assertEquals(W, readInt(IntegrationController.imageCanvas, "textureWidth"));
		assertEquals(H, readInt(IntegrationController.imageCanvas, "textureHeight"));
	}

	static int readInt(Object owner, String field) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses. setAccessible
		// lets a non-public field be read.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(owner);
	}

	@Test
	@Order(3)
	void frameShowsInTheCpuViewerAfterTheSwitch() throws Exception {
		BufferedImage before = ImagePanel.sourceImage;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.viewerModeButton.doClick());
		// The CPU viewer must have an image of its own, not the one it held before the switch.
		waitFor("the CPU viewer", () -> !AstroPixelProcessor.openGlViewerActive && ImagePanel.sourceImage != null && ImagePanel.sourceImage != before);
		nextShown(before);
		assertEquals("CPU", AstroPixelProcessor.rendererLabel.getText().trim());
		assertTrue(IntegrationController.imagePanel.isShowing());
		assertStarsShown(ImagePanel.sourceImage);
		assertFalse(AppFixture.changedOffEventThread("ImageLoadTask.load <"));
	}

	@Test
	@Order(4)
	void lowerBlackPointBrightensTheBackground() throws Exception {
		BufferedImage before = shown();
		double background = mean(before, 5, 5, 2);
		ControlPanel panel = PreviewFilterWorker.previewModel;
		int black = panel.blackRow.slider.getValue();
		SwingUtilities.invokeAndWait(() -> panel.blackRow.slider.setValue(black - 600));
		BufferedImage after = nextShown(before);
		assertTrue(mean(after, 5, 5, 2) > background, mean(after, 5, 5, 2) + " > " + background);
	}

	@Test
	@Order(5)
	void noStretchAndAutoStretchShowDifferentImages() throws Exception {
		BufferedImage before = shown();
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCombo.setSelectedIndex(0));
		BufferedImage plain = nextShown(before);
		double plainBackground = mean(plain, 5, 5, 2);
		// no stretch shows the 16-bit data as it is
		assertEquals(1000, plainBackground, 2);
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCombo.setSelectedIndex(1));
		BufferedImage stretched = nextShown(plain);
		assertNotEquals(plainBackground, mean(stretched, 5, 5, 2));
		assertStarsShown(stretched);
	}

	@Test
	@Order(6)
	void wheelZoomsTheCpuViewerAndScaleToFitFitsIt() throws Exception {
		// the auto stretch of the test before runs the filter once more: its image, shown after the wheel, would fit the view again
		for (BufferedImage last = null; last != shown() || !IntegrationController.previewFilterWorker.isDone(); Thread.sleep(1000)) {
			// The loop ends only when the shown image has stayed the same over a one-second pause
			// and the worker is done.
			last = shown();
		}
		// 1.0 is the zoom of the fitted view that the last image left in place.
		assertEquals(1.0, IntegrationController.zoomFactor);
		int fitWidth = ImagePanel.scaledWidth;
		double fit = ImagePanel.zoomFit;
		// the pointer is on the viewer when its wheel turns, wherever the screen put it before
		java.awt.Component panel = IntegrationController.imagePanel;
		// The entered event puts the pointer on the viewer before the wheel turns.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 20, 20, 0, false)));
		wheel(panel, -1);
		waitFor("the zoom", () -> IntegrationController.zoomFactor != 1.0 && IntegrationController.zoomIdle);
		// zoomFactor is relative to the fitted scale, so the level the wheel aims at is divided by
		// fit. With fit 0.5 the wheel aims at 0.65, and the factor is the level nearest 0.65 over
		// 0.5.
		double zoom = nearestLevel(1.3 * fit) / fit;
		assertEquals(zoom, IntegrationController.zoomFactor, 1e-9);
		// The expected width is truncated by (int) in the same way, so it has to match exactly.
		assertEquals((int) (zoom * fitWidth), ImagePanel.scaledWidth);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.scaleToFitToggle.doClick());
		waitFor("the fit", () -> IntegrationController.zoomFactor == 1.0 && IntegrationController.zoomIdle);
		assertEquals(fitWidth, ImagePanel.scaledWidth);
	}

	@Test
	@Order(2)
	void wheelZoomsTheOpenGlViewer() throws Exception {
		double zoom = IntegrationController.zoomFactor;
		wheel(IntegrationController.imageCanvas, -1);
		waitFor("the zoom", () -> IntegrationController.zoomFactor > zoom && IntegrationController.zoomIdle);
		// one wheel step goes to the zoom level nearest to 1.3 times the scale
		assertEquals(nearestLevel(1.3 * zoom * ImageCanvas.baseScale), IntegrationController.zoomFactor * ImageCanvas.baseScale, 1e-9);
		fitBack(zoom);
	}

	/** Scale to fit, on and off again: the viewer goes back to the given zoom. */
	static void fitBack(double zoom) throws Exception {
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.scaleToFitToggle.doClick());
		// Exact equality holds only when fitting returns to the zoom the test started from.
		waitFor("the fit", () -> IntegrationController.zoomFactor == zoom && IntegrationController.zoomIdle);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.scaleToFitToggle.doClick());
	}

	@Test
	@Order(7)
	void histogramFollowsTheLogBox() throws Exception {
		// with the log box off the histogram counts every pixel of the shown frame once
		SwingUtilities.invokeAndWait(() -> IntegrationController.logCheckBox.doClick());
		waitFor("the linear histogram", () -> IntegrationController.histogramChart != null
				&& "count".equals(IntegrationController.histogramChart.getChart().getXYPlot().getRangeAxis().getLabel())
				&& total(IntegrationController.histogramChart.getChart().getXYPlot().getDataset()) == W * H);
		assertEquals(1, IntegrationController.histogramChart.getChart().getXYPlot().getDataset().getSeriesCount());
		SwingUtilities.invokeAndWait(() -> IntegrationController.logCheckBox.doClick());
		waitFor("the log histogram", () -> "log(count)".equals(IntegrationController.histogramChart.getChart().getXYPlot().getRangeAxis().getLabel()));
	}

	@Test
	@Order(8)
	void invertShowsTheBackgroundBrighterThanTheStar() throws Exception {
		BufferedImage before = shown();
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.invertCheck.doClick());
		BufferedImage inverted = nextShown(before);
		// Row H - 16 = 32 is row 15 counted from the bottom, for a frame shown bottom up.
		assertTrue(mean(inverted, 5, 5, 2) > mean(inverted, 20, 15, 0) || mean(inverted, 5, 5, 2) > mean(inverted, 20, H - 16, 0));
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.invertCheck.doClick());
		// Waiting for the image with invert off keeps its refilter from landing in the next test.
		nextShown(inverted);
	}

	@Test
	@Order(9)
	void helpButtonShowsTheInstructionsWithTheirImages() throws Exception {
		javax.swing.JButton help = null;
		for (javax.swing.JButton button : buttons(PreviewFilterWorker.previewModel, new java.util.ArrayList<>())) {
			help = "?".equals(button.getText()) ? button : help;
		}
		javax.swing.JButton helpButton = help;
		SwingUtilities.invokeAndWait(helpButton::doClick);
		java.util.function.Supplier<javax.swing.JFrame> window = () -> {
			for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
				if (frame.isShowing() && "Preview filter instructions".equals(frame.getTitle())) {
					return (javax.swing.JFrame) frame;
				}
			}
			return null;
		};
		waitFor("the instructions window", () -> window.get() != null);
		PreviewPanel panel = (PreviewPanel) window.get().getContentPane();
		java.util.Dictionary<?, ?> images = (java.util.Dictionary<?, ?>) panel.textPane.getDocument().getProperty("imageCache");
		// the nine M42 crops, the zoom buttons and the summary, all read from the class path
		assertEquals(11, images.size());
		for (java.util.Enumeration<?> e = images.elements(); e.hasMoreElements();) {
			// getWidth(null) is -1 while an image's size is unknown, so a positive width means it
			// has loaded.
			assertTrue(((java.awt.Image) e.nextElement()).getWidth(null) > 0);
		}
		SwingUtilities.invokeAndWait(() -> window.get().dispose());
	}

	@Test
	@Order(10)
	void higherGammaBrightensTheStars() throws Exception {
		BufferedImage before = shown();
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.previewModel.gammaSlider.setValue(1700));
		BufferedImage after = nextShown(before);
		assertTrue(mean(after) > mean(before), mean(after) + " > " + mean(before));
	}

	@Test
	@Order(11)
	void ddpOffShowsBlackWhiteAndGammaOnly() throws Exception {
		BufferedImage before = shown();
		ControlPanel panel = PreviewFilterWorker.previewModel;
		SwingUtilities.invokeAndWait(() -> panel.ddpCheck.doClick());
		BufferedImage levels = nextShown(before);
		double b = panel.getBlackPoint(), w = panel.getWhitePoint(), g = panel.getGammaValue();
		double expected = 0;
		for (float[] row : data) {
			for (float v : row) {
				// Each pixel is rounded as the 16-bit file stores it, placed between black b and
				// white w, clipped to 0..1, raised to 1/g and scaled to 65535, then averaged over
				// W * H. For b = 1000, w = 21000 and g = 2, the star value 6000 gives 0.25, then
				// 0.5, so 32767.5.
				expected += 65535 * Math.pow(Math.max(0, Math.min(1, (Math.round(v) - b) / (w - b))), 1 / g) / (W * H);
			}
		}
		assertEquals(expected, mean(levels), 1);
		SwingUtilities.invokeAndWait(() -> panel.ddpCheck.doClick());
		// Waiting here keeps the refilter with DDP back on out of the next test.
		nextShown(levels);
	}

	@Test
	@Order(12)
	void neutralizeEvensTheChannelBackgrounds() throws Exception {
		// an RGB frame whose sky differs in each channel
		float[][][] rgb = { TestFrames.withStars(W, H, 1000, 20, 15, 20000, 1.5), TestFrames.withStars(W, H, 1500, 20, 15, 20000, 1.5),
				TestFrames.withStars(W, H, 2000, 20, 15, 20000, 1.5) };
		File file = new File(AppFixture.start(), "viewer-rgb.fits");
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits()) {
			// A float[3][H][W] array is written as one cube of three planes, each of H rows of W.
			fits.addHDU(nom.tam.fits.Fits.makeHDU(rgb));
			fits.write(file);
		}
		AppFixture.clearMemory();
		openAndView(file);
		BufferedImage before = shown();
		// Bands 0 and 2 must differ here before neutralizing, coming from the skies of 1000 and
		// 2000.
		assertNotEquals(before.getRaster().getSample(5, 5, 0), before.getRaster().getSample(5, 5, 2));
		// the box is ticked while a refilter (as a slider settling starts one) is still running
		SwingUtilities.invokeAndWait(() -> {
			PreviewFilterWorker.queueFilter(false);
			PreviewFilterWorker.neutralizeCheck.doClick();
		});
		BufferedImage after = nextShown(before);
		// one sky in all channels, and the auto stretch worked out again on it keeps it dark
		for (int c = 0; c < 3; c++) {
			assertEquals(after.getRaster().getSample(5, 5, 0), after.getRaster().getSample(5, 5, c));
		}
		// 65535 / 4 = 16383: the neutral sky stays in the lowest quarter of the range.
		assertTrue(after.getRaster().getSample(5, 5, 0) < 65535 / 4);
		SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.neutralizeCheck.doClick());
		// Waiting here keeps the refilter with neutralize off out of the next test.
		nextShown(after);
	}

	@Test
	@Order(13)
	void colorsBoxSwitchesBetweenOneCurveAndACurveAChannel() throws Exception {
		java.util.function.IntSupplier curves = () -> IntegrationController.histogramChart.getChart().getXYPlot().getDataset().getSeriesCount();
		// The RGB frame of the test before is still loaded, which is what gives three curves.
		waitFor("a curve a channel", () -> curves.getAsInt() == 3);
		SwingUtilities.invokeAndWait(() -> IntegrationController.colorsCheckBox.doClick());
		waitFor("one curve of all channels", () -> curves.getAsInt() == 1);
		SwingUtilities.invokeAndWait(() -> IntegrationController.colorsCheckBox.doClick());
		waitFor("a curve a channel again", () -> curves.getAsInt() == 3);
	}

	/** The red multiplier of the white balance in 1) LOAD scales the red channel of the linear data a loader gives. */
	@Test
	@Order(14)
	void whiteBalanceRedMultiplierDoublesTheLinearRed() throws Exception {
		javax.swing.JSlider red = IntegrationController.whiteBalancePanel.redSlider;
		assertTrue(SwingUtilities.isDescendingFrom(red, AstroPixelProcessor.mainFrame), "the white balance is in the main window");
		float[][] sky = TestFrames.withStars(W, H, 1000, 20, 15, 2000, 1.5);
		File file = new File(AppFixture.start(), "viewer-grey.fits");
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits()) {
			fits.addHDU(nom.tam.fits.Fits.makeHDU(new float[][][] { sky, sky, sky }));
			fits.write(file);
		}
		AppFixture.clearMemory();
		openAndView(file);
		try {
			// 2000 against the 1000 restored below doubles red. The same sky in all three planes
			// means any red to green ratio other than 1 comes from the multiplier.
			SwingUtilities.invokeAndWait(() -> red.setValue(2000));
			// The frame is viewed again after the change. The test reads the linear data in
			// frame[1], not the returned image.
			viewInMode(1, 0);
			Raster linear = ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster();
			assertEquals(2.0, linear.getSampleDouble(5, 5, 0) / linear.getSampleDouble(5, 5, 1), 0.01);
			assertEquals(1.0, linear.getSampleDouble(5, 5, 2) / linear.getSampleDouble(5, 5, 1), 0.01);
		} finally {
			// The multiplier goes back to 1000 even on failure, so the frames of later tests load
			// unscaled.
			SwingUtilities.invokeAndWait(() -> red.setValue(1000));
		}
	}

	/** In the batch crop tool a rectangle dragged on the CPU viewer is drawn on the image while it is dragged, stays after the release and follows a typed corner. */
	@Test
	@Order(16)
	void dragDrawsTheCropRectangleOnTheImage() throws Exception {
		// The switch made by test 3 left the CPU viewer in use.
		assertTrue(!glActive(), "the CPU viewer is in use");
		BatchToolsTest.startOnFiles(AstroPixelProcessor.batchCropButton, TestFrames.writeFits16(new File(AppFixture.start(), "viewer-crop.fits"), data));
		java.awt.Dialog box = BatchToolsTest.waitFor(() -> BatchToolsTest.dialog("Batch crop tool"), "the crop window");
		try {
			dragOnTheImage(10, 8, 40, 30);
			BufferedImage screen = onScreen();
			assertTrue(greenAt(screen, 25, 8) && greenAt(screen, 40, 20), "the rectangle's top and right edges");
			releaseTheDrag();
			assertTrue(greenAt(onScreen(), 40, 20), "the right edge after the release");
			// the crop window's field "right" (labels, then the fields left, top, right, bottom)
			javax.swing.JTextField right = (javax.swing.JTextField) ((java.awt.Container) ((javax.swing.JDialog) box).getContentPane().getComponent(1)).getComponent(6);
			SwingUtilities.invokeAndWait(() -> right.setText(""));
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> right.setText("50"));
			BatchToolsTest.waitFor(() -> IntegrationController.selRight == 50, "the typed right corner");
			assertTrue(greenAt(onScreen(), 50, 20), "the right edge at the typed corner");
		} finally {
			releaseTheDrag();
			BatchToolsTest.click(BatchToolsTest.button(box, "CANCEL"));
			BatchToolsTest.waitFor(() -> !box.isShowing(), "the crop window closed");
		}
	}

	/** Where the image pixel (x, y) of the W x H frame fitted in the viewer is, in the viewer's own pixels. */
	static java.awt.Point inViewer(java.awt.Dimension viewer, int x, int y) {
		double s = Math.min(viewer.width / (double) W, viewer.height / (double) H);
		// The frame is scaled by the smaller of the two ratios and centred, leaving bars on the
		// other axis. In a 640 x 400 viewer s = min(10, 8.33) = 8.33, so the image is 533 wide
		// starting at x 53, and pixel (20, 15) lands at (220, 125).
		return new java.awt.Point((int) ((viewer.width - W * s) / 2 + x * s), (int) ((viewer.height - H * s) / 2 + y * s));
	}

	static java.awt.Point dragEnd;

	/** Presses on the image pixel (x0, y0) of the viewer in use and drags to (x1, y1), once its selection handler is on. */
	static void dragOnTheImage(int x0, int y0, int x1, int y1) throws Exception {
		java.awt.Component viewer = glActive() ? IntegrationController.imageCanvas : IntegrationController.imagePanel;
		java.awt.Point from = inViewer(viewer.getSize(), x0, y0);
		dragEnd = inViewer(viewer.getSize(), x1, y1);
		// Events dispatched before the handler is added would reach no selection code.
		BatchToolsTest.waitFor(() -> java.util.Arrays.asList(viewer.getMouseListeners()).contains(IntegrationController.imageMouseHandler), "the selection handler");
		FrameListToolsTest.mouse(viewer, MouseEvent.MOUSE_PRESSED, from.x, from.y);
		FrameListToolsTest.mouse(viewer, MouseEvent.MOUSE_DRAGGED, dragEnd.x, dragEnd.y);
	}

	static void releaseTheDrag() throws Exception {
		FrameListToolsTest.mouse(glActive() ? IntegrationController.imageCanvas : IntegrationController.imagePanel, MouseEvent.MOUSE_RELEASED, dragEnd.x, dragEnd.y);
	}

	/** What the viewer in use shows on the screen, with its window in front. */
	static BufferedImage onScreen() throws Exception {
		java.awt.Component viewer = glActive() ? IntegrationController.imageCanvas : IntegrationController.imagePanel;
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(viewer).toFront());
		// The pause gives the window time to come to the front and repaint before the capture.
		Thread.sleep(500);
		return new java.awt.Robot().createScreenCapture(new Rectangle(viewer.getLocationOnScreen(), viewer.getSize()));
	}

	/** Whether the overlays' green is on the screen within 3 pixels of the image pixel (x, y); the image itself is grey. */
	static boolean greenAt(BufferedImage screen, int x, int y) {
		java.awt.Point p = inViewer(new java.awt.Dimension(screen.getWidth(), screen.getHeight()), x, y);
		for (int j = p.y - 3; j <= p.y + 3; j++) {
			for (int i = p.x - 3; i <= p.x + 3; i++) {
				int rgb = screen.getRGB(i, j);
				// Bits 8 to 15 hold green, bits 16 to 23 red and bits 0 to 7 blue. A grey pixel
				// has all three equal, so it never passes this test.
				if ((rgb >> 8 & 255) > 200 && (rgb >> 16 & 255) < 60 && (rgb & 255) < 60) {
					return true;
				}
			}
		}
		return false;
	}

	/** With a master bias and two lights loaded, a light viewed in the mode "calibrated" shows with the bias taken off. */
	@Test
	@Order(17)
	void calibratedModeShowsALightWithTheMasterBiasLoaded() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File light = TestFrames.writeFits16(new File(dir, "viewer-light0.fits"), data, "EXPTIME", 60);
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, light, TestFrames.writeFits16(new File(dir, "viewer-light1.fits"), data, "EXPTIME", 60));
		LoadFramesTest.load(AstroPixelProcessor.loadMasterBiasButton, TestFrames.writeFits16(new File(dir, "viewer-bias.fits"), TestFrames.withStars(W, H, 400), "EXPTIME", 0.001));
		BufferedImage image = viewInMode(2, LoadFramesTest.rowOf(light));
		assertStarsShown(image);
		// the linear data under the view: the background of 1000 less the bias of 400
		assertEquals(600, ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster().getSample(5, 5, 0), 1);
	}

	/** The PROTECT slider counts tenths of a percent: its label reads the percent the filter uses. */
	@Test
	@Order(15)
	void protectLabelReadsThePercentTheFilterUses() throws Exception {
		ControlPanel panel = PreviewFilterWorker.previewModel;
		BufferedImage before = shown();
		SwingUtilities.invokeAndWait(() -> panel.protectSlider.setValue(75));
		nextShown(before);
		assertEquals(7.5, panel.getProtect());
		assertTrue(StarAnalysisTest.findAll(panel, javax.swing.JLabel.class).stream().anyMatch(l -> "PROTECT:7.5%".equals(l.getText())), "PROTECT label");
	}

	static java.util.List<javax.swing.JButton> buttons(java.awt.Container container, java.util.List<javax.swing.JButton> found) {
		for (java.awt.Component child : container.getComponents()) {
			if (child instanceof javax.swing.JButton) {
				found.add((javax.swing.JButton) child);
			} else if (child instanceof java.awt.Container) {
				buttons((java.awt.Container) child, found);
			}
		}
		return found;
	}

	/**
	 * Only series 0 is summed, the single curve that the linear histogram has.
	 */
	static double total(XYDataset counts) {
		double total = 0;
		for (int i = 0; i < counts.getItemCount(0); i++) {
			total += counts.getYValue(0, i);
		}
		return total;
	}

	/** The zoom level nearest to a scale, by relative distance as both viewers pick it. */
	static double nearestLevel(double scale) {
		double nearest = AstroPixelProcessor.zoomLevels[0];
		for (double level : AstroPixelProcessor.zoomLevels) {
			// The distance is relative: for a scale of 1.5, level 2 (0.25 off) beats level 1 (0.5
			// off). On a tie the strict < keeps the earlier level.
			nearest = Math.abs(scale / level - 1) < Math.abs(scale / nearest - 1) ? level : nearest;
		}
		return nearest;
	}

	static void wheel(java.awt.Component viewer, int rotation) throws Exception {
		// A rotation of -1 is one unit away from the user, which the tests expect to zoom in.
		SwingUtilities.invokeAndWait(() -> viewer.dispatchEvent(new MouseWheelEvent(viewer, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 20, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
	}
}
