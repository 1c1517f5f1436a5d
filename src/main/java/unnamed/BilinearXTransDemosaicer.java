/*
 * Demosaics an X-Trans raster whose buffer holds three interleaved samples per pixel (width * 3
 * per row), using one worker pool sized by AstroPixelProcessor.threadCount. A background run first
 * picks, from the exact filter-pattern string, the buffer offsets of the green, red and blue sites
 * in one 6x6 tile, counted from the tile's top-left sample. It then grabs the buffer's backing
 * array for the raster's data type and splits the rows into blocks of a multiple of 6 rows,
 * widened by 6 boundary rows each side. One type-matched worker per block receives this instance
 * and reads the shared fields (offsets, dimensions, array). The run polls the workers in order,
 * drives progress from the first, and cancels all of them on interruption, failure or
 * cancellation, after which done() reports errors and releases every reference.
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
 * BilinearXTransDemosaicer demosaics data from Xtrans sensors using bilinear interpolation.
 * The image is split into blocks of rows that are processed in parallel by workers
 * matching the raster's data type.
 */
public class BilinearXTransDemosaicer extends SwingWorker {

	/**
	 * Largest unsigned values for 8, 16 and 32 bits: 255, 65535 and 4294967295. MAX_UINT is a long
	 * because the last does not fit in an int.
	 */
	static final short MAX_UBYTE = (short) (Math.pow(2, 8) - 1);
	static final int MAX_USHORT = (int) (Math.pow(2, 16) - 1);
	static final long MAX_UINT = (long) (Math.pow(2, 32) - 1);

	/**
	 * Set by the constructor and read only when the background run starts; done() clears it.
	 */
	private WritableRaster raster;
	/**
	 * Compared with String.equals against three fixed 16-letter patterns; any other value matches
	 * no branch and leaves every offset at its initial 0.
	 */
	private String filterPattern;
	private int width;
	/**
	 * Package-visible like the fields below, so the workers, which are given this instance, can
	 * read them; after the run starts it may be one less than the raster's height.
	 */
	int height;
	private int dataType;
	/**
	 * channels is always 3 and rowStride is width * 3, both set at the start of demosaic(); every
	 * offset is built from these two.
	 */
	int channels, rowStride;
	/**
	 * At most one of these arrays is non-null during a run, the one matching the buffer's data
	 * type; USHORT and SHORT rasters both use shortData.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;
	
	// Offset from pixel in top-left corner for 20 green pixels
	int pixelOffsetG = 0, pixelOffsetH = 0, pixelOffsetI = 0, pixelOffsetJ = 0,
			pixelOffsetK = 0, pixelOffsetL = 0, pixelOffsetM = 0, pixelOffsetN = 0,
			pixelOffsetO = 0, pixelOffsetP = 0, pixelOffsetQ = 0, pixelOffsetR = 0,
			pixelOffsetS = 0, pixelOffsetT = 0, pixelOffsetU = 0, pixelOffsetV = 0,
			pixelOffsetW = 0, pixelOffsetX = 0, pixelOffsetY = 0, pixelOffsetZ = 0;

	// Offset from pixel in top-left corner for 8 red pixels
	int pixelOffsetUpperA = 0, pixelOffsetUpperB = 0, pixelOffsetUpperC = 0,
			pixelOffsetUpperD = 0, pixelOffsetUpperE = 0, pixelOffsetUpperF = 0,
			pixelOffsetUpperG = 0, pixelOffsetUpperH = 0;

	// Offset from pixel in top-left corner for 8 blue pixels 
	int pixelOffsetUpperI = 0, pixelOffsetUpperJ = 0, pixelOffsetUpperK = 0,
			pixelOffsetUpperL = 0, pixelOffsetUpperM = 0, pixelOffsetUpperN = 0,
			pixelOffsetUpperO = 0, pixelOffsetUpperP = 0;

	/**
	 * Only stores its arguments; nothing is read from the raster until the SwingWorker's
	 * background run calls demosaic().
	 */
	public BilinearXTransDemosaicer(WritableRaster r, String fP) {
		raster = r;
		filterPattern = fP;
	}

