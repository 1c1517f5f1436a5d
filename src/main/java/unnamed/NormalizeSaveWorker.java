package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Background worker that writes the normalized light frames. doInBackground returns a flat array
 * of three slots per frame (saved result, header keys, header values), and done() hands those to
 * FrameDetailsUpdater tasks.
 */
class NormalizeSaveWorker extends SwingWorker<Object[], Void> {
	final NormalizeSavePanel settings;

	/*
	 * Constructor
	 */
	public NormalizeSaveWorker(NormalizeSavePanel panel) {
		super();
		this.settings = panel;
	}// end constructor

	/*
	 * Do in background
	 */
	@Override
	protected Object[] doInBackground() {
		return saveNormalizedFrames();
	}// end background task

	/*
	 * Background saving routine
	 */
	protected Object[] saveNormalizedFrames() {
		//check if we can save anymore...
		if (!this.settings.lightsAvailable || !this.settings.allLightsNormalized || NormalizeSavePanel.useCustomSaveDir) {
			// Cancels before any work if there are no lights, the lights are not all normalized,
			// or a custom save directory is selected. The isCancelled check below then returns
			// null.
			this.cancel(true);
		}

		if (this.isCancelled()) {
			return null;
		}

		// Math.min(x, 100) keeps every progress value within SwingWorker's 0..100 range. A value
		// above 100 would make setProgress throw.
		this.setProgress(Math.min(1, 100));

		//ensure normalization has finished
		while (!NormalizationState.pendingSaveFlag) {// while tasks still running
			//sleep
			try {
				// Polls every 500 ms until normalization reports ready. An interrupt ends the save
				// with a null result.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}// end while tasks still running

		//check no workers in single queue
		while (IntegrationController.singleTaskPool.getQueue().size() > 0) {//while queue has entries
			//sleep
			try {
				// Waits for the single task pool queue to drain, so saving does not overlap queued
				// frame-table work.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}//end while

		//sleep
		try {
			// Fixed 500 ms pause before checking the frame list state.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return null;
		}
		// Waits until no details update is running, the frame list is visible and its counter is
		// zero. The copies taken later are read from this stable table.
		while (FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
			//sleep
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return null;
			}
		}//end while
		// A cancelled normalization also cancels the save, because there would be nothing valid to
		// write.
		if (NormalizationState.resetFlag) {
			//inform user
			ConsolePanel.writeLine("5) NORMALIZE: cancelling the saving of normalized frames because normalization was cancelled");
			this.cancel(true);
		}
		if (this.isCancelled()) {
			return null;
		}
		//verify master calibration files
		CalibrationVerifyWorker verifyTask = new CalibrationVerifyWorker();
		// The task listens to its own property changes.
		verifyTask.addPropertyChangeListener(verifyTask);
		verifyTask.execute();

		//wait for other tasks to finish
		while (FrameDetailsUpdater.updating || !CalibrationVerifyWorker.calibrationRunning || !FrameListPanel.visible
			|| FrameListPanel.getCounter() != 0) {//while tasks still running
			//sleep
			try {
				// Interrupts are ignored here. The loop exits when its conditions clear, or on
				// cancelling.
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			// On cancel the task is cancelled and set to null, and this worker ends before
			// verifyTask.get() is reached.
			if (this.isCancelled()) {
				verifyTask.removePropertyChangeListener(verifyTask);
				verifyTask.cancel(true);
				verifyTask = null;
				return null;
			}
		}//end while

		//get boolean result from task
		boolean verificationResult = false;
		try {
			// A false or failed verification leads to re-matching below. Every exception cancels
			// this worker.
			verificationResult = (Boolean) verifyTask.get();
		} catch (InterruptedException e) {
			this.cancel(true);
		} catch (ExecutionException e) {
			// Failures inside the verify task are shown to the user before the save is cancelled.
			WorkerErrorDialog.showWorkerError(e, new String("VerifyCalibrationMasters"));
			this.cancel(true);
		} catch (CancellationException e) {
			this.cancel(true);
		}

		//finished, dereference task
		verifyTask.removePropertyChangeListener(verifyTask);
		verifyTask = null;

		// Stops here if verification was cancelled, interrupted or failed.
		if (this.isCancelled()) {
			return null;
		}

		//re-match masters if necessary to frames
		if (!verificationResult) {//if re-match needed
			//rematch masters
			CalibrationMatchWorker matchTask = new CalibrationMatchWorker();
			// Re-matching uses the same self-listener, poll-and-cancel pattern as verification
			// above.
			matchTask.addPropertyChangeListener(matchTask);
			matchTask.execute();

			//wait for other tasks to finish
			while (FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible
				|| FrameListPanel.getCounter() != 0) {//while tasks still running
				//sleep
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				if (this.isCancelled()) {
					matchTask.removePropertyChangeListener(matchTask);
					matchTask.cancel(true);
					matchTask = null;
					return null;
				}
			}//end while

			//wait for the re-match result
			try {
				// Only completion matters here. The re-match result itself is discarded.
				matchTask.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ReMatchCalibrationMasters"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			matchTask.removePropertyChangeListener(matchTask);
			matchTask = null;

			if (this.isCancelled()) {
				return null;
			}
		}//end if re-match needed

		//init progress monitor
		this.settings.progressMonitor.startWorker();

		// Each message goes both to the progress monitor's console and to the main console.
		this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: start saving normalized frames...", null, 0, 0);
		ConsolePanel.writeLine("5) NORMALIZE: start saving normalized frames...");

		//get copies of frame table details
		Object[][] frameList = MatrixOperations.copy(IntegrationController.frameRows);
		// Works on copies of the shared frame tables, so later edits to IntegrationController do
		// not change this run.
		Object[][] frameStatusList = MatrixOperations.copy(IntegrationController.starAnalysisResults);
		Object[][][] frameDetailList = MatrixOperations.copy(IntegrationController.registrationResults);
		Object[] frameHeaderList = MatrixOperations.copy(IntegrationController.normalizationResults);
		Object[][][] registeredDetailsList = null;
		if (this.settings.applyRegistration) {
			// A second copy of frameDetails is passed to every loader when registration is
			// applied, and stays null otherwise.
			registeredDetailsList = MatrixOperations.copy(IntegrationController.registrationResults);
		}

		int noImages = 0;
		for (int i = 0; i < frameList.length; i++) {
			// A frame is counted when its label contains frameTypes[0], column 0 is true, status
			// column 6 is true and detail [0][4] is true. The copy loop below must use the same
			// test so the array is filled exactly.
			if (((String) frameList[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((Boolean) frameList[i][0]) && (Boolean) frameStatusList[i][6]
				&& ((Boolean) frameDetailList[i][0][4])) {
				noImages++;
				if (this.isCancelled()) {
					return null;
				}
			}
		}

		// Returns null with no message. done() then runs the updater with no files.
		if (noImages == 0) {
			//no images
			return null;
		}

		if (this.settings.progressMonitor.isCancelled()) {
			this.cancel(true);
		}
		if (this.isCancelled()) {
			return null;
		}

		// 3% after counting. Setup then runs up to 5%, and the frame loop covers 5..95.
		this.setProgress(Math.min(3, 100));

		//get composition mode history for addition output
		Object[] compositionModeHistory = new Object[23];
		//store the reference frame name (written as the REF header cards)
		compositionModeHistory[1] = IntegrationController.referenceFrame.getName().toString();
		//get composition history list if required
		if (this.settings.applyRegistration) {//if registration happened
			// If several frames match, the last matching frame's history wins for both fields.
			String interpolationMethod = null;
			String stackingMethod = null;
			for (int i = 0; i < frameDetailList.length; i++) {
				if ((Boolean) frameStatusList[i][6] && ((Boolean) frameDetailList[i][0][4])) {
					Object[] cHistory = (Object[]) frameDetailList[i][0][8];
					if (cHistory != null) {
						if (cHistory[14] != null) {
							interpolationMethod = ((String) cHistory[14]);
						}
						if (cHistory[0] != null) {
							stackingMethod = ((String) cHistory[0]);
						}
						cHistory = null;
					}//end if
				}//end if
			}//end for

			compositionModeHistory[2] = this.settings.compositionMode;
			compositionModeHistory[3] = interpolationMethod;
			compositionModeHistory[4] = stackingMethod;

			/*[17]
			 * string type of final projection (if any)*/
			if (AstroPixelProcessor.interpolationKernels[0].equals(stackingMethod)) {
				compositionModeHistory[17] = AstroPixelProcessor.projectionMethods[0];
			} else {
				compositionModeHistory[17] = this.settings.projection;
			}

			// Rounds the output scale to three decimals. For example, 1.23456 becomes 1235 and
			// then 1.235.
			float drizzleScale = (int) Math.round(this.settings.outputScale * 1000.0);
			drizzleScale = drizzleScale / 1000;

			compositionModeHistory[12] = AstroPixelProcessor.stackingModes[0];
			compositionModeHistory[13] = this.settings.interpolationMethod;
			compositionModeHistory[14] = null;
			compositionModeHistory[15] = null;
			compositionModeHistory[16] = drizzleScale;

		}// end if registration happened

		// These slots are filled whether or not registration was applied. Slot 20 stays null
		// unless the background is neutralized.
		compositionModeHistory[0] = this.settings.normalizeMethod;
		compositionModeHistory[19] = this.settings.scaleMethod;
		if (this.settings.neutralizeBackground) {//if neutralizing
			compositionModeHistory[20] = "neutralize bg";
		}//end if  neutralizing
		compositionModeHistory[21] = this.settings.pixelFormat;

		//create array to hold frames
		Object[][] normalizedFrames = new Object[noImages][6];

		int frameCounter = 0;
		for (int i = 0; i < frameList.length; i++) {//for each frame
			// Same selection test as the count above, so frameCounter ends equal to noImages.
			if (((String) frameList[i][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((Boolean) frameList[i][0]) && ((Boolean) frameStatusList[i][6])
				&& ((Boolean) frameDetailList[i][0][4])) {
				//enabled light frame, get details
				normalizedFrames[frameCounter][0] = (String) frameList[i][1];//label - 0
				normalizedFrames[frameCounter][1] = (File) frameList[i][2];//file - 1
				normalizedFrames[frameCounter][2] = ((Double) frameList[i][3]).doubleValue();
				normalizedFrames[frameCounter][3] = ((Double) frameList[i][4]).doubleValue();
				normalizedFrames[frameCounter][4] = (String) frameList[i][12];
				normalizedFrames[frameCounter][5] = (String) frameList[i][16];
				//increase array counter
				frameCounter++;
				if (this.isCancelled()) {
					return null;
				}
			}//end if frame enabled and is light and linear
		}//end for each frame

		//inform user
		this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: " + frameCounter + " normalized frames to save", null, 0, 0);
		ConsolePanel.writeLine("5) NORMALIZE: " + frameCounter + " normalized frames to save");

		//check if cancelled
		if (this.settings.progressMonitor.isCancelled()) {
			this.cancel(true);
		}
		if (this.isCancelled()) {
			return null;
		}

		this.setProgress(Math.min(5, 100));

		//array to store results
		Object[] savedResults = null;

		// Cannot happen after the noImages == 0 return above. It is kept as a guard with a user
		// warning.
		if (normalizedFrames.length < 1) {
			JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
				"Please supply more than 0 frames for saving",
				"No frames selected...", JOptionPane.WARNING_MESSAGE);
			this.setProgress(Math.min(10, 100));
		} else {//something in the matrix
			//create image loaders
			ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: creating image loaders...");
			this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: creating image loaders...", null, 0, 0);
			this.settings.progressMonitor.setSubTaskString("5) NORMALIZE: saving normalized frames: creating image loaders...");
			GeneralImageLoader[] loaders = new GeneralImageLoader[normalizedFrames.length];
			//set up option flags
			String format = "FITS";
			int quality = 100;
			String colorProfile = null;
			String bitDepth = "32 bits floats";
			// Passed to the first saver as its bit-depth index, alongside the "32 bits floats"
			// string.
			int bitDepthIndex = 72;
			boolean fileWasSaved = false;
			boolean saveAsCopy = true;
			boolean saveFormatIndexValid = true;
			boolean saveProfiles = true;
			boolean saveHeaderOptions = true;
			boolean saveQuality = true;
			boolean saveFlagsValid = true;
			boolean saveBitDepthOptions = true;

			for (int s = 0; s < normalizedFrames.length; s++) {//create loaders
				if (this.settings.progressMonitor.isCancelled()) {
					this.cancel(true);
				}
				if (this.isCancelled()) {
					return null;
				}

				//get calibration frame details
				boolean biasFound = false;
				File biasFile = null;
				String biasType = null;
				boolean darkFound = false;
				boolean darkOptimization = false;
				double[] darkOptimizationLimits = null;
				File darkFile = null;
				String darkType = null;
				boolean flatFound = false;
				File flatFile = null;
				String flatType = null;
				boolean badPixelMapFound = false;
				File badPixelMapFile = null;
				String badPixelMapType = null;
				// Calibration masters are looked up per light file. A null result leaves every
				// found flag false.
				Object[] calibrationDetails = CalibrationWorker2.findCalibrationDetails((File) normalizedFrames[s][1]);
				if (calibrationDetails != null) {//if calibration details for this frame
					//bias
					if (calibrationDetails[1] != null) {//if bias
						biasFile = (File) calibrationDetails[1];
						biasType = (String) calibrationDetails[2];
						biasFound = true;
					}//end if bias
					//dark
					if (calibrationDetails[3] != null) {//if dark
						darkFile = (File) calibrationDetails[3];
						darkType = (String) calibrationDetails[4];
						// Index 9 is unboxed without a null check, so it must hold a Boolean
						// whenever a dark is present.
						darkOptimization = (Boolean) calibrationDetails[9];
						if (calibrationDetails[10] != null) {//if optimisation scaling limits
							darkOptimizationLimits = (double[]) calibrationDetails[10];
						}//end if optimisation scaling limits
						darkFound = true;
					}//end if dark
					//flat
					if (calibrationDetails[5] != null) {//if flat
						flatFile = (File) calibrationDetails[5];
						flatType = (String) calibrationDetails[6];
						flatFound = true;
					}//end if flat
					//bad pixel map
					if (calibrationDetails[7] != null) {//if BPM
						badPixelMapFile = (File) calibrationDetails[7];
						badPixelMapType = (String) calibrationDetails[8];
						badPixelMapFound = true;
					}//end if BPM
					calibrationDetails = null;
				}//end if calibration details for this frame
				if (this.settings.progressMonitor.isCancelled()) {
					this.cancel(true);
				}
				if (this.isCancelled()) {
					return null;
				}

				// Defaults to 0 if no detail row matches.
				int arrIndex = 0;
				String targetFilter = (String) normalizedFrames[s][5];
				//find the index of this frame in the detail list
				for (int i = 0; i < frameDetailList.length; i++) {
					// Compares by reference, so this only matches the same File object held in
					// both tables. Both tables were copied, so a match depends on
					// MatrixOperations.copy keeping the element references. If several rows match,
					// the last one wins.
					if ((File) (frameDetailList[i][0][3]) == (File) (normalizedFrames[s][1])) {
						arrIndex = i;
					}
				}

				//create loader
				loaders[s] = new GeneralImageLoader(
					targetFilter,
					"linearImage",
					false,
					(File) normalizedFrames[s][1],
					this.settings.minLevel,
					this.settings.midLevel,
					this.settings.maxLevel,
					this.settings.useCompositionMode,
					this.settings.stackingMode,
					this.settings.rejectionMode,
					this.settings.useFlat,
					false,
					darkFound,
					darkFile,
					darkType,
					badPixelMapFound,
					badPixelMapFile,
					badPixelMapType,
					biasFound,
					biasFile,
					biasType,
					flatFound,
					flatFile,
					flatType,
					this.settings.applyRegistration,
					registeredDetailsList,
					arrIndex,
					frameHeaderList,
					this.settings.normalizeMethod,
					this.settings.scaleMethod,
					this.settings.neutralizeBackground,
					this.settings.skipExisting,
					this.settings.overwrite,
					this.settings.outputScale,
					this.settings.exposure,
					this.settings.outputName,
					true,
					IntegrationController.noFlatBlur,
					this.settings.compositionMode,
					this.settings.interpolationMethod,
					this.settings.projection,
					"getStackCompositionString",
					false,
					0.0,
					AstroPixelProcessor.frameTypes[0],
					darkOptimization,
					darkOptimizationLimits,
					this.settings.useBias,
					this.settings.lightData,
					this.settings.lightWeights,
					this.settings.useDark,
					this.settings.sigmaLow,
					this.settings.useOutlierRejection,
					this.settings.sigmaHigh,
					this.settings.useWeights,
					this.settings.kappa);

				//null variables
				biasFile = null;
				biasType = null;
				darkFile = null;
				darkType = null;
				darkOptimizationLimits = null;
				flatFile = null;
				flatType = null;
				badPixelMapFile = null;
				badPixelMapType = null;

			}//end create loader array

			//free the task flag
			AlignAndResampleTask.cachedComposition = null;
			//inform user
			this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: loading and applying normalization parameters...", null, 0, 0);
			this.settings.progressMonitor.setSubTaskString("5) NORMALIZE: saving normalized frames: loading and applying normalization parameters...");

			//create array to hold saved results
			savedResults = new Object[normalizedFrames.length * 3];

			//save frames
			for (int p = 0; p < normalizedFrames.length; p++) {//for each light frame
				if (this.settings.progressMonitor.isCancelled()) {
					this.cancel(true);
				}
				if (this.isCancelled()) {
					return null;
				}

				this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
					"5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " frames",
					null, 0, 0);
				ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " frames");

				Object[] lightDetails = null;
				//run loader
				try {//load image
					// Loaders run one at a time. Each one is awaited by 1 ms polling so a cancel
					// can stop it.
					loaders[p].execute();
					//wait for loader to finish
					while (!loaders[p].isDone()) {//wait for loader to finish
						if (this.settings.progressMonitor.isCancelled()) {
							this.cancel(true);
						}
						if (this.isCancelled()) {
							loaders[p].cancel(true);
							return null;
						}
						Thread.sleep(1);
					}//end wait for loader to finish

					//retrieve image
					lightDetails = (Object[]) loaders[p].get();

					//store scaling factors in the frame table
					if (loaders[p].isDarkScalingEnabled()) {
						double[] scalingFactors = null;

						if (lightDetails[42] != null) {
							scalingFactors = ((double[]) lightDetails[42]);
						}

						File frameFile = loaders[p].getFrameFile();

						int rows = IntegrationController.calibrationDetails.length;
						for (int y = 0; y < rows; y++) {
							//compare file names
							File tableFile = ((File) (IntegrationController.calibrationDetails[y][0]));
							// Compares by path string, so only the first matching table row gets
							// the scaling factors, which may be null.
							if (frameFile.toString().equals(tableFile.toString())) {
								IntegrationController.calibrationDetails[y][10] = scalingFactors;
								frameFile = null;
								tableFile = null;
								scalingFactors = null;
								break;
							}
							tableFile = null;
						}
						frameFile = null;
						scalingFactors = null;
					}

					//clear loader
					loaders[p] = null;

				} catch (InterruptedException e) {
					// A failed load skips this frame. Its three result slots stay null, and done()
					// passes null keys for it.
					continue;
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
					continue;
				} catch (CancellationException e) {
					continue;
				}

				//frame save file name
				String fName = null;
				String nName = ImageFormats.stripExtension(((File) normalizedFrames[p][1]).getName());
				if (this.settings.applyRegistration) {
					// Output names add "-reg-norm" or "-norm" to the source name without its
					// extension.
					fName = (nName + "-reg-norm");
				} else {
					fName = (nName + "-norm");
				}

				//get exposure
				double frameExposure = (double) lightDetails[17];
				//get debayer & colour method
				String debayerMethod = (String) lightDetails[20];
				String colourMethod = (String) lightDetails[19];
				double targetScale = (double) lightDetails[18];

				//get header arrays
				String[] keyList = (String[]) lightDetails[43];
				String[] valList = (String[]) lightDetails[44];

				//create frame saver
				GeneralFrameSaver frameSaver = new GeneralFrameSaver(
					fileWasSaved,
					saveAsCopy,
					saveFormatIndexValid,
					NormalizeSavePanel.saveNormalizedDirectory,
					false,
					fName,
					saveProfiles,
					format,
					saveHeaderOptions,
					bitDepth,
					saveBitDepthOptions,
					quality,
					saveQuality,
					colorProfile,
					saveFlagsValid,
					bitDepthIndex,
					true,
					lightDetails,
					AstroPixelProcessor.frameTypes[4],
					"no",
					"",
					debayerMethod,
					frameExposure,
					colourMethod,
					targetScale,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					keyList,
					valList,
					compositionModeHistory,
					true,
					false);

				//add property change so saver is ready
				frameSaver.addPropertyChangeListener(frameSaver);

				//run saver
				IntegrationController.saveExecutor.submit(frameSaver);
				//wait for saver to finish
				while (!frameSaver.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					if (this.settings.progressMonitor.isCancelled()) {
						this.cancel(true);
					}
					if (this.isCancelled()) {
						frameSaver.cancel(true);
						frameSaver = null;
						return null;
					}
				}

				//dereference image
				lightDetails = null;

				//clear array entry
				savedResults[p * 3] = null;//filepath
				savedResults[(p * 3) + 1] = null;//keylist
				savedResults[(p * 3) + 2] = null;//vallist

				//get result
				try {
					/*
					 * 0: saved result
					 * 1: keyList
					 * 2: valList
					 * */

					savedResults[(p * 3)] = frameSaver.get();
					// Keys and values are stored only when the save succeeded.
					savedResults[(p * 3) + 1] = keyList;
					savedResults[(p * 3) + 2] = valList;

				} catch (InterruptedException e) {
					//inform user
					ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " encountered an interruption...");
					this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " encountered an interruption...", null, 0, 0);
					continue;
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
					//inform user
					ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " encountered an execution exception...");
					this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " encountered an execution exception...", null, 0, 0);

					continue;
				} catch (CancellationException e) {
					//inform user
					ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " was cancelled...");
					this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " was cancelled...", null, 0, 0);
					// A cancelled saver cancels the whole worker. The code then still reads the
					// saver's options, and returns at the isCancelled check further down.
					this.cancel(true);
				}

				//save factors for next saver
				NormalizeSavePanel.saveNormalizedDirectory = frameSaver.getOutputDirectory();
				saveFlagsValid = false;
				saveAsCopy = false;
				saveBitDepthOptions = false;
				saveProfiles = false;
				saveFormatIndexValid = false;
				saveQuality = false;
				saveHeaderOptions = false;
				fileWasSaved = frameSaver.isFileWritten();
				format = frameSaver.getFormatName();
				bitDepth = frameSaver.getBitDepth();
				colorProfile = frameSaver.getColorProfile();
				quality = frameSaver.getJpegQuality();
				bitDepthIndex = frameSaver.getBitDepthIndex();
				String saveName = frameSaver.getSavedFileName();

				frameSaver.clearResults();
				frameSaver.removePropertyChangeListener(frameSaver);
				frameSaver = null;

				//check if cancelled
				if (this.isCancelled()) {
					return null;
				}

				//inform user
				ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " was saved succesfully - " + saveName);
				this.settings.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "5) NORMALIZE: saving normalized frames: frame " + (p + 1) + " of " + normalizedFrames.length + " was saved succesfully - " + saveName, null, 0, 0);

				//clear variables
				keyList = null;
				valList = null;
				saveName = null;

				if (this.isCancelled()) {
					return null;
				}

				//update progress
				double conversionProgress = Math.floor(5D + ((90D) * ((double) (p + 1) / normalizedFrames.length)));
				this.setProgress(Math.min((int) conversionProgress, 100));

			}//end for each light frame

