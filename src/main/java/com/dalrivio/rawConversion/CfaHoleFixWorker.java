/*
 * Runs a CFAHoleFixer on one image in IntegrationController's shared cfaHoleFixerExecutor and
 * returns the repaired image. The fixer gets the Cr2 decoder's pattern and channelCount. This
 * worker does none of the fixing itself: it polls the fixer every millisecond, forwards its
 * progress, then collects the result. done() reports any failure and drops the image reference.
 */
package com.dalrivio.rawConversion;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.CFAHoleFixer;
import unnamed.IntegrationController;
import unnamed.WorkerErrorDialog;

public class CfaHoleFixWorker extends SwingWorker {

    private BufferedImage image;
    final CanonCr2Decoder owner;

    public CfaHoleFixWorker(CanonCr2Decoder cr2Decoder, BufferedImage img) {
        this.owner = cr2Decoder;
        image = img;
    }

    protected BufferedImage fixHoles() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        CFAHoleFixer fixer = new CFAHoleFixer(owner.pattern, image, owner.channelCount);
        IntegrationController.cfaHoleFixerExecutor.submit(fixer);

        // Progress is mapped so that a fixer progress of 50 gives 1 + 0.98 * 50 = 50 and 100 gives
        // 99, which leaves 100 for the end.
        while (!fixer.isDone()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException interruptedException) {
                // An interrupt stops the fixer and returns the input image unfixed, whereas a
                // cancel check returns null.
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
            // After a fixer failure fixedImage stays null, so null is returned with progress set
            // to 100.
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

        // The image reference is released only after get() has settled the result.
        image = null;
    }

    @Override
    protected Object doInBackground() {
        return fixHoles();
    }
}
