package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Swing panel that asks where the image comes from (current viewer image or a chosen file), starts
 * an ImageProcessingWorker for the picked task, and shows the loading and progress view while it
 * runs.
 */
public class ImageTaskPanel extends JPanel implements ActionListener, PropertyChangeListener {

	JFrame frame;
	private JTextArea infoArea;
	private JProgressBar progressBar;
	private static final String loadingMessage = "loading image "
			+ System.lineSeparator() + "Please wait...";// uses system
														// lineseperatory to
														// show the string in
														// two lines
	private JButton cancelButton;

	/**
	 * Replaced on every button press; actionPerformed saves the old one first so cancel can still
	 * stop it.
	 */
	public ImageProcessingWorker worker;
	private int taskIndex;
	/**
	 * Static, so the choice is shared by every instance; every dialog answer sets both flags.
	 */
	private static boolean useCurrentImage;
	private static boolean useFileChooser;
	/**
	 * Holds the viewer's image array only between the dialog and the worker's creation; it is set
	 * back to null once the worker holds it.
	 */
	Object imageData[];

	/**
	 * Return value of IntegrationController.setControlsEnabled; it is passed to the worker and
	 * used again when the controls are locked after an early return.
	 */
	private boolean workingFlag;
	boolean processingActive;

	/**
	 * Replaces everything in this panel with a progress bar, a fixed 160x240 message box and a
	 * cancel button, stacked in rows 0, 1 and 2. The task argument is not read.
	 */
	private void showLoadingPanel(String task) {

		// Must run before the new components are added, or they would pile up beside the old ones.
		this.removeAll();// removes the mainpanelcomponents to make space for
							// loading components

		// text box of loading message
		infoArea = new JTextArea(6, 10);
		infoArea.setMargin(new Insets(5, 5, 5, 5));
		infoArea.setEditable(false);
		infoArea.setFont(AstroPixelProcessor.font);
		infoArea.setText(loadingMessage);
		infoArea.setBackground(Color.DARK_GRAY);
		infoArea.setForeground(new Color(102, 255, 255));
		Dimension d = new Dimension(160, 240);
		// Preferred, maximum and minimum sizes are all set to the same value, so the grid layout
		// cannot stretch or shrink the text box.
		infoArea.setPreferredSize(d);
		infoArea.setMaximumSize(d);
		infoArea.setMinimumSize(d);
		Dimension p = null;

		// progressbar to show the worker is running
		progressBar = new JProgressBar(0, 100);
		// Range 0..100 matches the progress values a SwingWorker reports, which propertyChange
		// passes straight through.
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setFont(AstroPixelProcessor.font);

		// cancel workers button
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		// Cancel comes back through actionPerformed with the command "cancel", which stops the
		// running worker and disposes the frame.
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.font);

		this.setLayout(new GridBagLayout());
		this.setBackground(Color.DARK_GRAY);

