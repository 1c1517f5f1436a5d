/*
 * Runs repeated filter passes over an image, splitting its rows into even-height slices that
 * parallel worker tasks handle. blurCfa works on band 0 of a colour-filter-array image and records
 * where the four pixels of a 2x2 cell sit. blurImage filters each band separately. Workers receive
 * this instance and a row range and share dataArray, resultArray, width and the cell offsets. Each
 * pass waits for all workers before the next pass copies resultArray into dataArray.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class ImageBlurrer {
   double[] resultArray;
   double[] dataArray;
   private int height;
   int width;
   int pixel0pos;
   int pixel2pos;
   int pixel1pos;
   int pixel3pos;
   private int pixelCount;

   public BufferedImage blurCfa(BufferedImage image, String cfaPattern, int iterations) {
      int threadCount = AstroPixelProcessor.threadCount;
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.pixelCount = this.width * this.height;
      // Slices start at row 2 and are rounded up to an even height, so each one starts on the same
      // row parity. With height 100 and 4 threads, 96 / 4 + 1 = 25 is raised to 26, giving ranges
      // 2-28, 28-54, 54-80 and 80-98.
      int yThreadSliceSize = (this.height - 4) / threadCount + 1;
      if ((yThreadSliceSize & 1) != 0) {
         ++yThreadSliceSize;
      }

      int[][] bounds = new int[threadCount][2];

      for(int i = 0; i < threadCount; ++i) {
         bounds[i][0] = 2 + i * yThreadSliceSize;
         bounds[i][1] = 2 + i * yThreadSliceSize + yThreadSliceSize;
         // The upper bound is clamped so rows from 2 span an even count: height - 2 for even
         // heights and height - 3 for odd ones, for example 98 for both 100 and 101.
         if (this.height % 2 == 1) {
            if (bounds[i][1] > this.height - 3) {
               bounds[i][1] = this.height - 3;
            }
         } else if (bounds[i][1] > this.height - 2) {
            bounds[i][1] = this.height - 2;
         }
      }

      this.dataArray = new double[this.pixelCount];
      image.getRaster().getSamples(0, 0, this.width, this.height, 0, this.dataArray);
      // resultArray starts as a full copy of the input samples.
      this.resultArray = MatrixOperations.copy(this.dataArray);
      // offsets of the four positions of the 2x2 Bayer cell
      if (cfaPattern.equals("RGGB")) {
         this.pixel0pos = 0;
         this.pixel1pos = 1;
         this.pixel2pos = this.width;
         this.pixel3pos = this.width + 1;
      } else if (cfaPattern.equals("GBRG")) {
         this.pixel0pos = this.width;
         this.pixel1pos = this.width + 1;
         this.pixel2pos = 0;
         this.pixel3pos = 1;
      } else if (cfaPattern.equals("BGGR")) {
         this.pixel0pos = this.width + 1;
         this.pixel1pos = this.width;
         this.pixel2pos = 1;
         this.pixel3pos = 0;
      } else if (cfaPattern.equals("GRBG")) {
         this.pixel0pos = 1;
         this.pixel1pos = 0;
         this.pixel2pos = this.width + 1;
         this.pixel3pos = this.width;
      }

      // A pattern other than the four handled leaves the offsets at their previous values. After
      // the first pass, dataArray becomes a clone of resultArray, so each pass filters the output
      // of the one before.
      for(int i = 0; i < iterations; ++i) {
         if (i != 0) {
            this.dataArray = this.resultArray.clone();
         }

         MedianFilterWorker[] workers = new MedianFilterWorker[threadCount];

         for(int j = 0; j < threadCount; ++j) {
            workers[j] = new MedianFilterWorker(this, bounds[j][0], bounds[j][1]);
            AstroPixelProcessor.executorA.submit(workers[j]);
         }

         // All slices must finish before the next pass or the write-back; interrupted or cancelled
         // workers are passed over, and only execution failures show a dialog.
         for(int j = 0; j < threadCount; ++j) {
            try {
               workers[j].get();
               workers[j] = null;
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
               WorkerErrorDialog.showWorkerError(e, new String("BlurCFABufferedImageWorker"));
            } catch (CancellationException e) {
            }
         }
      }

      this.dataArray = null;
      // The filtered samples go back into band 0 of the same image, which is also the returned
      // object.
      image.getRaster().setSamples(0, 0, this.width, this.height, 0, this.resultArray);
      this.resultArray = null;
      return image;
   }

   public BufferedImage blurImage(BufferedImage image, int iterations) {
      int threadCount = AstroPixelProcessor.threadCount;
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.pixelCount = this.width * this.height;
      int numBands = image.getRaster().getNumBands();
      // Here the margin is one row: with height 100 and 4 threads, 98 / 4 + 1 = 25 becomes 26,
      // giving 1-27, 27-53, 53-79 and 79-99 after clamping to height - 1.
      int yThreadSliceSize = (this.height - 2) / threadCount + 1;
      if ((yThreadSliceSize & 1) != 0) {
         ++yThreadSliceSize;
      }

      int[][] bounds = new int[threadCount][2];

      for(int i = 0; i < threadCount; ++i) {
         bounds[i][0] = 1 + i * yThreadSliceSize;
         bounds[i][1] = 1 + i * yThreadSliceSize + yThreadSliceSize;
         if (bounds[i][1] > this.height - 1) {
            bounds[i][1] = this.height - 1;
         }
      }

      // One dataArray buffer is refilled for each band, and resultArray is copied again per band,
      // so passes never carry over between bands.
      this.dataArray = new double[this.pixelCount];

      for(int bandIndex = 0; bandIndex < numBands; ++bandIndex) {
         image.getRaster().getSamples(0, 0, this.width, this.height, bandIndex, this.dataArray);
         this.resultArray = MatrixOperations.copy(this.dataArray);

         for(int iterationIndex = 0; iterationIndex < iterations; ++iterationIndex) {
            if (iterationIndex != 0) {
               this.dataArray = this.resultArray.clone();
            }

            RowMedianWorker[] workers = new RowMedianWorker[threadCount];

            for(int threadIndex = 0; threadIndex < threadCount; ++threadIndex) {
               workers[threadIndex] = new RowMedianWorker(this, bounds[threadIndex][0], bounds[threadIndex][1]);
               AstroPixelProcessor.executorA.submit(workers[threadIndex]);
            }

            for(int threadIndex = 0; threadIndex < threadCount; ++threadIndex) {
               try {
                  workers[threadIndex].get();
                  workers[threadIndex] = null;
               } catch (InterruptedException e) {
               } catch (ExecutionException e) {
                  WorkerErrorDialog.showWorkerError(e, new String("BlurBufferedImageWorker"));
               } catch (CancellationException e) {
               }
            }
         }

         // Each band is written back as soon as its passes finish.
         image.getRaster().setSamples(0, 0, this.width, this.height, bandIndex, this.resultArray);
      }

      this.dataArray = null;
      this.resultArray = null;
      return image;
   }
}
