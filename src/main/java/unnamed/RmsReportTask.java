/*
 * Appends a block to the log area with the owner's initial and final model RMS, both formatted by
 * the shared number format and framed by blank lines.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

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
		// An adaptiveMode below 1 gives the plain block; 1 or more adds an "Adaptive iteration N"
		// line with that number above the RMS lines.
		if (Owner.adaptiveMode < 1)
		{
			CorrectionPanel.logArea.append(System.lineSeparator() + System.lineSeparator() + "initial model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.cost) + System.lineSeparator() + "  final model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.bestCost) + System.lineSeparator() + System.lineSeparator());
		}
		else
		{
			CorrectionPanel.logArea.append(System.lineSeparator() + System.lineSeparator() + "Adaptive iteration " + Owner.adaptiveMode + System.lineSeparator() + "initial model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.cost) + System.lineSeparator() + "  final model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.bestCost) + System.lineSeparator() + System.lineSeparator());
		};
	};
};
