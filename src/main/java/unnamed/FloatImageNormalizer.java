/*
 * Converts the image in imageData[1] into a float image whose samples run from 0 to scale, and
 * writes it and related metadata back into the same array. convertImage sizes an interleaved float
 * raster like the source and splits the rows into contiguous ranges. It runs one
 * FloatRowNormalizer per range on AstroPixelProcessor.executorA; those workers read this object's
 * imageData, raster, bandCount, width, inverseScale and scale fields, so all of them must be set
 * before submission. Once every worker has finished, the raster is wrapped in a new BufferedImage
 * that replaces slot 1.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FloatImageNormalizer extends SwingWorker {
	
	Object[] imageData = null;
	float scale = 0;
	WritableRaster raster = null;
	int bandCount =0 ;
	int width = 0;
	/**
	 * Equals 255/scale, and the row workers divide each non-zero sample by it. For scale 1, a
	 * sample of 128 becomes 128/255 ≈ 0.502.
	 */
	float inverseScale = 0;
	
	/**
	 * Keeps the caller's array itself, so the converted image and metadata appear in that same
	 * array.
	 */
	public FloatImageNormalizer(Object[] i,float s) {
		imageData = i;
		scale = s;
	}
	
	protected Object[] convertImage() {
		if (isCancelled()) return null;
		// initialize
		setProgress(1);
		int h = ((BufferedImage) imageData[1]).getHeight();
		width = ((BufferedImage) imageData[1]).getWidth();
		int length = h*width;
		bandCount = ((BufferedImage) imageData[1]).getRaster().getNumBands();
		int[] zeroOffsets = new int[bandCount];
		for (int i = 0; i < bandCount; i++)
			zeroOffsets[i] = i;
		// Holds one float per band per pixel, pixel-interleaved: band b of pixel (x,y) sits at
		// index (y*width+x)*bandCount+b.
		DataBufferFloat buffer = new DataBufferFloat(length*bandCount);
		PixelInterleavedSampleModel model = new PixelInterleavedSampleModel(
				DataBuffer.TYPE_FLOAT,width,h,bandCount,width*bandCount
				,zeroOffsets);
		raster = WritableRaster.createWritableRaster(model, buffer
				,null);
		buffer = null;
		inverseScale = (float) byteMax/scale;
		if (isCancelled()) return null;
		// split the rows between worker threads
		int threadCount = AstroPixelProcessor.threadCount;
		// The first h%threadCount ranges get one extra row. With h=10 and 4 threads the ranges are
		// [0,3), [3,6), [6,8), [8,10).
		int div = h/threadCount;
		int mod = (int) ((float) h%threadCount);
		int[][] range = new int[threadCount][2];
		for (int i = 0; i < threadCount; i++) {
			if (i == 0) range[i][0] = 0;
			else range[i][0] = range[i-1][1];
			if (mod > 0) {
				range[i][1] = range[i][0]+div+1;
				mod--;
			}
			else range[i][1] = range[i][0]+div;
		}
		FloatRowNormalizer[] rowNormalizer = new FloatRowNormalizer[threadCount];
		for (int i = 0; i < threadCount; i++) {
			rowNormalizer[i] = new FloatRowNormalizer(this
					,range[i][0],range[i][1]);
			AstroPixelProcessor.executorA.submit(rowNormalizer[i]);
		}
		// Workers are awaited in submission order with a 1 ms poll. Progress is
		// 5+90*(i+1)/threadCount while waiting on worker i, so 27 for the first of four.
		// Cancellation stops every unfinished worker and returns null.
		for (int i = 0; i < threadCount; i++) {
			while (!rowNormalizer[i].isDone()) {
				try {Thread.sleep(1);} catch (InterruptedException e) {}
				if (isCancelled()) {
					for (int j = 0; j < rowNormalizer.length; j++) {
						if (rowNormalizer[j] != null) {
							if (!rowNormalizer[j].isDone())
								rowNormalizer[j].cancel(true);
						}
						rowNormalizer[j] = null;
					}
					rowNormalizer = null;
					return null;
				}
				setProgress((int) (5+(90*((i+1d)/(double) threadCount))));
			}
			// Any failure or cancellation of a worker cancels this task, so the isCancelled check
			// after the loop returns null instead of building an image from a partly filled
			// raster.
			try {
				rowNormalizer[i].get();
				rowNormalizer[i] = null;
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e
						,new String("ConvertPixelsWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
		}
		rowNormalizer = null;
		if (isCancelled()) return null;
		// new image
		ColorSpace cs = null;
		boolean hasAlpha = false;
		boolean isAlphaPremultiplied = false;
		int transparency = 0;
		ComponentColorModel colorModel = null;
		BufferedImage newImage = null;
		// The new colour model copies the source's colour space and alpha settings but takes the
		// float data type from the new raster.
		cs = ((BufferedImage) imageData[1]).getColorModel().getColorSpace();
		hasAlpha = ((BufferedImage) imageData[1]).getColorModel().hasAlpha();
		isAlphaPremultiplied = ((BufferedImage) imageData[1]).getColorModel().isAlphaPremultiplied();
		transparency = ((BufferedImage) imageData[1]).getColorModel().getTransparency();
		colorModel = new ComponentColorModel(cs,hasAlpha,isAlphaPremultiplied,transparency,raster.getDataBuffer().getDataType());
		newImage = new BufferedImage(colorModel,raster,false,new Properties());
		imageData[1] = null;
		raster = null;
		hasAlpha = false;
		isAlphaPremultiplied = false;
		imageData[1] = newImage;
		newImage = null;
		// Slot 23 records scale, and slot 15 gets a fresh four-element int array, before
		// ImageDataConverter.divideData is called with inverseScale.
		imageData[23] = (double) scale;
		int[] normalizationInfo = new int[4];
		imageData[15] = normalizationInfo;
		normalizationInfo = null;
		ImageDataConverter.divideData(imageData
				,inverseScale);
		if (isCancelled()) return null;
		setProgress(100);
		return imageData;
	}
	
	/**
	 * get() surfaces any exception from convertImage. Only ExecutionException is reported, and the
	 * field references are dropped either way.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e
					,new String("BytesToNormalizedFloatsImageObjectConverterWorker"));
		} catch (CancellationException e) {
		}
		imageData = null;
		raster = null;
	}
	
	/**
	 * The maximum permissible pixel value for a byte array
	 */
	private static final double byteMax = 
		(MathUtils.pow(2d, 8))-1;
	/**
	 * inhibits a pixel value from exceeding maxVal
	 * @param val the pixel value
	 * @param maxVal
	 * @return val
	 */
	static float clamp(float val, float maxVal) {
		// A NaN val passes through unchanged because both comparisons are false. A negative maxVal
		// yields 0 because the lower bound is applied last.
		if (val > maxVal) val = maxVal;
		if (val < 0) val = 0f;
		return val;
	}
	@Override
	protected Object doInBackground() throws Exception {
		return convertImage();
	}
}
