/*
 * End-to-end checks of stacking. Synthetic 16-bit FITS lights with known stars, a flat background
 * and seeded Gaussian noise are loaded through the lights button while the channel and session
 * dialogs are answered. The tests then press integrate and read back the stack and its side maps
 * to compare them with the noise-free model from TestFrames.withStars. Data moves through
 * writeLights, loadAsLuminance or load, clickRow, integrate, read and differenceToTheKnownImage.
 * Most tests that change settings on the integration tab set them back in finally, so later tests
 * in the same running application see the earlier values. All waiting goes through waitFor's
 * polling.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

import nom.tam.fits.Fits;

/** 6) INTEGRATE: lights loaded in 1) LOAD are analysed, registered, normalized and stacked by the integrate button. */
class IntegrationTest {

	/**
	 * The frame size and count that writeLights and differenceToTheKnownImage share; stacks are
	 * checked against these dimensions.
	 */
	private static final int W = 64, H = 48, LIGHTS = 8;
	/**
	 * BACKGROUND is given to TestFrames.withStars; TRAIL is added along the trail in frame 1.
	 */
	private static final float BACKGROUND = 1000f, TRAIL = 600f;
	/**
	 * Read in groups of four, eight stars in all; the first two values of each group are the
	 * star's x and y, as the drizzle test uses them.
	 */
	private static final double[] STARS = { 10, 8, 3000, 1.5, 50, 12, 2500, 1.5, 30, 25, 4000, 1.6, 12, 38, 2000, 1.4, 52, 40, 3500,
			1.5, 22, 16, 1800, 1.5, 42, 30, 2200, 1.5, 6, 26, 2600, 1.5 };

	/** The known image plus Gaussian noise (sigma 10 ADU); frame 1 also holds a satellite trail. */
	private static File[] writeLights(File dir) throws Exception {
		// A fixed seed, so every run writes the same noise.
		Random random = new Random(1);
		File[] files = new File[LIGHTS];
		for (int i = 0; i < LIGHTS; i++) {
			float[][] data = TestFrames.withStars(W, H, BACKGROUND, STARS);
			for (float[] row : data) {
				for (int x = 0; x < W; x++) {
					row[x] += (float) (random.nextGaussian() * 10);
				}
			}
			// Only frame 1 gets the trail, so rejection has a single outlier frame per trail
			// pixel.
			if (i == 1) {
				for (int x = 0; x < W; x++) {
					// One pixel per column, along the line that trailY gives.
					data[trailY(x)][x] += TRAIL;
				}
			}
			// Each light is written with an EXPTIME of 60.
			files[i] = TestFrames.writeFits16(new File(dir, "light" + i + ".fits"), data, "EXPTIME", 60.0);
		}
		return files;
	}

	private static int trailY(int x) {
		// A straight line from (0, 0) to (63, 47) in integer arithmetic. For example, x = 32 gives
		// 32 × 47 / 63 = 1504 / 63, truncated to 23.
		return x * (H - 1) / (W - 1);
	}

	@Test
	void stackRejectsTheTrailAndWritesTheRejectionMap() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File lightsDir = Files.createTempDirectory(work.toPath(), "lights").toFile();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		File[] lights = writeLights(lightsDir);

