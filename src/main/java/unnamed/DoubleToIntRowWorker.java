/*
 * Converts one half-open range of rows for a DoubleToIntImageWorker. It reads each source sample
 * from the owner's data[1] image, divides it by the owner's scale, clamps it and writes it into
 * the owner's shared raster. It depends on the owner having set width, numBands, scale and raster
 * before submission, and it touches only rows from startRow up to but not including endRow.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleToIntRowWorker extends SwingWorker {
	
	private int startRow;
	private int endRow;
	final DoubleToIntImageWorker owner;
	
	public DoubleToIntRowWorker(DoubleToIntImageWorker owner, int startRow, int endRow) {
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
	}


	protected Void convertRows(){

		if(isCancelled() == true){
			return null;
		}
		
		this.setProgress(1);
				
		for (int y=startRow; y<endRow; y++){
			
			if(isCancelled() == true){
				return null;
			}
			
			for(int k=0;k<owner.numBands;k++) {
				for (int x=0; x<owner.width; x++) {
					float sampleSingle = ((BufferedImage)owner.data[1]).getRaster().getSampleFloat(x, y, k);
					
					// Zero samples are written directly, skipping the division and clamp. The long cast
					// keeps values above Integer.MAX_VALUE as their unsigned 32-bit pattern.
					if (sampleSingle != 0) {
						owner.raster.setSample(x,y,k,(int)(long)DoubleToIntImageWorker.clamp(sampleSingle/owner.scale));
					}else {
						owner.raster.setSample(x,y,k,0);
					}
				}
			}
			
			
			// Progress runs from 1 toward 99 by rows finished: rows 0 to 10 at y 4 give 4/10*98+1
			// = 40. An empty range skips the loop, so this division never sees a zero span.
			this.setProgress((int)(((((float)y-startRow)/((float)endRow-startRow))*98)+1));

		}
		
		//Exit if cancelled
		if(isCancelled() == true){
			return null;
		}

		//Show done
		this.setProgress(100);
		return null;
	}
	
	@Override
	public void done(){
		try {
			get();
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			
			WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
		}catch (CancellationException e){

		}

	}
	
	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
