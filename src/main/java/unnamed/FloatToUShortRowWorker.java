/*
 * Fills one half-open range of rows of a FloatToUShortImageWorker's 16-bit raster. Each nonzero
 * sample read from the owner's data[1] image is divided by the owner's scale and passed through
 * clampToInt, and zero samples are written as 0 without dividing. The owner must set raster,
 * scale, width and numBands before this runs, and no other worker writes these rows.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FloatToUShortRowWorker extends SwingWorker {
	
	private int startRow;
	private int endRow;
	final FloatToUShortImageWorker owner;
	
	public FloatToUShortRowWorker(FloatToUShortImageWorker owner, int startRow, int endRow) {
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
					
					if (sampleSingle != 0) {
						owner.raster.setSample(x,y,k,FloatToUShortImageWorker.clampToInt(sampleSingle/owner.scale));
					}else {
						owner.raster.setSample(x,y,k,0);
					}
				}
			}
			
			
			// Progress spans 1 to 99 over the range; empty ranges never reach this line.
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
