package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * A SwingWorker runs doInBackground once on a worker thread and then done on the event dispatch
 * thread, so each instance serves a single update. The constructor already calls
 * IntegrationController.startProcessing and builds the progress dialog before execute is called.
 * Disposing that dialog is left to done() or to propertyChange.
 */
public class FrameDetailsUpdater extends SwingWorker implements PropertyChangeListener {

    /**
     * Static, so it is shared by every instance. It is set true on entering gatherFrameDetails
     * while the method waits for the frame list panel, set false once that wait ends, and set
     * false again in done() whatever the outcome. It is public, so other classes can read it.
     */
    public static boolean updating = false;

    /**
     * When true, gatherFrameDetails calls IntegrationController.clearViewer once. The call comes
     * after the channel names are checked and before the filter and session rows are copied, so
     * the copy sees whatever state clearViewer leaves.
     */
    private boolean resetFrames = false;
    /**
     * Files picked for loading. Null entries are allowed and skipped, and repeated paths are
     * reduced to one in step 1. A null array, or one holding only nulls, adds no new frames, and
     * only the table and rows of the files already loaded are rebuilt.
     */
    private File[] newFiles = null;
    /**
     * Copied to frameAddedType only when at least one non-null file exists. It is then compared
     * with frameTypes entries to choose the list each file joins, unless the format, the loader
     * tags or the metadata decide otherwise.
     */
    private String frameType = null; // Applies to all the files
    /**
     * Read only in done(). When true, done() shows the background warning if needed, marks the
     * last integration as pending, re-enables the controls and may play the completion sound.
     */
    private boolean showResults = false;
    /**
     * Passed unchanged to IntegrationController.setControlsEnabled in done(), and only when
     * showResults is true.
     */
    private boolean keepSelection = true;
    /**
     * Likewise forwarded to setControlsEnabled in done() when showResults is true; this class
     * reads it nowhere else.
     */
    private boolean reloadFrames = false;
    /**
     * In done(), the completion sound plays only when this is true and the sound-on-completion
     * mode is on, and only inside the showResults block.
     */
    private boolean openViewer = true;
    /**
     * Channel names given to every new file as its A list. The entry "useChannelMetaDataString" is
     * a marker asking for the channel to be read from each file's metadata. Each new row receives
     * the array through MatrixOperations.copy, and every name except the marker is added once to
     * IntegrationController.channelList.
     */
    private String[] channelsA = null;
    /**
     * Session names given to every new file as its B list. They are added once each to
     * IntegrationController.sessionList and stored in each new row through MatrixOperations.copy.
     * No marker handling applies to this list.
     */
    private String[] channelsB = null;

    /**
     * Declared with the fully qualified name unnamed.ConsolePanel because the imported
     * ConsolePanel, used for the static writeLine calls, has the same simple name. done() disposes
     * this dialog and then sets the field to null.
     */
    private unnamed.ConsolePanel progressDialog;

    /**
     * Records the options for the run and builds the dialog before the worker starts. This ensures
     * the dialog exists by the time gatherFrameDetails calls startWorker and sendToConsole on it.
     * Nothing is read from disk here.
     */
    public FrameDetailsUpdater(boolean resetFrames, File[] newFiles, String frameType,
            boolean showResults, boolean keepSelection, boolean reloadFrames, boolean openViewer,
            String[] channelsA, String[] channelsB) {

        // Registers the start of processing with IntegrationController under a fixed label, before
        // any field is stored.
        IntegrationController.startProcessing (new String ("FRAME DETAILS UPDATER"));

        this.resetFrames = resetFrames;
        this.newFiles = newFiles;
        this.frameType = frameType;
        this.showResults = showResults;
        this.keepSelection = keepSelection;
        this.reloadFrames = reloadFrames;
        this.openViewer = openViewer;
        this.channelsA = channelsA;
        this.channelsB = channelsB;

        // The dialog is parented to the main frame and gets the same text as both title and
        // initial status. The boolean and the default timeout are passed through unchanged.
        progressDialog = new unnamed.ConsolePanel(AstroPixelProcessor.mainFrame,
                        "Gathering frame details...",
                        "Gathering frame details...", true,
                        AstroPixelProcessor.defaultTimeoutMs);

    }

    /**
     * Handles this worker's bound "progress" property. SwingWorker delivers such events on the
     * event dispatch thread, so the dialog can be updated here directly. Each event copies the new
     * percentage into the dialog. It then either cancels the worker, when the dialog reports a
     * cancel, or disposes the dialog once the worker has finished.
     */
    @Override
    public void propertyChange (PropertyChangeEvent evt) {

        if ("progress" == evt.getPropertyName()) {

            // The value is an Integer from 0 to 100, because setProgress throws
            // IllegalArgumentException outside that range. gatherFrameDetails keeps its values
            // inside the range with Math.min(..., 100).
            int progress = (Integer)evt.getNewValue();
            progressDialog.setProgress(progress);
            // For example, a progress of 18 gives the status text "Completed 18% " followed by a
            // newline.
            String message =
                String.format("Completed %d%% \n", progress);
            progressDialog.setStatusText(message);

            // The dialog's cancel flag is tested first. If it is set, the worker is cancelled even
            // when it has already finished, in which case cancel(true) has no effect.
            if (progressDialog.isCancelled() || isDone()) {

                // cancel(true) interrupts the worker thread. That ends the 1 ms sleep in the wait
                // loop of gatherFrameDetails and makes every later isCancelled() check return
                // true, so the method returns null at its next check.
                if (progressDialog.isCancelled()) {

                    // Cancel the FrameDetailsUpdater...
                    cancel(true);

                } else if (isDone()) {

                    // Cleanup progressDialog...
                    progressDialog.dispose();

                }

            }

        }

    }

    /**
     * Maps a single-letter channel code to an entry of IntegrationController.filterNames. The
     * comparison uses the trimmed, lower-cased input, so " r " and "R" both match. Any other
     * input, including longer names, is returned exactly as given and untrimmed. Index 5 of
     * filterNames is not used by this mapping. The argument must not be null, since toLowerCase is
     * called on it; the metadata step checks for null before calling.
     */
    public static String normalizeChannel(String name) {

        // Starts as the untouched input so that unmatched names fall through unchanged. For
        // example "Ha" is returned as "Ha", while " h " becomes filterNames[4].
        String channel = name;

        // Single-letter channel names are mapped to the full filter names:
        if (name.toLowerCase().trim().equals("l")) {
            // The letters l, r, g, b and h map to indexes 0 to 4 in that order.
            channel = IntegrationController.filterNames[0];
        } else if (name.toLowerCase().trim().equals("r")) {
            channel = IntegrationController.filterNames[1];
        } else if (name.toLowerCase().trim().equals("g")) {
            channel = IntegrationController.filterNames[2];
        } else if (name.toLowerCase().trim().equals("b")) {
            channel = IntegrationController.filterNames[3];
        } else if (name.toLowerCase().trim().equals("h")) {
            channel = IntegrationController.filterNames[4];
        } else if (name.toLowerCase().trim().equals("s")) {
            // The letter s maps to index 6 and o to index 7, so index 5 is skipped.
            channel = IntegrationController.filterNames[6];
        } else if (name.toLowerCase().trim().equals("o")) {
            channel = IntegrationController.filterNames[7];
        }

        return channel;

    }

