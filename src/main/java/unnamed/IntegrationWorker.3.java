package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.SwingWorker;

public class IntegrationWorker extends SwingWorker
    implements PropertyChangeListener
{
    /**
     * Evaluates to 255, the largest unsigned 8-bit sample.
     */
    private static final short MAX_SAMPLE =
            (short)((int)(Math.pow(2.0D, 8D) - 1.0D));
    private ImageLoadTask[] frameLoaders;
    float[][][] channelData;
    float[][][] pixelStacksB;
    float[][][] outputData;
    float[][] pixelValues;
    float[][] buffer;
    private Object[] inputs;
    private IntegrationBlockTask[] frameTasks;
    private IntegrationWorker2[] filters;
    short[][] frameWeights;
    public static int sampleCount = 0;
    int frameCount;
    int diffractionProtection;
    static String logPrefix;
    public long bufferBytes;
    private int[] indexMap;

    public int getFrameCount()
    {
        return frameCount;
    }

    public int[] getPixelCounts()
    {
        return indexMap;
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        // Compares by reference, so this relies on the property name being the same interned
        // "progress" literal that SwingWorker fires.
        if("progress" == event.getPropertyName())
        {
            int i = ((Integer)event.getNewValue()).intValue();
            AstroPixelProcessor.progressBar.setValue(i);
        }
    }

    public double getFrameSize()
    {
        ConsolePanel.writeLine(logPrefix + " got size of 1 frame: " + (int)Math.round((double)bufferBytes / 1048576D) + " MegaBytes");
        AppConsole.instance.handleCommand("writeLineToConsoleString", 0, 0, logPrefix + " got size of 1 frame: " + (int)Math.round((double)bufferBytes / 1048576D) + " MegaBytes", null, 0, 0);
        // Returns the size in gibibytes, while the log line rounds it to whole mebibytes;
        // 1,572,864 bytes logs as 2 and returns about 0.0015.
        return (double)bufferBytes / 1073741824D;
    }

    public double getMegaPixels()
    {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round((double)sampleCount / 1048576D) + " Mega Pixels");
        AppConsole.instance.handleCommand("writeLineToConsoleString", 0, 0, logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + (int)Math.round((double)sampleCount / 1048576D) + " Mega Pixels", null, 0, 0);
        // Divides by 2^30 although the log reports units of 2^20.
        return (double)sampleCount / 1073741824D;
    }

    public static int getTotalPixels()
    {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + sampleCount + " pixels ");
        AppConsole.instance.handleCommand("writeLineToConsoleString", 0, 0, logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: " + sampleCount + " pixels ", null, 0, 0);
        return sampleCount;
    }

    private static byte clampToByte(double d1)
    {
        // Values above 255 are capped, so 300.0 returns (byte)255, which reads back as -1 when
        // signed. Values at or below 255 are truncated toward zero by the cast.
        if(d1 > (double)MAX_SAMPLE)
            d1 = MAX_SAMPLE;
        return (byte)d1;
    }

    // Scales a 16-bit style value down to the 8-bit range before clamping
    private static byte scaleToByte(double d1)
    {
        // Multiplying by 6.5535 then dividing by 256 maps 0..10000 onto roughly 0..256, e.g. 10000
        // gives 255.99, which truncates to 255. Negative inputs are not raised to zero, so the
        // byte cast keeps only the low eight bits.
        d1 = (d1 * 6.5535D) / 256D;
        if(d1 > (double)MAX_SAMPLE)
            d1 = MAX_SAMPLE;
        return (byte)d1;
    }

    private void cancelWorkers()
    {
        if(frameLoaders != null)
        {
            for(int i = 0; i < frameLoaders.length; i++)
                if(frameLoaders[i] != null)
                {
                    if(!frameLoaders[i].isDone())
                        frameLoaders[i].cancel(true);
                    // Slots are cleared even when the task already finished, so a second call
                    // skips them.
                    frameLoaders[i] = null;
                }

        }
    }

    private void cancelTasks()
    {
        if(filters != null)
        {
            // Filters are cancelled before the block tasks. Each slot is nulled afterwards, so
            // repeated calls do no work.
            for(int i = 0; i < filters.length; i++)
                if(filters[i] != null)
                {
                    if(!filters[i].isDone())
                        filters[i].cancel(true);
                    filters[i] = null;
                }

        }
        if(frameTasks != null)
        {
            for(int j = 0; j < frameTasks.length; j++)
                if(frameTasks[j] != null)
                {
                    if(!frameTasks[j].isDone())
                        frameTasks[j].cancel(true);
                    frameTasks[j] = null;
                }

        }
    }
}
