/*
 * Works out the integer pixel rectangle that a set of projected frames will cover, and shrinks the
 * output scale when that rectangle would hold more pixels than a ceiling allows. computeBounds
 * first derives the ceiling from a share of AstroPixelProcessor.memoryBudget and from the int
 * range. Then, per composition mode, it projects the perimeter pixels of flagged frames through
 * CoordinateTransforms.projectPoint and grows a bounding box. If the scaled box is too large, the
 * scale drops by a square-root factor and a modal warning appears before packBounds rounds the box
 * into the returned array. The crop branch reads static IntegrationController fields, which must
 * be set first.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * Computes image dimension bounds with automatic downscaling when the output image
 * would exceed memory or integer pixel-count limitations.
 */
public class DownscaleBounds {

    // Memory budget: a quarter of the usable memory
    static final double MEMORY_BUDGET_BASE = 0.25 * AstroPixelProcessor.memoryBudget;

    // Largest int value (2^31 - 1) as a double
    static final double INT_MAX_AS_DOUBLE = Math.pow(2.0, 31.0) - 1.0;

    public static boolean forceFullScan = false;

    /**
     * Computes projected bounds. If the result would exceed pixel limitations,
     * the bounds are downscaled.
     *
     * @return double[5] = {minX, minY, width, height, resultingBoundScale}
     */
    protected static double[] computeBounds(
            int group, int nonRefGroup, int[] refGroups,
            int[] groupWidths, int[] groupHeights,
            int width, int height, double scaleRef,
            String mosaicMode, int interpolationOrder, int groupID,
            Object[][][] images,
            String projectionMode, boolean allFrames, int frameNumber,
            double[][] bwParamRef,
            double[] xshift, double[] yshift, double[] rotations) {

        // The array starts as five zeros, and that is exactly what the method returns when
        // mosaicMode matches none of the four branches below; each branch replaces it with the
        // fresh array built by packBounds.
        double[] result = new double[5]; // {minX, minY, width, height, resultingBoundScale}
        // One two-slot buffer is shared by every projectPoint call in every branch; after each
        // call the code reads limits[0] as the projected x and limits[1] as the projected y, and
        // it reads them before the next call is made.
        double[] limits = new double[2];

        // Derived from MEMORY_BUDGET_BASE, which, being static final, holds a quarter of
        // AstroPixelProcessor.memoryBudget as it was when this class was initialised; later
        // changes to memoryBudget do not reach these limits.
        double memoryLimitPixels;
        // 1 when the memory budget is the limiting factor, 0 when the int pixel limit is
        int limitReason = 1;
        // Dividing the int ceiling by interpolationOrder keeps pixel count times
        // interpolationOrder at or below 2^31 - 1; for example, order 2 gives 1,073,741,823.5
        // pixels. Both operands are double, so an order of 0 yields positive infinity rather than
        // an exception.
        double boundsMaxPixels = INT_MAX_AS_DOUBLE / interpolationOrder;

        // The memory share shrinks as groupID grows: 0 divides by the order alone, 1 and 2 by
        // twice the order, 3 and 4 by four times, and 5 or any other value by eight times. With a
        // base of 2e9 and order 2, groupID 3 gives 2e9 / 8 = 2.5e8 pixels.
        if (groupID == 0) {
            // groupID 0 keeps the whole quarter budget per order unit: a base of 2e9 with order 1
            // allows 2e9 pixels.
            memoryLimitPixels = MEMORY_BUDGET_BASE / interpolationOrder;
        } else if (groupID == 1 | groupID == 2) {
            // The single | evaluates both comparisons, which gives the same boolean as || here
            // because neither side has an effect.
            memoryLimitPixels = MEMORY_BUDGET_BASE / (2 * interpolationOrder);
        } else if (groupID == 3) {
            memoryLimitPixels = MEMORY_BUDGET_BASE / (4 * interpolationOrder);
        } else if (groupID == 4) {
            // Groups 3 and 4 are separate arms but produce the same divisor, so they end up with
            // equal limits.
            memoryLimitPixels = MEMORY_BUDGET_BASE / (4 * interpolationOrder);
        } else if (groupID == 5) {
            memoryLimitPixels = MEMORY_BUDGET_BASE / (8 * interpolationOrder);
        } else {
            // This fallback covers groupID 5 and every value not matched above, negatives
            // included, with the eighth share.
            memoryLimitPixels = MEMORY_BUDGET_BASE / (8 * interpolationOrder);
        }

        // The effective ceiling is the smaller of the memory limit and the int limit. With base
        // 2e9 and order 1, groupID 0 gives 2e9 against 2,147,483,647, so memory stays the limit
        // and limitReason stays 1.
        double maxAllowedPixels = memoryLimitPixels;
        // The comparison is strict, so when both limits are exactly equal the memory budget is
        // still reported as the cause.
        if (boundsMaxPixels < maxAllowedPixels) {
            // The int ceiling takes over when memory would allow more: a base of 4e9 with order 1
            // and groupID 0 allows 4e9, above 2,147,483,647, so the cap becomes 2,147,483,647.
            maxAllowedPixels = boundsMaxPixels;
            // limitReason only chooses which explanation the warning dialog prints; it has no
            // effect on the computed scale or bounds.
            limitReason = 0;
        }

        // Modes are tested in order: compositionModes[0] spans every group, compositionModes[1]
        // and uncropped compositionModes[2] span one group, cropped compositionModes[2] spans one
        // group inside the crop rectangle, and the literal "overlap" intersects two reference
        // groups. mosaicMode must be non-null because equals is called on it.
        if (mosaicMode.equals(AstroPixelProcessor.compositionModes[0])) {

            // The global extremes start at opposite infinities so that the first accepted
            // projected value replaces them; if no frame is flagged they stay infinite.
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;

            // Every group and every frame in it is visited, and each frame is sampled with its own
            // group's size from groupWidths and groupHeights, so those arrays need at least
            // images.length entries.
            for (int currentGroup = 0; currentGroup < images.length; currentGroup++) {
                for (int currentImage = 0; currentImage < images[currentGroup].length; currentImage++) {

                    // Only frames whose flag at index 4 is set are included
                    if ((boolean)images[currentGroup][currentImage][4] == true) {

                        // Per-frame extremes are kept apart from the global ones and merged only
                        // after all four edges of the frame have been projected.
                        double minXProjGroup = Double.POSITIVE_INFINITY;
                        double minYProjGroup = Double.POSITIVE_INFINITY;
                        double maxXProjGroup = Double.NEGATIVE_INFINITY;
                        double maxYProjGroup = Double.NEGATIVE_INFINITY;

                        // Index 8 of the frame record holds the parameter array handed to
                        // projectPoint; the cast throws ClassCastException if it holds anything
                        // else, and the flag at index 4 must be a non-null Boolean for its
                        // unboxing cast to succeed.
                        Object[] astrometryParameters = (Object[])images[currentGroup][currentImage][8];

                        // Top edge
                        for (int c = 0; c < groupWidths[currentGroup]; c++) {

                            // Only perimeter pixels are projected: the four loops walk row 0, the
                            // last row, column 0 and the last column, so corners are projected
                            // twice and interior pixels never, and the box covers the projected
                            // outline only.
                            double x = c;
                            double y = 0;
                            // A new two-element source array is built for each point, holding the
                            // pixel column first and the row second.
                            double[] source = { x, y };

                            // Every projectPoint call in this class passes 0.0, 0.0, 1.0 and true
                            // along with the caller's bwParamRef, xshift, yshift and rotations,
                            // which this method passes on without reading.
                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            // A coordinate equal to negative infinity is skipped so that it cannot
                            // stretch the box; x and y are checked separately, so one point can
                            // contribute one axis and not the other.
                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                // Both comparisons run for each accepted value, so the first
                                // accepted value sets the minimum and the maximum at once.
                                if (limits[0] > maxXProjGroup) {
                                    maxXProjGroup = limits[0];
                                }
                                if (limits[0] < minXProjGroup) {
                                    minXProjGroup = limits[0];
                                }
                            }
                            // The y test is independent of the x test above, using the same skip
                            // rule.
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjGroup) {
                                    maxYProjGroup = limits[1];
                                }
                                if (limits[1] < minYProjGroup) {
                                    minYProjGroup = limits[1];
                                }
                            }
                        }

                        // Bottom edge
                        for (int c = 0; c < groupWidths[currentGroup]; c++) {

                            double x = c;
                            // The last row index is the group height minus one, so a 4000-row
                            // group samples y = 3999.
                            double y = groupHeights[currentGroup] - 1;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjGroup) {
                                    maxXProjGroup = limits[0];
                                }
                                if (limits[0] < minXProjGroup) {
                                    minXProjGroup = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjGroup) {
                                    maxYProjGroup = limits[1];
                                }
                                if (limits[1] < minYProjGroup) {
                                    minYProjGroup = limits[1];
                                }
                            }
                        }