	/**
	 * Runs on the background thread, and the field values it sets are what the workers read, so
	 * offsets, height and the data array must be assigned before any worker is submitted. The
	 * result is always null; a failure shows up only as cancellation of this worker.
	 */
	protected Void demosaic() {

		// Handle cancellation
		if (isCancelled())
			return null;
		// Progress starts at 1 and, while waiting, is mapped into 35..95 from the first worker's
		// progress, then set to 100 on success.
		setProgress(1);

		width = raster.getWidth();
		height = raster.getHeight();
		
		// Trims the last row of an odd-height image so height is even, e.g. 1001 becomes 1000;
		// only the field changes, not the raster.
		if (height % 2 == 1)
			height--;

		channels = 3;
		// Samples per image row; for width 100 this is 300, so one row down adds 300 and one pixel
		// right adds 3.
		rowStride = width * channels;

		// Each offset is channels * column + rowStride * row inside the 6x6 tile, plus the channel
		// index: +1 for green sites, +2 for blue, none for red. With width 100, pixelOffsetG here
		// is 12 + 1500 + 1 = 1513 (column 4, row 5, green).
		if (filterPattern.equals("RBGGGGBRGGGGRBGG")) {
			pixelOffsetG = (4 * channels) + (5 * rowStride) + 1;
			pixelOffsetH = (5 * rowStride) + 1;
			pixelOffsetI = (1 * channels) + (5 * rowStride) + 1;
			pixelOffsetJ = (3 * channels) + (5 * rowStride) + 1;
			pixelOffsetK = (5 * channels) + 1;
			pixelOffsetL = (2 * channels) + 1;
			pixelOffsetM = (4 * channels) + (1 * rowStride) + 1;
			pixelOffsetN = (1 * rowStride) + 1;
			pixelOffsetO = (1 * channels) + (1 * rowStride) + 1;
			pixelOffsetP = (3 * channels) + (1 * rowStride) + 1;
			pixelOffsetQ = (4 * channels) + (2 * rowStride) + 1;
			pixelOffsetR = (2 * rowStride) + 1;
			pixelOffsetS = (1 * channels) + (2 * rowStride) + 1;
			pixelOffsetT = (3 * channels) + (2 * rowStride) + 1;
			pixelOffsetU = (5 * channels) + (3 * rowStride) + 1;
			pixelOffsetV = (2 * channels) + (3 * rowStride) + 1;
			pixelOffsetW = (4 * channels) + (4 * rowStride) + 1;
			pixelOffsetX = (4 * rowStride) + 1;
			pixelOffsetY = (1 * channels) + (4 * rowStride) + 1;
			pixelOffsetZ = (3 * channels) + (4 * rowStride) + 1;

			// Red sites: no channel term, so each offset points at the red sample of its pixel.
			pixelOffsetUpperA = (2 * channels) + (5 * rowStride);
			pixelOffsetUpperB = (4 * channels);
			pixelOffsetUpperC = 0;
			pixelOffsetUpperD = (2 * channels) + (1 * rowStride);
			pixelOffsetUpperE = (5 * channels) + (2 * rowStride);
			pixelOffsetUpperF = (1 * channels) + (3 * rowStride);
			pixelOffsetUpperG = (3 * channels) + (3 * rowStride);
			pixelOffsetUpperH = (5 * channels) + (4 * rowStride);

			// Blue sites: the trailing + 2 selects the third sample of the pixel.
			pixelOffsetUpperI = (5 * channels) + (5 * rowStride) + 2;
			pixelOffsetUpperJ = (1 * channels) + 2;
			pixelOffsetUpperK = (3 * channels) + 2;
			pixelOffsetUpperL = (5 * channels) + (1 * rowStride) + 2;
			pixelOffsetUpperM = (2 * channels) + (2 * rowStride) + 2;
			pixelOffsetUpperN = (4 * channels) + (3 * rowStride) + 2;
			pixelOffsetUpperO = (3 * rowStride) + 2;
			pixelOffsetUpperP = (2 * channels) + (4 * rowStride) + 2;
		} else if (filterPattern.equals("GBRGGBGRBGGRGBRG")) {
			pixelOffsetG = 1;
			pixelOffsetH = (2 * channels) + 1;
			pixelOffsetI = (3 * channels) + 1;
			pixelOffsetJ = (5 * channels) + 1;
			pixelOffsetK = (1 * channels) + (1 * rowStride) + 1;
			pixelOffsetL = (4 * channels) + (1 * rowStride) + 1;
			pixelOffsetM = 0 + (2 * rowStride) + 1;
			pixelOffsetN = (2 * channels) + (2 * rowStride) + 1;
			pixelOffsetO = (3 * channels) + (2 * rowStride) + 1;
			pixelOffsetP = (5 * channels) + (2 * rowStride) + 1;
			pixelOffsetQ = 0 + (3 * rowStride) + 1;
			pixelOffsetR = (2 * channels) + (3 * rowStride) + 1;
			pixelOffsetS = (3 * channels) + (3 * rowStride) + 1;
			pixelOffsetT = (5 * channels) + (3 * rowStride) + 1;
			pixelOffsetU = (1 * channels) + (4 * rowStride) + 1;
			pixelOffsetV = (4 * channels) + (4 * rowStride) + 1;
			pixelOffsetW = 0 + (5 * rowStride) + 1;
			pixelOffsetX = (2 * channels) + (5 * rowStride) + 1;
			pixelOffsetY = (3 * channels) + (5 * rowStride) + 1;
			pixelOffsetZ = (5 * channels) + (5 * rowStride) + 1;

			pixelOffsetUpperA = (4 * channels);
			pixelOffsetUpperB = (1 * rowStride);
			pixelOffsetUpperC = (2 * channels) + (1 * rowStride);
			pixelOffsetUpperD = (4 * channels) + (2 * rowStride);
			pixelOffsetUpperE = (1 * channels) + (3 * rowStride);
			pixelOffsetUpperF = (3 * channels) + (4 * rowStride);
			pixelOffsetUpperG = (5 * channels) + (4 * rowStride);
			pixelOffsetUpperH = (1 * channels) + (5 * rowStride);
			pixelOffsetUpperI = (1 * channels) + 2;
			pixelOffsetUpperJ = (3 * channels) + (1 * rowStride) + 2;
			pixelOffsetUpperK = (5 * channels) + (1 * rowStride) + 2;
			pixelOffsetUpperL = (1 * channels) + (2 * rowStride) + 2;
			pixelOffsetUpperM = (4 * channels) + (3 * rowStride) + 2;
			pixelOffsetUpperN = 0 + (4 * rowStride) + 2;
			pixelOffsetUpperO = (2 * channels) + (4 * rowStride) + 2;
			pixelOffsetUpperP = (4 * channels) + (5 * rowStride) + 2;
		} else if (filterPattern.equals("GGGGBRGGGGRBGGGG")) {
			pixelOffsetG = (4 * channels) + (4 * rowStride) + 1;
			pixelOffsetH = (4 * rowStride) + 1;
			pixelOffsetI = (1 * channels) + (4 * rowStride) + 1;
			pixelOffsetJ = (3 * channels) + (4 * rowStride) + 1;
			pixelOffsetK = (5 * channels) + (5 * rowStride) + 1;
			pixelOffsetL = (2 * channels) + (5 * rowStride) + 1;
			pixelOffsetM = (4 * channels) + 1;
			pixelOffsetN = 1;
			pixelOffsetO = (1 * channels) + 1;
			pixelOffsetP = (3 * channels) + 1;
			pixelOffsetQ = (4 * channels) + (1 * rowStride) + 1;
			pixelOffsetR = (1 * rowStride) + 1;
			pixelOffsetS = (1 * channels) + (1 * rowStride) + 1;
			pixelOffsetT = (3 * channels) + (1 * rowStride) + 1;
			pixelOffsetU = (5 * channels) + (2 * rowStride) + 1;
			pixelOffsetV = (2 * channels) + (2 * rowStride) + 1;
			pixelOffsetW = (4 * channels) + (3 * rowStride) + 1;
			pixelOffsetX = (3 * rowStride) + 1;
			pixelOffsetY = (1 * channels) + (3 * rowStride) + 1;
			pixelOffsetZ = (3 * channels) + (3 * rowStride) + 1;

			pixelOffsetUpperA = (2 * channels) + (4 * rowStride);
			pixelOffsetUpperB = (4 * channels) + (5 * rowStride);
			pixelOffsetUpperC = (5 * rowStride);
			pixelOffsetUpperD = (2 * channels);
			pixelOffsetUpperE = (5 * channels) + (1 * rowStride);
			pixelOffsetUpperF = (1 * channels) + (2 * rowStride);
			pixelOffsetUpperG = (3 * channels) + (2 * rowStride);
			pixelOffsetUpperH = (5 * channels) + (3 * rowStride);
			pixelOffsetUpperI = (5 * channels) + (4 * rowStride) + 2;
			pixelOffsetUpperJ = (1 * channels) + (5 * rowStride) + 2;
			pixelOffsetUpperK = (3 * channels) + (5 * rowStride) + 2;
			pixelOffsetUpperL = (5 * channels) + 2;
			pixelOffsetUpperM = (2 * channels) + (1 * rowStride) + 2;
			pixelOffsetUpperN = (4 * channels) + (2 * rowStride) + 2;
			pixelOffsetUpperO = (2 * rowStride) + 2;
			pixelOffsetUpperP = (2 * channels) + (3 * rowStride) + 2;

		}

		// Selects which worker class and which backing array are used; types other than the five
		// handled below cancel the run.
		dataType = raster.getDataBuffer().getDataType();

		// One block and one worker per counted thread.
		int numCores = AstroPixelProcessor.threadCount;

		// Rows per block, rounded up to a multiple of 6 so every block starts on a tile boundary.
		// Height 4000 on 8 threads gives 4000 / 8 + 1 = 501, 501 % 6 = 3, so 501 + 3 = 504; the +1
		// keeps numCores * blockH at least height.
		int blockH = height / numCores + 1;
		if (blockH % 6 != 0)
			blockH = blockH + (6 - (blockH % 6));

		// Each block is widened by one full tile of rows above and below so interpolation near a
		// block edge has neighbours.
		int numBoundaryRows = 6;

		int bounds[][] = new int[numCores][2];
		for (int i = 0; i < numCores; i++) {
			// With blockH 504, worker 0 gets rows -6 to 510 and worker 1 gets 498 to 1014. The
			// first start is negative and the last end may pass height, and these raw values are
			// what the workers are given.
			bounds[i][0] = blockH * i - numBoundaryRows;
			bounds[i][1] = blockH * (i + 1) + numBoundaryRows;
		}

		ByteDemosaicWorker[] byteDemosaicWorker = null;
		ShortDemosaicWorker[] shortDemosaicWorker = null;
		IntegerDemosaicWorker[] integerDemosaicWorker = null;
		FloatDemosaicWorker[] floatDemosaicWorker = null;
		DoubleDemosaicWorker[] doubleDemosaicWorker = null;

		// The five branches below share one pattern: create and submit all workers, wait on each
		// in index order, and on any failure cancel every unfinished worker and return.
		if (dataType == DataBuffer.TYPE_BYTE) {
			
			// getData() returns the buffer's own backing array, not a copy, so writes through
			// byteData change the raster directly.
			byteData = ((DataBufferByte) raster.getDataBuffer()).getData();
			byteDemosaicWorker = null;
			
			// SwingWorker implements RunnableFuture, so submitting it to executorA runs its
			// background work on a pool thread.
			byteDemosaicWorker = new ByteDemosaicWorker[numCores];
			for (int i = 0; i < numCores; i++) {
				byteDemosaicWorker[i] = new ByteDemosaicWorker(this, bounds[i][0], bounds[i][1]);
				AstroPixelProcessor.executorA.submit(byteDemosaicWorker[i]);
			}
			for (int i = 0; i < numCores; i++) {

				// Polls with 1 ms sleeps instead of blocking in get(), so progress can be
				// published and an interrupt of this thread is seen while waiting.
				while (byteDemosaicWorker[i].isDone() == false) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// An interrupt while sleeping cancels each unfinished worker and returns
						// without calling cancel on this instance.
						if (byteDemosaicWorker != null) {
							for (int j = 0; j < numCores; j++) {
								if (byteDemosaicWorker[j] != null) {
									if (!byteDemosaicWorker[j].isDone())
										byteDemosaicWorker[j].cancel(true);
									byteDemosaicWorker[j] = null;
								}
							}
							byteDemosaicWorker = null;
						}
						return null;
					}
					if (i == 0) {
						// Only worker 0 drives the bar: its progress 50 gives 50 * 0.6 + 35 = 65,
						// and 100 gives 95.
						setProgress((int) (byteDemosaicWorker[i].getProgress() * 0.6 + 35));
					}
				}
				try {
					// Rethrows a worker's failure; a worker that finished earlier than worker 0 is
					// still collected here only in index order.
					byteDemosaicWorker[i].get();
					byteDemosaicWorker[i] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					// A worker exception is shown to the user, then this run is cancelled so the
					// check below stops the remaining workers.
					WorkerErrorDialog.showWorkerError(e, new String("ByteBilinearXTransDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				// Reached after any of the three catches above; cancels every unfinished worker,
				// drops them, and ends the run.
				if (isCancelled()) {
					if (byteDemosaicWorker != null) {
						for (int j = 0; j < numCores; j++) {
							if (byteDemosaicWorker[j] != null) {
								if (!byteDemosaicWorker[j].isDone())
									byteDemosaicWorker[j].cancel(true);
								byteDemosaicWorker[j] = null;
							}
						}
						byteDemosaicWorker = null;
					}
					return null;
				}
			}
			byteDemosaicWorker = null;
		} else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {
			
			// USHORT and SHORT buffers both feed shortData; the condition above uses the
			// non-short-circuit |, which gives the same result for booleans.
			if (dataType == DataBuffer.TYPE_USHORT)
				shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
			else if (dataType == DataBuffer.TYPE_SHORT)
				shortData = ((DataBufferShort) raster.getDataBuffer()).getData();
			shortDemosaicWorker = null;
			
			shortDemosaicWorker = new ShortDemosaicWorker[numCores];
			for (int i = 0; i < numCores; i++) {
				shortDemosaicWorker[i] = new ShortDemosaicWorker(this, bounds[i][0], bounds[i][1]);
				AstroPixelProcessor.executorA.submit(shortDemosaicWorker[i]);
			}
			for (int i = 0; i < numCores; i++) {

				while (shortDemosaicWorker[i].isDone() == false) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						if (shortDemosaicWorker != null) {
							for (int j = 0; j < numCores; j++) {
								if (shortDemosaicWorker[j] != null) {
									if (!shortDemosaicWorker[j].isDone())
										shortDemosaicWorker[j].cancel(true);
									shortDemosaicWorker[j] = null;
								}
							}
							shortDemosaicWorker = null;
						}
						return null;
					}
					if (i == 0) {
						setProgress((int) (shortDemosaicWorker[i].getProgress() * 0.6 + 35));
					}
				}
				try {
					shortDemosaicWorker[i].get();
					shortDemosaicWorker[i] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ShortBilinearXTransDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if (isCancelled()) {
					if (shortDemosaicWorker != null) {
						for (int j = 0; j < numCores; j++) {
							if (shortDemosaicWorker[j] != null) {
								if (!shortDemosaicWorker[j].isDone())
									shortDemosaicWorker[j].cancel(true);
								shortDemosaicWorker[j] = null;
							}
						}
						shortDemosaicWorker = null;
					}
					return null;
				}
			}
			
			shortDemosaicWorker = null;
		} else if (dataType == DataBuffer.TYPE_INT) {
			
			intData = ((DataBufferInt) raster.getDataBuffer()).getData();
			integerDemosaicWorker = null;
			
			// Same submit, poll and cancel sequence as the byte branch, over intData.
			integerDemosaicWorker = new IntegerDemosaicWorker[numCores];
			for (int i = 0; i < numCores; i++) {
				integerDemosaicWorker[i] = new IntegerDemosaicWorker(this, bounds[i][0], bounds[i][1]);
				AstroPixelProcessor.executorA.submit(integerDemosaicWorker[i]);
			}
			for (int i = 0; i < numCores; i++) {

				while (integerDemosaicWorker[i].isDone() == false) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						if (integerDemosaicWorker != null) {
							for (int j = 0; j < numCores; j++) {
								if (integerDemosaicWorker[j] != null) {
									if (!integerDemosaicWorker[j].isDone())
										integerDemosaicWorker[j].cancel(true);
									integerDemosaicWorker[j] = null;
								}
							}
							integerDemosaicWorker = null;
						}
						return null;
					}
					if (i == 0) {
						setProgress((int) (integerDemosaicWorker[i].getProgress() * 0.6 + 35));
					}
				}
				try {
					integerDemosaicWorker[i].get();
					integerDemosaicWorker[i] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("IntegerBilinearXTransDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if (isCancelled()) {
					if (integerDemosaicWorker != null) {
						for (int j = 0; j < numCores; j++) {
							if (integerDemosaicWorker[j] != null) {
								if (!integerDemosaicWorker[j].isDone())
									integerDemosaicWorker[j].cancel(true);
								integerDemosaicWorker[j] = null;
							}
						}
						integerDemosaicWorker = null;
					}
					return null;
				}
			}
			
			integerDemosaicWorker = null;
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			
			floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();
			floatDemosaicWorker = null;
			
			// Same submit, poll and cancel sequence as the byte branch, over floatData.
			floatDemosaicWorker = new FloatDemosaicWorker[numCores];
			for (int i = 0; i < numCores; i++) {
				floatDemosaicWorker[i] = new FloatDemosaicWorker(this, bounds[i][0], bounds[i][1]);
				AstroPixelProcessor.executorA.submit(floatDemosaicWorker[i]);
			}
			
			for (int i = 0; i < numCores; i++) {

				while (floatDemosaicWorker[i].isDone() == false) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						
						if(floatDemosaicWorker != null){
							for(int j = 0; j < numCores; j++){
								if(floatDemosaicWorker[j] != null){
									if(floatDemosaicWorker[j].isDone() == false){
										floatDemosaicWorker[j].cancel(true);
									}
									floatDemosaicWorker[j] = null;
								}
							}
							floatDemosaicWorker = null;
						}
						
						return null;
					}
					if(i == 0){
						setProgress((int) (floatDemosaicWorker[i].getProgress() * 0.6 + 35));
					}
				}
				try {
					floatDemosaicWorker[i].get();
					floatDemosaicWorker[i] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("FloatBilinearXTransDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if(isCancelled()){
					if(floatDemosaicWorker != null){
						for(int j = 0; j < numCores; j++){
							if(floatDemosaicWorker[j] != null){
								if(floatDemosaicWorker[j].isDone() == false){
									floatDemosaicWorker[j].cancel(true);
								}
								floatDemosaicWorker[j] = null;
							}
						}
						floatDemosaicWorker = null;
					}
					return null;
				}
			}
			
