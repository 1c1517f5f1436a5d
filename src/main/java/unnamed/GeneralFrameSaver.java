/*
 * Saves one image frame as FITS, TIFF, JPEG or PNG using a Swing background worker. The
 * constructor cleans up the requested options (directory, format, bit depth, ICC profile). If any
 * option was defaulted or flagged, it shows a FrameSaveOptions dialog on the event thread through
 * ProcessorInitializer and waits for the answer. It then reserves the output file names with
 * ImageFileWriter and creates the progress dialog. doInBackground runs saveImage, which can
 * convert the bit depth on one executor and then passes the data to a format-specific saver on
 * another, polling both for completion and cancellation. The results set in the constructor are
 * read through the getters, and done logs the outcome and drops the data.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Extends the raw SwingWorker type, so doInBackground returns Object: either the File produced by
 * the format saver or null when the work was cancelled.
 */
public class GeneralFrameSaver extends SwingWorker implements PropertyChangeListener{
	/**
	 * When false, saveImage does not call startWorker on the progress dialog, but the dialog is
	 * still created and used for cancellation checks.
	 */
	private boolean reportProgress = true;
	/**
	 * Created only at the end of the constructor's OK path, so it stays null when the constructor
	 * cancels before that point; done checks for null before disposing it.
	 */
	private ConsolePanel progressDialog;
	private String formatName;
	/**
	 * Starts at 0 and is filled from the dialog only when JPEG is the chosen format.
	 */
	private int jpegQuality;
	private String colorProfile;
	private String bitDepth;
	private int bitDepthIndex;
	private File outputDirectory;
	/**
	 * Package-private so ProcessorInitializer can call showDialog on it; it is released and set to
	 * null on each constructor path that creates it.
	 */
	FrameSaveOptions frameProcessor;
	/**
	 * Handshake flag: the constructor sets it false and waits until ProcessorInitializer sets it
	 * true after the dialog closes.
	 */
	boolean initDone;
	/**
	 * Compared with JOptionPane.OK_OPTION (0); the no-dialog path sets 0 directly so that it
	 * proceeds as if the dialog had been confirmed.
	 */
	int initResult;
	private boolean useDefaultDirectory;
	private File targetDirectory;
	private boolean compressOutput;
	private int bufferSize;
	private boolean formatDefaulted;
	private String requestedFormat;
	private boolean keepOriginal;
	private int compressionQuality;
	private boolean useSrgbProfile;
	private String iccProfileName;
	private boolean convertBitDepth;
	private String bitDepthOption;
	private String baseFileName;
	private boolean preserveHeader;
	private Object[] imageData;
	private String frameType;
	private String cfaFallback;
	private String cfaPattern;
	private String observationDate;
	private double gain;
	private String instrument;
	private double exposureTime;
	private double[] calibrationValues;
	private double[] backgroundEstimates;
	private double[] dispersions;
	private double[] noiseLevels;
	private double[] signalToNoiseRatios;
	private double[][] noiseReduction;
	/**
	 * Passed in as the overwrite flag, then replaced by the writer's wasWritten result, which
	 * isFileWritten reports and the TIFF, JPEG and PNG savers receive.
	 */
	private boolean overwriteAll;
	private boolean firstFile;
	private Object[][] channelStatistics;
	private Object[][] flatStatistics;
	private Object[] badPixelStatistics;
	private Object[] localNormalizationCorrection;
	private double[][] normalizationErrors;
	private double[] calibratedBackgrounds;
	/**
	 * Path returned by ImageFileWriter.write; used in the log lines, the progress message and as
	 * the target of the format saver.
	 */
	private String savedFileName;
	/**
	 * Second reserved name, set only on the JPEG path and passed to JpegFrameSaver.
	 */
	private String tempFileName;
	private Object[] integrationMetadata;
	private String[] filterNames;
	private String[] sessionNames;
	private boolean isLinear;
	private boolean verifyData;