			//check if cancelled
			if (this.settings.progressMonitor.isCancelled()) {
				this.cancel(true);
			}
			if (this.isCancelled()) {
				return null;
			}
			//free the task flag
			AlignAndResampleTask.cachedComposition = null;

		}//end if something in the table

		// A null result here comes only from the empty-matrix branch. Otherwise the per-frame
		// results are returned.
		this.setProgress(Math.min(98, 100));

		//dereference
		normalizedFrames = null;
		frameList = null;
		frameStatusList = null;
		frameDetailList = null;
		frameHeaderList = null;
		registeredDetailsList = null;

		this.setProgress(Math.min(100, 100));

		//return results object
		return savedResults;
	}// end saveFrames routine

	/*
	 * Done
	 */
	@Override
	public void done() {

		//get results
		Object[] results = null;
		try {//to get results
			// get() rethrows the background outcome. A cancel surfaces here as a
			// CancellationException.
			results = this.get();
			//inform user
			ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames finished successfully");

		} catch (InterruptedException e) {
			//inform user
			ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames encountered an interruption...");
			IntegrationController.appendLog(new String("5) NORMALIZE : save normalized frames"));
		} catch (ExecutionException e) {
			//inform user
			ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames encountered an execution exception...");
			WorkerErrorDialog.showWorkerError(e, new String("SaveNormalisedLightsActionListener"));
			IntegrationController.appendLog(new String("5) NORMALIZE : save normalized frames"));
		} catch (CancellationException e) {
			//inform user
			ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames was cancelled...");
			IntegrationController.appendLog(new String("5) NORMALIZE : save normalized frames"));
		}

		//free the task flag
		AlignAndResampleTask.cachedComposition = null;

		//dereference progress monitor
		this.settings.progressMonitor.dispose();
		// The monitor field is cleared, so this panel's monitor cannot be used after the run ends.
		this.settings.progressMonitor = null;

		//trigger a file refresh for any affected directories
		int noSets = 0;
		if (results != null) {
			/*
			 * 0: saved result
			 * 1: keyList
			 * 2: valList
			 * */
			noSets = results.length / 3;
			// One updater is queued per result triple. Only the last one is flagged isLast. Failed
			// frames send a one-element array holding null.
			for (int v = 0; v < noSets; v++) {
				File[] filesToAdd = new File[1];
				if (results[v * 3] != null) {
					filesToAdd[0] = (File) (results[v * 3]);
				}
				String[] keys = null;
				if (results[(v * 3) + 1] != null) {
					keys = (String[]) results[(v * 3) + 1];
				}
				String[] vals = null;
				if (results[(v * 3) + 2] != null) {
					vals = (String[]) results[(v * 3) + 2];
				}

				boolean isLast = false;
				if (v == noSets - 1) {
					isLast = true;
				}

				//update file details
				FrameDetailsUpdater updater = new FrameDetailsUpdater(
					false,
					filesToAdd,
					AstroPixelProcessor.frameTypes[4],
					this.settings.registrationApplied,
					false,
					false,
					isLast,
					keys,
					vals);
				updater.addPropertyChangeListener(updater);
				// The single task pool runs the updaters in submission order, and the save worker
				// waits on this same queue.
				IntegrationController.singleTaskPool.submit(updater);

				//dereference
				filesToAdd = null;
				updater = null;
			}
			//dereference
			results = null;
		} else {
			//update file details
			FrameDetailsUpdater updater = new FrameDetailsUpdater(
				false,
				null,
				null,
				this.settings.registrationApplied,
				false,
				false,
				true,
				null,
				null);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}

		//dereference
		System.gc();

	}//end done task

}//end class
