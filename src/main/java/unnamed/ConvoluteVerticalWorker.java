/*
 * Performs the vertical half of the separable blur for one row band. It reads horizontally blurred
 * values from the owner's buffer and writes clamped results into the owner's target. Because it
 * reads rows above and below its own band, it must start only after every horizontal band has
 * finished, and FlatLuminanceWorker waits for all of them first.
 */
package unnamed;

import javax.swing.SwingWorker;

class ConvoluteVerticalWorker extends SwingWorker<Void, Void> {
	final FlatLuminanceWorker owner;
	int startRow;
	int endRow;

	public ConvoluteVerticalWorker(FlatLuminanceWorker owner,int startRow, int endRow) {
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;

	}
	
	
	
	@Override
	protected Void doInBackground() throws Exception {
		return this.convolveColumns();
   	}
	
	@Override
    public void done() {
        try {
            // get() surfaces an exception from convolveColumns as an error dialog, and ignores
            // interruption and cancellation.
            this.get();
        } catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e) {
        	WorkerErrorDialog.showWorkerError(e, new String("ConvoluteChannelWithKernelFloatWorker") );
        } catch (java.util.concurrent.CancellationException ignore) {}
   }
	
	protected Void convolveColumns()
	{
		for (int y=startRow; y<endRow; y++)
		{
			int yw = y*owner.width;
			for (int x=0; x<owner.width; x++)
			{
				int o = x + yw;
				float sum = 0;
				
				if(this.isCancelled())return null;
				if (x>=owner.kernelRadius && x<owner.width-owner.kernelRadius
				&& (y>=owner.kernelRadius && y<owner.height-owner.kernelRadius)) {
					for (int i=0; i<owner.kernelSize; i++) {
						int iy = y + i - owner.kernelRadius;
						// Taps step through the column a whole row (width) at a time, so they can
						// read rows written by other horizontal workers.
						sum += owner.buffer[x + iy*owner.width] * owner.kernel[i];
					}
				}
				else {
					// near the edge: normalize by the kernel weights that fall inside the image
					float sumKernel = 0;
					float newSum = 0;
					for (int i=0; i<owner.kernelSize; i++) {
						int iy = y+i-owner.kernelRadius;
						// Taps above row 0 or below the last row are skipped; e.g. at y=0 only the
						// centre tap and the taps below it count.
						if (iy>=0 && iy<owner.height) {
							sum = owner.buffer[x + iy*owner.width];
							newSum += sum * owner.kernel[i];
							sumKernel += owner.kernel[i];
						}
					}
					sum = newSum / sumKernel;
				}
				// Each stored value ends up between 0 and maxValue; e.g. with maxValue 1.0, a sum
				// of 1.02 is stored as 1.0.
				owner.target[o] = FlatLuminanceWorker.clamp(sum, owner.maxValue);

			}
		}
		return null;
	}



}
