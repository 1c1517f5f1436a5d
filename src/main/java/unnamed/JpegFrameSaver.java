package unnamed;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.w3c.dom.Element;

//save one image to disk in JPEG format with the selected color profile applied
public class JpegFrameSaver extends SwingWorker
{
	private String outputPath;
	private String tempPath;
	private int quality;
	private String iccProfile;
	private int dpi;
	private Object[] frame;
	private String dateTimeOriginal;
	private double isoSpeed;
	private String cameraModel;
	private double exposureTime;

	/**
	 * Only some parameters are stored on the instance; the rest are accepted but not used in this
	 * class.
	 */
	public JpegFrameSaver(String outputPath, String tempPath, int quality, String iccProfile, int dpi, Object[] frame,
	                      String frameType, String cfaFallback, String cfaPattern, String dateTimeOriginal, double isoSpeed,
	                      String cameraModel, double exposureTime, double[] calibrationValues, double[] backgroundEstimates, double[] dispersions,
	                      double[] noiseLevels, double[] signalToNoiseRatios, double[][] noiseReduction, boolean overwriteAll, boolean firstFile)
	{
		this.outputPath = outputPath;
		this.tempPath = tempPath;
		this.quality = quality;
		this.iccProfile = iccProfile;
		this.dpi = dpi;

		this.frame = frame;
		// If the frame holds no image in slot 1, the task is cancelled before it starts, and
		// writeJpeg then returns null at its first check.
		if(this.frame[1] == null) cancel(true);

		this.dateTimeOriginal = dateTimeOriginal;
		this.isoSpeed = isoSpeed;
		this.cameraModel = cameraModel;
		this.exposureTime = exposureTime;
	} //end constructor

	/**
	 * Returns the output file, or null when cancelled. An IOException is logged and rethrown
	 * unchecked, so done sees it as an ExecutionException; imaging errors are only logged.
	 */
	protected File writeJpeg()
	{
		//end early if cancelled
		if(isCancelled()) return null;

		//initialize progress bar
		this.setProgress(Math.min(1, 100));

		//initialize a Console message
		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : starting...");

		//parse the filenames into a final output File
		File output = new File(outputPath);

		//parse the temp filename into a final temp output file
		File temp = new File(tempPath);

		//end early if cancelled
		if(isCancelled()) return null;

		//update progress bar
		this.setProgress(Math.min(5, 100));

		//get the image from the frame object
		BufferedImage image = (BufferedImage) frame[1];

		//end early if cancelled
		if(isCancelled()) return null;

		//update progress bar
		this.setProgress(Math.min(35, 100));

		//apply desired color profile
		image = ColorProfileApplier.applyColorProfile(image, iccProfile);

		//initialize the Console message
		com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : ICC profile applied");

		//end early if cancelled
		if(isCancelled()) return null;

		//update progress bar
		this.setProgress(Math.min(40, 100));

		//set up the JPEG file writer
		ImageOutputStream stream = null;
		ImageWriter writer = null;
		try
		{
			//initialize a Console message
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : creating writer...");

			//describe the image type for the writer
			ImageTypeSpecifier specifier =  new ImageTypeSpecifier(image);

			//set the temp output file stream and writer
			stream = ImageIO.createImageOutputStream(temp);
			// The loop keeps the last registered JPEG writer. If none is registered, writer stays
			// null and the next use fails.
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG");
			while (writers.hasNext()) writer = writers.next();

			//end early if cancelled
			if (isCancelled()) return null;

			//update progress bar
			this.setProgress(Math.min(50, 100));

			//set the write parameters
			JPEGImageWriteParam writeParam = (JPEGImageWriteParam) writer.getDefaultWriteParam();
			writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Quality is a percentage, for example 90 gives a compression quality of 0.9f; values
			// outside 0..100 fall outside the 0..1 range that this parameter accepts.
			writeParam.setCompressionQuality(((float) quality) / 100f);

			//set the dpi using metadata
			IIOMetadata metadata = writer.getDefaultImageMetadata(specifier, writeParam);
			Element tree = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
			// This assumes the default metadata contains an app0JFIF node. If it does not, item(0)
			// is null and the attribute calls fail.
			Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
			jfif.setAttribute("Xdensity", Integer.toString(dpi));
			jfif.setAttribute("Ydensity", Integer.toString(dpi));
			jfif.setAttribute("resUnits", "1"); //1 = dpi, 2 = dpcm
			metadata.mergeTree("javax_imageio_jpeg_image_1.0", tree);

			//begin the actual writing process
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : writing...");
			writer.setOutput(stream);
			writer.write(null, new IIOImage(image, null, metadata), writeParam);
			image = null;
			metadata = null;
			stream.close();
			stream = null;
			writer.dispose();
			writer = null;
		}
		catch(IOException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : " +
				                                                                "encountered IO exception " + e);
			throw new RuntimeException(e);
		}
		finally
		{
			if(writer != null) writer.dispose();
			if(stream != null)
			{
				try { stream.close(); }
				catch(IOException e) { com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : encountered IO exception " + e); }
			}
		}

		//end early if cancelled
		if(isCancelled()) return null;

		//update progress bar
		this.setProgress(Math.min(65, 100));

		//read and modify metadata in the temp file, then write to the final output file
		OutputStream outputStream = null;
		try
		{
			//initialize a Console message
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : creating metadata...");

			//read the EXIF data out of the image file if it already contains the data, otherwise create a blank object
			TiffOutputSet outputSet = null;
			final JpegImageMetadata jpegMetadata;
			// The temp file written above is read back here.
			jpegMetadata = (JpegImageMetadata) Imaging.getMetadata(temp);
			if (null != jpegMetadata)
			{
				final TiffImageMetadata exif = jpegMetadata.getExif();
				if (null != exif)
				{
					outputSet = exif.getOutputSet();
				}
			}
			if (null == outputSet)
			{
				outputSet = new TiffOutputSet();
			}

			//end early if cancelled
			if(isCancelled()) return null;

			//update progress bar
			this.setProgress(Math.min(70, 100));

			//write the camera ISO speed rating to the EXIF data
			final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
			if(isoSpeed != 0d)
			{
				// The ISO value is truncated to an integer and then narrowed to a short, so values
				// above 32767 wrap to negative numbers.
				exifDirectory.add(ExifTagConstants.EXIF_TAG_ISO, new short[] {(short) (int) isoSpeed});
			}

			//write the exposure time, in seconds, to the EXIF data
			if(this.exposureTime != 0d)
			{
				final RationalNumber exposureTime = DecimalFractions.toRationalNumber(this.exposureTime);
				exifDirectory.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, new RationalNumber[] {exposureTime});
			}

			//end early if cancelled
			if(isCancelled()) return null;

			//update progress bar
			this.setProgress(Math.min(75, 100));

			//write the date and timestamp data to the EXIF data
			//it will skip the field if the timestamp is too long

			//date/time original
			if(dateTimeOriginal != null)
			{
				// "N/A" is treated as absent. Values longer than 20 characters are skipped rather
				// than truncated, since that field is limited to a fixed length.
				if(dateTimeOriginal.equals("N/A")) dateTimeOriginal = null;
				else if(dateTimeOriginal.length() <= 20)
				{
					exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, new String[] {dateTimeOriginal});
				}
			}

