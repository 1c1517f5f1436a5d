package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Appends the initial and final RMS; a positive ADAPTIVE_MODE also prints which adaptive pass
 * produced them.
 */
class RmsReportTask implements Runnable 
{
	final CalibrationWorker3 Owner;
	RmsReportTask(CalibrationWorker3 owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	@Override
	public void run() 
	{
		// Values below 1 mean a non-adaptive run, so no pass number is printed.
		if (Owner.ADAPTIVE_MODE < 1)
		{
			ConsolePanel.logArea.append(System.lineSeparator() + System.lineSeparator() + "initial model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.err_init) + System.lineSeparator() + "  final model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.minerr) + System.lineSeparator() + System.lineSeparator());
		}
		else
		{
			ConsolePanel.logArea.append(System.lineSeparator() + System.lineSeparator() + "Adaptive iteration " + Owner.ADAPTIVE_MODE + System.lineSeparator() + "initial model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.err_init) + System.lineSeparator() + "  final model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.minerr) + System.lineSeparator() + System.lineSeparator());
		};
	};
};
