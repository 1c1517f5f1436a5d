/*
 * Writes one image from a payload array to a PNG file on a SwingWorker background thread. The
 * constructor stores the output path, ICC profile name, DPI and shot details, and cancels at once
 * when payload slot 1 is empty. doInBackground then runs the image through ColorProfileApplier,
 * builds PNG text entries and a pixel-size block, embeds the profile and writes the file, checking
 * for cancellation and raising progress between stages. done then runs on the event thread, logs
 * the outcome to the console and drops the references it held.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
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
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Raw SwingWorker whose background result is the written File, or null when a cancellation
 * checkpoint is hit.
 */
public class PngFrameSaver extends SwingWorker {
   private String path;
   private int quality;
   private String iccProfile;
   private int dpi;
   private String timeShot;
   private double iso;
   private String instrument;
   private double exposure;
   /**
    * Only slot 1 is read, and the cast in save requires it to hold a BufferedImage.
    */
   private Object[] payload;
   
   /**
    * The quality value is later divided by 100 to form the writer's compression quality, so 80
    * becomes 0.8.
    */
   public PngFrameSaver(final String path, final int quality, final String iccProfile, final int dpi, final Object[] payload, final String frameType, final String cfaFallback, final String cfaPattern, final String timeShot, final double iso, final String instrument, final double exposure, final double[] calibrationValues, final double[] backgroundEstimates, final double[] dispersions, final double[] noiseLevels, final double[] signalToNoiseRatios, final double[][] noiseReduction, final boolean overwriteAll, final boolean firstFile) {
      this.path = path;
      this.quality = quality;
      this.iccProfile = iccProfile;
      this.dpi = dpi;
      this.payload = payload;
      if(this.payload[1] == null) {
         // Cancelling the future before it runs means get in done throws CancellationException, so
         // the outcome is logged as cancelled.
         cancel(true);
      }
      this.timeShot = timeShot;
      this.iso = iso;
      this.instrument = instrument;
      this.exposure = exposure;
   }
   
   @Override
   protected File doInBackground() {return save();}
   
