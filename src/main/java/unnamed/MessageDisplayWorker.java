package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

// SwingWorker for displaying a message
public class MessageDisplayWorker extends SwingWorker
{

    JTextArea output;

    // constructor method
    protected MessageDisplayWorker(final JTextArea output)
    {
        // get the output message
        this.output = output;

    }

    protected Object[] display()
    {

        new WarningDialog().showWarning(output);

        return null;
    }

    // called when swing worker is finished
    @Override
    public void done()
    {

        try
        {

            // just get value in order to free up resources
            final java.lang.Object neutral = get();

        }

        catch (final InterruptedException anIE)
        {
        }

        catch (final ExecutionException anEE)
        {

            WorkerErrorDialog.showWorkerError(anEE, new String(
                    "CombineRGBTooManyChannelsWarning"));

        }

        catch (final CancellationException aCE)
        {
        }

        // Dropped so the text area is not kept alive by this finished worker.
        output = null;

    }

    @Override
    protected java.lang.Object doInBackground()
    {

        return display();
    }

}