	/**
	 * Does all the interactive setup, so on return the worker is either cancelled or holds
	 * formatName, bitDepth, colorProfile and savedFileName for saveImage to use.
	 */
	public GeneralFrameSaver(
			boolean overwriteAll,
			boolean firstFile,

			boolean useDefaultDirectory,
			File targetDirectory,
			boolean preserveHeader,
			String baseFileName,
			boolean formatDefaulted,
			String requestedFormat,
			boolean convertBitDepth,
			String bitDepthOption,
			boolean keepOriginal,

			int compressionQuality,
			boolean useSrgbProfile,
			String iccProfileName,
			boolean compressOutput,
			int bufferSize,
			boolean verifyData,

			Object[] imageData,
			String frameType,
			String cfaFallback,
			String cfaPattern,
			String observationDate,
			double gain,
			String instrument,
			double exposureTime,
			double[] calibrationValues,
			double[] backgroundEstimates,
			double[] dispersions,
			double[] noiseLevels,
			double[] signalToNoiseRatios,
			double[][] noiseReduction,
			Object[][] channelStatistics,
			Object[][] flatStatistics,
			Object[] badPixelStatistics,
			Object[] localNormalizationCorrection,
			double[][] normalizationErrors,
			double[] calibratedBackgrounds,
			String[] filterNames,
			String[] sessionNames,
			Object[] integrationMetadata,
			boolean isLinear,
			boolean reportProgress
			)
	{
		super();

		this.reportProgress = reportProgress;

		//get header metaData
		this.frameType = frameType;
		this.cfaFallback = cfaFallback;
		this.cfaPattern = cfaPattern;
		this.observationDate = observationDate;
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

		frameProcessor = null;

		this.overwriteAll = overwriteAll;
		this.firstFile = firstFile;


		this.useDefaultDirectory = useDefaultDirectory;
		this.targetDirectory = targetDirectory;
		this.preserveHeader = preserveHeader;
		this.baseFileName = baseFileName;
		this.formatDefaulted = formatDefaulted;
		this.requestedFormat = requestedFormat;
		this.convertBitDepth = convertBitDepth;

		//save parameters
		this.compressionQuality = compressionQuality;

		// A quality of 0 means unset and becomes 75, so the later compressionQuality == 0 test
		// never opens the dialog on its own.
		if(this.compressionQuality == 0){
			this.compressionQuality = 75;
		}

		this.useSrgbProfile = useSrgbProfile;
		this.iccProfileName = iccProfileName;
		this.bitDepthOption = bitDepthOption;
		this.keepOriginal = keepOriginal;
		this.compressOutput = compressOutput;
		this.bufferSize =bufferSize;
		this.isLinear = isLinear;
		this.verifyData = verifyData;



		// get image data
		this.imageData = imageData;
		this.filterNames = filterNames;
		this.sessionNames = sessionNames;
		this.integrationMetadata = integrationMetadata;

		//define default values
		if(this.targetDirectory == null){
			// A missing directory falls back to the shared work directory and is marked defaulted,
			// which forces the options dialog.
			this.useDefaultDirectory = true;
			this.targetDirectory = IntegrationController.workDirectory;

		}else{
			//test directory
			boolean exists = this.targetDirectory.exists();

			// A non-existent directory is replaced the same way, but useDefaultDirectory is left
			// as given, so this alone does not force the dialog.
			if(!exists){
				this.targetDirectory = IntegrationController.workDirectory;
			}
		}

		// A null format becomes FITS and is marked defaulted, forcing the dialog.
		if(this.requestedFormat == null){
			this.formatDefaulted = true;
			this.requestedFormat = "FITS";

		}else{
			//test for correct formats
			if(	!this.requestedFormat.equals("FITS") &&
				!this.requestedFormat.equals("TIFF") &&
				!this.requestedFormat.equals("JPEG") &&
				!this.requestedFormat.equals("PNG")){

				// The comparison is case-sensitive, so a request for "fits" or "jpg" is also
				// replaced by FITS and forces the dialog.
				this.formatDefaulted = true;
				this.requestedFormat = "FITS";
			}
		}

		// When calibrated backgrounds are present, the 32 bit float option is always used and conversion
		// is switched off, whatever the caller asked for. This check takes precedence over the
		// null and validity checks below.
		if(calibratedBackgrounds != null){
			this.convertBitDepth = false;
			this.bitDepthOption = "32 bits floats";
		}else if(this.bitDepthOption == null){
			// With no option given, the choice follows convertBitDepth: false keeps the data as it
			// is, true asks for 32 bit floats.
			if(!this.convertBitDepth){
				this.bitDepthOption = "no Bitdepth Conversion";
			}else{
				this.bitDepthOption = "32 bits floats";
			}

		}else{
			//test for bit depths
			if(	!this.bitDepthOption.equals("8 bits integers") &&
			    !this.bitDepthOption.equals("16 bits integers") &&
			    !this.bitDepthOption.equals("32 bits integers") &&
			    !this.bitDepthOption.equals("32 bits floats")){

				// An unknown string switches conversion on with 32 bit floats. "no Bitdepth
				// Conversion" is not in this list, so a caller passing it explicitly gets 32 bit
				// floats and the dialog.
				this.convertBitDepth = true;
				this.bitDepthOption = "32 bits floats";
			}
		}

		// imageData[1] is cast to BufferedImage and read before the null test further down. A null
		// entry yields 0 bands here, so the cancel branch below still handles that case.
		int layers = this.imageData[1] == null ? 0 : ((BufferedImage)this.imageData[1]).getRaster().getNumBands();
		// Passed to FrameSaveOptions so the dialog knows the image has a single band.
		boolean isGrayscale = false;
		// A single band forces linear data with no colour profile. Any other count, such as 3 for
		// RGB or 0 for a null entry, goes through the profile checks instead.
		if(layers == 1){
			isGrayscale = true;
			this.useSrgbProfile = false;
			this.iccProfileName = "no profile/linear data";

		}else{

			// A missing profile name on colour data defaults to sRGB v4 Preference and sets
			// useSrgbProfile, which forces the dialog.
			if(this.iccProfileName == null){
				this.useSrgbProfile = true;
				this.iccProfileName = "sRGB v4 Preference";

			} else {
				if(	!this.iccProfileName.equals("no profile/linear data") &&
				    !this.iccProfileName.equals("sRGB v2 Legacy") &&
					!this.iccProfileName.equals("sRGB v2 2014") &&
					!this.iccProfileName.equals("sRGB v4 Preference") &&
					!this.iccProfileName.equals("sRGB v4 Appearance") &&
					!this.iccProfileName.equals("ColorMatch RGB") &&
					!this.iccProfileName.equals("Apple RGB") &&
					!this.iccProfileName.equals("Adobe RGB 1998") &&
					!this.iccProfileName.equals("Wide-gamut RGB") &&
					!this.iccProfileName.equals("ProPhoto RGB")){

					// A name outside the supported list is replaced the same way, which also
					// forces the dialog.
					this.useSrgbProfile = true;
					this.iccProfileName = "sRGB v4 Preference";

				}
			}
		}

		//test the imageData
		if(this.imageData[1] == null){
			// Without an image at index 1 the worker is cancelled at once: no dialog is shown,
			// frameProcessor stays null and no progress dialog is created.
			cancel(true);
		}else{
			//an option is missing or defaulted: let the user confirm them in the FrameSaveOptions dialog
			if(this.useDefaultDirectory || this.targetDirectory == null || this.preserveHeader || this.baseFileName == null || this.formatDefaulted || this.requestedFormat == null
					|| this.convertBitDepth || this.bitDepthOption == null
					|| this.useSrgbProfile || this.iccProfileName == null
					|| this.keepOriginal
					|| this.compressionQuality == 0
					|| this.compressOutput || this.bufferSize == 0){

				// The cleaned-up values become the dialog's starting settings. Any true flag,
				// including preserveHeader or keepOriginal, leads here.
				frameProcessor = new FrameSaveOptions(
						this.useDefaultDirectory,
						this.targetDirectory,
						this.preserveHeader,
						this.baseFileName,
						this.formatDefaulted,
						this.requestedFormat,
						this.convertBitDepth,
						this.bitDepthOption,
						this.useSrgbProfile,
						this.iccProfileName,
						this.keepOriginal,
						this.compressionQuality,
						this.compressOutput,
						this.bufferSize,
						this.isLinear,
						isGrayscale,
						this.verifyData
				);

				// Must be reset before queuing the Runnable, otherwise the wait loop below could
				// exit before the dialog has run.
				initDone = false;

				//show the dialog on the event dispatch thread and wait for its result
				SwingUtilities.invokeLater(
						new ProcessorInitializer(this));

				// Waits in 1 ms steps until the event thread has run the dialog, swallowing
				// interrupts so only initDone ends the wait. The constructor therefore has to run
				// on a thread other than the event dispatch thread, since the queued Runnable can
				// only run once that thread is free.
				while (!initDone){
	        	    try {
						Thread.sleep(1);
					} catch (InterruptedException e2) {
					}
	            }

			}else{
				//all options preset, no dialog needed
				frameProcessor = new FrameSaveOptions(
						this.useDefaultDirectory,
						this.targetDirectory,
						this.preserveHeader,
						this.baseFileName,
						this.formatDefaulted,
						this.requestedFormat,
						this.convertBitDepth,
						this.bitDepthOption,
						this.useSrgbProfile,
						this.iccProfileName,
						this.keepOriginal,
						this.compressionQuality,
						this.compressOutput,
						this.bufferSize,
						this.isLinear,
						isGrayscale,
						this.verifyData
				);

				// Same settings as the dialog path, but the dialog is skipped and the result is
				// set to OK directly.
				initResult = 0;
			}


			// Only an OK result reads the chosen options; any other result releases the processor
			// and cancels.
			if(initResult == JOptionPane.OK_OPTION){
				//get options

				this.baseFileName = frameProcessor.getFileName();

				// A null file name from the dialog is treated as quitting, and no progress dialog
				// is created in that case.
				if(this.baseFileName == null){
					//quit
					cancel(true);

				}else{
					//get the filePath
					outputDirectory = frameProcessor.getDirectory();
					// Stored globally so the next showSaveDirectoryChooser call starts in this
					// directory.
					IntegrationController.previousWorkDirectory = outputDirectory;
					formatName = frameProcessor.getFileType();
					bitDepth = frameProcessor.getBitDepth();
					// bitDepthIndex is read from getDpi and passed on to the TIFF, JPEG and PNG
					// savers.
					bitDepthIndex = frameProcessor.getDpi();

					// Colour data takes the profile chosen in the dialog; single-band data is
					// fixed to Linear Gray whatever the dialog returned.
					if(layers != 1){
						colorProfile = frameProcessor.getIccProfile();

					}else if(layers == 1){
						//set available colorProfile
						com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: ICC profiles: Linear Gray");
						colorProfile = "Linear Gray";
					}

					// Each format reserves its output name through ImageFileWriter with its own
					// extension. write returns the name kept in savedFileName, and wasWritten then
					// replaces overwriteAll.
					if(formatName.equals("FITS")){
						ImageFileWriter imageFileWriter = new ImageFileWriter();
						savedFileName = imageFileWriter.write(	this.baseFileName,
															    ".fits",
															    this.overwriteAll,
															    this.firstFile,
															    this.outputDirectory,
															    this.isLinear);

						this.overwriteAll = imageFileWriter.wasWritten();
						imageFileWriter.close();
						imageFileWriter = null;

					}else if(formatName.equals("TIFF")){
						ImageFileWriter imageFileWriter = new ImageFileWriter();
						savedFileName = imageFileWriter.write(	this.baseFileName,
															    ".tiff",
															    this.overwriteAll,
															    this.firstFile,
															    this.outputDirectory,
															    this.isLinear);

						this.overwriteAll = imageFileWriter.wasWritten();
						imageFileWriter.close();
						imageFileWriter = null;

					}else if(formatName.equals("PNG")){
						ImageFileWriter imageFileWriter = new ImageFileWriter();
						savedFileName = imageFileWriter.write(	this.baseFileName,
															    ".png",
															    this.overwriteAll,
															    this.firstFile,
															    this.outputDirectory,
															    this.isLinear);

						this.overwriteAll = imageFileWriter.wasWritten();
						imageFileWriter.close();
						imageFileWriter = null;

					}else if (formatName.equals("JPEG")){
						// jpegQuality has not been set before this point, so the value comes from
						// the dialog.
						if(jpegQuality == 0){
							jpegQuality = frameProcessor.getJpegQuality();
						}

						ImageFileWriter imageFileWriter = new ImageFileWriter();
						savedFileName = imageFileWriter.write(	this.baseFileName,
															    ".jpg",
															    this.overwriteAll,
															    this.firstFile,
															    this.outputDirectory,
															    this.isLinear);

						this.overwriteAll = imageFileWriter.wasWritten();
						imageFileWriter.close();
						imageFileWriter = null;

						//create a temp version
						ImageFileWriter imageFileWriter2 = new ImageFileWriter();
						// Reserves a second name with "temp" appended, for example base "M31"
						// becomes "M31temp" with ".jpg", passing true and false as the overwrite
						// and first-file flags and leaving overwriteAll unchanged.
						tempFileName = imageFileWriter2.write(	this.baseFileName+"temp",
															    ".jpg",
															    true,
															    false,
															    this.outputDirectory,
															    this.isLinear);

						imageFileWriter2.close();
						imageFileWriter2 = null;

					}else {
						//unknown file type
						cancel(true);
					}

					// Created for every OK path with a file name, including the unknown-format
					// case that has just cancelled; saveImage and propertyChange use this dialog.
					String saveMessage = "SAVING FRAME: "+savedFileName;
					progressDialog = new ConsolePanel(AstroPixelProcessor.mainFrame, saveMessage, saveMessage, false, AstroPixelProcessor.defaultTimeoutMs);
					saveMessage = null;
				}

				//dispose of filter
				frameProcessor.release();
				frameProcessor = null;

			}else{
				// A declined dialog releases the processor before cancelling, matching the OK
				// path.
				frameProcessor.release();
				frameProcessor = null;
				cancel(true);
			}
		}
	}

