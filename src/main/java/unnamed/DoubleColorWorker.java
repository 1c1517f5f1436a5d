/*
 * Fills the converter's interleaved pixel array for rows [startRow, endRow) of its 3-D planar
 * source, so several workers can each take a band. Each sample becomes offset + scale times the
 * plane value, with negatives raised to 0, and the band's largest result is merged into the shared
 * maxValue under the converter's lock.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class DoubleColorWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	
	final DoubleConverterWorker converter;
	
	
	DoubleColorWorker(DoubleConverterWorker converter, int startRow, int endRow)
	{
		super();
		this.converter = converter;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	
	
	protected Void convertRows()
	{
		if(isCancelled()) return null;
		
		setProgress(0);
		
		int rowBase, colBase, index;
		double bandMax = Double.NEGATIVE_INFINITY;
		
		for(int y=startRow; y<endRow; y++)
		{
			rowBase = converter.lineStride*y;
			for(int x=0; x<converter.width; x++)
			{
				// Plane p of pixel x is sample p of that pixel; with 3 planes and lineStride 12, y
				// = 1, x = 2, p = 1 gives index 12 + 6 + 1 = 19.
				colBase = x*converter.planes + rowBase;
				for(int p = 0; p < converter.planes; p++)
				{
					index = p + colBase;
					converter.pixels[index] = DoubleConverterWorker.clamp(converter.offset + converter.scale*converter.planes3d[p][y][x]);
					// bandMax sees the divided value when normalize is set.
					if(converter.normalize) converter.pixels[index] = converter.pixels[index] / converter.scale;
					
					if(converter.pixels[index] > bandMax) bandMax = converter.pixels[index];
				}
			}
			
			synchronized(converter)
			{
				if(bandMax > converter.maxValue) converter.maxValue = bandMax;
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
