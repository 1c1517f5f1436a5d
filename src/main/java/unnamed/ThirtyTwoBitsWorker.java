/*
 * Converts a 2-D mono or 3-D per-band int array into a 32-bit BufferedImage and returns it
 * together with the full-scale value 4294967295.0. convert() sizes the flat int pixel array,
 * splits the rows into one band per configured thread and submits a mono or colour band worker for
 * each band to the shared executor. Those workers read offset, scale, normalize and the source
 * arrays from this object's package-visible fields and fill pixels with unsigned values held as
 * int bit patterns. This thread polls the workers for progress and cancellation, then wraps pixels
 * in a raster and an image, and done() drops the large arrays.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ThirtyTwoBitsWorker extends SwingWorker
{
	/**
	 * maxValue, 4294967295, is the unsigned 32-bit ceiling. clamp32 subtracts range, 2^32, from
	 * values above the signed int range.
	 */
	private static final long maxValue, range;
	
	static
	{
		maxValue = (long)(Math.pow(2, 32) - 1);
		range = (long) (Math.pow(2, 32));
	}
	
	private Object data; //This can be either a pointer to a mono 2D array or
						 //a pointer to a RGB 3D array
	
	double offset, scale;
	
	private int channels;
	int[] pixels;
	
	int width;
	int[][] monoData;
	int[][][] colorData;
	int bands, bandStride;
	
	boolean normalize;
	
	
	protected ThirtyTwoBitsWorker(Object data, double offset, double scale, int channels, boolean normalize)
	{
		this.data = data;
		this.offset = offset;
		this.scale = scale;
		this.channels = channels;
		this.normalize = normalize;
	}



	/**
	 * Returns null when cancelled; otherwise it returns the image and 4294967295.0. channels 2
	 * expects int[][] indexed [y][x], 3 expects int[][][] indexed [band][y][x], and any other
	 * value cancels the worker.
	 */
	protected Object[] convert()
	{
		if(isCancelled()) return null;
		
		setProgress(0);

		
		BufferedImage processedImage = null;
		
		
		if(channels == 2)
		{
			monoData = (int[][]) data;
			data = null;
			
			width = monoData[0].length;
			int height = monoData.length;
			int data_size = width*height;
			int[] bandOffsets = new int[] { 0 };
			int pixelStride = 1;
			int lineStride = pixelStride*width;
			
			pixels = new int[data_size];
			
			
			final int maxThreads = AstroPixelProcessor.threadCount;
			final int rowCount = height;
	    	// Bands are one row longer than an even split, so no row is missed. For example,
	    	// height 10 with 4 threads gives 3 rows each: 0-3, 3-6, 6-9 and 9-10.
	    	final int rowsPerThread = (rowCount / maxThreads) + 1;
			int[][] rows = new int[maxThreads][2];
			
			for(int t=0; t<maxThreads; t++)
			{
				rows[t][0] = t*rowsPerThread;
				rows[t][1] = (t*rowsPerThread) + rowsPerThread;
				if(rows[t][1] > height)
					rows[t][1] = height;
			}
			
			if(isCancelled()) return null;
			
			setProgress(10);


			ThirtyTwoBitsMonoWorker[] worker = new ThirtyTwoBitsMonoWorker[maxThreads];
			
			for(int t=0; t<maxThreads; t++)
			{
				worker[t] = new ThirtyTwoBitsMonoWorker(this, rows[t][0], rows[t][1]);
				AstroPixelProcessor.executorA.submit(worker[t]);
			}
			
			for(int t=0; t<maxThreads; t++)
			{
				// Polls each band in order every 1 ms. Only band 0's progress is reported, mapped
				// to 10 + 0.85*p, so a band at 100 shows 95.
				while(!worker[t].isDone())
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e){}
					
					// Cancelling this worker also cancels every band still running, and each band
					// stops at its next per-row check.
					if(isCancelled())
					{
						for(int i=0; i<worker.length; i++)
						{
							if(worker[i] != null)
								if(!worker[i].isDone()) worker[i].cancel(true);
							
							worker[i] = null;
						}
						
						worker = null;
						
						return null;
					}
					else if(t == 0) setProgress((int) (10 + (worker[t].getProgress() * 0.85) ));
				}
				
				// A band error or cancellation cancels this worker, so the following wait loop or
				// the check after the loop returns null.
				try{ worker[t].get(); worker[t] = null; }
				catch(InterruptedException e){ cancel(true); }
				catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerMono")); cancel(true); }
		        catch(CancellationException e){ cancel(true); }
			}
			
			worker = null;


			if(isCancelled()) return null;

			
			monoData = null;
			
			// The int buffer wraps pixels directly, holding one sample per pixel for the mono
			// path.
			DataBufferInt buffer = new DataBufferInt(pixels, data_size);
			pixels = null;
			
	        WritableRaster imageRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, 
																									 pixelStride, 
																									 lineStride, 
																									 bandOffsets), 
																									 buffer, 
																									 null);
			
																									
			buffer = null;
			bandOffsets = null;

			processedImage = ColorImages.createGrayImage(imageRaster);
			imageRaster = null;
		}
		else if(channels == 3)
		{
			colorData = (int[][][]) data;
			data = null;
			
			width = colorData[0][0].length;
			int height = colorData[0].length;
			bands = colorData.length;
			int data_size = width*height*bands;
			int[] bandOffsets = new int[bands];
			
			for(int b=0; b<bands; b++)
				bandOffsets[b] = b;
				
			// For example, width 5 with 3 bands gives 15 ints per image row, so pixel (1,2) band 2
			// sits at 30+3+2 = 35.
			bandStride = bands*width;
				
				
			pixels = new int[data_size];
			
			

			final int maxThreads = AstroPixelProcessor.threadCount;
			final int rowCount = height;
	    	final int rowsPerThread = (rowCount / maxThreads) + 1;
			int[][] rows = new int[maxThreads][2];

			for(int t=0; t<maxThreads; t++)
			{
				rows[t][0] = t*rowsPerThread;
				rows[t][1] = (t*rowsPerThread) + rowsPerThread;
				if(rows[t][1] > height) rows[t][1] = height;
			}
			
			if(isCancelled()) return null;
			
			setProgress(10);


			ThirtyTwoBitsColorWorker[] worker = new ThirtyTwoBitsColorWorker[maxThreads];
			
			for(int t=0; t<maxThreads; t++)
			{
				worker[t] = new ThirtyTwoBitsColorWorker(this, rows[t][0], rows[t][1]);
				AstroPixelProcessor.executorA.submit(worker[t]);
			}
			
			for(int t=0; t<maxThreads; t++)
			{
				while(!worker[t].isDone())
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e){}
					
					if(isCancelled())
					{
						for(int i=0; i<worker.length; i++)
						{
							if(worker[i] != null)
								if(!worker[i].isDone()) worker[i].cancel(true);
							
							worker[i] = null;
						}
						
						worker = null;
						
						return null;
					}
					else if(t == 0) setProgress((int) (10 + (worker[t].getProgress() * 0.85) ));
				}
				
				try{ worker[t].get(); worker[t] = null; }
				catch(InterruptedException e){ cancel(true); }
				catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerColor")); cancel(true); }
		        catch(CancellationException e){ cancel(true); }
			}
			
			worker = null;


			if(isCancelled()) return null;

			
			colorData = null;
			
			DataBufferInt buffer = new DataBufferInt(pixels, data_size);
			pixels = null;
			
	        // The pixel stride equals bands and the offsets run 0..bands-1, matching the
	        // interleaved order the colour workers write.
	        WritableRaster imageRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, 
																									 bands, 
																									 bandStride, 
																									 bandOffsets), 
																									 buffer, 
																									 null);
			
																									
			buffer = null;
			bandOffsets = null;

			processedImage = ColorImages.createSrgbImage(imageRaster);
			imageRaster = null;
		}
		else cancel(true);
		
		
		if(isCancelled()){ return null; }
			
		setProgress(100);
		
		return new Object[]{ processedImage, Math.pow(2, 32) - 1};
	}
	
	
	
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch(InterruptedException e){} 
		catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("ThirtytwoBitsFitsConverter")); }
		catch(CancellationException e){}
		
		// The arrays are released after success, failure or cancellation alike.
		data = null;
		pixels = null;
		monoData = null;
		colorData = null;
	}
	
	
	
	@Override
	protected Object doInBackground(){ return convert(); }
	
	
	
	/**
	 * Negatives become 0 and values above 4294967295 become 4294967295. For example, 3000000000 is
	 * stored as -1294967296, whose bits read back as 3000000000. NaN passes every test unchanged,
	 * and the int cast turns it into 0.
	 */
	static int clamp32(double value)
	{
		if(value > maxValue) value = maxValue;
		else if(value < 0) value = 0.;
		
		// values above the signed range are stored with the bit pattern of the unsigned value
		if(value > Integer.MAX_VALUE)
			value -= range;
		
		return (int) (value);
	}
}
