/*
 * Responds to main window events for the startup code. On a close request it asks for
 * confirmation, then saves window layouts, closes the integration buffers, shuts down the
 * background executor and exits the JVM. Opening, restoring from an icon, activation and
 * deactivation each force a revalidate and repaint of the main frame.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.IntegrationWorker;

class WindowCloseHandler implements WindowListener {
	final StartupRunnable owner;
	
	WindowCloseHandler(StartupRunnable owner) {
		this.owner = owner;
	}

	public void windowOpened(WindowEvent evt) {
		//refresh interface on open
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint();
	}
	
	public void windowClosing(WindowEvent evt) 
	{
		int returnValue;
		JTextArea infoArea = null;
				
		infoArea = new JTextArea();
		infoArea.setFont(AstroPixelProcessor.messageFont);
		infoArea.setBackground(Color.DARK_GRAY);
		infoArea.setForeground(new Color(204, 255, 255));
		infoArea.append(System.lineSeparator() + System.lineSeparator());
		infoArea.append("Do you really want to close Astro Pixel Processor?" + System.lineSeparator() + System.lineSeparator());
		infoArea.append("We will save all window positions and dimensions for a next APP session." + System.lineSeparator() + System.lineSeparator());
		
		//Display confirmation dialog
		returnValue = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, infoArea, 
				"Closing Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

		// Yes returns YES_OPTION, equal to OK_OPTION (0); No or closing the dialog skips all
		// cleanup, and this method then does not dispose the window.
		if (returnValue == JOptionPane.OK_OPTION)
		{
			// Layouts are saved first, while all frames still exist, so their sizes and positions
			// can still be read.
			PreferencesManager.saveWindowLayouts();
			
			// Buffers are closed and nulled with the same null checks as the clear memory step, so
			// buffers already released by a clear are skipped.
			if (IntegrationWorker.rejectionMap != null) {
				IntegrationWorker.rejectionMap.close();
				IntegrationWorker.rejectionMap = null;
			}
			
			if (IntegrationWorker.weightMap != null) {
				IntegrationWorker.weightMap.close();
				IntegrationWorker.weightMap = null;
			}
			
			if (IntegrationWorker.normalizationMap != null) {
				IntegrationWorker.normalizationMap.close();
				IntegrationWorker.normalizationMap = null;
			}
			
			if (IntegrationWorker.integrationMap != null) {
				IntegrationWorker.integrationMap.close();
				IntegrationWorker.integrationMap = null;
			}
			
			if (IntegrationWorker.secondaryWorkspace != null) {
				IntegrationWorker.secondaryWorkspace.close();
				IntegrationWorker.secondaryWorkspace = null;
			}
			
			// shutdown does not wait for running tasks, and System.exit below ends the process
			// whether or not they are done.
			if (AstroPixelProcessor.backgroundExecutor != null) {
				AstroPixelProcessor.backgroundExecutor.shutdown();
				AstroPixelProcessor.backgroundExecutor = null;
			}
			
			//close main frame
			evt.getWindow().dispose();
			System.exit(0);
		}
	}
	
	
	/**
	 * Nothing is needed here: an accepted close ends the process with System.exit.
	 */
	public void windowClosed(WindowEvent evt) {}

	public void windowIconified(WindowEvent evt) {}

	public void windowDeiconified(WindowEvent evt) {
		//refresh interface on deiconify 
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint(); 
	}

	public void windowActivated(WindowEvent evt) {
		//refresh interface on activate
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint(); 
	}

	public void windowDeactivated(WindowEvent evt) {
		//refresh interface on deactivate
		AstroPixelProcessor.mainFrame.revalidate();
		AstroPixelProcessor.mainFrame.repaint(); 
	}

}
