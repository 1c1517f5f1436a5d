/*
 * Runs as a Swing background task that splits a raster's rows into overlapping bands and hands
 * each band to a worker chosen by the raster's data type. demosaic picks 28 sample offsets inside
 * a 6x6 tile from the pattern string and takes the raster's backing array. It stores both in
 * package-visible fields, and each worker receives them through a reference to this object. It
 * submits one worker per configured thread to a shared executor, then waits on them in order.
 * Progress comes from the first worker, and every unfinished worker is cancelled on interruption,
 * failure or cancellation. Static helpers clamp values to [0, max] for each sample type.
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
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The Void result carries nothing; the outcome shows through progress, cancellation and the error
 * dialog in done.
 */
public class DemosaicBilinearXtransWorker extends SwingWorker<Void, Void>
{
	/**
	 * Upper limits for unsigned 8-, 16- and 32-bit samples: 255, 65535 and 4294967295. Each is
	 * typed to match the maxVal parameter of clampToByte, clampToShort and clampToInt.
	 */
	static final short MAX_BYTE = (short)(Math.pow(2,  8)-1);
	static final int MAX_SHORT = (int)(Math.pow(2,  16)-1);
	static final long MAX_INT = (long)(Math.pow(2,  32)-1);

	/**
	 * Held until done, which sets it to null.
	 */
	private WritableRaster raster;
	private String pattern;
	private int width;
	/**
	 * Package-visible, like the data arrays and offsets below, so a worker given this object can
	 * read it. It holds the height after the odd-row trim in demosaic.
	 */
	int height;
	private int dataType;
	int channels;
	/**
	 * Number of array elements per raster row, three interleaved samples per pixel; for example,
	 * width 6000 gives 18000.
	 */
	int rowStride;
	/**
	 * On each successful run only the array matching the raster's data type is set, to its backing
	 * array; demosaic and done clear them again.
	 */
	byte byteData[];
	short shortData[];
	int intData[];
	float floatData[];
	double doubleData[];
	/**
	 * Element offsets, from a tile's first element, of 28 sample sites in a 6x6 tile. Offsets 01
	 * to 20 address channel index 1 and 21 to 28 channel index 2. All stay 0 when the pattern
	 * string matches none of the three known ones.
	 */
	int pixelOffset01 = 0;
	int pixelOffset02 = 0;
	int pixelOffset03 = 0;
	int pixelOffset04 = 0;
	int pixelOffset05 = 0;
	int pixelOffset06 = 0;
	int pixelOffset07 = 0;
	int pixelOffset08 = 0;
	int pixelOffset09 = 0;
	int pixelOffset10 = 0;
	int pixelOffset11 = 0;
	int pixelOffset12 = 0;
	int pixelOffset13 = 0;
	int pixelOffset14 = 0;
	int pixelOffset15 = 0;
	int pixelOffset16 = 0;
	int pixelOffset17 = 0;
	int pixelOffset18 = 0;
	int pixelOffset19 = 0;
	int pixelOffset20 = 0;
	int pixelOffset21 = 0;
	int pixelOffset22 = 0;
	int pixelOffset23 = 0;
	int pixelOffset24 = 0;
	int pixelOffset25 = 0;
	int pixelOffset26 = 0;
	int pixelOffset27 = 0;
	int pixelOffset28 = 0;

	/**
	 * Only stores the inputs; sizes, offsets and data arrays are derived when demosaic runs on the
	 * background thread.
	 */
	public DemosaicBilinearXtransWorker(WritableRaster raster, String pattern)
	{
		this.raster = raster;
		this.pattern = pattern;
	}

