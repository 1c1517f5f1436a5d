/*
 * Selects a converter worker by the FITS BITPIX value (8, 16, 32, -32 or -64), runs it on
 * IntegrationController.executor, mirrors its progress and returns its payload unchanged. Every
 * branch passes source, offset, scale, dimensions and normalize in the same order, then drops its
 * own source reference so only the child holds the data. The child is polled every millisecond. If
 * that wait is interrupted, the child is cancelled and null is returned. A failure or cancellation
 * of the child cancels this worker, which then returns null, and any other BITPIX leaves the
 * payload null.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FitsConverterWorker extends SwingWorker {
	private Object source;
	private double offset;
	private double scale;
	private int dimensions;
	private int bitpix;
	private boolean normalize;

	public FitsConverterWorker(
			Object source,
			double offset,
			double scale,
			int dimensions,
			int bitpix,
			boolean normalize
	) {
		this.source = source;
		this.offset = offset;
		this.scale = scale;
		this.dimensions = dimensions;
		this.bitpix = bitpix;
		this.normalize = normalize;
	}
	
	protected Object[] convert() {
		if (this.isCancelled()) return null;
		this.setProgress(0);
		Object[] payload = null;
		// FITS BITPIX convention: positive values are integer bit widths, while -32 and -64 mean
		// IEEE single and double precision.
		if (this.bitpix == 8) {
			// The fourth argument is the dimension count; EightBitsConverterWorker stores it in
			// its bitpix field and branches on 2 or 3.
			EightBitsConverterWorker w = new EightBitsConverterWorker(
					this.source,
					this.offset,
					this.scale,
					this.dimensions,
					this.normalize
			);
			// Releasing this reference lets the array be collected once the child clears its own,
			// even while this worker is still waiting.
			this.source = null;
			IntegrationController.executor.submit(w); // complex processing to prepare bitmap data
			// Polling rather than blocking in get() lets progress be forwarded: a child at 50
			// shows 1 + 49 = 50 here, and a finished child shows 99 until this worker sets 100.
			while (!w.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// Unlike the wait loops inside the children, an interrupt here stops the child
					// and abandons the whole conversion.
					w.cancel(true);
					return null;
				}
				this.setProgress((int) (1 + 0.98 * w.getProgress()));
			}
			try {
				// get() rethrows a child's failure as ExecutionException, which is shown in a
				// dialog tagged with the child's name before this worker cancels itself.
				payload = (Object[]) w.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("EightBitsFitsConverter"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			w = null;
			if (this.isCancelled()) return null;
		} else if (this.bitpix == 16) {
			// Same sequence as the 8-bit branch, with a 16-bit child and its own dialog tag.
			SixteenBitsWorker w = new SixteenBitsWorker(
					this.source,
					this.offset,
					this.scale,
					this.dimensions,
					this.normalize
			);
			this.source = null;
			IntegrationController.executor.submit(w); // complex processing to prepare bitmap data
			while (!w.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					w.cancel(true);
					return null;
				}
				this.setProgress((int) (1 + 0.98 * w.getProgress()));
			}
			try {
				payload = (Object[]) w.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("SixteenBitsFitsConverter"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			w = null;
			if (this.isCancelled()) return null;
		} else if (this.bitpix == 32) {
			ThirtyTwoBitsWorker w = new ThirtyTwoBitsWorker(
					this.source,
					this.offset,
					this.scale,
					this.dimensions,
					this.normalize
			);
			this.source = null;
			IntegrationController.executor.submit(w); // complex processing to prepare bitmap data
			while (!w.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					w.cancel(true);
					return null;
				}
				this.setProgress((int) (1 + 0.98 * w.getProgress()));
			}
			try {
				payload = (Object[]) w.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ThirtytwoBitsFitsConverter"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			w = null;
			if (this.isCancelled()) return null;
		} else if (this.bitpix == -32) {
			// Same sequence again; -32 and -64 route to the float and double children.
			FloatConverterWorker w = new FloatConverterWorker(
					this.source,
					this.offset,
					this.scale,
					this.dimensions,
					this.normalize
			);
			this.source = null;
			IntegrationController.executor.submit(w); // complex processing to prepare bitmap data
			while (!w.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					w.cancel(true);
					return null;
				}
				this.setProgress((int) (1 + 0.98 * w.getProgress()));
			}
			try {
				payload = (Object[]) w.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("FloatFitsConverter"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			w = null;
			if (this.isCancelled()) return null;
		} else if (this.bitpix == -64) {
			DoubleConverterWorker w = new DoubleConverterWorker(
					this.source,
					this.offset,
					this.scale,
					this.dimensions,
					this.normalize
			);
			this.source = null;
			IntegrationController.executor.submit(w); // complex processing to prepare bitmap data
			while (!w.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					w.cancel(true);
					return null;
				}
				this.setProgress((int) (1 + 0.98 * w.getProgress()));
			}
			try {
				payload = (Object[]) w.get();
			} catch (InterruptedException e) {
				this.cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("DoubleFitsConverter"));
				this.cancel(true);
			} catch (CancellationException e) {
				this.cancel(true);
			}
			w = null;
			if (this.isCancelled()) return null;
		}
		// Also reached with a null payload when BITPIX matched none of the branches.
		if (this.isCancelled()) return null;
		this.setProgress(100);
		return payload;
	}
	
	/**
	 * Swing calls this on the event dispatch thread after doInBackground ends; get() rethrows a
	 * failure of convert() itself for the dialog, while cancellation and interruption are ignored.
	 */
	public void done() {
		try {
	        get();
	    } catch (InterruptedException e) {
	    } catch (ExecutionException e) {
	    	WorkerErrorDialog.showWorkerError(e, new String("FitsConverter"));
	    } catch (CancellationException e) {
	    }
		this.source = null;
	}
	
	@Override
	protected Object doInBackground() {
		return convert();
	}
}
