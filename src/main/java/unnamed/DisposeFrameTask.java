/*
 * Disposes the preview panel's window and clears its frame field; PreviewPanel queues this task
 * with invokeLater.
 */
package unnamed;

class DisposeFrameTask implements Runnable
{

    final PreviewPanel panel;

    DisposeFrameTask(PreviewPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void run()
    {
        panel.frame.dispose();
        panel.frame = null;
    }
}
