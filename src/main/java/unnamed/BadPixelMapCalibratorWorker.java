/*
 * Corrects bad pixels for one band of rows of a shared calibration image held by the host
 * CalibrationWorker2. It reads the pixel codes in samplesBuffer and the values in channelBuffer,
 * and writes the corrections back into channelBuffer and, when present, monoSamples. For each bad
 * pixel it lays a clamped kernel grid around it and takes the nearest usable sample on each side
 * of the centre row and centre column. It weights those samples with the host kernel and stores
 * their weighted mean. The step between grid positions is 1 when the map has as many bands as the
 * light frame, and 2 for a single-band map.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BadPixelMapCalibratorWorker extends SwingWorker {
   /**
    * Rows are processed over the half-open range [startRow, endRow).
    */
   private int startRow;
   private int endRow;
   /**
    * Supplies every buffer, the image size, the kernel table and its size, half width and scale,
    * and the band counts the method branches on.
    */
   final CalibrationWorker2 host;
   
   BadPixelMapCalibratorWorker(CalibrationWorker2 host, int startRow, int endRow) {
      super();
      this.host = host;
      this.startRow = startRow;
      this.endRow = endRow;
      // Clamps endRow so that no row past calibHeight is indexed; when startRow is at or beyond
      // the clamped end, the row loops do not run.
      if (this.endRow > host.calibHeight) {
         this.endRow = host.calibHeight;
      }

   }

   /** Replaces each bad pixel (255 or 0 in the sample map) by a kernel-weighted average of the nearest good pixels in its row and column. */
   protected Void calibrate() {
      // A worker cancelled before it starts returns at once without reporting progress.
      if (this.isCancelled()) {
         return null;
      } else {
         this.setProgress(1);
         // offsets[k][0] holds the column and offsets[k][1] the row of kernel position k, with the
         // bad pixel at position kernelHalfWidth. Both scratch arrays are reused for every bad
         // pixel in the range.
         int[][] offsets = new int[this.host.kernelSize][2];
         double[][] neighborhood = new double[this.host.kernelSize][this.host.kernelSize];
         double totalValue = 0.0D;
         double totalWeight = 0.0D;
         // When the band counts differ and the map is not single-band, neither branch runs and the
         // method only reports 100 at the end.
         if (this.host.badPixelBands == this.host.lightBands) {
            for(int row = this.startRow; row < this.endRow; ++row) {
               int rowStart = this.host.calibWidth * row;

               for(int col = 0; col < this.host.calibWidth; ++col) {
                  int index = col + rowStart;
                  // Code 255 or 0 marks a bad pixel and 127 a good one. Pixels with any other code
                  // are neither corrected nor used as sources.
                  if (this.host.samplesBuffer[index] == 255 | this.host.samplesBuffer[index] == 0) {
                     int centerX = col;
                     int centerY = row;
                     offsets[this.host.kernelHalfWidth][0] = centerX;

                     int j;
                     int k;
                     // Positions left of the centre are one column apart and clamped at 0. For
                     // kernelHalfWidth 2 and col 1 this gives columns 0, 0, 1, 2, 3; the right
                     // side and the rows are clamped at the far edge in the same way.
                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        offsets[k][0] = offsets[k + 1][0] - 1;
                        if (offsets[k][0] < 0) {
                           offsets[k][0] = 0;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        offsets[k][0] = offsets[k - 1][0] + 1;
                        if (offsets[k][0] > this.host.calibWidth - 1) {
                           offsets[k][0] = this.host.calibWidth - 1;
                        }
                     }

                     offsets[this.host.kernelHalfWidth][1] = centerY;

                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        offsets[k][1] = offsets[k + 1][1] - 1;
                        if (offsets[k][1] < 0) {
                           offsets[k][1] = 0;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        offsets[k][1] = offsets[k - 1][1] + 1;
                        if (offsets[k][1] > this.host.calibHeight - 1) {
                           offsets[k][1] = this.host.calibHeight - 1;
                        }
                     }

                     double offsetX = 0.0D;
                     double offsetY = 0.0D;
                     double valueSum = 0.0D;
                     double weightSum = 0.0D;

                     // Fills the grid with 0 for the centre and for every sample that is not coded
                     // 127. A clamped position can land on the centre again, which the sampleIndex
                     // == index test also zeroes. samplesBuffer is never updated after a
                     // correction, so a corrected pixel never feeds a later one.
                     for(k = 0; k < neighborhood.length; ++k) {
                        for(j = 0; j < neighborhood[0].length; ++j) {
                           int sampleIndex = offsets[j][0] + offsets[k][1] * this.host.calibWidth;
                           if (sampleIndex == index) {
                              neighborhood[k][j] = 0.0D;
                           } else if (this.host.samplesBuffer[sampleIndex] == 127) {
                              neighborhood[k][j] = this.host.channelBuffer[sampleIndex];
                           } else {
                              neighborhood[k][j] = 0.0D;
                           }
                        }
                     }

                     // offsetX and offsetY stay 0, so the row weight is
                     // kernel[(int)(kernelHalfWidth * kernelScale)].
                     double rowWeight = this.host.kernel[(int)(((double)this.host.kernelHalfWidth - offsetY) * this.host.kernelScale)];
                     double weight;

                     // Walks outward from the centre and keeps only the first non-zero value on
                     // the left; a good sample whose value is exactly 0.0 is passed over like an
                     // excluded one. The next three loops do the same to the right, above and
                     // below, so at most four samples contribute.
                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        if (neighborhood[this.host.kernelHalfWidth][k] != 0.0D) {
                           weight = this.host.kernel[(int)(((double)k - offsetX) * this.host.kernelScale)] * rowWeight;
                           weightSum += weight;
                           valueSum += neighborhood[this.host.kernelHalfWidth][k] * weight;
                           break;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        if (neighborhood[this.host.kernelHalfWidth][k] != 0.0D) {
                           weight = this.host.kernel[(int)(((double)k - offsetX) * this.host.kernelScale)] * rowWeight;
                           weightSum += weight;
                           valueSum += neighborhood[this.host.kernelHalfWidth][k] * weight;
                           break;
                        }
                     }

                     double columnWeight = this.host.kernel[(int)(((double)this.host.kernelHalfWidth - offsetX) * this.host.kernelScale)];

                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        if (neighborhood[k][this.host.kernelHalfWidth] != 0.0D) {
                           weight = columnWeight * this.host.kernel[(int)(((double)k - offsetY) * this.host.kernelScale)];
                           weightSum += weight;
                           valueSum += neighborhood[k][this.host.kernelHalfWidth] * weight;
                           break;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        if (neighborhood[k][this.host.kernelHalfWidth] != 0.0D) {
                           weight = columnWeight * this.host.kernel[(int)(((double)k - offsetY) * this.host.kernelScale)];
                           weightSum += weight;
                           valueSum += neighborhood[k][this.host.kernelHalfWidth] * weight;
                           break;
                        }
                     }

                     double corrected;
                     // Takes the weighted mean of the contributors. For example, a left value of
                     // 100 with weight 0.5 and a right value of 200 with weight 0.25 give (50 +
                     // 50) / 0.75 = 133.33. A pixel with no contributor is set to 0.
                     if (weightSum != 0.0D) {
                        corrected = valueSum / weightSum;
                     } else {
                        corrected = 0.0D;
                     }

                     // Writes in place into the host buffers that other code shares, keeping
                     // monoSamples equal to channelBuffer for every corrected pixel.
                     this.host.channelBuffer[index] = corrected;
                     if (this.host.monoSamples != null) {
                        this.host.monoSamples[index] = corrected;
                     }
                  }
               }

               // Cancellation is checked once per row, after the whole row is done.
               if (this.isCancelled()) {
                  return null;
               }

               // Progress runs from 1 toward 99 across the range; for rows 0 to 100, row 50
               // reports 1 + 98 * 0.5 = 50.
               this.setProgress((int)(1.0D + 98.0D * (((double)row - (double)this.startRow) / ((double)this.endRow - (double)this.startRow))));
            }
         } else if (this.host.badPixelBands == 1) {
            // single-band (mosaiced) data: neighbours of the same colour are two pixels apart
            for(int row = this.startRow; row < this.endRow; ++row) {
               int rowStart = this.host.calibWidth * row;

               for(int col = 0; col < this.host.calibWidth; ++col) {
                  int index = col + rowStart;
                  if (this.host.samplesBuffer[index] == 255 | this.host.samplesBuffer[index] == 0) {
                     int centerX = col;
                     int centerY = row;
                     offsets[this.host.kernelHalfWidth][0] = centerX;

                     int j;
                     int k;
                     // Uses the same walk with a step of two. For kernelHalfWidth 2 and col 1, the
                     // columns before clamping are -3, -1, 1, 3, 5, so positions 0 and 1 both
                     // become column 0.
                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        offsets[k][0] = offsets[k + 1][0] - 2;
                        if (offsets[k][0] < 0) {
                           offsets[k][0] = 0;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        offsets[k][0] = offsets[k - 1][0] + 2;
                        if (offsets[k][0] > this.host.calibWidth - 1) {
                           offsets[k][0] = this.host.calibWidth - 1;
                        }
                     }

                     offsets[this.host.kernelHalfWidth][1] = centerY;

                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        offsets[k][1] = offsets[k + 1][1] - 2;
                        if (offsets[k][1] < 0) {
                           offsets[k][1] = 0;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        offsets[k][1] = offsets[k - 1][1] + 2;
                        if (offsets[k][1] > this.host.calibHeight - 1) {
                           offsets[k][1] = this.host.calibHeight - 1;
                        }
                     }

                     double offsetX = 0.0D;
                     double offsetY = 0.0D;
                     double valueSum = 0.0D;
                     double weightSum = 0.0D;

                     // From here the steps match the same-band branch: nearest non-zero sample on
                     // each side of the centre row and column, weighted by the kernel and
                     // averaged.
                     for(k = 0; k < neighborhood.length; ++k) {
                        for(j = 0; j < neighborhood[0].length; ++j) {
                           int sampleIndex = offsets[j][0] + offsets[k][1] * this.host.calibWidth;
                           if (sampleIndex == index) {
                              neighborhood[k][j] = 0.0D;
                           } else if (this.host.samplesBuffer[sampleIndex] == 127) {
                              neighborhood[k][j] = this.host.channelBuffer[sampleIndex];
                           } else {
                              neighborhood[k][j] = 0.0D;
                           }
                        }
                     }

                     double rowWeight = this.host.kernel[(int)(((double)this.host.kernelHalfWidth - offsetY) * this.host.kernelScale)];
                     double weight;

                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        if (neighborhood[this.host.kernelHalfWidth][k] != 0.0D) {
                           weight = this.host.kernel[(int)(((double)k - offsetX) * this.host.kernelScale)] * rowWeight;
                           weightSum += weight;
                           valueSum += neighborhood[this.host.kernelHalfWidth][k] * weight;
                           break;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        if (neighborhood[this.host.kernelHalfWidth][k] != 0.0D) {
                           weight = this.host.kernel[(int)(((double)k - offsetX) * this.host.kernelScale)] * rowWeight;
                           weightSum += weight;
                           valueSum += neighborhood[this.host.kernelHalfWidth][k] * weight;
                           break;
                        }
                     }

                     double columnWeight = this.host.kernel[(int)(((double)this.host.kernelHalfWidth - offsetX) * this.host.kernelScale)];

                     for(k = this.host.kernelHalfWidth - 1; k >= 0; --k) {
                        if (neighborhood[k][this.host.kernelHalfWidth] != 0.0D) {
                           weight = columnWeight * this.host.kernel[(int)(((double)k - offsetY) * this.host.kernelScale)];
                           weightSum += weight;
                           valueSum += neighborhood[k][this.host.kernelHalfWidth] * weight;
                           break;
                        }
                     }

                     for(k = this.host.kernelHalfWidth + 1; k < this.host.kernelSize; ++k) {
                        if (neighborhood[k][this.host.kernelHalfWidth] != 0.0D) {
                           weight = columnWeight * this.host.kernel[(int)(((double)k - offsetY) * this.host.kernelScale)];
                           weightSum += weight;
                           valueSum += neighborhood[k][this.host.kernelHalfWidth] * weight;
                           break;
                        }
                     }

                     double corrected;
                     if (weightSum != 0.0D) {
                        corrected = valueSum / weightSum;
                     } else {
                        corrected = 0.0D;
                     }
                     this.host.channelBuffer[index] = corrected;
                     if (this.host.monoSamples != null) {
                        this.host.monoSamples[index] = corrected;
                     }
                  }
               }

               if (this.isCancelled()) {
                  return null;
               }

               this.setProgress((int)(1.0D + 98.0D * (((double)row - (double)this.startRow) / ((double)this.endRow - (double)this.startRow))));
            }
         }

         offsets = null;
         neighborhood = null;
         // Reports 100 even when neither branch ran.
         if (this.isCancelled()) {
            return null;
         } else {
            this.setProgress(100);
            return null;
         }
      }
   }

   @Override
   public void done() {
      try {
         this.get();
      } catch (InterruptedException e) {
      } catch (ExecutionException e) {
         WorkerErrorDialog.showWorkerError(e, new String("BadPixelMapCalibratorWorker"));
      } catch (CancellationException e) {
      }

   }

   @Override
   protected Object doInBackground() {
      return this.calibrate();
   }

}
