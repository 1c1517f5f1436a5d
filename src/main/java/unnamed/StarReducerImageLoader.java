/*
 * Runs the star reducer pipeline off the event thread in three stages. The first stage loads the
 * image into the window's viewerImages and shows it. The second builds mWndw.starAnalysis through
 * a chain of pool workers: star map, star identification, position probing, luminosity profile and
 * Gaussian fit. The third runs StarReducerWorker on a clone of the image. The StarReducerWindow
 * fields viewerImages, starAnalysis, analysisReady and reducing carry state between runs, so each
 * run skips stages that an earlier run finished. A run that loads the image returns right after
 * showing it, so analysis and reduction happen on a later run. The constructor locks the window's
 * controls and done() unlocks them, storing the result in reducedImages.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * StarReducerImageLoader: background worker of the star reducer tool.
 * Loads the image, analyses its stars and reduces or removes them.
 */

class StarReducerImageLoader extends SwingWorker implements PropertyChangeListener {

    /**
     * Picks the image source in processImage: a file when only this is set, a clone of viewerData
     * when only that is set; done() clears both.
     */
    private File inputFile;
    /**
     * When set without inputFile, element 0 must be a String, which is written to the log area
     * before the rest is cloned.
     */
    private Object[] viewerData;
    /**
     * When true, the reduced images are shown in the viewer before they are returned; they are
     * returned either way.
     */
    private boolean displayResult;
    /**
     * This value and the four settings below are handed unchanged to StarReducerWorker in the
     * third stage.
     */
    private boolean keepBackground;
    private float correctionRadius;
    float haloCorrection;
    private float starSizePercent;
    private float peakIntensityPercent;
    /**
     * Used twice: by CreateInitialStarMapWorker when the star map is built, and by
     * StarReducerWorker.
     */
    private int noiseKappa;
    /**
     * True from the start of processImage until done() runs.
     */
    boolean running=false;
    /**
     * Shared window whose fields hold the images, the analysis and the flags that decide which
     * stages a run performs, so they outlive this worker.
     */
    final StarReducerWindow mWndw;

    /**
     * Constructor.
     *
     * @param mWnd reference to the star reducer window
     * @param loadImageFile image lights filepath
     * @param viewerData image viewer data
     * @param displayReducedImages display reduced image or not
     * @param keepBackground starless image or not (StarReducerWorker starless)
     * @param correctionRadius correction radius
     * @param haloCorrection star halo correction
     * @param starSizePercent star size %
     * @param peakIntensityPercent peak intensity %
     * @param noiseKappa noise threshold K (star map scale factor and StarReducerWorker kappa)
     */
    StarReducerImageLoader(StarReducerWindow mWnd,File loadImageFile, Object[] viewerData, boolean displayReducedImages, boolean keepBackground, float correctionRadius, float haloCorrection, float starSizePercent, float peakIntensityPercent, int noiseKappa){
        // Only stores the settings and locks the GUI; nothing is loaded here, and the work starts
        // when the worker is executed.
        super();
        this.mWndw=mWnd;
        this.inputFile=loadImageFile;
        this.viewerData=viewerData;
        this.displayResult=displayReducedImages;
        this.keepBackground=keepBackground;
        this.correctionRadius=correctionRadius;
        this.haloCorrection=haloCorrection;
        this.starSizePercent=starSizePercent;
        this.peakIntensityPercent=peakIntensityPercent;
        this.noiseKappa=noiseKappa;

        PreviewFilterWorker.refreshViewer(false);

        // Every control that could start another run or change a setting is disabled and cancel
        // becomes the only action; done() re-enables them, but enables save and show only when a
        // result exists.
        mWnd.statusLabel.setText("calculating...");
        mWnd.showToggleButton.setEnabled(false);
        mWnd.saveButton.setEnabled(false);
        mWnd.calculateButton.setEnabled(false);
        mWnd.previewButton.setEnabled(false);
        mWnd.correctionRadiusSlider.setEnabled(false);
        mWnd.peakIntensitySlider.setEnabled(false);
        mWnd.starSizeSlider.setEnabled(false);
        mWnd.thresholdSlider.setEnabled(false);
        mWnd.keepBackgroundBox.setEnabled(false);
        mWnd.starHaloSlider.setEnabled(false);
        mWnd.cancelButton.setEnabled(true);

    } // end of constructor

