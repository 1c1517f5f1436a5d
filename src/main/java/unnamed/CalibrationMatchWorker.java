/*
 * Matches calibration masters to every light frame in a background SwingWorker and publishes the
 * result table for the rest of the program. The constructor snapshots the checkbox and combo box
 * state and the current IntegrationController.calibrationDetails, and opens a ConsolePanel. On the
 * worker thread, matchCalibrationMasters works on a copy of IntegrationController.frameRows. For
 * each row whose type starts with frameTypes[0], it gathers candidate rows of four other types and
 * runs one MasterCalibrationFrameMatcher per light, writing its eight results into an 11-column
 * row. done() stores the table, schedules a FrameDetailsUpdater and disposes the panel, while
 * propertyChange mirrors progress into the panel and passes a cancel from the panel on to this
 * worker.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Matches bias, dark, flat and bad pixel map masters to every light frame in
 * IntegrationController.frameRows and publishes an 11-column table to
 * IntegrationController.calibrationDetails when done.
 */
public class CalibrationMatchWorker extends SwingWorker implements PropertyChangeListener {
	/**
	 * Progress and message panel owned by this worker; created in the constructor, then disposed
	 * and cleared in done().
	 */
	private ConsolePanel reporter;
	/**
	 * Dark scaling checkbox state captured once at construction; it seeds column 9 of each light
	 * row and is passed to every matcher.
	 */
	private boolean darkScaling;
	/**
	 * The calibrationDetails table as it stood before this run; only column 10 of rows with the
	 * same file path is read from it, to carry scaling values forward.
	 */
	private Object[][] previousResults;

	/**
	 * Static flag that this class only ever sets to false, in the constructor.
	 */
	public static boolean running;
	/**
	 * Demosaic pattern chosen when the worker was built, later compared with bayerPatterns[0].
	 */
	private String cfaPattern;
	/**
	 * Force-CFA checkbox state captured at construction.
	 */
	private boolean bayerEnabled;
	
