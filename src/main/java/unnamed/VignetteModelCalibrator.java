/*
 * Background task that rescales the image in calibration[1] in place, band by band. Each sample is
 * multiplied by that band's offset divided by the matching light[1] sample, then clamped to the
 * frame's maximum pixel value. calibrate checks that both images have the same size, splits the
 * rows into one slice per configured thread, submits a VignetteSliceWorker per slice to a shared
 * executor, and waits for the slices in order. The slices read width, height, numBands, maxValue,
 * bandOffsets and both frame arrays directly from this object, so these fields must be set before
 * any slice is submitted.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class VignetteModelCalibrator extends SwingWorker<Void, Void> {
	/**
	 * Index 1 of each array holds a BufferedImage; index 5 of light holds a double[] with one
	 * offset per band.
	 */
	Object[] light;
	Object[] calibration;
	int width, height;
	private int calibrationWidth;
	private int calibrationHeight;
	int numBands;
	double maxValue;
	double[] bandOffsets;
	
	public VignetteModelCalibrator(Object[] light, Object[] calibration) {
		this.light = light;
		this.calibration = calibration;
	}
	
	@Override
	protected Void doInBackground() {
		return calibrate();
	}
		
	protected Void calibrate() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);
		bandOffsets = (double[]) light[5];
		width = ((BufferedImage) (light[1])).getWidth();
		height = ((BufferedImage) (light[1])).getHeight();
		calibrationWidth = ((BufferedImage) (calibration[1])).getRaster().getWidth();
		calibrationHeight = ((BufferedImage) (calibration[1])).getRaster().getHeight();
		numBands = ((BufferedImage) (calibration[1])).getRaster().getNumBands();
		// When the sizes differ, a warning dialog is shown and nothing is modified.
		if (width != calibrationWidth |
			height != calibrationHeight) {
			JTextArea warnMsg = new JTextArea();
			warnMsg.append(" Flat field calibration is not possible due to different frame dimensions" + System.lineSeparator());
			warnMsg.append(" the light to be calibrated has a dimension of: " + calibrationWidth + " x " + calibrationHeight + System.lineSeparator());
			warnMsg.append(" the calibration frame has a dimension of: " + width + " x " + height + System.lineSeparator());
			new WarningDialog().showWarning(warnMsg);
			return null;
		}
		maxValue = StatisticsUtils.maxPixelValue(calibration);	
		int c = AstroPixelProcessor.threadCount;
		// split the rows into one slice per thread
		int h = (height / c) + 1;
		// With height 1000 and 8 threads, h = 126 and the slices are 0–126, 126–252 and so on,
		// with the last one cut from 1008 to 1000. With more threads than rows, the trailing
		// slices are empty.
		int a[][] = new int[c][2];
		for (int i = 0; i < c; i++) {
			a[i][0] = i * h;
			a[i][1] = i * h + h;
			if (a[i][1] > height) {
				a[i][1] = height;
			}
		}
		if (isCancelled()) {
			return null;
		}
		VignetteSliceWorker[] sliceWorker = new VignetteSliceWorker[c];
		for (int i = 0; i < c; i++) {
			// The slices cover disjoint row ranges, so each worker writes to different rows of the
			// shared raster.
			sliceWorker[i] = new VignetteSliceWorker(this, a[i][0], a[i][1]);
			AstroPixelProcessor.executorC.submit(sliceWorker[i]);
		}
		for (int i = 0; i < c; i++) {
			// Waits on the slices in submission order, polling every millisecond. Progress comes
			// only from slice 0 and maps into 25–95, so a slice progress of 50 gives 60.
			while (!sliceWorker[i].isDone()) {
				try {
					Thread.sleep(1);
				}
				catch (InterruptedException ie) {
					// An interrupt while waiting, such as from cancel(true) on this worker,
					// cancels every unfinished slice and ends without reporting 100.
					if (sliceWorker != null) {
						for (int s = 0; s < c; s++) {
							if (sliceWorker[s] != null) {
								if (!sliceWorker[s].isDone()) {
									sliceWorker[s].cancel(true);
								}
								sliceWorker[s] = null;
							}						
						}	
						sliceWorker = null;
					}
					return null;
				}
				if (i == 0) {
					setProgress((int) (25 + (0.7 * sliceWorker[i].getProgress())));
				}
			}	
			try {
				// get rethrows a slice's failure; any failure or cancellation cancels this task,
				// and the block below then stops the remaining slices.
				sliceWorker[i].get();
				sliceWorker[i] = null;
			}
			catch (InterruptedException ie) {
				cancel(true);
			}
			catch (ExecutionException ee) {
				WorkerErrorDialog.showWorkerError(ee, new String("VignetteModelCalibratorWorker"));
				cancel(true);
			}
			catch (CancellationException e) {
				cancel(true);
			}
			if (isCancelled()) {
				if (sliceWorker != null) {
					for (int s = 0; s < c; s++) {
						if (sliceWorker[s] != null) {
							if (!sliceWorker[s].isDone()) {
								sliceWorker[s].cancel(true);
							}
							sliceWorker[s] = null;
						}						
					}
					sliceWorker = null;
				}
				return null;
			}		
		}
		// Reached only after every slice has finished.
		sliceWorker = null;
		a = null;
        bandOffsets = null;
        if (isCancelled()) {
        	return null;
        }
        setProgress(100);
		return null;
	}
	
	/**
	 * Limits p to the range 0 to max: clamp(-3, 100) gives 0, and clamp(150, 100) gives 100.
	 */
	static double clamp(double p, double max) {
	    if(p < 0) {
	        p = 0;
	    }
	    if(p > max) { 
	        p = max;
	    }
	    return p;
	}
	
	/**
	 * Runs on the event dispatch thread after calibrate ends. A failure is shown as an error
	 * dialog, interrupts and cancellations stay silent, and the frame references are released in
	 * every case.
	 */
	@Override
	public void done() {
		try {
			get();
		}
		catch (InterruptedException ignore) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("VignetteModelCalibration"));
		}
		catch (CancellationException ignore) {}
		light = null;
        calibration = null;
        bandOffsets = null;
	}
}
