/*
 * Demosaics an image held in a WritableRaster as a background task, filling the interleaved
 * three-channel samples from one of three recognised 6x6 colour filter layouts. demosaic() picks a
 * table of 36 offsets for the layout and exposes the raster's backing array through the field that
 * matches its data type. It then splits the rows into overlapping strips and runs two passes of
 * per-type workers on a shared executor: a green pass, then a red/blue pass that is submitted only
 * after every green strip has finished. Each worker receives this instance and its row range, so
 * the offsets, sizes and array fields are the state they share. Progress runs from 1 to 40 in the
 * first pass and from 40 to 99 in the second, and reaches 100 only on success; cancellation,
 * interruption or a worker failure stops the task and cancels the remaining workers.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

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
 * Extends the raw SwingWorker type, so doInBackground returns Object, and done() runs after it
 * finishes, using get() to report the outcome.
 */
public class AdaptiveXTransDemosaic extends SwingWorker {
	final static double SCALE_FACTOR = (Math.pow(2.0D, 32.0D) / 4000.0D);

	/**
	 * 255, the largest unsigned 8-bit value, held in a short because a byte cannot hold it as a
	 * positive number.
	 */
	static final short MAX_BYTE = (short) (Math.pow(2.0D, 8.0D) - 1.0D);
	/**
	 * 65535, the largest unsigned 16-bit value, used as the upper bound in clampToShort.
	 */
	static final int MAX_SHORT = (int) (Math.pow(2.0D, 16.0D) - 1.0D);
	/**
	 * 4294967295, the largest unsigned 32-bit value, held in a long because it exceeds
	 * Integer.MAX_VALUE.
	 */
	static final long MAX_INT = (long) (Math.pow(2.0D, 32.0D) - 1.0D);

	/**
	 * Both source and destination of the demosaic; released in done().
	 */
	private WritableRaster raster;
	/**
	 * Compared literally against the three pattern strings in demosaic(); with no match, every
	 * offset keeps the zero set by the constructor.
	 */
	private String cfaPattern;

	private int width;
	/**
	 * Fields from here on are package-visible for the workers, which receive this instance; height
	 * is reduced by one in demosaic() when it is odd.
	 */
	int height;
	private int dataType;
	int channels;
	/**
	 * Number of array elements per image row, channels times width; for example, a width of 4000
	 * gives 12000.
	 */
	int rowStride;
	/**
	 * During a run, only the field that matches the raster's data type is set; all of them are
	 * nulled on success and again in done().
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;

	/**
	 * Element offsets from a tile origin, filled by demosaic() for the selected pattern and zero
	 * until then.
	 */
	int neighbourOffset01;
	int neighbourOffset02;
	int neighbourOffset03;
	int neighbourOffset04;
	int neighbourOffset05;
	int neighbourOffset06;
	int neighbourOffset07;
	int neighbourOffset08;
	int neighbourOffset09;
	int neighbourOffset10;
	int neighbourOffset11;
	int neighbourOffset12;
	int neighbourOffset13;
	int neighbourOffset14;
	int neighbourOffset15;
	int neighbourOffset16;
	int neighbourOffset17;
	int neighbourOffset18;
	int neighbourOffset19;
	int neighbourOffset20;
	int neighbourOffset21;
	int neighbourOffset22;
	int neighbourOffset23;
	int neighbourOffset24;
	int neighbourOffset25;
	int neighbourOffset26;
	int neighbourOffset27;
	int neighbourOffset28;
	int neighbourOffset29;
	int neighbourOffset30;
	int neighbourOffset31;
	int neighbourOffset32;
	int neighbourOffset33;
	int neighbourOffset34;
	int neighbourOffset35;
	int neighbourOffset36;

