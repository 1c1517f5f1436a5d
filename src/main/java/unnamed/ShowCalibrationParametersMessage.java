/*
 * Appends CorrectionPanel.statusText, holding the formatted matrix and additive values, to the log
 * area.
 */
package unnamed;

class ShowCalibrationParametersMessage implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowCalibrationParametersMessage(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append( CorrectionPanel.statusText );
	}
}
