/*
 * Disposes the worker's frame and clears its holder reference, meant to be run as a Runnable.
 */
package unnamed;

class DisposeAndClearB implements Runnable
{
	final ImageProcessingWorker worker;
	
	DisposeAndClearB(ImageProcessingWorker thiswrk)
	{
		worker = thiswrk;
	}

	@Override
	public void run() 
	{
		worker.frameHolder.frame.dispose();
		worker.frameHolder.frame = null;
	}
}
