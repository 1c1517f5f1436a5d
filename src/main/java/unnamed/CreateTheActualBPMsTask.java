/*
 * Merges the per-master bad pixel maps into one map per session and image size, analyses each
 * merged map and saves it as FITS, returning the saved files in key order. CreateBadPixelMapTask
 * creates it with the shared list of [imageData, sessionName, width, height] pairs and its flat
 * and dark counts, and supplies the output directory as owner. Analysis and saving go to the
 * analyser and saver pools, which are polled with short sleeps. Each poll checks the progress
 * monitor's cancel flag, so a user cancel also cancels the helper task and ends with null.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class CreateTheActualBPMsTask extends SwingWorker
{
	
	/**
	 * Each element is an Object[4] pair whose slot 0 is the loaded image data array with the
	 * BufferedImage at index 1; the list is released in done().
	 */
	private ArrayList entries;
	/**
	 * Written unchanged into analyser result slots 12 and 11.
	 */
	private int flatCount,darkCount;
	
	
	CreateTheActualBPMsTask(CreateBadPixelMapTask owner,ArrayList entries,int flatCount,int darkCount)
	{
		super();
		this.owner = owner;
		this.entries=entries;
		this.flatCount=flatCount;
		this.darkCount=darkCount;
		// Runs on the thread that constructs the task, before it is submitted.
		IntegrationController2.progressMonitor.setSubTaskString("2) CALIBRATE: constructing Bad Pixel Map(s)");
	}
	
	
	protected File[] createFinalBadPixelMaps()
	{
		if(isCancelled())
			return null;
		Object[] pair_i,pair_j;
		
		ArrayList badPixelMaps=new ArrayList();
		
		Object[] BPM=null;
		
		boolean isOnList;
		
		Object[] combination=null;
		
		int currentWidth,currentHeight,pixelValue;
		
		File[] savedFiles=null;
		
		// First pass collects unique (session, width, height) keys; e.g. entries (s1,100x80),
		// (s1,100x80), (s2,100x80) yield two keys.
		for(int i=0;i<entries.size();i++)
		{
			if(isCancelled())
				return null;
			
			pair_i=(Object[])entries.get(i);
			
			BPM=new Object[3];
			
			BPM[0]=(String)pair_i[1]; // sessionName
			BPM[1]=((Integer)pair_i[2]).intValue(); // imageWidth
			BPM[2]=((Integer)pair_i[3]).intValue(); // imageHeight
			
			isOnList=false;
			
			for(int j=0;j<badPixelMaps.size();j++)
			{
				if(isCancelled())
					return null;
					
				pair_j=(Object[])badPixelMaps.get(j);
				
				if(((String)BPM[0]).equals((String)pair_j[0]) && ((Integer)BPM[1]).intValue()==((Integer)pair_j[1]).intValue() && ((Integer)BPM[2]).intValue()==((Integer)pair_j[2]).intValue())
				{
					isOnList=true;
					break;
				}
			}
			
			if(!isOnList)
				badPixelMaps.add(BPM); // only one unique BPM entry (per session and size) should exist...
			
			BPM=null;
			pair_i=null;
		}
		
		// One slot per unique key, filled at the same index as its key.
		savedFiles=new File[badPixelMaps.size()];
		
		for(int i=0;i<badPixelMaps.size();i++)
		{
			if(isCancelled())
				return null;
			
			pair_i=(Object[])badPixelMaps.get(i);
			
			currentWidth=(Integer)pair_i[1];
			currentHeight=(Integer)pair_i[2];
			
			combination=null;
			
			// Second pass gathers every entry matching the current key, including the one that
			// created it, so combination is never null afterwards.
			for(int j=0;j<entries.size();j++)
			{
				if(isCancelled())
					return null;
				
				pair_j=(Object[])entries.get(j);
				
				BPM=new Object[3];
				
				BPM[0]=(String)pair_j[1]; // sessionName
				BPM[1]=((Integer)pair_j[2]).intValue(); // imageWidth
				BPM[2]=((Integer)pair_j[3]).intValue(); // imageHeight
				
				if(((String)pair_i[0]).equals((String)BPM[0]) && ((Integer)pair_i[1]).intValue()==((Integer)BPM[1]).intValue() && ((Integer)pair_i[2]).intValue()==((Integer)BPM[2]).intValue())
				{
					pair_j=(Object[])pair_j[0]; // get the loaded image data
					
					// The first match's data array becomes the merge target, so its BufferedImage
					// is modified in place by later matches.
					if(combination==null)
						combination=pair_j;
					else
					{
						// Bounds come from the key, and each matched image has that same width and
						// height, so x and y stay inside both rasters.
						for(int y=0;y<currentHeight;y++)
						{
							for(int x=0;x<currentWidth;x++)
							{
								pixelValue=((BufferedImage)pair_j[1]).getRaster().getSample(x,y,0);
								
								// Only band 0 is merged; a later entry overwrites wherever its
								// sample differs from 127, so later entries win on conflicts.
								if(pixelValue!=127)
									((BufferedImage)combination[1]).getRaster().setSample(x,y,0,pixelValue); // copy every value other than 127
							}
							
							if(isCancelled())
								return null;
						}
						
						pair_j=null;
					}
				}
				
				pair_j=null;
				BPM=null;
			}
			
			if(combination!=null)
			{
				BadPixelMapAnalyser analysis=new BadPixelMapAnalyser(combination);
				
				IntegrationController.analyserPool.submit(analysis); // execute on the next available thread from the 'analyser thread pool'
				while(!analysis.isDone())
				{
					try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
					
					if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
						this.cancel(true);
						
					if(isCancelled()) // if this task has been cancelled...
					{
						analysis.cancel(true);
						analysis=null;
						
						return null;
					}
				}
				
				Object[] nResults=null;
				try{nResults=(Object[])analysis.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("BadPixelMapAnalyser"));cancel(true);}catch(CancellationException e){cancel(true);}
				analysis=null;
				
				if(isCancelled())
					return null;
								
				// Slots 9 to 12 of the analyser result are overwritten with the current panel
				// settings and the counts before the saver uses them.
				nResults[9]=CalibrationPanel.hotPixelKappa; // threshold value
				nResults[10]=CalibrationPanel.percentScale; // percent scale
				nResults[11]=darkCount; // filtered darks
				nResults[12]=flatCount; // filtered flats
				
				String sessionName=(String)pair_i[0];
				// For example, session s1 at 4144 by 2822 gives the name "BPM-s1-4144x2822".
				String sessionResolution=Integer.toString(currentWidth)+"x"+Integer.toString(currentHeight);
				combination[15]=new int[4];
								
				GeneralFrameSaver saver=new GeneralFrameSaver(false,false,false,owner.outputDirectory,false,"BPM-"+sessionName+"-"+sessionResolution,false,"FITS",false,null,false,0,false,null,false,72,true,combination,AstroPixelProcessor.frameTypes[6],"no","",null,0,sessionName,0,null,null,null,null,null,null,null,null,nResults,null,null,null,null,null,null,false,false);
				saver.addPropertyChangeListener(saver);
				
				combination=null;
				
				IntegrationController.saveExecutor.submit(saver); // execute on the next available thread from the 'saver thread pool'
				while(!saver.isDone())
				{
					try{Thread.sleep(1);}catch(InterruptedException e){} // free some CPU cycles...
					
					if(IntegrationController2.progressMonitor.isCancelled()) // if user pressed cancel button...
						this.cancel(true);
						
					if(isCancelled()) // if this task has been cancelled...
					{
						saver.cancel(true);
						saver=null;
						
						return null;
					}
				}
				
				// If the saver result cannot be retrieved, the task cancels itself and the next
				// check returns null.
				try{savedFiles[i]=(File)saver.get();}catch(InterruptedException e){cancel(true);}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("GeneralImageSaver"));cancel(true);}catch(CancellationException e){cancel(true);}
				
				saver.clearResults();
				saver.removePropertyChangeListener(saver);
				
				saver=null;
				
				if(isCancelled())
					return null;
			}
			
			pair_i=null;
		}
		
		
		return savedFiles;
	}
	
	
	@Override
	public void done()
	{
		// get() is called only to report an execution failure; the owner reads the files through
		// its own get().
		try{get();}catch(InterruptedException e){}catch(ExecutionException e){WorkerErrorDialog.showWorkerError(e,new String("CreateTheActualBPMsTask"));}catch(CancellationException e){}
		entries=null;
	}
	
	
	@Override
	protected Object doInBackground()
	{
		return createFinalBadPixelMaps();
	}
	
	/**
	 * Used here only for its outputDirectory.
	 */
	final CreateBadPixelMapTask owner;

}
