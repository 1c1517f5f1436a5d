package unnamed;

/**
 * Same start banner as StartMessageTask, for RotationFitWorker, whose lineIndex holds the line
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
		// lineIndex holds a log line count.
		Owner.lineIndex = CorrectionPanel.logArea.getLineCount();
		Owner.awaitingUi = false;
	};
};
