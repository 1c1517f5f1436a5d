/*
 * Appends the start banner to the log area, stores the resulting line count in Owner.lineIndex for
 * the iteration labels, then sets Owner.calibrationPending to false.
 */
package unnamed;

class StartMessageTask implements Runnable 
{
	final CalibrationWorker3 Owner;
	StartMessageTask(CalibrationWorker3 owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append("starting calculation.." + System.lineSeparator() + System.lineSeparator());
		Owner.lineIndex = CorrectionPanel.logArea.getLineCount();
		Owner.calibrationPending = false;
	};
};
