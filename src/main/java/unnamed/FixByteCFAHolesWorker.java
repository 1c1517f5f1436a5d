/*
 * Zeroes fixed pixel positions in a byte image, one row band per SwingWorker, so the work runs off
 * the Swing event thread. The constructor keeps the caller's array and clamps the band's end to
 * the image height. doInBackground calls fixCfaHoles, which walks the band in tiles whose size and
 * layout come from the CFAHoleFixer pattern, and done then reports any exception raised there. The
 * pattern's sixRowPattern flag chooses between tiles of two rows by two cells and tiles of six
 * rows by six cells. Each tile's targets are the pattern's offsets plus a shift of one or two
 * entries.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class FixByteCFAHolesWorker extends SwingWorker
{  
  /**
   * startRow is inclusive and endRow exclusive; width is the row stride that turns a row number
   * into an array index.
   */
  int startRow, endRow, height, width;
  /**
   * This is the caller's own array reference, so every zero written here is visible to the caller
   * once the worker finishes.
   */
  byte[] data;
  
  /**
   * Supplies cellSize, sixRowPattern and all the offsets; this worker only reads it.
   */
  final CFAHoleFixer pattern;
  
  public FixByteCFAHolesWorker(CFAHoleFixer pattern, int nStartRow, int nEndRow, int nHeight, int nWidth, byte[] pixelValues)
  {
	    this.pattern= pattern;
		data= pixelValues;
		width= nWidth;
		height= nHeight;
		startRow= nStartRow;
		endRow= nEndRow;
		// Clamp so no tile starts at or past the last row: a band ending at 1000 on a 960-row
		// image stops at 960.
		if (endRow > height)
			endRow= height;
  }
  
  protected Void fixCfaHoles()
  {
	  // A worker cancelled before it starts leaves data untouched.
	  if (isCancelled())
			return null;
	  setProgress(1);
	  if (pattern.sixRowPattern==false) {
		  int endColumn=width;
		  int numBlocks=width/pattern.cellSize;
		  // Only whole pairs of blocks are visited: with width 100 and cellSize 8, numBlocks is
		  // 12 and all 96 columns run; with 13 blocks (width 104) only the first 96 run.
		  if (numBlocks%2!=0) endColumn=(numBlocks-1)*pattern.cellSize;
		  // Tiles start on every second row from startRow, so the parity of startRow fixes which
		  // rows are tile origins.
		  for (int y=startRow; y<endRow; y=y+2) {
			  // Checked once per tile row. A cancel partway through returns with earlier rows
			  // zeroed and later ones untouched.
			  if (isCancelled()) return null;
			  int rowPos=y*width;
			  for (int xx=0; xx<endColumn; xx=xx+2*pattern.cellSize) {
				  int loc=xx+rowPos;
				  // Eight writes per tile: the entries on either side of offsetd and of offsetb,
				  // the two left of offsete and the two right of offsetc.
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
		  // Six-row tiles span six cells, so the width is cut down to a whole number of six-cell
		  // groups: width 120 and cellSize 8 give 15 blocks, endColumn 96, and tiles at columns 0
		  // and 48.
		  if (numBlocks%6!=0) endColumn=(numBlocks-numBlocks%6)*pattern.cellSize;
		  for (int yy=startRow; yy<endRow; yy=yy+6) {
			  if (isCancelled()) return null;
			  int rowPos=yy*width;
			  for (int xx=0; xx<endColumn; xx=xx+6*pattern.cellSize) {
				  int loc=xx+rowPos;
				   
			      // The names cross case: lowercase locals such as loca take uppercase offsets
			      // such as offsetA, while uppercase locF to locY take lowercase offsetf to
			      // offsety.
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
				  // 72 writes per tile: both neighbours of each of the twenty positions locF to
				  // locY, the two entries right of locz to locg, and the two entries left of loch
				  // to loco.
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
	  // Reached only when the band finishes without being cancelled.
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
			WorkerErrorDialog.showWorkerError(e, new String("FixByteCFAHolesWorker"));
		}
		catch (CancellationException e){}
	}

  @Override
  protected Object doInBackground()
	{
		// Always yields null, since the work's result is the changed data array.
		return fixCfaHoles();
	}
}
