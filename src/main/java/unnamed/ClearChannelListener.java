/*
 * Handles clicks on the filter-tag box. Only when the click leaves the box ticked does it queue a
 * ClearChannelRunnable, which drops the manual channel choices.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ClearChannelListener implements ActionListener {
	final OpenImageTask owner;
	
	ClearChannelListener(OpenImageTask theOwner){
		owner = theOwner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if(owner.filterTagBox.isSelected()){
		SwingUtilities.invokeLater(new ClearChannelRunnable(ClearChannelListener.this));
		}
	}
	
}
