/*
 * Handles a file type choice in the save options panel. It records the choice in panel.fileType,
 * rebuilds the bit depth choices that format accepts, and sets which of the quality slider, ICC
 * profile box and DPI box are enabled. An optional control is enabled only when the format allows
 * it and the panel's matching Locked flag is true. A type other than the four handled strings
 * changes only fileType.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FormatListener implements ActionListener {

	final FrameSaveOptions panel;

	FormatListener(FrameSaveOptions panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent event) {

		// The cast means the box must hold strings.
		String str = (String) panel.fileTypeBox.getItemAt(panel.fileTypeBox.getSelectedIndex());
		panel.fileType = str;
		// FITS is the only format that offers 32-bit integers, and it disables quality, ICC
		// profile and DPI whatever the lock flags are.
		if (str.equals("FITS")) {
			// The list is rebuilt only when conversion is on or the setting differs from exactly
			// "no Bitdepth Conversion". Otherwise the items already in the box are left as they
			// are.
			if (panel.convertBitDepth || !panel.bitDepthSetting.equals("no Bitdepth Conversion")) {
				panel.bitDepthBox.removeAllItems();
				panel.bitDepthBox.addItem("8 bits integers");
				panel.bitDepthBox.addItem("16 bits integers");
				panel.bitDepthBox.addItem("32 bits integers");
				panel.bitDepthBox.addItem("32 bits floats");
			}
			panel.qualitySlider.setEnabled(false);
			panel.iccProfileBox.setEnabled(false);
			panel.dpiBox.setEnabled(false);
		} else if (str.equals("TIFF")) {
			if (panel.convertBitDepth || !panel.bitDepthSetting.equals("no Bitdepth Conversion")) {
				panel.bitDepthBox.removeAllItems();
				panel.bitDepthBox.addItem("8 bits integers");
				panel.bitDepthBox.addItem("16 bits integers");
				panel.bitDepthBox.addItem("32 bits floats");
			}
			panel.qualitySlider.setEnabled(false);
			// TIFF can use an ICC profile and DPI when they are locked, but never the quality
			// slider.
			if (panel.iccProfileLocked) {
				panel.iccProfileBox.setEnabled(true);
			} else
				panel.iccProfileBox.setEnabled(false);
			if (panel.dpiLocked) {
				panel.dpiBox.setEnabled(true);
			} else
				panel.dpiBox.setEnabled(false);
		} else if (str.equals("JPEG")) {
			if (panel.convertBitDepth || !panel.bitDepthSetting.equals("no Bitdepth Conversion")) {
				panel.bitDepthBox.removeAllItems();
				panel.bitDepthBox.addItem("8 bits integers");
			}
			// JPEG is the only format that can enable the quality slider, and it offers only 8-bit
			// output.
			if (panel.qualityLocked) {
				panel.qualitySlider.setEnabled(true);
			} else
				panel.qualitySlider.setEnabled(false);
			if (panel.iccProfileLocked) {
				panel.iccProfileBox.setEnabled(true);
			} else
				panel.iccProfileBox.setEnabled(false);
			if (panel.dpiLocked) {
				panel.dpiBox.setEnabled(true);
			} else
				panel.dpiBox.setEnabled(false);
		} else if (str.equals("PNG")) {
			// PNG offers 8 or 16 bits and, like TIFF, never uses the quality slider.
			if (panel.convertBitDepth || !panel.bitDepthSetting.equals("no Bitdepth Conversion")) {
				panel.bitDepthBox.removeAllItems();
				panel.bitDepthBox.addItem("8 bits integers");
				panel.bitDepthBox.addItem("16 bits integers");
			}
			panel.qualitySlider.setEnabled(false);
			if (panel.iccProfileLocked) {
				panel.iccProfileBox.setEnabled(true);
			} else
				panel.iccProfileBox.setEnabled(false);
			if (panel.dpiLocked) {
				panel.dpiBox.setEnabled(true);
			} else
				panel.dpiBox.setEnabled(false);
		}
		str = null;
	}

}
