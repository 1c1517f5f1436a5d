package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/**
 * Zoom by mouse clicks, pan by drag and scroll bar, and resize of the OpenGL viewer (Mesa's software
 * GL under Xvfb) and of the CPU viewer, on a light frame viewed with a double click on its row.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerNavigationTest {

	/**
	 * This is the frame's size in pixels; the layout checks below scale it by the fit and the
	 * zoom.
	 */
	static final int W = 64, H = 48;

	/**
	 * The load mode at the start, restored after all tests.
	 */
	static int modeBefore;

	@BeforeAll
	static void openAndViewALight() throws Exception {
		File dir = AppFixture.start();
		modeBefore = AstroPixelProcessor.loadModeComboBox.getSelectedIndex();
		AppFixture.clearMemory();
		File frame = TestFrames.writeFits16(new File(dir, "navigation-light.fits"),
				TestFrames.withStars(W, H, 1000, 20, 15, 20000, 1.5, 45, 30, 6000, 2.0), "EXPTIME", 60);
		ViewerTest.openAndView(frame);
	}

	@AfterAll
	static void backToTheOpenGlViewer() throws Exception {
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedIndex(modeBefore));
		// Later tests switch to the CPU viewer, and a failure can leave it active; the OpenGL
		// viewer is restored for the tests that follow.
		if (!ViewerTest.glActive()) {
			SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.viewerModeButton.doClick());
			ViewerTest.waitFor("the OpenGL viewer", ViewerTest::glActive);
		}
	}

	static void mouse(Component viewer, int id, int button, int x, int y) throws Exception {
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		SwingUtilities.invokeAndWait(() -> viewer.dispatchEvent(new MouseEvent(viewer, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_CLICKED || id == MouseEvent.MOUSE_RELEASED ? 0 : mask, x, y,
				id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, button)));
	}

	/**
	 * A click with the given button in the middle of the viewer; waits until the zoom it starts is
	 * done. The CPU viewer ignores clicks while it renders the image again after a zoom: the click is
	 * then repeated.
	 */
	static void clickZoom(Component viewer, int button) throws Exception {
		double before = IntegrationController.zoomFactor;
		mouse(viewer, MouseEvent.MOUSE_CLICKED, button, viewer.getWidth() / 2, viewer.getHeight() / 2);
		ViewerTest.waitFor("the click zoom", () -> {
			boolean cpuIdle = viewer instanceof ImagePanel && !((ImagePanel) viewer).mouseBusy;
			// An idle CPU viewer with an unchanged zoom and no zoom running means the click was
			// ignored, so it is sent again.
			if (cpuIdle && IntegrationController.zoomFactor == before && IntegrationController.zoomIdle) {
				SwingUtilities.invokeLater(() -> viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, viewer.getWidth() / 2, viewer.getHeight() / 2, 1, false, button)));
			}
			// imagePanel is null while the OpenGL viewer is in use.
			return IntegrationController.zoomFactor != before && IntegrationController.zoomIdle
					&& (IntegrationController.imagePanel == null || !IntegrationController.imagePanel.mouseBusy);
		});
		AppFixture.flushEvents();
	}

	/** The OpenGL viewer's layout (the size the image is drawn at) follows its zoom. */
	static void assertGlLayoutFollowsTheZoom() {
		// For example, a base scale of 10 at zoom 2 draws the 64-pixel width at 1280.
		assertEquals(ImageCanvas.baseScale * IntegrationController.zoomFactor * W, ImageCanvas.scaledWidth, 1e-6);
		assertEquals(ImageCanvas.baseScale * IntegrationController.zoomFactor * H, ImageCanvas.scaledHeight, 1e-6);
	}

	@Test
	@Order(1)
	void clicksZoomTheOpenGlViewerInAndOut() throws Exception {
		// This test runs first and expects the OpenGL viewer and the fit zoom of 1.
		assertTrue(ViewerTest.glActive(), "the OpenGL viewer is in use");
		assertEquals(1.0, IntegrationController.zoomFactor);
		Component canvas = IntegrationController.imageCanvas;
		clickZoom(canvas, MouseEvent.BUTTON1);
		assertTrue(IntegrationController.zoomFactor > 1.0);
		assertGlLayoutFollowsTheZoom();
		clickZoom(canvas, MouseEvent.BUTTON3);
		assertEquals(1.0, IntegrationController.zoomFactor, 1e-9);
		assertGlLayoutFollowsTheZoom();
	}

	@Test
	@Order(2)
	void dragPansTheZoomedOpenGlViewer() throws Exception {
		ImageCanvas canvas = IntegrationController.imageCanvas;
		// Two zooms make the image larger than the canvas on at least one axis, so there is room
		// to pan.
		clickZoom(canvas, MouseEvent.BUTTON1);
		clickZoom(canvas, MouseEvent.BUTTON1);
		// the drag moves the image along the axis on which it is larger than the canvas
		boolean wide = ImageCanvas.gridWidth > 0;
		java.awt.Scrollbar bar = wide ? AstroPixelProcessor.glHorizontalBar : AstroPixelProcessor.glVerticalBar;
		int barBefore = bar.getValue();
		double panBefore = wide ? canvas.panStartX : canvas.panStartY;
		int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
		// The right button drags to pan.
		mouse(canvas, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, x, y);
		mouse(canvas, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON3, x + 40, y + 40);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, x + 40, y + 40);
		AppFixture.flushEvents();
		// the image follows the pointer: the scroll bar goes back by the drag, and the view pans with it
		assertTrue(barBefore >= 40, "scrolled to " + barBefore);
		assertEquals(barBefore - 40, bar.getValue());
		assertNotEquals(panBefore, wide ? canvas.panStartX : canvas.panStartY);
		// The next test starts from the fit zoom.
		ViewerTest.fitBack(1.0);
	}

	@Test
	@Order(3)
	void resizeRefitsTheOpenGlViewer() throws Exception {
		java.awt.Window frame = SwingUtilities.getWindowAncestor(IntegrationController.imageCanvas);
		java.awt.Dimension size = frame.getSize();
		double scaleBefore = ImageCanvas.baseScale;
		SwingUtilities.invokeAndWait(() -> frame.setSize(size.width / 2, size.height / 2));
		Component canvas = IntegrationController.imageCanvas;
		// the fit scale follows the smaller canvas
		ViewerTest.waitFor("the refit", () -> ImageCanvas.baseScale < scaleBefore && !IntegrationController.restoreInProgress
				&& Math.abs(Math.min((double) canvas.getWidth() / W, (double) canvas.getHeight() / H) - ImageCanvas.baseScale) < 1e-9);
		AppFixture.flushEvents();
		assertEquals(1.0, IntegrationController.zoomFactor, 1e-9);
		SwingUtilities.invokeAndWait(() -> frame.setSize(size));
		// The 0.99 margin allows for the window coming back at a slightly different canvas size.
		ViewerTest.waitFor("the refit", () -> ImageCanvas.baseScale > scaleBefore * 0.99 && !IntegrationController.restoreInProgress);
	}

	@Test
	@Order(4)
	void clicksZoomTheCpuViewer() throws Exception {
		// The old image is kept to tell when the CPU viewer has rendered a new one.
		java.awt.image.BufferedImage before = ImagePanel.sourceImage;
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.viewerModeButton.doClick());
		ViewerTest.waitFor("the CPU viewer", () -> !AstroPixelProcessor.openGlViewerActive && ImagePanel.sourceImage != null && ImagePanel.sourceImage != before);
		ViewerTest.nextShown(before);
		int fitWidth = ImagePanel.scaledWidth;
		clickZoom(IntegrationController.imagePanel, MouseEvent.BUTTON1);
		double zoom = IntegrationController.zoomFactor;
		assertTrue(zoom > 1.0);
		// The margin of 1 allows for the rounding of the scaled width to whole pixels.
		assertEquals((int) (zoom * fitWidth), ImagePanel.scaledWidth, 1);
		// the zoom goes towards the pointer: a click in the middle scrolls the view off the left edge
		assertTrue(AstroPixelProcessor.cpuHorizontalBar.getValue() > 0, "scrolled to " + AstroPixelProcessor.cpuHorizontalBar.getValue());
		clickZoom(IntegrationController.imagePanel, MouseEvent.BUTTON3);
		assertEquals(1.0, IntegrationController.zoomFactor, 1e-9);
	}

	@Test
	@Order(5)
	void dragScrollsTheZoomedCpuViewer() throws Exception {
		ImagePanel panel = IntegrationController.imagePanel;
		clickZoom(panel, MouseEvent.BUTTON1);
		clickZoom(panel, MouseEvent.BUTTON1);
		javax.swing.JScrollBar bar = AstroPixelProcessor.cpuHorizontalBar, vertical = AstroPixelProcessor.cpuVerticalBar;
		SwingUtilities.invokeAndWait(() -> {
			// Centring both bars leaves room to scroll back by 40 in the drag.
			bar.setValue((bar.getMaximum() - bar.getVisibleAmount()) / 2);
			vertical.setValue((vertical.getMaximum() - vertical.getVisibleAmount()) / 2);
		});
		int before = bar.getValue();
		assertTrue(before >= 40, "scrolled to " + before);
		// the pointer moves right by 40: the image follows it, the view scrolls back by 40
		int x = before + 100, y = vertical.getValue() + 100;
		mouse(panel, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, x, y);
		mouse(panel, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON3, x + 40, y);
		mouse(panel, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, x + 40, y);
		AppFixture.flushEvents();
		assertEquals(before - 40, bar.getValue());
		assertEquals(bar.getValue(), AstroPixelProcessor.cpuScrollPane.getViewport().getViewPosition().x);
		// the scroll listener keeps the position as a fraction of the range, for the next render
		assertEquals((double) bar.getValue() / (bar.getMaximum() - bar.getVisibleAmount()), IntegrationController.scrollFractionX, 1e-9);
		ViewerTest.fitBack(1.0);
	}

	/** Over the CPU viewer its header tells the size and bit depth of the frame shown, the zoom and the pixel under the pointer. */
	@Test
	@Order(6)
	void hoverLabelOfTheCpuViewerTellsTheFramesSizeAndBitDepth() throws Exception {
		AppFixture.clearMemory();
		ViewerTest.openAndView(TestFrames.writeFits16(new File(AppFixture.start(), "hover-light.fits"), TestFrames.withStars(32, 24, 1000, 10, 8, 20000, 1.5)));
		ImagePanel panel = IntegrationController.imagePanel;
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 10, 10, 0, false)));
		ViewerTest.waitFor("the hover label of the 32x24 16-bit frame", () -> {
			// Each poll sends the move again until the label describes the new frame.
			SwingUtilities.invokeLater(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 10, 10, 0, false)));
			return AstroPixelProcessor.statusLabel.getText().startsWith("32x24 16bits - ZOOM: ");
		});
	}

	/** A 16-bit grey TIFF of W x H whose orientation tag says: turn 90 degrees clockwise (6). */
	static File tiffTurned(File file) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(W, H, java.awt.image.BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// Values rise with x, from 1000 in column 0 to 32500 in column 63, so the first
				// column is the darkest.
				image.getRaster().setSample(x, y, 0, 1000 + 500 * x);
			}
		}
		javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("tiff").next();
		javax.imageio.metadata.IIOMetadata metadata = writer.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(image), writer.getDefaultWriteParam());
		javax.imageio.plugins.tiff.TIFFDirectory ifd = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(metadata);
		ifd.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(
				javax.imageio.plugins.tiff.BaselineTIFFTagSet.getInstance().getTag(274), 6));
		try (javax.imageio.stream.ImageOutputStream out = javax.imageio.ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(new javax.imageio.IIOImage(image, null, ifd.getAsMetadata()));
		}
		writer.dispose();
		return file;
	}

	/** The CPU viewer's image has the given size. */
	static boolean cpuShows(int width, int height) {
		return ImagePanel.sourceImage != null && ImagePanel.sourceImage.getWidth() == width && ImagePanel.sourceImage.getHeight() == height
				&& !IntegrationController.transformPending && !IntegrationController.alignRequested;
	}

	@Test
	@Order(7)
	void orientationButtonTurnsATaggedFrameInBothViewers() throws Exception {
		AppFixture.clearMemory();
		ViewerTest.openAndView(tiffTurned(new File(AppFixture.start(), "turned.tif")));
		// the CPU viewer shows the frame as stored until the button turns it by its tag, and back
		assertEquals(6, ImagePanel.transformMode);
		ViewerTest.waitFor("the frame as stored", () -> cpuShows(W, H));
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.flipToggleBox.doClick());
		ViewerTest.waitFor("the turned frame", () -> cpuShows(H, W));
		// the darkest column of the stored frame is the top row of the turned one
		assertTrue(ImagePanel.sourceImage.getRaster().getSample(5, 0, 0) < ImagePanel.sourceImage.getRaster().getSample(5, W - 1, 0));
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.flipToggleBox.doClick());
		ViewerTest.waitFor("the frame as stored", () -> cpuShows(W, H));
		// the OpenGL viewer lays the turned frame out with its axes swapped
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.viewerModeButton.doClick());
		ViewerTest.waitFor("the OpenGL viewer", () -> ViewerTest.glActive() && ImageCanvas.image != null);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.flipToggleBox.doClick());
		ViewerTest.waitFor("the turned layout", () -> ImageCanvas.displayOrientation == 6
				&& Math.abs(ImageCanvas.scaledWidth - ImageCanvas.baseScale * IntegrationController.zoomFactor * H) < 1e-6);
		// with the pointer away from the viewer, its header names the frame shown, whatever the layout does
		Component canvas = IntegrationController.imageCanvas;
		// With the pointer gone from the viewer, the header shows the frame's name instead of the
		// pixel under the pointer.
		SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, -1, -1, 0, false)));
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.flipToggleBox.doClick());
		ViewerTest.waitFor("the layout as stored", () -> ImageCanvas.displayOrientation == 1
				&& Math.abs(ImageCanvas.scaledWidth - ImageCanvas.baseScale * IntegrationController.zoomFactor * W) < 1e-6);
		AppFixture.flushEvents();
		assertEquals("turned.tif", AstroPixelProcessor.statusLabel.getText());
		assertTrue(SwingUtilities.isDescendingFrom(AstroPixelProcessor.statusLabel, AstroPixelProcessor.headerPanel));
	}
}
