/*
 * Swing action for Command+A that selects every row of MacShortcutFixer.focusedList directly,
 * without sending a keystroke.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectAllAction extends AbstractAction
{

    SelectAllAction(String text)
    {
        super(text);
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        MacShortcutFixer.focusedList.getSelectionModel().setSelectionInterval(0, MacShortcutFixer.focusedList.getModel().getSize() - 1);
    }

}
