package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/** 4) REGISTER with dynamic distortion correction: lights of one camera with a known radial distortion. */
class DdcRegistrationTest {
	static final int W = 200, H = 200;
	// per frame: shift x, shift y, rotation in degrees about the centre
	static final double[][] MOTION = { { 0, 0, 0 }, { 30, -24, 12 }, { -28, 26, -15 } };
	// radial distortion of the optics: offset to the centre times 1 + K r^2, r in half diagonals
	static final double K = 0.06;

	static File[] writeLights(File dir) throws Exception {
		Random random = new Random(11);
		ArrayList<double[]> sky = new ArrayList<>();
		// The sky reaches 60 px past every side, so the shifted and rotated frames are still
		// filled with stars. No two stars lie closer than 11 px.
		while (sky.size() < 110) {
			double x = -60 + random.nextDouble() * (W + 120), y = -60 + random.nextDouble() * (H + 120);
			boolean close = false;
			for (double[] s : sky) {
				close |= Math.hypot(s[0] - x, s[1] - y) < 11;
			}
			if (!close) {
				sky.add(new double[] { x, y, 3000 + 14000 * random.nextDouble() });
			}
		}
		// c = 99.5 is the middle of the pixel grid; radius = 141.4 px is the half diagonal.
		double c = (W - 1) / 2.0, radius = Math.hypot(W, H) / 2;
		File[] files = new File[MOTION.length];
		for (int f = 0; f < MOTION.length; f++) {
			double a = Math.toRadians(MOTION[f][2]);
			ArrayList<Double> spec = new ArrayList<>();
			for (double[] s : sky) {
				// Rotation by a about c, then the frame's shift.
				double x = c + Math.cos(a) * (s[0] - c) - Math.sin(a) * (s[1] - c) + MOTION[f][0];
				double y = c + Math.sin(a) * (s[0] - c) + Math.cos(a) * (s[1] - c) + MOTION[f][1];
				double r2 = ((x - c) * (x - c) + (y - c) * (y - c)) / (radius * radius);
				// At a corner r2 is about 0.99, so the offset of 99.5 px from the centre on each
				// axis grows by about 5.9 px.
				x = c + (x - c) * (1 + K * r2);
				y = c + (y - c) * (1 + K * r2);
				// Only stars with x and y between 8 and W - 9 (H - 9 for y), exclusive, are drawn;
				// the others are dropped.
				if (x > 8 && x < W - 9 && y > 8 && y < H - 9) {
					// Four values per star go to withStars: x, y, the flux and 1.6.
					spec.add(x);
					spec.add(y);
					spec.add(s[2]);
					spec.add(1.6);
				}
			}
			double[] stars = new double[spec.size()];
			for (int i = 0; i < stars.length; i++) {
				stars[i] = spec.get(i);
			}
			float[][] data = TestFrames.withStars(W, H, 1000, stars);
			// A seed per frame gives each light its own noise, the same on every run.
			Random noise = new Random(f);
			for (float[] row : data) {
				for (int x = 0; x < row.length; x++) {
					row[x] += (float) (noise.nextGaussian() * 8);
				}
			}
			// Named ddc0 to ddc2. register indexes the RMS by the digit at position 3, so this
			// holds at most 10 lights.
			files[f] = TestFrames.writeFits16(new File(dir, "ddc" + f + ".fits"), data, "IMAGETYP", "Light Frame", "EXPTIME", 60.0);
		}
		return files;
	}

	/** Starts the program with an empty frame list and loads the lights. */
	static File[] loadLights() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File[] lights = writeLights(dir);
		AppFixture.chooseFiles(lights);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		waitFor(() -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == lights.length, 60);
		return lights;
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitFor(Condition condition, int seconds) throws Exception {
		// The 1000L keeps the multiplication in long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.met()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/** Clicks "start registration" and waits for its end. */
	static void clickRegister() throws Exception {
		// the frame list updater of a previous run disables the controls while it runs
		waitFor(() -> !IntegrationController.processingRunning && AstroPixelProcessor.registerButton.isEnabled(), 60);
		AppFixture.flushEvents();
		// Cleared so that the wait below ends on this run's own setting of the flag, not a value
		// left by an earlier run.
		RegistrationPanel.mosaicMode = false;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registerButton.doClick());
		waitFor(() -> RegistrationPanel.mosaicMode && !IntegrationController.processingRunning, 120);
		AppFixture.flushEvents();
	}

