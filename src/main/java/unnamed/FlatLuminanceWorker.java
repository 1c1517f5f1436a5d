/*
 * Produces a luminance result in three stages on the shared executor. A horizontal and then a
 * vertical Gaussian pass run over row bands (source to buffer to target). Median workers then run
 * over the interior rows, while this thread fills the border pixels of buffer with source minus
 * target. All helpers read and write the arrays held in this object's fields, so each stage waits
 * for every band of the previous one. The method returns buffer, or null at the cancellation and
 * interruption points it checks.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FlatLuminanceWorker extends SwingWorker<float[], Void> {
	float[] source;
	float[] target;
	float[] buffer;
	float[] kernel;
	int width;
	int height;
	int kernelSize;
	int kernelRadius;
	float maxValue;
	
	public FlatLuminanceWorker(float[] source, float[] target, float[] buffer, int width, int height, float maxValue) {
		this.source = source;
		this.target = target;
		this.buffer = buffer;
		this.width = width;
		this.height = height;
		// Length and radius come from the array GaussianKernel returns; e.g. a length of 7 gives a
		// radius of 3 pixels on each side of the centre tap.
		this.kernel = GaussianKernel.createGaussian1D(15.0F);
		this.maxValue=maxValue;
		this.kernelSize = kernel.length;
		this.kernelRadius = (kernelSize - 1) / 2;
	}
	
	protected float[] convolve() {
		if (isCancelled()) return null;
		setProgress(1);
		
		int nrProcessingThreads = AstroPixelProcessor.threadCount;
		// The first rest bands get one extra row; e.g. height 10 with 4 threads gives [0,3),
		// [3,6), [6,8), [8,10).
		int rows = this.height / nrProcessingThreads;
		int rest = this.height % nrProcessingThreads;
		
		int[][] r = new int[nrProcessingThreads][2];
		int actualCores = 1;
		
		for (int i = 0; i < nrProcessingThreads; ++i) {
			if (i == 0) {
				r[i][0] = 0;
			}
			else {
				r[i][0] = r[i-1][1];
			}
			
			if (rest > 0) {
				r[i][1] = r[i][0] + rows + 1;
				rest--;
			}
			else {
				r[i][1] = r[i][0] + rows;
			}
			
			// The split stops once a band ends at the last row, so fewer workers are used when
			// height is below the thread count; e.g. height 3 with 4 threads stops after three
			// one-row bands.
			if (r[i][1] == this.height) {
				actualCores = i + 1;
				break;
			}
		}
		
		if (isCancelled()) return null;
		setProgress(10);
		
		ConvoluteHorizontalWorker cHW[] = new ConvoluteHorizontalWorker[nrProcessingThreads];
		
		for (int i = 0; i < actualCores; ++i) {
			cHW[i] = new ConvoluteHorizontalWorker(this, r[i][0], r[i][1]);
			AstroPixelProcessor.executorC.submit(cHW[i]);
		}
		
		// Workers are polled in order, and an interrupted sleep cancels every unfinished
		// horizontal worker and abandons the computation.
		for (int i = 0; i < actualCores; ++i) {
			while(!cHW[i].isDone())
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					if(cHW!=null) {
						for(int j=0;j<cHW.length;j++) {
							if(cHW[j]!=null) {
								if(!cHW[j].isDone())cHW[j].cancel(true);
								cHW[j]=null;
							}
						}
						cHW=null;
					}
					return null;
				}
			}
			
			try {
				// A band's exception is shown in a dialog, and processing continues with the
				// remaining bands.
				cHW[i].get();
				cHW[i]=null;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MakeFlatLuminanceConvoluteHorizontalFloat") );
			} catch (CancellationException e) {
			}
			// Progress rises from 10 toward 95 as bands finish; e.g. with 4 threads the first band
			// sets 10 + 21.25, stored as 31.
			setProgress((int)((85.0 / nrProcessingThreads) * (i + 1) + 10.0));
		}		
		
		if(cHW!=null) {
			for(int j=0;j<cHW.length;j++) {
				if(cHW[j]!=null) {
					if(!cHW[j].isDone())cHW[j].cancel(true);
					cHW[j]=null;
				}
			}
			cHW=null;
		}
		cHW=null;
		
		ConvoluteVerticalWorker cVW[] = new ConvoluteVerticalWorker[nrProcessingThreads];
		
		for (int i = 0; i < nrProcessingThreads; ++i) {
			// The same bands r are reused; entries past actualCores stay {0,0} and so cover no
			// rows.
			cVW[i] = new ConvoluteVerticalWorker(this, r[i][0], r[i][1]);
			AstroPixelProcessor.executorC.submit(cVW[i]);
		}
		
		for (int i = 0; i < nrProcessingThreads; ++i) {
			while(!cVW[i].isDone())
			{
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					if(cVW!=null) {
						for(int j=0;j<cVW.length;j++) {
							if(cVW[j]!=null) {
								if(!cVW[j].isDone())cVW[j].cancel(true);
								cVW[j]=null;
							}
						}
						cVW=null;
					}
					return null;
				}
			}
			
			try {
				cVW[i].get();
				cVW[i]=null;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("MakeFlatLuminanceConvoluteVerticalFloat") );
			} catch (CancellationException e) {
			}
			setProgress((int)((85.0 / nrProcessingThreads) * (i + 1) + 10.0));
		}
		
		if(cVW!=null) {
			for(int j=0;j<cVW.length;j++) {
				if(cVW[j]!=null) {
					if(!cVW[j].isDone())cVW[j].cancel(true);
					cVW[j]=null;
				}
			}
			cVW=null;
		}
		cVW=null;				
		
		kernel = null;
		
		// rows 7 .. height-7 are split again; fewer threads when each would get under 32 rows
		int original_rows = ((this.height - 2 * 7) / nrProcessingThreads);
		int original_rest = ((this.height - 2 * 7) % nrProcessingThreads);
		
		// If bands would be under 32 rows, threads are reduced; e.g. height 100 with 8 threads
		// gives 86/8 = 10, so 3 threads get [7,36), [36,65), [65,93).
		if (original_rows < 32) {
			nrProcessingThreads = Math.max(1, this.height / 32);
			rows = ((this.height - 2 * 7) / nrProcessingThreads);
			rest = ((this.height - 2 * 7) % nrProcessingThreads);
		}
		else {
			rows = original_rows;
			rest = original_rest;
		}
		
		r = new int[nrProcessingThreads][2];
		actualCores = 1;
		
		for (int i = 0; i < nrProcessingThreads; ++i) {
			if (i == 0) {
				r[i][0] = 7;
			}
			else {
				r[i][0] = r[i-1][1];
			}
			
			if (rest > 0) {
				r[i][1] = r[i][0] + rows + 1;
				rest--;
			}
			else {
				r[i][1] = r[i][0] + rows;
			}
			
			// Bands stop at height-7, the end of the rows handed to the median workers.
			if (r[i][1] == (this.height - 7)) {
				actualCores = i + 1;
				break;
			}
		}
		
		MedianFilterWorker2 mF2[] = new MedianFilterWorker2[nrProcessingThreads];
		for (int i = 0; i < actualCores; ++i) {
			mF2[i] = new MedianFilterWorker2(this, r[i][0], r[i][1]);
			AstroPixelProcessor.executorC.submit(mF2[i]);
		}		
		
		// pixels lying in a border row or a border column
		for(int y=0;y<height;y++){
			// The median workers handle rows 7 to height-7 and columns 7 to width-7; this loop runs
			// alongside them and fills every pixel of the border rows and border columns.
			int iw=width*y;
			for(int x=0;x<width;x++){
				if(y<7||y>=(height-7)||x<7||x>=(width-7)) {
					buffer[(x+iw)]=source[(x+iw)]-target[(x+iw)];
				}
			}
		}
		
		for (int i = 0; i < actualCores; ++i) {
			// Unlike the Gaussian waits, this one checks this worker's own cancellation and then
			// cancels all median workers before returning null.
			while(!mF2[i].isDone()) {
				try {Thread.sleep(1);}catch(InterruptedException e){}
				if(this.isCancelled()) {
					for(int j=0;j<nrProcessingThreads;j++) {
						if(mF2[j]!=null) {
							if(!mF2[j].isDone())mF2[j].cancel(true);
							mF2[j]=null;
						}
					}
					mF2=null;
					return null;
				}
			}
			// A failed, interrupted or cancelled median worker cancels this worker, which the
			// check below turns into a null result.
			try{mF2[i].get();mF2[i]=null;}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){cancel(true);}catch(CancellationException e){cancel(true);}
			if(this.isCancelled()) {
				for(int j=0;j<nrProcessingThreads;j++) {
					if(mF2[j]!=null) {
						if(!mF2[j].isDone())mF2[j].cancel(true);
						mF2[j]=null;
					}
				}
				mF2=null;
				return null;
			}
		}
		
		for(int j=0;j<nrProcessingThreads;j++) {
			if(mF2[j]!=null) {
				if(!mF2[j].isDone())mF2[j].cancel(true);
				mF2[j]=null;
			}
		}
		mF2=null;		
		
		setProgress(100);
		
		r=null;
		kernel=null;
		source=null;
		target=null;

		// The caller receives the same buffer array passed to the constructor, holding the border
		// differences and whatever the median workers wrote.
		return buffer;
	}
	
    @Override
    public void done() {
        try {
        	this.get();
        } catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("MakeFlatLuminanceFloat") );
        } catch (CancellationException ignore) {}
        // Dropping the array references after the result is fetched stops this worker from keeping
        // them reachable.
        kernel=null;
        source=null;
        target=null;
        buffer=null;
   }
	
	/**
	 * Limits v to the range 0..max; e.g. -0.2 becomes 0.
	 */
	static float clamp(float v, float max)
	{
		if(v > max)v = max;
		if(v < 0)v = 0;
		return v;
    }

	@Override
	protected float[] doInBackground() throws Exception {
		return convolve();
	}

}
