/*
 * Splits a flat-frame image into colour channels and works out a location, a scale and a noise
 * value for each channel. For each channel it hands the samples first to a location-and-scale
 * worker and then to a multi-resolution noise worker, both run on shared executors of
 * IntegrationController. doInBackground runs computeEstimates off the Swing thread, and
 * computeEstimates waits for each sub-worker by polling. As soon as this worker is cancelled it
 * returns null. The result is a table of channel rows by 5 Objects, which done reads back through
 * get before it clears the three fields that the computation reads, so the computation has to end
 * before done runs.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** 
 * This class computes the location and scale as well as a noise estimate for  
 * the input image. 
 *
 * This Class inherits SwingWorker.
 */
public class FlatFrameNoiseWorker extends SwingWorker {

   	/**
	 * <code>inputs</code> holds the inputs of the analyser; index 1 is the 
	 * image and index 15 the border offsets.
     */
	Object[] inputs;
	
	/**
	 * <code>debayerFlag</code> is set if the flats are CFA patterns which  
	 * have to be debayered.
     */
	String debayerFlag;
	
	/**
	 * <code>bayerPattern</code> is the bayerPattern used for the debayer methode.
     */
	String bayerPattern;


	
   /** 
    * Constructor that only stores the passed values.
    *
    * @param inputs passes the corresponding inputs of the Analyzer-programm.
    *
    */ 
   	protected FlatFrameNoiseWorker(
   					Object[] 			inputs,
   					String 				debayerFlag,
   					String 				bayerPattern){
	
   	// Only references are kept; the image and offset array are read later on the background thread
   	// and dropped again in done.
   	this.inputs					= 	inputs;
	this.debayerFlag			= 	debayerFlag;
	this.bayerPattern			= 	bayerPattern;
   }  

   
    /**
     * Picks a split of the pixels (2x2, 6x6, or one row per raster band), then runs the same two
     * stages for every channel: location and scale first, noise second. Each stage runs on its own
     * executor and is awaited before the next starts. Every row holds location at index 0, scale
     * at 1, noise at 2 and a channel suffix at 3; index 4 is not written by this method.
     */
    protected Object[][] computeEstimates (){
	LokationAndScaleEstimateWorker 	lokationAndScaleWorker;
	MultiResolutionNoiseEstimateWorker				multiResolutionNoiseWorker;
	
	double 	[][]	lokationsAndScales;
	double 	[] 		lokations;
	double 	[] 		scales;
	Object 	[] 		results;
	double []		noises;
	Object[][]		estimates = null;
	
	// Both labels are passed unchanged to every location-and-scale worker created below, in all
	// three paths.
	String			lokationLabel = "lokationForFlatCalculation";
	String 			scaleLabel = "scaleNegativeSideForFlatCalculation";

	// The same box size of 4 goes to every location-and-scale call.
	int 			boxSize = 4;
	
   	// A cancel issued before the thread starts skips all image reading; progress 1 then signals
   	// listeners that work has begun.
   	if(isCancelled()) return null;
	setProgress(1);


	if (debayerFlag.equals("yes")) {
		// The 6x6 layout strings contain a run of four greens or the sequence GBRGGBGR. Every
		// other name takes this 2x2 branch, which recognises four names by exact match.
		if (!bayerPattern.contains("GGGG") &&
		    !bayerPattern.contains("GBRGGBGR")) {
			/******************** bayer-cfa filter (2x2) *********************/
			int left_offset 	= ((int[])inputs[15])[0];
			// Rounding the left edge up to an even column keeps every 2x2 cell in phase with the
			// pattern origin, so the fixed offsets below land on the intended colour; 5 becomes 6,
			// while 6 stays 6.
			if ((left_offset % 2) != 0) {
				left_offset = left_offset + (2 - (left_offset % 2));
			}
			// Right and bottom borders do not shift the cell phase, so they are not rounded and
			// are only clamped below.
			int right_offset 	= ((int[])inputs[15])[1];
			int top_offset 		= ((int[])inputs[15])[2];
			// Top is rounded up to an even row for the same phase reason as left.
			if ((top_offset % 2) != 0) {
				top_offset = top_offset + (2 - (top_offset % 2));
			}
			int bottom_offset 	= ((int[])inputs[15])[3];

			// Each border is then raised to at least 4 pixels, so a requested left border of 1
			// becomes 2 by rounding and then 4 here.
			if (left_offset < 4) {
				left_offset = 4;
			}
			if (right_offset < 4) {
				right_offset = 4;
			}
			if (top_offset < 4) {
				top_offset = 4;
			}
			if (bottom_offset < 4) {
				bottom_offset = 4;
			}

			// Four rows, filled in the order red, first green, second green, blue.
			estimates = new Object[4][5];
			int		width = ((BufferedImage)inputs[1]).getWidth();
			int		height = ((BufferedImage)inputs[1]).getHeight();

			// offsets of the four channels inside one 2x2 cell
			int		green2Offset = 0;
			int		redOffset = 0;
			int		green1Offset = 0;
			int		blueOffset = 0;
			// Offsets are linear: +1 is the pixel to the right and +width the pixel below. For
			// RGGB, the cell at (x,y) yields red at (x,y), greens at (x+1,y) and (x,y+1), and blue
			// at (x+1,y+1). A name matching none of the four leaves every offset 0, so all four
			// arrays then read the top-left pixel of each cell.
			if (bayerPattern.equals("RGGB")) {
				redOffset = 0;
				green1Offset = 1;
				green2Offset = width;
				blueOffset = width + 1;
			} else if (bayerPattern.equals("GBRG")) {
				redOffset = width;
				green1Offset = width + 1;
				green2Offset = 0;
				blueOffset = 1;
			} else if (bayerPattern.equals("BGGR")) {
				redOffset = width + 1;
				green1Offset = width;
				green2Offset = 1;
				blueOffset = 0;
			} else if (bayerPattern.equals("GRBG")) {
				redOffset = 1;
				green1Offset = 0;
				green2Offset = width + 1;
				blueOffset = width;
			}

			int		noOfSamples = 0;
			// The usable area is the image minus both borders; a 100-pixel width with borders 4
			// and 4 leaves 92.
			int		innerHeight = height - bottom_offset - top_offset;
			int		innerWidth = width - right_offset - left_offset;
			int		sampleHeight = innerHeight;
			// An odd extent is cut by one, so the second row and column of the last cell stay
			// inside the usable area; 91 becomes 90, giving 45 cells. A negative extent on a very
			// small image leaves both loops empty and the channel arrays of length 0.
			if ((innerHeight % 2) != 0) {
				sampleHeight--;
			}
			int		sampleWidth = innerWidth;
			if ((innerWidth % 2) != 0) {
				sampleWidth--;
			}

			// Band 0 of the whole raster is copied into one row-major array, so pixel (x,y) sits
			// at x + width*y, the layout the offsets above assume.
			double 	[] 	pixels = new double[width*height];
			((BufferedImage)inputs[1]).getRaster().getSamples(0, 0, width, height, 0, pixels);

			/********** count the 2x2 cells inside the borders **************/
			for(int y = top_offset; y < top_offset + sampleHeight; y += 2) {
				int rowStart = width*y;
				for(int x = left_offset; x < left_offset + sampleWidth; x += 2) {
					int pixelIndex = x + rowStart;
					// The total comes to (sampleWidth/2)*(sampleHeight/2); a 90 by 60 area gives
					// 45*30 = 1350, one value per cell for each channel.
					noOfSamples++;
				}
			}

			// Each array is a half-size, row-major image of one channel, sampleWidth/2 wide. That
			// is why the sub-workers receive sampleWidth/2 and sampleHeight/2 as its dimensions.
			double 	[]	sample0 = new double[noOfSamples];
			double 	[]	sample1 = new double[noOfSamples];
			double 	[]	sample2 = new double[noOfSamples];
			double 	[]	sample3 = new double[noOfSamples];

			/********** split the pixels into the four channels **************/
			int sampleIndex = 0;
			// Walks the same cells in the same order as the counting loop, so sampleIndex ends
			// exactly at noOfSamples and never overruns the arrays.
			for(int y = top_offset; y < top_offset + sampleHeight; y += 2) {
				int rowStart = width*y;
				for(int x = left_offset; x < left_offset + sampleWidth; x += 2) {
					int pixelIndex = x + rowStart;
					sample0[sampleIndex] = pixels[pixelIndex + redOffset];
					sample1[sampleIndex] = pixels[pixelIndex + green1Offset];
					sample2[sampleIndex] = pixels[pixelIndex + green2Offset];
					sample3[sampleIndex] = pixels[pixelIndex + blueOffset];
					sampleIndex++;
				}
			}
		
		// Red comes first. The worker gets no inputs array, only the red samples and their
		// half-size dimensions; the remaining arguments are the same constants for every channel
		// of this branch.
		lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample0,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													sampleWidth/2,
													sampleHeight/2,
													false,
													0,
													null,
													true);

		// SwingWorker is a RunnableFuture, so the executor runs it as a plain task while this
		// thread only waits for it to finish.
		IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
		
		// Polls every millisecond instead of blocking in get, so a cancel of this worker is
		// noticed within about one sleep and passed on to the sub-worker with interruption. An
		// interrupted sleep is turned into a cancel of this worker.
		while(!lokationAndScaleWorker.isDone()){
			try {
				java.lang.Thread.sleep(1);
			} catch (InterruptedException e) {
				this.cancel(true);
			}
			if (isCancelled()) {
				lokationAndScaleWorker.cancel(true);
				lokationAndScaleWorker = null;
				return null;
			}
		}

		// get returns at once because the loop already waited for isDone. A failed or cancelled
		// sub-worker cancels this worker, and an execution failure is also shown in an error
		// dialog that names the sub-worker.
		try {
			lokationsAndScales = (double[][])lokationAndScaleWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			lokationsAndScales = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("LokationAndScaleEstimateWorker"));
			this.cancel(true);
			lokationsAndScales = null;
		} catch (CancellationException e) {
			this.cancel(true);
			lokationsAndScales = null;
		}
		
		lokationAndScaleWorker = null;
		
		// Row 0 holds locations and row 1 holds scales. Only index 0 is read here, matching the
		// single sample array passed in, while the per-band path reads one index per band.
		lokations = lokationsAndScales[0];
		scales = lokationsAndScales[1];
		
		lokationsAndScales = null;
	
		// The noise worker gets the same red samples and half-size dimensions, with the same
		// trailing constants 0 and true used for every channel.
		multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
												null, sample0, sampleWidth/2, sampleHeight/2, 0,
												true);
		
		IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
		
		// Same polling as above, except that an interrupted sleep is ignored; only cancellation
		// ends the wait early.
		while(!multiResolutionNoiseWorker.isDone()){
			try {
				java.lang.Thread.sleep(1); 
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				multiResolutionNoiseWorker.cancel(true);
				multiResolutionNoiseWorker = null;
				return null;
			}
		}
		
		try {
			results = (Object[])multiResolutionNoiseWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			results = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
			this.cancel(true);
			results = null;
		} catch (CancellationException e) {
			this.cancel(true);
			results = null;
		}
		multiResolutionNoiseWorker = null;
		
		// A failed get cancels this worker, so this check returns null before results[0] is read.
		if (isCancelled()) {
			results = null;
			return null;
		}
		// Element 0 of the noise result is the per-band noise array; later elements are not used
		// here.
		noises = (double[])results[0];
		results = null;
		
		
		estimates[0][0] = lokations[0];
		estimates[0][1] = scales[0];
		estimates[0][2] = noises[0];
		estimates[0][3] = "-R"; //RED band
		// Dropping the references after each row lets one channel's results be collected before
		// the next same-sized run starts.
		noises = null; lokations = null; scales = null;
		
		// The second channel repeats the red sequence; only the sample array (taken at
		// green1Offset), the target row and the suffix differ.
		lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample1,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													sampleWidth/2,
													sampleHeight/2,
													false,
													0,
													null,
													true);

		IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
		
		// Same cancellation-aware wait as for red.
		while(!lokationAndScaleWorker.isDone()){
			try {
				java.lang.Thread.sleep(1);
			} catch (InterruptedException e) {
				this.cancel(true);
			}
			if (isCancelled()) {
				lokationAndScaleWorker.cancel(true);
				lokationAndScaleWorker = null;
				return null;
			}
		}

		try {
			lokationsAndScales = (double[][])lokationAndScaleWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			lokationsAndScales = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("LokationAndScaleEstimateWorker"));
			this.cancel(true);
			lokationsAndScales = null;
		} catch (CancellationException e) {
			this.cancel(true);
			lokationsAndScales = null;
		}
		
		lokationAndScaleWorker = null;
		
		lokations = lokationsAndScales[0];
		scales = lokationsAndScales[1];
		
		lokationsAndScales = null;
	
		multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
												null, sample1, sampleWidth/2, sampleHeight/2, 0,
												true);
		
		IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
		
		// An interrupted sleep is again ignored here; cancellation alone stops the noise wait.
		while(!multiResolutionNoiseWorker.isDone()){
			try {
				java.lang.Thread.sleep(1); 
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				multiResolutionNoiseWorker.cancel(true);
				multiResolutionNoiseWorker = null;
				return null;
			}
		}
		
		try {
			results = (Object[])multiResolutionNoiseWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			results = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
			this.cancel(true);
			results = null;
		} catch (CancellationException e) {
			this.cancel(true);
			results = null;
		}
		multiResolutionNoiseWorker = null;
		
		if (isCancelled()) {
			results = null;
			return null;
		}
		noises = (double[])results[0];
		results = null;
		
		
		// Row 1 receives the pixel at green1Offset of each cell, labelled -G1.
		estimates[1][0] = lokations[0];
		estimates[1][1] = scales[0];
		estimates[1][2] = noises[0];
		estimates[1][3] = "-G1"; //first GREEN band
		noises = null; lokations = null; scales = null;
		
		// Third pass, over the samples taken at green2Offset.
		lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample2,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													sampleWidth/2,
													sampleHeight/2,
													false,
													0,
													null,
													true);

		IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
		
		// Same wait and cancellation hand-off as the earlier location runs.
		while(!lokationAndScaleWorker.isDone()){
			try {
				java.lang.Thread.sleep(1);
			} catch (InterruptedException e) {
				this.cancel(true);
			}
			if (isCancelled()) {
				lokationAndScaleWorker.cancel(true);
				lokationAndScaleWorker = null;
				return null;
			}
		}

		try {
			lokationsAndScales = (double[][])lokationAndScaleWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			lokationsAndScales = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("LokationAndScaleEstimateWorker"));
			this.cancel(true);
			lokationsAndScales = null;
		} catch (CancellationException e) {
			this.cancel(true);
			lokationsAndScales = null;
		}
		
		lokationAndScaleWorker = null;
		
		lokations = lokationsAndScales[0];
		scales = lokationsAndScales[1];
		
		lokationsAndScales = null;
	
		multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
												null, sample2, sampleWidth/2, sampleHeight/2, 0,
												true);
		
		IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
		
		while(!multiResolutionNoiseWorker.isDone()){
			try {
				java.lang.Thread.sleep(1); 
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				multiResolutionNoiseWorker.cancel(true);
				multiResolutionNoiseWorker = null;
				return null;
			}
		}
		
		try {
			results = (Object[])multiResolutionNoiseWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			results = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
			this.cancel(true);
			results = null;
		} catch (CancellationException e) {
			this.cancel(true);
			results = null;
		}
		multiResolutionNoiseWorker = null;
		
		if (isCancelled()) {
			results = null;
			return null;
		}
		noises = (double[])results[0];
		results = null;
		
		
		// Row 2 receives the pixel at green2Offset, labelled -G2.
		estimates[2][0] = lokations[0];
		estimates[2][1] = scales[0];
		estimates[2][2] = noises[0];
		estimates[2][3] = "-G2"; //second GREEN band
		noises = null; lokations = null; scales = null;
		
		// Fourth and last pass, over the blue samples.
		lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample3,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													sampleWidth/2,
													sampleHeight/2,
													false,
													0,
													null,
													true);

		IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
		
		while(!lokationAndScaleWorker.isDone()){
			try {
				java.lang.Thread.sleep(1);
			} catch (InterruptedException e) {
				this.cancel(true);
			}
			if (isCancelled()) {
				lokationAndScaleWorker.cancel(true);
				lokationAndScaleWorker = null;
				return null;
			}
		}

		try {
			lokationsAndScales = (double[][])lokationAndScaleWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			lokationsAndScales = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("LokationAndScaleEstimateWorker"));
			this.cancel(true);
			lokationsAndScales = null;
		} catch (CancellationException e) {
			this.cancel(true);
			lokationsAndScales = null;
		}
		
		lokationAndScaleWorker = null;
		
		lokations = lokationsAndScales[0];
		scales = lokationsAndScales[1];
		
		lokationsAndScales = null;
	
		multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
												null, sample3, sampleWidth/2, sampleHeight/2, 0,
												true);
		
		IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
		
		while(!multiResolutionNoiseWorker.isDone()){
			try {
				java.lang.Thread.sleep(1); 
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				multiResolutionNoiseWorker.cancel(true);
				multiResolutionNoiseWorker = null;
				return null;
			}
		}
		
		try {
			results = (Object[])multiResolutionNoiseWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			results = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
			this.cancel(true);
			results = null;
		} catch (CancellationException e) {
			this.cancel(true);
			results = null;
		}
		multiResolutionNoiseWorker = null;
		
		if (isCancelled()) {
			results = null;
			return null;
		}
		noises = (double[])results[0];
		results = null;
		
		
		// Row 3 completes the 2x2 table with blue.
		estimates[3][0] = lokations[0];
		estimates[3][1] = scales[0];
		estimates[3][2] = noises[0];
		estimates[3][3] = "-B"; //Blue band
		noises = null; lokations = null; scales = null;
		// With all four rows filled, the pixel copy and channel arrays are released before
		// progress reaches 100.
		pixels = null;
		sample0 = null; sample1 = null; sample2 = null; sample3 = null;
			
		} else {
			/******************** x-trans-cfa filter (6x6) *******************/

			int left_offset 	= ((int[])inputs[15])[0];
			// The 6x6 branch rounds left and top up to a multiple of 6, so each cell starts on the
			// layout origin; 13 becomes 18, and 12 stays.
			if ((left_offset % 6) != 0) {
				left_offset = left_offset + (6 - (left_offset % 6));
			}
			int right_offset 	= ((int[])inputs[15])[1];
			int top_offset 		= ((int[])inputs[15])[2];
			if ((top_offset % 6) != 0) {
				top_offset = top_offset + (6 - (top_offset % 6));
			}
			int bottom_offset 	= ((int[])inputs[15])[3];

			// Every border is then raised to at least 12 pixels, two whole cells, so a requested 0
			// becomes 12.
			if (left_offset < 6*2) {
				left_offset = 6*2;
			}
			if (right_offset < 6*2) {
				right_offset = 6*2;
			}
			if (top_offset < 6*2) {
				top_offset = 6*2;
			}
			if (bottom_offset < 6*2) {
				bottom_offset = 6*2;
			}

			// Three rows: red, green and blue. All greens of a cell go into one channel.
			int		arrSize = 3;
			estimates = new Object[arrSize][5];
			int		width = ((BufferedImage)inputs[1]).getWidth();
			int		height = ((BufferedImage)inputs[1]).getHeight();

			// offsets of the green, red and blue pixels inside one 6x6 cell
			int 	greenOffset0 = 0;
			int 	greenOffset1 = 0;
			int 	greenOffset2 = 0;
			int 	greenOffset3 = 0;
			int 	greenOffset4 = 0;
			int 	greenOffset5 = 0;
			int 	greenOffset6 = 0;
			int 	greenOffset7 = 0;
			int 	greenOffset8 = 0;
			int 	greenOffset9 = 0;
			int 	greenOffset10 = 0;
			int 	greenOffset11 = 0;
			int 	greenOffset12 = 0;
			int 	greenOffset13 = 0;
			int 	greenOffset14 = 0;
			int 	greenOffset15 = 0;
			int 	greenOffset16 = 0;
			int 	greenOffset17 = 0;
			int 	greenOffset18 = 0;
			int 	greenOffset19 = 0;
			int 	redOffset0 = 0;
			int 	redOffset1 = 0;
			int 	redOffset2 = 0;
			int 	redOffset3 = 0;
			int 	redOffset4 = 0;
			int 	redOffset5 = 0;
			int 	redOffset6 = 0;
			int 	redOffset7 = 0;
			int 	blueOffset0 = 0;
			int 	blueOffset1 = 0;
			int 	blueOffset2 = 0;
			int 	blueOffset3 = 0;
			int 	blueOffset4 = 0;
			int 	blueOffset5 = 0;
			int 	blueOffset6 = 0;
			int 	blueOffset7 = 0;

			// Each offset is column + row*width inside the 6x6 cell, so 4 + 5*width is column 4 of
			// row 5. Every layout lists 20 green, 8 red and 8 blue positions. A string matching
			// none of the three leaves every offset 0.
			if (bayerPattern.equals("RBGGGGBRGGGGRBGG")) {
				greenOffset0 = 4 + 5*width;
				greenOffset1 = 5*width;
				greenOffset2 = 1 + 5*width;
				greenOffset3 = 3 + 5*width;
				greenOffset4 = 5;
				greenOffset5 = 2;
				greenOffset6 = 4 + 1*width;
				greenOffset7 = 1*width;
				greenOffset8 = 1 + 1*width;
				greenOffset9 = 3 + 1*width;
				greenOffset10 = 4 + 2*width;
				greenOffset11 = 2*width;
				greenOffset12 = 1 + 2*width;
				greenOffset13 = 3 + 2*width;
				greenOffset14 = 5 + 3*width;
				greenOffset15 = 2 + 3*width;
				greenOffset16 = 4 + 4*width;
				greenOffset17 = 4*width;
				greenOffset18 = 1 + 4*width;
				greenOffset19 = 3 + 4*width;
				redOffset0 = 2 + 5*width;
				redOffset1 = 4;
				redOffset2 = 0;
				redOffset3 = 2 + 1*width;
				redOffset4 = 5 + 2*width;
				redOffset5 = 1 + 3*width;
				redOffset6 = 3 + 3*width;
				redOffset7 = 5 + 4*width;
				blueOffset0 = 5 + 5*width;
				blueOffset1 = 1;
				blueOffset2 = 3;
				blueOffset3 = 5 + 1*width;
				blueOffset4 = 2 + 2*width;
				blueOffset5 = 4 + 3*width;
				blueOffset6 = 3*width;
				blueOffset7 = 2 + 4*width;
			} else if (bayerPattern.equals("GBRGGBGRBGGRGBRG")) {
				greenOffset0 = 0;
				greenOffset1 = 2;
				greenOffset2 = 3;
				greenOffset3 = 5;
				greenOffset4 = 1 + 1*width;
				greenOffset5 = 4 + 1*width;
				greenOffset6 = 0 + 2*width;
				greenOffset7 = 2 + 2*width;
				greenOffset8 = 3 + 2*width;
				greenOffset9 = 5 + 2*width;
				greenOffset10 = 0 + 3*width;
				greenOffset11 = 2 + 3*width;
				greenOffset12 = 3 + 3*width;
				greenOffset13 = 5 + 3*width;
				greenOffset14 = 1 + 4*width;
				greenOffset15 = 4 + 4*width;
				greenOffset16 = 0 + 5*width;
				greenOffset17 = 2 + 5*width;
				greenOffset18 = 3 + 5*width;
				greenOffset19 = 5 + 5*width;
				redOffset0 = 4;
				redOffset1 = 1*width;
				redOffset2 = 2 + 1*width;
				redOffset3 = 4 + 2*width;
				redOffset4 = 1 + 3*width;
				redOffset5 = 3 + 4*width;
				redOffset6 = 5 + 4*width;
				redOffset7 = 1 + 5*width;
				blueOffset0 = 1;
				blueOffset1 = 3 + 1*width;
				blueOffset2 = 5 + 1*width;
				blueOffset3 = 1 + 2*width;
				blueOffset4 = 4 + 3*width;
				blueOffset5 = 0 + 4*width;
				blueOffset6 = 2 + 4*width;
				blueOffset7 = 4 + 5*width;
			} else if (bayerPattern.equals("GGGGBRGGGGRBGGGG")) {
				greenOffset0 = 4 + 4*width;
				greenOffset1 = 4*width;
				greenOffset2 = 1 + 4*width;
				greenOffset3 = 3 + 4*width;
				greenOffset4 = 5 + 5*width;
				greenOffset5 = 2 + 5*width;
				greenOffset6 = 4;
				greenOffset7 = 0;
				greenOffset8 = 1;
				greenOffset9 = 3;
				greenOffset10 = 4 + 1*width;
				greenOffset11 = 1*width;
				greenOffset12 = 1 + 1*width;
				greenOffset13 = 3 + 1*width;
				greenOffset14 = 5 + 2*width;
				greenOffset15 = 2 + 2*width;
				greenOffset16 = 4 + 3*width;
				greenOffset17 = 3*width;
				greenOffset18 = 1 + 3*width;
				greenOffset19 = 3 + 3*width;
				redOffset0 = 2 + 4*width;
				redOffset1 = 4 + 5*width;
				redOffset2 = 5*width;
				redOffset3 = 2;
				redOffset4 = 5 + 1*width;
				redOffset5 = 1 + 2*width;
				redOffset6 = 3 + 2*width;
				redOffset7 = 5 + 3*width;
				blueOffset0 = 5 + 4*width;
				blueOffset1 = 1 + 5*width;
				blueOffset2 = 3 + 5*width;
				blueOffset3 = 5;
				blueOffset4 = 2 + 1*width;
				blueOffset5 = 4 + 2*width;
				blueOffset6 = 2*width;
				blueOffset7 = 2 + 3*width;
			}

			// The usable extents are cut down to whole 6x6 cells, so 100 becomes 96, giving 16
			// cells across.
			int		innerHeight = height - bottom_offset - top_offset;
			int		innerWidth = width - right_offset - left_offset;
			int		sampleHeight = innerHeight;
			if ((sampleHeight % 6) != 0) {
				sampleHeight -= sampleHeight % 6;
			}
			int		sampleWidth = innerWidth;
			if ((sampleWidth % 6) != 0) {
				sampleWidth -= sampleWidth % 6;
			}

			// As in the 2x2 branch, band 0 is copied into a row-major array that the linear
			// offsets index directly.
			double 	[] 	pixels = new double[width*height];
			((BufferedImage)inputs[1]).getRaster().getSamples(0, 0, width, height, 0, pixels);

			/********** count the samples of each channel ********************/
			int		noOfSamples0 = 0;
			int 	noOfSamples1 = 0;
			int		noOfSamples2 = 0;
			// Each cell adds 8 red, 20 green and 8 blue values. A 96 by 60 area of 16 by 10 cells
			// therefore yields 1280, 3200 and 1280.
			for(int y = top_offset; y < top_offset + sampleHeight; y += 6) {
				int rowStart = width*y;
				for(int x = left_offset; x < left_offset + sampleWidth; x += 6) {
					int pixelIndex = x + rowStart;
					noOfSamples0 += 8;
					noOfSamples1 += 20;
					noOfSamples2 += 8;
				}
			}

			double 	[]	sample0 = new double[noOfSamples0];
			double 	[]	sample1 = new double[noOfSamples1];
			double 	[]	sample2 = new double[noOfSamples2];

			/********** split the pixels into the three channels *************/
			int		sample0Index = 0;
			int 	sample1Index = 0; 
			int		sample2Index = 0;
			// Values are stored cell by cell in the offset order above, so each array is a
			// sequence of per-cell groups rather than a spatial image. The three indices end
			// exactly at the counted sizes.
			for(int y = top_offset; y < top_offset + sampleHeight; y += 6) {
				int rowStart = width*y;
				for(int x = left_offset; x < left_offset + sampleWidth; x += 6) {
					int pixelIndex = x + rowStart;
					sample0[sample0Index++] = pixels[pixelIndex + redOffset0];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset1];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset2];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset3];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset4];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset5];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset6];
					sample0[sample0Index++] = pixels[pixelIndex + redOffset7];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset0];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset1];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset2];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset3];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset4];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset5];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset6];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset7];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset8];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset9];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset10];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset11];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset12];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset13];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset14];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset15];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset16];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset17];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset18];
					sample1[sample1Index++] = pixels[pixelIndex + greenOffset19];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset0];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset1];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset2];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset3];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset4];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset5];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset6];
					sample2[sample2Index++] = pixels[pixelIndex + blueOffset7];
				}
			}
			// The full pixel copy is released before any sub-worker runs, since only the channel
			// arrays are needed from here on.
			pixels = null;

			// the box size shrinks with the share of the channel in a 6x6 cell
			// (8 of 36 pixels for red and blue, 20 of 36 for green)
			int calculateBoxPixelWidth_X = 
					(int)Math.floor(sampleWidth/Math.sqrt(4.5));
			// Dividing each side by sqrt(4.5) keeps the product near the red count of area/4.5.
			// For 96 by 60, the sides become 45 and 28, giving 1260 against 1280 samples, because
			// floor rounds each side down.
			int calculateBoxPixelWidth_Y = 
					(int)Math.floor(sampleHeight/Math.sqrt(4.5));
			
			// These derived sides, not the cell counts, are what the sub-workers take as the shape
			// of the red array.
			lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample0,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													calculateBoxPixelWidth_X,
													calculateBoxPixelWidth_Y,
													false,
													0,
													null,
													true);

			IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
			
			// Same polling and cancel hand-off as in the 2x2 branch.
			while(!lokationAndScaleWorker.isDone()){
				try {
					java.lang.Thread.sleep(1);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
				if (isCancelled()) {
					lokationAndScaleWorker.cancel(true);
					lokationAndScaleWorker = null;
					return null;
				}
			}
	
			try {
				lokationsAndScales = (double[][])lokationAndScaleWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
				lokationsAndScales = null;
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, 
				new String("LokationAndScaleEstimateWorker"));
				this.cancel(true);
				lokationsAndScales = null;
			} catch (CancellationException e) {
				this.cancel(true);
				lokationsAndScales = null;
			}
			
			lokationAndScaleWorker = null;
			
			lokations = lokationsAndScales[0];
			scales = lokationsAndScales[1];
			
			lokationsAndScales = null;
		
			// The noise run uses the same derived sides as the location run, so both stages see
			// the red array with one shape.
			multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
													null, sample0, 
													calculateBoxPixelWidth_X,
													calculateBoxPixelWidth_Y,
													0, true);
			
			IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
			
			while(!multiResolutionNoiseWorker.isDone()){
				try {
					java.lang.Thread.sleep(1); 
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					multiResolutionNoiseWorker.cancel(true);
					multiResolutionNoiseWorker = null;
					return null;
				}
			}
			
			try {
				results = (Object[])multiResolutionNoiseWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
				results = null;
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, 
				new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
				results = null;
			} catch (CancellationException e) {
				this.cancel(true);
				results = null;
			}
			multiResolutionNoiseWorker = null;
			
			if (isCancelled()) {
				results = null;
				return null;
			}
			noises = (double[])results[0];
			results = null;
			
			estimates[0][0] = lokations[0];
			estimates[0][1] = scales[0];
			estimates[0][2] = noises[0];
			// Row 0 of the 6x6 table holds red.
			estimates[0][3] = "-R";	// RED band
			noises = null; lokations = null; scales = null;
			
			// Green covers 20 of 36 pixels, that is area/1.8, so each side is divided by
			// sqrt(1.8). A 96 by 60 area gives 71 by 44 = 3124 against 3200 samples.
			calculateBoxPixelWidth_X = 
					(int)Math.floor(sampleWidth/Math.sqrt(1.8));
			calculateBoxPixelWidth_Y = 
					(int)Math.floor(sampleHeight/Math.sqrt(1.8));
			
			lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample1,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													calculateBoxPixelWidth_X,
													calculateBoxPixelWidth_Y,
													false,
													0,
													null,
													true);

			IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
			
			while(!lokationAndScaleWorker.isDone()){
				try {
					java.lang.Thread.sleep(1);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
				if (isCancelled()) {
					lokationAndScaleWorker.cancel(true);
					lokationAndScaleWorker = null;
					return null;
				}
			}
	
			try {
				lokationsAndScales = (double[][])lokationAndScaleWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
				lokationsAndScales = null;
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, 
				new String("LokationAndScaleEstimateWorker"));
				this.cancel(true);
				lokationsAndScales = null;
			} catch (CancellationException e) {
				this.cancel(true);
				lokationsAndScales = null;
			}
			
			lokationAndScaleWorker = null;
			
			lokations = lokationsAndScales[0];
			scales = lokationsAndScales[1];
			
			lokationsAndScales = null;
		
			multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
													null, sample1, 
													calculateBoxPixelWidth_X,
													calculateBoxPixelWidth_Y,
													0, true);
			
			IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
			
			while(!multiResolutionNoiseWorker.isDone()){
				try {
					java.lang.Thread.sleep(1); 
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					multiResolutionNoiseWorker.cancel(true);
					multiResolutionNoiseWorker = null;
					return null;
				}
			}
			
			try {
				results = (Object[])multiResolutionNoiseWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
				results = null;
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, 
				new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
				results = null;
			} catch (CancellationException e) {
				this.cancel(true);
				results = null;
			}
			multiResolutionNoiseWorker = null;
			
			if (isCancelled()) {
				results = null;
				return null;
			}
			noises = (double[])results[0];
			results = null;
			
			// Row 1 holds the combined green channel, labelled -G without a number.
			estimates[1][0] = lokations[0];
			estimates[1][1] = scales[0];
			estimates[1][2] = noises[0];
			estimates[1][3] = "-G";	// GREEN band
			noises = null; lokations = null; scales = null;
			
			// Blue has the same 8-of-36 share as red. The sqrt(4.5) sides are recomputed because
			// the green run overwrote them.
			calculateBoxPixelWidth_X = 
					(int)Math.floor(sampleWidth/Math.sqrt(4.5));
			calculateBoxPixelWidth_Y = 
					(int)Math.floor(sampleHeight/Math.sqrt(4.5));
			
			lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
													null,
													sample2,
													lokationLabel,
													scaleLabel,
													false,
													boxSize,
													calculateBoxPixelWidth_X,
													calculateBoxPixelWidth_Y,
													false,
													0,
													null,
													true);

			IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
			
			while(!lokationAndScaleWorker.isDone()){
				try {
					java.lang.Thread.sleep(1);
				} catch (InterruptedException e) {
					this.cancel(true);
				}
				if (isCancelled()) {
					lokationAndScaleWorker.cancel(true);
					lokationAndScaleWorker = null;
					return null;
				}
			}
	
			try {
				lokationsAndScales = (double[][])lokationAndScaleWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
				lokationsAndScales = null;
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, 
				new String("LokationAndScaleEstimateWorker"));
				this.cancel(true);
				lokationsAndScales = null;
			} catch (CancellationException e) {
				this.cancel(true);
				lokationsAndScales = null;
			}
			
			lokationAndScaleWorker = null;
			
			lokations = lokationsAndScales[0];
			scales = lokationsAndScales[1];
			
			lokationsAndScales = null;
		
			multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
													null, sample2, 
													calculateBoxPixelWidth_X,
													calculateBoxPixelWidth_Y,
													0, true);
			
			IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
			
			while(!multiResolutionNoiseWorker.isDone()){
				try {
					java.lang.Thread.sleep(1); 
				} catch (InterruptedException e) {
				}
				if (isCancelled()) {
					multiResolutionNoiseWorker.cancel(true);
					multiResolutionNoiseWorker = null;
					return null;
				}
			}
			
			try {
				results = (Object[])multiResolutionNoiseWorker.get();
			} catch (InterruptedException e) {
				this.cancel(true);
				results = null;
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, 
				new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
				this.cancel(true);
				results = null;
			} catch (CancellationException e) {
				this.cancel(true);
				results = null;
			}
			multiResolutionNoiseWorker = null;
			
			if (isCancelled()) {
				results = null;
				return null;
			}
			noises = (double[])results[0];
			results = null;
			
			// Row 2 holds blue, completing the three-row table.
			estimates[2][0] = lokations[0];
			estimates[2][1] = scales[0];
			estimates[2][2] = noises[0];
			estimates[2][3] = "-B";	// BLUE band
			noises = null; lokations = null; scales = null;
			// The three channel arrays are dropped once the table is complete.
			sample0 = null; sample1 = null; sample2 = null;
		}

		
	} else if (debayerFlag.equals("no")) {
		// Per-band path: this method does no splitting or border handling itself, and the whole
		// inputs array goes to both sub-workers.
		int		width = ((BufferedImage)inputs[1]).getWidth();
		int		height = ((BufferedImage)inputs[1]).getHeight();
		// One table row per raster band, so a grey image gives one row and an RGB image three.
		int		arrSize = ((BufferedImage)inputs[1]).getRaster().getNumBands();
		estimates = new Object[arrSize][5];
		
		// The image travels inside inputs, so the sample array is null and both dimensions are -1.
		lokationAndScaleWorker = new LokationAndScaleEstimateWorker(
						inputs,
						null,
						lokationLabel,
						scaleLabel,
						false,
						boxSize,
						-1,-1,
						false,
						0,
						null,
						true);

		
		IntegrationController.locationScaleExecutor.submit(lokationAndScaleWorker);
		
		while(!lokationAndScaleWorker.isDone()){
			try {
				java.lang.Thread.sleep(1);
			} catch (InterruptedException e) {
				this.cancel(true);
			}
			if (isCancelled()) {
				lokationAndScaleWorker.cancel(true);
				lokationAndScaleWorker = null;
				return null;
			}
		}

		try {
			lokationsAndScales = (double[][])lokationAndScaleWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			lokationsAndScales = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
			this.cancel(true);
			lokationsAndScales = null;
		} catch (CancellationException e) {
			this.cancel(true);
			lokationsAndScales = null;
		}
		
		lokationAndScaleWorker = null;
		
		// Both arrays are read by band index in the loop below, one entry per raster band.
		lokations = lokationsAndScales[0];
		scales = lokationsAndScales[1];
		
		lokationsAndScales = null;
		
		// A cancel between the two stages returns null before the noise worker is created.
		if (isCancelled()) {
			return null;
		}
		
		// The full image width and height are passed along with the inputs array, with no sample
		// array.
		multiResolutionNoiseWorker = new MultiResolutionNoiseEstimateWorker(
								inputs, null, width, height, 0, true);
		
		IntegrationController.noiseExecutor.submit(multiResolutionNoiseWorker);
		
		while(!multiResolutionNoiseWorker.isDone()){
			try {
				java.lang.Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			if (isCancelled()) {
				multiResolutionNoiseWorker.cancel(true);
				multiResolutionNoiseWorker = null;
				return null;
			}
		}
		
		try {
			results = (Object[])multiResolutionNoiseWorker.get();
		} catch (InterruptedException e) {
			this.cancel(true);
			results = null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, 
			new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
			this.cancel(true);
			results = null;
		} catch (CancellationException e) {
			this.cancel(true);
			results = null;
		}
		multiResolutionNoiseWorker = null;
		
		if (isCancelled()) {
			results = null;
			return null;
		}
		noises = (double[])results[0];
		results = null;
		
		
		// Suffixes are set only for 1 band (empty) and 3 bands (-R, -G, -B in band order). For 2
		// or 4 bands the suffix cell stays null. An RGB image thus yields rows -R, -G, -B from
		// bands 0, 1 and 2.
		for(int i = 0; i < arrSize; i++) {
			estimates[i][0] = lokations[i];
			estimates[i][1] = scales[i];
			estimates[i][2] = noises[i];
			if (arrSize == 1) {
				estimates[i][3] = "";
			}
			else if (arrSize == 3) {
				if (i == 0) {
					estimates[i][3] = "-R";
				}
				else if (i == 1) {
					estimates[i][3] = "-G";
				}
				else if (i == 2) {
					estimates[i][3] = "-B";
				}
			}
					
		}
		
		noises = null; lokations = null; scales = null;
	}
		
		// A cancel after the last stage still yields null rather than a partial table; otherwise
		// progress 100 precedes the return. If debayerFlag matched neither branch, estimates is
		// still null here.
		if(isCancelled()) return null;
		setProgress(100);
		return estimates;
		
   }
    
    /**
     * Runs on the Swing event thread after doInBackground ends, so get returns at once. get
     * rethrows a failure of computeEstimates as ExecutionException, which is shown in an error
     * dialog; cancellation and interruption are ignored. The three fields are cleared afterwards,
     * so the worker no longer holds the image or its settings.
     */
    @Override
    public void done(){
    	try {
    	    this.get();
    	} catch (InterruptedException e) {
    	} catch (ExecutionException e) {
    		WorkerErrorDialog.showWorkerError(e, 
    		new String("MasterFlatFrameAnalyser"));
        } catch (CancellationException e) {
    	}
    	
    	inputs					= 	null;
		debayerFlag				=	null;
		bayerPattern			=	null;

   	}
    
    /**
     * Runs on the worker thread; the returned table, or null after cancellation, is what get
     * yields in done and to other callers.
     */
    @Override
    protected Object doInBackground() {
   		return computeEstimates();
   	}
}
