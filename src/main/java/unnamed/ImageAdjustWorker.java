/*
 * Runs a selective color pass in the background over rows startRow up to endRow of
 * worker.workingData[1], pixel by pixel. Each pixel's first three samples go through
 * ColorMatrix.toPolarHue and HueBlendTable.computeWeights, which yield six weighted hue segments.
 * In single-hue mode, segments matching hueIndex write a mask value, scaled by the segment weight
 * and 255, into band 0 of worker.convertedData[1]. Otherwise the dialog's shift and saturation
 * settings for active hues are summed and the result is written back into workingData[1] in place.
 * Progress runs from 1 through 5 and a per-row ramp to 100, and a cancellation check stops the
 * pass early.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker that publishes no chunks, so only progress events and the final get() reach
 * other threads.
 */
class ImageAdjustWorker extends SwingWorker
{
    /**
     * The row range is half-open: rows from startRow up to but not including endRow. hueIndex is
     * compared with the Integer entries of the weight table in single-hue mode.
     */
    private int startRow,
                endRow,
                hueIndex;
    /**
     * True selects the mask path, which writes only convertedData[1]. False selects the adjustment
     * path, which rewrites workingData[1].
     */
    private boolean singleHueMode;
    /**
     * Shared state read for every pixel: imageWidth, the two image slots, the dialog's range and
     * slider arrays, threshold and activeChannels.
     */
    final SelectiveColorWorker worker;
    
    /**
     * Stores the arguments unchanged with no range check, so startRow and endRow must lie within
     * the image height or the raster calls throw ArrayIndexOutOfBoundsException.
     */
    ImageAdjustWorker(SelectiveColorWorker worker,
                      int startRow, 
                      int endRow,
                      boolean singleHueMode,
                      int hueIndex)
    {        
        super();
        this.worker = worker;
        this.startRow = startRow;
        this.endRow = endRow;
        this.singleHueMode = singleHueMode;
        this.hueIndex = hueIndex;
    }
    
