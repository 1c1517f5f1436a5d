package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Swingworker which scales image channels by given per-channel scale factors;
 */
public class ChannelScaleWorker extends SwingWorker {
	Object[] arguments;
	double[] chan;
	int numBands;
	int w;
	double max;
	/*
	arguments[1] BufferedImage
	*/
	private double r;
	private double g1;
	private double g2;
	private double b;
	
	public ChannelScaleWorker(Object[] arguments,double r,double g1,double g2,double b) {
		super();
		this.arguments=arguments;
		this.r=r;
		this.g1=g1;
		this.g2=g2;
		this.b=b;
	}
	
	protected Void multiplyChannels() {
		if(this.isCancelled())
			return null;
		
		setProgress(1);
		
		// All factors equal to 1 would leave the image unchanged, so the image is not touched.
		if(this.r==1.0&&this.g1==1.0&&this.g2==1.0&&this.b==1.0) {
			return null;
		}
		
		// arguments[1] must be a BufferedImage. Its raster is modified in place.
		this.numBands=((BufferedImage)this.arguments[1]).getRaster().getNumBands();
		
		// Mono images, with or without alpha, have no colour channels to scale.
		if(this.numBands<3) {
			return null;
		}
		
		int h=((BufferedImage)this.arguments[1]).getHeight();
		this.w=((BufferedImage)this.arguments[1]).getWidth();
		
		//Max value to clamp output to
		this.max=StatisticsUtils.maxPixelValue(arguments);
		
		int cores=AstroPixelProcessor.threadCount;
		// The +1 makes cores*subsiz cover every row. Ranges are clamped to h, and trailing ranges
		// can be empty. For example, h=10 with 8 cores gives subsiz 2, and ranges from row 10
		// onward do no work.
		int subsiz=h/cores+1;
		
		int[][] a=new int[cores][2];
		for(int i=0;i<cores;i++) {
			a[i][0]=i*subsiz;
			a[i][1]=i*subsiz+subsiz;
			
			if(a[i][1]>h) {
				a[i][1]=h;
			}
		}
		
		// These fields are read by the RowBandWorkers, so they must all be set before the first
		// submit.
		this.chan=new double[this.numBands];
		
		//Per-band scale factors, the two green factors are averaged
		this.chan[0]=this.r;
		// A single factor is applied to band 1, so the two green factors are averaged.
		this.chan[1]=(this.g1+this.g2)/2f;
		this.chan[2]=this.b;
		setProgress(10);
		
		/*
		Init SwingWorker's for the blocks
		 */
		RowBandWorker[] workers=new RowBandWorker[cores];
		
		for(int i=0;i<cores;i++) {
			workers[i]=new RowBandWorker(this,a[i][0],a[i][1]);
			AstroPixelProcessor.executorA.submit(workers[i]);
		}
		
		/*
		Collect results from SwingWorker's and synchronize
		 */
		for(int i=0;i<cores;i++) {
			// Polls each block until done, and checks cancellation every millisecond so that
			// running blocks are cancelled as well.
			while(!workers[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch(InterruptedException ie) {}
				if(this.isCancelled()) {
					for(int j=0;j<workers.length;j++) {
						if(workers[j]!=null&&!workers[j].isDone())
							workers[j].cancel(true);
						workers[j]=null;
					}
					
					workers=null;
					
					return null;
				}
				
				// Only block 0 reports progress, mapped to 15-95.
				if(i==0) {
					setProgress((int)(15.0+0.8*workers[i].getProgress()));
				}
			}
			
			try {
				/*
				Finalize block's SwingWorker
				 */
				workers[i].get();
				workers[i]=null;
			} catch(InterruptedException ie) {
				// Any block failure cancels the whole operation.
				this.cancel(true);
			} catch(ExecutionException ee) {
				WorkerErrorDialog.showWorkerError(ee,new String("MultiplyChannelsInBlockWorker"));
				this.cancel(true);
			} catch(CancellationException ce) {
				this.cancel(true);
			}
		}
		/*
		Kill SwingWorker's and their storage spaces
		 */
		workers=null;
		a=null;
		
		if(this.isCancelled())
			return null;
		
		if(this.isCancelled())
			return null;
		
		setProgress(100);
		return null;
	}
	
	/**
	 * Method which finalizes channel multiplication (channels are multiplied in row-wise blocks)
	 */
	@Override
	public void done() {
		try {
			get();
		} catch(InterruptedException ie) {} catch(ExecutionException ee) {
			WorkerErrorDialog.showWorkerError(ee,new String("ImageObjectApplyChannelMultiplerWorker"));
		} catch(CancellationException ce) {}
		
		this.arguments=null;
		this.chan=null;
	}
	
	/**
	 * Clamps a value to the range from 0 to the given maximum
	 * @param a value to be clamped
	 * @param max maximum value
	 * @return the clamped value
	 */
	static double clampToMax(double a, double max) {
		if(a>max)
			a=max;
		else if(a<0.0f)
			a=0.0f;
		
		return a;
	}
	
	@Override
	protected Object doInBackground() {
		return this.multiplyChannels();
	}
}
