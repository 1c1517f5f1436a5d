/*
 * Lets the user pick a new registration reference frame in two stages. On the "setReferenceFrame"
 * command, actionPerformed stops workers, disables controls and, if any row is star analysed, asks
 * for confirmation; on yes it swaps the table's normal selection handler for this object and
 * returns. valueChanged then takes the next settled selection, accepts the row only if it is star
 * analysed with its analysis flag true, stores its file as the reference and clears registration
 * and normalization results, then reinstates the normal handler. Status text is queued through
 * small Runnable classes.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReferenceFrameListener implements ActionListener,
		ListSelectionListener {
	final IntegrationController owner;
	
	public ReferenceFrameListener(IntegrationController mainController) {
		owner = mainController;
	}
	/**
	 * The YES branch is the only exit that leaves the controls disabled and the viewer off; every
	 * other exit restores both and queues a status message.
	 */
	public void actionPerformed(final ActionEvent actionEvent) {
		if ("setReferenceFrame".equals(actionEvent.getActionCommand())) {
			IntegrationController.cancelWorkers();
			IntegrationController.cancelWorkers();
			IntegrationController.setControlsEnabled(false, false, false,
					false, false);
			PreviewFilterWorker.refreshViewer(false);
			SwingUtilities.invokeLater(new SettingReferenceFrameStatus(this));
			// With no frame rows there is nothing to choose from, so the controls are enabled
			// again and the status reports that nothing changed.
			if (IntegrationController.frameRows != null) {
				// foundStars acts as a -1/1 flag, and the scan stops at the first row whose column
				// 1 text contains " STAR". Example: rows "L" and "L STAR" set it at x = 1. An
				// empty frameRows array leaves it at -1 and takes the dialog branch below.
				int numFrames = IntegrationController.frameRows.length;
				int foundStars = -1;
				for (int x = 0; x < numFrames; x++) {
					String starFrame = (String) IntegrationController.frameRows[x][1];
					if (starFrame.toString().contains(" STAR")) {
						foundStars = 1;
						break;
					}
				}
				// With no star-analysed row there is no valid candidate, so the user is told to
				// analyse first, and controls, viewer and frame list are restored before
				// returning.
				if (foundStars == -1) {
					JTextArea selectReference = new JTextArea();
					selectReference.setEditable(false);
					selectReference.setFont(AstroPixelProcessor.dialogFont);
					selectReference.setBackground(Color.DARK_GRAY);
					selectReference.setForeground(new Color(204, 255,
							255));
					selectReference.append(System.lineSeparator());
					selectReference
							.append("Before selecting a reference frame,");
					selectReference.append(System.lineSeparator()
							+ System.lineSeparator());
					selectReference.append("please analyse the stars in the lights first.");
					selectReference.append(System.lineSeparator()
							+ System.lineSeparator());
					JOptionPane.showMessageDialog(
							AstroPixelProcessor.mainFrame,
							selectReference, "Analyse stars first",
							JOptionPane.INFORMATION_MESSAGE,
							AstroPixelProcessor.dialogIcon);
					selectReference = null;
					// enable all fields for action
					IntegrationController.setControlsEnabled(true, false, false,
							false, false);
					PreviewFilterWorker.refreshViewer(true);
					boolean onlySubs = AstroPixelProcessor.subTableToggle.isSelected();
					FrameListPanel refreshFrames = new FrameListPanel();
					refreshFrames.addPropertyChangeListener(refreshFrames);
					refreshFrames.showFrameList(false, false, null, onlySubs,
							false);
					SwingUtilities
							.invokeLater(new NoReferenceFrameStatusOne(this));
					return;
				} else {
					JTextArea selectReference = new JTextArea();
					selectReference.setEditable(false);
					selectReference.setFont(AstroPixelProcessor.dialogFont);
					selectReference.setBackground(Color.DARK_GRAY);
					selectReference.setForeground(new Color(204, 255,
							255));
					selectReference.append(System.lineSeparator());
					selectReference.append("Do you want to manually select the reference frame for registration of all frames?");
					selectReference.append(System.lineSeparator()
							+ System.lineSeparator());
					selectReference
							.append("Click on yes and select the frame in the file list.");
					selectReference.append(System.lineSeparator()
							+ System.lineSeparator());
					selectReference
							.append("Please notice, you can only select a frame which has been star analysed.");
					selectReference.append(System.lineSeparator()
							+ System.lineSeparator());
					selectReference
							.append("And... current registration and normalization parameters, if any, "
									+ System.lineSeparator()
									+ "will be deleted when you select a new reference frame.");
					selectReference.append(System.lineSeparator()
							+ System.lineSeparator());
					// showConfirmDialog returns YES_OPTION, NO_OPTION or CLOSED_OPTION; only YES
					// enters pick mode, so closing the dialog counts as No.
					int selection = JOptionPane
							.showConfirmDialog(
									AstroPixelProcessor.mainFrame,
									selectReference,
									"Select reference frame",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									AstroPixelProcessor.dialogIcon);
					selectReference = null;
					if (selection == JOptionPane.YES_OPTION) {
						// Clearing the current row first means the user's next click, even on that
						// same row, changes the selection and so fires valueChanged.
						int selectedRow = IntegrationController.frameTable
								.getSelectedRow();
						if (selectedRow != -1) {
							IntegrationController.frameTable
									.removeRowSelectionInterval(selectedRow,
											selectedRow);
						}
						// The normal handler is removed before this listener is added, so the next
						// pick reaches only valueChanged and is not also handled as an ordinary
						// selection.
						IntegrationController.tableSelectionModel
								.removeListSelectionListener(IntegrationController.selectionHandler);
						IntegrationController.tableSelectionModel
								.addListSelectionListener(this);
						IntegrationController.cancelWorkers();
						// Controls stay disabled here; valueChanged turns the viewer back on once
						// a row is chosen.
						return;

					}
					// enable all fields for action
					IntegrationController.setControlsEnabled(true, false, false,
							false, false);
					PreviewFilterWorker.refreshViewer(true);
					boolean showSubs = AstroPixelProcessor.subTableToggle.isSelected();
					FrameListPanel populateFrameList = new FrameListPanel();
					populateFrameList
							.addPropertyChangeListener(populateFrameList);
					populateFrameList.showFrameList(false, false, null,
							showSubs, false);
					SwingUtilities
							.invokeLater(new NoReferenceFrameStatusTwo(this));
					return;
				}
			} else {
				// enable all fields for action
				IntegrationController.setControlsEnabled(true, false, false,
						false, false);
				PreviewFilterWorker.refreshViewer(true);
				SwingUtilities
						.invokeLater(new NoReferenceFrameStatusOne(this));
			}
		}
	}

	/**
	 * Only settled events count; the adjusting events sent while a selection is still changing are
	 * skipped.
	 */
	public void valueChanged(final ListSelectionEvent listSelectionEvent) {
		if (!listSelectionEvent.getValueIsAdjusting()) {
			int row = -1;
			// Without a lead index there is no row to take yet; wait for the next selection.
			if (row == -1) {
				// The lead index is used directly on frameRows and starAnalysisResults, so those
				// arrays must follow the table's row order.
				row = IntegrationController.frameTable.getSelectionModel()
						.getLeadSelectionIndex();
			}
			if (row == -1) {
				return;
			}
			String starFrame = (String) IntegrationController.frameRows[row][1];
			// A row qualifies only if its column 1 text contains " STAR", star analysis results
			// exist and that row's column 6 there is true.
			if (starFrame.toString().contains(" STAR")
					&& IntegrationController.starAnalysisResults != null) {
				Object starCheck = IntegrationController.starAnalysisResults[row][6];
				if ((Boolean) starCheck) {

					// adjust reference frame
					IntegrationController.referenceFrame = (File) IntegrationController.frameRows[row][2];
					JTextArea adjustComplete = new JTextArea();
					adjustComplete.setEditable(false);
					adjustComplete.setFont(AstroPixelProcessor.dialogFont);
					adjustComplete.setBackground(Color.DARK_GRAY);
					adjustComplete.setForeground(new Color(204, 255,
							255));
					adjustComplete.append(System.lineSeparator()
							+ System.lineSeparator());
					adjustComplete.append("Reference frame is adjusted");
					adjustComplete.append(System.lineSeparator()
							+ System.lineSeparator());

					// The modal dialog blocks until dismissed, so the results below are cleared
					// only after the user acknowledges the change.
					JOptionPane.showMessageDialog(
							AstroPixelProcessor.mainFrame,
							adjustComplete, "Reference frame adjusted",
							JOptionPane.INFORMATION_MESSAGE,
							AstroPixelProcessor.dialogIcon);
					adjustComplete = null;
					// clear table
					int rows = IntegrationController.frameRows.length;
					// Columns 7, 8 and 11 go back to "-" on every row and the registration and
					// normalization results are dropped, as the confirmation dialog warned.
					for (int r = 0; r < rows; r++) {
						IntegrationController.frameRows[r][7] = "-";
						IntegrationController.frameRows[r][8] = "-";
						IntegrationController.frameRows[r][11] = "-";
					}
					IntegrationController.registrationResults = null;
					IntegrationController.normalizationResults = null;
					// Star analysis is marked finished without failure; calibration, registration
					// and normalization flags return to ready, not cancelled, not mosaic and
					// nothing pending.
					CalibrationPanel.readyToRun = true;
					CalibrationPanel.cancelRequested = false;
					ProcessingFlags.starAnalysisFinished = true;
					ProcessingFlags.analysisFailed = false;
					RegistrationPanel.mosaicMode = false;
					RegistrationPanel.failureReported = false;
					NormalizationState.pendingSaveFlag = false;
					NormalizationState.resetFlag = false;
					// The updater registers itself as its own property change listener and runs on
					// singleTaskPool, off the event thread.
					FrameDetailsUpdater frameUpdate = new FrameDetailsUpdater(
							false, null, null, true, false, false, true, null,
							null);
					frameUpdate.addPropertyChangeListener(frameUpdate);
					IntegrationController.singleTaskPool.submit(frameUpdate);
					frameUpdate = null;
					starCheck = null;
				} else {
					// The row is star analysed but its column 6 flag is false, so it is rejected
					// and controls and frame list are restored.
					JTextArea star = new JTextArea();
					star.setEditable(false);
					star.setFont(AstroPixelProcessor.dialogFont);
					star.setBackground(Color.DARK_GRAY);
					star
							.setForeground(new Color(204, 255,
									255));
					star.append(System.lineSeparator()
							+ System.lineSeparator());
					star.append("This frame can't be selected as the reference");
					star.append(System.lineSeparator()
							+ System.lineSeparator());
					star.append("Please star analyse this frame first");
					star.append(System.lineSeparator()
							+ System.lineSeparator());
					JOptionPane.showMessageDialog(
							AstroPixelProcessor.mainFrame, star,
							"Reference frame not adjusted",
							JOptionPane.WARNING_MESSAGE,
							AstroPixelProcessor.dialogIcon);
					star = null;
					starCheck = null;
					// enable controls
					IntegrationController.setControlsEnabled(true, false, false,
							false, false);
					// rebuild frameList
					boolean subTable = AstroPixelProcessor.subTableToggle.isSelected();
					FrameListPanel frameList = new FrameListPanel();
					frameList.addPropertyChangeListener(frameList);
					frameList.showFrameList(false, false, null, subTable,
							false);

				}
			} else {
				// Reached when the row's text lacks " STAR" or no star analysis results exist yet.
				JTextArea star = new JTextArea();
				star.setEditable(false);
				star.setFont(AstroPixelProcessor.dialogFont);
				star.setBackground(Color.DARK_GRAY);
				star.setForeground(new Color(204, 255, 255));
				star.append(System.lineSeparator() + System.lineSeparator());
				star.append("This frame can't be selected as the reference");
				star.append(System.lineSeparator() + System.lineSeparator());
				star.append("Please star analyse this frame first");
				star.append(System.lineSeparator() + System.lineSeparator());
				JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
						star, "Reference frame not adjusted",
						JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
				star = null;
				starFrame = null;
				// enable controls
				IntegrationController.setControlsEnabled(true, false, false, false, false);
				// rebuild frameList
				boolean subTable = AstroPixelProcessor.subTableToggle.isSelected();
				FrameListPanel frameList = new FrameListPanel();
				frameList.addPropertyChangeListener(frameList);
				frameList.showFrameList(false, false, null, subTable, false);
			}
			// Every chosen row, accepted or rejected, ends here: the viewer is turned back on and
			// the normal handler replaces this listener, so later clicks select rows normally.
			PreviewFilterWorker.refreshViewer(true);
			IntegrationController.tableSelectionModel
					.removeListSelectionListener(this);
			IntegrationController.tableSelectionModel
					.addListSelectionListener(IntegrationController.selectionHandler);
			SwingUtilities.invokeLater(new ReferenceFrameSetStatus(this));
		}
	}
}
