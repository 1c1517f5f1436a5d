package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Makes a new image the CPU viewer's source (ImagePanel.setImage): sizes, channel count and value
 * readout mode, the orientation to apply, and a forced render of the display copy by the
 * viewer's polling loop. The loop is paused while the fields change.
 * <p>
 * The image is turned to its orientation when the orientation box is checked, as the OpenGL
 * viewer's loadImage does.
 */
class ImageLoadTask extends SwingWorker<Void, Void> {
    final ImagePanel panel;
    final BufferedImage image;
    final int orientation;
    final int dataType;

    ImageLoadTask(ImagePanel panel, BufferedImage image, int orientation, int dataType) {
        this.panel = panel;
        this.image = image;
        this.orientation = orientation;
        this.dataType = dataType;
    }

    protected Void load() {
        // A null image leaves the viewer and the pause flag untouched.
        if (image == null) {
            return null;
        }
        // Pausing keeps the polling loop from rendering while these static fields are only partly
        // set. The pause is lifted only after the reset and the alignment request.
        IntegrationController.updatesPaused = true;

        ImagePanel.sourceImage = image;
        ImagePanel.imageWidth = image.getWidth();
        ImagePanel.imageHeight = image.getHeight();
        ImagePanel.gridX = image.getWidth();
        ImagePanel.gridY = image.getHeight();
        panel.channelCount = image.getRaster().getNumBands();
        // float frames reach this viewer as 16 bit data, so their readout is scaled back to 0..1
        ImagePanel.displayMode = dataType;
        // TYPE_FLOAT and above covers float and double frames. The readout is scaled only when the
        // buffer holds another type, so 65535 reads as 1.0.
        if (dataType >= DataBuffer.TYPE_FLOAT && image.getRaster().getDataBuffer().getDataType() != dataType) {
            panel.scaleFactor = 1.0f / 65535.0f;
        } else {
            panel.scaleFactor = 1.0f;
        }
        // size and bit depth of the frame, the first part of the hover label, as the OpenGL
        // viewer's loadImage sets it
        IntegrationController.statusText = image.getWidth() + "x" + image.getHeight() + " "
                + (dataType == DataBuffer.TYPE_BYTE ? "8bits" : dataType == DataBuffer.TYPE_FLOAT ? "32bits" : "16bits");

        panel.flipMode = 1;
        // An orientation outside 1..8 is treated as 1, meaning no transform.
        ImagePanel.transformMode = (orientation < 1 || orientation > 8) ? 1 : orientation;
        // A transform is only pending for an orientation other than 1, and only when the
        // orientation box is checked.
        IntegrationController.transformPending = ImagePanel.transformMode != 1 && AstroPixelProcessor.flipToggleBox.isSelected();

        // resetView touches Swing components, so it runs on the event thread.
        PreviewFilterWorker.onEventThread(panel::resetView);
        IntegrationController.alignRequested = true;
        IntegrationController.updatesPaused = false;

        SwingUtilities.invokeLater(new ShowStatusMessageTask(panel));
        return null;
    }

    @Override
    protected Void doInBackground() {
        return load();
    }

    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
        }
    }
}
