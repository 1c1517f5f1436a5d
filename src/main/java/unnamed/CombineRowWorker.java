package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Shared body of the Combine{One..Nine}{Float,Buffered}Worker row workers of CombineWorker. Each
 * worker mixes imageCount mono images into the three bands of the owner's combined image over one
 * range: an index range of the owner's float arrays (float path) or a row range of the images
 * (buffered path).
 *
 * Image n is first matched to the others: its background (slot 6, less its pedestal) is moved to
 * the lowest background of all images and its dispersion (slot 9) to the largest one, then the
 * channel's own x (scaleN) and bg (backgroundN) settings are applied:
 *   c = (v - offsetN - shiftedMinN) * (combinedPeak / peakN) * scaleN + backgroundN + minShifted + offsetOfMin
 * Each band is the weighted sum of the channels with the R, G, B shares of the colour sliders
 * (weight/gain 3n-2..3n). When a lightness share is set (hasExtraWeight), the lightness of the
 * colour (mean of the three bands) is replaced by remainderWeight * lightness + the sum of
 * weightPctN * c over the channels, keeping the colour ratios. Results are clamped to 0..maxExposure.
 */
abstract class CombineRowWorker extends SwingWorker {

	final CombineWorker owner;
	private final int start, end;
	final String name;
	private final int imageCount;
	private final boolean floatPath;

	// per image: pedestal, shifted background, dispersion ratio, bg and x settings, lightness share
	private final float[] offsets, shiftedMins, ratios, exposures, scales, lightShares;
	// per image and band: colour share, [n][0..2] = R, G, B
	private final float[][] shares;

	/**
	 * Per-image settings are copied once here. minShifted, offsetOfMin, hasExtraWeight,
	 * remainderWeight and maxExposure are read from the owner at every pixel.
	 */
	CombineRowWorker(CombineWorker owner, int start, int end, String name, int imageCount, boolean floatPath) {
		this.owner = owner;
		this.start = start;
		this.end = end;
		this.name = name;
		this.imageCount = imageCount;
		this.floatPath = floatPath;

		// Each all* array has nine slots, so imageCount must be 1..9; slots past imageCount are
		// ignored.
		float[] allOffsets = { owner.offset1, owner.offset2, owner.offset3, owner.offset4, owner.offset5, owner.offset6, owner.offset7, owner.offset8, owner.offset9 };
		float[] allShifted = { owner.shiftedMin1, owner.shiftedMin2, owner.shiftedMin3, owner.shiftedMin4, owner.shiftedMin5, owner.shiftedMin6, owner.shiftedMin7, owner.shiftedMin8, owner.shiftedMin9 };
		float[] allPeaks = { owner.peak1, owner.peak2, owner.peak3, owner.peak4, owner.peak5, owner.peak6, owner.peak7, owner.peak8, owner.peak9 };
		float[] allExposures = { owner.background1, owner.background2, owner.background3, owner.background4, owner.background5, owner.background6, owner.background7, owner.background8, owner.background9 };
		float[] allScales = { owner.scale1, owner.scale2, owner.scale3, owner.scale4, owner.scale5, owner.scale6, owner.scale7, owner.scale8, owner.scale9 };
		float[] allLight = { owner.weightPct1, owner.weightPct2, owner.weightPct3, owner.weightPct4, owner.weightPct5, owner.weightPct6, owner.weightPct7, owner.weightPct8, owner.weightPct9 };
		// Image n's R, G, B shares sit at 3n..3n+2, so the second image (n=1) uses weight4,
		// weight5 and weight6.
		float[] allShares = { owner.weight1, owner.weight2, owner.weight3, owner.weight4, owner.weight5, owner.weight6, owner.gain7, owner.gain8, owner.gain9,
				owner.gain10, owner.gain11, owner.gain12, owner.gain13, owner.gain14, owner.gain15, owner.gain16, owner.gain17, owner.gain18,
				owner.gain19, owner.gain20, owner.gain21, owner.gain22, owner.gain23, owner.gain24, owner.gain25, owner.gain26, owner.gain27 };

		offsets = new float[imageCount];
		shiftedMins = new float[imageCount];
		// combinedPeak 40 and peak 10 give a ratio of 4, which stretches that image's dispersion
		// to match the largest one.
		ratios = new float[imageCount];
		exposures = new float[imageCount];
		scales = new float[imageCount];
		lightShares = new float[imageCount];
		shares = new float[imageCount][3];
		for(int n = 0; n < imageCount; n++) {
			offsets[n] = allOffsets[n];
			shiftedMins[n] = allShifted[n];
			// A flat image has no dispersion; it is then taken as it is.
			ratios[n] = (allPeaks[n] != 0) ? owner.combinedPeak / allPeaks[n] : 1.0f;
			exposures[n] = allExposures[n];
			scales[n] = allScales[n];
			lightShares[n] = allLight[n];
			for(int b = 0; b < 3; b++)
				shares[n][b] = allShares[3 * n + b];
		}
	}

	/**
	 * The entry arrays of the images, in channel order.
	 */
	private Object[][] entries() {
		// Built from the owner's fields at each call; entry [n][1] must be a BufferedImage.
		return new Object[][] { owner.firstEntry, owner.secondEntry, owner.thirdEntry, owner.fourthEntry, owner.fifthEntry,
				owner.sixthEntry, owner.seventhEntry, owner.eighthEntry, owner.ninthEntry };
	}