		// gridbag places the components
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;// cell # horizontal
		c1.gridy = 0;// ROW #
		c1.gridwidth = 1;// combines 1 columns for this component
		c1.fill = GridBagConstraints.BOTH;
		this.add(progressBar, c1);
		c1 = null;

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;// cell # horizontal
		c2.gridy = 1;// ROW #
		c2.gridwidth = 1;// combines 1 columns for this component
		c2.fill = GridBagConstraints.BOTH;
		this.add(infoArea, c2);
		c2 = null;

		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;// cell # horizontal
		c3.gridy = 2;// ROW #
		// Internal padding widens the button by 140 pixels and makes it 10 pixels taller, so it
		// roughly spans the 160-pixel column above it.
		c3.ipadx = 140;
		c3.ipady = 10;
		this.add(cancelButton, c3);
		c3 = null;

	}

	/* ---------------------------------------------------------------------------------------------------- */
	/**
	 * Create the frame for the selected task and show this panel in it
	 * 
	 */
	final void showTaskFrame(String selectedTaskName) {

		// The names must match the strings passed by the frame openers exactly. A name not listed
		// here leaves frame as it was, which may be null, and then setDefaultCloseOperation
		// throws.
		if (selectedTaskName.equals("Remove Light Pollution/ Gradients Task")) {

			// create the frame
			frame = new JFrame("starting interactive light pollution modelling...");

		} else if (selectedTaskName.equals("Calibrate Background Task")) {

			// create the frame
			frame = new JFrame("starting interactive background calibration...");

		} else if (selectedTaskName.equals("Star Color Calibration Task")) {

			// create the frame
			frame = new JFrame("starting interactive star color calibration...");

		} else if (selectedTaskName.equals("Sample Background Task")) {

			// create the frame
			frame = new JFrame("starting interactive background sampler...");

		} else if (selectedTaskName.equals("Remove Vignetting Task")) {

			// create the frame
			frame = new JFrame("starting interactive vignetting correction...");

		}

		// the close button of the frame does nothing
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// add APPs icon to the submenu panels title bar

		frame.setIconImage(AstroPixelProcessor.appIcon);

		// add the tool to the frame
		JComponent newContentPane = this;
		// A content pane must be opaque, or whatever lies beneath would show through the dark
		// background.
		newContentPane.setOpaque(true); //content panes must be opaque

		// Makes this panel the whole content of the new frame, so the frame shows the loading view
		// built just before it opens.
		frame.setContentPane(newContentPane);

		// pack frames
		frame.pack();

		// set the frame to the center of APP
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);

		// show frame
		frame.setVisible(true);

	}

	/* ---------------------------------------------------------------------------------------------------- */
	/**
	 * Updates the progress bar when the worker reports its progress
	 * 
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Comparing with == relies on SwingWorker sending the interned "progress" literal; a name
		// built at run time with the same text would not match.
		if ("progress" == evt.getPropertyName()) {
			// The cast assumes the value is an Integer; SwingWorker's setProgress reports int
			// values 0..100.
			int progress = (Integer) evt.getNewValue();
			progressBar.setValue(progress);

		}

	}

	/* ========================================================================================================================================== */
	/**
	 * This is the code that performs when the user pushes the buttons
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		// keep the running worker so the cancel button can still stop it
		ImageProcessingWorker runningWorker = worker;
		// Cleared before any branch runs, so a task that returns early leaves no stale worker or
		// image behind.
		worker = null;
		imageData = null;

		// check if an image is loaded
		if (IntegrationController.imageLoaded == true) {

			// Only a loaded image disables the remove button. No task branch reads
			// processingActive.
			processingActive = true;
			AstroPixelProcessor.removeFramesButton.setEnabled(false);

		} else {

			processingActive = false;

		}

		// get the name of the selected task
		String selectedTaskName = AstroPixelProcessor.taskSelector.getItemAt(AstroPixelProcessor.taskSelector
				.getSelectedIndex());
		// The last match in taskNames wins. If nothing matches, taskIndex keeps its value from the
		// previous press.
		String taskName;

		// get the task index
		for (int i = 0; i < AstroPixelProcessor.taskNames.length; i++) {

			taskName = AstroPixelProcessor.taskNames[i];
			if (selectedTaskName.equals(taskName)) {

				this.taskIndex = i;

			}

		}

		// ===================================================================================
		// cancel
		// ===================================================================================
		// =======================================================================================================================
		// =======================================================================================================================

		if ("cancel".equals(e.getActionCommand())) {

			// cancel the running worker
			if (runningWorker != null) {
				// A worker that has already finished is left alone; cancel(true) interrupts one
				// that is still running.
				if (!runningWorker.isDone()) {
					runningWorker.cancel(true);
					runningWorker.removePropertyChangeListener(this);
					worker = null;
				}
			}

			// The frame is disposed on a later turn of the event thread, after this handler
			// returns.
			SwingUtilities.invokeLater(new FrameDisposer(this));
		}

		// =======================================================================================================================
		// =======================================================================================================================
		//
		// LIGHTPOLLUTION
		//
		// =======================================================================================================================
		// =======================================================================================================================

		if ("removeLP".equals(e.getActionCommand())) {

			// check which to use
			// if there is a current open image
			if (PreviewFilterWorker.frame != null) {

				// display dialog window for user input
				String nameMessage = "Do you want to remove light pollution and/or gradients in the current image in the image viewer?";

				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.font);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));

				// Blank lines before and after the question keep it from crowding the dialog
				// edges. The same pattern is used in every branch.
				message.append(System.lineSeparator() + System.lineSeparator());
				message.append(nameMessage);
				message.append(System.lineSeparator() + System.lineSeparator());

				// With YES/NO/CANCEL, closing the window returns CLOSED_OPTION, which is treated
				// like cancel below.
				int n1 = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message,
						"Remove light pollution?", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
				message = null;

				// yes, so use the current image
				if (n1 == JOptionPane.YES_OPTION) {

					useCurrentImage = true;
					useFileChooser = false;
					// The worker gets the viewer's own array, not a copy.
					imageData = PreviewFilterWorker.frame;

					// no, so use the image from the file chooser
				} else if (n1 == JOptionPane.NO_OPTION) {

					useCurrentImage = false;
					useFileChooser = true;

					// cancel, so don't use either
				} else {

					useCurrentImage = false;
					useFileChooser = false;

				}

				// there is no current viewed image so use the image chosen from
				// the filechooser
			} else {

				useCurrentImage = false;
				// With no image in the viewer, the only source left is a file.
				useFileChooser = true;

			}

			// run the algorithm with the loaded image
			if (useCurrentImage | useFileChooser) {

				// set all to false
				if (useCurrentImage) {

					// The two calls differ only in the third argument, which is true when the
					// current image is used.
					workingFlag = IntegrationController.setControlsEnabled(false, false, true, true,
							false);

				} else if (useFileChooser) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, false, true,
							false);

				}

				// Any running background work and the current file selection are cleared before
				// the new task starts.
				IntegrationController.cancelWorkers();
				IntegrationController.clearFileSelection();

				// choose the work directory when it is not yet set
				if (!IntegrationController.workDirectorySet) {

					// display dialog window for user input
					JTextArea message = new JTextArea();
					message.setEditable(false);
					message.setFont(AstroPixelProcessor.font);
					message.setBackground(Color.DARK_GRAY);
					message.setForeground(new Color(204, 255, 255));

					message.append(System.lineSeparator());
					message.append("Please choose a working directory");
					message.append(System.lineSeparator() + System.lineSeparator());
					message.append("APP will save temporary files and results in this directory");
					message.append(System.lineSeparator() + System.lineSeparator());

					// display info dialog for filechooser work directory
					// selection
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Choose a working directory",
							JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

					message = null;

					// let the user choose the work directory
					AstroPixelProcessor.workDirectoryButton.setEnabled(true);
					// Running doClick while the button is enabled fires its directory-choice
					// handler right here, in this call; the button is then locked again.
					AstroPixelProcessor.workDirectoryButton.doClick();
					AstroPixelProcessor.workDirectoryButton.setEnabled(false);

					// return when no work directory is set
					if (IntegrationController.workDirectorySet == false) {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						// The user did not pick a working directory, so the controls are locked
						// again and the task is dropped.
						return;

					}

				}

				// if there is a current image
				if (useCurrentImage) {

					// Current-image tasks get no progress listener and no loading frame; the
					// worker gets the data directly and a null file.
					worker = new ImageProcessingWorker(this, null, imageData, workingFlag,
							"Remove Light Pollution/ Gradients Task", taskIndex);
					imageData = null;// data is now used to prevent memory waste
					worker.execute();

					// there is no current image so get it from the filcehooser
				} else if (useFileChooser) {

					// get the image from the filechooser
					JFileChooser fc = new JFileChooser();

					// set the same directory as the previous location
					fc.setCurrentDirectory(IntegrationController.previousWorkDirectory);

					// set dialog title
					fc.setDialogTitle("Please select the light or stack for light pollution removal");

					// designs the filechooser
					new MacShortcutFixer().installMacShortcuts(fc);

					// if we want to open a single file
					fc.setMultiSelectionEnabled(false);

					// size the file chooser
					final Dimension size = IntegrationController.computeFrameSize();
					// The chooser is sized from IntegrationController.computeFrameSize, so it fits
					// the application frame.
					fc.setPreferredSize(size);

					// holds return value that user picked
					int returnVal;

					// show file chooser dialog
					returnVal = fc.showOpenDialog(AstroPixelProcessor.mainFrame);

					// ok click
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// save the last selected folder of the user
						IntegrationController.previousWorkDirectory = fc.getCurrentDirectory();

						// get the selected file from the chooser
						final File chosenFile = fc.getSelectedFile();

						// loading panel is shown in frame
						showLoadingPanel("Remove Light Pollution/ Gradients Task");

						// File tasks pass the file and null data, the reverse of the current-image
						// path.
						worker = new ImageProcessingWorker(this, chosenFile, null, workingFlag,
								"Remove Light Pollution/ Gradients Task", taskIndex);

						// add the listener to this worker
						worker.addPropertyChangeListener(this);

						// execute the worker
						worker.execute();

						// The frame opens on a later turn of the event thread, after execute has
						// been called. showTaskFrame needs the exact task string used here.
						SwingUtilities.invokeLater(new LightPollutionFrameOpener(this));

						// the chooser was cancelled
					} else {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						// The user cancelled the chooser, so the controls are locked again and
						// nothing starts.
						return;

					}

				}

			}

		}

		// =======================================================================================================================
		// =======================================================================================================================
		//
		// BACKGROUNDCALIBRATION
		//
		// =======================================================================================================================
		// =======================================================================================================================

		if ("backgroundCalibration".equals(e.getActionCommand())) {

			// check which to use
			// if there is a current open image
			if (PreviewFilterWorker.frame != null) {

				// display dialog window for user input
				String nameMessage = "Do you want to calibrate the background of the current image in the image viewer?";

				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.font);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));

				message.append(System.lineSeparator() + System.lineSeparator());
				message.append(nameMessage);
				message.append(System.lineSeparator() + System.lineSeparator());

				int n1 = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message,
						"Calibrate the background?", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
				message = null;

				// yes, so use the current image
				if (n1 == JOptionPane.YES_OPTION) {

					useCurrentImage = true;
					useFileChooser = false;
					imageData = PreviewFilterWorker.frame;

					// no, so use the image from the file chooser
				} else if (n1 == JOptionPane.NO_OPTION) {

					useCurrentImage = false;
					useFileChooser = true;

					// cancel, so don't use either
				} else {

					useCurrentImage = false;
					useFileChooser = false;

				}

				// there is no current viewed image so use the image chosen from
				// the filechooser
			} else {

				useCurrentImage = false;
				useFileChooser = true;

			}

			// run the algorithm with the loaded image
			if (useCurrentImage | useFileChooser) {

				// set all to false
				if (useCurrentImage) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, true, true,
							false);

				} else if (useFileChooser) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, false, true,
							false);

				}

				IntegrationController.cancelWorkers();
				IntegrationController.clearFileSelection();

				// choose the work directory when it is not yet set
				if (!IntegrationController.workDirectorySet) {

					// display dialog window for user input
					JTextArea message = new JTextArea();
					message.setEditable(false);
					message.setFont(AstroPixelProcessor.font);
					message.setBackground(Color.DARK_GRAY);
					message.setForeground(new Color(204, 255, 255));

					message.append(System.lineSeparator());
					message.append("Please choose a working directory");
					message.append(System.lineSeparator() + System.lineSeparator());
					message.append("APP will save temporary files and results in this directory");
					message.append(System.lineSeparator() + System.lineSeparator());

					// display info dialog for filechooser work directory
					// selection
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Choose a working directory",
							JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

					message = null;

					// let the user choose the work directory
					AstroPixelProcessor.workDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workDirectoryButton.doClick();
					AstroPixelProcessor.workDirectoryButton.setEnabled(false);

					// return when no work directory is set
					if (IntegrationController.workDirectorySet == false) {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						return;

					}

				}

				// if there is a current image
				if (useCurrentImage) {

					// Same flow as light pollution, using the "Calibrate Background Task" name.
					worker = new ImageProcessingWorker(this, null, imageData, workingFlag,
							"Calibrate Background Task", taskIndex);
					imageData = null;// data is now used to prevent memory waste
					worker.execute();

					// there is no current image so get it from the filcehooser
				} else if (useFileChooser) {

					// get the image from the filechooser
					JFileChooser fc = new JFileChooser();

					// set the same directory as the previous location
					fc.setCurrentDirectory(IntegrationController.previousWorkDirectory);

					// set dialog title
					fc.setDialogTitle("Please select the light or stack for background calibration");

					// designs the filechooser
					new MacShortcutFixer().installMacShortcuts(fc);

					// size the file chooser
					final Dimension size = IntegrationController.computeFrameSize();
					fc.setPreferredSize(size);

					// if we want to open a single file
					fc.setMultiSelectionEnabled(false);

					// holds return value that user picked
					int returnVal;

					// show file chooser dialog
					returnVal = fc.showOpenDialog(AstroPixelProcessor.mainFrame);

					// ok click
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// save the last selected folder of the user
						IntegrationController.previousWorkDirectory = fc.getCurrentDirectory();

						// get the selected file from the chooser
						final File chosenFile = fc.getSelectedFile();

						// loading panel is shown in frame
						showLoadingPanel("Calibrate Background Task");

						worker = new ImageProcessingWorker(this, chosenFile, null, workingFlag,
								"Calibrate Background Task", taskIndex);

						// add the listener to this worker
						worker.addPropertyChangeListener(this);

						// execute the worker
						worker.execute();

						// Must name the same task string that showTaskFrame checks, or no frame is
						// created.
						SwingUtilities.invokeLater(new BackgroundFrameOpener(this));

						// the chooser was cancelled
					} else {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						return;

					}

				}

			}

		}

		// =======================================================================================================================
		// =======================================================================================================================
		//
		// STAR COLOR CALIBRATION
		//
		// =======================================================================================================================
		// =======================================================================================================================

		if ("starColorCalibration".equals(e.getActionCommand())) {

			// check which to use
			// if there is a current open image
			if (PreviewFilterWorker.frame != null) {

				// display dialog window for user input
				String nameMessage = "Do you want to calibrate the star colors in the current image in the image viewer?";

				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.font);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));

				message.append(System.lineSeparator() + System.lineSeparator());
				message.append(nameMessage);
				message.append(System.lineSeparator() + System.lineSeparator());

				int n1 = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message,
						"Calibrate the star colors?", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
				message = null;

				// yes, so use the current image
				if (n1 == JOptionPane.YES_OPTION) {

					useCurrentImage = true;
					useFileChooser = false;
					imageData = PreviewFilterWorker.frame;

					// no, so use the image from the file chooser
				} else if (n1 == JOptionPane.NO_OPTION) {

					useCurrentImage = false;
					useFileChooser = true;

					// cancel, so don't use either
				} else {

					useCurrentImage = false;
					useFileChooser = false;

				}

				// there is no current viewed image so use the image chosen from
				// the filechooser
			} else {

				useCurrentImage = false;
				useFileChooser = true;

			}

			// run the algorithm with the loaded image
			if (useCurrentImage | useFileChooser) {

				// set all to false
				if (useCurrentImage) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, true, true,
							false);

				} else if (useFileChooser) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, false, true,
							false);

				}

				IntegrationController.cancelWorkers();
				IntegrationController.clearFileSelection();

				// choose the work directory when it is not yet set
				if (!IntegrationController.workDirectorySet) {

					// display dialog window for user input
					JTextArea message = new JTextArea();
					message.setEditable(false);
					message.setFont(AstroPixelProcessor.font);
					message.setBackground(Color.DARK_GRAY);
					message.setForeground(new Color(204, 255, 255));

					message.append(System.lineSeparator());
					message.append("Please choose a working directory");
					message.append(System.lineSeparator() + System.lineSeparator());
					message.append("APP will save temporary files and results in this directory");
					message.append(System.lineSeparator() + System.lineSeparator());

					// display info dialog for filechooser work directory
					// selection
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Choose a working directory",
							JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

					message = null;

					// let the user choose the work directory
					AstroPixelProcessor.workDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workDirectoryButton.doClick();
					AstroPixelProcessor.workDirectoryButton.setEnabled(false);

					// return when no work directory is set
					if (IntegrationController.workDirectorySet == false) {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						return;

					}

				}

				// if there is a current image
				if (useCurrentImage) {

					// check whether data is already background calibrated
					if (imageData[30] == null) {

						// display dialog window for user input
						JTextArea message = new JTextArea();
						message.setEditable(false);
						message.setFont(AstroPixelProcessor.font);
						message.setBackground(Color.DARK_GRAY);
						message.setForeground(new Color(204, 255, 255));

						message.append(System.lineSeparator());
						message.append("The image data is not yet background calibrated..."
								+ System.lineSeparator());
						message.append("and probably also not corrected for light pollution and gradients.");
						message.append(System.lineSeparator() + System.lineSeparator());
						message.append("Background calibration is essential to be able to perform Star Color Calibration correctly,"
								+ System.lineSeparator());
						message.append("and it is also important to have corrected the image for Light pollution and/or gradients"
								+ System.lineSeparator());
						message.append("before performing Star Color Calibration.");
						message.append(System.lineSeparator() + System.lineSeparator());
						message.append("So you will first need to perform either the"
								+ System.lineSeparator());
						message.append(" - remove light pollution tool, which will perform both light pollution/gradient correction"
								+ System.lineSeparator());
						message.append("   and background calibration, or you will need to run the"
								+ System.lineSeparator());
						message.append(" - calibrate background tool, which will only perform background calibration.");
						message.append(System.lineSeparator() + System.lineSeparator());
						message.append("Which tool do you want to perform first?");

						// title of the dialog
						String nameMessage = "The image data is not yet Background Calibrated...";

						// Both choices run a combined task that does the prerequisite step first
						// and then star color calibration.
						Object[] options = { "remove light pollution/gradients",
								"calibrate background" };

						// input option panel
						Object n = JOptionPane.showInputDialog(AstroPixelProcessor.mainFrame, message, nameMessage,
								JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon, options, options[0]);
						message = null;

						// return when nothing is selected
						if (n == null) {

							// relock out the work directory button panel
							IntegrationController
									.setControlsEnabled(workingFlag, false, false, true, false);

							return;

						} else {

							// if options[0] chosen start light pollution worker
							if (n.equals(options[0])) {

								worker = new ImageProcessingWorker(this, null, imageData,
										workingFlag,
										"Remove Light Pollution and Star Color Calibration Task",
										taskIndex);
								imageData = null;
								worker.execute();

								// if options[1] chosen start background
								// calibration worker
							} else if (n.equals(options[1])) {

								worker = new ImageProcessingWorker(this, null, imageData,
										workingFlag,
										"Calibrate Background and Star Color Calibration Task",
										taskIndex);
								imageData = null;
								worker.execute();

								// return when chosen option is not valid
							} else {
								// relock out the work directory button panel
								IntegrationController.setControlsEnabled(workingFlag, false, false,
										true, false);

								return;

							}

						}
						n = null;

						// start worker when data is already background
						// calibrated
					} else {

						// Data already calibrated goes straight to star color calibration.
						worker = new ImageProcessingWorker(this, null, imageData, workingFlag,
								"Star Color Calibration Task", taskIndex);
						imageData = null;// data is now used to prevent memory waste
						worker.execute();

					}

					// there is no current image so get it from the filcehooser
				} else if (useFileChooser) {

					// get the image from the filechooser
					JFileChooser fc = new JFileChooser();

					// set the same directory as the previous location
					fc.setCurrentDirectory(IntegrationController.previousWorkDirectory);

					// set dialog title
					fc.setDialogTitle("Please select the light or stack for star color calibration");

					// designs the filechooser
					new MacShortcutFixer().installMacShortcuts(fc);

					// size the file chooser
					final Dimension size = IntegrationController.computeFrameSize();
					fc.setPreferredSize(size);

					// if we want to open a single file
					fc.setMultiSelectionEnabled(false);

					// holds return value that user picked
					int returnVal;

					// show file chooser dialog
					returnVal = fc.showOpenDialog(AstroPixelProcessor.mainFrame);

					// ok click
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// save the last selected folder of the user
						IntegrationController.previousWorkDirectory = fc.getCurrentDirectory();

						// get the selected file from the chooser
						final File chosenFile = fc.getSelectedFile();

						// loading panel is shown in frame
						showLoadingPanel("Star Color Calibration Task");

						worker = new ImageProcessingWorker(this, chosenFile, null, workingFlag,
								"Star Color Calibration Task", taskIndex);

						// add the listener to this worker
						worker.addPropertyChangeListener(this);

						// execute the worker
						worker.execute();

						// Opens the star color frame; its name matches the showTaskFrame case.
						SwingUtilities.invokeLater(new StarColorFrameOpener(this));

						// the chooser was cancelled
					} else {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						return;

					}

				}

			}

		}

		// =======================================================================================================================
		// =======================================================================================================================
		//
		// VIGNETTING CORRECTION
		//
		// =======================================================================================================================
		// =======================================================================================================================
		if ("correctVignetting".equals(e.getActionCommand())) {

			// check which to use
			// if there is a current open image
			if (PreviewFilterWorker.frame != null) {

				// display dialog window for user input
				String nameMessage = "Do you want to correct the vignetting in the current image in the image viewer?";

				JTextArea message = new JTextArea();
				message.setEditable(false);
				message.setFont(AstroPixelProcessor.font);
				message.setBackground(Color.DARK_GRAY);
				message.setForeground(new Color(204, 255, 255));

				message.append(System.lineSeparator() + System.lineSeparator());
				message.append(nameMessage);
				message.append(System.lineSeparator() + System.lineSeparator());

				int n1 = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, message,
						"Correct the vignetting?", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
				message = null;

				// yes, so use the current image
				if (n1 == JOptionPane.YES_OPTION) {

					useCurrentImage = true;
					useFileChooser = false;
					imageData = PreviewFilterWorker.frame;

					// no, so use the image from the file chooser
				} else if (n1 == JOptionPane.NO_OPTION) {

					useCurrentImage = false;
					useFileChooser = true;

					// cancel, so don't use either
				} else {

					useCurrentImage = false;
					useFileChooser = false;

				}

				// there is no current viewed image so use the image chosen from
				// the filechooser
			} else {

				useCurrentImage = false;
				useFileChooser = true;

			}

			// run the algorithm with the loaded image
			if (useCurrentImage | useFileChooser) {

				// set all to false
				if (useCurrentImage) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, true, true,
							false);

				} else if (useFileChooser) {

					workingFlag = IntegrationController.setControlsEnabled(false, false, false, true,
							false);

				}

				IntegrationController.cancelWorkers();
				IntegrationController.clearFileSelection();

				// choose the work directory when it is not yet set
				if (!IntegrationController.workDirectorySet) {

					// display dialog window for user input
					JTextArea message = new JTextArea();
					message.setEditable(false);
					message.setFont(AstroPixelProcessor.font);
					message.setBackground(Color.DARK_GRAY);
					message.setForeground(new Color(204, 255, 255));

					message.append(System.lineSeparator());
					message.append("Please choose a working directory");
					message.append(System.lineSeparator() + System.lineSeparator());
					message.append("APP will save temporary files and results in this directory");
					message.append(System.lineSeparator() + System.lineSeparator());

					// display info dialog for filechooser work directory
					// selection
					JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, "Choose a working directory",
							JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);

					message = null;

					// let the user choose the work directory
					AstroPixelProcessor.workDirectoryButton.setEnabled(true);
					AstroPixelProcessor.workDirectoryButton.doClick();
					AstroPixelProcessor.workDirectoryButton.setEnabled(false);

					// return when no work directory is set
					if (IntegrationController.workDirectorySet == false) {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						return;

					}

				}

				// if there is a current image
				if (useCurrentImage) {

					// Vignetting correction follows the same flow as the other tasks.
					worker = new ImageProcessingWorker(this, null, imageData, workingFlag,
							"Remove Vignetting Task", taskIndex);
					imageData = null;// data is now used to prevent memory waste
					worker.execute();

					// there is no current image so get it from the filcehooser
				} else if (useFileChooser) {

					// get the image from the filechooser
					JFileChooser fc = new JFileChooser();

					// set the same directory as the previous location
					fc.setCurrentDirectory(IntegrationController.previousWorkDirectory);

					// set dialog title
					fc.setDialogTitle("Please select a light to correct vignetting");

					// designs the filechooser
					new MacShortcutFixer().installMacShortcuts(fc);

					// size the file chooser
					final Dimension size = IntegrationController.computeFrameSize();
					fc.setPreferredSize(size);

					// if we want to open a single file
					fc.setMultiSelectionEnabled(false);

					// holds return value that user picked
					int returnVal;

					// show file chooser dialog
					returnVal = fc.showOpenDialog(AstroPixelProcessor.mainFrame);

					// ok click
					if (returnVal == JFileChooser.APPROVE_OPTION) {

						// save the last selected folder of the user
						IntegrationController.previousWorkDirectory = fc.getCurrentDirectory();

						// get the selected file from the chooser
						final File chosenFile = fc.getSelectedFile();

						// loading panel is shown in frame
						showLoadingPanel("Remove Vignetting Task");

						worker = new ImageProcessingWorker(this, chosenFile, null, workingFlag,
								"Remove Vignetting Task", taskIndex);

						// add the listener to this worker
						worker.addPropertyChangeListener(this);

						// execute the worker
						worker.execute();

						// Opens the vignetting frame; the task string must match showTaskFrame.
						SwingUtilities.invokeLater(new VignettingFrameOpener(this));

						// the chooser was cancelled
					} else {

						// relock out the work directory button panel
						IntegrationController
								.setControlsEnabled(workingFlag, false, false, true, false);

						return;

					}

				}

			}

		}

	}

	
	/* --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------- */
	// pads the image by the given displacements and scales it down
	private static Object[] padAndScaleImage(Object[] inputArray, int displacement[], double scale) {

		// Index 1 of the image array must be a BufferedImage; the padded size comes from its width
		// and height.
		int column = ((BufferedImage) inputArray[1]).getWidth();
		int row = ((BufferedImage) inputArray[1]).getHeight();
		int leftDisplacement = displacement[0];
		int rightDisplacement = displacement[1];
		int upDisplacement = displacement[2];

		// create the padded image data that has to be scaled down
		Object[] scaledPaddedImage = ChannelSelector.createPadded(inputArray, column
				+ leftDisplacement + rightDisplacement, row + upDisplacement
				+ displacement[3]);

		// double array where the luminance of each channel is saved
		double[] scaledPaddedLuminances = (double[]) inputArray[5];

		// scale down the image
		for (int c = 0; c < ((BufferedImage) scaledPaddedImage[1]).getRaster().getNumBands(); c++) {

			for (int y = 0; y < row; y++) {

				for (int x = 0; x < column; x++) {

					((BufferedImage) scaledPaddedImage[1]).getRaster().setSample(
							x + leftDisplacement, y + upDisplacement, c,
							((BufferedImage) inputArray[1]).getRaster().getSampleDouble(x, y, c)
									/ scale);

				}

			}

			// also scale down to the luminance
			scaledPaddedLuminances[c] = scaledPaddedLuminances[c] / scale;

		}

		// keep the scaled down padded luminance
		scaledPaddedImage[5] = scaledPaddedLuminances;

		// keep the scaling
		scaledPaddedLuminances = null;
		// Index 4 stores the scale factor followed by two zeros.
		scaledPaddedImage[4] = new double[] { scale, 0, 0 };

		return scaledPaddedImage;

	}

	/**
	 * 
	 * IMAGE MODE CHECKER
	 * 
	 * Checks whether the tool can be run on this image, which needs 3 channels
	 * 
	 */
	static boolean requireRgbImage(Object[] inputArray, String backgroundCalibration,
			boolean productInfo) {

		// when images is greyscale algorithm can't be executed
		if ((((BufferedImage) inputArray[1]).getRaster().getNumBands() == 3)) {

			return true;

		} else {

			// display warning when asked for
			if (productInfo) {

				JTextArea filenameMessage = new JTextArea();
				filenameMessage.append(System.lineSeparator());
				filenameMessage.append("The " + backgroundCalibration
						+ " can't be executed on this monochrome image." + System.lineSeparator()
						+ System.lineSeparator());
				filenameMessage.append("The " + backgroundCalibration
						+ " needs 3-channel RGB data to be able to perform it's task. "
						+ System.lineSeparator() + System.lineSeparator());
				filenameMessage.append("Please provide RGB data." + System.lineSeparator()
						+ System.lineSeparator());

				// The warning appears only when productInfo is true; otherwise the method just
				// returns false.
				WarningDialog bitWarning = new WarningDialog();
				bitWarning.showWarning(filenameMessage);
				bitWarning = null;
				filenameMessage = null;

			}
			return false;

		}

	}

}
