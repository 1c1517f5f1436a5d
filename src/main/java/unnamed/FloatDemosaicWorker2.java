/*
 * Fills in missing samples of the owner's interleaved float buffer in place, over a row band fixed
 * at construction. doInBackground runs demosaic, which makes two passes over the band in steps of
 * two rows and two pixels. The first pass estimates the element after um and the element before lm
 * from gradient-weighted neighbour averages. The second derives the samples at ll + 1, ul + 1 and
 * um + 2 from neighbour pairs, and it reads values the first pass wrote. Cancellation is checked
 * after each row pair, and done reports any exception from the work through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Gradient-weighted demosaic of float image data, run on a band of rows.
 */
class FloatDemosaicWorker2 extends SwingWorker {
	/**
	 * Row band, clamped in the constructor to [2, height - 2) and walked from startRow in steps of
	 * two, so the parity of startRow decides which rows are taken as cell starts.
	 */
	private int startRow, endRow;
	/**
	 * Holds the shared float array, its geometry (stride, channels, height) and the four cell
	 * offsets; this worker writes into that array directly.
	 */
	final DemosaicOIIIWorker owner;

	/**
	 * Prepare the worker to interpolate a band of rows of the owner's
	 * image data in place.
	 * 
	 * @param _owner Worker holding the image data
	 * @param startY Image row where this worker starts working, at least 2
	 * @param endY Image row where this worker finishes working, at most height - 2
	 */
	FloatDemosaicWorker2(DemosaicOIIIWorker _owner, int startY, int endY) {
		super();
		this.owner = _owner;
		this.startRow = startY;
		// Gradient terms reach two rows above and below each site, so the band keeps two rows
		// clear of the top and bottom edges.
		if (startRow < 2) startRow = 2;
		this.endRow = endY;
		if (endRow > owner.height - 2) endRow = owner.height - 2;
	}

