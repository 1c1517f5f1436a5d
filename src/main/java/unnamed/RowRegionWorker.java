/*
 * Estimates noise for one rectangular region of a MultiResolutionNoiseEstimateWorker on a
 * SwingWorker thread. For each band i, it sizes AnalyserMemory.doubleBuffer[channel][i] to the
 * region's area and fills it from owner.images when hasImage is set, otherwise from owner.samples.
 * It then stores NoiseEstimator.estimateNoise of that buffer in owner.results[i][index]. Buffers
 * are shared per channel, so two workers with the same channel running at once would overwrite
 * each other's samples.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class RowRegionWorker extends SwingWorker{

	final MultiResolutionNoiseEstimateWorker owner;
	private int index;
	private int channel;
	
	RowRegionWorker(MultiResolutionNoiseEstimateWorker owner,int index,int channel){
		this.owner = owner;
		this.index = index;
		this.channel = channel;
	}
	
	protected Void computeRows(){
		for (int i=0;i<owner.numBands;i++){
			if(this.isCancelled())return null;
			if (owner.hasImage){	
				// Bounds in boundaries[index] are inclusive x0, x1, y0, y1, e.g. x 0 to 99 and y
				// 10 to 59 need 100*50 = 5000 doubles; the buffer is only reallocated when that
				// size changes.
				int w = owner.boundaries[index][1]-owner.boundaries[index][0]+1;
				int h = owner.boundaries[index][3]-owner.boundaries[index][2]+1;			
				if((w*h)!=AnalyserMemory.doubleBuffer[channel][i].length){
					AnalyserMemory.doubleBuffer[channel][i]=null;
					AnalyserMemory.doubleBuffer[channel][i] = new double[w*h];
				}
				SampleExtractor.readSamplesDouble(owner.boundaries[index][0], owner.boundaries[index][1], owner.boundaries[index][2], owner.boundaries[index][3], owner.images, i, AnalyserMemory.doubleBuffer[channel][i]);				
			}else{		
				int w = owner.boundaries[index][1]-owner.boundaries[index][0]+1;
				int h = owner.boundaries[index][3]-owner.boundaries[index][2]+1;			
				if((w*h)!=AnalyserMemory.doubleBuffer[channel][i].length){
					AnalyserMemory.doubleBuffer[channel][i]=null;
					AnalyserMemory.doubleBuffer[channel][i] = new double[w*h];
				}
				SampleExtractor.copyRegionDouble(owner.boundaries[index][0], owner.boundaries[index][1], owner.boundaries[index][2], owner.boundaries[index][3],  owner.width, owner.samples,AnalyserMemory.doubleBuffer[channel][i]);
			}				
			int w = owner.boundaries[index][1]-owner.boundaries[index][0]+1;
			int h = owner.boundaries[index][3]-owner.boundaries[index][2]+1;
			if(this.isCancelled())return null;
			owner.results[i][index] = NoiseEstimator.estimateNoise(AnalyserMemory.doubleBuffer[channel][i],w,h,owner.estimate);
		}
		return null;
	}
	
	/**
	 * All three exceptions from get() are swallowed, so a failed or cancelled region leaves its
	 * owner.results cells unset with no message.
	 */
	@Override
	public void done(){
		try{
			get();
		}catch(InterruptedException | ExecutionException | CancellationException e){}
	}
	
	@Override
	protected Object doInBackground(){
		return computeRows();
	}
}
