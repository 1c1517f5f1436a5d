package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Measures one star: its local background and noise, a thresholded luminosity profile in a 49x49
 * grid around its centre, the FWHM along the centre row and column, and the flux. With
 * fullAnalysis set it also measures per-channel region flux. It writes starData indices 0, 5 to 9,
 * 16 to 20, 26 to 29, and 29.
 */
class StarLuminosityProfileSampler extends SwingWorker<Void, Void> {

    final StarAnalyzer analysis;

    private int starIndex;
    private double[] backgroundLevels;

    StarLuminosityProfileSampler(StarAnalyzer analysis, int currentStarIndex, double[] backgroundLevels) {
        this.analysis = analysis;
        this.starIndex = currentStarIndex;
        this.backgroundLevels = backgroundLevels;
    }

    @Override
    protected Void doInBackground()  {
        return profileStar();
    }

    protected Void profileStar() {

        //local vars
        int samplerSize = 24; //half size of the profile grid
        // The grid is indexed [x][y] with the star centre at cell (24,24), and each axis spans -24
        // to +24.
        int samplerSpan = samplerSize * 2;
        int arraySpan = samplerSpan + 1;
        float levelTotal = 0;

        float[][] profileGrid;

        int cX;
        int cY;
        int pID_top;
        int pID_bottom;
        int pID_left;
        int pID_right;

        int cLeft;
        int cRight;
        int cBottom;
        int cTop;

        //init
        profileGrid = new float[arraySpan][arraySpan];

        cX = (int)analysis.starData[starIndex][1];
        cY = (int)analysis.starData[starIndex][2];
        // The outer box is 48 pixels on each side and the inner box is 24. measureBackground
        // samples only the band between them, so the star's own light is kept out of the
        // background.
        pID_top = cY - samplerSize * 2;
        pID_bottom = cY + samplerSize * 2;
        pID_left = (cX - samplerSize * 2);
        pID_right = (cX + samplerSize * 2);

        //inner box around the star center
        cLeft = cX - samplerSize;
        cRight = cX + samplerSize;
        cTop = cY - samplerSize;
        cBottom = cY + samplerSize;

        //trim to fit
        if (pID_top < 0) pID_top = 0;
        if (pID_bottom > analysis.height - 1) pID_bottom = analysis.height - 1;
        if (pID_left < 0) pID_left = 0;
        if (pID_right > analysis.width - 1) pID_right = analysis.width - 1;

        if(cLeft<0) cLeft = 0;
        if(cBottom>analysis.height -1) cBottom = analysis.height - 1;
        if(cTop<0) cTop = 0;
        if(cRight>analysis.width-1) cRight = analysis.width - 1;

        //measure background for this star candidate from its surroundings in the original image
        measureBackground(pID_left,pID_right,cLeft,cRight,pID_top,pID_bottom,cTop,cBottom,starIndex);

        //entry threshold: the larger of 5% of the peak above background and 3 sigma
        float minColor = (float) (0.05 * (analysis.starData[starIndex][3]-analysis.starData[starIndex][6]));
        float entryThreshold = 3 * analysis.starData[starIndex][8];

        if(minColor>entryThreshold) {
            entryThreshold = minColor;
        }

        /*
        Start on the center row and move outward to lower row indices
         */

        //index counters
        float sampleLevel;
        int arrayIndexX;
        int arrayIndexY;
        int index = 0;

        int accurate=0;

        int sampleXStart;
        int sampleYStart;

        iterateOnBottomHalf: {

            // This pass covers the centre row and the rows above it in image coordinates. Each row
            // first scans left from the centre and then right from +1. A row whose centre or first
            // right pixel is below the threshold ends the whole pass, so only the connected core
            // is sampled.
            while (index <= samplerSize) {

                sampleYStart = cY - index;
                // Rows and columns are clamped to the image rather than skipped. Near an edge the
                // same edge pixel can be counted several times in levelTotal.
                if (sampleYStart < 0) sampleYStart = 0;
                int colCount = analysis.width * sampleYStart;
                arrayIndexY = samplerSize - index;

                int stride = 0;
                scanLeft:
                while (true) {

                    if (stride <= samplerSize) {
                        arrayIndexX = samplerSize - stride;
                        //now get background subtracted luminosity level at our sample position
                        sampleXStart = cX - stride;
                        if (sampleXStart < 0) sampleXStart = 0;

                        //get sample value
                        sampleLevel = analysis.luminance[sampleXStart + colCount] - analysis.starData[starIndex][6];

                        if (sampleLevel < entryThreshold) {
                            if (stride == 0) break iterateOnBottomHalf;
                        } else {
                            profileGrid[arrayIndexX][arrayIndexY] = sampleLevel;

                            levelTotal = levelTotal + sampleLevel;
                            accurate++;
                            stride += 1;
                            continue scanLeft;
                        }
                    }

                    // The right scan runs once the left scan falls below the threshold or reaches
                    // 24 pixels. The row is finished when the right scan ends.
                    stride = 1;

                    scanRight:
                    while (stride <= samplerSize) {

                        arrayIndexX = samplerSize + stride;
                        //now get background subtracted luminosity level at our sample position
                        sampleXStart = cX + stride;
                        if (sampleXStart > analysis.width - 1) sampleXStart = analysis.width - 1;

                        //get sample value
                        sampleLevel = analysis.luminance[sampleXStart + colCount] - analysis.starData[starIndex][6];

                        if (sampleLevel < entryThreshold) {
                            if (stride == 1) break iterateOnBottomHalf;
                            else break scanLeft;
                        } else {
                            profileGrid[arrayIndexX][arrayIndexY] = sampleLevel;

                            levelTotal += sampleLevel;
                            accurate++;
                            stride += 1;
                            continue scanRight;
                        }
                    }
                    break scanLeft;
                }
                index++;
            }
        }

        /*
        Start below the center row and move outward to higher row indices
         */

        index = 1;

        iterateOnTopHalf: {

            while (index <= samplerSize) {

                sampleYStart = cY + index;
                if (sampleYStart > analysis.height - 1) sampleYStart = analysis.height - 1;
                int colCount = analysis.width * sampleYStart;
                arrayIndexY = samplerSize + index;

                int stride = 0;

                scanLeft:
                while (true) {

                    if (stride <= samplerSize) {

                        arrayIndexX = samplerSize - stride;
                        //now get background subtracted luminosity level at our sample position
                        sampleXStart = cX - stride;
                        if (sampleXStart < 0) sampleXStart = 0;

                        //get sample value
                        sampleLevel = analysis.luminance[sampleXStart + colCount] - analysis.starData[starIndex][6];

                        if (sampleLevel < entryThreshold) {
                            if (stride == 0) break iterateOnTopHalf;
                        } else {
                            profileGrid[arrayIndexX][arrayIndexY] = sampleLevel;

                            levelTotal += sampleLevel;
                            accurate++;
                            stride += 1;
                            continue scanLeft;
                        }
                    }

                    float lastLevel = Float.MAX_VALUE;
                    stride = 1;

                    scanRight:
                    while (stride <= samplerSize) {

                        arrayIndexX = samplerSize + stride;
                        //now get background subtracted luminosity level at our sample position
                        sampleXStart = cX + stride;
                        if (sampleXStart > analysis.width - 1) sampleXStart = analysis.width - 1;

                        //get sample value
                        sampleLevel = analysis.luminance[sampleXStart + colCount] - analysis.starData[starIndex][6];

                        if (sampleLevel < entryThreshold) {
                            if (stride == 1) break iterateOnTopHalf;
                            else break scanLeft;
                        } else {
                            profileGrid[arrayIndexX][arrayIndexY] = sampleLevel;

                            levelTotal += sampleLevel;
                            accurate++;
                            stride += 1;
                            continue scanRight;
                        }
                    }
                    break scanLeft;
                }
                index++;
            }
        }

        // A zero total means no pixel passed the threshold. The star is then flagged by zeroing
        // flux, widths and half maximum.
        if (levelTotal != 0) {

            analysis.starData[starIndex][29] = accurate;

            //set attenuation at half maximum (absolute)
            analysis.starData[starIndex][7] = (float) (0.5*(analysis.starData[starIndex][3]-analysis.starData[starIndex][6]));

            //scan all for half maxima and find average half maximum index
            float xFirstHalfIndex = 0;
            float xSecondHalfIndex = samplerSpan;
            float yFirstHalfIndex = 0;
            float ySecondoHalfIndex = samplerSpan;

            // Each scan steps outward from the centre and stops at the first cell under half
            // maximum. It interpolates linearly between that cell and its inner neighbour. When no
            // cell is found, the index keeps its grid-edge default of 0 or 48, so the width becomes 48.
            for (int i = 0; i < samplerSize; i++) {
                //scan from left to center: find half max left
                if (profileGrid[samplerSize-i][samplerSize] < analysis.starData[starIndex][7]) {
                    // At i = 0 the centre is already below half maximum, and the interpolation
                    // reads the cell to the right of centre. If the two cells are equal, the
                    // division gives NaN or infinity, which the check below catches.
                    xFirstHalfIndex = samplerSize -i + ((analysis.starData[starIndex][7]- profileGrid[samplerSize-i][samplerSize]) / (profileGrid[samplerSize-i+1][samplerSize]-profileGrid[samplerSize-i][samplerSize]));
                    break;
                }
            }

            for (int i = 0; i < samplerSize; i++) {
                // scan from center to right: find half max right
                if (profileGrid[samplerSize+i][samplerSize] < analysis.starData[starIndex][7]) {
                    xSecondHalfIndex = samplerSize +i-1 + ((analysis.starData[starIndex][7]- profileGrid[samplerSize+i-1][samplerSize]) / (profileGrid[samplerSize+i][samplerSize]-profileGrid[samplerSize+i-1][samplerSize]));
                    break;
                }
            }

            for (int i = 0; i < samplerSize; i++) {
                //scan from bottom to center: find half max below
                if (profileGrid[samplerSize][samplerSize-i] < analysis.starData[starIndex][7]) {
                    yFirstHalfIndex = samplerSize -i + ((analysis.starData[starIndex][7]- profileGrid[samplerSize][samplerSize-i]) / (profileGrid[samplerSize][samplerSize-i+1]-profileGrid[samplerSize][samplerSize-i]));
                    break;
                }
            }

            for (int i = 0; i < samplerSize; i++) {
                // scan from center to top: find half max above
                if (profileGrid[samplerSize][samplerSize +i] < analysis.starData[starIndex][7]) {
                    ySecondoHalfIndex = samplerSize +i-1 + ((analysis.starData[starIndex][7]- profileGrid[samplerSize][samplerSize+i-1]) / (profileGrid[samplerSize][samplerSize+i]-profileGrid[samplerSize][samplerSize+i-1]));
                    break;
                }
            }

            //update the start list with final data
            analysis.starData[starIndex][16] = xSecondHalfIndex - xFirstHalfIndex;
            analysis.starData[starIndex][17] = ySecondoHalfIndex - yFirstHalfIndex;

            //set flux
            analysis.starData[starIndex][5] = levelTotal;

            // A NaN or infinite width from a zero-denominator interpolation resets the star
            // exactly as if nothing had been sampled.
            if(Float.isNaN(analysis.starData[starIndex][16]) | Float.isNaN(analysis.starData[starIndex][17]) | Float.isInfinite(analysis.starData[starIndex][16]) | Float.isInfinite(analysis.starData[starIndex][17])) {
                //reset data & flag as unqualified
                analysis.starData[starIndex][7] = 0;
                analysis.starData[starIndex][16] = 0;
                analysis.starData[starIndex][17] = 0;
                analysis.starData[starIndex][5] = 0;
            }

        } else {
            //reset data & flag as unqualified
            analysis.starData[starIndex][7] = 0;
            analysis.starData[starIndex][16] = 0;
            analysis.starData[starIndex][17] = 0;
            analysis.starData[starIndex][5] = 0;
        }


        //mark as invalid if both profile widths are too small: do not adjust original width and height value

        if(!analysis.undersampled) {
            // Only the qualification flag at 0 is cleared. Widths and position are kept for the
            // later gaussian fit.
            if(analysis.starData[starIndex][16]<1.5 && analysis.starData[starIndex][17]<1.5){
                analysis.starData[starIndex][0] = 0;
            }
        }
        else
        {
            if(analysis.starData[starIndex][16]<1.2 && analysis.starData[starIndex][17]<1.2){
                analysis.starData[starIndex][0] = 0;
            }
        }

        //initialize general gaussian shape as result of first contour profile measurement
        analysis.starData[starIndex][18] = analysis.starData[starIndex][16]*2.35482F;
        analysis.starData[starIndex][19] = analysis.starData[starIndex][17]*2.35482F;
        analysis.starData[starIndex][20] = 0;

        /*
        ADD REGION FLUX PER CHANNEL: 3 channels
         */
        if (analysis.fullAnalysis) {
            for(int channel=0;channel<3;channel++) {
                // The region threshold is 10% of one third of the peak minus that channel's
                // background. This treats the peak as a sum over three channels.
                double backgroundContourThreshold = (float) (0.1*(( (float) (analysis.starData[starIndex][3]/3.0)-backgroundLevels[channel])));
                //init region flux
                float levelTotalB = 0;

                index = 0;
                sampleYStart = 0;
                sampleXStart = 0;

                // This uses the same connected row-scan as the luminosity profile, but it reads
                // regionBands and only adds up flux, with no grid.
                iterateDownBottomRowLeft: {

                    while (index <= samplerSize) {

                        sampleYStart = cY - index;
                        if (sampleYStart < 0) sampleYStart = 0;
                        int colCount = analysis.width * sampleYStart;

                        int p = 0;
                        bottomRowLeft:
                        while (true) {

                            if (p <= samplerSize) {

                                //now get background subtracted luminosity level at our sample position
                                sampleXStart = cX - p;
                                if (sampleXStart < 0) sampleXStart = 0;

                                //get sample value
                                sampleLevel = analysis.regionBands[channel][sampleXStart + colCount] - (float) backgroundLevels[channel];

                                if (sampleLevel < backgroundContourThreshold) {
                                    if (p == 0) break iterateDownBottomRowLeft;
                                } else {
                                    levelTotalB += sampleLevel;
                                    p += 1;
                                    continue bottomRowLeft;
                                }

                            }
                            p = 1;

                            bottomRowRight:
                            while (p <= samplerSize) {
                                //now get background subtracted luminosity level at our sample position
                                sampleXStart = cX + p;
                                if (sampleXStart > analysis.width - 1) sampleXStart = analysis.width - 1;

                                //get sample value
                                sampleLevel = analysis.regionBands[channel][sampleXStart + colCount] - (float) backgroundLevels[channel];

                                if (sampleLevel < backgroundContourThreshold) {
                                    if (p == 1) break iterateDownBottomRowLeft;
                                    else break bottomRowLeft;
                                } else {
                                    levelTotalB += (sampleLevel);
                                    p += 1;
                                    continue bottomRowRight;
                                }

                            }
                            break bottomRowLeft;
                        }
                        index++;
                    }
                }

                index = 1;
                sampleYStart = 0;
                sampleXStart = 0;

                iterateDownTopRowLeft:

                {
                    while (index <= samplerSize) {

                        sampleYStart = cY + index;
                        if (sampleYStart > analysis.height - 1) sampleYStart = analysis.height - 1;
                        int colCount = analysis.width * sampleYStart;

                        int p = 0;
                        topRowLeft:
                        while (true) {

                            if (p <= samplerSize) {

                                //now get background subtracted luminosity level at our sample position
                                sampleXStart = cX - p;
                                if (sampleXStart < 0) sampleXStart = 0;

                                //get sample value
                                sampleLevel = analysis.regionBands[channel][sampleXStart + colCount] - (float) backgroundLevels[channel];

                                if (sampleLevel < backgroundContourThreshold) {
                                    if (p == 0) break iterateDownTopRowLeft;
                                } else {
                                    levelTotalB += sampleLevel;
                                    p += 1;
                                    continue topRowLeft;
                                }
                            }

                            p = 1;
                            topRowRight:
                            while (p <= samplerSize) {
                                //now get background subtracted luminosity level at our sample position
                                sampleXStart = cX + p;
                                if (sampleXStart > analysis.width - 1) sampleXStart = analysis.width - 1;

                                //get sample value
                                sampleLevel = analysis.regionBands[channel][sampleXStart + colCount] - (float) backgroundLevels[channel];

                                if (sampleLevel < backgroundContourThreshold) {
                                    if (p == 1) break iterateDownTopRowLeft;
                                    else break topRowLeft;
                                } else {
                                    levelTotalB += sampleLevel;
                                    p += 1;
                                    continue topRowRight;
                                }
                            }
                            break topRowLeft;
                        }
                        index++;
                    }
                }

                //update star list
                analysis.starData[starIndex][26+channel] = levelTotalB;
            }

        }

        return null;

    }

    /**
     * The border band is read from analysis.luminance. The background level is the median of the
     * sigma-filtered samples. The noise is the scaled MAD of the unfiltered samples about that
     * median.
     */
    private void measureBackground(int outerLeft,int outerRight,int innerLeft,int innerRight,int outerTop,int outerBottom,int innerTop,int innerBottom,int starIndex){
        //copy the border area around the star, take the median of the filtered samples as the background level
        //and the scaled median absolute deviation of the border area as its noise level
        float[] borderArea;
        float median;

        borderArea = SampleExtractor.copyBorderFloat(outerLeft,outerRight,innerLeft,innerRight,outerTop,outerBottom,innerTop,innerBottom,analysis.width,analysis.luminance);
        median = StatisticsUtils.median(ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1],borderArea,3,8f,3f,false),false);
        float stdDeviation = StatisticsUtils.scaledMedianAbsoluteDeviation(borderArea,median);
        borderArea = null;

        analysis.starData[starIndex][6] = median;
        analysis.starData[starIndex][8] = stdDeviation;
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e){
            //ignored
        }catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e,new String("StarLuminosityBackGroundProfileSampler"));
        } catch (CancellationException e) {
            //ignored
        }

    }
}
