/*
 * Builds a Swing side panel for adjusting chosen color ranges of an image frame, and starts
 * background workers that compute results from it. The constructor reads sky background, noise and
 * range values from fixed slots of the frame array and keeps the result of FrameCloner.cloneFrame
 * as the original. It creates eight parallel sets of sliders, labels and preset combo boxes, one
 * per entry of the color range selector, but lays out only the first set. Button clicks reach
 * actionPerformed, which records the viewer slider positions and then, by action command, replaces
 * the current SelectiveColorWorker with a new one set up by three flags, shows the original or
 * current frame, or tears the tool down. attachToView and detachFromView swap this panel in and
 * out of the shared tool container, and releaseResources clears the panel's references when the
 * tool is cancelled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Each of the eight buttons registers this panel as its ActionListener and is told apart only by
 * its action command string. A command renamed in the constructor must therefore be renamed in
 * actionPerformed too.
 */
public class SelectiveColorPanel extends JPanel implements ActionListener {
    /**
     * Labels of the twenty LOW/HIGH presets offered in every preset combo box. Their order in the
     * presetNames array built in the constructor fixes each preset's index, so index 8 is the
     * background to 50% of range entry that each combo is switched to after its listener is
     * attached. Index 19, the full 0 to 100% range, comes last. Reordering these entries changes
     * which preset that initial selection picks.
     */
    static final String presetZeroBackground = new String("      0 -  background                 ");
    static final String presetZeroBackgroundNoise1 = new String("      0 -  background + 1*noise       ");
    static final String presetZeroBackgroundNoise2 = new String("      0 -  background + 2*noise       ");
    static final String presetZeroBackgroundNoise3 = new String("      0 -  background + 3*noise       ");
    static final String presetBackground25 = new String(" background           -  25% of range ");
    static final String presetBackgroundNoise1At25 = new String(" background + 1*noise -  25% of range ");
    static final String presetBackgroundNoise2At25 = new String(" background + 2*noise -  25% of range ");
    static final String presetBackgroundNoise3At25 = new String(" background + 3*noise -  25% of range ");
    static final String presetBackground50 = new String(" background           -  50% of range ");
    static final String presetBackgroundNoise1At50 = new String(" background + 1*noise -  50% of range ");
    static final String presetBackgroundNoise2At50 = new String(" background + 2*noise -  50% of range ");
    static final String presetBackgroundNoise3At50 = new String(" background + 3*noise -  50% of range ");
    static final String presetBackground75 = new String(" background           -  75% of range ");
    static final String presetBackgroundNoise1At75 = new String(" background + 1*noise -  75% of range ");
    static final String presetBackgroundNoise2At75 = new String(" background + 2*noise -  75% of range ");
    static final String presetBackgroundNoise3At75 = new String(" background + 3*noise -  75% of range ");
    static final String presetRange25To100 = new String(" 25% of range - 100% of range          ");
    static final String presetRange50To100 = new String(" 50% of range - 100% of range          ");
    static final String presetRange75To100 = new String(" 75% of range - 100% of range          ");
    static final String presetRange0To100 = new String("  0% of range - 100% of range          ");
    /**
     * The frame array the tool works on. Slots 6, 9 and 36 are read as Double in the constructor,
     * the same array is handed to every SelectiveColorWorker, and the show current image command
     * displays it.
     */
    Object[] imageData;
    /**
     * Result of FrameCloner.cloneFrame on the incoming frame, taken before imageData is assigned;
     * only the show original image command reads it.
     */
    private Object[] originalImageData;
    JButton applyButton;
    JButton cancelToolButton;
    JButton calculateButton;
    JButton saveButton;
    JButton showSelectionButton;
    JButton showCurrentButton;
    JButton showOriginalButton;
    /**
     * Created disabled, and neither the constructor nor actionPerformed enables it.
     */
    JButton cancelCalculationButton;
    JProgressBar progressBar;
    private JTextArea helpTextArea;
    private JLabel titleLabel;
    private JLabel spacerLabel1;
    private JLabel spacerLabel2;
    private JLabel spacerLabel3;
    private JLabel spacerLabel4;
    JLabel spacerLabel5;
    JLabel spacerLabel6;
    JLabel spacerLabel7;
    JLabel spacerLabel8;
    /**
     * Either shows the sky background value or holds a blank text, depending on whether frame
     * slots 6 and 9 were both set.
     */
    JLabel skyBackgroundLabel;
    /**
     * These three values are filled from frame slots 6, 9 and 36 only when slots 6 and 9 are both
     * non-null. Otherwise they keep their default of 0.0.
     */
    double skyBackground;
    double noiseLevel;
    double totalRange;
    JLabel spacerLabel9;
    JLabel spacerLabel10;
    JLabel spacerLabel11;
    JLabel spacerLabel12;
    private JLabel unusedLabel;
    /**
     * Chooses which of the eight control sets is being edited. Its index runs from 0 to 7 in the
     * order of the rangeNames array, from RED to ALL.
     */
    JComboBox rangeSelector;
    /**
     * Kept in a field so that releaseResources can detach exactly this listener instance from the
     * combo box.
     */
    private LayoutRefreshListener rangeSelectorListener;
    /**
     * Each control group below is an array of eight, indexed like rangeSelector, so index i of
     * every slider, label and value array belongs to the same color range. The double arrays hold
     * the numbers behind the sliders and start at 0.0, except highValues, which starts at 1.0.
     */
    JSlider[] redCyanSliders;
    double[] redCyanValues;
    private JLabel[] redCyanLabels;
    JLabel[] redCyanValueLabels;
    JSlider[] greenMagentaSliders;
    double[] greenMagentaValues;
    private JLabel[] greenMagentaLabels;
    JLabel[] greenMagentaValueLabels;
    JSlider[] blueYellowSliders;
    double[] blueYellowValues;
    private JLabel[] blueYellowLabels;
    JLabel[] blueYellowValueLabels;
    /**
     * Saturation sliders run from -1000 to 1000, ten times the span of the three color sliders,
     * and their value labels use percentFormat.
     */
    JSlider[] saturationSliders;
    double[] saturationValues;
    private JLabel[] saturationLabels;
    JLabel[] saturationValueLabels;
    /**
     * LOW and HIGH sliders span 0 to 100000. The constructor pairs the LOW start of 0 with
     * lowValues 0.0 and the HIGH start of 100000 with highValues 1.0.
     */
    JSlider[] lowSliders;
    double[] lowValues;
    private JLabel[] lowLabels;
    JLabel[] lowValueLabels;
    JSlider[] highSliders;
    double[] highValues;
    private JLabel[] highLabels;
    JLabel[] highValueLabels;
    /**
     * One preset combo per color range. Each has its own RangePresetListener and all share the
     * same twenty labels.
     */
    JComboBox[] presetSelectors;
    int lastIndex;
    /**
     * Set from rangeSelector during construction, so it starts at 0, the RED entry.
     */
    int selectedRangeIndex;
    /**
     * Public flag that stays false from construction until the cancel command sets it true, just
     * before the tool's references are released.
     */
    public boolean cancelRequested = false;
    /**
     * The single worker this panel tracks. Every command that starts a calculation first cancels
     * and drops the previous one, so at most one worker is referenced here at a time.
     */
    private SelectiveColorWorker calculationWorker;