			//end early if cancelled
			if(isCancelled()) return null;

			//update progress bar
			this.setProgress(Math.min(80, 100));

			//get or create the Exif root directory for the other fields applicable to all image formats
			final TiffOutputDirectory rootDirectory = outputSet.getOrCreateRootDirectory();

			//camera model
			if(cameraModel != null) rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, new String[] {this.cameraModel});

			//software flag
			rootDirectory.add(TiffTagConstants.TIFF_TAG_SOFTWARE, new String[] {"Astro Pixel Processor by Example Studio - version 2.0.0-beta1"});

			//datetime - not part of DateTimeOriginal
			//format: YYYY-MM-DD HH:MM:SS (19 characters)
			TimeZone tz = TimeZone.getTimeZone("UTC");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat tf = new SimpleDateFormat("HH:mm:ss");
			df.setTimeZone(tz);
			tf.setTimeZone(tz);
			Date date = new Date();
			// Built from two UTC formatters, giving a value such as "2024-01-05 13:07:42" (19
			// characters).
			String timestamp = df.format(date).substring(0, 10) + " " + tf.format(date);
			df = null;
			tf = null;
			tz = null;
			date = null;
			rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, new String[] {timestamp});
			timestamp = null;

			//pixels per inch
			rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) 2);
			final RationalNumber pixelsPerInch = DecimalFractions.toRationalNumber(this.dpi);
			rootDirectory.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, pixelsPerInch);
			rootDirectory.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, pixelsPerInch);

			//end early if cancelled
			if(isCancelled()) return null;

			//update progress bar
			this.setProgress(Math.min(85, 100));

			//write the metadata to the output file
			FileOutputStream fileOutputStream = new FileOutputStream(output);
			outputStream = new BufferedOutputStream(fileOutputStream);
			// The JPEG data is copied from the temp file and only the EXIF block is replaced, so
			// the pixels are not re-encoded.
			new ExifRewriter().updateExifMetadataLossless(temp, outputStream, outputSet);
			outputSet = null;

			//end early if cancelled
			if(isCancelled()) return null;

			//update progress bar
			this.setProgress(Math.min(90, 100));

			//clean up
			outputStream.close();
			fileOutputStream = null;
			outputStream = null;
		}
		catch(ImageReadException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : ImageReadException");
		}
		catch(IOException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : IOException");
			throw new RuntimeException(e);
		}
		catch(ImageWriteException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : ImageWriteException");
		}
		finally
		{
			if(outputStream != null)
			{
				try { outputStream.close(); }
				catch(IOException e) { com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : IOException"); }
			}
		}

		//end early if cancelled
		if (isCancelled()) return null;

		//update progress bar
		this.setProgress(Math.min(95, 100));

		//delete the temp file
		if(temp != null)
		{
			//retry once after a short delay, otherwise delete the temp file when the application exits
			if (temp.exists() && !temp.delete())
			{
				try { Thread.sleep(10); }
				catch (InterruptedException e) { }
				if (temp.exists() && !temp.delete()) temp.deleteOnExit();
			}
		}
		temp = null;

		//end early if cancelled
		if (isCancelled()) return null;

		//update progress bar
		this.setProgress(Math.min(100, 100));

		return output;
	} //end writeJpeg

	@Override
	public void done()
	{
		//before doing anything, determine if the task was cancelled
		try
		{
			get();
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : finished successfully");
		}
		catch(InterruptedException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : was interrupted");
		}
		catch(ExecutionException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : " +
				                                                                " encountered an Execution Exception ");
			WorkerErrorDialog.showWorkerError(e, new String("JPEGImageSaver"));
		}
		catch(CancellationException e)
		{
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("JPEG FRAME SAVER: " + outputPath + " : " +
				                                                                " was cancelled");
		}

		//clean up
		outputPath = null;
		tempPath = null;
		frame = null;
		dateTimeOriginal = null;
		cameraModel = null;
	} //end done

	@Override
	protected Object doInBackground()
	{
		return writeJpeg();
	} //end doInBackground
} //end JpegFrameSaver class
