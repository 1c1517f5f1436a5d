/*
 * Writes one in-memory image to a FITS file on a SwingWorker background thread and returns that
 * File, or null when the save stops. The image is the BufferedImage in frameData. saveFits picks a
 * branch from the raster's data type, its sample model and its band count. It splits the image
 * rows into ranges and hands each range to a conversion worker that is given this saver, whose
 * array fields it shares, then wraps the finished 2-D or 3-D array in an image HDU. It then adds
 * header cards from the constructor's metadata, writes the file and reports progress up to 100.
 * done logs the outcome and drops every reference the saver holds.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;

/**
 * The result type is Object, but doInBackground hands back whatever saveFits returns, which is
 * either a new File for filePath or null. Progress reaches listeners only through setProgress. The
 * Void type means no intermediate chunks are published.
 */
public class FitsImageSaver extends SwingWorker<Object,Void> {
	/**
	 * Written as BZERO for 16-bit data. A reader computes physical = BZERO + BSCALE x stored, so
	 * with BSCALE 1 a stored -32768 reads back as 0 and a stored 32767 as 65535. This lets the
	 * signed Java short range stand for the unsigned 16-bit range.
	 */
	final static int UNSIGNED_SHORT_RANGE = (int) Math.pow(2, 15);   // 32'768
	/**
	 * The 32-bit counterpart of UNSIGNED_SHORT_RANGE, equal to 2^31. It is a long because the
	 * value is Integer.MAX_VALUE + 1 and does not fit in an int. The cast from Math.pow is exact,
	 * since 2^31 is exactly representable as a double.
	 */
	final static long UNSIGNED_INT_RANGE = (long) Math.pow(2, 31);   // 2'147'483'648
	
	/**
	 * saveFits reads these slots: [1] is the BufferedImage to save, [4] an optional double[] whose
	 * first value becomes BSCALE, [15] optional int[] region bounds, and [48] an optional Double
	 * written as AD-PED. The field is package-private like the other unmarked fields below. That
	 * makes it visible to the same-package conversion workers, which are handed this instance.
	 */
	Object[] frameData;
	/**
	 * Must be non-null, because equals is called on it throughout saveFits. It is compared with
	 * entries of the frameTypes table and with CalibrateLightsPanel.calibratedPrefix. Its value
	 * decides the region handling, whether BSCALE and BZERO are written, and which descriptive
	 * cards the header gets.
	 */
	private String frameType;
	/**
	 * Written as CFAIMAGE only when cfaPattern is the empty string.
	 */
	private String cfaFallback;
	private String cfaPattern;
	/**
	 * A value of 11 characters or fewer is written to DATE-OBS unchanged. A longer value is
	 * reshaped from a colon-separated date plus a time that starts at index 11, and must then be
	 * at least 19 characters long.
	 */
	private String observationDate;		
	/**
	 * Written as GAIN, rounded to five decimals, for every frame type except frameTypes[10].
	 */
	private double gain;
	private String instrument;
	/**
	 * Written as EXPTIME in seconds, rounded to five decimals through multiply, round and divide.
	 */
	private double exposureTime;
	/**
	 * One entry gives a single CALIB card. Two or more entries give CALIB-1, CALIB-2 and so on,
	 * one per channel.
	 */
	private double[] calibrationValues;
	/**
	 * Like the three arrays below, this holds one value per channel. Entry i becomes the card with
	 * suffix i + 1, for example BG-1 for entry 0.
	 */
	private double[] backgroundEstimates;
	private double[] dispersions;
	private double[] noiseLevels;
	private double[] signalToNoiseRatios;
	/**
	 * Each row is one channel and needs at least seven columns, because columns 0 to 6 are all
	 * read when the header is built. Column 4 of row 0 supplies the NUMFRAME count.
	 */
	private double[][] noiseReduction;
	/**
	 * Each row is one channel. Columns 0 to 3 are Double mean, median, standard deviation and
	 * noise, and column 4 is a String suffix for the keyword. For master dark, bias and dark flat
	 * types, row 0 also needs an Integer frame count in column 5.
	 */
	private Object[][] channelStatistics;
	/**
	 * Each row is one channel. Columns 0 to 2 are Double location, scale and noise, and column 3
	 * is the keyword suffix. Row 0 must also hold an Integer frame count in column 4, which is
	 * always written when this array is non-null.
	 */
	private Object[][] flatStatistics;
	/**
	 * A three-slot layout: [0] is a double[] of per-channel RMS values, [1] the degree text and
	 * [2] an Integer iteration count. A null array means no correction was applied.
	 */
	private Object[] localNormalizationCorrection;
	/**
	 * Row 0 holds per-channel medians and row 1 per-channel standard deviations of normalization
	 * errors. Each row is iterated by its own length.
	 */
	private double[][] normalizationErrors;
	private double[] calibratedBackgrounds;
	/**
	 * Each name becomes a FILT-n card in array order, and FILTNUM gets the array length.
	 */
	private String[] filterNames;
	/**
	 * Each name becomes a SESS-n card in array order, and SESSNUM gets the array length.
	 */
	private String[] sessionNames;
	/**
	 * Read by fixed index from 0 to 22, so it needs at least 23 slots. A null slot omits its card.
	 * The numeric slots 10, 11, 14 and 16 must hold Float objects, and the other slots Strings.
	 */
	private Object[] integrationMetadata;
	/**
	 * These buffers and the *Data arrays below are set only on the PixelInterleavedSampleModel
	 * path, where the raster is backed by a single flat array. On every other path they stay null,
	 * so the workers chosen there must not rely on them.
	 */
	private DataBufferByte byteBuffer;
	/**
	 * Destination for colour byte data, shaped [band][row][column]. nom.tam maps it to NAXIS1 =
	 * width, NAXIS2 = height and NAXIS3 = band count. The matching matrix fields below are shaped
	 * [row][column].
	 */
	byte[][][] byteCube;
	byte[][] byteMatrix;
	byte[] byteData;
	/**
	 * DataBufferUShort and DataBufferShort both expose their samples as short[], so either one
	 * fills the same shortData array. The same short matrix and cube fields, and the same worker
	 * types, are then used for both.
	 */
	private DataBufferUShort ushortBuffer;
	private DataBufferShort shortBuffer;
	short[][][] shortCube;
	short[][] shortMatrix;
	short[] shortData;
	private DataBufferInt intBuffer;
	int[][][] intCube;
	int[][] intMatrix;
	int[] intData;
	private DataBufferFloat floatBuffer;
	float[][][] floatCube;
	float[][] floatMatrix;
	float[] floatData;
	private DataBufferDouble doubleBuffer;
	double[][][] doubleCube;
	double[][] doubleMatrix;
	double[] doubleData;	
	/**
	 * Region offsets taken from imageBounds[0] and imageBounds[2]. Both stay zero whenever no
	 * bounds apply.
	 */
	int regionX;
	int regionY;
	/**
	 * Width of the raster's sample model. It can exceed imageWidth when the image covers only part
	 * of a larger raster. saveFits compares the two sizes to decide whether frameData[15] offsets
	 * are needed.
	 */
	int sampleModelWidth;
	int imageWidth;
	/**
	 * Band count of the raster. A value of 1 selects the 2-D matrix path, and any other value the
	 * 3-D cube path.
	 */
	int numBands;
	/**
	 * Written as BSCALE. It is set at the start of saveFits from frameData[4], with zero replaced
	 * by 1, and is visible to the same-package workers like the other package-private fields.
	 */
	double bscale;
	
	
	private String filePath;
	private Object[] badPixelStatistics;

	
	/**
	 * Stores references only: no array is copied, so the caller's objects are shared with the
	 * background thread while the save runs. Apart from the frameData[1] check, nothing is
	 * validated here. Null metadata arrays simply mean their header cards are skipped later.
	 */
	public FitsImageSaver(String filePath, Object[] frameData, String frameType, String cfaFallback, 
			String cfaPattern, String observationDate, double gain, String instrument, double exposureTime, 
			double[] calibrationValues, double[] backgroundEstimates, double[] dispersions, double[] noiseLevels, 
			double[] signalToNoiseRatios, double[][] noiseReduction, Object[][] channelStatistics, Object[][] flatStatistics, 
			Object[] badPixelStatistics, Object[] localNormalizationCorrection, double[][] normalizationErrors, 
			double[] calibratedBackgrounds, String[] filterNames, String[] sessionNames, Object[] integrationMetadata) {
		this.filePath = filePath;
		this.frameData = frameData;
		// Cancelling before execute puts the underlying future in the cancelled state.
		// doInBackground then never runs, and done still reports the worker as cancelled.
		if (this.frameData[1] == null) {
			this.cancel(true);
		}
		this.frameType = frameType;		
		this.cfaFallback = cfaFallback;
		this.cfaPattern = cfaPattern;
		this.observationDate = observationDate;
		// metadata filter names array
		this.filterNames = filterNames;
		// metadata session names array
		this.sessionNames = sessionNames;
		// metadata integration metadata
		this.integrationMetadata = integrationMetadata;
		this.gain = gain;
		this.instrument = instrument;
		this.exposureTime = exposureTime;
		this.calibrationValues = calibrationValues;
		this.backgroundEstimates = backgroundEstimates;
		this.dispersions = dispersions;
		this.noiseLevels = noiseLevels;
		this.signalToNoiseRatios = signalToNoiseRatios;
		this.noiseReduction = noiseReduction;
		this.channelStatistics = channelStatistics;
		this.flatStatistics = flatStatistics;
		this.badPixelStatistics = badPixelStatistics;
		this.localNormalizationCorrection = localNormalizationCorrection;
		this.normalizationErrors = normalizationErrors;
		this.calibratedBackgrounds = calibratedBackgrounds;
	}

