/*
 * Mirrors the JPEG quality slider into the owner: each change writes the value as "NN %" into
 * jpegQualityValueField and stores it in jpegQuality, which getJpegQuality returns.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class QualitySliderListener2 implements ChangeListener {
	
	final FrameSaveOptions owner;
	
	QualitySliderListener2(FrameSaveOptions owner) {
		
		this.owner = owner;
	}
	
	public void stateChanged(ChangeEvent changeEvent) {
		
		JSlider source = (JSlider)changeEvent.getSource();
		
		// The two tests cover both states, so updates happen during a drag as well as on release.
		if (!(source.getValueIsAdjusting())|(source.getValueIsAdjusting())) {
			int qualityValue = source.getValue();
			owner.jpegQualityValueField.setText(AstroPixelProcessor.integerFormat.format(qualityValue) + " %");
			owner.jpegQuality = qualityValue;
		}
	}
}
