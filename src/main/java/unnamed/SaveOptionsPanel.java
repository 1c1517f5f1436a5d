/*
 * Shows a form in the application's tool area that gathers batch save settings (file type, bit
 * depth, ICC profile, JPEG quality, DPI and a preview stretch flag) and holds the calling thread
 * until the user answers. The constructor builds and lays out the controls, attaches one listener
 * to each combo and to the slider, posts ShowPanelTask, then polls the volatile finished flag.
 * actionPerformed, running on the event thread, snapshots the settings and sets confirmed and
 * finished, after which the constructor posts HidePanelTask. The caller then checks isConfirmed
 * and reads each setting through the getters, which re-read the controls and log the values.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The panel is also the action listener of its own save and cancel buttons and tells them apart by
 * action command.
 */
class SaveOptionsPanel extends JPanel implements ActionListener {
    
    private JTextArea messageArea = new JTextArea();
    
    private JButton saveButton;
    private JButton cancelButton;
    
    /**
     * fileType, bitDepth, iccProfile, dpi and jpegQuality are cached copies of the chosen
     * settings, written on the event thread by the listeners, by the save handler and by the
     * getters. The getters return freshly read control values rather than these caches.
     */
    String fileType;
    private JLabel fileTypeLabel;
    JComboBox fileTypeCombo;
    
    private JLabel bitDepthLabel;
    JComboBox bitDepthCombo;
    String bitDepth;
    
    private JLabel iccLabel;
    JComboBox iccCombo;
    String iccProfile;
    
    JLabel qualityLabel;
    JSlider qualitySlider;
    int jpegQuality;
    
    private JLabel dpiLabel;
    JComboBox dpiCombo;
    Integer dpi;
    
    private JCheckBox previewStretchBox;
    /**
     * This boxed flag is assigned only in the save branch of actionPerformed and stays null until
     * save is clicked.
     */
    private Boolean previewStretch;
    
    private JSeparator separator;
    
    /**
     * Written by the Swing event thread and read by the waiting constructor thread. They are
     * volatile, so the loop sees the write.
     */
    private volatile boolean finished;
    private volatile boolean confirmed;
    
    final BatchSaveController owner;
    
