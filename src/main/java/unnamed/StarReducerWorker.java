/*
 * Builds a star-reduced or starless version of the image held in element 1 of an object array,
 * running as a SwingWorker whose background step calls reduceStars once. The method works in
 * stages and caches each stage's results on the shared StarAnalyzer. The stages are: noise levels
 * and per-band kernels; a filtered copy of the star table with a correction radius per row,
 * reordered into groups; and a starless preview made by concurrent StarRemovalInterpolater jobs. A
 * later run on the same analyzer reuses whatever is already cached. The final stage,
 * StarReducerCollector jobs whose pixel results gather in pixelUpdates, is repeated on every run.
 * done logs any failure and drops this worker's image reference.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/*
 * Worker that creates a star reduced or a starless version of an image.
 */

public class StarReducerWorker extends SwingWorker {
	
	/**
	 * Progress text returned by getStatus. It is set at the end of each stage, and inside the
	 * polling loops as a percentage of the star rows handled.
	 */
	private String status;
	/**
	 * Element 1 must be a BufferedImage. It is read and overwritten in place, so the caller's
	 * array receives the result, or the analyzer's imageData when the constructor got null.
	 * maxPixelValue is measured over the whole array.
	 */
	private Object[] images;
	/**
	 * In this class it only selects which log text is written; the worker itself is handed to
	 * every StarRemovalInterpolater and StarReducerCollector job.
	 */
	boolean starless;
	/**
	 * Multiplier applied to each star's measured extent to get its correction radius. For example,
	 * 1.2 with an extent of 5 gives ceil(6.0) = 6, and any result below 3 is raised to 3.
	 */
	private float correctionRadius; 
	/**
	 * Halo growth factor. A radius r becomes r + haloCorrection × r × (r / largest r)², so the
	 * largest star grows by the full factor and small ones hardly at all.
	 */
	private float haloCorrection; 
	/**
	 * Passed in as a percentage; reduceStars turns it into the square of the fraction, for example
	 * 50 becomes 0.5 and then 0.25.
	 */
	float starSizePercent;
	/**
	 * Passed in as a percentage; reduceStars divides it by 100, so 80 becomes 0.8.
	 */
	float peakIntensityPercent;
	/**
	 * Set at the start of reduceStars from StatisticsUtils.maxPixelValue over the images. It is
	 * also passed to gaussianKernel and perturb.
	 */
	float maxPixelValue; // used to clamp the corrected pixels
	/**
	 * Stored from the int constructor argument; in this class it is only echoed to the console.
	 */
	float noiseKappa;
	Comparator starComparator;
	/**
	 * Emptied before each batch of StarReducerCollector jobs and read after all jobs of that batch
	 * have finished. Each entry is an Object[] of Integer x, Integer y, Integer band and Float
	 * value. The synchronized wrapper lets several threads add to it at the same time.
	 */
	List pixelUpdates = Collections.synchronizedList(new ArrayList()); 
	/**
	 * Carries results between runs in starImage, psfProfile, psfGrid, psfSamples, scoreLimit,
	 * previewList and previewImage. Each stage only rebuilds a value when it is still null.
	 * starData, width, height and label are read as inputs.
	 */
	final StarAnalyzer session;

	/**
	 * Constructor to create the Star Reducer thread.
	 * When images is null the image data of the analyzer is used.
	 */
	public StarReducerWorker(final StarAnalyzer analyzer, Object[] images, boolean starless,
			float correctionRadius, float haloCorrection, float starSize, float peakIntensity, int kappa) {
		// Images passed as null mean the analyzer's own imageData array is used, so that array is
		// changed in place.
		super();
		session = analyzer;
		// Clears the analyzer's static cellMask before any work starts.
		StarAnalyzer.cellMask = null;
		if (images == null)
			this.images = session.imageData;
		else
			this.images = images;
		this.starless = starless;
		this.correctionRadius = correctionRadius; 
		this.haloCorrection = haloCorrection; 
		this.starSizePercent = starSize;
		this.peakIntensityPercent = peakIntensity;
		// The int kappa argument is widened to float here.
		this.noiseKappa = kappa;
		status = "starting reducer/remover";
	}
	
 	public String getStatus() {
 		return status;
 	}
	
