/*
 * Turns a raw Bayer mosaic raster into a three-band RGB raster of half the width and half the
 * height. demosaic runs on the SwingWorker thread and first trims an odd height and picks
 * per-pattern sample offsets. For the raster's data type it copies the source samples into a
 * backup array, replaces `raster` with an empty interleaved output raster and points the matching
 * data array at that raster's buffer. The rows are then split into overlapping chunks, each
 * handled by a per-type worker that receives `this`, so it can reach these package-private arrays
 * and offset fields. The method waits for the chunks in order, reports progress, and returns the
 * new raster, or null once anything cancels.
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
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DemosaicSuperPixelWorker extends SwingWorker {
	
	/**
	 * Largest unsigned values for 8, 16 and 32 bits: 255, 65535 and 4294967295, and the 32-bit
	 * bound needs a long to hold it.
	 */
	static final short MAX_BYTE_VALUE = (short)(int)(Math.pow(2,8) -1);
	static final int MAX_SHORT_VALUE = (int)(Math.pow(2,16) -1);
	static final long MAX_INT_VALUE = (long)(Math.pow(2,32) -1);
	
	private WritableRaster raster;
	private String bayerPattern;
		
	/**
	 * width stays the source width even though the output is built at width/2.
	 */
	private int width, dataType;
	/**
	 * height may be trimmed by one row, channels is fixed at 3, and rowStride is channels times
	 * the source width.
	 */
	int height, channels, rowStride;
	
	/**
	 * Only the pair of arrays for the raster's data type is filled. After the rasters are swapped,
	 * the data array refers to the output buffer and the backup holds a copy of the source
	 * samples.
	 */
	byte[] byteData;
	short[] shortData;
	int[] intData;
	float[] floatData;
	double[] doubleData;
	
	byte[] byteBackup;
	short[] shortBackup;
	int[] intBackup;
	float[] floatBackup;
	double[] doubleBackup;
	
	//Offsets of the red, the two green and the blue pixels, taking account for channel number and stride
	int greenOffsetOdd = 0;
	int redOffset = 0;
	int greenOffsetEven = 0;
	int blueOffset = 0;
			
	public DemosaicSuperPixelWorker(WritableRaster raster, String bayerPattern) {
		this.raster = raster;
		this.bayerPattern = bayerPattern;
	}//
	
	protected WritableRaster demosaic() {
		
		// Returns before touching the raster if already cancelled, and progress starts at 1.
		if(isCancelled()) return null; setProgress(1);
		width = raster.getWidth(); height = raster.getHeight(); 
		
		//Needs to be even number for 2x2 convolve kernal
		if(height%2 == 1) height--;
		
		//SUPER PIXEL ALWAYS 3 CHANNEL, RGB
		channels = 3;
		// Example: a source 100 pixels wide gives rowStride 300.
		rowStride = channels * width;
		
		// Bands sit in R, G, B order within each output pixel.
		int[] finalBandOffsets = {0,1,2};
			
		// Only the four exact 2x2 names are kept, so any other string, longer patterns included,
		// is treated as RGGB.
		String newBayerPattern = "RGGB";
		
		if(bayerPattern.equals("RGGB")) {
			newBayerPattern = "RGGB"; 
		} else if(bayerPattern.equals("GBRG")) {
			newBayerPattern = "GBRG"; 
		} else if(bayerPattern.equals("BGGR")) {
			newBayerPattern = "BGGR"; 
		} else if(bayerPattern.equals("GRBG")) { 			
			newBayerPattern = "GRBG";
		}//
		
		if(newBayerPattern.equals("RGGB")) {

			// Each offset is a band index (0 red, 1 green, 2 blue) plus a cell step of channels
			// across and rowStride down. For RGGB at width 100, blue is 2 + 3 + 300 = 305 and the
			// odd green is 1 + 300 = 301.
			redOffset = 0;
			greenOffsetEven = 1 + channels;
			greenOffsetOdd = 1 + rowStride;
			blueOffset = 2 + channels + rowStride;

		} else if(newBayerPattern.equals("GBRG")) {

			redOffset = rowStride;
			greenOffsetEven = 1 + channels + rowStride;
			greenOffsetOdd = 1;
			blueOffset = 2 + channels;

		} else if(newBayerPattern.equals("BGGR")) {

			redOffset = channels + rowStride;
			greenOffsetEven = 1 + rowStride;
			greenOffsetOdd = 1 + channels;
			blueOffset = 2;

		} else if(newBayerPattern.equals("GRBG")) {

			redOffset = channels;
			greenOffsetEven = 1;
			greenOffsetOdd = 1 + channels + rowStride;
			blueOffset = 2 + rowStride;

		}//
						
		dataType = raster.getDataBuffer().getDataType();
		
		// threadCount sets both the number of chunks and the number of workers.
		int h = AstroPixelProcessor.threadCount;

		// The +1 keeps the chunks from falling short when the division rounds down. Example:
		// height 1000 with 4 threads gives 251, which is bumped to 252 below, so the 4 chunks
		// cover 1008 rows.
		int chunkRows = (height/h)+1;

		//Keep the chunk row count even so each chunk starts on a Bayer row pair
		if(chunkRows%2 != 0) chunkRows++;
		
		int[][] chunkBoundaries = new int[h][2];

		for(int i=0; i<h; i++) {
			
			//2 row overlap on each side of the chunk
			chunkBoundaries[i][0] = (i*chunkRows)-2;
			// With 252-row chunks, chunk 0 spans -2 to 254 and chunk 3 spans 754 to 1010, so the
			// first start is negative and the last end can pass the trimmed height.
			chunkBoundaries[i][1] = ((i+1)*chunkRows)+2;
			
		}//
		
		//Number of samples in the half-size output (cols * rows * channels)
		int pixels = width/2 * height/2 * channels;
		
		// Every branch below follows the same steps, and only the array, buffer and worker types
		// differ.
		if(dataType == DataBuffer.TYPE_BYTE) {
		
			byteData = ((DataBufferByte)raster.getDataBuffer()).getData();

			// The copy is taken before raster and byteData are repointed, so the source samples
			// stay reachable in byteBackup afterwards.
			byteBackup = byteData.clone();

			//Set null to garbage collect
			raster = null;
			byteData = null;
			
			// Output row length in samples is 3 bands times width/2, for example 150 for a source
			// 100 pixels wide.
			int scanlineStride = channels * width/2;

			// The new DataBufferByte holds `pixels` samples and starts zero-filled.
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(dataType, width/2,  height/2, channels, scanlineStride, finalBandOffsets), new DataBufferByte(pixels), null);

			byteData = ((DataBufferByte) raster.getDataBuffer()).getData();

			ByteSuperPixelDemosaicWorker workers[] = new ByteSuperPixelDemosaicWorker[h];

			for(int i=0; i<h; i++) {

				// Each worker gets its chunk's row range, which may run past the image at either
				// end.
				workers[i] = new ByteSuperPixelDemosaicWorker(this, chunkBoundaries[i][0], chunkBoundaries[i][1]);

				//Submit to the shared executor
				AstroPixelProcessor.executorA.submit(workers[i]);

			}//

			for(int i=0; i<h; i++) {

				// Chunks are awaited in array order with a 1 ms poll, so a later chunk that
				// finishes first is only collected when its turn comes.
				while(!workers[i].isDone()) {

					try {
					
						Thread.sleep(1);
					
					} catch(InterruptedException e) {
						
						// An interrupt during the poll cancels every unfinished chunk and returns
						// null at once, without marking this worker as cancelled.
						if(workers != null) {

							for(int j=0; j<h; j++) {

								if(workers[j] != null) {

									if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

								}//
							}//
						}//
						workers = null; return null;

					}//

					if(i == 0) {
						
						// Only chunk 0's progress is shown, mapped onto 35 to 95: 0 gives 35, 50
						// gives 65 and 100 gives 95.
						int progress = (int)(workers[i].getProgress() * 0.6 + 35);
					
						setProgress(progress);
						
					}//
				}//
				try {

					// get rethrows a chunk's failure, which also shows an error dialog. Any
					// outcome other than success cancels this worker, and the check below then
					// cancels the remaining chunks and returns null.
					workers[i].get(); workers[i] = null;

				} catch(InterruptedException e) {
					cancel(true);
				} catch(ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ByteSuperPixelDemosaicWorker"));
					cancel(true);
				} catch(CancellationException e) {
					cancel(true);
				}//
				if(isCancelled()) {

					if(workers != null) {

						for(int j=0; j<h; j++) {

							if(workers[j] != null) {

								if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

							}//
						}//
					}//
					workers = null; return null;
				}//
			}//
			workers = null;	
		
		} else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT) {

			int scanlineStride = channels * width/2;

			// Signed and unsigned 16-bit sources both get a TYPE_USHORT output raster, so
			// afterwards shortData always refers to a DataBufferUShort array.
			if(dataType == DataBuffer.TYPE_USHORT) {

				shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();

				shortBackup = shortData.clone();
				
				//Set null to garbage collect
				raster = null;
				shortData = null;
				
			} else if(dataType == DataBuffer.TYPE_SHORT) {

				shortData = ((DataBufferShort)raster.getDataBuffer()).getData();

				shortBackup = shortData.clone();
				
				//Set null to garbage collect
				raster = null;
				shortData = null;
				
			}//
			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width/2,  height/2, channels, scanlineStride, finalBandOffsets), new DataBufferUShort(pixels), null);
			
			shortData = ((DataBufferUShort) raster.getDataBuffer()).getData();
			
			ShortSuperPixelDemosaicWorker workers[] = new ShortSuperPixelDemosaicWorker[h];

			for(int i=0; i<h; i++) {

				workers[i] = new ShortSuperPixelDemosaicWorker(this, chunkBoundaries[i][0], chunkBoundaries[i][1]);

				//Submit to the shared executor
				AstroPixelProcessor.executorA.submit(workers[i]);

			}//

			for(int i=0; i<h; i++) {

				// The waiting, progress, error and cancel handling repeats the byte branch.
				while(!workers[i].isDone()) {

					try {
					
						Thread.sleep(1);
					
					} catch(InterruptedException e) {
						
						if(workers != null) {

							for(int j=0; j<h; j++) {

								if(workers[j] != null) {

									if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

								}//
							}//
						}//
						workers = null; return null;

					}//

					if(i == 0) {
						
						int progress = (int)(workers[i].getProgress() * 0.6 + 35);
					
						setProgress(progress);
						
					}//
				}//
				try {

					workers[i].get(); workers[i] = null;

				} catch(InterruptedException e) {
					cancel(true);
				} catch(ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("ShortSuperPixelDemosaicWorker"));
					cancel(true);
				} catch(CancellationException e) {
					cancel(true);
				}//
				if(isCancelled()) {

					if(workers != null) {

						for(int j=0; j<h; j++) {

							if(workers[j] != null) {

								if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

							}//
						}//
					}//
					workers = null; return null;
				}//
			}//
			workers = null;	

		} else if(dataType == DataBuffer.TYPE_INT) {
			
			// 32-bit int samples go through the same sequence, with the int output raster keeping
			// the source data type.
			intData = ((DataBufferInt)raster.getDataBuffer()).getData();
			
			intBackup = intData.clone();
			
			//Set null to garbage collect
			raster = null;
			intData = null;

			int scanlineStride = channels * width/2;

			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(dataType, width/2,  height/2, channels, scanlineStride, finalBandOffsets), new DataBufferInt(pixels), null);
			
			intData = ((DataBufferInt) raster.getDataBuffer()).getData();
			
			IntegerSuperPixelDemosaicWorker workers[] = new IntegerSuperPixelDemosaicWorker[h];

			for(int i=0; i<h; i++) {

				workers[i] = new IntegerSuperPixelDemosaicWorker(this, chunkBoundaries[i][0], chunkBoundaries[i][1]);

				//Submit to the shared executor
				AstroPixelProcessor.executorA.submit(workers[i]);

			}//

			for(int i=0; i<h; i++) {

				while(!workers[i].isDone()) {

					try {
					
						Thread.sleep(1);
					
					} catch(InterruptedException e) {
						
						if(workers != null) {

							for(int j=0; j<h; j++) {

								if(workers[j] != null) {

									if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

								}//
							}//
						}//
						workers = null; return null;

					}//

					if(i == 0) {
						
						int progress = (int)(workers[i].getProgress() * 0.6 + 35);
					
						setProgress(progress);
						
					}//
				}//
				try {

					workers[i].get(); workers[i] = null;

				} catch(InterruptedException e) {
					cancel(true);
				} catch(ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("IntegerSuperPixelDemosaicWorker"));
					cancel(true);
				} catch(CancellationException e) {
					cancel(true);
				}//
				if(isCancelled()) {

					if(workers != null) {

						for(int j=0; j<h; j++) {

							if(workers[j] != null) {

								if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

							}//
						}//
					}//
					workers = null; return null;
				}//
			}//
			workers = null;	

		} else if(dataType == DataBuffer.TYPE_FLOAT) {

			// Float samples keep TYPE_FLOAT in the output raster.
			floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();

			floatBackup = floatData.clone();
			
			//Set null to garbage collect
			raster = null;
			intData = null;

			int scanlineStride = channels * width/2;

			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(dataType, width/2,  height/2, channels, scanlineStride, finalBandOffsets), new DataBufferFloat(pixels), null);

			floatData = ((DataBufferFloat) raster.getDataBuffer()).getData();

			FloatSuperPixelDemosaicWorker workers[] = new FloatSuperPixelDemosaicWorker[h];

			for(int i=0; i<h; i++) {

				workers[i] = new FloatSuperPixelDemosaicWorker(this, chunkBoundaries[i][0], chunkBoundaries[i][1]);

				//Submit to the shared executor
				AstroPixelProcessor.executorA.submit(workers[i]);

			}//

			for(int i=0; i<h; i++) {

				while(!workers[i].isDone()) {

					try {
					
						Thread.sleep(1);
					
					} catch(InterruptedException e) {
						
						if(workers != null) {

							for(int j=0; j<h; j++) {

								if(workers[j] != null) {

									if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

								}//
							}//
						}//
						workers = null; return null;

					}//

					if(i == 0) {
						
						int progress = (int)(workers[i].getProgress() * 0.6 + 35);
					
						setProgress(progress);
						
					}//
				}//
				try {

					workers[i].get(); workers[i] = null;

				} catch(InterruptedException e) {
					cancel(true);
				} catch(ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("FloatSuperPixelDemosaicWorker"));
					cancel(true);
				} catch(CancellationException e) {
					cancel(true);
				}//
				if(isCancelled()) {

					if(workers != null) {

						for(int j=0; j<h; j++) {

							if(workers[j] != null) {

								if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

							}//
						}//
					}//
					workers = null; return null;
				}//
			}//
			workers = null;	

		} else if(dataType == DataBuffer.TYPE_DOUBLE) {

			// Double samples follow the same sequence with a DataBufferDouble output.
			doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();

			doubleBackup = doubleData.clone();
			
			//Set null to garbage collect
			raster = null;
			doubleData = null;
				
			int scanlineStride = channels * width/2;

			raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(dataType, width/2,  height/2, channels, scanlineStride, finalBandOffsets), new DataBufferDouble(pixels), null);
			
			doubleData = ((DataBufferDouble) raster.getDataBuffer()).getData();
			
			DoubleSuperPixelDemosaicWorker workers[] = new DoubleSuperPixelDemosaicWorker[h];

			for(int i=0; i<h; i++) {

				workers[i] = new DoubleSuperPixelDemosaicWorker(this, chunkBoundaries[i][0], chunkBoundaries[i][1]);

				//Submit to the shared executor
				AstroPixelProcessor.executorA.submit(workers[i]);

			}//

			for(int i=0; i<h; i++) {

				while(!workers[i].isDone()) {

					try {
					
						Thread.sleep(1);
					
					} catch(InterruptedException e) {
						
						if(workers != null) {

							for(int j=0; j<h; j++) {

								if(workers[j] != null) {

									if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

								}//
							}//
						}//
						workers = null; return null;

					}//

					if(i == 0) {
						
						int progress = (int)(workers[i].getProgress() * 0.6 + 35);
					
						setProgress(progress);
						
					}//
				}//
				try {

					workers[i].get(); workers[i] = null;

				} catch(InterruptedException e) {
					cancel(true);
				} catch(ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("DoubleSuperPixelDemosaicWorker"));
					cancel(true);
				} catch(CancellationException e) {
					cancel(true);
				}//
				if(isCancelled()) {

					if(workers != null) {

						for(int j=0; j<h; j++) {

							if(workers[j] != null) {

								if(!workers[j].isDone()) workers[j].cancel(true); workers[j] = null;

							}//
						}//
					}//
					workers = null; return null;
				}//
			}//
			workers = null;	

		} else {
			
			// Any other buffer type cancels this worker, so the check below returns null without
			// building an output.
			cancel(true);
		
		}//
		if(isCancelled()) return null;
						
		//Null references for GC
		byteData = null;
		shortData = null;
		intData = null;
		floatData = null;
		doubleData = null;
		
		// This point is reached only after every chunk has been collected, so no worker is still
		// running when the backups are released.
		byteBackup = null;
		shortBackup = null;
		intBackup = null;
		floatBackup = null;
		doubleBackup = null;
		
		if(isCancelled()) return null;	
		
		setProgress(100);
						
		// The returned raster is the half-size output, since the source reference was dropped
		// earlier.
		return raster;
		
	}//
	
	/**
	 * SwingWorker runs done on the event dispatch thread after demosaic returns. Here get only
	 * surfaces an ExecutionException as a dialog, and interrupts and cancellation are ignored. The
	 * result stays available to callers through get, because SwingWorker keeps it even though
	 * every field is cleared.
	 */
	@Override
	public void done() {
		
		try {
		
			get();
		
		} catch(InterruptedException e) {
			
		} catch(ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("DemosaicSuperPixel"));
		} catch(CancellationException e) {
		
		}//
		raster = null;
		bayerPattern = null;
		
		shortData = null;
		byteData = null;
		intData = null;
		floatData = null;
		doubleData = null;
			
		byteBackup = null;
		shortBackup = null;
		intBackup = null;
		floatBackup = null;
		doubleBackup = null;

	}//
	
	/**
	 * Clamps to 0..max and then narrows. With max 255, 300 becomes 255 and is stored as (byte)-1,
	 * the same bit pattern as unsigned 255.
	 */
	static byte clampToByte(int val, short max) {
		
		if(val > max) val = max;
		if(val < 0) val = 0;
		
		return (byte)val;
		
	}//
	
	/**
	 * Example: 70000 with max 65535 gives 65535, stored as (short)-1, and -5 gives 0.
	 */
	static short clampToShort(int val, int max) {
		
		if(val > max) val = max;
		if(val < 0) val = 0;
		
		return (short)val;
		
	}//
	
	/**
	 * Takes a long so values above Integer.MAX_VALUE can be clamped against MAX_INT_VALUE, and
	 * 4294967295 narrows to -1.
	 */
	static int clampToInt(long val, long max) {
		
		if(val > max) val = max;
		if(val < 0) val = 0;
		
		return (int)val;
		
	}//
		
	/**
	 * NaN fails both comparisons and comes back unchanged, and max is narrowed to float only when
	 * it is used.
	 */
	static float clampToFloat(float val, double max) {

		if(val > max) val = (float)max;
		if(val < 0) val = 0;

		return val;

	}//
	
	/**
	 * Applies the same 0..max rule to doubles, and NaN is returned unchanged.
	 */
	static double clampToDouble(double val, double max) {

		if(val > max) val = max;
		if(val < 0) val = 0;

		return val;

	}//

	/**
	 * Runs demosaic on a SwingWorker background thread, and its return value is what get and done
	 * receive.
	 */
	@Override
	protected Object doInBackground() {
		
		return demosaic();

	}//
}//