	/**
	 * Only stores the inputs; sizes, offsets and array references are derived later in demosaic(),
	 * so they reflect the raster as it is when the task runs.
	 */
	public AdaptiveXTransDemosaic(WritableRaster rasterIn, String camPatternIn) {
		neighbourOffset01 = 0;
		neighbourOffset02 = 0;
		neighbourOffset03 = 0;
		neighbourOffset04 = 0;
		neighbourOffset05 = 0;
		neighbourOffset06 = 0;
		neighbourOffset07 = 0;
		neighbourOffset08 = 0;
		neighbourOffset09 = 0;
		neighbourOffset10 = 0;
		neighbourOffset11 = 0;
		neighbourOffset12 = 0;
		neighbourOffset13 = 0;
		neighbourOffset14 = 0;
		neighbourOffset15 = 0;
		neighbourOffset16 = 0;
		neighbourOffset17 = 0;
		neighbourOffset18 = 0;
		neighbourOffset19 = 0;
		neighbourOffset20 = 0;
		neighbourOffset21 = 0;
		neighbourOffset22 = 0;
		neighbourOffset23 = 0;
		neighbourOffset24 = 0;
		neighbourOffset25 = 0;
		neighbourOffset26 = 0;
		neighbourOffset27 = 0;
		neighbourOffset28 = 0;
		neighbourOffset29 = 0;
		neighbourOffset30 = 0;
		neighbourOffset31 = 0;
		neighbourOffset32 = 0;
		neighbourOffset33 = 0;
		neighbourOffset34 = 0;
		neighbourOffset35 = 0;
		neighbourOffset36 = 0;

		raster = rasterIn;
		cfaPattern = camPatternIn;
	}

