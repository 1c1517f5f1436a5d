package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Builds bad pixel maps from checked master darks and/or master flats and, when requested,
 * combines them into final maps per session and size. It runs alongside the calibration task and
 * coordinates with it only through CalibrationPanel's static flags and counters.
 */
public class CreateBadPixelMapTask extends SwingWorker implements PropertyChangeListener
{
	
	private boolean useMasterDarks,useMasterFlats,constructFinalMap,finalMapRequested;
	private ArrayList settings;
	private boolean extraOption;
	File outputDirectory;
	
	
	public CreateBadPixelMapTask(boolean useMasterDarks,boolean useMasterFlats,boolean constructFinalMap,ArrayList settings,boolean extraOption,File outputDirectory)
	{
		// A run that will not build the final map clears lightsFinished so that waiting code keeps
		// waiting until done() sets it back to true.
		if(!constructFinalMap)
			CalibrationPanel.lightsFinished=false;
		this.useMasterDarks=useMasterDarks;
		this.useMasterFlats=useMasterFlats;
		this.constructFinalMap=constructFinalMap;
		if(!this.constructFinalMap)
			finalMapRequested=false;
		else
			finalMapRequested=true;
		this.settings=settings;
		this.extraOption=extraOption;
		this.outputDirectory = outputDirectory;
	}
	
	
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// This is a reference comparison. It works only when the name is the same interned
		// literal, as it is for SwingWorker's own "progress" events.
		if("progress" == event.getPropertyName())
		{
			int progress = ((Integer)event.getNewValue()).intValue();
			IntegrationController2.progressMonitor.setProgress(progress);
			String message = String.format("Completed %d%% \n", progress);
			IntegrationController2.progressMonitor.setStatusText(message);
			String status = null;

			// Cancelling from the monitor reaches this worker only through progress events, so a
			// run that stops posting progress is caught by the polling loops instead.
			if(IntegrationController2.progressMonitor.isCancelled() || isDone())
			{
				if(IntegrationController2.progressMonitor.isCancelled())
				{
					cancel(true);
				}
				else if(isDone())
				{
				}
			}
		}
	}
	
	
	/**
	 * Returns the saved final map files. It returns null when cancelled, when interrupted while
	 * waiting, or when no final map is requested. Its counters are added to
	 * CalibrationPanel.frameCount and completedCount, which are not reset here.
	 */
	protected File[] createBadPixelMaps()
	{
		// Polls until the calibration task has set started, so the step counter and progress
		// values below are read after that task has set them.
		while(!CalibrationPanel.started) // while the calibration task is not ready...
		{
			try{Thread.sleep(250);}catch(InterruptedException e){return null;}
		}
		
		IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: Creating bad pixel map(s)...");
		
		if(isCancelled())
			return null;
			
		// Claims the next calibration step for this task. The progress formula below depends on
		// this increment.
		CalibrationPanel.currentStep++;
		// Progress within this step is its fraction plus the steps already done, times
		// progressStep, scaled by 90 and capped at 100. For example, progressStep 0.5 on step 2 at
		// fraction 0.01 gives (0.005+0.5)*90, which is 45.
		setProgress(Math.min((int)((((0.01*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0)),100));
		
		// The queue holds only tasks that have not started, so a task that is still running is
		// covered by the fixed sleep and the frame list checks that follow.
		while(IntegrationController.singleTaskPool.getQueue().size()>0)
		{
			try{Thread.sleep(500);}catch(InterruptedException e){return null;} // wait until the queued tasks in the singleTaskPool are finished
		}
		
		try{Thread.sleep(500);}catch(InterruptedException e){return null;}
		
		while(FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter()!=0) // wait for the FrameDetailsUpdater and the FrameListPanel
		{
	    	try{Thread.sleep(500);}catch(InterruptedException e){return null;}
	    }
		
		IntegrationController2.progressMonitor.setIndeterminate(true); // show the console
		
		// Works on a copy, so later edits to the frame table do not change the rows being
		// processed. Column 0 is the checked flag, 1 the type name, 2 the file, 12 the session, 15
		// the CFA value and 16 the path.
		Object[][] rows = MatrixOperations.copy(IntegrationController.frameRows);
		
		if(isCancelled())
			return null;
		setProgress(Math.min((int)((((0.05*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0)),100));
		
		GeneralImageLoader generalLoader;
		BadPixelMapCFACreator cfaCreator;
		BadPixelMapCreator creator;
		BufferedImage badPixelMap;
		
		int completed=0; // completed is how many master frames of the current type were processed...
		
		Object[] pair;
		
		String text; // for logging purposes...
		
		if(useMasterDarks)
		{
			int totalCount=0;
			
			text="2) CALIBRATE: creating Bad Pixel Map from MasterDarks...";
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(text); // console output
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,text,null,0,0); // forward the line to the progress monitor
			
			// The first pass only counts the matching rows, so that the sub-progress below can be
			// a fraction of the total.
			for(int i=0;i<rows.length;i++)
			{
				// Master darks whose type name contains the entry at index 12 are left out, both
				// here and in the loop below.
				if(((String)rows[i][1]).startsWith(AstroPixelProcessor.frameTypes[8]) && !((String)rows[i][1]).contains(AstroPixelProcessor.frameTypes[12]) && ((Boolean)rows[i][0]).booleanValue()) // if this frame is a checked master-dark...
					totalCount++; // count it
			}
			
			for (int i=0;i<rows.length;i++)
			{
				if(((String)rows[i][1]).startsWith(AstroPixelProcessor.frameTypes[8]) && !((String)rows[i][1]).contains(AstroPixelProcessor.frameTypes[12]) && ((Boolean)rows[i][0]).booleanValue() == true) // if this frame is a checked MasterDark...
				{
					if(isCancelled())
						return null;
					
					String filePath=(String)rows[i][16];
								
					String CFAPattern=(String)rows[i][15];
					String pattern="";
					String sessionName=(String)rows[i][12];
					
					// The CFA column holds "yes", "no" or a Bayer pattern name. A pattern name
					// counts as CFA data and is passed through as the pattern.
					if(!CFAPattern.equals("no") && !CFAPattern.equals("yes"))
					{
						pattern=CFAPattern;
						CFAPattern="yes";
					}
					
					// With forceCfa set, every frame is treated as CFA and the pattern comes
					// from the panel. The first Bayer option is replaced by RGGB.
					if(CalibrationPanel.forceCfa)
					{
						CFAPattern="yes";
						pattern=CalibrationPanel.bayerPattern;
						if(pattern.equals(AstroPixelProcessor.bayerPatterns[0]))
							pattern="RGGB";
						
					}
					
					generalLoader=new GeneralImageLoader(filePath,"rawLinearImage",false,(File)rows[i][2],1,1,1,false,CalibrationPanel.sessionTag,pattern,CalibrationPanel.forceCfa,false,false,null,null,false,null,null,false,null,null,false,null,null,false,null,0,CalibrationPanel.emptyOptions,CalibrationPanel.frameTypeLabel,CalibrationPanel.frameModeLabel,false,false,false,1,1,null,false,IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0,AstroPixelProcessor.frameTypes[8],false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1,false,1,false,1);
					generalLoader.execute();
					
					// Busy-waits with 1 ms sleeps so this worker can see a cancel from the monitor
					// and pass it on to the loader.
					while(!generalLoader.isDone()) // while still working...
					{
						try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
						
						if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
							this.cancel(true);
						
						if(isCancelled())
						{
							generalLoader.cancel(true);
							generalLoader=null;
							return null;
						}
					}
					
					Object[] result=null;
					try{result=(Object[])generalLoader.get();}catch(InterruptedException e){return null;}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("GeneralImageLoader"));return null;}catch(CancellationException e){return null;}
					
					generalLoader=null;
					
					// Slot 32 of the load result carries a count that is added to frameCount and
					// later handed to the final map as darkCount.
					if(result[32]!=null)
						CalibrationPanel.frameCount+=((Integer)result[32]).intValue(); // passed on to the final bad pixel map construction
										
					// The dark pass covers sub-progress 10 to 50 in equal parts. For example, with
					// 4 darks, completed=2 gives 10+20=30.
					int subProgress=10+(int)(40*((double)completed/totalCount));					
					setProgress(Math.min((int)(((((double)subProgress/100)*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0),100));
					completed++;
					
					badPixelMap=null;
										
					// A CFA value other than "yes" or "no" was already turned into "yes" above, so
					// at most one of these two branches runs.
					if(CFAPattern.equals("yes"))
					{
						cfaCreator=new BadPixelMapCFACreator(result,pattern,CalibrationPanel.hotPixelKappa,CalibrationPanel.percentScale,true,false,settings,extraOption);
								
						IntegrationController.taskPool.submit(cfaCreator); // execute on the next available thread from the 'tasks thread pool'
						while(!cfaCreator.isDone())
						{
							try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
							
							if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
								this.cancel(true);
								
							if(isCancelled()) // if this task has been cancelled...
							{
								cfaCreator.cancel(true);
								cfaCreator=null;
								
								return null;
							}
						}
						
						// Failures here cancel this task instead of returning at once. The
						// isCancelled checks that follow then end the run.
						try{badPixelMap=(BufferedImage)cfaCreator.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("BadPixelMapCFACreator"));cancel(true);}catch(CancellationException e){cancel(true);}
						
						cfaCreator=null;
					}
					else if(CFAPattern.equals("no"))
					{
						creator=new BadPixelMapCreator(result,CalibrationPanel.hotPixelKappa,CalibrationPanel.percentScale,true,false,settings,extraOption);
								
						IntegrationController.taskPool.submit(creator); // execute on the next available thread from the 'tasks thread pool'
						while(!creator.isDone())
						{
							try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
							
							if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
								this.cancel(true);
								
							if(isCancelled()) // if this task has been cancelled...
							{
								creator.cancel(true);
								creator=null;
								
								return null;
							}
						}
						
						try{badPixelMap=(BufferedImage)creator.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("BadPixelMapCreator"));cancel(true);}catch(CancellationException e){cancel(true);}
						
						creator=null;
					}
					
					// A null map, from a failed or cancelled creator, adds nothing to the pool.
					if(badPixelMap!=null)
					{		
						result[1]=badPixelMap; // replace the loaded image with the bad pixel map...
						
						pair=new Object[4];
						
						pair[0]=result;
						pair[1]=sessionName;
						pair[2]=badPixelMap.getWidth();
						pair[3]=badPixelMap.getHeight();
						
						// calibrationPairs is shared static state and grows across runs in this
						// method; nothing here clears it.
						CalibrationPanel.calibrationPairs.add(pair); // add the pair [imageData,sessionName,imageWidth,imageHeight] to the results-pool
					}
										
					badPixelMap=null;
					result=null;
				}
				
				if(isCancelled())
					return null;
			}
		}
		else
		{
			// Without master darks, the count becomes the number of checked dark frames instead of
			// the count reported by the loader.
			for (int i=0;i<rows.length;i++)
			{
				if(((String)rows[i][1]).startsWith(AstroPixelProcessor.frameTypes[2]) && ((Boolean)rows[i][0]).booleanValue() == true) // if this frame is a checked dark frame...
				{
					CalibrationPanel.frameCount++; // used for bad pixel map creation...
					
					if(isCancelled())
						return null;
				}
			}
		}
		
		if(isCancelled())
			return null;
		// The dark half of the step ends at fraction 0.5, and the flat pass fills 50 to 90.
		setProgress(Math.min((int)((((0.5*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0)),100));
		
		
		if(useMasterFlats)
		{
			int totalCount=0;
			completed=0;
			
			text="2) CALIBRATE: creating Bad Pixel Map from MasterFlats...";
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(text); // console output
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,text,null,0,0); // forward the line to the progress monitor
			
			for(int i=0;i<rows.length;i++)
			{
				if(((String)rows[i][1]).startsWith(AstroPixelProcessor.frameTypes[7]) && ((Boolean)rows[i][0]).booleanValue()) // if this frame is a checked master-flat...
					totalCount++; // count it
			}
			
			for (int i=0;i<rows.length;i++)
			{
				if(((String)rows[i][1]).startsWith(AstroPixelProcessor.frameTypes[7]) && ((Boolean)rows[i][0]).booleanValue() == true) // if this frame is a checked master-flat...
				{
					if(isCancelled())
						return null;
					
					String filePath=(String)rows[i][16];
								
					String CFAPattern=(String)rows[i][15];
					String pattern="";
					String sessionName=(String)rows[i][12];
					
					if(!CFAPattern.equals("no") && !CFAPattern.equals("yes"))
					{
						pattern=CFAPattern;
						CFAPattern="yes";
					}
					
					if(CalibrationPanel.forceCfa)
					{
						CFAPattern="yes";
						pattern=CalibrationPanel.bayerPattern;
						if(pattern.equals(AstroPixelProcessor.bayerPatterns[0]))
							pattern="RGGB";
						
					}
					
					generalLoader=new GeneralImageLoader(filePath,"rawLinearImage",false,(File)rows[i][2],1,1,1,false,CalibrationPanel.sessionTag,pattern,CalibrationPanel.forceCfa,false,false,null,null,false,null,null,false,null,null,false,null,null,false,null,0,CalibrationPanel.emptyOptions,CalibrationPanel.frameTypeLabel,CalibrationPanel.frameModeLabel,false,false,false,1,1,null,false,IntegrationController.noFlatBlur,null,null,null,"getComposition",false,0,AstroPixelProcessor.frameTypes[7],false,null,false,AstroPixelProcessor.identityMatrix,AstroPixelProcessor.identityMatrix,false,1,false,1,false,1);
					generalLoader.execute();
					
					while(!generalLoader.isDone()) // while still working...
					{
						try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
						
						if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
							this.cancel(true);
						
						if(isCancelled())
						{
							generalLoader.cancel(true);
							generalLoader=null;
							return null;
						}
					}
					
					Object[] result=null;
					try{result=(Object[])generalLoader.get();}catch(InterruptedException e){return null;}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("GeneralImageLoader"));return null;}catch(CancellationException e){return null;}
					
					generalLoader=null;
					
					// Flats use slot 33 of the load result. It is added to completedCount, which
					// is handed to the final map as flatCount.
					if(result[33]!=null)
						CalibrationPanel.completedCount+=((Integer)result[33]).intValue(); // passed on to the final bad pixel map construction
										
					// The flat pass covers sub-progress 50 to 90. For example, with 2 flats,
					// completed=1 gives 50+20=70.
					int subProgress=50+(int)(40*((double)completed/totalCount));					
					setProgress(Math.min((int)(((((double)subProgress/100)*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0),100));
					completed++;
					
					badPixelMap=null;
										
					if(CFAPattern.equals("yes"))
					{
						cfaCreator=new BadPixelMapCFACreator(result,pattern,CalibrationPanel.hotPixelKappa,CalibrationPanel.percentScale,false,true,settings,extraOption);
								
						IntegrationController.taskPool.submit(cfaCreator); // execute on the next available thread from the 'tasks thread pool'
						while(!cfaCreator.isDone())
						{
							try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
							
							if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
								this.cancel(true);
								
							if(isCancelled()) // if this task has been cancelled...
							{
								cfaCreator.cancel(true);
								cfaCreator=null;
								
								return null;
							}
						}
						
						try{badPixelMap=(BufferedImage)cfaCreator.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("BadPixelMapCFACreator"));cancel(true);}catch(CancellationException e){cancel(true);}
						
						cfaCreator=null;
					}
					else if(CFAPattern.equals("no"))
					{
						creator=new BadPixelMapCreator(result,CalibrationPanel.hotPixelKappa,CalibrationPanel.percentScale,false,true,settings,extraOption);
								
						IntegrationController.taskPool.submit(creator); // execute on the next available thread from the 'tasks thread pool'
						while(!creator.isDone())
						{
							try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
							
							if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
								this.cancel(true);
								
							if(isCancelled()) // if this task has been cancelled...
							{
								creator.cancel(true);
								creator=null;
								
								return null;
							}
						}
						
						try{badPixelMap=(BufferedImage)creator.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("BadPixelMapCreator"));cancel(true);}catch(CancellationException e){cancel(true);}
						
						creator=null;
					}
					
					if(badPixelMap!=null)
					{		
						result[1]=badPixelMap; // replace the loaded image with the bad pixel map...
						
						pair=new Object[4];
						
						pair[0]=result;
						pair[1]=sessionName;
						pair[2]=badPixelMap.getWidth();
						pair[3]=badPixelMap.getHeight();
						
						CalibrationPanel.calibrationPairs.add(pair); // add the pair [imageData,sessionName,imageWidth,imageHeight] to the results-pool
					}
										
					badPixelMap=null;
					result=null;
				}
				
				if(isCancelled())
					return null;
			}
		}
		else
		{
			for (int i=0;i<rows.length;i++)
			{
				// Without master flats, every checked flat frame counts once toward
				// completedCount.
				if(((String)rows[i][1]).startsWith(AstroPixelProcessor.frameTypes[1]) && ((Boolean)rows[i][0]).booleanValue() == true) // if this frame is a checked flat frame...
				{
					CalibrationPanel.completedCount++; // used for bad pixel map creation...
					
					if(isCancelled())
						return null;
				}
			}
		}
		
		if(isCancelled())
			return null;
		setProgress(Math.min((int)((((0.95*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0)),100));
		
		
		File[] savedFiles=null;
		
		if(constructFinalMap)
		{
			// The final map is built only after the calibration tasks and the master frame maps
			// have finished, so that all pairs and counts are in place.
			while(!CalibrationPanel.calibrationsFinished || !CalibrationPanel.lightsFinished) // wait until all calibration frames and master frames were processed
			{
				try{Thread.sleep(10);}catch(InterruptedException e){return null;}
			}
			
			text="2) CALIBRATE: constructing the final Bad Pixel Map...";
			com.dalrivio.astropixelprocessor.ConsolePanel.writeLine(text); // console output
			IntegrationController2.progressMonitor.sendToConsole("writeLineToConsoleString",0,0,text,null,0,0); // forward the line to the progress monitor
			
			CreateTheActualBPMsTask bpmTask=new CreateTheActualBPMsTask(this,CalibrationPanel.calibrationPairs,CalibrationPanel.completedCount,CalibrationPanel.frameCount);
			
			IntegrationController.bpmTaskPool.submit(bpmTask); // execute on the next available thread from the 'bpm task pool'
			while(!bpmTask.isDone())
			{
				try{Thread.sleep(10);}catch(InterruptedException e){} // free some CPU cycles...
				
				if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
					this.cancel(true);
					
				if(isCancelled()) // if this task has been cancelled...
				{
					bpmTask.cancel(true);
					bpmTask=null;
					
					return null;
				}
			}
			
			// If get() fails, savedFiles stays null and this task is cancelled.
			try{savedFiles=(File[])bpmTask.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("CreateTheActualBPMsTask"));cancel(true);}catch(CancellationException e){cancel(true);}
			bpmTask=null;
			
			if(isCancelled())
				return null;
		}
		
		text=null;
		
		if(isCancelled())
			return null;
		// Progress at full fraction, for example 1*0.5+0.5, gives 90, not 100, because of the 90
		// scale.
		setProgress(Math.min((int)((((1*CalibrationPanel.progressStep)+((CalibrationPanel.currentStep-1)*CalibrationPanel.progressStep))*90.0)),100));
        
        return savedFiles;
	}
	
	
	@Override
	public void done() // this method is called after everything is finished
	{
		File[] savedFiles;
		FrameDetailsUpdater fixFrameDetails;
		
		try
		{
			savedFiles=(File[])get(); // get all results (if there were any to be received)
			
			// The saved maps are sent to a FrameDetailsUpdater on the single-threaded pool, typed
			// with frame type index 6.
			if(savedFiles!=null)
			{
				fixFrameDetails=new FrameDetailsUpdater(false,savedFiles,AstroPixelProcessor.frameTypes[6],false,false,false,false,null,null);
				fixFrameDetails.addPropertyChangeListener(fixFrameDetails);
				IntegrationController.singleTaskPool.submit(fixFrameDetails); // execute on the single-threaded pool
			}
		}
		catch(InterruptedException e)
		{
			// On failure, every finished flag is set and the running tasks are cancelled, so that
			// no waiter blocks forever.
			CalibrationPanel.lightsFinished=true;
			CalibrationPanel.mastersFinished=true;
			CalibrationPanel.cancelRunningTasks();
			
			IntegrationController.appendLog(new String("2) CALIBRATE"));
		}
		catch(ExecutionException e)
		{
			CalibrationPanel.lightsFinished=true;
			CalibrationPanel.mastersFinished=true;
			CalibrationPanel.cancelRunningTasks();
			WorkerErrorDialog.showWorkerError(e,new String("CreateBadPixelMapTask"));
			
			IntegrationController.appendLog(new String("2) CALIBRATE"));
		}
		catch(CancellationException e)
		{
			CalibrationPanel.lightsFinished=true;
			CalibrationPanel.mastersFinished=true;
			CalibrationPanel.cancelRunningTasks();
			
			IntegrationController.appendLog(new String("2) CALIBRATE"));
		}
		
		CalibrationPanel.lightsFinished=true;
				
		if(finalMapRequested)
			CalibrationPanel.mastersFinished=true;
	}
	
	
	@Override
	protected Object doInBackground()
	{
		return createBadPixelMaps();
	}
	
}
