/*
 * Rescales the image in data[1] so that its samples fit a target maximum, choosing a divisor from
 * the image's current maximum and the target. The result goes into a new float raster, with the
 * rows split among FloatToNormalizedFloatRowWorker tasks. When the current maximum already suits
 * the target, data is returned unchanged and no raster is built. Row workers read scale,
 * targetMax, width, numBands, the raster and the source image through this object, so all of these
 * must be set before submission. Once all workers finish, the new image replaces data[1], data[23]
 * receives the target, and data[15] gets a fresh int array before ImageDataConverter.divideData
 * runs.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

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

public class FloatToNormalizedFloatImageWorker extends SwingWorker {
	
	Object[] data;
	float targetMax;
	/**
	 * float of 2^32-1; compared with == against targetMax to pick the third scale rule.
	 */
	private static float maxSampleValue= (float) (Math.pow(2.0, 32.0)-1);
	WritableRaster raster;
	int numBands;
	int width;
	/**
	 * The divisor each row worker applies to nonzero samples before clamping them to targetMax.
	 */
	float scale;

	public FloatToNormalizedFloatImageWorker(Object[] data, float targetMax) {
		this.data =data;
		this.targetMax=targetMax;
	}
	
	protected Object[] convert() {
		if(isCancelled() == true){
			return null;
		}
		
		this.setProgress(1);
		
	    float sourceMax = (float)StatisticsUtils.maxPixelValue(data);
		
	    // Exact float equality; only this exit logs to the console, and the other unchanged
	    // returns below are silent.
	    if (sourceMax == targetMax) {
	    	ConsolePanel.writeLine("IMAGE CONVERTER: image conversion not needed, data is already normalized...");
	    	return data;
	    }else{
	    	    	
	    	// For a target of 1, data at or below 1 is left alone. Data up to 65535 is treated as
	    	// a full 16-bit range, so 300 becomes 300/65535, about 0.0046, not 1. Larger data is
	    	// divided by its own maximum.
	    	if(targetMax==1) {
	    		if (sourceMax<=1) {
	    			return data;
	    		}else if (sourceMax>1 && sourceMax<=65535) {
	    			scale =(float)65535/targetMax;
	    		}else if (sourceMax>65535){
	    			scale =sourceMax/targetMax;
	    		}
	    	}else if (targetMax==65535) {
	    		if (sourceMax<=1) {
					scale =(float)1/targetMax;
				}else if (sourceMax>1 && sourceMax<=65535) {
					return data;
				}else if (sourceMax>65535){
					scale =sourceMax/targetMax;
				}
	    	}else if (targetMax==maxSampleValue) {
	    		if (sourceMax<=1) {
					scale =(float)1/targetMax;
				}else if (sourceMax>1 && sourceMax<=65535) {
					scale =(float)65535/targetMax;
				}else if (sourceMax>65535){
					scale =sourceMax/targetMax;
				}
	    	}else {
	    		scale =sourceMax/targetMax;
	    	}

	    }
		
		//Get image dimension
		int height = ((BufferedImage) data[1]).getHeight();
	    width = ((BufferedImage) data[1]).getWidth();
	    int currSize = width*height;
	    
	    numBands = (((BufferedImage)data[1]).getRaster().getNumBands());
	    
	    int[] bands = new int[numBands];
	    for (int k=0; k<numBands; k++) {
	    	bands[k]=k;
	    }
		
	    //Create new float buffer
	    DataBufferFloat dataBuff = new DataBufferFloat(currSize*numBands);
	    
	    //Create new sample model
	    PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, numBands, width*numBands, bands);
	    
	    //Create a raster
	    raster = WritableRaster.createWritableRaster(sampleModel, dataBuff, null);
	    dataBuff=null;
	        
	    if(isCancelled() == true){
			return null;
		}
	    
	    //Divide rows for threads
	    int availProcessors = AstroPixelProcessor.threadCount;
	    
		// Extra rows go one each to the first workers: height 7 with 3 threads gives [0,3), [3,5),
		// [5,7).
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
		FloatToNormalizedFloatRowWorker[] floatToNormalizedFloatW = new FloatToNormalizedFloatRowWorker[availProcessors];
		for(int proc=0; proc<availProcessors; proc++){
			floatToNormalizedFloatW[proc] = new FloatToNormalizedFloatRowWorker(this, dimensions[proc][0], dimensions[proc][1]);
			AstroPixelProcessor.executorA.submit(floatToNormalizedFloatW[proc]);
		}
		
		for(int proc=0; proc<availProcessors; proc++){
			
			// Polls every 1 ms; a cancel stops all unfinished workers and returns null with
			// data[1] still holding the source.
			while(floatToNormalizedFloatW[proc].isDone()==false) {
				try {
					Thread.sleep(1);
				}catch (InterruptedException e){
				}
				
				if(isCancelled() == true){
					for(int i=0; i<floatToNormalizedFloatW.length; i++)  {
						if(floatToNormalizedFloatW[i] != null && floatToNormalizedFloatW[i].isDone() == false){
							floatToNormalizedFloatW[i].cancel(true);
						}
						floatToNormalizedFloatW[i] = null;
					}
					floatToNormalizedFloatW = null;
					return null;
				}
				this.setProgress((int)((5+(90*(((double)proc+1)/(double)availProcessors)))));
			}
			try {
				// A failed or cancelled worker cancels this worker, and the checks that follow
				// then return null.
				floatToNormalizedFloatW[proc].get();
				floatToNormalizedFloatW[proc] =  null;
				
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
		tmpColorSpace = ((BufferedImage)data[1]).getColorModel().getColorSpace();
		boolean hasAlpha = ((BufferedImage)data[1]).getColorModel().hasAlpha();
		boolean isAlphaPremultiplied = ((BufferedImage)data[1]).getColorModel().isAlphaPremultiplied();
		int transparency =  ((BufferedImage)data[1]).getColorModel().getTransparency();
		// The source color space and alpha settings are kept; the transfer type comes from the new
		// float raster.
		ComponentColorModel newModel = new ComponentColorModel(tmpColorSpace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		BufferedImage newImg = new BufferedImage(newModel, raster, false, new Properties());
		
		//Release memory
		raster = null;
		tmpColorSpace = null;
		
		if(isCancelled() == true){
			return null;
		}
		
		// data[1] is cleared only after a cancel check, so a cancellation before this point
		// leaves the source image in data.
		data[1] = null;
		
		if(isCancelled() == true){
			return null;
		}
		

		data[1] = newImg;
		
		newImg = null;
		// Boxed as Double, so readers that expect a Double in this slot get the target maximum.
		data[23] =(double) targetMax;
		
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
		
		// get() shows exceptions thrown by convert in an error dialog; interruption and
		// cancellation are ignored. Clearing the fields drops only this worker's references, not
		// the caller's array.
		try {
			get();
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			
			WorkerErrorDialog.showWorkerError(e, new String("FloatsToNormalizedFloatsImageObjectConvertorWorker"));
		}catch (CancellationException e){
			
		}
		data = null;
		raster = null;
		
	}

	/**
	 * Bounds a value to [0, max]: 1.2 with max 1 gives 1, and -0.5 gives 0.
	 */
	static float clamp(float in, float max){
		if (in>max) {
			in=max;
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
