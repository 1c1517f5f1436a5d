/*
 * Runs local normalization correction over all light frames on a background thread, reworking the
 * frame data in place in IntegrationWorker.integrationMap. Each round copies every light's bands
 * into an image buffer and has a LokationAndScaleEstimateWorker measure it. The collected
 * measurements go to a Catalog worker, which returns a per-light, per-band correction model with
 * per-band RMS errors. The model is then applied band by band by
 * LocalNormalizationCorrectionWorker, and the bands are written back. Rounds repeat up to
 * lncIterations times and stop early when no band's RMS improves; if no model can be fitted, the
 * degree is lowered on integrationWorker, and local normalization is switched off once the lowest
 * model is reached. Every subtask runs on a shared pool and is polled, and any failed subtask
 * cancels this worker.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background task whose result array describes the last accepted correction round; doInBackground
 * does all the work and done only logs the outcome and releases the buffers.
 */
class LocalNormalizationWorker extends SwingWorker<Object[], Void> {
	/**
	 * Working image set in which index 1 must be a BufferedImage; each light's bands are copied
	 * into its raster before analysis, and it is cloned to get the second buffer for overlapped
	 * reading.
	 */
	private Object[] imageData;
	/**
	 * Passed unchanged to every location and scale estimate, so all lights are measured against
	 * the same reference light.
	 */
	private int referenceLight;
	/**
	 * Passed to every Catalog fit; set to null once local normalization is switched off and again
	 * in done.
	 */
	private double[][] correctionInputs;
	/**
	 * Supplies frame count, frame size, iteration count, model degree, correction size and maximum
	 * pixel value; computeCorrections also writes lncDegree and localNormalization back into it.
	 */
	final IntegrationWorker integrationWorker;

	/**
	 * Example: with a budget of 1000 units the threshold is 300, so a 3-band frame of 600 units
	 * disables overlapped reading (600 is not below 300) but allows overlapped applying (600 / 3 =
	 * 200).
	 */
	private double readThreshold = 0.3 * AstroPixelProcessor.memoryBudget;

	LocalNormalizationWorker(IntegrationWorker integrationWorker, Object[] imageData, int refLight, double[][] correctionInputs) {
		super();

		this.integrationWorker = integrationWorker;
		this.imageData = imageData;
		this.referenceLight = refLight;
		this.correctionInputs = correctionInputs;
	}

	/**
	 * Returns null whenever this worker has been cancelled; otherwise returns r, holding the
	 * accepted per-band RMS array, the model name and the 1-based number of the round that
	 * produced them. All three entries stay null if no round produced a model.
	 */
	protected Object[] computeCorrections() {
		if (isCancelled()) return null;

		// Best RMS per band so far; starting at Double.MAX_VALUE lets the first finite RMS count
		// as an improvement.
		double[] minOfRMSs = new double[IntegrationWorker.bandCount];

		for (int i = 0; i < IntegrationWorker.bandCount; i++) {
			minOfRMSs[i] = (Double.MAX_VALUE);
		}

		// Filled only when a round improves, so an early return hands back the last improving
		// round rather than the current one.
		Object[] r = new Object[3];

		boolean simultaneousReadAnalyse = false;
		
		// Memory rule: overlapped reading needs a second full image buffer, so it is allowed only
		// when frameSizeBytes is under 30% of available memory.
		if (this.integrationWorker.frameSizeBytes < readThreshold) {
			simultaneousReadAnalyse = true;
		}
		
		boolean simultaneousWriteApply = false;
		
		// Overlapped apply holds only two single-band arrays, so the limit is checked against
		// frameSizeBytes divided by the band count. It can be true when the read overlap is false.
		if (this.integrationWorker.frameSizeBytes / IntegrationWorker.bandCount < readThreshold) {
			simultaneousWriteApply = true;
		}

        // Each status message goes both to ConsolePanel and, as a command string, to the progress
        // monitor; the two calls are kept together throughout.
        String ress = IntegrationWorker.logPrefix + " LNC: Starting Local Normalization Corrections with " + this.integrationWorker.lncIterations + " iterations..." + System.lineSeparator() +
                IntegrationWorker.logPrefix + " LNC: allow simultaneous read/analyse = " + simultaneousReadAnalyse + System.lineSeparator() +
                IntegrationWorker.logPrefix + " LNC: allow simultaneous write/apply = " + simultaneousWriteApply;
        ConsolePanel.writeLine(ress);

        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, ress, null, 0, 0);

