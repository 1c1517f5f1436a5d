/*
 * Converts a 2-D mono or 3-D per-band short array into a 16-bit BufferedImage and returns it
 * together with the full-scale value 65535.0. convert() reads the source shape, allocates the flat
 * pixel array and splits the rows into one band per configured thread. It submits a mono or colour
 * band worker for each band to the shared executor; those workers read offset, scale, normalize
 * and the source arrays from this object's package-visible fields and write into pixels. The
 * background thread polls them, forwards progress and cancellation, then wraps the filled array in
 * a raster and an image.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class SixteenBitsWorker extends SwingWorker
{
	/**
	 * Largest unsigned 16-bit value, 65535, used as the upper bound in clamp16.
	 */
	private static int maxValue;
	
	static
	{
		maxValue = (int) (Math.pow(2, 16) - 1);
	}
	
	private Object data;
	
	double offset, scale;
	
	private int channels;
	short[] pixels;
	
	int width;
	short[][] monoData;
	short[][][] colorData;
	/**
	 * Set only on the colour path, where bandStride = bands*width samples per image row.
	 */
	int bands, bandStride;
	
	boolean normalize;
	
	
	protected SixteenBitsWorker(Object data, double offset, double scale, int channels, boolean normalize)
	{
		this.data = data;
		this.offset = offset;
		this.scale = scale;
		this.channels = channels;
		this.normalize = normalize;
	}



	/**
	 * Returns null whenever cancelled; otherwise it returns the image and 65535.0 as a Double. A
	 * channels value of 2 selects the mono path, 3 the colour path, and any other value cancels
	 * the worker.
	 */
	protected Object[] convert()
	{
		if(isCancelled()) return null;
		
		setProgress(0);
		
		BufferedImage processedImage = null;
		
		
		if(channels == 2)
		{
			monoData = (short[][]) data;
			data = null;
			
			width = monoData[0].length;
			int height = monoData.length;
			int data_size = width*height;
			int[] bandOffsets = new int[] { 0 };
			int pixelStride = 1;
			int lineStride = pixelStride*width;
			
			pixels = new short[data_size];


			final int maxThreads = AstroPixelProcessor.threadCount;
			final int rowCount = height;
	    	// Adding one to the quotient makes the bands cover every row. For example, height 8
	    	// with 4 threads gives 3 rows each: bands 0-3, 3-6 and 6-8, plus a last band starting
	    	// at 9 whose end is cut to 8, so it does no work.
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
			
			
			SixteenBitsMonoWorker[] worker = new SixteenBitsMonoWorker[maxThreads];
			
			for(int t=0; t<maxThreads; t++)
			{
				worker[t] = new SixteenBitsMonoWorker(this, rows[t][0], rows[t][1]);
				AstroPixelProcessor.executorA.submit(worker[t]);
			}
			
			for(int t=0; t<maxThreads; t++)
			{
				// Waits for the bands in order, sleeping 1 ms per poll. Only band 0's progress is
				// shown, mapped into 10..95, so 50 becomes 52.
				while(!worker[t].isDone())
				{
					try{ Thread.sleep(1); }
					catch(InterruptedException e){}
					
					// On cancellation, every unfinished band worker is cancelled as well before
					// returning, and each one stops at its next per-row check.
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
				
				// A failed or cancelled band cancels this worker too. The next band's wait loop,
				// or the check after the loop, then returns null.
				try{ worker[t].get(); worker[t] = null; }
				catch(InterruptedException e){ cancel(true); }
				catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerMono")); cancel(true); }
		        catch(CancellationException e){ cancel(true); }
			}
			
			worker = null;


			if(isCancelled()) return null;

			
			monoData = null;
			
			// The buffer wraps pixels, so clearing the field leaves the buffer as the only holder
			// of the samples.
			DataBufferUShort buffer = new DataBufferUShort(pixels, data_size);
			pixels = null;
			
	        WritableRaster imageRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, 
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
			colorData = (short[][][]) data;
			data = null;
			
			width = colorData[0][0].length;
			int height = colorData[0].length;
			bands = colorData.length;
			// Colour samples share one interleaved array, with band b of pixel (x,y) at
			// y*bands*width + x*bands + b. For example, width 4 and 3 bands put band 1 of pixel
			// (2,1) at 12+6+1 = 19.
			int data_size = width*height*bands;
			int[] bandOffsets = new int[bands];
			
			for(int b=0; b<bands; b++)
				bandOffsets[b] = b;
				
			bandStride = bands*width;
				
				
			pixels = new short[data_size];
			
			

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


			SixteenBitsColorWorker[] worker = new SixteenBitsColorWorker[maxThreads];
			
			for(int t=0; t<maxThreads; t++)
			{
				worker[t] = new SixteenBitsColorWorker(this, rows[t][0], rows[t][1]);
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
			
			DataBufferUShort buffer = new DataBufferUShort(pixels, data_size);
			pixels = null;
			
	        // Pixel stride bands and offsets 0..bands-1 describe the same interleaved layout that
	        // the colour band workers write.
	        WritableRaster imageRaster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, 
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
		
		return new Object[]{ processedImage, Math.pow(2, 16) - 1};
	}
	
	
	
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch(InterruptedException e){} 
		catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("SixteenBitsFitsConverter")); }
		catch(CancellationException e){}
		
		// The arrays are cleared after any outcome, so they can be collected even while this
		// worker object stays referenced.
		data = null;
		pixels = null;
		monoData = null;
		colorData = null;
	}
	
	
	
	@Override
	protected Object doInBackground(){ return convert(); }
	
	
	
	/**
	 * Negatives become 0 and values above 65535 become 65535. NaN fails both tests and is returned
	 * unchanged, and the callers' short cast then turns it into 0.
	 */
	static double clamp16(double value)
	{
		if(value < 0) value = 0.;
		else if(value > maxValue) value = maxValue;
		
		return value;
	}
}
