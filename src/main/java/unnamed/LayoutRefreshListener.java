/*
 * Turns an action event into a layout rebuild by posting a LayoutRebuilder for this panel with
 * invokeLater, so the rebuild runs after the current event is handled.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class LayoutRefreshListener implements ActionListener
{
    final SelectiveColorPanel panel;

    LayoutRefreshListener(SelectiveColorPanel panel)
    {	    	
        this.panel = panel;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        SwingUtilities.invokeLater(new LayoutRebuilder(this));
    }
}
