/*
 * Fills the raster rows [startRow, endRow) for a BilinearResampler by inverse mapping. Each raster
 * pixel (j, i) is unprojected into sourceData coordinates with
 * CoordinateTransforms.unprojectPoint. For one transform type it is also projected back and
 * checked. It is then interpolated from a kernelSize-by-kernelSize neighbourhood using separable
 * weights looked up in the resampler's tabulated kernel. Values for a whole row are collected per
 * channel in resampledPixels and written to resampler.raster with setSamples once the row is
 * complete.
 */
package unnamed;

import javax.swing.SwingWorker;

class ResampleRowBand extends SwingWorker<Void, Void>
{
	int startRow, endRow;
	double clipLevel; 
	boolean separateLayers; 
	final BilinearResampler resampler;

	ResampleRowBand( BilinearResampler resampler, int sRow, int eRow, double cLvl, boolean sepLayers )
	{
		super();
		this.resampler = resampler;
		separateLayers = sepLayers;
		startRow = sRow; 
		endRow = eRow;
		// Spans may overshoot, so the end is cut to srcHeight, the raster's row count here.
		if (endRow>resampler.srcHeight) endRow=resampler.srcHeight;
		clipLevel = cLvl;
	}

	protected Void resampleRows()
	{
		if (isCancelled()) return null;

		this.setProgress(  Math.min( 5, 100 ) );
		
		// Locally scoped variables
		double[] tans     = new double[2];
		double[] is       = new double[2];
		double[] hatK     = new double[3];
		double[] xHatK    = new double[3];
		double[] kVector  = new double[2];
		
		int[] x, y;
		double w;
		double I, W;
		
		// pos[n][0] holds the sourceData column and pos[n][1] the row for neighbourhood index n; B
		// holds the fetched samples.
		int[][] pos = new int[resampler.kernelSize][2];
		double[][] B = new double[resampler.kernelSize][resampler.kernelSize];
		
		double error = 0, prevError = 0;
		double[][] resampledPixels;
		
		
		resampledPixels = new double[resampler.channels][resampler.srcWidth];
		if (!separateLayers)
		{
			for (int i = startRow; i<endRow; i++) 
			{
				for (int j = 0; j<resampler.srcWidth; j++)
				{
					if (isCancelled()) return null;
										
					tans[0]=j; tans[1]=i;
										
					// x and y keep the starting raster pixel for the round-trip test. Because tans
					// holds whole numbers here, rounding just gives j and i.
					x=new int[1]; y=new int[1];
					x[0]=(int)Math.round(tans[0]);
					y[0]=(int)Math.round(tans[1]);
					// In this branch channel 0's transform row serves all channels.
					CoordinateTransforms.unprojectPoint(resampler.targetRows[0], tans, is, resampler.frameName, resampler.scaleX, resampler.scaleY, resampler.offsetX, resampler.rowCoords, resampler.weightsCache, hatK, xHatK, kVector);
																				
					// Mapped points outside the sourceData bounds (outWidth by outHeight) produce
					// 0 for every channel.
					if (is[0] >= 0 && is[0] <= resampler.outWidth-1 && is[1] >= 0 && is[1] <= resampler.outHeight-1)
					{
						// Round-trip check: the undistortion must map back to the same target pixel
						boolean refined = true;
						// Only this transform type gets the round trip. projectPoint writes back
						// into tans, and if the rounded result is not (j, i) the pixel is zeroed;
						// otherwise is is restored from the saved copy.
						if ( ((String)resampler.targetRows[0][0]).equals("calibratedProjective radialUndistortion undistortionTransformation") )
						{
							double ix = is[0], iy = is[1];
							CoordinateTransforms.projectPoint(resampler.sourceRows[0], is, tans, resampler.frameName, resampler.scaleX, resampler.scaleY, resampler.offsetX, resampler.weights, hatK, xHatK, kVector,false);
							int xx = (int)Math.round(tans[0]);
							int yy = (int)Math.round(tans[1]);
							if (x[0]!=xx || y[0]!=yy)
							{
								refined = false;
							}
							else
							{
								is[0] = ix; is[1] = iy;
							}
						}
						
						if (refined == true)
						{
							// The bounds check makes is non-negative, so the int cast is a floor.
							// For example, is = (12.7, 5.3) gives x = 12, y = 5, Δi = 0.7 and Δj2
							// = 0.3.
							x[0]=(int)is[0]; y[0]=(int)is[1];
							
							// The neighbourhood is built outward from index kernelHalfSize, one
							// step apart on each side and clamped to the edges. For example, a
							// centre column of 0 repeats 0 for every entry to its left.
							pos[resampler.kernelHalfSize][0]=x[0];
							for (int k = resampler.kernelHalfSize-1; k >=0; k--) { pos[k][0] = pos[k+1][0] - 1; if (pos[k][0] < 0) pos[k][0] = 0; }
							for (int k = resampler.kernelHalfSize+1; k < resampler.kernelSize; k++) { pos[k][0] = pos[k-1][0] + 1; if (pos[k][0] > resampler.outWidth-1) pos[k][0] = resampler.outWidth-1; }	
							pos[resampler.kernelHalfSize][1]=y[0];
							for (int k = resampler.kernelHalfSize-1; k >=0; k--) { pos[k][1] = pos[k+1][1] - 1; if (pos[k][1] < 0) pos[k][1] = 0; }
							for (int k = resampler.kernelHalfSize+1; k < resampler.kernelSize; k++) { pos[k][1] = pos[k-1][1] + 1; if (pos[k][1] > resampler.outHeight-1) pos[k][1] = resampler.outHeight-1; }
							
							double Δi = is[0] - (double)x[0];
							double Δj2 = is[1] - (double)y[0];
							
							for (int c = 0; c < resampler.channels; c++)
							{
								I = 0; W = 0;
								for (int j2 = 1; j2<B.length; j2++)
								{									
									// The weight for a row comes from the tabulated kernel at
									// index (j2 - Δj2) * kernelSamplesPerUnit, truncated. The
									// column weight wB is looked up the same way, and their
									// product is the 2-D weight.
									double wA = resampler.kernel[(int)((j2-Δj2)*resampler.kernelSamplesPerUnit)];
									for (int i2 = 1; i2<B[0].length; i2++)
									{
										B[j2][i2] = resampler.sourceData[c][pos[j2][1]][pos[i2][0]];
										if (B[j2][i2] != 0)
										{
											double wB = resampler.kernel[(int)((i2-Δi)*resampler.kernelSamplesPerUnit)];
											w = wA*wB; W = W + w; I = I + B[j2][i2]*w;			
										}
									}
								}
								// If every neighbour was zero, W stays 0 and the pixel is 0;
								// otherwise I/W is passed through BilinearResampler.clamp with
								// clipLevel.
								if (W != 0)
								{
									resampledPixels[c][j] = BilinearResampler.clamp(I/W, clipLevel);
								}
								else resampledPixels[c][j] = 0;
							}
						}
						else for (int k = 0; k < resampler.channels; k++) resampledPixels[k][j]=0;
					}
					else for (int k = 0; k < resampler.channels; k++) resampledPixels[k][j]=0;
				}				
				// Each channel's completed row is written to the raster in a single setSamples
				// call.
				for (int k = 0; k < resampler.channels; k++)
					resampler.raster.setSamples( 0, i, resampler.srcWidth, 1, k, resampledPixels[k]);
				// Progress maps this band's row fraction into 5..95.
				this.setProgress(  Math.min( (int)((((double)i - startRow)/((double)endRow-startRow))*90.0 + 5), 100 ) );
			}
		}		
		else	
		{			
			for (int i = startRow; i<endRow; i++) 
			{
				for (int j = 0; j<resampler.srcWidth; j++)
				{					
					for (int k = 0; k<resampler.channels; k++)
					{
						// Cancellation is checked for every pixel and channel, so a cancelled band
						// stops mid-row without writing that row.
						if (isCancelled()) return null;
						
						tans[0]=j; tans[1]=i;
						
						x=new int[1]; y=new int[1];
						x[0]=(int)Math.round(tans[0]);
						y[0]=(int)Math.round(tans[1]);
						CoordinateTransforms.unprojectPoint(resampler.targetRows[k], tans, is, resampler.frameName, resampler.scaleX, resampler.scaleY, resampler.offsetX, resampler.rowCoords, resampler.weightsCache, hatK, xHatK, kVector);
						
						if (is[0] >= 0 && is[0] <= resampler.outWidth-1 && is[1] >= 0 && is[1] <= resampler.outHeight-1)
						{
							// Round-trip check: the undistortion must map back to the same target pixel
							boolean refined = true;
							// The transform-type test and re-projection use each channel's own row,
							// like the unprojection above.
							if ( ((String)resampler.targetRows[k][0]).equals("calibratedProjective radialUndistortion undistortionTransformation") )
							{
								double ix = is[0], iy = is[1];
								CoordinateTransforms.projectPoint(resampler.sourceRows[k], is, tans, resampler.frameName, resampler.scaleX, resampler.scaleY, resampler.offsetX, resampler.weights, hatK, xHatK, kVector,false);
								int xx = (int)Math.round(tans[0]);
								int yy = (int)Math.round(tans[1]);
								if (x[0]!=xx || y[0]!=yy)
								{
									refined = false;
								}
								else
								{
									is[0] = ix; is[1] = iy;
								}
							}

							if (refined == true)
							{
								x[0]=(int)is[0]; y[0]=(int)is[1];

								pos[resampler.kernelHalfSize][0]=x[0];
								for (int k2 = resampler.kernelHalfSize-1; k2 >=0; k2--) { pos[k2][0] = pos[k2+1][0] - 1; if (pos[k2][0] < 0) pos[k2][0] = 0; }
								for (int k2 = resampler.kernelHalfSize+1; k2 < resampler.kernelSize; k2++) { pos[k2][0] = pos[k2-1][0] + 1; if (pos[k2][0] > resampler.outWidth-1) pos[k2][0] = resampler.outWidth-1; }	
								pos[resampler.kernelHalfSize][1]=y[0];
								for (int k2 = resampler.kernelHalfSize-1; k2 >=0; k2--) { pos[k2][1] = pos[k2+1][1] - 1; if (pos[k2][1] < 0) pos[k2][1] = 0; }
								for (int k2 = resampler.kernelHalfSize+1; k2 < resampler.kernelSize; k2++) { pos[k2][1] = pos[k2-1][1] + 1; if (pos[k2][1] > resampler.outHeight-1) pos[k2][1] = resampler.outHeight-1; }

								double Δi = is[0] - (double)x[0];
								double Δj2 = is[1] - (double)y[0];

								// The sums are reset per channel, because in this branch each
								// channel has its own mapped position and neighbourhood.
								I = 0; W = 0;
								for (int j2 = 1; j2<B.length; j2++)
								{									
									double wA = resampler.kernel[(int)((j2-Δj2)*resampler.kernelSamplesPerUnit)];
									for (int i2 = 1; i2<B[0].length; i2++)
									{
										B[j2][i2] = resampler.sourceData[k][pos[j2][1]][pos[i2][0]];
										if (B[j2][i2] != 0)
										{
											double wB = resampler.kernel[(int)((i2-Δi)*resampler.kernelSamplesPerUnit)];
											w = wA*wB; W = W + w; I = I + B[j2][i2]*w;
										}
									}
								}
								if (W != 0.0)
								{
									resampledPixels[k][j] = BilinearResampler.clamp(I/W, clipLevel);
								}
								else resampledPixels[k][j] = 0;
							}
							else resampledPixels[k][j] = 0;
						}
						else resampledPixels[k][j] = 0;
						
					}
				}
				for (int k = 0; k < resampler.channels; k++)
					resampler.raster.setSamples( 0, i, resampler.srcWidth, 1, k, resampledPixels[k]);
				// Same 5..95 progress mapping as the shared-transform branch.
				this.setProgress(  Math.min( (int)((((double)i - startRow)/((double)endRow-startRow))*90.0 + 5), 100 ) );
			}
		}				
		// A band cancelled after its last row returns without reporting 100.
		if (isCancelled()) return null;
		this.setProgress(  Math.min( 100, 100 ) );
		resampledPixels				= null;
		is        = null;
		tans      = null;
		hatK      = null;
		xHatK     = null;
		kVector   = null;

		x 	  			= null;
		y 	  			= null;

		pos 	  			= null;
		B		    		    	= null;
	
		return null;
	}

	@Override
	protected Void doInBackground()
	{
		return resampleRows();
	}
}
