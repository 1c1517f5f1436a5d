package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/** 4) REGISTER: lights with one star field shifted and rotated by known amounts. */
class RegistrationTest {
	static final int W = 160, H = 120, STARS = 40;
	// per frame: shift x, shift y, rotation in degrees about the centre
	static final double[][] MOTION = { { 0, 0, 0 }, { 6.5, -4.25, 0 }, { -3, 5, 2.0 } };

	/**
	 * Seeded with 7, so every call returns the same field, and the checks can recompute it after
	 * the lights are written. Each star is x, y and a peak brightness from 3000 to 17000, below
	 * the comet's 30000.
	 */
	static double[][] field() {
		Random random = new Random(7);
		double[][] stars = new double[STARS][];
		for (int s = 0; s < STARS; s++) {
			boolean close;
			double x, y;
			do {
				// The 14 px margin keeps every star inside the frame after the largest shift and
				// the 2° turn. For example, a star at x = 146 shifted by 6.5 lands at 152.5, still
				// below W = 160.
				x = 14 + random.nextDouble() * (W - 28);
				y = 14 + random.nextDouble() * (H - 28);
				close = false;
				for (int t = 0; t < s; t++) {
					// Stars at least 9 px apart keep each 7x7 centroid box clear of its
					// neighbours. A position that is too close is redrawn.
					close |= Math.hypot(stars[t][0] - x, stars[t][1] - y) < 9;
				}
			} while (close);
			stars[s] = new double[] { x, y, 3000 + 14000 * random.nextDouble() };
		}
		return stars;
	}

	/** Position of a field star in frame f. */
	static double[] moved(double x, double y, int f) {
		// The rotation centre is the middle of the pixel grid, (79.5, 59.5) for 160x120. The point
		// is turned first, then shifted.
		double a = Math.toRadians(MOTION[f][2]), cx = (W - 1) / 2.0, cy = (H - 1) / 2.0;
		return new double[] { cx + Math.cos(a) * (x - cx) - Math.sin(a) * (y - cy) + MOTION[f][0],
				cy + Math.sin(a) * (x - cx) + Math.cos(a) * (y - cy) + MOTION[f][1] };
	}

	/** The lights; with comets, frame f also shows a comet brighter than the stars at pixel comets[f]. */
	static File[] writeLights(File dir, String prefix, int[]... comets) throws Exception {
		double[][] field = field();
		File[] files = new File[MOTION.length];
		for (int f = 0; f < MOTION.length; f++) {
			// There are four values per source, as filled below. With comets, one extra source
			// follows the stars, so comets needs one entry per frame.
			double[] spec = new double[STARS * 4 + Math.min(comets.length, 1) * 4];
			if (comets.length > 0) {
				System.arraycopy(new double[] { comets[f][0], comets[f][1], 30000, 2 }, 0, spec, STARS * 4, 4);
			}
			for (int s = 0; s < STARS; s++) {
				double[] p = moved(field[s][0], field[s][1], f);
				spec[4 * s] = p[0];
				spec[4 * s + 1] = p[1];
				spec[4 * s + 2] = field[s][2];
				spec[4 * s + 3] = 1.6;
			}
			float[][] data = TestFrames.withStars(W, H, 1000, spec);
			// The noise is seeded by the frame index: the frames differ from each other, but
			// reruns repeat. It has sigma 8 on a background of 1000.
			Random noise = new Random(f);
			for (float[] row : data) {
				for (int x = 0; x < row.length; x++) {
					row[x] += (float) (noise.nextGaussian() * 8);
				}
			}
			files[f] = TestFrames.writeFits16(new File(dir, prefix + f + ".fits"), data, "IMAGETYP", "Light Frame", "EXPTIME", 60.0);
		}
		return files;
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitFor(Condition condition, int seconds) throws Exception {
		// The multiplication is done in long, so a large timeout cannot overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.met()) {
			// The timeout is checked only after a failed condition, so the condition is always
			// tried at least once.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Starts the program, lets the last test's jobs end (a frame list refresh still running would
	 * put its rows back after the clear) and clears the frame list.
	 */
	static File startClean() throws Exception {
		File dir = AppFixture.start();
		// The second settle waits out the refresh that the clear itself starts.
		settle();
		AppFixture.clearMemory();
		settle();
		return dir;
	}

	/** Waits until no frame list refresh is queued or running and the viewer is idle. */
	static void settle() throws Exception {
		waitFor(() -> IntegrationController.singleTaskPool.getQueue().isEmpty() && IntegrationController.singleTaskPool.getActiveCount() == 0
				&& !FrameDetailsUpdater.updating && FrameListPanel.visible && FrameListPanel.getCounter() == 0
				&& !IntegrationController.processingRunning, 60);
		AppFixture.flushEvents();
	}

	static void loadLights(File... files) throws Exception {
		AppFixture.chooseFiles(files);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		// Column 2 holds the frame's File. Requiring a file of this load in row 0 keeps rows left
		// from an earlier test from passing the check.
		waitFor(() -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == files.length
				&& java.util.Arrays.asList(files).contains(IntegrationController.frameRows[0][2]), 60);
		settle();
	}

	/** Clicks "start registration" (which first runs the star analysis) and waits for the table. */
	static void register() throws Exception {
		waitFor(() -> !IntegrationController.processingRunning, 60);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registerButton.doClick());
		// Registration shows its table in mosaic mode, so that flag, together with the job ending,
		// marks completion.
		waitFor(() -> RegistrationPanel.mosaicMode && !IntegrationController.processingRunning, 90);
		// the frame list marks registered lights " REG" once its updater has run
		waitFor(() -> ((String) IntegrationController.frameRows[0][1]).contains(" REG"), 30);
		AppFixture.flushEvents();
	}

