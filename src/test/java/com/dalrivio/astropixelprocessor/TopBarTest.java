/*
 * Checks the main window's top bar by driving its Swing controls and reading the program's static
 * fields and stored preferences. The helpers are shared with other test classes: waitFor polls a
 * condition every 50 ms for up to 60 seconds, button and labelStarting search component trees
 * depth-first, and dialog waits for a showing dialog by title. Persistence checks start a second
 * JVM through child with this JVM's class path and preference root, so it reads what was stored
 * here as a fresh start would; NextStart, MovedAndClosed and AboutOpened are that JVM's main
 * classes and report through printed lines and the exit code. Tests that change the work directory
 * or stored settings put them back in finally blocks.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.Test;

import unnamed.IntegrationController;

/** The main window's top bar: work directory, CFG (settings read at the next start), clear, thread slider, resource monitor, close. */
class TopBarTest {

	/**
	 * The condition runs on the calling thread; once 60 seconds pass the assert fails with the
	 * description, so a condition that never holds fails rather than hangs.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * Returns the first AbstractButton, in depth-first order, whose text equals text exactly, or
	 * null; check boxes and toggles match too, as they extend AbstractButton.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton found = button((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The showing dialog with this title, waited for. */
	static Dialog dialog(String title) throws Exception {
		// A one-element array lets the lambda hand the dialog out, since a captured local must be
		// effectively final.
		Dialog[] found = new Dialog[1];
		waitFor("the dialog " + title, () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
					found[0] = (Dialog) window;
					return true;
				}
			}
			return false;
		});
		// JOptionPane resets its value when the shown event arrives: answer after it
		Thread.sleep(300);
		return found[0];
	}

	/** Runs main in a new JVM with this test's class path and preferences; returns its output, its exit code last. */
	static List<String> child(Class<?> main) throws Exception {
		// Starts from java.class.path and appends each URL of a URLClassLoader, for runners that
		// load the classes through one.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (TopBarTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) TopBarTest.class.getClassLoader()).getURLs()) {
				cp.append(File.pathSeparator).append(new File(url.toURI()).getPath());
			}
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String root = System.getProperty("java.util.prefs.userRoot");
		// Passing java.util.prefs.userRoot on makes the child use the same preference store; when
		// it is unset the child is started without it.
		ProcessBuilder builder = root == null ? new ProcessBuilder(java, "-cp", cp.toString(), main.getName())
				: new ProcessBuilder(java, "-Djava.util.prefs.userRoot=" + root, "-cp", cp.toString(), main.getName());
		// Standard error is merged in, so a child's stack trace lands in the returned lines and in
		// assertion messages.
		Process process = builder.redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		// The output is read to its end before waitFor, so a child that writes a lot cannot block
		// on a full pipe.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = reader.readLine()) != null;) {
				lines.add(line);
			}
		}
		// The exit code is the last element; callers compare it with "0" or "1".
		lines.add(Integer.toString(process.waitFor()));
		return lines;
	}

	/** Starts the program's stored-preference loading in a new JVM, as the next start does, and returns what it read. */
	static Map<String, String> nextStart() throws Exception {
		List<String> lines = child(NextStart.class);
		// A non-zero exit fails here with the child's whole output as the message.
		assertEquals("0", lines.get(lines.size() - 1), lines.toString());
		Map<String, String> values = new HashMap<>();
		for (String line : lines) {
			// Only lines with a key before '=' are kept; the value keeps any further '=' and a
			// repeated key keeps its last value.
			int eq = line.indexOf('=');
			if (eq > 0) {
				values.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
		return values;
	}

	/** The next start: main()'s preference steps, then the values they set. */
	public static final class NextStart {
		/**
		 * Defaults first, then the stored values, each printed as key=value for nextStart to
		 * parse; exit 0 is what nextStart asserts.
		 */
		public static void main(String[] args) {
			PreferencesManager.initDefaults();
			PreferencesManager.loadPreferences();
			System.out.println("tooltips=" + AstroPixelProcessor.tooltipsMode);
			System.out.println("tune=" + AstroPixelProcessor.soundOnCompletionTune);
			System.out.println("sound=" + AstroPixelProcessor.soundOnCompletionMode);
			System.out.println("workdir=" + PreferencesManager.workingDirectoryFile);
			System.out.println("main=" + WindowLayout.mainWindowX + "," + WindowLayout.mainWindowY + "," + WindowLayout.mainWindowWidth + "," + WindowLayout.mainWindowHeight);
			System.exit(0);
		}
	}

	/** A session whose main window is moved, then closed and the close confirmed. */
	public static final class MovedAndClosed {
		public static void main(String[] args) throws Exception {
			AppFixture.start();
			SwingUtilities.invokeAndWait(() -> {
				// These bounds are what the parent expects back from nextStart as 40,30,800,600.
				AstroPixelProcessor.mainFrame.setBounds(40, 30, 800, 600);
				AstroPixelProcessor.mainFrame.addWindowListener(new WindowCloseHandler(new StartupRunnable()));
			});
			// The Yes answerer is started before the closing event so it is ready when the confirm
			// dialog shows.
			AppFixture.clickInDialog("Yes");
			// invokeLater keeps this thread free if the close handler shows a modal dialog on the
			// event thread.
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.mainFrame.dispatchEvent(
					new java.awt.event.WindowEvent(AstroPixelProcessor.mainFrame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
			// The parent requires exit code 0, which has to come from the close itself; if the JVM
			// is still up after 60 seconds, code 2 is returned instead.
			Thread.sleep(60000);
			System.exit(2);
		}
	}

	/** A session that opens the about dialog and answers each other dialog with OK, printing its texts. */
	public static final class AboutOpened {
		public static void main(String[] args) throws Exception {
			AppFixture.start();
			// invokeLater, since the about click opens a modal dialog that would hold
			// invokeAndWait until it closed.
			SwingUtilities.invokeLater(() -> button(AstroPixelProcessor.mainFrame, "about").doClick());
			Set<Window> answered = new HashSet<>();
			// Polls every 100 ms for 60 seconds; the sleep is the loop's update step.
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
				for (Window window : Window.getWindows()) {
					// Set.add returns false for windows already seen, so each dialog is printed
					// and answered once.
					if (window instanceof Dialog && window.isShowing() && answered.add(window)) {
						System.out.println("dialog=" + ((Dialog) window).getTitle());
						for (JTextArea area : texts(window, new ArrayList<>())) {
							// Separators become spaces, so each text area gives one output line
							// for the parent to search.
							System.out.println(area.getText().replace(System.lineSeparator(), " "));
						}
						// The info dialog is left open; every other dialog gets OK after a 300 ms
						// pause, as in dialog.
						if (!"Astro Pixel Processor Info".equals(((Dialog) window).getTitle())) {
							Thread.sleep(300);
							AbstractButton ok = button(window, "OK");
							SwingUtilities.invokeLater(ok::doClick);
						}
					}
				}
			}
			// Reaching this line means nothing ended the JVM; the about check expects code 1
			// instead.
			System.exit(2);
		}

		/**
		 * Collects every JTextArea in depth-first order without descending into the areas
		 * themselves, and returns the list it was given.
		 */
		static List<JTextArea> texts(Container container, List<JTextArea> found) {
			for (Component child : container.getComponents()) {
				if (child instanceof JTextArea) {
					found.add((JTextArea) child);
				} else if (child instanceof Container) {
					texts((Container) child, found);
				}
			}
			return found;
		}
	}

	/**
	 * The node whose working.directory and console.mode keys the checks read.
	 */
	static Preferences prefs() {
		return Preferences.userRoot().node("astropixelprocessor");
	}

	@Test
	void workDirectoryChosenIsAppliedAndStored() throws Exception {
		// start returns the fixture's work directory, which the finally block puts back.
		File start = AppFixture.start();
		File chosen = new File(start, "session");
		chosen.mkdirs();
		try {
			AppFixture.chooseFiles(chosen);
			// invokeLater so the chooser's modal dialog does not block this thread; the answer was
			// set up by chooseFiles before the click.
			SwingUtilities.invokeLater(() -> AstroPixelProcessor.workDirectoryButton.doClick());
			waitFor("the chosen work directory", () -> chosen.equals(IntegrationController.workDirectory));
			AppFixture.flushEvents();
			String path = chosen.toString();
			// Paths over 23 characters show as ".." plus their last 21, 23 characters in all; a
			// 30-character path shows its last 21, shorter ones appear whole.
			assertEquals(path.length() > 23 ? ".." + path.substring(path.length() - 21) : path, AstroPixelProcessor.workDirectoryButton.getText());
			assertEquals(chosen.getAbsolutePath(), prefs().get("working.directory", null));
			// A new JVM must read the same absolute path, so it was stored and not only applied.
			assertEquals(chosen.getAbsolutePath(), nextStart().get("workdir"));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				IntegrationController.workDirectory = start;
				IntegrationController.applyWorkDirectory();
			});
		}
	}

	@Test
	void configurationIsSavedAndReadAtTheNextStart() throws Exception {
		AppFixture.start();
		try {
			// invokeLater, since CFG opens a modal dialog that dialog then waits for.
			SwingUtilities.invokeLater(() -> {
				// tool tips on first (the fixture leaves them off), so it is the save that switches them off
				AstroPixelProcessor.tooltipsMode = true;
				ToolTipManager.sharedInstance().setEnabled(true);
				button(AstroPixelProcessor.mainFrame, "CFG").doClick();
			});
			Dialog cfg = dialog("Astro Pixel Processor configuration");
			JComboBox<?> tunes = AppFixture.find(cfg, JComboBox.class);
			SwingUtilities.invokeAndWait(() -> {
				// One invokeAndWait keeps the toggle, the tune choice and Save in order on the
				// event thread.
				button(cfg, "tool tips").doClick();
				tunes.setSelectedItem("Lion");
				button(cfg, "Save").doClick();
			});
			waitFor("the dialog closed", () -> !cfg.isShowing());
			AppFixture.flushEvents();
			assertFalse(AstroPixelProcessor.tooltipsMode);
			assertFalse(ToolTipManager.sharedInstance().isEnabled());
			assertEquals("Lion", AstroPixelProcessor.soundOnCompletionTune);
			// A fresh JVM must see the saved values, not just the fields in memory.
			Map<String, String> next = nextStart();
			assertEquals("false", next.get("tooltips"));
			assertEquals("Lion", next.get("tune"));
		} finally {
			// Stores tool tips on and the Gong tune again, the state these checks start from.
			AstroPixelProcessor.tooltipsMode = true;
			ToolTipManager.sharedInstance().setEnabled(true);
			AstroPixelProcessor.soundOnCompletionTune = "Gong";
			PreferencesManager.saveToolTipsMode();
			PreferencesManager.saveSoundOnCompletionTune();
		}
	}

	@Test
	void resetToDefaultsOnSaveResetsTheWorkDirectoryAndTheTune() throws Exception {
		File start = AppFixture.start();
		// Sound off disables the tune box, which is checked before the reset.
		AstroPixelProcessor.soundOnCompletionMode = false;
		AstroPixelProcessor.soundOnCompletionTune = "Dog";
		try {
			SwingUtilities.invokeLater(() -> button(AstroPixelProcessor.mainFrame, "CFG").doClick());
			Dialog cfg = dialog("Astro Pixel Processor configuration");
			JComboBox<?> tunes = AppFixture.find(cfg, JComboBox.class);
			assertFalse(tunes.isEnabled());
			SwingUtilities.invokeAndWait(() -> button(cfg, "RESET to defaults").doClick());
			assertTrue(tunes.isEnabled());
			assertEquals("Gong", tunes.getSelectedItem());
			SwingUtilities.invokeAndWait(() -> button(cfg, "Save").doClick());
			waitFor("the dialog closed", () -> !cfg.isShowing());
			AppFixture.flushEvents();
			assertTrue(AstroPixelProcessor.soundOnCompletionMode);
			assertEquals("Gong", AstroPixelProcessor.soundOnCompletionTune);
			// The reset sends the work directory to user.home, both in memory and in the stored
			// working.directory key.
			assertEquals(new File(System.getProperty("user.home")), IntegrationController.workDirectory);
			assertEquals(System.getProperty("user.home"), prefs().get("working.directory", null));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				IntegrationController.workDirectory = start;
				IntegrationController.applyWorkDirectory();
			});
		}
	}

	@Test
	void consoleSwitchedOffAndOnInTheConfiguration() throws Exception {
		AppFixture.start();
		// The first pass turns the console off and the second back on with the same box, so this
		// needs the console on at start.
		for (boolean on : new boolean[] { false, true }) {
			SwingUtilities.invokeLater(() -> button(AstroPixelProcessor.mainFrame, "CFG").doClick());
			Dialog cfg = dialog("Astro Pixel Processor configuration");
			SwingUtilities.invokeAndWait(() -> {
				button(cfg, "general console output").doClick();
				button(cfg, "Save").doClick();
			});
			waitFor("the dialog closed", () -> !cfg.isShowing());
			AppFixture.flushEvents();
			AppFixture.flushEvents();
			assertEquals(on, AstroPixelProcessor.consoleMode);
			// The default !on cannot pass by itself: the key must be stored with the expected
			// value.
			assertEquals(on, prefs().getBoolean("console.mode", !on));
			assertEquals(on ? 2 : 1, AstroPixelProcessor.tabbedPane.getTabCount());
			if (!on) {
				assertEquals(null, AstroPixelProcessor.consolePanel);
				// With the panel null, writing must still not throw.
				ConsolePanel.writeLine("no console");
			}
		}
		assertEquals("CONSOLE OUTPUT", AstroPixelProcessor.tabbedPane.getTitleAt(1));
	}

	@Test
	void clearMemoryConfirmedEmptiesTheFrameList() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		// A 64x48 frame at level 1000 with one star at (20, 20), peak 5000, sigma 1.5.
		File frame = TestFrames.writeFits16(new File(dir, "clear-light.fits"), TestFrames.withStars(64, 48, 1000f, 20, 20, 5000, 1.5));
		AppFixture.chooseFiles(frame);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		waitFor("the frame row", () -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == 1);
		waitFor("the table row", () -> IntegrationController.frameTable.getRowCount() == 1);
		// With the prompt on, clear asks first, so the Yes answerer is started before the click.
		AstroPixelProcessor.confirmClearPrompt = true;
		AppFixture.clickInDialog("Yes");
		SwingUtilities.invokeLater(() -> button(AstroPixelProcessor.mainFrame, "clear").doClick());
		// The clear has to drop the rows array and zero the light count.
		waitFor("the cleared frame list", () -> IntegrationController.frameRows == null && IntegrationController.lightFileCount == 0);
		waitFor("the empty table", () -> IntegrationController.frameTable.getRowCount() == 0);
		AppFixture.flushEvents();
		assertEquals(null, IntegrationController.lightFiles);
	}

	@Test
	void clearIsLockedWhileAJobRuns() throws Exception {
		AppFixture.start();
		AbstractButton clear = button(AstroPixelProcessor.mainFrame, "clear");
		// as every job starts and ends (IntegrationController.startProcessing / setControlsEnabled)
		SwingUtilities.invokeAndWait(() -> IntegrationController.setControlsEnabled(false, false, false, true, false));
		// Read between the two calls; the asserts come after the re-enable so a failure still
		// leaves the controls enabled.
		boolean locked = !clear.isEnabled();
		SwingUtilities.invokeAndWait(() -> IntegrationController.setControlsEnabled(true, false, false, true, false));
		assertTrue(locked);
		assertTrue(clear.isEnabled());
	}

	@Test
	void noButtonInTheWindowsIsDead() throws Exception {
		AppFixture.start();
		List<String> dead = new ArrayList<>();
		for (Container window : new Container[] { AstroPixelProcessor.mainFrame, AstroPixelProcessor.listPanelFrame }) {
			deadButtons(window, dead);
		}
		// Compared as a string so a failure lists the dead buttons' texts.
		assertEquals("[]", dead.toString());
	}

	/** Push buttons placed under the container with no action listener. */
	static void deadButtons(Container container, List<String> dead) {
		for (Component child : container.getComponents()) {
			// Exact class match: JButton subclasses and hidden buttons are skipped, and a matching
			// JButton is not searched into.
			if (child.getClass() == javax.swing.JButton.class && child.isVisible() && ((javax.swing.JButton) child).getActionListeners().length == 0) {
				dead.add(((javax.swing.JButton) child).getText());
			} else if (child instanceof Container) {
				deadButtons((Container) child, dead);
			}
		}
	}

	@Test
	void threadSliderResizesTheWorkerPools() throws Exception {
		AppFixture.start();
		JSlider slider = AppFixture.find(AstroPixelProcessor.mainFrame.getContentPane(), JSlider.class);
		int before = slider.getValue();
		// One below the current count, or 1 at 1; a slider at 8 goes to 7 and back to 8, leaving
		// it as found.
		int wanted = before > 1 ? before - 1 : 1;
		for (int count : new int[] { wanted, before }) {
			// setValue on the event thread notifies the change listeners before it returns, so the
			// checks right after see the new count.
			SwingUtilities.invokeAndWait(() -> slider.setValue(count));
			assertEquals(count, AstroPixelProcessor.threadCount);
			assertEquals("using " + count + " threads", label(AstroPixelProcessor.mainFrame, "using "));
			for (ThreadPoolExecutor pool : new ThreadPoolExecutor[] { AstroPixelProcessor.executorA, AstroPixelProcessor.executorB,
					AstroPixelProcessor.executorC, AstroPixelProcessor.executorD, AstroPixelProcessor.executorE, AstroPixelProcessor.executorF,
					AstroPixelProcessor.executorG, AstroPixelProcessor.executorH, AstroPixelProcessor.executorI }) {
				// Core and maximum sizes must both follow the count, for all nine pools.
				assertEquals(count, pool.getCorePoolSize());
				assertEquals(count, pool.getMaximumPoolSize());
			}
		}
	}

	@Test
	void viewerSwitchAndThreadSliderShowWholeAtTheDefaultLayout() throws Exception {
		AppFixture.start();
		AppFixture.defaultLayout();
		// The checks run on the event thread after validate, so bounds are measured on a current
		// layout.
		SwingUtilities.invokeAndWait(() -> {
			AstroPixelProcessor.tabbedPane.setSelectedIndex(0);
			AstroPixelProcessor.mainFrame.validate();
			AppFixture.assertShownWhole("the OpenGL/CPU switch", AstroPixelProcessor.viewerModeButton);
			AppFixture.assertShownWhole("the thread slider", AppFixture.find(AstroPixelProcessor.mainFrame.getContentPane(), JSlider.class));
			AppFixture.assertShownWhole("the thread count", labelStarting(AstroPixelProcessor.mainFrame, "using "));
		});
	}

	@Test
	void resourceMonitorShowsMemoryAndFreeDiskSpace() throws Exception {
		File start = AppFixture.start();
		String ramStart = "RAM  APP 0/";
		// The label starts at 0 used; the wait ends once the monitor has written a real figure.
		waitFor("the RAM figures", () -> !label(AstroPixelProcessor.mainFrame, "RAM  APP ").startsWith(ramStart));
		String ram = label(AstroPixelProcessor.mainFrame, "RAM  APP ");
		// Maximum heap in MiB, rounded: 4294967296 bytes shows as /4096.
		assertTrue(ram.endsWith("/" + Math.round(Runtime.getRuntime().maxMemory() / 1048576.0)), ram);
		// The used figure runs from index 9, after the nine-character "RAM  APP " prefix, up to
		// the slash.
		double used = Double.parseDouble(ram.substring(9, ram.indexOf('/')));
		assertTrue(used > 0 && used <= Runtime.getRuntime().maxMemory() / 1048576.0 + 1, ram);
		String hdd = label(AstroPixelProcessor.mainFrame, "HDD ");
		// The text between "HDD " and a two-character unit is the free space in GiB, which must
		// match usable space within 1 GiB.
		double free = Double.parseDouble(hdd.substring(4, hdd.length() - 2));
		assertEquals(start.getUsableSpace() / 1073741824.0, free, 1.0, hdd);
		String os = label(AstroPixelProcessor.mainFrame, "OS ");
		assertTrue(os.matches("OS \\d+%"), os);
		// The fixture's record must hold no component change made off the event thread from
		// ResourceMonitorTask.run.
		assertFalse(AppFixture.changedOffEventThread("ResourceMonitorTask.run <"));
	}

	@Test
	void vanishedWorkDirectoryFallsBackToTheUserDirectory() throws Exception {
		File start = AppFixture.start();
		try {
			AppFixture.clickInDialog("No");
			// The path does not exist; no click follows, so the fallback has to be noticed by code
			// running on its own.
			IntegrationController.workDirectory = new File(start, "removed");
			waitFor("the fallback to the user directory", () -> new File(System.getProperty("user.home")).equals(IntegrationController.workDirectory));
			Thread.sleep(300);
			AppFixture.flushEvents();
			// The fallback must not also raise the low-space warning flag.
			assertFalse(AstroPixelProcessor.lowSpaceWarned);
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				IntegrationController.workDirectory = start;
				IntegrationController.applyWorkDirectory();
			});
		}
	}

	@Test
	void closeAnsweredNoKeepsTheProgramRunning() throws Exception {
		AppFixture.start();
		// The handler is added only when none is attached, so the closing event is not handled
		// twice.
		boolean attached = false;
		for (java.awt.event.WindowListener l : AstroPixelProcessor.mainFrame.getWindowListeners()) {
			attached |= l instanceof WindowCloseHandler;
		}
		if (!attached) {
			// as StartupRunnable attaches it
			AstroPixelProcessor.mainFrame.addWindowListener(new WindowCloseHandler(new StartupRunnable()));
		}
		// clickInDialog returns the answering thread; joining it, up to 60 seconds, waits until No
		// was clicked.
		Thread answer = AppFixture.clickInDialog("No");
		SwingUtilities.invokeLater(() -> AstroPixelProcessor.mainFrame.dispatchEvent(
				new java.awt.event.WindowEvent(AstroPixelProcessor.mainFrame, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		answer.join(60000);
		AppFixture.flushEvents();
		assertTrue(AstroPixelProcessor.mainFrame.isShowing());
		assertNotNull(AstroPixelProcessor.backgroundExecutor);
		// Answering No must leave the background executor running.
		assertFalse(AstroPixelProcessor.backgroundExecutor.isShutdown());
	}

	@Test
	void windowLayoutSavedOnCloseIsRestoredAtTheNextStart() throws Exception {
		List<String> closed = child(MovedAndClosed.class);
		assertEquals("0", closed.get(closed.size() - 1), closed.toString());
		assertEquals("40,30,800,600", nextStart().get("main"));
	}

	@Test
	void aboutShowsTheProgramAndExitsWhenTheServerRefusesThisComputer() throws Exception {
		List<String> lines = child(AboutOpened.class);
		// Code 1, not the 2 the child returns at its timeout, shows that the program ended the
		// child itself.
		assertEquals("1", lines.get(lines.size() - 1), lines.toString());
		assertTrue(lines.contains("dialog=Astro Pixel Processor Info"), lines.toString());
		assertTrue(lines.stream().anyMatch(l -> l.contains("This computer is no longer activated!")), lines.toString());
	}

	/** The text of the first label under the container whose text starts with prefix, or null. */
	static String label(Container container, String prefix) {
		JLabel found = labelStarting(container, prefix);
		return found == null ? null : found.getText();
	}

	/** The first label under the container whose text starts with prefix, or null. */
	static JLabel labelStarting(Container container, String prefix) {
		for (Component child : container.getComponents()) {
			// Labels with null text are skipped; the first match in depth-first order wins.
			if (child instanceof JLabel && ((JLabel) child).getText() != null && ((JLabel) child).getText().startsWith(prefix)) {
				return (JLabel) child;
			}
			if (child instanceof Container) {
				JLabel found = labelStarting((Container) child, prefix);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
