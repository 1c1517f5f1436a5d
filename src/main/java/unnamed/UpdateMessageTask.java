/*
 * Replaces the WaitDialog's text with its current message and repacks the frame, unless the dialog
 * has been closed.
 */
package unnamed;

class UpdateMessageTask implements Runnable {
			
			final WaitDialog panel;
			
			UpdateMessageTask(final WaitDialog panel) {
				this.panel = panel;
			}
			
			@Override
			public void run() {
				if (!panel.closed) {
					panel.textArea.setText(panel.message);
					panel.frame.revalidate();
					panel.frame.pack();
				}
			}
			
		}