    /**
     * Builds the panel, shows it and blocks until the user clicks save or cancel.
     */
    SaveOptionsPanel(BatchSaveController owner, boolean linear) {
        super();
        
        this.owner = owner;
        
        // This order fixes the combo indices. Index 0, FITS, is the initial selection, and the
        // controls below start in the enabled state that FileTypeListener sets for FITS.
        String[] fileTypesList = {"FITS", "TIFF", "PNG", "JPEG"};
        
        //message area ------------------------------------------------------
        messageArea.setMargin(new Insets(10, 10, 10, 10));
        // Read-only area that shows only the fixed instruction text appended below.
        messageArea.setEditable(false);
        messageArea.setFont(AstroPixelProcessor.defaultFont);
        messageArea.setBackground(Color.DARK_GRAY);
        messageArea.setForeground(new Color(102, 255, 255));
        messageArea.append("    " + System.lineSeparator());
        messageArea.append(
                "       Please provide all save      " + System.lineSeparator());
        messageArea.append(
                "        settings and click on       " + System.lineSeparator());
        messageArea.append(
                "               save.                " + System.lineSeparator());
        //fileTypeCombo ---------------------------------------------------------
        fileTypeLabel = new javax.swing.JLabel("file type");
        fileTypeLabel.setFont(AstroPixelProcessor.defaultFont);
        fileTypeLabel.setBackground(Color.BLACK);
        fileTypeLabel.setForeground(new Color(204, 255, 255));
        fileTypeCombo = new JComboBox<>(fileTypesList);
        fileTypeCombo.setFont(AstroPixelProcessor.defaultFont);
        
        //bitDepthCombo ---------------------------------------------------------
        bitDepthLabel = new javax.swing.JLabel("bit depth");
        bitDepthLabel.setFont(AstroPixelProcessor.defaultFont);
        bitDepthLabel.setBackground(Color.BLACK);
        bitDepthLabel.setForeground(new Color(204, 255, 255));
        String[] bitDepthList = 
                                  {"8 bits integers", 
                                   "16 bits integers",
                                   "32 bits integers",
                                   "32 bits floats"};
        bitDepthCombo = new JComboBox<>(bitDepthList);
        bitDepthCombo.setFont(AstroPixelProcessor.defaultFont);
        // Index 3 selects 32 bits floats, the initial FITS default. FileTypeListener later refills
        // this list and resets the selection to its first entry.
        bitDepthCombo.setSelectedIndex(3);
        
        //dpi ---------------------------------------------------------
        dpiLabel = new javax.swing.JLabel("DPI");
        dpiLabel.setFont(AstroPixelProcessor.defaultFont);
        dpiLabel.setBackground(Color.BLACK);
        dpiLabel.setForeground(new Color(204, 255, 255));
        
        Integer[] scaleValues = ScaleValues.getScaleValues();
        
        dpiCombo = new JComboBox<>(scaleValues);
        dpiCombo.setFont(AstroPixelProcessor.defaultFont);
        // The values come from ScaleValues. Selecting index 22 needs at least 23 entries,
        // otherwise JComboBox throws IllegalArgumentException.
        dpiCombo.setSelectedIndex(22);
        // Disabled because FITS, the initial type, uses no DPI. FileTypeListener enables it for
        // TIFF, PNG and JPEG.
        dpiCombo.setEnabled(false);
        
        //iccCombo ---------------------------------------------------------
        iccLabel = new javax.swing.JLabel("ICC profile");
        iccLabel.setFont(AstroPixelProcessor.defaultFont);
        iccLabel.setBackground(Color.BLACK);
        iccLabel.setForeground(new Color(204, 255, 255));
        
        String[] iccList = null;
        // Linear data is offered only the no-profile entry and Linear Gray. Otherwise ten entries
        // are offered, and entry 0 still means no profile.
        if (linear) {
            iccList = new String[2];
            iccList[0] = "no profile/linear data";
            iccList[1] = "Linear Gray";
        }
        else {
            iccList = new String[10];
            iccList[0] = "no profile/linear data";
            iccList[1] = "sRGB v2 Legacy";
            iccList[2] = "sRGB v2 2014";
            iccList[3] = "sRGB v4 Preference";
            iccList[4] = "sRGB v4 Appearance";
            iccList[5] = "ColorMatch RGB";
            iccList[6] = "Apple RGB";
            iccList[7] = "Adobe RGB 1998";
            iccList[8] = "Wide-gamut RGB";
            iccList[9] = "ProPhoto RGB";
        }
      
        iccCombo = new JComboBox<>(iccList);
        iccCombo.setFont(AstroPixelProcessor.defaultFont);
        if (linear) {
            iccCombo.setSelectedIndex(0);
        }
        else {
            // Index 3 selects sRGB v4 Preference as the default for non-linear data, while linear
            // data defaults to index 0, no profile.
            iccCombo.setSelectedIndex(3);
        }
        // Starts disabled to match the initial FITS type, like the DPI combo and the quality
        // slider.
        iccCombo.setEnabled(false);
        //qualitySlider ---------------------------------------------------------
        int quality = 75;
        qualityLabel = new javax.swing.JLabel("JPEG quality: " + 
                            AstroPixelProcessor.integerFormat.format(quality) + "%");
        qualityLabel.setFont(AstroPixelProcessor.defaultFont);
        qualityLabel.setBackground(Color.BLACK);
        qualityLabel.setForeground(new Color(204, 255, 255));
        // With this range, jpegQuality is always between 1 and 100 once the slider listener or the
        // save handler has set it.
        qualitySlider = new JSlider(JSlider.HORIZONTAL, 1, 100, quality);
        qualitySlider.setFont(AstroPixelProcessor.defaultFont);
        // Listeners are attached only after every initial selection and value is set, so those
        // setup calls fire no events and the cached setting fields stay unset until the user acts.
        qualitySlider.addChangeListener(new QualitySliderListener(this, owner));
        qualitySlider.setPreferredSize(new Dimension(100, 40));
        qualitySlider.setEnabled(false);
        
        //fileType listener -----------------------------------------------------
        fileTypeCombo.addActionListener(new FileTypeListener(this, owner));
        
        //bitDepth listener -----------------------------------------------------
        bitDepthCombo.addActionListener(new BitDepthListener(this, owner));
        
        //iccCombo listener -----------------------------------------------------
        iccCombo.addActionListener(new IccProfileListener(this, owner));
        
        //dpiCombo listener -----------------------------------------------------
        dpiCombo.addActionListener(new DpiListener(this, owner));
        
        //previewStretchBox -----------------------------------------------------
        previewStretchBox = new 
            JCheckBox("save with preview filter stretch");
        previewStretchBox.setFont(AstroPixelProcessor.defaultFont);
        previewStretchBox.setForeground(new Color(204, 255, 255));
        
        //save button -----------------------------------------------------------
        saveButton = new JButton("save");
        saveButton.setActionCommand("save");
        saveButton.addActionListener(this);
        saveButton.setFont(AstroPixelProcessor.defaultFont);
        saveButton.setForeground(new Color(204, 255, 255));
        saveButton.setBackground(Color.DARK_GRAY);
        
        //cancel button -----------------------------------------------------------
        cancelButton = new JButton("cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(AstroPixelProcessor.defaultFont);
        cancelButton.setForeground(new Color(204, 255, 255));
        cancelButton.setBackground(Color.DARK_GRAY);
        
        //separator -----------------------------------------------------
        separator = new JSeparator(SwingConstants.HORIZONTAL);
        separator.setBackground(Color.BLACK);
        separator.setForeground(new Color(102, 255, 255));
        
        //layout -----------------------------------------------------
        GridBagLayout gridbag = new GridBagLayout();
        // The minimum column widths add up to 10 + 80 + 100 + 10 = 200 pixels.
        final int LEFT_MARGIN_COL_WIDTH = 10;
        final int LABEL_COL_WIDTH = 80;
        final int DATA_COL_WIDTH = 100;
        final int RIGHT_MARGIN_COL_WIDTH = 10;
        
        final int TOP_MARGIN_ROW_HEIGHT = 20;
        final int MESSAGE_ROW_HEIGHT = 100;
        final int SPACER1_ROW_HEIGHT = 10;
        final int FILE_TYPE_ROW_HEIGHT = 40;
        final int BIT_DEPTH_ROW_HEIGHT = 40;
        final int ICC_ROW_HEIGHT = 40;
        final int JPEG_QUALITY_ROW_HEIGHT = 40;
        final int DPI_ROW_HEIGHT = 40;
        final int PREVIEW_STRETCH_ROW_HEIGHT = 40;
        final int SPACER2_ROW_HEIGHT = 10;
        final int SAVE_ROW_HEIGHT = 40;
        final int CANCEL_ROW_HEIGHT = 40;
        final int BOTTOM_MARGIN_ROW_HEIGHT = 10;
        
        gridbag.columnWidths = new int[] {
                    LEFT_MARGIN_COL_WIDTH, 
                    LABEL_COL_WIDTH, 
                    DATA_COL_WIDTH, 
                    RIGHT_MARGIN_COL_WIDTH};
        // Only the data column has weight, so any extra width goes to the combos and the slider
        // while the labels keep 80 pixels.
        gridbag.columnWeights = new double[] {
                    0.0, //left margin column
                    0.0, //label column
                    1.0, //data column
                    0.0};//right margin
        // There are thirteen rows with heights summing to 470 pixels: 20 + 100 + 10, then six
        // setting rows of 40, then 10, two button rows of 40, and a final 10.
        gridbag.rowHeights = new int[] {
                    TOP_MARGIN_ROW_HEIGHT, 
                    MESSAGE_ROW_HEIGHT,
                    SPACER1_ROW_HEIGHT, 
                    FILE_TYPE_ROW_HEIGHT,
                    BIT_DEPTH_ROW_HEIGHT,
                    ICC_ROW_HEIGHT,
                    JPEG_QUALITY_ROW_HEIGHT,
                    DPI_ROW_HEIGHT,
                    PREVIEW_STRETCH_ROW_HEIGHT,
                    SPACER2_ROW_HEIGHT,
                    SAVE_ROW_HEIGHT,
                    CANCEL_ROW_HEIGHT,
                    BOTTOM_MARGIN_ROW_HEIGHT};
        // All row weights are zero, so extra height does not stretch any row and GridBagLayout
        // centers the grid vertically.
        gridbag.rowWeights = new double[] {
                    0.0, //top margin
                    0.0, //message
                    0.0, //spacer 1
                    0.0, //file type
                    0.0, //bit depth
                    0.0, //icc profile
                    0.0, //jpeg quality
                    0.0, //dpi
                    0.0, //preview stretch option
                    0.0, //spacer 2
                    0.0, //save 
                    0.0, //cancel
                    0.0};//bottom margin
        
        setLayout(gridbag);
        setBackground(Color.BLACK);
        
        //message area ------------------------------------------------------
        final int MESSAGE_ROW = 1;
        final int MESSAGE_COL = 1;
        // The message spans the label and data columns, 1 and 2. Margin columns 0 and 3 and rows
        // 0, 2 and 12 hold no component and only add spacing through their fixed sizes.
        final int MESSAGE_COL_COUNT = 2;
        
        GridBagConstraints messageAreaConstrains = new GridBagConstraints();
        messageAreaConstrains.gridx = MESSAGE_COL;
        messageAreaConstrains.gridy = MESSAGE_ROW;
        messageAreaConstrains.gridwidth = MESSAGE_COL_COUNT;
        messageAreaConstrains.fill = GridBagConstraints.BOTH;
        this.add(messageArea, messageAreaConstrains);
        messageAreaConstrains = null;
        
        //fileTypeCombo -----------------------------------------------------------
        final int FITS_COMBO_ROW = 3;
        GridBagConstraints fitsLabelConstraints = new GridBagConstraints();
        fitsLabelConstraints.anchor = GridBagConstraints.WEST;
        fitsLabelConstraints.gridx = 1;
        fitsLabelConstraints.gridy = FITS_COMBO_ROW; 
        fitsLabelConstraints.gridwidth = 1;
        fitsLabelConstraints.fill = GridBagConstraints.BOTH;
        fitsLabelConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(fileTypeLabel, fitsLabelConstraints);
        GridBagConstraints fitsComboConstraints = new GridBagConstraints();
        fitsComboConstraints.anchor = GridBagConstraints.WEST;
        fitsComboConstraints.gridx = 2;
        fitsComboConstraints.gridy = FITS_COMBO_ROW;
        fitsComboConstraints.gridwidth = 1;
        fitsComboConstraints.fill = GridBagConstraints.BOTH;
        fitsComboConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(fileTypeCombo, fitsComboConstraints);
        
        //bitDepthCombo -----------------------------------------------------------
        final int BITDEPTH_COMBO_ROW = 4;
        GridBagConstraints bitDepthLabelConstraints = new GridBagConstraints();
        bitDepthLabelConstraints.anchor = GridBagConstraints.WEST;
        bitDepthLabelConstraints.gridx = 1;
        bitDepthLabelConstraints.gridy = BITDEPTH_COMBO_ROW;
        bitDepthLabelConstraints.gridwidth = 1;
        bitDepthLabelConstraints.fill = GridBagConstraints.BOTH;
        bitDepthLabelConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(bitDepthLabel, bitDepthLabelConstraints);
        GridBagConstraints bitDepthComboConstraints = new GridBagConstraints();
        bitDepthComboConstraints.anchor = GridBagConstraints.WEST;
        bitDepthComboConstraints.gridx = 2;
        bitDepthComboConstraints.gridy = BITDEPTH_COMBO_ROW;
        bitDepthComboConstraints.gridwidth = 1;
        bitDepthComboConstraints.fill = GridBagConstraints.BOTH;
        bitDepthComboConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(bitDepthCombo, bitDepthComboConstraints);
        
        //iccCombo -----------------------------------------------------------
        final int ICC_COMBO_ROW = 5;
        GridBagConstraints iccLabelConstraints = new GridBagConstraints();
        iccLabelConstraints.anchor = GridBagConstraints.WEST;
        iccLabelConstraints.gridx = 1;
        iccLabelConstraints.gridy = ICC_COMBO_ROW;
        iccLabelConstraints.gridwidth = 1;
        iccLabelConstraints.fill = GridBagConstraints.BOTH;
        iccLabelConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(iccLabel, iccLabelConstraints);
        GridBagConstraints iccComboConstraints = new GridBagConstraints();
        iccComboConstraints.anchor = GridBagConstraints.WEST;
        iccComboConstraints.gridx = 2;
        iccComboConstraints.gridy = ICC_COMBO_ROW;
        iccComboConstraints.gridwidth = 1;
        iccComboConstraints.fill = GridBagConstraints.BOTH;
        iccComboConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(iccCombo, iccComboConstraints);
        
        //qualityLabel -----------------------------------------------------------
        final int QUALITY_ROW = 6;
        GridBagConstraints jpegQualityLabelConstraints = new GridBagConstraints();
        jpegQualityLabelConstraints.anchor = GridBagConstraints.WEST;
        jpegQualityLabelConstraints.gridx = 1;
        jpegQualityLabelConstraints.gridy = QUALITY_ROW;
        jpegQualityLabelConstraints.gridwidth = 1;
        jpegQualityLabelConstraints.fill = GridBagConstraints.BOTH;
        jpegQualityLabelConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(qualityLabel, jpegQualityLabelConstraints);
        GridBagConstraints jpegQualitySliderConstraints = new GridBagConstraints();
        jpegQualitySliderConstraints.anchor = GridBagConstraints.WEST;
        jpegQualitySliderConstraints.gridx = 2;
        jpegQualitySliderConstraints.gridy = QUALITY_ROW;
        jpegQualitySliderConstraints.gridwidth = 1;
        jpegQualitySliderConstraints.fill = GridBagConstraints.BOTH;
        jpegQualitySliderConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(qualitySlider, jpegQualitySliderConstraints);
        
        //dpiCombo -----------------------------------------------------------
        final int DPI_ROW = 7;
        GridBagConstraints dpiLabelConstraints = new GridBagConstraints();
        dpiLabelConstraints.anchor = GridBagConstraints.WEST;
        dpiLabelConstraints.gridx = 1;
        dpiLabelConstraints.gridy = DPI_ROW;
        dpiLabelConstraints.gridwidth = 1;
        dpiLabelConstraints.fill = GridBagConstraints.BOTH;
        dpiLabelConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(dpiLabel, dpiLabelConstraints);
        GridBagConstraints dpiComboConstraints = new GridBagConstraints();
        dpiComboConstraints.anchor = GridBagConstraints.WEST;
        dpiComboConstraints.gridx = 2;
        dpiComboConstraints.gridy = DPI_ROW;
        dpiComboConstraints.gridwidth = 1;
        dpiComboConstraints.fill = GridBagConstraints.BOTH;
        dpiComboConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(dpiCombo, dpiComboConstraints);
        
        //previewStretchBox -----------------------------------------------------
        final int PREVIEW_STRETCH_BOX_ROW = 8;
        GridBagConstraints previewStretchBoxConstraints = new GridBagConstraints();
        previewStretchBoxConstraints.anchor = GridBagConstraints.WEST;
        previewStretchBoxConstraints.gridx = 1;
        previewStretchBoxConstraints.gridy = PREVIEW_STRETCH_BOX_ROW; 
        // The check box spans both columns because its text serves as its own label.
        previewStretchBoxConstraints.gridwidth = 2;
        previewStretchBoxConstraints.fill = GridBagConstraints.BOTH;
        previewStretchBoxConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(previewStretchBox, previewStretchBoxConstraints);
        
        //separator -----------------------------------------------------------
        final int SEPARATOR_ROW = 9;
        GridBagConstraints separatorConstraints = new GridBagConstraints();
        separatorConstraints.anchor = GridBagConstraints.WEST;
        separatorConstraints.gridx = 1;
        separatorConstraints.gridy = SEPARATOR_ROW; 
        separatorConstraints.gridwidth = 2;
        separatorConstraints.insets = new Insets(5, 0, 5, 0);
        separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.add(separator, separatorConstraints);
        
        //save button -----------------------------------------------------------
        final int SAVE_BUTTON_ROW = 10;
        GridBagConstraints saveButtonConstraints = new GridBagConstraints();
        saveButtonConstraints.gridx = 1;
        saveButtonConstraints.gridy = SAVE_BUTTON_ROW;
        // The save and cancel buttons each span both columns, in rows 10 and 11.
        saveButtonConstraints.gridwidth = 2;
        saveButtonConstraints.fill = GridBagConstraints.BOTH;
        saveButtonConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(saveButton, saveButtonConstraints);
        saveButtonConstraints = null;
        
        //cancelButton -----------------------------------------------------------
        final int CANCEL_BUTTON_ROW = 11;
        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.gridx = 1;
        cancelButtonConstraints.gridy = CANCEL_BUTTON_ROW;
        cancelButtonConstraints.gridwidth = 2;
        cancelButtonConstraints.fill = GridBagConstraints.BOTH;
        cancelButtonConstraints.insets = new Insets(2, 0, 2, 0);
        this.add(cancelButton, cancelButtonConstraints);
        cancelButtonConstraints = null;
        
        // Both flags are reset just before the panel is shown, so the wait below ends only on a
        // click on this form or on an interrupt.
        finished = false;
        confirmed = false;
        
        // Showing is posted to the event thread because this constructor must itself run off it.
        // The save and cancel clicks that end the loop below are handled on that thread, so
        // blocking it here would leave finished false forever.
        SwingUtilities.invokeLater(new ShowPanelTask(this, owner));
        
        //wait until save or cancel has been clicked
        while (finished == false) {
            try {
                // Polls every 10 ms, so the constructor continues at most about one sleep period
                // after the click is handled.
                Thread.sleep(10);
            } 
            catch(InterruptedException itEx) {
                // An interrupt is treated like cancel: the form ends unconfirmed and the loop
                // exits.
                confirmed = false;
                finished = true;
            }
        }
        
        // Hiding is posted rather than done here because this thread is not the event thread. The
        // constructor may therefore return before the panel has actually left the tool area.
        SwingUtilities.invokeLater(new HidePanelTask(this, owner));
    }
    
    /**
     * Drops the references to the controls and cached settings. The getters and actionPerformed
     * dereference these controls, so call this only once every setting has been read.
     */
    final void clearFields() {
        bitDepth = null;
        messageArea = null;
        cancelButton = null;
        bitDepthCombo = null;
        fileType = null;
        fileTypeLabel = null;
        fileTypeCombo = null;
        bitDepthLabel = null;
        bitDepthCombo = null;
        bitDepth = null;
        iccLabel = null;
        iccCombo = null;
        iccProfile = null;
        qualityLabel = null;
        qualitySlider = null;
        dpiCombo = null;
        dpiLabel = null;
    }
    
    /**
     * True only when the wait ended through save. Cancel or an interrupt leaves it false.
     */
    final boolean isConfirmed() {
        return confirmed;
    }
    
    /**
     * Reads the combo at call time, refreshes the cached field and logs the choice on the console.
     */
    final String getFileType() {
        fileType = (String)fileTypeCombo.getItemAt(fileTypeCombo.getSelectedIndex());
        ConsolePanel.writeLine("BATCH SAVE TOOL: file type: " + fileType);
        return fileType;
    }
    
    final String getBitDepth() {
        bitDepth = (String)bitDepthCombo.getItemAt(bitDepthCombo.getSelectedIndex());
        ConsolePanel.writeLine("BATCH SAVE TOOL: bit depth: " + bitDepth);
        return bitDepth;
    }
    
    /**
     * Returns the selected profile for every type but logs it only for TIFF, JPEG and PNG, the
     * types that enable the ICC combo. For FITS the result is whatever the disabled combo last
     * held.
     */
    final String getIccProfile() {
        fileType = (String)fileTypeCombo.getItemAt(fileTypeCombo.getSelectedIndex());
        iccProfile = (String)iccCombo.getItemAt(iccCombo.getSelectedIndex());
        if (fileType.equals("TIFF") || fileType.equals("JPEG") || fileType.equals("PNG")) {
            ConsolePanel.writeLine("BATCH SAVE TOOL: icc profile: " + iccProfile);
        }
        return iccProfile;
    }
    
    /**
     * Returns the slider value whatever the type and logs it only for JPEG. For other types the
     * result is the last value set, 75 unless the slider was moved.
     */
    final int getJpegQuality() {
        fileType = (String)fileTypeCombo.getItemAt(fileTypeCombo.getSelectedIndex());
        jpegQuality = qualitySlider.getValue();
        if (fileType.equals("JPEG")) {
            ConsolePanel.writeLine("BATCH SAVE TOOL: jpeg quality: " + jpegQuality);
        }
        return jpegQuality;
    }
    
    /**
     * Unboxes the selected Integer to int. The value is logged only for the types that enable the
     * DPI combo.
     */
    final int getDpi() {
        fileType = (String)fileTypeCombo.getItemAt(fileTypeCombo.getSelectedIndex());
        dpi = (Integer)dpiCombo.getItemAt(dpiCombo.getSelectedIndex());
        if (fileType.equals("TIFF") || fileType.equals("JPEG") || fileType.equals("PNG")) {
            ConsolePanel.writeLine("BATCH SAVE TOOL: DPI: " + dpi);
        }
        return dpi;
    }
    
    /**
     * Returns the flag captured when save was clicked, not the check box's current state.
     */
    final boolean getPreviewStretch() {
        ConsolePanel.writeLine("BATCH SAVE TOOL: Save with current stretch: " + previewStretch);
        return previewStretch;
    }
    
    /**
     * Save snapshots every control into the cached fields, then sets confirmed before finished.
     * Both are volatile, so once the waiting constructor sees finished as true it also sees
     * confirmed as true.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        if ("save".equals(evt.getActionCommand())) {
            // The values are read from the controls again rather than taken from the listener
            // caches, which stay null for any combo the user never touched.
            fileType = (String)fileTypeCombo.getItemAt(fileTypeCombo.getSelectedIndex());
            bitDepth = (String)bitDepthCombo.getItemAt(bitDepthCombo.getSelectedIndex());
            iccProfile = (String)iccCombo.getItemAt(iccCombo.getSelectedIndex());
            jpegQuality = qualitySlider.getValue();
            dpi = (Integer)dpiCombo.getItemAt(dpiCombo.getSelectedIndex());
            if (previewStretchBox.isSelected()) {
                previewStretch = true;
            }
            else {
                previewStretch = false;
            }
            confirmed = true;
            finished = true;
        }
        // Cancel leaves the cached settings as they were and only ends the wait unconfirmed.
        if ("cancel".equals(evt.getActionCommand())) {
            confirmed = false;
            finished = true;
        }
    }
    
    /**
     * Runs on the event thread through ShowPanelTask. It places this panel in the shared tool
     * scroll pane, swaps that pane into the tool container in place of the main tool panel, then
     * requests an image redraw.
     */
    final void showPanel() {
        setOpaque(true);
        AstroPixelProcessor.toolScrollPane.setViewportView(this);
        AstroPixelProcessor.toolScrollPane.setVisible(true);
        AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.mainToolPanel);
        AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
        AstroPixelProcessor.toolContainer.updateUI();
        AstroPixelProcessor.mainToolPanel.setVisible(false);
        IntegrationController.refreshPending = true;
        // The redraw goes to the OpenGL canvas only when OpenGL is both available and active, and
        // to the image panel otherwise. refreshPending is raised before either redraw is
        // requested.
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            IntegrationController.imageCanvas.refresh();
        }
        else {
            IntegrationController.imagePanel.repaint();
        }
    }
    
    /**
     * Reverses showPanel and runs through HidePanelTask. It restores the main tool panel in the
     * container, hides the scroll pane, takes this panel out of it and then requests the same
     * redraw.
     */
    final void hidePanel() {
        AstroPixelProcessor.mainToolPanel.setVisible(true);
        AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
        AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.mainToolPanel);
        AstroPixelProcessor.toolContainer.updateUI();
        AstroPixelProcessor.toolScrollPane.setVisible(false);
        AstroPixelProcessor.toolScrollPane.remove(this);
        IntegrationController.refreshPending = true;
        if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            IntegrationController.imageCanvas.refresh();
        }
        else {
            IntegrationController.imagePanel.repaint();
        }
    }
}
