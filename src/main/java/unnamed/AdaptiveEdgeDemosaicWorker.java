package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs the adaptive interpolation over one band of rows of the shared image. It reads and writes
 * image.shortData in place, one 2x2 cell per step.
 */
class AdaptiveEdgeDemosaicWorker extends SwingWorker<Void,Void> {
	private int startRow;
	private int endRow;
	
	final AdaptiveEdgeDemosaic image;
	
	/**
	 * Rows are clamped to [2, height-2) because every estimate reads up to two rows above and
	 * below a cell. A band starting at row 0 is therefore treated as starting at row 2.
	 */
	AdaptiveEdgeDemosaicWorker(AdaptiveEdgeDemosaic image, int startRow, int endRow) {
		super();
		this.image = image;
		this.startRow = startRow;
		if (this.startRow<2) {
			this.startRow = 2;
		}
		this.endRow = endRow;
		if (this.endRow>(image.height-2)) {
			this.endRow = image.height-2;
		}
	}
	
	/**
	 * Runs in two passes. The second pass reads the samples the first pass wrote at redI+1 and
	 * blueI-1, so the first pass must finish over the whole band before the second starts. Returns
	 * null whether it completes or is cancelled.
	 */
	protected Void interpolate() {
		
		if (isCancelled()) {
			return null;
		}
		// Progress is set to 1 at the start and 100 at the end, with nothing in between. A
		// listener only ever sees these two values.
		setProgress(1);

//	first we interpolate the green pixels holding fixed the red and blue pixels, also on the
//	cell row on each side of the band, so that the second pass reads only greens written here
		for(int row=Math.max(2,this.startRow-2);row<Math.min(image.height-2,this.endRow+2);row+=2) {
			// Rows step by 2 because each iteration covers a 2x2 cell. This keeps startRow's
			// parity for the whole band.
			int row_width = image.rowStride*row;

			// Columns start at 2*pixelStride and stop 2*pixelStride short of the row end. This
			// leaves room for the ±2*pixelStride reads below.
			for(int column=(2*image.pixelStride);column<(image.rowStride-(2*image.pixelStride));column+=(2*image.pixelStride)) {
				int index = column+row_width;
				int redI = index + image.offset0;
				int greenRightI = index + image.offset1;
				int greenDownI = index + image.offset2;
				int blueI = index + image.offset3;
//	we first interpolate the value beside the red pixel, following the flatter direction
				double d1h = Math.abs((image.shortData[(redI-image.pixelStride)+1]&0xffff)-(image.shortData[(redI+image.pixelStride)+1]&0xffff)) 	+ 
						Math.abs(2*(image.shortData[redI]&0xffff)-(image.shortData[redI-(2*image.pixelStride)]&0xffff)-(image.shortData[redI+(2*image.pixelStride)]&0xffff));
				// Vertical activity is the difference of the neighbours above and below plus the
				// second difference of the centre sample. It mirrors d1h.
				double d1v = Math.abs((image.shortData[(redI-image.rowStride)+1]&0xffff)-(image.shortData[(redI+image.rowStride)+1]&0xffff)) 		+ 
						Math.abs(2*(image.shortData[redI]&0xffff)-(image.shortData[redI-(2*image.rowStride)]&0xffff)-(image.shortData[redI+(2*image.rowStride)]&0xffff));
				// If the horizontal change is larger, interpolate vertically, along the flatter
				// direction. The weights -0.25+0.5+0.5+0.5-0.25 sum to 1, so a flat area of 1000
				// stays 1000.
				if (d1h>d1v) {
					image.shortData[redI+1] = AdaptiveEdgeDemosaic.clampToShort(-0.25*
							(image.shortData[redI-(2*image.rowStride)]&0xffff) 		+
							0.5*(image.shortData[(redI-image.rowStride)+1]&0xffff)+
							0.5*(image.shortData[redI]&0xffff) 										+
							0.5*(image.shortData[(redI+image.rowStride)+1]&0xffff) -
							0.25*(image.shortData[redI+(2*image.rowStride)]&0xffff)
							);					
				} else if (d1v>d1h) {
					image.shortData[redI+1] = AdaptiveEdgeDemosaic.clampToShort(-0.25*
							(image.shortData[redI-(2*image.pixelStride)]&0xffff) 		+
							0.5*(image.shortData[(redI-image.pixelStride)+1]&0xffff)+
							0.5*(image.shortData[redI]&0xffff) 										+
							0.5*(image.shortData[(redI+image.pixelStride)+1]&0xffff) -
							0.25*(image.shortData[redI+(2*image.pixelStride)]&0xffff)
							);
				} else {
					// On a tie, both directions are blended. The weights 0.5 + 4*0.25 - 4*0.125
					// sum to 1.
					image.shortData[redI+1] = AdaptiveEdgeDemosaic.clampToShort(0.5*(image.shortData[redI]&0xffff) + 
							0.25*((image.shortData[(redI-image.rowStride)+1]&0xffff)+	
									(image.shortData[(redI+image.rowStride)+1]&0xffff)+	
									(image.shortData[(redI-image.pixelStride)+1]&0xffff)+
									(image.shortData[(redI+image.pixelStride)+1]&0xffff) 	) -
							0.125*((image.shortData[redI-(2*image.rowStride)]&0xffff)	+
									(image.shortData[redI+(2*image.rowStride)]&0xffff)	+
									(image.shortData[redI-(2*image.pixelStride)]&0xffff)+
									(image.shortData[redI+(2*image.pixelStride)]&0xffff))
							);
				}
//	then we interpolate the value beside the blue pixel in the same way
				d1h = Math.abs((image.shortData[(blueI-image.pixelStride)-1]&0xffff)-(image.shortData[(blueI+image.pixelStride)-1]&0xffff)) 		+ 
						Math.abs(2*(image.shortData[blueI]&0xffff)-(image.shortData[blueI-(2*image.pixelStride)]&0xffff)-(image.shortData[blueI+(2*image.pixelStride)]&0xffff));
				// Same as for red, but the target sits one element before blueI instead of after.
				d1v = Math.abs((image.shortData[(blueI-image.rowStride)-1]&0xffff)-(image.shortData[(blueI+image.rowStride)-1]&0xffff)) 	+ 
						Math.abs(2*(image.shortData[blueI]&0xffff)-(image.shortData[blueI-(2*image.rowStride)]&0xffff)-(image.shortData[blueI+(2*image.rowStride)]&0xffff));
				if (d1h>d1v) {
					image.shortData[blueI-1] = AdaptiveEdgeDemosaic.clampToShort(-0.25*
							(image.shortData[blueI-(2*image.rowStride)]&0xffff) 		+
							0.5*(image.shortData[(blueI-image.rowStride)-1]&0xffff)+
							0.5*(image.shortData[blueI]&0xffff) 										+
							0.5*(image.shortData[(blueI+image.rowStride)-1]&0xffff) -
							0.25*(image.shortData[blueI+(2*image.rowStride)]&0xffff)
							);					
				} else if (d1v>d1h) {
					image.shortData[blueI-1] = AdaptiveEdgeDemosaic.clampToShort(-0.25*
							(image.shortData[blueI-(2*image.pixelStride)]&0xffff) 		+
							0.5*(image.shortData[(blueI-image.pixelStride)-1]&0xffff)+
							0.5*(image.shortData[blueI]&0xffff) 										+
							0.5*(image.shortData[(blueI+image.pixelStride)-1]&0xffff) -
							0.25*(image.shortData[blueI+(2*image.pixelStride)]&0xffff)
							);
				} else {
					image.shortData[blueI-1] = AdaptiveEdgeDemosaic.clampToShort(0.5*(image.shortData[blueI]&0xffff) + 
							0.25*((image.shortData[(blueI-image.rowStride)-1]&0xffff)+	
									(image.shortData[(blueI+image.rowStride)-1]&0xffff)+	
									(image.shortData[(blueI-image.pixelStride)-1]&0xffff)+
									(image.shortData[(blueI+image.pixelStride)-1]&0xffff) 	) -
							0.125*((image.shortData[blueI-(2*image.rowStride)]&0xffff)	+
									(image.shortData[blueI+(2*image.rowStride)]&0xffff)	+
									(image.shortData[blueI-(2*image.pixelStride)]&0xffff)+
									(image.shortData[blueI+(2*image.pixelStride)]&0xffff))
							);
				}
			}
			// Cancellation is checked once per row, so a cancel takes effect after the current row
			// finishes.
			if (isCancelled()) {
				return null;
			}
		}
		
//		we now interpolate the red/blue pixels using the green pixels as a guide
		for(int row=this.startRow;row<this.endRow;row+=2) {
			int row_width = image.rowStride*row;

			for(int column=(2*image.pixelStride);column<(image.rowStride-(2*image.pixelStride));column+=(2*image.pixelStride)) {
				int index = column+row_width;
				int redI = index + image.offset0;
				int greenRightI = index + image.offset1;
				int greenDownI = index + image.offset2;
				int blueI = index + image.offset3;
//	first the value before greenRightI, along the row
				double nnw  = (image.shortData[(greenRightI-image.pixelStride)-1]&0xffff);
				double nw   = (image.shortData[(greenRightI+image.pixelStride)-1]&0xffff);
				double n    = (image.shortData[(greenRightI-image.pixelStride)]&0xffff);   
				double center    = (image.shortData[greenRightI]&0xffff);						   
				double s    = (image.shortData[(greenRightI+image.pixelStride)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				double w = nnw+nw+16;
				double e = n+s+16;
				// estimate from each side, corrected by the local gradient
				double nnwh   = nnw + ((center-n)/e)*w;
				double nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				double min = nw;	
				double max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				double height = max-min;
				// With corner1 = 1 and corner2 = 0, the limits are exactly the larger and smaller
				// neighbour. The result never overshoots either one.
				double corner1 = 1.0;
				double corner2 = 0.0;
				double c = (nwh+nnwh)*0.5;
				if (c>(min+(corner1*height))) {
					c = min+(corner1*height);
				} else if (c<(min+(corner2*height))) {
					c = min+(corner2*height);
				}
				
				image.shortData[(greenRightI-1)] = AdaptiveEdgeDemosaic.clampToShort(c);
				//	then the value before greenDownI, along the column
				nnw  = (image.shortData[(greenDownI-image.rowStride)-1]&0xffff);
				nw   = (image.shortData[(greenDownI+image.rowStride)-1]&0xffff);
				n    = (image.shortData[(greenDownI-image.rowStride)]&0xffff);   
				center    = (image.shortData[greenDownI]&0xffff);						   
				s    = (image.shortData[(greenDownI+image.rowStride)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				c = (nwh+nnwh)*0.5;
				if (c>(min+(corner1*height))) {
					c = min+(corner1*height);
				} else if (c<(min+(corner2*height))) {
					c = min+(corner2*height);
				}
				image.shortData[(greenDownI-1)] = AdaptiveEdgeDemosaic.clampToShort(c);
				//	then we turn to the first diagonal through blueI-2
				nnw  = (image.shortData[(blueI-image.pixelStride-image.rowStride-2)]&0xffff);
				nw   = (image.shortData[(blueI+image.pixelStride+image.rowStride-2)]&0xffff);
				n    = (image.shortData[(blueI-image.pixelStride-image.rowStride-1)]&0xffff);   
				center    = (image.shortData[(blueI-1)]&0xffff);						   
				s    = (image.shortData[(blueI+image.pixelStride+image.rowStride-1)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				c = (nwh+nnwh)*0.5;
				if (c>(min+(corner1*height))) {
					c = min+(corner1*height);
				} else if (c<(min+(corner2*height))) {
					c = min+(corner2*height);
				}
				//	and we turn to the other diagonal through blueI-2
				nnw  = (image.shortData[(blueI+image.pixelStride-image.rowStride-2)]&0xffff);
				nw   = (image.shortData[(blueI-image.pixelStride+image.rowStride-2)]&0xffff);
				n    = (image.shortData[(blueI+image.pixelStride-image.rowStride-1)]&0xffff);   
				center    = (image.shortData[(blueI-1)]&0xffff);						   
				s    = (image.shortData[(blueI-image.pixelStride+image.rowStride-1)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				double cc = (nwh+nnwh)*0.5;
				if (cc>(min+(corner1*height))) {
					cc = min+(corner1*height);
				} else if (cc<(min+(corner2*height))) {
					cc = min+(corner2*height);
				}
				//	average the two diagonals
				image.shortData[(blueI-2)] = AdaptiveEdgeDemosaic.clampToShort(0.5*(c+cc));
				//	now the value after greenDownI, along the row
				nnw  = (image.shortData[(greenDownI-image.pixelStride+1)]&0xffff);
				nw   = (image.shortData[(greenDownI+image.pixelStride+1)]&0xffff);
				n    = (image.shortData[(greenDownI-image.pixelStride)]&0xffff);   
				center    = (image.shortData[greenDownI]&0xffff);						   
				s    = (image.shortData[(greenDownI+image.pixelStride)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				c = (nwh+nnwh)*0.5;
				if (c>(min+(corner1*height))) {
					c = min+(corner1*height);
				} else if (c<(min+(corner2*height))) {
					c = min+(corner2*height);
				}
				image.shortData[(greenDownI+1)] = AdaptiveEdgeDemosaic.clampToShort(c);
				//	then the value after greenRightI, along the column
				nnw  = (image.shortData[(greenRightI-image.rowStride+1)]&0xffff);
				nw   = (image.shortData[(greenRightI+image.rowStride+1)]&0xffff);
				n    = (image.shortData[(greenRightI-image.rowStride)]&0xffff);   
				center    = (image.shortData[greenRightI]&0xffff);						   
				s    = (image.shortData[(greenRightI+image.rowStride)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				c = (nwh+nnwh)*0.5;
				if (c>(min+(corner1*height))) {
					c = min+(corner1*height);
				} else if (c<(min+(corner2*height))) {
					c = min+(corner2*height);
				}
				image.shortData[(greenRightI+1)] = AdaptiveEdgeDemosaic.clampToShort(c);
				//	finally the first diagonal through redI+2
				nnw  = (image.shortData[(redI-image.pixelStride-image.rowStride+2)]&0xffff);
				nw   = (image.shortData[(redI+image.pixelStride+image.rowStride+2)]&0xffff);
				n    = (image.shortData[(redI-image.pixelStride-image.rowStride+1)]&0xffff);   
				center    = (image.shortData[(redI+1)]&0xffff);						   
				s    = (image.shortData[(redI+image.pixelStride+image.rowStride+1)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				c = (nwh+nnwh)*0.5;
				if (c>(min+(corner1*height))) {
					c = min+(corner1*height);
				} else if (c<(min+(corner2*height))) {
					c = min+(corner2*height);
				}
				//	and the other diagonal through redI+2
				nnw  = (image.shortData[(redI-image.pixelStride+image.rowStride+2)]&0xffff);
				nw   = (image.shortData[(redI+image.pixelStride-image.rowStride+2)]&0xffff);
				n    = (image.shortData[(redI-image.pixelStride+image.rowStride+1)]&0xffff);   
				center    = (image.shortData[(redI+1)]&0xffff);						   
				s    = (image.shortData[(redI+image.pixelStride-image.rowStride+1)]&0xffff);
				//	weights, offset by 16 so the divisor is never zero
				w = nnw+nw+16;
				e = n+s+16;
				// estimate from each side, corrected by the local gradient
				nnwh   = nnw + ((center-n)/e)*w;
				nwh    = nw  + ((center-s)/e)*w;
				// determine max/min edges
				min = nw;	
				max = nnw;
				if (nw>nnw) {
					max = nw;
					min = nnw;
				}
				height = max-min;
				corner1 = 1.0;
				corner2 = 0.0;
				cc = (nwh+nnwh)*0.5;
				if (cc>(min+(corner1*height))) {
					cc = min+(corner1*height);
				} else if (cc<(min+(corner2*height))) {
					cc = min+(corner2*height);
				}
				//	average the two diagonals
				image.shortData[(redI+2)] = AdaptiveEdgeDemosaic.clampToShort(0.5*(c+cc));
			}			
			if (isCancelled()) {
				return null;
			}
		}

		// This final check prevents reporting 100 after a cancel that arrived during the last row.
		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;

	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("ShortAdaptiveEdgeDemosaicWorker"));
		} catch (CancellationException ignore) {
		}

	}

	@Override
	protected Void doInBackground() {
		return interpolate();

	}
	}
