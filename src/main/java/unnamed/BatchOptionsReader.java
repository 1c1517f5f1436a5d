/*
 * Shows a modal dialog for the rotate/resize options and stores the choices in fields for the
 * caller to read through the getters once the constructor has returned. Each button press runs
 * readFields first, which checks the scale and copies every widget value into the fields only when
 * the scale is valid. PREVIEW hands those values to a RotatedAndResizedImageLoader submitted to
 * the shared loader pool. The reader shares the owner's loaderTask and cachedData with that loader
 * and resets both before the dialog opens and after it closes.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Options prompt of the batch rotate/resize tool: angle and direction of the rotation, scale,
 * interpolation filter and flips. PREVIEW shows the first frame (file) or the viewer image (data)
 * with these options in the image viewer. The constructor returns when the prompt is closed.
 */
class BatchOptionsReader {

    /**
     * Shared state: loaderTask and cachedData are replaced or cleared here, in preview and at both
     * ends of the constructor.
     */
    final BatchRotateResizePanel owner;
    private final File file;
    /**
     * Handed unchanged to each preview loader, together with file.
     */
    private final Object[] data;

    /**
     * Becomes true only when OK passes readFields; CANCEL and closing the window leave it false.
     */
    private boolean process = false;
    private int angle = 0;
    private String direction = "clockwise";
    private float scale = 1.0f;
    /**
     * Defaults until the first valid readFields; a PREVIEW also commits the values, so after
     * CANCEL the getters may hold the previewed options and shouldProcess must be checked first.
     */
    private String filter = AstroPixelProcessor.interpolationKernels[0];
    private boolean altFilter = false;
    private boolean flipH = false;
    private boolean flipV = false;

    private JDialog dialog;
    private JSpinner angleSpinner;
    private JComboBox<String> directionCombo;
    private JTextField scaleField;
    private JComboBox<String> filterCombo;
    private JCheckBox flipHorizontalBox;
    private JCheckBox flipVerticalBox;

