package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The RGB combine window. It holds up to nine channels, each an Object[] {file, description, image
 * data, filter, formula} in selectedItems, added by ImageChannelLoader (with a
 * CompositeFormulaDialog per channel) and removed with the ChannelRemovalPanel. Every channel gets
 * an R, G, B and lightness slider (ColorSliderListener turns them into the shares CombineWorker
 * mixes with), a bg slider and an x slider (thousandths; one listener per channel, see
 * backgroundListeners and zoomListeners). New channels start from the preset of their composite
 * formula and filter. preview and save run a CombineWorker.
 *
 * It is constructed on the event dispatch thread for CombineRgbWorker, whose background thread then
 * waits until finished is set by the close button.
 */
public class ColorMixer extends JPanel implements ActionListener, PropertyChangeListener {

	/**
	 * Set when the window is closed; CombineRgbWorker polls it from its own thread.
	 */
	volatile boolean finished;

	/**
	 * Composite suffix of the output name, {@code <name>-<filter>}, read by CombineWorker.
	 */
	static JComboBox filterCombo = new JComboBox(new String[] { "RGB", "LRGB", "HaRGB", "LHaRGB", "HSO", "SHO", "HOO", "RGBSHO", "LRGBSHO", "RGBHSO", "LRGBHSO", "RGBHOO", "LRGBHOO", "custom" });
	/**
	 * Composite formula offered by the next CompositeFormulaDialog; same items and order as
	 * CompositeFormulaDialog.formulaNames. ComboSelectionListener and FormulaSelectionListener keep
	 * the two in step.
	 */
	static JComboBox formulaCombo = new JComboBox(CompositeFormulaDialog.formulaNames);
	/**
	 * Set by ImageChannelLoader while it loads files from disk, cleared when it is done; no other
	 * load is started meanwhile.
	 */
	static boolean loadingFlag;

	/**
	 * The channels, at most nine.
	 */
	ArrayList selectedItems = new ArrayList();

	/**
	 * Every array is indexed by channel 0..8. Channels in selectedItems past the ninth get no
	 * sliders and are not shown.
	 */
	JSlider[] redSliders = new JSlider[9], greenSliders = new JSlider[9], blueSliders = new JSlider[9], lightnessSliders = new JSlider[9];
	JSlider[] backgroundSliders = new JSlider[9], zoomSliders = new JSlider[9];

	// red slider values, their shares in % and the labels of both, of channels 0..8; written by ColorSliderListener
	int redValue0, redValue1, redValue2, redValue3, redValue4, redValue5, redValue6, redValue7, redValue8;
	int redPercent0, redPercent1, redPercent2, redPercent3, redPercent4, redPercent5, redPercent6, redPercent7, redPercent8;
	JLabel redValueLabel0, redValueLabel1, redValueLabel2, redValueLabel3, redValueLabel4, redValueLabel5, redValueLabel6, redValueLabel7, redValueLabel8;
	JLabel redPercentLabel0, redPercentLabel1, redPercentLabel2, redPercentLabel3, redPercentLabel4, redPercentLabel5, redPercentLabel6, redPercentLabel7, redPercentLabel8;
	// green slider values, their shares in % and the labels of both, of channels 0..8; written by ColorSliderListener
	int greenValue0, greenValue1, greenValue2, greenValue3, greenValue4, greenValue5, greenValue6, greenValue7, greenValue8;
	int greenPercent0, greenPercent1, greenPercent2, greenPercent3, greenPercent4, greenPercent5, greenPercent6, greenPercent7, greenPercent8;
	JLabel greenValueLabel0, greenValueLabel1, greenValueLabel2, greenValueLabel3, greenValueLabel4, greenValueLabel5, greenValueLabel6, greenValueLabel7, greenValueLabel8;
	JLabel greenPercentLabel0, greenPercentLabel1, greenPercentLabel2, greenPercentLabel3, greenPercentLabel4, greenPercentLabel5, greenPercentLabel6, greenPercentLabel7, greenPercentLabel8;
	// blue slider values, their shares in % and the labels of both, of channels 0..8; written by ColorSliderListener
	int blueValue0, blueValue1, blueValue2, blueValue3, blueValue4, blueValue5, blueValue6, blueValue7, blueValue8;
	int bluePercent0, bluePercent1, bluePercent2, bluePercent3, bluePercent4, bluePercent5, bluePercent6, bluePercent7, bluePercent8;
	JLabel blueValueLabel0, blueValueLabel1, blueValueLabel2, blueValueLabel3, blueValueLabel4, blueValueLabel5, blueValueLabel6, blueValueLabel7, blueValueLabel8;
	JLabel bluePercentLabel0, bluePercentLabel1, bluePercentLabel2, bluePercentLabel3, bluePercentLabel4, bluePercentLabel5, bluePercentLabel6, bluePercentLabel7, bluePercentLabel8;
	// lightness slider values, their shares in % and the labels of both, of channels 0..8; written by ColorSliderListener
	int lightnessValue0, lightnessValue1, lightnessValue2, lightnessValue3, lightnessValue4, lightnessValue5, lightnessValue6, lightnessValue7, lightnessValue8;
	int lightnessPercent0, lightnessPercent1, lightnessPercent2, lightnessPercent3, lightnessPercent4, lightnessPercent5, lightnessPercent6, lightnessPercent7, lightnessPercent8;
	JLabel lightnessValueLabel0, lightnessValueLabel1, lightnessValueLabel2, lightnessValueLabel3, lightnessValueLabel4, lightnessValueLabel5, lightnessValueLabel6, lightnessValueLabel7, lightnessValueLabel8;
	JLabel lightnessPercentLabel0, lightnessPercentLabel1, lightnessPercentLabel2, lightnessPercentLabel3, lightnessPercentLabel4, lightnessPercentLabel5, lightnessPercentLabel6, lightnessPercentLabel7, lightnessPercentLabel8;
	// bg slider values (thousandths) of channels 0..8, in this order, and their labels; each is
	// written by its own listener (see backgroundListeners)
	int backgroundValue, secondBackgroundValue, thirdBackgroundValue, fourthBackgroundValue, fifthBackgroundValue, sixthBackgroundValue, seventhBackgroundValue, eighthBackgroundValue, ninthBackgroundValue;
	JLabel backgroundLabel, secondBackgroundLabel, thirdBackgroundLabel, fourthBackgroundLabel, fifthBackgroundLabel, sixthBackgroundLabel, seventhBackgroundLabel, eighthBackgroundLabel, ninthBackgroundLabel;
	// x slider values (thousandths) of channels 0..8, in this order, and their labels
	int zoomValue, secondZoomValue, thirdZoomValue, fourthZoomValue, fifthZoomValue, sixthZoomValue, seventhZoomValue, eighthZoomValue, ninthZoomValue;
	JLabel zoomLabel, secondZoomLabel, thirdZoomLabel, fourthZoomLabel, fifthZoomLabel, sixthZoomLabel, seventhZoomLabel, eighthZoomLabel, ninthZoomLabel;

