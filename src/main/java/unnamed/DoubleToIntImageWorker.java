/*
 * Rescales every sample of the image in data[1] into a new 32-bit integer raster, mapping a
 * maximum onto 2^32-1, with the rows split among DoubleToIntRowWorker tasks on a shared executor.
 * The maximum comes from data[23] when it is set, or else from a scan of every sample. The row
 * workers read the source image, scale, width and band count through this object and write into
 * its raster field, so all of these are set before any worker is submitted. After every worker
 * finishes, the raster is wrapped with the source color model's settings and placed in data[1].
 * Then data[23] gets the new maximum and data[15] gets a fresh int array, before
 * ImageDataConverter.divideData is called.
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

public class DoubleToIntImageWorker extends SwingWorker {
	
	Object[] data;
	private double sourceMax;
	/**
	 * 2^32-1, the largest unsigned 32-bit value; scale maps sourceMax onto it, and clamp uses it
	 * as the upper bound.
	 */
	private final static double maxSampleValue = MathUtils.pow(2.0, 32.0)-1;
	/**
	 * Row workers write this raster at the same time, each only in its own rows; it is set before
	 * they are submitted and dropped after wrapping.
	 */
	WritableRaster raster;
	int numBands;
	int width;
	/**
	 * sourceMax divided by maxSampleValue; row workers divide each sample by it, so a sample equal
	 * to sourceMax lands at maxSampleValue.
	 */
	double scale;

	public DoubleToIntImageWorker(Object[] data) {
		this.data =data;
	}
	
	protected Object[] convert() {
		if(isCancelled() == true){
			return null;
		}
		
		this.setProgress(1);
		
		//Get image dimension
		int height = ((BufferedImage) data[1]).getHeight();
	    width = ((BufferedImage) data[1]).getWidth();
	    int currSize = width*height;
	    
	    numBands = (((BufferedImage)data[1]).getRaster().getNumBands());
	    
	    int[] bands = new int[numBands];
	    for (int k=0; k<numBands; k++) {
	    	bands[k]=k;
	    }
	    
	    sourceMax = 0;
		// A stored maximum is used instead of scanning, and it is narrowed through float on the
		// way.
		if(data[23] != null){
			sourceMax = (float)(double)(Double)data[23];
		}else{
			for (int k=0; k < numBands; k++){
				for (int y=0; y < height; y++) {
					for (int x=0; x < width; x++) {
						double sampleVal = ((BufferedImage)data[1]).getRaster().getSampleDouble(x, y, k);
						if(sampleVal>sourceMax) {
							sourceMax = sampleVal;
						}
					}
				}
			}	
			// With a floor of 1, an image whose samples all lie at or below, say, 0.8 keeps scale
			// at 1/(2^32-1), so 0.8 maps to about 0.8 of the range instead of the full range.
			if(sourceMax<1) {
				sourceMax =(double)1;
			}
		}
	     
	    //Create new int buffer
	    DataBufferInt dataBuff = new DataBufferInt(currSize*numBands);
	    
	    //Create new sample model
	    PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, numBands, width*numBands, bands);
	    
	    //Create a raster
	    raster = WritableRaster.createWritableRaster(sampleModel, dataBuff, null);
	    dataBuff=null;
	    
	    // Example: sourceMax 1 gives scale 1/(2^32-1), so a sample of 0.5 becomes about
	    // 2147483647.5 before the row worker clamps and truncates it.
	    scale =sourceMax/maxSampleValue;
	    
	    if(isCancelled() == true){
			return null;
		}
	    
	    //Divide rows for threads
	    int availProcessors = AstroPixelProcessor.threadCount;
	    
		// Rows are split into contiguous half-open ranges whose sizes differ by at most one, with
		// the extra rows going to the first workers: height 10 with 4 threads gives [0,3), [3,6),
		// [6,8), [8,10). With fewer rows than threads, the later ranges are empty.
		int chunk = (height/availProcessors);
		int marginL = (int)((float)height%availProcessors);
			
		int[][] dimensions = new int[availProcessors][2];
		for(int proc=0; proc<availProcessors; proc++){
			if(proc == 0){
				dimensions[proc][0] = 0;
			}else{
				dimensions[proc][0] = dimensions[proc-1][1];
			}
			if(marginL>0){
				dimensions[proc][1] = dimensions[proc][0]+chunk+1;
				marginL = marginL-1;
			}else{
				dimensions[proc][1] = dimensions[proc][0]+chunk;
			}
		}
		
		//Execute row conversions on threads
		DoubleToIntRowWorker[] doubleToIntW = new DoubleToIntRowWorker[availProcessors];
		// Each worker gets its own range, so no two workers write the same raster rows.
		for(int proc=0; proc<availProcessors; proc++){
			doubleToIntW[proc] = new DoubleToIntRowWorker(this, dimensions[proc][0], dimensions[proc][1]);
			AstroPixelProcessor.executorA.submit(doubleToIntW[proc]);
		}
		
		for(int proc=0; proc<availProcessors; proc++){
			
			// Waits in 1 ms steps and checks for cancellation; on a cancel it stops every
			// unfinished worker and returns null. Progress follows how many workers have been
			// awaited: with 4 workers, waiting on the second reports 5+90*2/4 = 50.
			while(doubleToIntW[proc].isDone()==false) {
				try {
					Thread.sleep(1);
				}catch (InterruptedException e){
				}
				
				if(isCancelled() == true){
					for(int i=0; i<doubleToIntW.length; i++)  {
						if(doubleToIntW[i] != null && doubleToIntW[i].isDone() == false){
							doubleToIntW[i].cancel(true);
						}
						doubleToIntW[i] = null;
					}
					doubleToIntW = null;
					return null;
				}
				this.setProgress((int)((5+(90*(((double)proc+1)/(double)availProcessors)))));
			}
			try {
				// get() rethrows a worker's failure; any failure cancels this worker, so the check
				// after the loop returns null.
				doubleToIntW[proc].get();
				doubleToIntW[proc] =  null;
				
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
				cancel(true);
			} catch (CancellationException e){
				cancel(true);
			}
		}
		
		if(isCancelled() == true){
			return null;
		}
		
		//Wrap raster in a new buffered image
		ColorSpace tmpColorSpace = null;
		// The new image copies the source's color space and alpha settings, but takes its transfer
		// type from the int raster.
		tmpColorSpace = ((BufferedImage)data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage)data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = ((BufferedImage)data[1]).getColorModel().isAlphaPremultiplied();
		int transparency =  ((BufferedImage)data[1]).getColorModel().getTransparency();
		ComponentColorModel newModel = new ComponentColorModel(tmpColorSpace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		BufferedImage newImg = new BufferedImage(newModel, raster, false, new Properties());
		
		//Release memory
		raster = null;
		tmpColorSpace = null;
		
		// data[1] is replaced only after every worker has been awaited, because the row workers
		// read their source samples from it.
		data[1] = null;
		data[1] = newImg;
		
		newImg = null;
		// Autoboxed to Double, the form read back at the top of convert, so a later conversion of
		// this data takes 2^32-1 as its maximum without scanning.
		data[23] = maxSampleValue;

		
		int[] processed = new int[4];
		data[15] = processed;
		processed = null;
		
		//Divide by scale
		ImageDataConverter.divideData(data, scale);
		
		if(isCancelled() == true){
			return null;
		}
		
		//Show done
		this.setProgress(100);
		return data;
		
	}
	
	@Override
	public void done(){
		
		// get() rethrows any exception from convert so that it is shown in a dialog; interruption
		// and cancellation are ignored. Clearing the fields drops only this worker's references.
		try {
			get();
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			
			WorkerErrorDialog.showWorkerError(e, new String("FloatsToIntegersObjectConvertorWorker"));
		}catch (CancellationException e){
			
		}
		data = null;
		raster = null;
		
	}

	/**
	 * Bounds a scaled sample to [0, 2^32-1]: 5e9 becomes 4294967295 and -3 becomes 0.
	 */
	static double clamp(double in){
		if (in>maxSampleValue) {
			in=maxSampleValue;
		}
		if (in<0) {
			in=0;
		}
		return in;
		
	}
	
	@Override
	protected Object doInBackground() {
		return convert();
	}
}
