package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground runs on a worker thread, and done runs on the Swing event thread
 * once it finishes or is cancelled.
 */
public class CometDetectionWorker extends SwingWorker {

    final RegistrationPanel owner;

    @Override
    public void done() {
		try {
			// get() rethrows a failure from computeResults as ExecutionException and a
			// cancellation as CancellationException. The result must be an Object[][][], or the
			// cast throws an exception that none of the catches handle.
			IntegrationController.resultArray = (Object[][][]) get();

			RegistrationPanel.formatResults();
		}
		catch (InterruptedException ex) {
			RegistrationPanel.failureReported = true;
			IntegrationController.appendLog("4) REGISTER");
		} catch (ExecutionException ex) {
			RegistrationPanel.failureReported = true;
			WorkerErrorDialog.showWorkerError(ex, "RegistrationActionListener");
			IntegrationController.appendLog("4) REGISTER");
		} catch (CancellationException cx) {
			ConsolePanel.writeLine("4) REGISTER: cancelled!");
			// The remedy list is shown only if registration was still flagged as running when the
			// cancel arrived.
			if (RegistrationPanel.registrationRunning)
			{
				JTextArea area = new JTextArea();
				area.append(System.lineSeparator());
				area.append(System.lineSeparator());
				area.append("Registration failed on some of the frames !"
						+ System.lineSeparator());
				area.append(System.lineSeparator());
				area.append("Possible solutions for a successfull registration are:"
						+ System.lineSeparator());
				area.append(System.lineSeparator());
				area.append("- increase the automatic #stars target in 3) ANALYSE STARS"
						+ System.lineSeparator());
				area.append("- disable same camera and optics (if enabled)"
						+ System.lineSeparator());
				area.append("- try different pattern recognition descriptors"
						+ System.lineSeparator());
				area.append("- increase the scale stop level"
						+ System.lineSeparator()
						+ "  especially if you have data of different image scales or"
						+ System.lineSeparator()
						+ "  with little overlap between the frames"
						+ System.lineSeparator());
				area.append("- enable flip descriptors in X/Y"
						+ System.lineSeparator()
						+ "  if you need to register data from different telescopes"
						+ System.lineSeparator());
				area.append(System.lineSeparator());
				new WarningDialog().showWarning(area);
				area = null;
				area = null;
			}
			RegistrationPanel.failureReported = true;
			IntegrationController.appendLog("4) REGISTER");
		}
		
		// Every catch swallows its exception, so this reset runs after success and after each
		// handled failure alike.
		IntegrationController.busy = false;
		IntegrationController.filterOf();
		IntegrationController.processing = false;
		RegistrationPanel.frameMatrix1 = null;
		RegistrationPanel.frameMatrix2 = null;

		DistortionProfileLoader.refreshDistortionModels();

		RegistrationPanel.pendingDialog = false;
		if (owner.registrationMode.equals(AstroPixelProcessor.modeLabels[2])) {
			AstroPixelProcessor.modeCombo.setSelectedIndex(owner.pendingCount);
			AstroPixelProcessor.optionCheckBox.setSelected(RegistrationPanel.stopRequested);
			// Deferred so the reset runs after done() has returned.
			SwingUtilities.invokeLater(new ResetCometPanelsAndCleanup(this));
		}
		else {
			owner.progressWindow.close();
			owner.progressWindow = null;
		}
		FrameDetailsUpdater aValTask = new FrameDetailsUpdater(
			false,
			null,
			null,
			owner.analysisOk,
			false,
			false,
			true,
			null,
			null);
		// The listener is attached before submitting, so no property change from the task can be
		// missed.
		aValTask.addPropertyChangeListener(aValTask);
		IntegrationController.singleTaskPool.submit(aValTask);
		System.gc();
		IntegrationController.startProcessing("4) REGISTER: finished");
		RegistrationPanel.mosaicMode = true;
	}

    // the actual work is done by computeResults(), declared in the other part of this class
    @Override
    protected Object doInBackground() {
		return computeResults();
	}
}
