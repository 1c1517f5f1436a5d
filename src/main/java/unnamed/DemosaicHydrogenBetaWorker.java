package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * H-beta interpolation of a Bayer-patterned raster, whose line only the blue sites record: the blue
 * sample of every red and green site is interpolated bilinearly from the nearest blue sites. Red
 * and green are left as recorded.
 * Background task that works on the raster in place. It splits the rows into bands
 * and runs one typed worker per band on the shared thread pool. The fields hold the pixel array
 * and the layout that those workers read.
 */
public class DemosaicHydrogenBetaWorker extends SwingWorker
{
	private WritableRaster raster;
	private String bayerPattern;
	private int width, dataType;
	/**
	 * Package-visible so the band workers can read it. demosaic() trims it to an even row count.
	 */
	int height;
	byte[] byteData;
	short[] shortData;
	int channels, stride;
	int[] intData;
	float[] floatData;
	double[] doubleData;
	/**
	 * The four offsets count from the top-left sample of each 2x2 Bayer cell. In every pattern,
	 * first is the red site's red sample, second and third are the green sites' green samples, and
	 * fourth is the blue site's blue sample. demosaic() sets them before any band worker starts.
	 */
	int thirdOffset = 0;
  int firstOffset = 0;
  int secondOffset = 0;
  int fourthOffset = 0;
	
	/**
	 * Upper limits for unsigned 8, 16 and 32 bit samples: 255, 65535 and 4294967295.
	 */
	private static final short MAX_BYTE = (short)(Math.pow(2.0, 8.0) - 1);
	private static final int MAX_USHORT = (int)(Math.pow(2.0, 16.0) - 1);
	private static final long MAX_UINT = (long)(Math.pow(2.0, 32.0) - 1);
	/**
	 * 2^32 / 4000, about 1073741.824.
	 */
	static final double SCALE = Math.pow(2.0, 32.0) / 4000.0;
	
	/**
	 * The raster and pattern are only stored here. Size, layout and buffer type are read when
	 * demosaic() runs.
	 */
	public DemosaicHydrogenBetaWorker(WritableRaster raster, String bayerPattern)
	{
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}
	
