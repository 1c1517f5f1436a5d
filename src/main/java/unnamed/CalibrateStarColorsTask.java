/*
 * Runs star-color calibration on a background thread. It detects stars inside the user's area
 * select boxes, or reuses the panel's earlier star list, and collects each star's three channel
 * intensities. ColorCalibrationWorker2 turns these into a 3x3 matrix and additive values. With
 * more than 12 distinct stars, ImageConversionWorker applies them to a working copy of the image;
 * otherwise the user is warned and the uncalibrated copy is sent on with the calibration charts.
 * Each stage is submitted to a pool and polled every millisecond, so the stages run strictly in
 * order. Progress text passes through the static CorrectionPanel.statusText, which small Runnables
 * append to the log on the event thread.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

/**
 * The background result is the image data array, calibrated or not, or null when cancellation is
 * seen. The constructor and done() bracket the run by disabling and then re-enabling the calibrate
 * button.
 */
class CalibrateStarColorsTask extends SwingWorker<Object[], Void>
{
		/**
		 * Input frame; it is set to null once cloned, so only the working copy stays referenced
		 * for the rest of the run.
		 */
		private Object[] imageData;
        /**
         * These values and label are only passed on unchanged to ColorCalibrationWorker2; this
         * class reads none of them itself.
         */
        private double backgroundLevel, gain, offset, exposure, scale, 
		threshold, limit, saturation;
		private String label;
		/**
		 * Supplies the selection boxes, detection threshold, star list and useSelectionBoxes flag.
		 * This worker writes the list and the flag back and changes the panel's button and status
		 * label.
		 */
		final CorrectionPanel owner;
	
        /**
         * The side effects below happen when the task is constructed, before execute(): other
         * integration workers are cancelled and the button is disabled. The button stays disabled
         * until done() runs.
         */
        CalibrateStarColorsTask(CorrectionPanel owner, final Object[] imageData, final double backgroundLevel, final double gain, final double offset, final double exposure, final double scale, final double threshold, final double limit, final String label, final double saturation)
        {
			this.owner = owner;
			this.imageData = imageData;
            this.backgroundLevel = backgroundLevel;
            this.gain = gain;
            this.offset = offset;
            this.exposure = exposure;
            this.scale = scale;
			this.threshold = threshold;
			this.limit = limit;
			this.label = label;
			this.saturation = saturation;
			
			//cancel running tasks and disable button
			PreviewFilterWorker.refreshViewer(false);
			IntegrationController.cancelWorkers();
			owner.calibrateButton.setEnabled(false);
			owner.calibrateButton.setForeground(Color.LIGHT_GRAY);
        }
	
