/*
 * Tests for the frame list, run against the live application through its Swing controls and the
 * static state of IntegrationController, AstroPixelProcessor and the worker classes. Each test
 * calls start() to reach an idle, emptied app. It then writes small FITS files with TestFrames or
 * nom.tam and feeds them in through load(), which answers the file chooser and clicks a LOAD
 * button. It then checks the rows in IntegrationController.frameRows and the JTable built from
 * them. Every wait polls through waitFor(), because loading, sorting and removing finish on worker
 * threads and the event queue.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/** 1) LOAD: frames loaded with the LOAD buttons fill the frame list; removing, sorting and viewing rows. */
class LoadFramesTest {

	@Test
	void loadingLightsAndDarksFillsTheTableWithTheirMetadata() throws Exception {
		File dir = start();
		File a = light(dir, "lightA.fits", 120.0, 1000);
		File b = light(dir, "lightB.fits", 120.0, 1100);
		File d = TestFrames.writeFits32(new File(dir, "dark.fits"), TestFrames.withStars(64, 48, 200), "EXPTIME", 60.0,
				"INSTRUME", "TestCam");
		load(AstroPixelProcessor.loadLightsButton, a, b);
		load(AstroPixelProcessor.loadDarksButton, d);

		Object[][] rows = IntegrationController.frameRows;
		assertEquals(3, rows.length);
		assertEquals(3, IntegrationController.frameTable.getRowCount());
		// count() compares the normalized type column with frameTypes: index 0 matches the two
		// lights and index 2 the dark.
		assertEquals(2, count(AstroPixelProcessor.frameTypes[0]));
		assertEquals(1, count(AstroPixelProcessor.frameTypes[2]));
		for (Object[] row : rows) {
			File file = (File) row[2];
			assertTrue((Boolean) row[0]);
			assertEquals("TestCam", row[12]);
			assertArrayEquals(new int[] { 64, 48 }, size(row));
			assertEquals("FITS image", row[16]);
			if (file.equals(d)) {
				assertEquals(60.0, ((Number) row[4]).doubleValue(), 1e-9);
				// The bit-depth text follows the writer used: writeFits32 for the dark gives
				// "32b", and writeFits16 for the lights gives "16b".
				assertTrue(row[13].toString().startsWith("32b"), row[13].toString());
			} else {
				assertEquals(120.0, ((Number) row[4]).doubleValue(), 1e-9);
				assertTrue(row[13].toString().startsWith("16b"), row[13].toString());
			}
		}
		// lightFiles holds only the light frames, so the dark loaded in the same list does not
		// count here.
		assertEquals(2, IntegrationController.lightFiles.length);
	}

	@Test
	void aShutterSpeedCommentCardGivesTheExposure() throws Exception {
		File dir = start();
		// These files carry no EXPTIME card, so the exposure can only come from the comment text.
		File a = shutterSpeed(dir, "seconds.fits", "30 sec");
		File b = shutterSpeed(dir, "fraction.fits", "1/50 sec");
		load(AstroPixelProcessor.loadLightsButton, a, b);
		assertEquals(30.0, ((Number) IntegrationController.frameRows[rowOf(a)][4]).doubleValue(), 1e-9);
		// "1/50 sec" is read as a fraction, 1 / 50 = 0.02 s, while "30 sec" gives 30.0 s.
		assertEquals(0.02, ((Number) IntegrationController.frameRows[rowOf(b)][4]).doubleValue(), 1e-9);
	}