	static int row(String name) {
		for (int i = 0; i < IntegrationController.frameRows.length; i++) {
			if (((File) IntegrationController.frameRows[i][2]).getName().equals(name)) {
				return i;
			}
		}
		// An unknown name gives -1, and callers that index with it then throw.
		return -1;
	}

	/** Index in lights of the frame registration took as its reference. */
	static int referenceIndex(File[] lights) {
		for (int f = 0; f < lights.length; f++) {
			// The reference frame's result carries this marker string instead of a fitted
			// transform.
			if ("referenceFrameString".equals(IntegrationController.registrationResults[row(lights[f].getName())][0][2])) {
				return f;
			}
		}
		return -1;
	}

	/** Asserts every light maps onto the reference's star positions, with a small RMS in the table. */
	static void assertRegistered(File[] lights, int ref) {
		double[][] field = field();
		for (int f = 0; f < lights.length; f++) {
			int r = row(lights[f].getName());
			assertTrue(((String) IntegrationController.frameRows[r][1]).contains(" REG"));
			// The reference maps onto itself, so only its REG mark is checked.
			if (f == ref) {
				continue;
			}
			Object[] result = IntegrationController.registrationResults[r][0];
			assertEquals(true, result[4]);
			// The homography maps frame f coordinates onto the reference's. Every star must land
			// within 0.1 px of its reference position.
			double[][] h = (double[][]) ((Object[]) result[8])[4];
			double[] mapped = new double[2];
			for (double[] star : field) {
				Homography.applyHomographyToPoint(h, moved(star[0], star[1], f), mapped);
				double[] expect = moved(star[0], star[1], ref);
				assertEquals(expect[0], mapped[0], 0.1);
				assertEquals(expect[1], mapped[1], 0.1);
			}
			// column 11 of the frame table holds the registration RMS
			double rms = Double.parseDouble(((String) IntegrationController.frameRows[r][11]).trim().replace(',', '.'));
			assertTrue(rms < 0.1, "RMS " + rms);
		}
	}

	@Test
	void registrationFindsTheKnownShiftsAndRotation() throws Exception {
		File dir = startClean();
		File[] lights = writeLights(dir, "reg");
		loadLights(lights);
		register();
		assertRegistered(lights, referenceIndex(lights));
	}

