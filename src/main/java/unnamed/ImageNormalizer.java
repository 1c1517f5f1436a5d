/*
 * Normalizes one frame's pixel data so that its background lokation, and for some methods its
 * scale, match a reference. It works either on the BufferedImage at index 1 of an image object
 * array or on a raw float array, which may be Bayer-patterned. The constructor picks the mode and
 * stores the parameter rows. normalize(), run from doInBackground(), may first convert the image
 * object. It then derives pedestal-corrected lokations, may switch background neutralization off
 * globally, logs the parameters and computes per-channel factor arrays. Finally it splits the
 * pixels into ranges for tasks that each receive this instance, so the factors, level and flags
 * must be set before those tasks start. normalizeSample() and the clamp helpers map one pixel for
 * method indices 1 to 4. done() reports failures and drops every array, so the factors are gone
 * after completion.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * A SwingWorker that normalizes image data, either the BufferedImage of an image object array or a raw
 * float array (optionally CFA data), using location, scale and pedestal parameters of frame and reference.
 * The work is split over worker tasks. Reports progress and handles cancellation.
 */
public class ImageNormalizer extends SwingWorker {
    /**
     * Image object array; index 1 holds the BufferedImage.
     */
    Object[] images;
    /**
     * Name of the normalization method, used in the log output.
     */
    String method;

    /**
     * Flag indicating whether background neutralization is applied to the pixel values.
     */
    boolean backgroundNeutralization;

    /**
     * Normalization parameters, rows:
     *  0: reference lokations
     *  1: reference scales
     *  2: frame lokations
     *  3: frame scales
     *  4: reference pedestals
     *  5: frame pedestals
     */
    private double[][] normalizationParams;

    /**
     * Maximum pixel value of the image.
     */
    double level;

    /**
     * Flag whether the raw float array holds CFA (Bayer) data.
     */
    private boolean cfa;

    /**
     * Label of the channel.
     */
    String label;

    /**
     * Image height in pixels.
     */
    private int height;

    /**
     * Image width in pixels.
     */
    int width;

    /**
     * Number of reference values (length of the reference lokations).
     */
    private int numRefs;

    /**
     * Number of frame values (length of the frame lokations).
     */
    int numFrames;

    /**
     * Level computed from the actual reference lokations.
     */
    private double median;

    /**
     * Frame lokations; length numFrames.
     */
    double[] frameLocations;

    /**
     * Reference lokations; length numRefs.
     */
    double[] referenceLocations;

    /**
     * Frame scales; length numFrames.
     */
    private double[] frameScales;

    /**
     * Reference scales; length numRefs.
     */
    private double[] referenceScales;

    /**
     * Frame lokations minus frame pedestal 0; normalize() fills them according to the shape case.
     */
    private double[] actualLocations;

    /**
     * Reference lokations minus reference pedestal 0; their maximum becomes median.
     */
    private double[] actualReferenceLocations;

    /**
     * Row 4 of the parameters; only entry 0 is read, both for actual lokations and in
     * normalizeSample().
     */
    double[] referencePedestals;

    /**
     * Row 5 of the parameters; only entry 0 is read as the frame pedestal.
     */
    double[] framePedestals;

    // normalization factors used by the worker tasks, one per frame value
    float[] gains;
    /**
     * gains divided by ratios, used by method 4 after its multiplicative step.
     */
    float[] scaledGains;
    /**
     * median divided by the paired actual reference lokation; it lifts a channel's background to
     * the highest one.
     */
    float[] offsets;
    /**
     * median divided by the actual frame lokation, used by method 2 with neutralization.
     */
    float[] biasScales;
    /**
     * Actual reference lokation divided by actual frame lokation, the multiplicative factor.
     */
    float[] ratios;
    /**
     * Reference lokation minus frame lokation, the additive shift.
     */
    float[] shifts;

    /**
     * The float array to be processed; Bayer pattern possible.
     */
    float[] pixels;

    /**
     * Log message texts.
     */
    private static String detailsText;
    /**
     * First line of each log block; it is static, so it keeps the last run's text between runs.
     */
    private static String summaryText;

    /**
     * Whether normalization is performed; otherwise the (converted) images are returned unchanged.
     */
    private boolean active;

    /**
     * Flag indicating whether background neutralization is allowed.
     */
    public static boolean backgroundAllowed = true;

    public static boolean normalizeEnabled = true;

    /**
     * Creates a new ImageNormalizer instance and initializes normalization parameters and image properties.
     *
     * @param images                 An array of image objects, or null when a float array is given.
     * @param active                 Whether normalization is active.
     * @param computedNormalParams   Computed normalization parameters per stack.
     * @param stackIndex             The index of the current stack.
     * @param method                 The name of the normalization method.
     * @param withBackNorm           Whether background neutralization should be performed.
     * @param cfa                    Whether the float array holds CFA (Color Filter Array) data.
     * @param label                  A label of the channel.
     * @param pixels                 Raw pixel data in float array (for non-BufferedImage mode).
     * @param arrayWidth             Width of the image when using float array mode.
     * @param arrayheight            Height of the image when using float array mode.
     * @param imageLevel             Maximum pixel level when using float array mode.
     */
    public ImageNormalizer(Object[] images, boolean active, Object[][] computedNormalParams, int stackIndex,
                           String method, boolean withBackNorm, boolean cfa, String label, float[] pixels,
                           int arrayWidth, int arrayheight, double imageLevel) {
        // When active is false only these four fields are set; normalize() then returns before it
        // reads any parameter, width, height or pixel data.
        this.active = active;
        this.images = images;
        this.method = method;
        this.backgroundNeutralization = withBackNorm;
        if (this.active) {
            // An active normalizer needs this entry, because normalize() reads rows 0 to 5 of
            // normalizationParams without a null check. Only element 0 of the stack's row is used.
            if (computedNormalParams != null && computedNormalParams[stackIndex][0] != null) {
                normalizationParams = (double[][]) computedNormalParams[stackIndex][0];
                // Row 0 holds the reference lokations; a single value means one reference channel,
                // so neutralization is switched off whatever withBackNorm asked for.
                if (normalizationParams[0].length == 1) {
                    backgroundNeutralization = false; // single reference value
                }
            }
            this.cfa = cfa;
            this.label = label;
            this.pixels = pixels;
            // The float array is used only when images is null; if both are given, the
            // BufferedImage path wins. One of the two must be non-null, since the else branch
            // casts images[1]. In float mode the caller supplies level, while image mode computes
            // it later in normalize().
            if (this.images == null && this.pixels != null) {
                this.width = arrayWidth;
                this.height = arrayheight;
                this.level = imageLevel;
            } else {
                // hardcoded index 1
                this.height = ((BufferedImage) this.images[1]).getHeight();
                this.width = ((BufferedImage) this.images[1]).getWidth();
            }
        }
    }

