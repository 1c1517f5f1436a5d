package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Background worker that demosaics rows [start, stop) of the shared float buffer in demosaicer, in
 * two passes over every second row; several workers may cover different row bands of the same
 * buffer.
 */
class AiryDemosaicWorker2 extends SwingWorker
{
	private int start;
	private int stop;
	final AdaptiveAiryDiscDemosaicTask demosaicer;
	
	AiryDemosaicWorker2(AdaptiveAiryDiscDemosaicTask demosaicer, int startRow, int stopRow)
	{
		super();
		this.demosaicer = demosaicer;
		this.start=startRow;
		// Rows below 2 are skipped because the gradients read up to two rows above the centre
		// sample (cRG - 2*rowStride).
		if (start < 2) start = 2;
		stop=stopRow;
		// Stop is capped at height-2 because the gradients read up to two rows below the centre
		// sample; for example, with height 100 the last row processed is at most 97.
		if (stop > demosaicer.height - 2) stop = demosaicer.height - 2;
	}
	
	/**
	 * Returns null when cancelled; progress goes to 1 at the start and to 100 only when both
	 * passes finish without cancellation.
	 */
	protected Void demosaicRows()
	{
		if (isCancelled()) return null;
		setProgress(1);
		
		// The row step of 2 follows the 2x2 cell layout: each iteration handles one cell whose
		// four sites sit at offset0..offset3 from centerRG. This first pass also covers the cell
		// row on each side of the band, so that the second pass reads only values this worker has
		// written, not values a neighbouring band's worker may not have written yet.
		for (int j=Math.max(2, start-2); j<Math.min(demosaicer.height-2, stop+2); j+=2)
		{
			//pointer to beginning of row
			int offset=demosaicer.rowStride*j;
			//offset of the current pixel within the row
			//skip left and right edges
			int offsetX=2*demosaicer.channelCount;
			// Two pixels are left unprocessed at each end of the row, since neighbour reads reach
			// up to 2*channelCount along the row plus a channel shift of up to 2.
			while (offsetX<demosaicer.rowStride-2*demosaicer.channelCount)
			{
				int centerRG=offsetX+offset;
				int centerGB=centerRG+demosaicer.offset1;
				int centerGR=centerRG+demosaicer.offset2;
				int centerBG=centerRG+demosaicer.offset3;
					
				// Only cRG gets offset0; centerGB, centerGR and centerBG already carry their own
				// offsets from centerRG.
				int cRG=centerRG+demosaicer.offset0;
				
				//3-point gradient along the row
				double d1=Math.abs(demosaicer.floatData[cRG-demosaicer.channelCount+1]-demosaicer.floatData[cRG+demosaicer.channelCount+1])
						+Math.abs(2*demosaicer.floatData[cRG]-demosaicer.floatData[cRG-2*demosaicer.channelCount]-demosaicer.floatData[cRG+2*demosaicer.channelCount]);
				
				//3-point gradient along the column
				double d2=Math.abs(demosaicer.floatData[cRG-demosaicer.rowStride+1]-demosaicer.floatData[cRG+demosaicer.rowStride+1])
						+Math.abs(2*demosaicer.floatData[cRG]-demosaicer.floatData[cRG-2*demosaicer.rowStride]-demosaicer.floatData[cRG+2*demosaicer.rowStride]);
				
				// The estimate weights each direction by (dsum - own gradient), so the direction
				// with the smaller gradient counts more. For example, d1=1 and d2=3 give weights 3
				// and 1.
				double dsum=d1+d2;
				
				// The zero checks pick a plain average when a gradient is zero, taking the average
				// along the direction whose gradient is 0. If both are zero, all four neighbours
				// are averaged, which also avoids dividing by dsum=0.
				if ((d1!=0)&&(d2!=0))
				{
					demosaicer.floatData[cRG+1]=demosaicer.clampToFloat((((dsum-d1)*((demosaicer.floatData[cRG-demosaicer.channelCount+1]+demosaicer.floatData[cRG+demosaicer.channelCount+1])/2.0)+
							(dsum-d2)*((demosaicer.floatData[cRG-demosaicer.rowStride+1]+demosaicer.floatData[cRG+demosaicer.rowStride+1])/2.0))/dsum), 1.0);
				}
				else if ((d1==0)&&(d2!=0))
				{
					demosaicer.floatData[cRG+1]=demosaicer.clampToFloat(((demosaicer.floatData[cRG-demosaicer.channelCount+1]+demosaicer.floatData[cRG+demosaicer.channelCount+1])/2.0), 1.0);
				}
				else if ((d1!=0)&&(d2==0))
				{
					demosaicer.floatData[cRG+1]=demosaicer.clampToFloat(((demosaicer.floatData[cRG-demosaicer.rowStride+1]+demosaicer.floatData[cRG+demosaicer.rowStride+1])/2.0), 1.0);
				}
				else //both zero
				{
					demosaicer.floatData[cRG+1]=demosaicer.clampToFloat((demosaicer.floatData[cRG-demosaicer.channelCount+1]+demosaicer.floatData[cRG+demosaicer.channelCount+1]
								+demosaicer.floatData[cRG-demosaicer.rowStride+1]+demosaicer.floatData[cRG+demosaicer.rowStride+1])/4.0, 1.0);
				}	

				// The same estimate is repeated at the BG site, reading channel -1 instead of +1.
				cRG=centerBG;
				
				//3-point gradient along the row
				d1=Math.abs(demosaicer.floatData[cRG-demosaicer.channelCount-1]-demosaicer.floatData[cRG+demosaicer.channelCount-1])
					+Math.abs(2*demosaicer.floatData[cRG]-demosaicer.floatData[cRG-2*demosaicer.channelCount]-demosaicer.floatData[cRG+2*demosaicer.channelCount]);
				
				//3-point gradient along the column
				d2=Math.abs(demosaicer.floatData[cRG-demosaicer.rowStride-1]-demosaicer.floatData[cRG+demosaicer.rowStride-1])
					+Math.abs(2*demosaicer.floatData[cRG]-demosaicer.floatData[cRG-2*demosaicer.rowStride]-demosaicer.floatData[cRG+2*demosaicer.rowStride]);
					
				dsum=d1+d2;
				
				if ((d1!=0)&&(d2!=0))
				{
					demosaicer.floatData[cRG-1]=demosaicer.clampToFloat((((dsum-d1)*((demosaicer.floatData[cRG-demosaicer.channelCount-1]+demosaicer.floatData[cRG+demosaicer.channelCount-1])/2.0)+
						(dsum-d2)*((demosaicer.floatData[+cRG-demosaicer.rowStride-1]+demosaicer.floatData[cRG+demosaicer.rowStride-1])/2.0))/dsum), 1.0);
				}
				else if ((d1==0)&&(d2!=0))
				{
					demosaicer.floatData[cRG-1]=demosaicer.clampToFloat(((demosaicer.floatData[cRG-demosaicer.channelCount-1]+demosaicer.floatData[cRG+demosaicer.channelCount-1])/2.0), 1.0);
				}
				else if ((d1!=0)&&(d2==0))
				{
					demosaicer.floatData[cRG-1]=demosaicer.clampToFloat(((demosaicer.floatData[cRG-demosaicer.rowStride-1]+demosaicer.floatData[cRG+demosaicer.rowStride-1])/2.0), 1.0);
				}
				else //both zero
				{
					demosaicer.floatData[cRG-1]=demosaicer.clampToFloat((demosaicer.floatData[cRG-demosaicer.channelCount-1]+demosaicer.floatData[cRG+demosaicer.channelCount-1]
								+demosaicer.floatData[cRG-demosaicer.rowStride-1]+demosaicer.floatData[cRG+demosaicer.rowStride-1])/4.0, 1.0);
				}	
				offsetX+=2*demosaicer.channelCount;
			}
			// Cancellation is checked once per row, so a cancel takes effect only after the
			// current row is complete.
			if (isCancelled()) return null;
		}
		//second pass: interpolate the remaining samples
		
		for (int j=start; j<stop; j+=2)
		{
			//pointer to beginning of row
			int offset=demosaicer.rowStride*j;
			//offset of the current pixel within the row
			//skip left and right edges
			int offsetX=2*demosaicer.channelCount;
			while (offsetX<demosaicer.rowStride-2*demosaicer.channelCount)
			{
				int centerRG=offsetX+offset;
				int centerGB=centerRG+demosaicer.offset1;
				int centerGR=centerRG+demosaicer.offset2;
				int centerBG=centerRG+demosaicer.offset3;
				int cRG=centerRG+demosaicer.offset0;
					
				//fill the sample left of centerGB from its horizontal neighbours
				double gr_h=demosaicer.floatData[centerGB-demosaicer.channelCount-1];
				double gb_h=demosaicer.floatData[centerGB+demosaicer.channelCount-1];
				double gr_v=demosaicer.floatData[centerGB-demosaicer.channelCount];
				double gb=demosaicer.floatData[centerGB];
				double gb_v=demosaicer.floatData[centerGB+demosaicer.channelCount];
				//compute weights
				double sv=gr_v+gb_v+0.00025;
				double sh=gr_h+gb_h+0.00025;
				
				// The neighbour value is corrected by the local difference at the centre, scaled
				// by the ratio of the two neighbour sums.
				double r_h=gr_h+1.0*(gb-gr_v)/sv*sh;
				double r_v=gb_h+1.0*(gb-gb_v)/sv*sh;
				
				//clamp the estimate to the range of the two neighbours
				double M=gr_h,m=gb_h;
				// M and m are the larger and smaller of the two neighbours; the later clamp keeps
				// R within [m, M], since the factors 1.0 and 0.0 give exactly M and m.
				if (gb_h>M) { M=gb_h; m=gr_h; }
				double D=M-m;
				
				double R=0.5*(r_h+r_v);
				if (R>(m+D*1.0)) R=m+D*1.0;
				else if (R<(m+D*0.0)) R=m+D*0.0;
				
				// clampToFloat runs after the neighbour clamp with a limit of 1.0.
				demosaicer.floatData[centerGB-1]=demosaicer.clampToFloat(R, 1.0);
			
				//fill the sample left of centerGR from its vertical neighbours
				double gb_p=demosaicer.floatData[centerGR-demosaicer.rowStride-1];
				double gr_p=demosaicer.floatData[centerGR+demosaicer.rowStride-1];
				gb_h=demosaicer.floatData[centerGR-demosaicer.rowStride];
				double gr=demosaicer.floatData[centerGR];
				gr_h=demosaicer.floatData[centerGR+demosaicer.rowStride];
			
				//compute weights
				sv=gb_h+gr_h+0.00025;
				sh=gb_p+gr_p+0.00025;
			
				double b_h=gb_p+1.0*(gr-gb_h)/sv*sh;
				double b_v=gr_p+1.0*(gr-gr_h)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gb_p; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gb_p; }
				D=M-m;
				
				double B=0.5*(b_h+b_v);
				if (B>(m+D*1.0)) B=m+D*1.0;
				else if (B<(m+D*0.0)) B=m+D*0.0;
	
				demosaicer.floatData[centerGR-1]=demosaicer.clampToFloat(B, 1.0);
			
				//fill the sample two left of centerBG from both diagonals
				gb_p=demosaicer.floatData[centerBG-demosaicer.channelCount-demosaicer.rowStride-2];
				gr_p=demosaicer.floatData[centerBG+demosaicer.channelCount+demosaicer.rowStride-2];
				gb_h=demosaicer.floatData[centerBG-demosaicer.channelCount-demosaicer.rowStride-1];
				gr=demosaicer.floatData[centerBG-1];
				gr_h=demosaicer.floatData[centerBG+demosaicer.channelCount+demosaicer.rowStride-1];
				//compute weights
				sv=gb_h+gr_h+0.00025;
				sh=gb_p+gr_p+0.00025;
			
				r_h=gb_p+1.0*(gr-gb_h)/sv*sh;
				r_v=gr_p+1.0*(gr-gr_h)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gb_p; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gb_p; }
				D=M-m;
			
				R=0.5*(r_h+r_v);
				if (R>(m+D*1.0)) R=m+D*1.0;
				else if (R<(m+D*0.0)) R=m+D*0.0;
				
				gb_p=demosaicer.floatData[centerBG-demosaicer.channelCount+demosaicer.rowStride-2];
				gr_p=demosaicer.floatData[centerBG+demosaicer.channelCount-demosaicer.rowStride-2];
				gb_h=demosaicer.floatData[centerBG-demosaicer.channelCount+demosaicer.rowStride-1];
				gr=demosaicer.floatData[centerBG-1];
				gr_h=demosaicer.floatData[centerBG+demosaicer.channelCount-demosaicer.rowStride-1];
				//compute weights
				sv=gb_h+gr_h+0.00025;
				sh=gb_p+gr_p+0.00025;
			
				r_h=gb_p+1.0*(gr-gb_h)/sv*sh;
				r_v=gr_p+1.0*(gr-gr_h)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gb_p; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gb_p; }
				D=M-m;
			