        /**
         * Does all the work and returns currentImageData, or null on cancellation. Stars found
         * here are stored in owner.starList. owner.useSelectionBoxes is set false only when more
         * than 12 stars are available, so the next run can take the reuse branch.
         */
        @SuppressWarnings("unchecked")
    	protected Object[] calibrateStarColors()
        {
			// Static dialog shared with done(), which closes it and clears the reference.
			CorrectionPanel.waitPanel = new WaitDialog("Please wait, calibrating star colors...", AstroPixelProcessor.mainFrame);
			setProgress(Math.min(1, 100));
			int calibrationBoxPositions[][] = owner.getSelectionBoxes();
			// The double[] at index 30 is read before cloning and is later given to the luminosity
			// profile worker and the image converter.
			double[] backgroundLevels = (double[]) imageData[30];
			
			// Example: a maximum pixel value of 1.0 in a three-band raster gives 3.0, which is
			// passed as a float to analyseRegion; the unscaled maxPiv goes to
			// ImageConversionWorker.
			double maxPiv = StatisticsUtils.maxPixelValue(imageData);
			//scale the maximum pixel value by the number of bands
			double scaledMaxPiv = maxPiv * ((BufferedImage)imageData[1]).getRaster().getNumBands();
			if( isCancelled() )
			{
				return null;
			}
			
			// Working copy. Slots 34 and 35 are cleared here and later receive the red and green
			// chart panels returned by ColorCalibrationWorker2.
			Object[] currentImageData = FrameCloner.cloneFrame( imageData, false );
			currentImageData[34] = currentImageData[35] = null;
			//do not keep reference to non-calibrated imageData
			imageData = null;
			
			setProgress(Math.min(5, 100));
			
			// Both branches below reset doCalibration from the star count. noRGBdata only changes
			// which warning text is shown.
			boolean doCalibration = true;
			boolean noRGBdata = false;

			int calibrationStarCount = 0;
			
			// True: detect stars again from the current boxes. False: reuse owner.starList stored
			// by an earlier run.
			if( owner.useSelectionBoxes )
			{
				calibrationStarCount = 0;
				
				//create an ordered list of star intensities
				SwingUtilities.invokeLater( new ShowIntensityMessageTask(this) );
				
				// Because the set is ordered by this comparator, a star whose three intensities
				// equal those of an existing entry is not added again.
				Comparator<double[]> comparator = new DoubleArrayComparator(this);
		
				//now create the sorted TreeSet and add the values
				TreeSet<double[]> calibrationList = new TreeSet( comparator );
					
				//************************************************************
				//gather star colors present in the current set of area select boxes
				//************************************************************
	
				//Split 45% of the progress over the area select boxes.
				double stepSize = 45.0/calibrationBoxPositions.length;
		
				// Each box runs the same fixed sequence on a fresh StarAnalyzer: initial star map,
				// identification, position probing, luminosity profiles, Gaussian fit, too-close
				// removal, refinement, then color extraction. An interrupt or a failure in any
				// stage closes the analyzer and leaves the loop. The remaining boxes are skipped,
				// but stars already collected are kept.
				boxLoop: for( int ii = 0 ; ii < calibrationBoxPositions.length ; ++ii )
				{
							CorrectionPanel.waitPanel.setMessage("Please wait, analysing stars of area select box " + (ii+1));
							
							// Box layout as used here is [0] left, [1] right, [2] top, [3] bottom.
							// The bounds are inclusive, so left 10 and right 109 give a width of
							// 100.
							final int workerX_right = calibrationBoxPositions[ii][1];
							final int workerX_left = calibrationBoxPositions[ii][0];
							final int workerY_bot = calibrationBoxPositions[ii][3];
							final int workerY_top = calibrationBoxPositions[ii][2];
							int boxWidth = workerX_right - workerX_left + 1;
							int boxHeight = workerY_bot - workerY_top + 1;
							boolean doBackground = true;
				
							//start process...
					
							double areaPix = (double)boxWidth * (double)boxHeight;
							int stripHeight = 500;
							int base = 4096;
							int multiplyFactor = 4;
							// The limits grow because base is multiplied by 4 inside each
							// condition. The && evaluates that multiplication only when the left
							// test passes, which it does whenever the branch is reached. The
							// limits are therefore 4096, 16384, 65536, 262144, 1048576 and
							// 4194304. Example: a 300 by 300 box has 90000 pixels, which is at
							// least 65536 and below 262144, so strips are 100 rows high.
							int lowerLimit = base;
					
							//choose the tile height from the area of the box;
							//each area limit is 4 times the previous one
							if( areaPix < lowerLimit )
							{
								stripHeight = 24;
							}
							else if( areaPix >= lowerLimit  && areaPix < (base *= multiplyFactor) )
							{
								stripHeight = 48;
							}
							else if( areaPix >= base && areaPix < (base *= multiplyFactor) )
							{
								stripHeight = 72;
							}
							else if( areaPix >= base && areaPix < (base *= multiplyFactor) )
							{
								stripHeight = 100;
							}
							else if( areaPix >= base && areaPix < (base *= multiplyFactor) )
							{
								stripHeight = 200;
							}
							else if( areaPix >= base && areaPix < (base *= multiplyFactor) )
							{
								stripHeight = 300;
							}
							else if( areaPix >= base )
							{
								stripHeight = 400;
							}

							//start analysing stars to get calibration parameters
							StarAnalyzer starAnalysis = new StarAnalyzer();
							// Configures the analyzer with this box and the strip height chosen
							// above before any stage worker is built on it.
							starAnalysis.analyseRegion( 
									currentImageData, 
									workerX_left, workerX_right, workerY_top, workerY_bot, 
									1,
									boxWidth, boxHeight, 
									(float)scaledMaxPiv, //scaled maximum pixel value
									owner.detectionThreshold, 
									doBackground, 										
									stripHeight,		//max height of tile used for calculations
									true);

							//******
							
							starAnalysis.starMapTask = new CreateInitialStarMapWorker(starAnalysis, false, 3.0F );
							// Stage pattern used below: the worker is kept in an analyzer field,
							// submitted to the shared taskPool, polled with 1 ms sleeps, read with
							// get(), and then the field is nulled. An interrupt during the sleep
							// cancels that worker and leaves every box via boxLoop.
							IntegrationController.taskPool.submit(starAnalysis.starMapTask);
							
							//wait for task to finish
							while ( !starAnalysis.starMapTask.isDone() )
							{
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore)
								{
									starAnalysis.starMapTask.cancel(true);
									starAnalysis.close();
									starAnalysis = null;
									break boxLoop;
								}
							}
									
							// Gates the later stages; identification's result decides whether
							// anything more runs for this box.
							boolean currentIteration = false;
							try {
								// The map stage's value is not used; only whether it completed or
								// failed matters.
								starAnalysis.starMapTask.get();
							} catch (InterruptedException e) {
								starAnalysis.starMapTask = null;
								starAnalysis.close();
								starAnalysis = null;
								break;
							} catch (ExecutionException e) {
								// ExecutionException shows an error dialog naming the stage, while
								// interrupts and cancellation close silently. The plain break sits
								// directly in the for body, so all three cases also end the box
								// loop.
								WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
								starAnalysis.starMapTask = null;
								starAnalysis.close();
								starAnalysis = null;
								break;
							} catch (CancellationException e) {
								starAnalysis.starMapTask = null;
								starAnalysis.close();
								starAnalysis = null;
								break;
							}
				
						    starAnalysis.starMapTask = null;
						    //******
					
						    starAnalysis.starListTask = new IdentifyStarsWorker(starAnalysis);
							IntegrationController.taskPool.submit(starAnalysis.starListTask);
					
							//wait for task to finish
							while ( !starAnalysis.starListTask.isDone() )
							{
								try {
									Thread.sleep(1);
								} catch (InterruptedException ignore)
								{
									starAnalysis.starListTask.cancel(true);
									starAnalysis.close();
									starAnalysis = null;
									break boxLoop;
								}
							}
					
							try {
								// False here skips every later stage for this box and logs the "no
								// stars detected" message.
								currentIteration = starAnalysis.starListTask.get();
							} catch (InterruptedException e) {
								starAnalysis.starListTask = null;
								starAnalysis.close();
								starAnalysis = null;
								break;
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
								starAnalysis.starListTask = null;
								starAnalysis.close();
								starAnalysis = null;
								break;
							} catch (CancellationException e) {
								starAnalysis.starListTask = null;
								starAnalysis.close();
								starAnalysis = null;
								break;
							}
						    	
						    starAnalysis.starListTask = null;
					
						    // The probing result is not read; currentIteration is replaced by the
						    // Boolean from the luminosity profile stage.
						    if( currentIteration )	
						    {
						    	//******

				    			starAnalysis.probePositionsTask = new ProbingStarPositionsWorker(starAnalysis);
				    			IntegrationController.taskPool.submit(starAnalysis.probePositionsTask);
				    					
				    			//wait for task to finish
				    			while ( !starAnalysis.probePositionsTask.isDone() )
				    			{
				    				try {
				    					Thread.sleep(1);
				    				} catch (InterruptedException ignore)
				    				{
				    					starAnalysis.probePositionsTask.cancel(true);
				    					starAnalysis.close();
				    					starAnalysis = null;
				    					break boxLoop;
				    				}
				    			}
				    					
			    				try {
								starAnalysis.probePositionsTask.get();
			    				} catch (InterruptedException e) {
			    					starAnalysis.probePositionsTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				} catch (ExecutionException e) {
			    					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.probingStarPositionsWorker"));
			    					starAnalysis.probePositionsTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				} catch (CancellationException e) {
			    					starAnalysis.probePositionsTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				}

				    			starAnalysis.probePositionsTask = null;

				    			//******

						    	starAnalysis.luminosityProfileTask = new StarLuminosityProfileWorker(starAnalysis, backgroundLevels );
								IntegrationController.taskPool.submit(starAnalysis.luminosityProfileTask);
						
								//wait for task to finish
								while ( !starAnalysis.luminosityProfileTask.isDone() )
								{
									try {
										Thread.sleep(1);
									} catch (InterruptedException ignore)
									{
										starAnalysis.luminosityProfileTask.cancel(true);
										starAnalysis.close();
										starAnalysis = null;
										break boxLoop;
									}
								}
						
								try {
									currentIteration = (Boolean) starAnalysis.luminosityProfileTask.get();
								} catch (InterruptedException e) {
									starAnalysis.luminosityProfileTask = null;
									starAnalysis.close();
									starAnalysis = null;
									break;
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
									starAnalysis.luminosityProfileTask = null;
									starAnalysis.close();
									starAnalysis = null;
									break;
								} catch (CancellationException e) {
									starAnalysis.luminosityProfileTask = null;
									starAnalysis.close();
									starAnalysis = null;
									break;
								}
						
						    	starAnalysis.luminosityProfileTask = null;
								
						    }
					
						    // Gaussian fit runs only when the luminosity stage returned true.
						    if( currentIteration )	
						    {
						    	//run task
						    
						    	starAnalysis.gaussianFitTask = new StarAnalyser(starAnalysis, true, false);
						    	IntegrationController.taskPool.submit(starAnalysis.gaussianFitTask);
					    					
						    	//wait for task to finish
						    	while ( !starAnalysis.gaussianFitTask.isDone() )
						    	{
				    				try {
				    					Thread.sleep(1);
				    				} catch (InterruptedException ignore)
				    				{
				    					starAnalysis.gaussianFitTask.cancel(true);
				    					starAnalysis.close();
				    					starAnalysis = null;
				    					break boxLoop;
				    				}
				    			}
					    					
			    				try {
			    					currentIteration = (Boolean) starAnalysis.gaussianFitTask.get();
			    				} catch (InterruptedException e) {
			    					starAnalysis.gaussianFitTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				} catch (ExecutionException e) {
			    					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
			    					starAnalysis.gaussianFitTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				} catch (CancellationException e) {
			    					starAnalysis.gaussianFitTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				}
						    		
				    			starAnalysis.gaussianFitTask = null;
						    }

				    		// After a successful fit, too-close stars are removed and
				    		// refineStarList decides whether colors are read. A failed earlier
				    		// stage goes to the else branch below.
				    		if( currentIteration )
				    		{
				    			starAnalysis.removeTooCloseTask = new RemoveTooCloseStarsWorker(starAnalysis);
				    			IntegrationController.taskPool.submit( starAnalysis.removeTooCloseTask );
					    					
				    			//wait for task to finish
				    			while ( !starAnalysis.removeTooCloseTask.isDone() )
				    			{
				    				try {
				    					Thread.sleep(1);
				    				} catch (InterruptedException ignore)
				    				{
				    					starAnalysis.removeTooCloseTask.cancel(true);
				    					starAnalysis.close();
				    					starAnalysis = null;
				    					break boxLoop;
				    				}
				    			}
					    					
			    				try {
			    					starAnalysis.removeTooCloseTask.get();
			    				} catch (InterruptedException e) {
			    					starAnalysis.removeTooCloseTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				} catch (ExecutionException e) {
			    					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
			    					starAnalysis.removeTooCloseTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				} catch (CancellationException e) {
			    					starAnalysis.removeTooCloseTask = null;
			    					starAnalysis.close();
			    					starAnalysis = null;
			    					break;
			    				}

				    			starAnalysis.removeTooCloseTask = null;
				    					
				    			//******

				    			//final test on starlist
				    			if( currentIteration )
				    			{
				    				// False here logs ShowNoStarsOnCheckMessage instead of
				    				// collecting colors.
				    				currentIteration = starAnalysis.refineStarList(false);
				    			}
				    
				    			if( currentIteration )
				    			{
				    				// Indexed channel first: starColors[c][jj] is channel c of
				    				// star jj, so starColors[0].length is the star count. The
				    				// analyzer is closed at once because only these arrays are
				    				// needed from it.
				    				float[][] starColors = starAnalysis.getStarColors();
				    				starAnalysis.close();
				    				starAnalysis = null;
						
				    				if( starColors != null )
				    				{
				    					for( int jj = 0 ; jj < starColors[0].length ; ++jj )
				    					{
				    						//retrieve the channel intensities of this star
				    						double[] intensity = new double[3];
									   
				    						intensity[0] = starColors[0][jj];
				    						intensity[1] = starColors[1][jj];
				    						intensity[2] = starColors[2][jj];
									   
				    						// Example: (0.4, 0.5, 0.3) is added, while (0.4, 0.0,
				    						// 0.3) is rejected and sets noRGBdata.
				    						if( intensity[0] != (float)0.0 && intensity[1] != (float)0.0 && intensity[2] != (float)0.0 )
				    						{
				    							//add only if all channels have data; duplicates are not added
				    							calibrationList.add(intensity);
				    						}
				    						else
				    						{
				    							noRGBdata = true;	//for user feedback in case of warning message
				    						}
				    					}
				    				}
				    				else
				    				{
				    					// A null color array only logs a notice; later boxes are
				    					// still processed.
				    					SwingUtilities.invokeLater( new ShowColorFailureMessage(this) );
				    				}
				    			}
				    			else
				    			{
				    				SwingUtilities.invokeLater( new ShowNoStarsOnCheckMessage(this) );
				    			}
				    		}
				    		else
				    		{
				    			SwingUtilities.invokeLater( new ShowNoStarsDetectedMessage(this) );
				    		}

							//now re-set progress for annotation
							int localProgress = (int)(5.0 + stepSize*ii + 1.0);
							setProgress( Math.min(localProgress, 100) );
				}
				
				//release memory as it is not necessary anymore...
				StarAnalyzer.releaseBuffers();
				System.gc();
			
						
				setProgress(Math.min(50, 100));
				
				// Counts distinct color triples, since duplicates were never added to the set.
				calibrationStarCount = calibrationList.size();
				CorrectionPanel.statusText = "Number of stars available " + System.lineSeparator() + "for calibration: " + calibrationStarCount + System.lineSeparator() + System.lineSeparator();
				
				// With 12 or fewer stars, calibration is skipped but the list is still stored, and
				// the flag stays true so the next run detects again. Above 12, the flag becomes
				// false, so the next run takes the reuse branch unless the panel sets it back.
				if( calibrationStarCount <= 12 )
				{
					doCalibration = false;
					owner.starList = new ArrayList<double[]>(calibrationList);
					owner.useSelectionBoxes = true;
				}
				else
				{
					doCalibration = true;
					owner.starList = new ArrayList<double[]>(calibrationList);
					owner.useSelectionBoxes = false;
				}
				
			}
			else	//owner.useSelectionBoxes => false
			{
				// Counts of 0 and of 1 to 5 replace statusText with a hint; counts from 6 to 12
				// leave statusText as it was.
				calibrationStarCount = owner.starList.size();
				
				if( calibrationStarCount <= 12 )
				{
					doCalibration = false;
					owner.useSelectionBoxes = true;
					
					if( calibrationStarCount == 0 )
					{
						CorrectionPanel.statusText = "no stars detected..." + System.lineSeparator() + "please place more area select boxes" + System.lineSeparator() + System.lineSeparator();
					}
					else if( calibrationStarCount > 0 && calibrationStarCount < 6 )
					{
						CorrectionPanel.statusText = "only " + calibrationStarCount + " stars detected..." + System.lineSeparator() + "please place more area select boxes" + System.lineSeparator() + System.lineSeparator();
					}
				}
				else
				{
					doCalibration = true;	//no change in the set of area select boxes, reuse the previously found stars
					CorrectionPanel.statusText = "no change in area select boxes," + System.lineSeparator() + "using previously found stars" + System.lineSeparator() + System.lineSeparator();
					CorrectionPanel.statusText += "Number of stars available " + System.lineSeparator() + "for calibration: " + calibrationStarCount + System.lineSeparator() + System.lineSeparator();
					owner.useSelectionBoxes = false;
				}
			}
				