	/**
	 * Description of the channel whose name the row workers carry.
	 */
	JComboBox nameCombo;

	JFrame frame;
	private JPanel channelPanel;
	private JLabel messageLabel;
	private JButton addButton, removeButton, resetButton, previewButton, saveButton, closeButton;
	private JLabel[] descriptionLabels = new JLabel[9];
	/**
	 * Settings (R, G, B, L, bg, x) of the channels shown, kept over a reload.
	 */
	private IdentityHashMap settings = new IdentityHashMap();
	private ArrayList shownItems = new ArrayList();
	private ChannelRemovalPanel removalPanel;
	private Timer removalTimer;
	private SwingWorker runningTask;

	ColorMixer() {
		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);

		// One ColorSliderListener serves the R, G, B and L sliders of every channel. The bg and x
		// sliders each get a listener per channel, since each writes its own field.
		ColorSliderListener colorListener = new ColorSliderListener(this);
		ChangeListener[] bgListeners = backgroundListeners();
		ChangeListener[] xListeners = zoomListeners();
		for(int i = 0; i < 9; i++) {
			redSliders[i] = makeSlider(0, 100, 0, colorListener);
			greenSliders[i] = makeSlider(0, 100, 0, colorListener);
			blueSliders[i] = makeSlider(0, 100, 0, colorListener);
			lightnessSliders[i] = makeSlider(0, 100, 0, colorListener);
			// The bg slider runs from -250 to 250 thousandths, that is -0.25 to 0.25.
			backgroundSliders[i] = makeSlider(-250, 250, 0, bgListeners[i]);
			// The x slider runs from 0 to 5000 thousandths and starts at 1000, the "x 1" of its
			// label.
			zoomSliders[i] = makeSlider(0, 5000, 1000, xListeners[i]);
			descriptionLabels[i] = makeLabel(" ");
		}
		redValueLabel0 = makeLabel("R 0 ");
		redPercentLabel0 = makeLabel("T 0 % ");
		redValueLabel1 = makeLabel("R 0 ");
		redPercentLabel1 = makeLabel("T 0 % ");
		redValueLabel2 = makeLabel("R 0 ");
		redPercentLabel2 = makeLabel("T 0 % ");
		redValueLabel3 = makeLabel("R 0 ");
		redPercentLabel3 = makeLabel("T 0 % ");
		redValueLabel4 = makeLabel("R 0 ");
		redPercentLabel4 = makeLabel("T 0 % ");
		redValueLabel5 = makeLabel("R 0 ");
		redPercentLabel5 = makeLabel("T 0 % ");
		redValueLabel6 = makeLabel("R 0 ");
		redPercentLabel6 = makeLabel("T 0 % ");
		redValueLabel7 = makeLabel("R 0 ");
		redPercentLabel7 = makeLabel("T 0 % ");
		redValueLabel8 = makeLabel("R 0 ");
		redPercentLabel8 = makeLabel("T 0 % ");
		greenValueLabel0 = makeLabel("G 0 ");
		greenPercentLabel0 = makeLabel("T 0 % ");
		greenValueLabel1 = makeLabel("G 0 ");
		greenPercentLabel1 = makeLabel("T 0 % ");
		greenValueLabel2 = makeLabel("G 0 ");
		greenPercentLabel2 = makeLabel("T 0 % ");
		greenValueLabel3 = makeLabel("G 0 ");
		greenPercentLabel3 = makeLabel("T 0 % ");
		greenValueLabel4 = makeLabel("G 0 ");
		greenPercentLabel4 = makeLabel("T 0 % ");
		greenValueLabel5 = makeLabel("G 0 ");
		greenPercentLabel5 = makeLabel("T 0 % ");
		greenValueLabel6 = makeLabel("G 0 ");
		greenPercentLabel6 = makeLabel("T 0 % ");
		greenValueLabel7 = makeLabel("G 0 ");
		greenPercentLabel7 = makeLabel("T 0 % ");
		greenValueLabel8 = makeLabel("G 0 ");
		greenPercentLabel8 = makeLabel("T 0 % ");
		blueValueLabel0 = makeLabel("B 0 ");
		bluePercentLabel0 = makeLabel("T 0 % ");
		blueValueLabel1 = makeLabel("B 0 ");
		bluePercentLabel1 = makeLabel("T 0 % ");
		blueValueLabel2 = makeLabel("B 0 ");
		bluePercentLabel2 = makeLabel("T 0 % ");
		blueValueLabel3 = makeLabel("B 0 ");
		bluePercentLabel3 = makeLabel("T 0 % ");
		blueValueLabel4 = makeLabel("B 0 ");
		bluePercentLabel4 = makeLabel("T 0 % ");
		blueValueLabel5 = makeLabel("B 0 ");
		bluePercentLabel5 = makeLabel("T 0 % ");
		blueValueLabel6 = makeLabel("B 0 ");
		bluePercentLabel6 = makeLabel("T 0 % ");
		blueValueLabel7 = makeLabel("B 0 ");
		bluePercentLabel7 = makeLabel("T 0 % ");
		blueValueLabel8 = makeLabel("B 0 ");
		bluePercentLabel8 = makeLabel("T 0 % ");
		lightnessValueLabel0 = makeLabel("L 0 ");
		lightnessPercentLabel0 = makeLabel("L 0 %");
		lightnessValueLabel1 = makeLabel("L 0 ");
		lightnessPercentLabel1 = makeLabel("L 0 %");
		lightnessValueLabel2 = makeLabel("L 0 ");
		lightnessPercentLabel2 = makeLabel("L 0 %");
		lightnessValueLabel3 = makeLabel("L 0 ");
		lightnessPercentLabel3 = makeLabel("L 0 %");
		lightnessValueLabel4 = makeLabel("L 0 ");
		lightnessPercentLabel4 = makeLabel("L 0 %");
		lightnessValueLabel5 = makeLabel("L 0 ");
		lightnessPercentLabel5 = makeLabel("L 0 %");
		lightnessValueLabel6 = makeLabel("L 0 ");
		lightnessPercentLabel6 = makeLabel("L 0 %");
		lightnessValueLabel7 = makeLabel("L 0 ");
		lightnessPercentLabel7 = makeLabel("L 0 %");
		lightnessValueLabel8 = makeLabel("L 0 ");
		lightnessPercentLabel8 = makeLabel("L 0 %");
		backgroundLabel = makeLabel("bg 0 ");
		zoomLabel = makeLabel("x 1 ");
		secondBackgroundLabel = makeLabel("bg 0 ");
		secondZoomLabel = makeLabel("x 1 ");
		thirdBackgroundLabel = makeLabel("bg 0 ");
		thirdZoomLabel = makeLabel("x 1 ");
		fourthBackgroundLabel = makeLabel("bg 0 ");
		fourthZoomLabel = makeLabel("x 1 ");
		fifthBackgroundLabel = makeLabel("bg 0 ");
		fifthZoomLabel = makeLabel("x 1 ");
		sixthBackgroundLabel = makeLabel("bg 0 ");
		sixthZoomLabel = makeLabel("x 1 ");
		seventhBackgroundLabel = makeLabel("bg 0 ");
		seventhZoomLabel = makeLabel("x 1 ");
		eighthBackgroundLabel = makeLabel("bg 0 ");
		eighthZoomLabel = makeLabel("x 1 ");
		ninthBackgroundLabel = makeLabel("bg 0 ");
		ninthZoomLabel = makeLabel("x 1 ");

