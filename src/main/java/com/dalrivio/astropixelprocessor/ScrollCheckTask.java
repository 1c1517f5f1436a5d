/*
 * Checks the console's scroll position after a wheel movement. It pauses console writes while it
 * runs, turns autoScroll off when the view is more than one unit above the bottom and back on at
 * the bottom, then keeps the pause for another half second.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.SwingWorker;

class ScrollCheckTask extends SwingWorker {

    final ConsolePanel console;

    ScrollCheckTask(ConsolePanel console) {
        super();
        this.console = console;
    }

    protected double[] checkScrollPosition() {
        console.paused = true;
        console.pauseRequested = true;

        int maxVal = console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
        int extent = console.scrollPane.getVerticalScrollBar().getModel().getExtent();

        // For example, with maximum 1000 and extent 200, a value below 799 turns autoScroll off
        // and a value of 799 or more turns it on.
        if (console.scrollPane.getVerticalScrollBar().getValue() < maxVal - extent - 1) {
            if (console.autoScroll) {
                console.autoScroll = false;
            }
        } else if (!console.autoScroll) {
            console.autoScroll = true;
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // When a newer wheel event cancels this task, the sleep is interrupted and paused
            // stays set; the newer task will clear it later.
            return null;
        }

        console.paused = false;
        return null;
    }

    @Override
    protected Object doInBackground() {
        return checkScrollPosition();
    }
}
