/*
 * Zeroes pattern-defined positions in a double image on a background SwingWorker thread, working
 * through one band of rows. The constructor stores the caller's array and caps the band at the
 * image height. doInBackground hands control to fixCfaHoles, and done afterwards surfaces any
 * failure in a dialog. fixCfaHoles reads the CFAHoleFixer pattern's sixRowPattern flag to choose
 * two-row, two-cell tiles or six-row, six-cell tiles. In each tile it writes zero just beside each
 * of the pattern's offsets.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FixDoubleCFAHolesWorker extends SwingWorker
{  
  /**
   * The band covers rows startRow up to but not including endRow; width converts a row into its
   * starting index in data.
   */
  int startRow, endRow, height, width;
  /**
   * The caller's array itself, changed in place rather than copied.
   */
  double[] data;
  
  /**
   * Read-only source of tile geometry and offsets.
   */
  final CFAHoleFixer pattern;
  
  public FixDoubleCFAHolesWorker(CFAHoleFixer pattern, int nStartRow, int nEndRow, int nHeight, int nWidth, double[] pixelValues)
  {
	    this.pattern= pattern;
		data= pixelValues;
		width= nWidth;
		height= nHeight;
		startRow= nStartRow;
		endRow= nEndRow;
		// Caps the band at the image height, e.g. rows 480 to 600 on a 512-row image become 480 to
		// 512.
		if (endRow > height)
			endRow= height;
  }
  
  protected Void fixCfaHoles()
  {
	  // Returning here before setProgress leaves both data and progress unchanged.
	  if (isCancelled())
			return null;
	  setProgress(1);
	  if (pattern.sixRowPattern==false) {
		  int endColumn=width;
		  int numBlocks=width/pattern.cellSize;
		  // Two-cell tiles need an even number of blocks: width 72 and cellSize 8 give 9 blocks,
		  // endColumn 64, and tiles at columns 0, 16, 32 and 48.
		  if (numBlocks%2!=0) endColumn=(numBlocks-1)*pattern.cellSize;
		  for (int y=startRow; y<endRow; y=y+2) {
			  // Polled once per tile row, so a cancel stops with only the rows already visited
			  // zeroed.
			  if (isCancelled()) return null;
			  int rowPos=y*width;
			  for (int xx=0; xx<endColumn; xx=xx+2*pattern.cellSize) {
				  int loc=xx+rowPos;
				  // Each tile clears eight entries, one or two either side of offsets b, c, d and
				  // e, matching the other element types.
				  data[loc+pattern.offsetd-1]=0;
			      data[loc+pattern.offsetb-1]=0;
				  data[loc+pattern.offsete-2]=0;
			      data[loc+pattern.offsetc+1]=0;
			      data[loc+pattern.offsete-1]=0;
			      data[loc+pattern.offsetc+2]=0;
			      data[loc+pattern.offsetd+1]=0;
			      data[loc+pattern.offsetb+1]=0;
			  }
			  	setProgress((int)(5.0 + 0.9*((y+1.0-startRow)/((double)endRow-startRow))));
		  }
	} else {
		  int endColumn=width;
		  int numBlocks=width/pattern.cellSize;
		  // Drops any leftover blocks beyond a multiple of six, so 20 blocks of 4 columns keep 18
		  // blocks, i.e. 72 columns in tiles at 0, 24 and 48.
		  if (numBlocks%6!=0) endColumn=(numBlocks-numBlocks%6)*pattern.cellSize;
		  for (int yy=startRow; yy<endRow; yy=yy+6) {
			  if (isCancelled()) return null;
			  int rowPos=yy*width;
			  for (int xx=0; xx<endColumn; xx=xx+6*pattern.cellSize) {
				  int loc=xx+rowPos;
				   
			      // Lowercase locals use uppercase offsets and uppercase locF to locY use
			      // lowercase offsets; keep that pairing when editing.
			      int locz=loc+pattern.offsetz; 
			      int loca=loc+pattern.offsetA; 
			      int locb=loc+pattern.offsetB; 
			      int locc=loc+pattern.offsetC; 
			      int locd=loc+pattern.offsetD; 
			      int loce=loc+pattern.offsetE; 
			      int locf=loc+pattern.offsetF; 
			      int locg=loc+pattern.offsetG; 
			      int loch=loc+pattern.offsetH; 
			      int loci=loc+pattern.offsetI; 
			      int locj=loc+pattern.offsetJ; 
			      int lock=loc+pattern.offsetK; 
			      int locl=loc+pattern.offsetL; 
			      int locm=loc+pattern.offsetM; 
			      int locn=loc+pattern.offsetN; 
			      int loco=loc+pattern.offsetO; 
			      int locF=loc+pattern.offsetf;
			      int locG=loc+pattern.offsetg;
			      int locH=loc+pattern.offseth;
			      int locI=loc+pattern.offseti;
			      int locJ=loc+pattern.offsetj;
			      int locK=loc+pattern.offsetk;
			      int locL=loc+pattern.offsetl;
			      int locM=loc+pattern.offsetm;
			      int locN=loc+pattern.offsetn;
			      int locO=loc+pattern.offseto;
			      int locP=loc+pattern.offsetp;
			      int locQ=loc+pattern.offsetq;
			      int locR=loc+pattern.offsetr;
			      int locS=loc+pattern.offsets;
			      int locT=loc+pattern.offsett;
			      int locU=loc+pattern.offsetu;
			      int locV=loc+pattern.offsetv;
			      int locW=loc+pattern.offsetw;
			      int locX=loc+pattern.offsetx;
			      int locY=loc+pattern.offsety;
				  // Seventy-two entries per tile are zeroed: each side of locF to locY, two to the
				  // right of locz to locg, and two to the left of loch to loco.
				  data[locF-1]=0; 
			      data[locG-1]=0; 
			      data[locH-1]=0; 
			      data[locI-1]=0; 
			      data[locJ-1]=0; 
			      data[locK-1]=0; 
			      data[locL-1]=0; 
			      data[locM-1]=0; 
			      data[locN-1]=0; 
			      data[locO-1]=0; 
			      data[locP-1]=0; 
			      data[locQ-1]=0; 
			      data[locR-1]=0; 
			      data[locS-1]=0; 
			      data[locT-1]=0; 
			      data[locU-1]=0; 
			      data[locV-1]=0; 
			      data[locW-1]=0; 
			      data[locX-1]=0; 
			      data[locY-1]=0; 
			      data[locF+1]=0; 
			      data[locG+1]=0; 
			      data[locH+1]=0; 
			      data[locI+1]=0; 
			      data[locJ+1]=0; 
			      data[locK+1]=0; 
			      data[locL+1]=0; 
			      data[locM+1]=0; 
			      data[locN+1]=0; 
			      data[locO+1]=0; 
			      data[locP+1]=0; 
			      data[locQ+1]=0; 
			      data[locR+1]=0; 
			      data[locS+1]=0; 
			      data[locT+1]=0; 
			      data[locU+1]=0; 
			      data[locV+1]=0; 
			      data[locW+1]=0; 
			      data[locX+1]=0; 
			      data[locY+1]=0; 
			      data[locz+1]=0; 
			      data[loca+1]=0; 
			      data[locb+1]=0; 
			      data[locc+1]=0; 
			      data[locd+1]=0; 
			      data[loce+1]=0; 
			      data[locf+1]=0; 
			      data[locg+1]=0; 
			      data[locz+2]=0; 
			      data[loca+2]=0; 
			      data[locb+2]=0; 
			      data[locc+2]=0; 
			      data[locd+2]=0; 
			      data[loce+2]=0; 
			      data[locf+2]=0; 
			      data[locg+2]=0; 
			      data[loch-1]=0; 
			      data[loci-1]=0; 
			      data[locj-1]=0; 
			      data[lock-1]=0; 
			      data[locl-1]=0; 
			      data[locm-1]=0; 
			      data[locn-1]=0; 
			      data[loco-1]=0; 
			      data[loch-2]=0; 
			      data[loci-2]=0; 
			      data[locj-2]=0; 
			      data[lock-2]=0; 
			      data[locl-2]=0; 
			      data[locm-2]=0; 
			      data[locn-2]=0; 
			      data[loco-2]=0; 
				  }
			  	setProgress((int)(5.0 + 0.9*((yy+1.0-startRow)/((double)endRow-startRow))));
		  }
	  }
	  // Only reached when the band ran to the end without cancellation.
	  setProgress(100);
	  return null;
  }
  
  @Override
  public void done()
	{
		try
		{
			get();
		}
		catch (InterruptedException e){}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("FixDoubleCFAHolesWorker"));
		}
		catch (CancellationException e){}
	}

  @Override
  protected Object doInBackground()
	{
		return fixCfaHoles();
	}
}
