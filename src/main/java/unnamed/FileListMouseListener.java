package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * CLASS: FileListMouseListener: used to listen for mouse events to load images or
 * show the export popup menu
 *
 * INSTANCE VARIABLES:
 * loader: worker started on a single left click
 * popupMenu: popup shown on a right click
 * clickInterval: held value from system double click interval
 * lastClickedRow: last clicked row in table
 * selectionArmed: flag marking that a second click on the same row counts as a double click
 *
 * STATIC VARIABLES:
 * navigating: is user navigating up and down images
 *
 * ----------------------------------------------------------------------------------------
 *
 * FileListMouseListener: constructor
 *
 * METHODS
 * --PUBLIC
 * scheduleLoadAbove: wrapper for LoadPreviousImageTask
 * scheduleLoadBelow: wrapper for LoadNextImageTask
 * --OVERRIDDEN
 *
 * mouseClicked: not used
 * mousePressed: left click selection and image loading, right click export options
 * mouseReleased: not used
 * mouseEntered: not used
 * mouseExited: not used
 *
 */
public class FileListMouseListener implements MouseListener {

    /**
     * Only one load worker is kept; a new single click cancels the previous one.
     */
    private ImageLoadWorker loader;

    private ExportSettings popupMenu;

    /**
     * Milliseconds; defaults to 750 and is replaced by the desktop double-click interval when one
     * is available.
     */
    int clickInterval;
    private int lastClickedRow;
    /**
     * Compared with lastClickedRow in mousePressed to detect a double click; nothing in this class
     * sets it to true.
     */
    boolean selectionArmed;

    /**
     * Static guard shared by the keyboard navigation tasks so a new move is ignored while one is
     * in progress.
     */
    static boolean navigating = false;

