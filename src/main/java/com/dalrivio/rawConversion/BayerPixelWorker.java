/*
 * Copies the raw sensor values for the rows from startRow up to endRow into the converter's
 * interleaved short pixel buffer. Each value goes into the one channel slot chosen by its place in
 * a 2x2 colour filter pattern. The largest unsigned value seen is kept in the converter's
 * whiteLevelFallback. Several of these workers can each take their own row range of the same
 * converter.
 */
package com.dalrivio.rawConversion;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.WorkerErrorDialog;

class BayerPixelWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    private boolean flipped;
    final LibRawConverter converter;

    // constructor
    public BayerPixelWorker(LibRawConverter converter, int start, int end, boolean flipVertically) {
        this.converter = converter;
        startRow = start;
        endRow = end;
        flipped = flipVertically;
    }

    protected Void convertBayer() {

        for (int y = startRow; y < endRow; y++) {
            int row = y;
            int idx = row * converter.rowStride; // Each pixel has converter.pixelStride spaces, one for each channel.
            int rowoffset = 2 * (row % 2);	// 0 or 2. Points into the right row of the pattern table.
            int iRow = y * converter.width;

            if (flipped) {
                iRow = (y + 1) * converter.width;
            }
            for (int x = 0; x < converter.width; x++) {
                int col = x;
                // For row 3, column 4, rowoffset is 2 and tableidx is 4 % 2 + 2 = 2, so
                // cfaPattern[2] gives the channel slot written for this pixel. The pixel's other
                // pixelStride slots are left untouched.
                int tableidx = col % 2 + rowoffset;
                converter.shortPixels[idx + converter.cfaPattern[tableidx]] = (short) (converter.rawData[x + iRow] & 0x0000FFFF);

                // The & 0xFFFF reads the stored short as unsigned, so raw 65535, stored as the
                // short -1, counts here as 65535.
                if ((converter.shortPixels[idx + converter.cfaPattern[tableidx]] & 0xFFFF) > converter.whiteLevelFallback) {
                    converter.whiteLevelFallback = converter.shortPixels[idx + converter.cfaPattern[tableidx]] & 0xFFFF;
                }
                idx += converter.pixelStride;
            }
        }
        return null;
    }

    @Override
    public void done() {

        // get() rethrows any exception from the conversion so it can be shown in an error dialog;
        // interruption and cancellation are ignored.
        try {
            get();
        } catch (InterruptedException ignoreException) {

        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("ConvertPixelsToTHreeBandedBayerCFAWorker"));
        } catch (CancellationException cancel) {

        }
    }

    @Override
    protected Object doInBackground() {
        return convertBayer();
    }
}