    BatchOptionsReader(BatchRotateResizePanel panel, File file, Object[] data) {
        owner = panel;
        this.file = file;
        this.data = data;
        // A new prompt starts a new preview cache.
        owner.cachedData = null;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                buildDialog();
                dialog.setVisible(true);
            }
        };
        // The dialog is modal, so setVisible blocks until it is disposed; on the event thread it
        // runs directly, because invokeAndWait throws an Error when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException e) {
                // A failure or interruption while showing the prompt counts as not processing.
                process = false;
            } catch (InvocationTargetException e) {
                process = false;
            }
        }
        // Once the prompt is closed, a preview still loading is cancelled and dropped, and the
        // cache it may have filled is cleared.
        if (owner.loaderTask != null) {
            if (!owner.loaderTask.isDone()) {
                owner.loaderTask.cancel(true);
            }
            owner.loaderTask = null;
        }
        owner.cachedData = null;
    }

    private void buildDialog() {
        dialog = new JDialog(AstroPixelProcessor.mainFrame, "Batch rotate/resize tool", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // An integer model from 0 to 360 in steps of 1, so getValue returns an Integer, which
        // readFields relies on.
        angleSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 360, 1));
        directionCombo = new JComboBox<>(new String[] {"clockwise", "counter-clockwise"});
        scaleField = new JTextField("1.0", 8);
        // Interpolation kernels come first and the alternative labels after them, so a selected
        // index at or past the kernel count marks an alternative filter.
        String[] filters = new String[AstroPixelProcessor.interpolationKernels.length + AstroPixelProcessor.filterLabelsAlt.length];
        System.arraycopy(AstroPixelProcessor.interpolationKernels, 0, filters, 0, AstroPixelProcessor.interpolationKernels.length);
        System.arraycopy(AstroPixelProcessor.filterLabelsAlt, 0, filters, AstroPixelProcessor.interpolationKernels.length, AstroPixelProcessor.filterLabelsAlt.length);
        filterCombo = new JComboBox<>(filters);
        flipHorizontalBox = new JCheckBox("flip horizontally", false);
        flipVerticalBox = new JCheckBox("flip vertically", false);

        // Four label/field rows take eight cells and the two check boxes fill row five; the sixth
        // row stays empty.
        JPanel fields = new JPanel(new GridLayout(6, 2, 5, 5));
        fields.setBackground(Color.DARK_GRAY);
        addRow(fields, "angle (degrees):", angleSpinner);
        addRow(fields, "direction:", directionCombo);
        addRow(fields, "scale:", scaleField);
        addRow(fields, "filter:", filterCombo);
        for (JCheckBox box : new JCheckBox[] {flipHorizontalBox, flipVerticalBox}) {
            box.setFont(AstroPixelProcessor.defaultFont);
            box.setBackground(Color.DARK_GRAY);
            box.setForeground(new Color(204, 255, 255));
        }
        fields.add(flipHorizontalBox);
        fields.add(flipVerticalBox);

        JButton previewButton = new JButton("PREVIEW");
        previewButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A preview needs valid options; readFields also commits them to the fields.
                if (readFields()) {
                    preview();
                }
            }
        });
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With an invalid scale the warning appears and the dialog stays open.
                if (readFields()) {
                    process = true;
                    dialog.dispose();
                }
            }
        });
        JButton cancelButton = new JButton("CANCEL");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process = false;
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttons.setBackground(Color.DARK_GRAY);
        for (JButton button : new JButton[] {previewButton, okButton, cancelButton}) {
            button.setFont(AstroPixelProcessor.defaultFont);
            buttons.add(button);
        }

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBackground(Color.DARK_GRAY);
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // The dialog is packed before it is placed, so it is centred at its final size.
        dialog.pack();
        dialog.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
    }

    /**
     * A label followed by its field fills one two-column row of the grid.
     */
    private static void addRow(JPanel panel, String text, java.awt.Component field) {
        JLabel label = new JLabel(text);
        label.setFont(AstroPixelProcessor.defaultFont);
        label.setForeground(new Color(204, 255, 255));
        field.setFont(AstroPixelProcessor.defaultFont);
        panel.add(label);
        panel.add(field);
    }

    /** Reads the fields into the options; false (with a message) when the scale is not a positive number. */
    private boolean readFields() {
        float newScale;
        try {
            newScale = Float.parseFloat(scaleField.getText().trim());
        } catch (NumberFormatException e) {
            // -1 marks text that does not parse; the negated test below also rejects NaN (text
            // "NaN" parses but NaN > 0 is false), and "0" and "-2" fail as well.
            newScale = -1.0f;
        }
        if (!(newScale > 0.0f)) {
            JOptionPane.showMessageDialog(dialog, "Please enter a scale above 0.", "Invalid scale",
                    JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
            return false;
        }
        // Nothing is assigned until the scale passes, so a rejected entry changes no option.
        scale = newScale;
        angle = (Integer) angleSpinner.getValue();
        direction = (String) directionCombo.getSelectedItem();
        filter = (String) filterCombo.getSelectedItem();
        // Example: with 3 kernels and 2 alternative labels, index 3 or 4 sets altFilter and index
        // 2 does not.
        altFilter = filterCombo.getSelectedIndex() >= AstroPixelProcessor.interpolationKernels.length;
        flipH = flipHorizontalBox.isSelected();
        flipV = flipVerticalBox.isSelected();
        return true;
    }

    /** Shows the first frame rotated and resized with the current options in the viewer. */
    private void preview() {
        // A new preview replaces a loader still running, so only the latest options finish
        // loading.
        if (owner.loaderTask != null) {
            if (!owner.loaderTask.isDone()) {
                owner.loaderTask.cancel(true);
            }
            owner.loaderTask = null;
        }
        owner.loaderTask = new RotatedAndResizedImageLoader(owner, file, data, true, angle, direction, scale, filter, flipH, flipV, true);
        IntegrationController.loaderPool.submit(owner.loaderTask);
    }

    /**
     * Read after the constructor has returned, when the dialog is closed.
     */
    boolean shouldProcess() {
        return process;
    }

    int angle() {
        return angle;
    }

    String direction() {
        return direction;
    }

    float scale() {
        return scale;
    }

    String filter() {
        return filter;
    }

    boolean useAltFilter() {
        return altFilter;
    }

    boolean flipHorizontal() {
        return flipH;
    }

    boolean flipVertical() {
        return flipV;
    }
}
