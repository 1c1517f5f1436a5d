package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Renders the CPU viewer's display copy of ImagePanel.sourceImage: an 8 bit grey or RGB image of
 * the drawn size (never larger than the source, paintComponent scales it up when zoomed in), the
 * samples taken nearest-neighbour and 16/32 bit values reduced to 8 bits. Without forced a copy
 * of the right size is kept as it is.
 */
class AlignTask extends SwingWorker<Void, Void> {
    final ImagePanel panel;
    final BufferedImage image;
    final int width;
    final int height;
    final boolean forced;

    AlignTask(ImagePanel panel, BufferedImage image, int width, int height, boolean forced) {
        this.panel = panel;
        this.image = image;
        this.width = width;
        this.height = height;
        this.forced = forced;
    }

    protected Void render() {
        if (image == null || isCancelled()) {
            return null;
        }
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        // BufferedImage needs a size of at least 1, and the render never exceeds the source: a
        // 4000 px wide source drawn 6000 px wide renders 4000 columns.
        int targetWidth = Math.max(1, Math.min(width, sourceWidth));
        int targetHeight = Math.max(1, Math.min(height, sourceHeight));
        // An unforced call keeps a render of the same size, so repeated paints at one zoom do no
        // work.
        if (!forced && panel.renderedImage != null && panel.renderedImage.getWidth() == targetWidth
                && panel.renderedImage.getHeight() == targetHeight) {
            return null;
        }

        Raster source = image.getRaster();
        int bands = source.getNumBands();
        int dataType = source.getDataBuffer().getDataType();
        BufferedImage target = new BufferedImage(targetWidth, targetHeight,
                bands >= 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster out = target.getRaster();
        // Bands past the third (alpha or extra channels) are dropped.
        int outBands = bands >= 3 ? 3 : 1;
        int[] xIndex = new int[targetWidth];
        for (int x = 0; x < targetWidth; x++) {
            // The product is taken in long so large sources can't overflow int. Nearest-neighbour
            // by floor: source 2000, target 500 gives x = 3 -> column 12. The last index, (t - 1)
            // * s / t, is always below s.
            xIndex[x] = (int) ((long) x * sourceWidth / targetWidth);
        }
        for (int y = 0; y < targetHeight; y++) {
            if (isCancelled()) {
                return null;
            }
            int sy = (int) ((long) y * sourceHeight / targetHeight);
            for (int x = 0; x < targetWidth; x++) {
                for (int b = 0; b < outBands; b++) {
                    out.setSample(x, y, b, toByte(source, xIndex[x], sy, b, dataType));
                }
            }
        }
        // Set from the worker thread before the message task is queued, so that task sees the new
        // render.
        panel.renderedImage = target;
        SwingUtilities.invokeLater(new ShowStatusMessageCopyTask(this));
        return null;
    }

    /** A sample as 0..255: bytes as they are, 16 bit values by their high byte, float 0..1 scaled. */
    private static int toByte(Raster source, int x, int y, int band, int dataType) {
        switch (dataType) {
        case DataBuffer.TYPE_BYTE:
            return source.getSample(x, y, band) & 0xff;
        case DataBuffer.TYPE_USHORT:
        case DataBuffer.TYPE_SHORT:
            // The mask turns a signed short into 0..65535 first: -1 -> 0xffff -> 255, 0xabcd ->
            // 0xab.
            return (source.getSample(x, y, band) & 0xffff) >> 8;
        case DataBuffer.TYPE_INT:
            // The unsigned shift keeps the top byte positive: 0x80000000 -> 128.
            return source.getSample(x, y, band) >>> 24;
        default:
            double value = source.getSampleDouble(x, y, band);
            // Float data outside 0..1 is clamped first: 0.5 -> 128, 1.7 -> 255.
            return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
        }
    }

    @Override
    protected Void doInBackground() {
        return render();
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
        }
    }
}