	@Test
	void bayerOffsetAndCaptureTimeCardsFillTheirColumns() throws Exception {
		File dir = start();
		// With BAYERPAT set and both offsets at 1, the pattern column is expected to read BGGR.
		File a = TestFrames.writeFits16(new File(dir, "offsets.fits"), TestFrames.withStars(64, 48, 1000), "BAYERPAT", "TRUE",
				"XBAYROFF", 1, "YBAYROFF", 1);
		File b = commented(dir, "afternoon.fits", "Capture Time: Mon Jan 2 15:04:05 2023");
		File c = commented(dir, "noon.fits", "Capture Time: Mon Jan 2 12:04:05 2023");
		load(AstroPixelProcessor.loadLightsButton, a, b, c);
		assertEquals("BGGR", IntegrationController.frameRows[rowOf(a)][15]);
		// The capture time is rewritten as year:month:day with a 24-hour clock, so Jan 2 2023
		// 15:04:05 becomes 2023:01:02 15:04:05.
		assertEquals("2023:01:02 15:04:05", IntegrationController.frameRows[rowOf(b)][5]);
		// The noon frame checks that hour 12 comes out as 12 and that the hour is not shifted.
		assertEquals("2023:01:02 12:04:05", IntegrationController.frameRows[rowOf(c)][5]);
	}

	@Test
	void aClearedFitsReaderLoadsABottomUpFrameWithoutBayerKeyword() throws Exception {
		File file = TestFrames.writeFits16(new File(start(), "bottomUp.fits"), TestFrames.withStars(64, 48, 1000), "ROWORDER", "BOTTOM-UP");
		// The reader is used directly, without the UI, and cleared before its first load; element
		// 0 of the returned array is expected to be true.
		FitsMetadata reader = new FitsMetadata();
		reader.clear();
		assertEquals(true, reader.load(file)[0]);
		// The header has ROWORDER but no BAYERPAT, and the pattern is then reported as "no".
		assertEquals("no", reader.getBayerPattern());
	}

	static File shutterSpeed(File dir, String name, String speed) throws Exception {
		return commented(dir, name, "Shutter Speed: " + speed);
	}

