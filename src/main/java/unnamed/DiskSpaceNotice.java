/*
 * Runnable that writes, in the error colour, how many GB of free disk the owner's integration
 * batch requires into the status label, then revalidates and repaints the status panel; requiredGb
 * is read when run, not when built.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class DiskSpaceNotice implements Runnable{
    final IntegrationTask owner;
    DiskSpaceNotice(IntegrationTask aThis) {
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
