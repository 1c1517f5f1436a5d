/*
 * Demosaics a Bayer-mosaic image held in a WritableRaster with three samples per pixel, as a
 * SwingWorker whose background step splits the rows into overlapping bands and submits one worker
 * task per band to a shared executor. Before any worker is built, the run fixes the geometry (even
 * height, strides) and four Bayer offsets in package-visible fields, and takes the raster's
 * backing array for its data type. Each worker receives this object and so shares that state. The
 * workers are then awaited in order, with progress taken from the first one, and an interrupt,
 * failure or cancellation cancels the rest. The static clamp helpers convert double results into
 * each sample type.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Produces no value; callers follow it through progress and cancellation.
 */
public class AdaptiveEdgeDemosaic extends SwingWorker<Void, Void> {
	//fields
	private WritableRaster raster;
	private String bayerPattern;
	private int width;
	/**
	 * Reduced to an even count in demosaic, so the rows pair up into whole 2x2 Bayer blocks; an
	 * odd last row is left out.
	 */
	int height;
	private int dataType;
	/**
	 * Fixed at 3 samples per pixel; rowStride is 3 * width, so a width of 4000 gives 12000 samples
	 * per row.
	 */
	int pixelStride;
	int rowStride;
	/**
	 * Only the array matching the raster's data type is set during a run; the others stay null.
	 * Each comes from the DataBuffer's getData, which returns the raster's own storage.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;

	/**
	 * Unsigned ceilings for the integer sample types: 255, 65535 and 4294967295.
	 */
	private static final short MAX_BYTE = (short) ((Math.pow(2, 8)) - 1);
	private static final int MAX_USHORT = (int) ((Math.pow(2, 16)) - 1);
	private static final long MAX_UINT = (long) ((Math.pow(2, 32)) - 1);
	/**
	 * Equals 2^32 / 4000, about 1073741.824.
	 */
	static final double UINT_SCALE = Math.pow(2.0, 32.0) / 4000.0;
	
	/**
	 * Sample indexes within one 2x2 block, each being a pixel's position plus its channel: offset0
	 * is the red site, offset1 and offset2 are the green sites, and offset3 is the blue site.
	 */
	int offset2 = 0;
	int offset0 = 0;
	int offset1 = 0;
	int offset3 = 0;

	/**
	 * Only stores its arguments; width, height and data type are read when the task runs.
	 */
	public AdaptiveEdgeDemosaic(WritableRaster raster, String bayerPattern) {
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}

