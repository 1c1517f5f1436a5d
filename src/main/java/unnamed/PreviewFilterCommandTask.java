/*
 * Applies a preview-filter control change on the event thread. Based on the action command, it
 * enables or disables the DDP parameter fields, updates PreviewFilterWorker's static flags and
 * stretch settings, logs to the console and usually queues a refilter. It handles the commands
 * useDDP, enhanceColors, autoDDP and setAutoDDPMode, and any other command changes nothing. The
 * stretch combo's selected item steers most branches, and the item "no stretch (data as is)" greys
 * out every parameter control. All state it reads and writes is static in PreviewFilterWorker, and
 * stretchCombo is read before any branch is chosen.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionEvent;

import com.dalrivio.astropixelprocessor.ConsolePanel;

class PreviewFilterCommandTask implements Runnable {
    final ActionEvent event;
    final PreviewActionListener listener;

    PreviewFilterCommandTask(PreviewActionListener listener, ActionEvent event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        // The item is read once and reused by every branch; it is the text of the chosen stretch
        // preset.
        String selectedItem = (String) PreviewFilterWorker.stretchCombo.getItemAt(PreviewFilterWorker.stretchCombo.getSelectedIndex());

        // useDDP has three outcomes. DDP on with a real stretch enables everything. DDP on with no
        // stretch keeps the combo usable but disables the parameters. DDP off also disables the
        // combo.
        if ("useDDP".equals(event.getActionCommand())) {
            if (PreviewFilterWorker.previewModel.ddpCheck.isSelected() && !selectedItem.equals("no stretch (data as is)")) {
                // autoApply follows the DDP checkbox: it is true in both DDP-on branches and false
                // when DDP is off.
                PreviewFilterWorker.autoApply = true;

                // Unlike the setAutoDDPMode path, this branch also enables sigma and base percent
                // here, before the enhance-colours check below decides them.
                PreviewFilterWorker.stretchCombo.setEnabled(true);
                PreviewFilterWorker.previewModel.blackPointField.setEnabled(true);
                PreviewFilterWorker.previewModel.whitePointField.setEnabled(true);
                PreviewFilterWorker.previewModel.gammaField.setEnabled(true);
                PreviewFilterWorker.previewModel.pedestalField.setEnabled(true);
                PreviewFilterWorker.previewModel.noiseField.setEnabled(true);
                PreviewFilterWorker.previewModel.sigmaField.setEnabled(true);
                PreviewFilterWorker.previewModel.basePercentField.setEnabled(true);
                PreviewFilterWorker.previewModel.bgPercentField.setEnabled(true);
                PreviewFilterWorker.previewModel.autoDdpCheck.setEnabled(true);
                // Enabled checkboxes get light cyan text (204, 255, 255) and disabled ones get
                // grey; every branch keeps this pairing.
                PreviewFilterWorker.previewModel.autoDdpCheck.setForeground(new Color(204, 255, 255));
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setEnabled(true);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setForeground(new Color(204, 255, 255));
                // The saturation fields (base percent and sigma) follow the enhance-colours box,
                // which undoes the enabling just above when the box is off.
                if (PreviewFilterWorker.previewModel.enhanceColorsCheck.isSelected()) {
                    PreviewFilterWorker.previewOverlay = true;
                    PreviewFilterWorker.previewModel.basePercentField.setEnabled(true);
                    PreviewFilterWorker.previewModel.sigmaField.setEnabled(true);
                    if (PreviewFilterWorker.previewModel.autoDdpCheck.isSelected()) {
                        // modelReady is raised only when auto DDP is ticked. Both saturation
                        // branches then queue a refilter with argument true.
                        PreviewFilterWorker.modelReady = true;
                    }
                    ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() + "PREVIEW FILTER: saturation on ");
                    PreviewFilterWorker.queueFilter(true);
                } else {
                    PreviewFilterWorker.previewOverlay = false;
                    PreviewFilterWorker.previewModel.basePercentField.setEnabled(false);
                    PreviewFilterWorker.previewModel.sigmaField.setEnabled(false);
                    if (PreviewFilterWorker.previewModel.autoDdpCheck.isSelected()) {
                        PreviewFilterWorker.modelReady = true;
                    }
                    ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() + "PREVIEW FILTER: saturation off ");
                    PreviewFilterWorker.queueFilter(true);
                }
            } else if (PreviewFilterWorker.previewModel.ddpCheck.isSelected() && selectedItem.equals("no stretch (data as is)")) {
                PreviewFilterWorker.autoApply = true;

                // The combo stays enabled so another preset can be picked, while every parameter
                // field and both checkboxes go grey.
                PreviewFilterWorker.stretchCombo.setEnabled(true);

                PreviewFilterWorker.previewModel.blackPointField.setEnabled(false);
                PreviewFilterWorker.previewModel.whitePointField.setEnabled(false);
                PreviewFilterWorker.previewModel.gammaField.setEnabled(false);
                PreviewFilterWorker.previewModel.pedestalField.setEnabled(false);
                PreviewFilterWorker.previewModel.noiseField.setEnabled(false);
                PreviewFilterWorker.previewModel.sigmaField.setEnabled(false);
                PreviewFilterWorker.previewModel.basePercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.bgPercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.autoDdpCheck.setEnabled(false);
                PreviewFilterWorker.previewModel.autoDdpCheck.setForeground(Color.GRAY);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setEnabled(false);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setForeground(Color.GRAY);
                ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: " + selectedItem);
                PreviewFilterWorker.queueFilter(true);
            } else {
                // With DDP off, the combo and all fields are disabled and autoApply is cleared,
                // but a refilter is still queued.
                PreviewFilterWorker.autoApply = false;
                PreviewFilterWorker.stretchCombo.setEnabled(false);
                PreviewFilterWorker.previewModel.blackPointField.setEnabled(false);
                PreviewFilterWorker.previewModel.whitePointField.setEnabled(false);
                PreviewFilterWorker.previewModel.gammaField.setEnabled(false);
                PreviewFilterWorker.previewModel.pedestalField.setEnabled(false);
                PreviewFilterWorker.previewModel.noiseField.setEnabled(false);
                PreviewFilterWorker.previewModel.sigmaField.setEnabled(false);
                PreviewFilterWorker.previewModel.basePercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.bgPercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.autoDdpCheck.setEnabled(false);
                PreviewFilterWorker.previewModel.autoDdpCheck.setForeground(Color.GRAY);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setEnabled(false);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setForeground(Color.GRAY);
                ConsolePanel.writeLine("PREVIEW FILTER: DDP off");
                PreviewFilterWorker.queueFilter(true);
            }
        } else if ("enhanceColors".equals(event.getActionCommand())) {
            // Only previewOverlay and the two saturation fields follow this box; DDP settings are
            // left unchanged.
            if (PreviewFilterWorker.previewModel.enhanceColorsCheck.isSelected()) {
                PreviewFilterWorker.previewOverlay = true;
                PreviewFilterWorker.previewModel.basePercentField.setEnabled(true);
                PreviewFilterWorker.previewModel.sigmaField.setEnabled(true);
                ConsolePanel.writeLine("PREVIEW FILTER: saturation on ");
                PreviewFilterWorker.queueFilter(true);
            } else {
                PreviewFilterWorker.previewOverlay = false;
                PreviewFilterWorker.previewModel.basePercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.sigmaField.setEnabled(false);
                ConsolePanel.writeLine("PREVIEW FILTER: saturation off ");
                PreviewFilterWorker.queueFilter(true);
            }
        } else if ("autoDDP".equals(event.getActionCommand())) {
            // Turning auto DDP off only clears showResult and logs. No refilter is queued and
            // modelReady is left as it was.
            if (PreviewFilterWorker.previewModel.autoDdpCheck.isSelected()) {
                PreviewFilterWorker.showResult = true;
                PreviewFilterWorker.modelReady = true;
                ConsolePanel.writeLine("PREVIEW FILTER: auto DDP on");
                PreviewFilterWorker.queueFilter(true);
            } else {
                PreviewFilterWorker.showResult = false;
                ConsolePanel.writeLine("PREVIEW FILTER: auto DDP off");
            }
        } else if ("setAutoDDPMode".equals(event.getActionCommand())) {

            // The preset index is stored, and three settings are then parsed from substrings of
            // the item text.
            PreviewFilterWorker.selectedPresetIndex = PreviewFilterWorker.stretchCombo.getSelectedIndex();

            // The tags are checked in order and the first match wins, so text containing "20% BG"
            // gives 0.20. Without a 30, 20 or 15% BG tag, the value is 0.10.
            if (selectedItem.contains("30% BG")) {
                PreviewFilterWorker.bgPercent = 0.30d;
            } else if (selectedItem.contains("20% BG")) {
                PreviewFilterWorker.bgPercent = 0.20d;
            } else if (selectedItem.contains("15% BG")) {
                PreviewFilterWorker.bgPercent = 0.15d;
            } else {
                PreviewFilterWorker.bgPercent = 0.10d;
            }

            // Base percent is 0.025 only when the text contains "2,5%" (with a comma decimal);
            // otherwise it is 0.
            if (selectedItem.contains("2,5%")) {
                PreviewFilterWorker.basePercent = 0.025d;
            } else {
                PreviewFilterWorker.basePercent = 0.00d;
            }

            // The sigma factor is 2 or 5 when the text is tagged that way, and 3 otherwise.
            if (selectedItem.contains("2 sigma")) {
                PreviewFilterWorker.sigmaFactor = 2d;
            } else if (selectedItem.contains("5 sigma")) {
                PreviewFilterWorker.sigmaFactor = 5d;
            } else {
                PreviewFilterWorker.sigmaFactor = 3d;
            }

            // The no-stretch preset disables every parameter control whatever the DDP checkbox
            // says, the same as the useDDP no-stretch branch.
            if (selectedItem.equals("no stretch (data as is)")) {
                PreviewFilterWorker.previewModel.blackPointField.setEnabled(false);
                PreviewFilterWorker.previewModel.whitePointField.setEnabled(false);
                PreviewFilterWorker.previewModel.gammaField.setEnabled(false);
                PreviewFilterWorker.previewModel.pedestalField.setEnabled(false);
                PreviewFilterWorker.previewModel.noiseField.setEnabled(false);
                PreviewFilterWorker.previewModel.sigmaField.setEnabled(false);
                PreviewFilterWorker.previewModel.basePercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.bgPercentField.setEnabled(false);
                PreviewFilterWorker.previewModel.autoDdpCheck.setEnabled(false);
                PreviewFilterWorker.previewModel.autoDdpCheck.setForeground(Color.GRAY);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setEnabled(false);
                PreviewFilterWorker.previewModel.enhanceColorsCheck.setForeground(Color.GRAY);

            } else {
                // For other presets, fields are re-enabled only when the DDP box is ticked. When
                // it is unticked nothing changes here, and the controls stay as useDDP last left
                // them.
                if (PreviewFilterWorker.previewModel != null) {
                    if (PreviewFilterWorker.previewModel.ddpCheck != null) {
                        if (PreviewFilterWorker.previewModel.ddpCheck.isSelected()) {
                            PreviewFilterWorker.autoApply = true;

                            // Sigma and base percent are not in this list; the enhance-colours
                            // check below sets them.
                            PreviewFilterWorker.previewModel.blackPointField.setEnabled(true);
                            PreviewFilterWorker.previewModel.whitePointField.setEnabled(true);
                            PreviewFilterWorker.previewModel.gammaField.setEnabled(true);
                            PreviewFilterWorker.previewModel.pedestalField.setEnabled(true);
                            PreviewFilterWorker.previewModel.noiseField.setEnabled(true);
                            PreviewFilterWorker.previewModel.bgPercentField.setEnabled(true);
                            PreviewFilterWorker.previewModel.autoDdpCheck.setEnabled(true);
                            PreviewFilterWorker.previewModel.autoDdpCheck.setForeground(new Color(204, 255, 255));
                            PreviewFilterWorker.previewModel.enhanceColorsCheck.setEnabled(true);
                            PreviewFilterWorker.previewModel.enhanceColorsCheck.setForeground(new Color(204, 255, 255));
                            if (PreviewFilterWorker.previewModel.enhanceColorsCheck.isSelected()) {
                                PreviewFilterWorker.previewModel.sigmaField.setEnabled(true);
                                PreviewFilterWorker.previewModel.basePercentField.setEnabled(true);

                            } else {
                                PreviewFilterWorker.previewModel.sigmaField.setEnabled(false);
                                PreviewFilterWorker.previewModel.basePercentField.setEnabled(false);

                            }
                        }
                    }
                }
            }
            // Every preset change, including no stretch, marks the model ready, logs the preset
            // and queues a refilter.
            PreviewFilterWorker.modelReady = true;
            ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: " + selectedItem);
            PreviewFilterWorker.queueFilter(true);
        }

        selectedItem = null;

    }
}
