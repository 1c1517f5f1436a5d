/*
 * For each frame, fits one homography from distorted to undistorted points and measures the RMS of
 * the mapped result. It logs a running RMS to the console and returns a one-element array with the
 * largest frame RMS. It returns null when cancelled or when a homography cannot be estimated; done
 * releases the point arrays.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

public class MultiViewRmsWorker extends SwingWorker {

	private double[][][] ptsDistorted;
	private double[][][] ptsUndistorted;

	public MultiViewRmsWorker(double[][][] ptsDistorted, double[][][] ptsUndistorted) {
		this.ptsDistorted = ptsDistorted;
		this.ptsUndistorted = ptsUndistorted;
	}

	protected double[] computeRms() {
		if (isCancelled()) return null;

		double sum = 0;
		double maxRMS = 0;
		double[] overAllRMS = new double[1];

		// ptsUndistorted is indexed with the same frame index, so it needs at least as many
		// frames.
		for (int i = 0; i < ptsDistorted.length; i++) {

			if (isCancelled()) return null;

			double[][] h = Homography.estimateHomography(ptsDistorted[i], ptsUndistorted[i]);

			if (h == null) {
				return null;
			}

			if (isCancelled()) return null;

			double[][] ptsUndistDDC = new double[ptsDistorted[i].length][2];

			Homography.applyHomography(h, ptsDistorted[i], ptsUndistDDC);

			if (isCancelled()) return null;

			double RMS = CoordinateTransforms.rmsError(ptsUndistDDC, ptsUndistorted[i]);

			ptsUndistDDC = null;
			h = null;

			if (RMS > maxRMS) maxRMS = RMS;

			// Squared frame values are summed so the logged figure is an RMS over frames: frame
			// values 1 and 3 give sqrt((1 + 9) / 2) ≈ 2.24.
			sum = sum + (RMS * RMS);
			
			ConsolePanel.writeLine("Multiple View no DDC RMS " + AstroPixelProcessor.numberFormat.format(Math.sqrt((sum) / (i + 1))) + " after frame: " + (i+1));

			RMS = 0;
		}

		double MV_noDDC_All = Math.sqrt((sum) / (ptsDistorted.length));
		ConsolePanel.writeLine("Multiple View no DDC all frames combined RMS: " + AstroPixelProcessor.numberFormat.format(MV_noDDC_All) + System.lineSeparator() + "Multiple View no DDC maximum RMS of frame ; " + AstroPixelProcessor.numberFormat.format(maxRMS));

		overAllRMS[0] = maxRMS;

		return overAllRMS;
	}

	@Override
	public void done() {
		ptsDistorted = null;
		ptsUndistorted = null;
	}

	@Override
	protected Object doInBackground() {
		return computeRms();
	}
	
}
