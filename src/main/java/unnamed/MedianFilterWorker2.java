/*
 * Subtracts a local median estimate from every interior pixel of a band of rows and writes the
 * result into image.buffer. The window is 15x15 and is read from image.target. The estimate is a
 * median of medians: each of the 15 window columns is sorted to get its median, and the median of
 * those 15 column medians is used. Column medians are computed in full only at the first pixel of
 * each row, then slid one column right per pixel, so each later step sorts just the one entering
 * column. The constructor clamps the band so every window stays inside the image, and
 * doInBackground simply runs filterRows.
 */
package unnamed;

/**
 * Raw SwingWorker type with a null result; this class never calls publish, so its only output is
 * what filterRows writes into the shared image's buffer.
 */
class MedianFilterWorker2
        extends javax.swing.SwingWorker {
    
    /**
     * First row filtered, inclusive; the constructor replaces 0 with 7 so that the window's top
     * row y-7 is never negative in that case.
     */
    int startrow;
    /**
     * Row bound, exclusive; clamped so the last filtered row y still has its bottom window row y+7
     * inside the image.
     */
    int endrow;
    /**
     * Shared image supplying width and height, the target array the windows are read from, the
     * source array the median is subtracted from, and the buffer that receives the difference.
     */
    final FlatLuminanceWorker image;
    
    /**
     * Rows from startrow up to but excluding endrow are filtered after clamping; with height 480,
     * a band 0 to 480 becomes 7 to 473.
     */
    public MedianFilterWorker2(final FlatLuminanceWorker sourceimage, final int startrow, final int endrow) {
        image = sourceimage;
        this.startrow = startrow;
        // Only a startrow of exactly 0 is moved; any other value, including 1 to 6, is kept as
        // given.
        if (this.startrow == 0) {
            this.startrow = 7;
        }
        this.endrow = endrow;
        // Example: with height 480, an endrow of 480 becomes 473, so the last row filtered is 472
        // and its window reaches row 479, the last one.
        if (this.endrow > image.height - 7) {
            this.endrow = image.height - 7;
        }
    }
    
    /**
     * Walks each row of the band and each column from 7 to width-8, so that columns x-7 through
     * x+7 exist. Pixels within 7 of the left or right edge, and rows outside the band, are left
     * unwritten in image.buffer. Returns null, either after the whole band or as soon as
     * cancellation is seen between rows.
     */
    protected Void filterRows() {
        
        // Half-width of the window and also the middle index of a sorted 15-element array, so it
        // serves both as a pixel offset and as the median position.
        final int median_index = 7;
        // Window height and width, 2 * 7 + 1.
        final int median_array_size = 15;
        
        // The fourteen arrays current0c to current26c hold columns x-7 to x+6 of a row's first
        // window, in that order; the number in each name is twice the column's distance from the
        // window's left edge.
        float[] current0c = new float[median_array_size];
        float[] current2c = new float[median_array_size];
        float[] current4c = new float[median_array_size];
        float[] current6c = new float[median_array_size];
        float[] current8c = new float[median_array_size];
        float[] current10c = new float[median_array_size];
        float[] current12c = new float[median_array_size];
        float[] current14c = new float[median_array_size];
        float[] current16c = new float[median_array_size];
        float[] current18c = new float[median_array_size];
        float[] current20c = new float[median_array_size];
        float[] current22c = new float[median_array_size];
        float[] current24c = new float[median_array_size];
        float[] current26c = new float[median_array_size];
        // current28c is refilled for every pixel with column x+7, the one entering the window on
        // the right.
        float[] current28c = new float[median_array_size];
        // newpix collects the 15 column medians of the current window and is sorted in place to
        // take their median.
        float[] newpix = new float[median_array_size];
        
        
        // sort0 to sort13 carry the column medians of window columns 0 to 13 from one pixel to the
        // next; sort14 is the median of the newly read rightmost column.
        float sort0 = 0f, sort1 = 0f, sort2 = 0f, sort3 = 0f, sort4 = 0f, sort5 = 0f, sort6 = 0f
                , sort7 = 0f, sort8 = 0f, sort9 = 0f, sort10 = 0f, sort11 = 0f, sort12 = 0f, sort13 = 0f, sort14 = 0f;
        
        // Row offsets in array elements: offsetx spans 7 rows, offsetx2 6 rows, down to offsetx6
        // at 2 rows, while single rows use image.width directly. For width 100 they are 700, 600,
        // 500, 400, 300 and 200.
        final int offsetx = median_index * image.width;
        final int offsetx2 = (median_index - 1) * image.width;
        final int offsetx3 = (median_index - 2) * image.width;
        final int offsetx4 = (median_index - 3) * image.width;
        final int offsetx5 = (median_index - 4) * image.width;
        final int offsetx6 = (median_index - 5) * image.width;
        
        // Each row restarts the column medians from scratch at x == 7, so no state from the
        // previous row is used.
        for (int y = startrow; y < endrow; y++) {
            
            // Start of row y in the row-major arrays.
            int y_offset = y * image.width;
            
            // x stops at width-8 so the entering column x+7 is at most width-1; if width is 14 or
            // less no pixel in the row is filtered.
            for (int x = median_index; x < image.width - median_index; x++) {
                
                // Index of the pixel being filtered; every window read is an offset from it.
                final int pix_pos = x + y_offset;
                
                // fill the current array positions
                // each array holds one 15-pixel column of the 15x15 window
                if ((x == median_index)) { // leftmost pixel of the row: fill all column arrays of the window
                    // Element k of each column array is row y-7+k. Trace with width 100, y 10, x
                    // 7: pix_pos is 1007, and 1007 - 7 - 700 is 300, which is row 3, column 0, the
                    // top-left corner of the window.
                    current0c[0] = image.target[pix_pos - median_index - offsetx];
                    current0c[1] = image.target[pix_pos - median_index - offsetx2];
                    current0c[2] = image.target[pix_pos - median_index - offsetx3];
                    current0c[3] = image.target[pix_pos - median_index - offsetx4];
                    current0c[4] = image.target[pix_pos - median_index - offsetx5];
                    current0c[5] = image.target[pix_pos - median_index - offsetx6];
                    current0c[6] = image.target[pix_pos - median_index - image.width];
                    // Index 7 is the filtered pixel's own row.
                    current0c[7] = image.target[pix_pos - median_index];
                    current0c[8] = image.target[pix_pos - median_index + image.width];
                    current0c[9] = image.target[pix_pos - median_index + offsetx6];
                    current0c[10] = image.target[pix_pos - median_index + offsetx5];
                    current0c[11] = image.target[pix_pos - median_index + offsetx4];
                    current0c[12] = image.target[pix_pos - median_index + offsetx3];
                    current0c[13] = image.target[pix_pos - median_index + offsetx2];
                    // Index 14 is the window's bottom row, y+7.
                    current0c[14] = image.target[pix_pos - median_index + offsetx];
                    
                    current2c[0] = image.target[pix_pos - median_index + 1 - offsetx];
                    current2c[1] = image.target[pix_pos - median_index + 1 - offsetx2];
                    current2c[2] = image.target[pix_pos - median_index + 1 - offsetx3];
                    current2c[3] = image.target[pix_pos - median_index + 1 - offsetx4];
                    current2c[4] = image.target[pix_pos - median_index + 1 - offsetx5];
                    current2c[5] = image.target[pix_pos - median_index + 1 - offsetx6];
                    current2c[6] = image.target[pix_pos - median_index + 1 - image.width];
                    current2c[7] = image.target[pix_pos - median_index + 1];
                    current2c[8] = image.target[pix_pos - median_index + 1 + image.width];
                    current2c[9] = image.target[pix_pos - median_index + 1 + offsetx6];
                    current2c[10] = image.target[pix_pos - median_index + 1 + offsetx5];
                    current2c[11] = image.target[pix_pos - median_index + 1 + offsetx4];
                    current2c[12] = image.target[pix_pos - median_index + 1 + offsetx3];
                    current2c[13] = image.target[pix_pos - median_index + 1 + offsetx2];
                    current2c[14] = image.target[pix_pos - median_index + 1 + offsetx];
                    
                    current4c[0] = image.target[pix_pos - median_index + 2 - offsetx];
                    current4c[1] = image.target[pix_pos - median_index + 2 - offsetx2];
                    current4c[2] = image.target[pix_pos - median_index + 2 - offsetx3];
                    current4c[3] = image.target[pix_pos - median_index + 2 - offsetx4];
                    current4c[4] = image.target[pix_pos - median_index + 2 - offsetx5];
                    current4c[5] = image.target[pix_pos - median_index + 2 - offsetx6];
                    current4c[6] = image.target[pix_pos - median_index + 2 - image.width];
                    current4c[7] = image.target[pix_pos - median_index + 2];
                    current4c[8] = image.target[pix_pos - median_index + 2 + image.width];
                    current4c[9] = image.target[pix_pos - median_index + 2 + offsetx6];
                    current4c[10] = image.target[pix_pos - median_index + 2 + offsetx5];
                    current4c[11] = image.target[pix_pos - median_index + 2 + offsetx4];
                    current4c[12] = image.target[pix_pos - median_index + 2 + offsetx3];
                    current4c[13] = image.target[pix_pos - median_index + 2 + offsetx2];
                    current4c[14] = image.target[pix_pos - median_index + 2 + offsetx];
                    
                    current6c[0] = image.target[pix_pos - median_index + 3 - offsetx];
                    current6c[1] = image.target[pix_pos - median_index + 3 - offsetx2];
                    current6c[2] = image.target[pix_pos - median_index + 3 - offsetx3];
                    current6c[3] = image.target[pix_pos - median_index + 3 - offsetx4];
                    current6c[4] = image.target[pix_pos - median_index + 3 - offsetx5];
                    current6c[5] = image.target[pix_pos - median_index + 3 - offsetx6];
                    current6c[6] = image.target[pix_pos - median_index + 3 - image.width];
                    current6c[7] = image.target[pix_pos - median_index + 3];
                    current6c[8] = image.target[pix_pos - median_index + 3 + image.width];
                    current6c[9] = image.target[pix_pos - median_index + 3 + offsetx6];
                    current6c[10] = image.target[pix_pos - median_index + 3 + offsetx5];
                    current6c[11] = image.target[pix_pos - median_index + 3 + offsetx4];
                    current6c[12] = image.target[pix_pos - median_index + 3 + offsetx3];
                    current6c[13] = image.target[pix_pos - median_index + 3 + offsetx2];
                    current6c[14] = image.target[pix_pos - median_index + 3 + offsetx];
                    
                    current8c[0] = image.target[pix_pos - median_index + 4 - offsetx];
                    current8c[1] = image.target[pix_pos - median_index + 4 - offsetx2];
                    current8c[2] = image.target[pix_pos - median_index + 4 - offsetx3];
                    current8c[3] = image.target[pix_pos - median_index + 4 - offsetx4];
                    current8c[4] = image.target[pix_pos - median_index + 4 - offsetx5];
                    current8c[5] = image.target[pix_pos - median_index + 4 - offsetx6];
                    current8c[6] = image.target[pix_pos - median_index + 4 - image.width];
                    current8c[7] = image.target[pix_pos - median_index + 4];
                    current8c[8] = image.target[pix_pos - median_index + 4 + image.width];
                    current8c[9] = image.target[pix_pos - median_index + 4 + offsetx6];
                    current8c[10] = image.target[pix_pos - median_index + 4 + offsetx5];
                    current8c[11] = image.target[pix_pos - median_index + 4 + offsetx4];
                    current8c[12] = image.target[pix_pos - median_index + 4 + offsetx3];
                    current8c[13] = image.target[pix_pos - median_index + 4 + offsetx2];
                    current8c[14] = image.target[pix_pos - median_index + 4 + offsetx];
                    
                    current10c[0] = image.target[pix_pos - median_index + 5 - offsetx];
                    current10c[1] = image.target[pix_pos - median_index + 5 - offsetx2];
                    current10c[2] = image.target[pix_pos - median_index + 5 - offsetx3];
                    current10c[3] = image.target[pix_pos - median_index + 5 - offsetx4];
                    current10c[4] = image.target[pix_pos - median_index + 5 - offsetx5];
                    current10c[5] = image.target[pix_pos - median_index + 5 - offsetx6];
                    current10c[6] = image.target[pix_pos - median_index + 5 - image.width];
                    current10c[7] = image.target[pix_pos - median_index + 5];
                    current10c[8] = image.target[pix_pos - median_index + 5 + image.width];
                    current10c[9] = image.target[pix_pos - median_index + 5 + offsetx6];
                    current10c[10] = image.target[pix_pos - median_index + 5 + offsetx5];
                    current10c[11] = image.target[pix_pos - median_index + 5 + offsetx4];
                    current10c[12] = image.target[pix_pos - median_index + 5 + offsetx3];
                    current10c[13] = image.target[pix_pos - median_index + 5 + offsetx2];
                    current10c[14] = image.target[pix_pos - median_index + 5 + offsetx];
                    
                    current12c[0] = image.target[pix_pos - median_index + 6 - offsetx];
                    current12c[1] = image.target[pix_pos - median_index + 6 - offsetx2];
                    current12c[2] = image.target[pix_pos - median_index + 6 - offsetx3];
                    current12c[3] = image.target[pix_pos - median_index + 6 - offsetx4];
                    current12c[4] = image.target[pix_pos - median_index + 6 - offsetx5];
                    current12c[5] = image.target[pix_pos - median_index + 6 - offsetx6];
                    current12c[6] = image.target[pix_pos - median_index + 6 - image.width];
                    current12c[7] = image.target[pix_pos - median_index + 6];
                    current12c[8] = image.target[pix_pos - median_index + 6 + image.width];
                    current12c[9] = image.target[pix_pos - median_index + 6 + offsetx6];
                    current12c[10] = image.target[pix_pos - median_index + 6 + offsetx5];
                    current12c[11] = image.target[pix_pos - median_index + 6 + offsetx4];
                    current12c[12] = image.target[pix_pos - median_index + 6 + offsetx3];
                    current12c[13] = image.target[pix_pos - median_index + 6 + offsetx2];
                    current12c[14] = image.target[pix_pos - median_index + 6 + offsetx];
                    
                    // From here the column offset is added to pix_pos instead of subtracted:
                    // current14c is the filtered pixel's own column x.
                    current14c[0] = image.target[pix_pos - offsetx];
                    current14c[1] = image.target[pix_pos - offsetx2];
                    current14c[2] = image.target[pix_pos - offsetx3];
                    current14c[3] = image.target[pix_pos - offsetx4];
                    current14c[4] = image.target[pix_pos - offsetx5];
                    current14c[5] = image.target[pix_pos - offsetx6];
                    current14c[6] = image.target[pix_pos - image.width];
                    // The filtered pixel itself, centre of the window.
                    current14c[7] = image.target[pix_pos];
                    current14c[8] = image.target[pix_pos + image.width];
                    current14c[9] = image.target[pix_pos + offsetx6];
                    current14c[10] = image.target[pix_pos + offsetx5];
                    current14c[11] = image.target[pix_pos + offsetx4];
                    current14c[12] = image.target[pix_pos + offsetx3];
                    current14c[13] = image.target[pix_pos + offsetx2];
                    current14c[14] = image.target[pix_pos + offsetx];
                    
                    current16c[0] = image.target[pix_pos + 1 - offsetx];
                    current16c[1] = image.target[pix_pos + 1 - offsetx2];
                    current16c[2] = image.target[pix_pos + 1 - offsetx3];
                    current16c[3] = image.target[pix_pos + 1 - offsetx4];
                    current16c[4] = image.target[pix_pos + 1 - offsetx5];
                    current16c[5] = image.target[pix_pos + 1 - offsetx6];
                    current16c[6] = image.target[pix_pos + 1 - image.width];
                    current16c[7] = image.target[pix_pos + 1];
                    current16c[8] = image.target[pix_pos + 1 + image.width];
                    current16c[9] = image.target[pix_pos + 1 + offsetx6];
                    current16c[10] = image.target[pix_pos + 1 + offsetx5];
                    current16c[11] = image.target[pix_pos + 1 + offsetx4];
                    current16c[12] = image.target[pix_pos + 1 + offsetx3];
                    current16c[13] = image.target[pix_pos + 1 + offsetx2];
                    current16c[14] = image.target[pix_pos + 1 + offsetx];
                    
                    current18c[0] = image.target[pix_pos + 2 - offsetx];
                    current18c[1] = image.target[pix_pos + 2 - offsetx2];
                    current18c[2] = image.target[pix_pos + 2 - offsetx3];
                    current18c[3] = image.target[pix_pos + 2 - offsetx4];
                    current18c[4] = image.target[pix_pos + 2 - offsetx5];
                    current18c[5] = image.target[pix_pos + 2 - offsetx6];
                    current18c[6] = image.target[pix_pos + 2 - image.width];
                    current18c[7] = image.target[pix_pos + 2];
                    current18c[8] = image.target[pix_pos + 2 + image.width];
                    current18c[9] = image.target[pix_pos + 2 + offsetx6];
                    current18c[10] = image.target[pix_pos + 2 + offsetx5];
                    current18c[11] = image.target[pix_pos + 2 + offsetx4];
                    current18c[12] = image.target[pix_pos + 2 + offsetx3];
                    current18c[13] = image.target[pix_pos + 2 + offsetx2];
                    current18c[14] = image.target[pix_pos + 2 + offsetx];
                    
                    current20c[0] = image.target[pix_pos + 3 - offsetx];
                    current20c[1] = image.target[pix_pos + 3 - offsetx2];
                    current20c[2] = image.target[pix_pos + 3 - offsetx3];
                    current20c[3] = image.target[pix_pos + 3 - offsetx4];
                    current20c[4] = image.target[pix_pos + 3 - offsetx5];
                    current20c[5] = image.target[pix_pos + 3 - offsetx6];
                    current20c[6] = image.target[pix_pos + 3 - image.width];
                    current20c[7] = image.target[pix_pos + 3];
                    current20c[8] = image.target[pix_pos + 3 + image.width];
                    current20c[9] = image.target[pix_pos + 3 + offsetx6];
                    current20c[10] = image.target[pix_pos + 3 + offsetx5];
                    current20c[11] = image.target[pix_pos + 3 + offsetx4];
                    current20c[12] = image.target[pix_pos + 3 + offsetx3];
                    current20c[13] = image.target[pix_pos + 3 + offsetx2];
                    current20c[14] = image.target[pix_pos + 3 + offsetx];
                    
                    current22c[0] = image.target[pix_pos + 4 - offsetx];
                    current22c[1] = image.target[pix_pos + 4 - offsetx2];
                    current22c[2] = image.target[pix_pos + 4 - offsetx3];
                    current22c[3] = image.target[pix_pos + 4 - offsetx4];
                    current22c[4] = image.target[pix_pos + 4 - offsetx5];
                    current22c[5] = image.target[pix_pos + 4 - offsetx6];
                    current22c[6] = image.target[pix_pos + 4 - image.width];
                    current22c[7] = image.target[pix_pos + 4];
                    current22c[8] = image.target[pix_pos + 4 + image.width];
                    current22c[9] = image.target[pix_pos + 4 + offsetx6];
                    current22c[10] = image.target[pix_pos + 4 + offsetx5];
                    current22c[11] = image.target[pix_pos + 4 + offsetx4];
                    current22c[12] = image.target[pix_pos + 4 + offsetx3];
                    current22c[13] = image.target[pix_pos + 4 + offsetx2];
                    current22c[14] = image.target[pix_pos + 4 + offsetx];
                    
                    current24c[0] = image.target[pix_pos + 5 - offsetx];
                    current24c[1] = image.target[pix_pos + 5 - offsetx2];
                    current24c[2] = image.target[pix_pos + 5 - offsetx3];
                    current24c[3] = image.target[pix_pos + 5 - offsetx4];
                    current24c[4] = image.target[pix_pos + 5 - offsetx5];
                    current24c[5] = image.target[pix_pos + 5 - offsetx6];
                    current24c[6] = image.target[pix_pos + 5 - image.width];
                    current24c[7] = image.target[pix_pos + 5];
                    current24c[8] = image.target[pix_pos + 5 + image.width];
                    current24c[9] = image.target[pix_pos + 5 + offsetx6];
                    current24c[10] = image.target[pix_pos + 5 + offsetx5];
                    current24c[11] = image.target[pix_pos + 5 + offsetx4];
                    current24c[12] = image.target[pix_pos + 5 + offsetx3];
                    current24c[13] = image.target[pix_pos + 5 + offsetx2];
                    current24c[14] = image.target[pix_pos + 5 + offsetx];
                    
                    current26c[0] = image.target[pix_pos + 6 - offsetx];
                    current26c[1] = image.target[pix_pos + 6 - offsetx2];
                    current26c[2] = image.target[pix_pos + 6 - offsetx3];
                    current26c[3] = image.target[pix_pos + 6 - offsetx4];
                    current26c[4] = image.target[pix_pos + 6 - offsetx5];
                    current26c[5] = image.target[pix_pos + 6 - offsetx6];
                    current26c[6] = image.target[pix_pos + 6 - image.width];
                    current26c[7] = image.target[pix_pos + 6];
                    current26c[8] = image.target[pix_pos + 6 + image.width];
                    current26c[9] = image.target[pix_pos + 6 + offsetx6];
                    current26c[10] = image.target[pix_pos + 6 + offsetx5];
                    current26c[11] = image.target[pix_pos + 6 + offsetx4];
                    current26c[12] = image.target[pix_pos + 6 + offsetx3];
                    current26c[13] = image.target[pix_pos + 6 + offsetx2];
                    current26c[14] = image.target[pix_pos + 6 + offsetx];
                    
                    //sort the arrays
                    java.util.Arrays.sort(current0c);
                    // Sorting is in place with the float ordering of Arrays.sort, which puts NaN
                    // last and -0.0 before 0.0; a column's median at index 7 is therefore NaN only
                    // when the column holds 8 or more NaN values.
                    java.util.Arrays.sort(current2c);
                    java.util.Arrays.sort(current4c);
                    java.util.Arrays.sort(current6c);
                    java.util.Arrays.sort(current8c);
                    java.util.Arrays.sort(current10c);
                    java.util.Arrays.sort(current12c);
                    java.util.Arrays.sort(current14c);
                    java.util.Arrays.sort(current16c);
                    java.util.Arrays.sort(current18c);
                    java.util.Arrays.sort(current20c);
                    java.util.Arrays.sort(current22c);
                    java.util.Arrays.sort(current24c);
                    java.util.Arrays.sort(current26c);
                    
                    // choose medians
                    sort0 = current0c[median_index];
                    // After sorting, index 7 of each 15-element column is its median, the eighth
                    // smallest value.
                    sort1 = current2c[median_index];
                    sort2 = current4c[median_index];
                    sort3 = current6c[median_index];
                    sort4 = current8c[median_index];
                    sort5 = current10c[median_index];
                    sort6 = current12c[median_index];
                    // sort7 is the median of the filtered pixel's own column.
                    sort7 = current14c[median_index];
                    sort8 = current16c[median_index];
                    sort9 = current18c[median_index];
                    sort10 = current20c[median_index];
                    sort11 = current22c[median_index];
                    sort12 = current24c[median_index];
                    sort13 = current26c[median_index];
                }
                // collect the column medians of the window
                newpix[0] = sort0;
                // newpix is sorted further down, so the column medians live in the sort variables
                // and are copied into it again for every pixel.
                newpix[1] = sort1;
                newpix[2] = sort2;
                newpix[3] = sort3;
                newpix[4] = sort4;
                newpix[5] = sort5;
                newpix[6] = sort6;
                newpix[7] = sort7;
                newpix[8] = sort8;
                newpix[9] = sort9;
                newpix[10] = sort10;
                newpix[11] = sort11;
                newpix[12] = sort12;
                // newpix[13] holds column x+6; slot 14 is filled once the entering column has been
                // read.
                newpix[13] = sort13;
                
                //add the new rightmost column
                current28c[0] = image.target[pix_pos + median_index - offsetx];
                // Read for every pixel, including the first of a row, so the window always has 15
                // columns: 14 carried medians plus this one.
                current28c[1] = image.target[pix_pos + median_index - offsetx2];
                current28c[2] = image.target[pix_pos + median_index - offsetx3];
                current28c[3] = image.target[pix_pos + median_index - offsetx4];
                current28c[4] = image.target[pix_pos + median_index - offsetx5];
                current28c[5] = image.target[pix_pos + median_index - offsetx6];
                current28c[6] = image.target[pix_pos + median_index - image.width];
                current28c[7] = image.target[pix_pos + median_index];
                current28c[8] = image.target[pix_pos + median_index + image.width];
                current28c[9] = image.target[pix_pos + median_index + offsetx6];
                current28c[10] = image.target[pix_pos + median_index + offsetx5];
                current28c[11] = image.target[pix_pos + median_index + offsetx4];
                current28c[12] = image.target[pix_pos + median_index + offsetx3];
                current28c[13] = image.target[pix_pos + median_index + offsetx2];
                current28c[14] = image.target[pix_pos + median_index + offsetx];
                
                // After a row's first pixel this is the only sort of window data per step, 15
                // values instead of 225.
                java.util.Arrays.sort(current28c);
                sort14 = current28c[median_index];
                newpix[14] = sort14;
                
                // Median of the 15 column medians; the result approximates, and in general differs
                // from, the true median of all 225 window values. The next statement subtracts it
                // from image.source at the same position and stores the difference in
                // image.buffer.
                java.util.Arrays.sort(newpix);
                // subtract median from current pixel
                image.buffer[pix_pos] = image.source[pix_pos] - newpix[median_index];
                
                //shift n to n-1 for sorted items
                sort0 = sort1;
                // Shifting left drops the median of column x-7 and leaves sort0 to sort13 holding
                // columns x-6 to x+7, exactly the first 14 columns of the window at x+1. Because
                // of this, the x == 7 branch is skipped for the rest of the row and only
                // current28c is read per pixel.
                sort1 = sort2;
                sort2 = sort3;
                sort3 = sort4;
                sort4 = sort5;
                sort5 = sort6;
                sort6 = sort7;
                sort7 = sort8;
                sort8 = sort9;
                sort9 = sort10;
                sort10 = sort11;
                sort11 = sort12;
                sort12 = sort13;
                sort13 = sort14;
            }
            // Cancellation is checked once per finished row, so a cancel takes effect only after
            // the current row and leaves later rows of the band unwritten.
            if (isCancelled()) {
                return null;
            }
        }
        // Drops the local array references at the end; the same arrays were reused for every row
        // of the band.
        current0c = null;
        current2c = null;
        current4c = null;
        current6c = null;
        current8c = null;
        current10c = null;
        current12c = null;
        current14c = null;
        current16c = null;
        current18c = null;
        current20c = null;
        current22c = null;
        current24c = null;
        current26c = null;
        current28c = null;
        newpix = null;
        // Null result, matching the Void return type.
        return null;
    }
    
    /**
     * Runs on SwingWorker's background thread once execute is called; the Object result is the
     * null returned by filterRows.
     */
    @Override
    protected Object doInBackground() {
        return filterRows();
    }
    
}
