package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Started by ImageTaskPanel for one correction tool. Loads the chosen file, or takes a copy of the
 * image in the viewer, checks that it is RGB data, shows a loaded file in the viewer and closes
 * the loading frame, then opens the tool window for the task: CorrectionPanel for light pollution,
 * vignetting, star colors and background sampling, BackgroundCalibrationPanel for the background
 * calibration. The worker stays alive while the tool window is open. The combined tasks open the
 * star color calibration on the image in the viewer once the first tool window has been closed
 * after a correction was applied; a star color task on a file without a calibrated background asks
 * which of the two runs first.
 */
class ImageProcessingWorker extends SwingWorker<Object[], Void> {

	/**
	 * The panel that started this worker; its frame is the loading frame of a file task.
	 */
	final ImageTaskPanel frameHolder;
	private File sourceFile;
	private Object[] imageData;
	private boolean workingFlag;
	private String task;
	private int taskIndex;
	private WaitDialog progressDialog;
	/**
	 * The open tool window, CorrectionPanel or BackgroundCalibrationPanel; set on the event thread.
	 */
	private volatile CorrectionPanel correctionPanel;
	private volatile BackgroundCalibrationPanel calibrationPanel;

	ImageProcessingWorker(ImageTaskPanel frameHolder, File sourceFile, Object[] imageData, boolean workingFlag, String task, int taskIndex) {
		super();
		this.frameHolder = frameHolder;
		this.sourceFile = sourceFile;
		this.imageData = imageData;
		this.workingFlag = workingFlag;
		this.task = task;
		this.taskIndex = taskIndex;
	}

