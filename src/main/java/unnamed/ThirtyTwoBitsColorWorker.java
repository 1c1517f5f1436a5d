/*
 * Fills rows startRow up to endRow of the parent's interleaved 32-bit pixel array from
 * colorData[b][y][x]. Each sample goes through offset, scale and clamp32, so unsigned 32-bit
 * values are stored in ints.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ThirtyTwoBitsColorWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	
	final ThirtyTwoBitsWorker parent;
	
	
	ThirtyTwoBitsColorWorker(ThirtyTwoBitsWorker parent, int startRow, int endRow)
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
		
		int rowBase, colBase, index;
		
		for(int y=startRow; y<endRow; y++)
		{
			rowBase = parent.bandStride*y;
			for(int x=0; x<parent.width; x++)
			{
				colBase = x*parent.bands + rowBase;
				for(int b = 0; b < parent.bands; b++)
				{
					index = b + colBase;
					parent.pixels[index] = ThirtyTwoBitsWorker.clamp32(parent.offset + parent.scale*parent.colorData[b][y][x]);
					// The mask reads the stored int as its unsigned value before dividing. For
					// example, a stored -1 is 4294967295, and with scale 4 it becomes
					// 1073741823.75, which clamp32 stores as 1073741823.
					if(parent.normalize)
						parent.pixels[index] = ThirtyTwoBitsWorker.clamp32((parent.pixels[index] & 0xFFFFFFFFL) / parent.scale);
				}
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
		catch(ExecutionException e){ WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerColor")); }
		catch(CancellationException e){}
	}
	
	
	
	@Override
	protected Object doInBackground(){ return convertRows(); }
}
