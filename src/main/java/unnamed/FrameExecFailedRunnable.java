/*
 * Shows a load-failure message for the loader's file as the only content of the image view panel,
 * in the error color. It also stores that text in PreviewFilterWorker.imageName and sets the
 * integration progress bar to 100. LinearImageLoader2.done queues it when get() throws an
 * ExecutionException.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class FrameExecFailedRunnable implements Runnable {
   final LinearImageLoader2 imageLoader;

   FrameExecFailedRunnable(LinearImageLoader2 idImageLoader) {
      imageLoader = idImageLoader;
   }

   @Override
   public void run() {
	   	String temp = imageLoader.file.getAbsolutePath().toString();
		int maxLength = 51;
		// Long paths keep only their last 51 characters behind "..", so a 60-character path
		// becomes a 53-character label.
		if (temp.length() > maxLength) {
			temp = ".." + temp.substring(temp.length() - maxLength, temp.length());
		}
		PreviewFilterWorker.imageName = new String ("failed to load frame: " + temp);
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
	   	AstroPixelProcessor.statusLabel.setText(PreviewFilterWorker.imageName);
	   	AstroPixelProcessor.imageViewPanel.removeAll();
	   	AstroPixelProcessor.imageViewPanel.add(AstroPixelProcessor.statusLabel);
	   	AstroPixelProcessor.imageViewPanel.revalidate(); 
		AstroPixelProcessor.imageViewPanel.repaint();
		IntegrationController.progressBar.setValue(100);
   }
}
