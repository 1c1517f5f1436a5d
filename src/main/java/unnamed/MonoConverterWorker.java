/*
 * Converts one band of rows of a single-plane byte image into the owner's shared byte array,
 * applying the owner's offset, scale and normalize settings. The owner sets rows, width and pixels
 * before submission. Instances run concurrently on disjoint row ranges, each writing only indices
 * x + width*y of its own rows.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class MonoConverterWorker extends SwingWorker {
	
	private int startRow; // Range of rows for which to convert pixels in this worker
	private int endRow;
	
	final EightBitsConverterWorker owner; // mandatory reference to owner

	MonoConverterWorker(EightBitsConverterWorker owner_, int startRow, int endRow) {
		super();
		this.owner = owner_;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	protected Void convertRows() {
		if (this.isCancelled()) return null;
		setProgress(0);
		int x, y, index, shift;
		double value;
		for (y = startRow; y < endRow; y++) {
			shift = this.owner.width * y;
			for (x = 0; x < this.owner.width; x++) {
				index = x + shift;
				value = (this.owner.rows[y][x] & 0xFF);
				// With offset -10, scale 2 and sample 200 the result is 390, clamped to 255; with
				// normalize set it is then divided by scale, giving 127.
				this.owner.pixels[index] = (byte) EightBitsConverterWorker.clamp(this.owner.offset + this.owner.scale * value);
				if (this.owner.normalize) this.owner.pixels[index] = (byte) ((this.owner.pixels[index] & 0xff) / this.owner.scale);
			}
			if (this.isCancelled()) return null;
			// Progress runs from 1 to 99 across the range; an empty range never enters the loop,
			// so its zero divisor is never reached.
			setProgress((int) (1 + 98 * ((double) (y - this.startRow) / (double) (this.endRow - this.startRow))));
		}
		setProgress(100);
		return null;
	}
	
	public void done() {
		try {
	        get();
	    } catch (InterruptedException e) {
	    } catch (ExecutionException e) {
	    	WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerMono"));
	    } catch (CancellationException e) {
	    }
	}
	
	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
