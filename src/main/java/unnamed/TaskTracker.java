package unnamed;

import javax.swing.SwingWorker;

/**
 * The task of the running save job; SaveRegisteredLightsWorker drops it once its loaders are set
 * up and when it ends.
 */
class TaskTracker
{
	/**
	 * Null until a save job sets it, and again after the job drops it.
	 */
	static SwingWorker currentTask = null;
}