		addButton = makeButton("add channel(s)", "add");
		removeButton = makeButton("remove channel", "remove");
		resetButton = makeButton("reset to formula", "reset");
		previewButton = makeButton("preview", "preview");
		saveButton = makeButton("save", "save");
		closeButton = makeButton("close", "close");

		// One ComboSelectionListener at a time on the shared combo.
		ActionListener[] old = formulaCombo.getActionListeners();
		// formulaCombo is static and shared by every ColorMixer. Without this removal, each new
		// window would add another listener, and those of earlier windows would keep firing.
		for(int i = 0; i < old.length; i++) {
			if(old[i] instanceof ComboSelectionListener)
				formulaCombo.removeActionListener(old[i]);
		}
		// The selection is set before the new listener is added, so this setSelectedIndex reaches
		// no ComboSelectionListener.
		formulaCombo.setSelectedIndex(CompositeFormulaDialog.currentFormulaIndex);
		formulaCombo.setFont(AstroPixelProcessor.defaultFont);
		formulaCombo.addActionListener(new ComboSelectionListener(this));
		filterCombo.setFont(AstroPixelProcessor.defaultFont);
		nameCombo = new JComboBox();
		nameCombo.setFont(AstroPixelProcessor.defaultFont);

		messageLabel = makeLabel("add the channels to combine");

