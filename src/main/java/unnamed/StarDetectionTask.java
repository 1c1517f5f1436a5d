/*
 * Runs single-frame star detection as a SwingWorker: doInBackground calls detectStars, which
 * builds a StarAnalyzer and drives it through a fixed chain of sub-workers on
 * IntegrationController.executor. It polls each one until done, checking interrupt and cancel
 * between steps while raising progress from 1 to 100. Each later stage runs only while the boolean
 * result of the one before stays true, and failures end in a warning dialog. A successful run
 * loads the star map into the active viewer and returns the charts and report, which done() lays
 * out in the preview panel. propertyChange mirrors progress into the shared progress bar when this
 * task is registered as a listener.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Background worker for star detection and analysis.
 * <p>
 * Runs the detection steps of {@link StarAnalyzer} one after another on the
 * shared executor, shows the resulting star map in the image viewer and,
 * in {@link #done()}, puts the report and the two charts into the preview
 * panel.
 * </p>
 */
public class StarDetectionTask extends SwingWorker implements PropertyChangeListener {

    /**
     * Constructor inputs passed on to StarAnalyzer.analyseImage; enabled also decides whether
     * detection runs at all, since detectStars does the work only when it is false.
     */
    private Object[] imageData;
    private boolean enabled;
    private String label;
    private boolean limitStars;
    private int maxStars;

    public StarDetectionTask(Object[] imageData, boolean enabled, String label, boolean limitStars, int maxStars) {
        super();
        this.imageData = imageData;
        this.enabled = enabled;
        this.label = label;
        this.limitStars = limitStars;
        this.maxStars = maxStars;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reference comparison with the literal; it matches when the event name is the same
        // interned string instance.
        if ("progress" == evt.getPropertyName()) {
            // The new value is the 0 to 100 figure given to setProgress, boxed as an Integer.
            int progress = (Integer) evt.getNewValue();
            IntegrationController.progressBar.setValue(progress);
        }
    }

    // -------------------------------------------------------------------------
    // Background work
    // -------------------------------------------------------------------------