	/**
	 * Writes a FITS file with nom.tam alone, not with TestFrames, so its header holds the given
	 * COMMENT card and none of the keyword cards the other helpers add.
	 */
	static File commented(File dir, String name, String comment) throws Exception {
		File file = new File(dir, name);
		nom.tam.fits.BasicHDU<?> hdu = nom.tam.fits.Fits.makeHDU(TestFrames.withStars(64, 48, 1000));
		hdu.getHeader().insertComment(comment);
		// Try-with-resources closes the Fits object once the file is written.
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits()) {
			fits.addHDU(hdu);
			fits.write(file);
		}
		return file;
	}

	@Test
	void columnActionSizesTheHighlightedColumnToItsValues() throws Exception {
		File dir = start();
		load(AstroPixelProcessor.loadLightsButton, light(dir, "wide.fits", 30.0, 900));
		javax.swing.JTable table = IntegrationController.frameTable;
		javax.swing.table.TableColumn file = table.getColumnModel().getColumn(2);
		SwingUtilities.invokeAndWait(() -> {
			// The path column is shrunk to 10 px first, so only the action can make it wider than
			// its contents.
			file.setWidth(10);
			table.setColumnSelectionInterval(2, 2);
			// ctrl + on the keypad, as the frame table binds it
			Object key = table.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(javax.swing.KeyStroke.getKeyStroke("control ADD"));
			// The action is taken from the table's own key bindings and run on the event thread
			// with a null event.
			table.getActionMap().get(key).actionPerformed(null);
		});
		// The preferred width of the rendered path cell is the least width the action must reach.
		int path = table.prepareRenderer(table.getCellRenderer(0, 2), 0, 2).getPreferredSize().width;
		assertTrue(file.getWidth() > path, file.getWidth() + " for the path's " + path);
	}

	@Test
	void loadingAFileAgainAddsNoSecondRow() throws Exception {
		File dir = start();
		File a = light(dir, "again.fits", 30.0, 900);
		load(AstroPixelProcessor.loadLightsButton, a);
		// The second load of the same file must leave both the rows and lightFiles at one entry.
		load(AstroPixelProcessor.loadLightsButton, a);
		assertEquals(1, IntegrationController.frameRows.length);
		assertEquals(1, IntegrationController.lightFiles.length);
	}

	@Test
	void removingDeselectedLightsKeepsTheOtherFrames() throws Exception {
		File dir = start();
		File a = light(dir, "keep.fits", 120.0, 1000);
		File b = light(dir, "drop.fits", 120.0, 1000);
		File d = TestFrames.writeFits32(new File(dir, "dark2.fits"), TestFrames.withStars(64, 48, 200), "EXPTIME", 60.0);
		load(AstroPixelProcessor.loadLightsButton, a, b);
		load(AstroPixelProcessor.loadDarksButton, d);
		deselect(b);
		// Only the light b is unticked, and the dark d must stay though the button removes
		// deselected frames.
		clickAndWait(button("remove deselected lights"), () -> IntegrationController.frameRows.length == 2);
		List<File> left = new ArrayList<>();
		for (Object[] row : IntegrationController.frameRows) {
			left.add((File) row[2]);
		}
		assertTrue(left.contains(a) && left.contains(d) && !left.contains(b), left.toString());
		// The table and lightFiles are updated after frameRows, so each gets its own wait.
		waitFor(() -> IntegrationController.frameTable.getRowCount() == 2);
		waitFor(() -> IntegrationController.lightFiles != null && IntegrationController.lightFiles.length == 1);
		assertEquals(a, IntegrationController.lightFiles[0]);
	}

	@Test
	void removingTheLastDeselectedFramesEmptiesTheList() throws Exception {
		File dir = start();
		File d = TestFrames.writeFits32(new File(dir, "onlyDark.fits"), TestFrames.withStars(64, 48, 200), "EXPTIME", 60.0);
		load(AstroPixelProcessor.loadDarksButton, d);
		deselect(d);
		// Removing the only row leaves frameRows null, not an empty array, and that null is what
		// the wait looks for.
		clickAndWait(button("remove deselected darks"), () -> IntegrationController.frameRows == null);
		assertNull(IntegrationController.darkFiles);
		assertEquals(0, IntegrationController.frameTable.getRowCount());
	}

	@Test
	void aDeclinedBadPixelMapLeavesTheAcceptedOneLoaded() throws Exception {
		File dir = start();
		File a = TestFrames.writeFits16(new File(dir, "mapA.fits"), TestFrames.withStars(64, 48, 127), "INSTRUME", "TestCam");
		File b = TestFrames.writeFits16(new File(dir, "mapB.fits"), TestFrames.withStars(64, 48, 127), "INSTRUME", "TestCam");
		// neither carries the bad pixel map tag, so each is asked about: the first is kept, the second declined
		Thread yes = AppFixture.clickInDialog("Yes");
		new Thread(() -> {
			try {
				// The No clicker waits until the Yes click is done, then pauses a second so the
				// second dialog is up.
				yes.join();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			AppFixture.clickInDialog("No");
		}).start();
		load(AstroPixelProcessor.loadBadPixelMapButton, a, b);
		assertEquals(1, IntegrationController.frameRows.length);
		// Only the accepted map is listed, as frameTypes[6].
		assertEquals(1, count(AstroPixelProcessor.frameTypes[6]));
	}

	/** Loads three lights, named in one order and exposed in another: 300 s, 10 s and 60 s. */
	static File[] loadThreeExposures() throws Exception {
		File dir = start();
		File[] lights = { light(dir, "a-long.fits", 300.0, 1000), light(dir, "b-short.fits", 10.0, 1000), light(dir, "c-middle.fits", 60.0, 1000) };
		load(AstroPixelProcessor.loadLightsButton, lights);
		return lights;
	}

	@Test
	void sortingOnExposureOrdersTheRows() throws Exception {
		File[] lights = loadThreeExposures();
		File longer = lights[0], shorter = lights[1], middle = lights[2];
		JPopupMenu menu = popup();
		JMenuItem item = menuItem(menu, "sort on exposure");
		// After the menu sort the rows read 10 s, 60 s, 300 s.
		clickAndWait(item, () -> ((File) IntegrationController.frameRows[0][2]).equals(shorter));
		assertEquals(middle, IntegrationController.frameRows[1][2]);
		assertEquals(longer, IntegrationController.frameRows[2][2]);
		// The popup sort also moves the sort combo box to the matching option, sortOptions[2].
		assertEquals(AstroPixelProcessor.sortOptions[2], AstroPixelProcessor.frameListComboBox.getSelectedItem());
	}

	@Test
	void sortComboAndReversedBoxReorderTheRows() throws Exception {
		File[] lights = loadThreeExposures();
		File longer = lights[0], shorter = lights[1], middle = lights[2];
		java.awt.Rectangle bounds = AstroPixelProcessor.listPanelFrame.getBounds();
		try {
			// the frame list as wide as a 1600 px screen, as the default layout puts it: the sort controls are in sight
			SwingUtilities.invokeAndWait(() -> {
				// Without this width the sort controls can lie outside the visible area, and the
				// next assertion checks they are in view.
				AstroPixelProcessor.listPanelFrame.setSize(1600, 250);
				AstroPixelProcessor.listPanelFrame.validate();
			});
			assertTrue(AstroPixelProcessor.frameListComboBox.getVisibleRect().height > 0 && AstroPixelProcessor.reverseSortBox.getVisibleRect().height > 0);
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.frameListComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[0]));
			// sortOptions[0] gives the file name order a, b, c, which differs from the exposure
			// order.
			waitForOrder(longer, shorter, middle);
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.frameListComboBox.setSelectedItem(AstroPixelProcessor.sortOptions[2]));
			waitForOrder(shorter, middle, longer);
			SwingUtilities.invokeAndWait(AstroPixelProcessor.reverseSortBox::doClick);
			// The reverse box flips the exposure order to 300 s, 60 s, 10 s.
			waitForOrder(longer, middle, shorter);
		} finally {
			// Both the reverse box and the frame bounds are restored so later tests start from the
			// default layout.
			AstroPixelProcessor.reverseSortBox.setSelected(false);
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.listPanelFrame.setBounds(bounds));
		}
	}

	static void waitForOrder(File... files) throws Exception {
		// Matches only when the app is idle, so a list caught halfway through a rebuild is not
		// taken as the result, and compares the file column of each row with the given files in
		// order.
		waitFor(() -> idle() && IntegrationController.frameRows != null
				&& java.util.Arrays.equals(files, java.util.Arrays.stream(IntegrationController.frameRows).map(row -> row[2]).toArray()));
	}

	@Test
	void doubleClickingARowShowsTheFrameInTheViewer() throws Exception {
		File dir = start();
		File a = light(dir, "view.fits", 120.0, 1000);
		File b = TestFrames.writeFits16(new File(dir, "view2.fits"), TestFrames.withStars(40, 30, 3000), "EXPTIME", 5.0);
		load(AstroPixelProcessor.loadLightsButton, a, b);
		// Clearing the shown frame makes the wait below see only a frame shown by this double
		// click.
		PreviewFilterWorker.frame = null;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedItem(AstroPixelProcessor.modeNames[1]));
		// The load mode is set to modeNames[1] before clicking, and the controller must report
		// that mode.
		assertEquals(AstroPixelProcessor.modeNames[1], IntegrationController.currentMode);
		int row = rowOf(b);
		// Two single presses on the same row make the double click.
		press(row);
		press(row);
		waitFor(() -> PreviewFilterWorker.frame != null && b.equals(PreviewFilterWorker.imageFile));
		BufferedImage image = (BufferedImage) PreviewFilterWorker.frame[1];
		assertNotNull(image);
		// b is 40 x 30 while a is 64 x 48, so the size proves which file was shown.
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		// the clicked row is the list's focused row: it takes the focus colour, not the anchor-only one
		java.awt.Color[] bg = new java.awt.Color[1];
		SwingUtilities.invokeAndWait(() -> bg[0] = IntegrationController.frameTable
				.prepareRenderer(IntegrationController.frameTable.getCellRenderer(row, 2), row, 2).getBackground());
		assertEquals(new java.awt.Color(40, 40, 90), bg[0]);
	}

	@Test
	void lightsGoToTheSessionTickedInTheSessionDialog() throws Exception {
		File dir = start();
		File a = light(dir, "night.fits", 60.0, 1000);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiSessionCheckBox.setSelected(true));
		try {
			// Answers the session dialog from a second thread because load() blocks until loading
			// ends.
			Thread answer = new Thread(() -> {
				try {
					java.awt.Window[] dialog = new java.awt.Window[1];
					waitFor(() -> {
						for (java.awt.Window w : java.awt.Window.getWindows()) {
							// The dialog is found by its "only 1 session" button among the showing
							// windows.
							if (w.isShowing() && find(w, "only 1 session") != null) {
								dialog[0] = w;
							}
						}
						return dialog[0] != null;
					});
					SwingUtilities.invokeAndWait(() -> find(dialog[0], "session 3").doClick());
					SwingUtilities.invokeAndWait(() -> find(dialog[0], "OK").doClick());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// Daemon, so this thread does not keep the JVM running if no dialog ever appears.
			answer.setDaemon(true);
			answer.start();
			load(AstroPixelProcessor.loadLightsButton, a);
		} finally {
			// Multi-session is switched off again even when the load fails, so other tests see one
			// session.
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.multiSessionCheckBox.setSelected(false));
		}
		Object[] details = IntegrationController.filterSessionRows[0];
		assertEquals(a, details[0]);
		// Element 0 of the first session row holds the file and element 2 the ticked session
		// names.
		assertArrayEquals(new String[] { "session 3" }, (String[]) details[2]);
	}

	// ---------------------------------------------------------------------------------------------

	static File start() throws Exception {
		// The first wait lets work from an earlier test finish before the memory is cleared.
		File dir = AppFixture.start();
		// the work of an earlier test ends before the memory is cleared
		waitFor(LoadFramesTest::idle);
		AppFixture.clearMemory();
		// The app counts as clean only once the rows are gone and no worker is running.
		waitFor(() -> IntegrationController.frameRows == null && idle());
		return dir;
	}

	static boolean idle() {
		// Idle means the frame list panel is showing, its counter is 0, the lights worker is not
		// running, and no preview worker is in the STARTED state.
		return FrameListPanel.visible && FrameListPanel.getCounter() == 0 && !UpdateNumberOfLightsWorker.working
				&& (IntegrationController.previewFilterWorker == null
						|| IntegrationController.previewFilterWorker.getState() != javax.swing.SwingWorker.StateValue.STARTED);
	}

	static File light(File dir, String name, double exposure, float level) throws Exception {
		// Every light is a 64 x 48 frame with a star, tagged with the given exposure, camera
		// TestCam and filter Ha.
		return TestFrames.writeFits16(new File(dir, name), TestFrames.withStars(64, 48, level, 20, 20, 5000, 1.5),
				"EXPTIME", exposure, "INSTRUME", "TestCam", "FILTER", "Ha");
	}

	/** Clicks a LOAD button, answers the file chooser and waits for the frame list to be built. */
	static void load(AbstractButton button, File... files) throws Exception {
		// The chooser's answer is set up before the click that opens it.
		AppFixture.chooseFiles(files);
		// The flag is reset before the click so a true left by an earlier load is not taken as
		// this load ending.
		OpenImageTask.finished = false;
		SwingUtilities.invokeAndWait(button::doClick);
		waitFor(() -> OpenImageTask.finished);
		// The table must also show as many rows as frameRows holds, because the two are updated at
		// different times.
		waitFor(() -> !UpdateNumberOfLightsWorker.working && IntegrationController.frameRows != null
				&& IntegrationController.frameTable.getRowCount() == IntegrationController.frameRows.length);
		AppFixture.flushEvents();
	}

	/** Unticks the use box of the file's row, as a click on it does, and waits for the list to be rebuilt. */
	static void deselect(File file) throws Exception {
		// Column 0 is the use box, set through the table as a click would set it.
		SwingUtilities.invokeAndWait(() -> IntegrationController.frameTable.setValueAt(false, rowOf(file), 0));
		waitFor(() -> FrameListPanel.getCounter() == 0 && !UpdateNumberOfLightsWorker.working);
		AppFixture.flushEvents();
		assertEquals(false, IntegrationController.frameRows[rowOf(file)][0]);
	}

	/**
	 * Clicks a button, waits for the given condition and then for the lights worker; the pause and
	 * event flush let later updates land before the caller checks.
	 */
	static void clickAndWait(AbstractButton button, BooleanSupplier done) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
		waitFor(done);
		waitFor(() -> !UpdateNumberOfLightsWorker.working);
		Thread.sleep(300);
		AppFixture.flushEvents();
	}

	/**
	 * Polls every 50 ms and fails the test with "timed out" after 60 s.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	static int count(String type) {
		int n = 0;
		for (Object[] row : IntegrationController.frameRows) {
			// The type column is passed through normalizeFilter before it is compared with the
			// expected type.
			if (IntegrationController.normalizeFilter(row[1].toString()).equals(type)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the first two entries of the size column, width then height, so the check ignores
	 * any entries after them.
	 */
	static int[] size(Object[] row) {
		int[] size = (int[]) row[14];
		return new int[] { size[0], size[1] };
	}

	/**
	 * Returns -1 when no row holds the file.
	 */
	static int rowOf(File file) {
		for (int i = 0; i < IntegrationController.frameRows.length; i++) {
			if (file.equals(IntegrationController.frameRows[i][2])) {
				return i;
			}
		}
		return -1;
	}

	static AbstractButton button(String text) {
		return find(AstroPixelProcessor.listPanelFrame, text);
	}

	/**
	 * Searches the component tree depth first and returns the first button whose text matches
	 * exactly, or null when none matches.
	 */
	static AbstractButton find(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
			return (AbstractButton) c;
		}
		if (c instanceof java.awt.Container) {
			for (Component child : ((java.awt.Container) c).getComponents()) {
				AbstractButton found = find(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void press(int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = IntegrationController.frameTable.getCellRect(row, 2, true);
			// A left-button press at 2 px inside the path cell of the row, with a click count of
			// 1.
			MouseEvent event = new MouseEvent(IntegrationController.frameTable, MouseEvent.MOUSE_PRESSED,
					System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false,
					MouseEvent.BUTTON1);
			IntegrationController.frameTable.dispatchEvent(event);
		});
		// The pause spaces out two presses sent one after the other.
		Thread.sleep(150);
	}

	static JPopupMenu popup() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Rectangle cell = IntegrationController.frameTable.getCellRect(0, 2, true);
			// A right-button press flagged as a popup trigger on the first row's path cell.
			IntegrationController.frameTable.dispatchEvent(new MouseEvent(IntegrationController.frameTable,
					MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, cell.x + 2,
					cell.y + 2, 1, true, MouseEvent.BUTTON3));
		});
		JPopupMenu[] menu = new JPopupMenu[1];
		waitFor(() -> {
			// The popup counts as shown once the menu selection manager's path holds a JPopupMenu.
			for (MenuElement e : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()) {
				if (e instanceof JPopupMenu) {
					menu[0] = (JPopupMenu) e;
				}
			}
			return menu[0] != null;
		});
		return menu[0];
	}

	static JMenuItem menuItem(JPopupMenu menu, String text) {
		// Looks only at the popup's direct children and fails with the missing text if no item
		// matches.
		for (Component c : menu.getComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		throw new AssertionError(text);
	}
}
