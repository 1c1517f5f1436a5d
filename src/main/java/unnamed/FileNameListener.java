/*
 * Keeps the owner's fileName equal to the text of fileNameField after every insert, removal or
 * attribute change, so FrameSaveOptions.getFileName sees what was typed without reading the field.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FileNameListener implements DocumentListener {
	
	final FrameSaveOptions owner;
	
	FileNameListener(FrameSaveOptions owner) {
		
		this.owner = owner;
	}
	
	public void  insertUpdate(DocumentEvent documentEvent) {
		owner.fileName = owner.fileNameField.getText();
	}
	
	public void removeUpdate(DocumentEvent documentEvent) {
		owner.fileName = owner.fileNameField.getText();
	}
	
	public void changedUpdate(DocumentEvent documentEvent) {
		owner.fileName = owner.fileNameField.getText();
	}
}
