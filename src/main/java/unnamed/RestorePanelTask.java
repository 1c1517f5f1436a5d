package unnamed;

//  ============================================================================
//
//  RestorePanelTask
//
//  ============================================================================
//
//  This is the little class that gets passed off to the SwingUtilities class
//  so when it finally gets to the EDT, the work of restoring the panel can
//  be done.
//
//  ============================================================================

class RestorePanelTask implements Runnable
{

	//  Handy reference to the console panel we are working with.

	final ConsolePanel owner;

	//  --------------------------------------------------------------------------
	//  Constructor
	//  --------------------------------------------------------------------------

	RestorePanelTask(
			ConsolePanel consolePanel)
	{
		this.owner = consolePanel;
	}

	//  --------------------------------------------------------------------------
	//  run
	//
	//  Restores the placeholder panel in place of the console.
	//  --------------------------------------------------------------------------

	@Override
	public void run()
	{
		// Runs on the EDT because SwingUtilities.invokeLater scheduled it.
		owner.restorePanel();
	}
}
