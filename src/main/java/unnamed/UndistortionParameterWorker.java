/*
 * Builds one parameter array holding a forward distortion model followed by its inverse, on a
 * SwingWorker thread. In the two fitted modes it maps an image grid through the forward model,
 * then passes the mapped and original points to a fitting task on AstroPixelProcessor.executorC
 * and waits for it. If that fit returns nothing, a neutral inverse centred on the image is used.
 * done reports failures through WorkerErrorDialog.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class UndistortionParameterWorker extends SwingWorker {

	private double[] inputParams;
	private int width;
	private int height;
	private String mode;

	public UndistortionParameterWorker(double[] distortionParams, int width, int height, String mode) {
		this.inputParams = distortionParams;
		this.width = width;
		this.height = height;
		this.mode = mode;
	}

	protected double[] computeParameters() {
		if (isCancelled()) return null;

		if (mode.equals("noUndistortionModel")) {
			// In this mode inputParams is ignored: Distortion.distortionParams is copied into both
			// halves, so forward and inverse are identical.
			double[] x = Distortion.distortionParams;
			double[] x1 = new double[2 * x.length];
			for (int i = 0; i < x.length; i++) {
				x1[i] = x[i];
				x1[i + x.length] = x[i];
			}
			return x1;
		}

		double[][] points = CoordinateTransforms.createGrid(10000, width, height);

		if (isCancelled()) return null;

		double[][] ptsUndist = new double[points.length][2];

		if (mode.equals("radialUndistortion")) {
			DistortionTransform.transformPoints(inputParams, points, ptsUndist);
		} else if (mode.equals("radialTangentialUndistortion")) {
			Distortion.distortAll(inputParams, points, ptsUndist);
		}

		if (isCancelled()) return null;

		double[] x = null;

		if (isCancelled()) return null;

		if (mode.equals("radialUndistortion")) {
			DistortionFitWorker4 distortionFitWorker4 = new DistortionFitWorker4(ptsUndist, points, inputParams);
			AstroPixelProcessor.executorC.submit(distortionFitWorker4);
			// This thread polls every millisecond until the task ends; if it is interrupted, as
			// cancel(true) on this worker does, the task is cancelled too and null is returned.
			while (!distortionFitWorker4.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					distortionFitWorker4.cancel(true);
					return null;
				}
			}
			try {
				x = (double[]) distortionFitWorker4.get();
			} catch (InterruptedException e) {
				// Any failure of the fit marks this worker cancelled, so the isCancelled check
				// below returns null instead of using the fallback.
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("RadialModelInverse"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			distortionFitWorker4 = null;
			if (isCancelled()) return null;
			// fall back to a neutral inverse model centred on the image
			if (x == null) {
				// Fallback for 6000x4000: x[0..1] = (3000, 2000), x[2] = 1, x[9] = sqrt(3000^2 +
				// 2000^2) ≈ 3605.55, and all other entries 0.
				x = new double[10];
				double[] centre = GeometryUtils.imageCentre(width, height);
				x[0] = centre[0];
				x[1] = centre[1];
				x[2] = 1;
				x[9] = GeometryUtils.halfDiagonal(width, height);
				centre = null;
			}
		} else if (mode.equals("radialTangentialUndistortion")) {
			RadialTangentialInverseTask radialTangentialInverseTask = new RadialTangentialInverseTask(ptsUndist, points, inputParams);
			AstroPixelProcessor.executorC.submit(radialTangentialInverseTask);
			while (!radialTangentialInverseTask.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					radialTangentialInverseTask.cancel(true);
					return null;
				}
			}
			try {
				x = (double[]) radialTangentialInverseTask.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("RadialTangentialModelInverse"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			radialTangentialInverseTask = null;
			if (isCancelled()) return null;
			if (x == null) {
				// Same fallback with 16 entries; only indices 0, 1, 2 and 9 are set.
				x = new double[16];
				double[] centre = GeometryUtils.imageCentre(width, height);
				x[0] = centre[0];
				x[1] = centre[1];
				x[2] = 1;
				x[9] = GeometryUtils.halfDiagonal(width, height);
				centre = null;
			}
		}
		ptsUndist = null;
		points = null;

		if (isCancelled()) return null;

		// forward parameters followed by inverse parameters
		double[] dist1 = new double[2 * inputParams.length];
		// With 10 input parameters, dist1 has 20 entries and indices 10 to 19 take x[0] to x[9],
		// so x needs at least as many entries as inputParams.
		for (int i = 0; i < inputParams.length; i++) {
			dist1[i] = inputParams[i];
			dist1[i + inputParams.length] = x[i];
		}
		x = null;

		return dist1;
	}

	@Override
	public void done() {
		// get rethrows any exception from computeParameters, which is shown in a dialog;
		// interruption and cancellation are ignored.
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ForwardAndInverseUndistortionParameterWorker"));
		} catch (CancellationException e) {
		}
		inputParams = null;
	}

	@Override
	protected Object doInBackground() {
		return computeParameters();
	}
}
