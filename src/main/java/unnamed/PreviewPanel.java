/*
 * Panel that becomes the content pane of a window showing preview filter instructions. showPreview
 * starts a PreviewHelpLoader worker, and ShowPreviewTask calls showFrame through that loader's
 * window field. The close action command queues DisposeFrameTask, which disposes the window and
 * clears frame.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class PreviewPanel extends JPanel implements ActionListener
{

    JFrame frame;
    JScrollPane scrollPane;
    JTextPane textPane;
    JButton closeButton;

    WaitDialog filterHelper;

    public void showPreview()
    {
        PreviewHelpLoader helpLoader = new PreviewHelpLoader(this);
        helpLoader.execute();
    }

    final void showFrame()
    {
        //Create and set up the window.
        frame = new JFrame("Preview filter instructions");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImage(AstroPixelProcessor.appIcon);

        Dimension size, ownerSize;
        // The window is at least 1280×600 and prefers the main window's height when that exceeds
        // 600, so a height of 900 gives 1280×900 while 500 keeps 1280×600.
        size = new Dimension(1280, 600);
        int height = AstroPixelProcessor.mainFrame.getHeight();
        ownerSize = null;
        if (height > 600)
        {
            ownerSize = new Dimension(1280, height);
        }
        else
        {
            ownerSize = new Dimension(1280, 600);
        }
        frame.setMinimumSize(size);
        frame.setPreferredSize(ownerSize);

        //Add content to the window.
        this.setOpaque(true);
        frame.setContentPane(this);

        //Display the window.
        frame.pack();
        // Placed after pack so that centring on the main window uses the final size.
        frame.setLocationRelativeTo(AstroPixelProcessor.mainFrame);
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
        frame.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only the close command acts, and disposal is queued with invokeLater.
        if ("close".equals(e.getActionCommand()))
        {
            SwingUtilities.invokeLater(new DisposeFrameTask(this));
        }
    }

}