	/**
	 * Reads every UI setting here, once, so changing a control while the worker runs has no effect
	 * on this run.
	 */
	public CalibrationMatchWorker() {
		running = false;
		// Taken before the run so done() can overwrite calibrationDetails while the old values
		// stay reachable for the carry-forward step.
		previousResults = IntegrationController.calibrationDetails;
		IntegrationController.startProcessing(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS"));
		// The panel's cancel state is polled in propertyChange, so a cancel there only takes
		// effect when the next progress event arrives.
		reporter = new ConsolePanel(AstroPixelProcessor.mainFrame, "2) CALIBRATE: MATCH CALIBRATION MASTERS", "2) CALIBRATE: MATCH CALIBRATION MASTERS", true, AstroPixelProcessor.defaultTimeoutMs);
		darkScaling = false;
		if (AstroPixelProcessor.darkScalingBox.isSelected()) {
			darkScaling = true;
		} else {
			darkScaling = false;
		}
		cfaPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());

		if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) {
			bayerEnabled = true;
		} else {
			bayerEnabled = false;
		}
	}

	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Reacts only to the "progress" property; every other event is ignored.
		if("progress" == evt.getPropertyName()) {
			int progress = (Integer)evt.getNewValue();
			reporter.setProgress(progress);
			String text = String.format("Completed %d%% \n", progress);
			reporter.setStatusText(text);
			text = null;
			// A cancel in the panel cancels this worker with interruption, so the isCancelled
			// checks in matchCalibrationMasters return null. Once the worker is done, the panel is
			// disposed.
			if (reporter.isCancelled() || this.isDone()) {
				if (reporter.isCancelled()) {
					this.cancel(true);
				} else if (this.isDone()) {
					reporter.dispose();
				}
			}
		}
	}

	/**
	 * Builds one row per entry of frameRows, with the frame's File in column 0, and returns null
	 * as soon as cancellation is seen. Rows whose type does not start with frameTypes[0] get null
	 * in columns 1 to 10. The other rows get the matcher's eight results in columns 1 to 8, the
	 * scaling flag in 9 and an optional carried scaling value in 10.
	 */
	protected Object[][] matchCalibrationMasters() {
		if (this.isCancelled()) return null;
		this.setProgress(Math.min(1, 100));
		// The shared busy flag is cleared before any work starts; done() clears it again after a
		// successful publish.
		IntegrationController.processingRunning = false;
		reporter.startWorker();
		// Both tables are copied through MatrixOperations.copy, so every loop below indexes these
		// locals and not the shared fields.
		Object[][] frameRows = MatrixOperations.copy(IntegrationController.frameRows);
		// Rows of this table are read as File in column 0, a String[] channel list in column 1 and
		// a String[] session list in column 2; either list may be null.
		Object[][] darkScalingTable = MatrixOperations.copy(IntegrationController.filterSessionRows);
		// Reset once per run, before the first matcher is created.
		MasterCalibrationFrameMatcher.resetCache();
		Object[][] calibrationRows = new Object[frameRows.length][11];
		if (this.isCancelled()) return null;
		this.setProgress(Math.min(5, 100));
		int matchedCount = 0;
		// Counts rows of type frameTypes[0] up front so the progress formula at the bottom of the
		// main loop has a denominator.
		for (int j = 0; j < frameRows.length; j++) {
			if (((String)frameRows[j][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
				matchedCount++;
			}
		}
		int totalUsedFrames = matchedCount;
		matchedCount = 0;

		String checkPath = null;
		if (this.isCancelled()) return null;
		for (int k = 0; k < frameRows.length; k++) {
			if (this.isCancelled()) return null;
			calibrationRows[k][0] = (File)frameRows[k][2];
			if (((String)frameRows[k][1]).startsWith(AstroPixelProcessor.frameTypes[0])) {
				matchedCount++;
				String[] channelFilter = null;
				String[] sessionFilter = null;
				if (this.isCancelled()) return null;
				// Looks up the light's own channel and session lists by path string; the first
				// matching row wins. With no matching row, both stay null and the light accepts
				// every selected candidate.
				if (darkScalingTable!=null) {
					checkPath = ((File)frameRows[k][2]).toString();
					for (int a=0; a<darkScalingTable.length; a++) {
						if (checkPath.equals(((File)darkScalingTable[a][0]).toString())) {
							if (darkScalingTable[a][1]!=null)
								channelFilter = (String[])darkScalingTable[a][1];
							if (darkScalingTable[a][2]!=null)
								sessionFilter = (String[])darkScalingTable[a][2];
							checkPath = null;
							break;
						}
					}
					checkPath = null;
				}
				if (this.isCancelled()) return null;
				// Provisional value; both columns are set again once the matcher's result shows
				// whether the first and third masters were found.
				calibrationRows[k][9] = darkScaling;
				calibrationRows[k][10] = null;
				// Columns 3 and 4 must hold boxed Double values for these unboxing casts to
				// succeed.
				double jDate = (double)frameRows[k][3];
				double meridanOffsetAngle = (double)frameRows[k][4];
				String filter = (String)frameRows[k][12];
				String detectBayer = "";
				if (((String)frameRows[k][15]).equals("no") || ((String)frameRows[k][15]).equals("yes")) {
					detectBayer = (String)frameRows[k][15];
				} else {
					detectBayer = "yes";
				}
				if (bayerEnabled) {
					detectBayer = "yes";
					if (cfaPattern.equals(AstroPixelProcessor.bayerPatterns[0])) detectBayer = "RGGB";
				}

				// A two-element array is read as {width, height}, a four-element array as width
				// and height at indices 2 and 3. Null or any other length leaves 0 by 0; for
				// example, {0, 0, 4656, 3520} gives 4656 by 3520.
				int[] dimensions = (int[])frameRows[k][14];
				int frameWidth = 0;
				int frameHeight = 0;
				if (dimensions!=null) {
					if (dimensions.length==2) {
						frameWidth = dimensions[0];
						frameHeight = dimensions[1];
					} else if (dimensions.length==4) {
						frameWidth = dimensions[2];
						frameHeight = dimensions[3];
					}
				}
				dimensions = null;
				if (this.isCancelled()) return null;

				// Candidates come only from rows of type frameTypes[9] whose column 0 Boolean is
				// true. Which of the four branches applies depends only on which of the light's
				// two lists are non-null, and each candidate's own lists are looked up the same
				// way as the light's.
				ArrayList<Object[]> biasList = new ArrayList<Object[]>();
				String[] selectedChannels = null;
				String[] selectedSessions = null;
				for (int i=0; i<frameRows.length; i++) {
					if (this.isCancelled()) return null;
					if (((String)frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[9]) && ((Boolean)frameRows[i][0])) {
						selectedChannels = null;
						selectedSessions = null;
						if (darkScalingTable!=null) {
							checkPath = ((File)frameRows[i][2]).toString();
							for (int a=0; a<darkScalingTable.length; a++) {
								if (checkPath.equals(((File)darkScalingTable[a][0]).toString())) {
									if (darkScalingTable[a][1]!=null)
										selectedChannels = (String[])darkScalingTable[a][1];
									if (darkScalingTable[a][2]!=null)
										selectedSessions = (String[])darkScalingTable[a][2];
									checkPath = null;
									break;
								}
							}
							checkPath = null;
						}
						// The light has no filters, so every selected candidate is kept whatever
						// its own lists say.
						if (channelFilter==null && sessionFilter==null) {
							int[] rowDimensions = (int[])frameRows[i][14];
							int rowWidth = 0;
							int rowHeight = 0;
							if (rowDimensions!=null) {
								if (rowDimensions.length==2) {
									rowWidth = rowDimensions[0];
									rowHeight = rowDimensions[1];
								} else if (rowDimensions.length==4) {
									rowWidth = rowDimensions[2];
									rowHeight = rowDimensions[3];
								}
							}
							rowDimensions = null;						
							// Entry layout is the File, the column 16 String, the column 3 double,
							// then the width and height decoded as for the light.
							biasList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
							rowWidth = 0; rowHeight = 0;
						} else if (channelFilter!=null && sessionFilter==null) {
							boolean foundChannel = false;
							// The labelled break stops both loops at the first hit, because one
							// shared channel is enough.
							channelFilterSearch: for (int a=0; a<channelFilter.length; a++) {
								// A candidate with no scaling table entry, or no channel list, does
								// not match whenever the light has a channel filter.
								for (int b=0; selectedChannels!=null && b<selectedChannels.length; b++) {
									if (channelFilter[a].equals(selectedChannels[b]) | selectedChannels[b].equals("all channels")) {
										foundChannel = true; break channelFilterSearch;
									}
								}
							}
							if (foundChannel) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								biasList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						} else if (channelFilter==null && sessionFilter!=null) {
							boolean foundSession = false;
							sessionFilterSearch: for (int a=0; a<sessionFilter.length; a++) {
								for (int b=0; selectedSessions!=null && b<selectedSessions.length; b++) {
									if (sessionFilter[a].equals(selectedSessions[b]) | selectedSessions[b].equals("all sessions")) {
										foundSession = true; break sessionFilterSearch;
									}
								}
							}
							if (foundSession) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								biasList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						} else if (channelFilter!=null && sessionFilter!=null) {
							boolean foundSession = false, foundChannel = false;
							channelFilterSearch: for (int a=0; a<channelFilter.length; a++) {
								for (int b=0; selectedChannels!=null && b<selectedChannels.length; b++) {
									if (channelFilter[a].equals(selectedChannels[b]) | selectedChannels[b].equals("all channels")) {
										foundChannel = true; break channelFilterSearch;
									}
								}
							}
							sessionFilterSearch: for (int a=0; a<sessionFilter.length; a++) {
								for (int b=0; selectedSessions!=null && b<selectedSessions.length; b++) {
									if (sessionFilter[a].equals(selectedSessions[b]) | selectedSessions[b].equals("all sessions")) {
										foundSession = true; break sessionFilterSearch;
									}
								}
							}
							if (foundSession && foundChannel) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								biasList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						}
					}
				}
				selectedChannels = null; selectedSessions = null;
				if (this.isCancelled()) return null;
				// Candidates must start with frameTypes[8] and must not contain frameTypes[12]
				// anywhere in their type string, besides being selected in column 0.
				ArrayList<Object[]> darkList = new ArrayList<Object[]>();
				for (int i=0; i<frameRows.length; i++) {
					if (this.isCancelled()) return null;
					if (((String)frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[8]) && !((String)frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[12]) && ((Boolean)frameRows[i][0])) {
						selectedChannels = null;
						selectedSessions = null;
						if (darkScalingTable!=null) {
							checkPath = ((File)frameRows[i][2]).toString();
							for (int a=0; a<darkScalingTable.length; a++) {
								if (checkPath.equals(((File)darkScalingTable[a][0]).toString())) {
									if (darkScalingTable[a][1]!=null)
										selectedChannels = (String[])darkScalingTable[a][1];
									if (darkScalingTable[a][2]!=null)
										selectedSessions = (String[])darkScalingTable[a][2];
									checkPath = null;
									break;
								}
							}
							checkPath = null;
						}
						if (channelFilter==null && sessionFilter==null) {
							int[] rowDimensions = (int[])frameRows[i][14];
							int rowWidth = 0;
							int rowHeight = 0;
							if (rowDimensions!=null) {
								if (rowDimensions.length==2) {
									rowWidth = rowDimensions[0];
									rowHeight = rowDimensions[1];
								} else if (rowDimensions.length==4) {
									rowWidth = rowDimensions[2];
									rowHeight = rowDimensions[3];
								}
							}
							rowDimensions = null;						
							// Dark entries carry six elements: the column 4 double sits between
							// the column 3 double and the dimensions, unlike the five-element
							// entries of the other lists.
							darkList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], (double)frameRows[i][4], rowWidth, rowHeight });
							rowWidth = 0; rowHeight = 0;
						} else if (channelFilter!=null && sessionFilter==null) {
							boolean foundChannel = false;
							channelFilterSearch: for (int a=0; a<channelFilter.length; a++) {
								for (int b=0; selectedChannels!=null && b<selectedChannels.length; b++) {
									if (channelFilter[a].equals(selectedChannels[b]) | selectedChannels[b].equals("all channels")) {
										foundChannel = true; break channelFilterSearch;
									}
								}
							}
							if (foundChannel) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								darkList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], (double)frameRows[i][4], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						} else if (channelFilter==null && sessionFilter!=null) {
							boolean foundSession = false;
							sessionFilterSearch: for (int a=0; a<sessionFilter.length; a++) {
								for (int b=0; selectedSessions!=null && b<selectedSessions.length; b++) {
									if (sessionFilter[a].equals(selectedSessions[b]) | selectedSessions[b].equals("all sessions")) {
										foundSession = true; break sessionFilterSearch;
									}
								}
							}
							if (foundSession) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								darkList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], (double)frameRows[i][4], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						} else if (channelFilter!=null && sessionFilter!=null) {
							boolean foundSession = false, foundChannel = false;
							channelFilterSearch: for (int a=0; a<channelFilter.length; a++) {
								for (int b=0; selectedChannels!=null && b<selectedChannels.length; b++) {
									if (channelFilter[a].equals(selectedChannels[b]) | selectedChannels[b].equals("all channels")) {
										foundChannel = true; break channelFilterSearch;
									}
								}
							}
							sessionFilterSearch: for (int a=0; a<sessionFilter.length; a++) {
								for (int b=0; selectedSessions!=null && b<selectedSessions.length; b++) {
									if (sessionFilter[a].equals(selectedSessions[b]) | selectedSessions[b].equals("all sessions")) {
										foundSession = true; break sessionFilterSearch;
									}
								}
							}
							if (foundSession && foundChannel) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								darkList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], (double)frameRows[i][4], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						}
					}
				}
				selectedChannels = null; selectedSessions = null;
				if (this.isCancelled()) return null;
				// Flat candidates use the frameTypes[7] prefix and the same four filter branches,
				// with five-element entries laid out like the first list.
				ArrayList<Object[]> flatList = new ArrayList<Object[]>();
				for (int i=0; i<frameRows.length; i++) {
					if (this.isCancelled()) return null;
					if (((String)frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[7]) && ((Boolean)frameRows[i][0])) {
						selectedChannels = null;
						selectedSessions = null;
						if (darkScalingTable!=null) {
							checkPath = ((File)frameRows[i][2]).toString();
							for (int a=0; a<darkScalingTable.length; a++) {
								if (checkPath.equals(((File)darkScalingTable[a][0]).toString())) {
									if (darkScalingTable[a][1]!=null)
										selectedChannels = (String[])darkScalingTable[a][1];
									if (darkScalingTable[a][2]!=null)
										selectedSessions = (String[])darkScalingTable[a][2];
									checkPath = null;
									break;
								}
							}
							checkPath = null;
						}
						if (channelFilter==null && sessionFilter==null) {
							int[] rowDimensions = (int[])frameRows[i][14];
							int rowWidth = 0;
							int rowHeight = 0;
							if (rowDimensions!=null) {
								if (rowDimensions.length==2) {
									rowWidth = rowDimensions[0];
									rowHeight = rowDimensions[1];
								} else if (rowDimensions.length==4) {
									rowWidth = rowDimensions[2];
									rowHeight = rowDimensions[3];
								}
							}
							rowDimensions = null;						
							flatList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
							rowWidth = 0; rowHeight = 0;
						} else if (channelFilter!=null && sessionFilter==null) {
							boolean foundChannel = false;
							channelFilterSearch: for (int a=0; a<channelFilter.length; a++) {
								for (int b=0; selectedChannels!=null && b<selectedChannels.length; b++) {
									if (channelFilter[a].equals(selectedChannels[b]) | selectedChannels[b].equals("all channels")) {
										foundChannel = true; break channelFilterSearch;
									}
								}
							}
							if (foundChannel) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								flatList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						} else if (channelFilter==null && sessionFilter!=null) {
							boolean foundSession = false;
							sessionFilterSearch: for (int a=0; a<sessionFilter.length; a++) {
								for (int b=0; selectedSessions!=null && b<selectedSessions.length; b++) {
									if (sessionFilter[a].equals(selectedSessions[b]) | selectedSessions[b].equals("all sessions")) {
										foundSession = true; break sessionFilterSearch;
									}
								}
							}
							if (foundSession) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								flatList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						} else if (channelFilter!=null && sessionFilter!=null) {
							boolean foundSession = false, foundChannel = false;
							channelFilterSearch: for (int a=0; a<channelFilter.length; a++) {
								for (int b=0; selectedChannels!=null && b<selectedChannels.length; b++) {
									if (channelFilter[a].equals(selectedChannels[b]) | selectedChannels[b].equals("all channels")) {
										foundChannel = true; break channelFilterSearch;
									}
								}
							}
							sessionFilterSearch: for (int a=0; a<sessionFilter.length; a++) {
								for (int b=0; selectedSessions!=null && b<selectedSessions.length; b++) {
									if (sessionFilter[a].equals(selectedSessions[b]) | selectedSessions[b].equals("all sessions")) {
										foundSession = true; break sessionFilterSearch;
									}
								}
							}
							if (foundSession && foundChannel) {
								int[] rowDimensions = (int[])frameRows[i][14];
								int rowWidth = 0;
								int rowHeight = 0;
								if (rowDimensions!=null) {
									if (rowDimensions.length==2) {
										rowWidth = rowDimensions[0];
										rowHeight = rowDimensions[1];
									} else if (rowDimensions.length==4) {
										rowWidth = rowDimensions[2];
										rowHeight = rowDimensions[3];
									}
								}
								rowDimensions = null;						
								flatList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (double)frameRows[i][3], rowWidth, rowHeight });
								rowWidth = 0; rowHeight = 0;
							}
						}
					}
				}
				selectedChannels = null; selectedSessions = null;
				if (this.isCancelled()) return null;
				// Rows of type frameTypes[6] skip channel and session filtering entirely; only the
				// column 0 selection counts.
				ArrayList<Object[]> badPixelMapList = new ArrayList<Object[]>();
				for (int i=0; i<frameRows.length; i++) {
					if (this.isCancelled()) return null;
					if (((String)frameRows[i][1]).startsWith(AstroPixelProcessor.frameTypes[6]) && ((Boolean)frameRows[i][0]))  {
						int[] rowDimensions = (int[])frameRows[i][14];
						int rowWidth = 0;
						int rowHeight = 0;
						if (rowDimensions!=null) {
							if (rowDimensions.length==2) {
								rowWidth = rowDimensions[0];
								rowHeight = rowDimensions[1];
							} else if (rowDimensions.length==4) {
								rowWidth = rowDimensions[2];
								rowHeight = rowDimensions[3];
							}
						}
						rowDimensions = null;						
						// This entry holds the column 12 String where the other lists hold the
						// column 3 double.
						badPixelMapList.add(new Object[] { (File)frameRows[i][2], (String)frameRows[i][16], (String)frameRows[i][12], rowWidth, rowHeight });
						rowWidth = 0; rowHeight = 0;
					}
				}
				if (this.isCancelled()) return null;
				// One matcher is created per light, with all four candidate lists and the light's
				// date, column 4 value, filter, size and file.
				MasterCalibrationFrameMatcher matchWork = new MasterCalibrationFrameMatcher(biasList, darkList, flatList, badPixelMapList, jDate, meridanOffsetAngle, filter, frameWidth, frameHeight, (File)calibrationRows[k][0], AstroPixelProcessor.frameTypes[0], darkScaling);
				matchWork.execute();
				// Polls every millisecond instead of blocking, so that cancelling this worker also
				// cancels the running matcher before returning null.
				while (!matchWork.isDone()) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// An interrupt during the sleep is turned into a cancel of this worker,
						// which the check just below acts on.
						this.cancel(true);
					}
					if (this.isCancelled()) {
						matchWork.cancel(true);
						matchWork = null;
						return null;
					}
				}

				// Every failure of get() cancels this worker; an ExecutionException also shows an
				// error dialog. The isCancelled check that follows then returns before the null
				// result is indexed.
				Object[] result = null;
				try {
					result = (Object[])matchWork.get();
				} catch (InterruptedException e) {
					this.cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("MasterCalibrationFrameMatcher"));
					this.cancel(true);
				} catch (CancellationException e) {
					this.cancel(true);
				}
				if (this.isCancelled()) return null;
				// The result is read as eight slots in pairs. Slots 0, 2, 4 and 6 are cast to File
				// when the status text is built; slots 1, 3, 5 and 7 are copied as they are.
				calibrationRows[k][1] = result[0]; // master bias
				calibrationRows[k][2] = result[1];
				calibrationRows[k][3] = result[2]; // master dark
				
				calibrationRows[k][4] = result[3];
				calibrationRows[k][5] = result[4]; // master flat
				calibrationRows[k][6] = result[5];
				calibrationRows[k][7] = result[6]; // bad pixel map
				calibrationRows[k][8] = result[7];
				result = null;
				biasList = null;
				darkList = null;
				flatList = null;
				badPixelMapList = null;
				jDate = 0.0; meridanOffsetAngle = 0.0;
				// Scaling stays enabled only when both column 1 and column 3 were matched;
				// otherwise column 9 becomes false and no value is kept.
				if (calibrationRows[k][1] != null && calibrationRows[k][3] != null) {
					calibrationRows[k][9] = darkScaling;
					calibrationRows[k][10] = null;
					// reuse the previous scaling value of the same light frame only if scaling is enabled in both results
					if (previousResults!=null) {
						int length = previousResults.length;
						// Rows are compared by path string, and the first matching previous row
						// decides. If its column 9 and the new one are both true, its column 10
						// value is reused; otherwise column 10 is null. With no matching row,
						// column 10 stays null.
						lightMatchSearch: for (int a=0; a<length; a++) {
							if (((File)previousResults[a][0]).toString().equals(((File)calibrationRows[k][0]).toString())) {
								if ((boolean)calibrationRows[k][9] && (boolean)previousResults[a][9]) {
									calibrationRows[k][10] = previousResults[a][10]; break lightMatchSearch;
								} else {
									calibrationRows[k][10] = null; break lightMatchSearch;
								}
							}
						}
					}
				} else {
					calibrationRows[k][9] = false;
					calibrationRows[k][10] = null;
				}
				if (this.isCancelled()) return null;
	        	// Lines are joined in the order bias, dark, flat, bad pixel map; the bad pixel map
	        	// line has no trailing separator because it always comes last.
	        	String statusMessage = "";
	        	boolean hadMaster = false;
	        	String displayBias = ""; String displayFlat = ""; String displayBadPixelMap = ""; String displayDark = "";
	        	if (calibrationRows[k][1]!=null) {
	        		hadMaster = true;
	        		displayBias = "2) CALIBRATE: frame: "+((File)calibrationRows[k][0]).getName()+" MasterBias :"+((File)calibrationRows[k][1]).getName()+System.lineSeparator();
	        	}
	        	if (calibrationRows[k][5]!=null) {
	        		hadMaster = true;
	        		displayFlat = "2) CALIBRATE: frame: "+((File)calibrationRows[k][0]).getName()+" MasterFlat :"+((File)calibrationRows[k][5]).getName()+System.lineSeparator();
	        	}
	        	if (calibrationRows[k][7]!=null) {
	        		hadMaster = true;
	        		displayBadPixelMap = "2) CALIBRATE: frame: "+((File)calibrationRows[k][0]).getName()+" Bad Pixel Map :"+((File)calibrationRows[k][7]).getName();
	        	}
	        	if (calibrationRows[k][3]!=null) {
	        		hadMaster = true;
	        		displayDark = "2) CALIBRATE: frame: "+((File)calibrationRows[k][0]).getName()+" MasterDark :"+((File)calibrationRows[k][3]).getName()+System.lineSeparator();
	        		if ((boolean)calibrationRows[k][9]) {
	        			displayDark += "2) CALIBRATE: applying dark frame scaling... "+System.lineSeparator();
	        		}
	        	}
	        	if (hadMaster)
	        		statusMessage = "2) CALIBRATE: MATCH CALIBRATION MASTERS: found calibration masters for light frame: "+((File)calibrationRows[k][0]).getName()+System.lineSeparator()+displayBias+displayDark+displayFlat+displayBadPixelMap;
	        	else statusMessage = "2) CALIBRATE: MATCH CALIBRATION MASTERS: DID NOT FIND calibration masters for light frame: "+((File)calibrationRows[k][0]).getName();
	        	hadMaster = false;
	        	displayBias = null; displayDark = null; displayFlat = null; displayBadPixelMap= null;
				// The same text goes to the shared console and to this worker's own panel.
				com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(statusMessage);
				reporter.sendToConsole("writeLineToConsoleString", 0, 0, statusMessage, null, 0, 0);
				statusMessage = null;
			} else {
				// Column 9 is null here, not false, which sets rows of other types apart from
				// lights that found no dark pair.
				calibrationRows[k][1] = null; // master bias
				calibrationRows[k][2] = null;
				calibrationRows[k][3] = null; // master dark

				calibrationRows[k][4] = null;
				calibrationRows[k][5] = null; // master flat
				calibrationRows[k][6] = null;
				calibrationRows[k][7] = null; // bad pixel map
				calibrationRows[k][8] = null;
				calibrationRows[k][9] = null; // darkScaling enabled/disabled
				calibrationRows[k][10] = null; // darkScaling provided value
			}
			// Only light rows advance the count, so other rows repeat the last value. For example,
			// 3 of 4 lights gives 5 + 0.75 × 94 = 75.5, truncated to 75, and the last light
			// reaches 99.
			this.setProgress(Math.min((int)(5.0 + (((double)matchedCount/totalUsedFrames) * 94.0)), 100));
		}
		matchedCount = 0; totalUsedFrames = 0;
		// The final 100 lets propertyChange see the worker as done and dispose the panel.
		this.setProgress(Math.min( 100, 100));
        return calibrationRows;
	}

	 @Override
	public void done() {
		try {
			IntegrationController.calibrationDetails = (Object[][])this.get();
			IntegrationController.processingRunning = false;
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			IntegrationController.appendLog(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS:"));
		}
		previousResults = null;
		// The updater is scheduled on singleTaskPool whatever the outcome, with itself registered
		// as its own listener.
		FrameDetailsUpdater updateWork = new FrameDetailsUpdater(false, null, null, false, false, false, true, null, null);
		updateWork.addPropertyChangeListener(updateWork);
		IntegrationController.singleTaskPool.submit(updateWork);
		IntegrationController.startProcessing(new String("2) CALIBRATE: MATCH CALIBRATION MASTERS: finished"));
		// The panel is released here, so it must not be used after done().
		reporter.dispose();
		reporter = null;
	}

	@Override
	protected Object doInBackground() {
		return matchCalibrationMasters();
	}

}
