/*
 * Supplies a Comparator for sorting float arrays, widening each element to double so
 * Double.compare decides the order: NaN sorts after every number and -0.0 before 0.0.
 */
package unnamed;

import java.util.Comparator;

class PixelComparator implements Comparator {
    /**
     * Orders float arrays by element 31, then by element 32.
     */

    final StarReducerWorker reducer;
    PixelComparator(StarReducerWorker parent) {
        super();
        reducer = parent;
    }

    /**
     * Both arrays need at least 33 elements, or reading index 32 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int comparePixels(float[] pixelA, float[] pixelB) {
        float q = pixelA[31];
        float r = pixelB[31];
        int result = Double.compare(q, r);
        if(result != 0) {
            return result;
        }

        q = pixelA[32];
        r = pixelB[32];
        return Double.compare(q, r);
    }

    @Override
    public int compare(Object a, Object b) {
        // An argument that is not a float[] throws ClassCastException.
        return comparePixels((float[])a, (float[])b);
    }

}
