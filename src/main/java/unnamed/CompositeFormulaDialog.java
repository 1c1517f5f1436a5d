/*
 * Shows a window that asks for a composite formula, the filter a channel was shot with and an
 * optional channel description, and blocks the constructing thread until Ok or cancel is pressed.
 * The constructor first preselects the filter from the channel number. It then overrides that from
 * the metadata filter tag, and applies the channel again when displayFix is set. Next it queues
 * ShowDialogTask on the event thread and polls the volatile finished flag. actionPerformed stores
 * the results and sets finished, after which DisposeDialogTask closes the frame and the caller
 * reads isConfirmed and the getters. Helper listeners keep the description preview and the shared
 * formula index in step.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CompositeFormulaDialog extends JPanel implements ActionListener
{
    /**
     * Set on the event thread by showDialog and nulled by DisposeDialogTask. It is null before the
     * dialog is shown and after it is disposed.
     */
    JFrame frame;
    
    private JTextArea instructionArea;
    JTextField descriptionField;
    JComboBox filterCombo, formulaCombo;
    JLabel actualDescriptionLabel, compositeLabel;
    private JLabel metadataLabel, channelDescriptionLabel, shotWithFilterLabel, formulaLabel;
    private JButton okButton, cancelButton;
    /**
     * Both flags are volatile because actionPerformed writes them on the event thread while the
     * constructor's thread polls finished. description, filter and formula are written before
     * finished, so the polling thread sees them once it sees finished become true.
     */
    private volatile boolean finished, confirmed;
    private String description, filter, formula;
    /**
     * Index positions carry meaning in this class: 0 is custom, which adds no filter suffix to the
     * description, and 1 to 3 are Red, Green and Blue, which the channel numbers 1 to 3 select.
     */
    protected static final String []filterNames = {"custom", "Red", "Green", "Blue", "Luminance", "Hydrogen alpha", "Hydrogen beta", "Sulphur II", "Oxygen III", "Nitrogen II"};
    /**
     * Written only by FormulaSelectionListener. It is not read inside this class.
     */
    protected static String currentFormula;
    /**
     * Must stay a valid index into formulaNames; it is applied to the combo on construction and to
     * ColorMixer.formulaCombo.
     */
    protected static int currentFormulaIndex;
    /**
     * Indexes are shared with ColorMixer.formulaCombo, which is set with the same index, so
     * both lists must keep the same order.
     */
    protected static final String []formulaNames = {"LRGB 1", "LRGB 2", "LRGB 3", "RGB 1", "RGB 2", "HaRGB 1", "HaRGB 2", "LHaRGB 1", "LHaRGB 2", "HSO 1", "HSO 2", "SHO (Hubble) 1", "SHO (Hubble) 2", "SHO (Hubble) 3", "SHO (Hubble) 4", "HOO 1", "HOO 2", "RGBSHO", "LRGBSHO", "RGBHSO", "LRGBHSO", "RGBHOO", "LRGBHOO", "default"};
    
    protected CompositeFormulaDialog(String imageName, int channel, String filterTag, boolean displayFix)
    {
        instructionArea = new JTextArea();
        instructionArea.setMargin(new Insets(5, 5, 5, 5));
        instructionArea.setEditable(false);
        instructionArea.setFont(AstroPixelProcessor.defaultFont);
        instructionArea.setBackground(Color.DARK_GRAY);
        instructionArea.setForeground(new Color(102, 255, 255));
        instructionArea.append("    "+System.lineSeparator());
        instructionArea.append("   Choose a suitable composite formula for your data,   "+System.lineSeparator());
        instructionArea.append("   then indicate with which filter the data was shot,   "+System.lineSeparator());
        instructionArea.append("   and optionally, provide a short description for channel "+channel+" of file:  "+System.lineSeparator());
        instructionArea.append("   "+System.lineSeparator());
        instructionArea.append("   "+imageName+"   "+System.lineSeparator());
        
        actualDescriptionLabel = new JLabel("     ");
        actualDescriptionLabel.setFont(AstroPixelProcessor.defaultFont);
        actualDescriptionLabel.setForeground(new Color(255, 255, 255));
        
        channelDescriptionLabel = new JLabel("channel description: ");
        channelDescriptionLabel.setFont(AstroPixelProcessor.defaultFont);
        channelDescriptionLabel.setForeground(new Color(255, 255, 255));
        
        shotWithFilterLabel = new JLabel("shot with filter: ");
        shotWithFilterLabel.setFont(AstroPixelProcessor.defaultFont);
        shotWithFilterLabel.setForeground(new Color(255, 255, 255));
        
        formulaLabel = new JLabel("choose composite formula: ");
        formulaLabel.setFont(AstroPixelProcessor.defaultFont);
        formulaLabel.setForeground(new Color(255, 255, 255));
        
        // The default description is the tail of the name returned by stripExtension. It keeps the
        // last 16 characters when channel is -1 and the last 14 otherwise. For example, a
        // 20-character name for channel 2 loses its first 6 characters.
        String stripped = ImageFormats.stripExtension(imageName);
        int strippedLength = stripped.length();
        if(channel == -1) { if(strippedLength > 16) { stripped = stripped.substring(strippedLength - 16); } }
        else { if(strippedLength > 14) { stripped = stripped.substring(strippedLength - 14); } }
        descriptionField = new JTextField(stripped);
        descriptionField.setFont(AstroPixelProcessor.defaultFont);
        descriptionField.setForeground(new Color(204, 255, 255));
        descriptionField.setBackground(Color.DARK_GRAY);
        descriptionField.addKeyListener(new DescriptionKeyListener(this));
        
        // The filter listener is attached before any preselection below, and it reads
        // descriptionField and actualDescriptionLabel. Both of those therefore have to exist
        // already, which is why they are created above.
        filterCombo = new JComboBox(filterNames);
        filterCombo.setFont(AstroPixelProcessor.defaultFont);
        filterCombo.addActionListener(new FilterSelectionListener(this));
        
        formulaCombo = new JComboBox(formulaNames);
        formulaCombo.setFont(AstroPixelProcessor.defaultFont);
        // The stored index is applied before FormulaSelectionListener is attached. Opening the
        // dialog therefore does not push the index into ColorMixer.formulaCombo or rewrite
        // compositeLabel.
        formulaCombo.setSelectedIndex(currentFormulaIndex);
        compositeLabel = new JLabel("Composite formula: "+(String)formulaCombo.getItemAt(formulaCombo.getSelectedIndex()));
        compositeLabel.setFont(AstroPixelProcessor.defaultFont);
        compositeLabel.setForeground(new Color(255, 255, 255));
        formulaCombo.addActionListener(new FormulaSelectionListener(this));
        
        // First pass: channels 1, 2 and 3 map to Red, Green and Blue. Channel -1 and any other
        // value map to custom.
        if(channel == -1) { filterCombo.setSelectedIndex(0); }
        else if(channel == 1) { filterCombo.setSelectedIndex(1); }
        else if(channel == 2) { filterCombo.setSelectedIndex(2); }
        else if(channel == 3) { filterCombo.setSelectedIndex(3); }
        else { filterCombo.setSelectedIndex(0); }
        
        // A metadata tag overrides the channel-based choice. Without a tag, the label only reports
        // that none was found and the channel choice stands.
        if(filterTag != null)
        {
            // The tag string holds several tags joined by a fixed separator token. The label shows
            // them with the token replaced by spaces, and the split below uses the same token.
            metadataLabel = new JLabel("Metadata FILTER tag(s): "+filterTag.replace("fjroekwpfkqlfdfj94j3d0sdjs83", " "));
            metadataLabel.setFont(AstroPixelProcessor.defaultFont);
            metadataLabel.setForeground(new Color(255, 255, 255));
            
            String processed[] = filterTag.split("fjroekwpfkqlfdfj94j3d0sdjs83");
            if(processed != null)
            {
                // A single tag is lowercased and matched against fixed aliases. For example, "Ha"
                // becomes "ha" and selects index 5, Hydrogen alpha, while an unrecognised tag
                // falls back to custom.
                if(processed.length == 1) // only one
                {
                    if(processed[0].toLowerCase().equals("red") | processed[0].toLowerCase().equals("r")) { filterCombo.setSelectedIndex(1); }
                    else if(processed[0].toLowerCase().equals("green") | processed[0].toLowerCase().equals("g")) { filterCombo.setSelectedIndex(2); }
                    else if(processed[0].toLowerCase().equals("blue") | processed[0].toLowerCase().equals("b")) { filterCombo.setSelectedIndex(3); }
                    else if(processed[0].toLowerCase().equals("luminance") | processed[0].toLowerCase().equals("l") | processed[0].toLowerCase().equals("lum")) { filterCombo.setSelectedIndex(4); }
                    else if(processed[0].toLowerCase().equals("h-alpha") | processed[0].toLowerCase().equals("ha") | processed[0].toLowerCase().equals("h-a") | processed[0].toLowerCase().equals("hydrogen-alpha") | processed[0].toLowerCase().equals("hydrogen-a") | processed[0].toLowerCase().equals("hydrogen alpha") | processed[0].toLowerCase().equals("hydrogen a")) { filterCombo.setSelectedIndex(5); }
                    else if(processed[0].toLowerCase().equals("h-beta") | processed[0].toLowerCase().equals("hb") | processed[0].toLowerCase().equals("h-b") | processed[0].toLowerCase().equals("hydrogen-beta") | processed[0].toLowerCase().equals("hydrogen-b") | processed[0].toLowerCase().equals("hydrogen beta") | processed[0].toLowerCase().equals("hydrogen b")) { filterCombo.setSelectedIndex(6); }
                    else if(processed[0].toLowerCase().equals("sulphurii") | processed[0].toLowerCase().equals("sii") | processed[0].toLowerCase().equals("s2") | processed[0].toLowerCase().equals("sulphur-ii") | processed[0].toLowerCase().equals("sulphur ii") | processed[0].toLowerCase().equals("sulfurii") | processed[0].toLowerCase().equals("sulfur-ii") | processed[0].toLowerCase().equals("sulfur ii")) { filterCombo.setSelectedIndex(7); }
                    else if(processed[0].toLowerCase().equals("oxygeniii") | processed[0].toLowerCase().equals("oiii") | processed[0].toLowerCase().equals("o3") | processed[0].toLowerCase().equals("oxygen-iii") | processed[0].toLowerCase().equals("oxygen iii")) { filterCombo.setSelectedIndex(8); }
                    else if(processed[0].toLowerCase().equals("nitrogenii") | processed[0].toLowerCase().equals("nii") | processed[0].toLowerCase().equals("n2") | processed[0].toLowerCase().equals("nitrogen-ii") | processed[0].toLowerCase().equals("nitrogen ii")) { filterCombo.setSelectedIndex(9); }
                    else { filterCombo.setSelectedIndex(0); }
                }
                else { filterCombo.setSelectedIndex(4); } // several filter tags found: default to luminance
            }
        }
        else
        {
            metadataLabel = new JLabel("Metadata FILTER tag: not found");
            metadataLabel.setFont(AstroPixelProcessor.defaultFont);
            metadataLabel.setForeground(new Color(255, 255, 255));
        }
        
        // This runs last, so for channels 1 to 3 it overrides the metadata choice. For any other
        // channel it leaves the earlier selection untouched.
        if(displayFix) // preselect the filter that matches the channel
        {
            if(channel == 1) { filterCombo.setSelectedIndex(1); }
            else if(channel == 2) { filterCombo.setSelectedIndex(2); }
            else if(channel == 3) { filterCombo.setSelectedIndex(3); }
        }
        
        cancelButton = new JButton("cancel");
        // The action commands must match the strings compared in actionPerformed.
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(AstroPixelProcessor.defaultFont);
        
        okButton = new JButton("Ok");
        okButton.setActionCommand("Ok");
        okButton.addActionListener(this);
        okButton.setFont(AstroPixelProcessor.defaultFont);

        // Constraints
        GridBagLayout gb = new GridBagLayout();
        gb.columnWidths = new int[] {200, 200, 200};
        gb.columnWeights = new double[] {1.0, 1.0, 1.0};
        
        gb.rowHeights = new int[] {100, 40, 40, 40, 40, 40, 40, 40};
        gb.rowWeights = new double[] {0, 0, 0, 0, 0, 0, 0, 0};
 
        setLayout(gb);
        setBackground(Color.DARK_GRAY);


        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 3;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
        add(instructionArea, gc);
        
        gc = null;
        
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 1;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
		add(formulaLabel, gc);

		gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 1;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
        add(formulaCombo, gc);

        gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 2;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
		add(shotWithFilterLabel, gc);

		gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 2;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
        add(filterCombo, gc);
        
        gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 3;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
		add(channelDescriptionLabel, gc);

		gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 3;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4); 
        add(descriptionField, gc);
        
        gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 4;
        gc.gridwidth = 3;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.insets = new Insets(8, 4, 8, 4); 
        add(compositeLabel, gc);
		
		gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 5;
        gc.gridwidth = 3;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.insets = new Insets(8, 4, 8, 4); 
        add(metadataLabel, gc);
	
        gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 6;
        gc.gridwidth = 3;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.insets = new Insets(8, 4, 8, 4); 
        add(actualDescriptionLabel, gc);

        gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 1;
        gc.gridy = 7;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
        add(cancelButton, gc);
		gc = null;
        gc = new GridBagConstraints();
        gc.gridx = 2;
        gc.gridy = 7;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.CENTER;
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(4, 4, 4, 4);
        add(okButton, gc);
        
        // The constructor blocks until a button is pressed, so it must not run on the event
        // thread. If it did, the queued ShowDialogTask could never run and the loop would never
        // end. DisposeDialogTask is queued after ShowDialogTask, so frame is already set when it
        // runs.
        finished = false;
        SwingUtilities.invokeLater(new ShowDialogTask(this));
        while(!finished) { try { Thread.sleep(10); } catch (InterruptedException ex) { ; } }
        SwingUtilities.invokeLater(new DisposeDialogTask(this));
    }
    
    /**
     * Read this only after the constructor returns. It is false after cancel and true after Ok.
     */
    protected boolean isConfirmed()
    {
        return confirmed;
    }
    
    /**
     * These getters return null after cancel, because only the Ok branch assigns them.
     * getDescription and getFilter also return null after clear().
     */
    protected String getDescription()
    {
        return description;
    }
    
    protected String getFilter()
    {
        return filter;
    }
    
    protected String getFormula()
    {
        return formula;
    }
    
    /**
     * Drops references once the results have been read. formula, formulaCombo and the labels are
     * not released here.
     */
    protected void clear()
    {
        instructionArea = null; descriptionField = null; okButton = null; cancelButton = null; description = null; filterCombo = null; actualDescriptionLabel = null; filter = null;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Cancel records no description, filter or formula and only ends the wait.
        if("cancel".equals(e.getActionCommand()))
        {
            confirmed = false;
            finished = true;
        }
        if("Ok".equals(e.getActionCommand()))
        {
            // Custom gets no suffix. Any other filter appends its name, so description "M42" with
            // Red selected becomes "M42-Red".
            if(filterCombo.getSelectedIndex() == 0) { description = descriptionField.getText(); } else
            {
                description = descriptionField.getText()+"-"+(String)filterCombo.getItemAt(filterCombo.getSelectedIndex());
            }
            
            filter = (String)filterCombo.getItemAt(filterCombo.getSelectedIndex());
            formula = (String)formulaCombo.getItemAt(formulaCombo.getSelectedIndex());
            // confirmed is set before finished, so the waiting thread never sees finished with a
            // stale confirmed value.
            confirmed = true;
            finished = true;
        }
    }
    
    /**
     * Runs on the event thread through ShowDialogTask.
     */
    final void showDialog()
    {
        frame = new JFrame("Choose a composite formula and assign the used filter");
        // Closing the window from its title bar does nothing. Only Ok or cancel sets finished and
        // releases the waiting constructor.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);     
        JComponent contentPane = this;
        contentPane.setOpaque(true);
        frame.setContentPane(contentPane);
        frame.pack();
        frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
        frame.setVisible(true);
        frame.toFront();
        frame.setAlwaysOnTop(true);
        frame.requestFocus();
        frame.repaint();
    }
}
