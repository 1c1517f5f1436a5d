package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

//  ============================================================================
//
//  ConsoleLineLimiter
//
//  ============================================================================
//
//  Watches the console's document.  When the text area holds more than 5,000
//  lines, a request to remove the first 1,000 lines is queued.
//
//  ============================================================================

class ConsoleLineLimiter implements DocumentListener
{
	/**
	 * These fields are only scratch values for a single callback.
	 */
	int lineCount;
	int blockStart;
	int blockEnd;

	//  Handy reference to the console panel we are working with.

	final ConsolePanel owner;

	//  --------------------------------------------------------------------------
	//  Constructor
	//  --------------------------------------------------------------------------

	ConsoleLineLimiter(
		ConsolePanel consolePanel)

	{
		this.owner = consolePanel;
	}

	//  --------------------------------------------------------------------------
	//  insertUpdate
	//
	//  Queues removal of the oldest lines once the console exceeds 5,000
	//  lines.
	//  --------------------------------------------------------------------------

	@Override
	public void insertUpdate(DocumentEvent dev)
	{
		// All three callbacks share the same logic, so every document change checks the limit.
		lineCount = owner.consoleArea.getLineCount();

		// The count must exceed 5,000; exactly 5,000 lines triggers nothing.
		if (lineCount > 5000)
		{
			try
			{
				blockStart = owner.consoleArea.getLineStartOffset(0);
				// The end offset of line 999 covers lines 0 to 999, the first 1,000 lines. For
				// example, with 6,000 lines this queues the removal of lines 0 to 999, leaving
				// 5,000.
				blockEnd = owner.consoleArea.getLineEndOffset(999);
				// The removal is queued rather than done here, because a document must not be
				// changed from inside its own listener.
				owner.sendToConsole(
					"removeBlockFromConsoleString",
					blockStart,
					blockEnd,
					null,
					null,
					0,
					0);
			}

			catch (BadLocationException e)
			{
			}
		}
	}

	//  --------------------------------------------------------------------------
	//  removeUpdate
	//
	//  Queues removal of the oldest lines once the console exceeds 5,000
	//  lines.
	//  --------------------------------------------------------------------------

	@Override
	public void removeUpdate(DocumentEvent dev)
	{
		// A removal also triggers this check. Removals queued before the first one runs may ask to
		// cut blocks again.
		lineCount = owner.consoleArea.getLineCount();

		if (lineCount > 5000)
		{
			try
			{
				blockStart = owner.consoleArea.getLineStartOffset(0);
				blockEnd = owner.consoleArea.getLineEndOffset(999);
				owner.sendToConsole(
					"removeBlockFromConsoleString",
					blockStart,
					blockEnd,
					null,
					null,
					0,
					0);
			}

			catch (BadLocationException e)
			{
			}
		}
	}

	//  --------------------------------------------------------------------------
	//  changedUpdate
	//
	//  Queues removal of the oldest lines once the console exceeds 5,000
	//  lines.
	//  --------------------------------------------------------------------------

	@Override
	public void changedUpdate(DocumentEvent dev)
	{
		// Plain text areas rarely fire attribute changes, but the rule is kept the same for them.
		lineCount = owner.consoleArea.getLineCount();

		if (lineCount > 5000)
		{
			try
			{
				blockStart = owner.consoleArea.getLineStartOffset(0);
				blockEnd = owner.consoleArea.getLineEndOffset(999);
				owner.sendToConsole(
					"removeBlockFromConsoleString",
					blockStart,
					blockEnd,
					null,
					null,
					0,
					0);
			}

			catch (BadLocationException e)
			{
			}
		}
	}
}
