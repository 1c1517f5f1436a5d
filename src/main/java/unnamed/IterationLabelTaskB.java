package unnamed;

import javax.swing.text.BadLocationException;

/**
 * Rewrites the iteration label on the line recorded by StartMessageTaskB using bestIteration.
 */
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
			// Falls back to offset 0 when the recorded line is not in the log.
			Owner.cur_caret = ConsolePanel.logArea.getLineEndOffset(Owner.bestItercount - 1); 
		}
		catch (BadLocationException ble6) 
		{ 
			Owner.cur_caret = 0; 
		};
		ConsolePanel.logArea.replaceRange("iteration: " + Owner.bestIteration, Owner.old_caret, Owner.cur_caret); 
	};
};
