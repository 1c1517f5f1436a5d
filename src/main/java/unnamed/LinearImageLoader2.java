/*
 * Loads one frame through the linear calibrated image path as a background SwingWorker.
 * loadLinearImage reads the current settings from Swing controls, then makes sure calibration
 * masters are matched or verified by running CalibrationMatchWorker or CalibrationVerifyWorker and
 * polling shared status flags. It looks up the frame's masters with
 * CalibrationWorker2.findCalibrationDetails and runs a GeneralImageLoader until it is done. When
 * dark scaling is on, the loader's scale factors are written back into
 * IntegrationController.calibrationDetails. done then queues one of four Runnables by outcome and
 * sets the progress bar to 100.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class LinearImageLoader2 extends SwingWorker {
	String label;
	/**
	 * file is not cleared in done, because the failure Runnables queued there read its path later
	 * on the event thread.
	 */
	File file;
	Object [][] frames;
	int index;
	
	public LinearImageLoader2(String idLabel, File idFile, Object [][] idFrames, int idIndex) {
		label = idLabel;
		file = idFile;
		// clone copies only the outer array, so the row arrays stay shared with the caller's
		// frames.
		frames = idFrames.clone();
		index = idIndex;
	}
	
	/**
	 * Returns null on every path; done tells the outcomes apart only by whether and how get()
	 * throws.
	 */
	public Void loadLinearImage() {
		try {
			// A 750 ms wait comes first, and an interrupt during it ends the task before anything
			// is loaded.
			Thread.sleep(750);
		} catch (InterruptedException e) {
			return null;
		}
		ConsolePanel.writeLine("IMAGE VIEWER: loading into Linear Calibrated Image Loader: " + file.toString());
		String rawSize;
		// Column 1 of this frame's row is passed through IntegrationController.normalizeFilter and
		// handed to GeneralImageLoader as rawSize.
		rawSize = IntegrationController.normalizeFilter((String) frames[index][1]);
		// Slider positions are scaled by 1/1000, so a slider at 1250 gives 1.25.
		double black = (double)IntegrationController.whiteBalancePanel.redSlider.getValue()/1000d;
		double white = (double)IntegrationController.whiteBalancePanel.greenSlider.getValue()/1000d;
		double gamma = (double)IntegrationController.whiteBalancePanel.blueSlider.getValue()/1000d;
		boolean autoCrop = false;
		if (AstroPixelProcessor.debayerCheckBox.isSelected()) {
			autoCrop = true;
		}
		boolean move = false;
		if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
			move = true;
		}
		String filter = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
		String scope  = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
		boolean fast = false;
		if(AstroPixelProcessor.coldColumnCheckBox.isSelected()) {
			fast = true;
		}
		// The selected combo items are unboxed to double values for GeneralImageLoader.
		double lightness = (double) AstroPixelProcessor.coldColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());
		boolean invert = false;
		if (AstroPixelProcessor.hotColumnCheckBox.isSelected()) {
			invert = true;
		}
		double fidelity = (double) AstroPixelProcessor.hotColumnCorrectionComboBox.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());
		boolean sharpen = false;
		if (AstroPixelProcessor.hotPixelCheckBox.isSelected()) {
			sharpen = true;
		}
		double clarity = (double) AstroPixelProcessor.hotPixelCorrectionComboBox.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());
		int lightFrameListPos = 0;
		boolean twoPass = false;
		if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
			twoPass = true;
		}
	    boolean hasMask = false;
	    File mask = null;
	    String maskName = null;
	    boolean hasBias = false;
		boolean alreadyScaled = false;
		double [] alreadySetScaleFactors = null;
	    File biasMaster = null;
	    String biasName = null;
	    boolean hasDark = false;
	    File darkMaster = null;
	    String darkName = null;
	    boolean hasFlat = false;
	    File flatMaster = null;
	    String flatName = null;
	    // Without calibration details, masters are matched from scratch. With them, masters are
	    // first verified and only re-matched when verification returns false.
	    if (IntegrationController.calibrationDetails == null) {
	    	CalibrationMatchWorker matchMasters = new CalibrationMatchWorker();
	    	matchMasters.addPropertyChangeListener(matchMasters);
	    	matchMasters.execute();
	    	// Polls every 1 ms until no frame-details update is running, the matcher's running
	    	// flag is set, the frame list is visible and its counter is zero. Interrupts during
	    	// the sleep are ignored.
	    	while (FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
	    		try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
					
				}
	    		// Cancelling stops matchMasters and ends this task before the calls after the
	    		// loop.
	    		if (isCancelled()) {
	    			matchMasters.removePropertyChangeListener(matchMasters);
	    			matchMasters.cancel(true);
	    			matchMasters = null;
	    			return null;
	    		}
	    	}
		    // get() only surfaces the matcher's failure: any exception cancels this task, and an
		    // ExecutionException also shows an error dialog.
		    try {
				matchMasters.get();
			} catch (InterruptedException e1) {
				cancel(true);
			} catch (ExecutionException e1) {
				WorkerErrorDialog.showWorkerError(e1, new String("ReMatchCalibrationMasters"));
				cancel(true);
			} catch (CancellationException e1) {
				cancel(true);
			}
		    matchMasters.removePropertyChangeListener(matchMasters);
		    matchMasters.cancel(true);
		    matchMasters = null;
		    // Cancellation set by the catches above ends the task here, after the matcher's
		    // listener has been removed.
		    if (isCancelled()) {
		    	return null;
		    }
	    } else {
		    CalibrationVerifyWorker verifyMasters = new CalibrationVerifyWorker();
		    verifyMasters.addPropertyChangeListener(verifyMasters);
		    verifyMasters.execute();
		    // Same wait as in the match branch, but keyed on
		    // CalibrationVerifyWorker.calibrationRunning.
		    while (FrameDetailsUpdater.updating || !CalibrationVerifyWorker.calibrationRunning || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
		    	try {
					Thread.sleep(1);
				} catch (InterruptedException e1) {
					
				}
		    	if (isCancelled()) {
		    		verifyMasters.removePropertyChangeListener(verifyMasters);
		    		verifyMasters.cancel(true);
		    		verifyMasters = null;
		    		return null;
		    	}
		    }
		    // mastersOkay stays false if get() fails, but in that case this task is cancelled and
		    // returns before the re-match check.
		    boolean mastersOkay = false;
		    try {
				mastersOkay = (boolean) verifyMasters.get();
			} catch (InterruptedException e1) {
				cancel(true);
			} catch (ExecutionException e1) {
				WorkerErrorDialog.showWorkerError(e1, new String("VerifyCalibrationMasters"));
				cancel(true);
			} catch (CancellationException e1) {
				cancel(true);
			}
		    verifyMasters.removePropertyChangeListener(verifyMasters);
		    verifyMasters = null;
			if (isCancelled()) {
		    	return null;
		    }
		    if (!mastersOkay) {
		    	CalibrationMatchWorker matchMasters = new CalibrationMatchWorker();
		    	matchMasters.addPropertyChangeListener(matchMasters);
		    	matchMasters.execute();
		    	while (FrameDetailsUpdater.updating || !CalibrationMatchWorker.running || !FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
		    		try {
						Thread.sleep(1);
					} catch (InterruptedException e1) {
						
					}
		    		if (isCancelled()) {
		    			matchMasters.removePropertyChangeListener(matchMasters);
		    			matchMasters.cancel(true);
		    			matchMasters = null;
		    			return null;
		    		}
		    	}
			    try {
					matchMasters.get();
				} catch (InterruptedException e1) {
					cancel(true);
				} catch (ExecutionException e1) {
					WorkerErrorDialog.showWorkerError(e1, new String("ReMatchCalibrationMasters"));
					cancel(true);
				} catch (CancellationException e1) {
					cancel(true);
				}
			    matchMasters.removePropertyChangeListener(matchMasters);
			    matchMasters = null;
			    if (isCancelled()) {
			    	return null;
			    }
		    }
	    }
	    // Index layout read here: 1 and 2 are the mask file and name, 3 and 4 the bias, 5 and 6
	    // the dark, 7 and 8 the flat. Index 9 is the already-scaled flag and 10 the scale factors,
	    // both read only when a bias is present.
	    Object [] calibrationDetails = CalibrationWorker2.findCalibrationDetails(file);
	    if (calibrationDetails != null) {
	    	if (calibrationDetails[1] != null) {
	    		mask = (File) calibrationDetails[1];
	    		maskName = (String) calibrationDetails[2];
	    		hasMask = true;
		    }
		    if (calibrationDetails[3] != null) {
		    	biasMaster = (File) calibrationDetails[3];
			    biasName = (String) calibrationDetails[4];
			    alreadyScaled = (boolean) calibrationDetails[9];
				if (calibrationDetails[10] != null) {
					alreadySetScaleFactors = (double [])calibrationDetails[10];
				}
			    hasBias = true;
		    }
		    if (calibrationDetails[5] != null) {
		    	darkMaster = (File) calibrationDetails[5];
			    darkName = (String) calibrationDetails[6];
			    hasDark = true;
		    }
		    if (calibrationDetails[7] != null) {
		    	flatMaster = (File) calibrationDetails[7];
			    flatName = (String) calibrationDetails[8];
			    hasFlat = true;
		    }
	    }
	    calibrationDetails = null;
		// Runs in "linearImage" mode with this frame's masters and the settings read above; most
		// remaining options are off, null, 1.0 or identity matrices.
		GeneralImageLoader imageLoader = new GeneralImageLoader(label, "linearImage", false, 
				file, black, white, gamma, autoCrop, filter, scope, move, true, hasBias, biasMaster, 
				biasName, hasFlat, flatMaster, flatName, hasMask, mask, maskName, hasDark, darkMaster, 
				darkName, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null, false, 
				false, false, 1.0, 1.0, null, false, IntegrationController.noFlatBlur, null, null, null, "getComposition", 
				false, 0.0, rawSize, alreadyScaled, alreadySetScaleFactors, twoPass, 
				AstroPixelProcessor.identityMatrix, AstroPixelProcessor.identityMatrix, 
				fast, lightness, invert, fidelity, sharpen, clarity);
		imageLoader.execute();
		// Polls every 1 ms until the loader finishes; an interrupt during the sleep cancels this
		// task.
		while (!imageLoader.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				cancel(true);
			}
			if (isCancelled()) {
				imageLoader.cancel(true);
				imageLoader = null;
			}
		}
		// A cancelled task returns here without reading the loader's result.
		if (isCancelled()) {
			return null;
		}
		try {
			// The first get() only rethrows a loader failure; the result is read again below when
			// dark scaling is enabled.
			imageLoader.get();
			if (imageLoader.isDarkScalingEnabled()) {
				Object [] fileWorker;
				fileWorker = (Object [])imageLoader.get();
				double [] scaleFactors = null;
				// Slot 42 of the loader's result carries the dark scale factors. If it is null,
				// scaleFactors stays null and that null is still stored.
				if (fileWorker[42] != null) {
					scaleFactors = (double [])fileWorker[42];
				}
				fileWorker = null;
				File frameFile = imageLoader.getFrameFile();
				// Linear search for the row whose column 0 has the same path text as the loaded
				// frame. Only the first match gets the factors in column 10, and no match stores
				// nothing; for example, with a match at row 1, rows 0 and 1 are checked.
				int counter = IntegrationController.calibrationDetails.length;
				int n = 0;
				File temp;
				while(n < counter) {
					temp = (File) IntegrationController.calibrationDetails[n][0];
					if (frameFile.toString().equals(temp.toString())) {
						IntegrationController.calibrationDetails[n][10] = scaleFactors;
						temp = null;
					    break;
					}
					temp = null;
					n++;
				}
				scaleFactors = null;
			}
		} catch (InterruptedException e1) {
			cancel(true);
			return null;
		} catch (ExecutionException e1) {
			WorkerErrorDialog.showWorkerError(e1, new String("GeneralImageLoader"));
			cancel(true);
			return null;
		} catch (CancellationException e1) {
			cancel(true);
			return null;
		}
		imageLoader = null;
		return null;
	}
	
	@Override
	public Object doInBackground() {
		return loadLinearImage();
	}
	
	@Override
	public void done() {
		try {
			this.get();
			SwingUtilities.invokeLater(new ProgressCompleteRunnable(this));
		} catch (InterruptedException ignore) {
			SwingUtilities.invokeLater(new FrameLoadFailedRunnable(this));
		} catch (ExecutionException e) {
			SwingUtilities.invokeLater(new FrameExecFailedRunnable(this));
			WorkerErrorDialog.showWorkerError(e, new String("LinearCalibratedImageLoader"));
		} catch (CancellationException e) {
			SwingUtilities.invokeLater(new ProgressResetRunnable(this));
		  }
		this.label = null;
		this.frames = null;
		IntegrationController.progressBar.setValue(100);
	}
}
