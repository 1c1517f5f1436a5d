/*
 * Counts the pixels of a single-band byte image in arguments[1] that equal 127 (grey), 255 (white)
 * or 0 (black), and returns those counts with their percentages of all pixels. Any other image
 * type makes the worker cancel itself and return null. Bad pixels are white plus black, and grey
 * is reported separately.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class BadPixelMapAnalyser extends SwingWorker
{
	private Object[] arguments;

	public BadPixelMapAnalyser(Object[] passedArguments)
	{
		arguments = passedArguments;
	}
	
	protected Object[] analyse()
	{
        if (isCancelled()) return null;
        setProgress(1);

		int width = ((BufferedImage) arguments[1]).getWidth();
		int height = ((BufferedImage) arguments[1]).getHeight();
		
		// TEST HERE TO ENSURE THAT IMAGE IS OF TYPE UBS WITH 1 BAND
		if (((((BufferedImage) arguments[1]).getRaster().getNumBands() != 1)
				| (((BufferedImage) arguments[1]).getRaster().getSampleModel().getDataType() != DataBuffer.TYPE_BYTE)))
		{
			cancel(true);
		}
        if (isCancelled()) return null;
		
		int g = 0;
		int w = 0;
		int b = 0;
		int totalPixels = 0;
		int value;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Values other than 0, 127 and 255 are counted in no class but still add to the
				// total.
				value = ((BufferedImage) arguments[1]).getRaster().getSample(x, y, 0);
				if (value == 127) g++;
				else if (value == 255) w++;
				else if (value == 0) b++;
			}
            if (isCancelled()) return null;
            // Progress runs from 5 toward 95 as rows are finished.
            setProgress((int) (5 + (90. * ((double) y / (double) height))));
		}
		
		// With a zero-sized image every fraction below is 0/0, which gives NaN.
		totalPixels = width * height;
		
		double fracgrey = (double) g / (double) totalPixels;
		double fracwhite = (double) w / (double) totalPixels;
		double fracblack = (double) b / (double) totalPixels;
		int bPix = w + b;
		// Example: 100 pixels with 3 white and 2 black give bPix 5 and 5.0 percent.
		double fracbpix = (double) bPix / (double) totalPixels;
		// Slots 0 to 8 alternate counts and percentages, with the total in slot 8; slots 9 to 12
		// stay null.
		Object[] returnValues = new Object[13];
		returnValues[0] = Integer.valueOf(bPix);
		returnValues[1] = Double.valueOf(fracbpix * 100.);
		returnValues[2] = Integer.valueOf(w);
		returnValues[3] = Double.valueOf(fracwhite * 100.);
		returnValues[4] = Integer.valueOf(b);
		returnValues[5] = Double.valueOf(fracblack * 100.);
		returnValues[6] = Integer.valueOf(g);
		returnValues[7] = Double.valueOf(fracgrey * 100.);
		returnValues[8] = Integer.valueOf(totalPixels);
		
        if (isCancelled()) return null;
        setProgress(100);
		return returnValues;
	}
	
    @Override
    public void done()
    {
        try { get(); }
        catch (InterruptedException ignore) { } 
        catch (ExecutionException e) 
    	{ 
            WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapAnalyser"));
    	}
        catch (CancellationException ignore) { }
		arguments = null;
    }

	@Override
	protected Object doInBackground()
	{
		return analyse();
	}
}
