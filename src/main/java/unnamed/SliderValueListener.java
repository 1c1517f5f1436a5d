/*
 * Maps new values of the value property onto the owner's userCancelled flag: 0 clears it and 2
 * sets it.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SliderValueListener implements PropertyChangeListener {
	
	final RegistrationPanel owner;

	SliderValueListener(RegistrationPanel owner) {
		this.owner = owner;
	}
	
	public void propertyChange(PropertyChangeEvent e) {
		if (!e.getPropertyName().equals("value") ||
			e.getNewValue() == null) return;
		// The new value must be an Integer for this cast to succeed. Any value other than 0 or 2
		// leaves the flag unchanged.
		switch((int) e.getNewValue()) {
		case(0):
			owner.userCancelled = false;
			break;
		case(2):
			owner.userCancelled = true;
			break;
		default: return;
		}
	}
}