		JPanel top = new JPanel(new GridBagLayout());
		top.setBackground(Color.DARK_GRAY);
		int col = 0;
		place(top, addButton, col++, 0, 1);
		place(top, removeButton, col++, 0, 1);
		place(top, makeLabel("composite formula:"), col++, 0, 1);
		place(top, formulaCombo, col++, 0, 1);
		place(top, resetButton, col++, 0, 1);
		place(top, makeLabel("channel:"), col++, 0, 1);
		place(top, nameCombo, col++, 0, 1);
		place(top, makeLabel("composite:"), col++, 0, 1);
		place(top, filterCombo, col++, 0, 1);
		place(top, previewButton, col++, 0, 1);
		place(top, saveButton, col++, 0, 1);
		place(top, closeButton, col++, 0, 1);

		channelPanel = new JPanel(new GridBagLayout());
		channelPanel.setBackground(Color.DARK_GRAY);
		JScrollPane scroll = new JScrollPane(channelPanel);
		scroll.setPreferredSize(new Dimension(1500, 420));

		place(this, top, 0, 0, 1);
		place(this, messageLabel, 0, 1, 1);
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 2;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(4, 4, 4, 4);
		add(scroll, gc);

		// A new window starts open, with every control enabled.
		finished = false;
		stopProcessing();
		// The window is built and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new PanelRefreshTask(this));
	}

	/**
	 * The smallest of the values, e.g. {0.015, 0.010} gives 0.010.
	 */
	static float minOf(float[] values) {
		// values must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException.
		float min = values[0];
		for(int i = 1; i < values.length; i++) {
			if(values[i] < min)
				min = values[i];
		}
		return min;
	}

	/**
	 * Shows the window the first time, afterwards lays it out again.
	 */
	void refresh() {
		if(frame == null) {
			frame = new JFrame("RGB combine");
			// The title bar close does nothing. Only the close button sets finished, which
			// CombineRgbWorker waits on.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			setOpaque(true);
			frame.setContentPane(this);
			frame.pack();
			frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
			frame.setVisible(true);
		} else {
			revalidate();
			repaint();
		}
	}

	/**
	 * Rebuilds the channel rows from selectedItems: channels already shown keep their settings,
	 * new ones start from their formula preset. Runs on the event dispatch thread.
	 */
	void reload() {
		// a closed window stays closed
		if(finished)
			return;
		// keep the settings of the rows shown so far
		for(int i = 0; i < shownItems.size(); i++)
			settings.put(shownItems.get(i), settingsOf(i));
		// The rows shown are a copy of selectedItems. Later changes to selectedItems appear only
		// at the next reload.
		shownItems = new ArrayList(selectedItems);
		// Settings are keyed by the identity of each channel array, so the same file loaded twice
		// keeps two sets. Channels no longer present drop out here.
		IdentityHashMap kept = new IdentityHashMap();
		for(int i = 0; i < shownItems.size(); i++) {
			Object item = shownItems.get(i);
			int[] s = (int[])settings.get(item);
			if(s == null) {
				Object[] entry = (Object[])item;
				int[] p = presetFor((String)entry[4], (String)entry[3]);
				// A new channel gets its preset R, G, B and L, bg 0 and x 1000.
				s = new int[] { p[0], p[1], p[2], p[3], 0, 1000 };
			}
			kept.put(item, s);
		}
		settings = kept;

		channelPanel.removeAll();
		nameCombo.removeAllItems();
		int count = shownItems.size();
		// Only the first nine channels get a row.
		if(count > 9)
			count = 9;
		for(int i = 0; i < count; i++) {
			Object[] entry = (Object[])shownItems.get(i);
			nameCombo.addItem((String)entry[1]);
			descriptionLabels[i].setText((i + 1) + ": " + entry[1] + " (" + entry[3] + ", " + entry[4] + ")");
		}
		// Values are set before the rows are shown; each setValue runs the slider's listener.
		for(int i = 0; i < 9; i++) {
			// Rows past count are reset to zeros and x 1000, so their fields do not keep the
			// values of a removed channel.
			int[] s = (i < count) ? (int[])settings.get(shownItems.get(i)) : new int[] { 0, 0, 0, 0, 0, 1000 };
			setSlider(redSliders[i], s[0]);
			setSlider(greenSliders[i], s[1]);
			setSlider(blueSliders[i], s[2]);
			setSlider(lightnessSliders[i], s[3]);
			setSlider(backgroundSliders[i], s[4]);
			setSlider(zoomSliders[i], s[5]);
		}
		// The order must match the rows: slider k uses labels[2k] and labels[2k + 1], bg uses
		// labels[8] and x uses labels[9].
		JLabel[][] labels = { redValueLabels(), redPercentLabels(), greenValueLabels(), greenPercentLabels(), blueValueLabels(), bluePercentLabels(),
				lightnessValueLabels(), lightnessPercentLabels(), backgroundLabels(), zoomLabels() };
		for(int i = 0; i < count; i++) {
			int col = 0;
			place(channelPanel, descriptionLabels[i], col++, i, 1);
			JSlider[] row = { redSliders[i], greenSliders[i], blueSliders[i], lightnessSliders[i] };
			for(int k = 0; k < 4; k++) {
				place(channelPanel, row[k], col++, i, 1);
				place(channelPanel, labels[2 * k][i], col++, i, 1);
				place(channelPanel, labels[2 * k + 1][i], col++, i, 1);
			}
			place(channelPanel, backgroundSliders[i], col++, i, 1);
			place(channelPanel, labels[8][i], col++, i, 1);
			place(channelPanel, zoomSliders[i], col++, i, 1);
			place(channelPanel, labels[9][i], col++, i, 1);
		}
		if(count == 0)
			messageLabel.setText("add the channels to combine");
		else messageLabel.setText(count + " channel(s); T = share of the channel in R, G or B; L = share in the lightness");
		// The shares are recomputed only after every slider holds its final value.
		recalculate();
		refresh();
		// The window is packed again after refresh, because the number of rows may have changed.
		if(frame != null)
			frame.pack();
	}

	/**
	 * Derives the R, G, B and lightness shares from the slider values of all channels.
	 */
	void recalculate() {
		new ColorSliderListener(this).stateChanged(new ChangeEvent(redSliders[0]));
	}

	/**
	 * Shows a preview of the current mix in the viewer.
	 */
	void refreshPreview() {
		runCombine(false);
	}

	private void runCombine(boolean save) {
		// With no channels there is nothing to combine.
		if(selectedItems.size() == 0)
			return;
		// Only one task runs at a time; a preview or save while one is running is ignored.
		if(runningTask != null && !runningTask.isDone())
			return;
		startProcessing();
		// The worker gets its own list, so adding or removing channels during a combine does not
		// change its input. The channel arrays themselves are shared.
		runningTask = new CombineWorker(this, new ArrayList(selectedItems), save);
		// propertyChange turns the controls back on when the worker is done.
		runningTask.addPropertyChangeListener(this);
		runningTask.execute();
	}

	/**
	 * Controls off while a combine runs.
	 */
	void startProcessing() {
		addButton.setEnabled(false);
		removeButton.setEnabled(false);
		resetButton.setEnabled(false);
		previewButton.setEnabled(false);
		saveButton.setEnabled(false);
	}

	/**
	 * Puts every channel back to the preset of its formula and filter.
	 */
	void resetProcessing() {
		// With no settings and no rows remembered, reload treats every channel as new, so each one
		// takes its preset.
		settings.clear();
		shownItems = new ArrayList();
		reload();
	}

	/**
	 * Controls on again.
	 */
	void stopProcessing() {
		addButton.setEnabled(true);
		removeButton.setEnabled(true);
		resetButton.setEnabled(true);
		previewButton.setEnabled(true);
		saveButton.setEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if("add".equals(command)) {
			// A second load is not started while ImageChannelLoader is still reading files.
			if(loadingFlag)
				return;
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Please select the data for the RGB combine");
			chooser.setCurrentDirectory(IntegrationController.lastDirectory);
			new MacShortcutFixer().installMacShortcuts(chooser);
			chooser.setPreferredSize(IntegrationController.computeFrameSize());
			chooser.setMultiSelectionEnabled(true);
			if(chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				IntegrationController.lastDirectory = chooser.getCurrentDirectory();
				File[] chosen = chooser.getSelectedFiles();
				ArrayList files = new ArrayList();
				for(int i = 0; i < chosen.length; i++)
					files.add(chosen[i]);
				startProcessing();
				// The loader adds its channels straight into selectedItems. The rows are rebuilt
				// in propertyChange once it is done.
				ImageChannelLoader loader = new ImageChannelLoader(files, selectedItems);
				runningTask = loader;
				loader.addPropertyChangeListener(this);
				loader.execute();
			}
		} else if("remove".equals(command)) {
			if(selectedItems.size() == 0)
				return;
			startProcessing();
			removalPanel = new ChannelRemovalPanel();
			removalPanel.buildPanel(selectedItems);
			// The panel removes the chosen entry from selectedItems itself; its waiter sets
			// finished.
			removalTimer = new Timer(50, this);
			// The timer fires actionPerformed on the event dispatch thread every 50 ms with this
			// command until the panel reports finished.
			removalTimer.setActionCommand("removal check");
			removalTimer.start();
		} else if("removal check".equals(command)) {
			if(removalPanel != null && removalPanel.finished) {
				removalTimer.stop();
				removalTimer = null;
				boolean removed = removalPanel.isConfirmed();
				removalPanel.clearFields();
				removalPanel = null;
				stopProcessing();
				// The rows are rebuilt in a later event, and only when an entry was actually
				// removed.
				if(removed)
					SwingUtilities.invokeLater(new ReloadTask(this));
			}
		} else if("reset".equals(command)) {
			resetProcessing();
		} else if("preview".equals(command)) {
			SwingUtilities.invokeLater(new RefreshPreviewTask(this));
		} else if("save".equals(command)) {
			runCombine(true);
		} else if("close".equals(command)) {
			// A combine or load still running is cancelled before the window goes.
			if(runningTask != null && !runningTask.isDone())
				runningTask.cancel(true);
			if(frame != null) {
				frame.setVisible(false);
				frame.dispose();
				frame = null;
			}
			// New lists are created rather than the old ones cleared. A loader still running keeps
			// adding to the old list, which this window no longer reads.
			selectedItems = new ArrayList();
			shownItems = new ArrayList();
			settings.clear();
			// finished is set last. reload checks it, so a ReloadTask still queued does not bring
			// the window back. finished is volatile, so the thread of CombineRgbWorker sees the
			// change.
			finished = true;
		}
	}

	/**
	 * A channel load or a combine has finished.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the switch to DONE counts; progress events are ignored.
		if("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
			SwingWorker task = (SwingWorker)evt.getSource();
			// The listener is removed, so each task is handled only once.
			task.removePropertyChangeListener(this);
			if(task instanceof ImageChannelLoader) {
				loadingFlag = false;
				stopProcessing();
				reload();
			} else {
				stopProcessing();
			}
		}
	}

	/**
	 * Default R, G, B and lightness values of a channel shot with the filter under the composite
	 * formula (the names of CompositeFormulaDialog). Broadband filters go to their own colour; a
	 * luminance channel is lightness under the L formulas (100, 75 or 50 % for variants 1, 2, 3) and
	 * grey otherwise; the narrowband filters follow the palette of the formula.
	 */
	static int[] presetFor(String formula, String filter) {
		if(formula == null)
			formula = "default";
		if(filter == null)
			filter = "custom";
		int variant = 1;
		// The variant is the last character of the formula name when that is a digit; a name
		// ending in 3, for example, gives variant 3, and no digit gives 1. An empty name throws
		// StringIndexOutOfBoundsException.
		char last = formula.charAt(formula.length() - 1);
		if(Character.isDigit(last))
			variant = last - '0';
		// Names starting with "L" are the lightness formulas.
		boolean lightnessFormula = formula.startsWith("L");

		if(filter.equals("Red"))
			return new int[] { 100, 0, 0, 0 };
		if(filter.equals("Green"))
			return new int[] { 0, 100, 0, 0 };
		if(filter.equals("Blue"))
			return new int[] { 0, 0, 100, 0 };
		if(filter.equals("Luminance")) {
			if(lightnessFormula) {
				if(variant == 2)
					return new int[] { 0, 0, 0, 75 };
				if(variant == 3)
					return new int[] { 0, 0, 0, 50 };
				return new int[] { 0, 0, 0, 100 };
			}
			return new int[] { 100, 100, 100, 0 };
		}
		if(filter.equals("custom"))
			return new int[] { 100, 100, 100, 0 };

		// narrowband: hydrogen beta follows oxygen III, nitrogen II follows hydrogen alpha
		boolean ha = filter.equals("Hydrogen alpha") || filter.equals("Nitrogen II");
		boolean s2 = filter.equals("Sulphur II");
		// This test comes before the endsWith test, because "SHO" also ends with SHO. The variant
		// colors apply only to names that begin with the palette.
		if(formula.startsWith("SHO")) {
			if(s2)
				return (variant == 4) ? new int[] { 100, 30, 0, 0 } : new int[] { 100, 0, 0, 0 };
			if(ha) {
				if(variant == 3)
					return new int[] { 30, 100, 0, 0 };
				if(variant == 4)
					return new int[] { 0, 100, 30, 0 };
				return new int[] { 0, 100, 0, 0 };
			}
			return (variant == 2) ? new int[] { 0, 30, 100, 0 } : new int[] { 0, 0, 100, 0 };
		}
		// Here the palette is added to RGB, as in names ending in SHO, and is always mapped
		// straight.
		if(formula.endsWith("SHO")) {
			if(s2)
				return new int[] { 100, 0, 0, 0 };
			if(ha)
				return new int[] { 0, 100, 0, 0 };
			return new int[] { 0, 0, 100, 0 };
		}
		if(formula.startsWith("HSO") || formula.endsWith("HSO")) {
			if(s2)
				return (formula.startsWith("HSO") && variant == 2) ? new int[] { 50, 100, 0, 0 } : new int[] { 0, 100, 0, 0 };
			if(ha)
				return new int[] { 100, 0, 0, 0 };
			return new int[] { 0, 0, 100, 0 };
		}
		if(formula.startsWith("HOO") || formula.endsWith("HOO")) {
			// The second variant applies only to names that start with HOO, not to the RGB
			// combinations.
			boolean second = formula.startsWith("HOO") && variant == 2;
			if(ha)
				return second ? new int[] { 100, 20, 0, 0 } : new int[] { 100, 0, 0, 0 };
			if(s2)
				return new int[] { 100, 0, 0, 0 };
			return second ? new int[] { 0, 80, 100, 0 } : new int[] { 0, 100, 100, 0 };
		}
		// RGB, LRGB, HaRGB, LHaRGB and default: hydrogen alpha and sulphur II add to red, oxygen III
		// to green and blue; the second HaRGB variants also add hydrogen alpha to the lightness.
		if(ha)
			return (formula.contains("HaRGB") && variant == 2) ? new int[] { 100, 0, 0, 50 } : new int[] { 100, 0, 0, 0 };
		if(s2)
			return new int[] { 100, 0, 0, 0 };
		// Any other filter goes to green 50 and blue 100, the same as oxygen III.
		return new int[] { 0, 50, 100, 0 };
	}

	private JLabel[] redValueLabels() { return new JLabel[] { redValueLabel0, redValueLabel1, redValueLabel2, redValueLabel3, redValueLabel4, redValueLabel5, redValueLabel6, redValueLabel7, redValueLabel8 }; }
	private JLabel[] redPercentLabels() { return new JLabel[] { redPercentLabel0, redPercentLabel1, redPercentLabel2, redPercentLabel3, redPercentLabel4, redPercentLabel5, redPercentLabel6, redPercentLabel7, redPercentLabel8 }; }
	private JLabel[] greenValueLabels() { return new JLabel[] { greenValueLabel0, greenValueLabel1, greenValueLabel2, greenValueLabel3, greenValueLabel4, greenValueLabel5, greenValueLabel6, greenValueLabel7, greenValueLabel8 }; }
	private JLabel[] greenPercentLabels() { return new JLabel[] { greenPercentLabel0, greenPercentLabel1, greenPercentLabel2, greenPercentLabel3, greenPercentLabel4, greenPercentLabel5, greenPercentLabel6, greenPercentLabel7, greenPercentLabel8 }; }
	private JLabel[] blueValueLabels() { return new JLabel[] { blueValueLabel0, blueValueLabel1, blueValueLabel2, blueValueLabel3, blueValueLabel4, blueValueLabel5, blueValueLabel6, blueValueLabel7, blueValueLabel8 }; }
	private JLabel[] bluePercentLabels() { return new JLabel[] { bluePercentLabel0, bluePercentLabel1, bluePercentLabel2, bluePercentLabel3, bluePercentLabel4, bluePercentLabel5, bluePercentLabel6, bluePercentLabel7, bluePercentLabel8 }; }
	private JLabel[] lightnessValueLabels() { return new JLabel[] { lightnessValueLabel0, lightnessValueLabel1, lightnessValueLabel2, lightnessValueLabel3, lightnessValueLabel4, lightnessValueLabel5, lightnessValueLabel6, lightnessValueLabel7, lightnessValueLabel8 }; }
	private JLabel[] lightnessPercentLabels() { return new JLabel[] { lightnessPercentLabel0, lightnessPercentLabel1, lightnessPercentLabel2, lightnessPercentLabel3, lightnessPercentLabel4, lightnessPercentLabel5, lightnessPercentLabel6, lightnessPercentLabel7, lightnessPercentLabel8 }; }
	private JLabel[] backgroundLabels() { return new JLabel[] { backgroundLabel, secondBackgroundLabel, thirdBackgroundLabel, fourthBackgroundLabel, fifthBackgroundLabel, sixthBackgroundLabel, seventhBackgroundLabel, eighthBackgroundLabel, ninthBackgroundLabel }; }
	private JLabel[] zoomLabels() { return new JLabel[] { zoomLabel, secondZoomLabel, thirdZoomLabel, fourthZoomLabel, fifthZoomLabel, sixthZoomLabel, seventhZoomLabel, eighthZoomLabel, ninthZoomLabel }; }
	/**
	 * Entry i is attached to the bg slider of channel i, so the order must follow the channels;
	 * zoomListeners is built the same way.
	 */
	private ChangeListener[] backgroundListeners() { return new ChangeListener[] { new BackgroundSliderListener(this), new SecondBackgroundSliderListener(this), new ThirdBackgroundSliderListener(this), new FourthBackgroundSliderListener(this), new BackgroundLevelListener(this), new BackgroundOffsetListener(this), new BackgroundThresholdListener(this), new FirstBackgroundListener(this), new SecondBackgroundListener(this) }; }
	private ChangeListener[] zoomListeners() { return new ChangeListener[] { new ZoomSliderListener(this), new SecondZoomSliderListener(this), new ThirdZoomSliderListener(this), new FourthZoomSliderListener(this), new FifthZoomSliderListener(this), new ScaleFactorListener(this), new XScaleListener(this), new FirstZoomListener(this), new SecondZoomListener(this) }; }
	/**
	 * The current settings of channel i: R, G, B, L, bg and x slider values.
	 */
	private int[] settingsOf(int i) {
		// The order R, G, B, L, bg, x must match the way reload reads s[0] to s[5].
		switch(i) {
			case 0: return new int[] { redValue0, greenValue0, blueValue0, lightnessValue0, backgroundValue, zoomValue };
			case 1: return new int[] { redValue1, greenValue1, blueValue1, lightnessValue1, secondBackgroundValue, secondZoomValue };
			case 2: return new int[] { redValue2, greenValue2, blueValue2, lightnessValue2, thirdBackgroundValue, thirdZoomValue };
			case 3: return new int[] { redValue3, greenValue3, blueValue3, lightnessValue3, fourthBackgroundValue, fourthZoomValue };
			case 4: return new int[] { redValue4, greenValue4, blueValue4, lightnessValue4, fifthBackgroundValue, fifthZoomValue };
			case 5: return new int[] { redValue5, greenValue5, blueValue5, lightnessValue5, sixthBackgroundValue, sixthZoomValue };
			case 6: return new int[] { redValue6, greenValue6, blueValue6, lightnessValue6, seventhBackgroundValue, seventhZoomValue };
			case 7: return new int[] { redValue7, greenValue7, blueValue7, lightnessValue7, eighthBackgroundValue, eighthZoomValue };
			case 8: return new int[] { redValue8, greenValue8, blueValue8, lightnessValue8, ninthBackgroundValue, ninthZoomValue };
			default: return null;
		}
	}

	private static void setSlider(JSlider slider, int value) {
		// setValue fires no event when the value does not change, so the listener is run once
		// through a change to the other end first.
		if(slider.getValue() == value)
			slider.setValue(value == slider.getMinimum() ? slider.getMaximum() : slider.getMinimum());
		// For example, a red slider at 0 that is set to 0 passes through 100 first, so its
		// listener runs twice.
		slider.setValue(value);
	}

	private JSlider makeSlider(int min, int max, int value, ChangeListener listener) {
		JSlider slider = new JSlider(JSlider.HORIZONTAL, min, max, value);
		slider.setBackground(Color.DARK_GRAY);
		slider.setPreferredSize(new Dimension(90, 24));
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

	private static void place(JPanel panel, java.awt.Component component, int x, int y, int width) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = width;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(2, 3, 2, 3);
		panel.add(component, gc);
	}
}