			// The Runnable reads statusText when the event thread runs it, not when it is queued.
			SwingUtilities.invokeLater( new ShowStarCountMessage(this) );

			// Uncalibrated path: after the warning, ColorCalibrationWorker2 is still run only to
			// obtain its red and green charts, and the unmodified working copy is forwarded.
			if( doCalibration == false )
			{
				//Popup warning dialog
				
				WarningDialog warning = new WarningDialog();
				JTextArea info = new JTextArea();
				info.append(System.lineSeparator());
				info.append("Star Color Calibration is not possible..." + System.lineSeparator() + System.lineSeparator());
				
				// noRGBdata takes precedence over the star count when choosing the message.
				if( noRGBdata )
				{
					info.append("The data does not have Red, Green and Blue data to" + System.lineSeparator() + "perform a meaningfull star color calibration." + System.lineSeparator() + System.lineSeparator());
					info.append("Please check your data. Does it show Red, Green and Blue data?");
				}
				else
				{
					if( calibrationStarCount == 0 )
					{
						info.append("There were no stars detected in the area select boxes" + System.lineSeparator() + System.lineSeparator());	
					}
					else
					{
						info.append("There were only " + calibrationStarCount + " stars detected in the area select boxes" + System.lineSeparator() + System.lineSeparator());
					}
					info.append("Please, provide more and/or larger area select boxes" + System.lineSeparator() + System.lineSeparator());
				}
				warning.showWarning(info);
				info = null;
				warning = null;
				
				//calculate calibration values & store output
				Object[] calibrationOutput = null;
				ColorCalibrationWorker2 task = new ColorCalibrationWorker2(
						owner.starList, 
						backgroundLevel, 
						gain, 
						offset,
						exposure,
						scale,
						threshold,
						limit,
						label,
						saturation );
				task.execute();
				// An interrupt cancels the child task; a cancelled task reports done, so the loop
				// ends and get() then throws CancellationException.
				while( !task.isDone() )
				{
					//wait
					try {
						Thread.sleep(1);
					} catch (InterruptedException ignore)
					{
						task.cancel(true);
					}
				}
				
				// Every failure calls cancel(true) on this worker, so the isCancelled() check
				// below returns null before the output array is read.
				try {
					calibrationOutput = task.get();
				} catch (InterruptedException ie)
				{
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationWorkerFinal"));
					cancel(true);
				} catch (CancellationException ce)
				{
					cancel(true);
				}
				
				task = null;	//release memory
				
				if( isCancelled() )
				{
					return null;
				}
				
				//retrieve output values for display in charts
				ChartPanel redpanel = (ChartPanel)calibrationOutput[2];
				ChartPanel greenpanel = (ChartPanel)calibrationOutput[3];
				
				setProgress(Math.min(60, 100));
				
				
				//calibration was not possible
				//forward histograms to results
				currentImageData[34] = redpanel;
				currentImageData[35] = greenpanel;

				redpanel = greenpanel = null;
				calibrationOutput = null;
				
				/***
				 * Leave current original image intact
				 * and hand over to filter worker
				 */
				
				CorrectionPanel.waitPanel.setMessage("Please wait, forwarding UNcalibrated image to image viewer... ");
				
				
					// filterDone is reset before showResults so that the wait loop below waits for
					// the filter run started by this call; a true left over from an earlier run
					// would end it at once.
					Object[] newImageData = FrameCloner.cloneFrame( currentImageData, false );

					PreviewFilterWorker.filterDone = false;
					
					ImageLoaderTask.showResults(newImageData);

					newImageData = null;	//removes reference
                
					//wait for fitsfilter to finish
					while( !PreviewFilterWorker.filterDone )
					{
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) 
						{
							// An interrupt here returns null, which done() then receives from
							// get().
							return null;
						}
						
						// Maps filter progress onto 80 to 99; at 50 percent, 80 + 0.5 * 19 = 89.5
						// is truncated to 89.
						setProgress(Math.min( (int)(80.0 + (IntegrationController.previewFilterWorker.getProgress()/100.0)*19.0), 100) );
					}
				
