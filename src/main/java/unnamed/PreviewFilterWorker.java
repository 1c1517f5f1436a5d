package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;

/**
 * A SwingWorker that is also its own PropertyChangeListener, so queueFilter can attach each new
 * worker to itself and forward its "progress" events to the shared progress bar.
 */
public class PreviewFilterWorker extends SwingWorker implements PropertyChangeListener {

    /**
     * Preset labels that runFilter parses by substring: the "NN% BG" part gives bgPercent, "N
     * sigma" gives sigmaFactor, and "2,5%" (with a decimal comma, matched literally) gives a 0.025
     * base. Only the first entry is matched as an exact string, and it turns off DDP.
     */
    private static final String[] stretchPresets = {
        "no stretch (data as is)",
        "10% BG, 5 sigma, 2,5% base",
        "10% BG, 5 sigma, 0,0% base",
        "10% BG, 3 sigma, 2,5% base",
        "10% BG, 3 sigma, 0,0% base",
        "15% BG, 5 sigma, 2,5% base",
        "15% BG, 5 sigma, 0,0% base",
        "15% BG, 3 sigma, 2,5% base",
        "15% BG, 3 sigma, 0,0% base",
        "20% BG, 5 sigma, 2,5% base",
        "20% BG, 5 sigma, 0,0% base",
        "20% BG, 3 sigma, 2,5% base",
        "20% BG, 3 sigma, 0,0% base",
        "30% BG, 2 sigma, 0,0% base"
    };
    /**
     * Preset values set at the start of each runFilter: basePercent times noiseLevel becomes the
     * pedestal, bgPercent is the background share in the stretch formula, and sigmaFactor scales
     * cachedStats[1] below cachedStats[0] to give the auto black point.
     */
    static double basePercent;
    static double bgPercent;
    static double sigmaFactor;

    /**
     * Index 7 is "15% BG, 3 sigma, 2,5% base". Each run overwrites this field with the combo's
     * current index.
     */
    static int selectedPresetIndex = 7;

    /**
     * Read on the worker thread inside runFilter, both for the preset text and for the exact "no
     * stretch (data as is)" comparisons.
     */
    public static final JComboBox stretchCombo = new JComboBox<>(stretchPresets);

    /**
     * The shared source frame. The slots used here are 0 (log text), 1 (BufferedImage), 2 (Integer
     * passed to the viewer), 16 (File), 17 and 18 (Double), 19 and 20 (String), 24 (frame-type
     * tag), 37 (double[][] table), and 43 and 44 (key and value string arrays). A run works on a
     * clone, so refilters start from the same data.
     */
    public static Object[] frame;
    /**
     * Result of AutomaticBlackPointWorker, with [0] used as the background level and [1] scaled by
     * sigmaFactor. The constructor clears it for each new frame, so the statistics are computed
     * once per frame and then reused by later refilters.
     */
    public static double[] cachedStats;
    public static File imageFile;
    public static String imageName;
    /**
     * blackPoint, whitePoint, gammaCode, stretchParam and pedestalValue are written by runFilter
     * just before the panel tasks that get this worker are queued, and they are read back when the
     * filter parameters are built.
     */
    public static double blackPoint;
    public static double whitePoint;
    /**
     * Gamma is stored as a slider code: gamma = 10^((4000 - code) / 1000) / 100. For example, code
     * 2000 gives 10^2 / 100 = 1.0.
     */
    public static int gammaCode;
    public static double stretchParam;
    public static double pedestalValue;
    /**
     * The three checkboxes are copied into stretchOn, neutralizeOn and invertOn by the
     * constructor, so a click during a run does not change that run.
     */
    public static JCheckBox stretchCheck = new JCheckBox("stretch");
    public static JCheckBox neutralizeCheck = new JCheckBox("neutralize-BG");
    public static boolean stretchDisabled = false;
    public static JCheckBox invertCheck = new JCheckBox("invert data");
    /**
     * Busy flags. queueFilter starts nothing while any of them, or previewStale, is true. Only
     * filterQueued is reset in this class, in done().
     */
    public static boolean renderBusy = false;
    public static boolean viewerReady = false;
    public static boolean saveBusy = false;
    public static boolean filterBusy = false;
    public static boolean exportBusy = false;
    public static boolean filterQueued = false;
    public static JButton saveButton = new JButton("save");
    /**
     * When true, runFilter takes the DDP branches even if auto DDP is off or the preview is not
     * stale. done() clears it only for the current run when that run was not cancelled.
     */
    static boolean modelReady = false;
    public static ActionCommandListener actionListener;
    /**
     * Per-run clone of frame. It is set to null after it is handed to a saver and again in done().
     */
    private Object[] workingFrame;
    public static final Dimension largeButtonSize = new Dimension(184, 44);
    public static final Dimension smallButtonSize = new Dimension(150, 44);
    public static final Dimension wideButtonSize = new Dimension(256, 44);
    /**
     * Stage levels used by updatePreviewModel. They are reset to 1 there, and its replay loops end
     * only when the setStage calls raise the matching level.
     */
    public static int stageOneLevel = 1;
    public static int stageTwoLevel = 1;
    public static int stageThreeLevel = 1;
    public static int stageFourLevel = 1;
    public static int stageFiveLevel = 1;
    /**
     * Set when runFilter computed a value itself rather than taking it from the panel. While any
     * of the four is set, propertyChange stops moving the progress bar, and the constructor clears
     * all four at the start of a run.
     */
    static boolean blackPointSet = false;
    static boolean whitePointSet = false;
    static boolean stretchHinted = false;
    static boolean pedestalSet = false;
    /**
     * Control panel that supplies the filter parameters. updatePreviewModel creates it lazily and
     * rebuilds it when the data scale changes, and runFilter reads it directly afterwards.
     */
    public static ControlPanel previewModel;
    static boolean autoApply = true;
    /**
     * Passed unchanged to each filter task as its overlay switch.
     */
    static boolean previewOverlay = false;
    static boolean showResult = true;
    /**
     * True from a constructor that received a new frame until done(). It is part of the auto-DDP
     * condition and it blocks queueFilter.
     */
    private static boolean previewStale = true;
    /**
     * False from construction until done() ends, so other code can tell when the last run has
     * finished.
     */
    public static boolean filterDone = false;
    /**
     * Set to the maximum pixel value of the working frame in the DDP branches and used as the full
     * scale of the stretch formula. Because it is static, a run that skips those branches keeps
     * the previous run's value.
     */
    private static double noiseLevel;
    private boolean saveResult;

    /**
     * Snapshots of the checkboxes. If the constructor returns early on cancel, they keep these
     * defaults.
     */
    private boolean stretchOn = true;
    private boolean neutralizeOn = false;
    private boolean invertOn = false;

