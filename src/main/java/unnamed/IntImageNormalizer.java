/*
 * Converts the image in imageData[1] into a 32-bit int image by multiplying each sample by
 * intMax/byteMax, and writes the result back into the same array. Rows are split into contiguous
 * ranges. Each range is filled by an IntRowNormalizer on AstroPixelProcessor.executorA, which
 * reads this object's imageData, raster, bandCount, width and scale fields, so these must be set
 * before submission. After every worker finishes, the filled raster is wrapped in a new
 * BufferedImage that replaces slot 1.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class IntImageNormalizer extends SwingWorker {
	
	Object[] imageData = null;
	WritableRaster raster = null;
	int bandCount =0 ;
	int width = 0;
	/**
	 * Set to byteMax/intMax = 255/4294967295. The row workers divide by it, so a sample of 1
	 * becomes 16843009 and 255 becomes 4294967295.
	 */
	double scale = 0;
	
	public IntImageNormalizer(Object[] i) {
		imageData = i;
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
		// Holds one int per band per pixel, interleaved with band offsets 0..bandCount-1 and a row
		// stride of width*bandCount.
		DataBufferInt buffer = new DataBufferInt(length*bandCount);
		PixelInterleavedSampleModel model = new PixelInterleavedSampleModel(
				DataBuffer.TYPE_INT,width,h,bandCount,width*bandCount
				,zeroOffsets);
		WritableRaster r = null;
		raster = WritableRaster.createWritableRaster(model, buffer
				,null);
		r = null;
		buffer = null;
		scale = byteMax/intMax;
		if (isCancelled()) return null;
		// split the rows between worker threads
		int threadCount = AstroPixelProcessor.threadCount;
		// The first h%threadCount ranges get one extra row. With h=7 and 3 threads the ranges are
		// [0,3), [3,5), [5,7).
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
		IntRowNormalizer[] rowNormalizer = new IntRowNormalizer[threadCount];
		for (int i = 0; i < threadCount; i++) {
			rowNormalizer[i] = new IntRowNormalizer(this
					,range[i][0],range[i][1]);
			AstroPixelProcessor.executorA.submit(rowNormalizer[i]);
		}
		// Workers are awaited in order with a 1 ms poll, and progress reaches
		// 5+90*(i+1)/threadCount while waiting on worker i. Cancellation cancels every unfinished
		// worker and returns null.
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
			// A worker's failure or cancellation cancels this task, and the check after the loop
			// then returns null rather than use a partly filled raster.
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
		boolean h1 = false;
		boolean s1 = false;
		int t = 0;
		ComponentColorModel image = null;
		BufferedImage i = null;
		// The colour model reuses the source's colour space and alpha settings but takes the int
		// data type of the new raster.
		cs = ((BufferedImage) imageData[1]).getColorModel().getColorSpace();
		h1 = ((BufferedImage) imageData[1]).getColorModel().hasAlpha();
		s1 = ((BufferedImage) imageData[1]).getColorModel().isAlphaPremultiplied();
		t = ((BufferedImage) imageData[1]).getColorModel().getTransparency();
		image = new ComponentColorModel(cs,h1,s1,t,raster.getDataBuffer().getDataType());
		i = new BufferedImage(image,raster,false,new Properties());
		imageData[1] = null;
		raster = null;
		h1 = false;
		s1 = false;
		imageData[1] = i;
		i = null;
		// Slot 23 records intMax, and slot 15 gets a new four-element int array, before divideData
		// is called with scale.
		imageData[23] = intMax;
		int[] normalizationInfo = new int[4];
		imageData[15] = normalizationInfo;
		normalizationInfo = null;
		ImageDataConverter.divideData(imageData
				,scale);
		if (isCancelled()) return null;
		setProgress(100);
		return imageData;
	}
	
	/**
	 * Only an ExecutionException from convertImage is reported. Cancellation and interruption are
	 * silent, and the references are released in every case.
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
	 * The maximum permissible pixel value for a 32 bit integer array 
	 */
	private static final double intMax = 
		(MathUtils.pow(2d, 32))-1;
	/**
	 * The maximum permissible pixel value for a byte array
	 */
	private static final double byteMax = 
		(MathUtils.pow(2d, 8))-1;
	
	/**
	 * keeps a pixel value between 0 and intMax
	 * @param val the pixel value
	 * @return val
	 */
	static double clamp(double val) {
		// NaN passes through unchanged, since both comparisons are false.
		if (val > intMax) val = intMax;
		if (val < 0) val = 0d;
		return val;
	}
	@Override
	protected Object doInBackground() throws Exception {
		return convertImage();
	}
}