					setProgress(Math.min(100, 100));	//100% done
					
					// Returns the uncalibrated working copy with the two charts in slots 34 and
					// 35.
					return currentImageData;
			}
			//******************************************************************************
			//******************************************************************************
			//******************************************************************************
			
			//calculate calibration values

			CorrectionPanel.waitPanel.setMessage("Please wait, calculating calibration parameters... ");
			
			Object[] calibrationOutput = null;
			// Calibrated path: same inputs and the same wait and failure handling as the
			// uncalibrated path above.
			ColorCalibrationWorker2 task = new ColorCalibrationWorker2(
					owner.starList, 
					backgroundLevel, 
					gain, 
					offset,
					exposure,
					scale,
					threshold,
					limit,
					label,
					saturation );
			task.execute();
			while( !task.isDone() )
			{
				//wait
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignore)
				{
					task.cancel(true);
				}
			}
			
			try {
				calibrationOutput = task.get();
			} catch (InterruptedException ie)
			{
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationWorkerFinal"));
				cancel(true);
			} catch (CancellationException ce)
			{
				cancel(true);
			}
			
			task = null;	//release memory
			if( isCancelled() )
			{
				return null;
			}
			
			//retrieve output values
			double[][] multiplyMatrix = (double[][])calibrationOutput[0];
			// Output layout: [0] is the 3x3 matrix, [1] the red, green and blue additive values,
			// and [2] and [3] the red and green chart panels.
			double[] additiveValues = (double[])calibrationOutput[1];
			ChartPanel redpanel = (ChartPanel)calibrationOutput[2];
			ChartPanel greenpanel = (ChartPanel)calibrationOutput[3];
			
			setProgress(Math.min(60, 100));
			
			
			//Output calibration parameters for this image
			
			calibrationOutput = null;	//no longer needed
			
			// statusText is rebuilt here, printing matrix rows in order and additive values in
			// red, green, blue order.
			CorrectionPanel.statusText = " multiplicative factors: " + System.lineSeparator();
			CorrectionPanel.statusText += " 3x3 color calibration matrix: " + System.lineSeparator() + System.lineSeparator();
			CorrectionPanel.statusText += "( " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[0][0]) + " " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[0][1]) + " " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[0][2]) + " )" + System.lineSeparator();
			CorrectionPanel.statusText += "( " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[1][0]) + " " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[1][1]) + " " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[1][2]) + " )" + System.lineSeparator();
			CorrectionPanel.statusText += "( " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[2][0]) + " " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[2][1]) + " " + AstroPixelProcessor.numberFormat.format(multiplyMatrix[2][2]) + " )" + System.lineSeparator() + System.lineSeparator();
			CorrectionPanel.statusText += " additive factors: " + System.lineSeparator();
			CorrectionPanel.statusText += " sky background correction: " + System.lineSeparator() + System.lineSeparator();
			CorrectionPanel.statusText += "Red   : " + AstroPixelProcessor.numberFormat.format(additiveValues[0]) + System.lineSeparator();
			CorrectionPanel.statusText += "Green : " + AstroPixelProcessor.numberFormat.format(additiveValues[1]) + System.lineSeparator();
			CorrectionPanel.statusText += "Blue  : " + AstroPixelProcessor.numberFormat.format(additiveValues[2]) + System.lineSeparator() + System.lineSeparator();
			CorrectionPanel.statusText += "applying calibration to original data..." + System.lineSeparator() + System.lineSeparator();
			SwingUtilities.invokeLater( new ShowCalibrationParametersMessage(this) );
			
			CorrectionPanel.waitPanel.setMessage("Please wait, applying calibration parameters... ");
			setProgress(Math.min(70, 100));
			
			// Last cancellation check before the image is converted.
			if( isCancelled() )
			{
				return null;
			}
			
			//Apply calibration to original data set
			ImageConversionWorker task2 = new ImageConversionWorker(
					currentImageData,
					multiplyMatrix, 
					additiveValues,
					backgroundLevels,
					maxPiv );
			// The converter goes to workerPool, not taskPool. Interrupts during the sleep are
			// ignored; instead, this worker's cancellation is checked on each pass and forwarded
			// to task2.
			IntegrationController.workerPool.submit(task2);
			while ( !task2.isDone() )
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				
				//propagate cancellation
				if( isCancelled() )
				{
					//propagate cancellation of worker to its slave
					task2.cancel(true);
					task2 = null;
					return null;
				}
				
				// Maps converter progress 0 to 100 onto 5 to 95, so 50 percent shows as 50; the
				// setProgress(80) after the loop can lower the displayed value.
				int localProgress = (int) (5.0 + 0.9*task2.getProgress());
				setProgress(localProgress);
			}
						
			try {
				// On failure, cancel(true) marks this worker cancelled, the assignment is skipped,
				// and currentImageData keeps the uncalibrated copy.
				currentImageData = (Object[]) task2.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationImageConverter"));
				cancel(true);
			} catch (CancellationException ce)
			{
				cancel(true);
			}
			
			task2 = null;	//hand over to the garbage collector
			
			setProgress(Math.min(80, 100));
			
			
			//forward the calibration charts to the results
			
			CorrectionPanel.statusText = "sending star color calibrated image to image viewer..." + System.lineSeparator();
			SwingUtilities.invokeLater( new ShowCalibratedStatusMessage(this) );
			
			// The charts are attached to the array returned by the converter, so this must happen
			// after the assignment above.
			currentImageData[34] = redpanel;
			currentImageData[35] = greenpanel;

			redpanel = greenpanel = null;
			
			/***
			 * handover to filter worker
			 */
			
			CorrectionPanel.waitPanel.setMessage("Please wait, forwarding calibrated image to image viewer... ");
			
			
				Object[] newImageData = FrameCloner.cloneFrame( currentImageData, false );

				PreviewFilterWorker.filterDone = false;
				
				ImageLoaderTask.showResults(newImageData);

				newImageData = null;	//removes reference
            
				//wait for fitsfilter to finish
				while( !PreviewFilterWorker.filterDone )
				{
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) 
					{
						return null;
					}
					
					setProgress(Math.min( (int)(80.0 + (IntegrationController.previewFilterWorker.getProgress()/100.0)*19.0), 100) );
				}
			
				setProgress(Math.min(100, 100));	//100% done
			
				// This array becomes the value that get() returns in done().
				return currentImageData;
        }

		/**
		 * Runs on the event thread after the background work ends, including after cancellation.
		 * get() here only turns an ExecutionException into an error dialog; interrupts and
		 * cancellation are ignored. The wait dialog is closed, the button re-enabled, and the
		 * status label restored when owner.previousLabel is set.
		 */
		@Override
		public void done()
        {
            //reset GUI controls
				
            try
            {
                get();
            } 
            catch (InterruptedException ignore)
            {}
            catch (java.util.concurrent.ExecutionException e)
            {
            	WorkerErrorDialog.showWorkerError(e, new String("CalibrateStarColorsAndShowResultTask"));
            } catch (CancellationException ce)
    		{}
				
			//close wait panel
			if( CorrectionPanel.waitPanel != null )
			{
				CorrectionPanel.waitPanel.close();
				// Clearing the static field drops the reference to the closed dialog.
				CorrectionPanel.waitPanel = null;
			}
			owner.calibrateButton.setEnabled(true);
			owner.calibrateButton.setForeground(Color.BLACK);
			imageData = null;
			
			//reset statuslabel
			if( owner.previousLabel != null )
			{
				owner.statusLabel.setText(owner.previousLabel);
				owner.statusLabel.setForeground(owner.defaultColor);
			}
			
			System.gc();
        }

        /**
         * Delegates so the whole pipeline runs on the worker thread, off the event thread.
         */
        @Override
        protected Object[] doInBackground()
        {
        	//Start process...
            return calibrateStarColors();
        }
}