   /**
    * Cancellation is checked between stages, and progress steps 1, 5, 35, 40, 50, 65, 90, 100. An
    * IOException is logged and rethrown unchecked, so done sees it as an ExecutionException.
    */
   protected File save() {
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(1, 100));
      ConsolePanel.writeLine("PNG FRAME SAVER: " + path + " : starting...");
      final File outFile = new File(path);
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(5, 100));
      // The payload array stays referenced until done clears it.
      BufferedImage image = (BufferedImage) payload[1];
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(35, 100));
      // The image returned here is both what gets written and the source of the writer's
      // destination type; the original reference is dropped right after.
      BufferedImage colorCorrected = ColorProfileApplier.applyColorProfile(image, iccProfile);
      image = null;
      ConsolePanel.writeLine("PNG FRAME SAVER: " + path + " : ICC profile applied");
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(40, 100));
      ImageOutputStream out = null;
      ImageWriter pngWriter = null;
      try {
         ConsolePanel.writeLine("PNG FRAME SAVER: " + path + " : creating writer...");
         final ImageTypeSpecifier imageTS = new ImageTypeSpecifier(colorCorrected);
         // If anything below returns early or throws, the finally block closes this stream.
         out = ImageIO.createImageOutputStream(outFile);
         final Iterator iter = ImageIO.getImageWritersByFormatName("png");
         // The loop keeps the last PNG writer the iterator yields, not the first.
         while(iter.hasNext()) {
            pngWriter = (ImageWriter) iter.next();
         }
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(50, 100));
         final ImageWriteParam wp = pngWriter.getDefaultWriteParam();
         wp.setDestinationType(imageTS);
         // Compression settings are applied only when the writer reports that it can compress.
         if(wp.canWriteCompressed()) {
            wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            wp.setCompressionQuality(this.quality / 100.0f);
         }
         // Starts from the writer's default metadata for this image type, so the trees merged
         // below only add to it.
         IIOMetadata metadata = pngWriter.getDefaultImageMetadata(imageTS, wp);
         IIOMetadataNode software = new IIOMetadataNode("tEXtEntry");
         software.setAttribute("keyword", "Software");
         software.setAttribute("value", "Astro Pixel Processor by Northwind Labs - version 2.0.0-beta1");
         IIOMetadataNode source = new IIOMetadataNode("tEXtEntry");
         source.setAttribute("keyword", "Source");
         source.setAttribute("value", instrument);
         IIOMetadataNode device = new IIOMetadataNode("tEXtEntry");
         device.setAttribute("keyword", "Instrument");
         device.setAttribute("value", instrument);
         // This local shadows the iso field, which is why the value below reads this.iso.
         IIOMetadataNode iso = new IIOMetadataNode("tEXtEntry");
         iso.setAttribute("keyword", "ISO/gain");
         iso.setAttribute("value", Double.toString(this.iso));
         IIOMetadataNode exp = new IIOMetadataNode("tEXtEntry");
         exp.setAttribute("keyword", "Exposure");
         exp.setAttribute("value", Double.toString(exposure));
         // The creation time is the current moment in UTC: the 10-character yyyy-MM-dd date, a
         // space, then HH:mm:ss.
         TimeZone tz = TimeZone.getTimeZone("UTC");
         DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
         DateFormat tf = new SimpleDateFormat("HH:mm:ss");
         df.setTimeZone(tz);
         tf.setTimeZone(tz);
         Date date = new Date();
         final String time = df.format(date).substring(0, 10) + " " + tf.format(date);
         df = null;
         tf = null;
         tz = null;
         date = null;
         IIOMetadataNode creation = new IIOMetadataNode("tEXtEntry");
         creation.setAttribute("keyword", "Creation Time");
         creation.setAttribute("value", time);
         IIOMetadataNode shot = new IIOMetadataNode("tEXtEntry");
         shot.setAttribute("keyword", "Time Shot");
         shot.setAttribute("value", this.timeShot);
         IIOMetadataNode text = new IIOMetadataNode("tEXt");
         text.appendChild(software);
         text.appendChild(source);
         text.appendChild(device);
         text.appendChild(iso);
         text.appendChild(exp);
         text.appendChild(creation);
         text.appendChild(shot);
         software = null;
         source = null;
         device = null;
         iso = null;
         exp = null;
         creation = null;
         shot = null;
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(65, 100));
         // The text entries are merged into the PNG native format tree, where each tEXtEntry
         // becomes a keyword/value text chunk.
         IIOMetadataNode pngTree = new IIOMetadataNode("javax_imageio_png_1.0");
         pngTree.appendChild(text);
         text = null;
         metadata.mergeTree("javax_imageio_png_1.0", pngTree);
         pngTree = null;
         // The DPI is divided by 25.4 and the same value is written as both horizontal and
         // vertical pixel size; 300 dpi gives about 11.81.
         final double dpmm = this.dpi / 25.4;
         final IIOMetadataNode hpmm = new IIOMetadataNode("HorizontalPixelSize");
         hpmm.setAttribute("value", Double.toString(dpmm));
         final IIOMetadataNode vpmm = new IIOMetadataNode("VerticalPixelSize");
         vpmm.setAttribute("value", Double.toString(dpmm));
         IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
         dimension.appendChild(hpmm);
         dimension.appendChild(vpmm);
         IIOMetadataNode standardTree = new IIOMetadataNode("javax_imageio_1.0");
         standardTree.appendChild(dimension);
         dimension = null;
         metadata.mergeTree("javax_imageio_1.0", standardTree);
         standardTree = null;
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(90, 100));
         // The profile is embedded last, so it operates on the metadata after both trees have been
         // merged.
         metadata = ColorProfileApplier.embedColorProfile(metadata, iccProfile);
         ConsolePanel.writeLine("PNG FRAME SAVER: " + path + " : writing...");
         pngWriter.setOutput(out);
         // Stream metadata is null; the per-image metadata travels inside the IIOImage together
         // with the write parameters.
         pngWriter.write((IIOMetadata) null, new IIOImage(colorCorrected, null, metadata), wp);
         colorCorrected = null;
         metadata = null;
         // The writer and stream are released here and their references nulled, so the finally
         // block does not close or dispose them a second time.
         out.close();
         out = null;
         pngWriter.dispose();
         pngWriter = null;
      } catch(IOException e) {
         ConsolePanel.writeLine("PNG FRAME SAVER: " + path + " : encountered IO exception " + e);
         throw new RuntimeException(e);
      } finally {
         // Also runs on early returns and failures, releasing whatever writer and stream are still
         // held.
         if(pngWriter != null) {
            pngWriter.dispose();
         }
         if(out != null) {
            try {
               out.close();
            } catch(IOException e) {
               ConsolePanel.writeLine("PNG FRAME SAVER: " + path + " : encountered IO exception " + e);
            }
         }
      }
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(100, 100));
      return outFile;
   }
   
   @Override
   public void done() {
      try {
         get();
         ConsolePanel.writeLine("PNG FRAME SAVER: " + this.path + " : finished successfully");
      } catch(InterruptedException e) {
         ConsolePanel.writeLine("PNG FRAME SAVER: " + this.path + " : was interrupted");
      } catch(ExecutionException e) {
         ConsolePanel.writeLine("PNG FRAME SAVER: " + this.path + " :  encountered an Execution Exception ");
         WorkerErrorDialog.showWorkerError(e, new String("PNGImageSaver"));
      } catch(CancellationException e) {
         ConsolePanel.writeLine("PNG FRAME SAVER: " + this.path + " :  was cancelled");
      }
      // Clearing these fields drops the references to the image payload and shot details once the
      // worker has reported.
      this.path = null;
      this.payload = null;
      this.timeShot = null;
      this.instrument = null;
   }
}