	@Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only progress events are relayed; the value is the percentage set through setProgress in
        // saveImage.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressDialog.setProgress(progress);

            String message =
                String.format("Completed %d%% \n", progress);
            progressDialog.setStatusText(message);
            message = null;

            // Cancelling in the progress dialog cancels this worker; a progress event arriving
            // after completion disposes the dialog, and done disposes it as well.
            if (progressDialog.isCancelled() || isDone()) {

                if (progressDialog.isCancelled()) {
                	cancel(true);

                } else if (isDone()) {

                	progressDialog.dispose();

                }

            }
        }
    }


	/**
	 * Runs on the worker thread in three steps: optional bit depth conversion (progress 1 to 2),
	 * the format saver (2 to 99), then 100 on success. Every cancellation or failure returns null
	 * instead of a File.
	 */
	protected File saveImage() {

		try {
            // A short pause; an interrupt here ends the save with null.
            Thread.sleep(10);

        } catch (InterruptedException e2) {
        	return null;
        }

		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : starting...");
        // Catches a cancellation made in the constructor before the progress dialog's worker is
        // started.
        if(isCancelled()){
        	return null;
		}

        if(reportProgress){
        	progressDialog.startWorker();
        }
        // Progress 1 marks the start, before any conversion.
        int progress = Math.min(1, 100);
        setProgress(progress);

        //convert bitdepth if neccessary

		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: performing bitdepth conversion if required...");
        // The option string chosen in the dialog selects the mode code given to
        // ImageDataConverter; "no Bitdepth Conversion" skips this block entirely.
        if(!bitDepth.equals("no Bitdepth Conversion")){
			ImageDataConverter converter = null;
			if (bitDepth.equals("8 bits integers")){
	    		//convert to 8 bit format
	    		converter = new ImageDataConverter(imageData, 0, 1d, true, true);

            } else if(bitDepth.equals("16 bits integers")){
            	//convert to 16 bit format
            	converter = new ImageDataConverter(imageData, 1, 1d, true, true);

            } else if(bitDepth.equals("32 bits integers")){
            	//convert to 32 bit integer format
            	converter = new ImageDataConverter(imageData, 3, 1d, true, true);

            } else if(bitDepth.equals("32 bits floats")){
            	//convert to 32 bit float format
            	converter = new ImageDataConverter(imageData, 4, 1d, true, true);
			}

				// The conversion runs on the shared converter executor while this thread polls it
				// every 1 ms, so a cancellation of this worker can be passed on to the converter.
				IntegrationController.imageConverterExecutor.submit(converter);

				while (!converter.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch (InterruptedException e2) {
		            }
		            //check if user cancelled
		            if(isCancelled()){
	            		converter.cancel(true);
	            		converter = null;

		            	imageData = null;

		            	return null;
					}
		        }

            try {
            	// The converted arrays replace imageData. Every failure cancels this worker, and
            	// an ExecutionException also shows the error dialog first.
            	imageData = (Object[])converter.get();

            } catch (InterruptedException e) {
               //would signalize a cancelled state
            	cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));

				//declare worker cancelled
				cancel(true);
			} catch (CancellationException e){
				cancel(true);
			} finally{
				converter = null;
			}

			// A failed or cancelled conversion stops the save before any saver starts.
			if(isCancelled()){
            	imageData = null;

            	return null;
            }
		}

		File returnFile = null;

		// Progress 2 marks the conversion as finished or skipped.
		progress = Math.min(2, 100);
        setProgress(progress);

        if(isCancelled()){
        	return null;
		}

        // formatName comes from the dialog; an unsupported value was already cancelled in the
        // constructor, so it returns before reaching here.
        if(formatName.equals("FITS")){

			progressDialog.setSubTaskString("GENERAL FRAME SAVER: "+savedFileName+" : starting FITS FRAME SAVER");
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : starting FITS FRAME SAVER");

			FitsImageSaver fitsImageSaver;

			// Only FITS receives the channel, flat and bad pixel statistics, normalization data,
			// filter and session names and integration metadata; it gets no colour profile or
			// overwrite flags.
			fitsImageSaver = new FitsImageSaver(savedFileName,
											    imageData,
											    frameType,
											    cfaFallback,
											    cfaPattern,
											    observationDate,
											    gain,
											    instrument,
											    exposureTime,
											    calibrationValues,
											    backgroundEstimates,
											    dispersions,
											    noiseLevels,
											    signalToNoiseRatios,
											    noiseReduction,
											    channelStatistics,
											    flatStatistics,
											    badPixelStatistics,
											    localNormalizationCorrection,
											    normalizationErrors,
											    calibratedBackgrounds,
											    filterNames,
											    sessionNames,
											    integrationMetadata
											    );

				// Saved on the frame saver executor; the loop below polls it every 1 ms.
				IntegrationController.frameSaverExecutor.submit(fitsImageSaver);

				while (!fitsImageSaver.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch (InterruptedException e2) {
		            }

		            //check for cancellation
		            if(progressDialog.isCancelled()){
		            	cancel(true);
		            }
		            if(isCancelled()){
	            		fitsImageSaver.cancel(true);

		            	fitsImageSaver = null;
		            	return null;
					}
					//saver progress is mapped onto 2-99
					progress = (int)(2.0+0.97*fitsImageSaver.getProgress());
					progress = Math.min(progress, 100);
					setProgress(progress);
				}

			try {
            	// The saver's result is the written File that this method returns.
            	returnFile = (File)fitsImageSaver.get();

            } catch (InterruptedException e) {
               //would signalize a cancelled state
            	cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("FitsImageSaver"));

				//declare worker cancelled
				cancel(true);
			} catch (CancellationException e){
				cancel(true);
			} finally{
				fitsImageSaver = null;
			}

			//dispose of all data
			requestedFormat = null;
			iccProfileName = null;
			imageData = null;
			frameType = null;
			cfaFallback = null;
			cfaPattern = null;
			observationDate = null;
			instrument = null;
			calibrationValues = null;
			backgroundEstimates = null;
			dispersions = null;
			noiseLevels = null;
			signalToNoiseRatios = null;
			noiseReduction = null;
			channelStatistics = null;
			flatStatistics = null;
			badPixelStatistics = null;
			localNormalizationCorrection = null;
			normalizationErrors = null;
			calibratedBackgrounds = null;



			if(isCancelled()){
				return null;
			}

		}else if(formatName.equals("TIFF")){

			progressDialog.setSubTaskString("GENERAL FRAME SAVER: "+savedFileName+" : starting TIFF FRAME SAVER");
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : starting TIFF FRAME SAVER");

			TiffFrameSaver tiffImageSaver;

			// TIFF receives colorProfile and bitDepthIndex. Unlike FITS, it gets no channel, flat or
			// bad pixel statistics, normalization data, filter or session names, or metadata.
			tiffImageSaver = new TiffFrameSaver(savedFileName,
											    colorProfile,
											    bitDepthIndex,
											    imageData,
											    frameType,
											    cfaFallback,
											    cfaPattern,
											    observationDate,
											    gain,
											    instrument,
											    exposureTime,
											    calibrationValues,
											    backgroundEstimates,
											    dispersions,
											    noiseLevels,
											    signalToNoiseRatios,
											    noiseReduction,
											    overwriteAll,
												firstFile,
												calibratedBackgrounds
											    );

					// Same submit and poll pattern as FITS, with the TIFF saver's progress mapped
					// onto 2 to 99.
					IntegrationController.frameSaverExecutor.submit(tiffImageSaver);

					while (!tiffImageSaver.isDone()) {
			            try {
			                Thread.sleep(1);
			            } catch (InterruptedException e2) {
			            }

			            //check for cancellation
			            if(progressDialog.isCancelled()){
			            	cancel(true);
			            }
			            if(isCancelled()){
		            		tiffImageSaver.cancel(true);

			            	tiffImageSaver = null;
			            	return null;
						}
						//saver progress is mapped onto 2-99
						progress = (int)(2.0+0.97*tiffImageSaver.getProgress());
						progress = Math.min(progress, 100);
						setProgress(progress);
					}

			try {
            	// Failures are handled as on the FITS path: the error dialog for an
            	// ExecutionException, then cancellation.
            	returnFile = (File)tiffImageSaver.get();

           } catch (InterruptedException e) {
               //would signalize a cancelled state
        	   cancel(true);
		   } catch (ExecutionException e) {
			   WorkerErrorDialog.showWorkerError(e, new String("TiffImageSaver"));

			   //declare worker cancelled
			   cancel(true);
		   } catch (CancellationException e){
			   cancel(true);
		   } finally{
			   tiffImageSaver = null;
		   }

			//dispose of all data
			requestedFormat = null;
			iccProfileName = null;
			imageData = null;
			frameType = null;
			cfaFallback = null;
			cfaPattern = null;
			observationDate = null;
			instrument = null;
			calibrationValues = null;
			backgroundEstimates = null;
			dispersions = null;
			noiseLevels = null;
			signalToNoiseRatios = null;
			noiseReduction = null;
			channelStatistics = null;
			flatStatistics = null;
			badPixelStatistics = null;
			localNormalizationCorrection = null;
			normalizationErrors = null;
			calibratedBackgrounds = null;


			if(isCancelled()){

				return null;
			}

		}else if(formatName.equals("JPEG")){
			progressDialog.setSubTaskString("GENERAL FRAME SAVER: "+savedFileName+" : starting JPEG FRAME SAVER");
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : starting JPEG FRAME SAVER");

			// JPEG receives the reserved temp name and the dialog's quality; unlike TIFF it gets
			// no calibrated backgrounds.
			JpegFrameSaver jpegImageSaver = new JpegFrameSaver(savedFileName,
					tempFileName,
					jpegQuality,
					colorProfile,
					bitDepthIndex,
					imageData,
					frameType,
					cfaFallback,
					cfaPattern,
					observationDate,
					gain,
					instrument,
					exposureTime,
					calibrationValues,
					backgroundEstimates,
					dispersions,
					noiseLevels,
					signalToNoiseRatios,
					noiseReduction,
					overwriteAll,
					firstFile
					);

				IntegrationController.frameSaverExecutor.submit(jpegImageSaver);

				while (!jpegImageSaver.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch (InterruptedException e2) {
		            }

		            //check for cancellation
		            if(progressDialog.isCancelled()){
		            	cancel(true);
		            }
		            if(isCancelled()){
	            		jpegImageSaver.cancel(true);

		            	jpegImageSaver = null;
		            	return null;
					}
					//saver progress is mapped onto 2-99
					progress = (int)(2.0+0.97*jpegImageSaver.getProgress());
					progress = Math.min(progress, 100);
					setProgress(progress);
				}

			try {
            	returnFile = (File)jpegImageSaver.get();

           } catch (InterruptedException e) {
               //would signalize a cancelled state
        	   cancel(true);
		   } catch (ExecutionException e) {
			   WorkerErrorDialog.showWorkerError(e, new String("JPEGImageSaver"));

			   //declare worker cancelled
			   cancel(true);
		   } catch (CancellationException e){
			   cancel(true);
		   } finally{
			   jpegImageSaver = null;
		   }

			//dispose of all data
			requestedFormat = null;
			iccProfileName = null;
			imageData = null;
			frameType = null;
			cfaFallback = null;
			cfaPattern = null;
			observationDate = null;
			instrument = null;
			calibrationValues = null;
			backgroundEstimates = null;
			dispersions = null;
			noiseLevels = null;
			signalToNoiseRatios = null;
			noiseReduction = null;
			channelStatistics = null;
			flatStatistics = null;
			badPixelStatistics = null;
			localNormalizationCorrection = null;
			normalizationErrors = null;
			calibratedBackgrounds = null;


			if(isCancelled()){

				return null;
			}


		}else if(formatName.equals("PNG")){
			progressDialog.setSubTaskString("GENERAL FRAME SAVER: "+savedFileName+" : starting PNG FRAME SAVER");
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : starting PNG FRAME SAVER");

			// PNG receives jpegQuality as its quality value, which the constructor fills only for
			// JPEG, so here it holds 0.
			PngFrameSaver pngImageSaver = new PngFrameSaver(savedFileName,
					jpegQuality,
					colorProfile,
					bitDepthIndex,
					imageData,
					frameType,
					cfaFallback,
					cfaPattern,
					observationDate,
					gain,
					instrument,
					exposureTime,
					calibrationValues,
					backgroundEstimates,
					dispersions,
					noiseLevels,
					signalToNoiseRatios,
					noiseReduction,
					overwriteAll,
					firstFile
					);

				IntegrationController.frameSaverExecutor.submit(pngImageSaver);

				while (!pngImageSaver.isDone()) {
		            try {
		                Thread.sleep(1);
		            } catch (InterruptedException e2) {
		            }

		            //check for cancellation
		            if(progressDialog.isCancelled()){
		            	cancel(true);
		            }
		            if(isCancelled()){
	            		pngImageSaver.cancel(true);

		            	pngImageSaver = null;
		            	return null;
					}
					//saver progress is mapped onto 2-99
					progress = (int)(2.0+0.97*pngImageSaver.getProgress());
					progress = Math.min(progress, 100);
					setProgress(progress);
				}

			try {
            	returnFile = (File)pngImageSaver.get();

           } catch (InterruptedException e) {
               //would signalize a cancelled state
        	   cancel(true);
		   } catch (ExecutionException e) {
			   WorkerErrorDialog.showWorkerError(e, new String("PNGImageSaver"));

			   //declare worker cancelled
			   cancel(true);
		   } catch (CancellationException e){
			   cancel(true);
		   } finally{
			   pngImageSaver = null;
		   }

			//dispose of all data
			requestedFormat = null;
			iccProfileName = null;
			imageData = null;
			frameType = null;
			cfaFallback = null;
			cfaPattern = null;
			observationDate = null;
			instrument = null;
			calibrationValues = null;
			backgroundEstimates = null;
			dispersions = null;
			noiseLevels = null;
			signalToNoiseRatios = null;
			noiseReduction = null;
			channelStatistics = null;
			flatStatistics = null;
			badPixelStatistics = null;
			localNormalizationCorrection = null;
			normalizationErrors = null;
			calibratedBackgrounds = null;


			if(isCancelled()){

				return null;
			}


		}


		// Catches cancellations set by a failed get() in whichever branch ran.
		if(isCancelled()){
			return null;
		}

		// 100 is reached only on this successful path.
		progress = Math.min(100, 100);
		setProgress(progress);

		return returnFile;
	}

	/**
	 * Reports the ImageFileWriter result stored in the constructor, not whether saveImage
	 * completed.
	 */
	public boolean isFileWritten(){
		return overwriteAll;
	}

	public String getSavedFileName(){
		return savedFileName;
	}

	public File getOutputDirectory(){
		return outputDirectory;
	}

	public String getFormatName(){
		return formatName;
	}

	public int getJpegQuality(){
		return jpegQuality;
	}

	public String getColorProfile(){
		return colorProfile;
	}

	public String getBitDepth(){
		return bitDepth;
	}

	public int getBitDepthIndex(){
		return bitDepthIndex;
	}

	/**
	 * Clears only the four string results; outputDirectory, jpegQuality and bitDepthIndex keep
	 * their values.
	 */
	public void clearResults(){
		formatName = null;
		colorProfile = null;
		bitDepth = null;
		savedFileName = null;
	}

	/**
	 * Runs on the event thread after doInBackground ends. get rethrows the outcome only to choose
	 * the log line, and a cancelled worker ends in the CancellationException branch.
	 */
	@Override
    public void done() {
        try {
			get();

		    com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : finished successfully");

        } catch (InterruptedException e) {

        	com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : was interrupted");

        } catch (ExecutionException e) {

        	com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : encountered an execution exception");

        	WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));

        } catch(CancellationException e){

        	com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+savedFileName+" : was cancelled");
        }

        //dispose of all data
		requestedFormat = null;
		iccProfileName = null;
		baseFileName = null;
		imageData = null;
		frameType = null;
		cfaFallback = null;
		cfaPattern = null;
		observationDate = null;
		instrument = null;
		calibrationValues = null;
		backgroundEstimates = null;
		dispersions = null;
		noiseLevels = null;
		signalToNoiseRatios = null;
		noiseReduction = null;
		channelStatistics = null;
		flatStatistics = null;
		badPixelStatistics = null;
		localNormalizationCorrection = null;
		normalizationErrors = null;
		calibratedBackgrounds = null;

    	// Null when the constructor cancelled before creating the dialog.
    	if(progressDialog != null){
    		progressDialog.dispose();
    		progressDialog = null;

		}
    }


	/**
	 * Returns a two-element array: the chosen directory and a cancelled flag. paneTitle must not
	 * be null, since it is compared with equals; an unknown key keeps the generic title.
	 */
	public static Object[] showSaveDirectoryChooser(String paneTitle){
		//returns
		//[0] = File chosen directory (or the previous work directory)
		//[1] = boolean isCancelled

		//built folderChooser
		JFileChooser folderChooser;
		Object[] returnObject = new Object[2];
		// Preset so that a cancelled dialog still returns the previous directory in slot 0.
		returnObject[0] = IntegrationController.previousWorkDirectory;
		returnObject[1] = false;

		String dialogTitle = "Please select your Save Directory";

		if(paneTitle.equals("createCalibrationMastersSource")){
			dialogTitle = "Please select your Save Directory for the calibration master frames";

		}else if(paneTitle.equals("calibratedFramesSaverSource")){
			dialogTitle = "Please select your Save Directory for the calibrated light frames";

		}else if(paneTitle.equals("saveRegisteredFramesSource")){
			dialogTitle = "Please select your Save Directory for the registered light frames";

		}else if(paneTitle.equals("saveNormalizedFramesSource")){
			dialogTitle = "Please select your Save Directory for the normalized light frames";

		}else if(paneTitle.equals("BatchAddMultiplyToolSource")){
			dialogTitle = "Please select your Save Directory for the batch add/multiply tool";

		}else if(paneTitle.equals("BatchCropToolSource")){
			dialogTitle = "Please select your Save Directory for the batch crop tool";

		}else if(paneTitle.equals("BatchModifyHeaderToolSource")){
			dialogTitle = "Please select your Save Directory for the batch modify metadata/CFA tool";

		}else if(paneTitle.equals("BatchRotateResizeToolSource")){
			dialogTitle = "Please select your Save Directory for the batch rotate/resize tool";

		}else if(paneTitle.equals("BatchSaveToolSource")){
			dialogTitle = "Please select your Save Directory for the batch save tool";

		}else if(paneTitle.equals("StarReducerToolSource")){
			dialogTitle = "Please select your Save Directory for the star reducer tool";

		}else if(paneTitle.equals("LightFrameIntegrationSource")){
			dialogTitle = "Please select your Save Directory for the Integration/Stack of your light frames";

		}

		//create a filechooser object
       	folderChooser = new JFileChooser();


	    // The chooser starts in previousWorkDirectory, but only when workDirectory is set.
	    if(IntegrationController.workDirectory != null){
	    	folderChooser.setCurrentDirectory(IntegrationController.previousWorkDirectory);
	    }

    		//don't allow to show all files
	   	folderChooser.setAcceptAllFileFilterUsed(false);
    	folderChooser.setDialogTitle(dialogTitle);
    	folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    // Sized with the shared frame size computation used elsewhere in the controller.
	    folderChooser.setPreferredSize(IntegrationController.computeFrameSize());

	    int returnVal = folderChooser.showOpenDialog(AstroPixelProcessor.mainFrame);

		// An approved choice becomes the result and the new shared previous directory.
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			returnObject[0] = folderChooser.getSelectedFile();

			if(returnObject[0] != null){
				IntegrationController.previousWorkDirectory = (File)returnObject[0];
			}

		} else {
			// Closing or cancelling sets the flag, and slot 0 keeps the previous directory.
			returnObject[1] = true;

		}

		return returnObject;
	}


	/**
	 * Delegates to saveImage on the worker thread; the returned File or null becomes this worker's
	 * result.
	 */
	@Override
	protected Object doInBackground() {



		return saveImage();
	}

}
