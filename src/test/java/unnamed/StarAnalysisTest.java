/*
 * Drives the application's star analysis end to end on synthetic 128 by 96 FITS lights whose
 * Gaussian stars sit at known places with known widths. Each test starts the application, writes
 * lights, loads them with the lights button and presses the analyse button on the Swing event
 * thread. It then polls the shared static state of IntegrationController and ProcessingFlags until
 * rows, flags or charts appear. Assertions read the frame table's row arrays, where column 2 holds
 * the File, column 6 the star count and column 9 the FWHM text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/** 3) ANALYSE STARS: star detection and analysis of lights with Gaussian stars at known places. */
class StarAnalysisTest {

	/** count lights named name-f with this many stars, each light f shifted by (f, f/2) pixels and scaled by scale^f. */
	static File writeLights(File dir, String name, int stars, double sigma, double background, int count, int first) throws Exception {
		// Only the first file is returned; callers in this class pass count 1.
		File[] files = new File[count];
		for (int f = first; f < first + count; f++) {
			List<Double> list = new ArrayList<>();
			for (int s = 0; s < stars; s++) {
				// Stars lie on a grid five wide with 22 pixel spacing, shifted by f in x. For
				// example, s = 7 and f = 0 gives x = 12 + 2 * 22 = 56.
				list.add(12.0 + (s % 5) * 22 + f);
				// Rows follow every five stars, so s = 7 gives y = 34 + f/2. Fifteen stars reach y
				// = 56 and x = 100, inside the 128 by 96 frame.
				list.add(12.0 + (s / 5) * 22 + f * 0.5);
				list.add(8000.0 + 500 * s);
				list.add(sigma);
			}
			// The flat array carries four values per star: x, y, amplitude (8000 + 500 per index)
			// and sigma.
			double[] arr = list.stream().mapToDouble(Double::doubleValue).toArray();
			float[][] data = TestFrames.withStars(128, 96, (float) background, arr);
			// Seeding with the frame index keeps the noise, with a standard deviation of 10,
			// repeatable from run to run.
			addNoise(data, f);
			files[f - first] = TestFrames.writeFits16(new File(dir, name + ".fits"), data, "IMAGETYP", "Light Frame", "EXPTIME", 60.0);
		}
		return files[0];
	}

	static void addNoise(float[][] data, long seed) {
		java.util.Random random = new java.util.Random(seed);
		for (float[] row : data) {
			for (int x = 0; x < row.length; x++) {
				row[x] += (float) (random.nextGaussian() * 10);
			}
		}
	}

	static void loadLights(File... files) throws Exception {
		AppFixture.chooseFiles(files);
		// The click runs on the event thread, and invokeAndWait returns only after the click
		// handler has returned.
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		// Loading is complete once the table holds one row per chosen file, or the wait fails
		// after 60 seconds.
		waitFor(() -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == files.length, 60);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitFor(Condition condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.met()) {
			// The state is printed before the failing assertion, so the log shows what the
			// application was doing when time ran out.
			if (System.currentTimeMillis() > end) {
				dump();
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// The condition is polled every 100 ms until it holds or the deadline passes.
			Thread.sleep(100);
		}
	}

	/** On a timeout: the console, the dialogs' texts and the program's threads, for the test log. */
	static void dump() {
		dumpState();
	}

	static void dumpState() {
		if (AstroPixelProcessor.consolePanel.textArea != null) {
			System.out.println("CONSOLE:\n" + AstroPixelProcessor.consolePanel.textArea.getText());
		}
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (w.isShowing()) {
				System.out.println("WINDOW " + w.getClass() + " " + w.getName());
				for (javax.swing.JTextArea t : findAll(w, javax.swing.JTextArea.class)) {
					System.out.println("  TEXT " + t.getText());
				}
				for (javax.swing.JLabel t : findAll(w, javax.swing.JLabel.class)) {
					System.out.println("  LABEL " + t.getText());
				}
			}
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder b = new StringBuilder("THREAD " + e.getKey().getName());
			for (StackTraceElement el : e.getValue()) {
				// Only frames from these package prefixes are kept, so each thread prints just the
				// application's own calls.
				if (el.getClassName().startsWith("unnamed") || el.getClassName().startsWith("com.dal")) {
					b.append("\n   ").append(el);
				}
			}
			System.out.println(b);
		}
	}