    /**
     * Listens to the progress property of this worker and updates progress bar accordingly.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        // check all the state properties
        if ("progress" == event.getPropertyName()) {

            // SwingWorker fires a "progress" event with Integer values whenever setProgress
            // changes the value, so this is always 0 to 100 here, and the bar mirrors the numbers
            // set in processImage.
            int per = ((Integer) event.getNewValue());

            mWndw.progressBar.setValue(per);

        } // end if
    } // end of propertyChange

    /**
     * This does all the work.
     *
     * @return array with image data
     */
    protected Object[] processImage() {

        // Holds whichever image array a stage produces; stays null when loading fails or the run
        // is cancelled.
        Object[] images=null;

        running = true;

        // The progress scale depends on mWndw.reducing: when true the stages step through 5, 10,
        // 15 ... 45; when false the value stays at 1 until the reduction stage, which uses 5 and
        // 10.
        setProgress(Math.min(1, 100));
        ConsolePanel.writeLine("STAR REDUCER image loader: starting...");

        // Cancellation is checked between every step; returning null is enough because done() then
        // gets a CancellationException from get().
        if (isCancelled() ) {
            return null;
        }

        // The first stage runs only while the window has no images, and it always ends the run
        // with null at its end.
        if(mWndw.viewerImages==null) {

            // shall we read file or get data?
            if (inputFile != null && viewerData == null) {

                ConsolePanel.writeLine("STAR REDUCER image loader: loading file: " + inputFile.getAbsolutePath());

                // setup image loader
                double noiseLow = IntegrationController.whiteBalancePanel.redSlider.getValue() / (double) 1000;
                double noiseMedium = IntegrationController.whiteBalancePanel.greenSlider.getValue() / (double) 1000;
                double noiseHigh = IntegrationController.whiteBalancePanel.blueSlider.getValue() / (double) 1000;
                boolean autoStretch;
                if(AstroPixelProcessor.debayerCheckBox.isSelected())
                    autoStretch=true;
                else
                    autoStretch=false;
                // Copied straight from the check box state.
                boolean keepAlpha;
                if(AstroPixelProcessor.forceCfaCheckBox.isSelected())
                    keepAlpha=true;
                else
                    keepAlpha=false;

                // getItemAt returns null when the combo box has no selection (index -1), so a null
                // name can reach the loader.
                String filterName=AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
                String debayerName=AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());

                // The format string derived from the file is the loader's first argument.
                String format=ImageFormats.describeFormat(inputFile);

                // The loader's arguments are positional, so inserting or reordering any of them
                // changes its behaviour.
                GeneralImageLoader fileWorker =
                        new GeneralImageLoader(format, "linearImage",false,
                                inputFile,
                                noiseLow, noiseMedium, noiseHigh,autoStretch,filterName,debayerName,keepAlpha,false,false,null,null,
                                false,null,null,false,null,null,false,null,null,false,null,0,null,
                                AstroPixelProcessor.resampleModes[0],null,false,
                                false,false,1.0,1.0,
                                null,false, IntegrationController.noFlatBlur,null,null,
                                null,"getComposition",false,0.0,
                                null,false,null,false,
                                AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,
                                false,1.0,false,1.0,false,1.0);

                // go..
                fileWorker.execute();

                // wait until worker is done (Asynchronous so we have to wait until it returns).
                while (!fileWorker.isDone()) {

                    // in case the user clicked on the cancel button...
                    if (isCancelled()) {
                        // The loader runs as its own SwingWorker, so this thread polls it every
                        // millisecond.
                        return null;
                    }

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        // An interrupt during polling cancels the loader and ends this run.
                        fileWorker.cancel(true);
                        fileWorker = null;
                        return null;
                    }
                    // Scales loader progress into 1 to 99 while reducing: loader progress 50 gives
                    // 1 + 49 = 50, and 100 gives 99.
                    if(mWndw.reducing)
                        setProgress(Math.min((int) (1.0F + 0.98F*fileWorker.getProgress()), 100));
                    else
                        setProgress(Math.min(1, 100));
                }

                try {
                    // get() rethrows a loader failure as ExecutionException, handled below.
                    images = (Object[]) fileWorker.get();

                    // we did auto stretch -> update table
                    if(fileWorker.isDarkScalingEnabled()) {

                        // update frameTable with stretched values!
                        double[] currentCompositionCoeffs=null;
                        // When the loader reports dark scaling, the double array at index 42 is
                        // copied into column 10 of the calibrationDetails row whose file path
                        // string equals the loader's frame file. Only the first matching row is
                        // written; if no row matches, nothing is stored, and if the element is
                        // null, null is written.
                        if(images[42]!=null)
                            currentCompositionCoeffs=(double[])images[42];

                        // find current frame of table;
                        File curFile=fileWorker.getFrameFile();
                        int nFrames=IntegrationController.calibrationDetails.length;
                        for(int z=0;z<nFrames;z++) {
                            File frameFile=(File)IntegrationController.calibrationDetails[z][0];
                            if(curFile.toString().equals(frameFile.toString())) {
                                IntegrationController.calibrationDetails[z][10] = currentCompositionCoeffs;
                                currentCompositionCoeffs=null;
                                curFile=null;
                                break;
                            }
                            frameFile=null;
                        }
                        currentCompositionCoeffs=null;
                        curFile=null;
                    }
                } catch (InterruptedException ignore) {
                    // Every loader failure cancels this worker; the check after the block then
                    // returns null.
                    cancel(true);
                } catch (ExecutionException ignore) {
                    // Shows the loader's exception to the user before cancelling.
                    WorkerErrorDialog.showWorkerError(ignore,new String("GeneralImageLoader"));
                    cancel(true);
                } catch(java.util.concurrent.CancellationException ignore){
                    cancel(true);
                }

                fileWorker = null;

                if (isCancelled()) {
                    return null;
                }

            } else if (inputFile == null && viewerData != null) {
                // load image from current data
                ConsolePanel.writeLine("STAR REDUCER image loader: cloning image viewer data...");
                // Takes the data from the viewer instead of disk, cloning it so later stages do
                // not work on the viewer's own arrays.
                IntegrationController.logArea.setText((String)viewerData[0]);
                images = FrameCloner.cloneFrame(viewerData, false);
                if (isCancelled()) {
                    return null;
                }
            }

