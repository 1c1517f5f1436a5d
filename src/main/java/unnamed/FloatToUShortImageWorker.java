/*
 * Rescales the image in data[1] into a new unsigned 16-bit raster, mapping a maximum onto 65535,
 * with the rows split among FloatToUShortRowWorker tasks on a shared executor. The maximum comes
 * from data[23] when it is set, or else from a scan of every sample. The row workers read the
 * source image, scale, width and band count from this object and write into its raster, so these
 * fields are set before submission. After all workers finish, the raster is wrapped with the
 * source color model's settings and placed in data[1]. Then data[23] becomes 65535.0 and data[15]
 * gets a fresh int array, before ImageDataConverter.divideData runs.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FloatToUShortImageWorker extends SwingWorker {
	
	Object[] data;
	private float sourceMax;
	/**
	 * 65535, the top of the unsigned 16-bit range.
	 */
	private final static double maxSampleValue = MathUtils.pow(2.0, 16.0)-1;
	WritableRaster raster;
	int numBands;
	int width;
	float scale;

	public FloatToUShortImageWorker(Object[] data) {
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
		// A stored maximum, read as a boxed Double, skips the full scan; without one, every sample
		// of every band is visited.
		if(data[23] != null){
			sourceMax = (float)(double)(Double)data[23];
		}else{
			for (int k=0; k < numBands; k++){
				for (int y=0; y < height; y++) {
					for (int x=0; x < width; x++) {
						float sampleVal = ((BufferedImage)data[1]).getRaster().getSampleFloat(x, y, k);
						if(sampleVal>sourceMax) {
							sourceMax = sampleVal;
						}
					}
				}
			}	
			// With a floor of 1, data that peaks at 0.25 maps 0.25 to 16383 after truncation
			// rather than to 65535.
			if(sourceMax<1) {
				sourceMax =(float)1;
			}
		}
	     
	    //Create new ushort buffer
	    DataBufferUShort dataBuff = new DataBufferUShort(currSize*numBands);
	    
	    //Create new sample model
	    PixelInterleavedSampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numBands, width*numBands, bands);
	    
	    //Create a raster
	    raster = WritableRaster.createWritableRaster(sampleModel, dataBuff, null);
	    dataBuff=null;
	    
	    // Example: sourceMax 4095 gives scale 4095/65535, so a sample of 4095 becomes 65535 and
	    // 2048 becomes about 32775.
	    scale =sourceMax/(float)maxSampleValue;
	    
	    if(isCancelled() == true){
			return null;
		}
	    
	    //Divide rows for threads
	    int availProcessors = AstroPixelProcessor.threadCount;
	    
		// Contiguous half-open ranges whose sizes differ by at most one: height 5 with 2 threads
		// gives [0,3) and [3,5).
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
		FloatToUShortRowWorker[] floatToUShortW = new FloatToUShortRowWorker[availProcessors];
		for(int proc=0; proc<availProcessors; proc++){
			floatToUShortW[proc] = new FloatToUShortRowWorker(this, dimensions[proc][0], dimensions[proc][1]);
			AstroPixelProcessor.executorA.submit(floatToUShortW[proc]);
		}
		
		for(int proc=0; proc<availProcessors; proc++){
			
			// Awaits the workers in submission order; progress is 5 plus 90 times the share of
			// workers awaited so far, so 3 workers report 35, 65 and 95.
			while(floatToUShortW[proc].isDone()==false) {
				try {
					Thread.sleep(1);
				}catch (InterruptedException e){
				}
				
				if(isCancelled() == true){
					for(int i=0; i<floatToUShortW.length; i++)  {
						if(floatToUShortW[i] != null && floatToUShortW[i].isDone() == false){
							floatToUShortW[i].cancel(true);
						}
						floatToUShortW[i] = null;
					}
					floatToUShortW = null;
					return null;
				}
				this.setProgress((int)((5+(90*(((double)proc+1)/(double)availProcessors)))));
			}
			try {
				// Any failure cancels this worker, and the check after the loop then returns null
				// instead of a half-filled image.
				floatToUShortW[proc].get();
				floatToUShortW[proc] =  null;
				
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
		ComponentColorModel newModel = new ComponentColorModel(tmpColorSpace, hasAlpha, isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
		BufferedImage newImg = new BufferedImage(newModel, raster, false, new Properties());
		
		//Release memory
		raster = null;
		tmpColorSpace = null;
		
		// data[1] is replaced only once every worker has finished, because the row workers read
		// their source samples from it.
		data[1] = null;
		data[1] = newImg;
		
		newImg = null;
		// Stored as the Double 65535.0, the form the start of convert reads back.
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
		
		// get() rethrows errors from convert so they appear in a dialog; cancellation and
		// interruption are ignored, and then this worker's references are dropped.
		try {
			get();
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			
			WorkerErrorDialog.showWorkerError(e, new String("FloatsToUShortImageObjectConvertorWorker"));
		}catch (CancellationException e){
			
		}
		data = null;
		raster = null;
		
	}

	/**
	 * Clamps to [0, 65535] and truncates toward zero, so 32767.9 becomes 32767 and 70000 becomes
	 * 65535.
	 */
	static int clampToInt(float in){
		if (in>maxSampleValue) {
			in=(float)maxSampleValue;
		}
		if (in<0) {
			in=0;
		}
		return (int)in;
		
	}
	
	@Override
	protected Object doInBackground() {
		return convert();
	}
}
