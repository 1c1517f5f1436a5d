/*
 * Starts a fresh scroll check for every wheel movement and cancels the earlier one if it is still
 * running, so writes stay paused until about half a second after the last wheel step.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class ScrollWheelHandler implements MouseWheelListener {

    final ConsolePanel console;

    ScrollWheelHandler(ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (console.secondaryWorker != null) {
            if (!console.secondaryWorker.isDone()) {
                console.secondaryWorker.cancel(true);
            }
            console.secondaryWorker = null;
        }
        console.secondaryWorker = new ScrollCheckTask(console);
        console.secondaryWorker.execute();
    }
}
