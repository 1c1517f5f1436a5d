/*
 * Replaces the log-area text from Owner.lineStartOffset up to the end of zero-based line
 * lineIndex-1 with the current iteration label, storing that end offset in Owner.pendingCount.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class IterationLabelTask implements Runnable 
{
	final CalibrationWorker3 Owner;
	IterationLabelTask(CalibrationWorker3 owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	@Override
	public void run() 
	{
		try 
		{
			// With lineIndex set to the log line count after the start banner, this is the end
			// offset of the log's last line.
			Owner.pendingCount = CorrectionPanel.logArea.getLineEndOffset(Owner.lineIndex - 1); 
		}
		catch (BadLocationException ble6) 
		{ 
			Owner.pendingCount = 0; 
		};
		CorrectionPanel.logArea.replaceRange("iteration: " + Owner.iteration, Owner.lineStartOffset, Owner.pendingCount); 
	};
};
