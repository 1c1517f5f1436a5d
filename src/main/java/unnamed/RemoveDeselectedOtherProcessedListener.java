/*
 * Removes unchecked rows of type frameTypes[4] from the shared frame table when the
 * "removeDeselectedOtherProcessed" command fires. It counts those rows and lowers
 * processedFileCount by that number. If other rows remain, it copies them into a smaller array and
 * locates the selected and last files again by their File. If the count equals the whole row
 * count, it clears the shared file lists, results and table model instead. All state lives in
 * static fields of IntegrationController and AstroPixelProcessor, and afterwards a
 * FrameDetailsUpdater is queued on singleTaskPool to refresh from it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class RemoveDeselectedOtherProcessedListener implements ActionListener{
    final IntegrationController owner;
    
    public RemoveDeselectedOtherProcessedListener(IntegrationController owner){
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any other action command leaves all state untouched and queues no task.
        if ("removeDeselectedOtherProcessed".equals(e.getActionCommand())) {
                // Stays 0 unless the guard below passes.
                int numDeselected = 0;
                // With no rows or no processedFiles, nothing is removed, but the reload task
                // below still runs.
                if (IntegrationController.frameRows != null && IntegrationController.processedFiles != null) {
                    // Taken once; frameRows is not reassigned until both loops end, so this stays
                    // equal to frameRows.length.
                    int frameRowsLength = IntegrationController.frameRows.length;
                    for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                        // Column 1 must hold a String; after normalizeFilter it is compared
                        // exactly by equals, so only rows whose normalized text matches
                        // frameTypes[4] count.
                        if (IntegrationController.normalizeFilter(((String) IntegrationController.frameRows[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[4])) {
                            // Column 0 holds the checkbox state and is unboxed here, so it must be
                            // a non-null Boolean.
                            if (!(boolean) IntegrationController.frameRows[i][0]) {
                                numDeselected++;
                            }
                        }
                    }
                    // The counter drops before the branch is chosen, e.g. 12 with 5 unchecked
                    // becomes 7.
                    IntegrationController.processedFileCount -= numDeselected;
                    // Only unchecked rows of this type are counted, so equality means every row is
                    // one of them, or the array is empty (0 equals 0).
                    if (numDeselected != frameRowsLength) {
                        // keep every row of other types and only the selected rows of this type
                        int numColumns = AstroPixelProcessor.frameTableColumns.length;
                        // Each row not counted is copied exactly once, so pos ends at
                        // frameRowsLength - numDeselected with no null slot; e.g. 10 rows with 3
                        // unchecked of this type give 7.
                        Object[][] newFrameRows = new Object[frameRowsLength - numDeselected][numColumns];
                        int pos = 0;
                        for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                            if (IntegrationController.normalizeFilter(((String) IntegrationController.frameRows[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[4])) {
                                if ((boolean) IntegrationController.frameRows[i][0]) {
                                    for (int j = 0; j < numColumns; j++) {
                                        // Cell references are copied into fresh row arrays; the
                                        // cell objects are shared with the old rows.
                                        newFrameRows[pos][j] = IntegrationController.frameRows[i][j];
                                    }
                                    pos++;
                                }
                            } else {
                                for (int j = 0; j < numColumns; j++) {
                                    newFrameRows[pos][j] = IntegrationController.frameRows[i][j];
                                }
                                pos++;
                            }
                        }
                        // Must come before groupFilesByFilter and the two lookups below, which
                        // read frameRows.
                        IntegrationController.frameRows = newFrameRows;
                        // the per-type file lists follow the remaining rows, so the updater rebuilds from them
                        IntegrationController.groupFilesByFilter();
                        // find the selected files again in the rebuilt rows
                        IntegrationController.selectedFrameRow = -1;
                        // Column 2 must hold a File; matching is by File.equals, so a removed or
                        // null selectedFile leaves selectedFrameRow at -1.
                        for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                            if (((File) IntegrationController.frameRows[i][2]).equals(IntegrationController.selectedFile)) {
                                IntegrationController.selectedFrameRow = i;
                                break;
                            }
                        }
                        // Same search for lastFile; lastFileIndex stays -1 when that file is gone.
                        IntegrationController.lastFileIndex = -1;
                        for (int i = 0; i < IntegrationController.frameRows.length; i++) {
                            if (((File) IntegrationController.frameRows[i][2]).equals(IntegrationController.lastFile)) {
                                IntegrationController.lastFileIndex = i;
                                break;
                            }
                        }
                    } else {
                        // No rows remain, so the file lists of the other types are cleared along
                        // with this one's, together with the analysis, registration and
                        // normalization results and fileTable.
                        IntegrationController.lastFileIndex = -1;
                        IntegrationController.selectedFrameRow = -1;
                        IntegrationController.selectedFile = null;
                        IntegrationController.lastFile = null;
                        IntegrationController.frameRows = null;
                        IntegrationController.starAnalysisResults = null;
                        IntegrationController.registrationResults = null;
                        IntegrationController.normalizationResults = null;
                        IntegrationController.lightFiles = null;
                        IntegrationController.darkFiles = null;
                        IntegrationController.darkFlatFiles = null;
                        IntegrationController.flatFiles = null;
                        IntegrationController.biasFiles = null;
                        IntegrationController.masterBiasFiles = null;
                        IntegrationController.masterDarkFiles = null;
                        IntegrationController.masterDarkFlatFiles = null;
                        IntegrationController.masterFlatFiles = null;
                        IntegrationController.badPixelMapFiles = null;
                        IntegrationController.processedFiles = null;
                        IntegrationController.fileTable = null;
                        IntegrationController.frameTable.removeAll();
                        // Null data gives a model with zero rows that keeps only the column
                        // headers.
                        IntegrationController.frameTable.setModel(new DefaultTableModel(null, AstroPixelProcessor.frameTableColumns));
                        // Runs after setModel so it works on the new empty model.
                        IntegrationController.configureTable(IntegrationController.frameTable);
                    }
                }
                // Reached on every matching command, whether or not any row was removed.
                FrameDetailsUpdater task = new FrameDetailsUpdater(true, null, null, false, false, false, false, null, null);
                // The task is registered as a listener of its own property changes.
                task.addPropertyChangeListener(task);
                // submit hands the task to singleTaskPool, and this handler does not wait for it.
                IntegrationController.singleTaskPool.submit(task);
            }
    }
}
