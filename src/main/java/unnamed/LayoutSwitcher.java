/*
 * Swaps the filter label and composition combo in the composition panel for the preview panel when
 * CropSelectionTask queues it on the event thread. ViewportRefresher performs the opposite swap.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.GridBagConstraints;
import java.awt.Insets;

class LayoutSwitcher implements Runnable {

    final FrameState host;
    final CropSelectionTask cropTask;

    LayoutSwitcher(CropSelectionTask cropTask, FrameState host) {
        this.cropTask = cropTask;
        this.host = host;
    }

    @Override
    public void run() {
        AstroPixelProcessor.compositionPanel.remove(AstroPixelProcessor.filterLabel);
        AstroPixelProcessor.compositionPanel.remove(AstroPixelProcessor.compositionComboBox);
        // The preview panel takes grid row 16 from column 1 across seven columns, the same span
        // the label (columns 1 to 3) and the combo (columns 4 to 7) cover when ViewportRefresher
        // puts them back.
        GridBagConstraints gbc_previewPanel = new GridBagConstraints();
        gbc_previewPanel.fill = GridBagConstraints.BOTH;
        gbc_previewPanel.gridwidth = 7;
        gbc_previewPanel.insets = new Insets(0, 0, 5, 5);
        gbc_previewPanel.gridx = 1;
        gbc_previewPanel.gridy = 16;
        AstroPixelProcessor.compositionPanel.add(AstroPixelProcessor.previewPanel, gbc_previewPanel);
        AstroPixelProcessor.compositionPanel.doLayout();
        AstroPixelProcessor.compositionPanel.revalidate();
        AstroPixelProcessor.compositionPanel.repaint();
    }

}
