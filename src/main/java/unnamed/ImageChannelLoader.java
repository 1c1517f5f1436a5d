/*
 * Loads image files on a background worker and turns each into channel entries {file, description,
 * image data, filter, formula}, asking for filter and formula through one CompositeFormulaDialog
 * per channel. A file whose path is already in the channel list reuses that entry's data instead
 * of reading from disk. Otherwise a GeneralImageLoader reads it, it is converted to float when
 * needed, given location and scale estimates, and split into one mono channel per band, with each
 * helper worker polled every millisecond. done() appends results on the event thread, capped at
 * nine channels, and ends the busy tracker begun in the constructor.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class ImageChannelLoader extends SwingWorker
{
	/**
	 * Files to process in order; only the background loop reads them, and done() drops the
	 * reference.
	 */
	private ArrayList files;
	/**
	 * Existing channel entries: read on the background thread to detect reloads and appended to in
	 * done(); slot 0 holds the File, slot 2 the image data and slot 3 the filter.
	 */
	private ArrayList channels;
	/**
	 * Wait dialog for the file being handled; it is replaced per file and closed at the end of
	 * each iteration, and done() closes any left open by an early return.
	 */
	private WaitDialog loadingDialog;
	
	
	/**
	 * An SwingWorker, the class operates by loading 1-multiple image(s).
	 * 
	 * @param files ArrayList of image files.
	 * @param channels current list of loaded channels (not including the files in this ImageChannelLoader, just existing channels already loaded).
	 */
	protected ImageChannelLoader(ArrayList files, ArrayList channels)
	{
		this.files = files;
		this.channels = channels;
		// The matching end and release happen only in done().
		IntegrationController.busyTracker.begin();
	}
	
	
	/**
	 * Loads images in the background.
	 * 
	 * @return an ArrayList of entries to add to argument 'channels' when the process completes.
	 * return value is type "ArrayList&lt;Object[]&gt;".
	 */
	protected ArrayList loadImages()
	{
		// One entry is added per confirmed dialog, so a file can yield none (every dialog
		// declined) or several (one per band or per earlier match).
		ArrayList returnValue = new ArrayList();
		
		for(int m=0; m<files.size(); m++)
		{
			File f = (File)files.get(m);
			
			// determine if the image is already in channels
			boolean alreadyLoaded = false;
			// Sized to channels, so it can hold every match.
			int[] indices = new int[channels.size()];
			// Counts the matches written into indices.
			int x = 0;
			for(int j=0; j<channels.size(); j++)
			{
				File f1 = (File)((Object[])channels.get(j))[0];
				// Paths are compared by their string form, so a file already added twice gives two
				// matches.
				if(f.toString().equals(f1.toString()))
				{
					alreadyLoaded = true; 
					indices[x] = j;
					x++;
				}
				f1 = null;
			}
			
			if(alreadyLoaded)
			// file is already in channels: reuse its data, only ask for filter and formula; no load from disk!
			{
				loadingDialog = new WaitDialog("Please wait, file was already loaded into memory... "+ f.getName(), AstroPixelProcessor.mainFrame);
				
				CompositeFormulaDialog dialog;
				if(x>=1)
				{
					String previousDialog = "";
					for(int b=0; b<x; b++)
					{
						Object[] o = (Object[])channels.get(indices[b]);
						Object[] oo = (Object[])o[2];
						String filterDescription = (String)o[3];
						
						// A match whose file-filter key equals the last confirmed one is skipped,
						// so consecutive earlier entries of this file with the same filter prompt
						// only once; the key changes only when a dialog is confirmed.
						if(previousDialog.equals(f.getName()+"-"+filterDescription) == false)
						{
							// get filter and formula then add entry 
							dialog = new CompositeFormulaDialog(f.getName() + "-" + (x+1), 1, filterDescription, false);
							if(dialog.isConfirmed())
							{
								previousDialog = f.getName() + "-" + filterDescription;
								// The new entry holds the same image data array as the earlier
								// entry, not a freshly loaded one.
								returnValue.add(new Object[]{f, dialog.getDescription(), oo, dialog.getFilter(), dialog.getFormula()});
							}
							dialog.clear();
							o = null; oo = null; filterDescription = null; dialog = null;
						}
						else
						{
							o = null; oo = null; filterDescription = null; dialog = null;
						}
					}
					previousDialog = null;
				}
				
				indices = null;
				dialog = null; f = null;
			}
			else
			// file is not in channels: load it from disk, then ask for filter and formula
			{
				loadingDialog = new WaitDialog("Please wait, loading image " + f.getName(), AstroPixelProcessor.mainFrame);
				
				ColorMixer.loadingFlag = true;
				
				// Slider values are thousandths, so 1250 becomes 1.25.
				final double levelValue = IntegrationController.whiteBalancePanel.redSlider.getValue() / 1000.0;
				final double offsetValue = IntegrationController.whiteBalancePanel.greenSlider.getValue() / 1000.0;
				final double thresholdValue = IntegrationController.whiteBalancePanel.blueSlider.getValue() / 1000.0;
				final boolean use16BitCompressionFlag;
				// The debayer check box sets use16BitCompressionFlag and the force-CFA check box
				// sets use32BitCompressionFlag.
				if(AstroPixelProcessor.debayerCheckBox.isSelected()) {use16BitCompressionFlag=true;} else {use16BitCompressionFlag=false;}
				final boolean use32BitCompressionFlag;
				if(AstroPixelProcessor.forceCfaCheckBox.isSelected()) {use32BitCompressionFlag=true;} else {use32BitCompressionFlag=false;}
				final String filterValue = AstroPixelProcessor.debayerComboBox.getItemAt(AstroPixelProcessor.debayerComboBox.getSelectedIndex());
				final String formulaValue = AstroPixelProcessor.demosaicPatternComboBox.getItemAt(AstroPixelProcessor.demosaicPatternComboBox.getSelectedIndex());
				final String thisFormatType = ImageFormats.describeFormat(f);
				
				
				// identity matrix
				double[][] A = new double[3][3];
				// This identity matrix is passed twice near the end of the argument list.
				A[0][0] = 1.0;
				A[1][1] = 1.0;
				A[2][2] = 1.0;
				
				GeneralImageLoader loader = new GeneralImageLoader(thisFormatType,
						"linearImage",
						false,
						f,
						levelValue,
						offsetValue,
						thresholdValue,
						use16BitCompressionFlag,
						filterValue,
						formulaValue,
						use32BitCompressionFlag,
						false,
						false,
						null,
						null,
						false,
						null,
						null,
						false,
						null,
						null,
						false, 
						null, 
						null,
						false,
						null,
						0, 
						null,
						AstroPixelProcessor.resampleModes[0],
						null,
						false, 
						false,
						false, 
						1.0,
						1.0,
						null,
						false,
						IntegrationController.noFlatBlur,
						null,
						null,
						null,
		                                             "getComposition",
		                                             false,
		                                             0.0,
		                                             AstroPixelProcessor.frameTypes[0],
		                                             false,
		                                             null, 
		                                             false,
		                                             A, A,
		                                             false,
		                                             1.0,
		                                             false, 
		                                             1.0,
		                                             false,
		                                             1.0
		                                             );
				// This background thread blocks until the loader finishes, sleeping 1 ms between
				// checks.
				loader.execute();
				while(loader.isDone() == false)
				{
					try{Thread.sleep(1L);}
					catch(java.lang.InterruptedException e) {loader.cancel(true); loader = null;}
				}
				
				Object[] loadedImageData = null;
				try
				{
					loadedImageData = (Object[])loader.get();
					// With dark scaling enabled, slot 42 of the result goes into column 10 of the
					// first calibrationDetails row whose file path matches the loaded frame;
					// setting b to limit stops the search there.
					if(loader.isDarkScalingEnabled())
					{
						double[] recordValues = null;
						if(loadedImageData[42] != null) {recordValues = (double[])loadedImageData[42];}
						File thisFile = loader.getFrameFile();
						
						int limit = IntegrationController.calibrationDetails.length;
						for(int b=0; b<limit; b++)
						{
							File thatFile = (File)IntegrationController.calibrationDetails[b][0];
							if(thisFile.toString().equals(thatFile.toString()))
							{
							    IntegrationController.calibrationDetails[b][10] = recordValues;
							    recordValues = null;
							    b = limit;
							}
							thatFile = null;
						}
						
						recordValues = null;
					}
				}
				catch(java.lang.InterruptedException e) 
				{
					// Each failure cancels this worker, so the isCancelled check below returns
					// null and done() receives a CancellationException.
					cancel(true); 
				}
			    catch(java.util.concurrent.ExecutionException e) 
				{
			    	WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader")); 
			    	cancel(true); 
			    }
			    catch(java.util.concurrent.CancellationException e) 
				{
					cancel(true);
				}
	    
			    loader = null;
			    if( isCancelled() ) {return(null);}
	    
			    // check to see if we should convert the frame from whatever it is to FLOAT type
			    boolean shouldConvert = false;
			    int fType=-1;
	            // Slot 1 of the loaded data holds the BufferedImage.
	            fType = ((BufferedImage)loadedImageData[1]).getRaster().getDataBuffer().getDataType();
			    // A non-float buffer is always converted; a float buffer is converted only when
			    // its maximum pixel value exceeds 1.0.
			    if(fType != DataBuffer.TYPE_FLOAT) {shouldConvert = true;}
			    else if(StatisticsUtils.maxPixelValue(loadedImageData) > 1.0) {shouldConvert = true;}
			    
			    // convert frame here
			    if(shouldConvert)
			    {
			    	// The converter runs on the shared executor and is polled like the loader; its
			    	// result replaces loadedImageData.
			    	ImageDataConverter c = new ImageDataConverter(loadedImageData, DataBuffer.TYPE_FLOAT, 1.0, true, true);
					IntegrationController.executor.submit(c);
					while(c.isDone() == false)
					{
						try{Thread.sleep(1L);} 
						catch(java.lang.InterruptedException e) {}
						if(isCancelled()) {c.cancel(true); c = null; return(null);}
					}
					try {loadedImageData = (Object[])c.get();}
					catch(java.lang.InterruptedException e) 
					{cancel(true);}
				    catch(java.util.concurrent.ExecutionException e) 
					{WorkerErrorDialog.showWorkerError(e, new String( "ImageObjectConverterWorker" )); cancel(true);}
				    catch(java.util.concurrent.CancellationException e) 
					{cancel(true);}
					
					c = null;
					if(isCancelled()) {return(null);}
			    }
				
			    // join the strings of slot 43 into one expression
				String[] keys = null;
			    // Keys {"a","b","c"} join as a, separator, b, separator, c; with no slot 43 or an
			    // empty array the expression stays null.
			    if(loadedImageData[43] != null) {keys = (String[])loadedImageData[43];}
			    
				String expression = null;
				if(keys != null)
				{
					int keyLimit = keys.length;
					for(int g=0; g<keyLimit; g++)
					{
						if(g == 0) {expression = keys[g];}
						else {expression = expression + "fjroekwpfkqlfdfj94j3d0sdjs83" + keys[g];}  
					}
				}
				
				// dismember image
				int width = ((BufferedImage)loadedImageData[1]).getWidth();
				int height = ((BufferedImage)loadedImageData[1]).getHeight();
				int bands = ((BufferedImage)loadedImageData[1]).getRaster().getNumBands();
				// A one-band image becomes a single channel that keeps the whole loaded data
				// array.
				if(bands == 1)
				{
					// Index 1 of each estimator list is used for both this path and the per-band
					// path.
					String type = AstroPixelProcessor.locationEstimators[1];
					String units = AstroPixelProcessor.scaleEstimators[1];
					
					LokationAndScaleEstimateWorker e1 = new LokationAndScaleEstimateWorker(loadedImageData, null, type, units, false, -1, -1,-1,  false, DataBuffer.TYPE_FLOAT, null, true);
					IntegrationController.locationScaleExecutor.submit(e1);
					double[][] LAlso = null;
					while(e1.isDone() == false)
					{
						try{Thread.sleep(1L);} 
						catch(java.lang.InterruptedException ee) {}
						if(isCancelled()) 
						{
							e1.cancel(true); 
							e1 = null;
							return(null);
						}
					}
					
					try {LAlso = (double[][])e1.get();}
					catch(java.lang.InterruptedException ee) {cancel(true);}
				    catch(java.util.concurrent.ExecutionException ee) 
					{WorkerErrorDialog.showWorkerError(ee, new String("LokationAndScaleEstimateWorker")); cancel(true);}
				    catch(java.util.concurrent.CancellationException ee) {cancel(true);}
					
				    type = null; units = null; e1 = null;
					if(isCancelled()) {return(null);}
					
					// Rows 0 and 1 of the estimator result go to slots 6 and 9, and the maximum
					// pixel value to slot 23.
					loadedImageData[6] = LAlso[0];
		        	loadedImageData[9] = LAlso[1];
		        	LAlso = null;
		        	loadedImageData[23] = StatisticsUtils.maxPixelValue(loadedImageData);
					   
					// get filter
				    CompositeFormulaDialog dialog = new CompositeFormulaDialog(f.getName(), 1, expression, false);
					if(dialog.isConfirmed())
					{
						returnValue.add(new Object[]{f, dialog.getDescription(), loadedImageData, dialog.getFilter(), dialog.getFormula()});
					}
					dialog.clear();
					dialog = null;
				} // end if(bands == 1)
				else
				{
					// create mono-chrome buffered image for each band, and create image loader data object
					int fiType = ((BufferedImage)loadedImageData[1]).getRaster().getDataBuffer().getDataType();
					// The maximum is taken once over all bands and stored in every band's slot 23.
					double maxValue = StatisticsUtils.maxPixelValue(loadedImageData);
					// Band j is copied sample by sample into its own gray image of the same data
					// type; a three-band file gives dialogs titled name-1 to name-3 with
					// components 1 to 3.
					for(int j=0; j<bands; j++)
					{
					    // get individual frames
					    BufferedImage mono = ColorImages.createGrayImageOfType(width, height, fiType);
					    for(int q=0; q<height; q++)
					    {
						for(int w=0; w<width; w++)
						{
						    mono.getRaster().setSample(w, q, 0, ((BufferedImage)loadedImageData[1]).getRaster().getSampleDouble(w, q, j));
						}
					    }
					    // Of the 51 slots only 0 to 3, 6, 9 and 23 are filled here; the rest stay
					    // null.
					    Object[] monoLI = new Object[51];
					    monoLI[0] = "temporary channel of RGB combine";
					    monoLI[1] = mono;
					    mono = null;
					    monoLI[2] = 0; // 'component'
					    monoLI[3] = "GRAY";
					    String type = AstroPixelProcessor.locationEstimators[1];
					    String units = AstroPixelProcessor.scaleEstimators[1];
						LokationAndScaleEstimateWorker e1 = new LokationAndScaleEstimateWorker(monoLI, null, type, units, false, -1, -1,-1,  false, DataBuffer.TYPE_FLOAT, null, true);
						IntegrationController.locationScaleExecutor.submit(e1);
						double[][] LAlso = null;
						while(e1.isDone() == false)
						{
							try{Thread.sleep(1L);} 
							catch(java.lang.InterruptedException ee) {}
							if(isCancelled()) {e1.cancel(true); e1 = null; return(null);}
						}
						try {LAlso = (double[][])e1.get();}
						catch(java.lang.InterruptedException ee) {cancel(true);}
					    catch(java.util.concurrent.ExecutionException ee) 
						{WorkerErrorDialog.showWorkerError(ee, new String( "LokationAndScaleEstimateWorker" )); cancel(true);}
					    catch(java.util.concurrent.CancellationException ee) {cancel(true);}
						
					    type = null; units = null; e1 = null;
						if(isCancelled()) {return(null);}
					    
						monoLI[6] = LAlso[0];
						monoLI[9] = LAlso[1];
			        	LAlso = null;
			        	monoLI[23] = maxValue;
					    
					    CompositeFormulaDialog dialog = new CompositeFormulaDialog(f.getName() + "-" + (j+1), j+1, expression, true);
					    if(dialog.isConfirmed()){returnValue.add(new Object[]{f, dialog.getDescription(), monoLI, dialog.getFilter(), dialog.getFormula()});}
					    dialog.clear();
					    
					    monoLI = null; dialog = null;
					} // end forloop
				    loadedImageData = null; fType = -1;
				}
				
				keys = null; expression = null;
				width = -1; height = -1; bands = -1;
			} // end else of if(alreadyLoaded)
						
			// Early returns skip this close, leaving the dialog for done() to close.
			loadingDialog.close();
			loadingDialog = null; 
			
			f = null;
		} // done with for-loop of file list
	
		return returnValue;
	}
	
	
	/**
	 * When heavy work is done and images are loaded into memory, this method is run on the Swing event dispatching thread.
	 * This method is a call-back.
	 */
	public void done()
	{
		try
		{
			// get() yields the list from loadImages; a run that called cancel(true) throws
			// CancellationException instead and adds nothing.
			ArrayList LIList = (ArrayList)get();
			for(int m=0; m<LIList.size(); m++)
			{
				// Entries are added while fewer than 9 channels exist; the first overflow shows
				// one message and sets m to the size, so the rest are dropped too. With 8 channels
				// and 3 results, one is added and two are dropped.
				if(channels.size() < 9)
				{
					Object[] o = (Object[])LIList.get(m);
					channels.add(o); o = null;
				}
				else
				{
					JTextArea m1 = new JTextArea();
					m1.append("    " + System.lineSeparator());
					m1.append("    The maximum number of channels    " + System.lineSeparator());
					m1.append("    is: " + 9 + " channels." + System.lineSeparator());
					m1.append("     " + System.lineSeparator());
					m1.append("    We can't load more channels at this moment.  " + System.lineSeparator());
					m1.append("     " + System.lineSeparator());
					new MessageDisplayWorker(m1).execute();
					m1 = null; m = LIList.size();
				}
			}
			LIList = null;
		}
		catch(java.lang.InterruptedException e) {}
	    catch(java.util.concurrent.ExecutionException e) 
		{WorkerErrorDialog.showWorkerError(e, new String( "CombineRGBImageLoader" ));}
	    catch(java.util.concurrent.CancellationException e) 
		{}
	    
	    if(loadingDialog != null){loadingDialog.close(); loadingDialog = null;}
		
		files = null; channels = null;
		// Pairs with the begin() in the constructor.
		IntegrationController.busyTracker.end(); IntegrationController.busyTracker.release();
	}
	
	
	/**
	 * Method does not do any work on the calling thread; calls the method loadImages(). Java calls this method on a separate, idle, background thread.
	 *
	 * @return the list returned by loadImages(), or null.
	 */
	protected Object doInBackground()
	{
		// Runs the whole load on the worker thread; loadImages returns null only after this worker
		// has been cancelled.
		return loadImages();
	}
	
	
}