    /**
     * Compares the action command with fixed strings in separate if blocks. Each button has one
     * distinct command, so at most one block matches per event, and an unknown command does
     * nothing beyond the slider capture at the top.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Before any command is handled, the positions of both sliders of the active viewer are
        // copied into shared static fields. The GL sliders are used only when OpenGL is both
        // available and the GL viewer is active, and the CPU sliders in every other case, so these
        // fields reflect the visible viewer whenever a block below runs.
        if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
            AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
            AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
        }  else {
            AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
            AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
        }
        // process save button click
        if ("create".equals(e.getActionCommand())) {
            //cancel pending work
            IntegrationController.cancelWorkers();
            
            // Cancel-and-replace step shared by save, apply, show selection, calculate and cancel.
            // A worker still running is cancelled with interruption allowed, its registration as
            // its own listener is removed, and the field is cleared before any new worker is
            // created, so a finished or cancelled worker is never reused.
            if(calculationWorker!=null) {
                if(!calculationWorker.isDone()) {
                    calculationWorker.cancel(true);
                }
                // The listener removed here is the worker itself, matching the self-registration
                // made when it was started.
                calculationWorker.removePropertyChangeListener(calculationWorker);
                calculationWorker = null;
            }
            // Save passes the flags false, true, false. Apply, show selection and calculate differ
            // only in which flag is true (first, third, or none), and every one of them is given
            // this imageData array, not the original kept in originalImageData.
            calculationWorker = new SelectiveColorWorker(this, imageData, false, true, false);
            // The worker is registered as its own property change listener before execute, so it
            // is already listening when it starts.
            calculationWorker.addPropertyChangeListener(calculationWorker);
            calculationWorker.execute();
           
        }

        // process apply button click
        if ("apply".equals(e.getActionCommand())) {
            //cancel pending work
            IntegrationController.cancelWorkers();
            
            if(calculationWorker!=null) {
                if(!calculationWorker.isDone()) {
                    calculationWorker.cancel(true);
                }
                calculationWorker.removePropertyChangeListener(calculationWorker);
                calculationWorker = null;
            }
            
            // Apply sets only the first of the three flags.
            calculationWorker = new SelectiveColorWorker(this, imageData, true, false, false);
            calculationWorker.addPropertyChangeListener(calculationWorker);
            calculationWorker.execute();
        }

        // Stops the current worker without starting another. Unlike the other worker commands,
        // this branch does not call IntegrationController.cancelWorkers.
        if ("cancel calculation".equals(e.getActionCommand())) {
            if(calculationWorker!=null) {
                if(!calculationWorker.isDone()) {
                    calculationWorker.cancel(true);
                }
                calculationWorker.removePropertyChangeListener(calculationWorker);
                calculationWorker = null;
            }
        }

        // Shows the frame kept at construction. Both show commands reset
        // PreviewFilterWorker.filterDone to false before calling showResults, and neither touches
        // the calculation worker.
        if ("show original image".equals(e.getActionCommand())) {
            PreviewFilterWorker.filterDone = false;
            ImageLoaderTask.showResults(originalImageData);
        }

        // Shows imageData itself, the array that every worker of this panel was given.
        if ("show current image".equals(e.getActionCommand())) {
            PreviewFilterWorker.filterDone = false;
            ImageLoaderTask.showResults(imageData);
        }

        if ("show selection".equals(e.getActionCommand())) {
            //cancel pending work
            IntegrationController.cancelWorkers();
            
            if(calculationWorker!=null) {
                if(!calculationWorker.isDone()) {
                    calculationWorker.cancel(true);
                }
                calculationWorker.removePropertyChangeListener(calculationWorker);
                calculationWorker = null;
            }
            
            // Show selection sets only the third flag.
            calculationWorker = new SelectiveColorWorker(this, imageData, false, false, true);
            calculationWorker.addPropertyChangeListener(calculationWorker);
            calculationWorker.execute();
           
        }

        // "calculate" button pressed
        if ("calculate".equals(e.getActionCommand())) {
            //cancel pending work
            IntegrationController.cancelWorkers();
            
            if(calculationWorker!=null) {
                if(!calculationWorker.isDone()) {
                    calculationWorker.cancel(true);
                }
                calculationWorker.removePropertyChangeListener(calculationWorker);
                calculationWorker = null;
            }
            
            // Calculate passes all three flags as false.
            calculationWorker = new SelectiveColorWorker(this, imageData, false, false, false);
            calculationWorker.addPropertyChangeListener(calculationWorker);
            calculationWorker.execute();
            

        }

        // cancel button is clicked
        if ("cancel".equals(e.getActionCommand())) {

            //cancel work
            IntegrationController.cancelWorkers();
            
            // Cancel tears the tool down. After stopping the workers it queues a ClosePreviewTask,
            // raises cancelRequested, queues a DialogAction2Task and then calls releaseResources
            // directly.
            if(calculationWorker!=null) {
                if(!calculationWorker.isDone()) {
                    calculationWorker.cancel(true);
                }
                calculationWorker.removePropertyChangeListener(calculationWorker);
                calculationWorker = null;
            }
            
            // close preview
        	SwingUtilities.invokeLater(new ClosePreviewTask(this));
            cancelRequested = true;

        	SwingUtilities.invokeLater(new DialogAction2Task(this));
            // When this handler runs on the event dispatch thread, as button events do, both
            // queued tasks start only after it returns. They then see cancelRequested as true and
            // every field that releaseResources has already set to null.
            releaseResources();
        }
    }

    /**
     * The frame needs at least ten slots in every case, and at least 37 when slots 6 and 9 are
     * both set, because slot 36 is then read. Those three slots must then hold Double values or
     * the casts fail. Controls are built first, then laid out, then a DialogAction1Task is queued,
     * and the range selector's listener is attached last.
     */
    public SelectiveColorPanel(Object[] imageData) {
        // The cloned frame is obtained before this.imageData is assigned, and it is the only value
        // later shown by show original image.
        originalImageData = FrameCloner.cloneFrame(imageData, true);
        this.imageData = imageData;
        // If either slot is null, skyBackground, noiseLevel and totalRange all stay at 0.0 and
        // slot 36 is never read.
        if (this.imageData[6] != null && this.imageData[9] != null) {
            skyBackground = (Double)this.imageData[6];
            noiseLevel = (Double)this.imageData[9];
            // The label shows the sky background here; otherwise a blank label is created below,
            // and the lines after use it straight away.
            skyBackgroundLabel = new JLabel(" sky background at: " + AstroPixelProcessor.preciseFormat.format(skyBackground));
            totalRange = (Double)this.imageData[36];
        } else {
            skyBackgroundLabel = new JLabel("     ");
        }
        skyBackgroundLabel.setFont(AstroPixelProcessor.panelFont);
        skyBackgroundLabel.setForeground(new Color(102, 255, 255));
            titleLabel = new JLabel("     ");
            this.titleLabel.setFont(AstroPixelProcessor.panelFont);
            this.titleLabel.setForeground(new Color(204, 255, 255));
            // Read-only help block with a short hint in its text and the full instructions in its
            // tooltip. The layout later places it in row 1, which is 180 pixels high.
            this.helpTextArea = new JTextArea();
            this.helpTextArea.setMargin(new Insets(5, 5, 5, 5));
            this.helpTextArea.setEditable(false);
            this.helpTextArea.setFont(AstroPixelProcessor.panelFont);
        this.helpTextArea.setBackground(Color.DARK_GRAY);
            this.helpTextArea.setForeground(new Color(102, 255, 255));
            this.helpTextArea.append("    " + System.lineSeparator() + System.lineSeparator());
            this.helpTextArea.append("        please select a color and    " + System.lineSeparator() + "        adjust using the sliders.    " + System.lineSeparator());
            this.helpTextArea.append("   " + System.lineSeparator());
            this.helpTextArea.append("        Check the tooltip here for      " + System.lineSeparator() + "           more instructions.           " + System.lineSeparator());
            // The tooltip starts with an html tag, so Swing renders the table, bold text and line
            // breaks instead of showing the markup.
            this.helpTextArea.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"1000\" bgcolor=\"#404040\">The HSL Selective Color Tool enables you to adjust colors into other colors. You can also use it to adjust color saturation in the whole image or in selected colors.<br><br>Select a color that you want to adjust in the image and then use the R(ed) <-> CY(an), G(reen) <-> MA(genta) or the B(lue)<->YE(llow) slider to adjust the selected color. For instance, select RED and then use the B(lue)<->YE(llow) slider to change Red into Yellow by moving the slider to Yellow.<br><br>Click on the <b>calculate current adjustments</b> to see the effect of that in your image.<br><br>Click on the <b>keep current adjustments</b> to save the result in memory and then to continue processing with that result.<br><br>You can always check how the original image looks by clicking on <b>show original image</b>.<br><br>The current result in memory can be seen with the <b>show current image</b> button.<br><br>The color selection can be seen easily with the <b>show color selection</b> button. That tells you which pixels will be affected with the sliders. The brighter the pixels in the show color selection map, the more they will be affected.<br><br>The color selection can be fine-tuned with the LOW and HIGH sliders and the presets (background-80% of range). So you can simply select pixels that are very bright, or pixels that are not very bright if you wish. In that way, you can adjust bright stars or only faint nebulosity.<br><br>The <b>SAT %</b> slider allows you to adjust the color saturation of the selected pixels. For instance: select ALL pixels from 0-background and kill the color noise in the sky background by setting SAT to -100.<font color=\"ccffff\"> </font></td></tr></table></html>");
            this.helpTextArea.setPreferredSize(new Dimension(260, 100));
            this.spacerLabel1 = new JLabel("     ");
            this.spacerLabel1.setFont(AstroPixelProcessor.panelFont);
            this.spacerLabel2 = new JLabel("     ");
            this.spacerLabel2.setFont(AstroPixelProcessor.panelFont);
            // The cancel tool button sends the command cancel, which runs the full teardown branch
            // rather than the cancel calculation branch.
            this.cancelToolButton = new JButton("cancel tool");
            this.cancelToolButton.setActionCommand("cancel");
            this.cancelToolButton.addActionListener(this);
            this.cancelToolButton.setFont(AstroPixelProcessor.panelFont);
            this.cancelToolButton.setForeground(new Color(204, 255, 255));
            this.cancelToolButton.setBackground(Color.DARK_GRAY);
            this.saveButton = new JButton("save");
            // Save is routed through the command create, so actionPerformed handles it in the
            // create block.
            this.saveButton.setActionCommand("create");
            this.saveButton.addActionListener(this);
            this.saveButton.setFont(AstroPixelProcessor.panelFont);
            this.saveButton.setForeground(new Color(204, 255, 255));
            this.saveButton.setBackground(Color.DARK_GRAY);
            this.calculateButton = new JButton("calculate current adjustments");
            this.calculateButton.setActionCommand("calculate");
            this.calculateButton.addActionListener(this);
            this.calculateButton.setFont(AstroPixelProcessor.panelFont);
            this.calculateButton.setForeground(new Color(204, 255, 255));
            this.calculateButton.setBackground(Color.DARK_GRAY);
            this.progressBar = new JProgressBar();

