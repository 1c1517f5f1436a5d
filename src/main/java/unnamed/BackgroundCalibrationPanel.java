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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The interactive background calibration window. The user draws area select boxes on the image
 * viewer over background only and adds them here, or places a grid of boxes; calibrate runs
 * CalibrateBackgroundAndShowResultTask on the original image, which neutralizes the background
 * to the levels measured in the boxes and shows the result in the viewer.
 */
public class BackgroundCalibrationPanel extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * Wait dialog of the running calibration.
	 */
	static WaitDialog progressPanel;
	/**
	 * Log of the background calibration window.
	 */
	static JTextArea statusArea = new JTextArea(12, 44);
	/**
	 * The line the calibration is about to append to statusArea.
	 */
	static String statusMessage;

	private final String path;
	private Object[] imageData;
	private final String task;
	private final ImageProcessingWorker parent;
	private final AreaBoxList areaBoxes;
	private JFrame frame;
	private SwingWorker runningWorker;

	JButton calibrateButton;
	JButton addBoxButton, gridButton, removeBoxButton, clearBoxesButton, closeButton;
	JComboBox<String> boxSizeBox, boxesPerRowBox;
	JLabel statusLabel;
	JLabel boxCountLabel;
	/**
	 * Text and color statusLabel is reset to when a calibration ends.
	 */
	String doneMessage;
	Color statusColor = new Color(102, 255, 102);
	private Color defaultColor = new Color(204, 255, 255);
	/**
	 * Magenta - green constant in hundredths, shown by constantLabel.
	 */
	JSlider magentaGreenSlider;
	JLabel constantLabel;

	/**
	 * volatile so threads other than the event thread see close and apply as soon as they happen.
	 */
	volatile boolean closed = false;
	volatile boolean applied = false;

	BackgroundCalibrationPanel(String path, Object[] imageData, String task, ImageProcessingWorker parent) {
		super();
		this.path = path;
		this.imageData = imageData;
		this.task = task;
		this.parent = parent;
		// imageData[1] must be a BufferedImage. Its size bounds the boxes.
		BufferedImage image = (BufferedImage) imageData[1];
		areaBoxes = new AreaBoxList(image.getWidth(), image.getHeight());
		buildControls();
		// statusArea is static and shared by every panel. It is emptied so the log starts with
		// this task.
		statusArea.setText("");
		statusArea.append(task + ": " + path + System.lineSeparator() + System.lineSeparator());
		// Without a parent no viewer selection is attached and no window is shown.
		if (parent != null) {
			areaBoxes.attachViewerSelection();
			showFrame();
		}
	}

	private JButton button(String text, String command) {
		JButton b = new JButton(text);
		b.setActionCommand(command);
		b.addActionListener(this);
		b.setFont(AstroPixelProcessor.font);
		return b;
	}

	private JLabel label(String text) {
		JLabel l = new JLabel(text);
		l.setForeground(defaultColor);
		l.setFont(AstroPixelProcessor.font);
		return l;
	}

	private void buildControls() {
		statusLabel = label("draw area select boxes on background in the viewer");
		boxCountLabel = label(areaBoxes.describe());
		boxSizeBox = new JComboBox<String>(new String[] { "25", "50", "75", "100", "150", "200" });
		// Index 1 selects 50 pixel boxes.
		boxSizeBox.setSelectedIndex(1);
		boxesPerRowBox = new JComboBox<String>(new String[] { "4", "6", "8", "10", "12", "16" });
		// Index 2 selects 8 boxes per row.
		boxesPerRowBox.setSelectedIndex(2);
		boxSizeBox.setFont(AstroPixelProcessor.font);
		boxesPerRowBox.setFont(AstroPixelProcessor.font);
		// The range -100 to 100 is in hundredths, giving a constant from -1.00 to 1.00.
		magentaGreenSlider = new JSlider(JSlider.HORIZONTAL, -100, 100, 0);
		magentaGreenSlider.setBackground(Color.DARK_GRAY);
		constantLabel = label("MAGENTA - GREEN: CONSTANT: " + AstroPixelProcessor.decimalFormat.format(0.0));
		magentaGreenSlider.addChangeListener(new MagentaGreenSliderListener(this));
		calibrateButton = button("calibrate background", "calibrate");
		addBoxButton = button("add box drawn in viewer", "addBox");
		gridButton = button("place box grid", "grid");
		removeBoxButton = button("remove last box", "removeBox");
		clearBoxesButton = button("clear boxes", "clearBoxes");
		closeButton = button("close", "close");

		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		int row = 0;
		row = addRow(label(task), null, row);
		row = addRow(statusLabel, null, row);
		row = addRow(boxCountLabel, null, row);
		row = addRow(addBoxButton, removeBoxButton, row);
		row = addRow(gridButton, clearBoxesButton, row);
		row = addRow(label("box size"), boxSizeBox, row);
		row = addRow(label("boxes per row"), boxesPerRowBox, row);
		row = addRow(constantLabel, null, row);
		row = addRow(magentaGreenSlider, null, row);
		row = addRow(calibrateButton, closeButton, row);
		statusArea.setEditable(false);
		statusArea.setFont(AstroPixelProcessor.font);
		statusArea.setBackground(Color.DARK_GRAY);
		statusArea.setForeground(defaultColor);
		JScrollPane scroll = new JScrollPane(statusArea);
		scroll.setPreferredSize(new Dimension(420, 200));
		addRow(scroll, null, row);
	}

	private int addRow(JComponent first, JComponent second, int row) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		// A lone component spans both columns.
		c.gridwidth = (second == null) ? 2 : 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 4, 2, 4);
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
		// The title bar close also goes through close(), so a running calibration is cancelled and
		// the selection handler comes off.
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
	int[][] getAreaBoxes() {
		return areaBoxes.toArray();
	}

	void placeBoxGrid() {
		// The selected items are the fixed digit strings of the combo boxes, so parseInt gets only
		// numbers.
		areaBoxes.placeGrid(Integer.parseInt((String) boxesPerRowBox.getSelectedItem()), Integer.parseInt((String) boxSizeBox.getSelectedItem()));
		boxCountLabel.setText(areaBoxes.describe());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("addBox".equals(command)) {
			if (!areaBoxes.addViewerSelection()) statusLabel.setText("draw a box on the image in the viewer first");
		} else if ("grid".equals(command)) {
			placeBoxGrid();
		} else if ("removeBox".equals(command)) {
			areaBoxes.removeLast();
		} else if ("clearBoxes".equals(command)) {
			areaBoxes.clear();
		} else if ("calibrate".equals(command)) {
			calibrate();
		} else if ("close".equals(command)) {
			close();
		}
		// Refreshed after every command, including ones that change no box.
		boxCountLabel.setText(areaBoxes.describe());
	}

	/**
	 * Starts the calibration on the original image.
	 */
	void calibrate() {
		// Only one calibration runs at a time. Clicks while it works are ignored.
		if (runningWorker != null && !runningWorker.isDone()) return;
		if (areaBoxes.size() == 0) {
			statusLabel.setText("please place area select boxes first");
			return;
		}
		statusLabel.setText("calibrating background...");
		doneMessage = "background calibrated: adjust boxes and calibrate again, or close";
		runningWorker = new CalibrateBackgroundAndShowResultTask(this, imageData);
		runningWorker.addPropertyChangeListener(this);
		runningWorker.execute();
	}

	/**
	 * Notes that a calibrated image went to the viewer.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the final DONE state of the worker counts.
		if (!"state".equals(evt.getPropertyName()) || evt.getNewValue() != SwingWorker.StateValue.DONE) return;
		SwingWorker worker = (SwingWorker) evt.getSource();
		// get() on a cancelled worker throws. A cancelled run never sets applied.
		if (worker.isCancelled()) return;
		try {
			// A null result means no image went to the viewer, so applied keeps its value.
			if (worker.get() != null) applied = true;
		} catch (Exception ignore) {
			// the worker's own done() reports it
		}
	}

	/**
	 * Closes the window: a running calibration is cancelled, the viewer's selection handler is
	 * taken off and the waiting parent worker is released.
	 */
	void close() {
		// Both the close button and the window close call this, so a second call returns at once.
		if (closed) return;
		if (runningWorker != null && !runningWorker.isDone()) runningWorker.cancel(true);
		runningWorker = null;
		// The handler is taken off only when the constructor attached it, which needs a parent.
		if (parent != null) AreaBoxList.detachViewerSelection();
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
		// Drops the reference so the image data does not stay held by a closed panel.
		imageData = null;
		closed = true;
	}
}
