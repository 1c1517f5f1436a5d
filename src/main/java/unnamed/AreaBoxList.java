package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;

/**
 * The area select boxes of the correction tools, each {left, right, top, bottom} in image pixels,
 * inclusive. Boxes are drawn on the image viewer with the mouse (the viewer's selection handler)
 * and added from the current viewer selection, or placed as a regular grid over the image.
 */
class AreaBoxList {

	// One row per box as the viewers draw it (IntegrationController.matchList): the box in slots
	// 4 to 7, slot 8 = 0 draws it green; slots 0 to 3 are the viewer's own.
	private final ArrayList<double[]> boxes = new ArrayList<double[]>();
	private final int imageWidth;
	private final int imageHeight;

	AreaBoxList(int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	int size() {
		return boxes.size();
	}

	/**
	 * A copy of the boxes, one {left, right, top, bottom} row per box.
	 */
	int[][] toArray() {
		int[][] result = new int[boxes.size()][];
		// Only slots 4 to 7 hold the box; the viewer's slots are left out.
		for (int i = 0; i < result.length; i++) result[i] = new int[] { (int) boxes.get(i)[4], (int) boxes.get(i)[5], (int) boxes.get(i)[6], (int) boxes.get(i)[7] };
		return result;
	}

	/**
	 * Adds a box clamped to the image; boxes without any area are not added.
	 */
	boolean add(int left, int right, int top, int bottom) {
		left = Math.max(0, Math.min(left, imageWidth - 1));
		right = Math.max(0, Math.min(right, imageWidth - 1));
		top = Math.max(0, Math.min(top, imageHeight - 1));
		bottom = Math.max(0, Math.min(bottom, imageHeight - 1));
		// Equal edges are rejected too, so a box must be at least two pixels each way. A box
		// wholly outside the image collapses onto an edge and is dropped.
		if (right <= left || bottom <= top) return false;
		boxes.add(new double[] { 0, 0, 0, 0, left, right, top, bottom, 0 });
		return true;
	}

	/**
	 * Adds the rectangle last drawn on the viewer, when there is one.
	 */
	boolean addViewerSelection() {
		if (!IntegrationController.selectionValid) return false;
		// The selection's right and bottom are taken as one past the last pixel, hence the - 1.
		boolean added = add(IntegrationController.selLeft, IntegrationController.selRight - 1, IntegrationController.selTop, IntegrationController.selBottom - 1);
		// The selection is used up even when the box is rejected, so the same rectangle can't be
		// added twice.
		IntegrationController.selectionValid = false;
		showBoxes();
		return added;
	}

	/**
	 * Places columns x rows boxes of boxSize pixels, centred in a regular grid over the image; the
	 * row count follows the image's aspect ratio.
	 */
	void placeGrid(int columns, int boxSize) {
		// Rows follow the aspect ratio: 4 columns on 3000 x 2000 give round(2.67) = 3 rows.
		int rows = Math.max(1, (int) Math.round((double) columns * imageHeight / imageWidth));
		int half = boxSize / 2;
		for (int j = 0; j < rows; j++) {
			// Centres sit in the middle of equal bands: height 2000 in 3 rows gives 333, 1000 and
			// 1666. Boxes near the border are clamped, and a boxSize below 2 adds nothing.
			int cy = (int) ((j + 0.5) * imageHeight / rows);
			for (int i = 0; i < columns; i++) {
				int cx = (int) ((i + 0.5) * imageWidth / columns);
				add(cx - half, cx - half + boxSize - 1, cy - half, cy - half + boxSize - 1);
			}
		}
		showBoxes();
	}

	void removeLast() {
		if (!boxes.isEmpty()) boxes.remove(boxes.size() - 1);
		showBoxes();
	}

	void clear() {
		boxes.clear();
		showBoxes();
	}

	/**
	 * Draws the boxes again on the viewer, when they are the ones it shows.
	 */
	private void showBoxes() {
		// An identity check: a list the viewer does not show needs no repaint.
		if (IntegrationController.matchList != boxes) return;
		if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) IntegrationController.imageCanvas.display();
		else IntegrationController.imagePanel.repaint();
	}

	/**
	 * Puts the viewer's selection handler on top of the viewer's own mouse listeners, so rectangles
	 * can be drawn on the image, as the batch crop tool does, and shows these boxes on the image.
	 */
	void attachViewerSelection() {
		IntegrationController.selectionValid = false;
		IntegrationController.matchList = boxes;
		IntegrationController.matchesMode = true;
		if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) {
			// Without a canvas, the list and mode are set anyway but no handler is attached.
			if (IntegrationController.imageCanvas == null) return;
			// The handler is removed before it is added, since AWT would otherwise register it
			// twice and deliver every event twice.
			IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageMouseHandler);
			IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageMouseHandler);
			ImageMouseHandler.enable();
			IntegrationController.imageCanvas.addMouseListener(IntegrationController.imageMouseHandler);
			IntegrationController.imageCanvas.addMouseMotionListener(IntegrationController.imageMouseHandler);
			IntegrationController.imageCanvas.display();
		} else {
			if (IntegrationController.imagePanel == null) return;
			IntegrationController.imagePanel.removeMouseListener(IntegrationController.imageMouseHandler);
			IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imageMouseHandler);
			ImageMouseHandler.enable();
			IntegrationController.imagePanel.addMouseListener(IntegrationController.imageMouseHandler);
			IntegrationController.imagePanel.addMouseMotionListener(IntegrationController.imageMouseHandler);
			IntegrationController.imagePanel.repaint();
		}
	}

	/**
	 * Takes the selection handler off the viewer again.
	 */
	static void detachViewerSelection() {
		ImageMouseHandler.disable();
		IntegrationController.selectionValid = false;
		IntegrationController.matchesMode = false;
		IntegrationController.matchList = null;
		if (IntegrationController.imageCanvas != null) {
			IntegrationController.imageCanvas.removeMouseListener(IntegrationController.imageMouseHandler);
			IntegrationController.imageCanvas.removeMouseMotionListener(IntegrationController.imageMouseHandler);
			// The canvas is only redrawn while the OpenGL viewer is the active one.
			if (AstroPixelProcessor.openGlViewerActive && AstroPixelProcessor.openGlAvailable) IntegrationController.imageCanvas.display();
		}
		if (IntegrationController.imagePanel != null) {
			IntegrationController.imagePanel.removeMouseListener(IntegrationController.imageMouseHandler);
			IntegrationController.imagePanel.removeMouseMotionListener(IntegrationController.imageMouseHandler);
			IntegrationController.imagePanel.repaint();
		}
	}

	/**
	 * Text for the box count label.
	 */
	String describe() {
		return boxes.size() + " area select box" + (boxes.size() == 1 ? "" : "es");
	}
}
