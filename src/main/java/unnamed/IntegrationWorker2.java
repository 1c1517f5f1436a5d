/*
 * Copies one row segment from every frame of the shared integration map into the per-frame buffers
 * of the IntegrationWorker passed in as settings, with each sample converted to float according to
 * mode. The segment is length pixels that start at column xOffset of row yOffset. When frame
 * weight factors exist, it also fills the matching per-frame weight rows, either with one fixed
 * factor or with values from the secondary workspace. Before any reading it waits until the shared
 * rowPending flag is false and then sets it. After each frame it writes a progress estimate into
 * settings.progress, scaled to the range from 25 to 95.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

class IntegrationWorker2 extends SwingWorker
{

    final IntegrationWorker settings;
    /**
     * The length can be cut short in integrateRows so the segment does not run past the end of the
     * row.
     */
    private int xOffset, yOffset, length;
    private boolean useFixedValue;
    /**
     * Selects the stored sample type: 0 reads bytes, 1 or 2 shorts, 3 ints, 4 floats; any other
     * value reads nothing and leaves pixelBuffer as it was.
     */
    private int mode;

    IntegrationWorker2(IntegrationWorker settings, int xOffset, int yOffset, int length, boolean useFixedValue, int mode)
    {
        super();
        this.settings = settings;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.length = length;
        this.useFixedValue = useFixedValue;
        this.mode = mode;
    }

    final int getLength()
    {
        return this.length;
    }

    final int getXOffset()
    {
        return this.xOffset;
    }

    final int getYOffset()
    {
        return this.yOffset;
    }

    protected Void integrateRows()
    {

        if (isCancelled()) {
            return null;
        }

        // Polls every millisecond until another holder clears rowPending, then takes it.
        while (settings.rowPending) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                /* Ignore and keep looping! */
            }
        }
        settings.rowPending = true;

        for (int p = 1; p <= settings.frameCount; p++) {

            if (isCancelled()) {
                return null;
            }

            // Clamps the segment to the row end, e.g. pixelCount 1000, xOffset 900, length 200
            // gives length 100.
            if (IntegrationWorker.pixelCount - this.xOffset < this.length) {
                this.length = IntegrationWorker.pixelCount - this.xOffset;
            }
            if (this.mode == 0) {
                // The map offset counts across whole rows, yOffset * pixelCount + xOffset, and
                // frame p is stored at index p - 1.
                IntegrationWorker.integrationMap.readBytesAsFloats(this.yOffset * IntegrationWorker.pixelCount + this.xOffset, this.length, p - 1, settings.pixelBuffer);
            } else if (this.mode == 1 | this.mode == 2) {
                IntegrationWorker.integrationMap.readShortsAsFloats(this.yOffset * IntegrationWorker.pixelCount + this.xOffset, this.length, p - 1, settings.pixelBuffer);
            } else if (this.mode == 3) {
                IntegrationWorker.integrationMap.readIntsAsFloats(this.yOffset * IntegrationWorker.pixelCount + this.xOffset, this.length, p - 1, settings.pixelBuffer);
            } else if (this.mode == 4) {
                IntegrationWorker.integrationMap.readFloats(this.yOffset * IntegrationWorker.pixelCount + this.xOffset, this.length, p - 1, settings.pixelBuffer);
            }

            // pixelBuffer is reused for every frame, so each frame's samples are copied out before
            // the next read.
            System.arraycopy(settings.pixelBuffer, 0, settings.framePixels[p - 1], 0, this.length);

            if (isCancelled()) {
                return null;
            }

            if (settings.frameWeightFactors != null) {
                // A fixed value fills the whole weight row with this frame's factor; otherwise
                // per-pixel weights are read as shorts from the secondary workspace at the same
                // offset.
                if (this.useFixedValue) {
                    Arrays.fill(settings.frameWeights[p - 1], settings.frameWeightFactors[p - 1]);
                } else {
                    IntegrationWorker.secondaryWorkspace.readShorts(this.yOffset * IntegrationWorker.pixelCount + this.xOffset, this.length, p - 1, settings.weightRow);
                    System.arraycopy(settings.weightRow, 0, settings.frameWeights[p - 1], 0, this.length);
                }
            }

            // overall progress estimate for this row segment
            settings.progress = (int) ((0.5 * (p / (double) settings.frameCount) * (1 / (double) IntegrationWorker.bandCount) * (this.length / (double) IntegrationWorker.pixelCount) + this.yOffset / (double) IntegrationWorker.bandCount * (this.length / (double) IntegrationWorker.pixelCount) + this.xOffset / (double) IntegrationWorker.pixelCount) * 70.0 + 25.0);

        }

        return null;
    }

    @Override
    protected Object doInBackground()
    {
        // The background result is always null; all output goes into the settings buffers.
        return this.integrateRows();
    }

}
