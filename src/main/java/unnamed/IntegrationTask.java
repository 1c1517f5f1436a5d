package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

// Runs the background work of one integration: it checks the preconditions, verifies or
// re-matches the calibration masters, loads the frames, and integrates, analyses and saves each group.
/**
 * Swing worker that turns the batch's integration settings into the 23-slot dialogItems row; the
 * constructor copies the user's settings, and fillRowData may replace them with count-derived
 * ones.
 */
/**
 * Runs performIntegration off the event thread; done() then releases the shared maps, queues frame
 * updates for each output file and starts the next processing step.
 */
class IntegrationTask extends SwingWorker {
	
	private double progressValue = 0.0;
	final IntegrationController2 batch;
	private boolean rejectionEnabled;
	private float lowKappa;
	private float highKappa;
	private String frameSuffix;
	private String rejectionFilter;
	private String rejectionOption;
	private String outputName;
	private String weightsMode;
	private String modeName;
	private boolean saveRejectionMap;
	private File referenceFile;
    private double totalExposure = 0.0;
    private String integrationLabel;

	public IntegrationTask(IntegrationController2 batch)
	{
		this.batch = batch;
		modeName = batch.integrationAlgorithm;
		weightsMode = batch.weights;
		rejectionFilter = batch.rejectionFilter;
		rejectionOption = batch.diffractionProtection;
		lowKappa = batch.lowRejection;
		highKappa = batch.highRejection;
		rejectionEnabled = batch.useLnRejection;
	}

