package unnamed;

import it.geosolutions.imageio.plugins.tiff.BaselineTIFFTagSet;
import it.geosolutions.imageio.plugins.tiff.EXIFParentTIFFTagSet;
import it.geosolutions.imageio.plugins.tiff.EXIFTIFFTagSet;
import it.geosolutions.imageio.plugins.tiff.TIFFDirectory;
import it.geosolutions.imageio.plugins.tiff.TIFFField;
import it.geosolutions.imageio.plugins.tiff.TIFFImageWriteParam;
import it.geosolutions.imageio.plugins.tiff.TIFFTag;
import it.geosolutions.imageio.plugins.tiff.TIFFTagSet;
import it.geosolutions.imageioimpl.plugins.tiff.TIFFIFD;
import it.geosolutions.imageioimpl.plugins.tiff.TIFFImageWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

public class TiffFrameSaver extends SwingWorker {
   private String path;
   private String iccProfile;
   private int dpi;
   private String timeShot;
   private double iso;
   private String instrument;
   private double exposure;
   private Object[] payload;
   private double[] cbgValues;
   
   public TiffFrameSaver(final String path, final String iccProfile, final int dpi, final Object[] payload, final String frameType, final String cfaFallback, final String cfaPattern, final String timeShot, final double iso, final String instrument, final double exposure, final double[] calibrationValues, final double[] backgroundEstimates, final double[] dispersions, final double[] noiseLevels, final double[] signalToNoiseRatios, final double[][] noiseReduction, final boolean overwriteAll, final boolean firstFile, final double[] cbgValues) {
      this.path = path;
      this.iccProfile = iccProfile;
      this.dpi = dpi;
      this.payload = payload;
      if(this.payload[1] == null) {
         cancel(true);
      }
      this.timeShot = timeShot;
      this.iso = iso;
      this.instrument = instrument;
      this.exposure = exposure;
      this.cbgValues = cbgValues;
   }
   
   @Override
   protected File doInBackground() {return save();}
   
