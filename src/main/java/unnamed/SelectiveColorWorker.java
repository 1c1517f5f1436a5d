/*
 * Runs the selective colour adjustment of the panel's image as a SwingWorker. The constructor
 * locks the panel's buttons, leaving only calculation cancel enabled. The background run copies
 * the input, can convert it to a separate float frame, and marks which colour ranges have non-zero
 * adjustments. It then splits the rows into one block per thread and waits for the block workers,
 * which get a reference to this worker. The result is shown as a preview, kept in the panel with
 * every per-range control reset, or saved as FITS with the new File returned. done() opens a saved
 * file, resets the hue blend scale and unlocks the buttons.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class SelectiveColorWorker extends SwingWorker implements PropertyChangeListener {
    /**
     * imageWidth, workingData, convertedData, threshold and activeChannels are package-visible.
     * They are set before the block workers are created with a reference to this worker.
     */
    int imageWidth;
    /**
     * workingData is the copy being adjusted. convertedData is the separated float frame, built
     * only when useFloatData is set.
     */
    Object[] workingData, convertedData;
    double threshold;
    private Object[] inputData;
    private boolean keepInMemory, useFloatData, saveToFile;
    /**
     * Holds one flag per colour range, true when that range has any non-zero adjustment. done()
     * clears it whatever path the run took.
     */
    boolean[] activeChannels;
    final SelectiveColorPanel dialog;

    /**
     * The constructor changes Swing buttons, so it belongs on the event thread. Every control
     * except the calculation cancel button stays disabled until done() enables them again.
     */
    SelectiveColorWorker(SelectiveColorPanel dialog, Object[] theImageData, boolean keepInMemory, boolean saveResults, boolean useFloatData) {
        super();
        this.dialog = dialog;
        inputData = theImageData;
        this.keepInMemory = keepInMemory;
        this.useFloatData = useFloatData;
        this.saveToFile = saveResults;
        // Paired with refreshViewer(true) in done().
        PreviewFilterWorker.refreshViewer(false);
        dialog.applyButton.setEnabled(false);
        dialog.cancelToolButton.setEnabled(false);
        dialog.calculateButton.setEnabled(false);
        dialog.saveButton.setEnabled(false);
        dialog.showSelectionButton.setEnabled(false);
        dialog.showCurrentButton.setEnabled(false);
        dialog.showOriginalButton.setEnabled(false);
        dialog.cancelCalculationButton.setEnabled(true);
    }

    // Invoked when task's progress property changes.
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            // When this listener is registered, SwingWorker delivers progress changes on the event
            // thread, so the progress bar is set directly.
            int progress = ((Integer) evt.getNewValue()).intValue();
            dialog.progressBar.setValue(progress);
        }
    }

    /**
     * Returns null in every case except a successful save. It then returns the saved File, the
     * original full paths and the original file list, and done() treats a non-null result as a
     * file to open.
     */
    protected Object[] computeSelectiveColors() {
        // Math.min keeps each progress step within the 0 to 100 range that setProgress accepts.
        setProgress(Math.min(5, 100));
        if (isCancelled()) return null; // Check for cancellation.

        workingData = FrameCloner.cloneFrame(inputData, false);
        // The input array is released once it has been copied, so this worker cannot be run again
        // on the same input.
        inputData = null;
        setProgress(Math.min(10, 100));

        if (useFloatData) {
            // The data type of the raster in slot 1 decides how separateChannel builds the float
            // frame. Slot 24 of that frame is then set to frame type 16.
            int selectedDataType = ((BufferedImage) workingData[1]).getRaster().getDataBuffer().getDataType();
            convertedData = ChannelSelector.separateChannel(workingData, selectedDataType, false);
            convertedData[24] = AstroPixelProcessor.frameTypes[16];
        }
        setProgress(Math.min(15, 100));

        if (isCancelled()) return null; // Check for cancellation.

        // The hue blend scale must be set before any block worker computes its weights; done() resets it.
        HueBlendTable.setScale(dialog.totalRange);

        setProgress(Math.min(20, 100));
        // Slot 1 holds the image. Its width is kept for the block workers, and its height sets the
        // block split.
        imageWidth = ((BufferedImage) workingData[1]).getWidth();
        int height = ((BufferedImage) workingData[1]).getHeight();

        // Slot 23 is cast to Double, so a null there or a value of another type throws and ends
        // the run with an ExecutionException.
        threshold = ((Double) workingData[23]).doubleValue();
        // A range is active when any of its adjustments is non-zero.
        activeChannels = new boolean[8];
        for (int loop = 0; loop < 8; loop++) {
            if ((dialog.redCyanValues[loop] == 0.0) && (dialog.greenMagentaValues[loop] == 0.0) &&
                (dialog.blueYellowValues[loop] == 0.0) && (dialog.saturationValues[loop] == 0.0))
                activeChannels[loop] = false;
            else activeChannels[loop] = true;
        }
        // The range selected in the panel is passed to every block worker.
        int selectedRange = dialog.rangeSelector.getSelectedIndex();
        if (isCancelled()) return null; // Check for cancellation.

        // Compute the height for the blocks of threads.
        int numBlocks, mod;
        // Each block gets height / threads + 1 rows. With height 1000 and 8 threads, mod is 126
        // and the blocks are 0-126, 126-252, up to 882-1008, where the last end is clamped to
        // 1000. When height is below the thread count, the later blocks start at or past height.
        numBlocks = AstroPixelProcessor.threadCount;
        int[][] work = new int[numBlocks][2];
        mod = ((height / numBlocks) + 1);
        for (int loop = 0; loop < numBlocks; loop++) {
            work[loop][0] = mod * loop;
            work[loop][1] = (mod * loop) + mod;
            // Block ends are clamped to height, so the last block ends with the last row.
            if (work[loop][1] >= height)
                work[loop][1] = height;
        }

        ImageAdjustWorker[] workers = new ImageAdjustWorker[numBlocks];
        // All blocks are submitted before any wait, so they can run in parallel up to the capacity
        // of executorB.
        for (int loop = 0; loop < numBlocks; loop++) {
            workers[loop] = new ImageAdjustWorker(this, work[loop][0], work[loop][1], useFloatData, selectedRange);
            AstroPixelProcessor.executorB.submit(workers[loop]);
        }

        // Wait for them to finish.
        for (int loop2 = 0; loop2 < numBlocks; loop2++) {
            // Blocks are awaited in order. Polling every millisecond means a cancel request is
            // noticed within one poll even while the block is still running.
            while (!workers[loop2].isDone()) {
                // The wait will be a very short busy-wait loop.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {}
                if (isCancelled()) { // Check for cancellation while waiting.
                    // On cancel, blocks that are not finished are cancelled with interruption and
                    // every reference is dropped before returning null.
                    for (int loop = 0; loop < workers.length; loop++) {
                        if (workers[loop] != null) if (!workers[loop].isDone()) workers[loop].cancel(true);
                        workers[loop] = null;
                    }
                    workers = null;
                    return null; // Check for cancellation.
                }
                // Only block 0's progress drives the bar, as 20 plus 0.79 times that progress, so
                // 100 maps to 99.
                if (loop2 == 0) setProgress(Math.min((int) (20f + (0.79f * workers[loop2].getProgress())), 100));
            }

            try {
                // get() rethrows a failure from a block. The error is shown and the whole job is
                // cancelled, and the check after the loop turns that into a null return.
                workers[loop2].get();
                workers[loop2] = null;
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (java.util.concurrent.ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("SelectiveColorWorkerInBlock"));
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }
        }
        workers = null;
        if (isCancelled()) return null; // Check for cancellation.
        setProgress(Math.min(99, 100));

        // In the preview path, the result is neither kept nor saved. filterDone is cleared before
        // showResults so that an earlier true is not taken as this preview's completion. The
        // thread then polls until the flag turns true, and returns null if interrupted.
        if (!keepInMemory & !saveToFile) {
            if (useFloatData) {
                PreviewFilterWorker.filterDone = false;
                ImageLoaderTask.showResults(convertedData);
                convertedData = null;
                workingData = null;
                while (!PreviewFilterWorker.filterDone) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        return null;
                    }
                }
            } else {
                PreviewFilterWorker.filterDone = false;
                ImageLoaderTask.showResults(workingData);
                convertedData = null;
                workingData = null;
                while (!PreviewFilterWorker.filterDone) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        return null;
                    }
                }
            }
            setProgress(Math.min(100, 100));
            activeChannels = null;
            return null;
        }
        if (keepInMemory) {
            // In the keep path, the adjusted copy replaces the panel's imageData. The worker then
            // drops its own reference.
            dialog.imageData = workingData;
            workingData = null;

            // Reset all per-range controls on this panel.
            PreviewFilterWorker.onEventThread(() -> {
                for (int loop = 0; loop < 8; loop++) {
                    dialog.redCyanSliders[loop].setValue(0);
                    dialog.greenMagentaSliders[loop].setValue(0);
                    dialog.blueYellowSliders[loop].setValue(0);
                    dialog.redCyanValues[loop] = 0.0;
                    dialog.greenMagentaValues[loop] = 0.0;
                    dialog.blueYellowValues[loop] = 0.0;
                    dialog.redCyanValueLabels[loop].setText(AstroPixelProcessor.decimalFormat.format(dialog.redCyanValues[loop]) + " ");
                    dialog.greenMagentaValueLabels[loop].setText(AstroPixelProcessor.decimalFormat.format(dialog.greenMagentaValues[loop]) + " ");
                    dialog.blueYellowValueLabels[loop].setText(AstroPixelProcessor.decimalFormat.format(dialog.blueYellowValues[loop]) + " ");

                    dialog.saturationSliders[loop].setValue(0);
                    dialog.saturationValues[loop] = 0.0;
                    dialog.saturationValueLabels[loop].setText(AstroPixelProcessor.preciseFormat.format(dialog.saturationValues[loop]) + " ");
                    dialog.lowSliders[loop].setValue((int) ((dialog.skyBackground * 100000.0)));
                    dialog.highSliders[loop].setValue(50000);
                    dialog.lowValues[loop] = dialog.skyBackground;
                    dialog.highValues[loop] = .5;
                    dialog.lowValueLabels[loop].setText(AstroPixelProcessor.preciseFormat.format(dialog.lowValues[loop]) + " ");
                    dialog.highValueLabels[loop].setText(AstroPixelProcessor.preciseFormat.format(dialog.highValues[loop]) + " ");
                }
            });
            // Then the preset combos are set back to index 8 on the event thread.
            SwingUtilities.invokeLater(new ResetComboAfterSaveTask(this));
            setProgress(Math.min(100, 100));
            activeChannels = null;
            return null;
        } else if (saveToFile) {
            // In the save path, stretch parameters are read from slots 17 to 20 of the panel's
            // image when present. Otherwise inLow and inHigh stay 0.0 and the strings stay null.
            double inLow, inHigh;
            String pedestalMode, midtoneFactor;
            inLow = inHigh = 0.0;
            pedestalMode = null;
            midtoneFactor = null;
            if (dialog.imageData[17] != null) inLow = ((Double) dialog.imageData[17]).doubleValue();
            if (dialog.imageData[20] != null) pedestalMode = (String) dialog.imageData[20];
            if (dialog.imageData[19] != null) midtoneFactor = (String) dialog.imageData[19];
            if (dialog.imageData[18] != null) inHigh = ((Double) dialog.imageData[18]).doubleValue();

            String shortTarget = AstroPixelProcessor.frameTypes[4];
            // The output name is the result of stripExtension on the file name in slot 16, with
            // -SC appended.
            String outFileName = ImageFormats.stripExtension(((File) dialog.imageData[16]).getName()) + "-SC";
            String imageFormat = "FITS";
            String bitsPerImage = "32 bits floats";
            String[] originalFullPath = (String[]) dialog.imageData[43];
            String[] originalFileList = (String[]) dialog.imageData[44];

            // The frame is written as 32-bit float FITS into the previous work directory, and the
            // original path and file lists are passed through.
            GeneralFrameSaver frameSaver = new GeneralFrameSaver(false, true, true, IntegrationController.previousWorkDirectory,
                true, outFileName, true, imageFormat, true, bitsPerImage, true,
                0, true, null, true, 72,
                true, workingData, shortTarget, "no", "", pedestalMode, inLow, midtoneFactor, inHigh,
                null, null, null, null, null, null, null, null, null, null, null, null,
                originalFullPath, originalFileList, null, false, true);
            frameSaver.addPropertyChangeListener(frameSaver);

            // workingData is dropped once it has been passed to the saver.
            workingData = null;
            IntegrationController.saveExecutor.submit(frameSaver);
            // This uses the same 1 ms polling as the block wait. A cancel request stops the saver
            // with cancel(true) and returns null.
            while (!frameSaver.isDone()) {
                // The wait will be a very short busy-wait loop.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {}

                if (isCancelled()) { // Check for cancellation while waiting.
                    frameSaver.cancel(true);
                    frameSaver = null;
                    return null;
                }
            }
            Object[] saveResult = new Object[3]; // File first, then originalFullPath, then originalFileList.
            try {
                saveResult[0] = frameSaver.get(); // Get the File object that points to the new image.
                saveResult[1] = originalFullPath;
                saveResult[2] = originalFileList;

            } catch (InterruptedException ignore) {
                // A failed save calls cancel(true) on this worker, so the check after cleanup
                // returns null instead of the partly filled array.
                cancel(true);
            } catch (java.util.concurrent.ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }
            frameSaver.clearResults();
            frameSaver.removePropertyChangeListener(frameSaver);
            frameSaver = null;
            if (isCancelled()) return null; // Check for cancellation.
            activeChannels = null;
            setProgress(Math.min(100, 100));
            return saveResult;
        }
        activeChannels = null;
        return null;
    }

    // Executed in event dispatching thread
    public void done() {
        // Runs on the event thread once the background run returns or is cancelled. A non-null
        // result comes only from the save path and is passed with its path lists to a
        // FrameDetailsUpdater on the single-task pool. Cancellation and interruption are ignored,
        // and an execution failure is shown. The cleanup after the try runs in every case.
        Object result = null;
        boolean saved = false;
        boolean stacked = false;
        boolean isDecimated = false;
        boolean cropAfterwards = true;
        try {
            result = get();
            if (result != null) {
                File fileToOpen[] = new File[1];
                String fileNamesList[] = null;
                String fullPathList[] = null;
                if (((Object[]) result)[0] != null) fileToOpen[0] = (File) ((Object[]) result)[0];
                if (((Object[]) result)[1] != null) fullPathList = (String[]) ((Object[]) result)[1];
                if (((Object[]) result)[2] != null) fileNamesList = (String[]) ((Object[]) result)[2];
                FrameDetailsUpdater detailsUpdater = new FrameDetailsUpdater(false, fileToOpen, AstroPixelProcessor.frameTypes[4],
                        saved, stacked, isDecimated, cropAfterwards, fullPathList, fileNamesList);
                detailsUpdater.addPropertyChangeListener(detailsUpdater);
                IntegrationController.singleTaskPool.submit(detailsUpdater);
                result = null;
                fileToOpen = null;
                detailsUpdater = null;
                fullPathList = null;
                fileNamesList = null;
            }
        } catch (InterruptedException ignore) {

        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("CalculateSelectiveColors"));
        } catch (CancellationException ignore) {
        }

        result = null;
        // Undoes the HueBlendTable.setScale call made before the blocks ran, even after
        // cancellation or failure.
        HueBlendTable.reset();
        PreviewFilterWorker.refreshViewer(true);
        dialog.progressBar.setValue(0);
        workingData = null;
        activeChannels = null;
        dialog.applyButton.setEnabled(true);
        dialog.cancelToolButton.setEnabled(true);
        dialog.calculateButton.setEnabled(true);
        dialog.saveButton.setEnabled(true);
        dialog.showSelectionButton.setEnabled(true);
        dialog.showCurrentButton.setEnabled(true);
        dialog.showOriginalButton.setEnabled(true);
        dialog.cancelCalculationButton.setEnabled(false);
    }

    /*
     * Main task. Caller executes this in a background thread.
     */
    @Override
    protected Object doInBackground() {
        // All the work happens in computeSelectiveColors, and its array or null is what get()
        // returns in done().
        return computeSelectiveColors();
    }
}//class SelectiveColorWorker
