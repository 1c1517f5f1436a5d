/*
 * Computes per-band normalization factors, noise, SNR and a quality score for the registered light
 * frames on a SwingWorker thread, then writes them into the shared frame table. normalize() first
 * waits on static flags until registration and frame-detail work have settled. It then runs the
 * calibration verify worker, and the match worker when verify answers false, and picks a reference
 * frame. Depending on owner.modeName and the registration data, each frame is measured on its
 * whole image against the reference, or on overlap regions against its registration parent or any
 * frame already normalized. done() formats the packed result and hands control to the next
 * processing step.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Both type parameters are Object[], but only the final result matters. Nothing in this class
 * calls publish, so listeners see progress only through setProgress and the outcome only through
 * done().
 */
class NormalizeTask extends SwingWorker<Object[], Object[]> {
    /**
     * Holds the run's settings and UI state. normalize() reads its option fields and drives
     * progressDialog. done() sets lightMatrix, lightOffsets and progressDialog to null, so after
     * this task ends the owner no longer carries any of the three.
     */
    final NormalizationState owner;

    /**
     * Only stores the owner. Work starts when execute() schedules doInBackground on a SwingWorker
     * thread, and done() runs afterwards on the event dispatch thread.
     */
    NormalizeTask(NormalizationState owner) {
        this.owner = owner;
    }

