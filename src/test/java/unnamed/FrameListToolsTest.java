/*
 * Drives the running application through its Swing UI to check two frame-list tools: the
 * analytical chart built from star-analysis results, and the crop of the reference frame chosen
 * through the composition combo. Each test starts the shared fixture, clears memory, and has
 * StarAnalysisTest make and analyse synthetic lights where it needs them. It then clicks menu
 * items, answers dialogs by their titles, and polls static state in IntegrationController,
 * PreviewFilterWorker and AstroPixelProcessor until the work is done. The helpers find a showing
 * button in any window, locate single-colour blobs in a rendered chart, and dispatch synthetic
 * mouse events on the event thread.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/** Issue 17 beside the batch tools: the analytical chart of the frame list and the crop of the reference frame for the composition. */
class FrameListToolsTest {

	/**
	 * Returns the first button with this text, as BatchToolsTest.button matches it, that is on
	 * screen in any open window, or null. Hidden windows can hold buttons too, so only one that is
	 * showing counts.
	 */
	static AbstractButton showingButton(String text) {
		for (Window w : Window.getWindows()) {
			AbstractButton b = BatchToolsTest.button(w, text);
			if (b != null && b.isShowing()) {
				return b;
			}
		}
		return null;
	}

	/** Centres (x, y) of the blobs of exactly this colour, as found by a flood fill. */
	static List<double[]> blobs(BufferedImage img, int rgb) {
		List<double[]> out = new ArrayList<>();
		// Marks pixels already taken into a blob, so each pixel belongs to at most one blob and no
		// blob is started again from its inside.
		boolean[][] seen = new boolean[img.getHeight()][img.getWidth()];
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// The alpha byte is masked off, so only the RGB value is compared with rgb.
				if (seen[y][x] || (img.getRGB(x, y) & 0xffffff) != rgb) {
					continue;
				}
				double sx = 0, sy = 0;
				int n = 0;
				// An explicit stack rather than recursion, so a large blob cannot overflow the
				// call stack.
				java.util.ArrayDeque<int[]> stack = new java.util.ArrayDeque<>();
				stack.push(new int[] { x, y });
				seen[y][x] = true;
				while (!stack.isEmpty()) {
					int[] p = stack.pop();
					sx += p[0];
					sy += p[1];
					n++;
					// Only the four side neighbours are followed, so blobs that touch only at a
					// corner stay separate.
					for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
						int qx = p[0] + d[0], qy = p[1] + d[1];
						if (qx >= 0 && qy >= 0 && qx < img.getWidth() && qy < img.getHeight() && !seen[qy][qx]
								&& (img.getRGB(qx, qy) & 0xffffff) == rgb) {
							// A pixel is marked when it is pushed, not when it is popped, so it is
							// pushed at most once.
							seen[qy][qx] = true;
							stack.push(new int[] { qx, qy });
						}
					}
				}
				// The centre is the mean pixel coordinate, and n is at least 1 because the start
				// pixel is counted. For example, a blob of (10, 5) and (11, 5) gives (10.5, 5).
				out.add(new double[] { sx / n, sy / n });
			}
		}
		return out;
	}

	@Test
	void analyticalChartShowsOnePointPerLight() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		// Three lights with different middle arguments, so the analysis gives three different
		// values for the chart's y ratios.
		File[] lights = { StarAnalysisTest.light(dir, "g-few", 8, 2.0), StarAnalysisTest.light(dir, "g-many", 15, 2.0),
				StarAnalysisTest.light(dir, "g-some", 11, 2.0) };
		StarAnalysisTest.analyse(lights);
		StarAnalysisTest.press(0, true);
		AbstractButton item = BatchToolsTest.waitFor(() -> showingButton("create analytical graph"), "the frame-list menu");
		BatchToolsTest.click(item);
		Dialog options = BatchToolsTest.waitFor(() -> BatchToolsTest.dialog("Which analytical results"), "the chart options");
		// Runs on the event thread and leaves only the "#stars, star density" box selected, so the
		// first paint's colour appears only for that series.
		SwingUtilities.invokeAndWait(() -> {
			for (JCheckBox box : StarAnalysisTest.findAll(options, JCheckBox.class)) {
				box.setSelected(box.getText().equals("#stars, star density"));
			}
		});
		BatchToolsTest.click(BatchToolsTest.button(options, "OK"));
		// Polls until the preview worker has finished filtering a frame whose element 16 ends in
		// "-analytical_results", so an earlier preview is not taken for the chart. Element 1 holds
		// the rendered image.
		Object[] shown = BatchToolsTest.waitFor(() -> PreviewFilterWorker.frame != null && PreviewFilterWorker.filterDone
				&& String.valueOf(PreviewFilterWorker.frame[16]).endsWith("-analytical_results") ? PreviewFilterWorker.frame : null, "the chart");
		BufferedImage chart = (BufferedImage) shown[1];
		// the first series' markers (JFreeChart's first paint): one per light, and one in the legend at the foot
		List<double[]> marks = blobs(chart, 0xff5555);
		// Three markers for the lights plus one in the legend.
		assertEquals(4, marks.size());
		// The legend lies at the foot, so it has the largest y. After sorting by y it is last, and
		// removing index 3 drops it.
		marks.sort((a, b) -> Double.compare(a[1], b[1]));
		marks.remove(3);
		// Sorted by x, so index i is the point of frame i.
		marks.sort((a, b) -> Double.compare(a[0], b[0]));
		// frame n at x = n, evenly spaced; y = stars / most stars, so the y gaps keep the ratios of the counts
		assertEquals(marks.get(1)[0] - marks.get(0)[0], marks.get(2)[0] - marks.get(1)[0], 1.0);
		double[] norm = new double[3];
		double most = 0;
		for (int i = 0; i < 3; i++) {
			// Column 6 of each frame row is parsed as that frame's value, in the same order as the
			// x-sorted markers.
			norm[i] = Double.parseDouble((String) IntegrationController.frameRows[i][6]);
			most = Math.max(most, norm[i]);
		}
		int top = 0;
		for (int i = 0; i < 3; i++) {
			// Divides by the largest value. top keeps the index whose value is exactly 1.0, and if
			// values tie the last one wins.
			norm[i] /= most;
			top = norm[i] == 1.0 ? i : top;
		}
		// pixels per unit from the two other frames against the top one
		int a = (top + 1) % 3, b = (top + 2) % 3;
		// Pixels per unit of normalized value, measured from the top frame to frame a. If the
		// values were 8, 15 and 11, a (8/15 ≈ 0.533) sat 233 px below top, scale ≈ 233 / 0.467 ≈
		// 500, and b (0.733) is then expected 0.267 × 500 ≈ 133 px below top.
		double scale = (marks.get(a)[1] - marks.get(top)[1]) / (1.0 - norm[a]);
		assertEquals((1.0 - norm[b]) * scale, marks.get(b)[1] - marks.get(top)[1], 1.0);
		// A scale above 100 px per unit shows the points spread over the plot instead of bunching
		// together.
		assertTrue(scale > 100, "the points spread over the plot: " + scale);
	}

	/**
	 * Dispatches a primary-button event of the given id at (x, y). invokeAndWait lets the handler
	 * finish before the caller sends the next event, so press, drag and release arrive in order.
	 */
	static void mouse(java.awt.Component c, int id, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(),
				java.awt.event.InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1)));
	}

	@Test
	void cropChosenAgainWithoutAnalysedStarsAsksOnce() throws Exception {
		AppFixture.start();
		AppFixture.clearMemory();
		// the crop composition is in use, as after an applied crop, and the frames are gone
		IntegrationController.frameState.currentFilter = AstroPixelProcessor.compositionModes[2];
		try {
			// invokeLater keeps the test thread free to answer the prompt that the selection
			// raises.
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem(AstroPixelProcessor.compositionModes[2]));
			BatchToolsTest.answer("Stars are not yet analysed", "OK");
			// After a second the prompt must not be showing again; a second prompt would fail
			// here.
			Thread.sleep(1000);
			assertNull(BatchToolsTest.dialog("Stars are not yet analysed"));
		} finally {
			// Puts back the first composition and waits for frameState to follow, so later tests
			// do not start in crop mode.
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem(AstroPixelProcessor.compositionModes[0]));
			BatchToolsTest.waitFor(() -> AstroPixelProcessor.compositionModes[0].equals(IntegrationController.frameState.currentFilter), "the full composition");
		}
	}

	@Test
	void cropOfTheReferenceIsDrawnAndApplied() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		StarAnalysisTest.analyse(StarAnalysisTest.light(dir, "c-few", 8, 2.0), StarAnalysisTest.light(dir, "c-many", 15, 2.0));
		// Waits until some row's column 10 contains " REF", meaning a reference frame is chosen
		// before the crop is asked for.
		BatchToolsTest.waitFor(() -> java.util.Arrays.stream(IntegrationController.frameRows).anyMatch(r -> String.valueOf(r[10]).contains(" REF")),
				"the reference frame");
		// invokeLater, so this thread can answer the two prompts in the order they appear.
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.compositionComboBox.setSelectedItem("crop"));
		BatchToolsTest.answer("Draw a crop of the reference frame?", "Yes");
		BatchToolsTest.answer("Select crop", "OK");
		// the crop job's prompts and its switch to drawing are made on the event thread, not by its workers
		assertFalse(AppFixture.changedOffEventThread("< unnamed.CropStateChecker."));
		assertFalse(AppFixture.changedOffEventThread("< unnamed.CropSelectionTask."));
		// the composition combo gives its place to APPLY CROP while the crop is drawn
		BatchToolsTest.waitFor(() -> AstroPixelProcessor.previewPanel.getParent() == AstroPixelProcessor.compositionPanel, "APPLY CROP");
		AppFixture.flushEvents();
		java.awt.Component viewer = AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive
				? IntegrationController.imageCanvas : IntegrationController.imagePanel;
		// Drawing has started once the image mouse handler is registered on whichever viewer is
		// active: the OpenGL canvas or the image panel.
		BatchToolsTest.waitFor(() -> java.util.Arrays.asList(viewer.getMouseListeners()).contains(IntegrationController.imageMouseHandler),
				"the crop drawing");
		// a 60 x 40 drag around the centre of the viewer, where the centre of the 128 x 96 reference is
		int cx = viewer.getWidth() / 2, cy = viewer.getHeight() / 2;
		mouse(viewer, java.awt.event.MouseEvent.MOUSE_PRESSED, cx - 30, cy - 20);
		mouse(viewer, java.awt.event.MouseEvent.MOUSE_DRAGGED, cx + 30, cy + 20);
		mouse(viewer, java.awt.event.MouseEvent.MOUSE_RELEASED, cx + 30, cy + 20);
		// After the release the selection must count as valid, or the crop button has nothing to
		// apply.
		assertTrue(IntegrationController.selectionValid);
		BatchToolsTest.click(AstroPixelProcessor.cropButton);
		// The crop is applied once the combo is back in the composition panel and cropPending is
		// cleared.
		BatchToolsTest.waitFor(() -> AstroPixelProcessor.compositionComboBox.getParent() == AstroPixelProcessor.compositionPanel
				&& !IntegrationController.frameState.cropPending, "the crop applied");
		assertEquals("crop", AstroPixelProcessor.compositionComboBox.getSelectedItem());
		int[] crop = { IntegrationController.cropMinX, IntegrationController.cropMinY, IntegrationController.cropMaxX, IntegrationController.cropMaxY };
		// The applied crop bounds must equal the drawn selection bounds.
		assertEquals(java.util.Arrays.toString(new int[] { IntegrationController.selLeft, IntegrationController.selTop, IntegrationController.selRight,
				IntegrationController.selBottom }), java.util.Arrays.toString(crop));
		// The drag was centred on the viewer, so the crop centre should be within 2 px of (64,
		// 48), the middle of the 128 × 96 reference.
		assertEquals(64, (crop[0] + crop[2]) / 2.0, 2);
		assertEquals(48, (crop[1] + crop[3]) / 2.0, 2);
		// The viewer's scale is unknown, but the 60 × 40 drag's aspect ratio of 1.5 should
		// survive, within 0.3.
		assertEquals(1.5, (crop[2] - crop[0]) / (double) (crop[3] - crop[1]), 0.3);
		// 6) INTEGRATE with the "crop" composition: the stack covers the crop, corners included
		File out = java.nio.file.Files.createTempDirectory(dir.toPath(), "crop-stack").toFile();
		AppFixture.chooseFiles(out);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.saveIntegrationDirectoryButton.doClick());
		AppFixture.clickInDialog("OK");
		// Cleared first, so the wait below sees only this integration's output.
		IntegrationController2.lastOutputFile = null;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.integrateButton.doClick());
		File stack = BatchToolsTest.waitFor(() -> IntegrationController2.lastOutputFile, "the integration");
		Thread.sleep(500);
		nom.tam.fits.BasicHDU<?> hdu = BatchToolsTest.read(stack);
		// The bounds are inclusive, hence the +1. axes[0] is the row count and is compared with
		// the height; axes[1] is the width.
		assertEquals(crop[3] - crop[1] + 1, hdu.getAxes()[0]);
		assertEquals(crop[2] - crop[0] + 1, hdu.getAxes()[1]);
		// Takes the middle pixel of the middle row. It must be 1000 on the 16-bit scale, stored
		// divided by 65535, within 5 %.
		float[] row = ((float[][]) hdu.getKernel())[hdu.getAxes()[0] / 2];
		assertEquals(1000 / 65535.0, row[row.length / 2], 1000 / 65535.0 * 0.05);
	}
}
