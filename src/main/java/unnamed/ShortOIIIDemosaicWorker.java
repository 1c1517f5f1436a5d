/*
 * Fills in missing samples of the 16-bit buffer image.shortData in place, for one band of rows, on
 * a SwingWorker background thread. doInBackground calls demosaic, which makes two sweeps over
 * every second row and every second pixel. Pass 1 writes NS+1 and NW-1 from gradient-weighted
 * averages, and pass 2 then writes SE+1, EW+1 and NS+2, reading NS+1 from pass 1, so pass 1 must
 * finish the whole band first. done reports any exception thrown during the work in a dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ShortOIIIDemosaicWorker extends SwingWorker {

	/**
	 * Clamped rows: the band covers startRow up to but not including endRow.
	 */
	private int startRow;
	private int endRow;
	/**
	 * Source object whose shortData, stride, channels, height and the four offsets drive both
	 * passes; its buffer is changed in place.
	 */
	final DemosaicOIIIWorker image;
	
	/**
	 * Clamping keeps two rows free at the top and bottom for the ±2*stride reads, so height 100
	 * with rows 0..100 gives 2..98.
	 */
	ShortOIIIDemosaicWorker(DemosaicOIIIWorker source, int firstRow, int lastRow) {
		image = source;
		startRow = firstRow;
		if (startRow < 2) startRow = 2;
		endRow = lastRow;
		if (endRow > source.height-2) endRow = source.height-2;
	}
	
	/**
	 * Every sample is masked with 0xffff, so it is read as unsigned 0..65535. The method checks
	 * for cancellation after each row and returns early, leaving the rows done so far already
	 * written.
	 */
	protected Void demosaic() {
		if (isCancelled()) return null;
		// Progress only ever moves from 1 to 100, with no steps between.
		setProgress(1);
		/*
		 * pass 1: fill the sample next to NS and the one before NW,
		 * weighting the two directional averages by the opposite gradient
		 */
		for (int row=startRow; row<endRow; row+=2) {
			final int rowStart = row * image.stride;
			// Steps two pixels at a time and leaves two channels-wide steps free at each end for
			// the ±2*channels reads.
			for (int col=2*image.channels; col<image.stride-2*image.channels; col+=2*image.channels) {
				final int i = col + rowStart;
				final int NS = i + image.firstOffset;
				final int EW = i + image.secondOffset;
				final int SE = i + image.thirdOffset;
				final int NW = i + image.fourthOffset;
				// HL adds the difference of the +1 samples on either side of NS along the row to
				// the second difference of NS along the row. HR does the same along the column.
				double HL = Math.abs((image.shortData[NS-image.channels+1] & 0xffff)-(image.shortData[NS+image.channels+1] & 0xffff))+
				Math.abs(2* (image.shortData[NS] & 0xffff)-(image.shortData[NS-2*image.channels] & 0xffff)-(image.shortData[NS+2*image.channels] & 0xffff));
				double HR = Math.abs((image.shortData[NS-image.stride+1] & 0xffff)-(image.shortData[NS+image.stride+1] & 0xffff))+
				Math.abs(2* (image.shortData[NS] & 0xffff)-(image.shortData[NS-2*image.stride] & 0xffff)-(image.shortData[NS+2*image.stride] & 0xffff));
				double H = HL+HR;
				// Each direction's average is weighted by the other direction's gradient, so the
				// smoother direction counts more. With HL=10, HR=30, row mean 100 and column mean
				// 200, the result is (30*100+10*200)/40 = 125.
				if (HL != 0. && HR != 0.) {
					image.shortData[NS+1] = DemosaicOIIIWorker.clampToShort(((H-HL)*(((image.shortData[NS-image.channels+1] & 0xffff)+(image.shortData[NS+image.channels+1] & 0xffff))/2.)+(H-HR)*(((image.shortData[NS-image.stride+1] & 0xffff)+(image.shortData[NS+image.stride+1] & 0xffff))/2.))/H);
				} else if (HL == 0. && HR != 0.) {
					/*
					 * no gradient along the row: use the average along the row
					 */
					image.shortData[NS+1] = DemosaicOIIIWorker.clampToShort(((image.shortData[NS-image.channels+1] & 0xffff) + (image.shortData[NS+image.channels+1] & 0xffff))/2.);
				} else if (HL != 0. && HR == 0.) {
					/*
					 * no gradient along the column: use the average along the column
					 */
					image.shortData[NS+1] = DemosaicOIIIWorker.clampToShort(((image.shortData[NS-image.stride+1] & 0xffff) + (image.shortData[NS+image.stride+1] & 0xffff))/2.);
				} else {
					/*
					 * HL == 0. && HR == 0. use neighbors
					 */
					image.shortData[NS+1] = DemosaicOIIIWorker.clampToShort(((image.shortData[NS-image.channels+1] & 0xffff)+(image.shortData[NS+image.channels+1] & 0xffff)+(image.shortData[NS-image.stride+1] & 0xffff)+(image.shortData[NS+image.stride+1] & 0xffff))/4.);
				}
				// The same estimate as for NS, now for the sample before NW, using -1 neighbours.
				HL = Math.abs((image.shortData[NW-image.channels-1] & 0xffff)-(image.shortData[NW+image.channels-1] & 0xffff))+
				Math.abs(2* (image.shortData[NW] &0xffff)-(image.shortData[NW-2*image.channels] & 0xffff)-(image.shortData[NW+2*image.channels] & 0xffff));
				HR = Math.abs((image.shortData[NW-image.stride-1] & 0xffff)-(image.shortData[NW+image.stride-1] & 0xffff))+
				Math.abs(2* (image.shortData[NW] &0xffff)-(image.shortData[NW-2*image.stride] & 0xffff)-(image.shortData[NW+2*image.stride] & 0xffff));
				H = HL+HR;
				if (HL != 0. && HR != 0.) {
					image.shortData[NW-1] = DemosaicOIIIWorker.clampToShort(((H-HL)*(((image.shortData[NW-image.channels-1] & 0xffff)+(image.shortData[NW+image.channels-1] & 0xffff))/2.)+(H-HR)*(((image.shortData[NW-image.stride-1] & 0xffff)+(image.shortData[NW+image.stride-1] & 0xffff))/2.))/H);
				} else if (HL == 0. && HR != 0.) {
					image.shortData[NW-1] = DemosaicOIIIWorker.clampToShort(((image.shortData[NW-image.channels-1] & 0xffff) + (image.shortData[NW+image.channels-1] & 0xffff))/2.);
				} else if (HL != 0. && HR == 0.) {
					image.shortData[NW-1] = DemosaicOIIIWorker.clampToShort(((image.shortData[NW-image.stride-1] & 0xffff) + (image.shortData[NW+image.stride-1] & 0xffff))/2.);
				} else {
					/*
					 * HL == 0. && HR == 0. use neighbors
					 */
					image.shortData[NW-1] = DemosaicOIIIWorker.clampToShort(((image.shortData[NW-image.channels-1] & 0xffff)+(image.shortData[NW+image.channels-1] & 0xffff)+(image.shortData[NW-image.stride-1] & 0xffff)+(image.shortData[NW+image.stride-1] & 0xffff))/4.);
				}
			}
			if (isCancelled()) return null;
		}
		/*
		 * pass 2: fill the remaining samples from the values of pass 1,
		 * correcting each neighbour by the local ratio of differences
		 */
		for (int row=startRow; row<endRow; row+=2) {
			final int rowStart = row * image.stride;
			for (int col=2*image.channels; col<image.stride-2*image.channels; col+=2*image.channels) {
				final int i = col + rowStart;
				final int NS = i + image.firstOffset;
				final int EW = i + image.secondOffset;
				final int SE = i + image.thirdOffset;
				final int NW = i + image.fourthOffset;
				/*
				 * SE pixel, neighbours along the row
				 */
				double N=image.shortData[SE-image.channels+1] & 0xffff;
				double S=image.shortData[SE+image.channels+1] & 0xffff;
				double M=image.shortData[SE-image.channels] & 0xffff;
				double C=image.shortData[SE] & 0xffff;
				double O=image.shortData[SE+image.channels] & 0xffff;
				// V1 and V2 correct N and S by the difference of C from M and O, scaled by
				// (N+S+16)/(M+O+16), and the 16 keeps the divisor above zero. With N=100, S=120,
				// M=50, C=60 and O=70, V1≈117.35, V2≈102.65 and AVG=110.
				double V1 = N+1.*(C-M)/(M+O+16.)*(N+S+16.);
				double V2 = S+1.*(C-O)/(M+O+16.)*(N+S+16.);
				double MX = N;
				double MN = S;
				if (S > N) {
					MX = S;
					MN = N;
				}
				double VG = MX-MN;
				/*
				 * guard band between interpolations
				 */
				double alpha=0.;
				double beta=1.;
				double AVG = (V1+V2)*.5;
				if (AVG > MN+beta*VG) {
					AVG = MN+beta*VG;
				} else if (AVG < MN+alpha*VG) {
					AVG = MN+alpha*VG; 
				}
				image.shortData[SE+1] = DemosaicOIIIWorker.clampToShort(AVG);
				/*
				 * EW pixel, neighbours along the column
				 */
				N=image.shortData[EW-image.stride+1] & 0xffff;
				S=image.shortData[EW+image.stride+1] & 0xffff;
				M=image.shortData[EW-image.stride] & 0xffff;
				C=image.shortData[EW] & 0xffff;
				O=image.shortData[EW+image.stride] & 0xffff;
				V1 = N+1.*(C-M)/(M+O+16.)*(N+S+16.);
				V2 = S+1.*(C-O)/(M+O+16.)*(N+S+16.);
				MX = N;
				MN = S;
				if (S > N) {
					MX = S;
					MN = N;
				}
				VG = MX-MN;
				AVG = (V1+V2)*.5;
				if (AVG > MN+beta*VG) {
					AVG = MN+beta*VG;
				} else if (AVG < MN+alpha*VG) {
					AVG = MN+alpha*VG; 
				}
				image.shortData[EW+1] = DemosaicOIIIWorker.clampToShort(AVG);
				/*
				 * NS pixel, average of both diagonals
				 */
				N=image.shortData[NS-image.channels-image.stride+2] & 0xffff;
				S=image.shortData[NS+image.channels+image.stride+2] & 0xffff;
				M=image.shortData[NS-image.channels-image.stride+1] & 0xffff;
				C=image.shortData[NS+1] & 0xffff;
				O=image.shortData[NS+image.channels+image.stride+1] & 0xffff;
				V1 = N+1.*(C-M)/(M+O+16.)*(N+S+16.);
				V2 = S+1.*(C-O)/(M+O+16.)*(N+S+16.);
				MX = N;
				MN = S;
				if (S > N) {
					MX = S;
					MN = N;
				}
				VG = MX-MN;
				/*
				 * guard band between interpolations
				 */
				AVG = (V1+V2)*.5;
				if (AVG > MN+beta*VG) {
					AVG = MN+beta*VG;
				} else if (AVG < MN+alpha*VG) {
					AVG = MN+alpha*VG; 
				}
				// The second estimate runs along the other diagonal and gets its own clamp.
				N=image.shortData[NS-image.channels+image.stride+2] & 0xffff;
				S=image.shortData[NS+image.channels-image.stride+2] & 0xffff;
				M=image.shortData[NS-image.channels+image.stride+1] & 0xffff;
				C=image.shortData[NS+1] & 0xffff;
				O=image.shortData[NS+image.channels-image.stride+1] & 0xffff;
				V1 = N+1.*(C-M)/(M+O+16.)*(N+S+16.);
				V2 = S+1.*(C-O)/(M+O+16.)*(N+S+16.);
				MX = N;
				MN = S;
				if (S > N) {
					MX = S;
					MN = N;
				}
				VG = MX-MN;
				/*
				 * guard band between interpolations
				 */
				double AVGD = (V1+V2)*.5;
				if (AVGD > MN+beta*VG) {
					AVGD = MN+beta*VG;
				} else if (AVGD < MN+alpha*VG) {
					AVGD = MN+alpha*VG; 
				}
				// The two clamped diagonal estimates are averaged.
				image.shortData[NS+2] = DemosaicOIIIWorker.clampToShort(.5*(AVG+AVGD));
			}
			if (isCancelled()) return null;
		}
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
			return;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ShortOIIIDemosaicWorker"));
			return;
		} catch (CancellationException e) {
			return;
		}
	}
	
	@Override
	protected Object doInBackground() {
		return demosaic();
	}
	
}
