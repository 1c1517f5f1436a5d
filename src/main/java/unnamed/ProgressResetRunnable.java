package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Queued by LinearImageLoader2.done on cancellation; it sets the progress bar to 100, the same
 * value as on success.
 */
class ProgressResetRunnable implements Runnable {
   final LinearImageLoader2 imageLoader;

   ProgressResetRunnable(LinearImageLoader2 idImageLoader) {
      imageLoader = idImageLoader;
   }

   @Override
   public void run() {
	   IntegrationController.progressBar.setValue(100);
   }
}
