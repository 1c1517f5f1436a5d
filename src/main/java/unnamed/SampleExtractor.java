/*
 * Copies pixel samples from a rectangular region, reading either from a BufferedImage raster
 * stored in element 1 of an Object array or from a flat row-major array with stride imageWidth.
 * Region bounds are inclusive at both ends, and output is filled row by row, left to right. The
 * region copies write into arrays the caller supplies. The border methods count first, then
 * allocate an exactly sized result. The band methods allocate arrays indexed relative to the
 * region's top-left corner.
 */
package unnamed;

import java.awt.image.BufferedImage;

// helpers that copy rectangular regions or the border around a region
// out of an image raster or a flat pixel array
public class SampleExtractor {
   // copy region data from the image held at index 1
   public static void readSamplesDouble(int xloc,
                                        int xhic,
                                        int yloc,
                                        int yhic,
                                        Object[] original,
                                        int band,
                                        double[] imageData) {
      // The output index runs row-major over the inclusive box; e.g. x 2..4 and y 5..6 writes 6
      // samples in the order (2,5),(3,5),(4,5),(2,6),(3,6),(4,6).
      int idx = 0;
      for (int ii = yloc; ii <= yhic; ii++) {
         for (int jj = xloc; jj <= xhic; jj++) {
            imageData[idx++] = ((BufferedImage)original[1]).getRaster().getSampleDouble(jj,
                                                                                        ii,
                                                                                        band);
         }
      }
   }

   /**
    * Same traversal as readSamplesDouble, but it reads float samples; imageData must hold at least
    * (xhic − xloc + 1)·(yhic − yloc + 1) entries.
    */
   public static void readSamplesFloat(int xloc,
                                       int xhic,
                                       int yloc,
                                       int yhic,
                                       Object[] origImage,
                                       int band,
                                       float[] imageData) {
      int idx = 0;
      for (int ii = yloc; ii <= yhic; ii++) {
         for (int jj = xloc; jj <= xhic; jj++) {
            imageData[idx++] = ((BufferedImage)origImage[1]).getRaster().getSampleFloat(
                  jj,
                  ii,
                  band);
         }
      }
   }

   /**
    * The destination must hold (x1star − x0star + 1)·(y1star − y0star + 1) values, and the source
    * box must lie inside the image or indexing fails.
    */
   public static void copyRegionDouble(int x0star,
                                       int x1star,
                                       int y0star,
                                       int y1star,
                                       int imageWidth,
                                       double[] image,
                                       double[] imageDatas) {
      int idx = 0;
      for (int y = y0star; y <= y1star; y++) {
         // Pixel (x, y) sits at x + y·imageWidth; with width 100, pixel (3, 2) is element 203.
         int ioff = imageWidth * y;
         for (int x = x0star; x <= x1star; x++) {
            imageDatas[idx++] = image[x + ioff];
         }
      }
   }

   /**
    * Float twin of copyRegionDouble, with the same row-major layout and inclusive bounds.
    */
   public static void copyRegionFloat(int x0star,
                                      int x1star,
                                      int y0star,
                                      int y1star,
                                      int imageWidth,
                                      float[] image,
                                      float[] imageDatas) {
      int idx = 0;
      for (int y = y0star; y <= y1star; y++) {
         int ioff = imageWidth * y;
         for (int x = x0star; x <= x1star; x++) {
            imageDatas[idx++] = image[x + ioff];
         }
      }
   }

   // samples of the border area, leaving out the inner star region
   public static double[] collectBorderSamples(int borderX0,
                                               int borderX1,
                                               int x0star,
                                               int x1star,
                                               int borderY0,
                                               int borderY1,
                                               int y0star,
                                               int y1star,
                                               Object[] image,
                                               int band) {
      // The first pass only counts outer-box pixels that lie outside the inner box, so the result
      // can be sized exactly; e.g. outer 0..4×0..4 (25) minus inner 1..3×1..3 (9) leaves 16.
      int cnt = 0;
      for (int y = borderY0; y <= borderY1; y++) {
         for (int x = borderX0; x <= borderX1; x++) {
            // The empty branch skips inner-box pixels. This test must match the one in the filling
            // pass, or idx would overrun the array or leave trailing zeros.
            if (y >= y0star && y <= y1star && x >= x0star && x <= x1star) {
            } else {
               cnt++;
            }
         }
      }
      // If the inner box covers the whole outer box, the array is empty; an inner box that only
      // partly overlaps excludes just the overlap.
      double[] imageDatas = new double[cnt];
      int idx = 0;
      for (int y = borderY0; y <= borderY1; y++) {
         for (int x = borderX0; x <= borderX1; x++) {
            if (y >= y0star && y <= y1star && x >= x0star && x <= x1star) {
            } else {
               imageDatas[idx++] = ((BufferedImage)image[1]).getRaster().getSampleDouble(
                     x,
                     y,
                     band);
            }
         }
      }
      return imageDatas;
   }

