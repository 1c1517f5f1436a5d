/*
 * Fills in missing samples of the owner's int image buffer in place. Each element is treated as an
 * unsigned 32-bit value, read through & 0xffffffffL into a long and worked on as a double.
 * demosaic runs two passes over its row band in steps of two rows and two pixels. The first fills
 * the element after um and the element before lm from gradient-weighted averages. The second fills
 * ll + 1, ul + 1 and um + 2 from neighbour pairs corrected by nearby samples, reading values the
 * first pass wrote. Results go back through clampToInt, cancellation is checked per row pair, and
 * done reports worker exceptions.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Gradient-weighted demosaic of unsigned integer image data, run on a band of rows.
 */
class IntegerDemosaicWorker2 extends SwingWorker {
	/**
	 * Half-open row band [startRow, endRow), forced inside [2, height - 2] by the constructor.
	 */
	private int startRow, endRow;
	/**
	 * Supplies intData, the geometry fields and the four cell offsets; results are written
	 * straight back into intData.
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
	IntegerDemosaicWorker2(DemosaicOIIIWorker _owner, int startY, int endY) {
		super();
		this.owner = _owner;
		this.startRow = startY;
		// Reads reach two rows above and below a site, hence the two-row margins at both ends of
		// the image.
		if (startRow < 2) startRow = 2;
		this.endRow = endY;
		if (endRow > owner.height - 2) endRow = owner.height - 2;
	}
	
	protected Void demosaic() {
		double a, b, delN, delS;
		
		if (isCancelled()) return null;
		int offset;
		// Progress 1 marks the start; 100 is set only when the band finishes without cancellation.
		setProgress(1);
		// fill channel 1 at the first and fourth sites of each cell, weighted by the local gradients
		for (int v = startRow; v < endRow; v+=2) {
        	offset = owner.stride*v;
        	// u advances one two-pixel cell at a time and keeps two pixels clear of each row end,
        	// because the horizontal gradient reads um ± 2 * channels.
        	for (int u = 2 * owner.channels; u < owner.stride - 2 * owner.channels; u += (2 * owner.channels)) {
        		int u0 = u + offset;
        		int um = u0 + owner.firstOffset;
        		int ul = u0 + owner.secondOffset;
        		int ll = u0 + owner.thirdOffset;
        		int lm = u0 + owner.fourthOffset;

        		// The mask turns each int into its unsigned value in a long, so 2L times the
        		// centre minus two samples cannot overflow; Math.abs works on that long before the
        		// result becomes a double.
        		a = (double) Math.abs((owner.intData[um - owner.channels + 1] & 0xffffffffL)			// left
        				- (owner.intData[um + owner.channels + 1] & 0xffffffffL))			// right
        				+ (double) Math.abs(2L * (owner.intData[um] & 0xffffffffL)	// middle
        				- (owner.intData[um - 2 * owner.channels] & 0xffffffffL)		// far left
        				- (owner.intData[um + 2 * owner.channels] & 0xffffffffL));	// far right
        		b = (double) Math.abs((owner.intData[um - owner.stride + 1] & 0xffffffffL) 		// upper
        				- (owner.intData[um + owner.stride + 1] & 0xffffffffL)) 	// lower
        				+ (double) Math.abs(2L * (owner.intData[um] & 0xffffffffL)	// middle
        				- (owner.intData[um - 2 * owner.stride] & 0xffffffffL)		// far up
        				- (owner.intData[um + 2 * owner.stride] & 0xffffffffL));	// far down
        		// With delN = a + b, the horizontal mean is weighted by b/delN and the vertical by
        		// a/delN, favouring the flatter direction. Example: a = 0 and b = 5 take the
        		// horizontal-only branch, while a = 2 and b = 2 weight both means by one half.
        		delN = a + b;
        		if (a != 0.0F && b != 0.0F) {	// interpolate from both
        			owner.intData[um+1] = DemosaicOIIIWorker.clampToInt(((delN-a)*(((owner.intData[um-owner.channels+1] & 0xffffffffL)+(owner.intData[um+owner.channels+1] & 0xffffffffL))/2.0)+(delN-b)*(((owner.intData[um-owner.stride+1] & 0xffffffffL)+(owner.intData[um+owner.stride+1] & 0xffffffffL))/2.0))/delN);
        		} else if (a == 0.0F && b != 0.0F) {   // horizontal average
        			owner.intData[um+1] = DemosaicOIIIWorker.clampToInt((double)((owner.intData[um-owner.channels+1] & 0xffffffffL)+(owner.intData[um+owner.channels+1] & 0xffffffffL))/2);
        		} else if (a != 0.0F && b == 0.0F) {   // vertical average
        			owner.intData[um+1] = DemosaicOIIIWorker.clampToInt((double)((owner.intData[um-owner.stride+1] & 0xffffffffL)+(owner.intData[um+owner.stride+1] & 0xffffffffL))/2);
        		} else { 
        			owner.intData[um+1] = DemosaicOIIIWorker.clampToInt((double)((owner.intData[um-owner.channels+1] & 0xffffffffL)+(owner.intData[um+owner.channels+1] & 0xffffffffL)+(owner.intData[um-owner.stride+1] & 0xffffffffL)+(owner.intData[um+owner.stride+1] & 0xffffffffL))/4);
        		}
        		// Mirror of the um estimate at lm, reading the element one before each neighbour
        		// and writing lm - 1.
        		a = (double) Math.abs((owner.intData[lm - owner.channels - 1] & 0xffffffffL)			// left
        				- (owner.intData[lm + owner.channels - 1] & 0xffffffffL))			// right
        				+ (double) Math.abs(2L * (owner.intData[lm] & 0xffffffffL)	// middle
        				- (owner.intData[lm - 2 * owner.channels] & 0xffffffffL)		// far left
        				- (owner.intData[lm + 2 * owner.channels] & 0xffffffffL));	// far right
        		b = (double) Math.abs((owner.intData[lm - owner.stride - 1] & 0xffffffffL) 		// upper
        				- (owner.intData[lm + owner.stride - 1] & 0xffffffffL))	// lower
        				+ (double) Math.abs(2L * (owner.intData[lm] & 0xffffffffL)	// middle
        				- (owner.intData[lm - 2 * owner.stride] & 0xffffffffL)		// far up
        				- (owner.intData[lm + 2 * owner.stride] & 0xffffffffL));	// far down
        		delS = a + b;
        		if (a != 0.0F && b != 0.0F) {	// interpolate from both
        			owner.intData[lm-1] = DemosaicOIIIWorker.clampToInt(((delS-a)*(((owner.intData[lm-owner.channels-1] & 0xffffffffL)+(owner.intData[lm+owner.channels-1] & 0xffffffffL))/2.0)+(delS-b)*(((owner.intData[lm-owner.stride-1] & 0xffffffffL)+(owner.intData[lm+owner.stride-1] & 0xffffffffL))/2.0))/delS);
        		} else if (a == 0.0F && b != 0.0F) {   // horizontal average
        			owner.intData[lm-1] = DemosaicOIIIWorker.clampToInt((double)((owner.intData[lm-owner.channels-1] & 0xffffffffL)+(owner.intData[lm+owner.channels-1] & 0xffffffffL))/2);
        		} else if (a != 0.0F && b == 0.0F) {   // vertical average
        			owner.intData[lm-1] = DemosaicOIIIWorker.clampToInt((double)((owner.intData[lm-owner.stride-1] & 0xffffffffL)+(owner.intData[lm+owner.stride-1] & 0xffffffffL))/2);
        		} else { 
        			owner.intData[lm-1] = DemosaicOIIIWorker.clampToInt((double)((owner.intData[lm-owner.channels-1] & 0xffffffffL)+(owner.intData[lm+owner.channels-1] & 0xffffffffL)+(owner.intData[lm-owner.stride-1] & 0xffffffffL)+(owner.intData[lm+owner.stride-1] & 0xffffffffL))/4);
        		}
        	}
        	// Cancellation here leaves the rows done so far already written in intData.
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
				double tB1 = owner.intData[ll-owner.channels+1] & 0xffffffffL;
				double tB2 = owner.intData[ll+owner.channels+1] & 0xffffffffL;
				double tP1 = owner.intData[ll-owner.channels] & 0xffffffffL;
				double tP2 = owner.intData[ll] & 0xffffffffL;
				double tP3 = owner.intData[ll+owner.channels] & 0xffffffffL;
				// SCALE is added both to the pair sum and to the divisor of the ratios below.
				double dX = tB1 + tB2 + (DemosaicOIIIWorker.SCALE);
				// tB3 and tB4 shift each side value by the centre's relative excess over that
				// side's sample, scaled by dX; their mean is the first estimate.
				double tB3 = tB1 + (tP2-tP1)/(tP1+tP3+(DemosaicOIIIWorker.SCALE))*dX; 
				double tB4 = tB2 + (tP2-tP3)/(tP1+tP3+(DemosaicOIIIWorker.SCALE))*dX; 
				double max = 0.5 * (tB3 + tB4); 
				double temp; 
				// Ordering the pair lets the estimate be clamped into [smaller, larger]. Example:
				// with a pair of 100 and 300, an estimate of 350 stores 300 and an estimate of 50
				// stores 100.
				if (tB2 > tB1) { 
					temp = tB1; 
					tB1 = tB2; 
					tB2 = temp; 
				} 
				double d = (tB1 - tB2);
				if (max > (tB2 + 1.0 * d)) { 
					max = tB2 + 1.0 * d; 
				} else { 
					if (max < (tB2 + 0.0 * d)) 
						max = tB2 + 0.0 * d; 
				} 
				owner.intData[ll+1] = DemosaicOIIIWorker.clampToInt(max);
				// Same steps for ul, using the samples one row above and below it, stored at ul +
				// 1.
				double bB1 = owner.intData[ul-owner.stride+1] & 0xffffffffL;
				double bB2 = owner.intData[ul+owner.stride+1] & 0xffffffffL;
				double bP1 = owner.intData[ul-owner.stride] & 0xffffffffL;
				double bP2 = owner.intData[ul] & 0xffffffffL;
				double bP3 = owner.intData[ul+owner.stride] & 0xffffffffL;
				dX = bB1 + bB2 + (DemosaicOIIIWorker.SCALE); 
				double bB3 = bB1 + (bP2-bP1)/(bP1+bP3+(DemosaicOIIIWorker.SCALE))*dX; 
				double bB4 = bB2 + (bP2-bP3)/(bP1+bP3+(DemosaicOIIIWorker.SCALE))*dX; 
				max = 0.5 * (bB3 + bB4); 
				if (bB2 > bB1) { 
					temp = bB1; 
					bB1 = bB2; 
					bB2 = temp; 
				} 
				d =(bB1 - bB2);
				if (max > (bB2 + 1.0 * d)) { 
					max = bB2 + 1.0 * d; 
				} else { 
					if (max < (bB2 + 0.0 * d)) 
						max = bB2 + 0.0 * d; 
				} 
				owner.intData[ul+1] = DemosaicOIIIWorker.clampToInt(max); 
				// First diagonal pair through um, the upper-left and lower-right pixels, corrected
				// by the +1 elements at those places with um + 1 as the centre.
				double mB1 = owner.intData[um-owner.channels-owner.stride+2] & 0xffffffffL;
				double mB2 = owner.intData[um+owner.channels+owner.stride+2] & 0xffffffffL;
				double mP1 = owner.intData[um-owner.channels-owner.stride+1] & 0xffffffffL;
				double mP2 = owner.intData[um+1] & 0xffffffffL;
				double mP3 = owner.intData[um+owner.channels+owner.stride+1] & 0xffffffffL;
				dX = mB1 + mB2 + (DemosaicOIIIWorker.SCALE); 
				double mB3 = mB1 + (mP2-mP1)/(mP1+mP3+(DemosaicOIIIWorker.SCALE))*dX; 
				double mB4 = mB2 + (mP2-mP3)/(mP1+mP3+(DemosaicOIIIWorker.SCALE))*dX; 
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
				// Second diagonal, lower-left and upper-right; um + 2 receives the mean of both
				// clamped estimates.
				double dB1 = owner.intData[um-owner.channels+owner.stride+2] & 0xffffffffL;
				double dB2 = owner.intData[um+owner.channels-owner.stride+2] & 0xffffffffL;
				double dP1 = owner.intData[um-owner.channels+owner.stride+1] & 0xffffffffL;
				double dP2 = owner.intData[um+1] & 0xffffffffL;
				double dP3 = owner.intData[um+owner.channels-owner.stride+1] & 0xffffffffL;
				dX = dB1 + dB2 + (DemosaicOIIIWorker.SCALE); 
				double dB3 = dB1 + (dP2-dP1)/(dP1+dP3+(DemosaicOIIIWorker.SCALE))*dX; 
				double dB4 = dB2 + (dP2-dP3)/(dP1+dP3+(DemosaicOIIIWorker.SCALE))*dX; 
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
				owner.intData[um+2] = DemosaicOIIIWorker.clampToInt(0.5 * (mmax + dmax));
			}
        	if (isCancelled()) return null;
    	}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	/**
	 * get() surfaces a failure from demosaic as ExecutionException, which is shown in an error
	 * dialog; interrupts and cancellations are dropped without notice.
	 */
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) { }
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("IntegerOIIIDemosaicWorker"));
		} catch  (CancellationException e) { }	
	}

	@Override
	protected Object doInBackground() {
		// Background entry point; returns demosaic's null.
		return demosaic();
	}

}
