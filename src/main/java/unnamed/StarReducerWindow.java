package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The star reducer tool window of one ReductionRunner. It holds the controls, the image loaded
 * into the tool (viewerImages), the last reduced or starless result (reducedImages) and the star
 * analysis the reductions reuse. StarReducerImageLoader does the work and switches the controls.
 *
 * The sliders: star size % (starSizeSlider), peak intensity % (peakIntensitySlider), threshold =
 * K*noise (thresholdSlider), correction radius (correctionRadiusSlider, tenths) and correct star halo
 * (starHaloSlider, tenths); StarReducerImageLoader passes them on in this order to the
 * StarReducerWorker's star size, peak intensity, kappa, correction radius and halo correction.
 * keepBackgroundBox asks for a starless image.
 */
class StarReducerWindow extends JPanel implements ActionListener {

	final ReductionRunner runner;

	JFrame frame;
	JLabel statusLabel;
	JToggleButton showToggleButton;
	JButton saveButton, calculateButton, previewButton, cancelButton, closeButton;
	JSlider starSizeSlider, peakIntensitySlider, thresholdSlider, correctionRadiusSlider, starHaloSlider;
	JCheckBox keepBackgroundBox, autoSettingsCheckBox;
	JProgressBar progressBar;

	/**
	 * Set by StarReducerImageLoader once the star analysis is complete; reducing asks it to report
	 * the progress of the full run.
	 */
	volatile boolean analysisReady, reducing;
	volatile StarAnalyzer starAnalysis;
	/**
	 * The image of the tool and the last result.
	 */
	volatile Object[] viewerImages, reducedImages;

	StarReducerWindow(ReductionRunner runner, MainWindow window) {
		this.runner = runner;

		statusLabel = makeLabel("loading image...");

		// The percentages are truncated to whole numbers for the slider.
		starSizeSlider = makeSlider(0, 100, (int)runner.starSizePercent, new StarSizeListener(runner, window));
		peakIntensitySlider = makeSlider(0, 100, (int)runner.peakIntensityPercent, new PeakIntensityListener(runner, window));
		thresholdSlider = makeSlider(1, 20, runner.thresholdK, new ThresholdListener(runner, window));
		// Correction radius and halo sliders hold tenths. For example, a radius of 2.5 sits at 25;
		// the ranges 0..100 and 0..50 stand for 0..10.0 and 0..5.0.
		correctionRadiusSlider = makeSlider(0, 100, Math.round(runner.correctionRadius * 10), new CorrectionRadiusListener(runner, window));
		starHaloSlider = makeSlider(0, 50, Math.round(runner.starHaloCorrection * 10), new StarHaloListener(runner, window));

		keepBackgroundBox = new JCheckBox("starless image");
		keepBackgroundBox.setFont(AstroPixelProcessor.defaultFont);
		keepBackgroundBox.setBackground(Color.DARK_GRAY);
		keepBackgroundBox.setForeground(new Color(204, 255, 255));
		autoSettingsCheckBox = new JCheckBox("auto settings");
		autoSettingsCheckBox.setFont(AstroPixelProcessor.defaultFont);
		autoSettingsCheckBox.setBackground(Color.DARK_GRAY);
		autoSettingsCheckBox.setForeground(new Color(204, 255, 255));
		autoSettingsCheckBox.addActionListener(new ControlEnableListener(runner, window));

		showToggleButton = new JToggleButton("show original/reduced");
		showToggleButton.setFont(AstroPixelProcessor.defaultFont);
		// These controls start disabled; StarReducerImageLoader switches them once there is
		// something to show, save or cancel.
		showToggleButton.setEnabled(false);
		showToggleButton.addItemListener(new OriginalReducedListener(runner, window));

		calculateButton = makeButton("calculate", "calculate");
		previewButton = makeButton("preview", "preview");
		cancelButton = makeButton("cancel", "cancel");
		saveButton = makeButton("save", "save");
		closeButton = makeButton("close", "close");
		saveButton.setEnabled(false);
		cancelButton.setEnabled(false);

		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);

		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		int row = 0;
		// The grid has two columns: labels on the left and controls on the right. The status line
		// and the progress bar span both columns.
		place(statusLabel, 0, row++, 2);
		place(runner.starSizeLabel, 0, row, 1);
		place(starSizeSlider, 1, row++, 1);
		place(runner.peakIntensityLabel, 0, row, 1);
		place(peakIntensitySlider, 1, row++, 1);
		place(runner.thresholdLabel, 0, row, 1);
		place(thresholdSlider, 1, row++, 1);
		place(runner.correctionRadiusLabel, 0, row, 1);
		place(correctionRadiusSlider, 1, row++, 1);
		place(runner.starHaloLabel, 0, row, 1);
		place(starHaloSlider, 1, row++, 1);
		place(autoSettingsCheckBox, 0, row, 1);
		place(keepBackgroundBox, 1, row++, 1);
		place(previewButton, 0, row, 1);
		place(calculateButton, 1, row++, 1);
		place(showToggleButton, 0, row, 1);
		place(cancelButton, 1, row++, 1);
		place(saveButton, 0, row, 1);
		place(closeButton, 1, row++, 1);
		place(progressBar, 0, row++, 2);
	}

	/**
	 * Runs on the event dispatch thread.
	 */
	void showWindow() {
		frame = new JFrame("star reducer");
		// The frame's close button does nothing; the window is closed through the close command.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		JComponent content = this;
		// The panel is made opaque because it becomes the frame's content pane.
		content.setOpaque(true);
		frame.setContentPane(content);
		frame.pack();
		frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
		frame.setVisible(true);
	}

	void closeWindow() {
		if(frame != null) {
			frame.setVisible(false);
			frame.dispose();
			frame = null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if("preview".equals(command)) {
			// reuses the background reconstruction of the last run
			runner.reduce();
		} else if("calculate".equals(command)) {
			// a full run: the cached reconstruction and star selection are dropped first
			if(starAnalysis != null) {
				starAnalysis.previewImage = null;
				starAnalysis.previewList = null;
				starAnalysis.psfSamples = null;
			}
			runner.reduce();
		} else if("cancel".equals(command)) {
			runner.cancel();
		} else if("save".equals(command)) {
			runner.finish(true);
		} else if("close".equals(command)) {
			runner.finish(false);
			// The reload is queued on the event thread and runs after finish(false) has returned.
			SwingUtilities.invokeLater(new ReloadTask2(runner, runner.context));
		}
	}

	private JSlider makeSlider(int min, int max, int value, javax.swing.event.ChangeListener listener) {
		// JSlider rejects a starting value outside min..max with an IllegalArgumentException, so
		// the runner's settings must lie in each slider's range.
		JSlider slider = new JSlider(JSlider.HORIZONTAL, min, max, value);
		slider.setBackground(Color.DARK_GRAY);
		slider.addChangeListener(listener);
		return slider;
	}

	private static JLabel makeLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.labelFont);
		label.setForeground(new Color(204, 255, 255));
		return label;
	}

	private JButton makeButton(String text, String command) {
		JButton button = new JButton(text);
		button.setFont(AstroPixelProcessor.defaultFont);
		button.setActionCommand(command);
		button.addActionListener(this);
		return button;
	}

	private void place(java.awt.Component component, int x, int y, int width) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = width;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(4, 4, 4, 4);
		add(component, gc);
	}
}
