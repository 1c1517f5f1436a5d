/*
 * Converts rows [startRow, endRow) of a double image into the converter's flat pixel array on a
 * SwingWorker thread. Each sample is scaled, offset and clamped, and optionally divided back by
 * the scale. A running maximum is merged into the converter's shared maxValue under its lock.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Mono counterpart of DoubleColorWorker, for double data. Converts rows [startRow, endRow) of converter.rows into
 * converter.pixels, one sample per pixel.
 */
class DoubleMonoWorker extends SwingWorker
{
	private int startRow;
	private int endRow;
	
	final DoubleConverterWorker converter;
	
	
	DoubleMonoWorker(DoubleConverterWorker converter, int startRow, int endRow)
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
		
		int rowBase, index;
		double bandMax = Double.NEGATIVE_INFINITY;
		
		for(int y=startRow; y<endRow; y++)
		{
			// rows is indexed [y][x], while pixels is row-major with width samples per row.
			rowBase = converter.width*y;
			for(int x=0; x<converter.width; x++)
			{
				index = x + rowBase;
				converter.pixels[index] = DoubleConverterWorker.clamp(converter.offset + converter.scale*converter.rows[y][x]);
				if(converter.normalize) converter.pixels[index] = converter.pixels[index] / converter.scale;
				
				if(converter.pixels[index] > bandMax) bandMax = converter.pixels[index];
			}
			
			// Merging after every row under the converter's lock keeps parallel workers from
			// losing each other's maxValue updates.
			synchronized(converter)
			{
				if(bandMax > converter.maxValue) converter.maxValue = bandMax;
			}
			
			if(isCancelled()) return null;
			
			// For startRow 0, endRow 100 and y 49, this gives 49/100*98+1 = 49.02, which becomes
			// 49.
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
