/*
 * On macOS, rebinds Command+A, C, V and X on the first JList inside a file chooser to Control-key
 * actions. installMacShortcuts creates the four shared actions on first use and finds the list by
 * depth-first search. It stores the list in the static focusedList, which SelectAllAction reads
 * when fired. Copy, paste and cut replay the shortcut with Control through Robot, while select-all
 * changes the list selection directly.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.KeyStroke;

public class MacShortcutFixer
{

    private static Action selectAllAction;
    private static Action copyAction;
    private static Action pasteAction;
    private static Action cutAction;
    /**
     * Each install call on macOS reassigns this, so select-all acts on the list from the most
     * recent install.
     */
    static JList focusedList;

    /**
     * Each action is created on first use and then shared by every chooser this class installs on.
     */
    private static void initActions()
    {
        if (selectAllAction == null)
        {
            selectAllAction = new SelectAllAction("perform CTRL-A");
        }
        if (copyAction == null)
        {
            copyAction = new CopyAction("perform CTRL-C");
        }
        if (pasteAction == null)
        {
            pasteAction = new PasteAction("perform CTRL-V");
        }
        if (cutAction == null)
        {
            cutAction = new CutAction("perform CTRL-X");
        }
    }

    public void installMacShortcuts(JFileChooser comp)
    {
        if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx"))
        {
            initActions();
            Component c = findJList(comp);
            focusedList = (JList)c;
            assert focusedList != null;
            // WHEN_FOCUSED bindings fire only while the list itself has keyboard focus.
            focusedList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), "COMMAND-A to CTRL-A");
            focusedList.getActionMap().put("COMMAND-A to CTRL-A", selectAllAction);
            focusedList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK), "COMMAND-C to CTRL-C");
            focusedList.getActionMap().put("COMMAND-C to CTRL-C", copyAction);
            focusedList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK), "COMMAND-V to CTRL-V");
            focusedList.getActionMap().put("COMMAND-V to CTRL-V", pasteAction);
            focusedList.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK), "COMMAND-X to CTRL-X");
            focusedList.getActionMap().put("COMMAND-X to CTRL-X", cutAction);
        }
    }

    /**
     * Pre-order depth-first search that returns the first JList found, or null when the tree holds
     * none.
     */
    private static Component findJList(Component c)
    {
        if (c instanceof JList)
        {
            return c;
        }
        else if (c instanceof Container)
        {
            Container cont = (Container)c;
            Component[] children = cont.getComponents();
            for (Component tmp : children)
            {
                Component comp = findJList(tmp);
                if (comp != null)
                {
                    return comp;
                }
            }
            return null;
        }
        else
        {
            return null;
        }
    }

}