    /**
     * Returns null whenever it stops early, which covers cancellation, an interrupt during the
     * opening waits, or a failed sub-task that cancels this worker. When
     * NormalizationState.verboseMode is set it returns an Object[5] with slot 3 false. Otherwise
     * slot 0 is the per-row factor table, slot 1 the per-row quality entries, slot 2 the per-row
     * location and scale arrays, slot 3 true, and slot 4 whether both mono and color light frames
     * were found. It sleeps and blocks on get(), so it must never run on the event thread.
     */
    protected Object[] normalize() {
        // Without lights the worker cancels itself, and the isCancelled check that follows returns
        // null. done() then gets a CancellationException from get() and sets the reset flag.
        if (!this.owner.lightsAvailable) {
            this.cancel(true);
        }

        if (this.isCancelled()) {
            return null;
        }

        // Math.min(1, 100) evaluates to 1, which moves the bar off zero before the long waits.
        // Every later progress call uses the same Math.min(value, 100) form, so no value above 100
        // ever reaches setProgress.
        setProgress(Math.min(1, 100));

        // wait for the registration to finish
        while (!RegistrationPanel.mosaicMode) {
            // Sleeps 500 ms between checks until RegistrationPanel.mosaicMode turns true.
            // cancel(true) on this worker interrupts the sleep, and the catch then ends
            // normalize() with null, so a cancel during this wait never reaches the calibration
            // step.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException interruptedException) {
                return null;
            }
        }
        // wait for the pending frame details tasks
        while (IntegrationController.singleTaskPool.getQueue().size() > 0) {
            // Polls the single task pool every 500 ms until its queue is empty. Frame-detail tasks
            // queued earlier are therefore no longer waiting when the flags below are read.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException interruptedException) {
                return null;
            }
        }
        // A fixed 500 ms pause between the queue check and the flag checks. As in the waits around
        // it, an interrupt here ends the method with null.
        try {
            Thread.sleep(500L);
        } catch (InterruptedException interruptedException) {
            return null;
        }
        // Waits until no frame-detail update is running, the frame list panel is visible and its
        // counter is back to zero. All three are static fields read without locking and polled
        // every 500 ms, so the loop sees a change only at its next check.
        while (FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException interruptedException) {
                return null;
            }
        }

        // A failure the registration step has already reported cancels this step too. The console
        // message is written first, and the isCancelled check below then returns null.
        if (RegistrationPanel.failureReported) {
            ConsolePanel.writeLine("5) NORMALIZE:: REGISTER was stopped, cancelling normalization task as well");
            this.cancel(true);
        }

        if (this.isCancelled()) {
            return null;
        }

        // star analysis is disabled as soon as one selected light frame has flag 8 set
        NormalizationState.debugMode = false;
        // Both shared tables are null-checked before the scan. starAnalysisResults is indexed by
        // the frameRows row number, so the two tables must share row order, and
        // starAnalysisResults needs at least as many rows as frameRows.
        if ((IntegrationController.frameRows != null) && (IntegrationController.starAnalysisResults != null)) {
            for (int q = 0; q < IntegrationController.frameRows.length; q++) {
                if (((String) IntegrationController.frameRows[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) IntegrationController.starAnalysisResults[q][6]) {
                    if (((Boolean) IntegrationController.starAnalysisResults[q][8])) {
                        NormalizationState.debugMode = true;
                        break;
                    }
                }
            }
        }

        // The verify worker is registered as its own property-change listener before execute(). It
        // is detached again after its result is read, or before returning if this worker is
        // cancelled while waiting for it.
        CalibrationVerifyWorker verifyTask = new CalibrationVerifyWorker();
        verifyTask.addPropertyChangeListener(verifyTask);
        verifyTask.execute();
        // Spins with 1 ms sleeps until the verify worker has raised
        // CalibrationVerifyWorker.calibrationRunning and the frame-detail state is idle again.
        // Interrupts are swallowed here, so a cancel is noticed only through the isCancelled()
        // check inside the loop.
        while (FrameDetailsUpdater.updating || !CalibrationVerifyWorker.calibrationRunning || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interruptedException) {
            }
            if (this.isCancelled()) {
                verifyTask.removePropertyChangeListener(verifyTask);
                // The verify worker is cancelled with interruption before returning, so it does
                // not keep working after this step has stopped.
                verifyTask.cancel(true);
                // After cancel the reference is set to null and the task ends, so verifyTask.get()
                // below is not reached.
                verifyTask = null;
                return null;
            }
        }

        boolean verifyTaskReturned = false;
        try {
            // get() blocks until the verify worker has finished, then unboxes its Boolean. On any
            // exception verifyTaskReturned stays false, but the catch also cancels this worker.
            // The check below then returns null, so the rematch is never started after a failed
            // verify.
            verifyTaskReturned = (Boolean) verifyTask.get();
        } catch (InterruptedException interruptedException) {
            this.cancel(true);
        } catch (ExecutionException executionException) {
            // Each ExecutionException is shown to the user with a label naming the failed worker,
            // and this worker is then cancelled. Every sub-task get() in normalize() follows this
            // label-then-cancel pattern, and the isCancelled check after the catch turns it into a
            // null return.
            WorkerErrorDialog.showWorkerError(executionException, new String("VerifyCalibrationMasters"));
            this.cancel(true);
        } catch (CancellationException cancellationException) {
            this.cancel(true);
        }
        // Runs whatever happened in get(), because the catch blocks only cancel and never return.
        verifyTask.removePropertyChangeListener(verifyTask);

        if (this.isCancelled()) {
            return null;
        }

        // A false answer from the verify worker runs CalibrationMatchWorker to completion before
        // anything else happens. All findCalibrationDetails lookups further down therefore run
        // after the match has finished.
        if (verifyTaskReturned == false) {
            CalibrationMatchWorker matchTask = new CalibrationMatchWorker();
            matchTask.addPropertyChangeListener(matchTask);
            matchTask.execute();
            // Same 1 ms wait as for the verify worker, this time until
            // CalibrationMatchWorker.running is true and the frame-detail state is idle.
            while (FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException interruptedException) {
                }
                if (this.isCancelled()) {
                    matchTask.removePropertyChangeListener(matchTask);
                    // As with the verify worker, the match worker is cancelled with interruption
                    // and detached before this worker returns null.
                    matchTask.cancel(true);
                    matchTask = null;
                    return null;
                }
            }

            try {
                // Only completion and exceptions of the match worker matter here; its result value
                // is discarded.
                matchTask.get();
            } catch (InterruptedException interruptedException) {
                this.cancel(true);
            } catch (ExecutionException executionException) {
                WorkerErrorDialog.showWorkerError(executionException, new String("ReMatchCalibrationMasters"));
                this.cancel(true);
            } catch (CancellationException cancellationException) {
                this.cancel(true);
            }
            matchTask.removePropertyChangeListener(matchTask);

            if (this.isCancelled()) {
                return null;
            }
        }

        // Verbose shortcut: no frame is loaded at all. Slot 3 is false, which done() turns into
        // 'normalization disabled' in columns 7 and 8. Slot 4 reports whether the selected light
        // frames mix mono and color, judged only from the color-space and CFA columns. Slots 0 to
        // 2 stay null, and the progress dialog is never started on this path.
        if (NormalizationState.verboseMode) {
            Object[] skippedResult = new Object[5];
            skippedResult[3] = false;
            boolean colorFound = false;
            boolean monoFound = false;
            Object[][] rows = MatrixOperations.copy(IntegrationController.frameRows);
            for (int q = 0; q < rows.length; q++) {
                if (((String) rows[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) rows[q][0]) {
                    String colorSpace = (String) rows[q][13];
                    String cfaState = (String) rows[q][15];
                    // Column 13 holds the color-space text and column 15 the CFA state. 'GRAY'
                    // with 'no' counts as mono, 'GRAY' with any other CFA value as color, and any
                    // text containing 'RGB' as color. One GRAY/no frame plus one sRGB frame sets
                    // slot 4 to true; two GRAY/no frames leave it false.
                    if (colorSpace.contains("GRAY")) {
                        if (cfaState.equals("no")) {
                            monoFound = true;
                        } else {
                            colorFound = true;
                        }
                    } else if (colorSpace.contains("sRGB") | colorSpace.contains("sRGB") | colorSpace.contains("Adobe RGB") | colorSpace.contains("RGB")) {
                        colorFound = true;
                    }
                }
            }
            if (colorFound && monoFound) {
                skippedResult[4] = true;
            } else {
                skippedResult[4] = false;
            }
            // Returned before the progress dialog is started; done() only looks at slot 3 to
            // choose the 'normalization disabled' branch.
            return skippedResult;
        }

        ConsolePanel.writeLine("5) NORMALIZE: starting...");
        // The progress dialog is started here, after all the waits and the verbose shortcut. From
        // this point most status text goes both to ConsolePanel and, through sendToConsole, to the
        // dialog.
        this.owner.progressDialog.startWorker();
        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: starting...", null, 0, 0);

        // Every later read uses these three captured tables, indexed by the same row number q. The
        // frame, star-analysis and registration tables must therefore stay row-aligned. A row in
        // the registration table is read as [q][0][slot], with the middle index always 0 in this
        // file.
        Object[][] frameRowsCapture = MatrixOperations.copy(IntegrationController.frameRows);
        Object[][] frameFlagsCapture = MatrixOperations.copy(IntegrationController.starAnalysisResults);
        Object[][][] frameMetadataCapture = MatrixOperations.copy(IntegrationController.registrationResults);

        if (this.isCancelled()) {
            return null;
        }

        // bn becomes the reference's band count once the reference is converted. ptFrame, szFrame,
        // noiseFrame and snrFrame are allocated with that width at the same point and stay null
        // until then.
        int bn = 0;
        double ptFrame[][] = null;
        double szFrame[][] = null;
        double noiseFrame[][] = null;
        double snrFrame[][] = null;

        // One row per table row: slot 0 will hold the factor array and slot 1 the frame File. Rows
        // that are never normalized are completed at the end with a null slot 0 and their File.
        Object[][] normalizationData = new Object[frameRowsCapture.length][2];

        if (this.isCancelled()) {
            return null;
        }

        // -1 means no reference has been chosen yet. Both the marked-reference scan and the
        // quality fallback accept only selected light rows whose star-analysis flag 6 and
        // registration flag [0][4] are true.
        int indexRef = -1;
        File referenceFile = null;

        // There is no break, so when several eligible rows carry the 'referenceFrameString' marker
        // in registration slot [0][2], the last of them becomes the reference.
        for (int q = 0; q < frameRowsCapture.length; q++) {
            // The light-frame test is column 1 containing frameTypes[0]; column 0 is the selection
            // flag. The casts unbox, so these cells must be non-null for every light row.
            if (((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRowsCapture[q][0]) {
                if ((Boolean) frameFlagsCapture[q][6]) {
                    if ((Boolean) frameMetadataCapture[q][0][4]) {
                        if (((String) frameMetadataCapture[q][0][2]).equals("referenceFrameString")) {
                            indexRef = q;
                            referenceFile = (File) frameRowsCapture[indexRef][2];
                        }
                    }
                }
            }
        }

        // Fallback when no row carries the marker: the highest quality in star-analysis column 1
        // wins, and ties go to the earlier row because the comparison is strict. maxQuality starts
        // at 0.0, so a frame scoring 0 or less is never taken. Qualities 0.8, 1.2, 1.2 pick the
        // second row.
        if (indexRef == -1) {
            int indexMaxQuality = -1;
            double maxQuality = 0.00;
            for (int q = 0; q < frameRowsCapture.length; q++) {
                if (((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRowsCapture[q][0]) {
                    if ((Boolean) frameFlagsCapture[q][6]) {
                        if ((Boolean) frameMetadataCapture[q][0][4]) {
                            // The Float is unboxed and widened to double for the comparison with
                            // maxQuality.
                            float quality = (Float) frameFlagsCapture[q][1];
                            if (quality > maxQuality) {
                                maxQuality = quality;
                                indexMaxQuality = q;
                            }
                        }
                    }
                }
            }

            // No eligible frame at all: the console, the dialog and a modal warning report it,
            // then the worker cancels itself and the check below returns null.
            if (indexMaxQuality == -1) {
                ConsolePanel.writeLine("5) NORMALIZE: can't select a reference frame since no frames were successfully registered");
                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: can't select a reference frame since no frames were successfully registered", null, 0, 0);

                // A read-only text area styled with the console font and colors serves as the
                // dialog message, so the multi-line warning keeps its line breaks.
                JTextArea warning = new JTextArea();
                warning.setEditable(false);
                warning.setFont(AstroPixelProcessor.consoleFont);
                warning.setBackground(Color.DARK_GRAY);
                warning.setForeground(new Color(204, 255, 255));

                warning.append(System.lineSeparator() + System.lineSeparator());
                warning.append("There aren't any frames that were succesfully registered");
                warning.append(System.lineSeparator() + System.lineSeparator());
                warning.append("So APP won't start the normalization process.");
                warning.append(System.lineSeparator() + System.lineSeparator());
                // showMessageDialog is modal, so this worker thread waits until the user closes
                // the warning before it cancels itself.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, warning, "Can't start normalization", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                this.cancel(true);
            } else {
                indexRef = indexMaxQuality;
                referenceFile = (File) frameRowsCapture[indexRef][2];
                // Console and dialog both report the chosen file. The dialog line reads it again
                // from frameRowsCapture, which holds the same File as referenceFile.
                ConsolePanel.writeLine("5) NORMALIZE: selected reference frame based and quality parameter after 4)REGISTER: " + referenceFile);
                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: selected reference frame based and quality parameter after 4)REGISTER: " + (File) frameRowsCapture[indexRef][2], null, 0, 0);
            }
            if (this.isCancelled()) {
                return null;
            }
        } else {
            // Marked-reference case: only the dialog line includes the file name.
            ConsolePanel.writeLine("5) NORMALIZE: reference frame found");
            this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: reference frame found: " + referenceFile, null, 0, 0);
        }

        // Regular mode: the reference is analysed once on its whole image. Every other eligible
        // frame is then loaded, converted, measured on its whole image and normalized against the
        // reference's location and scale, while progress moves from 5 to 95.
        if (this.owner.modeName.equals(AstroPixelProcessor.normalizationModes[0])) {

            this.owner.progressDialog.setSubTaskString("5) NORMALIZE: regular normalization mode: analyse reference");

            this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: entering regular normalization mode... " + referenceFile, null, 0, 0);
            ConsolePanel.writeLine("5) NORMALIZE: entering regular normalization mode...");

            setProgress(Math.min(5, 100));

            // A single threshold row for the reference, filled from frameData[48] below. Every
            // frame in this mode uses it as factor row 4.
            double[] threshFrame = null;

            // reference frame
            if (((String) frameRowsCapture[indexRef][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRowsCapture[indexRef][0]) {
                if ((Boolean) frameFlagsCapture[indexRef][6]) {
                    if ((Boolean) frameMetadataCapture[indexRef][0][4]) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        // find the matching calibration master frames
                        boolean dark = false, flat = false, bias = false, dSub = false;
                        File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                        String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                        boolean invertedDarkSub = false;
                        double[] darkSubCoefficients = null;

                        // The lookup result is read by fixed slots. Slots 1 and 2 are the flat
                        // file and filter, and 3 and 4 the bias file and gain, with 9 and 10 read
                        // only when a bias is present. Slots 5 and 6 are the dark file and
                        // exposure, and 7 and 8 the dark-sub file and exposure. A null result
                        // leaves every master switched off.
                        Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[indexRef][2]);
                        if (o != null) {
                            if (o[1] != null) {
                                flat = true;
                                flatFile = (File) o[1];
                                flatFileFilter = (String) o[2];
                            }
                            if (o[3] != null) {
                                bias = true;
                                biasFile = (File) o[3];
                                biasFileGain = (String) o[4];
                                // The cast unboxes, so whenever slot 3 holds a bias file, slot 9
                                // must hold a Boolean. Slot 10 may be null, which leaves the
                                // coefficients null.
                                invertedDarkSub = (Boolean) o[9];
                                if (o[10] != null) {
                                    darkSubCoefficients = (double[]) o[10];
                                }
                            }
                            if (o[5] != null) {
                                dark = true;
                                darkFile = (File) o[5];
                                darkFileExposure = (String) o[6];
                            }
                            if (o[7] != null) {
                                dSub = true;
                                darkSubFile = (File) o[7];
                                darkSubFileExposure = (String) o[8];
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // Column 16 supplies the registered frame name; toString() requires the
                        // cell to be non-null.
                        String regFrameName = frameRowsCapture[indexRef][16].toString();
                        // Regular mode passes false, null and -1 right after the dark arguments,
                        // and 1.0 in the position where the advanced modes pass owner.scaleFactor.
                        // The advanced modes pass true, the metadata capture and the row index
                        // after the dark arguments instead, together with output name, path and
                        // offset settings.
                        GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                                (File) frameRowsCapture[indexRef][2], this.owner.blackPoint, this.owner.whitePoint,
                                this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                this.owner.stretchName, this.owner.keepOriginals, false,
                                bias, biasFile, biasFileGain,
                                dSub, darkSubFile, darkSubFileExposure,
                                flat, flatFile, flatFileFilter,
                                dark, darkFile, darkFileExposure,
                                false, null, -1, null, AstroPixelProcessor.resampleModes[0], null,
                                this.owner.hasRegisteredLights, false, false, 1.0, 1.0, null, false,
                                IntegrationController.noFlatBlur, null, null, null, null, false, 0.0,
                                AstroPixelProcessor.frameTypes[0], invertedDarkSub, darkSubCoefficients,
                                this.owner.adaptivePedestal, this.owner.lightMatrix, this.owner.lightOffsets,
                                this.owner.useMedian, this.owner.sigmaLow, this.owner.useBilinear,
                                this.owner.sigmaHigh, this.owner.useBackgroundNorm, this.owner.threshold);
                        ConsolePanel.writeLine("5) NORMALIZE: loading the reference frame : " + (File) frameRowsCapture[indexRef][2]);
                        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: loading the reference frame : " + (File) frameRowsCapture[indexRef][2] + referenceFile, null, 0, 0);

                        // execute() runs the loader on SwingWorker's own threads rather than on
                        // one of IntegrationController's executors. The loop below polls isDone()
                        // every 1 ms.
                        loader.execute();
                        while (!loader.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            // A cancel in the progress dialog becomes cancel(true) on this worker,
                            // so both cancel sources end in the same isCancelled() checks. This
                            // pairing recurs in almost every polling loop below.
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                loader.cancel(true);
                                loader = null;
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        Object[] frameData = null;
                        try {
                            // The loader is done, so get() returns at once with the frame-data
                            // array. Later steps read that array by fixed slots such as 1 (the
                            // image), 28, 42 and 48.
                            frameData = (Object[]) loader.get();
                            // With auto-stretch on, the loader's per-band scale factors
                            // (frameData[42]) are written back into the matching IntegrationController.calibrationDetails row.
                            // Rows are matched by path string, and only the first match is
                            // updated.
                            if (loader.isDarkScalingEnabled()) {
                                double[] scaleFactors = null;
                                // When slot 42 is empty, scaleFactors stays null, and that null is
                                // still written into the matched row, replacing whatever column 10
                                // held before.
                                if (frameData[42] != null) {
                                    scaleFactors = (double[]) frameData[42];
                                }
                                File loadedFile = loader.getFrameFile();
                                int mx = IntegrationController.calibrationDetails.length;
                                for (int w = 0; w < mx; w++) {
                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }

                        ConsolePanel.writeLine("5) NORMALIZE: converting the reference frame to 32bits normalized floats...");
                        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: converting the reference frame to 32bits normalized floats...", null, 0, 0);

                        // Every converter in this file is built with the same arguments (4, 1.0,
                        // true, true) and runs on imageExecutor. The code polls the task's own
                        // isDone() and ignores the Future that submit() returns.
                        ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                        IntegrationController.imageExecutor.submit(converter);
                        while (!converter.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            // Here the converter is cancelled and the method returns at once,
                            // without waiting for the converter to report done.
                            if (this.isCancelled()) {
                                converter.cancel(true);
                                return null;
                            }
                        }
                        try {
                            // The converted array replaces frameData, so every measurement from
                            // here on sees the converted data.
                            frameData = (Object[]) converter.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }

                        // bn is the band count of the converted reference image in slot 1, for
                        // example 3 for an RGB raster or 1 for a single-band one. All per-frame
                        // arrays and the factor arrays below use this width.
                        bn = ((BufferedImage) frameData[1]).getRaster().getNumBands();

                        // Rows exist for every table row, so frames that are never analysed keep
                        // zero-filled arrays of length bn. done() reads those zeros as
                        // 'normalization failed' or 'not selected'.
                        noiseFrame = new double[frameRowsCapture.length][bn];
                        snrFrame = new double[frameRowsCapture.length][bn];
                        ptFrame = new double[frameRowsCapture.length][bn];
                        szFrame = new double[frameRowsCapture.length][bn];

                        // Placeholder for the reference's factors until its location and scale are
                        // known; it is replaced by the six-row array below.
                        normalizationData[indexRef][0] = new double[4][bn];
                        normalizationData[indexRef][1] = (File) frameRowsCapture[indexRef][2];

                        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: analysing the reference frame...", null, 0, 0);

                        //[0] - location, [1] - scale
                        LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(frameData, null,
                                this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                this.owner.threadCount, null, this.owner.hasDarkFrames);
                        // Runs on locationScaleExecutor over the whole converted reference. The
                        // null, false and three -1 arguments are the same at every call in this
                        // file; only the image array passed in changes.
                        IntegrationController.locationScaleExecutor.submit(aTask);
                        while (!aTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                aTask.cancel(true);
                                return null;
                            }
                        }

                        double[][] aTaskReturned = null;
                        try {
                            // The result is cast to double[][], and its two rows are taken
                            // directly into the per-frame tables below.
                            aTaskReturned = (double[][]) aTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }

                        // A chained assignment, so refLocation and ptFrame[indexRef] are one array
                        // object. The factor rows below, the location table handed to done() and
                        // the factor rows of every frame in this mode all share it.
                        double[] refLocation = ptFrame[indexRef] = aTaskReturned[0];
                        double[] refScale = szFrame[indexRef] = aTaskReturned[1];

                        // Each band gets the same single value from frameData[48]. With bn 3 and a
                        // value of 0.02 the row is {0.02, 0.02, 0.02}.
                        threshFrame = new double[bn];
                        for (int k = 0; k < bn; k++) {
                            threshFrame[k] = (Double) frameData[48];
                        }

                        // Factor layout used for every frame: rows 0 and 1 are the reference
                        // location and scale, rows 2 and 3 this frame's location and scale, and
                        // rows 4 and 5 the reference and frame thresholds. For the reference both
                        // pairs are its own values. The rows of new double[6][bn] are replaced by
                        // references, so their lengths follow the measured arrays rather than bn.
                        double[][] normalizationFactorsCapture = new double[6][bn];
                        normalizationFactorsCapture[0] = refLocation;
                        normalizationFactorsCapture[1] = refScale;
                        normalizationFactorsCapture[2] = refLocation;
                        normalizationFactorsCapture[3] = refScale;
                        normalizationFactorsCapture[4] = threshFrame;
                        normalizationFactorsCapture[5] = threshFrame;
                        normalizationData[indexRef][0] = normalizationFactorsCapture;

                        // bkZoneAvg starts as the reference location and becomes frameData[28]
                        // when background neutralization runs. Only the reference's SNR estimate
                        // receives it; the other frames pass null.
                        double[] bkZoneAvg = refLocation;

                        if (this.owner.backgroundNeutralization) {
                            // BackgroundNeutralizer gets the frame data and the reference location
                            // and returns a new frame-data array, which replaces frameData. The
                            // noise and SNR estimates below therefore measure the neutralized
                            // image.
                            BackgroundNeutralizer bkTask = new BackgroundNeutralizer(frameData, refLocation);
                            IntegrationController.backgroundNeutralizerExecutor.submit(bkTask);
                            while (!bkTask.isDone()) {
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException interruptedException) {
                                }
                                if (this.owner.progressDialog.isCancelled()) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    bkTask.cancel(true);
                                    return null;
                                }
                            }
                            try {
                                frameData = (Object[]) bkTask.get();
                            } catch (InterruptedException interruptedException) {
                                this.cancel(true);
                            } catch (ExecutionException executionException) {
                                WorkerErrorDialog.showWorkerError(executionException, new String("BackGroundCalibraterWorker"));
                                this.cancel(true);
                            } catch (CancellationException cancellationException) {
                                this.cancel(true);
                            }
                            // Read before the cancellation check. If get() failed, frameData is
                            // still the converted array, and slot 28 is read from that.
                            bkZoneAvg = (double[]) frameData[28];
                            if (this.isCancelled()) {
                                return null;
                            }
                        }

                        // Noise estimate on the reference, neutralized or not. The returned
                        // Object[] is read as [0] per-band noise, [1] per-band percentages and [2]
                        // per-band scale counts.
                        MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                                frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                        IntegrationController.noiseExecutor.submit(noiseTask);
                        while (!noiseTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                noiseTask.cancel(true);
                                return null;
                            }
                        }
                        Object[] noiseReturned = null;
                        try {
                            noiseReturned = (Object[]) noiseTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }

                        double[] noiseData = (double[]) noiseReturned[0];
                        double[] percentageData = (double[]) noiseReturned[1];
                        int[] scalesData = (int[]) noiseReturned[2];

                        // noiseFrame feeds the quality score at the end, where the mean of a row
                        // is the divisor.
                        noiseFrame[indexRef] = noiseData;

                        // The SNR estimate uses the noise just measured and bkZoneAvg. Its
                        // per-band result goes into snrFrame and later into quality slot 3, which
                        // done() prints in column 8.
                        RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, bkZoneAvg, this.owner.hasDarkFrames);
                        IntegrationController.snrExecutor.submit(snrT);
                        while (!snrT.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                snrT.cancel(true);
                                return null;
                            }
                        }
                        double[] snrReturned = null;
                        try {
                            snrReturned = (double[]) snrT.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }

                        snrFrame[indexRef] = snrReturned;

                        // For the reference, the 'reference' and 'this frame' lines both print
                        // refLocation and refScale, because the reference is compared with itself.
                        // The report has four lines per band.
                        String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[indexRef][2]).getName() + " : ";
                        String s = "";
                        for (int z = 0; z < refLocation.length; z++) {
                            s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(refLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(refScale[z], 11) + System.lineSeparator();
                            s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(refLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(refScale[z], 11) + System.lineSeparator();
                            s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                            s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                        }

                        // The whole report goes out as one message, both to the console and to the
                        // dialog.
                        ConsolePanel.writeLine(s);
                        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                    }
                }
            }

            this.owner.progressDialog.setSubTaskString("5) NORMALIZE: regular normalization mode: normalizing to reference frame");

            // Second phase of regular mode: progress moves to 15 and then follows the row index of
            // the frame loop.
            setProgress(Math.min(15, 100));

            // frameCount first counts the loaders built, which becomes refCount for the 'n of
            // refCount' messages. It is then reset and counts the frames finished.
            int frameCount = 0;
            // One loader slot per table row, null for the reference and for ineligible rows.
            // Loaders are only constructed in the first loop and started one ahead in the second,
            // so at most the current frame and the next one are loading at the same time.
            GeneralImageLoader[] prefetched = new GeneralImageLoader[frameRowsCapture.length];

            for (int q = 0; q < frameRowsCapture.length; q++) {
                if (q != indexRef) {
                    if (((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRowsCapture[q][0]) {
                        if ((Boolean) frameFlagsCapture[q][6]) {
                            if ((Boolean) frameMetadataCapture[q][0][4]) {
                                // find the matching calibration master frames
                                boolean dark = false, flat = false, bias = false, dSub = false;
                                File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                                String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                                boolean invertedDarkSub = false;
                                double[] darkSubCoefficients = null;

                                // Same fixed-slot calibration lookup as for the reference, now for
                                // row q.
                                Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[q][2]);

                                if (o != null) {
                                    if (o[1] != null) {
                                        flat = true;
                                        flatFile = (File) o[1];
                                        flatFileFilter = (String) o[2];
                                    }
                                    if (o[3] != null) {
                                        bias = true;
                                        biasFile = (File) o[3];
                                        biasFileGain = (String) o[4];
                                        invertedDarkSub = (Boolean) o[9];
                                        if (o[10] != null) {
                                            darkSubCoefficients = (double[]) o[10];
                                        }
                                    }
                                    if (o[5] != null) {
                                        dark = true;
                                        darkFile = (File) o[5];
                                        darkFileExposure = (String) o[6];
                                    }
                                    if (o[7] != null) {
                                        dSub = true;
                                        darkSubFile = (File) o[7];
                                        darkSubFileExposure = (String) o[8];
                                    }
                                }

                                if (this.isCancelled()) {
                                    return null;
                                }
                                String regFrameName = frameRowsCapture[q][16].toString();
                                // prefetch the loaders
                                prefetched[q] = new GeneralImageLoader(regFrameName, "linearImage", false,
                                        (File) frameRowsCapture[q][2], this.owner.blackPoint, this.owner.whitePoint,
                                        this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                        this.owner.stretchName, this.owner.keepOriginals, false,
                                        bias, biasFile, biasFileGain,
                                        dSub, darkSubFile, darkSubFileExposure,
                                        flat, flatFile, flatFileFilter,
                                        dark, darkFile, darkFileExposure,
                                        false, null, -1, null, AstroPixelProcessor.resampleModes[0], null,
                                        this.owner.hasRegisteredLights, false, false, 1.0, 1.0, null, false,
                                        IntegrationController.noFlatBlur, null, null, null, null, false, 0.0,
                                        AstroPixelProcessor.frameTypes[0], invertedDarkSub, darkSubCoefficients,
                                        this.owner.adaptivePedestal, this.owner.lightMatrix, this.owner.lightOffsets,
                                        this.owner.useMedian, this.owner.sigmaLow, this.owner.useBilinear,
                                        this.owner.sigmaHigh, this.owner.useBackgroundNorm, this.owner.threshold);
                                // Counts the frames that get a loader, which is every eligible
                                // frame except the reference.
                                frameCount++;
                            }
                        }
                    }
                }
            }

            int refCount = frameCount;
            // firstPass records that the first frame's loader has been started explicitly. Every
            // later frame's loader has already been started by the previous iteration's
            // look-ahead.
            boolean firstPass = false;

            frameCount = 0;
            for (int q = 0; q < frameRowsCapture.length; q++) {
                if (q != indexRef) {
                    if (((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRowsCapture[q][0]) {
                        if ((Boolean) frameFlagsCapture[q][6]) {
                            if ((Boolean) frameMetadataCapture[q][0][4]) {

                                if (prefetched[q] != null) {
                                    if (!firstPass) {
                                        prefetched[q].execute();
                                        firstPass = true;
                                    }
                                }
                                // start loading the next frame
                                if (q < (frameRowsCapture.length - 1)) {
                                    // Searches forward for the first row after q that still holds
                                    // a loader; consumed slots were set to null. Calling execute()
                                    // on a loader that is already running does not run its work a
                                    // second time.
                                    for (int n = q + 1; n < frameRowsCapture.length; n++) {
                                        if (n != indexRef && prefetched[n] != null) {
                                            prefetched[n].execute();
                                            break;
                                        }
                                    }
                                }

                                // Waits on the current frame's loader. On cancellation every
                                // loader still in the array, started or not, is cancelled and its
                                // slot cleared.
                                while (!prefetched[q].isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        for (int i = 0; i < frameRowsCapture.length; i++) {
                                            if (prefetched[i] != null) {
                                                prefetched[i].cancel(true);
                                                prefetched[i] = null;
                                            }
                                        }
                                    }
                                }
                                // Same clean-up after the wait, then a null return. Loaders that
                                // were never started are cancelled before they ever run.
                                if (this.isCancelled()) {
                                    for (int i = 0; i < frameRowsCapture.length; i++) {
                                        if (prefetched[i] != null) {
                                            prefetched[i].cancel(true);
                                            prefetched[i] = null;
                                        }
                                    }
                                    return null;
                                }

                                Object[] frameData = null;
                                try {
                                    // The dark-scaling write-back below matches the one done after
                                    // the reference load, keyed on this loader's frame file.
                                    frameData = (Object[]) prefetched[q].get();
                                    if (prefetched[q].isDarkScalingEnabled()) {
                                        double[] scaleFactors = null;
                                        if (frameData[42] != null) {
                                            scaleFactors = (double[]) frameData[42];
                                        }
                                        File loadedFile = prefetched[q].getFrameFile();
                                        int mx = IntegrationController.calibrationDetails.length;
                                        for (int w = 0; w < mx; w++) {
                                            File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                            if (loadedFile.toString().equals(rowFile.toString())) {
                                                IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                                break;
                                            }
                                        }
                                    }
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                // The slot is cleared once its result has been taken, so the
                                // look-ahead cannot pick this row again and the array no longer
                                // holds the finished loader.
                                prefetched[q] = null;
                                // A failed get() cancels this worker. The remaining loaders,
                                // including the one already started ahead, are cancelled before
                                // returning.
                                if (this.isCancelled()) {
                                    for (int i = 0; i < frameRowsCapture.length; i++) {
                                        if (prefetched[i] != null) {
                                            prefetched[i].cancel(true);
                                            prefetched[i] = null;
                                        }
                                    }
                                    return null;
                                }

                                // convert the frame data to 32 bit floats
                                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: converting frame " + (frameCount + 1) + " of " + refCount + " to 32bits normalized floats...", null, 0, 0);

                                if (this.isCancelled()) {
                                    return null;
                                }

                                // The converter receives the loaded frame data. After this step it
                                // replaces frameData for the measurement, the normalizer and the
                                // noise estimate.
                                ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                                IntegrationController.imageExecutor.submit(converter);
                                while (!converter.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        converter.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    frameData = (Object[]) converter.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }

                                // The message prints frameCount + 1, so the first analysed frame
                                // reads '1 of refCount'.
                                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: analyzing frame " + (frameCount + 1) + " of " + refCount, null, 0, 0);

                                //[0] - location, [1] - scale
                                LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(frameData, null,
                                        this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                        this.owner.threadCount, null, this.owner.hasDarkFrames);
                                // Measures the whole converted frame before normalization; its
                                // values become factor rows 2 and 3.
                                IntegrationController.locationScaleExecutor.submit(aTask);
                                while (!aTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        aTask.cancel(true);
                                        return null;
                                    }
                                }

                                double[][] aTaskReturned = null;
                                try {
                                    aTaskReturned = (double[][]) aTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }

                                // frameLocation and ptFrame[q] are the same array. frameBands
                                // keeps its length so that a band-count mismatch with the
                                // reference can be handled in the report.
                                double[] frameLocation = ptFrame[q] = aTaskReturned[0];
                                double[] frameScale = szFrame[q] = aTaskReturned[1];

                                // Unlike the reference's shared threshFrame, each frame gets its
                                // own threshold row, again with one frameData[48] value per band.
                                double[] frameThresh = new double[bn];
                                for (int k = 0; k < bn; k++) {
                                    frameThresh[k] = (Double) frameData[48];
                                }

                                int frameBands = frameLocation.length;
                                // A new factor array for each frame. Rows 0 and 1 point at the
                                // reference's arrays, so in regular mode every frame shares those
                                // two row objects.
                                double[][] normalizationFactorsCapture = new double[6][bn];
                                normalizationFactorsCapture[0] = ptFrame[indexRef];
                                normalizationFactorsCapture[1] = szFrame[indexRef];
                                normalizationFactorsCapture[2] = frameLocation;
                                normalizationFactorsCapture[3] = frameScale;
                                normalizationFactorsCapture[4] = threshFrame;
                                normalizationFactorsCapture[5] = frameThresh;
                                normalizationData[q][0] = normalizationFactorsCapture;
                                // normalizationData[q] is filled before the normalizer is built.
                                // ImageNormalizer receives the whole table and the index q and
                                // reads this frame's factors from it.
                                normalizationData[q][1] = (File) frameRowsCapture[q][2];

                                ImageNormalizer adjTask = new ImageNormalizer(frameData, true, normalizationData, q,
                                        this.owner.colorSpace, this.owner.backgroundNeutralization, false, null, null, 0, 0, 0.0);
                                IntegrationController.normalizerExecutor.submit(adjTask);
                                // This wait ends only when the normalizer finishes or when the 1
                                // ms sleep is interrupted, which cancel(true) on this worker
                                // causes. The dialog's cancel flag is not read here.
                                while (!adjTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                        adjTask.cancel(true);
                                        return null;
                                    }
                                }

                                try {
                                    frameData = (Object[]) adjTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }

                                // fresh noise estimate of the normalized frame
                                MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                                        frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                                // Here noise is measured after normalization. The reference's
                                // noise, by contrast, comes from its unnormalized image,
                                // neutralized or not.
                                IntegrationController.noiseExecutor.submit(noiseTask);
                                while (!noiseTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        noiseTask.cancel(true);
                                        return null;
                                    }
                                }

                                Object[] noiseReturned = null;
                                try {
                                    noiseReturned = (Object[]) noiseTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }

                                double[] noiseData = (double[]) noiseReturned[0];
                                double[] percentageData = (double[]) noiseReturned[1];
                                int[] scalesData = (int[]) noiseReturned[2];

                                noiseFrame[q] = noiseData;
                                // Frames other than the reference pass null where the reference
                                // passed its background zone average.
                                RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, null, this.owner.hasDarkFrames);
                                IntegrationController.snrExecutor.submit(snrT);
                                while (!snrT.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        snrT.cancel(true);
                                        return null;
                                    }
                                }

                                double[] snrReturned = null;
                                try {
                                    snrReturned = (double[]) snrT.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }

                                // snrFrame[q] later becomes quality slot 3 for this row.
                                snrFrame[q] = snrReturned;

                                String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[q][2]).getName() + " : ";
                                String s = "";
                                // same band count for reference and frame
                                if (bn == frameBands) {
                                    // Matching band counts: one four-line block per band, with the
                                    // reference column read from ptFrame and szFrame at indexRef.
                                    for (int z = 0; z < bn; z++) {
                                        s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][z], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][z], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                                    }
                                } // three band reference, one band frame
                                else if ((bn == 3) && (frameBands == 1)) {
                                    // A three-band reference and a one-band frame print reference
                                    // band 2 (index 1) next to the frame's single band.
                                    s += m + " band 2 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][1], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][1], 11) + System.lineSeparator();
                                    s += m + " band 1 this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[0], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[0], 11) + System.lineSeparator();
                                    s += m + " band 1 MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[0], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[0]) + " %, scales used " + scalesData[0] + System.lineSeparator();
                                    s += m + " band 1 SNR " + ScientificFormat.formatFixedWidth(snrReturned[0], 11) + System.lineSeparator();
                                } // one band reference, three band frame
                                else if ((bn == 1) && (frameBands == 3)) {
                                    // The loop bound is the reference's band count, which is 1 in
                                    // this case, so only one block is printed, pairing reference
                                    // band 1 with frame band 1. Band-count pairs outside the three
                                    // handled cases add only the summary line.
                                    for (int z = 0; z < ptFrame[indexRef].length; z++) {
                                        s += m + " band 1 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][0], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][0], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                                    }
                                }
                                // The summary line ends the message; frameCount is incremented
                                // only after it has been built.
                                s += "5) NORMALIZE: found normalization parameters for frame " + (frameCount + 1) + " of " + refCount;

                                ConsolePanel.writeLine(s);
                                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);

                                frameCount++;
                            }
                        }
                    }
                }
                // Progress spreads the loop over 15 to 95 by row index, whether or not the row was
                // analysed. With 10 rows, row 4 gives 15 + 5/10 * 80 = 55 and the last row gives
                // 95.
                setProgress(Math.min((int) (15.0D + (q + 1.0D) / frameRowsCapture.length * 80.0D), 100));
            }
            // Sets 95 after the loop, which the last row's update has already reached.
            setProgress(Math.min(95, 100));
        } else if (this.owner.modeName.equals(AstroPixelProcessor.normalizationModes[1])) {
            // Advanced mode measures on overlap regions: each frame is compared with the
            // reference, its registration parent or an already normalized frame only where the two
            // images overlap. It first refuses to run when the marked reference or a parent frame
            // has left the table. It then splits on the registration mode.
            boolean referenceFound = false;
            for (int q = 0; q < frameRowsCapture.length; q++) {
                // Scans every row, light or not, for the reference marker in registration slot
                // [0][2]. Finding none shows a warning and cancels.
                if (((String) frameMetadataCapture[q][0][2]).equals("referenceFrameString")) {
                    referenceFound = true;
                    break;
                }
            }
            if (!referenceFound) {
                JTextArea area = new JTextArea();
                area.append(System.lineSeparator());
                area.append("Advanced normalization is not possible currently." + System.lineSeparator() + System.lineSeparator());
                area.append("The frame that was used as a reference in integration " + System.lineSeparator());
                area.append("has been removed from the frame list after registration." + System.lineSeparator() + System.lineSeparator());
                area.append("Advanced normalization will be possible again, if you " + System.lineSeparator());
                area.append("re-register the data with a new reference frame." + System.lineSeparator() + System.lineSeparator());
                // The warning is shown before cancelling, and the check below then returns null.
                new WarningDialog().showWarning(area);
                this.cancel(true);
            }
            if (this.isCancelled()) {
                return null;
            }

            // every registration path has to end in a frame that is still in the list
            boolean pathsComplete = true;
            File missingFile = null;
            // Each eligible non-reference row must find its parent file, registration slot
            // [0][15], in column 2 of some table row, compared with File.equals. The first absent
            // parent is named in the warning and ends the scan.
            for (int q = 0; q < frameRowsCapture.length; q++) {
                // These conditions, like those of every advanced-mode loop below, do not test the
                // selection column 0 of frameRows.
                if (!((String) frameMetadataCapture[q][0][2]).equals("referenceFrameString")
                        && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                        && (Boolean) frameMetadataCapture[q][0][4]) {
                    File parentFile = (File) frameMetadataCapture[q][0][15];
                    boolean present = false;
                    for (int p = 0; p < frameRowsCapture.length; p++) {
                        if (((File) frameRowsCapture[p][2]).equals(parentFile)) {
                            present = true;
                            break;
                        }
                    }
                    if (!present) {
                        pathsComplete = false;
                        missingFile = parentFile;
                        break;
                    }
                }
            }
            if (!pathsComplete) {
                JTextArea area = new JTextArea();
                area.append(System.lineSeparator());
                area.append("Advanced normalization is not possible currently." + System.lineSeparator() + System.lineSeparator());
                area.append("The registration paths as found in registration" + System.lineSeparator());
                area.append("aren't possible anymore since the following file" + System.lineSeparator());
                area.append("has been removed from the frame list after registration: " + System.lineSeparator() + System.lineSeparator());
                area.append(missingFile + System.lineSeparator() + System.lineSeparator());
                area.append("Advanced normalization will be possible again, if you " + System.lineSeparator());
                area.append("re-register the data and start advanced normalization" + System.lineSeparator());
                area.append("with the same frames as used in registration." + System.lineSeparator() + System.lineSeparator());
                new WarningDialog().showWarning(area);
                this.cancel(true);
            }
            if (this.isCancelled()) {
                return null;
            }

            // If any registered frame's registration record in slot [0][8] holds
            // registrationModes[3] in its slot 14, the whole run takes the branch that pairs
            // frames without parent links.
            boolean noRegistrationParameters = false;
            for (int q = 0; q < frameMetadataCapture.length; q++) {
                if ((Boolean) frameFlagsCapture[q][6] && (Boolean) frameMetadataCapture[q][0][4]) {
                    Object[] registration = (Object[]) frameMetadataCapture[q][0][8];
                    // A null registration record or a null slot 14 just skips that row.
                    if (registration != null) {
                        if (registration[14] != null && ((String) registration[14]).equals(AstroPixelProcessor.registrationModes[3])) {
                            noRegistrationParameters = true;
                            break;
                        }
                    }
                }
            }

            if (!noRegistrationParameters) {
                // Parent-link branch: the reference, then the frames registered directly to it,
                // then passes over the remaining frames along their registration parents.
                ConsolePanel.writeLine("5) NORMALIZE: entering advanced normalization mode...");
                this.owner.progressDialog.setSubTaskString("5) NORMALIZE: advanced normalization mode: analyse reference");
                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: entering advanced normalization mode..." + referenceFile, null, 0, 0);
                // Unlike regular mode, thresholds are kept per row, so each pairing can use both
                // partners' own values.
                double[][] threshFrames = null;
                setProgress(Math.min(5, 100));
                // The reference row must be a light frame with both flags set; selection in column
                // 0 is not required here.
                if (((String) frameRowsCapture[indexRef][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[indexRef][6]
                        && (Boolean) frameMetadataCapture[indexRef][0][4]) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    boolean dark = false, flat = false, bias = false, dSub = false;
                    File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                    String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                    boolean invertedDarkSub = false;
                    double[] darkSubCoefficients = null;
                    Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[indexRef][2]);
                    if (o != null) {
                        if (o[1] != null) {
                            flat = true;
                            flatFile = (File) o[1];
                            flatFileFilter = (String) o[2];
                        }
                        if (o[3] != null) {
                            bias = true;
                            biasFile = (File) o[3];
                            biasFileGain = (String) o[4];
                            invertedDarkSub = (Boolean) o[9];
                            if (o[10] != null) {
                                darkSubCoefficients = (double[]) o[10];
                            }
                        }
                        if (o[5] != null) {
                            dark = true;
                            darkFile = (File) o[5];
                            darkFileExposure = (String) o[6];
                        }
                        if (o[7] != null) {
                            dSub = true;
                            darkSubFile = (File) o[7];
                            darkSubFileExposure = (String) o[8];
                        }
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    ConsolePanel.writeLine("5) NORMALIZE: loading the reference frame : " + (File) frameRowsCapture[indexRef][2]);
                    this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: loading the reference frame : " + (File) frameRowsCapture[indexRef][2], null, 0, 0);
                    String regFrameName = frameRowsCapture[indexRef][16].toString();
                    // The display cache is cleared before the reference load and again after it.
                    // The advanced branches also clear it before every frame load.
                    DisplayCache.lastImage = null;
                    // Only this full-image reference load uses compositionModes[1]. Every pairing
                    // load in the advanced modes passes the literal 'overlap'.
                    String compositionMode = AstroPixelProcessor.compositionModes[1];
                    // Advanced loads pass true with the metadata capture and the row index,
                    // owner.scaleFactor in place of 1.0, and the owner's output name, path,
                    // single-frame and offset settings. Regular mode sends none of these.
                    GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                            (File) frameRowsCapture[indexRef][2], this.owner.blackPoint, this.owner.whitePoint,
                            this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                            this.owner.stretchName, this.owner.keepOriginals, false,
                            bias, biasFile, biasFileGain,
                            dSub, darkSubFile, darkSubFileExposure,
                            flat, flatFile, flatFileFilter,
                            dark, darkFile, darkFileExposure,
                            true, frameMetadataCapture, indexRef, null, AstroPixelProcessor.resampleModes[0], null,
                            this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                            IntegrationController.noFlatBlur, compositionMode, this.owner.outputName,
                            this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                            this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], invertedDarkSub,
                            darkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix, this.owner.lightOffsets,
                            this.owner.useMedian, this.owner.sigmaLow, this.owner.useBilinear,
                            this.owner.sigmaHigh, this.owner.useBackgroundNorm, this.owner.threshold);
                    // Same loader wait, dialog-cancel mapping and dark-scaling write-back as in
                    // regular mode.
                    loader.execute();
                    while (!loader.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            loader.cancel(true);
                            loader = null;
                        }
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    Object[] frameData = null;
                    try {
                        frameData = (Object[]) loader.get();
                        if (loader.isDarkScalingEnabled()) {
                            double[] scaleFactors = null;
                            if (frameData[42] != null) {
                                scaleFactors = (double[]) frameData[42];
                            }
                            File loadedFile = loader.getFrameFile();
                            int mx = IntegrationController.calibrationDetails.length;
                            for (int w = 0; w < mx; w++) {
                                File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                if (loadedFile.toString().equals(rowFile.toString())) {
                                    IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    DisplayCache.lastImage = null;
                    ConsolePanel.writeLine("5) NORMALIZE: converting the reference frame to 32bits normalized floats...");
                    this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: converting the reference frame to 32bits normalized floats...", null, 0, 0);
                    ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                    IntegrationController.imageExecutor.submit(converter);
                    while (!converter.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            converter.cancel(true);
                            return null;
                        }
                    }
                    try {
                        frameData = (Object[]) converter.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Same allocation as in regular mode, plus the per-row threshold table
                    // threshFrames of the same width.
                    bn = ((BufferedImage) frameData[1]).getRaster().getNumBands();
                    threshFrames = new double[frameRowsCapture.length][bn];
                    noiseFrame = new double[frameRowsCapture.length][bn];
                    snrFrame = new double[frameRowsCapture.length][bn];
                    ptFrame = new double[frameRowsCapture.length][bn];
                    szFrame = new double[frameRowsCapture.length][bn];
                    normalizationData[indexRef][0] = new double[4][bn];
                    normalizationData[indexRef][1] = (File) frameRowsCapture[indexRef][2];
                    this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: analyzing the reference frame...", null, 0, 0);
                    LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(frameData, null,
                            this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                            this.owner.threadCount, null, this.owner.hasDarkFrames);
                    IntegrationController.locationScaleExecutor.submit(aTask);
                    while (!aTask.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            aTask.cancel(true);
                            return null;
                        }
                    }
                    double[][] aTaskReturned = null;
                    try {
                        aTaskReturned = (double[][]) aTask.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // These full-image values are the reference's first entry. In the direct loop
                    // below, ptFrame[indexRef] is replaced with overlap values for each frame.
                    double[] refLocation = ptFrame[indexRef] = aTaskReturned[0];
                    double[] refScale = szFrame[indexRef] = aTaskReturned[1];
                    for (int k = 0; k < bn; k++) {
                        threshFrames[indexRef][k] = (Double) frameData[48];
                    }
                    double[][] normalizationFactorsCapture = new double[6][bn];
                    normalizationFactorsCapture[0] = refLocation;
                    normalizationFactorsCapture[1] = refScale;
                    normalizationFactorsCapture[2] = refLocation;
                    normalizationFactorsCapture[3] = refScale;
                    normalizationFactorsCapture[4] = threshFrames[indexRef];
                    normalizationFactorsCapture[5] = threshFrames[indexRef];
                    normalizationData[indexRef][0] = normalizationFactorsCapture;
                    double[] bkZoneAvg = refLocation;
                    // Background neutralization of the reference runs here exactly as in regular
                    // mode, and its frameData[28] becomes the SNR background.
                    if (this.owner.backgroundNeutralization) {
                        BackgroundNeutralizer bkTask = new BackgroundNeutralizer(frameData, refLocation);
                        IntegrationController.backgroundNeutralizerExecutor.submit(bkTask);
                        while (!bkTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                bkTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            frameData = (Object[]) bkTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("BackGroundCalibraterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        bkZoneAvg = (double[]) frameData[28];
                        if (this.isCancelled()) {
                            return null;
                        }
                    }
                    MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                            frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                    IntegrationController.noiseExecutor.submit(noiseTask);
                    while (!noiseTask.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            noiseTask.cancel(true);
                            return null;
                        }
                    }
                    Object[] noiseReturned = null;
                    try {
                        noiseReturned = (Object[]) noiseTask.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    double[] noiseData = (double[]) noiseReturned[0];
                    double[] percentageData = (double[]) noiseReturned[1];
                    int[] scalesData = (int[]) noiseReturned[2];
                    noiseFrame[indexRef] = noiseData;
                    RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, bkZoneAvg, this.owner.hasDarkFrames);
                    IntegrationController.snrExecutor.submit(snrT);
                    while (!snrT.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            snrT.cancel(true);
                            return null;
                        }
                    }
                    double[] snrReturned = null;
                    try {
                        snrReturned = (double[]) snrT.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // The reference's SNR and noise rows are set once here and are not touched by
                    // the pairing steps.
                    snrFrame[indexRef] = snrReturned;
                    String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[indexRef][2]).getName() + " : ";
                    String s = "";
                    for (int z = 0; z < refLocation.length; z++) {
                        s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(refLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(refScale[z], 11) + System.lineSeparator();
                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(refLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(refScale[z], 11) + System.lineSeparator();
                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11);
                    }
                    ConsolePanel.writeLine(s);
                    this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                }
                this.owner.progressDialog.setSubTaskString("5) NORMALIZE: advanced normalization mode: normalizing to reference frame");
                setProgress(Math.min(15, 100));
                // frameTotal counts every eligible non-reference frame, including those reached
                // only later through parent links. The 'of frameTotal' messages therefore cover
                // both phases.
                int frameTotal = 0;
                for (int q = 0; q < frameRowsCapture.length; q++) {
                    if (q != indexRef && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                            && (Boolean) frameMetadataCapture[q][0][4]) {
                        frameTotal++;
                    }
                }
                int frameCount = 0;
                // frames registered directly against the reference
                for (int q = 0; q < frameRowsCapture.length; q++) {
                    // Direct phase: only frames whose parent, registration slot [0][15], equals
                    // referenceFile are handled. referenceFile is non-null here because a
                    // reference was chosen before.
                    if (q != indexRef && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                            && (Boolean) frameMetadataCapture[q][0][4] && referenceFile.equals((File) frameMetadataCapture[q][0][15])) {
                        boolean dark = false, flat = false, bias = false, dSub = false;
                        File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                        String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                        boolean invertedDarkSub = false;
                        double[] darkSubCoefficients = null;
                        // Calibration lookup for the frame itself, read by the same fixed slots as
                        // everywhere else.
                        Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[q][2]);
                        if (o != null) {
                            if (o[1] != null) {
                                flat = true;
                                flatFile = (File) o[1];
                                flatFileFilter = (String) o[2];
                            }
                            if (o[3] != null) {
                                bias = true;
                                biasFile = (File) o[3];
                                biasFileGain = (String) o[4];
                                invertedDarkSub = (Boolean) o[9];
                                if (o[10] != null) {
                                    darkSubCoefficients = (double[]) o[10];
                                }
                            }
                            if (o[5] != null) {
                                dark = true;
                                darkFile = (File) o[5];
                                darkFileExposure = (String) o[6];
                            }
                            if (o[7] != null) {
                                dSub = true;
                                darkSubFile = (File) o[7];
                                darkSubFileExposure = (String) o[8];
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        String regFrameName = frameRowsCapture[q][16].toString();
                        DisplayCache.lastImage = null;
                        // The frame is loaded with the 'overlap' composition mode. The reference
                        // is loaded again below for every frame of this loop, with the same mode
                        // and its own calibration lookup.
                        GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                                (File) frameRowsCapture[q][2], this.owner.blackPoint, this.owner.whitePoint,
                                this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                this.owner.stretchName, this.owner.keepOriginals, false,
                                bias, biasFile, biasFileGain,
                                dSub, darkSubFile, darkSubFileExposure,
                                flat, flatFile, flatFileFilter,
                                dark, darkFile, darkFileExposure,
                                true, frameMetadataCapture, q, null, AstroPixelProcessor.resampleModes[0], null,
                                this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                                IntegrationController.noFlatBlur, "overlap", this.owner.outputName,
                                this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                                this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], invertedDarkSub,
                                darkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix, this.owner.lightOffsets,
                                this.owner.useMedian, this.owner.sigmaLow, this.owner.useBilinear,
                                this.owner.sigmaHigh, this.owner.useBackgroundNorm, this.owner.threshold);
                        loader.execute();
                        while (!loader.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                loader.cancel(true);
                                loader = null;
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        Object[] frameData = null;
                        try {
                            frameData = (Object[]) loader.get();
                            if (loader.isDarkScalingEnabled()) {
                                double[] scaleFactors = null;
                                if (frameData[42] != null) {
                                    scaleFactors = (double[]) frameData[42];
                                }
                                File loadedFile = loader.getFrameFile();
                                int mx = IntegrationController.calibrationDetails.length;
                                for (int w = 0; w < mx; w++) {
                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // Converted like every other load; the threshold row of q is filled from
                        // the converted data right after.
                        ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                        IntegrationController.imageExecutor.submit(converter);
                        while (!converter.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                converter.cancel(true);
                                return null;
                            }
                        }
                        try {
                            frameData = (Object[]) converter.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        // Filled before the cancellation check, with one frameData[48] value in
                        // each of the bn slots.
                        for (int k = 0; k < bn; k++) {
                            threshFrames[q][k] = (Double) frameData[48];
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        boolean refDark = false, refFlat = false, refBias = false, refDSub = false;
                        File refDarkFile = null, refFlatFile = null, refBiasFile = null, refDarkSubFile = null;
                        String refDarkFileExposure = null, refFlatFileFilter = null, refBiasFileGain = null, refDarkSubFileExposure = null;
                        boolean refInvertedDarkSub = false;
                        double[] refDarkSubCoefficients = null;
                        // The calibration lookup for the reference is repeated for this pairing,
                        // independently of the full-image reference analysis above.
                        Object[] oRef = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[indexRef][2]);
                        if (oRef != null) {
                            if (oRef[1] != null) {
                                refFlat = true;
                                refFlatFile = (File) oRef[1];
                                refFlatFileFilter = (String) oRef[2];
                            }
                            if (oRef[3] != null) {
                                refBias = true;
                                refBiasFile = (File) oRef[3];
                                refBiasFileGain = (String) oRef[4];
                                refInvertedDarkSub = (Boolean) oRef[9];
                                if (oRef[10] != null) {
                                    refDarkSubCoefficients = (double[]) oRef[10];
                                }
                            }
                            if (oRef[5] != null) {
                                refDark = true;
                                refDarkFile = (File) oRef[5];
                                refDarkFileExposure = (String) oRef[6];
                            }
                            if (oRef[7] != null) {
                                refDSub = true;
                                refDarkSubFile = (File) oRef[7];
                                refDarkSubFileExposure = (String) oRef[8];
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        String refFrameName = frameRowsCapture[indexRef][16].toString();
                        // The reference is reloaded in overlap mode with row index indexRef. Its
                        // result is used only for the two overlap computations of this frame.
                        GeneralImageLoader refLoader = new GeneralImageLoader(refFrameName, "linearImage", false,
                                (File) frameRowsCapture[indexRef][2], this.owner.blackPoint, this.owner.whitePoint,
                                this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                this.owner.stretchName, this.owner.keepOriginals, false,
                                refBias, refBiasFile, refBiasFileGain,
                                refDSub, refDarkSubFile, refDarkSubFileExposure,
                                refFlat, refFlatFile, refFlatFileFilter,
                                refDark, refDarkFile, refDarkFileExposure,
                                true, frameMetadataCapture, indexRef, null, AstroPixelProcessor.resampleModes[0], null,
                                this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                                IntegrationController.noFlatBlur, "overlap", this.owner.outputName,
                                this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                                this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], refInvertedDarkSub,
                                refDarkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix,
                                this.owner.lightOffsets, this.owner.useMedian, this.owner.sigmaLow,
                                this.owner.useBilinear, this.owner.sigmaHigh, this.owner.useBackgroundNorm,
                                this.owner.threshold);
                        refLoader.execute();
                        while (!refLoader.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refLoader.cancel(true);
                                refLoader = null;
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        Object[] refFrameData = null;
                        try {
                            refFrameData = (Object[]) refLoader.get();
                            if (refLoader.isDarkScalingEnabled()) {
                                double[] scaleFactors = null;
                                if (refFrameData[42] != null) {
                                    scaleFactors = (double[]) refFrameData[42];
                                }
                                File loadedFile = refLoader.getFrameFile();
                                int mx = IntegrationController.calibrationDetails.length;
                                for (int w = 0; w < mx; w++) {
                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        ImageDataConverter refConverter = new ImageDataConverter(refFrameData, 4, 1.0, true, true);
                        IntegrationController.imageExecutor.submit(refConverter);
                        while (!refConverter.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refConverter.cancel(true);
                                return null;
                            }
                        }
                        try {
                            refFrameData = (Object[]) refConverter.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        // Overwrites the reference's threshold row from this reload, so after the
                        // loop threshFrames[indexRef] holds the value from the last reload.
                        for (int k = 0; k < bn; k++) {
                            threshFrames[indexRef][k] = (Double) refFrameData[48];
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // overlap of the frame with the reference
                        Object[] overlap = null;
                        // The first argument is the image measured, here the frame restricted to
                        // where it overlaps the reference. A null overlap skips the frame and
                        // leaves its factor row null. The parent-link passes below select frames
                        // with a null factor row, so such a frame is tried again there with the
                        // reference as its parent.
                        OverlapWorker overlapTask = new OverlapWorker(frameData, refFrameData);
                        IntegrationController.overlapExecutor.submit(overlapTask);
                        while (!overlapTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                overlapTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            overlap = (Object[]) overlapTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // continue moves on to the next q, leaving normalizationData[q][0] null
                        // and skipping this row's progress update.
                        if (overlap == null) {
                            continue;
                        }
                        LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(overlap, null,
                                this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                this.owner.threadCount, null, this.owner.hasDarkFrames);
                        IntegrationController.locationScaleExecutor.submit(aTask);
                        while (!aTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                aTask.cancel(true);
                                return null;
                            }
                        }
                        double[][] aTaskReturned = null;
                        try {
                            aTaskReturned = (double[][]) aTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // frameLocation and frameScale describe the frame only inside the overlap.
                        double[] frameLocation = ptFrame[q] = aTaskReturned[0];
                        double[] frameScale = szFrame[q] = aTaskReturned[1];
                        // overlap of the reference with the frame
                        Object[] refOverlap = null;
                        // The arguments are reversed: the reference restricted to where it
                        // overlaps this frame, which is measured next for factor rows 0 and 1.
                        OverlapWorker refOverlapTask = new OverlapWorker(refFrameData, frameData);
                        IntegrationController.overlapExecutor.submit(refOverlapTask);
                        while (!refOverlapTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refOverlapTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            refOverlap = (Object[]) refOverlapTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        if (refOverlap == null) {
                            continue;
                        }
                        LokationAndScaleEstimateWorker refTask = new LokationAndScaleEstimateWorker(refOverlap, null,
                                this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                this.owner.threadCount, null, this.owner.hasDarkFrames);
                        IntegrationController.locationScaleExecutor.submit(refTask);
                        while (!refTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refTask.cancel(true);
                                return null;
                            }
                        }
                        double[][] refTaskReturned = null;
                        try {
                            refTaskReturned = (double[][]) refTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        // ptFrame[indexRef] is replaced by the reference's values inside this
                        // overlap, so after the loop it holds the last pairing's numbers. done()
                        // prints those for the reference row, and later reports show them as
                        // 'reference'.
                        double[] refLocation = ptFrame[indexRef] = refTaskReturned[0];
                        double[] refScale = szFrame[indexRef] = refTaskReturned[1];
                        int frameBands = frameLocation.length;
                        // Rows 0 and 1 come from the reference's overlap with this frame, so the
                        // frame is matched on the shared image area only. Rows 4 and 5 use the
                        // reloaded reference threshold and this frame's own.
                        double[][] normalizationFactorsCapture = new double[6][bn];
                        normalizationFactorsCapture[0] = refLocation;
                        normalizationFactorsCapture[1] = refScale;
                        normalizationFactorsCapture[2] = frameLocation;
                        normalizationFactorsCapture[3] = frameScale;
                        normalizationFactorsCapture[4] = threshFrames[indexRef];
                        normalizationFactorsCapture[5] = threshFrames[q];
                        normalizationData[q][0] = normalizationFactorsCapture;
                        normalizationData[q][1] = (File) frameRowsCapture[q][2];
                        // The normalizer gets frameData, the frame as loaded, together with
                        // factors measured on the two overlaps; it reads them from
                        // normalizationData at row q.
                        ImageNormalizer adjTask = new ImageNormalizer(frameData, true, normalizationData, q,
                                this.owner.colorSpace, this.owner.backgroundNeutralization, false, null, null, 0, 0, 0.0);
                        IntegrationController.normalizerExecutor.submit(adjTask);
                        // Unlike the regular-mode normalizer wait, this loop also checks the
                        // dialog and isCancelled().
                        while (!adjTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                adjTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            frameData = (Object[]) adjTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                                frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                        IntegrationController.noiseExecutor.submit(noiseTask);
                        while (!noiseTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                noiseTask.cancel(true);
                                return null;
                            }
                        }
                        Object[] noiseReturned = null;
                        try {
                            noiseReturned = (Object[]) noiseTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        double[] noiseData = (double[]) noiseReturned[0];
                        double[] percentageData = (double[]) noiseReturned[1];
                        int[] scalesData = (int[]) noiseReturned[2];
                        // The noise of the normalized frame is recorded for the quality score.
                        noiseFrame[q] = noiseData;
                        RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, null, this.owner.hasDarkFrames);
                        IntegrationController.snrExecutor.submit(snrT);
                        while (!snrT.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                snrT.cancel(true);
                                return null;
                            }
                        }
                        double[] snrReturned = null;
                        try {
                            snrReturned = (double[]) snrT.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        snrFrame[q] = snrReturned;
                        String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[q][2]).getName() + " : ";
                        String s = "";
                        // Same three-way report as in regular mode. The reference columns show
                        // this pairing's overlap values, just written to ptFrame[indexRef].
                        if (bn == frameBands) {
                            for (int z = 0; z < bn; z++) {
                                s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][z], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][z], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                            }
                        } else if ((bn == 3) && (frameBands == 1)) {
                            s += m + " band 2 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][1], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][1], 11) + System.lineSeparator();
                            s += m + " band 1 this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[0], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[0], 11) + System.lineSeparator();
                            s += m + " band 1 MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[0], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[0]) + " %, scales used " + scalesData[0] + System.lineSeparator();
                            s += m + " band 1 SNR " + ScientificFormat.formatFixedWidth(snrReturned[0], 11) + System.lineSeparator();
                        } else if ((bn == 1) && (frameBands == 3)) {
                            for (int z = 0; z < ptFrame[indexRef].length; z++) {
                                s += m + " band 1 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][0], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][0], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                            }
                        }
                        s += "5) NORMALIZE: found normalization parameters for frame " + (frameCount + 1) + " of " + frameTotal;
                        ConsolePanel.writeLine(s);
                        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                        // frameCount is shared with the parent-link phase, so numbering continues
                        // there.
                        frameCount++;
                    }
                    // The direct phase covers 15 to 65. With 10 rows the last row gives 15 + 10/10
                    // * 50 = 65.
                    setProgress(Math.min((int) (15.0D + (q + 1.0D) / frameRowsCapture.length * 50.0D), 100));
                }
                this.owner.progressDialog.setSubTaskString("5) NORMALIZE: advanced normalization mode: following registration paths to normalize remaining frames");
                setProgress(Math.min(65, 100));
                // normalize the remaining frames against the frame they were registered to
                boolean pending = true;
                // pass only drives the progress formula. A frame is handled once its parent has a
                // factor row. With a chain reference → A → B, B is normalized in the same pass as
                // A if its row comes after A's, and otherwise in the next pass.
                double pass = 0.0;
                // pending is raised when some frame is still waiting for its parent. After a pass
                // that normalizes nothing the loop stops anyway, so a parent that never gets
                // factors cannot keep it running.
                while (pending) {
                    pending = false;
                    pass += 1.0;
                    boolean normalizedThisPass = false;
                    for (int q = 0; q < frameRowsCapture.length; q++) {
                        // Selects frames still without factors, including directly registered
                        // frames whose overlap came back null in the direct phase.
                        if (((q != indexRef) & (normalizationData[q][0] == null))
                                && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                                && (Boolean) frameMetadataCapture[q][0][4]) {
                            // The parent row is found by File.equals on column 2, taking the first
                            // matching row. The completeness check above looked for the same file.
                            int parentIndex = -1;
                            File parentFile = (File) frameMetadataCapture[q][0][15];
                            for (int p = 0; p < frameRowsCapture.length; p++) {
                                if (((File) frameRowsCapture[p][2]).equals(parentFile)) {
                                    parentIndex = p;
                                    break;
                                }
                            }
                            // A parent that still has no factors defers this frame: the else
                            // branch raises pending for another pass.
                            if (normalizationData[parentIndex][0] != null) {
                                if (this.isCancelled()) {
                                    return null;
                                }
                                boolean dark = false, flat = false, bias = false, dSub = false;
                                File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                                String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                                boolean invertedDarkSub = false;
                                double[] darkSubCoefficients = null;
                                // The child's calibration lookup, read by the same fixed slots.
                                Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[q][2]);
                                if (o != null) {
                                    if (o[1] != null) {
                                        flat = true;
                                        flatFile = (File) o[1];
                                        flatFileFilter = (String) o[2];
                                    }
                                    if (o[3] != null) {
                                        bias = true;
                                        biasFile = (File) o[3];
                                        biasFileGain = (String) o[4];
                                        invertedDarkSub = (Boolean) o[9];
                                        if (o[10] != null) {
                                            darkSubCoefficients = (double[]) o[10];
                                        }
                                    }
                                    if (o[5] != null) {
                                        dark = true;
                                        darkFile = (File) o[5];
                                        darkFileExposure = (String) o[6];
                                    }
                                    if (o[7] != null) {
                                        dSub = true;
                                        darkSubFile = (File) o[7];
                                        darkSubFileExposure = (String) o[8];
                                    }
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                String regFrameName = frameRowsCapture[q][16].toString();
                                DisplayCache.lastImage = null;
                                String compositionMode = "overlap";
                                GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                                        (File) frameRowsCapture[q][2], this.owner.blackPoint, this.owner.whitePoint,
                                        this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                        this.owner.stretchName, this.owner.keepOriginals, false,
                                        bias, biasFile, biasFileGain,
                                        dSub, darkSubFile, darkSubFileExposure,
                                        flat, flatFile, flatFileFilter,
                                        dark, darkFile, darkFileExposure,
                                        true, frameMetadataCapture, q, null, AstroPixelProcessor.resampleModes[0], null,
                                        this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                                        IntegrationController.noFlatBlur, compositionMode, this.owner.outputName,
                                        this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                                        this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], invertedDarkSub,
                                        darkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix,
                                        this.owner.lightOffsets, this.owner.useMedian, this.owner.sigmaLow,
                                        this.owner.useBilinear, this.owner.sigmaHigh, this.owner.useBackgroundNorm,
                                        this.owner.threshold);
                                // The child is loaded in 'overlap' mode with its own row index and
                                // the metadata capture.
                                loader.execute();
                                while (!loader.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        loader.cancel(true);
                                        loader = null;
                                    }
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                Object[] frameData = null;
                                try {
                                    frameData = (Object[]) loader.get();
                                    if (loader.isDarkScalingEnabled()) {
                                        double[] scaleFactors = null;
                                        if (frameData[42] != null) {
                                            scaleFactors = (double[]) frameData[42];
                                        }
                                        File loadedFile = loader.getFrameFile();
                                        int mx = IntegrationController.calibrationDetails.length;
                                        for (int w = 0; w < mx; w++) {
                                            File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                            if (loadedFile.toString().equals(rowFile.toString())) {
                                                IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                                break;
                                            }
                                        }
                                    }
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                                IntegrationController.imageExecutor.submit(converter);
                                while (!converter.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        converter.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    frameData = (Object[]) converter.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                // Sized by threshFrames[q].length, the bn from the reference
                                // analysis, even after bn has been reassigned in an earlier
                                // iteration.
                                for (int k = 0; k < threshFrames[q].length; k++) {
                                    threshFrames[q][k] = (Double) frameData[48];
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                boolean parentDark = false, parentFlat = false, parentBias = false, parentDSub = false;
                                File parentDarkFile = null, parentFlatFile = null, parentBiasFile = null, parentDarkSubFile = null;
                                String parentDarkFileExposure = null, parentFlatFileFilter = null, parentBiasFileGain = null, parentDarkSubFileExposure = null;
                                boolean parentInvertedDarkSub = false;
                                double[] parentDarkSubCoefficients = null;
                                // The parent's calibration is looked up and the parent reloaded
                                // for every child, so a parent with several children is loaded
                                // once per child.
                                Object[] oParent = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[parentIndex][2]);
                                if (oParent != null) {
                                    if (oParent[1] != null) {
                                        parentFlat = true;
                                        parentFlatFile = (File) oParent[1];
                                        parentFlatFileFilter = (String) oParent[2];
                                    }
                                    if (oParent[3] != null) {
                                        parentBias = true;
                                        parentBiasFile = (File) oParent[3];
                                        parentBiasFileGain = (String) oParent[4];
                                        parentInvertedDarkSub = (Boolean) oParent[9];
                                        if (oParent[10] != null) {
                                            parentDarkSubCoefficients = (double[]) oParent[10];
                                        }
                                    }
                                    if (oParent[5] != null) {
                                        parentDark = true;
                                        parentDarkFile = (File) oParent[5];
                                        parentDarkFileExposure = (String) oParent[6];
                                    }
                                    if (oParent[7] != null) {
                                        parentDSub = true;
                                        parentDarkSubFile = (File) oParent[7];
                                        parentDarkSubFileExposure = (String) oParent[8];
                                    }
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                String parentFrameName = frameRowsCapture[parentIndex][16].toString();
                                GeneralImageLoader parentLoader = new GeneralImageLoader(parentFrameName, "linearImage", false,
                                        (File) frameRowsCapture[parentIndex][2], this.owner.blackPoint, this.owner.whitePoint,
                                        this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                        this.owner.stretchName, this.owner.keepOriginals, false,
                                        parentBias, parentBiasFile, parentBiasFileGain,
                                        parentDSub, parentDarkSubFile, parentDarkSubFileExposure,
                                        parentFlat, parentFlatFile, parentFlatFileFilter,
                                        parentDark, parentDarkFile, parentDarkFileExposure,
                                        true, frameMetadataCapture, parentIndex, null, AstroPixelProcessor.resampleModes[0],
                                        null, this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null,
                                        false, IntegrationController.noFlatBlur, compositionMode, this.owner.outputName,
                                        this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                                        this.owner.offsetValue, AstroPixelProcessor.frameTypes[0],
                                        parentInvertedDarkSub, parentDarkSubCoefficients, this.owner.adaptivePedestal,
                                        this.owner.lightMatrix, this.owner.lightOffsets, this.owner.useMedian,
                                        this.owner.sigmaLow, this.owner.useBilinear, this.owner.sigmaHigh,
                                        this.owner.useBackgroundNorm, this.owner.threshold);
                                // Same wait and dark-scaling write-back as for the child.
                                parentLoader.execute();
                                while (!parentLoader.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        parentLoader.cancel(true);
                                        parentLoader = null;
                                    }
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                Object[] parentFrameData = null;
                                try {
                                    parentFrameData = (Object[]) parentLoader.get();
                                    if (parentLoader.isDarkScalingEnabled()) {
                                        double[] scaleFactors = null;
                                        if (parentFrameData[42] != null) {
                                            scaleFactors = (double[]) parentFrameData[42];
                                        }
                                        File loadedFile = parentLoader.getFrameFile();
                                        int mx = IntegrationController.calibrationDetails.length;
                                        for (int w = 0; w < mx; w++) {
                                            File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                            if (loadedFile.toString().equals(rowFile.toString())) {
                                                IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                                break;
                                            }
                                        }
                                    }
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                ImageDataConverter parentConverter = new ImageDataConverter(parentFrameData, 4, 1.0, true, true);
                                IntegrationController.imageExecutor.submit(parentConverter);
                                while (!parentConverter.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        parentConverter.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    parentFrameData = (Object[]) parentConverter.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                // The parent's threshold row is refreshed from this reload; each
                                // reload of the parent writes its own value.
                                for (int k = 0; k < threshFrames[parentIndex].length; k++) {
                                    threshFrames[parentIndex][k] = (Double) parentFrameData[48];
                                }
                                // overlap of the parent with the frame
                                Object[] overlap = null;
                                // The first argument is measured: the parent restricted to where
                                // it overlaps this frame.
                                OverlapWorker overlapTask = new OverlapWorker(parentFrameData, frameData);
                                IntegrationController.overlapExecutor.submit(overlapTask);
                                while (!overlapTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        overlapTask.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    overlap = (Object[]) overlapTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                if (overlap == null) {
                                    // Note: this continue sits in the for loop over q, so the
                                    // frame is left pending. If its overlap is always empty,
                                    // the while loop stops after a pass that normalizes nothing.
                                    continue;
                                }
                                // normalize the parent overlap with the parent's own factors
                                ImageNormalizer parentAdjTask = new ImageNormalizer(overlap, true, normalizationData, parentIndex,
                                        this.owner.colorSpace, this.owner.hasRegisteredLights, false, null, null, 0, 0, 0.0);
                                // Passes owner.hasRegisteredLights where the frame normalizers
                                // pass owner.backgroundNeutralization in the same argument
                                // position, and uses row index parentIndex. The parent's stored
                                // factors are therefore applied to its overlap before that overlap
                                // is measured.
                                IntegrationController.normalizerExecutor.submit(parentAdjTask);
                                while (!parentAdjTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        parentAdjTask.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    overlap = (Object[]) parentAdjTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                // Measures the adjusted parent overlap. These values go only into
                                // this frame's factor rows 0 and 1 and are not stored in ptFrame
                                // or szFrame.
                                LokationAndScaleEstimateWorker parentTask = new LokationAndScaleEstimateWorker(overlap, null,
                                        this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                        this.owner.threadCount, null, this.owner.hasDarkFrames);
                                IntegrationController.locationScaleExecutor.submit(parentTask);
                                while (!parentTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        parentTask.cancel(true);
                                        return null;
                                    }
                                }
                                double[][] parentTaskReturned = null;
                                try {
                                    parentTaskReturned = (double[][]) parentTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                double[] parentLocation = parentTaskReturned[0];
                                double[] parentScale = parentTaskReturned[1];
                                // overlap of the frame with the parent
                                Object[] frameOverlap = null;
                                // The arguments are reversed: the frame restricted to where it
                                // overlaps its parent.
                                OverlapWorker frameOverlapTask = new OverlapWorker(frameData, parentFrameData);
                                IntegrationController.overlapExecutor.submit(frameOverlapTask);
                                while (!frameOverlapTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        frameOverlapTask.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    frameOverlap = (Object[]) frameOverlapTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                // A null frame overlap also leaves the frame without factors, and
                                // normalizedThisPass is not set for it. It is retried in the next
                                // pass only if some other frame keeps the loop going.
                                if (frameOverlap == null) {
                                    continue;
                                }
                                LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(frameOverlap, null,
                                        this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                        this.owner.threadCount, null, this.owner.hasDarkFrames);
                                IntegrationController.locationScaleExecutor.submit(aTask);
                                while (!aTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        aTask.cancel(true);
                                        return null;
                                    }
                                }
                                double[][] aTaskReturned = null;
                                try {
                                    aTaskReturned = (double[][]) aTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                // Only the frame's own overlap values are stored in the per-frame
                                // tables.
                                double[] frameLocation = ptFrame[q] = aTaskReturned[0];
                                double[] frameScale = szFrame[q] = aTaskReturned[1];
                                // bn is reset to the parent's band count. This affects the factor
                                // size and the log layout below.
                                bn = parentLocation.length;
                                int frameBands = frameLocation.length;
                                double[][] normalizationFactorsCapture = new double[6][bn];
                                // Chain factors: rows 0 and 1 are the parent's adjusted overlap
                                // values, rows 2 and 3 this frame's overlap values, and rows 4 and
                                // 5 the parent's and this frame's thresholds.
                                normalizationFactorsCapture[0] = parentLocation;
                                normalizationFactorsCapture[1] = parentScale;
                                normalizationFactorsCapture[2] = frameLocation;
                                normalizationFactorsCapture[3] = frameScale;
                                normalizationFactorsCapture[4] = threshFrames[parentIndex];
                                normalizationFactorsCapture[5] = threshFrames[q];
                                normalizationData[q][0] = normalizationFactorsCapture;
                                normalizationData[q][1] = (File) frameRowsCapture[q][2];
                                // As in the direct phase, the whole loaded frame is normalized
                                // using the factors just stored at row q.
                                ImageNormalizer adjTask = new ImageNormalizer(frameData, true, normalizationData, q,
                                        this.owner.colorSpace, this.owner.backgroundNeutralization, false, null, null, 0, 0, 0.0);
                                IntegrationController.normalizerExecutor.submit(adjTask);
                                while (!adjTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        adjTask.cancel(true);
                                        return null;
                                    }
                                }
                                try {
                                    frameData = (Object[]) adjTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                                        frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                                IntegrationController.noiseExecutor.submit(noiseTask);
                                while (!noiseTask.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        noiseTask.cancel(true);
                                        return null;
                                    }
                                }
                                Object[] noiseReturned = null;
                                try {
                                    noiseReturned = (Object[]) noiseTask.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                double[] noiseData = (double[]) noiseReturned[0];
                                double[] percentageData = (double[]) noiseReturned[1];
                                int[] scalesData = (int[]) noiseReturned[2];
                                // Noise and SNR of the normalized frame go into the per-frame
                                // tables for the quality score.
                                noiseFrame[q] = noiseData;
                                RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, null, this.owner.hasDarkFrames);
                                IntegrationController.snrExecutor.submit(snrT);
                                while (!snrT.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    if (this.owner.progressDialog.isCancelled()) {
                                        this.cancel(true);
                                    }
                                    if (this.isCancelled()) {
                                        snrT.cancel(true);
                                        return null;
                                    }
                                }
                                double[] snrReturned = null;
                                try {
                                    snrReturned = (double[]) snrT.get();
                                } catch (InterruptedException interruptedException) {
                                    this.cancel(true);
                                } catch (ExecutionException executionException) {
                                    WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                                    this.cancel(true);
                                } catch (CancellationException cancellationException) {
                                    this.cancel(true);
                                }
                                if (this.isCancelled()) {
                                    return null;
                                }
                                snrFrame[q] = snrReturned;
                                String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[q][2]).getName() + " : ";
                                String s = "";
                                // The 'reference' columns still print ptFrame[indexRef], the last
                                // reference overlap values from the direct phase, not the parent
                                // values used in the factors.
                                if (bn == frameBands) {
                                    for (int z = 0; z < bn; z++) {
                                        s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][z], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][z], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                                    }
                                } else if ((bn == 3) && (frameBands == 1)) {
                                    s += m + " band 2 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][1], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][1], 11) + System.lineSeparator();
                                    s += m + " band 1 this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[0], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[0], 11) + System.lineSeparator();
                                    s += m + " band 1 MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[0], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[0]) + " %, scales used " + scalesData[0] + System.lineSeparator();
                                    s += m + " band 1 SNR " + ScientificFormat.formatFixedWidth(snrReturned[0], 11) + System.lineSeparator();
                                } else if ((bn == 1) && (frameBands == 3)) {
                                    for (int z = 0; z < ptFrame[indexRef].length; z++) {
                                        s += m + " band 1 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][0], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][0], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                                    }
                                }
                                s += "5) NORMALIZE: found normalization parameters for frame " + (frameCount + 1) + " of " + frameTotal;
                                ConsolePanel.writeLine(s);
                                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                                frameCount++;
                                // Marks progress in this pass, so the loop may run again for
                                // frames that are still waiting.
                                normalizedThisPass = true;
                            } else {
                                // Parent not ready yet: request another pass.
                                pending = true;
                            }
                        }
                        // Progress is 65, plus up to 5 for the row position, plus 5 per pass,
                        // capped at 95. With 10 rows the last row of pass 1 gives 65 + 5 + 5 = 75,
                        // and that of pass 5 gives 95. Pass 6 would reach 100 and is held at 95.
                        int progress = (int) (65.0 + (q + 1.0) / frameRowsCapture.length * 5.0 + pass * 5.0);
                        if (progress > 95) {
                            progress = 95;
                        }
                        setProgress(Math.min(progress, 100));
                    }
                    // A pass that normalized nothing ends the loop even when pending is set,
                    // because the set of frames with factors did not change in that pass.
                    if (!normalizedThisPass) {
                        pending = false;
                    }
                }
            } else {
                // Branch for registrationModes[3]: the reference and the frames registered
                // directly to it are handled as in the branch above. The remaining frames are
                // paired with any frame that already has factors, instead of with a registration
                // parent.
                setProgress(Math.min(5, 100));
                ConsolePanel.writeLine("5) NORMALIZE: entering no registration parameters advanced normalization mode...");
                this.owner.progressDialog.setSubTaskString("5) NORMALIZE: no normalization mode");
                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: entering no registration parameters advanced normalization mode...", null, 0, 0);
                // Per-row thresholds as in the parent-link branch, allocated once bn is known.
                double[][] threshFrames = null;
                if (((String) frameRowsCapture[indexRef][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[indexRef][6]
                        && (Boolean) frameMetadataCapture[indexRef][0][4]) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    boolean dark = false, flat = false, bias = false, dSub = false;
                    File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                    String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                    boolean invertedDarkSub = false;
                    double[] darkSubCoefficients = null;
                    Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[indexRef][2]);
                    if (o != null) {
                        if (o[1] != null) {
                            flat = true;
                            flatFile = (File) o[1];
                            flatFileFilter = (String) o[2];
                        }
                        if (o[3] != null) {
                            bias = true;
                            biasFile = (File) o[3];
                            biasFileGain = (String) o[4];
                            invertedDarkSub = (Boolean) o[9];
                            if (o[10] != null) {
                                darkSubCoefficients = (double[]) o[10];
                            }
                        }
                        if (o[5] != null) {
                            dark = true;
                            darkFile = (File) o[5];
                            darkFileExposure = (String) o[6];
                        }
                        if (o[7] != null) {
                            dSub = true;
                            darkSubFile = (File) o[7];
                            darkSubFileExposure = (String) o[8];
                        }
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    String regFrameName = frameRowsCapture[indexRef][16].toString();
                    // In this branch the reference messages go to ConsolePanel only; the progress
                    // dialog gets nothing until the report below.
                    ConsolePanel.writeLine("5) NORMALIZE: loading the reference frame : " + (File) frameRowsCapture[indexRef][2]);
                    DisplayCache.lastImage = null;
                    // The full-image reference load uses compositionModes[1] here as well.
                    String compositionMode = AstroPixelProcessor.compositionModes[1];
                    GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                            (File) frameRowsCapture[indexRef][2], this.owner.blackPoint, this.owner.whitePoint,
                            this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                            this.owner.stretchName, this.owner.keepOriginals, false,
                            bias, biasFile, biasFileGain,
                            dSub, darkSubFile, darkSubFileExposure,
                            flat, flatFile, flatFileFilter,
                            dark, darkFile, darkFileExposure,
                            true, frameMetadataCapture, indexRef, null, AstroPixelProcessor.resampleModes[0], null,
                            this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                            IntegrationController.noFlatBlur, compositionMode, this.owner.outputName,
                            this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                            this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], invertedDarkSub,
                            darkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix, this.owner.lightOffsets,
                            this.owner.useMedian, this.owner.sigmaLow, this.owner.useBilinear,
                            this.owner.sigmaHigh, this.owner.useBackgroundNorm, this.owner.threshold);
                    loader.execute();
                    while (!loader.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            loader.cancel(true);
                            loader = null;
                        }
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    Object[] frameData = null;
                    try {
                        frameData = (Object[]) loader.get();
                        if (loader.isDarkScalingEnabled()) {
                            double[] scaleFactors = null;
                            if (frameData[42] != null) {
                                scaleFactors = (double[]) frameData[42];
                            }
                            File loadedFile = loader.getFrameFile();
                            int mx = IntegrationController.calibrationDetails.length;
                            for (int w = 0; w < mx; w++) {
                                File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                if (loadedFile.toString().equals(rowFile.toString())) {
                                    IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                    break;
                                }
                            }
                        }
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    DisplayCache.lastImage = null;
                    ConsolePanel.writeLine("5) NORMALIZE: converting the reference frame to 32bits normalized floats...");
                    ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                    IntegrationController.imageExecutor.submit(converter);
                    while (!converter.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            converter.cancel(true);
                            return null;
                        }
                    }
                    try {
                        frameData = (Object[]) converter.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Same allocation as in the branch above: per-row thresholds and the four
                    // per-frame tables of width bn.
                    bn = ((BufferedImage) frameData[1]).getRaster().getNumBands();
                    threshFrames = new double[frameRowsCapture.length][bn];
                    noiseFrame = new double[frameRowsCapture.length][bn];
                    snrFrame = new double[frameRowsCapture.length][bn];
                    ptFrame = new double[frameRowsCapture.length][bn];
                    szFrame = new double[frameRowsCapture.length][bn];
                    normalizationData[indexRef][0] = new double[4][bn];
                    normalizationData[indexRef][1] = (File) frameRowsCapture[indexRef][2];
                    LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(frameData, null,
                            this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                            this.owner.threadCount, null, this.owner.hasDarkFrames);
                    IntegrationController.locationScaleExecutor.submit(aTask);
                    while (!aTask.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            aTask.cancel(true);
                            return null;
                        }
                    }
                    double[][] aTaskReturned = null;
                    try {
                        aTaskReturned = (double[][]) aTask.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    double[] refLocation = ptFrame[indexRef] = aTaskReturned[0];
                    double[] refScale = szFrame[indexRef] = aTaskReturned[1];
                    for (int k = 0; k < bn; k++) {
                        threshFrames[indexRef][k] = (Double) frameData[48];
                    }
                    double[][] normalizationFactorsCapture = new double[6][bn];
                    normalizationFactorsCapture[0] = refLocation;
                    normalizationFactorsCapture[1] = refScale;
                    normalizationFactorsCapture[2] = refLocation;
                    normalizationFactorsCapture[3] = refScale;
                    normalizationFactorsCapture[4] = threshFrames[indexRef];
                    normalizationFactorsCapture[5] = threshFrames[indexRef];
                    normalizationData[indexRef][0] = normalizationFactorsCapture;
                    double[] bkZoneAvg = refLocation;
                    // Background neutralization of the reference is handled as in both other
                    // modes.
                    if (this.owner.backgroundNeutralization) {
                        BackgroundNeutralizer bkTask = new BackgroundNeutralizer(frameData, refLocation);
                        IntegrationController.backgroundNeutralizerExecutor.submit(bkTask);
                        while (!bkTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                bkTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            frameData = (Object[]) bkTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("BackGroundCalibraterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        bkZoneAvg = (double[]) frameData[28];
                        if (this.isCancelled()) {
                            return null;
                        }
                    }
                    MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                            frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                    IntegrationController.noiseExecutor.submit(noiseTask);
                    while (!noiseTask.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            noiseTask.cancel(true);
                            return null;
                        }
                    }
                    Object[] noiseReturned = null;
                    try {
                        noiseReturned = (Object[]) noiseTask.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    double[] noiseData = (double[]) noiseReturned[0];
                    double[] percentageData = (double[]) noiseReturned[1];
                    int[] scalesData = (int[]) noiseReturned[2];
                    noiseFrame[indexRef] = noiseData;
                    RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, bkZoneAvg, this.owner.hasDarkFrames);
                    IntegrationController.snrExecutor.submit(snrT);
                    while (!snrT.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException interruptedException) {
                        }
                        if (this.owner.progressDialog.isCancelled()) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            snrT.cancel(true);
                            return null;
                        }
                    }
                    double[] snrReturned = null;
                    try {
                        snrReturned = (double[]) snrT.get();
                    } catch (InterruptedException interruptedException) {
                        this.cancel(true);
                    } catch (ExecutionException executionException) {
                        WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                        this.cancel(true);
                    } catch (CancellationException cancellationException) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    snrFrame[indexRef] = snrReturned;
                    String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[indexRef][2]).getName() + " : ";
                    String s = "";
                    for (int z = 0; z < refLocation.length; z++) {
                        s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(refLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(refScale[z], 11) + System.lineSeparator();
                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(refLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(refScale[z], 11) + System.lineSeparator();
                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11);
                    }
                    ConsolePanel.writeLine(s);
                    this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                }
                // The direct phase starts. Unlike the branch above, no subtask text is set for it.
                setProgress(Math.min(15, 100));
                int frameTotal = 0;
                for (int q = 0; q < frameRowsCapture.length; q++) {
                    if (q != indexRef && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                            && (Boolean) frameMetadataCapture[q][0][4]) {
                        frameTotal++;
                    }
                }
                int frameCount = 0;
                // frames registered directly against the reference
                for (int q = 0; q < frameRowsCapture.length; q++) {
                    // Same direct-phase selection as above: the parent must equal referenceFile.
                    if (q != indexRef && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                            && (Boolean) frameMetadataCapture[q][0][4] && referenceFile.equals((File) frameMetadataCapture[q][0][15])) {
                        boolean dark = false, flat = false, bias = false, dSub = false;
                        File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                        String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                        boolean invertedDarkSub = false;
                        double[] darkSubCoefficients = null;
                        Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[q][2]);
                        if (o != null) {
                            if (o[1] != null) {
                                flat = true;
                                flatFile = (File) o[1];
                                flatFileFilter = (String) o[2];
                            }
                            if (o[3] != null) {
                                bias = true;
                                biasFile = (File) o[3];
                                biasFileGain = (String) o[4];
                                invertedDarkSub = (Boolean) o[9];
                                if (o[10] != null) {
                                    darkSubCoefficients = (double[]) o[10];
                                }
                            }
                            if (o[5] != null) {
                                dark = true;
                                darkFile = (File) o[5];
                                darkFileExposure = (String) o[6];
                            }
                            if (o[7] != null) {
                                dSub = true;
                                darkSubFile = (File) o[7];
                                darkSubFileExposure = (String) o[8];
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        String regFrameName = frameRowsCapture[q][16].toString();
                        DisplayCache.lastImage = null;
                        GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                                (File) frameRowsCapture[q][2], this.owner.blackPoint, this.owner.whitePoint,
                                this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                this.owner.stretchName, this.owner.keepOriginals, false,
                                bias, biasFile, biasFileGain,
                                dSub, darkSubFile, darkSubFileExposure,
                                flat, flatFile, flatFileFilter,
                                dark, darkFile, darkFileExposure,
                                true, frameMetadataCapture, q, null, AstroPixelProcessor.resampleModes[0], null,
                                this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                                IntegrationController.noFlatBlur, "overlap", this.owner.outputName,
                                this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                                this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], invertedDarkSub,
                                darkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix, this.owner.lightOffsets,
                                this.owner.useMedian, this.owner.sigmaLow, this.owner.useBilinear,
                                this.owner.sigmaHigh, this.owner.useBackgroundNorm, this.owner.threshold);
                        loader.execute();
                        while (!loader.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                loader.cancel(true);
                                loader = null;
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        Object[] frameData = null;
                        try {
                            frameData = (Object[]) loader.get();
                            if (loader.isDarkScalingEnabled()) {
                                double[] scaleFactors = null;
                                if (frameData[42] != null) {
                                    scaleFactors = (double[]) frameData[42];
                                }
                                File loadedFile = loader.getFrameFile();
                                int mx = IntegrationController.calibrationDetails.length;
                                for (int w = 0; w < mx; w++) {
                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                        IntegrationController.imageExecutor.submit(converter);
                        while (!converter.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                converter.cancel(true);
                                return null;
                            }
                        }
                        try {
                            frameData = (Object[]) converter.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        for (int k = 0; k < bn; k++) {
                            threshFrames[q][k] = (Double) frameData[48];
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        boolean refDark = false, refFlat = false, refBias = false, refDSub = false;
                        File refDarkFile = null, refFlatFile = null, refBiasFile = null, refDarkSubFile = null;
                        String refDarkFileExposure = null, refFlatFileFilter = null, refBiasFileGain = null, refDarkSubFileExposure = null;
                        boolean refInvertedDarkSub = false;
                        double[] refDarkSubCoefficients = null;
                        // The reference's calibration lookup and reload are repeated for each
                        // directly registered frame, as in the branch above.
                        Object[] oRef = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[indexRef][2]);
                        if (oRef != null) {
                            if (oRef[1] != null) {
                                refFlat = true;
                                refFlatFile = (File) oRef[1];
                                refFlatFileFilter = (String) oRef[2];
                            }
                            if (oRef[3] != null) {
                                refBias = true;
                                refBiasFile = (File) oRef[3];
                                refBiasFileGain = (String) oRef[4];
                                refInvertedDarkSub = (Boolean) oRef[9];
                                if (oRef[10] != null) {
                                    refDarkSubCoefficients = (double[]) oRef[10];
                                }
                            }
                            if (oRef[5] != null) {
                                refDark = true;
                                refDarkFile = (File) oRef[5];
                                refDarkFileExposure = (String) oRef[6];
                            }
                            if (oRef[7] != null) {
                                refDSub = true;
                                refDarkSubFile = (File) oRef[7];
                                refDarkSubFileExposure = (String) oRef[8];
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        String refFrameName = frameRowsCapture[indexRef][16].toString();
                        GeneralImageLoader refLoader = new GeneralImageLoader(refFrameName, "linearImage", false,
                                (File) frameRowsCapture[indexRef][2], this.owner.blackPoint, this.owner.whitePoint,
                                this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                this.owner.stretchName, this.owner.keepOriginals, false,
                                refBias, refBiasFile, refBiasFileGain,
                                refDSub, refDarkSubFile, refDarkSubFileExposure,
                                refFlat, refFlatFile, refFlatFileFilter,
                                refDark, refDarkFile, refDarkFileExposure,
                                true, frameMetadataCapture, indexRef, null, AstroPixelProcessor.resampleModes[0], null,
                                this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0, null, false,
                                IntegrationController.noFlatBlur, "overlap", this.owner.outputName,
                                this.owner.outputPath, "getStackCompositionString", this.owner.isSingleFrame,
                                this.owner.offsetValue, AstroPixelProcessor.frameTypes[0], refInvertedDarkSub,
                                refDarkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix,
                                this.owner.lightOffsets, this.owner.useMedian, this.owner.sigmaLow,
                                this.owner.useBilinear, this.owner.sigmaHigh, this.owner.useBackgroundNorm,
                                this.owner.threshold);
                        refLoader.execute();
                        while (!refLoader.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refLoader.cancel(true);
                                refLoader = null;
                            }
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        Object[] refFrameData = null;
                        try {
                            refFrameData = (Object[]) refLoader.get();
                            if (refLoader.isDarkScalingEnabled()) {
                                double[] scaleFactors = null;
                                if (refFrameData[42] != null) {
                                    scaleFactors = (double[]) refFrameData[42];
                                }
                                File loadedFile = refLoader.getFrameFile();
                                int mx = IntegrationController.calibrationDetails.length;
                                for (int w = 0; w < mx; w++) {
                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                        break;
                                    }
                                }
                            }
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        ImageDataConverter refConverter = new ImageDataConverter(refFrameData, 4, 1.0, true, true);
                        IntegrationController.imageExecutor.submit(refConverter);
                        while (!refConverter.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refConverter.cancel(true);
                                return null;
                            }
                        }
                        try {
                            refFrameData = (Object[]) refConverter.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        // The reference threshold row is refreshed from each reload.
                        for (int k = 0; k < bn; k++) {
                            threshFrames[indexRef][k] = (Double) refFrameData[48];
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // overlap of the frame with the reference
                        Object[] overlap = null;
                        OverlapWorker overlapTask = new OverlapWorker(frameData, refFrameData);
                        IntegrationController.overlapExecutor.submit(overlapTask);
                        while (!overlapTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                overlapTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            overlap = (Object[]) overlapTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        // A null overlap again leaves the frame for the partner passes below.
                        if (overlap == null) {
                            continue;
                        }
                        LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(overlap, null,
                                this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                this.owner.threadCount, null, this.owner.hasDarkFrames);
                        IntegrationController.locationScaleExecutor.submit(aTask);
                        while (!aTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                aTask.cancel(true);
                                return null;
                            }
                        }
                        double[][] aTaskReturned = null;
                        try {
                            aTaskReturned = (double[][]) aTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        double[] frameLocation = ptFrame[q] = aTaskReturned[0];
                        double[] frameScale = szFrame[q] = aTaskReturned[1];
                        // overlap of the reference with the frame
                        Object[] refOverlap = null;
                        OverlapWorker refOverlapTask = new OverlapWorker(refFrameData, frameData);
                        IntegrationController.overlapExecutor.submit(refOverlapTask);
                        while (!refOverlapTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refOverlapTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            refOverlap = (Object[]) refOverlapTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        if (refOverlap == null) {
                            continue;
                        }
                        LokationAndScaleEstimateWorker refTask = new LokationAndScaleEstimateWorker(refOverlap, null,
                                this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1, false,
                                this.owner.threadCount, null, this.owner.hasDarkFrames);
                        IntegrationController.locationScaleExecutor.submit(refTask);
                        while (!refTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                refTask.cancel(true);
                                return null;
                            }
                        }
                        double[][] refTaskReturned = null;
                        try {
                            refTaskReturned = (double[][]) refTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        // As above, the reference's per-pairing overlap values overwrite
                        // ptFrame[indexRef].
                        double[] refLocation = ptFrame[indexRef] = refTaskReturned[0];
                        double[] refScale = szFrame[indexRef] = refTaskReturned[1];
                        int frameBands = frameLocation.length;
                        // Same six-row layout, with the reference overlap values in rows 0 and 1.
                        double[][] normalizationFactorsCapture = new double[6][bn];
                        normalizationFactorsCapture[0] = refLocation;
                        normalizationFactorsCapture[1] = refScale;
                        normalizationFactorsCapture[2] = frameLocation;
                        normalizationFactorsCapture[3] = frameScale;
                        normalizationFactorsCapture[4] = threshFrames[indexRef];
                        normalizationFactorsCapture[5] = threshFrames[q];
                        normalizationData[q][0] = normalizationFactorsCapture;
                        normalizationData[q][1] = (File) frameRowsCapture[q][2];
                        ImageNormalizer adjTask = new ImageNormalizer(frameData, true, normalizationData, q,
                                this.owner.colorSpace, this.owner.backgroundNeutralization, false, null, null, 0, 0, 0.0);
                        IntegrationController.normalizerExecutor.submit(adjTask);
                        while (!adjTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                adjTask.cancel(true);
                                return null;
                            }
                        }
                        try {
                            frameData = (Object[]) adjTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                                frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                        IntegrationController.noiseExecutor.submit(noiseTask);
                        while (!noiseTask.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                noiseTask.cancel(true);
                                return null;
                            }
                        }
                        Object[] noiseReturned = null;
                        try {
                            noiseReturned = (Object[]) noiseTask.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("MultiResolutionNoiseEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        double[] noiseData = (double[]) noiseReturned[0];
                        double[] percentageData = (double[]) noiseReturned[1];
                        int[] scalesData = (int[]) noiseReturned[2];
                        noiseFrame[q] = noiseData;
                        RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, null, this.owner.hasDarkFrames);
                        IntegrationController.snrExecutor.submit(snrT);
                        while (!snrT.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException interruptedException) {
                            }
                            if (this.owner.progressDialog.isCancelled()) {
                                this.cancel(true);
                            }
                            if (this.isCancelled()) {
                                snrT.cancel(true);
                                return null;
                            }
                        }
                        double[] snrReturned = null;
                        try {
                            snrReturned = (double[]) snrT.get();
                        } catch (InterruptedException interruptedException) {
                            this.cancel(true);
                        } catch (ExecutionException executionException) {
                            WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException cancellationException) {
                            this.cancel(true);
                        }
                        if (this.isCancelled()) {
                            return null;
                        }
                        snrFrame[q] = snrReturned;
                        String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[q][2]).getName() + " : ";
                        String s = "";
                        if (bn == frameBands) {
                            for (int z = 0; z < bn; z++) {
                                s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][z], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][z], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                            }
                        } else if ((bn == 3) && (frameBands == 1)) {
                            s += m + " band 2 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][1], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][1], 11) + System.lineSeparator();
                            s += m + " band 1 this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[0], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[0], 11) + System.lineSeparator();
                            s += m + " band 1 MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[0], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[0]) + " %, scales used " + scalesData[0] + System.lineSeparator();
                            s += m + " band 1 SNR " + ScientificFormat.formatFixedWidth(snrReturned[0], 11) + System.lineSeparator();
                        } else if ((bn == 1) && (frameBands == 3)) {
                            for (int z = 0; z < ptFrame[indexRef].length; z++) {
                                s += m + " band 1 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][0], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][0], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                            }
                        }
                        s += "5) NORMALIZE: found normalization parameters for frame " + (frameCount + 1) + " of " + frameTotal;
                        ConsolePanel.writeLine(s);
                        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                        frameCount++;
                    }
                    setProgress(Math.min((int) (15.0D + (q + 1.0D) / frameRowsCapture.length * 50.0D), 100));
                }
                // The direct phase ends at 65, as in the branch above.
                setProgress(Math.min(65, 100));
                // without registration paths, normalize each remaining frame against any frame already normalized
                boolean pending = true;
                double pass = 0.0;
                // Unlike the parent-link loop, pending is not reset at the top of each pass; the
                // end of the pass sets it from normalizedThisPass and remaining.
                while (pending) {
                    pass += 1.0;
                    boolean normalizedThisPass = false;
                    // remaining records whether this pass met any frame still lacking factors,
                    // whether or not that frame was normalized in the pass.
                    boolean remaining = false;
                    for (int q = 0; q < frameRowsCapture.length; q++) {
                        if (((q != indexRef) & (normalizationData[q][0] == null))
                                && ((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameFlagsCapture[q][6]
                                && (Boolean) frameMetadataCapture[q][0][4]) {
                            remaining = true;
                            // Partners are rows other than the reference that already have
                            // factors, scanned from row 0. The first partner that yields two
                            // non-null overlaps normalizes the frame, and the break ends the scan.
                            // A partner with a null overlap makes the scan try the next one, and
                            // the frame is reloaded each time.
                            for (int p = 0; p < frameRowsCapture.length; p++) {
                                if ((p != indexRef) & (normalizationData[p][0] != null)) {
                                    int partnerIndex = p;
                                    if (normalizationData[partnerIndex][0] != null) {
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        boolean dark = false, flat = false, bias = false, dSub = false;
                                        File darkFile = null, flatFile = null, biasFile = null, darkSubFile = null;
                                        String darkFileExposure = null, flatFileFilter = null, biasFileGain = null, darkSubFileExposure = null;
                                        boolean invertedDarkSub = false;
                                        double[] darkSubCoefficients = null;
                                        // The frame's own calibration lookup and load sit inside
                                        // the partner loop, so they are repeated for every partner
                                        // tried.
                                        Object[] o = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[q][2]);
                                        if (o != null) {
                                            if (o[1] != null) {
                                                flat = true;
                                                flatFile = (File) o[1];
                                                flatFileFilter = (String) o[2];
                                            }
                                            if (o[3] != null) {
                                                bias = true;
                                                biasFile = (File) o[3];
                                                biasFileGain = (String) o[4];
                                                invertedDarkSub = (Boolean) o[9];
                                                if (o[10] != null) {
                                                    darkSubCoefficients = (double[]) o[10];
                                                }
                                            }
                                            if (o[5] != null) {
                                                dark = true;
                                                darkFile = (File) o[5];
                                                darkFileExposure = (String) o[6];
                                            }
                                            if (o[7] != null) {
                                                dSub = true;
                                                darkSubFile = (File) o[7];
                                                darkSubFileExposure = (String) o[8];
                                            }
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        String regFrameName = frameRowsCapture[q][16].toString();
                                        DisplayCache.lastImage = null;
                                        String compositionMode = "overlap";
                                        GeneralImageLoader loader = new GeneralImageLoader(regFrameName, "linearImage", false,
                                                (File) frameRowsCapture[q][2], this.owner.blackPoint, this.owner.whitePoint,
                                                this.owner.gammaValue, this.owner.useCalibration, this.owner.filterName,
                                                this.owner.stretchName, this.owner.keepOriginals, false,
                                                bias, biasFile, biasFileGain,
                                                dSub, darkSubFile, darkSubFileExposure,
                                                flat, flatFile, flatFileFilter,
                                                dark, darkFile, darkFileExposure,
                                                true, frameMetadataCapture, q, null, AstroPixelProcessor.resampleModes[0],
                                                null, this.owner.hasRegisteredLights, false, false, this.owner.scaleFactor, 1.0,
                                                null, false, IntegrationController.noFlatBlur, compositionMode,
                                                this.owner.outputName, this.owner.outputPath,
                                                "getStackCompositionString", this.owner.isSingleFrame,
                                                this.owner.offsetValue, AstroPixelProcessor.frameTypes[0],
                                                invertedDarkSub, darkSubCoefficients, this.owner.adaptivePedestal,
                                                this.owner.lightMatrix, this.owner.lightOffsets, this.owner.useMedian,
                                                this.owner.sigmaLow, this.owner.useBilinear, this.owner.sigmaHigh,
                                                this.owner.useBackgroundNorm, this.owner.threshold);
                                        loader.execute();
                                        while (!loader.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException interruptedException) {
                                            }
                                            if (this.owner.progressDialog.isCancelled()) {
                                                this.cancel(true);
                                            }
                                            if (this.isCancelled()) {
                                                loader.cancel(true);
                                                loader = null;
                                            }
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        Object[] frameData = null;
                                        try {
                                            frameData = (Object[]) loader.get();
                                            if (loader.isDarkScalingEnabled()) {
                                                double[] scaleFactors = null;
                                                if (frameData[42] != null) {
                                                    scaleFactors = (double[]) frameData[42];
                                                }
                                                File loadedFile = loader.getFrameFile();
                                                int mx = IntegrationController.calibrationDetails.length;
                                                for (int w = 0; w < mx; w++) {
                                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException interruptedException) {
                                            this.cancel(true);
                                        } catch (ExecutionException executionException) {
                                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                                            this.cancel(true);
                                        } catch (CancellationException cancellationException) {
                                            this.cancel(true);
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        ImageDataConverter converter = new ImageDataConverter(frameData, 4, 1.0, true, true);
                                        IntegrationController.imageExecutor.submit(converter);
                                        while (!converter.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException interruptedException) {
                                            }
                                            if (this.owner.progressDialog.isCancelled()) {
                                                this.cancel(true);
                                            }
                                            if (this.isCancelled()) {
                                                converter.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            frameData = (Object[]) converter.get();
                                        } catch (InterruptedException interruptedException) {
                                            this.cancel(true);
                                        } catch (ExecutionException executionException) {
                                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                                            this.cancel(true);
                                        } catch (CancellationException cancellationException) {
                                            this.cancel(true);
                                        }
                                        for (int k = 0; k < threshFrames[q].length; k++) {
                                            threshFrames[q][k] = (Double) frameData[48];
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        boolean partnerDark = false, partnerFlat = false, partnerBias = false, partnerDSub = false;
                                        File partnerDarkFile = null, partnerFlatFile = null, partnerBiasFile = null, partnerDarkSubFile = null;
                                        String partnerDarkFileExposure = null, partnerFlatFileFilter = null, partnerBiasFileGain = null, partnerDarkSubFileExposure = null;
                                        boolean partnerInvertedDarkSub = false;
                                        double[] partnerDarkSubCoefficients = null;
                                        // The partner's calibration lookup and reload, as done for
                                        // a registration parent in the branch above.
                                        Object[] oPartner = CalibrationWorker2.findCalibrationDetails((File) frameRowsCapture[partnerIndex][2]);
                                        if (oPartner != null) {
                                            if (oPartner[1] != null) {
                                                partnerFlat = true;
                                                partnerFlatFile = (File) oPartner[1];
                                                partnerFlatFileFilter = (String) oPartner[2];
                                            }
                                            if (oPartner[3] != null) {
                                                partnerBias = true;
                                                partnerBiasFile = (File) oPartner[3];
                                                partnerBiasFileGain = (String) oPartner[4];
                                                partnerInvertedDarkSub = (Boolean) oPartner[9];
                                                if (oPartner[10] != null) {
                                                    partnerDarkSubCoefficients = (double[]) oPartner[10];
                                                }
                                            }
                                            if (oPartner[5] != null) {
                                                partnerDark = true;
                                                partnerDarkFile = (File) oPartner[5];
                                                partnerDarkFileExposure = (String) oPartner[6];
                                            }
                                            if (oPartner[7] != null) {
                                                partnerDSub = true;
                                                partnerDarkSubFile = (File) oPartner[7];
                                                partnerDarkSubFileExposure = (String) oPartner[8];
                                            }
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        String partnerFrameName = frameRowsCapture[partnerIndex][16].toString();
                                        GeneralImageLoader partnerLoader = new GeneralImageLoader(partnerFrameName, "linearImage",
                                                false, (File) frameRowsCapture[partnerIndex][2], this.owner.blackPoint,
                                                this.owner.whitePoint, this.owner.gammaValue, this.owner.useCalibration,
                                                this.owner.filterName, this.owner.stretchName, this.owner.keepOriginals, false,
                                                partnerBias, partnerBiasFile, partnerBiasFileGain,
                                                partnerDSub, partnerDarkSubFile, partnerDarkSubFileExposure,
                                                partnerFlat, partnerFlatFile, partnerFlatFileFilter,
                                                partnerDark, partnerDarkFile, partnerDarkFileExposure,
                                                true, frameMetadataCapture, partnerIndex, null,
                                                AstroPixelProcessor.resampleModes[0], null, this.owner.hasRegisteredLights, false,
                                                false, this.owner.scaleFactor, 1.0, null, false,
                                                IntegrationController.noFlatBlur, compositionMode, this.owner.outputName,
                                                this.owner.outputPath, "getStackCompositionString",
                                                this.owner.isSingleFrame, this.owner.offsetValue,
                                                AstroPixelProcessor.frameTypes[0], partnerInvertedDarkSub,
                                                partnerDarkSubCoefficients, this.owner.adaptivePedestal, this.owner.lightMatrix,
                                                this.owner.lightOffsets, this.owner.useMedian, this.owner.sigmaLow,
                                                this.owner.useBilinear, this.owner.sigmaHigh, this.owner.useBackgroundNorm,
                                                this.owner.threshold);
                                        partnerLoader.execute();
                                        while (!partnerLoader.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException interruptedException) {
                                            }
                                            if (this.owner.progressDialog.isCancelled()) {
                                                this.cancel(true);
                                            }
                                            if (this.isCancelled()) {
                                                partnerLoader.cancel(true);
                                                partnerLoader = null;
                                            }
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        Object[] partnerFrameData = null;
                                        try {
                                            partnerFrameData = (Object[]) partnerLoader.get();
                                            if (partnerLoader.isDarkScalingEnabled()) {
                                                double[] scaleFactors = null;
                                                if (partnerFrameData[42] != null) {
                                                    scaleFactors = (double[]) partnerFrameData[42];
                                                }
                                                File loadedFile = partnerLoader.getFrameFile();
                                                int mx = IntegrationController.calibrationDetails.length;
                                                for (int w = 0; w < mx; w++) {
                                                    File rowFile = (File) IntegrationController.calibrationDetails[w][0];
                                                    if (loadedFile.toString().equals(rowFile.toString())) {
                                                        IntegrationController.calibrationDetails[w][10] = scaleFactors;
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException interruptedException) {
                                            this.cancel(true);
                                        } catch (ExecutionException executionException) {
                                            WorkerErrorDialog.showWorkerError(executionException, new String("GeneralImageLoader"));
                                            this.cancel(true);
                                        } catch (CancellationException cancellationException) {
                                            this.cancel(true);
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        ImageDataConverter partnerConverter = new ImageDataConverter(partnerFrameData, 4, 1.0, true, true);
                                        IntegrationController.imageExecutor.submit(partnerConverter);
                                        while (!partnerConverter.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException interruptedException) {
                                            }
                                            if (this.owner.progressDialog.isCancelled()) {
                                                this.cancel(true);
                                            }
                                            if (this.isCancelled()) {
                                                partnerConverter.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            partnerFrameData = (Object[]) partnerConverter.get();
                                        } catch (InterruptedException interruptedException) {
                                            this.cancel(true);
                                        } catch (ExecutionException executionException) {
                                            WorkerErrorDialog.showWorkerError(executionException, new String("ImageObjectConverterWorker"));
                                            this.cancel(true);
                                        } catch (CancellationException cancellationException) {
                                            this.cancel(true);
                                        }
                                        // The partner's threshold row is refreshed from its reload
                                        // and becomes factor row 4 below.
                                        for (int k = 0; k < threshFrames[partnerIndex].length; k++) {
                                            threshFrames[partnerIndex][k] = (Double) partnerFrameData[48];
                                        }
                                        // overlap of the partner with the frame
                                        Object[] overlap = null;
                                        OverlapWorker overlapTask = new OverlapWorker(partnerFrameData, frameData);
                                        IntegrationController.overlapExecutor.submit(overlapTask);
                                        while (!overlapTask.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException interruptedException) {
                                            }
                                            if (this.owner.progressDialog.isCancelled()) {
                                                this.cancel(true);
                                            }
                                            if (this.isCancelled()) {
                                                overlapTask.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            overlap = (Object[]) overlapTask.get();
                                        } catch (InterruptedException interruptedException) {
                                            this.cancel(true);
                                        } catch (ExecutionException executionException) {
                                            WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                            this.cancel(true);
                                        } catch (CancellationException cancellationException) {
                                            this.cancel(true);
                                        }
                                        if (this.isCancelled()) {
                                            return null;
                                        }
                                        // A null partner overlap falls through to the next partner
                                        // without setting anything.
                                        if (overlap != null) {
                                            // normalize the partner overlap with the partner's own factors
                                            ImageNormalizer partnerAdjTask = new ImageNormalizer(overlap, true, normalizationData,
                                                    partnerIndex, this.owner.colorSpace, this.owner.hasRegisteredLights, false, null,
                                                    null, 0, 0, 0.0);
                                            // Same argument choice as for a parent overlap:
                                            // owner.hasRegisteredLights and the partner's row
                                            // index, so the partner's stored factors are applied
                                            // to its overlap.
                                            IntegrationController.normalizerExecutor.submit(partnerAdjTask);
                                            while (!partnerAdjTask.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException interruptedException) {
                                                }
                                                if (this.owner.progressDialog.isCancelled()) {
                                                    this.cancel(true);
                                                }
                                                if (this.isCancelled()) {
                                                    partnerAdjTask.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                overlap = (Object[]) partnerAdjTask.get();
                                            } catch (InterruptedException interruptedException) {
                                                this.cancel(true);
                                            } catch (ExecutionException executionException) {
                                                WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                                                this.cancel(true);
                                            } catch (CancellationException cancellationException) {
                                                this.cancel(true);
                                            }
                                            LokationAndScaleEstimateWorker partnerTask = new LokationAndScaleEstimateWorker(overlap,
                                                    null, this.owner.colorSpace, this.owner.integrationMode, false, -1, -1, -1,
                                                    false, this.owner.threadCount, null, this.owner.hasDarkFrames);
                                            IntegrationController.locationScaleExecutor.submit(partnerTask);
                                            while (!partnerTask.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException interruptedException) {
                                                }
                                                if (this.owner.progressDialog.isCancelled()) {
                                                    this.cancel(true);
                                                }
                                                if (this.isCancelled()) {
                                                    partnerTask.cancel(true);
                                                    return null;
                                                }
                                            }
                                            double[][] partnerTaskReturned = null;
                                            try {
                                                partnerTaskReturned = (double[][]) partnerTask.get();
                                            } catch (InterruptedException interruptedException) {
                                                this.cancel(true);
                                            } catch (ExecutionException executionException) {
                                                WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                                                this.cancel(true);
                                            } catch (CancellationException cancellationException) {
                                                this.cancel(true);
                                            }
                                            // Partner location and scale come from the adjusted
                                            // overlap and are not stored in the per-frame tables.
                                            double[] partnerLocation = partnerTaskReturned[0];
                                            double[] partnerScale = partnerTaskReturned[1];
                                            // overlap of the frame with the partner
                                            Object[] frameOverlap = null;
                                            OverlapWorker frameOverlapTask = new OverlapWorker(frameData, partnerFrameData);
                                            IntegrationController.overlapExecutor.submit(frameOverlapTask);
                                            while (!frameOverlapTask.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException interruptedException) {
                                                }
                                                if (this.owner.progressDialog.isCancelled()) {
                                                    this.cancel(true);
                                                }
                                                if (this.isCancelled()) {
                                                    frameOverlapTask.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                frameOverlap = (Object[]) frameOverlapTask.get();
                                            } catch (InterruptedException interruptedException) {
                                                this.cancel(true);
                                            } catch (ExecutionException executionException) {
                                                WorkerErrorDialog.showWorkerError(executionException, new String("OverlapBetweenTwoImageObjectsCreatorWorker"));
                                                this.cancel(true);
                                            } catch (CancellationException cancellationException) {
                                                this.cancel(true);
                                            }
                                            if (this.isCancelled()) {
                                                return null;
                                            }
                                            // Both overlaps are non-null: the frame is measured,
                                            // its factors are built against the partner, and it is
                                            // normalized and its noise and SNR estimated, as in
                                            // the parent-link branch.
                                            if (frameOverlap != null) {
                                                LokationAndScaleEstimateWorker aTask = new LokationAndScaleEstimateWorker(frameOverlap,
                                                        null, this.owner.colorSpace, this.owner.integrationMode, false, -1, -1,
                                                        -1, false, this.owner.threadCount, null, this.owner.hasDarkFrames);
                                                IntegrationController.locationScaleExecutor.submit(aTask);
                                                while (!aTask.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException interruptedException) {
                                                    }
                                                    if (this.owner.progressDialog.isCancelled()) {
                                                        this.cancel(true);
                                                    }
                                                    if (this.isCancelled()) {
                                                        aTask.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                double[][] aTaskReturned = null;
                                                try {
                                                    aTaskReturned = (double[][]) aTask.get();
                                                } catch (InterruptedException interruptedException) {
                                                    this.cancel(true);
                                                } catch (ExecutionException executionException) {
                                                    WorkerErrorDialog.showWorkerError(executionException, new String("LokationAndScaleEstimateWorker"));
                                                    this.cancel(true);
                                                } catch (CancellationException cancellationException) {
                                                    this.cancel(true);
                                                }
                                                double[] frameLocation = ptFrame[q] = aTaskReturned[0];
                                                double[] frameScale = szFrame[q] = aTaskReturned[1];
                                                // bn takes the partner's band count, which sizes the
                                                // factor array and picks the report layout below.
                                                bn = partnerLocation.length;
                                                int frameBands = frameLocation.length;
                                                double[][] normalizationFactorsCapture = new double[6][bn];
                                                normalizationFactorsCapture[0] = partnerLocation;
                                                normalizationFactorsCapture[1] = partnerScale;
                                                normalizationFactorsCapture[2] = frameLocation;
                                                normalizationFactorsCapture[3] = frameScale;
                                                normalizationFactorsCapture[4] = threshFrames[partnerIndex];
                                                normalizationFactorsCapture[5] = threshFrames[q];
                                                // Storing the factor row also makes this frame a
                                                // candidate partner for frames scanned later in the
                                                // same pass.
                                                normalizationData[q][0] = normalizationFactorsCapture;
                                                normalizationData[q][1] = (File) frameRowsCapture[q][2];
                                                ImageNormalizer adjTask = new ImageNormalizer(frameData, true, normalizationData, q,
                                                        this.owner.colorSpace, this.owner.backgroundNeutralization, false, null, null,
                                                        0, 0, 0.0);
                                                IntegrationController.normalizerExecutor.submit(adjTask);
                                                while (!adjTask.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException interruptedException) {
                                                    }
                                                    if (this.owner.progressDialog.isCancelled()) {
                                                        this.cancel(true);
                                                    }
                                                    if (this.isCancelled()) {
                                                        adjTask.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    frameData = (Object[]) adjTask.get();
                                                } catch (InterruptedException interruptedException) {
                                                    this.cancel(true);
                                                } catch (ExecutionException executionException) {
                                                    WorkerErrorDialog.showWorkerError(executionException, new String("ImageNormalizer"));
                                                    this.cancel(true);
                                                } catch (CancellationException cancellationException) {
                                                    this.cancel(true);
                                                }
                                                if (this.isCancelled()) {
                                                    return null;
                                                }
                                                MultiResolutionNoiseEstimateWorker noiseTask = new MultiResolutionNoiseEstimateWorker(
                                                        frameData, null, 0, 0, this.owner.threadCount, this.owner.hasDarkFrames);
                                                IntegrationController.noiseExecutor.submit(noiseTask);
                                                while (!noiseTask.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException interruptedException) {
                                                    }
                                                    if (this.owner.progressDialog.isCancelled()) {
                                                        this.cancel(true);
                                                    }
                                                    if (this.isCancelled()) {
                                                        noiseTask.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                Object[] noiseReturned = null;
                                                try {
                                                    noiseReturned = (Object[]) noiseTask.get();
                                                } catch (InterruptedException interruptedException) {
                                                    this.cancel(true);
                                                } catch (ExecutionException executionException) {
                                                    WorkerErrorDialog.showWorkerError(executionException,
                                                            new String("MultiResolutionNoiseEstimateWorker"));
                                                    this.cancel(true);
                                                } catch (CancellationException cancellationException) {
                                                    this.cancel(true);
                                                }
                                                if (this.isCancelled()) {
                                                    return null;
                                                }
                                                double[] noiseData = (double[]) noiseReturned[0];
                                                double[] percentageData = (double[]) noiseReturned[1];
                                                int[] scalesData = (int[]) noiseReturned[2];
                                                noiseFrame[q] = noiseData;
                                                RelativeSnrWorker snrT = new RelativeSnrWorker(frameData, noiseData, null, this.owner.hasDarkFrames);
                                                IntegrationController.snrExecutor.submit(snrT);
                                                while (!snrT.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException interruptedException) {
                                                    }
                                                    if (this.owner.progressDialog.isCancelled()) {
                                                        this.cancel(true);
                                                    }
                                                    if (this.isCancelled()) {
                                                        snrT.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                double[] snrReturned = null;
                                                try {
                                                    snrReturned = (double[]) snrT.get();
                                                } catch (InterruptedException interruptedException) {
                                                    this.cancel(true);
                                                } catch (ExecutionException executionException) {
                                                    WorkerErrorDialog.showWorkerError(executionException, new String("RelativeSNREstimateWorker"));
                                                    this.cancel(true);
                                                } catch (CancellationException cancellationException) {
                                                    this.cancel(true);
                                                }
                                                if (this.isCancelled()) {
                                                    return null;
                                                }
                                                snrFrame[q] = snrReturned;
                                                String m = "5) NORMALIZE: file: " + ((File) frameRowsCapture[q][2]).getName() + " : ";
                                                String s = "";
                                                if (bn == frameBands) {
                                                    for (int z = 0; z < bn; z++) {
                                                        s += m + " band " + (z + 1) + " reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][z], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][z], 11) + System.lineSeparator();
                                                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                                                    }
                                                } else if ((bn == 3) && (frameBands == 1)) {
                                                    s += m + " band 2 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][1], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][1], 11) + System.lineSeparator();
                                                    s += m + " band 1 this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[0], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[0], 11) + System.lineSeparator();
                                                    s += m + " band 1 MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[0], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[0]) + " %, scales used " + scalesData[0] + System.lineSeparator();
                                                    s += m + " band 1 SNR " + ScientificFormat.formatFixedWidth(snrReturned[0], 11) + System.lineSeparator();
                                                } else if ((bn == 1) && (frameBands == 3)) {
                                                    for (int z = 0; z < ptFrame[indexRef].length; z++) {
                                                        s += m + " band 1 reference location and scale : " + ScientificFormat.formatFixedWidth(ptFrame[indexRef][0], 11) + " - " + ScientificFormat.formatFixedWidth(szFrame[indexRef][0], 11) + System.lineSeparator();
                                                        s += m + " band " + (z + 1) + " this frame location and scale: " + ScientificFormat.formatFixedWidth(frameLocation[z], 11) + " - " + ScientificFormat.formatFixedWidth(frameScale[z], 11) + System.lineSeparator();
                                                        s += m + " band " + (z + 1) + " MRS gaussian noise " + ScientificFormat.formatFixedWidth(noiseData[z], 11) + " percentage of pixels " + AstroPixelProcessor.decimalFormat.format(percentageData[z]) + " %, scales used " + scalesData[z] + System.lineSeparator();
                                                        s += m + " band " + (z + 1) + " SNR " + ScientificFormat.formatFixedWidth(snrReturned[z], 11) + System.lineSeparator();
                                                    }
                                                }
                                                s += "5) NORMALIZE: found normalization parameters for frame " + (frameCount + 1) + " of " + frameTotal;
                                                ConsolePanel.writeLine(s);
                                                this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, s, null, 0, 0);
                                                frameCount++;
                                                normalizedThisPass = true;
                                                // Ends the partner scan for this frame after a
                                                // successful normalization; the outer loop moves on
                                                // to the next frame.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Same progress formula as in the parent-link passes, capped at 95.
                        int progress = (int) (65.0 + (q + 1.0) / frameRowsCapture.length * 5.0 + pass * 5.0);
                        if (progress > 95) {
                            progress = 95;
                        }
                        setProgress(Math.min(progress, 100));
                    }
                    // Nothing was normalized in this pass, so the loop stops even if frames
                    // remain, for example when every remaining frame gives a null overlap with
                    // each partner that has factors.
                    if (!normalizedThisPass) {
                        pending = false;
                        continue;
                    }
                    // Something was normalized and some frame lacked factors when it was scanned:
                    // run another pass. Frames normalized in this pass can now serve as partners.
                    if (remaining) {
                        pending = true;
                        continue;
                    }
                    // No frame lacked factors during the pass, so all eligible frames are done.
                    pending = false;
                }
            }
        }

        // Result assembly common to every mode; the display cache is cleared once more first.
        DisplayCache.lastImage = null;
        // Slots: 0 the factor table, 1 the quality rows, 2 the location and scale rows, 3 whether
        // normalization ran, 4 whether mono and color are mixed.
        Object[] normalizationDataReturned = new Object[5];
        // true tells done() to format the measurements; the verbose shortcut returns false in this
        // slot.
        normalizationDataReturned[3] = true;
        boolean colorFound = false;
        boolean monoFound = false;
        for (int q = 0; q < frameRowsCapture.length; q++) {
            // Every row ends up with its File in slot 1. A row lacking either slot gets slot 0
            // forced to null, which the scan below treats as not normalized.
            if ((normalizationData[q][0] == null) | (normalizationData[q][1] == null)) {
                normalizationData[q][0] = null;
                normalizationData[q][1] = (File) frameRowsCapture[q][2];
            }
            // Selected light rows only. Normalized rows are classed by the length of their own
            // location row 2: 3 counts as color and 1 as mono. Other rows fall back to color space
            // and CFA as in the verbose shortcut. A location row of any other length counts as
            // neither.
            if (((String) frameRowsCapture[q][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRowsCapture[q][0]) {
                if (normalizationData[q][0] == null) {
                    String colorSpace = (String) frameRowsCapture[q][13];
                    String cfaState = (String) frameRowsCapture[q][15];
                    if (colorSpace.contains("GRAY")) {
                        if (cfaState.equals("no")) {
                            monoFound = true;
                        } else {
                            colorFound = true;
                        }
                    } else if (colorSpace.contains("sRGB") | colorSpace.contains("sRGB") | colorSpace.contains("Adobe RGB") | colorSpace.contains("RGB")) {
                        colorFound = true;
                    }
                } else {
                    double[][] factors = (double[][]) normalizationData[q][0];
                    if (factors[2].length == 3) {
                        colorFound = true;
                    } else if (factors[2].length == 1) {
                        monoFound = true;
                    }
                }
            }
        }
        if (colorFound && monoFound) {
            normalizationDataReturned[4] = true;
        } else {
            normalizationDataReturned[4] = false;
        }
        normalizationDataReturned[0] = normalizationData;
        // Per row: [0] location and [1] scale, [2] and [3] null, [4] the File. Rows never analysed
        // carry the zero-filled arrays from the allocation. In the advanced modes the reference
        // row carries its last overlap values.
        Object[][] locationScaleData = new Object[frameRowsCapture.length][5];
        for (int q = 0; q < frameRowsCapture.length; q++) {
            locationScaleData[q][0] = ptFrame[q];
            locationScaleData[q][1] = szFrame[q];
            locationScaleData[q][2] = null;
            locationScaleData[q][3] = null;
            locationScaleData[q][4] = (File) frameRowsCapture[q][2];
        }
        normalizationDataReturned[2] = locationScaleData;
        if (this.isCancelled()) {
            return null;
        }
        this.owner.progressDialog.setSubTaskString("5) NORMALIZE: recalculating quality paraemters per frame...");
        this.owner.progressDialog.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: recalculating quality paraemters per frame...", null, 0, 0);
        ConsolePanel.writeLine("5) NORMALIZE: recalculating quality paraemters per frame...");
        Object[][] qualityData = new Object[frameRowsCapture.length][2];
        // Reference dimensions come from star-analysis columns 4 and 5 (unboxed Integers). Every
        // path that reaches this point has chosen indexRef.
        int refWidth = (Integer) frameFlagsCapture[indexRef][4];
        int refHeight = (Integer) frameFlagsCapture[indexRef][5];
        for (int q = 0; q < frameRowsCapture.length; q++) {
            // Unselected rows get a null quality entry. Selected rows that were not normalized
            // keep slot 0 null as allocated.
            if ((Boolean) frameRowsCapture[q][0]) {
                if ((Boolean) frameFlagsCapture[q][6] && (Boolean) frameMetadataCapture[q][0][4] && normalizationData[q][0] != null) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    if (!NormalizationState.debugMode) {
                        // Reads the transform from slot 4 of the frame's registration record and
                        // reduces it to one scale with estimateJacobianScale over the frame's
                        // width and height. Star axes, frame area and star count are all rescaled
                        // by it.
                        double[][] transform = (double[][]) ((Object[]) frameMetadataCapture[q][0][8])[4];
                        float[][] stars = (float[][]) frameFlagsCapture[q][3];
                        double[] starAxes = new double[2];
                        int width = (Integer) frameFlagsCapture[q][4];
                        int height = (Integer) frameFlagsCapture[q][5];
                        double scale = CoordinateTransforms.estimateJacobianScale(transform, width, height);
                        double starSum = 0.0;
                        // For each star, columns 18 and 19 are the two axes, scaled. Each star
                        // adds its roundness (minor/major) times 3 over the mean axis. Axes 2 and
                        // 4 give 0.5 * 3/3 = 0.5, and axes 3 and 3 give 1.0, so rounder and
                        // smaller stars score higher.
                        for (int st = 0; st < stars.length; st++) {
                            starAxes[0] = stars[st][18] * scale;
                            starAxes[1] = stars[st][19] * scale;
                            double major;
                            double minor;
                            if (starAxes[0] >= starAxes[1]) {
                                major = starAxes[0];
                                minor = starAxes[1];
                            } else {
                                minor = starAxes[0];
                                major = starAxes[1];
                            }
                            starSum += minor / major * (3.0 / ((starAxes[0] + starAxes[1]) / 2.0));
                        }
                        // Divides the sum by the mean noise times 1000: 100 stars of 0.5 with a
                        // mean noise of 0.001 give 50 / 1.0 = 50. A mean noise of 0 yields
                        // Infinity or NaN under double arithmetic.
                        double starScore = starSum / (StatisticsUtils.mean(noiseFrame[q]) * 1000.0);
                        float[] meanAxes = (float[]) frameFlagsCapture[q][2];
                        starAxes[0] = meanAxes[0] * scale;
                        starAxes[1] = meanAxes[1] * scale;
                        int starCount = (Integer) frameFlagsCapture[q][0];
                        double scaledWidth = width * scale;
                        double scaledHeight = height * scale;
                        double refArea = refWidth * refHeight;
                        double frameArea = scaledWidth * scaledHeight;
                        // Rescales to the reference's pixel area. A 4000x3000 reference and a
                        // 4000x3000 frame with scale 0.5 give 12,000,000 / 3,000,000 = 4, so a
                        // star score of 50 becomes a quality of 200.
                        double quality = starScore * refArea / frameArea;
                        Object[] frameQuality = new Object[5];
                        frameQuality[0] = quality;
                        // Slot 1 holds the two scaled mean axes plus the third mean value,
                        // unscaled.
                        frameQuality[1] = new double[]{starAxes[0], starAxes[1], meanAxes[2]};
                        // The star count is rescaled by the same area ratio and rounded: 200 stars
                        // at ratio 4 give 800.
                        frameQuality[2] = (int) Math.round(starCount * (refArea / frameArea));
                        // The SNR and noise arrays are stored as they are; done() prints slots 3
                        // and 4 in column 8.
                        frameQuality[3] = snrFrame[q];
                        frameQuality[4] = noiseFrame[q];
                        qualityData[q][0] = frameQuality;
                    } else {
                        // Without star data the quality is the inverse of the mean noise: a mean
                        // of 0.002 gives 1000 / 2 = 500. Slots 1 and 2 then hold text instead of
                        // numbers.
                        double quality = 1000.0 / (StatisticsUtils.mean(noiseFrame[q]) * 1000.0);
                        Object[] frameQuality = new Object[5];
                        frameQuality[0] = quality;
                        frameQuality[1] = "star analysis disabled";
                        frameQuality[2] = "star analysis disabled";
                        frameQuality[3] = snrFrame[q];
                        frameQuality[4] = noiseFrame[q];
                        qualityData[q][0] = frameQuality;
                    }
                }
            } else {
                qualityData[q][0] = null;
            }
            // Every row, selected or not, keeps its File in slot 1.
            qualityData[q][1] = (File) frameRowsCapture[q][2];
        }
        normalizationDataReturned[1] = qualityData;
        // Math.min(100, 100) is 100. The result is returned to doInBackground and from there to
        // done().
        setProgress(Math.min(100, 100));
        return normalizationDataReturned;
    }

	/**
	 * Retrieves the normalization parameters computed in the background and writes them,
	 * per channel, to columns 7, 8 and 10 of the {@code frameRows} table. Afterwards a
	 * FrameDetailsUpdater is submitted to store the frame details, the listener's working
	 * data is released and the next processing step is started.
	 **/
	@Override public void done() {
		// done() runs on the event dispatch thread after normalize() returns or the worker is
		// cancelled. The try covers reading and formatting the result, and the code after it runs
		// on every outcome.
		try {
			// get() returns at once here. It throws CancellationException when this worker was
			// cancelled, so cancelled runs land in the catch instead of reaching the result. The
			// result is kept in a shared static for later steps.
			IntegrationController.normalizationResults = get();
			// Slot 3 true means measurements were made; false means the verbose shortcut ran.
			if ((boolean)IntegrationController.normalizationResults[3] == true) {
				// calcNorms is result slot 1, the per-row quality entries, and processHdrs is slot
				// 2, the per-row location and scale arrays.
				final Object[][] calcNorms = (Object[][])IntegrationController.normalizationResults[1];
				final Object[][] processHdrs = (Object[][])IntegrationController.normalizationResults[2];
				String results;
				double[] stats2;
				double[] stats3;
				Object[] pHdrs;
				double sumCorrelation;
				Object[] tmpProcessHdrs;
				for (int i = 0; i < IntegrationController.frameRows.length; i++) {
					// Only light rows are touched; other rows keep their columns.
					if (((String)IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
						// The null checks cover an absent table or row. normalize() fills every
						// row of slot 2, so on its results the else branch runs.
						if (processHdrs == null) {
							if ((boolean)IntegrationController.frameRows[i][0] == true) IntegrationController.frameRows[i][7] = "normalization failed";
							else IntegrationController.frameRows[i][7] = "not selected";
						} else if (processHdrs[i] == null) {
							if ((boolean)IntegrationController.frameRows[i][0] == true) IntegrationController.frameRows[i][7] = "normalization failed";
							else IntegrationController.frameRows[i][7] = "not selected";
						} else {
							// stats2 is the per-band location and stats3 the per-band scale.
							stats2 = (double[])processHdrs[i][0];
							stats3 = (double[])processHdrs[i][1];
							IntegrationController.frameRows[i][7] = "";
							// Each nonzero band appends '   location - scale', while a zero band
							// overwrites the whole cell. For a selected row with locations {0.1,
							// 0.0, 0.2} the cell ends as 'normalization failed' followed by the
							// third band's pair. An unanalysed row's zero-filled array gives
							// 'normalization failed' or 'not selected'.
							for (int y = 0; y < stats2.length; y++) {
								if (stats2[y] != 0.0) {
									if ((boolean)IntegrationController.frameRows[i][0] == true) {
										results = ScientificFormat.formatFixedWidth(stats2[y], 11) + " - "
											+ ScientificFormat.formatFixedWidth(stats3[y], 11);
										IntegrationController.frameRows[i][7] += "   " + results;
										results = null;
									} else IntegrationController.frameRows[i][7] = "not selected";
								} else {
									if ((boolean)IntegrationController.frameRows[i][0] == true) IntegrationController.frameRows[i][7] = "normalization failed";
									else IntegrationController.frameRows[i][7] = "not selected";
								}
							}
							results = null;
							stats2 = stats3 = null;
						}
						// A null quality entry comes from an unselected row or from one that was
						// never normalized; columns 8 and 10 then say which.
						if (calcNorms[i][0] == null) {
							if ((boolean)IntegrationController.frameRows[i][0] == true) {
								IntegrationController.frameRows[i][8] = "normalization failed";
								IntegrationController.frameRows[i][10] = "normalization failed";
							} else {
								IntegrationController.frameRows[i][8] = "not selected";
								IntegrationController.frameRows[i][10] = "not selected";
							}
						} else {
							// Quality entry slots read here: 0 is the quality score, 3 the
							// per-band SNR and 4 the per-band noise.
							pHdrs = (Object[])calcNorms[i][0];
							stats2 = (double[])pHdrs[3];
							stats3 = (double[])pHdrs[4];
							IntegrationController.frameRows[i][8] = "";
							// Column 8 lists '   SNR - noise' for each band, with the same
							// overwrite on a zero SNR as in column 7.
							for (int y = 0; y < stats2.length; y++) {
								if (stats2[y] != 0.0) {
									IntegrationController.frameRows[i][8] += "   " + ScientificFormat.formatFixedWidth(stats2[y], 11) + " - "
										+ ScientificFormat.formatFixedWidth(stats3[y], 11);
								} else {
									if ((boolean)IntegrationController.frameRows[i][0] == true) IntegrationController.frameRows[i][8] = "normalization failed";
									else IntegrationController.frameRows[i][8] = "not selected";
								}
							}
							stats2 = stats3 = null;
							// The boxed Double quality is unboxed. Zero is reported as failed or
							// not selected; any other value is formatted with numberFormat.
							sumCorrelation = (double)pHdrs[0];
							if (sumCorrelation != 0.0) IntegrationController.frameRows[i][10]
								= AstroPixelProcessor.numberFormat.format(sumCorrelation);
							else {
								if ((boolean)IntegrationController.frameRows[i][0] == true) IntegrationController.frameRows[i][10] = "normalization failed";
								else IntegrationController.frameRows[i][10] = "not selected";
							}
							tmpProcessHdrs = null;
						}
					}
				}
				results = null;
				stats2 = stats3 = null;
			} else {
				// Verbose shortcut: columns 7 and 8 of every light row read 'normalization
				// disabled', and column 10 is left as it was.
				for (int i = 0; i < IntegrationController.frameRows.length; i++) {
					if (((String)IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
						IntegrationController.frameRows[i][7] = "normalization disabled";
						IntegrationController.frameRows[i][8] = "normalization disabled";
					}
				}
			}
			// Printed after either branch completes without an exception.
			ConsolePanel.writeLine("5) NORMALIZE: received normalization parameters successfully");
		} catch (InterruptedException ie) {
			ConsolePanel.writeLine("5) NORMALIZE: was interrupted...");
			// Each failure path sets NormalizationState.resetFlag and appends the step name to the
			// log; an ExecutionException also shows the worker error dialog.
			NormalizationState.resetFlag = true;
			IntegrationController.appendLog(new String("5) NORMALIZE"));
		} catch (ExecutionException ee) {
			ConsolePanel.writeLine("5) NORMALIZE: encountered an execution exception...");
			NormalizationState.resetFlag = true;
			WorkerErrorDialog.showWorkerError(ee, new String("NormalizationActionListener"));
			IntegrationController.appendLog(new String("5) NORMALIZE"));
		} catch (CancellationException ce) {
			ConsolePanel.writeLine("5) NORMALIZE: was cancelled...");
			NormalizationState.resetFlag = true;
			IntegrationController.appendLog(new String("5) NORMALIZE"));
		}	
		// Reached on every outcome, including the caught exceptions.
		AlignAndResampleTask.cachedComposition = null;
		// A frame-details refresh is queued on singleTaskPool with owner.pipelineOk, registered as
		// its own listener like the calibration workers.
		FrameDetailsUpdater detailsUpdater
			= new FrameDetailsUpdater(false, null, null, owner.pipelineOk, false, false, true, null, null);
		detailsUpdater.addPropertyChangeListener(detailsUpdater);
		IntegrationController.singleTaskPool.submit(detailsUpdater);
		// The light matrix and offsets that were passed to every loader are released before the gc
		// request.
		owner.lightMatrix = null;
		owner.lightOffsets = null;
		// System.gc() is only a request to the JVM to collect garbage.
		System.gc();
		// The dialog is disposed and the field set to null, so nothing may use
		// owner.progressDialog after this task.
		owner.progressDialog.dispose();
		owner.progressDialog = null;
		// Hands control to the next processing step with a finish label. pendingSaveFlag is set
		// right after, on success and failure alike.
		IntegrationController.startProcessing(new String("5) NORMALIZE: finished"));
		NormalizationState.pendingSaveFlag = true;
	}
	
	/**
	 * Runs the normalization in the background and returns its results.
	 * 
	 * @return the normalization results produced by {@code normalize()}
	 */
	@Override protected Object[] doInBackground() {
		// Runs on a SwingWorker thread. done() receives a null return from an early stop through
		// get(), unless this worker was cancelled, in which case get() throws
		// CancellationException instead.
		return normalize();
	}
}
