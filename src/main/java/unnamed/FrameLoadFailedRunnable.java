/*
 * Shows a load-failure message for the loader's file as the only content of the image view panel,
 * in the error color. It stores the same text in PreviewFilterWorker.imageName and sets the
 * progress bar to 100. LinearImageLoader2.done queues it when get() throws an
 * InterruptedException.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class FrameLoadFailedRunnable implements Runnable {
   final LinearImageLoader2 imageLoader;

   FrameLoadFailedRunnable(LinearImageLoader2 idImageLoader) {
      imageLoader = idImageLoader;
   }

   @Override
   public void run() {
	   	String temp = imageLoader.file.getAbsolutePath().toString();
		int maxLength = 51;
		// Only the last 51 characters of a long path are kept, prefixed with "..". For example, a
		// 70-character path shows as 53 characters.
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
