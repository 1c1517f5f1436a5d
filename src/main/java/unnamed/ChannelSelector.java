package unnamed;

import java.awt.image.BufferedImage;

/**
 * Builds frame arrays (the image at index 1 plus the frame's metadata slots) from an existing
 * frame.
 */
public class ChannelSelector {

    /**
     * Returns a new frame array with the metadata slots of data and, at index 1, a new empty
     * single-band image of data type dType with the size of data's image. The metadata entries are
     * shared with data, not cloned. Set useSampleModel true to take the size from the sample model.
     */
    public static Object[] separateChannel(Object[] data, int dType, boolean useSampleModel) {
        Object[] frame = MatrixOperations.copy(data);
        frame[1] = ImageOps.createWithSize((BufferedImage) data[1], dType, useSampleModel);
        return frame;
    }

    /**
     * Returns a new frame array with the metadata slots of data and, at index 1, a single-band
     * image holding band channel of data's image (null if data's image has no such band).
     */
    public static Object[] extractChannel(Object[] data, int channel) {
        Object[] frame = MatrixOperations.copy(data);
        frame[1] = ImageOps.extractBand((BufferedImage) data[1], channel);
        return frame;
    }

    /**
     * Returns a new frame array with the metadata slots of data and, at index 1, a single-band
     * image holding the mean of bands first and second, clamped to 0..data[23] (the frame's
     * maximum sample value).
     */
    public static Object[] combineChannels(Object[] data, int first, int second) {
        Object[] frame = MatrixOperations.copy(data);
        // data[23] must hold a Double. A null there throws NullPointerException and another type
        // throws ClassCastException.
        frame[1] = ImageOps.averageBands((BufferedImage) data[1], first, second, ((Double) data[23]).doubleValue());
        return frame;
    }

    /**
     * Returns a new frame array with the metadata slots of data and, at index 1, a single-band
     * image holding the mean of the three colour bands, clamped to 0..data[23].
     */
    public static Object[] toMonochrome(Object[] data) {
        Object[] frame = MatrixOperations.copy(data);
        frame[1] = ImageOps.toGrayscale((BufferedImage) data[1], ((Double) data[23]).doubleValue());
        return frame;
    }

    /**
     * Returns one frame array per band of data's image, each with the metadata slots of data and
     * that band alone at index 1.
     */
    public static Object[][] splitChannels(Object[] data) {
        // The band count of the source decides how many frames come back; a three-band frame gives
        // three frames, for bands 0, 1 and 2.
        int bands = ((BufferedImage) data[1]).getRaster().getNumBands();
        Object[][] frames = new Object[bands][];
        for (int band = 0; band < bands; band++) {
            // Each frame is built by its own extractChannel call, so each has its own slot array.
            frames[band] = extractChannel(data, band);
        }
        return frames;
    }

    /**
     * Returns a new frame array with the metadata slots of data and, at index 1, the part of
     * data's image from (minX, minY) to (maxX, maxY), both corners included.
     */
    public static Object[] cropToRegion(Object[] data, int minX, int minY, int maxX, int maxY) {
        Object[] frame = MatrixOperations.copy(data);
        // The end coordinates passed on are one past the last pixel. For example, minX 10 and maxX
        // 19 give a crop 10 pixels wide.
        frame[1] = ImageOps.cropImage((BufferedImage) data[1], minX, minY, maxX + 1, maxY + 1);
        return frame;
    }

    /**
     * Returns a new frame array with the metadata slots of data and, at index 1, a blank image of
     * width by height pixels with the bands and data type of data's image.
     */
    public static Object[] createPadded(Object[] data, int width, int height) {
        Object[] frame = MatrixOperations.copy(data);
        frame[1] = ImageOps.createBlank((BufferedImage) data[1], width, height);
        return frame;
    }
}
