/*
 * Mono counterpart of the colour band worker: for rows startRow up to endRow it writes one sample
 * per pixel from monoData[y][x] through offset, scale and clamp32. When normalize is set, it
 * divides the unsigned value by scale and clamps again.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ThirtyTwoBitsMonoWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	
	final ThirtyTwoBitsWorker parent;
	
	
	ThirtyTwoBitsMonoWorker(ThirtyTwoBitsWorker parent, int startRow, int endRow)
	{
		super();
		this.parent = parent;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	
	
	protected Void convertRows()
	{
		if(isCancelled()) return null;
		
		setProgress(0);
		
		int rowBase, index;
		
		for(int y=startRow; y<endRow; y++)
		{
			// Mono rows are width samples long, so row y starts at width*y; for example, width 100
			// puts pixel (5,2) at 205.
			rowBase = parent.width*y;
			for(int x=0; x<parent.width; x++)
			{
				index = x + rowBase;
				parent.pixels[index] = ThirtyTwoBitsWorker.clamp32(parent.offset + parent.scale*parent.monoData[y][x]);
				if(parent.normalize)
					parent.pixels[index] = ThirtyTwoBitsWorker.clamp32((parent.pixels[index] & 0xFFFFFFFFL) / parent.scale);
			}
			
			if(isCancelled()) return null;
			
			setProgress((int) (((double)(y - startRow) / (endRow - startRow))*98. + 1.));
		}
		
		setProgress(100);
		return null;
	}
	
	
	
	@Override
	public void done()
	{
		try
		{
			get();
		}
		catch(InterruptedException e){} 
		catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerMono")); }
		catch(CancellationException e){}
	}
	
	
	
	@Override
	protected Object doInBackground(){ return convertRows(); }
}