	protected Void demosaic() {
		//check for cancellation
		if(isCancelled()) {
			return null;
		}
		
		//set progress
		setProgress(1);

		//get width and height
		width = raster.getWidth();
		height = raster.getHeight();

		// Example: a height of 3001 becomes 3000.
		if (height %2 == 1) {
			height--;
		}

		//calculate strides
		pixelStride = 3;
		rowStride = pixelStride * width;

		//simplify bayerPattern
		final String simplePattern;

		// Any pattern other than the four listed falls back to RGGB.
		String newBayerPattern = "RGGB";

		if (bayerPattern.equals("RGGB"))
			newBayerPattern = "RGGB";

		else if (bayerPattern.equals("GBRG"))
			newBayerPattern = "GBRG";

		else if (bayerPattern.equals("BGGR"))
			newBayerPattern = "BGGR";

		else if (bayerPattern.equals("GRBG"))
			newBayerPattern = "GRBG";

		simplePattern = newBayerPattern;

		//set offsets
		if (simplePattern.equals("RGGB")) {
			// RGGB trace with width 10: rowStride is 30, so offset3 = 30 + 3 + 2 = 35, the blue
			// sample of pixel (1,1).
			offset0 = 0;
			offset1 = pixelStride + 1;
			offset2 = rowStride + 1;
			offset3 = rowStride + pixelStride + 2;
		} else if (simplePattern.equals("GBRG")) {
			offset0 = rowStride;
			offset1 = rowStride + pixelStride + 1;
			offset2 = 1;
			offset3 = pixelStride + 2;
		} else if (simplePattern.equals("BGGR")) {
			offset0 = rowStride + pixelStride;
			offset1 = rowStride + 1;
			offset2 = pixelStride + 1;
			offset3 = 2;
		} else if (simplePattern.equals("GRBG")) {
			offset0 = pixelStride;
			offset1 = 1;
			offset2 = rowStride + pixelStride + 1;
			offset3 = rowStride + 2;
		}

		//get data type
		dataType = raster.getDataBuffer().getDataType();

		// Example: height 1000 with 8 workers gives 1000 / 8 + 1 = 126, which is already even. An
		// odd result is bumped so that each band starts on a block boundary.
		final int WORKERS = AstroPixelProcessor.threadCount;
		int segmentLength = (height / WORKERS) + 1;
		if (segmentLength % 2 != 0) {
			segmentLength++;
		}
		int[][] workerCodes = new int[WORKERS][2];
		for (int w = 0; w < WORKERS; w++) {
			// Each band extends 2 rows past its segment on both sides. With segments of 126,
			// worker 0 gets -2..128 and worker 1 gets 124..254. The last worker's upper bound
			// (1010 here) can exceed height, and these bounds are passed on as they are.
			workerCodes[w][0] = (w * segmentLength) - 2;
			workerCodes[w][1] = ((w + 1) * segmentLength) + 2;
		}

		//demosaic by data type
		boolean isShort = dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT;
		if (dataType == DataBuffer.TYPE_BYTE) {
			byteData = ((DataBufferByte) raster.getDataBuffer()).getData();
			AdaptiveDemosaicWorker3[] workers = new AdaptiveDemosaicWorker3[WORKERS];
			
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new AdaptiveDemosaicWorker3(this, workerCodes[i][0], workerCodes[i][1]);
				// All bands are submitted before any is awaited, so they run concurrently on the
				// executor.
				AstroPixelProcessor.executorA.submit(workers[i]);
			}
			
			for (int i = 0; i < workers.length; i++) {
				// Polls each worker every millisecond in submission order. This keeps this thread
				// free to report progress and to notice interrupts.
				while (!workers[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException iE) {
						//cleanly dispose of workers
						if (workers != null) {
							// An interrupt while sleeping cancels every unfinished worker and ends
							// the run without reaching setProgress(100).
							for (int j = 0; j < workers.length; j++) {
								if (workers[j] != null) {
									if (!workers[j].isDone())
										workers[j].cancel(true);
									workers[j] = null;
								}
							}
							workers = null;
						}
						
						return null;
					}
					
					// Only the first worker drives progress: its 0..100 maps to 35..95, so 50
					// reports 65.
					if (i == 0)
						setProgress((int)((workers[i].getProgress() * 0.60D) + 35D));
				}
				
				try {
					// get rethrows whatever the worker threw. Each branch turns any failure into
					// cancellation of this task, and then the check below stops the remaining
					// workers.
					workers[i].get();
					workers[i] = null;
				} catch (InterruptedException iE) {
					cancel(true);
				} catch (ExecutionException eE) {
					// A worker exception is shown to the user under this label before the whole
					// run is cancelled.
					WorkerErrorDialog.showWorkerError(eE, new String("ByteAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (CancellationException cE) {
					cancel(true);
				}
				
				//check for cancellation in between workers
				if (isCancelled()) {
					//cleanly dispose of workers
					if (workers != null) {
						// Runs when this task was cancelled from outside or by the catches above.
						// Workers that are still running get cancel(true), and every reference is
						// dropped.
						for (int j = 0; j < workers.length; j++) {
							if (workers[j] != null) {
								if (!workers[j].isDone())
									workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}
					
					return null;
				}
			}
		} else if (isShort) {
			if (dataType == DataBuffer.TYPE_USHORT) {
				// The short and ushort buffers differ only in how their values are read; here both
				// yield a short[] view of the raster.
				shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
			} else if (dataType == DataBuffer.TYPE_SHORT) {
				shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
			}
			// Same submit, poll and collect sequence as the byte branch; only the array and worker
			// class differ.
			AdaptiveEdgeDemosaicWorker[] workers = new AdaptiveEdgeDemosaicWorker[WORKERS];
			
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new AdaptiveEdgeDemosaicWorker(this, workerCodes[i][0], workerCodes[i][1]);
				AstroPixelProcessor.executorA.submit(workers[i]);
			}
			
			for (int i = 0; i < workers.length; i++) {
				while (!workers[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException iE) {
						//cleanly dispose of workers
						if (workers != null) {
							for (int j = 0; j < workers.length; j++) {
								if (workers[j] != null) {
									if (!workers[j].isDone())
										workers[j].cancel(true);
									workers[j] = null;
								}
							}
							workers = null;
						}
						
						return null;
					}
					
					if (i == 0)
						setProgress((int)((workers[i].getProgress() * 0.60D) + 35D));
				}

				try {
					workers[i].get();
					workers[i] = null;
				} catch (InterruptedException iE) {
					cancel(true);
				} catch (ExecutionException eE) {
					WorkerErrorDialog.showWorkerError(eE, new String("ShortAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (CancellationException cE) {
					cancel(true);
				}
				
				//check for cancellation in between workers
				if (isCancelled()) {
					//cleanly dispose of workers
					if (workers != null) {
						for (int j = 0; j < workers.length; j++) {
							if (workers[j] != null) {
								if (!workers[j].isDone())
									workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}
					
					return null;
				}
			}
		} else if (dataType == DataBuffer.TYPE_INT) {
			intData = ((DataBufferInt) raster.getDataBuffer()).getData();
			// Same sequence, for 32-bit integer samples.
			IntegerAdaptiveEdgeDemosaicWorker[] workers = new IntegerAdaptiveEdgeDemosaicWorker[WORKERS];
			
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new IntegerAdaptiveEdgeDemosaicWorker(this, workerCodes[i][0], workerCodes[i][1]);
				AstroPixelProcessor.executorA.submit(workers[i]);
			}
			
			for (int i = 0; i < workers.length; i++) {
				while (!workers[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException iE) {
						//cleanly dispose of workers
						if (workers != null) {
							for (int j = 0; j < workers.length; j++) {
								if (workers[j] != null) {
									if (!workers[j].isDone())
										workers[j].cancel(true);
									workers[j] = null;
								}
							}
							workers = null;
						}
						
						return null;
					}
					
					if (i == 0)
						setProgress((int)((workers[i].getProgress() * 0.60D) + 35D));
				}
				
				try {
					workers[i].get();
					workers[i] = null;
				} catch (InterruptedException iE) {
					cancel(true);
				} catch (ExecutionException eE) {
					WorkerErrorDialog.showWorkerError(eE, new String("IntegerAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (CancellationException cE) {
					cancel(true);
				}
				
				//check for cancellation in between workers
				if (isCancelled()) {
					//cleanly dispose of workers
					if (workers != null) {
						for (int j = 0; j < workers.length; j++) {
							if (workers[j] != null) {
								if (!workers[j].isDone())
									workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}
					
					return null;
				}
			}
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();
			// Same sequence, for float samples.
			FloatAdaptiveEdgeDemosaicWorker[] workers = new FloatAdaptiveEdgeDemosaicWorker[WORKERS];
			
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new FloatAdaptiveEdgeDemosaicWorker(this, workerCodes[i][0], workerCodes[i][1]);
				AstroPixelProcessor.executorA.submit(workers[i]);
			}
			
			for (int i = 0; i < workers.length; i++) {
				while (!workers[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException iE) {
						//cleanly dispose of workers
						if (workers != null) {
							for (int j = 0; j < workers.length; j++) {
								if (workers[j] != null) {
									if (!workers[j].isDone())
										workers[j].cancel(true);
									workers[j] = null;
								}
							}
							workers = null;
						}
						
						return null;
					}
					
					if (i == 0)
						setProgress((int)((workers[i].getProgress() * 0.60D) + 35D));
				}
				
				try {
					workers[i].get();
					workers[i] = null;
				} catch (InterruptedException iE) {
					cancel(true);
				} catch (ExecutionException eE) {
					WorkerErrorDialog.showWorkerError(eE, new String("FloatAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (CancellationException cE) {
					cancel(true);
				}
				
				//check for cancellation in between workers
				if (isCancelled()) {
					//cleanly dispose of workers
					if (workers != null) {
						for (int j = 0; j < workers.length; j++) {
							if (workers[j] != null) {
								if (!workers[j].isDone())
									workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}
					
					return null;
				}
			}
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
			// Same sequence, for double samples.
			EdgeDemosaicWorker[] workers = new EdgeDemosaicWorker[WORKERS];
			
			for (int i = 0; i < workers.length; i++) {
				workers[i] = new EdgeDemosaicWorker(this, workerCodes[i][0], workerCodes[i][1]);
				AstroPixelProcessor.executorA.submit(workers[i]);
			}
			
			for (int i = 0; i < workers.length; i++) {
				while (!workers[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException iE) {
						//cleanly dispose of workers
						if (workers != null) {
							for (int j = 0; j < workers.length; j++) {
								if (workers[j] != null) {
									if (!workers[j].isDone())
										workers[j].cancel(true);
									workers[j] = null;
								}
							}
							workers = null;
						}
						
						return null;
					}
					
					if (i == 0)
						setProgress((int)((workers[i].getProgress() * 0.60D) + 35D));
				}
				
				try {
					workers[i].get();
					workers[i] = null;
				} catch (InterruptedException iE) {
					cancel(true);
				} catch (ExecutionException eE) {
					WorkerErrorDialog.showWorkerError(eE, new String("DoubleAdaptiveEdgeDemosaicWorker"));
					cancel(true);
				} catch (CancellationException cE) {
					cancel(true);
				}
				
				//check for cancellation in between workers
				if (isCancelled()) {
					//cleanly dispose of workers
					if (workers != null) {
						for (int j = 0; j < workers.length; j++) {
							if (workers[j] != null) {
								if (!workers[j].isDone())
									workers[j].cancel(true);
								workers[j] = null;
							}
						}
						workers = null;
					}
					
					return null;
				}
			}
		} else {
			// Any other buffer type is not processed; cancelling makes the check below return
			// early.
			cancel(true);
		}
		
		//check for cancellation
		if(isCancelled()) {
			return null;
		}

		//clean up memory
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;
		
		//check for cancellation
		if(isCancelled()) {
			return null;
		}
		
		//set progress
		setProgress(100);

		return null;
	}

	/**
	 * SwingWorker calls done after the background step ends, whether it ended normally or through
	 * cancellation.
	 */
	@Override
	public void done() {
		// get surfaces an exception thrown by demosaic itself; interrupts and cancellations are
		// ignored here.
		try {
			get();
		} catch (InterruptedException iE) {
			//do nothing
		} catch (ExecutionException eE) {
			//show worker error
			WorkerErrorDialog.showWorkerError(eE, new String("DemosaicAdaptiveEdge"));
		} catch (CancellationException cE) {
			//do nothing
		}
		
		//clean up memory
		raster = null;
		bayerPattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}

	/**
	 * Limits the value to 0..255, then narrows through int with the cast, so fractions are
	 * truncated and 255 is stored as the byte -1 (0xFF). NaN passes both checks and becomes 0.
	 */
	static byte clampToByte(double val) {
		if (val > MAX_BYTE)
			val = MAX_BYTE;

		if (val < 0)
			val = 0;

		return (byte) val;
	}

	/**
	 * Limits the value to 0..65535 and keeps the low 16 bits, so 65535 is stored as the short -1
	 * (0xFFFF).
	 */
	static short clampToShort(double val) {
		if (val > MAX_USHORT)
			val = MAX_USHORT;

		if (val < 0)
			val = 0;

		return (short) val;
	}

	/**
	 * The long step matters: a double above Integer.MAX_VALUE cast straight to int would saturate.
	 * Through long, 4294967295 keeps its low 32 bits and becomes -1 (0xFFFFFFFF).
	 */
	static int clampToInt(double val) {
		if (val > MAX_UINT)
			val = MAX_UINT;

		if (val < 0)
			val = 0;

		return (int) (long) val;
	}

	/**
	 * The ceiling is supplied by the caller; a NaN value fails both comparisons and is returned as
	 * NaN.
	 */
	static float clampToFloat(double val, double maxVal) {
		if (val > maxVal)
			val = maxVal;

		if (val < 0)
			val = 0;

		return (float) val;
	}

	/**
	 * Same rule as clampToFloat, without narrowing.
	 */
	static double clampToDouble(double val, double maxVal) {
		if (val > maxVal)
			val = maxVal;

		if (val < 0)
			val = 0;

		return val;
	}

	/**
	 * Runs the whole demosaic on the SwingWorker's background thread.
	 */
	@Override
	protected Void doInBackground() {
		return demosaic();
	}
}