	/**
	 * Returns null on every path; the outcome shows only as changes to the raster's data and to
	 * the progress and cancellation state. It must run before done() clears raster and cfaPattern,
	 * which holds because doInBackground calls it.
	 */
	protected Void demosaic() {
		// A task cancelled before it starts does no work and never touches the raster.
		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		this.width = raster.getWidth();
		this.height = raster.getHeight();

		// An odd height is trimmed by one, so 1001 rows are split as 1000; the width is not
		// adjusted.
		if (height % 2 == 1) {
			height--;
		}

		// The offsets below are built for three interleaved samples per pixel.
		channels = 3;
		rowStride = channels * width;

		// offsets into the interleaved RGB data of one 6x6 tile:
		// 01-20 green samples (+1), 21-28 red samples (+0), 29-36 blue samples (+2)
		String tempCfaPattern = cfaPattern;
		// Each offset is column*channels + row*rowStride + sample index. For width 4000 (rowStride
		// 12000), offset 01 here is 4*3 + 5*12000 + 1 = 60013, which is sample 1 of column 4, row
		// 5 of the tile.
		if (tempCfaPattern.equals("RBGGGGBRGGGGRBGG")) {
			neighbourOffset01 = 4 * channels + 5 * rowStride + 1;
			neighbourOffset02 = 5 * rowStride + 1;
			neighbourOffset03 = 1 * channels + 5 * rowStride + 1;
			neighbourOffset04 = 3 * channels + 5 * rowStride + 1;
			neighbourOffset05 = 5 * channels + 1;
			neighbourOffset06 = 2 * channels + 1;
			neighbourOffset07 = 4 * channels + 1 * rowStride + 1;
			neighbourOffset08 = 1 * rowStride + 1;
			neighbourOffset09 = 1 * channels + 1 * rowStride + 1;
			neighbourOffset10 = 3 * channels + 1 * rowStride + 1;
			neighbourOffset11 = 4 * channels + 2 * rowStride + 1;
			neighbourOffset12 = 2 * rowStride + 1;
			neighbourOffset13 = 1 * channels + 2 * rowStride + 1;
			neighbourOffset14 = 3 * channels + 2 * rowStride + 1;
			neighbourOffset15 = 5 * channels + 3 * rowStride + 1;
			neighbourOffset16 = 2 * channels + 3 * rowStride + 1;
			neighbourOffset17 = 4 * channels + 4 * rowStride + 1;
			neighbourOffset18 = 4 * rowStride + 1;
			neighbourOffset19 = 1 * channels + 4 * rowStride + 1;
			neighbourOffset20 = 3 * channels + 4 * rowStride + 1;
			neighbourOffset21 = 2 * channels + 5 * rowStride;
			neighbourOffset22 = 4 * channels;
			neighbourOffset23 = 0;
			neighbourOffset24 = 2 * channels + 1 * rowStride;
			neighbourOffset25 = 5 * channels + 2 * rowStride;
			neighbourOffset26 = 1 * channels + 3 * rowStride;
			neighbourOffset27 = 3 * channels + 3 * rowStride;
			neighbourOffset28 = 5 * channels + 4 * rowStride;
			neighbourOffset29 = 5 * channels + 5 * rowStride + 2;
			neighbourOffset30 = 1 * channels + 2;
			neighbourOffset31 = 3 * channels + 2;
			neighbourOffset32 = 5 * channels + 1 * rowStride + 2;
			neighbourOffset33 = 2 * channels + 2 * rowStride + 2;
			neighbourOffset34 = 4 * channels + 3 * rowStride + 2;
			neighbourOffset35 = 3 * rowStride + 2;
			neighbourOffset36 = 2 * channels + 4 * rowStride + 2;
		} else if (tempCfaPattern.equals("GBRGGBGRBGGRGBRG")) {
			neighbourOffset01 = 1;
			neighbourOffset02 = 2 * channels + 1;
			neighbourOffset03 = 3 * channels + 1;
			neighbourOffset04 = 5 * channels + 1;
			neighbourOffset05 = 1 * channels + 1 * rowStride + 1;
			neighbourOffset06 = 4 * channels + 1 * rowStride + 1;
			neighbourOffset07 = 0 + 2 * rowStride + 1;
			neighbourOffset08 = 2 * channels + 2 * rowStride + 1;
			neighbourOffset09 = 3 * channels + 2 * rowStride + 1;
			neighbourOffset10 = 5 * channels + 2 * rowStride + 1;
			neighbourOffset11 = 0 + 3 * rowStride + 1;
			neighbourOffset12 = 2 * channels + 3 * rowStride + 1;
			neighbourOffset13 = 3 * channels + 3 * rowStride + 1;
			neighbourOffset14 = 5 * channels + 3 * rowStride + 1;
			neighbourOffset15 = 1 * channels + 4 * rowStride + 1;
			neighbourOffset16 = 4 * channels + 4 * rowStride + 1;
			neighbourOffset17 = 0 + 5 * rowStride + 1;
			neighbourOffset18 = 2 * channels + 5 * rowStride + 1;
			neighbourOffset19 = 3 * channels + 5 * rowStride + 1;
			neighbourOffset20 = 5 * channels + 5 * rowStride + 1;
			neighbourOffset21 = 4 * channels;
			neighbourOffset22 = 1 * rowStride;
			neighbourOffset23 = 2 * channels + 1 * rowStride;
			neighbourOffset24 = 4 * channels + 2 * rowStride;
			neighbourOffset25 = 1 * channels + 3 * rowStride;
			neighbourOffset26 = 3 * channels + 4 * rowStride;
			neighbourOffset27 = 5 * channels + 4 * rowStride;
			neighbourOffset28 = 1 * channels + 5 * rowStride;
			neighbourOffset29 = 1 * channels + 2;
			neighbourOffset30 = 3 * channels + 1 * rowStride + 2;
			neighbourOffset31 = 5 * channels + 1 * rowStride + 2;
			neighbourOffset32 = 1 * channels + 2 * rowStride + 2;
			neighbourOffset33 = 4 * channels + 3 * rowStride + 2;
			neighbourOffset34 = 0 + 4 * rowStride + 2;
			neighbourOffset35 = 2 * channels + 4 * rowStride + 2;
			neighbourOffset36 = 4 * channels + 5 * rowStride + 2;
		} else if (tempCfaPattern.equals("GGGGBRGGGGRBGGGG")) {
			neighbourOffset01 = 4 * channels + 4 * rowStride + 1;
			neighbourOffset02 = 4 * rowStride + 1;
			neighbourOffset03 = 1 * channels + 4 * rowStride + 1;
			neighbourOffset04 = 3 * channels + 4 * rowStride + 1;
			neighbourOffset05 = 5 * channels + 5 * rowStride + 1;
			neighbourOffset06 = 2 * channels + 5 * rowStride + 1;
			neighbourOffset07 = 4 * channels + 1;
			neighbourOffset08 = 1;
			neighbourOffset09 = 1 * channels + 1;
			neighbourOffset10 = 3 * channels + 1;
			neighbourOffset11 = 4 * channels + 1 * rowStride + 1;
			neighbourOffset12 = 1 * rowStride + 1;
			neighbourOffset13 = 1 * channels + 1 * rowStride + 1;
			neighbourOffset14 = 3 * channels + 1 * rowStride + 1;
			neighbourOffset15 = 5 * channels + 2 * rowStride + 1;
			neighbourOffset16 = 2 * channels + 2 * rowStride + 1;
			neighbourOffset17 = 4 * channels + 3 * rowStride + 1;
			neighbourOffset18 = 3 * rowStride + 1;
			neighbourOffset19 = 1 * channels + 3 * rowStride + 1;
			neighbourOffset20 = 3 * channels + 3 * rowStride + 1;
			neighbourOffset21 = 2 * channels + 4 * rowStride;
			neighbourOffset22 = 4 * channels + 5 * rowStride;
			neighbourOffset23 = 5 * rowStride;
			neighbourOffset24 = 2 * channels;
			neighbourOffset25 = 5 * channels + 1 * rowStride;
			neighbourOffset26 = 1 * channels + 2 * rowStride;
			neighbourOffset27 = 3 * channels + 2 * rowStride;
			neighbourOffset28 = 5 * channels + 3 * rowStride;
			neighbourOffset29 = 5 * channels + 4 * rowStride + 2;
			neighbourOffset30 = 1 * channels + 5 * rowStride + 2;
			neighbourOffset31 = 3 * channels + 5 * rowStride + 2;
			neighbourOffset32 = 5 * channels + 2;
			neighbourOffset33 = 2 * channels + 1 * rowStride + 2;
			neighbourOffset34 = 4 * channels + 2 * rowStride + 2;
			neighbourOffset35 = 2 * rowStride + 2;
			neighbourOffset36 = 2 * channels + 3 * rowStride + 2;
		}

		// The DataBuffer type code selects the branch below: 0 is byte, 1 unsigned short, 2 signed
		// short, 3 int, 4 float and 5 double, as in java.awt.image.DataBuffer.
		dataType = raster.getDataBuffer().getDataType();
		int threads = AstroPixelProcessor.threadCount;
		// The row count is divided by the thread count, plus one so the strips cover every row
		// after integer division, then rounded up to a multiple of 6 so each strip starts on a
		// tile boundary. For example, height 1000 with 4 threads gives 1000/4 + 1 = 251, rounded
		// up to 252.
		int stripHeight = height / threads + 1;

		if (stripHeight % 6 != 0) {
			stripHeight += 6 - stripHeight % 6;
		}
		int[][] hSplit = new int[threads][2];

		// Each range extends 6 rows past both ends of its strip, so neighbouring ranges overlap by
		// 12 rows. With strips of 252, range 0 is -6 to 258, 1 is 246 to 510, 2 is 498 to 762 and
		// 3 is 750 to 1014; the first starts below 0, the last passes height, and the values reach
		// the workers unclipped.
		for (int i = 0; i < threads; i++) {
			hSplit[i][0] = i * stripHeight - 6;
			hSplit[i][1] = (i + 1) * stripHeight + 6;
		}

		// Byte branch. The branches that follow repeat the same two-phase sequence and differ only
		// in the array they expose and the worker classes they create.
		if (dataType == 0) {
			// The workers share the buffer's own data array, so their writes change the raster in
			// place.
			byteData = ((DataBufferByte) raster.getDataBuffer()).getData();

			ByteAdaptiveXTransGreenDemosaicWorker[] bat = null;
			bat = new ByteAdaptiveXTransGreenDemosaicWorker[threads];
			// All green workers are submitted before any is waited on, so the strips run
			// concurrently on the executor's threads.
			for (int i = 0; i < threads; i++) {
				bat[i] = new ByteAdaptiveXTransGreenDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(bat[i]);
			}

			for (int i = 0; i < threads; i++) {
				// Waits on the workers in index order by polling every millisecond, which lets the
				// loop report progress while worker 0 runs; later workers are checked only after
				// the earlier ones are done.
				while (!bat[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						// An interrupt during the sleep cancels every unfinished worker of this
						// phase, drops the references and returns without reaching
						// setProgress(100).
						if (bat != null) {
							for (int j = 0; j < threads; j++) {
								if (bat[j] != null) {
									if (!bat[j].isDone()) {
										bat[j].cancel(true);
									}
									bat[j] = null;
								}
							}
							bat = null;
						}
						return null;
					}

					// Only worker 0's progress is shown, mapped from 0..100 into 1..40 (100 * 0.39
					// + 1 = 40); once that worker finishes, the value stays put while the others
					// complete.
					if (i == 0) {
						setProgress((int) (bat[i].getProgress() * 0.39D + 1.0D));
					}
				}
				// get() rethrows whatever ended the worker's task; each failure kind cancels this
				// task, and a worker error is first shown in a dialog labelled with the worker
				// type.
				try {
					bat[i].get();
					bat[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"ByteAdaptiveXTransGreenDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				// After a cancellation from any source, including one requested from outside, the
				// remaining workers of this phase are cancelled and the method returns before the
				// red/blue pass starts.
				if (isCancelled()) {
					if (bat != null) {
						for (int j = 0; j < threads; j++) {
							if (bat[j] != null) {
								if (!bat[j].isDone()) {
									bat[j].cancel(true);
								}
								bat[j] = null;
							}
						}
						bat = null;
					}
					return null;
				}
			}
			// Reached only when every green worker finished normally; the red/blue workers get the
			// same row ranges.
			bat = null;
			ByteAdaptiveXTransRedBlueDemosaicWorker[] bnrbt = null;
			bnrbt = new ByteAdaptiveXTransRedBlueDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				bnrbt[i] = new ByteAdaptiveXTransRedBlueDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(bnrbt[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!bnrbt[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (bnrbt != null) {
							for (int j = 0; j < threads; j++) {
								if (bnrbt[j] != null) {
									if (!bnrbt[j].isDone()) {
										bnrbt[j].cancel(true);
									}
									bnrbt[j] = null;
								}
							}
							bnrbt = null;
						}
						return null;
					}

					if (i == 0) {
						// The second phase maps worker 0's progress into 40..99 (100 * 0.59 + 40 =
						// 99); 100 is set only at the end of the method.
						setProgress((int) (bnrbt[i].getProgress() * 0.59D + 40.0D));
					}
				}
				try {
					bnrbt[i].get();
					bnrbt[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"ByteAdaptiveXTransRedBlueDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (bnrbt != null) {
						for (int j = 0; j < threads; j++) {
							if (bnrbt[j] != null) {
								if (!bnrbt[j].isDone()) {
									bnrbt[j].cancel(true);
								}
								bnrbt[j] = null;
							}
						}
						bnrbt = null;
					}
					return null;
				}
			}
			bnrbt = null;
		} else if (((dataType == 1 ? 1 : 0) | (dataType == 2 ? 1 : 0)) != 0) {
			if (dataType == 1)
				shortData = ((DataBufferUShort) raster.getDataBuffer())
						.getData();
			else if (dataType == 2) {
				shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
			}

			ShortAdaptiveXTransGreenDemosaicWorker2[] sat = null;
			sat = new ShortAdaptiveXTransGreenDemosaicWorker2[threads];
			for (int i = 0; i < threads; i++) {
				sat[i] = new ShortAdaptiveXTransGreenDemosaicWorker2(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(sat[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!sat[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (sat != null) {
							for (int j = 0; j < threads; j++) {
								if (sat[j] != null) {
									if (!sat[j].isDone()) {
										sat[j].cancel(true);
									}
									sat[j] = null;
								}
							}
							sat = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (sat[i].getProgress() * 0.39D + 1.0D));
					}
				}
				try {
					sat[i].get();
					sat[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"ShortAdaptiveXTransGreenDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (sat != null) {
						for (int j = 0; j < threads; j++) {
							if (sat[j] != null) {
								if (!sat[j].isDone()) {
									sat[j].cancel(true);
								}
								sat[j] = null;
							}
						}
						sat = null;
					}
					return null;
				}
			}
			sat = null;
			ShortAdaptiveXTransRedBlueDemosaicWorker[] snrbt = null;
			snrbt = new ShortAdaptiveXTransRedBlueDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				snrbt[i] = new ShortAdaptiveXTransRedBlueDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(snrbt[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!snrbt[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (snrbt != null) {
							for (int j = 0; j < threads; j++) {
								if (snrbt[j] != null) {
									if (!snrbt[j].isDone()) {
										snrbt[j].cancel(true);
									}
									snrbt[j] = null;
								}
							}
							snrbt = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (snrbt[i].getProgress() * 0.59D + 40.0D));
					}
				}
				try {
					snrbt[i].get();
					snrbt[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"ShortAdaptiveXTransRedBlueDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (snrbt != null) {
						for (int j = 0; j < threads; j++) {
							if (snrbt[j] != null) {
								if (!snrbt[j].isDone()) {
									snrbt[j].cancel(true);
								}
								snrbt[j] = null;
							}
						}
						snrbt = null;
					}
					return null;
				}
			}
			snrbt = null;
		} else if (dataType == 3) {
			// 32-bit int samples, run through the same two phases with the integer workers.
			intData = ((DataBufferInt) raster.getDataBuffer()).getData();
			IntegerAdaptiveXTransGreenDemosaicWorker[] iat = null;
			iat = new IntegerAdaptiveXTransGreenDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				iat[i] = new IntegerAdaptiveXTransGreenDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(iat[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!iat[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (iat != null) {
							for (int j = 0; j < threads; j++) {
								if (iat[j] != null) {
									if (!iat[j].isDone()) {
										iat[j].cancel(true);
									}
									iat[j] = null;
								}
							}
							iat = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (iat[i].getProgress() * 0.39D + 1.0D));
					}
				}
				try {
					iat[i].get();
					iat[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"IntegerAdaptiveXTransGreenDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (iat != null) {
						for (int j = 0; j < threads; j++) {
							if (iat[j] != null) {
								if (!iat[j].isDone()) {
									iat[j].cancel(true);
								}
								iat[j] = null;
							}
						}
						iat = null;
					}
					return null;
				}
			}
			iat = null;
			IntegerAdaptiveXTransRedBlueDemosaicWorker[] inrbt = null;
			inrbt = new IntegerAdaptiveXTransRedBlueDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				inrbt[i] = new IntegerAdaptiveXTransRedBlueDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(inrbt[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!inrbt[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (inrbt != null) {
							for (int j = 0; j < threads; j++) {
								if (inrbt[j] != null) {
									if (!inrbt[j].isDone()) {
										inrbt[j].cancel(true);
									}
									inrbt[j] = null;
								}
							}
							inrbt = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (inrbt[i].getProgress() * 0.59D + 40.0D));
					}
				}
				try {
					inrbt[i].get();
					inrbt[i] = null;
				} catch (InterruptedException ie) {
					cancel(true); } catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"IntegerAdaptiveXTransRedBlueDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (inrbt != null) {
						for (int j = 0; j < threads; j++) {
							if (inrbt[j] != null) {
								if (!inrbt[j].isDone()) {
									inrbt[j].cancel(true);
								}
								inrbt[j] = null;
							}
						}
						inrbt = null;
					}
					return null;
				}
			}
			inrbt = null;
		} else if (dataType == 4) {
			// Float samples, run through the same two phases with the float workers.
			floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();
			FloatAdaptiveXTransGreenDemosaicWorker[] fat = null;
			fat = new FloatAdaptiveXTransGreenDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				fat[i] = new FloatAdaptiveXTransGreenDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(fat[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!fat[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (fat != null) {
							for (int j = 0; j < threads; j++) {
								if (fat[j] != null) {
									if (!fat[j].isDone()) {
										fat[j].cancel(true);
									}
									fat[j] = null;
								}
							}
							fat = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (fat[i].getProgress() * 0.39D + 1.0D));
					}
				}
				try {
					fat[i].get();
					fat[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"FloatAdaptiveXTransGreenDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (fat != null) {
						for (int j = 0; j < threads; j++) {
							if (fat[j] != null) {
								if (!fat[j].isDone()) {
									fat[j].cancel(true);
								}
								fat[j] = null;
							}
						}
						fat = null;
					}
					return null;
				}
			}
			fat = null;
			FloatAdaptiveXTransRedBlueDemosaicWorker[] fnrbt = null;
			fnrbt = new FloatAdaptiveXTransRedBlueDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				fnrbt[i] = new FloatAdaptiveXTransRedBlueDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(fnrbt[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!fnrbt[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (fnrbt != null) {
							for (int j = 0; j < threads; j++) {
								if (fnrbt[j] != null) {
									if (!fnrbt[j].isDone()) {
										fnrbt[j].cancel(true);
									}
									fnrbt[j] = null;
								}
							}
							fnrbt = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (fnrbt[i].getProgress() * 0.59D + 40.0D));
					}
				}
				try {
					fnrbt[i].get();
					fnrbt[i] = null;
				} catch (InterruptedException ie) {
					cancel(true); } catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"FloatAdaptiveXTransRedBlueDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (fnrbt != null) {
						for (int j = 0; j < threads; j++) {
							if (fnrbt[j] != null) {
								if (!fnrbt[j].isDone()) {
									fnrbt[j].cancel(true);
								}
								fnrbt[j] = null;
							}
						}
						fnrbt = null;
					}
					return null;
				}
			}
			fnrbt = null;
		} else if (dataType == 5) {
			// Double samples, run through the same two phases with the double workers.
			doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
			DoubleAdaptiveXTransGreenDemosaicWorker[] dat = null;
			dat = new DoubleAdaptiveXTransGreenDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				dat[i] = new DoubleAdaptiveXTransGreenDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(dat[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!dat[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (dat != null) {
							for (int j = 0; j < threads; j++) {
								if (dat[j] != null) {
									if (!dat[j].isDone()) {
										dat[j].cancel(true);
									}
									dat[j] = null;
								}
							}
							dat = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (dat[i].getProgress() * 0.39D + 1.0D));
					}
				}
				try {
					dat[i].get();
					dat[i] = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"DoubleAdaptiveXTransGreenDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (dat != null) {
						for (int j = 0; j < threads; j++) {
							if (dat[j] != null) {
								if (!dat[j].isDone()) {
									dat[j].cancel(true);
								}
								dat[j] = null;
							}
						}
						dat = null;
					}
					return null;
				}
			}
			dat = null;
			DoubleAdaptiveXTransRedBlueDemosaicWorker[] dnrbt = null;
			dnrbt = new DoubleAdaptiveXTransRedBlueDemosaicWorker[threads];
			for (int i = 0; i < threads; i++) {
				dnrbt[i] = new DoubleAdaptiveXTransRedBlueDemosaicWorker(this,
						hSplit[i][0], hSplit[i][1]);
				(AstroPixelProcessor.executorA).submit(dnrbt[i]);
			}

			for (int i = 0; i < threads; i++) {
				while (!dnrbt[i].isDone()) {
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
						if (dnrbt != null) {
							for (int j = 0; j < threads; j++) {
								if (dnrbt[j] != null) {
									if (!dnrbt[j].isDone()) {
										dnrbt[j].cancel(true);
									}
									dnrbt[j] = null;
								}
							}
							dnrbt = null;
						}
						return null;
					}

					if (i == 0) {
						setProgress((int) (dnrbt[i].getProgress() * 0.59D + 40.0D));
					}
				}
				try {
					dnrbt[i].get();
					dnrbt[i] = null;
				} catch (InterruptedException ie) {
					cancel(true); } catch (ExecutionException ee1) {
					WorkerErrorDialog.showWorkerError(ee1, new String(
							"DoubleAdaptiveXTransRedBlueDemosaicWorker"));
					cancel(true); } catch (CancellationException ce) {
					cancel(true);
				}
				if (isCancelled()) {
					if (dnrbt != null) {
						for (int j = 0; j < threads; j++) {
							if (dnrbt[j] != null) {
								if (!dnrbt[j].isDone()) {
									dnrbt[j].cancel(true);
								}
								dnrbt[j] = null;
							}
						}
						dnrbt = null;
					}
					return null;
				}
			}
			dnrbt = null;
		} else {
			// Any other data type code cancels the task, so the check after this chain returns
			// without processing.
			cancel(true);
		}
		// Every branch that ends in cancellation has already returned; this check covers the
		// unsupported-type case and a cancel requested from outside after a branch's last check.
		if (isCancelled()) {
			return null;
		}
		// Drops the references to the backing arrays on success; the data stays in the raster.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;

		if (isCancelled()) {
			return null;
		}
		// Reached only when both passes completed without cancellation.
		setProgress(100);

		return null;
	}

	/**
	 * SwingWorker calls this on the event dispatch thread once the task ends or is cancelled. Here
	 * get() only reports how demosaic() ended: an exception it threw is shown in a dialog, while
	 * interruption and cancellation are ignored.
	 */
	@Override
	public void done() {
		try {
			get();
		}

		catch (InterruptedException ie) {
		} catch (ExecutionException ee1) {
			WorkerErrorDialog.showWorkerError(ee1, new String("DemosaicAdaptiveXTrans"));
		} catch (CancellationException ce) {
		}
		// References are cleared on every outcome, so the instance no longer holds the image or
		// its arrays after done().
		raster = null;
		cfaPattern = null;

		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}

	/**
	 * Bounds the value to 0..255, then truncates toward zero; 128 to 255 come out as negative
	 * bytes with the same bit pattern. For example, 300.7 becomes 255 and is stored as -1, and
	 * 12.9 becomes 12. NaN passes both tests and casts to 0.
	 */
	static byte clampToByte(double x) {
		if (x > MAX_BYTE) {
			x = MAX_BYTE;
		}
		if (x < 0.0D) {
			x = 0.0D;
		}
		return (byte) (int) x;
	}

	/**
	 * Same scheme for 16 bits: 70000 becomes 65535, stored as (short) -1; fractions are truncated,
	 * and NaN becomes 0.
	 */
	static short clampToShort(double x) {
		if (x > MAX_SHORT) {
			x = MAX_SHORT;
		}
		if (x < 0.0D) {
			x = 0.0D;
		}
		return (short) (int) x;
	}

	/**
	 * Negative inputs become 0 and fractions are truncated toward zero; NaN fails both
	 * comparisons, and (int) NaN gives 0.
	 */
	static int clampToInt(double x) {
		if (x > MAX_INT) {
			x = MAX_INT;
		}
		if (x < 0.0D) {
			x = 0.0D;
		}
		return (int) x;
	}

	/**
	 * Bounds the value to 0..1 before narrowing to float, so 1.7 gives 1.0f and -0.2 gives 0.0f.
	 * NaN passes through as NaN because both comparisons are false.
	 */
	static float clampToFloat(double x) {
		if (x > 1.0D) {
			x = 1.0D;
		}
		if (x < 0.0D) {
			x = 0.0D;
		}
		return (float) x;
	}

	/**
	 * Same 0..1 bound as clampToFloat, but kept in double precision; NaN is returned unchanged.
	 */
	static double clampToUnit(double x) {
		if (x > 1.0D) {
			x = 1.0D;
		}
		if (x < 0.0D) {
			x = 0.0D;
		}
		return x;
	}

	private static byte clampIntToByte(int x, short maxValue) {
		if (x > maxValue) {
			x = maxValue;
		}
		if (x < 0) {
			x = 0;
		}
		return (byte) x;
	}

	private static short clampIntToShort(int x, int maxValue) {
		if (x > maxValue) {
			x = maxValue;
		}
		if (x < 0) {
			x = 0;
		}
		return (short) x;
	}

	private static int clampLongToInt(long x, long maxValue) {
		if (x > maxValue) {
			x = maxValue;
		}
		if (x < 0L) {
			x = 0L;
		}
		return (int) x;
	}

	private static float clampFloatToLimit(float x, double maxValue) {
		if (x > maxValue) {
			x = (float) maxValue;
		}
		if (x < 0.0F) {
			x = 0.0F;
		}
		return x;
	}

	private static double clampDoubleToLimit(double x, double maxValue) {
		if (x > maxValue) {
			x = maxValue;
		}
		if (x < 0.0D) {
			x = 0.0D;
		}
		return x;
	}

	/**
	 * Runs on a SwingWorker background thread; the null from demosaic() is the result that get()
	 * returns in done().
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
