/*
 * Fills output rows startRow up to endRow of the owner's raster by inverse mapping. Each output
 * pixel is unprojected through the owner's transform to a source position. If that position lies
 * inside the source image, a window of source samples around it is averaged with weights from the
 * owner's windowKernel. All inputs (transforms, pixel data, kernel tables, sizes) come from the
 * owning ResampleWorker, which must build kernelSize, kernelCenterIndex, kernelSamplesPerUnit and
 * windowKernel before this runs. Each row is built per band in a private buffer and written with
 * setSamples, so workers with disjoint row ranges write disjoint rows.
 */
package unnamed;

import javax.swing.SwingWorker;

class ResampleBandWorker extends SwingWorker {
    /**
     * Upper bound for every output sample; results are clamped to the range 0 to maxValue.
     */
    double maxValue;
    final ResampleWorker owner;
    int startRow;
    int endRow;
    /**
     * True when each band has its own transform entry; false means transform[0] serves all bands.
     */
    boolean multiBand;

    /**
     * endRow is exclusive and is cut to owner.outHeight, so the last chunk may be shorter, or
     * empty when startRow is past the end, in which case the row loops do nothing.
     */
    ResampleBandWorker(
            ResampleWorker owner,
            int startRow,
            int endRow,
            double maxValue,
            boolean multiBand)
    {
        super();
        this.owner = owner;
        this.multiBand = multiBand;
        this.startRow = startRow;
        this.endRow = endRow;

        if (this.endRow > owner.outHeight)
        {
            this.endRow = owner.outHeight;
        }

        this.maxValue = maxValue;
    }

