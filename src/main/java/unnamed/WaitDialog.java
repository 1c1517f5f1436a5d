/*
 * Shows a message in a dark, read-only text area inside its own "Please Wait..." frame. The
 * constructor builds the panel and queues ShowFrameTask. setMessage and close update the fields
 * here and queue UpdateMessageTask and DisposeFrameTask2, which use them on the Swing event
 * thread.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class WaitDialog extends JPanel {
		
		JFrame frame;
		JTextArea textArea;
		private Component parent;
		String message;
		boolean closed = false;
		
		public WaitDialog(final String message,final Component parent) {
			this.parent = parent;
			
			textArea = new JTextArea();
			textArea.setMargin(new Insets(5, 5, 5, 5));
			textArea.setEditable(false);
			textArea.setFont(AstroPixelProcessor.textFont);
			textArea.setBackground(Color.DARK_GRAY);
			textArea.setForeground(new Color(204, 255, 255));
			
			// The message sits between two padding lines. setMessage later replaces all of the
			// text, padding included.
			textArea.append("     " + System.lineSeparator());
			textArea.append(message + System.lineSeparator());
			textArea.append("     " + System.lineSeparator());
			
			setLayout(new GridBagLayout());
			setBackground(Color.DARK_GRAY);
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.BOTH;
			
			add(textArea, c);
			
			// invokeLater runs tasks in order, so the frame exists before any later update or
			// dispose task runs.
			SwingUtilities.invokeLater(new ShowFrameTask(this));
			
		}
		
		
		public void setMessage(final String message) {
			this.message = message;
			SwingUtilities.invokeLater(new UpdateMessageTask(this));
		}
		
		
		public void close() {
			// closed is set first so that a queued UpdateMessageTask skips the text area, which is
			// cleared here on the calling thread.
			closed = true;
			SwingUtilities.invokeLater(new DisposeFrameTask2(this));
			textArea = null;
		}
		
		
		final void showFrame() {
			frame = new JFrame("Please Wait...");
			// The window's close button does nothing, so only close disposes the frame.
			frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			frame.setIconImage(AstroPixelProcessor.appIcon);
			JComponent newContentPane = this;
		    newContentPane.setOpaque(true); //content panes must be opaque
		    frame.setContentPane(newContentPane);
		    frame.pack();
		    frame.setLocationRelativeTo(parent);
		    frame.setVisible(true);
		}
		
		
	}
