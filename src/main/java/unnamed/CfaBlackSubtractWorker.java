/*
 * Subtracts a fixed black level from every sample of a 16-bit, three-sample-per-pixel raster in
 * place, as a background task. Rows are split into contiguous ranges, and each range goes to a
 * SubtractBlackRowWorker that reads blackLevel, rowLength and pixelData from this object. This
 * worker then waits on them in order and cancels the rest on failure.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CfaBlackSubtractWorker extends SwingWorker
{
	
	private WritableRaster raster;
	private int channelCount;
	int rowLength;
	private int width;
	private int height;
	int blackLevel;
	
	short[] pixelData;
	
public CfaBlackSubtractWorker(WritableRaster raster, int blackLevel)	
{
	this.raster = raster;
	this.blackLevel = blackLevel;
}


protected WritableRaster subtractBlack()
{	
	if(isCancelled()) return null;
	setProgress(1);
	
	// A zero black level would change nothing, so the raster is returned untouched and no workers
	// are started.
	if(blackLevel == 0) return raster;
	
	width = raster.getWidth(); //CFA with pixels interleaved RGB
	height = raster.getHeight();
	channelCount = 3; 
	rowLength = channelCount * width;

	int availableProcessors = AstroPixelProcessor.threadCount;
	// The first height % threads ranges get one extra row; height 10 with 4 threads gives rows
	// 0-3, 3-6, 6-8 and 8-10.
	int rowsPerThread = height / availableProcessors;
	int remainingRows = height % availableProcessors;
	int[][] startEndRows = new int[availableProcessors][2];
	int threadCount = 1;
	for(int th = 0; th < availableProcessors; th++)
	{
		if(th == 0) startEndRows[th][0] = 0;
		else startEndRows[th][0] = startEndRows[th-1][1];
		if(remainingRows > 0)
		{
			startEndRows[th][1] = startEndRows[th][0] + rowsPerThread + 1;
			remainingRows--;
		}
		else startEndRows[th][1] = startEndRows[th][0] + rowsPerThread;
		
		// Stopping once a range reaches height keeps trailing empty ranges from being scheduled:
		// height 3 with 4 threads yields three one-row ranges and threadCount 3.
		if(startEndRows[th][1] == height) {threadCount = th+1; break;}
	}
	
	DataBuffer rasterData = raster.getDataBuffer(); 
	
	// The raster must be backed by a DataBufferUShort, or this cast throws; the workers write
	// straight into this shared array.
	pixelData = ((DataBufferUShort)rasterData).getData(); 
	rasterData = null;
	
	SubtractBlackRowWorker[] threadWorkers = new SubtractBlackRowWorker[threadCount];
	for(int th = 0; th < threadCount; th++)
	{
		threadWorkers[th] = new SubtractBlackRowWorker(this, startEndRows[th][0], startEndRows[th][1]);
		AstroPixelProcessor.executorA.submit(threadWorkers[th]);
	}
		
	//Check on threads
	for(int th = 0; th < threadCount; th++)
	{
		while(threadWorkers[th].isDone() != true)
		{
			try { Thread.sleep(1); }
			catch(InterruptedException e)
			{
				// An interrupt while waiting cancels every unfinished worker and returns null
				// without marking this worker cancelled.
				if(threadWorkers != null) 
				{
					for(int i = 0; i < threadCount; i++)
					{
						if(threadWorkers[i] != null) 
						{
							if(threadWorkers[i].isDone() != true) threadWorkers[i].cancel(true);
							threadWorkers[i] = null;
						}
					}threadWorkers = null;
				}
				return null;
			}
			if(th == 0) setProgress((int)((threadWorkers[th].getProgress() * 0.99) + 1));
		}
		
		try 
		{ 
			// get() rethrows a worker's failure; any failure cancels this worker, so the check
			// below stops the others.
			threadWorkers[th].get();
			threadWorkers[th] = null;
		}	
		catch (InterruptedException e) { cancel(true); }
		catch (ExecutionException e) { WorkerErrorDialog.showWorkerError(e, new String("NormalizeShortCFAWorker")); cancel(true); }
		catch(java.util.concurrent.CancellationException e) { cancel(true); }				
	
		if(isCancelled()) 
		{
			if(threadWorkers != null) 
			{
				for(int i = 0; i < threadCount; i++)
				{
					if(threadWorkers[i] != null) 
					{
						if(threadWorkers[i].isDone() != true) threadWorkers[i].cancel(true);
						threadWorkers[i] = null;
					}
				}threadWorkers = null;
			}
			return null;
		}
		
	} threadWorkers = null;
			

	if(isCancelled()) return null;
	setProgress(100);
	return raster;
}


@Override
public void done()
{
	// get() rethrows the background outcome: only execution failures are shown, while cancellation
	// and interrupts end quietly; the array reference is dropped afterwards.
	try { get(); }
	catch (InterruptedException e) 
	{
	}
	catch (ExecutionException e) 
	{ 
		WorkerErrorDialog.showWorkerError(e, new String("SubtractBlackFromCFAPixels"));
    }
	catch(java.util.concurrent.CancellationException e) 
	{ 

	}
	pixelData = null;
}


	@Override
	protected Object doInBackground() {
		
		return subtractBlack();
	} 

}