	/** Clicks "start registration" and returns the RMS of every registered light but the reference (0 there). */
	static double[] register(File[] lights) throws Exception {
		clickRegister();
		double[] rms = new double[lights.length];
		for (int r = 0; r < IntegrationController.registrationResults.length; r++) {
			Object[] result = IntegrationController.registrationResults[r][0];
			assertTrue((Boolean) result[4], "not registered: " + IntegrationController.frameRows[r][2]);
			// Only the registered lights carry an RMS in result[5]. The reference keeps the 0 the
			// new array starts with.
			if ("registerFrameString".equals(result[2])) {
				String name = ((File) IntegrationController.frameRows[r][2]).getName();
				// The RMS text may use a decimal comma.
				rms[name.charAt(3) - '0'] = Double.parseDouble(((String) result[5]).trim().replace(',', '.'));
			}
		}
		return rms;
	}

	/**
	 * Registers the lights without and then with dynamic distortion correction, asserts the RMS of every
	 * light falls below gain times its RMS without.
	 */
	static void registerWithoutAndWithDdc(boolean sameCamera, double gain) throws Exception {
		registerWithoutAndWith(sameCamera, gain, () -> AstroPixelProcessor.registrationOptionsCheckBox.setSelected(true));
	}

	/** Registers the lights without and then with the choices made on the event thread by with, as above. */
	static void registerWithoutAndWith(boolean sameCamera, double gain, Runnable with) throws Exception {
		File[] lights = loadLights();
		try {
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.sameCameraCheckBox.setSelected(sameCamera);
				// The first registration always runs with the options off.
				AstroPixelProcessor.registrationOptionsCheckBox.setSelected(false);
			});
			double[] plain = register(lights);
			SwingUtilities.invokeAndWait(with);
			double[] chosen = register(lights);
			int registered = 0;
			for (int f = 0; f < lights.length; f++) {
				// A zero RMS marks the reference, so exactly one light must be left out of the
				// count.
				if (plain[f] > 0) {
					registered++;
					assertTrue(chosen[f] < gain * plain[f], "frame " + f + ": RMS " + chosen[f] + " with, " + plain[f] + " without");
				}
			}
			assertEquals(lights.length - 1, registered);
		} finally {
			// The controls go back to their defaults even after a failure, so later tests start
			// from the same choices.
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.sameCameraCheckBox.setSelected(true);
				AstroPixelProcessor.registrationOptionsCheckBox.setSelected(false);
				AstroPixelProcessor.distortionModelComboBox.setSelectedIndex(0);
				AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
			});
		}
	}

	@Test
	void aTighterDistortionMarginMatchesNoPatternsOfTheDistortedLights() throws Exception {
		loadLights();
		// the optics' distortion changes the patterns of the lights by more than 0.001 (0.005 matches them)
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.distortionMarginComboBox.setSelectedIndex(0));
		try {
			// The thread that answers the warning is started before the registration, which brings
			// the warning up.
			Thread warning = AppFixture.clickInDialog("OK");
			clickRegister();
			warning.join();
			for (Object[][] cube : IntegrationController.registrationResults) {
				// Only the reference counts as registered.
				assertEquals("referenceFrameString".equals(cube[0][2]), cube[0][4]);
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.distortionMarginComboBox.setSelectedIndex(4));
		}
	}

	/**
	 * This file in the user's home is written and deleted by the profile tests.
	 */
	static final File PROFILES = new File(System.getProperty("user.home"), "APP-cameraProfiles.txt");
	// focal length in pixels of the test camera; its principal point is the centre of rotation
	static final double F = 20000, C = (W - 1) / 2.0;

	/** Writes the profile "test lens" of registerWithProfile, unless the user has a profile file. */
	static void writeProfile() throws Exception {
		// When the user already has the file, the test is skipped, so the file is never
		// overwritten.
		assumeFalse(PROFILES.exists(), "a camera profile file of this user is present");
		double r = Math.hypot(W, H) / 2;
		// One line, "test lens" then numbers. The first block holds -K and the second K. Both use
		// the half diagonal r = 141.4 of writeLights, so r^2 has the same units as the distortion
		// of the lights.
		java.nio.file.Files.writeString(PROFILES.toPath(), "test lens " + F + " " + F + " 0 " + C + " " + C + " " + C + " " + C + " 1 0 " + -K
				+ " 0 0 0 0 " + r + " " + C + " " + C + " 1 0 " + K + " 0 0 0 0 " + r + System.lineSeparator());
	}

	/**
	 * Registers with the stored camera profile "test lens" chosen (listed by the end of the first
	 * registration), and calibrated projective if calibrated: intrinsics F and C, the undistortion of
	 * the optics' K and its inverse.
	 */
	static void registerWithProfile(boolean calibrated) throws Exception {
		// Called before the try, so a skipped test never reaches the delete of the user's file.
		writeProfile();
		try {
			// the rotation-only fit leaves 0.14-0.18 px; the plain fit's random (RANSAC) pairs give 0.30 or 0.40 px
			registerWithoutAndWith(true, calibrated ? 1 : 0.5, () -> {
				AstroPixelProcessor.distortionModelComboBox.setSelectedItem("test lens");
				AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(calibrated ? 1 : 0);
			});
		} finally {
			PROFILES.delete();
		}
	}

	@Test
	void cometOffsetOfTheReferenceIsZeroWithTheProfilesUndistortion() throws Exception {
		File[] lights = writeLights(RegistrationTest.startClean());
		RegistrationTest.loadLights(lights);
		writeProfile();
		try {
			SwingUtilities.invokeAndWait(() -> {
				// The new profile must be listed before it can be picked.
				DistortionProfileLoader.refreshDistortionModels();
				AstroPixelProcessor.distortionModelComboBox.setSelectedItem("test lens");
				AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(2);
			});
			RegistrationPanel.mosaicMode = false;
			// invokeLater leaves this thread free to make the comet picks the registration waits
			// for.
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.registerButton.doClick());
			// the reference is shown first: its comet is picked away from the centre, the others are skipped
			for (int k = 0; k < lights.length; k++) {
				int f = RegistrationTest.nextPick(lights);
				if (k == 0) {
					RegistrationTest.clickComet(lights[f], 40, 40);
				}
				RegistrationTest.clickCometButton(k == 0 ? AstroPixelProcessor.cometControlM : AstroPixelProcessor.cometControlT);
				// The wait ends when this frame's pick is done or comet mode has ended.
				waitFor(() -> !IntegrationController.cometMode || RegistrationTest.nextPickDone(lights, f), 30);
			}
			waitFor(() -> RegistrationPanel.mosaicMode && !IntegrationController.processingRunning, 120);
			int ref = RegistrationTest.row(lights[RegistrationTest.referenceIndex(lights)].getName());
			// Entry 15 of result[8] holds one comet offset row per frame: x, y and a flag.
			Object[][] offsets = (Object[][]) ((Object[]) IntegrationController.registrationResults[ref][0][8])[15];
			assertEquals(true, offsets[ref][2]);
			assertEquals(0, (Double) offsets[ref][0], 1e-9);
			assertEquals(0, (Double) offsets[ref][1], 1e-9);
		} finally {
			PROFILES.delete();
			SwingUtilities.invokeAndWait(() -> {
				AstroPixelProcessor.registrationModeComboBox.setSelectedIndex(0);
				AstroPixelProcessor.distortionModelComboBox.setSelectedIndex(0);
			});
		}
	}

	@Test
	void chosenCameraProfileLowersTheRegistrationRmsAndIsStoredOnTheFrames() throws Exception {
		registerWithProfile(false);
		for (Object[][] cube : IntegrationController.registrationResults) {
			assertEquals("radialUndistortion", cube[0][10]);
			// The stored profile's -K comes through unchanged, so this check is exact. The fitted
			// K in the DDC test below is checked within 0.01.
			assertEquals(-K, ((double[]) ((Object[]) cube[0][8])[3])[4]);
		}
	}

	@Test
	void calibratedProjectiveFitsARotationOfTheProfilesCamera() throws Exception {
		registerWithProfile(true);
		// K^-1 H K of every light is a rotation
		double[][] k = { { F, 0, C }, { 0, F, C }, { 0, 0, 1 } };
		for (Object[][] cube : IntegrationController.registrationResults) {
			double[][] h = (double[][]) ((Object[]) cube[0][8])[4];
			double[][] m = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(k),
					MatrixOperations.multiplyTransposed(h, k, null, false, false, false), null, false, false, false);
			// A homography holds only up to scale, so m m^T must be a multiple of the identity,
			// with the tolerance taken relative to its first entry.
			double[][] mmt = MatrixOperations.multiplyTransposed(m, MatrixOperations.transpose(m), null, false, false, false);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					assertEquals(i == j ? mmt[0][0] : 0, mmt[i][j], 1e-9 * mmt[0][0]);
				}
			}
		}
		// 6) INTEGRATE with calibrated projective chosen resamples the lights through their camera rotations
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(1));
		try {
			File out = new File(((File) IntegrationController.frameRows[0][2]).getParentFile(), "calibrated");
			out.mkdirs();
			// the registration's frame list updater still holds the controls: a click now is lost and
			// its chooser answer would pick the directory in the next test's load
			waitFor(() -> AstroPixelProcessor.saveIntegrationDirectoryButton.isEnabled(), 60);
			AppFixture.chooseFiles(out);
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveIntegrationDirectoryButton.doClick());
			AppFixture.clickInDialog("OK");
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.integrateButton.doClick());
			File[] stack = new File[1];
			// The one-element array lets the condition hand the file out of the lambda.
			waitFor(() -> (stack[0] = IntegrationController2.lastOutputFile) != null, 120);
			Thread.sleep(500);
			try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits(stack[0])) {
				assertEquals("calibrated projective", fits.getHDU(0).getHeader().getStringValue("REGMODEL"));
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0));
		}
	}

	@Test
	void dynamicDistortionCorrectionLowersTheRegistrationRms() throws Exception {
		registerWithoutAndWithDdc(true, 0.5);
		// every light carries the one multiple view model: the r^2 term undoes the optics' K
		for (Object[][] cube : IntegrationController.registrationResults) {
			assertEquals("radialUndistortion", cube[0][10]);
			assertEquals(-K, ((double[]) ((Object[]) cube[0][8])[3])[4], 0.01);
		}
	}

	@Test
	void distortionProfileSavedFromTheRegisterTab() throws Exception {
		loadLights();
		java.nio.file.Path profiles = java.nio.file.Paths.get(CameraProfileStore.profilePath);
		// null means there was no file; it is deleted again afterwards. Otherwise the old bytes
		// are written back.
		byte[] before = java.nio.file.Files.exists(profiles) ? java.nio.file.Files.readAllBytes(profiles) : null;
		javax.swing.JTabbedPane steps = AppFixture.find(AstroPixelProcessor.mainToolPanel, javax.swing.JTabbedPane.class);
		javax.swing.AbstractButton save = BatchToolsTest.button((java.awt.Container) steps.getComponentAt(steps.indexOfTab("4) REGISTER")), "save distortion profile");
		assertTrue(save != null, "the box in 4) REGISTER");
		try {
			SwingUtilities.invokeAndWait(() -> {
				save.doClick();
				AstroPixelProcessor.registrationOptionsCheckBox.setSelected(true);
				AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(1);
			});
			waitFor(() -> !IntegrationController.processingRunning && AstroPixelProcessor.registerButton.isEnabled(), 60);
			RegistrationPanel.mosaicMode = false;
			BatchToolsTest.click(AstroPixelProcessor.registerButton);
			// The texts go into the dialog's text fields in the order they are found.
			fillAndConfirm("Initial camera calibration values", "50", "10");
			fillAndConfirm("Create camera profile", "testcam", "testlens");
			waitFor(() -> RegistrationPanel.mosaicMode && !IntegrationController.processingRunning, 120);
			assertTrue(new String(java.nio.file.Files.readAllBytes(profiles)).contains("testcam testlens "));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				save.setSelected(false);
				AstroPixelProcessor.registrationOptionsCheckBox.setSelected(false);
				AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
			});
			if (before == null) {
				java.nio.file.Files.deleteIfExists(profiles);
			} else {
				java.nio.file.Files.write(profiles, before);
			}
		}
	}

	/** Types the texts into the text fields of the dialog with this title and confirms it. */
	static void fillAndConfirm(String title, String... texts) throws Exception {
		java.awt.Dialog dialog = BatchToolsTest.waitFor(() -> BatchToolsTest.dialog(title), title);
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			java.util.List<javax.swing.JTextField> fields = StarAnalysisTest.findAll(dialog, javax.swing.JTextField.class);
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
			BatchToolsTest.button(dialog, "OK").doClick();
		});
	}

	@Test
	void framesOfOtherCamerasGetTheirOwnDistortionModels() throws Exception {
		// A gain of 1 only asks for no loss, because each light fits its own model.
		registerWithoutAndWithDdc(false, 1);
		// the reference keeps the reference model, each other light gets its own fit; every r^2 term works against K
		double[] reference = null;
		ArrayList<double[]> frames = new ArrayList<>();
		for (Object[][] cube : IntegrationController.registrationResults) {
			assertEquals("radialUndistortion", cube[0][10]);
			double[] params = (double[]) ((Object[]) cube[0][8])[3];
			assertTrue(params[4] < 0, "r^2 term " + params[4]);
			if ("referenceFrameString".equals(cube[0][2])) {
				reference = params;
			} else {
				frames.add(params);
			}
		}
		// Three lights: one reference and two others, each with a model of its own.
		assertEquals(2, frames.size());
		assertNotEquals(reference[4], frames.get(0)[4]);
		assertNotEquals(reference[4], frames.get(1)[4]);
		assertNotEquals(frames.get(0)[4], frames.get(1)[4]);
	}
}
