/*
 * Keeps the console text area under its line limit by reacting to every document change. Each of
 * the three callbacks runs the same check. When the line count exceeds maxLines, it queues removal
 * of the oldest 1000 lines through ConsolePanel.removeBlock. Any removal that reaches the document
 * runs the same check again.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

class ConsoleTrimListener implements DocumentListener
{
    int lineCount;
    int startOffset, endOffset;

    final ConsolePanel console;

    ConsoleTrimListener(ConsolePanel console)
    {
        this.console = console;
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        lineCount = console.textArea.getLineCount();

        // drop the oldest block of lines once the console exceeds its limit
        if (lineCount > console.maxLines)
        {
            // A BadLocationException, for example when fewer than 1000 lines exist, skips this
            // trim; the next document change checks again.
            try
            {
                startOffset = console.textArea.getLineStartOffset(0);
                endOffset = console.textArea.getLineEndOffset(999);

                ConsolePanel.removeBlock(startOffset, endOffset);
            }
            catch (BadLocationException ble)
            {
                // temporarily failure ... just ignore it;
            }
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        lineCount = console.textArea.getLineCount();

        if (lineCount > console.maxLines)
        {
            try
            {
                startOffset = console.textArea.getLineStartOffset(0);
                endOffset = console.textArea.getLineEndOffset(999);

                ConsolePanel.removeBlock(startOffset, endOffset);
            }
            catch (BadLocationException ble)
            {
                // temporarily failure ... just ignore it;
            }
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        lineCount = console.textArea.getLineCount();

        if (lineCount > console.maxLines)
        {
            try
            {
                startOffset = console.textArea.getLineStartOffset(0);
                endOffset = console.textArea.getLineEndOffset(999);

                ConsolePanel.removeBlock(startOffset, endOffset);
            }
            catch (BadLocationException ble)
            {
                // temporarily failure ... just ignore it;
            }
        }
    }
}
