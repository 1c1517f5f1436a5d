/*
 * Processes one half-open range of rows for CfaBlackSubtractWorker, lowering each sample in those
 * rows of the shared array by the black level.
 */
package unnamed;

import javax.swing.SwingWorker;

class SubtractBlackRowWorker extends SwingWorker
{

	int startRow;
	int endRow;
	final CfaBlackSubtractWorker outerInstance;
	public SubtractBlackRowWorker(CfaBlackSubtractWorker outerInstance, int startRow, int endRow)	
	{
		this.outerInstance = outerInstance;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	
	
	private short subtractBlackFromPixel(short pixel)
	{
		// The mask reads the sample as unsigned, and results below zero clamp to 0: 500 with black
		// 1000 becomes 0, while 0xFFFF with black 1000 becomes 64535.
		int newPixel = (pixel & 0xFFFF) - outerInstance.blackLevel;
		if(newPixel < 0) newPixel = 0;
		return (short)newPixel;
	}
	
	
	protected Void processRows()
	{	

		for(int r = startRow; r < endRow; r++)
		{		
			int source_index = outerInstance.rowLength*r;
		
				for(int i = 0; i < outerInstance.rowLength; i++)
				{
					outerInstance.pixelData[i+source_index] = subtractBlackFromPixel(outerInstance.pixelData[i+source_index]);
					
				} 
		
		}
		return null;
	}  
	

	@Override
	protected Object doInBackground() {
		
		return processRows();
	}
}
