package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Options prompt of the batch add/multiply tool: add a constant to the data or multiply the data
 * by a constant. The constructor shows the prompt and returns when it is closed; a value that is
 * not a number is asked for again.
 */
class ModifyOptions {

    /**
     * Only the value of the chosen mode is overwritten. The other keeps its default, which leaves
     * the data unchanged for its operation (add 0.0, multiply by 1.0).
     */
    final BatchAddMultiplyListener owner;
    private boolean confirmed = false;
    private String mode = null;
    private double multiplyValue = 1.0;
    private double addValue = 0.0;

    ModifyOptions(BatchAddMultiplyListener listener) {
        owner = listener;
        // BatchModifyTask asks from its own thread: the prompt is built and shown on the event thread
        PreviewFilterWorker.onEventThread(this::ask);
    }

    private void ask() {
        JRadioButton addButton = new JRadioButton("add a constant to the data", true);
        JRadioButton multiplyButton = new JRadioButton("multiply the data by a constant", false);
        ButtonGroup group = new ButtonGroup();
        group.add(addButton);
        group.add(multiplyButton);
        JTextField valueField = new JTextField("0.0", 12);
        valueField.setFont(AstroPixelProcessor.defaultFont);

        JPanel panel = new JPanel(new GridLayout(4, 1, 5, 5));
        panel.setBackground(Color.DARK_GRAY);
        for (JRadioButton button : new JRadioButton[] {addButton, multiplyButton}) {
            button.setFont(AstroPixelProcessor.defaultFont);
            button.setBackground(Color.DARK_GRAY);
            button.setForeground(new Color(204, 255, 255));
        }
        JLabel valueLabel = new JLabel("constant:");
        valueLabel.setFont(AstroPixelProcessor.defaultFont);
        valueLabel.setForeground(new Color(204, 255, 255));
        panel.add(addButton);
        panel.add(multiplyButton);
        panel.add(valueLabel);
        panel.add(valueField);

        // The same panel is shown again after a rejected value, so the typed text and the chosen
        // mode are kept.
        while (true) {
            int answer = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, panel, "Batch add/multiply tool",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, AstroPixelProcessor.dialogIcon);
            // Cancel or closing the window (any answer but OK) ends the prompt with confirmed
            // false and mode null.
            if (answer != JOptionPane.OK_OPTION) {
                confirmed = false;
                mode = null;
                return;
            }
            double value;
            try {
                // Trimming lets surrounding spaces pass. Double.parseDouble also accepts forms
                // like "1e3", "NaN" and "Infinity".
                value = Double.parseDouble(valueField.getText().trim());
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "Please enter a number as constant.", "Not a number",
                        JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
                continue;
            }
            confirmed = true;
            if (multiplyButton.isSelected()) {
                mode = "multiplyDataModeString";
                multiplyValue = value;
            } else {
                mode = "addDataModeString";
                addValue = value;
            }
            return;
        }
    }

    /**
     * True only after OK with a text that parsed as a number.
     */
    boolean isConfirmed() {
        return confirmed;
    }

    /** "addDataModeString" or "multiplyDataModeString"; null when the prompt was cancelled. */
    String getMode() {
        return mode;
    }

    double getMultiplyValue() {
        return multiplyValue;
    }

    double getAddValue() {
        return addValue;
    }

    void close() {
        // The prompt is gone once the constructor returns; nothing stays open.
    }
}
