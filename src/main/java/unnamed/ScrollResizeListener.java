/*
 * On every resize of the CPU viewer frame, cancels any unfinished preview-restore worker and
 * submits a new one, so only the newest resize finishes its restore.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ScrollResizeListener extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent ce) {

            if (IntegrationController.previewRestoreTask != null) {
                if (!IntegrationController.previewRestoreTask.isDone()) IntegrationController.previewRestoreTask.cancel(true);
                IntegrationController.previewRestoreTask = null;
            }

            IntegrationController.previewRestoreTask = new PreviewRestoreWorker();
            IntegrationController.taskExecutor.submit(IntegrationController.previewRestoreTask);
        }
    }
