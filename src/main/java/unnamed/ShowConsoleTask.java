package unnamed;

//  ============================================================================
//
//  ShowConsoleTask
//
//  ============================================================================
//
//  This is the little class that gets passed off to the SwingUtilities class
//  so the console panel is shown when the EDT runs it.
//
//  ============================================================================

class ShowConsoleTask implements Runnable
{
	//  Handy reference to the console panel we are working with.

	final ConsolePanel owner;

	//  --------------------------------------------------------------------------
	//  Constructor
	//  --------------------------------------------------------------------------

	ShowConsoleTask(
			ConsolePanel consolePanel)
	{
		this.owner = consolePanel;
	}

	//  --------------------------------------------------------------------------
	//  run
	//
	//  Performs the work of showing the console.
	//  --------------------------------------------------------------------------

	@Override
	public void run()
	{
		// Runs on the EDT, where the content panel may be changed.
		owner.showConsole();
	}
}