	private void fillRowData(int cnt) {
		batch.dialogItems = null;
		// A fresh array each call, so slots not set below, such as 20 when auto normalization is
		// off, stay null instead of keeping the previous row's value.
		batch.dialogItems = new Object[23];
		// Only the integration algorithm at index 3 derives settings from the frame count; every
		// other choice copies the batch values unchanged in the else branch.
		if (batch.integrationAlgorithm.equals(AstroPixelProcessor.integrationMethods[3]))
		{
			// settings are derived from the count
			if (batch.drizzleIntegration)
			{
				this.modeName = AstroPixelProcessor.integrationMethods[0];
			}
			else
				if (batch.mosaicMode)
				{
					this.modeName = AstroPixelProcessor.integrationMethods[0];
				} 
				else
					if (cnt < 8) {
						this.modeName = AstroPixelProcessor.integrationMethods[1];
					}
					else
						this.modeName = AstroPixelProcessor.integrationMethods[0];
			if (batch.mosaicMode)
				this.weightsMode = AstroPixelProcessor.weightOptions[0];
			else
				if (cnt < 16)
				{
					this.weightsMode = AstroPixelProcessor.weightOptions[0];
				}
				else
				{
					this.weightsMode = AstroPixelProcessor.weightOptions[2];
				}
	
			// The batch.cometMode branch takes priority over mosaicMode and the count,
			// and resets every derived value, including modeName and weightsMode chosen above.
			if (batch.cometMode)
			{
				this.weightsMode = AstroPixelProcessor.weightOptions[0];
				this.modeName = AstroPixelProcessor.integrationMethods[0];
				this.rejectionEnabled = false;
				this.rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
				this.lowKappa = 6.0f;
				this.highKappa = 2.0f;
				this.rejectionOption = Integer.toString(5);
			}
			else
				if (batch.mosaicMode)
				{
					this.rejectionEnabled = false;
					this.rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
					this.lowKappa = 6.0f;
					this.highKappa = 2.0f;
					this.rejectionOption = Integer.toString(5);
				}
				else
				{
					//REGULAR
					if (cnt <= 4)
					{
						this.rejectionEnabled = false;
						this.rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
						this.lowKappa = 6.0f;
						this.highKappa = 2.0f;
					}
					else
						if (cnt > 4 && cnt <= 8)
						{
							this.rejectionEnabled = false;
							this.rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
							this.lowKappa = 6.0f;
							this.highKappa = 2.0f;
						}
						else
							if (cnt > 8 && cnt <= 12)
							{
								this.rejectionEnabled = false;
								this.rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
								this.lowKappa = 6.0f;
								this.highKappa = 2.1f;
							}
							else
								if (cnt > 12 && cnt <= 16)
								{
									this.rejectionEnabled = false;
									this.rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
									this.lowKappa = 6.0f;
									this.highKappa = 2.2f;
								}
								else
								{
									this.rejectionEnabled = true;
									this.rejectionFilter = AstroPixelProcessor.rejectionFilters[4];
									if (cnt < 32)
									{
									// Linear ramp over 16 < cnt < 32, e.g. cnt = 24 gives 6.0 +
									// 2.0*8/16 = 7.0 here and 2.5 + 1.5*0.5 = 3.25 below; from cnt
									// = 32 on, the values are fixed at 8.0 and 4.0.
									this.lowKappa = 6.0f+2.0f*((float)(cnt-16)/16.0f);	//6.0f-> 8.0f
									this.highKappa = 2.5f+1.5f*((float)(cnt-16)/16.0f);	//2.5f-> 4.0f
									}
									else
									{
									this.lowKappa = 8.0f;
									this.highKappa = 4.0f;
									}
								}
					// The rejectionOption thresholds line up with the highKappa bands above: 5 up to 8
					// frames, 6 up to 12, 7 up to 16, 8 up to 80.
					if (cnt <= 8)
					{
						this.rejectionOption = Integer.toString(5);
					}
					else
						if (cnt > 8 && cnt <= 12)
						{
							this.rejectionOption = Integer.toString(6);
						}
						else
							if (cnt > 12 && cnt <= 16)
							{
								this.rejectionOption = Integer.toString(7);
							}
							else
								if (cnt > 16 && cnt <= 80)
								{
									this.rejectionOption = Integer.toString(8);
								}
								else
									this.rejectionOption = Integer.toString((int) (Math.round((double)(cnt)/ 10.0)));
				}
		}
		else {
			this.modeName = batch.integrationAlgorithm;
			this.weightsMode = batch.weights;
			this.rejectionFilter = batch.rejectionFilter;
			this.rejectionOption = batch.diffractionProtection;
			this.lowKappa = batch.lowRejection;
			this.highKappa = batch.highRejection;
			this.rejectionEnabled = batch.useLnRejection;
		}
		// Applied on both paths, so copied user values are rounded the same way as derived ones.
		this.lowKappa = RoundingUtil.roundToFiveDecimals(lowKappa);
		this.highKappa = RoundingUtil.roundToFiveDecimals(highKappa);
		// saveRejectionMap is true only with a normalization mode other than index 0 and
		// batch.createRejectionMap set.
		if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0]))
		{
			if (batch.createRejectionMap)
				this.saveRejectionMap = true;
			else
				this.saveRejectionMap = false;
		} else
			this.saveRejectionMap = false;
		// values rounded to three decimals
		float integrationScale= (int)Math.round(batch.integrationScale*1000.0)/1000f;
		float dropDrizzle = (int)Math.round(batch.dropSize*1000.0)/1000f;
		if (batch.drizzleIntegration)
		{
			if (batch.bayerDrizzle)
				batch.dialogItems[12] = AstroPixelProcessor.integrationModes[2];
			else
				batch.dialogItems[12] = AstroPixelProcessor.integrationModes[1];
			batch.dialogItems[13] = null;
			batch.dialogItems[14] = dropDrizzle;
			batch.dialogItems[15] = batch.drizzleKernel;
		} else
		{
			batch.dialogItems[12] =	AstroPixelProcessor.integrationModes[0];
			batch.dialogItems[13] = batch.interpolationKernel;
			batch.dialogItems[14] = null;
			batch.dialogItems[15] = null;
		}
		batch.dialogItems[16] = integrationScale;
		batch.dialogItems[0] = batch.normalizationMethod;
		batch.dialogItems[19] = batch.scaleEstimator;
		if (batch.neutralizeBackground)
			batch.dialogItems[20] = "neutralize bg";
		batch.dialogItems[21] = batch.normalizationMode;
		if (batch.useMultiBandBlending)
			batch.dialogItems[18] = "MBB" + (int)Math.round(batch.multiBandBlendingPercent)+" %";
		else
			batch.dialogItems[18] = "no MBB";
		batch.dialogItems[5] = this.weightsMode;
		batch.dialogItems[6] = this.modeName;
		batch.dialogItems[7] = this.rejectionFilter;
		// With normalization mode 0, slots 8 to 11 are cleared, so the rejectionOption, pixel scale and drop
		// size do not appear in the row.
		if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0]))
		{
			if (!this.rejectionEnabled)
				batch.dialogItems[8] = null;
			else
				batch.dialogItems[8] = "LN rejection";
			batch.dialogItems[9] = this.rejectionOption;
			batch.dialogItems[10] = lowKappa;
			batch.dialogItems[11] = highKappa;
		}
		else 
		{
			batch.dialogItems[8] = null;
			batch.dialogItems[9] = null;
			batch.dialogItems[10] = null;
			batch.dialogItems[11] = null;
		}
		batch.dialogItems[1] = referenceFile.getName().toString();
		batch.dialogItems[2] = batch.compositionMode;
		batch.dialogItems[3] = batch.registrationMode;
		batch.dialogItems[4] = batch.registrationModel;
		// Slot 17 is forced to gradient mode 0 when the saved title is title option 0, whatever
		// batch.projectionMethod holds.
		if (batch.registrationModel.equals(AstroPixelProcessor.titleOptions[0]))
		{
			batch.dialogItems[17] = AstroPixelProcessor.gradientModes[0];
		}
		else
		{
			batch.dialogItems[17] = batch.projectionMethod;
		}
		outputName = batch.objectName + frameSuffix;
	}



    protected Object[] performIntegration() {
        if (batch.processingCancelled || !batch.lightsAvailable || batch.cancelledByUser || IntegrationController2.saveDirectoryCancelled) {
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }

        // wait until the settings, the task queue and the frame list are idle
        while (!NormalizationState.pendingSaveFlag) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }
        while (IntegrationController.singleTaskPool.getQueue().size() > 0) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ignore) {
            return null;
        }
        while (FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }
        while (UpdateNumberOfLightsWorker.working) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignore) {
                return null;
            }
        }

        if (NormalizationState.resetFlag) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: normalization was broken down, so cancelling integration as well.");
            cancel(true);
        }
        if (isCancelled()) {
            return null;
        }

        if ((Boolean) IntegrationController.normalizationResults[4]) {
            if (batch.multiChannelSetting.equals("noMultiChannel")) {
                JTextArea textArea = new JTextArea();
                textArea.setFont(AstroPixelProcessor.consoleFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.setEditable(false);

                textArea.append("" + System.lineSeparator());
                textArea.append("This is a warning!" + System.lineSeparator() + System.lineSeparator());
                textArea.append("You have loaded both Color and Monochrome light frames." + System.lineSeparator() + System.lineSeparator());
                textArea.append("Please restart processing with Multi-Channel processing enabled in" + System.lineSeparator() + System.lineSeparator()
                        + " 1) LOAD" + System.lineSeparator() + System.lineSeparator());
                textArea.append("To be able to complete integrating the Color and Monochrome data." + System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Please use the Multi-Channel processing option in 1) Load.",
                        JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                cancel(true);

                if (isCancelled()) {
                    return null;
                }

            } else if (!batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])) {
                JTextArea textArea = new JTextArea();
                textArea.setFont(AstroPixelProcessor.consoleFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.setEditable(false);

                textArea.append("" + System.lineSeparator());
                textArea.append("This is a warning!" + System.lineSeparator() + System.lineSeparator());
                textArea.append("You have loaded both Color and Monochrome light frames." + System.lineSeparator() + System.lineSeparator());
                textArea.append("The integration setting for Multi-Channel processing is not set to" + System.lineSeparator() + System.lineSeparator());
                textArea.append("integrate per channel" + System.lineSeparator() + System.lineSeparator());
                textArea.append("We will set it to - integrate per channel - now, so you can" + System.lineSeparator()
                        + "continue integrating both your Color and Monochrome data." + System.lineSeparator() + System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, textArea, "Incompatible Multi-Channel processing option set!",
                        JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                AstroPixelProcessor.channelIntegrationComboBox.setSelectedIndex(0);
                batch.multiChannelSetting = AstroPixelProcessor.channelIntegrationComboBox.getItemAt(AstroPixelProcessor.channelIntegrationComboBox.getSelectedIndex());
            }
        }

        IntegrationController2.starAnalysisDisabled = false;
        if (IntegrationController.frameRows != null && IntegrationController.starAnalysisResults != null) {
            for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                if (((String) IntegrationController.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])
                        && (Boolean) IntegrationController.starAnalysisResults[i][6] && (Boolean) IntegrationController.starAnalysisResults[i][8]) {
                    IntegrationController2.starAnalysisDisabled = true;
                    break;
                }
            }
        }

        CalibrationVerifyWorker calibrationVerifyWorker = new CalibrationVerifyWorker();
        calibrationVerifyWorker.addPropertyChangeListener(calibrationVerifyWorker);
        calibrationVerifyWorker.execute();

        while (FrameDetailsUpdater.updating || !CalibrationVerifyWorker.calibrationRunning || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ignore) {}
            if (isCancelled()) {
                calibrationVerifyWorker.removePropertyChangeListener(calibrationVerifyWorker);
                calibrationVerifyWorker.cancel(true);
                calibrationVerifyWorker = null;
                return null;
            }
        }

        boolean mastersVerified = false;
        try {
            mastersVerified = (Boolean) calibrationVerifyWorker.get();
        } catch (InterruptedException ignore) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, "VerifyCalibrationMasters");
            cancel(true);
        } catch (CancellationException ignore) {
            cancel(true);
        }

        calibrationVerifyWorker.removePropertyChangeListener(calibrationVerifyWorker);

        if (isCancelled()) {
            return null;
        }

        if (!mastersVerified) {
            CalibrationMatchWorker calibrationMatchWorker = new CalibrationMatchWorker();
            calibrationMatchWorker.addPropertyChangeListener(calibrationMatchWorker);
            calibrationMatchWorker.execute();

            while (FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ignore) {}
                if (isCancelled()) {
                    calibrationMatchWorker.removePropertyChangeListener(calibrationMatchWorker);
                    calibrationMatchWorker.cancel(true);
                    calibrationMatchWorker = null;
                    return null;
                }
            }

            try {
                calibrationMatchWorker.get();
            } catch (InterruptedException ignore) {
                cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, "ReMatchCalibrationMasters");
                cancel(true);
            } catch (CancellationException ignore) {
                cancel(true);
            }

            calibrationMatchWorker.removePropertyChangeListener(calibrationMatchWorker);

            if (isCancelled()) {
                return null;
            }
        }

        IntegrationController2.progressMonitor = new ConsolePanel(AstroPixelProcessor.mainFrame, "6) INTEGRATE", "6) INTEGRATE: integrating light frames...", true,
                AstroPixelProcessor.defaultTimeoutMs);
        setProgress(Math.min(1, 100));

        Object[][] frameRows = MatrixOperations.copy(IntegrationController.frameRows);
        Object[][] frameTags = MatrixOperations.copy(IntegrationController.filterSessionRows);
        Object[] options = MatrixOperations.copy(IntegrationController.normalizationResults);
        Object[][] frameFlags = MatrixOperations.copy(IntegrationController.starAnalysisResults);
        Object[][][] frameDetails = MatrixOperations.copy(IntegrationController.registrationResults);

        IntegrationController2.normalizationDone = (Boolean) options[3];

        batch.mosaicMode = false;
        batch.cometMode = false;
        IntegrationController2.registrationEnabled = true;

        // find out if this is a mosaic or comet integration
        for (int i = 0; i < frameDetails.length; i++) {
            if ((Boolean) frameFlags[i][6] && (Boolean) frameDetails[i][0][4]) {
                Object[] parameters = (Object[]) frameDetails[i][0][8];
                if (parameters != null) {
                    if (parameters[0] != null) {
                        batch.registrationModel = (String) parameters[0];
                    }
                    if (parameters[14] != null) {
                        batch.registrationMode = (String) parameters[14];
                        if (((String) parameters[14]).equals(AstroPixelProcessor.registrationModes[1])) {
                            batch.mosaicMode = true;
                            break;
                        }
                        if (((String) parameters[14]).equals(AstroPixelProcessor.registrationModes[2])) {
                            batch.cometMode = true;
                            break;
                        }
                        if (((String) parameters[14]).equals(AstroPixelProcessor.registrationModes[3])) {
                            IntegrationController2.registrationEnabled = false;
                            break;
                        }
                    }
                }
            }
        }

        if (batch.mosaicMode) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: detected a mosaic integration");
        } else if (batch.cometMode) {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: detected a comet integration");
        } else {
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: detected a regular/non-mosaic/non-comet integration");
        }

        batch.warnMosaicCompositionMode();

        IntegrationController2.progressMonitor.startWorker();
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                "6) INTEGRATE: integrating light frames...", null, 0, 0);
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, IntegrationController2.projectionLog, null, 0, 0);

        // the selected frame is the reference frame, else the middle one
        int referenceIndex = -1;
        for (int i = 0; i < frameRows.length; i++) {
            if (IntegrationController.selectedFile == (File) frameRows[i][2]) {
                referenceIndex = i;
            }
        }
        if (referenceIndex == -1) {
            referenceIndex = (int) (frameRows.length / 2.0 - 1.0);
            if (referenceIndex < 0) {
                referenceIndex = 0;
            }
        }
        referenceFile = (File) frameRows[referenceIndex][2];

        boolean hasFlatDark = false;
        File flatDarkFile = null;
        String flatDarkName = null;
        boolean hasDark = false;
        boolean isBayerDark = false;
        double[] darkChannelMultipliers = null;
        File darkFile = null;
        String darkName = null;
        boolean hasFlat = false;
        File flatFile = null;
        String flatName = null;
        boolean hasBadPixelMap = false;
        File badPixelFile = null;
        String badPixelName = null;

        Object[] calibration = CalibrationWorker2.findCalibrationDetails((File) frameRows[referenceIndex][2]);
        if (calibration != null) {
            if (calibration[1] != null) {
                flatDarkFile = (File) calibration[1];
                flatDarkName = (String) calibration[2];
                hasFlatDark = true;
            }
            if (calibration[3] != null) {
                darkFile = (File) calibration[3];
                darkName = (String) calibration[4];
                isBayerDark = (Boolean) calibration[9];
                if (calibration[10] != null) {
                    darkChannelMultipliers = (double[]) calibration[10];
                }
                hasDark = true;
            }
            if (calibration[5] != null) {
                flatFile = (File) calibration[5];
                flatName = (String) calibration[6];
                hasFlat = true;
            }
            if (calibration[7] != null) {
                badPixelFile = (File) calibration[7];
                badPixelName = (String) calibration[8];
                hasBadPixelMap = true;
            }
        }

        if (isCancelled()) {
            return null;
        }

        String referenceTag = (String) frameRows[referenceIndex][16];

        int referenceDetailIndex = 0;
        for (int i = 0; i < frameDetails.length; i++) {
            if ((File) frameDetails[i][0][3] == (File) frameRows[referenceIndex][2]) {
                referenceDetailIndex = i;
            }
        }

        GeneralImageLoader referenceLoader = new GeneralImageLoader(referenceTag, "linearImage", false, (File) frameRows[referenceIndex][2],
                batch.redMultiplier, batch.greenMultiplier, batch.blueMultiplier, batch.useBayerCfa, batch.debayerAlgorithm, batch.cfaPattern,
                batch.bayerDataOnly, false, hasDark, darkFile, darkName, hasBadPixelMap, badPixelFile, badPixelName, hasFlatDark, flatDarkFile,
                flatDarkName, hasFlat, flatFile, flatName, false, null, referenceDetailIndex, options, batch.normalizationMethod,
                batch.scaleEstimator, batch.neutralizeBackground, batch.drizzleIntegration, batch.bayerDrizzle, batch.integrationScale,
                batch.dropSize, batch.drizzleKernel, true, IntegrationController.noFlatBlur, batch.compositionMode, batch.interpolationKernel,
                batch.projectionMethod, "getComposition", batch.useMultiBandBlending, batch.multiBandBlendingPercent, AstroPixelProcessor.frameTypes[0],
                isBayerDark, darkChannelMultipliers, batch.adaptivePedestal, batch.xCoefficients, batch.yCoefficients, batch.coldColumnCorrection,
                batch.coldColumnKappa, batch.hotColumnCorrection, batch.hotColumnKappa, batch.hotPixelCorrection, batch.hotPixelKappa);

        // the reference frame gives a possible adaptive pedestal level for the integrations
        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: loading the reference frame to get a possible adaptive pedestal level in the integration(s)...");
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                "6) INTEGRATE: loading the reference frame to get a possible adaptive pedestal level...", null, 0, 0);
        double pedestal = 0.0;

        try {
            IntegrationWorker.executor.submit(referenceLoader);

            while (!referenceLoader.isDone()) {
                if (isCancelled()) {
                    referenceLoader.cancel(true);
                    return null;
                }
                Thread.sleep(1L);
            }

            pedestal = (Double) ((Object[]) referenceLoader.get())[48];

            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: got adaptive pedestal level for the integration(s) : " + pedestal);
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    "6) INTEGRATE: got adaptive pedestal level for the integration(s) : " + pedestal, null, 0, 0);

            System.gc();

        } catch (InterruptedException ignore) {
            cancel(true);
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, "GeneralImageLoader");
            cancel(true);
        } catch (CancellationException ignore) {
            cancel(true);
        }

        // count the light frames that will be integrated
        int frameCount = 0;
        for (int k = 0; k < frameRows.length; k++) {
            if (((String) frameRows[k][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRows[k][0]
                    && (Boolean) frameFlags[k][6] && (Boolean) frameDetails[k][0][4] && ((String) frameRows[k][10]).contains(" INTEGRATE")) {
                frameCount++;
                if (isCancelled()) {
                    return null;
                }
            }
        }

        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("6) INTEGRATE: found: " + frameCount + " light frames to integrate...");
        int totalFrames = frameCount;
        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                "6) INTEGRATE: found: " + frameCount + " light frames to integrate...", null, 0, 0);

        if (frameCount == 0) {
            return null;
        }
        if (isCancelled()) {
            return null;
        }

        setProgress(Math.min(3, 100));

        // [0] name, [1] file, [2]/[3] frame values, [4] quality, [5]/[6] row details,
        // [7] signal, [8] noise, [9] star density, [10] star shape, [11] grouped flag,
        // [12] group number, [13] channel tags, [14] session tags, [15] index,
        // [16] channel levels, [17] channel noise
        Object[][] frames = new Object[frameCount][18];
        int filled = 0;
        int groupCount = 0;

        for (int k = 0; k < frameRows.length; k++) {
            if (((String) frameRows[k][1]).contains(AstroPixelProcessor.frameTypes[0]) && (Boolean) frameRows[k][0]) {
                double signalSum = 0.0;
                double noiseSum = 0.0;

                if ((Boolean) frameFlags[k][6] && (Boolean) frameDetails[k][0][4] && ((String) frameRows[k][10]).contains(" INTEGRATE")) {
                    frames[filled][0] = (String) frameRows[k][1];
                    frames[filled][1] = (File) frameRows[k][2];
                    frames[filled][2] = ((Double) frameRows[k][3]).doubleValue();
                    frames[filled][3] = ((Double) frameRows[k][4]).doubleValue();
                    frames[filled][5] = (String) frameRows[k][12];
                    frames[filled][6] = (String) frameRows[k][16];

                    if (IntegrationController2.normalizationDone) {
                        Object[] analysis = (Object[]) ((Object[][]) options[1])[k][0];
                        double quality = (Double) analysis[0];
                        frames[filled][4] = quality;
                        double[] signals = (double[]) analysis[3];
                        double[] noises = (double[]) analysis[4];
                        for (int c = 0; c < noises.length; c++) {
                            signalSum += signals[c];
                            noiseSum += noises[c];
                        }
                        frames[filled][16] = noises;
                        frames[filled][7] = signalSum;
                        frames[filled][8] = noiseSum;
                        if (IntegrationController2.starAnalysisDisabled) {
                            frames[filled][9] = 1;
                            frames[filled][10] = 1.0;
                        } else {
                            frames[filled][9] = ((Integer) analysis[2]).intValue();
                            double[] shape = (double[]) analysis[1];
                            double larger;
                            double smaller;
                            if (shape[0] >= shape[1]) {
                                larger = shape[0];
                                smaller = shape[1];
                            } else {
                                smaller = shape[0];
                                larger = shape[1];
                            }
                            double averageShape = (shape[0] + shape[1]) / 2.0;
                            frames[filled][10] = smaller / larger * (3.0 / averageShape);
                        }
                        double[] channelNoise = (double[]) ((Object[][]) options[2])[k][1];
                        frames[filled][17] = channelNoise;
                    } else {
                        double[] ones = new double[3];
                        ones[0] = 1.0;
                        ones[1] = 1.0;
                        ones[2] = 1.0;
                        if (IntegrationController2.registrationEnabled) {
                            if (IntegrationController2.starAnalysisDisabled) {
                                frames[filled][4] = (double) (Float) frameFlags[k][1];
                                frames[filled][9] = 1;
                                frames[filled][10] = 1.0;
                            } else {
                                frames[filled][4] = ((Double) frameDetails[k][0][12]).doubleValue();
                                frames[filled][9] = ((Integer) frameDetails[k][0][14]).intValue();
                                double[] shape = (double[]) frameDetails[k][0][13];
                                frames[filled][10] = StarShapeMetrics.roundness(shape);
                            }
                            frames[filled][7] = 1.0;
                            frames[filled][8] = 1.0;
                            frames[filled][16] = ones;
                            frames[filled][17] = ones;
                        } else if (!IntegrationController2.starAnalysisDisabled) {
                            frames[filled][4] = (double) (Float) frameFlags[k][1];
                            frames[filled][9] = ((Integer) frameFlags[k][0]).intValue();
                            float[] shape = (float[]) frameFlags[k][2];
                            frames[filled][10] = StarShapeMetrics.roundness(shape);
                            frames[filled][7] = 1.0;
                            frames[filled][8] = 1.0;
                            frames[filled][16] = ones;
                            frames[filled][17] = ones;
                        } else {
                            frames[filled][4] = 1.0;
                            frames[filled][9] = 1;
                            frames[filled][10] = 1.0;
                            frames[filled][7] = 1.0;
                            frames[filled][8] = 1.0;
                            frames[filled][16] = ones;
                            frames[filled][17] = ones;
                        }
                    }

                    frames[filled][11] = false;
                    frames[filled][12] = groupCount;

                    if (frameTags != null) {
                        String path = ((File) frameRows[k][2]).toString();
                        for (int t = 0; t < frameTags.length; t++) {
                            if (path.equals(((File) frameTags[t][0]).toString())) {
                                if (frameTags[t][1] != null) {
                                    frames[filled][13] = (String[]) frameTags[t][1];
                                }
                                if (frameTags[t][2] != null) {
                                    frames[filled][14] = (String[]) frameTags[t][2];
                                }
                                break;
                            }
                        }
                    }

                    frames[filled][15] = filled;
                    filled++;

                    if (isCancelled()) {
                        return null;
                    }
                }
            }
        }

        String[] channelTags = null;
        String[] sessionTags = null;
        boolean keepGroupResults = false;
        batch.pendingIntegrations = null;
        if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                | batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
            keepGroupResults = true;
            batch.pendingIntegrations = new ArrayList<>();
        }

        // largest number of frames sharing a tag, used for the disk space estimate
        int maxChannelMatches = 0;
        int maxSessionMatches = 0;
        if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[0])) {
            for (int g = 0; g < frames.length; g++) {
                int matches = 0;
                if (frames[g][14] != null) {
                    sessionTags = (String[]) frames[g][14];
                }
                for (int h = 0; h < frames.length; h++) {
                    if (frames[h][14] != null) {
                        String[] otherTags = (String[]) frames[h][14];
                        tagSearch:
                        for (int t = 0; t < otherTags.length; t++) {
                            for (int s = 0; s < sessionTags.length; s++) {
                                if (otherTags[t].equals(sessionTags[s])) {
                                    matches++;
                                    break tagSearch;
                                }
                            }
                        }
                    }
                }
                if (matches > maxSessionMatches) {
                    maxSessionMatches = matches;
                }
                sessionTags = null;
            }
        } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])
                && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
            for (int g = 0; g < frames.length; g++) {
                int matches = 0;
                if (frames[g][13] != null) {
                    channelTags = (String[]) frames[g][13];
                }
                for (int h = 0; h < frames.length; h++) {
                    if (frames[h][13] != null) {
                        String[] otherTags = (String[]) frames[h][13];
                        tagSearch:
                        for (int t = 0; t < otherTags.length; t++) {
                            for (int s = 0; s < channelTags.length; s++) {
                                if (otherTags[t].equals(channelTags[s])) {
                                    matches++;
                                    break tagSearch;
                                }
                            }
                        }
                    }
                }
                if (matches > maxChannelMatches) {
                    maxChannelMatches = matches;
                }
                channelTags = null;
            }
        }

        // assign group numbers by the channel and session tags
        for (int g = 0; g < frames.length; g++) {
            if (!frames[g][11].equals(true)) {
                frames[g][11] = true;
                groupCount++;
                frames[g][12] = groupCount;
                boolean deferred = false;
                if (frames[g][13] != null) {
                    channelTags = (String[]) frames[g][13];
                }
                if (frames[g][14] != null) {
                    sessionTags = (String[]) frames[g][14];
                }
                for (int h = g + 1; h < frames.length; h++) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (channelTags == null && sessionTags == null) {
                        if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if ((batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])
                            | batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2]))
                            && channelTags != null && sessionTags == null) {
                        boolean channelMatch = false;
                        if (frames[h][13] != null) {
                            String[] otherTags = (String[]) frames[h][13];
                            channelSearch:
                            for (int t = 0; t < otherTags.length; t++) {
                                for (int s = 0; s < channelTags.length; s++) {
                                    if (otherTags[t].equals(channelTags[s])) {
                                        channelMatch = true;
                                        break channelSearch;
                                    }
                                }
                            }
                        }
                        if (!channelMatch && !(Boolean) frames[h][11]) {
                            frames[h][12] = groupCount + 1;
                            deferred = true;
                        } else if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[1]) && channelTags != null
                            && sessionTags == null) {
                        if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if (channelTags == null
                            && (batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[0])
                            | batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2]))
                            && sessionTags != null) {
                        boolean sessionMatch = false;
                        if (frames[h][14] != null) {
                            String[] otherTags = (String[]) frames[h][14];
                            sessionSearch:
                            for (int t = 0; t < otherTags.length; t++) {
                                for (int s = 0; s < sessionTags.length; s++) {
                                    if (otherTags[t].equals(sessionTags[s])) {
                                        sessionMatch = true;
                                        break sessionSearch;
                                    }
                                }
                            }
                        }
                        if (!sessionMatch && !(Boolean) frames[h][11]) {
                            frames[h][12] = groupCount + 1;
                            deferred = true;
                        } else if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if (channelTags == null && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[1])
                            && sessionTags != null) {
                        if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if ((batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])
                            | batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2]))
                            && channelTags != null
                            && (batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[0])
                            | batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2]))
                            && sessionTags != null) {
                        boolean channelMatch = false;
                        if (frames[h][13] != null) {
                            String[] otherTags = (String[]) frames[h][13];
                            channelSearch:
                            for (int t = 0; t < otherTags.length; t++) {
                                for (int s = 0; s < channelTags.length; s++) {
                                    if (otherTags[t].equals(channelTags[s])) {
                                        channelMatch = true;
                                        break channelSearch;
                                    }
                                }
                            }
                        }
                        boolean sessionMatch = false;
                        if (frames[h][14] != null) {
                            String[] otherTags = (String[]) frames[h][14];
                            sessionSearch:
                            for (int t = 0; t < otherTags.length; t++) {
                                for (int s = 0; s < sessionTags.length; s++) {
                                    if (otherTags[t].equals(sessionTags[s])) {
                                        sessionMatch = true;
                                        break sessionSearch;
                                    }
                                }
                            }
                        }
                        if (channelMatch && sessionMatch || (Boolean) frames[h][11]) {
                            if (frames[h][11].equals(false)) {
                                frames[h][11] = true;
                                frames[h][12] = groupCount;
                            }
                        } else {
                            frames[h][12] = groupCount + 1;
                            deferred = true;
                        }
                    } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[1]) && channelTags != null
                            && (batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[0])
                            | batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2]))
                            && sessionTags != null) {
                        boolean sessionMatch = false;
                        if (frames[h][14] != null) {
                            String[] otherTags = (String[]) frames[h][14];
                            sessionSearch:
                            for (int t = 0; t < otherTags.length; t++) {
                                for (int s = 0; s < sessionTags.length; s++) {
                                    if (otherTags[t].equals(sessionTags[s])) {
                                        sessionMatch = true;
                                        break sessionSearch;
                                    }
                                }
                            }
                        }
                        if (!sessionMatch && !(Boolean) frames[h][11]) {
                            frames[h][12] = groupCount + 1;
                            deferred = true;
                        } else if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if ((batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])
                            | batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2]))
                            && channelTags != null && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[1])
                            && sessionTags != null) {
                        boolean channelMatch = false;
                        if (frames[h][13] != null) {
                            String[] otherTags = (String[]) frames[h][13];
                            channelSearch:
                            for (int t = 0; t < otherTags.length; t++) {
                                for (int s = 0; s < channelTags.length; s++) {
                                    if (otherTags[t].equals(channelTags[s])) {
                                        channelMatch = true;
                                        break channelSearch;
                                    }
                                }
                            }
                        }
                        if (!channelMatch && !(Boolean) frames[h][11]) {
                            frames[h][12] = groupCount + 1;
                            deferred = true;
                        } else if (frames[h][11].equals(false)) {
                            frames[h][11] = true;
                            frames[h][12] = groupCount;
                        }
                    } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[1]) && channelTags != null
                            && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[1]) && sessionTags != null
                            && frames[h][11].equals(false)) {
                        frames[h][11] = true;
                        frames[h][12] = groupCount;
                    }
                }
                if (!deferred) {
                    break;
                }
            }
            if (isCancelled()) {
                return null;
            }
        }

        // progress share of each integration, one more when the group results are merged afterwards
        double groupShare;
        if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                | batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
            groupShare = 1.0 / (groupCount + 1.0);
        } else {
            groupShare = 1.0 / groupCount;
        }

        // six entries per group: result, rejection map, normalization map, weight map, channel tags, session tags
        Object[] results = new Object[6 * groupCount];
        setProgress(Math.min(5, 100));
        if (isCancelled()) {
            return null;
        }

        for (int group = 1; group <= groupCount; group++) {
            if (isCancelled()) {
                return null;
            }
            String[] groupChannelTags = null;
            String[] groupSessionTags = null;
            double maxExposure = 0.0;
            double maxQuality = 0.0;
            double maxSignal = 0.0;
            double minNoise = Double.MAX_VALUE;
            double maxStars = 0.0;
            double maxShape = 0.0;
            totalExposure = 0.0;
            String report = "6) INTEGRATE: analytical results per frame: " + System.lineSeparator();
            int groupFrames = 0;
            for (int n = 0; n < frames.length; n++) {
                if (isCancelled()) {
                    return null;
                }
                if (((Integer) frames[n][12]).intValue() == group) {
                    String tagLabel = "";
                    if (frames[n][13] != null) {
                        groupChannelTags = (String[]) frames[n][13];
                        String joined = "";
                        for (int t = 0; t < groupChannelTags.length; t++) {
                            if (t == 0) {
                                joined = groupChannelTags[t];
                            } else {
                                joined = joined + "_" + groupChannelTags[t];
                            }
                        }
                        tagLabel = tagLabel + joined + " - ";
                    }
                    if (frames[n][14] != null) {
                        groupSessionTags = (String[]) frames[n][14];
                        String joined = "";
                        for (int t = 0; t < groupSessionTags.length; t++) {
                            if (t == 0) {
                                joined = groupSessionTags[t];
                            } else {
                                joined = joined + "_" + groupSessionTags[t];
                            }
                        }
                        tagLabel = tagLabel + joined + " - ";
                    }
                    if ((Double) frames[n][3] > maxExposure) {
                        maxExposure = (Double) frames[n][3];
                    }
                    if ((Double) frames[n][4] > maxQuality) {
                        maxQuality = (Double) frames[n][4];
                    }
                    if ((Double) frames[n][7] > maxSignal) {
                        maxSignal = (Double) frames[n][7];
                    }
                    if ((Double) frames[n][8] < minNoise) {
                        minNoise = (Double) frames[n][8];
                    }
                    if (((Integer) frames[n][9]).intValue() > maxStars) {
                        maxStars = ((Integer) frames[n][9]).intValue();
                    }
                    if ((Double) frames[n][10] > maxShape) {
                        maxShape = (Double) frames[n][10];
                    }
                    report = report + "6) INTEGRATE: integration: " + tagLabel + " frame: " + (groupFrames + 1) + " exposure: "
                            + AstroPixelProcessor.decimalFormat.format(((Double) frames[n][3]).doubleValue())
                            + " Signal to Noise Ratio (SNR): " + ScientificFormat.formatFixedWidth((Double) frames[n][7], 10) + " noise "
                            + ScientificFormat.formatFixedWidth((Double) frames[n][8], 10) + " star density " + ((Integer) frames[n][9]).intValue()
                            + " star shape " + AstroPixelProcessor.precisionFormat.format(((Double) frames[n][10]).doubleValue())
                            + " quality " + AstroPixelProcessor.decimalFormat.format(((Double) frames[n][4]).doubleValue())
                            + System.lineSeparator();
                    totalExposure += (Double) frames[n][3];
                    groupFrames++;
                }
            }
            String summary = report + "6) INTEGRATE: integration: total exposure time: " + Math.round(totalExposure) + " seconds = "
                    + AstroPixelProcessor.decimalFormat.format(totalExposure / 60.0) + " minutes = "
                    + AstroPixelProcessor.longDecimalFormat.format(totalExposure / 3600.0) + " hours";
            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(summary);
            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, summary, null, 0, 0);
            totalExposure = Math.round(totalExposure);

            int loaderCount = groupFrames;
            int channelCount = -1;
            for (int n = 0; n < frames.length; n++) {
                if (isCancelled()) {
                    return null;
                }
                if (((Integer) frames[n][12]).intValue() == group) {
                    channelCount = ((double[]) frames[n][16]).length;
                }
            }
            double[][] frameLevels = new double[channelCount][groupFrames];
            double[][] frameNoise = new double[channelCount][groupFrames];
            int column = 0;
            for (int n = 0; n < frames.length; n++) {
                if (isCancelled()) {
                    return null;
                }
                if (((Integer) frames[n][12]).intValue() == group) {
                    double[] levels = (double[]) frames[n][16];
                    double[] noises = (double[]) frames[n][17];
                    for (int c = 0; c < channelCount; c++) {
                        frameLevels[c][column] = levels[c];
                        frameNoise[c][column] = noises[c];
                    }
                    column++;
                }
            }

            int referenceFrame = -1;
            if (referenceFrame == -1) {
                referenceFrame = (int) (loaderCount / 2.0 - 1.0);
                if (referenceFrame < 0) {
                    referenceFrame = 0;
                }
            }

            if (column < 1) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        "Please supply more than 1 frame for integration", "We will not integrate one frame...", JOptionPane.WARNING_MESSAGE);
            } else {
                double[] referenceLevels = new double[frameLevels.length];
                double[] referenceNoise = new double[frameNoise.length];
                for (int c = 0; c < frameNoise.length; c++) {
                    referenceLevels[c] = frameLevels[c][referenceFrame];
                    referenceNoise[c] = frameNoise[c][referenceFrame];
                }
                double[] medianLevels = new double[frameLevels.length];
                double[] medianNoise = new double[frameNoise.length];
                for (int c = 0; c < frameLevels.length; c++) {
                    medianLevels[c] = StatisticsUtils.median(frameLevels[c], false);
                    medianNoise[c] = StatisticsUtils.median(frameNoise[c], false);
                }
                Object[] integrated = null;
                if (isCancelled()) {
                    return null;
                }
                setProgress(Math.min((int) (5.0 + 90.0 * groupShare * (group - 1.0) + 90.0 * groupShare * 0.05), 100));

                String channelLabel = null;
                String[] groupChannels = null;
                if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[1]) && groupChannelTags != null) {
                    ArrayList<String> uniqueTags = new ArrayList<>();
                    for (int n = 0; n < frames.length; n++) {
                        if (((Integer) frames[n][12]).intValue() == group && frames[n][13] != null) {
                            String[] tags = (String[]) frames[n][13];
                            if (tags != null && tags.length > 0) {
                                for (int t = 0; t < tags.length; t++) {
                                    String tag = tags[t];
                                    boolean known = false;
                                    for (int m = 0; m < uniqueTags.size(); m++) {
                                        if (tag.equals(uniqueTags.get(m))) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        uniqueTags.add(tag);
                                    }
                                }
                            }
                        }
                    }
                    if (uniqueTags.size() > 0) {
                        groupChannels = new String[uniqueTags.size()];
                        for (int t = 0; t < uniqueTags.size(); t++) {
                            if (t == 0) {
                                channelLabel = uniqueTags.get(t);
                            } else {
                                channelLabel = channelLabel + "_" + uniqueTags.get(t);
                            }
                            groupChannels[t] = uniqueTags.get(t);
                        }
                    }
                } else if (groupChannelTags != null) {
                    groupChannels = new String[groupChannelTags.length];
                    for (int t = 0; t < groupChannelTags.length; t++) {
                        if (t == 0) {
                            channelLabel = groupChannelTags[t];
                        } else {
                            channelLabel = channelLabel + "_" + groupChannelTags[t];
                        }
                        groupChannels[t] = groupChannelTags[t];
                    }
                }

                String sessionLabel = null;
                String[] groupSessions = null;
                if (batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[1]) && groupSessionTags != null) {
                    ArrayList<String> uniqueTags = new ArrayList<>();
                    for (int n = 0; n < frames.length; n++) {
                        if (((Integer) frames[n][12]).intValue() == group && frames[n][14] != null) {
                            String[] tags = (String[]) frames[n][14];
                            if (tags != null && tags.length > 0) {
                                for (int t = 0; t < tags.length; t++) {
                                    String tag = tags[t];
                                    boolean known = false;
                                    for (int m = 0; m < uniqueTags.size(); m++) {
                                        if (tag.equals(uniqueTags.get(m))) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        uniqueTags.add(tag);
                                    }
                                }
                            }
                        }
                    }
                    if (uniqueTags.size() > 0) {
                        groupSessions = new String[uniqueTags.size()];
                        for (int t = 0; t < uniqueTags.size(); t++) {
                            if (t == 0) {
                                sessionLabel = uniqueTags.get(t);
                            } else {
                                sessionLabel = sessionLabel + "_" + uniqueTags.get(t);
                            }
                            groupSessions[t] = uniqueTags.get(t);
                        }
                    }
                } else if (groupSessionTags != null) {
                    groupSessions = new String[groupSessionTags.length];
                    for (int t = 0; t < groupSessionTags.length; t++) {
                        if (t == 0) {
                            sessionLabel = groupSessionTags[t];
                        } else {
                            sessionLabel = sessionLabel + "_" + groupSessionTags[t];
                        }
                        groupSessions[t] = groupSessionTags[t];
                    }
                }

                frameSuffix = "";
                if (channelLabel == null && sessionLabel == null) {
                    frameSuffix = "";
                } else if (channelLabel != null && sessionLabel == null) {
                    frameSuffix = "-" + channelLabel;
                } else if (channelLabel == null && sessionLabel != null) {
                    frameSuffix = "-" + sessionLabel;
                } else {
                    frameSuffix = "-" + channelLabel + "-" + sessionLabel;
                }

                fillRowData(loaderCount);

                // frame weights in percent of the best frame
                short[] weights = new short[column];
                int w = 0;
                for (int n = 0; n < frames.length; n++) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (((Integer) frames[n][12]).intValue() == group) {
                        if (weightsMode.equals(AstroPixelProcessor.weightOptions[0])) {
                            weights[w] = 100;
                        } else if (weightsMode.equals(AstroPixelProcessor.weightOptions[1])) {
                            weights[w] = (short) (int) Math.round(Math.sqrt(((Double) frames[n][3]).doubleValue() / maxExposure) * 100.0);
                        } else if (weightsMode.equals(AstroPixelProcessor.weightOptions[2])) {
                            weights[w] = (short) (int) Math.round(((Double) frames[n][4]).doubleValue() / maxQuality * 100.0);
                        } else if (weightsMode.equals(AstroPixelProcessor.weightOptions[3])) {
                            weights[w] = (short) (int) Math.round(((Double) frames[n][7]).doubleValue() / maxSignal * 100.0);
                        } else if (weightsMode.equals(AstroPixelProcessor.weightOptions[4])) {
                            weights[w] = (short) (int) Math.round(minNoise / ((Double) frames[n][8]).doubleValue() * 100.0);
                        } else if (weightsMode.equals(AstroPixelProcessor.weightOptions[5])) {
                            weights[w] = (short) (int) Math.round(((Integer) frames[n][9]).intValue() / maxStars * 100.0);
                        } else if (weightsMode.equals(AstroPixelProcessor.weightOptions[6])) {
                            weights[w] = (short) (int) Math.round(((Double) frames[n][10]).doubleValue() / maxShape * 100.0);
                        }
                        w++;
                    }
                }

                GeneralImageLoader[] loaders = new GeneralImageLoader[w];
                DisplayCache.lastImage = null;
                int loaderIndex = 0;
                for (int n = 0; n < frames.length; n++) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (((Integer) frames[n][12]).intValue() == group) {
                        boolean frameHasFlatDark = false;
                        File frameFlatDarkFile = null;
                        String frameFlatDarkName = null;
                        boolean frameHasDark = false;
                        boolean frameIsBayerDark = false;
                        double[] frameDarkMultipliers = null;
                        File frameDarkFile = null;
                        String frameDarkName = null;
                        boolean frameHasFlat = false;
                        File frameFlatFile = null;
                        String frameFlatName = null;
                        boolean frameHasBadPixelMap = false;
                        File frameBadPixelFile = null;
                        String frameBadPixelName = null;
                        Object[] frameCalibration = CalibrationWorker2.findCalibrationDetails((File) frames[n][1]);
                        if (frameCalibration != null) {
                            if (frameCalibration[1] != null) {
                                frameFlatDarkFile = (File) frameCalibration[1];
                                frameFlatDarkName = (String) frameCalibration[2];
                                frameHasFlatDark = true;
                            }
                            if (frameCalibration[3] != null) {
                                frameDarkFile = (File) frameCalibration[3];
                                frameDarkName = (String) frameCalibration[4];
                                frameIsBayerDark = (Boolean) frameCalibration[9];
                                if (frameCalibration[10] != null) {
                                    frameDarkMultipliers = (double[]) frameCalibration[10];
                                }
                                frameHasDark = true;
                            }
                            if (frameCalibration[5] != null) {
                                frameFlatFile = (File) frameCalibration[5];
                                frameFlatName = (String) frameCalibration[6];
                                frameHasFlat = true;
                            }
                            if (frameCalibration[7] != null) {
                                frameBadPixelFile = (File) frameCalibration[7];
                                frameBadPixelName = (String) frameCalibration[8];
                                frameHasBadPixelMap = true;
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        String frameTag = (String) frames[n][6];
                        int detailIndex = 0;
                        for (int d = 0; d < frameDetails.length; d++) {
                            if ((File) frameDetails[d][0][3] == (File) frames[n][1]) {
                                detailIndex = d;
                            }
                        }
                        loaders[loaderIndex] = new GeneralImageLoader(frameTag, "linearImage", false, (File) frames[n][1], batch.redMultiplier,
                                batch.greenMultiplier, batch.blueMultiplier, batch.useBayerCfa, batch.debayerAlgorithm, batch.cfaPattern,
                                batch.bayerDataOnly, false, frameHasDark, frameDarkFile, frameDarkName, frameHasBadPixelMap, frameBadPixelFile,
                                frameBadPixelName, frameHasFlatDark, frameFlatDarkFile, frameFlatDarkName, frameHasFlat, frameFlatFile,
                                frameFlatName, true, frameDetails, detailIndex, options, batch.normalizationMethod, batch.scaleEstimator,
                                batch.neutralizeBackground, batch.drizzleIntegration, batch.bayerDrizzle, batch.integrationScale, batch.dropSize,
                                batch.drizzleKernel, true, IntegrationController.noFlatBlur, batch.compositionMode, batch.interpolationKernel,
                                batch.projectionMethod, "getStackCompositionString", batch.useMultiBandBlending, batch.multiBandBlendingPercent,
                                AstroPixelProcessor.frameTypes[0], frameIsBayerDark, frameDarkMultipliers, batch.adaptivePedestal,
                                batch.xCoefficients, batch.yCoefficients, batch.coldColumnCorrection, batch.coldColumnKappa, batch.hotColumnCorrection,
                                batch.hotColumnKappa, batch.hotPixelCorrection, batch.hotPixelKappa);
                        loaderIndex++;
                    }
                }

                int loaderTotal = loaders.length;
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: created " + loaderCount + " image loaders, starting integration" + frameSuffix + " ...", null, 0, 0);
                IntegrationWorker integrator = new IntegrationWorker(loaders, keepGroupResults, null, modeName, true, lowKappa, highKappa,
                        rejectionEnabled, rejectionOption, AstroPixelProcessor.frameTypes[0], rejectionFilter, weightsMode, weights, true,
                        saveRejectionMap, batch.createWeightMap, batch.saveNormalizationMap, batch.lncEnabled, referenceFrame,
                        batch.lncDegree, batch.iterationCount, frameSuffix, false, null, false, null, pedestal);
                integrator.addPropertyChangeListener(integrator);
                IntegrationController.integrationExecutor.submit(integrator);
                batch.requiredGb = 0.0;
                int stackedFrames = integrator.getFrameCount();
                while (!integrator.isDone()) {
                    // estimate the disk space once the integrator knows the frame sizes
                    if (integrator.frameInfoReady && !integrator.setupConfirmed) {
                        int frameFactor;
                        if (keepGroupResults) {
                            if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                                    && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
                                frameFactor = totalFrames;
                            } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                                    && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[0])) {
                                frameFactor = maxSessionMatches;
                            } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])
                                    && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
                                frameFactor = maxChannelMatches;
                            } else {
                                frameFactor = totalFrames;
                            }
                        } else {
                            frameFactor = loaderTotal;
                        }
                        double framesSpace = integrator.getFrameSize() * frameFactor;
                        double rejectionSpace = 0.0;
                        if (saveRejectionMap) {
                            rejectionSpace = integrator.getMegaPixels();
                        }
                        double weightSpace = 0.0;
                        if (batch.createWeightMap) {
                            weightSpace = integrator.getMegaPixels();
                        }
                        double normalizationSpace = 0.0;
                        if (batch.saveNormalizationMap) {
                            normalizationSpace = integrator.getMegaPixels() * 4.0;
                        }
                        double drizzleSpace = 0.0;
                        if (batch.drizzleIntegration | batch.useMultiBandBlending) {
                            drizzleSpace = integrator.getMegaPixels() * 2.0 * frameFactor;
                        }
                        batch.requiredGb = framesSpace + rejectionSpace + weightSpace + normalizationSpace + drizzleSpace;
                        if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < batch.requiredGb) {
                            JTextArea textArea = new JTextArea();
                            textArea.setEditable(false);
                            textArea.setFont(AstroPixelProcessor.consoleFont);
                            textArea.setBackground(Color.DARK_GRAY);
                            textArea.setForeground(new Color(204, 255, 255));
                            textArea.append(System.lineSeparator());
                            textArea.append("It seems that there is not enough free space on this");
                            textArea.append(System.lineSeparator());
                            textArea.append("harddisk partition for APP to perform it's task.");
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            textArea.append("Please choose what to do now: ");
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            textArea.append("1) I will try to clear space on my harddrive now");
                            textArea.append(System.lineSeparator());
                            textArea.append("before trying to continue.");
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            textArea.append("2) Let APP try to test the actual available space.");
                            textArea.append(System.lineSeparator());
                            textArea.append("Sometimes, an Operating System is not transparant" + System.lineSeparator());
                            textArea.append("about the actual free space, especially MacOS." + System.lineSeparator());
                            textArea.append("So please try this option, if you think that APP" + System.lineSeparator());
                            textArea.append("is not detecting the free space correctly.");
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            textArea.append("3) just ignore this warning and try to continue...");
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            textArea.append("4) cancel this Integration task.");
                            textArea.append(System.lineSeparator());
                            textArea.append("Solutions could be to choose" + System.lineSeparator()
                                    + " - another Work Directory on another harddisk or" + System.lineSeparator()
                                    + " - reduce the integration scale factor" + System.lineSeparator()
                                    + "before starting a new integration task.");
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            textArea.append("                      free space left in GBs: "
                                    + AstroPixelProcessor.gigabyteFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
                            textArea.append(System.lineSeparator());
                            textArea.append("harddisk space required for this task in GBs: "
                                    + AstroPixelProcessor.gigabyteFormat.format(batch.requiredGb));
                            textArea.append(System.lineSeparator() + System.lineSeparator());
                            String title = "Not enough free harddisk space ?";
                            String[] choices = {"1) cleared space", "2) test space", "3) just continue", "4) cancel"};
                            int choice = JOptionPane.showOptionDialog(AstroPixelProcessor.mainFrame, textArea, title, JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon, choices, choices[3]);
                            if (choice == 0) {
                                String message = "6) INTEGRATE: user tried to clear HDD space" + System.lineSeparator()
                                        + "6) INTEGRATE: continuing with the integration task...";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            } else if (choice == 1) {
                                String message = "6) INTEGRATE: testing actual HDD space requirement for this task...";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                try {
                                    // reserve a file of the required size and remove it again
                                    File testFile = new File("testHDDSpace.dat");
                                    RandomAccessFile testAccess = new RandomAccessFile(testFile, "rw");
                                    testAccess.setLength((long) (batch.requiredGb * 1.05 * 1.073741824E09));
                                    testAccess.close();
                                    boolean removed = false;
                                    if (testFile != null) {
                                        testFile.delete();
                                        int attempts = 0;
                                        while (testFile.exists()) {
                                            try {
                                                Thread.sleep(1000L);
                                            } catch (InterruptedException ignore) {
                                                String retryMessage = "6) INTEGRATE: trying to remove test file to test available HDD space";
                                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(retryMessage);
                                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, retryMessage, null, 0, 0);
                                            }
                                            if (++attempts <= 10) {
                                                continue;
                                            }
                                            String failMessage = "6) INTEGRATE: !!! unable to remove test file to test available HDD space "
                                                    + testFile;
                                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(failMessage);
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, failMessage, null, 0, 0);
                                            break;
                                        }
                                        if (testFile.exists()) {
                                            removed = false;
                                        } else {
                                            removed = true;
                                        }
                                    }
                                    if (removed) {
                                        String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was successfull";
                                        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                        String resultTitle = "Testing of needed HDD space was succesfull!";
                                        JTextArea resultArea = new JTextArea();
                                        resultArea.setText("Testing of needed HDD space was succesfull" + System.lineSeparator()
                                                + "so we will continue with the integration task...");
                                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.PLAIN_MESSAGE,
                                                AstroPixelProcessor.dialogIcon);
                                    } else {
                                        String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was unsuccessfull";
                                        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                        String resultTitle = "Testing of needed HDD space was unsuccesfull!";
                                        JTextArea resultArea = new JTextArea();
                                        resultArea.setText("Testing of needed HDD space was unsuccesfull" + System.lineSeparator()
                                                + "so we will not continue with the integration task...");
                                        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.WARNING_MESSAGE,
                                                AstroPixelProcessor.dialogIcon);
                                        integrator.cancel(true);
                                        cancel(true);
                                    }
                                } catch (FileNotFoundException e) {
                                    String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was unsuccessfull";
                                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                    String resultTitle = "Testing of needed HDD space was unsuccesfull!";
                                    JTextArea resultArea = new JTextArea();
                                    resultArea.setText("Testing of needed HDD space was unsuccesfull" + System.lineSeparator()
                                            + "so we will not continue with the integration task...");
                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.WARNING_MESSAGE,
                                            AstroPixelProcessor.dialogIcon);
                                    integrator.cancel(true);
                                    cancel(true);
                                } catch (Exception e) {
                                    String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was unsuccessfull";
                                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                    String resultTitle = "Testing of needed HDD space was unsuccesfull!";
                                    JTextArea resultArea = new JTextArea();
                                    resultArea.setText("Testing of needed HDD space was unsuccesfull" + System.lineSeparator()
                                            + "so we will not continue with the integration task...");
                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.WARNING_MESSAGE,
                                            AstroPixelProcessor.dialogIcon);
                                    integrator.cancel(true);
                                    cancel(true);
                                }
                            } else if (choice == 2) {
                                String message = "6) INTEGRATE: continuing integration task on user request...";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            } else if (choice == 3) {
                                String message = "6) INTEGRATE: cancelling integration task on user request...";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                integrator.cancel(true);
                                cancel(true);
                            } else if (choice == -1) {
                                String message = "6) INTEGRATE: cancelling integration task on user request...";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                integrator.cancel(true);
                                cancel(true);
                            } else {
                                String message = "6) INTEGRATE: cancelling integration task on user request...";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                integrator.cancel(true);
                                cancel(true);
                            }
                            integrator.setupConfirmed = true;
                            SwingUtilities.invokeLater(new DiskSpaceNotice(this));
                        } else {
                            integrator.setupConfirmed = true;
                            SwingUtilities.invokeLater(new DiskSpaceNoticeAlt(this));
                        }
                    }
                    setProgress(Math.min((int) (5.0 + 90.0 * groupShare * (group - 1.0) + 90.0 * groupShare * 0.05
                            + 0.9 * groupShare * integrator.getProgress() * 0.85), 100));
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {}
                    // the disk ran full while integrating
                    if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < 0.0) {
                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setFont(AstroPixelProcessor.consoleFont);
                        textArea.setBackground(Color.DARK_GRAY);
                        textArea.setForeground(new Color(204, 255, 255));
                        textArea.append(System.lineSeparator());
                        textArea.append("It seems that there is not enough free space on this");
                        textArea.append(System.lineSeparator());
                        textArea.append("harddisk partition for APP to continue it's task.");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("Please choose what to do now: ");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("1) I will try to clear space on my harddrive now");
                        textArea.append(System.lineSeparator());
                        textArea.append("before trying to continue.");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("2) Let APP try to test the actual available space.");
                        textArea.append(System.lineSeparator());
                        textArea.append("Sometimes, an Operating System is not transparant" + System.lineSeparator());
                        textArea.append("about the actual free space, especially MacOS." + System.lineSeparator());
                        textArea.append("So please try this option, if you think that APP" + System.lineSeparator());
                        textArea.append("is not detecting the free space correctly.");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("3) just ignore this warning and try to continue...");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("4) cancel this Integration task.");
                        textArea.append(System.lineSeparator());
                        textArea.append("Solutions could be to choose" + System.lineSeparator()
                                + " - another Work Directory on another harddisk or" + System.lineSeparator()
                                + " - reduce the integration scale factor" + System.lineSeparator()
                                + "before starting a new integration task.");
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        textArea.append("                      free space left in GBs: "
                                + AstroPixelProcessor.gigabyteFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
                        textArea.append(System.lineSeparator());
                        textArea.append("harddisk space required for this task in GBs: "
                                + AstroPixelProcessor.gigabyteFormat.format(batch.requiredGb));
                        textArea.append(System.lineSeparator() + System.lineSeparator());
                        String title = "Not enough free harddisk space ?";
                        String[] choices = {"1) cleared space", "2) test space", "3) just continue", "4) cancel"};
                        int choice = JOptionPane.showOptionDialog(AstroPixelProcessor.mainFrame, textArea, title, JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon, choices, choices[3]);
                        if (choice == 0) {
                            String message = "6) INTEGRATE: user tried to clear HDD space" + System.lineSeparator()
                                    + "6) INTEGRATE: continuing with the integration task...";
                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        } else if (choice == 1) {
                            String message = "6) INTEGRATE: testing actual HDD space requirement for this task...";
                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            try {
                                File testFile = new File("testHDDSpace.dat");
                                RandomAccessFile testAccess = new RandomAccessFile(testFile, "rw");
                                testAccess.setLength((long) (batch.requiredGb * 1.05 * 1.073741824E09));
                                testAccess.close();
                                boolean removed = false;
                                if (testFile != null) {
                                    testFile.delete();
                                    int attempts = 0;
                                    while (testFile.exists()) {
                                        try {
                                            Thread.sleep(1000L);
                                        } catch (InterruptedException ignore) {
                                            String retryMessage = "6) INTEGRATE: trying to remove test file to test available HDD space";
                                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(retryMessage);
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, retryMessage, null, 0, 0);
                                        }
                                        if (++attempts <= 10) {
                                            continue;
                                        }
                                        String failMessage = "6) INTEGRATE: !!! unable to remove test file to test available HDD space "
                                                + testFile;
                                        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(failMessage);
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, failMessage, null, 0, 0);
                                        break;
                                    }
                                    if (testFile.exists()) {
                                        removed = false;
                                    } else {
                                        removed = true;
                                    }
                                }
                                if (removed) {
                                    String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was successfull";
                                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                    String resultTitle = "Testing of needed HDD space was succesfull!";
                                    JTextArea resultArea = new JTextArea();
                                    resultArea.setText("Testing of needed HDD space was succesfull" + System.lineSeparator()
                                            + "so we will continue with the integration task...");
                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.PLAIN_MESSAGE,
                                            AstroPixelProcessor.dialogIcon);
                                } else {
                                    String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was unsuccessfull";
                                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                    String resultTitle = "Testing of needed HDD space was unsuccesfull!";
                                    JTextArea resultArea = new JTextArea();
                                    resultArea.setText("Testing of needed HDD space was unsuccesfull" + System.lineSeparator()
                                            + "so we will not continue with the integration task...");
                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.WARNING_MESSAGE,
                                            AstroPixelProcessor.dialogIcon);
                                    integrator.cancel(true);
                                    cancel(true);
                                }
                            } catch (FileNotFoundException e) {
                                String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was unsuccessfull";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                String resultTitle = "Testing of needed HDD space was unsuccesfull!";
                                JTextArea resultArea = new JTextArea();
                                resultArea.setText("Testing of needed HDD space was unsuccesfull" + System.lineSeparator()
                                        + "so we will not continue with the integration task...");
                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.WARNING_MESSAGE,
                                        AstroPixelProcessor.dialogIcon);
                                integrator.cancel(true);
                                cancel(true);
                            } catch (Exception e) {
                                String resultMessage = "6) INTEGRATE: testing actual HDD space requirement for this task was unsuccessfull";
                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(resultMessage);
                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultMessage, null, 0, 0);
                                String resultTitle = "Testing of needed HDD space was unsuccesfull!";
                                JTextArea resultArea = new JTextArea();
                                resultArea.setText("Testing of needed HDD space was unsuccesfull" + System.lineSeparator()
                                        + "so we will not continue with the integration task...");
                                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, resultArea, resultTitle, JOptionPane.WARNING_MESSAGE,
                                        AstroPixelProcessor.dialogIcon);
                                integrator.cancel(true);
                                cancel(true);
                            }
                        } else if (choice == 2) {
                            String message = "6) INTEGRATE: continuing integration task on user request...";
                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                        } else if (choice == 3) {
                            String message = "6) INTEGRATE: cancelling integration task on user request...";
                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            integrator.cancel(true);
                            cancel(true);
                        } else if (choice == -1) {
                            String message = "6) INTEGRATE: cancelling integration task on user request...";
                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            integrator.cancel(true);
                            cancel(true);
                        } else {
                            String message = "6) INTEGRATE: cancelling integration task on user request...";
                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                            integrator.cancel(true);
                            cancel(true);
                        }
                    }
                    if (IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        integrator.cancel(true);
                        integrator.removePropertyChangeListener(integrator);
                        return null;
                    }
                }

                resultBlock: {
                    try {
                        integrated = (Object[]) integrator.get();
                        if (batch.drizzleIntegration) {
                            CfaHoleFiller holeFiller = new CfaHoleFiller(integrated);
                            IntegrationController.drizzleFillerPool.submit(holeFiller);
                            do {
                                if (holeFiller.isDone()) {
                                    try {
                                        integrated = (Object[]) holeFiller.get();
                                        long interpolated = holeFiller.getFilledCount();
                                        if (interpolated > 2500L) {
                                            String message = "6) INTEGRATE: " + frameSuffix + " : " + interpolated
                                                    + " zero-valued pixels were interpolated to compensate for incomplete drizzle integration...";
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                            com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                        }
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "CfaHoleFiller");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    break resultBlock;
                                }
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ignore) {}
                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                    cancel(true);
                                }
                            } while (!isCancelled());
                            holeFiller.cancel(true);
                            return null;
                        }
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "Integrator");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                }

                if (integrated == null) {
                    cancel(true);
                }
                if (isCancelled()) {
                    if (IntegrationWorker.integrationMap != null) {
                        IntegrationWorker.integrationMap.close();
                        IntegrationWorker.integrationMap = null;
                    }
                    if (IntegrationWorker.secondaryWorkspace != null) {
                        IntegrationWorker.secondaryWorkspace.close();
                        IntegrationWorker.secondaryWorkspace = null;
                    }
                    integrator.removePropertyChangeListener(integrator);
                    return null;
                }

                // keep the group result for the merged integrations
                if (keepGroupResults) {
                    Object[] groupResult = new Object[26];
                    groupResult[23] = totalExposure;
                    groupResult[24] = frameLevels;
                    groupResult[25] = frameNoise;
                    groupResult[0] = IntegrationWorker.integrationMap;
                    groupResult[1] = IntegrationWorker.integrationMap.getDataType();
                    groupResult[2] = IntegrationWorker.integrationMap.getFileCount();
                    groupResult[3] = IntegrationWorker.integrationMap.getFileSize();
                    IntegrationWorker.integrationMap = null;
                    if (IntegrationWorker.secondaryWorkspace != null) {
                        groupResult[4] = IntegrationWorker.secondaryWorkspace;
                        groupResult[5] = IntegrationWorker.secondaryWorkspace.getDataType();
                        groupResult[6] = IntegrationWorker.secondaryWorkspace.getFileCount();
                        groupResult[7] = IntegrationWorker.secondaryWorkspace.getFileSize();
                        IntegrationWorker.secondaryWorkspace = null;
                    } else {
                        groupResult[4] = null;
                    }
                    groupResult[8] = integrator.getPixelCounts();
                    groupResult[9] = IntegrationWorker.imageWidth;
                    groupResult[10] = IntegrationWorker.height;
                    groupResult[11] = IntegrationWorker.pixelCount;
                    groupResult[12] = IntegrationWorker.bandCount;
                    groupResult[13] = IntegrationWorker.colorSpace;
                    groupResult[14] = IntegrationWorker.hasAlpha;
                    groupResult[15] = IntegrationWorker.alphaPremultiplied;
                    groupResult[16] = IntegrationWorker.transparency;
                    groupResult[17] = IntegrationWorker.colorModel;
                    groupResult[18] = integrator.getMaxPixelValue();
                    groupResult[19] = weights;
                    groupResult[20] = integrator.getMatrix();
                    groupResult[21] = groupChannels;
                    groupResult[22] = groupSessions;
                    batch.pendingIntegrations.add(groupResult);
                }

                integrator.removePropertyChangeListener(integrator);
                DisplayCache.lastImage = null;

                IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: analysing integration result" + frameSuffix + " ... ");
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: analysing integration" + frameSuffix + "  for location and dispersion...", null, 0, 0);
                LokationAndScaleEstimateWorker locationWorker = new LokationAndScaleEstimateWorker(integrated, null, batch.normalizationMethod,
                        batch.scaleEstimator, false, -1, -1, -1, false, 0, null, batch.analysisMode);
                IntegrationController.locationScaleExecutor.submit(locationWorker);
                while (!locationWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignore) {}
                    if (IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        locationWorker.cancel(true);
                        return null;
                    }
                }
                double[][] locationAndScale = null;
                try {
                    locationAndScale = (double[][]) locationWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }

                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: analysing integration" + frameSuffix + "  for noise...", null, 0, 0);
                MultiResolutionNoiseEstimateWorker noiseWorker = new MultiResolutionNoiseEstimateWorker(integrated,
                        null, 0, 0, 0, batch.analysisMode);
                IntegrationController.noisePool.submit(noiseWorker);
                while (!noiseWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignore) {}
                    if (IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        noiseWorker.cancel(true);
                        return null;
                    }
                }
                Object[] noiseResult = null;
                try {
                    noiseResult = (Object[]) noiseWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "MultiResolutionNoiseEstimateWorker");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                double[] noise = (double[]) noiseResult[0];
                if (isCancelled()) {
                    return null;
                }

                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        "6) INTEGRATE: analysing integration" + frameSuffix + "  for Signal to Noise Ratio...", null, 0, 0);
                RelativeSnrWorker snrWorker = new RelativeSnrWorker(integrated, noise, null, batch.analysisMode);
                IntegrationController.snrPool.submit(snrWorker);
                while (!snrWorker.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignore) {}
                    if (IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        snrWorker.cancel(true);
                        return null;
                    }
                }
                double[] snr = null;
                try {
                    snr = (double[]) snrWorker.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "RelativeSnrWorker");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                if (isCancelled()) {
                    return null;
                }

                // per channel: SNR of the median and the reference frame, plain and scaled, and the stack gain
                int channels = noise.length;
                double[][] snrTable = new double[channels][7];
                for (int c = 0; c < channels; c++) {
                    double medianSnr = medianLevels[c] / noise[c];
                    double referenceSnr = referenceLevels[c] / noise[c];
                    double medianScale = medianNoise[c] / locationAndScale[1][c];
                    double referenceScale = referenceNoise[c] / locationAndScale[1][c];
                    double scaledMedianSnr = medianLevels[c] / (medianScale * noise[c]);
                    double scaledReferenceSnr = referenceLevels[c] / (referenceScale * noise[c]);
                    snrTable[c][0] = medianSnr;
                    snrTable[c][1] = scaledMedianSnr;
                    snrTable[c][2] = referenceSnr;
                    snrTable[c][3] = scaledReferenceSnr;
                    snrTable[c][4] = stackedFrames;
                    snrTable[c][5] = Math.sqrt(stackedFrames);
                    snrTable[c][6] = medianSnr / Math.sqrt(stackedFrames);
                }
                Object[] headerData = null;
                if (integrated[27] != null) {
                    headerData = (Object[]) integrated[27];
                }
                if (isCancelled()) {
                    return null;
                }

                IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: saving results" + frameSuffix + " ... ");
                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "6) INTEGRATE: saving results" + frameSuffix, null, 0, 0);
                GeneralFrameSaver saver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, outputName, false, "FITS",
                        false, null, false, 0, false, "no profile/linear data", false, 72, true, integrated, AstroPixelProcessor.frameTypes[10],
                        "no", "", null, 0.0, null, totalExposure, null, locationAndScale[0], locationAndScale[1], noise, snr, snrTable, null, null,
                        null, headerData, null, null, groupChannels, groupSessions, batch.dialogItems, false, false);
                saver.addPropertyChangeListener(saver);
                IntegrationController.saveExecutor.submit(saver);
                while (!saver.isDone()) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException ignore) {}
                    if (IntegrationController2.progressMonitor.isCancelled()) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        saver.cancel(true);
                        return null;
                    }
                }
                try {
                    results[(group - 1) * 6] = saver.get();
                } catch (InterruptedException ignore) {
                    cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                    cancel(true);
                } catch (CancellationException ignore) {
                    cancel(true);
                }
                saver.clearResults();
                saver.removePropertyChangeListener(saver);

                if (saveRejectionMap) {
                    integrated[1] = null;
                    if (isCancelled()) {
                        return null;
                    }
                    String mapName = outputName + "-rm";
                    integrated[1] = RawImageReader.readByteImage();
                    GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, mapName, false,
                            "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, integrated,
                            AstroPixelProcessor.frameTypes[13], "no", "", null, 0.0, null, totalExposure, null, null, null, null, null, null,
                            null, null, null, null, null, null, groupChannels, groupSessions, null, false, false);
                    mapSaver.addPropertyChangeListener(mapSaver);
                    IntegrationController.saveExecutor.submit(mapSaver);
                    while (!mapSaver.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mapSaver.cancel(true);
                            return null;
                        }
                    }
                    try {
                        results[(group - 1) * 6 + 1] = mapSaver.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    mapSaver.clearResults();
                    mapSaver.removePropertyChangeListener(mapSaver);
                    if (isCancelled()) {
                        return null;
                    }
                }

                if (batch.saveNormalizationMap) {
                    integrated[1] = null;
                    if (isCancelled()) {
                        return null;
                    }
                    String mapName = outputName + "-nm";
                    integrated[1] = RawImageReader.readFloatImage();
                    integrated[23] = 1.0;
                    double[][] normalizationStats = null;
                    NormalizationMapWorker analyzer = new NormalizationMapWorker(integrated);
                    IntegrationController.normalizationMapPool.submit(analyzer);
                    while (!analyzer.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            analyzer.cancel(true);
                            return null;
                        }
                    }
                    try {
                        normalizationStats = (double[][]) analyzer.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "NormalizationMapWorker");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, mapName, false,
                            "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, integrated,
                            AstroPixelProcessor.frameTypes[14], "no", "", null, 0.0, null, totalExposure, null, null, null, null, null, null,
                            null, null, null, headerData, normalizationStats, null, groupChannels, groupSessions, null, false, false);
                    mapSaver.addPropertyChangeListener(mapSaver);
                    IntegrationController.saveExecutor.submit(mapSaver);
                    while (!mapSaver.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mapSaver.cancel(true);
                            return null;
                        }
                    }
                    try {
                        results[(group - 1) * 6 + 2] = mapSaver.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    mapSaver.clearResults();
                    mapSaver.removePropertyChangeListener(mapSaver);
                    if (isCancelled()) {
                        return null;
                    }
                }

                if (batch.createWeightMap) {
                    integrated[1] = null;
                    if (isCancelled()) {
                        return null;
                    }
                    String mapName = outputName + "-wm";
                    integrated[1] = RawImageReader.readSecondByteImage();
                    GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, mapName, false,
                            "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, integrated,
                            AstroPixelProcessor.frameTypes[15], "no", "", null, 0.0, null, totalExposure, null, null, null, null, null, null,
                            null, null, null, null, null, null, groupChannels, groupSessions, null, false, false);
                    mapSaver.addPropertyChangeListener(mapSaver);
                    IntegrationController.saveExecutor.submit(mapSaver);
                    while (!mapSaver.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mapSaver.cancel(true);
                            return null;
                        }
                    }
                    try {
                        results[(group - 1) * 6 + 3] = mapSaver.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    mapSaver.clearResults();
                    mapSaver.removePropertyChangeListener(mapSaver);
                    if (isCancelled()) {
                        return null;
                    }
                }

                results[(group - 1) * 6 + 4] = groupChannels;
                results[(group - 1) * 6 + 5] = groupSessions;
                if (isCancelled()) {
                    return null;
                }
            }
        }

        // merge the group results per channel and per session
        if (batch.pendingIntegrations != null) {
            if (batch.pendingIntegrations.size() > 1) {
                ArrayList<Object[]> mergedOutputs = new ArrayList<>();
                if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                        | batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
                    int groupTotal = batch.pendingIntegrations.size();
                    ArrayList<String> allChannels = new ArrayList<>();
                    ArrayList<String> allSessions = new ArrayList<>();
                    for (int g = 0; g < groupTotal; g++) {
                        Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                        if (pending != null) {
                            String[] pendingChannels = (String[]) pending[21];
                            if (pendingChannels != null) {
                                for (int t = 0; t < pendingChannels.length; t++) {
                                    String tag = pendingChannels[t];
                                    boolean known = false;
                                    for (int m = 0; m < allChannels.size(); m++) {
                                        if (allChannels.get(m).equals(tag)) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        allChannels.add(tag);
                                    }
                                }
                            }
                            String[] pendingSessions = (String[]) pending[22];
                            if (pendingSessions != null) {
                                for (int t = 0; t < pendingSessions.length; t++) {
                                    String tag = pendingSessions[t];
                                    boolean known = false;
                                    for (int m = 0; m < allSessions.size(); m++) {
                                        if (allSessions.get(m).equals(tag)) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        allSessions.add(tag);
                                    }
                                }
                            }
                        }
                    }
                    int channelTotal = allChannels.size();
                    int sessionTotal = allSessions.size();

                    if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                            && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
                        if (channelTotal > 1 && sessionTotal > 1) {
                            // one merged integration per session
                            for (int s = 0; s < sessionTotal; s++) {
                                String sessionTag = allSessions.get(s);
                                ArrayList<String> mergedTags = new ArrayList<>();
                                ArrayList<Integer> mergedGroups = new ArrayList<>();
                                for (int g = 0; g < groupTotal; g++) {
                                    String[] keyTags = (String[]) results[g * 6 + 5];
                                    if (keyTags != null) {
                                        for (int t = 0; t < keyTags.length; t++) {
                                            if (keyTags[t].equals(sessionTag)) {
                                                String[] otherTags = (String[]) results[g * 6 + 4];
                                                if (otherTags != null) {
                                                    for (int o = 0; o < otherTags.length; o++) {
                                                        mergedTags.add(otherTags[o]);
                                                    }
                                                    mergedGroups.add(Integer.valueOf(g));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (mergedGroups.size() > 1) {
                                    String channelLabel = "";
                                    String[] mergedChannelTags = new String[mergedTags.size()];
                                    for (int t = 0; t < mergedTags.size(); t++) {
                                        mergedChannelTags[t] = mergedTags.get(t);
                                        if (t == 0) {
                                            channelLabel = mergedTags.get(t);
                                        } else {
                                            channelLabel = channelLabel + "_" + mergedTags.get(t);
                                        }
                                    }
                                    String sessionLabel = sessionTag;
                                    String[] mergedSessionTags = new String[1];
                                    mergedSessionTags[0] = sessionTag;
                                    frameSuffix = "";
                                    if (channelLabel == null && sessionLabel == null) {
                                        frameSuffix = "";
                                    } else if (channelLabel != null && sessionLabel == null) {
                                        frameSuffix = "-" + channelLabel;
                                    } else if (channelLabel == null && sessionLabel != null) {
                                        frameSuffix = "-" + sessionLabel;
                                    } else {
                                        frameSuffix = "-" + channelLabel + "-" + sessionLabel;
                                    }
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: created " + filled + " image loaders, starting integration...", null, 0, 0);
                                    int firstIndex = mergedGroups.get(0);
                                    Object[] firstGroup = (Object[]) batch.pendingIntegrations.get(firstIndex);
                                    Object[] mergeInput = new Object[23];
                                    mergeInput[0] = null;
                                    mergeInput[1] = firstGroup[1];
                                    mergeInput[3] = firstGroup[3];
                                    if (firstGroup[4] != null) {
                                        mergeInput[4] = true;
                                        mergeInput[5] = firstGroup[5];
                                        mergeInput[7] = firstGroup[7];
                                    } else {
                                        mergeInput[4] = false;
                                    }
                                    mergeInput[8] = firstGroup[8];
                                    mergeInput[9] = firstGroup[9];
                                    mergeInput[10] = firstGroup[10];
                                    mergeInput[11] = firstGroup[11];
                                    mergeInput[12] = firstGroup[12];
                                    mergeInput[13] = firstGroup[13];
                                    mergeInput[14] = firstGroup[14];
                                    mergeInput[15] = firstGroup[15];
                                    mergeInput[16] = firstGroup[16];
                                    mergeInput[17] = firstGroup[17];
                                    mergeInput[18] = firstGroup[18];
                                    int mergedFrames = 0;
                                    int mergedChannels = -1;
                                    for (int g = 0; g < mergedGroups.size(); g++) {
                                        Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                        mergedFrames += ((Integer) part[2]).intValue();
                                        mergedChannels = ((double[][]) part[24]).length;
                                    }
                                    mergeInput[2] = mergedFrames;
                                    mergeInput[6] = mergedFrames;
                                    int mergeReference = -1;
                                    if (mergeReference == -1) {
                                        mergeReference = (int) (mergedFrames / 2.0 - 1.0);
                                        if (mergeReference < 0) {
                                            mergeReference = 0;
                                        }
                                    }
                                    short[] mergedWeights = new short[mergedFrames];
                                    double[][] mergedFactors = new double[mergedFrames][3];
                                    totalExposure = 0.0;
                                    double[][] mergedLevels = new double[mergedChannels][mergedFrames];
                                    double[][] mergedNoise = new double[mergedChannels][mergedFrames];
                                    Object[][] primaryHandles = new Object[mergedFrames][2];
                                    Object[][] secondaryHandles = null;
                                    if ((Boolean) mergeInput[4]) {
                                        secondaryHandles = new Object[mergedFrames][2];
                                    }
                                    int offset = 0;
                                    for (int g = 0; g < mergedGroups.size(); g++) {
                                        Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                        totalExposure += (Double) part[23];
                                        int partFrames = (Integer) part[2];
                                        short[] partWeights = (short[]) part[19];
                                        double[][] partFactors = (double[][]) part[20];
                                        double[][] partLevels = (double[][]) part[24];
                                        double[][] partNoise = (double[][]) part[25];
                                        for (int f = 0; f < partFrames; f++) {
                                            for (int c = 0; c < mergedChannels; c++) {
                                                mergedLevels[c][offset + f] = partLevels[c][f];
                                                mergedNoise[c][offset + f] = partNoise[c][f];
                                            }
                                            mergedWeights[offset + f] = partWeights[f];
                                            mergedFactors[offset + f][0] = partFactors[f][0];
                                            mergedFactors[offset + f][1] = partFactors[f][1];
                                            mergedFactors[offset + f][2] = partFactors[f][2];
                                            primaryHandles[offset + f][0] = f;
                                            primaryHandles[offset + f][1] = ((MemoryFileMapper) part[0]).getMappedFile();
                                            if ((Boolean) mergeInput[4]) {
                                                secondaryHandles[offset + f][0] = f;
                                                secondaryHandles[offset + f][1] = ((MemoryFileMapper) part[4]).getMappedFile();
                                            }
                                        }
                                        offset += partFrames;
                                    }
                                    mergeInput[19] = mergedWeights;
                                    mergeInput[20] = mergedFactors;
                                    double[] mergedReferenceLevels = new double[mergedChannels];
                                    double[] mergedReferenceNoise = new double[mergedChannels];
                                    for (int c = 0; c < mergedNoise.length; c++) {
                                        mergedReferenceLevels[c] = mergedLevels[c][mergeReference];
                                        mergedReferenceNoise[c] = mergedNoise[c][mergeReference];
                                    }
                                    double[] mergedMedianLevels = new double[mergedChannels];
                                    double[] mergedMedianNoise = new double[mergedChannels];
                                    for (int c = 0; c < mergedLevels.length; c++) {
                                        mergedMedianLevels[c] = StatisticsUtils.median(mergedLevels[c], false);
                                        mergedMedianNoise[c] = StatisticsUtils.median(mergedNoise[c], false);
                                    }
                                    fillRowData(((Integer) mergeInput[2]).intValue());
                                    IntegrationWorker mergeIntegrator = new IntegrationWorker(null, false, mergeInput, modeName, true, lowKappa, highKappa,
                                            rejectionEnabled, rejectionOption, AstroPixelProcessor.frameTypes[0], rejectionFilter, weightsMode, null,
                                            true, saveRejectionMap, batch.createWeightMap, batch.saveNormalizationMap, batch.lncConfirmed,
                                            mergeReference, batch.lncDegreeSelected, batch.lncIterationsSelected, frameSuffix, true,
                                            primaryHandles, true, secondaryHandles, pedestal);
                                    int mergedStackCount = mergeIntegrator.getFrameCount();
                                    mergeIntegrator.addPropertyChangeListener(mergeIntegrator);
                                    IntegrationController.integrationExecutor.submit(mergeIntegrator);
                                    batch.requiredGb = 0.0;
                                    while (!mergeIntegrator.isDone()) {
                                        setProgress(Math.min((int) (5.0 + 90.0 * groupShare * groupCount + 90.0 * groupShare * 0.05
                                                + 0.9 * groupShare * mergeIntegrator.getProgress() * 0.85), 100));
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergeIntegrator.cancel(true);
                                            mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                            return null;
                                        }
                                    }
                                    Object[] mergedResult = null;
                                    mergeBlock: {
                                        try {
                                            mergedResult = (Object[]) mergeIntegrator.get();
                                            if (batch.drizzleIntegration) {
                                                CfaHoleFiller holeFiller = new CfaHoleFiller(mergedResult);
                                                IntegrationController.drizzleFillerPool.submit(holeFiller);
                                                do {
                                                    if (holeFiller.isDone()) {
                                                        try {
                                                            mergedResult = (Object[]) holeFiller.get();
                                                            long interpolated = holeFiller.getFilledCount();
                                                            if (interpolated > 2500L) {
                                                                String message = "6) INTEGRATE: " + frameSuffix + " : " + interpolated
                                                                        + " zero-valued pixels were interpolated to compensate for incomplete drizzle integration...";
                                                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                                            }
                                                        } catch (InterruptedException ignore) {
                                                            cancel(true);
                                                        } catch (ExecutionException e) {
                                                            WorkerErrorDialog.showWorkerError(e, "CfaHoleFiller");
                                                            cancel(true);
                                                        } catch (CancellationException ignore) {
                                                            cancel(true);
                                                        }
                                                        if (isCancelled()) {
                                                            return null;
                                                        }
                                                        break mergeBlock;
                                                    }
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ignore) {}
                                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                                        cancel(true);
                                                    }
                                                } while (!isCancelled());
                                                holeFiller.cancel(true);
                                                return null;
                                            }
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "Integrator");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                    }
                                    if (mergedResult == null) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        if (IntegrationWorker.integrationMap != null) {
                                            IntegrationWorker.integrationMap.close();
                                            IntegrationWorker.integrationMap = null;
                                        }
                                        if (IntegrationWorker.secondaryWorkspace != null) {
                                            IntegrationWorker.secondaryWorkspace.close();
                                            IntegrationWorker.secondaryWorkspace = null;
                                        }
                                        for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                                            Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                                            if (pending != null) {
                                                if (pending[0] != null) {
                                                    ((MemoryFileMapper) pending[0]).close();
                                                    pending[0] = null;
                                                }
                                                if (pending[4] != null) {
                                                    ((MemoryFileMapper) pending[4]).close();
                                                    pending[4] = null;
                                                }
                                            }
                                        }
                                        batch.pendingIntegrations = null;
                                        mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                        return null;
                                    }
                                    DisplayCache.lastImage = null;
                                    IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: analysing integration result" + frameSuffix + " ... ");
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + frameSuffix + " for location and dispersion...", null, 0, 0);
                                    LokationAndScaleEstimateWorker mergedLocationWorker = new LokationAndScaleEstimateWorker(mergedResult, null,
                                            batch.normalizationMethod, batch.scaleEstimator, false, -1, -1, -1, false, 0, null, batch.analysisMode);
                                    IntegrationController.locationScaleExecutor.submit(mergedLocationWorker);
                                    while (!mergedLocationWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedLocationWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[][] mergedLocation = null;
                                    try {
                                        mergedLocation = (double[][]) mergedLocationWorker.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + frameSuffix + " for noise...", null, 0, 0);
                                    MultiResolutionNoiseEstimateWorker mergedNoiseWorker = new MultiResolutionNoiseEstimateWorker(
                                            mergedResult, null, 0, 0, 0, batch.analysisMode);
                                    IntegrationController.noisePool.submit(mergedNoiseWorker);
                                    while (!mergedNoiseWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedNoiseWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    Object[] mergedNoiseResult = null;
                                    try {
                                        mergedNoiseResult = (Object[]) mergedNoiseWorker.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "MultiResolutionNoiseEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    double[] mergedNoiseValues = (double[]) mergedNoiseResult[0];
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + frameSuffix + " for Signal to Noise Ratio...", null, 0, 0);
                                    RelativeSnrWorker mergedSnrWorker = new RelativeSnrWorker(mergedResult, mergedNoiseValues, null,
                                            batch.analysisMode);
                                    IntegrationController.snrPool.submit(mergedSnrWorker);
                                    while (!mergedSnrWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedSnrWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[] mergedSnr = null;
                                    try {
                                        mergedSnr = (double[]) mergedSnrWorker.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "RelativeSnrWorker");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    double[][] mergedSnrTable = new double[mergedChannels][7];
                                    for (int c = 0; c < mergedChannels; c++) {
                                        double medianSnr = mergedMedianLevels[c] / mergedNoiseValues[c];
                                        double referenceSnr = mergedReferenceLevels[c] / mergedNoiseValues[c];
                                        double medianScale = mergedMedianNoise[c] / mergedLocation[1][c];
                                        double referenceScale = mergedReferenceNoise[c] / mergedLocation[1][c];
                                        double scaledMedianSnr = mergedMedianLevels[c] / (medianScale * mergedNoiseValues[c]);
                                        double scaledReferenceSnr = mergedReferenceLevels[c] / (referenceScale * mergedNoiseValues[c]);
                                        mergedSnrTable[c][0] = medianSnr;
                                        mergedSnrTable[c][1] = scaledMedianSnr;
                                        mergedSnrTable[c][2] = referenceSnr;
                                        mergedSnrTable[c][3] = scaledReferenceSnr;
                                        mergedSnrTable[c][4] = mergedStackCount;
                                        mergedSnrTable[c][5] = Math.sqrt(mergedStackCount);
                                        mergedSnrTable[c][6] = medianSnr / Math.sqrt(mergedStackCount);
                                    }
                                    Object[] mergedHeader = null;
                                    if (mergedResult[27] != null) {
                                        mergedHeader = (Object[]) mergedResult[27];
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: saving results" + frameSuffix + " ... ");
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "6) INTEGRATE: saving results", null, 0, 0);
                                    GeneralFrameSaver mergedSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                            outputName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                            mergedResult, AstroPixelProcessor.frameTypes[10], "no", "", null, 0.0, null, totalExposure, null,
                                            mergedLocation[0], mergedLocation[1], mergedNoiseValues, mergedSnr, mergedSnrTable, null, null, null,
                                            mergedHeader, null, null, mergedChannelTags, mergedSessionTags, batch.dialogItems, false, false);
                                    mergedSaver.addPropertyChangeListener(mergedSaver);
                                    IntegrationController.saveExecutor.submit(mergedSaver);
                                    while (!mergedSaver.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedSaver.cancel(true);
                                            return null;
                                        }
                                    }
                                    Object[] mergedOutput = new Object[6];
                                    try {
                                        mergedOutput[0] = mergedSaver.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    mergedSaver.clearResults();
                                    mergedSaver.removePropertyChangeListener(mergedSaver);
                                    if (saveRejectionMap) {
                                        mergedResult[1] = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        String mapName = outputName + "-rm";
                                        mergedResult[1] = RawImageReader.readByteImage();
                                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[13], "no", "", null, 0.0, null, totalExposure, null,
                                                null, null, null, null, null, null, null, null, null, null, null, mergedChannelTags,
                                                mergedSessionTags, null, false, false);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        IntegrationController.saveExecutor.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedOutput[1] = mapSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                    if (batch.saveNormalizationMap) {
                                        mergedResult[1] = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        String mapName = outputName + "-nm";
                                        mergedResult[1] = RawImageReader.readFloatImage();
                                        mergedResult[23] = 1.0;
                                        double[][] mergedNormalizationStats = null;
                                        NormalizationMapWorker analyzer = new NormalizationMapWorker(mergedResult);
                                        IntegrationController.normalizationMapPool.submit(analyzer);
                                        while (!analyzer.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                analyzer.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedNormalizationStats = (double[][]) analyzer.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "NormalizationMapWorker");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[14], "no", "", null, 0.0, null, totalExposure, null,
                                                null, null, null, null, null, null, null, null, mergedHeader, mergedNormalizationStats, null,
                                                mergedChannelTags, mergedSessionTags, null, false, false);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        IntegrationController.saveExecutor.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedOutput[2] = mapSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                    if (batch.createWeightMap) {
                                        mergedResult[1] = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        String mapName = outputName + "-wm";
                                        mergedResult[1] = RawImageReader.readSecondByteImage();
                                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[15], "no", "", null, 0.0, null, totalExposure, null,
                                                null, null, null, null, null, null, null, null, null, null, null, mergedChannelTags,
                                                mergedSessionTags, null, false, false);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        IntegrationController.saveExecutor.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedOutput[3] = mapSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                    mergedOutput[4] = mergedChannelTags;
                                    mergedOutput[5] = mergedSessionTags;
                                    mergedOutputs.add(mergedOutput);
                                }
                            }
                            // one merged integration per channel
                            for (int s = 0; s < channelTotal; s++) {
                                String channelTag = allChannels.get(s);
                                ArrayList<String> mergedTags = new ArrayList<>();
                                ArrayList<Integer> mergedGroups = new ArrayList<>();
                                for (int g = 0; g < groupTotal; g++) {
                                    String[] keyTags = (String[]) results[g * 6 + 4];
                                    if (keyTags != null) {
                                        for (int t = 0; t < keyTags.length; t++) {
                                            if (keyTags[t].equals(channelTag)) {
                                                String[] otherTags = (String[]) results[g * 6 + 5];
                                                if (otherTags != null) {
                                                    for (int o = 0; o < otherTags.length; o++) {
                                                        mergedTags.add(otherTags[o]);
                                                    }
                                                    mergedGroups.add(Integer.valueOf(g));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (mergedGroups.size() > 1) {
                                    String sessionLabel = "";
                                    String[] mergedSessionTags = new String[mergedTags.size()];
                                    for (int t = 0; t < mergedTags.size(); t++) {
                                        mergedSessionTags[t] = mergedTags.get(t);
                                        if (t == 0) {
                                            sessionLabel = mergedTags.get(t);
                                        } else {
                                            sessionLabel = sessionLabel + "_" + mergedTags.get(t);
                                        }
                                    }
                                    String channelLabel = channelTag;
                                    String[] mergedChannelTags = new String[1];
                                    mergedChannelTags[0] = channelTag;
                                    frameSuffix = "";
                                    if (channelLabel == null && sessionLabel == null) {
                                        frameSuffix = "";
                                    } else if (channelLabel != null && sessionLabel == null) {
                                        frameSuffix = "-" + channelLabel;
                                    } else if (channelLabel == null && sessionLabel != null) {
                                        frameSuffix = "-" + sessionLabel;
                                    } else {
                                        frameSuffix = "-" + channelLabel + "-" + sessionLabel;
                                    }
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: created " + filled + " image loaders, starting integration...", null, 0, 0);
                                    int firstIndex = mergedGroups.get(0);
                                    Object[] firstGroup = (Object[]) batch.pendingIntegrations.get(firstIndex);
                                    Object[] mergeInput = new Object[23];
                                    mergeInput[0] = null;
                                    mergeInput[1] = firstGroup[1];
                                    mergeInput[3] = firstGroup[3];
                                    if (firstGroup[4] != null) {
                                        mergeInput[4] = true;
                                        mergeInput[5] = firstGroup[5];
                                        mergeInput[7] = firstGroup[7];
                                    } else {
                                        mergeInput[4] = false;
                                    }
                                    mergeInput[8] = firstGroup[8];
                                    mergeInput[9] = firstGroup[9];
                                    mergeInput[10] = firstGroup[10];
                                    mergeInput[11] = firstGroup[11];
                                    mergeInput[12] = firstGroup[12];
                                    mergeInput[13] = firstGroup[13];
                                    mergeInput[14] = firstGroup[14];
                                    mergeInput[15] = firstGroup[15];
                                    mergeInput[16] = firstGroup[16];
                                    mergeInput[17] = firstGroup[17];
                                    mergeInput[18] = firstGroup[18];
                                    int mergedFrames = 0;
                                    int mergedChannels = -1;
                                    for (int g = 0; g < mergedGroups.size(); g++) {
                                        Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                        mergedFrames += ((Integer) part[2]).intValue();
                                        mergedChannels = ((double[][]) part[24]).length;
                                    }
                                    mergeInput[2] = mergedFrames;
                                    mergeInput[6] = mergedFrames;
                                    int mergeReference = -1;
                                    if (mergeReference == -1) {
                                        mergeReference = (int) (mergedFrames / 2.0 - 1.0);
                                        if (mergeReference < 0) {
                                            mergeReference = 0;
                                        }
                                    }
                                    short[] mergedWeights = new short[mergedFrames];
                                    double[][] mergedFactors = new double[mergedFrames][3];
                                    totalExposure = 0.0;
                                    double[][] mergedLevels = new double[mergedChannels][mergedFrames];
                                    double[][] mergedNoise = new double[mergedChannels][mergedFrames];
                                    Object[][] primaryHandles = new Object[mergedFrames][2];
                                    Object[][] secondaryHandles = null;
                                    if ((Boolean) mergeInput[4]) {
                                        secondaryHandles = new Object[mergedFrames][2];
                                    }
                                    int offset = 0;
                                    for (int g = 0; g < mergedGroups.size(); g++) {
                                        Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                        totalExposure += (Double) part[23];
                                        int partFrames = (Integer) part[2];
                                        short[] partWeights = (short[]) part[19];
                                        double[][] partFactors = (double[][]) part[20];
                                        double[][] partLevels = (double[][]) part[24];
                                        double[][] partNoise = (double[][]) part[25];
                                        for (int f = 0; f < partFrames; f++) {
                                            for (int c = 0; c < mergedChannels; c++) {
                                                mergedLevels[c][offset + f] = partLevels[c][f];
                                                mergedNoise[c][offset + f] = partNoise[c][f];
                                            }
                                            mergedWeights[offset + f] = partWeights[f];
                                            mergedFactors[offset + f][0] = partFactors[f][0];
                                            mergedFactors[offset + f][1] = partFactors[f][1];
                                            mergedFactors[offset + f][2] = partFactors[f][2];
                                            primaryHandles[offset + f][0] = f;
                                            primaryHandles[offset + f][1] = ((MemoryFileMapper) part[0]).getMappedFile();
                                            if ((Boolean) mergeInput[4]) {
                                                secondaryHandles[offset + f][0] = f;
                                                secondaryHandles[offset + f][1] = ((MemoryFileMapper) part[4]).getMappedFile();
                                            }
                                        }
                                        offset += partFrames;
                                    }
                                    mergeInput[19] = mergedWeights;
                                    mergeInput[20] = mergedFactors;
                                    double[] mergedReferenceLevels = new double[mergedChannels];
                                    double[] mergedReferenceNoise = new double[mergedChannels];
                                    for (int c = 0; c < mergedNoise.length; c++) {
                                        mergedReferenceLevels[c] = mergedLevels[c][mergeReference];
                                        mergedReferenceNoise[c] = mergedNoise[c][mergeReference];
                                    }
                                    double[] mergedMedianLevels = new double[mergedChannels];
                                    double[] mergedMedianNoise = new double[mergedChannels];
                                    for (int c = 0; c < mergedLevels.length; c++) {
                                        mergedMedianLevels[c] = StatisticsUtils.median(mergedLevels[c], false);
                                        mergedMedianNoise[c] = StatisticsUtils.median(mergedNoise[c], false);
                                    }
                                    fillRowData(((Integer) mergeInput[2]).intValue());
                                    IntegrationWorker mergeIntegrator = new IntegrationWorker(null, false, mergeInput, modeName, true, lowKappa, highKappa,
                                            rejectionEnabled, rejectionOption, AstroPixelProcessor.frameTypes[0], rejectionFilter, weightsMode, null,
                                            true, saveRejectionMap, batch.createWeightMap, batch.saveNormalizationMap, batch.lncConfirmed,
                                            mergeReference, batch.lncDegreeSelected, batch.lncIterationsSelected, frameSuffix, true,
                                            primaryHandles, true, secondaryHandles, pedestal);
                                    int mergedStackCount = mergeIntegrator.getFrameCount();
                                    mergeIntegrator.addPropertyChangeListener(mergeIntegrator);
                                    IntegrationController.integrationExecutor.submit(mergeIntegrator);
                                    batch.requiredGb = 0.0;
                                    while (!mergeIntegrator.isDone()) {
                                        setProgress(Math.min((int) (5.0 + 90.0 * groupShare * groupCount + 90.0 * groupShare * 0.05
                                                + 0.9 * groupShare * mergeIntegrator.getProgress() * 0.85), 100));
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergeIntegrator.cancel(true);
                                            mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                            return null;
                                        }
                                    }
                                    Object[] mergedResult = null;
                                    mergeBlock: {
                                        try {
                                            mergedResult = (Object[]) mergeIntegrator.get();
                                            if (batch.drizzleIntegration) {
                                                CfaHoleFiller holeFiller = new CfaHoleFiller(mergedResult);
                                                IntegrationController.drizzleFillerPool.submit(holeFiller);
                                                do {
                                                    if (holeFiller.isDone()) {
                                                        try {
                                                            mergedResult = (Object[]) holeFiller.get();
                                                            long interpolated = holeFiller.getFilledCount();
                                                            if (interpolated > 2500L) {
                                                                String message = "6) INTEGRATE: " + frameSuffix + " : " + interpolated
                                                                        + " zero-valued pixels were interpolated to compensate for incomplete drizzle integration...";
                                                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                                            }
                                                        } catch (InterruptedException ignore) {
                                                            cancel(true);
                                                        } catch (ExecutionException e) {
                                                            WorkerErrorDialog.showWorkerError(e, "CfaHoleFiller");
                                                            cancel(true);
                                                        } catch (CancellationException ignore) {
                                                            cancel(true);
                                                        }
                                                        if (isCancelled()) {
                                                            return null;
                                                        }
                                                        break mergeBlock;
                                                    }
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ignore) {}
                                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                                        cancel(true);
                                                    }
                                                } while (!isCancelled());
                                                holeFiller.cancel(true);
                                                return null;
                                            }
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "Integrator");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                    }
                                    if (mergedResult == null) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        if (IntegrationWorker.integrationMap != null) {
                                            IntegrationWorker.integrationMap.close();
                                            IntegrationWorker.integrationMap = null;
                                        }
                                        if (IntegrationWorker.secondaryWorkspace != null) {
                                            IntegrationWorker.secondaryWorkspace.close();
                                            IntegrationWorker.secondaryWorkspace = null;
                                        }
                                        for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                                            Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                                            if (pending != null) {
                                                if (pending[0] != null) {
                                                    ((MemoryFileMapper) pending[0]).close();
                                                    pending[0] = null;
                                                }
                                                if (pending[4] != null) {
                                                    ((MemoryFileMapper) pending[4]).close();
                                                    pending[4] = null;
                                                }
                                            }
                                        }
                                        batch.pendingIntegrations = null;
                                        mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                        return null;
                                    }
                                    DisplayCache.lastImage = null;
                                    IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: analysing integration result" + frameSuffix + " ... ");
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + frameSuffix + " for location and dispersion...", null, 0, 0);
                                    LokationAndScaleEstimateWorker mergedLocationWorker = new LokationAndScaleEstimateWorker(mergedResult, null,
                                            batch.normalizationMethod, batch.scaleEstimator, false, -1, -1, -1, false, 0, null, batch.analysisMode);
                                    IntegrationController.locationScaleExecutor.submit(mergedLocationWorker);
                                    while (!mergedLocationWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedLocationWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[][] mergedLocation = null;
                                    try {
                                        mergedLocation = (double[][]) mergedLocationWorker.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + frameSuffix + " for noise...", null, 0, 0);
                                    MultiResolutionNoiseEstimateWorker mergedNoiseWorker = new MultiResolutionNoiseEstimateWorker(
                                            mergedResult, null, 0, 0, 0, batch.analysisMode);
                                    IntegrationController.noisePool.submit(mergedNoiseWorker);
                                    while (!mergedNoiseWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedNoiseWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    Object[] mergedNoiseResult = null;
                                    try {
                                        mergedNoiseResult = (Object[]) mergedNoiseWorker.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "MultiResolutionNoiseEstimateWorker");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    double[] mergedNoiseValues = (double[]) mergedNoiseResult[0];
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "6) INTEGRATE: analysing integration" + frameSuffix + " for Signal to Noise Ratio...", null, 0, 0);
                                    RelativeSnrWorker mergedSnrWorker = new RelativeSnrWorker(mergedResult, mergedNoiseValues, null,
                                            batch.analysisMode);
                                    IntegrationController.snrPool.submit(mergedSnrWorker);
                                    while (!mergedSnrWorker.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedSnrWorker.cancel(true);
                                            return null;
                                        }
                                    }
                                    double[] mergedSnr = null;
                                    try {
                                        mergedSnr = (double[]) mergedSnrWorker.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "RelativeSnrWorker");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    double[][] mergedSnrTable = new double[mergedChannels][7];
                                    for (int c = 0; c < mergedChannels; c++) {
                                        double medianSnr = mergedMedianLevels[c] / mergedNoiseValues[c];
                                        double referenceSnr = mergedReferenceLevels[c] / mergedNoiseValues[c];
                                        double medianScale = mergedMedianNoise[c] / mergedLocation[1][c];
                                        double referenceScale = mergedReferenceNoise[c] / mergedLocation[1][c];
                                        double scaledMedianSnr = mergedMedianLevels[c] / (medianScale * mergedNoiseValues[c]);
                                        double scaledReferenceSnr = mergedReferenceLevels[c] / (referenceScale * mergedNoiseValues[c]);
                                        mergedSnrTable[c][0] = medianSnr;
                                        mergedSnrTable[c][1] = scaledMedianSnr;
                                        mergedSnrTable[c][2] = referenceSnr;
                                        mergedSnrTable[c][3] = scaledReferenceSnr;
                                        mergedSnrTable[c][4] = mergedStackCount;
                                        mergedSnrTable[c][5] = Math.sqrt(mergedStackCount);
                                        mergedSnrTable[c][6] = medianSnr / Math.sqrt(mergedStackCount);
                                    }
                                    Object[] mergedHeader = null;
                                    if (mergedResult[27] != null) {
                                        mergedHeader = (Object[]) mergedResult[27];
                                    }
                                    if (isCancelled()) {
                                        return null;
                                    }
                                    IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: saving results" + frameSuffix + " ... ");
                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "6) INTEGRATE: saving results", null, 0, 0);
                                    GeneralFrameSaver mergedSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                            outputName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                            mergedResult, AstroPixelProcessor.frameTypes[10], "no", "", null, 0.0, null, totalExposure, null,
                                            mergedLocation[0], mergedLocation[1], mergedNoiseValues, mergedSnr, mergedSnrTable, null, null, null,
                                            mergedHeader, null, null, mergedChannelTags, mergedSessionTags, batch.dialogItems, false, false);
                                    mergedSaver.addPropertyChangeListener(mergedSaver);
                                    IntegrationController.saveExecutor.submit(mergedSaver);
                                    while (!mergedSaver.isDone()) {
                                        try {
                                            Thread.sleep(1L);
                                        } catch (InterruptedException ignore) {}
                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            mergedSaver.cancel(true);
                                            return null;
                                        }
                                    }
                                    Object[] mergedOutput = new Object[6];
                                    try {
                                        mergedOutput[0] = mergedSaver.get();
                                    } catch (InterruptedException ignore) {
                                        cancel(true);
                                    } catch (ExecutionException e) {
                                        WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                        cancel(true);
                                    } catch (CancellationException ignore) {
                                        cancel(true);
                                    }
                                    mergedSaver.clearResults();
                                    mergedSaver.removePropertyChangeListener(mergedSaver);
                                    if (saveRejectionMap) {
                                        mergedResult[1] = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        String mapName = outputName + "-rm";
                                        mergedResult[1] = RawImageReader.readByteImage();
                                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[13], "no", "", null, 0.0, null, totalExposure, null,
                                                null, null, null, null, null, null, null, null, null, null, null, mergedChannelTags,
                                                mergedSessionTags, null, false, false);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        IntegrationController.saveExecutor.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedOutput[1] = mapSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                    if (batch.saveNormalizationMap) {
                                        mergedResult[1] = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        String mapName = outputName + "-nm";
                                        mergedResult[1] = RawImageReader.readFloatImage();
                                        mergedResult[23] = 1.0;
                                        double[][] mergedNormalizationStats = null;
                                        NormalizationMapWorker analyzer = new NormalizationMapWorker(mergedResult);
                                        IntegrationController.normalizationMapPool.submit(analyzer);
                                        while (!analyzer.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                analyzer.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedNormalizationStats = (double[][]) analyzer.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "NormalizationMapWorker");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[14], "no", "", null, 0.0, null, totalExposure, null,
                                                null, null, null, null, null, null, null, null, mergedHeader, mergedNormalizationStats, null,
                                                mergedChannelTags, mergedSessionTags, null, false, false);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        IntegrationController.saveExecutor.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedOutput[2] = mapSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                    if (batch.createWeightMap) {
                                        mergedResult[1] = null;
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        String mapName = outputName + "-wm";
                                        mergedResult[1] = RawImageReader.readSecondByteImage();
                                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[15], "no", "", null, 0.0, null, totalExposure, null,
                                                null, null, null, null, null, null, null, null, null, null, null, mergedChannelTags,
                                                mergedSessionTags, null, false, false);
                                        mapSaver.addPropertyChangeListener(mapSaver);
                                        IntegrationController.saveExecutor.submit(mapSaver);
                                        while (!mapSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mapSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        try {
                                            mergedOutput[3] = mapSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mapSaver.clearResults();
                                        mapSaver.removePropertyChangeListener(mapSaver);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                    mergedOutput[4] = mergedChannelTags;
                                    mergedOutput[5] = mergedSessionTags;
                                    mergedOutputs.add(mergedOutput);
                                }
                            }
                        }
                    } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                            && !batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])) {
                        if (!batch.multiSessionSetting.equals("noMultiSession")) {
                            if (batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[0])) {
                                if (channelTotal > 1 && sessionTotal > 1) {
                                    // one merged integration per session
                                    for (int s = 0; s < sessionTotal; s++) {
                                        String sessionTag = allSessions.get(s);
                                        ArrayList<String> mergedTags = new ArrayList<>();
                                        ArrayList<Integer> mergedGroups = new ArrayList<>();
                                        for (int g = 0; g < groupTotal; g++) {
                                            String[] keyTags = (String[]) results[g * 6 + 5];
                                            if (keyTags != null) {
                                                for (int t = 0; t < keyTags.length; t++) {
                                                    if (keyTags[t].equals(sessionTag)) {
                                                        String[] otherTags = (String[]) results[g * 6 + 4];
                                                        if (otherTags != null) {
                                                            for (int o = 0; o < otherTags.length; o++) {
                                                                mergedTags.add(otherTags[o]);
                                                            }
                                                            mergedGroups.add(Integer.valueOf(g));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (mergedGroups.size() > 1) {
                                            String channelLabel = "";
                                            String[] mergedChannelTags = new String[mergedTags.size()];
                                            for (int t = 0; t < mergedTags.size(); t++) {
                                                mergedChannelTags[t] = mergedTags.get(t);
                                                if (t == 0) {
                                                    channelLabel = mergedTags.get(t);
                                                } else {
                                                    channelLabel = channelLabel + "_" + mergedTags.get(t);
                                                }
                                            }
                                            String sessionLabel = sessionTag;
                                            String[] mergedSessionTags = new String[1];
                                            mergedSessionTags[0] = sessionTag;
                                            frameSuffix = "";
                                            if (channelLabel == null && sessionLabel == null) {
                                                frameSuffix = "";
                                            } else if (channelLabel != null && sessionLabel == null) {
                                                frameSuffix = "-" + channelLabel;
                                            } else if (channelLabel == null && sessionLabel != null) {
                                                frameSuffix = "-" + sessionLabel;
                                            } else {
                                                frameSuffix = "-" + channelLabel + "-" + sessionLabel;
                                            }
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: created " + filled + " image loaders, starting integration...", null, 0, 0);
                                            int firstIndex = mergedGroups.get(0);
                                            Object[] firstGroup = (Object[]) batch.pendingIntegrations.get(firstIndex);
                                            Object[] mergeInput = new Object[23];
                                            mergeInput[0] = null;
                                            mergeInput[1] = firstGroup[1];
                                            mergeInput[3] = firstGroup[3];
                                            if (firstGroup[4] != null) {
                                                mergeInput[4] = true;
                                                mergeInput[5] = firstGroup[5];
                                                mergeInput[7] = firstGroup[7];
                                            } else {
                                                mergeInput[4] = false;
                                            }
                                            mergeInput[8] = firstGroup[8];
                                            mergeInput[9] = firstGroup[9];
                                            mergeInput[10] = firstGroup[10];
                                            mergeInput[11] = firstGroup[11];
                                            mergeInput[12] = firstGroup[12];
                                            mergeInput[13] = firstGroup[13];
                                            mergeInput[14] = firstGroup[14];
                                            mergeInput[15] = firstGroup[15];
                                            mergeInput[16] = firstGroup[16];
                                            mergeInput[17] = firstGroup[17];
                                            mergeInput[18] = firstGroup[18];
                                            int mergedFrames = 0;
                                            int mergedChannels = -1;
                                            for (int g = 0; g < mergedGroups.size(); g++) {
                                                Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                                mergedFrames += ((Integer) part[2]).intValue();
                                                mergedChannels = ((double[][]) part[24]).length;
                                            }
                                            mergeInput[2] = mergedFrames;
                                            mergeInput[6] = mergedFrames;
                                            int mergeReference = -1;
                                            if (mergeReference == -1) {
                                                mergeReference = (int) (mergedFrames / 2.0 - 1.0);
                                                if (mergeReference < 0) {
                                                    mergeReference = 0;
                                                }
                                            }
                                            short[] mergedWeights = new short[mergedFrames];
                                            double[][] mergedFactors = new double[mergedFrames][3];
                                            totalExposure = 0.0;
                                            double[][] mergedLevels = new double[mergedChannels][mergedFrames];
                                            double[][] mergedNoise = new double[mergedChannels][mergedFrames];
                                            Object[][] primaryHandles = new Object[mergedFrames][2];
                                            Object[][] secondaryHandles = null;
                                            if ((Boolean) mergeInput[4]) {
                                                secondaryHandles = new Object[mergedFrames][2];
                                            }
                                            int offset = 0;
                                            for (int g = 0; g < mergedGroups.size(); g++) {
                                                Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                                totalExposure += (Double) part[23];
                                                int partFrames = (Integer) part[2];
                                                short[] partWeights = (short[]) part[19];
                                                double[][] partFactors = (double[][]) part[20];
                                                double[][] partLevels = (double[][]) part[24];
                                                double[][] partNoise = (double[][]) part[25];
                                                for (int f = 0; f < partFrames; f++) {
                                                    for (int c = 0; c < mergedChannels; c++) {
                                                        mergedLevels[c][offset + f] = partLevels[c][f];
                                                        mergedNoise[c][offset + f] = partNoise[c][f];
                                                    }
                                                    mergedWeights[offset + f] = partWeights[f];
                                                    mergedFactors[offset + f][0] = partFactors[f][0];
                                                    mergedFactors[offset + f][1] = partFactors[f][1];
                                                    mergedFactors[offset + f][2] = partFactors[f][2];
                                                    primaryHandles[offset + f][0] = f;
                                                    primaryHandles[offset + f][1] = ((MemoryFileMapper) part[0]).getMappedFile();
                                                    if ((Boolean) mergeInput[4]) {
                                                        secondaryHandles[offset + f][0] = f;
                                                        secondaryHandles[offset + f][1] = ((MemoryFileMapper) part[4]).getMappedFile();
                                                    }
                                                }
                                                offset += partFrames;
                                            }
                                            mergeInput[19] = mergedWeights;
                                            mergeInput[20] = mergedFactors;
                                            double[] mergedReferenceLevels = new double[mergedChannels];
                                            double[] mergedReferenceNoise = new double[mergedChannels];
                                            for (int c = 0; c < mergedNoise.length; c++) {
                                                mergedReferenceLevels[c] = mergedLevels[c][mergeReference];
                                                mergedReferenceNoise[c] = mergedNoise[c][mergeReference];
                                            }
                                            double[] mergedMedianLevels = new double[mergedChannels];
                                            double[] mergedMedianNoise = new double[mergedChannels];
                                            for (int c = 0; c < mergedLevels.length; c++) {
                                                mergedMedianLevels[c] = StatisticsUtils.median(mergedLevels[c], false);
                                                mergedMedianNoise[c] = StatisticsUtils.median(mergedNoise[c], false);
                                            }
                                            fillRowData(((Integer) mergeInput[2]).intValue());
                                            IntegrationWorker mergeIntegrator = new IntegrationWorker(null, false, mergeInput, modeName, true, lowKappa, highKappa,
                                                    rejectionEnabled, rejectionOption, AstroPixelProcessor.frameTypes[0], rejectionFilter, weightsMode,
                                                    null, true, saveRejectionMap, batch.createWeightMap, batch.saveNormalizationMap,
                                                    batch.lncConfirmed, mergeReference, batch.lncDegreeSelected,
                                                    batch.lncIterationsSelected, frameSuffix, true, primaryHandles, true, secondaryHandles, pedestal);
                                            int mergedStackCount = mergeIntegrator.getFrameCount();
                                            mergeIntegrator.addPropertyChangeListener(mergeIntegrator);
                                            IntegrationController.integrationExecutor.submit(mergeIntegrator);
                                            batch.requiredGb = 0.0;
                                            while (!mergeIntegrator.isDone()) {
                                                setProgress(Math.min((int) (5.0 + 90.0 * groupShare * groupCount + 90.0 * groupShare * 0.05
                                                        + 0.9 * groupShare * mergeIntegrator.getProgress() * 0.85), 100));
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mergeIntegrator.cancel(true);
                                                    mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                                    return null;
                                                }
                                            }
                                            Object[] mergedResult = null;
                                            mergeBlock: {
                                                try {
                                                    mergedResult = (Object[]) mergeIntegrator.get();
                                                    if (batch.drizzleIntegration) {
                                                        CfaHoleFiller holeFiller = new CfaHoleFiller(mergedResult);
                                                        IntegrationController.drizzleFillerPool.submit(holeFiller);
                                                        do {
                                                            if (holeFiller.isDone()) {
                                                                try {
                                                                    mergedResult = (Object[]) holeFiller.get();
                                                                    long interpolated = holeFiller.getFilledCount();
                                                                    if (interpolated > 2500L) {
                                                                        String message = "6) INTEGRATE: " + frameSuffix + " : "
                                                                                + interpolated
                                                                                + " zero-valued pixels were interpolated to compensate for incomplete drizzle integration...";
                                                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message,
                                                                                null, 0, 0);
                                                                        com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                                                    }
                                                                } catch (InterruptedException ignore) {
                                                                    cancel(true);
                                                                } catch (ExecutionException e) {
                                                                    WorkerErrorDialog.showWorkerError(e, "CfaHoleFiller");
                                                                    cancel(true);
                                                                } catch (CancellationException ignore) {
                                                                    cancel(true);
                                                                }
                                                                if (isCancelled()) {
                                                                    return null;
                                                                }
                                                                break mergeBlock;
                                                            }
                                                            try {
                                                                Thread.sleep(1L);
                                                            } catch (InterruptedException ignore) {}
                                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                                cancel(true);
                                                            }
                                                        } while (!isCancelled());
                                                        holeFiller.cancel(true);
                                                        return null;
                                                    }
                                                } catch (InterruptedException ignore) {
                                                    cancel(true);
                                                } catch (ExecutionException e) {
                                                    WorkerErrorDialog.showWorkerError(e, "Integrator");
                                                    cancel(true);
                                                } catch (CancellationException ignore) {
                                                    cancel(true);
                                                }
                                            }
                                            if (mergedResult == null) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                if (IntegrationWorker.integrationMap != null) {
                                                    IntegrationWorker.integrationMap.close();
                                                    IntegrationWorker.integrationMap = null;
                                                }
                                                if (IntegrationWorker.secondaryWorkspace != null) {
                                                    IntegrationWorker.secondaryWorkspace.close();
                                                    IntegrationWorker.secondaryWorkspace = null;
                                                }
                                                for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                                                    Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                                                    if (pending != null) {
                                                        if (pending[0] != null) {
                                                            ((MemoryFileMapper) pending[0]).close();
                                                            pending[0] = null;
                                                        }
                                                        if (pending[4] != null) {
                                                            ((MemoryFileMapper) pending[4]).close();
                                                            pending[4] = null;
                                                        }
                                                    }
                                                }
                                                batch.pendingIntegrations = null;
                                                mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                                return null;
                                            }
                                            DisplayCache.lastImage = null;
                                            IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: analysing integration result" + frameSuffix + " ... ");
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: analysing integration" + frameSuffix + " for location and dispersion...", null, 0, 0);
                                            LokationAndScaleEstimateWorker mergedLocationWorker = new LokationAndScaleEstimateWorker(mergedResult, null,
                                                    batch.normalizationMethod, batch.scaleEstimator, false, -1, -1, -1, false, 0, null,
                                                    batch.analysisMode);
                                            IntegrationController.locationScaleExecutor.submit(mergedLocationWorker);
                                            while (!mergedLocationWorker.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mergedLocationWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            double[][] mergedLocation = null;
                                            try {
                                                mergedLocation = (double[][]) mergedLocationWorker.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: analysing integration" + frameSuffix + " for noise...", null, 0, 0);
                                            MultiResolutionNoiseEstimateWorker mergedNoiseWorker = new MultiResolutionNoiseEstimateWorker(
                                                    mergedResult, null, 0, 0, 0, batch.analysisMode);
                                            IntegrationController.noisePool.submit(mergedNoiseWorker);
                                            while (!mergedNoiseWorker.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mergedNoiseWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            Object[] mergedNoiseResult = null;
                                            try {
                                                mergedNoiseResult = (Object[]) mergedNoiseWorker.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "MultiResolutionNoiseEstimateWorker");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            double[] mergedNoiseValues = (double[]) mergedNoiseResult[0];
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                    "6) INTEGRATE: analysing integration" + frameSuffix + " for Signal to Noise Ratio...", null, 0, 0);
                                            RelativeSnrWorker mergedSnrWorker = new RelativeSnrWorker(mergedResult, mergedNoiseValues,
                                                    null, batch.analysisMode);
                                            IntegrationController.snrPool.submit(mergedSnrWorker);
                                            while (!mergedSnrWorker.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mergedSnrWorker.cancel(true);
                                                    return null;
                                                }
                                            }
                                            double[] mergedSnr = null;
                                            try {
                                                mergedSnr = (double[]) mergedSnrWorker.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "RelativeSnrWorker");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            double[][] mergedSnrTable = new double[mergedChannels][7];
                                            for (int c = 0; c < mergedChannels; c++) {
                                                double medianSnr = mergedMedianLevels[c] / mergedNoiseValues[c];
                                                double referenceSnr = mergedReferenceLevels[c] / mergedNoiseValues[c];
                                                double medianScale = mergedMedianNoise[c] / mergedLocation[1][c];
                                                double referenceScale = mergedReferenceNoise[c] / mergedLocation[1][c];
                                                double scaledMedianSnr = mergedMedianLevels[c] / (medianScale * mergedNoiseValues[c]);
                                                double scaledReferenceSnr = mergedReferenceLevels[c] / (referenceScale * mergedNoiseValues[c]);
                                                mergedSnrTable[c][0] = medianSnr;
                                                mergedSnrTable[c][1] = scaledMedianSnr;
                                                mergedSnrTable[c][2] = referenceSnr;
                                                mergedSnrTable[c][3] = scaledReferenceSnr;
                                                mergedSnrTable[c][4] = mergedStackCount;
                                                mergedSnrTable[c][5] = Math.sqrt(mergedStackCount);
                                                mergedSnrTable[c][6] = medianSnr / Math.sqrt(mergedStackCount);
                                            }
                                            Object[] mergedHeader = null;
                                            if (mergedResult[27] != null) {
                                                mergedHeader = (Object[]) mergedResult[27];
                                            }
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: saving results" + frameSuffix + " ... ");
                                            IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "6) INTEGRATE: saving results",
                                                    null, 0, 0);
                                            GeneralFrameSaver mergedSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory,
                                                    false, outputName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72,
                                                    true, mergedResult, AstroPixelProcessor.frameTypes[10], "no", "", null, 0.0, null, totalExposure,
                                                    null, mergedLocation[0], mergedLocation[1], mergedNoiseValues, mergedSnr, mergedSnrTable, null, null,
                                                    null, mergedHeader, null, null, mergedChannelTags, mergedSessionTags, batch.dialogItems, false,
                                                    false);
                                            mergedSaver.addPropertyChangeListener(mergedSaver);
                                            IntegrationController.saveExecutor.submit(mergedSaver);
                                            while (!mergedSaver.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mergedSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            Object[] mergedOutput = new Object[6];
                                            try {
                                                mergedOutput[0] = mergedSaver.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            mergedSaver.clearResults();
                                            mergedSaver.removePropertyChangeListener(mergedSaver);
                                            if (saveRejectionMap) {
                                                mergedResult[1] = null;
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                String mapName = outputName + "-rm";
                                                mergedResult[1] = RawImageReader.readByteImage();
                                                GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory,
                                                        false, mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false,
                                                        72, true, mergedResult, AstroPixelProcessor.frameTypes[13], "no", "", null, 0.0, null,
                                                        totalExposure, null, null, null, null, null, null, null, null, null, null, null, null,
                                                        mergedChannelTags, mergedSessionTags, null, false, false);
                                                mapSaver.addPropertyChangeListener(mapSaver);
                                                IntegrationController.saveExecutor.submit(mapSaver);
                                                while (!mapSaver.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ignore) {}
                                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                                        cancel(true);
                                                    }
                                                    if (isCancelled()) {
                                                        mapSaver.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    mergedOutput[1] = mapSaver.get();
                                                } catch (InterruptedException ignore) {
                                                    cancel(true);
                                                } catch (ExecutionException e) {
                                                    WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                    cancel(true);
                                                } catch (CancellationException ignore) {
                                                    cancel(true);
                                                }
                                                mapSaver.clearResults();
                                                mapSaver.removePropertyChangeListener(mapSaver);
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                            }
                                            if (batch.saveNormalizationMap) {
                                                mergedResult[1] = null;
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                String mapName = outputName + "-nm";
                                                mergedResult[1] = RawImageReader.readFloatImage();
                                                mergedResult[23] = 1.0;
                                                double[][] mergedNormalizationStats = null;
                                                NormalizationMapWorker analyzer = new NormalizationMapWorker(mergedResult);
                                                IntegrationController.normalizationMapPool.submit(analyzer);
                                                while (!analyzer.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ignore) {}
                                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                                        cancel(true);
                                                    }
                                                    if (isCancelled()) {
                                                        analyzer.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    mergedNormalizationStats = (double[][]) analyzer.get();
                                                } catch (InterruptedException ignore) {
                                                    cancel(true);
                                                } catch (ExecutionException e) {
                                                    WorkerErrorDialog.showWorkerError(e, "NormalizationMapWorker");
                                                    cancel(true);
                                                } catch (CancellationException ignore) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory,
                                                        false, mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false,
                                                        72, true, mergedResult, AstroPixelProcessor.frameTypes[14], "no", "", null, 0.0, null,
                                                        totalExposure, null, null, null, null, null, null, null, null, null, mergedHeader,
                                                        mergedNormalizationStats, null, mergedChannelTags, mergedSessionTags, null, false, false);
                                                mapSaver.addPropertyChangeListener(mapSaver);
                                                IntegrationController.saveExecutor.submit(mapSaver);
                                                while (!mapSaver.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ignore) {}
                                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                                        cancel(true);
                                                    }
                                                    if (isCancelled()) {
                                                        mapSaver.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    mergedOutput[2] = mapSaver.get();
                                                } catch (InterruptedException ignore) {
                                                    cancel(true);
                                                } catch (ExecutionException e) {
                                                    WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                    cancel(true);
                                                } catch (CancellationException ignore) {
                                                    cancel(true);
                                                }
                                                mapSaver.clearResults();
                                                mapSaver.removePropertyChangeListener(mapSaver);
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                            }
                                            if (batch.createWeightMap) {
                                                mergedResult[1] = null;
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                                String mapName = outputName + "-wm";
                                                mergedResult[1] = RawImageReader.readSecondByteImage();
                                                GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory,
                                                        false, mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false,
                                                        72, true, mergedResult, AstroPixelProcessor.frameTypes[15], "no", "", null, 0.0, null,
                                                        totalExposure, null, null, null, null, null, null, null, null, null, null, null, null,
                                                        mergedChannelTags, mergedSessionTags, null, false, false);
                                                mapSaver.addPropertyChangeListener(mapSaver);
                                                IntegrationController.saveExecutor.submit(mapSaver);
                                                while (!mapSaver.isDone()) {
                                                    try {
                                                        Thread.sleep(1L);
                                                    } catch (InterruptedException ignore) {}
                                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                                        cancel(true);
                                                    }
                                                    if (isCancelled()) {
                                                        mapSaver.cancel(true);
                                                        return null;
                                                    }
                                                }
                                                try {
                                                    mergedOutput[3] = mapSaver.get();
                                                } catch (InterruptedException ignore) {
                                                    cancel(true);
                                                } catch (ExecutionException e) {
                                                    WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                    cancel(true);
                                                } catch (CancellationException ignore) {
                                                    cancel(true);
                                                }
                                                mapSaver.clearResults();
                                                mapSaver.removePropertyChangeListener(mapSaver);
                                                if (isCancelled()) {
                                                    return null;
                                                }
                                            }
                                            mergedOutput[4] = mergedChannelTags;
                                            mergedOutput[5] = mergedSessionTags;
                                            mergedOutputs.add(mergedOutput);
                                        }
                                    }
                                }
                            } else if (batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[1])) {}
                        }
                    } else if (!batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[2])
                            && batch.multiSessionSetting.equals(AstroPixelProcessor.sessionIntegrationOptions[2])
                            && !batch.multiChannelSetting.equals("noMultiChannel")) {
                        if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[0])) {
                            if (channelTotal > 1 && sessionTotal > 1) {
                                // one merged integration per channel
                                for (int s = 0; s < channelTotal; s++) {
                                    String channelTag = allChannels.get(s);
                                    ArrayList<String> mergedTags = new ArrayList<>();
                                    ArrayList<Integer> mergedGroups = new ArrayList<>();
                                    for (int g = 0; g < groupTotal; g++) {
                                        String[] keyTags = (String[]) results[g * 6 + 4];
                                        if (keyTags != null) {
                                            for (int t = 0; t < keyTags.length; t++) {
                                                if (keyTags[t].equals(channelTag)) {
                                                    String[] otherTags = (String[]) results[g * 6 + 5];
                                                    if (otherTags != null) {
                                                        for (int o = 0; o < otherTags.length; o++) {
                                                            mergedTags.add(otherTags[o]);
                                                        }
                                                        mergedGroups.add(Integer.valueOf(g));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (mergedGroups.size() > 1) {
                                        String sessionLabel = "";
                                        String[] mergedSessionTags = new String[mergedTags.size()];
                                        for (int t = 0; t < mergedTags.size(); t++) {
                                            mergedSessionTags[t] = mergedTags.get(t);
                                            if (t == 0) {
                                                sessionLabel = mergedTags.get(t);
                                            } else {
                                                sessionLabel = sessionLabel + "_" + mergedTags.get(t);
                                            }
                                        }
                                        String channelLabel = channelTag;
                                        String[] mergedChannelTags = new String[1];
                                        mergedChannelTags[0] = channelTag;
                                        frameSuffix = "";
                                        if (channelLabel == null && sessionLabel == null) {
                                            frameSuffix = "";
                                        } else if (channelLabel != null && sessionLabel == null) {
                                            frameSuffix = "-" + channelLabel;
                                        } else if (channelLabel == null && sessionLabel != null) {
                                            frameSuffix = "-" + sessionLabel;
                                        } else {
                                            frameSuffix = "-" + channelLabel + "-" + sessionLabel;
                                        }
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: created " + filled + " image loaders, starting integration...", null, 0, 0);
                                        int firstIndex = mergedGroups.get(0);
                                        Object[] firstGroup = (Object[]) batch.pendingIntegrations.get(firstIndex);
                                        Object[] mergeInput = new Object[23];
                                        mergeInput[0] = null;
                                        mergeInput[1] = firstGroup[1];
                                        mergeInput[3] = firstGroup[3];
                                        if (firstGroup[4] != null) {
                                            mergeInput[4] = true;
                                            mergeInput[5] = firstGroup[5];
                                            mergeInput[7] = firstGroup[7];
                                        } else {
                                            mergeInput[4] = false;
                                        }
                                        mergeInput[8] = firstGroup[8];
                                        mergeInput[9] = firstGroup[9];
                                        mergeInput[10] = firstGroup[10];
                                        mergeInput[11] = firstGroup[11];
                                        mergeInput[12] = firstGroup[12];
                                        mergeInput[13] = firstGroup[13];
                                        mergeInput[14] = firstGroup[14];
                                        mergeInput[15] = firstGroup[15];
                                        mergeInput[16] = firstGroup[16];
                                        mergeInput[17] = firstGroup[17];
                                        mergeInput[18] = firstGroup[18];
                                        int mergedFrames = 0;
                                        int mergedChannels = -1;
                                        for (int g = 0; g < mergedGroups.size(); g++) {
                                            Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                            mergedFrames += ((Integer) part[2]).intValue();
                                            mergedChannels = ((double[][]) part[24]).length;
                                        }
                                        mergeInput[2] = mergedFrames;
                                        mergeInput[6] = mergedFrames;
                                        int mergeReference = -1;
                                        if (mergeReference == -1) {
                                            mergeReference = (int) (mergedFrames / 2.0 - 1.0);
                                            if (mergeReference < 0) {
                                                mergeReference = 0;
                                            }
                                        }
                                        short[] mergedWeights = new short[mergedFrames];
                                        double[][] mergedFactors = new double[mergedFrames][3];
                                        totalExposure = 0.0;
                                        double[][] mergedLevels = new double[mergedChannels][mergedFrames];
                                        double[][] mergedNoise = new double[mergedChannels][mergedFrames];
                                        Object[][] primaryHandles = new Object[mergedFrames][2];
                                        Object[][] secondaryHandles = null;
                                        if ((Boolean) mergeInput[4]) {
                                            secondaryHandles = new Object[mergedFrames][2];
                                        }
                                        int offset = 0;
                                        for (int g = 0; g < mergedGroups.size(); g++) {
                                            Object[] part = (Object[]) batch.pendingIntegrations.get(mergedGroups.get(g));
                                            totalExposure += (Double) part[23];
                                            int partFrames = (Integer) part[2];
                                            short[] partWeights = (short[]) part[19];
                                            double[][] partFactors = (double[][]) part[20];
                                            double[][] partLevels = (double[][]) part[24];
                                            double[][] partNoise = (double[][]) part[25];
                                            for (int f = 0; f < partFrames; f++) {
                                                for (int c = 0; c < mergedChannels; c++) {
                                                    mergedLevels[c][offset + f] = partLevels[c][f];
                                                    mergedNoise[c][offset + f] = partNoise[c][f];
                                                }
                                                mergedWeights[offset + f] = partWeights[f];
                                                mergedFactors[offset + f][0] = partFactors[f][0];
                                                mergedFactors[offset + f][1] = partFactors[f][1];
                                                mergedFactors[offset + f][2] = partFactors[f][2];
                                                primaryHandles[offset + f][0] = f;
                                                primaryHandles[offset + f][1] = ((MemoryFileMapper) part[0]).getMappedFile();
                                                if ((Boolean) mergeInput[4]) {
                                                    secondaryHandles[offset + f][0] = f;
                                                    secondaryHandles[offset + f][1] = ((MemoryFileMapper) part[4]).getMappedFile();
                                                }
                                            }
                                            offset += partFrames;
                                        }
                                        mergeInput[19] = mergedWeights;
                                        mergeInput[20] = mergedFactors;
                                        double[] mergedReferenceLevels = new double[mergedChannels];
                                        double[] mergedReferenceNoise = new double[mergedChannels];
                                        for (int c = 0; c < mergedNoise.length; c++) {
                                            mergedReferenceLevels[c] = mergedLevels[c][mergeReference];
                                            mergedReferenceNoise[c] = mergedNoise[c][mergeReference];
                                        }
                                        double[] mergedMedianLevels = new double[mergedChannels];
                                        double[] mergedMedianNoise = new double[mergedChannels];
                                        for (int c = 0; c < mergedLevels.length; c++) {
                                            mergedMedianLevels[c] = StatisticsUtils.median(mergedLevels[c], false);
                                            mergedMedianNoise[c] = StatisticsUtils.median(mergedNoise[c], false);
                                        }
                                        fillRowData(((Integer) mergeInput[2]).intValue());
                                        IntegrationWorker mergeIntegrator = new IntegrationWorker(null, false, mergeInput, modeName, true, lowKappa, highKappa,
                                                rejectionEnabled, rejectionOption, AstroPixelProcessor.frameTypes[0], rejectionFilter, weightsMode,
                                                null, true, saveRejectionMap, batch.createWeightMap, batch.saveNormalizationMap,
                                                batch.lncConfirmed, mergeReference, batch.lncDegreeSelected,
                                                batch.lncIterationsSelected, frameSuffix, true, primaryHandles, true, secondaryHandles, pedestal);
                                        int mergedStackCount = mergeIntegrator.getFrameCount();
                                        mergeIntegrator.addPropertyChangeListener(mergeIntegrator);
                                        IntegrationController.integrationExecutor.submit(mergeIntegrator);
                                        batch.requiredGb = 0.0;
                                        while (!mergeIntegrator.isDone()) {
                                            setProgress(Math.min((int) (5.0 + 90.0 * groupShare * groupCount + 90.0 * groupShare * 0.05
                                                    + 0.9 * groupShare * mergeIntegrator.getProgress() * 0.85), 100));
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mergeIntegrator.cancel(true);
                                                mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                                return null;
                                            }
                                        }
                                        Object[] mergedResult = null;
                                        mergeBlock: {
                                            try {
                                                mergedResult = (Object[]) mergeIntegrator.get();
                                                if (batch.drizzleIntegration) {
                                                    CfaHoleFiller holeFiller = new CfaHoleFiller(mergedResult);
                                                    IntegrationController.drizzleFillerPool.submit(holeFiller);
                                                    do {
                                                        if (holeFiller.isDone()) {
                                                            try {
                                                                mergedResult = (Object[]) holeFiller.get();
                                                                long interpolated = holeFiller.getFilledCount();
                                                                if (interpolated > 2500L) {
                                                                    String message = "6) INTEGRATE: " + frameSuffix + " : " + interpolated
                                                                            + " zero-valued pixels were interpolated to compensate for incomplete drizzle integration...";
                                                                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null,
                                                                            0, 0);
                                                                    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                                                }
                                                            } catch (InterruptedException ignore) {
                                                                cancel(true);
                                                            } catch (ExecutionException e) {
                                                                WorkerErrorDialog.showWorkerError(e, "CfaHoleFiller");
                                                                cancel(true);
                                                            } catch (CancellationException ignore) {
                                                                cancel(true);
                                                            }
                                                            if (isCancelled()) {
                                                                return null;
                                                            }
                                                            break mergeBlock;
                                                        }
                                                        try {
                                                            Thread.sleep(1L);
                                                        } catch (InterruptedException ignore) {}
                                                        if (IntegrationController2.progressMonitor.isCancelled()) {
                                                            cancel(true);
                                                        }
                                                    } while (!isCancelled());
                                                    holeFiller.cancel(true);
                                                    return null;
                                                }
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "Integrator");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                        }
                                        if (mergedResult == null) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            if (IntegrationWorker.integrationMap != null) {
                                                IntegrationWorker.integrationMap.close();
                                                IntegrationWorker.integrationMap = null;
                                            }
                                            if (IntegrationWorker.secondaryWorkspace != null) {
                                                IntegrationWorker.secondaryWorkspace.close();
                                                IntegrationWorker.secondaryWorkspace = null;
                                            }
                                            for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                                                Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                                                if (pending != null) {
                                                    if (pending[0] != null) {
                                                        ((MemoryFileMapper) pending[0]).close();
                                                        pending[0] = null;
                                                    }
                                                    if (pending[4] != null) {
                                                        ((MemoryFileMapper) pending[4]).close();
                                                        pending[4] = null;
                                                    }
                                                }
                                            }
                                            batch.pendingIntegrations = null;
                                            mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                                            return null;
                                        }
                                        DisplayCache.lastImage = null;
                                        IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: analysing integration result" + frameSuffix + " ... ");
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: analysing integration" + frameSuffix + " for location and dispersion...", null, 0, 0);
                                        LokationAndScaleEstimateWorker mergedLocationWorker = new LokationAndScaleEstimateWorker(mergedResult, null,
                                                batch.normalizationMethod, batch.scaleEstimator, false, -1, -1, -1, false, 0, null, batch.analysisMode);
                                        IntegrationController.locationScaleExecutor.submit(mergedLocationWorker);
                                        while (!mergedLocationWorker.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mergedLocationWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        double[][] mergedLocation = null;
                                        try {
                                            mergedLocation = (double[][]) mergedLocationWorker.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: analysing integration" + frameSuffix + " for noise...", null, 0, 0);
                                        MultiResolutionNoiseEstimateWorker mergedNoiseWorker = new MultiResolutionNoiseEstimateWorker(
                                                mergedResult, null, 0, 0, 0, batch.analysisMode);
                                        IntegrationController.noisePool.submit(mergedNoiseWorker);
                                        while (!mergedNoiseWorker.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mergedNoiseWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        Object[] mergedNoiseResult = null;
                                        try {
                                            mergedNoiseResult = (Object[]) mergedNoiseWorker.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "MultiResolutionNoiseEstimateWorker");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        double[] mergedNoiseValues = (double[]) mergedNoiseResult[0];
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                                "6) INTEGRATE: analysing integration" + frameSuffix + " for Signal to Noise Ratio...", null, 0, 0);
                                        RelativeSnrWorker mergedSnrWorker = new RelativeSnrWorker(mergedResult, mergedNoiseValues, null,
                                                batch.analysisMode);
                                        IntegrationController.snrPool.submit(mergedSnrWorker);
                                        while (!mergedSnrWorker.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mergedSnrWorker.cancel(true);
                                                return null;
                                            }
                                        }
                                        double[] mergedSnr = null;
                                        try {
                                            mergedSnr = (double[]) mergedSnrWorker.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "RelativeSnrWorker");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        double[][] mergedSnrTable = new double[mergedChannels][7];
                                        for (int c = 0; c < mergedChannels; c++) {
                                            double medianSnr = mergedMedianLevels[c] / mergedNoiseValues[c];
                                            double referenceSnr = mergedReferenceLevels[c] / mergedNoiseValues[c];
                                            double medianScale = mergedMedianNoise[c] / mergedLocation[1][c];
                                            double referenceScale = mergedReferenceNoise[c] / mergedLocation[1][c];
                                            double scaledMedianSnr = mergedMedianLevels[c] / (medianScale * mergedNoiseValues[c]);
                                            double scaledReferenceSnr = mergedReferenceLevels[c] / (referenceScale * mergedNoiseValues[c]);
                                            mergedSnrTable[c][0] = medianSnr;
                                            mergedSnrTable[c][1] = scaledMedianSnr;
                                            mergedSnrTable[c][2] = referenceSnr;
                                            mergedSnrTable[c][3] = scaledReferenceSnr;
                                            mergedSnrTable[c][4] = mergedStackCount;
                                            mergedSnrTable[c][5] = Math.sqrt(mergedStackCount);
                                            mergedSnrTable[c][6] = medianSnr / Math.sqrt(mergedStackCount);
                                        }
                                        Object[] mergedHeader = null;
                                        if (mergedResult[27] != null) {
                                            mergedHeader = (Object[]) mergedResult[27];
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: saving results" + frameSuffix + " ... ");
                                        IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "6) INTEGRATE: saving results", null,
                                                0, 0);
                                        GeneralFrameSaver mergedSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                outputName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                mergedResult, AstroPixelProcessor.frameTypes[10], "no", "", null, 0.0, null, totalExposure, null,
                                                mergedLocation[0], mergedLocation[1], mergedNoiseValues, mergedSnr, mergedSnrTable, null, null, null,
                                                mergedHeader, null, null, mergedChannelTags, mergedSessionTags, batch.dialogItems, false, false);
                                        mergedSaver.addPropertyChangeListener(mergedSaver);
                                        IntegrationController.saveExecutor.submit(mergedSaver);
                                        while (!mergedSaver.isDone()) {
                                            try {
                                                Thread.sleep(1L);
                                            } catch (InterruptedException ignore) {}
                                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                mergedSaver.cancel(true);
                                                return null;
                                            }
                                        }
                                        Object[] mergedOutput = new Object[6];
                                        try {
                                            mergedOutput[0] = mergedSaver.get();
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        mergedSaver.clearResults();
                                        mergedSaver.removePropertyChangeListener(mergedSaver);
                                        if (saveRejectionMap) {
                                            mergedResult[1] = null;
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            String mapName = outputName + "-rm";
                                            mergedResult[1] = RawImageReader.readByteImage();
                                            GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                    mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                    mergedResult, AstroPixelProcessor.frameTypes[13], "no", "", null, 0.0, null, totalExposure, null,
                                                    null, null, null, null, null, null, null, null, null, null, null, mergedChannelTags,
                                                    mergedSessionTags, null, false, false);
                                            mapSaver.addPropertyChangeListener(mapSaver);
                                            IntegrationController.saveExecutor.submit(mapSaver);
                                            while (!mapSaver.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mapSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                mergedOutput[1] = mapSaver.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            mapSaver.clearResults();
                                            mapSaver.removePropertyChangeListener(mapSaver);
                                            if (isCancelled()) {
                                                return null;
                                            }
                                        }
                                        if (batch.saveNormalizationMap) {
                                            mergedResult[1] = null;
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            String mapName = outputName + "-nm";
                                            mergedResult[1] = RawImageReader.readFloatImage();
                                            mergedResult[23] = 1.0;
                                            double[][] mergedNormalizationStats = null;
                                            NormalizationMapWorker analyzer = new NormalizationMapWorker(mergedResult);
                                            IntegrationController.normalizationMapPool.submit(analyzer);
                                            while (!analyzer.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    analyzer.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                mergedNormalizationStats = (double[][]) analyzer.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "NormalizationMapWorker");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                    mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                    mergedResult, AstroPixelProcessor.frameTypes[14], "no", "", null, 0.0, null, totalExposure, null,
                                                    null, null, null, null, null, null, null, null, mergedHeader, mergedNormalizationStats, null,
                                                    mergedChannelTags, mergedSessionTags, null, false, false);
                                            mapSaver.addPropertyChangeListener(mapSaver);
                                            IntegrationController.saveExecutor.submit(mapSaver);
                                            while (!mapSaver.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mapSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                mergedOutput[2] = mapSaver.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            mapSaver.clearResults();
                                            mapSaver.removePropertyChangeListener(mapSaver);
                                            if (isCancelled()) {
                                                return null;
                                            }
                                        }
                                        if (batch.createWeightMap) {
                                            mergedResult[1] = null;
                                            if (isCancelled()) {
                                                return null;
                                            }
                                            String mapName = outputName + "-wm";
                                            mergedResult[1] = RawImageReader.readSecondByteImage();
                                            GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false,
                                                    mapName, false, "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true,
                                                    mergedResult, AstroPixelProcessor.frameTypes[15], "no", "", null, 0.0, null, totalExposure, null,
                                                    null, null, null, null, null, null, null, null, null, null, null, mergedChannelTags,
                                                    mergedSessionTags, null, false, false);
                                            mapSaver.addPropertyChangeListener(mapSaver);
                                            IntegrationController.saveExecutor.submit(mapSaver);
                                            while (!mapSaver.isDone()) {
                                                try {
                                                    Thread.sleep(1L);
                                                } catch (InterruptedException ignore) {}
                                                if (IntegrationController2.progressMonitor.isCancelled()) {
                                                    cancel(true);
                                                }
                                                if (isCancelled()) {
                                                    mapSaver.cancel(true);
                                                    return null;
                                                }
                                            }
                                            try {
                                                mergedOutput[3] = mapSaver.get();
                                            } catch (InterruptedException ignore) {
                                                cancel(true);
                                            } catch (ExecutionException e) {
                                                WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                                                cancel(true);
                                            } catch (CancellationException ignore) {
                                                cancel(true);
                                            }
                                            mapSaver.clearResults();
                                            mapSaver.removePropertyChangeListener(mapSaver);
                                            if (isCancelled()) {
                                                return null;
                                            }
                                        }
                                        mergedOutput[4] = mergedChannelTags;
                                        mergedOutput[5] = mergedSessionTags;
                                        mergedOutputs.add(mergedOutput);
                                    }
                                }
                            }
                        } else if (batch.multiChannelSetting.equals(AstroPixelProcessor.channelIntegrationOptions[1])) {}
                    }

                    // finally one integration of all groups together
                    String channelLabel = null;
                    String sessionLabel = null;
                    String[] mergedChannelTags = null;
                    String[] mergedSessionTags = null;
                    ArrayList<String> channelList = new ArrayList<>();
                    for (int n = 0; n < frames.length; n++) {
                        if (frames[n][13] != null) {
                            String[] tags = (String[]) frames[n][13];
                            if (tags != null && tags.length > 0) {
                                for (int t = 0; t < tags.length; t++) {
                                    String tag = tags[t];
                                    boolean known = false;
                                    for (int m = 0; m < channelList.size(); m++) {
                                        if (tag.equals(channelList.get(m))) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        channelList.add(tag);
                                    }
                                }
                            }
                        }
                    }
                    if (channelList.size() > 0) {
                        mergedChannelTags = new String[channelList.size()];
                        for (int t = 0; t < channelList.size(); t++) {
                            if (t == 0) {
                                channelLabel = channelList.get(t);
                            } else {
                                channelLabel = channelLabel + "_" + channelList.get(t);
                            }
                            mergedChannelTags[t] = channelList.get(t);
                        }
                    }
                    ArrayList<String> sessionList = new ArrayList<>();
                    for (int n = 0; n < frames.length; n++) {
                        if (frames[n][14] != null) {
                            String[] tags = (String[]) frames[n][14];
                            if (tags != null && tags.length > 0) {
                                for (int t = 0; t < tags.length; t++) {
                                    String tag = tags[t];
                                    boolean known = false;
                                    for (int m = 0; m < sessionList.size(); m++) {
                                        if (tag.equals(sessionList.get(m))) {
                                            known = true;
                                            break;
                                        }
                                    }
                                    if (!known) {
                                        sessionList.add(tag);
                                    }
                                }
                            }
                        }
                    }
                    if (sessionList.size() > 0) {
                        mergedSessionTags = new String[sessionList.size()];
                        for (int t = 0; t < sessionList.size(); t++) {
                            if (t == 0) {
                                sessionLabel = sessionList.get(t);
                            } else {
                                sessionLabel = sessionLabel + "_" + sessionList.get(t);
                            }
                            mergedSessionTags[t] = sessionList.get(t);
                        }
                    }
                    frameSuffix = "";
                    if (channelLabel == null && sessionLabel == null) {
                        frameSuffix = "";
                    } else if (channelLabel != null && sessionLabel == null) {
                        frameSuffix = "-" + channelLabel;
                    } else if (channelLabel == null && sessionLabel != null) {
                        frameSuffix = "-" + sessionLabel;
                    } else {
                        frameSuffix = "-" + channelLabel + "-" + sessionLabel;
                    }
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: created " + filled + " image loaders, starting integration...", null, 0, 0);
                    Object[] firstGroup = (Object[]) batch.pendingIntegrations.get(0);
                    Object[] mergeInput = new Object[23];
                    mergeInput[0] = null;
                    mergeInput[1] = firstGroup[1];
                    mergeInput[3] = firstGroup[3];
                    if (firstGroup[4] != null) {
                        mergeInput[4] = true;
                        mergeInput[5] = firstGroup[5];
                        mergeInput[7] = firstGroup[7];
                    } else {
                        mergeInput[4] = false;
                    }
                    mergeInput[8] = firstGroup[8];
                    mergeInput[9] = firstGroup[9];
                    mergeInput[10] = firstGroup[10];
                    mergeInput[11] = firstGroup[11];
                    mergeInput[12] = firstGroup[12];
                    mergeInput[13] = firstGroup[13];
                    mergeInput[14] = firstGroup[14];
                    mergeInput[15] = firstGroup[15];
                    mergeInput[16] = firstGroup[16];
                    mergeInput[17] = firstGroup[17];
                    mergeInput[18] = firstGroup[18];
                    int mergedFrames = 0;
                    int mergedChannels = -1;
                    for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                        Object[] part = (Object[]) batch.pendingIntegrations.get(g);
                        mergedFrames += ((Integer) part[2]).intValue();
                        mergedChannels = ((double[][]) part[24]).length;
                    }
                    mergeInput[2] = mergedFrames;
                    mergeInput[6] = mergedFrames;
                    int mergeReference = -1;
                    if (mergeReference == -1) {
                        mergeReference = (int) (mergedFrames / 2.0 - 1.0);
                        if (mergeReference < 0) {
                            mergeReference = 0;
                        }
                    }
                    short[] mergedWeights = new short[mergedFrames];
                    double[][] mergedFactors = new double[mergedFrames][3];
                    totalExposure = 0.0;
                    double[][] mergedLevels = new double[mergedChannels][mergedFrames];
                    double[][] mergedNoise = new double[mergedChannels][mergedFrames];
                    Object[][] primaryHandles = new Object[mergedFrames][2];
                    Object[][] secondaryHandles = null;
                    if ((Boolean) mergeInput[4]) {
                        secondaryHandles = new Object[mergedFrames][2];
                    }
                    int offset = 0;
                    for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                        Object[] part = (Object[]) batch.pendingIntegrations.get(g);
                        totalExposure += (Double) part[23];
                        int partFrames = (Integer) part[2];
                        short[] partWeights = (short[]) part[19];
                        double[][] partFactors = (double[][]) part[20];
                        double[][] partLevels = (double[][]) part[24];
                        double[][] partNoise = (double[][]) part[25];
                        for (int f = 0; f < partFrames; f++) {
                            for (int c = 0; c < mergedChannels; c++) {
                                mergedLevels[c][offset + f] = partLevels[c][f];
                                mergedNoise[c][offset + f] = partNoise[c][f];
                            }
                            mergedWeights[offset + f] = partWeights[f];
                            mergedFactors[offset + f][0] = partFactors[f][0];
                            mergedFactors[offset + f][1] = partFactors[f][1];
                            mergedFactors[offset + f][2] = partFactors[f][2];
                            primaryHandles[offset + f][0] = f;
                            primaryHandles[offset + f][1] = ((MemoryFileMapper) part[0]).getMappedFile();
                            if ((Boolean) mergeInput[4]) {
                                secondaryHandles[offset + f][0] = f;
                                secondaryHandles[offset + f][1] = ((MemoryFileMapper) part[4]).getMappedFile();
                            }
                        }
                        offset += partFrames;
                    }
                    mergeInput[19] = mergedWeights;
                    mergeInput[20] = mergedFactors;
                    double[] mergedReferenceLevels = new double[mergedChannels];
                    double[] mergedReferenceNoise = new double[mergedChannels];
                    for (int c = 0; c < mergedNoise.length; c++) {
                        mergedReferenceLevels[c] = mergedLevels[c][mergeReference];
                        mergedReferenceNoise[c] = mergedNoise[c][mergeReference];
                    }
                    double[] mergedMedianLevels = new double[mergedChannels];
                    double[] mergedMedianNoise = new double[mergedChannels];
                    for (int c = 0; c < mergedLevels.length; c++) {
                        mergedMedianLevels[c] = StatisticsUtils.median(mergedLevels[c], false);
                        mergedMedianNoise[c] = StatisticsUtils.median(mergedNoise[c], false);
                    }
                    fillRowData(((Integer) mergeInput[2]).intValue());
                    IntegrationWorker mergeIntegrator = new IntegrationWorker(null, false, mergeInput, modeName, true, lowKappa, highKappa, rejectionEnabled,
                            rejectionOption, AstroPixelProcessor.frameTypes[0], rejectionFilter, weightsMode, null, true, saveRejectionMap,
                            batch.createWeightMap, batch.saveNormalizationMap, batch.lncConfirmed, mergeReference,
                            batch.lncDegreeSelected, batch.lncIterationsSelected, frameSuffix, true, primaryHandles, true, secondaryHandles,
                            pedestal);
                    int mergedStackCount = mergeIntegrator.getFrameCount();
                    mergeIntegrator.addPropertyChangeListener(mergeIntegrator);
                    IntegrationController.integrationExecutor.submit(mergeIntegrator);
                    batch.requiredGb = 0.0;
                    while (!mergeIntegrator.isDone()) {
                        setProgress(Math.min((int) (5.0 + 90.0 * groupShare * groupCount + 90.0 * groupShare * 0.05
                                + 0.9 * groupShare * mergeIntegrator.getProgress() * 0.85), 100));
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mergeIntegrator.cancel(true);
                            mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                            return null;
                        }
                    }
                    Object[] mergedResult = null;
                    mergeBlock: {
                        try {
                            mergedResult = (Object[]) mergeIntegrator.get();
                            if (batch.drizzleIntegration) {
                                CfaHoleFiller holeFiller = new CfaHoleFiller(mergedResult);
                                IntegrationController.drizzleFillerPool.submit(holeFiller);
                                do {
                                    if (holeFiller.isDone()) {
                                        try {
                                            mergedResult = (Object[]) holeFiller.get();
                                            long interpolated = holeFiller.getFilledCount();
                                            if (interpolated > 2500L) {
                                                String message = "6) INTEGRATE: " + frameSuffix + " : " + interpolated
                                                        + " zero-valued pixels were interpolated to compensate for incomplete drizzle integration...";
                                                IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, message, null, 0, 0);
                                                com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(message);
                                            }
                                        } catch (InterruptedException ignore) {
                                            cancel(true);
                                        } catch (ExecutionException e) {
                                            WorkerErrorDialog.showWorkerError(e, "CfaHoleFiller");
                                            cancel(true);
                                        } catch (CancellationException ignore) {
                                            cancel(true);
                                        }
                                        if (isCancelled()) {
                                            return null;
                                        }
                                        break mergeBlock;
                                    }
                                    try {
                                        Thread.sleep(1L);
                                    } catch (InterruptedException ignore) {}
                                    if (IntegrationController2.progressMonitor.isCancelled()) {
                                        cancel(true);
                                    }
                                } while (!isCancelled());
                                holeFiller.cancel(true);
                                return null;
                            }
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, "Integrator");
                            cancel(true);
                        } catch (CancellationException ignore) {
                            cancel(true);
                        }
                    }
                    if (mergedResult == null) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        if (IntegrationWorker.integrationMap != null) {
                            IntegrationWorker.integrationMap.close();
                            IntegrationWorker.integrationMap = null;
                        }
                        if (IntegrationWorker.secondaryWorkspace != null) {
                            IntegrationWorker.secondaryWorkspace.close();
                            IntegrationWorker.secondaryWorkspace = null;
                        }
                        for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                            Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                            if (pending != null) {
                                if (pending[0] != null) {
                                    ((MemoryFileMapper) pending[0]).close();
                                    pending[0] = null;
                                }
                                if (pending[4] != null) {
                                    ((MemoryFileMapper) pending[4]).close();
                                    pending[4] = null;
                                }
                            }
                        }
                        batch.pendingIntegrations = null;
                        mergeIntegrator.removePropertyChangeListener(mergeIntegrator);
                        return null;
                    }
                    DisplayCache.lastImage = null;
                    IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: analysing integration result" + frameSuffix + " ... ");
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: analysing integration" + frameSuffix + " for location and dispersion...", null, 0, 0);
                    LokationAndScaleEstimateWorker mergedLocationWorker = new LokationAndScaleEstimateWorker(mergedResult, null, batch.normalizationMethod,
                            batch.scaleEstimator, false, -1, -1, -1, false, 0, null, batch.analysisMode);
                    IntegrationController.locationScaleExecutor.submit(mergedLocationWorker);
                    while (!mergedLocationWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mergedLocationWorker.cancel(true);
                            return null;
                        }
                    }
                    double[][] mergedLocation = null;
                    try {
                        mergedLocation = (double[][]) mergedLocationWorker.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "LokationAndScaleEstimateWorker");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: analysing integration" + frameSuffix + " for noise...", null, 0, 0);
                    MultiResolutionNoiseEstimateWorker mergedNoiseWorker = new MultiResolutionNoiseEstimateWorker(
                            mergedResult, null, 0, 0, 0, batch.analysisMode);
                    IntegrationController.noisePool.submit(mergedNoiseWorker);
                    while (!mergedNoiseWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mergedNoiseWorker.cancel(true);
                            return null;
                        }
                    }
                    Object[] mergedNoiseResult = null;
                    try {
                        mergedNoiseResult = (Object[]) mergedNoiseWorker.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "MultiResolutionNoiseEstimateWorker");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    double[] mergedNoiseValues = (double[]) mergedNoiseResult[0];
                    if (isCancelled()) {
                        return null;
                    }
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            "6) INTEGRATE: analysing integration" + frameSuffix + " for Signal to Noise Ratio...", null, 0, 0);
                    RelativeSnrWorker mergedSnrWorker = new RelativeSnrWorker(mergedResult, mergedNoiseValues, null, batch.analysisMode);
                    IntegrationController.snrPool.submit(mergedSnrWorker);
                    while (!mergedSnrWorker.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mergedSnrWorker.cancel(true);
                            return null;
                        }
                    }
                    double[] mergedSnr = null;
                    try {
                        mergedSnr = (double[]) mergedSnrWorker.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "RelativeSnrWorker");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    double[][] mergedSnrTable = new double[mergedChannels][7];
                    for (int c = 0; c < mergedChannels; c++) {
                        double medianSnr = mergedMedianLevels[c] / mergedNoiseValues[c];
                        double referenceSnr = mergedReferenceLevels[c] / mergedNoiseValues[c];
                        double medianScale = mergedMedianNoise[c] / mergedLocation[1][c];
                        double referenceScale = mergedReferenceNoise[c] / mergedLocation[1][c];
                        double scaledMedianSnr = mergedMedianLevels[c] / (medianScale * mergedNoiseValues[c]);
                        double scaledReferenceSnr = mergedReferenceLevels[c] / (referenceScale * mergedNoiseValues[c]);
                        mergedSnrTable[c][0] = medianSnr;
                        mergedSnrTable[c][1] = scaledMedianSnr;
                        mergedSnrTable[c][2] = referenceSnr;
                        mergedSnrTable[c][3] = scaledReferenceSnr;
                        mergedSnrTable[c][4] = mergedStackCount;
                        mergedSnrTable[c][5] = Math.sqrt(mergedStackCount);
                        mergedSnrTable[c][6] = medianSnr / Math.sqrt(mergedStackCount);
                    }
                    Object[] mergedHeader = null;
                    if (mergedResult[27] != null) {
                        mergedHeader = (Object[]) mergedResult[27];
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    IntegrationController2.progressMonitor.setSubTaskString("6) INTEGRATE: saving results" + frameSuffix + " ... ");
                    IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, "6) INTEGRATE: saving results", null, 0, 0);
                    GeneralFrameSaver mergedSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, outputName, false,
                            "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, mergedResult,
                            AstroPixelProcessor.frameTypes[10], "no", "", null, 0.0, null, totalExposure, null, mergedLocation[0],
                            mergedLocation[1], mergedNoiseValues, mergedSnr, mergedSnrTable, null, null, null, mergedHeader, null, null,
                            mergedChannelTags, mergedSessionTags, batch.dialogItems, false, false);
                    mergedSaver.addPropertyChangeListener(mergedSaver);
                    IntegrationController.saveExecutor.submit(mergedSaver);
                    while (!mergedSaver.isDone()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ignore) {}
                        if (IntegrationController2.progressMonitor.isCancelled()) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            mergedSaver.cancel(true);
                            return null;
                        }
                    }
                    Object[] mergedOutput = new Object[6];
                    try {
                        mergedOutput[0] = mergedSaver.get();
                    } catch (InterruptedException ignore) {
                        cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                        cancel(true);
                    } catch (CancellationException ignore) {
                        cancel(true);
                    }
                    mergedSaver.clearResults();
                    mergedSaver.removePropertyChangeListener(mergedSaver);
                    if (saveRejectionMap) {
                        mergedResult[1] = null;
                        if (isCancelled()) {
                            return null;
                        }
                        String mapName = outputName + "-rm";
                        mergedResult[1] = RawImageReader.readByteImage();
                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, mapName, false,
                                "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, mergedResult,
                                AstroPixelProcessor.frameTypes[13], "no", "", null, 0.0, null, totalExposure, null, null, null, null, null, null,
                                null, null, null, null, null, null, mergedChannelTags, mergedSessionTags, null, false, false);
                        mapSaver.addPropertyChangeListener(mapSaver);
                        IntegrationController.saveExecutor.submit(mapSaver);
                        while (!mapSaver.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {}
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                mapSaver.cancel(true);
                                return null;
                            }
                        }
                        try {
                            mergedOutput[1] = mapSaver.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ignore) {
                            cancel(true);
                        }
                        mapSaver.clearResults();
                        mapSaver.removePropertyChangeListener(mapSaver);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    if (batch.saveNormalizationMap) {
                        mergedResult[1] = null;
                        if (isCancelled()) {
                            return null;
                        }
                        String mapName = outputName + "-nm";
                        mergedResult[1] = RawImageReader.readFloatImage();
                        mergedResult[23] = 1.0;
                        double[][] mergedNormalizationStats = null;
                        NormalizationMapWorker analyzer = new NormalizationMapWorker(mergedResult);
                        IntegrationController.normalizationMapPool.submit(analyzer);
                        while (!analyzer.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {}
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                analyzer.cancel(true);
                                return null;
                            }
                        }
                        try {
                            mergedNormalizationStats = (double[][]) analyzer.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, "NormalizationMapWorker");
                            cancel(true);
                        } catch (CancellationException ignore) {
                            cancel(true);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, mapName, false,
                                "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, mergedResult,
                                AstroPixelProcessor.frameTypes[14], "no", "", null, 0.0, null, totalExposure, null, null, null, null, null, null,
                                null, null, null, mergedHeader, mergedNormalizationStats, null, mergedChannelTags, mergedSessionTags, null, false,
                                false);
                        mapSaver.addPropertyChangeListener(mapSaver);
                        IntegrationController.saveExecutor.submit(mapSaver);
                        while (!mapSaver.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {}
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                mapSaver.cancel(true);
                                return null;
                            }
                        }
                        try {
                            mergedOutput[2] = mapSaver.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ignore) {
                            cancel(true);
                        }
                        mapSaver.clearResults();
                        mapSaver.removePropertyChangeListener(mapSaver);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    if (batch.createWeightMap) {
                        mergedResult[1] = null;
                        if (isCancelled()) {
                            return null;
                        }
                        String mapName = outputName + "-wm";
                        mergedResult[1] = RawImageReader.readSecondByteImage();
                        GeneralFrameSaver mapSaver = new GeneralFrameSaver(false, false, false, IntegrationController2.saveDirectory, false, mapName, false,
                                "FITS", false, null, false, 0, false, "no profile/linear data", false, 72, true, mergedResult,
                                AstroPixelProcessor.frameTypes[15], "no", "", null, 0.0, null, totalExposure, null, null, null, null, null, null,
                                null, null, null, null, null, null, mergedChannelTags, mergedSessionTags, null, false, false);
                        mapSaver.addPropertyChangeListener(mapSaver);
                        IntegrationController.saveExecutor.submit(mapSaver);
                        while (!mapSaver.isDone()) {
                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignore) {}
                            if (IntegrationController2.progressMonitor.isCancelled()) {
                                cancel(true);
                            }
                            if (isCancelled()) {
                                mapSaver.cancel(true);
                                return null;
                            }
                        }
                        try {
                            mergedOutput[3] = mapSaver.get();
                        } catch (InterruptedException ignore) {
                            cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, "GeneralImageSaver");
                            cancel(true);
                        } catch (CancellationException ignore) {
                            cancel(true);
                        }
                        mapSaver.clearResults();
                        mapSaver.removePropertyChangeListener(mapSaver);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    mergedOutput[4] = mergedChannelTags;
                    mergedOutput[5] = mergedSessionTags;
                    mergedOutputs.add(mergedOutput);
                }

                // append the merged results after the group results
                int previousGroups = results.length / 6;
                Object[] combined = new Object[(previousGroups + mergedOutputs.size()) * 6];
                for (int g = 0; g < previousGroups; g++) {
                    combined[g * 6 + 0] = results[g * 6 + 0];
                    combined[g * 6 + 1] = results[g * 6 + 1];
                    combined[g * 6 + 2] = results[g * 6 + 2];
                    combined[g * 6 + 3] = results[g * 6 + 3];
                    combined[g * 6 + 4] = results[g * 6 + 4];
                    combined[g * 6 + 5] = results[g * 6 + 5];
                }
                for (int g = 0; g < mergedOutputs.size(); g++) {
                    Object[] mergedOutput = mergedOutputs.get(g);
                    combined[previousGroups * 6 + (g * 6 + 0)] = mergedOutput[0];
                    combined[previousGroups * 6 + (g * 6 + 1)] = mergedOutput[1];
                    combined[previousGroups * 6 + (g * 6 + 2)] = mergedOutput[2];
                    combined[previousGroups * 6 + (g * 6 + 3)] = mergedOutput[3];
                    combined[previousGroups * 6 + (g * 6 + 4)] = mergedOutput[4];
                    combined[previousGroups * 6 + (g * 6 + 5)] = mergedOutput[5];
                }
                results = combined;
                for (int g = 0; g < batch.pendingIntegrations.size(); g++) {
                    Object[] pending = (Object[]) batch.pendingIntegrations.get(g);
                    if (pending != null) {
                        if (pending[0] != null) {
                            ((MemoryFileMapper) pending[0]).close();
                            pending[0] = null;
                        }
                        if (pending[4] != null) {
                            ((MemoryFileMapper) pending[4]).close();
                            pending[4] = null;
                        }
                    }
                }
                batch.pendingIntegrations = null;
            } else if (batch.pendingIntegrations.size() == 1) {
                Object[] pending = (Object[]) batch.pendingIntegrations.get(0);
                if (pending != null) {
                    if (pending[0] != null) {
                        ((MemoryFileMapper) pending[0]).close();
                        pending[0] = null;
                    }
                    if (pending[4] != null) {
                        ((MemoryFileMapper) pending[4]).close();
                        pending[4] = null;
                    }
                }
                batch.pendingIntegrations = null;
            }
        }

        setProgress(Math.min(98, 100));
        outputName = null;
        setProgress(Math.min(100, 100));
        return results;
    }


    @Override
    public void done() {
        Object[] statusArray = null;
        // Cleared first so a failed or empty run leaves no output file from an earlier run.
        IntegrationController2.lastOutputFile = null;
        try {
            statusArray = (Object[]) get();
        } catch (InterruptedException e) {
            IntegrationController.appendLog(new String("6) INTEGRATE"));
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
            IntegrationController.appendLog(new String("6) INTEGRATE"));
        } catch (CancellationException ce) {
            IntegrationController.appendLog(new String("6) INTEGRATE"));
        }
        // Mapped files are closed before results are handled, so every path through done()
        // releases the intermediate maps, including failure and cancellation.
        if (batch.pendingIntegrations != null) {
            for (int ten = 0; ten < batch.pendingIntegrations.size(); ten++) {
                // Slots 0 and 4 of each pending entry hold mapped files; both are closed and
                // cleared, and null entries are skipped.
                Object[] no = (Object[]) batch.pendingIntegrations.get(ten);
                if (no != null) {
                    if (no[0] != null) {
                        ((MemoryFileMapper) no[0]).close();
                        no[0] = null;
                    }
                    if (no[4] != null) {
                        ((MemoryFileMapper) no[4]).close();
                        no[4] = null;
                    }
                }
                no = null;
            }
            batch.pendingIntegrations = null;
        }
        if (IntegrationWorker.rejectionMap != null) {
            IntegrationWorker.rejectionMap.close();
            IntegrationWorker.rejectionMap = null;
        }
        if (IntegrationWorker.weightMap != null) {
            IntegrationWorker.weightMap.close();
            IntegrationWorker.weightMap = null;
        }
        if (IntegrationWorker.normalizationMap != null) {
            IntegrationWorker.normalizationMap.close();
            IntegrationWorker.normalizationMap = null;
        }
        if (IntegrationWorker.bandIndices != null) {
            IntegrationWorker.bandIndices = null;
        }
        AlignAndResampleTask.cachedComposition = null;
        modeName = null;
        if (statusArray != null) {
            // Results come in groups of six: four output files followed by two metadata arrays.
            final int dataLength = statusArray.length / 6;
            if (dataLength > 0 && statusArray.length >= 6) {
                // The first file of the last group becomes the remembered output, e.g. with 12
                // entries it is index 6; a null there leaves integrationPending unchanged.
                IntegrationController2.lastOutputFile = (File) statusArray[statusArray.length - 6];
                if (IntegrationController2.lastOutputFile != null) {
                    IntegrationController2.integrationPending = true;
                }
            }
            int num = 0;
            for (int u = 0; u < statusArray.length; u += 6) {
                String[] strMeta = null;
                if (statusArray[u + 4] != null) {
                    strMeta = (String[]) statusArray[u + 4];
                }
                String[] auxMeta = null;
                if (statusArray[u + 5] != null) {
                    auxMeta = (String[]) statusArray[u + 5];
                }
                File[] FA = null;
                if (statusArray[u] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u];
                    // Each of the four file slots in a group is queued as its own update with a
                    // different frame type (10, 13, 14, 15), sharing the group's two metadata
                    // arrays.
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[10], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    // All updates go to the same single-task pool, so they run in the order
                    // submitted here.
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                if (statusArray[u + 1] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u + 1];
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[13], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                if (statusArray[u + 2] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u + 2];
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[14], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                if (statusArray[u + 3] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u + 3];
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[15], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                num++;
                // Only after the last group is a refresh queued with no files, carrying that
                // group's metadata and the useLightFrames flag.
                if (num == dataLength) {
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, null, AstroPixelProcessor.frameTypes[10], batch.useLightFrames, false, false, true, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                }
            }
            statusArray = null;
        } else {
            // When get() failed, was interrupted or was cancelled, statusArray stays null and this
            // refresh still runs, so the follow-up step is queued whatever the outcome.
            FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, null, null, batch.useLightFrames, false, false, true, null, null);
            nj1.addPropertyChangeListener(nj1);
            IntegrationController.singleTaskPool.submit(nj1);
        }
        IntegrationController2.projectionLog = "";
        System.gc();
        if (IntegrationController2.progressMonitor != null) {
            IntegrationController2.progressMonitor.dispose();
            IntegrationController2.progressMonitor = null;
        }
        // Called last, after every update is queued and the progress monitor is finished.
        IntegrationController.startProcessing(new String("6) INTEGRATE: finished"));
    }

    @Override
    protected Object doInBackground() { return performIntegration(); }
}
