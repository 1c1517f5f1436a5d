package unnamed;

/**
 * Same start banner as StartMessageTask, for RotationFitWorker, whose bestItercount holds the line
 * offset.
 */
class StartMessageTaskB implements Runnable 
{
	final RotationFitWorker Owner;
	StartMessageTaskB(RotationFitWorker owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append("starting calculation.." + System.lineSeparator() + System.lineSeparator());
		// bestItercount holds a log line count here, not an iteration count.
		Owner.lineIndex = CorrectionPanel.logArea.getLineCount();//line_offset variable
		Owner.awaitingUi = false;
	};
};
