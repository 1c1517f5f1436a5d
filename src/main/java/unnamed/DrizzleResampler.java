/*
 * Runs a drizzle resampling job in the background. It first builds a small kernel of sub-pixel
 * sample offsets and weights from kernelType and pixFrac. It then splits the input rows into bands
 * and submits one DrizzleRowBand per thread to the shared executor. The bands read this object's
 * fields directly (inputs, kernel, kernelMin, kernelStep, inputData) and accumulate into
 * outputData and weightCounts, so all of these must be ready before submission and left alone
 * until every band finishes. drizzle() polls the bands, forwards progress and, on cancellation,
 * cancels unfinished bands and returns null; done() reports failures and drops the large arrays.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DrizzleResampler extends SwingWorker<float[][][], Object>
{
	///////////////////////////
	//FIELDS
	
	//User supplied
	Object[][] inputs;
	/**
	 * layerCount is not passed in; the constructor takes it from inputData.length, so inputData
	 * and outputData must share the same first dimension.
	 */
	int inputWidth,inputHeight,outputWidth,outputHeight,layerCount;
	double refX,refY,refScale; 
	private double pixFrac;
	
	//Transform
	String transformType;
	
	//this stores weightCounts counts for each output pixel, to implement weighted average of coadditions
	byte[][][] weightCounts;

	// The kernel
	int kernelSize;
	/**
	 * The sample offset for kernel index n, in input pixels, is kernelMin + (n + 0.5) *
	 * kernelStep; DrizzleRowBand recomputes it the same way for both x and y.
	 */
	double kernelMin,kernelStep;
	private double kernelMax;
	/**
	 * Indexed kernel[yIndex][xIndex]; the weights of each built kernel sum to flux, and samples
	 * with weight 0 are skipped by the bands.
	 */
	double[][] kernel;	
	private String kernelType;

	// The source and target images - input data and results, output data and results
	float[][][] inputData, outputData;
	
	// Distortion model for transform type
	double[][] distortionTable;
	
	//Scaling flux
	private double flux;
	
	///////////////////////////
	//Constructors
	public DrizzleResampler( float[][][] inputData, float[][][] outputData, int inWidth, int inHeight, int outWidth, int outHeight,
				double refX, double refY, double refScale, Object[][] rows, String transformType, double pixFrac, 
				String kernelType, double[][] distortionTable )
	
	{
		this.inputs=rows;
		
		this.inputWidth=inWidth;
		this.inputHeight=inHeight;
		this.outputWidth=outWidth;
		this.outputHeight=outHeight;
		
		this.refScale=refScale;
		this.pixFrac = pixFrac;

		this.kernelType = kernelType;

		this.refX=refX;
		this.refY=refY;

		this.transformType=transformType;
		
		this.inputData = inputData;
		this.outputData = outputData;
		
		this.layerCount=inputData.length;
		
		// Every kernel built in drizzle() is scaled so its weights total this value. For example,
		// the square kernel gives each of its 25 samples weight 1.0, which rounds to a byte weight
		// count of 1.
		flux = 25.0;
		
		//Generic distortion model
		this.distortionTable = distortionTable;
	}
	
	///////////////////////////
	//Apply drizzle algorithm
	protected float[][][] drizzle()
	{
		if ( isCancelled() ) return null;
		this.setProgress(  Math.min( 1, 100 ) );
		// Allocated fresh on each run, so every output pixel starts with count 0, matching the
		// zero output value that the bands treat as "not written yet".
		weightCounts = new byte[layerCount][outputHeight][outputWidth];
		
		if ( isCancelled() ) return null;

		this.setProgress(  Math.min( 7, 100 ) );
		int kinputs = inputs.length;
		if ( kernelType.equals( "pointKernel" ) )
		{
			// A single sample at offset 0 carries the whole flux, so each input pixel lands on
			// exactly one output location.
			kernelSize = 1;
			kernel = new double[ kernelSize ][ kernelSize ];

			kernel[0][0] = flux;
			kernelMin = 0.0;
			kernelMax = 0.0;
			kernelStep = 0.0;		
		}		
		else if ( kernelType.equals( "squareKernel" ) )
		{
			kernelSize = 5;
			double xx = kernelSize*kernelSize;
			kernel = new double[ kernelSize ][ kernelSize ];				
						
			// The span runs from (1 - pixFrac)/2 to (1 + pixFrac)/2 and is then shifted by -0.5.
			// For pixFrac 1.0 this gives -0.5..0.5 with step 0.2, so offsets are -0.4, -0.2, 0,
			// 0.2 and 0.4. For pixFrac 0.5 it gives -0.25..0.25 with step 0.1.
			kernelMin=((1.0 - pixFrac)/2.0);
			kernelMax=(pixFrac + ((1.0 - pixFrac)/2.0));
						
			//This centers the kernel on 0.0				
			kernelMin = kernelMin - .5;
			kernelMax = kernelMax - .5;
						
			kernelStep = ((kernelMax - kernelMin)/((double)kernelSize));
						
			for (int j = 0; j<kernelSize; j++)
				for (int i = 0; i<kernelSize; i++)
					kernel[j][i] = (1.0/xx)*flux;
		}		
		else if ( kernelType.equals( "gaussKernel" ) )
		{
			kernelSize = 5;
			kernel = new double[ kernelSize ][ kernelSize ];				
						
			kernelMin=((1.0 - pixFrac)/2.0);
			kernelMax=(pixFrac + ((1.0 - pixFrac)/2.0));
						
			//This centers the kernel on 0.0				
			kernelMin = kernelMin - .5;
			kernelMax = kernelMax - .5;
						
			kernelStep = ((kernelMax - kernelMin)/((double)kernelSize));
			
			double A = 0.0;//normalization factor, enforces conservation of number of photons
			// A Gaussian's FWHM is 2.35482 sigma, so this makes the FWHM equal to pixFrac.
			// invSigmaSquared actually holds 1/(2 sigma^2), the factor used in the exponent.
			double sigma = pixFrac/2.35482;//Full width half max of gaussian is pixFrac, use this to get sigma
			double invSigmaSquared = 1.0/(2.0*sigma*sigma);
			double qx, qy;

			//for each element in the kernel, get^2 distance to center, then use that to get the function value
			for (int j = 0; j<kernelSize; j++)
			{
				for (int i = 0; i<kernelSize; i++)
				{
					qx = (kernelMin + (0.5*kernelStep) + (i*kernelStep));
					qy = (kernelMin + (0.5*kernelStep) + (j*kernelStep));
					A +=( Math.exp( -invSigmaSquared*((qx*qx) + (qy*qy)) ));					
				}
			}
			A = flux/A;
			for (int j = 0; j<kernelSize; j++)
			{
				for (int i = 0; i<kernelSize; i++)
				{
					qx = (kernelMin + (0.5*kernelStep) + (i*kernelStep));
					qy = (kernelMin + (0.5*kernelStep) + (j*kernelStep));
					kernel[j][i] = A*( Math.exp( -invSigmaSquared*((qx*qx) + (qy*qy)) ));
				}
			}
		}
		else if ( kernelType.equals( "topHatKernel" ) )
		{
			kernelSize = 5;
			kernel = new double[ kernelSize ][ kernelSize ];				
						
			kernelMin=((1.0 - pixFrac)/2.0);
			kernelMax=(pixFrac + ((1.0 - pixFrac)/2.0));
						
			//This centers the kernel on 0.0				
			kernelMin = kernelMin - .5;
			kernelMax = kernelMax - .5;
						
			kernelStep = ((kernelMax - kernelMin)/((double)kernelSize));
			
			// Only samples strictly inside a circle of diameter pixFrac get weight. For pixFrac
			// 1.0, r^2 = 0.25, and only the four corner samples (0.16 + 0.16) fall outside, so A =
			// 21 and each of the other samples gets 25/21.
			double rSquared, radius = (1.0/2.0)*pixFrac;
			double rSquared2 = radius*radius;		
			double A = 0.0;
			double qx, qy;

			for (int j = 0; j<kernelSize; j++)
			{
				for (int i = 0; i<kernelSize; i++)
				{
					qx = (kernelMin + (0.5*kernelStep) + (i*kernelStep));
					qy = (kernelMin + (0.5*kernelStep) + (j*kernelStep));
					rSquared = ((qx*qx)+(qy*qy));
					if (rSquared < rSquared2 ) A++;	
				}
			}
			for (int j = 0; j<kernelSize; j++)
			{
				for (int i = 0; i<kernelSize; i++)
				{
					qx = (kernelMin + (0.5*kernelStep) + (i*kernelStep));
					qy = (kernelMin + (0.5*kernelStep) + (j*kernelStep));
					rSquared = ((qx*qx)+(qy*qy));
					if (rSquared < rSquared2 ) kernel[j][i] = flux/A;
					else kernel[j][i] = 0.0;
				}
			}
		}
		
		// One transform per layer when there are as many input rows as layers
		boolean colorFlags;
		// colorFlags is true only when there is one input row per layer and more than one layer.
		// In that case each layer k is projected with inputs[k]; otherwise all layers share
		// inputs[0].
		if (layerCount == kinputs && layerCount !=1) colorFlags=true;
		else colorFlags = false;
		int numThreads = AstroPixelProcessor.threadCount;
		
		if ( isCancelled() ) return null;
		this.setProgress(  Math.min( 10, 100 ) );
		
		// The extra 1 makes numThreads * h cover every row. For example, 1000 rows on 8 threads
		// gives h = 126, and the last span 882..1008 is cut to 1000 by DrizzleRowBand. Spans that
		// start past the last row end up empty.
		int h = inputHeight / numThreads;
		h++;

		int[][] spans = new int[numThreads][2];
		for ( int j = 0; j < numThreads; j++ ) //divvy up the arrays to get processed
		{
			spans[j][0] = j * h;
			spans[j][1] = j * h + h;
		}

		DrizzleRowBand[] bands = new DrizzleRowBand[ numThreads ];
		for ( int idx = 0; idx < numThreads; idx++ )
		{
			bands[ idx ] = new DrizzleRowBand( this, spans[idx][0], spans[idx][1], colorFlags );
			AstroPixelProcessor.executorA.submit( bands[idx] );
		}
		// Bands are awaited in order with 1 ms sleeps. Only band 0's progress is forwarded, mapped
		// into 10..95, so a band at 60 reports 61.
		for ( int idx = 0; idx < numThreads; idx++ )
		{
			while ( !bands[idx].isDone() )
			{
				try
				{
					Thread.sleep( 1 );
				}
				catch ( InterruptedException e )
				{
					// An interrupt during the sleep is turned into cancelling this worker, which
					// the check just below then acts on.
					this.cancel( true );
				}
				if ( isCancelled() )
				{
					for ( int k = 0; k < bands.length; k++ )
					{
						if ( bands[ k ] != null )
						{
							if ( !bands[ k ].isDone() ) bands[ k ].cancel( true );
							bands[ k ] = null;
						}
					}
					bands = null;
					return null;
				}
				if( idx == 0 )
				{
					this.setProgress(  Math.min( (int)( ((double)bands[ idx ].getProgress() * 0.85) + 10), 100 ) );
				}
			}
			try
			{
				// get() rethrows a band's failure as ExecutionException; the error is shown and
				// the whole job is cancelled.
				bands[idx].get();
				bands[idx] = null;
			}
			catch ( InterruptedException e )
			{
				this.cancel( true );
			}
			catch ( ExecutionException e )
			{
				WorkerErrorDialog.showWorkerError( e, new String( "DrizzleWorker" ) );
				this.cancel( true );
			}
			catch ( CancellationException e )
			{
				this.cancel( true );
			}
			if ( isCancelled() )
			{
				for ( int k = 0; k < bands.length; k++ )
				{
					if ( bands[ k ] != null )
					{
						if ( !bands[ k ].isDone() ) bands[ k ].cancel( true );
						bands[ k ] = null;
					}
				}
				bands = null;
				return null;
			}
		}
		bands = null;
		
		if ( isCancelled() ) return null;
		this.setProgress(  Math.min( 95, 100 ) );

		// Only the bands read inputData and inputs, so both are released once all bands are done;
		// outputData becomes the worker's result.
		inputData = null;
		inputs = null;	
		this.setProgress(  Math.min( 100, 100 ) );
		return outputData;
	}
	
	/**
	 * done() runs after doInBackground. get() here surfaces an exception thrown by drizzle(),
	 * while interruption and cancellation are ignored. Because outputData is then nulled, the
	 * result is available only through get().
	 */
	@Override
	public void done() 
	{	
		try
		{
			this.get();
		}
		catch ( InterruptedException e )
		{
		}
		catch ( ExecutionException e )
		{
			WorkerErrorDialog.showWorkerError( e, new String( "DrizzleResampler" ) );
		}			
		catch ( CancellationException e )
		{
		}
		inputData=null;
		outputData=null;
		inputs=null;
		transformType=null;
		kernel=null; 
	}

	/**
	 * weightCounts is not cleared by done(), so callers read it here and release it with
	 * clearWeightCounts().
	 */
	public byte[][][] getWeightCounts()
	{
		return weightCounts;
	}
	
	public void clearWeightCounts()
	{
		weightCounts = null;
	}
	
	
	@Override
	protected float[][][] doInBackground()
	{
		return drizzle();
	}
}