   /**
    * Same count-then-fill pattern as collectBorderSamples, but it reads from a flat row-major
    * array with stride imageWidth instead of a raster.
    */
   public static double[] copyBorderDouble(int borderX0,
                                           int borderX1,
                                           int x0star,
                                           int x1star,
                                           int borderY0,
                                           int borderY1,
                                           int y0star,
                                           int y1star,
                                           int imageWidth,
                                           double[] image) {
      int cnt = 0;
      for (int y = borderY0; y <= borderY1; y++) {
         for (int x = borderX0; x <= borderX1; x++) {
            if (y >= y0star && y <= y1star && x >= x0star && x <= x1star) {
            } else {
               cnt++;
            }
         }
      }
      double[] imageDatas = new double[cnt];
      int idx = 0;
      for (int y = borderY0; y <= borderY1; y++) {
         // The row offset is absolute in the source array, while the output is packed densely with
         // no gaps where the inner box was skipped.
         int ioff = imageWidth * y;
         for (int x = borderX0; x <= borderX1; x++) {
            if (y >= y0star && y <= y1star && x >= x0star && x <= x1star) {
            } else {
               imageDatas[idx++] = image[x + ioff];
            }
         }
      }
      return imageDatas;
   }

   /**
    * Float version of copyBorderDouble; samples keep row-major order, with the inner box left out.
    */
   public static float[] copyBorderFloat(int borderX0,
                                         int borderX1,
                                         int x0star,
                                         int x1star,
                                         int borderY0,
                                         int borderY1,
                                         int y0star,
                                         int y1star,
                                         int imageWidth,
                                         float[] image) {
      int cnt = 0;
      for (int y = borderY0; y <= borderY1; y++) {
         for (int x = borderX0; x <= borderX1; x++) {
            if (y >= y0star && y <= y1star && x >= x0star && x <= x1star) {
            } else {
               cnt++;
            }
         }
      }
      float[] imageDatas = new float[cnt];
      int idx = 0;
      for (int y = borderY0; y <= borderY1; y++) {
         int ioff = imageWidth * y;
         for (int x = borderX0; x <= borderX1; x++) {
            if (y >= y0star && y <= y1star && x >= x0star && x <= x1star) {
            } else {
               imageDatas[idx++] = image[x + ioff];
            }
         }
      }
      return imageDatas;
   }

   // copies each band of the region into its own array
   public static float[][] toBandArrays(int minX,
                                        int maxX,
                                        int minY,
                                        int maxY,
                                        BufferedImage image) {
      int numBands = image.getRaster().getNumBands();
      // Spans are inclusive, so minX 10 to maxX 14 gives xd = 5.
      int xd = maxX - minX + 1;
      int yd = maxY - minY + 1;
      int colorAlignmentCrop = xd * yd;
      int borderPixelsLength = colorAlignmentCrop;

      // One array of xd·yd samples per band, so the result is indexed [band][pixel].
      float[][] imageDatas = new float[numBands][borderPixelsLength];
      for (int band = 0; band < numBands; band++) {
         for (int y = minY; y <= maxY; y++) {
            // The index is relative to the region's corner, unlike copyRegion, which uses absolute
            // image coordinates; with minX 10, minY 20 and xd 5, pixel (12, 21) lands at 2 + 5 =
            // 7.
            int ioff = (y - minY) * xd;
            for (int x = minX; x <= maxX; x++) {
               imageDatas[band][(x - minX) + ioff] = image.getRaster().
                     getSampleFloat(
                           x,
                           y,
                           band);
            }
         }
      }
      return imageDatas;
   }

   // sums all bands of the region per pixel
   public static float[] sumBands(int minX,
                                  int maxX,
                                  int minY,
                                  int maxY,
                                  BufferedImage image) {
      int numBands = image.getRaster().getNumBands();
      int xd = maxX - minX + 1;
      int yd = maxY - minY + 1;
      int colorAlignmentCrop = xd * yd;
      int borderPixelsLength = colorAlignmentCrop;
      // New float arrays start at zero, so the += below accumulates every band into one value per
      // pixel; a three-band image gives the sum of its three samples, not their mean.
      float[] imageDatas = new float[borderPixelsLength];

      for (int band = 0; band < numBands; band++) {
         for (int y = minY; y <= maxY; y++) {
            // Uses the same region-relative layout as toBandArrays, so both results line up pixel
            // for pixel.
            int ioff = (y - minY) * xd;
            for (int x = minX; x <= maxX; x++) {
               imageDatas[(x - minX) + ioff] += image.getRaster().getSampleFloat(
                     x,
                     y,
                     band);
            }
         }
      }
      return imageDatas;
   }
}
