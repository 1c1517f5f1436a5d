/*
 * Drives the colour tools through their windows and checks the saved results channel by channel.
 * Each UI test builds an image with stars or spots at known places, walks the tool's windows with
 * the polling and clicking helpers of BatchToolsTest, and then finds the saved file in
 * IntegrationController.previousWorkDirectory by its name prefix. Most UI tests end by closing the
 * tool and waiting for its button to be enabled again, so the next test starts with the tool free.
 * The changedOffEventThread checks ask the fixture whether Swing state was changed off the event
 * thread in the named code. One test calls StatisticsUtils directly, with no windows.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

import nom.tam.fits.BasicHDU;

/** The colour tools of the tools tab (RGB combine, star reducer, HSL selective colour), driven through their own windows. */
class ColorToolsTest {

	/**
	 * Like BatchToolsTest.dialog, but for frames: returns the first showing frame whose title
	 * contains the text, or null so that waitFor keeps polling.
	 */
	static Frame frame(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Frame && w.isShowing() && ((Frame) w).getTitle().contains(title)) {
				return (Frame) w;
			}
		}
		return null;
	}

	/**
	 * The filter chooser is told apart from other combo boxes by offering the item "Red".
	 */
	static JComboBox<?> filterCombo(java.awt.Container c) {
		return comboWith(c, "Red");
	}

	/** The combo box under c that offers this item. */
	static JComboBox<?> comboWith(java.awt.Container c, String item) {
		// Depth-first search. It assumes each combo box found uses a DefaultComboBoxModel, whose
		// getIndexOf returns -1 when the item is missing.
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JComboBox && ((javax.swing.DefaultComboBoxModel<?>) ((JComboBox<?>) child).getModel()).getIndexOf(item) >= 0) {
				return (JComboBox<?>) child;
			}
			if (child instanceof java.awt.Container) {
				JComboBox<?> found = comboWith((java.awt.Container) child, item);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void combineRgbMixesThreeMonoFramesIntoOneColourFrameAfterAFourthIsRemoved() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File dir = new File(work, "rgb-in");
		dir.mkdirs();
		String[] names = { "red", "green", "blue", "extra" };
		File[] in = new File[4];
		for (int i = 0; i < 4; i++) {
			// a star at (20, 15) in red only, one at (40, 30) in green only, none in blue; the extra
			// red channel (removed again) has one at (50, 10)
			double[] star = i == 0 ? new double[] { 20, 15, 8000, 2 } : i == 1 ? new double[] { 40, 30, 8000, 2 } : i == 3 ? new double[] { 50, 10, 8000, 2 } : new double[0];
			// Backgrounds are 1000, 2000, 3000 and 4000 for red, green, blue and extra. The later
			// assertions only hold if the combine brings them to one level.
			in[i] = TestFrames.writeFits16(new File(dir, names[i] + ".fits"), TestFrames.withStars(64, 48, 1000 * (i + 1), star));
		}
		BatchToolsTest.click(AstroPixelProcessor.combineRgbButton);
		Frame mixer = BatchToolsTest.waitFor(() -> frame("RGB combine"), "the combine window");
		// One chooser, armed before the click, hands over all four files at once.
		Thread chooser = AppFixture.chooseFiles(in);
		BatchToolsTest.click(BatchToolsTest.button(mixer, "add channel(s)"));
		chooser.join();
		// One filter window opens per channel, in file order. i % 3 + 1 gives indexes 1, 2, 3, 1,
		// so the extra file takes the same filter as red.
		for (int i = 0; i < 4; i++) {
			Frame formula = BatchToolsTest.waitFor(() -> frame("Choose a composite formula"), "filter of channel " + i);
			JComboBox<?> filter = filterCombo(formula);
			int index = i % 3 + 1;
			SwingUtilities.invokeAndWait(() -> filter.setSelectedItem(CompositeFormulaDialog.filterNames[index]));
			BatchToolsTest.click(BatchToolsTest.button(formula, "Ok"));
			BatchToolsTest.waitFor(() -> !formula.isShowing(), "closing the filter window");
		}
		// The remove button turning on is the sign that the channels have been loaded.
		BatchToolsTest.waitFor(() -> BatchToolsTest.button(mixer, "remove channel").isEnabled(), "the channels");
		BatchToolsTest.click(BatchToolsTest.button(mixer, "remove channel"));
		Frame removal = BatchToolsTest.waitFor(() -> frame("remove data"), "the remove window");
		JComboBox<?> channels = AppFixture.find(removal, JComboBox.class);
		// The fourth entry must be the extra file, or index 3 would remove a channel the
		// assertions need.
		assertTrue(channels.getItemAt(3).toString().contains("extra"), channels.getItemAt(3).toString());
		SwingUtilities.invokeAndWait(() -> channels.setSelectedIndex(3));
		BatchToolsTest.click(BatchToolsTest.button(removal, "ok"));
		BatchToolsTest.waitFor(() -> !removal.isShowing(), "closing the remove window");
		Thread.sleep(1000);
		File before = IntegrationController.previousWorkDirectory;
		BatchToolsTest.click(BatchToolsTest.button(mixer, "save"));
		BatchToolsTest.answer("Save Options", "OK");
		File out = BatchToolsTest.waitFor(() -> {
			// Accepts either naming of the output and takes the first match. before is only used
			// in the timeout message.
			File[] f = IntegrationController.previousWorkDirectory.listFiles((d, n) -> n.startsWith("combine") || n.contains("-RGB"));
			return f != null && f.length > 0 ? f[0] : null;
		}, "the combined file in " + before);
		Thread.sleep(500);
		BasicHDU<?> hdu = BatchToolsTest.read(out);
		int[] axes = hdu.getAxes();
		// Three planes of 48 rows by 64, indexed below as px[channel][y][x].
		assertEquals(3, axes[0]);
		assertEquals(48, axes[1]);
		assertEquals(64, axes[2]);
		float[][][] px = (float[][][]) hdu.getKernel();
		// the backgrounds are brought to one level; each star shows only in its own channel
		float bg = px[0][2][2];
		assertEquals(bg, px[1][2][2], 1e-4);
		assertEquals(bg, px[2][2][2], 1e-4);
		// 8000 / 65535 ≈ 0.122 above the common background, with room for the star's sampling.
		assertEquals(8000 / 65535.0, px[0][15][20] - bg, 2e-3);
		assertEquals(0, px[1][15][20] - bg, 1e-4);
		assertEquals(8000 / 65535.0, px[1][30][40] - bg, 2e-3);
		assertEquals(0, px[0][30][40] - bg, 1e-4);
		assertEquals(0, px[2][15][20] - bg, 1e-4);
		assertEquals(0, px[2][30][40] - bg, 1e-4);
		// No trace of the extra channel's star at (50, 10) in red shows that the removal took
		// effect.
		assertEquals(0, px[0][10][50] - bg, 1e-4);
		BatchToolsTest.click(BatchToolsTest.button(mixer, "close"));
		BatchToolsTest.waitFor(() -> AstroPixelProcessor.combineRgbButton.isEnabled(), "the controls back");
		assertFalse(AppFixture.changedOffEventThread("ColorMixer.<init> <"));
	}

	/** The red channel's green slider puts half of red into green; the blue channel's bg slider lifts blue. */
	@Test
	void combineSlidersReachTheSavedMix() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File dir = new File(work, "mix-in");
		dir.mkdirs();
		File[] in = new File[3];
		for (int i = 0; i < 3; i++) {
			double[] star = i == 0 ? new double[] { 20, 15, 8000, 2 } : i == 1 ? new double[] { 40, 30, 8000, 2 } : new double[0];
			in[i] = TestFrames.writeFits16(new File(dir, "mix" + i + ".fits"), TestFrames.withStars(64, 48, 1000 * (i + 1), star));
		}
		BatchToolsTest.click(AstroPixelProcessor.combineRgbButton);
		Frame window = BatchToolsTest.waitFor(() -> frame("RGB combine"), "the combine window");
		ColorMixer mixer = (ColorMixer) ((javax.swing.JFrame) window).getContentPane();
		Thread chooser = AppFixture.chooseFiles(in);
		BatchToolsTest.click(BatchToolsTest.button(window, "add channel(s)"));
		chooser.join();
		for (int i = 0; i < 3; i++) {
			Frame formula = BatchToolsTest.waitFor(() -> frame("Choose a composite formula"), "filter of channel " + i);
			JComboBox<?> filter = filterCombo(formula);
			int index = i + 1;
			SwingUtilities.invokeAndWait(() -> filter.setSelectedItem(CompositeFormulaDialog.filterNames[index]));
			BatchToolsTest.click(BatchToolsTest.button(formula, "Ok"));
			BatchToolsTest.waitFor(() -> !formula.isShowing(), "closing the filter window");
		}
		// Waits for all three channels and an enabled save button before the sliders are touched.
		BatchToolsTest.waitFor(() -> mixer.selectedItems.size() == 3 && BatchToolsTest.button(window, "save").isEnabled(), "the channels");
		SwingUtilities.invokeAndWait(() -> {
			mixer.greenSliders[0].setValue(100);
			mixer.backgroundSliders[2].setValue(50);
		});
		// Deletes combined files left by earlier runs in the same directory, so the wait below can
		// only find this save's output.
		for (File old : IntegrationController.previousWorkDirectory.listFiles((d, n) -> n.startsWith("combine") || n.contains("-RGB"))) {
			old.delete();
		}
		// the result is named after the object that 6) INTEGRATE asked for
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.objectNameField.setText("M27"));
		BatchToolsTest.click(BatchToolsTest.button(window, "save"));
		BatchToolsTest.answer("Save Options", "OK");
		File out = BatchToolsTest.waitFor(() -> {
			File[] f = IntegrationController.previousWorkDirectory.listFiles((d, n) -> n.startsWith("M27-RGB"));
			return f != null && f.length > 0 ? f[0] : null;
		}, "the combined file M27-RGB");
		Thread.sleep(500);
		float[][][] px = (float[][][]) BatchToolsTest.read(out).getKernel();
		// green is half the red channel and half the green one; blue is the blue channel 0.05 up
		float bg = px[0][2][2];
		assertEquals(bg, px[1][2][2], 1e-4);
		assertEquals(bg + 0.05, px[2][2][2], 1e-4);
		// At the red star, green gains half of red's excess over background.
		assertEquals(0.5 * (px[0][15][20] - bg), px[1][15][20] - bg, 1e-4);
		// The green star is halved: 0.5 * 8000 / 65535 ≈ 0.061 above background.
		assertEquals(0.5 * 8000 / 65535.0, px[1][30][40] - bg, 1e-3);
		assertEquals(0, px[0][30][40] - bg, 1e-4);
		assertEquals(bg + 0.05, px[2][15][20], 1e-4);
		BatchToolsTest.click(BatchToolsTest.button(window, "close"));
		BatchToolsTest.waitFor(() -> AstroPixelProcessor.combineRgbButton.isEnabled(), "the controls back");
	}

	@Test
	void starReducerShrinksTheStarsAndWritesSr() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File dir = new File(work, "sr-in");
		dir.mkdirs();
		// six stars: star detection gives up on five or fewer
		File in = TestFrames.writeFits16(new File(dir, "stars.fits"), TestFrames.withStars(64, 48, 1000,
				16, 12, 20000, 2.0, 44, 14, 15000, 2.0, 20, 34, 18000, 2.0, 48, 36, 12000, 2.0,
				32, 24, 16000, 2.0, 54, 26, 13000, 2.0));
		Thread chooser = AppFixture.chooseFiles(in);
		BatchToolsTest.click(AstroPixelProcessor.starReducerButton);
		// A prefix of the longer question title, matched by containment in BatchToolsTest.dialog.
		BatchToolsTest.waitFor(() -> !chooser.isAlive() || BatchToolsTest.dialog("Import current image into the star") != null, "the file chooser");
		if (chooser.isAlive()) {
			BatchToolsTest.answer("Import current image into the star", "No");
		}
		chooser.join();
		Frame window = BatchToolsTest.waitFor(() -> frame("star reducer"), "the star reducer window");
		javax.swing.AbstractButton calculate = BatchToolsTest.button(window, "calculate");
		// calculate turns on only once the star analysis of the loaded image is done.
		BatchToolsTest.waitFor(() -> calculate.isEnabled(), "the star analysis");
		BatchToolsTest.click(calculate);
		javax.swing.AbstractButton save = BatchToolsTest.button(window, "save");
		// The click was only queued. The pause lets it run before save's enabled state is polled.
		Thread.sleep(500);
		BatchToolsTest.waitFor(() -> save.isEnabled(), "the reduction");
		BatchToolsTest.click(save);
		BatchToolsTest.answer("Save Options", "OK");
		File out = BatchToolsTest.waitFor(() -> {
			File[] f = IntegrationController.previousWorkDirectory.listFiles((d, n) -> n.startsWith("stars-sr"));
			return f != null && f.length > 0 ? f[0] : null;
		}, "stars-sr");
		Thread.sleep(500);
		float[][] px = (float[][]) BatchToolsTest.read(out).getKernel();
		// the background stays, the star peaks (21000 and 16000 of 65535) come down by more than half
		assertEquals(1000 / 65535.0, px[2][2], 1e-4);
		// 21000 / 65535 ≈ 0.320, so the peak must drop below ≈ 0.160 yet stay above the
		// background.
		assertTrue(px[12][16] < 0.5 * 21000 / 65535.0 && px[12][16] > px[2][2], "peak " + px[12][16]);
		assertTrue(px[14][44] < 0.5 * 16000 / 65535.0 && px[14][44] > px[2][2], "peak " + px[14][44]);
		javax.swing.AbstractButton close = BatchToolsTest.button(window, "close");
		// Clicks close only if the window is still open and has such a button.
		if (window.isShowing() && close != null) {
			BatchToolsTest.click(close);
		}
		BatchToolsTest.waitFor(() -> AstroPixelProcessor.starReducerButton.isEnabled(), "the controls back");
		assertFalse(AppFixture.changedOffEventThread("ReductionRunner.<init> <"));
	}

	/** The star reducer's filters reject beyond the spread of one side of the median: the float lower and upper semi-deviations take the samples below and above it, as the double ones do. */
	@Test
	void starReducerSemiDeviationsTakeTheirOwnSideOfTheMedian() {
		float[] sizes = { 1, 2, 3, 10, 30 };
		// below 3: deviations -2 and -1
		assertEquals(Math.sqrt(5 / 2.0), StatisticsUtils.lowerSemiDeviation(sizes, 3f, true), 1e-5);
		// above 3: deviations 7 and 27, the spread filters 3 to 5 reject below the median by
		assertEquals(Math.sqrt(778 / 2.0), StatisticsUtils.upperSemiDeviation(sizes, 3f, true), 1e-4);
	}

	@Test
	void selectiveColorDesaturatesTheRedRangeOnlyAndWritesSc() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File dir = new File(work, "sc-in");
		dir.mkdirs();
		// grey background with grey noise, a red spot, a green spot and a white star that sets the range
		float[][][] rgb = new float[3][48][64];
		// A fixed seed makes the noise, and so every compared pixel, the same on each run.
		java.util.Random noise = new java.util.Random(7);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				double grey = 0.05 + 0.005 * noise.nextGaussian();
				// Gaussian spots of height 0.3 over the 0.05 grey: red at (16, 24), green at (48,
				// 24).
				double red = 0.3 * Math.exp(-((x - 16) * (x - 16) + (y - 24) * (y - 24)) / 18.0);
				double green = 0.3 * Math.exp(-((x - 48) * (x - 48) + (y - 24) * (y - 24)) / 18.0);
				rgb[0][y][x] = (float) (grey + red);
				rgb[1][y][x] = (float) (grey + green);
				rgb[2][y][x] = (float) grey;
			}
		}
		for (int b = 0; b < 3; b++) {
			// The white star at (32, 8) is 1 in every band.
			rgb[b][8][32] = 1f;
		}
		// red pixels in the first and the last column, and in the first and the last row
		rgb[0][40][0] = rgb[0][40][63] = 0.35f;
		rgb[0][0][20] = rgb[0][47][20] = 0.35f;
		File in = new File(dir, "colour.fits");
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits()) {
			// The float cube becomes the primary HDU, one plane per colour.
			fits.addHDU(nom.tam.fits.Fits.makeHDU(rgb));
			fits.write(in);
		}
		Thread chooser = AppFixture.chooseFiles(in);
		BatchToolsTest.click(AstroPixelProcessor.selectiveColorButton);
		BatchToolsTest.waitFor(() -> !chooser.isAlive() || BatchToolsTest.dialog("HSL selective color?") != null, "the file chooser");
		if (chooser.isAlive()) {
			BatchToolsTest.answer("HSL selective color?", "No");
		}
		chooser.join();
		// The static field stays null until the tool has built its panel, so waitFor returns the
		// panel itself.
		SelectiveColorPanel panel = BatchToolsTest.waitFor(() -> SelectiveColorListener.selectiveColorImage, "the selective colour panel");
		BatchToolsTest.waitFor(() -> SwingUtilities.isDescendingFrom(panel, AstroPixelProcessor.mainFrame), "the panel in the tools");
		// range RED over all levels, saturation -100 %
		SwingUtilities.invokeAndWait(() -> {
			panel.rangeSelector.setSelectedIndex(0);
			panel.presetSelectors[0].setSelectedItem(SelectiveColorPanel.presetRange0To100);
			// -1000 on the slider is the -100 % saturation named above.
			panel.saturationSliders[0].setValue(-1000);
		});
		// the panel's buttons are off from the click until its worker is done; the calculation's
		// preview puts the control panel back together on the event thread only
		SwingUtilities.invokeAndWait(panel.calculateButton::doClick);
		BatchToolsTest.waitFor(() -> panel.calculateButton.isEnabled(), "the calculation");
		assertFalse(AppFixture.changedOffEventThread("ImageLoaderTask.showResults < unnamed.SelectiveColorWorker"));
		SwingUtilities.invokeAndWait(panel.applyButton::doClick);
		BatchToolsTest.waitFor(() -> panel.applyButton.isEnabled(), "apply");
		// keeping the result resets the range sliders and labels on the event thread only
		assertFalse(AppFixture.changedOffEventThread("< unnamed.SelectiveColorWorker.computeSelectiveColors"));
		BatchToolsTest.click(panel.saveButton);
		BatchToolsTest.answer("Save Options", "OK");
		File out = BatchToolsTest.waitFor(() -> {
			File[] f = IntegrationController.previousWorkDirectory.listFiles((d, n) -> n.startsWith("colour-SC"));
			return f != null && f.length > 0 ? f[0] : null;
		}, "colour-SC");
		// Waits until the save has finished before reading the file and before the cancel below.
		BatchToolsTest.waitFor(() -> panel.saveButton.isEnabled(), "the save");
		float[][][] px = (float[][][]) BatchToolsTest.read(out).getKernel();
		// the red spot turns grey of the same luminance; the green spot and the grey background stay
		assertEquals(px[0][24][16], px[1][24][16], 1e-3);
		assertEquals(px[0][24][16], px[2][24][16], 1e-3);
		// The red spot's centre must become grey at its luminance, with Rec. 709 weights: about
		// 0.2125 * 0.35 + 0.7154 * 0.05 + 0.0721 * 0.05 ≈ 0.114.
		assertEquals(0.2125 * rgb[0][24][16] + 0.7154 * rgb[1][24][16] + 0.0721 * rgb[2][24][16], px[0][24][16], 1e-3);
		for (int b = 0; b < 3; b++) {
			assertEquals(rgb[b][24][48], px[b][24][48], 1e-4);
			assertEquals(rgb[b][5][5], px[b][5][5], 1e-4);
			assertEquals(rgb[b][40][32], px[b][40][32], 1e-4);
		}
		for (int x : new int[] { 0, 63 }) {
			// The edge columns are desaturated too: green, which was grey noise, now carries the
			// red pixel's luminance.
			assertEquals(0.2125 * rgb[0][40][x] + 0.7154 * rgb[1][40][x] + 0.0721 * rgb[2][40][x], px[1][40][x], 1e-3);
		}
		for (int y : new int[] { 0, 47 }) {
			assertEquals(0.2125 * rgb[0][y][20] + 0.7154 * rgb[1][y][20] + 0.0721 * rgb[2][y][20], px[1][y][20], 1e-3);
		}
		BatchToolsTest.click(panel.cancelToolButton);
		BatchToolsTest.waitFor(() -> SelectiveColorListener.selectiveColorImage == null && AstroPixelProcessor.selectiveColorButton.isEnabled(), "the controls back");
	}

	@Test
	void selectiveColorRefusesAMonoImage() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		// A single-plane image, which the tool is expected to refuse.
		File in = TestFrames.writeFits16(new File(work, "mono-sc.fits"), TestFrames.withStars(64, 48, 1000, 20, 15, 8000, 2));
		Thread chooser = AppFixture.chooseFiles(in);
		BatchToolsTest.click(AstroPixelProcessor.selectiveColorButton);
		BatchToolsTest.waitFor(() -> !chooser.isAlive() || BatchToolsTest.dialog("HSL selective color?") != null, "the file chooser");
		if (chooser.isAlive()) {
			BatchToolsTest.answer("HSL selective color?", "No");
		}
		chooser.join();
		java.awt.Dialog warning = BatchToolsTest.waitFor(() -> BatchToolsTest.dialog("Warning!"), "the warning");
		javax.swing.JTextArea text = AppFixture.find(warning, javax.swing.JTextArea.class);
		// Checks the text of the warning, not only that a dialog titled Warning! appeared.
		assertTrue(text.getText().contains("isn't") && text.getText().contains("a supported color image"), text.getText());
		BatchToolsTest.answer("Warning!", "OK");
		BatchToolsTest.waitFor(() -> AstroPixelProcessor.selectiveColorButton.isEnabled(), "the controls back");
		// After the refusal no selective colour panel has been created.
		assertEquals(null, SelectiveColorListener.selectiveColorImage);
	}
}