    /**
     * Does the whole update on the worker thread. It returns null when cancelled or interrupted,
     * or else a two-element array: element 0 holds the rebuilt frame rows and element 1 the filter
     * and session rows, and both are null when no file is loaded at all. Besides that array, it
     * writes IntegrationController fields directly: channelList, sessionList, the per-type file
     * arrays and counts, masterFramesFound and fileTable. The steps run in order because each
     * reads what the previous one produced: unique files, per-file metadata, per-type arrays, the
     * flat file table, and finally the rows.
     */
    protected Object[] gatherFrameDetails () {

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 0. Wait until the frame list is visible and has no pending work
        /////////////////////////////////////////////////////////////////////////////////////////////////////

        // Notify that this worker has started:
        updating = true;

        // Progress starts at 1 percent. Math.min(1, 100) is 1, and the same pattern later keeps
        // every value inside the 0 to 100 range that setProgress accepts.
        setProgress(Math.min(1, 100));
        // Returning null while cancelled makes done() receive a CancellationException from get(),
        // so frameRows and filterSessionRows stay as they were.
        if (isCancelled()) {
            return null;
        }

        // Wait...
        while (true) {
            // Busy-waits in 1 ms steps until the frame list panel reports itself visible and its
            // counter is zero. There is no time limit, so the loop keeps going as long as either
            // condition fails.
            if (!FrameListPanel.visible || FrameListPanel.getCounter() != 0) {
                try {
                    // Thread.sleep throws InterruptedException when the thread is interrupted, for
                    // example by cancel(true) from propertyChange. That is the only exit from the
                    // wait other than the panel becoming ready.
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    // Returning here ends the update before anything is changed except the
                    // updating flag, which stays true until done() resets it.
                    return null;
                }
            } else {
                break;
            }
        }
        // Marking the panel invisible right after the wait means another updater spinning in the
        // same loop keeps waiting until something sets visible to true again.
        FrameListPanel.visible = false;

        // Notify that waiting is finished:
        updating = false;

        // Nothing is sent to the dialog until this call, which comes only after the wait has
        // ended.
        progressDialog.startWorker();

        // Report that updating has started:
        progressDialog.sendToConsole("writeLineToConsoleString",
                0, 0, "FRAME DETAILS UPDATER: starting...", null, 0, 0);
        // Each status message is written twice: to the progress dialog through sendToConsole and
        // to the shared console through ConsolePanel.writeLine. The same pairing is used for the
        // other messages in this method.
        ConsolePanel.writeLine("FRAME DETAILS UPDATER: starting...");

        // Progress 2 percent marks the end of the waiting phase.
        setProgress(Math.min(2, 100));

        // Check if there are any old custom frame types in the channel list
        // and if so change them to the new name
        int arrayIndex = AstroPixelProcessor.frameTypes.length;
        // For every frame type name, any entry of channelsA or channelsB equal to it is set to
        // that frameTypes element, so the text of the entry stays the same. Null entries are
        // skipped so equals is never called on null, and a null array is skipped as a whole.
        for (int i = 0; i < arrayIndex; i++) {

            if (channelsA != null) {

                for (int j = 0; j < channelsA.length; j++) {

                    if (channelsA[j] != null) {
                        if (channelsA[j].equals(AstroPixelProcessor.frameTypes[i])) {

                            channelsA[j] = AstroPixelProcessor.frameTypes[i];

                        }
                    }
                }
            }

            if (channelsB != null) {

                for (int j = 0; j < channelsB.length; j++) {

                    if (channelsB[j] != null) {
                        if (channelsB[j].equals(AstroPixelProcessor.frameTypes[i])) {

                            channelsB[j] = AstroPixelProcessor.frameTypes[i];

                        }
                    }
                }
            }
        }

        // clearViewer runs before filterSessionRows is copied below, so the copy reflects whatever
        // clearViewer leaves behind.
        if (resetFrames) {
            IntegrationController.clearViewer();
        }

        // Used to build the updated frameDetails Array:
        Object[][] frameDetailsTemp = null;

        // Needed to avoid NullPointerException:
        if (IntegrationController.filterSessionRows != null) {
            // Works on a copy so that IntegrationController.filterSessionRows keeps its old value until
            // done() publishes the result; it stays null when nothing was loaded before.
            frameDetailsTemp = MatrixOperations.copy(IntegrationController.filterSessionRows);
        }

        // Stays null unless at least one non-null file is given. A null value skips metadata
        // reading, classification and merging, so only the table and rows are rebuilt from the
        // files already loaded.
        File[] newFilesTemp = null;
        // Copied from frameType only when there are files to add. Step 2 needs both this and
        // newFilesTemp to be non-null.
        String frameAddedType = null;

        // A non-null array holding only nulls does not take the else branch below, so no "no new
        // frames" message is written, yet newFilesTemp still stays null.
        if (newFiles != null) {

            /////////////////////////////////////////////////////////////////////////////////////////////////////
            // 1. Check for duplicates
            /////////////////////////////////////////////////////////////////////////////////////////////////////

            progressDialog.sendToConsole("writeLineToConsoleString",
                    0, 0, "FRAME DETAILS UPDATER: checking for duplicates in new frames...", null, 0, 0);
            ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates in new frames...");

            // Counts null entries so that an array of only nulls, or an empty array, is handled
            // like having no files. For example, 3 entries that are all null give 3 - 3 = 0, and
            // the block is skipped.
            int numberOfNull = 0;

            for (int i = 0; i < newFiles.length; i++) {

                if (newFiles[i] == null) {

                    numberOfNull = numberOfNull + 1;

                }

            }

            if (newFiles.length - numberOfNull != 0) {

                // Only execute if there ARE new frames to add
                ArrayList<File> fileList =
                        new ArrayList<File>();

                frameAddedType = frameType;

                // Keeps the first occurrence of each path in the given order and drops later
                // repeats, comparing toString forms. For example, [a, null, b, a] becomes [a, b].
                // Every file is compared with the list built so far, so n files cost up to
                // n*(n-1)/2 comparisons.
                for (int i = 0; i < newFiles.length; i++) {

                    if (newFiles[i] != null) {

                        boolean fileFound = false;

                        for (int k = 0; k < fileList.size(); k++) {

                            File fileFromArray = fileList.get(k);
                            String path = newFiles[i].toString();
                            String pathFromArray = fileFromArray.toString();

                            // The paths are compared as written. Two different spellings of the
                            // same file, such as a relative and an absolute path, count as
                            // different files here.
                            if (path.equals(pathFromArray)) {
                                fileFound = true;
                                break;
                            }

                        }

                        if (!fileFound) {
                            fileList.add(newFiles[i]);
                        }
                    }
                }

                // The list is copied into an array sized to the number of unique files. Only
                // non-null files were added, so newFilesTemp never holds nulls.
                File[] newFilesTempTemp = new File[fileList.size()];

                for (int i = 0; i < fileList.size(); i++) {

                    newFilesTempTemp[i] = fileList.get(i);

                }

                newFilesTemp = newFilesTempTemp;
            }

        } else {

            progressDialog.sendToConsole("writeLineToConsoleString",
                    0, 0, "FRAME DETAILS UPDATER: no new frames to add", null, 0, 0);
            ConsolePanel.writeLine("FRAME DETAILS UPDATER: no new frames to add");

            // With no file array at all, both values are set to null explicitly, and only the
            // existing lists are rebuilt.
            newFilesTemp = null;
            frameAddedType = null;

        }

        // A cancel during duplicate removal stops here, before channelList, sessionList or any
        // file array is changed.
        if (isCancelled()) {
            return null;
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 2. Take the currently loaded files of every frame type
        /////////////////////////////////////////////////////////////////////////////////////////////////////

        File[] lightFilesTemp = null;
        File[] integrationFilesTemp = null;
        File[] darkFilesTemp = null;
        File[] masterDarkFilesTemp = null;
        File[] darkFlatFilesTemp = null;
        File[] masterDarkFlatFilesTemp = null;
        File[] flatFilesTemp = null;
        File[] masterFlatFilesTemp = null;
        File[] biasFilesTemp = null;
        File[] masterBiasFilesTemp = null;
        File[] badPixelMapFilesTemp = null;
        File[] processedFilesTemp = null;
        File[] rejectionMapFilesTemp = null;
        File[] normalizationMapFilesTemp = null;
        File[] weightMapFilesTemp = null;

        // Each snapshot holds the array reference IntegrationController had before this update.
        // The merge in step 2C assigns new arrays to those fields and copies from these snapshots,
        // so the snapshots keep the pre-merge contents. A null field leaves its snapshot null,
        // which step 2C reads as no files of that type yet.
        if (IntegrationController.lightFiles != null) {
            lightFilesTemp = IntegrationController.lightFiles;
        }

        if (IntegrationController.integrationFiles != null) {
            integrationFilesTemp = IntegrationController.integrationFiles;
        }

        if (IntegrationController.darkFiles != null) {
            darkFilesTemp = IntegrationController.darkFiles;
        }

        if (IntegrationController.masterDarkFiles != null) {
            masterDarkFilesTemp = IntegrationController.masterDarkFiles;
        }

        if (IntegrationController.darkFlatFiles != null) {
            darkFlatFilesTemp = IntegrationController.darkFlatFiles;
        }

        if (IntegrationController.masterDarkFlatFiles != null) {
            masterDarkFlatFilesTemp = IntegrationController.masterDarkFlatFiles;
        }

        if (IntegrationController.flatFiles != null) {
            flatFilesTemp = IntegrationController.flatFiles;
        }

        if (IntegrationController.masterFlatFiles != null) {
            masterFlatFilesTemp = IntegrationController.masterFlatFiles;
        }

        if (IntegrationController.biasFiles != null) {
            biasFilesTemp = IntegrationController.biasFiles;
        }

        if (IntegrationController.masterBiasFiles != null) {
            masterBiasFilesTemp = IntegrationController.masterBiasFiles;
        }

        if (IntegrationController.badPixelMapFiles != null) {
            badPixelMapFilesTemp = IntegrationController.badPixelMapFiles;
        }

        if (IntegrationController.processedFiles != null) {
            processedFilesTemp = IntegrationController.processedFiles;
        }

        if (IntegrationController.rejectionMapFiles != null) {
            rejectionMapFilesTemp = IntegrationController.rejectionMapFiles;
        }

        if (IntegrationController.normalizationMapFiles != null) {
            normalizationMapFilesTemp = IntegrationController.normalizationMapFiles;
        }

        if (IntegrationController.weightMapFiles != null) {
            weightMapFilesTemp = IntegrationController.weightMapFiles;
        }

        // A cancel here still leaves every per-type file array and count as it was.
        if (isCancelled()) {
            return null;
        }

        // Progress 3 percent. The metadata loop below spreads its progress from 3 to 65.
        setProgress(Math.min(3, 100));

        // Details gathered for the newly added frames:
        Object[][] newFrameDetailsTmp = null;

        // frameAddedType is set only when newFilesTemp is, so this block runs exactly when there
        // are unique files to add.
        if (newFilesTemp != null && frameAddedType != null) {

            // The unique file count, used in messages and as the bound of the row-building loops.
            int length = newFilesTemp.length;

            /////////////////////////////////////////////////////////////////////////////////////////////////////
            // 2A. Update Channel List
            /////////////////////////////////////////////////////////////////////////////////////////////////////

            progressDialog.sendToConsole("writeLineToConsoleString",
                    0, 0, "FRAME DETAILS UPDATER: adding " + length + " new frames...", null, 0, 0);
            // The count in this message excludes nulls and repeated paths, so it can be smaller
            // than the number of files picked.
            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding " + length + " new frames...");

            // True when the channel has to be taken from the frame's metadata:
            boolean useChannelMetaData = false;

            // useChannelMetaData turns true as soon as any channelsA entry is the marker string,
            // and the scan stops at that match. It stays false when channelsA is null.
            if (channelsA != null) {

                for (int i = 0; i < channelsA.length; i++) {

                    if (channelsA[i].equals("useChannelMetaDataString")) {
                        useChannelMetaData = true;
                        break;
                    }

                }

            }

            // The single | evaluates both sides. Since each side only tests fields for null, the
            // result is the same as with ||. The global lists and the per-file channel rows are
            // filled only when at least one channel array and its matching global list both exist;
            // otherwise frameDetailsTemp stays as copied above.
            if ((channelsA != null && IntegrationController.channelList != null)
                    | (channelsB != null && IntegrationController.sessionList != null)) {

                // Fill channelList using the added channels
                // Only add unique channels:

                if (channelsA != null && IntegrationController.channelList != null) {

                    // Appends each channelsA name not yet in channelList and keeps the list's
                    // order, so a repeat call with the same channels leaves the list unchanged.
                    // For example, a list [R, G] and channels [G, B] end as [R, G, B].
                    for (int i = 0; i < channelsA.length; i++) {

                        boolean containsName = false;

                        for (int l = 0; l < IntegrationController.channelList.size(); l++) {

                            // The cast requires channelList to hold only String elements. equals
                            // is called on the list element, so no element may be null.
                            String channel = (String)IntegrationController.channelList.get(l);

                            if (channel.equals(channelsA[i])) {

                                containsName = true;
                                break;

                            }

                        }

                        // The metadata marker is never added to channelList itself; the real
                        // channel is added later, per file, once it is read from metadata.
                        if (!containsName && !(channelsA[i].equals("useChannelMetaDataString"))) {
                            String channel = channelsA[i];

                            // The name is added to the shared list straight from the worker
                            // thread, before any file has been read. A later cancel does not
                            // remove it.
                            IntegrationController.channelList.add(channel);
                        }

                    }

                }

                if (channelsB != null && IntegrationController.sessionList != null) {

                    // Same unique-append rule for sessions, but without the marker exception:
                    // every channelsB name missing from sessionList is appended.
                    for (int i = 0; i < channelsB.length; i++) {

                        boolean containsName = false;

                        for (int l = 0; l < IntegrationController.sessionList.size(); l++) {

                            String channel = (String)IntegrationController.sessionList.get(l);

                            if (channel.equals(channelsB[i])) {

                                containsName = true;
                                break;

                            }

                        }

                        if (!containsName) {
                            String channel = channelsB[i];

                            IntegrationController.sessionList.add(channel);
                        }
                    }
                }

                // Fill fileList using the added files
                if (frameDetailsTemp != null) {

                    // Each existing row is rebuilt as a new three-element array holding the File
                    // and its A and B channel arrays, which are placed by reference. The casts
                    // throw ClassCastException if a stored row does not hold String[] in positions
                    // 1 and 2. A null channel array, as left for bad pixel maps, passes the cast
                    // unchanged.
                    ArrayList<Object[]> auxDetails =
                            new ArrayList<Object[]>();

                    for (int j1 = 0; j1 < frameDetailsTemp.length; j1++) {

                        Object[] aux = new Object[3];
                        aux[0] = frameDetailsTemp[j1][0];
                        aux[1] = (String[])frameDetailsTemp[j1][1];
                        aux[2] = (String[])frameDetailsTemp[j1][2];

                        auxDetails.add(aux);
                    }

                    // A new file whose path already has a row keeps that row's channels; only
                    // files without a row get copies of channelsA and channelsB. For example, with
                    // rows for a and b and new files b and c, only c is appended. The rows grow
                    // from 2 to 3, and b keeps its earlier channels.
                    for (int j1 = 0; j1 < length; j1++) {

                        String filePath = newFilesTemp[j1].toString();
                        boolean fileFound = false;

                        for (int i = 0; i < auxDetails.size(); i++) {

                            Object[] auxDetail = auxDetails.get(i);
                            File file = (File)auxDetail[0];
                            String fileInAuxDetailsPath = file.toString();

                            if (filePath.equals(fileInAuxDetailsPath)) {

                                fileFound = true;
                                break;

                            }

                        }

                        if (!fileFound) {
                            Object[] auxDetail = new Object[3];
                            auxDetail[0] = newFilesTemp[j1];
                            auxDetail[1] = MatrixOperations.copy(channelsA);
                            auxDetail[2] =
                                    MatrixOperations.copy(channelsB);
                            auxDetails.add(auxDetail);
                        }

                    }

                    // The list is turned back into an array of rows in the same order, existing
                    // rows first and new ones after.
                    Object[][] frameDetailsTmp =
                            new Object[auxDetails.size()][3];

                    for (int i = 0; i < auxDetails.size(); i++) {

                        Object[] auxDetail =
                                auxDetails.get(i);
                        File fileInAuxDetail =
                                (File)auxDetail[0];
                        frameDetailsTmp[i][0] =
                                fileInAuxDetail;
                        String[] auxDetailA =
                                (String[])auxDetail[1];
                        frameDetailsTmp[i][1] =
                                auxDetailA;
                        String[] auxDetailB =
                                (String[])auxDetail[2];
                        frameDetailsTmp[i][2] =
                                auxDetailB;

                    }

                    frameDetailsTemp =
                            frameDetailsTmp;

                } else {

                    // With no earlier rows, one row is built per new file, in file order.
                    Object[][] frameDetailsTmp =
                            new Object[length][3];

                    for (int j1 = 0; j1 < length; j1++) {

                        frameDetailsTmp[j1][0] = newFilesTemp[j1];
                        frameDetailsTmp[j1][1] = MatrixOperations.copy(channelsA);
                        frameDetailsTmp[j1][2] = MatrixOperations.copy(channelsB);
                    }

                    frameDetailsTemp = frameDetailsTmp;
                }

            }

            // Per-type counters filled by the classification pass. Each one later sizes the array
            // for its type, so a zero count leaves that array null.
            int lightCount = 0;
            int integrationCount = 0;
            int flatCount = 0;
            int masterFlatCount = 0;
            int darkCount = 0;
            int masterDarkCount = 0;
            int darkFlatDarkCount = 0;
            int masterDarkFlatDarkCount = 0;
            int biasCount = 0;
            int masterBiasCount = 0;
            int badPixelMapCount = 0;
            int processedCount = 0;
            int rejectionCount = 0;
            int normalizationCount = 0;
            int weightCount = 0;

            if (isCancelled()) {
                return null;
            }

            // One row per new file, as wide as the frame table. Columns 0 and 1 stay null here and
            // are filled in step 4. Columns 2 to 17 receive the file and its metadata, so the
            // table must have at least 18 columns.
            newFrameDetailsTmp =
                    new Object[newFilesTemp.length][AstroPixelProcessor.frameTableColumns.length];
            // These per-file tags come from the loader. After the classification pass they decide
            // where the second pass stores each FITS file: flipped first, then linear, then Bayer,
            // and otherwise the chosen frame type.
            Boolean[] newFramesBayerColorTags = new Boolean[newFilesTemp.length];
            Boolean[] newFramesLinearTags = new Boolean[newFilesTemp.length];
            // metaDataValues holds the frame type the loader found in each file, and
            // fileFormatsTmp holds the format description. Both are read again in the two
            // classification passes.
            String[] metaDataValues = new String[newFilesTemp.length];
            String[] fileFormatsTmp = new String[newFilesTemp.length];
            Boolean[] newFramesFlippedTags = new Boolean[newFilesTemp.length];

            // Kept as a float so the progress division below is done in floating point.
            float length2 = newFilesTemp.length;

            for (int i = 0; i < newFilesTemp.length; i++) {

                // A fresh ImageLoader is created for each file, and clearData is called on it
                // after the file is handled, whether reading succeeded or not.
                fileFormatsTmp[i] = ImageFormats.describeFormat (newFilesTemp[i]);
                ImageLoader imageLoader =
                        new ImageLoader();
                // loadImage returns either null or an array whose element 0 is a Boolean success
                // flag. On failure, element 1 is the JTextArea shown to the user. Three outcomes
                // follow: success, an unsupported image when the flag is false, and a metadata
                // error when the array or the flag is null.
                Object[] returnValues = imageLoader.loadImage (newFilesTemp[i], fileFormatsTmp[i]);

                if (returnValues != null) {

                    if (returnValues[0] != null) {

                        if ((Boolean)returnValues[0]) {

                            progressDialog.sendToConsole("writeLineToConsoleString",
                                    0, 0, "FRAME DETAILS UPDATER: acquired frame details of file "
                                    + newFilesTemp[i].getName().toString(), null, 0, 0);
                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: acquired frame details of file " + newFilesTemp[i].getName().toString());

                            // Column 2 holds the File, so step 4 can match these rows to fileTable
                            // by path. Columns 6 to 11 get the placeholder "-".
                            newFrameDetailsTmp[i][2] = newFilesTemp[i];
                            newFrameDetailsTmp[i][3] = imageLoader.getWidth();
                            newFrameDetailsTmp[i][4] = imageLoader.getHeight();
                            newFrameDetailsTmp[i][5] = imageLoader.getCameraModel();
                            newFrameDetailsTmp[i][6] = "-";
                            newFrameDetailsTmp[i][7] = "-";
                            newFrameDetailsTmp[i][8] = "-";
                            newFrameDetailsTmp[i][9] = "-";
                            newFrameDetailsTmp[i][10] = "-";
                            newFrameDetailsTmp[i][11] = "-";
                            newFrameDetailsTmp[i][12] = imageLoader.getSourceName();
                            newFrameDetailsTmp[i][13] = imageLoader.getColorSpace();
                            newFrameDetailsTmp[i][14] =
                                    imageLoader.getDimensions();
                            newFrameDetailsTmp[i][15] = imageLoader.getLensInfo();
                            newFrameDetailsTmp[i][16] = fileFormatsTmp[i];
                            newFrameDetailsTmp[i][17] = imageLoader.getFormat();
                            // The four values read here drive the classification pass. The Bayer,
                            // flipped and linear tags are stored as Boolean objects, and unboxing
                            // them later requires the loader to return non-null values.
                            newFramesBayerColorTags[i] = imageLoader.isHasBayerPattern();
                            // The metadata frame type is compared with equals in the branches
                            // below, so the loader must return a non-null string here.
                            metaDataValues[i] = imageLoader.getFrameType();
                            newFramesFlippedTags[i] = imageLoader.isFlipped();
                            newFramesLinearTags[i] = imageLoader.isLinear();

                            // A file whose metadata type is frameTypes[6] (logged below as a
                            // Bad Pixel Map) loses both channel rows. This is checked before
                            // useChannelMetaData, so such a file never has its channel read from
                            // metadata.
                            if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {

                                // Frame is a bad pixel map: clear its channel assignments
                                if (frameDetailsTemp != null) {

                                    // Every row with this path has both channel arrays set to
                                    // null; there is no break, so no matching row is skipped.
                                    String currentFile = ((File)newFrameDetailsTmp[i][2]).toString();

                                    for (int player = 0; player < frameDetailsTemp.length; player++) {

                                        if (currentFile.equals(((File)frameDetailsTemp[player][0]).toString())) {

                                            frameDetailsTemp[player][1] = null; //Single channel filter of A-channel
                                            frameDetailsTemp[player][2] = null; //Single channel filter of B-channel

                                        }

                                    }

                                }

                            } else if (useChannelMetaData) {

                                // getColorMode is tested for null before normalizing, because
                                // normalizeChannel calls toLowerCase on its argument. A null
                                // result leads to the two branches further down.
                                String channel = imageLoader.getColorMode() == null ? null : normalizeChannel (imageLoader.getColorMode());

                                if (channel != null) {

                                    // Replace the metadata placeholder by the channel of the frame:
                                    String currentFile = ((File)newFrameDetailsTmp[i][2]).toString();

                                    // frameDetailsTemp is non-null here, because the channel rows
                                    // were built above whenever channelsA is set and channelList
                                    // exists.
                                    for (int j1 = 0; j1 < frameDetailsTemp.length; j1++) {

                                        // Finds this file's row by path and replaces the first
                                        // marker in its A list with the channel read from the
                                        // file. It then removes repeated names while keeping first
                                        // positions. For example, ["Ha",
                                        // "useChannelMetaDataString"] with colour mode "Ha"
                                        // becomes ["Ha", "Ha"] and then ["Ha"]. If the row has no
                                        // marker, as for a file that already had a row with other
                                        // channels, only the repeat removal runs.
                                        if (currentFile.equals(((File)frameDetailsTemp[j1][0]).toString())) {

                                            String[] channelNamesTemp =
                                                    (String[])frameDetailsTemp[j1][1];
                                            int namesLength = channelNamesTemp.length;

                                            for (int i1 = 0; i1 < namesLength; i1++) {

                                                if (channelNamesTemp[i1].equals("useChannelMetaDataString")) {

                                                    // The replacement is written into the row's existing
                                                    // array before the distinct copy is built, and only
                                                    // the first marker is replaced. Any further markers
                                                    // collapse to a single one in the copy.
                                                    channelNamesTemp[i1] = channel;
                                                    break;

                                                }

                                            }

                                            ArrayList<String> channelNamesTempStage1 =
                                                    new ArrayList<String>();

                                            for (int i1 = 0; i1 < namesLength; i1++) {

                                                String name = channelNamesTemp[i1];
                                                boolean nameExists = false;

                                                for (int k = 0; k < channelNamesTempStage1.size(); k++) {

                                                    if (channelNamesTempStage1.get(k).equals(name)) {
                                                        nameExists = true;
                                                        break;
                                                    }

                                                }

                                                if (!nameExists) {
                                                    channelNamesTempStage1.add(name);
                                                }

                                            }

                                            // The distinct names go into a new array that replaces
                                            // the row's A list. Its length is the number of
                                            // distinct names.
                                            String[] channelNamesNew = new String[channelNamesTempStage1.size()];
                                            Iterator iterator = channelNamesTempStage1.iterator();
                                            int i1 = 0;

                                            while (iterator.hasNext()) {

                                                channelNamesNew[i1] = (String)iterator.next();
                                                i1++;
                                            }

                                            frameDetailsTemp[j1][1] = channelNamesNew;
                                            // Only the first row with this path is updated,
                                            // because the loop breaks here.
                                            break;

                                        }

                                    }

                                    // Adds the resolved channel to the global A list once; this
                                    // relies on channelList being non-null.
                                    boolean nameExists = false;

                                    // The cast to String applies to every channelList element. The
                                    // channel read from metadata is appended only when absent, so
                                    // many files with the same channel add it once.
                                    for (int k = 0; k < IntegrationController.channelList.size(); k++) {

                                        if (((String)IntegrationController.channelList.get(k)).equals(channel)) {

                                            nameExists = true;
                                            break;

                                        }

                                    }

                                    if (!nameExists) {
                                        IntegrationController.channelList.add(channel);
                                    }

                                } else if (channelsA.length != 1
                                        || !channelsA[0].equals("useChannelMetaDataString")) {

                                    // Only drop the metadata placeholder from the channel names:
                                    String currentFile = ((File)newFrameDetailsTmp[i][2]).toString();

                                    // Reached when no channel came from the metadata but channelsA
                                    // holds more than just the marker. The file keeps the other
                                    // names, with the marker removed and repeats dropped; for
                                    // example ["R", "useChannelMetaDataString", "R"] becomes
                                    // ["R"]. continue skips rows with other paths, and break stops
                                    // at the first match.
                                    for (int j1 = 0; j1 < frameDetailsTemp.length; j1++) {

                                        if (!currentFile.equals(((File)frameDetailsTemp[j1][0]).toString())) {
                                            continue;
                                        }

                                        String[] channelNamesTemp =
                                                (String[])frameDetailsTemp[j1][1];
                                        int namesLength = channelNamesTemp.length;

                                        ArrayList<String> channelNamesTempStage1 =
                                                new ArrayList<String>();

                                        for (int i1 = 0; i1 < namesLength; i1++) {

                                            String name = channelNamesTemp[i1];

                                            // Only entries that are not the marker are kept, and
                                            // each name is kept once, in the position of its first
                                            // occurrence.
                                            if (!name.equals("useChannelMetaDataString")) {

                                                boolean nameExists = false;

                                                for (int k = 0; k < channelNamesTempStage1.size(); k++) {

                                                    if (channelNamesTempStage1.get(k).equals(name)) {
                                                        nameExists = true;
                                                        break;
                                                    }

                                                }

                                                if (!nameExists) {
                                                    channelNamesTempStage1.add(name);
                                                }

                                            }

                                        }

                                        String[] channelNamesNew = new String[channelNamesTempStage1.size()];
                                        Iterator iterator = channelNamesTempStage1.iterator();
                                        int i1 = 0;

                                        while (iterator.hasNext()) {

                                            channelNamesNew[i1] = (String)iterator.next();
                                            i1++;
                                        }

                                        frameDetailsTemp[j1][1] = channelNamesNew;
                                        break;

                                    }

                                } else {

                                    // Reached only when no channel was found and channelsA is
                                    // exactly the single marker, so the file would be left without
                                    // any channel. The whole update is then stopped.
                                    String message = "No \"FILTER\" header tag was found in the frame's header";

                                    String informativeText = "No \"FILTER\" header tag was found in the frame's header," + System.lineSeparator()
                                            + "so the frames are not loaded." + System.lineSeparator()
                                            + System.lineSeparator()
                                            + "Please load the frames again" + System.lineSeparator()
                                            + "and assign a channel.";

                                    // The modal message is shown from the worker thread and blocks
                                    // it until the user closes it.
                                    JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, informativeText, message, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);

                                    // Calling cancel(true) on this worker from its own thread
                                    // marks it cancelled and sets this thread's interrupt flag.
                                    // isCancelled() is therefore true on the next check, the
                                    // method returns null, and done() takes the
                                    // CancellationException path.
                                    cancel(true);

                                    if (isCancelled()) {
                                        return null;
                                    }

                                }

                            }

                        } else {

                            progressDialog.sendToConsole("writeLineToConsoleString",
                                    0, 0, "FRAME DETAILS UPDATER: unsupported image: "
                                    + newFilesTemp[i].getName(), null, 0, 0);
                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: unsupported image: " + newFilesTemp[i].getName().toString());

                            // The progress dialog is activated before the warning and deactivated
                            // after it. The warning shows the text area the loader returned in
                            // element 1.
                            progressDialog.activate();

                            WarningDialog warningDialog = new WarningDialog();
                            warningDialog.showFileWarning ((JTextArea)returnValues[1], newFilesTemp[i]);

                            // This cancel ends the whole update, not just this file. The
                            // isCancelled check after clearData returns null, so files after a
                            // rejected one are never read.
                            cancel(true);

                            progressDialog.deactivate();
                        }

                    } else {

                        progressDialog.sendToConsole("writeLineToConsoleString",
                                0, 0, "FRAME DETAILS UPDATER: error while reading metadata of file: "
                                + newFilesTemp[i].getName(), null, 0, 0);
                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: error while reading metadata of file:  " + newFilesTemp[i].getName().toString());

                        progressDialog.activate();

                        // The same report is built in both metadata-error branches: here for a
                        // null success flag, and below for a null result array.
                        JTextArea imageInfo =
                                new JTextArea();

                        String text = "Astro Pixel Processor encountered a problem while reading this file's metadata...";
                        text += System.lineSeparator();
                        text += "This file can't  be processed now.";
                        text += System.lineSeparator();
                        text += System.lineSeparator();
                        text +=
                                "Please report the problem to email address: support@support-desk.example";
                        text += System.lineSeparator();

                        imageInfo.append(text);

                        WarningDialog warningDialog = new WarningDialog();
                        warningDialog.showFileWarning (imageInfo, newFilesTemp[i]);

                        // As with an unsupported image, one unreadable file cancels the whole
                        // batch.
                        cancel(true);

                        progressDialog.deactivate();
                    }

                } else {

                    // loadImage returned null. This is handled exactly like a null success flag,
                    // with the same message and the same cancel.
                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: error while reading metadata of file: "
                            + newFilesTemp[i].getName(), null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: error while reading metadata of file:  " + newFilesTemp[i].getName().toString());

                    progressDialog.activate();

                    JTextArea imageInfo =
                            new JTextArea();

                    String text = "Astro Pixel Processor encountered a problem while reading this file's metadata...";
                    text += System.lineSeparator();
                    text += "This file can't  be processed now.";
                    text += System.lineSeparator();
                    text += System.lineSeparator();
                    text +=
                            "Please report the problem to email address: support@support-desk.example";
                    text += System.lineSeparator();

                    imageInfo.append(text);

                    WarningDialog warningDialog = new WarningDialog();
                    warningDialog.showFileWarning (imageInfo, newFilesTemp[i]);

                    cancel(true);

                    progressDialog.deactivate();
                }

                // clearData runs for every file, including one that just cancelled the update,
                // before the cancellation check.
                imageLoader.clearData();

                if (isCancelled()) {
                    return null;
                }

                progressDialog.sendToConsole("writeLineToConsoleString",
                        0, 0, "FRAME DETAILS UPDATER: added " + (i + 1) + " of " + length + " frames to add...", null, 0, 0);
                // Progress after file i is 3 + (i+1)/n*62, truncated to an int. With 4 files the
                // values are 18, 34, 49 and 65, and the last file always lands on 65.
                ConsolePanel.writeLine("FRAME DETAILS UPDATER: added " + (i + 1) + " of " + length + " frames to add...");

                // Progress so far... 3.00% - 65.00%
                setProgress(Math.min((int) (3.0F + (i + 1.0F) / length2 * 62.0F), 100));
            }

            // Classify and count the new frames:
            boolean[] acceptedBadPixelMap = new boolean[newFilesTemp.length];
            // Set by the single confirm dialog for linear FITS files. Once true, every later
            // linear FITS file in this batch is loaded as a light frame without asking again.
            boolean loadIntegrationsAsLights = false;
            // Records that the question was already asked in this batch, so it is asked at most
            // once, even when the answer was no.
            boolean asksLight = false;

            // First pass: decides each file's list and counts it, changing the linear and Bayer
            // tags where the decision differs from what the loader reported. The second pass can
            // then store each file from its format, tags, metadata type and chosen type alone.
            // acceptedBadPixelMap starts all false, so a file stays out of the bad pixel map list
            // unless it was counted as one after a confirmation.
            for (int i = 0; i < newFilesTemp.length; i++) {

                // Only files whose format description equals "FITS image" are checked for the
                // flipped, linear and Bayer tags. Every other format is counted by the chosen
                // frame type alone.
                if (fileFormatsTmp[i].equals("FITS image")) {

                    // A flipped FITS file is counted only by its metadata type, as one of the map
                    // kinds at indexes 13, 14 and 15. A flipped file with any other metadata type
                    // adds to none of the counters.
                    if (newFramesFlippedTags[i]) {

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[13])) {

                            rejectionCount = rejectionCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Rejection Map: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Rejection Map: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[14])) {

                            normalizationCount = normalizationCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Normalization Map: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Normalization Map: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[15])) {

                            weightCount = weightCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Weight Map: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Weight Map: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        }

                    } else if (newFramesLinearTags[i]) {

                        // A linear FITS file loaded with a type other than frameTypes[10] can
                        // be turned into a light frame only when auto-select is on and the chosen
                        // type is frameTypes[0]; otherwise it falls to the branches below.
                        if (!frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {

                            // With auto-select on, a linear FITS file chosen as anything but
                            // frameTypes[10] becomes either a light frame or an integration. The
                            // single confirm dialog is shown only when the chosen type is
                            // frameTypes[0]. For any other chosen type no question is asked, and
                            // the file is counted as an integration.
                            if (AstroPixelProcessor.autoSelectBox.isSelected()) {

                                // The question is asked for the first qualifying file only; later
                                // files follow loadIntegrationsAsLights.
                                if (!loadIntegrationsAsLights
                                        && !asksLight
                                        && frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {

                                    // Ask once; the answer applies to all selected frames
                                    asksLight = true;

                                    progressDialog.activate();

                                    JTextArea message =
                                            new JTextArea();
                                    String text = "This frame is a previous integration of light frames.";
                                    text += System.lineSeparator();
                                    text += System.lineSeparator();
                                    text += "Are you sure that you want to load all selected frames,";
                                    text += System.lineSeparator();
                                    text += "including previous integrations, as light frames for a new integration?";
                                    text += System.lineSeparator();
                                    text += System.lineSeparator();
                                    text += "This choice will be applied to all frames that were selected to be loaded.";

                                    message.append(text);

                                    String title = "Do you want to load this integration as a Light frame?";

                                    ConfirmDialog confirmDialog = new ConfirmDialog();
                                    // Only 0 is taken as acceptance. Any other value keeps this
                                    // file, and the rest of the batch, as integrations.
                                    int choice = confirmDialog.askConfirm (title, message, newFilesTemp[i]);

                                    progressDialog.deactivate();

                                    if (choice == 0) {

                                        //User choice: add as light frame...
                                        loadIntegrationsAsLights = true;
                                        // Clearing both tags makes the second pass skip the linear
                                        // and Bayer branches and store the file under the chosen
                                        // type, frameTypes[0], which matches the light count made
                                        // here.
                                        newFramesLinearTags[i] = false;
                                        newFramesBayerColorTags[i] = false;
                                        lightCount = lightCount + 1;

                                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString());
                                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                                "FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    } else {

                                        //User choice: add as integration...
                                        loadIntegrationsAsLights = false;
                                        // The linear tag stays set, so the second pass stores the
                                        // file with the integrations. asksLight is now true and
                                        // loadIntegrationsAsLights false, so later files go
                                        // straight to the integration branch below.
                                        newFramesLinearTags[i] = true;
                                        integrationCount = integrationCount + 1;

                                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                                "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    }

                                } else if (loadIntegrationsAsLights) {

                                    // Applies the earlier yes to later files without asking.
                                    newFramesLinearTags[i] = false;
                                    newFramesBayerColorTags[i] = false;
                                    lightCount = lightCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else {

                                    // Reached after a no, or when the chosen type is not
                                    // frameTypes[0] while auto-select is on.
                                    newFramesLinearTags[i] = true;
                                    integrationCount = integrationCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                }

                            } else {

                                // Without auto-select, the loader's linear and Bayer findings are
                                // dropped and the file is counted by its chosen type, like a
                                // non-FITS file. A chosen type that none of the branches below
                                // names adds to no counter.
                                newFramesLinearTags[i] = false;
                                newFramesBayerColorTags[i] = false;

                                // The chosen-type branches below repeat in three more places: for
                                // Bayer files whose tag is cleared, for FITS files without tags,
                                // and for non-FITS files.
                                if (frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {
                                    lightCount = lightCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[1])) {
                                    flatCount = flatCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[2])) {
                                    darkCount = darkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[3])) {
                                    biasCount = biasCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {
                                    integrationCount = integrationCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[4])) {
                                    processedCount = processedCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[11])) {
                                    darkFlatDarkCount = darkFlatDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[8])) {
                                    masterDarkCount = masterDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    // Every master type counted, whether by chosen type or by
                                    // metadata, sets IntegrationController.masterFramesFound. This
                                    // class only ever sets it to true.
                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[6])) {

                                    // With chosen type frameTypes[6], a linear FITS file is only
                                    // logged here. It is neither counted nor marked in
                                    // acceptedBadPixelMap, so the second pass skips it.
                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " is not a Bad Pixel Map!!!");
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                            + " is not a Bad Pixel Map!", null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[7])) {
                                    masterFlatCount = masterFlatCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[9])) {
                                    masterBiasCount = masterBiasCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[12])) {
                                    masterDarkFlatDarkCount = masterDarkFlatDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                }

                            }

                        } else {

                            // A linear FITS file chosen as frameTypes[10] is always counted as
                            // an integration.
                            newFramesLinearTags[i] = true;
                            integrationCount = integrationCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        }

                    } else if (newFramesBayerColorTags[i]) {

                        // The file goes to the metadata-only branch at the end of this block only
                        // when its metadata type equals the chosen type and is one of frameTypes
                        // 6, 7, 8, 9 or 12. Every other Bayer FITS file enters here. For example,
                        // a file chosen as frameTypes[8] whose metadata also says frameTypes[8]
                        // skips this part and is counted by its metadata.
                        if (!frameAddedType.equals(metaDataValues[i])
                                || !(metaDataValues[i].equals(AstroPixelProcessor.frameTypes[8])
                                || metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])
                                || metaDataValues[i].equals(AstroPixelProcessor.frameTypes[7])
                                || metaDataValues[i].equals(AstroPixelProcessor.frameTypes[9])
                                || metaDataValues[i].equals(AstroPixelProcessor.frameTypes[12]))) {

                            // With auto-select on and a metadata type different from the chosen
                            // one, the metadata wins. The Bayer tag stays true, and the file is
                            // counted under its metadata type when that is one of the five listed
                            // below. For example, a file chosen as frameTypes[0] whose metadata
                            // says frameTypes[7] is counted as a master flat. A metadata type
                            // outside the five adds to no counter.
                            if (AstroPixelProcessor.autoSelectBox.isSelected()
                                    && !frameAddedType.equals(metaDataValues[i])) {

                                // Use the frame type found in the metadata:
                                newFramesBayerColorTags[i] = true;

                                if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[8])) {
                                    masterDarkCount = masterDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {
                                    badPixelMapCount = badPixelMapCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Bad Pixel Map: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Bad Pixel Map: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[7])) {
                                    masterFlatCount = masterFlatCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[9])) {
                                    masterBiasCount = masterBiasCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[12])) {
                                    masterDarkFlatDarkCount = masterDarkFlatDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                }

                            } else {

                                // Use the frame type chosen by the user:
                                newFramesBayerColorTags[i] = false;

                                // Reached when auto-select is off, or when the metadata equals a
                                // chosen type outside the five. Clearing the Bayer tag sends the
                                // file to the chosen-type branches in the second pass. A metadata
                                // type of frameTypes[6] is only logged here, and the file is still
                                // counted by its chosen type.
                                if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {
                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " is a Bad Pixel Map!!!");
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                            + " is not a Bad Pixel Map!", null, 0, 0);
                                }

                                if (frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {
                                    lightCount = lightCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[1])) {
                                    flatCount = flatCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[2])) {
                                    darkCount = darkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[3])) {
                                    biasCount = biasCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {
                                    integrationCount = integrationCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[4])) {
                                    processedCount = processedCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[11])) {
                                    darkFlatDarkCount = darkFlatDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[8])) {
                                    masterDarkCount = masterDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[7])) {
                                    masterFlatCount = masterFlatCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[9])) {
                                    masterBiasCount = masterBiasCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[12])) {
                                    masterDarkFlatDarkCount = masterDarkFlatDarkCount + 1;

                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString());
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                                    IntegrationController.masterFramesFound = true;

                                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[6])) {

                                    // The chosen type is frameTypes[6] but the metadata type
                                    // differs, since an equal pair would have taken the
                                    // metadata-only branch. The user is therefore asked about this
                                    // one file, unlike the single question for linear files.
                                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " does not seem to be a Bad Pixel Map!!!");
                                    progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                            "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                            + " does not seem to be a Bad Pixel Map!", null, 0, 0);

                                    progressDialog.activate();

                                    JTextArea message =
                                            new JTextArea();
                                    String text = "This frame does not appear to be a Bad Pixel Map";
                                    text += System.lineSeparator();
                                    text += System.lineSeparator();
                                    text += "The appropriate frame type \"Bad Pixel Map\" metadata is missing.";
                                    text += System.lineSeparator();
                                    text += System.lineSeparator();
                                    text += "Are you sure that you want to load it as a Bad Pixel Map?";

                                    message.append(text);

                                    String title = "Do you want to load this frame as a Bad Pixel Map?";

                                    ConfirmDialog confirmDialog = new ConfirmDialog();
                                    // The answer is stored per file, and pass two reads it for
                                    // that file only.
                                    int choice = confirmDialog.askConfirm (title, message, newFilesTemp[i]);

                                    progressDialog.deactivate();

                                    // Only a 0 answer counts the file and marks it in
                                    // acceptedBadPixelMap; any other answer leaves it out of every
                                    // list.
                                    if (choice == 0) {

                                        //User choice: add as Bad Pixel Map...
                                        badPixelMapCount = badPixelMapCount + 1;
                                        IntegrationController.masterFramesFound = true;
                                        acceptedBadPixelMap[i] = true;

                                    } else {

                                        //User choice: skip the frame...
                                        acceptedBadPixelMap[i] = false;

                                    }

                                }

                            }

                        } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[8])) {
                            // The chosen and metadata types agree on one of the five master or map
                            // types, so the file is counted by metadata. Its Bayer tag stays true,
                            // so the second pass also stores it by metadata.
                            masterDarkCount = masterDarkCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {
                            badPixelMapCount = badPixelMapCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Bad Pixel Map: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Bad Pixel Map: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[7])) {
                            masterFlatCount = masterFlatCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[9])) {
                            masterBiasCount = masterBiasCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[12])) {
                            masterDarkFlatDarkCount = masterDarkFlatDarkCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        }

                    } else {

                        // A FITS file with none of the flipped, linear or Bayer tags is handled
                        // like a non-FITS file: it is counted by its chosen type, with a per-file
                        // confirmation when that type is frameTypes[6].
                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {
                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " is a Bad Pixel Map!!!");
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                    + " is not a Bad Pixel Map!", null, 0, 0);
                        }

                        if (frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {
                            lightCount = lightCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[1])) {
                            flatCount = flatCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[2])) {
                            darkCount = darkCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[3])) {
                            biasCount = biasCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {
                            integrationCount = integrationCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[4])) {
                            processedCount = processedCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[11])) {
                            darkFlatDarkCount = darkFlatDarkCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[8])) {
                            masterDarkCount = masterDarkCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[6])) {

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " does not seem to be a Bad Pixel Map!!!");
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                    + " does not seem to be a Bad Pixel Map!", null, 0, 0);

                            // Same per-file bad pixel map confirmation as in the Bayer branch; the
                            // answer goes into acceptedBadPixelMap for the second pass.
                            progressDialog.activate();

                            JTextArea message =
                                    new JTextArea();
                            String text = "This frame does not appear to be a Bad Pixel Map";
                            text += System.lineSeparator();
                            text += System.lineSeparator();
                            text += "The appropriate frame type \"Bad Pixel Map\" metadata is missing.";
                            text += System.lineSeparator();
                            text += System.lineSeparator();
                            text += "Are you sure that you want to load it as a Bad Pixel Map?";

                            message.append(text);

                            String title = "Do you want to load this frame as a Bad Pixel Map?";

                            ConfirmDialog confirmDialog = new ConfirmDialog();
                            int choice = confirmDialog.askConfirm (title, message, newFilesTemp[i]);

                            progressDialog.deactivate();

                            if (choice == 0) {

                                //User choice: add as Bad Pixel Map...
                                badPixelMapCount = badPixelMapCount + 1;
                                IntegrationController.masterFramesFound = true;
                                acceptedBadPixelMap[i] = true;

                            } else {

                                //User choice: skip the frame...
                                acceptedBadPixelMap[i] = false;

                            }

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[7])) {
                            masterFlatCount = masterFlatCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[9])) {
                            masterBiasCount = masterBiasCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[12])) {
                            masterDarkFlatDarkCount = masterDarkFlatDarkCount + 1;

                            ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString());
                            progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                    "FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                            IntegrationController.masterFramesFound = true;

                        }

                    }

                } else {

                    // All non-FITS files:
                    if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {
                        // For non-FITS files the loader's tags play no part. A metadata type of
                        // frameTypes[6] is only logged, and the chosen type alone decides the
                        // count.
                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " is a Bad Pixel Map!!!");
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                + " is not a Bad Pixel Map!", null, 0, 0);
                    }

                    if (frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {
                        lightCount = lightCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding light frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[1])) {
                        flatCount = flatCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[2])) {
                        darkCount = darkCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding dark frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[3])) {
                        biasCount = biasCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding bias frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {
                        integrationCount = integrationCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding integration frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[4])) {
                        processedCount = processedCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding processed frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[11])) {
                        darkFlatDarkCount = darkFlatDarkCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: adding dark flat frame: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[8])) {
                        masterDarkCount = masterDarkCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: found Master Dark: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        IntegrationController.masterFramesFound = true;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[6])) {

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: !!! " + newFilesTemp[i].getName().toString() + " does not seem to be a Bad Pixel Map!!!");
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: " + newFilesTemp[i].getName().toString()
                                + " does not seem to be a Bad Pixel Map!", null, 0, 0);

                        // The third copy of the bad pixel map confirmation, for non-FITS files
                        // chosen as frameTypes[6].
                        progressDialog.activate();

                        JTextArea message =
                                new JTextArea();
                        String text = "This frame does not appear to be a Bad Pixel Map";
                        text += System.lineSeparator();
                        text += System.lineSeparator();
                        text += "The appropriate frame type \"Bad Pixel Map\" metadata is missing.";
                        text += System.lineSeparator();
                        text += System.lineSeparator();
                        text += "Are you sure that you want to load it as a Bad Pixel Map?";

                        message.append(text);

                        String title = "Do you want to load this frame as a Bad Pixel Map?";

                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        int choice = confirmDialog.askConfirm (title, message, newFilesTemp[i]);

                        progressDialog.deactivate();

                        if (choice == 0) {

                            //User choice: add as Bad Pixel Map...
                            badPixelMapCount = badPixelMapCount + 1;
                            IntegrationController.masterFramesFound = true;
                            acceptedBadPixelMap[i] = true;

                        } else {

                            //User choice: skip the frame...
                            acceptedBadPixelMap[i] = false;

                        }

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[7])) {
                        masterFlatCount = masterFlatCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: found Master Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        IntegrationController.masterFramesFound = true;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[9])) {
                        masterBiasCount = masterBiasCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: found Master Bias: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        IntegrationController.masterFramesFound = true;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[12])) {
                        masterDarkFlatDarkCount = masterDarkFlatDarkCount + 1;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString());
                        progressDialog.sendToConsole("writeLineToConsoleString", 0, 0,
                                "FRAME DETAILS UPDATER: found Master Dark Flat: " + newFilesTemp[i].getName().toString(), null, 0, 0);

                        IntegrationController.masterFramesFound = true;

                    }

                }

                // Lets a cancel from the progress dialog stop the pass between files, before
                // another confirmation dialog can be shown.
                if (isCancelled()) {
                    return null;
                }

            }

            if (isCancelled()) {
                return null;
            }

            /////////////////////////////////////////////////////////////////////////////////////////////////////
            // 2B. Sort the new files per frame type
            /////////////////////////////////////////////////////////////////////////////////////////////////////

            File[] newLightFiles = null;
            File[] newIntegrationFiles = null;
            File[] newDarkFiles = null;
            File[] newMasterDarkFiles = null;
            File[] newDarkFlatFiles = null;
            File[] newMasterDarkFlatFiles = null;
            File[] newFlatFiles = null;
            File[] newMasterFlatFiles = null;
            File[] newBiasFiles = null;
            File[] newMasterBiasFiles = null;
            File[] newBadPixelMapFiles = null;
            File[] newProcessedFiles = null;
            File[] newRejectionMapFiles = null;
            File[] newNormalizationMapFiles = null;
            File[] newWeightMapFiles = null;

            if (isCancelled()) {
                return null;
            }

            // Arrays are allocated only for types with a nonzero count. A null array therefore
            // means no new file of that type, and step 2C skips that type entirely.
            if (lightCount != 0) {
                newLightFiles = new File[lightCount];
            }

            if (integrationCount != 0) {
                newIntegrationFiles = new File[integrationCount];
            }

            if (darkCount != 0) {
                newDarkFiles = new File[darkCount];
            }

            if (masterDarkCount != 0) {
                newMasterDarkFiles = new File[masterDarkCount];
            }

            if (darkFlatDarkCount != 0) {
                newDarkFlatFiles = new File[darkFlatDarkCount];
            }

            if (masterDarkFlatDarkCount != 0) {
                newMasterDarkFlatFiles = new File[masterDarkFlatDarkCount];
            }

            if (flatCount != 0) {
                newFlatFiles = new File[flatCount];
            }

            if (masterFlatCount != 0) {
                newMasterFlatFiles = new File[masterFlatCount];
            }

            if (biasCount != 0) {
                newBiasFiles = new File[biasCount];
            }

            if (masterBiasCount != 0) {
                newMasterBiasFiles = new File[masterBiasCount];
            }

            if (badPixelMapCount != 0) {
                newBadPixelMapFiles = new File[badPixelMapCount];
            }

            if (processedCount != 0) {
                newProcessedFiles = new File[processedCount];
            }

            if (rejectionCount != 0) {
                newRejectionMapFiles = new File[rejectionCount];
            }

            if (normalizationCount != 0) {
                newNormalizationMapFiles = new File[normalizationCount];
            }

            if (weightCount != 0) {
                newWeightMapFiles = new File[weightCount];
            }

            if (isCancelled()) {
                return null;
            }

            // Running write positions, one per type, which the second pass advances as it places
            // each file.
            int lightIndex = 0;
            int integrationIndex = 0;
            int flatIndex = 0;
            int masterFlatIndex = 0;
            int darkIndex = 0;
            int masterDarkIndex = 0;
            int darkFlatIndex = 0;
            int masterDarkFlatIndex = 0;
            int biasIndex = 0;
            int masterBiasIndex = 0;
            int badPixelMapIndex = 0;
            int processedIndex = 0;
            int rejectionIndex = 0;
            int normalizationIndex = 0;
            int weightIndex = 0;

            // Second pass: fills each array at its running index in the same branch order as the
            // counting pass, so each index ends equal to its count.
            for (int i = 0; i < newFilesTemp.length; i++) {

                // Non-FITS files skip the tag checks and go straight to the chosen-type branches
                // at the bottom.
                if (fileFormatsTmp[i].equals("FITS image")) {

                    // Flipped files go to the map lists by metadata type alone, matching the
                    // counts made for indexes 13, 14 and 15.
                    if (newFramesFlippedTags[i]) {

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[13])) {
                            newRejectionMapFiles[rejectionIndex] = newFilesTemp[i];
                            rejectionIndex = rejectionIndex + 1;
                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[14])) {
                            newNormalizationMapFiles[normalizationIndex] = newFilesTemp[i];
                            normalizationIndex = normalizationIndex + 1;
                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[15])) {
                            newWeightMapFiles[weightIndex] = newFilesTemp[i];
                            weightIndex = weightIndex + 1;
                        }

                    } else if (newFramesLinearTags[i]) {

                        // Every FITS file still tagged linear after the first pass is stored as an
                        // integration. This covers files the loader found linear and that were not
                        // turned into lights, whether after a no or with auto-select on and
                        // another chosen type.
                        newIntegrationFiles[integrationIndex] = newFilesTemp[i];
                        integrationIndex = integrationIndex + 1;

                    } else if (newFramesBayerColorTags[i]) {

                        // Bayer-tagged files, whose tag survived the first pass, are stored by
                        // metadata type among the five master and map types.
                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[8])) {
                            newMasterDarkFiles[masterDarkIndex] = newFilesTemp[i];
                            masterDarkIndex = masterDarkIndex + 1;
                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[6])) {
                            newBadPixelMapFiles[badPixelMapIndex] = newFilesTemp[i];
                            badPixelMapIndex = badPixelMapIndex + 1;
                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[7])) {
                            newMasterFlatFiles[masterFlatIndex] = newFilesTemp[i];
                            masterFlatIndex = masterFlatIndex + 1;
                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[9])) {
                            newMasterBiasFiles[masterBiasIndex] = newFilesTemp[i];
                            masterBiasIndex = masterBiasIndex + 1;
                        }

                        if (metaDataValues[i].equals(AstroPixelProcessor.frameTypes[12])) {
                            newMasterDarkFlatFiles[masterDarkFlatIndex] = newFilesTemp[i];
                            masterDarkFlatIndex = masterDarkFlatIndex + 1;
                        }

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {
                        // FITS files with neither tag, including those whose tags the first pass
                        // cleared, are stored by their chosen type.
                        newLightFiles[lightIndex] = newFilesTemp[i];
                        lightIndex = lightIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[1])) {
                        newFlatFiles[flatIndex] = newFilesTemp[i];
                        flatIndex = flatIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[2])) {
                        newDarkFiles[darkIndex] = newFilesTemp[i];
                        darkIndex = darkIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[3])) {
                        newBiasFiles[biasIndex] = newFilesTemp[i];
                        biasIndex = biasIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {
                        newIntegrationFiles[integrationIndex] = newFilesTemp[i];
                        integrationIndex = integrationIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[4])) {
                        newProcessedFiles[processedIndex] = newFilesTemp[i];
                        processedIndex = processedIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[11])) {
                        newDarkFlatFiles[darkFlatIndex] = newFilesTemp[i];
                        darkFlatIndex = darkFlatIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[8])) {
                        newMasterDarkFiles[masterDarkIndex] = newFilesTemp[i];
                        masterDarkIndex = masterDarkIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[6])) {
                        // A declined bad pixel map was not counted, so it is skipped here and the
                        // array stays sized to the files it holds.
                        if (acceptedBadPixelMap[i]) {
                            newBadPixelMapFiles[badPixelMapIndex] = newFilesTemp[i];
                            badPixelMapIndex = badPixelMapIndex + 1;
                        }

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[7])) {
                        newMasterFlatFiles[masterFlatIndex] = newFilesTemp[i];
                        masterFlatIndex = masterFlatIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[9])) {
                        newMasterBiasFiles[masterBiasIndex] = newFilesTemp[i];
                        masterBiasIndex = masterBiasIndex + 1;

                    } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[12])) {
                        newMasterDarkFlatFiles[masterDarkFlatIndex] = newFilesTemp[i];
                        masterDarkFlatIndex = masterDarkFlatIndex + 1;

                    }

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[0])) {
                    // Non-FITS files are stored by chosen type only, tested in the same order as
                    // the FITS chosen-type branches above.
                    newLightFiles[lightIndex] = newFilesTemp[i];
                    lightIndex = lightIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[1])) {
                    newFlatFiles[flatIndex] = newFilesTemp[i];
                    flatIndex = flatIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[2])) {
                    newDarkFiles[darkIndex] = newFilesTemp[i];
                    darkIndex = darkIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[3])) {
                    newBiasFiles[biasIndex] = newFilesTemp[i];
                    biasIndex = biasIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[10])) {
                    newIntegrationFiles[integrationIndex] = newFilesTemp[i];
                    integrationIndex = integrationIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[4])) {
                    newProcessedFiles[processedIndex] = newFilesTemp[i];
                    processedIndex = processedIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[11])) {
                    newDarkFlatFiles[darkFlatIndex] = newFilesTemp[i];
                    darkFlatIndex = darkFlatIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[8])) {
                    newMasterDarkFiles[masterDarkIndex] = newFilesTemp[i];
                    masterDarkIndex = masterDarkIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[6])) {
                    if (acceptedBadPixelMap[i]) {
                        newBadPixelMapFiles[badPixelMapIndex] = newFilesTemp[i];
                        badPixelMapIndex = badPixelMapIndex + 1;
                    }

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[7])) {
                    newMasterFlatFiles[masterFlatIndex] = newFilesTemp[i];
                    masterFlatIndex = masterFlatIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[9])) {
                    newMasterBiasFiles[masterBiasIndex] = newFilesTemp[i];
                    masterBiasIndex = masterBiasIndex + 1;

                } else if (frameAddedType.equals(AstroPixelProcessor.frameTypes[12])) {
                    newMasterDarkFlatFiles[masterDarkFlatIndex] = newFilesTemp[i];
                    masterDarkFlatIndex = masterDarkFlatIndex + 1;

                }

                if (isCancelled()) {
                    return null;
                }

            }

            /////////////////////////////////////////////////////////////////////////////////////////////////////
            // 2C. Merge the new files with the already loaded ones, skipping duplicates
            /////////////////////////////////////////////////////////////////////////////////////////////////////

            if (isCancelled()) {
                return null;
            }

            // 2C1. Light frames
            if (newLightFiles != null) {

                // Makes two passes over the new files against the snapshot. The first counts files
                // whose absolute path is not yet loaded, to size the merged array. The second
                // appends those files after the old entries, in their new order. For example, old
                // [a, b] and new [b, c] give a count of 1, lightFileCount 3 and lightFiles [a, b,
                // c]. This merge compares getAbsolutePath, whereas step 1 compared toString forms.
                if (lightFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded light frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded light frames");

                    int newLength = 0;

                    for (int i = 0; i < newLightFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < lightFilesTemp.length; j1++) {

                            // Cancellation is checked in the innermost loop, so a long comparison
                            // can stop early. Nothing has been replaced yet during this counting
                            // pass.
                            if (isCancelled()) {
                                return null;
                            }

                            if (newLightFiles[i].getAbsolutePath().equals(lightFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    // The count field is set together with the array. Step 3 reads it as the
                    // number of entries to copy from this array into fileTable.
                    IntegrationController.lightFileCount = lightFilesTemp.length + newLength;
                    IntegrationController.lightFiles = new File[IntegrationController.lightFileCount];
                    // The old entries keep their positions at the front, so existing frames keep
                    // their order across updates.
                    System.arraycopy(lightFilesTemp, 0, IntegrationController.lightFiles, 0, lightFilesTemp.length);

                    // i counts the files appended so far, each placed at lightFilesTemp.length +
                    // i. i ends equal to newLength, which fills the array exactly.
                    int i = 0;
                    for (int i0 = 0; i0 < newLightFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < lightFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newLightFiles[i0].getAbsolutePath().equals(lightFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.lightFiles[lightFilesTemp.length + i] = newLightFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    // With no light frames loaded yet, the new ones are copied into a fresh array
                    // of the same length, and the count becomes that length.
                    IntegrationController.lightFileCount = newLightFiles.length;
                    IntegrationController.lightFiles = new File[IntegrationController.lightFileCount];
                    System.arraycopy(newLightFiles, 0, IntegrationController.lightFiles, 0, newLightFiles.length);

                }

            }

            if (isCancelled()) {
                return null;
            }

            // 2C2. Integration frames
            if (newIntegrationFiles != null) {

                // Integration frames merge the same way as light frames. New integrations include
                // linear FITS files kept as integrations and files chosen as frameTypes[10].
                if (integrationFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded integration frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded integration frames");

                    int newLength = 0;

                    for (int i = 0; i < newIntegrationFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < integrationFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newIntegrationFiles[i].getAbsolutePath().equals(integrationFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    // For example, two loaded integrations and three new ones, one of them already
                    // loaded, give integrationFileCount 2 + 2 = 4.
                    IntegrationController.integrationFileCount = integrationFilesTemp.length + newLength;
                    IntegrationController.integrationFiles = new File[IntegrationController.integrationFileCount];
                    // System.arraycopy copies File references, so the merged array shares its
                    // entries with the snapshot.
                    System.arraycopy(integrationFilesTemp, 0, IntegrationController.integrationFiles, 0, integrationFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newIntegrationFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < integrationFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newIntegrationFiles[i0].getAbsolutePath().equals(integrationFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.integrationFiles[integrationFilesTemp.length + i] = newIntegrationFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.integrationFileCount = newIntegrationFiles.length;
                    IntegrationController.integrationFiles = new File[IntegrationController.integrationFileCount];
                    System.arraycopy(newIntegrationFiles, 0, IntegrationController.integrationFiles, 0, newIntegrationFiles.length);
                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C3. Dark frames
            if (newDarkFiles != null) {

                // Dark frames use the same two-pass merge keyed on absolute path, with the
                // snapshot's entries kept first in their old order.
                if (darkFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded dark frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded dark frames");

                    int newLength = 0;

                    for (int i = 0; i < newDarkFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < darkFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newDarkFiles[i].getAbsolutePath().equals(darkFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    // darkFileCount becomes the old length plus the number of new files not found
                    // by path.
                    IntegrationController.darkFileCount = darkFilesTemp.length + newLength;
                    IntegrationController.darkFiles = new File[IntegrationController.darkFileCount];
                    System.arraycopy(darkFilesTemp, 0, IntegrationController.darkFiles, 0, darkFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newDarkFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < darkFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newDarkFiles[i0].getAbsolutePath().equals(darkFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.darkFiles[darkFilesTemp.length + i] = newDarkFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.darkFileCount = newDarkFiles.length;
                    IntegrationController.darkFiles = new File[IntegrationController.darkFileCount];
                    System.arraycopy(newDarkFiles, 0, IntegrationController.darkFiles, 0, newDarkFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C4. Master Dark frames
            if (newMasterDarkFiles != null) {

                // Master darks come from the chosen type frameTypes[8] or from Bayer FITS
                // metadata. Both sources were stored in newMasterDarkFiles and are merged here
                // together.
                if (masterDarkFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark frames");

                    int newLength = 0;

                    for (int i = 0; i < newMasterDarkFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterDarkFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterDarkFiles[i].getAbsolutePath().equals(masterDarkFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.masterDarkFileCount = masterDarkFilesTemp.length + newLength;
                    IntegrationController.masterDarkFiles = new File[IntegrationController.masterDarkFileCount];
                    System.arraycopy(masterDarkFilesTemp, 0, IntegrationController.masterDarkFiles, 0, masterDarkFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newMasterDarkFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterDarkFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterDarkFiles[i0].getAbsolutePath().equals(masterDarkFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.masterDarkFiles[masterDarkFilesTemp.length + i] = newMasterDarkFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.masterDarkFileCount = newMasterDarkFiles.length;
                    IntegrationController.masterDarkFiles = new File[IntegrationController.masterDarkFileCount];
                    System.arraycopy(newMasterDarkFiles, 0, IntegrationController.masterDarkFiles, 0, newMasterDarkFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C5. Dark Flat frames
            if (newDarkFlatFiles != null) {

                // Dark flats are counted under frameTypes[11] in the classification and merged
                // here by path like the others.
                if (darkFlatFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded dark flat frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded dark flat frames");

                    int newLength = 0;

                    for (int i = 0; i < newDarkFlatFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < darkFlatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newDarkFlatFiles[i].getAbsolutePath().equals(darkFlatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.darkFlatFileCount = darkFlatFilesTemp.length + newLength;
                    IntegrationController.darkFlatFiles = new File[IntegrationController.darkFlatFileCount];
                    System.arraycopy(darkFlatFilesTemp, 0, IntegrationController.darkFlatFiles, 0, darkFlatFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newDarkFlatFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < darkFlatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newDarkFlatFiles[i0].getAbsolutePath().equals(darkFlatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.darkFlatFiles[darkFlatFilesTemp.length + i] = newDarkFlatFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.darkFlatFileCount = newDarkFlatFiles.length;
                    IntegrationController.darkFlatFiles = new File[IntegrationController.darkFlatFileCount];
                    System.arraycopy(newDarkFlatFiles, 0, IntegrationController.darkFlatFiles, 0, newDarkFlatFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C6. Master Dark Flat frames
            if (newMasterDarkFlatFiles != null) {

                // Master dark flats, frameTypes[12], merged by absolute path; they come from the
                // chosen type or from Bayer FITS metadata.
                if (masterDarkFlatFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark Flat frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Dark Flat frames");

                    int newLength = 0;

                    for (int i = 0; i < newMasterDarkFlatFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterDarkFlatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterDarkFlatFiles[i].getAbsolutePath().equals(masterDarkFlatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.masterDarkFlatFileCount = masterDarkFlatFilesTemp.length + newLength;
                    IntegrationController.masterDarkFlatFiles = new File[IntegrationController.masterDarkFlatFileCount];
                    System.arraycopy(masterDarkFlatFilesTemp, 0, IntegrationController.masterDarkFlatFiles, 0, masterDarkFlatFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newMasterDarkFlatFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterDarkFlatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterDarkFlatFiles[i0].getAbsolutePath().equals(masterDarkFlatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.masterDarkFlatFiles[masterDarkFlatFilesTemp.length + i] = newMasterDarkFlatFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.masterDarkFlatFileCount = newMasterDarkFlatFiles.length;
                    IntegrationController.masterDarkFlatFiles = new File[IntegrationController.masterDarkFlatFileCount];
                    System.arraycopy(newMasterDarkFlatFiles, 0, IntegrationController.masterDarkFlatFiles, 0, newMasterDarkFlatFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C7. Flat frames
            if (newFlatFiles != null) {

                // A flat that is already loaded by path is not added twice, even when the new
                // selection lists it again.
                if (flatFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded flat frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded flat frames");

                    int newLength = 0;

                    for (int i = 0; i < newFlatFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < flatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newFlatFiles[i].getAbsolutePath().equals(flatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.flatFileCount = flatFilesTemp.length + newLength;
                    IntegrationController.flatFiles = new File[IntegrationController.flatFileCount];
                    System.arraycopy(flatFilesTemp, 0, IntegrationController.flatFiles, 0, flatFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newFlatFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < flatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newFlatFiles[i0].getAbsolutePath().equals(flatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.flatFiles[flatFilesTemp.length + i] = newFlatFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.flatFileCount = newFlatFiles.length;
                    IntegrationController.flatFiles = new File[IntegrationController.flatFileCount];
                    System.arraycopy(newFlatFiles, 0, IntegrationController.flatFiles, 0, newFlatFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C8. Master Flat frames
            if (newMasterFlatFiles != null) {

                // Master flats come from the chosen type frameTypes[7] or from Bayer FITS
                // metadata.
                if (masterFlatFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Flat frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Flat frames");

                    int newLength = 0;

                    for (int i = 0; i < newMasterFlatFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterFlatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterFlatFiles[i].getAbsolutePath().equals(masterFlatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.masterFlatFileCount = masterFlatFilesTemp.length + newLength;
                    IntegrationController.masterFlatFiles = new File[IntegrationController.masterFlatFileCount];
                    System.arraycopy(masterFlatFilesTemp, 0, IntegrationController.masterFlatFiles, 0, masterFlatFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newMasterFlatFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterFlatFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterFlatFiles[i0].getAbsolutePath().equals(masterFlatFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.masterFlatFiles[masterFlatFilesTemp.length + i] = newMasterFlatFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.masterFlatFileCount = newMasterFlatFiles.length;
                    IntegrationController.masterFlatFiles = new File[IntegrationController.masterFlatFileCount];
                    System.arraycopy(newMasterFlatFiles, 0, IntegrationController.masterFlatFiles, 0, newMasterFlatFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C9. Bias frames
            if (newBiasFiles != null) {

                // Bias frames, frameTypes[3], merged by absolute path.
                if (biasFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded bias frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded bias frames");

                    int newLength = 0;

                    for (int i = 0; i < newBiasFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < biasFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newBiasFiles[i].getAbsolutePath().equals(biasFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.biasFileCount = biasFilesTemp.length + newLength;
                    IntegrationController.biasFiles = new File[IntegrationController.biasFileCount];
                    System.arraycopy(biasFilesTemp, 0, IntegrationController.biasFiles, 0, biasFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newBiasFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < biasFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newBiasFiles[i0].getAbsolutePath().equals(biasFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.biasFiles[biasFilesTemp.length + i] = newBiasFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.biasFileCount = newBiasFiles.length;
                    IntegrationController.biasFiles = new File[IntegrationController.biasFileCount];
                    System.arraycopy(newBiasFiles, 0, IntegrationController.biasFiles, 0, newBiasFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C10. Master Bias frames
            if (newMasterBiasFiles != null) {

                // Master biases come from the chosen type frameTypes[9] or from Bayer FITS
                // metadata.
                if (masterBiasFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Bias frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Master Bias frames");

                    int newLength = 0;

                    for (int i = 0; i < newMasterBiasFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterBiasFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterBiasFiles[i].getAbsolutePath().equals(masterBiasFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.masterBiasFileCount = masterBiasFilesTemp.length + newLength;
                    IntegrationController.masterBiasFiles = new File[IntegrationController.masterBiasFileCount];
                    System.arraycopy(masterBiasFilesTemp, 0, IntegrationController.masterBiasFiles, 0, masterBiasFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newMasterBiasFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < masterBiasFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newMasterBiasFiles[i0].getAbsolutePath().equals(masterBiasFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.masterBiasFiles[masterBiasFilesTemp.length + i] = newMasterBiasFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.masterBiasFileCount = newMasterBiasFiles.length;
                    IntegrationController.masterBiasFiles = new File[IntegrationController.masterBiasFileCount];
                    System.arraycopy(newMasterBiasFiles, 0, IntegrationController.masterBiasFiles, 0, newMasterBiasFiles.length);

                }
            }

            if (isCancelled()) {
                return null;
            }

            // 2C11. Bad Pixel Map frames
            if (newBadPixelMapFiles != null) {

                // Bad pixel maps hold only files counted by metadata or confirmed by the user.
                // Declined files were never placed in newBadPixelMapFiles.
                if (badPixelMapFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded Bad Pixel Map frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded Bad Pixel Map frames");

                    int newLength = 0;

                    for (int i = 0; i < newBadPixelMapFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < badPixelMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newBadPixelMapFiles[i].getAbsolutePath().equals(badPixelMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.badPixelMapFileCount = badPixelMapFilesTemp.length + newLength;
                    IntegrationController.badPixelMapFiles = new File[IntegrationController.badPixelMapFileCount];
                    System.arraycopy(badPixelMapFilesTemp, 0, IntegrationController.badPixelMapFiles, 0, badPixelMapFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newBadPixelMapFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < badPixelMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newBadPixelMapFiles[i0].getAbsolutePath().equals(badPixelMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.badPixelMapFiles[badPixelMapFilesTemp.length + i] = newBadPixelMapFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.badPixelMapFileCount = newBadPixelMapFiles.length;
                    IntegrationController.badPixelMapFiles = new File[IntegrationController.badPixelMapFileCount];
                    System.arraycopy(newBadPixelMapFiles, 0, IntegrationController.badPixelMapFiles, 0, newBadPixelMapFiles.length);

                }
            }

            // 2C12. Processed frames
            if (newProcessedFiles != null) {

                // Processed frames come from the chosen type frameTypes[4]. From here to the end
                // of step 2C, isCancelled is checked only inside the comparison loops, not between
                // type blocks.
                if (processedFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded processed frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded processed frames");

                    int newLength = 0;

                    for (int i = 0; i < newProcessedFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < processedFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newProcessedFiles[i].getAbsolutePath().equals(processedFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.processedFileCount = processedFilesTemp.length + newLength;
                    IntegrationController.processedFiles = new File[IntegrationController.processedFileCount];
                    System.arraycopy(processedFilesTemp, 0, IntegrationController.processedFiles, 0, processedFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newProcessedFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < processedFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newProcessedFiles[i0].getAbsolutePath().equals(processedFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.processedFiles[processedFilesTemp.length + i] = newProcessedFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.processedFileCount = newProcessedFiles.length;
                    IntegrationController.processedFiles = new File[IntegrationController.processedFileCount];
                    System.arraycopy(newProcessedFiles, 0, IntegrationController.processedFiles, 0, newProcessedFiles.length);

                }
            }

            // 2C13. Rejection Map frames
            if (newRejectionMapFiles != null) {

                // Rejection maps come only from flipped FITS files whose metadata type is
                // frameTypes[13].
                if (rejectionMapFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded rejection map frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded rejection map frames");

                    int newLength = 0;

                    for (int i = 0; i < newRejectionMapFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < rejectionMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newRejectionMapFiles[i].getAbsolutePath().equals(rejectionMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.rejectionMapFileCount = rejectionMapFilesTemp.length + newLength;
                    IntegrationController.rejectionMapFiles = new File[IntegrationController.rejectionMapFileCount];
                    System.arraycopy(rejectionMapFilesTemp, 0, IntegrationController.rejectionMapFiles, 0, rejectionMapFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newRejectionMapFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < rejectionMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newRejectionMapFiles[i0].getAbsolutePath().equals(rejectionMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.rejectionMapFiles[rejectionMapFilesTemp.length + i] = newRejectionMapFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.rejectionMapFileCount = newRejectionMapFiles.length;
                    IntegrationController.rejectionMapFiles = new File[IntegrationController.rejectionMapFileCount];
                    System.arraycopy(newRejectionMapFiles, 0, IntegrationController.rejectionMapFiles, 0, newRejectionMapFiles.length);

                }
            }

            // 2C14. Normalization Map frames
            if (newNormalizationMapFiles != null) {

                // Normalization maps come only from flipped FITS files whose metadata type is
                // frameTypes[14].
                if (normalizationMapFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded normalization map frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded normalization map frames");

                    int newLength = 0;

                    for (int i = 0; i < newNormalizationMapFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < normalizationMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newNormalizationMapFiles[i].getAbsolutePath().equals(normalizationMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    IntegrationController.normalizationMapFileCount = normalizationMapFilesTemp.length + newLength;
                    IntegrationController.normalizationMapFiles = new File[IntegrationController.normalizationMapFileCount];
                    System.arraycopy(normalizationMapFilesTemp, 0, IntegrationController.normalizationMapFiles, 0, normalizationMapFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newNormalizationMapFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < normalizationMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newNormalizationMapFiles[i0].getAbsolutePath().equals(normalizationMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.normalizationMapFiles[normalizationMapFilesTemp.length + i] = newNormalizationMapFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.normalizationMapFileCount = newNormalizationMapFiles.length;
                    IntegrationController.normalizationMapFiles = new File[IntegrationController.normalizationMapFileCount];
                    System.arraycopy(newNormalizationMapFiles, 0, IntegrationController.normalizationMapFiles, 0, newNormalizationMapFiles.length);

                }
            }

            // 2C15. Weight Map frames
            if (newWeightMapFiles != null) {

                // Weight maps come only from flipped FITS files whose metadata type is
                // frameTypes[15].
                if (weightMapFilesTemp != null) {

                    progressDialog.sendToConsole("writeLineToConsoleString",
                            0, 0, "FRAME DETAILS UPDATER: checking for duplicates with already loaded weight map frames", null, 0, 0);
                    ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking for duplicates with already loaded weight map frames");

                    int newLength = 0;

                    for (int i = 0; i < newWeightMapFiles.length; i++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < weightMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newWeightMapFiles[i].getAbsolutePath().equals(weightMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            newLength = newLength + 1;
                        }

                    }

                    // As with the other types, the count is the old length plus the new files
                    // whose absolute paths are not already loaded.
                    IntegrationController.weightMapFileCount = weightMapFilesTemp.length + newLength;
                    IntegrationController.weightMapFiles = new File[IntegrationController.weightMapFileCount];
                    System.arraycopy(weightMapFilesTemp, 0, IntegrationController.weightMapFiles, 0, weightMapFilesTemp.length);

                    int i = 0;
                    for (int i0 = 0; i0 < newWeightMapFiles.length; i0++) {

                        boolean fileAlreadyLoaded = false;

                        for (int j1 = 0; j1 < weightMapFilesTemp.length; j1++) {

                            if (isCancelled()) {
                                return null;
                            }

                            if (newWeightMapFiles[i0].getAbsolutePath().equals(weightMapFilesTemp[j1].getAbsolutePath())) {
                                fileAlreadyLoaded = true;
                                break;
                            }

                        }

                        if (!fileAlreadyLoaded) {
                            IntegrationController.weightMapFiles[weightMapFilesTemp.length + i] = newWeightMapFiles[i0];
                            i = i + 1;
                        }

                    }

                } else {

                    IntegrationController.weightMapFileCount = newWeightMapFiles.length;
                    IntegrationController.weightMapFiles = new File[IntegrationController.weightMapFileCount];
                    System.arraycopy(newWeightMapFiles, 0, IntegrationController.weightMapFiles, 0, newWeightMapFiles.length);

                }
            }
        }

        if (isCancelled()) {
            return null;
        }

        // Progress 67 percent: all reading and merging is done, and only the table and rows remain
        // to be built.
        setProgress(Math.min(67, 100));

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 3. Rebuild the table of all files (row 0) and their frame types (row 1)
        /////////////////////////////////////////////////////////////////////////////////////////////////////

        progressDialog.sendToConsole("writeLineToConsoleString",
                0,
                0, "FRAME DETAILS UPDATER: rebuilding all frame details...", null, 0, 0);
        ConsolePanel.writeLine("FRAME DETAILS UPDATER: rebuilding all frame details...");

        // fileTable has two rows, each as long as the sum of all fifteen counts. Row 0 holds the
        // File of every loaded frame and row 1 its frame type name. The counts are read from
        // IntegrationController, so types untouched by this update keep their earlier counts.
        IntegrationController.fileTable =
                new Object[2][IntegrationController.lightFileCount + IntegrationController.darkFileCount + IntegrationController.flatFileCount
                        + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount + IntegrationController.integrationFileCount
                        + IntegrationController.masterDarkFileCount + IntegrationController.masterFlatFileCount + IntegrationController.masterBiasFileCount
                        + IntegrationController.processedFileCount + IntegrationController.darkFlatFileCount + IntegrationController.masterDarkFlatFileCount
                        + IntegrationController.rejectionMapFileCount + IntegrationController.normalizationMapFileCount + IntegrationController.weightMapFileCount];
        // offset is where a type's block starts in fileTable and number is its length. Each offset
        // is the sum of the counts of all blocks placed before it.
        int offset;
        int number;

        // 3A1: Light frames
        if (IntegrationController.lightFiles != null) {

            // Blocks go in a fixed order: light, flat, dark, dark flat, bias, bad pixel map,
            // master flat, master dark, master dark flat, master bias, integration, processed,
            // rejection map, normalization map and weight map. For example, 3 lights, 2 flats and
            // 4 darks occupy slots 0-2, 3-4 and 5-8.
            offset = 0;
            number = IntegrationController.lightFileCount;
            // arraycopy copies exactly lightFileCount entries, so the count must not exceed the
            // array's length.
            System.arraycopy(IntegrationController.lightFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                // Row 1 stores the frameTypes element itself. Step 4 compares it with equals to
                // choose each row's label and selection default.
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[0];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A2: Flat frames
        if (IntegrationController.flatFiles != null) {
            // Flats start right after the lights.
            offset = IntegrationController.lightFileCount;
            number = IntegrationController.flatFileCount;
            System.arraycopy(IntegrationController.flatFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[1];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A3: Dark frames
        if (IntegrationController.darkFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount;
            number = IntegrationController.darkFileCount;
            System.arraycopy(IntegrationController.darkFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[2];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A4: Dark Flat frames
        if (IntegrationController.darkFlatFiles != null) {
            // Dark flats sit between darks and bias. This differs from the merge order; only these
            // offsets define the table layout.
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount;
            number = IntegrationController.darkFlatFileCount;
            System.arraycopy(IntegrationController.darkFlatFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[11];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A5: Bias frames
        if (IntegrationController.biasFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount;
            number = IntegrationController.biasFileCount;
            System.arraycopy(IntegrationController.biasFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[3];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A6: Bad Pixel Map frames
        if (IntegrationController.badPixelMapFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount;
            number = IntegrationController.badPixelMapFileCount;
            System.arraycopy(IntegrationController.badPixelMapFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[6];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A7: Master Flat frames
        if (IntegrationController.masterFlatFiles != null) {
            // Master flats come before master darks in the table, although the merge handled
            // master darks first.
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount;
            number = IntegrationController.masterFlatFileCount;
            System.arraycopy(IntegrationController.masterFlatFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[7];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A8: Master Dark frames
        if (IntegrationController.masterDarkFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount;
            number = IntegrationController.masterDarkFileCount;
            System.arraycopy(IntegrationController.masterDarkFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[8];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A9: Master Dark Flat frames
        if (IntegrationController.masterDarkFlatFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount;
            number = IntegrationController.masterDarkFlatFileCount;
            System.arraycopy(IntegrationController.masterDarkFlatFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[12];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A10: Master Bias frames
        if (IntegrationController.masterBiasFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount + IntegrationController.masterDarkFlatFileCount;
            number = IntegrationController.masterBiasFileCount;
            System.arraycopy(IntegrationController.masterBiasFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[9];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A11: Integration frames
        if (IntegrationController.integrationFiles != null) {
            // Integrations follow the four master types, so their offset is the sum of ten counts.
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount + IntegrationController.masterDarkFlatFileCount
                    + IntegrationController.masterBiasFileCount;
            number = IntegrationController.integrationFileCount;
            System.arraycopy(IntegrationController.integrationFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[10];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A12: Processed frames
        if (IntegrationController.processedFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount + IntegrationController.masterDarkFlatFileCount
                    + IntegrationController.masterBiasFileCount + IntegrationController.integrationFileCount;
            number = IntegrationController.processedFileCount;
            System.arraycopy(IntegrationController.processedFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[4];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A13: Rejection Map frames
        if (IntegrationController.rejectionMapFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount + IntegrationController.masterDarkFlatFileCount
                    + IntegrationController.masterBiasFileCount + IntegrationController.integrationFileCount + IntegrationController.processedFileCount;
            number = IntegrationController.rejectionMapFileCount;
            System.arraycopy(IntegrationController.rejectionMapFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[13];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A14: Normalization Map frames
        if (IntegrationController.normalizationMapFiles != null) {
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount + IntegrationController.masterDarkFlatFileCount
                    + IntegrationController.masterBiasFileCount + IntegrationController.integrationFileCount + IntegrationController.processedFileCount
                    + IntegrationController.rejectionMapFileCount;
            number = IntegrationController.normalizationMapFileCount;
            System.arraycopy(IntegrationController.normalizationMapFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[14];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        // 3A15: Weight Map frames
        if (IntegrationController.weightMapFiles != null) {
            // Weight maps take the last block, so offset + number equals fileTable[0].length here.
            offset = IntegrationController.lightFileCount + IntegrationController.flatFileCount + IntegrationController.darkFileCount
                    + IntegrationController.darkFlatFileCount + IntegrationController.biasFileCount + IntegrationController.badPixelMapFileCount
                    + IntegrationController.masterFlatFileCount + IntegrationController.masterDarkFileCount + IntegrationController.masterDarkFlatFileCount
                    + IntegrationController.masterBiasFileCount + IntegrationController.integrationFileCount + IntegrationController.processedFileCount
                    + IntegrationController.rejectionMapFileCount + IntegrationController.normalizationMapFileCount;
            number = IntegrationController.weightMapFileCount;
            System.arraycopy(IntegrationController.weightMapFiles, 0, IntegrationController.fileTable[0], offset, number);

            for (int i1 = offset; i1 < offset + number; i1++) {
                IntegrationController.fileTable[1][i1] = AstroPixelProcessor.frameTypes[15];

                if (isCancelled()) {
                    return null;
                }

            }

        }

        if (isCancelled()) {
            return null;
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 4. REBUILD ALL FRAME DETAILS
        /////////////////////////////////////////////////////////////////////////////////////////////////////
        int extraColumns = AstroPixelProcessor.frameTableColumns.length;
        // The total number of loaded frames, old and new, not only the added ones. extraColumns,
        // read on the line above, is the full column count of the frame table.
        int addedFilesLength = IntegrationController.fileTable[0].length;

        // With no frames at all, a two-element array of nulls is returned. done() then sets both
        // frameRows and filterSessionRows to null, dropping any filter and session rows built
        // above.
        if (addedFilesLength == 0) {
            Object[] returnValues = new Object[2];
            returnValues[0] = null;
            returnValues[1] = null;
            return returnValues;
        }

        // Kept as a float for the progress formula in the row loop.
        float rowCount = addedFilesLength;
        Object[][] frameRowsTemp = new Object[addedFilesLength][extraColumns];

        // Progress drops to 0 here and rises to 69 a few lines later, before the row loop begins.
        setProgress(0);

        // Label counters start at 1 and are post-incremented as each label is built, so the first
        // frame of a type is numbered 1. They count old and new frames together, in table order.
        int lightCounter = 1;
        int integrationCounter = 1;
        int darkCounter = 1;
        int masterDarkCounter = 1;
        int darkFlatCounter = 1;
        int masterDarkFlatCounter = 1;
        int flatCounter = 1;
        int masterFlatCounter = 1;
        int biasCounter = 1;
        int masterBiasCounter = 1;
        int badPixelMapCounter = 1;
        int processedCounter = 1;
        int rejectionCounter = 1;
        int normalizationCounter = 1;
        int weightCounter = 1;

        if (isCancelled()) {
            return null;
        }

        setProgress(Math.min(69, 100));

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 4A. CHECK WHETHER FRAMES ARE ALREADY IDENTIFIED
        /////////////////////////////////////////////////////////////////////////////////////////////////////

        progressDialog.sendToConsole("writeLineToConsoleString",
                0, 0, "FRAME DETAILS UPDATER: checking if frames were identified earlier...", null, 0, 0);
        ConsolePanel.writeLine("FRAME DETAILS UPDATER: checking if frames were identified earlier...");

        // Number formats sized to the number of frames of each type:
        NumberFormat light;
        NumberFormat bias;
        NumberFormat dark;
        NumberFormat flat;
        NumberFormat darkFlat;

        // The ">= 10" parts repeat what the earlier else-if already ensures; 10000 or more falls
        // to fiveDigitFormat.
        if (IntegrationController.lightFileCount < 10) {
            // The format is picked from the type's total count, in digit bands: under 10, 10-99,
            // 100-999, 1000-9999, and 10000 or more. For example, 120 lights use threeDigitFormat
            // for every light label, including the first.
            light = AstroPixelProcessor.oneDigitFormat;
        } else if (IntegrationController.lightFileCount >= 10 && IntegrationController.lightFileCount < 100) {
            light = AstroPixelProcessor.twoDigitFormat;
        } else if (IntegrationController.lightFileCount >= 100 && IntegrationController.lightFileCount < 1000) {
            light = AstroPixelProcessor.threeDigitFormat;
        } else if (IntegrationController.lightFileCount >= 1000 && IntegrationController.lightFileCount < 10000) {
            light = AstroPixelProcessor.fourDigitFormat;
        } else {
            light = AstroPixelProcessor.fiveDigitFormat;
        }

        // Bias, dark, flat and dark flat labels use the same banding on their own counts. The
        // other frame types use plain numbers or prefixes instead of these formats.
        if (IntegrationController.biasFileCount < 10) {
            bias = AstroPixelProcessor.oneDigitFormat;
        } else if (IntegrationController.biasFileCount >= 10 && IntegrationController.biasFileCount < 100) {
            bias = AstroPixelProcessor.twoDigitFormat;
        } else if (IntegrationController.biasFileCount >= 100 && IntegrationController.biasFileCount < 1000) {
            bias = AstroPixelProcessor.threeDigitFormat;
        } else if (IntegrationController.biasFileCount >= 1000 && IntegrationController.biasFileCount < 10000) {
            bias = AstroPixelProcessor.fourDigitFormat;
        } else {
            bias = AstroPixelProcessor.fiveDigitFormat;
        }

        if (IntegrationController.darkFileCount < 10) {
            dark = AstroPixelProcessor.oneDigitFormat;
        } else if (IntegrationController.darkFileCount >= 10 && IntegrationController.darkFileCount < 100) {
            dark = AstroPixelProcessor.twoDigitFormat;
        } else if (IntegrationController.darkFileCount >= 100 && IntegrationController.darkFileCount < 1000) {
            dark = AstroPixelProcessor.threeDigitFormat;
        } else if (IntegrationController.darkFileCount >= 1000 && IntegrationController.darkFileCount < 10000) {
            dark = AstroPixelProcessor.fourDigitFormat;
        } else {
            dark = AstroPixelProcessor.fiveDigitFormat;
        }

        if (IntegrationController.flatFileCount < 10) {
            flat = AstroPixelProcessor.oneDigitFormat;
        } else if (IntegrationController.flatFileCount >= 10 && IntegrationController.flatFileCount < 100) {
            flat = AstroPixelProcessor.twoDigitFormat;
        } else if (IntegrationController.flatFileCount >= 100 && IntegrationController.flatFileCount < 1000) {
            flat = AstroPixelProcessor.threeDigitFormat;
        } else if (IntegrationController.flatFileCount >= 1000 && IntegrationController.flatFileCount < 10000) {
            flat = AstroPixelProcessor.fourDigitFormat;
        } else {
            flat = AstroPixelProcessor.fiveDigitFormat;
        }

        if (IntegrationController.darkFlatFileCount < 10) {
            darkFlat = AstroPixelProcessor.oneDigitFormat;
        } else if (IntegrationController.darkFlatFileCount >= 10 && IntegrationController.darkFlatFileCount < 100) {
            darkFlat = AstroPixelProcessor.twoDigitFormat;
        } else if (IntegrationController.darkFlatFileCount >= 100 && IntegrationController.darkFlatFileCount < 1000) {
            darkFlat = AstroPixelProcessor.threeDigitFormat;
        } else if (IntegrationController.darkFlatFileCount >= 1000 && IntegrationController.darkFlatFileCount < 10000) {
            darkFlat = AstroPixelProcessor.fourDigitFormat;
        } else {
            darkFlat = AstroPixelProcessor.fiveDigitFormat;
        }

        // Builds one row per fileTable entry in table order. Column 2 gets the File, column 0 the
        // selection flag, column 1 a label made of the type name and a running number, and columns
        // 3 onward the details.
        for (int j1 = 0; j1 < addedFilesLength; j1++) {

            if (isCancelled()) {
                return null;
            }

            // The cast requires row 0 of fileTable to hold a File at this position.
            frameRowsTemp[j1][2] = (File)IntegrationController.fileTable[0][j1];

            boolean fileAlreadyLoaded = false;
            boolean fileNewlyLoaded = false;

            // Check new files list:
            if (newFilesTemp != null) {

                // A file from this batch counts as newly loaded even if it was loaded before. Its
                // details then come from the metadata just read rather than from the saved rows.
                for (int l = 0; l < newFilesTemp.length; l++) {

                    if (newFilesTemp[l].toString().equals(((File)frameRowsTemp[j1][2]).toString())) {
                        fileNewlyLoaded = true;
                        break;
                    }

                }

            }

            // Check previously loaded frames, only when the file is not newly loaded:
            if (!fileNewlyLoaded && CalibrationState.savedFrameRows != null) {

                // Rows kept in CalibrationState.savedFrameRows are matched by path, and their
                // selection and detail columns 3 and up are reused without reading the file again;
                // only the label in column 1 is rebuilt.
                for (int l = 0; l < CalibrationState.savedFrameRows.length; l++) {

                    // Paths are compared through toString. The first saved row with the same path
                    // is used, and the search stops there.
                    if (((File)CalibrationState.savedFrameRows[l][2]).toString().equals(((File)frameRowsTemp[j1][2]).toString())) {

                        fileAlreadyLoaded = true;

                        ConsolePanel.writeLine("FRAME DETAILS UPDATER: File " + ((File)frameRowsTemp[j1][2]).toString()
                                + " was loaded before, collecting already gathered details...");

                        // Collect the already gathered details:
                        frameRowsTemp[j1][0] = (Boolean)CalibrationState.savedFrameRows[l][0];

                        // Column 0 is cast to Boolean on the line above, so a saved row must hold
                        // a Boolean there. The columns copied by this loop are taken without any
                        // check of their types.
                        for (int k0 = 3; k0 < extraColumns; k0++) {

                            frameRowsTemp[j1][k0] = CalibrationState.savedFrameRows[l][k0];

                        }

                        // Old and new frames of a type share one label sequence, because both
                        // paths advance the same counter. For example, with 12 lights each label
                        // is the type name, a space, and twoDigitFormat applied to one of 1
                        // through 12.
                        if (AstroPixelProcessor.frameTypes[0].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[0] + " " + light.format(lightCounter++);
                        }

                        if (AstroPixelProcessor.frameTypes[2].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[2] + " " + dark.format(darkCounter++);
                        }

                        if (AstroPixelProcessor.frameTypes[1].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[1] + " " + flat.format(flatCounter++);
                        }

                        if (AstroPixelProcessor.frameTypes[3].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[3] + " " + bias.format(biasCounter++);
                        }

                        if (AstroPixelProcessor.frameTypes[6].equals(IntegrationController.fileTable[1][j1])) {
                            // Master and map types use a prefix after two spaces, followed by the
                            // plain counter. For example, the second bad pixel map is labelled
                            // with the type name plus "  BPM-2".
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[6] + "  BPM-" + badPixelMapCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[7].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[7] + "  MF-" + masterFlatCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[8].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[8] + "  MD-" + masterDarkCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[9].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[9] + "  MB-" + masterBiasCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[10].equals(IntegrationController.fileTable[1][j1])) {
                            // Integration, processed and the three map types use a space and the
                            // plain counter, without a NumberFormat.
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[10] + " " + integrationCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[4].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[4] + " " + processedCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[11].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[11] + " " + darkFlat.format(darkFlatCounter++);
                        }

                        if (AstroPixelProcessor.frameTypes[12].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[12] + "  MDF-" + masterDarkFlatCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[13].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[13] + " " + rejectionCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[14].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[14] + " " + normalizationCounter++;
                        }

                        if (AstroPixelProcessor.frameTypes[15].equals(IntegrationController.fileTable[1][j1])) {
                            frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[15] + " " + weightCounter++;
                        }

                        // break ends the saved-row search once a match is used, so the
                        // cancellation check below runs only for rows that did not match.
                        break;

                    }

                    if (isCancelled()) {
                        return null;
                    }

                }

            }

            if (isCancelled()) {
                return null;
            }

            // Reached for every file of this batch and for older files without a saved row. An
            // older file without a saved row gets a label and selection flag, but since it is not
            // in newFrameDetailsTmp, its detail columns stay null.
            if (!fileAlreadyLoaded) {

                ConsolePanel.writeLine("FRAME DETAILS UPDATER: File " + ((File)frameRowsTemp[j1][2]).toString()
                        + " is being loaded now, gathering frame details...");

                if (AstroPixelProcessor.frameTypes[0].equals(IntegrationController.fileTable[1][j1])) {

                    // Light, dark, flat and bias frames start selected according to their
                    // checkbox; every other type starts selected.
                    if (AstroPixelProcessor.lightCheckBox.isSelected()) {
                        frameRowsTemp[j1][0] = true;
                    } else {
                        frameRowsTemp[j1][0] = false;
                    }

                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[0] + " " + light.format(lightCounter++);
                }

                if (AstroPixelProcessor.frameTypes[2].equals(IntegrationController.fileTable[1][j1])) {

                    if (AstroPixelProcessor.darkCheckBox.isSelected()) {
                        frameRowsTemp[j1][0] = true;
                    } else {
                        frameRowsTemp[j1][0] = false;
                    }

                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[2] + " " + dark.format(darkCounter++);
                }

                if (AstroPixelProcessor.frameTypes[1].equals(IntegrationController.fileTable[1][j1])) {

                    if (AstroPixelProcessor.flatCheckBox.isSelected()) {
                        frameRowsTemp[j1][0] = true;
                    } else {
                        frameRowsTemp[j1][0] = false;
                    }

                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[1] + " " + flat.format(flatCounter++);
                }

                if (AstroPixelProcessor.frameTypes[3].equals(IntegrationController.fileTable[1][j1])) {

                    if (AstroPixelProcessor.biasCheckBox.isSelected()) {
                        frameRowsTemp[j1][0] = true;
                    } else {
                        frameRowsTemp[j1][0] = false;
                    }

                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[3] + " " + bias.format(biasCounter++);
                }

                if (AstroPixelProcessor.frameTypes[6].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[6] + "  BPM-" + badPixelMapCounter++;
                }

                if (AstroPixelProcessor.frameTypes[7].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[7] + "  MF-" + masterFlatCounter++;
                }

                if (AstroPixelProcessor.frameTypes[8].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[8] + "  MD-" + masterDarkCounter++;
                }

                if (AstroPixelProcessor.frameTypes[9].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[9] + "  MB-" + masterBiasCounter++;
                }

                if (AstroPixelProcessor.frameTypes[10].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[10] + " " + integrationCounter++;
                }

                if (AstroPixelProcessor.frameTypes[4].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[4] + " " + processedCounter++;
                }

                if (AstroPixelProcessor.frameTypes[11].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[11] + " " + darkFlat.format(darkFlatCounter++);
                }

                if (AstroPixelProcessor.frameTypes[12].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[12] + "  MDF-" + masterDarkFlatCounter++;
                }

                if (AstroPixelProcessor.frameTypes[13].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[13] + " " + rejectionCounter++;
                }

                if (AstroPixelProcessor.frameTypes[14].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[14] + " " + normalizationCounter++;
                }

                if (AstroPixelProcessor.frameTypes[15].equals(IntegrationController.fileTable[1][j1])) {
                    frameRowsTemp[j1][0] = true;
                    frameRowsTemp[j1][1] = AstroPixelProcessor.frameTypes[15] + " " + weightCounter++;
                }

                // Take the details gathered above for the newly added frames:
                if (newFrameDetailsTmp != null) {

                    // Copies columns 3 onward from the metadata gathered in step 2, matched by
                    // path. Column 2 of newFrameDetailsTmp is set for each file that was read
                    // successfully.
                    for (int l = 0; l < newFrameDetailsTmp.length; l++) {

                        if (((File)IntegrationController.fileTable[0][j1]).toString().equals(((File)newFrameDetailsTmp[l][2]).toString())) {

                            for (int k0 = 3; k0 < extraColumns; k0++) {

                                frameRowsTemp[j1][k0] = newFrameDetailsTmp[l][k0];

                            }

                            break;

                        }

                    }

                }

            }

            if (isCancelled()) {
                return null;
            }

            // Progress runs from 69 to 99 across the rows. With 10 rows, the first gives 72 and
            // the last 99; 100 is set only after the loop.
            setProgress(Math.min((int) (69.0F + (j1 + 1.0F) / rowCount * 30.0F), 100));
        }

        // Element 0 holds the rebuilt frame rows. Element 1 holds the filter and session rows
        // built in step 2A, or the copy taken at the start when no rows were built.
        Object[] returnValues =
                new Object[2];
        returnValues[0] = frameRowsTemp;
        returnValues[1] = frameDetailsTemp;

        // A cancel arriving this late still discards the result, because done() then gets a
        // CancellationException from get().
        if (isCancelled()) {
            return null;
        }

        // Progress so far... 100.00%
        setProgress(Math.min(100, 100));

        // Return the objects...
        return returnValues;
    }

    // Executed in the Event Dispatch thread
    @Override
    public void done () {

        // updating is reset on the event dispatch thread whatever the outcome, even when the
        // worker ended during its wait. get() below does not wait, since done runs only once the
        // task has completed or been cancelled.
        updating = false;

        try {

            // get() hands over the value returned by gatherFrameDetails. A cancelled worker makes
            // it throw CancellationException instead, and an exception thrown inside
            // gatherFrameDetails arrives wrapped in ExecutionException.
            Object[] returnValues = (Object[])get();
            // A null result or a null element 0 clears both frameRows and filterSessionRows;
            // otherwise both are replaced by the new arrays.
            if (returnValues != null) {

                if (returnValues[0] != null) {

                    // At this point the filter and session rows, built on a copy in step 2A,
                    // replace the shared value.
                    IntegrationController.frameRows = (Object[][])returnValues[0];
                    IntegrationController.filterSessionRows = (Object[][])returnValues[1];

                } else {

                    IntegrationController.frameRows = null;
                    IntegrationController.filterSessionRows = null;

                }

            } else {

                IntegrationController.frameRows = null;
                IntegrationController.filterSessionRows = null;

            }

            // The success line is written for every normal return of get(), including the
            // empty-table case.
            ConsolePanel.writeLine("FRAME DETAILS UPDATER: updated succesfully");

        } catch (InterruptedException ignore) {

            // In each catch branch, frameRows and filterSessionRows keep the values they had, and
            // an entry is appended to the log under the same label.
            ConsolePanel.writeLine("FRAME DETAILS UPDATER: was interrupted");
            IntegrationController.appendLog (new String(
                            "Frame List Updater"));

        } catch (ExecutionException e) {

            ConsolePanel.writeLine("FRAME DETAILS UPDATER: encountered an execution exception");
            // Only the execution exception is reported in a dialog, and its label differs from the
            // one used for the log entries.
            WorkerErrorDialog.showWorkerError(e, new String(
                            "FileDetailListUpdater"));
            IntegrationController.appendLog (new String(
                            "Frame List Updater"));

        } catch (CancellationException ignore) {

            ConsolePanel.writeLine("FRAME DETAILS UPDATER: was cancelled");
            IntegrationController.appendLog (new String(
                            "Frame List Updater"));

        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 5. SHOW RESULTS IN GUI
        /////////////////////////////////////////////////////////////////////////////////////////////////////
        if (showResults) {
            // Warn once that background neutralization was turned off
            if (!ImageNormalizer.backgroundAllowed) {

                // The warning is shown only while backgroundAllowed is false, and the flag is set
                // back to true right after. The next update therefore shows it again only if
                // something else clears the flag.
                showBackgroundWarning();
                ImageNormalizer.backgroundAllowed = true;

            }

            // This flag, the control state and the sound are handled only when showResults is
            // true. The frame list in step 6 is built either way.
            UpdateNumberOfLightsWorker.loadLastIntegrationPending = true;

            // keepSelection and reloadFrames are passed through, and the other three arguments are
            // fixed here.
            IntegrationController.setControlsEnabled (true, keepSelection, this.reloadFrames, true, false);

            if (AstroPixelProcessor.soundOnCompletionMode
                    && openViewer) {

                // A new WavPlayer is created for each completion and started with execute.
                WavPlayer wavPlayer = new WavPlayer (AstroPixelProcessor.soundOnCompletionTune);
                wavPlayer.execute();

            }

        }

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        // 6. BUILD THE FRAME LIST
        /////////////////////////////////////////////////////////////////////////////////////////////////////

        boolean reversed = AstroPixelProcessor.reverseSortBox.isSelected();

        // A new FrameListPanel is built after every update, including cancelled or failed ones. It
        // is registered as a listener on itself before showFrameList is called.
        FrameListPanel frameListFrame =
                new FrameListPanel();
        frameListFrame.addPropertyChangeListener(frameListFrame);
        // The reverse-sort checkbox state read above is passed to showFrameList; the other
        // arguments are fixed here.
        frameListFrame.showFrameList (false, true, null, reversed, true);

        /////////////////////////////////////////////
        // 7. SHUT DOWN WORKER
        /////////////////////////////////////////////
        progressDialog.dispose();
        // After this, the worker no longer refers to the dialog.
        progressDialog = null;

        // OpenImageTask.finished is set true at the very end, after the frame list has been shown.
        OpenImageTask.finished = true;

    }

    /**
     * Builds a fixed multi-line warning text, with the title repeated at the top, and shows it in
     * a modal dialog parented to the main frame. It is called only from done(), so it runs on the
     * event dispatch thread.
     */
    private static void showBackgroundWarning () {

        /////////////////////////////////////
        // Prepare the messages to display...
        /////////////////////////////////////
        String title = "CRITICAL WARNING: background neutralization was turned off!";

        String message =
                "An adaptive pedestal was used to process your data,";
        message += System.lineSeparator();
        message +=
                "because many pixels were clipping to 0 otherwise.";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message +=
                "The background values of the reference frame, corrected for this artificial pedestal,";
        message += System.lineSeparator();
        message +=
                "are even negative indicating a serious data problem.";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message +=
                "Because of this, background neutralization was turned off in the normalization process.";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message +=
                "This is a critical data issue which you want to solve,";
        message += System.lineSeparator();
        message +=
                "because it could lead to a problem with your integrated data.";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message += "It is caused by either:";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message += "1) your data is underexposed.";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message +=
                "2) your bias/MasterBias/dark/MasterDark frame(s) are not compatible";
        message += System.lineSeparator();
        message +=
                "   with your lights due to having a different sensor offset/pedestal.";
        message += System.lineSeparator();
        message += System.lineSeparator();
        message +=
                "3) you have a light leakage in your optical train so your bias/dark frames are not good.";

        // The title appears both as the dialog title and, followed by a blank line, as the first
        // line of the text.
        String messageAndTitle = title
                + System.lineSeparator()
                + System.lineSeparator() + message;

        /////////////////////
        // Add the messages...
        /////////////////////
        JTextArea warning = new JTextArea();

        // Light text on a dark grey background; the foreground colour (204, 255, 255) is a pale
        // cyan.
        warning.setFont (AstroPixelProcessor.textFont);
        warning.setBackground (Color.DARK_GRAY);
        warning.setForeground (new Color(204, 255, 255));
        warning.setText(messageAndTitle);

        /////////////////////
        // Show the warning...
        /////////////////////
        JOptionPane.showMessageDialog (
                AstroPixelProcessor.mainFrame,
                warning, title,
                JOptionPane.WARNING_MESSAGE,
                AstroPixelProcessor.dialogIcon);

    }

    /**
     * SwingWorker calls this on its background thread after execute. The value returned becomes
     * the result that done() reads with get().
     */
    @Override
    protected Object doInBackground() {
        return gatherFrameDetails();
    }

}
