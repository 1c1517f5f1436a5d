/*
 * Sets the status label to the no-image message and colour, then revalidates and repaints the
 * OpenGL viewer frame so the change shows.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoImageLabelTask implements Runnable{
    @Override
    public void run(){
        AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.noImageColor);
        AstroPixelProcessor.statusLabel.setText("no image in image viewer");
        AstroPixelProcessor.openGlViewerFrame.revalidate();
        AstroPixelProcessor.openGlViewerFrame.repaint();
    }
}
