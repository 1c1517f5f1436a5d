/*
 * Maps 2-D points through one transform record and back again, and sizes an output canvas from a
 * list of such records. A record is an Object[] whose element 0 is a type string and whose later
 * slots hold parameters at fixed indices: 3 for distortion coefficients, 4 for a homography chain,
 * 5 for polynomial terms, 6 and 7 for a spline, and 8 to 13 for the calibrated projections.
 * projectPoint and unprojectPoint pick a branch by the exact type string and pass caller-owned
 * scratch arrays down to the mapping routines, which overwrite them. computeBounds walks the image
 * border through projectPoint, and computeScale derives the output scale from
 * estimateJacobianScale. The remaining methods are point statistics and tests on 3x3 homographies.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

public class CoordinateTransforms {

    /*
     * Applies the given transform on input. Doesn't modify input.
     */
    public static void projectPoint(Object[] transform, double[] input, double[] output, String projectionType, double crpix1, double crpix2, double scale, double[][] workMatrix, double[] projectionWork, double[] projectionTemp, double[] undistortedPoint, boolean rectilinearFlag) {
        // The type string must match a branch exactly, including spaces and word order. When it
        // matches none, output keeps whatever it held before the call and is still shifted and
        // scaled at the end.
        if (((String) transform[0]).equals("pol")) {
            PolynomialTransform.apply(((double[]) transform[5]), input, output);

        } else if (((String) transform[0]).equals("pol radialUndistortion undistortionTransformation")) {
            // Composite types run the distortion step first and write it into undistortedPoint,
            // and the main mapping then reads from that array. The caller's undistortedPoint is
            // therefore overwritten on every composite call.
            DistortionTransform.applyRadial(((double[]) transform[3]), input, undistortedPoint);
            PolynomialTransform.apply(((double[]) transform[5]), undistortedPoint, output);

        } else if (((String) transform[0]).equals("tps")) {
            ThinPlateSpline.evaluateSpline(((double[]) transform[6]), input, ((double[][]) transform[7]), output);

        } else if (((String) transform[0]).equals("tps radialUndistortion undistortionTransformation")) {
            DistortionTransform.applyRadial(((double[]) transform[3]), input, undistortedPoint);
            ThinPlateSpline.evaluateSpline(((double[]) transform[6]), undistortedPoint, ((double[][]) transform[7]), output);
        }

        else if (((String) transform[0]).equals("projective")) {
            // workMatrix is passed through as scratch for the homography routine, so callers must
            // not expect it to keep its contents.
            Homography.applyHomographyChainedToPoint(((double[][]) transform[4]), input, output, workMatrix);

        } else if (((String) transform[0]).equals("projective radialUndistortion undistortionTransformation")) {
            DistortionTransform.applyRadial(((double[]) transform[3]), input, undistortedPoint);
            Homography.applyHomographyChainedToPoint(((double[][]) transform[4]), undistortedPoint, output, workMatrix);

        } else if (((String) transform[0]).equals("projective radialTangentialUndistortion undistortionTransformation")) {
            // The radial-tangential variants call Distortion.distort, while the purely radial ones
            // call DistortionTransform.applyRadial, so the two families read the coefficients at
            // index 3 through different routines.
            Distortion.distort(((double[]) transform[3]), input, undistortedPoint);
            Homography.applyHomographyChainedToPoint(((double[][]) transform[4]), undistortedPoint, output, workMatrix);
        }


        else if (((String) transform[0]).equals("radialUndistortion")) {
            DistortionTransform.applyRadial(((double[]) transform[3]), input, output);

        } else if (((String) transform[0]).equals("radialTangentialUndistortion")) {
            Distortion.distort(((double[]) transform[3]), input, output);
        }


        else if (((String) transform[0]).equals("calibratedProjective radialUndistortion undistortionTransformation")) {
            DistortionTransform.applyRadial(((double[]) transform[3]), input, undistortedPoint);
            if (projectionType.equals("rectilinearProjection")) {
                // rectilinearFlag is used only in this call. computeBounds always passes false.
                RectilinearProjection.transformPointChecked(((double[][]) transform[9]), ((double[][]) transform[10]), ((double[][]) transform[11]), ((Double) transform[12]), undistortedPoint, output, workMatrix, projectionWork, projectionTemp, rectilinearFlag);
            } else if (projectionType.equals("equirectangularProjection")) {
                CoordinateTransform.toAngles(((double[][]) transform[9]), ((double[][]) transform[10]), (((Double) transform[12])), undistortedPoint, output, workMatrix, projectionWork, projectionTemp);
            } else if (projectionType.equals("mercatorProjection")) {
                MercatorProjection.pixelToSky(((double[][]) transform[9]), ((double[][]) transform[10]), (((Double) transform[12])), undistortedPoint, output, workMatrix, projectionWork, projectionTemp);
            }
        }

        // Negative infinity acts as a marker and is left unscaled. Any other value is shifted and
        // scaled: with scale 0.5 and crpix1 100, an output of 300 becomes 0.5 * (300 - 100) = 100.
        if (output[0] != Double.NEGATIVE_INFINITY) {
            output[0] = scale * (output[0] - crpix1);
        }
        if (output[1] != Double.NEGATIVE_INFINITY) {
            output[1] = scale * (output[1] - crpix2);
        }
    }

    /*
     * Applies the inverse of the given transform on input.
     * The input is first rescaled and shifted in place.
     */
    public static void unprojectPoint(Object[] transform, double[] input, double[] output, String projectionType, double crpix1, double crpix2, double scale, double[] pixelBounds, double[][] workMatrix, double[] projectionWork, double[] projectionTemp, double[] intermediatePoint) {
        // This undoes the final step of projectPoint and overwrites the caller's input array. With
        // scale 0.5 and crpix1 100, an input of 100 becomes 100 / 0.5 + 100 = 300.
        input[0] = (input[0] / scale) + crpix1;
        input[1] = (input[1] / scale) + crpix2;
        
        if (((String) transform[0]).equals("pol")) {
            PolynomialTransform.apply(((double[]) transform[5]), input, output);

        } else if (((String) transform[0]).equals("pol radialUndistortion undistortionTransformation")) {
            // The order of steps is reversed from projectPoint: the main mapping writes to
            // intermediatePoint first, and the distortion step then runs last, clipped against
            // pixelBounds, to produce output.
            PolynomialTransform.apply(((double[]) transform[5]), input, intermediatePoint);
            DistortionTransform.applyRadialClipped(((double[]) transform[3]), intermediatePoint, pixelBounds, output);

        } else if (((String) transform[0]).equals("tps")) {
            ThinPlateSpline.evaluateSpline(((double[]) transform[6]), input, ((double[][]) transform[7]), output);

        } else if (((String) transform[0]).equals("tps radialUndistortion undistortionTransformation")) {
            ThinPlateSpline.evaluateSpline(((double[]) transform[6]), input, ((double[][]) transform[7]), intermediatePoint);
            DistortionTransform.applyRadialClipped(((double[]) transform[3]), intermediatePoint, pixelBounds, output);
        }

        else if (((String) transform[0]).equals("projective")) {
            // This uses applyComposedHomographyToPoint, whereas projectPoint uses
            // applyHomographyChainedToPoint on the same slot 4.
            Homography.applyComposedHomographyToPoint(((double[][]) transform[4]), input, output, workMatrix);

        } else if (((String) transform[0]).equals("projective radialUndistortion undistortionTransformation")) {
            Homography.applyComposedHomographyToPoint(((double[][]) transform[4]), input, intermediatePoint, workMatrix);
            DistortionTransform.applyRadialClipped(((double[]) transform[3]), intermediatePoint, pixelBounds, output);

        } else if (((String) transform[0]).equals("projective radialTangentialUndistortion undistortionTransformation")) {
            Homography.applyComposedHomographyToPoint(((double[][]) transform[4]), input, intermediatePoint, workMatrix);
            Distortion.distortClipped(((double[]) transform[3]), intermediatePoint, pixelBounds, output);
        }

        else if (((String) transform[0]).equals("radialUndistortion")) {
            DistortionTransform.applyRadialClipped(((double[]) transform[3]), input, pixelBounds, output);

        } else if (((String) transform[0]).equals("radialTangentialUndistortion")) {
            Distortion.distortClipped(((double[]) transform[3]), input, pixelBounds, output);
        }

        else if (((String) transform[0]).equals("calibratedProjective radialUndistortion undistortionTransformation")) {
            if (projectionType.equals("rectilinearProjection")) {
                RectilinearProjection.transformPoint(((double[][]) transform[8]), ((double[][]) transform[10]), ((double[][]) transform[13]), (((double) transform[12])), input, intermediatePoint, workMatrix, projectionWork, projectionTemp);
            } else if (projectionType.equals("equirectangularProjection")) {
                CoordinateTransform.fromAngles(((double[][]) transform[8]), ((double[][]) transform[10]), (((Double) transform[12])), input, intermediatePoint, workMatrix, projectionWork, projectionTemp);
            } else if (projectionType.equals("mercatorProjection")) {
                MercatorProjection.skyToPixel(((double[][]) transform[8]), ((double[][]) transform[10]), (((Double) transform[12])), input, intermediatePoint, workMatrix, projectionWork, projectionTemp);
            }
            DistortionTransform.applyRadialClipped(((double[]) transform[3]), intermediatePoint, pixelBounds, output);
        }
    }

    /*
     * Computes the output scale from the homography of the first transform
     * and the zoom factor, rounded to five decimals.
     */
    public static double computeScale(Object[][] transforms, double zoomFactor, int refWidth, int refHeight) {
        // Only the first record's homography is used. If it is null the base stays at 1, so the
        // scale becomes 1 / zoomFactor.
        double scale = 1.0;
        double[][] homography = (double[][]) transforms[0][4];
        if (homography != null) {
            scale = estimateJacobianScale(homography, refWidth, refHeight);
        }
        // For example, a Jacobian scale of 2 with zoomFactor 1 gives 1 / 2 = 0.5.
        scale = 1.0 / (scale * zoomFactor);
        // Math.round of scale * 100000 is divided back down, so 1/3 becomes 33333 / 100000.0 =
        // 0.33333.
        scale = (int) Math.round(scale*100000.0)/100000.0;
        return scale;
    }

    /*
     * Computes the extremities for a transformation chain.
     * 
     * For undistortion transformations only the undistortion part is applied
     * to the image border; other transformations contribute the image frame.
     */
    public static double[] computeBounds(Object[][] transforms, String projectionType, int refWidth, int refHeight, double[][] workMatrix, double[] projectionWork, double[] projectionTemp, double[] undistortedPoint) {
        // minX and minY start at the largest double while maxX and maxY start at 0, so the
        // returned maxima are never below 0. An empty transforms array returns these start values
        // unchanged.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = 0.0;
        double maxY = 0.0;

        double[] edgePoint = new double[2];
        double[] projected = new double[2];
        
        for (int ti = 0; ti < transforms.length; ti++) {
            // A composite record is copied with its type reduced to the distortion word alone, so
            // projectPoint applies only the distortion branch. "radialTangentialUndistortion" does
            // not contain "radialUndistortion", so the two tests do not overlap.
            if ((((String) transforms[ti][0]).contains("undistortionTransformation"))) {
                Object[] undistortionTransformation = new Object[transforms[ti].length];
                if (((String) transforms[ti][0]).contains("radialUndistortion")) {
                    undistortionTransformation[0] = "radialUndistortion";
                } else if (((String) transforms[ti][0]).contains("radialTangentialUndistortion")) {
                    undistortionTransformation[0] = "radialTangentialUndistortion";
                } else if (((String) transforms[ti][0]).contains("polynomialUndistortion")) {
                    undistortionTransformation[0] = "polynomialUndistortion";
                }
                // The parameter slots are copied to the same indices, so the coefficients at index
                // 3 are found where projectPoint expects them.
                for (int pi = 1; pi < undistortionTransformation.length; pi++) {
                    undistortionTransformation[pi] = transforms[ti][pi];
                }

                // The top edge (y = 0) is walked pixel by pixel. Offsets of 0 and a scale of 1
                // keep the results in unscaled pixel units.
                for (int ai = 0; ai < refWidth; ai++) {
                    edgePoint[0] = ai;
                    edgePoint[1] = 0;
                    projectPoint(undistortionTransformation, edgePoint, projected, projectionType, 0.0, 0.0, 1.0, workMatrix, projectionWork, projectionTemp, undistortedPoint, false);
                    if (projected[0] > maxX) {
                        maxX = projected[0];
                    }
                    if (projected[1] > maxY) {
                        maxY = projected[1];
                    }
                    if (projected[0] < minX) {
                        minX = projected[0];
                    }
                    if (projected[1] < minY) {
                        minY = projected[1];
                    }
                }
                // The bottom edge is at y = refHeight - 1.
                for (int ai = 0; ai < refWidth; ai++) {
                    edgePoint[0] = ai;
                    edgePoint[1] = refHeight - 1;
                    projectPoint(undistortionTransformation, edgePoint, projected, projectionType, 0.0, 0.0, 1.0, workMatrix, projectionWork, projectionTemp, undistortedPoint, false);
                    if (projected[0] > maxX) {
                        maxX = projected[0];
                    }
                    if (projected[1] > maxY) {
                        maxY = projected[1];
                    }
                    if (projected[0] < minX) {
                        minX = projected[0];
                    }
                    if (projected[1] < minY) {
                        minY = projected[1];
                    }
                }
                // The left edge is at x = 0. Corner pixels are visited twice, which does not
                // change a minimum or maximum.
                for (int ai = 0; ai < refHeight; ai++) {
                    edgePoint[0] = 0;
                    edgePoint[1] = ai;
                    projectPoint(undistortionTransformation, edgePoint, projected, projectionType, 0.0, 0.0, 1.0, workMatrix, projectionWork, projectionTemp, undistortedPoint, false);
                    if (projected[0] > maxX) {
                        maxX = projected[0];
                    }
                    if (projected[1] > maxY) {
                        maxY = projected[1];
                    }
                    if (projected[0] < minX) {
                        minX = projected[0];
                    }
                    if (projected[1] < minY) {
                        minY = projected[1];
                    }
                }
                // The right edge is at x = refWidth - 1.
                for (int ai = 0; ai < refHeight; ai++) {
                    edgePoint[0] = refWidth - 1;
                    edgePoint[1] = ai;
                    projectPoint(undistortionTransformation, edgePoint, projected, projectionType, 0.0, 0.0, 1.0, workMatrix, projectionWork, projectionTemp, undistortedPoint, false);
                    if (projected[0] > maxX) {
                        maxX = projected[0];
                    }
                    if (projected[1] > maxY) {
                        maxY = projected[1];
                    }
                    if (projected[0] < minX) {
                        minX = projected[0];
                    }
                    if (projected[1] < minY) {
                        minY = projected[1];
                    }
                }
                undistortionTransformation = null;
            } else {
                // A record without a distortion part contributes the full frame from 0 to refWidth
                // and 0 to refHeight, one pixel past the last index that the border walk uses.
                if (refWidth > maxX) {
                    maxX = refWidth;
                }
                if (0 < minX) {
                    minX = 0;
                }
                if (refHeight > maxY) {
                    maxY = refHeight;
                }
                if (0 < minY) {
                    minY = 0;
                }
            }
        }
        edgePoint = null;
        projected = null;

        // The result is ordered minX, maxX, minY, maxY, not as a min-pair followed by a max-pair.
        double[] bounds = new double[4];
        bounds[0] = minX;
        bounds[1] = maxX;
        bounds[2] = minY;
        bounds[3] = maxY;
        return bounds;
    }

    /**
     * Returns the root of the mean squared point distance. referencePixels must have at least as
     * many entries as originalPixels. For a single pair differing by (3, 4), the result is sqrt(25
     * / 1) = 5.
     */
    public static double rmsError(double[][] originalPixels, double[][] referencePixels) {
        double sum = 0.0;
        for (int i = 0; i < originalPixels.length; i++) {
            double dx = referencePixels[i][0] - originalPixels[i][0];
            double dy = referencePixels[i][1] - originalPixels[i][1];
            sum += (dx * dx) + (dy * dy);
        }
        // An empty originalPixels gives 0 / 0, so the result is NaN.
        return Math.sqrt(sum / originalPixels.length);
    }

    /**
     * Halves each side without rounding, so 641 x 480 gives (320.5, 240.0).
     */
    public static double[] imageCenter(int width, int height) {
        double[] center = new double[2];
        center[0] = (double) width / 2.0;
        center[1] = (double) height / 2.0;
        return center;
    }

    /**
     * Returns the distance from the image center to a corner: 640 x 480 gives sqrt(320² + 240²) =
     * 400.
     */
    public static double halfDiagonal(int width, int height) {
        double halfWidth = (double) width / 2.0;
        double halfHeight = (double) height / 2.0;
        return Math.sqrt((halfWidth * halfWidth) + (halfHeight * halfHeight));
    }

    /**
     * Returns the mean x and mean y of the points. An empty array yields NaN for both.
     */
    public static double[] centroid(double[][] points) {
        double sumX = 0.0;
        double sumY = 0.0;
        for (int i = 0; i < points.length; i++) {
            sumX += points[i][0];
            sumY += points[i][1];
        }
        double[] center = new double[2];
        center[0] = sumX / points.length;
        center[1] = sumY / points.length;
        return center;
    }

    /**
     * Returns the average Euclidean distance from each point to target. An empty array yields NaN.
     */
    public static double meanDistanceTo(double[][] points, double[] target) {
        double sumDistance = 0.0;
        for (int i = 0; i < points.length; i++) {
            double dx = points[i][0] - target[0];
            double dy = points[i][1] - target[1];
            sumDistance += Math.sqrt(dx * dx + dy * dy);
        }
        return sumDistance / points.length;
    }

    /**
     * Builds a square grid of floor(sqrt(maxPoints)) points per side. For example, maxPoints 10
     * gives 3 x 3 = 9 points. A maxPoints below 1 gives zero columns, and the integer division
     * below then throws ArithmeticException.
     */
    public static double[][] createGrid(int maxPoints, int width, int height) {
        double sqrtPoints = Math.sqrt(maxPoints);
        int columns = (int) sqrtPoints;
        int rows = (int) sqrtPoints;
        
        // width / columns is integer division, converted to double only afterwards: width 100 with
        // 3 columns gives a step of 33, not 33.33. The last grid point therefore lies at (columns
        // - 1) * step, short of the right edge.
        double xStep = width / columns;
        double yStep = height / rows;

        int totalPoints = columns * rows;
        double[][] grid = new double[totalPoints][2];

        for (int c = 0; c < columns; c++) {
            int cRows = c * rows;
            for (int r = 0; r < rows; r++) {
                // Points are stored column-major as c * rows + r. Here r sets x and c sets y, so
                // consecutive entries advance along x.
                int idx = cRows + r;
                grid[idx][0] = r * xStep;
                grid[idx][1] = c * yStep;
            }
        }

        return grid;
    }

    /**
     * These sines of 5 and 25 degrees bound the off-diagonal homography terms in isNearIdentity.
     */
    private static final double sinFiveDegrees = Math.sin(0.08726646259971647);
    private static final double sinTwentyFiveDegrees = Math.sin(0.4363323129985824);

    /*
     * Returns the displacement of the image center under the homography,
     * multiplied by the average deviation of its diagonal scale terms from 1.
     */
    public static double estimateDistortionScale(double[][] homography, int width, int height) {
        double[] center = new double[2];
        double[] transformedCenter = new double[2];

        center[0] = 0.5 * width;
        center[1] = 0.5 * height;
        // The shared identity matrix fills the work-matrix argument. For example, a center moved
        // by 10 pixels with diagonal terms 1.02 and 0.98 gives 10 * (0.02 + 0.02) / 2 = 0.2.
        Homography.applyHomographyChainedToPoint(homography, center, transformedCenter, AstroPixelProcessor.identityMatrix);
        double centerDeviation = Math.sqrt((transformedCenter[0] - center[0])*(transformedCenter[0] - center[0]) + (transformedCenter[1] - center[1])*(transformedCenter[1] - center[1]));

        return centerDeviation * (Math.abs((homography[0][0] - 1.0)) + Math.abs((homography[1][1] - 1.0))) / 2.0;
    }

    /**
     * Accepts the homography in either of two forms. The first is a near-identity: small
     * translation, diagonal near 1 and small off-diagonals. The second has its diagonal near -1
     * and its translation near (refWidth, refHeight), the form x' = -x + refWidth. Row 2 is never
     * examined, and both translations share one tolerance derived from refWidth only.
     */
    public static boolean isNearIdentity(double[][] homography, int refWidth, int refHeight, boolean allowSimilar) {
        if (allowSimilar) {
            // The loose tolerance is max(0.15 * refWidth, 250) pixels. For example, refWidth 4000
            // gives 600.
            double diff = 0.15 * refWidth;
            if (diff < 250.0) {
                diff = 250.0;
            }

            if (Math.abs(homography[0][2]) < diff && Math.abs(homography[1][2]) < diff && Math.abs(homography[0][1]) < sinTwentyFiveDegrees && Math.abs(homography[1][0]) < sinTwentyFiveDegrees && Math.abs(homography[0][0] - 1.0) < 0.15 && Math.abs(homography[1][1] - 1.0) < 0.15) {
                return true;
            }
            // This is the half-turn form, with the diagonal near -1 instead of +1 and the
            // translation measured from the frame size instead of from 0.
            if (Math.abs(homography[0][2] - refWidth) < diff && Math.abs(homography[1][2] - refHeight) < diff && Math.abs(homography[0][1]) < sinTwentyFiveDegrees && Math.abs(homography[1][0]) < sinTwentyFiveDegrees && Math.abs(homography[0][0] + 1.0) < 0.15 && Math.abs(homography[1][1] + 1.0) < 0.15) {
                return true;
            }
            return false;
        } else {
            // The strict tolerance is max(0.03 * refWidth, 50) pixels with a 0.03 diagonal
            // tolerance. For example, refWidth 4000 gives 120.
            double diff = 0.03 * refWidth;
            if (diff < 50.0) {
                diff = 50.0;
            }

            if (Math.abs(homography[0][2]) < diff && Math.abs(homography[1][2]) < diff && Math.abs(homography[0][1]) < sinFiveDegrees && Math.abs(homography[1][0]) < sinFiveDegrees && Math.abs(homography[0][0] - 1.0) < 0.03 && Math.abs(homography[1][1] - 1.0) < 0.03) {
                return true;
            }
            if (Math.abs(homography[0][2] - refWidth) < diff && Math.abs(homography[1][2] - refHeight) < diff && Math.abs(homography[0][1]) < sinFiveDegrees && Math.abs(homography[1][0]) < sinFiveDegrees && Math.abs(homography[0][0] + 1.0) < 0.03 && Math.abs(homography[1][1] + 1.0) < 0.03) {
                return true;
            }
            return false;
        }
    }

    /**
     * Samples about 64 positions per axis. At each one it maps a one-pixel diagonal forward and
     * back, and it returns the local stretch closest to 1 in ratio terms, expressed as a forward
     * factor. If refWidth or refHeight is 0 or less, no sample runs and Double.MAX_VALUE is
     * returned.
     */
    public static double estimateJacobianScale(double[][] homography, int refWidth, int refHeight) {
        double[][] cornerPair = new double[2][2];
        double[][] transformedPair = new double[2][2];
        double[][] roundTripPair = new double[2][2];

        double deno = Math.sqrt(2.0);
        double maxJacobian = Double.MAX_VALUE;
        boolean areaIncrease = true;
        // The inverse is computed once and reused for every round trip.
        double[][] inverse = MatrixOperations.inverse(homography);
        double area;
        int step = 64;
        // at least one pixel per step, so small images still terminate
        int xSteps = Math.max(1, refWidth / step);
        int ySteps = Math.max(1, refHeight / step);
        boolean xyLargest;
        // The sampling stride is refWidth / 64 pixels. For example, refWidth 6400 gives a stride
        // of 100 and 64 columns, while refWidth 100 gives a stride of 1 and samples every column.
        for (int y = 0; y < refHeight; y += ySteps) {
            for (int x = 0; x < refWidth; x += xSteps) {
                cornerPair[0][0] = x;
                cornerPair[0][1] = y;
                cornerPair[1][0] = x + 1;
                cornerPair[1][1] = y + 1;
                Homography.applyComposedHomography(homography, cornerPair, transformedPair, AstroPixelProcessor.identityMatrix);
                // Despite its name, area holds the length of the mapped diagonal. Dividing it by
                // sqrt(2), the length of the unmapped diagonal, gives the forward stretch.
                area = Math.sqrt((transformedPair[1][0] - transformedPair[0][0]) * (transformedPair[1][0] - transformedPair[0][0]) + (transformedPair[1][1] - transformedPair[0][1]) * (transformedPair[1][1] - transformedPair[0][1]));
                double areaScale = area / deno;
                Homography.applyComposedHomography(inverse, transformedPair, roundTripPair, AstroPixelProcessor.identityMatrix);
                double area2 = Math.sqrt((roundTripPair[1][0] - roundTripPair[0][0]) * (roundTripPair[1][0] - roundTripPair[0][0]) + (roundTripPair[1][1] - roundTripPair[0][1]) * (roundTripPair[1][1] - roundTripPair[0][1]));
                // The round-trip length is about sqrt(2), so area2 / area is close to the
                // reciprocal of the forward stretch.
                double area2Scale = area2 / area;
                xyLargest = true;
                // The larger of the two factors is kept, and xyLargest records whether it came
                // from the forward direction. Under a uniform zoom of 2, the factors are 2 and
                // about 0.5, so 2 is kept with xyLargest true.
                if (area2Scale > areaScale) {
                    areaScale = area2Scale;
                    xyLargest = false;
                }
                // Despite its name, maxJacobian tracks the minimum of these per-sample maxima, so
                // the sample whose stretch is nearest to 1 wins, and areaIncrease records its
                // direction.
                if (areaScale < maxJacobian) {
                    maxJacobian = areaScale;
                    if (xyLargest) {
                        areaIncrease = true;
                    } else {
                        areaIncrease = false;
                    }
                }

            }
        }
        // A winner taken from the reciprocal side is inverted back into a forward factor. Under a
        // uniform shrink to 0.5, the kept value is about 2, and the method returns about 1 / 2 =
        // 0.5.
        if (!areaIncrease) {
            maxJacobian = 1.0 / maxJacobian;
        }
        cornerPair = null;
        transformedPair = null;
        roundTripPair = null;
        inverse = null;
        return maxJacobian;

    }
}
