package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Copies a frame (the Object[] a loader builds) so that filters can change the copy while the
 * original keeps its data.
 */
public class FrameCloner {

    /**
     * Returns a new frame array. The image in slot 1 is always copied pixel for pixel. With
     * copySlotArrays the arrays in the other slots (double[], double[][], String[] ...) are copied
     * too; without it they are shared with the original, which the preview filter never changes.
     */
    public static Object[] cloneFrame(Object[] frame, boolean copySlotArrays) {
        if (frame == null) {
            return null;
        }
        Object[] copy = new Object[frame.length];
        for (int i = 0; i < frame.length; i++) {
            Object slot = frame[i];
            // Only slot 1 is treated as the image. A BufferedImage in any other slot falls through
            // to the next branches and ends up shared, even with copySlotArrays.
            if (i == 1 && slot instanceof BufferedImage) {
                copy[i] = copyImage((BufferedImage) slot);
            } else if (copySlotArrays) {
                copy[i] = copyArray(slot);
            } else {
                copy[i] = slot;
            }
        }
        return copy;
    }

    /** A new image with the same colour model and its own copy of the raster data. */
    static BufferedImage copyImage(BufferedImage image) {
        // The new raster has the same size and layout but its own storage. setRect then fills it,
        // so writes to the copy never reach the original pixels.
        WritableRaster raster = image.getRaster().createCompatibleWritableRaster();
        raster.setRect(image.getRaster());
        return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
    }

    private static Object copyArray(Object slot) {
        if (slot instanceof double[]) {
            return ((double[]) slot).clone();
        } else if (slot instanceof double[][]) {
            double[][] source = (double[][]) slot;
            double[][] target = new double[source.length][];
            for (int i = 0; i < source.length; i++) {
                // Each row is cloned one by one, because clone() of a double[][] alone would leave
                // the rows shared. Null rows stay null.
                target[i] = source[i] == null ? null : source[i].clone();
            }
            return target;
        } else if (slot instanceof int[]) {
            return ((int[]) slot).clone();
        } else if (slot instanceof String[]) {
            return ((String[]) slot).clone();
        } else if (slot instanceof Object[]) {
            // This clone is shallow, so arrays nested in an Object[] stay shared with the
            // original.
            return ((Object[]) slot).clone();
        }
        // Null and every other type, float[] included, is returned as it is and so stays shared.
        return slot;
    }
}
