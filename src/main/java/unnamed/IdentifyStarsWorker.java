/*
 * Estimates the typical star size and brightness threshold of one image and counts its star
 * candidates, as a background Swing task whose doInBackground runs identifyStars. The rows between
 * the edge margins are split into bands, and each pass submits one task per band to a shared
 * executor, then waits for all of them before reading any result. Band tasks are handed this
 * worker; after each pass the method reads the hits counter and the histograms that countSize and
 * countLevel fill. The results are written to the StarAnalyzer context (sigma, defaultRadius,
 * boxHalf, undersampled, starCount and others), and the static StarAnalyzer.cellIds array is
 * zeroed before every pass.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

public class IdentifyStarsWorker extends SwingWorker<Boolean, Void>
{
	/**
	 * Counter shared by the concurrent band tasks of a pass; it is reset to zero before each pass
	 * and read only after all bands of that pass have finished.
	 */
	AtomicInteger hits;
	/**
	 * Bin i counts candidates of size i, for i from 0 to 2000. A fresh zeroed array replaces it
	 * before each candidate scan, and each bin becomes a width of sqrt(i) when the median is
	 * taken.
	 */
	private int[] sizeHistogram;
	/**
	 * Bin i counts candidates at level i, for i from 0 to 29999. It is filled by the histogram
	 * pass, walked from the top to choose the flux threshold, and then released.
	 */
	int[] levelHistogram;
	final StarAnalyzer context;
	
	public IdentifyStarsWorker(StarAnalyzer analyzerContext)
	{
		sizeHistogram = new int[2001];
		levelHistogram = new int[30000];
		context = analyzerContext;
	}
	
	/**
	 * Runs up to five parallel passes in a fixed order: two candidate scans, an optional rescan
	 * for undersampled monochrome data, a level histogram pass and a flux threshold pass. Returns
	 * null as soon as cancellation is seen, false when five or fewer sizes survive a cutoff or
	 * fewer than 6 stars remain, and true otherwise.
	 */
	protected Boolean identifyStars()
	{
		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates...");
		
		int threadCount = AstroPixelProcessor.threadCount;
		int noMarginHeight = context.height - context.edgeMargin - context.edgeMargin;
		// Rows are dealt out evenly, and the first remain bands take one extra row. For example,
		// height 1000, margin 20 and 7 threads give 960 rows, div 137 and remain 1, so the bands
		// are [20,158), [158,295) and so on, ending at 980.
		int div = noMarginHeight / threadCount;
		int remain = noMarginHeight % threadCount;
		
		// split the rows between the margins into one band per thread
		int[][] indexes = new int[threadCount][2];
		int validThreads = 1;
		for (int i = 0; i < threadCount; ++i)
		{
			if (i == 0)
			{
				indexes[i][0] = context.edgeMargin;
			}
			else
			{
				indexes[i][0] = indexes[i - 1][1];
			}
			if (remain > 0)
			{
				indexes[i][1] = indexes[i][0] + div + 1;
				--remain;
			}
			else
			{
				indexes[i][1] = indexes[i][0] + div;
			}
			// With fewer rows than threads the split reaches the bottom early, and the remaining
			// bands are never started. For example, 10 rows over 16 threads give ten one-row bands
			// and validThreads 10.
			if (indexes[i][1] == context.height - context.edgeMargin)
			{
				validThreads = i + 1;
				break;
			}
		}
		
		hits = new AtomicInteger(0);
		
		int sigma = -1;
		
		sizeHistogram = new int[2001];
		
		// Every pass starts from an all-zero cellIds array over the whole image.
		for (int i = 0; i < context.pixelCount; ++i)
		{
			StarAnalyzer.cellIds[i] = 0;
		}
		CandidateScanWorker[] candidateScanWorkers = new CandidateScanWorker[threadCount];
		for (int i = 0; i < validThreads; ++i)
		{
			candidateScanWorkers[i] = new CandidateScanWorker(this, indexes[i][0], indexes[i][1], false);
			AstroPixelProcessor.executorA.submit(candidateScanWorkers[i]);
		}
		// Waits for the bands in submission order, polling each one every millisecond so that a
		// cancel of this worker is noticed during a pass. On cancel, every band still running is
		// cancelled with interruption and null is returned.
		for (int i = 0; i < validThreads; ++i)
		{
			while (true)
			{
				if (!candidateScanWorkers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ie)
					{
						
					}
					if (isCancelled())
					{
						if (candidateScanWorkers != null)
						{
							for (int j = 0; j < candidateScanWorkers.length; ++j)
							{
								if (candidateScanWorkers[j] != null)
								{
									if (!candidateScanWorkers[j].isDone())
									{
										candidateScanWorkers[j].cancel(true);
									}
									candidateScanWorkers[j] = null;
								}
							}
							candidateScanWorkers = null;
						}
						return null;
					}
				}
				else
				{
					break;
				}
			}
			try
			{
				// get rethrows a band's failure as an ExecutionException. That shows the error
				// dialog and cancels this worker, so the isCancelled check below abandons the
				// pass.
				candidateScanWorkers[i].get();
				candidateScanWorkers[i] = null;
			}
			catch (InterruptedException ie)
			{
				cancel(true);
			}
			catch (ExecutionException ee)
			{
				WorkerErrorDialog.showWorkerError(ee, "IdentifyStarsWorkerStepOneWorker");
				cancel(true);
			}
			catch (CancellationException ce)
			{
				cancel(true);
			}
			if (isCancelled())
			{
				if (candidateScanWorkers != null)
				{
					for (int j = 0; j < candidateScanWorkers.length; ++j)
					{
						if (candidateScanWorkers[j] != null)
						{
							if (!candidateScanWorkers[j].isDone())
							{
								candidateScanWorkers[j].cancel(true);
							}
							candidateScanWorkers[j] = null;
						}
					}
					candidateScanWorkers = null;
				}
				return null;
			}
		}
		candidateScanWorkers = null;
		
		// This count from the first scan drives defaultRadius and the cutoff formulas of the
		// refinement that follows.
		int candCount = hits.get();
		
		int starTest = 10;
		if (context.isColor)
		{
			starTest = 10;
		}
		
		int arrSize = 0;
		// Bins below starTest count as too small to be stars and are left out of the first median.
		for (int i = starTest; i < sizeHistogram.length; ++i)
		{
			arrSize += sizeHistogram[i];
		}
		double[] sizes = new double[arrSize];

		int x = 0;
		for (int i = starTest; i < sizeHistogram.length; ++i)
		{
			for (int j = 0; j < sizeHistogram[i]; ++j)
			{
				// A bin becomes a width of sqrt(i); widths under 8 shrink by a quarter of their
				// distance to 8, with a floor of 2, and widths above 30 are clamped. For example,
				// bin 16 gives 4 - 1 = 3, bin 25 gives 4.25, bin 4 gives 0.5 and becomes 2, and
				// bin 1000 gives 31.6 and becomes 30.
				sizes[x] = Math.sqrt(i);
				if (sizes[x] < 8)
				{
					sizes[x] = sizes[x] - ((8 - sizes[x]) / 4);
					if (sizes[x] < 2)
					{
						sizes[x] = 2;
					}
				}
				else if (sizes[x] > 30)
				{
					sizes[x] = 30;
				}
				x++;
			}
		}
	
		context.sigma = (float) StatisticsUtils.median(sizes);
		
		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates: initial FWHM estimate: " + AstroPixelProcessor.fwhmFormat.format(context.sigma) + 
				" pixels");
		
		// Kept as the reference for the first shrink ratio of the refinement loop.
		float originalSigma = context.sigma;
				
		sizeHistogram = new int[2001];
		for (int i = 0; i < context.pixelCount; ++i)
		{
			StarAnalyzer.cellIds[i] = 0;
		}
		hits.set(0);
		
		// Set before the second scan from the first scan's count and capped at 6. For example, 100
		// candidates give 2, and 1000 give 6.62, which becomes 6.
		context.defaultRadius = 1 + (float) Math.pow(candCount / 100.0, 0.75);
		if (context.defaultRadius > 6.0)
		{
			context.defaultRadius = 6.0f;
		}

		candidateScanWorkers = new CandidateScanWorker[threadCount];
		for (int i = 0; i < validThreads; ++i)
		{
			candidateScanWorkers[i] = new CandidateScanWorker(this, indexes[i][0], indexes[i][1], false);
			AstroPixelProcessor.executorA.submit(candidateScanWorkers[i]);
		}
		for (int i = 0; i < validThreads; ++i)
		{
			while (true)
			{
				if (!candidateScanWorkers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ie)
					{
						
					}
					if (isCancelled())
					{
						if (candidateScanWorkers != null)
						{
							for (int j = 0; j < candidateScanWorkers.length; ++j)
							{
								if (candidateScanWorkers[j] != null)
								{
									if (!candidateScanWorkers[j].isDone())
									{
										candidateScanWorkers[j].cancel(true);
									}
									candidateScanWorkers[j] = null;
								}
							}
							candidateScanWorkers = null;
						}
						return null;
					}
				}
				else
				{
					break;
				}
			}
			try
			{
				candidateScanWorkers[i].get();
				candidateScanWorkers[i] = null;
			}
			catch (InterruptedException ie)
			{
				cancel(true);
			}
			catch (ExecutionException ee)
			{
				WorkerErrorDialog.showWorkerError(ee, "IdentifyStarsWorkerStepOneWorker");
				cancel(true);
			}
			catch (CancellationException ce)
			{
				cancel(true);
			}
			if (isCancelled())
			{
				if (candidateScanWorkers != null)
				{
					for (int j = 0; j < candidateScanWorkers.length; ++j)
					{
						if (candidateScanWorkers[j] != null)
						{
							if (!candidateScanWorkers[j].isDone())
							{
								candidateScanWorkers[j].cancel(true);
							}
							candidateScanWorkers[j] = null;
						}
					}
					candidateScanWorkers = null;
				}
				return null;
			}
		}
		candidateScanWorkers = null;
		int sizeCutoff;

		// The cutoff is the squared width that is a fixed fraction below sigma. Above 400
		// candidates it is (0.75 sigma)^2, so sigma 4 gives 9. Below 100 it is (sigma/2)^2, so
		// sigma 4 gives 4. In between, the divisor rises from 2 to 4, so 250 candidates give sigma
		// - sigma/3, and sigma 4 gives 7.
		if (candCount > 400)
		{
			sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / 4), 2.0));
		}
		else if (candCount < 100)
		{
			sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / 2), 2.0));
		}
		else
		{
			sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / (2 + (((double)candCount - 100.0) / 300.0 * 2.0))), 2.0));
		}
		
		// From here candCount holds the second scan's count, while the sizeCutoff above was chosen
		// from the first scan's count.
		candCount = hits.get();
		
		// The cutoff never drops below 10 for colour data or 4 for monochrome data.
		if (context.isColor)
		{
			if (sizeCutoff < 10)
			{
				sizeCutoff = 10;
			}
		}
		else
		{
			if (sizeCutoff < 4)
			{
				sizeCutoff = 4;
			}
		}

		arrSize = 0;
		for (int i = sizeCutoff; i < sizeHistogram.length; ++i)
		{
			arrSize += sizeHistogram[i];
		}
		sizes = new double[arrSize];

		x = 0;
		for (int i = sizeCutoff; i < sizeHistogram.length; ++i)
		{
			for (int j = 0; j < sizeHistogram[i]; ++j)
			{
				sizes[x] = Math.sqrt(i);
				if (sizes[x] < 8)
				{
					sizes[x] = sizes[x] - ((8 - sizes[x]) / 4);
					if (sizes[x] < 2)
					{
						sizes[x] = 2;
					}
				}
				else if (sizes[x] > 30)
				{
					sizes[x] = 30;
				}
				x++;
			}
		}

		// Five or fewer sizes at or above the cutoff end the search with false before any median
		// is taken.
		if (sizes.length <= 5)
		{
			return false;
		}
		context.sigma = (float) StatisticsUtils.median(sizes);
		
		if (candCount > 400)
		{
			sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / 4), 2.0));
		}
		else if (candCount < 100)
		{
			sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / 2), 2.0));
		}
		else
		{
			sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / (2 + (((double)candCount - 100.0) / 300.0 * 2.0))), 2.0));
		}
		
		if (context.isColor)
		{
			if (sizeCutoff < 10)
			{
				sizeCutoff = 10;
			}
		}
		else
		{
			if (sizeCutoff < 4)
			{
				sizeCutoff = 4;
			}
		}
		
		// Up to two extra rounds take the median of the same histogram again with the latest
		// cutoff. They stop once sigma shrinks by less than 0.5 percent from the previous value.
		// For example, a drop from 4.0 to 3.9 is a ratio of 0.975 and triggers another round.
		double ratio = context.sigma / originalSigma;
		float originalSigma2 = context.sigma;
		int extraCycle = 0;
		while (ratio < 0.995 && extraCycle < 2)
		{
			extraCycle++;

			arrSize = 0;
			for (int i = sizeCutoff; i < sizeHistogram.length; ++i)
			{
				arrSize += sizeHistogram[i];
			}
			sizes = new double[arrSize];

			x = 0;
			for (int i = sizeCutoff; i < sizeHistogram.length; ++i)
			{
				for (int j = 0; j < sizeHistogram[i]; ++j)
				{
					sizes[x] = Math.sqrt(i);
					if (sizes[x] < 8)
					{
						sizes[x] = sizes[x] - ((8 - sizes[x]) / 4);
						if (sizes[x] < 2)
						{
							sizes[x] = 2;
						}
					}
					else if (sizes[x] > 30)
					{
						sizes[x] = 30;
					}
					x++;
				}
			}
			
			if (sizes.length <= 5)
			{
				return false;
			}
			context.sigma = (float) StatisticsUtils.median(sizes);
			if (candCount > 400)
			{
				sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / 4), 2.0));
			}
			else if (candCount < 100)
			{
				sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / 2), 2.0));
			}
			else
			{
				sizeCutoff = (int) Math.floor(Math.pow(context.sigma - (context.sigma / (2 + (((double)candCount - 100.0) / 300.0 * 2.0))), 2.0));
			}
			if (context.isColor)
			{
				if (sizeCutoff < 10)
				{
					sizeCutoff = 10;
				}
			}
			else
			{
				if (sizeCutoff < 4)
				{
					sizeCutoff = 4;
				}
			}
			
			ratio = context.sigma / originalSigma2;
			originalSigma2 = context.sigma;
		}

		
		// Only monochrome data is rescanned when the estimated stars are narrow (sigma under 3.5)
		// or the cutoff is under 8.
		if (!context.isColor)
		{
			if ((context.sigma < 3.5) || (sizeCutoff < 8))
			{
				ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates: possibly undersampled stars detected...");

				sizeHistogram = new int[2001];
				for (int i = 0; i < context.pixelCount; ++i)
				{
					StarAnalyzer.cellIds[i] = 0;
				}
				hits.set(0);
				
				context.defaultRadius = 1 + (float) Math.pow(candCount / 100.0, 0.75);
				if (context.defaultRadius > 6.0)
				{
					context.defaultRadius = 6.0f;
				}

				candidateScanWorkers = new CandidateScanWorker[threadCount];
				for (int i = 0; i < validThreads; ++i)
				{
					// The last argument, true, distinguishes this rescan from the two earlier
					// scans, which pass false.
					candidateScanWorkers[i] = new CandidateScanWorker(this, indexes[i][0], indexes[i][1], true);
					AstroPixelProcessor.executorA.submit(candidateScanWorkers[i]);
				}
				for (int i = 0; i < validThreads; ++i)
				{
					while (true)
					{
						if (!candidateScanWorkers[i].isDone())
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException ie)
							{
								
							}
							if (isCancelled())
							{
								if (candidateScanWorkers != null)
								{
									for (int j = 0; j < candidateScanWorkers.length; ++j)
									{
										if (candidateScanWorkers[j] != null)
										{
											if (!candidateScanWorkers[j].isDone())
											{
												candidateScanWorkers[j].cancel(true);
											}
											candidateScanWorkers[j] = null;
										}
									}
									candidateScanWorkers = null;
								}
								return null;
							}
						}
						else
						{
							break;
						}
					}
					try
					{
						candidateScanWorkers[i].get();
						candidateScanWorkers[i] = null;
					}
					catch (InterruptedException ie)
					{
						cancel(true);
					}
					catch (ExecutionException ee)
					{
						WorkerErrorDialog.showWorkerError(ee, "IdentifyStarsWorkerStepOneWorker");
						cancel(true);
					}
					catch (CancellationException ce)
					{
						cancel(true);
					}
					if (isCancelled())
					{
						if (candidateScanWorkers != null)
						{
							for (int j = 0; j < candidateScanWorkers.length; ++j)
							{
								if (candidateScanWorkers[j] != null)
								{
									if (!candidateScanWorkers[j].isDone())
									{
										candidateScanWorkers[j].cancel(true);
									}
									candidateScanWorkers[j] = null;
								}
							}
							candidateScanWorkers = null;
						}
						return null;
					}
				}
				candidateScanWorkers = null;
				
				candCount = hits.get();
				
				// The rescan keeps every bin from 3 upward, so much smaller candidates enter the
				// median.
				starTest = 3;
				arrSize = 0;
				for (int i = starTest; i < sizeHistogram.length; ++i)
				{
					arrSize += sizeHistogram[i];
				}
				sizes = new double[arrSize];

				x = 0;
				for (int i = 3; i < sizeHistogram.length; ++i)
				{
					for (int j = 0; j < sizeHistogram[i]; ++j)
					{
						sizes[x] = Math.sqrt(i);
						if (sizes[x] < 8)
						{
							sizes[x] = sizes[x] - ((8 - sizes[x]) / 4);
							if (sizes[x] < 2)
							{
								sizes[x] = 2;
							}
						}
						else if (sizes[x] > 30)
						{
							sizes[x] = 30;
						}
						x++;
					}
				}
	
				if (sizes.length <= 5)
				{
					return false;
				}

				context.sigma = (float) StatisticsUtils.median(sizes);
				// This flag fixes boxHalf at 3 below.
				context.undersampled = true;
			}
		}
		// No size counting may happen after this point, because countSize would find a null array.
		sizeHistogram = null;
		
		if (context.isColor)
		{
			if (context.boxHalf < 10)
			{
				context.boxHalf = 10;
			}
		}
		else
		{
			if (context.boxHalf < 4)
			{
				context.boxHalf = 4;
			}
		}
		
		// The box half-size starts at 10 for colour data and 4 for monochrome data, and grows with
		// sigma above 5 or 3 respectively, at a rate set by the candidate count.
		if (!context.undersampled)
		{
			if (context.isColor)
			{
				context.boxHalf = 10;
		
				if (candCount > 400)
				{
					if (context.sigma >= 5.0)
					{
						// Above 400 candidates the box grows by 2 per unit of sigma. For example,
						// colour data with sigma 7 gives 14.
						context.boxHalf = (int) Math.floor(10.0 + (context.sigma - 5.0) * 2.0);
					}
				}
				else if (candCount < 12)
				{
					if (context.sigma >= 5.0)
					{
						context.boxHalf = (int) Math.floor(10.0);
					}
				}
				else
				{
					// The growth rate b ramps linearly from 0 at 12 candidates to 1 at 400. For
					// example, 206 candidates give b 0.5, so colour data with sigma 7 gives 11.
					double b = 0.0 + ((((double)candCount - 12.0) / 388.0) * 1.0);
					if (context.sigma >= 5.0)
					{
						context.boxHalf = (int) Math.floor(10.0 + (context.sigma - 5.0) * b);
					}
				}
			}
			else
			{
				context.boxHalf = 4;
				
				if (candCount > 400)
				{
					if (context.sigma >= 3.0)
					{
						// For example, monochrome data with more than 400 candidates and sigma 5
						// gives 4 + 2 * 2 = 8.
						context.boxHalf = (int) Math.floor(4.0 + (context.sigma - 3.0) * 2.0);
					}
				}
				else if (candCount < 12)
				{
					if (context.sigma >= 3.0)
					{
						context.boxHalf = (int) Math.floor(4.0);
					}
				}
				else
				{
					double b = 0.0 + ((((double)candCount - 12.0) / 388.0) * 1.0);
					if (context.sigma >= 3.0)
					{
						context.boxHalf = (int) Math.floor(4.0 + (context.sigma - 3.0) * b);
					}
				}
			}
		}
		else
		{
			context.boxHalf = 3;
		}

		for (int i = 0; i < context.pixelCount; ++i)
		{
			StarAnalyzer.cellIds[i] = 0;
		}
		hits.set(0);
		// The level histogram pass runs with the box size settled above and fills levelHistogram.
		HistogramWorker[] histogramWorkers = new HistogramWorker[threadCount];
		for (int i = 0; i < validThreads; ++i)
		{
			histogramWorkers[i] = new HistogramWorker(this, indexes[i][0], indexes[i][1]);
			AstroPixelProcessor.executorA.submit(histogramWorkers[i]);
		}
		for (int i = 0; i < validThreads; ++i)
		{
			while (true)
			{
				if (!histogramWorkers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ie)
					{
						
					}
					if (isCancelled())
					{
						if (histogramWorkers != null)
						{
							for (int j = 0; j < histogramWorkers.length; ++j)
							{
								if (histogramWorkers[j] != null)
								{
									if (!histogramWorkers[j].isDone())
									{
										histogramWorkers[j].cancel(true);
									}
									histogramWorkers[j] = null;
								}
							}
							histogramWorkers = null;
						}
						return null;
					}
				}
				else
				{
					break;
				}
			}
			try
			{
				histogramWorkers[i].get();
				histogramWorkers[i] = null;
			}
			catch (InterruptedException ie)
			{
				cancel(true);
			}
			catch (ExecutionException ee)
			{
				WorkerErrorDialog.showWorkerError(ee, "IdentifyStarsWorkerStepTwoWorker");
				cancel(true);
			}
			catch (CancellationException ce)
			{
				cancel(true);
			}
			if (isCancelled())
			{
				if (histogramWorkers != null)
				{
					for (int j = 0; j < histogramWorkers.length; ++j)
					{
						if (histogramWorkers[j] != null)
						{
							if (!histogramWorkers[j].isDone())
							{
								histogramWorkers[j].cancel(true);
							}
							histogramWorkers[j] = null;
						}
					}
					histogramWorkers = null;
				}
				return null;
			}
		}
		histogramWorkers = null;
		
		
		candCount = hits.get();

		// walk the level histogram down from the top until more than maxStarCount entries are covered
		int sum = 0;
		// The walk sums bins from the top level downward until the total exceeds maxStars, and
		// factor becomes that bin's index divided by 10. For example, crossing at bin 85 gives
		// factor 8.5. If the total never exceeds maxStars above bin 10, factor stays 1.
		int start = levelHistogram.length;
		float factor = 1.0f;
		for (int i = start - 1; i >= (10 * factor); --i)
		{
			sum += levelHistogram[i];

			if (sum > context.maxStars)
			{
				factor = (float) i / 10.0f;
				break;
			}
		}
		levelHistogram = null;
		
		// The threshold handed to each flux threshold band is factor times the context's
		// peakScale.
		float adjustedPeak = factor * context.peakScale;
		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates: target noise level is at kappa " + AstroPixelProcessor.kappaFormat.format(factor) + System.lineSeparator() +
				"3) ANALYSE STARS: " + context.label + ": identifying star candidates: target luminosity of stars is " +
				ScientificFormat.formatFixedWidth(adjustedPeak, 10));

		for (int i = 0; i < context.pixelCount; ++i)
		{
			StarAnalyzer.cellIds[i] = 0;
		}
		hits.set(0);
		FluxThresholdWorker[] fluxThresholdWorkers = new FluxThresholdWorker[threadCount];
		for (int i = 0; i < validThreads; ++i)
		{
			fluxThresholdWorkers[i] = new FluxThresholdWorker(this, indexes[i][0], indexes[i][1], adjustedPeak);
			AstroPixelProcessor.executorA.submit(fluxThresholdWorkers[i]);
		}
		for (int i = 0; i < validThreads; ++i)
		{
			while (true)
			{
				if (!fluxThresholdWorkers[i].isDone())
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException ie)
					{
						
					}
					if (isCancelled())
					{
						if (fluxThresholdWorkers != null)
						{
							for (int j = 0; j < fluxThresholdWorkers.length; ++j)
							{
								if (fluxThresholdWorkers[j] != null)
								{
									if (!fluxThresholdWorkers[j].isDone())
									{
										fluxThresholdWorkers[j].cancel(true);
									}
									fluxThresholdWorkers[j] = null;
								}
							}
							fluxThresholdWorkers = null;
						}
						return null;
					}
				}
				else
				{
					break;
				}
			}
			try
			{
				fluxThresholdWorkers[i].get();
				fluxThresholdWorkers[i] = null;
			}
			catch (InterruptedException ie)
			{
				cancel(true);
			}
			catch (ExecutionException ee)
			{
				WorkerErrorDialog.showWorkerError(ee, "IdentifyStarsWorkerStepThreeWorker");
				cancel(true);
			}
			catch (CancellationException ce)
			{
				cancel(true);
			}
			if (isCancelled())
			{
				if (fluxThresholdWorkers != null)
				{
					for (int j = 0; j < fluxThresholdWorkers.length; ++j)
					{
						if (fluxThresholdWorkers[j] != null)
						{
							if (!fluxThresholdWorkers[j].isDone())
							{
								fluxThresholdWorkers[j].cancel(true);
							}
							fluxThresholdWorkers[j] = null;
						}
					}
					fluxThresholdWorkers = null;
				}
				return null;
			}
		}
		fluxThresholdWorkers = null;
		// The flux threshold pass's count becomes the final star count.
		context.starCount = hits.get();
		
		// sampleMode equals boxHalf, raised to at least 2.
		context.sampleMode = (int) Math.floor((float) context.boxHalf);
		if (context.sampleMode < 2)
		{
			context.sampleMode = 2;
		}
		
		context.stepSize = context.starCount;
		
		ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates: initially identified " + context.starCount + " of possible star candidates");
		// Fewer than 6 stars report failure, even though starCount and the other fields have
		// already been set.
		if (context.starCount < 6)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public void done()
	{
		// get reports a failure thrown by identifyStars, or cancellation. The ExecutionException
		// case shows the error dialog; the other cases only log.
		try
		{
			get();
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identified star candidates successfully");
		}
		catch (InterruptedException ie)
		{
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates was interrupted");
		}
		catch (ExecutionException ee)
		{
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates encountered an execution exception");
			WorkerErrorDialog.showWorkerError(ee, "IdentifyStarsWorker");
		}
		catch (CancellationException ce)
		{
			ConsolePanel.writeLine("3) ANALYSE STARS: " + context.label + ": identifying star candidates was cancelled");
		}
	}
	
	/**
	 * Synchronized because several band tasks may count into the same bins at once. A size outside
	 * 0 to 2000 throws ArrayIndexOutOfBoundsException, which that pass sees as an
	 * ExecutionException.
	 */
	synchronized final void countSize(int size)
	{
		sizeHistogram[size]++;
	}
	
	/**
	 * Synchronized for the same reason as countSize. Valid levels are 0 to 29999, and the array is
	 * null once the threshold walk has finished.
	 */
	synchronized final void countLevel(int level)
	{
		levelHistogram[level]++;
	}
	
	@Override
	protected Boolean doInBackground()
	{
		return identifyStars();
	}

}
