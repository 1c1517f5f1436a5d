/*
 * Sets the integration progress bar to 100 when LinearImageLoader2.done queues it after get()
 * returns normally.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class ProgressCompleteRunnable implements Runnable {
   final LinearImageLoader2 imageLoader;

   ProgressCompleteRunnable(LinearImageLoader2 idImageLoader) {
      imageLoader = idImageLoader;
   }

   @Override
   public void run() {
	   IntegrationController.progressBar.setValue(100);
   }
}
