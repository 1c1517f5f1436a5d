package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The interactive correction window of the tools: remove light pollution/gradients, remove
 * vignetting, star color calibration and background sampling. The user draws area select boxes
 * on the image viewer and adds them here, or places a grid of boxes; the model order and the
 * choice between corrected image and correction model are set here, and the matching worker is
 * started. Log lines of all workers go to the shared logArea.
 * 
 * Without a parent worker the panel is headless: no window is shown and buildCorrections() builds
 * the light pollution model of the image directly (used when calibrated lights are saved).
 */
public class CorrectionPanel extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * Wait dialog of the running worker; each worker opens it and closes it in done().
	 */
	static WaitDialog waitPanel;
	/**
	 * Log of the correction window, shared by every worker of these tools.
	 */
	static JTextArea logArea = new JTextArea(16, 44);
	/**
	 * The line a worker is about to append to logArea.
	 */
	static String statusText;

	static final String lightPollutionTask = "Remove Light Pollution/ Gradients Task";
	static final String vignettingTask = "Remove Vignetting Task";
	static final String starColorTask = "Star Color Calibration Task";
	static final String sampleBackgroundTask = "Sample Background Task";

	private final String path;
	private Object[] imageData;
	private final String task;
	private final ImageProcessingWorker parent;
	private final AreaBoxList areaBoxes;
	private JFrame frame;
	private SwingWorker runningWorker;

	/**
	 * Number of channels of the image.
	 */
	int bandCount;
	/**
	 * The last light pollution or vignetting model, the result array of BackgroundModelWorker.
	 */
	Object[] currentModel;

	/**
	 * Selected: the corrected image goes to the viewer; not selected: the correction model.
	 */
	JToggleButton showCorrectedToggle;
	/**
	 * Model order (light pollution) or vignetting model (vignetting).
	 */
	JComboBox<String> optionBox1;
	/**
	 * Size in pixels of the boxes of a box grid.
	 */
	JComboBox<String> optionBox2;
	/**
	 * Number of boxes per row of a box grid.
	 */
	JComboBox<String> optionBox3;
	JButton calibrateButton;
	JButton addBoxButton, gridButton, removeBoxButton, clearBoxesButton, closeButton, showOriginalButton, neutralizeButton, sampleButton;
	JLabel statusLabel;
	JLabel boxCountLabel;
	/**
	 * Label of the background sampler, and the text and color it is reset to when sampling ends.
	 */
	JLabel backgroundLabel;
	String backgroundMessage;
	Color labelColor = new Color(102, 255, 255);
	/**
	 * Text and color statusLabel is reset to when a model worker ends.
	 */
	String modelLabelText;
	Color highlightColor = new Color(102, 255, 102);
	/**
	 * Text and color statusLabel is reset to when the star color calibration ends.
	 */
	String previousLabel;
	Color defaultColor = new Color(204, 255, 255);

	/**
	 * Name the star analysis of the star color calibration logs its steps under.
	 */
	String detectionThreshold = "STAR COLOR CALIBRATION";
	/**
	 * Stars found in the area select boxes, one {R, G, B} intensity triple per star.
	 */
	ArrayList<double[]> starList = new ArrayList<double[]>();
	/**
	 * True when the boxes changed since the stars were last detected, so they are detected again.
	 */
	boolean useSelectionBoxes = true;

	/**
	 * Set when the window has been closed, and when a correction was applied to the image in the
	 * viewer; the parent worker waits for closed.
	 */
	volatile boolean closed = false;
	volatile boolean applied = false;

	/**
	 * Star color calibration parameters, see ColorCalibrationWorker2: the color relations
	 * 2.5 log(G/B) = 1 * 2.5 log(R/G) + 0 and 2.5 log(R/B) = 2 * 2.5 log(R/G) + 0 of stars, no
	 * preference weight, color bounds {0, 1}.
	 */
	private static final double colorSlopeGB = 1.0, colorOffsetGB = 0.0, colorSlopeRB = 2.0, colorOffsetRB = 0.0, colorWeight = 0.0, colorBound = 1.0;

	/**
	 * @param path name of the image, shown in the title
	 * @param imageData the image, 51 slots with the BufferedImage in [1]
	 * @param task one of the task names of the tools
	 * @param order initial model order of the light pollution model
	 * @param showCorrectedImage initial state of the corrected image / model toggle
	 * @param interactive show the window
	 * @param automaticBoxes start with a grid of area select boxes
	 * @param parent the worker that waits for this window, or null for a headless panel
	 */
	public CorrectionPanel(String path, Object[] imageData, String task, int order, boolean showCorrectedImage, boolean interactive, boolean automaticBoxes, ImageProcessingWorker parent) {
		super();
		this.path = path;
		this.imageData = imageData;
		this.task = task;
		this.parent = parent;
		// Slot 1 must hold a BufferedImage, or this cast fails.
		BufferedImage image = (BufferedImage) imageData[1];
		bandCount = image.getRaster().getNumBands();
		areaBoxes = new AreaBoxList(image.getWidth(), image.getHeight());

		buildControls(order, showCorrectedImage);
		if (automaticBoxes) placeBoxGrid();

		// With no parent the log stays untouched, no viewer selection is attached and no window is
		// shown.
		if (interactive && parent != null) {
			logArea.setText("");
			logArea.append(task + ": " + path + System.lineSeparator() + System.lineSeparator());
			areaBoxes.attachViewerSelection();
			showFrame();
		}
	}

	private static void style(JComponent component) {
		component.setFont(AstroPixelProcessor.font);
	}

	private JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		b.addActionListener(this);
		style(b);
		return b;
	}

	private void buildControls(int order, boolean showCorrectedImage) {
		statusLabel = new JLabel(" ");
		statusLabel.setForeground(defaultColor);
		style(statusLabel);
		boxCountLabel = new JLabel(areaBoxes.describe());
		boxCountLabel.setForeground(defaultColor);
		style(boxCountLabel);
		backgroundLabel = new JLabel(" ");
		backgroundLabel.setForeground(labelColor);
		style(backgroundLabel);

		String[] orders = new String[16];
		for (int i = 0; i < orders.length; i++) orders[i] = Integer.toString(i + 1);
		if (task.equals(vignettingTask)) {
			optionBox1 = new JComboBox<String>(VignetteFitWorker.MODEL_NAMES);
			// The 1-based order becomes a clamped index, e.g. order 5 with three models gives
			// index 2 and order 0 gives index 0.
			optionBox1.setSelectedIndex(Math.max(0, Math.min(order, VignetteFitWorker.MODEL_NAMES.length) - 1));
		} else {
			optionBox1 = new JComboBox<String>(orders);
			// Order is clamped to 1..16, e.g. 0 selects "1" and 20 selects "16".
			optionBox1.setSelectedIndex(Math.max(1, Math.min(order, orders.length)) - 1);
		}
		optionBox2 = new JComboBox<String>(new String[] { "25", "50", "75", "100", "150", "200" });
		// Defaults are 50-pixel boxes, 8 per row.
		optionBox2.setSelectedIndex(1);
		optionBox3 = new JComboBox<String>(new String[] { "4", "6", "8", "10", "12", "16" });
		optionBox3.setSelectedIndex(2);
		style(optionBox1);
		style(optionBox2);
		style(optionBox3);

		showCorrectedToggle = new JToggleButton(showCorrectedImage ? "SHOW CORRECTED IMAGE" : "SHOW CORRECTION MODEL", showCorrectedImage);
		showCorrectedToggle.setActionCommand("toggle");
		showCorrectedToggle.addActionListener(this);
		style(showCorrectedToggle);

		String calculateText = task.equals(starColorTask) ? "calibrate star colors"
				: task.equals(sampleBackgroundTask) ? "sample background" : "calculate";
		calibrateButton = button(calculateText, "calculate");
		addBoxButton = button("add box drawn in viewer", "addBox");
		gridButton = button("place box grid", "grid");
		removeBoxButton = button("remove last box", "removeBox");
		clearBoxesButton = button("clear boxes", "clearBoxes");
		closeButton = button("close", "close");
		showOriginalButton = button("show original image", "original");
		neutralizeButton = button("neutralize background", "neutralize");
		sampleButton = button("sample background", "sample");

		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		int row = 0;
		row = addRow(new JLabel(task), null, row);
		row = addRow(statusLabel, null, row);
		row = addRow(boxCountLabel, null, row);
		row = addRow(addBoxButton, removeBoxButton, row);
		row = addRow(gridButton, clearBoxesButton, row);
		row = addRow(label("box size"), optionBox2, row);
		row = addRow(label("boxes per row"), optionBox3, row);
		if (task.equals(lightPollutionTask)) row = addRow(label("model order"), optionBox1, row);
		if (task.equals(vignettingTask)) row = addRow(label("vignetting model"), optionBox1, row);
		if (task.equals(lightPollutionTask) || task.equals(vignettingTask)) row = addRow(showCorrectedToggle, null, row);
		// The sample background task already samples from its calculate button.
		if (!task.equals(sampleBackgroundTask)) row = addRow(sampleButton, null, row);
		row = addRow(backgroundLabel, null, row);
		row = addRow(showOriginalButton, neutralizeButton, row);
		row = addRow(calibrateButton, closeButton, row);
		logArea.setEditable(false);
		logArea.setFont(AstroPixelProcessor.font);
		logArea.setBackground(Color.DARK_GRAY);
		logArea.setForeground(new Color(204, 255, 255));
		JScrollPane scroll = new JScrollPane(logArea);
		scroll.setPreferredSize(new Dimension(420, 260));
		addRow(scroll, null, row);
	}

	private JLabel label(String text) {
		JLabel l = new JLabel(text);
		l.setForeground(defaultColor);
		style(l);
		return l;
	}

	private int addRow(JComponent first, JComponent second, int row) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		// A lone component spans both columns.
		c.gridwidth = (second == null) ? 2 : 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 4, 2, 4);
		if (first instanceof JLabel) first.setForeground(defaultColor);
		add(first, c);
		if (second != null) {
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = row;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(2, 4, 2, 4);
			add(second, c);
		}
		return row + 1;
	}

	private void showFrame() {
		frame = new JFrame(task + ": " + path);
		// The window close button goes through close(), so a running worker is cancelled and the
		// parent is released.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		if (AstroPixelProcessor.appIcon != null) frame.setIconImage(AstroPixelProcessor.appIcon);
		setOpaque(true);
		frame.setContentPane(this);
		frame.pack();
		// packed again when the status gets a text wider than the window, or GridBagLayout shrinks the log to a bare scrollbar
		statusLabel.addPropertyChangeListener("text", e -> SwingUtilities.invokeLater(() -> { if (getPreferredSize().width > getWidth()) frame.pack(); }));
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		frame.setVisible(true);
	}

	/**
	 * The area select boxes, one {left, right, top, bottom} row per box.
	 */
	int[][] getSelectionBoxes() {
		return areaBoxes.toArray();
	}

	/**
	 * The boxes the background sampler measures; the same area select boxes.
	 */
	int[][] getSampleRegions() {
		return areaBoxes.toArray();
	}

	private void placeBoxGrid() {
		int boxSize = Integer.parseInt((String) optionBox2.getSelectedItem());
		int perRow = Integer.parseInt((String) optionBox3.getSelectedItem());
		areaBoxes.placeGrid(perRow, boxSize);
		boxesChanged();
	}

	private void boxesChanged() {
		useSelectionBoxes = true;
		boxCountLabel.setText(areaBoxes.describe());
	}

	/**
	 * The model order, or for vignetting the number of the vignetting model (1, 2 or 3).
	 */
	int getModelOrder() {
		return optionBox1.getSelectedIndex() + 1;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("addBox".equals(command)) {
			// False when no box is drawn in the viewer.
			if (areaBoxes.addViewerSelection()) boxesChanged();
			else statusLabel.setText("draw a box on the image in the viewer first");
		} else if ("grid".equals(command)) {
			placeBoxGrid();
		} else if ("removeBox".equals(command)) {
			areaBoxes.removeLast();
			boxesChanged();
		} else if ("clearBoxes".equals(command)) {
			areaBoxes.clear();
			boxesChanged();
		} else if ("calculate".equals(command)) {
			calculate(true);
		} else if ("sample".equals(command)) {
			sampleBackground();
		} else if ("toggle".equals(command)) {
			showCorrectedToggle.setText(showCorrectedToggle.isSelected() ? "SHOW CORRECTED IMAGE" : "SHOW CORRECTION MODEL");
			// An existing model is shown again the other way without calculating it anew
			if (currentModel != null) calculate(false);
		} else if ("original".equals(command) || "neutralize".equals(command)) {
			// One worker at a time; clicks are ignored while one runs.
			if (runningWorker != null && !runningWorker.isDone()) return;
			// The viewer shows the image as it was given to the tool, with or without a
			// neutralized background, so no correction stays applied
			if ("original".equals(command)) runningWorker = new MakeCloneOfImageAndSendToViewerWorker(this, imageData);
			else runningWorker = new NeutralizeBackgroundOfImageAndSendToViewerWorker(this, imageData, true);
			// The viewer image now carries no correction.
			applied = false;
			// No property listener is added, so these workers never set currentModel or applied.
			runningWorker.execute();
		} else if ("close".equals(command)) {
			close();
		}
	}

	/**
	 * Starts the worker of this panel's task.
	 */
	private void calculate(boolean recalculate) {
		if (runningWorker != null && !runningWorker.isDone()) return;
		// The star calibration may run without boxes while the boxes are unchanged since the last
		// detection.
		if (recalculate && areaBoxes.size() == 0 && !(task.equals(starColorTask) && !useSelectionBoxes)) {
			statusLabel.setText("please place area select boxes first");
			return;
		}
		if (task.equals(lightPollutionTask) || task.equals(vignettingTask)) {
			// The light pollution model needs at least 3 boxes
			if (recalculate && areaBoxes.size() < 3) {
				statusLabel.setText("please place at least 3 area select boxes");
				return;
			}
			statusLabel.setText("calculating...");
			modelLabelText = "model ready: place boxes and calculate again, or close";
			// One statistics row per box; the model worker writes each box's largest residual
			// distance, in sigma from the median, into slot 8.
			if (recalculate) {
				ArrayList<double[]> boxStats = new ArrayList<double[]>();
				// One 9-slot row per box in box order, shared through
				// IntegrationController.columnStats.
				for (int i = 0; i < areaBoxes.size(); i++) boxStats.add(new double[9]);
				IntegrationController.columnStats = boxStats;
			}
			if (task.equals(lightPollutionTask))
				runningWorker = new LightPollutionModelWorker(this, imageData, getModelOrder(), recalculate);
			else
				runningWorker = new VignetteModelWorker(this, imageData, getModelOrder(), recalculate);
		} else if (task.equals(starColorTask)) {
			statusLabel.setText("calibrating star colors...");
			previousLabel = "star colors calibrated: adjust boxes and calibrate again, or close";
			double background = 0;
			// Slot 30 is optional; without it the background is 0.
			if (imageData[30] != null) background = ((double[]) imageData[30])[0];
			double saturation = StatisticsUtils.maxPixelValue(imageData);
			runningWorker = new CalibrateStarColorsTask(this, imageData, background, colorSlopeGB, colorOffsetGB, colorSlopeRB, colorOffsetRB, colorWeight, colorBound, "star color calibration", saturation);
		} else if (task.equals(sampleBackgroundTask)) {
			sampleBackground();
			return;
		} else {
			return;
		}
		// Only model and star workers are watched; sampleBackground returns before this point.
		runningWorker.addPropertyChangeListener(this);
		runningWorker.execute();
	}

	/**
	 * Measures background and scale per channel in the area select boxes and logs them; offered
	 * in every correction window.
	 */
	private void sampleBackground() {
		if (runningWorker != null && !runningWorker.isDone()) return;
		if (areaBoxes.size() == 0) {
			backgroundLabel.setText("please place area select boxes first");
			return;
		}
		backgroundLabel.setText("sampling background...");
		backgroundMessage = "background sampled: adjust boxes and sample again";
		runningWorker = new SampleBackgroundWorker(this, imageData, 0);
		runningWorker.execute();
	}

	/**
	 * Keeps the model of a finished model worker and notes whether a corrected image went to the
	 * viewer.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the transition to DONE is handled; progress and other state events are ignored.
		if (!"state".equals(evt.getPropertyName()) || evt.getNewValue() != SwingWorker.StateValue.DONE) return;
		SwingWorker worker = (SwingWorker) evt.getSource();
		if (worker.isCancelled()) return;
		Object result = null;
		try {
			result = worker.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException ignore) {
			// the worker's own done() reports it
		} catch (CancellationException ignore) {
		}
		if (result == null) return;
		if (worker instanceof LightPollutionModelWorker || worker instanceof VignetteModelWorker) {
			currentModel = (Object[]) result;
			// The model is kept either way, but applied is set only when the corrected image went
			// to the viewer.
			applied = showCorrectedToggle.isSelected();
		} else if (worker instanceof CalibrateStarColorsTask) {
			applied = true;
		}
	}

	/**
	 * Headless use: builds the light pollution model of the image from the area select boxes and
	 * returns it (the result array of BackgroundModelWorker, as LightPollutionModelCalibrator
	 * takes it), or null when no model could be built.
	 */
	Object[] buildCorrections() {
		int[][] selections = getSelectionBoxes();
		// Fewer than 3 boxes gives null, the same minimum as the interactive model.
		if (selections.length < 3) return null;
		String imageType = AstroPixelProcessor.locationEstimators[1];
		String statistic = AstroPixelProcessor.scaleEstimators[1];
		LokationAndScaleEstimateWorker bs = new LokationAndScaleEstimateWorker(imageData, null, imageType, statistic, true, -1, -1, -1, true, 0, selections, false);
		IntegrationController.locationScaleExecutor.submit(bs);
		try {
			// Blocks the calling thread until the estimate is done.
			bs.get();
		} catch (InterruptedException e) {
			bs.cancel(true);
			return null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
			return null;
		} catch (CancellationException e) {
			return null;
		}
		Object[] oi = bs.getOutputs();
		int[][] backgroundLocationInfo = (int[][]) oi[0];
		double[][] medianValues = (double[][]) oi[1];
		// Per channel and box: the first two values of the box's location info, then that
		// channel's median in the box.
		double[][][] backgroundDoubles = new double[bandCount][selections.length][3];
		for (int i = 0; i < bandCount; i++) {
			for (int j = 0; j < selections.length; j++) {
				backgroundDoubles[i][j][0] = backgroundLocationInfo[j][0];
				backgroundDoubles[i][j][1] = backgroundLocationInfo[j][1];
				backgroundDoubles[i][j][2] = medianValues[i][j];
			}
		}
		BufferedImage img = ImageOps.createCompatible((BufferedImage) imageData[1], false);
		BackgroundModelWorker bxw = new BackgroundModelWorker(img, backgroundDoubles, false, true, getModelOrder());
		// Runs the worker, then blocks on its result.
		bxw.execute();
		try {
			currentModel = bxw.get();
		} catch (InterruptedException e) {
			bxw.cancel(true);
			return null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CreateBackgroundModelObject"));
			return null;
		} catch (CancellationException e) {
			return null;
		}
		return currentModel;
	}

	/**
	 * Drops the image and the model.
	 */
	void release() {
		imageData = null;
		currentModel = null;
		starList = null;
	}

	/**
	 * Closes the window: a running worker is cancelled, the viewer's selection handler is taken
	 * off and the waiting parent worker is released.
	 */
	void close() {
		// A second call, e.g. the close button after the window close button, does nothing.
		if (closed) return;
		if (runningWorker != null && !runningWorker.isDone()) runningWorker.cancel(true);
		runningWorker = null;
		// Detached whenever there is a parent, even though it is attached only for an interactive
		// panel.
		if (parent != null) AreaBoxList.detachViewerSelection();
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
		release();
		// Set last: the volatile write comes after the worker is cancelled, the frame disposed and
		// the data dropped, so a parent that sees closed also sees those changes.
		closed = true;
	}
}
