/*
 * Remaps a band of image rows in place on a background thread. Every sample in rows startRow to
 * endRow-1, across all columns and channels of the owner, is replaced by its lookup-table entry,
 * and progress is reported from 1 to 100.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RowConvertWorker extends SwingWorker {
	int startRow;
	int endRow;
	final ImageData owner;

//---RowConvertWorker--------------------------------------------------------------------------------------------------------------------------
		
	public RowConvertWorker(ImageData owner, int startRow , int endRow) {
		super();
		this.owner = owner;
		this.startRow = startRow;
		this.endRow = endRow;
		}

//---convertRows--------------------------------------------------------------------------------------------------------------------------
	
	// maps every sample of the rows in range through the owner's lookup table
	protected Void convertRows() {
		// A worker cancelled before it starts leaves the samples untouched and reports no
		// progress.
		if(isCancelled() == true) 
			return null;
		setProgress(1);
		double roughspan = this.endRow - this.startRow; // progress
		double progress;
		for(int k = startRow; k < endRow; k++) { // for each row in range
			for(int x = 0; x < owner.width; x++) { // for each column
				for(int c = 0; c < owner.channelCount; c++) { // for each color channel
					// The & 0xffff reads the short as unsigned 0 to 65535, so the table needs
					// 65536 entries; for example a stored -1 looks up entry 65535, and the result
					// is narrowed back to short.
					owner.samples[c][k][x] = (short)((int)owner.lookupTable[owner.samples[c][k][x] & 0xffff]);                            
					}
				}
			// Maps rows onto the 2 to 99 range; with rows 0 to 100, row 0 reports 2 and row 99
			// reports 98. When endRow equals startRow the loop never runs, so the zero span is
			// never divided by.
			progress = 2.0 + ((double)(k - this.startRow) / roughspan * 97.0);
			setProgress((int)progress);
			}
		setProgress(100);
		return null;
		}
	
//---done--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void done() {
		// get() rethrows any failure from convertRows, but the catch discards it, so nothing is
		// reported from here.
		try { 
			this.get();
			}
		catch (InterruptedException | ExecutionException | CancellationException eX) {	}
		}

	@Override
	protected Object doInBackground() {
		return this.convertRows();			
		}

	}
