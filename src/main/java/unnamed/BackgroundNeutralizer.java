/*
 * Equalises the sky background of a three-channel image held in arguments[1] by scaling each
 * channel so that its sky level above the pedestal matches the highest one. In neutralize mode the
 * per-channel sky levels come from a LokationAndScaleEstimateWorker run on a shared executor. In
 * calibrate mode they are passed to the constructor, and the resulting nominal sky values are
 * written back to arguments[28]. runProcess derives double and float multipliers, then splits
 * either the pixel buffer (interleaved float or short data) or the image rows (any other layout)
 * into contiguous ranges and runs one worker per range on AstroPixelProcessor.executorA. Each
 * worker is built with this object, so the multipliers, pixel arrays, pedestal, width and maximum
 * pixel value are all set before any worker is created.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BackgroundNeutralizer extends SwingWorker
{
	/**
	 * Shared argument array: index 1 holds the BufferedImage, index 48 an optional Double
	 * pedestal, and index 28 receives the calibrated sky values in calibrate mode.
	 */
	Object[] arguments;
	int bandCount, imageWidth;
	private double background;
	private boolean calibrating;
	/**
	 * Per-channel sky location, either given to the calibrating constructor or taken from the
	 * first row of the estimator's result.
	 */
	private double[] skyLevels;
	double maxPixelValue;
	double[] multipliers;
	/**
	 * Float copies of the multipliers, computed in float arithmetic and logged; they are set
	 * before the workers start.
	 */
	float[] floatMultipliers;
	/**
	 * Set only while the interleaved float branch runs and cleared after every worker has
	 * finished; the workers reach it through this object.
	 */
	float[] floatPixels;
	/**
	 * Holds either a signed or an unsigned short buffer, since both are exposed as short[]; it is
	 * cleared after its workers finish.
	 */
	short[] shortPixels;
	double pedestal;
	float floatPedestal;
	/**
	 * Magenta - green constant of a calibration: green's sky is calibrated this share of the
	 * background below red's and blue's.
	 */
	double magentaGreen;
	/**
	 * Replaced by the calibrating constructor so that log lines name the calibrator instead.
	 */
	private String logPrefix = "TOOLS: Background Neutralizer: ";

	/* Constructor for NEUTRALIZE BACKGROUND */
	
	public BackgroundNeutralizer(Object[] passedArguments)
	{
		// Without sky levels, runProcess measures them itself before scaling.
		arguments = passedArguments;
		calibrating = false;
	}
	
	/* Constructor for CALIBRATE BACKGROUND */
	
	public BackgroundNeutralizer(Object[] passedArguments, double[] passedSkyLevels)
	{
		logPrefix = "TOOLS: Background Calibrator: ";
		arguments = passedArguments;
		// With these levels, runProcess skips the location estimate entirely.
		skyLevels = passedSkyLevels;
		calibrating = true;
	}
		
	protected Object[] runProcess()
	{
		if (isCancelled()) return null;
		setProgress(1);
		String logHeader;
		logHeader = logPrefix;
		ConsolePanel.writeLine(logHeader + "starting...");
		// The band count selects the path: 3 scales pixels, 1 only records a calibrated value, and
		// any other count changes nothing.
		bandCount = ((BufferedImage) arguments[1]).getRaster().getNumBands();
		double[] calibratedValues = new double[bandCount];	
		pedestal = 0;
        // A null slot leaves the pedestal at 0, which also selects the plain log messages further
        // down.
        if (arguments[48] != null) pedestal = ((Double) arguments[48]).doubleValue(); 
		floatPedestal = (float) pedestal;
		ConsolePanel.writeLine(logHeader + "adaptive pedestal " + RoundingUtil.roundToFiveDecimals(pedestal));
		
		/******************************************************************************************/
		/* If CALIBRATING, the sky levels have already been passed to the constructor.            */
		/******************************************************************************************/
		
		if (!calibrating)
		{
			String bitDepth = AstroPixelProcessor.locationEstimators[1]; 
			String siFormat = AstroPixelProcessor.scaleEstimators[0]; 
			if (isCancelled()) return null;
			setProgress(5);
			ConsolePanel.writeLine(logHeader + "analysing for location/sky background...");

			/* Analyse image for sky levels */
			
			LokationAndScaleEstimateWorker estimator = new LokationAndScaleEstimateWorker(arguments, null, bitDepth, siFormat, false,
					-1, -1, -1, true, 32, null, true);
			IntegrationController.locationScaleExecutor.submit(estimator);
			while (!estimator.isDone())
			{
				try { Thread.sleep(1); } catch (InterruptedException ignore) {}
				if (isCancelled())
				{
					estimator.cancel(true);
					estimator = null;
					return null;
				}
				setProgress((int) (5 + (.45 * (estimator.getProgress()))));
			}
			double[][] estimates = null;
			try { estimates = (double[][]) estimator.get(); }
            catch (InterruptedException ignore) { cancel(true); }
	        catch (ExecutionException e) 
			{ 
				WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
				cancel(true); 
	        }
            catch (CancellationException ignore) { cancel(true); }
			estimator = null;
			ConsolePanel.writeLine(logHeader + "found location/sky background values...");
			// If the estimator failed, estimates stays null and this line throws, which ends the worker
			// with an error.
			skyLevels = estimates[0];
			estimates = null;
		}
		
		/*****************************************************************************************/
		/* At this point skyLevels contains the location of the sky in each channel.             */
		/*****************************************************************************************/

		if (bandCount == 3)
		{
			/* Neutralize background over whole image */
			int height = ((BufferedImage) arguments[1]).getHeight();
			imageWidth = ((BufferedImage) arguments[1]).getWidth();
			maxPixelValue = StatisticsUtils.maxPixelValue(arguments);
			if (isCancelled()) return null;
			setProgress(50);
			// Example: skies 0.10, 0.12, 0.08 with pedestal 0.02 give background 0.10 and
			// multipliers 1.25, 1.0 and about 1.667, so the brightest channel is left unscaled and
			// the others are raised to match it.
			background = maxOf(skyLevels) - pedestal;
			multipliers = new double[3];
			for (int k = 0; k < bandCount; k++)
			{
				/* Multiply everything above the sky level (background - pedestal) */
				multipliers[k] = background / (skyLevels[k] - pedestal);
				/* Nominal level of sky values after scaling */
				calibratedValues[k] = background + pedestal;
			}
			// Green is scaled a further (1 - magentaGreen); with magentaGreen 0.1 in the example
			// above, its multiplier becomes 0.9 and its calibrated value 0.10 * 0.9 + 0.02 = 0.11,
			// while red and blue stay at 0.12.
			multipliers[1] *= 1 - magentaGreen;
			calibratedValues[1] = background * (1 - magentaGreen) + pedestal;
			floatMultipliers = new float[3];
			for (int k = 0; k < bandCount; k++)
			{
				// Recomputed in float arithmetic rather than cast from the double multipliers, so
				// the two sets can differ in their last digits.
				floatMultipliers[k] = (float) background / ((float) skyLevels[k] - floatPedestal);
			}
			floatMultipliers[1] *= (float) (1 - magentaGreen);
			if (calibrating)
			{
				if (pedestal == 0) ConsolePanel.writeLine(logHeader + "applying background calibration...");
				else ConsolePanel.writeLine(logHeader + "applying background calibration with correction for adaptive pedestal...");
			}
			else
			{
				if (pedestal == 0) ConsolePanel.writeLine(logHeader + "applying background neutralization...");
				else ConsolePanel.writeLine(logHeader + "applying background neutralization with correction for adaptive pedestal...");			
			}
			ConsolePanel.writeLine(logHeader + "multipliers: " + AstroPixelProcessor.numberFormat.format(floatMultipliers[0]) + 
					" " + AstroPixelProcessor.numberFormat.format(floatMultipliers[1]) + " " + AstroPixelProcessor.numberFormat.format(floatMultipliers[2])); 
			int nt = AstroPixelProcessor.threadCount;
			int dataType = ((BufferedImage) arguments[1]).getRaster().getDataBuffer().getDataType();
			// Only pixel-interleaved layouts are split by flat buffer index; any other sample
			// model falls through to row blocks.
			boolean PISM = (((BufferedImage) arguments[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel);
	
			/**************************************************************************************/
			/* Pixel interleaved float or short data is processed directly in the data buffer,   */
			/* split into chunks over several threads. Other layouts are processed in row blocks. */
			/**************************************************************************************/
			
			if (dataType == DataBuffer.TYPE_FLOAT && PISM)
			{
				floatPixels = ((DataBufferFloat) ((BufferedImage) arguments[1]).getRaster().getDataBuffer()).getData();
				int pixelCount = floatPixels.length;
				// The length counts array elements (samples), not pixels. Ranges are contiguous
				// and the first `remainder` ranges get one extra element; for example, 10 elements
				// on 4 threads give [0,3), [3,6), [6,8), [8,10).
				int pixelsPerWorker = pixelCount / nt;
				int remainder = pixelCount % nt;
				int[][] extents = new int[nt][2];
				int futuresCount = 1;
				for (int k = 0; k < nt; k++)
				{
					if (k == 0) extents[k][0] = 0;
					else extents[k][0] = extents[k - 1][1];
					if (remainder > 0)
					{
						extents[k][1] = extents[k][0] + pixelsPerWorker + 1;
						remainder--;
					}
					else extents[k][1] = extents[k][0] + pixelsPerWorker;
					// The split stops at the first range that reaches the end, so with fewer
					// elements than threads (2 on 4 threads) only 2 workers run, and an empty
					// buffer yields a single empty range.
					if (extents[k][1] == pixelCount)
					{
						futuresCount = k + 1;
						break;
					}
				}
				// Sized for every thread, though only the first futuresCount slots are filled; the
				// cleanup loops skip null slots.
				FloatNormalizeRowsWorker[] workers = new FloatNormalizeRowsWorker[nt];
				for (int k = 0; k < futuresCount; k++)
				{
					workers[k] = new FloatNormalizeRowsWorker(this, extents[k][0], extents[k][1]);
					AstroPixelProcessor.executorA.submit(workers[k]);
				}
				// Workers are awaited in submission order, and only worker 0's progress is shown,
				// mapped onto 50..99.
				for (int k = 0; k < futuresCount; k++)
				{
					while (!workers[k].isDone())
					{
	                    try { Thread.sleep(1); }
	                    catch (InterruptedException ignore) 
						{
	                       // If this thread is interrupted while waiting, every unfinished worker
	                       // is cancelled and the method returns null without cancelling itself.
	                       if (workers != null)
		                    {
			                    for (int l = 0; l < nt; l++)
			                    {
				                    if (workers[l] != null)
				                    {
					                    if (!workers[l].isDone()) workers[l].cancel(true);
					                    workers[l] = null;
				                    }
			                    }
			                    workers = null;
		                    }
	                       return null; 
	                    }
						if (k == 0) setProgress((int) (50 + (.49 * (workers[k].getProgress()))));
					}
	                try 
					{ 
						// get rethrows a worker's failure; the error dialog and cancel(true) that
						// follow make the isCancelled check below cancel the remaining workers.
						workers[k].get();
						workers[k] = null;					
					}
                    catch (InterruptedException ignore) { cancel(true); }
	                catch (ExecutionException e) 
					{ 
						WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatBufferImageWorker"));
						cancel(true); 
                    }
                    catch (CancellationException ignore) { cancel(true); }
					if (isCancelled())
		            {
						if (workers != null)
						{
							for (int l = 0; l < nt; l++)
							{
								if (workers[l] != null)
								{
									if (!workers[l].isDone()) workers[l].cancel(true);
									workers[l] = null;
								}
							}
							workers = null;
						}
						return null;
				    }
				}
				workers = null;
				extents = null;
				// The references are released only after every range has finished, because the
				// workers read these fields through this object.
				floatPixels = null;
			}
			else
			{
				// Signed and unsigned 16-bit buffers share this path and use the same
				// element-range split as the float branch.
				if ((dataType == DataBuffer.TYPE_SHORT || dataType == DataBuffer.TYPE_USHORT) && PISM)
				{
					if (dataType == DataBuffer.TYPE_SHORT) 
						shortPixels = ((DataBufferShort) ((BufferedImage) arguments[1]).getRaster().getDataBuffer()).getData();
					else
						shortPixels = ((DataBufferUShort) ((BufferedImage) arguments[1]).getRaster().getDataBuffer()).getData();
					int pixelCount = shortPixels.length;
					int pixelsPerWorker = pixelCount / nt;
					int remainder = pixelCount % nt;
					int[][] extents = new int[nt][2];
					int futuresCount = 1;
					for (int k = 0; k < nt; k++)
					{
						if (k == 0) extents[k][0] = 0;
						else extents[k][0] = extents[k - 1][1];
						if (remainder > 0)
						{
							extents[k][1] = extents[k][0] + pixelsPerWorker + 1;
							remainder--;
						}
						else extents[k][1] = extents[k][0] + pixelsPerWorker;
						if (extents[k][1] == pixelCount)
						{
							futuresCount = k + 1;
							break;
						}
					}
					ShortNormalizeRowsWorker[] workers = new ShortNormalizeRowsWorker[nt];
					for (int k = 0; k < futuresCount; k++)
					{
						workers[k] = new ShortNormalizeRowsWorker(this, extents[k][0], extents[k][1]);
						AstroPixelProcessor.executorA.submit(workers[k]);
					}
					for (int k = 0; k < futuresCount; k++)
					{
						while (!workers[k].isDone())
						{
                            try { Thread.sleep(1); }
                            catch (InterruptedException ignore) 
							{
	                            if (workers != null)
	                            {
		                            for (int l = 0; l < nt; l++)
		                            {
			                            if (workers[l] != null)
			                            {
		                                    if (!workers[l].isDone()) workers[l].cancel(true);
			                                workers[l] = null;
			                            }
		                            }
		                            workers = null;
	                            }
	                            return null; 
							}
							if (k == 0) setProgress((int) (50 + (.49 * (workers[k].getProgress()))));
						}
                        try 
						{ 
							workers[k].get();
							workers[k] = null;
						}
                        catch (InterruptedException ignore) { cancel(true); }
                        catch (ExecutionException e)
                        {
    						WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatBufferImageWorker"));
    						cancel(true);
                        }
                        catch (CancellationException ignore) { cancel(true); }
						if (isCancelled())
			            {
							if (workers != null)
							{
								for (int l = 0; l < nt; l++)
								{
									if (workers[l] != null)
									{
										if (!workers[l].isDone()) workers[l].cancel(true);
										workers[l] = null;
									}
								}
								workers = null;
							}
							return null;
					    }
					}
					workers = null;
					extents = null;
					shortPixels = null;
				}
				else
				{
					// Here rows are split instead of buffer elements: a height of 10 on 4 threads
					// gives rows [0,3), [3,6), [6,8), [8,10), each handed to a
					// NeutralizeRowsWorker.
					int numberOfBlocks = nt;
					int rowsPerBlock = height / numberOfBlocks;
					int extra = height % numberOfBlocks;
					int[][] extents = new int[numberOfBlocks][2];
					int futuresCount = 1;
					for (int k = 0; k < numberOfBlocks; k++)
					{
						if (k == 0) extents[k][0] = 0;
						else extents[k][0] = extents[k - 1][1];
						if (extra > 0)
						{
							extents[k][1] = extents[k][0] + rowsPerBlock + 1;
							extra--;
						}
						else extents[k][1] = extents[k][0] + rowsPerBlock;
						if (extents[k][1] == height)
						{
							futuresCount = k + 1;
							break;
						}
					}
					if (isCancelled()) return null;
					setProgress(55);
					// Unlike the buffer branches, this array holds exactly the workers in use.
					NeutralizeRowsWorker[] workers = new NeutralizeRowsWorker[futuresCount];
					for (int k = 0; k < futuresCount; k++)
					{
						workers[k] = new NeutralizeRowsWorker(this, extents[k][0], extents[k][1]);
						AstroPixelProcessor.executorA.submit(workers[k]);
					}
					for (int k = 0; k < futuresCount; k++) 
					{
						while (!workers[k].isDone())
						{
                            try { Thread.sleep(1); }
                            catch (InterruptedException ignore) { }
                            if (isCancelled())
		                    {
								for (int l = 0; l < workers.length; l++)
								{
									if (workers[l] != null && !workers[l].isDone()) workers[l].cancel(true);
									workers[l] = null;
								}
								workers = null;
								extents = null;
								return null;
							}
							if (k == 0) setProgress((int) (50 + (.49 * (workers[k].getProgress()))));
						}
                        try 
						{ 
							// A failed worker only flags cancellation, so the loop keeps waiting
							// on the later workers, and their polling sees the flag and cleans up.
							workers[k].get();
							workers[k] = null;
						}
                        catch (InterruptedException ignore) { cancel(true); }
                        catch (ExecutionException e)
                        {
    						WorkerErrorDialog.showWorkerError(e, new String("NeutralizeInBlockWorker"));
    						cancel(true);
                        }
                        catch (CancellationException ignore) { cancel(true); }
					}
					workers = null;
					skyLevels = null;
					extents = null;
					// Catches a cancellation raised by the last worker's get, which no later poll
					// would see.
					if (isCancelled()) return null;
				}
			}
		}
		else
		{
			// Single-band images are not rescaled; only the nominal sky value is recorded.
			if (bandCount == 1)
			{
				background = maxOf(skyLevels) - pedestal;
				calibratedValues[0] = background + pedestal;
			}
		}
		if (calibrating)
		{
			ConsolePanel.writeLine(logHeader + "saving calibrated background values in metadata...");
			// Only the calibrate mode stores values; for band counts other than 1 or 3 the array
			// stays all zeros.
			arguments[28] = calibratedValues;
		}
		calibratedValues = null;
        if (isCancelled()) return null;
		setProgress(100);
		ConsolePanel.writeLine(logHeader + "finished successfully...");

		// Returns the same array that was passed in, so callers see the arguments[28] update in
		// place.
		return arguments;
	}
	
    @Override
    public void done()
    {
        // get rethrows any exception from runProcess so it can be shown; cancellation and
        // interrupts are swallowed.
        try { get(); }
        catch (InterruptedException ignore) { } 
        catch (ExecutionException e) 
    	{ 
            WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
    	}
        catch (CancellationException ignore) { }
		arguments = null;
		skyLevels = null;
		multipliers = null;
    }

	/****************************************************************************************/
	/* Clamps a value to the range 0 .. limit.                                              */
	/****************************************************************************************/
	
	private static double clampDouble(double originalValue, double limit)
	{
		double returnValue;
		// Example: (1.2, 1.0) gives 1.0 and (-0.3, 1.0) gives 0; the upper limit is tested first.
		if (originalValue > limit) returnValue = limit;
		else if (originalValue < 0.) returnValue = 0.;
		else returnValue = originalValue;
		return returnValue;
	}

	private static float clampFloat(float originalValue, double limit)
	{
		float returnValue;
		// The float value is compared against a double limit, which is narrowed to float only when
		// it is returned.
		if (originalValue > limit) returnValue = (float) limit;
		else if (originalValue < 0f) returnValue = 0f;
		else returnValue = originalValue;
		return returnValue;
	}

	private static double maxOf(double[] values)
	{
		int length = values.length;
		// Requires at least one element, since an empty array throws here. A NaN at index 0 is
		// kept, because no comparison against NaN is true.
		double max = values[0];
		for (int k = 1; k < length; k++) if (values[k] > max) max = values[k];
		return max;
	}
	
	@Override
	protected Object doInBackground()
	{
		// Runs on the worker thread; done() runs afterwards on the Swing event thread.
		return runProcess();
	}
}
