/*
 * Runs the licence checks on their own thread while the test thread watches for dialogs. It clicks
 * OK on each one, typing "test" into any text field, and records their titles. The tests then
 * assert each check returns false and that no licence file appears in the user's home. The startup
 * test checks that the controls are locked and the wait window is shown while the check runs. Each
 * test restores the enabled controls or the licenseValid flag in a finally block, which the other
 * tests need.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * The licence gate with the refusing licence server stand-in: the checks LicenseStartupWorker and
 * the about dialog's workers make (they exit the program on a refusal, so the refusal is tested at
 * LicenseManager's level). Nothing is activated, verified or deactivated, and no licence file is written.
 */
class LicenseGateTest {
	/**
	 * The refusal tests are skipped when this file exists, so they never touch a present licence
	 * and can assert it is still absent afterwards.
	 */
	static final File LICENSE = new File(System.getProperty("user.home"), "APP-License.lic");

	/** Runs the check off the event thread, answering each dialog it shows with OK (filling its text fields); returns the dialog titles. */
	static List<String> answered(Callable<Boolean> check, boolean[] result) throws Exception {
		List<String> titles = new ArrayList<>();
		FutureTask<Boolean> task = new FutureTask<>(check);
		new Thread(task).start();
		// A 60-second deadline bounds the wait; on timeout the assertion message lists the dialogs
		// answered so far.
		long end = System.currentTimeMillis() + 60000;
		while (!task.isDone()) {
			assertTrue(System.currentTimeMillis() < end, "timed out, dialogs " + titles);
			for (Window window : Window.getWindows()) {
				// Keying on title plus hashCode tells apart two dialogs with the same title. It
				// also skips a dialog already answered that is still showing.
				if (window instanceof Dialog && window.isShowing() && !titles.contains(((Dialog) window).getTitle() + "@" + window.hashCode())) {
					AbstractButton ok = button(window, "OK");
					if (ok != null) {
						titles.add(((Dialog) window).getTitle() + "@" + window.hashCode());
						// JOptionPane resets its value when the shown event arrives: answer after it
						Thread.sleep(300);
						// Filling and clicking run on the event thread, as Swing components
						// require.
						SwingUtilities.invokeLater(() -> {
							fill(window);
							ok.doClick();
						});
					}
				}
			}
			Thread.sleep(50);
		}
		// get returns the check's boolean, or throws if the check itself threw.
		result[0] = task.get();
		List<String> plain = new ArrayList<>();
		for (String t : titles) {
			// Drops the hash suffix so callers can match plain titles.
			plain.add(t.substring(0, t.lastIndexOf('@')));
		}
		return plain;
	}

	static void fill(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof JTextField) {
				((JTextField) child).setText("test");
			} else if (child instanceof Container) {
				fill((Container) child);
			}
		}
	}

	/**
	 * Depth-first search that returns the first button with this exact text, or null.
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

	@Test
	void startupGateLocksTheControlsWhileItChecks() throws Exception {
		AppFixture.start();
		try {
			// Only the constructor runs here; flushEvents then lets queued UI changes land before
			// the controls are checked.
			SwingUtilities.invokeAndWait(() -> new LicenseStartupWorker());
			AppFixture.flushEvents();
			assertFalse(AstroPixelProcessor.workDirectoryButton.isEnabled());
			assertFalse(AstroPixelProcessor.loadLightsButton.isEnabled());
			JFrame wait = null;
			for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
				if (frame.isShowing() && "Please Wait...".equals(frame.getTitle())) {
					wait = (JFrame) frame;
				}
			}
			// The wait window is found among showing frames by its title, then its text area is
			// checked for the message.
			assertTrue(wait != null && AppFixture.find(wait, JTextArea.class).getText().contains("Please wait checking license activation..."));
			wait.dispose();
		} finally {
			// the tests run behind the gate, with the controls as a verified licence leaves them
			SwingUtilities.invokeAndWait(() -> IntegrationController.setControlsEnabled(true, false, false, false, false));
		}
		assertTrue(AstroPixelProcessor.loadLightsButton.isEnabled());
	}

	@Test
	void activationWithAnEnteredCodeIsRefused() throws Exception {
		AppFixture.start();
		assumeFalse(LICENSE.exists(), "a licence file of this user is present");
		boolean[] activated = new boolean[1];
		// Activation is expected to show both the activation dialog and the activation-failed
		// dialog.
		List<String> titles = answered(() -> new LicenseManager("justy13fghkgergh4930jkglsdkfjsdngt", false, -1, -1, false).licenseActivated, activated);
		assertFalse(activated[0]);
		assertTrue(titles.contains("Astro Pixel Processor License activation"), titles.toString());
		assertTrue(titles.contains("Astro Pixel Processor License activation failed"), titles.toString());
		assertFalse(LICENSE.exists());
	}

	@Test
	void verificationAndDeactivationAreRefused() throws Exception {
		AppFixture.start();
		assumeFalse(LICENSE.exists(), "a licence file of this user is present");
		try {
			boolean[] verified = new boolean[1];
			List<String> titles = answered(() -> new LicenseManager("justy43sdhfsd829sdfhkjfslek7402jgr", false, -1, -1, false).licenseVerified, verified);
			assertFalse(verified[0]);
			// A refused verification leaves licenseValid false, and the finally block resets it to
			// true.
			assertFalse(AstroPixelProcessor.licenseValid);
			assertTrue(titles.contains("Astro Pixel Processor License verification failed"), titles.toString());
			boolean[] deactivated = new boolean[1];
			// Deactivation is expected to report false as well, and still no licence file may be
			// written.
			answered(() -> new LicenseManager("justy81dfgsdfg049573ksjdh039dkjr04", false, 2, 1, false).machineDeactivated, deactivated);
			assertFalse(deactivated[0]);
			assertFalse(LICENSE.exists());
		} finally {
			// the tests run behind the gate
			AstroPixelProcessor.licenseValid = true;
		}
	}
}
