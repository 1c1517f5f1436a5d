package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener of the composition combo. It keeps the crop state of the reference frame (the
 * composition chosen before and now, and whether a crop is being drawn) and hands each change of
 * the combo to a CropStateChecker.
 */
class FrameState implements ActionListener {

    final IntegrationController owner;

    /** True from the moment a crop of the reference frame is asked for until it is applied or declined. */
    boolean cropPending = false;
    String currentFilter;
    String previousFilter;
    /** Index in compositionModes of the composition chosen before the last change. */
    int filterIndex = 0;
    /** Row in IntegrationController.frameRows of the reference frame. */
    int referenceIndex = -1;

    FrameState(IntegrationController owner) {
        this.owner = owner;
        // The combo starts on its first entry ("full").
        currentFilter = AstroPixelProcessor.compositionModes[0];
        // Both start equal, so the first change of the combo is compared against the first entry.
        previousFilter = currentFilter;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every combo event gets its own checker. All checkers read and write the state held in
        // this one listener.
        CropStateChecker checker = new CropStateChecker(this);
        checker.execute();
    }

}
