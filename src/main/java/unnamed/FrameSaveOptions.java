/*
 * Builds and shows the modal save-options dialog for the target directory, file name, file type,
 * bit depth, ICC profile, JPEG quality and DPI. The constructor creates every component, fills the
 * choice lists from the data flags, applies preset values and locks, then copies the selections
 * into fileType, bitDepth, iccProfile, jpegQuality and dpi. showDialog lays the components out and
 * blocks on a confirm dialog; while it is open, DirectoryButtonListener, FileNameListener and
 * QualitySliderListener2 write straight into the package-visible fields. The expected order is
 * construct, showDialog, read the getters, then release.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Chosen values live in plain package-visible fields that the listener classes write to, and the
 * getters return those fields.
 */
public class FrameSaveOptions {

	/**
	 * Display form of directory, shortened to "..." plus the last 55 characters when the path is
	 * longer than 55.
	 */
	String directoryPath;	
	String fileName;
	/**
	 * fileType, bitDepth, iccProfile, jpegQuality and dpi are the results returned by the getters;
	 * the constructor fills them from the final widget selections.
	 */
	String fileType;
	String bitDepth;
	String iccProfile;
	JSlider qualitySlider;
	int jpegQuality;
	int dpi;
	private JTextArea messageArea;
	private int dialogResult;
	private JPanel panel;
	private JButton directoryButton;
	JTextField directoryField;
	private JTextField fileNameLabel;
	JTextField fileNameField;
	private JTextField fileTypeLabel;
	JComboBox fileTypeBox;
	private JTextField bitDepthLabel;
	JComboBox bitDepthBox;
	private JTextField iccProfileLabel;
	JComboBox iccProfileBox;
	private JTextField jpegQualityLabel;
	JTextField jpegQualityValueField;
	private JTextField dpiLabel;
	JComboBox dpiBox;
	/**
	 * Full chosen folder; it starts as the constructor argument or the work directory and is
	 * replaced by DirectoryButtonListener on approval.
	 */
	File directory;
	private boolean canChangeDirectory;
	private boolean fileNameEditable;
	private boolean fileTypeLocked;
	boolean convertBitDepth;
	boolean iccProfileLocked;
	boolean qualityLocked;
	boolean dpiLocked;
	boolean batchMode;
	private boolean grayscaleOnly;
	private boolean linearData;
	/**
	 * The Setting fields hold the preset values passed to the constructor, used there to preselect
	 * entries; the getters return the result fields instead.
	 */
	private String fileTypeSetting;
	String bitDepthSetting;
	private String iccProfileSetting;
	private int jpegQualitySetting;
	private int dpiSetting;
	
