package unnamed;
import com.dalrivio.astropixelprocessor.StatusLog;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;

public class IntegrationWorker extends SwingWorker implements PropertyChangeListener {

    /**
     * 2^8 - 1 = 255, the largest value an unsigned 8-bit sample can hold.
     */
    private static final short MAX_SAMPLE = (short) (Math.pow(2, 8) - 1);
    float[][] samples;
    private Object[] inputs;
    private IntegrationBlockTask[] frameTasks;
    private IntegrationSubWorker[] filters;
    float[][] fitData;
    short[][] integratedWeights;
    float[][] errors;
    short[][] frameWeights;
    public static MemoryFileMapper integrationMap;
    public static MemoryFileMapper secondaryWorkspace;
    public static int imageWidth = 0;
    public static int height = 0;
    public static int bandCount = 0;
    int diffractionProtection;
    static String logPrefix;
    short[] frameWeightFactors;
    private boolean keepBuffers;

    /**
     * Each row is {value, weight}. Fewer than 4 rows gives 0 rather than an unstable estimate.
     */
    private static float weightedStdDev(float[][] px, float mean) {
        if (px.length < 4) {
            return 0;
        } else {
            float sum = 0;
            int n = 0;
            for (int i = 0; i < px.length; i++) {
                // Zero-weight rows add nothing to the weight total and also add nothing to the
                // squared sum below, since their term is multiplied by 0.
                if (px[i][1] != 0) {
                    sum = sum + px[i][1];
                    n++;
                }
            }
            if (n > 0) {
                float sse = 0;
                for (int i = 0; i < px.length; i++) {
                    float diff = px[i][0] - mean;
                    sse = sse + (px[i][1] * diff * diff);
                }
                // Divides by the summed weight, not by the row count. For example, weights 1,1,2
                // total 4.
                return (float) Math.sqrt(sse / sum);
            } else {
                return 0;
            }
        }
    }

    /**
     * NaN entries are left out of both the squared sum and the divisor n. A mix with every entry
     * NaN returns 0 instead of dividing by zero.
     */
    private static float rmsDeviation(float[] px, float mean) {
        if (px.length < 4) {
            return 0;
        } else {
            int n = px.length;
            float sse = 0;
            for (int i = 0; i < px.length; i++) {
                float diff = px[i] - mean;
                if (!Float.isNaN(diff)) {
                    sse = sse + (diff * diff);
                } else {
                    n--;
                }
            }
            if (n > 0) {
                return (float) Math.sqrt(sse / n);
            } else {
                return 0;
            }
        }
    }

    // Returns the center of the bounding box of non-zero pixels and the mean non-zero pixel count per band
    private static double[] findCentroid(Object[] inputs) {
        long count = 0;
        double minx = Integer.MAX_VALUE;
        double maxx = 0;
        double miny = Integer.MAX_VALUE;
        double maxy = 0;

        // The count covers every band, so line 110 divides by bandCount to get a per-band mean.
        // With no positive pixel, minx and miny stay at Integer.MAX_VALUE.
        for (int b = 0; b < bandCount; b++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    double value = ((BufferedImage) inputs[1]).getRaster().getSampleDouble(x, y, b);
                    if (value > 0) {
                        count = count + 1;
                        if (x < minx) {
                            minx = x;
                        }
                        if (x > maxx) {
                            maxx = x;
                        }
                        if (y < miny) {
                            miny = y;
                        }
                        if (y > maxy) {
                            maxy = y;
                        }
                    }
                }
            }
        }
        // Midpoint of the extent. For example, x from 10 to 20 gives 15.
        double centerx = minx + ((maxx - minx) / 2);
        double centery = miny + ((maxy - miny) / 2);
        return new double[]{centerx, centery, (double) count / (double) bandCount};
    }

    @Override
    public void done() {
        try {
            get();
            StatusLog.log(logPrefix + " integration task has completed");
        } catch (InterruptedException e) {
            StatusLog.log(logPrefix + " integration task was interrupted");
        } catch (ExecutionException e) {
            StatusLog.log(logPrefix + " integration task encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
        } catch (CancellationException e) {
            StatusLog.log(logPrefix + " integration task was cancelled");
        }
        // The mappers are static and shared, so they are closed only when this worker does not
        // keep them. Nulling them lets a later run create new ones.
        if (!keepBuffers) {
            if (integrationMap != null) {
                integrationMap.close();
                integrationMap = null;
            }
            if (secondaryWorkspace != null) {
                secondaryWorkspace.close();
                secondaryWorkspace = null;
            }
        }
        cancelWorkers();
        cancelTasks();
        frameWeightFactors = null;
        fitData = null;
        errors = null;
        frameWeights = null;
        integratedWeights = null;
        filters = null;
        frameTasks = null;
        StatusLog.log(logPrefix + " integration task finished");
        System.gc();
    }

    // Retries the match, stepping back to the preceding catalog entry after each failure
    private static int matchWithFallback(int isSubPlate, String orig, double[][] sipArgs) {
        int r = -1;
        while (r == -1) {
            // Stepping back is done by matching orig against the catalog by equality.
            r = Matcher.match(imageWidth, height, isSubPlate, orig, sipArgs);
            if (r == -1) {
                for (int i = 0; i < Catalog.entries.length; i++) {
                    if (orig.equals(Catalog.entries[i]) && i > 0) {
                        orig = Catalog.entries[i - 1];
                        break;
                    }
                }
            }
            // Checked after the match attempt, so entry 0 is still tried once before the loop
            // gives up and returns -1.
            if (orig.equals(Catalog.entries[0])) {
                break;
            }
        }
        return r;
    }

    @Override
    protected Object doInBackground() {
        return runIntegration();
    }

}