    private int dataType;
    /**
     * Largest data value: 2^bits - 1 for integer buffers, the measured maximum for float, and -1.0
     * for any other buffer type.
     */
    private double maxValue;
    /**
     * When true, runFilter returns the finished frame through get() and does not touch the viewer.
     */
    private boolean returnFrame;

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the "progress" property is forwarded. The comparison is by reference on the
        // property name.
        if ("progress" == evt.getPropertyName()) {
            // The non-short-circuit ORs evaluate all four flags, so the bar moves only while none
            // of them is set. Once a run has computed a point or a stretch, later progress from
            // that run is not shown.
            if ((blackPointSet | whitePointSet | stretchHinted | pedestalSet) == false) {
                int progress = (Integer) evt.getNewValue();
                IntegrationController.progressBar.setValue(progress);
            }
        }
    }

    /**
     * Runs on the calling thread and can block it while a new frame is converted. A null newFrame
     * means refilter the current static frame, and saveResult with returnFrameObject chooses among
     * save, return and show.
     */
    public PreviewFilterWorker(Object[] newFrame, boolean saveResult, File imageFile, boolean returnFrameObject) {

        // Tooltips stay off for the whole run, and done() turns them back on.
        if (AstroPixelProcessor.tooltipsMode == true) {
            ToolTipManager.sharedInstance().setEnabled(false);
        }

        returnFrame = returnFrameObject;

        // Cleared so that progress forwarding works until runFilter computes new values.
        blackPointSet = false;
        whitePointSet = false;
        stretchHinted = false;
        pedestalSet = false;

        // A null file keeps the previous static imageFile and only changes the displayed name.
        if (imageFile == null) {
            imageName = "no image in image viewer";
        } else {
            PreviewFilterWorker.imageFile = imageFile;
            imageName = PreviewFilterWorker.imageFile.getName().toString();
            // Keeps the last 75 characters. For example, an 80-character name becomes substring(5,
            // 80), so the file extension stays visible.
            if (imageName.length() > 75) {
                imageName = imageName.substring(imageName.length() - 75, imageName.length());
            }
        }

        // Queued to the event thread and not awaited, so the panel set-up runs after this
        // constructor has returned when the constructor is called on that thread.
        SwingUtilities.invokeLater(new InitPreviewPanelTask(this));

        // Refilter case: the preview is marked not stale, so auto DDP runs again only when
        // modelReady is set.
        if (newFrame == null) {
            PreviewFilterWorker.previewStale = false;
            if (PreviewFilterWorker.imageFile != null && PreviewFilterWorker.frame != null) {
                ConsolePanel.writeLine("PREVIEW FILTER: refiltering: " + PreviewFilterWorker.imageFile.getName().toString());
            }
        } else {
            // New frame: marked stale so auto DDP recomputes, and cachedStats is dropped so the
            // background statistics are recomputed for the new data.
            ConsolePanel.writeLine("PREVIEW FILTER: filtering new frame:" + PreviewFilterWorker.imageFile.getName().toString());
            PreviewFilterWorker.previewStale = true;
            cachedStats = null;
            PreviewFilterWorker.frame = newFrame;
            if (PreviewFilterWorker.frame != null) {
                // The viewer layout is refreshed for the new frame before any conversion, using
                // the relayout that matches the active viewer.
                if (AstroPixelProcessor.openGlViewerActive == true) {
                    ChartLayoutManager.relayout(false);
                } else {
                    LayoutResizeListener.scheduleRefresh(false);
                }
                // Byte, ushort and short buffers are used as they are. Int, float and double
                // buffers go to the converter unless slot 24 holds frameTypes[5], whose data
                // runFilter later bounds with the slot 37 table instead.
                int bufferDataType = ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster().getDataBuffer().getDataType();
                boolean isNeedsConversion = (bufferDataType == DataBuffer.TYPE_INT) | (bufferDataType == DataBuffer.TYPE_FLOAT)
                        | (bufferDataType == DataBuffer.TYPE_DOUBLE);
                if (isNeedsConversion == true) {
                    boolean isConversionNeeded = true;
                    if (PreviewFilterWorker.frame[24] != null) {
                        if (((String) PreviewFilterWorker.frame[24]).equals(AstroPixelProcessor.frameTypes[5])) {
                            isConversionNeeded = false;
                        }
                    }
                    if (isConversionNeeded == true) {
                        if (bufferDataType == DataBuffer.TYPE_INT) {
                            ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits INTEGER data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
                        } else if (bufferDataType == DataBuffer.TYPE_FLOAT) {
                            ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits FLOAT data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
                        } else if (bufferDataType == DataBuffer.TYPE_DOUBLE) {
                            ConsolePanel.writeLine("PREVIEW FILTER: converting 64bits DOUBLE data type frame to normalised 32bits FLOAT data type frame with range [0,1]");
                        }
                        // Per its log lines, the converter produces a normalised 32-bit float
                        // frame in the range [0,1]. Its result replaces the shared frame.
                        ImageDataConverter conversionTask = new ImageDataConverter(PreviewFilterWorker.frame, 4, 1.0, true, true);
                        IntegrationController.imageConverterExecutor.submit(conversionTask);
                        // Polls every 1 ms. On cancel, the converter is cancelled, the shared
                        // frame is dropped and the constructor returns with the snapshot fields
                        // still at their defaults.
                        while (!conversionTask.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                conversionTask.cancel(true);
                                conversionTask = null;
                                PreviewFilterWorker.frame = null;
                                return;
                            }
                        }
                        // Any failure cancels this worker. The isCancelled check below then clears
                        // the shared frame so that no run uses unconverted data.
                        try {
                            PreviewFilterWorker.frame = (Object[]) conversionTask.get();
                            ConsolePanel.writeLine("PREVIEW FILTER: conversion succesfull");
                        } catch (InterruptedException ex) {
                            ConsolePanel.writeLine("PREVIEW FILTER: conversion was interrupted");
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            ConsolePanel.writeLine("PREVIEW FILTER: conversion encountered an execution exception");
                            WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectConverterWorker"));
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            ConsolePanel.writeLine("PREVIEW FILTER: conversion was cancelled");
                            this.cancel(true);
                        }
                        conversionTask = null;
                    }
                    // Catches both the failure paths above and a cancel that arrived after the
                    // polling loop.
                    if (this.isCancelled()) {
                        PreviewFilterWorker.frame = null;
                        return;
                    }
                }
            }
        }
        // These values come from the checkboxes at construction time, not when the worker later
        // runs.
        if (PreviewFilterWorker.stretchCheck.isSelected()) {
            this.stretchOn = true;
        } else {
            this.stretchOn = false;
        }
        if (PreviewFilterWorker.neutralizeCheck.isSelected()) {
            this.neutralizeOn = true;
        } else {
            this.neutralizeOn = false;
        }
        if (PreviewFilterWorker.invertCheck.isSelected()) {
            this.invertOn = true;
        } else {
            this.invertOn = false;
        }
        this.saveResult = saveResult;
        // Reset here and set again at the end of done().
        PreviewFilterWorker.filterDone = false;
    }

    /**
     * Runs on the event thread through onEventThread, before runFilter reads the panel. refMax is
     * the run's maxValue and becomes the panel's scale. When the panel exists and its scale
     * already equals refMax, nothing changes.
     */
    public void updatePreviewModel(double refMax, int dataType) {

        double newGammaCode;
        double newBlackPoint;
        double newWhitePoint;
        double newStretch;
        double newPedestal;
        double newSharpen;
        int newSaturation;
        int newThreshold;
        int newHighlight;
        int newProtect;
        double newContrast;

        // First call: the panel is built with scale refMax, gamma code 2000 (gamma 1.0), black 0,
        // white and stretch at refMax, pedestal 0, sharpen 0, saturation 15, threshold 25,
        // highlight 0, protect 50 and contrast 0, in the same argument order as the rebuild below.
        if (PreviewFilterWorker.previewModel == null) {
            stageOneLevel = 1;
            stageTwoLevel = 1;
            stageThreeLevel = 1;
            stageFourLevel = 1;
            stageFiveLevel = 1;
            previewModel = new ControlPanel(refMax, 2000.0, 0.0, refMax, refMax, 0.0, 0.0, 15, 25, 0, dataType, 50, 0.0);

            if (stageOneLevel == 1) {
                previewModel.setStageOne(true);
            }
            if (stageTwoLevel == 1) {
                previewModel.setStageTwo(true);
            }
            if (stageThreeLevel == 1) {
                previewModel.setStageThree(true);
            }
            if (stageFourLevel == 1) {
                previewModel.setStageFour(true);
            }
            if (stageFiveLevel == 1) {
                previewModel.setStageFive(true);
            }
            // The reset task is queued, not awaited, so it runs after runFilter has moved on.
            SwingUtilities.invokeLater(new ResetPreviewPanelTask(this));
        } else {
            // The scale changed, for example from 16-bit to float data, so the panel is rebuilt
            // with every data-unit value rescaled. For example, a black point of 1000 on scale
            // 65535 becomes 1000 / 65535 × 1.0 ≈ 0.01526 for refMax 1.0.
            if (previewModel.getScale() != refMax) {
                // The current stage levels are saved, because the new panel starts again from
                // level 1.
                int tempStageOneLevel = stageOneLevel;
                int tempStageTwoLevel = stageTwoLevel;
                int tempStageThreeLevel = stageThreeLevel;
                int tempStageFourLevel = stageFourLevel;
                int tempStageFiveLevel = stageFiveLevel;

                // dataType 0 is DataBuffer.TYPE_BYTE. For 8-bit data the saved levels are capped
                // at 2, so a saved level of 4 is replayed only up to 2.
                if (dataType == 0) {
                    if (tempStageOneLevel > 2) {
                        tempStageOneLevel = 2;
                    }
                    if (tempStageTwoLevel > 2) {
                        tempStageTwoLevel = 2;
                    }
                    if (tempStageThreeLevel > 2) {
                        tempStageThreeLevel = 2;
                    }
                    if (tempStageFourLevel > 2) {
                        tempStageFourLevel = 2;
                    }
                    if (tempStageFiveLevel > 2) {
                        tempStageFiveLevel = 2;
                    }
                }

                // Reset so that the replay loops below count up from the base level of the new
                // panel.
                stageOneLevel = 1;
                stageTwoLevel = 1;
                stageThreeLevel = 1;
                stageFourLevel = 1;
                stageFiveLevel = 1;

                // Each value is read from the panel's matching slider or getter; the data-unit
                // values are rescaled to refMax.
                newGammaCode = previewModel.gammaSlider.getValue();
                newBlackPoint = previewModel.getBlackPoint() / previewModel.getScale() * refMax;
                newWhitePoint = previewModel.getWhitePoint() / previewModel.getScale() * refMax;
                newStretch = previewModel.getStretch() / previewModel.getScale() * refMax;
                newPedestal = previewModel.getPedestal() / previewModel.getScale() * refMax;
                newSharpen = previewModel.sharpenSlider.getValue();
                newSaturation = previewModel.saturationSlider.getValue();
                newThreshold = previewModel.thresholdSlider.getValue();
                newHighlight = previewModel.highlightSlider.getValue();
                newProtect = previewModel.protectSlider.getValue();
                newContrast = previewModel.getFloor() / previewModel.getScale() * refMax;

                // The old panel is disposed before its replacement is created. All of its values
                // were read above.
                previewModel.dispose();
                previewModel = null;
                previewModel = new ControlPanel(refMax, newGammaCode, newBlackPoint, newWhitePoint,
                        newStretch, newPedestal, newSharpen, newSaturation,
                        newThreshold, newHighlight, dataType, newProtect, newContrast);

                // Each pass relies on setStageOne raising stageOneLevel, and only the call that
                // reaches the saved level passes true. With a saved level of 3 the calls are
                // false, then true. A saved level of 1 replays nothing. The four loops below work
                // the same way.
                boolean applyValue;
                while (stageOneLevel < tempStageOneLevel) {
                    if (stageOneLevel == tempStageOneLevel - 1) {
                        applyValue = true;
                    } else {
                        applyValue = false;
                    }
                    previewModel.setStageOne(applyValue);
                }
                while (stageTwoLevel < tempStageTwoLevel) {
                    if (stageTwoLevel == tempStageTwoLevel - 1) {
                        applyValue = true;
                    } else {
                        applyValue = false;
                    }
                    previewModel.setStageTwo(applyValue);
                }
                while (stageThreeLevel < tempStageThreeLevel) {
                    if (stageThreeLevel == tempStageThreeLevel - 1) {
                        applyValue = true;
                    } else {
                        applyValue = false;
                    }
                    previewModel.setStageThree(applyValue);
                }
                while (stageFourLevel < tempStageFourLevel) {
                    if (stageFourLevel == tempStageFourLevel - 1) {
                        applyValue = true;
                    } else {
                        applyValue = false;
                    }
                    previewModel.setStageFour(applyValue);
                }
                while (stageFiveLevel < tempStageFiveLevel) {
                    if (stageFiveLevel == tempStageFiveLevel - 1) {
                        applyValue = true;
                    } else {
                        applyValue = false;
                    }
                    previewModel.setStageFive(applyValue);
                }
                // Queued only after a rebuild, so the new panel is refreshed once all stages have
                // been replayed.
                SwingUtilities.invokeLater(new RefreshPreviewFilterTask(this));
            }
        }
    }

    /**
     * Does the whole run on the worker thread and returns null, except when returnFrame is set.
     * Progress runs from 1 at the start, to 1–12 during neutralisation, 12–19 for the statistics,
     * 20–95 in the filter, and 100 at the end.
     */
    public Object[] runFilter() {

        // No frame means no work. done() still runs and resets the flags.
        if (PreviewFilterWorker.frame == null) {
            return null;
        }

        if (this.isCancelled()) {
            return null;
        }
        setProgress(1);

        // The frame-type tag is read from the shared frame and decides the branches below. A null
        // tag takes the untagged paths.
        String tempTag = null;
        if (PreviewFilterWorker.frame[24] != null) {
            tempTag = (String) PreviewFilterWorker.frame[24];
        }
        ConsolePanel.writeLine("PREVIEW FILTER: creating clone of frame...");
        // All later steps, including the saves and the viewer hand-off, work on this clone, so the
        // shared frame keeps the unfiltered data for the next refilter.
        workingFrame = FrameCloner.cloneFrame(PreviewFilterWorker.frame, false);
        // Background neutralisation runs before both the save paths and the filter.
        if (this.neutralizeOn == true) {
            ConsolePanel.writeLine("PREVIEW FILTER: applying background neutralization to frame");
            BackgroundNeutralizer backgroundNeutralizationTask = new BackgroundNeutralizer(workingFrame);
            IntegrationController.backgroundNeutralizerExecutor.submit(backgroundNeutralizationTask);
            while (!backgroundNeutralizationTask.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (this.isCancelled() == true) {
                    backgroundNeutralizationTask.cancel(true);
                    backgroundNeutralizationTask = null;
                    return null;
                }
                // Maps the task's 0–100 progress onto 1–12. For example, 50 gives 50 × 0.11 + 1 =
                // 6.5, which becomes 6.
                setProgress((int) (backgroundNeutralizationTask.getProgress() * 0.11 + 1.0));
            }
            // A failure cancels this worker, and the check below then ends the run before anything
            // else uses the frame.
            try {
                workingFrame = (Object[]) backgroundNeutralizationTask.get();
                ConsolePanel.writeLine("PREVIEW FILTER: background neutralization successful");
            } catch (InterruptedException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: background neutralization was interrupted");
                this.cancel(true);
            } catch (ExecutionException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: background neutralization encountered an exectuion exception");
                WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
                this.cancel(true);
            } catch (CancellationException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: background neutralization was cancelled");
                this.cancel(true);
            }
            backgroundNeutralizationTask = null;
            if (this.isCancelled()) {
                return null;
            }
        }
        // Save without stretching: the neutralised clone is saved as a 32-bit float FITS file
        // named "<name>-NoSt". The run then ends without filtering or updating the viewer.
        if (this.saveResult == true && this.stretchOn == false) {
            File[] savedFile = new File[1];
            // Slot 16 holds a File when present; like in the stretched save path, a missing
            // file leaves the base name null.
            String baseName = null;
            if (workingFrame[16] != null) {
                baseName = ImageFormats.stripExtension(((File) workingFrame[16]).getName()) + "-NoSt";
            }
            // The progress steps 14, 18, 66 and 100 mark the inversion, save and update stages of
            // this path.
            setProgress(14);
            // Inversion is applied to the saved data, after neutralisation.
            if (this.invertOn == true) {
                LuminanceInverter luminanceInversionTask = new LuminanceInverter(workingFrame);
                IntegrationController.luminancePool.submit(luminanceInversionTask);
                while (!luminanceInversionTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (isCancelled()) {
                        luminanceInversionTask.cancel(true);
                        luminanceInversionTask = null;
                        return null;
                    }

                }
                try {
                    workingFrame = (Object[]) luminanceInversionTask.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("InvertLuminanceOnImageObjectWorker"));
                    this.cancel(true);
                } catch (CancellationException ex) {
                    this.cancel(true);
                }
                luminanceInversionTask = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            // Metadata for the saver comes from the frame slots. A missing exposure or air mass
            // becomes 0.0, and missing text or key arrays stay null.
            double expTime = 0.0;
            if (workingFrame[17] != null) {
                expTime = (Double) workingFrame[17];
            }
            String tag = null;
            if (workingFrame[20] != null) {
                tag = (String) workingFrame[20];
            }
            String notes = null;
            if (workingFrame[19] != null) {
                notes = (String) workingFrame[19];
            }
            double airMass = 0.0;
            if (workingFrame[18] != null) {
                airMass = (Double) workingFrame[18];
            }
            String[] keyStrings = null;
            if (workingFrame[43] != null) {
                keyStrings = (String[]) workingFrame[43];
            }
            String[] keyValues = null;
            if (workingFrame[44] != null) {
                keyValues = (String[]) workingFrame[44];
            }

            ConsolePanel.writeLine("PREVIEW FILTER: saving unstretched frame");
            setProgress(18);
            // Saves as FITS with "32 bits floats" under the previous work directory, passing the
            // clone, the metadata and the key/value arrays.
            GeneralFrameSaver generalImageObjectSaverTask = new GeneralFrameSaver(false, true, true,
                    IntegrationController.previousWorkDirectory, true, baseName, true, "FITS", true, "32 bits floats", true, 0, true, null,
                    true, 72, true, workingFrame, AstroPixelProcessor.frameTypes[4], "no", "", tag, expTime, notes, airMass, null,
                    null, null, null, null, null, null, null, null, null, null, null, keyStrings, keyValues, null, false, true);

            // The saver listens to its own events. The listener is removed again once the result
            // has been read.
            generalImageObjectSaverTask.addPropertyChangeListener(generalImageObjectSaverTask);
            // The field is cleared once the saver has received the clone as an argument, so this
            // worker no longer refers to it.
            workingFrame = null;
            IntegrationController.saveExecutor.submit(generalImageObjectSaverTask);
            while (!generalImageObjectSaverTask.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (this.isCancelled()) {
                    generalImageObjectSaverTask.cancel(true);
                    generalImageObjectSaverTask = null;
                    return null;
                }
            }
            try {
                // The saver's result is the written File, held in a one-element array because
                // FrameDetailsUpdater takes a File[].
                savedFile[0] = (File) generalImageObjectSaverTask.get();
            } catch (InterruptedException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String("GeneralImageSaver"));
                this.cancel(true);
            } catch (CancellationException ex) {
                this.cancel(true);
            }
            // The saver's results and listener are released right after get(), whether it
            // succeeded or failed.
            generalImageObjectSaverTask.clearResults();
            generalImageObjectSaverTask.removePropertyChangeListener(generalImageObjectSaverTask);
            generalImageObjectSaverTask = null;

            if (this.isCancelled()) {
                return null;
            }

            tag = null;
            notes = null;
            baseName = null;

            ConsolePanel.writeLine("PREVIEW FILTER: unstretched frame saved");
            setProgress(66);
            // The details update is submitted and not awaited, so this run can report 100 before
            // the update has finished.
            FrameDetailsUpdater dataUpdaterTask = new FrameDetailsUpdater(false, savedFile,
                    AstroPixelProcessor.frameTypes[4], false, false, false, false, keyStrings, keyValues);
            dataUpdaterTask.addPropertyChangeListener(dataUpdaterTask);
            IntegrationController.singleTaskPool.submit(dataUpdaterTask);
            dataUpdaterTask = null;

            if (this.isCancelled()) {
                return null;
            }
            setProgress(100);
            return null;
        }
        // The frame size is compared against IntegrationController.lastRowIndexes[0] with a 5% margin. If the
        // image is larger, the OpenGL viewer is replaced by the CPU viewer; otherwise OpenGL is
        // restored when it is enabled.
        dataType = ((BufferedImage) workingFrame[1]).getRaster().getDataBuffer().getDataType();
        onEventThread(() -> {
        if (AstroPixelProcessor.openGlAvailable == true && AstroPixelProcessor.openGlViewerEnabled == true) {
            int imageWidth = ((BufferedImage) workingFrame[1]).getWidth();
            int imageHeight = ((BufferedImage) workingFrame[1]).getHeight();
            if (IntegrationController.lastRowIndexes != null) {
                // For example, with lastRowIndexes[0] at 16384 the limit is 15564.8, so a
                // 16000-pixel-wide image switches to the CPU viewer.
                if ((imageWidth > 0.95 * IntegrationController.lastRowIndexes[0]) | (imageHeight > 0.95 * IntegrationController.lastRowIndexes[0])) {
                    if (AstroPixelProcessor.openGlViewerActive == true) {
                        ImageViewers.createCpuViewer();
                        LayoutResizeListener.scheduleRefresh(true);
                        ConsolePanel.writeLine("IMAGE VIEWER: disabling openGL image viewer" + System.lineSeparator()
                                + "IMAGE VIEWER: image dimensions are larger than the Maximum Texture size");
                    }
                } else if (AstroPixelProcessor.openGlViewerActive == false) {
                    // Before the GL viewer is created, the CPU panel is told to stop and its
                    // source image is dropped. The wait loop runs on the event thread and blocks
                    // it until the panel reports stopped.
                    if (IntegrationController.imagePanel != null) {
                        IntegrationController.imagePanel.running = false;
                        ImagePanel.sourceImage = null;
                        while (IntegrationController.imagePanel.stopped == false) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                    ImageViewers.createGlViewer();
                    ChartLayoutManager.relayout(true);
                    ConsolePanel.writeLine("IMAGE VIEWER: enabling openGL image viewer");
                }
            }
        }
        });

        if (this.isCancelled()) {
            return null;
        }

        setProgress(12);

        // Bits per colour is the pixel size divided by the number of colour components. For
        // example, a 48-bit RGB ushort image gives 16 and maxValue 65535, and an 8-bit grey image
        // gives 255.
        int bitsPerColor = ((BufferedImage) workingFrame[1]).getColorModel().getPixelSize()
                / ((BufferedImage) workingFrame[1]).getColorModel().getNumColorComponents();
        maxValue = -1.0;
        if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
            maxValue = (double) ((1 << bitsPerColor) - 1);
        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            // Float data takes its measured maximum, which is about 1.0 for frames the constructor
            // normalised.
            maxValue = StatisticsUtils.maxPixelValue(workingFrame);
        }

        // The call waits until the panel has been created or rescaled, so every previewModel read
        // below sees the panel for this maxValue.
        onEventThread(() -> updatePreviewModel(maxValue, dataType));

        String selectedPreset = (String) PreviewFilterWorker.stretchCombo.getItemAt(PreviewFilterWorker.stretchCombo.getSelectedIndex());
        PreviewFilterWorker.selectedPresetIndex = PreviewFilterWorker.stretchCombo.getSelectedIndex();
        PreviewFilterWorker.selectedPresetIndex = PreviewFilterWorker.stretchCombo.getSelectedIndex();

        // The checks run from 30% down, so each label matches exactly one value. For example, "20%
        // BG, 3 sigma, 0,0% base" gives 0.20, 0.0 and 3.0, and "no stretch (data as is)" falls
        // through to 0.10, 0.0 and 3.0.
        if (selectedPreset.contains("30% BG")) {
            PreviewFilterWorker.bgPercent = 0.30;
        } else if (selectedPreset.contains("20% BG")) {
            PreviewFilterWorker.bgPercent = 0.20;
        } else if (selectedPreset.contains("15% BG")) {
            PreviewFilterWorker.bgPercent = 0.15;
        } else {
            PreviewFilterWorker.bgPercent = 0.10; // 10% default
        }

        // Only "2,5%" gives a base. Every "0,0%" label leaves basePercent at 0.
        if (selectedPreset.contains("2,5%")) {
            PreviewFilterWorker.basePercent = 0.025;
        } else {
            PreviewFilterWorker.basePercent = 0.0;
        }

        if (selectedPreset.contains("2 sigma")) {
            PreviewFilterWorker.sigmaFactor = 2.0;
        } else if (selectedPreset.contains("5 sigma")) {
            PreviewFilterWorker.sigmaFactor = 5.0;
        } else {
            PreviewFilterWorker.sigmaFactor = 3.0; // 3.0 default
        }
        // The background level stays 0.0 unless an auto-DDP branch sets it from cachedStats.
        double backgroundLevel = 0.0;

        // Cleared here so that a value is treated as computed only when a branch below sets it.
        // Otherwise the panel values are used.
        PreviewFilterWorker.whitePointSet = false;
        PreviewFilterWorker.blackPointSet = false;
        if (tempTag != null) {
            // frameTypes[13] frames drop the base, double bgPercent and halve sigmaFactor. For
            // example, 15% and 3 sigma become 0.30 and 1.5.
            if (tempTag.equals(AstroPixelProcessor.frameTypes[13])) {
                PreviewFilterWorker.basePercent = 0.0;
                PreviewFilterWorker.bgPercent *= 2.0;
                PreviewFilterWorker.sigmaFactor /= 2.0;
            }
            // For frames tagged frameTypes[5], black is the smallest first column and white the
            // largest second column of the slot 37 table. For example, rows {0.1, 0.8} and {0.05,
            // 0.9} give black 0.05 and white 0.9. An empty table leaves +∞ and −∞.
            if (tempTag.equals(AstroPixelProcessor.frameTypes[5])) {
                if (workingFrame[37] != null) {
                    double[][] correctionTable = (double[][]) workingFrame[37];
                    double correctionTableMin = Double.POSITIVE_INFINITY;
                    double correctionTableMax = Double.NEGATIVE_INFINITY;
                    for (int x = 0; x < correctionTable.length; x++) {
                        if (correctionTable[x][0] < correctionTableMin) {
                            correctionTableMin = correctionTable[x][0];
                        }
                        if (correctionTable[x][1] > correctionTableMax) {
                            correctionTableMax = correctionTable[x][1];
                        }
                    }
                    correctionTable = null;
                    whitePoint = correctionTableMax;
                    PreviewFilterWorker.whitePointSet = true;

                    // Code 2000 resets gamma to 1.0.
                    gammaCode = 2000;
                    // Panel tasks are queued after the statics are set and run later on the event
                    // thread. This run does not wait for them.
                    SwingUtilities.invokeLater(new SliderValueTask(this));

                    blackPoint = correctionTableMin;
                    PreviewFilterWorker.blackPointSet = true;
                    SwingUtilities.invokeLater(new PreviewApplyTask(this));
                    String correctionBlackPoint;
                    String correctionWhitePoint;
                    // Integer buffers are logged as rounded integers, and every other type goes
                    // through the shared decimal format.
                    if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                        correctionBlackPoint = Integer.toString((int) Math.round(blackPoint));
                        correctionWhitePoint = Integer.toString((int) Math.round(whitePoint));
                    } else if (dataType == DataBuffer.TYPE_FLOAT) {
                        correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                        correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                    } else {
                        correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                        correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                    }
                    ConsolePanel.writeLine("PREVIEW FILTER: load correction model, black (B) point set to " + correctionBlackPoint
                            + System.lineSeparator() + "PREVIEW FILTER: load correction model, white (W) point set to " + correctionWhitePoint
                            + System.lineSeparator() + "PREVIEW FILTER: load correction model, reset gamma correction (G) to 1.0");
                    correctionBlackPoint = null;
                    correctionWhitePoint = null;
                }
            } else if (!tempTag.equals(AstroPixelProcessor.frameTypes[6]) && !tempTag.equals(AstroPixelProcessor.frameTypes[16])) {
                if (((previewModel.ddpCheck.isSelected() && previewModel.autoDdpCheck.isSelected() && PreviewFilterWorker.previewStale)
                        | (previewModel.ddpCheck.isSelected() && PreviewFilterWorker.modelReady))
                        && ((String) PreviewFilterWorker.stretchCombo.getItemAt(PreviewFilterWorker.stretchCombo.getSelectedIndex())).equals("no stretch (data as is)")) {
                    whitePoint = maxValue;
                    PreviewFilterWorker.whitePointSet = true;
                    gammaCode = 2000;
                    SwingUtilities.invokeLater(new NoStretchPanelTask(this));
                    blackPoint = 0.0;
                    PreviewFilterWorker.blackPointSet = true;
                    SwingUtilities.invokeLater(new NoStretchPanelProgressTask(this));
                    String correctionBlackPoint;
                    String correctionWhitePoint;
                    if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                        correctionBlackPoint = Integer.toString((int) Math.round(blackPoint));
                        correctionWhitePoint = Integer.toString((int) Math.round(whitePoint));
                    } else if (dataType == DataBuffer.TYPE_FLOAT) {
                        correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                        correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                    } else {
                        correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                        correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                    }
                    ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is), black (B) point set to " + correctionBlackPoint
                            + System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is), white (W) point set to "
                            + correctionWhitePoint + System.lineSeparator()
                            + "PREVIEW FILTER: no stretch (show data as is), reset gamma correction (G) to 1.0");
                    correctionBlackPoint = null;
                    correctionWhitePoint = null;
                } else if ((previewModel.ddpCheck.isSelected() && previewModel.autoDdpCheck.isSelected() && PreviewFilterWorker.previewStale)
                        | (previewModel.ddpCheck.isSelected() && PreviewFilterWorker.modelReady)) {
                    whitePoint = maxValue;
                    PreviewFilterWorker.whitePointSet = true;
                    gammaCode = 2000;
                    SwingUtilities.invokeLater(new AutoDdpTask(this));
                    // The maximum pixel value is used as the full scale of the stretch formula
                    // below.
                    noiseLevel = StatisticsUtils.maxPixelValue(workingFrame);
                    // Statistics are computed only when none are cached for this frame, so
                    // refilters of the same frame reuse them.
                    if (cachedStats == null) {
                        AutomaticBlackPointWorker backgroundModelRendererTask = new AutomaticBlackPointWorker(workingFrame);
                        IntegrationController.calibrationExecutor.submit(backgroundModelRendererTask);
                        while (!backgroundModelRendererTask.isDone()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled() == true) {
                                backgroundModelRendererTask.cancel(true);
                                return null;
                            }
                            // Maps the task's 0–100 progress onto 12–19.
                            setProgress((int) (12.0 + backgroundModelRendererTask.getProgress() * 0.07));
                        }
                        try {
                            // A failure cancels this worker. The check below returns before the
                            // null cachedStats would be read.
                            cachedStats = (double[]) backgroundModelRendererTask.get();
                        } catch (InterruptedException ex) {
                            this.cancel(true);
                        } catch (ExecutionException ex) {
                            this.cancel(true);
                        } catch (CancellationException ex) {
                            this.cancel(true);
                        }
                        backgroundModelRendererTask = null;
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // frameTypes[13] frames take black 0 and background 1.0 instead of the
                    // statistics.
                    if (tempTag.equals(AstroPixelProcessor.frameTypes[13])) {
                        blackPoint = 0.0;
                        backgroundLevel = 1.0;
                    } else {
                        // For example, with cachedStats {0.12, 0.01} and sigma 3, black is 0.12 −
                        // 0.03 = 0.09. A result below 0 is clamped to 0.
                        blackPoint = cachedStats[0] - PreviewFilterWorker.sigmaFactor * cachedStats[1];
                        backgroundLevel = cachedStats[0];
                    }
                    if (blackPoint < 0.0) {
                        blackPoint = 0.0;
                    }
                    PreviewFilterWorker.blackPointSet = true;
                    SwingUtilities.invokeLater(new AutoDdpProgressTask(this));
                    String correctionBlackPoint;
                    String correctionWhitePoint;
                    if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                        correctionBlackPoint = Integer.toString((int) Math.round(blackPoint));
                        correctionWhitePoint = Integer.toString((int) Math.round(whitePoint));
                    } else if (dataType == DataBuffer.TYPE_FLOAT) {
                        correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                        correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                    } else {
                        correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                        correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                    }
                    ConsolePanel.writeLine("PREVIEW FILTER: auto DDP, black (B) point set to " + correctionBlackPoint
                            + System.lineSeparator() + "PREVIEW FILTER: auto DDP, white (W) point set to "
                            + correctionWhitePoint + System.lineSeparator() + "PREVIEW FILTER: auto DDP, reset gamma correction (G) to 1.0");
                    correctionBlackPoint = null;
                    correctionWhitePoint = null;
                }
            } else {
                // For frames tagged frameTypes[6] or frameTypes[16], the data range is set, but
                // the computed flags are not. These values are used as they are further down,
                // without being snapped to the panel steps.
                whitePoint = maxValue;
                gammaCode = 2000;
                blackPoint = 0.0;
                String correctionBlackPoint;
                String correctionWhitePoint;
                if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                    correctionBlackPoint = Integer.toString((int) Math.round(blackPoint));
                    correctionWhitePoint = Integer.toString((int) Math.round(whitePoint));
                } else if (dataType == DataBuffer.TYPE_FLOAT) {
                    correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                    correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                } else {
                    correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                    correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
                }
                if (tempTag.equals(AstroPixelProcessor.frameTypes[6])) {
                    ConsolePanel.writeLine("PREVIEW FILTER: load Bad Pixel Map, black (B) point set to " + correctionBlackPoint
                            + System.lineSeparator() + "PREVIEW FILTER: load Bad Pixel Map, white (W) point set to " + correctionWhitePoint
                            + System.lineSeparator() + "PREVIEW FILTER: load Bad Pixel Map, reset gamma correction (G) to 1.0");
                } else if (tempTag.equals(AstroPixelProcessor.frameTypes[16])) {
                    ConsolePanel.writeLine("PREVIEW FILTER: load Selective Color Selection Map, black (B) point set to "
                            + correctionBlackPoint + System.lineSeparator() + "PREVIEW FILTER: load Selective Color Selection Map, white (W) point set to "
                            + correctionWhitePoint + System.lineSeparator() + "PREVIEW FILTER: load Selective Color Selection Map, reset gamma correction (G) to 1.0");
                }
                correctionBlackPoint = null;
                correctionWhitePoint = null;
            }
        } else if (((previewModel.ddpCheck.isSelected() && previewModel.autoDdpCheck.isSelected() && PreviewFilterWorker.previewStale)
                | (previewModel.ddpCheck.isSelected() && PreviewFilterWorker.modelReady))
                && ((String) PreviewFilterWorker.stretchCombo.getItemAt(PreviewFilterWorker.stretchCombo.getSelectedIndex())).equals("no stretch (data as is)")) {
            whitePoint = maxValue;
            PreviewFilterWorker.whitePointSet = true;
            gammaCode = 2000;
            SwingUtilities.invokeLater(new NoStretchWhitePointTask(this));
            blackPoint = 0.0;
            PreviewFilterWorker.blackPointSet = true;
            SwingUtilities.invokeLater(new NoStretchBlackPointTask(this));
            String correctionBlackPoint;
            String correctionWhitePoint;
            if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                correctionBlackPoint = Integer.toString((int) Math.round(blackPoint));
                correctionWhitePoint = Integer.toString((int) Math.round(whitePoint));
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
            } else {
                correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
            }
            ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is), black (B) point set to " + correctionBlackPoint
                    + System.lineSeparator() + "PREVIEW FILTER: no stretch (show data as is), white (W) point set to "
                    + correctionWhitePoint + System.lineSeparator()
                    + "PREVIEW FILTER: no stretch (show data as is), reset gamma correction (G) to 1.0");
            correctionBlackPoint = null;
            correctionWhitePoint = null;
        } else if ((previewModel.ddpCheck.isSelected() && previewModel.autoDdpCheck.isSelected() && PreviewFilterWorker.previewStale)
                | (previewModel.ddpCheck.isSelected() && PreviewFilterWorker.modelReady)) {
            // Same auto-DDP computation as the tagged branch, with black = cachedStats[0] −
            // sigmaFactor × cachedStats[1], floored at 0.
            whitePoint = maxValue;
            PreviewFilterWorker.whitePointSet = true;
            gammaCode = 2000;
            SwingUtilities.invokeLater(new AutoDdpWhitePointTask(this));
            noiseLevel = StatisticsUtils.maxPixelValue(workingFrame);
            if (cachedStats == null) {
                AutomaticBlackPointWorker backgroundModelRendererTask = new AutomaticBlackPointWorker(workingFrame);
                IntegrationController.calibrationExecutor.submit(backgroundModelRendererTask);
                while (!backgroundModelRendererTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled() == true) {
                        backgroundModelRendererTask.cancel(true);
                        return null;
                    }
                    setProgress((int) (12.0 + backgroundModelRendererTask.getProgress() * 0.07));
                }
                try {
                    cachedStats = (double[]) backgroundModelRendererTask.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    this.cancel(true);
                } catch (CancellationException ex) {
                    this.cancel(true);
                }
                backgroundModelRendererTask = null;
            }
            if (this.isCancelled()) {
                return null;
            }
            blackPoint = cachedStats[0] - PreviewFilterWorker.sigmaFactor * cachedStats[1];
            backgroundLevel = cachedStats[0];
            if (blackPoint < 0.0) {
                blackPoint = 0.0;
            }
            PreviewFilterWorker.blackPointSet = true;
            SwingUtilities.invokeLater(new AutoDdpBlackPointTask(this));
            String correctionBlackPoint;
            String correctionWhitePoint;
            if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                correctionBlackPoint = Integer.toString((int) Math.round(blackPoint));
                correctionWhitePoint = Integer.toString((int) Math.round(whitePoint));
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
            } else {
                correctionBlackPoint = AstroPixelProcessor.decimalFormat.format(blackPoint);
                correctionWhitePoint = AstroPixelProcessor.decimalFormat.format(whitePoint);
            }
            ConsolePanel.writeLine("PREVIEW FILTER: auto DDP, black (B) point set to " + correctionBlackPoint
                    + System.lineSeparator() + "PREVIEW FILTER: auto DDP, white (W) point set to "
                    + correctionWhitePoint + System.lineSeparator() + "PREVIEW FILTER: auto DDP, reset gamma correction (G) to 1.0");
            correctionBlackPoint = null;
            correctionWhitePoint = null;
        }
        // Starts from the DDP checkbox. The tag and preset checks further down can still turn it
        // off.
        boolean applyDdp = previewModel.ddpCheck.isSelected();

        double m_Black;
        double m_White;
        double m_Gamma;

        // A computed point is snapped to the panel's step as round(value / step) × step. For
        // example, black 0.0937 with step 0.001 gives 94 × 0.001 = 0.094. A point that was not
        // computed comes from the panel.
        if (tempTag != null) {
            if (!tempTag.equals(AstroPixelProcessor.frameTypes[6]) && !tempTag.equals(AstroPixelProcessor.frameTypes[16])) {
                m_Black = 0;
                if (PreviewFilterWorker.blackPointSet) {
                    m_Black = (int) Math.round(blackPoint / previewModel.blackStep) * previewModel.blackStep;
                } else {
                    m_Black = previewModel.getBlackPoint();
                }
                double m_WhiteTemp = 0;
                double m_GammaTemp = 0;
                if (PreviewFilterWorker.whitePointSet) {
                    // Gamma from the code: 2000 gives 1.0, 3000 gives 10 / 100 = 0.1, and 1000
                    // gives 1000 / 100 = 10.
                    m_Gamma = Math.pow(10.0, (-1.0 * gammaCode + 4000.0) / 1000.0) / 100.0;
                    m_White = (int) Math.round(whitePoint / previewModel.whiteStep) * previewModel.whiteStep;
                } else {
                    m_Gamma = previewModel.getGammaValue();
                    m_White = previewModel.getWhitePoint();
                }
            } else {
                // Frames tagged frameTypes[6] or frameTypes[16] take the raw values set above,
                // with gamma derived from gammaCode.
                m_Black = blackPoint;
                m_White = whitePoint;
                double m_GammaTemp = (double) gammaCode;
                m_Gamma = Math.pow(10.0, (-1.0 * gammaCode + 4000.0) / 1000.0) / 100.0;
            }
        } else {
            m_Black = 0;
            if (PreviewFilterWorker.blackPointSet) {
                m_Black = (int) Math.round(blackPoint / previewModel.blackStep) * previewModel.blackStep;
            } else {
                m_Black = previewModel.getBlackPoint();
            }
            double m_WhiteTemp = 0;
            double m_GammaTemp = 0;
            if (PreviewFilterWorker.whitePointSet) {
                m_Gamma = Math.pow(10.0, (-1.0 * gammaCode + 4000.0) / 1000.0) / 100.0;
                m_White = (int) Math.round(whitePoint / previewModel.whiteStep) * previewModel.whiteStep;
            } else {
                m_Gamma = previewModel.getGammaValue();
                m_White = previewModel.getWhitePoint();
            }
        }

        // The remaining filter parameters are read from the panel as they are. Stretch and
        // pedestal may be replaced below by auto DDP.
        double m_Stretch = previewModel.getStretch();
        double m_Pedestal = previewModel.getPedestal();
        double m_Factor = previewModel.getProtect();
        double m_Contrast = previewModel.getContrast();
        double m_Sharpen = previewModel.getSharpen();
        double m_Saturation = previewModel.getSaturation();
        double m_Noise = previewModel.getNoise();
        double m_Floor = previewModel.getFloor();

        if (this.isCancelled()) {
            return null;
        }

        double filterBlack = m_Black;
        double filterWhite = m_White;
        // The share of full scale between black and white, used in the gamma term below. For
        // example, white 65535, black 1000 and max 65535 give about 0.98474. gammaNorm is
        // max^(1/gamma) / max, which is 1 at gamma 1.0.
        double m_Intermediate = (m_White - m_Black) / maxValue;
        double gammaNorm = power(maxValue, 1.0 / m_Gamma) / maxValue;

        if (this.isCancelled()) {
            return null;
        }
        setProgress(19);

        // Frames tagged frameTypes[5], [6] or [16], and the no-stretch preset, are filtered
        // without DDP, even when the checkbox is ticked.
        if (tempTag != null) {
            if (tempTag.equals(AstroPixelProcessor.frameTypes[5])) {
                applyDdp = false;
                ConsolePanel.writeLine("PREVIEW FILTER: loading correction model, ignoring DDP settings...");
            }
            if (tempTag.equals(AstroPixelProcessor.frameTypes[6])) {
                applyDdp = false;
                ConsolePanel.writeLine("PREVIEW FILTER: loading Bad Pixel Map, ignoring DDP settings...");
            }
            if (tempTag.equals(AstroPixelProcessor.frameTypes[16])) {
                applyDdp = false;
                ConsolePanel.writeLine("PREVIEW FILTER: loading Selective Color Selection Map, ignoring DDP settings...");
            }
            if (((String) PreviewFilterWorker.stretchCombo.getItemAt(PreviewFilterWorker.stretchCombo.getSelectedIndex())).equals("no stretch (data as is)")) {
                applyDdp = false;
                ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is), ignoring DDP settings...");
            }
        } else if (((String) PreviewFilterWorker.stretchCombo.getItemAt(PreviewFilterWorker.stretchCombo.getSelectedIndex())).equals("no stretch (data as is)")) {
            applyDdp = false;
            ConsolePanel.writeLine("PREVIEW FILTER: no stretch (show data as is), ignoring DDP settings...");
        }

        double intermediate;
        double stretch;

        // Java evaluates & before | and | before &&, so this reads as: applyDdp and either auto
        // DDP on a stale preview, or modelReady.
        if (applyDdp && previewModel.autoDdpCheck.isSelected() & PreviewFilterWorker.previewStale
                | PreviewFilterWorker.modelReady) {
            // The background is expressed through the black/white range and gamma. For example,
            // background 0.12, black 0.09, white 1, max 1 and gamma 1 give 0.03 / 0.91 ≈ 0.032967.
            intermediate = power((backgroundLevel - filterBlack) / m_Intermediate, 1.0 / m_Gamma) / gammaNorm;
            if (intermediate < 0.0) {
                intermediate = 0.0;
            }
            // The formula puts the background near bgPercent of full scale after stretching.
            // Continuing the example with noiseLevel 1, base 0.025 and bg 0.15: pedestal = 0.025,
            // S1 = 0.85 × 0.032967 ≈ 0.028022, S2 ≈ 0.092857, so the stretch is about 0.3018.
            double pedestal = basePercent * noiseLevel;
            double S1 = (1.0 - bgPercent) * noiseLevel * intermediate;
            double S2 = bgPercent * noiseLevel - intermediate - pedestal + pedestal * intermediate / noiseLevel;
            // When S2 is zero or negative, it is replaced by a tiny positive value. The huge
            // stretch that results is then cut to the type's upper limit.
            if (S2 <= 0) {
                S2 = 0.000000000000001; // saturate intermediate
            }
            stretch = S1 / S2;
            // Stretch limits: 1 to 255 for byte data, 1 to 65535 for ushort and short, and 0.00001
            // to 1.0 for float. Other types are not clamped.
            if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                if (stretch < 1.0D) {
                    stretch = 1.0D;
                }
                if (dataType == DataBuffer.TYPE_BYTE) {
                    if (stretch > 255.0D) {
                        stretch = 255.0D;
                    }
                } else {
                    if (stretch > 65535.0D) {
                        stretch = 65535.0D;
                    }
                }
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                if (stretch < 0.00001D) {
                    stretch = 0.00001D;
                }
                if (stretch > 1.0D) {
                    stretch = 1.0D;
                }
            }
            PreviewFilterWorker.stretchParam = stretch;
            stretchHinted = false;
            PreviewFilterWorker.pedestalSet = false;
            // The computed stretch is used only when it lies in (0, noiseLevel]. Otherwise the
            // panel's stretch stays.
            if (stretch > 0 && stretch <= noiseLevel) {
                stretchHinted = true;
                SwingUtilities.invokeLater(new StretchHintTask(this));
            }
            // The pedestal is marked as computed on every pass through this branch.
            PreviewFilterWorker.pedestalValue = pedestal;
            PreviewFilterWorker.pedestalSet = true;
            SwingUtilities.invokeLater(new PedestalTask(this));
            String autoDdpStretch;
            String autoDdpBase;
            if (dataType == DataBuffer.TYPE_BYTE | dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
                autoDdpStretch = Integer.toString((int) Math.round(PreviewFilterWorker.stretchParam));
                autoDdpBase = Integer.toString((int) Math.round(PreviewFilterWorker.pedestalValue));
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                autoDdpStretch = AstroPixelProcessor.decimalFormat.format(PreviewFilterWorker.stretchParam);
                autoDdpBase = AstroPixelProcessor.decimalFormat.format(PreviewFilterWorker.pedestalValue);
            } else {
                autoDdpStretch = AstroPixelProcessor.decimalFormat.format(PreviewFilterWorker.stretchParam);
                autoDdpBase = AstroPixelProcessor.decimalFormat.format(PreviewFilterWorker.pedestalValue);
            }
            ConsolePanel.writeLine("PREVIEW FILTER: auto DDP, setting stretch (ST) parameter to " + autoDdpStretch
                    + System.lineSeparator() + "PREVIEW FILTER: auto DDP, setting base (BA) pedestal to " + autoDdpBase);
            autoDdpStretch = null;
            autoDdpBase = null;
            // Computed values are snapped to the panel's stretch and pedestal steps, in the same
            // way as the black and white points.
            if (PreviewFilterWorker.stretchHinted) {
                m_Stretch = (int) Math.round(PreviewFilterWorker.stretchParam / previewModel.stretchStep) * previewModel.stretchStep;
            } else {
                m_Stretch = previewModel.getStretch();
            }
            if (pedestalSet) {
                m_Pedestal = (int) Math.round(PreviewFilterWorker.pedestalValue / previewModel.pedestalStep) * previewModel.pedestalStep;
            } else {
                m_Pedestal = previewModel.getPedestal();
            }
            filterBlack = m_Black;
            double intermediateRange = (m_White - m_Black) / maxValue;
        }

        // The filter task is chosen by buffer type. Other types, such as an unconverted frame
        // tagged frameTypes[5], go on without a filter task. While the task runs, its 0–100
        // progress maps onto 20–95.
        if (dataType == DataBuffer.TYPE_BYTE) {
            ConsolePanel.writeLine("PREVIEW FILTER: starting 8bits preview filter");
            DdpFilter8Bits ddpFilter8bitsTask = new DdpFilter8Bits(workingFrame, applyDdp, filterBlack, filterWhite, maxValue, m_Gamma, m_Stretch, m_Pedestal, m_Factor, m_Saturation, previewOverlay, m_Contrast, m_Sharpen, m_Noise, m_Floor);
            IntegrationController.filterPool.submit(ddpFilter8bitsTask);
            while (!ddpFilter8bitsTask.isDone()) {
                setProgress((int) (0.75 * ddpFilter8bitsTask.getProgress() + 20.0));
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    ddpFilter8bitsTask.cancel(true);
                    ddpFilter8bitsTask = null;
                }
                if (this.isCancelled() == true) {
                    ddpFilter8bitsTask.cancel(true);
                    ddpFilter8bitsTask = null;
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            try {
                // The task's return value is not used, and the run goes on with workingFrame. A
                // failure cancels this worker, and the check after the try ends the run.
                ddpFilter8bitsTask.get();
                ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter finished successfully");
            } catch (InterruptedException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter was interrupted");
                this.cancel(true);
            } catch (ExecutionException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter encountered and execution exception");
                WorkerErrorDialog.showWorkerError(ex, new String("DDPContrastSharpenSaturateFilter8bits"));
                this.cancel(true);
            } catch (CancellationException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 8bits preview filter was cancelled");
                this.cancel(true);
            }
            ddpFilter8bitsTask = null;
            if (this.isCancelled()) {
                return null;
            }
        } else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
            ConsolePanel.writeLine("PREVIEW FILTER: starting 16bits preview filter");
            // The 16-bit filter task takes the same parameters, in the same order, as the 8-bit
            // and 32-bit tasks.
            ImageData ddpFilter16bitsTask = new ImageData(workingFrame, applyDdp, filterBlack, filterWhite, maxValue, m_Gamma, m_Stretch, m_Pedestal, m_Factor, m_Saturation, previewOverlay, m_Contrast, m_Sharpen, m_Noise, m_Floor);
            IntegrationController.filterPool.submit(ddpFilter16bitsTask);
            while (!ddpFilter16bitsTask.isDone()) {
                setProgress((int) (0.75 * ddpFilter16bitsTask.getProgress() + 20.0));
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    ddpFilter16bitsTask.cancel(true);
                    ddpFilter16bitsTask = null;
                }
                if (this.isCancelled() == true) {
                    ddpFilter16bitsTask.cancel(true);
                    ddpFilter16bitsTask = null;
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            try {
                ddpFilter16bitsTask.get();
                ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter finished successfully");
            } catch (InterruptedException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter was interrupted");
                this.cancel(true);
            } catch (ExecutionException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter encountered and execution exception");
                WorkerErrorDialog.showWorkerError(ex, new String("DDPContrastSharpenSaturateFilter16bits"));
                this.cancel(true);
            } catch (CancellationException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 16bits preview filter was cancelled");
                this.cancel(true);
            }
            ddpFilter16bitsTask = null;
            if (this.isCancelled()) {
                return null;
            }
        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            ConsolePanel.writeLine("PREVIEW FILTER: starting 32bits preview filter");
            DdpFilter32Bits ddpFilter32bitsTask = new DdpFilter32Bits(workingFrame, applyDdp, filterBlack, filterWhite, maxValue, m_Gamma, m_Stretch, m_Pedestal, m_Factor, m_Saturation, previewOverlay, m_Contrast, m_Sharpen, m_Noise, m_Floor);
            IntegrationController.filterPool.submit(ddpFilter32bitsTask);
            while (!ddpFilter32bitsTask.isDone()) {
                setProgress((int) (0.75 * ddpFilter32bitsTask.getProgress() + 20.0));
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                    ddpFilter32bitsTask.cancel(true);
                    ddpFilter32bitsTask = null;
                }
                if (this.isCancelled() == true) {
                    ddpFilter32bitsTask.cancel(true);
                    ddpFilter32bitsTask = null;
                }
            }
            if (this.isCancelled()) {
                return null;
            }
            try {
                ddpFilter32bitsTask.get();
                ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter finished successfully");
            } catch (InterruptedException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter was interrupted");
                this.cancel(true);
            } catch (ExecutionException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter encountered and execution exception");
                WorkerErrorDialog.showWorkerError(ex, new String("DDPContrastSharpenSaturateFilter32bits"));
                this.cancel(true);
            } catch (CancellationException ex) {
                ConsolePanel.writeLine("PREVIEW FILTER: 32bits preview filter was cancelled");
                this.cancel(true);
            }
            ddpFilter32bitsTask = null;
            if (this.isCancelled()) {
                return null;
            }
        }

        // Stretched save: the filtered clone, inverted first if that option is ticked, is saved as
        // a 16-bit integer TIFF named "<name>-St". The viewer is not updated on this path.
        if (this.saveResult == true && this.stretchOn == true) {
            File[] savedFile = new File[1];
            String baseName = null;
            if (workingFrame[16] != null) {
                baseName = ((File) workingFrame[16]).getName();
            }
            if (baseName != null) {
                baseName = ImageFormats.stripExtension(baseName) + "-St";
            }
            if (this.invertOn == true) {
                LuminanceInverter luminanceInversionTask = new LuminanceInverter(workingFrame);
                IntegrationController.luminancePool.submit(luminanceInversionTask);
                while (!luminanceInversionTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (isCancelled()) {
                        luminanceInversionTask.cancel(true);
                        luminanceInversionTask = null;
                        return null;
                    }

                }
                try {
                    workingFrame = (Object[]) luminanceInversionTask.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("InvertLuminanceOnImageObjectWorker"));
                    this.cancel(true);
                } catch (CancellationException ex) {
                    this.cancel(true);
                }
                luminanceInversionTask = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            double expTime = 0.0;
            if (workingFrame[17] != null) {
                expTime = (Double) workingFrame[17];
            }
            String tag = null;
            if (workingFrame[20] != null) {
                tag = (String) workingFrame[20];
            }
            String notes = null;
            if (workingFrame[19] != null) {
                notes = (String) workingFrame[19];
            }
            double airMass = 0.0;
            if (workingFrame[18] != null) {
                airMass = (Double) workingFrame[18];
            }
            String[] keyStrings = null;
            if (workingFrame[43] != null) {
                keyStrings = (String[]) workingFrame[43];
            }
            String[] keyValues = null;
            if (workingFrame[44] != null) {
                keyValues = (String[]) workingFrame[44];
            }
            ConsolePanel.writeLine("PREVIEW FILTER: saving stretched frame...");
            // The arguments match the unstretched save except for the format, "TIFF", and the bit
            // depth, "16 bits integers", plus one flag.
            GeneralFrameSaver generalImageObjectSaverTask = new GeneralFrameSaver(false, true, true,
                    IntegrationController.previousWorkDirectory, true, baseName, true, "TIFF", true, "16 bits integers", true, 0, true, null,
                    true, 72, false, workingFrame, AstroPixelProcessor.frameTypes[4], "no", "", tag, expTime, notes, airMass, null,
                    null, null, null, null, null, null, null, null, null, null, null, keyStrings, keyValues, null, false, true);
            generalImageObjectSaverTask.addPropertyChangeListener(generalImageObjectSaverTask);
            workingFrame = null;
            IntegrationController.saveExecutor.submit(generalImageObjectSaverTask);
            while (!generalImageObjectSaverTask.isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException ignore) {
                }
                if (this.isCancelled()) {
                    generalImageObjectSaverTask.cancel(true);
                    generalImageObjectSaverTask = null;
                    return null;
                }
            }
            try {
                savedFile[0] = (File) generalImageObjectSaverTask.get();
            } catch (InterruptedException ex) {
                this.cancel(true);
            } catch (ExecutionException ex) {
                WorkerErrorDialog.showWorkerError(ex, new String("GeneralImageSaver"));
                this.cancel(true);
            } catch (CancellationException ex) {
                this.cancel(true);
            }
            generalImageObjectSaverTask.clearResults();
            generalImageObjectSaverTask.removePropertyChangeListener(generalImageObjectSaverTask);
            generalImageObjectSaverTask = null;
            if (this.isCancelled()) {
                return null;
            }
            tag = null;
            notes = null;
            baseName = null;
            ConsolePanel.writeLine("PREVIEW FILTER: stretched frame saved");
            // As in the unstretched path, the details update is submitted and not awaited.
            FrameDetailsUpdater dataUpdaterTask = new FrameDetailsUpdater(false, savedFile,
                    AstroPixelProcessor.frameTypes[4], false, false, false, false, keyStrings, keyValues);
            dataUpdaterTask.addPropertyChangeListener(dataUpdaterTask);
            IntegrationController.singleTaskPool.submit(dataUpdaterTask);
            dataUpdaterTask = null;

        } else {
            // The buffer type is taken before the optional conversion below, and this value is
            // what the viewer receives.
            int dataBufferType = ((BufferedImage) workingFrame[1]).getRaster().getDataBuffer().getDataType();
            // The CPU viewer is given 16-bit data. A float frame is converted unless the frame is
            // returned to the caller, and the GL viewer takes float data as it is.
            if ((AstroPixelProcessor.openGlViewerActive == false || AstroPixelProcessor.openGlAvailable == false)
                    && dataType == DataBuffer.TYPE_FLOAT && returnFrame == false) {
                ConsolePanel.writeLine("PREVIEW FILTER: converting 32bits frame to 16bits for image viewer...");
                ImageDataConverter conversionTask = new ImageDataConverter(workingFrame, 1, 0.0, true, true);
                IntegrationController.imageConverterExecutor.submit(conversionTask);
                while (!conversionTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        conversionTask.cancel(true);
                        conversionTask = null;
                        workingFrame = null;
                        return null;
                    }
                }
                try {
                    workingFrame = (Object[]) conversionTask.get();
                    ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was succesful");
                } catch (InterruptedException ex) {
                    ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was interrupted");
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion encountered an execution exception");
                    WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException ex) {
                    ConsolePanel.writeLine("PREVIEW FILTER: 32bits to 16bits conversion was cancelled");
                    this.cancel(true);
                }
                conversionTask = null;
                if (this.isCancelled()) {
                    workingFrame = null;
                    return null;
                }
            }
            // On this path, inversion is applied after the 16-bit conversion.
            if (this.invertOn == true) {
                LuminanceInverter luminanceInversionTask = new LuminanceInverter(workingFrame);
                IntegrationController.luminancePool.submit(luminanceInversionTask);
                while (!luminanceInversionTask.isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignore) {
                    }
                    if (isCancelled()) {
                        luminanceInversionTask.cancel(true);
                        luminanceInversionTask = null;
                        return null;
                    }

                }
                try {
                    workingFrame = (Object[]) luminanceInversionTask.get();
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException ex) {
                    WorkerErrorDialog.showWorkerError(ex, new String("InvertLuminanceOnImageObjectWorker"));
                    this.cancel(true);
                } catch (CancellationException ex) {
                    this.cancel(true);
                }
                luminanceInversionTask = null;
                if (this.isCancelled()) {
                    return null;
                }
            }
            ConsolePanel.writeLine("PREVIEW FILTER: sending frame to IMAGE VIEWER");
            // The viewer receives "?" for frames without a tag.
            if (tempTag == null) {
                tempTag = "?";
            }
            // With returnFrame set, the filtered clone goes to whoever calls get(), and the
            // progress step to 100 below is not reached.
            if (returnFrame) {
                return workingFrame;
            }
            // Copies for the lambda, which needs effectively final values.
            String viewerTag = tempTag;
            Object[] viewerFrame = workingFrame;
            onEventThread(() -> {
            if (AstroPixelProcessor.openGlViewerActive == true && AstroPixelProcessor.openGlAvailable == true) {
                // The frame goes to the GL canvas only when GL is both active and available, and
                // to the CPU panel otherwise. Slot 2 is passed as an int.
                IntegrationController.imageCanvas.loadImage((BufferedImage) viewerFrame[1], ((Integer) viewerFrame[2]).intValue(), imageName, dataBufferType, viewerTag);
            } else {
                IntegrationController.imagePanel.setImage((BufferedImage) viewerFrame[1], ((Integer) viewerFrame[2]).intValue(), imageName, dataBufferType, viewerTag);
            }
            // After the hand-off, slot 1 of the clone is cleared and its slot 0 text goes to the
            // log area.
            viewerFrame[1] = null;
            IntegrationController.logArea.setText((String) viewerFrame[0]);
            });
        }
        // Math.min(100, 100) is 100.
        setProgress(Math.min(100, 100));
        workingFrame = null;
        return null;
    }

    /**
     * Runs on the EDT after the run ends, in every case, including cancellation. It clears
     * modelReady (unless the run was cancelled or replaced by a newer one), previewStale and
     * filterQueued so the next queueFilter call can start, switches the panels back on (not when
     * Clear Memory cancelled the run) and the tooltips, and sets filterDone.
     */
    @Override
    public void done() {

        // get() brings out an exception thrown by doInBackground. Interrupts and cancellation are
        // ignored, so a replaced run ends quietly.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("DeepSkySliderImageTask"));
        } catch (CancellationException ignore) {
        }

        // The panels are queued to be re-enabled, not run at once.
        if (AstroPixelProcessor.clearingInProgress == false) {
            SwingUtilities.invokeLater(new SetEnabledPanelTask(this));
        }

        // a run cancelled or replaced by a newer one leaves modelReady to the newer run
        if (IntegrationController.previewFilterWorker == this && !isCancelled()) {
            PreviewFilterWorker.modelReady = false;
        }
        previewStale = false;
        PreviewFilterWorker.filterQueued = false;
        // Runs after the flags are reset, so the viewer refresh sees that no filter is queued.
        PreviewFilterWorker.refreshViewer(true);
        if (AstroPixelProcessor.tooltipsMode == true) {
            ToolTipManager.sharedInstance().setEnabled(true);
        }
        workingFrame = null;
        filterDone = true;
        // Asks for a collection once the clone and any viewer references have been released.
        System.gc();
    }

    // Swing work of the run (viewer, panel, log area) is done on the event thread, while the
    // worker waits; an interrupt is the cancel of this worker. The other workers of the package
    // hand their Swing work over the same way.
    static void onEventThread(Runnable work) {
        // Blocks the worker until the event thread has run the work. invokeAndWait throws an Error
        // when it is called on the event thread itself, so this may be called only from worker
        // code.
        try {
            SwingUtilities.invokeAndWait(work);
        } catch (InterruptedException ignore) {
        } catch (InvocationTargetException ex) {
            // An exception inside the work is rethrown with its cause. Thrown from runFilter, it
            // ends doInBackground, and done() then reports it through the ExecutionException path.
            throw new RuntimeException(ex.getCause());
        }
    }

    // a raised to the power b, computed as exp(ln(a) * b)
    private static double power(final double a, final double b) {
        // For a > 0, this equals Math.pow. For example, power(4, 0.5) = exp(1.3863 × 0.5) = 2. An
        // a of 0 gives 0 for a positive b, and a negative a gives NaN.
        return Math.exp(Math.log(a) * b);
    }

    /**
     * Starts a new preview run over the shared frame, cancelling a run that is still going. With
     * isFlagged the request is always marked as queued, but it starts only when every busy flag
     * and previewStale is false. Without it, the run starts only when nothing is queued or busy.
     * The second branch assumes IntegrationController.previewFilterWorker is already non-null.
     */
    static void queueFilter(boolean isFlagged) {
        // A flagged request stays recorded in filterQueued even when it cannot start now. done()
        // clears the flag.
        if (isFlagged) {
            filterQueued = true;
            // The empty branch means nothing starts while any busy flag or previewStale is set.
            if (renderBusy | viewerReady | saveBusy | filterBusy | exportBusy | previewStale) {
            } else {
                ConsolePanel.writeLine("PREVIEW FILTER: executing new filter...");
                if (AstroPixelProcessor.openGlAvailable == true && AstroPixelProcessor.openGlViewerActive == true) {
                    // The viewer's two slider values are saved from whichever viewer is active
                    // before the new run replaces the image.
                    AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
                    AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
                } else {
                    AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
                    AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
                }
                // Without a shared frame there is nothing to filter, so no worker is created.
                if (PreviewFilterWorker.frame != null) {
                    // Each new worker refilters the shared frame (null newFrame) for display and
                    // listens to its own progress.
                    if (IntegrationController.previewFilterWorker == null) {
                        IntegrationController.previewFilterWorker = new PreviewFilterWorker(null, false, PreviewFilterWorker.imageFile, false);
                        IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                        IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
                    } else if (IntegrationController.previewFilterWorker.isDone()) {
                        IntegrationController.previewFilterWorker = new PreviewFilterWorker(null, false, PreviewFilterWorker.imageFile, false);
                        IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                        IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
                    } else if (!IntegrationController.previewFilterWorker.isDone()) {
                        IntegrationController.previewFilterWorker.cancel(true);
                        IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
                        IntegrationController.previewFilterWorker = new PreviewFilterWorker(null, false, PreviewFilterWorker.imageFile, false);
                        IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                        IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
                    }

                }
            }
        } else if (filterQueued | renderBusy | viewerReady | saveBusy | filterBusy | exportBusy | previewStale) {
        } else {
            ConsolePanel.writeLine("PREVIEW FILTER: executing new filter...");
            if (AstroPixelProcessor.openGlAvailable == true && AstroPixelProcessor.openGlViewerActive == true) {
                AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
                AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
            } else {
                AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
                AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
            }
            if (PreviewFilterWorker.frame != null) {
                if (IntegrationController.previewFilterWorker.isDone()) {
                    IntegrationController.previewFilterWorker = new PreviewFilterWorker(null, false, PreviewFilterWorker.imageFile, false);
                    IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                    IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
                } else if (!IntegrationController.previewFilterWorker.isDone()) {
                    IntegrationController.previewFilterWorker.cancel(true);
                    IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
                    IntegrationController.previewFilterWorker = new PreviewFilterWorker(null, false, PreviewFilterWorker.imageFile, false);
                    IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                    IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);

                }
            }
        }
    }

    /**
     * Only posts SetEnabledTask with the flag to the event thread. It can be called from any
     * thread.
     */
    public static void refreshViewer(boolean refreshimageviewer) {
        SwingUtilities.invokeLater(new SetEnabledTask(refreshimageviewer));
    }

    /**
     * Runs on the pool thread that executes this worker. The value returned by runFilter becomes
     * the result of get().
     */
    @Override
    public Object doInBackground() {
        return runFilter();
    }

}