	/**
	 * A null or non-existent directory falls back to IntegrationController.workDirectory, a null
	 * fileName becomes "", and a jpegQuality of 0 means 75. Any other jpegQuality must lie in
	 * 1..100, because the slider is built with that range and JSlider rejects a value outside it.
	 * A null file type, bit depth or profile, or a dpi of 0, means no preset.
	 */
	public FrameSaveOptions(boolean canChangeDirectory, File directory, boolean fileNameEditable, String fileName, 
			boolean fileTypeLocked, String fileType, boolean convertBitDepth, String bitDepth, boolean iccProfileLocked,
			String iccProfile, boolean qualityLocked, int jpegQuality, boolean dpiLocked, int dpi, boolean batchMode,  
			boolean grayscaleOnly, boolean linearData) {
		
		this.canChangeDirectory = canChangeDirectory;
		this.directory = directory;
		
		if (this.directory == null) {
			this.directory = IntegrationController.workDirectory;
		} else {
			if (!this.directory.exists()) {
				this.directory = IntegrationController.workDirectory;
			}
		}
		this.fileNameEditable = fileNameEditable;
		
		if (fileName == null) {
			this.fileName = "";
		} else {
			this.fileName = fileName;
		}
		
		this.fileTypeLocked = fileTypeLocked;
		this.fileTypeSetting = fileType;
		this.convertBitDepth = convertBitDepth;
		this.bitDepthSetting = bitDepth;
		this.iccProfileLocked = iccProfileLocked;
		this.iccProfileSetting = iccProfile;
		this.qualityLocked = qualityLocked;
		this.jpegQualitySetting = jpegQuality;
		
		// Only the slider and its value field use the 75 default; jpegQualitySetting keeps the raw
		// 0.
		int initialQuality = this.jpegQualitySetting;
		
		if (initialQuality == 0) {
			initialQuality = 75;
		}
		
		this.dpiLocked = dpiLocked;
		this.dpiSetting = dpi;
		this.batchMode = batchMode;
		this.grayscaleOnly = grayscaleOnly;
		this.linearData = linearData;
		
		messageArea = new JTextArea();
		messageArea.setMargin(new Insets(2,5,2,5));
		messageArea.setEditable(false);
		messageArea.setFont(AstroPixelProcessor.uiFont);
		messageArea.setBackground(Color.DARK_GRAY);
		messageArea.setForeground(new Color(102,255,255));
		
		// Batch mode adds a second line, matching the 60-pixel message row that showDialog uses in
		// batch mode.
		if (batchMode) {
			messageArea.append("Please choose all settings to save your data and click on OK.");
			messageArea.append(System.lineSeparator());
			messageArea.append("These settings will be applied to all frames in the current batch.");
		} else {
			messageArea.append("Please choose all settings to save your data and click on OK.");
		}
		
		directoryButton = new JButton("directory");
		directoryButton.setFont(AstroPixelProcessor.uiFont);
		directoryButton.setBackground(Color.DARK_GRAY);
		directoryButton.setForeground(new Color(102,255,255));
		
		directoryPath = this.directory.getAbsolutePath();
		
		// show only the last 55 characters of long paths
		if (directoryPath.length() > 55) {
			int dirLength = directoryPath.length();
			// A 70-character path gives l = 15 and a display of "..." plus the last 55 characters.
			int l = dirLength - 55;
			directoryPath = "..." + directoryPath.substring(l);
		}
		
		// The listener gets this instance and writes the new directory, directoryPath and
		// directoryField back into it.
		directoryButton.addActionListener(new DirectoryButtonListener(this));
		
		directoryField = new JTextField(directoryPath);
		directoryField.setMargin(new Insets(2,5,2,5));
		directoryField.setEditable(false);
		directoryField.setFont(AstroPixelProcessor.uiFont);
		directoryField.setBackground(Color.DARK_GRAY);
		directoryField.setForeground(new Color(102,255,255));
		directoryField.setPreferredSize(new Dimension(460,40));
		
		fileNameLabel = new JTextField("file name:");
		fileNameLabel.setMargin(new Insets(2,5,2,5));
		fileNameLabel.setEditable(false);
		fileNameLabel.setFont(AstroPixelProcessor.uiFont);
		fileNameLabel.setBackground(Color.DARK_GRAY);
		fileNameLabel.setForeground(new Color(102,255,255));
		
		fileNameField = new JTextField(this.fileName);
		
		// The name can be typed when editing is allowed or when no name was given, so an empty
		// name is never left read-only.
		if (fileNameEditable|this.fileName.equals("")) {
			fileNameField.setEditable(true);
		} else {
			fileNameField.setEditable(false);
		}
		
		fileNameField.setMargin(new Insets(2,5,2,5));
		fileNameField.setFont(AstroPixelProcessor.uiFont);
		fileNameField.setForeground(new Color(204,255,255));
		fileNameField.setBackground(Color.DARK_GRAY);
		fileNameField.setPreferredSize(new Dimension(460,40));
		// Keeps the fileName field in step with the text, which getFileName then sanitizes and
		// returns.
		fileNameField.getDocument().addDocumentListener(new FileNameListener(this));
		
		fileTypeLabel = new JTextField("file type:");
		fileTypeLabel.setMargin(new Insets(2,5,2,5));
		fileTypeLabel.setEditable(false);
		fileTypeLabel.setFont(AstroPixelProcessor.uiFont);
		fileTypeLabel.setBackground(Color.DARK_GRAY);
		fileTypeLabel.setForeground(new Color(102,255,255));
		
		// Index 0, FITS, is the default when no preset matches; the profile and DPI locks below
		// test for FITS by name.
		String[] fileTypeStrings = {"FITS", "TIFF", "PNG", "JPEG"};
		fileTypeBox = new JComboBox(fileTypeStrings);
		fileTypeBox.setFont(AstroPixelProcessor.uiFont);
		
		bitDepthLabel = new JTextField("bit depth:");
		bitDepthLabel.setMargin(new Insets(2,5,2,5));
		bitDepthLabel.setEditable(false);
		bitDepthLabel.setFont(AstroPixelProcessor.uiFont);
		bitDepthLabel.setBackground(Color.DARK_GRAY);
		bitDepthLabel.setForeground(new Color(102,255,255));
		
		String[] bitDepthStrings = null;
		
		// The single-entry list appears only when conversion is off and the preset is exactly "no
		// Bitdepth Conversion"; every other case offers the four integer and float depths, and a
		// preset not among them leaves the first, 8 bits integers, selected.
		if (!convertBitDepth && "no Bitdepth Conversion".equals(bitDepthSetting)) {
			bitDepthStrings = new String[1];
			bitDepthStrings[0] = "no Bitdepth Conversion";
		} else {
			bitDepthStrings = new String[4];
			bitDepthStrings[0] = "8 bits integers";
			bitDepthStrings[1] = "16 bits integers";
			bitDepthStrings[2] = "32 bits integers";
			bitDepthStrings[3] = "32 bits floats";
		}
		
		bitDepthBox = new JComboBox(bitDepthStrings);
		bitDepthBox.setFont(AstroPixelProcessor.uiFont);

		iccProfileLabel = new JTextField("ICC profile:");
		iccProfileLabel.setMargin(new Insets(2,5,2,5));
		iccProfileLabel.setEditable(false);
		iccProfileLabel.setFont(AstroPixelProcessor.uiFont);
		iccProfileLabel.setBackground(Color.DARK_GRAY);
		iccProfileLabel.setForeground(new Color(102,255,255));
		
		String[] iccProfileStrings = null;
		
		// Linear data offers only the no-profile entry, grayscale data adds Linear Gray, and
		// anything else gets the no-profile entry plus nine RGB profiles.
		if (linearData) {
			iccProfileStrings = new String[1];
			iccProfileStrings[0] = "no profile/linear data";
		} else {
			if (grayscaleOnly) {
				iccProfileStrings = new String[2];
				iccProfileStrings[0] = "no profile/linear data";
				iccProfileStrings[1] = "Linear Gray";
			} else {
				iccProfileStrings = new String[10];
				iccProfileStrings[0] = "no profile/linear data";
				iccProfileStrings[1] = "sRGB v2 Legacy";
				iccProfileStrings[2] = "sRGB v2 2014";
				iccProfileStrings[3] = "sRGB v4 Preference";
				iccProfileStrings[4] = "sRGB v4 Appearance";
				iccProfileStrings[5] = "ColorMatch RGB";
				iccProfileStrings[6] = "Apple RGB";
				iccProfileStrings[7] = "Adobe RGB 1998";
				iccProfileStrings[8] = "Wide-gamut RGB";
				iccProfileStrings[9] = "ProPhoto RGB";
			}
		}
		
		iccProfileBox = new JComboBox(iccProfileStrings);
		iccProfileBox.setFont(AstroPixelProcessor.uiFont);
		
		// Default selection before presets: index 0 for linear or grayscale data, and index 3,
		// "sRGB v4 Preference", for the full list.
		if (linearData) {
			iccProfileBox.setSelectedIndex(0);
		} else {
			if (grayscaleOnly) {
				iccProfileBox.setSelectedIndex(0);
			} else {
				iccProfileBox.setSelectedIndex(3);
			}
		}
		
		// The box starts disabled; only the locked-profile branch below can enable it again.
		iccProfileBox.setEnabled(false);
		jpegQualityLabel = new JTextField("JPEG quality:");
		jpegQualityLabel.setMargin(new Insets(2,5,2,5));
		jpegQualityLabel.setEditable(false);
		jpegQualityLabel.setFont(AstroPixelProcessor.uiFont);
		jpegQualityLabel.setBackground(Color.DARK_GRAY);
		jpegQualityLabel.setForeground(new Color(102,255,255));
		
		// Field and slider start at the same value, e.g. "75 %" when jpegQuality was 0;
		// QualitySliderListener2 keeps them in step afterwards.
		jpegQualityValueField = new JTextField(AstroPixelProcessor.integerFormat.format(initialQuality) + " %");
		jpegQualityValueField.setMargin(new Insets(2,5,2,5));
		jpegQualityValueField.setEditable(false);
		jpegQualityValueField.setFont(AstroPixelProcessor.uiFont);
		jpegQualityValueField.setBackground(Color.DARK_GRAY);
		jpegQualityValueField.setForeground(new Color(204,255,255));
		jpegQualityValueField.setPreferredSize(new Dimension(60,40));
		
		qualitySlider = new JSlider(1, 100, initialQuality);
		qualitySlider.setFont(AstroPixelProcessor.uiFont);
		qualitySlider.addChangeListener(new QualitySliderListener2(this));
		qualitySlider.setPreferredSize(new Dimension(400,40));
		// The slider starts disabled, and no code in this class enables it.
		qualitySlider.setEnabled(false);
		
		dpiLabel = new JTextField("DPI:");
		dpiLabel.setMargin(new Insets(2,5,2,5));
		dpiLabel.setEditable(false);
		dpiLabel.setFont(AstroPixelProcessor.uiFont);
		dpiLabel.setBackground(Color.DARK_GRAY);
		dpiLabel.setForeground(new Color(102,255,255));
		
		// dpiBox holds the Integer values from ScaleValues.getScaleValues; setSelectedIndex(22)
		// throws IllegalArgumentException unless that array has at least 23 entries.
		Integer[] scaleValues = ScaleValues.getScaleValues();
		dpiBox = new JComboBox(scaleValues);
		dpiBox.setFont(AstroPixelProcessor.uiFont);
		dpiBox.setSelectedIndex(22);
		dpiBox.setEnabled(false);
		
		// The combo listeners are registered before the preset selections below, so those
		// setSelectedIndex calls happen with the listeners already attached.
		fileTypeBox.addActionListener(new FormatListener(this));
		bitDepthBox.addActionListener(new BitdepthListener(this));
		iccProfileBox.addActionListener(new CompressionListener(this));
		dpiBox.addActionListener(new QualityListener(this));
		
		// Choosing a directory is allowed when requested, and otherwise only if no directory is
		// known.
		if (canChangeDirectory) {
			directoryButton.setEnabled(true);
		} else {
			if (this.directory == null) {
				directoryButton.setEnabled(true);
			} else {
				directoryButton.setEnabled(false);
			}
		}
		
		// With fileTypeLocked, a preset equal to one of the four names is selected and a null
		// preset selects index 0; a preset that matches none keeps the default.
		if (fileTypeLocked) {
			if (fileTypeSetting != null) {
				for (int i=0; i<fileTypeBox.getItemCount(); i++) {
					String ft = (String)(fileTypeBox.getItemAt(i));
					
					if (fileTypeSetting.equals(ft)) {
						fileTypeBox.setSelectedIndex(i);
						fileTypeBox.setEnabled(false);
						break;
					}
				}
			} else {
				fileTypeBox.setSelectedIndex(0);
			}
			
			fileTypeBox.setEnabled(true);
		} else {
			// Otherwise a matching preset is selected and the box is disabled so it cannot be
			// changed; without a match the box stays enabled on FITS.
			if (fileTypeSetting != null) {
				for (int i=0; i<fileTypeBox.getItemCount(); i++) {
					String ft = (String)(fileTypeBox.getItemAt(i));
					
					if (fileTypeSetting.equals(ft)) {
						fileTypeBox.setSelectedIndex(i);
						fileTypeBox.setEnabled(false);
						break;
					}
				}
			}
		}
		
		// With convertBitDepth, a matching preset is selected and left editable; without
		// conversion, a matching preset is selected and frozen. A non-matching or null preset
		// keeps index 0 in both cases.
		if (convertBitDepth) {
			if (bitDepthSetting != null) {
				for (int i=0; i<bitDepthBox.getItemCount(); i++) {
					String bd = (String)(bitDepthBox.getItemAt(i));
					
					if (bitDepthSetting.equals(bd)) {
						bitDepthBox.setSelectedIndex(i);
						bitDepthBox.setEnabled(true);
						break;
					}
				}
			}
		} else {
			if (bitDepthSetting != null) {
				for (int i=0; i<bitDepthBox.getItemCount(); i++) {
					String bd = (String)(bitDepthBox.getItemAt(i));
					
					if (bitDepthSetting.equals(bd)) {
						bitDepthBox.setSelectedIndex(i);
						bitDepthBox.setEnabled(false);
						break;
					}
				}
			}
		}
		
		// With iccProfileLocked, a matching profile is selected and the box is enabled unless the
		// selected file type is FITS; otherwise a matching profile is selected and the box stays
		// disabled. Example: non-linear colour data with a preset of "Adobe RGB 1998" and a TIFF
		// type selects index 7 and enables the box.
		if (iccProfileLocked) {
			if (iccProfileSetting != null) {
				for (int i=0; i<iccProfileBox.getItemCount(); i++) {
					String aip = (String)(iccProfileBox.getItemAt(i));
					
					if (iccProfileSetting.equals(aip)) {
						iccProfileBox.setSelectedIndex(i);
						
						if (((String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex())).equals("FITS")) {
							iccProfileBox.setEnabled(false);
						} else {
							iccProfileBox.setEnabled(true);
						}
						
						aip = null;
						
						break;
					}
				}
			}
		} else {
			if (iccProfileSetting != null) {
				for (int i=0; i<iccProfileBox.getItemCount(); i++) {
					String aip = (String)(iccProfileBox.getItemAt(i));
					
					if (iccProfileSetting.equals(aip)) {
						iccProfileBox.setSelectedIndex(i);
						iccProfileBox.setEnabled(false);
						break;
					}
				}
			}
		}
		
		// DPI presets follow the same pattern: 0 means no preset and leaves index 22, and the cast
		// unboxes each Integer entry for the comparison.
		if (dpiLocked) {
			if (dpiSetting != 0) {
				for (int i=0; i<dpiBox.getItemCount(); i++) {
					int q = (int)(dpiBox.getItemAt(i));
					
					if (dpiSetting == q) {
						dpiBox.setSelectedIndex(i);
						
						if (((String)fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex())).equals("FITS")) {
							dpiBox.setEnabled(false);
						} else {
							dpiBox.setEnabled(true);
						}
						
						q = 0;
						
						break;
					}
				}
			}
		} else {
			if (dpiSetting != 0) {
				for (int i=0; i<dpiBox.getItemCount(); i++) {
					int q = (int)(dpiBox.getItemAt(i));
					
					if (dpiSetting == q) {
						dpiBox.setSelectedIndex(i);
						dpiBox.setEnabled(false);
						break;
					}
				}
			}
		}
		
