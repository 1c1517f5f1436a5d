package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * CLASS: PreviewActionListener
 *
 * CONSTRUCTOR
 * PreviewActionListener: responds to the preview filter controls
 *
 * METHODS
 * actionPerformed: invokeLater to run the filter command task
 */
public class PreviewActionListener implements ActionListener {

    public PreviewActionListener() {
    }


    public void actionPerformed(ActionEvent e) {
        // The command is run later on the event thread from the queued task.
        SwingUtilities.invokeLater(new PreviewFilterCommandTask(this, e));
    }
}
