/*
 * Inverts image brightness in place on a SwingWorker background thread. The image is params[1],
 * and invert writes straight into its raster's data buffer, so anyone holding that image sees the
 * change; the same params array is returned. doInBackground runs invert, and done reports the
 * outcome to the console and then drops params.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class LuminanceInverter extends SwingWorker
{
    Object[] params;

    public LuminanceInverter(Object[] p)
    {
        params = p;
    }

    protected Object[] invert()
    {
        // params[1] holds the image to invert
        ConsolePanel.writeLine("IMAGE Luminance inverter: starting...");

        // The buffer's data type selects the branch; an unsupported type is only logged, and the
        // image is left as it was.
        int pixelType = ((BufferedImage)params[1]).getRaster().getDataBuffer().getDataType();
        if (pixelType == DataBuffer.TYPE_BYTE)
        {
            // 8-bit samples go through a lookup table of 255 minus the value, so 10 becomes 245;
            // the 0xFF mask reads each signed byte as 0 to 255.
            int MAX8 = 0xFF;
            int[] inverter = new int[MAX8 + 1];
            for (int i = 0; i <= MAX8; i++) inverter[i] = MAX8 - i;

            byte[] bVals = ((DataBufferByte)((BufferedImage)params[1]).getRaster().getDataBuffer()).getData();
            int num = bVals.length;
            for (int b = 0; b < num; b++)
            {
                bVals[b] = (byte)inverter[bVals[b] & MAX8];
            }
            bVals = null;
        }
        else if (pixelType == DataBuffer.TYPE_USHORT | pixelType == DataBuffer.TYPE_SHORT)
        {
            // 16-bit samples invert against 65535; the 0xFFFF mask reads signed and unsigned
            // shorts alike as 0 to 65535, so 1000 becomes 64535.
            int MAX16 = (int)Math.pow(2,16) - 1;
            int[] inverter = new int[MAX16 + 1];
            for (int i = 0; i <= MAX16; i++) inverter[i] = MAX16 - i;

            short[] sVals = null;
            if (pixelType == DataBuffer.TYPE_SHORT)
            {
                sVals = ((DataBufferShort)((BufferedImage)params[1]).getRaster().getDataBuffer()).getData();
            }
            else
            {
                sVals = ((DataBufferUShort)((BufferedImage)params[1]).getRaster().getDataBuffer()).getData();
            }
            int num = sVals.length;
            for (int s = 0; s < num; s++)
            {
                sVals[s] = (short)inverter[sVals[s] & MAX16];
            }
            sVals = null;
        }
        else if (pixelType == DataBuffer.TYPE_INT)
        {
            // Int, float and double data invert against the maximum that
            // StatisticsUtils.maxPixelValue reports for params, not against a fixed maximum for
            // the type.
            long maxPixelValue = (long)StatisticsUtils.maxPixelValue(params);

            int[] iVals = ((DataBufferInt)((BufferedImage)params[1]).getRaster().getDataBuffer()).getData();
            int num = iVals.length;
            for (int i = 0; i < num; i++)
            {
                // The long mask reads each int as unsigned before the subtraction, so with a
                // maximum of 1000 a value of 250 becomes 750.
                iVals[i] = (int)(maxPixelValue - ((long)iVals[i] & 0xffffffffL));
            }
            iVals = null;
        }
        else if (pixelType == DataBuffer.TYPE_FLOAT)
        {
            float maxPixelValue = (float)StatisticsUtils.maxPixelValue(params);

            float[] fVals = ((DataBufferFloat)((BufferedImage)params[1]).getRaster().getDataBuffer()).getData();
            int num = fVals.length;
            for (int i = 0; i < num; i++)
            {
                fVals[i] = maxPixelValue - fVals[i];
            }
            fVals = null;
        }
        else if (pixelType == DataBuffer.TYPE_DOUBLE)
        {
            double maxPixelValue = StatisticsUtils.maxPixelValue(params);

            double[] dVals = ((DataBufferDouble)((BufferedImage)params[1]).getRaster().getDataBuffer()).getData();
            int num = dVals.length;
            for (int i = 0; i < num; i++)
            {
                dVals[i] = maxPixelValue - dVals[i];
            }
            dVals = null;
        }
        else
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: unsupported dataType");
        }
        return params;
    }

    @Override
    public void done()
    {
        try
        {
            // get rethrows whatever invert threw, so each kind of failure gets its own console
            // line; the returned value is not used.
            Object loadResult = get();
            ConsolePanel.writeLine("IMAGE Luminance inverter: inverted succesfully");
        }
        catch (InterruptedException ignore)
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: was interrupted");
        }
        catch (ExecutionException e)
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: encountered an execution exception");
        }
        catch (CancellationException e)
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: was cancelled");
        }
        // Reached after every outcome, since each exception get can throw is caught above.
        params = null;
    }

    @Override
    protected Object doInBackground()
    {
        return invert();
    }
}
