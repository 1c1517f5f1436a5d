/*
 * Background task that fills one horizontal band of the owner's result grid, rows startRow up to
 * but not including endRow, by calling ThinPlateSplineLPWorker.evaluatePoint at each pixel shifted
 * by the owner's minX and minY. Width, offsets, source values, control points and regularization
 * are all read from the owner. Each task writes only the result entries of its own rows, so
 * several bands can run side by side on one shared array.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FitForXYCoordinatesRowWorker extends SwingWorker {
    private int startRow;
    private int endRow;
    final ThinPlateSplineModelWorker owner;

    FitForXYCoordinatesRowWorker(ThinPlateSplineModelWorker owner, int startRow, int endRow) {
        this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected Void fitRows() {
        setProgress(1);
        if (isCancelled()) return null;
        // One coordinate pair is reused for every pixel of the band: index 0 is x and index 1 is
        // y.
        double[] callPointXY = new double[2];
        for (int y = startRow; y < endRow; y++) {
            if (isCancelled()) return null;
            // Row-major index of the row start in owner.result, which is width entries per row.
            int offsetY = y * owner.width;
            callPointXY[1] = ((double) y + owner.minY);
            for (int x = 0; x < owner.width; x++) {
                int offsetX = offsetY + x;
                callPointXY[0] = ((double) x + owner.minX);
                owner.result[offsetX] = ThinPlateSplineLPWorker.evaluatePoint(
                        owner.sourceValues, callPointXY, owner.controlPoints, owner.regularization);
            }
            // Maps the band's progress into 1..99, for example rows 0 to 50 at row 25 give 1 + 98
            // * 0.5 = 50.
            setProgress((int) (1 + (98 * (((double) y - startRow) / ((double) endRow - startRow)))));
        }
        callPointXY = null;
        setProgress(100);
        if (isCancelled()) return null;
        return null;
    }

    @Override
    public void done() {
        try {
            get();
        }
        catch (InterruptedException ignore) {}
        catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FitForXYCoordinatesInCropWorker"));
        }
        catch (CancellationException ignore) {}
    }

    @Override
    protected Object doInBackground() {
        return fitRows();
    }
}