			floatDemosaicWorker = null;
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			
			doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
			doubleDemosaicWorker = null;
			
			// Same submit, poll and cancel sequence as the byte branch, over doubleData.
			doubleDemosaicWorker = new DoubleDemosaicWorker[numCores];
			for (int i = 0; i < numCores; i++) {
				doubleDemosaicWorker[i] = new DoubleDemosaicWorker(this, bounds[i][0], bounds[i][1]);
				AstroPixelProcessor.executorA.submit(doubleDemosaicWorker[i]);
			}
			for (int i = 0; i < numCores; i++) {

				while (doubleDemosaicWorker[i].isDone() == false) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						if (doubleDemosaicWorker != null) {
							for (int j = 0; j < numCores; j++) {
								if (doubleDemosaicWorker[j] != null) {
									if (!doubleDemosaicWorker[j].isDone())
										doubleDemosaicWorker[j].cancel(true);
									doubleDemosaicWorker[j] = null;
								}
							}
							doubleDemosaicWorker = null;
						}
						return null;
					}
					if (i == 0) {
						setProgress((int) (doubleDemosaicWorker[i].getProgress() * 0.6 + 35));
					}
				}
				try {
					doubleDemosaicWorker[i].get();
					doubleDemosaicWorker[i] = null;
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("DoubleBilinearDemosaicWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if (isCancelled()) {
					if (doubleDemosaicWorker != null) {
						for (int j = 0; j < numCores; j++) {
							if (doubleDemosaicWorker[j] != null) {
								if (!doubleDemosaicWorker[j].isDone())
									doubleDemosaicWorker[j].cancel(true);
								doubleDemosaicWorker[j] = null;
							}
						}
						doubleDemosaicWorker = null;
					}
					return null;
				}
			}
			
			doubleDemosaicWorker = null;
		} else {
			// An unhandled buffer type cancels this worker, so the check below returns before
			// progress reaches 100.
			cancel(true);
		}
		
		if (isCancelled())
			return null;

		// Releases the backing array only on the successful path; cancelled paths return earlier
		// and leave it for done() to clear.
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;

		if (isCancelled())
			return null;
		setProgress(100);

		return null;
	}

	/**
	 * Runs after the background work ends, including after cancellation; get() rethrows the run's
	 * outcome.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			// Only an exception thrown by demosaic() itself is reported; cancellation and
			// interruption are ignored silently.
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicBilinearXtrans"));
			
		} catch (CancellationException e) {
		}
		// Drops the raster and arrays so this finished worker no longer holds the image data.
		raster = null;
		filterPattern = null;
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
	}

	// Clamp function for unsigned bytes
	static byte clampToByte(int val, short max) {
		// Limits val to 0..max before narrowing; with max 255, 300 becomes 255 and is stored as
		// byte -1, the same bit pattern, while -5 becomes 0.
		if (val > max)
			val = max;
		if (val < 0)
			val = 0;
		return (byte) val;
	}

	// Clamp function for unsigned shorts
	static short clampToShort(int val, int max) {
		// With max 65535, 70000 becomes 65535 and is stored as short -1, which reads back as 65535
		// unsigned.
		if (val > max)
			val = max;
		if (val < 0)
			val = 0;
		return (short) val;
	}

	// Clamp function for unsigned ints
	static int clampToInt(long val, long max) {
		// Takes a long so values above Integer.MAX_VALUE can be clamped; max 4294967295 narrows to
		// int -1.
		if (val > max)
			val = max;
		if (val < 0)
			val = 0;
		return (int) val;
	}

	// Clamp function for unsigned floats
	static float clampToFloat(float val, double max) {
		// val is widened to double for the upper comparison; a NaN fails both tests and is
		// returned unchanged.
		if (val > max)
			val = (float) max;
		if (val < 0)
			val = 0;
		return val;
	}

	// Clamp function for unsigned doubles
	static double clampToDouble(double val, double max) {
		// Same rule as the float version without narrowing; NaN is likewise returned as is.
		if (val > max)
			val = max;
		if (val < 0)
			val = 0;
		return val;
	}

	/**
	 * SwingWorker entry point on the background thread; all work is delegated to demosaic().
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