                        // Left edge
                        for (int r = 0; r < groupHeights[currentGroup]; r++) {

                            // The left and right edges revisit the first and last rows already
                            // covered by the top and bottom loops; those duplicate corner points
                            // cannot change the extremes.
                            double x = 0;
                            double y = r;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjGroup) {
                                    maxXProjGroup = limits[0];
                                }
                                if (limits[0] < minXProjGroup) {
                                    minXProjGroup = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjGroup) {
                                    maxYProjGroup = limits[1];
                                }
                                if (limits[1] < minYProjGroup) {
                                    minYProjGroup = limits[1];
                                }
                            }
                        }

                        // Right edge
                        for (int r = 0; r < groupHeights[currentGroup]; r++) {

                            // The last column index is the group width minus one, so a 6000-column
                            // group samples x = 5999.
                            double x = groupWidths[currentGroup] - 1;
                            double y = r;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjGroup) {
                                    maxXProjGroup = limits[0];
                                }
                                if (limits[0] < minXProjGroup) {
                                    minXProjGroup = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjGroup) {
                                    maxYProjGroup = limits[1];
                                }
                                if (limits[1] < minYProjGroup) {
                                    minYProjGroup = limits[1];
                                }
                            }
                        }

                        // Merging into the global box: a frame whose projections were all skipped
                        // keeps infinite extremes, and those lose every comparison here, so the
                        // frame adds nothing.
                        if (minXProjGroup < minX) {
                            minX = minXProjGroup;
                        }
                        if (minYProjGroup < minY) {
                            minY = minYProjGroup;
                        }
                        if (maxXProjGroup > maxX) {
                            maxX = maxXProjGroup;
                        }
                        if (maxYProjGroup > maxY) {
                            maxY = maxYProjGroup;
                        }

                        // Clears only this local reference; the frame record in images still holds
                        // the parameter array.
                        astrometryParameters = null;
                    }
                }
            }

            // Compute candidate dimensions and check pixel limits
            double boundsScale = scaleRef;
            // The check pads each span by 5 projected units before scaling and rounds up. With
            // minX = -12.4, maxX = 987.6 and scaleRef 1, candidateWidth = ceil(1005) = 1005.
            double candidateWidth = Math.ceil(boundsScale * (maxX - minX + 5));
            double candidateHeight = Math.ceil(boundsScale * (maxY - minY + 5));
            // The product is formed in double, so it does not overflow even when it is far above
            // the int range.
            double candidatePixels = candidateWidth * candidateHeight;

            // If every frame is unflagged, the extremes stay infinite; with a positive scaleRef
            // both spans become negative infinity, their product positive infinity, and this block
            // runs with a new scale of 0.
            if (candidatePixels > maxAllowedPixels) {

                // Scaling both sides by s scales the pixel count by s squared, so the square root
                // of the ratio brings the count down to the ceiling. For 60000 x 50000 = 3e9
                // pixels against 2e9, the factor is sqrt(2/3) ≈ 0.8165, giving roughly 48990 x
                // 40825.
                double newBoundsScale = Math.sqrt(maxAllowedPixels / candidatePixels) * boundsScale;
                // This ratio equals sqrt(maxAllowedPixels / candidatePixels), which is below 1
                // whenever this block runs; it is used only in the message text.
                double downscaleFactor = newBoundsScale / boundsScale;
                boundsScale = newBoundsScale;

                // The warning is built in a read-only text area, which is then passed as the
                // message component of the dialog.
                JTextArea informationTextArea = new JTextArea();
                informationTextArea.setEditable(false);
                informationTextArea.setFont(AstroPixelProcessor.textAreaFont);
                informationTextArea.setBackground(Color.DARK_GRAY);
                informationTextArea.setForeground(new Color(204, 255, 255));

                informationTextArea.append(System.lineSeparator());
                informationTextArea.append("The image will be downscaled");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                // The factor and the megapixel ceiling are rendered with the shared formatters
                // held on AstroPixelProcessor.
                informationTextArea.append("with a factor of " + AstroPixelProcessor.factorFormat.format(downscaleFactor));
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append("Since the amount of pixels would otherwise be more than ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                // Dividing by 1e6 turns the pixel ceiling into megapixels, so a ceiling of 2.5e8
                // pixels is formatted from 250.
                informationTextArea.append(AstroPixelProcessor.megaPixelFormat.format(maxAllowedPixels / 1e6) + " MegaPixels ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());

                // limitReason 1 prints the memory explanation; 0 prints the image-dimension
                // explanation.
                if (limitReason != 0) {
                    informationTextArea.append("The amount of memory that APP can use is the limitation");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                    informationTextArea.append("Increase your system RAM memory and/or increase the amount");
                    informationTextArea.append("of RAM memory APP can use with the CFG button");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                } else {
                    informationTextArea.append("The current technical limit of the image dimensions has been reached");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                }

                // showMessageDialog is modal and blocks until the user closes it, so the bounds
                // are returned only after dismissal; in a headless environment Swing throws
                // HeadlessException here instead.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, informationTextArea,
                        "Image dimensions limit reached",
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);
                // Drops the local reference once the dialog has returned.
                informationTextArea = null;
            }

            // The unpadded extremes are passed on; the 5-unit margin above affects only the limit
            // check, not the returned box.
            result = packBounds(minX, minY, maxX, maxY, boundsScale);

        } else if ((mosaicMode.equals(AstroPixelProcessor.compositionModes[1]) | (mosaicMode.equals(AstroPixelProcessor.compositionModes[2]) && !IntegrationController.cropSelected))) {

            // In this mode only frames of images[group] count, and every frame is sampled with the
            // width and height parameters rather than the per-group arrays.
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;

            // When allFrames is false every flagged frame of the group is measured; when it is
            // true only the frame at frameNumber is measured, and only if its flag is set.
            if (allFrames == false) {
                for (int currentImage = 0; currentImage < images[group].length; currentImage++) {

                    // Frames whose flag is not set are passed over without any projection.
                    if ((boolean)images[group][currentImage][4] == true) {

                        double minXProjImage = Double.POSITIVE_INFINITY;
                        double minYProjImage = Double.POSITIVE_INFINITY;
                        double maxXProjImage = Double.NEGATIVE_INFINITY;
                        double maxYProjImage = Double.NEGATIVE_INFINITY;

                        // Same record layout as in the first branch, with the flag at index 4 and
                        // the parameter array at index 8.
                        Object[] astrometryParameters = (Object[])images[group][currentImage][8];

                        // Top edge
                        for (int c = 0; c < width; c++) {

                            // Same perimeter walk as the first branch, now bounded by the width
                            // parameter for every frame of the group.
                            double x = c;
                            double y = 0;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            // A negative-infinity x is skipped here exactly as in the first
                            // branch.
                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjImage) {
                                    maxXProjImage = limits[0];
                                }
                                if (limits[0] < minXProjImage) {
                                    minXProjImage = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjImage) {
                                    maxYProjImage = limits[1];
                                }
                                if (limits[1] < minYProjImage) {
                                    minYProjImage = limits[1];
                                }
                            }
                        }

                        // Bottom edge
                        for (int c = 0; c < width; c++) {

                            double x = c;
                            // height - 1 is the last sampled row; with height 1 the top and bottom
                            // edges sample the same row.
                            double y = height - 1;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjImage) {
                                    maxXProjImage = limits[0];
                                }
                                if (limits[0] < minXProjImage) {
                                    minXProjImage = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjImage) {
                                    maxYProjImage = limits[1];
                                }
                                if (limits[1] < minYProjImage) {
                                    minYProjImage = limits[1];
                                }
                            }
                        }

                        // Left edge
                        for (int r = 0; r < height; r++) {

                            // Column 0 is walked for every row from 0 to height - 1.
                            double x = 0;
                            double y = r;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjImage) {
                                    maxXProjImage = limits[0];
                                }
                                if (limits[0] < minXProjImage) {
                                    minXProjImage = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjImage) {
                                    maxYProjImage = limits[1];
                                }
                                if (limits[1] < minYProjImage) {
                                    minYProjImage = limits[1];
                                }
                            }
                        }

                        // Right edge
                        for (int r = 0; r < height; r++) {

                            // width - 1 is the last sampled column; with width 1 the left and
                            // right edges coincide.
                            double x = width - 1;
                            double y = r;
                            double[] source = { x, y };

                            CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                    projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                            if (limits[0] != Double.NEGATIVE_INFINITY) {
                                if (limits[0] > maxXProjImage) {
                                    maxXProjImage = limits[0];
                                }
                                if (limits[0] < minXProjImage) {
                                    minXProjImage = limits[0];
                                }
                            }
                            if (limits[1] != Double.NEGATIVE_INFINITY) {
                                if (limits[1] > maxYProjImage) {
                                    maxYProjImage = limits[1];
                                }
                                if (limits[1] < minYProjImage) {
                                    minYProjImage = limits[1];
                                }
                            }
                        }

                        // Each frame's box is folded into the group box, so the result is the
                        // union of all flagged frames of this group.
                        if (minXProjImage < minX) {
                            minX = minXProjImage;
                        }
                        if (minYProjImage < minY) {
                            minY = minYProjImage;
                        }
                        if (maxXProjImage > maxX) {
                            maxX = maxXProjImage;
                        }
                        if (maxYProjImage > maxY) {
                            maxY = maxYProjImage;
                        }

                        // Clears the local reference only; images keeps the parameters.
                        astrometryParameters = null;
                    }
                }
            } else {
                // frameNumber must be a valid index into images[group]; an unflagged frame leaves
                // the extremes infinite, and they still flow into the same limit check below.
                if ((boolean)images[group][frameNumber][4] == true) {

                    // Fresh extremes for the single selected frame.
                    double minXProjImage = Double.POSITIVE_INFINITY;
                    double minYProjImage = Double.POSITIVE_INFINITY;
                    double maxXProjImage = Double.NEGATIVE_INFINITY;
                    double maxYProjImage = Double.NEGATIVE_INFINITY;

                    // Only this one frame's parameters are projected in this path.
                    Object[] astrometryParameters = (Object[])images[group][frameNumber][8];

                    // Top edge
                    for (int c = 0; c < width; c++) {

                        // The four edges use the same width and height parameters as the
                        // all-frames path.
                        double x = c;
                        double y = 0;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // Bottom edge
                    for (int c = 0; c < width; c++) {

                        double x = c;
                        double y = height - 1;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // Left edge
                    for (int r = 0; r < height; r++) {

                        // Column 0 again for every row of the selected frame.
                        double x = 0;
                        double y = r;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // Right edge
                    for (int r = 0; r < height; r++) {

                        double x = width - 1;
                        double y = r;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // With a single frame, the global box becomes exactly this frame's box unless
                    // none of its projections were accepted.
                    if (minXProjImage < minX) {
                        minX = minXProjImage;
                    }
                    if (minYProjImage < minY) {
                        minY = minYProjImage;
                    }
                    if (maxXProjImage > maxX) {
                        maxX = maxXProjImage;
                    }
                    if (maxYProjImage > maxY) {
                        maxY = maxYProjImage;
                    }

                    // Clears the local reference only.
                    astrometryParameters = null;
                }
            }

            // Compute candidate dimensions and check pixel limits
            double boundsScale = scaleRef;
            // Same padded estimate as in the first branch, computed over this group's box.
            double candidateWidth = Math.ceil(boundsScale * (maxX - minX + 5));
            double candidateHeight = Math.ceil(boundsScale * (maxY - minY + 5));
            double candidatePixels = candidateWidth * candidateHeight;

            // The same ceiling chosen at the top of the method applies to every mode.
            if (candidatePixels > maxAllowedPixels) {

                // New scale equals old scale times sqrt(ceiling / estimate); with scaleRef 2 and
                // an estimate of 8e9 against 2e9, the scale becomes 2 * 0.5 = 1.
                double newBoundsScale = Math.sqrt(maxAllowedPixels / candidatePixels) * boundsScale;
                double downscaleFactor = newBoundsScale / boundsScale;
                boundsScale = newBoundsScale;

                // The dialog text and styling match the first branch exactly.
                JTextArea informationTextArea = new JTextArea();
                informationTextArea.setEditable(false);
                informationTextArea.setFont(AstroPixelProcessor.textAreaFont);
                informationTextArea.setBackground(Color.DARK_GRAY);
                informationTextArea.setForeground(new Color(204, 255, 255));

                informationTextArea.append(System.lineSeparator());
                informationTextArea.append("The image will be downscaled");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append("with a factor of " + AstroPixelProcessor.factorFormat.format(downscaleFactor));
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append("Since the amount of pixels would otherwise be more than ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append(AstroPixelProcessor.megaPixelFormat.format(maxAllowedPixels / 1e6) + " MegaPixels ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());

                // The cause line again depends only on limitReason.
                if (limitReason != 0) {
                    informationTextArea.append("The amount of memory that APP can use is the limitation");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                    informationTextArea.append("Increase your system RAM memory and/or increase the amount");
                    informationTextArea.append("of RAM memory APP can use with the CFG button");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                } else {
                    informationTextArea.append("The current technical limit of the image dimensions has been reached");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                }

                // Blocks until dismissed, as in the first branch.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, informationTextArea,
                        "Image dimensions limit reached",
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);
                informationTextArea = null;
            }

            // The returned origin and size describe the union of the measured frames of
            // images[group].
            result = packBounds(minX, minY, maxX, maxY, boundsScale);

        } else if ((mosaicMode.equals(AstroPixelProcessor.compositionModes[2]) && IntegrationController.cropSelected == true)) {

            // In crop mode the crop rectangle from IntegrationController replaces the full frame
            // outline, and the width and height parameters are not used.
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;

            // allFrames and frameNumber are ignored here; every flagged frame of images[group] is
            // measured within the crop rectangle.
            for (int currentImage = 0; currentImage < images[group].length; currentImage++) {

                if ((boolean)images[group][currentImage][4] == true) {

                    // Per-frame extremes start infinite, as in the other branches.
                    double minXProjImage = Double.POSITIVE_INFINITY;
                    double minYProjImage = Double.POSITIVE_INFINITY;
                    double maxXProjImage = Double.NEGATIVE_INFINITY;
                    double maxYProjImage = Double.NEGATIVE_INFINITY;

                    // Same index-8 parameter array as the other branches.
                    Object[] astrometryParameters = (Object[])images[group][currentImage][8];

                    // Top edge
                    for (int c = IntegrationController.cropMinX; c < IntegrationController.cropMaxX; c++) {

                        // The top edge runs from cropMinX to cropMaxX - 1 at row cropMinY; if
                        // cropMinX is not below cropMaxX the loop does not run and this edge adds
                        // nothing.
                        double x = c;
                        double y = IntegrationController.cropMinY;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // Bottom edge
                    for (int c = IntegrationController.cropMinX; c < IntegrationController.cropMaxX; c++) {

                        // Columns match the top edge: cropMinX up to cropMaxX - 1.
                        double x = c;
                        // The bottom edge sits at cropMaxY itself, unlike the other branches, which
                        // use height - 1.
                        double y = IntegrationController.cropMaxY;
                        double[] source = { x, y };

                        // Same projection arguments as every other call; only the source point
                        // changes.
                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // Left edge
                    for (int r = IntegrationController.cropMinY; r < IntegrationController.cropMaxY; r++) {

                        // The left edge sits at column cropMinX for rows cropMinY up to cropMaxY -
                        // 1.
                        double x = IntegrationController.cropMinX;
                        double y = r;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // Right edge
                    for (int r = IntegrationController.cropMinY; r < IntegrationController.cropMaxY; r++) {

                        // The right edge sits at cropMaxX itself, unlike the other branches, which
                        // use width - 1.
                        double x = IntegrationController.cropMaxX;
                        // Rows match the left edge: cropMinY up to cropMaxY - 1.
                        double y = r;
                        double[] source = { x, y };

                        CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                        if (limits[0] != Double.NEGATIVE_INFINITY) {
                            if (limits[0] > maxXProjImage) {
                                maxXProjImage = limits[0];
                            }
                            if (limits[0] < minXProjImage) {
                                minXProjImage = limits[0];
                            }
                        }
                        if (limits[1] != Double.NEGATIVE_INFINITY) {
                            if (limits[1] > maxYProjImage) {
                                maxYProjImage = limits[1];
                            }
                            if (limits[1] < minYProjImage) {
                                minYProjImage = limits[1];
                            }
                        }
                    }

                    // The crop-limited frame boxes are merged into the global box as in the other
                    // branches.
                    if (minXProjImage < minX) {
                        minX = minXProjImage;
                    }
                    if (minYProjImage < minY) {
                        minY = minYProjImage;
                    }
                    if (maxXProjImage > maxX) {
                        maxX = maxXProjImage;
                    }
                    if (maxYProjImage > maxY) {
                        maxY = maxYProjImage;
                    }

                    // Clears the local reference only.
                    astrometryParameters = null;
                }
            }

            // Compute candidate dimensions and check pixel limits
            double boundsScale = scaleRef;
            // The padded estimate now covers only the projected crop region.
            double candidateWidth = Math.ceil(boundsScale * (maxX - minX + 5));
            double candidateHeight = Math.ceil(boundsScale * (maxY - minY + 5));
            double candidatePixels = candidateWidth * candidateHeight;

            // The ceiling test is the same as in the other branches.
            if (candidatePixels > maxAllowedPixels) {

                // The square-root rule again brings the estimated pixel count down to the ceiling.
                double newBoundsScale = Math.sqrt(maxAllowedPixels / candidatePixels) * boundsScale;
                double downscaleFactor = newBoundsScale / boundsScale;
                boundsScale = newBoundsScale;

                // Same warning text and styling as the first branch.
                JTextArea informationTextArea = new JTextArea();
                informationTextArea.setEditable(false);
                informationTextArea.setFont(AstroPixelProcessor.textAreaFont);
                informationTextArea.setBackground(Color.DARK_GRAY);
                informationTextArea.setForeground(new Color(204, 255, 255));

                informationTextArea.append(System.lineSeparator());
                informationTextArea.append("The image will be downscaled");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append("with a factor of " + AstroPixelProcessor.factorFormat.format(downscaleFactor));
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append("Since the amount of pixels would otherwise be more than ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append(AstroPixelProcessor.megaPixelFormat.format(maxAllowedPixels / 1e6) + " MegaPixels ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());

                if (limitReason != 0) {
                    informationTextArea.append("The amount of memory that APP can use is the limitation");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                    informationTextArea.append("Increase your system RAM memory and/or increase the amount");
                    informationTextArea.append("of RAM memory APP can use with the CFG button");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                } else {
                    informationTextArea.append("The current technical limit of the image dimensions has been reached");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                }

                // Modal dialog, as before.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, informationTextArea,
                        "Image dimensions limit reached",
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);
                informationTextArea = null;
            }

            // Bounds are packed from the projected crop region.
            result = packBounds(minX, minY, maxX, maxY, boundsScale);

        } else if (mosaicMode.equals("overlap")) {

            // In overlap mode the first reference group's box is built in minX..maxY and the
            // second's in the RefGroup variables, and the result is their intersection.
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;

            // These remain infinite if the second reference group has no flagged frame with
            // accepted projections.
            double minXProjRefGroup = Double.POSITIVE_INFINITY;
            double minYProjRefGroup = Double.POSITIVE_INFINITY;
            double maxXProjRefGroup = Double.NEGATIVE_INFINITY;
            double maxYProjRefGroup = Double.NEGATIVE_INFINITY;
            // Declared once for the whole branch and reset at the start of each flagged frame.
            double minXProjImage = Double.POSITIVE_INFINITY;
            double minYProjImage = Double.POSITIVE_INFINITY;
            double maxXProjImage = Double.NEGATIVE_INFINITY;
            double maxYProjImage = Double.NEGATIVE_INFINITY;

            // Groups other than refGroups[0] and refGroups[1] are skipped, so refGroups needs at
            // least two entries; because of the else-if, a group equal to both entries is handled
            // only by the first arm.
            for (int currentGroup = 0; currentGroup < images.length; currentGroup++) {

                // The first reference group feeds the minX..maxY box.
                if (currentGroup == refGroups[0]) {
                    for (int currentImage = 0; currentImage < images[currentGroup].length; currentImage++) {

                        if ((boolean)images[currentGroup][currentImage][4] == true) {

                            // Resetting here keeps one frame's extremes from leaking into the next
                            // frame's box.
                            minXProjImage = Double.POSITIVE_INFINITY;
                            minYProjImage = Double.POSITIVE_INFINITY;
                            maxXProjImage = Double.NEGATIVE_INFINITY;
                            maxYProjImage = Double.NEGATIVE_INFINITY;

                            // Same index-8 parameter array as in the other branches.
                            Object[] astrometryParameters = (Object[])images[currentGroup][currentImage][8];

                            // Top edge
                            for (int c = 0; c < groupWidths[currentGroup]; c++) {

                                // Perimeter sampling uses the reference group's own size from
                                // groupWidths and groupHeights.
                                double x = c;
                                double y = 0;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Bottom edge
                            for (int c = 0; c < groupWidths[currentGroup]; c++) {

                                double x = c;
                                // Last row of the reference group.
                                double y = groupHeights[currentGroup] - 1;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Left edge
                            for (int r = 0; r < groupHeights[currentGroup]; r++) {

                                double x = 0;
                                double y = r;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Right edge
                            for (int r = 0; r < groupHeights[currentGroup]; r++) {

                                // Last column of the reference group.
                                double x = groupWidths[currentGroup] - 1;
                                double y = r;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Frames of the first reference group accumulate into minX..maxY.
                            if (minXProjImage < minX) {
                                minX = minXProjImage;
                            }
                            if (minYProjImage < minY) {
                                minY = minYProjImage;
                            }
                            if (maxXProjImage > maxX) {
                                maxX = maxXProjImage;
                            }
                            if (maxYProjImage > maxY) {
                                maxY = maxYProjImage;
                            }

                            // Clears the local reference only.
                            astrometryParameters = null;
                        }
                    }
                } else if (currentGroup == refGroups[1]) {
                    // The second reference group feeds the RefGroup box instead.
                    for (int currentImage = 0; currentImage < images[currentGroup].length; currentImage++) {

                        if ((boolean)images[currentGroup][currentImage][4] == true) {

                            // Reset per frame, as in the first arm.
                            minXProjImage = Double.POSITIVE_INFINITY;
                            minYProjImage = Double.POSITIVE_INFINITY;
                            maxXProjImage = Double.NEGATIVE_INFINITY;
                            maxYProjImage = Double.NEGATIVE_INFINITY;

                            // Same record layout: the parameters are at index 8.
                            Object[] astrometryParameters = (Object[])images[currentGroup][currentImage][8];

                            // Top edge
                            for (int c = 0; c < groupWidths[currentGroup]; c++) {

                                double x = c;
                                double y = 0;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Bottom edge
                            for (int c = 0; c < groupWidths[currentGroup]; c++) {

                                double x = c;
                                // Last row of the second reference group.
                                double y = groupHeights[currentGroup] - 1;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Left edge
                            for (int r = 0; r < groupHeights[currentGroup]; r++) {

                                double x = 0;
                                double y = r;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Right edge
                            for (int r = 0; r < groupHeights[currentGroup]; r++) {

                                // Last column of the second reference group.
                                double x = groupWidths[currentGroup] - 1;
                                double y = r;
                                double[] source = { x, y };

                                CoordinateTransforms.projectPoint(astrometryParameters, source, limits,
                                        projectionMode, 0.0, 0.0, 1.0, bwParamRef, xshift, yshift, rotations, true);

                                if (limits[0] != Double.NEGATIVE_INFINITY) {
                                    if (limits[0] > maxXProjImage) {
                                        maxXProjImage = limits[0];
                                    }
                                    if (limits[0] < minXProjImage) {
                                        minXProjImage = limits[0];
                                    }
                                }
                                if (limits[1] != Double.NEGATIVE_INFINITY) {
                                    if (limits[1] > maxYProjImage) {
                                        maxYProjImage = limits[1];
                                    }
                                    if (limits[1] < minYProjImage) {
                                        minYProjImage = limits[1];
                                    }
                                }
                            }

                            // Unlike the first arm, these frames accumulate into the RefGroup
                            // extremes.
                            if (minXProjImage < minXProjRefGroup) {
                                minXProjRefGroup = minXProjImage;
                            }
                            if (minYProjImage < minYProjRefGroup) {
                                minYProjRefGroup = minYProjImage;
                            }
                            if (maxXProjImage > maxXProjRefGroup) {
                                maxXProjRefGroup = maxXProjImage;
                            }
                            if (maxYProjImage > maxYProjRefGroup) {
                                maxYProjRefGroup = maxYProjImage;
                            }

                            // Clears the local reference only.
                            astrometryParameters = null;
                        }
                    }
                }
            }

            // Intersection of the two reference groups' bounds
            double minXOverLap = minX;
            // Each side takes the larger minimum and the smaller maximum: if the first group spans
            // x 0..1000 and the second spans 400..1500, the overlap spans x 400..1000.
            double minYOverLap = minY;
            double maxXOverLap = maxX;
            double maxYOverLap = maxY;

            if (minXProjRefGroup > minXOverLap) {
                minXOverLap = minXProjRefGroup;
            }
            // The y axis is intersected the same way as x.
            if (minYProjRefGroup > minYOverLap) {
                minYOverLap = minYProjRefGroup;
            }
            if (maxXProjRefGroup < maxXOverLap) {
                maxXOverLap = maxXProjRefGroup;
            }
            // After this step the four values describe the overlap rectangle.
            if (maxYProjRefGroup < maxYOverLap) {
                maxYOverLap = maxYProjRefGroup;
            }

            // Compute candidate dimensions and check pixel limits
            double boundsScale = scaleRef;
            // The estimate uses the intersected span: 400..1000 with scale 1 gives ceil(605) = 605
            // columns.
            double candidateWidth = Math.ceil(boundsScale * (maxXOverLap - minXOverLap + 5));
            double candidateHeight = Math.ceil(boundsScale * (maxYOverLap - minYOverLap + 5));
            // The overlap's pixel estimate, again in double.
            double candidatePixels = candidateWidth * candidateHeight;

            // The same ceiling as in the other modes applies.
            if (candidatePixels > maxAllowedPixels) {

                // The square-root rule is applied to the overlap's estimate.
                double newBoundsScale = Math.sqrt(maxAllowedPixels / candidatePixels) * boundsScale;
                double downscaleFactor = newBoundsScale / boundsScale;
                boundsScale = newBoundsScale;

                JTextArea informationTextArea = new JTextArea();
                informationTextArea.setEditable(false);
                informationTextArea.setFont(AstroPixelProcessor.textAreaFont);
                informationTextArea.setBackground(Color.DARK_GRAY);
                informationTextArea.setForeground(new Color(204, 255, 255));

                informationTextArea.append(System.lineSeparator());
                informationTextArea.append("The image will be downscaled");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                // The message is assembled the same way as in the other branches.
                informationTextArea.append("with a factor of " + AstroPixelProcessor.factorFormat.format(downscaleFactor));
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append("Since the amount of pixels would otherwise be more than ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                informationTextArea.append(AstroPixelProcessor.megaPixelFormat.format(maxAllowedPixels / 1e6) + " MegaPixels ");
                informationTextArea.append(System.lineSeparator() + System.lineSeparator());

                if (limitReason != 0) {
                    informationTextArea.append("The amount of memory that APP can use is the limitation");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                    informationTextArea.append("Increase your system RAM memory and/or increase the amount");
                    informationTextArea.append("of RAM memory APP can use with the CFG button");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                } else {
                    informationTextArea.append("The current technical limit of the image dimensions has been reached");
                    informationTextArea.append(System.lineSeparator() + System.lineSeparator());
                }

                // Modal dialog, as before.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, informationTextArea,
                        "Image dimensions limit reached",
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);
                // Drops the local reference after dismissal.
                informationTextArea = null;
            }

            // packBounds receives the intersected box, so the returned origin is the overlap's
            // rounded corner.
            result = packBounds(minXOverLap, minYOverLap, maxXOverLap, maxYOverLap, boundsScale);
        }

        // Drops the local reference to the shared projection buffer before returning.
        limits = null;

        // Callers get {minX, minY, width, height, scale}; the first four are whole numbers stored
        // as doubles.
        return result;
    }

    /**
     * Packs bounds into a result array with rounded integer dimensions.
     */
    private static double[] packBounds(double minX, double minY, double maxX, double maxY, double boundsScale) {

        // A new array is built on each call; packBounds is called once at the end of each branch.
        double[] bounds = new double[5];

        // Math.round gives a long that is narrowed to int, so the origin rounds half up and stays
        // in unscaled projected units: -12.4 becomes -12, and -12.5 also becomes -12.
        bounds[0] = (int)Math.round(minX);
        bounds[1] = (int)Math.round(minY);
        // The width is measured from the rounded origin, counts both end pixels with +1, then is
        // scaled and rounded. With minX -12.4, maxX 987.6 and scale 1, the width is round(1000.6)
        // = 1001; with scale 0.5 it is round(500.3) = 500.
        bounds[2] = (int)Math.round(boundsScale * (maxX - bounds[0] + 1));
        // The height follows the same rule from the rounded minY.
        bounds[3] = (int)Math.round(boundsScale * (maxY - bounds[1] + 1));
        // The scale is stored last so that callers can relate the unscaled origin to the scaled
        // size.
        bounds[4] = boundsScale;

        return bounds;
    }
}