		try {
			stackAndCheck(lights, out);
		} finally {
			// Puts back the settings that stackAndCheck and loadAsLuminance turned on.
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
				AstroPixelProcessor.rejectionMapCheckBox.setSelected(false);
			});
		}
	}

	@Test
	void integratingWithNoRowViewedNamesTheMiddleFrameAsReference() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		File[] lights = writeLights(Files.createTempDirectory(work.toPath(), "lights").toFile());
		try {
			loadAsLuminance(lights);
			// no row viewed: the integration takes the middle row of the list as its reference
			String reference = ((File) IntegrationController.frameRows[LIGHTS / 2 - 1][2]).getName();
			File stack = integrate(out);
			try (Fits fits = new Fits(stack)) {
				// The stack header's REFERENC value must name that frame.
				assertEquals(reference, fits.getHDU(0).getHeader().getStringValue("REFERENC"));
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiChannelCheckBox.setSelected(false));
		}
	}

	@Test
	void lightsLoadedWithoutChannelAfterAClearAreIntegrated() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		File[] lights = writeLights(Files.createTempDirectory(work.toPath(), "lights").toFile());
		try {
			// lights of a channel (as the Red/Green/Blue files of a channel split are), then cleared away
			loadAsLuminance(Arrays.copyOf(lights, 2));
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiChannelCheckBox.setSelected(false));
		}
		// Waits for the list to be idle before clearing, then for the clear to empty frameRows, so
		// the next load does not race either one.
		waitFor(LoadFramesTest::idle, "the frame list");
		AppFixture.clearMemory();
		waitFor(() -> IntegrationController.frameRows == null && LoadFramesTest.idle(), "the clear");
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, lights);
		// A row is viewed before integrating, as the other helpers do.
		SwingUtilities.invokeAndWait(() -> clickRow(0));
		double[] background = differenceToTheKnownImage(read(integrate(out)));
		// The median difference, at index W × H / 2, must be within 6e-5, about 3.9 ADU.
		assertEquals(0, background[background.length / 2], 6e-5, "median difference to the known image");
	}

	/** A second integration of the same loaded lights (the first stack now in the list) writes its stack too. */
	@Test
	void integratingTwiceOnTheSameLightsWritesTwoStacks() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = writeLights(Files.createTempDirectory(work.toPath(), "lights").toFile());
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, Arrays.copyOf(lights, 5));
		SwingUtilities.invokeAndWait(() -> clickRow(0));
		// Each run gets a fresh output folder, so each stack must land in its own run's folder.
		for (int run = 0; run < 2; run++) {
			File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
			assertEquals(out, integrate(out).getParentFile(), "run " + run);
			waitFor(LoadFramesTest::idle, "the frame list");
		}
	}

	/** 1) LOAD: the lights as Luminance; 6) INTEGRATE into out with the tab's settings; returns the stack. */
	private static File loadAndIntegrate(File[] lights, File out) throws Exception {
		loadAsLuminance(lights);
		SwingUtilities.invokeAndWait(() -> clickRow(0));
		return integrate(out);
	}

	private static void loadAsLuminance(File[] lights) throws Exception {
		// Turns on the multi-channel option so the load asks for a channel, which is answered
		// "Luminance".
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiChannelCheckBox.setSelected(true));
		AppFixture.chooseFiles(lights);
		// clickInDialog returns a thread; it is started before the button press so it can answer
		// the dialog that the press opens. invokeLater keeps this thread free, and each join waits
		// up to 20 s.
		Thread channel = AppFixture.clickInDialog("Luminance");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.loadLightsButton.doClick());
		channel.join(20000);
		Thread.sleep(1000);
		AppFixture.clickInDialog("OK").join(20000);
		// Loading is done when the table has one row per light.
		waitFor(() -> IntegrationController.frameTable.getRowCount() == lights.length, "the frame list");
	}

	/** 6) INTEGRATE into out with the tab's settings; returns the stack. */
	private static File integrate(File out) throws Exception {
		// Chooses the output folder and confirms it before integrating, so the stack is written
		// there.
		AppFixture.chooseFiles(out);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveIntegrationDirectoryButton.doClick());
		AppFixture.clickInDialog("OK");
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.integrateButton.doClick());
		// A one-element array lets the lambda hand back the file it read.
		File[] stacks = new File[1];
		waitFor(() -> (stacks[0] = IntegrationController2.lastOutputFile) != null, "the integration");
		Thread.sleep(500);
		return stacks[0];
	}

	private static void stackAndCheck(File[] lights, File out) throws Exception {
		// 6) INTEGRATE: the tab's defaults ("automatic": the average for 8 lights, with outlier rejection)
		// with the rejection map on
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.rejectionMapCheckBox.setSelected(true));
		// Stacks with the defaults, plus the rejection map turned on above.
		File stack = loadAndIntegrate(lights, out);
		assertEquals(out, stack.getParentFile());
		float[][] result = read(stack);
		assertEquals(H, result.length);
		assertEquals(W, result[0].length);
		float[][] model = TestFrames.withStars(W, H, BACKGROUND, STARS);
		double[] background = differenceToTheKnownImage(result);
		double trail = 0;
		int trailCount = 0;
		// Columns 4 to W − 5 only, leaving out the trail's ends at the edges.
		for (int x = 4; x < W - 4; x++) {
			// The model is divided by 65535, the [0,1] scale of the stack, and the residuals are
			// averaged along the trail.
			trail += result[trailY(x)][x] - model[trailY(x)][x] / 65535.0;
			trailCount++;
		}
		// the stack is the known image (normalized to [0,1]) within the noise of 8 frames
		assertEquals(0, background[background.length / 2], 6e-5, "median difference to the known image");
		// the trail (600 ADU in one frame of 8) is rejected: nothing of it is left along its line
		assertTrue(Math.abs(trail / trailCount) < 2e-4, "trail left in the stack: " + trail / trailCount);

		// The rejection map is the single output file whose name contains "-rm".
		File[] maps = out.listFiles((dir, name) -> name.contains("-rm"));
		assertNotNull(maps);
		assertEquals(1, maps.length, Arrays.toString(out.list()));
		float[][] rejection = read(maps[0]);
		double onTrail = 0, offTrail = 0;
		for (int x = 4; x < W - 4; x++) {
			onTrail += rejection[trailY(x)][x];
			// Compares with the same columns six rows below the trail, clamped to the last row,
			// where rejections should be rare.
			offTrail += rejection[Math.min(H - 1, trailY(x) + 6)][x];
		}
		assertTrue(onTrail > offTrail, "rejections on the trail " + onTrail + " off it " + offTrail);
	}

	/** Lights of 64-bit floats (the 16-bit lights scaled to [0,1]) are stacked as the 16-bit ones are. */
	@Test
	void lightsOf64BitFloatsAreStacked() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		File[] lights = writeLights(Files.createTempDirectory(work.toPath(), "lights").toFile());
		for (File light : lights) {
			double[][] data = new double[H][W];
			try (Fits fits = new Fits(light)) {
				// The 16-bit data comes back as signed shorts. Adding 32768 gives 0 to 65535, and
				// dividing by 65535 gives [0,1]; for example, a raw −31768 becomes 1000 and then
				// about 0.01526.
				short[][] raw = (short[][]) fits.getHDU(0).getKernel();
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						data[y][x] = (raw[y][x] + 32768) / 65535.0;
					}
				}
			}
			// Overwrites each light with the same pixels as a 64-bit float image, keeping EXPTIME.
			try (Fits fits = new Fits()) {
				fits.addHDU(Fits.makeHDU(data));
				fits.getHDU(0).getHeader().addValue("EXPTIME", 60.0, "");
				fits.write(light);
			}
		}
		try {
			double[] difference = differenceToTheKnownImage(read(loadAndIntegrate(lights, out)));
			assertEquals(0, difference[difference.length / 2], 6e-5, "median difference to the known image");
			for (int k = 0; k < difference.length; k++) {
				// Absolute deviations from the median; after the sort, their median is the median
				// absolute deviation.
				difference[k] = Math.abs(difference[k] - difference[difference.length / 2]);
			}
			Arrays.sort(difference);
			// the noise of 8 frames (10 ADU each), not that of one
			assertTrue(difference[difference.length / 2] * 65535 < 4.5, "spread " + difference[difference.length / 2] * 65535 + " ADU");
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiChannelCheckBox.setSelected(false));
		}
	}

	@Test
	void twoSessionsGiveTheirOwnAndTheMergedStacks() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File lightsDir = Files.createTempDirectory(work.toPath(), "lights").toFile();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		File[] lights = writeLights(lightsDir);
		try {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(true);
				AstroPixelProcessor.multiSessionCheckBox.setSelected(true);
			});
			// The row count is cumulative: 4 after the first session and 8 after the second.
			load(Arrays.copyOfRange(lights, 0, 4), "session 1", 4);
			load(Arrays.copyOfRange(lights, 4, 8), "session 2", 8);
			SwingUtilities.invokeAndWait(() -> {
				clickRow(0);
				AstroPixelProcessor.sessionIntegrationComboBox.setSelectedItem(AstroPixelProcessor.sessionIntegrationOptions[2]);
			});
			AppFixture.chooseFiles(out);
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveIntegrationDirectoryButton.doClick());
			AppFixture.clickInDialog("OK");
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.integrateButton.doClick());
			// The program names these files itself; the wait below lists the folder if they do not
			// appear.
			File first = new File(out, "unknownObject-Luminance-session 1.fits");
			File second = new File(out, "unknownObject-Luminance-session 2.fits");
			File merged = new File(out, "unknownObject-Luminance-session 1_session 2.fits");
			waitFor(() -> first.exists() && second.exists() && merged.exists(), "the stacks, now " + Arrays.toString(out.list()));
			Thread.sleep(1000);
			double[] spread = new double[3];
			File[] stacks = { first, second, merged };
			for (int i = 0; i < 3; i++) {
				float[][] result = read(stacks[i]);
				assertEquals(H, result.length);
				assertEquals(W, result[0].length);
				double[] difference = differenceToTheKnownImage(result);
				assertEquals(0, difference[difference.length / 2], 1e-4, stacks[i].getName());
				for (int k = 0; k < difference.length; k++) {
					difference[k] = Math.abs(difference[k] - difference[difference.length / 2]);
				}
				Arrays.sort(difference);
				spread[i] = difference[difference.length / 2];
			}
			// the merged stack holds twice the frames of either session: less noise
			assertTrue(spread[2] < 0.85 * Math.min(spread[0], spread[1]), Arrays.toString(spread));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
				AstroPixelProcessor.multiSessionCheckBox.setSelected(false);
				AstroPixelProcessor.sessionIntegrationComboBox.setSelectedIndex(0);
			});
		}
	}

	@Test
	void drizzleTwiceGivesTheDoubleImageAndTheMaps() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File lightsDir = Files.createTempDirectory(work.toPath(), "lights").toFile();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		File[] lights = writeLights(lightsDir);
		try {
			SwingUtilities.invokeAndWait(() -> {
				// Per the assertions below, these indices give a stack at twice the frame size;
				// both maps are also requested.
				AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(1);
				AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(19);
				AstroPixelProcessor.normalizationMapCheckBox.setSelected(true);
				AstroPixelProcessor.createWeightMapCheckBox.setSelected(true);
			});
			File stack = loadAndIntegrate(lights, out);
			float[][] result = read(stack);
			// twice the size, and each star at twice its coordinates
			assertEquals(2 * H, result.length);
			assertEquals(2 * W, result[0].length);
			for (int i = 0; i < STARS.length; i += 4) {
				// Stars are looked for within 4 px of twice their coordinates and must centre
				// within 0.5 px.
				double[] centre = centroid(result, (int) (2 * STARS[i]), (int) (2 * STARS[i + 1]), 4);
				assertEquals(2 * STARS[i], centre[0], 0.5, "star x");
				assertEquals(2 * STARS[i + 1], centre[1], 0.5, "star y");
			}
			// the weight map: the drops cover the border less than the inside (the same drizzle grid points)
			float[][] weights = read(new File(out, stack.getName().replace(".fits", "-wm.fits")));
			assertEquals(2 * H, weights.length);
			double border = 0, inside = 0;
			// Every second column along the top row and along row H, the middle of the doubled
			// image, each averaged over W samples.
			for (int x = 0; x < 2 * W; x += 2) {
				border += weights[0][x] / W;
				inside += weights[H][x] / W;
			}
			assertTrue(border > 0 && border < 0.8 * inside, "weights inside " + inside + " at the border " + border);
			// the normalization map: the spread of the stacks, the noise of the frames (10 ADU) in the background
			float[][] spread = read(new File(out, stack.getName().replace(".fits", "-nm.fits")));
			assertEquals(2 * W, spread[0].length);
			// W × H / 4 = 768 slots, more than the 7 × 30 = 210 samples taken: rows 2 to 14 and
			// columns 64 to 122, both in steps of 2. This area lies away from every star centre in
			// STARS.
			double[] background = new double[W * H / 4];
			int n = 0;
			for (int y = 2; y < 16; y += 2) {
				for (int x = 64; x < 2 * W - 4; x += 2) {
					background[n++] = spread[y][x];
				}
			}
			Arrays.sort(background, 0, n);
			// The median spread, converted back to ADU, must be near the 10 ADU frame noise: above
			// 3 and below 20.
			double noise = background[n / 2] * 65535;
			assertTrue(noise > 3 && noise < 20, "spread " + noise + " ADU");
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
				AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(9);
				AstroPixelProcessor.normalizationMapCheckBox.setSelected(false);
				AstroPixelProcessor.createWeightMapCheckBox.setSelected(false);
			});
		}
	}

	@Test
	void localNormalizationCorrectionMatchesTheGradientsOfTheFrames() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File lightsDir = Files.createTempDirectory(work.toPath(), "lights").toFile();
		File out = Files.createTempDirectory(work.toPath(), "stacks").toFile();
		// the known image in frames of 128x96 (LNC needs tiles of 16 pixels and more), plus noise; half of
		// the frames rise by 300 ADU from left to right, so at the left and right borders the frames differ
		// by about 150 ADU after the additive global normalization, a spread of about 75 ADU in the stacks there
		int width = 128, height = 96;
		Random random = new Random(2);
		File[] lights = new File[LIGHTS];
		for (int i = 0; i < LIGHTS; i++) {
			float[][] data = TestFrames.withStars(width, height, BACKGROUND, STARS);
			for (float[] row : data) {
				for (int x = 0; x < width; x++) {
					// Frames 4 to 7 get a ramp of 300 × x / 127 ADU, 0 at the left edge and 300 at
					// the right.
					row[x] += (float) (random.nextGaussian() * 10) + (i >= LIGHTS / 2 ? 300f * x / (width - 1) : 0);
				}
			}
			lights[i] = TestFrames.writeFits16(new File(lightsDir, "light" + i + ".fits"), data, "EXPTIME", 60.0);
		}
		try {
			// additive normalization (scaling would stretch the noise of the flat frames to the ramp's
			// dispersion), 1st degree LNC, 3 iterations; the normalization map holds the spread of each stack
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.normalizationMethodComboBox.setSelectedIndex(1);
				AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(1);
				AstroPixelProcessor.lncIterationsComboBox.setSelectedIndex(2);
				AstroPixelProcessor.normalizationMapCheckBox.setSelected(true);
			});
			File stack = loadAndIntegrate(lights, out);
			float[][] spread = read(new File(out, stack.getName().replace(".fits", "-nm.fits")));
			assertEquals(width, spread[0].length);
			// left takes the values 2 and 118, giving 8-column strips at columns 2 to 9 and 118 to
			// 125, near each border.
			for (int left = 2; left < width; left += width - 12) {
				double[] border = new double[height * 8];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < 8; x++) {
						border[y * 8 + x] = spread[y][left + x] * 65535;
					}
				}
				Arrays.sort(border);
				// LNC matches the frames' gradients: the spread is near the noise (10 ADU), far below 75 ADU
				assertTrue(border[border.length / 2] < 20, "spread at x " + left + ": " + border[border.length / 2] + " ADU");
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
				AstroPixelProcessor.normalizationMethodComboBox.setSelectedIndex(4);
				AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.lncIterationsComboBox.setSelectedIndex(0);
				AstroPixelProcessor.normalizationMapCheckBox.setSelected(false);
			});
		}
	}

	@Test
	void maximumLeavesNoRejectionNorLncAndAutomaticSetsTheRejection() throws Exception {
		AppFixture.start();
		SwingUtilities.invokeAndWait(() -> {
			// Rejection and LNC are set first, so the change of integration index can be seen
			// clearing them.
			AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(1);
			AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex(1);
			AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(2);
		});
		assertEquals(0, AstroPixelProcessor.lightRejectionComboBox.getSelectedIndex());
		assertEquals(0, AstroPixelProcessor.lncDegreeComboBox.getSelectedIndex());
		assertTrue(!AstroPixelProcessor.lightKappaHighComboBox.isEnabled() && !AstroPixelProcessor.lncIterationsComboBox.isEnabled());
		// At index 3, weights and rejection are disabled, while LNC stays enabled.
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(3));
		assertTrue(!AstroPixelProcessor.weightsComboBox.isEnabled() && !AstroPixelProcessor.lightRejectionComboBox.isEnabled());
		assertTrue(AstroPixelProcessor.lncDegreeComboBox.isEnabled());
		// average: the user's rejection; LN rejection only with a rejection filter
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(1));
		assertTrue(AstroPixelProcessor.lightRejectionComboBox.isEnabled() && AstroPixelProcessor.diffractionProtectionComboBox.isEnabled());
		assertTrue(!AstroPixelProcessor.lnRejectionCheckBox.isEnabled());
		// Turning a rejection filter on is what enables LN rejection.
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(1));
		assertTrue(AstroPixelProcessor.lnRejectionCheckBox.isEnabled());
		// Sets rejection back to index 0 and leaves the integration at index 3.
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex(0);
			AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex(3);
		});
	}

	/** Background-subtracted centroid in a square of radius r about (cx, cy). */
	private static double[] centroid(float[][] image, int cx, int cy, int r) {
		// The window minimum is subtracted as the local background. The window must lie inside the
		// image, and a flat window gives a zero sum and NaN.
		double floor = Double.MAX_VALUE;
		for (int y = cy - r; y <= cy + r; y++) {
			for (int x = cx - r; x <= cx + r; x++) {
				floor = Math.min(floor, image[y][x]);
			}
		}
		double sum = 0, sx = 0, sy = 0;
		for (int y = cy - r; y <= cy + r; y++) {
			for (int x = cx - r; x <= cx + r; x++) {
				double v = image[y][x] - floor;
				sum += v;
				sx += v * x;
				sy += v * y;
			}
		}
		return new double[] { sx / sum, sy / sum };
	}

	/**
	 * Like loadAsLuminance, but a session prompt follows the first OK and is answered by name.
	 * rows is the expected total in the list, not the count of this call's files.
	 */
	private static void load(File[] files, String session, int rows) throws Exception {
		AppFixture.chooseFiles(files);
		Thread channel = AppFixture.clickInDialog("Luminance");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.loadLightsButton.doClick());
		channel.join(20000);
		Thread.sleep(1000);
		AppFixture.clickInDialog("OK").join(20000);
		AppFixture.clickInDialog(session).join(20000);
		Thread.sleep(1000);
		AppFixture.clickInDialog("OK").join(20000);
		waitFor(() -> IntegrationController.frameTable.getRowCount() == rows, "the frame list");
	}

	/** Sorted pixel differences of a stack to the known image, normalized to [0,1] as the program stores it. */
	private static double[] differenceToTheKnownImage(float[][] result) {
		// The same noise-free model, divided by 65535. Only W × H is compared, so a larger stack
		// is checked only in its top-left part.
		float[][] model = TestFrames.withStars(W, H, BACKGROUND, STARS);
		double[] difference = new double[W * H];
		int n = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				difference[n++] = result[y][x] - model[y][x] / 65535.0;
			}
		}
		Arrays.sort(difference);
		return difference;
	}

	/** The first plane of a FITS image as floats (the maps are 8-bit). */
	private static float[][] read(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			Object kernel = fits.getHDU(0).getKernel();
			// A three-dimensional image gives its first plane; byte maps are read unsigned as 0 to
			// 255. Anything else is cast to float[][].
			if (kernel instanceof float[][][]) {
				return ((float[][][]) kernel)[0];
			}
			if (kernel instanceof byte[][]) {
				byte[][] bytes = (byte[][]) kernel;
				float[][] values = new float[bytes.length][bytes[0].length];
				for (int y = 0; y < bytes.length; y++) {
					for (int x = 0; x < bytes[0].length; x++) {
						values[y][x] = bytes[y][x] & 0xff;
					}
				}
				return values;
			}
			return (float[][]) kernel;
		}
	}

	/** Clicks a row of the frame list, as the user picks the frame to view. */
	private static void clickRow(int row) {
		// Selects the row, then sends a press at 2 px inside its cell in column 1, only to the
		// FileListMouseListener instances. It does not switch threads, so callers run it through
		// invokeAndWait.
		JTable table = IntegrationController.frameTable;
		table.setRowSelectionInterval(row, row);
		java.awt.Rectangle cell = table.getCellRect(row, 1, true);
		MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1,
				false, MouseEvent.BUTTON1);
		for (MouseListener listener : table.getMouseListeners()) {
			if (listener instanceof FileListMouseListener) {
				listener.mousePressed(press);
			}
		}
	}

	/**
	 * Unlike BooleanSupplier, met may throw checked exceptions, such as those from reading files.
	 */
	private interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * Polls every 200 ms. After 60 s the assertion fails with a message naming what was awaited.
	 */
	private static void waitFor(Condition condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.met()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}
}
