/*
 * Computes a spread value for one region of an image, once per band, and stores it in
 * owner.scaleFits[band][index]. For each band it gathers the region's samples, from owner.inputs
 * when owner.hasImage is true and from owner.reference otherwise. It drops invalid values with
 * ArrayUtil.filterValid and passes the rest, measured about blackPoints[band], to the
 * StatisticsUtils measure chosen by owner.scaleEstimator. With owner.hasRegions the samples come
 * back as a fresh array from the border helpers; otherwise they are written into the
 * AnalyserMemory buffer slot picked by groupIndex and band.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes one scale value per band for region index, writing it to owner.scaleFits[band][index]
 * using the measure named by owner.scaleEstimator.
 */
class ChannelStatisticsWorker extends SwingWorker {

	/**
	 * Column of scaleFits this worker fills, and row of owner.regions it reads its bounds from.
	 */
	private int index;
	private double[] blackPoints;
	/**
	 * Selects which AnalyserMemory doubleBuffer and doubleAuxBuffer slots this worker writes, so
	 * workers given different group indices keep separate buffers.
	 */
	private int groupIndex;
	final LokationAndScaleEstimateWorker owner;
	
	ChannelStatisticsWorker(final LokationAndScaleEstimateWorker owner, final double[] blackPoints, int index, int groupIndex) {
		super();
		this.owner = owner;
		this.index = index;
		this.blackPoints = blackPoints;
		this.groupIndex = groupIndex;
	}
	