    /**
     * Performs the normalization operation in a background thread.
     * <p>
     * This method handles three input scenarios:
     * <ul>
     *   <li>BufferedImage at index 1 of the Object[] images</li>
     *   <li>float array, grayscale</li>
     *   <li>float array, Bayer pattern (CFA data)</li>
     * </ul>
     * The method performs:
     * - Background neutralization (optional)
     * - Parallel execution of worker tasks
     * - Cancellation and error handling
     * - Progress reporting via SwingWorker's progress property
     *
     * @return The normalized image array, an array holding the normalized pixel float array,
     *         or null when cancelled.
     */
    protected Object[] normalize() {
        // Cancellation is checked before each stage, so a cancelled worker returns null instead of
        // starting the next stage.
        if (isCancelled()) {
            return null;
        }
        // Progress runs from 1 to 5 before conversion, from 5 to 25 during conversion, and sits at
        // 25 once the factors start. It then runs from 25 to 95 while the tasks work. The row, CFA
        // and flat paths finish by setting 100.
        int prog = 1;
        setProgress(prog);
        // cores is read once and sets how many ranges the pixels are split into; it is used as a
        // divisor below, so it must be at least 1.
        int cores = AstroPixelProcessor.threadCount;
        if (isCancelled()) {
            return null;
        }
        prog = 5;
        setProgress(prog);
        if (this.images != null) {
            // convert the image object first
            // hardcoded result index 24
            if (this.images[24] != null) {
                // Only an image object whose type at index 24 equals the first entry of frameTypes
                // is converted; any other type keeps its data as it is.
                if (this.images[24].equals(AstroPixelProcessor.frameTypes[0])) {
                    ImageDataConverter converter;
                    converter = new ImageDataConverter(this.images, 4, 1.0, true, true);
                    // The converter runs on IntegrationController.executor, separate from
                    // executorA used for the normalization tasks, and this thread polls it every
                    // millisecond.
                    IntegrationController.executor.submit(converter);
                    while (!converter.isDone()) {
                        try {
                            // An interrupted sleep is swallowed here; the loop keeps polling and
                            // relies on isCancelled() to stop.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {}
                        if (isCancelled()) {
                            // Cancelling this worker interrupts the converter and returns null
                            // before level is computed.
                            converter.cancel(true);
                            converter = null;
                            return null;
                        }
                        // Maps the converter's 0 to 100 progress onto 5 to 25; for example, 50
                        // gives 5 + 10 = 15.
                        prog = (int) (5 + (double) converter.getProgress() * 0.2);
                        setProgress(prog);
                    }
                    try {
                        // The converted array replaces images, so index 1 refers to the converted
                        // image from here on. If get() fails, this worker is cancelled and images
                        // keeps the unconverted array. The isCancelled() check after level is
                        // computed then returns null.
                        images = (Object[]) converter.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    converter = null;
                }
            }
            // maximum pixel value of the image
            level = StatisticsUtils.maxPixelValue(images);
        }
        // level, computed just above in image mode, is the ceiling every clamp helper applies, so
        // normalized pixels stay at or below the frame's own maximum.
        if (isCancelled()) {
            return null;
        }
        // An inactive normalizer returns here with the images converted but otherwise unchanged.
        // In float-array mode images is null, so the result is null.
        if (!active) {
            return images;
        }
        prog = 25;
        setProgress(prog);
        // Rows are read by position as listed on normalizationParams. Frame and reference rows may
        // differ in length, and their lengths choose one of the three shape cases below.
        numRefs = normalizationParams[0].length;
        numFrames = normalizationParams[2].length;
        frameLocations = normalizationParams[2];
        referenceLocations = normalizationParams[0];
        frameScales = normalizationParams[3];
        referenceScales = normalizationParams[1];
        referencePedestals = normalizationParams[4];
        framePedestals = normalizationParams[5];
        // Entries that no matching shape case fills keep Java's default of 0.
        actualLocations = new double[numFrames];
        actualReferenceLocations = new double[numRefs];
        boolean negativeEntry = false;

        // An actual lokation is the lokation minus pedestal 0 of its row; pedestal 0 is used for
        // every channel. Example: reference lokation 1200 with pedestal 200 gives 1000, and frame
        // lokation 700 with pedestal 100 gives 600.
        if (numRefs == numFrames) {
            // reference params and frame params have the same length
            for (int i = 0; i < numRefs; i++) {
                actualLocations[i] = frameLocations[i] - framePedestals[0];
                actualReferenceLocations[i] = referenceLocations[i] - referencePedestals[0];
                if (actualReferenceLocations[i] < 0 && numRefs == 3) {
                    negativeEntry = true;
                }
            }
            // one frame value against three reference values
        } else if (numRefs == 3 && numFrames == 1) {
            // The single frame lokation is corrected once, while all three reference lokations are
            // corrected and checked for a negative value.
            actualLocations[0] = frameLocations[0] - framePedestals[0];
            for (int i = 0; i < numRefs; i++) {
                actualReferenceLocations[i] = referenceLocations[i] - referencePedestals[0];
                if (actualReferenceLocations[i] < 0 && numRefs == 3) {
                    negativeEntry = true;
                }
            }
            // one reference value against three frame values
        } else {
            if (numRefs == 1 && numFrames == 3) {
                // With one reference value, negativeEntry cannot be set, because the check in the
                // other cases requires three reference values.
                actualReferenceLocations[0] = referenceLocations[0] - referencePedestals[0];
                for (int i = 0; i < numFrames; i++) {
                    actualLocations[i] = frameLocations[i] - framePedestals[0];
                }
            }
        }
        // a negative reference lokation disables background neutralization
        if (negativeEntry) {
            // Neutralization is switched off globally only when this run wanted it and the
            // checkbox is selected. In that case the checkbox, the shared normalization state, the
            // second integration controller and its dialog entry are reset together. With the
            // checkbox cleared, this run keeps its backgroundNeutralization value and
            // backgroundAllowed is left as it is.
            if (backgroundNeutralization) {
                if (AstroPixelProcessor.backgroundNeutralizationCheckBox.isSelected()) {
                    // backgroundAllowed is static, so this also disables neutralization for every
                    // later ImageNormalizer in the process; nothing in this file sets it back to
                    // true.
                    backgroundAllowed = false;
                    backgroundNeutralization = false;
                    AstroPixelProcessor.backgroundNeutralizationCheckBox.setSelected(false);
                    IntegrationController.normalizationState.backgroundNeutralization = false;
                    IntegrationController.integrationController2.neutralizeBackground = false;
                    if (IntegrationController.integrationController2.dialogItems != null) {
                        // Clearing dialogItems[20] ("neutralize bg") is part of this reset.
                        IntegrationController.integrationController2.dialogItems[20] = null;
                    }
                }
            }
        }
        // Applies the static switch to this run, including when an earlier normalizer turned it
        // off.
        if (!backgroundAllowed) {
            backgroundNeutralization = false;
        }

        // static info message in log
        if (backgroundNeutralization && numRefs != 1) {
            // The neutralization note is added only with more than one reference channel; for one
            // reference channel the constructor has already turned neutralization off.
            summaryText = "5) NORMALIZE: normalize method: " + this.method + " with background neutralization";
        } else if (!backgroundNeutralization && numRefs != 1) {
            summaryText = "5) NORMALIZE: normalize method: " + this.method + " without background neutralization";
        } else {
            summaryText = "5) NORMALIZE: normalize method: " + this.method;
        }
        // Every details block starts with summaryText, so for length combinations other than these
        // four nothing is written to the console. Values are formatted to width 11, and pedestals
        // show only entry 0 because only that entry is used.
        if (numRefs == 1 && numFrames == 1) {
            detailsText = summaryText + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokation frame            : "
                    + ScientificFormat.formatFixedWidth(frameLocations[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokation reference        : "
                    + ScientificFormat.formatFixedWidth(referenceLocations[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale frame               : "
                    + ScientificFormat.formatFixedWidth(frameScales[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale reference           : "
                    + ScientificFormat.formatFixedWidth(referenceScales[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal frame            : "
                    + ScientificFormat.formatFixedWidth(framePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal reference        : "
                    + ScientificFormat.formatFixedWidth(referencePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation frame     : "
                    + ScientificFormat.formatFixedWidth(actualLocations[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation reference : "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[0], 11) + System.lineSeparator();
            // detailsText is cleared after writing, while summaryText keeps its text until the
            // next run overwrites it.
            ConsolePanel.writeLine(detailsText);
            detailsText = null;
        } else if (numRefs == 1 && numFrames == 3) {
            // Three frame values are printed per channel next to the single reference value;
            // scales and actual lokations follow the same layout.
            detailsText = summaryText + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokations frame           : "
                    + ScientificFormat.formatFixedWidth(frameLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameLocations[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokation reference        : "
                    + ScientificFormat.formatFixedWidth(referenceLocations[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale frame               : "
                    + ScientificFormat.formatFixedWidth(frameScales[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameScales[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameScales[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale reference           : "
                    + ScientificFormat.formatFixedWidth(referenceScales[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal frame            : "
                    + ScientificFormat.formatFixedWidth(framePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal reference        : "
                    + ScientificFormat.formatFixedWidth(referencePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation frame     : "
                    + ScientificFormat.formatFixedWidth(actualLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualLocations[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation reference : "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[0], 11) + System.lineSeparator();
            ConsolePanel.writeLine(detailsText);
            detailsText = null;
        } else if (numRefs == 3 && numFrames == 3) {
            detailsText = summaryText + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokations frame           : "
                    + ScientificFormat.formatFixedWidth(frameLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameLocations[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokation reference        : "
                    + ScientificFormat.formatFixedWidth(referenceLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceLocations[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale frame               : "
                    + ScientificFormat.formatFixedWidth(frameScales[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameScales[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(frameScales[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale reference           : "
                    + ScientificFormat.formatFixedWidth(referenceScales[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceScales[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceScales[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal frame            : "
                    + ScientificFormat.formatFixedWidth(framePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal reference        : "
                    + ScientificFormat.formatFixedWidth(referencePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation frame     : "
                    + ScientificFormat.formatFixedWidth(actualLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualLocations[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation reference : "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[2], 11) + System.lineSeparator();
            ConsolePanel.writeLine(detailsText);
            detailsText = null;
        } else if (numRefs == 3 && numFrames == 1) {
            // The frame scale and lokation show their single entry; the factors below pair it with
            // reference channel 1.
            detailsText = summaryText + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokations frame           : "
                    + ScientificFormat.formatFixedWidth(frameLocations[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: lokation reference        : "
                    + ScientificFormat.formatFixedWidth(referenceLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceLocations[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale frame               : "
                    + ScientificFormat.formatFixedWidth(frameScales[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: scale reference           : "
                    + ScientificFormat.formatFixedWidth(referenceScales[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceScales[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(referenceScales[2], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal frame            : "
                    + ScientificFormat.formatFixedWidth(framePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: pedestal reference        : "
                    + ScientificFormat.formatFixedWidth(referencePedestals[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation frame     : "
                    + ScientificFormat.formatFixedWidth(actualLocations[0], 11) + System.lineSeparator()
                    + "5) NORMALIZE: normalization details: actual lokation reference : "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[0], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[1], 11) + " - "
                    + ScientificFormat.formatFixedWidth(actualReferenceLocations[2], 11) + System.lineSeparator();
            ConsolePanel.writeLine(detailsText);
            detailsText = null;
        }
        // calculate normalization parameters
        median = StatisticsUtils.max(actualReferenceLocations);
        // median holds the largest actual reference lokation, not a median, and with
        // neutralization every channel's background is lifted to it. Example: actual reference
        // lokations 800, 1000 and 950 give 1000.
        if (numRefs == numFrames) {
            gains = new float[numRefs];
            scaledGains = new float[numRefs];
            offsets = new float[numRefs];
            biasScales = new float[numRefs];
            ratios = new float[numRefs];
            shifts = new float[numRefs];
            // Example with reference lokation 1200, pedestal 200, scale 50 and frame lokation 700,
            // pedestal 100, scale 25: gain 2, ratio 1000 / 600 ≈ 1.667, shift 500 and scaledGain
            // 1.2. With median 1250 this gives offset 1.25 and biasScale ≈ 2.083.
            for (int f = 0; f < numRefs; f++) {
                gains[f] = (float) (referenceScales[f] / frameScales[f]);
                // offsets rescales this channel's actual reference lokation to the highest one,
                // for example 1250 / 1000 = 1.25.
                offsets[f] = (float) (median / actualReferenceLocations[f]);
                biasScales[f] = (float) (median / actualLocations[f]);
                ratios[f] = (float) (actualReferenceLocations[f] / actualLocations[f]);
                shifts[f] = (float) (-frameLocations[f] + referenceLocations[f]);
                // scaledGains times ratios gives gains back again. This lets method 4 apply the
                // multiplicative step first and still end at the reference scale.
                scaledGains[f] = gains[f] / ratios[f];
            }
        } else if (numRefs == 3 && numFrames == 1) {
            // the single frame value is compared with reference value 1
            gains = new float[numFrames];
            scaledGains = new float[numFrames];
            offsets = new float[numFrames];
            biasScales = new float[numFrames];
            ratios = new float[numFrames];
            shifts = new float[numFrames];
            // Reference channel 1 supplies the scale and lokation. Channels 0 and 2 enter only
            // through median, the maximum of all three actual reference lokations. The factor
            // arrays hold one entry, so only channel index 0 is valid.
            gains[0] = (float) (referenceScales[1] / frameScales[0]);
            offsets[0] = (float) (median / actualReferenceLocations[1]);
            biasScales[0] = (float) (median / actualLocations[0]);
            ratios[0] = (float) (actualReferenceLocations[1] / actualLocations[0]);
            shifts[0] = (float) (-frameLocations[0] + referenceLocations[1]);
            scaledGains[0] = gains[0] / ratios[0];
        } else if (numRefs == 1 && numFrames == 3) {
            // Every frame channel is matched against the single reference value. Here median
            // equals that value's actual lokation, so offsets is 1 in every entry whenever that
            // lokation is non-zero.
            gains = new float[numFrames];
            scaledGains = new float[numFrames];
            offsets = new float[numFrames];
            biasScales = new float[numFrames];
            ratios = new float[numFrames];
            shifts = new float[numFrames];
            for (int f = 0; f < numFrames; f++) {
                gains[f] = (float) (referenceScales[0] / frameScales[f]);
                offsets[f] = (float) (median / actualReferenceLocations[0]);
                biasScales[f] = (float) (median / actualLocations[f]);
                ratios[f] = (float) (actualReferenceLocations[0] / actualLocations[f]);
                shifts[f] = (float) (-frameLocations[f] + referenceLocations[0]);
                scaledGains[f] = gains[f] / ratios[f];
            }
        }
        if (images != null) {
            // multi-thread normalize
            int bufferType = ((BufferedImage) images[1]).getRaster().getDataBuffer().getDataType();
            boolean isPixelInterleaved = ((BufferedImage) images[1]).getRaster().getSampleModel()
                    instanceof PixelInterleavedSampleModel;
            // float data buffer with pixel-interleaved samples: process the buffer directly
            if (bufferType == DataBuffer.TYPE_FLOAT && isPixelInterleaved) {
                // pixels now refers to the image's own float buffer, since DataBufferFloat.getData
                // returns the backing array, so work on it changes the image in place.
                pixels = ((DataBufferFloat) ((BufferedImage) images[1]).
                        getRaster().getDataBuffer()).getData();
                int lim = pixels.length;
                // Splits lim samples into contiguous ranges: each gets lim / cores samples, and
                // the first lim % cores ranges get one more. Example: 10 samples on 4 cores give
                // [0,3), [3,6), [6,8) and [8,10).
                int chunk = lim / cores;
                int remain = lim % cores;
                int begP, endP;
                int[][] thrdLimits = new int[cores][2];
                int actualCores = 1;
                for (int j = 0; j < cores; j++) {
                    if (j == 0) {
                        begP = 0;
                    } else {
                        begP = thrdLimits[j - 1][1];
                    }
                    if (remain > 0) {
                        endP = begP + chunk + 1;
                        remain--;
                    } else {
                        endP = begP + chunk;
                    }
                    thrdLimits[j][0] = begP;
                    thrdLimits[j][1] = endP;
                    // The loop stops at the first range that reaches lim, so with fewer samples
                    // than cores only that many tasks exist; 3 samples on 4 cores give three
                    // ranges of one sample. With lim 0, the first range [0,0) ends the loop and
                    // one task is started.
                    if (endP == lim) {
                        actualCores = j + 1;
                        break;
                    }
                }
                // The array is sized for cores, but only the first actualCores slots receive
                // tasks; the rest stay null, and the cancellation loops skip them.
                NormalizeFloatBufferImageWorker[] normalizeRasterRGBThreads = new NormalizeFloatBufferImageWorker[cores];
                for (int c = 0; c < actualCores; c++) {
                    normalizeRasterRGBThreads[c] = new NormalizeFloatBufferImageWorker(this,
                            thrdLimits[c][0], thrdLimits[c][1]);
                    // Each task gets this instance and its range [begin, end); the next range
                    // begins where the previous one ends. Tasks run on
                    // AstroPixelProcessor.executorA while this thread waits.
                    AstroPixelProcessor.executorA.submit(normalizeRasterRGBThreads[c]);
                }
                // run until interrupted or computations are done
                for (int c = 0; c < actualCores; c++) {
                    while (!normalizeRasterRGBThreads[c].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // An interrupt during the wait cancels every unfinished task with
                            // interruption and abandons the run with null.
                            if (normalizeRasterRGBThreads != null) {
                                for (int i = 0; i < cores; i++) {
                                    if (normalizeRasterRGBThreads[i] != null) {
                                        if (!normalizeRasterRGBThreads[i].isDone()) {
                                            // interrupt the working thread
                                            normalizeRasterRGBThreads[i].cancel(true);
                                        }
                                        normalizeRasterRGBThreads[i] = null;
                                    }
                                }
                                normalizeRasterRGBThreads = null;
                            }
                            return null;
                        }
                        if (c == 0) {
                            // Only task 0 drives the progress bar, mapped from 0 to 100 onto 25 to
                            // 95; for example, 60 gives 25 + 42 = 67.
                            prog = (int) (25 + (double) normalizeRasterRGBThreads[c].getProgress() * 0.7);
                            setProgress(prog);
                        }
                    }
                    try {
                        // get() rethrows a task's failure. An ExecutionException opens the error
                        // dialog, and any failure cancels this worker so that the check below
                        // stops the remaining tasks.
                        normalizeRasterRGBThreads[c].get();
                        normalizeRasterRGBThreads[c] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatBufferImageWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    // Once this worker is cancelled, whether here or from outside, all unfinished
                    // tasks are cancelled and null is returned instead of a partially processed
                    // image.
                    if (isCancelled()) {
                        if (normalizeRasterRGBThreads != null) {
                            for (int i = 0; i < cores; i++) {
                                if (normalizeRasterRGBThreads[i] != null) {
                                    if (!normalizeRasterRGBThreads[i].isDone()) {
                                        // interrupt the working thread
                                        normalizeRasterRGBThreads[i].cancel(true);
                                    }
                                    normalizeRasterRGBThreads[i] = null;
                                }
                            }
                            normalizeRasterRGBThreads = null;
                        }
                        return null;
                    }
                }
                // pixels only borrowed the image buffer; the normalized data reaches the caller
                // through images, which is returned below.
                normalizeRasterRGBThreads = null;
                thrdLimits = null;
                pixels = null;
            } else {
                // other raster layouts: split the work by image rows
                int lim = height;
                // Rows are split by the same rule as samples; for example, 1000 rows on 8 cores
                // give eight ranges of 125 rows, and 10 rows on 4 cores give 3, 3, 2 and 2.
                int chunk = lim / cores;
                int remain = lim % cores;
                int begPix, endPix;
                int[][] thrdLimits = new int[cores][2];
                int actualCores = 1;
                for (int j = 0; j < cores; j++) {
                    if (j == 0) {
                        begPix = 0;
                    } else {
                        begPix = thrdLimits[j - 1][1];
                    }
                    if (remain > 0) {
                        endPix = begPix + chunk + 1;
                        remain--;
                    } else {
                        endPix = begPix + chunk;
                    }

                    thrdLimits[j][0] = begPix;
                    thrdLimits[j][1] = endPix;
                    if (endPix == lim) {
                        actualCores = j + 1;
                        break;
                    }
                }
                // Unlike the float-buffer path, this array holds exactly actualCores tasks.
                NormalizeBufferedImageWorker[] normalizeThreads = new NormalizeBufferedImageWorker[actualCores];
                for (int c = 0; c < actualCores; c++) {
                    normalizeThreads[c] = new NormalizeBufferedImageWorker(this,
                            thrdLimits[c][0], thrdLimits[c][1]);
                    AstroPixelProcessor.executorA.submit(normalizeThreads[c]);
                }
                // run until interrupted or computations are done
                for (int c = 0; c < actualCores; c++) {
                    // Waiting, progress and cancellation follow the same pattern as the
                    // float-buffer path: an interrupt or a cancelled worker stops all unfinished
                    // tasks and returns null.
                    while (!normalizeThreads[c].isDone()) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            if (normalizeThreads != null) {
                                for (int i = 0; i < cores; i++) {
                                    if (normalizeThreads[i] != null) {
                                        if (!normalizeThreads[i].isDone()) {
                                            // interrupt the working thread
                                            normalizeThreads[i].cancel(true);
                                        }
                                        normalizeThreads[i] = null;
                                    }
                                }
                                normalizeThreads = null;
                            }
                            return null;
                        }
                        if (c == 0) {
                            // use progress of the first thread for overall progress info on the UI
                            prog = (int) (25 + (double) normalizeThreads[c].getProgress() * 0.7);
                            setProgress(prog);
                        }
                    }
                    try {
                        normalizeThreads[c].get();
                        normalizeThreads[c] = null;
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("NormalizeBufferedImageWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (isCancelled()) {
                        if (normalizeThreads != null) {
                            for (int i = 0; i < cores; i++) {
                                if (normalizeThreads[i] != null) {
                                    if (!normalizeThreads[i].isDone()) {
                                        // interrupt the working thread
                                        normalizeThreads[i].cancel(true);
                                    }
                                    normalizeThreads[i] = null;
                                }
                            }
                            normalizeThreads = null;
                        }
                        return null;
                    }
                }
                normalizeThreads = null;
                thrdLimits = null;
                if (isCancelled()) {
                    return null;
                }
                // The row path ends at 100 and returns images, converted or as given.
                prog = 100;
                setProgress(prog);
            }
            return images;
        } else if (cfa) {
            int lim = height;
            // Each CFA task gets height / cores + 1 rows, rounded up to an even count, so every
            // range starts on an even row and keeps the two rows of each 2x2 Bayer cell together.
            // Example: 1000 rows on 8 cores give 126 rows per task, ranges [0,126) through
            // [882,1008).
            int chunk = lim / cores + 1;
            // align thread chunks on even rows
            if ((chunk & 1) == 1) {
                chunk = chunk + 1;
            }
            int begPix, endPix;
            int[][] thrdLimits;
            thrdLimits = new int[cores][2];
            for (int j = 0; j < cores; j++) {
                // Ranges are fixed multiples of chunk and are not clipped here, so the last ones
                // can reach past height; each task is also given width and height.
                begPix = j * chunk;
                endPix = begPix + chunk;
                thrdLimits[j][0] = begPix;
                thrdLimits[j][1] = endPix;
            }
            // All cores tasks are created and started here, so every slot of the array is filled,
            // unlike the other paths.
            NormalizeCFAChannel[] cfaThreads = new NormalizeCFAChannel[cores];
            for (int c = 0; c < cores; c++) {
                cfaThreads[c] = new NormalizeCFAChannel(this,
                        thrdLimits[c][0], thrdLimits[c][1], width, height);
                AstroPixelProcessor.executorA.submit(cfaThreads[c]);
            }
            // run until interrupted or computations are done
            for (int c = 0; c < cores; c++) {
                // Waiting, progress and cancellation follow the same pattern as the other paths.
                while (!cfaThreads[c].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (cfaThreads != null) {
                            for (int i = 0; i < cores; i++) {
                                if (cfaThreads[i] != null) {
                                    if (!cfaThreads[i].isDone()) {
                                        cfaThreads[i].cancel(true);
                                    }
                                    cfaThreads[i] = null;
                                }
                            }
                            cfaThreads = null;
                        }
                        return null;
                    }
                    if (c == 0) {
                        // use progress of the first thread for overall progress info on the UI
                        prog = (int) (25 + (double) cfaThreads[c].getProgress() * 0.70);
                        setProgress(prog);
                    }
                }
                try {
                    cfaThreads[c].get();
                    cfaThreads[c] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("NormalizeCFAChannel"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                if (isCancelled()) {
                    if (cfaThreads != null) {
                        for (int i = 0; i < cores; i++) {
                            if (cfaThreads[i] != null) {
                                if (!cfaThreads[i].isDone()) {
                                    cfaThreads[i].cancel(true);
                                }
                                cfaThreads[i] = null;
                            }
                        }
                        cfaThreads = null;
                    }
                    return null;
                }
            }
            cfaThreads = null;
            thrdLimits = null;
            if (isCancelled()) {
                return null;
            }
            prog = 100;
            setProgress(prog);
            // The result is wrapped in a one-element array holding the pixels field, the array
            // given to the constructor.
            Object[] pixelData = new Object[1];
            pixelData[0] = pixels;
            return pixelData;
        } else {
            // flat float array
            int lim = pixels.length;
            // Flat grayscale arrays use the same sample split as the float-buffer path; for
            // example, 7 samples on 2 cores give [0,4) and [4,7).
            int chunk = lim / cores;
            int remain = lim % cores;
            int begPix, endPix;
            int[][] thrdLimits = new int[cores][2];
            int actualCores = 1;
            for (int j = 0; j < cores; j++) {
                if (j == 0) {
                    begPix = 0;
                } else {
                    begPix = thrdLimits[j - 1][1];
                }
                if (remain > 0) {
                    endPix = begPix + chunk + 1;
                    remain--;
                } else {
                    endPix = begPix + chunk;
                }
                thrdLimits[j][0] = begPix;
                thrdLimits[j][1] = endPix;
                if (endPix == lim) {
                    actualCores = j + 1;
                    break;
                }
            }
            // Sized for cores like the float-buffer array; only the first actualCores slots are
            // filled.
            NormalizeChannel[] pixThreads = new NormalizeChannel[cores];
            for (int c = 0; c < actualCores; c++) {
                pixThreads[c] = new NormalizeChannel(this,
                        thrdLimits[c][0], thrdLimits[c][1]);
                AstroPixelProcessor.executorA.submit(pixThreads[c]);
            }
            // run until interrupted or computations are done
            for (int c = 0; c < actualCores; c++) {
                while (!pixThreads[c].isDone()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        if (pixThreads != null) {
                            for (int i = 0; i < cores; i++) {
                                if (pixThreads[i] != null) {
                                    if (!pixThreads[i].isDone()) {
                                        pixThreads[i].cancel(true);
                                    }
                                    pixThreads[i] = null;
                                }
                            }
                            pixThreads = null;
                        }
                        return null;
                    }
                    if (c == 0) {
                        // use progress of the first thread for overall progress info on the UI
                        prog = (int) (25 + (double) pixThreads[c].getProgress() * 0.70);
                        setProgress(prog);
                    }
                }
                try {
                    pixThreads[c].get();
                    pixThreads[c] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("NormalizeChannel"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                if (isCancelled()) {
                    if (pixThreads != null) {
                        for (int i = 0; i < cores; i++) {
                            if (pixThreads[i] != null) {
                                if (!pixThreads[i].isDone()) {
                                    pixThreads[i].cancel(true);
                                }
                                pixThreads[i] = null;
                            }
                        }
                        pixThreads = null;
                    }
                    return null;
                }
            }
            pixThreads = null;
            thrdLimits = null;
            if (isCancelled()) {
                return null;
            }
            prog = 100;
            setProgress(prog);
            // Same one-element wrapper as the CFA path, holding the array passed to the
            // constructor.
            Object[] pixelData = new Object[1];
            pixelData[0] = pixels;
            return pixelData;
        }
    }

    /**
     * Called when the SwingWorker has completed its task.
     * Catches any exceptions from doInBackground() and shows error dialog.
     * Releases references to free resources.
     */
    @Override
    public void done() {
        // get() here only surfaces a failure of doInBackground(). An ExecutionException shows the
        // error dialog, while interruption and cancellation are ignored.
        try {
            this.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ImageNormalizer"));
        } catch (CancellationException e) {
        }
        // All arrays are dropped after completion, so results must be taken from get() and
        // normalizeSample() cannot be used afterwards. The static log texts and the numeric fields
        // keep their values.
        images = null;
        method = null;
        normalizationParams = null;
        pixels = null;
        label = null;
        referencePedestals = null;
        framePedestals = null;
        frameLocations = null;
        referenceLocations = null;
        frameScales = null;
        referenceScales = null;
        actualLocations = null;
        actualReferenceLocations = null;
        gains = null;
        scaledGains = null;
        offsets = null;
        biasScales = null;
        ratios = null;
        shifts = null;
    }

    // Clamps a value to the range [0, limit]
    private static float clamp(float pixel, double limit) {
        // The upper bound is applied first and then the lower, so a negative limit yields 0. A NaN
        // pixel fails both comparisons and is returned unchanged. Example: 70000 with limit 65535
        // gives 65535, and -3 gives 0.
        if (pixel > limit) {
            pixel = (float) limit;
        }
        if (pixel < 0) {
            pixel = 0;
        }
        return pixel;
    }

    // The helpers below keep non-positive pixels at 0 and clamp the transformed value to [0, limit].

    // pixel + shift
    static float clampSum(float pixel, float shift, double limit) {
        // Example: clampSum(800, 500, 65535) gives 1300, while clampSum(0, 500, 65535) stays 0, so
        // zero or negative pixels are not lifted by the shift.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp(pixel + shift, limit);
        }
        return pixel;
    }

    // (pixel + shift - base) * multiplier + base
    private static float clampScaledOffset(float pixel, float shift, float multiplier, double limit, float base) {
        // With base equal to the reference lokation, this is (pixel - frame lokation) * multiplier
        // + reference lokation. Example: pixel 800, shift 500, multiplier 2 and base 1200 give 2 *
        // 100 + 1200 = 1400.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp(multiplier * (pixel + shift - base) + base, limit);
        }
        return pixel;
    }

    // (pixel - base) * multiplier + negation
    private static float clampLinear(float pixel, float multiplier, double limit, float base, float negation) {
        // Example: pixel 700, base 100, multiplier 1000 / 600 and negation 200 give 600 * 1.667 +
        // 200 = 1200, so the frame lokation lands on the reference lokation.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp(multiplier * (pixel - base) + negation, limit);
        }
        return pixel;
    }

    /**
     * Uses the same formula as clampLinear, (pixel - base) * multiplier + negation clamped to [0,
     * limit], with package visibility. Example: pixel 700, base 100, multiplier 1250 / 600 and
     * negation 200 give 1250 + 200 = 1450.
     */
    static float clampLinearAlt(float pixel, float multiplier, double limit, float base, float negation) {
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp(multiplier * (pixel - base) + negation, limit);
        }
        return pixel;
    }

    // (pixel - lowerBound) * scaleFactor * multiplier + shift
    static float clampScaledShifted(float pixel, float scaleFactor, float multiplier, double limit, float lowerBound, float shift) {
        // Example: pixel 800, lowerBound 700, scaleFactor 2, multiplier 1.25 and shift 1450 give
        // 100 * 2.5 + 1450 = 1700.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp((pixel - lowerBound) * scaleFactor * multiplier + shift, limit);
        }
        return pixel;
    }

    // offset * (pixel - shear) + anchor
    private static float clampLinearOffset(float pixel, float offset, float shear, float anchor, double bound) {
        // Example: pixel 700, offset 1.25, shear -300 and anchor 200 give 1.25 * 1000 + 200 =
        // 1450.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp(offset * (pixel - shear) + anchor, bound);
        }
        return pixel;
    }

    // (scale * (pixel - shear) + surface - lowerBound) * correction + lowerBound
    private static float clampNestedOffset(float pixel, float scale, float shear, float surface, float correction, double limit, float lowerBound) {
        // Example: pixel 800, scale 1000 / 600, shear 100, surface 200, correction 1.2 and
        // lowerBound 1200 give (1166.7 + 200 - 1200) * 1.2 + 1200 = 1400.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp((scale * (pixel - shear) + surface - lowerBound) * correction + lowerBound, limit);
        }
        return pixel;
    }

    // ((pixel - margin) * skew + margin - lowerBound) * offset + upperBound
    private static float clampNestedLinear(float pixel, float offset, float skew, float margin, double limit, float lowerBound, float upperBound) {
        // Example: pixel 800, margin 100, skew 2, lowerBound 1200, offset 1.5 and upperBound 1000
        // give ((1400 + 100) - 1200) * 1.5 + 1000 = 1450.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp(((pixel - margin) * skew + margin - lowerBound) * offset + upperBound, limit);
        }
        return pixel;
    }

    // (subtrahend * (pixel - pedestal) + pedestal - bias) * value * dn + bpg
    static float clampNestedScaled(float pixel, float value, float subtrahend, float dn, float pedestal, double sum, float bias, float bpg) {
        // Example: pixel 800, subtrahend 1000 / 600, pedestal 100, bias 1100, value 1.2, dn 1.25
        // and bpg 1450 give (1166.7 + 100 - 1100) * 1.5 + 1450 = 1700.
        if (pixel <= 0) {
            pixel = 0;
        } else {
            pixel = clamp((subtrahend * (pixel - pedestal) + pedestal - bias) * value * dn + bpg, sum);
        }
        return pixel;
    }

    /**
     * Index of this normalizer's method in normalizationMethods: 1 additive, 2 multiplicative,
     * 3 additive with scaling, 4 multiplicative with scaling; 0 or -1 leave the pixels as they are.
     * The row workers read it once before their loops.
     */
    int methodIndex() {
        // The first matching position is returned, so a repeated name resolves to its earliest
        // entry. A name found nowhere, including null, gives -1.
        for (int m = 0; m < AstroPixelProcessor.normalizationMethods.length; m++) {
            if (AstroPixelProcessor.normalizationMethods[m].equals(this.method)) {
                return m;
            }
        }
        return -1;
    }

    /**
     * Normalizes one pixel of channel f (the index into the factor arrays) with the factors
     * computed in normalize(). The frame background (lokation) is moved onto the reference
     * background; the scaling methods also match the frame's scale to the reference scale. With
     * background neutralization every channel's background is then lifted to the highest actual
     * reference lokation, so the channels share one background level.
     */
    float normalizeSample(int mode, float pixel, int f) {
        // Only pedestal 0 of each row is used, as in normalize(). This must run after normalize()
        // has filled the factor arrays and before done() clears them. f must be below their
        // length, which is 1 when three reference values face one frame value.
        float framePedestal = (float) framePedestals[0];
        float referencePedestal = (float) referencePedestals[0];
        // lokation of the reference channel this frame channel is matched against
        float frameLocation = (float) frameLocations[f];
        // frameLocation + shifts[f] is the reference lokation paired with channel f:
        // referenceLocations[f] for equal lengths, entry 1 for three references against one frame,
        // and entry 0 for one reference against three frames.
        float referenceLocation = frameLocation + shifts[f];
        if (!backgroundNeutralization) {
            switch (mode) {
                // With reference lokation 1200, pedestal 200, scale 50 and frame lokation 700,
                // pedestal 100, scale 25, a pixel at 700 becomes 1200 in methods 1 and 2. Pixel
                // 800 becomes 1400 in both methods 3 and 4, since both scale the distance from the
                // background by gain 2.
                case 1:
                    // pixel + (reference lokation - frame lokation)
                    return clampSum(pixel, shifts[f], level);
                case 2:
                    // (pixel - frame pedestal) * actual reference lokation / actual frame lokation
                    // + reference pedestal
                    return clampLinear(pixel, ratios[f], level, framePedestal, referencePedestal);
                case 3:
                    // (pixel - frame lokation) * reference scale / frame scale + reference lokation
                    return clampScaledOffset(pixel, shifts[f], gains[f], level, referenceLocation);
                case 4:
                    // multiplicative, then the dispersion around the reference lokation is scaled
                    // to the reference scale
                    return clampNestedOffset(pixel, ratios[f], framePedestal, referencePedestal, scaledGains[f], level,
                            referenceLocation);
                // Index 0, -1 and any other value return the pixel unchanged and unclamped.
                default:
                    return pixel;
            }
        } else {
            // background of every channel after neutralization: the highest actual reference
            // lokation above the reference pedestal
            float neutralLevel = (float) median + referencePedestal;
            // Each case maps the frame lokation onto neutralLevel instead of the channel's own
            // reference lokation. Example: a channel with actual reference lokation 1000 while the
            // highest is 1250 has offsets 1.25 and neutralLevel 1450. Pixel 700 then gives 1450 in
            // every method, and pixel 800 gives 1700 in methods 3 and 4.
            switch (mode) {
                case 1:
                    // A shear of reference pedestal minus shift turns pixel - shear into the
                    // shifted pixel's height above the reference pedestal; offsets scales that
                    // height to the common background.
                    return clampLinearOffset(pixel, offsets[f], referencePedestal - shifts[f], referencePedestal, level);
                case 2:
                    // The frame's actual lokation is scaled straight to median by biasScales, not
                    // to its own reference lokation first.
                    return clampLinearAlt(pixel, biasScales[f], level, framePedestal, referencePedestal);
                case 3:
                    // The frame lokation itself lands on neutralLevel, and distances from it are
                    // scaled by gain times offset.
                    return clampScaledShifted(pixel, gains[f], offsets[f], level, frameLocation, neutralLevel);
                case 4:
                    // the actual frame lokation is ratios * (frame lokation - frame pedestal)
                    // after the multiplicative step, which equals the actual reference lokation
                    return clampNestedScaled(pixel, scaledGains[f], ratios[f], offsets[f], framePedestal, level,
                            framePedestal + (referenceLocation - referencePedestal), neutralLevel);
                default:
                    return pixel;
            }
        }
    }

    /**
     * Executes the background normalization algorithm.
     *
     * @return The normalized image object array, or an Object[] holding the normalized float array
     *         (for CFA or raw float data).
     */
    @Override
    protected Object doInBackground() {
        // call the normalization
        Object[] pixelData;
        // Returns null when cancelled, and otherwise the image array or the one-element pixel
        // wrapper, which done() then checks through get().
        pixelData = normalize();
        return pixelData;
    }
}