				double R2=0.5*(r_h+r_v);
				if (R2>(m+D*1.0)) R2=m+D*1.0;
				else if (R2<(m+D*0.0)) R2=m+D*0.0;
				
				// The result is the mean of the two diagonal estimates, written at channel -2 of
				// centerBG.
				demosaicer.floatData[centerBG-2]=demosaicer.clampToFloat(0.5*(R+R2), 1.0);
			
				//fill the sample right of centerGR from its horizontal neighbours
				gr_h=demosaicer.floatData[centerGR-demosaicer.channelCount+1];
				gr_p=demosaicer.floatData[centerGR+demosaicer.channelCount+1];
				gr_v=demosaicer.floatData[centerGR-demosaicer.channelCount];
				double gr2=demosaicer.floatData[centerGR];
				double gr_v2=demosaicer.floatData[centerGR+demosaicer.channelCount];
		
				//compute weights
				sv=gr_v+gr_v2+0.00025;
				sh=gr_h+gr_p+0.00025;
				
				double b_h2=gr_h+1.0*(gr2-gr_v)/sv*sh;
				double b_v2=gr_p+1.0*(gr2-gr_v2)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gr_h; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gr_h; }
				D=M-m;
			
				B=0.5*(b_h2+b_v2);
				if (B>(m+D*1.0)) B=m+D*1.0;
				else if (B<(m+D*0.0)) B=m+D*0.0;
				
				demosaicer.floatData[centerGR+1]=demosaicer.clampToFloat(B, 1.0);
				
				//fill the sample right of centerGB from its vertical neighbours
				gr_h=demosaicer.floatData[centerGB-demosaicer.rowStride+1];
				gr_p=demosaicer.floatData[centerGB+demosaicer.rowStride+1];
				gr_v=demosaicer.floatData[centerGB-demosaicer.rowStride];
				gr2=demosaicer.floatData[centerGB];
				gr_v2=demosaicer.floatData[centerGB+demosaicer.rowStride];
						
				//compute weights
				sv=gr_v+gr_v2+0.00025;
				sh=gr_h+gr_p+0.00025;
				
				b_h2=gr_h+1.0*(gr2-gr_v)/sv*sh;
				b_v2=gr_p+1.0*(gr2-gr_v2)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gr_h; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gr_h; }
				D=M-m;
			
				B=0.5*(b_h2+b_v2);
				if (B>(m+D*1.0)) B=m+D*1.0;
				else if (B<(m+D*0.0)) B=m+D*0.0;
				
				demosaicer.floatData[centerGB+1]=demosaicer.clampToFloat(B, 1.0);
				
				//fill the sample two right of cRG from both diagonals
				gr_h=demosaicer.floatData[cRG-demosaicer.channelCount-demosaicer.rowStride+2];
				gr_p=demosaicer.floatData[cRG+demosaicer.channelCount+demosaicer.rowStride+2];
				gr_v=demosaicer.floatData[cRG-demosaicer.channelCount-demosaicer.rowStride+1];
				gr2=demosaicer.floatData[cRG+1];
				gr_v2=demosaicer.floatData[cRG+demosaicer.channelCount+demosaicer.rowStride+1];
						
				//compute weights
				sv=gr_v+gr_v2+0.00025;
				sh=gr_h+gr_p+0.00025;
				
				b_h2=gr_h+1.0*(gr2-gr_v)/sv*sh;
				b_v2=gr_p+1.0*(gr2-gr_v2)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gr_h; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gr_h; }
				D=M-m;
			
				B=0.5*(b_h2+b_v2);
				if (B>(m+D*1.0)) B=m+D*1.0;
				else if (B<(m+D*0.0)) B=m+D*0.0;
				
				gr_h=demosaicer.floatData[cRG-demosaicer.channelCount+demosaicer.rowStride+2];
				gr_p=demosaicer.floatData[cRG+demosaicer.channelCount-demosaicer.rowStride+2];
				gr_v=demosaicer.floatData[cRG-demosaicer.channelCount+demosaicer.rowStride+1];
				gr2=demosaicer.floatData[cRG+1];
				gr_v2=demosaicer.floatData[cRG+demosaicer.channelCount-demosaicer.rowStride+1];
						
				//compute weights
				sv=gr_v+gr_v2+0.00025;
				sh=gr_h+gr_p+0.00025;
				
				b_h2=gr_h+1.0*(gr2-gr_v)/sv*sh;
				b_v2=gr_p+1.0*(gr2-gr_v2)/sv*sh;
			
				//clamp the estimate to the range of the two neighbours
				M=gr_h; m=gr_p;
				if (gr_p>M) {M=gr_p; m=gr_h; }
				D=M-m;
			
				double B2=0.5*(b_h2+b_v2);
				if (B2>(m+D*1.0)) B2=m+D*1.0;
				else if (B2<(m+D*0.0)) B2=m+D*0.0;
				// Written after both diagonal estimates, so each one reads the buffer before this
				// write.
				demosaicer.floatData[cRG+2]=demosaicer.clampToFloat(0.5*(B+B2), 1.0);
				
				offsetX+=2*demosaicer.channelCount;
			}
			if (isCancelled()) return null;
		}
		
		if (isCancelled()) return null;
		setProgress(100);
		return null;
	}
	
	@Override
	public void done()
	{
		// get() rethrows any exception from doInBackground wrapped in ExecutionException, which is
		// then shown to the user; interruption and cancellation are ignored without any message.
		try
		{
			get();
		}
		  catch (InterruptedException ignore)
		  {}
		  catch (ExecutionException e)
		  {
			  WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveAiryDiscDemosaicWorker"));
		  }
		  catch (CancellationException ignore) {}
	}
	
	@Override
	protected Object doInBackground()
	{
		return demosaicRows();
	}
}
