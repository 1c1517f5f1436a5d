package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fits one star of the owner's star list: cuts a box of background subtracted luminance around the
 * star, finds its flux-squared weighted centroid and fits a 2D gaussian around that centroid. The
 * result is the fitter's Object[]{double[6][1] state, Double RMS, Integer iterations, samples}
 * with the location (state 1 and 2) as offset from the star's listed position, or null when the
 * star is empty, smaller than the owner's minimum star area, or no fit converged.
 */
class RowFitTask extends SwingWorker {

     final GaussianStarFitter owner;
     private int row;

     RowFitTask(GaussianStarFitter owner, int row) {
          super();
          this.owner = owner;
          this.row = row;
     }

     protected Object[] fitStar() {

          // Columns used here: 1 and 2 position, 6 background, 16 and 17 FWHM, 29 profile pixel
          // count.
          double[] star = owner.data[row];
          // Rejected stars are rows with 0 in column 0.
          if ( star[0] == 0 ) return null;
          // Column 29 holds the number of profile pixels above the entry threshold.
          if ( star[29] < owner.sampleStep ) return null;

          // The owner gets the image width and height as its 3rd and 4th constructor arguments.
          int width = owner.kernelSize;
          int height = owner.halfBoxSize;
          int cX = (int) star[1];
          int cY = (int) star[2];

          // Box half size: 1.5 times the larger profile FWHM, at least 3 and at most the 24 pixels
          // the profile sampler looks at; it is shrunk to stay inside the image.
          double fwhm = Math.max( star[16], star[17] );
          // FWHM 3.2 gives 4.8, rounded up to half 5, which is an 11x11 box.
          int half = (int) Math.ceil( 1.5 * fwhm );
          if ( half < 3 ) half = 3;
          if ( half > 24 ) half = 24;
          // Each clamp keeps the box inside the image: cX 5 limits half to 5, so the box starts at
          // column 0. At width 100, cX 97 limits half to 2.
          if ( half > cX ) half = cX;
          if ( half > cY ) half = cY;
          if ( half > width - 1 - cX ) half = width - 1 - cX;
          if ( half > height - 1 - cY ) half = height - 1 - cY;
          // half 1 would give a 3x3 box; such stars are skipped.
          if ( half < 2 ) return null;
          int boxSize = 2 * half + 1;

          double background = star[6];
          double[][] box = new double[boxSize][boxSize];
          for ( int y = 0; y < boxSize; y++ ) {
               // Row-major index into owner.weights: row * width + column. The clamps above keep
               // it inside the image.
               int offset = ( cY - half + y ) * width + ( cX - half );
               for ( int x = 0; x < boxSize; x++ ) {
                    box[y][x] = owner.weights[offset + x] - background;
               }
          }
          // Cancel is checked between stages, so a cancelled task does not start the next one.
          if ( isCancelled() ) return null;

          // Centroid offset from the box centre; computeCentroid writes y to [1] and x to [2] and
          // smooths the array it gets, so it works on a copy.
          double[][] centroid = GaussianStarFitter.computeCentroid( MatrixOperations.copy( box ), new double[3][1],
                    half, boxSize, owner.smoothFlag, GaussianStarFitter.kernel,
                    GaussianStarFitter.kernelRows, GaussianStarFitter.kernelRows / 2 );
          double centroidX = centroid[2][0];
          double centroidY = centroid[1][0];
          // A NaN centroid falls back to the box centre, an offset of 0.
          if ( Double.isNaN( centroidX ) || Double.isNaN( centroidY ) ) {
               centroidX = 0;
               centroidY = 0;
          }

          // Sample rows {x, y, value} with x and y relative to the centroid, so the fits start
          // there.
          double[][] samples = new double[boxSize * boxSize][3];
          int n = 0;
          for ( int y = 0; y < boxSize; y++ ) {
               for ( int x = 0; x < boxSize; x++ ) {
                    // Column half maps to 0 before the shift. With half 3 and a centroid x of 0.4,
                    // sample x runs from -3.4 to 2.6.
                    samples[n][0] = ( x - half ) - centroidX;
                    samples[n][1] = ( y - half ) - centroidY;
                    samples[n][2] = box[y][x];
                    n++;
               }
          }
          // Released early; samples holds the values from here on.
          box = null;
          if ( isCancelled() ) return null;

          // Full rotated gaussian first; when it does not converge, the axis-aligned one, then the
          // circular one.
          Object[] result = GaussianStarFitter.fitFullGaussian( samples, star );
          if ( result == null ) {
               if ( isCancelled() ) return null;
               result = GaussianStarFitter.fitEllipticalGaussian( samples, star );
          }
          if ( result == null ) {
               if ( isCancelled() ) return null;
               result = GaussianStarFitter.fitCircularGaussian( samples, star );
          }
          if ( result == null ) return null;

          // Back to offsets from the star's listed position.
          double[][] state = (double[][]) result[0];
          // The fit's location is relative to the centroid. Adding the centroid offset makes it
          // relative to the box centre (cX, cY).
          state[1][0] = state[1][0] + centroidX;
          state[2][0] = state[2][0] + centroidY;
          return result;
     }

     @Override
     protected Object doInBackground() {
          return fitStar();
     }

     @Override
     public void done() {
          // Cancellation and interruption end quietly; only an exception thrown by fitStar is
          // shown.
          try {
               get();
          } catch (InterruptedException ignore) {
          } catch (ExecutionException e) {
               WorkerErrorDialog.showWorkerError( e, new String( "RowFitTask" ) );
          } catch (CancellationException ignore) {
          }
     }
}
