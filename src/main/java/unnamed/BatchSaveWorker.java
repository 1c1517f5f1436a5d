/*
 * Runs a batch save as a SwingWorker. It either loads every file in a list with
 * GeneralImageLoader, or clones one in-memory frame passed as items, then optionally applies the
 * preview stretch and writes each result with GeneralFrameSaver into a directory the user picks.
 * The constructor detaches the frame table's selection handler, clears the selection, refreshes
 * the viewer and creates the owner's progress console; done() re-attaches the handler, disposes
 * the console and hands the results to FrameDetailsUpdater tasks. runBatch follows a fixed order:
 * preview the first frame, ask for save options, ask for the output directory, start the console,
 * then save. Much of the shared state is static on IntegrationController: calibrationDetails,
 * previewFilterWorker, the viewers and the task pools.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingWorker;

class BatchSaveWorker extends SwingWorker<Object[], Void> {
	/**
	 * Controller whose progressDisplay, imageFile, currentImageFiles and batchSaveReady fields
	 * this worker reads and writes; imageFile holds the output directory and is updated after
	 * every saved frame.
	 */
	final BatchSaveController owner;
	/**
	 * Exactly one of files and items must be non-null: files selects the load-from-disk mode and
	 * items the single in-memory frame mode. Both are cleared in done().
	 */
	private File[] files;
	private Object[] items;
	
	/**
	 * Runs on the thread that creates the worker, before it executes. The selection handler is
	 * removed before the row is deselected, so clearing the selection does not trigger it; done()
	 * adds it back.
	 */
	BatchSaveWorker(BatchSaveController controller, File[] filesArray, Object[] itemsArray) {
		this.owner = controller;
		files = filesArray;
		items = itemsArray;

		IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
		int selectedRow = IntegrationController.frameTable.getSelectedRow();
		if (selectedRow != -1) IntegrationController.frameTable.removeRowSelectionInterval(selectedRow,selectedRow);
		PreviewFilterWorker.refreshViewer(false);

		// The console is only created here. runBatch starts it once options and directory are
		// chosen, and done() disposes it, so every exit path must reach done().
		owner.progressDisplay= new ConsolePanel(AstroPixelProcessor.mainFrame,"Batch save tool","Batch save tool",true, AstroPixelProcessor.defaultTimeoutMs);
	}

	/**
	 * Returns a flat array of (saved output, keywords, nums) triples, one per frame. It returns
	 * null on interruption, load or save failure, a declined options dialog, cancellation, or when
	 * files and items are both set or both null.
	 */
	protected Object[] runBatch() {
		setProgress(Math.min(1,100));

		boolean proceed = false;
		GeneralImageLoader loader;
		Object[] resultsArray = null;
		// With only files, FileModeChecker must approve the list. With only items the run proceeds
		// directly. In any other combination proceed stays false and the method falls through to
		// return null.
		if (files != null && items == null) {
			proceed = new FileModeChecker(files,"modifyModeString").check();
		}
		else if (files == null && items != null) proceed = true;
		if (proceed) {
			double redValue = 0.0;
			double greenValue = 0.0;
			double blueValue = 0.0;
			boolean debayer = false;
			boolean forceCfa = false;
			String demosaicAlgorithm = null;
			String bayerPattern = null;
			int bandCount = 0;
			// These loader settings are captured once and reused for every frame in the loop, so
			// all frames load alike. Slider values are divided by 1000, so a slider at 1250 gives
			// a factor of 1.25.
			if (files != null && items == null) {
				redValue = (IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0);
				greenValue = (IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0);
				blueValue = (IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0);
				if (AstroPixelProcessor.debayerCheckBox.isSelected()) debayer = true;
				else debayer = false;
				if (AstroPixelProcessor.forceCfaCheckBox.isSelected()) forceCfa = true;
				else forceCfa = false;
				demosaicAlgorithm = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
				bayerPattern = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
				// Load first frame of selection
				String format = ImageFormats.describeFormat(files[0]);
				// Loads only the first file so it can be shown in the viewer before the options
				// dialog opens; the argument list matches the per-frame loader in the save loop.
				loader = new GeneralImageLoader(format,"linearImage",false,files[0],redValue,greenValue,blueValue,debayer,demosaicAlgorithm,bayerPattern,forceCfa,false,false,null,null,false, null,null,false,null,null,false,null,
				null,false,null,0,null, AstroPixelProcessor.resampleModes[0],null,false,false,false,1.0,1.0,null,false, IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0.0,  
				null,false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1.0,false,1.0,false,1.0);
				format = null;
				loader.execute();
				WaitDialog waitPanel = new WaitDialog("Please wait, loading first image of selection...",AstroPixelProcessor.mainFrame);
				// Polls every 10 ms while the wait dialog is up. An interrupt cancels the load,
				// closes the dialog and abandons the whole run.
				while(!loader.isDone()) {
					try {
						Thread.sleep(10);
					} catch(InterruptedException ignore) {
						loader.cancel(true);
						loader = null;
						waitPanel.close();
						waitPanel = null;
						return null;
					}
				}
				try {
					resultsArray = (Object[]) loader.get();
					// With dark scaling on, element 42 of the result, which may be null, is copied
					// into calibrationDetails so the table holds the stretch data for the file
					// just loaded.
					if (loader.isDarkScalingEnabled()) {
						double[] stretchCache = null;
						if (resultsArray[42] != null) stretchCache = (double[])resultsArray[42];
						File frameFile = loader.getFrameFile();
						// Searches calibrationDetails for the row whose column 0 names the loaded file and
						// stores the stretch data in column 10 of that row. Only the first match
						// is updated. If no row matches, nothing is stored.
						int rowCount = IntegrationController.calibrationDetails.length;
						for (int row=0;row<rowCount;++row) {
							File listedFile = (File)IntegrationController.calibrationDetails[row][0];
							// Rows are matched by comparing path strings, so the same file written
							// with a different path spelling would not match.
							if (frameFile.toString().equals(listedFile.toString())) {
								IntegrationController.calibrationDetails[row][10] = stretchCache;
								listedFile = null;
								break;
							}
							listedFile = null;
						}
						frameFile = null;
					}
				} catch(InterruptedException ignore) { waitPanel.close(); return null; }
				catch(java.util.concurrent.ExecutionException e) { waitPanel.close(); WorkerErrorDialog.showWorkerError(e,new String("GeneralImageLoader")); return null; }
				catch(java.util.concurrent.CancellationException ignore) { waitPanel.close(); return null; }
				loader = null;
				// Refresh preview display with first frame of selection
				bandCount = ((BufferedImage)resultsArray[1]).getRaster().getNumBands();
				// filterDone is cleared before showResults and polled until set, so the wait
				// dialog stays open until the viewer has finished filtering the first frame.
				PreviewFilterWorker.filterDone = false;
				ImageLoaderTask.showResults(resultsArray);
				resultsArray = null;
				while (!PreviewFilterWorker.filterDone) {
					try {
						Thread.sleep(1);
					} catch(InterruptedException ignore) {
						waitPanel.close();
						waitPanel = null;
						return null;
					}
				}
				waitPanel.close();
				waitPanel = null;
			}
			else if (files == null && items != null) {
				// In items mode the frame is cloned instead of loaded, and items[0] is shown as
				// text in the log area; resultsArray is kept for the save step below.
				resultsArray = FrameCloner.cloneFrame(items,true);
				bandCount = ((BufferedImage)resultsArray[1]).getRaster().getNumBands();
				IntegrationController.logArea.setText((String) items[0]);
			}
			// Each listener is removed before being added because AWT listener lists accept
			// duplicates; this keeps one registration on whichever viewer, OpenGL canvas or panel,
			// is active.
			if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
				IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
				IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
				IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
				// Add listeners
				IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
				IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
				IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
				// Refresh
				IntegrationController.imageCanvas.display();
			}
			else {
				IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
				IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
				IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
				// Add listeners
				IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
				IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
				IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);
				// Refresh
				IntegrationController.imagePanel.repaint();
			}
			setProgress(Math.min(1,100));

			// Show save options dialog
			boolean monoColor = false;
			if (bandCount == 1) monoColor = true;
			SaveOptionsPanel dialog = new SaveOptionsPanel(owner,monoColor);
			String fileType = null;
			String bitDepth = null;
			String iccProfile = null;
			int jpegQuality = 0;
			int bitDepthIndex = 0;
			boolean previewStretch = false;
			// Declining the dialog ends the run before the directory chooser opens and before the
			// console is started; done() still runs and cleans up.
			if (dialog.isConfirmed()) {
				fileType = dialog.getFileType();
				bitDepth = dialog.getBitDepth();
				iccProfile = dialog.getIccProfile();
				jpegQuality = dialog.getJpegQuality();
				bitDepthIndex = dialog.getDpi();
				previewStretch = dialog.getPreviewStretch();
				dialog.clearFields();
				dialog = null;
			}
			else {
				dialog.clearFields();
				dialog = null;
				return null;
			}
			IntegrationController.detachListeners(false,false);
			// Choose the output directory
			owner.imageFile = IntegrationController.previousWorkDirectory;
			BatchSaveController.processingActive = false;
			Object[] dirspec = GeneralFrameSaver.showSaveDirectoryChooser("BatchSaveToolSource");
			owner.imageFile = (File)dirspec[0];
			BatchSaveController.processingActive = (Boolean)dirspec[1];
			dirspec = null;
			// The console starts only now, after all user choices are made, so the first message
			// is the starting line.
			owner.progressDisplay.startWorker();
			owner.progressDisplay.sendToConsole("writeLineToConsoleString",0,0,"Batch save tool: starting...",null,0,0);
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch save tool: starting...");
			if (BatchSaveController.processingActive) cancel(true);
			if (isCancelled()) return null;
			if (files != null && items == null) {
				// Three slots per file: frame i uses indexes 3i, 3i+1 and 3i+2. For 3 files the
				// array has 9 entries and the second frame's output is at index 3.
				Object[] savedResults = new Object[files.length * 3];
				GeneralFrameSaver saver = null;
				boolean fileWritten = false;
				String formatName = fileType;
				int colorProfile = jpegQuality;
				String profileName = iccProfile;
				int state = bitDepthIndex;
				String cacheName = bitDepth;
				// These flags and settings apply to the first frame's saver. After each save they
				// are reset or replaced with the saver's final values, so choices made while
				// saving one frame carry over to the next.
				boolean activeLoad = true;
				boolean isQueued = false;
				boolean deepCopy = false;
				boolean unused = false;
				boolean unusedPrev = false;
				boolean unusedStateFlag = false;
				boolean writePNGIFF = false;
				for (int frameIndex=0;frameIndex<files.length;++frameIndex) {
					String format = ImageFormats.describeFormat(files[frameIndex]);
					loader = new GeneralImageLoader(format,"linearImage",false,files[frameIndex],redValue,greenValue,blueValue,debayer,demosaicAlgorithm,bayerPattern,forceCfa,false,false,null,null,false, null,null,false,null,null,false,null,
					null,false,null,0,null, AstroPixelProcessor.resampleModes[0],null,false,false,false,1.0,1.0,null,false, IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0.0,  
					null,false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1.0,false,1.0,false,1.0);
					format = null;
					loader.execute();
					owner.progressDisplay.sendToConsole("writeLineToConsoleString",0,0,"Batch save tool: processing frame " + (frameIndex + 1) + " of " + files.length + " frames...",null,0,0);
					com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch save tool: processing frame " + (frameIndex + 1) + " of " + files.length + " frames...");
					while (!loader.isDone()) {
						// The console's cancel state is checked on every poll and turned into this
						// worker's own cancellation, which is then tested once the load returns.
						if (owner.progressDisplay.isCancelled()) cancel(true);
						try {
							Thread.sleep(1);
						} catch(InterruptedException ignore) {
							loader.cancel(true);
							loader = null;
							return null;
						}
					}
					try {
						resultsArray = (Object[]) loader.get();
						if (loader.isDarkScalingEnabled()) {
							double[] stretchCache = null;
							if (resultsArray[42] != null) stretchCache = (double[])resultsArray[42];
							File frameFile = loader.getFrameFile();
							int rowCount = IntegrationController.calibrationDetails.length;
							for (int row=0;row<rowCount;++row) {
								File listedFile = (File)IntegrationController.calibrationDetails[row][0];
								if (frameFile.toString().equals(listedFile.toString())) {
									IntegrationController.calibrationDetails[row][10] = stretchCache;
									listedFile = null;
									break;
								}
								listedFile = null;
							}
							frameFile = null;
						}
					} catch(InterruptedException ignore) { return null; }
					catch(java.util.concurrent.ExecutionException e) { WorkerErrorDialog.showWorkerError(e,new String("GeneralImageLoader")); return null; }
					catch(java.util.concurrent.CancellationException ignore) { return null; }
					loader = null;
					if (owner.progressDisplay.isCancelled()) cancel(true);
					if (isCancelled()) return null;
					// The output name is the stem of the loaded file (element 16) plus "-bst",
					// with "-stretch" added when stretching: M31.fits becomes M31-bst-stretch.
					String imageName = ImageFormats.stripExtension(((File)resultsArray[16]).getName()) + "-bst";
					if (previewStretch) {
						imageName = imageName + "-stretch";
						// Apply preview stretch to image
						if (IntegrationController.previewFilterWorker == null) {
							IntegrationController.previewFilterWorker = new PreviewFilterWorker(resultsArray,false,files[frameIndex],true);
							IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
							IntegrationController.singleTaskPool.submit(IntegrationController.previewFilterWorker);
						}
						else if (IntegrationController.previewFilterWorker.isDone()) {
							IntegrationController.previewFilterWorker = new PreviewFilterWorker(resultsArray,false,files[frameIndex],true);
							IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
							IntegrationController.singleTaskPool.submit(IntegrationController.previewFilterWorker);
						}
						else if (!IntegrationController.previewFilterWorker.isDone()) {
							IntegrationController.previewFilterWorker.cancel(true);
							IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
							IntegrationController.previewFilterWorker = new PreviewFilterWorker(resultsArray,false,files[frameIndex],true);
							IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
							IntegrationController.singleTaskPool.submit(IntegrationController.previewFilterWorker);
						}
						while (!IntegrationController.previewFilterWorker.isDone()) {
							if (owner.progressDisplay.isCancelled()) cancel(true);
							try {
								Thread.sleep(1);
							} catch(InterruptedException ignore) {
								IntegrationController.previewFilterWorker.cancel(true);
								IntegrationController.previewFilterWorker = null;
								return null;
							}
						}
						try {
							resultsArray = (Object[]) IntegrationController.previewFilterWorker.get();
						} catch(InterruptedException ignore) { return null; }
						catch(java.util.concurrent.ExecutionException e) { WorkerErrorDialog.showWorkerError(e,new String("DeepSky.loadSliderTask")); return null; }
						catch(java.util.concurrent.CancellationException ignore) { return null; }
					}
					// Header and metadata values are read from fixed positions in the loader or
					// filter result and passed to the saver; keywords and nums are also kept for
					// done().
					double rotation = (Double)resultsArray[17];
					String headerValue = (String)resultsArray[20];
					String secondHeaderValue = (String)resultsArray[19];
					double alpha = (Double)resultsArray[18];
					String[] keywords = (String[])resultsArray[43];
					String[] nums = (String[])resultsArray[44];
					String apertureLabel = (String)resultsArray[22];
					saver = new GeneralFrameSaver(fileWritten,activeLoad,isQueued,owner.imageFile,false,imageName,deepCopy,formatName,unusedStateFlag,cacheName,writePNGIFF,colorProfile,unused,profileName,
	   				unusedPrev,state,true,resultsArray,AstroPixelProcessor.frameTypes[4],apertureLabel,"",headerValue,rotation,secondHeaderValue,alpha,null,null,null,null,null,
	   				null,null,null,null,null,null,null,keywords,nums,null,true,false);
					saver.addPropertyChangeListener(saver);
					IntegrationController.saveExecutor.submit(saver);
					// Only this worker's cancelled state ends the wait early; an interrupt during
					// the sleep just continues polling.
					while (!saver.isDone()) {
						try {
							Thread.sleep(1);
						} catch(InterruptedException ignore) {}
						if (isCancelled()) {
							saver.cancel(true);
							saver = null;
							return null;
						}
					}
					try {
						// A failed get() cancels the worker instead of returning at once, and the
						// isCancelled check below then ends the run.
						savedResults[(frameIndex * 3)] = saver.get();
						savedResults[(frameIndex * 3) + 1] = keywords;
						savedResults[(frameIndex * 3) + 2] = nums;
					} catch(InterruptedException ignore) { cancel(true); }
					catch(java.util.concurrent.ExecutionException e) { WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver")); cancel(true); }
					catch(java.util.concurrent.CancellationException ignore) { cancel(true); }
					if (isCancelled()) return null;
					if (owner.progressDisplay.isCancelled()) cancel(true);
					if (isCancelled()) return null;
					// Carry the chosen save settings over to the next frame
					activeLoad = false;
					isQueued = false;
					deepCopy = false;
					unused = false;
					unusedPrev = false;
					unusedStateFlag = false;
					writePNGIFF = false;
					fileWritten = saver.isFileWritten();
					owner.imageFile = saver.getOutputDirectory();
					formatName = saver.getFormatName();
					cacheName = saver.getBitDepth();
					profileName = saver.getColorProfile();
					colorProfile = saver.getJpegQuality();
					state = saver.getBitDepthIndex();
					// The saved file name is read before clearResults so it can be reported in the
					// console line.
					String name = saver.getSavedFileName();
					saver.clearResults();
					saver.removePropertyChangeListener(saver);
					saver = null;
					if (isCancelled()) return null;
					owner.progressDisplay.sendToConsole("writeLineToConsoleString",0,0,"Batch save tool: processed frame " + (frameIndex + 1) + " of " + files.length + " frames - " + name,null,0,0);
					com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch save tool: processed frame " + (frameIndex + 1) + " of " + files.length + " frames - " + name);
					// Progress runs from 2 to 95 across the frames: after frame 2 of 4 it is
					// (int)(2 + 93 * 0.5) = 48, and after the last frame it is 95.
					setProgress(Math.min((int)(2.0 + (93.0 * (((double)(frameIndex + 1)) / (double)files.length))),100));
				}
				if (owner.progressDisplay.isCancelled()) cancel(true);
				if (isCancelled()) return null;
				return savedResults;
			}
			else if (files == null && items != null) {
				// Items mode saves the single cloned frame. The saver flags start true here
				// instead of false, and only one triple is returned.
				items = null;
				Object[] savedResults = new Object[3];
				GeneralFrameSaver saver = null;
				owner.progressDisplay.sendToConsole("writeLineToConsoleString",0,0,"Batch save tool: processing...",null,0,0);
				com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch save tool: processing...");
				String formatName = fileType;
				int colorProfile = jpegQuality;
				String profileName = iccProfile;
				int state = 72;
				String cacheName = bitDepth;
				boolean fileWritten = false;
				boolean activeLoad = true;
				boolean isQueued = true;
				boolean deepCopy = true;
				boolean unusedStateFlag = true;
				boolean unused = true;
				boolean unusedPrev = true;
				boolean writePNGIFF = true;
				// resultsArray here is the cloned frame from above, so the name and metadata come
				// from its own element 16 and not from a file list.
				String imageName = ImageFormats.stripExtension(((File) resultsArray[16]).getName()) + "-bst";
				if (previewStretch) {
					imageName = imageName + "-stretch";
					// Apply preview stretch to image
					if (IntegrationController.previewFilterWorker == null) {
						// Unlike file mode, the filter worker gets true as its second argument and
						// the frame's own file from element 16.
						IntegrationController.previewFilterWorker = new PreviewFilterWorker(resultsArray,true, (File)resultsArray[16],true);
						IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
						IntegrationController.singleTaskPool.submit(IntegrationController.previewFilterWorker);
					}
					else if (IntegrationController.previewFilterWorker.isDone()) {
						IntegrationController.previewFilterWorker = new PreviewFilterWorker(resultsArray,true, (File)resultsArray[16],true);
						IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
						IntegrationController.singleTaskPool.submit(IntegrationController.previewFilterWorker);
					}
					else if (!IntegrationController.previewFilterWorker.isDone()) {
						IntegrationController.previewFilterWorker.cancel(true);
						IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
						IntegrationController.previewFilterWorker = new PreviewFilterWorker(resultsArray,true, (File)resultsArray[16],true);
						IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
						IntegrationController.singleTaskPool.submit(IntegrationController.previewFilterWorker);
					}
					while (!IntegrationController.previewFilterWorker.isDone()) {
						if (owner.progressDisplay.isCancelled()) cancel(true);
						try {
							Thread.sleep(1);
						} catch(InterruptedException ignore) {
							IntegrationController.previewFilterWorker.cancel(true);
							IntegrationController.previewFilterWorker = null;
							return null;
						}
					}
					try {
						resultsArray = (Object[]) IntegrationController.previewFilterWorker.get();
					} catch(InterruptedException ignore) { return null; }
					catch(java.util.concurrent.ExecutionException e) { WorkerErrorDialog.showWorkerError(e,new String("DeepSky.loadSliderTask")); return null; }
					catch(java.util.concurrent.CancellationException ignore) { return null; }
				}
				double rotation = (Double)resultsArray[17];
				String headerValue = (String)resultsArray[20];
				String secondHeaderValue = (String)resultsArray[19];
				double alpha = (Double)resultsArray[18];
				String[] keywords = (String[])resultsArray[43];
				String[] nums = (String[])resultsArray[44];
				String apertureLabel = (String)resultsArray[22];
				// Besides the flags, this call differs from the file-mode saver in its
				// second-to-last argument, false here and true there.
				saver = new GeneralFrameSaver(fileWritten,activeLoad,isQueued,owner.imageFile,false,imageName,deepCopy,formatName,unusedStateFlag,cacheName,writePNGIFF,colorProfile,unused,profileName,
				unusedPrev,state,true,resultsArray,AstroPixelProcessor.frameTypes[4],apertureLabel,"",headerValue,rotation,secondHeaderValue,alpha,null,null,null,null,null,
				null,null,null,null,null,null,null,keywords,nums,null,false,false);
				saver.addPropertyChangeListener(saver);
				IntegrationController.saveExecutor.submit(saver);
				while (!saver.isDone()) {
					try {
						Thread.sleep(1);
					} catch(InterruptedException ignore) {}
					if (isCancelled()) {
						saver.cancel(true);
						saver = null;
						return null;
					}
				}
				try {
					savedResults[0] = saver.get();
					savedResults[1] = keywords;
					savedResults[2] = nums;
				} catch(InterruptedException ignore) { cancel(true); }
				catch(java.util.concurrent.ExecutionException e) { WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver")); cancel(true); }
				catch(java.util.concurrent.CancellationException ignore) { cancel(true); }
				if (owner.progressDisplay.isCancelled()) cancel(true);
				if (isCancelled()) return null;
				saver.isFileWritten();
				// The final output directory is kept on the owner so it is available after this
				// run.
				owner.imageFile = saver.getOutputDirectory();
				saver.getFormatName();
				saver.getBitDepth();
				saver.getColorProfile();
				saver.getJpegQuality();
				saver.getBitDepthIndex();
				String name = saver.getSavedFileName();
				saver.clearResults();
				saver.removePropertyChangeListener(saver);
				saver = null;
				owner.progressDisplay.sendToConsole("writeLineToConsoleString",0,0,"Batch save tool: processed - " + name,null,0,0);
				com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch save tool: processed - " + name);
				// Sets the same 95 that the file loop reaches after its last frame.
				setProgress(Math.min(95,100));
				return savedResults;
			}
		}
		return null;
		
	}

	@Override
	protected Object[] doInBackground() {
		return runBatch();
	}
	
	@Override
	public void done() {
		Object[] returnedItems = null;
		try {
			returnedItems = get();
        } catch (InterruptedException ignore) {
        } catch(java.util.concurrent.ExecutionException e) { 
        	WorkerErrorDialog.showWorkerError(e,new String("BatchModifyActionListenerTask"));
        } catch (java.util.concurrent.CancellationException ignore) { }
		owner.progressDisplay.dispose();
		owner.progressDisplay = null;
		
		files = null;
		items = null;
		owner.currentImageFiles = null;

		IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);
		if (returnedItems != null) {
	    	// Update frame details for each saved file
			File[] export = null;
			String[] keywords = null;
			String[] nums = null;
			// One FrameDetailsUpdater is submitted per triple, with lastFile true only for the
			// final one. Nine entries give three tasks, and the third is marked last; a null
			// output slot leaves export[0] null.
			int frameCount = (returnedItems.length / 3);
			for (int index=0;index<frameCount;++index) {
				export = new File[1];
				if (returnedItems[(index * 3)] != null) export[0] = (File)returnedItems[(index * 3)];
				keywords = null;
				if (returnedItems[(index * 3) + 1] != null) keywords = (String[])returnedItems[(index * 3) + 1];
				nums = null;
				if (returnedItems[(index * 3) + 2] != null) nums = (String[])returnedItems[(index * 3) + 2];
				boolean lastFile = false;
				if (index == frameCount - 1) lastFile = true;
				FrameDetailsUpdater task = new FrameDetailsUpdater(false,export, AstroPixelProcessor.frameTypes[4],owner.batchSaveReady,true,false,lastFile,keywords,nums);
				task.addPropertyChangeListener(task);
				IntegrationController.singleTaskPool.submit(task);
				task = null;
			}
			frameCount = 0;
			returnedItems = null;
		}
		else {
			// When there is no result, a single updater with no files and lastFile true is still
			// submitted, so owner.batchSaveReady is passed on in both outcomes.
			FrameDetailsUpdater task = new FrameDetailsUpdater(false,null,null,owner.batchSaveReady,true,false,true,null,null);
			task.addPropertyChangeListener(task);
			IntegrationController.singleTaskPool.submit(task);
			task = null;
		}

	}
}
