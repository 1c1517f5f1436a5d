/*
 * Drizzles the input rows [startRow, endRow) into the shared output of a DrizzleResampler. For
 * every input pixel, each nonzero kernel sample is moved by its sub-pixel offset, projected to
 * output coordinates with CoordinateTransforms.projectPoint and rounded to the nearest output
 * pixel. The input value is then merged into a running weighted mean kept there together with a
 * byte weight count. Several bands run at once and can reach the same output pixel, so each
 * read-modify-write holds the lock on that output row array.
 */
package unnamed;

import javax.swing.SwingWorker;

class DrizzleRowBand extends SwingWorker<Void, Object>
{

	int startRow, endRow;
	boolean separateLayers;
	final DrizzleResampler resampler;

	DrizzleRowBand( DrizzleResampler resampler, int startRow, int endRow, boolean separateLayers )
	{
		super();
		this.resampler = resampler;
		this.separateLayers = separateLayers;
		this.startRow = startRow;
		this.endRow = endRow;
		// The resampler's spans can run past the last row, so the end is cut to inputHeight; a
		// start at or beyond that leaves the band empty.
		if ( this.endRow > resampler.inputHeight ) this.endRow = resampler.inputHeight;
	}

	protected Void accumulateRows()
	{
		if ( isCancelled() ) return null;
		this.setProgress(  Math.min( 5, 100 ) );
		
		// Locally scoped variables
		double[] p  = new double[2];
		double[] p2 = new double[2];
		double[] hatK = new double[3];
		double[] xHatK = new double[3];
		double[] kVector = new double[2];
		
		double Δx, Δy;				// The pixel offset
		double w;						// Weight
		
		// Without separate layers, one projection per kernel sample is shared by all layers
		// through inputs[0], so the layer loop sits inside the projection. With separate layers,
		// each layer is projected with inputs[k].
		if (!separateLayers)
		{
			for ( int i = startRow; i<endRow; i++)
			{
				for ( int j=0; j<resampler.inputWidth; j++)
				{
					for ( int ii = 0; ii < resampler.kernelSize; ii++)
					{
						for ( int j2 = 0; j2 < resampler.kernelSize; j2++)
						{
							w = resampler.kernel[ii][j2];
							if ( w != 0 )
							{
								Δx=resampler.kernelMin + (0.5*resampler.kernelStep) + (j2*resampler.kernelStep);
								Δy=resampler.kernelMin + (0.5*resampler.kernelStep) + (ii*resampler.kernelStep);
								p[0]=j+Δx; p[1]=i+Δy;
								
								//Do geometric transformation from input to output coordinates
								CoordinateTransforms.projectPoint(resampler.inputs[0], p, p2, resampler.transformType, resampler.refX, resampler.refY, resampler.refScale, resampler.distortionTable, hatK, xHatK, kVector,false);
																									
								// A point is kept only if rounding gives a valid index. In a width
								// of 1024, 1023.4 is kept and rounds to 1023, while 1023.6 is
								// dropped.
								if ( p2[0] >= 0 && p2[0] <= resampler.outputWidth-1 && p2[1] >= 0 && p2[1] <= resampler.outputHeight-1) 
								{
									for (int k = 0; k < resampler.layerCount; k++)
									{
										double C = resampler.inputData[k][i][j];
										// Zero input values are skipped because a zero in
										// outputData means the pixel has not been written; the C2
										// != 0 test below relies on that.
										if (C != 0)
										{
											int x = (int)(Math.round(p2[0]));
											int y = (int)(Math.round(p2[1]));
												
											//read in prev weighted output, did we write to this pixel previously? If not, weight is
											//only this write and denominator is just w
											synchronized (resampler.outputData[k][y])
											{
											double C2 = resampler.outputData[k][y][x];
											double C3;
											double tot;
											if(C2 != 0)
											{
												//This will give us the previous write's weight for this pixel
												tot = w + ( (double)(resampler.weightCounts[k][y][x] & 0xFF) );
												// The count is read unsigned with & 0xFF. For
												// example, an existing value of 100 with count 2,
												// merged with C = 40 and w = 1, gives tot = 3, a new
												// value of (40 + 200)/3 = 80, and a count of 3.
												C3 = (w*C + ((double)(resampler.weightCounts[k][y][x] & 0xFF))*C2)/tot;
												// Counts that round to 128 or more wrap to a
												// negative byte, and the next line pins them at 127.
												// For example, tot = 130 casts to -126 and becomes
												// 127.
												resampler.weightCounts[k][y][x] = (byte)Math.round(tot);
												//byte overflowed, saturate the weight count
												if ( (resampler.weightCounts[k][y][x]) < 0) resampler.weightCounts[k][y][x] = 127;
											}
											else
											{
												C3 = C;
												// On the first write the value is stored as is, and
												// its weight becomes the rounded kernel weight.
												resampler.weightCounts[k][y][x] = (byte)Math.round(w);
											}
											resampler.outputData[k][y][x] = (float)C3;
											}
										}
									}
								}
							}
						}
					}
				}
				// Progress maps this band's row fraction into 5..65.
				this.setProgress(  Math.min( (int)((((double)i - startRow)/((double)endRow-startRow))*60.0 + 5), 100 ) );
			}
		}
		else
		{
			for ( int i = startRow; i<endRow; i++)
			{
				for ( int j=0; j<resampler.inputWidth; j++)
				{
					for ( int k = 0; k<resampler.layerCount; k++)
					{
						for ( int ii = 0; ii < resampler.kernelSize; ii++)
						{
							for ( int j2 = 0; j2 < resampler.kernelSize; j2++)
							{
								w = resampler.kernel[ii][j2];
								if ( w != 0 )
								{
									Δx=resampler.kernelMin + (0.5*resampler.kernelStep) + (j2*resampler.kernelStep);
									Δy=resampler.kernelMin + (0.5*resampler.kernelStep) + (ii*resampler.kernelStep);
									p[0]=j+Δx; p[1]=i+Δy;
									
									//Do geometric transformation from input to output coordinates
									CoordinateTransforms.projectPoint( resampler.inputs[k], p, p2, resampler.transformType, resampler.refX, resampler.refY, resampler.refScale,resampler.distortionTable, hatK, xHatK, kVector,false);
									
									if ( p2[0] >= 0 && p2[0] <= resampler.outputWidth-1 && p2[1] >= 0 && p2[1] <= resampler.outputHeight-1) 
									{
										// Here the layer loop is outside the kernel loops, so each
										// layer projects every sample with its own inputs[k]
										// before the same merge as above.
										double C = resampler.inputData[k][i][j];
										if (C != 0)
										{
											int x = (int)(Math.round(p2[0]));
											int y = (int)(Math.round(p2[1]));
											//read in prev weighted output, did we write to this pixel previously? If not, weight is
											//only this write and denominator is just w
											synchronized (resampler.outputData[k][y])
											{
											double C2 = resampler.outputData[k][y][x];
											double C3;
											double tot;
											if(C2 != 0)
											{
												//This will give us the previous write's weight for this pixel
												tot = w + ( (double)(resampler.weightCounts[k][y][x] & 0xFF) );
												C3 = (w*C + ((double)(resampler.weightCounts[k][y][x] & 0xFF))*C2)/tot;
												resampler.weightCounts[k][y][x] = (byte)Math.round(tot);
												//byte overflowed, saturate the weight count
												if ( (resampler.weightCounts[k][y][x]) < 0) resampler.weightCounts[k][y][x] = 127;
											}
											else
											{
												C3 = C;
												resampler.weightCounts[k][y][x] = (byte)Math.round(w);
											}
											resampler.outputData[k][y][x] = (float)C3;
											}
										}
									}
								}
							}
						}
					}
				}
				// Same 5..65 progress mapping as the shared-transform branch.
				this.setProgress(  Math.min( (int)((((double)i - startRow)/((double)endRow-startRow))*60.0 + 5), 100 ) );
			}
		}
		p  = null;
		p2 = null;
		hatK = null;
		xHatK = null;
		kVector = null;
		if ( isCancelled() ) return null;
		this.setProgress(  Math.min( 100, 100 ) );
		return null;
	}

	@Override
	protected Void doInBackground()
	{
		return accumulateRows();
	}
}
