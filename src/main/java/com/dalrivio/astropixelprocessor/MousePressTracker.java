package com.dalrivio.astropixelprocessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class MousePressTracker implements MouseListener {

    final ConsolePanel console;

    MousePressTracker(ConsolePanel console) {
        this.console = console;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        // do nothing
    }

    /**
     * Pauses the console writer while the button is held and flags it to check the pause.
     */
    @Override
    public void mousePressed(MouseEvent me) {
        console.paused = true;
        console.pauseRequested = true;
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        // Only paused is cleared; pauseRequested is reset by the writer once it sees the release.
        console.paused = false;
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        // do nothing
    }

    @Override
    public void mouseExited(MouseEvent me) {
        // do nothing
    }
}
