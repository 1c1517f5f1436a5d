/*
 * Follows the JPEG quality slider, rewriting the panel's quality label and storing the slider
 * value in the panel's jpegQuality field on every change event.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class QualitySliderListener implements ChangeListener {

    final BatchSaveController owner;
    
    final SaveOptionsPanel panel;
    
    QualitySliderListener(SaveOptionsPanel panel, BatchSaveController owner) {
        super();
        this.panel = panel;
        this.owner = owner;
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        
        JSlider quality = (JSlider)e.getSource();
        int q;
        
        // The test is true whether or not the slider is still being dragged, so the label tracks
        // every intermediate value, for example each step from 75% to 80%.
        if (!quality.getValueIsAdjusting() | quality.getValueIsAdjusting()) {
            q = quality.getValue();
            panel.qualityLabel.setText("JPEG quality: " 
                + AstroPixelProcessor.integerFormat.format(q) + "%");
            panel.jpegQuality = q;
        }
    }
}
