/*
 * Logs a fixed notice that star colors could not be read, followed by a blank line.
 */
package unnamed;

class ShowColorFailureMessage implements Runnable
{
	final CalibrateStarColorsTask worker;
	
	ShowColorFailureMessage(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	@Override
	public void run()
	{
		CorrectionPanel.logArea.append( "could not get color of stars..." + System.lineSeparator() + System.lineSeparator() );
	}
}
