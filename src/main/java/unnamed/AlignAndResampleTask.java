/*
 * Aligns one frame onto a shared composition grid and resamples it as a background SwingWorker.
 * The result is the frame's data array, or null after cancellation. composeFrame first checks the
 * frame's table row for activity; inactive frames skip resampling and at most get multi-band
 * blending weights. Active frames read grid offset, size and rotation, either fresh from
 * DownscaleBounds.computeBounds or from the static cachedComposition, with that call guarded by
 * the DownscaleBounds.forceFullScan flag that all tasks share. The bitmap is then copied into
 * float rows, resampled by a worker on the static single-thread executor that is polled for
 * progress, wrapped in a new BufferedImage with the source colour settings, and followed by
 * optional blending weights and table values written back into frameData.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Extends the raw SwingWorker type, so doInBackground returns Object, and each setProgress call
 * here is reported to listeners as a progress property change.
 */
public class AlignAndResampleTask extends SwingWorker {
	
	//____________________________________________________________________________________________
	//
	// Variables
	//____________________________________________________________________________________________	
	
	// Constant
	public static final int QUARTER_MAX_INT = (int)Math.pow(2., 31.)/4;	
	
	// User parameters
	private double offsetX, offsetY;
	/**
	 * Grid size comes from elements 2 and 3 of the composition array through a truncating int
	 * cast, so 4000.7 becomes 4000; createRaster and the drizzle output array are sized from these
	 * two fields.
	 */
	private int gridWidth, gridHeight;
	/**
	 * Read from element 4 of the composition array and passed unchanged to
	 * CoordinateTransforms.computeScale and to every resampler.
	 */
	private double rotation;
	/**
	 * Held by reference. Index 1 holds the BufferedImage that composeFrame replaces, 10 receives
	 * weight counts, 15 an int[4] of blend bounds, and 21 the int[2] width and height of the final
	 * bitmap.
	 */
	private Object[] frameData;
	/**
	 * The only value tested here is "overlap", which marks the frame active and triggers the
	 * overlap partner lookup.
	 */
	private String blendMode;	
	/**
	 * Entries 0 and 1 of AstroPixelProcessor.interpolationKernels are matched by equality and
	 * entries 2 to 7 by substring; a "-NUOS" substring turns on signal normalization for the cubic
	 * and Lanczos workers.
	 */
	private String resamplerName;
	/**
	 * If either this or drizzleOnly is true, drizzle runs instead of an interpolating resampler,
	 * and the blending weights are multiplied into the drizzle weight counts.
	 */
	private boolean skipResampling;
	private double pixelFraction;
	private String dropShape;
	private boolean drizzleOnly;
	private double referenceScale;
	/**
	 * Indexed as [row][layer][column]. The columns read are 2 (a string), 3 (a File), 4 (a
	 * Boolean), 5 (a status string), 6 and 7 (width and height), 8 (keystones), 9 (layer weights)
	 * and 15 (the overlap partner File).
	 */
	private Object[][][] frameTable;
	/**
	 * Together with blendEnabled it gates MultiBandBlender; on its own it decides whether the
	 * drizzle weight counts are stored in frameData[10].
	 */
	private boolean multiBandBlend;
	private String weightMode;
	/**
	 * "getComposition" always recomputes the grid, and "getStackCompositionString" reuses
	 * cachedComposition when it is set. Any other value leaves the grid fields at zero, which the
	 * size check turns into a warning and a cancellation.
	 */
	private String compositionMode;
	
	// Blending and composition options
	private boolean blendEnabled;
	private double blendParameter;	
	private boolean useFastPath;
	private int iterationLimit;	

	/**
	 * Static and single-threaded, so resampler workers submitted by every instance of this class
	 * run one after another, while each submitting task polls its own worker.
	 */
	public static ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
	    