	/**
	 * Walks the bands in order, checking cancellation between steps; a cancel returns null at once
	 * and leaves the remaining bands' entries in scaleFits untouched.
	 */
	protected Void computeValues() {
		
		for (int band = 0; band < owner.bandCount; band++) {
			if (isCancelled()) return null;
			
			double[] result = null;
			if (owner.hasImage) {
				// A missing input image cancels the worker, and the check just below returns
				// before any region is read.
				if (owner.inputs == null) {
					cancel(true);
				}
				
				if (isCancelled()) return null;
				if (owner.hasRegions) {
					result = SampleExtractor.collectBorderSamples(owner.regions[index][0], owner.regions[index][1], 0, -1, owner.regions[index][2],
						                     				      owner.regions[index][3], 0, -1, owner.inputs,  band);
				} else {							
					// The bounds in regions[index] are inclusive, hence the +1: bounds 10..19 and
					// 0..4 give 10 by 5 = 50 samples.
					int bufferW = owner.regions[index][1] - owner.regions[index][0] + 1;
					int bufferH = owner.regions[index][3] - owner.regions[index][2] + 1;
					int scanLineLength = bufferW * bufferH;
					// The buffer is reused across calls with the same groupIndex and band, and is
					// replaced only when the region's sample count differs from its length.
					if (scanLineLength != AnalyserMemory.doubleBuffer[groupIndex][band].length) {
						AnalyserMemory.doubleBuffer[groupIndex][band] = null;
						AnalyserMemory.doubleBuffer[groupIndex][band] = new double[bufferW * bufferH];
					}					
					SampleExtractor.readSamplesDouble(owner.regions[index][0], owner.regions[index][1], 
											   		  owner.regions[index][2], owner.regions[index][3], owner.inputs, band,
										      		  AnalyserMemory.doubleBuffer[groupIndex][band]);
				}

			} else {
				if (owner.reference == null) cancel(true);
				if (isCancelled()) return null;
				
				if (owner.hasRegions) {
					result = SampleExtractor.copyBorderDouble(owner.regions[index][0], owner.regions[index][1], 0, -1, owner.regions[index][2],
						                     				      owner.regions[index][3], 0, -1, owner.width, owner.reference);
				} else {							
					int bufferW = owner.regions[index][1] - owner.regions[index][0] + 1;
					int bufferH = owner.regions[index][3] - owner.regions[index][2] + 1;
					int scanLineLength = bufferW * bufferH;
					if (scanLineLength != AnalyserMemory.doubleBuffer[groupIndex][band].length) {
						AnalyserMemory.doubleBuffer[groupIndex][band] = null;
						AnalyserMemory.doubleBuffer[groupIndex][band] = new double[bufferW * bufferH];
					}
					// Unlike the image path, this copy takes no band argument, so every band reads
					// the same samples from owner.reference.
					SampleExtractor.copyRegionDouble(owner.regions[index][0], owner.regions[index][1], 
											   		  owner.regions[index][2], owner.regions[index][3], owner.width, owner.reference,
										      		  AnalyserMemory.doubleBuffer[groupIndex][band]);
				}
			}
			if (isCancelled()) return null;

			if (owner.hasRegions) {
				// filterValid may return null; that case stores 0 as the scale instead of calling
				// an estimator.
				result = ArrayUtil.filterValid(result);
				
				if (result != null) {
					// If owner.scaleEstimator matches none of the five branches,
					// scaleFits[band][index] keeps whatever value it already held.
					if (owner.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[0])) {
						owner.scaleFits[band][index] = StatisticsUtils.scaledMedianAbsoluteDeviation(result, blackPoints[band], false);
					} else if (owner.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[1])) {
						owner.scaleFits[band][index] = StatisticsUtils.biweightScale(result, blackPoints[band]);
					} else if (owner.scaleEstimator.equals("scaleNegativeSideForBlackPointCalculation")) {
						// A zero black point selects the upper semi-deviation; any other black
						// point selects the lower one.
						if (blackPoints[band] == 0) {
							owner.scaleFits[band][index] = StatisticsUtils.upperSemiDeviation(result, blackPoints[band], false);
						} else {
							owner.scaleFits[band][index] = StatisticsUtils.lowerSemiDeviation(result, blackPoints[band], false);
						}					
					} else if (owner.scaleEstimator.equals("scaleForNormalizationMap")) {
						owner.scaleFits[band][index] = StatisticsUtils.standardDeviation(result, blackPoints[band], false);
					} else if (owner.scaleEstimator.equals("scaleNegativeSideForFlatCalculation")) {
						// Here a zero black point yields a scale of 0 without looking at the
						// samples.
						if (blackPoints[band] == 0) {
							owner.scaleFits[band][index] = 0;
						} else {
							owner.scaleFits[band][index] = StatisticsUtils.lowerMedianAbsoluteDeviation(result, blackPoints[band]);
						}
					}
				} else {
					owner.scaleFits[band][index] = 0;
				}
				result = null;
			
			} else {
				AnalyserMemory.doubleAuxBuffer[groupIndex][band] = null;
				AnalyserMemory.doubleAuxBuffer[groupIndex][band] = ArrayUtil.filterValid(AnalyserMemory.doubleBuffer[groupIndex][band]);
			
				if (AnalyserMemory.doubleAuxBuffer[groupIndex][band] != null) {
					if (owner.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[0])) {
						owner.scaleFits[band][index] = StatisticsUtils.scaledMedianAbsoluteDeviation(AnalyserMemory.doubleAuxBuffer[groupIndex][band], blackPoints[band], false);
					} else if (owner.scaleEstimator.equals(AstroPixelProcessor.scaleEstimators[1])) {
						owner.scaleFits[band][index] = StatisticsUtils.biweightScale(AnalyserMemory.doubleAuxBuffer[groupIndex][band], blackPoints[band]);
					} else if (owner.scaleEstimator.equals("scaleNegativeSideForBlackPointCalculation")) {
						if (blackPoints[band] == 0) {
							owner.scaleFits[band][index] = StatisticsUtils.upperSemiDeviation(AnalyserMemory.doubleAuxBuffer[groupIndex][band], blackPoints[band], false);
						} else {
							owner.scaleFits[band][index] = StatisticsUtils.lowerSemiDeviation(AnalyserMemory.doubleAuxBuffer[groupIndex][band], blackPoints[band], false);
						}					
					} else if (owner.scaleEstimator.equals("scaleForNormalizationMap")) {
						owner.scaleFits[band][index] = StatisticsUtils.standardDeviation(AnalyserMemory.doubleAuxBuffer[groupIndex][band], blackPoints[band], false);
					} else if (owner.scaleEstimator.equals("scaleNegativeSideForFlatCalculation")) {
						if (blackPoints[band] == 0) {
							owner.scaleFits[band][index] = 0;
						} else {
							owner.scaleFits[band][index] = StatisticsUtils.lowerMedianAbsoluteDeviation(AnalyserMemory.doubleAuxBuffer[groupIndex][band], blackPoints[band]);
						}
					}
				} else {
					owner.scaleFits[band][index] = 0;
				}
			}
			result = null;
		}

		return null;
	}

	@Override
	public void done() {
		
		// get() only lets an exception or cancellation surface; all three kinds are ignored, and
		// blackPoints is dropped either way.
		try {
			get();
		}catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
		} catch (CancellationException ex) {
		}
		blackPoints = null;
		
	}

    @Override
	protected Object doInBackground() {

		return computeValues();
	}
}