            // If both sources or neither were set, images is still null here, so viewerImages
            // stays null and the next run repeats this stage.
            mWndw.viewerImages=images;
            images=null;

            // filterDone is cleared before showResults and polled until it turns true, so this
            // thread waits until the viewer has finished showing the image. An interrupt only ends
            // the wait when the worker is cancelled.
            PreviewFilterWorker.filterDone=false;
            ImageLoaderTask.showResults(mWndw.viewerImages);

            while(!PreviewFilterWorker.filterDone) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    if (isCancelled()) {
                        return null;
                    }
                }
            }

            // re-register the viewer's own mouse listeners and redraw it
            if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {

                // The canvas is removed and re-added as its own mouse, motion and wheel listener
                // after the new image is shown, then redrawn. The OpenGL canvas is used only when
                // OpenGL is both available and active; otherwise the image panel gets the same
                // treatment.
                IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);

                IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
                IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);

                IntegrationController.imageCanvas.display();
            } else {
                IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);

                IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
                IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);

                IntegrationController.imagePanel.repaint();
            }

            // Loading ends the run: done() receives null, so save and show stay disabled until a
            // later run analyses and reduces.
            return null;
        } else {

            // in case the user clicked on the cancel button...
            if (isCancelled()) {
                // Reached when images were already loaded by an earlier run.
                return null;
            }

            if(mWndw.reducing)
                setProgress(Math.min(5, 100));
            else
                setProgress(Math.min(1, 100));
        }

        // SECOND RUN: create star analysis
        if(mWndw.starAnalysis==null || !mWndw.analysisReady) {

            // The second stage runs when there is no analysis yet or the last one did not finish
            // as ready; otherwise the existing analysis is reused.
            mWndw.statusLabel.setText("analysing stars...");

            // The element at index 16 of the images must be a File; its path is given to the
            // analyser.
            String filePath = ((File) mWndw.viewerImages[16]).toString();

            ConsolePanel.writeLine("STAR REDUCER image loader: starting star analysis...");

            // create new analyser
            mWndw.starAnalysis = new StarAnalyzer();
            mWndw.starAnalysis.analyseImage(mWndw.viewerImages, false, filePath,false,500,true);
            filePath = null;

            // in case the user clicked on the cancel button...
            if (isCancelled() ) {
                // On every cancel in this stage the analysis is closed and dropped, so the next
                // run rebuilds it from scratch instead of reusing a partial one.
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

            if(mWndw.reducing)
                setProgress(Math.min(10, 100));
            else
                setProgress(Math.min(1, 100));

            // compute Luminosity image of rgb image.
            mWndw.starAnalysis.computeLuminosity();

            // in case the user clicked on the cancel button...
            if (isCancelled()) {
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

            // CREATE STAR MAP COPY IN STARANALYSER

            // create star map copy
            ConsolePanel.writeLine("STAR REDUCER image loader: creating star map...");
            // The star map worker is built with the current noiseKappa; an analysis reused from an
            // earlier run keeps the map made with that run's value.
            mWndw.starAnalysis.starMapTask = new CreateInitialStarMapWorker(mWndw.starAnalysis, true, this.noiseKappa);

            if(mWndw.reducing)
                setProgress(Math.min(15, 100));
            else
                setProgress(Math.min(1, 100));

            // add it to worker pool
            IntegrationController.workerPool.submit(mWndw.starAnalysis.starMapTask);

            // wait until worker is done
            while (!mWndw.starAnalysis.starMapTask.isDone()) {

                // An interrupt cancels this worker, and the check just below then cancels the star
                // map task and ends the run.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    cancel(true);
                }

                // in case the user clicked on the cancel button...
                if (isCancelled()) {
                    mWndw.starAnalysis.starMapTask.cancel(true);
                    mWndw.starAnalysis.close();
                    mWndw.starAnalysis = null;
                    return null;
                }
            }

            // get errors if we had any
            try {
                // The result is discarded; get() is called only to surface an exception thrown
                // inside the task.
                mWndw.starAnalysis.starMapTask.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException ignore) {
                WorkerErrorDialog.showWorkerError(ignore,new String("starAnalysis.createInitialStarMapWorker"));
                cancel(true);
            } catch(java.util.concurrent.CancellationException ignore){
                cancel(true);
            }

            // release worker
            mWndw.starAnalysis.starMapTask = null;

            // in case the user clicked on the cancel button...
            if (isCancelled()) {
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

            // get star list from starMap copy
            ConsolePanel.writeLine("STAR REDUCER image loader: identifying stars...");
            // Stars are identified from the star map made by the previous task, so the map task
            // must finish first.
            mWndw.starAnalysis.starListTask = new IdentifyStarsWorker(mWndw.starAnalysis);

            if(mWndw.reducing)
                setProgress(Math.min(20, 100));
            else
                setProgress(Math.min(1, 100));

            // add it to worker pool
            IntegrationController.workerPool.submit(mWndw.starAnalysis.starListTask);

            // Defaults to false, so a failed or cancelled identification skips the rest of the
            // analysis.
            boolean starsFound;

            // wait until worker is done
            while (!mWndw.starAnalysis.starListTask.isDone()) {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    cancel(true);
                }

                // in case the user clicked on the cancel button...
                if (isCancelled()) {
                    mWndw.starAnalysis.starListTask.cancel(true);
                    mWndw.starAnalysis.close();
                    mWndw.starAnalysis = null;
                    return null;
                }
            }

            starsFound = false;

            // get errors if we had any
            try {
                starsFound = mWndw.starAnalysis.starListTask.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException ignore) {
                WorkerErrorDialog.showWorkerError(ignore,new String("starAnalysis.identifyStarsWorker"));
                cancel(true);
            } catch(java.util.concurrent.CancellationException ignore){
                cancel(true);
            }

            // release worker
            mWndw.starAnalysis.starListTask = null;

            // in case the user clicked on the cancel button...
            if (isCancelled()) {
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

            // With no stars found, probing, profiles and fitting are skipped and analysisReady is
            // not touched by this stage.
            if (starsFound) {

                // probe all stars positions
                ConsolePanel.writeLine("STAR REDUCER image loader: probing star positions...");
                // Positions are probed only after identification has produced the star list.
                mWndw.starAnalysis.probePositionsTask = new ProbingStarPositionsWorker(mWndw.starAnalysis);

                if(mWndw.reducing)
                    setProgress(Math.min(25, 100));
                else
                    setProgress(Math.min(1, 100));

                // add to worker pool
                IntegrationController.workerPool.submit(mWndw.starAnalysis.probePositionsTask);

                // wait for worker to finish
                while (!mWndw.starAnalysis.probePositionsTask.isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    }

                    // in case the user clicked on the cancel button...
                    if (isCancelled()) {
                        mWndw.starAnalysis.probePositionsTask.cancel(true);
                        mWndw.starAnalysis.close();
                        mWndw.starAnalysis = null;
                        return null;
                    }
                }

                // if we had any errors, show them
                try {
                    // Called only so a failure inside the probing task is reported.
                    mWndw.starAnalysis.probePositionsTask.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException ignore) {
                    WorkerErrorDialog.showWorkerError(ignore,new String("starAnalysis.ProbingStarPositionsWorker"));
                    cancel(true);
                } catch(java.util.concurrent.CancellationException ignore){
                    cancel(true);
                }

                // release worker
                mWndw.starAnalysis.probePositionsTask = null;

                // in case the user clicked on the cancel button...
                if (isCancelled()) {
                    mWndw.starAnalysis.close();
                    mWndw.starAnalysis = null;
                    return null;
                }

                // get star FWHM data
                ConsolePanel.writeLine("STAR REDUCER image loader: getting FWHM estimates...");
                // start worker and add it to pool
                mWndw.starAnalysis.luminosityProfileTask = new StarLuminosityProfileWorker(mWndw.starAnalysis, null);

                if(mWndw.reducing)
                    setProgress(Math.min(30, 100));
                else
                    setProgress(Math.min(1, 100));

                IntegrationController.workerPool.submit(mWndw.starAnalysis.luminosityProfileTask);

                // wait until worker is done
                while (!mWndw.starAnalysis.luminosityProfileTask.isDone()) {

                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    }

                    // in case the user clicked on the cancel button...
                    if (isCancelled()) {
                        mWndw.starAnalysis.luminosityProfileTask.cancel(true);
                        mWndw.starAnalysis.close();
                        mWndw.starAnalysis = null;
                        return null;
                    }
                }

                // Cleared before get() so a failed profile task leaves the analysis not ready,
                // which also skips the Gaussian fit below.
                mWndw.analysisReady=false;

                // show errors if we had any.
                try {
                    // The profile task returns a Boolean that becomes the readiness flag.
                    mWndw.analysisReady = (Boolean)mWndw.starAnalysis.luminosityProfileTask.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException ignore) {
                    WorkerErrorDialog.showWorkerError(ignore,new String("starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
                    cancel(true);
                } catch(java.util.concurrent.CancellationException ignore){
                    cancel(true);
                }

                // release worker
                mWndw.starAnalysis.luminosityProfileTask = null;

                // in case the user clicked on the cancel button...
                if (isCancelled()) {
                    mWndw.starAnalysis.close();
                    mWndw.starAnalysis = null;
                    return null;
                }

                // START STAR DETAILS WORKER
                if(mWndw.analysisReady) {

                    if(mWndw.reducing)
                        setProgress(Math.min(35, 100));
                    else
                        setProgress(Math.min(1, 100));

                    // The fit runs only when the profile task reported success.
                    mWndw.starAnalysis.gaussianFitTask = new StarAnalyser(mWndw.starAnalysis, false, true);

                    // add it to worker pool
                    IntegrationController.workerPool.submit(mWndw.starAnalysis.gaussianFitTask);

                    // wait until worker is done
                    while (!mWndw.starAnalysis.gaussianFitTask.isDone()) {

                        // This wait does not check isCancelled; an interrupt cancels the fit task
                        // itself, and get() then throws CancellationException, which cancels this
                        // worker.
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ignore) {
                            mWndw.starAnalysis.gaussianFitTask.cancel(true);
                        }
                    }

                    // get errors if we had any
                    try {
                        // The fit's Boolean result replaces the flag, so the third stage runs only
                        // when both the profile task and the fit succeed.
                        mWndw.analysisReady = (Boolean) mWndw.starAnalysis.gaussianFitTask.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException ignore) {
                        WorkerErrorDialog.showWorkerError(ignore, new String("starAnalysis.starDetailsWorker"));
                        cancel(true);
                    } catch (java.util.concurrent.CancellationException ignore) {
                        cancel(true);
                    }

                    // release worker
                    mWndw.starAnalysis.gaussianFitTask = null;
                }

            } // end if starsFound

            // in case the user clicked on the cancel button...
            if (isCancelled()) {
                // One last cancel check before the third stage relies on the analysis.
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

        } // end if starAnalysis null

        // THIRD RUN: REDUCE STARS
        if(mWndw.starAnalysis.getStarList()==null) {
            // With no star list, the loaded image is shown again and returned unreduced. done()
            // then stores it as reducedImages and enables save and show. done() keeps this exact
            // status text, so both strings must match.
            ConsolePanel.writeLine("STAR REDUCER TOOL: please lower the noise threshold value, with this threshold we detect no stars... data might be non-linear?");
            mWndw.statusLabel.setText("lower noise threshold!!!");
            PreviewFilterWorker.filterDone = false;
            ImageLoaderTask.showResults(mWndw.viewerImages);

            while (!PreviewFilterWorker.filterDone) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            System.out.println("YEP");
            // Returns the window's own image array, not a copy.
            return mWndw.viewerImages;
        }

        // The third stage needs a ready analysis; otherwise the else branch drops the analysis so
        // the next run rebuilds it.
        if(mWndw.analysisReady) {

            // Status text set here is replaced during the wait below by the reducer task's own
            // status.
            mWndw.statusLabel.setText("starting reducer/remover");

            // in case the user clicked on the cancel button...
            if (isCancelled()) {
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

            if(mWndw.reducing)
                setProgress(Math.min(40, 100));
            else
                setProgress(Math.min(5, 100));

            // create copy to have a backup
            ConsolePanel.writeLine("STAR REDUCER image loader: creating clone for reducer...");
            // The reducer receives a clone, so mWndw.viewerImages itself is never passed to
            // StarReducerWorker.
            Object[] cloneImages = FrameCloner.cloneFrame(mWndw.viewerImages, false);

            // start reducer remover worker
            ConsolePanel.writeLine("STAR REDUCER image loader: reducing/removing stars...");

            if(mWndw.reducing)
                setProgress(Math.min(45, 100));
            else
                setProgress(Math.min(10, 100));

            // The settings captured by the constructor are used here; the sliders cannot change
            // them while this worker runs because the constructor disabled them.
            mWndw.starAnalysis.reducerTask = new StarReducerWorker(mWndw.starAnalysis, cloneImages, keepBackground, correctionRadius, haloCorrection, starSizePercent, peakIntensityPercent,noiseKappa);
            cloneImages = null;

            // add to worker pool
            IntegrationController.workerPool.submit(mWndw.starAnalysis.reducerTask);

            // wait until worker is done
            while (!mWndw.starAnalysis.reducerTask.isDone()) {

                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    cancel(true);
                }

                // in case the user clicked on the cancel button...
                if (isCancelled()) {
                    mWndw.starAnalysis.reducerTask.cancel(true);
                    mWndw.starAnalysis.close();
                    mWndw.starAnalysis = null;
                    return null;
                }

                // Maps reducer progress onto the remaining range: at reducer progress 60, reducing
                // gives 50 + 29.4 = 79 and otherwise 10 + 53.4 = 63; the minimum caps the value at
                // 100.
                if(mWndw.reducing)
                    setProgress(Math.min((int) (50.0+0.49*mWndw.starAnalysis.reducerTask.getProgress()), 100));
                else
                    setProgress(Math.min((int) (10.0+0.89*mWndw.starAnalysis.reducerTask.getProgress()), 100));

                // Status text must be set on the event thread, so each poll queues a
                // ReducerStatusUpdater that copies the reducer task's status into the label.
                SwingUtilities.invokeLater(new ReducerStatusUpdater(this));
            }

            // get errors if we had any and get new image
            try {
                // The reducer's result array is what this run returns.
                images = (Object[]) mWndw.starAnalysis.reducerTask.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException ignore) {
                WorkerErrorDialog.showWorkerError(ignore, new String("starAnalysis.CreateStarLessImageObject"));
                cancel(true);
            } catch (java.util.concurrent.CancellationException ignore) {
                cancel(true);
            }

            // release worker
            mWndw.starAnalysis.reducerTask = null;

            // A failed reducer has cancelled this worker above, so the analysis is dropped and
            // null returned.
            if (isCancelled()) {
                mWndw.starAnalysis.close();
                mWndw.starAnalysis = null;
                return null;
            }

            // finished!
            setProgress(Math.min(100, 100));

            // After a successful reduction, later runs use the flat progress scale, holding at 1
            // and stepping to 5 and 10 in the reduction stage.
            mWndw.reducing=false;

            // Display waits for filterDone in the same way as the first stage before
            // re-registering the viewer listeners.
            if (displayResult) {

                // display resulting image.
                PreviewFilterWorker.filterDone = false;
                // The reduced images, not the originals, go to the viewer here.
                ImageLoaderTask.showResults(images);

                while (!PreviewFilterWorker.filterDone) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (isCancelled()) {
                            return null;
                        }
                    }
                }

                // re-register the viewer's own mouse listeners and redraw it
                if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {

                    IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
                    IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
                    IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);

                    IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
                    IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
                    IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);

                    IntegrationController.imageCanvas.display();
                } else {
                    IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
                    IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
                    IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);

                    IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
                    IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
                    IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);

                    IntegrationController.imagePanel.repaint();
                }
                // Repeats the flag reset of the success path before returning the displayed
                // result.
                mWndw.reducing=false;

                return images;
            } else {

                // Without display the result is returned directly for done() to store.
                mWndw.reducing=false;
                return images;
            }
        } else {
            // Reached when analysis finished without being ready: the analysis is closed and
            // dropped and reducing is set, so the next run rebuilds it and uses the stepped
            // progress scale; done() receives null.
            mWndw.reducing=true;
            mWndw.starAnalysis.close();
            mWndw.starAnalysis=null;
            setProgress(Math.min(100, 100));
            return null;
        }
    } // end of processImage

    /**
     * Overrides method from SwingWorker
     *
     * @return Object[] array
     */
    @Override
    protected Object doInBackground() {
        // The result is picked up by done() through get().
        return processImage();
    } // end of doInBackground

    /**
     * Overrides method from SwingWorker.
     */
    @Override
    public void done() {

        // receive results from doInBackground() method
        try {

            // get() returns what processImage returned, so a null from any early exit leaves save
            // and show disabled.
            mWndw.reducedImages = (Object[]) get();

            // check validity
            if (mWndw.reducedImages != null) {
                mWndw.saveButton.setEnabled(true);
                mWndw.showToggleButton.setEnabled(true);
            } // end if images variable not null
        } catch (InterruptedException e) {
            // Each failure path clears the stored result and keeps save and show disabled.
            mWndw.reducedImages = null;
            mWndw.saveButton.setEnabled(false);
            mWndw.showToggleButton.setEnabled(false);
        } catch (ExecutionException e) {
            // An exception thrown by processImage itself is reported here.
            WorkerErrorDialog.showWorkerError(e,new String("StarReducerImageLoader"));
            mWndw.reducedImages = null;
            mWndw.saveButton.setEnabled(false);
            mWndw.showToggleButton.setEnabled(false);
        } catch (java.util.concurrent.CancellationException e){
            // we get here if user clicks cancel.
            mWndw.reducedImages = null;
            mWndw.saveButton.setEnabled(false);
            mWndw.showToggleButton.setEnabled(false);
        }

        // unset references
        this.inputFile = null;
        // Clears the image-source references at the end of every run.
        this.viewerData = null;

        // Cleared here rather than in processImage so it stays true until the GUI has been
        // restored.
        running = false;

        // enable relevant GUI components again
        mWndw.showToggleButton.setText("show original/reduced");
        // The toggle is reset to selected each time a run ends.
        mWndw.showToggleButton.setSelected(true);

        mWndw.correctionRadiusSlider.setEnabled(true);
        mWndw.peakIntensitySlider.setEnabled(true);
        mWndw.starSizeSlider.setEnabled(true);
        mWndw.thresholdSlider.setEnabled(true);
        mWndw.keepBackgroundBox.setEnabled(true);
        mWndw.starHaloSlider.setEnabled(true);


        // give message to user.
        if(!mWndw.statusLabel.getText().equals("lower noise threshold!!!"))
            mWndw.statusLabel.setText("click on calculate");

        // These controls are re-enabled on every outcome, including cancellation and failure,
        // undoing the constructor.
        mWndw.calculateButton.setEnabled(true);
        mWndw.previewButton.setEnabled(true);
        mWndw.cancelButton.setEnabled(false);

        // Resets the bar after any outcome so the next run starts from zero.
        mWndw.progressBar.setValue(0);
    } // end of done
} // end of class StarReducerImageLoader
