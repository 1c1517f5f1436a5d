/*
 * Swing action that sends a Ctrl+V keystroke through java.awt.Robot, so a Command+V binding set up
 * by MacShortcutFixer ends up as a Control-key paste.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

class PasteAction extends AbstractAction
{

    PasteAction(String text)
    {
        super(text);
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        Robot robot = null;
        try
        {
            robot = new Robot();
            // Robot waits 50 ms after each generated event, and the extra 200 ms lets Control
            // register before V is typed, so the calling thread is held for about 400 ms.
            robot.setAutoDelay(50);
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.delay(200);
            robot.keyPress(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_CONTROL);
        }
        catch (AWTException ex)
        {
            ConsolePanel.writeLine("macOS Command Key Fixer : Robot is not working...");
        }
    }

}
