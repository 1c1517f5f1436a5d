package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import ca.weblite.objc.Proxy;

/**
 * Keeps the system awake while a job of the RGB combine window runs, the way
 * IntegrationController.setControlsEnabled does for the processing steps: on macOS begin() starts
 * an EnergyManager activity, end() ends it and release() drops it. On other systems nothing is
 * held.
 */
public class BusyTracker {
	/**
	 * Set only on macOS; end leaves it set, release or finish clears it.
	 */
	private Proxy activity = null;

	public synchronized void begin() {
		// On other systems activity is left as it was.
		if( AstroPixelProcessor.osName.contains( "mac" ) | AstroPixelProcessor.osName.contains( "osx" ) ) {
			activity = EnergyManager.beginActivity( "Astro Pixel Processor is busy with data processing!" );
		}
	}

	public synchronized void end() {
		if( activity != null ) {
			EnergyManager.endActivity( activity );
		}
	}

	public synchronized void release() {
		activity = null;
	}

	// ends and drops the activity in one step
	public void finish() {
		end();
		release();
	}
}
