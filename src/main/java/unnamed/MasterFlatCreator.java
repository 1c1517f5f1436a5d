/*
 * Builds master flat frames on a background SwingWorker. calibrate first waits on shared
 * CalibrationPanel and frame-list flags, then copies the selected flat rows and groups them by
 * ISO/gain, size and selection lists. For each group it matches bias, dark and dark-flat frames
 * per member and stacks the group through IntegrationWorker, optionally after rescaling every flat
 * inside a MemoryFileMapper. It then saves either the stacked master (optionally blurred) or a
 * fitted smooth model, and can add a rejection map and a bad-pixel map. done registers the saved
 * files, closes any open mapper and sets CalibrationPanel.calibrationsFinished, which the
 * constructor clears.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The doInBackground result is an Object[] with four slots per flat group: saved master file,
 * first and second selection arrays, and rejection-map file. done reads these slots back. As a
 * PropertyChangeListener, propertyChange forwards progress events to
 * IntegrationController2.progressMonitor.
 */
public class MasterFlatCreator 
	    extends SwingWorker<Object, Object> implements PropertyChangeListener
	{
		
		/**
		 * selectedIntegrationMode keeps the constructor's choice so configureForFrameCount can
		 * test it again for each group. integrationMode, rejectionFilter and the two sigmas are
		 * rewritten per group and then handed to IntegrationWorker.
		 */
		private String calibrationMode, integrationMode, selectedIntegrationMode, rejectionFilter;
		private float sigmaLow, sigmaHigh;
		/**
		 * rejectionRequested keeps the caller's wish. saveRejectionMap is recomputed per group and
		 * decides whether a "-rm" file is written after the master.
		 */
		private boolean rejectionRequested, saveRejectionMap;
		/**
		 * Snapshots of CalibrationPanel.flatBlur and CalibrationPanel.flatNormalizationMethod
		 * taken in the constructor, so a running job keeps the choices it started with.
		 */
		private String flatBlurMethod, normalizationMethod;
		
		/**
		 * File-backed store for the current group's flats in the normalization path. It is closed
		 * and nulled after that group's integration, and done closes it if calibrate returned
		 * while it was still open.
		 */
		private MemoryFileMapper frameStore;
		
		/**
		 * A 23-slot header array rebuilt by configureForFrameCount for each group and handed to
		 * the master-flat saver. It is set to null right after the save.
		 */
		private Object[] headerSettings;
		
		/**
		 * Passed unchanged, together with cosmeticEnabled, to whichever bad-pixel map creator runs
		 * for a group.
		 */
		private ArrayList badPixelList;
		
		private boolean cosmeticEnabled;
		
		/**
		 * Every GeneralFrameSaver created in this class writes its FITS file into this directory.
		 */
		private File outputDirectory;
		
		/**
		 * Copies the caller's settings and reads the blur and normalization choices from
		 * CalibrationPanel static fields at construction time rather than when the job runs.
		 */
		public MasterFlatCreator(String calibrationMode, String selectedIntegrationMode, String rejectionFilter, float sigmaLow, float sigmaHigh,
								boolean rejectionRequested, ArrayList badPixelList, boolean cosmeticEnabled, File outputDirectory)
		{
			this.calibrationMode = calibrationMode;
			
			this.selectedIntegrationMode = selectedIntegrationMode;
			// integrationMode starts equal to the selection and is replaced only when the
			// automatic mode is chosen.
			this.integrationMode = selectedIntegrationMode;
			this.rejectionFilter = rejectionFilter;
					
			this.sigmaLow = sigmaLow;
			this.sigmaHigh = sigmaHigh;
			
			this.saveRejectionMap = rejectionRequested;
			// The same flag seeds saveRejectionMap. configureForFrameCount overwrites it for each
			// group before any saving happens.
			this.rejectionRequested = rejectionRequested;
			
			this.flatBlurMethod = CalibrationPanel.flatBlur;
			this.normalizationMethod = CalibrationPanel.flatNormalizationMethod;
			
			// Cleared here and set back to true only at the end of done. Code polling this flag
			// therefore sees the job as running from construction until completion, whether it
			// ends normally, fails or is cancelled.
			CalibrationPanel.calibrationsFinished = false;
			
			this.badPixelList = badPixelList;
			this.cosmeticEnabled = cosmeticEnabled;
			
			this.outputDirectory = outputDirectory;
		}
		
		/**
		 * Copies this worker's progress, 0 to 100 from setProgress, into the shared progress
		 * monitor and writes a status line. For example, 45 yields "Completed 45% ". A cancel
		 * pressed on the monitor becomes cancel(true) here, and calibrate notices it at its next
		 * isCancelled check.
		 */
		@Override public void propertyChange(PropertyChangeEvent evt)
		{
			if ("progress" == evt.getPropertyName())
			{
				int progress = (Integer) evt.getNewValue();
				
				IntegrationController2.progressMonitor.setProgress(progress);
				
				String newline = String.format("Completed %d%% \n", progress);
				
				IntegrationController2.progressMonitor.setStatusText(newline);
				
				if (IntegrationController2.progressMonitor.isCancelled() || isDone())
				{
					if (IntegrationController2.progressMonitor.isCancelled())
					{
							cancel(true);
					}
				}
			}
		}
		
		/**
		 * Derives the integration settings and the header for one group from its member count.
		 * calibrate calls it once per group, after counting members and before loading. It must
		 * run before the master-flat saver reads headerSettings, because that field is nulled
		 * after each save.
		 */
		private void configureForFrameCount(int frameCount)
		{
			headerSettings = null;
			headerSettings = new Object[23];
			
			// Mode integrationMethods[3] is an automatic choice: it stacks with
			// integrationMethods[1] and takes the filter and sigmas from the count table below.
			// selectedIntegrationMode never changes, so the table is applied afresh for each
			// group, and a later group with a different count can get different settings.
			if (selectedIntegrationMode.equals(AstroPixelProcessor.integrationMethods[3]))
			{
				integrationMode = AstroPixelProcessor.integrationMethods[1];
				
				// These tuned values apply only when selectedIntegrationMode equals integrationMethods[3]. In every
				// other mode the rejection filter and sigmas passed to the constructor are kept.
				if ( frameCount <= 4)
				{
					// Up to 4 frames, for example 3, use rejectionFilters[0] with sigmas 6 and 2.
					// That filter also turns off the rejection map and clears the sigma header
					// slots further down.
					rejectionFilter = AstroPixelProcessor.rejectionFilters[0];
					sigmaLow = 6;
					sigmaHigh = 2;
				}
				else if ( frameCount > 4 && frameCount <= 8)
				{
					// From 5 to 8 frames the filter is rejectionFilters[2] with sigmas 6 and 2.
					// From 9 to 12 sigmaHigh rises to 2.1, and from 13 to 16 to 2.2.
					rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
					sigmaLow = 6;
					sigmaHigh = 2;
				}
				else if ( frameCount > 8 && frameCount <= 12)
				{
					rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
					sigmaLow = 6;
					sigmaHigh = 2.1f;
				}
				else if ( frameCount > 12 && frameCount <= 16)
				{
					rejectionFilter = AstroPixelProcessor.rejectionFilters[2];
					sigmaLow = 6;
					sigmaHigh = 2.2f;
				}
				else
				{
					// 17 frames and more switch to rejectionFilters[4]. For example, 17 frames
					// give (17 - 16) / 16 = 0.0625, so sigmaLow is 6.125 and sigmaHigh is 2.59375
					// from the lines below. This is a step up from 2.2 at 16 frames.
					rejectionFilter = AstroPixelProcessor.rejectionFilters[4];
					
					if ( frameCount < 32)
					{
						// Interpolates linearly between 16 and 32. 24 frames give sigmaLow 6 +
						// 2*(8/16) = 7 and sigmaHigh 2.5 + 1.5*0.5 = 3.25. At 32 frames the fixed
						// values 8 and 4 below continue the same line.
						sigmaLow = 6 + 2*((frameCount - 16.0f) / 16.0f);
						sigmaHigh = 2.5f + 1.5f*((frameCount - 16.0f) / 16.0f);
					}
					else
					{
						sigmaLow = 8;
						sigmaHigh = 4;
					}
				}
			}
			
			// Rounding through RoundingUtil applies in every mode, so the values written to the
			// header and passed to IntegrationWorker carry at most five decimals.
			sigmaLow = RoundingUtil.roundToFiveDecimals(sigmaLow);
			sigmaHigh = RoundingUtil.roundToFiveDecimals(sigmaHigh);
			
			// A rejection map is saved only when rejection was requested and the chosen method is
			// not rejectionFilters[0].
			if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0]))
			{
				
				// The else branch also matters: a filter that rejects but has no request leaves
				// saveRejectionMap false, so no "-rm" file is written for this group.
				if (rejectionRequested)
				{
					saveRejectionMap = true;
				}
				else
				{
					saveRejectionMap = false;
				}
			}
			else
			{
				saveRejectionMap = false;
			}
			
			// Header slots set here are 0 normalization method, 19 scaleEstimators[1], 22 blur
			// method, 6 integration mode, 7 rejection filter, and 10 and 11 low and high sigma.
			// Every other slot stays null because the array was just created.
			headerSettings[0] = normalizationMethod;
			
			headerSettings[19] = AstroPixelProcessor.scaleEstimators[1];
			
			headerSettings[22] = flatBlurMethod;
			
			headerSettings[6] = integrationMode;
			headerSettings[7] = rejectionFilter;
			
			// Sigmas are recorded only when a rejecting filter is active. With
			// rejectionFilters[0], slots 8 to 11 are explicitly null.
			if (!rejectionFilter.equals(AstroPixelProcessor.rejectionFilters[0]))
			{
				headerSettings[8] = null;
				headerSettings[10] = sigmaLow;
				headerSettings[11] = sigmaHigh;
			}
			else
			{
				headerSettings[8] = null;
				headerSettings[9] = null;
				headerSettings[10] = null;
				headerSettings[11] = null;
			}
		}
			
		/**
		 * Runs the whole job on the worker thread. It returns the per-group result array, or null
		 * when cancelled, interrupted, when no flats are selected, or in cold-pixel-only mode. It
		 * first blocks on shared flags, then handles the groups strictly one after another. Every
		 * child worker is awaited by polling isDone, so at most one group is in flight.
		 */
		protected Object[] calibrate()
		{
			// Polls every 250 ms until the calibration run has started. An interrupt ends
			// calibrate with null instead of proceeding.
			while(!CalibrationPanel.started)
			{
				try { Thread.sleep(250); }
				catch (InterruptedException ignore)
				{
					return null;
				}
			}
			
			// The sub-task text depends on the three mode options. An unknown mode keeps whatever
			// text the monitor showed before.
			if (calibrationMode.equals(CalibrationPanel.onlyFlatModeOption))
			{
					IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Creating master flat frame(s)...");
			}
			else if (calibrationMode.equals(CalibrationPanel.onlyColdPixelModeOption))
			{
					IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Collecting cold pixels from flats");
			}
			else if (calibrationMode.equals(CalibrationPanel.bothFlatModesOption))
			{
					IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Collecting cold pixels from flats & creating master flat frame(s)...");
			}
			
			if (this.isCancelled())
			{
					return null;
			}
			
			// currentStep counts calibration steps begun and places this job's share of the bar.
			// For example, progressStep 0.5 and currentStep 2 give (0.005 + 0.5) * 90 = 45.45,
			// shown as 45. Math.min keeps the value within setProgress's 0 to 100 range, outside
			// which SwingWorker throws.
			CalibrationPanel.currentStep++;
			setProgress(Math.min((int) ((0.01 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
			
			// Flats are processed only after the lights stage reports finished.
			while(!CalibrationPanel.lightsFinished)
			{
				try { Thread.sleep(500); }
				catch (InterruptedException ignore)
				{
					return null;
				}
			}
			
			// Waits until the bias, flat and dark use-flags are all true. If any stays false, this
			// loop polls every 500 ms until interrupted.
			while( !CalibrationPanel.useBiasFrames || !CalibrationPanel.useFlatFrames || !CalibrationPanel.useDarkFrames)
			{
				try { Thread.sleep(500); }
				catch (InterruptedException ignore)
				{
					return null;
				}
			}
			
			// Waits for IntegrationController.singleTaskPool to drain its queue. The fixed 500 ms
			// sleep after it adds a further pause before the frame list is checked.
			while(IntegrationController.singleTaskPool.getQueue().size() > 0)
			{
				try { Thread.sleep(500); }
				catch (InterruptedException ignore)
				{
					return null;
				}
			}
			
			try { Thread.sleep(500); }
			catch (InterruptedException ignore)
			{
					return null;
			}
			
			// Waits until no FrameDetailsUpdater is updating, the frame list is visible and its
			// counter is 0, so the row snapshot taken next does not change under it.
			while(FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0 )
			{
				try { Thread.sleep(500); }
				catch (InterruptedException ignore)
				{
					return null;
				}
			}
			
			// The bar stays indeterminate while the rows are grouped, until calibrate reports
			// progress again.
			IntegrationController2.progressMonitor.setIndeterminate(true);
			
			// Copies of the shared frame table and the per-file selection table are taken via
			// MatrixOperations.copy, and every later lookup reads these copies. Columns used from
			// frameRows are 0 selected, 1 type label, 2 file, 3 ISO or gain, 4 exposure, 12 the
			// string later used as url, 14 dimensions, 15 CFA flag or pattern, and 16 the frame
			// label.
			Object[][] rowDataMatrix = MatrixOperations.copy(IntegrationController.frameRows);
			
			Object[][] channelData = MatrixOperations.copy(IntegrationController.filterSessionRows);
			
			int totalSelected = 0;
			
			// first analyze selection list
			for (int row = 0; row < rowDataMatrix.length; row++)
			{
				// A row counts as a flat when its type label starts with frameTypes[1] and it is
				// selected. This first pass only counts them so the picks array can be sized
				// exactly.
				if ( ((String) rowDataMatrix[row][1]).startsWith(AstroPixelProcessor.frameTypes[1]) )
				{
					Boolean chosen = (Boolean) rowDataMatrix[row][0];
					
					if (chosen)
					{
						totalSelected++;
						
						if (this.isCancelled())
						{
							return null;
						}
					}
				}
			}
			
			// No selected flats makes calibrate return null, which done treats as having no files
			// to register.
			if (totalSelected == 0)
			{
				return null;
			}
			
			if (this.isCancelled())
			{
				return null;
			}
			
			// Same progress formula as above, at 3% of this step.
			setProgress(Math.min((int) ((0.03 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
			
			// second, put information in array
			Object[][] picks = new Object[totalSelected][13];
			// Each picks row holds 0 label, 1 file, 2 ISO/gain, 3 exposure, 4 group number, 5
			// grouped flag, 6 frame-table column 12, 7 CFA column, 8 column 16, 9 and 10 selection
			// arrays or null, and 11 and 12 width and height (0 when unknown). Column 4 starts at
			// 0 for every row and is assigned in the grouping pass.
			int flatGroupCount = 0;
			
			int position = 0;
			
			for (int row = 0; row < rowDataMatrix.length; row++)
			{
				if ( ((String) rowDataMatrix[row][1]).startsWith(AstroPixelProcessor.frameTypes[1]) )
				{
					Boolean chosen = (Boolean) rowDataMatrix[row][0];
					
					if (chosen)
					{
						// The casts fix the column types: a frame table row whose label column is
						// not a String, or whose file column is not a File, fails here with
						// ClassCastException.
						picks[position][0] = (String) rowDataMatrix[row][1]; // label
						picks[position][1] = (File) rowDataMatrix[row][2]; // File
						
						// ISO or gain
						picks[position][2] = ((Double) rowDataMatrix[row][3]).doubleValue();
						// exposure
						picks[position][3] = ((Double) rowDataMatrix[row][4]).doubleValue();
						
						// group number
						picks[position][4] = flatGroupCount;
						// analyzed?
						picks[position][5] = false;
						
						picks[position][6] = (String) rowDataMatrix[row][12];
						
						picks[position][7] = (String) rowDataMatrix[row][15];
						picks[position][8] = (String) rowDataMatrix[row][16];
						
						String cfaFlag = (String) rowDataMatrix[row][15];
						String bayerPattern = "";
						
						// A CFA column value other than "no" or "yes" is the Bayer pattern itself.
						// It implies CFA data, so it is moved to bayerPattern and the flag becomes
						// "yes".
						if (!cfaFlag.equals("no") && !cfaFlag.equals("yes"))
						{
							bayerPattern = cfaFlag;
							cfaFlag = "yes";
						}
						
						if (CalibrationPanel.forceCfa)
						{
							cfaFlag = "yes";
							
							if (CalibrationPanel.bayerPattern.equals(AstroPixelProcessor.bayerPatterns[0]))
							{
								bayerPattern = "RGGB";
							}
						}
						
						// A two-element dimension array holds width and height directly, and a
						// four-element one holds them at indices 2 and 3. A null array or any
						// other length keeps 0 by 0, and such frames still group together by size.
						int[] dimsOfImage = (int[]) rowDataMatrix[row][14];
						
						picks[position][11] = 0;
						picks[position][12] = 0;
						
						if (dimsOfImage != null)
						{
							if (dimsOfImage.length == 2)
							{
								picks[position][11] = dimsOfImage[0];
								picks[position][12] = dimsOfImage[1];
							}
							else if (dimsOfImage.length == 4)
							{
								picks[position][11] = dimsOfImage[2];
								picks[position][12] = dimsOfImage[3];
							}
						}
						
						// obtain channel selection if any
						if (channelData != null)
						{
							// look for url and channel selection array
							String currentItemPath = ((File) rowDataMatrix[row][2]).toString();
							
							// Finds the selection row whose file path string equals this flat's
							// path. The first match wins, and a flat with no row keeps null in
							// columns 9 and 10.
							for (int channelRow = 0; channelRow < channelData.length; channelRow++)
							{
								if (currentItemPath.equals(((File) channelData[channelRow][0]).toString()) )
								{
									if (channelData[channelRow][1] != null)
									{
										picks[position][9] = (String[]) channelData[channelRow][1];
									}
									
									if (channelData[channelRow][2] != null)
									{
										picks[position][10] = (String[]) channelData[channelRow][2];
									}
									
									break;
								}
							}
						}
						
						// position advances only for selected flats, so it ends equal to
						// totalSelected.
						position++;
						
						if (this.isCancelled())
						{
							return null;
						}
					}
				}
			}
			
			// third, analyze information in array
			int widthOfInterest = 0, heightOfInterest = 0;
			
			String[] channelDataOfInterest = null, channelDataOfInterest2 = null;
			
			// Groups picks by equal ISO/gain, width and height and, when the group leader has
			// selection lists, by sharing an entry with each of them. Example with ISO 100, 200,
			// 100 and equal sizes: pick 0 leads group 1, pick 1 is marked for group 2 as a
			// deviance, and pick 2 joins group 1. Then pick 1 leads group 2, finds no unassigned
			// deviant, and the loop breaks with two groups.
			for (int k = 0; k < picks.length; k++)
			{
				if (this.isCancelled())
				{
					return null;
				}
				
				// grouping already set?
				if (!picks[k][5].equals(true))
				{
					// set it as first group member
					picks[k][5] = true;
					// The first unassigned pick becomes the leader. Group numbers therefore run 1,
					// 2, 3 in the order of each group's first pick in the frame table.
					flatGroupCount++;
					picks[k][4] = flatGroupCount;
					
					boolean devianceFound = false;
					
					// The leader's ISO/gain, selections and size are what every later pick is
					// compared against. Other members are never compared with one another.
					double isoOfInterest = (Double) picks[k][2];
					
					// These selections are taken from the new leader. A group leader without
					// selections leaves them null.
					channelDataOfInterest = null;
					channelDataOfInterest2 = null;
					if (picks[k][9] != null)
					{
						channelDataOfInterest = (String[]) picks[k][9];
					}
					
					if (picks[k][10] != null)
					{
						channelDataOfInterest2 = (String[]) picks[k][10];
					}
					
					widthOfInterest = (Integer) picks[k][11];
					heightOfInterest = (Integer) picks[k][12];
					
					// search for frames with equal iso, dimensions and channel selection
					for (int m = k+1; m < picks.length; m++)
					{
						// When the leader has no selections, a pick joins on equal ISO/gain and
						// size alone; the pick's own selection lists are not looked at.
						if (channelDataOfInterest == null && channelDataOfInterest2 == null)
						{
							if (!(((Double) picks[m][2]).doubleValue() == isoOfInterest &&
									((Integer) picks[m][11]).intValue() == widthOfInterest &&
									((Integer) picks[m][12]).intValue() == heightOfInterest) &&
									!(Boolean) picks[m][5])
							{
								// new grouping
								picks[m][4] = flatGroupCount+1;
								// A non-matching unassigned pick is tentatively given the next
								// group number. It is relabelled when it later leads or joins a
								// group, and devianceFound keeps the outer loop running.
								devianceFound = true;
							}
							else
							{
								// if analyzed we dont want to change grouping
								if (picks[m][5].equals(false))
								{
									// set it as group member
									picks[m][5] = true;
									// Only unassigned picks join. A pick already placed in an
									// earlier group also reaches this else branch but keeps its
									// number.
									picks[m][4] = flatGroupCount;
								}
							}
						}
						else if (channelDataOfInterest != null && channelDataOfInterest2 == null)
						{
							// When the leader has only a first selection list, a pick matches if
							// any entry of its first list equals any entry of the leader's. A pick
							// without a first list never matches. No wildcard entries are
							// recognised in grouping, unlike in the calibration-frame matching
							// below.
							boolean found = false;
							
							if (picks[m][9] != null)
							{
								String[] nextChannelData1 = (String[]) picks[m][9];
								
								loopA:
								for (int i = 0; i < nextChannelData1.length; i++)
								{
									for (int j = 0; j < channelDataOfInterest.length; j++)
									{
										if (nextChannelData1[i].equals(channelDataOfInterest[j]))
										{
											found = true;
											break loopA;
										}
									}
								}
							}
							
							// found must be true in addition to equal ISO/gain and size, so for
							// example ISO 100 with lists {"L"} and {"R"} ends up in separate
							// groups.
							if (!(((Double) picks[m][2]).doubleValue() == isoOfInterest &&
									((Integer) picks[m][11]).intValue() == widthOfInterest &&
									((Integer) picks[m][12]).intValue() == heightOfInterest &&
									found == true) &&
									!(Boolean) picks[m][5])
							{
								// new grouping
								picks[m][4] = flatGroupCount+1;
								devianceFound = true;
							}
							else
							{
								// if analyzed we dont want to change grouping
								if (picks[m][5].equals(false))
								{
									// set it as group member
									picks[m][5] = true;
									picks[m][4] = flatGroupCount;
								}
							}
						}
						else if (channelDataOfInterest == null && channelDataOfInterest2 != null)
						{
							// Same test on the second selection list, used when only that list is
							// set on the leader.
							boolean found = false;
							
							if (picks[m][10] != null)
							{
								String[] nextChannelData2 = (String[]) picks[m][10];
								
								loopB:
								for (int i = 0; i < nextChannelData2.length; i++)
								{
									for (int j = 0; j < channelDataOfInterest2.length; j++)
									{
										if (nextChannelData2[i].equals(channelDataOfInterest2[j]) )
										{
											found = true;
											break loopB;
										}
									}
								}
							}
							
							if (!(((Double) picks[m][2]).doubleValue() == isoOfInterest &&
									((Integer) picks[m][11]).intValue() == widthOfInterest &&
									((Integer) picks[m][12]).intValue() == heightOfInterest &&
									found == true) &&
									!(Boolean) picks[m][5])
							{
								// new grouping
								picks[m][4] = flatGroupCount+1;
								devianceFound = true;
							}
							else
							{
								// if analyzed we dont want to change grouping
								if (picks[m][5].equals(false))
								{
									// set it as group member
									picks[m][5] = true;
									picks[m][4] = flatGroupCount;
								}
							}
						}
						else if (channelDataOfInterest != null && channelDataOfInterest2 != null)
						{
							// When the leader has both lists, a pick must share an entry with the
							// leader in the first list and also in the second.
							boolean found = false;
							
							if (picks[m][9] != null)
							{
								String[] nextChannelData1 = (String[]) picks[m][9];
								
								loopC:
								for (int i = 0; i < nextChannelData1.length; i++)
								{						
									for (int j = 0; j < channelDataOfInterest.length; j++)
									{
										if (nextChannelData1[i].equals(channelDataOfInterest[j]) )
										{
											found = true;
											break loopC;
										}
									}
								}
							}
							
							// second selection
							boolean found2 = false;
							
							if (picks[m][10] != null)
							{
								String[] nextChannelData2 = (String[]) picks[m][10];
								
								loopD:
								for (int i = 0; i < nextChannelData2.length; i++)
								{
									for (int j = 0; j < channelDataOfInterest2.length; j++)
									{
										if (nextChannelData2[i].equals(channelDataOfInterest2[j]) )
										{
											found2 = true;
											break loopD;
										}
									}
								}
							}
							
							if (!(((Double) picks[m][2]).doubleValue() == isoOfInterest &&
									((Integer) picks[m][11]).intValue() == widthOfInterest &&
									((Integer) picks[m][12]).intValue() == heightOfInterest &&
									found2 == true && found == true) &&
									!(Boolean) picks[m][5])
							{
								// new grouping
								picks[m][4] = flatGroupCount+1;
								devianceFound = true;
							}
							else
							{
								// if analyzed we dont want to change grouping
								if (picks[m][5].equals(false))
								{
									// set it as group member
									picks[m][5] = true;
									picks[m][4] = flatGroupCount;
								}
							}
						}
					}
					
					// If a leader's scan finds no deviant pick, every later pick is already
					// grouped, so the loop stops early.
					if (devianceFound == false)
					{
						break;
					}
				}
			}
			
			String groupMessage = "2) CALIBRATE: will create " + flatGroupCount + " MasterFlat frames...";
			
			// The group count is written to the local console and also sent through the progress
			// monitor's console channel; the same pair of calls is used for every message below.
			ConsolePanel.writeLine(groupMessage);
			
			IntegrationController2.progressMonitor.sendToConsole(
					"writeLineToConsoleString", 0, 0, groupMessage, null, 0, 0);
			
			if (this.isCancelled())
			{
					return null;
			}
			
			setProgress(Math.min((int) ((0.05 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
			
			// integrationResults holds the stacked master of the current group. masterFrameResults
			// has four slots per group starting at (group - 1) * 4: saved master, first and second
			// selections, rejection-map file. Slots stay null for a group that is skipped or not
			// saved.
			Object[] integrationResults = new Object[5];
			
			Object[] masterFrameResults = new Object[4 * flatGroupCount];
				
			// The share of the group progress range taken by one group, for example 0.25 with four
			// groups.
			double stepHere = 1.0 / flatGroupCount;
			
			// For each group, calibrate gathers its attributes, matches calibration frames for
			// every member, stacks, optionally builds a bad-pixel map, and then saves the master
			// flat.
			flatLoop:
			for (int group = 1; group <= flatGroupCount; group++)
			{
				// discover how much items in group
				double isoGain = 0;
				String url = "";
				double expo = 0;
				String cfaString = "";
				Boolean cfaFlag = false;
				String bayerPattern = "";
				String[] channel1Selections = null;
				String[] channel2Selections = null;
				int width = 0, height = 0;
				int members = 0;
				
				// Scans all picks for this group. Scalar attributes such as ISO/gain, url, size
				// and selections come from the last member found, while members counts how many
				// there are.
				for (int k = 0; k < picks.length; k++)
				{
					if (((Integer) picks[k][4]).intValue() == group)
					{
						members++;
						
						isoGain = (Double) picks[k][2];
						url = (String) picks[k][6];
						
						cfaString = (String) picks[k][7];

						// A CFA column holding a pattern rather than "yes" or "no" supplies
						// bayerPattern, and both cfaString and cfaFlag are switched to the CFA
						// state.
						if (!cfaString.equals("no") && !cfaString.equals("yes"))
						{
							bayerPattern = cfaString;
							cfaString = "yes";
							cfaFlag = true;
						}
						
						// With the cosmetic flag set, every flat is treated as CFA. Its pattern
						// comes from CalibrationPanel.bayerPattern, and bayerPatterns[0] falls
						// back to "RGGB".
						if (CalibrationPanel.forceCfa)
						{
							// Here bayerPattern is taken from CalibrationPanel, replacing any
							// pattern read from the frame column.
							cfaString = "yes";
							cfaFlag = true;
							bayerPattern = CalibrationPanel.bayerPattern;
							
							if (bayerPattern.equals(AstroPixelProcessor.bayerPatterns[0]))
							{
								bayerPattern = "RGGB";
							}
						}
						
						channel1Selections = (String[]) picks[k][9];
						channel2Selections = (String[]) picks[k][10];
						
						width = (Integer) picks[k][11];
						height = (Integer) picks[k][12];
					}
				}
				
				// Joins the first selection list with underscores, so {"L","R"} gives "L_R". A
				// null list leaves channel1Part null.
				String channel1Part = null;
				
				if (channel1Selections != null)
				{
					for (int c = 0; c < channel1Selections.length; c++)
					{
						if (c == 0)
						{
							channel1Part = channel1Selections[c];
						}
						else
						{
							channel1Part = channel1Part + "_" + channel1Selections[c];
						}
					}
				}
				
				String channel2Part = null;
				
				// Same joining for the second list. An empty array also leaves the part null
				// because the loop body never runs.
				if (channel2Selections != null)
				{
					for (int c = 0; c < channel2Selections.length; c++)
					{
						if (c == 0)
						{
							channel2Part = channel2Selections[c];
						}
						else
						{
							channel2Part = channel2Part + "_" + channel2Selections[c];
						}
					}
				}
				
				String additionalPart = "";
				
				String channelPart;
				
				// channelPart tags messages and file names. Parts "L_R" and "S1" give "-L_R-S1", a
				// single part gives one dash prefix, and no parts give an empty string.
				if (channel1Part == null && channel2Part == null)
				{
					channelPart = "";
				}
				else if (channel1Part != null && channel2Part == null)
				{
					channelPart = "-" +  channel1Part;
				}
				else if (channel1Part == null && channel2Part != null)
				{
					channelPart = "-" +  channel2Part;
				}
				else
				{
					channelPart = "-" +  channel1Part + "-" + channel2Part;
				}
				
				// For example, width 6000 and height 4000 give "6000x4000"; unknown sizes give
				// "0x0".
				String dimensionsFragment = Integer.toString(width) + "x" + Integer.toString(height);
				
				// Rounded once more before display. The matcher below still receives each member's
				// own rounded ISO/gain.
				isoGain = RoundingUtil.roundToFiveDecimals(isoGain);
				
				String creatingMessage = "2) CALIBRATE: creating MasterFlat, ISO/gain: " + isoGain + " DIM: " + dimensionsFragment + channelPart;
				
				IntegrationController2.progressMonitor.setSubTaskString(creatingMessage);
				
				ConsolePanel.writeLine(creatingMessage);

				IntegrationController2.progressMonitor.sendToConsole(
						"writeLineToConsoleString", 0, 0, creatingMessage, null, 0, 0);
				
				if (this.isCancelled())
				{
					return null;
				}
				
				// A group without members shows a warning dialog and is skipped, leaving its four
				// result slots null.
				if (members < 1 )
				{
					JOptionPane.showMessageDialog(
							AstroPixelProcessor.mainFrame, 
							"Please supply at least 1 frame for stacking",
							"We will not stack zero frames...",
							JOptionPane.WARNING_MESSAGE);
					
					continue flatLoop;
				}
				
				int counter = 0;
				
				if (this.isCancelled())
				{
					return null;
				}
				
				// The cache of MasterCalibrationFrameMatcher is reset before each group is
				// matched.
				MasterCalibrationFrameMatcher.resetCache();
				
				// Each member row holds 0 flat file, 1 and 2 dark-flat file and label, 3 and 4
				// bias file and label, 7 and 8 dark file and label, 9 the dark-scaling flag, and
				// 10 normalization data, which is filled only after loading when dark scaling is
				// on.
				Object[][] allRowsToAnalyze = new Object[members][11];
				
				// The group's member count goes in as the frame count, so the sigma and
				// rejection choice below scale with how many flats are stacked.
				configureForFrameCount(members);
				
				// One loader per member is built now and executed either by this method in the
				// normalization path or by IntegrationWorker otherwise.
				GeneralImageLoader[] loaderPool = new GeneralImageLoader[members];
				
				// counter numbers members in picks order. loaderPool and allRowsToAnalyze
				// therefore line up with the later flatIndex loop, which walks picks in the same
				// order.
				for (int row = 0; row < picks.length; row++)
				{
					if (this.isCancelled())
					{
						return null;
					}
					
					if (((Integer) picks[row][4]).intValue() == group)
					{
						// counter is the next free member slot; it advances at the end of this
						// row's work, after the loader is stored.
						allRowsToAnalyze[counter][0] = (File) picks[row][1]; // File
						
						String[] channel1Data = null, channel2Data = null;
						
						// obtain channel selection if any
						if (channelData != null)
						{
							String currentItemPath = ((File) picks[row][1]).toString();
							
							for (int channelRow = 0; channelRow < channelData.length; channelRow++)
							{
								if (currentItemPath.equals(((File) channelData[channelRow][0]).toString()) )
								{
									if (channelData[channelRow][1] != null)
									{
										channel1Data = (String[]) channelData[channelRow][1];
									}
									
									if (channelData[channelRow][2] != null)
									{
										channel2Data = (String[]) channelData[channelRow][2];
									}
									
									break;
								}
							}
						}
						
						// The used flags start false. They are set when a candidate is found in
						// the lists below, or when the matcher returns a file.
						boolean biasUsed = false;
						boolean darkUsed = false;
						boolean darkFlatUsed = false;
						File matchingDarkFlatFile = null, matchingBiasFile = null, matchingDarkFile = null;
						String darkFlatLabel = null, biasLabel = null, darkLabel = null;
						
						allRowsToAnalyze[counter][9] = CalibrationPanel.darkScaling;
						allRowsToAnalyze[counter][10] = null;
						
						// The dark-scaling setting doubles as the loader's normalize argument.
						// flatNormalizationData stays null and tempFileFormat is
						// flatBlurOptions[0].
						boolean normalize = CalibrationPanel.darkScaling;
						double[] flatNormalizationData = null;
						String tempFileFormat = AstroPixelProcessor.flatBlurOptions[0];
						double ISO = (Double) picks[row][2];
						expo = (Double) picks[row][3];
						url = (String) picks[row][6];
						
						// isoGain, expo and url now hold this member's own values, so the matcher
						// gets the current flat's data rather than the group summary.
						isoGain = RoundingUtil.roundToFiveDecimals(ISO);
						
						int frameWidth = (Integer) picks[row][11];
						int frameHeight = (Integer) picks[row][12];
						
						if (this.isCancelled())
						{
							return null;
						}
						
						// match to bias
						ArrayList<Object[]> prematchedBiasArrayList = new ArrayList<Object[]>();
						
						// Bias candidates are selected frames whose type starts with
						// frameTypes[12]. A flat without selections accepts every bias. Otherwise
						// the bias must share an entry with the flat's lists, and "all channels"
						// on either side matches any first-list entry while "all sessions" matches
						// any second-list entry.
						for (int index = 0; index < rowDataMatrix.length; index++)
						{
							if ( ((String) rowDataMatrix[index][1]).startsWith(AstroPixelProcessor.frameTypes[12]) 
									&& (Boolean) rowDataMatrix[index][0])
							{
								String[] channel1DataBias = null, channel2DataBias = null;
								
								if (channelData != null)
								{
									String currentItemPath = ((File) rowDataMatrix[index][2]).toString();
									
									for (int channelRow = 0; channelRow < channelData.length; channelRow++)
									{
										if (currentItemPath.equals(((File) channelData[channelRow][0]).toString()) )
										{
											if (channelData[channelRow][1] != null)
											{
												channel1DataBias = (String[]) channelData[channelRow][1];
											}
											
											if (channelData[channelRow][2] != null)
											{
												channel2DataBias = (String[]) channelData[channelRow][2];
											}
											
											break;
										}
									}
								}
								
								if (channel1Data == null && channel2Data == null)
								{
									biasUsed = true;
									
									// A candidate row holds 0 file, 1 label column, 2 ISO/gain, 3
									// exposure, and 4 and 5 width and height, using the same
									// dimension rules as for flats.
									Object[] prematchedBiasPair = new Object[6];
									prematchedBiasPair[0] = (File) rowDataMatrix[index][2];
									prematchedBiasPair[1] = (String) rowDataMatrix[index][16];
									prematchedBiasPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
									prematchedBiasPair[3] = ((Double) rowDataMatrix[index][4]).doubleValue();
									
									int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
									
									prematchedBiasPair[4] = 0;
									prematchedBiasPair[5] = 0;
									
									if (dimsOfImage != null)
									{
										if (dimsOfImage.length == 2)
										{
											prematchedBiasPair[4] = dimsOfImage[0];
											prematchedBiasPair[5] = dimsOfImage[1];
										}
										else if (dimsOfImage.length == 4)
										{
											prematchedBiasPair[4] = dimsOfImage[2];
											prematchedBiasPair[5] = dimsOfImage[3];
										}
									}
									
									prematchedBiasArrayList.add(prematchedBiasPair);
								}
								else
								{
									if (channel1Data != null && channel2Data == null)
									{
										boolean found = false;
										
										loop1:
										for (int i = 0; i < channel1Data.length; i++)
										{
											// A bias without a first list has no entries to
											// compare, so the inner loop does not run and the bias
											// is never a candidate in this case.
											for (int j = 0; channel1DataBias != null && j < channel1DataBias.length; j++)
											{
												if (channel1Data[i].equals(channel1DataBias[j])
														| channel1DataBias[j].equals("all channels")
														| channel1Data[i].equals("all channels"))
												{
													found = true;
													
													break loop1;
												}
											}
										}
										
										if (found)
										{
											biasUsed = true;
											
											Object[] prematchedBiasPair = new Object[6];
											prematchedBiasPair[0] = (File) rowDataMatrix[index][2];
											prematchedBiasPair[1] = (String) rowDataMatrix[index][16];
											prematchedBiasPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
											prematchedBiasPair[3] = ((Double) rowDataMatrix[index][4]).doubleValue();
											
											int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
											
											prematchedBiasPair[4] = 0;
											prematchedBiasPair[5] = 0;
											
											if (dimsOfImage != null)
											{
												if (dimsOfImage.length == 2)
												{
													prematchedBiasPair[4] = dimsOfImage[0];
													prematchedBiasPair[5] = dimsOfImage[1];
												}
												else if (dimsOfImage.length == 4)
												{
													prematchedBiasPair[4] = dimsOfImage[2];
													prematchedBiasPair[5] = dimsOfImage[3];
												}
											}
											
											prematchedBiasArrayList.add(prematchedBiasPair);
										}
										
										// The continue skips the remaining branches, which cannot
										// apply once this one has run.
										continue;
									}
									
									if (channel1Data == null && channel2Data != null)
									{
										boolean found = false;
										
										loop1:
										for (int i = 0; i < channel2Data.length; i++)
										{
											for (int j = 0; channel2DataBias != null && j < channel2DataBias.length; j++)
											{
												if (channel2Data[i].equals(channel2DataBias[j]) 
														| channel2DataBias[j].equals("all sessions")
														| channel2Data[i].equals("all sessions"))
												{
													found = true;
													
													break loop1;
												}
											}
										}
										
										if (found)
										{
											biasUsed = true;
											
											Object[] prematchedBiasPair = new Object[6];
											prematchedBiasPair[0] = (File) rowDataMatrix[index][2];
											prematchedBiasPair[1] = (String) rowDataMatrix[index][16];
											prematchedBiasPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
											prematchedBiasPair[3] = ((Double) rowDataMatrix[index][4]).doubleValue();
											
											int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
											
											prematchedBiasPair[4] = 0;
											prematchedBiasPair[5] = 0;
											
											if (dimsOfImage != null)
											{
												if (dimsOfImage.length == 2)
												{
													prematchedBiasPair[4] = dimsOfImage[0];
													prematchedBiasPair[5] = dimsOfImage[1];
												}
												else if (dimsOfImage.length == 4)
												{
													prematchedBiasPair[4] = dimsOfImage[2];
													prematchedBiasPair[5] = dimsOfImage[3];
												}
											}
											
											prematchedBiasArrayList.add(prematchedBiasPair);
										}
										
										continue;
									}
									
									// With both lists on the flat, the bias must match on the
									// first list and on the second list.
									if (channel1Data != null && channel2Data != null)
									{
										boolean channelFound = false;
										
										loop1:
										for (int i = 0; i < channel1Data.length; i++)
										{
											for (int j = 0; channel1DataBias != null && j < channel1DataBias.length; j++)
											{
												if (channel1Data[i].equals(channel1DataBias[j])
														| channel1DataBias[j].equals("all channels")
														| channel1Data[i].equals("all channels"))
												{
													channelFound = true;
													
													break loop1;
												}
											}
										}
										
										boolean sessionFound = false;
										
										loop2:
										for (int i = 0; i < channel2Data.length; i++)
										{
											for (int j = 0; channel2DataBias != null && j < channel2DataBias.length; j++)
											{
												if (channel2Data[i].equals(channel2DataBias[j])
														| channel2DataBias[j].equals("all sessions")
														| channel2Data[i].equals("all sessions"))
												{
													sessionFound = true;
													
													break loop2;
												}
											}
										}
										
										if (sessionFound && channelFound)
										{
											biasUsed = true;
											
											Object[] prematchedBiasPair = new Object[6];
											prematchedBiasPair[0] = (File) rowDataMatrix[index][2];
											prematchedBiasPair[1] = (String) rowDataMatrix[index][16];
											prematchedBiasPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
											prematchedBiasPair[3] = ((Double) rowDataMatrix[index][4]).doubleValue();
											
											int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
											
											prematchedBiasPair[4] = 0;
											prematchedBiasPair[5] = 0;
											
											if (dimsOfImage != null)
											{
												if (dimsOfImage.length == 2)
												{
													prematchedBiasPair[4] = dimsOfImage[0];
													prematchedBiasPair[5] = dimsOfImage[1];
												}
												else if (dimsOfImage.length == 4)
												{
													prematchedBiasPair[4] = dimsOfImage[2];
													prematchedBiasPair[5] = dimsOfImage[3];
												}
											}
											
											prematchedBiasArrayList.add(prematchedBiasPair);
										}
									}
								}
							}
						}
						
						// match to darks
						ArrayList<Object[]> prematchedDarkArrayList = new ArrayList<Object[]>();
						
						// Every selected dark, with type prefix frameTypes[6], is a candidate
						// regardless of selections. Its row keeps file, label, frame-table column
						// 12 and size, but no ISO or exposure, so the choice among darks is left
						// to the matcher.
						for (int index = 0; index < rowDataMatrix.length; index++)
						{
							if ( ((String) rowDataMatrix[index][1]).startsWith(AstroPixelProcessor.frameTypes[6]) 
									&& (Boolean) rowDataMatrix[index][0])
							{
								darkUsed = true;
								
								Object[] prematchedDarkPair = new Object[5];
								prematchedDarkPair[0] = (File) rowDataMatrix[index][2];
								prematchedDarkPair[1] = (String) rowDataMatrix[index][16];
								prematchedDarkPair[2] = (String) rowDataMatrix[index][12];
								
								int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
								
								prematchedDarkPair[3] = 0;
								prematchedDarkPair[4] = 0;
								
								if (dimsOfImage != null)
								{
									if (dimsOfImage.length == 2)
									{
										prematchedDarkPair[3] = dimsOfImage[0];
										prematchedDarkPair[4] = dimsOfImage[1];
									}
									else if (dimsOfImage.length == 4)
									{
										prematchedDarkPair[3] = dimsOfImage[2];
										prematchedDarkPair[4] = dimsOfImage[3];
									}
								}
								
								prematchedDarkArrayList.add(prematchedDarkPair);
							}
						}
						
						// match to dark flats
						ArrayList<Object[]> prematchedDarkFlatArrayList = new ArrayList<Object[]>();

						// Dark flats, with prefix frameTypes[9], follow the same selection rules
						// as biases. Their rows carry file, label, ISO/gain and size but no
						// exposure.
						for (int index = 0; index < rowDataMatrix.length; index++)
						{
							if ( ((String) rowDataMatrix[index][1]).startsWith(AstroPixelProcessor.frameTypes[9]) 
									&& (Boolean) rowDataMatrix[index][0])
							{
								String[] channel1DataDarkFlat = null, channel2DataDarkFlat = null;
								
								if (channelData != null)
								{
									String currentItemPath = ((File) rowDataMatrix[index][2]).toString();
									
									for (int channelRow = 0; channelRow < channelData.length; channelRow++)
									{
										if (currentItemPath.equals(((File) channelData[channelRow][0]).toString()) )
										{
											if (channelData[channelRow][1] != null)
											{
												channel1DataDarkFlat = (String[]) channelData[channelRow][1];
											}
											
											if (channelData[channelRow][2] != null)
											{
												channel2DataDarkFlat = (String[]) channelData[channelRow][2];
											}
											
											break;
										}
									}
								}
								
								if (channel1Data == null && channel2Data == null)
								{
									darkFlatUsed = true;
									
									Object[] prematchedDarkFlatPair = new Object[5];
									prematchedDarkFlatPair[0] = (File) rowDataMatrix[index][2];
									prematchedDarkFlatPair[1] = (String) rowDataMatrix[index][16];
									prematchedDarkFlatPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
									
									int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
									
									prematchedDarkFlatPair[3] = 0;
									prematchedDarkFlatPair[4] = 0;
									
									if (dimsOfImage != null)
									{
										if (dimsOfImage.length == 2)
										{
											prematchedDarkFlatPair[3] = dimsOfImage[0];
											prematchedDarkFlatPair[4] = dimsOfImage[1];
										}
										else if (dimsOfImage.length == 4)
										{
											prematchedDarkFlatPair[3] = dimsOfImage[2];
											prematchedDarkFlatPair[4] = dimsOfImage[3];
										}
									}
									
									prematchedDarkFlatArrayList.add(prematchedDarkFlatPair);
								}
								else
								{
									if (channel1Data != null && channel2Data == null)
									{
										boolean found = false;
										
										loop1:
										for (int i = 0; i < channel1Data.length; i++)
										{
											for (int j = 0; channel1DataDarkFlat != null && j < channel1DataDarkFlat.length; j++)
											{
												if (channel1Data[i].equals(channel1DataDarkFlat[j])
														| channel1DataDarkFlat[j].equals("all channels")
														| channel1Data[i].equals("all channels"))
												{
													found = true;
													
													break loop1;
												}
											}
										}
										
										if (found)
										{
											darkFlatUsed = true;
											
											Object[] prematchedDarkFlatPair = new Object[5];
											prematchedDarkFlatPair[0] = (File) rowDataMatrix[index][2];
											prematchedDarkFlatPair[1] = (String) rowDataMatrix[index][16];
											prematchedDarkFlatPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
											
											int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
											
											prematchedDarkFlatPair[3] = 0;
											prematchedDarkFlatPair[4] = 0;
											
											if (dimsOfImage != null)
											{
												if (dimsOfImage.length == 2)
												{
													prematchedDarkFlatPair[3] = dimsOfImage[0];
													prematchedDarkFlatPair[4] = dimsOfImage[1];
												}
												else if (dimsOfImage.length == 4)
												{
													prematchedDarkFlatPair[3] = dimsOfImage[2];
													prematchedDarkFlatPair[4] = dimsOfImage[3];
												}
											}
											
											prematchedDarkFlatArrayList.add(prematchedDarkFlatPair);
										}
										
										continue;
									}
									
									if (channel1Data == null && channel2Data != null)
									{
										boolean found = false;
										
										loop1:
										for (int i = 0; i < channel2Data.length; i++)
										{
											for (int j = 0; channel2DataDarkFlat != null && j < channel2DataDarkFlat.length; j++)
											{
												if (channel2Data[i].equals(channel2DataDarkFlat[j])
														| channel2DataDarkFlat[j].equals("all sessions")
														| channel2Data[i].equals("all sessions"))
												{
													found = true;
													
													break loop1;
												}
											}
										}
										
										if (found)
										{
											darkFlatUsed = true;
											
											Object[] prematchedDarkFlatPair = new Object[5];
											prematchedDarkFlatPair[0] = (File) rowDataMatrix[index][2];
											prematchedDarkFlatPair[1] = (String) rowDataMatrix[index][16];
											prematchedDarkFlatPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
											
											int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
											
											prematchedDarkFlatPair[3] = 0;
											prematchedDarkFlatPair[4] = 0;
											
											if (dimsOfImage != null)
											{
												if (dimsOfImage.length == 2)
												{
													prematchedDarkFlatPair[3] = dimsOfImage[0];
													prematchedDarkFlatPair[4] = dimsOfImage[1];
												}
												else if (dimsOfImage.length == 4)
												{
													prematchedDarkFlatPair[3] = dimsOfImage[2];
													prematchedDarkFlatPair[4] = dimsOfImage[3];
												}
											}
											
											prematchedDarkFlatArrayList.add(prematchedDarkFlatPair);
										}
										
										continue;
									}
									
									if (channel1Data != null && channel2Data != null)
									{
										boolean channelFound = false;
										
										loop1:
										for (int i = 0; i < channel1Data.length; i++)
										{
											for (int j = 0; channel1DataDarkFlat != null && j < channel1DataDarkFlat.length; j++)
											{
												if (channel1Data[i].equals(channel1DataDarkFlat[j])
														| channel1DataDarkFlat[j].equals("all channels")
														| channel1Data[i].equals("all channels"))
												{
													channelFound = true;
													
													break loop1;
												}
											}
										}
										
										boolean sessionFound = false;
										
										loop2:
										for (int i = 0; i < channel2Data.length; i++)
										{
											for (int j = 0; channel2DataDarkFlat != null && j < channel2DataDarkFlat.length; j++)
											{
												if (channel2Data[i].equals(channel2DataDarkFlat[j])
														| channel2DataDarkFlat[j].equals("all sessions")
														| channel2Data[i].equals("all sessions"))
												{
													sessionFound = true;
													
													break loop2;
												}
											}
										}
										
										if (sessionFound && channelFound)
										{
											darkFlatUsed = true;
											
											Object[] prematchedDarkFlatPair = new Object[5];
											prematchedDarkFlatPair[0] = (File) rowDataMatrix[index][2];
											prematchedDarkFlatPair[1] = (String) rowDataMatrix[index][16];
											prematchedDarkFlatPair[2] = ((Double) rowDataMatrix[index][3]).doubleValue();
											
											int[] dimsOfImage = (int[]) rowDataMatrix[index][14];
											
											prematchedDarkFlatPair[3] = 0;
											prematchedDarkFlatPair[4] = 0;
											
											if (dimsOfImage != null)
											{
												if (dimsOfImage.length == 2)
												{
													prematchedDarkFlatPair[3] = dimsOfImage[0];
													prematchedDarkFlatPair[4] = dimsOfImage[1];
												}
												else if (dimsOfImage.length == 4)
												{
													prematchedDarkFlatPair[3] = dimsOfImage[2];
													prematchedDarkFlatPair[4] = dimsOfImage[3];
												}
											}
											
											prematchedDarkFlatArrayList.add(prematchedDarkFlatPair);
										}
									}
								}
							}
						}
						
						// The third candidate list passed to the matcher is always empty here.
						ArrayList<Object[]> emptyMatchList = new ArrayList<Object[]>();

						// Returns the calibration files chosen from the candidate lists, given
						// this flat's ISO/gain, exposure, url, size, file and the flat frame type.
						// Results come back in slots 0 and 1 for the dark flat, 2 and 3 for the
						// bias, and 6 and 7 for the dark.
						MasterCalibrationFrameMatcher matchCalibrationImages = new MasterCalibrationFrameMatcher(
				    			prematchedDarkFlatArrayList,
				    			prematchedBiasArrayList,
				    			emptyMatchList,
				    			prematchedDarkArrayList, isoGain, expo, url,
				    			frameWidth, frameHeight,
				    			(File) picks[row][1],
				    			AstroPixelProcessor.frameTypes[1],
				    			CalibrationPanel.darkScaling);
						
						matchCalibrationImages.execute();
						
		                // Waits for the matcher by polling every millisecond. A monitor cancel or
		                // an interrupt cancels this worker, and the check after that cancels the
		                // matcher and returns null.
		                while (!matchCalibrationImages.isDone())
		                {
		                    try
		                    {
		                        Thread.sleep(1);
		                    }
		                    catch (InterruptedException interruptedException)
		                    {
		                        cancel(true);
		                    }
		                    
		                    if (IntegrationController2.progressMonitor.isCancelled())
		                    {
		                            cancel(true);
		                    }
		                    
		                    if (this.isCancelled())
		                    {
		                        matchCalibrationImages.cancel(true);
		                    	matchCalibrationImages = null;
		                    	
		                    	return null;
		                    }
		                }
		                
		                Object[] calibrationFrameResults = null;
		                
						// Any failure of get cancels this worker, so the isCancelled check below
						// returns before the result array is read.
						try
					    {
					        calibrationFrameResults = (Object[]) matchCalibrationImages.get();
					    }
					    catch (InterruptedException iix)
					    {
					    	this.cancel(true);
					    } 
					    catch (ExecutionException exx)
					    {
					    	WorkerErrorDialog.showWorkerError(exx, new String("MasterCalibrationFrameMatcher"));
					    	this.cancel(true);
					    }
					    catch (CancellationException cax)
					    {
					    	this.cancel(true);
					    }
						
						if (this.isCancelled())
						{
							return null;
						}
						
						// A non-null slot supplies the file and label and sets the flag. A null
						// slot leaves the flag as the candidate scan set it, with no file
						// attached.
						if (calibrationFrameResults[0] != null)
						{
							matchingDarkFlatFile = (File) calibrationFrameResults[0];
							darkFlatLabel = (String) calibrationFrameResults[1];
							darkFlatUsed = true;
						}
						
						if (calibrationFrameResults[2] != null)
						{
							matchingBiasFile = (File) calibrationFrameResults[2];
							biasLabel = (String) calibrationFrameResults[3];
							biasUsed = true;
						}
						
						if (calibrationFrameResults[6] != null)
						{
							matchingDarkFile = (File) calibrationFrameResults[6];
							darkLabel = (String) calibrationFrameResults[7];
							darkUsed = true;
						}
						
						// Stored per member so the row table records which calibration files were
						// chosen for each flat.
						allRowsToAnalyze[counter][1] = matchingDarkFlatFile;
						allRowsToAnalyze[counter][2] = darkFlatLabel;
						
						allRowsToAnalyze[counter][3] = matchingBiasFile;
						allRowsToAnalyze[counter][4] = biasLabel;
						
						allRowsToAnalyze[counter][7] = matchingDarkFile;
						allRowsToAnalyze[counter][8] = darkLabel;
						
						String frameLabel = (String) picks[row][8];
						
						// The loader is configured for this flat with its matched bias, dark and
						// dark-flat files and the group's bayerPattern and forceCfa setting. It is
						// not executed here.
						loaderPool[counter] = new GeneralImageLoader(
    						frameLabel,
    						"rawLinearImage",
    						false,
    						(File) picks[row][1],
    						1.0, 1.0, 1.0, false,
    						IntegrationController.debayerLabel,
    						bayerPattern,
    						CalibrationPanel.forceCfa,
    						false,
    						biasUsed,
    						matchingBiasFile,
    						biasLabel,
    						darkUsed,
    						matchingDarkFile,
    						darkLabel,
    						darkFlatUsed,
    						matchingDarkFlatFile,
    						darkFlatLabel,
    						false,
    						null,
    						null,
    						false,
    						null,
    			    		0,
    			    		CalibrationPanel.emptyOptions,
    			    		CalibrationPanel.frameTypeLabel,
    			    		CalibrationPanel.frameModeLabel,
    			    		false,
    			    		false,
    			    		false,
    			    		1.0, 1.0,
    			    		null, false, 
    			    		tempFileFormat,
    			    		null,
    			    		null,
    			    		null, "getComposition",
    			    		false,
    			    		0.0, AstroPixelProcessor.frameTypes[1],
    			    		normalize, flatNormalizationData, false,
    			    		AstroPixelProcessor.identityMatrix,
    			    		AstroPixelProcessor.identityMatrix,
    			    		false,
    			    		1.0,
    			    		false,
    			    		1.0,
							false,
							1.0);
						
						// counter moves on only after this member's loader and row are stored.
						counter++;
					}
				} // all group rows
				
				// flatCount equals the number of member rows assigned. It sizes the mapper and the
				// per-flat statistics.
				int flatCount = counter;
				
				// In the normalization path every flat is loaded once, analysed and written to a
				// file mapping, then rescaled inside the mapping, and the stack reads from the
				// mapping. With normalizationMethods[0] the else branch stacks straight from the
				// loaders.
				if (!normalizationMethod.equals(AstroPixelProcessor.normalizationMethods[0]))
				{
					// normalize all flats through a file mapping before integration
					int width2 = -1;
					int height2 = -1;
					int pixelsPerChannel = -1;
					int channelCount = -1;
					// The mapper settings are placeholders until the first flat fixes them.
					// dataType follows java.awt.image.DataBuffer type codes (0 byte, 1 unsigned
					// short, 2 short, 3 int, 4 float, 5 double) and is overwritten from the first
					// flat's raster.
					int dataType = 5;
					int chunkPixels = 4194304;
					String storeLabel = "flats";
					byte[] byteRow = null;
					short[] shortRow = null;
					int[] intRow = null;
					float[] floatRow = null;
					double[] channelAverages = null;
					double maxPixelValue = 0.0;
					ColorSpace colorSpace = null;
					boolean hasAlpha = false;
					boolean alphaPremultiplied = false;
					int transparency = -1;
					ComponentColorModel colorModel = null;
					
					if (this.isCancelled())
					{
						return null;
					}
					
					// Each group gets 100 * stepHere points: 5 for setup, 45 for loading and
					// analysis, 20 for normalization and 25 for integration. The sum is scaled by
					// 0.8 and offset by 10. With two groups, group 2 at this point gives (2.5 +
					// 50) * 0.8 + 10 = 52, meaning 52% of this step's share.
					setProgress(Math.min((int) ((((5.0 * stepHere + (group - 1) * stepHere * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationPanel.progressStep
							+ (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
					
					String loadingMessage = "2) CALIBRATE: loading and analysing " + flatCount + " flats for flat normalization...";
					ConsolePanel.writeLine(loadingMessage);
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadingMessage, null, 0, 0);
					
					// FlatAnalysisWorker buffers are cleared before and after each group, so one
					// group's data do not carry into the next.
					FlatAnalysisWorker.clearBuffers();
					
					int bandCount = -1;
					Object[][][] flatStats = null;
					// The fraction of the loading range each flat stands for, for example 0.05
					// with 20 flats.
					double flatStep = 1.0 / flatCount;
					int flatIndex = 0;
					
					// Walks picks in the same order in which the loader pool was filled, so
					// flatIndex names the matching loader.
					for (int row = 0; row < picks.length; row++)
					{
						if (((Integer) picks[row][4]).intValue() == group)
						{
							// Each loader runs to completion before the next starts, so only one
							// loaded flat is held at a time.
							loaderPool[flatIndex].execute();
							
							while (!loaderPool[flatIndex].isDone())
							{
								try
								{
									Thread.sleep(1);
								}
								catch (InterruptedException interruptedException)
								{
									// An interrupt while waiting cancels the loader and ends
									// calibrate with null.
									loaderPool[flatIndex].cancel(true);
									loaderPool[flatIndex] = null;
									
									return null;
								}
							}
							
							Object[] loadedFrame = null;
							
							try
							{
								loadedFrame = (Object[]) loaderPool[flatIndex].get();
								
								// With dark scaling on, slot 42 of the loaded frame holds
								// normalization data. It is stored against the row whose file path
								// equals the loader's file.
								if (CalibrationPanel.darkScaling)
								{
									double[] normalizationData = null;
									
									if (loadedFrame[42] != null)
									{
										normalizationData = (double[]) loadedFrame[42];
									}
									
									File loadedFile = loaderPool[flatIndex].getFrameFile();
									
									int rowCount = allRowsToAnalyze.length;
									
									for (int analyzeRow = 0; analyzeRow < rowCount; analyzeRow++)
									{
										File rowFile = (File) allRowsToAnalyze[analyzeRow][0];
										
										if (loadedFile.toString().equals(rowFile.toString()))
										{
											allRowsToAnalyze[analyzeRow][10] = normalizationData;
											break;
										}
									}
								}
								
								// The loader is dropped once its frame is taken, so its memory can
								// be reclaimed.
								loaderPool[flatIndex] = null;
							}
							catch (InterruptedException iix)
							{
								this.cancel(true);
							}
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("GeneralImageLoader"));
								this.cancel(true);
							}
							catch (CancellationException cax)
							{
								this.cancel(true);
							}
							
							if (this.isCancelled())
							{
								return null;
							}
							
							// The first flat fixes the band count used for all statistics in the
							// group. Non-CFA flats use the raster's bands, and CFA flats always
							// use 3.
							if (flatIndex == 0)
							{
								if (!cfaString.equals("yes"))
								{
									bandCount = ((BufferedImage) loadedFrame[1]).getRaster().getNumBands();
								}
								else
								{
									bandCount = 3;
								}
								
								flatStats = new Object[flatCount][2][bandCount];
							}
							
							if (this.isCancelled())
							{
								return null;
							}
							
							// flatIndex is zero-based, so the message shows it plus one, as in "1
							// of 20".
							String loadedMessage = "2) CALIBRATE: loaded flat " + (flatIndex + 1) + " of " + flatCount
									+ " flats, starting analysis...";
							ConsolePanel.writeLine(loadedMessage);
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadedMessage, null, 0, 0);
							
							// Analysis runs in IntegrationController.flatAnalysisPool while this
							// thread copies the same frame into the mapper. It is awaited only
							// after the copy is done.
							FlatAnalysisWorker flatAnalysis = new FlatAnalysisWorker(loadedFrame, cfaString, bayerPattern);
							flatAnalysis.addPropertyChangeListener(flatAnalysis);
							IntegrationController.flatAnalysisPool.submit(flatAnalysis);
							
							// The first flat also sets up the mapper: size, band count, data type,
							// colour model parts and maximum pixel value. Later flats are written
							// using these same settings.
							if (flatIndex == 0)
							{
								String mapperMessage = "2) CALIBRATE: creating file mapper for flats...";
								ConsolePanel.writeLine(mapperMessage);
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, mapperMessage, null, 0, 0);
								
								BufferedImage firstImage = (BufferedImage) loadedFrame[1];
								
								width2 = firstImage.getWidth();
								height2 = firstImage.getHeight();
								pixelsPerChannel = width2 * height2;
								channelCount = firstImage.getRaster().getNumBands();
								dataType = firstImage.getRaster().getDataBuffer().getDataType();
								
								// Samples per flat across all bands, for example 6000 x 4000 x 1 =
								// 24,000,000.
								int totalSamples = pixelsPerChannel * channelCount;
								
								// chunkPixels is capped at one band's pixel count before it is
								// passed to the mapper.
								if (chunkPixels > pixelsPerChannel)
								{
									chunkPixels = pixelsPerChannel;
								}
								
								// Slot 4 of the first flat, when present, is kept and later copied
								// into slot 4 of the stacked result.
								if (loadedFrame[4] != null)
								{
									channelAverages = (double[]) loadedFrame[4];
								}
								else
								{
									channelAverages = null;
								}
								
								colorSpace = firstImage.getColorModel().getColorSpace();
								hasAlpha = firstImage.getColorModel().hasAlpha();
								alphaPremultiplied = firstImage.getColorModel().isAlphaPremultiplied();
								transparency = firstImage.getColorModel().getTransparency();
								// The colour model is rebuilt from the first flat's parts with its
								// data type and stored in the mapped header for the integrator.
								colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, transparency, dataType);
								
								maxPixelValue = StatisticsUtils.maxPixelValue(loadedFrame);
								
								// Bytes per sample follow the data type: 1 for byte, 2 for the two
								// short types, 4 for int and float, and 8 for double and any other
								// code.
								long byteCount;
								
								if (dataType == 0)
								{
									byteCount = totalSamples;
								}
								else if (dataType == 1 | dataType == 2)
								{
									byteCount = totalSamples * 2L;
								}
								else if (dataType == 3 | dataType == 4)
								{
									byteCount = totalSamples * 4L;
								}
								else if (dataType == 5)
								{
									byteCount = totalSamples * 8L;
								}
								else
								{
									byteCount = totalSamples * 8L;
								}
								
								// Bytes are converted to mebibytes (1,048,576 bytes each) and
								// rounded. For example, 24,000,000 float samples are 96,000,000
								// bytes, about 92 MB.
								int megaBytes = (int) Math.round(byteCount / 1.048576E06);
								
								String sizeMessage = "2) CALIBRATE:  got size of 1 flat frame: " + megaBytes + " MegaBytes";
								ConsolePanel.writeLine(sizeMessage);
								IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, sizeMessage, null, 0, 0);
								
								// Disk need in GB for all flats, for example 92 MB x 20 flats /
								// 1024 = about 1.8 GB. The comparison below keeps 2 GB of free
								// space in reserve.
								CalibrationPanel.workloadWeight = megaBytes * flatCount / 1024.0;
								
								if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < CalibrationPanel.workloadWeight)
								{
									// cancel runs before the dialog, so the job is already marked
									// cancelled while the message shows, and the check after the
									// dialog returns null.
									cancel(true);
									
									JTextArea messageText = new JTextArea();
									messageText.setEditable(false);
									messageText.setFont(AstroPixelProcessor.consoleFont);
									messageText.setBackground(Color.DARK_GRAY);
									messageText.setForeground(new Color(204, 255, 255));
									messageText.append(System.lineSeparator());
									messageText.append("There isn't enough free space on this harddisk partition");
									messageText.append(System.lineSeparator());
									messageText.append("for APP to perform it's task.");
									messageText.append(System.lineSeparator() + System.lineSeparator());
									messageText.append("Please make room on your harddrive or");
									messageText.append(System.lineSeparator() + System.lineSeparator());
									messageText.append("choose another harddisk partition with enough free space");
									messageText.append(System.lineSeparator() + System.lineSeparator());
									messageText.append("                      free space left in GBs: "
											+ AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
									messageText.append(System.lineSeparator());
									messageText.append("harddisk space required for this task in GBs: "
											+ AstroPixelProcessor.decimalFormat.format(CalibrationPanel.workloadWeight));
									messageText.append(System.lineSeparator() + System.lineSeparator());
									
									JOptionPane.showMessageDialog(
						                    		AstroPixelProcessor.mainFrame, 
						                    		messageText,
						                    		"Not enough free harddisk space",
						                    		JOptionPane.WARNING_MESSAGE,
						                    		AstroPixelProcessor.dialogIcon);
									
									cancel(true);
								}
								else
								{
									// With enough space, IntegrationTaskSpaceNoticeJ is queued on
									// the Swing event thread with this worker as its argument.
									SwingUtilities.invokeLater(new IntegrationTaskSpaceNoticeJ(this));
								}
								
								if (this.isCancelled())
								{
									return null;
								}
								
								// One slot per flat, each totalSamples long and laid out band
								// after band.
								frameStore = new MemoryFileMapper(storeLabel, flatCount, totalSamples, dataType, chunkPixels, false, null);
								
								// Row buffers match the data type: bytes for 0, shorts for 1 and
								// 2, ints for 3, and floats for 4 and 5, each one band long.
								if (dataType == 0)
								{
									byteRow = new byte[pixelsPerChannel];
									intRow = new int[pixelsPerChannel];
								}
								else if (dataType != 1 && dataType != 2)
								{
									if (dataType == 3)
									{
										intRow = new int[pixelsPerChannel];
									}
									else if (dataType == 4 | dataType == 5)
									{
										floatRow = new float[pixelsPerChannel];
									}
								}
								else
								{
									shortRow = new short[pixelsPerChannel];
									intRow = new int[pixelsPerChannel];
								}
							}
							
							// Checked for every flat: if free space drops under the 2 GB reserve
							// while flats are being written, the job is cancelled.
							if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < 0.0)
							{
								cancel(true);
								
								JTextArea messageText = new JTextArea();
								messageText.setEditable(false);
								messageText.setFont(AstroPixelProcessor.consoleFont);
								messageText.setBackground(Color.DARK_GRAY);
								messageText.setForeground(new Color(204, 255, 255));
								messageText.append(System.lineSeparator());
								messageText.append("There isn't enough free space on this harddisk partition");
								messageText.append(System.lineSeparator());
								messageText.append("for APP to perform it's task.");
								messageText.append(System.lineSeparator() + System.lineSeparator());
								messageText.append("Please make room on your harddrive or");
								messageText.append(System.lineSeparator() + System.lineSeparator());
								messageText.append("choose another harddisk partition with enough free space");
								messageText.append(System.lineSeparator() + System.lineSeparator());
								messageText.append("                      free space left in GBs: "
										+ AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
								messageText.append(System.lineSeparator());
								messageText.append("harddisk space required for this task in GBs: "
										+ AstroPixelProcessor.decimalFormat.format(CalibrationPanel.workloadWeight));
								messageText.append(System.lineSeparator() + System.lineSeparator());
								
								JOptionPane.showMessageDialog(
					                    		AstroPixelProcessor.mainFrame, 
					                    		messageText,
					                    		"Not enough free harddisk space",
					                    		JOptionPane.WARNING_MESSAGE,
					                    		AstroPixelProcessor.dialogIcon);
								
								cancel(true);
							}
							
							if (this.isCancelled())
							{
								return null;
							}
							
							String writingMessage = "2) CALIBRATE: writing flat " + (flatIndex + 1) + " of " + flatCount
									+ " to flat file mapping...";
							ConsolePanel.writeLine(writingMessage);
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, writingMessage, null, 0, 0);
							
							BufferedImage loadedImage = (BufferedImage) loadedFrame[1];
							
							// copy every band of the flat into the file mapping
							if (dataType == 0)
							{
								// Each band is first gathered into the one-band buffer in
								// row-major order, at index x + y * width, and then written in one
								// call.
								for (int band = 0; band < channelCount; band++)
								{
									for (int y = 0; y < height2; y++)
									{
										int rowStart = y * width2;
										
										for (int x = 0; x < width2; x++)
										{
											byteRow[x + rowStart] = (byte) loadedImage.getRaster().getSample(x, y, band);
										}
									}
									
									// Each band goes to offset band * pixelsPerChannel within slot
									// flatIndex. For example, band 2 of a 24,000,000-pixel frame
									// starts at 48,000,000.
									frameStore.writeBytes(band * pixelsPerChannel, byteRow, flatIndex);
								}
							}
							else if (dataType != 1 && dataType != 2)
							{
								if (dataType == 3)
								{
									for (int band = 0; band < channelCount; band++)
									{
										for (int y = 0; y < height2; y++)
										{
											int rowStart = y * width2;
											
											for (int x = 0; x < width2; x++)
											{
												intRow[x + rowStart] = loadedImage.getRaster().getSample(x, y, band);
											}
										}
										
										frameStore.writeInts(band * pixelsPerChannel, intRow, flatIndex);
									}
								}
								else if (dataType == 4)
								{
									for (int band = 0; band < channelCount; band++)
									{
										for (int y = 0; y < height2; y++)
										{
											int rowStart = y * width2;
											
											for (int x = 0; x < width2; x++)
											{
												floatRow[x + rowStart] = loadedImage.getRaster().getSampleFloat(x, y, band);
											}
										}
										
										frameStore.writeFloats(band * pixelsPerChannel, floatRow, flatIndex);
									}
								}
								else if (dataType == 5)
								{
									for (int band = 0; band < channelCount; band++)
									{
										for (int y = 0; y < height2; y++)
										{
											int rowStart = y * width2;
											
											for (int x = 0; x < width2; x++)
											{
												// Double samples are narrowed to float when stored,
												// so the mapping holds floats for types 4 and 5
												// alike and reads both back with readFloats.
												floatRow[x + rowStart] = (float) loadedImage.getRaster().getSampleDouble(x, y, band);
											}
										}
										
										frameStore.writeFloats(band * pixelsPerChannel, floatRow, flatIndex);
									}
								}
							}
							else
							{
								for (int band = 0; band < channelCount; band++)
								{
									for (int y = 0; y < height2; y++)
									{
										int rowStart = y * width2;
										
										for (int x = 0; x < width2; x++)
										{
											shortRow[x + rowStart] = (short) loadedImage.getRaster().getSample(x, y, band);
										}
									}
									
									frameStore.writeShorts(band * pixelsPerChannel, shortRow, flatIndex);
								}
							}
							
							// Waits for this flat's statistics, which were started before the
							// copy.
							while (!flatAnalysis.isDone())
							{
								try
								{
									Thread.sleep(1);
								}
								catch (InterruptedException interruptedException)
								{
									flatAnalysis.cancel(true);
									flatAnalysis.removePropertyChangeListener(flatAnalysis);
									
									return null;
								}
							}
							
							// Loading and analysis fill up to 45 of the group's points, in
							// proportion to flats done: flatIndex * flatStep of the 45.
							setProgress(Math.min((int) ((((5.0 * stepHere + 45.0 * (flatIndex * flatStep) * stepHere + (group - 1) * stepHere * 100.0) * 0.8
									+ 10.0) / 100.0 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
							
							try
							{
								// flatStats[flatIndex] holds two rows, location and dispersion per
								// band, which are read below as Doubles.
								flatStats[flatIndex] = (Object[][]) flatAnalysis.get();
							}
							catch (InterruptedException iix)
							{
								this.cancel(true);
							}
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("AnalyseFlatTask"));
								this.cancel(true);
							}
							catch (CancellationException cax)
							{
								this.cancel(true);
							}
							
							if (this.isCancelled())
							{
								return null;
							}
							
							flatAnalysis.removePropertyChangeListener(flatAnalysis);
							
							double[] locations = new double[bandCount];
							double[] dispersions = new double[bandCount];
							
							for (int band = 0; band < bandCount; band++)
							{
								locations[band] = (Double) flatStats[flatIndex][0][band];
								dispersions[band] = (Double) flatStats[flatIndex][1][band];
							}
							
							// flatIndex advances only after the statistics are stored, so the
							// message below counts completed flats.
							flatIndex++;
							
							if (this.isCancelled())
							{
								return null;
							}
							
							String statsLines = "";
							
							for (int band = 0; band < bandCount; band++)
							{
								statsLines = statsLines + "2) CALIBRATE: location of flat " + ScientificFormat.formatFixedWidth(locations[band], 10)
										+ " dispersion of flat " + ScientificFormat.formatFixedWidth(dispersions[band], 10) + System.lineSeparator();
							}
							
							String resultsMessage = "2) CALIBRATE: got analytical results of " + flatIndex + " of " + flatCount + " flats."
									+ System.lineSeparator() + statsLines;
							ConsolePanel.writeLine(resultsMessage);
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, resultsMessage, null, 0, 0);
							
							// A collection is requested after each flat so the large loaded frame
							// can be released before the next load.
							System.gc();
						}
					}
					
					FlatAnalysisWorker.clearBuffers();
					
					String detailsMessage = "2) CALIBRATE: calculating normalization details of flats...";
					ConsolePanel.writeLine(detailsMessage);
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, detailsMessage, null, 0, 0);
					
					// Builds the per-channel reference from all flats' statistics. Element 0 of
					// the result is the per-flat table that each ImageNormalizer receives.
					Object[] normalizationStats = medianOfFlats(flatStats);
					
					if (this.isCancelled())
					{
						return null;
					}
					
					setProgress(Math.min((int) ((((5.0 * stepHere + 45.0 * stepHere + (group - 1) * stepHere * 100.0) * 0.8 + 10.0) / 100.0
							* CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
					
					String normalizingMessage = "2) CALIBRATE: normalizing all flats in file mapping...";
					ConsolePanel.writeLine(normalizingMessage);
					IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, normalizingMessage, null, 0, 0);
					
					System.gc();
					
					// two buffers so that loading one flat overlaps normalizing the other
					float[] firstBuffer = new float[pixelsPerChannel * channelCount];
					float[] secondBuffer = new float[pixelsPerChannel * channelCount];
					// bandBuffer receives one band from the mapper and is copied into the full
					// buffer at offset band * pixelsPerChannel, rebuilding the band-after-band
					// layout.
					float[] bandBuffer = new float[pixelsPerChannel];
					ImageNormalizer pendingNormalizer = null;
					
					// Flats are handled two at a time with two full-size buffers. For 4 flats,
					// pass 0 loads flat 0, normalizes it while loading flat 1, and writes 0. Pass
					// 2 normalizes flat 1 in the background while loading flat 2 and writes 1,
					// normalizes flat 2 while loading flat 3 and writes 2, and then the last-flat
					// branch normalizes and writes flat 3.
					for (int flatNo = 0; flatNo < flatCount; flatNo += 2)
					{
						// From the second pass on, the flat loaded into secondBuffer in the
						// previous pass, index flatNo - 1, is normalized while firstBuffer is
						// reloaded. For flatNo 0 nothing is pending.
						if (flatNo - 1 > 0 && flatNo - 1 < flatCount)
						{
							String pendingMessage = "2) CALIBRATE: normalizing flat " + flatNo + " of " + flatCount
									+ " from flat file mapping...";
							ConsolePanel.writeLine(pendingMessage);
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, pendingMessage, null, 0, 0);
							
							pendingNormalizer = new ImageNormalizer(null, true, (Object[][]) normalizationStats[0], flatNo - 1, normalizationMethod, false,
									cfaFlag, bayerPattern, secondBuffer, width2, height2, maxPixelValue);
							IntegrationController.normalizerExecutor.submit(pendingNormalizer);
						}
						
						String loadFirstMessage = "2) CALIBRATE: loading flat " + (flatNo + 1) + " of " + flatCount
								+ " from flat file mapping...";
						ConsolePanel.writeLine(loadFirstMessage);
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadFirstMessage, null, 0, 0);
						
						// Each band is read back as floats whatever type is stored, so the
						// normalizer always works on float data.
						if (dataType == 0)
						{
							for (int band = 0; band < channelCount; band++)
							{
								if (this.isCancelled())
								{
									return null;
								}
								
								frameStore.readBytesAsFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo, bandBuffer);
								System.arraycopy(bandBuffer, 0, firstBuffer, band * pixelsPerChannel, pixelsPerChannel);
							}
						}
						else if (dataType != 1 && dataType != 2)
						{
							if (dataType == 3)
							{
								for (int band = 0; band < channelCount; band++)
								{
									if (this.isCancelled())
									{
										return null;
									}
									
									frameStore.readIntsAsFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo, bandBuffer);
									System.arraycopy(bandBuffer, 0, firstBuffer, band * pixelsPerChannel, pixelsPerChannel);
								}
							}
							else if (dataType == 4 | dataType == 5)
							{
								for (int band = 0; band < channelCount; band++)
								{
									if (this.isCancelled())
									{
										return null;
									}
									
									frameStore.readFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo, bandBuffer);
									System.arraycopy(bandBuffer, 0, firstBuffer, band * pixelsPerChannel, pixelsPerChannel);
								}
							}
						}
						else
						{
							for (int band = 0; band < channelCount; band++)
							{
								if (this.isCancelled())
								{
									return null;
								}
								
								frameStore.readShortsAsFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo, bandBuffer);
								System.arraycopy(bandBuffer, 0, firstBuffer, band * pixelsPerChannel, pixelsPerChannel);
							}
						}
						
						// The pending normalizer must finish, and its flat be written back, before the
						// second buffer is reused for the next read.
						if (flatNo - 1 > 0 && flatNo - 1 < flatCount)
						{
							while (!pendingNormalizer.isDone())
							{
								try
								{
									Thread.sleep(1);
								}
								catch (InterruptedException interruptedException)
								{
									pendingNormalizer.cancel(true);
									
									return null;
								}
							}
							
							try
							{
								secondBuffer = (float[]) ((Object[]) pendingNormalizer.get())[0];
							}
							catch (InterruptedException iix)
							{
								this.cancel(true);
							}
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("ImageNormalizer"));
								this.cancel(true);
							}
							catch (CancellationException cax)
							{
								this.cancel(true);
							}
							
							// The normalized previous flat is written back whole, starting at
							// offset 0 of its slot, and converted to the stored type.
							if (dataType == 0)
							{
								frameStore.writeFloatsAsBytes(0, secondBuffer, flatNo - 1);
							}
							else if (dataType != 1 && dataType != 2)
							{
								if (dataType == 3)
								{
									frameStore.writeFloatsAsInts(0, secondBuffer, flatNo - 1);
								}
								else if (dataType == 4 | dataType == 5)
								{
									frameStore.writeFloats(0, secondBuffer, flatNo - 1);
								}
							}
							else
							{
								frameStore.writeFloatsAsShorts(0, secondBuffer, flatNo - 1);
							}
						}
						
						String normalizeFirstMessage = "2) CALIBRATE: normalizing flat " + (flatNo + 1) + " of " + flatCount
								+ " from flat file mapping...";
						ConsolePanel.writeLine(normalizeFirstMessage);
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, normalizeFirstMessage, null, 0, 0);
						
						// Normalizes flat flatNo in firstBuffer on the normalizer executor while
						// the next flat is read into secondBuffer.
						ImageNormalizer normalizer = new ImageNormalizer(null, true, (Object[][]) normalizationStats[0], flatNo, normalizationMethod, false,
								cfaFlag, bayerPattern, firstBuffer, width2, height2, maxPixelValue);
						IntegrationController.normalizerExecutor.submit(normalizer);
						
						// secondBuffer is reloaded only when a next flat exists. With an odd
						// count, the final pass leaves it as it was.
						if (flatNo + 1 < flatCount)
						{
							String loadSecondMessage = "2) CALIBRATE: loading flat " + (flatNo + 1 + 1) + " of " + flatCount
									+ " from flat file mapping...";
							ConsolePanel.writeLine(loadSecondMessage);
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, loadSecondMessage, null, 0, 0);
							
							if (dataType == 0)
							{
								for (int band = 0; band < channelCount; band++)
								{
									if (this.isCancelled())
									{
										return null;
									}
									
									frameStore.readBytesAsFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo + 1, bandBuffer);
									System.arraycopy(bandBuffer, 0, secondBuffer, band * pixelsPerChannel, pixelsPerChannel);
								}
							}
							else if (dataType != 1 && dataType != 2)
							{
								if (dataType == 3)
								{
									for (int band = 0; band < channelCount; band++)
									{
										if (this.isCancelled())
										{
											return null;
										}
										
										frameStore.readIntsAsFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo + 1, bandBuffer);
										System.arraycopy(bandBuffer, 0, secondBuffer, band * pixelsPerChannel, pixelsPerChannel);
									}
								}
								else if (dataType == 4 | dataType == 5)
								{
									for (int band = 0; band < channelCount; band++)
									{
										if (this.isCancelled())
										{
											return null;
										}
										
										frameStore.readFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo + 1, bandBuffer);
										System.arraycopy(bandBuffer, 0, secondBuffer, band * pixelsPerChannel, pixelsPerChannel);
									}
								}
							}
							else
							{
								for (int band = 0; band < channelCount; band++)
								{
									if (this.isCancelled())
									{
										return null;
									}
									
									frameStore.readShortsAsFloats(band * pixelsPerChannel, pixelsPerChannel, flatNo + 1, bandBuffer);
									System.arraycopy(bandBuffer, 0, secondBuffer, band * pixelsPerChannel, pixelsPerChannel);
								}
							}
						}
						
						while (!normalizer.isDone())
						{
							try
							{
								Thread.sleep(1);
							}
							catch (InterruptedException interruptedException)
							{
								normalizer.cancel(true);
								
								return null;
							}
						}
						
						try
						{
							// get returns the normalized data as element 0, which replaces
							// firstBuffer before it is written back.
							firstBuffer = (float[]) ((Object[]) normalizer.get())[0];
						}
						catch (InterruptedException iix)
						{
							this.cancel(true);
						}
						catch (ExecutionException exx)
						{
							WorkerErrorDialog.showWorkerError(exx, new String("ImageNormalizer"));
							this.cancel(true);
						}
						catch (CancellationException cax)
						{
							this.cancel(true);
						}
						
						pendingNormalizer = null;
						
						if (this.isCancelled())
						{
							return null;
						}
						
						// Normalization fills the next 20 of the group's points, in proportion to
						// flats written.
						setProgress(Math.min((int) ((((5.0 * stepHere + 45.0 * stepHere + 20.0 * ((flatNo + 1) * flatStep) * stepHere
								+ (group - 1) * stepHere * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationPanel.progressStep
								+ (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
						
						String writeBackMessage = "2) CALIBRATE: writing normalized flat " + (flatNo + 1) + " of " + flatCount
								+ " back to flat file mapping...";
						ConsolePanel.writeLine(writeBackMessage);
						IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, writeBackMessage, null, 0, 0);
						
						if (dataType == 0)
						{
							frameStore.writeFloatsAsBytes(0, firstBuffer, flatNo);
						}
						else if (dataType != 1 && dataType != 2)
						{
							if (dataType == 3)
							{
								frameStore.writeFloatsAsInts(0, firstBuffer, flatNo);
							}
							else if (dataType == 4 | dataType == 5)
							{
								frameStore.writeFloats(0, firstBuffer, flatNo);
							}
						}
						else
						{
							frameStore.writeFloatsAsShorts(0, firstBuffer, flatNo);
						}
						
						// When flatNo + 1 is the last flat, it is normalized and written here,
						// because no later pass reaches it. With 2 flats this runs in the first
						// pass for flat 1. With an odd count such as 3, the last flat is handled
						// as flatNo in the final pass instead.
						if (flatNo + 1 == flatCount - 1)
						{
							ImageNormalizer lastNormalizer = new ImageNormalizer(null, true, (Object[][]) normalizationStats[0], flatNo + 1, normalizationMethod,
									false, cfaFlag, bayerPattern, secondBuffer, width2, height2, maxPixelValue);
							IntegrationController.normalizerExecutor.submit(lastNormalizer);
							
							while (!lastNormalizer.isDone())
							{
								try
								{
									Thread.sleep(1);
								}
								catch (InterruptedException interruptedException)
								{
									lastNormalizer.cancel(true);
									
									return null;
								}
							}
							
							try
							{
								secondBuffer = (float[]) ((Object[]) lastNormalizer.get())[0];
							}
							catch (InterruptedException iix)
							{
								this.cancel(true);
							}
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("ImageNormalizer"));
								this.cancel(true);
							}
							catch (CancellationException cax)
							{
								this.cancel(true);
							}
							
							pendingNormalizer = null;
							
							String writeLastMessage = "2) CALIBRATE: writing normalized flat " + (flatNo + 1 + 1) + " of " + flatCount
									+ " back to flat file mapping...";
							ConsolePanel.writeLine(writeLastMessage);
							IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, writeLastMessage, null, 0, 0);
							
							if (dataType == 0)
							{
								frameStore.writeFloatsAsBytes(0, secondBuffer, flatNo + 1);
							}
							else if (dataType != 1 && dataType != 2)
							{
								if (dataType == 3)
								{
									frameStore.writeFloatsAsInts(0, secondBuffer, flatNo + 1);
								}
								else if (dataType == 4 | dataType == 5)
								{
									frameStore.writeFloats(0, secondBuffer, flatNo + 1);
								}
							}
							else
							{
								frameStore.writeFloatsAsShorts(0, secondBuffer, flatNo + 1);
							}
						}
					}
					
					// Marks the loading, analysis and normalization ranges complete: 5 + 45 + 20
					// of the group's points.
					setProgress(Math.min((int) ((((5.0 * stepHere + 45.0 * stepHere + 20.0 * stepHere + (group - 1) * stepHere * 100.0) * 0.8 + 10.0)
							/ 100.0 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
					
					if (this.isCancelled())
					{
						return null;
					}
					
					// Header for the mapped input: 1 data type, 2 flat count, 9 and 10 size, 11
					// pixels per band, 12 bands, 13 to 17 colour model parts, and 18 maximum pixel
					// value. Slot 8 is a fresh int[4], and slots 5 to 7 stay null.
					Object[] mappedHeader = new Object[23];
					mappedHeader[0] = null;
					mappedHeader[1] = dataType;
					mappedHeader[2] = flatCount;
					mappedHeader[3] = 0;
					mappedHeader[4] = false;
					mappedHeader[8] = new int[4];
					mappedHeader[9] = width2;
					mappedHeader[10] = height2;
					mappedHeader[11] = pixelsPerChannel;
					mappedHeader[12] = channelCount;
					mappedHeader[13] = colorSpace;
					mappedHeader[14] = hasAlpha;
					mappedHeader[15] = alphaPremultiplied;
					mappedHeader[16] = transparency;
					mappedHeader[17] = colorModel;
					mappedHeader[18] = maxPixelValue;
					mappedHeader[19] = null;
					mappedHeader[20] = null;
					mappedHeader[21] = null;
					mappedHeader[22] = null;
					
					// Each mapped frame row pairs the flat's slot index with the mapping file, so
					// the integrator reads every flat from the same file.
					Object[][] mappedFrames = new Object[flatCount][2];
					
					for (int flatNo = 0; flatNo < flatCount; flatNo++)
					{
						mappedFrames[flatNo][0] = flatNo;
						mappedFrames[flatNo][1] = frameStore.getMappedFile();
					}
					
					// Stacks the mapped flats with this group's integration mode, filter and
					// sigmas. The loader pool is passed as null because the flats already sit in
					// the mapping.
					IntegrationWorker newIntegrator = new IntegrationWorker(null, false, mappedHeader, this.integrationMode,
							CalibrationPanel.higherPrecisionMasters, sigmaLow, sigmaHigh,
							false, "none", AstroPixelProcessor.frameTypes[1],
							this.rejectionFilter, AstroPixelProcessor.weightOptions[0], null,
							false, saveRejectionMap, false, false, false, -1, null, 0, channelPart,
							true, mappedFrames, false, null, 0.0);
					
					newIntegrator.addPropertyChangeListener(newIntegrator);
					
					IntegrationController.integrationExecutor.submit(newIntegrator);
					
					// The workload figure is reset once the stack has been handed off.
					CalibrationPanel.workloadWeight = 0.0;
					
					while (!newIntegrator.isDone())
					{
						// Integration fills the last 25 of the group's points: 0.25 times the
						// integrator's 0 to 100 progress.
						setProgress(Math.min((int) ((((5.0 * stepHere + 45.0 * stepHere + 20.0 * stepHere + 0.25 * newIntegrator.getProgress() * stepHere
								+ (group - 1) * stepHere * 100.0) * 0.8 + 10.0) / 100.0 * CalibrationPanel.progressStep
								+ (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
						
						try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException interruptedException)
						{
						}
						
						if (IntegrationController2.progressMonitor.isCancelled())
						{
							cancel(true);
						}
						
						if (this.isCancelled())
						{
							newIntegrator.cancel(true);
							newIntegrator.removePropertyChangeListener(newIntegrator);
							
							return null;
						}
					}
					
					if (this.isCancelled())
					{
						return null;
					}
					
					try
					{
						integrationResults = (Object[]) newIntegrator.get();
					}
					catch (InterruptedException iix)
					{
						this.cancel(true);
					} 
					catch (ExecutionException exx)
					{
						WorkerErrorDialog.showWorkerError(exx, new String("Integrator"));
						this.cancel(true);
					}
					catch (CancellationException cax)
					{
						this.cancel(true);
					}
					
					// A null stack result counts as a failure and cancels the job.
					if (integrationResults == null)
					{
						this.cancel(true);
					}
					
					if (this.isCancelled())
					{
						return null;
					}
					
					// The mapping is closed only after the stack has finished. done closes it if
					// calibrate returned earlier.
					frameStore.close();
					frameStore = null;
					
					// Slot 4 of the result receives the first flat's channel averages, or null if
					// that flat had none.
					integrationResults[4] = channelAverages;
				}
				else
				{
					// Without normalization the integrator receives the loaders and runs them
					// itself. The free-space check waits until the integrator reports its frame
					// size.
					IntegrationWorker newIntegrator = new IntegrationWorker(loaderPool, false, null, this.integrationMode,
							CalibrationPanel.higherPrecisionMasters, sigmaLow, sigmaHigh,
							false, "none", AstroPixelProcessor.frameTypes[1],
							this.rejectionFilter, AstroPixelProcessor.weightOptions[0], null,
							false, saveRejectionMap, false, false, false, -1, null, 0, channelPart,
							false, null, false, null, 0.0);
					
					newIntegrator.addPropertyChangeListener(newIntegrator);
					
					IntegrationController.integrationExecutor.submit(newIntegrator);
					
					CalibrationPanel.workloadWeight = 0.0;
					
					while (!newIntegrator.isDone())
					{
						// once the frame size is known, check the free disk space once
						if (newIntegrator.frameInfoReady && !newIntegrator.setupConfirmed)
						{
							// Frame size and megapixels are each multiplied by the flat count, and
							// the rejection map adds its part only when the map will be saved.
							// setupConfirmed stops the check from running again on later polls.
							double frameSize = newIntegrator.getFrameSize() * flatCount;
							double rejectionSize = 0.0;
							
							if (saveRejectionMap)
							{
								rejectionSize = newIntegrator.getMegaPixels() * flatCount;
							}
							
							CalibrationPanel.workloadWeight = frameSize + rejectionSize;
							
							if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < CalibrationPanel.workloadWeight)
							{
								newIntegrator.cancel(true);
								
								JTextArea messageText = new JTextArea();
								messageText.setEditable(false);
								messageText.setFont(AstroPixelProcessor.consoleFont);
								messageText.setBackground(Color.DARK_GRAY);
								messageText.setForeground(new Color(204, 255, 255));
								messageText.append(System.lineSeparator());
								messageText.append("There isn't enough free space on this harddisk partition");
								messageText.append(System.lineSeparator());
								messageText.append("for APP to perform it's task.");
								messageText.append(System.lineSeparator() + System.lineSeparator());
								messageText.append("Please make room on your harddrive or");
								messageText.append(System.lineSeparator() + System.lineSeparator());
								messageText.append("choose another harddisk partition with enough free space");
								messageText.append(System.lineSeparator() + System.lineSeparator());
								messageText.append("                      free space left in GBs: "
										+ AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
								messageText.append(System.lineSeparator());
								messageText.append("harddisk space required for this task in GBs: "
										+ AstroPixelProcessor.decimalFormat.format(CalibrationPanel.workloadWeight));
								messageText.append(System.lineSeparator() + System.lineSeparator());
								
								JOptionPane.showMessageDialog(
					                    		AstroPixelProcessor.mainFrame, 
					                    		messageText,
					                    		"Not enough free harddisk space",
					                    		JOptionPane.WARNING_MESSAGE,
					                    		AstroPixelProcessor.dialogIcon);
								
								cancel(true);
							}
							else
							{
								newIntegrator.setupConfirmed = true;
								
								SwingUtilities.invokeLater(new IntegrationTaskSpaceNoticeJB(this));
							}
						}
						
						// Here integration covers 90 of the group's points; for example,
						// integrator progress 50 adds 45 * stepHere.
						setProgress(Math.min((int) ((((5.0 * stepHere + 0.9 * newIntegrator.getProgress() * stepHere + (group - 1) * stepHere * 100.0)
								* 0.8 + 10.0) / 100.0 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
						
						try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException interruptedException)
						{
						}
						
						// Rechecked on every poll: free space under the 2 GB reserve cancels both
						// the integrator and the job.
						if (AstroPixelProcessor.freeDiskSpaceGB - 2.0 < 0.0)
						{
							newIntegrator.cancel(true);
							
							JTextArea messageText = new JTextArea();
							messageText.setEditable(false);
							messageText.setFont(AstroPixelProcessor.consoleFont);
							messageText.setBackground(Color.DARK_GRAY);
							messageText.setForeground(new Color(204, 255, 255));
							messageText.append(System.lineSeparator());
							messageText.append("There isn't enough free space on this harddisk partition");
							messageText.append(System.lineSeparator());
							messageText.append("for APP to perform it's task.");
							messageText.append(System.lineSeparator() + System.lineSeparator());
							messageText.append("Please make room on your harddrive or");
							messageText.append(System.lineSeparator() + System.lineSeparator());
							messageText.append("choose another harddisk partition with enough free space");
							messageText.append(System.lineSeparator() + System.lineSeparator());
							messageText.append("                      free space left in GBs: "
									+ AstroPixelProcessor.decimalFormat.format(AstroPixelProcessor.freeDiskSpaceGB));
							messageText.append(System.lineSeparator());
							messageText.append("harddisk space required for this task in GBs: "
									+ AstroPixelProcessor.decimalFormat.format(CalibrationPanel.workloadWeight));
							messageText.append(System.lineSeparator() + System.lineSeparator());
							
							JOptionPane.showMessageDialog(
				                    		AstroPixelProcessor.mainFrame, 
				                    		messageText,
				                    		"Not enough free harddisk space",
				                    		JOptionPane.WARNING_MESSAGE,
				                    		AstroPixelProcessor.dialogIcon);
							
							cancel(true);
						}
						
						if (IntegrationController2.progressMonitor.isCancelled())
						{
							cancel(true);
						}
						
						if (this.isCancelled())
						{
							newIntegrator.cancel(true);
							newIntegrator.removePropertyChangeListener(newIntegrator);
							
							return null;
						}
					}
					
					if (this.isCancelled())
					{
						return null;
					}
					
					try
					{
						integrationResults = (Object[]) newIntegrator.get();
					}
					catch (InterruptedException iix)
					{
						this.cancel(true);
					} 
					catch (ExecutionException exx)
					{
						WorkerErrorDialog.showWorkerError(exx, new String("Integrator"));
						this.cancel(true);
					}
					catch (CancellationException cax)
					{
						this.cancel(true);
					}
					
					if (integrationResults == null)
					{
						this.cancel(true);
					}
					
					if (this.isCancelled())
					{
						return null;
					}
				}
				
				// Both cold-pixel modes build a bad-pixel map from the stacked master, using
				// CalibrationPanel.hotPixelKappa and percentScale together with the caller's bad
				// pixel list and cosmetic flag.
				if (calibrationMode.equals(CalibrationPanel.onlyColdPixelModeOption) 
						| calibrationMode.equals(CalibrationPanel.bothFlatModesOption))
				{
					// collect cold pixels
					String badPixelMessage = "2) CALIBRATE: creating BadPixelMap from masterflat...";
					
					ConsolePanel.writeLine(badPixelMessage);
					
					IntegrationController2.progressMonitor.sendToConsole(
			    			"writeLineToConsoleString", 0, 0, badPixelMessage, null, 0, 0);
					
					BufferedImage badPixelMap = null;
					
					// The CFA and mono bad-pixel creators differ only in that the CFA one needs
					// the Bayer pattern. A cfaString other than "yes" or "no" leaves badPixelMap
					// null and adds no pair.
					if (cfaString.equals("yes"))
					{
						// The CFA creator receives the group's pattern, so the stack is examined
						// in its mosaic form.
						BadPixelMapCFACreator badPixelMapCreator = new BadPixelMapCFACreator(
								integrationResults,
								bayerPattern,
							    CalibrationPanel.hotPixelKappa, 
							    CalibrationPanel.percentScale, 
							    false, true, 
							    this.badPixelList,
							    this.cosmeticEnabled
							);
						
						IntegrationController.badPixelPool.submit(badPixelMapCreator);
						
						// Same polling pattern as the other child workers: a monitor cancel
						// cancels this job, and the next check cancels the creator and returns
						// null.
						while (!badPixelMapCreator.isDone())
		                {
		                    try
		                    {
		                        Thread.sleep(1);
		                    }
		                    catch (InterruptedException interruptedException)
		                    {
		                    }
		                    
		                    if (IntegrationController2.progressMonitor.isCancelled())
		                    {
		                            cancel(true);
		                    }
		                    
		                    if (this.isCancelled())
		                    {
		                    	badPixelMapCreator.cancel(true);
		                    	
		                        return null;
		                    }
		                }
						
						try
		                {
							badPixelMap = (BufferedImage) badPixelMapCreator.get();
		                }
		                catch (InterruptedException iix)
		                {
		                    this.cancel(true);
		                }
		                catch (ExecutionException exx)
		                {
		                    WorkerErrorDialog.showWorkerError(
		                        exx, new String("BadPixelMapCFACreator"));
		                    this.cancel(true);
		                }
		                catch (CancellationException cax)
		                {
		                    this.cancel(true);
		                }
					}
					else if (cfaString.equals("no"))
					{
						BadPixelMapCreator badPixelMapCreator = new BadPixelMapCreator(
								integrationResults,
								    CalibrationPanel.hotPixelKappa, 
								    CalibrationPanel.percentScale, 
								    false, true, this.badPixelList,
									this.cosmeticEnabled);
						
						IntegrationController.badPixelPool.submit(badPixelMapCreator);
						
						while (!badPixelMapCreator.isDone())
		                {
		                    try
		                    {
		                        Thread.sleep(1);
		                    }
		                    catch (InterruptedException interruptedException)
		                    {
		                    }
		                    
		                    if (IntegrationController2.progressMonitor.isCancelled())
		                    {
		                        cancel(true);
		                    }
		                    
		                    if (this.isCancelled())
		                    {
		                    	badPixelMapCreator.cancel(true);
		                    	
		                        return null;
		                    }
		                }
						
						try
		                {
							badPixelMap = (BufferedImage) badPixelMapCreator.get();
		                }
		                catch (InterruptedException iix)
		                {
		                    this.cancel(true);
		                }
		                catch (ExecutionException exx)
		                {
		                    WorkerErrorDialog.showWorkerError(
		                        exx, new String("BadPixelMapCreator"));
		                    this.cancel(true);
		                }
		                catch (CancellationException cax)
		                {
		                    this.cancel(true);
		                }
					}
					
					// The map is stored as a clone of the stacked frame whose image slot is
					// replaced by the map, together with url and the map's width and height, in
					// CalibrationPanel.calibrationPairs.
					if (badPixelMap != null)
					{
						Object[] pair = new Object[4];
						
						Object[] badPixelFrame = FrameCloner.cloneFrame(integrationResults, true);
						
						badPixelFrame[1] = badPixelMap;
						
						pair[0] = badPixelFrame;
						pair[1] = url;
						pair[2] = badPixelMap.getWidth();
						pair[3] = badPixelMap.getHeight();
						
						CalibrationPanel.calibrationPairs.add(pair);
					}
					
					// Nulling masterFrameResults makes calibrate return null in this mode, so done
					// registers no files.
					if (calibrationMode.equals(CalibrationPanel.onlyColdPixelModeOption))
					{
						// skip creation of flats
						integrationResults = null;
						masterFrameResults = null;
					}
				} // end bad pixel collection
				
				// Flat-producing modes save the master either as a fitted model or as the stacked
				// image, optionally blurred.
				if (calibrationMode.equals(CalibrationPanel.onlyFlatModeOption) | calibrationMode.equals(CalibrationPanel.bothFlatModesOption))
				{
					// flatBlurOptions[6] fits a smooth vignetting model to the master flat
					// and saves that model instead of the stacked pixels.
					if (this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[6]))
					{
						String modelMessage = "2) CALIBRATE: modelling integrated MasterFlat to Kang-Weiss model..";
						
						ConsolePanel.writeLine(modelMessage);
						
						IntegrationController2.progressMonitor.sendToConsole(
				    			"writeLineToConsoleString", 0, 0, modelMessage, null, 0, 0);
						
						// A CFA master is demosaiced first so the model is fitted per colour. The
						// result replaces slot 1 as an sRGB image, and slot 3 is set to "RGB".
						if (cfaString.equals("yes"))
						{
							WritableRaster sourceRaster = ((BufferedImage) integrationResults[1]).getRaster();
							
							boolean badPixelMapUsed = false;
							
							// Slot 50 of the stack result, when set, tells the demosaic worker
							// whether a bad pixel map was used.
							if (integrationResults[50] != null)
							{
								badPixelMapUsed = (Boolean) integrationResults[50];
							}
							
							DemosaicWorker6 demosaicRaster = new DemosaicWorker6(
									sourceRaster, 
									IntegrationController.debayerLabel, bayerPattern, 
									true, badPixelMapUsed,
									false);
							
							IntegrationController.demosaicExecutor.submit(demosaicRaster);
							
							while (!demosaicRaster.isDone())
			                {
			                    try
			                    {
			                        Thread.sleep(1);
			                    }
			                    catch (InterruptedException interruptedException)
			                    {
			                    }
			                    
			                    if (IntegrationController2.progressMonitor.isCancelled())
			                    {
			                            cancel(true);
			                    }
			                    
			                    if (this.isCancelled())
			                    {
			                    	demosaicRaster.cancel(true);
			                    	
			                        return null;
			                    }
			                }
							
							WritableRaster debayerRaster = null;
							
							try
			                {
								debayerRaster = (WritableRaster) demosaicRaster.get();
			                }
			                catch (InterruptedException iix)
			                {
			                    this.cancel(true);
			                }
			                catch (ExecutionException exx)
			                {
			                    WorkerErrorDialog.showWorkerError(
			                        exx, new String("DemosaicRaster"));
			                    this.cancel(true);
			                }
			                catch (CancellationException cax)
			                {
			                    this.cancel(true);
			                }
			                
			                if (this.isCancelled())
							{
								return null;
							}
			                
			                integrationResults[1] = ColorImages.createSrgbImage(debayerRaster);
			                
			                integrationResults[3] = "RGB";
						}
						
						int channels = ((BufferedImage) integrationResults[1]).getRaster().getNumBands();
						int imageWidth = ((BufferedImage) integrationResults[1]).getWidth();
						int imageHeight = ((BufferedImage) integrationResults[1]).getHeight();
						// Sample blocks are laid out on a grid inside a border, as computed by
						// computeSampleRegions.
						int[][] sampleRegions = computeSampleRegions(imageWidth, imageHeight);
						
						String locationLabel = AstroPixelProcessor.locationEstimators[1]; 
						String dispersionLabel = AstroPixelProcessor.scaleEstimators[1];
						
						// Measures location and dispersion in each sample region using
						// locationEstimators[1] and scaleEstimators[1]. Output 0 holds region
						// coordinates, and output 1 holds one dispersion per channel and region.
						LokationAndScaleEstimateWorker shorthandLD
						= new LokationAndScaleEstimateWorker(integrationResults, null,
								locationLabel, 
								dispersionLabel, 
								true, -1, -1, -1, true, 0,
								sampleRegions, true);
						
						IntegrationController.locationScaleExecutor.submit(shorthandLD);
						
						while (!shorthandLD.isDone())
						{
							 try
							 {
						        Thread.sleep(1);
						     }
							 catch (InterruptedException interruptedException)
						     {
						     }
						    
							 if (IntegrationController2.progressMonitor.isCancelled())
							 {
						        cancel(true);
							 }
							    
							 if (this.isCancelled())
							 {
								shorthandLD.cancel(true);
						                
								return null;
							 }
						}
						
						try
						{
							shorthandLD.get();
						}
						catch (InterruptedException iix)
						{
							this.cancel(true);
						}
						catch (ExecutionException exx)
						{
							WorkerErrorDialog.showWorkerError(exx, new String("LokationAndScaleEstimateWorker"));
							this.cancel(true);
						}
						catch (CancellationException cax)
						{
							this.cancel(true);
						}
						
						if (this.isCancelled())
						{
							return null;
						}
						
						Object[] tempArray = shorthandLD.getOutputs();
						 
						int[][] lokation = (int[][]) tempArray[0];
						double[][] dispersion = (double[][]) tempArray[1];
						
						// per channel: region position and its dispersion
						double[][][] weightingVectorWithGradientData = new double[channels][sampleRegions.length][3];
						
						// Each fit point is (x, y, dispersion) for one region. x and y come from
						// the location output and are shared by all channels.
						for ( int chan = 0; chan < channels; chan++)
						{
							for ( int i = 0; i < sampleRegions.length; i++)
							{
								if (this.isCancelled())
								{
									return null;
								}
					
								weightingVectorWithGradientData[chan][i][0] = lokation[i][0];
								weightingVectorWithGradientData[chan][i][1] = lokation[i][1];
								weightingVectorWithGradientData[chan][i][2] = dispersion[chan][i];
							}
						}
						
						// The model image has the master's layout, and each channel is filled from
						// its fitted model below.
						BufferedImage output = ImageOps.createCompatible((BufferedImage) integrationResults[1], true);
						
						double[] underlyingBackgroundIntensity = new double[channels];
						VignetteFitWorker[] fitters = new VignetteFitWorker[channels];
						
						// All channel fits start before any is awaited, so they run concurrently,
						// each created with the argument 3.
						for (int i = 0; i < channels; i++)
						{
							fitters[i] = new VignetteFitWorker(weightingVectorWithGradientData[i], imageWidth, imageHeight, 3);
							fitters[i].execute();
						}

						for (int i = 0; i < channels; i++)
						{
							while (!fitters[i].isDone())
							{
								try
								{
									Thread.sleep(1);
								}
								catch (InterruptedException interruptedException)
								{
								}
								
								if (IntegrationController2.progressMonitor.isCancelled())
								{
									cancel(true);
								}
								
								if (this.isCancelled())
								{
									// On cancel, every unfinished fitter is cancelled and all
									// fitter references are cleared before returning.
									for (int j = 0; j < channels; j++)
									{
										if (fitters[j] != null)
										{
											if (!fitters[j].isDone())
											{
												fitters[j].cancel(true);
											}
											
											fitters[j] = null;
										}
									}
									
									return null;
								}
							}
						
							double[][] tempCoef = null;
							
							try
							{
								// Unlike the other waits here, a failed fit is reported without
								// cancelling the job.
								tempCoef = (double[][]) fitters[i].get();
							}
							catch (InterruptedException iix)
							{
							}	
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("ModelVignetteFunctionGaussianApproximation"));
							}
							catch (CancellationException cax)
							{
							}
							
							String modelName = fitters[i].getModelName();
							
							// The model is evaluated over the whole image into band i.
							// evaluatePoint gives one value per channel, stored as the underlying
							// background intensity.
							double[] temp = fitters[i].evaluateGrid(0, imageWidth, 0, imageHeight, tempCoef, modelName);
						    
						    output.getRaster().setSamples(0, 0, imageWidth, imageHeight, i, temp);
						    
						    underlyingBackgroundIntensity[i] = fitters[i].evaluatePoint(tempCoef, modelName);
							
							fitters[i] = null;
						} // iterate channels
						
						// CFA masters, now three-channel models, go through CFAHoleFixer and then
						// CfaImageCreator, each awaited by polling, before the model is analysed
						// and saved.
						if (cfaString.equals("yes"))
						{
							CFAHoleFixer holeFixer = new CFAHoleFixer(bayerPattern, output, 3);
							
							IntegrationController.cfaHoleFixerExecutor.submit(holeFixer);
							
							while (!holeFixer.isDone())
							{
								try
								{
							        Thread.sleep(1);
							    }
								catch (InterruptedException interruptedException)
							    {
							    }
								
								if (IntegrationController2.progressMonitor.isCancelled())
								{
								    cancel(true);
								}
					
								if (this.isCancelled())
								{
									holeFixer.cancel(true);
									
									return null;
								}
							}
							
							try
							{
								output = (BufferedImage) holeFixer.get();
							}
							catch (InterruptedException iix)
							{
								this.cancel(true);
							}
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("CFAHoleFixxer"));
								this.cancel(true);
							}
							catch (CancellationException cax)
							{
								this.cancel(true);
							}
							
							if (this.isCancelled())
							{
								return null;
							}
							
							CfaImageCreator cfaCreator = new CfaImageCreator(output);
							
							IntegrationController.cfaImageCreatorExecutor.submit(cfaCreator);
							
							while (!cfaCreator.isDone())
							{
								try
								{
							        Thread.sleep(1);
							    }
								catch (InterruptedException interruptedException)
							    {
							    }
								
								if (IntegrationController2.progressMonitor.isCancelled())
								{
								    cancel(true);
								}
					
								if (this.isCancelled())
								{
									cfaCreator.cancel(true);
									
									return null;
								}
							}
							
							try
							{
								output = cfaCreator.get();
							}
							catch (InterruptedException iix)
							{
								this.cancel(true);
							}
							catch (ExecutionException exx)
							{
								WorkerErrorDialog.showWorkerError(exx, new String("CFAImageCreator"));
								this.cancel(true);
							}
							catch (CancellationException cax)
							{
								this.cancel(true);
							}
							
							if (this.isCancelled())
							{
								return null;
							}
						} // end cfa restoration
						
						// The saved frame holds only the model image in slot 1, the stack's
						// channel averages in slot 4, the background intensities in slot 5, and
						// slot 15 from the stack, which is replaced by a fresh int[4] before
						// saving.
						Object[] newResults = new Object[51];
						
						newResults[1] = output;
						newResults[4] = integrationResults[4];
						newResults[5] = underlyingBackgroundIntensity;
						newResults[15] = integrationResults[15];
						
						String analysingMessage = "2) CALIBRATE: analysing modelled MasterFlat...";
						
						ConsolePanel.writeLine(analysingMessage);
						
						IntegrationController2.progressMonitor.sendToConsole(
				    			"writeLineToConsoleString", 0, 0, analysingMessage, null, 0, 0);
						
						// Noise analysis runs on the model frame with the group's CFA flag and
						// pattern.
						FlatFrameNoiseWorker analyser
		    		=  new FlatFrameNoiseWorker(newResults, cfaString, bayerPattern);

						IntegrationController.analysisPool.submit(analyser);
						
						while (!analyser.isDone())
						{
							try
						    {
						        Thread.sleep(1);
						    }
							catch (InterruptedException interruptedException)
						    {
						    }
							
							if (IntegrationController2.progressMonitor.isCancelled())
						    {
						        cancel(true);
						    }
						    
						    if (this.isCancelled())
						    {
						    	analyser.cancel(true);
						         
						        return null;
						    }
						}
						
						Object[][] masterFlatAnalysis = null;
						
						try
						{
							masterFlatAnalysis = (Object[][]) analyser.get();
						}
						catch (InterruptedException iix)
						{
							this.cancel(true);
						}
						catch (ExecutionException exx)
						{
							WorkerErrorDialog.showWorkerError(exx, new String("MasterFlatFrameAnalyser"));
							this.cancel(true);
						}
						catch (CancellationException cax)
						{
							this.cancel(true);
						}
						
						if (this.isCancelled())
						{
							return null;
						}
						
						// Slot 4 of the first analysis row is overwritten with the group's member
						// count.
						if (members != 0)
						{
							masterFlatAnalysis[0][4] = members;
						}
						
						// Exposure is rounded to six decimals, so 0.0333333 becomes 0.033333, and
						// ISO/gain to five.
						double roundedExposure = Math.round(expo * 1E06) / 1E06;
						double roundedIso = RoundingUtil.roundToFiveDecimals(isoGain);
						
						// For example, ISO 100, exposure 2.5, url U, size 6000x4000 and no
						// selections give "MF-IG_100.0-E_2.5s-U-6000x4000-artificialFlat".
						String fileName = "MF-IG_" + roundedIso + "-E_" + roundedExposure + "s-" + url + "-" + dimensionsFragment + "-" + "artificialFlat" + channelPart;
						
						String savingMessage = "2) CALIBRATE: saving modelled MasterFlat: " + fileName;
						
						ConsolePanel.writeLine(savingMessage);
						
						IntegrationController2.progressMonitor.sendToConsole(
								"writeLineToConsoleString", 0, 0, savingMessage, null, 0, 0);
						
						newResults[15] = new int[4];
						
			            // Saved as FITS into outputDirectory with frameTypes[7], the background
			            // intensities, the analysis, the selections and this group's
			            // headerSettings.
			            GeneralFrameSaver file2saver
			            = new GeneralFrameSaver(false, false, false, this.outputDirectory, 
		                		false, fileName, false, "FITS",
		                		false, null, false, 0,
		                		false, null,
		                		false,
		                		72, true,
		                		newResults, AstroPixelProcessor.frameTypes[7], 
								cfaString, bayerPattern, null, roundedIso,
								url, roundedExposure,
		                		underlyingBackgroundIntensity, 
		                		null, null, null, null,
								null, null, 
								masterFlatAnalysis, null, null, null, null, 
								channel1Selections, channel2Selections, 
								headerSettings, false, false);

			            file2saver.addPropertyChangeListener(file2saver);
			            
			            IntegrationController.saveExecutor.submit(file2saver);
			            
			            while (!file2saver.isDone())
			            {
			                try
			                {
			                    Thread.sleep(1);
			                }
			                catch (InterruptedException interruptedException)
			                {
			                }
			                
			                if (IntegrationController2.progressMonitor.isCancelled())
			                {
			                        cancel(true);
			                }

						    if (this.isCancelled())
						    {
						    	 file2saver.cancel(true);
				                        
				                 return null;
						    }
			            }
			            
			            // The header is dropped after saving. configureForFrameCount rebuilds it for the
			            // next group.
			            headerSettings = null;
			            
			            try
			            {
			            	// Results occupy slots (group - 1) * 4 through + 3. Group 2 writes
			            	// slots 4, 5 and 6, and slot 7 for the rejection map.
			            	masterFrameResults[(group - 1) * 4] = file2saver.get();
			            	masterFrameResults[(group - 1) * 4 + 1] = channel1Selections;
			            	masterFrameResults[(group - 1) * 4 + 2] = channel2Selections;
			            }
			            catch (InterruptedException iix)
			            {
			            	this.cancel(true);
			            }
			            catch (ExecutionException exx)
			            {
			            	WorkerErrorDialog.showWorkerError(exx, new String("GeneralImageSaver"));
			            	this.cancel(true);
			            }
			            catch (CancellationException cax)
			            {
			            	this.cancel(true);
			            }
			            
			            // The saver's results and self-listener are released once its file has
			            // been taken.
			            file2saver.clearResults();
			            file2saver.removePropertyChangeListener(file2saver);
			            
			            if (this.isCancelled())
					    {
					    	return null;
					    }
			            
			            // The rejection map reuses the stack result array. Its image slot is
			            // replaced by what RawImageReader.readByteImage returns, and it is saved
			            // as frameTypes[13] without CFA data, under the master's name plus "-rm".
			            if (saveRejectionMap)
			            {
			            	String rejectionName = fileName + "-rm";
			            	
			            	integrationResults[1] = null;
			            	integrationResults[1] = RawImageReader.readByteImage();
			            	
			            	String rejectionMessage = "2) CALIBRATE: saving modelled MasterFlat RejectionMap: " + rejectionName;
			            	
			            	ConsolePanel.writeLine(rejectionMessage);
			            	
			            	IntegrationController2.progressMonitor.sendToConsole(
			            			"writeLineToConsoleString", 0, 0, rejectionMessage, null, 0, 0);
			            	
			            	integrationResults[15] = new int[4];
			            	
			            	GeneralFrameSaver rejectionSaver
			            	= new GeneralFrameSaver(false, false, false, this.outputDirectory,
			            			false, rejectionName, false, "FITS",
			            			false, null, false, 0,
			            			false, null,
			            			false,
			            			72, true,
			            			integrationResults, AstroPixelProcessor.frameTypes[13],
			            			"no", "", null, roundedIso,
			            			url, roundedExposure,
			            			null, null, null, null, null, null, null,
			            			null, null, null, null, null,
			            			channel1Selections, channel2Selections,
			            			null, false, false);
			            	
			            	rejectionSaver.addPropertyChangeListener(rejectionSaver);
			            	
			            	IntegrationController.saveExecutor.submit(rejectionSaver);
			            	
			            	while (!rejectionSaver.isDone())
			            	{
			            		try
			            		{
			            			Thread.sleep(1);
			            		}
			            		catch (InterruptedException interruptedException)
			            		{
			            		}
			            		
			            		if (IntegrationController2.progressMonitor.isCancelled())
			            		{
			            			cancel(true);
			            		}
			            		
			            		if (this.isCancelled())
			            		{
			            			rejectionSaver.cancel(true);
			            			
			            			return null;
			            		}
			            	}
			            	
			            	try
			            	{
			            		masterFrameResults[(group - 1) * 4 + 3] = rejectionSaver.get();
			            	}
			            	catch (InterruptedException iix)
			            	{
			            		this.cancel(true);
			            	}
			            	catch (ExecutionException exx)
			            	{
			            		WorkerErrorDialog.showWorkerError(exx, new String("GeneralImageSaver"));
			            		this.cancel(true);
			            	}
			            	catch (CancellationException cax)
			            	{
			            		this.cancel(true);
			            	}
			            	
			            	rejectionSaver.clearResults();
			            	rejectionSaver.removePropertyChangeListener(rejectionSaver);
			            	
			            	if (this.isCancelled())
			            	{
			            		return null;
			            	}
			            }
			            
			            // The stack result is dropped so the next group starts without it.
			            integrationResults = null;
			            
			            if (this.isCancelled())
			            {
			            	return null;
			            }
					}
					else if (!this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[6]))
					{
						String blurMessage = "2) CALIBRATE: blur method on MasterFlat: " + this.flatBlurMethod;
						
						ConsolePanel.writeLine(blurMessage);
						
						IntegrationController2.progressMonitor.sendToConsole(
						    	"writeLineToConsoleString", 0, 0, blurMessage, null, 0, 0);
						
						// flatBlurOptions[0] saves the master without blurring. Options 1 to
						// 5 map to blur types 1 to 5.
						if (!this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[0]))
						{
							int workFrameType = 0;
							
							if (this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[1]))
							{
								workFrameType = 1;
							}
							else if (this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[2]))
							{
								workFrameType = 2;
							}
							else if (this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[3]))
							{
								workFrameType = 3;
							}
							else if (this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[4]))
							{
								workFrameType = 4;
							}
							else if (this.flatBlurMethod.equals(AstroPixelProcessor.flatBlurOptions[5]))
							{
								workFrameType = 5;
							}
							
							// For CFA masters, blurring receives the pattern so the mosaic is
							// taken into account. A cfaString other than "yes" or "no" skips
							// blurring.
							if (cfaString.equals("yes"))
							{
								integrationResults[1] = new ImageBlurrer().blurCfa((BufferedImage) integrationResults[1], 
										bayerPattern, workFrameType);
							}
							else if (cfaString.equals("no"))
							{
								integrationResults[1] = new ImageBlurrer().blurImage((BufferedImage) integrationResults[1], workFrameType);
							}
						}
						
						if (this.isCancelled())
						{
							return null;
						}
						
						String analysingMessage = "2) CALIBRATE: analysing MasterFlat...";
						
						ConsolePanel.writeLine(analysingMessage);
						
						IntegrationController2.progressMonitor.sendToConsole(
				    			"writeLineToConsoleString", 0, 0, analysingMessage, null, 0, 0);
						
						// Unlike the model path, the analysis here runs on the stack result
						// itself, blurred or not.
						FlatFrameNoiseWorker analyser
						=  new FlatFrameNoiseWorker(integrationResults, cfaString, bayerPattern);
			
						IntegrationController.analysisPool.submit(analyser);
						
						while (!analyser.isDone())
						{
							try
						    {
						        Thread.sleep(1);
						    }
							catch (InterruptedException interruptedException)
						    {
						    }
							
							if (IntegrationController2.progressMonitor.isCancelled())
						    {
						        cancel(true);
						    }
						    
						    if (this.isCancelled())
						    {
						    	analyser.cancel(true);
						         
						        return null;
						    }
						}
						
						Object[][] masterFlatAnalysis = null;
						
						try
						{
							masterFlatAnalysis = (Object[][]) analyser.get();
						}
						catch (InterruptedException iix)
						{
							this.cancel(true);
						}
						catch (ExecutionException exx)
						{
							WorkerErrorDialog.showWorkerError(exx, new String("MasterFlatFrameAnalyser"));
							this.cancel(true);
						}
						catch (CancellationException cax)
						{
							this.cancel(true);
						}
						
						if (this.isCancelled())
						{
							return null;
						}
						
						if (members != 0)
						{
							masterFlatAnalysis[0][4] = members;
						}
						
			            // Per-channel figures for the saved header: block standard deviation by
			            // CFA colour, or by raster band for non-CFA masters.
			            double[] channelAvgs = null;
			            
			            if (cfaString.equals("yes"))
			            {
			                channelAvgs = analyseCfaChannels((BufferedImage) integrationResults[1], bayerPattern);
			            }
			            else if (cfaString.equals("no"))
			            {
			            	channelAvgs = analyseMeanPerBand((BufferedImage) integrationResults[1]);
			            }
			            
			            if (this.isCancelled())
						{
							return null;
						}

			            double roundedExposure = Math.round(expo * 1E06) / 1E06;
			            double roundedIso = RoundingUtil.roundToFiveDecimals(isoGain);
			            
			            // For example, ISO 100, exposure 2.5, url U, size 6000x4000 and no
			            // selections give "MF-IG_100.0-E_2.5s-U-6000x4000-". With channelPart "-L"
			            // the name ends in "6000x4000--L".
			            String fileName = "MF-IG_" + roundedIso + "-E_" + roundedExposure + "s-" + url + "-" + dimensionsFragment + "-" + channelPart;
			            
			            String savingMessage = "2) CALIBRATE: saving MasterFlat: " + fileName;
			            	
			            ConsolePanel.writeLine(savingMessage);
			            	
			            IntegrationController2.progressMonitor.sendToConsole(
			            		"writeLineToConsoleString", 0, 0, savingMessage, null, 0, 0);
			            
			            // Slot 15 is replaced by a fresh int[4] before saving, as in the model
			            // path.
			            integrationResults[15] = new int[4];
			            
			            GeneralFrameSaver file2saver
			            = new GeneralFrameSaver(false, false, false, this.outputDirectory, 
			                    		 false, fileName, false, "FITS",
			                     		 false, null, false, 0,
			                     		 false, null, 
			                		 false,
			                		 72, true,
			                		 integrationResults,
									 AstroPixelProcessor.frameTypes[7], 
									 cfaString, bayerPattern, null, roundedIso,
									 url, roundedExposure,
			                		 channelAvgs, 
			                		 null, null, null, null,
									 null, null, 
									 masterFlatAnalysis, null, null, null, null, 
									 channel1Selections, channel2Selections, headerSettings, false, false);
			            
			            file2saver.addPropertyChangeListener(file2saver);
			            
			            IntegrationController.saveExecutor.submit(file2saver);
			            
			            while (!file2saver.isDone())
			            {
			            	try
			            	{
			            		Thread.sleep(1);
			            	}
			            	catch (InterruptedException interruptedException)
			            	{
			            	}
			            	
			            	if (IntegrationController2.progressMonitor.isCancelled())
			            	{
			            		cancel(true);
			            	}
			            	
			            	if (this.isCancelled())
			            	{
			            		file2saver.cancel(true);
			            		
			            		return null;
			            	}
			            }
			            
			            // The header is released after saving and rebuilt by
			            // configureForFrameCount for the next group.
			            headerSettings = null;
			            
			            try
			            {
			            	masterFrameResults[(group - 1) * 4] = file2saver.get();
			            	masterFrameResults[(group - 1) * 4 + 1] = channel1Selections;
			            	masterFrameResults[(group - 1) * 4 + 2] = channel2Selections;
			            }
			            catch (InterruptedException iix)
			            {
			            	this.cancel(true);
			            }
			            catch (ExecutionException exx)
			            {
			            	WorkerErrorDialog.showWorkerError(exx, new String("GeneralImageSaver"));
			            	this.cancel(true);
			            }
			            catch (CancellationException cax)
			            {
			            	this.cancel(true);
			            }
			            
			            file2saver.clearResults();
			            file2saver.removePropertyChangeListener(file2saver);
			            
			            if (this.isCancelled())
			            {
			            	return null;
			            }
			            
			            // Same rejection-map save as in the model path, using the unmodelled
			            // master's file name.
			            if (saveRejectionMap)
			            {
			            	String rejectionName = fileName + "-rm";
			            	
			            	integrationResults[1] = null;
			            	integrationResults[1] = RawImageReader.readByteImage();
			            	
			            	String rejectionMessage = "2) CALIBRATE: saving MasterFlat RejectionMap: " + rejectionName;
			            	
			            	ConsolePanel.writeLine(rejectionMessage);
			            	
			            	IntegrationController2.progressMonitor.sendToConsole(
			            			"writeLineToConsoleString", 0, 0, rejectionMessage, null, 0, 0);
			            	
			            	integrationResults[15] = new int[4];
			            	
			            	GeneralFrameSaver rejectionSaver
			            	= new GeneralFrameSaver(false, false, false, this.outputDirectory,
			            			false, rejectionName, false, "FITS",
			            			false, null, false, 0,
			            			false, null,
			            			false,
			            			72, true,
			            			integrationResults, AstroPixelProcessor.frameTypes[13],
			            			"no", "", null, roundedIso,
			            			url, roundedExposure,
			            			null, null, null, null, null, null, null,
			            			null, null, null, null, null,
			            			channel1Selections, channel2Selections,
			            			null, false, false);
			            	
			            	rejectionSaver.addPropertyChangeListener(rejectionSaver);
			            	
			            	IntegrationController.saveExecutor.submit(rejectionSaver);
			            	
			            	while (!rejectionSaver.isDone())
			            	{
			            		try
			            		{
			            			Thread.sleep(1);
			            		}
			            		catch (InterruptedException interruptedException)
			            		{
			            		}
			            		
			            		if (IntegrationController2.progressMonitor.isCancelled())
			            		{
			            			cancel(true);
			            		}
			            		
			            		if (this.isCancelled())
			            		{
			            			rejectionSaver.cancel(true);
			            			
			            			return null;
			            		}
			            	}
			            	
			            	try
			            	{
			            		masterFrameResults[(group - 1) * 4 + 3] = rejectionSaver.get();
			            	}
			            	catch (InterruptedException iix)
			            	{
			            		this.cancel(true);
			            	}
			            	catch (ExecutionException exx)
			            	{
			            		WorkerErrorDialog.showWorkerError(exx, new String("GeneralImageSaver"));
			            		this.cancel(true);
			            	}
			            	catch (CancellationException cax)
			            	{
			            		this.cancel(true);
			            	}
			            	
			            	rejectionSaver.clearResults();
			            	rejectionSaver.removePropertyChangeListener(rejectionSaver);
			            	
			            	if (this.isCancelled())
			            	{
			            		return null;
			            	}
			            }
			            
			            if (this.isCancelled())
			            {
			            	return null;
			            }
			            
			            integrationResults = null;
					}
				}
			} //File groups
			
			// Marks this job's whole share of the bar as complete.
			setProgress(Math.min((int) ((1.0 * CalibrationPanel.progressStep + (CalibrationPanel.currentStep - 1.0) * CalibrationPanel.progressStep) * 90.0), 100));
			
			// Returns the per-group slots, or null in cold-pixel-only mode.
			return masterFrameResults;
		}
		
		/**
		 * Splits the image, minus a border, into up to 15 by 15 blocks and returns each block as
		 * [startX, endX, startY, endY], inclusive, row by row. The border on each axis is 128
		 * pixels or 5% of the size, whichever is smaller, with half of it on the leading edge. For
		 * 6000 x 4000 this gives offsets 64 and 64, a usable 5872 by 3872, blocks of 391 by 258,
		 * and a first block at x 64 to 454, y 64 to 321.
		 */
		public int[][] computeSampleRegions(int width, int height)
		{
			// border fraction per axis, at most 5%
			final double minPercents = 0.05;
			
			int nuOfBlocksX = 15, nuOfBlocksY = 15;
			
			// left edge 128 pixels wide rule
			double widthFactor = 128.0 / width;
			
			if (widthFactor > minPercents)
			{
				widthFactor = minPercents;
			}
			
			// top edge 128 pixels wide rule
			double heightFactor = 128.0 / height;
			
			if (heightFactor > minPercents)
			{
				heightFactor = minPercents;
			}
			
			// Half the border goes on the leading edge; for 6000 wide, 0.5 * (128 / 6000) * 6000 =
			// 64.
			int withoutBorderWidth = (int) (0.5 * widthFactor * width);
			int withoutBorderHeight = (int) (0.5 * heightFactor * height);
			
			// The usable span keeps the whole border fraction off, so the trailing margin is about
			// the same as the leading one.
			int targetWidth =  (int) ((1.0 - widthFactor) * width);
			int targetHeight = (int) ((1.0 - heightFactor) * height);

			// blocks must be at least 32 pixels in both dimensions
			if (targetHeight / nuOfBlocksY < 32)
			{
				// Too few rows for 15 blocks of 32 lowers the count. For a height of 300, the
				// usable height is 285, 285 / 15 = 19, so there are 285 / 32 = 8 block rows of 35
				// pixels.
				nuOfBlocksY = targetHeight / 32;
			}
			
			if (targetWidth / nuOfBlocksX < 32)
			{
				nuOfBlocksX = targetWidth / 32;
			}
			
			int sampleRegionHeight = targetHeight / nuOfBlocksY;
			int sampleRegionWidth = targetWidth / nuOfBlocksX;
			
			// Block i is x + y * nuOfBlocksX, so regions run left to right and then top to bottom.
			int[][] regions = new int[nuOfBlocksY * nuOfBlocksX][4];
			
			// y == row
			for (int y = 0; y < nuOfBlocksY; y++)
			{
				int rowBase = y * nuOfBlocksX;
				
				// x = column
				for (int x = 0; x < nuOfBlocksX; x++)
				{
					int i = x + rowBase;
					
					// 0 = startX
					regions[i][0] = withoutBorderWidth + x * sampleRegionWidth;
					
					// 1 = endX
					regions[i][1] = withoutBorderWidth + x * sampleRegionWidth + sampleRegionWidth - 1;
					
					// 2 = startY
					regions[i][2] = withoutBorderHeight + y * sampleRegionHeight;
					
					// 3 = endY
					regions[i][3] = withoutBorderHeight + y * sampleRegionHeight + sampleRegionHeight - 1;
					
					// The clamps keep every start at most one pixel before the last, and every end
					// at most on the last pixel of the image.
					if (regions[i][0] > (width - 2))
					{
						regions[i][0] = width - 2;
					}
					
					if (regions[i][1] > (width - 1))
					{
						regions[i][1] = width - 1;
					}
					
					if (regions[i][2] > (height - 2))
					{
						regions[i][2] = height - 2;
					}
					
					if (regions[i][3] > (height - 1))
					{
						regions[i][3] = height - 1;
					}
				}
			}
			
			return regions;
		}
			
			/**
			 * Builds the normalization table from per-flat statistics, where flats[i][0] and
			 * flats[i][1] hold one location and one dispersion per channel. For each channel the
			 * pairs are sorted with DoubleArrayComparator2, and the pair at index (n - 1) / 2
			 * becomes the reference: index 2 for 5 flats, or the lower middle, index 1, for 4. At
			 * least one flat is needed.
			 */
			private Object[] medianOfFlats(Object[][][] flats)
			{
				Object[] stackStats = new Object[1];
				
				Object[][] quickStats = new Object[flats.length][2];
				
				// for each channel there is a location and a dispersion number
				double[] stackMedians = new double[flats[0][0].length];
				double[] stackDispersions = new double[flats[0][0].length];
				
				// per channel, pick the flat with the median location
				for (int chan = 0; chan < flats[0][0].length; chan++)
				{
					double[][] channelMedianData = new double[flats.length][2];
					
					for(int i = 0; i < flats.length; i++)
					{
						channelMedianData[i][0] = (Double) flats[i][0][chan];
						channelMedianData[i][1] = (Double) flats[i][1][chan];
					}
					
					Arrays.sort(channelMedianData, new DoubleArrayComparator2(this));
					
					int medianIndex = (flats.length - 1) / 2;
					
					if (medianIndex < 0)
					{
						medianIndex = 0;
					}

					stackMedians[chan] = channelMedianData[medianIndex][0];
					stackDispersions[chan] = channelMedianData[medianIndex][1];
				}
				
				// Each flat gets a six-row table: rows 0 and 1 hold the reference location and
				// dispersion, rows 2 and 3 the flat's own values, and rows 4 and 5 are
				// zero-filled. Only quickStats[i][0] is set.
				for (int i = 0; i < flats.length; i++)
				{
					double[][] twiceExtractedData = new double[6][flats[0][0].length];
					
					for (int chan = 0; chan < flats[0][0].length; chan++)
					{
						twiceExtractedData[0][chan] = stackMedians[chan];
						twiceExtractedData[1][chan] = stackDispersions[chan];
						twiceExtractedData[2][chan] = (Double) flats[i][0][chan];
						twiceExtractedData[3][chan] = (Double) flats[i][1][chan];
						twiceExtractedData[4] = new double[flats[0][0].length];
						twiceExtractedData[5] = new double[flats[0][0].length];
					}
					
					quickStats[i][0] = twiceExtractedData;
				}
				
				// The table is wrapped in a one-element array, and calibrate passes element 0 to
				// ImageNormalizer.
				stackStats[0] = quickStats;
				
				return stackStats;
			}
			
			/**
			 * Runs after calibrate ends, on the Swing event thread as SwingWorker arranges. For
			 * each group's four slots, it submits a FrameDetailsUpdater for the master file with
			 * frameTypes[7] and, when present, one for the rejection map with frameTypes[13], both
			 * with the group's selections.
			 */
			@Override
			public void done()
			{
				try
				{
					Object[] calibrationFrames = (Object[]) this.get();
					
					if (calibrationFrames != null)
					{
						// Four slots per group, so 12 slots mean 3 groups.
						int numberOfCalibrationSets = calibrationFrames.length / 4;
						
						for (int i = 0; i < numberOfCalibrationSets ; i++)
						{
							File[] benchMasterFrameFile =  new File[1];
							
							benchMasterFrameFile[0] = (File) calibrationFrames[0 + 4*i];
							
							String[] channel1DataList = null;
							
							if (calibrationFrames[1 + 4*i] != null)
							{
								channel1DataList = (String[]) calibrationFrames[1 + 4*i];
							}
							
							String[] channel2DataList = null;
							
							if (calibrationFrames[2 + 4*i] != null)
							{
								channel2DataList = (String[]) calibrationFrames[2 + 4*i];
							}
							
							FrameDetailsUpdater masterFrameUpdate2 = new FrameDetailsUpdater(
									false, benchMasterFrameFile, 
									AstroPixelProcessor.frameTypes[7],
									false, false, false, false, channel1DataList, channel2DataList);
							
							masterFrameUpdate2.addPropertyChangeListener(masterFrameUpdate2);
				            
			                IntegrationController.singleTaskPool.submit(masterFrameUpdate2);
							
							if (calibrationFrames[3 + 4*i] != null)
							{
								File[] rejectionFrameFile =  new File[1];
								rejectionFrameFile[0] = (File) calibrationFrames[3 + 4*i];
								
								FrameDetailsUpdater rejectionFrameUpdate2 = new FrameDetailsUpdater(
										false, rejectionFrameFile, 
										AstroPixelProcessor.frameTypes[13], 
										false, false, false, false, channel1DataList, channel2DataList);
								
								rejectionFrameUpdate2.addPropertyChangeListener(rejectionFrameUpdate2);
					            
				                IntegrationController.singleTaskPool.submit(rejectionFrameUpdate2);
							}
						}
					}
				}
				catch (InterruptedException e)
				{
					// Any failure or cancellation marks calibration finished, cancels other
					// running calibration tasks and appends a log entry.
					CalibrationPanel.calibrationsFinished = true;
					CalibrationPanel.cancelRunningTasks();
					
					IntegrationController.appendLog(new String("2) CALIBRATE"));
				}
				catch (ExecutionException e)
				{
			        CalibrationPanel.calibrationsFinished = true;
					CalibrationPanel.cancelRunningTasks();
					
					WorkerErrorDialog.showWorkerError(e, new String("CreateMasterFlatTask"));
					
					IntegrationController.appendLog(new String("2) CALIBRATE"));
				}
				catch (CancellationException e)
				{
					CalibrationPanel.calibrationsFinished = true;
					CalibrationPanel.cancelRunningTasks();
					
					IntegrationController.appendLog(new String("2) CALIBRATE"));
				}
				
				// A mapper left open by an early return is closed here.
				if (frameStore != null)
				{
					frameStore.close();
					frameStore = null;
				}
				
				String message = "2) CALIBRATE: MasterFlat creation is finished";
				
				ConsolePanel.writeLine(message);
				
				// The progress monitor may already be gone by the time done runs.
				if (IntegrationController2.progressMonitor != null)
				{
					IntegrationController2.progressMonitor.sendToConsole(
				    			"writeLineToConsoleString", 0, 0, message, null, 0, 0);
				}

				// Set last in every outcome, undoing the clear in the constructor.
				CalibrationPanel.calibrationsFinished = true;
			}
			
			/**
			 * Computes a red, green and blue noise figure of a CFA image. Samples of band 0 are
			 * split by colour, and each list goes to StatisticsUtils.maxBlockStandardDeviation
			 * with dimensions that match its size. Patterns containing "GGGG" or "GBRGGBGR" use
			 * the 6 x 6 path, and all others use the 2 x 2 path.
			 */
			public static double[] analyseCfaChannels(BufferedImage mainImage, String bayerPattern)
			{
				int width = mainImage.getWidth();
				int height = mainImage.getHeight();
				
				if (!bayerPattern.contains("GGGG") && !bayerPattern.contains("GBRGGBGR"))
				{
					// 2x2 bayer pattern: offsets of the four pixels within a block
					int green2Offset = 0;
					int redOffset = 0;
					int green1Offset = 0;
					int blueOffset = 0;
					
					// Offsets are relative to each block's top-left sample in the row-major array,
					// so adding width means one row down. For RGGB, red is at 0, the greens at 1
					// and width, and blue at width + 1.
					if (bayerPattern.equals("RGGB"))
					{
						redOffset = 0;
						green1Offset = 1;
						green2Offset = width;
						blueOffset = width + 1;
					}
					else if (bayerPattern.equals("GBRG"))
					{
						redOffset = width;
						green1Offset = width + 1;
						green2Offset = 0;
						blueOffset = 1;
					}
					else if (bayerPattern.equals("BGGR"))
					{
						redOffset = width + 1;
						green1Offset = width;
						green2Offset = 1;
						blueOffset = 0;
					}
					else if (bayerPattern.equals("GRBG"))
					{
						redOffset = 1;
						green1Offset = 0;
						green2Offset = width + 1;
						blueOffset = width;
					}
					
					double[] data = new double[width * height];
					mainImage.getRaster().getSamples(0, 0, width, height, 0, data);
					
					int finalHeight = height;
					
					// Odd sizes drop the last row or column so every block is complete; 5 x 3 uses
					// 4 x 2, which is 2 blocks.
					if (height % 2 == 1)
					{
						finalHeight--;
					}
					
					int finalWidth = width;
					
					if (width % 2 == 1)
					{
						finalWidth--;
					}

					// Each block gives one red, one blue and two green samples, so 6000 x 4000
					// yields 6,000,000 red, 12,000,000 green and 6,000,000 blue.
					int dataLength2 = finalWidth * finalHeight / 4;
					
					double[] R_perfect_DATA = new double[dataLength2];
					double[] G_perfect_DATA = new double[2*dataLength2];
					double[] B_perfect_DATA = new double[dataLength2];
					
					int last_place2 = 0;
					
					for (int k = 0; k < finalHeight; k += 2)
					{
						int rowStep = width * k;
						
						for (int m = 0; m < finalWidth; m += 2)
						{
							int blockStartPlace = m + rowStep;
							
							R_perfect_DATA[last_place2] = data[blockStartPlace + redOffset]; 
							
							G_perfect_DATA[2 * last_place2] = data[blockStartPlace + green1Offset];
							G_perfect_DATA[2 * last_place2 + 1] = data[blockStartPlace + green2Offset];
							
							B_perfect_DATA[last_place2] = data[blockStartPlace + blueOffset];
							
							last_place2++;
						}
					}
					
					double[] rgbAvg = new double[3];
					
					// The dimensions passed match the sample counts: red and blue are half size on
					// each axis, and green is half width by full height.
					rgbAvg[0] = 
							StatisticsUtils.maxBlockStandardDeviation(R_perfect_DATA, finalWidth / 2, finalHeight / 2);
					rgbAvg[1] = 
							StatisticsUtils.maxBlockStandardDeviation(G_perfect_DATA, finalWidth / 2, finalHeight);
					rgbAvg[2] = 
							StatisticsUtils.maxBlockStandardDeviation(B_perfect_DATA, finalWidth / 2, finalHeight / 2);
					
					return rgbAvg;
				}
				
				// 6x6 pattern: offsets of the 20 green, 8 red and 8 blue pixels within a block
				int green1 = 0;
				int green2 = 0;
				int green3 = 0;
				int green4 = 0;
				int green5 = 0;
				int green6 = 0;
				int green7 = 0;
				int green8 = 0;
				int green9 = 0;
				int green10 = 0;
				int green11 = 0;
				int green12 = 0;
				int green13 = 0;
				int green14 = 0;
				int green15 = 0;
				int green16 = 0;
				int green17 = 0;
				int green18 = 0;
				int green19 = 0;
				int green20 = 0;
				int red1 = 0;
				int red2 = 0;
				int red3 = 0;
				int red4 = 0;
				int red5 = 0;
				int red6 = 0;
				int red7 = 0;
				int red8 = 0;
				int blue1 = 0;
				int blue2 = 0;
				int blue3 = 0;
				int blue4 = 0;
				int blue5 = 0;
				int blue6 = 0;
				int blue7 = 0;
				int blue8 = 0;
				
				if (bayerPattern.equals("RBGGGGBRGGGGRBGG"))
				{
					green1 = 4 + 5 * width;
					green2 = 5 * width;
					green3 = 1 + 5 * width;
					green4 = 3 + 5 * width;
					green5 = 5;
					green6 = 2;
					green7 = 4 + 1 * width;
					green8 = 1 * width;
					green9 = 1 + 1 * width;
					green10 = 3 + 1 * width;
					green11 = 4 + 2 * width;
					green12 = 2 * width;
					green13 = 1 + 2 * width;
					green14 = 3 + 2 * width;
					green15 = 5 + 3 * width;
					green16 = 2 + 3 * width;
					green17 = 4 + 4 * width;
					green18 = 4 * width;
					green19 = 1 + 4 * width;
					green20 = 3 + 4 * width;
					red1 = 2 + 5 * width;
					red2 = 4;
					red3 = 0;
					red4 = 2 + 1 * width;
					red5 = 5 + 2 * width;
					red6 = 1 + 3 * width;
					red7 = 3 + 3 * width;
					red8 = 5 + 4 * width;
					blue1 = 5 + 5 * width;
					blue2 = 1;
					blue3 = 3;
					blue4 = 5 + 1 * width;
					blue5 = 2 + 2 * width;
					blue6 = 4 + 3 * width;
					blue7 = 3 * width;
					blue8 = 2 + 4 * width;
				}
				else if (bayerPattern.equals("GBRGGBGRBGGRGBRG"))
				{
					green1 = 0;
					green2 = 2;
					green3 = 3;
					green4 = 5;
					green5 = 1 + 1 * width;
					green6 = 4 + 1 * width;
					green7 = 0 + 2 * width;
					green8 = 2 + 2 * width;
					green9 = 3 + 2 * width;
					green10 = 5 + 2 * width;
					green11 = 0 + 3 * width;
					green12 = 2 + 3 * width;
					green13 = 3 + 3 * width;
					green14 = 5 + 3 * width;
					green15 = 1 + 4 * width;
					green16 = 4 + 4 * width;
					green17 = 0 + 5 * width;
					green18 = 2 + 5 * width;
					green19 = 3 + 5 * width;
					green20 = 5 + 5 * width;
					red1 = 4;
					red2 = 1 * width;
					red3 = 2 + 1 * width;
					red4 = 4 + 2 * width;
					red5 = 1 + 3 * width;
					red6 = 3 + 4 * width;
					red7 = 5 + 4 * width;
					red8 = 1 + 5 * width;
					blue1 = 1;
					blue2 = 3 + 1 * width;
					blue3 = 5 + 1 * width;
					blue4 = 1 + 2 * width;
					blue5 = 4 + 3 * width;
					blue6 = 0 + 4 * width;
					blue7 = 2 + 4 * width;
					blue8 = 4 + 5 * width;
				}
				else if (bayerPattern.equals("GGGGBRGGGGRBGGGG"))
				{
					green1 = 4 + 4 * width;
					green2 = 4 * width;
					green3 = 1 + 4 * width;
					green4 = 3 + 4 * width;
					green5 = 5 + 5 * width;
					green6 = 2 + 5 * width;
					green7 = 4;
					green8 = 0;
					green9 = 1;
					green10 = 3;
					green11 = 4 + 1 * width;
					green12 = 1 * width;
					green13 = 1 + 1 * width;
					green14 = 3 + 1 * width;
					green15 = 5 + 2 * width;
					green16 = 2 + 2 * width;
					green17 = 4 + 3 * width;
					green18 = 3 * width;
					green19 = 1 + 3 * width;
					green20 = 3 + 3 * width;
					red1 = 2 + 4 * width;
					red2 = 4 + 5 * width;
					red3 = 5 * width;
					red4 = 2;
					red5 = 5 + 1 * width;
					red6 = 1 + 2 * width;
					red7 = 3 + 2 * width;
					red8 = 5 + 3 * width;
					blue1 = 5 + 4 * width;
					blue2 = 1 + 5 * width;
					blue3 = 3 + 5 * width;
					blue4 = 5;
					blue5 = 2 + 1 * width;
					blue6 = 4 + 2 * width;
					blue7 = 2 * width;
					blue8 = 2 + 3 * width;
				}
				
				// A 12-pixel margin is skipped on every side, and the rest is cut to whole 6 x 6
				// blocks. 6000 x 4000 gives 5976 x 3972, which is 996 by 662 blocks.
				int leftMargin = 12;
				int rightMargin = 12;
				int topMargin = 12;
				int bottomMargin = 12;
				
				double[] data = new double[width * height];
				mainImage.getRaster().getSamples(0, 0, width, height, 0, data);
				
				int innerHeight = height - bottomMargin - topMargin;
				int innerWidth = width - rightMargin - leftMargin;
				
				int usedHeight = innerHeight;
				
				if (usedHeight % 6 != 0)
				{
					usedHeight -= usedHeight % 6;
				}
				
				int usedWidth = innerWidth;
				
				if (usedWidth % 6 != 0)
				{
					usedWidth -= usedWidth % 6;
				}
				
				// Counts per colour come from the block count: 8 red, 20 green and 8 blue per
				// block.
				int redCount = 0;
				int greenCount = 0;
				int blueCount = 0;
				
				for (int row = topMargin; row < topMargin + usedHeight; row += 6)
				{
					for (int col = leftMargin; col < leftMargin + usedWidth; col += 6)
					{
						redCount += 8;
						greenCount += 20;
						blueCount += 8;
					}
				}
				
				double[] R_perfect_DATA = new double[redCount];
				double[] G_perfect_DATA = new double[greenCount];
				double[] B_perfect_DATA = new double[blueCount];
				
				int redPlace = 0;
				int greenPlace = 0;
				int bluePlace = 0;
				
				for (int row = topMargin; row < topMargin + usedHeight; row += 6)
				{
					int rowStep = width * row;
					
					for (int col = leftMargin; col < leftMargin + usedWidth; col += 6)
					{
						int blockStartPlace = col + rowStep;
						
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red1];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red2];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red3];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red4];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red5];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red6];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red7];
						R_perfect_DATA[redPlace++] = data[blockStartPlace + red8];
						
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green1];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green2];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green3];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green4];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green5];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green6];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green7];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green8];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green9];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green10];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green11];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green12];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green13];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green14];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green15];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green16];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green17];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green18];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green19];
						G_perfect_DATA[greenPlace++] = data[blockStartPlace + green20];
						
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue1];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue2];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue3];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue4];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue5];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue6];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue7];
						B_perfect_DATA[bluePlace++] = data[blockStartPlace + blue8];
					}
				}
				
				// Red and blue take 8 of 36 samples, so each axis is divided by sqrt(4.5). Green
				// takes 20 of 36, so each axis is divided by sqrt(1.8). The products then
				// approximate the sample counts.
				double[] rgbAvg = new double[3];
				rgbAvg[0] = StatisticsUtils.maxBlockStandardDeviation(R_perfect_DATA,
						(int) Math.floor(usedWidth / Math.sqrt(4.5)), (int) Math.floor(usedHeight / Math.sqrt(4.5)));
				rgbAvg[1] = StatisticsUtils.maxBlockStandardDeviation(G_perfect_DATA,
						(int) Math.floor(usedWidth / Math.sqrt(1.8)), (int) Math.floor(usedHeight / Math.sqrt(1.8)));
				rgbAvg[2] = StatisticsUtils.maxBlockStandardDeviation(B_perfect_DATA,
						(int) Math.floor(usedWidth / Math.sqrt(4.5)), (int) Math.floor(usedHeight / Math.sqrt(4.5)));
				
				return rgbAvg;
			}
	
			/**
			 * Returns one block standard deviation per raster band, reusing one buffer that is
			 * refilled for each band.
			 */
			public static double[] analyseMeanPerBand(BufferedImage mainImage)
			{
				int width = mainImage.getWidth();
				int height = mainImage.getHeight();
				
				double[] data = new double[width * height];
				
				int bands = mainImage.getRaster().getNumBands();
				double[] rgbAvg = new double[bands];
				
				for (int band = 0; band < bands; band++ )
				{
					mainImage.getRaster().getSamples(0, 0, width, height, band, data);
					
					rgbAvg[band] = 
							StatisticsUtils.maxBlockStandardDeviation(data, width, height);
				}
				
				return rgbAvg;
			}
			
			/**
			 * Worker-thread entry point: the array that calibrate returns is what done reads
			 * through get.
			 */
			@Override
			protected Object doInBackground()
			{
				return calibrate();
			}
		
} // end MasterFlatCreator