	// Automatic variables
	private double[][] referenceMatrix, inverseMatrix;
	/**
	 * Shared by all instances. In getStackCompositionString mode, the first task that finds it
	 * null fills it from computeBounds; later tasks copy offset, size and rotation from it while
	 * it stays non-null.
	 */
	public static double[] cachedComposition;	
	/**
	 * Row of frameTable that describes the frame being processed; its layer-0 width and height
	 * give the source bitmap size.
	 */
	private int referenceIndex;

	//____________________________________________________________________________________________
	//
	// Constructor
	//____________________________________________________________________________________________
	
	/**
    * The AlignAndResampleTask worker handles one frame.
    *
    * The worker first determines the composition grid used for
    * resampling the frame.
    *
    * The worker next performs the resampling using the selected Resampler,
    * which itself is a SwingWorker and creates progress to report to the
    * GUI.
    *
    */
	
	public AlignAndResampleTask(Object[] frameData, Object[][][] frameTable, int referenceIndex,
		String blendMethod, String resamplerName, boolean skipResampling, double pixelFraction,
		String dropShape, boolean drizzleOnly, double referenceScale, boolean multiBandBlend,
		String weightMode, String compositionMode, boolean blendEnabled, double blendParameter,
		boolean useFastPath, int iterationLimit, double[][] referenceMatrix,
		double[][] inverseMatrix) {	
		
		// Set user parameters
		this.frameData = frameData;	
		// Arrays and matrices are stored without copying, so composeFrame writes into the caller's
		// frameData and returns that same array.
		this.referenceIndex = referenceIndex;
		this.blendMode = blendMethod;
		this.resamplerName = resamplerName;		
		this.skipResampling = skipResampling;
		this.pixelFraction = pixelFraction;
		this.dropShape = dropShape;
		this.drizzleOnly = drizzleOnly;
		this.referenceScale = referenceScale;
		this.multiBandBlend = multiBandBlend;
		this.frameTable = frameTable;
		this.weightMode = weightMode;
		this.compositionMode = compositionMode;
		
		// Set blending and composition options
		this.blendEnabled = blendEnabled;
		this.blendParameter = blendParameter;
		this.useFastPath = useFastPath;
		this.iterationLimit = iterationLimit;		
		this.referenceMatrix = referenceMatrix;
		this.inverseMatrix = inverseMatrix;
	}

	//____________________________________________________________________________________________
	//
	// Methods
	//____________________________________________________________________________________________
	
