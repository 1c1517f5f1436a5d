/*
 * Drives the console tab through ConsolePanel's static writers and checks the text area. Each test
 * first calls started, which starts the shared fixture, waits until the panel and its text area
 * exist, and requires console mode on. Checks read the area through text and poll with
 * TopBarTest.waitFor rather than reading right after a write.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The console tab: timestamped lines, the pause while the scroll bar is held, progress lines and the trim. */
class ConsoleTest {

	static String text() {
		return AstroPixelProcessor.consolePanel.textArea.getText();
	}

	static void started() throws Exception {
		AppFixture.start();
		TopBarTest.waitFor("the console", () -> AstroPixelProcessor.consolePanel != null && AstroPixelProcessor.consolePanel.textArea != null);
		assertTrue(AstroPixelProcessor.consoleMode);
	}

	@Test
	void linesAreWrittenWithTheirTime() throws Exception {
		started();
		ConsolePanel.writeLine("console test line one" + System.lineSeparator() + "console test line two");
		TopBarTest.waitFor("the lines", () -> text().contains("console test line two"));
		// (?s) lets .* cross line breaks and \R matches any break, so each part must start its own
		// line with an hh:mm:ss stamp.
		assertTrue(text().matches("(?s).*\\R\\d\\d:\\d\\d:\\d\\d - console test line one\\R\\d\\d:\\d\\d:\\d\\d - console test line two.*"), text());
	}

	@Test
	void heldScrollBarPausesWritingAndProgressLinesReplaceTheirLastLine() throws Exception {
		started();
		JScrollBar bar = AstroPixelProcessor.consolePanel.scrollPane.getVerticalScrollBar();
		// A button-1 press on the vertical bar, sent on the event thread, is the hold that should
		// pause writing.
		SwingUtilities.invokeAndWait(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
		ConsolePanel.writeLine("held line");
		ConsolePanel.writeLineMarkingStart("progress 10%");
		ConsolePanel.replaceLastLine("progress 100%");
		Thread.sleep(500);
		assertFalse(text().contains("held line"));
		SwingUtilities.invokeAndWait(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
		TopBarTest.waitFor("the progress line", () -> text().contains("progress 100%"));
		String text = text();
		// Equal first and last index means the held line appears only once after the release.
		assertEquals(text.indexOf("held line"), text.lastIndexOf("held line"), text);
		assertFalse(text.contains("progress 10%"), text);
		// $ requires the replacement to be the very last line, right after the held line.
		assertTrue(text.matches("(?s).*\\d\\d - held line\\R\\d\\d:\\d\\d:\\d\\d - progress 100%$"), text);
	}

	@Test
	void consoleIsTrimmedBeyondItsLineLimit() throws Exception {
		started();
		int limit = AstroPixelProcessor.consolePanel.maxLines;
		// Using <= writes limit + 1 lines, one past the limit, so the trim must run.
		for (int i = 0; i <= limit; i++) {
			ConsolePanel.writeLine("trim line " + i);
		}
		TopBarTest.waitFor("the last line", () -> text().endsWith("trim line " + limit));
		TopBarTest.waitFor("the trim", () -> AstroPixelProcessor.consolePanel.textArea.getLineCount() <= limit);
		Thread.sleep(300);
		String text = text();
		assertFalse(text.startsWith("starting console output"), text.substring(0, 100));
		assertFalse(text.contains(" - null"), "no line for the trim command");
		assertTrue(text.endsWith("trim line " + limit));
		// The trim must keep most lines: more than limit minus 1010 remain.
		assertTrue(AstroPixelProcessor.consolePanel.textArea.getLineCount() > limit - 1000 - 10);
	}
}
