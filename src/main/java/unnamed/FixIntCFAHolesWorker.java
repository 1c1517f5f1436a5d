/*
 * Zeroes a fixed pattern of pixels around every cell in a band of rows of an int pixel array, as a
 * SwingWorker so the work runs off the event thread. The constructor stores the band and clamps
 * its end to the image height, and doInBackground then calls fixHoles. That method reads cellSize,
 * sixRowPattern and the per-pattern offsets from the shared CFAHoleFixer and writes zeros straight
 * into the caller's array. Progress is reported through setProgress, and done shows any exception
 * from the pass in an error dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FixIntCFAHolesWorker extends SwingWorker {
	/**
	 * width is the row stride: the pixel at row i and column j sits at index width * i + j.
	 */
	int startRow, endRow, totalRows, width;
	int pixels[];
	/**
	 * Supplies the cell spacing, the pattern choice and every offset added to a block's base
	 * index; it is only read here, never changed.
	 */
	final CFAHoleFixer layout;

	/**
	 * Only the end row is clamped: with totalLines 100 and endLine 120 the band stops at row 100,
	 * while startLine is used as given.
	 */
	public FixIntCFAHolesWorker(CFAHoleFixer layout,
			final int startLine, final int endLine, final int totalLines,
			final int width, final int pixels[]) {
		
		this.layout = layout;
		this.pixels = pixels;
		this.width = width;
		this.totalRows = totalLines;
		this.startRow = startLine;
		this.endRow = endLine;
		if (this.endRow > this.totalRows)
			this.endRow = this.totalRows;
		
	}

	/**
	 * Walks the band in steps of 2 or 6 rows and, within each row, in steps of 2 or 6 cells,
	 * zeroing pixels at fixed distances from each block's base index; it always returns null.
	 */
	protected Void fixHoles() {

		// A worker cancelled before it runs leaves the array untouched; a cancel seen later in the
		// row loop returns with the earlier rows already zeroed.
		if (isCancelled())
			return null;
		
		setProgress(1);
		
		int i, j;
		int lineIndex, pxIndex;
		int offsetb, offsetc, offsetd, offsete;
		
		// Two-row pattern: each block spans two cells across, so the width is trimmed to an even
		// number of cells.
		if(layout.sixRowPattern == false) {
			int stopHoriz = width;
			int nrHorizHoles = width / layout.cellSize;
			// Example: width 100 and cellSize 3 give 33 cells, which is odd, so stopHoriz is 96
			// and j takes 0, 6, ..., 90, sixteen blocks.
			if((nrHorizHoles % 2) != 0)
				stopHoriz = (nrHorizHoles - 1) * layout.cellSize;
			// If startRow is not below endRow the body never runs, so the progress formula is
			// never reached with a zero-length range.
			for (i = startRow; i < endRow; i += 2) {
				if (isCancelled())
					return null;
				lineIndex = width * i;
				for (j = 0; j < stopHoriz; j += 2 * layout.cellSize) {
					pxIndex = j + lineIndex;
					offsetb = pxIndex + layout.offsetb;
					offsetc = pxIndex + layout.offsetc;
					offsetd = pxIndex + layout.offsetd;
					offsete = pxIndex + layout.offsete;
					// Eight pixels per block: one on each side of b and d, two after c and two
					// before e. An index outside the array throws ArrayIndexOutOfBoundsException,
					// which done later receives wrapped in an ExecutionException.
					pixels[offsetd - 1] = 0;
					pixels[offsetb - 1] = 0;
					pixels[offsete - 2] = 0;
					pixels[offsetc + 1] = 0;

					pixels[offsete - 1] = 0;

					pixels[offsetc + 2] = 0;
					pixels[offsetd + 1] = 0;
					pixels[offsetb + 1] = 0;
				}
				// The covered fraction of the band runs from just above 0 up to at most 1, since
				// the last i is at most endRow - 1.
				setProgress((int) (5.0 + 0.9 * (((i + 1.0 - startRow) / (endRow - startRow)))));
			}
		} else {
			int stopHoriz = width;
			int nrHorizHoles = width / layout.cellSize;
			if((nrHorizHoles % 6) != 0)
				stopHoriz = (nrHorizHoles - (nrHorizHoles % 6)) * layout.cellSize;
			for (i = startRow; i < endRow; i += 6) {
				if (isCancelled())
					return null;
				lineIndex = width * i;
				for (j = 0; j < stopHoriz; j += 6 * layout.cellSize) {
					pxIndex = j + lineIndex;
					
					int offsetz,offsetA,offsetB,offsetC,offsetD,offsetE,offsetF,offsetG,offsetH,offsetI,offsetJ,offsetK,offsetL,offsetM,offsetN,offsetO;
					int offsetf, offsetg, offseth, offseti, offsetj, offsetk, offsetl, offsetm, offsetn, 
						offseto, offsetp, offsetq, offsetr, offsets, offsett, offsetu, offsetv, offsetw, offsetx, offsety;

					// Thirty-six base positions are computed per block, each the block's base
					// index plus a fixed offset from the layout.
					offsetz = pxIndex + layout.offsetz;
					offsetf = pxIndex + layout.offsetf;
					offsetg = pxIndex + layout.offsetg;
					offseth = pxIndex + layout.offseth;
					offseti = pxIndex + layout.offseti;
					offsetj = pxIndex + layout.offsetj;
					offsetk = pxIndex + layout.offsetk;
					offsetl = pxIndex + layout.offsetl;
					offsetm = pxIndex + layout.offsetm;
					offsetn = pxIndex + layout.offsetn;
					offseto = pxIndex + layout.offseto;
					offsetp = pxIndex + layout.offsetp;
					offsetq = pxIndex + layout.offsetq;
					offsetr = pxIndex + layout.offsetr;
					offsets = pxIndex + layout.offsets;
					offsett = pxIndex + layout.offsett;
					offsetA = pxIndex + layout.offsetA;
					offsetB = pxIndex + layout.offsetB;
					offsetC = pxIndex + layout.offsetC;
					offsetD = pxIndex + layout.offsetD;
					offsetE = pxIndex + layout.offsetE;
					offsetF = pxIndex + layout.offsetF;
					offsetG = pxIndex + layout.offsetG;
					offsetH = pxIndex + layout.offsetH;
					offsetI = pxIndex + layout.offsetI;
					offsetJ = pxIndex + layout.offsetJ;
					offsetK = pxIndex + layout.offsetK;
					offsetL = pxIndex + layout.offsetL;
					offsetM = pxIndex + layout.offsetM;
					offsetN = pxIndex + layout.offsetN;
					offsetO = pxIndex + layout.offsetO;
					offsetu = pxIndex + layout.offsetu;
					offsetv = pxIndex + layout.offsetv;
					offsetw = pxIndex + layout.offsetw;
					offsetx = pxIndex + layout.offsetx;
					offsety = pxIndex + layout.offsety;
					
					// The twenty positions f to t and u to y lose the pixel just before them here
					// and the pixel just after them below.
					pixels[offsetf - 1] = 0;
                    pixels[offsetg - 1] = 0;
                    pixels[offseth - 1] = 0;
                    pixels[offseti - 1] = 0;
                    pixels[offsetj - 1] = 0;
                    pixels[offsetk - 1] = 0;
                    pixels[offsetl - 1] = 0;
                    pixels[offsetm - 1] = 0;
                    pixels[offsetn - 1] = 0;
                    pixels[offseto - 1] = 0;
                    pixels[offsetp - 1] = 0;
                    pixels[offsetq - 1] = 0;
                    pixels[offsetr - 1] = 0;
                    pixels[offsets - 1] = 0;
                    pixels[offsett - 1] = 0;
                    pixels[offsetu - 1] = 0;
                    pixels[offsetv - 1] = 0;
                    pixels[offsetw - 1] = 0;
                    pixels[offsetx - 1] = 0;
                    pixels[offsety - 1] = 0;
										
					pixels[offsetf + 1] = 0;
		            pixels[offsetg + 1] = 0;
		            pixels[offseth + 1] = 0;
		            pixels[offseti + 1] = 0;
		            pixels[offsetj + 1] = 0;
		            pixels[offsetk + 1] = 0;
		            pixels[offsetl + 1] = 0;
		            pixels[offsetm + 1] = 0;
		            pixels[offsetn + 1] = 0;
		            pixels[offseto + 1] = 0;
		            pixels[offsetp + 1] = 0;
		            pixels[offsetq + 1] = 0;
		            pixels[offsetr + 1] = 0;
		            pixels[offsets + 1] = 0;
		            pixels[offsett + 1] = 0;
		            pixels[offsetu + 1] = 0;
		            pixels[offsetv + 1] = 0;
		            pixels[offsetw + 1] = 0;
		            pixels[offsetx + 1] = 0;
		            pixels[offsety + 1] = 0;
		            // z and A to G lose the two pixels after them, at +1 here and at +2 below.
		            pixels[offsetz + 1] = 0;
		            pixels[offsetA + 1] = 0;
		            pixels[offsetB + 1] = 0;
		            pixels[offsetC + 1] = 0;
		            pixels[offsetD + 1] = 0;
		            pixels[offsetE + 1] = 0;
		            pixels[offsetF + 1] = 0;
		            pixels[offsetG + 1] = 0;
		            
		            pixels[offsetz + 2] = 0;
		            pixels[offsetA + 2] = 0;
		            pixels[offsetB + 2] = 0;
		            pixels[offsetC + 2] = 0;
		            pixels[offsetD + 2] = 0;
		            pixels[offsetE + 2] = 0;
		            pixels[offsetF + 2] = 0;
		            pixels[offsetG + 2] = 0;

		            // H to O lose the two pixels before them, at -1 here and at -2 below.
		            pixels[offsetH - 1] = 0;
		            pixels[offsetI - 1] = 0;
		            pixels[offsetJ - 1] = 0;
		            pixels[offsetK - 1] = 0;
		            pixels[offsetL - 1] = 0;
		            pixels[offsetM - 1] = 0;
		            pixels[offsetN - 1] = 0;
		            pixels[offsetO - 1] = 0;
		            
		            pixels[offsetH - 2] = 0;
		            pixels[offsetI - 2] = 0;
		            pixels[offsetJ - 2] = 0;
		            pixels[offsetK - 2] = 0;
		            pixels[offsetL - 2] = 0;
		            pixels[offsetM - 2] = 0;
		            pixels[offsetN - 2] = 0;
		            pixels[offsetO - 2] = 0;
		            
				}
				setProgress((int) (5.0 + 0.9 * (((i + 1.0 - startRow) / (endRow - startRow)))));
			}
		}
		
		// Reached only when no cancel was seen, so a cancelled run never reports 100.
		setProgress(100);
		
		return null;
	}
	
	/**
	 * Runs on the event dispatch thread after the pass ends; get rethrows any exception from
	 * doInBackground wrapped in ExecutionException, while an interrupt or a cancel is silently
	 * ignored.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
			// Caught when the waiting thread is interrupted
		} catch (ExecutionException e) {
			// The class name passed here identifies which worker failed in the dialog.
			WorkerErrorDialog.showWorkerError(e, new String("FixIntCFAHolesWorker"));
		} catch (CancellationException e) {
			// Caught when we cancelled the operation
		}
	}
	
	/**
	 * Runs fixHoles on a worker thread; the result is always null, returned through the raw
	 * SwingWorker type.
	 */
	@Override
	protected Object doInBackground() {
		return fixHoles();
	}
}
