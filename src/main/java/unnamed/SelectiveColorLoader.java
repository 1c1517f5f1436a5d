/*
 * Prepares an RGB frame for the selective colour panel in the background, and keeps running while
 * that panel is open. It gets the frame either by loading sourceFile through GeneralImageLoader or
 * by cloning the in-memory imageData. It converts the frame to float samples when needed, then
 * fills frame slots [6], [9], [36] and [23] with a median location, a median noise level, a mean
 * hue and the maximum pixel. After the viewer has shown a copy, it opens SelectiveColorPanel and
 * waits for its cancel request; done() then restores the viewer and the controls.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

class SelectiveColorLoader extends SwingWorker {
	
	private File sourceFile;
	private Object[] imageData;
	private WaitDialog progressDialog;
	final SelectiveColorListener action;
	
	/**
	 * Runs on the creating thread before execute(). It disables the controls, detaches the table
	 * selection listener, clears the selected row, marks selectiveColorActive, stops panning or
	 * viewer progress and cancels other workers.
	 */
	SelectiveColorLoader(final SelectiveColorListener action, final File sourceFile, final Object[] imageData) {
		super();
		this.action = action;
		
		IntegrationController.setControlsEnabled(false, false, false, true, false);
		this.sourceFile = sourceFile;
		this.imageData = imageData;
		
		IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
		int selectedRow = IntegrationController.frameTable.getSelectedRow();
		if(selectedRow != -1) IntegrationController.frameTable.removeRowSelectionInterval(selectedRow, selectedRow);
		IntegrationController.selectiveColorActive = true;			

		if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable)
			         IntegrationController.imageCanvas.endPan();	
		else IntegrationController.imagePanel.stopProgress();
		
		PreviewFilterWorker.refreshViewer(false);	
		IntegrationController.cancelWorkers();
	}

	/**
	 * The listener passes either a file or the current frame, never both, which picks one of the
	 * two branches below.
	 */
	protected Void loadImage() {
		
		Object[] data = null;
		if (sourceFile != null && imageData == null) {
			progressDialog = new WaitDialog("Please wait, loading image " + sourceFile.getName(), AstroPixelProcessor.mainFrame);

			// Slider values are in thousandths, so a slider at 1000 gives a balance factor of 1.0.
			double redBalance = (double)IntegrationController.whiteBalancePanel.redSlider.getValue()/1000;
			double greenBalance = (double)IntegrationController.whiteBalancePanel.greenSlider.getValue()/1000;
			double blueBalance = (double)IntegrationController.whiteBalancePanel.blueSlider.getValue()/1000;
			boolean makeColors = false;
			if (AstroPixelProcessor.debayerCheckBox.isSelected()) makeColors = true;
			boolean forceCfa = false;
			if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceCfa = true;
			String demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
			String bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
			String format = ImageFormats.describeFormat(sourceFile);
			// Identity 3x3 matrix, passed twice to the loader below.
			double[][] toXYZ = new double[3][3];
			toXYZ[0][0] = 1;
			toXYZ[1][1] = 1;
			toXYZ[2][2] = 1;
			
			GeneralImageLoader worker = new GeneralImageLoader(format, "linearImage",
															false, sourceFile,
															redBalance, greenBalance,
															blueBalance, makeColors,
															demosaicAlgorithm, bayerPattern, forceCfa,
															false, false, null, 
															null, false, 
															null, null, false,
															null, null,false,
															null, null, false,
															null, 0, null, 
															AstroPixelProcessor.resampleModes[0],
															null, false, false, false,
															1, 1, null, false,
															IntegrationController.noFlatBlur, null,
															null, null, "getComposition", false,
															0, null, false, null, 
															false, toXYZ, toXYZ, 
															false, 1, false, 1, false, 1);
			worker.execute();
			demosaicAlgorithm = null;
			bayerPattern = null;
			format = null;
			toXYZ = null;

			while (!worker.isDone()) {
				try {Thread.sleep(1);
        		} catch (InterruptedException ex) {
        			worker.cancel(true);
        			worker = null;
        		}
        	}
        	
			try {
				data = (Object[])worker.get();
				// With dark scaling on, the statistics in data[42] are stored in column 10 of the
				// calibrationDetails row whose file path matches the loaded file; paths are
				// compared as strings and the first match wins.
				if (worker.isDarkScalingEnabled()) {
					double[] statistics = null;
					if (data[42] != null) statistics = (double[])data[42];
					File inputFile = worker.getFrameFile();
					int length = IntegrationController.calibrationDetails.length;
					for (int i = 0; i < length; i++) {
						File file = (File)IntegrationController.calibrationDetails[i][0];
						if (inputFile.toString().equals(file.toString())) {
							IntegrationController.calibrationDetails[i][10] = statistics;
							statistics = null;
							break;
						}
						file = null;
					}
					inputFile = null;
					statistics = null;
				}
				
			} catch (InterruptedException ex) {
			} catch (ExecutionException  ex) {
				WorkerErrorDialog.showWorkerError(ex,new String("GeneralImageLoader"));
			} catch (CancellationException ex) {
			}
			worker = null;
		
		} else if (sourceFile == null && imageData != null) {
			// imageData[16] holds the frame's File, used here only for the dialog text.
			String name = ((File)imageData[16]).getName();
			progressDialog = new WaitDialog("Please wait, importing image in tool: " + name, AstroPixelProcessor.mainFrame);	
			data = FrameCloner.cloneFrame(imageData, false);
			imageData = null;
		}
		
		// Only frames whose colour model has three colour components are processed; anything else
		// gets the warning below.
		if (((BufferedImage)data[1]).getColorModel().getNumColorComponents() == 3) {
			
			int dataType = ((BufferedImage)data[1]).getRaster().getDataBuffer().getDataType();
			boolean flag = false;
			// Conversion to a float raster is needed for any non-float buffer, and also for a
			// float buffer whose largest pixel exceeds 1.
			if (dataType != DataBuffer.TYPE_FLOAT) {
				flag = true;
			
			} else {
				double maxPixel = StatisticsUtils.maxPixelValue(data);
				if (maxPixel > 1) flag = true;
			}
			
			if(flag) {
				ImageDataConverter worker = new ImageDataConverter(data, DataBuffer.TYPE_FLOAT, 1.0, true, true);
				IntegrationController.pixelExecutor.submit(worker);
				// Interrupts while polling are ignored here and in the waits below; only
				// cancellation of this worker stops the wait, and it cancels the inner worker too.
				while(!worker.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException ex){ 
					}	
					if (isCancelled()) {
						worker.cancel(true);
						worker = null;
						data = null;
						return null;
					}
				}
			
				try {
					data = (Object[])worker.get();
				} catch (InterruptedException ex) {
					cancel(true);
				} catch (ExecutionException ex) {
					WorkerErrorDialog.showWorkerError(ex,new String("ImageObjectConverterWorker"));
					cancel(true);
				} catch (CancellationException ex) {
					cancel(true);
				}
				worker = null;
				if (isCancelled()) return null;
			}	
				
			String calculationLabel = "lokationForBlackPointCalculation";
			String scaleMode = AstroPixelProcessor.scaleEstimators[1];
			LokationAndScaleEstimateWorker worker1 = new LokationAndScaleEstimateWorker(data, null, calculationLabel, scaleMode,
																						false, -1, -1, -1, true, 
																						8, null, true);
			IntegrationController.locationScaleExecutor.submit(worker1);
			while (!worker1.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
				}	
				if (isCancelled()) {
					worker1.cancel(true);
					worker1 = null;
					data = null;
					return null;
				}
			}
			
        	double[][] tmp = null;
			try {
				tmp = (double[][])worker1.get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex,new String("LokationAndScaleEstimateWorker"));
				cancel(true);
			} catch (CancellationException ex) {
				cancel(true);
			}
			worker1 = null;
			if (isCancelled()) return null;
			
			// The array in tmp[0] is reduced to its median and stored as data[6], the level that
			// data[9] widens to select pixels for the hue average.
			data[6] = StatisticsUtils.median(tmp[0], false);
			tmp = null;	
			calculationLabel = null;
			scaleMode = null;
												
			MultiResolutionNoiseEstimateWorker worker2 = new MultiResolutionNoiseEstimateWorker(data, null, 
					                                           0, 0, 8, true);
			IntegrationController.noiseExecutor.submit(worker2);
			while (!worker2.isDone()) {
				try {Thread.sleep(1);
				} catch (InterruptedException ex) {
				}	
				if (isCancelled()) {
					worker2.cancel(true);
					worker2 = null;
					data = null;
					return null;
				}	
			}
			
			Object[] objects = null;
			try {
				objects = (Object[])worker2.get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				WorkerErrorDialog.showWorkerError(ex,new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				cancel(true);
			} catch (CancellationException ex) {
				cancel(true);
			}
			worker2 = null;	
			if (isCancelled()) return null;
			
			double[] noiseLevels = (double[])objects[0];
			objects = null;
			
			// noiseLevels is the first object the noise worker returns; its median is stored as
			// data[9].
			data[9] = StatisticsUtils.median(noiseLevels, false);
			noiseLevels = null;	
	
			int height = ((BufferedImage)data[1]).getHeight();
			int width = ((BufferedImage)data[1]).getWidth();
			double[] pixelBandValues = new double[3];
			double hue = 0;
			long numSamples = 0;
			int startX = 0;
			int stopX = width;
			int startY = 0;
			int stopY = height;
	
			for (int y = startY; y < stopY; y++) {
				for (int x = startX; x < stopX; x++) {
					if (isCancelled()) {
						data = null;
						return null;
					}

					// Samples are read per pixel from bands 0, 1 and 2 of the raster in data[1],
					// with cancellation checked at every pixel.
					pixelBandValues[0] = ((BufferedImage)data[1]).getRaster().getSampleDouble(x, y, 0);
					pixelBandValues[1] = ((BufferedImage)data[1]).getRaster().getSampleDouble(x, y, 1);
					pixelBandValues[2] = ((BufferedImage)data[1]).getRaster().getSampleDouble(x, y, 2);
					if (isCancelled()) {
						pixelBandValues = null;
						data = null;
						return null;
					}
							
					double pixelValue = (pixelBandValues[0] + pixelBandValues[1] + pixelBandValues[2])/3.0;
					// A pixel counts only if its band mean is above 0 and below data[6] + 3 *
					// data[9]. With data[6] = 0.02 and data[9] = 0.005 the limit is 0.035, so a
					// mean of 0.03 counts and 0.05 does not.
					if (pixelValue > 0 && pixelValue < ((double)data[6] + 3 * (double)data[9])) {
						double polarHue = ColorMatrix.toPolarHue(pixelBandValues)[1];
						hue += polarHue;
						numSamples++;
					}
				}
			}
			pixelBandValues = null;
		
			// If no pixel qualified, numSamples is 0 and 0.0/0 leaves NaN in data[36].
			hue = hue/(double)numSamples;
			data[36] = hue;
			hue = 0;
			data[23] = StatisticsUtils.maxPixelValue(data);
			Object[] displayData = FrameCloner.cloneFrame(data, false);
	
			// filterDone is reset before the copy is shown, so that a true value left from earlier
			// cannot end the wait below at once.
			PreviewFilterWorker.filterDone = false;
			ImageLoaderTask.showResults(displayData);
			displayData = null;
			while (!PreviewFilterWorker.filterDone) {
				try {Thread.sleep(10);
				} catch (InterruptedException ex) {
					data = null;
					return null;
				}
			}
			progressDialog.close();	
			progressDialog = null;
			
			// The worker stays alive while the panel is open, polling every 10 ms until the panel
			// sets cancelRequested.
			SelectiveColorListener.selectiveColorImage = new SelectiveColorPanel(data);
			while (!SelectiveColorListener.selectiveColorImage.cancelRequested)	{
				try {Thread.sleep(10);
				} catch (InterruptedException ex) {
				}	
			}
			SelectiveColorListener.selectiveColorImage = null;
			
		} else {
			progressDialog.close();		
			progressDialog = null;	
					
			JTextArea message = new JTextArea();
			message.append("    " + System.lineSeparator());
			message.append("    The selected image file isn't    " + System.lineSeparator());
			message.append("       a supported color image!             " + System.lineSeparator());
			message.append("     " + System.lineSeparator());
			message.append("    Please load a RGB image file...    " + System.lineSeparator());
			message.append("     " + System.lineSeparator());
			new WarningDialog().showWarning(message);
			message = null;
		}		
		return null;
	}

    @Override
	public void done() { 

    	// After a cancellation the viewer is cleared and the layout refreshed. In every case the
    	// wait dialog is closed if still open, the listener's currentImageData is dropped and the
    	// controls are enabled again.
    	try {
			get();
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
			WorkerErrorDialog.showWorkerError(ex,new String("LaunchSelectiveColorOnRGBImagePanel"));
		} catch (CancellationException ex) {
			IntegrationController.clearViewer();
			if (AstroPixelProcessor.openGlViewerActive) ChartLayoutManager.relayout(true);
			else LayoutResizeListener.scheduleRefresh(true);
		}
		if (progressDialog != null) {
			progressDialog.close();
			progressDialog = null;
		}
		imageData = null;
		action.currentImageData = null;
		PreviewFilterWorker.refreshViewer(true);	
		this.sourceFile = null;
		IntegrationController.setControlsEnabled(true, false, false, true, false);
	}

    @Override
	protected Object doInBackground() {

		return loadImage();
	}
}
