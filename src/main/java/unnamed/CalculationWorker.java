/*
 * Background task that computes, for one region of a shared parent task, a location value per band
 * and stores it in the parent's fitValues[band][rowIndex]. For each band it gathers the region's
 * samples from parent.inputs or from parent.reference. It then filters or clips them according to
 * parent.locationEstimator and takes a median. Region bounds come from parent.regions[rowIndex] as
 * inclusive x start, x end, y start and y end. Full rectangles are read into static AnalyserMemory
 * buffers chosen by passIndex, so workers that run at the same time need distinct passIndex
 * values.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CalculationWorker extends SwingWorker {
	private int rowIndex;
	private int passIndex;
	/**
	 * The shared task that supplies the samples and settings, and whose fitValues array this
	 * worker writes into.
	 */
	final LokationAndScaleEstimateWorker parent;
	
	CalculationWorker(LokationAndScaleEstimateWorker lokationandscaleestimateworker, int i, int p) {
		super();
		parent = lokationandscaleestimateworker;
		rowIndex = i;
		passIndex = p;
	}
	
	/**
	 * Cancellation is checked before each band and after each filtering step. On cancel the method
	 * returns at once, and the fitValues entries of bands not yet reached keep their previous
	 * values.
	 */
	protected Void calculate() {
		double[] pixels;
		
		//for every band
		for (int b = 0; b < parent.bandCount; b++) {
			if (this.isCancelled())
				return null;
			
			pixels = null;
			
			if (parent.hasImage) {
				// A missing source cancels this worker, and the check just below then ends the
				// work before any samples are read.
				if (parent.inputs == null)
					cancel(true);
				if (this.isCancelled())
					return null;

				if (parent.hasRegions) {
					// Border mode returns a new sample array held in pixels; the rectangle branch
					// fills the shared buffer instead and leaves pixels null.
					pixels = SampleExtractor.collectBorderSamples(parent.regions[rowIndex][0], parent.regions[rowIndex][1], 0, -1, parent.regions[rowIndex][2], parent.regions[rowIndex][3], 0, -1, parent.inputs, b);
				} else {
					//check buffer
					int cellWidth = parent.regions[rowIndex][1] - parent.regions[rowIndex][0] + 1;
					int cellHeight = parent.regions[rowIndex][3] - parent.regions[rowIndex][2] + 1;
					int length = cellWidth * cellHeight;
					if (length != AnalyserMemory.doubleBuffer[passIndex][b].length) {
						AnalyserMemory.doubleBuffer[passIndex][b] = null;
						AnalyserMemory.doubleBuffer[passIndex][b] = new double[length];
					}
					
					SampleExtractor.readSamplesDouble(parent.regions[rowIndex][0], parent.regions[rowIndex][1], parent.regions[rowIndex][2], parent.regions[rowIndex][3], parent.inputs, b, AnalyserMemory.doubleBuffer[passIndex][b]);
				}
			} else {
				if (parent.reference == null)
					cancel(true);
				if (this.isCancelled())
					return null;
				
				if (parent.hasRegions) {
					pixels = SampleExtractor.copyBorderDouble(parent.regions[rowIndex][0], parent.regions[rowIndex][1], 0, -1, parent.regions[rowIndex][2], parent.regions[rowIndex][3], 0, -1, parent.width, parent.reference);
				} else {
					//check buffer
					int cellWidth = parent.regions[rowIndex][1] - parent.regions[rowIndex][0] + 1;
					int cellHeight = parent.regions[rowIndex][3] - parent.regions[rowIndex][2] + 1;
					int length = cellWidth * cellHeight;
					if (length != AnalyserMemory.doubleBuffer[passIndex][b].length) {
						AnalyserMemory.doubleBuffer[passIndex][b] = null;
						AnalyserMemory.doubleBuffer[passIndex][b] = new double[length];
					}
					
					// No argument here depends on the band, so each band reads the same reference
					// samples into its own buffer.
					SampleExtractor.copyRegionDouble(parent.regions[rowIndex][0], parent.regions[rowIndex][1], parent.regions[rowIndex][2], parent.regions[rowIndex][3], parent.width, parent.reference, AnalyserMemory.doubleBuffer[passIndex][b]);
				}
			}
			
			//estimate and store fit value
			if (parent.locationEstimator.equals("lokationForFlatCalculation")) {
				if (parent.hasRegions)
					parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
				else
					parent.fitValues[b][rowIndex] = StatisticsUtils.median(AnalyserMemory.doubleBuffer[passIndex][b], false);
			} else if (parent.locationEstimator.equals("lokationForNormalizationMap")) {
				// Takes the median of the samples that ArrayUtil.filterValid returns, and stores 0
				// when it returns null.
				if (parent.hasRegions) {
					pixels = ArrayUtil.filterValid(pixels);
					if (this.isCancelled())
						return null;
					if (pixels != null)
						parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
					else
						parent.fitValues[b][rowIndex] = 0;
					pixels = null;
				} else {
					// The filtered copy goes to the per-pass auxiliary buffer, so the raw samples
					// in doubleBuffer stay as they were.
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = null;
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = ArrayUtil.filterValid(AnalyserMemory.doubleBuffer[passIndex][b]);
					if (this.isCancelled())
						return null;
					if (AnalyserMemory.doubleAuxBuffer[passIndex][b] != null)
						parent.fitValues[b][rowIndex] = StatisticsUtils.median(AnalyserMemory.doubleAuxBuffer[passIndex][b], false);
					else
						parent.fitValues[b][rowIndex] = 0;
				}
			} else if (parent.locationEstimator.equals("lokationForLNCRejection")) {
				if (this.isCancelled())
					return null;
				if (parent.hasRegions) {
					// Same as the default branch except that the first numeric argument to
					// sigmaClip is 10 instead of 3; a null result stores 0.
					pixels = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], pixels, 10, 8, 3, true);
					if (this.isCancelled())
						return null;
					if (pixels != null)
						parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
					else
						parent.fitValues[b][rowIndex] = 0;
					pixels = null;
				} else {
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = null;
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], AnalyserMemory.doubleBuffer[passIndex][b], 10, 8, 3, true);
					if (this.isCancelled())
						return null;
					if (AnalyserMemory.doubleAuxBuffer[passIndex][b] != null)
						parent.fitValues[b][rowIndex] = StatisticsUtils.median(AnalyserMemory.doubleAuxBuffer[passIndex][b], false);
					else
						parent.fitValues[b][rowIndex] = 0;
				}
			} else if (parent.locationEstimator.equals("lokationForStarAnalysisFlatLum")) {
				if (this.isCancelled())
					return null;
				if (parent.hasRegions) {
					pixels = ArrayUtil.filterValid(pixels);
					if (this.isCancelled())
						return null;
					if (pixels != null) {
						// Clips at the median plus three scaled lower MADs: a median of 100 and a
						// MAD of 5 keep samples from -1 to 115 before the second median is taken.
						// A MAD of 0 skips the clip and stores the median of the filtered samples.
						double m = StatisticsUtils.median(pixels, false);
						double mad = StatisticsUtils.scaledLowerMedianAbsoluteDeviation(pixels, m);
						if (mad != 0) {
							pixels = ArrayUtil.clipRange(pixels, -1.0, m + 3.0 * mad);
							if (pixels != null)
								parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
							else
								parent.fitValues[b][rowIndex] = 0;
							pixels = null;
						} else
							parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
					} else
						parent.fitValues[b][rowIndex] = 0;
					pixels = null;
				} else {
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = null;
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = ArrayUtil.filterValid(AnalyserMemory.doubleBuffer[passIndex][b]);
					if (this.isCancelled())
						return null;
					if (AnalyserMemory.doubleAuxBuffer[passIndex][b] != null) {
						double m = StatisticsUtils.median(AnalyserMemory.doubleAuxBuffer[passIndex][b], false);
						double mad = StatisticsUtils.scaledLowerMedianAbsoluteDeviation(AnalyserMemory.doubleAuxBuffer[passIndex][b], m);
						if (mad != 0) {
							pixels = ArrayUtil.clipRange(AnalyserMemory.doubleAuxBuffer[passIndex][b], -1.0, m + 3.0 * mad);
							if (pixels != null)
								parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
							else
								parent.fitValues[b][rowIndex] = 0;
							pixels = null;
						} else
							parent.fitValues[b][rowIndex] = StatisticsUtils.median(AnalyserMemory.doubleAuxBuffer[passIndex][b], false);
					} else
						parent.fitValues[b][rowIndex] = 0;
				}
			} else {
				if (this.isCancelled())
					return null;
				if (parent.hasRegions) {
					// Used for any other estimator name: a sigma clip with first argument 3, then
					// the median of what remains, or 0 when the clip returns null.
					pixels = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], pixels, 3, 8, 3, true);
					if (this.isCancelled())
						return null;
					if (pixels != null)
						parent.fitValues[b][rowIndex] = StatisticsUtils.median(pixels, false);
					else
						parent.fitValues[b][rowIndex] = 0;
					pixels = null;
				} else {
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = null;
					AnalyserMemory.doubleAuxBuffer[passIndex][b] = ArrayUtil.sigmaClip(AstroPixelProcessor.clipModes[1], AnalyserMemory.doubleBuffer[passIndex][b], 3, 8, 3, true);
					if (this.isCancelled())
						return null;
					if (AnalyserMemory.doubleAuxBuffer[passIndex][b] != null)
						parent.fitValues[b][rowIndex] = StatisticsUtils.median(AnalyserMemory.doubleAuxBuffer[passIndex][b], false);
					else
						parent.fitValues[b][rowIndex] = 0;
				}
			}
			pixels = null;
		}
		
		return null;
	}
	
	/**
	 * Collects the outcome with get. Interruption, a failure inside calculate and cancellation are
	 * all caught with no further action, so results reach the parent only through fitValues.
	 */
	@Override
	public void done() {
		try {
			this.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
		} catch (CancellationException e) {
		}
	}
	
	@Override
	protected Object doInBackground() {
		return calculate();
	}
}