	/**
	 * Searches depth first through every nested container, but never tests c itself against the
	 * type.
	 */
	static <T> List<T> findAll(java.awt.Container c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof java.awt.Container) {
				out.addAll(findAll((java.awt.Container) child, type));
			}
		}
		return out;
	}

	/** Loads the lights with the lights button and runs 3) ANALYSE STARS until the table shows " STAR". */
	static void analyse(File... lights) throws Exception {
		loadLights(lights);
		// Clearing the flag first stops a true value left by an earlier analysis from ending the
		// wait at once.
		ProcessingFlags.starAnalysisFinished = false;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.analyseStarsButton.doClick());
		// The flag alone is not enough: the wait also needs the first row's column 1 text to show
		// " STAR".
		waitFor(() -> ProcessingFlags.starAnalysisFinished && IntegrationController.frameRows != null
				&& String.valueOf(IntegrationController.frameRows[0][1]).contains(" STAR"), 60);
		AppFixture.flushEvents();
	}

	static Object[] row(File file) {
		for (Object[] row : IntegrationController.frameRows) {
			// Rows are matched by File equality on column 2, because analysis and sorting can
			// change the row order.
			if (file.equals(row[2])) {
				return row;
			}
		}
		throw new AssertionError("no row for " + file);
	}

	static File light(File dir, String name, int stars, double sigma) throws Exception {
		// One frame with background 1000 and first index 0, so the stars are unshifted and the
		// noise seed is 0.
		return writeLights(dir, name, stars, sigma, 1000, 1, 0);
	}

	@Test
	void analyseStarsFillsStarCountsAndFwhm() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File few = light(dir, "a-few", 8, 2.0), many = light(dir, "b-many", 15, 2.0), wide = light(dir, "c-sharp", 11, 1.5);
		analyse(few, many, wide);
		// Star counts come back as strings in column 6 and must equal the number of stars drawn.
		assertEquals("8", row(few)[6]);
		assertEquals("15", row(many)[6]);
		assertEquals("11", row(wide)[6]);
		// FWHM = 2.3548 sigma in x and y, then the normalised ratio
		assertFwhm(2.0 * 2.3548, row(few)[9]);
		assertFwhm(2.0 * 2.3548, row(many)[9]);
		assertFwhm(1.5 * 2.3548, row(wide)[9]);
		for (File f : new File[] { few, many, wide }) {
			assertTrue(((String) row(f)[1]).contains(" STAR"), (String) row(f)[1]);
		}
		assertNotNull(IntegrationController.referenceFrame);
		// The reference frame must be b-many, the light with 15 stars against 8 and 11.
		assertEquals(many, IntegrationController.referenceFrame, "the light with the most stars");
		assertTrue(!ProcessingFlags.analysisFailed);
	}

	static void assertFwhm(double expected, Object cell) {
		// The cell is split on single spaces; its first two numbers are the x and y FWHM.
		String[] parts = ((String) cell).trim().split(" ");
		// The tolerance is 5% of the expected value; for sigma 2, 4.7096 is accepted from about
		// 4.47 to 4.95.
		assertEquals(expected, Double.parseDouble(parts[0]), 0.05 * expected, (String) cell);
		assertEquals(expected, Double.parseDouble(parts[1]), 0.05 * expected, (String) cell);
	}

	/** A user's press on the frame table (left or right button) at this row. */
	static void press(int row, boolean right) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The press lands 2 pixels inside the column 2 cell of that row, after the row has
			// been selected.
			java.awt.Rectangle cell = IntegrationController.frameTable.getCellRect(row, 2, true);
			IntegrationController.frameTable.setRowSelectionInterval(row, row);
			IntegrationController.frameTable.dispatchEvent(new java.awt.event.MouseEvent(IntegrationController.frameTable,
					java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					right ? java.awt.event.InputEvent.BUTTON3_DOWN_MASK : java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
					cell.x + 2, cell.y + 2, 1, right, right ? java.awt.event.MouseEvent.BUTTON3 : java.awt.event.MouseEvent.BUTTON1));
		});
		// The pause gives any work the press schedules time to start.
		Thread.sleep(100);
	}

	static int index(File file) {
		for (int i = 0; i < IntegrationController.frameRows.length; i++) {
			if (file.equals(IntegrationController.frameRows[i][2])) {
				return i;
			}
		}
		// Returns -1 when no row holds the file.
		return -1;
	}

	@Test
	void doubleClickInStarMapModeShowsTheStarMapWithReportAndCharts() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File many = light(dir, "map-many", 15, 2.0), few = light(dir, "map-few", 9, 2.0);
		analyse(many, few);
		AppFixture.defaultLayout();
		// Clearing the chart lets the wait below see the chart made for this double click rather
		// than an older one.
		IntegrationController.bottomChart = null;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedIndex(5));
		// Index 5 of the mode box must switch the controller into star map mode.
		assertEquals("star map", IntegrationController.currentMode);
		int r = index(many);
		// The two presses on the same row stand for the double click.
		press(r, false);
		press(r, false);
		waitFor(() -> IntegrationController.bottomChart != null && IntegrationController.histogramChart != null, 60);
		AppFixture.flushEvents();
		javax.swing.JTextArea report = AppFixture.find(IntegrationController.statusPanel, javax.swing.JTextArea.class);
		assertTrue(report.getText().startsWith("Number of stars: 15"), report.getText());
		assertNotNull(IntegrationController.bottomChart.getChart());
		// the PSF charts under the report show whole, at a readable size, once the panel is laid out
		for (org.jfree.chart.ChartPanel chart : new org.jfree.chart.ChartPanel[] { IntegrationController.histogramChart, IntegrationController.bottomChart }) {
			waitFor(() -> {
				// A one-element array carries the result out of the event-thread lambda.
				boolean[] whole = new boolean[1];
				// A chart counts as whole when it is shown, at least 200 by 200, and its visible
				// rectangle is not clipped.
				SwingUtilities.invokeAndWait(() -> whole[0] = chart.isShowing() && chart.getWidth() >= 200 && chart.getHeight() >= 200
						&& chart.getVisibleRect().getSize().equals(chart.getSize()));
				return whole[0];
			}, 30);
		}
		// The image to wait for depends on whether the OpenGL viewer is in use. The star map must
		// keep the light's 128 by 96 size.
		waitFor(() -> (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive ? ImageCanvas.image : ImagePanel.sourceImage) != null, 30);
		java.awt.image.BufferedImage map = AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive ? ImageCanvas.image : ImagePanel.sourceImage;
		assertEquals(128, map.getWidth());
		assertEquals(96, map.getHeight());
		// The mode box is set back to index 3 after the star map checks.
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedIndex(3));
	}

	static void sortFromMenu(String item) throws Exception {
		// The array reference is kept so that the wait below can detect the replacement array that
		// a sort installs.
		Object[][] before = IntegrationController.frameRows;
		// A right press on row 0 opens the table's popup menu, which is found through the menu
		// selection path.
		press(0, true);
		javax.swing.JPopupMenu[] menu = new javax.swing.JPopupMenu[1];
		waitFor(() -> {
			for (javax.swing.MenuElement e : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()) {
				if (e instanceof javax.swing.JPopupMenu) {
					menu[0] = (javax.swing.JPopupMenu) e;
				}
			}
			return menu[0] != null;
		}, 10);
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Component c : menu[0].getComponents()) {
				if (c instanceof javax.swing.JMenuItem && item.equals(((javax.swing.JMenuItem) c).getText())) {
					// The menu is hidden before the item's click runs.
					menu[0].setVisible(false);
					((javax.swing.JMenuItem) c).doClick();
				}
			}
		});
		// A sort is done once frameRows is a new array and FrameListPanel's counter reads zero.
		waitFor(() -> IntegrationController.frameRows != before && FrameListPanel.getCounter() == 0, 30);
		AppFixture.flushEvents();
	}

	@Test
	void sortOnStarDensityAndStarShape() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		// density: 7 < 10 < 14 stars; shape (FWHM ratio): sharpest stars are the smallest
		File sparse = light(dir, "sort-a", 7, 1.6), dense = light(dir, "sort-b", 14, 2.4), middle = light(dir, "sort-c", 10, 2.0);
		analyse(sparse, dense, middle);
		// With reverse sorting off, density order puts the most stars first: 14, 10, then 7.
		AstroPixelProcessor.reverseSortBox.setSelected(false);
		sortFromMenu("sort on star density");
		// The frame list box must show the fifth sort option after the density sort.
		assertEquals(AstroPixelProcessor.sortOptions[4], AstroPixelProcessor.frameListComboBox.getSelectedItem());
		assertEquals(java.util.Arrays.asList(dense, middle, sparse), order());
		sortFromMenu("sort on star shape");
		// the normalised FWHM ratio (third value of "star shape") falls as the stars widen: highest first
		assertEquals(java.util.Arrays.asList(sparse, middle, dense), order());
	}

	static List<File> order() {
		List<File> files = new ArrayList<>();
		for (Object[] r : IntegrationController.frameRows) {
			files.add((File) r[2]);
		}
		return files;
	}

	/** The flattened luminance the star map is cut from reaches the frame's edges; none of an earlier frame's is left. */
	@Test
	void theFlattenedLuminanceCoversTheBorderRowsAndColumns() throws Exception {
		AppFixture.start();
		int w = 40, h = 40;
		// The source is flat at 1000 and the model is filled with -1, across a 40 by 40 frame.
		float[] source = new float[w * h], blurred = new float[w * h], model = new float[w * h];
		java.util.Arrays.fill(source, 1000f);
		java.util.Arrays.fill(model, -1f);
		FlatLuminanceWorker flat = new FlatLuminanceWorker(source, blurred, model, w, h, 65535f);
		IntegrationController.flatExecutor.submit(flat);
		// get waits for the submitted worker and returns its flattened luminance.
		float[] flattened = flat.get();
		for (int i = 0; i < w * h; i++) {
			// Every pixel, border rows and columns included, must flatten to 0 within 0.01. The
			// message gives x = i % w and y = i / w, so i = 41 is (1, 1).
			assertEquals(0f, flattened[i], 1e-2, "at " + (i % w) + ", " + (i / w));
		}
	}

	@Test
	void aLightWithoutStarsIsMarkedFailedWithAWarning() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File good = light(dir, "fail-good", 12, 2.0);
		// No star array is passed, so this frame holds only background and noise.
		float[][] empty = TestFrames.withStars(128, 96, 1000);
		addNoise(empty, 3);
		File blank = TestFrames.writeFits16(new File(dir, "fail-blank.fits"), empty, "IMAGETYP", "Light Frame", "EXPTIME", 60.0);
		loadLights(good, blank);
		// The helper thread that answers the warning dialog starts before the analysis, so the
		// modal dialog cannot block the test.
		Thread answer = AppFixture.clickInDialog("OK");
		ProcessingFlags.starAnalysisFinished = false;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.analyseStarsButton.doClick());
		waitFor(() -> ProcessingFlags.starAnalysisFinished, 60);
		// The join waits at most 10 seconds for the dialog answer.
		answer.join(10000);
		assertTrue(ProcessingFlags.analysisFailed);
		// The starless light's count cell shows the failure text, while the good light still
		// reports its 12 stars.
		assertEquals("star analysis failed", row(blank)[6]);
		assertEquals("12", row(good)[6]);
	}
}