    @Override
    public void done() {
    	// get rethrows what doInBackground threw, wrapped in an ExecutionException, or a
    	// CancellationException after cancel. Each case is logged, and only an execution failure
    	// opens an error dialog.
    	try {
			get();
		} catch (InterruptedException e) {
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + "!!! CreateStarReducedImageObject was interrupted!");
		} catch (ExecutionException e) {
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + "!!! CreateStarReducedImageObject encountered an execution exception");
		    WorkerErrorDialog.showWorkerError(e, new String("CreateStarReducedImageObject"));
		} catch(CancellationException e) {
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + "!!! CreateStarReducedImageObject was cancelled!");
		}
        // Runs on every outcome and releases only this worker's reference; the array stays with
        // the caller or the analyzer.
        images = null;
    }
	
    
    /**
     * Create a star reduced or starless image from the current star list and current image. 
     * The stars are first removed and the background is reconstructed, then the stars are 
     * rebuilt in reduced form unless a starless image is requested.
     * 
     * @return the image objects with the corrected image, or null when cancelled. 
     */
	
	protected Object[] reduceStars() {
		
		// Every stage starts with a cancel check so that a cancel between stages returns null
		// before more work is done. Progress runs 1, 5, 5–10, 12–17, 25, 30–65, 70–99 and 100.
		if (this.isCancelled()) return null;
	    setProgress(1);
	    
	    // starless or not
	    if (!starless) {
	    	ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : creating star reduced image... " + System.lineSeparator() +
	    			"STAR REDUCER TOOL: " + session.label + " : correction radius     : " + correctionRadius + System.lineSeparator() +
	    			"STAR REDUCER TOOL: " + session.label + " : correct star halo     : " + haloCorrection + System.lineSeparator() +
	    			"STAR REDUCER TOOL: " + session.label + " : star size %           : " + AstroPixelProcessor.numberFormat.format(starSizePercent) + System.lineSeparator() + 
	    			"STAR REDUCER TOOL: " + session.label + " : peak intensity %      : " + AstroPixelProcessor.numberFormat.format(peakIntensityPercent) + System.lineSeparator() + 
	    			"STAR REDUCER TOOL: " + session.label + " : noise threshold Kappa : " + AstroPixelProcessor.numberFormat.format(noiseKappa));
	    }
	    else {
	    	ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : creating starless image... " + System.lineSeparator() +
	    			"STAR REDUCER TOOL: " + session.label + " : correction radius     : " + correctionRadius + System.lineSeparator() +
	    			"STAR REDUCER TOOL: " + session.label + " : correct star halo     : " + haloCorrection);
	    }
	    
	    // fix star size
	    peakIntensityPercent = peakIntensityPercent / 100.0f;
	    // Scaled first and then squared, so 50 % gives 0.5 and then 0.25.
	    starSizePercent = MathUtils.pow( ( starSizePercent / 100.0f), 2.0f);

	    // set up image
		final int numberOfBands =  ((BufferedImage) images[1]).getRaster().getNumBands();
		
	    // The comparator is built with this worker, so it can read the converted percentages
	    // above.
	    starComparator = new ObjectArrayFloatComparator(this);

	    if (this.isCancelled()) return null;
    	setProgress(5); 
	    
		// Create the starImage
		if (session.starImage == null) session.starImage = ImageOps.copyImage(((BufferedImage) images[1]), true);
		
	    // The starImage copy above is only taken when none exists. It therefore holds the pixels
	    // as they were before any removal, and the removal merge later compares the working image
	    // against it.
	    if (this.isCancelled()) return null;
		// Create the noise levels
	    
	    maxPixelValue = (float) StatisticsUtils.maxPixelValue(images);
	    
	    // Noise estimation runs once per analyzer. A MultiResolutionNoiseEstimateWorker runs on
	    // IntegrationController.executor and is polled every millisecond so that a cancel can
	    // reach it. Its 0–100 progress maps to 5–10, for example 60 gives 5 + 3 = 8.
	    if (session.psfGrid == null) {
			MultiResolutionNoiseEstimateWorker starWorker = new MultiResolutionNoiseEstimateWorker(images, null, 0, 0, 8, true);
			IntegrationController.executor.submit(starWorker);
			while (!starWorker.isDone()) {

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt is turned into a cancel, which the check just below picks up
					// and passes on to the estimator.
					this.cancel(true);
				}
				
			    if (this.isCancelled()) {
			    	starWorker.cancel(true);
			    	starWorker = null;
			        return null;
			    }

				setProgress((int) ( 5 +  0.05f * starWorker.getProgress()) );
			}

			// When get fails, the catch cancels this worker and the check before the result is
			// used returns null. noiseObjects is therefore only dereferenced after a successful
			// get.
			Object[] noiseObjects = null;
			try {
				noiseObjects = (Object[]) starWorker.get();
			} catch (InterruptedException e1) {
				this.cancel(true);
			} catch (ExecutionException e) {
			    WorkerErrorDialog.showWorkerError(e, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
	    	} catch(CancellationException  e) {
	    		this.cancel(true);
	    	}
			
			starWorker = null;
			
		    if (this.isCancelled()) return null;
			setProgress(10);
			
			// Element 0 is read as one value per band, logged as the noise level. It feeds
			// gaussianKernel for that band's psfGrid entry, and later the tolerance used when
			// merging corrections.
			session.psfProfile = (double[]) noiseObjects[0];
			session.psfGrid = new double[numberOfBands][];
			for (int r=0; r<numberOfBands; ++r)
				session.psfGrid[r] = GaussianUtil.gaussianKernel(session.psfProfile[r], maxPixelValue);

			ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : found noise levels... ");
		    status = "found noise levels";
	    }
	    
	    
	    // Create the previewList if needed
		if (session.previewList == null) session.previewList = new ArrayList();
	    
		// Filter, measure and resort the star list
		if (session.psfSamples == null) {
			
			// The filtering works on a copy, so rows zeroed below leave the analyzer's starData
			// untouched.
			session.psfSamples = MatrixOperations.copy(session.starData);
	     
		    if (this.isCancelled()) return null;
			setProgress(12); 

			// Calculate the threshold star size
			float maxStarFactor = 2.25f;
		    // A row counts only when column 5 is nonzero and the mean of columns 18 and 19 exceeds
		    // maxStarFactor (2.25). The count sizes the array that the next loop fills using the
		    // same test, so the two tests must stay identical or the array overflows or keeps zero
		    // entries.
		    int newListLength = 0;
			for (int row=0; row < session.psfSamples.length; ++row) {
				if (session.psfSamples[row][5] != 0.0f) {
					float bigAngle =0;
					float smallAngle = 0;
					// Orders the two axis columns so that bigAngle is the larger. Each later loop
					// repeats this before computing the mean size or the axis ratio.
					if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
						bigAngle = session.psfSamples[row][18];
						smallAngle = session.psfSamples[row][19];
					} else {
						bigAngle = session.psfSamples[row][19];
						smallAngle = session.psfSamples[row][18];
					}

					// Count the stars that are larger than the minimum size
					if ((smallAngle + bigAngle)/2.0f > maxStarFactor) {
						++newListLength;
					}
				}
			}

			// Collect the values of the stars that are larger than the minimum size
			int filteredLength = 0;
			float[] fWHMarray = new float[newListLength];
			for (int row=0; row<session.psfSamples.length; ++row) {
				if (session.psfSamples[row][5] != 0.0f) {
					float bigAngle =0;
					float smallAngle = 0;
					if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
						bigAngle = session.psfSamples[row][18];
						smallAngle = session.psfSamples[row][19];
					} else {
						bigAngle = session.psfSamples[row][19];
						smallAngle = session.psfSamples[row][18];
					}
					if ((smallAngle + bigAngle)/2.0f > maxStarFactor) {
						fWHMarray[filteredLength] = session.psfSamples[row][7];
						++filteredLength;
					}
				}
			}

			// Column 7 statistics of those rows: the median plus 3 standard deviations about the
			// median, and plus 2. For example, a median of 4.0 and a deviation of 0.5 give 5.5 and
			// 5.0. Both bounds are computed once and are not updated while the filters below
			// remove rows.
			float averageFWHM = StatisticsUtils.median(fWHMarray, true);
			float sigmaFWHM = StatisticsUtils.standardDeviation(fWHMarray, averageFWHM, true);
			float fWHMThresholdMax = averageFWHM + 3.0f * sigmaFWHM;
			float fWHMThresholdStrict = averageFWHM + 2.0f * sigmaFWHM;

			// Now apply the new criteria.
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : filtering detected stars to reject possible false detections...");
			
			// Runs up to five rounds. Each round applies five filters, and each filter makes five
			// clipping passes; a round that rejects nothing ends the loop early. Each pass counts,
			// collects and rejects in the same row order with the same test, so smallStar indexes
			// the metric of the current row. Changing one of these three tests without the others
			// misaligns them.
			int totalRemovedLoop = 0;
			int removedStars;
			for (int outerLoop = 0; outerLoop < 5; ++outerLoop) {
				removedStars = 0;
				int removeStars1 = 0;
				for (int sigmaLoop = 0; sigmaLoop < 5; ++sigmaLoop) {
					newListLength = 0;
					for (int row=0; row < session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							if ((smallAngle + bigAngle)/2.0f > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdMax) {
								++newListLength;
							}
						}
					}

					// Now select valid stars, using the new criteria.
					int smallStar = 0;
					float[] sigmaRatioOuterRegion = new float[newListLength];
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;
							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdMax) {
								sigmaRatioOuterRegion[smallStar] = fWHM;
								++smallStar;
							}
						}
					}

					// Find sigma on the outer region
					float medianOuterRegion = StatisticsUtils.median(sigmaRatioOuterRegion, true);
					// Filter 1's metric is the mean size. A row is rejected when it lies above
					// median + 3 × lower semideviation, for example a median of 3.0 and a
					// semideviation of 0.4 give a cutoff of 4.2. The statistics are recomputed on
					// each pass, so the cutoff tightens as rows drop out.
					float sigmaOuterRegion = StatisticsUtils.lowerSemiDeviation(sigmaRatioOuterRegion, medianOuterRegion, true);

					//Now remove stars that do not match this
					smallStar = 0;
					removedStars = 0;
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {                          // Stars only
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;

							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdMax) {
								// Reject stars that are too big
								if (sigmaRatioOuterRegion[smallStar] > (medianOuterRegion + 3.0f * sigmaOuterRegion)) { 
				    				// Rejection zeroes columns 3, 4, 5, 6, 7, 16, 17, 18 and 19. A
				    				// zero in column 5 is what every loop tests, so the row drops
				    				// out of all later counts, yet it stays in the table with its
				    				// coordinates in columns 1 and 2.
				    				session.psfSamples[row][3] = 0.0f;
				    				session.psfSamples[row][4] = 0.0f;
				    				session.psfSamples[row][6] = 0.0f;
				    				session.psfSamples[row][7] = 0.0f;
				    				session.psfSamples[row][16] = 0.0f;
				    				session.psfSamples[row][17] = 0.0f;
				    				session.psfSamples[row][5] = 0.0f;
				    				session.psfSamples[row][18] = 0.0f;
				    				session.psfSamples[row][19] = 0.0f;
				    				++removedStars;
								}
								++smallStar;
							}
						}
					}
					sigmaRatioOuterRegion = null;
					removeStars1 = removeStars1 + removedStars;
				} // end 5 sigma filter for size step

				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : filter 1 - reject very big stars with low peaks rejected " + removeStars1 + " stars.");
				
				int removeStars2 = 0;
				for (int sigmaLoop = 0; sigmaLoop < 5; ++sigmaLoop) {

					newListLength = 0;
					for (int row=0; row < session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							if ((smallAngle + bigAngle)/2.0f > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdMax) {
								++newListLength;
							}
						}
					}

					// Now select valid stars, using the new criteria.
					int smallStar = 0;
					float[] sigmaOuterRegion = new float[newListLength];
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;

							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdMax) {
								// Filter 2's metric is the ratio of the larger axis to the
								// smaller, which is always at least 1. For example, 4.0 and 2.0
								// give 2.0, and the cutoff uses median + 3 × lower semideviation
								// as in filter 1.
								sigmaOuterRegion[smallStar] = bigAngle/smallAngle; 
								++smallStar;
							}
						}
					}

					// Find sigma on the outer region
					float meanOuterRegion = StatisticsUtils.median(sigmaOuterRegion, true);
					float sigmaOuterRegion1 = StatisticsUtils.lowerSemiDeviation(sigmaOuterRegion, meanOuterRegion, true);

					//Now remove stars that do not match this
					smallStar = 0;
					removedStars = 0;
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;
							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdMax) {
								// now remove all stars with this condition
								if (sigmaOuterRegion[smallStar] > (meanOuterRegion + 3.0f * sigmaOuterRegion1)) { 
				    				session.psfSamples[row][3] = 0.0f;
				    				session.psfSamples[row][4] = 0.0f;
				    				session.psfSamples[row][6] = 0.0f;
				    				session.psfSamples[row][7] = 0.0f;
				    				session.psfSamples[row][16] = 0.0f;
				    				session.psfSamples[row][17] = 0.0f;
				    				session.psfSamples[row][5] = 0.0f;
				    				session.psfSamples[row][18] = 0.0f;
				    				session.psfSamples[row][19] = 0.0f;
				    				++removedStars;
								}
								++smallStar;
							}
						}
					}
					removeStars2 = removeStars2 + removedStars;

					sigmaOuterRegion = null;
				}
				
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : filter 2 - reject elliptical stars with low peaks rejected " + removeStars2 + " stars.");

				int removeStars3 = 0;
				for (int sigmaLoop = 0; sigmaLoop < 5; ++sigmaLoop) {
					newListLength = 0;
					for (int row=0; row < session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							// Filters 3 to 5 use the stricter column 7 bound (median + 2
							// deviations) for selection. They reject on the low side, below median
							// − 2 × upper semideviation.
							if ((smallAngle + bigAngle)/2.0f > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								++newListLength;
							}
						}
					}

					// Now select valid stars, using the new criteria.
					int smallStar = 0;                     
					float[] sigmaOuterRegion = new float[newListLength];
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;
							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								// Metric: column 5 divided by the squared mean size, then divided
								// by twice column 7. For example, 900 / (3 × 3) / (2 × 50) = 1.0.
								sigmaOuterRegion[smallStar] = (session.psfSamples[row][5]/(fWHM * fWHM))/(2.0f * session.psfSamples[row][7]); // store new parameter 
								++smallStar;
							}
						}
					}

					// Find sigma on the outer region
					float meanOuterRegion = StatisticsUtils.median(sigmaOuterRegion, true);
					float sigmaOuterRegion1 = StatisticsUtils.upperSemiDeviation(sigmaOuterRegion, meanOuterRegion, true);

					//Now remove stars that do not match this
					smallStar = 0;
					removedStars = 0;
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {                          // Stars only
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;

							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								// For example, a median of 1.0 and an upper semideviation of 0.2
								// reject every selected row whose metric is below 0.6.
								if (sigmaOuterRegion[smallStar] < (meanOuterRegion - 2.0f * sigmaOuterRegion1)) {
				    				session.psfSamples[row][3] = 0.0f;
				    				session.psfSamples[row][4] = 0.0f;
				    				session.psfSamples[row][6] = 0.0f;
				    				session.psfSamples[row][7] = 0.0f;
				    				session.psfSamples[row][16] = 0.0f;
				    				session.psfSamples[row][17] = 0.0f;
				    				session.psfSamples[row][5] = 0.0f;
				    				session.psfSamples[row][18] = 0.0f;
				    				session.psfSamples[row][19] = 0.0f;
				    				++removedStars;
								}
								++smallStar;
							}
						}
					}
					removeStars3 = removeStars3 + removedStars;

					sigmaOuterRegion = null;
				}
				
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : filter 3 - reject Lum/FWHM^2/peak with lower than median peaks rejected " + removeStars3 + " stars.");
				int removeStars4 = 0;
				for (int sigmaLoop = 0; sigmaLoop < 5; ++sigmaLoop) {
					newListLength = 0;
					for (int row=0; row < session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							if ((smallAngle + bigAngle)/2.0f > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								++newListLength;
							}
						}
					}

					// Now select valid stars, using the new criteria.
					int smallStar = 0;                     
					float[] sigmaOuterRegion = new float[newListLength];
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;
							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								// Metric: column 7 divided by the mean size, for example 50 / 2.5
								// = 20.
								sigmaOuterRegion[smallStar] = session.psfSamples[row][7]/fWHM; // store new parameter 
								++smallStar;
							}
						}
					}

					// Find sigma on the outer region
					float meanOuterRegion = StatisticsUtils.median(sigmaOuterRegion, true);
					float sigmaOuterRegion1 = StatisticsUtils.upperSemiDeviation(sigmaOuterRegion, meanOuterRegion, true);

					//Now remove stars that do not match this
					smallStar = 0;
					removedStars = 0;
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {                          // Stars only
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;

							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								if (sigmaOuterRegion[smallStar] < (meanOuterRegion - 2.0f * sigmaOuterRegion1)) {
				    				session.psfSamples[row][3] = 0.0f;
				    				session.psfSamples[row][4] = 0.0f;
				    				session.psfSamples[row][6] = 0.0f;
				    				session.psfSamples[row][7] = 0.0f;
				    				session.psfSamples[row][16] = 0.0f;
				    				session.psfSamples[row][17] = 0.0f;
				    				session.psfSamples[row][5] = 0.0f;
				    				session.psfSamples[row][18] = 0.0f;
				    				session.psfSamples[row][19] = 0.0f;
				    				++removedStars;
								}
								++smallStar;
							}
						}
					}
					removeStars4 = removeStars4 + removedStars;

					sigmaOuterRegion = null;
				}
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : filter 4 - reject Peak/FWHM with lower than median peaks rejected " + removeStars4 + " stars.");
				
				int removeStars5 = 0;
				for (int sigmaLoop = 0; sigmaLoop < 5; ++sigmaLoop) {
					newListLength = 0;
					for (int row=0; row < session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							if ((smallAngle + bigAngle)/2.0f > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								++newListLength;
							}
						}
					}

					// Now select valid stars, using the new criteria.
					int smallStar = 0;                     
					float[] sigmaOuterRegion = new float[newListLength];
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;
							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								// Metric: column 5 divided by the squared mean size, for example
								// 900 / 9 = 100.
								sigmaOuterRegion[smallStar] = session.psfSamples[row][5]/(fWHM * fWHM); // store new parameter 
								++smallStar;
							}
						}
					}

					// Find sigma on the outer region
					float meanOuterRegion = StatisticsUtils.median(sigmaOuterRegion, true);
					float sigmaOuterRegion1 = StatisticsUtils.upperSemiDeviation(sigmaOuterRegion, meanOuterRegion, true);

					//Now remove stars that do not match this
					smallStar = 0;
					removedStars = 0;
					for (int row=0; row<session.psfSamples.length; ++row) {
						if (session.psfSamples[row][5] != 0.0f) {                          // Stars only
							float bigAngle =0;
							float smallAngle = 0;
							if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
								bigAngle = session.psfSamples[row][18];
								smallAngle = session.psfSamples[row][19];
							} else {
								bigAngle = session.psfSamples[row][19];
								smallAngle = session.psfSamples[row][18];
							}
							float fWHM = (bigAngle + smallAngle)/2.0f;

							if (fWHM > maxStarFactor && session.psfSamples[row][7] < fWHMThresholdStrict) {
								if (sigmaOuterRegion[smallStar] < (meanOuterRegion - 2.0f * sigmaOuterRegion1)) {
				    				session.psfSamples[row][3] = 0.0f;
				    				session.psfSamples[row][4] = 0.0f;
				    				session.psfSamples[row][6] = 0.0f;
				    				session.psfSamples[row][7] = 0.0f;
				    				session.psfSamples[row][16] = 0.0f;
				    				session.psfSamples[row][17] = 0.0f;
				    				session.psfSamples[row][5] = 0.0f;
				    				session.psfSamples[row][18] = 0.0f;
				    				session.psfSamples[row][19] = 0.0f;
				    				++removedStars;
								}
								++smallStar;
							}
						}
					}
					removeStars5 = removeStars5 + removedStars;

					sigmaOuterRegion = null;

				}

				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : filter 5 - reject Lum/FWHM^2 with lower than median peaks rejected " + removeStars5 + " stars." + System.lineSeparator() + 
						"STAR REDUCER TOOL: " + session.label + " : filter iteration " + (outerLoop+1) + " rejected " + (removeStars1+removeStars2+removeStars3+removeStars4+removeStars5) + " stars.");
				
				// Rounds 1 to 5 move progress from 13 to 17.
				setProgress(12 + (outerLoop + 1));
				
				if ((removeStars1+removeStars2+removeStars3+removeStars4+removeStars5) == 0) {
					break;
				} else totalRemovedLoop = totalRemovedLoop + removeStars1+removeStars2+removeStars3+removeStars4+removeStars5;
	    	}
			// The total counts only zeroed rows, while psfSamples.length still includes them.
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : star filter rejected " + totalRemovedLoop + " star detections of a total of " + session.psfSamples.length + " stars.");
			status = "filtered stars...";
		
			if (this.isCancelled()) return null;
			setProgress(17); 

			// Used twice in the radius search: as the multiple of the mean size that decides
			// whether to walk, and as the multiple of column 8 added to column 6 to form the
			// brightness bound.
			float neighbourCheck = 3.0f;
			// Starts at 0 and becomes the largest correction radius over all rows, which is raised
			// again after the halo step.
			session.scoreLimit = 0; // maximal correction size
			int maskLimit = 1;
			int[] indexValues = new int[4]; // used to find the correction
			
	        // in the first part we find the correction radius for each star by walking outwards
			// from its center in four directions, in all bands at the same time,
	        // and store it in column 30 of the star list
			
			int row = 0;
	        // Every row gets a radius, including rows zeroed by the filters. Their mean size is 0,
	        // so no walk is made and the radius becomes ceil(correctionRadius × 3), at least 3.
	        for (row = 0; row < session.psfSamples.length; row ++) {
	        	
	        	// Abort the test
				if (this.isCancelled()) return null;
		        
				// set the center of the star
				float cX = session.psfSamples[row][1];
				float cY = session.psfSamples[row][2];
				 
				// find the size of the star
				float bigAngle = 0;
				float smallAngle = 0;
				if (session.psfSamples[row][18] >= session.psfSamples[row][19]) {
					bigAngle = session.psfSamples[row][18];
					smallAngle = session.psfSamples[row][19];
				} 
				else {
					bigAngle = session.psfSamples[row][19];
					smallAngle = session.psfSamples[row][18];
				}		
				// This value only gates the walk below. Any row with a mean size above 0 yields at
				// least 3, for example a mean of 2.5 gives ceil 3 and then 9. The walk result then
				// replaces it.
				float starSize =  (float) Math.ceil( neighbourCheck * Math.ceil((bigAngle + smallAngle)/2.0f));   
				float hold = starSize;
				if (starSize < 3) starSize = 3;

				// here we find out where the maximum correction we need to apply
				if (hold >= 3) {
					// Leftward walk using pixel values summed over all bands. It steps while the
					// next pixel is darker than the current one or brighter than column 6 + 3 ×
					// column 8. It stops at the first pixel that is neither, or once x − samePixel
					// reaches 0, so samePixel ends as the number of steps plus 1.
					int xPosCorrect = Math.round(cX);
					int yPosCorrect = Math.round(cY);
					int samePixel = 1;
					boolean notFound = true;
					while (notFound == true) {
						float normalizerNow = 0; 
						for (int r = 0; r < numberOfBands; r++) {
							normalizerNow = normalizerNow + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect-(samePixel-1), yPosCorrect, r);
						}

						float normalizerXminus = 0; 
						if ((xPosCorrect-samePixel) > 0) {
							for (int r = 0; r < numberOfBands; r++) {
								normalizerXminus = normalizerXminus + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect-samePixel, yPosCorrect, r);
							}
							if (normalizerXminus < normalizerNow || normalizerXminus > (session.psfSamples[row][6] + (neighbourCheck * session.psfSamples[row][8]))) ++samePixel;
							else notFound = false;
						} 
						else notFound = false;
					}

					// Same rule walking right, bounded by width − 1. The two walks that follow go
					// up and down, bounded by 0 and height − 1.
					int samePixel1 = 1;
					boolean notFound1 = true;
					while (notFound1 == true) {
						float normalizerNow = 0; 
						for (int r = 0; r < numberOfBands; r++) {
							normalizerNow = normalizerNow + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect+(samePixel1-1), yPosCorrect, r);
						}

						float normalizerXplus = 0; 
						if ((xPosCorrect+samePixel1) < (session.width-1)) {
							for (int r = 0; r < numberOfBands; r++) {
								normalizerXplus = normalizerXplus + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect+samePixel1, yPosCorrect, r);
							}
							if (normalizerXplus < normalizerNow || normalizerXplus > (session.psfSamples[row][6] + (neighbourCheck * session.psfSamples[row][8])))  ++samePixel1;
							else notFound1 = false;
						} 
						else notFound1 = false;
					}

					int samePixel2 = 1;
					boolean notFound2 = true;
					while (notFound2 == true) {
						float normalizerNow = 0; 
						for (int r = 0; r < numberOfBands; r++) {
							normalizerNow = normalizerNow + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect, yPosCorrect - (samePixel2-1), r);
						}

						float normalizerYminus = 0; 
						if ((yPosCorrect-samePixel2) > 0) {
							for (int r = 0; r < numberOfBands; r++) {
								normalizerYminus = normalizerYminus + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect, yPosCorrect - samePixel2, r);
							}
							if (normalizerYminus < normalizerNow || normalizerYminus > (session.psfSamples[row][6] + (neighbourCheck * session.psfSamples[row][8])))  ++samePixel2;
							else notFound2 = false;
						} 
						else notFound2 = false;
					}

					int samePixel3 = 1;
					boolean notFound3 = true;
					while (notFound3 == true) {
						float normalizerNow = 0; 
						for (int r = 0; r < numberOfBands; r++) {
							normalizerNow = normalizerNow + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect, yPosCorrect + (samePixel3-1), r);
						}

						float normalizerYplus = 0; 
						if ((yPosCorrect+samePixel3) < (session.height-1)) {
							for (int r = 0; r < numberOfBands; r++) {
								normalizerYplus = normalizerYplus + ((BufferedImage) images[1]).getRaster().getSampleFloat(xPosCorrect, yPosCorrect + samePixel3, r);
							}
							if (normalizerYplus < normalizerNow || normalizerYplus > (session.psfSamples[row][6] + (neighbourCheck * session.psfSamples[row][8])))  ++samePixel3;
							else notFound3 = false;
						} 
						else notFound3 = false;
					}

					indexValues[0] = samePixel;
					indexValues[1] = samePixel1;
					indexValues[2] = samePixel2;
					indexValues[3] = samePixel3;
					// Takes the second-smallest of the four walk lengths. For example, 5, 7, 4 and
					// 9 sort to 4, 5, 7, 9 and give 5, so the two longest walks never set the
					// radius.
					Arrays.sort(indexValues);

					starSize = indexValues[1];

				}  

				// assign the correction
				float correctionSize = (int) Math.ceil(correctionRadius * starSize);
				if (correctionSize < 3) correctionSize = 3;

				if (correctionSize > session.scoreLimit) session.scoreLimit = correctionSize;
				session.psfSamples[row][30] = correctionSize;

			} // end loop stars
			
	        
            // in the second part we add the correction for the halo of the stars
			float haloLimit = session.scoreLimit; // largest radius before any halo is added
	        
			if (this.isCancelled()) return null;
			setProgress(25); 

			for (row = 0; row < session.psfSamples.length; row ++) {
	        	
	        	// Abort the test
				if (this.isCancelled()) return null;
				
				if (session.psfSamples[row][30] == 0.0f) continue; // skip stars without a correction
				
		        // Every radius is at most haloLimit, so the squared ratio lies between 0 and 1.
		        // With a haloLimit of 12, a haloCorrection of 1 and a radius of 6, the new radius
		        // is 6 + 6 × 0.25 = 7.5.
		        session.psfSamples[row][30] = session.psfSamples[row][30] + (haloCorrection * session.psfSamples[row][30] * MathUtils.pow(((session.psfSamples[row][30])/haloLimit), 2.0f)); 

		        // limit the correction to 100
		        if (session.psfSamples[row][30] > 100) session.psfSamples[row][30] = 100;
		        // scoreLimit rises to the ceiling of the largest radius after the halo step, so it
		        // bounds every column 30 value. It sets the cell size below and is passed to every
		        // collector.
		        if (session.psfSamples[row][30] > session.scoreLimit) session.scoreLimit = (int) Math.ceil(session.psfSamples[row][30]);
		        
	        } // end loop stars
			
			status = "found star radii";
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : analysed the individual star radii.." + System.lineSeparator() +
					"STAR REDUCER TOOL: " + session.label + " : starting with star removal and bacgkround reconstruction...");
			
			// we reorder the star list in such a manner 
			// that stars that do not overlap in their segments are clustered together.  
			
			for (row = 0; row < session.psfSamples.length; row ++) {
				// Grid cell of each star, in cells of 2 × scoreLimit. For example, x = 250 with a
				// scoreLimit of 20 gives floor(250 / 40) = 6. Writing columns 31 and 32 requires
				// every row to have at least 33 columns.
				session.psfSamples[row][31] = (float) Math.floor(session.psfSamples[row][1] / (2.0f * session.scoreLimit));
				session.psfSamples[row][32] = (float) Math.floor(session.psfSamples[row][2] / (2.0f * session.scoreLimit));
			}

			// Sorts with a PixelComparator built on this worker; that order is the starting point
			// for the grouping passes.
			Arrays.sort(session.psfSamples, new PixelComparator(this));
			
			float[] keepOldIndex = null;
			ArrayList newRoundList = new ArrayList();
			for (row = 0; row < session.psfSamples.length; row++) { 
				
				// abort test
				if (this.isCancelled()) return null;
				
				// newRoundList holds the same row arrays as psfSamples, not copies, so the
				// grouping only reorders references.
				newRoundList.add(session.psfSamples[row]);
				keepOldIndex = null;
			}
			
			// Each pass scans the remaining rows. It takes a row when its cell x differs from the
			// last taken cell x, or, if x matches, when its cell y differs from the last taken y.
			// The last-taken values start at 0 and carry over between passes. After a removal at
			// inner the loop still advances, so the row that slides into that slot is only
			// examined in a later pass.
			ArrayList newShuffledRoundList = new ArrayList();
			float segment_x_old = 0.0f;
			float segment_y_old = 0.0f;
			int sortCount = 0;
			int sizeOld = 0;
			mainLoop: while (newRoundList.size() > 0) {
				Integer frequencyCounter = 0;
				for (int inner = 0; inner < newRoundList.size(); inner ++) {
					float[] pixels = (float[]) newRoundList.get(inner);
					float segment_x_new = pixels[31];
					float segment_y_new = pixels[32];
					if (segment_x_new > segment_x_old || segment_x_new < segment_x_old) {
						newShuffledRoundList.add(pixels);
						frequencyCounter = frequencyCounter + 1;
						segment_x_old = segment_x_new;
						newRoundList.remove(inner);
					} 
					else if (segment_y_new > segment_y_old || segment_y_new < segment_y_old) {
						newShuffledRoundList.add(pixels);
						frequencyCounter = frequencyCounter + 1;
						segment_y_old = segment_y_new;
						newRoundList.remove(inner);
					}
					pixels = null;
				}
				// Each previewList entry is the size of one group. The removal stage runs one
				// group's jobs together, taking rows from psfSamples in this same order.
				session.previewList.add(frequencyCounter);
				
				int sizeNew = newRoundList.size();
				// A pass that takes nothing ends the grouping, and the remaining rows are appended
				// as groups of one. The first pass compares against 0, so it can never trigger
				// this.
				if (sizeNew != sizeOld) sizeOld = sizeNew;
				else {
					// no progress anymore, add the remaining stars one by one
					float[] pixels = null;
					for (int incomplete = 0; incomplete < newRoundList.size(); incomplete ++) {
						newShuffledRoundList.add((float[]) newRoundList.get(incomplete));
						pixels = null;
						session.previewList.add(Integer.valueOf(1));
					}
					break mainLoop;
				}
			}
			
			keepOldIndex = null;
			session.psfSamples = null;
			// The preallocated rows are replaced by the list's arrays, so the table now holds the
			// same row objects in grouped order.
			session.psfSamples = new float[newShuffledRoundList.size()][33];
			for (row = 0; row < newShuffledRoundList.size(); row = row + 1) { 
		        float[] pixels = (float[]) newShuffledRoundList.get(row);
		 		session.psfSamples[row] = pixels;
				pixels = null;
			}
			newShuffledRoundList = null;
			
			ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : resorted the star list to prevent overlapping corrections in the star population...");
			status = "resorted star list";
		}
		
		if (this.isCancelled()) return null;
		setProgress(30); 
		
	    // Removal only runs when no preview is cached; otherwise the branch at the end copies the
	    // cached preview in.
	    if (session.previewImage == null) {
	        
	        int starsDoneInter = 0;
		    int positionInter = 1;   
	        int stepStarRemove = 0;
		    // starsDoneInter advances by each group's size, so a group starts at the row just
		    // after the previous groups, for example groups of 3, 2 and 4 start at rows 0, 3 and
		    // 5.
		    for(int row=0; row<session.previewList.size(); row = row +1) {
	        
		        // correct the next number of stars from the list
		        int stepFreq = (Integer) session.previewList.get(row);
		        StarRemovalInterpolater[] starRemovalJobs = new StarRemovalInterpolater[stepFreq];
		        for(int removeLoop=0; removeLoop<stepFreq; removeLoop = removeLoop +1) {
	        	
		        	// Skips indexes past the table's end, so a group count larger than the rows
		        	// left does not read outside the array.
		        	if ((starsDoneInter + removeLoop) >= session.psfSamples.length) continue; // Clean outside the array
		        
		        	boolean spaceRequired = true;
		        
			        if (this.isCancelled()) return null;
				
			        float centerHor = session.psfSamples[starsDoneInter + removeLoop][1];
			        float centerVer = session.psfSamples[starsDoneInter + removeLoop][2];
					
			        float starSize = session.psfSamples[starsDoneInter + removeLoop][30];
			        int correctionLeft = (int) Math.floor(centerHor-starSize);
			        int correctionUp = (int) Math.floor(centerVer-starSize);
			        int correctionRight = (int) Math.ceil(centerHor+starSize);
			        int correctionDown = (int) Math.ceil(centerVer+starSize);
					
		        	// Shrink the correction until it stays away from the image edges
		        	while (spaceRequired == true) {
		        		boolean starEdgeClose = false;
				        if (correctionLeft < 4) starEdgeClose = true;
				        if (correctionUp < 4) starEdgeClose = true;
				        if (correctionRight > (session.width-1-4)) starEdgeClose = true;
				        if (correctionDown > (session.height-1-4)) starEdgeClose = true;
				        if (starEdgeClose == true) {
				        	session.psfSamples[starsDoneInter + removeLoop][30] = session.psfSamples[starsDoneInter + removeLoop][30] - 1; // remove correction
					        starSize = session.psfSamples[starsDoneInter + removeLoop][30];      // reset star size and boundaries
					        correctionLeft = (int) Math.floor(centerHor-starSize);
					        correctionUp = (int) Math.floor(centerVer-starSize);
					        correctionRight = (int) Math.ceil(centerHor+starSize);
					        correctionDown = (int) Math.ceil(centerVer+starSize);
					        spaceRequired = true;             // repeat test
				        } 
				        else spaceRequired = false;
		        	}
		        	
		        	// create the image segment and the star mask with an edge around the correction
		        	int edgeSize = 4;     // for edge of 4
		        	// The segment covers the box plus a ring of edgeSize on each side, for example
		        	// left 20 and right 32 give 12 + 8 = 20 columns. Pixel (correctX, correctY)
		        	// sits at [correctY − up + 4][correctX − left + 4], and the merge below relies
		        	// on this offset.
		        	int matrixWidth = ((correctionRight - correctionLeft) + (2 * edgeSize));
		        	int matrixHeight = ((correctionDown - correctionUp) + (2 * edgeSize));
		        	float[][][] imageSegmentInter = new float[numberOfBands][matrixHeight][matrixWidth];    // Reserve buffer for fast access
		        	byte[][] starMask = new byte[matrixHeight][matrixWidth];
					for (int band = 0; band < numberOfBands; band++) {
						for(int correctY=correctionUp; correctY<correctionDown; correctY = correctY +1) {
							float yPlane = centerVer-(float) correctY;
							for(int correctX=correctionLeft; correctX<correctionRight; correctX = correctX +1) {
								float xPlane = centerHor-(float) correctX;
								float radius = (float) Math.sqrt(xPlane * xPlane + yPlane * yPlane);
								// The mask covers pixels within radius + 1 of the center. It is
								// rebuilt for every band with the same result.
								if (radius < (session.psfSamples[starsDoneInter + removeLoop][30] + 1)) {
									// mark the pixel as part of the star
									starMask[correctY-correctionUp+edgeSize][correctX-correctionLeft+edgeSize] = (byte) 1;
								}
							}
						}
						
	        			// add the edge
						for(int correctY=correctionUp-edgeSize; correctY<correctionDown+edgeSize; correctY = correctY +1) {
							for(int correctX=correctionLeft-edgeSize; correctX<correctionRight+edgeSize; correctX = correctX +1) {
								// Masked pixels are zeroed and all others are copied from the
								// working image, including the ring. The shrink loop keeps these
								// reads at least 0 and inside the raster.
								if (starMask[correctY-correctionUp+edgeSize][correctX-correctionLeft+edgeSize] == 1) {
									// empty value; we have to keep the same index in the imageSegment but not use it.
									imageSegmentInter[band][correctY-correctionUp+edgeSize][correctX-correctionLeft+edgeSize] = 0.0f;
								}
								else imageSegmentInter[band][correctY-correctionUp+edgeSize][correctX-correctionLeft+edgeSize] = ((BufferedImage) images[1]).getRaster().getSampleFloat(correctX, correctY, band);
							}
						}
					} 
					
			        // send it off to the executor
					starRemovalJobs[removeLoop] = new StarRemovalInterpolater(this, correctionLeft, correctionRight, correctionUp, correctionDown, imageSegmentInter, starMask, session.psfSamples[starsDoneInter + removeLoop][6], session.psfSamples[starsDoneInter + removeLoop][8]);
					// All jobs of one group go to AstroPixelProcessor.executorA before any is
					// awaited. Each job gets columns 6 and 8 of its row.
					AstroPixelProcessor.executorA.submit(starRemovalJobs[removeLoop]);
	        	} 
		        
		        for(int removeLoop=0; removeLoop<stepFreq; removeLoop = removeLoop +1) {
		        
		        	if ((starsDoneInter + removeLoop) >= session.psfSamples.length) continue; // Stop the loop as finished with the stars
		        
		    	    // Polls each job in submission order. On interrupt it cancels the group's
		    	    // unfinished jobs and returns null.
		    	    while(!starRemovalJobs[removeLoop].isDone()) {
		    	    	try {
		    	    		Thread.sleep(1);
		    	    	} catch (InterruptedException e) {
					        if (starRemovalJobs != null) {
				        		for (int abort = 0; abort < starRemovalJobs.length; abort ++) {
				        			if (starRemovalJobs[abort] != null) {
				        				if (!starRemovalJobs[abort].isDone()) starRemovalJobs[abort].cancel(true);
				        				starRemovalJobs[abort] = null;
				        			}
				    	        }
					        	starRemovalJobs = null;
					        }
					        return null;
			    	    }
					
		    	    	// Maps the rows handled onto progress 30 to 65; for example, half the
		    	    	// table gives 30 + 17 = 47.
		    	    	setProgress((int) (30 + 35 * ((double) (starsDoneInter + removeLoop) / session.psfSamples.length)));
			    	    status = "interpolation " + (int) (100 * ((double) (starsDoneInter + removeLoop + 1) / session.psfSamples.length)) + " %";
		    	    }
	    	    	
		        	// here we update the image with all the multithreaded corrected data,
		    	    try {
		    	   
		    	    	// get all the data returned and store correctly in the image.
				        Object[] starCorrections = (Object[]) starRemovalJobs[removeLoop].get();
				        // The result holds the four box bounds as Integers, then the segment and
				        // the mask. The segment values at masked positions are the background
				        // estimates used below.
				        int correctionLeft = (Integer) starCorrections[0];
				        int correctionRight = (Integer) starCorrections[1];
				        int correctionUp = (Integer) starCorrections[2];
				        int correctionDown = (Integer) starCorrections[3];
				        float[][][] imageSegmentInter = (float[][][]) starCorrections[4];
				        byte[][] starMask = (byte[][]) starCorrections[5];
	    	    	
						// set the corrected pixel values in the working image
					    for(int correctY=correctionUp; correctY<correctionDown; correctY = correctY +1) {
						    for(int correctX=correctionLeft; correctX<correctionRight; correctX = correctX +1) {
						    	if (starMask[correctY-correctionUp+4][correctX-correctionLeft+4] == 1) {
							        for (int band = 0; band < numberOfBands; band++) {
							        	float starValue = session.starImage.getRaster().getSampleFloat(correctX, correctY, band);
							        	float currentValue = ((BufferedImage) images[1]).getRaster().getSampleFloat(correctX, correctY, band);
							        	float background = imageSegmentInter[band][correctY-correctionUp+4][correctX-correctionLeft+4];
							        	float correctR;
							        	// A pixel that still equals starImage takes the
							        	// background. A pixel changed by an earlier overlapping
							        	// job is merged instead: more than 2 noise levels above
							        	// background gives background, and more than 2 below keeps
							        	// the current value. Otherwise the average of background,
							        	// half the deviation and the current value goes through
							        	// perturb. For example, with noise 10, background 100 and
							        	// current 112, the deviation is 1.2 and (100 + 6 + 112) /
							        	// 2 = 109.
							        	if (currentValue != starValue) {
							        		if (currentValue > background) {
							        			if (currentValue > background + 2.0 * session.psfProfile[band]) correctR = background;
							        			else {
							        				float deviation = (currentValue - background) / (float) session.psfProfile[band];
							        				correctR = GaussianUtil.perturb((background + 0.5f * deviation * (float) session.psfProfile[band] + currentValue) / 2.0f, session.psfGrid[band], maxPixelValue, 0.0f);
							        			}
							        		}
							        		else if (background > currentValue + 2.0 * session.psfProfile[band]) correctR = currentValue;
							        		else {
							        			float deviation = (background - currentValue) / (float) session.psfProfile[band];
							        			correctR = GaussianUtil.perturb((background + 0.5f * deviation * (float) session.psfProfile[band] + currentValue) / 2.0f, session.psfGrid[band], maxPixelValue, 0.0f);
							        		}
							        	}
							        	else correctR = background;
								    	((BufferedImage) images[1]).getRaster().setSample(correctX, correctY, band, correctR);
							        } 
						        } 
					        }
				        }		        
					        
				        // Now clean up
					    starRemovalJobs[removeLoop] = null;
				        imageSegmentInter = null;
				        starCorrections = null;
				        starMask = null;
		    	    } catch (InterruptedException e) {
		    	    	// Any failure getting a result cancels the whole worker, and the check
		    	    	// that follows returns null.
		    	    	cancel(true);          // set task to be cancelled
		    	    } catch (ExecutionException e) {
						cancel(true);          // set task to be cancelled
		    	    } catch(CancellationException e) {
						cancel(true);          // set task to be cancelled
		    	    }
	    	    	
				    // Abort the test
					if (this.isCancelled()) {      
				        if (starRemovalJobs != null) {
			        		for (int abort = 0; abort < starRemovalJobs.length; abort ++) {			        			
			        			if (starRemovalJobs[abort] != null) {
			        				if (!starRemovalJobs[abort].isDone()) starRemovalJobs[abort].cancel(true);
					        		starRemovalJobs[abort] = null;
			        			}
			    	        }
				        	starRemovalJobs = null;
				        }
				        return null;
					}
		        }

		        // Start new round with next stars
		        if (starRemovalJobs != null) {
	        		// Clears the finished group's job references before the next group starts.
	        		for (int abort = 0; abort < starRemovalJobs.length; abort ++) {
	        			if (starRemovalJobs[abort] != null) {
	        				if (!starRemovalJobs[abort].isDone()) starRemovalJobs[abort].cancel(true);
	        				starRemovalJobs[abort] = null;
	        			}
	    	        }
		        	starRemovalJobs = null;
		        }
		        starsDoneInter = starsDoneInter + stepFreq;
		    }
	    
		    // Abort the test
			if (this.isCancelled()) return null;
			setProgress(65); 
			
			if (starless) {
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : finished star removal and bacgkround reconstruction..." + System.lineSeparator() + 
						"STAR REDUCER TOOL: " + session.label + " : constructing the starless image now...");
			}
			else {
				ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : finished star removal and bacgkround reconstruction..." + System.lineSeparator() + 
					"STAR REDUCER TOOL: " + session.label + " : starting with reconstructing reduced stars...");
			}
			
			// preview is constructed so now save it
			session.previewImage = ImageOps.copyImage(((BufferedImage) images[1]), true); // Save for reuse later, if needed
		} 
	    else {     // Preview was already there so we need to set the working image 
	    	// A cached preview means element 1 is replaced by a fresh copy, so the reduction
	    	// always starts from the starless background and previewImage itself is never written.
	    	images[1] = null;
	    	images[1] = ImageOps.copyImage(session.previewImage, true);
	    }

	    if (this.isCancelled()) return null;
		setProgress(70); 

	    // now we are going to reduce or remove the stars 
	    
	    int starLoopSize = 1000;	    
		// Reduction runs in batches of 1000 rows, with one collector per row given its center, its
		// column 30 radius and ceil(scoreLimit). A batch is submitted, then awaited in order, then
		// its pixelUpdates are applied. For example, 2500 rows give batches of 1000, 1000 and 500,
		// and the unused slots stay null and are skipped.
		for (int row = 0; row < session.psfSamples.length; row = row + starLoopSize) {
			
			pixelUpdates.clear();
			
			StarReducerCollector[] starImageObjectJobs = new StarReducerCollector[starLoopSize];
			for (int inner = 0; inner < starLoopSize; inner = inner + 1) {

				if ((row + inner) < session.psfSamples.length) {
			        if (this.isCancelled()) return null;
	        	
					starImageObjectJobs[inner] = new StarReducerCollector(this, session.psfSamples[row+inner][1], session.psfSamples[row+inner][2], 
							session.psfSamples[row+inner][30], (int) Math.ceil(session.scoreLimit));
					AstroPixelProcessor.executorA.submit(starImageObjectJobs[inner]);
            
				}
			}
		
			for (int inner = 0; inner < starLoopSize; inner = inner + 1) {
				
				if ((row + inner) < session.psfSamples.length) {

		    	    while(!starImageObjectJobs[inner].isDone()) {
		    	    	try {
		    	    		Thread.sleep(1);
		    	    	} 
		    	    	catch (InterruptedException e) {
		    		        if (starImageObjectJobs != null) {
	    		        		for (int abort = 0; abort < starImageObjectJobs.length; abort ++) {
	    		        			if (starImageObjectJobs[abort] != null) {
	    		        				if (!starImageObjectJobs[abort].isDone()) starImageObjectJobs[abort].cancel(true);
	    		        				starImageObjectJobs[abort] = null;
	    		        			}
	    		    	        }
	    			        	starImageObjectJobs = null;
	    			        }
	    			        return null;
		    	    	} 

		    	    	// Maps the rows handled onto progress 70 to 99.
		    	    	setProgress((int) (70 + 29 * ((double) (row + inner) / session.psfSamples.length)));
			    	    status = "reducer " + (int) (100 * ((double) (row + inner + 1) / session.psfSamples.length)) + " %";
		    	    }

		    	    try {
						// Called only to surface a failure or cancel; the returned value is not
						// used.
						starImageObjectJobs[inner].get();
					} catch (InterruptedException e1) {
						cancel(true);
					} catch (ExecutionException e) {
						cancel(true);
			    	} catch(CancellationException  e) {
			    		cancel(true);
					}
			        
	    	        if (this.isCancelled()) {      // Clean up arrays
		    	        if (starImageObjectJobs != null) {
	    	        		for (int abort = 0; abort < starImageObjectJobs.length; abort ++) {
	    	        			if (starImageObjectJobs[abort] != null) {
	    	        				if (!starImageObjectJobs[abort].isDone()) starImageObjectJobs[abort].cancel(true);
	    	        				starImageObjectJobs[abort] = null;
	    	        			}     
	    	    	        }
	    		        	starImageObjectJobs = null;
	    		        }
	    		        return null;
	    	        }
			        
				}
			}
			
			if (starImageObjectJobs != null) {
        		for (int abort = 0; abort < starImageObjectJobs.length; abort ++) {
        			if (starImageObjectJobs[abort] != null) {
        				if (!starImageObjectJobs[abort].isDone()) starImageObjectJobs[abort].cancel(true);
        				starImageObjectJobs[abort] = null;
        			}
    	        }
	        	starImageObjectJobs = null;
	        }
	        
	        // Update the image
			for (int inner = 0; inner < pixelUpdates.size(); inner++) {
				Object[] starPixels = (Object[]) pixelUpdates.get(inner);
				int x = (Integer) starPixels[0];
				int y = (Integer) starPixels[1];
				int band = (Integer) starPixels[2];
				float correctR = (Float) starPixels[3];
				float correctRValue = session.previewImage.getRaster().getSampleFloat(x, y, band);
				float currentImage = ((BufferedImage) images[1]).getRaster().getSampleFloat(x, y, band);
				if (currentImage != correctRValue) {
					if (currentImage < correctR) correctR =  correctR;
					else correctR = currentImage;
				}
	        	
				if (correctR > maxPixelValue) correctR =  maxPixelValue;               // Clamp the image
				else if (correctR <  0) correctR =  0;
				((BufferedImage) images[1]).getRaster().setSample(x, y, band, correctR);
				starPixels = null;
	        }   

		}
		
	    if (this.isCancelled()) return null;
		setProgress(99); 
		
        // Clean up arrays 
		pixelUpdates.clear();
		// The list is dropped after use. A SwingWorker runs doInBackground at most once per
		// instance, so execute never reaches reduceStars again.
		pixelUpdates = null;
		
		if (starless) ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : created the starless image.");
		else ConsolePanel.writeLine("STAR REDUCER TOOL: " + session.label + " : created the star reduced image.");
		
		setProgress(100); 
		
		// Returns the same array that was passed in, now with element 1 holding the result.
		return images;
	}

	@Override
	protected Object doInBackground() {
		// Runs on a background thread; done follows on the Swing event thread once this returns or
		// throws.
		return reduceStars();
	}

   
}
