/*
 * Performs the horizontal half of a separable blur on one band of rows [startRow, endRow). It
 * reads the owner's source array and writes into the owner's shared buffer, which the vertical
 * pass reads afterwards.
 */
package unnamed;

import javax.swing.SwingWorker;

class ConvoluteHorizontalWorker extends SwingWorker<Void, Void> {
	final FlatLuminanceWorker owner;
	int startRow;
	int endRow;

	public ConvoluteHorizontalWorker(FlatLuminanceWorker owner,int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;

	}
	
	
	
	@Override
	protected Void doInBackground() throws Exception {
		return this.convolveRows();
   	}
	
	@Override
    public void done() {
        try {
            // get() rethrows any exception from convolveRows, so a failed band shows an error
            // dialog, while interruption and cancellation are ignored.
            this.get();
        } catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("ConvoluteChannelWithKernelFloatWorker") );
        } catch (java.util.concurrent.CancellationException ignore) {}
   }
	
	protected Void convolveRows()
	{
		for (int y=startRow; y<endRow; y++)
		{
			int yw = y*owner.width;
			for (int x=0; x<owner.width; x++)
			{
				int o = x + yw;
				float sum = 0;
				
				// Checking once per pixel lets a cancel(true) from the owner stop the band within
				// one pixel's work.
				if(this.isCancelled())return null;
				// Rows within kernelRadius of the top or bottom also take the normalized branch,
				// even though their horizontal taps stay inside the row.
				if (x>=owner.kernelRadius && x<owner.width-owner.kernelRadius
				&& (y>=owner.kernelRadius && y<owner.height-owner.kernelRadius)) {
					for (int i=0; i<owner.kernelSize; i++) {
						int ix = x + i - owner.kernelRadius;
						sum += owner.source[ix + y*owner.width] * owner.kernel[i];
					}
				}
				else {
					// near the edge: normalize by the kernel weights that fall inside the image
					float sumKernel = 0;
					float newSum = 0;
					for (int i=0; i<owner.kernelSize; i++) {
						int ix = x+i-owner.kernelRadius;
						if (ix>=0 && ix<owner.width) {
							sum = owner.source[ix + y*owner.width];
							newSum += sum * owner.kernel[i];
							sumKernel += owner.kernel[i];
						}
					}
					// Dividing by the weights actually applied keeps edge results on the scale of
					// the kernel; e.g. at x=0 only the centre tap and the taps to its right
					// contribute.
					sum = newSum / sumKernel;
				}
				owner.buffer[o] = sum;

			}
		}
		return null;
	}



}
