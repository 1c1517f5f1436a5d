package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * One change of the batch crop box (the viewer selection IntegrationController.selLeft, selTop,
 * selRight, selBottom). mode 0 with action 0 takes the box from the corner fields; mode 1 steps
 * the active corner field by passes pixels, up when increase is true; mode 0 with action 3 shrinks
 * and with action 4 grows the box by passes pixels on every side. The box is kept inside the image
 * and at least one pixel wide and high; done() writes it back into the fields and repaints the
 * viewer.
 */
class FitTask extends SwingWorker<Boolean, Void> {

    final StackController owner;
    private final int mode;
    private final boolean increase;
    private final int action;
    private final int passes;

    FitTask(StackController owner, int mode, boolean increase, int action, int passes) {
        this.owner = owner;
        this.mode = mode;
        this.increase = increase;
        this.action = action;
        this.passes = passes;
    }

    @Override
    protected Boolean doInBackground() {
        // The task edits a copy. The shared box changes only after clamping, and not at all when a
        // field does not parse or the task is cancelled.
        int[] box = {IntegrationController.selLeft, IntegrationController.selTop, IntegrationController.selRight, IntegrationController.selBottom};

        // cornerFields[0..3] map to left, top, right, bottom, in box order.
        if (mode == 0 && action == 0) {
            for (int i = 0; i < 4; i++) {
                try {
                    box[i] = Integer.parseInt(owner.cornerFields[i].getText().trim());
                } catch (NumberFormatException e) {
                    // A field being typed (empty, "-") leaves the box as it is.
                    return false;
                }
            }
        } else if (mode == 1) {
            int step = increase ? passes : -passes;
            // activeField indexes box, so it must be 0 to 3.
            box[owner.activeField] += step;
        } else if (action == 3) {
            // This branch is also reached for modes other than 0 and 1. Shrinking can turn the box
            // over: left 10, right 14 and passes 3 give 13 and 11, and the clamps below then set
            // right to 14.
            box[0] += passes;
            box[1] += passes;
            box[2] -= passes;
            box[3] -= passes;
        } else if (action == 4) {
            box[0] -= passes;
            box[1] -= passes;
            box[2] += passes;
            box[3] += passes;
        }
        if (isCancelled()) {
            return false;
        }

        // The same bounds as a rectangle drawn with the mouse (ImageMouseHandler).
        int maxX, maxY;
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            // Orientations above 4 swap the image's width and height for the bounds.
            if (IntegrationController.imageCanvas.displayOrientation <= 4) {
                maxX = ImageCanvas.imageWidth2;
                maxY = ImageCanvas.imageHeight2;
            } else {
                maxX = ImageCanvas.imageHeight2;
                maxY = ImageCanvas.imageWidth2;
            }
        } else {
            maxX = ImagePanel.imageWidth;
            maxY = ImagePanel.imageHeight;
        }
        // Left and top land in [0, max - 1], and right and bottom in [left + 1, max] and [top + 1,
        // max]. For example, with maxX 100, left 150 and right 50 become 99 and 100.
        box[0] = Math.max(0, Math.min(box[0], maxX - 1));
        box[1] = Math.max(0, Math.min(box[1], maxY - 1));
        box[2] = Math.max(box[0] + 1, Math.min(box[2], maxX));
        box[3] = Math.max(box[1] + 1, Math.min(box[3], maxY));

        IntegrationController.selLeft = box[0];
        IntegrationController.selTop = box[1];
        IntegrationController.selRight = box[2];
        IntegrationController.selBottom = box[3];
        IntegrationController.selectionValid = true;
        return true;
    }

    @Override
    protected void done() {
        boolean changed = false;
        try {
            // changed stays false after interruption, an error or cancellation, so nothing is
            // redrawn.
            changed = get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FitTask"));
        } catch (CancellationException e) {
        }
        // The fields are rewritten with updateInProgress still set, so their document events
        // start no new fit.
        owner.updateInProgress = true;
        // When the box came from the fields, they are left as typed, even where clamping changed
        // the box.
        if (changed && !(mode == 0 && action == 0)) {
            owner.showBox();
        }
        if (changed) {
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                IntegrationController.imageCanvas.display();
            } else {
                IntegrationController.imagePanel.repaint();
            }
        }
        if (owner.pollWorker == null) {
            owner.navigating = false;
        }
        owner.updateInProgress = false;
    }
}
