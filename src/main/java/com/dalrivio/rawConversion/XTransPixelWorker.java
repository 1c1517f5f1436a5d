/*
 * Copies the raw sensor values for the rows from startRow up to endRow into the converter's
 * interleaved short pixel buffer. Each value goes into the channel slot that a 6x6 X-Trans filter
 * pattern assigns to its position. The largest unsigned value written is kept in the converter's
 * whiteLevelFallback. Separate workers take separate row ranges of one converter.
 */
package com.dalrivio.rawConversion;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import unnamed.WorkerErrorDialog;

class XTransPixelWorker extends SwingWorker {

    private int startRow;
    private int endRow;
    private boolean flipped;
    final LibRawConverter converter;

    // constructor
    public XTransPixelWorker(LibRawConverter converter, int start, int end, boolean flipVertically) {
        this.converter = converter;
        startRow = start;
        endRow = end;
        flipped = flipVertically;
    }

    protected Void convertXTrans() {

        for (int y = startRow; y < endRow; y++) {
            int row = y;
            int idx = row * converter.rowStride; // Each pixel has converter.pixelStride spaces, one for each channel.
            int rowoffset = 6 * (row % 6);	// 0, 6, ..., 30. Points into the right row of the pattern table.
            int iRow = y * converter.width;

            if (flipped) {
                iRow = (y + 1) * converter.width;
            }
            for (int x = 0; x < converter.width; x++) {
                int col = x;
                // For row 7, column 9, rowoffset is 6 and tableidx is 9 % 6 + 6 = 9, so
                // cfaPattern[9] gives the channel slot within this pixel. Only that one slot is
                // written.
                int tableidx = col % 6 + rowoffset;
                converter.shortPixels[idx + converter.cfaPattern[tableidx]] = (short) (converter.rawData[x + iRow] & 0x0000FFFF);
                // Masking with 0xFFFF compares the value as unsigned: the short -1 counts as
                // 65535.
                if ((converter.shortPixels[idx + converter.cfaPattern[tableidx]] & 0xFFFF) > converter.whiteLevelFallback) {
                    converter.whiteLevelFallback = converter.shortPixels[idx + converter.cfaPattern[tableidx]] & 0xFFFF;
                }
                // Advancing by pixelStride moves to the next pixel's group of channel slots.
                idx += converter.pixelStride;
            }
        }
        return null;
    }

    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignoreException) {

        } catch (ExecutionException execution) {
            WorkerErrorDialog.showWorkerError(execution, new String("ConvertPixelsToTHreeBandedXTransCFAWorker"));
        } catch (CancellationException cancel) {

        }
    }

    @Override
    protected Object doInBackground() {
        return convertXTrans();
    }
}
