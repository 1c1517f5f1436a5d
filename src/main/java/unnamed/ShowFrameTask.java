/*
 * Runnable that has the WaitDialog create and show its frame.
 */
package unnamed;

class ShowFrameTask implements Runnable { 
			
			final WaitDialog panel;
			
			ShowFrameTask(final WaitDialog panel) {
				this.panel = panel;
			}
			
			@Override
			public void run() { 
				panel.showFrame();
			}
			
		}
