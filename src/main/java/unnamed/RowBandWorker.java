/*
 * Scales one horizontal band of rows, from s inclusive to e exclusive, of the image held by its
 * owning ChannelScaleWorker, reading numBands, w, chan and max from that owner, which must set
 * them before submitting the worker. Each sample is multiplied by its band's factor, clamped to
 * between 0 and max, and written back in place.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Swingworker which scales row-wise blocks of channels
 */
class RowBandWorker extends SwingWorker {
	final ChannelScaleWorker owner;
	private int e;
	private int s;
	
	RowBandWorker(ChannelScaleWorker owner, int st, int en) {
		super();
		
		this.owner=owner;
		this.s=st;
		this.e=en;
	}
	
	protected Void processRows() {
		if(this.isCancelled())
			return null;
		
		setProgress(1);
		for(int y=this.s;y<this.e;y++) {
			// Cancellation is checked once per row, so a cancelled band stops at a row boundary.
			if(this.isCancelled())
				return null;
			
			for(int c=0;c<owner.numBands;c++) {
				for(int x=0;x<owner.w;x++) {
					/*
					Scale (multiply channel), clamp to maximum, set channel
					 */
					((BufferedImage)this.owner.arguments[1]).getRaster().setSample(x,y,c,ChannelScaleWorker.clampToMax(((BufferedImage)this.owner.arguments[1]).getRaster().getSampleDouble(x,y,c)*this.owner.chan[c],this.owner.max));
				}
			}
			// Row fraction mapped onto 1 to 99: for rows 0 to 100, after row 49 progress is
			// 1+98*0.49, cast down to 49.
			setProgress((int)(1+98f*((double)(y-s)/(e-s))));
		}
		
		if(this.isCancelled())
			return null;
		
		setProgress(100);
		
		return null;
	}
	
	@Override
	public void done() {
		try {
			get();
		} catch(InterruptedException ie) {} catch(ExecutionException ee) {
			WorkerErrorDialog.showWorkerError(ee,new String("MultiplyChannelsInBlockWorker"));
		} catch(CancellationException ce) {}
	}
	
	@Override
	protected Object doInBackground() {
		return processRows();
	}
}
