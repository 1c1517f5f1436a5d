/*
 * Disposes the WaitDialog's frame when run and clears the dialog's reference to it.
 */
package unnamed;

class DisposeFrameTask2 implements Runnable { 
			
			final WaitDialog panel;
			
			DisposeFrameTask2(final WaitDialog panel) {
				this.panel = panel;
			}
			
			@Override
			public void run() { 
				panel.frame.dispose();
				panel.frame = null;
			}
			
		}