    /**
     * FileListMouseListener()
     *
     */
    public FileListMouseListener() {
        navigating = false;
        /**
         * use the system double click interval, falling back to 750 ms
         *
         */
        clickInterval = 750;
        try {
            // The cast and unboxing throw if the property is missing; the catch then keeps the 750
            // ms default.
            Integer multiClickInterval = (((Integer) Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval")).intValue());

            if(multiClickInterval != null) {
                clickInterval = (int) multiClickInterval;
            }

            multiClickInterval = null;
        } catch (Exception e) {}

        /**
         * action commands defined for up and down on the table of frames
         *
         */
        PreviousImageAction previous = new PreviousImageAction(this);
        NextImageAction next = new NextImageAction(this);

        // Replaces the table's default UP and DOWN bindings, so arrow keys load frames instead of
        // only moving the selection.
        IntegrationController.frameTable.getInputMap().put(KeyStroke.getKeyStroke("UP"), "loadImageAbove");
        IntegrationController.frameTable.getActionMap().put("loadImageAbove", previous);
        IntegrationController.frameTable.getInputMap().put(KeyStroke.getKeyStroke("DOWN"), "loadImageBelow");
        IntegrationController.frameTable.getActionMap().put("loadImageBelow", next);
    }

    /**
     * scheduleLoadAbove: used to allow the previous image to be loaded using
     * the arrow keys
     *
     * @see LoadPreviousImageTask
     *
     */
    public static void scheduleLoadAbove() {
        // Navigation needs at least two frames; a single frame has nowhere to move.
        if (IntegrationController.frameRows != null && IntegrationController.frameRows.length > 1) {
            SwingUtilities.invokeLater(new LoadPreviousImageTask());
        }
    }

    /**
     * scheduleLoadBelow: used to allow the next image to be loaded using
     * the arrow keys
     *
     * @see LoadNextImageTask
     *
     */
    public static void scheduleLoadBelow() {
        if (IntegrationController.frameRows != null && IntegrationController.frameRows.length > 1) {
            SwingUtilities.invokeLater(new LoadNextImageTask());
        }
    }

    /**
     * mouseClicked: not used
     *
     *
     * @param e the mouse event
     * @see MouseEvent MouseListener
     *
     */
    public void mouseClicked(final MouseEvent e) {

    }

    /**
     * MOUSE PRESSED
     * mousePressed:
     *
     * @param e the mouse event
     * @see MouseEvent MouseListener
     *
     */
    public void mousePressed(final MouseEvent e) {

        // Control toggles one row, shift selects a range, a plain click selects a single row;
        // afterwards the multi-selection flag is recomputed and a load or launch follows.
        if (SwingUtilities.isLeftMouseButton(e)) {

            if (e.isControlDown()) {

                /**
                 * get the anchored row, this is the row that was clicked on
                 * as per the JTable model
                 */

                int anchor = IntegrationController.frameTable.getSelectionModel().getLeadSelectionIndex();

                if (anchor < 0 || IntegrationController.rowMarks == null) {
                    /**
                     * nothing selected: clear the anchor
                     */
                    IntegrationController.anchorRow = -1;
                } else {

                    // Column 1 of rowMarks holds the Boolean selection flag for each row.
                    if((Boolean) IntegrationController.rowMarks[anchor][1]) {
                        IntegrationController.rowMarks[anchor][1] = false;
                    } else {
                        IntegrationController.rowMarks[anchor][1] = true;
                    }

                    /**
                     * used to determine if a shift selection would have to check above/below
                     * the selection
                     *
                     */
                    IntegrationController.anchorRow = anchor;

                    // A copy of the selection after the toggle, so a later shift click can start
                    // from this state instead of its own earlier range.
                    IntegrationController.rowMarksBackup = new Object[IntegrationController.rowMarks.length][2];

                    for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
                        IntegrationController.rowMarksBackup[i][0] = IntegrationController.rowMarks[i][0];
                        IntegrationController.rowMarksBackup[i][1] = IntegrationController.rowMarks[i][1];
                    }

                }

                IntegrationController.selectedFrameRow = -1;
                IntegrationController.selectedFile = null;

            } else if (e.isShiftDown()) {

                int anchor = IntegrationController.frameTable.getSelectionModel().getLeadSelectionIndex();

                // A range needs an existing anchor; without one the shift click changes nothing
                // but clears the single selection.
                if (IntegrationController.anchorRow >= 0 && anchor >= 0 && IntegrationController.rowMarks != null) {

                    /**
                     * start from the last saved selection (or none), then mark every row
                     * between the anchor row and the clicked row
                     *
                     */

                    if(IntegrationController.rowMarksBackup == null) {
                        /**
                         * want to set all to false
                         *
                         */

                        for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
                            IntegrationController.rowMarks[i][1] = false;
                        }
                    } else {
                        /**
                         * restore the last saved selection
                         */

                        for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
                            IntegrationController.rowMarks[i][0] = IntegrationController.rowMarksBackup[i][0];
                            IntegrationController.rowMarks[i][1] = IntegrationController.rowMarksBackup[i][1];
                        }
                    }

                    // The range is inclusive at both ends and works in either direction, e.g.
                    // anchor 5 and click 2 marks rows 2 to 5.
                    if (anchor >= IntegrationController.anchorRow) { // select between selection and anchor row inclusive
                        for (int i = IntegrationController.anchorRow; i <= anchor; i++) {
                            IntegrationController.rowMarks[i][1] = true;
                        }
                    } else {
                        for (int i = anchor; i <= IntegrationController.anchorRow; i++) {
                            IntegrationController.rowMarks[i][1] = true;
                        }
                    }

                    // The saved copy now includes the new range, so the next shift click extends
                    // from it.
                    IntegrationController.rowMarksBackup = new Object[IntegrationController.rowMarks.length][2];

                    for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
                        IntegrationController.rowMarksBackup[i][0] = IntegrationController.rowMarks[i][0];
                        IntegrationController.rowMarksBackup[i][1] = IntegrationController.rowMarks[i][1];
                    }

                }

                IntegrationController.selectedFrameRow = -1;
                IntegrationController.selectedFile = null;

            } else {

                // A plain click starts a fresh selection, so earlier ctrl and shift states are
                // dropped.
                IntegrationController.rowMarksBackup = null;

                int first = IntegrationController.frameTable.getSelectionModel().getMinSelectionIndex();
                int last = IntegrationController.frameTable.getSelectionModel().getMaxSelectionIndex();

                /**
                 * if first/last are < 0 then there is nothing selected
                 *
                 */
                if (first >= 0 && last >= 0) {
                    // A dragged multi-row selection does not pick one file to load.
                    if (first != last) {
                        /**
                         * reset to not loaded, and selected
                         *
                         */
                        IntegrationController.selectedFrameRow = -1;
                        IntegrationController.selectedFile = null;
                        IntegrationController.anchorRow = -1; // reset anchor here as well
                    } else {
                        IntegrationController.selectedFrameRow = IntegrationController.frameTable.getSelectionModel().getLeadSelectionIndex();

                        if (IntegrationController.selectedFrameRow >= 0 && IntegrationController.rowMarks != null) {
                            // Column 2 of frameRows holds the File for that frame.
                            IntegrationController.selectedFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];

                            for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
                                IntegrationController.rowMarks[i][1] = false;
                            }

                            IntegrationController.rowMarks[IntegrationController.selectedFrameRow][1] = true;

                            /**
                             * not reseting here, this is an independent selection and the anchor becomes itself
                             *
                             */
                            IntegrationController.anchorRow = IntegrationController.selectedFrameRow;
                        }
                    }
                } else { // negative indices signal an empty selection
                    IntegrationController.anchorRow = -1;

                    IntegrationController.selectedFrameRow = -1;
                    IntegrationController.selectedFile = null;
                }
            }

            if (IntegrationController.rowMarks != null) {

                int selCount = 0;
                for (int i = 0; i < IntegrationController.rowMarks.length; i++) {
                    if ((Boolean) IntegrationController.rowMarks[i][1]) {
                        ++selCount;
                    }
                }

                // More than one flagged row counts as a multi selection; zero or one does not.
                if (selCount > 1) {
                    IntegrationController.multipleRowsMarked = true;
                } else {
                    IntegrationController.multipleRowsMarked = false;
                }
            } else {
                IntegrationController.multipleRowsMarked = false;
            }

            // The same valid row pressed again while armed counts as a double click and launches
            // the current stack mode instead of only loading a preview.
            if (selectionArmed == true && lastClickedRow == IntegrationController.selectedFrameRow && IntegrationController.selectedFrameRow >= 0) { //this is a double click
                // Running workers are cancelled before launching.
                IntegrationController.cancelWorkers();

                IntegrationController.lastFile = (File) IntegrationController.frameRows[IntegrationController.selectedFrameRow][2];

                IntegrationController.lastFileIndex = IntegrationController.selectedFrameRow;

                if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
                    AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.glViewerSlider.getValue();
                    AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.glViewerSecondSlider.getValue();
                } else {
                    AstroPixelProcessor.imageViewerSliderValue = AstroPixelProcessor.cpuViewerSlider.getValue();
                    AstroPixelProcessor.imageViewerSecondSliderValue = AstroPixelProcessor.cpuViewerSecondSlider.getValue();
                }

                // A reload is requested unless extended mode and extended sliders are both on.
                if(AstroPixelProcessor.openGlViewerActive == true && AstroPixelProcessor.openGlAvailable == true) {
                    //do nothing to reload, already in extended mode
                } else {
                    IntegrationController.forceReload = true;
                }

                // Column 1 holds the filter text and column 16 is passed to every launch call.
                String filterType = IntegrationController.normalizeFilter(IntegrationController.frameRows[IntegrationController.lastFileIndex][1].toString());

                // The stack mode decides the launch; calibration and master frames also receive
                // the normalized filter type.
                if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[0])) {
                    IntegrationController.launchRegistration((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2],
                            IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString());
                } else if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[1])) {
                    IntegrationController.launchIntegration((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2],
                            IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString());
                } else if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[2])) {
                    IntegrationController.launchCalibration((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2],
                            IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString(), filterType);
                } else if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[3])) {
                    IntegrationController.launchMasterDark((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2],
                            IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString(), filterType);
                } else if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[4])) {
                    IntegrationController.launchMasterFlat((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2],
                            IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString(), filterType);
                } else if (IntegrationController.currentMode.equals(AstroPixelProcessor.modeNames[5])) {
                    IntegrationController.launchMasterBias((File) IntegrationController.frameRows[IntegrationController.lastFileIndex][2],
                            IntegrationController.frameRows[IntegrationController.lastFileIndex][16].toString(), filterType);
                }

            } else {

                if (loader != null) {
                    if (!loader.isDone()) {
                        // cancel(true) may interrupt a load that is still running before it is
                        // replaced.
                        loader.cancel(true);
                    }
                    loader = null;
                }

                loader = new ImageLoadWorker(this);
                loader.execute();
            }

            // Remembered for the double-click comparison on the next press.
            lastClickedRow = IntegrationController.selectedFrameRow;
            IntegrationController.frameTable.repaint();
        }

        if (SwingUtilities.isRightMouseButton(e)) {

            // Offered to the export popup when any frame of the first filter type carries " STAR"
            // in its filter text.
            boolean starRow = false;

            /**
             * check whether any frame is a star frame
             */
            for (int sr = 0; IntegrationController.frameRows != null && sr < IntegrationController.frameRows.length; sr++) {
                // Assumes that column 1 holds Strings.
                if (IntegrationController.normalizeFilter(((String) IntegrationController.frameRows[sr][1]).toString()).equals(AstroPixelProcessor.frameTypes[0])) {
                    if (((String) IntegrationController.frameRows[sr][1]).contains(" STAR")) {
                        starRow = true;
                        break;
                    }
                }
            }

            if (IntegrationController.rowMarks != null) {

                int rowCount = 0;
                for (int count = 0; count < IntegrationController.rowMarks.length; count++) {
                    if ((Boolean) IntegrationController.rowMarks[count][1]) {
                        ++rowCount;
                    }
                }

                // With at least one flagged row the popup gets their indices in ascending order;
                // otherwise it gets null rows.
                if (rowCount >= 1) {

                    int selectedRows[] = new int[rowCount];

                    int index = 0;

                    for (int count = 0; count < IntegrationController.rowMarks.length; count++) {
                        if ((Boolean) IntegrationController.rowMarks[count][1]) {
                            selectedRows[index] = count;
                            ++index;
                        }
                    }

                    popupMenu = new ExportSettings(true, starRow);
                    popupMenu.setSelectedRows(selectedRows);

                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                } else {
                    popupMenu = new ExportSettings(false, starRow);
                    popupMenu.setSelectedRows(null);
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            } else {
                popupMenu = new ExportSettings(false, starRow);
                popupMenu.setSelectedRows(null);
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }

        }
    }

    /**
     * mouseReleased: not used
     *
     *
     * @param e the mouse event
     * @see MouseEvent MouseListener
     *
     */
    public void mouseReleased(final MouseEvent e) {

    }

    /**
     * mouseEntered: not used
     *
     * @param e the mouse event
     * @see MouseEvent MouseListener
     *
     */
    public void mouseEntered(final MouseEvent e) {

    }

    /**
     * mouseExited: not used
     *
     * @param e the mouse event
     * @see MouseEvent MouseListener
     *
     */
    public void mouseExited(final MouseEvent e) {

    }
}