	/**
	 * Returns the written File, or null at any cancellation checkpoint. Failures show a dialog and
	 * then call cancel(true), so callers see null or a cancellation rather than an exception.
	 * Progress moves through 1, 5, the 5–70 conversion band and 70–80 for the header, then ends at
	 * 100.
	 */
	protected File saveFits() {
		if (frameData[1] == null) {
			// cancel this process because there is no data to save
			this.cancel(true);
		}
		// check if the worker is cancelled
		if (isCancelled() == true) {return null;}
		// Math.min(n, 100) keeps every value inside the 0–100 range that setProgress accepts,
		// which otherwise throws IllegalArgumentException. With these constants it simply yields
		// n.
		setProgress(Math.min(1, 100));
		
		ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "starting...");
		
		// The data buffer's transfer type chooses one of five branches below. It also fixes the
		// FITS sample type: bytes, shorts, ints, floats or doubles.
		int dataType = ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer().getDataType();
		// the BSCALE value, defaults to 1 if not present or zero
		double[] scaleValues = (double[]) this.frameData[4];
		this.bscale = 1.0;
		// Only the first value counts. For example, {2.0, ...} gives BSCALE 2.0, while {0.0} gives
		// 1.0, because a zero scale would turn every physical value into BZERO. A null array
		// leaves the default 1.0.
		if (scaleValues != null) {
			this.bscale = scaleValues[0];
			if (this.bscale == 0.0) {
				this.bscale = 1.0;
			}
		}
		// Stays 0.0 for byte, float and double data. Only the 16- and 32-bit integer branches
		// raise it.
		double bzero = 0.0;
		// These become the comments on the BSCALE and BZERO cards, set by each data-type branch.
		String bzeroComment = "";
		String bscaleComment = "";
		// the FITS data storage objects storing the image data
		Fits f = null;
		// getting image dimension parameters
		this.imageWidth = ((BufferedImage) this.frameData[1]).getWidth();
		int imageHeight = ((BufferedImage) this.frameData[1]).getHeight();
		this.numBands = ((BufferedImage) this.frameData[1]).getRaster().getNumBands();
		// Sample model sizes describe the backing raster. For an image that is a window onto a
		// larger raster they exceed getWidth and getHeight, which is what the comparison below
		// detects.
		this.sampleModelWidth = ((BufferedImage) this.frameData[1]).getSampleModel().getWidth();
		int sampleModelHeight = ((BufferedImage) this.frameData[1]).getSampleModel().getHeight();
		// Starts as four zeros, so both offsets read as 0 whenever no bounds are taken from
		// frameData.
		int[] imageBounds = new int[4];
		// For frameTypes entries 6, 7, 8, 9 and 12 the offsets are forced to zero, whatever
		// frameData[15] holds.
		if (frameType.equals(AstroPixelProcessor.frameTypes[6]) ||
				frameType.equals(AstroPixelProcessor.frameTypes[7]) ||
				frameType.equals(AstroPixelProcessor.frameTypes[8]) ||
				frameType.equals(AstroPixelProcessor.frameTypes[9]) ||
				frameType.equals(AstroPixelProcessor.frameTypes[12])) {
			imageBounds = new int[4];
		} else {
			// Matching sizes mean the image covers its whole raster, so no offset is needed.
			// Otherwise frameData[15] supplies the bounds. When that slot is null, the offsets
			// stay zero.
			if ((imageWidth == sampleModelWidth) && (imageHeight == sampleModelHeight)) {
				imageBounds = new int[4];
			} else if (this.frameData[15] != null) {
				imageBounds = (int[]) frameData[15];
			}
		}
		// Only elements 0 and 2 are read, as the x and y offsets. An array taken from
		// frameData[15] therefore needs at least three entries.
		this.regionX = imageBounds[0];
		this.regionY = imageBounds[2];
		// check if the worker is cancelled
		if (isCancelled() == true) {return null;}
		// Setup ends at 5. Conversion progress is then mapped into the band from 5 to 70.
		setProgress(Math.min(5, 100));
		
		// the thread count for the multi-threaded 
		// data setup pre-processing
		int c = AstroPixelProcessor.threadCount;
		
