/*
 * Works like the other hole-fix workers. It submits a CFAHoleFixer to IntegrationController's
 * shared executor and polls it each millisecond while mirroring its progress. It then returns the
 * fixer's image, null on cancellation or failure, or the untouched input if interrupted. done()
 * surfaces errors from the background run and clears the image.
 */
package com.dalrivio.rawConversion;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.CFAHoleFixer;
import unnamed.IntegrationController;
import unnamed.WorkerErrorDialog;

/**
 * Hole fix worker for the Nikon owner, passing its pattern and channelCount as the fixer's pattern
 * and third argument.
 */
public class GroupHoleFixWorker extends SwingWorker {

    private BufferedImage image;
    final NikonColorMatrices owner;

    public GroupHoleFixWorker(NikonColorMatrices owner, BufferedImage img) {
        this.owner = owner;
        image = img;
    }

    protected BufferedImage fixHoles() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        CFAHoleFixer fixer = new CFAHoleFixer(owner.pattern, image, owner.channelCount);
        IntegrationController.cfaHoleFixerExecutor.submit(fixer);

        // Sleeping 1 ms per poll keeps the wait from spinning; a fixer progress of 25 shows as 1 +
        // 0.98 * 25 = 25.
        while (!fixer.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException interruptedException) {
                // The fixer is cancelled so it does not keep running in the shared executor after
                // this worker gives up.
                fixer.cancel(true);
                fixer = null;
                return image;
            }
            setProgress((int) (1 + 0.98 * fixer.getProgress()));
        }

        BufferedImage fixedImage = null;
        try {
            fixedImage = (BufferedImage) fixer.get();
        } catch (InterruptedException interruptedException) {
            // should do nothing!
        } catch (ExecutionException execution) {
            // A failed fixer leaves fixedImage null, so the method goes on to return null with
            // progress 100.
            WorkerErrorDialog.showWorkerError(execution, new String("CFAHoleFixxer"));
        } catch (CancellationException cancel) {

        } finally {
            fixer = null;
        }

        // The cancel check runs again because cancellation may have arrived while the result was
        // being collected.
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

        // The image is dropped only here, after get(), so the background task has finished with
        // it.
        image = null;
    }

    @Override
    protected Object doInBackground() {
        return fixHoles();
    }
}