	protected Object[] composeFrame() {
		
		// _______________________________________________
		//
		// Skip processing for inactive frames
		//
		// _______________________________________________
		boolean frameActive;
		if (isCancelled()) {return null;}
		// The frame is inactive only when column 5 of its first layer is exactly "N/A" and the
		// blend mode is not "overlap"; a null column 5 counts as active.
		if (frameTable[referenceIndex][0][5]==null ||
			blendMode.equals("overlap") ||
			!(((String)frameTable[referenceIndex][0][5]).equals("N/A"))) {
			frameActive = true;
		} else {
			frameActive = false;
		}
		if (!frameActive) {

			// For inactive frames, compute multi-band blending weights only
			setProgress(Math.min(5, 100));
			Object b;
			// Blender progress 0 to 100 maps onto 5 to 95, so 50 gives 45 + 5 = 50.
			if (multiBandBlend & blendEnabled) {
				b = new MultiBandBlender(frameData, blendParameter);
				IntegrationController.blendExecutor.submit((Runnable)b);
				// Polling pattern used for every worker in this method: check isDone each
				// millisecond, turn an interrupt into cancelling this task, and on cancellation
				// cancel the child and return null.
				while (!((Future) b).isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						cancel(true);
					}
					if (isCancelled()) {
						((Future)b).cancel(true);
						return null;
					}
					setProgress(Math.min((int) (((MultiBandBlender) b).getProgress()*.9) + 5, 100));					
				}
				byte[][][] weightCounts = null;
				// Any failure in get cancels this task, so the check below returns null rather
				// than storing null weights.
				try {weightCounts = ((Future<byte[][][]>) b).get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("MultiBandBlender"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
				b = null;
				if (isCancelled()) {return null;}
				frameData[10] = weightCounts;
			}
			// frameData[1] is untouched here, and with blending off the array comes back
			// unchanged.
			return frameData;
		}
		
		// _______________________________________________
		//
		// Initialize and populate variables
		//
		// _______________________________________________		
		double maxPixelValue = StatisticsUtils.maxPixelValue(frameData);
		// Holds whichever worker is running. It is cast to Runnable to submit it, to Future to
		// poll it, and to its concrete class to read progress.
		Object b = null;
		int i, j;
		// Arrays for mask parameters
		int[] maskWidth = new int[frameTable.length];
		int[] maskHeight = new int[frameTable.length];
		for (i=0; i<frameTable.length; i++) {
			maskWidth[i] = ((Integer)frameTable[i][0][6]).intValue();
			maskHeight[i] = ((Integer)frameTable[i][0][7]).intValue();
		}
		// Current frame width and height
		int currentWidth = maskWidth[referenceIndex];
		int currentHeight = maskHeight[referenceIndex];
		
		if (isCancelled()) {return null;}
		
		// Elements 1 and 2 of the first layer's keystone array go to computeBounds as x1 and y1.
		Object[] x = (Object[])frameTable[referenceIndex][0][8];
		int x1 = ((Integer)x[1]).intValue();
		int y1 = ((Integer)x[2]).intValue();
		// Determine stack reference frame from inspecting table
		int stackRefIdx = Integer.MAX_VALUE;
		// A row matches when any layer has column 4 true and column 2 equal to
		// "referenceFrameString". break exits only the layer loop, so the last matching row wins,
		// and Integer.MAX_VALUE remains when nothing matches.
		for (i=0; i<frameTable.length; i++) {
			for (j=0; j< frameTable[i].length; j++) {
				if ((Boolean)frameTable[i][j][4]) {
					if (((String)(frameTable[i][j][2])).equals("referenceFrameString")) {
						stackRefIdx = i;	
						break;
					}
				}
			}
		}
		
		if (isCancelled()) {return null;}
		
		// Fetch frame layers and number of bands
		int layers = frameTable[0].length;
		int bands = ((BufferedImage)frameData[1]).getRaster().getNumBands();
		int dataType = ((BufferedImage)frameData[1]).getRaster().getDataBuffer().getDataType();
		//___________________________________________________
		//
		// Get a reference to the file for overlapping
		//___________________________________________________
		File overlappingFile;
		int[] overlapIndices = null;
		// Element 0 is this frame and element 1 the first row whose column 3 File equals this
		// frame's column 15 File, for example {2, 5}. With no match, element 1 stays 0.
		if (blendMode.equals("overlap")) {
			overlappingFile = (File)frameTable[referenceIndex][0][15];
			overlapIndices = new int[2];
			overlapIndices[0] = referenceIndex;
			for (i=0; i<frameTable.length; i++) {
				if (((File)frameTable[i][0][3]).equals(overlappingFile)) {
					overlapIndices[1] = i;	
					overlappingFile = null;
					break;
				}
			}
		}
			
		//___________________________________________________
		//
		// Compute frame composition parameters
		//___________________________________________________
		double[] composition = null;		
		double[] corner0 = new double[3];
		double[] corner2 = new double[3];
		double[] sideLengths = new double[2];
		// If computing or recomputing composition, invoke local method
		if (compositionMode.equals("getComposition")) {
			// Wait until no other worker is computing the composition
			while (DownscaleBounds.forceFullScan) {
				try {
					Thread.sleep(1);				
				} catch (InterruptedException e) {
					return null;		
				}
			}
			// Block other workers while computing the composition
			DownscaleBounds.forceFullScan = true;
			// The result is read as offset x, offset y, grid width, grid height and rotation at
			// indices 0 to 4, and the flag is cleared afterwards so waiting tasks can proceed.
			composition = DownscaleBounds.computeBounds(stackRefIdx, referenceIndex,
				overlapIndices, maskWidth, maskHeight, x1, y1, referenceScale, blendMode,
				bands, dataType, frameTable, weightMode,
				useFastPath, iterationLimit, referenceMatrix, corner0, corner2,	sideLengths);
			DownscaleBounds.forceFullScan = false;
			offsetX = composition[0];
			offsetY = composition[1];
			gridWidth = (int)composition[2];
			gridHeight = (int)composition[3];
			rotation = composition[4];
			composition = null;
		// If frame composition has already been computed
		// for the stack, use it to save time
		} else if (compositionMode.equals("getStackCompositionString")) {
			while(DownscaleBounds.forceFullScan) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					return null;
				}
			}
			// A cache hit copies the stored values; a miss computes them once under the flag and
			// keeps the array for later tasks.
			if (cachedComposition != null) {
				offsetX = cachedComposition[0];
				offsetY = cachedComposition[1];
				gridWidth = (int)cachedComposition[2];
				gridHeight = (int)cachedComposition[3];
				rotation = cachedComposition[4];				
			} else {
				// Block other workers while computing the composition
				DownscaleBounds.forceFullScan = true;
				cachedComposition = DownscaleBounds.computeBounds(stackRefIdx, referenceIndex,
					overlapIndices, maskWidth, maskHeight, x1, y1, referenceScale,
					blendMode, bands, dataType, frameTable, weightMode, useFastPath,
					iterationLimit, referenceMatrix, corner0, corner2, sideLengths);
				DownscaleBounds.forceFullScan = false;
				offsetX = cachedComposition[0];
				offsetY = cachedComposition[1];
				gridWidth = (int)cachedComposition[2];
				gridHeight = (int)cachedComposition[3];
				rotation = cachedComposition[4];				
			}				
		}
		// A zero or negative width or height, including the zeros left by an unknown mode, shows a
		// warning and cancels, so the next check returns null.
		if (gridWidth<=0 | (gridHeight<=0)) {
			JTextArea warn = new JTextArea();
			warn.append(System.lineSeparator());
			warn.append("No valid composition parameters were found" +
				System.lineSeparator() + System.lineSeparator());
			warn.append("Something must have gone wrong in the " +
				"registration engine." + System.lineSeparator() + System.lineSeparator());
			new WarningDialog().showWarning(warn);
			warn = null;
			sideLengths = null;		
			cancel(true);
		}
		if (isCancelled()) {return null;}
		setProgress(Math.min(5, 100));
		
