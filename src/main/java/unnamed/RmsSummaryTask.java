/*
 * Appends the RotationFitWorker's initialError and currentError to the log area as initial and
 * final model RMS lines, using the shared number format and framing them with blank lines.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

class RmsSummaryTask implements Runnable 
{
	final RotationFitWorker Owner;
	RmsSummaryTask(RotationFitWorker owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	@Override
	public void run() 
	{
		CorrectionPanel.logArea.append(System.lineSeparator() + System.lineSeparator() + "initial model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.initialError) + System.lineSeparator() + "  final model RMS: " + AstroPixelProcessor.numberFormat.format(Owner.currentError) + System.lineSeparator() + System.lineSeparator());
	};
};
