package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.DataBuffer;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The preview filter panel (PreviewFilterWorker.previewModel): black (B), white (W) and gamma (G)
 * sliders applied before the stretch, the DDP, auto DDP and saturation boxes with the auto DDP
 * mode combo, and the DDP sliders stretch (ST), base (BA), saturation (SAT), saturation threshold
 * (SAT.TH), contrast (CON), highlights (HL), sharpen (SHARP) and star protect (PROTECT).
 * <p>
 * B, W, ST, BA and CON act on the whole data range. Their sliders show a window of the range that
 * shrinks by 16 per zoom step (steps 1 to 4, PreviewFilterWorker.stageOneLevel to stageFiveLevel);
 * one slider step is one data unit for integer data and a millionth of the range for float data.
 * The BA slider is the one SliderChangeListener/SliderRefresher keep centred, so its window fields
 * (slider, labelTable, sliderMin ...) are fields of this panel.
 */
public class ControlPanel extends JPanel {

	// data range of the frame the panel was built for, and its DataBuffer type
	final double dataRange;
	final int displayMode;
	// data units per slider step
	final double scaleFactor;

	public final double blackStep;
	public final double whiteStep;
	public final double stretchStep;
	public final double pedestalStep;
	public final double contrastStep;

	final DecimalFormat defaultFormat = new DecimalFormat("0");
	final DecimalFormat alternateFormat = new DecimalFormat("0");
	final DecimalFormat centerFormat = new DecimalFormat("0.000000");
	final DecimalFormat scaledFormat = new DecimalFormat("0.000000");
	final DecimalFormat gammaFormat = new DecimalFormat("0.00");

	// the BA slider and its window, kept by SliderRefresher
	JSlider slider;
	Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
	JLabel minLabel = new JLabel();
	JLabel centerLabel = new JLabel();
	JLabel maxLabel = new JLabel();
	int sliderMin;
	int sliderMax;

	final ZoomRow blackRow;
	final ZoomRow whiteRow;
	final ZoomRow stretchRow;
	final ZoomRow contrastRow;

	JSlider gammaSlider;
	JLabel gammaLabel;

	JSlider sharpenSlider;
	JSlider saturationSlider;
	JSlider thresholdSlider;
	JSlider highlightSlider;
	JSlider protectSlider;

	public JCheckBox ddpCheck = new JCheckBox("DDP");
	public JCheckBox autoDdpCheck = new JCheckBox("auto DDP");
	public JCheckBox enhanceColorsCheck = new JCheckBox("saturation");

	// DDP rows, enabled and disabled by PreviewFilterCommandTask: ST, BA, CON, HL, SHARP and
	// PROTECT follow the DDP box, SAT and SAT.TH follow the saturation box as well
	public Row blackPointField;
	public Row whitePointField;
	public Row gammaField;
	public Row pedestalField;
	public Row noiseField;
	public Row bgPercentField;
	public Row sigmaField;
	public Row basePercentField;

	PreviewPanel previewPanel;

	// box states carried over when the panel is rebuilt for a new data range
	static boolean ddpOn = true;
	static boolean autoDdpOn = true;
	static boolean saturationOn = false;

	private final PreviewActionListener commandListener = new PreviewActionListener();
	private final Color textColor = new Color(204, 255, 255);

