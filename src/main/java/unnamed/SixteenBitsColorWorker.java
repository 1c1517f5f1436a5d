/*
 * Fills rows startRow up to endRow of the parent's interleaved 16-bit pixel array from
 * colorData[b][y][x]. Each sample is mapped through offset and scale and clamped to 0..65535.
 * Several of these workers run at once on disjoint row bands built by SixteenBitsWorker.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class SixteenBitsColorWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	
	final SixteenBitsWorker parent;
	
	
	SixteenBitsColorWorker(SixteenBitsWorker parent, int startRow, int endRow)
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
					// Casting the clamped double to short keeps the unsigned bit pattern, so 65535
					// is stored as -1. The mask with 0xFFFF in the normalize step reads it back as
					// 65535 before dividing by scale.
					parent.pixels[index] = (short) (SixteenBitsWorker.clamp16(parent.offset + parent.scale*parent.colorData[b][y][x]));
					if(parent.normalize) parent.pixels[index] = (short) ((parent.pixels[index] & 0xFFFF) / parent.scale);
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