	/**
	 * Runs on the background thread. It returns null whether it finishes, is cancelled or is
	 * interrupted, and progress ends at 100 only on success.
	 */
	protected Void demosaic()
	{
	// A task cancelled before it starts returns without touching the raster.
	if(isCancelled()) return null;
	setProgress(1);
	width = raster.getWidth();
	height = raster.getHeight();
	// Bayer cells span two rows, so only whole row pairs are processed.
	if(height % 2 == 1) height--;//If the image has an odd number of rows, we remove 1

	// The layout is fixed at three interleaved samples per pixel, and the raster's own band count
	// is not read.
	channels = 3;
	// Samples are interleaved three per pixel. For width 4, one row spans 12 array elements.
	stride = channels*width;
	
	//Determine the values of firstOffset, secondOffset, thirdOffset and fourthOffset according to Bayer pattern
	String inBayerPattern = "RGGB";//Default value

  // Any pattern other than these four falls back to RGGB.
  if(bayerPattern.equals("RGGB"))
  {
    inBayerPattern = "RGGB";
  }
  else if(bayerPattern.equals("GBRG"))
  {
   inBayerPattern = "GBRG";
  }
  else if(bayerPattern.equals("BGGR"))
  {
   inBayerPattern = "BGGR";
  }
   else if(bayerPattern.equals("GRBG"))
  {
   inBayerPattern = "GRBG";
  }
	
  //Offsets combine the pixel position with the channel index (0 = red, 1 = green, 2 = blue)
  if(inBayerPattern.equals("RGGB"))
  {
    firstOffset = 0;
    secondOffset = 1*channels + 1;//One column to the right, green channel
    thirdOffset = 1*stride + 1;//One row below, green channel
    fourthOffset = 1*stride + 1*channels + 2;
  }
  else if(inBayerPattern.equals("GBRG"))
  {
    firstOffset = 1*stride;
    secondOffset = 1*stride + 1*channels + 1;//One row below and one column to the right, green channel
    thirdOffset = 1;//Green channel
    fourthOffset = 1*channels + 2;//One column to the right, blue channel
  }
  else if(inBayerPattern.equals("BGGR"))
  {
    firstOffset = 1*stride + 1*channels;
    secondOffset = 1*stride + 1;//One row below, green channel
    thirdOffset = 1*channels + 1;//One column to the right, green channel
    fourthOffset = 2;
  }
  else if(inBayerPattern.equals("GRBG"))
  {
    firstOffset = 1*channels;
    secondOffset = 1;
    thirdOffset = 1*stride + 1*channels + 1;//One row below and one column to the right, green channel
    fourthOffset = 1*stride + 2;//One row below, blue channel
  }
	
	dataType = raster.getDataBuffer().getDataType();
	// threadCount must be at least 1, since the height is divided by it below.
	int numberOfWorkers = AstroPixelProcessor.threadCount;
	// The band height is rounded up to an even number so each band starts on a Bayer row pair. For
	// example, height 1000 with 8 workers gives 1000/8 + 1 = 126.
	int workerHeight = height/numberOfWorkers + 1;
	if(workerHeight%2 != 0) workerHeight++;
	int bounds[][] = new int[numberOfWorkers][2];
	// Each band is widened by 2 rows on both sides so neighbouring rows are available at its
	// edges. With 126-row bands, worker 0 gets -2..128 and worker 1 gets 124..254. The first start
	// is negative and the last end can pass the height.
	for(int i=0;i<numberOfWorkers;i++)
	{
		bounds[i][0] = i*workerHeight - 2;
		bounds[i][1] = (i+1)*workerHeight + 2;
	}
	if(dataType == DataBuffer.TYPE_BYTE)
	{
		// getData() hands back the buffer's own array, so the workers write straight into the
		// raster.
		byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
		ByteHydrogenBetaDemosaicWorker[] workers = new ByteHydrogenBetaDemosaicWorker[numberOfWorkers];
		for(int i=0;i<numberOfWorkers;i++)
		{
			workers[i] = new ByteHydrogenBetaDemosaicWorker(this, bounds[i][0], bounds[i][1]);
			// Every band is submitted before any is awaited, so the bands run at the same time.
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		// Workers are awaited in submission order, so a later worker's failure is only seen once
		// every earlier worker has finished.
		for(int i=0;i<numberOfWorkers;i++)
		{
			// Polls instead of blocking in get(), so the first worker's progress can be passed on
			// while waiting.
			while(workers[i].isDone() == false)
			{
				try
				{
					Thread.sleep(1);//Try to sleep for 1 millisecond
				}
				catch(InterruptedException e)
				{//This thread was interrupted, assume it is time to exit
					for(int j=0;workers != null && j<numberOfWorkers;j++)
					{//Cancel all of the other workers then exit
						if(workers[j] == null) continue;
						if(workers[j].isDone() == false) workers[j].cancel(true);
						workers[j] = null;
					}
					workers = null;
					// Returns without reaching 100. Bands that already finished keep their writes,
					// so the raster may be left partly processed.
					return null;
				}
				// Only the first worker's progress is shown, since all bands are about the same
				// size.
				if(i == 0)
				{
					int temp = workers[i].getProgress();
					// Maps the worker's 0..100 onto 35..95. For example, 50 becomes 65.
					temp = (int)(temp * 0.6 + 35);
					setProgress(temp);
				}
			}
			try
			{
				// get() rethrows any exception raised inside the worker. Every failure path
				// cancels this task, which then stops all workers still running.
				workers[i].get();
				// A finished worker is dropped so the cancel loop below skips it.
				workers[i] = null;
			}
			catch(InterruptedException e)
			{//This thread was interrupted
				// cancel(true) makes isCancelled() true, so the check below stops the remaining
				// workers.
				cancel(true);
			}
			catch(ExecutionException e)
			{
				// The dialog names the worker type that failed, and then the whole task is
				// aborted.
				WorkerErrorDialog.showWorkerError(e, new String("ByteHydrogenBetaDemosaicWorker"));
				cancel(true);
			}
			catch(CancellationException e)
			{
				cancel(true);
			}
			// Workers are cancelled and their references dropped so no band keeps writing after
			// this task gives up.
			if(isCancelled())
			{//Cancel all of the other workers then exit
				for(int j=0;workers != null && j<numberOfWorkers;j++)
				{
					if(workers[j] == null) continue;
					if(workers[j].isDone() == false) workers[j].cancel(true);
					workers[j] = null;
				}
				workers = null;
				return null;
			}
		}
		workers = null;
	}
	else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT)
	{
		// Signed and unsigned 16-bit buffers share shortData, so both reach the same short worker.
		if(dataType == DataBuffer.TYPE_USHORT)
		{
			shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
		}
		else if(dataType == DataBuffer.TYPE_SHORT)
		{
			shortData = ((DataBufferShort)raster.getDataBuffer()).getData();
		}
		// Same submit, poll and cancel sequence as the byte branch.
		ShortHydrogenBetaDemosaicWorker[] workers = new ShortHydrogenBetaDemosaicWorker[numberOfWorkers];
		for(int i=0;i<numberOfWorkers;i++)
		{
			workers[i] = new ShortHydrogenBetaDemosaicWorker(this, bounds[i][0], bounds[i][1]);
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		for(int i=0;i<numberOfWorkers;i++)
		{
			while(workers[i].isDone() == false)
			{
				try
				{
					Thread.sleep(1);//Try to sleep for 1 millisecond
				}
				catch(InterruptedException e)
				{//This thread was interrupted, assume it is time to exit
					//Cancel all of the other workers then exit
					for(int j=0;workers != null && j<numberOfWorkers;j++)
					{
						if(workers[j] == null) continue;
						if(workers[j].isDone() == false) workers[j].cancel(true);
						workers[j] = null;
					}
					workers = null;
					return null;
				}
				if(i == 0)
				{
					int temp = workers[i].getProgress();
					temp = (int)(temp * 0.6 + 35);
					setProgress(temp);
				}
			}
			try
			{
				workers[i].get();
				workers[i] = null;
			}
			catch(InterruptedException e)
			{//This thread was interrupted
				cancel(true);
			}
			catch(ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("ShortHydrogenBetaDemosaicWorker"));
				cancel(true);
			}
			catch(CancellationException e)
			{
				cancel(true);
			}
			if(isCancelled())
			{//Cancel all of the other workers then exit
				for(int j=0;workers != null && j<numberOfWorkers;j++)
				{
					if(workers[j] == null) continue;
					if(workers[j].isDone() == false) workers[j].cancel(true);
					workers[j] = null;
				}
				workers = null;
				return null;
			}
		}
		workers = null;
	}
	else if(dataType == DataBuffer.TYPE_INT)
	{
		intData = ((DataBufferInt)raster.getDataBuffer()).getData();
		IntegerHydrogenBetaDemosaicWorker[] workers = new IntegerHydrogenBetaDemosaicWorker[numberOfWorkers];
		for(int i=0;i<numberOfWorkers;i++)
		{
			workers[i] = new IntegerHydrogenBetaDemosaicWorker(this, bounds[i][0], bounds[i][1]);
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		for(int i=0;i<numberOfWorkers;i++)
		{
			while(workers[i].isDone() == false)
			{
				try
				{
					Thread.sleep(1);//Try to sleep for 1 millisecond
				}
				catch(InterruptedException e)
				{//This thread was interrupted, assume it is time to exit
					//Cancel all of the other workers then exit
					for(int j=0;workers != null && j<numberOfWorkers;j++)
					{
						if(workers[j] == null) continue;
						if(workers[j].isDone() == false) workers[j].cancel(true);
						workers[j] = null;
					}
					workers = null;
					return null;
				}
				if(i == 0)
				{
					int temp = workers[i].getProgress();
					temp = (int)(temp * 0.6 + 35);
					setProgress(temp);
				}
			}
			try
			{
				workers[i].get();
				workers[i] = null;
			}
			catch(InterruptedException e)
			{//This thread was interrupted
				cancel(true);
			}
			catch(ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("IntegerHydrogenBetaDemosaicWorker"));
				cancel(true);
			}
			catch(CancellationException e)
			{
				cancel(true);
			}
			if(isCancelled())
			{//Cancel all of the other workers then exit
				for(int j=0;workers != null && j<numberOfWorkers;j++)
				{
					if(workers[j] == null) continue;
					if(workers[j].isDone() == false) workers[j].cancel(true);
					workers[j] = null;
				}
				workers = null;
				return null;
			}
		}
		workers = null;
	}
	else if(dataType == DataBuffer.TYPE_FLOAT)
	{
		floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
		FloatHydrogenBetaDemosaicWorker[] workers = new FloatHydrogenBetaDemosaicWorker[numberOfWorkers];
		for(int i=0;i<numberOfWorkers;i++)
		{
			workers[i] = new FloatHydrogenBetaDemosaicWorker(this, bounds[i][0], bounds[i][1]);
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		for(int i=0;i<numberOfWorkers;i++)
		{
			while(workers[i].isDone() == false)
			{
				try
				{
					Thread.sleep(1);//Try to sleep for 1 millisecond
				}
				catch(InterruptedException e)
				{//This thread was interrupted, assume it is time to exit
					//Cancel all of the other workers then exit
					for(int j=0;workers != null && j<numberOfWorkers;j++)
					{
						if(workers[j] == null) continue;
						if(workers[j].isDone() == false) workers[j].cancel(true);
						workers[j] = null;
					}
					workers = null;
					return null;
				}
				if(i == 0)
				{
					int temp = workers[i].getProgress();
					temp = (int)(temp * 0.6 + 35);
					setProgress(temp);
				}
			}
			try
			{
				workers[i].get();
				workers[i] = null;
			}
			catch(InterruptedException e)
			{//This thread was interrupted
				cancel(true);
			}
			catch(ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("FloatHydrogenBetaDemosaicWorker"));
				cancel(true);
			}
			catch(CancellationException e)
			{
				cancel(true);
			}
			if(isCancelled())
			{//Cancel all of the other workers then exit
				for(int j=0;workers != null && j<numberOfWorkers;j++)
				{
					if(workers[j] == null) continue;
					if(workers[j].isDone() == false) workers[j].cancel(true);
					workers[j] = null;
				}
				workers = null;
				return null;
			}
		}
		workers = null;
	}
	else if(dataType == DataBuffer.TYPE_DOUBLE)
	{
		doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
		DoubleHydrogenBetaDemosaicWorker[] workers = new DoubleHydrogenBetaDemosaicWorker[numberOfWorkers];
		for(int i=0;i<numberOfWorkers;i++)
		{
			workers[i] = new DoubleHydrogenBetaDemosaicWorker(this, bounds[i][0], bounds[i][1]);
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		for(int i=0;i<numberOfWorkers;i++)
		{
			while(workers[i].isDone() == false)
			{
				try
				{
					Thread.sleep(1);//Try to sleep for 1 millisecond
				}
				catch(InterruptedException e)
				{//This thread was interrupted, assume it is time to exit
					//Cancel all of the other workers then exit
					for(int j=0;workers != null && j<numberOfWorkers;j++)
					{
						if(workers[j] == null) continue;
						if(workers[j].isDone() == false) workers[j].cancel(true);
						workers[j] = null;
					}
					workers = null;
					return null;
				}
				if(i == 0)
				{
					int temp = workers[i].getProgress();
					temp = (int)(temp * 0.6 + 35);
					setProgress(temp);
				}
			}
			try
			{
				workers[i].get();
				workers[i] = null;
			}
			catch(InterruptedException e)
			{//This thread was interrupted
				cancel(true);
			}
			catch(ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("DoubleHydrogenBetaDemosaicWorker"));
				cancel(true);
			}
			catch(CancellationException e)
			{
				cancel(true);
			}
			if(isCancelled())
			{//Cancel all of the other workers then exit
				for(int j=0;workers != null && j<numberOfWorkers;j++)
				{
					if(workers[j] == null) continue;
					if(workers[j].isDone() == false) workers[j].cancel(true);
					workers[j] = null;
				}
				workers = null;
				return null;
			}
		}
		workers = null;
	}
	else
	{
		// An unsupported buffer type cancels the task, so nothing is demosaiced.
		cancel(true);
	}
	// Catches both the unsupported-type branch and a cancel that arrived after the last worker
	// finished.
	if(isCancelled()) return null;
	
	// Drops the references to the raster's array so the workers' shared state no longer pins it.
	byteData = null;
	shortData = null;
	intData = null;
	floatData = null;
	doubleData = null;
	
	// Checked again so a late cancel still skips the final progress value.
	if(isCancelled()) return null;
	
	setProgress(100);
	
	return null;
	}
	
