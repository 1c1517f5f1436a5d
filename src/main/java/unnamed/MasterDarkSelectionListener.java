/*
 * Shows the choice box's current entry in the matcher's summary area. The heading depends on the
 * master type given at construction: MasterDark for labels[0] and MasterDarkFlat for labels[1].
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MasterDarkSelectionListener
implements ActionListener
{ final String masterType;
  final MasterCalibrationFrameMatcher outer;

MasterDarkSelectionListener
(final MasterCalibrationFrameMatcher outer,
 String masterType) 
{ this.outer = outer;
  this.masterType = masterType;
}
  
/**
 * masterType is compared by value, and a type equal to neither label leaves the summary area
 * unchanged; a null masterType would throw at this call.
 */
public void actionPerformed(ActionEvent event)
{ if (masterType.equals
       (AstroPixelProcessor.labels[0]))
  { outer.summaryArea.setText
    ("Selected MasterDark: "+System.lineSeparator()+System.lineSeparator()+
     (String)(outer.choiceBox.
     getItemAt(outer.choiceBox.
                    getSelectedIndex()))); }
  else
  if (masterType.equals
     (AstroPixelProcessor.labels[1]))
  { outer.summaryArea.setText
    ("Selected MasterDarkFlat: "+System.lineSeparator()+System.lineSeparator()+
     (String)(outer.choiceBox.
     getItemAt(outer.choiceBox.getSelectedIndex()))); }}}
