package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class NoImageLabelTask implements Runnable{
    @Override
    public void run(){
        AstroPixelProcessor.noImageLabel.setForeground(AstroPixelProcessor.labelColor);
        AstroPixelProcessor.noImageLabel.setText("no image in image viewer");
        AstroPixelProcessor.viewerPanel.revalidate();
        AstroPixelProcessor.viewerPanel.repaint();
    }
}
