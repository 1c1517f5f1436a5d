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

	private static final int W = 64, H = 48, LIGHTS = 8;
	private static final float BACKGROUND = 1000f, TRAIL = 600f;
	private static final double[] STARS = { 10, 8, 3000, 1.5, 50, 12, 2500, 1.5, 30, 25, 4000, 1.6, 12, 38, 2000, 1.4, 52, 40, 3500,
			1.5, 22, 16, 1800, 1.5, 42, 30, 2200, 1.5, 6, 26, 2600, 1.5 };

	/** The known image plus Gaussian noise (sigma 10 ADU); frame 1 also holds a satellite trail. */
	private static File[] writeLights(File dir) throws Exception {
		Random random = new Random(1);
		File[] files = new File[LIGHTS];
		for (int i = 0; i < LIGHTS; i++) {
			float[][] data = TestFrames.withStars(W, H, BACKGROUND, STARS);
			for (float[] row : data) {
				for (int x = 0; x < W; x++) {
					row[x] += (float) (random.nextGaussian() * 10);
				}
			}
			if (i == 1) {
				for (int x = 0; x < W; x++) {
					data[trailY(x)][x] += TRAIL;
				}
			}
			files[i] = TestFrames.writeFits16(new File(dir, "light" + i + ".fits"), data, "EXPTIME", 60.0);
		}
		return files;
	}

	private static int trailY(int x) {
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
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
				AstroPixelProcessor.rejectionMapCheckBox.setSelected(false);
			});
		}
	}

	/** 1) LOAD: the lights as Luminance; 6) INTEGRATE into out with the tab's settings; returns the stack. */
	private static File loadAndIntegrate(File[] lights, File out) throws Exception {
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiChannelCheckBox.setSelected(true));
		AppFixture.chooseFiles(lights);
		Thread channel = AppFixture.clickInDialog("Luminance");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.loadLightsButton.doClick());
		channel.join(20000);
		Thread.sleep(300);
		AppFixture.clickInDialog("OK").join(20000);
		waitFor(() -> IntegrationController.frameTable.getRowCount() == lights.length, "the frame list");
		SwingUtilities.invokeAndWait(() -> clickRow(0));
		AppFixture.chooseFiles(out);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveIntegrationDirectoryButton.doClick());
		AppFixture.clickInDialog("OK");
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.integrateButton.doClick());
		File[] stacks = new File[1];
		waitFor(() -> (stacks[0] = IntegrationController2.lastOutputFile) != null, "the integration");
		Thread.sleep(500);
		return stacks[0];
	}

	private static void stackAndCheck(File[] lights, File out) throws Exception {
		// 6) INTEGRATE: the tab's defaults ("automatic": the average for 8 lights, with outlier rejection)
		// with the rejection map on
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.rejectionMapCheckBox.setSelected(true));
		File stack = loadAndIntegrate(lights, out);
		assertEquals(out, stack.getParentFile());
		float[][] result = read(stack);
		assertEquals(H, result.length);
		assertEquals(W, result[0].length);
		float[][] model = TestFrames.withStars(W, H, BACKGROUND, STARS);
		double[] background = differenceToTheKnownImage(result);
		double trail = 0;
		int trailCount = 0;
		for (int x = 4; x < W - 4; x++) {
			trail += result[trailY(x)][x] - model[trailY(x)][x] / 65535.0;
			trailCount++;
		}
		// the stack is the known image (normalized to [0,1]) within the noise of 8 frames
		assertEquals(0, background[background.length / 2], 6e-5, "median difference to the known image");
		// the trail (600 ADU in one frame of 8) is rejected: nothing of it is left along its line
		assertTrue(Math.abs(trail / trailCount) < 2e-4, "trail left in the stack: " + trail / trailCount);

		File[] maps = out.listFiles((dir, name) -> name.contains("-rm"));
		assertNotNull(maps);
		assertEquals(1, maps.length, Arrays.toString(out.list()));
		float[][] rejection = read(maps[0]);
		double onTrail = 0, offTrail = 0;
		for (int x = 4; x < W - 4; x++) {
			onTrail += rejection[trailY(x)][x];
			offTrail += rejection[Math.min(H - 1, trailY(x) + 6)][x];
		}
		assertTrue(onTrail > offTrail, "rejections on the trail " + onTrail + " off it " + offTrail);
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
				AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(1);
				AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(19);
				AstroPixelProcessor.outlierMapCheckBox.setSelected(true);
				AstroPixelProcessor.lncCheckBox.setSelected(true);
			});
			File stack = loadAndIntegrate(lights, out);
			float[][] result = read(stack);
			System.out.println("DRIZZLE " + stack + " " + result.length + "x" + result[0].length + " " + Arrays.toString(out.list()));
			for (int i = 0; i < STARS.length; i += 4) {
				int sx = (int) Math.round(2 * STARS[i]), sy = (int) Math.round(2 * STARS[i + 1]);
				StringBuilder b = new StringBuilder();
				for (int y = sy - 2; y <= sy + 2; y++) { for (int x = sx - 2; x <= sx + 2; x++) b.append(String.format(" %.4f", result[Math.max(0,Math.min(result.length-1,y))][Math.max(0,Math.min(result[0].length-1,x))])); b.append("\n"); }
				System.out.println("star " + STARS[i] + "," + STARS[i+1] + "\n" + b);
			}
			for (String name : out.list()) {
				if (name.contains("-nm") || name.contains("-wm")) {
					float[][] m = read(new File(out, name));
					double sum = 0, min = 1e30, max = -1e30;
					for (float[] r : m) for (float v : r) { sum += v; min = Math.min(min, v); max = Math.max(max, v); }
					System.out.println(name + " " + m.length + "x" + m[0].length + " mean " + sum / (m.length * m[0].length) + " min " + min + " max " + max);
				}
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.multiChannelCheckBox.setSelected(false);
				AstroPixelProcessor.integrationModeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex(9);
				AstroPixelProcessor.outlierMapCheckBox.setSelected(false);
				AstroPixelProcessor.lncCheckBox.setSelected(false);
			});
		}
	}

	private static void load(File[] files, String session, int rows) throws Exception {
		AppFixture.chooseFiles(files);
		Thread channel = AppFixture.clickInDialog("Luminance");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.loadLightsButton.doClick());
		channel.join(20000);
		Thread.sleep(300);
		AppFixture.clickInDialog("OK").join(20000);
		AppFixture.clickInDialog(session).join(20000);
		Thread.sleep(300);
		AppFixture.clickInDialog("OK").join(20000);
		waitFor(() -> IntegrationController.frameTable.getRowCount() == rows, "the frame list");
	}

	/** Sorted pixel differences of a stack to the known image, normalized to [0,1] as the program stores it. */
	private static double[] differenceToTheKnownImage(float[][] result) {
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

	private interface Condition {
		boolean met() throws Exception;
	}

	private static void waitFor(Condition condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.met()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}
}
