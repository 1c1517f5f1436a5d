/*
 * Logs a fixed "no stars detected" notice, used when a box's stages stop before the too-close
 * check.
 */
package unnamed;

class ShowNoStarsDetectedMessage implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowNoStarsDetectedMessage(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append( "no stars detected..." + System.lineSeparator() + System.lineSeparator() );
	}
}
