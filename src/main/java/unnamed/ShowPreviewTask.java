/*
 * Runnable that opens the preview window by calling showFrame on the loader's window panel.
 */
package unnamed;

class ShowPreviewTask implements Runnable
{

    final PreviewHelpLoader task;

    ShowPreviewTask(PreviewHelpLoader task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.window.showFrame();
    }
}
