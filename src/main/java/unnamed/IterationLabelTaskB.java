/*
 * Same in-place iteration label as IterationLabelTask, for a RotationFitWorker, writing its
 * bestIteration over the text between lineStartOffset and the end of line lineIndex-1.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class IterationLabelTaskB implements Runnable 
{
	final RotationFitWorker Owner;
        IterationLabelTaskB(RotationFitWorker owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	@Override
	public void run() 
	{
		try 
		{
			Owner.pendingCount = CorrectionPanel.logArea.getLineEndOffset(Owner.lineIndex - 1); 
		}
		catch (BadLocationException ble6) 
		{ 
			Owner.pendingCount = 0; 
		};
		CorrectionPanel.logArea.replaceRange("iteration: " + Owner.bestIteration, Owner.lineStartOffset, Owner.pendingCount); 
	};
};
