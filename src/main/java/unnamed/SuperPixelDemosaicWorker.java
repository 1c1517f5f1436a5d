/*
 * Reduces an interleaved three-sample raster to a half-width, half-height raster of the same
 * sample type, as a background task. demosaic trims odd edges, clones the source samples into a
 * per-type copy field and builds the smaller output raster. It then points the matching data field
 * at the output buffer and hands overlapping row ranges to per-type binning workers, which reach
 * these fields through this object. Finally it waits on each worker in turn, maps the first
 * worker's progress onto 35-95, and cancels the rest on any failure.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class SuperPixelDemosaicWorker extends SwingWorker
{

	/**
	 * Upper bounds for unsigned 8-, 16- and 32-bit samples (255, 65535, 4294967295), used as the
	 * limit in the clamp helpers below.
	 */
	static final short MAX_BYTE_VALUE = (short)(Math.pow(2,8) - 1);
	static final int   MAX_USHORT_VALUE = (int)(Math.pow(2,16) - 1);
	static final long  MAX_UINT_VALUE = (long)(Math.pow(2,32) - 1);
	
	private WritableRaster raster;
	private int width;
	int height;
	private int dataType;
	int channelCount;
	/**
	 * fullRowLength is a source row's sample count at the untrimmed width, evenRowLength the same
	 * after an odd last column is dropped, and halfRowStride an output row's sample count.
	 * demosaic sets all three before any worker starts.
	 */
	int fullRowLength;
	int evenRowLength;
	int halfRowStride;
	
	/**
	 * Only the array matching the raster's data type is filled; after demosaic swaps rasters, it
	 * points at the output buffer.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;
		
	/**
	 * Clones of the source samples, kept because raster is replaced by the output raster before
	 * the workers run.
	 */
	byte[] byteCopy;
	short[] shortCopy;
	int[] intCopy;
	float[] floatCopy;
	double[] doubleCopy;
	
	public SuperPixelDemosaicWorker(WritableRaster raster)	
	{
		this.raster = raster;
	}



	/**
	 * Returns the new half-size raster, or null when cancelled, when interrupted, when a worker
	 * fails, or when the data type has no branch.
	 */
	protected WritableRaster demosaic()
	{			
		
		if(isCancelled()) return null;
		setProgress(1);

		
		width = raster.getWidth();
		height = raster.getHeight();
		// An odd last row is dropped: height 7 becomes 6 and the output has 3 rows.
		if(height % 2 == 1) height--; //odd dimension not supported
	
		channelCount = 3; //RGB only
		
		// Computed before width is trimmed, so it still matches the source row stride; width 101
		// gives fullRowLength 303, evenRowLength 300, halfRowStride 150 and 50 output columns.
		fullRowLength = channelCount * width;
		if(width % 2 == 1) width--; //odd dimension not supported
		evenRowLength = channelCount * width;
		
		//Sample Model Numbers -- 0 is byte, 1 is ushort, 2 is short, 3 is int, 4 is float, 5 is double.
		int[] bandmasks = new int[]{0,1,2};
		
		DataBuffer rasterData = raster.getDataBuffer(); 
		dataType = rasterData.getDataType();
		
		int availableProcessors = AstroPixelProcessor.threadCount;
		ByteBinningWorker[] byteWorkers;
		ShortBinningWorker[] shortWorkers;
		IntBinningWorker[] intWorkers;
		FloatBinningWorker[] floatWorkers;
		DoubleBinningWorker[] doubleWorkers;
		
		// One row is added before dividing, and the count is rounded up to even, so every range
		// start lands on an even row of the 2x2 grid; height 100 with 4 threads gives 26 rows
		// each.
		int rowsPerThread = (height / availableProcessors) + 1; //buffer
		if(rowsPerThread % 2 != 0) rowsPerThread++;
		int[][] startEndRows = new int[availableProcessors][2];
		for(int th = 0; th < availableProcessors; th++)
		{
			// Each range is widened by two rows on both sides, so neighbours overlap. For 26 rows
			// per thread this gives -2 to 28, 24 to 54, 50 to 80 and 76 to 106, and these bounds
			// are passed to the workers as they are.
			startEndRows[th][0] = 0 +  (th*rowsPerThread) - 2;
			startEndRows[th][1] = ((th+1)*rowsPerThread) + 2;
		}
		
		
		// Sample count of the output raster: a trimmed 100 by 60 image gives 50*30*3 = 4500.
		int bufferSize = (width/2) * (height/2) * channelCount;
		halfRowStride = channelCount * (width/2);
		
		// Each branch below follows the same steps: clone the source, build the output raster,
		// start one worker per range, then wait on them.
		if(dataType == DataBuffer.TYPE_BYTE) //byte Data buffer
		{
		
			byteData = ((DataBufferByte)rasterData).getData(); 
			// The clone must happen before raster is reassigned, since the original buffer is no
			// longer reachable from this object afterwards.
			byteCopy = byteData.clone();
			
			byteData = null; rasterData = null; raster = null;
			
			// The output raster is half size in both directions, pixel-interleaved with bands at
			// offsets 0, 1 and 2 and halfRowStride samples per row.
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width/2, height/2, channelCount, halfRowStride, bandmasks), new DataBufferByte(bufferSize), null);
			rasterData = raster.getDataBuffer();
			byteData = ((DataBufferByte)rasterData).getData(); 
			bandmasks = null; rasterData = null;
			
			//Start threads
			byteWorkers = new ByteBinningWorker[availableProcessors];			
			for(int th = 0; th < availableProcessors; th++)
			{
				// Workers get this instance, through which they can reach the copy, the output
				// array and the row-length fields set above.
				byteWorkers[th] = new ByteBinningWorker(this, startEndRows[th][0],startEndRows[th][1]);
				AstroPixelProcessor.executorA.submit(byteWorkers[th]);
			}			
	
			//Check on threads
			for(int th = 0; th < availableProcessors; th++)
			{
				// Workers are awaited in index order with a 1 ms sleep between checks, so later
				// workers may already be done when their turn comes.
				while(byteWorkers[th].isDone() != true)
				{
					try { Thread.sleep(1); }
					catch(InterruptedException e)
					{
						// An interrupt during the wait cancels every unfinished worker and returns
						// null without marking this worker cancelled.
						if(byteWorkers != null) 
						{
							for(int i = 0; i < availableProcessors; i++)
							{
								if(byteWorkers[i] != null) 
								{
									if(byteWorkers[i].isDone() != true) byteWorkers[i].cancel(true);
									byteWorkers[i] = null;
								}
							}byteWorkers = null;
						}
						return null;
					}
					// Only the first worker's progress is reported, mapped from 0-100 onto 35-95.
					if(th == 0) setProgress((int)((byteWorkers[th].getProgress() * 0.6) + 35));
				}
				
				try 
				{ 
					// get() rethrows a worker's failure; any failure cancels this worker, which
					// makes the check below cancel the remaining ones.
					byteWorkers[th].get();
					byteWorkers[th] = null;
				}	
				catch (InterruptedException e) { cancel(true); }
				catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("ByteSoftwareBinning2x2DemosaicWorker")); cancel(true); }
				catch(java.util.concurrent.CancellationException e) { cancel(true); }				
			
				if(isCancelled()) 
				{
					if(byteWorkers != null) 
					{
						for(int i = 0; i < availableProcessors; i++)
						{
							if(byteWorkers[i] != null) 
							{
								if(byteWorkers[i].isDone() != true) byteWorkers[i].cancel(true);
								byteWorkers[i] = null;
							}
						}byteWorkers = null;
					}
					return null;
				}
			}byteWorkers = null;
			
		}
		
		else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) //short Data Buffer
		{
			
			// Signed and unsigned 16-bit sources share one branch, and both produce a TYPE_USHORT
			// output raster.
			if(dataType == DataBuffer.TYPE_USHORT) 
			{
				
				shortData = ((DataBufferUShort)rasterData).getData(); 
				shortCopy = shortData.clone(); 
				
			}  //unsigned short
			else if(dataType == DataBuffer.TYPE_SHORT) 
			{
				
				shortData = ((DataBufferShort)rasterData).getData(); 
				shortCopy = shortData.clone(); 
				
			} //signed short
			
			shortData = null;
			rasterData = null;
			raster = null;

			
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width/2, height/2, channelCount, halfRowStride, bandmasks), new DataBufferUShort(bufferSize), null);			
			rasterData = raster.getDataBuffer();
			shortData = ((DataBufferUShort)rasterData).getData(); 
			bandmasks = null;
			rasterData = null;
			
			//Start threads
			shortWorkers = new ShortBinningWorker[availableProcessors];
			for(int th = 0; th < availableProcessors; th++)
			{
				shortWorkers[th] = new ShortBinningWorker(this, startEndRows[th][0],startEndRows[th][1]);
				AstroPixelProcessor.executorA.submit(shortWorkers[th]);
			}
			
	
			//Check on threads
			for(int th = 0; th < availableProcessors; th++)
			{
				while(shortWorkers[th].isDone() != true)
				{
					try { Thread.sleep(1); }
					catch(InterruptedException e)
					{
						if(shortWorkers != null) 
						{
							for(int i = 0; i < availableProcessors; i++)
							{
								if(shortWorkers[i] != null) 
								{
									if(shortWorkers[i].isDone() != true) shortWorkers[i].cancel(true);
									shortWorkers[i] = null;
								}
							}shortWorkers = null;
						}
						return null;
					}
					if(th == 0) setProgress((int)((shortWorkers[th].getProgress() * 0.6) + 35));
				}
				
				try 
				{ 
					shortWorkers[th].get();
					shortWorkers[th] = null;
				}	
				catch (InterruptedException e) { cancel(true); }
				catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("ShortSoftwareBinning2x2DemosaicWorker")); cancel(true); }
				catch(java.util.concurrent.CancellationException e) { cancel(true); }				
			
				if(isCancelled()) 
				{
					if(shortWorkers != null) 
					{
						for(int i = 0; i < availableProcessors; i++)
						{
							if(shortWorkers[i] != null) 
							{
								if(shortWorkers[i].isDone() != true) shortWorkers[i].cancel(true);
								shortWorkers[i] = null;
							}
						}shortWorkers = null;
					}
					return null;
				}
			}shortWorkers = null;
			
		}
		
		else if(dataType == DataBuffer.TYPE_INT) //signed int Data Buffer
		{
			
			// Same steps as the byte branch, using int arrays and IntBinningWorker.
			intData = ((DataBufferInt)rasterData).getData(); 
			intCopy = intData.clone(); 
			
			intData = null;
			rasterData = null;
			raster = null;

			
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width/2, height/2, channelCount, halfRowStride, bandmasks), new DataBufferInt(bufferSize), null);			
			rasterData = raster.getDataBuffer();
			intData = ((DataBufferInt)rasterData).getData(); 
			bandmasks = null;
			rasterData = null;
			
			//Start threads
			intWorkers = new IntBinningWorker[availableProcessors];
			for(int th = 0; th < availableProcessors; th++)
			{
				intWorkers[th] = new IntBinningWorker(this, startEndRows[th][0],startEndRows[th][1]);
				AstroPixelProcessor.executorA.submit(intWorkers[th]);
			}
			
	
			//Check on threads
			for(int th = 0; th < availableProcessors; th++)
			{
				while(intWorkers[th].isDone() != true)
				{
					try { Thread.sleep(1); }
					catch(InterruptedException e)
					{
						if(intWorkers != null) 
						{
							for(int i = 0; i < availableProcessors; i++)
							{
								if(intWorkers[i] != null) 
								{
									if(intWorkers[i].isDone() != true) intWorkers[i].cancel(true);
									intWorkers[i] = null;
								}
							}intWorkers = null;
						}
						return null;
					}
					if(th == 0) setProgress((int)((intWorkers[th].getProgress() * 0.6) + 35));
				}
				
				try 
				{ 
					intWorkers[th].get();
					intWorkers[th] = null;
				}	
				catch (InterruptedException e) { cancel(true); }
				catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("IntegerSoftwareBinning2x2DemosaicWorker")); cancel(true); }
				catch(java.util.concurrent.CancellationException e) { cancel(true); }				
			
				if(isCancelled()) 
				{
					if(intWorkers != null) 
					{
						for(int i = 0; i < availableProcessors; i++)
						{
							if(intWorkers[i] != null) 
							{
								if(intWorkers[i].isDone() != true) intWorkers[i].cancel(true);
								intWorkers[i] = null;
							}
						}intWorkers = null;
					}
					return null;
				}
			}intWorkers = null;
			
		}
		
		else if(dataType == DataBuffer.TYPE_FLOAT) //float Data Buffer
		{
			
			// Same steps as the byte branch, using float arrays and FloatBinningWorker.
			floatData = ((DataBufferFloat)rasterData).getData(); 
			floatCopy = floatData.clone(); 
			
			floatData = null;
			rasterData = null;
			intData = null;
			raster = null;

			
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width/2, height/2, channelCount, halfRowStride, bandmasks), new DataBufferFloat(bufferSize), null);			
			rasterData = raster.getDataBuffer();
			floatData = ((DataBufferFloat)rasterData).getData(); 
			bandmasks = null;
			rasterData = null;
			
			//Start threads
			floatWorkers = new FloatBinningWorker[availableProcessors];
			for(int th = 0; th < availableProcessors; th++)
			{
				floatWorkers[th] = new FloatBinningWorker(this, startEndRows[th][0],startEndRows[th][1]);
				AstroPixelProcessor.executorA.submit(floatWorkers[th]);
			}
			
	
			//Check on threads
			for(int th = 0; th < availableProcessors; th++)
			{
				while(floatWorkers[th].isDone() != true)
				{
					try { Thread.sleep(1); }
					catch(InterruptedException e)
					{
						if(floatWorkers != null) 
						{
							for(int i = 0; i < availableProcessors; i++)
							{
								if(floatWorkers[i] != null) 
								{
									if(floatWorkers[i].isDone() != true) floatWorkers[i].cancel(true);
									floatWorkers[i] = null;
								}
							}floatWorkers = null;
						}
						return null;
					}
					if(th == 0) setProgress((int)((floatWorkers[th].getProgress() * 0.6) + 35));
				}
				
				try 
				{ 
					floatWorkers[th].get();
					floatWorkers[th] = null;
				}	
				catch (InterruptedException e) { cancel(true); }
				catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("FloatSoftwareBinning2x2DemosaicWorker")); cancel(true); }
				catch(java.util.concurrent.CancellationException e) { cancel(true); }				
			
				if(isCancelled()) 
				{
					if(floatWorkers != null) 
					{
						for(int i = 0; i < availableProcessors; i++)
						{
							if(floatWorkers[i] != null) 
							{
								if(floatWorkers[i].isDone() != true) floatWorkers[i].cancel(true);
								floatWorkers[i] = null;
							}
						}floatWorkers = null;
					}
					return null;
				}
			}floatWorkers = null;
			
		}
		
		else if(dataType == DataBuffer.TYPE_DOUBLE) //double Data Buffer
		{
						
			// Same steps as the byte branch, using double arrays and DoubleBinningWorker.
			doubleData = ((DataBufferDouble)rasterData).getData(); 
			doubleCopy = doubleData.clone(); 
			
			doubleData = null;
			rasterData = null;
			raster = null;

			
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width/2, height/2, channelCount, halfRowStride, bandmasks), new DataBufferDouble(bufferSize), null);			
			rasterData = raster.getDataBuffer();
			doubleData = ((DataBufferDouble)rasterData).getData(); 
			bandmasks = null;
			rasterData = null;
			
			//Start threads
			doubleWorkers = new DoubleBinningWorker[availableProcessors];
			for(int th = 0; th < availableProcessors; th++)
			{
				doubleWorkers[th] = new DoubleBinningWorker(this, startEndRows[th][0],startEndRows[th][1]);
				AstroPixelProcessor.executorA.submit(doubleWorkers[th]);
			}
			
	
			//Check on threads
			for(int th = 0; th < availableProcessors; th++)
			{
				while(doubleWorkers[th].isDone() != true)
				{
					try { Thread.sleep(1); }
					catch(InterruptedException e)
					{
						if(doubleWorkers != null) 
						{
							for(int i = 0; i < availableProcessors; i++)
							{
								if(doubleWorkers[i] != null) 
								{
									if(doubleWorkers[i].isDone() != true) doubleWorkers[i].cancel(true);
									doubleWorkers[i] = null;
								}
							}doubleWorkers = null;
						}
						return null;
					}
					if(th == 0) setProgress((int)((doubleWorkers[th].getProgress() * 0.6) + 35));
				}
				
				try 
				{ 
					doubleWorkers[th].get();
					doubleWorkers[th] = null;
				}	
				catch (InterruptedException e) { cancel(true); }
				catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("DoubleSoftwareBinning2x2DemosaicWorker")); cancel(true); }
				catch(java.util.concurrent.CancellationException e) { cancel(true); }				
			
				if(isCancelled()) 
				{
					if(doubleWorkers != null) 
					{
						for(int i = 0; i < availableProcessors; i++)
						{
							if(doubleWorkers[i] != null) 
							{
								if(doubleWorkers[i].isDone() != true) doubleWorkers[i].cancel(true);
								doubleWorkers[i] = null;
							}
						}doubleWorkers = null;
					}
					return null;
				}
			}doubleWorkers = null;
			
		}
		
		else cancel(true);

		// An unmatched data type arrives here already cancelled, because the final else calls
		// cancel(true).
		if(isCancelled()) return null;
		
		// Dropping the source copies and the array references leaves the output reachable only
		// through raster.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;
			
		byteCopy = null;
		shortCopy = null;
		intCopy = null;
		floatCopy = null;
		doubleCopy = null;
		
		if(isCancelled()) return null;
		setProgress(100);
		return raster;
	}
	

	


	@Override
	public void done()
	{
		// get() rethrows the background outcome: execution failures are shown in a dialog, while
		// cancellation and interrupts end silently. All fields are then cleared so the arrays can
		// be collected.
		try { get(); }
		catch (InterruptedException e) 
		{
		}
		catch (ExecutionException e) 
		{ 
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicSuperPixel"));
	    }
		catch(java.util.concurrent.CancellationException e) 
		{ 

		}
		
		raster = null;
		
		 shortData = null;
		 byteData = null;
		 intData = null;
		 floatData = null;
		 doubleData = null;
			
		 byteCopy = null;
		 shortCopy = null;
		 intCopy = null;
		 floatCopy = null;
		 doubleCopy = null;
		
	}
	
	
	/**
	 * Clamps into 0..MAX_VAL before narrowing; clampToByte(300, 255) gives 255, stored as byte -1,
	 * which is 0xFF when read unsigned.
	 */
	static byte clampToByte(int val, short MAX_VAL)
	{
	if(val > MAX_VAL) val = MAX_VAL;
	if(val < 0) val = 0;
	return (byte)val;
	}
	
	/**
	 * clampToShort(70000, 65535) returns (short)65535, the bit pattern 0xFFFF; negative values
	 * become 0.
	 */
	static short clampToShort(int val, int MAX_VAL)
	{
	if(val > MAX_VAL) val = MAX_VAL;
	if(val < 0) val = 0;
	return (short)val;
	}

	/**
	 * With MAX_UINT_VALUE, 4294967295 narrows to int -1, the unsigned 32-bit maximum as bits.
	 */
	static int clampToInt(long val, long MAX_VAL)
	{
	if(val > MAX_VAL) val = MAX_VAL;
	if(val < 0) val = 0;
	return (int)val;
	}
	
	/**
	 * NaN fails both comparisons and is returned unchanged.
	 */
	static float clampToFloat(float val, double MAX_VAL)
	{
	if(val > MAX_VAL) val = (float)MAX_VAL;
	if(val < 0) val = 0f;
	return val;
	}
	
	/**
	 * Negative values become 0.0 and values above MAX_VAL become MAX_VAL; NaN passes through
	 * unchanged.
	 */
	static double clampToDouble(double val, double MAX_VAL)
	{
	if(val > MAX_VAL) val = MAX_VAL;
	if(val < 0) val = 0.0;
	return val;
	}
	
	@Override
	protected Object doInBackground() {
		
		// Runs demosaic off the event thread; its return value is what done() retrieves through
		// get().
		return demosaic();
	} 

}
