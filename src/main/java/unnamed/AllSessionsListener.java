/*
 * Queues an AllSessionsRunnable on the event thread whenever the all-sessions box is clicked,
 * ticked or not, so the other session choices get cleared.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class AllSessionsListener implements ActionListener {
	final OpenImageTask owner;
	
	AllSessionsListener(OpenImageTask theOwner){
		owner = theOwner;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		SwingUtilities.invokeLater(new AllSessionsRunnable(AllSessionsListener.this));
	}

}