            this.cancelCalculationButton = new JButton("cancel calculation");
            this.cancelCalculationButton.setActionCommand("cancel calculation");
            this.cancelCalculationButton.addActionListener(this);
            this.cancelCalculationButton.setFont(AstroPixelProcessor.panelFont);
            // Starts disabled; neither this constructor nor actionPerformed enables it.
            this.cancelCalculationButton.setEnabled(false);
            this.cancelCalculationButton.setForeground(new Color(204, 255, 255));
            this.cancelCalculationButton.setBackground(Color.DARK_GRAY);
            this.applyButton = new JButton("keep current adjustments");
            this.applyButton.setActionCommand("apply");
            this.applyButton.addActionListener(this);
            this.applyButton.setFont(AstroPixelProcessor.panelFont);
            this.applyButton.setForeground(new Color(204, 255, 255));
            this.applyButton.setBackground(Color.DARK_GRAY);
            this.showOriginalButton = new JButton("show original image");
            this.showOriginalButton.setActionCommand("show original image");
            this.showOriginalButton.addActionListener(this);
            this.showOriginalButton.setFont(AstroPixelProcessor.panelFont);
            this.showOriginalButton.setForeground(new Color(204, 255, 255));
            this.showOriginalButton.setBackground(Color.DARK_GRAY);
            this.showCurrentButton = new JButton("show current image");
            this.showCurrentButton.setActionCommand("show current image");
            this.showCurrentButton.addActionListener(this);
            this.showCurrentButton.setFont(AstroPixelProcessor.panelFont);
            this.showCurrentButton.setForeground(new Color(204, 255, 255));
            this.showCurrentButton.setBackground(Color.DARK_GRAY);
            this.showSelectionButton = new JButton("show color selection");
            this.showSelectionButton.setActionCommand("show selection");
            this.showSelectionButton.addActionListener(this);
            this.showSelectionButton.setFont(AstroPixelProcessor.panelFont);
            this.showSelectionButton.setForeground(new Color(204, 255, 255));
            this.showSelectionButton.setBackground(Color.DARK_GRAY);
            this.spacerLabel3 = new JLabel("     ");
            this.spacerLabel3.setFont(AstroPixelProcessor.panelFont);
            this.spacerLabel4 = new JLabel("     ");
            this.spacerLabel4.setFont(AstroPixelProcessor.panelFont);
            spacerLabel5 = new JLabel("     ");
            spacerLabel5.setFont(AstroPixelProcessor.panelFont);
            spacerLabel6 = new JLabel("     ");
            spacerLabel6.setFont(AstroPixelProcessor.panelFont);
            spacerLabel7 = new JLabel("     ");
            spacerLabel7.setFont(AstroPixelProcessor.panelFont);
            spacerLabel8 = new JLabel("     ");
            spacerLabel8.setFont(AstroPixelProcessor.panelFont);
            spacerLabel9 = new JLabel("     ");
            spacerLabel9.setFont(AstroPixelProcessor.panelFont);
            spacerLabel10 = new JLabel("     ");
            spacerLabel10.setFont(AstroPixelProcessor.panelFont);
            spacerLabel11 = new JLabel("     ");
            spacerLabel11.setFont(AstroPixelProcessor.panelFont);
            spacerLabel12 = new JLabel("     ");
            spacerLabel12.setFont(AstroPixelProcessor.panelFont);
            this.unusedLabel = new JLabel("     ");
            this.unusedLabel.setFont(AstroPixelProcessor.panelFont);
            // Eight range names whose order defines the index into every per-range array. The
            // padding spaces are part of each item's text.
            String[] rangeNames = new String[]{"                   RED        ", "                  YELLOW      ", "                  GREEN       ", "                   CYAN       ", "                   BLUE       ", "                 MAGENTA      ", "            GRAY (BLACK-WHITE)", "                   ALL        "};
            this.rangeSelector = new JComboBox(rangeNames);
            this.rangeSelector.setFont(AstroPixelProcessor.panelFont);
            // Selecting index 0 here happens before rangeSelectorListener is attached at the end
            // of the constructor, so this initial choice never reaches that listener.
            this.rangeSelector.setSelectedIndex(0);
            this.selectedRangeIndex = this.rangeSelector.getSelectedIndex();
            // Every per-range array has length 8, one slot per rangeNames entry. Adding a range
            // name means growing each of these arrays and the loop bounds here and in
            // releaseResources together.
            this.redCyanSliders = new JSlider[8];
            this.greenMagentaSliders = new JSlider[8];
            this.blueYellowSliders = new JSlider[8];
            this.redCyanValues = new double[8];
            this.greenMagentaValues = new double[8];
            this.blueYellowValues = new double[8];
            this.redCyanLabels = new JLabel[8];
            this.greenMagentaLabels = new JLabel[8];
            this.blueYellowLabels = new JLabel[8];
            this.redCyanValueLabels = new JLabel[8];
            this.greenMagentaValueLabels = new JLabel[8];
            this.blueYellowValueLabels = new JLabel[8];
            this.saturationSliders = new JSlider[8];
            this.saturationValues = new double[8];
            this.saturationLabels = new JLabel[8];
            this.saturationValueLabels = new JLabel[8];
            this.lowSliders = new JSlider[8];
            this.highSliders = new JSlider[8];
            this.lowValues = new double[8];
            this.highValues = new double[8];
            this.lowLabels = new JLabel[8];
            this.highLabels = new JLabel[8];
            this.lowValueLabels = new JLabel[8];
            this.highValueLabels = new JLabel[8];
            this.presetSelectors = new JComboBox[8];
            String[] presetNames = new String[]{SelectiveColorPanel.presetZeroBackground, SelectiveColorPanel.presetZeroBackgroundNoise1, SelectiveColorPanel.presetZeroBackgroundNoise2, SelectiveColorPanel.presetZeroBackgroundNoise3, SelectiveColorPanel.presetBackground25, SelectiveColorPanel.presetBackgroundNoise1At25, SelectiveColorPanel.presetBackgroundNoise2At25, SelectiveColorPanel.presetBackgroundNoise3At25, SelectiveColorPanel.presetBackground50, SelectiveColorPanel.presetBackgroundNoise1At50, SelectiveColorPanel.presetBackgroundNoise2At50, SelectiveColorPanel.presetBackgroundNoise3At50, SelectiveColorPanel.presetBackground75, SelectiveColorPanel.presetBackgroundNoise1At75, SelectiveColorPanel.presetBackgroundNoise2At75, SelectiveColorPanel.presetBackgroundNoise3At75, SelectiveColorPanel.presetRange25To100, SelectiveColorPanel.presetRange50To100, SelectiveColorPanel.presetRange75To100, SelectiveColorPanel.presetRange0To100};
            // Builds one complete control set per range. All eight sets get listeners bound to
            // this panel, but only set 0 is placed in the layout below.
            for (int rangeIndex = 0; rangeIndex < 8; ++rangeIndex) {
                this.redCyanLabels[rangeIndex] = new JLabel("R<->CY");
                this.redCyanLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.redCyanLabels[rangeIndex].setForeground(new Color(204, 255, 255));
                // Value labels start from the same zero the sliders start at. They are formatted
                // with decimalFormat for the three color sliders, percentFormat for saturation and
                // preciseFormat for LOW and HIGH.
                this.redCyanValueLabels[rangeIndex] = new JLabel(AstroPixelProcessor.decimalFormat.format(0L) + " ");
                this.redCyanValueLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.redCyanValueLabels[rangeIndex].setForeground(new Color(255, 255, 255));
                // Color sliders run from -100 to 100 and start centered at 0, which matches the
                // stored value of 0.0.
                this.redCyanSliders[rangeIndex] = new JSlider(-100, 100, 0);
                this.redCyanSliders[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.redCyanSliders[rangeIndex].addChangeListener(new RedSliderListener(this));
                this.redCyanValues[rangeIndex] = 0.0;
                this.greenMagentaLabels[rangeIndex] = new JLabel("G<->MA");
                this.greenMagentaLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.greenMagentaLabels[rangeIndex].setForeground(new Color(204, 255, 255));
                this.greenMagentaValueLabels[rangeIndex] = new JLabel(AstroPixelProcessor.decimalFormat.format(0L) + " ");
                this.greenMagentaValueLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.greenMagentaValueLabels[rangeIndex].setForeground(new Color(255, 255, 255));
                this.greenMagentaSliders[rangeIndex] = new JSlider(-100, 100, 0);
                this.greenMagentaSliders[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.greenMagentaSliders[rangeIndex].addChangeListener(new GreenSliderListener(this));
                this.greenMagentaValues[rangeIndex] = 0.0;
                this.blueYellowLabels[rangeIndex] = new JLabel("B<->YE");
                this.blueYellowLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.blueYellowLabels[rangeIndex].setForeground(new Color(204, 255, 255));
                this.blueYellowValueLabels[rangeIndex] = new JLabel(AstroPixelProcessor.decimalFormat.format(0L) + " ");
                this.blueYellowValueLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.blueYellowValueLabels[rangeIndex].setForeground(new Color(255, 255, 255));
                this.blueYellowSliders[rangeIndex] = new JSlider(-100, 100, 0);
                this.blueYellowSliders[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.blueYellowSliders[rangeIndex].addChangeListener(new BlueSliderListener(this));
                this.blueYellowValues[rangeIndex] = 0.0;
                this.saturationLabels[rangeIndex] = new JLabel(" SAT % ");
                this.saturationLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.saturationLabels[rangeIndex].setForeground(new Color(204, 255, 255));
                this.saturationValueLabels[rangeIndex] = new JLabel(AstroPixelProcessor.percentFormat.format(0L) + " ");
                this.saturationValueLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.saturationValueLabels[rangeIndex].setForeground(new Color(255, 255, 255));
                this.saturationSliders[rangeIndex] = new JSlider(-1000, 1000, 0);
                this.saturationSliders[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.saturationSliders[rangeIndex].addChangeListener(new GammaSliderListener2(this));
                this.saturationValues[rangeIndex] = 0.0;
                this.lowLabels[rangeIndex] = new JLabel(" LOW ");
                this.lowLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.lowLabels[rangeIndex].setForeground(new Color(204, 255, 255));
                this.lowValueLabels[rangeIndex] = new JLabel(AstroPixelProcessor.preciseFormat.format(0L) + " ");
                this.lowValueLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.lowValueLabels[rangeIndex].setForeground(new Color(255, 255, 255));
                // LOW starts at the slider minimum and HIGH, below, at its maximum of 100000, so
                // the pair initially covers the slider's whole 0 to 100000 span.
                this.lowSliders[rangeIndex] = new JSlider(0, 100000, 0);
                this.lowSliders[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.lowSliders[rangeIndex].addChangeListener(new InputLevelSliderListener(this));
                this.lowValues[rangeIndex] = 0.0;
                this.highLabels[rangeIndex] = new JLabel(" HIGH ");
                this.highLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.highLabels[rangeIndex].setForeground(new Color(204, 255, 255));
                // The HIGH value label shows 1 formatted with preciseFormat, matching highValues
                // at 1.0.
                this.highValueLabels[rangeIndex] = new JLabel(AstroPixelProcessor.preciseFormat.format(1L) + " ");
                this.highValueLabels[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.highValueLabels[rangeIndex].setForeground(new Color(255, 255, 255));
                this.highSliders[rangeIndex] = new JSlider(0, 100000, 100000);
                this.highSliders[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.highSliders[rangeIndex].addChangeListener(new OutputLevelSliderListener(this));
                this.highValues[rangeIndex] = 1.0;
                this.presetSelectors[rangeIndex] = new JComboBox(presetNames);
                this.presetSelectors[rangeIndex].setFont(AstroPixelProcessor.panelFont);
                this.presetSelectors[rangeIndex].setForeground(new Color(204, 255, 255));
                // Index 0 is selected before the listener is added, so this selection fires
                // nothing to RangePresetListener.
                this.presetSelectors[rangeIndex].setSelectedIndex(0);
                this.presetSelectors[rangeIndex].addActionListener(new RangePresetListener(this));
                // Selecting index 8 after the listener is attached does fire it, once per combo,
                // with the background to 50% of range preset. Moving this line above
                // addActionListener would skip that call.
                this.presetSelectors[rangeIndex].setSelectedIndex(8);
                // One ResetComboTask is queued per loop pass, eight in all. Each runs later on the
                // event dispatch thread, not inside this loop.
                SwingUtilities.invokeLater(new ResetComboTask(this));
            }

        // Four columns of equal weight share any extra width. The layout defines rows for gridy 0
        // through 30, which the components below use.
        GridBagLayout gb = new GridBagLayout();
        gb.columnWidths = new int[]{70, 90, 50, 50};
        gb.columnWeights = new double[]{1.0, 1.0, 1.0, 1.0};
        // There are 31 heights: taller rows for the title, help text and buttons, then, from row
        // 16 on, 2-pixel spacer rows alternating with 12-pixel control rows, apart from the
        // 16-pixel sky background row. A new row needs an entry here and in rowWeights.
        gb.rowHeights = new int[]{2, 180, 4, 40, 40, 10, 40, 12, 40, 40, 10, 40, 40, 40, 40, 40, 2, 16, 2, 12, 2, 12, 2, 12, 2, 12, 2, 12, 2, 12, 2};
        // Every row weight is 0.0, so no row takes extra vertical space when the panel is taller
        // than the rows need.
        gb.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
        this.setLayout(gb);
        this.setBackground(Color.BLACK);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 4;
        // fill value 1 is GridBagConstraints.BOTH, which stretches the component over its cell.
        // Each constraint object is dropped and rebuilt, so no setting carries over to the next
        // component.
        c.fill = 1;
        this.add(this.titleLabel, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        c.fill = 1;
        this.add(this.helpTextArea, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 4;
        c.fill = 1;
        this.add(this.spacerLabel1, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 4;
        c.fill = 1;
        // Buttons, the progress bar and both combo boxes get 2-pixel top and bottom insets; the
        // spacer and control rows get none.
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.cancelToolButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.saveButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 4;
        c.fill = 1;
        this.add(this.spacerLabel2, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.calculateButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 7;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.progressBar, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 8;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.cancelCalculationButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 9;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.applyButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 10;
        c.gridwidth = 4;
        this.add(this.spacerLabel3, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 11;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.showOriginalButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 12;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.showCurrentButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 13;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.showSelectionButton, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 14;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        this.add(this.rangeSelector, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 15;
        c.gridwidth = 4;
        c.fill = 1;
        c.insets = new Insets(2, 0, 2, 0);
        // Only the first preset combo is placed here. The other seven, like control sets 1 to 7,
        // are created but not added to the panel in this constructor.
        this.add(this.presetSelectors[0], c);
        c = null;
           c = new GridBagConstraints();
           c.gridx = 0;
           c.gridy = 16;
           c.gridwidth = 4;
           this.add(this.spacerLabel9, c);
           c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 17;
        c.gridwidth = 4;
        this.add(this.skyBackgroundLabel, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 18;
        c.gridwidth = 4;
        this.add(this.spacerLabel10, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 19;
        c.gridwidth = 2;
        // Each control row puts the slider across columns 0 and 1, its name label in column 2 and
        // its value label in column 3. The HIGH, color and SAT rows repeat this pattern with index
        // 0.
        this.add(this.lowSliders[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 19;
        c.gridwidth = 1;
        this.add(this.lowLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 19;
        c.gridwidth = 1;
        this.add(this.lowValueLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 20;
        c.gridwidth = 4;
        this.add(this.spacerLabel11, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 21;
        c.gridwidth = 2;
        this.add(this.highSliders[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 21;
        c.gridwidth = 1;
        this.add(this.highLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 21;
        c.gridwidth = 1;
        this.add(this.highValueLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 22;
        c.gridwidth = 4;
        this.add(this.spacerLabel12, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 23;
        c.gridwidth = 2;
        this.add(this.redCyanSliders[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 23;
        c.gridwidth = 1;
        this.add(this.redCyanLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 23;
        c.gridwidth = 1;
        this.add(this.redCyanValueLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 24;
        c.gridwidth = 4;
        this.add(this.spacerLabel5, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 25;
        c.gridwidth = 2;
        this.add(this.greenMagentaSliders[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 25;
        c.gridwidth = 1;
        this.add(this.greenMagentaLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 25;
        c.gridwidth = 1;
        this.add(this.greenMagentaValueLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 26;
        c.gridwidth = 4;
        this.add(this.spacerLabel6, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 27;
        c.gridwidth = 2;
        this.add(this.blueYellowSliders[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 27;
        c.gridwidth = 1;
        this.add(this.blueYellowLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 27;
        c.gridwidth = 1;
        this.add(this.blueYellowValueLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 28;
        c.gridwidth = 4;
        this.add(this.spacerLabel7, c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 29;
        c.gridwidth = 2;
        this.add(this.saturationSliders[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 29;
        c.gridwidth = 1;
        this.add(this.saturationLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 3;
        c.gridy = 29;
        c.gridwidth = 1;
        this.add(this.saturationValueLabels[0], c);
        c = null;
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 30;
        c.gridwidth = 4;
        this.add(this.spacerLabel8, c);
        c = null;
        // Reset to false at the end of construction, the same as its declared value.
        this.cancelRequested = false;
        // Queued only after the layout is complete, so the task runs against a fully built panel.
        SwingUtilities.invokeLater(new DialogAction1Task(this));
        // Attached last, after all combos and sliders exist, so no range selection made during
        // construction reaches this listener.
        this.rangeSelectorListener = new LayoutRefreshListener(this);
        this.rangeSelector.addActionListener(this.rangeSelectorListener);
    }

    /**
     * Puts this panel into the shared scroll pane and swaps that pane into toolContainer in place
     * of mainToolPanel. updateUI refreshes the container after the swap, and mainToolPanel is
     * hidden last. detachFromView undoes these steps in mirror order.
     */
    final void attachToView() {
        this.setOpaque(true);
        AstroPixelProcessor.toolScrollPane.setViewportView(this);
        AstroPixelProcessor.toolScrollPane.setVisible(true);
        AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.mainToolPanel);
        AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.toolScrollPane);
        AstroPixelProcessor.toolContainer.updateUI();
        AstroPixelProcessor.mainToolPanel.setVisible(false);
    }

    /**
     * Undoes attachToView. mainToolPanel is made visible and put back into toolContainer, the
     * scroll pane is taken out, refreshed away and hidden, and finally this panel is removed from
     * the scroll pane.
     */
    final void detachFromView() {
        AstroPixelProcessor.mainToolPanel.setVisible(true);
        AstroPixelProcessor.toolContainer.remove(AstroPixelProcessor.toolScrollPane);
        AstroPixelProcessor.toolContainer.add(AstroPixelProcessor.mainToolPanel);
        AstroPixelProcessor.toolContainer.updateUI();
        AstroPixelProcessor.toolScrollPane.setVisible(false);
        AstroPixelProcessor.toolScrollPane.remove(this);
    }

    /**
     * Called only from the cancel branch of actionPerformed. It drops the panel's references to
     * both frame arrays and to its controls, clearing array elements before the arrays themselves.
     * Afterwards the cleared fields are null, so code that still runs against this panel must not
     * rely on them.
     */
    private void releaseResources() {
        this.imageData = null;
        this.originalImageData = null;
        this.applyButton = null;
        this.cancelToolButton = null;
        this.calculateButton = null;
        this.saveButton = null;
        this.helpTextArea = null;
        this.titleLabel = null;
        this.spacerLabel1 = null;
        this.spacerLabel2 = null;
        this.spacerLabel3 = null;
        this.spacerLabel4 = null;
        this.spacerLabel5 = null;
        this.spacerLabel6 = null;
        this.spacerLabel7 = null;
        this.spacerLabel8 = null;
        this.spacerLabel9 = null;
        this.spacerLabel10 = null;
        this.spacerLabel11 = null;
        this.spacerLabel12 = null;
        this.skyBackgroundLabel = null;
        // The listener is detached while rangeSelector is still reachable; once the field is set
        // to null, the listener can no longer be removed.
        this.rangeSelector.removeActionListener(this.rangeSelectorListener);
        this.rangeSelectorListener = null;
        this.rangeSelector = null;
        this.presetSelectors = null;
        // Each per-range element is cleared before its array reference is dropped, using the same
        // bound of 8 as the constructor.
        for (int rangeIndex = 0; rangeIndex < 8; ++rangeIndex) {
            this.redCyanSliders[rangeIndex] = null;
            this.redCyanLabels[rangeIndex] = null;
            this.redCyanValueLabels[rangeIndex] = null;
            this.greenMagentaSliders[rangeIndex] = null;
            this.greenMagentaLabels[rangeIndex] = null;
            this.greenMagentaValueLabels[rangeIndex] = null;
            this.blueYellowSliders[rangeIndex] = null;
            this.blueYellowLabels[rangeIndex] = null;
            this.blueYellowValueLabels[rangeIndex] = null;
            this.saturationSliders[rangeIndex] = null;
            this.saturationLabels[rangeIndex] = null;
            this.saturationValueLabels[rangeIndex] = null;
            this.lowSliders[rangeIndex] = null;
            this.lowLabels[rangeIndex] = null;
            this.lowValueLabels[rangeIndex] = null;
            this.highSliders[rangeIndex] = null;
            this.highLabels[rangeIndex] = null;
            this.highValueLabels[rangeIndex] = null;
        }
        this.redCyanSliders = null;
        this.redCyanValues = null;
        this.redCyanLabels = null;
        this.redCyanValueLabels = null;
        this.greenMagentaSliders = null;
        this.greenMagentaValues = null;
        this.greenMagentaLabels = null;
        this.greenMagentaValueLabels = null;
        this.blueYellowSliders = null;
        this.blueYellowValues = null;
        this.blueYellowLabels = null;
        this.blueYellowValueLabels = null;
        this.saturationSliders = null;
        this.saturationLabels = null;
        this.saturationValueLabels = null;
        this.lowSliders = null;
        this.lowLabels = null;
        this.lowValueLabels = null;
        this.highSliders = null;
        this.highLabels = null;
        this.highValueLabels = null;
    }

    /**
     * Limits a value to the interval from 0.0 to maxValue, testing the upper bound first and the
     * lower bound second. For example, 1.3 with maxValue 1.0 gives 1.0, -0.2 gives 0.0, and 0.4 is
     * returned unchanged. If maxValue is negative, the lower test wins and the result is always
     * 0.0. A NaN input fails both comparisons and is returned as NaN.
     */
    static double clamp(double in, double maxValue) {
        double out = in;
        if (out > maxValue) {
            out = maxValue;
        }
        if (out < 0.0) {
            out = 0.0;
        }
        return out;
    }
}
