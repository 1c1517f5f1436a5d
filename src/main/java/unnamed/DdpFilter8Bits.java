package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Preview filter for 8 bit frames: black, white and gamma, then with DDP the stretch (ST), base
 * (BA), highlight protection (HL) and saturation (SAT, SAT.TH) through the ImageStretcher row
 * tasks, in place on frame[1]. Their midtone contrast step works on a 0..1 scale, so the contrast
 * (CON) is applied afterwards through a 256 entry table on the bytes.
 * <p>
 * Sharpening (SHARP, PROTECT) has a row worker only for 16 bit data (SharpenRowsWorker); on 8 bit
 * data the stretch runs without it.
 */
public class DdpFilter8Bits extends SwingWorker<Object[], Void> {

    private Object[] frame;
    private final boolean applyDdp;
    private final double blackPoint;
    private final double whitePoint;
    private final double maxValue;
    private final double gamma;
    private final double stretch;
    private final double pedestal;
    private final double saturation;
    private final double highlight;
    private final double saturationThreshold;
    private final double contrast;

    /**
     * Arguments as for DdpFilter32Bits.
     */
    public DdpFilter8Bits(Object[] frame, boolean applyDdp, double blackPoint, double whitePoint, double maxValue,
            double gamma, double stretch, double pedestal, double protect, double saturation, boolean overlay,
            double highlight, double sharpen, double saturationThreshold, double contrast) {
        this.frame = frame;
        this.applyDdp = applyDdp;
        this.blackPoint = blackPoint;
        this.whitePoint = whitePoint;
        this.maxValue = maxValue;
        this.gamma = gamma;
        this.stretch = stretch;
        this.pedestal = pedestal;
        this.saturation = saturation;
        this.highlight = highlight;
        this.saturationThreshold = saturationThreshold;
        this.contrast = contrast;
    }

    protected Object[] filter() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        // the contrast is left out of the row tasks (0) and applied by table below
        ImageStretcher stretcher = new ImageStretcher(frame, blackPoint, whitePoint, maxValue, gamma, stretch,
                pedestal, highlight, 0.0, saturation, saturationThreshold);
        int kind;
        if (!applyDdp) {
            kind = ImageStretcher.STRETCH;
        } else if (saturation > 0.0 && stretcher.channelCount >= 3) {
            kind = ImageStretcher.DDP_SATURATION;
        } else {
            kind = ImageStretcher.DDP;
        }
        // The row tasks report progress only up to 90, leaving the rest of the range to the
        // contrast table.
        if (!ImageStretcher.runTasks(stretcher.createTasks(kind), this, p -> setProgress(p), 2, 90, "DDPFilter8bitsRows")) {
            return null;
        }
        // The contrast is applied only with DDP, matching the 32 bit filter, where only the DDP
        // kinds carry it.
        if (applyDdp && contrast != 0.0) {
            double[] table = ImageData.contrastTable(256, maxValue, contrast);
            DataBuffer buffer = ((BufferedImage) frame[1]).getRaster().getDataBuffer();
            for (int bank = 0; bank < buffer.getNumBanks(); bank++) {
                // frame[1] must be backed by a byte buffer here; any other buffer type fails this
                // cast.
                byte[] bytes = ((DataBufferByte) buffer).getData(bank);
                for (int i = 0; i < bytes.length; i++) {
                    // The & 0xff reads the byte as 0..255, so byte -1 indexes entry 255. Table
                    // values are truncated, so 200.7 is written as 200; they must stay within
                    // 0..255 or they wrap.
                    bytes[i] = (byte) (int) table[bytes[i] & 0xff];
                }
                // Cancellation is checked once per bank, not per byte.
                if (isCancelled()) {
                    return null;
                }
            }
        }
        setProgress(100);
        return frame;
    }

    @Override
    protected Object[] doInBackground() {
        return filter();
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | CancellationException e) {
        } catch (ExecutionException e) {
            // Only an execution failure is logged; cancellation and interruption pass silently.
            ConsolePanel.writeLine("PREVIEW FILTER: 8bits filter encountered an execution exception");
        }
        // The frame reference is released whatever the outcome.
        frame = null;
    }
}
