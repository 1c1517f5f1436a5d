/*
 * Run via SwingUtilities.invokeLater by ChannelRemovalWaiter to show the removal prompt on the
 * event dispatch thread.
 */
package unnamed;

// displays the removal prompt
class ShowDialogTask2 implements Runnable
{

    final ChannelRemovalWaiter waiter;

    ShowDialogTask2(ChannelRemovalWaiter waiter)
    {

        this.waiter = waiter;

    }

    @Override
    public void run()
    {

        waiter.panel.showDialog();
    }

}
