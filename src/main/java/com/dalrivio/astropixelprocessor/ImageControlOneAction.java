/*
 * A Swing action whose only effect is to call FileListMouseListener.scheduleLoadAbove; it ignores
 * the event and the stored processor.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import unnamed.FileListMouseListener;

class ImageControlOneAction extends AbstractAction {
    final AstroPixelProcessor processor;

    ImageControlOneAction(AstroPixelProcessor p) {
        this.processor = p;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        FileListMouseListener.scheduleLoadAbove();
    }
}