   protected File save() {
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(1, 100));
      ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : starting...");
      final File outFile = new File(this.path);
      BufferedImage image = (BufferedImage) this.payload[1];
      if(isCancelled()) {
         return null;
      }
      this.payload = null;
      BufferedImage colorCorrected = ColorProfileApplier.applyColorProfile(image, iccProfile);
      image = null;
      ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : ICC profile applied");
      if(isCancelled()) {
         return null;
      }
      setProgress(Math.min(10, 100));
      ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : creating writer...");
      ImageOutputStream out = null;
      ImageWriter tiffWriter = null;
      try {
         ImageTypeSpecifier imageTS = new ImageTypeSpecifier(colorCorrected);
         out = ImageIO.createImageOutputStream(outFile);
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(15, 100));
         final Iterator iter = ImageIO.getImageWritersByFormatName("TIFF");
         while(iter.hasNext()) {
            tiffWriter = (ImageWriter) iter.next();
            if(tiffWriter instanceof TIFFImageWriter) {
               break;
            }
         }
         TIFFImageWriteParam wp = (TIFFImageWriteParam) tiffWriter.getDefaultWriteParam();
         wp.setDestinationType(imageTS);
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(25, 100));
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : creating metadata...");
         TIFFDirectory dir = TIFFDirectory.createFromMetadata(tiffWriter.getDefaultImageMetadata(imageTS, wp));
         BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(30, 100));
         if(this.instrument != null) {
            dir.addTIFFField(new TIFFField(base.getTag(272), 2, 1, new String[] { this.instrument }));
         }
         dir.addTIFFField(new TIFFField(base.getTag(296), 3, 1, new char[] { '\u0002' }));
         imageTS = null;
         long[] res = DecimalFractions.toFractionParts(this.dpi);
         dir.addTIFFField(new TIFFField(base.getTag(282), 5, 1, new long[][] { res }));
         dir.addTIFFField(new TIFFField(base.getTag(283), 5, 1, new long[][] { res }));
         res = null;
         TIFFTagSet exif = EXIFParentTIFFTagSet.getInstance();
         dir.addTagSet(exif);
         if((this.exposure != 0.0) | (this.iso != 0.0) | (this.timeShot != null)) {
            ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : creating EXIF...");
            long[] expTime = DecimalFractions.toFractionParts(exposure);
            TIFFDirectory exifDir = buildExifDirectory((short) this.iso, expTime, this.timeShot);
            dir.addTIFFField(new TIFFField(exif.getTag(34665), 4, 1, exifDir));
            exifDir = null;
            expTime = null;
         }
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(35, 100));
         dir.addTIFFField(new TIFFField(base.getTag(305), 2, 1, new String[] { "Astro Pixel Processor by Northwind Labs - version 2.0.0-beta1" }));
         TimeZone tz = TimeZone.getTimeZone("UTC");
         DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
         DateFormat tf = new SimpleDateFormat("HH:mm:ss");
         df.setTimeZone(tz);
         tf.setTimeZone(tz);
         Date date = new Date();
         String time = df.format(date).substring(0, 10) + " " + tf.format(date);
         tz = null;
         df = null;
         tf = null;
         date = null;
         dir.addTIFFField(new TIFFField(base.getTag(306), 2, 1, new String[] { time }));
         time = null;
         base = null;
         // the first three values go into private tags 10001-10003
         if(this.cbgValues != null) {
            for(int cbgI = 0; cbgI < this.cbgValues.length; ++cbgI) {
               final String cbgName = "CBG-" + (cbgI + 1);
               int cbgTagNumber = -1;
               if(cbgI == 0) {
                  cbgTagNumber = 10001;
               } else if(cbgI == 1) {
                  cbgTagNumber = 10002;
               } else if(cbgI == 2) {
                  cbgTagNumber = 10003;
               }
               if(cbgTagNumber != -1) {
                  TIFFTag cbgTag = new TIFFTag(cbgName, cbgTagNumber, 1 << 12);
                  dir.addTIFFField(new TIFFField(cbgTag, 12, 1, new double[] { this.cbgValues[cbgI] }));
                  cbgTag = null;
               }
            }
         }
         IIOMetadata metadata = dir.getAsMetadata();
         exif = null;
         dir = null;
         wp = null;
         imageTS = null;
         if(isCancelled()) {
            return null;
         }
         setProgress(Math.min(40, 100));
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : writing...");
         tiffWriter.setOutput(out);
         tiffWriter.write(new IIOImage(colorCorrected, (List) null, metadata));
         metadata = null;
         out.close();
         tiffWriter.dispose();
         colorCorrected = null;
         tiffWriter = null;
         out = null;
         setProgress(Math.min(95, 100));
      } catch(IOException e) {
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : encountered an IO Exception " + e);
         cancel(true);
      } finally {
         if(tiffWriter != null) {
            tiffWriter.dispose();
         }
         if(out != null) {
            try {
               out.close();
            } catch(IOException e) {
               ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : encountered an IO Exception " + e);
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
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : finished successfully");
      } catch(InterruptedException e) {
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " : was interrupted");
      } catch(ExecutionException e) {
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " :  encountered an Execution Exception ");
         WorkerErrorDialog.showWorkerError(e, new String("TiffImageSaver"));
      } catch(CancellationException e) {
         ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.path + " :  was cancelled");
      }
      this.path = null;
      this.payload = null;
      this.timeShot = null;
      this.instrument = null;
   }
   
   private static TIFFDirectory buildExifDirectory(short isoVal, long[] expTime, String time) {
      TIFFTagSet exifS = EXIFTIFFTagSet.getInstance();
      List exifSet = new ArrayList();
      exifSet.add(exifS);
      TIFFDirectory exifDir = new TIFFIFD(exifSet, EXIFParentTIFFTagSet.getInstance().getTag(34665));
      if((int) isoVal != 0) {
         exifDir.addTIFFField(new TIFFField(exifS.getTag(34855), 3, 1, new char[] { (char) isoVal }));
         isoVal = 0;
      }
      if(expTime != null) {
         exifDir.addTIFFField(new TIFFField(exifS.getTag(33434), 5, 1, new long[][] { expTime }));
         expTime = null;
      }
      if(time != null) {
         if(time.equals("N/A")) {
            time = null;
         } else {
            exifDir.addTIFFField(new TIFFField(exifS.getTag(36867), 2, 1, new String[] { time }));
            time = null;
         }
      }
      exifS = null;
      exifSet = null;
      return exifDir;
   }
}