    /**
     * Returns null in all cases; the work is its side effect on the owner's data.
     */
    protected Void demosaic() {
        double a, b, delN, delS;
    	
        if (isCancelled()) return null;
        int offset;
        setProgress(1);
        
        // fill channel 1 at the first and fourth sites of each cell, weighted by the local gradients
        for (int v = startRow; v < endRow; v+=2) {
        	offset = owner.stride*v;
        	// Each step covers one cell two pixels wide; starting at 2 * channels and stopping 2 *
        	// channels before the row end keeps the far-left and far-right reads inside the row.
        	for (int u = 2 * owner.channels; u < owner.stride - 2 * owner.channels; u += (2 * owner.channels)) {
        		int u0 = u + offset;
        		int um = u0 + owner.firstOffset;
        		int ul = u0 + owner.secondOffset;
        		int ll = u0 + owner.thirdOffset;
        		int lm = u0 + owner.fourthOffset;

        		// a is the horizontal gradient: the difference between the two horizontal
        		// neighbours of the value being filled, plus the second difference of um against
        		// the samples two pixels away.
        		a = (double) Math.abs(
        				owner.floatData[um - owner.channels + 1] 			// left
        				- owner.floatData[um + owner.channels + 1])			// right
        				+ (double) Math.abs(2.0F * owner.floatData[um]	// middle
        				- owner.floatData[um - 2 * owner.channels]		// far left
        				- owner.floatData[um + 2 * owner.channels]);	// far right
        		b = (double) Math.abs(
        				owner.floatData[um - owner.stride + 1] 		// upper
        				- owner.floatData[um + owner.stride + 1]) 	// lower
        				+ (double) Math.abs(2.0F * owner.floatData[um]	// middle
        				- owner.floatData[um - 2 * owner.stride]		// far up
        				- owner.floatData[um + 2 * owner.stride]);	// far down
        		delN = a + b;
        		// delN - a equals b and delN - b equals a, so each direction's average is weighted
        		// by the other direction's gradient: with a = 1 and b = 3 the horizontal average
        		// gets 3/4 and the vertical 1/4. A zero gradient uses that direction alone, and
        		// both zero falls back to the four-neighbour mean, which also avoids dividing by
        		// delN = 0.
        		if (a != 0.0F && b != 0.0F) {	// interpolate from both
        			owner.floatData[um+1] = DemosaicOIIIWorker.clampToFloat(((delN-a)*((owner.floatData[um-owner.channels+1]+owner.floatData[um+owner.channels+1])/2.0)+(delN-b)*((owner.floatData[um-owner.stride+1]+owner.floatData[um+owner.stride+1])/2.0))/delN, 1.0);
        		} else if (a == 0.0F && b != 0.0F) {   // horizontal average
        			owner.floatData[um+1] = DemosaicOIIIWorker.clampToFloat((double)(owner.floatData[um-owner.channels+1]+owner.floatData[um+owner.channels+1])/2, 1.0);
        		} else if (a != 0.0F && b == 0.0F) {   // vertical average
        			owner.floatData[um+1] = DemosaicOIIIWorker.clampToFloat((double)(owner.floatData[um-owner.stride+1]+owner.floatData[um+owner.stride+1])/2, 1.0);
        		} else { 
        			owner.floatData[um+1] = DemosaicOIIIWorker.clampToFloat((double)(owner.floatData[um-owner.channels+1]+owner.floatData[um+owner.channels+1]+owner.floatData[um-owner.stride+1]+owner.floatData[um+owner.stride+1])/4, 1.0);
        		}
        		// Same estimate mirrored for lm: neighbours are taken one element below lm instead
        		// of one above, and the result goes to lm - 1.
        		a = (double) Math.abs(
        				owner.floatData[lm - owner.channels - 1]			// left
        				- owner.floatData[lm + owner.channels - 1])			// right
        				+ (double) Math.abs(2.0F * owner.floatData[lm]	// middle
        				- owner.floatData[lm - 2 * owner.channels]		// far left
        				- owner.floatData[lm + 2 * owner.channels]);	// far right
        		b = (double) Math.abs(
        				owner.floatData[lm - owner.stride - 1] 		// upper
        				- owner.floatData[lm + owner.stride - 1])	// lower
        				+ (double) Math.abs(2.0F * owner.floatData[lm]	// middle
        				- owner.floatData[lm - 2 * owner.stride]		// far up
        				- owner.floatData[lm + 2 * owner.stride]);	// far down
        		delS = a + b;
        		if (a != 0.0F && b != 0.0F) {	// interpolate from both
        			owner.floatData[lm-1] = DemosaicOIIIWorker.clampToFloat(((delS-a)*((owner.floatData[lm-owner.channels-1]+owner.floatData[lm+owner.channels-1])/2.0)+(delS-b)*((owner.floatData[lm-owner.stride-1]+owner.floatData[lm+owner.stride-1])/2.0))/delS, 1.0);
        		} else if (a == 0.0F && b != 0.0F) {   // horizontal average
        			owner.floatData[lm-1] = DemosaicOIIIWorker.clampToFloat((double)(owner.floatData[lm-owner.channels-1]+owner.floatData[lm+owner.channels-1])/2, 1.0);
        		} else if (a != 0.0F && b == 0.0F) {   // vertical average
        			owner.floatData[lm-1] = DemosaicOIIIWorker.clampToFloat((double)(owner.floatData[lm-owner.stride-1]+owner.floatData[lm+owner.stride-1])/2, 1.0);
        		} else { 
        			owner.floatData[lm-1] = DemosaicOIIIWorker.clampToFloat((double)(owner.floatData[lm-owner.channels-1]+owner.floatData[lm+owner.channels-1]+owner.floatData[lm-owner.stride-1]+owner.floatData[lm+owner.stride-1])/4, 1.0);
        		}
        	}
        	// Checked once per row pair, so a cancelled run leaves the earlier rows already
        	// written.
        	if (isCancelled()) return null;
        }
        // fill the remaining sites from neighbour pairs, corrected by channel 0 and clamped to the pair's range
		for (int v = startRow; v < endRow; v+=2) {
        	offset = owner.stride*v;
			for (int u = 2 * owner.channels; u < owner.stride - 2 * owner.channels; u += (2 * owner.channels)) {
				int u0 = u + offset;
        		int um = u0 + owner.firstOffset;
        		int ul = u0 + owner.secondOffset;
        		int ll = u0 + owner.thirdOffset;
        		int lm = u0 + owner.fourthOffset;
				double tB1 = owner.floatData[ll-owner.channels+1];
				double tB2 = owner.floatData[ll+owner.channels+1];
				double tP1 = owner.floatData[ll-owner.channels];
				double tP2 = owner.floatData[ll];
				double tP3 = owner.floatData[ll+owner.channels];
				// dX is the pair sum plus 0.00025; the same small term in the divisor below keeps
				// it nonzero when both side samples are zero.
				double dX = tB1 + tB2 + (0.00025);
				// Each pair value is shifted by the relative difference between the centre sample
				// at ll and the sample on its side, scaled by dX; max starts as the mean of the
				// two shifted values.
				double tB3 = tB1 + (tP2-tP1)/(tP1+tP3+(0.00025))*dX; 
				double tB4 = tB2 + (tP2-tP3)/(tP1+tP3+(0.00025))*dX; 
				double max = 0.5 * (tB3 + tB4); 
				double temp; 
				// After the swap tB1 is the larger and tB2 the smaller, and the estimate is
				// clamped into [tB2, tB1]. Example: tB1 = 0.2, tB2 = 0.4, tP1 = tP3 = 0.3 and tP2
				// = 0.5 give tB3 = 0.4, tB4 = 0.6 and max = 0.5, which is cut to 0.4.
				if (tB2 > tB1) { 
					temp = tB1; 
					tB1 = tB2; 
					tB2 = temp; 
				} 
				double d = (tB1 - tB2) ;
				if (max > (tB2 + 1.0 * d)) { 
					max = tB2 + 1.0 * d; 
				} else { 
					if (max < (tB2 + 0.0 * d)) 
						max = tB2 + 0.0 * d; 
				} 
				owner.floatData[ll+1] = DemosaicOIIIWorker.clampToFloat(max, 1.0);
        		// Same correction for ul, using its vertical pair one row above and below, written
        		// to ul + 1.
        		double bB1 = owner.floatData[ul-owner.stride+1];
        		double bB2 = owner.floatData[ul+owner.stride+1];
        		double bP1 = owner.floatData[ul-owner.stride];
        		double bP2 = owner.floatData[ul];
        		double bP3 = owner.floatData[ul+owner.stride];
        		dX = bB1 + bB2 + (0.00025); 
        		double bB3 = bB1 + (bP2-bP1)/(bP1+bP3+(0.00025))*dX; 
        		double bB4 = bB2 + (bP2-bP3)/(bP1+bP3+(0.00025))*dX; 
        		max = 0.5 * (bB3 + bB4); 
        		if (bB2 > bB1) { 
        			temp = bB1; 
        			bB1 = bB2; 
        			bB2 = temp; 
        		} 
        		d =(bB1 - bB2) ;
        		if (max > (bB2 + 1.0 * d)) { 
        			max = bB2 + 1.0 * d; 
        		} else { 
        			if (max < (bB2 + 0.0 * d)) 
        				max = bB2 + 0.0 * d; 
        		} 
        		owner.floatData[ul+1] = DemosaicOIIIWorker.clampToFloat(max, 1.0); 
        		// Two diagonal estimates for um + 2, one from the upper-left and lower-right
        		// pixels and one from the lower-left and upper-right. Each is clamped to its own
        		// pair's range, and their mean is stored.
        		double mB1 = owner.floatData[um-owner.channels-owner.stride+2];
        		double mB2 = owner.floatData[um+owner.channels+owner.stride+2];
        		double mP1 = owner.floatData[um-owner.channels-owner.stride+1];
        		double mP2 = owner.floatData[um+1];
        		double mP3 = owner.floatData[um+owner.channels+owner.stride+1];
        		dX = mB1 + mB2 + (0.00025); 
        		double mB3 = mB1 + (mP2-mP1)/(mP1+mP3+(0.00025))*dX; 
        		double mB4 = mB2 + (mP2-mP3)/(mP1+mP3+(0.00025))*dX; 
        		double mmax = 0.5 * (mB3 + mB4); 
        		if (mB2 > mB1) { 
        			temp = mB1; 
        			mB1 = mB2; 
        			mB2 = temp; 
        		} 
        		d = (mB1 - mB2); 
        		if (mmax > (mB2 + 1.0 * d)) { 
        			mmax = mB2 + 1.0 * d; 
        		} else { 
        			if (mmax < (mB2 + 0.0 * d)) 
        				mmax = mB2 + 0.0 * d; 
        		}
        		double dB1 = owner.floatData[um-owner.channels+owner.stride+2];
        		double dB2 = owner.floatData[um+owner.channels-owner.stride+2];
        		double dP1 = owner.floatData[um-owner.channels+owner.stride+1];
        		double dP2 = owner.floatData[um+1];
        		double dP3 = owner.floatData[um+owner.channels-owner.stride+1];
        		dX = dB1 + dB2 + (0.00025); 
        		double dB3 = dB1 + (dP2-dP1)/(dP1+dP3+(0.00025))*dX; 
        		double dB4 = dB2 + (dP2-dP3)/(dP1+dP3+(0.00025))*dX; 
        		double dmax = 0.5 * (dB3 + dB4); 
        		if (dB2 > dB1) { 
        			temp = dB1; 
        			dB1 = dB2; 
        			dB2 = temp; 
        		} 
        		d = (dB1 - dB2); 
        		if (dmax > (dB2 + 1.0 * d)) { 
        			dmax = dB2 + 1.0 * d; 
        		} else { 
        			if (dmax < (dB2 + 0.0 * d)) 
        				dmax = dB2 + 0.0 * d; 
        		}
        		owner.floatData[um+2] = DemosaicOIIIWorker.clampToFloat(0.5 * (mmax + dmax), 1.0);
			}
        	if (isCancelled()) return null;
    	}
		if (isCancelled()) return null;
        setProgress(100);
		return null;
    }
	
    /**
     * get() rethrows a failure from demosaic as ExecutionException, which is shown through
     * WorkerErrorDialog with a fixed label; interruption and cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) { }
        catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("FloatOIIIDemosaicWorker"));
        } catch  (CancellationException e) { }	
    }
    
    @Override
	protected Object doInBackground() {
		// Runs the whole band on the worker thread; the result is always null.
		return demosaic();
	}

}
