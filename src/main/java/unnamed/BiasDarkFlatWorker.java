/*
 * Calibrates one range of rows of an image on a Swing background thread, correcting samples in
 * place in the image's raster. The constructor fixes the row range and a four-number curve for
 * scaling the dark term. doInBackground runs applyCorrection, which reads the masterBias,
 * masterDark and masterFlat images (static fields of CalibrationWorker2) and takes the image,
 * sizes, band counts and norms from the given calibrator. For each sample it maps dark minus bias
 * through the curve, subtracts bias and that term, scales by a channel norm over the flat, adds a
 * pedestal and passes the result through the calibrator's clampAndCount. Progress is reported and
 * cancellation checked after each row, and done shows any exception from the work through
 * WorkerErrorDialog.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker subclass whose background result is always null. It exists for its side effect
 * on the calibrator's image raster and for its progress events.
 */
class BiasDarkFlatWorker
extends SwingWorker
{
	/**
	 * Holds all per-image state this worker reads: calibWidth and calibHeight, the band counts,
	 * normalizedLevel, flatChannelNorms, the pedestal flags and imageData. clampAndCount is also
	 * called on it for every sample that gets corrected.
	 */
	private final CalibrationWorker2 calibrator;
	/**
	 * First row processed, inclusive. It is not clamped, so the caller must pass a row inside the
	 * image.
	 */
	private int startRow;
	/**
	 * Row bound, exclusive, so rows startRow through endRow - 1 are corrected. Workers given rows
	 * that do not overlap write to rows that do not overlap.
	 */
	private int endRow;
	private boolean hasCoefficients;
	/**
	 * Curve for the dark term: [0] is the slope below [2], [1] is the quadratic factor between [2]
	 * and [3], and [2] and [3] are the two break points. When supplied, the caller's array itself
	 * is kept, not a copy.
	 */
	private double[] coefficients;
	
	/**
	 * Stores the row range and chooses the curve. With hasCoefficients false, or with a null
	 * array, it falls back to the identity curve described below.
	 */
	BiasDarkFlatWorker(final CalibrationWorker2 calibrator,final int startRow,final int endRow,
			final boolean hasCoefficients,final double[]coefficients)
	{
		super();
		this.calibrator = calibrator;
		this.startRow = startRow;
		this.endRow = endRow;
		// Keeps the last row inside the calibrator's image, so a caller can pass a generous bound
		// such as startRow plus a fixed chunk size without reading past the bottom edge.
		if (this.endRow > this.calibrator.calibHeight)
		{
			this.endRow = this.calibrator.calibHeight;
		}
		this.hasCoefficients = hasCoefficients;
		if (this.hasCoefficients)
		{
			this.coefficients = coefficients;
			// The flag alone is not enough; a null array would fail at the first coefficients[...]
			// read in applyCorrection, so defaults are substituted instead.
			if (this.coefficients == null)
			{
				// Defaults make the curve the identity: slope 1, no quadratic term, both break
				// points at normalizedLevel. The middle section is then empty, and the upper
				// section gives c3 + 1 * (delta - c3) = delta. So darkTermC equals dark minus bias
				// and the correction reduces to data minus dark.
				this.coefficients = new double[4];
				this.coefficients[0] = 1.0;
				this.coefficients[1] = 0.0;
				this.coefficients[2] = this.calibrator.normalizedLevel;
				this.coefficients[3] = this.calibrator.normalizedLevel;
			}
		}
		else
		{
			// Same identity curve as the null-array case, so both paths behave as plain dark
			// subtraction.
			this.coefficients = new double[4];
			this.coefficients[0] = 1.0;
			this.coefficients[1] = 0.0;
			this.coefficients[2] = this.calibrator.normalizedLevel;
			this.coefficients[3] = this.calibrator.normalizedLevel;
		}
	}

	/**
	 * Does the whole correction. It picks one nested loop from the band counts, walks rows
	 * startRow to endRow - 1 and every column, and writes each corrected sample back into
	 * imageData[1]. It returns null whether it finishes or is cancelled.
	 */
	protected Void applyCorrection()
	{
		// Stops before any progress is reported if cancel was called before the worker started.
		if (isCancelled())
			return null;
		// Progress 1 marks the start; per-row values then run from 1 to 98, and 100 is set only at
		// the end.
		setProgress(1);

		double biasValue;
		double darkValue;
		double dataValue;
		double correctedValue;
		double flatValue;
		
		double darkTermC;
		// Slope of the quadratic c0*d + c1*(d - c2)^2 at d = c3, which is c0 + 2*c1*(c3 - c2). The
		// upper section therefore meets the middle one with the same value and the same slope.
		// Example: c0 = 1, c1 = 0.001, c2 = 100, c3 = 300 gives line = 1 + 2*0.001*200 = 1.4.
		double line;
		
		// Dark minus bias for the current sample. It is the input to the piecewise curve that
		// produces darkTermC.
		double delta;
		
		// Slope of the upper linear section
		line = coefficients[0] + 
				2.0 * coefficients[1] * (coefficients[3] - coefficients[2]);
		
        // Subtract bias and dark current, and then apply linearization correction
        if (this.calibrator.lightBands == 1)
        {
            // Single-band light frame: every master is read at band 0 whatever its own band count,
            // and flatChannelNorms[0] is the only norm used. Unlike the three-band paths, a zero
            // data sample is still corrected here.
            for (int y = this.startRow; y < this.endRow; y++)   // Over rows
            {
                for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
                {
                    // Each image array is indexed at [1] and cast to BufferedImage, so slot 1 must
                    // hold a BufferedImage no smaller than calibWidth by the row range, or the
                    // reads fail.
                    flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1])
                    		).getRaster().getSampleDouble(x,y,0); // Cal. flat
                    
                    // Skipping zero flats also avoids dividing by zero in the flat ratio below.
                    if (flatValue == 0) // Leave the corresponding pixels unchanged
                    	continue;
                    
                    dataValue = ((BufferedImage)(this.calibrator.imageData[1]))
                    		.getRaster().getSampleDouble(x,y,0);  // Image data
                    biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
                    		.getRaster().getSampleDouble(x,y,0);  // Cal. bias
                    darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
                    		.getRaster().getSampleDouble(x,y,0);  // Cal. dark
                    // The curve is applied to dark minus bias rather than to the raw dark, so bias
                    // is removed once, separately, in the correction.
                    delta = darkValue - biasValue;
                    // Example with c0 = 1, c1 = 0.001, c2 = 100, c3 = 300: delta 50 gives 50.
                    // Delta 200 gives 200 + 0.001*100^2 = 210. Delta 400 gives 300 + 0.001*200^2 +
                    // 1.4*100 = 480. At delta 100 and 300 the neighbouring sections give equal
                    // values, so the curve has no jumps.
                    if (delta <= coefficients[2]) // Lower linear section
                    {
                    	darkTermC = coefficients[0] * delta;
                    }
                    else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
                    {
                    	// Inflection point section
                    	darkTermC = coefficients[0] * delta +
                    			coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
                    }
                    else // Upper linear section
                    {
                    	// Value of the middle section at c3, extended by a straight line of slope
                    	// line for the excess delta - c3.
                    	darkTermC = coefficients[0] * coefficients[3] +
               	     	 	coefficients[1] * (coefficients[3] - coefficients[2]) *
               	     		(coefficients[3] - coefficients[2]) + 
               	     		line * (delta - coefficients[3]);
                    }
                    // Example with default coefficients: data 1200, bias 100, dark 150 gives
                    // darkTermC 50 and 1200 - 100 - 50 = 1050. With flatChannelNorms[0] = 0.5 and
                    // flat 0.25 the factor is 2, giving 2100 plus pedestalLevel.
                    correctedValue = (dataValue - biasValue - darkTermC) * 
                    		(this.calibrator.flatChannelNorms[0] / flatValue) + 
                    		CalibrationWorker2.pedestalLevel;
                    // The value passed in and the pixel position go to the calibrator. Its return
                    // value is what gets stored.
                    correctedValue = this.calibrator.clampAndCount(correctedValue,
                    		this.calibrator.normalizedLevel,
                    		this.calibrator.adaptivePedestal,x,y);
                    // The raster is written only when pedestalActive is true; otherwise this
                    // sample keeps its original value.
                    if (this.calibrator.pedestalActive == true)
                    {
                    	((BufferedImage)(this.calibrator.imageData[1])).getRaster()
                    	.setSample(x,y,0,correctedValue);
                    }
                }
                // Cancellation is polled once per row, so it takes effect at a row boundary. Rows
                // already finished stay corrected in the shared raster.
                if(isCancelled())
                	return null;
                // Uses the index of the row just finished. Example: startRow 0, endRow 100, y 49
                // gives (int)(1 + 98*0.49) = 49, and the last row gives 98. The loop body runs
                // only when endRow > startRow, so the divisor is never zero.
                setProgress((int)(1.0 + 98.0 * 
                	((y - (double)this.startRow) / 
                		((double)this.endRow - (double)this.startRow))));
            }
        }
        else if (this.calibrator.lightBands == 3)
        {
        	// For a three-band light frame, each master may hold one band shared by all channels
        	// or three bands read per channel. Band counts other than 1 or 3 match no branch, so
        	// no sample is touched and progress goes straight to 100.
        	if (this.calibrator.biasBands == 1)
        	{
        		if (this.calibrator.darkBands == 1)
        		{
        			if (this.calibrator.flatBands == 1)
        			{
        				// Bias, dark and flat each have one band: one flat, bias and dark are read
        				// per pixel, and one darkTermC serves all three channels.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        								.getRaster().getSampleDouble(x,y,0); // Cal. flat
        						// A zero single-band flat leaves all three channels of the pixel
        						// unchanged.
        						if (flatValue == 0) // Leave the corresponding pixels unchanged
        							continue;   
        						biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. bias
        						darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. dark
        						delta = darkValue - biasValue;
        						if (delta <= coefficients[2]) // Lower linear section
        	                    {
        	                    	darkTermC = coefficients[0] * delta;
        	                    }
        	                    else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        	                    {
        	                    	// Inflection point section
        	                    	darkTermC = coefficients[0] * delta +
        	                    			coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        	                    }
        	                    else // Upper linear section
        	                    {
        	                    	darkTermC = coefficients[0] * coefficients[3] +
        	               	     	 	coefficients[1] * (coefficients[3] - coefficients[2]) *
        	               	     		(coefficients[3] - coefficients[2]) + 
        	               	     		line * (delta - coefficients[3]);
        	                    }	
        						// Channels differ only in their data sample and their norm
        						// flatChannelNorms[z].
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
            								getRaster().getSampleDouble(x,y,z);   // Image data
        							// In the three-band paths a zero data sample is left as it is
        							// rather than corrected.
        							if (dataValue == 0.0)
        								continue;
        							correctedValue = (dataValue - biasValue - darkTermC) * 
        									(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
        							correctedValue = this.calibrator.clampAndCount(correctedValue,
        									this.calibrator.normalizedLevel,
        									this.calibrator.adaptivePedestal,x,y);
        							if (this.calibrator.pedestalActive == true)
        							{
        								((BufferedImage)(this.calibrator.imageData[1])).getRaster()
        								.setSample(x,y,z,correctedValue);
        							}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        			else if (this.calibrator.flatBands == 3)
        			{
        				// Single-band bias and dark with a three-band flat: darkTermC is still
        				// computed once per pixel, but the flat and its zero check are per
        				// channel.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						
        						biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. bias
        						darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. dark
        						delta = darkValue - biasValue;
        						if (delta <= coefficients[2]) // Lower linear section
        	                    {
        	                    	darkTermC = coefficients[0] * delta;
        	                    }
        	                    else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        	                    {
        	                    	// Inflection point section
        	                    	darkTermC = coefficients[0] * delta +
        	                    			coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        	                    }
        	                    else // Upper linear section
        	                    {
        	                    	darkTermC = coefficients[0] * coefficients[3] +
        	               	     	 	coefficients[1] * (coefficients[3] - coefficients[2]) *
        	               	     		(coefficients[3] - coefficients[2]) + 
        	               	     		line * (delta - coefficients[3]);
        	                    }	
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        									.getRaster().getSampleDouble(x,y,z); // Cal. flat
        							// A zero flat here skips only this channel; the pixel's other
        							// channels are still corrected.
        							if (flatValue == 0)
        								continue;
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
            								getRaster().getSampleDouble(x,y,z);   // Image data
        							if (dataValue == 0.0)
        								continue;
        							correctedValue = (dataValue - biasValue - darkTermC) * 
        									(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
        							correctedValue = this.calibrator.clampAndCount(correctedValue,
        									this.calibrator.normalizedLevel,
        									this.calibrator.adaptivePedestal,x,y);
        							if (this.calibrator.pedestalActive == true)
        							{
        								((BufferedImage)(this.calibrator.imageData[1])).getRaster()
        								.setSample(x,y,z,correctedValue);
        							}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        		}
        		else if (this.calibrator.darkBands == 3)
        		{
        			if (this.calibrator.flatBands == 1)
        			{
        				// Three-band dark with single-band bias and flat: bias comes from band 0
        				// once per pixel, while the dark, and so darkTermC, is recomputed for each
        				// channel.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        								.getRaster().getSampleDouble(x,y,0); // Cal. flat
        						if (flatValue == 0) // Leave the corresponding pixels unchanged
        							continue;   
        						biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. bias
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. dark
        							delta = darkValue - biasValue;
        							if (delta <= coefficients[2]) // Lower linear section
        							{
        								darkTermC = coefficients[0] * delta;
        							}
        							else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        							{
        								// Inflection point section
        								darkTermC = coefficients[0] * delta +
        										coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        							}
        							else // Upper linear section
        							{
        								darkTermC = coefficients[0] * coefficients[3] +
        										coefficients[1] * (coefficients[3] - coefficients[2]) *
        										(coefficients[3] - coefficients[2]) + 
        										line * (delta - coefficients[3]);
        							}
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
                               				getRaster().getSampleDouble(x,y,z);   // Image data
        							if (dataValue == 0.0)
        								continue;
	        						correctedValue = (dataValue - biasValue - darkTermC) * 
	        								(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
	        						correctedValue = this.calibrator.clampAndCount(correctedValue,
	        								this.calibrator.normalizedLevel,
	        								this.calibrator.adaptivePedestal,x,y);
	        						if (this.calibrator.pedestalActive == true)
	        						{
	        							((BufferedImage)(this.calibrator.imageData[1])).getRaster()
	        							.setSample(x,y,z,correctedValue);
	        						}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        			else if (this.calibrator.flatBands == 3)
        			{
        				// Three-band dark and flat with single-band bias: band 0 bias is shared by
        				// all channels, and dark, flat and darkTermC are taken per channel.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						
        						biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. bias
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        									.getRaster().getSampleDouble(x,y,z); // Cal. flat
        							// The flat is checked before the dark is read, so a zero flat
        							// costs no curve evaluation for this channel.
        							if (flatValue == 0)
        								continue;
        							darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        									.getRaster().getSampleDouble(x,y,z);  // Cal. dark
        							delta = darkValue - biasValue;
        							if (delta <= coefficients[2]) // Lower linear section
        							{
        								darkTermC = coefficients[0] * delta;
        							}
        							else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        							{
        								// Inflection point section
        								darkTermC = coefficients[0] * delta +
        										coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        							}
        							else // Upper linear section
        							{
        								darkTermC = coefficients[0] * coefficients[3] +
        										coefficients[1] * (coefficients[3] - coefficients[2]) *
        										(coefficients[3] - coefficients[2]) + 
        										line * (delta - coefficients[3]);
        							}	
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
            								getRaster().getSampleDouble(x,y,z);   // Image data
        							if (dataValue == 0.0)
        								continue;
        							correctedValue = (dataValue - biasValue - darkTermC) * 
        									(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
        							correctedValue = this.calibrator.clampAndCount(correctedValue,
        									this.calibrator.normalizedLevel,
        									this.calibrator.adaptivePedestal,x,y);
        							if (this.calibrator.pedestalActive == true)
        							{
        								((BufferedImage)(this.calibrator.imageData[1])).getRaster()
        								.setSample(x,y,z,correctedValue);
        							}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        		}
        	}
        	else if (this.calibrator.biasBands == 3)
        	{
        		if (this.calibrator.darkBands == 1)
        		{
        			if (this.calibrator.flatBands == 1)
        			{
        				// Three-band bias with single-band dark and flat: delta combines the band
        				// 0 dark with each channel's own bias, so darkTermC differs per channel.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        								.getRaster().getSampleDouble(x,y,0); // Cal. flat
        						if (flatValue == 0) // Leave the corresponding pixels unchanged
        							continue;   
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. bias
        							darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. dark
        							delta = darkValue - biasValue;
        							if (delta <= coefficients[2]) // Lower linear section
        							{
        								darkTermC = coefficients[0] * delta;
        							}
        							else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        							{
        								// Inflection point section
        								darkTermC = coefficients[0] * delta +
        										coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        							}
        							else // Upper linear section
        							{
        								darkTermC = coefficients[0] * coefficients[3] +
        										coefficients[1] * (coefficients[3] - coefficients[2]) *
        										(coefficients[3] - coefficients[2]) + 
        										line * (delta - coefficients[3]);
        							}
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
                               				getRaster().getSampleDouble(x,y,z);   // Image data
        							if (dataValue == 0.0)
        								continue;
	        						correctedValue = (dataValue - biasValue - darkTermC) * 
	        								(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
	        						correctedValue = this.calibrator.clampAndCount(correctedValue,
	        								this.calibrator.normalizedLevel,
	        								this.calibrator.adaptivePedestal,x,y);
	        						if (this.calibrator.pedestalActive == true)
	        						{
	        							((BufferedImage)(this.calibrator.imageData[1])).getRaster()
	        							.setSample(x,y,z,correctedValue);
	        						}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        			else if (this.calibrator.flatBands == 3)
        			{
        				// Three-band bias and flat with single-band dark: each channel reads its
        				// own bias and flat and shares the band 0 dark.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
                               				getRaster().getSampleDouble(x,y,z);   // Image data
        							// Here the zero-data check comes first, so master frames are
        							// read only for channels that will be corrected.
        							if (dataValue == 0.0)
        								continue;
        							biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. bias
        							darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,0);  // Cal. dark
        							delta = darkValue - biasValue;
        							if (delta <= coefficients[2]) // Lower linear section
        							{
        								darkTermC = coefficients[0] * delta;
        							}
        							else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        							{
        								// Inflection point section
        								darkTermC = coefficients[0] * delta +
        										coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        							}
        							else // Upper linear section
        							{
        								darkTermC = coefficients[0] * coefficients[3] +
        										coefficients[1] * (coefficients[3] - coefficients[2]) *
        										(coefficients[3] - coefficients[2]) + 
        										line * (delta - coefficients[3]);
        							}	
        							// The flat is read after darkTermC is computed, so a zero flat
        							// discards that work but still leaves the sample unchanged.
        							flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        									.getRaster().getSampleDouble(x,y,z); // Cal. flat
        							if (flatValue == 0)
        								continue;
        							correctedValue = (dataValue - biasValue - darkTermC) * 
        									(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
        							correctedValue = this.calibrator.clampAndCount(correctedValue,
        									this.calibrator.normalizedLevel,
        									this.calibrator.adaptivePedestal,x,y);
        							if (this.calibrator.pedestalActive == true)
        							{
        								((BufferedImage)(this.calibrator.imageData[1])).getRaster()
        								.setSample(x,y,z,correctedValue);
        							}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        		}
        		else if (this.calibrator.darkBands == 3)
        		{
        			if (this.calibrator.flatBands == 1)
        			{
        				// Three-band bias and dark with a single-band flat: bias, dark and
        				// darkTermC are per channel, and one flat is shared by all channels.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        								.getRaster().getSampleDouble(x,y,0); // Cal. flat
        						if (flatValue == 0) // Leave the corresponding pixels unchanged
        							continue;   
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. bias
        							darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. dark
        							delta = darkValue - biasValue;
        							if (delta <= coefficients[2]) // Lower linear section
        							{
        								darkTermC = coefficients[0] * delta;
        							}
        							else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        							{
        								// Inflection point section
        								darkTermC = coefficients[0] * delta +
        										coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        							}
        							else // Upper linear section
        							{
        								darkTermC = coefficients[0] * coefficients[3] +
        										coefficients[1] * (coefficients[3] - coefficients[2]) *
        										(coefficients[3] - coefficients[2]) + 
        										line * (delta - coefficients[3]);
        							}
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
                               				getRaster().getSampleDouble(x,y,z);   // Image data
        							if (dataValue == 0.0)
        								continue;
	        						correctedValue = (dataValue - biasValue - darkTermC) * 
	        								(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
	        						correctedValue = this.calibrator.clampAndCount(correctedValue,
	        								this.calibrator.normalizedLevel,
	        								this.calibrator.adaptivePedestal,x,y);
	        						if (this.calibrator.pedestalActive == true)
	        						{
	        							((BufferedImage)(this.calibrator.imageData[1])).getRaster()
	        							.setSample(x,y,z,correctedValue);
	        						}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        			else if (this.calibrator.flatBands == 3)
        			{
        				// Every master has three bands, so each channel is calibrated entirely
        				// from its own bias, dark and flat samples.
        				for (int y = startRow; y < endRow; y++)   // Over rows
                        {
        					for (int x = 0; x < this.calibrator.calibWidth; x++) // Over columns
        					{
        						
        						for (int z = 0; z < this.calibrator.lightBands; z++)
        						{
        							dataValue = ((BufferedImage)(this.calibrator.imageData[1])).
                               				getRaster().getSampleDouble(x,y,z);   // Image data
        							if (dataValue == 0.0)
        								continue;
        							biasValue = ((BufferedImage)(CalibrationWorker2.masterBias[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. bias
        							darkValue = ((BufferedImage)(CalibrationWorker2.masterDark[1]))
        								.getRaster().getSampleDouble(x,y,z);  // Cal. dark
        							delta = darkValue - biasValue;
        							if (delta <= coefficients[2]) // Lower linear section
        							{
        								darkTermC = coefficients[0] * delta;
        							}
        							else if ((delta > coefficients[2]) && (delta <= coefficients[3]))
        							{
        								// Inflection point section
        								darkTermC = coefficients[0] * delta +
        										coefficients[1] * (delta - coefficients[2]) * (delta - coefficients[2]);
        							}
        							else // Upper linear section
        							{
        								darkTermC = coefficients[0] * coefficients[3] +
        										coefficients[1] * (coefficients[3] - coefficients[2]) *
        										(coefficients[3] - coefficients[2]) + 
        										line * (delta - coefficients[3]);
        							}	
        							flatValue = ((BufferedImage)(CalibrationWorker2.masterFlat[1]))
        									.getRaster().getSampleDouble(x,y,z); // Cal. flat
        							if (flatValue == 0)
        								continue;
        							correctedValue = (dataValue - biasValue - darkTermC) * 
        									(this.calibrator.flatChannelNorms[z] / flatValue) + CalibrationWorker2.pedestalLevel;
        							correctedValue = this.calibrator.clampAndCount(correctedValue,
        									this.calibrator.normalizedLevel,
        									this.calibrator.adaptivePedestal,x,y);
        							if (this.calibrator.pedestalActive == true)
        							{
        								((BufferedImage)(this.calibrator.imageData[1])).getRaster()
        								.setSample(x,y,z,correctedValue);
        							}
        						}
        					}
        					if(isCancelled())
                            	return null;
                            setProgress((int)(1.0 + 98.0 * 
                            	((y - (double)this.startRow) / 
                            		((double)this.endRow - (double)this.startRow))));
        				}
        			}
        		}
        	}
        }
        // Also reached when no band-count branch matched, in which case nothing was changed.
        if(isCancelled())
        	return null;
        // Final value, set only when the rows were processed without cancellation.
        setProgress(100);
        return null;
	}
	
	/**
	 * Runs on the Swing event thread after the background work ends.
	 */
	@Override
	public void done()
	{
		// get rethrows whatever ended the work, so failures in applyCorrection can be reported
		// here.
		try
		{
			get();
		}
		catch(InterruptedException e)
		{
		}
		catch(ExecutionException e)
		{
			// ExecutionException wraps the exception thrown in applyCorrection. It is passed on
			// with a fixed label naming the worker. Interruption and cancellation are silently
			// ignored, and a cancelled run leaves any rows already corrected in place.
			WorkerErrorDialog.showWorkerError(e,new String(
				"BiasDarkFlatBufferedImageCalibratorWorker"));
		}
		catch(CancellationException e)
		{
		}

	}

	/**
	 * Called on a worker thread by SwingWorker.execute. It delegates all work to applyCorrection,
	 * whose null result is what get returns.
	 */
	@Override
	protected Object doInBackground()
	{
		return this.applyCorrection();
	}
}
