package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;

/**
 * Runs performIntegration off the event thread; done() then releases the shared maps, queues frame
 * updates for each output file and starts the next processing step.
 */
class IntegrationTask extends SwingWorker {
    private String modeName;
    private String integrationLabel;
    final IntegrationController2 batch;

    @Override
    public void done() {
        Object[] statusArray = null;
        // Cleared first so a failed or empty run leaves no output file from an earlier run.
        IntegrationController2.lastOutputFile = null;
        try {
            statusArray = (Object[]) get();
        } catch (InterruptedException e) {
            IntegrationController.appendLog(new String("6) INTEGRATE"));
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
            IntegrationController.appendLog(new String("6) INTEGRATE"));
        } catch (CancellationException ce) {
            IntegrationController.appendLog(new String("6) INTEGRATE"));
        }
        // Mapped files are closed before results are handled, so every path through done()
        // releases the intermediate maps, including failure and cancellation.
        if (batch.pendingIntegrations != null) {
            for (int ten = 0; ten < batch.pendingIntegrations.size(); ten++) {
                // Slots 0 and 4 of each pending entry hold mapped files; both are closed and
                // cleared, and null entries are skipped.
                Object[] no = (Object[]) batch.pendingIntegrations.get(ten);
                if (no != null) {
                    if (no[0] != null) {
                        ((MemoryFileMapper) no[0]).close();
                        no[0] = null;
                    }
                    if (no[4] != null) {
                        ((MemoryFileMapper) no[4]).close();
                        no[4] = null;
                    }
                }
                no = null;
            }
            batch.pendingIntegrations = null;
        }
        if (IntegrationWorker.rejectionMap != null) {
            IntegrationWorker.rejectionMap.close();
            IntegrationWorker.rejectionMap = null;
        }
        if (IntegrationWorker.weightMap != null) {
            IntegrationWorker.weightMap.close();
            IntegrationWorker.weightMap = null;
        }
        if (IntegrationWorker.normalizationMap != null) {
            IntegrationWorker.normalizationMap.close();
            IntegrationWorker.normalizationMap = null;
        }
        if (IntegrationWorker.bandIndices != null) {
            IntegrationWorker.bandIndices = null;
        }
        AlignAndResampleTask.alignedFrames = null;
        modeName = null;
        if (statusArray != null) {
            // Results come in groups of six: four output files followed by two metadata arrays.
            final int dataLength = statusArray.length / 6;
            if (dataLength > 0 && statusArray.length >= 6) {
                // The first file of the last group becomes the remembered output, e.g. with 12
                // entries it is index 6; a null there leaves integrationPending unchanged.
                IntegrationController2.lastOutputFile = (File) statusArray[statusArray.length - 6];
                if (IntegrationController2.lastOutputFile != null) {
                    IntegrationController2.integrationPending = true;
                }
            }
            int num = 0;
            for (int u = 0; u < statusArray.length; u += 6) {
                String[] strMeta = null;
                if (statusArray[u + 4] != null) {
                    strMeta = (String[]) statusArray[u + 4];
                }
                String[] auxMeta = null;
                if (statusArray[u + 5] != null) {
                    auxMeta = (String[]) statusArray[u + 5];
                }
                File[] FA = null;
                if (statusArray[u] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u];
                    // Each of the four file slots in a group is queued as its own update with a
                    // different frame type (10, 13, 14, 15), sharing the group's two metadata
                    // arrays.
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[10], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    // All updates go to the same single-task pool, so they run in the order
                    // submitted here.
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                if (statusArray[u + 1] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u + 1];
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[13], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                if (statusArray[u + 2] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u + 2];
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[14], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                if (statusArray[u + 3] != null) {
                    FA = new File[1];
                    FA[0] = (File) statusArray[u + 3];
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, FA, AstroPixelProcessor.frameTypes[15], false, false, false, false, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                    FA = null;
                }
                num++;
                // Only after the last group is a refresh queued with no files, carrying that
                // group's metadata and the useLightFrames flag.
                if (num == dataLength) {
                    FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, null, AstroPixelProcessor.frameTypes[10], batch.useLightFrames, false, false, true, strMeta, auxMeta);
                    nj1.addPropertyChangeListener(nj1);
                    IntegrationController.singleTaskPool.submit(nj1);
                }
            }
            statusArray = null;
        } else {
            // When get() failed, was interrupted or was cancelled, statusArray stays null and this
            // refresh still runs, so the follow-up step is queued whatever the outcome.
            FrameDetailsUpdater nj1 = new FrameDetailsUpdater(false, null, null, batch.useLightFrames, false, false, true, null, null);
            nj1.addPropertyChangeListener(nj1);
            IntegrationController.singleTaskPool.submit(nj1);
        }
        IntegrationController2.integrationName = "";
        System.gc();
        if (IntegrationController2.progressMonitor != null) {
            IntegrationController2.progressMonitor.finish();
            IntegrationController2.progressMonitor = null;
        }
        // Called last, after every update is queued and the progress monitor is finished.
        IntegrationController.startProcessing(new String("6) INTEGRATE: finished"));
    }

    @Override
    protected Object doInBackground() { return performIntegration(); }
}