	/**
	 * Runs after the background work. An ExecutionException is shown to the user, while
	 * cancellation and interruption are ignored. All references are released either way.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException e)
		{
		}
		catch(ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicHydrogenBeta"));
		}
		catch(CancellationException e)
		{
			//do nothing and continue
		}
		// Also released here because demosaic() returns before its own release when cancelled.
		raster = null;
		bayerPattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}
	
	/**
	 * Clamps to 0..255 before the cast. Values 128..255 become negative bytes that hold the same
	 * unsigned bit pattern.
	 */
	static byte clampToByte(double input)
	{
		// NaN fails both tests, and the cast turns it into 0.
		if(input > MAX_BYTE)
			input = MAX_BYTE;
		if(input < 0)
			input = 0;
		return (byte)input;
	}
	/**
	 * Clamps to 0..65535 before the cast. Values above 32767 wrap to negative shorts whose bits
	 * are the unsigned sample.
	 */
	static short clampToShort(double input)
	{
		if(input > MAX_USHORT)
			input = MAX_USHORT;
		if(input < 0)
			input = 0;
		return (short)input;
	}
	/**
	 * Clamps to 0..4294967295. Casting through long keeps values above Integer.MAX_VALUE from
	 * saturating, so they wrap to negative ints that hold the unsigned bits. For example,
	 * 3000000000 becomes -1294967296.
	 */
	static int clampToInt(double input)
	{
		if(input > MAX_UINT)
			input = MAX_UINT;
		if(input < 0)
			input = 0;
		return (int) (long) input;
	}
	/**
	 * The upper limit is 1.0 times scale, so the caller sets the float range. Negative input
	 * becomes 0.
	 */
	static float clampToFloat(double input, double scale)
	{
		// NaN fails both tests and stays NaN.
		if(input > (1.0*scale))
			input = 1.0*scale;
		if(input < 0)
			input = 0;
		return (float)input;
	}
	/**
	 * Same rule as clampToFloat, at double precision.
	 */
	static double clampToDouble(double input, double scale)
	{
		if(input > (1.0*scale))
			input = 1.0*scale;
		if(input < 0)
			input = 0;
		return input;
	}
  
  /**
   * SwingWorker entry point. All of the work is in demosaic().
   */
  @Override
  protected Object doInBackground() {
    return demosaic();
  }
}
