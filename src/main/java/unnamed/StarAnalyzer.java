/*
 * Prepares a whole image or a sub-region for star analysis, manages pixel buffers shared by every
 * instance, then turns a star table into a final list, statistics, charts and a star map.
 * analyseImage or analyseRegion must run first: they set width, height, maxValue, boxHalf and
 * edgeMargin and size the static buffers. computeLuminosity or extractChannel then fills
 * luminance. starData, cellIds and cellMask must hold the detections before refineStarList prunes
 * and de-duplicates them into finalStars and derives median sigmas, FWHM, theta and qualityScore.
 * buildCharts, createPsfModel and buildStarMap read those results, and close cancels the worker
 * tasks and drops the state.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;

public class StarAnalyzer {
    
    /**
     * Width of the border that the per-pixel scans in refineStarList and getStarColors skip; both
     * setup methods set it to boxHalf + 2.
     */
    public int edgeMargin;
    public int boxHalf;
    float thresholdFactor=8.0F;
    int rowLimit;
    boolean initialised=false;
    boolean isColor=false;
    float threshold;
    int cellSize;
    int maxStars;
    boolean limitStars;
    Object[] imageData;
    int width;
    int height;
    int numBands;
    /**
     * Divisor that scales background-subtracted luminance into [0, 1] in buildStarMap; for non-HD
     * data it is the single-band maximum times numBands, in line with the band sum that
     * computeLuminosity builds.
     */
    float maxValue;
    private float[] starMapPixels;
    float[][] regionBands;
    float backgroundLevel;
    /**
     * Set by refineStarList to starCount * (fwhmMin / fwhmMax) * (3 / mean FWHM).
     */
    private float qualityScore=0.0F;
    int detectedCount;
    int starCount;
    int rejectedCount;
    int minPixels;
    int maxPixels;
    float minQuality;
    int gridColumns;
    int gridRows;
    /**
     * Star table with row id - 1 for each 1-based id; a zero in column 0 marks a dropped star. The
     * report header labels columns 1-2 as position, 6 as background, 18-19 as FWHM and 20 as
     * theta; 16-17 feed the sigma medians and 26-28 feed getStarColors.
     */
    float[][] starData;
    /**
     * De-duplicated rows built by refineStarList, renumbered from 1 in column 0, with angles
     * folded towards (-π/4, π/4].
     */
    private float[][] finalStars;
    boolean fullAnalysis;
    private String report;
    /**
     * Median of column 16 over finalStars; sigmaY is the median of column 17, taken on its own.
     */
    private float sigmaX;
    private float sigmaY;
    private float sigmaMajor;
    private float sigmaMinor;
    /**
     * Each FWHM is its sigma times 2.35482, which is 2*sqrt(2*ln 2) for a Gaussian.
     */
    private float fwhmX;
    private float fwhmY;
    private float fwhmMax;
    private float fwhmMin;
    private float theta;
    // Stage results: noise level of the flattened luminance, FWHM estimate of the candidates,
    // signal to noise a candidate region needs, and the undersampled-stars flag.
    float peakScale;
    float sigma;
    float defaultRadius;
    boolean undersampled;
    int sampleMode;
    int stepSize;
    // Smallest star area (pixels) that is fitted.
    int starSpan;
    // Brightest 3x3 sum of the region being probed and its position (rowLimit, columnLimit).
    float gain;
    int columnLimit;
    public CreateInitialStarMapWorker starMapTask;
    public IdentifyStarsWorker starListTask;
    public ProbingStarPositionsWorker probePositionsTask;
    public StarLuminosityProfileWorker luminosityProfileTask;
    public StarAnalyser gaussianFitTask;
    public RemoveTooCloseStarsWorker removeTooCloseTask;
    public StarReducerWorker reducerTask;
    double[][] starPositions;
    double[] positionWeights;
    String label;
    int pixelCount;
    private boolean keepCache;
    /**
     * These static arrays are shared by every StarAnalyzer, so one analyzer's allocateBuffers,
     * releaseBuffers or close changes them for all. cellIds holds a 1-based starData row per
     * pixel, or 0 for none.
     */
    static int[] cellIds;
    /**
     * Non-zero where a pixel belongs to a star; refineStarList clears entries together with
     * cellIds, and buildStarMap sets the array to null.
     */
    static int[] cellMask;
    /**
     * Row-major pixel values at index x + y*width, filled by computeLuminosity, extractChannel or
     * analyseRegion.
     */
    static float[] luminance;
    static float[] scratchBuffer;
    static float[] modelBuffer;
    /**
     * Length the buffers were last sized for; -1 after a release forces the size-changed path.
     */
    private static int bufferSize=-1;
    private int startX;
    private int startY;
    private int regionWidth;
    private int regionHeight;
    protected int mode;
    public BufferedImage starImage;
    public float[][] psfSamples;
    public ArrayList previewList;
    public float scoreLimit=0.0F;
    public BufferedImage previewImage;
    // Star reducer tool: background noise per band and the gaussian perturbation kernel built
    // from it, computed once per analyzer.
    public double[] psfProfile;
    public double[][] psfGrid;
    
    /**
     * Makes each static buffer non-null with cellSize entries, creating an array only when it is
     * null or has another length. Arrays that are kept are not cleared, so cellIds and cellMask
     * keep whatever an earlier analysis left in them; new arrays start zeroed.
     */
    private static void allocateBuffers(int cellSize) {
        if(cellSize != bufferSize) {
            if(luminance==null) {
                luminance = new float[cellSize];
            } else {
                if(luminance.length!=cellSize)
                    luminance = new float[cellSize];
            }
            if(cellIds==null) {
                cellIds = new int[cellSize];
            } else {
                if(cellIds.length!=cellSize)
                    cellIds = new int[cellSize];
            }
            if(cellMask==null) {
                cellMask = new int[cellSize];
            } else {
                if(cellMask.length!=cellSize)
                    cellMask = new int[cellSize];
            }
            if(scratchBuffer==null) {
                scratchBuffer = new float[cellSize];
            } else {
                if(scratchBuffer.length!=cellSize)
                    scratchBuffer = new float[cellSize];
            }
            if(modelBuffer==null) {
                modelBuffer = new float[cellSize];
            } else {
                if(modelBuffer.length!=cellSize)
                    modelBuffer = new float[cellSize];
            }
        } else {
            // Same size as last time: buffers released to null, and a luminance array of another
            // length, are created again.
            if(luminance==null || luminance.length!=cellSize)
                luminance = new float[cellSize];
            if(cellIds==null)
                cellIds = new int[cellSize];
            if(cellMask==null)
                cellMask = new int[cellSize];
            if(scratchBuffer==null)
                scratchBuffer = new float[cellSize];
            if(modelBuffer==null)
                modelBuffer = new float[cellSize];
        }
        // Recorded last, so the next call with the same size takes the lighter branch.
        bufferSize = cellSize;
    }
    
    public static void releaseBuffers() {
        luminance = null;
        cellIds = null;
        cellMask = null;
        modelBuffer = null;
        scratchBuffer = null;
        bufferSize = -1;
    }
    
    /**
     * Reads size and band count from the BufferedImage in slot 1, decides mono or color, sizes the
     * shared buffers to width*height, and sets maxValue, the star limit and the margins. It fills
     * no pixel data; computeLuminosity or extractChannel must follow.
     */
    public void analyseImage(Object[] it, boolean hdData, String label, boolean limitStars,
            int maxStars, boolean keepCache) {
        this.label = label;
        ConsolePanel.writeLine("3) ANALYSE STARS: "+this.label+": starting...");
        
        // read width and height
        imageData = it;
        width = ((BufferedImage)imageData[1]).getWidth();
        height = ((BufferedImage)imageData[1]).getHeight();      
        numBands = ((BufferedImage)imageData[1]).getRaster().getNumBands();
        // Band counts other than 1 or 3 leave isColor as it was, which is false on a fresh
        // analyzer.
        if(numBands == 3) {
            // color data
            isColor = true;
        } else if(numBands == 1) {
            // A single-band image counts as color unless slot 22 holds the string "no" in any
            // letter case.
            if(imageData[22]!=null) {
                String cdefl = (String)imageData[22];
                if(cdefl!=null) {
                    if(cdefl.toLowerCase().equals("no")) {
                        // mono data
                        isColor = false;
                    } else {
                        // color data
                        isColor = true;
                    }
                } else {
                    // mono data
                    isColor = false;
                }
            } else {
                // mono data
                isColor = false;
            }
        }
        if(isColor) {
             ConsolePanel.writeLine("3) ANALYSE STARS: "+this.label+": color data");
        } else {
             ConsolePanel.writeLine("3) ANALYSE STARS: "+this.label+": monochrome data");
        }
        
        // number of pixels
        pixelCount = width*height;
        
        //allocate buffers
        this.keepCache = keepCache;
        allocateBuffers(pixelCount);
        
        // get maximum pixel value
        if(hdData) {
            // HD data
            maxValue = (float)StatisticsUtils.maxPixelValue(imageData);
        } else {
            // LD data
            maxValue = (float)StatisticsUtils.maxPixelValue(imageData)*numBands;
        }
        
        //finding initial variables
        this.limitStars = limitStars;
        if(this.limitStars) {
            // set cell size and maximum number of stars
            cellSize = maxStars*2;
            this.maxStars = maxStars;
            // Worked example: a 4000x3000 image with maxStars 500 gives 12,000,000 / 1000 = 12000,
            // sqrt 109.5, half 54.8, ceiling 55, so edgeMargin becomes 57.
            boxHalf = (int)Math.ceil(0.50*Math.sqrt(((float)width*height)/(2.0*(float)maxStars)));
            // Dense limits give small boxes: 1000x1000 with maxStars 50000 yields
            // ceil(0.5*sqrt(10)) = 2, which is raised to 4 here.
            if(boxHalf < 4) {
                boxHalf = 4;
            }
        } else {
            cellSize = 100000;
            this.maxStars = cellSize*2;
            boxHalf = 4;
        }
        edgeMargin = boxHalf + 2;
        fullAnalysis = false;
    }
    
    
    /**
     * Same setup as analyseImage, but for a sub-rectangle. Luminance and per-band arrays come from
     * the region at (start_x, start_y) of size width x height, while the analyzer's own width and
     * height become maxWidth and maxHeight. The caller supplies maxValue and the band count, and
     * the data is always treated as color.
     */
    public void analyseRegion(Object[] it, int start_x, int start_y, int width, int height, int regionBands, int maxWidth, int maxHeight, float maxValue, String label, boolean limitStars, int maxStars, boolean keepCache) {
        this.imageData = it;
        this.label = label;
        ConsolePanel.writeLine("3) ANALYSE STARS: "+this.label+": starting...");
        startX = start_x;
        startY = start_y;
        regionWidth = width;
        regionHeight = height;
        
        // Replaces the shared luminance array directly. allocateBuffers below keeps it only if its
        // length equals maxWidth*maxHeight; otherwise a zeroed array of that length takes its
        // place.
        luminance = SampleExtractor.sumBands(startX, startY, regionWidth, regionHeight, (BufferedImage)imageData[1]);
        // The int parameter regionBands hides this float[][] field, so the field needs the this.
        // prefix; the parameter goes to numBands.
        this.regionBands = SampleExtractor.toBandArrays(startX, startY, regionWidth, regionHeight, (BufferedImage)imageData[1]);
        isColor = true;
        
        // set width and height
        this.width = maxWidth;
        // The width and height parameters describe the region, so the fields take maxWidth and
        // maxHeight, and every later full-frame scan covers that larger frame.
        this.height = maxHeight;
        this.numBands = regionBands;
        
        // number of pixels
        pixelCount = this.width*this.height;
        
        //allocate buffers
        this.keepCache = keepCache;
        allocateBuffers(pixelCount);
        
        this.maxValue = maxValue;
        
        //finding initial variables
        this.limitStars = limitStars;
        if(this.limitStars) {
            // set cell size and maximum number of stars
            cellSize = maxStars*2;
            this.maxStars = maxStars;
            boxHalf = (int)Math.ceil(0.50*Math.sqrt(((float)this.width*this.height)/(2.0*(float)maxStars)));
            if(boxHalf < 4) {
                boxHalf = 4;
            }
        } else {
            cellSize = 100000;
            this.maxStars = cellSize*2;
            boxHalf = 4;
        }
        edgeMargin = boxHalf + 2;
        fullAnalysis = true;
    }
    
    
    /**
     * Fills luminance at x + y*width from the slot-1 image. With three bands it sums them per
     * pixel; any other band count copies band 0 only. luminance must already hold width*height
     * entries.
     */
    public void computeLuminosity() {
        
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": getting luminosity channel...");
   
        if(numBands == 3) {
            for (int row_num=0; row_num < height; row_num++) {
                    int row_base=row_num*width;
                    for (int col_num=0; col_num < width; col_num++) {
                            int pos=col_num+row_base;
                            float r = ((BufferedImage)imageData[1]).getRaster().getSampleFloat(col_num, row_num, 0);
                            float g = ((BufferedImage)imageData[1]).getRaster().getSampleFloat(col_num, row_num, 1);
                            float b = ((BufferedImage)imageData[1]).getRaster().getSampleFloat(col_num, row_num, 2);
                            // The sum can reach numBands times one band's maximum, which matches
                            // the non-HD maxValue set in analyseImage.
                            luminance[pos] = r+g+b;
                    }
            }
        } else {
            for (int row_num=0; row_num < height; row_num++) {
                    int row_base=row_num*width;
                    for (int col_num=0; col_num < width; col_num++) {
                            int pos=col_num+row_base;
                            luminance[pos] = ((BufferedImage)imageData[1]).getRaster().getSampleFloat(col_num, row_num, 0);
                    }
            }
        }
    }
    
    
    /**
     * Overwrites luminance with one 0-based band; the log shows it 1-based. Later steps then see
     * only that band.
     */
    public void extractChannel(int band_id) {
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": getting channel "+(band_id+1));
        for (int row_num=0; row_num < height; row_num++) {
                int row_base=row_num*width;
                for (int col_num=0; col_num < width; col_num++) {
                        int pos=col_num+row_base;
                        luminance[pos] = ((BufferedImage)imageData[1]).getRaster().getSampleFloat(col_num, row_num, band_id);
                }
        }
    }
 
    
    /**
     * Turns starData into finalStars. It clears pixels of dropped stars from both maps, orders the
     * surviving rows, and discards any star closer to an already kept one than its larger FWHM. It
     * then renumbers the rows, folds angles, optionally writes the table into report, and sets
     * sigmaX, sigmaY, the FWHMs, qualityScore and theta from medians. Every path that completes
     * returns true.
     */
    public boolean refineStarList(boolean listStars) {
        
        int i;
        
        float starmax;
        
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": correcting star map and star list for possible bad star detections...");
        
        // filter the identified stars that are no longer present
        for(int m=edgeMargin; m<height-edgeMargin; m++) {
            // Pixels within edgeMargin of the border are not visited, so their map entries keep
            // their ids.
            i = width*m;
            for(int n=edgeMargin; n<width-edgeMargin; n++) {
                int pos = n+i;
                // A zero in column 0 of the referenced row means the star was rejected, so both
                // maps drop the pixel.
                if(cellIds[pos]>0) {
                    // check if the star is still in the star list
                    if(starData[cellIds[pos]-1][0]==0) {
                        // remove the star from the star map and the star ids array
                        cellMask[pos] = 0;
                        cellIds[pos]=0;
                    }
                }
            }
        }
        
        // transfer remaining stars to a new array and remove duplicate stars    
        int a2size = 0;
        int length = starData.length;
        for (int p=0; p < starData.length; p++) {
            if(starData[p][0]!=0) {
                a2size++;
            }
        }
        // Only a copy is sorted, so starData stays indexed by id - 1, as cellIds and getStarColors
        // expect.
        float[][] cdef = MatrixOperations.copy(starData);
        int middle = (cdef.length-1)/2;
        Index5DescendingComparator stardesc = new Index5DescendingComparator(this); 
        // The order Index5DescendingComparator gives decides which of two close stars survives:
        // the one met first is kept.
        Arrays.sort(cdef, stardesc);
        ArrayList star_list = new ArrayList();
        int removed = 0;
        for(int n=0; n<length; n++) {
            if(cdef[n][0]!=0) {
                float xc,yc,starmax2;
                boolean duplicate = false;
                // Columns 1 to 32 are copied; column 0 stays 0 until the new number is written.
                float[] a3 = new float[33];
                System.arraycopy(cdef[n], 1, a3, 1, 32);
                // The threshold radius is the larger of columns 18 and 19.
                if(a3[18] >= a3[19]) {
                    starmax = a3[18];
                } else {
                    starmax = a3[19];
                }
                // Squared so distances can be compared without sqrt. Example: FWHM 4 gives 16; a
                // kept star 3 px across and 2 px down is 13 away squared, below 16, so this star
                // is dropped.
                starmax2 = starmax*starmax;
                // Each candidate is tested only against stars already kept, using its own FWHM
                // rather than theirs.
                for(int o=0; o<star_list.size(); o++) {
                    // detect duplicate stars
                    float[] c_data = (float[])star_list.get(o);
                    xc = a3[1]-c_data[1];
                    yc = a3[2]-c_data[2];
                    if(((xc*xc)+(yc*yc)) < starmax2) {
                        duplicate = true;
                        removed++;
                        break;
                    }
                }
                if(!duplicate) {
                    star_list.add(a3);
                }
            }
        }
        cdef = null;
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": number of removed duplicate stars "+removed);
        finalStars = new float[star_list.size()][33];
        for(int q=0; q<star_list.size(); q++) {
            System.arraycopy((float[])star_list.get(q), 1, finalStars[q], 1, 32);
            finalStars[q][0]=q+1;
        }
        star_list = null;
        starCount = finalStars.length;        
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": final number of identified and fully analysed stars "+starCount);
        // The header strings also set the padding widths of each row below, so labels and columns
        // change together.
        String cdes = "    #      x-pos      y-pos    peak-lum    3x3-lum  luminosity  background   half-max   bg-noise  quality fitted >>>>>  peak FWHM-x FWHM-y    theta    RMS/BG iterations"+System.lineSeparator();
        report = "Number of stars: "+starCount+System.lineSeparator()+cdes;
        cdes=null;
        
        // Folds the angle in column 20 into about (-π/4, π/4]. A quarter or three-quarter turn
        // swaps the roles of the two axes, so those branches also swap columns 16/17 and 18/19; a
        // half turn keeps both axes and changes only the angle.
        for(int p=0; p<starCount; p++) {
            // check theta
            float maxV;
            maxV = (float)(2f*Math.PI);
            // Whole turns are added or removed first to reach [0, maxV]; an angle equal to maxV
            // passes every branch below unchanged.
            if (finalStars[p][20]<0) {
                while (finalStars[p][20]<0) {
                    finalStars[p][20]=finalStars[p][20]+maxV;
                }
            } else if (finalStars[p][20]>maxV) {
                while (finalStars[p][20]>maxV) {
                    finalStars[p][20]=finalStars[p][20]-maxV;
                }
            }
            // Example: 2.0 rad lies in (π/4, 3π/4], becomes 2.0 - 1.5708 = 0.429 rad, and the x
            // and y values trade places.
            if (finalStars[p][20]>(Math.PI/4.0) && finalStars[p][20]<=((3.0/4.0)*Math.PI)) {
                finalStars[p][20] = (float)(finalStars[p][20]-(Math.PI/2.0));
                starmax = finalStars[p][16];
                finalStars[p][16] = finalStars[p][17];
                finalStars[p][17] = starmax;
                starmax = finalStars[p][18];
                finalStars[p][18] = finalStars[p][19];
                finalStars[p][19] = starmax;
            } else if (finalStars[p][20]>((3.0/4.0)*Math.PI) && finalStars[p][20]<=((5.0/4.0)*Math.PI)) {
                finalStars[p][20] = (float)(finalStars[p][20]-((2.0*Math.PI)/2.0));
            } else if (finalStars[p][20]>((5.0/4.0)*Math.PI) && finalStars[p][20]<=((7.0/4.0)*Math.PI)) {
                finalStars[p][20] = (float)(finalStars[p][20]-((3.0*Math.PI)/2.0));
                starmax = finalStars[p][16];
                finalStars[p][16] = finalStars[p][17];
                finalStars[p][17] = starmax;
                starmax = finalStars[p][18];
                finalStars[p][18] = finalStars[p][19];
                finalStars[p][19] = starmax;
            } else if (finalStars[p][20]>((7.0/4.0)*Math.PI) && finalStars[p][20]<(2.0*Math.PI)) {
                finalStars[p][20] = (float)(finalStars[p][20]-((4.0*Math.PI)/2.0));
            }
        }    
        
        // The table averages column 6 over all final stars and prints column 21 divided by that
        // average as RMS/BG.
        if(listStars == true) {
            // create string for star list
            float noiseTotal = 0;
            for(int m=0; m<finalStars.length; m++) { 
                    noiseTotal = noiseTotal + finalStars[m][6];
            }
            float noiseAverage = noiseTotal/finalStars.length;
            // Rows are written in blocks of 250. The block starting at 2500 only appends a note
            // and stops, so at most 2500 rows appear; 600 stars give blocks of 250, 250 and 100.
            int strep = 250;
            for(int k=0; k<finalStars.length; k+=strep) {
                    if(k>=2500) {
                        report += System.lineSeparator()+" Only showing the 2500 brightest stars... ";
                        break;
                    }
                    int a2a = strep;
                    if(k+a2a>finalStars.length) {
                            a2a = finalStars.length-k;
                    }
                    for(int l=0; l<a2a; l++) {
                            int m=k+l;
                            // The angle is printed in degrees; the clipped block size keeps m
                            // below finalStars.length.
                            String sline = TextPadder.padLeft(AstroPixelProcessor.countFormat.format(finalStars[m][0]),"    # ".length())+
                                    TextPadder.padLeft(AstroPixelProcessor.decimalFormat.format(finalStars[m][1]),"     x-pos ".length())+
                                    TextPadder.padLeft(AstroPixelProcessor.decimalFormat.format(finalStars[m][2]),"     y-pos ".length())+" "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][3],"  peak-lum".length()),"  peak-lum".length())+" "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][4],"   3x3-lum".length()),"   3x3-lum".length())+"  "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][5],"luminosity".length()),"luminosity".length())+"  "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][6],"background".length()),"background".length())+" "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][7],"  half-max".length()),"  half-max".length())+" "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][8],"  bg-noise".length()),"  bg-noise".length())+" "+
                                    TextPadder.padLeft(AstroPixelProcessor.scoreFormat.format(finalStars[m][9])," quality".length())+TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][10],10)," fitted >>>>>  peak".length())+
                                    TextPadder.padLeft(AstroPixelProcessor.decimalFormat.format(finalStars[m][18])," FWHM-x".length())+
                                    TextPadder.padLeft(AstroPixelProcessor.decimalFormat.format(finalStars[m][19])," FWHM-y".length())+
                                    TextPadder.padLeft(AstroPixelProcessor.decimalFormat.format(finalStars[m][20]/(2*Math.PI)*360),"    theta".length())+" "+
                                    TextPadder.padLeft(ScientificFormat.formatFixedWidth(finalStars[m][21]/noiseAverage,"   RMS/BG".length()),"   RMS/BG".length())+
                                    TextPadder.padLeft(AstroPixelProcessor.countFormat.format(finalStars[m][22])," iterations".length()-3)+System.lineSeparator();
                            report += sline;  
                            sline = null;
                    }
            }
        }
    
        // get median sigmas and theta of all stars
        float[][] sorted = MatrixOperations.copy(finalStars);
        // For an odd count the median is sorted[mid]; for an even count it is the mean of
        // sorted[mid] and sorted[mid+1], e.g. 4 stars give mid 1 and average rows 1 and 2. With no
        // stars mid is 0 and the even branch reads sorted[1], so at least one final star is needed
        // here.
        int mid = (sorted.length-1)/2;
        // Each comparator reorders the same copy in turn, so each median uses its own ordering.
        Arrays.sort(sorted, new Index16Comparator(this));
        float median;
        if ((sorted.length & 1) != 0) { // ends with 1
            median = sorted[mid][16];
        } else {
            median = (sorted[mid+1][16]+sorted[mid][16])/2;
        }
        sigmaX = median;
        Arrays.sort(sorted, new Index17Comparator(this)); 
        if ((sorted.length & 1) != 0) { // ends with 1
            median = sorted[mid][17];
        } else {
            median = (sorted[mid+1][17]+sorted[mid][17])/2;
        }
        sigmaY = median;
        fwhmX = sigmaX*2.35482f;
        fwhmY = sigmaY*2.35482f;
        // Major and minor are picked from the two medians as a whole, not star by star.
        if(fwhmX >= fwhmY) {
            fwhmMax = fwhmX;
            fwhmMin = fwhmY;
            sigmaMajor = sigmaX;
            sigmaMinor = sigmaY;
        } else {
            fwhmMin = fwhmX;
            fwhmMax = fwhmY;
            sigmaMinor = sigmaX;
            sigmaMajor = sigmaY;
        }
        // Roundness in (0, 1], equal to 1 for equal axes.
        float b = fwhmMin/fwhmMax;
        // 3 divided by the mean FWHM, so narrower stars raise the score.
        float c = (float)(3.0/((fwhmMin+fwhmMax)/(2f)));
        // Example: 200 stars with FWHM 3 and 4 give 0.75 and 3/3.5 = 0.857, for a score of about
        // 128.6.
        qualityScore = (starCount*b*c);
        Arrays.sort(sorted, new Index20Comparator(this));
        if ((sorted.length & 1) != 0) { // ends with 1
            median = sorted[mid][20];
        } else {
            median = (sorted[mid+1][20]+sorted[mid][20])/2;
        }
        theta = median;
        sorted = null;
        return true;
    }
    
    
    /**
     * For every star id that still owns a pixel with both cellIds and cellMask set inside the
     * margin, collects columns 26 to 28 of starData. The values are returned as three parallel
     * arrays in increasing id order, or null when no such pixel exists. Must run before
     * buildStarMap, which nulls cellMask.
     */
    public float[][] getStarColors() {    
        int i = 0;
        int s1 = 0;
        for(int m=edgeMargin; m<height-edgeMargin; m++) {
            i = width*m;
            for(int n=edgeMargin; n<width-edgeMargin; n++) {
                int pos = n+i;
                if(cellMask[pos]!=0) {
                    if(cellIds[pos]!=0) {
                        if(cellIds[pos]>s1) {
                            s1 = cellIds[pos];
                        }
                    }
                }
            }
        }
        // Sized to the largest id found, so index id - 1 covers every id seen.
        float[] starCounts = new float[s1];
        // find pixels with >0 level
        for(int m=edgeMargin; m<height-edgeMargin; m++) {
            i = width*m;
            for(int n=edgeMargin; n<width-edgeMargin; n++) {
                int pos = n+i;
                if(cellMask[pos]!=0 && cellIds[pos]!=0) {
                    starCounts[(cellIds[pos]-1)]++;
                }
            }
        }
        // count stars
        int numc = 0;
        for(int k=0; k<starCounts.length; k++) {
                if(starCounts[k]>0) {
                        numc++;
                }
        }
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": collecting luminosities of all stars"+System.lineSeparator()+"3) ANALYSE STARS: "+label+": Calibrating using "+(numc)+" stars");
        // numc counts the ids with at least one pixel, so cnt never passes the arrays' length.
        if(numc>0) {
                float[][] shapes = new float[3][numc];
                int cnt = 0;
                // store the color values of each star
                for(int k=0; k<starCounts.length; k++) { 
                        if(starCounts[k]>0) {
                        // fill in value
                        shapes[0][cnt] = starData[k][26];
                        shapes[1][cnt] = starData[k][27];
                        shapes[2][cnt] = starData[k][28];
                        cnt++;
                        }
                }
                starCounts = null;
                ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": recieved star colors per star");
                return shapes;
        } else {
                ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": getting star colors per star: no stars found!");
                return null;
        }
    }
    
    public String getReport() {
        return report;
    }
    
    public void clearReport() {
        report=null;
    }
    
    
    /**
     * Returns three objects: slot 0 the PSF contour chart, slot 1 the cross-section line chart,
     * and slot 2 a read-only text area with star count, FWHM range and quality score. The model
     * comes from createPsfModel unless mdata is given, and its slots are nulled as they are
     * consumed, so a passed array comes back emptied. It reads fields set by refineStarList.
     */
    public Object[] buildCharts(Object[] mdata) {
        
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": creating star luminosity profile charts...");
        
        Object[] obj = new Object[3];
        
        Object[] model;
        if(mdata==null) {
            model = createPsfModel();
        } else {
            model = mdata;
        }
        // build the descriptive text
        String starLine = "Number of stars: "+starCount;
        String mFWHM = "FWHM min, max: "+AstroPixelProcessor.decimalFormat.format(fwhmMin)+" "+AstroPixelProcessor.decimalFormat.format(fwhmMax);
        String mQuality = "Quality score: "+AstroPixelProcessor.decimalFormat.format(qualityScore);
        JTextArea description = new JTextArea(starLine+System.getProperty("line.separator")+mFWHM+System.getProperty("line.separator")+mQuality);
        description.setFont(AstroPixelProcessor.chartFont);
        description.setBackground(Color.BLACK);
        description.setForeground(Color.WHITE);
        description.setEditable(false);
        obj[2] = description;
        description = null;
        
        // build the central PSF charts
        
        DefaultXYZDataset psf2DD = new DefaultXYZDataset();
        double[][] a1 = (double[][])model[0];
        model[0] = null;
        String dss = "";
        psf2DD.addSeries(dss, a1);
        // The grid's first x is about -fwhmPixelFrame, so both axes span roughly ± that many
        // pixels; the cast truncates toward zero.
        int k2 = (int)-(a1[0][0]);
        Range range_psf = new Range(-k2, k2);
        k2 = 0;
        
        NumberAxis psfAxisX = new NumberAxis();
        psfAxisX.setTickLabelsVisible(true);
        psfAxisX.setTickMarksVisible(true);
        psfAxisX.setTickLabelPaint(Color.WHITE);
        psfAxisX.setRange(range_psf);
        psfAxisX.setLabelFont(AstroPixelProcessor.chartFont);
        psfAxisX.setLabel("x distance (pixels)");
        psfAxisX.setLabelPaint(Color.WHITE);
        
        NumberAxis psfAxisY = new NumberAxis();
        psfAxisY.setTickLabelsVisible(true);
        psfAxisY.setTickMarksVisible(true);
        psfAxisY.setTickLabelPaint(Color.WHITE);
        psfAxisY.setLabelFont(AstroPixelProcessor.chartFont);
        psfAxisY.setRange(range_psf);
        psfAxisY.setLabel("y distance (pixels)");
        psfAxisY.setLabelPaint(Color.WHITE);
        // Inverted so y grows downward, as in the image.
        psfAxisY.setInverted(true);
        
        XYBlockRenderer psfBR = new XYBlockRenderer();
        // The grid values from createPsfModel lie between 0 and 1, the range this scale covers.
        psfBR.setPaintScale(new GrayPaintScale(0, 1));
        
        XYPlot psfPlot = new XYPlot(psf2DD, psfAxisX, psfAxisY, psfBR);
        psfPlot.setBackgroundPaint(Color.BLACK);
        psfAxisX = null;
        psfAxisY = null;
        
        JFreeChart psfChart = new JFreeChart(null, psfPlot);
        psfPlot = null;
        TextTitle jtp2 = new TextTitle("PSF contour map",AstroPixelProcessor.chartFont);
        jtp2.setPaint(Color.WHITE);
        jtp2.setFont(AstroPixelProcessor.chartFont);
        psfChart.setTitle(jtp2);
        psfChart.removeLegend();
        psfChart.setBackgroundPaint(Color.BLACK);
        obj[0] = psfChart;
        psfChart = null;
        
        
        // build the bottom PSF section charts
        
        DefaultTableXYDataset tXY = new DefaultTableXYDataset();
        XYSeries  xys3 = new  XYSeries(" min FWHM ", false, false);
        XYSeries  xys4 = new  XYSeries(" max FWHM ", false, false);
        // model[1] is the minor-axis curve and model[2] the major-axis one, each as x values over
        // y values.
        float[][] xz = (float[][])model[1];
        model[1] = null;
        for(int m=0; m<xz[0].length; m++) {
            xys3.add(xz[0][m],xz[1][m]);
        }
        xz=null;
        tXY.addSeries(xys3);
        xys3=null;
        xz = (float[][])model[2];
        model[2] = null;
        for(int m=0; m<xz[0].length; m++) {
            xys4.add(xz[0][m],xz[1][m]);
        }
        int maxPixelRadius = (int)(-xz[0][0]);
        Range rangeDomainPSF = new Range(-maxPixelRadius,maxPixelRadius);
        dss=null;
        tXY.addSeries(xys4);
        xys4=null;
        JFreeChart chart = ChartFactory.createXYLineChart(null, "radial distance (pixels)", "normalized PSF", tXY, PlotOrientation.VERTICAL, true, false, false);
        tXY=null;
        jtp2 = new TextTitle("PSF cross sections",AstroPixelProcessor.chartFont);
        jtp2.setPaint(Color.WHITE);
        jtp2.setFont(AstroPixelProcessor.chartFont);
        chart.setTitle(jtp2);
        chart.getLegend().setItemFont(AstroPixelProcessor.chartFont);
        chart.getLegend().setBackgroundPaint(Color.BLACK);
        chart.getLegend().setItemPaint(Color.WHITE);
        chart.setBackgroundPaint(Color.BLACK);
        chart.setTextAntiAlias(true);
        chart.setAntiAlias(true);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.BLACK);   
        // The minor curve is the narrower one, so its peak 1/(2π σ²) is the taller; 0.005 adds
        // headroom. Example: sigmaMinor 1.5 gives 0.0707 and a top of 0.0757.
        float maxYValue = (float)(1.0/(2*Math.PI*sigmaMinor*sigmaMinor)+0.005);
        ValueAxis vxAxis = plot.getRangeAxis();
        vxAxis.setAxisLinePaint(Color.WHITE);
        vxAxis.setTickLabelFont(AstroPixelProcessor.chartFont);
        vxAxis.setTickLabelPaint(Color.WHITE);
        vxAxis.setRange(new Range(0,maxYValue));
        vxAxis.setLabelPaint(Color.WHITE);
        vxAxis.setLabelFont(AstroPixelProcessor.chartFont);
        ValueAxis hxAxis = plot.getDomainAxis();
        hxAxis.setTickLabelFont(AstroPixelProcessor.chartFont);
        hxAxis.setTickLabelPaint(Color.WHITE);
        hxAxis.setAxisLinePaint(Color.WHITE);
        hxAxis.setRange(rangeDomainPSF);
        hxAxis.setLabelPaint(Color.WHITE);
        hxAxis.setLabelFont(AstroPixelProcessor.chartFont);
        vxAxis = null;
        hxAxis = null;
        plot = null;
        obj[1] = chart;
        xz = null;
        model = null;
        return obj;
    }
    
    
    /**
     * Builds the data that buildCharts draws. Slots 1 and 2 hold normalised 1-D Gaussian cross
     * sections with sigmaMinor and sigmaMajor. Slot 0 holds a grid of about 100000 points of the
     * 2-D Gaussian from sigmaX, sigmaY and theta, with a dark band near half maximum and a dimmed
     * cross through the centre.
     */
    public Object[] createPsfModel() {
        
        Object[] results = new Object[3];
        
        // Half-width of the plotted window: 1.25 times the larger FWHM, rounded, and never below 3
        // pixels.
        float fwhmPixelFrame = (float)Math.round(1.25*fwhmMax);
        if(fwhmPixelFrame < 3) {
            fwhmPixelFrame = 3;
        }
        int size = (int)(fwhmPixelFrame*2f+1f);
        // Integer division: with frame 5, size is 11 and step is 999/10 = 99 samples per pixel.
        float step = 999/(size-1);
        // Continuing the example, l = 10*99 + 1 = 991 points, so x runs from -5 to +5 in steps of
        // 1/99.
        int l = (int)((size-1)*step+1f);
        int points = l*l;
        float[][] xys = new float[2][l];
        float[][] xys2 = new float[2][l];

        // gaussian cross sections along the minor and major axis
        for(int m=0; m<l; m++) {
            xys[0][m] = -fwhmPixelFrame+(m/(step));
            xys2[0][m] = xys[0][m];
            xys[1][m] = (float)(1.0/(2*Math.PI*sigmaMinor*sigmaMinor)*Math.exp(-0.5*(xys[0][m]/sigmaMinor)*(xys[0][m]/sigmaMinor)));
            xys2[1][m] = (float)(1.0/(2*Math.PI*sigmaMajor*sigmaMajor)*Math.exp(-0.5*(xys[0][m]/sigmaMajor)*(xys[0][m]/sigmaMajor)));
        }
        
        results[1] = xys;    
        results[2] = xys2;
        xys = null;
        xys2 = null;
        
        int aim = 100000;
        // Samples per pixel chosen so the square grid has about aim points: frame 5 gives ratio
        // (316.23 - 1)/2/5 = 31.52.
        float ratio = (float)((Math.sqrt(aim)-1)/2/fwhmPixelFrame);
        // Continuing, (int)(5*31.52) = 157, so size is 315 and the grid holds 99225 points.
        size = (int)(fwhmPixelFrame*ratio)*2+1;
        double[][] xyz = new double[3][size*size];
        // The surface peaks at 1, so half maximum is 0.5 and the band spans 0.45 to 0.55.
        double peak = 0.5;
        double lower = 0.9*peak;
        double upper = 1.1*peak;
        // Half-width of the dimmed cross lines; frame 5 gives 0.25 pixel.
        double range = fwhmPixelFrame/20.0;
        // The surface centre is offset by half a pixel in x and y from the origin of the axes.
        double x0 = 0.5;
        double y0 = 0.5;
        double cosine = Math.cos(theta)*Math.cos(theta);
        double sin = Math.sin(theta)*Math.sin(theta);
        double sin2  = Math.sin(2.0*theta);
        // k1, k2 and k3 are the coefficients of a Gaussian rotated by theta, with exponent k1 dx²
        // + k2 dx dy + k3 dy².
        double k1 = (cosine/(2.0*sigmaX*sigmaX))+(sin/(2.0*sigmaY*sigmaY));
        double k2 = 2.0*((-(sin2/(4.0*sigmaX*sigmaX)))+(sin2/(4.0*sigmaY*sigmaY)));
        double k3 = (sin/(2.0*sigmaX*sigmaX))+(cosine/(2.0*sigmaY*sigmaY));
        for(int m=0; m<size; m++) {
            // get y
            float y = (-(fwhmPixelFrame*ratio)+m)/ratio;
            // The y term does not depend on the column, so ke is computed once per row.
            double dy = y-y0;
            double ke = k3*dy*dy;
            l = m*size;
            for(int n=0; n<size; n++) {
                int pos = n+l;
                float x = (-(fwhmPixelFrame*ratio)+n)/ratio;
                xyz[0][pos] = x;
                xyz[1][pos] = y;
                double dx = x-x0;
                xyz[2][pos] = 1.0*Math.exp(-((k1*dx*dx)+(k2*dy*dx)+ke));
                // Inside the band the factor falls from 1 at its edges to 0.5 at half maximum: a
                // value of 0.5 becomes 0.25, while 0.45 and 0.55 stay unchanged.
                if(xyz[2][pos]>=lower && xyz[2][pos]<=peak) {
                    // darken a contour band around half maximum
                    xyz[2][pos] = (1.0-5.0*((xyz[2][pos]-lower)/xyz[2][pos]))*xyz[2][pos];
                } else if(xyz[2][pos]>peak && xyz[2][pos]<=upper) {
                    // darken a contour band around half maximum
                    xyz[2][pos] = (1.0-5.0*((upper-xyz[2][pos])/xyz[2][pos]))*xyz[2][pos];
                }
                // dim a cross through the centre
                if(dy>=-range && dy<0) {
                    // Within range of the centre row the value is scaled by 1 - 0.33*(range -
                    // |dy|)/range, down to 0.67 on the line itself; the column test below works
                    // the same way, and both can apply to one point.
                    xyz[2][pos] = (1.0-(0.33*((range+dy)/range)))*xyz[2][pos];
                } else if(dy>=0 && dy<=range) {
                    xyz[2][pos] = (1.0-(0.33*((range-dy)/range)))*xyz[2][pos];
                }
                if(dx>=-range && dx<0) {
                    xyz[2][pos] = (1.0-(0.33*((range+dx)/range)))*xyz[2][pos];
                } else if(dx>=0 && dx<=range) {
                    xyz[2][pos] = (1.0-(0.33*((range-dx)/range)))*xyz[2][pos];
                }
            }
        }
        results[0] = xyz;
        
        return results;
    }
    
    
    /**
     * Uses the same nine-slot layout as getFinalDetails for the no-result case: -1 for count,
     * score and the FWHM pair, text in slots 3 to 5 and false in slot 6.
     */
    public Object[] getEmptyDetails() {
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": no final details to receive");
        Object[] g = new Object[9];
        g[0]=-1;
        g[1]=-1.0f;
        g[2]= new float[]{-1,-1};
        g[3]="not available";
        g[4]="not available";
        g[5]="not available";
        g[6]= false;
        g[7]= null;
        g[8]= false;
        return g;
    }
    
    
    /**
     * Slot 6 being true tells this result apart from getEmptyDetails, where slots 3 to 5 hold
     * strings instead of the star array and the integer image size.
     */
    public Object[] getFinalDetails() {
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": receiving final details...");
        Object[] g = new Object[9];
        g[0]=starCount;
        g[1]=qualityScore;
        // FWHM min, FWHM max, and the median angle converted from radians to degrees.
        g[2]=new float[]{fwhmMin,fwhmMax,(float)(theta/(2*Math.PI)*360.0)};
        g[3]=finalStars;
        g[4]=width;
        g[5]=height;
        g[6]= true;
        g[7]= null;
        g[8]= false;
        return g;
    }
    
    
    /**
     * Paints each final star into a width*height map and returns it in an image object. A star's
     * footprint is where its rotated Gaussian with tripled sigmas exceeds 0.1, inside a box of ±3
     * times its larger FWHM. There, background-subtracted values are scaled so the core peak maps
     * to 5.5, offset by 0.5 and clamped to [0, 1]; later stars overwrite overlaps. It nulls the
     * shared cellMask, so getStarColors and refineStarList cannot follow it, and it reads
     * luminance.
     */
    public Object[] buildStarMap() {
        
        //delete star_map to save memory
        cellMask = null;
        starMapPixels = new float[width*height];

        // build star map
        for(int m=0; m<finalStars.length; m++)
        {
            // retrieve star parameters
            float xc = finalStars[m][1];
            float yc = finalStars[m][2];
            float starmax;

            if(finalStars[m][18] >= finalStars[m][19])
            {
                starmax = finalStars[m][18];
            } else {
                starmax = finalStars[m][19];
            }
            // Tripling the sigmas widens the Gaussian, so the footprint reaches well past the
            // core.
            float sdx = 3.0f*finalStars[m][16];
            float sdy = 3.0f*finalStars[m][17];
    
            float theta = finalStars[m][20];
            float cos2 = (float)(Math.cos(theta)*Math.cos(theta));
            float sin2 = (float)(Math.sin(theta)*Math.sin(theta));
            float sine2 = (float)Math.sin(2.0*theta);
            float k1 = (float)((cos2/(2.0*sdx*sdx))+(sin2/(2.0*sdy*sdy)));
            float k2 = (float)(2.0*((-(sine2/(4.0*sdx*sdx)))+(sine2/(4.0*sdy*sdy))));
            float k3 = (float)((sin2/(2.0*sdx*sdx))+(cos2/(2.0*sdy*sdy)));
            // get box around the selection
            float maxr = 3.0f*starmax;
            // The box is clamped to the image, and the loops stop before widthx and widthy, so the
            // last column and row of the clamped box are not painted.
            int xs = (int)Math.ceil(xc-maxr);
            int ys = (int)Math.ceil(yc-maxr);
            int widthx = (int)Math.ceil(xc+maxr);
            int widthy = (int)Math.ceil(yc+maxr);
            if(xs<0)
            {
                xs = 0;
            }
            if(ys<0)
            {
                ys = 0;
            }
            if(widthx>width-1)
            {
                widthx = width-1;
            }
            if(widthy>height-1)
            {
                widthy = height-1;
            }
            // max ends as the largest normalised, clamped brightness among footprint pixels whose
            // squared distance from the centre is below starmax.
            float max = 0f;
            for(int j=ys; j<widthy; j++)
            {
                int i = j*width;
                float y = j-yc;
                float ke = ((y)*k3*(y));
                for(int k=xs; k<widthx; k++)
                {
                    float x = k-xc;
                    float xke = (k1*(x)*(x))+(k2*(y)*(x));
                    float ex = (float)(1*Math.exp(-(xke+ke)));
                    if(ex > 0.1000000000)
                    {
                        // check if the pixel is within the radius of the star
                        float xd = k-xc;
                        float yd = j-yc;
                        float dist = (xd*xd)+(yd*yd);
                        // Subtracts the star's background in column 6, scales by maxValue and
                        // clamps to [0, 1].
                        float k4 = (luminance[k+i]-finalStars[m][6])/maxValue;
                        if(k4>1.0f) {
                            k4 = 1.0f;
                        } else if(k4<0f) {
                            k4 = 0f;
                        }
                        if(dist < starmax)
                        {
                            // find maximum stars intensity
                            if(k4 > max) {
                                max = k4;
                            }
                        }
                    }
                }
            }
            // Turns the peak into a gain: a peak of 0.2 gives 25.
            max = (5f/max);
            for(int j=ys; j<widthy; j++)
            {
                int i = j*width;
                float y = j-yc;
                float ke = ((y)*k3*(y));
                for(int k=xs; k<widthx; k++)
                {
                    int pos = k+i;
                    float x = k-xc;
                    float xke = (k1*(x)*(x))+(k2*(y)*(x));
                    float ex = (float)(1*Math.exp(-(xke+ke)));
                    if(ex > 0.1000000000)
                    {
                        // Continuing: the peak pixel gives 25*0.2 + 0.5 = 5.5, clamped to 1; a
                        // pixel at 0.01 gives 0.75; one at background gives 0.5; values fall to 0
                        // at -0.02 below background.
                        float k5 = (float)(max*(luminance[k+i]-finalStars[m][6])/maxValue+0.5);
                        if(k5>1.0f) {
                            k5 = 1;
                        } else if(k5<0) {
                            k5 = 0f;
                        }
                        starMapPixels[pos] = k5;
                    }
                }
            }
        }
        
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": creating star map image");
        // The map then overwrites band 0 of this object's slot-1 raster over the full width x
        // height.
        Object[] starmap_obj = ChannelSelector.separateChannel(imageData, 4, false);
        // write the star map into the image
        ((BufferedImage)starmap_obj[1]).getRaster().setSamples(0, 0, width, height, 0, starMapPixels);
        starMapPixels = null;
        starmap_obj[23]=1.0;
        return starmap_obj;
    }
    
    /**
     * Returns the raw starData table in id order, not the de-duplicated finalStars.
     */
    public float[][] getStarList() {
        return starData;
    }
    
    /**
     * Calls cancel(true) on each worker that is set and drops it, then clears this analyzer's
     * data. The shared buffers are released only when keepCache is false, which affects every
     * instance; unlike releaseBuffers, this leaves scratchBuffer allocated. bufferSize -1 then
     * makes the next allocateBuffers take the size-changed path.
     */
    public void close() {
        imageData = null;
        if (starMapTask != null)
        {
            starMapTask.cancel(true);
            starMapTask = null;
        }
        if (starListTask != null)
        {
            starListTask.cancel(true);
            starListTask = null;
        }
        if (probePositionsTask != null)
        {
            probePositionsTask.cancel(true);
            probePositionsTask = null;
        }
        if (luminosityProfileTask != null)
        {
            luminosityProfileTask.cancel(true);
            luminosityProfileTask = null;
        }
        if (gaussianFitTask != null)
        {
            gaussianFitTask.cancel(true);
            gaussianFitTask = null;
        }
        if (removeTooCloseTask != null)
        {
            removeTooCloseTask.cancel(true);
            removeTooCloseTask = null;
        }
        if (reducerTask != null)
        {
            reducerTask.cancel(true);
            reducerTask = null;
        }
        ConsolePanel.writeLine("3) ANALYSE STARS: "+label+": closed");
        imageData = null;
        starData = null;
        finalStars = null;
        report = null;
        starPositions = null;
        if(!this.keepCache) {
            cellMask = null;
            cellIds = null;
            modelBuffer = null;
            luminance = null;
            bufferSize = -1;
        }
        regionBands = null;
    }
}
