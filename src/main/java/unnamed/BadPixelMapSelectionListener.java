/*
 * Puts the entry currently chosen in the matcher's choice box into its summary area, under a bad
 * pixel map heading, each time the box fires an action event.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BadPixelMapSelectionListener
implements ActionListener
{ final MasterCalibrationFrameMatcher outer;

BadPixelMapSelectionListener
(final MasterCalibrationFrameMatcher outer)
{ this.outer = outer; }
  
public void actionPerformed(ActionEvent event)
{ outer.summaryArea.setText
  ("Selected Bad Pixel Map: "+System.lineSeparator()+System.lineSeparator()+
   (String)(outer.choiceBox.
   getItemAt(outer.choiceBox.getSelectedIndex()))); }}
