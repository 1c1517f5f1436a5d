package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

	// This worker performs batch add/multiply tool task in background
	class BatchModifyTask extends SwingWorker<Object[], Object> {
		
		// Task variables
		private File[]files;
		/**
		 * Either files or data is set, never both; doInBackground picks the file branch or the
		 * channel branch by which one is non-null, and does nothing when both or neither are set.
		 */
		private Object[]data;
		
		/**
		 * The listener holds the shared progress dialog, the output directory and the batchRunning
		 * flag that this worker reads and writes across its run.
		 */
		final BatchAddMultiplyListener listener;
		
		//-------------------------------------------------------
		
		// Performs actions upon the instantiation of this class
		BatchModifyTask(BatchAddMultiplyListener listener1, File[]files1, Object[]data1) {
			listener=listener1;
			
			files=files1;
			
			data=data1;
			
			// Disable frame table selection
			IntegrationController.tableSelectionModel.removeListSelectionListener(IntegrationController.selectionHandler);
			
			// The table selection listener was removed first, so clearing the selected row here
			// fires no frame-detail reload while the batch runs.
			int selectedIndex=IntegrationController.frameTable.getSelectedRow();
			
			// If there is a frame detail selected, deselect it
			if(selectedIndex!=-1)
				IntegrationController.frameTable.removeRowSelectionInterval(selectedIndex,selectedIndex);
			
			// Refresh the viewer
			PreviewFilterWorker.refreshViewer(false);
			
			// Create the console dialog
			listener1.progressDialog=new ConsolePanel(AstroPixelProcessor.mainFrame,"Batch add/multiply tool","Batch add/multiply tool",true,AstroPixelProcessor.defaultTimeoutMs);
		}
		
		//-------------------------------------------------------
		
		// Processes the batch add/multiply task
		@Override
		protected Object[]doInBackground() {
			// Math.min(1,100) is always 1, a first non-zero tick so the progress bar shows the
			// task has started.
			setProgress(Math.min(1,100));
			
			boolean startWorker=false;
			
			// If a selection of files available, check if a modification mode selected
			if(files != null && data == null) {
				// The checker is only consulted for a file selection; a channel selection needs no
				// mode check and starts directly.
				FileModeChecker modeChecker=new FileModeChecker(files,"modifyModeString");
				
				startWorker=modeChecker.check();
				
				modeChecker=null;
			}
			// Otherwise, proceed with selected channels mode
			else if(files == null && data != null)
				startWorker=true;
			
			// If an operation mode found selected, proceed with task
			if(startWorker) {
				// channelResults stays null in the file branch, and frameResults is assigned
				// before each use, so neither carries over between branches.
				Object[]channelResults=null,frameResults;
								
				double redValue=0.0,greenValue=0.0,blueValue=0.0;
				boolean debayer=false,forceCfa=false;
				String demosaicAlgorithm=null,bayerPattern=null;
				
				// If a file selection found instead of RGB channels
				if(files!=null & data==null) {
					// Retrieve the white balance weights from the colour sliders
					redValue=(double)IntegrationController.whiteBalancePanel.redSlider.getValue()/1000;
					// Slider values are integers in thousandths, so a slider at 250 gives 0.25.
					greenValue=(double)IntegrationController.whiteBalancePanel.greenSlider.getValue()/1000;
					blueValue=(double)IntegrationController.whiteBalancePanel.blueSlider.getValue()/1000;
					if(AstroPixelProcessor.debayerCheckBox.isSelected())
						debayer=true;
					else
						debayer=false;
					if(AstroPixelProcessor.forceCfaCheckBox.isSelected())
						forceCfa=true;
					else
						forceCfa=false;
					// The demosaic algorithm and Bayer pattern are read once here and reused for every frame
					// loaded later, so all frames in the batch are loaded alike.
					demosaicAlgorithm=AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
					bayerPattern=AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
					
					// Load a single frame to retrieve its image data as a preview
					GeneralImageLoader loader=new GeneralImageLoader(ImageFormats.describeFormat(files[0]),"linearImage",false,files[0],redValue,greenValue,blueValue,debayer,demosaicAlgorithm,bayerPattern,forceCfa,false,false,null,null,false,null,null,false,null,null,false,null,null,false,null,0,null,AstroPixelProcessor.resampleModes[0],null,false,false,false,1.0D,1.0D,null,false,IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0.0D,null,false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1.0D,false,1.0D,false,1.0D);
					
					// The first file is loaded only to show a preview; its result is displayed and
					// dropped, and the batch loop loads it again.
					loader.execute();
					
					WaitDialog waitDialog=new WaitDialog("Please wait, loading first image of selection...",AstroPixelProcessor.mainFrame);
					
					// Wait until worker completes the reading task
					while(!loader.isDone()) {
						// Polling with short sleeps keeps this worker thread waiting on the
						// loader; an interrupt, such as from cancel(true), cancels the loader and
						// ends the task.
						try {Thread.sleep(10);}
						catch(InterruptedException e) {
							// On cancellation, cancel the task and exit method
							
							loader.cancel(true);
							loader=null;
							
							waitDialog.close();
							waitDialog=null;
							
							return null;
						}
					}
					
					try {
						// Get the processed frame results
						frameResults=(Object[])loader.get();
						
						// If auto stretch applied, store its linked data in the frame details table
						if(loader.isDarkScalingEnabled()) {
							double[]linkedData=null;
							// Index 42 of the loader result holds the auto stretch linked data,
							// which may be null.
							if(frameResults[42]!=null) linkedData=(double[])frameResults[42];
															
							File file=loader.getFrameFile();
							
							// Rows are matched by the path string of column 0; only the first
							// matching row gets the linked data in column 10, and an unlisted file
							// updates no row.
							int n=IntegrationController.calibrationDetails.length;
							
							for(int i=0; i<n; i++) {
								File file1=(File)IntegrationController.calibrationDetails[i][0];
										
								if(file.toString().equals(file1.toString())) {
									IntegrationController.calibrationDetails[i][10]=linkedData;
									
									file=null;
									
									break;
								}
								
								file1=null;
							}
							
							file=null;
							
							linkedData=null;
						} 
					} catch(InterruptedException e) {
						// On cancellation, cancel the task and exit method
						
						waitDialog.close();
						frameResults=null;
						loader=null;
						
						return null;
					} catch(ExecutionException e) {
						// Show worker error message
						waitDialog.close();
						WorkerErrorDialog.showWorkerError(e,new String("GeneralImageLoader"));
						
						frameResults=null;
						loader=null;
						
						return null;
					} catch(CancellationException e) {
						// On cancellation again, cancel the task and exit method
						
						waitDialog.close();
						frameResults=null;
						loader=null;
						
						return null;
					}
					
					loader=null;
					
					// filterDone is reset before showResults, so the loop below waits for the
					// filter pass started by this display and not for an earlier one.
					PreviewFilterWorker.filterDone=false;
					
					// Show frame and histograms
					ImageLoaderTask.showResults(frameResults);
					
					frameResults=null;
					
					// Wait for the task to be completed
					while(!PreviewFilterWorker.filterDone) {
						try {Thread.sleep(10);}
						catch(InterruptedException e) {
							// On cancellation, cancel the task and exit method
							
							waitDialog.close();
							waitDialog=null;
							
							return null;
						}
					}
					
					waitDialog.close();
					waitDialog=null;
				} 
				// Otherwise, if data of selected RGB channels found
				else if(files==null && data!=null) {
					// Choose channels to be modified
					channelResults=FrameCloner.cloneFrame(data,true);
					
					// Show the first data entry in the log area
					IntegrationController.logArea.setText((String)data[0]);
				}
				
				// Display the processed frame
				if(AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
					// Each listener is removed before it is added again, so the panel never holds
					// the same listener twice after repeated runs.
					IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageCanvas);
					IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageCanvas);
					IntegrationController.imageCanvas.removeMouseWheelListener(IntegrationController.imageCanvas);
					IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageCanvas);
					IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageCanvas);
					IntegrationController.imageCanvas.addMouseWheelListener(IntegrationController.imageCanvas);
					
					IntegrationController.imageCanvas.display();
				} else {
					IntegrationController.imagePanel.removeMouseListener(IntegrationController.imagePanel);
					IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imagePanel);
					IntegrationController.imagePanel.removeMouseWheelListener(IntegrationController.imagePanel);
					IntegrationController.imagePanel.addMouseListener(IntegrationController.imagePanel);
					IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imagePanel);
					IntegrationController.imagePanel.addMouseWheelListener(IntegrationController.imagePanel);

					IntegrationController.imagePanel.repaint();
				}
				
				// The progress is set to 1 again, since nothing has been processed before the
				// options prompt.
				setProgress(Math.min(1,100));
				
				// Prompt for an add/multiply mode and its constant
				ModifyOptions modifyOptions=new ModifyOptions(listener);
				
				// Get task variables
				boolean confirmed=modifyOptions.isConfirmed();
				String addMulList=modifyOptions.getMode();
				// The defaults 1 and 0 leave the data unchanged for whichever operation was not
				// chosen.
				double mulValue=1,addValue=0;
				
				if(addMulList!=null && addMulList.equals("multiplyDataModeString"))
					mulValue=modifyOptions.getMultiplyValue();
				if(addMulList!=null && addMulList.equals("addDataModeString")) 
					addValue=modifyOptions.getAddValue();
					
				modifyOptions.close();
				
				modifyOptions=null;
				
				// If task confirmed by the user
				if(confirmed) {
					Object[]saveResults;
					GeneralFrameSaver saver;
					
					// Controls stay disabled for the rest of the run, while done re-enables table
					// selection.
					IntegrationController.detachListeners(false,false);
					
					listener.currentFile=IntegrationController.previousWorkDirectory;
					
					// batchRunning is cleared before the directory chooser, which sets it again; a
					// true value after the chooser means the user cancelled it, as the check below
					// treats it.
					BatchAddMultiplyListener.batchRunning=false;
					
					// Ask for the location to save image(s)
					saveResults=GeneralFrameSaver.showSaveDirectoryChooser("BatchAddMultiplyToolSource");
					
					listener.currentFile=(File)saveResults[0];
					// saveResults[0] is the chosen output directory and saveResults[1] the cancel
					// flag returned by the chooser.
					BatchAddMultiplyListener.batchRunning=(boolean)saveResults[1];
					
					saveResults=null;
					
					// Start console
					listener.progressDialog.startWorker();
					
					listener.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"Batch add/multiply tool: starting...",null,0,0);
					com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch add/multiply tool: starting...");
					
					// If the user cancelled prompting
					if(BatchAddMultiplyListener.batchRunning) {
						// Cancel the task
						cancel(true);
					}
					
					// If task cancelled, exit method
					if(isCancelled()) return null;
					
					// If task to be performed on a selection of image files
					if(files != null && data == null) {
						// Three slots per file: the saved result, then the header keys, then the
						// header values. done reads them in the same triples, so the layout must
						// match there.
						saveResults=new Object[files.length*3];
						
						File file;
						String saveFormat="FITS",iCCProfile=null,bitDepth="32 bits floats";
						// These are the saver defaults for the first frame; after each save they
						// are replaced by what the saver reports, so later frames keep the user's
						// format choices.
						int jpgQuality=100,bitDepthIndex=72;
						
						boolean bScaled=false;
						boolean keepProperties=true;
						boolean keepMetadata=true;
						boolean keepWCSMetadata=true;
						boolean keepHistoryRecord=true;
						boolean keepBlinkProperties=true;
						boolean keepMasterFileProperties=true;
						boolean keepCreationDateProperty=true;
						
						frameResults=null;
						file=null;
						
						for(int i=0; i<files.length; i++) {
							// If the task is to be cancelled, exit from the loop
							if(listener.progressDialog.isCancelled()) cancel(true);
							
							// Cancellation from the console dialog is turned into cancel(true) on
							// this worker, so a single isCancelled check covers both sources.
							if(isCancelled()) return null;
							
							String name=ImageFormats.describeFormat(files[i]);
							
							// Load a frame to retrieve its data for the task
							GeneralImageLoader loader=new GeneralImageLoader(name,"linearImage",false,files[i],redValue,greenValue,blueValue,debayer,demosaicAlgorithm,bayerPattern,forceCfa,false,false,null,null,false,null,null,false,null,null,false,null,null,false,null,0,null,AstroPixelProcessor.resampleModes[0],null,false,false,false,1.0D,1.0D,null,false,IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0.0D,null,false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1.0D,false,1.0D,false,1.0D);
							
							loader.execute();
							
							listener.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"Batch add/multiply tool: processing frame "+(i+1)+" of "+files.length+" frames...",null,0,0);
							com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch add/multiply tool: processing frame "+(i+1)+" of "+files.length+" frames...");
							
							// Wait until the worker completes the read task
							while(!loader.isDone()) {
								// If the task is to be cancelled, exit from the loop
								if(listener.progressDialog.isCancelled()) cancel(true);
								
								// The console's cancel button is also checked while waiting, so
								// cancelling takes effect during a long load.
								try {Thread.sleep(1);}
								catch(InterruptedException e) {
									// On cancellation, cancel worker and exit method
									
									loader.cancel(true);
									loader=null;
									
									frameResults=null;
									file=null;
									
									return null;
								}
							}
							
							try {
								// Retrieve the result and its linked data, if auto stretch applied
								frameResults=(Object[])loader.get();
								if(loader.isDarkScalingEnabled()) {
									double[]linkedData=null;
									if(frameResults[42]!=null) linkedData=(double[])frameResults[42];
															
									file=loader.getFrameFile();
										
									int n=IntegrationController.calibrationDetails.length;
										
									for(int j=0; j<n; j++) {
										File file1=(File)IntegrationController.calibrationDetails[j][0];
											
										if(file.toString().equals(file1.toString())) {
											IntegrationController.calibrationDetails[j][10]=linkedData;
											
											file1=null;
											file=null;
											
											break;
										}
										
										file1=null;
									}
									
									file=null;
									
									linkedData=null;
								} 
							} catch(InterruptedException e) {
								// On cancellation, cancel the task and exit method
								
								frameResults=null;
								loader=null;
								file=null;
								
								return null;
							} catch(ExecutionException e) {
								// Show worker error message
								WorkerErrorDialog.showWorkerError(e,new String("GeneralImageLoader"));
								
								frameResults=null;
								loader=null;
								file=null;
								
								return null;
							} catch(CancellationException e) {
								// On cancellation, cancel the task and exit method
								
								frameResults=null;
								loader=null;
								file=null;
								
								return null;
							}
							
							loader=null;
							file=null;
							
							// addMulList is not null here, since ModifyOptions gave a confirmed
							// mode; a mode other than multiply or add saves the frame unchanged.
							if(addMulList.equals("multiplyDataModeString")) {
								// Multiply the frame data with a constant
								DataMultiplier multiplier=new DataMultiplier(frameResults,mulValue);									
								// The multiplier is polled with isDone, so it must run on
								// workerPool and not on this thread.
								IntegrationController.workerPool.submit(multiplier);
								
								// Wait until the worker completes the task
								while(!multiplier.isDone()) {
									try {Thread.sleep(1);}
									catch(InterruptedException e) {
										// On cancellation, cancel the worker and exit the method
										
										multiplier.cancel(true);
										multiplier=null;
										
										frameResults=null;
										
										return null;
									}
								}
								
								try {
									// Retrieve the processed frame data
									frameResults=(Object[])multiplier.get();
								} catch(InterruptedException e) {
									// On cancellation, cancel the task
									cancel(true);
								} catch(ExecutionException e) {
									// Show worker error message							
									WorkerErrorDialog.showWorkerError(e,new String("DataMultiplier"));
									
									cancel(true);
								} catch(CancellationException e) {
									cancel(true);
								}
								
								multiplier=null;
								
								// If task cancelled, exit method
								if(listener.progressDialog.isCancelled()) cancel(true);
								
								if(isCancelled()) return null;
							} else if(addMulList.equals("addDataModeString")) {
								// Add a constant to the frame data
								DataAdder adder=new DataAdder(frameResults,addValue);									
								IntegrationController.workerPool.submit(adder);
								
								// Wait until the worker completes the task
								while(!adder.isDone()) {
									try {Thread.sleep(1);}
									catch(InterruptedException e) {
										// On cancellation, cancel the worker and exit the method
										
										adder.cancel(true);
										adder=null;
										
										frameResults=null;
										
										return null;
									}
								}
								
								try {
									// Retrieve result
									frameResults=(Object[])adder.get();
								} catch(InterruptedException e) {
									// On cancellation, cancel the task
									cancel(true);
								} catch(ExecutionException e) {
									// Show worker error message							
									WorkerErrorDialog.showWorkerError(e,new String("DataAdder"));
									
									cancel(true);
								} catch(CancellationException e) {
									cancel(true);
								}
								
								adder=null;
								
								// If task cancelled, exit method
								if(listener.progressDialog.isCancelled()) cancel(true);
								
								if(isCancelled()) return null;
							}
							
							// If task cancelled, exit method
							if(listener.progressDialog.isCancelled()) cancel(true);
							
							if(isCancelled()) return null;
							
							// Index 16 holds the source File; the output takes its base name plus
							// "-am", so "m42.fits" is saved as "m42-am".
							name=ImageFormats.stripExtension(((File)frameResults[16]).getName())+"-am";
							
							// Indices 17, 18, 19, 20 and 22 hold exposure, gain, history, comment
							// and object, and 43 and 44 hold the header keys and values passed on
							// to the saver.
							double exposure=((Double)frameResults[17]).doubleValue();
							
							String comment=(String)frameResults[20];
							String history=(String)frameResults[19];
							
							double gain=((Double)frameResults[18]).doubleValue();
							
							String[]keys=(String[])frameResults[43];
							String[]values=(String[])frameResults[44];
							
							String object=(String)frameResults[22];
							
							saver=new GeneralFrameSaver(bScaled,keepProperties,keepMetadata,listener.currentFile,false,name,keepHistoryRecord,saveFormat,keepWCSMetadata,bitDepth,keepCreationDateProperty,jpgQuality,keepBlinkProperties,iCCProfile,keepMasterFileProperties,bitDepthIndex,true,frameResults,AstroPixelProcessor.frameTypes[4],object,"",comment,exposure,history,gain,null,null,null,null,null,null,null,null,null,null,null,null,keys,values,null,true,false);
							
							// Save the processed frame
							saver.addPropertyChangeListener(saver);
							
							name=null;
							
							IntegrationController.saveExecutor.submit(saver);
							
							// Wait until worker completes the save task
							while(!saver.isDone()) {
								// An interrupt while waiting for the saver is ignored and the wait
								// goes on; only isCancelled stops it, so a save that has started
								// can still be cancelled.
								try {Thread.sleep(1);}
								catch(InterruptedException e) {}
								
								// On cancellation, exit the loop
								if(isCancelled()) {
									saver.cancel(true);
									saver=null;
									
									frameResults=null;
									
									return null;
								}
							}
							
							try {
								// Retrieve the result
								saveResults[(i*3)]=saver.get();
								// The keys and values are stored with the saved result so that
								// done can pass them to FrameDetailsUpdater for the same frame.
								saveResults[(i*3)+1]=keys;
								saveResults[(i*3)+2]=values;
							} catch(InterruptedException e) {
								// On cancellation, cancel the task
								cancel(true);
							} catch(ExecutionException e) {
								// Show worker error message							
								WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver"));
								
								cancel(true);
							} catch(CancellationException e) {
								cancel(true);
							}
							
							// If task cancelled, exit method
							if(listener.progressDialog.isCancelled()) cancel(true);
							
							if(isCancelled()) return null;
							
							// Reuse previous settings on the next iteration
							keepProperties=false;
							// The keep flags are true only for the first save and false for every
							// later one.
							keepMetadata=false;
							keepHistoryRecord=false;		
							keepWCSMetadata=false;
							keepBlinkProperties=false;
							keepMasterFileProperties=false;
							keepCreationDateProperty=false;
							
							bScaled=saver.isFileWritten();
							
							// The output directory from the saver is reused as the target for the
							// next frame.
							listener.currentFile=saver.getOutputDirectory();
							
							saveFormat=saver.getFormatName();
							bitDepth=saver.getBitDepth();
							iCCProfile=saver.getColorProfile();
							jpgQuality=saver.getJpegQuality();
							bitDepthIndex=saver.getBitDepthIndex();
							
							String fileName=saver.getSavedFileName();
							
							saver.clearResults();
							
							saver.removePropertyChangeListener(saver);
							
							saver=null;
							
							// If task cancelled, exit method
							if(listener.progressDialog.isCancelled()) cancel(true);
							
							if(isCancelled()) return null;
							
							frameResults=null;
							loader=null;
							
							listener.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"Batch add/multiply tool: processed frame "+(i+1)+" of "+files.length+" frames - "+fileName,null,0,0);
							com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch add/multiply tool: processed frame "+(i+1)+" of "+files.length+" frames - "+fileName);
							
							fileName=null;
							
							// Progress runs from 2 up to 95 across the frames; with 4 files, frame
							// 1 gives 2+93*0.25=25 and frame 4 gives 95.
							setProgress(Math.min((int)(2+93.0*((double)(i+1)/(double)files.length)), 100));
						}
						
						// If task cancelled, exit method
						if(listener.progressDialog.isCancelled()) cancel(true);
						
						if(isCancelled()) return null;
						
						frameResults=null;
						file=null;
						
						return saveResults;
					} 
					// Otherwise, if selected task is to be performed on the RGB channels
					else if(files == null && data != null) {
						// data is cleared here, and channelResults, chosen earlier by
						// ChannelSelector, now holds the image data to process.
						data=null;
						
						String name;
						String[]keys,values;
						String fileName,saveFormat="FITS",iCCProfile=null,bitDepth="32 bits floats";
						int jpgQuality=100,bitDepthIndex=72;
						
						// A single triple is stored, in the same result, keys, values layout that
						// done reads.
						saveResults=new Object[3];
						
						boolean bScaled=false;
						boolean keepProperties=true;
						boolean keepMetadata=true;
						boolean keepWCSMetadata=true;
						boolean keepHistoryRecord=true;
						boolean keepBlinkProperties=true;
						boolean keepMasterFileProperties=true;
						boolean keepCreationDateProperty=true;
						
						listener.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"Batch add/multiply tool: processing...",null,0,0);
						com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch add/multiply tool: processing...");
						
						if(addMulList.equals("multiplyDataModeString")) {
							// Multiply channel image data with a constant
							DataMultiplier multiplier=new DataMultiplier(channelResults,mulValue);									
							IntegrationController.workerPool.submit(multiplier);
								
							while(!multiplier.isDone()) {
								try {Thread.sleep(1);}
								catch(InterruptedException e) {
									// On cancellation, cancel the worker and exit the method
										
									multiplier.cancel(true);
									multiplier=null;
										
									channelResults=null;
										
									return null;
								}
							}
								
							try {
								// Retrieve result
								channelResults=(Object[])multiplier.get();
							} catch(InterruptedException e) {
								// On cancellation, cancel the task
								cancel(true);
							} catch(ExecutionException e) {
								// Show worker error message					
								WorkerErrorDialog.showWorkerError(e,new String("DataMultiplier"));
									
								cancel(true);													
							} catch(CancellationException e) {
								cancel(true);
							}
								
							multiplier=null;
								
							// If task cancelled, exit method
							if(listener.progressDialog.isCancelled()) cancel(true);
								
							if(isCancelled()) return null;
						} else if(addMulList.equals("addDataModeString")) {
							// Add a constant to the channel data
							DataAdder adder=new DataAdder(channelResults,addValue);									
							IntegrationController.workerPool.submit(adder);
								
							while(!adder.isDone()) {
								try {Thread.sleep(1);}
								catch(InterruptedException e) {
									// On cancellation, cancel the worker and exit the method
										
									adder.cancel(true);
									adder=null;
										
									channelResults=null;
										
									return null;
								}
							}
								
							try {
								// Retrieve result
								channelResults=(Object[])adder.get();
							} catch(InterruptedException e) {
								// On cancellation, cancel the task
								cancel(true);
							} catch(ExecutionException e) {
								// Show worker error message							
								WorkerErrorDialog.showWorkerError(e,new String("DataAdder"));
									
								cancel(true);
							} catch(CancellationException e) {
								cancel(true);
							}
								
							adder=null;
								
							// If task cancelled, exit method
							if(listener.progressDialog.isCancelled()) cancel(true);
								
							if(isCancelled()) return null;
						}
												
						name=ImageFormats.stripExtension(((File)channelResults[16]).getName())+"-am";
						
						double exposure=((Double)channelResults[17]).doubleValue();
						
						String comment=(String)channelResults[20];
						String history=(String)channelResults[19];
						
						double gain=((Double)channelResults[18]).doubleValue();
						
						keys=(String[])channelResults[43];
						values=(String[])channelResults[44];
						
						String object=(String)channelResults[22];
						
						// The last-but-one argument is false here and true in the file branch; it
						// is the only difference between the two saver calls.
						saver=new GeneralFrameSaver(bScaled,keepProperties,keepMetadata,listener.currentFile,false,name,keepHistoryRecord,saveFormat,keepWCSMetadata,bitDepth,keepCreationDateProperty,jpgQuality,keepBlinkProperties,iCCProfile,keepMasterFileProperties,bitDepthIndex,true,channelResults,AstroPixelProcessor.frameTypes[4],object,"",comment,exposure,history,gain,null,null,null,null,null,null,null,null,null,null,null,null,keys,values,null,false,false);
						
						saver.addPropertyChangeListener(saver);
						
						channelResults=null;
						
						IntegrationController.saveExecutor.submit(saver);
						
						while(!saver.isDone()) {
							// As in the file branch, an interrupt does not stop the wait; only
							// isCancelled does.
							try {Thread.sleep(1);}
							catch(InterruptedException e) {}
							
							// On cancellation, exit from the loop
							if(isCancelled()) {
								saver.cancel(true);
								saver=null;
								
								return null;
							}
						}
						
						try {
							// Retrieve the results from the worker
							saveResults[0]=saver.get();
							saveResults[1]=keys;
							saveResults[2]=values;
						} catch(InterruptedException e) {
							// On cancellation, cancel the task
							cancel(true);
						} catch(ExecutionException e) {
							// Show worker error message							
							WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver"));
							
							cancel(true);
						} catch(CancellationException e) {
							cancel(true);
						}
						
						// If task cancelled, exit method
						if(listener.progressDialog.isCancelled()) cancel(true);
						
						if(isCancelled()) return null;
						
						// Retrieve the saver settings
						bScaled=saver.isFileWritten();
						
						listener.currentFile=saver.getOutputDirectory();
						
						saveFormat=saver.getFormatName();
						bitDepth=saver.getBitDepth();
						iCCProfile=saver.getColorProfile();
						jpgQuality=saver.getJpegQuality();
						bitDepthIndex=saver.getBitDepthIndex();
						
						fileName=saver.getSavedFileName();
						
						saver.clearResults();
						
						saver.removePropertyChangeListener(saver);
						
						saver=null;
						
						listener.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"Batch add/multiply tool: processed - "+fileName,null,0,0);
						com.dalrivio.astropixelprocessor.ConsolePanel.writeLine("Batch add/multiply tool: processed - "+fileName);
						
						// The channel path ends at 95, the same end point as the file loop.
						setProgress(Math.min(95, 100));
						
						fileName=null;
						
						return saveResults;
					} else {
						return null;
					}
				} else {
					channelResults=null;
					
					return null;
				}
			}
			
			return null;
		}
		
		//-------------------------------------------------------
		
		// Updates the frame details table with the saved frames when the task is completed
		@Override
		public void done() {
			// This local data shadows the field; this.data below refers to the field.
			Object[]data=null;
			
			try {
				// Get the task results
				data=get();
			} catch(InterruptedException e) {
				// On cancellation, exit method
				data=null;
			} catch(ExecutionException e) {
				// Show worker error message
				WorkerErrorDialog.showWorkerError(e,new String("BatchModifyActionListenerTask"));
				
				data=null;
			} catch(CancellationException e) {
				// On cancellation again, exit method
				data=null;
			}
			
			// The progress dialog is disposed on every outcome, including cancellation and errors.
			listener.progressDialog.dispose();
			listener.progressDialog=null;
			
			// Release task variables
			files=null;
			
			this.data=null;
			
			listener.modifiedImageSource=null;
			
			// Enable frame table selection
			IntegrationController.tableSelectionModel.addListSelectionListener(IntegrationController.selectionHandler);
			
			if(data!=null) {
				// The results are read as triples; a saved result that is null leaves file[0] null
				// for that entry.
				int n=data.length/3;
				
				for(int i=0; i<n; i++) {
					File[]file=new File[1];
					
					if(data[(i*3)]!=null) file[0]=(File)data[(i*3)];
					
					String[]keys=null;
					
					if(data[(i*3)+1]!=null) keys=(String[])data[(i*3)+1];
					
					String[]values=null;
					
					if(data[(i*3)+2]!=null) values=(String[])data[(i*3)+2];
					
					boolean startProcessing=false;
					
					// Only the last updater gets startProcessing true, so that step runs once
					// after all frames are queued.
					if(i==n-1) startProcessing=true;
					
					// Use the file to generate frame details for the table
					FrameDetailsUpdater processor=new FrameDetailsUpdater(false,file,AstroPixelProcessor.frameTypes[4],listener.workingDirReady,true,false,startProcessing,keys,values);
					
					processor.addPropertyChangeListener(processor);
					
					// singleTaskPool receives the updaters in frame order.
					IntegrationController.singleTaskPool.submit(processor);
					
					file=null;
					processor=null;
					keys=null;
					values=null;
				}
				
				data=null;
			} else {
				// With no results, from a cancel or an error, one updater still runs with
				// startProcessing true and no files.
				FrameDetailsUpdater processor=new FrameDetailsUpdater(false,null,null,listener.workingDirReady,true,false,true,null,null);
				
				processor.addPropertyChangeListener(processor);
				
				IntegrationController.singleTaskPool.submit(processor);
				
				processor=null;
			}
		}
	}
	
	//-------------------------------------------------------
	// End of methods for BatchModifyTask
	//-------------------------------------------------------
