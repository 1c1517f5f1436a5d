/*
 * Drives each batch tool of the running application through its Swing windows, as a user would,
 * and checks the files the tool writes. Each test writes small 16-bit FITS frames with one star,
 * clicks the tool's button, feeds the file choosers and answers the dialogs, then reads the output
 * back with the nom.tam FITS library (ImageIO for TIFF) and compares headers and pixel values. The
 * helpers poll instead of blocking: waitFor retries a probe, dialog and button search the live
 * windows, and click only queues the click so the test thread stays free to answer the next
 * window. The order startOnFiles, the tool's own options, then saveInto follows the order in which
 * the tools ask.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/** The batch tools of the tools tab, driven through their own windows. */
class BatchToolsTest {

	/**
	 * Polls the probe every 100 ms for up to 60 s from the first call. Any result other than null
	 * or Boolean.FALSE ends the wait and is returned as is, so one helper waits both for objects
	 * (a dialog, a file array) and for conditions (returns TRUE).
	 */
	static <T> T waitFor(Supplier<T> probe, String what) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			T value = probe.get();
			// Only null and FALSE count as not yet: a probe returning 0 or an empty array would
			// end the wait at once.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		// on a timeout: the console, the windows' texts and the program's threads, for the test log
		StarAnalysisTest.dumpState();
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Matches by containment, not equality, so a short title such as "Import current image" also
	 * finds longer titles. If several dialogs match, the first one Window.getWindows lists wins.
	 * Returns null when none is showing, which waitFor reads as not yet.
	 */
	static Dialog dialog(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle() != null && ((Dialog) w).getTitle().contains(title)) {
				return (Dialog) w;
			}
		}
		return null;
	}

	/**
	 * Depth-first search of the whole component tree for a button whose text equals this text
	 * exactly, case included. Returns null if there is none.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Waits for the dialog with this title and clicks its button. */
	static void answer(String title, String buttonText) throws Exception {
		Dialog d = waitFor(() -> dialog(title), "dialog " + title);
		click(waitFor(() -> button(d, buttonText), buttonText + " in " + title));
		// Waiting for the dialog to close keeps a following answer from finding this same dialog
		// again, for example two "File exists" prompts in a row.
		waitFor(() -> !d.isShowing(), "closing " + title);
	}

	static void click(AbstractButton b) {
		// invokeLater, not invokeAndWait: a button that opens a modal dialog would block in
		// doClick until that dialog closes, and the test thread must stay free to answer it.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Writes n 64x48 16-bit frames with a star, levels 1000, 2000 ... */
	static File[] frames(File dir, String name, int n) throws Exception {
		// Frame i has background 1000 * (i + 1) and a star at (20, 15) peaking 8000 above it,
		// which the tests below rely on. Each frame has EXPTIME 60 and is named name + i +
		// ".fits", so "a" gives a0.fits and a1.fits.
		dir.mkdirs();
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			files[i] = TestFrames.writeFits16(new File(dir, name + i + ".fits"),
					TestFrames.withStars(64, 48, 1000 * (i + 1), 20, 15, 8000, 1.5), "EXPTIME", 60.0);
		}
		return files;
	}

	static BasicHDU<?> read(File f) throws Exception {
		try (Fits fits = new Fits(f)) {
			BasicHDU<?> hdu = fits.readHDU();
			// Loads the pixel data while the file is still open, so callers can use getKernel
			// after the Fits has been closed.
			hdu.getKernel();
			return hdu;
		}
	}

	/**
	 * First waits until the directory holds at least n entries (listFiles is null while it does
	 * not exist). It then waits until each of those names appears in column 2 of the frame list
	 * and the controls are idle again, so the assertions and the next test start from a finished
	 * run.
	 */
	static File[] waitFiles(File dir, int n) throws Exception {
		File[] written = waitFor(() -> {
			File[] out = dir.listFiles();
			return out != null && out.length >= n ? out : null;
		}, n + " files in " + dir);
		// the tool ends by adding its files to the frame list and giving the controls back
		waitFor(() -> IntegrationController.frameRows != null && java.util.Arrays.stream(written).allMatch(f -> java.util.Arrays
				.stream(IntegrationController.frameRows).anyMatch(r -> f.getName().equals(((File) r[2]).getName())))
				&& AstroPixelProcessor.batchProcessingButton.isEnabled() && FrameListPanel.visible && FrameListPanel.getCounter() == 0
				&& !FrameDetailsUpdater.updating, "the written files in the frame list");
		return written;
	}

	/** Clicks the tool button, picks the input files (declining to import the current image) and confirms them. */
	static void startOnFiles(AbstractButton toolButton, File... in) throws Exception {
		// The chooser thread is armed before the click, so the file chooser that the button opens
		// receives these files.
		Thread chooser = AppFixture.chooseFiles(in);
		click(toolButton);
		// The tool may first ask whether to import the current image. The wait ends either when
		// the chooser is done (no question was asked) or when that question shows. Answering No
		// lets the chooser go on.
		waitFor(() -> !chooser.isAlive() || dialog("Import current image") != null, "the file chooser");
		if (chooser.isAlive()) {
			answer("Import current image", "No");
		}
		// join makes sure the files have been handed over before the selection is confirmed.
		chooser.join();
		answer("Process files", "OK");
	}

	/** Picks the output directory, takes the default save options and waits for n files there. */
	static File[] saveInto(File out, int n) throws Exception {
		// The tool's options OK was only queued, so the directory chooser comes next. The join
		// returns once it has taken the output directory.
		Thread dir = AppFixture.chooseFiles(out);
		dir.join();
		answer("Save Options", "OK");
		File[] written = waitFiles(out, n);
		// Sorting by path puts output i next to input i, for example a0-am.fits before a1-am.fits.
		// This holds for up to ten inputs.
		java.util.Arrays.sort(written);
		return written;
	}

	@Test
	void batchAddWritesFramesWithConstantAdded() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] in = frames(new File(work, "add-in"), "a", 2);
		File out = new File(work, "add-out");
		out.mkdirs();
		startOnFiles(AstroPixelProcessor.batchProcessingButton, in);
		Dialog options = waitFor(() -> dialog("Batch add/multiply tool"), "add/multiply options");
		JTextField value = AppFixture.find(options, JTextField.class);
		// Setting the text with invokeAndWait means it is in place before the OK click, which is
		// queued after it.
		SwingUtilities.invokeAndWait(() -> value.setText("500"));
		click(button(options, "OK"));
		File[] written = saveInto(out, 2);
		for (int i = 0; i < 2; i++) {
			float[][] px = (float[][]) read(written[i]).getKernel();
			// the 16-bit data take the constant in their own units; the saved floats are scaled to 0..1
			assertTrue(written[i].getName().equals("a" + i + "-am.fits"), written[i].getName());
			// Frame 1: (2000 + 500) / 65535 ≈ 0.0381. At the star: (2000 + 8000 + 500) / 65535 ≈
			// 0.160, checked with a wider tolerance.
			assertEquals((1000 * (i + 1) + 500) / 65535.0, px[0][0], 1e-5);
			assertEquals((1000 * (i + 1) + 8500) / 65535.0, px[15][20], 1e-4);
		}
		// the question on the files and the options prompt are built on the event thread
		assertFalse(AppFixture.changedOffEventThread("FileModeChecker.check <"));
		assertFalse(AppFixture.changedOffEventThread("ModifyOptions.<init> <"));
	}

	@Test
	void batchModifyHeaderRewritesExposure() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] in = frames(new File(work, "hdr-in"), "h", 2);
		File out = new File(work, "hdr-out");
		out.mkdirs();
		startOnFiles(AstroPixelProcessor.headerModifyButton, in);
		Dialog options = waitFor(() -> dialog("Batch modify FITS metadata"), "metadata options");
		JTextField exposure = AppFixture.find(options, JTextField.class);
		SwingUtilities.invokeAndWait(() -> exposure.setText("120"));
		click(button(options, "OK"));
		File[] written = saveInto(out, 2);
		for (int i = 0; i < 2; i++) {
			BasicHDU<?> hdu = read(written[i]);
			assertEquals("h" + i + "-meta.fits", written[i].getName());
			// The header is rewritten from the 60 s written by frames to the typed 120.
			assertEquals(120.0, hdu.getHeader().getDoubleValue("EXPTIME"), 1e-9);
			float[][] px = (float[][]) hdu.getKernel();
			// The pixels are only scaled to 0..1, for example 2000 / 65535 ≈ 0.0305 for frame 1.
			assertEquals(1000 * (i + 1) / 65535.0, px[0][0], 1e-5);
		}
	}

	@Test
	void batchModifyHeaderOverwriteAllCoversLaterFrames() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] in = frames(new File(work, "ow-in"), "o", 2);
		File out = new File(work, "ow-out");
		out.mkdirs();
		// Pre-seeds the output directory with the names the tool writes (o0-meta.fits,
		// o1-meta.fits), so each write meets an existing file.
		for (int i = 0; i < 2; i++) {
			java.nio.file.Files.copy(in[i].toPath(), new File(out, "o" + i + "-meta.fits").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		startOnFiles(AstroPixelProcessor.headerModifyButton, in);
		Dialog options = waitFor(() -> dialog("Batch modify FITS metadata"), "metadata options");
		JTextField exposure = AppFixture.find(options, JTextField.class);
		SwingUtilities.invokeAndWait(() -> exposure.setText("120"));
		click(button(options, "OK"));
		AppFixture.chooseFiles(out).join();
		answer("Save Options", "OK");
		// "overwrite all" on the first existing file covers the second without asking again
		answer("File exists", "overwrite all");
		// Ends with "asked again" as soon as a second File exists prompt shows, or with "done"
		// once the frame list holds the two rows and the controls are idle, whichever comes first.
		String end = waitFor(() -> dialog("File exists") != null ? "asked again"
				: IntegrationController.frameRows != null && IntegrationController.frameRows.length == 2
						&& AstroPixelProcessor.batchProcessingButton.isEnabled() && FrameListPanel.getCounter() == 0
						&& !FrameDetailsUpdater.updating ? "done" : null, "the end of the run");
		if (dialog("File exists") != null) {
			// Answers a repeated prompt before the assertion fails, so no dialog is left open for
			// the next test.
			answer("File exists", "overwrite");
		}
		assertEquals("done", end);
		// Exactly two files: the existing ones were overwritten, not joined by renamed copies.
		assertEquals(2, out.list().length);
		for (int i = 0; i < 2; i++) {
			assertEquals(120.0, read(new File(out, "o" + i + "-meta.fits")).getHeader().getDoubleValue("EXPTIME"), 1e-9);
		}
	}

	@Test
	void batchCropWritesCroppedFrames() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] in = frames(new File(work, "crop-in"), "f", 2);
		File out = new File(work, "crop-out");
		out.mkdirs();
		startOnFiles(AstroPixelProcessor.batchCropButton, in);
		Dialog box = waitFor(() -> dialog("Batch crop tool"), "crop window");
		// Either viewer field reaching 48 means the first 64x48 frame is shown, so the corner
		// fields are live.
		waitFor(() -> ImageCanvas.imageHeight2 == 48 || ImagePanel.imageHeight == 48, "first frame in the viewer");
		// one corner at a time, as typed: an edit made while the last one is being applied is dropped
		JTextField[] f = new JTextField[4];
		int k = 0;
		// The four text fields in the content pane's second child, in component order, are taken
		// as left, top, right and bottom, the order of corners and of the sel fields read below.
		for (Component c : ((Container) ((javax.swing.JDialog) box).getContentPane().getComponent(1)).getComponents()) {
			if (c instanceof JTextField) {
				f[k++] = (JTextField) c;
			}
		}
		int[] corners = { 10, 5, 42, 29 };
		for (int i = 0; i < 4; i++) {
			JTextField field = f[i];
			String text = String.valueOf(corners[i]);
			SwingUtilities.invokeAndWait(() -> field.setText(""));
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> field.setText(text));
			int index = i;
			// Picks the index-th of selLeft, selTop, selRight and selBottom, so each corner is
			// confirmed as applied before the next one is typed.
			waitFor(() -> new int[] { IntegrationController.selLeft, IntegrationController.selTop, IntegrationController.selRight,
					IntegrationController.selBottom }[index] == corners[index], "corner " + i);
			Thread.sleep(300);
		}
		assertEquals(42, IntegrationController.selRight);
		assertEquals(29, IntegrationController.selBottom);
		// Armed before OK so the output directory chooser that follows receives out.
		Thread dir = AppFixture.chooseFiles(out);
		click(button(box, "OK"));
		dir.join();
		answer("Save Options", "OK");
		File[] written = waitFiles(out, 2);
		java.util.Arrays.sort(written);
		for (int i = 0; i < 2; i++) {
			BasicHDU<?> hdu = read(written[i]);
			assertTrue(written[i].getName().endsWith("f" + i + "-crop.fits"), written[i].getName());
			// getAxes lists the slowest axis first: height 29 - 5 = 24, then width 42 - 10 = 32.
			assertEquals(24, hdu.getAxes()[0]);
			assertEquals(32, hdu.getAxes()[1]);
			float[][] px = (float[][]) hdu.getKernel();
			// the crop starts at (10, 5): the star of (20, 15) lands on (10, 10); values are scaled to 0..1
			assertEquals(1000 * (i + 1) / 65535.0, px[0][0], 1e-4);
			assertEquals((1000 * (i + 1) + 8000) / 65535.0, px[10][10], 1e-3);
		}
	}

	@Test
	void batchRotateResizeWritesRotatedHalfSizeFrames() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] in = frames(new File(work, "rot-in"), "r", 2);
		File out = new File(work, "rot-out");
		out.mkdirs();
		// Found by its text in the main frame, since this test has no static field for the button.
		startOnFiles(button(AstroPixelProcessor.mainFrame, "batch rotate/resize"), in);
		Dialog options = waitFor(() -> dialog("Batch rotate/resize tool"), "rotate/resize options");
		JSpinner angle = AppFixture.find(options, JSpinner.class);
		// the spinner's editor is a text field too: the scale is the plain one
		JTextField scale = (JTextField) java.util.Arrays.stream(angle.getParent().getComponents())
				.filter(c -> c.getClass() == JTextField.class).findFirst().get();
		// Both values are set in one event-thread task before OK is queued.
		SwingUtilities.invokeAndWait(() -> {
			angle.setValue(90);
			scale.setText("0.5");
		});
		click(button(options, "OK"));
		File[] written = saveInto(out, 2);
		for (int i = 0; i < 2; i++) {
			BasicHDU<?> hdu = read(written[i]);
			assertEquals("r" + i + "--90degCW-0.5x-NN.fits", written[i].getName());
			// 64x48 turned a quarter clockwise and halved: 24 wide, 32 high
			assertEquals(32, hdu.getAxes()[0]);
			assertEquals(24, hdu.getAxes()[1]);
			float[][] px = (float[][]) hdu.getKernel();
			// the star of (20, 15) goes to (47 - 15, 20) = (32, 20), halved (16, 10); no pixel is
			// lost, the border rows neither: all are at least the background level
			double background = 1000 * (i + 1) / 65535.0;
			int peakX = 0, peakY = 0;
			for (int y = 0; y < px.length; y++) {
				for (int x = 0; x < px[y].length; x++) {
					assertTrue(px[y][x] > background - 1e-6, "pixel " + x + "," + y + ": " + px[y][x] * 65535);
					// The strict comparison keeps the first maximum in row order if two pixels
					// tie.
					if (px[y][x] > px[peakY][peakX]) {
						peakX = x;
						peakY = y;
					}
				}
			}
			assertEquals(background, px[0][0], 1e-6);
			assertEquals(16, peakX);
			assertEquals(10, peakY);
			// After resampling, the peak still stands more than 5000 of the star's 8000 above
			// background.
			assertTrue(px[10][16] > (1000 * (i + 1) + 5000) / 65535.0, "peak " + px[10][16] * 65535);
		}
	}

	@Test
	void batchSaveConvertsFramesTo16BitTiff() throws Exception {
		File work = AppFixture.start();
		AppFixture.clearMemory();
		File[] in = frames(new File(work, "save-in"), "s", 2);
		File out = new File(work, "save-out");
		out.mkdirs();
		// This button opens the save tool: its options panel appears inside the tools tab, not in
		// a dialog.
		startOnFiles(AstroPixelProcessor.batchRenameButton, in);
		// The cast is made only once the scroll pane both shows a SaveOptionsPanel and sits in the
		// tool container.
		SaveOptionsPanel options = waitFor(() -> AstroPixelProcessor.toolScrollPane.getViewport().getView() instanceof SaveOptionsPanel
				&& AstroPixelProcessor.toolScrollPane.getParent() == AstroPixelProcessor.toolContainer ? (SaveOptionsPanel) AstroPixelProcessor.toolScrollPane.getViewport().getView() : null,
				"the save options");
		SwingUtilities.invokeAndWait(() -> {
			options.fileTypeCombo.setSelectedItem("TIFF");
			options.bitDepthCombo.setSelectedItem("16 bits integers");
		});
		// Armed before the save click so the output directory chooser receives out.
		Thread dir = AppFixture.chooseFiles(out);
		click(button(options, "save"));
		dir.join();
		File[] written = waitFiles(out, 2);
		java.util.Arrays.sort(written);
		for (int i = 0; i < 2; i++) {
			assertEquals("s" + i + "-bst.tiff", written[i].getName());
			java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(written[i]);
			assertEquals(java.awt.image.BufferedImage.TYPE_USHORT_GRAY, img.getType());
			assertEquals(64, img.getWidth());
			assertEquals(48, img.getHeight());
			// the 16-bit input comes back in its own units
			assertEquals(1000 * (i + 1), img.getRaster().getSample(0, 0, 0), 1);
			assertEquals(1000 * (i + 1) + 8000, img.getRaster().getSample(20, 15, 0), 1);
		}
	}
}
