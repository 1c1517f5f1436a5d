/*
 * On each resize of the OpenGL viewer frame, cancels any unfinished ViewerResizeWorker and creates
 * a new one, whose constructor removes the scroll bars at once, then submits it to the shared task
 * executor.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ViewerResizeListener extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent ce) {
        if (IntegrationController.viewerResizeWorker != null) {
            if (!IntegrationController.viewerResizeWorker.isDone()) IntegrationController.viewerResizeWorker.cancel(true);
            IntegrationController.viewerResizeWorker = null;
        }

        IntegrationController.viewerResizeWorker = new ViewerResizeWorker();
        IntegrationController.taskExecutor.submit(IntegrationController.viewerResizeWorker);
    }
}