	/**
	 * Values are in data units except gammaCode (slider code, 2000 is gamma 1.0), sharpen (FWHM in
	 * pixels), saturation and threshold (percent), highlight (HL) and protect (tenths of a
	 * percent).
	 */
	public ControlPanel(double scale, double gammaCode, double blackPoint, double whitePoint, double stretch,
			double pedestal, double sharpen, int saturation, int threshold, int highlight, int dataType,
			int protect, double contrast) {
		super();
		dataRange = scale;
		displayMode = dataType;
		// For float and double data a step is a millionth of the range, e.g. range 1.0 gives 1e-6.
		// Integer data uses one unit per step, so range 65535 gives 65535 steps.
		if (dataType == DataBuffer.TYPE_FLOAT | dataType == DataBuffer.TYPE_DOUBLE) {
			scaleFactor = scale / 1.0E6;
		} else {
			scaleFactor = 1.0;
		}
		blackStep = scaleFactor;
		whiteStep = scaleFactor;
		stretchStep = scaleFactor;
		pedestalStep = scaleFactor;
		contrastStep = scaleFactor;

		setBackground(Color.BLACK);
		setLayout(new GridBagLayout());

		blackRow = new ZoomRow("B:", 1, blackPoint);
		whiteRow = new ZoomRow("W:", 2, whitePoint);
		stretchRow = new ZoomRow("ST:", 3, stretch);
		contrastRow = new ZoomRow("CON:", 5, contrast);

		// BA slider
		slider = new JSlider(JSlider.HORIZONTAL, 0, 1, 0);
		styleSlider(slider);
		for (JLabel label : new JLabel[] { minLabel, centerLabel, maxLabel }) {
			label.setForeground(textColor);
		}
		int[] window = window(toSteps(pedestal), PreviewFilterWorker.stageFourLevel);
		sliderMin = window[0];
		sliderMax = window[1];
		// The maximum is set before the minimum, and the value after both, so the value is not
		// clamped to the placeholder bounds.
		slider.setMaximum(sliderMax);
		slider.setMinimum(sliderMin);
		slider.setValue(toSteps(pedestal));
		relabel(labelTable, minLabel, centerLabel, maxLabel, "BA:", sliderMin, sliderMax, pedestal);
		slider.setLabelTable(labelTable);
		slider.setPaintLabels(true);
		slider.addChangeListener(new SliderChangeListener(this));

		gammaSlider = new JSlider(JSlider.HORIZONTAL, 1000, 3000, (int) Math.round(gammaCode));
		styleSlider(gammaSlider);
		// Code 1000 gives gamma 10, 2000 gives 1.0 and 3000 gives 0.1, so gamma falls as the
		// slider moves right.
		gammaLabel = makeLabel("G:" + gammaFormat.format(Math.pow(10, (-1.0 * gammaSlider.getValue() + 4000) / 1000) / 100) + " ");
		gammaSlider.addChangeListener(new GammaSliderListener(this));
		JButton gammaReset = new JButton("reset");
		gammaReset.setActionCommand("resetGammaValue");
		gammaReset.addActionListener(new GammaResetListener(this));
		gammaReset.setFont(AstroPixelProcessor.defaultFont);

		sharpenSlider = plainSlider(0, 20, (int) Math.round(sharpen));
		saturationSlider = plainSlider(0, 100, saturation);
		thresholdSlider = plainSlider(0, 100, threshold);
		highlightSlider = plainSlider(0, 100, highlight);
		protectSlider = plainSlider(0, 200, protect);

		for (JCheckBox box : new JCheckBox[] { ddpCheck, autoDdpCheck, enhanceColorsCheck }) {
			box.setBackground(Color.BLACK);
			box.setForeground(textColor);
			box.setFont(AstroPixelProcessor.defaultFont);
			box.addActionListener(commandListener);
		}
		ddpCheck.setActionCommand("useDDP");
		autoDdpCheck.setActionCommand("autoDDP");
		enhanceColorsCheck.setActionCommand("enhanceColors");
		// a rebuilt panel keeps the box states of the one it replaces
		ddpCheck.setSelected(ddpOn);
		autoDdpCheck.setSelected(autoDdpOn);
		enhanceColorsCheck.setSelected(saturationOn);
		ddpCheck.addItemListener(e -> ddpOn = ddpCheck.isSelected());
		autoDdpCheck.addItemListener(e -> autoDdpOn = autoDdpCheck.isSelected());
		enhanceColorsCheck.addItemListener(e -> saturationOn = enhanceColorsCheck.isSelected());

		// the combo shows the preset the filter last read; it is set before the listener is added,
		// so this starts no filter run
		if (PreviewFilterWorker.stretchCombo.getSelectedIndex() != PreviewFilterWorker.selectedPresetIndex) {
			PreviewFilterWorker.stretchCombo.setSelectedIndex(PreviewFilterWorker.selectedPresetIndex);
		}
		PreviewFilterWorker.stretchCombo.setActionCommand("setAutoDDPMode");
		PreviewFilterWorker.stretchCombo.addActionListener(commandListener);

		JButton helpButton = new JButton("?");
		helpButton.setFont(AstroPixelProcessor.defaultFont);
		helpButton.setToolTipText("preview filter instructions");
		helpButton.addActionListener(new ProcessStartListener(this));

		Row titleRow = new Row();
		titleRow.add(makeLabel("PREVIEW FILTER"));
		titleRow.add(helpButton);

		Row gammaRow = new Row();
		gammaRow.add(gammaLabel);
		gammaRow.add(gammaSlider);
		gammaRow.add(gammaReset);

		Row boxRow = new Row();
		boxRow.add(ddpCheck);
		boxRow.add(autoDdpCheck);
		boxRow.add(enhanceColorsCheck);
		boxRow.add(PreviewFilterWorker.stretchCombo);

		// The fields hold the DDP rows in order ST, BA, SAT, SAT.TH, CON, HL, SHARP, PROTECT,
		// whatever their names say. setEnabled depends on which field holds which row.
		blackPointField = stretchRow.row;
		// BA is the panel's own slider, zoomed as stage 4.
		whitePointField = zoomRow(slider, 4);
		sigmaField = plainRow("SAT:", saturationSlider, "%");
		basePercentField = plainRow("SAT.TH:", thresholdSlider, "%");
		gammaField = contrastRow.row;
		pedestalField = plainRow("HL:", highlightSlider, "");
		noiseField = plainRow("SHARP:", sharpenSlider, "px");
		bgPercentField = plainRow("PROTECT:", protectSlider, "%");

		// The array order is the vertical order of the rows in the grid.
		Component[] rows = { titleRow, blackRow.row, whiteRow.row, gammaRow, boxRow, blackPointField, whitePointField,
				sigmaField, basePercentField, gammaField, pedestalField, noiseField, bgPercentField };
		for (int i = 0; i < rows.length; i++) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = i;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			add(rows[i], constraints);
		}
		// Applies the DDP and saturation enabling rules to the freshly built rows.
		setEnabled(true);
	}

	// ---getters--------------------------------------------------------------------------------

	public double getScale() {
		return dataRange;
	}

	public double getBlackPoint() {
		return blackRow.slider.getValue() * blackStep;
	}

	public double getWhitePoint() {
		return whiteRow.slider.getValue() * whiteStep;
	}

	public double getStretch() {
		return stretchRow.slider.getValue() * stretchStep;
	}

	public double getPedestal() {
		return slider.getValue() * pedestalStep;
	}

	/** DDP contrast (CON) in data units. */
	public double getFloor() {
		return contrastRow.slider.getValue() * contrastStep;
	}

	/** Gamma from the slider code: 10^((4000 - code) / 1000) / 100, so 2000 gives 1.0. */
	public double getGammaValue() {
		return Math.pow(10.0, (-1.0 * gammaSlider.getValue() + 4000.0) / 1000.0) / 100.0;
	}

	/** Star protect (PROTECT) in percent. */
	public double getProtect() {
		// The slider's 0..200 becomes 0.0..20.0 percent.
		return protectSlider.getValue() / 10.0;
	}

	/** Highlight protection (HL). */
	public double getContrast() {
		return highlightSlider.getValue();
	}

	/** Sharpen kernel FWHM (SHARP) in pixels. */
	public double getSharpen() {
		return sharpenSlider.getValue();
	}

	/** Saturation (SAT) in percent, 0 while the saturation box is off. */
	public double getSaturation() {
		if (!enhanceColorsCheck.isSelected()) {
			return 0.0;
		}
		return saturationSlider.getValue();
	}

	/** Saturation threshold (SAT.TH) in percent of the data range. */
	public double getNoise() {
		return thresholdSlider.getValue();
	}

	// ---setters for the values the filter computes------------------------------------------------

	public void setBlackPoint(double value) {
		blackRow.setValue(value);
	}

	public void setWhitePoint(double value) {
		whiteRow.setValue(value);
	}

	public void setStretch(double value) {
		stretchRow.setValue(value);
	}

	public void setPedestal(double value) {
		int steps = toSteps(value);
		int[] window = window(steps, PreviewFilterWorker.stageFourLevel);
		sliderMin = window[0];
		sliderMax = window[1];
		labelTable = new Hashtable<>();
		// The maximum is raised first, never below the current minimum, so the minimum can move
		// either way without the model holding max < min. The last setMaximum then trims to the
		// window.
		slider.setMaximum(Math.max(sliderMax, slider.getMinimum()));
		slider.setMinimum(sliderMin);
		slider.setMaximum(sliderMax);
		relabel(labelTable, minLabel, centerLabel, maxLabel, "BA:", sliderMin, sliderMax, value);
		slider.setLabelTable(labelTable);
		// Set after the bounds, so the value lands inside the new window.
		slider.setValue(steps);
		slider.repaint();
	}

	public void setGammaCode(int code) {
		gammaSlider.setValue(code);
		gammaLabel.setText("G:" + gammaFormat.format(getGammaValue()) + " ");
	}

	// ---zoom steps------------------------------------------------------------------------------------

	/**
	 * Each call zooms the B slider in by one step (at most step 4); with apply the window is then
	 * centred on the current value.
	 */
	public void setStageOne(boolean apply) {
		// Unlike zoom(), this does not check the window width.
		if (PreviewFilterWorker.stageOneLevel < 4) PreviewFilterWorker.stageOneLevel++;
		if (apply) blackRow.setValue(getBlackPoint());
	}

	public void setStageTwo(boolean apply) {
		if (PreviewFilterWorker.stageTwoLevel < 4) PreviewFilterWorker.stageTwoLevel++;
		if (apply) whiteRow.setValue(getWhitePoint());
	}

	public void setStageThree(boolean apply) {
		if (PreviewFilterWorker.stageThreeLevel < 4) PreviewFilterWorker.stageThreeLevel++;
		if (apply) stretchRow.setValue(getStretch());
	}

	public void setStageFour(boolean apply) {
		if (PreviewFilterWorker.stageFourLevel < 4) PreviewFilterWorker.stageFourLevel++;
		if (apply) setPedestal(getPedestal());
	}

	public void setStageFive(boolean apply) {
		if (PreviewFilterWorker.stageFiveLevel < 4) PreviewFilterWorker.stageFiveLevel++;
		if (apply) contrastRow.setValue(getFloor());
	}

	static int stageLevel(int stage) {
		switch (stage) {
		case 1: return PreviewFilterWorker.stageOneLevel;
		case 2: return PreviewFilterWorker.stageTwoLevel;
		case 3: return PreviewFilterWorker.stageThreeLevel;
		case 4: return PreviewFilterWorker.stageFourLevel;
		default: return PreviewFilterWorker.stageFiveLevel;
		}
	}

	private static void setStageLevel(int stage, int level) {
		switch (stage) {
		case 1: PreviewFilterWorker.stageOneLevel = level; break;
		case 2: PreviewFilterWorker.stageTwoLevel = level; break;
		case 3: PreviewFilterWorker.stageThreeLevel = level; break;
		case 4: PreviewFilterWorker.stageFourLevel = level; break;
		default: PreviewFilterWorker.stageFiveLevel = level; break;
		}
	}

	/**
	 * Zoom button of a slider: in by one step while the visible window is wider than 16 steps and
	 * below step 4, out by one step down to step 1, then the window is centred again.
	 */
	private void zoom(int stage, boolean in) {
		int level = stageLevel(stage);
		if (in) {
			// Zooming in stops once the window is 16 steps or narrower. Byte data: step 1 is 255
			// wide, step 2 is round(255/16) = 16, so zooming stays at step 2.
			if (level < 4 && windowWidth(level) > 16) level++;
		} else if (level > 1) {
			level--;
		}
		setStageLevel(stage, level);
		switch (stage) {
		case 1: blackRow.setValue(getBlackPoint()); break;
		case 2: whiteRow.setValue(getWhitePoint()); break;
		case 3: stretchRow.setValue(getStretch()); break;
		case 4: setPedestal(getPedestal()); break;
		default: contrastRow.setValue(getFloor()); break;
		}
	}

	// ---window arithmetic, as SliderRefresher does it for BA----------------------------------------

	int toSteps(double value) {
		// E.g. float range 1.0 and value 0.25 give 250000 steps.
		return (int) Math.round(value / scaleFactor);
	}

	/** Visible width in slider steps at a zoom step: the range shrinks by 16 per step. */
	int windowWidth(int level) {
		if (displayMode == DataBuffer.TYPE_FLOAT | displayMode == DataBuffer.TYPE_DOUBLE) {
			// Float data: 1e6, 62500, 3906 and 244 steps wide at steps 1 to 4.
			return (int) Math.round(1.0E6 / Math.pow(16.0, level - 1));
		}
		return (int) Math.round(dataRange / Math.pow(16.0, level - 1));
	}

	/** The window centred on a value, shifted to stay inside 0 .. dataRange. */
	int[] window(int value, int level) {
		int width = windowWidth(level);
		// The top of the data range in slider steps.
		int upperLimit = (int) Math.round(dataRange / scaleFactor);
		int lower = (int) Math.round(value - 0.5 * width);
		int upper = (int) Math.round(value + 0.5 * width);
		// A window clipped at 0 keeps its full width above 0. E.g. 16-bit step 2 is 4096 wide, and
		// value 100 gives 0..4096.
		if (lower < 0) {
			lower = 0;
			upper = width;
		}
		if (upper > upperLimit) {
			upper = upperLimit;
			// The max guards against a window wider than the range after rounding.
			lower = Math.max(0, upper - width);
		}
		return new int[] { lower, upper };
	}

	String format(double value, boolean center) {
		if (displayMode == DataBuffer.TYPE_FLOAT | displayMode == DataBuffer.TYPE_DOUBLE) {
			return center ? centerFormat.format(value) : scaledFormat.format(value);
		} else if (displayMode == DataBuffer.TYPE_BYTE) {
			return defaultFormat.format(value);
		}
		return alternateFormat.format(value);
	}

	void relabel(Hashtable<Integer, JLabel> table, JLabel min, JLabel center, JLabel max, String prefix, int lower,
			int upper, double value) {
		table.clear();
		center.setText(prefix + format(value, true));
		min.setText(format(lower * scaleFactor, false));
		max.setText(format(upper * scaleFactor, false));
		table.put(lower, min);
		// The centre label sits at the truncated midpoint step.
		table.put((int) (lower + (upper - lower) / 2.0D), center);
		table.put(upper, max);
	}

	// ---building blocks--------------------------------------------------------------------------------

	private void styleSlider(JSlider s) {
		s.setBackground(Color.BLACK);
		s.setForeground(textColor);
		s.setPreferredSize(new Dimension(300, 44));
	}

	private JLabel makeLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(AstroPixelProcessor.defaultFont);
		label.setForeground(textColor);
		return label;
	}

	private JSlider plainSlider(int min, int max, int value) {
		// Clamped because the JSlider constructor throws IllegalArgumentException for a value
		// outside min..max.
		JSlider s = new JSlider(JSlider.HORIZONTAL, min, max, Math.max(min, Math.min(max, value)));
		styleSlider(s);
		s.setPreferredSize(new Dimension(300, 24));
		return s;
	}

	private Row plainRow(String name, JSlider s, String unit) {
		Row row = new Row();
		JLabel label = makeLabel(name + plainValue(s) + unit);
		s.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				label.setText(name + plainValue(s) + unit);
				// The label follows the drag; the filter is queued only once the drag ends.
				if (!s.getValueIsAdjusting()) {
					PreviewFilterWorker.queueFilter(false);
				}
			}
		});
		row.add(label);
		row.add(s);
		return row;
	}

	/** The value a plain row shows: PROTECT counts tenths of a percent (getProtect), the others whole units. */
	private String plainValue(JSlider s) {
		// Identity test: protectSlider is assigned before its row is built.
		return s == protectSlider ? String.valueOf(getProtect()) : String.valueOf(s.getValue());
	}

	private Row zoomRow(JSlider s, int stage) {
		Row row = new Row();
		JButton out = new JButton("-");
		JButton in = new JButton("+");
		out.setFont(AstroPixelProcessor.defaultFont);
		in.setFont(AstroPixelProcessor.defaultFont);
		out.setToolTipText("zoom out on the data range");
		in.setToolTipText("zoom in on the data range");
		out.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				zoom(stage, false);
			}
		});
		in.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				zoom(stage, true);
			}
		});
		row.add(out);
		row.add(s);
		row.add(in);
		return row;
	}

	/**
	 * Releases what this panel hooked into shared components (the stretch combo) and takes it out
	 * of its container.
	 */
	public void dispose() {
		// The combo is static and outlives this panel, and each panel adds the listener again.
		// Without removal, old panels would keep receiving its commands.
		PreviewFilterWorker.stretchCombo.removeActionListener(commandListener);
		if (getParent() != null) {
			getParent().remove(this);
		}
		removeAll();
	}

	/**
	 * Disabling disables every control. Enabling enables them as PreviewFilterCommandTask leaves
	 * them: the DDP rows only with DDP on and a stretch preset chosen, the saturation rows only
	 * with the saturation box on as well.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Everything follows the flag first; the rules below then narrow what enabling turns on.
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
		if (enabled) {
			// The "no stretch" preset disables the DDP rows even with DDP on.
			boolean stretchPreset = !"no stretch (data as is)".equals(PreviewFilterWorker.stretchCombo.getSelectedItem());
			boolean ddpRows = ddpCheck.isSelected() && stretchPreset;
			// The combo itself depends only on the DDP box.
			PreviewFilterWorker.stretchCombo.setEnabled(ddpCheck.isSelected());
			autoDdpCheck.setEnabled(ddpRows);
			enhanceColorsCheck.setEnabled(ddpRows);
			autoDdpCheck.setForeground(ddpRows ? textColor : Color.GRAY);
			enhanceColorsCheck.setForeground(ddpRows ? textColor : Color.GRAY);
			for (Row row : new Row[] { blackPointField, whitePointField, gammaField, pedestalField, noiseField, bgPercentField }) {
				row.setEnabled(ddpRows);
			}
			sigmaField.setEnabled(ddpRows && enhanceColorsCheck.isSelected());
			basePercentField.setEnabled(ddpRows && enhanceColorsCheck.isSelected());
		}
	}

	/**
	 * A row of controls; enabling the row enables its controls.
	 */
	public static class Row extends JPanel {
		Row() {
			super(new FlowLayout(FlowLayout.LEFT, 5, 0));
			setBackground(Color.BLACK);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			for (Component c : getComponents()) {
				c.setEnabled(enabled);
			}
		}
	}

	/**
	 * One of the zoomable B, W, ST and CON sliders with its own window and labels.
	 */
	final class ZoomRow {
		final String prefix;
		final int stage;
		final JSlider slider;
		final Hashtable<Integer, JLabel> table = new Hashtable<>();
		final JLabel min = new JLabel();
		final JLabel center = new JLabel();
		final JLabel max = new JLabel();
		final Row row;
		boolean settling = false;

		ZoomRow(String prefix, int stage, double value) {
			this.prefix = prefix;
			this.stage = stage;
			slider = new JSlider(JSlider.HORIZONTAL, 0, 1, 0);
			styleSlider(slider);
			for (JLabel label : new JLabel[] { min, center, max }) {
				label.setForeground(textColor);
			}
			setValue(value);
			slider.setPaintLabels(true);
			slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// setValue changes the bounds and value itself; this guard keeps those changes
					// from re-entering or queuing a filter run.
					if (settling) {
						return;
					}
					JSlider source = (JSlider) e.getSource();
					// Deferred so the window is rebuilt after the slider has finished dispatching
					// its current change event.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// the window follows the value, and the filter runs once it settles
							center.setText(prefix + format(slider.getValue() * scaleFactor, true));
							if (!source.getValueIsAdjusting()) {
								// Recentred only after the drag ends, so the window does not shift
								// under the mouse.
								setValue(slider.getValue() * scaleFactor);
								PreviewFilterWorker.queueFilter(false);
							}
						}
					});
				}
			});
			row = zoomRow(slider, stage);
		}

		/** Centres the window on the value and moves the slider there. */
		void setValue(double value) {
			settling = true;
			int steps = toSteps(value);
			int[] window = window(steps, stageLevel(stage));
			// Same bound order as setPedestal, so max < min is never held between the calls.
			slider.setMaximum(Math.max(window[1], slider.getMinimum()));
			slider.setMinimum(window[0]);
			slider.setMaximum(window[1]);
			relabel(table, min, center, max, prefix, window[0], window[1], value);
			slider.setLabelTable(table);
			slider.setValue(steps);
			slider.repaint();
			settling = false;
		}
	}
}
