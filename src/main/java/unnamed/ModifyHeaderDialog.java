package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Prompt of the batch modify metadata/CFA tool. Empty fields keep the value of each frame. For
 * colour (3-band) data it offers to turn the frames into CFA data with a Bayer pattern; for mono
 * data, to mark the frames as CFA data with a Bayer pattern. The constructor shows the prompt and
 * returns when it is closed; a number field that does not hold a number is asked for again.
 *
 * headerValues(): [0] Double ISO/gain, [1] Double exposure, [2] String camera, [3] Boolean mark
 * mono data as CFA, [4] Boolean turn colour data into CFA, [5] String Bayer pattern (null keeps the
 * frame's own), [6] String[] filter, [7] String[] session.
 */
class ModifyHeaderDialog {

    final HeaderModifyAction owner;
    private boolean confirmed = false;
    private String mode = null;
    private Object[] values = null;

    /**
     * cfa true gives the colour-data wording and sets values[4]. false gives the mono wording and
     * sets values[3].
     */
    ModifyHeaderDialog(HeaderModifyAction headerModifyAction, boolean cfa) {
        owner = headerModifyAction;

        JTextField exposureField = new JTextField(12);
        JTextField gainField = new JTextField(12);
        JTextField cameraField = new JTextField(12);
        JTextField filterField = new JTextField(12);
        JTextField sessionField = new JTextField(12);
        JCheckBox cfaBox;
        if (cfa) {
            cfaBox = new JCheckBox("turn the colour data into CFA data", false);
        } else {
            cfaBox = new JCheckBox("mark the data as CFA data", false);
        }
        JComboBox<String> patternCombo = new JComboBox<>(AstroPixelProcessor.bayerPatterns);
        // Entry 0 stands for keeping each frame's own pattern. Only a later entry is stored in
        // values[5].
        patternCombo.setSelectedIndex(0);

        // Seven rows: the five fields, the checkbox with an empty filler label, and the pattern
        // list.
        JPanel panel = new JPanel(new GridLayout(7, 2, 5, 5));
        panel.setBackground(Color.DARK_GRAY);
        addRow(panel, "exposure (s):", exposureField);
        addRow(panel, "ISO / gain:", gainField);
        addRow(panel, "camera:", cameraField);
        addRow(panel, "filter:", filterField);
        addRow(panel, "session:", sessionField);
        cfaBox.setFont(AstroPixelProcessor.defaultFont);
        cfaBox.setBackground(Color.DARK_GRAY);
        cfaBox.setForeground(new Color(204, 255, 255));
        panel.add(cfaBox);
        panel.add(new JLabel(""));
        addRow(panel, "Bayer pattern:", patternCombo);

        // Re-shows the same panel, so the entries survive a rejected number.
        while (true) {
            int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, panel,
                    "Batch modify FITS metadata/CFA tool (empty fields keep the frame's value)",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
            // Cancel and closing the window both end here with no values.
            if (answer != JOptionPane.OK_OPTION) {
                confirmed = false;
                mode = null;
                values = null;
                return;
            }
            Double exposure;
            Double gain;
            try {
                // Double.valueOf also accepts forms such as 1e-3, NaN and Infinity.
                exposure = readNumber(exposureField);
                gain = readNumber(gainField);
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please enter numbers for exposure and ISO / gain.", "Not a number",
                        JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
                continue;
            }
            values = new Object[8];
            // the task puts slot 0 in the frame's slot 17 (written as GAIN) and slot 1 in slot 18
            // (written as EXPTIME)
            values[0] = gain;
            values[1] = exposure;
            values[2] = readText(cameraField);
            // At most one of the two CFA flags is true, chosen by cfa.
            values[3] = !cfa && cfaBox.isSelected();
            values[4] = cfa && cfaBox.isSelected();
            values[5] = null;
            if (patternCombo.getSelectedIndex() > 0) {
                values[5] = (String) patternCombo.getSelectedItem();
            }
            String filter = readText(filterField);
            // Filter and session are passed as one-element arrays. null keeps each frame's value.
            values[6] = (filter == null) ? null : new String[] {filter};
            String session = readText(sessionField);
            values[7] = (session == null) ? null : new String[] {session};
            confirmed = true;
            mode = "manipulateHeaderModeString";
            return;
        }
    }

    private static void addRow(JPanel panel, String text, java.awt.Component field) {
        JLabel label = new JLabel(text);
        label.setFont(AstroPixelProcessor.defaultFont);
        label.setForeground(new Color(204, 255, 255));
        field.setFont(AstroPixelProcessor.defaultFont);
        panel.add(label);
        panel.add(field);
    }

    /**
     * Empty means keep the frame's value. Other text that is not a number throws
     * NumberFormatException to the caller.
     */
    private static Double readNumber(JTextField field) {
        String text = field.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        return Double.valueOf(text);
    }

    private static String readText(JTextField field) {
        String text = field.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text;
    }

    boolean confirmed() {
        return confirmed;
    }

    /** "manipulateHeaderModeString" when confirmed, otherwise null. */
    String selectedMode() {
        return mode;
    }

    Object[] headerValues() {
        return values;
    }

    /**
     * Only the values are dropped. confirmed() and selectedMode() keep their answers.
     */
    void dispose() {
        values = null;
    }
}