    /**
     * Runs the star-detection steps as a {@link SwingWorker} background task.
     * Nothing is done when {@code enabled} is set.
     * <p>
     * Results are published via {@link #done()}.  Cooperatively cancels
     * on thread interrupt or {@code isCancelled()}.
     * </p>
     *
     * @return the chart results, or {@code null} on cancel, skip or failed detection
     */
    public Object[] detectStars() {
        // Thread.interrupted() clears the flag as it tests it, so each check consumes a pending
        // interrupt and later checks see only interrupts raised afterwards.
        if (Thread.interrupted()) {
            return null;
        }
        // Progress rises through fixed steps 1, 5, 15, 20, 22, 25, 35, 45, 65, 80, 87, 90, 100;
        // SwingWorker delivers these as progress events on the event thread.
        setProgress(1);

        // Stays null unless the chain succeeds through buildCharts, so the skip, cancel and
        // failure paths all return null.
        Object[]     results           = null;

        if (Thread.interrupted()) {
            return null;
        }
        setProgress(5);
        // Detection runs only when enabled is false; with enabled true the method returns null
        // after reaching progress 5.
        if (!enabled) {
            if (isCancelled()) {
                return null;
            }
            StarAnalyzer starAnalyzer      = new StarAnalyzer();

            // this.enabled is always false at this point.
            starAnalyzer.analyseImage(imageData, this.enabled, label, limitStars, maxStars, false);

            if (Thread.interrupted()) {
                starAnalyzer.close();
                starAnalyzer = null;
                return null;
            }
            setProgress(15);
            starAnalyzer.computeLuminosity();

            if (Thread.interrupted()) {
                starAnalyzer.close();
                starAnalyzer = null;
                return null;
            }
            setProgress(20);
            // The task is kept on the analyzer so the polling loop below can cancel it; this
            // thread only waits for it.
            starAnalyzer.starMapTask = new CreateInitialStarMapWorker(starAnalyzer, false, 3.0f);
            IntegrationController.executor.submit(starAnalyzer.starMapTask);

            // Polls every millisecond instead of blocking in get(), so a cancel of this worker
            // reaches the sub-task within about a millisecond; an interrupt during sleep becomes
            // cancel(true), which makes isCancelled() true and ends the loop at the next check.
            while (!starAnalyzer.starMapTask.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    starAnalyzer.starMapTask.cancel(true);
                    starAnalyzer.close();
                    starAnalyzer           = null;
                    return null;
                }
            }
            // The task is done, so get() only returns or throws; cancel(true) in any catch
            // interrupts the thread running this worker, which is this thread, so the interrupt
            // check after the catches returns null. An ExecutionException also shows an error
            // dialog first.
            try {
                starAnalyzer.starMapTask.get();
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            // Cleared once finished so the analyzer stops holding the completed future.
            starAnalyzer.starMapTask = null;

            if (Thread.interrupted()) {
                starAnalyzer.close();
                starAnalyzer           = null;
                return null;
            }
            setProgress(22);
            // Star identification needs the initial map; its boolean answer gates every later
            // stage.
            starAnalyzer.starListTask = new IdentifyStarsWorker(starAnalyzer);
            IntegrationController.executor.submit(starAnalyzer.starListTask);

            while (!starAnalyzer.starListTask.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    cancel(true);
                }
                if (isCancelled()) {
                    starAnalyzer.starListTask.cancel(true);
                    starAnalyzer.close();
                    starAnalyzer           = null;
                    return null;
                }
            }

            // Starts false so a failed get() leaves false; the cancel(true) in each catch also
            // sets the interrupt that the next check acts on.
            boolean result = false;
            try {
                result = (boolean) starAnalyzer.starListTask.get();
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
                cancel(true);
            } catch (CancellationException e) {
                cancel(true);
            }
            starAnalyzer.starListTask = null;

            if (Thread.interrupted()) {
                starAnalyzer.close();
                starAnalyzer           = null;
                return null;
            }
            setProgress(25);
            // With result false after identification, probing, fitting and refinement are all
            // skipped and the else branch below reports that initial detection failed.
            if (result) {
                // The probing task's return value is ignored; only the luminosity profile result
                // assigned below decides whether fitting follows.
                starAnalyzer.probePositionsTask = new ProbingStarPositionsWorker(starAnalyzer);
                IntegrationController.executor.submit(starAnalyzer.probePositionsTask);

                while (!starAnalyzer.probePositionsTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        starAnalyzer.probePositionsTask.cancel(true);
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                }
                try {
                    starAnalyzer.probePositionsTask.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.ProbingStarPositionsWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                starAnalyzer.probePositionsTask = null;

                if (Thread.interrupted()) {
                    starAnalyzer.close();
                    starAnalyzer           = null;
                    return null;
                }

                setProgress(35);
                starAnalyzer.luminosityProfileTask = new StarLuminosityProfileWorker(starAnalyzer, null);
                IntegrationController.executor.submit(starAnalyzer.luminosityProfileTask);

                while (!starAnalyzer.luminosityProfileTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        starAnalyzer.luminosityProfileTask.cancel(true);
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                }

                // Reset so a failed get() leaves false instead of the true from identification.
                result = false;
                try {
                    result = (boolean) starAnalyzer.luminosityProfileTask.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.StarLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                starAnalyzer.luminosityProfileTask = null;

                if (Thread.interrupted()) {
                    starAnalyzer.close();
                    starAnalyzer           = null;
                    return null;
                }
            }
            // Covers the path where result was false and the block above was skipped.
            if (Thread.interrupted()) {
                starAnalyzer.close();
                starAnalyzer           = null;
                return null;
            }
            setProgress(45);
            // Fitting runs only when profiling succeeded, and its own boolean decides whether
            // removal of too-close stars and refinement follow.
            if (result) {
                starAnalyzer.gaussianFitTask = new StarAnalyser(starAnalyzer, true, false);
                IntegrationController.executor.submit(starAnalyzer.gaussianFitTask);

                while (!starAnalyzer.gaussianFitTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        starAnalyzer.gaussianFitTask.cancel(true);
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                }

                // Reset for the same reason as before profiling: a failed get() must leave false.
                result = false;
                try {
                    result = (boolean) starAnalyzer.gaussianFitTask.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                starAnalyzer.gaussianFitTask = null;
            }
            // result is false here when identification, profiling or fitting failed; all three end
            // in the same 'Initial star detection failed' dialog.
            if (result) {
                // Runs on the executor like the earlier steps; its return value is ignored and
                // only an exception interrupts the chain.
                starAnalyzer.removeTooCloseTask = new RemoveTooCloseStarsWorker(starAnalyzer);
                IntegrationController.executor.submit(starAnalyzer.removeTooCloseTask);

                while (!starAnalyzer.removeTooCloseTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        starAnalyzer.removeTooCloseTask.cancel(true);
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                }
                try {
                    starAnalyzer.removeTooCloseTask.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
                    cancel(true);
                } catch (CancellationException e) {
                    cancel(true);
                }
                starAnalyzer.removeTooCloseTask = null;

                if (Thread.interrupted()) {
                    starAnalyzer.close();
                    starAnalyzer           = null;
                    return null;
                }
                setProgress(65);
                // refineStarList(true) decides between producing results and the warning that no
                // intensity profile could be fitted.
                if (starAnalyzer.refineStarList(true)) {
                    if (Thread.interrupted()) {
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                    setProgress(80);
                    // The report text is shown in the log area, then cleared on the analyzer.
                    String report = starAnalyzer.getReport();
                    IntegrationController.logArea.setText(report);
                    report = null;
                    starAnalyzer.clearReport();

                    if (Thread.interrupted()) {
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                    setProgress(87);
                    // buildCharts returns the array done() reads: indices 0 and 1 as JFreeChart,
                    // index 2 as a JTextArea of star information.
                    results = starAnalyzer.buildCharts(null);

                    if (Thread.interrupted()) {
                        starAnalyzer.close();
                        starAnalyzer           = null;
                        return null;
                    }
                    setProgress(90);
                    // buildStarMap runs before close(); the array is read at index 1 for the
                    // image, 2 for an Integer passed to the viewer, and 16 for the input File.
                    Object[] viewerData      = starAnalyzer.buildStarMap();
                    starAnalyzer.close();
                    starAnalyzer             = null;

                    String inputFileNameTrim = ((File) viewerData[16]).getName().toString();
                    // Names longer than 75 characters are cut to their last 67, e.g. a
                    // 90-character name keeps indices 23 to 89, and the title becomes 'starmap-'
                    // plus that part.
                    if (inputFileNameTrim.length() > 75) inputFileNameTrim = inputFileNameTrim.substring(inputFileNameTrim.length()-67, inputFileNameTrim.length());
                    String titleName         = "starmap"+ "-" + inputFileNameTrim;

                    // The image, title and buffer data type go to the OpenGL canvas when it is
                    // active and available, otherwise to the plain image panel.
                    if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
                        IntegrationController.imageCanvas.loadImage((BufferedImage) viewerData[1], (Integer) viewerData[2], titleName,  ((BufferedImage) viewerData[1]).getRaster().getDataBuffer().getDataType(), "no");
                    } else {
                        IntegrationController.imagePanel.setImage((BufferedImage) viewerData[1], (Integer) viewerData[2], titleName,  ((BufferedImage) viewerData[1]).getRaster().getDataBuffer().getDataType(), "no");
                    }
                    // Clears the locals so this frame no longer holds the star map array.
                    viewerData               = null;
                    inputFileNameTrim        = null;
                    titleName                = null;

                    // An interrupt arriving after the viewer was loaded still discards the charts
                    // and returns null.
                    if (Thread.interrupted()) {
                        return null;
                    }
                    setProgress(100);
                    return results;
                }
                // Reached when refineStarList returns false: a warning that no star profile could
                // be fitted, then null results.
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(AstroPixelProcessor.monoFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204,255,255));
                textArea.append(System.lineSeparator());
                textArea.append("Couldn't fit a decent intensity profile on any star..");
                textArea.append(System.lineSeparator()+System.lineSeparator());
                textArea.append("This frame is possibly a bad frame.");
                textArea.append(System.lineSeparator()+System.lineSeparator());

                // showMessageDialog blocks until the user closes it, so the worker waits here
                // before finishing.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Star detection failed", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                textArea = null;
                starAnalyzer.close();
                starAnalyzer           = null;

                if (Thread.interrupted()) {
                    return null;
                }
                // Progress still reaches 100 on this failure path; done() then gets null and
                // leaves the preview as it was.
                setProgress(100);
            } else {
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(AstroPixelProcessor.monoFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204,255,255));
                textArea.append(System.lineSeparator());
                textArea.append("Initial star detection failed");
                textArea.append(System.lineSeparator()+System.lineSeparator());
                textArea.append("Possibly, this frame has no stars");
                textArea.append(System.lineSeparator()+System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Star detection failed", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                textArea = null;
                starAnalyzer.close();
                starAnalyzer           = null;

                if (Thread.interrupted()) {
                    return null;
                }
                setProgress(100);
            }
        }
        // Reached with null on the skip path and on both failure paths that fall through.
        return results;
    }


    /**
     * Runs on the event dispatch thread after detectStars ends. get() throws CancellationException
     * after a cancel, which is ignored, and ExecutionException when detectStars threw, which shows
     * an error dialog.
     */
    @Override
    public void done() {
        Object[] results = null;
        try {
            results = (Object[]) get();

            // Relayout happens on every completion that does not throw, including null results.
            if (AstroPixelProcessor.openGlViewerActive) ChartLayoutManager.relayout(false);
            else LayoutResizeListener.scheduleRefresh(false);

            if (results != null) {
                // Index 2 is the star information text area built by buildCharts.
                JTextArea starInfo = (JTextArea) results[2];

                // statusPanel gets a fresh GridBagLayout with the info area as its single cell at
                // 0,0; its preferred height then feeds the chart size below.
                IntegrationController.statusPanel.removeAll();
                GridBagLayout statusLayout = new GridBagLayout();
                IntegrationController.statusPanel.setLayout(statusLayout);
                GridBagConstraints statusTConstraints = new GridBagConstraints();
                statusTConstraints.gridx = 0;
                statusTConstraints.gridy = 0;
                IntegrationController.statusPanel.add(starInfo, statusTConstraints);
                IntegrationController.statusPanel.repaint();
                IntegrationController.statusPanel.updateUI();
                starInfo = null;

                // Charts are square, 50 px narrower than the preview panel and each at most half the
                // height the star report leaves (taller, GridBagLayout shrinks them to 10 x 10 px); a
                // panel under 50 px wide gives a negative size.
                int width  = Math.min(IntegrationController.previewPanel.getWidth()-50,
                        (IntegrationController.previewPanel.getHeight()-IntegrationController.statusPanel.getPreferredSize().height)/2);
                int height = width;

                // Chart 1 becomes histogramChart and chart 0 becomes bottomChart; both popup menus
                // are emptied of their entries.
                IntegrationController.histogramChart  = new ChartPanel((JFreeChart)results[1]);
                IntegrationController.histogramChart.setPreferredSize(new Dimension(width, height));
                IntegrationController.histogramChart.getPopupMenu().removeAll();

                IntegrationController.bottomChart  = new ChartPanel((JFreeChart)results[0]);
                IntegrationController.bottomChart.setPreferredSize(new Dimension(width, height));
                IntegrationController.bottomChart.getPopupMenu().removeAll();

                // Both branches rebuild the same three-row column (status, histogram chart, bottom
                // chart) and clear previewDirty; the first build also sets previewBuilt and calls
                // doLayout before validate.
                if (!IntegrationController.previewBuilt) {
                    IntegrationController.previewDirty   = false;
                    IntegrationController.previewBuilt   = true;
                    IntegrationController.previewPanel.removeAll();

                    GridBagConstraints constraints1 = new GridBagConstraints();
                    constraints1.gridx = 0;
                    constraints1.gridy = 0;
                    IntegrationController.previewPanel.add(IntegrationController.statusPanel, constraints1);

                    GridBagConstraints constraints2 = new GridBagConstraints();
                    constraints2.gridx = 0;
                    constraints2.gridy = 1;
                    IntegrationController.previewPanel.add(IntegrationController.histogramChart, constraints2);

                    GridBagConstraints constraints3 = new GridBagConstraints();
                    constraints3.gridx = 0;
                    constraints3.gridy = 2;
                    IntegrationController.previewPanel.add(IntegrationController.bottomChart, constraints3);

                    IntegrationController.previewPanel.doLayout();
                    IntegrationController.previewPanel.validate();
                    IntegrationController.previewPanel.repaint();

                } else {
                    // Layout preserved, but must remove components.
                    IntegrationController.previewDirty   = false;
                    IntegrationController.previewPanel.removeAll();

                    GridBagConstraints constraints1 = new GridBagConstraints();
                    constraints1.gridx = 0;
                    constraints1.gridy = 0;
                    IntegrationController.previewPanel.add(IntegrationController.statusPanel, constraints1);

                    GridBagConstraints constraints2 = new GridBagConstraints();
                    constraints2.gridx = 0;
                    constraints2.gridy = 1;
                    IntegrationController.previewPanel.add(IntegrationController.histogramChart, constraints2);

                    GridBagConstraints constraints3 = new GridBagConstraints();
                    constraints3.gridx = 0;
                    constraints3.gridy = 2;
                    IntegrationController.previewPanel.add(IntegrationController.bottomChart, constraints3);

                    IntegrationController.previewPanel.validate();
                    IntegrationController.previewPanel.repaint();
                }
                results        = null;
            }

        } catch (InterruptedException ignore) {

        } catch (java.util.concurrent.ExecutionException e) {
            // An ExecutionException means detectStars threw; the dialog names this result step.
            WorkerErrorDialog.showWorkerError(e, new String("ShowStarDetectionResultTask"));

        } catch (java.util.concurrent.CancellationException f) {
        }
        // Runs after every outcome, including cancel and errors, requesting collection of the
        // released images and charts.
        System.gc();
    }

    /**
     * Only delegates, so detectStars runs on the worker thread and its return value is what get()
     * yields in done().
     */
    @Override
    public Object doInBackground() {
        return detectStars();
    }
}