	/**
	 * Each array must hold at least end elements, and combinedFloats at least 3 * end.
	 */
	private float[][] floatArrays() {
		return new float[][] { owner.floats1, owner.floats2, owner.floats3, owner.floats4, owner.floats5,
				owner.floats6, owner.floats7, owner.floats8, owner.floats9 };
	}

	/**
	 * Mixes one pixel: values[n] is the sample of image n, out receives R, G, B.
	 */
	private void mix(float[] values, float[] out) {
		// lightness sums the lightness shares separately from the colour shares; it matters only
		// when hasExtraWeight is set.
		float lightness = 0;
		for(int b = 0; b < 3; b++)
			out[b] = 0;
		for(int n = 0; n < imageCount; n++) {
			float c = (values[n] - offsets[n] - shiftedMins[n]) * ratios[n] * scales[n] + exposures[n] + owner.minShifted + owner.offsetOfMin;
			out[0] += shares[n][0] * c;
			out[1] += shares[n][1] * c;
			out[2] += shares[n][2] * c;
			lightness += lightShares[n] * c;
		}
		if(owner.hasExtraWeight) {
			// Bands 30, 60, 90 give mean 60; with remainderWeight 0.5 and lightness 20 the target
			// is 50, so the bands become 25, 50, 75 and keep their ratios.
			float mean = (out[0] + out[1] + out[2]) / 3.0f;
			float target = owner.remainderWeight * mean + lightness;
			if(mean > 0) {
				float factor = target / mean;
				for(int b = 0; b < 3; b++)
					out[b] *= factor;
			} else {
				// A mean of zero or less cannot be scaled by a ratio, so every band becomes a grey
				// of the target value.
				for(int b = 0; b < 3; b++)
					out[b] = target;
			}
		}
		// Clamping runs after the lightness step, so a factor above 1 cannot leave a band above
		// maxExposure or below 0.
		for(int b = 0; b < 3; b++) {
			if(out[b] > owner.maxExposure)
				out[b] = (float)owner.maxExposure;
			if(out[b] < 0)
				out[b] = 0;
		}
	}

	protected Object doInBackground() {
		return floatPath ? combineFloats() : combineRows();
	}

	/**
	 * Float path: element i of each image's float array is pixel i, written to elements 3i..3i+2
	 * of the owner's combinedFloats.
	 */
	protected Void combineFloats() {
		if(isCancelled())
			return null;
		// The float path reports only 1 and 100; a cancelled run stops below 100.
		setProgress(1);
		float[][] arrays = floatArrays();
		float[] values = new float[imageCount];
		float[] out = new float[3];
		float[] target = owner.combinedFloats;
		for(int i = start; i < end; i++) {
			// Checked every 4096 pixels, so stopping takes effect quickly without testing every pixel.
			if((i & 4095) == 0 && isCancelled())
				return null;
			for(int n = 0; n < imageCount; n++)
				values[n] = arrays[n][i];
			mix(values, out);
			// The output is interleaved RGB: pixel i fills elements 3i..3i+2.
			target[3 * i] = out[0];
			target[3 * i + 1] = out[1];
			target[3 * i + 2] = out[2];
		}
		if(isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	/**
	 * Buffered path: rows [start, end) through the rasters, band 0 of each image.
	 */
	protected Void combineRows() {
		if(isCancelled())
			return null;
		setProgress(1);
		Object[][] entries = entries();
		Raster[] rasters = new Raster[imageCount];
		for(int n = 0; n < imageCount; n++)
			rasters[n] = ((BufferedImage)entries[n][1]).getRaster();
		WritableRaster target = owner.combinedImage.getRaster();
		// The width comes from the combined image, so every source raster must be at least this
		// wide and contain rows start..end-1.
		int width = target.getWidth();
		float[] values = new float[imageCount];
		float[] out = new float[3];
		for(int y = start; y < end; y++) {
			// Checks for cancellation before each row, so stopping takes effect at row boundaries.
			if(isCancelled())
				return null;
			for(int x = 0; x < width; x++) {
				for(int n = 0; n < imageCount; n++)
					values[n] = rasters[n].getSampleFloat(x, y, 0);
				mix(values, out);
				target.setSample(x, y, 0, out[0]);
				target.setSample(x, y, 1, out[1]);
				target.setSample(x, y, 2, out[2]);
			}
			// The guard avoids dividing by zero. For start 0, end 100 and y 50, progress is 1 + 98
			// * 0.5 = 50; it stays below 99 until the final 100.
			if(end > start)
				setProgress((int)(1.0 + 98.0 * ((double)(y - start) / (double)(end - start))));
		}
		if(isCancelled())
			return null;
		setProgress(100);
		return null;
	}

	public void done() {
		// get() rethrows a failure in doInBackground as an ExecutionException, which is shown with
		// this worker's class name; interruption and cancellation are ignored.
		try {
			get();
		} catch (InterruptedException e) { // Process interrupted while waiting,
											// we don't care!
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, getClass().getSimpleName());
		} catch (CancellationException e) { // User stopped us, don't care!
		}
	}
}