    /**
     * Returns null in every case; the output exists only as the rows written into owner.raster.
     */
    protected Void resampleBand()
    {
        if (this.isCancelled())
        {
            return null;
        }
        else
        {
            this.setProgress(Math.min(5, 100));
            // value carries the output pixel (column, row) into unprojectPoint, and it is reused
            // as the output of projectPoint in the round-trip check.
            double[] value = new double[2];
            double[] XYIn = new double[2];
            double[] workVector1 = new double[3];
            double[] workVector2 = new double[3];
            double[] workPoint = new double[2];
            // For window position k, [k][0] is the source column and [k][1] the source row, both
            // clamped to the image.
            int[][] kernelIndexes = new int[this.owner.kernelSize][2];
            double[][] kernel = new double[this.owner.kernelSize][this.owner.kernelSize];
            double weightedSum = 0.0D;
            double inversePixelSum = 0.0D;
            // One output row per band, indexed [band][column]; every column of every band gets
            // either a sample or 0 on each row, so nothing from the previous row survives.
            double[][] outputRowBuffer = new double[this.owner.bandCount][this.owner.outWidth];
            int dx;
            int dy;
            int rowIndex;
            int columnIndex;
            double yCoordinate;
            int yIndexL;
            int k;
            int i1;

            if (!this.multiBand)
            {
                for (rowIndex = this.startRow; rowIndex < this.endRow; ++rowIndex) {
                    for (columnIndex = 0; columnIndex < this.owner.outWidth; ++columnIndex) {
                        if (this.isCancelled()) {
                            return null;
                        }

                        // dx and dy are captured here because projectPoint later overwrites value.
                        value[0] = columnIndex;
                        value[1] = rowIndex;
                        dx = (int) Math.round(value[0]);
                        dy = (int) Math.round(value[1]);

                        CoordinateTransforms.unprojectPoint(this.owner.transform[0],
                                value,
                                XYIn,
                                this.owner.transformType,
                                this.owner.centerX,
                                this.owner.centerY,
                                this.owner.radialScale,
                                this.owner.distortionCoefficients,
                                this.owner.inverseTransform,
                                workVector1,
                                workVector2,
                                workPoint);

                        // The source position must lie within 0..width-1 and 0..height-1; anything
                        // outside gives 0 for all bands.
                        if ((XYIn[0] >= 0.0D) && (XYIn[0] <= (double) (this.owner.width - 1)) && (XYIn[1] >= 0.0D) && (XYIn[1] <= (double) (this.owner.height - 1)))
                        {
                            boolean accepted;

                            // Only this transform kind gets the round-trip check; every other kind
                            // accepts any in-bounds source point.
                            if (((String) this.owner.transform[0][0]).equals("calibratedProjective radialUndistortion undistortionTransformation"))
                            {
                                // Accept the source point only if projecting it back lands on the same output pixel
                                double sourceX = XYIn[0];
                                yCoordinate = XYIn[1];
                                CoordinateTransforms.projectPoint(this.owner.undistortionTransform[0],
                                        XYIn,
                                        value,
                                        this.owner.transformType,
                                        this.owner.centerX,
                                        this.owner.centerY,
                                        this.owner.radialScale,
                                        this.owner.inverseDistortionTransform,
                                        workVector1,
                                        workVector2,
                                        workPoint,
                                        false);

                                // yIndexL and i1 briefly hold the rounded reprojected column and
                                // row; both variables take other meanings further down.
                                yIndexL = (int) Math.round(value[0]);
                                i1 = (int) Math.round(value[1]);

                                if ((dx == yIndexL) && (dy == i1))
                                {
                                    // XYIn is set again from the saved copy, so the window is
                                    // centred on the unprojected point whatever projectPoint left
                                    // in it.
                                    XYIn[0] = sourceX;
                                    XYIn[1] = yCoordinate;
                                    accepted = true;
                                }
                                else
                                {
                                    accepted = false;
                                }
                            }
                            else
                            {
                                accepted = true;
                            }

                            if (accepted)
                            {
                                // Casting truncates, which equals floor here because the point is
                                // non-negative; i1 holds the source row until it becomes the
                                // window loop counter.
                                yIndexL = (int) XYIn[0];
                                i1 = (int) XYIn[1];
                                // Column indexes step by one outward from the centre and are
                                // clamped at 0 and width-1: with kernelSize 5 and source x 0.7
                                // they are 0, 0, 0, 1, 2.
                                kernelIndexes[this.owner.kernelCenterIndex][0] = yIndexL;

                                for (k = this.owner.kernelCenterIndex - 1; k >= 0; --k)
                                {
                                    kernelIndexes[k][0] = kernelIndexes[k + 1][0] - 1;

                                    if (kernelIndexes[k][0] < 0)
                                    {
                                        kernelIndexes[k][0] = 0;
                                    }
                                }

                                for (k = this.owner.kernelCenterIndex + 1; k < this.owner.kernelSize; ++k)
                                {
                                    kernelIndexes[k][0] = kernelIndexes[k - 1][0] + 1;

                                    if (kernelIndexes[k][0] > this.owner.width - 1)
                                    {
                                        kernelIndexes[k][0] = this.owner.width - 1;
                                    }
                                }

                                // Row indexes follow the same pattern, clamped at 0 and height-1.
                                kernelIndexes[this.owner.kernelCenterIndex][1] = i1;

                                for (k = this.owner.kernelCenterIndex - 1; k >= 0; --k)
                                {
                                    kernelIndexes[k][1] = kernelIndexes[k + 1][1] - 1;

                                    if (kernelIndexes[k][1] < 0)
                                    {
                                        kernelIndexes[k][1] = 0;
                                    }
                                }

                                for (k = this.owner.kernelCenterIndex + 1; k < this.owner.kernelSize; ++k)
                                {
                                    kernelIndexes[k][1] = kernelIndexes[k - 1][1] + 1;

                                    if (kernelIndexes[k][1] > this.owner.height - 1)
                                    {
                                        kernelIndexes[k][1] = this.owner.height - 1;
                                    }
                                }

                                // fracX and yCoordinate, now reused for the fractional row, are
                                // the point's offsets inside its pixel, each in [0, 1).
                                double fracX = XYIn[0] - (double) yIndexL;
                                yCoordinate = XYIn[1] - (double) i1;

                                // With a single transform, one source position and one set of
                                // weights serve every band; only the sample values differ.
                                for (int band = 0; band < this.owner.bandCount; ++band) {
                                    weightedSum = 0.0D;
                                    inversePixelSum = 0.0D;
                                    for (i1 = 1; i1 < kernel.length; ++i1) {
                                        // k picks the table entry at offset i1 - yCoordinate -
                                        // halfKernelSize, the distance from this window row's
                                        // source pixel to the point. With 100 samples per unit, i1
                                        // 1 and fraction 0.25 read entry 75. Because i1 is at most
                                        // kernelSize-1 and the fraction is in [0, 1), k stays
                                        // within the table's (kernelSize-1)*100+1 entries.
                                        k = (int) ((i1 - yCoordinate) * this.owner.kernelSamplesPerUnit);
                                        double dist1 = this.owner.windowKernel[k];

                                        for (int j1 = 1; j1 < kernel[0].length; ++j1) {
                                            // pixelData is laid out [band][row][column]; the
                                            // window cell takes the clamped row index of i1 and
                                            // the clamped column index of j1.
                                            kernel[i1][j1] = (double) this.owner.pixelData[band][kernelIndexes[i1][1]][kernelIndexes[j1][0]];
                                            // Samples equal to 0 add neither value nor weight, so
                                            // they drop out of the average instead of pulling it
                                            // down.
                                            if (kernel[i1][j1] != 0.0D) {
                                                yIndexL = (int) ((j1 - fracX) * this.owner.kernelSamplesPerUnit);
                                                double dist2 = this.owner.windowKernel[yIndexL];
                                                double distSum = dist1 * dist2;
                                                inversePixelSum += distSum;
                                                weightedSum += kernel[i1][j1] * distSum;
                                            }
                                        }
                                    }

                                    // Dividing by the sum of the weights used gives a weighted
                                    // mean; if every sample was 0 or every weight was 0, the
                                    // output is 0.
                                    if (inversePixelSum != 0.0D) {
                                        weightedSum /= inversePixelSum;
                                        weightedSum = ResampleWorker.clamp(weightedSum, this.maxValue);
                                        outputRowBuffer[band][columnIndex] = weightedSum;
                                    } else {
                                        outputRowBuffer[band][columnIndex] = 0.0D;
                                    }
                                }
                            }
                            else
                            {
                                // Rejected by the round-trip check, so every band gets 0 for this
                                // pixel.
                                for (k = 0; k < this.owner.bandCount; ++k)
                                {
                                    outputRowBuffer[k][columnIndex] = 0.0D;
                                }
                            }
                        }
                        else
                        {
                            for (int i = 0; i < this.owner.bandCount; ++i)
                            {
                                outputRowBuffer[i][columnIndex] = 0.0D;
                            }
                        }
                    }

                    for (columnIndex = 0; columnIndex < this.owner.bandCount; ++columnIndex)
                    {
                        // Writes one full row of outWidth samples per band; columnIndex is reused
                        // here as the band index.
                        this.owner.raster.setSamples(0, rowIndex, this.owner.outWidth, 1, columnIndex, outputRowBuffer[columnIndex]);
                    }

                    // Progress is 5 plus 90 times the share of this chunk done: for rows 0..100,
                    // row 50 gives 50. The loop never runs for an empty chunk, so the division
                    // never sees zero.
                    this.setProgress(Math.min((int) (((double) rowIndex - (double) this.startRow) / ((double) this.endRow - (double) this.startRow) * 90.0D + 5.0D), 100));
                }
            }
            else
            {
                // In multi-band mode each band is unprojected, and checked for the undistortion
                // round trip, with its own transform[band] and undistortionTransform[band].
                for (rowIndex = this.startRow; rowIndex < this.endRow; ++rowIndex)
                {
                    for (columnIndex = 0; columnIndex < this.owner.outWidth; ++columnIndex)
                    {
                        // The band loop sits inside the column loop, so each band repeats the
                        // unprojection with its own transform.
                        for (int band = 0; band < this.owner.bandCount; ++band)
                        {
                            // The cancel check runs for every band of every pixel, so a cancel
                            // stops mid-row and leaves that row unwritten.
                            if (this.isCancelled())
                            {
                                return null;
                            }

                            value[0] = (double) columnIndex;
                            value[1] = (double) rowIndex;
                            dx = (int) Math.round(value[0]);
                            dy = (int) Math.round(value[1]);
                            CoordinateTransforms.unprojectPoint(this.owner.transform[band],
                                    value,
                                    XYIn,
                                    this.owner.transformType,
                                    this.owner.centerX,
                                    this.owner.centerY,
                                    this.owner.radialScale,
                                    this.owner.distortionCoefficients,
                                    this.owner.inverseTransform,
                                    workVector1,
                                    workVector2,
                                    workPoint);

                            // Same bounds test as the single-band branch, but per band, so some
                            // bands of a pixel may be 0 while others hold samples.
                            if ((XYIn[0] >= 0.0D) && (XYIn[0] <= (double) (this.owner.width - 1)) && (XYIn[1] >= 0.0D) && (XYIn[1] <= (double) (this.owner.height - 1)))
                            {
                                boolean accepted;
                                int yIndexL2;

                                // The transform kind is read from transform[band][0], which must be a
                                // String.
                                if (((String) this.owner.transform[band][0]).equals("calibratedProjective radialUndistortion undistortionTransformation"))
                                {
                                    // Accept the source point only if projecting it back lands on the same output pixel
                                    double sourceX = XYIn[0];
                                    yCoordinate = XYIn[1];
                                    CoordinateTransforms.projectPoint(this.owner.undistortionTransform[band],
                                            XYIn,
                                            value,
                                            this.owner.transformType,
                                            this.owner.centerX,
                                            this.owner.centerY,
                                            this.owner.radialScale,
                                            this.owner.inverseDistortionTransform,
                                            workVector1,
                                            workVector2,
                                            workPoint,
                                            false);

                                    // yIndexL and yIndexL2 receive the rounded reprojected column
                                    // and row, which are compared with dx and dy.
                                    yIndexL = (int) Math.round(value[0]);
                                    yIndexL2 = (int) Math.round(value[1]);
                                    
                                    if ((dx == yIndexL) && (dy == yIndexL2))
                                    {
                                        XYIn[0] = sourceX;
                                        XYIn[1] = yCoordinate;
                                        accepted = true;
                                    }
                                    else
                                    {
                                        accepted = false;
                                    }
                                }
                                else
                                {
                                    accepted = true;
                                }
                                
                                if (accepted)
                                {
                                    // yIndexL2 is reused as the truncated source column; i1 holds
                                    // the source row until the window loop takes it over.
                                    yIndexL2 = (int) XYIn[0];
                                    i1 = (int) XYIn[1];
                                    kernelIndexes[this.owner.kernelCenterIndex][0] = yIndexL2;
                                    
                                    for (k = this.owner.kernelCenterIndex - 1; k >= 0; --k)
                                    {
                                        kernelIndexes[k][0] = kernelIndexes[k + 1][0] - 1;
                                        
                                        if (kernelIndexes[k][0] < 0)
                                        {
                                            kernelIndexes[k][0] = 0;
                                        }
                                    }
                                    
                                    for (k = this.owner.kernelCenterIndex + 1; k < this.owner.kernelSize; ++k)
                                    {
                                        kernelIndexes[k][0] = kernelIndexes[k - 1][0] + 1;
                                        
                                        if (kernelIndexes[k][0] > this.owner.width - 1)
                                        {
                                            kernelIndexes[k][0] = this.owner.width - 1;
                                        }
                                    }
                                    
                                    kernelIndexes[this.owner.kernelCenterIndex][1] = i1;
                                    
                                    for (k = this.owner.kernelCenterIndex - 1; k >= 0; --k)
                                    {
                                        kernelIndexes[k][1] = kernelIndexes[k + 1][1] - 1;
                                        
                                        if (kernelIndexes[k][1] < 0)
                                        {
                                            kernelIndexes[k][1] = 0;
                                        }
                                    }
                                    
                                    for (k = this.owner.kernelCenterIndex + 1; k < this.owner.kernelSize; ++k)
                                    {
                                        kernelIndexes[k][1] = kernelIndexes[k - 1][1] + 1;
                                        
                                        if (kernelIndexes[k][1] > this.owner.height - 1)
                                        {
                                            kernelIndexes[k][1] = this.owner.height - 1;
                                        }
                                    }
                                    
                                    // Offsets inside the source pixel, in [0, 1), select the
                                    // weights; weightedSum and inversePixelSum restart for this
                                    // band.
                                    double fracX = XYIn[0] - (double) yIndexL2;
                                    yCoordinate = XYIn[1] - (double) i1;
                                    weightedSum = 0.0D;
                                    inversePixelSum = 0.0D;

                                    // Uses the same separable weighting as the single-band branch,
                                    // but reads only this band's samples.
                                    for (i1 = 1; i1 < kernel.length; ++i1)
                                    {
                                        k = (int) ((i1 - yCoordinate) * this.owner.kernelSamplesPerUnit);
                                        double dist1 = this.owner.windowKernel[k];

                                        for (int j1 = 1; j1 < kernel[0].length; ++j1)
                                        {
                                            kernel[i1][j1] = (double) this.owner.pixelData[band][kernelIndexes[i1][1]][kernelIndexes[j1][0]];

                                            if (kernel[i1][j1] != 0.0D)
                                            {
                                                yIndexL = (int) ((j1 - fracX) * this.owner.kernelSamplesPerUnit);
                                                double dist2 = this.owner.windowKernel[yIndexL];
                                                double distSum = dist1 * dist2;
                                                inversePixelSum += distSum;
                                                weightedSum += kernel[i1][j1] * distSum;
                                            }
                                        }
                                    }

                                    // The result is normalised and clamped to 0..maxValue, or set
                                    // to 0 when no non-zero sample contributed.
                                    if (inversePixelSum != 0.0D)
                                    {
                                        weightedSum /= inversePixelSum;
                                        weightedSum = ResampleWorker.clamp(weightedSum, this.maxValue);
                                        outputRowBuffer[band][columnIndex] = weightedSum;
                                    }
                                    else
                                    {
                                        outputRowBuffer[band][columnIndex] = 0.0D;
                                    }
                                }
                                else
                                {
                                    // The round trip missed the output pixel, so this band is 0
                                    // here.
                                    outputRowBuffer[band][columnIndex] = 0.0D;
                                }
                            }
                            else
                            {
                                outputRowBuffer[band][columnIndex] = 0.0D;
                            }
                        }
                    }

                    for (columnIndex = 0; columnIndex < this.owner.bandCount; ++columnIndex) {
                        this.owner.raster.setSamples(0, rowIndex, this.owner.outWidth, 1, columnIndex, outputRowBuffer[columnIndex]);
                    }

                    this.setProgress(Math.min((int) (((double) rowIndex - (double) this.startRow) / ((double) this.endRow - (double) this.startRow) * 90.0D + 5.0D), 100));
                }
            }

            // A cancel after the last row still returns null, even though every row is already
            // written.
            if (this.isCancelled())
            {
                return null;
            }
            else
            {
                // Final progress; the buffers are released before the return of null, which is the
                // only value this worker returns.
                this.setProgress(Math.min(100, 100));
                outputRowBuffer = null;
                value = null;
                XYIn = null;
                workVector1 = null;
                workVector2 = null;
                workPoint = null;
                return null;
            }
        }
    }

    @Override
    protected Object doInBackground()
    {
        return this.resampleBand();
    }
}
