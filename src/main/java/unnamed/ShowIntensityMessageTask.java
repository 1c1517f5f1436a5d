/*
 * Sets the shared CorrectionPanel.statusText to a notice about reading per-channel star
 * intensities, then appends that text to the log area.
 */
package unnamed;

class ShowIntensityMessageTask implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowIntensityMessageTask(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.statusText = "getting star intensity values per channel from current area select boxes" + System.lineSeparator() + System.lineSeparator();
		CorrectionPanel.logArea.append( CorrectionPanel.statusText );
	}
}