		//___________________________________________________
		//
		// Extract arrays
		//___________________________________________________
		// Get frame keystones
		Object[] keystones = (Object[])frameTable[referenceIndex][0][8];		
		// Lookups AND populates arrays to contain keystones from all layers
		Object[][] layerKeystonesTmp = new Object[layers][];
		Object[][] layerWeightsTmp = new Object[layers][];
		// When the keystones are null the whole resampling block is skipped. frameData[1] then
		// keeps the source bitmap and only the blending and table updates run.
		if (keystones!=null) {
			// Iterate over frame layers
			for (i=0; i<layers; i++) { 
				// Each layer supplies keystones from column 8 and weights from column 9; every
				// resampler gets both except drizzle, which gets keystones only.
				layerKeystonesTmp[i] = (Object[])frameTable[referenceIndex][i][8];
				layerWeightsTmp[i] = (Object[])frameTable[referenceIndex][i][9];
			}
			// Get distortion bounds
			double[] bounds = CoordinateTransforms.computeBounds(layerKeystonesTmp, weightMode, currentWidth,
				currentHeight, referenceMatrix, corner0, corner2, sideLengths);
			corner0 = null;
			corner2 = null;
			sideLengths = null;
			// Calculate the scale of the frame resampled into composition grid
			double scale = CoordinateTransforms.computeScale(layerKeystonesTmp, rotation,
				currentWidth, currentHeight);
			// Determine correction factor to grid
			if (scale<1.) {
				// A scale below 1 is raised to 1, so 0.6 becomes 1 and the resamplers never get a
				// factor under 1.
				scale = 1.;
			}
			keystones = null;
	
			// _______________________________________________
			//
			// Convert bitmap to arrays
			//
			// ______________________________________________
			// Input and output frames
			float[][][] input = new float[bands][currentHeight][];
			float[][][] output = null;
			int w;
			// Perform float conversion
			// Iterate over bands
			for (w=0; w<bands; w++) {
				// Iterate over rows
				for (j=0; j<currentHeight; j++) {
					if (isCancelled()) {
						b = null;
						frameData[1] = null;
						return null;
					}		
					// Fetch the row
					float[] pixels = new float[currentWidth];
					((BufferedImage)frameData[1]).getRaster().getSamples(0, j, currentWidth, 1, w, pixels);
					// Add pixels to stacking frame
					input[w][j] = pixels;
				}
			}
			
			// Freeze band info
			ColorSpace colorSpace = ((BufferedImage)frameData[1]).getColorModel().getColorSpace();
			// These colour settings are captured before frameData[1] is released, so the new
			// raster can be wrapped in a matching ComponentColorModel at the end.
			boolean hasAlpha = ((BufferedImage)frameData[1]).getColorModel().hasAlpha();
			boolean isAlphaPremultiplied =  ((BufferedImage)frameData[1]).getColorModel().isAlphaPremultiplied();
			int transparency = ((BufferedImage)frameData[1]).getColorModel().getTransparency();
			
			// Release the source bitmap
			frameData[1] = null;
			if (isCancelled()) {return null;}
			setProgress(Math.min(10, 100));
			
			if (isCancelled()) {return null;}
			setProgress(Math.min(15, 100));
			// _______________________________________________
			//
			// Resample frame bands
			//
			// ______________________________________________		
			WritableRaster raster = null;
			if ((!skipResampling) & (!drizzleOnly)) {
				// Create nearest neighbour
				if (resamplerName.equals(AstroPixelProcessor.interpolationKernels[0])) {
				// createRaster sizes from gridWidth and gridHeight, so it has to run after the
				// composition step.
				raster = createRaster(bands,dataType);
				b = new ResampleWorker(input, raster, currentWidth, currentHeight,
						gridWidth, gridHeight, offsetX, offsetY, rotation, layerKeystonesTmp, layerWeightsTmp,
						weightMode, maxPixelValue, bounds, scale, referenceMatrix, inverseMatrix);
				
				workerExecutor.submit((Runnable)b);
				
				while (!((Future) b).isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						cancel(true);
					}
					if (isCancelled()) {
						((Future)b).cancel(true);
						return null;

					}						
					// Resampler progress 0 to 100 maps onto 15 to 85, so 50 gives 50 and 100 gives
					// 85.
					setProgress(Math.min((int) (((ResampleWorker) b).getProgress()*.7) + 15, 100));
				}
				try {
						
					raster = ((Future<WritableRaster>) b).get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("NearestNeighbourResampler"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
			
				b = null;
				// Create bilinear
				} else if (resamplerName.equals(AstroPixelProcessor.interpolationKernels[1])) {
				// Prepare resampler worker
				raster = createRaster(bands,dataType);
				b = new BilinearResampler(input, raster, currentWidth, currentHeight,
					gridWidth, gridHeight, offsetX, offsetY, rotation, layerKeystonesTmp, layerWeightsTmp,
					weightMode, maxPixelValue, bounds, scale, referenceMatrix, inverseMatrix);
				workerExecutor.submit((Runnable)b);
				while (!((Future) b).isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						cancel(true);
					}
					if (isCancelled()) {
						((Future)b).cancel(true);
						return null;
					}						
					setProgress(Math.min((int) (((BilinearResampler) b).getProgress()*.7) + 15, 100));
				}
				try {
					raster = ((Future<WritableRaster>) b).get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("BilinearResampler"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				b = null;
				// Create Mitchell-Netravali cubic resampler
				} else if ((resamplerName.contains(AstroPixelProcessor.interpolationKernels[2])) |
						(resamplerName.contains(AstroPixelProcessor.interpolationKernels[3])) |
						(resamplerName.contains(AstroPixelProcessor.interpolationKernels[4]))) {
					boolean normalizeToSignal;
					if (resamplerName.contains("-NUOS")) {
						normalizeToSignal = true;						
					} else {
						normalizeToSignal = false;
					}
					// Kernels 2, 3 and 4 are tested with contains in that order and the first
					// match sets B and C. The -99 start values are always replaced because the
					// branch requires one of them.
					double b1 = -99.;
					double c = -99.;
					if (resamplerName.contains(AstroPixelProcessor.interpolationKernels[2])) {
						// B-spline
						b1 = 1.;
						c = 0.;
					} else if (resamplerName.contains(AstroPixelProcessor.interpolationKernels[3])) {
						// Mitchell
						b1 = (double)1/3;
						c = (double)1/3;
					} else if (resamplerName.contains(AstroPixelProcessor.interpolationKernels[4])) {
						// Catmull-Rom
						b1 = 0.;
						c = 0.5;
					}
					// Prepare resampler worker
					raster = createRaster(bands, dataType);
					b = new MitchellNetravaliResamplerWorker(input, raster, currentWidth, currentHeight,
						gridWidth, gridHeight, offsetX, offsetY, rotation, layerKeystonesTmp, layerWeightsTmp,
						weightMode, maxPixelValue, bounds, normalizeToSignal, scale, b1, c, referenceMatrix,
						inverseMatrix);

					workerExecutor.submit((Runnable)b);
					while (!((Future) b).isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							cancel(true);
						}
						if (isCancelled()) {
							((Future)b).cancel(true);
							return null;
						}					
						setProgress(Math.min((int) (((MitchellNetravaliResamplerWorker) b).getProgress()*.7) + 15, 100));
					}
					try {
						raster = ((Future<WritableRaster>) b).get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("MitchellNetravaliCubicFilterResampler"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					b = null;
				// Create Lanczos resampler worker
				} else if ((resamplerName.contains(AstroPixelProcessor.interpolationKernels[5])) |
						(resamplerName.contains(AstroPixelProcessor.interpolationKernels[6])) |
						(resamplerName.contains(AstroPixelProcessor.interpolationKernels[7]))) {
					boolean normalizeToSignal;
					if (resamplerName.contains("-NUOS")) {
						normalizeToSignal = true;						
					} else {
						normalizeToSignal = false;
					}
					// The first of kernels 5, 6 and 7 found in the name sets the window. The -99
					// start is always replaced because the branch requires a match.
					int windowSize = -99;
					if (resamplerName.contains(AstroPixelProcessor.interpolationKernels[5])) {
						//Lanczos-3
						windowSize = 3;
					} else if (resamplerName.contains(AstroPixelProcessor.interpolationKernels[6])) {
						//Lanczos-4
						windowSize = 4;
					} else if (resamplerName.contains(AstroPixelProcessor.interpolationKernels[7])) {
						//Lanczos-5
						windowSize = 5;
					}
					// Prepare resampler worker
					raster = createRaster(bands, dataType);
					b = new LanczosResamplerWorker(input, raster, currentWidth, currentHeight, 
						gridWidth, gridHeight, offsetX, offsetY, rotation, layerKeystonesTmp, layerWeightsTmp,
						weightMode, maxPixelValue, windowSize, bounds, normalizeToSignal, scale, referenceMatrix,
						inverseMatrix);
					workerExecutor.submit((Runnable)b);
					while (!((Future) b).isDone()) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							cancel(true);
						}
						if (isCancelled()) {
							((Future)b).cancel(true);
							return null;
						}					
						setProgress(Math.min((int) (((LanczosResamplerWorker) b).getProgress()*.7) + 15, 100));
					}
					try {
						raster = ((Future<WritableRaster>) b).get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("LanczosResampler"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					b = null;					
					
				}
				
				// Arrays no longer needed
				input = null;
				output = null;				
				
				if (isCancelled()) {return null;}
									
			// Else create Drizzle resampler
			} else {
				//Prepare new output array
				output = new float[bands][gridHeight][gridWidth];
				b = new DrizzleResampler(input, output, currentWidth, currentHeight,
					gridWidth, gridHeight, offsetX, offsetY, rotation, layerKeystonesTmp, 
					weightMode, pixelFraction, dropShape, referenceMatrix);
				workerExecutor.submit((Runnable)b);
				while (!((Future) b).isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						cancel(true);
					}
						if (isCancelled()) {
							((Future)b).cancel(true);
							return null;
						}					
						setProgress(Math.min((int) (((DrizzleResampler) b).getProgress()*.7) + 15, 100));
				}
				try {
					output = ((Future<float[][][]>) b).get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("DrizzleResampler"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				
				raster = createRaster(bands, dataType);
				// Recompose ultimate destination bitmap from arrays
				// Iterate over bands
				for (w = 0; w < bands; w++) {
					// Iterate over rows
					for (j = 0; j < gridHeight; j++) {
						raster.setSamples(0, j, gridWidth, 1, w, output[w][j]);
					}
				}
				// Nullify output array, not needed any longer
				output = null;
				input = null;
				// The drizzle counts must be read before clearWeightCounts runs on the same
				// worker.
				if (multiBandBlend) {
					frameData[10] = ((DrizzleResampler) b).getWeightCounts();				
				}		
				((DrizzleResampler)b).clearWeightCounts();
			
				b = null;				
				
			}
			// Nullify arrays
			layerKeystonesTmp = null;
			layerWeightsTmp = null;
			b = null;
			b = null;
			if (isCancelled()) {return null;}
			
			// The colour model takes its transfer type from the new raster, and the image is built
			// with isRasterPremultiplied set to false.
			ComponentColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, 
				isAlphaPremultiplied, transparency, raster.getDataBuffer().getDataType());
			frameData[1] = new BufferedImage(
				colorModel, raster, false, new Properties());
			colorModel = null;
			raster = null;
			colorSpace =  null;
			
			setProgress(Math.min(90, 100));
		}
		
		//___________________________________________________
		//
		// Compute multiband blending weights
		//___________________________________________________		
		if (multiBandBlend & blendEnabled) {
			b = new MultiBandBlender(frameData, blendParameter);
			IntegrationController.blendExecutor.submit((Runnable)b);
			while (!((Future) b).isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					cancel(true);
				}
				if (isCancelled()) {
					((Future)b).cancel(true);
					return null;
				}					
				setProgress(Math.min((int) (((MultiBandBlender) b).getProgress()*.08) + 90, 100));
			}
			byte[][][] weightCounts = null;
			try {weightCounts = ((Future<byte[][][]>) b).get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("MultiBandBlender"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
			b = null;
			if (isCancelled()) {return null;}
			// Non-drizzle resamplers use the multiband blend weights directly,
			// drizzle multiplies them by its own weight counts
			if ((!skipResampling) & (!drizzleOnly)) {
				frameData[10] = weightCounts; 
				weightCounts = null;
			} else {
				// Expects frameData[10] to hold the drizzle counts stored above. Each cell becomes
				// round(drizzle × blend / 100), so 80 and 50 give 40, and weightCounts must be at
				// least as large in every dimension.
				byte[][][] scales = (byte[][][])frameData[10];
				int e = scales.length;
				int f = scales[0].length;
				int g = scales[0][0].length;
				byte[][][] weightCountsNew = new byte[e][f][g];				
				for (i=0; i<e; i++) {
					for (j=0; j<f; j++) {
						for (int k=0; k<g; k++) {
							weightCountsNew[i][j][k] = (byte)(Math.round(((double)scales[i][j][k]*(double)weightCounts[i][j][k])
								/100.));
						}
					}
				}
				scales = null;
				weightCounts = null;
				frameData[10] = weightCountsNew;
				weightCountsNew = null;				
			}
		}
		
		//___________________________________________________
		//
		// Clear objects for garbage collection
		//___________________________________________________			
		b = null;
		b = null;
		b = null;	
		b = null;
		layerKeystonesTmp = null;
		layerWeightsTmp = null;
		
		// _______________________________________________
		//
		// Load changes to processing table
		//
		// ______________________________________________			

			int[] blendBounds = new int[4];
			// Blend bounds are replaced by a fresh int[4] of zeros.
			frameData[15] = blendBounds;
			blendBounds = null;
			
			int[] gridSize = new int[2];
			// Read from frameData[1], which is the resampled image, or the source bitmap when the
			// keystones were null.
			gridSize[0] = ((BufferedImage)frameData[1]).getWidth();
			gridSize[1] = ((BufferedImage)frameData[1]).getHeight();
			frameData[21] = gridSize;
			gridSize = null;
		
			setProgress(Math.min(100, 100));
			
			return frameData;
	}
	
	@Override
	public void done() {
		// get() is called only to consume the outcome and all three exceptions are ignored; the
		// fields are then dropped so the finished task holds no frame data.
		try {
			get();
		} catch (InterruptedException e1) {
		} catch (ExecutionException e) {
		} catch (CancellationException e) {
		}
		// Nullify objects
		frameData = null;
		blendMode =  null;
		resamplerName = null;
		frameTable = null;
		weightMode = null;
		compositionMode = null;
	}
	
	/**
	 * Builds an empty pixel-interleaved gridWidth × gridHeight raster of the given DataBuffer
	 * type. With 3 bands on a 100 × 50 grid, the buffer holds 15000 samples, the scanline stride
	 * is 300, and band 2 of pixel (x, y) sits at y·300 + x·3 + 2. Type codes other than the six
	 * handled return null.
	 */
	private WritableRaster createRaster(int bands, int dataType) {
		int i;
		int[] bandIndices = new int[bands];
		for (i=0; i<bands; i++) {
			bandIndices[i] = i;	
		}
		int totalSamples = gridWidth*gridHeight*bands;
		WritableRaster raster = null;
		if (dataType==DataBuffer.TYPE_BYTE) {
			DataBufferByte data  = new DataBufferByte(totalSamples);
			raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_BYTE, gridWidth, gridHeight, bands,
				gridWidth*bands, bandIndices), data, null);
			data = null;
		} else if (dataType==DataBuffer.TYPE_USHORT) {
			DataBufferUShort data = new DataBufferUShort(totalSamples);
			raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_USHORT, gridWidth, gridHeight, bands,
				gridWidth*bands, bandIndices), data, null);
			data = null;	
		} else if (dataType==DataBuffer.TYPE_SHORT) {
			DataBufferShort data = new DataBufferShort(totalSamples);
			raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_SHORT, gridWidth, gridHeight, bands,
				gridWidth*bands, bandIndices), data, null);
			data = null;		
		} else if (dataType==DataBuffer.TYPE_INT) {
			DataBufferInt data = new DataBufferInt(totalSamples);
			raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_INT, gridWidth, gridHeight, bands, 
				gridWidth*bands, bandIndices), data, null);
			data = null;
		} else if (dataType==DataBuffer.TYPE_FLOAT) {
			DataBufferFloat data = new DataBufferFloat(totalSamples);
			raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_FLOAT, gridWidth, gridHeight, bands, 
				gridWidth*bands, bandIndices), data, null);
			data = null;				
		} else if (dataType==DataBuffer.TYPE_DOUBLE) {
			DataBufferDouble data = new DataBufferDouble(totalSamples);
			raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				DataBuffer.TYPE_DOUBLE, gridWidth, gridHeight, bands, 
				gridWidth*bands, bandIndices), data, null);								
			data = null;
		}
		bandIndices = null;
		return raster;
	}
	
	
	/**
	 * Runs on SwingWorker's background thread; the returned frameData, or null after cancellation,
	 * is what get() yields in done().
	 */
	@Override
	protected Object doInBackground() {
		return composeFrame();
	}
}
