/*
 * Mono counterpart of the colour band worker: for rows startRow up to endRow it writes one
 * unsigned 16-bit sample per pixel at width*y + x. The sample comes from monoData[y][x] through
 * offset, scale and clamp16, and is optionally divided by scale again.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SixteenBitsMonoWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	
	final SixteenBitsWorker parent;
	
	
	SixteenBitsMonoWorker(SixteenBitsWorker parent, int startRow, int endRow)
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
			rowBase = parent.width*y;
			for(int x=0; x<parent.width; x++)
			{
				index = x + rowBase;
				parent.pixels[index] = (short) (SixteenBitsWorker.clamp16(parent.offset + parent.scale*parent.monoData[y][x]));
				if(parent.normalize) parent.pixels[index] = (short) ((parent.pixels[index] & 0xFFFF) / parent.scale);
			}
			
			// Cancellation is checked once per row, so a cancelled band stops after finishing its
			// current row and leaves the later rows at zero.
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
