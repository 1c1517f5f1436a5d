package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * CLASS: ActionCommandListener
 *
 * CONSTRUCTOR
 * ActionCommandListener: responds to the save options under the image viewer
 * (IntegrationController.initPreviewPanel)
 *
 * METHODS
 * actionPerformed: "saveImage" runs the preview filter over the frame in the viewer with saving
 * on (PreviewFilterWorker writes it stretched or unstretched, as the stretch box says);
 * "applyBGNeutralization" and "invertLuminance" queue a new filter run, which reads the
 * neutralize and invert boxes when it is built
 */
public class ActionCommandListener implements ActionListener {

    /**
     * Builds with no state: every action reads the static state of PreviewFilterWorker and
     * IntegrationController when it fires.
     */
    public ActionCommandListener() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("saveImage".equals(e.getActionCommand())) {
            // No frame means nothing is shown yet, so a save run would have nothing to write.
            if (PreviewFilterWorker.frame == null) {
                ConsolePanel.writeLine("PREVIEW FILTER: no image in image viewer to save");
                return;
            }
            ConsolePanel.writeLine("PREVIEW FILTER: saving " + PreviewFilterWorker.imageName);
            // A run still going is cancelled, as queueFilter does, so only the save run is left.
            if (IntegrationController.previewFilterWorker != null && !IntegrationController.previewFilterWorker.isDone()) {
                IntegrationController.previewFilterWorker.cancel(true);
                // Removing the worker as its own listener keeps the cancelled run's property
                // changes from being handled after the save run starts.
                IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
            }
            IntegrationController.previewFilterWorker = new PreviewFilterWorker(null, true, PreviewFilterWorker.imageFile, false);
            // The listener is added before submit so no property change of the new run is missed.
            IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
            IntegrationController.previewPool.submit(IntegrationController.previewFilterWorker);
        } else if ("applyBGNeutralization".equals(e.getActionCommand())) {
            // A check box changes its state before it fires the action, so this reports the new
            // setting.
            if (PreviewFilterWorker.neutralizeCheck.isSelected()) {
                ConsolePanel.writeLine("PREVIEW FILTER: background neutralization on");
            } else {
                ConsolePanel.writeLine("PREVIEW FILTER: background neutralization off");
            }
            // the auto DDP works its points out again on the data as now filtered (the box's change
            // listener dropped the background statistics)
            PreviewFilterWorker.modelReady = PreviewFilterWorker.previewModel.autoDdpCheck.isSelected();
            PreviewFilterWorker.queueFilter(true);
        } else if ("invertLuminance".equals(e.getActionCommand())) {
            if (PreviewFilterWorker.invertCheck.isSelected()) {
                ConsolePanel.writeLine("PREVIEW FILTER: invert data on");
            } else {
                ConsolePanel.writeLine("PREVIEW FILTER: invert data off");
            }
            PreviewFilterWorker.queueFilter(true);
        }
    }
}
