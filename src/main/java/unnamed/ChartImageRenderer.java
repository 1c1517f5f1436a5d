/*
 * Draws the chart of a panel with antialiasing into a packed-int RGB image, then copies each
 * pixel's red, green and blue bytes into bands 0, 1 and 2 of the image that
 * ColorImages.createRgbImage returns.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

import org.jfree.chart.ChartPanel;

/**
 * Paints the chart of a ChartPanel into an image the viewer can show: a three-band, 8 bits per
 * band, pixel-interleaved sRGB image (ColorImages.createRgbImage) of the panel's preferred size.
 */
class ChartImageRenderer {

    static BufferedImage render(ChartPanel panel) {
        Dimension size = panel.getPreferredSize();
        // A zero preferred size still gives a 1x1 image, since BufferedImage rejects a zero width
        // or height.
        int width = Math.max(1, size.width);
        int height = Math.max(1, size.height);

        BufferedImage drawn = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = drawn.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        panel.getChart().draw(g2, new Rectangle2D.Double(0, 0, width, height));
        g2.dispose();

        BufferedImage image = ColorImages.createRgbImage(width, height, DataBuffer.TYPE_BYTE);
        WritableRaster raster = image.getRaster();
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one row of packed ARGB ints at a time; the alpha byte is dropped below.
            drawn.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++) {
                int rgb = row[x];
                // For 0xFF336699 this gives red 51, green 102 and blue 153.
                raster.setSample(x, y, 0, (rgb >> 16) & 0xff);
                raster.setSample(x, y, 1, (rgb >> 8) & 0xff);
                raster.setSample(x, y, 2, rgb & 0xff);
            }
        }
        return image;
    }
}