	@Test
	void withoutStarAnalysisTheLightsKeepTheirOwnGrid() throws Exception {
		File dir = startClean();
		File[] lights = writeLights(dir, "nostar");
		loadLights(lights);
		// Reset in finally so that later tests run with star analysis on.
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.skipStarAnalysisToggle.setSelected(true));
		try {
			register();
			for (File light : lights) {
				int r = row(light.getName());
				assertEquals("registration disabled", IntegrationController.frameRows[r][11]);
				Object[] transform = (Object[]) IntegrationController.registrationResults[r][0][8];
				assertEquals(AstroPixelProcessor.registrationModes[3], transform[14]);
				assertTrue(java.util.Arrays.deepEquals(MatrixOperations.identity(3), (double[][]) transform[4]));
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.skipStarAnalysisToggle.setSelected(false));
		}
	}

	@Test
	void chosenReferenceFrameIsTheReferenceOfTheNextRegistration() throws Exception {
		File dir = startClean();
		File[] lights = writeLights(dir, "ref");
		loadLights(lights);
		// Cleared before the click, so the wait below sees this run finish and not an earlier one.
		ProcessingFlags.starAnalysisFinished = false;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.analyseStarsButton.doClick());
		waitFor(() -> ProcessingFlags.starAnalysisFinished && String.valueOf(IntegrationController.frameRows[0][1]).contains(" STAR"), 60);
		settle();
		// This always picks a frame other than the current reference, so the test shows that the
		// choice changed it.
		int chosen = lights[2].equals(IntegrationController.referenceFrame) ? 1 : 2;
		// "set reference": yes, then the row picked in the frame list, then the confirmation
		AppFixture.clickInDialog("Yes");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.referenceFrameButton.doClick());
		// The program waits for a row pick once its listener sits on the table's selection model.
		waitFor(() -> java.util.Arrays.asList(((javax.swing.DefaultListSelectionModel) IntegrationController.tableSelectionModel)
				.getListSelectionListeners()).contains(IntegrationController.referenceFrameListener), 30);
		// The confirmation handler must be running before the row is selected, because the
		// selection opens it.
		Thread confirmation = AppFixture.clickInDialog("OK");
		int r = row(lights[chosen].getName());
		SwingUtilities.invokeLater(() -> IntegrationController.frameTable.setRowSelectionInterval(r, r));
		confirmation.join();
		// the confirmation closes, then the frame list is refreshed with the controls enabled again
		waitFor(() -> AstroPixelProcessor.registerButton.isEnabled(), 30);
		settle();
		assertEquals(lights[chosen], IntegrationController.referenceFrame);
		register();
		assertEquals(chosen, referenceIndex(lights));
		assertRegistered(lights, chosen);
	}

	@Test
	void setReferenceWithNoFramesGivesTheControlsBack() throws Exception {
		startClean();
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.referenceFrameButton.doClick());
		AppFixture.flushEvents();
		assertTrue(AstroPixelProcessor.loadLightsButton.isEnabled());
		assertTrue(AstroPixelProcessor.referenceFrameButton.isEnabled());
	}

	@Test
	void registeredModeShowsALightOnTheReferenceGrid() throws Exception {
		File dir = startClean();
		File[] lights = writeLights(dir, "view");
		loadLights(lights);
		register();
		// Saved, so the finally block puts back the user's viewer mode and stretch preset.
		int mode = AstroPixelProcessor.loadModeComboBox.getSelectedIndex(), preset = PreviewFilterWorker.stretchCombo.getSelectedIndex();
		try {
			SwingUtilities.invokeAndWait(() -> PreviewFilterWorker.stretchCombo.setSelectedIndex(0));
			// frames 0 and 1 differ by a shift of (6.5, -4.25): registered, their brightest star lies on one pixel
			java.awt.image.BufferedImage first = ViewerTest.viewInMode(3, row(lights[0].getName()));
			java.awt.image.BufferedImage second = ViewerTest.viewInMode(3, row(lights[1].getName()));
			// both on the composition of all frames, larger than one frame
			assertTrue(first.getWidth() > W && first.getWidth() == second.getWidth(), first.getWidth() + " " + second.getWidth());
			int[] a = brightest(first), b = brightest(second);
			// A tolerance of one pixel allows for rounding to the display grid.
			assertTrue(Math.abs(a[0] - b[0]) <= 1 && Math.abs(a[1] - b[1]) <= 1, a[0] + "," + a[1] + " vs " + b[0] + "," + b[1]);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.loadModeComboBox.setSelectedIndex(mode);
				PreviewFilterWorker.stretchCombo.setSelectedIndex(preset);
			});
		}
	}

	/**
	 * Only band 0 is read. On ties, the first pixel in row order wins.
	 */
	static int[] brightest(java.awt.image.BufferedImage image) {
		int[] best = { 0, 0, -1 };
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int v = image.getRaster().getSample(x, y, 0);
				if (v > best[2]) {
					best = new int[] { x, y, v };
				}
			}
		}
		return best;
	}

	/** Frame f position back on the field (inverse of moved). */
	static double[] unmoved(double x, double y, int f) {
		// This undoes the shift first, then rotates by the negative angle about the same centre.
		double a = Math.toRadians(-MOTION[f][2]), cx = (W - 1) / 2.0, cy = (H - 1) / 2.0;
		double dx = x - MOTION[f][0] - cx, dy = y - MOTION[f][1] - cy;
		return new double[] { cx + Math.cos(a) * dx - Math.sin(a) * dy, cy + Math.sin(a) * dx + Math.cos(a) * dy };
	}

	/** A button of the comet panel: confirm (M), cancel (E) or skip (T). */
	static void clickCometButton(javax.swing.JComponent button) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((javax.swing.AbstractButton) button).doClick());
	}

	/** Waits for the comet pick of the next frame and returns its index in lights. */
	static int nextPick(File[] lights) throws Exception {
		waitFor(() -> IntegrationController.cometMode && IntegrationController.frameTable.getSelectedRow() >= 0, 60);
		AppFixture.flushEvents();
		File selected = (File) IntegrationController.frameRows[IntegrationController.frameTable.getSelectedRow()][2];
		return java.util.Arrays.asList(lights).indexOf(selected);
	}

	/**
	 * Clicks frame pixel (x, y) of the picked frame in the viewer once the frame is shown there,
	 * again while the viewer was still between two images, until the click set the comet box on
	 * that pixel.
	 */
	static void clickComet(File frame, int x, int y) throws Exception {
		waitFor(() -> frame.equals(PreviewFilterWorker.imageFile), 30);
		waitFor(() -> {
			// Reset before every try, so true afterwards means this click set the box.
			IntegrationController.cometPending = false;
			SwingUtilities.invokeAndWait(() -> {
				java.awt.Component viewer;
				int sx, sy;
				if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
					viewer = IntegrationController.imageCanvas.canvas;
					double scale = ImageCanvas.baseScale * IntegrationController.zoomFactor;
					// The +0.5 aims at the pixel centre. The OpenGL path rounds the scaled
					// position. The panel path truncates it and centres an image smaller than the
					// viewport.
					sx = ImageCanvas.offsetX + (int) Math.round((x + 0.5) * scale);
					sy = ImageCanvas.offsetY + (int) Math.round((y + 0.5) * scale);
				} else {
					viewer = IntegrationController.imagePanel;
					double scale = ImagePanel.zoomFit * IntegrationController.zoomFactor;
					sx = Math.max(0, (ImagePanel.viewportWidth - ImagePanel.scaledWidth) / 2) + (int) ((x + 0.5) * scale);
					sy = Math.max(0, (ImagePanel.viewportHeight - ImagePanel.scaledHeight) / 2) + (int) ((y + 0.5) * scale);
				}
				// The entered and moved events come first. Only the click carries a click count of
				// 1.
				for (int id : new int[] { MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_CLICKED }) {
					viewer.dispatchEvent(new MouseEvent(viewer, id, System.currentTimeMillis(), 0, sx, sy,
							id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, MouseEvent.BUTTON1));
				}
			});
			// The box centre is the integer midpoint of its two corners.
			return IntegrationController.cometPending && (IntegrationController.prevX1 + IntegrationController.prevX2) / 2 == x
					&& (IntegrationController.prevY1 + IntegrationController.prevY2) / 2 == y;
		}, 20);
	}

	@Test
	void cometModeStoresTheConfirmedCometOffsetsAndSkipsFrames() throws Exception {
		File dir = startClean();
		// the comet moves 3 px right and 2 px down per frame over the star field
		int[][] comets = new int[MOTION.length][];
		for (int f = 0; f < comets.length; f++) {
			// The comet is at (60 + 3f, 50 + 2f) on the field, then carried by the frame's motion.
			// Frame 1 starts from (63, 52).
			double[] p = moved(60 + 3 * f, 50 + 2 * f, f);
			comets[f] = new int[] { (int) Math.round(p[0]), (int) Math.round(p[1]) };
		}
		File[] lights = writeLights(dir, "comet", comets);
		loadLights(lights);
		AppFixture.defaultLayout();
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(2));
		int viewerMode = AstroPixelProcessor.loadModeComboBox.getSelectedIndex();
		try {
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.registerButton.doClick());
			int skipped = -1;
			for (int k = 0; k < lights.length; k++) {
				int f = nextPick(lights);
				// The third pick is skipped, so its offset must stay unconfirmed.
				if (k == 2) {
					skipped = f;
					clickCometButton(AstroPixelProcessor.cometControlT);
				} else {
					// each pick a few pixels off the comet, in another direction per frame
					clickComet(lights[f], comets[f][0] + 2 - 2 * f, comets[f][1] + 2 * f - 1);
					assertTrue(IntegrationController.circleHighlight, "the viewers draw the comet box");
					// the viewer's header shows the comet buttons and the orientation button whole
					AppFixture.flushEvents();
					SwingUtilities.invokeAndWait(() -> {
						for (javax.swing.JComponent c : new javax.swing.JComponent[] { AstroPixelProcessor.cometControlM, AstroPixelProcessor.cometControlE,
								AstroPixelProcessor.cometControlT, AstroPixelProcessor.flipToggleBox }) {
							AppFixture.assertShownWhole(((javax.swing.AbstractButton) c).getText(), c);
						}
					});
					clickCometButton(AstroPixelProcessor.cometControlM);
					assertTrue(!IntegrationController.circleHighlight, "the confirmed comet box is gone");
				}
				int picked = f;
				// Each pick ends when comet mode ends or the selection moves to another frame.
				waitFor(() -> !IntegrationController.cometMode || nextPickDone(lights, picked), 30);
			}
			waitFor(() -> RegistrationPanel.mosaicMode && !IntegrationController.processingRunning, 60);
			AppFixture.flushEvents();
			// comet mode's viewer mode (linear data) is put back
			assertEquals(viewerMode, AstroPixelProcessor.loadModeComboBox.getSelectedIndex());
			int ref = referenceIndex(lights);
			for (int f = 0; f < lights.length; f++) {
				int r = row(lights[f].getName());
				// Per row r, the offset table holds dX, dY and whether the pick was confirmed.
				Object[][] offsets = (Object[][]) ((Object[]) IntegrationController.registrationResults[r][0][8])[15];
				if (f == skipped) {
					assertEquals(false, offsets[r][2]);
					continue;
				}
				assertEquals(true, offsets[r][2]);
				// The expected offset is the comet's reference position minus where the star
				// motion alone carries frame f's comet.
				double[] field = unmoved(comets[f][0], comets[f][1], f);
				double[] mapped = moved(field[0], field[1], ref);
				assertEquals(comets[ref][0] - mapped[0], (Double) offsets[r][0], 0.1);
				assertEquals(comets[ref][1] - mapped[1], (Double) offsets[r][1], 0.1);
				assertTrue(((String) IntegrationController.frameRows[r][11]).startsWith("Comet dX:"));
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0));
		}
	}

	static boolean nextPickDone(File[] lights, int picked) {
		int row = IntegrationController.frameTable.getSelectedRow();
		return row >= 0 && !lights[picked].equals(IntegrationController.frameRows[row][2]);
	}

	@Test
	void cancelCometStopsTheRegistration() throws Exception {
		File dir = startClean();
		File[] lights = writeLights(dir, "cancel");
		loadLights(lights);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(2));
		try {
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.registerButton.doClick());
			int f = nextPick(lights);
			clickComet(lights[f], 60, 50);
			clickCometButton(AstroPixelProcessor.cometControlE);
			assertTrue(!IntegrationController.circleHighlight, "the cancelled comet box is gone");
			waitFor(() -> RegistrationPanel.mosaicMode && !IntegrationController.processingRunning, 60);
			AppFixture.flushEvents();
			// Cancelling leaves no results and reports a failure.
			assertEquals(null, IntegrationController.registrationResults);
			assertTrue(RegistrationPanel.failureReported);
			for (Object[] r : IntegrationController.frameRows) {
				assertTrue(!String.valueOf(r[11]).startsWith("Comet"));
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0));
		}
	}

	@Test
	void savedRegisteredLightsLieOnTheReferenceGrid() throws Exception {
		File dir = startClean();
		File[] lights = writeLights(dir, "save");
		loadLights(lights);
		register();
		File out = new File(dir, "registered");
		out.mkdirs();
		// The chooser thread must be waiting before the modal chooser opens.
		Thread chooser = AppFixture.chooseFiles(out);
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.saveRegisteredDirectoryButton.doClick());
		chooser.join();
		AppFixture.flushEvents();
		assertEquals(out, RegisterSavePanel.saveDirectory);
		// the save dialog asks for the file format once: the default, 32-bit float FITS
		AppFixture.clickInDialog("OK");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.saveRegisteredButton.doClick());
		int ref = referenceIndex(lights);
		double[][] field = field();
		// the composition ("full") covers all frames: the reference sits at an offset in it
		double[][][] centres = new double[lights.length][][];
		for (int f = 0; f < lights.length; f++) {
			File saved = new File(out, "save" + f + "-reg.fits");
			waitFor(() -> saved.length() > 0, 60);
			// A non-empty file may still be being written, so the read waits briefly.
			Thread.sleep(500);
			float[][] data = readFits(saved);
			assertTrue(data[0].length >= W && data.length >= H);
			// The saved frame is the whole composition, so the reference grid sits at some
			// whole-pixel offset inside it.
			int[] offset = findOffset(data, field, ref);
			centres[f] = new double[STARS][];
			int found = 0;
			for (int s = 0; s < STARS; s++) {
				double[] p = moved(field[s][0], field[s][1], ref);
				centres[f][s] = centroid(data, p[0] + offset[0], p[1] + offset[1]);
				if (centres[f][s] != null) {
					// Subtracting the reference position leaves the composition offset plus any
					// registration error.
					centres[f][s][0] -= p[0];
					centres[f][s][1] -= p[1];
					found++;
				}
			}
			// More than half the 40 stars must be found. Boxes touching the NaN area outside a
			// frame give null.
			assertTrue(found > STARS / 2, saved.getName());
		}
		// every star sits at its reference position plus one common composition offset
		double[] shift = new double[2];
		int n = 0;
		for (double[] c : centres[ref]) {
			if (c != null) {
				shift[0] += c[0];
				shift[1] += c[1];
				n++;
			}
		}
		for (int f = 0; f < lights.length; f++) {
			for (double[] c : centres[f]) {
				if (c != null) {
					// Each star must match the mean offset of the reference's stars within 0.25
					// px.
					assertEquals(shift[0] / n, c[0], 0.25, "frame " + f);
					assertEquals(shift[1] / n, c[1], 0.25, "frame " + f);
				}
			}
		}
		// the job ends by adding the registered lights to the frame list
		waitFor(() -> IntegrationController.frameRows.length == 2 * lights.length, 60);
		settle();
	}

	/** The whole-pixel shift that puts the most star light on the reference's star positions. */
	static int[] findOffset(float[][] data, double[][] field, int ref) {
		int[] best = null;
		// Any first placement beats -MAX_VALUE. The size check above ensures at least one
		// placement exists.
		double bestSum = -Double.MAX_VALUE;
		// Every whole-pixel placement of a frame inside the composition is tried. The star margin
		// keeps the indices in range.
		for (int oy = 0; oy <= data.length - H; oy++) {
			for (int ox = 0; ox <= data[0].length - W; ox++) {
				double sum = 0;
				for (double[] star : field) {
					double[] p = moved(star[0], star[1], ref);
					float v = data[(int) Math.round(p[1]) + oy][(int) Math.round(p[0]) + ox];
					// NaN marks pixels with no data and counts as zero.
					sum += Float.isNaN(v) ? 0 : v;
				}
				if (sum > bestSum) {
					bestSum = sum;
					best = new int[] { ox, oy };
				}
			}
		}
		return best;
	}

	static float[][] readFits(File file) throws Exception {
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits(file)) {
			Object kernel = fits.getHDU(0).getKernel();
			// The first HDU may be a cube of planes; its first plane is used.
			if (kernel instanceof float[][][]) {
				return ((float[][][]) kernel)[0];
			}
			return (float[][]) kernel;
		}
	}

	/** Centroid of the background-subtracted 7x7 box around (x, y), null where the box has no data. */
	static double[] centroid(float[][] data, double x, double y) {
		int cx = (int) Math.round(x), cy = (int) Math.round(y);
		// The 7x7 box spans ±3 px and must lie fully inside the image.
		if (cx < 3 || cy < 3 || cx + 3 >= data[0].length || cy + 3 >= data.length) {
			return null;
		}
		// The box minimum serves as the background. Any NaN in the box rejects it.
		double min = Double.MAX_VALUE;
		for (int j = cy - 3; j <= cy + 3; j++) {
			for (int i = cx - 3; i <= cx + 3; i++) {
				if (Float.isNaN(data[j][i])) {
					return null;
				}
				min = Math.min(min, data[j][i]);
			}
		}
		double sum = 0, sx = 0, sy = 0;
		for (int j = cy - 3; j <= cy + 3; j++) {
			for (int i = cx - 3; i <= cx + 3; i++) {
				double v = data[j][i] - min;
				sum += v;
				sx += v * i;
				sy += v * j;
			}
		}
		return new double[] { sx / sum, sy / sum };
	}
}
