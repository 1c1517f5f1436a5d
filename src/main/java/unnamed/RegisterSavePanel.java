/*
 * A Swing panel that handles two action commands: picking the folder for registered frames, and
 * starting the save of registered light frames. On the save command it disables the controls and
 * copies the current white-balance, debayer, column/pixel-correction, interpolation, scale and
 * projection settings from shared static widgets into its own fields. It then checks the frame
 * table for selected lights, logs the settings, and submits a SaveRegisteredLightsWorker built
 * with this panel to the shared executor. The worker's progress events drive the progress dialog,
 * and cancelling the dialog cancels the worker.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class RegisterSavePanel extends JPanel
		implements ActionListener, PropertyChangeListener {

	/**
	 * The full name is needed because the import of the other ConsolePanel class takes the simple
	 * name, and that class is used below for the static log call.
	 */
	unnamed.ConsolePanel progressDialog;

	Object[] frameRows;
	String stackingMode;
	String pendingMessage;
	boolean registerResult, lightsAvailable, allLightsRegistered;
	/**
	 * Default to neutral 1.0 and are replaced on each save by the slider values scaled down by
	 * 1000.
	 */
	double redBalance = 1.0, greenBalance = 1.0, blueBalance = 1.0;

	boolean keepOriginals;
	String demosaicAlgorithm;
	String bayerPattern;
	boolean forceCfa;
	boolean useAlternate;
	boolean adaptivePedestal;
	boolean correctColdColumns;
	double sigmaLow;
	boolean correctHotColumns;
	double sigmaHigh;
	boolean correctHotPixels;
	double hotPixelSigma;
	boolean overwriteExisting = false;
	boolean saveAll = false;
	double scaleFactor;
	double outputScale = 1.0;
	String outputPath;

	/**
	 * Per-axis shift tables taken from the first two slices returned by
	 * CalibrationSetup.buildProjection on each save.
	 */
	double[][] shiftsX;
	double[][] shiftsY;

	String compositionMode;
	String interpolationMethod;

	private SaveRegisteredLightsWorker registerTask;
	String projectionMethod;

	/**
	 * Static, so the chosen folder and the default-directory flag are shared by every instance and
	 * persist between saves.
	 */
	public static boolean useDefaultDirectory;
	public static File saveDirectory;

	@Override
	public void actionPerformed(ActionEvent ae) {

		if ("setSaveRegisteredLightsDirectory".equals(ae.getActionCommand())) {

			// The chooser returns a pair: the File at index 0 and the use-default flag as a
			// Boolean at index 1.
			Object[] saveDirectoryInfo = GeneralFrameSaver
					.showSaveDirectoryChooser("saveRegisteredFramesSource");

			saveDirectory = (File) saveDirectoryInfo[0];
			useDefaultDirectory = (Boolean) saveDirectoryInfo[1];

			// The tooltip shows the folder only when a custom folder was actually chosen.
			if (!useDefaultDirectory && saveDirectory != null) {

				AstroPixelProcessor.saveRegisteredDirectoryButton.setToolTipText("<html>\r\n"
						+ "<table cellpadding=\"20\">\r\n" + "<tr> \r\n"
						+ "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
						+ "<font color=\"ccffff\">\r\n"
						+ "Current Save Directory:<br><br><b>" + saveDirectory
						+ "</b>"
						+ "<br><br>Click this button to choose where to save the registered frames.<br><br>\r\n"
						+ "</font>\r\n" + "</td> \r\n" + "</tr>\r\n"
						+ "</table>\r\n" + "</html>");
			}

		} else if ("saveRegisteredLights".equals(ae.getActionCommand())) {

			IntegrationController.startProcessing(
					new String("4) REGISTER: save registered frames"));

			// Running workers are cancelled before the controls are disabled and a new save task
			// is built.
			IntegrationController.cancelWorkers();

			registerResult = IntegrationController.setControlsEnabled(false,
					false, false, true, true);

			IntegrationController.recountFrames();

			// Slider values are integer thousandths, so a slider at 1250 gives a balance of 1.25.
			redBalance = IntegrationController.whiteBalancePanel.redSlider
					.getValue() / 1000.0;
			greenBalance = IntegrationController.whiteBalancePanel.greenSlider
					.getValue() / 1000.0;
			blueBalance = IntegrationController.whiteBalancePanel.blueSlider
					.getValue() / 1000.0;

			if (AstroPixelProcessor.debayerCheckBox.isSelected()) {
				keepOriginals = true;
			} else {
				keepOriginals = false;
			}

			demosaicAlgorithm = AstroPixelProcessor.debayerComboBox
					.getItemAt(
							AstroPixelProcessor.debayerComboBox.getSelectedIndex());

			bayerPattern = AstroPixelProcessor.demosaicPatternComboBox
					.getItemAt(
							AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());

			correctColdColumns = false;
			if (AstroPixelProcessor.coldColumnCheckBox.isSelected()) {
				correctColdColumns = true;
			}

			// The item is unboxed into a double, so this combo must hold numeric items.
			sigmaLow = AstroPixelProcessor.coldColumnCorrectionComboBox
					.getItemAt(AstroPixelProcessor.coldColumnCorrectionComboBox.getSelectedIndex());

			correctHotColumns = false;
			if (AstroPixelProcessor.hotColumnCheckBox.isSelected()) {
				correctHotColumns = true;
			}

			sigmaHigh = AstroPixelProcessor.hotColumnCorrectionComboBox
					.getItemAt(AstroPixelProcessor.hotColumnCorrectionComboBox.getSelectedIndex());

			correctHotPixels = false;
			if (AstroPixelProcessor.hotPixelCheckBox.isSelected()) {
				correctHotPixels = true;
			}

			hotPixelSigma = AstroPixelProcessor.hotPixelCorrectionComboBox
					.getItemAt(AstroPixelProcessor.hotPixelCorrectionComboBox.getSelectedIndex());

			adaptivePedestal = false;
			if (AstroPixelProcessor.adaptivePedestalCheckBox.isSelected()) {
				adaptivePedestal = true;
			} else {
				adaptivePedestal = false;
			}

			if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
				forceCfa = true;
			} else {
				forceCfa = false;
			}

			// The alternate path is never enabled from this panel.
			useAlternate = false;

			// The composition mode is fixed to the first listed mode for this save.
			compositionMode = AstroPixelProcessor.compositionModes[0];

			String interpolation = AstroPixelProcessor.registeredSaveKernelComboBox
					.getItemAt(AstroPixelProcessor.registeredSaveKernelComboBox.getSelectedIndex());

			String nuos = "";
			if (AstroPixelProcessor.nuosCheckBox.isSelected()) {
				nuos = "-NUOS";
			}

			// The first two kernels never get the NUOS suffix. For any other kernel, with the
			// checkbox ticked, a kernel named K becomes "K-NUOS".
			if (interpolation
					.equals(AstroPixelProcessor.interpolationKernels[0])
					| interpolation
							.equals(AstroPixelProcessor.interpolationKernels[1])) {
				interpolationMethod = interpolation;
			} else {
				interpolationMethod = interpolation + nuos;
			}

			// Clears the static cached composition before the new save settings take effect.
			AlignAndResampleTask.cachedComposition = null;

			// The scale combo is assumed to hold Float items; any other item type throws
			// ClassCastException here.
			scaleFactor = AstroPixelProcessor.registeredScaleComboBox
					.getItemAt(AstroPixelProcessor.registeredScaleComboBox.getSelectedIndex());

			// These three values are reset on every save rather than kept from an earlier run.
			overwriteExisting = false;
			saveAll = false;
			outputPath = null;

			projectionMethod = AstroPixelProcessor.projectionComboBox
					.getItemAt(AstroPixelProcessor.projectionComboBox
							.getSelectedIndex());

			double[][][] shiftArrays = CalibrationSetup.buildProjection();
			shiftsX = shiftArrays[0];
			shiftsY = shiftArrays[1];

			frameRows = null;

			stackingMode = AstroPixelProcessor.stackingModes[0];

			pendingMessage = null;

			// The dialog is created before the folder prompt and the light checks, so
			// propertyChange can use it once the worker reports progress.
			progressDialog = new unnamed.ConsolePanel(AstroPixelProcessor.mainFrame,
					"4) REGISTER: Saving registered lights...",
					"4) REGISTER: Saving registered lights...", true,
					AstroPixelProcessor.defaultTimeoutMs);

			// While the default directory is still in use, the user is asked for a folder at save
			// time. The tooltip is updated the same way as for the directory command.
			if (useDefaultDirectory) {

				Object[] saveDirectoryInfo = GeneralFrameSaver
						.showSaveDirectoryChooser("saveRegisteredFramesSource");

				saveDirectory = (File) saveDirectoryInfo[0];
				useDefaultDirectory = (Boolean) saveDirectoryInfo[1];

				if (!useDefaultDirectory && saveDirectory != null) {

					AstroPixelProcessor.saveRegisteredDirectoryButton
							.setToolTipText("<html>\r\n"
									+ "<table cellpadding=\"20\">\r\n"
									+ "<tr> \r\n"
									+ "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
									+ "<font color=\"ccffff\">\r\n"
									+ "Current Save Directory:<br><br><b>"
									+ saveDirectory
									+ "</b><br><br>Click this button to choose where to save the registered frames.<br><br>\r\n"
									+ "</font>\r\n" + "</td> \r\n"
									+ "</tr>\r\n" + "</table>\r\n"
									+ "</html>");
				}
			}

			// With no frame table at all, lightsAvailable is false and neither warning below is
			// shown.
			if (IntegrationController.frameRows == null) {

				lightsAvailable = false;

			} else {

				// The clone copies only the outer array, so each row array is still shared with
				// the controller's table.
				Object[][] rowsCopy = IntegrationController.frameRows.clone();
				// Starts true so that, with no selected lights, only the "no lights" warning
				// appears and not the "register all" one.
				allLightsRegistered = true;
				lightsAvailable = false;

				for (int i = 0; i < rowsCopy.length; i++) {
					// Column 1 holds the frame-type text and column 0 the selection flag. A
					// selected row whose text contains the first frame type counts as a light. If
					// that text lacks " REG", the light is treated as unregistered.
					if (((String) rowsCopy[i][1])
							.contains(AstroPixelProcessor.frameTypes[0])
							&& (boolean) rowsCopy[i][0]) {
						lightsAvailable = true;
						if (!((String) rowsCopy[i][1])
								.contains(" REG")) {
							allLightsRegistered = false;
						}
					}
				}

				if (!lightsAvailable) {
					JTextArea messageArea = new JTextArea();
					messageArea.setEditable(false);
					messageArea.setFont(AstroPixelProcessor.consoleFont);
					messageArea.setBackground(Color.DARK_GRAY);
					messageArea.setForeground(new Color(204, 255, 255));
					messageArea.append(System.lineSeparator()
							+ System.lineSeparator());
					messageArea.append(
							"No light frames are available, so I can't save any registered frames");
					messageArea.append(System.lineSeparator()
							+ System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
							messageArea, "No lights available",
							JOptionPane.WARNING_MESSAGE,
							AstroPixelProcessor.dialogIcon);
					messageArea = null;
					rowsCopy = null;
				}

				if (!allLightsRegistered) {
					JTextArea messageArea = new JTextArea();
					messageArea.setEditable(false);
					messageArea.setFont(AstroPixelProcessor.consoleFont);
					messageArea.setBackground(Color.DARK_GRAY);
					messageArea.setForeground(new Color(204, 255, 255));
					messageArea.append(System.lineSeparator()
							+ System.lineSeparator());
					messageArea.append(
							"Please register all light frames before saving the registered frames");
					messageArea.append(System.lineSeparator()
							+ System.lineSeparator());
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
							messageArea, "Register all lights",
							JOptionPane.WARNING_MESSAGE,
							AstroPixelProcessor.dialogIcon);
					messageArea = null;
					rowsCopy = null;
				}

				rowsCopy = null;

			}


			// Logs the chosen settings through the imported console's static writeLine before the
			// worker starts.
			ConsolePanel.writeLine(
					"4) REGISTER: saving registered frames with settings:"
							+ System.lineSeparator()
							+ "4) REGISTER: saving registered frames: compostion mode: " + compositionMode
							+ System.lineSeparator() + "4) REGISTER: saving registered frames: interpolation method: "
							+ interpolationMethod + System.lineSeparator() + "4) REGISTER: saving registered frames: scale: "
							+ scaleFactor + System.lineSeparator() + "4) REGISTER: saving registered frames: projection: "
							+ projectionMethod);


			registerTask = new SaveRegisteredLightsWorker(RegisterSavePanel.this);
			// The listener is attached before submission so that no progress event from the worker
			// is missed.
			registerTask.addPropertyChangeListener(this);
			IntegrationController.taskExecutor.submit(registerTask);
		}

	}

	/**
	 * Invoked when task's progress property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Only progress events are handled; other property changes are ignored.
		if ("progress" == evt.getPropertyName()) {

			// The new value is an integer percentage. For example, 42 sets the bar to 42 and the
			// status to "Completed 42%".
			int progress = (Integer) evt.getNewValue();

			progressDialog.setProgress(progress);

			String message = String.format("Completed %d%% \n", progress);

			progressDialog.setStatusText(message);

			message = null;

			// Cancellation and completion are checked only when a progress event arrives.
			if (progressDialog.isCancelled() || registerTask.isDone()) {

				if (progressDialog.isCancelled()) {

					// Passing true allows the running task to be interrupted, not just prevented
					// from starting.
					registerTask.cancel(true);


				} else if (registerTask.isDone()) {

					// The dialog is disposed only on normal completion. After a cancel, it is left
					// to the dialog itself.
					progressDialog.dispose();
				}


			}
		}

	}

}
