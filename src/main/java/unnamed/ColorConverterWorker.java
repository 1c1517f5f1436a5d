/*
 * Converts one band of rows of a multi-plane byte image into the owner's shared interleaved byte
 * array. It reads the owner's planes3d, offset, scale and normalize fields and writes only the
 * indices of its own rows. The owner must set planes, lineStride, width and pixels before
 * submitting it, and several of these workers run at once on disjoint row ranges.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorConverterWorker extends SwingWorker {
	
	private int startRow; // Range of rows for which to convert pixels in this worker
	private int endRow;
	
	final EightBitsConverterWorker owner; // mandatory reference to owner

	ColorConverterWorker(EightBitsConverterWorker owner_, int startRow, int endRow) {
		super();
		this.owner = owner_;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	protected Void convertRows() {
		if (this.isCancelled()) return null;
		setProgress(0);
		int x, y, index, shift;
		final int planeCount = this.owner.planes;
		double value;
		for (y = startRow; y < endRow; y++) {
			shift = this.owner.lineStride * y;
			for (x = 0; x < this.owner.width; x++) {
				// With width 4 and 3 planes, lineStride is 12, so pixel x=2, y=1, plane 1 lands at
				// index 1 + 6 + 12 = 19.
				int pixelBase = x * planeCount + shift;
				for (int plane = 0; plane < planeCount; plane++) {
					index = plane + pixelBase;
					// & 0xFF reads the signed source byte as 0..255 before offset and scale are
					// applied.
					value = (this.owner.planes3d[plane][y][x] & 0xFF);
					this.owner.pixels[index] = (byte) EightBitsConverterWorker.clamp(this.owner.offset + this.owner.scale * value);
					if (this.owner.normalize) this.owner.pixels[index] = (byte) ((this.owner.pixels[index] & 0xff) / this.owner.scale);
				}
			}
			if (this.isCancelled()) return null;
			setProgress((int) (1 + 98 * ((double) (y - this.startRow) / (this.endRow - this.startRow))));
		}
		setProgress(100);
		return null;
	}
	
	public void done() {
		try {
	        get();
	    } catch (InterruptedException e) {
	    } catch (ExecutionException e) {
	    	WorkerErrorDialog.showWorkerError(e, new String("ConverterWorkerColor"));
	    } catch (CancellationException e) {
	    }
	}
	
	@Override
	protected Object doInBackground() {
		return convertRows();
	}
}
