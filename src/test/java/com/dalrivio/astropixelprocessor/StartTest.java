/*
 * Starts the program through the shared fixture, empties its frame list and checks that each
 * numbered step tab appears in some tabbed pane of the main window, and that the top-level pane's
 * second tab is the console.
 */
package com.dalrivio.astropixelprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** The start: the main window with its step tabs, the console and the frame list. */
class StartTest {

	@Test
	void mainWindowHasTheStepTabs() throws Exception {
		AppFixture.start();
		AppFixture.clearMemory();
		assertTrue(AstroPixelProcessor.mainFrame.isShowing());
		List<String> titles = new ArrayList<>();
		collectTabTitles(AstroPixelProcessor.mainFrame.getContentPane(), titles);
		for (String tab : new String[] { "1) LOAD", "2) CALIBRATE", "3) ANALYSE STARS", "4) REGISTER",
				"5) NORMALIZE", "6) INTEGRATE" }) {
			assertTrue(titles.contains(tab), tab + " in " + titles);
		}
		assertEquals("CONSOLE OUTPUT", AstroPixelProcessor.tabbedPane.getTitleAt(1));
	}

	/**
	 * Depth-first walk that collects titles from every JTabbedPane at any depth, including panes
	 * nested inside tabs.
	 */
	private static void collectTabTitles(Container container, List<String> titles) {
		if (container instanceof JTabbedPane) {
			JTabbedPane pane = (JTabbedPane) container;
			for (int i = 0; i < pane.getTabCount(); i++) {
				titles.add(pane.getTitleAt(i));
			}
		}
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				collectTabTitles((Container) child, titles);
			}
		}
	}
}
