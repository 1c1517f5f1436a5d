/*
 * Runnable that shows the owning integration task's required free disk space, as batch.requiredGb
 * formatted with the shared number format, in the status label using the error colour, then lays
 * out and repaints the status panel.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class DiskSpaceNoticeAlt implements Runnable{
        final IntegrationTask owner;
        DiskSpaceNoticeAlt(IntegrationTask aThis) {
            owner = aThis;
        }

        @Override
        public void run() {
            AstroPixelProcessor.statusLabel.setForeground(AstroPixelProcessor.errorColor);
            AstroPixelProcessor.statusLabel.setText("Integration task requires " + AstroPixelProcessor.numberFormat.format(owner.batch.requiredGb) + " GBs of free harddisk space");
            AstroPixelProcessor.statusPanel.revalidate();
            AstroPixelProcessor.statusPanel.repaint();
        }
    }