		// BZERO stays 0 for bytes because FITS 8-bit images are unsigned by definition. The 16-
		// and 32-bit integer types are signed in FITS and need an offset.
		if (dataType == DataBuffer.TYPE_BYTE) {
			// 8-bit data storage
			bzero = 0;
			bzeroComment = "offset data range to that of unsigned byte";
			bscaleComment = "scaling to 8bit";
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "constructing 8-bits INTEGER databuffer..");
	    	// Interleaved rasters expose one flat array that the DataBuffer-named workers receive
	    	// through the fields. Any other sample model goes to the BufferedImage-named workers
	    	// in the else branch, where no flat array is extracted.
	    	if (((BufferedImage) this.frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
	        	// color images contain one dataBuffer with each pixel stored multiple times
	        	//               for completely interleaved data
	        	this.byteBuffer = (DataBufferByte) ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer();
	        	// getData on a DataBufferByte returns the buffer's own array, so nothing is
	        	// duplicated. Any write through byteData would change the source image itself.
	        	this.byteData = byteBuffer.getData();
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		byteMatrix = new byte[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	// Splits imageHeight rows into at most c contiguous ranges whose sizes differ
		        	// by at most one row. The first rem ranges take one extra row each. Example
		        	// with imageHeight 10 and c 4: rows is 2 and rem is 2, giving [0,3), [3,6),
		        	// [6,8) and [8,10).
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		// Each pass gives one leftover row to this range until rem reaches zero.
		        		// That is why the earlier ranges are the longer ones.
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		// e counts the ranges actually needed, and the loop stops at the range
		        		// that reaches imageHeight. With imageHeight 3 and c 4, rows is 0 and the
		        		// ranges [0,1), [1,2), [2,3) give e = 3, so no worker gets an empty range.
		        		// With imageHeight 0 the first range is [0,0) and e is 1.
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoDataBufferByteWorker[] convertor = new ConvertMonoDataBufferByteWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Each worker gets this saver plus a start row and an end row equal to the
		    			// next range's start. The ranges therefore never overlap, and together
		    			// they cover rows 0 to imageHeight.
		    			convertor[x] = new ConvertMonoDataBufferByteWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			// Workers run on the shared executorC. This thread only waits for them
		    			// below, so the matrix is complete before it is wrapped in an HDU.
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		// Waits for the workers in submission order. A later worker that finishes
		    		// first is simply collected when its turn comes.
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					// An interrupt during the sleep aborts the whole save. Unfinished
		    					// workers are cancelled with interruption, references are dropped,
		    					// and null is returned without writing any file.
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	// Only worker 0's progress is shown, scaled into the 5–70 band. Its
					    	// 0–100 progress p gives 5 + 0.65p: for example, p = 50 gives 37 after
					    	// truncation to int, and p = 100 gives 70.
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			// get rethrows a worker failure as ExecutionException, so each finished
		    			// worker is checked before the next one. A failed or cancelled worker
		    			// cancels this saver, and the check below then turns that into an early
		    			// return.
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				// An interrupt while waiting in get is turned into a cancel of this
		    				// saver rather than an immediate return. The isCancelled check that
		    				// follows then stops the remaining workers.
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoDataBufferByteWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			// A worker cancelled from elsewhere also cancels this saver, because
			    			// its rows would be missing from the matrix.
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				// Cancellation by the user or by a failed worker stops the remaining
		    				// workers before returning null. No partially converted array reaches
		    				// the FITS object.
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		// Dropping the worker array and the bounds lets them be collected before the
		    		// FITS structures are built.
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// hduFactory turns the [row][column] byte matrix into an 8-bit image HDU
		    			// with NAXIS1 = width and NAXIS2 = height. A FitsException is only printed
		    			// here, and the method carries on to the header step.
		    			f.addHDU(FitsFactory.hduFactory(byteMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		// After this, the matrix field no longer refers to the converted data, and f
		    		// is the holder of the image for the rest of the save.
		    		byteMatrix = null;
	        	} else {
	        		// color data
	        		this.byteCube = new byte[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	// The cube is split by rows only, with the same sizes as the mono split. Bands
		        	// are not divided among workers here, so each worker's range spans all
		        	// numBands bands.
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorDataBufferByteWorker[] convertor = new ConvertColorDataBufferByteWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// The colour DataBuffer worker gets the same arguments as the mono one.
		    			// Which array it targets follows from the field set just above, byteCube
		    			// rather than byteMatrix.
		    			convertor[x] = new ConvertColorDataBufferByteWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorDataBufferByteWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// A [band][row][column] cube becomes a three-axis image HDU. For example,
		    			// 3 bands of 4000 x 3000 give NAXIS1 4000, NAXIS2 3000 and NAXIS3 3.
		    			f.addHDU(FitsFactory.hduFactory(this.byteCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.byteCube = null;
	        	}
			} else {
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		byteMatrix = new byte[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	// The split is identical to the interleaved path. Only the worker type
		        	// differs, because no flat byte array was taken from this raster.
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoBufferedImageByteWorker[] convertor = new ConvertMonoBufferedImageByteWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Workers of this type are constructed with the same arguments as the
		    			// DataBuffer variant. Only byteMatrix and the dimension and region fields
		    			// are set for them on this path.
		    			convertor[x] = new ConvertMonoBufferedImageByteWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoBufferedImageByteWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(byteMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		byteMatrix = null;
	        	} else {
	        		// color data
	        		this.byteCube = new byte[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorBufferedImageByteWorker[] convertor = new ConvertColorBufferedImageByteWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Builds the colour cube from a non-interleaved byte raster, one worker
		    			// per row range, in the same pattern as the other three byte cases.
		    			convertor[x] = new ConvertColorBufferedImageByteWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorBufferedImageByteWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.byteCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.byteCube = null;
	        	}
			}
		} else if ((dataType == DataBuffer.TYPE_USHORT) || (dataType == DataBuffer.TYPE_SHORT)) {
			// 16-bit data storage
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "constructing 16-bits INTEGER databuffer..");
			// Used for both unsigned and signed 16-bit rasters, so the BZERO card says the stored
			// shorts are offset by 32768 either way.
			bzero = UNSIGNED_SHORT_RANGE;
			bzeroComment = "offset data range to that of unsigned short";
			bscaleComment = "scaling to 16bit";
	    	// Like the byte branch, an interleaved raster goes to the DataBuffer-named short
	    	// workers with shortData set. Other layouts use the BufferedImage-named short workers.
	    	if (((BufferedImage) this.frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
	        	// color images contain one dataBuffer with each pixel stored multiple times
	        	//               for completely interleaved data
	        	if (dataType == DataBuffer.TYPE_USHORT) {
	        		// DataBufferUShort stores samples as short[]. Unsigned values above 32767
	        		// therefore appear negative in shortData; for example, 65535 is held as -1.
	        		this.ushortBuffer = (DataBufferUShort) ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer();
	        		this.shortData = ushortBuffer.getData();
	        	} else if (dataType == DataBuffer.TYPE_SHORT) {
	        		// A signed short buffer yields the same short[] type, so the rest of the
	        		// branch cannot tell the two buffer kinds apart.
	        		this.shortBuffer = (DataBufferShort) ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer();
	        		this.shortData = shortBuffer.getData();
	        	}
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.shortMatrix = new short[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	// Short matrices take 2 bytes per sample. A 6000 x 4000 mono frame needs about
		        	// 48,000,000 bytes for shortMatrix alone, on top of the source image.
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoDataBufferShortWorker[] convertor = new ConvertMonoDataBufferShortWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// The row range of this worker follows the same split rule traced in the
		    			// byte branch. Only the destination differs, shortMatrix instead of
		    			// byteMatrix.
		    			convertor[x] = new ConvertMonoDataBufferShortWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoDataBufferShortWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// A short[][] becomes a BITPIX 16 image HDU with the shorts stored as they
		    			// are. The BZERO card added later tells readers how to shift them.
		    			f.addHDU(FitsFactory.hduFactory(this.shortMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.shortMatrix = null;
	        	} else {
	        		// color data
	        		this.shortCube = new short[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorDataBufferShortWorker[] convertor = new ConvertColorDataBufferShortWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Colour short workers fill rows of shortCube across all bands, with the
		    			// rows split exactly as in the mono case.
		    			convertor[x] = new ConvertColorDataBufferShortWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorDataBufferShortWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// The short cube becomes a three-axis BITPIX 16 HDU whose third axis is
		    			// the band count.
		    			f.addHDU(FitsFactory.hduFactory(this.shortCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.shortCube = null;
	        	}
			} else {
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.shortMatrix = new short[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoBufferedImageShortWorker[] convertor = new ConvertMonoBufferedImageShortWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// For non-interleaved 16-bit rasters these workers get only the dimension
		    			// and region fields set here, because shortData stays null on this path.
		    			convertor[x] = new ConvertMonoBufferedImageShortWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoBufferedImageShortWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.shortMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.shortMatrix = null;
	        	} else {
	        		// color data
	        		this.shortCube = new short[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorBufferedImageShortWorker[] convertor = new ConvertColorBufferedImageShortWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// This covers the last 16-bit case, a multi-band raster that is not
		    			// pixel-interleaved. It follows the same wait, cancel and wrap sequence as
		    			// the three short cases above.
		    			convertor[x] = new ConvertColorBufferedImageShortWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorBufferedImageShortWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.shortCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.shortCube = null;
	        	}
			}
		} else if (dataType == DataBuffer.TYPE_INT) {
			// 32-bit data storage
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "constructing 32-bits INTEGER databuffer..");
			// BZERO 2^31 does for 32-bit integers what 32768 does for shorts: a stored
			// Integer.MIN_VALUE reads back as 0, and Integer.MAX_VALUE as 4294967295.
			bzero = UNSIGNED_INT_RANGE;
			bzeroComment = "offset data range to that of unsigned int";
			bscaleComment = "scaling to 32bit";
	    	if (((BufferedImage) this.frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
	        	// color images contain one dataBuffer with each pixel stored multiple times
	        	//               for completely interleaved data
	        	this.intBuffer = (DataBufferInt) ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer();
	        	this.intData = intBuffer.getData();
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.intMatrix = new int[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	// Int data takes 4 bytes per sample. A 3-band 4000 x 3000 cube needs
		        	// 36,000,000 samples, about 144,000,000 bytes, which is why every destination
		        	// array is released as soon as it is wrapped.
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoDataBufferIntWorker[] convertor = new ConvertMonoDataBufferIntWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Mono int workers get the same row ranges as every other branch. Their
		    			// destination is intMatrix.
		    			convertor[x] = new ConvertMonoDataBufferIntWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoDataBufferIntWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// An int[][] becomes a BITPIX 32 image HDU. The BZERO card of 2^31 is
		    			// added during header building.
		    			f.addHDU(FitsFactory.hduFactory(this.intMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.intMatrix = null;
	        	} else {
	        		// color data
	        		this.intCube = new int[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorDataBufferIntWorker[] convertor = new ConvertColorDataBufferIntWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Colour int workers cover all bands of their rows in intCube.
		    			convertor[x] = new ConvertColorDataBufferIntWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorDataBufferIntWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// A [band][row][column] int cube becomes a three-axis BITPIX 32 HDU.
		    			f.addHDU(FitsFactory.hduFactory(this.intCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.intCube = null;
	        	}
			} else {
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.intMatrix = new int[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoBufferedImageIntWorker[] convertor = new ConvertMonoBufferedImageIntWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// This is the non-interleaved 32-bit mono case. intData is not extracted
		    			// here, so only intMatrix and the dimension fields are set before the
		    			// workers run.
		    			convertor[x] = new ConvertMonoBufferedImageIntWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoBufferedImageIntWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.intMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.intMatrix = null;
	        	} else {
	        		// color data
	        		this.intCube = new int[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorBufferedImageIntWorker[] convertor = new ConvertColorBufferedImageIntWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// This is the last integer case, a non-interleaved multi-band raster. It
		    			// ends with intCube wrapped and released like the others.
		    			convertor[x] = new ConvertColorBufferedImageIntWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorBufferedImageIntWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.intCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.intCube = null;
	        	}
			}
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			// 32-bit data storage
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "constructing 32-bits FLOAT databuffer..");
			// Floating-point samples carry their values directly, so BZERO stays 0.0. Only the
			// BSCALE taken from frameData[4] applies to them.
			bzeroComment = "no offset";
			bscaleComment = "scale factor";
	    	if (((BufferedImage) this.frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
	        	// color images contain one dataBuffer with each pixel stored multiple times
	        	//               for completely interleaved data
	        	this.floatBuffer = (DataBufferFloat) ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer();
	        	this.floatData = floatBuffer.getData();
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.floatMatrix = new float[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoDataBufferFloatWorker[] convertor = new ConvertMonoDataBufferFloatWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Mono float workers fill floatMatrix over the row ranges computed just
		    			// above.
		    			convertor[x] = new ConvertMonoDataBufferFloatWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoDataBufferFloatWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// A float[][] becomes a BITPIX -32 image HDU, the FITS single-precision
		    			// IEEE type.
		    			f.addHDU(FitsFactory.hduFactory(this.floatMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.floatMatrix = null;
	        	} else {
	        		// color data
	        		this.floatCube = new float[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ColorFloatConvertWorker[] convertor = new ColorFloatConvertWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// This colour float worker type for interleaved rasters is named
		    			// ColorFloatConvertWorker, not ConvertColorDataBufferFloatWorker. It still
		    			// gets the saver and a row range like all the others.
		    			convertor[x] = new ColorFloatConvertWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ColorFloatConvertWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// The float cube becomes a three-axis BITPIX -32 HDU with the band count
		    			// on NAXIS3.
		    			f.addHDU(FitsFactory.hduFactory(this.floatCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.floatCube = null;
	        	}
			} else {
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.floatMatrix = new float[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoBufferedImageFloatWorker[] convertor = new ConvertMonoBufferedImageFloatWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// For non-interleaved float rasters, floatData stays null and this
		    			// BufferedImage-named worker type is used instead.
		    			convertor[x] = new ConvertMonoBufferedImageFloatWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoBufferedImageFloatWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.floatMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.floatMatrix = null;
	        	} else {
	        		// color data
	        		this.floatCube = new float[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorBufferedImageFloatWorker[] convertor =new ConvertColorBufferedImageFloatWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// This is the last float case, a multi-band raster without pixel
		    			// interleaving, filling floatCube row range by row range.
		    			convertor[x] = new ConvertColorBufferedImageFloatWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorBufferedImageFloatWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.floatCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.floatCube = null;
	        	}
			}
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			// 64-bit data storage
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "constructing 64-bits DOUBLE databuffer..");
			// Double samples are handled like floats: no offset, and only BSCALE from
			// frameData[4]. Each sample takes 8 bytes, twice the float case.
			bzeroComment = "no offset";
			bscaleComment = "scale factor";
	    	if (((BufferedImage) this.frameData[1]).getRaster().getSampleModel() instanceof PixelInterleavedSampleModel) {
	        	// color images contain one dataBuffer with each pixel stored multiple times
	        	//               for completely interleaved data
	        	this.doubleBuffer = (DataBufferDouble) ((BufferedImage) this.frameData[1]).getRaster().getDataBuffer();
	        	this.doubleData = doubleBuffer.getData();
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.doubleMatrix = new double[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoDataBufferDoubleWorker[] convertor = new ConvertMonoDataBufferDoubleWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Mono double workers fill doubleMatrix over the same row ranges as every
		    			// other branch.
		    			convertor[x] = new ConvertMonoDataBufferDoubleWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoDataBufferDoubleWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// A double[][] becomes a BITPIX -64 image HDU, the FITS double-precision
		    			// IEEE type.
		    			f.addHDU(FitsFactory.hduFactory(this.doubleMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.doubleMatrix = null;
	        	} else {
	        		// color data
	        		this.doubleCube = new double[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ColorDoubleConvertWorker[] convertor = new ColorDoubleConvertWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// Colour double conversion on interleaved rasters uses
		    			// ColorDoubleConvertWorker, mirroring the float branch's
		    			// ColorFloatConvertWorker.
		    			convertor[x] = new ColorDoubleConvertWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ColorDoubleConvertWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			// The double cube becomes a three-axis BITPIX -64 HDU. A 3-band 4000 x
		    			// 3000 cube holds about 288,000,000 bytes of samples.
		    			f.addHDU(FitsFactory.hduFactory(this.doubleCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.doubleCube = null;
	        	}
			} else {
	    		// check image data format
	        	if (numBands == 1) {
	    			// mono data
	        		this.doubleMatrix = new double[imageHeight][imageWidth];
		        	// multi-threaded 2d array filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertMonoBufferedImageDoubleWorker[] convertor = new ConvertMonoBufferedImageDoubleWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// For non-interleaved double rasters, doubleData stays null and these
		    			// workers are used instead of the DataBuffer variant.
		    			convertor[x] = new ConvertMonoBufferedImageDoubleWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertMonoBufferedImageDoubleWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.doubleMatrix));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.doubleMatrix = null;
	        	} else {
	        		// color data
	        		this.doubleCube = new double[numBands][imageHeight][imageWidth];
		        	// multi-threaded 3d cube filling
		        	// calculate rows per thread
		        	int rows = imageHeight / c;
		        	// calculate remaining rows
		        	int rem = imageHeight % c;
		        	// multi-tread chunk bounds setup for rows
		        	int[][] rowBounds = new int[c][2];
		        	int e = 1;
		        	for (int i = 0; i < c; i++) {
		        		if (i==0) {
		        			rowBounds[i][0] = 0;
		        		} else {
		        			rowBounds[i][0] = rowBounds[i-1][1];
		        		}
		        		if (rem > 0) {
		        			rowBounds[i][1] = rowBounds[i][0] + rows + 1;
		        			rem--;
		        		} else {
		        			rowBounds[i][1] = rowBounds[i][0] + rows;
		        		}
		        		if (rowBounds[i][1] == imageHeight) {
		        			e = (i + 1);
		        			break;
		        		}
		        	}
		        	// declare the convertor workers
		        	ConvertColorBufferedImageDoubleWorker[] convertor = new ConvertColorBufferedImageDoubleWorker[e];
		        	// initialize workers with start & end row
		    		for (int x = 0; x < e; x++) {
		    			// This is the last conversion case. After it, every supported combination
		    			// of data type, sample model and band count has its own worker type.
		    			convertor[x] = new ConvertColorBufferedImageDoubleWorker(this, rowBounds[x][0], rowBounds[x][1]);
		    			AstroPixelProcessor.executorC.submit(convertor[x]);
		    		}
		    		for (int x = 0; x < convertor.length; x++) {
		    			while (convertor[x].isDone() == false) {
		    				try {
								// pause to avoid busy waiting
		    					Thread.sleep(1);
		    				} catch (InterruptedException ex) {
		    					if (convertor != null) {
			    					for (int y = 0; y < c; y++) {
			    						if (convertor[y] != null) {
			    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
			    							convertor[y] = null;
				    					}
			    					}
				    				convertor = null;
				    			}
		    					return null;
		    				}
					    	if (x == 0) {
					    		// update overall progress based on first worker
					    		int progress = (int) (5 + (convertor[x].getProgress() * 0.65));
					    		setProgress(progress);
					    	}
		    			}
		    			try {
		    				convertor[x].get();
		    				convertor[x] = null;
		    			} catch (InterruptedException ignore) {
		    				this.cancel(true);
		    			} catch (ExecutionException e1) {
		    				// display an error dialog
		    				WorkerErrorDialog.showWorkerError(e1, new String("ConvertColorBufferedImageDoubleWorker"));
		    				this.cancel(true);
			    		} catch (CancellationException e1) {
			    			this.cancel(true);
			    		}
		    			
		    			// check if the worker is cancelled
		    			if (isCancelled() == true) {
		    				if (convertor != null) {
		    					for (int y = 0; y < c; y++) {
		    						if (convertor[y] != null) {
		    							if (convertor[y].isDone() == false) {convertor[y].cancel(true);}
		    							convertor[y] = null;
			    					}
		    					}
			    				convertor = null;
			    			}
		    				return null;
		    			}
		    		}
		    		convertor = null;
		    		rowBounds = null;
		    		// wrap the converted data in a FITS HDU
		    		f = new Fits();
		    		try {
		    			f.addHDU(FitsFactory.hduFactory(this.doubleCube));
		    		} catch (FitsException e1) {
		    			e1.printStackTrace();
		    		}
		    		this.doubleCube = null;
	        	}
			}
		}
		
		// Each branch has already cleared its own matrix or cube. This pass also drops the buffers
		// and flat arrays set only on the interleaved paths, so no source pixel array is
		// referenced from this saver during the header step.
		this.byteBuffer = null;
		this.byteMatrix = null;
		this.byteCube = null;
		this.byteData = null;
		this.ushortBuffer = null;
		this.shortBuffer = null;
		this.shortCube = null;
		this.shortMatrix = null;
		this.shortData = null;
		this.intBuffer = null;
		this.intCube = null;
		this.intMatrix = null;
		this.intData = null;
		this.floatBuffer = null;
		this.floatCube = null;
		this.floatMatrix = null;
		this.floatData = null;
		this.doubleBuffer = null;
		this.doubleCube = null;
		this.doubleMatrix = null;
		this.doubleData = null;
		

		// check if the worker is cancelled
		if (isCancelled() == true) {return null;}
		// 70 marks the end of conversion, matching the top of the band used for worker progress.
		// The header and the write share 70 to 100.
		setProgress(Math.min(70, 100));
		
		// build the header and write the file
		try {
			// The header is taken from element 0 of f.read(), the image HDU added above. The cards
			// added below are appended to it in the order of these calls.
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "creating FITS HEADER...");
			// get the primary HDU header
			Header hdr = f.read()[0].getHeader();
			// BZERO offsets the stored integer values, BSCALE scales them
			if (this.frameType.equals(AstroPixelProcessor.frameTypes[6])) {
				// no scaling & offset required
			} else {
				// The pair defines physical = BZERO + BSCALE x stored. For example, BSCALE 1 and
				// BZERO 32768 turn a stored 0 into 32768. frameTypes[6] gets neither card, so its
				// values are read as stored.
				hdr.addValue("BSCALE", this.bscale, bscaleComment);
				hdr.addValue("BZERO", bzero, bzeroComment);
			}

            // get the DATE & TIME FITS keywords
    		String note = "creation date of " + frameType;
    		// the UTC (Coordinated Universal Time) was formerly Greenwich Mean Time (GMT)
            TimeZone gmtZone = TimeZone.getTimeZone("UTC");
            // New formatters are created on every call. SimpleDateFormat holds mutable state and
            // is not synchronized, so per-call instances avoid sharing one between concurrent
            // saves.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            // Both formatters use UTC, so DATE does not depend on the machine's local time zone.
            dateFormat.setTimeZone(gmtZone);
            timeFormat.setTimeZone(gmtZone);
            // One Date feeds both formatters, so the date and time parts come from the same
            // instant and cannot straddle midnight.
            Date date = new Date();
            // keep only YYYY-MM-DD and join date and time with T
            String fitsDate = dateFormat.format(date).substring(0, 10) +
            		"T" + timeFormat.format(date);
            dateFormat = null;
            timeFormat = null;
            gmtZone = null;
            date = null;
			// The value has the form yyyy-MM-ddTHH:mm:ss, 19 characters in all. substring(0, 10)
			// keeps exactly the 10-character date produced by the pattern.
			hdr.addValue("DATE", fitsDate, note);
			fitsDate = null;
			
			if (this.observationDate != null) {
				note = "observation date of " + this.frameType;
				// A longer value is read as a date of 10 characters, a separator, then a time of 8
				// characters. Colons in the date become dashes and a T joins the two parts, so
				// 'YYYY:MM:DD hh:mm:ss' becomes 'YYYY-MM-DDThh:mm:ss'.
				if (this.observationDate.length() > 11) {
					hdr.addValue("DATE-OBS", this.observationDate.substring(0, 10).replace(":", "-") +
								"T" + this.observationDate.substring(11, 19), note);
				} else {
					hdr.addValue("DATE-OBS", this.observationDate, note);
				}
			}
			// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
			setProgress(Math.min(71, 100));
			
    		// SOFTWARE and VERSION are constant text, written into every saved file whatever its
    		// frame type.
    		hdr.addValue("SOFTWARE", "Astro Pixel Processor by Aries Productions", "software");
    		hdr.addValue("VERSION", "2.0.0-beta1", "Astro Pixel Processor version");
    		// CALLIGHT is tested against a prefix constant from CalibrateLightsPanel,
    		// independently of the CALFRAME chain below. Both checks run for every frame.
    		if (this.frameType.equals(CalibrateLightsPanel.calibratedPrefix)) {
    			hdr.addValue("CALLIGHT", this.frameType, "calibrated light frame");
    		}
    		// At most one card comes from this chain. frameTypes[10] gets INTEGRAT instead of
    		// CALFRAME, and frameTypes[6] builds its comment from the instrument string, which
    		// reads 'null' when no instrument is set.
    		if (this.frameType.equals(AstroPixelProcessor.frameTypes[7])) {
    			hdr.addValue("CALFRAME", this.frameType, "master flat frame");
    		} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[8])) {
    			hdr.addValue("CALFRAME", this.frameType, "master dark frame");
    		} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[12])) {
    			hdr.addValue("CALFRAME", this.frameType, "master dark flat frame");
    		} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[9])) {
    			hdr.addValue("CALFRAME", this.frameType, "master bias frame");
    		} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[10])) {
    			hdr.addValue("INTEGRAT", this.frameType, "integration of light frames");
    		} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[6])) {
    			note ="bad pixel map for instrument " + this.instrument;
    			hdr.addValue("CALFRAME", this.frameType, note);
    		}
    		note = null;
    		// FRAME, REJ-MAP, NOR-MAP and WEI-MAP are separate ifs, each tied to one frameTypes
    		// entry. Each card's value is the frame type string itself.
    		if (this.frameType.equals(AstroPixelProcessor.frameTypes[4])) {
    			hdr.addValue("FRAME", this.frameType, "frame was processed by Astro Pixel Processor");
    		} 
    		if (this.frameType.equals(AstroPixelProcessor.frameTypes[13])) {
    			hdr.addValue("REJ-MAP", this.frameType, "rejection map of integration process");
    		}
    		if (this.frameType.equals(AstroPixelProcessor.frameTypes[14])) {
    			hdr.addValue("NOR-MAP", this.frameType, "normalization map of integration process");
    		}
    		if (this.frameType.equals(AstroPixelProcessor.frameTypes[15])) {
    			hdr.addValue("WEI-MAP", this.frameType, "weight map of integration process");
    		}
    		// INSTRUME is only written when an instrument string exists. This differs from the
    		// frameTypes[6] comment above, which embeds it unconditionally.
    		if (this.instrument != null) {
    			hdr.addValue("INSTRUME", this.instrument, "instrument name");
    		}
    		
    		// use the CFA pattern if set, otherwise the fallback pattern
    		note ="Color Filter Array pattern";
    		String patternValue;
    		// cfaPattern must be non-null, because equals is called on it. An empty pattern
    		// selects cfaFallback, so a CFAIMAGE card is attempted for every frame.
    		if (!this.cfaPattern.equals("")) {
    			patternValue = this.cfaPattern;
    		} else {
    			patternValue = this.cfaFallback;
    		}
    		hdr.addValue("CFAIMAGE", patternValue, note);
    		
    		// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
    		// NOTE-n cards carry free text. The counter e runs across every section below, so
    		// these keywords stay unique and sequential. With integration metadata and noise
    		// reduction both present, the metadata placeholder is NOTE-1 and the noise reduction
    		// text follows from NOTE-2.
    		String tag = "NOTE-";
    		int e = 1;
    		// The metadata placeholder is only added when integration metadata exists, and it
    		// takes the first NOTE number.
    		if (this.integrationMetadata != null) {
				// add the header placeholder
    			hdr.addValue(tag + e++, "INTEGRATION METADATA", "");
				note = null;
				note = null;
    		}
    		note = "exposure time (s)";
			// The value is rounded to five decimals by multiply, round and divide. For example,
			// 1.2345678 s gives 123456.78, which rounds to 123457, so 1.23457 s is written.
			hdr.addValue("EXPTIME", 
					(Math.round(this.exposureTime * 100000d)) / 100000d, note);
			// add GAIN (or ISO) as instrument capturing 
			// parameter (except for MasterLight creation)
			note ="gain or ISO depending on instrument";
    		// GAIN uses the same five-decimal rounding. For example, 139.999996 gives 13999999.6,
    		// which rounds to 14000000, so 140.0 is written.
    		if (!this.frameType.equals(AstroPixelProcessor.frameTypes[10])) {
				hdr.addValue("GAIN", (Math.round(this.gain * 100000) / 100000d), note);
    		}
			// With noise reduction data present, the per-channel statistics are followed by the NR
			// notes and values. The else branch writes the same statistics without them.
			if (this.noiseReduction != null) {
				// add the number of frames used for MasterLight integration
				note = "number of frames used in this integration";
	    		// The frame count sits as a double in column 4 of row 0 and is rounded to the
	    		// nearest int, so 24.9999 becomes 25.
	    		hdr.addValue("NUMFRAME", (int)(Math.round(this.noiseReduction[0][4])), note);
	    		note = null;
				// add the background estimates
	        	if (this.backgroundEstimates != null) {
					// One card per array entry, numbered from 1, so a 3-entry array gives BG-1 to
					// BG-3. Values pass through ScientificFormat.formatFixedWidth with width 11.
					for (int i = 0; i < this.backgroundEstimates.length; i++) {
						note = "background estimate of channel " + (i + 1);
						hdr.addValue("BG-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.backgroundEstimates[i], 11), note);
					}
	        	}
				// add the dispersions
	        	if (this.dispersions != null) {
					// The SCALE-n keywords here come from dispersions. They are distinct from the
					// dashless SCALE keywords built from flatStatistics suffixes further down.
					for (int i = 0; i < this.dispersions.length; i++) {
						note = "dispersion of channel " + (i + 1);
						hdr.addValue("SCALE-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.dispersions[i], 11), note);
					}
	        	}
				// add the noise levels
	        	if (this.noiseLevels != null) {
					for (int i = 0; i < this.noiseLevels.length; i++) {
						note = "noise level of channel " + (i + 1);
						hdr.addValue("NOISE-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.noiseLevels[i], 11), note);
					}
	        	}
				// add the Signal to Noise Ratios
	        	if (this.signalToNoiseRatios != null) {
					for (int i = 0; i < this.signalToNoiseRatios.length; i++) {
						note = "Signal to Noise Ratio of channel " + (i + 1);
						hdr.addValue("SNR-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.signalToNoiseRatios[i], 11), note);
					}
	        	}
	        	// add the noise reduction values 
	        	// header placeholder
				hdr.addValue(tag + e++, "NR = Noise Reduction", "");
				note = null;
				// format description
				hdr.addValue(tag + e++, "medNR = noise in median frame / noise in integration", "");
				note = null;
				// The NR text block adds eight NOTE cards in a row, each taking the next counter
				// value. With the metadata placeholder present, they become NOTE-2 to NOTE-9.
				hdr.addValue(tag + e++, "refNR = noise in reference frame / noise in integration", "");
				note = null;
				hdr.addValue(tag + e++, "ideal noise reduction = square root of number of frames", "");
				note = null;
				hdr.addValue(tag + e++, "the realized/ideal noise reduction ratio should approach 1 ideally", "");
				note = null;
				hdr.addValue(tag + e++, "the effective noise reduction has a correction for", "");
				note = null;
				hdr.addValue(tag + e++, "dispersion change between the frame and the integration", "");
				note = null;
				hdr.addValue(tag + e++, "because dispersion and noise are correlated", "");
				note = null;
				// values
				for (int i = 0; i < this.noiseReduction.length; i++) {
					// Column map of each noiseReduction row: 0 is median NR, 1 effective median
					// NR, 2 reference NR, 3 effective reference NR, 4 frame count (row 0), 5 ideal
					// NR and 6 the realized/ideal ratio.
					note = "median noise reduction, channel " + (i + 1);
					hdr.addValue("medNR-" + (i + 1), 
							ScientificFormat.formatFixedWidth(this.noiseReduction[i][0], 11), note);
					note = null;
				}
				for (int i = 0; i < this.noiseReduction.length; i++) {
					note = "reference noise reduction, channel " + (i + 1);
					hdr.addValue("refNR-" + (i + 1), 
							ScientificFormat.formatFixedWidth(this.noiseReduction[i][2], 11), note);
					note = null;
				}
				for (int i = 0; i < this.noiseReduction.length; i++) {
					note = "ideal noise reduction, channel " + (i + 1);
					hdr.addValue("idNR-" + (i + 1), 
							ScientificFormat.formatFixedWidth(this.noiseReduction[i][5], 11), note);
					note = null;
				}
				for (int i = 0; i < this.noiseReduction.length; i++) {
					note = "realized/ideal noise reduction ratio, channel " + (i + 1);
					hdr.addValue("ratNR-" + (i + 1), 
							ScientificFormat.formatFixedWidth(this.noiseReduction[i][6], 11), note);
					note = null;
				}
				// Each keyword family is written for all channels before the next family starts.
				// The header therefore lists medNR-1..n, refNR-1..n, idNR-1..n, ratNR-1..n,
				// medENR-1..n and then refENR-1..n.
				for (int i = 0; i < this.noiseReduction.length; i++) {
					note = "effective median noise reduction, channel " + (i + 1);
					hdr.addValue("medENR-" + (i + 1), 
							ScientificFormat.formatFixedWidth(this.noiseReduction[i][1], 11), note);
					note = null;
				}
				for (int i = 0; i < this.noiseReduction.length; i++) {
					note = "effective reference noise reduction, channel " + (i + 1);
					hdr.addValue("refENR-" + (i + 1), 
							ScientificFormat.formatFixedWidth(this.noiseReduction[i][3], 11), note);
					note = null;
				}
			} else {

				// add the background estimates
	        	if (this.backgroundEstimates != null) {
					// Without noise reduction data the same four statistic families are written
					// with identical keywords. A reader finds BG-n, SCALE-n, NOISE-n and SNR-n
					// either way.
					for (int i = 0; i < this.backgroundEstimates.length; i++) {
						note = "background estimate of channel " + (i + 1);
						hdr.addValue("BG-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.backgroundEstimates[i], 11), note);
					}
	        	}
				// add the dispersions
	        	if (this.dispersions != null) {
					for (int i = 0; i < this.dispersions.length; i++) {
						note = "dispersion of channel " + (i + 1);
						hdr.addValue("SCALE-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.dispersions[i], 11), note);
					}
	        	}
				// add the noise levels
	        	if (this.noiseLevels != null) {
					for (int i = 0; i < this.noiseLevels.length; i++) {
						note = "noise level of channel " + (i + 1);
						hdr.addValue("NOISE-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.noiseLevels[i], 11), note);
					}
	        	}
				// add the Signal to Noise Ratios
	        	if (this.signalToNoiseRatios != null) {
					for (int i = 0; i < this.signalToNoiseRatios.length; i++) {
						note = "Signal to Noise Ratio of channel " + (i + 1);
						hdr.addValue("SNR-" + (i + 1), 
								ScientificFormat.formatFixedWidth(this.signalToNoiseRatios[i], 11), note);
					}
	        	}
			}
			
			// MasterLight integration metadata
			if (this.integrationMetadata != null) {
				// normalization mode
				if (this.integrationMetadata[21] != null) {
					// The slots are written in a fixed order, not index order: 21 first, then 0,
					// 19, 22, 20 and 1, then 2 to 18. A null slot simply omits its card.
					hdr.addValue("NORMMODE", (String) this.integrationMetadata[21],
							"normalization mode");
					note = null;
				}
				// normalization method
				if (this.integrationMetadata[0] != null) {
					hdr.addValue("NORMMETH", (String) this.integrationMetadata[0],
							"normalization method");
					note = null;
				}
				// normalization scale calculation method
				if (this.integrationMetadata[19] != null) {
					String string = (String) this.integrationMetadata[19];
					hdr.addValue("NORMSCAL", string,
							"normalization scale/dispersion calculation");
					note = null;
				}
				// the flat blur mode setting
				if (this.integrationMetadata[22] != null) {
					String string = (String) this.integrationMetadata[22];
					hdr.addValue("FLATBLUR", string,
							"blur method of masterflat");
					note = null;
				}
				// normalization background neutralization 
				if (this.integrationMetadata[20] != null) {
					// Background neutralization is recorded only for multi-band images. For mono
					// data slot 20 is ignored even when it is set.
					if (((BufferedImage) this.frameData[1]).getRaster().getNumBands() > 1) {
						String string = (String) this.integrationMetadata[20];
						hdr.addValue("NORM-BGN", string,
								"normalization background neutralization");
						note = null;
					}
				}
				// reference source name
				if (this.integrationMetadata[1] != null) {
					String string = (String) this.integrationMetadata[1];
					// split names longer than 60 characters over several cards
					int length = 60;
					// A name longer than 60 characters is split into ceil(length / 60) REF-n
					// cards, each announced by a NOTE card. For example, 130 characters give 3
					// cards: REF-1 with characters 0–59, REF-2 with 60–119 and REF-3 with the last
					// 10.
					if (string.length() > length) {
						int cards = (int) Math.ceil((float) string.length() / length);
						for (int i = 0; i < cards; i++) {
							hdr.addValue(tag + e++, "REF-" + (i + 1) + " tag: used reference frame", "");
							note = null;
						}
						for (int i = 0; i < cards; i++) {
							// Once the remainder fits within 60 characters it becomes the last
							// card and the loop ends. Every earlier pass cuts off exactly 60
							// characters.
							if (string.length() <= length) {
								hdr.addValue("REF-" + (i + 1), string, "");
								note = null;
								break;
							}
							String card = string.substring(0, length);
							hdr.addValue("REF-" + (i + 1), card, "");
							note = null;
							card = null;
							string = string.substring(length);
						}
						string = null;
					} else {
						// A name of 60 characters or fewer fits one REFERENC card, preceded by a
						// single NOTE card explaining the tag.
						hdr.addValue(tag + e++, "REFERENC tag: used reference frame", "");
						note = null;
						hdr.addValue("REFERENC", string, "");
						note = null;
					}
					string = null;
				}
				// composition mode
				if (this.integrationMetadata[2] != null) {
					hdr.addValue("COMPMODE", (String) this.integrationMetadata[2],
							"composition mode");
					note = null;
				}
				// registration mode
				if (this.integrationMetadata[3] != null) {
					hdr.addValue("REGMODE", (String) this.integrationMetadata[3],
							"registration mode");
					note = null;
				}
				// registration model used
				if (this.integrationMetadata[4] != null) {
					note ="registration model";
					String string = (String) this.integrationMetadata[4];
					String modelName;
					Boolean modelUndistorted = false;
					// Slot 4 is only searched for substrings. 'calibratedProjective' selects the
					// model name and 'undistortionTransformation' sets OPT-DC to enabled. Any
					// other text yields 'projective' and 'disabled'.
					if (string.contains("undistortionTransformation")) {	
						modelUndistorted = true;
					}
					if (string.contains("calibratedProjective")) {	
						modelName = "calibrated projective";
					} else {
						modelName = "projective";
					}
					hdr.addValue("REGMODEL", modelName, note);
					note = null;
					string = null;
					note ="optical distortion correction";
					if (modelUndistorted == true) {	
						hdr.addValue("OPT-DC", "enabled", note);
					} else {
						hdr.addValue("OPT-DC", "disabled", note);
					}
				}
				// image weights
				if (this.integrationMetadata[5] != null) {
					hdr.addValue("WEIGHTS", (String) this.integrationMetadata[5],
							"integration weights");
					note = null;
				}
				// integration method
				if (this.integrationMetadata[6] != null) {
					hdr.addValue("INT-METH", (String) this.integrationMetadata[6],
							"integration method");
					note = null;
				}
				// the rejection filter used during integration
				if (this.integrationMetadata[7] != null) {
					String string = (String) this.integrationMetadata[7];
					hdr.addValue("OUTL-REJ", string,
							"outlier rejection filter");
					note = null;
				}
				// localNormalization rejection filter
				if (this.integrationMetadata[8] != null) {
					String string = (String) this.integrationMetadata[8];
					hdr.addValue("OUTL-LN", string,
							"outlier rejection with local normalization");
					note = null;
				}
				// diffractionProtection rejection filter
				if (this.integrationMetadata[9] != null) {
					String string = (String) this.integrationMetadata[9];
					hdr.addValue("OUTL-DP", string,
							"outlier rejection diffraction protection");
					note = null;
					string = null;
				}
				// the kappa low value
				if (this.integrationMetadata[10] != null) {
					// Slots 10 and 11 must hold Float objects, or the cast throws and the save
					// falls into the generic exception handler. The int argument is the number of
					// decimals written, here one.
					hdr.addValue("OUTL-KL", ((Float) this.integrationMetadata[10]).floatValue(),
							1, "outlier rejection kappa low");
					note = null;
				}
				// the kappa high value
				if (this.integrationMetadata[11] != null) {
					hdr.addValue("OUTL-KH", ((Float) this.integrationMetadata[11]).floatValue(), 
							1, "outlier rejection kappa high");
					note = null;
				}
				// integration mode
				if (this.integrationMetadata[12] != null) {
					hdr.addValue("INT-MODE", (String) this.integrationMetadata[12],
							"integration mode");
					note = null;
				}
				// interpolation/resampling filter
				if (this.integrationMetadata[13] != null) {
					hdr.addValue("INTERPOL", (String) this.integrationMetadata[13],
							"data interpolation & resampling filter");
					note = null;
				}
				// drizzle droplet size
				if (this.integrationMetadata[14] != null) {
					// Drizzle droplet size is written with two decimals. The other Float slots,
					// 10, 11 and 16, use one.
					hdr.addValue("DRZ-DROP", ((Float) this.integrationMetadata[14]).floatValue(), 
							2, "drizzle droplet size");
					note = null;
				}
				// drizzle kernel
				if (this.integrationMetadata[15] != null) {
					hdr.addValue("DRZ-KERN", (String) this.integrationMetadata[15],
							"drizzle kernel");
					note = null;
				}
				// integrate Scale factor
				if (this.integrationMetadata[16] != null) {
					hdr.addValue("INTSCALE", ((Float) this.integrationMetadata[16]).floatValue(), 
							1, "integrate scale");
					note = null;
				}
	    		// projection type
				if (this.integrationMetadata[17] != null) {
		    		// PROJECT gets a NOTE-n card first, which uses and advances the shared
		    		// counter.
		    		hdr.addValue(tag + e++, "PROJECT tag: projection type", "");
					note = null;
					hdr.addValue("PROJECT", (String) this.integrationMetadata[17],
							"");
					note = null;
				}
				// Multi-Band blending mode
				if (this.integrationMetadata[18] != null) {
					hdr.addValue("MBBLEND", (String) this.integrationMetadata[18],
							"multi-band blending");
					note = null;
				}
				// Inside the metadata block, LNC-DEG is written as 'noLNC' only when no correction
				// exists. Otherwise the block below writes LNC-DEG with the degree, so the keyword
				// appears at most once.
				if (localNormalizationCorrection == null) {
					// Local Normalization Correction not present
					note ="Local Normalization Correction not applied";
					hdr.addValue("LNC-DEG", "noLNC", note);
				}
			}

			// local localNormalization Correction values
			if (this.localNormalizationCorrection != null) {
				double[] lncRMS = null;
				String lncComment = null;
				int lncIteration = 0;
				// Slot 2 is unboxed to int, so it must be a non-null Integer whenever this array
				// is present.
				lncRMS = (double[]) this.localNormalizationCorrection[0];
				lncComment = (String) this.localNormalizationCorrection[1];
				lncIteration = (Integer) this.localNormalizationCorrection[2];
				note = "Local Normalization Correction degree";
				hdr.addValue("LNC-DEG", lncComment, note);
				// RMS per channel
    			for (int i = 0; i < lncRMS.length; i++) {
    				note = "Local Normalization Correction RMS of channel " + (i + 1);
					hdr.addValue("LNCRMS-" + (i + 1), 
							ScientificFormat.formatFixedWidth(lncRMS[i], 11), note);
					note = null;
    			}
				note ="Local Normalization Correction iterations";
				hdr.addValue("LNC-ITER", lncIteration, note);
				note = null;
				lncComment = null;
				lncRMS = null;
			}
			
    		// adding the ADAPTIVE PEDESTAL information
			if (this.frameData[48] != null) {
				// Rounded to five decimals and then written with 5 decimals.
				double adaptivePedestal = RoundingUtil.roundToFiveDecimals(((Double) this.frameData[48]).doubleValue());
	    		// The int argument asks for five decimals in the card, matching the rounding just
	    		// done.
	    		hdr.addValue("AD-PED", adaptivePedestal, 5,
	    				"adaptive pedestal from data calibration");
			}    		
    		
    		// adding the FILTER information
			if (this.filterNames != null) {
				note = null;
				// FILTNUM is the number of names, and FILT-1..FILT-n follow in array order. An
				// empty array writes FILTNUM 0 and no FILT cards.
				int filters = this.filterNames.length;
				if (filters == 1) {
					note = "data combined from " + filters + " filter";
				} else { // > 1
					note = "data combined from " + filters + "com/dalrivio/filters";
				}
				hdr.addValue("FILTNUM", filters, note);
				for (int i = 0; i < filters; i++) {
					hdr.addValue("FILT-" + (i + 1), this.filterNames[i], "filter used");
				}
			}
    		
    		// adding the SESSION information
			if (this.sessionNames != null) {
				note = null;
				// For example, two sessions give SESSNUM 2 with the comment ending in 'sessions',
				// followed by SESS-1 and SESS-2.
				int sessions = this.sessionNames.length;
				if (sessions == 1) {
					note = "data combined from " + sessions + " session";
				} else { // > 1
					note = "data combined from " + sessions + " sessions";
				}
				hdr.addValue("SESSNUM", sessions, note);
				for (int i = 0; i < this.sessionNames.length; i++) {
					hdr.addValue("SESS-" + (i + 1), this.sessionNames[i], "capture session");
				}
			}

			// Reached after the metadata, pedestal, filter and session cards. Calibration and
			// statistics cards fill 72 to 80.
			setProgress(Math.min(72, 100));
			
			// adding the CALIBRATION VALUES and CALIBRATED BACKGROUND if present
			if (calibrationValues != null) {
				// A single value is written as CALIB with no channel suffix. Two or more values
				// give CALIB-1, CALIB-2 and so on. An empty array takes the loop path and writes
				// nothing.
				if (calibrationValues.length == 1) {
	        		hdr.addValue("CALIB", calibrationValues[0], "calibration value");
				} else {
					for (int i = 0; i < calibrationValues.length; i++) {
						note = "calibration value of channel " + (i + 1);
						hdr.addValue("CALIB-" + (i + 1), calibrationValues[i], note);
					}
				}
        	}
			// calibrated background per channel
			if (calibratedBackgrounds != null) {
				// CBG-n values are passed as plain doubles, without the fixed-width formatting
				// used for the statistics cards.
				for (int i = 0; i < calibratedBackgrounds.length; i++) {
					note = "calibrated background of channel " + (i + 1);
					hdr.addValue("CBG-" + (i + 1), calibratedBackgrounds[i], note);
				}
			}

			// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
			// Two checkpoints follow back to back. At each one a cancel request still stops the
			// save before anything is written to disc.
			setProgress(Math.min(73, 100));

			// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
			setProgress(Math.min(75, 100));

			// adding the channel statistics
			if (this.channelStatistics != null) {
				for (int i = 0; i < this.channelStatistics.length; i++) {
					// The String in column 4 is appended directly to both the keyword and the
					// comment, with no separator. For example, a suffix '1' gives MEAN1 with the
					// comment 'mean of channel1'.
					note = "mean of channel" + (String) this.channelStatistics[i][4];
					hdr.addValue("MEAN" + (String) this.channelStatistics[i][4],
							ScientificFormat.formatFixedWidth(((Double) this.channelStatistics[i][0]).doubleValue(), 11), note);
				}
				for (int i = 0; i < this.channelStatistics.length; i++) {
					note = "median of channel" + (String) this.channelStatistics[i][4];
					hdr.addValue("MED" + (String) this.channelStatistics[i][4],
							ScientificFormat.formatFixedWidth(((Double) this.channelStatistics[i][1]).doubleValue(), 11), note);
				}
				for (int i = 0; i < this.channelStatistics.length; i++) {
					note = "standard deviation of channel" + (String) this.channelStatistics[i][4];
					hdr.addValue("SIGMA" + (String) this.channelStatistics[i][4],
							ScientificFormat.formatFixedWidth(((Double) this.channelStatistics[i][2]).doubleValue(), 11), note);
				}
				for (int i = 0; i < this.channelStatistics.length; i++) {
					note = "MRS gaussian noise estimate of channel" + (String) this.channelStatistics[i][4];
					hdr.addValue("NOISE" + (String) this.channelStatistics[i][4],
							ScientificFormat.formatFixedWidth(((Double) this.channelStatistics[i][3]).doubleValue(), 11), note);
				}
				// Row 0, column 5 supplies the frame count only for frameTypes 8, 9 and 12. Other
				// types need not fill that column.
				if (this.frameType.equals(AstroPixelProcessor.frameTypes[8])) {
					hdr.addValue("NUMFRAME", ((Integer) this.channelStatistics[0][5]).intValue(),
							"# number of frames used in MasterDark creation");
				} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[9])) {
					hdr.addValue("NUMFRAME", ((Integer) this.channelStatistics[0][5]).intValue(),
							"# number of frames used in MasterBias creation");
				} else if (this.frameType.equals(AstroPixelProcessor.frameTypes[12])) {
					hdr.addValue("NUMFRAME", ((Integer) this.channelStatistics[0][5]).intValue(),
							"# number of frames used in MasterDarkFlat creation");
				}
			}

			// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
			setProgress(Math.min(76, 100));

			// adding the master flat statistics
			if (this.flatStatistics != null) {
				// flatStatistics takes its keyword suffix from column 3, one column earlier than
				// channelStatistics, and writes location, scale and noise per channel.
				for (int i = 0; i < this.flatStatistics.length; i++) {
					note = "lokation of channel" + (String) this.flatStatistics[i][3];
					hdr.addValue("LOK" + (String) this.flatStatistics[i][3],
							ScientificFormat.formatFixedWidth(((Double) this.flatStatistics[i][0]).doubleValue(), 11), note);
				}
				for (int i = 0; i < this.flatStatistics.length; i++) {
					note = "dispersion/scale of channel" + (String) this.flatStatistics[i][3];
					hdr.addValue("SCALE" + (String) this.flatStatistics[i][3],
							ScientificFormat.formatFixedWidth(((Double) this.flatStatistics[i][1]).doubleValue(), 11), note);
				}
				for (int i = 0; i < this.flatStatistics.length; i++) {
					note = "MRS gaussian noise estimate of channel" + (String) this.flatStatistics[i][3];
					hdr.addValue("NOISE" + (String) this.flatStatistics[i][3],
							ScientificFormat.formatFixedWidth(((Double) this.flatStatistics[i][2]).doubleValue(), 11), note);
				}
				hdr.addValue("NUMFRAME", ((Integer) this.flatStatistics[0][4]).intValue(),
						"# number of frames used in MasterFlat creation");
			}

			// adding the bad pixel map statistics
			if (this.badPixelStatistics != null) {
				// badPixelStatistics has a fixed 13-slot layout. The Integer counts are at 0, 2,
				// 4, 6, 8, 11 and 12, and the Doubles at 1, 3, 5, 7 (percentages) and at 9 and 10.
				// The Doubles are turned into text with the shared formats before writing.
				hdr.addValue("NPIX", ((Integer) this.badPixelStatistics[8]).intValue(), "raw number of pixels");
				hdr.addValue("HOTKAPPA", AstroPixelProcessor.valueFormat.format(((Double) this.badPixelStatistics[9]).doubleValue()),
						"kappa value used for hot pixel determination");
				hdr.addValue("COLDFRAC", AstroPixelProcessor.valueFormat.format(((Double) this.badPixelStatistics[10]).doubleValue()),
						"percentage used for cold pixel determination");
				hdr.addValue("NBADPIX", ((Integer) this.badPixelStatistics[0]).intValue(), "number of bad pixels");
				hdr.addValue("PBADPIX", AstroPixelProcessor.percentageFormat.format(((Double) this.badPixelStatistics[1]).doubleValue()),
						"percentage of bad pixels");
				hdr.addValue("NHOTPIX", ((Integer) this.badPixelStatistics[2]).intValue(), "number of hot pixels");
				hdr.addValue("PHOTPIX", AstroPixelProcessor.percentageFormat.format(((Double) this.badPixelStatistics[3]).doubleValue()),
						"percentage of hot pixels");
				hdr.addValue("NCOLDPIX", ((Integer) this.badPixelStatistics[4]).intValue(), "number of cold pixels");
				hdr.addValue("PCOLDPIX", AstroPixelProcessor.percentageFormat.format(((Double) this.badPixelStatistics[5]).doubleValue()),
						"percentage of cold pixels");
				hdr.addValue("NLINPIX", ((Integer) this.badPixelStatistics[6]).intValue(), "number of linear pixels");
				hdr.addValue("PLINPIX", AstroPixelProcessor.percentageFormat.format(((Double) this.badPixelStatistics[7]).doubleValue()),
						"percentage of linear pixels");
				hdr.addValue("NUMDARKS", ((Integer) this.badPixelStatistics[11]).intValue(),
						"# of dark frames used in creation of the BPM");
				hdr.addValue("NUMFLATS", ((Integer) this.badPixelStatistics[12]).intValue(),
						"# of flat frames used in creation of the BPM");
			}
			
			// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
        	setProgress(Math.min(77, 100));

        	// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
        	setProgress(Math.min(78, 100));
        	
	    	// The two rows are iterated by their own lengths, so they may describe different
	    	// channel counts without an index error.
	    	if (this.normalizationErrors != null) {
	    		double[] medianErrors = this.normalizationErrors[0];
	    		double[] sigmaErrors = this.normalizationErrors[1];
		    	for (int i = 0; i < medianErrors.length; i++) {
					note = "median of normalization errors of channel " + (i + 1);
					hdr.addValue("N-MED-" + (i + 1), 
							ScientificFormat.formatFixedWidth(medianErrors[i], 11), note);
					note = null;
				}
		    	for (int i = 0; i < sigmaErrors.length; i++) {
					note = "st. dev. of normalization errors of channel " + (i + 1);
					hdr.addValue("N-SIG-" + (i + 1), 
							ScientificFormat.formatFixedWidth(sigmaErrors[i], 11), note);
					note = null;
				}
	    		note = null;
	    		note = null;
	    	}
			
	    	// check if the worker is cancelled
			if (isCancelled() == true) {return null;}
			setProgress(Math.min(80, 100));
        	
			// Reaching this line means every header card was added. f.write then writes the image
			// HDU and its header to filePath.
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "writing to disc...");
			// write the FITS file
			f.write(this.filePath);
		} catch (IOException e) {
			// A write failure shows a dialog and cancels this worker, so the isCancelled check
			// after the try returns null instead of a File.
			IoErrorHandler.showIoSaveError(e, new File(this.filePath));
			this.cancel(true);
		} catch (FitsException e) {
			FitsErrorHandler.showFitsSaveError(e, new File(this.filePath));
			this.cancel(true);
		} catch (Exception e) {
			// Any other exception from the header block ends up here with a generic warning, for
			// example a ClassCastException from a wrongly typed metadata slot.
			JTextArea textArea = new JTextArea();
    		textArea.append("Encountered an Exception while saving..." + System.lineSeparator());
    		new WarningDialog().showFileWarning(textArea, new File(this.filePath));
			textArea = null;
			this.cancel(true);
		}

		// check if the worker is cancelled
		if (isCancelled() == true) {return null;}
		// check if the worker is cancelled
		if (isCancelled() == true) {return null;}
		// 100 is only reached when no checkpoint found a cancellation.
		setProgress(Math.min(100, 100));
		// A new File for filePath is returned, and doInBackground passes it on as the worker's
		// result.
		return new File(this.filePath);
	}

	/**
	 * SwingWorker calls this on the event dispatch thread after doInBackground ends or the worker
	 * is cancelled.
	 */
	@Override
	public void done() {
		try {
			// get reports how doInBackground ended. A returned value logs success, a thrown
			// exception arrives as ExecutionException, and a cancelled worker raises
			// CancellationException.
			@SuppressWarnings("unused")
			Object frame = get();
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "finished successfully");
		} catch (InterruptedException ignore) {
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "was interrupted");
		} catch (ExecutionException e) {
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + 
					"encountered an execution exception");
			// display an error dialog
			WorkerErrorDialog.showWorkerError(e, new String("FitsImageSaver"));
		} catch (CancellationException e) {
			// saveFits turns its own failures into cancel(true). Most failed saves are therefore
			// logged here rather than in the ExecutionException branch.
			ConsolePanel.writeLine("FITS FRAME SAVER: " + this.filePath + " : " + "was cancelled");
		}
		
		// All references are cleared whatever the outcome. A saver that a caller still holds after
		// completion no longer keeps the image, the metadata or any conversion array alive.
		this.frameData = null;
		this.frameType = null;		
		this.cfaFallback = null;
		this.cfaPattern = null;
		this.observationDate = null;
		this.instrument = null;
		this.calibrationValues = null;
		this.backgroundEstimates = null;
		this.dispersions = null;
		this.noiseLevels = null;
		this.signalToNoiseRatios = null;
		this.noiseReduction = null;
		this.channelStatistics = null;
		this.flatStatistics = null;
		this.badPixelStatistics = null;
		this.localNormalizationCorrection = null;
		this.normalizationErrors = null;
		this.calibratedBackgrounds = null;
		this.filterNames = null;
		this.sessionNames = null;
		this.integrationMetadata = null;
		this.byteBuffer = null;
		this.byteCube = null;
		this.byteMatrix = null;
		this.byteData = null;
		this.ushortBuffer = null;
		this.shortBuffer = null;
		this.shortCube = null;
		this.shortMatrix = null;
		this.shortData = null;
		this.intBuffer = null;
		this.intCube = null;
		this.intMatrix = null;
		this.intData = null;
		this.floatBuffer = null;
		this.floatCube = null;
		this.floatMatrix = null;
		this.floatData = null;
		this.doubleBuffer = null;
		this.doubleCube = null;
		this.doubleMatrix = null;
		this.doubleData = null;
	}

	/**
	 * Runs saveFits on the background thread. The File or null it returns becomes the value that
	 * get() delivers in done.
	 */
	@Override
	protected Object doInBackground() {
		return this.saveFits();
	}

}