    protected File[] processRows()
    {
        // Math.min keeps every value passed to setProgress at or below 100, the upper limit
        // SwingWorker accepts.
        setProgress(Math.min(1, 100));
        
        double[] rgb = new double[3];
        int zeroCount = 0,
            oneCount = 0,
            twoCount = 0;
        // The shift, unit and flag variables are reset at the start of every adjustment-mode
        // pixel, so these initial values never reach the output.
        double valueTemp = 0.0d,
               value = 0.0d,
               valueLower = 0.0d,
               valueRangeLower = 0.0d,
               valueRangeUpper = 0.0d,
               redCyanValue = 1.0d,
               greenMagentaValue = 1.0d,
               blueYellowValue = 1.0d,
               redCyanUnit = 0.0d,
               greenMagentaUnit = 0.0d,
               blueYellowUnit = 0.0d,
               saturationUnit = 0.0d;
        
        boolean            
            isColorShifted = false,
            isSaturation = false,
            isModified = false;
            
        double[] polarHue;
        Object[] polarTable;
        
        setProgress(Math.min(5, 100));
        // i walks the image rows, and progress is reported once per finished row.
        for (int i = startRow; i < endRow; ++i)
        {    
            // Columns run from 0 to imageWidth-1, so every pixel of the row is processed.
            for (int j = 0; j < worker.imageWidth; ++j)
            {
                // Cancellation is polled before and after each costly step. An early return leaves
                // rows already written back changed and the remaining pixels untouched.
                if (isCancelled())
                    return null;
                
                // Samples are read as doubles from bands 0 to 2 of the working image, and bands
                // beyond those are not touched.
                rgb[0] = ((BufferedImage)worker.workingData[1]).getRaster().getSampleDouble(j, i, 0);
                rgb[1] = ((BufferedImage)worker.workingData[1]).getRaster().getSampleDouble(j, i, 1);
                rgb[2] = ((BufferedImage)worker.workingData[1]).getRaster().getSampleDouble(j, i, 2);  
                                 
                if (isCancelled())
                   return null; 
                 
                // Only elements 0, 1, 2 and 5 are read below: 0 is compared with bounds from 30 to
                // 330, 2 with the low/high range, 1 is rescaled for saturation and 5 scales the
                // color shifts.
                polarHue = ColorMatrix.toPolarHue(rgb);
                
                if (isCancelled())
                   return null;
                  
                // The table is read as six pairs: entry 2k is an Integer hue index and entry 2k+1
                // a Double weight, and a zero weight makes a segment write nothing.
                polarTable = HueBlendTable.computeWeights(polarHue);
                
                if (isCancelled())
                   return null;
                  
                if (singleHueMode) // single hue mode
                {                           
                    value = 0.0d;
                    
                    for (int k = 0; k <= 5; ++k) // test against each hue segment
                    {
                        // Every segment whose index equals hueIndex is handled. If more than one
                        // has a nonzero weight, the later write to the same pixel wins.
                        if (((Integer)polarTable[2*k]).intValue() == this.hueIndex) // match found
                        {
                            // Outside the interval from lowValues times threshold to highValues
                            // times threshold, both taken for hueIndex, the mask is 0.
                            if ((polarHue[2] < worker.dialog.lowValues[this.hueIndex]*worker.threshold)
                                |
                                (polarHue[2] > worker.dialog.highValues[this.hueIndex]*worker.threshold))
                            {
                                value = 0.0d;
                            }
                            else if (polarHue[2] >= worker.dialog.lowValues[this.hueIndex]*worker.threshold &&
                                     polarHue[2] <= worker.dialog.highValues[this.hueIndex]*worker.threshold)
                            {
                                value = 1.0d;
                                
                                // Inside the range the mask is 1, except within 1e-06*threshold of
                                // either bound, where it ramps linearly. With L = low*threshold
                                // and polarHue[2] = L + 0.25e-06*threshold, value becomes 0.25;
                                // the high edge mirrors this down to 0.
                                if (polarHue[2] < worker.dialog.lowValues[this.hueIndex]*worker.threshold+1.0e-06*worker.threshold)
                                {
                                    value = (polarHue[2]-worker.dialog.lowValues[this.hueIndex]*worker.threshold)/(1.0e-06*worker.threshold);
                                }
                                else if (polarHue[2] > worker.dialog.highValues[this.hueIndex]*worker.threshold-1.0e-06*worker.threshold)
                                {
                                    value = 1.0-(polarHue[2]-(worker.dialog.highValues[this.hueIndex]*worker.threshold-1.0e-06*worker.threshold))/(1.0e-06*worker.threshold);
                                }  
                            }
                            
                            // Only nonzero weights write, and the int cast truncates, so value 1
                            // with weight 0.5 gives 127. Pixels with no such segment keep the band
                            // 0 value convertedData[1] already had.
                            if (((Double)polarTable[2*k+1]).doubleValue() != 0.0d)
                            {                                
                                ((BufferedImage)worker.convertedData[1]).getRaster().setSample(j, // x point 
                                                                                               i, // y point
                                                                                               0, // band
                                                                                               (int)(value*((Double)polarTable[2*k+1]).doubleValue()*255.0d));               
                            }  
                        }
                    }
                }                                                            
                else // adjustment mode
                {
                    // Reset for each pixel so that shifts and flags from the previous pixel don't
                    // carry over. The units start at 1 and each shift starts at 0.
                    redCyanUnit = 1.0d;
                    greenMagentaUnit = 1.0d;
                    blueYellowUnit = 1.0d;
                    saturationUnit = 0.0d;
                    redCyanValue = 0.0d;
                    greenMagentaValue = 0.0d;
                    blueYellowValue = 0.0d;
                    valueLower = 0.0d;
                    
                    isModified = false;
                    isColorShifted = false;
                    isSaturation = false;
                                 
                    if (isCancelled())
                        return null;
                    
                    for (int k = 0; k <= 5; ++k) // check against each hue segment
                    {
                        if (((Double)polarTable[2*k+1]).doubleValue() != 0.0d)
                        {
                            for (int l = 0; l < 8; ++l) // test against each hue in the hue segment
                            {   
                                // activeChannels decides which of the eight hue entries can
                                // contribute. The break ends the l loop once the segment's index
                                // has been handled, since only one l can equal it.
                                if (((Integer)polarTable[2*k]).intValue() == l && worker.activeChannels[l]) // match found
                                {
                                    if ((polarHue[2] < worker.dialog.lowValues[l]*worker.threshold)
                                        |
                                        (polarHue[2] > worker.dialog.highValues[l]*worker.threshold))
                                    {
                                        valueLower = 0.0d;
                                    }
                                    else if (polarHue[2] >= worker.dialog.lowValues[l]*worker.threshold &&
                                             polarHue[2] <= worker.dialog.highValues[l]*worker.threshold)
                                    {
                                        valueLower = 1.0d;
                                        
                                        // valueLower is found the same way as the single-hue mask.
                                        // It is overwritten by each matching segment, so the last
                                        // one processed scales all the shifts applied after the
                                        // loop.
                                        if (polarHue[2] < worker.dialog.lowValues[l]*worker.threshold+1.0e-06*worker.threshold)
                                        {
                                            valueLower = (polarHue[2]-worker.dialog.lowValues[l]*worker.threshold)/(1.0e-06*worker.threshold);
                                        }
                                        else if (polarHue[2] > worker.dialog.highValues[l]*worker.threshold-1.0e-06*worker.threshold)
                                        {
                                            valueLower = 1.0-(polarHue[2]-(worker.dialog.highValues[l]*worker.threshold-1.0e-06*worker.threshold))/(1.0e-06*worker.threshold);
                                        }  
                                    }
                                    
                                    if (worker.dialog.redCyanValues[l] != 0.0d)
                                    {
                                        isColorShifted = true;
                                        isModified = true;
                                        
                                        // For a positive setting with polarHue[0] from 90 to 270,
                                        // the unit is |180-h|/90: 0 at 180, and 1 at 90 or 270. A
                                        // negative setting outside that interval uses the distance
                                        // to 0 or 360 over 90. Otherwise the unit keeps its
                                        // current value.
                                        if (worker.dialog.redCyanValues[l] > 0.0d && polarHue[0] >= 90.0d && polarHue[0] <= 270.0d)
                                            redCyanUnit = Math.abs((180.0d-polarHue[0])/90.0d);
                                        else if (worker.dialog.redCyanValues[l] < 0.0d && (polarHue[0] < 90.0d || polarHue[0] > 270.0d))
                                        {
                                            if (polarHue[0] < 90.0d)
                                                redCyanUnit = Math.abs(polarHue[0]/90.0d);
                                            else if (polarHue[0] > 270.0d)
                                                redCyanUnit = Math.abs((360.0d-polarHue[0])/90.0d);
                                        }
                                                                                                                
                                        // The unit then goes through MathUtils.pow with exponent
                                        // 0.25 before it scales the shift.
                                        redCyanUnit = MathUtils.pow(redCyanUnit, 0.25d); 
                                        
                                        // Example: polarHue[5] 0.5, setting 0.2, unit 1 and weight
                                        // 1 subtract 0.2, giving redCyanValue -0.2. Shifts from
                                        // several matching segments add up.
                                        redCyanValue -= Math.abs(polarHue[5])*2.0d*worker.dialog.redCyanValues[l]*redCyanUnit*((Double)polarTable[2*k+1]).doubleValue();
                                    }
                                    
                                    if (worker.dialog.greenMagentaValues[l] != 0.0d)
                                    {
                                        isColorShifted = true;
                                        isModified = true;
                                        
                                        // A positive setting uses (h+60)/90 for h up to 30 and
                                        // (300-h)/90 for h from 210, so both edges give 1. A
                                        // negative setting with h strictly between 30 and 210 uses
                                        // |120-h|/90.
                                        if (worker.dialog.greenMagentaValues[l] > 0.0d && (polarHue[0] >= 210.0d || polarHue[0] <= 30.0d))
                                        {                                                
                                            if (polarHue[0] <= 30.0d)
                                                greenMagentaUnit = Math.abs((polarHue[0]+60.0d)/90.0d);
                                            else if (polarHue[0] >= 210.0d)
                                                greenMagentaUnit = Math.abs((300.0d-polarHue[0])/90.0d);
                                        }
                                        else if (worker.dialog.greenMagentaValues[l] < 0.0d && (polarHue[0] > 30.0d && polarHue[0] < 210.0d))
                                            greenMagentaUnit = Math.abs((120.0d-polarHue[0])/90.0d);  
                                        
                                        greenMagentaUnit = MathUtils.pow(greenMagentaUnit, 0.25d); 
                                        
                                        // cos(pi/3) is 0.5 and 2/sqrt(3)*sin(pi/3) is 1, so x and
                                        // y both equal polarHue[5]*setting*unit*weight. Example:
                                        // 0.5, 0.2, 1, 1 gives x = y = 0.1, a magnitude of about
                                        // 0.1414 and a change of about -0.0566.
                                        double x = 2.0d*polarHue[5]*worker.dialog.greenMagentaValues[l]*Math.cos(Math.PI/3.0d)*greenMagentaUnit*((Double)polarTable[2*k+1]).doubleValue();
                                        double y = 2.0d/Math.sqrt(3.0d)*polarHue[5]*worker.dialog.greenMagentaValues[l]*Math.sin(Math.PI/3.0d)*greenMagentaUnit*((Double)polarTable[2*k+1]).doubleValue();
                                        
                                        greenMagentaValue -= 2.0d*worker.dialog.greenMagentaValues[l]*Math.sqrt(x*x + y*y);
                                    }
                                    
                                    if (worker.dialog.blueYellowValues[l] != 0.0d)
                                    {
                                        isColorShifted = true;
                                        isModified = true;
                                        
                                        // A positive setting uses |60-h|/90 for h up to 150 and
                                        // |420-h|/90 for h from 330, which wraps 360 onto 0 so
                                        // that h = 330 gives 1. A negative setting with h strictly
                                        // between 150 and 330 uses |240-h|/90.
                                        if (worker.dialog.blueYellowValues[l] > 0.0d && (polarHue[0] <= 150.0d || polarHue[0] >= 330.0d))
                                        { 
                                            if (polarHue[0] <= 150.0d)
                                                blueYellowUnit = Math.abs((60.0d-polarHue[0])/90.0d);
                                            else if (polarHue[0] >= 330.0d)
                                                blueYellowUnit = Math.abs((420.0d-polarHue[0])/90.0d);
                                        }
                                        else if (worker.dialog.blueYellowValues[l] < 0.0d && (polarHue[0] > 150.0d && polarHue[0] < 330.0d))
                                            blueYellowUnit = Math.abs((240.0d-polarHue[0])/90.0d);
                                        
                                        blueYellowUnit = MathUtils.pow(blueYellowUnit, 0.25d); 
                                       
                                        // With -pi/3 the y term changes sign, but the magnitude is
                                        // the same as for green/magenta, so only the setting's
                                        // sign sets the direction.
                                        double x = 2.0d*polarHue[5]*worker.dialog.blueYellowValues[l]*Math.cos(-Math.PI/3.0d)*blueYellowUnit*((Double)polarTable[2*k+1]).doubleValue();
                                        double y = 2.0d/Math.sqrt(3.0d)*polarHue[5]*worker.dialog.blueYellowValues[l]*Math.sin(-Math.PI/3.0d)*blueYellowUnit*((Double)polarTable[2*k+1]).doubleValue();
                                        
                                        blueYellowValue -= 2.0d*worker.dialog.blueYellowValues[l]*Math.sqrt(x*x + y*y);
                                    }
                                    
                                    if (worker.dialog.saturationValues[l] != 0.0d)
                                    {
                                        isSaturation = true;
                                        isModified = true;
                                        // Saturation settings add up as a weighted sum over all
                                        // matching segments: 0.5 at weight 0.6 plus 0.2 at weight
                                        // 0.4 gives 0.38.
                                        saturationUnit += worker.dialog.saturationValues[l]*((Double)polarTable[2*k+1]).doubleValue();
                                    }                                        
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (isCancelled())
                       return null;                           
                    
                    if (isColorShifted)   
                    {
                        // Band 0 takes the red/cyan shift, band 1 green/magenta and band 2
                        // blue/yellow. Each is scaled by valueLower, then passed to
                        // SelectiveColorPanel.clamp with worker.threshold.
                        rgb[0] = SelectiveColorPanel.clamp(rgb[0]+valueLower*redCyanValue, worker.threshold);
                        rgb[1] = SelectiveColorPanel.clamp(rgb[1]+valueLower*greenMagentaValue, worker.threshold);
                        rgb[2] = SelectiveColorPanel.clamp(rgb[2]+valueLower*blueYellowValue, worker.threshold);
                    }
                    
                    if (isCancelled())
                       return null;                            
                    
                    if (isSaturation)
                    {   
                        // After a shift, polarHue is recomputed from the shifted samples so that
                        // saturation acts on the shifted color, not the original one.
                        if (isColorShifted)
                            polarHue = ColorMatrix.toPolarHue(rgb);
                            
                        // polarHue[1] is multiplied by 1 + valueLower*saturationUnit*threshold.
                        // For example, 0.4 with valueLower 1, saturationUnit 0.25 and threshold 2
                        // becomes 0.6 before clamping.
                        polarHue[1] = SelectiveColorPanel.clamp(polarHue[1]+polarHue[1]*valueLower*saturationUnit*worker.threshold, worker.threshold);
                        
                        // rgb now refers to the array returned by convertToRgb, and the following
                        // pixels read their samples into that array.
                        rgb = ColorConverter.convertToRgb(polarHue, worker.threshold);
                    }  
                    
                    if (isCancelled())
                       return null;                            
                    
                    // Results go back into the raster they were read from. Each pixel is read
                    // before its own write and not read again in this pass, so later pixels still
                    // see original samples. Unmodified pixels are never written.
                    if (isModified)
                    {
                        ((BufferedImage)worker.workingData[1]).getRaster().setSample(j, // x point
                                                                                     i, // y point
                                                                                     0, // band
                                                                                     rgb[0]);
             
                        ((BufferedImage)worker.workingData[1]).getRaster().setSample(j, // x point
                                                                                     i, // y point
                                                                                     1, // band
                                                                                     rgb[1]);
                                        
                        ((BufferedImage)worker.workingData[1]).getRaster().setSample(j, // x point
                                                                                     i, // y point
                                                                                     2, // band
                                                                                     rgb[2]);                                                                                           
                    }
                }                    
            }          
            // Row progress maps onto 5 to 99. With startRow 0 and endRow 100, row 50 reports 5 +
            // 94*0.5 = 52. An empty range skips the loop, so no division by zero is reached.
            setProgress(Math.min((int)(5.0f+94.0f*(((float)i-(float)this.startRow)/((float)endRow-(float)this.startRow))), 100));
        }
        
        rgb = null;
        polarHue = null;
        polarTable = null;
        // Reached only when no cancellation check fired.
        setProgress(Math.min(100, 100));     
        // Every return in processRows yields null, including the cancelled ones, so get() returns
        // null.
        return null;
    }

    /**
     * Runs on the event dispatch thread after the background work ends. get() rethrows a failure,
     * an interruption or a cancellation, and all three are caught with empty handlers, so the task
     * ends without reporting them.
     */
    @Override
    public void done()
    {
        try
        {
            this.get();
        }
        
        catch (InterruptedException intEx)
        {
        }
        
        catch (ExecutionException exeEx)
        {
        }
        
        catch (CancellationException cancEx)
        {
        }
    }
    
    /**
     * SwingWorker calls this on a background thread, and all of the work happens in processRows.
     */
    @Override
    protected Object doInBackground()
    {
        return this.processRows();
    }
}
