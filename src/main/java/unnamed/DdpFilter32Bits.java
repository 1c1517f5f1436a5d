package unnamed;

import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Preview filter for 32 bit float frames (normalised to [0,1]): black, white and gamma, then with
 * DDP the stretch (ST), base (BA), highlight protection (HL), contrast (CON) and saturation (SAT,
 * SAT.TH) through the ImageStretcher row tasks, in place on frame[1].
 * <p>
 * Sharpening (SHARP, PROTECT) has a row worker only for 16 bit data (SharpenRowsWorker); on float
 * data the stretch runs without it.
 */
public class DdpFilter32Bits extends SwingWorker<Object[], Void> {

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
     * Arguments as PreviewFilterWorker passes them: protect is the star protection (PROTECT,
     * percent), highlight the highlight protection (HL), sharpen the kernel FWHM (SHARP, pixels),
     * saturationThreshold the SAT.TH percentage and contrast the contrast (CON) in data units.
     */
    public DdpFilter32Bits(Object[] frame, boolean applyDdp, double blackPoint, double whitePoint, double maxValue,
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
        ImageStretcher stretcher = new ImageStretcher(frame, blackPoint, whitePoint, maxValue, gamma, stretch,
                pedestal, highlight, contrast, saturation, saturationThreshold);
        int kind;
        if (!applyDdp) {
            kind = ImageStretcher.STRETCH;
        } else if (saturation > 0.0 && stretcher.channelCount >= 3) {
            kind = ImageStretcher.DDP_SATURATION;
        } else if (contrast != 0.0) {
            kind = ImageStretcher.DDP_CONTRAST;
        } else {
            kind = ImageStretcher.DDP;
        }
        // The row tasks report progress from 2 to 99. If runTasks returns false, the filter
        // returns null instead of the frame.
        if (!ImageStretcher.runTasks(stretcher.createTasks(kind), this, p -> setProgress(p), 2, 99, "DDPFilter32bitsRows")) {
            return null;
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
            ConsolePanel.writeLine("PREVIEW FILTER: 32bits filter encountered an execution exception");
        }
        // The frame reference is released whatever the outcome, so this worker cannot be run on
        // the same frame again.
        frame = null;
    }
}
