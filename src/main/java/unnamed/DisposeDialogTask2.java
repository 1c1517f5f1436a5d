/*
 * Run via SwingUtilities.invokeLater after the prompt finishes; disposes the panel's frame and
 * clears its reference.
 */
package unnamed;

class DisposeDialogTask2 implements Runnable
{

    final ChannelRemovalWaiter waiter;

    DisposeDialogTask2(ChannelRemovalWaiter waiter)
    {

        this.waiter = waiter;

    }

    @Override
    public void run()
    {

        waiter.panel.dialog.dispose();

        waiter.panel.dialog = null;
    }

}
