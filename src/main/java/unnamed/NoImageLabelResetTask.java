package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoImageLabelResetTask implements Runnable{
    @Override
    public void run(){
        AstroPixelProcessor.noImageLabel.setForeground(AstroPixelProcessor.noImageColor);
        AstroPixelProcessor.noImageLabel.setText("no image in image viewer");
        AstroPixelProcessor.openGlViewerFrame.revalidate();
        AstroPixelProcessor.openGlViewerFrame.repaint();
    }
}