		// Copies the final selections into the result fields; getItemAt(getSelectedIndex()) reads
		// the chosen entry, and jpegQuality takes the slider's starting value.
		this.fileType = (String)(fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex()));
		this.iccProfile = (String)(iccProfileBox.getItemAt(iccProfileBox.getSelectedIndex()));
		this.bitDepth = (String)(bitDepthBox.getItemAt(bitDepthBox.getSelectedIndex()));
		this.jpegQuality = qualitySlider.getValue();
		this.dpi = (int)(dpiBox.getItemAt(dpiBox.getSelectedIndex()));
		
		scaleValues = null;
		bitDepthStrings = null;
		iccProfileStrings = null;
	}
	
	/**
	 * Logs the directory to the console and returns it; the value stays available after release,
	 * which does not clear it.
	 */
	public File getDirectory() {
		ConsolePanel.writeLine("GENERAL FRAME SAVER: directory: " + directory);
		return directory;
	}
	
	/**
	 * Stores the ImageFormats.sanitize result back into fileName before returning it, so later
	 * reads of the field see the sanitized name.
	 */
	public String getFileName() {
		fileName = ImageFormats.sanitize(fileName);
		return fileName;
	}
	
	/**
	 * The getters below each write a labelled line to ConsolePanel before returning the value;
	 * fileType, bitDepth and iccProfile are null after release.
	 */
	public String getFileType() {
		ConsolePanel.writeLine("GENERAL FRAME SAVER: file type: " + fileType);
		return fileType;
	}
	
	public String getBitDepth() {
		ConsolePanel.writeLine("GENERAL FRAME SAVER: bit depth: " + bitDepth);
		return bitDepth;
	}
	
	public String getIccProfile() {
		ConsolePanel.writeLine("GENERAL FRAME SAVER: ICC profiles: " + iccProfile);
		return iccProfile;
	}
	
	public int getJpegQuality() {
		ConsolePanel.writeLine("GENERAL FRAME SAVER: JPEG quality: " + jpegQuality);
		return jpegQuality;
	}
	
	public int getDpi() {
		ConsolePanel.writeLine("GENERAL FRAME SAVER: DPI (Dots Per Inch): " + dpi);
		return dpi;
	}
	
	/**
	 * Drops references to the panel, widgets and string results so they can be collected; call it
	 * only after the getters have been read. directory, directoryField, dpiBox, dpi and
	 * jpegQuality are kept. FileNameListener and QualitySliderListener2 read fields nulled here,
	 * so their widgets must not fire events afterwards.
	 */
	public void release() {
		panel = null;
		fileName = null;
		fileNameLabel = null;
		fileNameField = null;
		fileType = null;
		fileTypeLabel = null;
		fileTypeBox = null;
		bitDepthLabel = null;
		bitDepthBox = null;
		bitDepth = null;
		iccProfileLabel = null;
		iccProfileBox = null;
		iccProfile = null;
		jpegQualityLabel = null;
		jpegQualityValueField = null;
		qualitySlider = null;
		messageArea = null;
	}
	
	/**
	 * Lays all components on a 5 by 11 GridBagLayout and blocks on a modal OK/Cancel dialog,
	 * returning JOptionPane.OK_OPTION, CANCEL_OPTION or CLOSED_OPTION. Each call builds a new
	 * panel but reuses the same components.
	 */
	public int showDialog() {
		
		panel = new JPanel();
		GridBagLayout dialogLayout = new GridBagLayout();
		// Columns 0 and 4 and rows 0, 2 and 10 are thin spacers; columns 2 and 3 share all extra
		// width, and no row grows.
		dialogLayout.columnWidths = new int[] {10, 40, 400, 60, 10};
		dialogLayout.columnWeights = new double[] {0.0, 0.0, 1.0, 1.0, 0.0};
		
		// The taller first row fits the two-line batch message.
		if (batchMode) {
			dialogLayout.rowHeights = new int[] {4, 60, 4, 40, 40, 40, 40, 40, 40, 40, 4};
		} else {
			dialogLayout.rowHeights = new int[] {4, 40, 4, 40, 40, 40, 40, 40, 40, 40, 4};
		}
		
		dialogLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		panel.setLayout(dialogLayout);
		
		GridBagConstraints gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		// The message spans columns 1 to 3 of row 1; each later row puts a label or the directory
		// button in column 1 and its control across columns 2 and 3.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(messageArea, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(directoryButton, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(directoryField, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(fileNameLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(fileNameField, gridBagConstraints);
		gridBagConstraints = null;	
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(fileTypeLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(fileTypeBox, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(bitDepthLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(bitDepthBox, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(iccProfileLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(iccProfileBox, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(jpegQualityLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		// The JPEG row splits the control area: the slider sits in column 2 and the "NN %" field
		// in column 3.
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(qualitySlider, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(jpegQualityValueField, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(dpiLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		panel.add(dpiBox, gridBagConstraints);
		gridBagConstraints = null;
		
		// Modal call on the main frame; while it waits, the listeners update directory, fileName
		// and jpegQuality.
		dialogResult = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, panel,
			   "Save Options",
			   JOptionPane.OK_CANCEL_OPTION,
			   JOptionPane.QUESTION_MESSAGE,
			   AstroPixelProcessor.dialogIcon
		);
		
		return dialogResult;
	}
}
