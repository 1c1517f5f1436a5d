package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Performs the image analysis operations for each region on one thread for this image inspection type.
 *
 */

class VignetteRegionWorker extends SwingWorker<Void, Void>
{
	final GaussianNoiseWorker owner;
	private int regionIndex;
	private int bandIndex;

	/**
	 * Constructor
	 * 
	 * @param regionIndex Index to this worker's analysis region coordinates
	 * @param bandIndex Index to this worker's channel in the float buffer
	 */

	VignetteRegionWorker(GaussianNoiseWorker owner, int regionIndex, int bandIndex)
	{
		super();

		this.owner = owner;
		this.regionIndex = regionIndex;
		this.bandIndex = bandIndex;
	}

	/**
	 * Analyzes the assigned regions
	 * 
	 * @return (Void) null
	 */

	protected Void computeRegions()
	{
		int c;
		int regionWidth, regionHeight;

		// All bands of one region run sequentially. Results go to owner.results[c][regionIndex],
		// so workers with different region indices write disjoint cells.
		for(c = 0; c < owner.numBands; c++)
		{
			if(isCancelled())				// If cancelled, all further operations are bypassed
				return null;

			// Region analysis data should be extracted into the memory buffer in float format before running the algorithm

			if(owner.fromImage)
			{
				// The block bounds are inclusive, so a block from 0 to 99 is 100 pixels wide.
				regionWidth = owner.blocks[regionIndex][1] - owner.blocks[regionIndex][0] + 1;
				regionHeight = owner.blocks[regionIndex][3] - owner.blocks[regionIndex][2] + 1;

				// The buffer slot is shared by bandIndex, so concurrent workers need distinct
				// bandIndex values. It is reallocated only when the region size changes, so
				// equal-sized regions reuse it.
				if(regionWidth * regionHeight != AnalyserMemory.floatBuffer[bandIndex][c].length)
				{
					AnalyserMemory.floatBuffer[bandIndex][c] = null;
					AnalyserMemory.floatBuffer[bandIndex][c] = new float[regionWidth * regionHeight];
				}

				SampleExtractor.readSamplesFloat(owner.blocks[regionIndex][0], owner.blocks[regionIndex][1], owner.blocks[regionIndex][2], owner.blocks[regionIndex][3], owner.inputs,
						c, AnalyserMemory.floatBuffer[bandIndex][c]);
			}
			else
			{
				regionWidth = owner.blocks[regionIndex][1] - owner.blocks[regionIndex][0] + 1;
				regionHeight = owner.blocks[regionIndex][3] - owner.blocks[regionIndex][2] + 1;

				if(regionWidth * regionHeight != AnalyserMemory.floatBuffer[bandIndex][c].length)
				{
					AnalyserMemory.floatBuffer[bandIndex][c] = null;
					AnalyserMemory.floatBuffer[bandIndex][c] = new float[regionWidth * regionHeight];
				}

				SampleExtractor.copyRegionFloat(owner.blocks[regionIndex][0], owner.blocks[regionIndex][1], owner.blocks[regionIndex][2], owner.blocks[regionIndex][3], owner.width,
						owner.values, AnalyserMemory.floatBuffer[bandIndex][c]);
			}

			// The size is recomputed here because the estimator needs it in both branches.
			regionWidth = owner.blocks[regionIndex][1] - owner.blocks[regionIndex][0] + 1;
			regionHeight = owner.blocks[regionIndex][3] - owner.blocks[regionIndex][2] + 1;

			if(isCancelled())				// If cancelled, all further operations are bypassed
				return null;

			// The estimate is taken from this buffer, which was filled for this band just above.
			owner.results[c][regionIndex] = NoiseEstimator.estimateNoise(AnalyserMemory.floatBuffer[bandIndex][c], regionWidth, regionHeight, owner.sigma);
		}

		return null;
	}

	/**
	 * Finalizes the worker
	 */

	@Override
	public void done()
	{
		// Failures and cancellations of this worker are discarded, so no result is written for a
		// failed band.
		try
		{
			get();
		}
		catch(InterruptedException | ExecutionException | CancellationException e)
		{
			// Ignored
		}
	}

	/**
	 * Runs the image inspection operations in the background
	 * 
	 * @return (Void) null
	 */

	@Override
	protected Void doInBackground()
	{
		return computeRegions();
	}
}