		// Holds whichever estimate worker is pending; it is set back to null after each result is
		// taken so the next submission starts clean.
		SwingWorker<Float, Void> medianLocationAndScaleFinderWorker = null;
		// Reused for the Catalog fit and for every correction worker, since only one of them is
		// awaited at a time.
		SwingWorker<Object[], Void> catalogWorker;

		catalogWorker = null;

		// The estimator choices are fixed for all lights and all rounds, so the measurements of
		// different lights stay comparable.
		String scaleEstimator = AstroPixelProcessor.scaleEstimators[1];
		String uChannelString = AstroPixelProcessor.locationEstimators[0];
		boolean testForZeroLocation = true;
		boolean includeZeroPixels = false;

        if (this.isCancelled()) {
            return null;
        }

		// One single-band scratch array, reused for every read from integrationMap in both the
		// analysis and the apply phases.
		float[] band_single = new float[IntegrationWorker.pixelCount];

		// Each round measures the data as the previous round left it in integrationMap, so later
		// rounds fit the remaining residual.
		for (int iter = 0; iter < this.integrationWorker.lncIterations; iter++) {
			if (this.isCancelled()) {
				return null;
			}

            ConsolePanel.writeLineMarkingStart(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1));

            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1), null, 0, 0);

            // Indexed by light; each row is replaced by the estimate worker's outputs for that
            // light before the Catalog fit.
            Object[][] medianLocationsAndScales = new Object[this.integrationWorker.frameCount][2];

			if (isCancelled()) {
				return null;
			}

			if (simultaneousReadAnalyse) {
				// the odd lights are loaded into a second buffer while the even ones are analysed
				Object[] lastLight = FrameCloner.cloneFrame(this.imageData, false);
				
				for (int light = 0; light < this.integrationWorker.frameCount; light = light + 2) {
                    // light - 1 > 0 holds only from light 2 onward, so the first pass has no odd
                    // light waiting; later passes analyse the odd light read into lastLight on the
                    // previous pass while the current even light is being read.
                    if (light-1>0 && light-1 < this.integrationWorker.frameCount) {
                        medianLocationAndScaleFinderWorker = new LokationAndScaleEstimateWorker(lastLight, null, scaleEstimator, uChannelString, true, this.referenceLight, -1, -1, testForZeroLocation, 0, null, includeZeroPixels);
                        IntegrationController.locationPool.submit(medianLocationAndScaleFinderWorker);
                    }

					if (isCancelled()) {
						return null;
					}
					
					ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " analysing light " + (light + 1));

					IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " analysing light " + (light + 1), null, 0, 0);

                    // The band layout in integrationMap is channel-major: channel c of a frame
                    // occupies pixelCount floats starting at c * pixelCount.
                    for (int channel = 0; channel < IntegrationWorker.bandCount; ++channel) {
                        if (isCancelled()) {
                            return null;
                        }

                        IntegrationWorker.integrationMap.readFloats(channel * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, light, band_single);
                        ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, IntegrationWorker.imageWidth, IntegrationWorker.height, channel, band_single);
                    }

					
					// Same condition as above, so this waits only when an odd-light analysis was
					// actually submitted.
					if (light-1>0 && light-1 < this.integrationWorker.frameCount) {
                        while (!medianLocationAndScaleFinderWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                medianLocationAndScaleFinderWorker.cancel(true);
                                medianLocationAndScaleFinderWorker = null;
                                return null;
                            }
                        }

                        try {
                            medianLocationAndScaleFinderWorker.get();
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        // The odd light's result is stored at light - 1 because lastLight was
                        // filled on the previous pass.
                        medianLocationsAndScales[light -1] = ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).getOutputs();

                        ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).clearOutputs();
                        medianLocationAndScaleFinderWorker = null;

                    }


                    // The even light's analysis runs on imageData while the next odd light is
                    // copied into lastLight. Both buffers are live at once, so this path is taken
                    // only when frameSizeBytes is below readThreshold.
                    medianLocationAndScaleFinderWorker = new LokationAndScaleEstimateWorker(this.imageData, null, scaleEstimator, uChannelString, true, this.referenceLight, -1, -1, testForZeroLocation, 0, null, includeZeroPixels);
                    IntegrationController.locationPool.submit(medianLocationAndScaleFinderWorker);
					
					
					// Skipped when light is the last frame, which happens when the frame count is
					// odd.
					if (light+1 < this.integrationWorker.frameCount) {
                        ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " analysing light " + (light + 1 + 1));

                        IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " analysing light " + (light + 1 + 1), null, 0, 0);

                        for (int channel = 0; channel < IntegrationWorker.bandCount; ++channel) {
                            if (isCancelled()) {
                                return null;
                            }

                            IntegrationWorker.integrationMap.readFloats(channel * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, light + 1, band_single);
                            ((BufferedImage) lastLight[1]).getRaster().setSamples(0, 0, IntegrationWorker.imageWidth, IntegrationWorker.height, channel, band_single);
                        }
                    }

					// Polls every millisecond and checks for cancellation each time, so a cancel
					// also stops the pool task instead of waiting for it.
					while (!medianLocationAndScaleFinderWorker.isDone()) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							medianLocationAndScaleFinderWorker.cancel(true);
							medianLocationAndScaleFinderWorker = null;
							return null;
						}
					}

					// Any failure of the subtask cancels this worker; the isCancelled check that
					// follows then returns null.
					try {
						medianLocationAndScaleFinderWorker.get();
					} catch (InterruptedException e) {
						this.cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
						this.cancel(true);
					} catch (CancellationException e) {
						this.cancel(true);
					}

					if (isCancelled()) {
						return null;
					}

					medianLocationsAndScales[light] = ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).getOutputs();

                    ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).clearOutputs();
					medianLocationAndScaleFinderWorker = null;

					
					
					// Handles a final odd light that no later even pass will pick up. Example with
					// 4 frames: pass 0 analyses light 0 and reads light 1, pass 2 analyses 1 then
					// 2 and reads 3, and since 2 + 1 == 3 light 3 is analysed here. With 3 frames
					// this never fires, because light 1 is handled on pass 2.
					if (light + 1 == this.integrationWorker.frameCount-1) {
                        medianLocationAndScaleFinderWorker = new LokationAndScaleEstimateWorker(lastLight, null, scaleEstimator, uChannelString, true, this.referenceLight, -1, -1, testForZeroLocation, 0, null, includeZeroPixels);
                        IntegrationController.locationPool.submit(medianLocationAndScaleFinderWorker);

                        while (!medianLocationAndScaleFinderWorker.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException e) {
                            }
                            if (isCancelled()) {
                                medianLocationAndScaleFinderWorker.cancel(true);
                                medianLocationAndScaleFinderWorker = null;
                                return null;
                            }
                        }

                        try {
                            medianLocationAndScaleFinderWorker.get();
                        } catch (InterruptedException e) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        medianLocationsAndScales[light + 1] = ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).getOutputs();

                        ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).clearOutputs();
                        medianLocationAndScaleFinderWorker = null;
                    }
				}

				medianLocationAndScaleFinderWorker = null;
				
			} else {

				// Fallback for large frames: one buffer, so each light is read fully and then
				// analysed before the next one is read.
				for (int light = 0; light < this.integrationWorker.frameCount; light++) {
					if (isCancelled()) {
						return null;
					}
					
					ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " analysing light " + (light + 1));

                    IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " analysing light " + (light + 1), null, 0, 0);

                    for (int channel = 0; channel < IntegrationWorker.bandCount; channel++) {
						if (isCancelled()) {
							return null;
						}
						
						IntegrationWorker.integrationMap.readFloats(channel * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, light, band_single);

                        ((BufferedImage) this.imageData[1]).getRaster().setSamples(0, 0, IntegrationWorker.imageWidth, IntegrationWorker.height, channel, band_single);
					}


                    medianLocationAndScaleFinderWorker = new LokationAndScaleEstimateWorker(this.imageData, null, scaleEstimator, uChannelString, true, this.referenceLight, -1, -1, testForZeroLocation, 0, null, includeZeroPixels);
                    IntegrationController.locationPool.submit(medianLocationAndScaleFinderWorker);

					while (!medianLocationAndScaleFinderWorker.isDone()) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							medianLocationAndScaleFinderWorker.cancel(true);
							medianLocationAndScaleFinderWorker = null;
							return null;
						}
					}

					try {
						medianLocationAndScaleFinderWorker.get();
					} catch (InterruptedException e) {
						this.cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
						this.cancel(true);
					} catch (CancellationException e) {
						this.cancel(true);
					}

					if (isCancelled()) {
						return null;
					}

					medianLocationsAndScales[light] = ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).getOutputs();

                    ((LokationAndScaleEstimateWorker) medianLocationAndScaleFinderWorker).clearOutputs();
					medianLocationAndScaleFinderWorker = null;
				}
			}
			
			// Asks for collection after the analysis buffers are released and before the model fit
			// allocates its own data.
			System.gc();

            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " performing LNC calculation...");

            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " performing LNC calculation...", null, 0, 0);

            double[][][] correctionModel = null;
			String model = null;
			double[] rmss = null;
            // False until a fit returns a model; the loop then retries only after a model
            // downgrade.
            boolean isFirstTry = false;

            // Ends when a model is found or by a return; if localNormalization is already false
            // the fit is skipped, correctionModel stays null, and nothing is applied this round.
            while (!isFirstTry & this.integrationWorker.localNormalization) {
                // The Catalog gets every light's measurements plus the image size and the current
                // lncDegree; it is rebuilt on each retry so a downgraded degree takes effect.
                catalogWorker = new Catalog(medianLocationsAndScales, this.integrationWorker.correctionSize, this.correctionInputs, IntegrationWorker.bandCount, IntegrationWorker.imageWidth, IntegrationWorker.height, this.integrationWorker.lncDegree);
                IntegrationController.catalogPool.submit(catalogWorker);

				while (!catalogWorker.isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						catalogWorker.cancel(true);
						catalogWorker = null;
						return null;
					}
				}

                Object[] correctionReturn = null;
				try {
					correctionReturn = catalogWorker.get();

				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("LocalNormalizationCorrectionWorker"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}

				if (isCancelled()) {
					return null;
				}

				// The returned array holds the model at index 0 (indexed by light, then channel),
				// the per-band RMS at index 1 and the model name at index 2.
				correctionModel = (double[][][]) correctionReturn[0];
				model = (String) correctionReturn[2];

                if (correctionModel == null) {
                    ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " no LNC result, trying to downgrade model");

                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " no LNC result, trying to downgrade model", null, 0, 0);

                    if (this.isCancelled()) {
                        return null;
                    }

                    // Moves one step down Catalog.models; for example lncDegree equal to models[2]
                    // becomes models[1], and a later failure at models[1] becomes models[0].
                    for (int i = 0; i < Catalog.models.length; i++) {
                        if (this.integrationWorker.lncDegree.equals(Catalog.models[i])) {
                            if (i>0) {
                                this.integrationWorker.lncDegree = Catalog.models[i-1];
                                ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " downgrade IC model to " + this.integrationWorker.lncDegree);

                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " downgrade IC model to " + this.integrationWorker.lncDegree, null, 0, 0);

                                break;
                            }
                        }
                    }

                    // Reaching models[0] switches local normalization off on integrationWorker and
                    // returns r as it stands, so earlier corrections already written to
                    // integrationMap remain.
                    if (this.integrationWorker.lncDegree.equals(Catalog.models[0])) {
                        ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " LNC turned of");

                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " LNC turned of", null, 0, 0);

                        this.integrationWorker.localNormalization = false;
                        catalogWorker = null;

                        this.correctionInputs = null;
                        medianLocationsAndScales = null;
                        correctionModel = null;
                        correctionReturn = null;

                        return r;
                    }

                } else {
                    if (this.isCancelled()) {
                        return null;
                    }

                    isFirstTry = true;
                    ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " received LNC result");

                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " received LNC result", null, 0, 0);

                    // One band is enough: previous RMS [0.5, 0.4, 0.3] and new [0.6, 0.39, 0.35]
                    // count as improved because of the second band.
                    boolean improved = false;
                    rmss = (double[]) correctionReturn[1];
                    for (int band = 0; band < IntegrationWorker.bandCount; band++) {
                        if (rmss[band] < minOfRMSs[band]) {
                            improved = true;
                        }
                    }
                    // Without improvement this round's model is discarded before it is applied, so
                    // integrationMap keeps the previous round's data and r keeps that round's
                    // figures.
                    if (!improved) {
                        ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " no further improvement in LNC RMS error, so quitting...");

                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " no further improvement in LNC RMS error, so quitting...", null, 0, 0);

                        correctionReturn = null;
                        catalogWorker = null;

                        medianLocationsAndScales = null;
                        correctionModel = null;
                        correctionReturn = null;

                        return r;
                    }

                    // Accepted figures become the new baseline that the next round must beat in at
                    // least one band.
                    r[0] = (double[]) correctionReturn[1];
                    r[1] = (String) correctionReturn[2];
                    r[2] = iter + 1;
                    minOfRMSs = rmss;
                }
            }

			if (isCancelled()) {
				return null;
			}

			System.gc();
			
			// Non-null only after an accepted fit in this round, so a skipped fit applies nothing.
			if (correctionModel != null) {
				if (isCancelled()) {
					return null;
				}

                String rms = "";
				// correctionModel[0].length is the channel count, and rmss is indexed by the same
				// channel.
				for (int channel = 0; channel < correctionModel[0].length; channel++) {
                    rms = rms + IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " channel " + (channel + 1) + " RMS " + ScientificFormat.formatFixedWidth(rmss[channel], 10) + System.lineSeparator();
				}

                ConsolePanel.writeLine(rms);
                ConsolePanel.writeLineMarkingStart(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC... ");

                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, rms, null, 0, 0);

                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC... ", null, 0, 0);

				catalogWorker = null;
				
				// One band at a time: read, correct, write back, so only band_single is in use.
				if (!simultaneousWriteApply) {
					for (int light = 0; light < correctionModel.length; light++) {
						for (int channel = 0; channel < correctionModel[light].length; channel++) {
							if (isCancelled()) {
								return null;
							}
							
							ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC...  light " + (light + 1) + " channel " + (channel + 1));

                            IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC...  light " + (light + 1) + " channel " + (channel + 1), null, 0, 0);

                            IntegrationWorker.integrationMap.readFloats(channel * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, light, band_single);
							// The worker is given the light and channel so that it uses the
							// matching slice of correctionModel, clipped against maxPixelValue.
							catalogWorker = new LocalNormalizationCorrectionWorker(band_single, IntegrationWorker.imageWidth, correctionModel, light, channel, model, this.integrationWorker.maxPixelValue);
                            IntegrationController.bandPool.submit(catalogWorker);

							while (!catalogWorker.isDone()) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
								}
								if (this.isCancelled()) {
									catalogWorker.cancel(true);
									catalogWorker = null;
									return null;
								}
							}

							try {
								catalogWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}

							catalogWorker = null;
							
							if (isCancelled()) {
								return null;
							}

                            // band_single is written back as it stands once the worker is done, at
                            // the same offset it was read from.
                            IntegrationWorker.integrationMap.writeFloats(channel * IntegrationWorker.pixelCount, band_single, light);

	                        if (this.isCancelled()) {
		                        return null;
	                        }
						}
					}
				} else {
					// the odd lights are corrected in a second buffer while the even ones are read and written
					float[] nextBand = new float[IntegrationWorker.pixelCount];

                    int light = 0;

					// Channel is the outer loop here, unlike the sequential path; each band of
					// each light is still corrected exactly once.
					for (int channel = 0; channel < correctionModel[0].length; channel++) {
						for (light = 0; light < correctionModel.length; light = light + 2) {
							// Mirrors the analysis pairing: from light 2 onward the odd light read
							// into nextBand on the previous pass is corrected while the current
							// even light is read into band_single.
							if (light-1>0 && light-1<this.integrationWorker.frameCount) {
                                catalogWorker = new LocalNormalizationCorrectionWorker(nextBand, IntegrationWorker.imageWidth, correctionModel, light-1, channel, model, this.integrationWorker.maxPixelValue);
                                IntegrationController.bandPool.submit(catalogWorker);
                            }
							
							if (isCancelled()) {
								return null;
							}
							
							ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC...  light " + (light + 1) + " channel " + (channel + 1));

                            IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC...  light " + (light + 1) + " channel " + (channel + 1), null, 0, 0);

                            IntegrationWorker.integrationMap.readFloats(channel * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, light, band_single);

                            if (light-1>0 && light-1<this.integrationWorker.frameCount) {
                                while (!catalogWorker.isDone()) {
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException e) {
                                    }
                                    if (isCancelled()) {
                                        catalogWorker.cancel(true);
                                        catalogWorker = null;
                                        return null;
                                    }
                                }

                                try {
                                    catalogWorker.get();
                                } catch (InterruptedException e) {
                                    this.cancel(true);
                                } catch (ExecutionException e) {
                                    WorkerErrorDialog.showWorkerError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
                                    this.cancel(true);
                                } catch (CancellationException e) {
                                    this.cancel(true);
                                }

                                catalogWorker = null;

                                if (isCancelled()) {
                                    return null;
                                }

                                // The odd light goes back to light - 1, where it was read from on
                                // the previous pass.
                                IntegrationWorker.integrationMap.writeFloats(channel * IntegrationWorker.pixelCount, nextBand, light - 1);

                                if (isCancelled()) {
                                    return null;
                                }
                            }
							
							// The even light's correction starts before the next odd light is
							// read, so the read of light + 1 overlaps it.
							catalogWorker = new LocalNormalizationCorrectionWorker(band_single, IntegrationWorker.imageWidth, correctionModel, light, channel, model, this.integrationWorker.maxPixelValue);
                            IntegrationController.bandPool.submit(catalogWorker);
							
							// Skipped on the last frame when the frame count is odd.
							if (light+1 < this.integrationWorker.frameCount) {
                                ConsolePanel.replaceLastLine(IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC...  light " + (light + 1 + 1) + " channel " + (channel + 1));

                                IntegrationController2.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: iter " + (iter + 1) + " applying LNC...  light " + (light + 1 + 1) + " channel " + (channel + 1), null, 0, 0);

                                IntegrationWorker.integrationMap.readFloats(channel * IntegrationWorker.pixelCount, IntegrationWorker.pixelCount, light + 1, nextBand);
							}
							
							while (!catalogWorker.isDone()) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
								}
								if (this.isCancelled()) {
									catalogWorker.cancel(true);
									catalogWorker = null;
									return null;
								}
							}

							try {
								catalogWorker.get();
							} catch (InterruptedException e) {
								this.cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
								this.cancel(true);
							} catch (CancellationException e) {
								this.cancel(true);
							}

							catalogWorker = null;
							
							if (isCancelled()) {
								return null;
							}

                            IntegrationWorker.integrationMap.writeFloats(channel * IntegrationWorker.pixelCount, band_single, light);

                            if (isCancelled()) {
								return null;
							}
							
							// Corrects and writes a final odd light immediately, as in the
							// analysis tail; with 4 frames light 3 is handled here on the pass for
							// light 2.
							if (light+1 == this.integrationWorker.frameCount-1) {
								catalogWorker = new LocalNormalizationCorrectionWorker(nextBand, IntegrationWorker.imageWidth, correctionModel, light + 1, channel, model, this.integrationWorker.maxPixelValue);
                                IntegrationController.bandPool.submit(catalogWorker);

								while (!catalogWorker.isDone()) {
									try {
										Thread.sleep(1L);
									} catch (InterruptedException e) {
									}
									if (this.isCancelled()) {
										catalogWorker.cancel(true);
										catalogWorker = null;
										return null;
									}
								}

								try {
									catalogWorker.get();
								} catch (InterruptedException e) {
									this.cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e, new String("LocalNormalizationCorrectionBandAdjusterWorker"));
									this.cancel(true);
								} catch (CancellationException e) {
									this.cancel(true);
								}

								catalogWorker = null;
								
								if (isCancelled()) {
									return null;
								}

                                IntegrationWorker.integrationMap.writeFloats(channel * IntegrationWorker.pixelCount, nextBand, light + 1);

                                if (isCancelled()) {
									return null;
								}
							}
						}
					}

					nextBand = null;
				}
			}

			// Drops this round's model and measurements before the next round allocates new ones.
			catalogWorker = null;
			
			correctionModel = null;
			medianLocationsAndScales = null;
			
			System.gc();
		}
		
		catalogWorker = null;
		
		// Reached after all rounds improved, with r describing the last one.
		return r;
	}

	@Override
	public void done() {
		try {
			this.get();

            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: finished succesfully");

            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationWorker.logPrefix + " LNC: finished succesfully", null, 0, 0);

		} catch (InterruptedException e) {
			ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: was interrupted");

        } catch (ExecutionException e) {
			ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: encountered an execution exeption");

			WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
        	
        } catch (CancellationException e) {
            // Also reached when computeCorrections returned null after this worker cancelled
            // itself because a subtask failed.
            ConsolePanel.writeLine(IntegrationWorker.logPrefix + " LNC: was cancelled");
        }

		
		// Releases the image buffers and correction inputs on every outcome.
		this.imageData = null;
        this.correctionInputs = null;
	}

	
	@Override
	protected Object [] doInBackground() {
		return this.computeCorrections();
	 }
}