	/**
	 * Fills the shared fields, fans rows out to workers and blocks until all finish or the run is
	 * cancelled; returns null on every path.
	 */
	protected Void demosaic()
	{
		// Cancellation can come before the task starts, so this check returns before the raster is
		// read.
		if (isCancelled()) return null;

		setProgress(1);

		width = raster.getWidth();
		height = raster.getHeight();
		// An odd height is trimmed by one, e.g. 3001 becomes 3000, so the bottom row is left out
		// of the height used for chunking and kept in the shared field.
		if (height % 2 == 1) height--;

		channels = 3;  // R, G, B
		// The offsets below assume every row holds exactly width * 3 consecutive samples with no
		// padding between rows.
		rowStride = channels * width;

		// per-pattern offsets into the interleaved data of sample sites within a 6x6 tile
		if (pattern.equals("RBGGGGBRGGGGRBGG"))
		{
			// Each offset is column * channels + row * rowStride + channel index. Here
			// pixelOffset01 is tile column 4, row 5, channel index 1; with width 6000 that is 12 +
			// 90000 + 1 = 90013.
			pixelOffset01 = 4 * channels + 5 * rowStride + 1;
			pixelOffset02 = 5 * rowStride + 1;
			pixelOffset03 = 1 * channels + 5 * rowStride + 1;
			pixelOffset04 = 3 * channels + 5 * rowStride + 1;
			pixelOffset05 = 5 * channels + 1;
			pixelOffset06 = 2 * channels + 1;
			pixelOffset07 = 4 * channels + 1 * rowStride + 1;
			pixelOffset08 = 1 * rowStride + 1;
			pixelOffset09 = 1 * channels + 1 * rowStride + 1;
			pixelOffset10 = 3 * channels + 1 * rowStride + 1;
			pixelOffset11 = 4 * channels + 2 * rowStride + 1;
			pixelOffset12 = 2 * rowStride + 1;
			pixelOffset13 = 1 * channels + 2 * rowStride + 1;
			pixelOffset14 = 3 * channels + 2 * rowStride + 1;
			pixelOffset15 = 5 * channels + 3 * rowStride + 1;
			pixelOffset16 = 2 * channels + 3 * rowStride + 1;
			pixelOffset17 = 4 * channels + 4 * rowStride + 1;
			pixelOffset18 = 4 * rowStride + 1;
			pixelOffset19 = 1 * channels + 4 * rowStride + 1;
			pixelOffset20 = 3 * channels + 4 * rowStride + 1;
			pixelOffset21 = 5 * channels + 5 * rowStride + 2;
			pixelOffset22 = 1 * channels + 2;
			pixelOffset23 = 3 * channels + 2;
			pixelOffset24 = 5 * channels + 1 * rowStride + 2;
			pixelOffset25 = 2 * channels + 2 * rowStride + 2;
			pixelOffset26 = 4 * channels + 3 * rowStride + 2;
			pixelOffset27 = 3 * rowStride + 2;
			pixelOffset28 = 2 * channels + 4 * rowStride + 2;
		}
		else if (pattern.equals("GBRGGBGRBGGRGBRG"))
		{
			// Same split of 20 channel-1 and 8 channel-2 sites as the first pattern, at other tile
			// positions; pixelOffset01 here is element 1 of the tile's first pixel.
			pixelOffset01 = 1;
			pixelOffset02 = 2 * channels + 1;
			pixelOffset03 = 3 * channels + 1;
			pixelOffset04 = 5 * channels + 1;
			pixelOffset05 = 1 * channels + 1 * rowStride + 1;
			pixelOffset06 = 4 * channels + 1 * rowStride + 1;
			pixelOffset07 = 0 + 2 * rowStride + 1;
			pixelOffset08 = 2 * channels + 2 * rowStride + 1;
			pixelOffset09 = 3 * channels + 2 * rowStride + 1;
			pixelOffset10 = 5 * channels + 2 * rowStride + 1;
			pixelOffset11 = 0 + 3 * rowStride + 1;
			pixelOffset12 = 2 * channels + 3 * rowStride + 1;
			pixelOffset13 = 3 * channels + 3 * rowStride + 1;
			pixelOffset14 = 5 * channels + 3 * rowStride + 1;
			pixelOffset15 = 1 * channels + 4 * rowStride + 1;
			pixelOffset16 = 4 * channels + 4 * rowStride + 1;
			pixelOffset17 = 0 + 5 * rowStride + 1;
			pixelOffset18 = 2 * channels + 5 * rowStride + 1;
			pixelOffset19 = 3 * channels + 5 * rowStride + 1;
			pixelOffset20 = 5 * channels + 5 * rowStride + 1;
			pixelOffset21 = 1 * channels + 2;
			pixelOffset22 = 3 * channels + 1 * rowStride + 2;
			pixelOffset23 = 5 * channels + 1 * rowStride + 2;
			pixelOffset24 = 1 * channels + 2 * rowStride + 2;
			pixelOffset25 = 4 * channels + 3 * rowStride + 2;
			pixelOffset26 = 0 + 4 * rowStride + 2;
			pixelOffset27 = 2 * channels + 4 * rowStride + 2;
			pixelOffset28 = 4 * channels + 5 * rowStride + 2;
		}
		else if (pattern.equals("GGGGBRGGGGRBGGGG"))
		{
			// These are the first pattern's sites moved up one row with wrap-around: its row 5
			// sites land on row 4 and its row 0 sites on row 5.
			pixelOffset01 = 4 * channels + 4 * rowStride + 1;
			pixelOffset02 = 4 * rowStride + 1;
			pixelOffset03 = 1 * channels + 4 * rowStride + 1;
			pixelOffset04 = 3 * channels + 4 * rowStride + 1;
			pixelOffset05 = 5 * channels + 5 * rowStride + 1;
			pixelOffset06 = 2 * channels + 5 * rowStride + 1;
			pixelOffset07 = 4 * channels + 1;
			pixelOffset08 = 1;
			pixelOffset09 = 1 * channels + 1;
			pixelOffset10 = 3 * channels + 1;
			pixelOffset11 = 4 * channels + 1 * rowStride + 1;
			pixelOffset12 = 1 * rowStride + 1;
			pixelOffset13 = 1 * channels + 1 * rowStride + 1;
			pixelOffset14 = 3 * channels + 1 * rowStride + 1;
			pixelOffset15 = 5 * channels + 2 * rowStride + 1;
			pixelOffset16 = 2 * channels + 2 * rowStride + 1;
			pixelOffset17 = 4 * channels + 3 * rowStride + 1;
			pixelOffset18 = 3 * rowStride + 1;
			pixelOffset19 = 1 * channels + 3 * rowStride + 1;
			pixelOffset20 = 3 * channels + 3 * rowStride + 1;
			pixelOffset21 = 5 * channels + 4 * rowStride + 2;
			pixelOffset22 = 1 * channels + 5 * rowStride + 2;
			pixelOffset23 = 3 * channels + 5 * rowStride + 2;
			pixelOffset24 = 5 * channels + 2;
			pixelOffset25 = 2 * channels + 1 * rowStride + 2;
			pixelOffset26 = 4 * channels + 2 * rowStride + 2;
			pixelOffset27 = 2 * rowStride + 2;
			pixelOffset28 = 2 * channels + 3 * rowStride + 2;
		}

		// The data type decides which backing array is fetched and which worker class handles the
		// chunks.
		dataType = raster.getDataBuffer().getDataType();

		// One chunk per configured thread.
		int chunks = AstroPixelProcessor.threadCount;
		// chunk heights are rounded up to a multiple of 6 rows and overlap their neighbours by 6 rows
		int chunkSize = (height / chunks) + 1;
		// The +1 makes chunks * chunkSize exceed height, and rounding up to a multiple of 6 starts
		// every chunk on a tile boundary. Example: height 4000 and 8 threads give 4000 / 8 + 1 =
		// 501; 501 % 6 = 3 adds 3, so chunkSize is 504 and the chunks cover 4032 rows.
		if ((chunkSize % 6) != 0) chunkSize = chunkSize +
				(6-(chunkSize % 6));
		// Each range extends 6 rows past both ends of its chunk, so neighbouring ranges share 12
		// rows. With chunkSize 504, chunk 0 spans -6 to 510 and chunk 1 spans 498 to 1014. The
		// first lower bound is always negative and the last upper bound can pass height; nothing
		// here clips them.
		int chunkBounds[][] = new int[chunks][2];
		for (int chunk = 0; chunk < chunks; chunk++)
		{
			chunkBounds[chunk][0] = (chunk * chunkSize) - 6;
			chunkBounds[chunk][1] = (chunk +1) * chunkSize + 6;
		}

		if (dataType == DataBuffer.TYPE_BYTE)
		{
			// Assigned before any worker is submitted; submitting to an executor makes this write
			// visible to the thread that runs the worker.
			byteData = ((DataBufferByte)raster.
					getDataBuffer()).getData();
			ByteXTransDemosaicWorker byteHaXTransDemosaicWorker[] =
					new ByteXTransDemosaicWorker[chunks];
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				byteHaXTransDemosaicWorker[chunk] =
						new ByteXTransDemosaicWorker(this, chunkBounds[chunk][0],
								chunkBounds[chunk][1]);
				// Every chunk is queued before any wait, so the chunks can run in parallel on the
				// shared executor.
				AstroPixelProcessor.executorA.submit(byteHaXTransDemosaicWorker[chunk]);
			}
			// Waits in chunk order; a later chunk that finishes first is collected when its turn
			// comes.
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				while (!byteHaXTransDemosaicWorker[chunk].isDone())
				{
					try
					{
						// Polls every millisecond instead of blocking in get, so the progress of
						// chunk 0 can be forwarded while it runs.
						Thread.sleep(1);
					} catch (InterruptedException e)
					{
						// If this thread is interrupted, every worker still running is cancelled,
						// the references are dropped and the run ends without further progress
						// updates.
						if (byteHaXTransDemosaicWorker != null)
						{
							for (int i = 0; i < chunks; i++)
							{
								if (byteHaXTransDemosaicWorker[i] != null)
								{
									if (!byteHaXTransDemosaicWorker[i].isDone())
											byteHaXTransDemosaicWorker[i].cancel(true);
									byteHaXTransDemosaicWorker[i] = null;
								}
							}
							byteHaXTransDemosaicWorker = null;
						}
						return null;
					}
					// Only chunk 0 drives progress, mapped from 0-100 onto 35-95; a worker at 50
					// gives 65.
					if (chunk == 0) setProgress((int)(
							(double)byteHaXTransDemosaicWorker[chunk].getProgress() * 0.6) + 35);
				}
				try
				{
					// get rethrows a worker's failure as ExecutionException, which shows the error
					// dialog and cancels this task. A worker cancelled elsewhere raises
					// CancellationException and also cancels this task.
					byteHaXTransDemosaicWorker[chunk].get();
					byteHaXTransDemosaicWorker[chunk] = null;
				} catch (InterruptedException e)
				{
					cancel(true);
				} catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("ByteHaXTransDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				// Reached after a catch above cancelled this task or after an outside cancel;
				// workers not yet done are stopped before returning.
				if (isCancelled())
				{
					if (byteHaXTransDemosaicWorker != null)
					{
						for (int i = 0; i < chunks; i++)
						{
							if (byteHaXTransDemosaicWorker[i] != null)
							{
								if (!byteHaXTransDemosaicWorker[i].isDone())
										byteHaXTransDemosaicWorker[i].cancel(true);
								byteHaXTransDemosaicWorker[i] = null;
							}
						}
						byteHaXTransDemosaicWorker = null;
					}
					return null;
				}
			}
		}
		else if ((dataType == DataBuffer.TYPE_USHORT) |
				(dataType == DataBuffer.TYPE_SHORT))
		{
			// USHORT and SHORT both keep short[] storage, so one field and one worker type serve
			// both.
			if (dataType == DataBuffer.TYPE_USHORT)
			{
				shortData = ((DataBufferUShort)
						raster.getDataBuffer()).getData();
			}
			else if (dataType == DataBuffer.TYPE_SHORT)
			{
				shortData = ((DataBufferShort)
						raster.getDataBuffer()).getData();
			}
			// Same submit, poll, collect and cancel sequence as the byte branch, with the short
			// worker class.
			ShortXTransDemosaicWorker shortHaXTransDemosaicWorker[] =
					new ShortXTransDemosaicWorker[chunks];
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				shortHaXTransDemosaicWorker[chunk] =
						new ShortXTransDemosaicWorker(this, chunkBounds[chunk][0],
								chunkBounds[chunk][1]);
				AstroPixelProcessor.executorA.submit(shortHaXTransDemosaicWorker[chunk]);
			}
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				while (!shortHaXTransDemosaicWorker[chunk].isDone())
				{
					try
					{
						Thread.sleep(1);
					} catch (InterruptedException e)
					{
						if (shortHaXTransDemosaicWorker != null)
						{
							for (int i = 0; i < chunks; i++)
							{
								if (shortHaXTransDemosaicWorker[i] != null)
								{
									if (!shortHaXTransDemosaicWorker[i].isDone())
											shortHaXTransDemosaicWorker[i].cancel(true);
									shortHaXTransDemosaicWorker[i] = null;
								}
							}
							shortHaXTransDemosaicWorker = null;
						}
						return null;
					}
					if (chunk == 0) setProgress((int)(
							(double)shortHaXTransDemosaicWorker[chunk].getProgress() * 0.6) + 35);
				}
				try
				{
					shortHaXTransDemosaicWorker[chunk].get();
					shortHaXTransDemosaicWorker[chunk] = null;
				} catch (InterruptedException e)
				{
					cancel(true);
				} catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("ShortHaXTransDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				if (isCancelled())
				{
					if (shortHaXTransDemosaicWorker != null)
					{
						for (int i = 0; i < chunks; i++)
						{
							if (shortHaXTransDemosaicWorker[i] != null)
							{
								if (!shortHaXTransDemosaicWorker[i].isDone())
										shortHaXTransDemosaicWorker[i].cancel(true);
								shortHaXTransDemosaicWorker[i] = null;
							}
						}
						shortHaXTransDemosaicWorker = null;
					}
					return null;
				}
			}
		}
		else if (dataType == DataBuffer.TYPE_INT)
		{
			// Same sequence again for int samples.
			intData = ((DataBufferInt)raster.
					getDataBuffer()).getData();
			IntegerXTransDemosaicWorker integerHaXTransDemosaicWorker[] =
					new IntegerXTransDemosaicWorker[chunks];
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				integerHaXTransDemosaicWorker[chunk] =
						new IntegerXTransDemosaicWorker(this, chunkBounds[chunk][0],
								chunkBounds[chunk][1]);
				AstroPixelProcessor.executorA.submit(integerHaXTransDemosaicWorker[chunk]);
			}
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				while (!integerHaXTransDemosaicWorker[chunk].isDone())
				{
					try
					{
						Thread.sleep(1);
					} catch (InterruptedException e)
					{
						if (integerHaXTransDemosaicWorker != null)
						{
							for (int i = 0; i < chunks; i++)
							{
								if (integerHaXTransDemosaicWorker[i] != null)
								{
									if (!integerHaXTransDemosaicWorker[i].isDone())
											integerHaXTransDemosaicWorker[i].cancel(true);
									integerHaXTransDemosaicWorker[i] = null;
								}
							}
							integerHaXTransDemosaicWorker = null;
						}
						return null;
					}
					if (chunk == 0) setProgress((int)(
							(double)integerHaXTransDemosaicWorker[chunk].getProgress() * 0.6) + 35);
				}
				try
				{
					integerHaXTransDemosaicWorker[chunk].get();
					integerHaXTransDemosaicWorker[chunk] = null;
				} catch (InterruptedException e)
				{
					cancel(true);
				} catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("IntegerHaXTransDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				if (isCancelled())
				{
					if (integerHaXTransDemosaicWorker != null)
					{
						for (int i = 0; i < chunks; i++)
						{
							if (integerHaXTransDemosaicWorker[i] != null)
							{
								if (!integerHaXTransDemosaicWorker[i].isDone())
										integerHaXTransDemosaicWorker[i].cancel(true);
								integerHaXTransDemosaicWorker[i] = null;
							}
						}
						integerHaXTransDemosaicWorker = null;
					}
					return null;
				}
			}
		}
		else if (dataType == DataBuffer.TYPE_FLOAT)
		{
			// Same sequence for float samples.
			floatData = ((DataBufferFloat)raster.
					getDataBuffer()).getData();
			FloatXTransDemosaicWorker floatHaXTransDemosaicWorker[] =
					new FloatXTransDemosaicWorker[chunks];
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				floatHaXTransDemosaicWorker[chunk] =
						new FloatXTransDemosaicWorker(this, chunkBounds[chunk][0],
								chunkBounds[chunk][1]);
				AstroPixelProcessor.executorA.submit(floatHaXTransDemosaicWorker[chunk]);
			}
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				while (!floatHaXTransDemosaicWorker[chunk].isDone())
				{
					try
					{
						Thread.sleep(1);
					} catch (InterruptedException e)
					{
						if (floatHaXTransDemosaicWorker != null)
						{
							for (int i = 0; i < chunks; i++)
							{
								if (floatHaXTransDemosaicWorker[i] != null)
								{
									if (!floatHaXTransDemosaicWorker[i].isDone())
											floatHaXTransDemosaicWorker[i].cancel(true);
									floatHaXTransDemosaicWorker[i] = null;
								}
							}
							floatHaXTransDemosaicWorker = null;
						}
						return null;
					}
					if (chunk == 0) setProgress((int)(
							(double)floatHaXTransDemosaicWorker[chunk].getProgress() * 0.6) + 35);
				}
				try
				{
					floatHaXTransDemosaicWorker[chunk].get();
					floatHaXTransDemosaicWorker[chunk] = null;
				} catch (InterruptedException e)
				{
					cancel(true);
				} catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("FloatHaXTransDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				if (isCancelled())
				{
					if (floatHaXTransDemosaicWorker != null)
					{
						for (int i = 0; i < chunks; i++)
						{
							if (floatHaXTransDemosaicWorker[i] != null)
							{
								if (!floatHaXTransDemosaicWorker[i].isDone())
										floatHaXTransDemosaicWorker[i]. cancel(true);
								floatHaXTransDemosaicWorker[i] = null;
							}
						}
						floatHaXTransDemosaicWorker = null;
					}
					return null;
				}
			}
		}
		else if (dataType == DataBuffer.TYPE_DOUBLE)
		{
			// Same sequence for double samples.
			doubleData = ((DataBufferDouble)raster.
					getDataBuffer()).getData();
			DoubleXTransDemosaicWorker doubleHaXTransDemosaicWorker[] =
					new DoubleXTransDemosaicWorker[chunks];
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				doubleHaXTransDemosaicWorker[chunk] =
						new DoubleXTransDemosaicWorker(this, chunkBounds[chunk][0],
								chunkBounds[chunk][1]);
				AstroPixelProcessor.executorA.submit(doubleHaXTransDemosaicWorker[chunk]);
			}
			for (int chunk = 0; chunk < chunks; chunk++)
			{
				while (!doubleHaXTransDemosaicWorker[chunk].isDone())
				{
					try
					{
						Thread.sleep(1);
					} catch (InterruptedException e)
					{
						if (doubleHaXTransDemosaicWorker != null)
						{
							for (int i = 0; i < chunks; i++)
							{
								if (doubleHaXTransDemosaicWorker[i] != null)
								{
									if (!doubleHaXTransDemosaicWorker[i].isDone())
											doubleHaXTransDemosaicWorker[i].cancel(true);
									doubleHaXTransDemosaicWorker[i] = null;
								}
							}
							doubleHaXTransDemosaicWorker = null;
						}
						return null;
					}
					if (chunk == 0) setProgress((int)(
							(double)doubleHaXTransDemosaicWorker[chunk].getProgress() * 0.6) + 35);
				}
				try
				{
					doubleHaXTransDemosaicWorker[chunk].get();
					doubleHaXTransDemosaicWorker[chunk] = null;
				} catch (InterruptedException e)
				{
					cancel(true);
				} catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("DoubleHaXTransDemosaicWorker"));
					cancel(true);
				} catch (java.util.concurrent.CancellationException e)
				{
					cancel(true);
				}
				if (isCancelled())
				{
					if (doubleHaXTransDemosaicWorker != null)
					{
						for (int i = 0; i < chunks; i++)
						{
							if (doubleHaXTransDemosaicWorker[i] != null)
							{
								if (!doubleHaXTransDemosaicWorker[i].isDone())
										doubleHaXTransDemosaicWorker[i].cancel(true);
								doubleHaXTransDemosaicWorker[i] = null;
							}
						}
						doubleHaXTransDemosaicWorker = null;
					}
					return null;
				}
			}
		}
		else
		{
			// Any other data type has no worker class, so the task cancels itself and the check
			// below returns.
			cancel(true);
		}
		// A cancelled run returns before the arrays are cleared; done clears them instead.
		if (isCancelled()) return null;

		// Releases the sample array once every worker has been collected.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;

		if (isCancelled()) return null;

		// Progress reaches 100 only on a run where every chunk finished without cancellation.
		setProgress(100);
		return null;
	}

	/**
	 * Runs on the event dispatch thread after doInBackground ends. get shows any exception thrown
	 * by demosaic in the error dialog; interruption and cancellation are ignored here.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
		} catch (InterruptedException e)
		{
		} catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicBilinearXtrans"));
		}    catch (java.util.concurrent.CancellationException e)
		{
		}
		// Dropping the references lets the raster and sample arrays be collected even if this
		// worker object is still referenced.
		raster = null;
		pattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}

	/**
	 * Clamps to [0, maxVal] and then narrows. With MAX_BYTE, 300 becomes 255 and is stored as
	 * (byte) -1, the bit pattern 0xFF; -5 becomes 0. Values above 127 read back negative as Java
	 * bytes.
	 */
	static byte clampToByte(int val, short maxVal )
	{
		if (val > maxVal)  val = maxVal;
		if (val < 0 ) val = 0;
		return (byte) val;
	}

	/**
	 * Same rule for 16-bit samples: 70000 becomes 65535 and is stored as (short) -1.
	 */
	static short clampToShort(int val, int maxVal )
	{
		if (val > maxVal)  val = maxVal;
		if (val < 0 ) val = 0;
		return (short) val;
	}

	/**
	 * Takes a long so values above Integer.MAX_VALUE can be clamped to MAX_INT before narrowing;
	 * 4294967295 narrows to -1.
	 */
	static int clampToInt(long val, long maxVal )
	{
		if (val > maxVal)  val = maxVal;
		if (val < 0 ) val = 0;
		return (int)val;
	}

	/**
	 * The upper test compares in double. NaN fails both tests and is returned unchanged.
	 */
	static float clampToFloat(float val, double maxVal )
	{
		if (val > maxVal)  val = (float)maxVal;
		if (val < 0 ) val = 0;
		return val;
	}

	/**
	 * Same bounds as clampToFloat without narrowing; NaN also passes through.
	 */
	static double clampToDouble(double val, double maxVal )
	{
		if (val > maxVal)  val = maxVal;
		if (val < 0 ) val = 0;
		return val;
	}

	/**
	 * SwingWorker calls this on a background thread after execute; all the work happens in
	 * demosaic.
	 */
	@Override
	protected Void doInBackground()
	{
		return demosaic();
	}
}
