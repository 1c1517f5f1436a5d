/*
 * Splits work over a float value array into contiguous index ranges, one per configured thread,
 * and runs one sub-worker per range on a shared executor, picking the sub-worker type from the
 * method name. runWorkers waits for the sub-workers in order, polling every millisecond, mirrors
 * the first one's progress and cancels all unfinished sub-workers once this worker is cancelled.
 * clamp limits a value to the range 0 to maxValue and converts it to float. done reports failures
 * and releases the large arrays.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LocalNormalizationCorrectionWorker extends SwingWorker
{
	/**
	 * Package-visible fields, so sub-workers handed this instance can reach the data and its
	 * position.
	 */
	float[] values;
	int imageWidth;
	double[][][] regressionData;
	int frameIndex;
	int band;
	/**
	 * Compared by exact, case-sensitive match against five method names.
	 */
	private String method;
	/**
	 * Upper bound used by clamp.
	 */
	private double maxValue;

	public LocalNormalizationCorrectionWorker(float[] values, int imageWidth, double[][][] regressionData,
		int frameIndex, int band, String method, double maxValue)
	{
		this.values = values;
		this.imageWidth = imageWidth;
		this.regressionData = regressionData;
		this.frameIndex = frameIndex;
		this.band = band;
		this.method = method;
		this.maxValue = maxValue;
	}

	/**
	 * Always returns null; results are carried by side effects of the sub-workers, and progress
	 * runs from 1 to 100.
	 */
	protected Void runWorkers()
	{
		if (this.isCancelled())
		{
			return null;
		}
		setProgress(1);
		int threadCount = AstroPixelProcessor.threadCount;
		// Adding one rounds the segment size up: 10 values on 4 threads give size 3 and ranges
		// [0,3), [3,6), [6,9) and [9,10). Only the end of a range is clamped to the array length.
		int segment = values.length / threadCount + 1;
		int[][] segmentIntervals = new int[threadCount][2];
		for (int i = 0; i < threadCount; i++)
		{
			segmentIntervals[i][0] = i * segment;
			segmentIntervals[i][1] = i * segment + segment;
			if (segmentIntervals[i][1] > values.length)
			{
				segmentIntervals[i][1] = values.length;
			}
		}
		// A method name matching none of the five branches launches nothing and still reports
		// progress 100.
		if (this.method.equals("1st degree LNC"))
		{
			FirstDegreeWorker[] workers = new FirstDegreeWorker[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				workers[i] = new FirstDegreeWorker(this, segmentIntervals[i][0], segmentIntervals[i][1]);
				// All sub-workers are submitted before any is waited on, so they run concurrently.
				AstroPixelProcessor.executorC.submit(workers[i]);
			}
			for (int i = 0; i < threadCount; i++)
			{
				// Waits for sub-workers in index order, checking this worker's cancellation every
				// millisecond; an interrupted sleep is ignored.
				while (!workers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e1)
					{}
					if (this.isCancelled())
					{
						// Cancels every sub-worker still running and returns without setting
						// progress to 100.
						for (int j = 0; j < workers.length; j++)
						{
							if (workers[j] != null)
							{
								if (!workers[j].isDone())
								{
									workers[j].cancel(true);
								}
							}
							workers[j] = null;
						}
						workers = null;
						return null;
					}
					else
					{
						if (i == 0)
						{
							// Only the first sub-worker's progress is mirrored, scaled into 1 to
							// 99: 50 gives 1 + 49 = 50, and 100 gives 99, leaving 100 to the end
							// of runWorkers.
							setProgress(1 + (int)(0.98 * workers[i].getProgress()));
						}
					}
				}
				try
				{
					// get surfaces a sub-worker failure. Any failure cancels this worker, so the
					// polling loop then cancels sub-workers still running and the final check
					// skips progress 100.
					workers[i].get();
					workers[i] = null;
				}
				catch (InterruptedException e)
				{
					this.cancel(true);
				}
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("FirstDegreeWorker"));
					this.cancel(true);
				}
				catch (CancellationException e)
				{
					this.cancel(true);
				}
			}
			workers = null;
		}
		else if (this.method.equals("2nd degree LNC"))
		{
			// Same launch, polling, progress and failure pattern as the first-degree branch.
			SecondDegreeWorker[] workers = new SecondDegreeWorker[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				workers[i] = new SecondDegreeWorker(this, segmentIntervals[i][0], segmentIntervals[i][1]);
				AstroPixelProcessor.executorC.submit(workers[i]);
			}
			for (int i = 0; i < threadCount; i++)
			{
				while (!workers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e1)
					{}
					if (this.isCancelled())
					{
						for (int j = 0; j < workers.length; j++)
						{
							if (workers[j] != null)
							{
								if (!workers[j].isDone())
								{
									workers[j].cancel(true);
								}
							}
							workers[j] = null;
						}
						workers = null;
						return null;
					}
					else
					{
						if (i == 0)
						{
							setProgress(1 + (int)(0.98 * workers[i].getProgress()));
						}
					}
				}
				try
				{
					workers[i].get();
					workers[i] = null;
				}
				catch (InterruptedException e)
				{
					this.cancel(true);
				}
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("SecondDegreeWorker"));
					this.cancel(true);
				}
				catch (CancellationException e)
				{
					this.cancel(true);
				}
			}
			workers = null;
		}
		else if (this.method.equals("4th degree LNC"))
		{
			// Same pattern again.
			FourthDegreeWorker[] workers = new FourthDegreeWorker[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				workers[i] = new FourthDegreeWorker(this, segmentIntervals[i][0], segmentIntervals[i][1]);
				AstroPixelProcessor.executorC.submit(workers[i]);
			}
			for (int i = 0; i < threadCount; i++)
			{
				while (!workers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e1)
					{}
					if (this.isCancelled())
					{
						for (int j = 0; j < workers.length; j++)
						{
							if (workers[j] != null)
							{
								if (!workers[j].isDone())
								{
									workers[j].cancel(true);
								}
							}
							workers[j] = null;
						}
						workers = null;
						return null;
					}
					else
					{
						if (i == 0)
						{
							setProgress(1 + (int)(0.98 * workers[i].getProgress()));
						}
					}
				}
				try
				{
					workers[i].get();
					workers[i] = null;
				}
				catch (InterruptedException e)
				{
					this.cancel(true);
				}
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("FourthDegreeWorker"));
					this.cancel(true);
				}
				catch (CancellationException e)
				{
					this.cancel(true);
				}
			}
			workers = null;
		}
		else if (this.method.equals("6th degree LNC"))
		{
			// Same pattern again.
			SixthDegreeWorker[] workers = new SixthDegreeWorker[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				workers[i] = new SixthDegreeWorker(this, segmentIntervals[i][0], segmentIntervals[i][1]);
				AstroPixelProcessor.executorC.submit(workers[i]);
			}
			for (int i = 0; i < threadCount; i++)
			{
				while (!workers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e1)
					{}
					if (this.isCancelled())
					{
						for (int j = 0; j < workers.length; j++)
						{
							if (workers[j] != null)
							{
								if (!workers[j].isDone())
								{
									workers[j].cancel(true);
								}
							}
							workers[j] = null;
						}
						workers = null;
						return null;
					}
					else
					{
						if (i == 0)
						{
							setProgress(1 + (int)(0.98 * workers[i].getProgress()));
						}
					}
				}
				try
				{
					workers[i].get();
					workers[i] = null;
				}
				catch (InterruptedException e)
				{
					this.cancel(true);
				}
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("SixthDegreeWorker"));
					this.cancel(true);
				}
				catch (CancellationException e)
				{
					this.cancel(true);
				}
			}
			workers = null;
		}
		else if (this.method.equals("8th degree LNC"))
		{
			// Same pattern again.
			EighthDegreeWorker[] workers = new EighthDegreeWorker[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				workers[i] = new EighthDegreeWorker(this, segmentIntervals[i][0], segmentIntervals[i][1]);
				AstroPixelProcessor.executorC.submit(workers[i]);
			}
			for (int i = 0; i < threadCount; i++)
			{
				while (!workers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e1)
					{}
					if (this.isCancelled())
					{
						for (int j = 0; j < workers.length; j++)
						{
							if (workers[j] != null)
							{
								if (!workers[j].isDone())
								{
									workers[j].cancel(true);
								}
							}
							workers[j] = null;
						}
						workers = null;
						return null;
					}
					else
					{
						if (i == 0)
						{
							setProgress(1 + (int)(0.98 * workers[i].getProgress()));
						}
					}
				}
				try
				{
					workers[i].get();
					workers[i] = null;
				}
				catch (InterruptedException e)
				{
					this.cancel(true);
				}
				catch (ExecutionException e)
				{
					WorkerErrorDialog.showWorkerError(e, new String("EighthDegreeWorker"));
					this.cancel(true);
				}
				catch (CancellationException e)
				{
					this.cancel(true);
				}
			}
			workers = null;
		}
		segmentIntervals = null;
		// A failed or cancelled sub-worker leaves this worker cancelled, so progress never reaches
		// 100 in that case.
		if (this.isCancelled())
		{
			return null;
		}
		setProgress(100);
		return null;
	}

	/**
	 * With maxValue 1.0, an input of 1.3 gives 1.0 and -0.2 gives 0. NaN fails both comparisons
	 * and comes back as NaN.
	 */
	final float clamp(double a)
	{
		if (a > maxValue)
		{
			a = maxValue;
		}
		else if (a < 0)
		{
			a = 0;
		}
		return (float)(a);
	}

	@Override
	public void done()
	{
		try
		{
			// get rethrows an exception from runWorkers as an ExecutionException, which is
			// reported; interruption and cancellation are ignored.
			this.get();
		}
		catch (InterruptedException e)
		{}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e,
				new String("LocalNormalizationCorrectionBandAdjusterWorker"));
		}
		catch (CancellationException e)
		{}
		// Releases the large arrays and the method name after completion.
		this.values = null;
		this.regressionData = null;
		this.method = null;
	}

	@Override
	protected Object doInBackground()
	{
		return runWorkers();
	}
}