	/**
	 * Loads the image file the way the other tools do, or null when loading failed or was
	 * cancelled.
	 */
	private Object[] loadFile(File file) {
		// The slider values are in thousandths, so 1500 gives 1.5.
		double lowSigma = (double) IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000;
		double highSigma = (double) IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000;
		double shadowSigma = (double) IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000;
		boolean makeColors = AstroPixelProcessor.debayerCheckBox.isSelected();
		boolean makeLinear = AstroPixelProcessor.forceCfaCheckBox.isSelected();
		String iconFilter = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
		String iconColor = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
		String format = ImageFormats.describeFormat(file);
		// An identity matrix is passed for both color conversions, which leaves the values
		// unchanged.
		double[][] toXYZ = new double[3][3];
		toXYZ[0][0] = 1;
		toXYZ[1][1] = 1;
		toXYZ[2][2] = 1;

		GeneralImageLoader loader = new GeneralImageLoader(format, "linearImage", false, file, lowSigma, highSigma,
				shadowSigma, makeColors, iconFilter, iconColor, makeLinear, false, false, null, null, false, null, null,
				false, null, null, false, null, null, false, null, 0, null, AstroPixelProcessor.resampleModes[0], null,
				false, false, false, 1, 1, null, false, IntegrationController.noFlatBlur, null, null, null, "getComposition",
				false, 0, null, false, null, false, toXYZ, toXYZ, false, 1, false, 1, false, 1);
		loader.execute();
		// The loader is polled every millisecond. Cancelling this worker also cancels the loader.
		while (!loader.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException ignore) {
			}
			if (isCancelled()) {
				loader.cancel(true);
				return null;
			}
			// Loading takes the progress from 1 to 80.
			setProgress(Math.min((int) (1 + 0.79 * loader.getProgress()), 100));
		}
		Object[] data = null;
		try {
			// A failed or cancelled load returns null. Only an execution failure shows an error
			// dialog.
			data = (Object[]) loader.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
		} catch (CancellationException e) {
		}
		return data;
	}

	/**
	 * Sends the data to the viewer and waits until the viewer has filtered it.
	 */
	private boolean showInViewer(Object[] data) {
		// The flag is cleared before the frame is sent, so a flag left from an earlier filter run
		// cannot end the wait at once.
		PreviewFilterWorker.filterDone = false;
		// The viewer gets a copy with its own pixels, so its filtering never changes the data the
		// tool receives.
		ImageLoaderTask.showResults(FrameCloner.cloneFrame(data, false));
		while (!PreviewFilterWorker.filterDone) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			if (isCancelled()) return false;
		}
		return true;
	}

	/**
	 * Opens the tool window for the given task on the event thread and waits until it is closed.
	 * Returns true when the window applied a correction before it was closed.
	 */
	private boolean runTool(final Object[] data, final String toolTask) {
		// Slot 16 holds the source file. It may be null for the image in the viewer.
		final String path = (data[16] != null) ? data[16].toString() : "current image";
		try {
			// invokeAndWait returns only after the panel has been constructed, so the fields are
			// set before the polling loop reads them.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					if (toolTask.startsWith("Calibrate Background"))
						calibrationPanel = new BackgroundCalibrationPanel(path, data, toolTask, ImageProcessingWorker.this);
					else
						correctionPanel = new CorrectionPanel(path, data, toolTask, 2, true, true, false, ImageProcessingWorker.this);
				}
			});
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			WorkerErrorDialog.showWorkerError(new ExecutionException(e.getCause()), new String("ImageProcessingWorker"));
			return false;
		}
		boolean applied = false;
		// The worker stays alive for as long as the tool window is open.
		while (true) {
			// The fields are volatile so that this loop sees what the event thread writes.
			if (correctionPanel != null && correctionPanel.closed) {
				applied = correctionPanel.applied;
				correctionPanel = null;
				break;
			}
			if (calibrationPanel != null && calibrationPanel.closed) {
				applied = calibrationPanel.applied;
				calibrationPanel = null;
				break;
			}
			// When neither panel was created, the loop ends at once with nothing applied.
			if (correctionPanel == null && calibrationPanel == null) break;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			// An interrupt only cuts the sleep short. The loop ends through this cancellation
			// check.
			if (isCancelled()) {
				// The closer receives the panels before the fields are cleared.
				SwingUtilities.invokeLater(new ToolWindowCloser(correctionPanel, calibrationPanel));
				correctionPanel = null;
				calibrationPanel = null;
				return false;
			}
		}
		return applied;
	}

	protected Object[] processImage() {
		if (isCancelled()) return null;
		setProgress(1);

		Object[] data = null;
		if (sourceFile != null) {
			PreviewFilterWorker.onEventThread(() -> progressDialog = new WaitDialog("Please wait, loading image " + sourceFile.getName(), AstroPixelProcessor.mainFrame));
			data = loadFile(sourceFile);
		} else if (imageData != null) {
			// Unlike in runTool, slot 16 is cast here, so it must hold a File or be null.
			String name = (imageData[16] != null) ? ((File) imageData[16]).getName() : "current image";
			PreviewFilterWorker.onEventThread(() -> progressDialog = new WaitDialog("Please wait, importing image in tool: " + name, AstroPixelProcessor.mainFrame));
			// The tool works on its own copy of the image, and the worker's reference to the
			// viewer's frame is dropped.
			data = FrameCloner.cloneFrame(imageData, false);
			imageData = null;
		}
		if (isCancelled() || data == null) return null;
		setProgress(80);

		// The tools need 3-channel RGB data
		String toolName = task.startsWith("Calibrate Background") ? "background calibration"
				: task.startsWith("Star Color") ? "star color calibration"
				: task.startsWith("Remove Vignetting") ? "vignetting correction"
				: task.startsWith("Sample Background") ? "background sampler"
				: "light pollution removal";
		// A result other than 3-channel RGB ends the worker with null.
		if (!ImageTaskPanel.requireRgbImage(data, toolName, true)) return null;

		// A loaded file is shown first, so the area boxes can be drawn on it
		if (sourceFile != null) {
			if (!showInViewer(data)) return null;
		}
		setProgress(100);
		if (progressDialog != null) {
			progressDialog.close();
			progressDialog = null;
		}
		// The loading frame only exists for a file task
		if (sourceFile != null) SwingUtilities.invokeLater(new DisposeAndClearA(this));

		// As for the image in the viewer (ImageTaskPanel), star colors need a calibrated background
		// (slot 30): a file without one goes through the tool the user picks first
		if (task.equals("Star Color Calibration Task") && data[30] == null) {
			final Object[] options = { "remove light pollution/gradients", "calibrate background" };
			final Object[] answer = new Object[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						JTextArea message = new JTextArea();
						message.setEditable(false);
						message.setFont(AstroPixelProcessor.font);
						message.setBackground(Color.DARK_GRAY);
						message.setForeground(new Color(204, 255, 255));
						message.append(System.lineSeparator() + "The image data is not yet background calibrated..." + System.lineSeparator());
						message.append("Background calibration is essential to be able to perform Star Color Calibration correctly." + System.lineSeparator() + System.lineSeparator());
						message.append("Which tool do you want to perform first?");
						answer[0] = JOptionPane.showInputDialog(AstroPixelProcessor.mainFrame, message, "The image data is not yet Background Calibrated...",
								JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon, options, options[0]);
					}
				});
			} catch (InterruptedException e) {
				return null;
			} catch (InvocationTargetException e) {
				WorkerErrorDialog.showWorkerError(new ExecutionException(e.getCause()), new String("ImageProcessingWorker"));
				return null;
			}
			// Closing the dialog gives null, and the worker then ends without opening a tool.
			if (answer[0] == null) return null;
			task = options[0].equals(answer[0]) ? "Remove Light Pollution and Star Color Calibration Task" : "Calibrate Background and Star Color Calibration Task";
		}
		if (task.equals("Remove Light Pollution and Star Color Calibration Task")) {
			// The star color step works on a copy of the image in the viewer, not on data. It runs
			// only when the first tool applied a correction and the viewer holds a frame.
			if (runTool(data, "Remove Light Pollution/ Gradients Task") && PreviewFilterWorker.frame != null)
				runTool(FrameCloner.cloneFrame(PreviewFilterWorker.frame, false), "Star Color Calibration Task");
		} else if (task.equals("Calibrate Background and Star Color Calibration Task")) {
			if (runTool(data, "Calibrate Background Task") && PreviewFilterWorker.frame != null)
				runTool(FrameCloner.cloneFrame(PreviewFilterWorker.frame, false), "Star Color Calibration Task");
		} else {
			runTool(data, task);
		}
		return data;
	}

	@Override
	protected Object[] doInBackground() {
		return processImage();
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ImageProcessingWorker: " + task));
		} catch (CancellationException e) {
		}
		if (progressDialog != null) {
			progressDialog.close();
			progressDialog = null;
		}
		// A loading frame that is still open after a failed load is closed here; on cancel the
		// panel's own cancel button already disposes it
		if (!isCancelled() && frameHolder.frame != null) SwingUtilities.invokeLater(new DisposeAndClearB(this));
		imageData = null;
		sourceFile = null;
		// The viewer is refreshed and the controls are re-enabled whatever the outcome, including
		// failure and cancel.
		PreviewFilterWorker.refreshViewer(true);
		IntegrationController.setControlsEnabled(workingFlag, false, false, true, false);
	}
}
