/*
 * Resets the whole processing session when the clear memory button fires. After an optional
 * confirmation it cancels workers, closes the integration buffers, and drops file lists, counters,
 * calibration masters and results held in static fields of other classes. It then rebuilds the
 * viewer, histogram area and frame list. All steps run on the calling thread in a fixed order;
 * only the no-image label update is posted for later on the event dispatch thread.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import unnamed.AnalyserMemory;
import unnamed.CalibrationState;
import unnamed.CalibrationWorker2;
import unnamed.FrameListPanel;
import unnamed.ImagePanel;
import unnamed.IntegrationController;
import unnamed.IntegrationWorker;
import unnamed.PreviewFilterWorker;

class ClearMemoryListener implements ActionListener {
	final AstroPixelProcessor owner;
	
//Handler for Memory clearing button --------------------------------------------------------------------------------
	ClearMemoryListener(AstroPixelProcessor owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) 
	{
		int returnValue = -1;
		JTextArea infoArea = null;

		// When the prompt flag is false the clear runs without asking; step 16 sets the flag back
		// to true, so skipping the prompt lasts for one clear only.
		if (AstroPixelProcessor.confirmClearPrompt)
		{
			infoArea = new JTextArea();
			infoArea.setFont(AstroPixelProcessor.messageFont);
			infoArea.setBackground(Color.DARK_GRAY);
			infoArea.setForeground(new Color(204, 255, 255));
			infoArea.append(System.lineSeparator() + System.lineSeparator());
			infoArea.append("Do you really want to clear the memory of Astro Pixel Processor?" + System.lineSeparator() + System.lineSeparator());
			infoArea.append("This will remove all processing data." + System.lineSeparator() + System.lineSeparator());
			
			//Display confirmation dialog
			returnValue = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, infoArea, 
					"Clearing memory of Astro Pixel Processor ...", JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);
		}
		else returnValue = JOptionPane.OK_OPTION; //no prompt requested: clear without confirmation
		
		// The Yes button of a YES_NO dialog returns YES_OPTION, which equals OK_OPTION (both 0),
		// so this test accepts Yes; No (1) and closing the dialog (-1) leave everything untouched.
		if (returnValue == JOptionPane.OK_OPTION) 
		{
			// Raised for the length of the reset and lowered only once step 15 has completed.
			AstroPixelProcessor.clearingInProgress = true;
			
			//1. cancel all workers 
			IntegrationController.cancelWorkers();
			
			//2. clear and initialize the frame list
			FrameListPanel.visible = true;
			FrameListPanel.resetCounter();
			
			//3. Clear the frame analyser memory and workblocks
			AnalyserMemory.releaseBlocks();
			
			//4. clear the worker references
			IntegrationController.nonLinearLoader = null;
			// These references are nulled only after step 1 has asked the workers to cancel.
			IntegrationController.linearLoader = null;
			IntegrationController.linearLoader2 = null;
			IntegrationController.linearCalibratedRegisteredLoader = null;
			IntegrationController.linearCalibratedRegisteredNormalizedLoader = null;
			IntegrationController.starMapLoader = null;
			IntegrationController.cometSearchTask = null;
			IntegrationController.previewFilterWorker = null;
			PreviewFilterWorker.frame = null;
			
			//5. Release buffers in integration worker static memory
			if (IntegrationWorker.rejectionMap != null) {
				// Each buffer is closed before its field is nulled, so its resources are released
				// now rather than left to the collector; the null checks let a repeated clear, or
				// the same release in the window close handler, pass over buffers already gone.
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
			
			//6. Release or null the file arrays
			IntegrationController.frameRows = null;
			// Step 7 zeroes the matching counts, so after the clear each file category reads as
			// empty both by array and by count.
			IntegrationController.fileTable = null;
			IntegrationController.lightFiles = null;
			IntegrationController.integrationFiles = null;
			IntegrationController.darkFiles = null;
			IntegrationController.masterDarkFiles = null;
			IntegrationController.darkFlatFiles = null;
			IntegrationController.masterDarkFlatFiles = null;
			IntegrationController.flatFiles = null;
			IntegrationController.masterFlatFiles = null;
			IntegrationController.biasFiles = null;
			IntegrationController.masterBiasFiles = null;
			IntegrationController.badPixelMapFiles = null;
			IntegrationController.processedFiles = null;
			IntegrationController.rejectionMapFiles = null;
			IntegrationController.normalizationMapFiles = null;
			IntegrationController.weightMapFiles = null;
			
			//7. Reset frame count
			IntegrationController.lightFileCount = 0;
			IntegrationController.integrationFileCount = 0;
			IntegrationController.darkFileCount = 0;
			IntegrationController.masterDarkFileCount = 0;
			IntegrationController.darkFlatFileCount = 0;
			IntegrationController.masterDarkFlatFileCount = 0;
			IntegrationController.flatFileCount = 0;
			IntegrationController.masterFlatFileCount = 0;
			IntegrationController.weightMapFileCount = 0;
			IntegrationController.biasFileCount = 0;
			IntegrationController.masterBiasFileCount = 0;
			IntegrationController.badPixelMapFileCount = 0;
			IntegrationController.processedFileCount = 0;
			IntegrationController.rejectionMapFileCount = 0;
			IntegrationController.normalizationMapFileCount = 0;
			// The channel list is emptied in place rather than replaced, so any other holder of
			// the same list object also sees it empty.
			IntegrationController.channelList.clear();
			
			//8. reset all calibration master frames
			CalibrationState.clearAll(new String("1) LOAD: Clear"));
			
			IntegrationController.filterSessionRows = null;
			IntegrationController.calibrationDetails = null;
			IntegrationController.registrationResults = null;
			IntegrationController.normalizationResults = null;
			
			IntegrationController.starAnalysisResults = null; 
			
			// For bias, dark, flat and bad pixel map, the last file and the loaded master are
			// nulled as a pair, so no master from before the clear stays cached in
			// CalibrationWorker2.
			CalibrationWorker2.lastBiasFile = null;
			CalibrationWorker2.masterBias = null;
			
			CalibrationWorker2.lastDarkFile = null;
			CalibrationWorker2.masterDark = null;
			
			CalibrationWorker2.lastFlatFile = null;
			CalibrationWorker2.masterFlat = null;
			
			CalibrationWorker2.lastBadPixelFile = null;
			CalibrationWorker2.masterBadPixelMap = null;
			
			//9. clear Image viewer and reset display
			if (AstroPixelProcessor.openGlViewerActive) //opengl viewer
			{
				// The OpenGL path only refreshes the canvas; the CPU panel's image fields below
				// are left as they are in this case.
				IntegrationController.imageCanvas.refresh();
			}
			else //cpu based viewer
			{
				// viewerRebuilding brackets the removal of the source and rendered images and the
				// repaint request.
				IntegrationController.viewerRebuilding = true;
				ImagePanel.sourceImage = null;
				IntegrationController.imagePanel.renderedImage = null;
				IntegrationController.imagePanel.repaint();
				IntegrationController.viewerRebuilding = false;
			}
			
			//10. reset key controller variables
			IntegrationController.selectedFrameRow = -1; 
			// A selected row of -1 means no frame row is selected, and the selection range
			// collapses to 0..0.
			IntegrationController.selectionStartIndex = 0; 
			IntegrationController.selectionEndIndex = 0; 
			
			//11. reset log area and histogram
			IntegrationController.logArea.setText("");
			// The histogram panel is emptied and then rebuilt below with a fresh GridBagLayout:
			// the options panel in row 0 and the status panel in row 1, both stretched
			// horizontally.
			IntegrationController.histogramPanel.removeAll(); 
			
			//12. re-initialize all swing entries in processing control panel
			GridBagLayout controlLayout = new GridBagLayout();
			GridBagConstraints controlConstraints;
			
			IntegrationController.histogramPanel.setLayout(controlLayout);
			controlConstraints = new GridBagConstraints();
			controlConstraints.fill = GridBagConstraints.HORIZONTAL;
			controlConstraints.gridx = 0;
			controlConstraints.gridy = 0;
			IntegrationController.histogramPanel.add(IntegrationController.histogramOptionsPanel, controlConstraints);
			
			controlConstraints = new GridBagConstraints();
			controlConstraints.fill = GridBagConstraints.HORIZONTAL;
			controlConstraints.gridx = 0;
			controlConstraints.gridy = 1;
			IntegrationController.histogramPanel.add(AstroPixelProcessor.statusPanel, controlConstraints);
			
			// The rebuilt histogram panel is put back into the control panel, and updateUI
			// refreshes its look.
			AstroPixelProcessor.controlPanel.add(IntegrationController.histogramPanel);
			AstroPixelProcessor.controlPanel.updateUI();
			
			//13. Reinitialize frame list panel
			boolean sorted;
			FrameListPanel listPanel; 
			
			// The new frame list keeps the current reverse sort choice from the check box.
			sorted = AstroPixelProcessor.reverseSortBox.isSelected();
			listPanel = new FrameListPanel();
			// The panel registers itself as its own property change listener before the list is
			// shown.
			listPanel.addPropertyChangeListener(listPanel);
			listPanel.showFrameList(true, true, null, sorted, false);
			
			//14. Reset the no image label
			PreviewFilterWorker.imageName = "no image in image viewer";
			PreviewFilterWorker.imageFile = null;

			// Posted with invokeLater so the label change and viewer repaint run on the event
			// dispatch thread after this handler returns; the updater receives this listener as
			// its owner.
			SwingUtilities.invokeLater(new NoImageLabelUpdater(this));
			
			//15. Collect garbage memory
			System.gc();
			
			//16. mark clearing operation finished and re-enable the clearing prompt
			AstroPixelProcessor.clearingInProgress = false;
			AstroPixelProcessor.confirmClearPrompt = true; 
		}
//-------------------------------------------------------------------------------------------------------------------
	}
}
