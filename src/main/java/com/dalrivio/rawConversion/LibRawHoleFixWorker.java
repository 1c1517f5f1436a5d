/*
 * Fills holes in a LibRaw-converted colour filter image through a CFAHoleFixer. The fixer gets the
 * converter's filterPattern as the pattern and its pixelStride as the third argument. The fixer
 * runs on IntegrationController's shared executor while this worker polls it every millisecond,
 * passes on its progress and returns its image. On interruption the original image comes back
 * unfixed; on cancellation or failure the result is null.
 */
package com.dalrivio.rawConversion;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.CFAHoleFixer;
import unnamed.IntegrationController;
import unnamed.WorkerErrorDialog;

public class LibRawHoleFixWorker extends SwingWorker {

    private BufferedImage image;
    final LibRawConverter converter;

    // constructor
    public LibRawHoleFixWorker(LibRawConverter converter, BufferedImage img) {
        this.converter = converter;
        image = img;
    }

    protected BufferedImage fixHoles() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        // pixelStride is the channel count per pixel in the converter's buffer, the same value the
        // pixel workers step by.
        CFAHoleFixer fixer = new CFAHoleFixer(converter.filterPattern, image, converter.pixelStride);
        IntegrationController.cfaHoleFixerExecutor.submit(fixer);

        while (!fixer.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException interruptedException) {
                fixer.cancel(true);
                fixer = null;
                return image;
            }
            // Progress maps into 1 to 99; for example a fixer progress of 80 shows as 1 + 78.4,
            // truncated to 79.
            setProgress((int) (1 + 0.98 * fixer.getProgress()));
        }

        BufferedImage fixedImage = null;
        try {
            fixedImage = (BufferedImage) fixer.get();
        } catch (InterruptedException interruptedException) {
            // should do nothing!
        } catch (ExecutionException execution) {
            // When the fixer throws, the error dialog is shown and fixedImage stays null.
            WorkerErrorDialog.showWorkerError(execution, new String("CFAHoleFixxer"));
        } catch (CancellationException cancel) {

        } finally {
            fixer = null;
        }

        if (isCancelled()) {
            return null;
        }

        setProgress(100);
        return fixedImage;
    }

    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignoreException) {

        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("CFAHoleFixxerStarter"));
        } catch (CancellationException cancel) {

        }

        // Releasing the image after get() lets it be collected once the worker is finished.
        image = null;
    }

    @Override
    protected Object doInBackground() {
        return fixHoles();
    }
}
