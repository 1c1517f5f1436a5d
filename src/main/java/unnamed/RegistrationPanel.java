/*
 * Starts a registration run from the user's settings and writes its results back into the shared
 * frame table. actionPerformed copies many control states into instance fields, may ask the user
 * through dialogs to adjust mosaic, scale-stop, distortion or camera calibration settings, and
 * then hands the panel to a CometDetectionWorker on the controller's executor, while
 * propertyChange relays its progress to a ConsolePanel. formatResults later turns the controller's
 * registrationResults and starAnalysisResults arrays into text columns of frameRows and raises at
 * most one warning dialog. The static kernel fields are shared with other classes: resetKernel and
 * growKernel rebuild a Gaussian kernel and its derived sizes, and only while phase is 0. convolve
 * applies such a kernel with edge renormalisation, and findShift uses kernelScale to bound a
 * sub-pixel sum-of-absolute-differences match between two star patches.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Instance fields hold one run's settings and are filled by actionPerformed before the worker is
 * created, while the public static fields are shared with other classes and keep their values
 * across runs.
 */
public class RegistrationPanel
		extends JPanel implements ActionListener, PropertyChangeListener
{
    public static String statusText;
    /**
     * Cleared to false at the start of each run.
     */
    protected static boolean registrationFailed;
    /**
     * Created in actionPerformed before the worker is submitted; propertyChange dereferences it on
     * every progress event and relies on that order.
     */
    protected ConsolePanel progressWindow;
    /**
     * Created anew for each run with this panel as its argument; propertyChange cancels it when
     * the progress window reports a cancellation.
     */
    public CometDetectionWorker registrationTask;
    /**
     * Reset to false at the start of each run.
     */
    public static boolean mosaicMode;
    /**
     * Set by formatResults whenever it shows a failure warning, and cleared again at the start of
     * each run.
     */
    public static boolean failureReported;
    /**
     * Holds the value returned by IntegrationController.setControlsEnabled when the controls are
     * locked for the run.
     */
    boolean analysisOk;
    /**
     * True when at least one selected light frame exists in frameRows; when false the user is told
     * there is nothing to do.
     */
    boolean hasLights;
    /**
     * Selected entry of the registration mode combo, replaced by registrationModes[3] when
     * registrationDisabled is set; index 1 triggers the mosaic checks, and index 0 or 1 allows
     * calibrated projective registration.
     */
    String registrationMode;
    /**
     * Selected registration model; set back to registrationModels[0] when index 1 is chosen
     * without any distortion source.
     */
    String projectionModel;
    boolean sameCameraOptics;
    /**
     * True only when the registration options box is checked and no distortion model is active, so
     * a loaded profile and dynamic correction are never both on for a run.
     */
    boolean dynamicDistortion;
    /**
     * Combo text; the literal "no distortion model" means no profile is loaded, any other entry is
     * passed to the profile loader.
     */
    private String distortionModelName;
    /**
     * Forced to false when same camera and optics is off, even if a profile was loaded.
     */
    boolean hasDistortionModel;
    /**
     * First and second elements of the array returned by
     * DistortionProfileLoader.loadDistortionParams; both null when no model is selected.
     */
    double[][] distortionCoeffs;
    double[] distortionVector;
    /**
     * Set when projective model index 1 is chosen in mode 0 or 1 with dynamic distortion on; it
     * makes actionPerformed ask for focal length and pixel size.
     */
    boolean needsCalibration;
    /**
     * Focal length in mm times 1000 divided by pixel size in microns; 0 when not asked for or when
     * parsing fails. For 600 mm and 3.76 microns it is 600000 / 3.76, about 159574.5.
     */
    double focalRatio;
    /**
     * True only when the no-distortion box is checked, the combo reads "no distortion model" and
     * dynamic distortion is on.
     */
    boolean noDistortionWithCorrection;
    /**
     * Attached to the option pane only while the calibrated-projective warning is shown, and
     * cleared right after.
     */
    private SliderValueListener dialogListener;
    /**
     * Set when the user cancels one of the mosaic or calibration dialogs or enters an unparsable
     * number; it does not stop actionPerformed from submitting the worker.
     */
    boolean userCancelled;
    boolean useFrameDistortion;
    String filterSetting;
    Float outlierThreshold;
    /**
     * Read from the scale start and scale stop combos; in mosaic mode the user is offered to raise
     * scaleStop to 10.
     */
    int starTarget;
    int scaleStop;
    /**
     * Slider values divided by 1000, so a slider at 1000 gives a factor of 1.0 and 1250 gives
     * 1.25.
     */
    double redBalance;
    double greenBalance;
    double blueBalance;
    /**
     * Copied from debayerCheckBox at the start of each run.
     */
    boolean flipDescriptors;
    String demosaicAlgorithm;
    String bayerPattern;
    boolean forceCfa;
    boolean registrationStarted;
    /**
     * First and second arrays returned by CalibrationSetup.buildProjection.
     */
    double[][] offsetX;
    double[][] offsetY;
    boolean adaptivePedestal;
    boolean correctColdColumns;
    /**
     * The sigma values are read from their combos even when the matching correction box is
     * unchecked.
     */
    double coldColumnSigma;
    boolean correctHotColumns;
    double hotColumnSigma;
    boolean correctHotPixels;
    double hotPixelSigma;
    /**
     * Centre of the search window; growKernel puts the controller's search bounds at this centre
     * plus or minus sampleSpacing, and -1 is the initial value.
     */
    static int centerX = -1;
    static int centerY = -1;
    public static double defaultRadius = -1;
    public static double defaultScale = -1;
    double prevScale = -1;
    double prevRadius = -1;
    String lastMode;
    String lastFile;
    /**
     * Set to kernelScale times 10 by both kernel methods.
     */
    public static int sampleSpacing;
    double bias = 0;
    /**
     * All three start at 9, but resetKernel sets kernelScale to 1 at the start of each run when
     * phase is 0.
     */
    public static int kernelRadius = 9;
    public static int kernelScale = 9;
    public static int kernelStep = 9;
    /**
     * Gaussian weights from GaussianKernel.createGaussian2D(kernelRadius); kernelLength holds its
     * row count.
     */
    public static double[][] kernelMatrix;
    public static int kernelLength;
    /**
     * Equals 2 * kernelStep + 1, the full width of a window reaching kernelStep on each side of a
     * centre; 3 after resetKernel.
     */
    public static int kernelSpan;
    int pendingCount;
    /**
     * Cleared at the start of each run.
     */
    public static boolean pendingDialog;
    public static boolean stopRequested;
    /**
     * Evaluated once at class initialisation while kernelScale is still 9, so it is 72 and does
     * not follow later kernel changes.
     */
    public static final int maxWindowSize = 8 * kernelScale;
    /**
     * The kernel methods act only while this is 0.
     */
    public static int phase;
    /**
     * Selects which texts formatResults writes into the star analysis columns.
     */
    public static boolean starAnalysisDisabled;
    public static boolean registrationEnabled;
    /**
     * Copied from the skip-star-analysis toggle at each run start; it forces registration mode
     * index 3 and changes the texts formatResults writes.
     */
    public static boolean registrationDisabled;
    /**
     * Working copies used by findShift; each call overwrites both before use.
     */
    static double[][] frameMatrix1;
    static double[][] frameMatrix2;

    /**
     * Enlarges the smoothing kernel scale by a step that depends on the
     * current scale, recomputes the kernel and the search window of the
     * integration controller, and schedules a UI update.
     * Does nothing unless phase is 0.
     */
    public static void growKernel(boolean isRegistrationEnabled)
    {
        if (phase != 0)
        {
            return;
        }
        // The step grows with the scale: 1 below 5, 2 from 5 to 14 and 3 from 15 upwards, so scale
        // 9 becomes 11 and scale 15 becomes 18.
        int stepSize;
        
        if (kernelScale < 5)
        {
            stepSize = 1;
        }
        else if (kernelScale >= 5 & kernelScale < 15)
        {
            stepSize = 2;
        }
        else
        {
            stepSize = 3;
        }
        kernelScale = kernelScale + stepSize;
        // The spacing is a multiple of 10, so the radius computed next equals kernelScale: scale
        // 11 gives spacing 110 and radius round(11.0) = 11.
        sampleSpacing = kernelScale * 10;
        kernelRadius = Math.round((float) sampleSpacing / 10);
        // The kernel is rebuilt before kernelLength is read from it, so the two stay consistent.
        kernelMatrix = GaussianKernel.createGaussian2D(kernelRadius);
        kernelLength = kernelMatrix.length;
        // For scale 11 the step is 11 and the span 23.
        kernelStep = 1 * kernelScale;
        kernelSpan = kernelStep * 2 + 1;
        // The controller's search window becomes a square of side 2 * sampleSpacing around
        // centerX, centerY; with spacing 110 and centre 500, 400 it spans 390 to 610 horizontally
        // and 290 to 510 vertically. resetKernel leaves these bounds untouched.
        IntegrationController.searchLeft = centerX - sampleSpacing;
        IntegrationController.searchRight = centerX + sampleSpacing;
        IntegrationController.searchTop = centerY - sampleSpacing;
        IntegrationController.searchBottom = centerY + sampleSpacing;
        // The UI update is queued on the Swing event thread, so it runs there whichever thread
        // called this method.
        SwingUtilities.invokeLater(new RepaintOrDisplayTask());
    }

    /**
     * Resets the kernel scale to 1 and recomputes the derived kernel parameters.
     * Does nothing unless phase is 0.
     */
    public static void resetKernel()
    {
        if (phase != 0)
        {
            return;
        }
        // Scale 1 gives spacing 10, radius 1, step 1 and span 3; the controller's search window
        // bounds keep their previous values.
        kernelScale = 1;
        sampleSpacing = kernelScale * 10;
        kernelRadius = Math.round((float) sampleSpacing / 10);
        kernelMatrix = GaussianKernel.createGaussian2D(kernelRadius);
        kernelLength = kernelMatrix.length;
        kernelStep = 1 * kernelScale;
        kernelSpan = kernelStep * 2 + 1;
    }

    /**
     * Handles only the startAlignment command: it gathers the run settings, asks the user to
     * resolve conflicting options and submits the worker; other commands are ignored.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object[] comp;
        int counter, num;
        double[][][] def;
        String title, message;
        if ("startAlignment".equals(event.getActionCommand()))
        {
            // Without the frame table there is nothing to register, and the method returns before
            // any flag is reset.
            if (null == IntegrationController.frameRows)
            {
                return;
            }
            // Run flags of this and other panels are reset before processing starts, so results
            // and failures of an earlier run do not carry into this one.
            registrationFailed = false;
            CalibrationPanel.readyToRun = true;
            CalibrationPanel.cancelRequested = false;
            ProcessingFlags.starAnalysisFinished = true;
            ProcessingFlags.analysisFailed = false;
            mosaicMode = false;
            failureReported = false;
            NormalizationState.pendingSaveFlag = false;
            NormalizationState.resetFlag = false;
            // The controller is told that processing starts, running workers are cancelled and the
            // controls are disabled before new results are produced.
            IntegrationController.startProcessing(new String("4) REGISTER"));
            IntegrationController.cancelWorkers();
            this.analysisOk = IntegrationController.setControlsEnabled(false, false, false, true, true);
            IntegrationController.recountFrames();
            // Clearing both result arrays makes formatResults return early until the worker stores
            // new results.
            IntegrationController.registrationResults = null;
            IntegrationController.normalizationResults = null;
            // The progress window must exist before the worker is submitted, because
            // propertyChange writes to it on every progress event.
            this.progressWindow = new ConsolePanel(AstroPixelProcessor.mainFrame,
                    "4) REGISTER",
                    "4) REGISTER: performing registration based on star analysis results",
                    true, AstroPixelProcessor.defaultTimeoutMs);
            if (AstroPixelProcessor.sameCameraCheckBox.isSelected())
            {
                this.sameCameraOptics = true;
            }
            else
            {
                this.sameCameraOptics = false;
            }
            if (AstroPixelProcessor.skipStarAnalysisToggle.isSelected())
            {
                registrationDisabled = true;
            }
            else
            {
                registrationDisabled = false;
            }
            this.distortionModelName = AstroPixelProcessor.distortionModelComboBox.
                    getItemAt(AstroPixelProcessor.distortionModelComboBox.getSelectedIndex());
            // Compared against the combo's literal text; any other entry is treated as a profile
            // name and loaded.
            if (this.distortionModelName.equals("no distortion model"))
            {
                this.distortionCoeffs = null;
                this.distortionVector = null;
                this.hasDistortionModel = false;
            }
            else
            {
                comp = DistortionProfileLoader.loadDistortionParams(this.distortionModelName);
                this.distortionCoeffs = (double[][]) comp[0];
                this.distortionVector = (double[]) comp[1];
                comp = null;
                this.hasDistortionModel = true;
            }
            if (AstroPixelProcessor.useFrameDistortionBox.isSelected())
            {
                this.useFrameDistortion = true;
            }
            else
            {
                this.useFrameDistortion = false;
            }
            boolean optics = this.sameCameraOptics;
            // Without same camera and optics a loaded profile is ignored for the run: the
            // coefficients stay in the fields but hasDistortionModel becomes false. This has to
            // come before the dynamic distortion check, which may then switch dynamic correction
            // on.
            if (!optics)
            {
                this.hasDistortionModel = false;
            }
            // Example: with the options box checked and a profile selected, same camera on gives
            // dynamicDistortion false, while same camera off gives true.
            if (AstroPixelProcessor.registrationOptionsCheckBox.isSelected() && !this.hasDistortionModel)
            {
                this.dynamicDistortion = true;
            }
            else
            {
                this.dynamicDistortion = false;
            }
            this.redBalance = (double) IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000;
            this.greenBalance = (double) IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000;
            this.blueBalance = (double) IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000;
            if (AstroPixelProcessor.debayerCheckBox.isSelected())
            {
                this.flipDescriptors = true;
            }
            else
            {
                this.flipDescriptors = false;
            }
            this.demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.
                    getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
            this.bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.
                    getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
            if (AstroPixelProcessor.forceCfaCheckBox.isSelected())
            {
                this.forceCfa = true;
            }
            else
            {
                this.forceCfa = false;
            }
            this.registrationStarted = true;
            // def holds the two arrays returned by buildProjection; the first becomes offsetX and
            // the second offsetY.
            def = CalibrationSetup.buildProjection();
            this.offsetX = def[0];
            this.offsetY = def[1];
            comp = null;
            this.adaptivePedestal = false;
            if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected())
            {
                this.adaptivePedestal = true;
            }
            else
            {
                this.adaptivePedestal = false;
            }
            this.correctColdColumns = false;
            if (AstroPixelProcessor.coldColumnCheckBox.isSelected())
            {
                this.correctColdColumns = true;
            }
            this.coldColumnSigma = (double) AstroPixelProcessor.coldColumnCorrectionComboBox.
                    getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
            this.correctHotColumns = false;
            if (AstroPixelProcessor.hotColumnCheckBox.isSelected())
            {
                this.correctHotColumns = true;
            }
            this.hotColumnSigma = (double) AstroPixelProcessor.hotColumnCorrectionComboBox.
                    getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
            this.correctHotPixels = false;
            if (AstroPixelProcessor.hotPixelCheckBox.isSelected())
            {
                this.correctHotPixels = true;
            }
            this.hotPixelSigma = (double) AstroPixelProcessor.hotPixelCorrectionComboBox.
                    getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());
            // The kernel restarts at scale 1 for every run unless another phase is active, in
            // which case resetKernel leaves it unchanged.
            RegistrationPanel.resetKernel();
            registrationEnabled = true;
            this.starTarget = (int) AstroPixelProcessor.scaleStartComboBox.
                    getItemAt(AstroPixelProcessor.scaleStartComboBox.getSelectedIndex());
            this.scaleStop = (int) AstroPixelProcessor.scaleStopComboBox.
                    getItemAt(AstroPixelProcessor.scaleStopComboBox.getSelectedIndex());
            this.registrationMode = AstroPixelProcessor.registrationModeComboBox.
                    getItemAt(AstroPixelProcessor.registrationModeComboBox.getSelectedIndex());
            // Skipping star analysis overrides the mode the user selected with
            // registrationModes[3].
            if (registrationDisabled)
            {
                this.registrationMode = AstroPixelProcessor.registrationModes[3];
            }
            pendingDialog = false;

            // The mosaic checks run only in mode 1 and only when no light frame has both star
            // analysis flags 6 and 8 set; finding one such frame skips all three dialogs.
            if (this.registrationMode.equals(AstroPixelProcessor.registrationModes[1]))
            {
                // Set to true if a light frame with both selection flags set exists
                boolean modChecked = false;
                if (null != IntegrationController.frameRows && null != IntegrationController.starAnalysisResults)
                {
                    // The labelled break leaves the loop at the first matching frame.
                    check_next_box:
                    for (int i = 0; i < IntegrationController.frameRows.length; i++)
                    {
                        title = (String) IntegrationController.frameRows[i][1];
                        if (title.contains(AstroPixelProcessor.frameTypes[0]))
                        {
                            if ((boolean) IntegrationController.starAnalysisResults[i][6])
                            {
                                if ((boolean) IntegrationController.starAnalysisResults[i][8])
                                {
                                    modChecked = true;
                                    break check_next_box;
                                }
                            }
                        }
                    }
                }
                if (!modChecked)
                {
                    // Each of the three dialogs can set userCancelled, but the later dialogs are
                    // still shown; closing a dialog matches none of yes, no or cancel and falls to
                    // the default case.
                    if (this.sameCameraOptics)
                    {
                        title = "disable \"same camera and optics\"?";
                        message = "You are starting the mosaic registration mode, " + System.lineSeparator();
                        message += "with \"same camera and optics\" enabled." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "If you are registering previously created mosaic panels" + System.lineSeparator();
                        message += "or data that was already registered by APP or another application" + System.lineSeparator();
                        message += "you need to have this disabled." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "Do you want to disable \"same camera and optics\" ?";
                        num = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                message, title,
                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                AstroPixelProcessor.dialogIcon);
                        switch (num)
                        {
                            case JOptionPane.YES_OPTION:
                                // Turning same camera off also drops the profile, which lets the
                                // dynamic distortion question below appear.
                                AstroPixelProcessor.sameCameraCheckBox.setSelected(false);
                                this.sameCameraOptics = false;
                                this.hasDistortionModel = false;
                                break;
                            case JOptionPane.NO_OPTION:
                                break;
                            case JOptionPane.CANCEL_OPTION:
                                this.userCancelled = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // Any scale stop below 10 triggers the question, for example a stop of 6.
                    if (this.scaleStop < 10)
                    {
                        title = "Increase \"scale stop\" for mosaic mode?";
                        message = "You are starting the mosaic registration mode, " + System.lineSeparator();
                        message += "with possibly a too low \"scale stop\" value." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "A higher \"scale stop\" value corresponds to a " + System.lineSeparator();
                        message += "lower overlap % between the mosaic panels." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "For 10% overlap between the mosaic panels, " + System.lineSeparator();
                        message += "you need at least a \"scale stop\" of 10." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "Do you want to increase the \"scale stop\" to at least 10?";
                        num = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                message, title,
                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                AstroPixelProcessor.dialogIcon);
                        switch (num)
                        {
                            case JOptionPane.YES_OPTION:
                                // Looks up the combo entry whose value is 10 and selects it, then
                                // reads scaleStop back from the selection so the field and the
                                // combo agree.
                                int index = -1;
                                for (int i = 0; i < AstroPixelProcessor.scaleStopComboBox.getItemCount(); i++)
                                {
                                    if ((int) AstroPixelProcessor.scaleStopComboBox.getItemAt(i) == 10)
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                                AstroPixelProcessor.scaleStopComboBox.setSelectedIndex(index);
                                this.scaleStop = (int) AstroPixelProcessor.scaleStopComboBox.
                                        getItemAt(AstroPixelProcessor.scaleStopComboBox.getSelectedIndex());
                                break;
                            case JOptionPane.NO_OPTION:
                                break;
                            case JOptionPane.CANCEL_OPTION:
                                this.userCancelled = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // Shown when neither distortion source is active, which includes the case
                    // where the first dialog has just removed the profile.
                    if (!this.dynamicDistortion && !this.hasDistortionModel)
                    {
                        title = "enable \"dynamic distortion correction\"?";
                        message = "You are starting the mosaic registration mode, " + System.lineSeparator();
                        message += "without \"dynamic optical distortion correction\"." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "For almost all mosaics, you need this to be enabled" + System.lineSeparator();
                        message += "to get accurate registration." + System.lineSeparator();
                        message += System.lineSeparator();
                        message += "Do you want to enable \"dynamic distortion correction\" ?";
                        num = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                message, title,
                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                AstroPixelProcessor.dialogIcon);
                        switch (num)
                        {
                            case JOptionPane.YES_OPTION:
                                // Checking the box updates the visible control as well as this
                                // run's field, so the choice persists for later runs.
                                AstroPixelProcessor.registrationOptionsCheckBox.setSelected(true);
                                this.dynamicDistortion = true;
                                break;
                            case JOptionPane.NO_OPTION:
                                break;
                            case JOptionPane.CANCEL_OPTION:
                                this.userCancelled = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Example: no-distortion box checked, combo on "no distortion model" and dynamic
            // correction on gives true; any other combination gives false.
            if (AstroPixelProcessor.noDistortionCheckBox.isSelected())
            {
                if (this.distortionModelName.equals("no distortion model") && this.dynamicDistortion)
                {
                    this.noDistortionWithCorrection = true;
                }
                else
                {
                    this.noDistortionWithCorrection = false;
                }
            }
            else
            {
                this.noDistortionWithCorrection = false;
            }
            this.projectionModel = AstroPixelProcessor.registrationModelComboBox.
                    getItemAt(AstroPixelProcessor.registrationModelComboBox.getSelectedIndex());
            this.filterSetting = AstroPixelProcessor.filterComboBox.
                    getItemAt(AstroPixelProcessor.filterComboBox.getSelectedIndex());
            this.outlierThreshold = AstroPixelProcessor.distortionMarginComboBox.
                    getItemAt(AstroPixelProcessor.distortionMarginComboBox.getSelectedIndex());
            this.needsCalibration = false;
            // Calibrated projective registration needs a distortion source: with dynamic
            // correction it also requires camera calibration input, and with neither source the
            // user is warned and the model falls back to registrationModels[0].
            if (this.registrationMode.equals(AstroPixelProcessor.registrationModes[0])
                    || this.registrationMode.equals(AstroPixelProcessor.registrationModes[1]))
            {
                if (this.projectionModel.equals(AstroPixelProcessor.registrationModels[1]))
                {
                    // Non-short-circuit OR of two plain booleans, so the result equals that of ||.
                    if (this.dynamicDistortion | this.hasDistortionModel)
                    {
                        if (this.dynamicDistortion)
                        {
                            this.needsCalibration = true;
                        }
                        else if (!this.sameCameraOptics)
                        {
                            this.noDistortionWithCorrection = false;
                        }
                    }
                    else
                    {
                        title = "Calibrated projective registration mode is only possible" + System.lineSeparator();
                        title += "if dynamic distortion correction is enabled" + System.lineSeparator();
                        title += "or a camera profile is selected" + System.lineSeparator();
                        title += System.lineSeparator();
                        message = title + "projective registration model will be calculated if you click on OK";
                        // The dialog is built from a JOptionPane instead of showConfirmDialog so
                        // that dialogListener can be attached to the pane while it is shown.
                        JOptionPane optionPane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                        JDialog dialog = optionPane.createDialog(AstroPixelProcessor.mainFrame,
                                "Calibrated projective registration not possible!");
                        this.dialogListener = new SliderValueListener(this);
                        optionPane.addPropertyChangeListener(this.dialogListener);
                        // setVisible blocks here until the modal dialog closes.
                        dialog.setModal(true);
                        dialog.setVisible(true);
                        // This call only affects later showings, because setVisible on a modal
                        // dialog blocks until the dialog closes. The fallback to model 0 happens
                        // whichever button is pressed, and the model combo shows it to its readers.
                        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                        this.projectionModel = AstroPixelProcessor.registrationModels[0];
                        AstroPixelProcessor.registrationModelComboBox.setSelectedIndex(0);
                        // The listener is detached once the dialog has closed, so it gets no
                        // further events from this pane.
                        optionPane.removePropertyChangeListener(this.dialogListener);
                        this.dialogListener = null;
                        dialog = null;
                        optionPane = null;
                        message = null;
                        title = null;
                    }
                }
            }
            // A selected light counts as analysed only if column 1 contains " STAR" and column 10
            // does not contain "not selected"; a single unanalysed selected light clears
            // stars_analyzed.
            boolean stars_analyzed = true;
            this.hasLights = false;
            if (null != IntegrationController.frameRows)
            {
                counter = 0;
                for (int i = 0; i < IntegrationController.frameRows.length; i++)
                {
                    title = (String) IntegrationController.frameRows[i][1];
                    if (title.contains(AstroPixelProcessor.frameTypes[0]))
                    {
                        if ((boolean) IntegrationController.frameRows[i][0])
                        {
                            counter++;
                            this.hasLights = true;
                            boolean empty = false;
                            title = (String) IntegrationController.frameRows[i][1];
                            if (!title.contains(" STAR"))
                            {
                                empty = true;
                            }
                            else
                            {
                                title = (String) IntegrationController.frameRows[i][10];
                                if (title.contains("not selected"))
                                {
                                    empty = true;
                                }
                            }
                            if (empty)
                            {
                                stars_analyzed = false;
                            }
                        }
                    }
                }
            }
            // Stays 0 unless calibration values are entered and parse.
            this.focalRatio = 0;

            if (this.needsCalibration)
            {
                // Both fields sit on one panel so the two values come from a single OK/Cancel
                // dialog.
                JTextField focalText = new JTextField(6);
                JTextField pixelText = new JTextField(6);
                JPanel thePanel = new JPanel();

                thePanel.add(new JLabel("Please provide the following details for the reference frame (using only numbers):"));
                thePanel.add(new JLabel("focal length(mm):"));
                thePanel.add(focalText);
                thePanel.add(new JLabel("pixel size(micron):"));
                thePanel.add(pixelText);

                int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, thePanel,
                        "Initial camera calibration values", JOptionPane.OK_CANCEL_OPTION);

                if (JOptionPane.OK_OPTION == result)
                {
                    // Whitespace is removed and commas become dots, so "1 000,5" parses as 1000.5;
                    // an empty field becomes "0".
                    title = focalText.getText();
                    title = title.replaceAll("\\s", "");
                    title = title.replaceAll(",", ".");
                    if (title.equals(""))
                    {
                        title = "0";
                    }
                    message = pixelText.getText();
                    message = message.replaceAll("\\s", "");
                    message = message.replaceAll(",", ".");
                    if (message.equals(""))
                    {
                        message = "0";
                    }

                    try
                    {
                        // Example: 600 mm and 3.76 microns give 600 * 1000 / 3.76, about 159574.5.
                        // A NumberFormatException from either field resets the ratio to 0 and
                        // marks the run as cancelled.
                        this.focalRatio = Double.parseDouble(title) * 1000 / Double.parseDouble(message);
                    }
                    catch (NumberFormatException exc)
                    {
                        this.focalRatio = 0;
                        this.userCancelled = true;
                    }
                }
                else
                {
                    // Cancel or closing the dialog marks the run as cancelled.
                    this.userCancelled = true;
                }
                title = null;
                message = null;
                pixelText = null;
                focalText = null;
                thePanel = null;
            }
            // The message does not end the method; the worker is still created and submitted
            // below.
            if (!this.hasLights)
            {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "No lights available, so nothing to do");
            }
            // The analyse button is enabled only for this programmatic click, because doClick on a
            // disabled button fires no action; its action listeners are invoked during doClick,
            // before the worker is created.
            if (this.hasLights && !stars_analyzed)
            {
                AstroPixelProcessor.analyseStarsButton.setEnabled(true);
                AstroPixelProcessor.analyseStarsButton.doClick();
                AstroPixelProcessor.analyseStarsButton.setEnabled(false);
            }

            // The listener is attached before submission, so progress events from the worker reach
            // this panel from the start; the worker is submitted on every path past the first null
            // check, including after a cancellation.
            this.registrationTask = new CometDetectionWorker(this);
            this.registrationTask.addPropertyChangeListener(this);
            IntegrationController.taskExecutor.submit(this.registrationTask);
        }
    }

    /**
     * Forwards the registration task's progress to the progress window and
     * cancels the task when the progress window reports a cancellation.
     *
     * @param event - A PropertyChangeEvent object describing the
     * event source and the property that has changed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only events named progress are handled; any other property change is ignored.
        if ("progress" == event.getPropertyName())
        {
            // The new value is unboxed as an int; 42 gives the status text "Completed 42% "
            // followed by a line break.
            int progress = (int) event.getNewValue();
            this.progressWindow.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            this.progressWindow.setStatusText(message);
            // Of the two conditions only cancellation leads to action: cancel(true) asks the
            // worker to stop and allows it to be interrupted while running.
            if (this.progressWindow.isCancelled() || this.registrationTask.isDone())
            {
                if (this.progressWindow.isCancelled())
                {
                    this.registrationTask.cancel(true);
                }
            }
        }
    }

    /**
     * Gathers registration results from each frame and formats them
     * into human-readable text for display in the frame table, and
     * shows a warning when registration or star analysis failed.
     */
    public static void formatResults()
    {
        Object[] objs;
        float[] rate;
        double rat;
        String title;
        double[] nums;
        double maxDist;
        // Both result arrays are needed; actionPerformed clears them at run start, so a call
        // before new results arrive does nothing, not even the final console line.
        if (null == IntegrationController.registrationResults || null == IntegrationController.starAnalysisResults)
        {
            return;
        }
        boolean irregularReg = false;
        boolean warning = false;
        // Starts from the combo's mode but is replaced by index 14 of the info array of every
        // frame with star analysis flag 6 and registration flag 4 set, so the last such frame
        // decides the mode for the whole table.
        String regMode = AstroPixelProcessor.registrationModeComboBox.
                getItemAt(AstroPixelProcessor.registrationModeComboBox.getSelectedIndex());
        for (int b = 0; b < IntegrationController.registrationResults.length; b++)
        {
            if ((boolean) IntegrationController.starAnalysisResults[b][6])
            {
                if ((boolean) IntegrationController.registrationResults[b][0][4])
                {
                    objs = (Object[]) IntegrationController.registrationResults[b][0][8];
                    if (null != objs)
                    {
                        if (null != objs[14])
                        {
                            regMode = (String) objs[14];
                        }
                    }
                }
            }
        }
        // maxDist and the number format are set only while frame 0 is processed; later frames
        // reuse that format, and if frame 0 skips the comet branch the default "0.00" stays.
        maxDist = 0;
        Object[][] cometPos;
        NumberFormat form1 = new DecimalFormat("0.00");
        for (int b = 0; b < IntegrationController.frameRows.length; b++)
        {
            title = (String) IntegrationController.frameRows[b][1];
            if (title.contains(AstroPixelProcessor.frameTypes[0]))
            {
                if ((boolean) IntegrationController.starAnalysisResults[b][6])
                {
                    if ((boolean) IntegrationController.registrationResults[b][0][4])
                    {
                        // Mode index 2 shows comet offsets from index 15 of the info array, whose
                        // rows are indexed by frame and hold x at 0, y at 1 and a validity flag at
                        // 2.
                        if (regMode.equals(AstroPixelProcessor.registrationModes[2]))
                        {
                            if (null != IntegrationController.registrationResults[b][0][8])
                            {
                                objs = (Object[]) IntegrationController.registrationResults[b][0][8];
                                if (null != objs[15])
                                {
                                    cometPos = (Object[][]) objs[15];

                                    // The largest valid x or y over all rows fixes the number of
                                    // integer digits: a maximum of 250 selects "000.0", so 12.5 is
                                    // shown as "012.5".
                                    if (b == 0)
                                    {
                                        for (int c = 0; c < cometPos.length; c++)
                                        {
                                            if ((boolean) cometPos[c][2])
                                            {
                                                if ((double) cometPos[c][0] > maxDist)
                                                {
                                                    maxDist = (double) cometPos[c][0];
                                                }
                                                if ((double) cometPos[c][1] > maxDist)
                                                {
                                                    maxDist = (double) cometPos[c][1];
                                                }
                                            }
                                        }

                                        // A maximum below 10, including 0 when no row is valid,
                                        // and one of 10000 or more both use "0.0".
                                        if (maxDist < 10)
                                        {
                                            form1 = new DecimalFormat("0.0");
                                        }
                                        else if (maxDist >= 10 && maxDist < 100)
                                        {
                                            form1 = new DecimalFormat("00.0");
                                        }
                                        else if (maxDist >= 100 && maxDist < 1000)
                                        {
                                            form1 = new DecimalFormat("000.0");
                                        }
                                        else if (maxDist >= 1000 && maxDist < 10000)
                                        {
                                            form1 = new DecimalFormat("0000.0");
                                        }
                                        else
                                        {
                                            form1 = new DecimalFormat("0.0");
                                        }
                                    }
                                    // The shown offsets are the negated stored values, with an
                                    // explicit plus sign for non-negative parts; stored x -3.2 and
                                    // y 1.5 show as "Comet dX: +3.2 dY: -1.5" with format "0.0".
                                    // The final else covers one negated part below zero with the
                                    // other exactly zero.
                                    if (starAnalysisDisabled)
                                    {
                                        if ((boolean) cometPos[b][2])
                                        {
                                            if (-(double) cometPos[b][0] == 0 && -(double) cometPos[b][1] == 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX:  " + form1.format(0) + " dY:  " + form1.format(0);
                                            }
                                            else if (-(double) cometPos[b][0] >= 0 && -(double) cometPos[b][1] >= 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: +" + form1.format(-(double) cometPos[b][0]) + " dY: +" + form1.format(-(double) cometPos[b][1]);
                                            }
                                            else if (-(double) cometPos[b][0] < 0 && -(double) cometPos[b][1] > 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: " + form1.format(-(double) cometPos[b][0]) + " dY: +" + form1.format(-(double) cometPos[b][1]);
                                            }
                                            else if (-(double) cometPos[b][0] > 0 && -(double) cometPos[b][1] < 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: +" + form1.format(-(double) cometPos[b][0]) + " dY: " + form1.format(-(double) cometPos[b][1]);
                                            }
                                            else if (-(double) cometPos[b][0] < 0 && -(double) cometPos[b][1] < 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: " + form1.format(-(double) cometPos[b][0]) + " dY: " + form1.format(-(double) cometPos[b][1]);
                                            }
                                            else
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: " + form1.format(-(double) cometPos[b][0]) + " dY: " + form1.format(-(double) cometPos[b][1]);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Same layout as above, with the string at index 5 of the
                                        // registration entry appended after "  -  RMS: ".
                                        if ((boolean) cometPos[b][2])
                                        {
                                            if (-(double) cometPos[b][0] == 0 && -(double) cometPos[b][1] == 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX:  " + form1.format(0) + " dY:  " + form1.format(0)
                                                        + "  -  RMS: " + (String) IntegrationController.registrationResults[b][0][5];
                                            }
                                            else if (-(double) cometPos[b][0] >= 0 && -(double) cometPos[b][1] >= 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: +" + form1.format(-(double) cometPos[b][0]) + " dY: +" + form1.format(-(double) cometPos[b][1])
                                                        + "  -  RMS: " + (String) IntegrationController.registrationResults[b][0][5];
                                            }
                                            else if (-(double) cometPos[b][0] < 0 && -(double) cometPos[b][1] > 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: " + form1.format(-(double) cometPos[b][0]) + " dY: +" + form1.format(-(double) cometPos[b][1])
                                                        + "  -  RMS: " + (String) IntegrationController.registrationResults[b][0][5];
                                            }
                                            else if (-(double) cometPos[b][0] > 0 && -(double) cometPos[b][1] < 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: +" + form1.format(-(double) cometPos[b][0]) + " dY: " + form1.format(-(double) cometPos[b][1])
                                                        + "  -  RMS: " + (String) IntegrationController.registrationResults[b][0][5];
                                            }
                                            else if (-(double) cometPos[b][0] < 0 && -(double) cometPos[b][1] < 0)
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: " + form1.format(-(double) cometPos[b][0]) + " dY: " + form1.format(-(double) cometPos[b][1])
                                                        + "  -  RMS: " + (String) IntegrationController.registrationResults[b][0][5];
                                            }
                                            else
                                            {
                                                IntegrationController.frameRows[b][11] = "Comet dX: " + form1.format(-(double) cometPos[b][0]) + " dY: " + form1.format(-(double) cometPos[b][1])
                                                        + "  -  RMS: " + (String) IntegrationController.registrationResults[b][0][5];
                                            }

                                        }
                                    }

                                    cometPos = null;
                                }

                                objs = null;
                            }
                        }
                        else if (registrationDisabled || regMode.equals(AstroPixelProcessor.registrationModes[3]))
                        {
                            IntegrationController.frameRows[b][11] = "registration disabled";
                        }
                        else
                        {
                            IntegrationController.frameRows[b][11] = (String) IntegrationController.registrationResults[b][0][5];
                        }
                        // Columns 10, 9 and 6 take different sources depending on whether star
                        // analysis was disabled.
                        if (starAnalysisDisabled)
                        {
                            IntegrationController.frameRows[b][10] = AstroPixelProcessor.preciseFormat.format(IntegrationController.starAnalysisResults[b][1]);
                            IntegrationController.frameRows[b][9] = "star analysis disabled";
                            IntegrationController.frameRows[b][6] = "star analysis disabled";
                        }
                        else
                        {
                            // With analysis on, column 10 shows index 12 of the registration
                            // entry; column 9 shows the two values of the star analysis pair at
                            // index 2 with their normalised ratio, followed, when registration
                            // ran, by " -- " and the same for the registration pair at index 13.
                            rat = (double) IntegrationController.registrationResults[b][0][12];
                            IntegrationController.frameRows[b][10] = AstroPixelProcessor.preciseFormat.format(rat);
                            rate = (float[]) IntegrationController.starAnalysisResults[b][2];
                            rat = (double) RatioUtil.normalisedRatio(rate);
                            IntegrationController.frameRows[b][9] = AstroPixelProcessor.preciseFormat.format(rate[0])
                                    + " " + AstroPixelProcessor.preciseFormat.format(rate[1]) + " "
                                    + AstroPixelProcessor.preciseFormat.format(rat);
                            rate = null;
                            if (!registrationDisabled)
                            {
                                nums = (double[]) IntegrationController.registrationResults[b][0][13];
                                rat = (double) RatioUtil.normalisedRatio(nums);
                                IntegrationController.frameRows[b][9] = IntegrationController.frameRows[b][9] + " -- "
                                        + AstroPixelProcessor.preciseFormat.format(nums[0]) + " "
                                        + AstroPixelProcessor.preciseFormat.format(nums[1]) + " "
                                        + AstroPixelProcessor.preciseFormat.format(rat);
                                nums = null;
                                // Column 6 combines index 0 of the star analysis entry with index
                                // 14 of the registration entry.
                                IntegrationController.frameRows[b][6] = AstroPixelProcessor.shortFormat.format(IntegrationController.starAnalysisResults[b][0]) + " "
                                        + AstroPixelProcessor.shortFormat.format(IntegrationController.registrationResults[b][0][14]);
                            }
                            else
                            {
                                IntegrationController.frameRows[b][6] = AstroPixelProcessor.shortFormat.format(IntegrationController.starAnalysisResults[b][0]);
                            }

                        }
                    }
                    else if ((boolean) IntegrationController.frameRows[b][0])
                    {
                        IntegrationController.frameRows[b][11] = "registration failed";
                        irregularReg = true;
                    }
                    else
                    {
                        IntegrationController.frameRows[b][11] = "not selected";
                    }
                }
                else if ((boolean) IntegrationController.frameRows[b][0])
                {
                    IntegrationController.frameRows[b][11] = "registration failed";
                    warning = true;
                }
                else
                {
                    IntegrationController.frameRows[b][11] = "not selected";
                }
            }
            else
            {
                IntegrationController.frameRows[b][11] = "-";
                IntegrationController.frameRows[b][10] = "-";
                IntegrationController.frameRows[b][9] = "-";
                IntegrationController.frameRows[b][6] = "-";
            }
            IntegrationController.frameRows[b][7] = "-";
            IntegrationController.frameRows[b][8] = "-";
        }
        // Registration failure takes precedence: at most one dialog is shown, and the star
        // analysis warning appears only when no registration failed.
        if (irregularReg)
        {
            RegistrationPanel.failureReported = true;
            JTextArea text = new JTextArea();
            text.append(System.lineSeparator() + System.lineSeparator());
            text.append("Registration failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
            text.append("Possible solutions for a successfull registration are:" + System.lineSeparator() + System.lineSeparator());
            text.append("- increase the automatic #stars target in 3) ANALYSE STARS" + System.lineSeparator());
            text.append("- disable same camera and optics (if enabled)" + System.lineSeparator());
            text.append("- try different pattern recognition descriptors" + System.lineSeparator());
            text.append("- increase the scale stop level" + System.lineSeparator());
            text.append("  especially if you have data of different image scales or" + System.lineSeparator());
            text.append("  with little overlap between the frames" + System.lineSeparator());
            text.append("- enable flip descriptors in X/Y" + System.lineSeparator());
            text.append("  if you need to register data from different telescopes" + System.lineSeparator() + System.lineSeparator());
            new WarningDialog().showWarning(text);
            text = null;
        }
        else if (warning & !irregularReg)
        {
            RegistrationPanel.failureReported = true;
            JTextArea text = new JTextArea();
            text.append(System.lineSeparator() + System.lineSeparator());
            text.append("Star analysis failed on some of the frames !" + System.lineSeparator() + System.lineSeparator());
            text.append("Please check the problematic frames for any artefacts." + System.lineSeparator() + System.lineSeparator());
            text.append("If the frames don't have clear artefacts or capture issues " + System.lineSeparator() + "and if the frames do contain stars," + System.lineSeparator());
            text.append("please report this problem to support at " + System.lineSeparator() + System.lineSeparator());
            text.append("support@helpdesk.example" + System.lineSeparator() + System.lineSeparator());
            new WarningDialog().showWarning(text);
            text = null;
        }
        // Written on every call that passes the null check, whether or not a warning was shown.
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("4) REGISTER: received all results");
    }

    // kernelWidth is the kernel's side length, kernelHeight the offset of its centre
    static void convolve(double[][] result, int width, int height,
                         double[][] kernel, int kernelWidth, int kernelHeight,
                         double[][] data)
    {
        // result must be preallocated with at least height rows of width cells, and data is
        // indexed data[y][x]. A pixel is interior when the kernel centred on it stays inside the
        // image: for width 5 and a 3x3 kernel with offset 1, x runs from 1 to 3.
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                double value;
                if ((x >= kernelHeight) && (x < width - kernelHeight) &&
                        (y >= kernelHeight) && (y < height - kernelHeight))
                {
                    // Central part of the image in which the kernel fits entirely
                    value = 0;
                    for (int ky = 0; ky < kernelWidth; ky++)
                    {
                        for (int kx = 0; kx < kernelWidth; kx++)
                        {
                            // ix and iy place kernel cell kx, ky relative to the centre, so cell
                            // (offset, offset) meets pixel (x, y).
                            int ix = x + (kx - kernelHeight);
                            int iy = y + (ky - kernelHeight);
                            double pixel = data[iy][ix];
                            value += kernel[ky][kx] * pixel;
                        }
                    }
                }
                else
                {
                    // Edge case, the kernel is only partly inside the image.
                    // Only the available pixels are multiplied, and the result is
                    // normalised by the sum of the kernel cells that were used.
                    value = 0;
                    double products = 0;
                    for (int ky = 0; ky < kernelWidth; ky++)
                    {
                        for (int kx = 0; kx < kernelWidth; kx++)
                        {
                            int ix = x + (kx - kernelHeight);
                            int iy = y + (ky - kernelHeight);
                            // Example: with a 3x3 kernel the corner pixel (0, 0) uses only the
                            // four cells over pixels (0,0), (1,0), (0,1) and (1,1), and their
                            // weights form the divisor. Interior pixels are not divided, so edge
                            // and interior results share one scale only when the kernel sums to 1.
                            if ((ix >= 0) && (ix < width) && (iy >= 0) && (iy < height))
                            {
                                double pixel = data[iy][ix];
                                value += kernel[ky][kx] * pixel;
                                products += kernel[ky][kx];
                            }
                        }
                    }
                    value = value / products; // normalization
                }
                result[y][x] = value;
            }
        }
    }

    /**
     * Finds the sub-pixel shift of the star patch in starPatch2 relative to the one in starPatch1, by
     * minimising the sum of absolute differences between the two patches. Each array holds the
     * patch matrix at index 0, its top, bottom, left and right bounds at 1 to 4, the star centre x
     * and y at 5 and 6, the background at 7 and the star diameter at 8. The result is {x shift, y
     * shift}; it stays {0, 0} if no candidate sum is finite and below Double.MAX_VALUE.
     */
    final double[] findShift(Object[] starPatch1, Object[] starPatch2, int verticalWindowCenter, boolean verticalIsCentered)
    {
        // Only the copies in frameMatrix1 and frameMatrix2 are modified below; the patch arrays
        // supply bounds, centres, backgrounds and diameters.
        frameMatrix1 = MatrixOperations.copy((double[][]) starPatch1[0]);
        int topOfStar1 = (int) starPatch1[1];
        int bottomOfStar1 = (int) starPatch1[2];
        int leftOfStar1 = (int) starPatch1[3];
        int rightOfStar1 = (int) starPatch1[4];
        int xCenterOfStar1 = (int) starPatch1[5];
        int yCenterOfStar1 = (int) starPatch1[6];
        double starBackground1 = (double) starPatch1[7];

        // xCenterOfImage1 is the extent bottom - top + 1 and yCenterOfImage1 the extent right -
        // left + 1; top 100 and bottom 140 give 41.
        int xCenterOfImage1 = (bottomOfStar1 - topOfStar1 + 1);
        int yCenterOfImage1 = (rightOfStar1 - leftOfStar1 + 1);

        // Patch centre in image coordinates: top 100 with extent 41 gives 100 + 20 = 120, and
        // buffX1 is the star's offset from it, so a star at 123 gives 3.
        int centerOfImageAddX1 = topOfStar1 + ((xCenterOfImage1 - 1) / 2);
        int centerOfImageAddY1 = leftOfStar1 + ((yCenterOfImage1 - 1) / 2);

        int buffX1 = xCenterOfStar1 - centerOfImageAddX1;
        int buffY1 = yCenterOfStar1 - centerOfImageAddY1;

        double starDiameter1 = (double) starPatch1[8];

        frameMatrix2 = MatrixOperations.copy((double[][]) starPatch2[0]);
        int topOfStar2 = (int) starPatch2[1];
        int leftOfStar2 = (int) starPatch2[3];
        int xCenterOfStar2 = (int) starPatch2[5];
        int yCenterOfStar2 = (int) starPatch2[6];
        double starBackground2 = (double) starPatch2[7];

        // Patch 2's centre uses patch 1's extents, so both patches are expected to have the same
        // size.
        int centerOfImageAddX2 = topOfStar2 + ((xCenterOfImage1 - 1) / 2);
        int centerOfImageAddY2 = leftOfStar2 + ((yCenterOfImage1 - 1) / 2);

        int buffX2 = xCenterOfStar2 - centerOfImageAddX2;
        int buffY2 = yCenterOfStar2 - centerOfImageAddY2;

        double starDiameter2 = (double) starPatch2[8];

        // Example: extents 41 and 41 with star diameters 9 and 11 give a mean diameter of 10,
        // diameterX 41 and searchRadius round(20.5 - 5) = 16.
        double starDiameter = (starDiameter1 + starDiameter2) / 2;
        int diameterX = (xCenterOfImage1 + yCenterOfImage1) / 2;
        int searchRadius
                = (int) Math.round((double) diameterX / 2 - starDiameter / 2);

        // The radius is clamped to at least 2 * kernelScale and at most half the mean extent minus
        // 2 * kernelScale; with kernelScale 1 the example's bounds are 2 and 18.5, so 16 is kept.
        if (searchRadius < 2 * RegistrationPanel.kernelScale)
        {
            searchRadius = 2 * RegistrationPanel.kernelScale;
        }
        else if (searchRadius > (double) diameterX / 2 -
                2 * RegistrationPanel.kernelScale)
        {
            searchRadius = (int) Math.round((double) diameterX / 2 -
                    2 * RegistrationPanel.kernelScale);
        }
        // Largest integer shift tried in each direction
        int shiftRange = 2 * RegistrationPanel.kernelScale;

        // The radius grows until every star offset fits with shiftRange + 1 pixels to spare: an
        // offset of 15 with shiftRange 2 raises 16 to 18. These checks run after the upper clamp,
        // so they can exceed it.
        if (Math.abs(buffX1) > searchRadius - shiftRange - 1)
        {
            searchRadius = Math.abs(buffX1) + shiftRange + 1;
        }
        if (Math.abs(buffX2) > searchRadius - shiftRange - 1)
        {
            searchRadius = Math.abs(buffX2) + shiftRange + 1;
        }
        if (Math.abs(buffY1) > searchRadius - shiftRange - 1)
        {
            searchRadius = Math.abs(buffY1) + shiftRange + 1;
        }
        if (Math.abs(buffY2) > searchRadius - shiftRange - 1)
        {
            searchRadius = Math.abs(buffY2) + shiftRange + 1;
        }

        // Background is subtracted from both copies and each copy's peak above background is
        // recorded; both maxima start at 0, so a patch lying entirely below its background keeps a
        // peak of 0.
        double maxValueOfSubtractedFrame1 = 0;
        double maxValueOfSubtractedFrame2 = 0;

        for (int y = 0; y < yCenterOfImage1; y++)
        {
            for (int x = 0; x < xCenterOfImage1; x++)
            {
                double minusValue1 = frameMatrix1[y][x] - starBackground1;
                double minusValue2 = frameMatrix2[y][x] - starBackground2;
                frameMatrix1[y][x] = minusValue1;
                frameMatrix2[y][x] = minusValue2;

                if (minusValue1 > maxValueOfSubtractedFrame1)
                {
                    maxValueOfSubtractedFrame1 = minusValue1;
                }
                if (minusValue2 > maxValueOfSubtractedFrame2)
                {
                    maxValueOfSubtractedFrame2 = minusValue2;
                }
            }
        }

        // Both copies are later divided by the larger peak, so the brighter star peaks at 1 and
        // the fainter one at the ratio of the peaks.
        double differenceOfBackgroundMax;
        if (maxValueOfSubtractedFrame1 > maxValueOfSubtractedFrame2)
        {
            differenceOfBackgroundMax = maxValueOfSubtractedFrame1;
        }
        else
        {
            differenceOfBackgroundMax = maxValueOfSubtractedFrame2;
        }

        // quotient ends as the smaller of the two peak ratios, at most 1; with peaks 80 and 100 it
        // is 0.8.
        double quotient = maxValueOfSubtractedFrame1 / maxValueOfSubtractedFrame2;
        double fraction_quotient = 1 / quotient;

        if (fraction_quotient < quotient)
        {
            quotient = fraction_quotient;
        }

        // pixelFloor is 2 * quotient - 1 clamped to 0 to 0.5: quotient 0.8 gives 0.6, clipped to
        // 0.5; 0.7 gives 0.4; 0.5 or less gives 0. Similar peaks thus set a higher floor and
        // flatten more of the faint surroundings.
        double convert = quotient - 1;
        convert = 2 * convert;
        convert = 1 + convert;
        double pixelFloor = convert;
        if (pixelFloor < 0)
        {
            pixelFloor = 0;
        }

        if (pixelFloor > 0.5)
        {
            pixelFloor = 0.5;
        }

        for (int y = 0; y < yCenterOfImage1; y++)
        {
            for (int x = 0; x < xCenterOfImage1; x++)
            {
                double divPixel = frameMatrix1[y][x] / differenceOfBackgroundMax;
                frameMatrix1[y][x] = divPixel;
                double divPixel2 = frameMatrix2[y][x] / differenceOfBackgroundMax;
                frameMatrix2[y][x] = divPixel2;
                // Normalised values below the floor are raised to it, so faint background adds the
                // same constant in both patches.
                if (divPixel < pixelFloor)
                {
                    frameMatrix1[y][x] = pixelFloor;
                }
                if (divPixel2 < pixelFloor)
                {
                    frameMatrix2[y][x] = pixelFloor;
                }
            }
        }

        // Each value is raised to the power 2, which weights the bright core more than the wings:
        // 0.9 becomes 0.81 while 0.5 becomes 0.25.
        for (int y = 0; y < yCenterOfImage1; y++)
        {
            for (int x = 0; x < xCenterOfImage1; x++)
            {
                double pixelPower1 = frameMatrix1[y][x];
                double power1 = MathUtils.pow(pixelPower1, 2);
                double pixelPower2 = frameMatrix2[y][x];
                double power2 = MathUtils.pow(pixelPower2, 2);
                frameMatrix1[y][x] = power1;
                frameMatrix2[y][x] = power2;
            }
        }

        // minimumValue is the best sum over the whole search and moved1, moved2 its shift; they
        // change only on a strict improvement, so among equal sums the first one evaluated wins.
        double minimumValue = Double.MAX_VALUE;
        double moved1 = 0;
        double moved2 = 0;

        // Sub-pixel step of the bilinear interpolation
        double subtract = 1;
        // With verticalWindowCenter 4 the fractional steps are 0, 0.25, 0.5 and 0.75; a value of 1
        // tries only whole-pixel shifts, and 0 or less tries none.
        if (verticalWindowCenter > 1)
        {
            subtract = 1.0 / verticalWindowCenter;
        }

        // Shifts of zero and upwards; each search direction stops after more than
        // five steps without improvement
        int timeout = 0;
        double minValue = Double.MAX_VALUE;
        // Integer y runs from 0 to -shiftRange inclusive here and from 0 to shiftRange - 1 in the
        // second pass; x likewise runs from 0 down to -shiftRange and then from 0 to shiftRange -
        // 1, so x 0 is evaluated twice. With fractions added, shiftRange 2 covers -2 to 1.75 on
        // each axis.
        for (int y = 0; y >= -shiftRange; y--)
        {
            double minimumValue1 = Double.MAX_VALUE;
            int timeout1 = 0;
            for (int x = 0; x >= -shiftRange; x--)
            {
                double minimumAverage = Double.MAX_VALUE;
                int timeout8 = 0;
                // u selects the vertical fraction (slope) and v the horizontal one (intercept).
                // The stop counters are never reset, so it is the sixth non-improving evaluation
                // overall, not six in a row, that ends a loop.
                for (int u = 0; u < verticalWindowCenter; u++)
                {
                    double slope = u * subtract;
                    double tempMinVal = Double.MAX_VALUE;
                    int timeout9 = 0;
                    for (int v = 0; v < verticalWindowCenter; v++)
                    {
                        double intercept = v * subtract;
                        double absoluteSum = 0;
                        // Only the central square from searchRadius to extent - searchRadius
                        // inclusive is compared: extent 41 and radius 16 give rows and columns 16
                        // to 25, 100 pixels per candidate.
                        for (int k = searchRadius; k <= yCenterOfImage1 - searchRadius; k++)
                        {
                            for (int l = searchRadius; l <= xCenterOfImage1 - searchRadius; l++)
                            {
                                // Bilinear interpolation of patch 2 at row k + buffY2 + y + slope
                                // and column l + buffX2 + x + intercept, compared with patch 1 at
                                // k + buffY1, l + buffX1; the star offsets align the two star
                                // centres before the trial shift is applied.
                                double outputPixel
                                        = (1 - slope) * ((1 - intercept) * frameMatrix2[k + buffY2 + y][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y][l + buffX2 + x + 1])
                                        + slope * ((1 - intercept) * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x + 1]);
                                absoluteSum += Math.abs(frameMatrix1[k + buffY1][l + buffX1] - outputPixel);
                            }
                        }
                        if (absoluteSum < tempMinVal)
                        {
                            tempMinVal = absoluteSum;
                        }
                        else
                        {
                            timeout9++;
                            if (timeout9 > 5)
                            {
                                break;
                            }
                        }
                        // The global best is updated for every evaluated candidate, independently
                        // of the local minima that drive the early stops.
                        if (absoluteSum < minimumValue)
                        {
                            minimumValue = absoluteSum;
                            moved1 = x + intercept;
                            moved2 = y + slope;
                        }
                    }
                    if (tempMinVal < minimumAverage)
                    {
                        minimumAverage = tempMinVal;
                    }
                    else
                    {
                        timeout8++;
                        if (timeout8 > 5)
                        {
                            break;
                        }
                    }
                }
                // minimumValue1 keeps the best result over negative x for this y, and the x loop
                // ends after its sixth non-improving step.
                if (minimumAverage < minimumValue1)
                {
                    minimumValue1 = minimumAverage;
                }
                else
                {
                    timeout1++;
                    if (timeout1 > 5)
                    {
                        break;
                    }
                }
            }
            // Positive x shifts for the same y, with their own row minimum and stop counter.
            double minimumValue2 = Double.MAX_VALUE;
            int timeout2 = 0;
            for (int x = 0; x < shiftRange; x++)
            {
                double minimumAverage = Double.MAX_VALUE;
                int timeout8 = 0;
                for (int u = 0; u < verticalWindowCenter; u++)
                {
                    double slope = u * subtract;
                    double tempMinVal = Double.MAX_VALUE;
                    int timeout9 = 0;
                    for (int v = 0; v < verticalWindowCenter; v++)
                    {
                        double intercept = v * subtract;
                        double absoluteSum = 0;
                        for (int k = searchRadius; k <= yCenterOfImage1 - searchRadius; k++)
                        {
                            for (int l = searchRadius; l <= xCenterOfImage1 - searchRadius; l++)
                            {
                                double outputPixel
                                        = (1 - slope) * ((1 - intercept) * frameMatrix2[k + buffY2 + y][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y][l + buffX2 + x + 1])
                                        + slope * ((1 - intercept) * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x + 1]);
                                absoluteSum += Math.abs(frameMatrix1[k + buffY1][l + buffX1] - outputPixel);
                            }
                        }
                        if (absoluteSum < tempMinVal)
                        {
                            tempMinVal = absoluteSum;
                        }
                        else
                        {
                            timeout9++;
                            if (timeout9 > 5)
                            {
                                break;
                            }
                        }
                        if (absoluteSum < minimumValue)
                        {
                            minimumValue = absoluteSum;
                            moved1 = x + intercept;
                            moved2 = y + slope;
                        }
                    }
                    if (tempMinVal < minimumAverage)
                    {
                        minimumAverage = tempMinVal;
                    }
                    else
                    {
                        timeout8++;
                        if (timeout8 > 5)
                        {
                            break;
                        }
                    }
                }
                if (minimumAverage < minimumValue2)
                {
                    minimumValue2 = minimumAverage;
                }
                else
                {
                    timeout2++;
                    if (timeout2 > 5)
                    {
                        break;
                    }
                }
            }
            // The y loop stops after the sixth row in which neither x direction beat the best row
            // minimum so far. With shiftRange 2 each loop has at most three steps, so these stops
            // only shorten the search for larger scales, such as kernelScale 11 with shiftRange
            // 22.
            if (!(minimumValue2 < minValue) && !(minimumValue1 < minValue))
            {
                timeout++;
                if (timeout > 5)
                {
                    break;
                }
            }
            else
            {
                if (minimumValue1 < minValue)
                {
                    minValue = minimumValue1;
                }
                if (minimumValue2 < minValue)
                {
                    minValue = minimumValue2;
                }
            }
        }

        // Shifts of zero and downwards
        int timeout6 = 0;
        double minVal = Double.MAX_VALUE;
        // Second pass over y from 0 to shiftRange - 1, so y 0 is searched in both passes, with a
        // fresh stop counter and row minimum.
        for (int y = 0; y < shiftRange; y++)
        {
            double minimumValue1 = Double.MAX_VALUE;
            int timeout1 = 0;
            for (int x = 0; x >= -shiftRange; x--)
            {
                double minimumAverage = Double.MAX_VALUE;
                int timeout8 = 0;
                for (int u = 0; u < verticalWindowCenter; u++)
                {
                    double slope = u * subtract;
                    double tempMinVal = Double.MAX_VALUE;
                    int timeout9 = 0;
                    for (int v = 0; v < verticalWindowCenter; v++)
                    {
                        double intercept = v * subtract;
                        double absoluteSum = 0;
                        for (int k = searchRadius; k <= yCenterOfImage1 - searchRadius; k++)
                        {
                            for (int l = searchRadius; l <= xCenterOfImage1 - searchRadius; l++)
                            {
                                double outputPixel
                                        = (1 - slope) * ((1 - intercept) * frameMatrix2[k + buffY2 + y][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y][l + buffX2 + x + 1])
                                        + slope * ((1 - intercept) * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x + 1]);
                                absoluteSum += Math.abs(frameMatrix1[k + buffY1][l + buffX1] - outputPixel);
                            }
                        }
                        if (absoluteSum < tempMinVal)
                        {
                            tempMinVal = absoluteSum;
                        }
                        else
                        {
                            timeout9++;
                            if (timeout9 > 5)
                            {
                                break;
                            }
                        }
                        if (absoluteSum < minimumValue)
                        {
                            minimumValue = absoluteSum;
                            moved1 = x + intercept;
                            moved2 = y + slope;
                        }
                    }
                    if (tempMinVal < minimumAverage)
                    {
                        minimumAverage = tempMinVal;
                    }
                    else
                    {
                        timeout8++;
                        if (timeout8 > 5)
                        {
                            break;
                        }
                    }
                }
                if (minimumAverage < minimumValue1)
                {
                    minimumValue1 = minimumAverage;
                }
                else
                {
                    timeout1++;
                    if (timeout1 > 5)
                    {
                        break;
                    }
                }
            }
            double minimumValue2 = Double.MAX_VALUE;
            int timeout2 = 0;
            for (int x = 0; x < shiftRange; x++)
            {
                double minimumAverage = Double.MAX_VALUE;
                int timeout8 = 0;
                for (int u = 0; u < verticalWindowCenter; u++)
                {
                    double slope = u * subtract;
                    double tempMinVal = Double.MAX_VALUE;
                    int timeout9 = 0;
                    for (int v = 0; v < verticalWindowCenter; v++)
                    {
                        double intercept = v * subtract;
                        double absoluteSum = 0;
                        for (int k = searchRadius; k <= yCenterOfImage1 - searchRadius; k++)
                        {
                            for (int l = searchRadius; l <= xCenterOfImage1 - searchRadius; l++)
                            {
                                double outputPixel
                                        = (1 - slope) * ((1 - intercept) * frameMatrix2[k + buffY2 + y][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y][l + buffX2 + x + 1])
                                        + slope * ((1 - intercept) * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x]
                                        + intercept * frameMatrix2[k + buffY2 + y + 1][l + buffX2 + x + 1]);
                                absoluteSum += Math.abs(frameMatrix1[k + buffY1][l + buffX1] - outputPixel);
                            }
                        }
                        if (absoluteSum < tempMinVal)
                        {
                            tempMinVal = absoluteSum;
                        }
                        else
                        {
                            timeout9++;
                            if (timeout9 > 5)
                            {
                                break;
                            }
                        }
                        if (absoluteSum < minimumValue)
                        {
                            minimumValue = absoluteSum;
                            moved1 = x + intercept;
                            moved2 = y + slope;
                        }
                    }
                    if (tempMinVal < minimumAverage)
                    {
                        minimumAverage = tempMinVal;
                    }
                    else
                    {
                        timeout8++;
                        if (timeout8 > 5)
                        {
                            break;
                        }
                    }
                }
                if (minimumAverage < minimumValue2)
                {
                    minimumValue2 = minimumAverage;
                }
                else
                {
                    timeout2++;
                    if (timeout2 > 5)
                    {
                        break;
                    }
                }
            }
            if (!(minimumValue2 < minVal) && !(minimumValue1 < minVal))
            {
                timeout6++;
                if (timeout6 > 5)
                {
                    break;
                }
            }
            else
            {
                if (minimumValue1 < minVal)
                {
                    minVal = minimumValue1;
                }
                if (minimumValue2 < minVal)
                {
                    minVal = minimumValue2;
                }
            }
        }

        // moved1 carries the horizontal shift with its fraction and moved2 the vertical one; x -1
        // with intercept 0.25 gives -0.75.
        double[] vector = new double[2];
        vector[0] = moved1;
        vector[1] = moved2;
        return vector;
    }
}
