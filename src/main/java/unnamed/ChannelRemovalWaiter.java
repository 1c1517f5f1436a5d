package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Background worker that shows the removal panel on the event thread and blocks until ok or cancel
 * is pressed.
 */
class ChannelRemovalWaiter extends SwingWorker
{
    // the panel respective to this worker
    final ChannelRemovalPanel panel;

    // constructor method
    ChannelRemovalWaiter(ChannelRemovalPanel panel)
    {

        this.panel = panel;

    }

    // shows the dialog and waits until the user has made a choice
    protected Void awaitSelection()
    {

        // Reset before showing the dialog so that a value left from an earlier use does not end
        // the wait immediately.
        panel.finished = false;

        // display window (dialog must run (show) from within the event dispatch thread)
        SwingUtilities.invokeLater(new ShowDialogTask2(this));

        // wait for the remove prompt
        while (true)
        {

            // if this panel has been completed upon then exit out of the waiting loop
            if (panel.finished)
            {

                break;
            }

            // wait a bit to avoid looping at fastest possible rate
            try
            {

                Thread.sleep(10);
            }

            catch (InterruptedException anIE)
            {
            }

        }

        // dispose currently displayed dialog (dialog operations must be conducted on
        // event dispatch thread)
        SwingUtilities.invokeLater(new DisposeDialogTask2(this));

        // Signals the shared progress tracker once the choice is made, before the dialog has
        // necessarily been disposed.
        IntegrationController.progressTracker.finish();

        return null;

    }

    // activities that are performed as soon as Swing Worker.execute() is called
    @Override
    protected java.lang.Object doInBackground()
    {

        return awaitSelection();

    }

}
