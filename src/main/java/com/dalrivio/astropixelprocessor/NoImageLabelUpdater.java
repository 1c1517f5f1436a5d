package com.dalrivio.astropixelprocessor;

/* Use thread safe method to reset the no image label and repaint the viewer container */
class NoImageLabelUpdater implements Runnable {
	/**
	 * The owner is stored but not read in run.
	 */
	final ClearMemoryListener owner;
	NoImageLabelUpdater(ClearMemoryListener owner) {
		this.owner = owner;
	}
	public void run() {
		// Restores the placeholder colour and text, then revalidates and repaints the container so
		// the label shows.
		AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noImageColor);
		AstroPixelProcessor.statusLabel.setText("no image in image viewer");
		AstroPixelProcessor.imageViewPanel.revalidate(); //refresh interface to set label 
		AstroPixelProcessor.imageViewPanel.repaint();
	}
}
