package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;

class NormalizeTask extends SwingWorker<Object[], Object[]> {
	/**
	 * Holds a reference to the NormalizationListener object that corresponds with this
	 * NormalizeTask object. 
	 */
	final NormalizationListener listener;

	/**
	 * Retrieves the normalization parameters computed in the background and writes them,
	 * per channel, to columns 7, 8 and 10 of the {@code frameRows} table. Afterwards a
	 * FrameDetailsUpdater is submitted to store the frame details, the listener's working
	 * data is released and the next processing step is started.
	 **/
	@Override public void done() {
		// Nothing in this block runs until get() has succeeded; on an exception the table is left
		// unchanged and the cleanup below still runs.
		try {
			IntegrationListener.normalizeResults = get();
			// Index 3 flags whether normalization ran; when false, columns 7 and 8 of light rows
			// read "normalization disabled" and column 10 is left as it was.
			if ((boolean)IntegrationListener.normalizeResults[3] == true) {
				final Object[][] calcNorms = (Object[][])IntegrationListener.normalizeResults[1];
				final Object[][] processHdrs = (Object[][])IntegrationListener.normalizeResults[2];
				String results;
				double[] stats2;
				double[] stats3;
				Object[] pHdrs;
				double sumCorrelation;
				Object[] tmpProcessHdrs;
				for (int i = 0; i < IntegrationListener.frameRows.length; i++) {
					// Only rows whose type column contains frameTypes[0] are updated, so the loops
					// below index calcNorms and processHdrs by table row.
					if (((String)IntegrationListener.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
						// A null result array or a null entry counts as a failure only for rows
						// ticked in column 0; unticked rows read "not selected".
						if (processHdrs == null) {
							if ((boolean)IntegrationListener.frameRows[i][0] == true) IntegrationListener.frameRows[i][7] = "normalization failed";
							else IntegrationListener.frameRows[i][7] = "not selected";
						} else if (processHdrs[i] == null) {
							if ((boolean)IntegrationListener.frameRows[i][0] == true) IntegrationListener.frameRows[i][7] = "normalization failed";
							else IntegrationListener.frameRows[i][7] = "not selected";
						} else {
							stats2 = (double[])processHdrs[i][0];
							stats3 = (double[])processHdrs[i][1];
							IntegrationListener.frameRows[i][7] = "";
							// Each channel with a nonzero value appends "   a - b" with both
							// numbers eleven characters wide; a zero value replaces the whole
							// cell, so a later nonzero channel appends to the failure text.
							for (int y = 0; y < stats2.length; y++) {
								if (stats2[y] != 0.0) {
									if ((boolean)IntegrationListener.frameRows[i][0] == true) {
										results = ScientificFormat.formatFixedWidth(stats2[y], 11) + " - "
											+ ScientificFormat.formatFixedWidth(stats3[y], 11);
										IntegrationListener.frameRows[i][7] += "   " + results;
										results = null;
									} else IntegrationListener.frameRows[i][7] = "not selected";
								} else {
									if ((boolean)IntegrationListener.frameRows[i][0] == true) IntegrationListener.frameRows[i][7] = "normalization failed";
									else IntegrationListener.frameRows[i][7] = "not selected";
								}
							}
							results = null;
							stats2 = stats3 = null;
						}
						// Unlike processHdrs, calcNorms itself is not null-checked here; only its
						// per-row first element is.
						if (calcNorms[i][0] == null) {
							if ((boolean)IntegrationListener.frameRows[i][0] == true) {
								IntegrationListener.frameRows[i][8] = "normalization failed";
								IntegrationListener.frameRows[i][10] = "normalization failed";
							} else {
								IntegrationListener.frameRows[i][8] = "not selected";
								IntegrationListener.frameRows[i][10] = "not selected";
							}
						} else {
							pHdrs = (Object[])calcNorms[i][0];
							stats2 = (double[])pHdrs[3];
							stats3 = (double[])pHdrs[4];
							IntegrationListener.frameRows[i][8] = "";
							for (int y = 0; y < stats2.length; y++) {
								if (stats2[y] != 0.0) {
									IntegrationListener.frameRows[i][8] += "   " + ScientificFormat.formatFixedWidth(stats2[y], 11) + " - "
										+ ScientificFormat.formatFixedWidth(stats3[y], 11);
								} else {
									if ((boolean)IntegrationListener.frameRows[i][0] == true) IntegrationListener.frameRows[i][8] = "normalization failed";
									else IntegrationListener.frameRows[i][8] = "not selected";
								}
							}
							stats2 = stats3 = null;
							// Element 0 of the per-frame array is the summed correlation; exactly
							// 0.0 is taken as a failure.
							sumCorrelation = (double)pHdrs[0];
							if (sumCorrelation != 0.0) IntegrationListener.frameRows[i][10]
								= AstroPixelProcessor.numberFormat.format(sumCorrelation);
							else {
								if ((boolean)IntegrationListener.frameRows[i][0] == true) IntegrationListener.frameRows[i][10] = "normalization failed";
								else IntegrationListener.frameRows[i][10] = "not selected";
							}
							tmpProcessHdrs = null;
						}
					}
				}
				results = null;
				stats2 = stats3 = null;
			} else {
				for (int i = 0; i < IntegrationListener.frameRows.length; i++) {
					if (((String)IntegrationListener.frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])) {
						IntegrationListener.frameRows[i][7] = "normalization disabled";
						IntegrationListener.frameRows[i][8] = "normalization disabled";
					}
				}
			}
			ConsolePanel.writeLine("5) NORMALIZE: received normalization parameters successfully");
		} catch (InterruptedException ie) {
			ConsolePanel.writeLine("5) NORMALIZE: was interrupted...");
			NormalizationListener.aborted = true;
			IntegrationListener.appendLog(new String("5) NORMALIZE"));
		} catch (ExecutionException ee) {
			ConsolePanel.writeLine("5) NORMALIZE: encountered an execution exception...");
			NormalizationListener.aborted = true;
			WorkerErrorDialog.showWorkerError(ee, new String("NormalizationActionListener"));
			IntegrationListener.appendLog(new String("5) NORMALIZE"));
		} catch (CancellationException ce) {
			ConsolePanel.writeLine("5) NORMALIZE: was cancelled...");
			NormalizationListener.aborted = true;
			IntegrationListener.appendLog(new String("5) NORMALIZE"));
		}	
		// From here on everything runs whether the background work succeeded, failed or was
		// cancelled, so the next step always starts.
		AlignAndResampleTask.resultArgs = null;
		FrameDetailsUpdater detailsUpdater
			= new FrameDetailsUpdater(false, null, null, listener.frames, false, false, true, null, null);
		// The updater registers itself as its own listener before being queued on the
		// single-thread pool.
		detailsUpdater.addPropertyChangeListener(detailsUpdater);
		IntegrationListener.singleTaskPool.submit(detailsUpdater);
		// Working data is dropped before System.gc() so the collector can reclaim it.
		listener.cache = null;
		listener.preview = null;
		listener.stats = null;
		listener.results = null;
		System.gc();
		listener.resource.dispose();
		listener.resource = null;
		// finished is set only after the next step has been started.
		IntegrationListener.startProcessing(new String("5) NORMALIZE: finished"));
		NormalizationListener.finished = true;
	}
	
	/**
	 * Runs the normalization in the background and returns its results.
	 * 
	 * @return the normalization results produced by {@code normalize()}
	 */
	@Override protected Object[] doInBackground() {
		return normalize();
	}
}
