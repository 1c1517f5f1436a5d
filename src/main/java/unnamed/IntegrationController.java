package unnamed;

import ca.weblite.objc.Proxy;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.jfree.chart.ChartPanel;

/**
 * Constructing an instance creates the static combo boxes, panels, table and listeners that the
 * constructor assigns, so a second construction replaces them while references taken from the
 * first still point at the earlier objects.
 */
public class IntegrationController {

	/**
	 * Handle returned by EnergyManager.beginActivity while the controls are disabled on macOS with
	 * attachTableListener set; setControlsEnabled hands it to EnergyManager.endActivity and sets
	 * it back to null when the controls are enabled again.
	 */
	public static Proxy objcProxy = null;
	// the busy state of the RGB combine window's channel loads and channel removal prompts
	public static BusyTracker busyTracker = new BusyTracker();
	public static BusyTracker progressTracker = new BusyTracker();
	
	// app colors
		final Color backgroundColor = new Color(240,240,240);
		/**
		 * Unlike most state here these colours are instance fields, so each controller carries its
		 * own copies; several names hold the same RGB triple, for example charcoal, charcoalAlt
		 * and charcoal2 are all (25,25,25) and the lightText entries are all (240,240,240).
		 */
		final Color darkGray = new Color(50,50,50);
		final Color mediumGray = new Color(80,80,80);
		final Color lightGray = new Color(150,150,150);
		final Color creamColor = new Color(245,240,225);
		final Color peachColor = new Color(255,225,180);
		final Color paleYellow = new Color(255,245,200);
		final Color salmonColor = new Color(255,180,140);
		final Color apricotColor = new Color(255,210,170);
		final Color pinkColor = new Color(255,160,160);
		final Color roseColor = new Color(255,190,190);
		final Color paleBlue = new Color(200,225,250);
		final Color skyBlue = new Color(150,200,250);
		final Color navyDark = new Color(25,25,75);
		final Color indigoDark = new Color(40,40,90);
		final Color offWhite = new Color(230,230,230);
		final Color charcoal = new Color(25,25,25);
		final Color silver = new Color(200,200,200);
		final Color charcoalAlt = new Color(25,25,25);
		final Color white = new Color(255,255,255);
		final Color nearBlack = new Color(10,10,10);
		final Color darkRed = new Color(135,0,0);
		final Color lightText = new Color(240,240,240);
		final Color deepRed = new Color(110,0,0);
		final Color lightText2 = new Color(240,240,240);
		final Color darkerRed = new Color(80,0,0);
		final Color lightText3 = new Color(240,240,240);
		final Color darkestRed = new Color(40,0,0);
		final Color lightText4 = new Color(240,240,240);
		final Color darkGreen = new Color(0,90,0);
		final Color lightText5 = new Color(240,240,240);
		final Color tealDark = new Color(0,100,100);
		final Color lightText6 = new Color(240,240,240);
		final Color navyBlue = new Color(0,0,140);
		final Color lightText7 = new Color(240,240,240);
		final Color steelBlue = new Color(0,70,110);
		final Color lightText8 = new Color(240,240,240);
		final Color slateGray = new Color(90,90,90);
		final Color lightText9 = new Color(240,240,240);
		final Color charcoalGray = new Color(60,60,60);
		final Color lightText10 = new Color(240,240,240);
		final Color dimGray = new Color(30,30,30);
		final Color lightText11 = new Color(240,240,240);
		final Color white2 = new Color(255,255,255);
		final Color nearBlack3 = new Color(10,10,10);
		final Color mintWhite = new Color(235,255,235);
		final Color nearBlack4 = new Color(10,10,10);
		final Color lightGray2 = new Color(210,210,210);
		final Color dimGray2 = new Color(30,30,30);
		final Color gray180 = new Color(180,180,180);
		final Color charcoal2 = new Color(25,25,25);
		
		// state variables
		public static boolean busy = false;
		
		/**
		 * One row per loaded frame. The methods in this class read column 0 as the Boolean checked
		 * flag (recountFrames), column 1 as the filter or frame-type string (input to
		 * normalizeFilter and key of rowMarks) and column 2 as the File (groupFilesByFilter).
		 * recountFrames and groupFilesByFilter treat null as no frames; configureTable expects at
		 * least as many rows as the frame table shows.
		 */
		public static Object[][] frameRows = null;
		/**
		 * filterSessionRows, calibrationDetails, registrationResults and normalizationResults are
		 * handed to CalibrationState.saveAll together with frameRows by startProcessing;
		 * registrationResults, normalizationResults and starAnalysisResults also feed the loaders
		 * started by launchMasterDark and launchMasterFlat.
		 */
		public static Object[][] filterSessionRows = null;
		public static Object[][] calibrationDetails = null;
		public static Object[][][] registrationResults = null;
		public static Object[] normalizationResults = null;
		public static Object[][] starAnalysisResults = null;
		
		public static ArrayList channelList = new ArrayList();
		public static ArrayList sessionList = new ArrayList();
		
		/**
		 * Twelve names at indexes 0 to 11; final only fixes the array reference, so any code can
		 * still overwrite a slot.
		 */
		public static final String[] filterNames = new String[] { "Luminance","Red","Green","Blue","Hydrogen-alpha","Hydrogen-beta","Sulphur II","Oxygen III","Nitrogen II","RGB","UHC","LPS"};
		public static final String[] sessionNames = new String[] { "session 1","session 2","session 3","session 4","session 5" };
		/**
		 * Static fields initialise in the order written, so this line must stay below
		 * sessionNames, which it reads at class load; a later write to sessionNames[0] does not
		 * change this value.
		 */
		public static final String defaultSessionName = sessionNames[0];
		public static int frameTotal;
		public static double zoomFactor = 1.0;
		
		// state control variables
		public static boolean fileSelectionChanged = false;
		public static boolean processingRunning = false;
		public static boolean integrationRunning = false;
		public static boolean previewActive;
		public static boolean aborted;
		public static boolean sessionMode = false;
		public static boolean multiChannel = false;
		public static boolean cancelRequested = false;
		public static boolean frameListLocked = false;
		public static boolean tableLocked = false;
		public static double imageScaleX;
		public static double imageScaleY;
		public static boolean mosaicEnabled = false;
		
		public static String titleText;
		public static String statusText;
		public static String outputDirectoryName;
		public static String versionText;
		
		/**
		 * A one-element array, so a method that receives it can write an index back through the
		 * shared reference.
		 */
		public static int [] rowIndexHolder = new int[1];
		public static float medianValue;
		public static float sigmaValue;
		public static float brightnessValue;
		public static float contrastValue;
		public static float gammaValue;
		public static float blackLevel;
		public static float whiteLevel;
		public static float midtoneValue;
		public static float shadowValue;
		public static float highlightValue;
		public static float saturationValue;
		public static float hueValue;
		public static float exposureValue;
		public static float[] weightArray;
		public static float offsetValue;
		public static float strengthValue;
		public static float radiusValue;
		public static float thresholdValue;
		public static float paddingValue;
		public static float spanValue;
		
		public static Point lastPressPoint = null;
		public static Point lastReleasePoint = null;
		public static boolean showingPreview = false;
		public static boolean previewReady = false;
		public static boolean drawGrid = false;
		public static boolean histogramVisible = false;
		public static boolean lockSize = false;
		public static boolean autoRefresh = false;
		public static boolean suppressEvents = false;
		public static boolean updatingTable = false;
		public static int pageIndex;
		public static int itemCount;
		public static int scanCount;
		public static int maxDepth;
		public static int lightsCount;
		public static int darksCount;
		public static int flatsCount;
		public static int darkFlatsCount;
		public static int biasCount;
		public static int masterDarkCount;
		public static int masterFlatCount;
		public static int masterBiasCount;
		public static int otherCount;
		public static int keptCount;
		public static int rejectedCount;
		public static int totalCount;
		public static boolean rowSelectionLocked = false;
		public static boolean sortingEnabled = false;
		/**
		 * Starts at -1, below every valid row index.
		 */
		public static int lastSelectedRow = -1;
		public static int qualityIndex;
		public static int normalizeIndex;
		public static String debayerLabel;
		public static boolean frameTableEdited;
		/**
		 * Static, so every controller instance and every static helper here share this one table;
		 * the constructor creates it as a RowColorTable given the controller.
		 */
		public static JTable frameTable;
		/**
		 * Built by configureTable with one entry per table row: slot 0 holds that row's frameRows
		 * column 1 string as its key and slot 1 a Boolean mark. Null when the table is empty.
		 */
		public static Object[][] rowMarks;
		public static Object[][] rowMarksBackup;
		/**
		 * True only when configureTable counted more than one true mark; a single mark or none
		 * leaves it false.
		 */
		public static boolean multipleRowsMarked = false;
		public static int selectedSessionIndex = -1;
		/**
		 * Replaced on every configureTable call; the previous controller is released first, so
		 * only one is attached to the table at a time.
		 */
		public static TableSelectionController tableSorter;
		
		// controls
		public static boolean controlsEnabled = true;
		
		public static File workDirectory;
		public static boolean workDirectorySet = false;
		/**
		 * applyWorkDirectory copies the directory it has just applied into this field, so right
		 * after that call it equals workDirectory.
		 */
		public static File previousWorkDirectory;
		
		/**
		 * After groupFilesByFilter each count equals the length of the matching array declared
		 * below; a type with no files leaves its array null and its count 0.
		 */
		public static int lightFileCount, integrationFileCount, darkFileCount, masterDarkFileCount, darkFlatFileCount, masterDarkFlatFileCount, flatFileCount, masterFlatFileCount, biasFileCount, masterBiasFileCount, badPixelMapFileCount, processedFileCount, rejectionMapFileCount, normalizationMapFileCount, weightMapFileCount;
		/**
		 * Checked rows per frame type, zeroed and recounted from frameRows by recountFrames.
		 */
		public static int selectedLightCount = 0;
		public static int selectedDarkCount = 0;
		public static int selectedMasterDarkCount = 0;
		public static int selectedDarkFlatCount = 0;
		public static int selectedMasterDarkFlatCount = 0;
		public static int selectedFlatCount = 0;
		public static int selectedMasterFlatCount = 0;
		public static int selectedBiasCount = 0;
		public static int selectedMasterBiasCount = 0;
		public static int selectedBadPixelMapCount = 0;
		public static int selectedProcessedCount = 0;
		public static boolean fileSelectionEnabled = true;
		
		public static File exportFile;
	
		/**
		 * Two rows of equal length built by groupFilesByFilter: fileTable[0][k] is the k-th
		 * frame's file in frameRows order and fileTable[1][k] the type string it was sorted under,
		 * null when no group took it. Null when there are no frames.
		 */
		public static Object[][] fileTable;
		/**
		 * One array per frame type, filled by groupFilesByFilter in frameRows order; an empty
		 * group leaves null rather than a zero-length array, so readers must check for null before
		 * reading length.
		 */
		public static File[] lightFiles, integrationFiles, darkFiles, masterDarkFiles, darkFlatFiles, masterDarkFlatFiles, flatFiles, masterFlatFiles, biasFiles, masterBiasFiles, badPixelMapFiles, processedFiles, rejectionMapFiles, normalizationMapFiles, weightMapFiles;

		String instanceLabel;
		
		/** The action command of the last load button, stored by FrameOpenListener. */
		public String command;
		
		/**
		 * Created by the constructor; clearViewer and detachListeners empty it, and the user
		 * cannot edit it.
		 */
		public static JTextArea logArea;
		
		/**
		 * A cached pool starts a new thread whenever no idle one is free and reclaims threads idle
		 * for 60 seconds, so unlike the single-thread executors below it never queues a task
		 * behind another.
		 */
		public static ExecutorService taskExecutor = Executors.newCachedThreadPool();
		// One single-thread executor per sub-task role. A worker submits its sub-task to the
		// executor of that role and polls it, so a task must never submit to its own executor.
		public static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
		/**
		 * Each single-thread executor starts its one worker on the first submit; that thread is
		 * non-daemon and stays alive until shutdown is called. With only one thread, a task that
		 * submits to its own executor and waits for the result blocks the only thread that could
		 * run it, so both wait forever.
		 */
		public static ExecutorService alignExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService alignResampleExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService analyserPool = Executors.newSingleThreadExecutor();
		public static ExecutorService analysisExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService analysisPool = Executors.newSingleThreadExecutor();
		public static ExecutorService backgroundNeutralizerExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService badPixelExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService badPixelPool = Executors.newSingleThreadExecutor();
		public static ExecutorService bandPool = Executors.newSingleThreadExecutor();
		public static ExecutorService blackExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService blendExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService bpmTaskPool = Executors.newSingleThreadExecutor();
		public static ExecutorService calibrationExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService calibratorExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService catalogPool = Executors.newSingleThreadExecutor();
		// Catalog runs on catalogPool and hands the LNC regression of its degree to this one.
		public static ExecutorService regressionPool = Executors.newSingleThreadExecutor();
		public static ExecutorService cfaConverterExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService cfaHoleFixerExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService cfaImageCreatorExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService channelScaleExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService conversionExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService conversionPool = Executors.newSingleThreadExecutor();
		public static ExecutorService converterExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService cpuExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService demosaicExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService drizzleFillerPool = Executors.newSingleThreadExecutor();
		public static ExecutorService estimateExecutor = Executors.newSingleThreadExecutor();
		// executor is shared by nested tasks (StarAnalyser submits GaussianStarFitter to it), so it grows.
		public static ExecutorService executor = Executors.newCachedThreadPool();
		public static ExecutorService executorService = Executors.newSingleThreadExecutor();
		public static ExecutorService fitExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService fitsConverterExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService flatAnalysisPool = Executors.newSingleThreadExecutor();
		public static ExecutorService flatExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService filterPool = Executors.newSingleThreadExecutor();
		public static ExecutorService frameSaverExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService imageConverterExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService integrationExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService loaderPool = Executors.newSingleThreadExecutor();
		public static ExecutorService locationPool = Executors.newSingleThreadExecutor();
		public static ExecutorService locationScaleExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService luminancePool = Executors.newSingleThreadExecutor();
		public static ExecutorService medianExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService noiseExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService noisePool = Executors.newSingleThreadExecutor();
		public static ExecutorService normalizationMapPool = Executors.newSingleThreadExecutor();
		public static ExecutorService normalizerExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService objectConverterExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService outlierExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService overlapExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService pixelExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService pixelPool = Executors.newSingleThreadExecutor();
		public static ExecutorService pollutionExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService previewPool = Executors.newSingleThreadExecutor();
		public static ExecutorService processingExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService rotationExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService sharedPool = Executors.newSingleThreadExecutor();
		public static ExecutorService snrExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService snrPool = Executors.newSingleThreadExecutor();
		public static ExecutorService starDetectionPool = Executors.newSingleThreadExecutor();
		public static ExecutorService taskPool = Executors.newSingleThreadExecutor();
		public static ExecutorService thinPlateSplineExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService undistortionExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService vignetteExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
		public static ExecutorService workerPool = Executors.newSingleThreadExecutor();
		
		/**
		 * A listener field, not the button whose text sessionOf and applyWorkDirectory set; that
		 * button is AstroPixelProcessor.workDirectoryButton.
		 */
		public static WorkDirChooserListener workDirectoryButton = null;
		public static ViewerResizeWorker viewerResizeWorker = null;
		/**
		 * One core and one maximum thread with an unbounded queue: tasks run one at a time in
		 * submission order, submission never fails for lack of room, and the zero keep-alive has
		 * no effect because the single thread is a core thread.
		 */
		public static ThreadPoolExecutor singleTaskPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());				
		
		/**
		 * The current loader of each kind, set by the launch methods and set back to null by
		 * clearViewer, releaseViewer and detachListeners; cancelWorkers cancels whichever of them
		 * is still running.
		 */
		public static NonLinearImageLoader nonLinearLoader = null;
		public static LinearImageLoader linearLoader = null;
		public static LinearImageLoader2 linearLoader2 = null;
		public static LinearCalibratedRegisteredImageLoader linearCalibratedRegisteredLoader = null;
		public static LinearCalibratedRegisteredNormalizedImageLoader linearCalibratedRegisteredNormalizedLoader = null;
		public static StarMapImageLoader starMapLoader = null;

		public static UpdateNumberOfLightsWorker updateNumberOfLightsWorker = null;
		
		public static CometSearchTask cometSearchTask = null;
		
		/**
		 * Recreated by initPreviewPanel; cancelPreviewTask cancels it while unfinished and removes
		 * it from its own property change listeners.
		 */
		public static PreviewFilterWorker previewFilterWorker = null;
		
		public static boolean previewAllowed = false;
				
		public static String selectedFilterName = "";
		
		// handlers
		public static SelectionChangeHandler selectionHandler = null;
		/**
		 * Added to frameTable once in the constructor and, unlike selectionHandler, not removed by
		 * detachListeners.
		 */
		public static FileListMouseListener mouseHandler = null;
		
		// listeners
		public static HistogramToggleListener histogramToggleListener = null;	
		public static ScrollBarAdjustmentListener scrollBarAdjustmentListener = null;
		public static AdjustOrientationListener adjustOrientationListener = null;
		public static ScaleToFitListener scaleToFitListener = null;
		public static FrameOpenListener frameOpenListener = null;
		public static NormalizationState normalizationState = null;
		public static ProcessingFlags processingFlags = null;
		
		// panels
		public static RegistrationPanel registrationPanel = null;
		public static FrameState frameState = null;
		public static CalibrateLightsPanel calibrateLightsPanel = null;
		public static ImageTaskPanel imageTaskPanel = null;
		
		/**
		 * The frame table's selection model; selectionHandler is added in the constructor, removed
		 * by detachListeners and added back by attachListeners, so those two calls must stay
		 * paired or the handler is lost or notified twice per change.
		 */
		public static ListSelectionModel tableSelectionModel = null;
		
		public static WhiteBalancePanel whiteBalancePanel = null;
		
		/**
		 * Read when this class is first loaded, so AstroPixelProcessor.flatBlurOptions must be
		 * non-null with at least one entry by then; it names the same entry the constructor
		 * selects by default in flatBlurComboBox.
		 */
		public static final String noFlatBlur = AstroPixelProcessor.flatBlurOptions[0];
		/**
		 * Filled by the constructor with 0.1 to 3.0 in steps of 0.1 and shared as the item list of
		 * the integration, registered and normalized scale combo boxes.
		 */
		public static Float[] scaleValues = null;
		/**
		 * Filled by the constructor with 0.10 to 3.00 in steps of 0.01 for the drizzle drop size
		 * combo box.
		 */
		public static Double[] dropSizeValues = null;
		
		public static JPanel histogramOptionsPanel = null;
		public static JCheckBox logCheckBox = null;
		public static JCheckBox colorsCheckBox = null;
		protected static JTableHeader tableHeader = null;
		
		public static int sortColumn;
		
		public static File lastDirectory = null;	
		
		// frame table selection
		public static int selectedFrameRow = -1;
		/**
		 * clearFileSelection resets this to null and selectedFrameRow to -1; selectedFrameRow is
		 * also handed to every loader the launch methods start.
		 */
		public static File selectedFile = null;
		
		public static boolean infoPanelVisible = false;
		
		// frame list selection and marks
		/** The file last loaded into the viewer and its row; relocated by File whenever rows shift. */
		public static File lastFile = null;
		public static int lastFileIndex = -1;
		public static int selectionStartIndex = 0;
		public static int selectionEndIndex = 0;
		public static int anchorRow = -1;
		public static boolean selectionPending = false;
		public static boolean forceReload = false;
		public static boolean reloadRequired = false;
		public static boolean rowSelected = false;
		public static boolean filesLoaded = false;
		/**
		 * The processing mode compared with AstroPixelProcessor.modeNames by the viewers and the
		 * frame list's double click.
		 */
		public static String currentMode;
		public static boolean masterFramesFound = false;
		/**
		 * Set by the constructor to frameState, the same object it adds as the composition combo
		 * box's action listener.
		 */
		public static java.awt.event.ActionListener filterListener = null;
		
		// processing step state
		public static boolean forceCfa = false;
		public static boolean settingsChanged = false;
		public static boolean skipRequested = false;
		public static boolean cometMode = false;
		public static boolean cometPending = false;
		public static boolean cometRequested = false;
		public static boolean cometLocked = false;
		/** Centre of projection offsets and rotation, in degrees, set by the COP and rotate sliders. */
		public static double horizontalCopOffset = 0;
		public static double verticalCopOffset = 0;
		public static double rotationAngle = 0;
		public static int searchLeft, searchRight, searchTop, searchBottom;
		public static File referenceFrame = null;
		public static int totalFrames;
		public static Object selectedFrame = null;
		public static ArrayList<double[]> columnStats = null;
		public static boolean batchToolRunning = false;
		public static boolean standardViewActive = true;
		public static boolean toolViewActive = false;
		public static boolean selectiveColorActive = false;
		public static boolean processingActive = false;
		
		// viewer state shared by ImagePanel and ImageCanvas
		public static boolean hasImage = false;
		public static boolean imageLoaded = false;
		public static boolean imageChanged = false;
		public static boolean viewerReady = false;
		public static boolean viewerRebuilding = false;
		public static boolean viewerNeedsUpdate = false;
		public static boolean redrawRequested = false;
		public static boolean rebuildRequested = false;
		public static boolean textureDirty = false;
		public static boolean repaintNeeded = false;
		public static boolean repaintPaused = false;
		public static boolean updatesPaused = false;
		public static boolean viewChanged = false;
		public static boolean paused = false;
		public static boolean running = false;
		public static boolean autoZoom = false;
		public static boolean fitPending = false;
		public static boolean statusLocked = false;
		public static boolean refreshPending = false;
		public static boolean resetRequested = false;
		public static boolean resetZoomPending = false;
		public static boolean resetZoomRequested = false;
		public static boolean zoomIdle = true;
		public static boolean zoomRedrawPending = false;
		public static boolean transformPending = false;
		public static boolean alignPending = false;
		public static boolean alignRequested = false;
		public static boolean mouseInside = false;
		public static boolean matchesMode = false;
		public static boolean rectangleHidden = false;
		public static boolean rectangleReady = false;
		public static boolean circleHighlight = false;
		public static boolean circleOverlay = false;
		public static boolean previewBuilt = false;
		public static boolean previewDirty = false;
		public static boolean previewBusy = false;
		public static boolean previewPending = false;
		public static boolean restoreInProgress = false;
		public static boolean restorePending = false;
		public static boolean skipPanelRebuild = false;
		public static boolean blurring = false;
		public static boolean loadingFrames = false;
		public static boolean stackRunning = false;
		public static boolean scrolling = false;
		public static boolean scrollAdjusting = false;
		public static boolean scrollPending = false;
		public static boolean scrollSyncPending = false;
		public static boolean stageOneActive = false;
		public static boolean stageThreeActive = false;
		/** Orientation code 1 to 8 of the image shown. */
		public static int currentTransform = 1;
		public static int imageWidth = 0;
		public static int imageHeight = 0;
		public static String zoomText = "";
		public static String cursorText = "";
		public static String mouseValueText = "";
		/** Previous position of the selection box (selLeft, selTop, selRight, selBottom) in image pixels. */
		public static int prevX1, prevY1, prevX2, prevY2;
		/** The selection box, its ring and the match markers in viewer coordinates. */
		public static float rectLeft, rectRight, rectTop, rectBottom, rectWidth, rectHeight;
		public static float circleLeft, circleRight, circleTop, circleBottom, circleCenterX, circleCenterY, circleRadius;
		public static float[] circlePoints = null;
		public static float markerLeft, markerRight, markerTop, markerBottom, markerWidth, markerHeight;
		public static ArrayList matchList = null;
		public static Object referenceMarkers = null;
		public static int clipX1, clipY1, clipX2, clipY2;
		public static boolean cropEnabled = false;
		public static boolean suppressCrop = false;
		public static boolean cropSelected = false;
		public static boolean moveLocked = false;
		public static ArrayList cropRegions = null;
		public static int cropX1, cropY1, cropX2, cropY2;
		public static int cropMinX, cropMinY, cropMaxX, cropMaxY;
		public static int cropStartX, cropStartY, cropEndX, cropEndY;
		public static int cropLeft, cropTop, cropRight, cropBottom;
		public static int dragStartX, dragStartY, dragEndX, dragEndY;
		public static int selLeft, selTop, selRight, selBottom;
		public static int selX1, selY1, selX2, selY2;
		public static boolean selectionValid = false;
		public static Point pointer = null;
		/** Fractions 0..1 of the scroll ranges, kept across viewer switches and resizes. */
		public static double scrollFractionX = 0.5;
		public static double scrollFractionY = 0.5;
		public static double horizontalScrollFraction = 0.5;
		public static double verticalScrollFraction = 0.5;
		public static double scrollRatioX = 0.5;
		public static double scrollRatioY = 0.5;
		public static double viewerCenterX = 0.5;
		public static double viewerCenterY = 0.5;
		/** Filled by glGetIntegerv with the maximum texture size. */
		public static int[] lastRowIndexes = new int[1];
		public static LayoutResizeListener layoutListener = null;
		public static PreviewRestoreWorker previewRestoreTask = null;
		public static ChartPanel bottomChart = null;
		// the star map report row of the preview panel (StarDetectionTask fills it)
		public static JPanel statusPanel = new JPanel();
		
		// listeners
		public FilterZeroToggleListener filterZeroToggleListener;
		/**
		 * These listener and action fields are instance fields, unlike the static ones above; the
		 * constructor creates each with this controller as its argument.
		 */
		public RemoveDeselectedLightsListener removeDeselectedLightsListener;
		public ToggleChannelListenerD toggleChannelListenerD;
		public RemoveDeselectedDarksAction removeDeselectedDarksAction;
		public ToggleChannelListenerC toggleChannelListenerC;
		public RemoveDeselectedDarkFlatsAction removeDeselectedDarkFlatsAction;
		public FilterOneToggleListener filterOneToggleListener;
		public RemoveDeselectedFlatsAction removeDeselectedFlatsAction;
		public ToggleChannelListenerB toggleChannelListenerB;
		public RemoveDeselectedBiasAction removeDeselectedBiasAction;
		public FilterSevenToggleListener filterSevenToggleListener;
		public FilterNineToggleListener filterNineToggleListener;
		public FilterEightToggleListener filterEightToggleListener;
		public FilterTwelveToggleListener filterTwelveToggleListener;
		public ToggleChannelListenerA toggleChannelListenerA;
		public FilterFourToggleListener filterFourToggleListener;
		public RemoveDeselectedPanelListener removeDeselectedPanelListener;
		public RemoveDeselectedMasterBiasListener removeDeselectedMasterBiasListener;
		public RemoveDeselectedMasterDarkListener removeDeselectedMasterDarkListener;
		public RemoveDeselectedMasterDarkFlatListener removeDeselectedMasterDarkFlatListener;
		public RemoveDeselectedMasterFlatListener removeDeselectedMasterFlatListener;
		public RemoveDeselectedBpmAction removeDeselectedBpmAction;
		public RemoveDeselectedOtherProcessedListener removeDeselectedOtherProcessedListener;
		public static String[] channelNames = null;
		
		public static String[][] sessionTable = null;
		
		public static AboutDialog pixelStatistics;
		
		// visual preview panel
		public static JPanel previewPanel = null;
		
		public static JPanel histogramPanel = null;
		public static JPanel previewImagePanel = null;
		public static JProgressBar progressBar = null;
		public static ChartPanel histogramChart = null;
		public static ChartPanel pixelChart = null;
		
		public static boolean lncEnabled = false;
		public static boolean lncConfirmed = false;
		
		// preview info panel
		public static JPanel infoPanel = null;
		
		public static CalibrationPanel calibrationPanel;
		public static IntegrationController2 integrationController2;
		public static PreviewToggleListener previewToggleListener;
		public static ReferenceFrameListener referenceFrameListener;
		public static RegisterSavePanel registerSavePanel;
		public static NormalizeSavePanel normalizeSavePanel;
		public static HeaderModifyAction headerModifyAction;
		public static BatchCropPanel batchCropPanel;
		public static BatchRotateResizePanel batchRotateResizePanel;
		public static BatchSaveController batchSaveController;
		public static BatchAddMultiplyListener batchAddMultiplyListener;
		public static CombineRgbActionListener combineRgbActionListener;
		public static SelectiveColorListener selectiveColorListener;
		public static MainWindow mainWindow;
		public static ImageMouseHandler imageMouseHandler;
		public static ImagePanel imagePanel;
		public static ImageCanvas imageCanvas;
		
		/**
		 * Finds the filter words stored for a file in a table whose rows hold a File at column 0
		 * and a String[] at column 1, and joins them with single spaces. The first row whose path
		 * string equals the file's wins and rows with a null column 0 are skipped. Returns
		 * noFilter for a null table, no matching row, or a matching row whose array is null or
		 * empty. Example: a matched row holding {Ha, 7nm} gives Ha 7nm.
		 */
		public static String filterFor( File file, Object[][] table ) {
			
			if( table != null ) {
				
				String theFilter = "noFilter";
				
				String fileName;
				
				String[] filterString = null;
				
				for( int i=0; i<table.length; i++ ) {
					
					if( table[i][0] != null ) {
						
						fileName = ((File)table[i][0]).toString();
						
						// Matching is by path string, so File objects naming the same file in
						// different forms, such as relative and absolute, do not match. file must
						// be non-null once any row has a non-null column 0, because
						// file.toString() is called here.
						if( file.toString().equals( fileName ) ) {
							
							if( table[i][1] != null ) {
								
								filterString = (String[])table[i][1];
								
							}
							
							fileName = null;
							
							break;
							
						}
						
						fileName = null;
						
					}
					
				}
				
				if( filterString != null ) {
					
					if( filterString.length > 0 ) {
						
						theFilter = filterString[0];
						
						// Each word after the first is appended with one leading space, so a
						// one-word array returns that word unchanged and {a, b, c} returns a b c.
						for( int i=1; i<filterString.length; i++ ) {
							
							theFilter += " " + filterString[i];
							
						}
						
					}
					
					filterString = null;
					
				}
				
				return theFilter;
				
			}
			
			return "noFilter";
			
		}
		
		/**
		 * Same lookup as filterFor, but reads the String[] at column 2 and falls back to
		 * noSession; the path-string match, the first-row-wins rule and the empty-array fallback
		 * are the same.
		 */
		public static String sessionFor( File file, Object[][] table ) {
			
			if( table != null ) {
				
				String theSession = "noSession";
				
				String fileName;
				
				String[] sessionString = null;
				
				for( int i=0; i<table.length; i++ ) {
					
					if( table[i][0] != null ) {
						
						fileName = ((File)table[i][0]).toString();
						
						if( file.toString().equals( fileName ) ) {
							
							if( table[i][2] != null ) {
								
								sessionString = (String[])table[i][2];
								
							}
							
							fileName = null;
							
							break;
							
						}
						
						fileName = null;
						
					}
					
				}
				
				if( sessionString != null ) {
					
					if( sessionString.length > 0 ) {
						
						theSession = sessionString[0];
						
						for( int i=1; i<sessionString.length; i++ ) {
							
							theSession += " " + sessionString[i];
							
						}
						
					}
					
					sessionString = null;
					
				}
				
				return theSession;
				
			}
			
			return "noSession";
			
		}
		
		// normalize
		public static String normalizeFilter( String filterName ) {
			
			// Reduces a free-form filter string to one AstroPixelProcessor.frameTypes entry by
			// substring tests: each index a whose entry occurs in the string runs the priority
			// checks below and overwrites the string with the chosen entry. Because filterName is
			// reassigned inside the loop, later indexes test the already reduced name, not the
			// input, so the end result also depends on which entries contain one another. A string
			// containing no entry comes back unchanged; a null argument throws
			// NullPointerException at the first contains call when frameTypes is non-empty.
			for( int a=0; a<AstroPixelProcessor.frameTypes.length; a++ ) {
				
				if( filterName.contains( AstroPixelProcessor.frameTypes[a] ) ) {
					
					// Whatever index a matched, the checks test the entry at index 1 first, then
					// 2, then 11, then 3, so a string holding several of them is resolved by this
					// order, not by a. Under index 1 the priority is 12, then 7, then 11, then 1
					// itself.
					if( filterName.contains( AstroPixelProcessor.frameTypes[1] ) ) {
						
						if( filterName.contains( AstroPixelProcessor.frameTypes[12] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[12];
							
						} else if( filterName.contains( AstroPixelProcessor.frameTypes[7] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[7];
							
						} else if( filterName.contains( AstroPixelProcessor.frameTypes[11] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[11];
							
						} else {
							
							filterName = AstroPixelProcessor.frameTypes[1];
							
						}
						
					} else if( filterName.contains( AstroPixelProcessor.frameTypes[2] ) ) {
						
						// Under index 2, with no index 1 entry present, the priority is 12, then
						// 8, then 11, then 2; at this step a string containing the entries at 2
						// and 8 but not at 1 or 12 becomes frameTypes[8].
						if( filterName.contains( AstroPixelProcessor.frameTypes[12] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[12];
							
						} else if( filterName.contains( AstroPixelProcessor.frameTypes[8] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[8];
							
						} else if( filterName.contains( AstroPixelProcessor.frameTypes[11] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[11];
							
						} else {
							
							filterName = AstroPixelProcessor.frameTypes[2];
							
						}
						
					} else if( filterName.contains( AstroPixelProcessor.frameTypes[11] ) ) {
						
						// Under index 11, with neither index 1 nor index 2 present, only the index
						// 12 entry outranks it.
						if( filterName.contains( AstroPixelProcessor.frameTypes[12] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[12];
							
						} else {
							
							filterName = AstroPixelProcessor.frameTypes[11];
							
						}
						
					} else if( filterName.contains( AstroPixelProcessor.frameTypes[3] ) ) {
						
						// Under index 3, with none of the entries at 1, 2 or 11 present, only the
						// index 9 entry outranks it.
						if( filterName.contains( AstroPixelProcessor.frameTypes[9] ) ) {
							
							filterName = AstroPixelProcessor.frameTypes[9];
							
						} else {
							
							filterName = AstroPixelProcessor.frameTypes[3];
							
						}
						
					} else {
						
						// Any other matched index sets the name to exactly that entry, which a
						// later iteration may still replace.
						filterName = AstroPixelProcessor.frameTypes[a];
						
					}
					
				}
				
			}
			
			return filterName;
			
		}		
		
		/**
		 * Zeroes the twelve counters declared from lightsCount to totalCount; it reads no rows and
		 * leaves the selected*Count fields that recountFrames keeps untouched.
		 */
		public static void filterOf() {
			
			lightsCount = 0;
			darksCount = 0;
			flatsCount = 0;
			darkFlatsCount = 0;
			biasCount = 0;
			masterDarkCount = 0;
			masterFlatCount = 0;
			masterBiasCount = 0;
			otherCount = 0;
			keptCount = 0;
			rejectedCount = 0;
			totalCount = 0;
			
		}
		
		/**
		 * Builds the shared controls in a fixed order: the listeners that take this controller,
		 * the log area and frame table, the option combo boxes with their value lists, tooltips
		 * and default indexes, the frame table's selection wiring, the preview and histogram
		 * panels, and finally the per-step panels and window. The debayer, filter and composition
		 * combo boxes get their default index before their listener is attached, so building them
		 * calls no listener. The combo boxes are stored in static fields of AstroPixelProcessor
		 * for other code to read.
		 */
		public IntegrationController() {
						
			// Listeners that need this controller are created before the components that use them;
			// histogramToggleListener is attached to the two histogram check boxes further down.
			frameOpenListener = new FrameOpenListener( this );
			
			histogramToggleListener = new HistogramToggleListener( this );
			
			scrollBarAdjustmentListener = new ScrollBarAdjustmentListener( this );
			
			whiteBalancePanel = new WhiteBalancePanel( this );
			
			adjustOrientationListener = new AdjustOrientationListener( this );
			
			scaleToFitListener = new ScaleToFitListener( this );
			
			imageTaskPanel = new ImageTaskPanel();
			
			logArea = new JTextArea();
			
			logArea.setFont( AstroPixelProcessor.defaultFont );
			
			logArea.setBackground( Color.DARK_GRAY );
			logArea.setForeground( Color.WHITE );
			
			logArea.setEditable( false );
			
			// setModel rebuilds the table's columns from the new model by default, dropping any
			// renderer set on the old columns, so configureTable runs after it to set renderers,
			// marks and sorter for the still empty model.
			frameTable = new RowColorTable( this );
						
			frameTable.setModel( new DefaultTableModel( null, AstroPixelProcessor.frameTableColumns ) );
			
			// With zero rows this sets rowMarks to null and multipleRowsMarked to false; it still
			// fetches columns 1 to 17 by index, so frameTableColumns must name at least 18
			// columns.
			configureTable( frameTable );
			
			tableHeader = frameTable.getTableHeader();
			tableHeader.setFont( AstroPixelProcessor.defaultFont );
			
			frameTable.setFont( AstroPixelProcessor.defaultFont );
														
			AstroPixelProcessor.loadModeComboBox = new JComboBox<>( AstroPixelProcessor.modeNames );
			AstroPixelProcessor.loadModeComboBox.setFont( AstroPixelProcessor.defaultFont );
			// Index 3 is the default load mode; no listener is attached to this combo box in this
			// constructor, so selecting it calls nothing.
			AstroPixelProcessor.loadModeComboBox.setSelectedIndex( 3 );
			// the viewer mode the frames are loaded in; PreviewToggleListener keeps it in step with the combo
			currentMode = AstroPixelProcessor.loadModeComboBox.getItemAt( AstroPixelProcessor.loadModeComboBox.getSelectedIndex() );
			
			AstroPixelProcessor.debayerComboBox = new JComboBox<>( AstroPixelProcessor.demosaicAlgorithms );
			AstroPixelProcessor.debayerComboBox.setFont( AstroPixelProcessor.defaultFont );
			// The default demosaic choice is selected and copied into debayerLabel before
			// DebayerChangeListener is added, so that listener is not called for the initial
			// selection.
			AstroPixelProcessor.debayerComboBox.setSelectedIndex( 3 );	
			debayerLabel = AstroPixelProcessor.debayerComboBox.getItemAt( AstroPixelProcessor.debayerComboBox.getSelectedIndex() );
						
			AstroPixelProcessor.debayerComboBox.addActionListener( new DebayerChangeListener( this ) );
			
			AstroPixelProcessor.filterComboBox = new JComboBox<>( AstroPixelProcessor.filterOptions );
			AstroPixelProcessor.filterComboBox.setFont( AstroPixelProcessor.defaultFont );
			// Index 1 is the default filter; FileSelectionListener is added only afterwards, so it
			// does not run while the controller is still being built. clearFileSelection puts the
			// combo box back on this same index.
			AstroPixelProcessor.filterComboBox.setSelectedIndex( 1 );	
			
			AstroPixelProcessor.filterComboBox.addActionListener( new FileSelectionListener( this ));
			
			selectedFilterName = AstroPixelProcessor.filterComboBox.getItemAt( AstroPixelProcessor.filterComboBox.getSelectedIndex() );
			
			AstroPixelProcessor.frameTypeComboBox = new JComboBox<>( AstroPixelProcessor.frameTypes );
			AstroPixelProcessor.frameTypeComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.frameTypeComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.projectionComboBox = new JComboBox<>( AstroPixelProcessor.projectionMethods );
			AstroPixelProcessor.projectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.projectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"<b>projection methods:</b><br><br>" + 
						" - <b>rectilinear</b><br>" +
						"A rectilinear projection is how your data normally is projected by your optics. Normal telescopes and camera objectives project your data rectilinearly. It maps a surface of a sphere to a flat image and it yields images where straight lines maintain straight. <b>This projection can only be used practically for field of views smaller than 120 degrees wide.</b><br><br>" +
						" - <b>equirectangular</b><br>" +
						"An equirectangular projection is also called an equidistant cylinidrical projection. <b>This projection can be used for field of views of 360x180 degrees</b> and is the standard for global raster datasets. You can project the surface of a globe on such a map.<br><br>" +
						" - <b>mercator</b><br>" +
						"A mercator projection is a cylindrical map projection. It preserves angles and shapes of small objects and fullfills the conditions of a conformal map projection. The size of objects away from the equator are inflated however towards the poles. <b>This projection can be used for field of views of 360x180 degrees</b>. You can project the surface of a globe on such a map.<br><br>" +
						"<b>Only available with a calibrated projective registration model.</b>" +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.projectionComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.registrationModelComboBox = new JComboBox<>( AstroPixelProcessor.registrationModels );
			AstroPixelProcessor.registrationModelComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.registrationModelComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"700\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
	    				"Choose a registration model.<br><br>" + 
	    				"This is the coordinate transformation type that is needed to register the images.<br><br>" + 
	    				"With a <b>projective</b> model, the parameters are calculated using regular projective transformations, also called homographies, without any restrictions on the parameters.<br><br>" + 
						"With a <b>calibrated projective</b> registration model, the parameters are again calculated using projective transformations, but now with restrictions on the parameters.<br><br>" + 
						"<b>The <b>calibrated projective</b> model is required if your Field Of View (FOV) of your data is larger than 120 degrees, especially in the mosaic mode!</b><br><br>" +
						" The restrictions on the parameters are such that the homography is now calculated from a camera matrix and a rotation matrix. These 2 matrices are found to be able to compose the homography.<br><br>" + 
						"The 3x3 camera matrix consists of the focal length (in number of pixels of your camera's sensor) in the x- and y-directions and the principal point (the location where the optical axis hits your sensor).<br><br>" + 
						"The 3x3 rotation matrix is a regular 3D rotation matrix composed of 3 rotations around the x-,y- and z-axis.<br><br>" + 
						"So, with the <b>calibrated projective</b> model, each homography will be described by a camera matrix + rotation matrix. In this formulation, no actual coordinate translation (move in x- and y-direction) is needed as part of the registration parameters, since the stars in our images are assumed to be at infinity in this case.<br><br>" + 
						"<b>Please note, if you register your data with the calibrated projective model, you will get additional options to alter the projection of your data on the field of view.Specifically:</b><br><br>" +
						" - different projection methods (Rectilinear, Equirectangular, Mercator)<br>" + 
						" - move the Center Of Projection (COP) horizontally or vertically.<br>" +  
				"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.registrationModelComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.registrationModeComboBox = new JComboBox<>( AstroPixelProcessor.registrationModes );
			AstroPixelProcessor.registrationModeComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.registrationModeComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose a registration mode.<br><br>" + 
						"Choose <b>normal</b> for regular registration with a selected reference frame. In this case all frames must overlap with the reference frame.<br><br>" + 
						"If you have frames that don't have overlap with your reference frames, you will need to choose the <b>mosaic</b> mode." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.registrationModeComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.masterDarkIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.integrationMethods );
			AstroPixelProcessor.masterDarkIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.masterDarkIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose an integration method for the MasterDark frame integration.<br><br>" + 
						"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" + 
						"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" + 
						"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data like hot pixels, cosmic rays etc...<br><br>" + 
						"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median or average integration, and it will enable an outlier rejection filter with suitable kappa low and high values, all depending on the number of frames in the integration/stack." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 3 is the default of all five integration method combo boxes built here, the
			// four master ones and the light one further down.
			AstroPixelProcessor.masterDarkIntegrationComboBox.setSelectedIndex( 3 );	
			
			AstroPixelProcessor.masterDarkFlatIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.integrationMethods );
			AstroPixelProcessor.masterDarkFlatIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.masterDarkFlatIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose an integration method for the MasterDarkFlat frame integration.<br><br>" + 
						"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" + 
						"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" + 
						"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data like hot pixels, cosmic rays etc...<br><br>" + 
						"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median or average integration, and it will enable an outlier rejection filter with suitable kappa low and high values, all depending on the number of frames in the integration/stack." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.masterDarkFlatIntegrationComboBox.setSelectedIndex( 3 );	
			
			AstroPixelProcessor.masterBiasIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.integrationMethods );
			AstroPixelProcessor.masterBiasIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.masterBiasIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose an integration method for the MasterBias frame integration.<br><br>" + 
						"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" + 
						"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" + 
						"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data like hot pixels, cosmic rays etc...<br><br>" + 
						"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median or average integration, and it will enable an outlier rejection filter with suitable kappa low and high values, all depending on the number of frames in the integration/stack." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.masterBiasIntegrationComboBox.setSelectedIndex( 3 );	
			
			AstroPixelProcessor.masterFlatIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.integrationMethods );
			AstroPixelProcessor.masterFlatIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.masterFlatIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose an integration method for the MasterFlat frame integration.<br><br>" + 
						"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" + 
						"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" + 
						"<b>maximum</b> - Use <b>maximum</b> to show all outliers/artefacts (with too high ADU values) in the data like hot pixels, cosmic rays etc...<br><br>" + 
						"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median or average integration, and it will enable an outlier rejection filter with suitable kappa low and high values, all depending on the number of frames in the integration/stack." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.masterFlatIntegrationComboBox.setSelectedIndex( 3 );	
			
			// 71 kappa choices from 1.0 to 8.0 in steps of 0.1: entry i is 1.0 + i/10, so i=0
			// gives 1.0 and i=70 gives 1.0 + 7.0 = 8.0; each value is the float nearest to that
			// decimal. The same array is the item list of all ten kappa low and kappa high combo
			// boxes below.
			Float[] sigmaValues = new Float[ 71 ];
			
			for( int i=0; i<sigmaValues.length; i++ ) {
				
				sigmaValues[i] = 1.0f + i / 10.0f;
				
			}
			
			AstroPixelProcessor.darkKappaLowComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.darkKappaLowComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.darkKappaLowComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the low side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa low to a value of 4-8 kappa</b>.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</font>" + 
	    			"</td></tr></table></html>" );
			// Index 50 selects 1.0 + 50/10 = 6.0, the default of every kappa low combo box; the
			// kappa high combo boxes use index 20, which is 1.0 + 20/10 = 3.0.
			AstroPixelProcessor.darkKappaLowComboBox.setSelectedIndex( 50 );
			
			AstroPixelProcessor.darkKappaHighComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.darkKappaHighComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.darkKappaHighComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the high side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
						"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low (lower than 2 is usually way too low), it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</b>." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.darkKappaHighComboBox.setSelectedIndex( 20 );
			
			AstroPixelProcessor.darkFlatKappaLowComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.darkFlatKappaLowComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.darkFlatKappaLowComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the low side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa low to a value of 4-8 kappa</b>.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.darkFlatKappaLowComboBox.setSelectedIndex( 50 );
			
			AstroPixelProcessor.darkFlatKappaHighComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.darkFlatKappaHighComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.darkFlatKappaHighComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the high side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
						"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low (lower than 2 is usually way too low), it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</b>." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.darkFlatKappaHighComboBox.setSelectedIndex( 20 );
			
			AstroPixelProcessor.biasKappaLowComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.biasKappaLowComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.biasKappaLowComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the low side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa low to a value of 4-8 kappa</b>.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.biasKappaLowComboBox.setSelectedIndex( 50 );
			
			AstroPixelProcessor.biasKappaHighComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.biasKappaHighComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.biasKappaHighComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the high side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
						"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low (lower than 2 is usually way too low), it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</b>." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.biasKappaHighComboBox.setSelectedIndex( 20 );
			
			AstroPixelProcessor.flatKappaLowComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.flatKappaLowComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.flatKappaLowComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the low side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa low to a value of 4-8 kappa</b>.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.flatKappaLowComboBox.setSelectedIndex( 50 );
			
			AstroPixelProcessor.flatKappaHighComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.flatKappaHighComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.flatKappaHighComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the high side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
						"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low (lower than 2 is usually way too low), it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</b>." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.flatKappaHighComboBox.setSelectedIndex( 20 );
			
			AstroPixelProcessor.descriptorComboBox = new JComboBox<>( AstroPixelProcessor.descriptorOptions );
			AstroPixelProcessor.descriptorComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.descriptorComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the registration descriptors for pattern recognition between the frames.<br><br>" + 
						"Quadrilaterals are the default, because they are the fastest and most robust in most situations.<br><br>" +
						"<b>Choose only triangles when there are very little star pairs found between the frames to be registered, because it will be very slow and unreliable in the case of high star pair counts.</b><br><br>" +
						"<b>triangles</b> - 6 to 250 star pairs between 2 frames.<br><br>" +
						"<b>quadrilaterals</b> - 250 - 5000 star pairs between 2 frames.<br><br>" +
						"<b>pentagons</b> - more than 5000 star pairs between 2 frames." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.descriptorComboBox.setSelectedIndex( 1 );
			
			// 100 distortion margins from 0.001 to 0.100: entry i is (1 + i) / 1000, so i=0 gives
			// 0.001 and i=99 gives 0.100.
			Float[] optimizeValues = new Float[ 100 ];
			
			for( int i=0; i<optimizeValues.length; i++ ) {
				
				optimizeValues[i] = 1.0f + (float)i;
				optimizeValues[i] = optimizeValues[i] / 1000f;
				
			}
			
			AstroPixelProcessor.distortionMarginComboBox = new JComboBox<>( optimizeValues );
			// The combo box keeps its own list of the items, so dropping the local array does not
			// change its choices.
			optimizeValues = null;
			AstroPixelProcessor.distortionMarginComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.distortionMarginComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the distortion margin.<br><br> The default value of 0.005 is fine for most datasets. Only set a higher value in the case of strong optical distortion and <b>if registration fails.</b><br><br>" +
						"Be aware, that setting this value higher will slow-down registration, setting it lower will speed-up registration." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 4 selects (1 + 4) / 1000 = 0.005.
			AstroPixelProcessor.distortionMarginComboBox.setSelectedIndex( 4 );
			
			AstroPixelProcessor.registeredSaveKernelComboBox = new JComboBox<>( AstroPixelProcessor.interpolationKernels );
			AstroPixelProcessor.registeredSaveKernelComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.registeredSaveKernelComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the data interpolation kernel for saving of the registered frames.<br><br>" +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.registeredSaveKernelComboBox.setSelectedIndex( 5 );
						
			AstroPixelProcessor.normalizedSaveKernelComboBox = new JComboBox<>( AstroPixelProcessor.interpolationKernels );
			AstroPixelProcessor.normalizedSaveKernelComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.normalizedSaveKernelComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the data interpolation kernel for saving of the normalized frames.<br><br>" +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.normalizedSaveKernelComboBox.setSelectedIndex( 5 );
						
			AstroPixelProcessor.lightIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.integrationMethods );
			AstroPixelProcessor.lightIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.lightIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose an integration method for the light frame integration.<br><br>" + 
						"<b>median</b> - Use <b>median</b> with less than 20 frames, this will remove outliers as well, so you can disable the use of an outlier rejection filter or relax it's settings.<br><br>" + 
						"<b>average</b> - If you have more than 20 frames, use <b>average</b> integration combined with outlier rejection, this will be superior in most cases in terms of noise reduction in your integration results.<br><br>" + 
						"<b>maximum</b> - Use <b>maximum</b> to create a star trails image or to show all outliers/artefacts (with too high ADU values) in the data like hot pixels, satellites, airplanes, cosmic rays etc...<br><br>" + 
						"<b>automatic</b> - With the <b>automatic</b> integration method, APP will automatically set either median or average integration, set suitable integration weights (either equal or quality weights) and it will enable an outlier rejection filter with suitable kappa low and high values, all depending on the number of frames in the integration/stack." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.lightIntegrationComboBox.setSelectedIndex( 3 );	
			
			AstroPixelProcessor.lightKappaLowComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.lightKappaLowComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.lightKappaLowComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa low</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the low side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have very little outliers on the low side, so you can <b>safely set the kappa low to a value of 4-8 kappa</b>.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low, it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</b>." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.lightKappaLowComboBox.setSelectedIndex( 50 );
			
			AstroPixelProcessor.lightKappaHighComboBox = new JComboBox<>( sigmaValues );
			AstroPixelProcessor.lightKappaHighComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.lightKappaHighComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the <b>kappa high</b> value for the outlier rejection filter.<br><br>" + 
						"This value is responsible for <b>outlier rejection on the high side</b> of the pixel distribution in the individual pixelstacks.<br><br>" + 
						"In almost all cases, we will have the most outliers on the high side, so you want to <b>set the kappa high value to a value that is clearly lower than the kappa low value</b>.<br><br>" +
						"A reasonable value for kappa high is between 2.2 and 4.<br><br>" +
						"Please realize, the lower the kappa value, the more you will remove including good data. <b>If you set it too low (lower than 2 is usually way too low), it will remove all outliers and also a lot of good data, thereby reducing the Signal to Noise Ratio (SNR) / Quality of your results</b>." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.lightKappaHighComboBox.setSelectedIndex( 20 );
			
			AstroPixelProcessor.registrationKernelComboBox = new JComboBox<>( AstroPixelProcessor.interpolationKernels );
			AstroPixelProcessor.registrationKernelComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.registrationKernelComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the data interpolation kernel for registration of the frames." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.registrationKernelComboBox.setSelectedIndex( 5 );
			
			// 200 hot pixel kappa values (i+1)/10 from 0.1 to 20.0, stored on AstroPixelProcessor
			// so other code can read the same list.
			AstroPixelProcessor.hotPixelKappaValues = new Double[200];
					
			for( int i=0; i<AstroPixelProcessor.hotPixelKappaValues.length; i++ ) {
			
				AstroPixelProcessor.hotPixelKappaValues[i] = ( (double)(i+1) ) / 10.0;
			
			}
			
			AstroPixelProcessor.hotPixelKappaComboBox = new JComboBox<>( AstroPixelProcessor.hotPixelKappaValues );
			AstroPixelProcessor.hotPixelKappaComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.hotPixelKappaComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"This kappa value times the gaussian noise in the darks or master dark is used to determine whether a pixel is hot" + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 29 selects (29 + 1) / 10 = 3.0.
			AstroPixelProcessor.hotPixelKappaComboBox.setSelectedIndex( 29 );
			
			// 90 whole percentages: entry i is i+1, so the list runs from 1 to 90.
			AstroPixelProcessor.coldPixelPercentageValues = new Integer[90];
			
			for( int i=0; i<AstroPixelProcessor.coldPixelPercentageValues.length; i++ ) {
			
				AstroPixelProcessor.coldPixelPercentageValues[i] = i+1;
			
			}
			
			AstroPixelProcessor.coldPixelPercentageComboBox = new JComboBox<>( AstroPixelProcessor.coldPixelPercentageValues );
			AstroPixelProcessor.coldPixelPercentageComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.coldPixelPercentageComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"This percentage of the median of the master flat, is used to determine whether a pixel is cold or defect." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 9 selects 9 + 1 = 10.
			AstroPixelProcessor.coldPixelPercentageComboBox.setSelectedIndex( 9 );
			
			AstroPixelProcessor.compositionComboBox = new JComboBox<>( AstroPixelProcessor.compositionModes );
			AstroPixelProcessor.compositionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.compositionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the composition of the integration.<br><br>" + 
						"<b>full</b> - which is the default, will make a field of view for the integration such that all pixels of all frames that could be registered will be shown in the integration.<br><br>" +
						"<b>reference</b> - will make a field of view that matches the field of view of the reference frame.<br><br>" +
						"<b>crop</b> - will allow you to draw a crop of the reference frame which will be the field of view of the integration. Useful to only integrate a part of the reference frame's field of view.<br><br>" +
						"Click on the <b>apply mode</b> button to apply a different composition." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.compositionComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.normalizationModeComboBox = new JComboBox<>( AstroPixelProcessor.normalizationModes );
			AstroPixelProcessor.normalizationModeComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.normalizationModeComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the normalization mode.<br><br>" + 
						"If all light frames are of the same image scale and have nearly identical field of view, choose the <b>regular</b> mode. Otherwise choose the <b>advanced</b> mode.<br><br>" + 
						"For mosaic integrations, usually, the <b>advanced</b> mode gives far better normalization results." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.normalizationModeComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.lncDegreeComboBox = new JComboBox<>( Catalog.models );
			AstroPixelProcessor.lncDegreeComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.lncDegreeComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the degree of Local Normalization Correction (LNC)<br><br>" +
						"LNC will correct the illumination in your frames in such a manner that the illumination differences of the separate frames in your stack will be matched locally instead of globally.<br><br>" +
						"Normally, normalization is only calculated globally per frame. With LNC, the gradients in your data will be matched per frame while maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>" +
						"If you are combining data shot at 1 single night then LNC will still help, but the improvement will probably be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>" +
						"If you are combining data with deviating gradients (multiple imaging sessions, data from different setups and/or photographers) then LNC should give a very clear improvement.<br><br>" +
						"For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there if needed. First increase iterations to 3. If that doesn't change the outcome, increase the degree. For regular integrations normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
						"For mosaics, it really depends on the data which degree and the amount of iterations that are needed. The user should experiment, but just like for regular integrations, start with 1st degree and 1 iteration and then improve from there." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.lncDegreeComboBox.setSelectedIndex( 0 );
			
			// Diffraction protection choices: index 0 holds none and index i from 1 to 99 holds
			// i+1, so the list runs none, 2, 3, up to 100 with no 1 in it.
			String[] strings = new String[ 100 ];
				
			strings[0] = "none";
			
			for( int i=1; i<strings.length; i++ ) {
				
				strings[i] = Integer.toString( i+1 );
				
			}
			
			AstroPixelProcessor.diffractionProtectionComboBox = new JComboBox<>( strings );
			strings = null;
			AstroPixelProcessor.diffractionProtectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.diffractionProtectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
	    				"<b>diffraction protection</b> - this is a new concept with the purpose to prevent rejection artefacts at the star borders.<br><br>" +
	    				"Rejection artefacts will occur if you integrate data with varying star sizes and/or different diffraction patterns. For instance if you want to combine data of separate nights with big differences in atmospheric seeing or if you want to combine data shot with different telescopes like an APO and a Newton telescope.<br><br>" +
						"You can leave this function disabled by setting it to none. Any other setting will enable this feauture on all 4 filters.<br><br>" +
						"If enabled, you can prevent artefacts at star borders by choosing a suitable value. The value correspons to how many pixels are allowed to be rejected in a pixelstack. Realize, that zero pixel values in each pixel stack are not part of pixel stacks. These are removed earlier.<br><br>" +
						"An example, I am going to integrate 20 frames of night 1 and 30 frames of night 2. Normally, each pixel stack will consist of 50 pixels. And out of those 50 pixels, normally only a couple of pixels will be real outliers. It's very reasonable to assume that if more than 10% of the pixels are rejected we are not simply rejecting real outliers. In that case we are probably rejecting pixels at star borders, introducing possible ugly artefacts. In this instance, setting the diffraction protection at 5-10 pixels will now start to prevent a lot of artefacts around star borders.<br><br>" +
						"An extra benefit is that this feature compensates for the well-known artefacts of winsor sigma clipping. So with diffraction protection enabled, winsor sigma clipping can be used perfectly if you want to combine data of different telescopes with different diffraction patterns. Depending on the amount of frames used in the integration, artefacts can become non-existent while achieving very optimal outlier rejection in pixel stacks where it's really needed." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 0 selects none.
			AstroPixelProcessor.diffractionProtectionComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.lncIterationsComboBox = new JComboBox<>( AstroPixelProcessor.lncIterationOptions );
			AstroPixelProcessor.lncIterationsComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.lncIterationsComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the amount of Local Normalization Correction (LNC) iterations<br><br>" +
						"LNC will correct the illumination in your frames in such a manner that the illumination differences of the separate frames in your stack will be matched locally instead of globally.<br><br>" +
						"Normally, normalization is only calculated globally per frame. With LNC, the gradients in your data will be matched per frame while maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>" +
						"If you are combining data shot at 1 single night then LNC will still help, but the improvement will probably be very little and visually hard to see, because locally, the frames already match pretty well.<br><br>" +
						"If you are combining data with deviating gradients (multiple imaging sessions, data from different setups and/or photographers) then LNC should give a very clear improvement.<br><br>" +
						"For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. Then improve from there if needed. First increase iterations to 3. If that doesn't change the outcome, increase the degree. For regular integrations normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
						"For mosaics, it really depends on the data which degree and the amount of iterations that are needed. The user should experiment, but just like for regular integrations, start with 1st degree and 1 iteration and then improve from there." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.lncIterationsComboBox.setSelectedIndex( 2 );
			
			AstroPixelProcessor.normalizationMethodComboBox = new JComboBox<>( AstroPixelProcessor.normalizationMethods );
			AstroPixelProcessor.normalizationMethodComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.normalizationMethodComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the normalization method<br><br>" +
						"For allmost all datasets, the preferred method is <b>multiply-scale</b>.<br><br>" +
						"The methods without scale, will only normalize for the lokation (the background) of the data. The methods with scale, will normalize the data for both lokation and scale/dispersion of the data.<br><br>" +
						"Normalizing with scale/dispersion correction, will therefore work much better, giving you better Signal to Noise Ratio's in the resulting integrations of your light frames.<br><br>" +
						"If you combine data of <b>different ISOs/gains, exposure times, filters and or sessions it will be essential to normalize for both location and scale using multiply-scale</b>.<br><br>" +
						"<b>Multiply-scale</b> normalization will also additively <b>correct</b> for an <b>adaptive and thus artifical data pedestal</b> if it is used in calibrating your data. Add-scale will not do this." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.normalizationMethodComboBox.setSelectedIndex( 4 );
			
			AstroPixelProcessor.flatNormalizationMethodComboBox = new JComboBox<>( AstroPixelProcessor.normalizationMethods );
			AstroPixelProcessor.flatNormalizationMethodComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.flatNormalizationMethodComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the normalization method for flats<br><br>" +
						"multiply-scale is the default setting and should always be used for normalization of flat frames. All flats will be normalized such that the peak illumination and the vignetting profiles match of all flats before integration." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.flatNormalizationMethodComboBox.setSelectedIndex( 4 );
			
			AstroPixelProcessor.scaleEstimatorComboBox = new JComboBox<>( AstroPixelProcessor.scaleEstimators );
			AstroPixelProcessor.scaleEstimatorComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.scaleEstimatorComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose the method of calculation for the scale(dispersion) of the light frames.<<br><br>" +
						" MAD = Median Absolute Deviation<br><br>" +
						"BWMV = Biweight Midvariance<br><br>" +
						"BWMV is the default because it is the most robust for most datasets. Both MAD & BWMV scale parameters are calculated relative to the lokation of the data. The lokation ( the background of the sky or roughly the peak of the histogram) is calculated using robust statistics with several outlier rejection iterations.<br><br>" +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.scaleEstimatorComboBox.setSelectedIndex( 1 );
			
			AstroPixelProcessor.flatBlurComboBox = new JComboBox<>( AstroPixelProcessor.flatBlurOptions );
			AstroPixelProcessor.flatBlurComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.flatBlurComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Choose if we should blur the MasterFlat(s) and if so, how many passes?<br><br>" +
						"By default, <b>no blur</b> is applied.<br><br>" + 
						"If you choose to blur the MasterFlat, be aware that multiple passes can negatively influence the actual flat-field correction.<br><br>" + 
						"On the other hand, it can remove a significant amount of noise in the MasterFlat. Blurring is done with a 3x3 median filter.<br><br>" + 
						"In case of very strong vignetting, you probably need to disable blurring to get accurate flat-field calibration.<br><br>" + 
						"In cases of very mild vignetting, you can easily use 2 or even 3 passes to get a very noise free masterflat.<br><br>" +
						"The smooth model option will create an artificial flat using a kang-weiss model based on the flats, this model will be totally noise free, but it will not correct dust on your sensor. So only use this if your sensor and optics are totally free of dust/dirt that obstructs light towards the sensor in your camera." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.flatBlurComboBox.setSelectedIndex( 0 );
			
			DistortionProfileLoader.refreshDistortionModels();
			
			// (i+1)/10 for i from 0 to 29 gives 0.1 up to 3.0.
			scaleValues = new Float[30];
			
			for( int i=0; i<scaleValues.length; i++ ) {
				
				scaleValues[i] = ( (float)(i+1) / 10f );
				
			}
			
			// 291 drop sizes (i+10)/100: i=0 gives 0.10 and i=290 gives 3.00.
			dropSizeValues = new Double[291];
			
			for( int i=0; i<dropSizeValues.length; i++ ) {
				
				dropSizeValues[i] = ((double)(i+10) / 100.0);
				
			}
			
			AstroPixelProcessor.dropSizeComboBox = new JComboBox<>( dropSizeValues );
			AstroPixelProcessor.dropSizeComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.dropSizeComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
	    				"Set the drizzle drop size.<br><br>" + 
	    				"The smaller the drops, the sharper and noisier the result." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 90 selects (90 + 10) / 100 = 1.00.
			AstroPixelProcessor.dropSizeComboBox.setSelectedIndex( 90 );
			
			AstroPixelProcessor.drizzleKernelComboBox = new JComboBox<>( AstroPixelProcessor.drizzleKernels );
			AstroPixelProcessor.drizzleKernelComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.drizzleKernelComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
					"Choose the drizzle kernel for input sampling.<br><br>" + 
					"Always realize, that the choice to use drizzle is a choice between sharpness and noise, because the drizzle algorithm is a big noise injector. And to benefit at all from the drizzle algorithm, you need to meet 2 criteria.<br><br>" + 
					"1) your data must be well dithered.<br>" + 
					"2) your data must be undersampled<br><br>" +
					"If you don't meet both criteria, then it's always better to simply upscale the integration(if you want to upscale) without drizzling using just the <b>scale</b> parameter.<br><br>" +
					"A drizzle algorithm needs to calculate what fraction of a pixel of the target pixelgrid is hit by the drizzle droplet. The drizzle kernel, is essentially the shape of the drop of data that hits the pixelgrid.<br><br>" + 
					"<b>pointKernel</b> - the shape of the drop is just a point, so the droplet size has no influence in this case. It gives the sharpest and also noisiest drizzle result. It gives the same result as setting the droplet size to virtually 0 for the other kernels.<br><br>" +
					"<b>squareKernel</b> - this drop has a 3D square shape and will give less noise, but could result in some squared star shapes.<br><br>" + 
					"<b>topHatKernel</b> - This is a circulair kernel with equal height and the default in APP, because it gives the smoothest results with the least noise in most cases.<br><br>" + 
					"<b>gaussKernel</b> - the droplets with this kernel have the shape of a 3D gaussian, it gives sharper and just as smooth results as the tophat kernel, but usually, also a little bit noisier." + 
				"</font>" + 
    			"</td></tr></table></html>" );
			AstroPixelProcessor.drizzleKernelComboBox.setSelectedIndex( 2 );
			
			pixelStatistics = new AboutDialog();
									
			AstroPixelProcessor.integrationScaleComboBox = new JComboBox<>( scaleValues );
			AstroPixelProcessor.integrationScaleComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.integrationScaleComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
	    			"Set the scale of the integration.<br><br> Larger than 1 increases resolution, less than 1 reduces resolution.<br><br>" + 
	    			"You can use this together with drizzle: for instance, set scale to 2 and the droplet size to 0.5. This probably equals drizzle 2x known from other applications.<br><br>" + 
	    			"You can also use this without drizzle, just to upscale or downscale the integration.<br><br>" +
	    			"For instance, if you are making a big mosaic, it can be useful to integrate the first time to a small scale, so it is finished more quickly and you can verify if registration and normalization are working correctly, before making an integration on the desired scale." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 9 selects (9 + 1) / 10 = 1.0; the registered and normalized scale combo boxes
			// use the same index and the same shared array.
			AstroPixelProcessor.integrationScaleComboBox.setSelectedIndex( 9 );
			
			AstroPixelProcessor.registeredScaleComboBox = new JComboBox<>( scaleValues );
			AstroPixelProcessor.registeredScaleComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.registeredScaleComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Set the scale of the registered frames.<br><br> Larger than 1 increases resolution, less than 1 reduces resolution.<br><br>" + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.registeredScaleComboBox.setSelectedIndex( 9 );
			
			// Scale start choices 1 to 9, entry i being i+1; index 0 below selects 1.
			Integer[] intObjects = new Integer[ 9 ];
			
			for( int i=0; i<intObjects.length; i++ ) {
				
				intObjects[i] = i+1;
				
			}
			
			AstroPixelProcessor.scaleStartComboBox = new JComboBox<>( intObjects );
			AstroPixelProcessor.scaleStartComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.scaleStartComboBox.setSelectedIndex( 0 );
			AstroPixelProcessor.scaleStartComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
						"Set the scale start.<br><br> This is the scale of the patterns that are created for pattern recognition.<br><br>" +
						"For <b>normal</b> registration mode, scale start at 1 and scale stop at 5 is fine.<br><br>" + 
						"For <b>mosaic mode</b>, you will need to increase the scale stop usually to at least 10. This will correspond roughly with having a 10% overlap between the mosaic panels. If you have a bigger overlap between the panels, for instance 15%, than the scale stop can be relaxed to 7 or 8.<br><br>" + 
						" Only increase the scale stop if some frame(s) couldn't be registered which do have overlap and be aware that increasing the scale stop will slow down the registration in the case of high star counts in the frames.<br><br>" + 
						"For mosaics that are composed regularly, like a 4x4 mosaic, where all panels overlap for about 10-20%, then the scale start can be set higher, usually a value of 5 is fine." + 
					"</font>" + 
	    			"</td></tr></table></html>" );
			
			// Scale stop choices 2 to 15, entry i being i+2.
			Integer[] intObjects2 = new Integer[ 14 ];
			
			for( int i=0; i<intObjects2.length; i++ ) {
				
				intObjects2[i] = i+2;
				
			}
			
			AstroPixelProcessor.scaleStopComboBox = new JComboBox<>( intObjects2 );
			AstroPixelProcessor.scaleStopComboBox.setFont( AstroPixelProcessor.defaultFont );
			// Index 3 selects 3 + 2 = 5.
			AstroPixelProcessor.scaleStopComboBox.setSelectedIndex( 3 );
			AstroPixelProcessor.scaleStopComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
	    				"Set the scale stop.<br><br> This is the scale of the patterns that are created for pattern recognition.<br><br>" + 
	    				"For <b>normal</b> registration mode, scale start at 1 and scale stop at 5 is fine.<br><br>" +
	    				"For <b>mosaic</b> mode, you will need to increase the scale stop usually to at least 10. This will correspond roughly with having a 10% overlap between the mosaic panels. If you have a bigger overlap between the panels, for instance 15%, than the scale stop can be relaxed to 7 or 8. <br><br>" +
	    				" Only increase the scale stop if some frame(s) couldn't be registered which do have overlap and be aware that increasing the scale stop will slow down the registration in the case of high star counts in the frames.<br><br>" +
	    				"For mosaics that are composed regularly, like a 4x4 mosaic, where all panels overlap for about 10-20%, then the scale start can be set higher, usually a value of 5 is fine." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.normalizedScaleComboBox = new JComboBox<>( scaleValues );
			AstroPixelProcessor.normalizedScaleComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.normalizedScaleComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"500\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" + 
					"Set the scale of the registered and normalized frames.<br><br> Larger than 1 increases resolution, less than 1 reduces resolution.<br><br>" +
	    			"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.normalizedScaleComboBox.setSelectedIndex( 9 );
			
			AstroPixelProcessor.integrationModeComboBox = new JComboBox<>( AstroPixelProcessor.integrationModes );
			AstroPixelProcessor.integrationModeComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.integrationModeComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
					"Choose the integration mode.<br><br>" + 
					"<b>no drizzle</b> - will integrate normally using data interpolation kernels like Lanczos-3.<br><br>" +
					"<b>drizzle</b> - will use drizzle integration, see the tooltip at <b>drizzle integration kernel</b> for an explanation on when to use drizzle.<br><br>" +
					"<b>Bayer/X-Trans drizzle</b> - will use Color Filter Array (CFA) drizzle integration with Bayer and X-Trans sensor data. This is only applicable if the light frames consist of Bayer or X-Trans CFA data. Bayer/X-Trans drizzle is a replacement for using a demosaic algorithm like Adaptive Airy Disc. In this case, no demosaicing will be done, only the CFA pixels are used to drizzle to the target pixelgrid. Any setting for the demosaic algorithm in 0) RAW/FITS will be ignored in this case when the data is loaded for integration.<br><br>" +
					"A recommended setting for Bayer/X-Trans drizzle is to leave the scale at 1.0, set the droplet size to 1.0-2.5 pixels and use the tophat kernel. This will emulate the result of regular demosaicing but possibly with a sharper and smoother result. It will be very unlikely however, to improve on the quality and sharpness of the Adaptive Airy Disc algorithm for demosaicing. Using Bayer/X-Trans drizzle can be sharper but will most likely be a lot noisier as well, especially in the blue and red channels." +
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.integrationModeComboBox.setSelectedIndex( 0 );
			
			// smaller tooltip font on small screens
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			
			double screenWidth = screenSize.getWidth();
			double screenHeight = screenSize.getHeight();
						
			// Default size 4, lowered to 2 by the check below.
			int fontsize = 4;
			
			// Either dimension at or below its limit picks the smaller size: a 1920 x 1080 screen
			// gives 2 because 1080 <= 1280, while 2560 x 1440 keeps 4. The single | evaluates both
			// comparisons, which has no side effect here.
			if( screenWidth <= 1366d | screenHeight <= 1280d ) {
				
				fontsize = 2;
				
			}
						
			AstroPixelProcessor.lightRejectionComboBox = new JComboBox<>( AstroPixelProcessor.rejectionFilters );
			AstroPixelProcessor.lightRejectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.lightRejectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\">" + 
	    			"Choose an <b>outlier rejection</b> filter.<br><br>" + 
	    			"Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
					"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" + 
					"<b>Winsorized/MAD/adaptive rejection</b> in combination with diffraction protection (if needed) is preferred over <b>sigma rejection</b> in almost any case.<br><br>" + 
					"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
					"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
					"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to perform outlier rejection.<br><br>" +
					"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> (corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
					"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" + 
					"<b>Local normalization rejection</b> -  Enable this if you have varying illumination in your frames for more reliable rejection over the whole filed of view. This can be enabled for all filters. <b>Local normalization</b> is an additional technique to further improve the regular outlier rejection filters. Locally, in your integration, all data will be corrected when fed to the outlier rejection filter for more efficient and robust rejection by calculating the local median value of each layer in the stack in a radius of 32 pixels. The pixel values in each pixel stack are corrected using these median values and will therefore correct each pixel for local deviations in intensity over the whole field of view. The pixels that survive the rejection filter will be used uncorrected for the actual integration.<br><br>" +
					" <b>Local normalization makes an outlier rejection filter like linear fit clipping obsolete!</b> It correctly <b>solves the root problem of local intensity differences between the lights of the stack to be integrated.</b> The result of enabling <b>local normalization rejection</b> is that you will get very uniform, and robust rejection over the entire field of view, which can be easily verified by studying the outlier rejection map(s) if created along side the integration.<br><br>" +
					"<b>diffraction protection</b> - all outlier rejection filters can be used with diffraction protection to prevent artefacts at the star borders. Please read the tooltip for diffraction protection for more information on this feauture.<br><br>" + 
					"Be carefull with outlier rejection! setting the kappa values too low, will remove the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" + 
					"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: <b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
					"<font size=\"" + fontsize + "\" color=\"ccffff\">" +  
					"</font></td></tr></table></html>" );
			// All five rejection combo boxes share the item list
			// AstroPixelProcessor.rejectionFilters and default to index 0.
			AstroPixelProcessor.lightRejectionComboBox.setSelectedIndex( 0 );

			AstroPixelProcessor.darkRejectionComboBox = new JComboBox<>( AstroPixelProcessor.rejectionFilters );
			AstroPixelProcessor.darkRejectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.darkRejectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\">" + 
	    			"Choose an <b>outlier rejection</b> filter.<br><br>" + 
	    			"Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
					"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" + 
					"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" + 
					"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
					"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
					"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to perform outlier rejection.<br><br>" +
					"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> (corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
					"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" + 
					"Be carefull with outlier rejection! setting the kappa values too low, will remove the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" + 
					"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: <b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
					"<font size=\"" + fontsize + "\" color=\"ccffff\">" +  
					"</font></td></tr></table></html>" );
			AstroPixelProcessor.darkRejectionComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.darkFlatRejectionComboBox = new JComboBox<>( AstroPixelProcessor.rejectionFilters );
			AstroPixelProcessor.darkFlatRejectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.darkFlatRejectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\">" + 
	    			"Choose an <b>outlier rejection</b> filter.<br><br>" + 
	    			"Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
					"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" + 
					"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" + 
					"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
					"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
					"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to perform outlier rejection.<br><br>" +
					"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> (corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
					"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" + 
					"Be carefull with outlier rejection! setting the kappa values too low, will remove the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" + 
					"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: <b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
					"<font size=\"" + fontsize + "\" color=\"ccffff\">" +  
					"</font></td></tr></table></html>" );
			AstroPixelProcessor.darkFlatRejectionComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.biasRejectionComboBox = new JComboBox<>( AstroPixelProcessor.rejectionFilters );
			AstroPixelProcessor.biasRejectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.biasRejectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\">" + 
	    			"Choose an <b>outlier rejection</b> filter.<br><br>" + 
	    			"Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
					"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" + 
					"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" + 
					"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
					"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
					"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to perform outlier rejection.<br><br>" +
					"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> (corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
					"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" + 
					"Be carefull with outlier rejection! setting the kappa values too low, will remove the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" + 
					"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: <b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
					"<font size=\"" + fontsize + "\" color=\"ccffff\">" +  
					"</font></td></tr></table></html>" );
			AstroPixelProcessor.biasRejectionComboBox.setSelectedIndex( 0 );
			
			AstroPixelProcessor.flatRejectionComboBox = new JComboBox<>( AstroPixelProcessor.rejectionFilters );
			AstroPixelProcessor.flatRejectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.flatRejectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\">" + 
	    			"Choose an <b>outlier rejection</b> filter.<br><br>" + 
	    			"Such a filter will <b>remove bad pixels, satellite/airplane stripes, cosmic rays, etcetera</b>... in your stack/integration result. Thus it will remove signal that is only present in a small fraction of your frames per pixelstack.<br><br>" + 
					"<b>Which filter do I need to use?</b> - If you have less than 20 frames, <b>winsorized rejection</b> is the preferred filter. If you have more than 20 frames, <b>adaptive rejection</b> is the preferred filter.<br><br>" + 
					"<b>Winsorized/MAD/adaptive rejection</b> is preferred over <b>sigma rejection</b> in almost any case.<br><br>" + 
					"<b>no rejection</b> - no outlier rejection is applied.<br><br>" + 
					"<b>sigma rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Standard Deviation</b> (square root of the variance) relative to the central value for outlier rejection.<br><br>" +
					"<b>winsorized rejection</b> - uses a <b>Winsorized Weighted Median</b> and <b>Winsorized Weighted Standard Deviation</b> (square root of the variance) to perform outlier rejection.<br><br>" +
					"<b>MAD rejection</b> - this is an outlier rejection filter which uses the <b>Weighted Median</b> as the central value and the <b>Weighted Median Absolute Deviation</b> (corrected to correspond to a standard deviation) relative to the central value for outlier rejection.<br><br>" +
					"<b>adaptive rejection</b> - this is a more advanced outlier rejection filter in which <b>sigma, winsorized and MAD rejection</b> are combined to further improve the outlier detection in the pixel stacks. This filter should work as the best filter if you integrate more than 20 frames.<br><br>" + 
					"Be carefull with outlier rejection! setting the kappa values too low, will remove the outliers, but also a lot of good data, so it will hurt the Signal to Noise Ratio significantly.<br><br>" + 
					"Because of the potential harmfull effects of outlier rejection, it's always best to try to get rid of most outliers before integration, for instance: <b>remove all bad pixels with a Bad Pixel Map (BPM)</b> to begin with. A BPM will never harm your data and you can get rid of a lot of unwanted noise to start with." +
					"<font size=\"" + fontsize + "\" color=\"ccffff\">" +  
					"</font></td></tr></table></html>" );
			AstroPixelProcessor.flatRejectionComboBox.setSelectedIndex( 0 );
			
			// 160 values (i+1)/10 from 0.1 to 16.0, shared by the three cosmetic correction combo
			// boxes.
			Double[] sigmaHotpixelValues = new Double[ 160 ];
			
			for( int i=0; i<sigmaHotpixelValues.length; i++ ) {
				
				sigmaHotpixelValues[i] = (double)(i+1) / 10.0;
				
			}
			
			AstroPixelProcessor.hotPixelCorrectionComboBox = new JComboBox<>( sigmaHotpixelValues );
			AstroPixelProcessor.hotPixelCorrectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.hotPixelCorrectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
	    				"Cosmetic Correction<br><br>" + 
	    				"Set the hot pixel correction kappa value<br><br>" + 
	    				"A lower value will correct more hot pixels, a higher value will correct less." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			// Index 29 selects 3.0; the hot and cold column combo boxes below use index 79, which
			// is (79 + 1) / 10 = 8.0.
			AstroPixelProcessor.hotPixelCorrectionComboBox.setSelectedIndex( 29 );
			
			AstroPixelProcessor.hotColumnCorrectionComboBox = new JComboBox<>( sigmaHotpixelValues );
			AstroPixelProcessor.hotColumnCorrectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.hotColumnCorrectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
	    				"Cosmetic Correction<br><br>" + 
	    				"Set the hot column correction kappa value<br><br>" + 
	    				"A lower value will correct more hot columns, a higher value will correct less." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.hotColumnCorrectionComboBox.setSelectedIndex( 79 );
			
			AstroPixelProcessor.coldColumnCorrectionComboBox = new JComboBox<>( sigmaHotpixelValues );
			AstroPixelProcessor.coldColumnCorrectionComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.coldColumnCorrectionComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
	    				"Cosmetic Correction<br><br>" + 
	    				"Set the cold column correction kappa value<br><br>" + 
	    				"A lower value will correct more cold columns, a higher value will correct less." +  
					"</font>" + 
	    			"</td></tr></table></html>" );
			AstroPixelProcessor.coldColumnCorrectionComboBox.setSelectedIndex( 79 );
			
			// Each of the three combo boxes keeps its own copy of the item list, so clearing the
			// local array leaves their choices intact.
			sigmaHotpixelValues = null;
			
			AstroPixelProcessor.weightsComboBox = new JComboBox<>( AstroPixelProcessor.weightOptions );
			AstroPixelProcessor.weightsComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.weightsComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"1100\" bgcolor=\"#404040\">" +  
					"<font color=\"ccffff\">" + 
					"Set the weight of the frames for stacking.<br><br>" + 
					"This setting can have clear impact on the integration result, so you will need to choose the weights that best match what you are trying to accomplish.<br><br>" +
					"<b>equal</b> - this will give you a result which will be subtoptimal in SNR, and suboptimal in sharpness, because all frames are weighted equally. Bad frames will have a big impact on the integration result.<br><br>" + 
					"<b>exposure</b> - this setting can be chosen if you combine exposures of different exposure times. The frames with longest exposures will have higher weights which scale as the square root of the exposure. This setting will then give more weight to the frames with higher SNR usually, resulting in an integration with a better SNR, but also less sharp in most cases.<br><br>" + 
					"<b>quality</b> - this will use the quality score shown in the <b>quality score</b> column in the bottom frame list panel. The quality parameter is based on noise, star density, star size and star shape. This usually gives the best integration result for noise and sharpness combined.<br><br>" + 
					"<b>SNR</b> - the weights are now based on the Signal to Noise Ratio of the frames. This is a really dangerous method. Any deviating gradients between the frames will make the SNR metric totally unreliable. From all the settings, this is the least attractive one so it's not recommended. Bad frames with guiding errors, or which are out of focus, or have some clouds, or shot with bad transparancy, could give higher SNR values, strongly reducing the integration result.<br><br>" +  
					"<b>noise</b> - use this if you aim for the lowest noise in the end result. The weights calculated by APP are based on the noise values after having applied normalization to the frames, so these are normalized noise values. This is important, because normalization for scale/dispersion will impact the initial noise values of the frames.<br><br>" +
					"<b>star shape</b> - use this if you want to have the smallest and roundest stars in your integration result. It will give weights to the frames based on the star shape of the stars in the frame (star shape means both roundness and size). Frames that have stars that are not round are punished a lot, so these frames will have little weight. This is a very nice integration setting if you have some frames without perfect guiding but still want those frames to help reduce the noise in the data without impacting the star shapes in the integration.<br><br>" + 
					"<b>Scale Independent quality parameters.<br><br>" +
					"APP has the parameters star density & relative FWHM which are very helpfull if you combine data of different scales. APP calculates the star size/shape and star density relative to the scale differences between the frames. The scale differences are calculated using the homographies (projective transformations) between the frames.</b>" +
					"</font>" + 
    				"</td></tr></table></html>" );
			AstroPixelProcessor.weightsComboBox.setSelectedIndex( 2 );
			
			AstroPixelProcessor.channelIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.channelIntegrationOptions );
			AstroPixelProcessor.channelIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.channelIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
					"By default, all channels/filters are integrated separately.<br><br>" + 
					"You can also choose to integrate all data of all channels/filters into 1 integration, or do both.<br><br>" +
					"This option is only applicable in Multi-Channel/Filter mode." +
					"</font>" + 
    				"</td></tr></table></html>" );
			AstroPixelProcessor.channelIntegrationComboBox.setSelectedIndex( 0 );

			AstroPixelProcessor.sessionIntegrationComboBox = new JComboBox<>( AstroPixelProcessor.sessionIntegrationOptions );
			AstroPixelProcessor.sessionIntegrationComboBox.setFont( AstroPixelProcessor.defaultFont );
			AstroPixelProcessor.sessionIntegrationComboBox.setToolTipText( "<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\">" + 
	    			"<font color=\"ccffff\">" +
					"By default, all sessions are integrated into 1 integration.<br><br>" + 
					"You can also choose to integrate all sessions separately, or do both.<br><br>" +
					"This option is only applicable in Multi-Session mode." +
					"</font>" + 
    				"</td></tr></table></html>" );
			AstroPixelProcessor.sessionIntegrationComboBox.setSelectedIndex( 1 );
			
			// Single interval mode lets the user select one contiguous run of rows, for example
			// rows 3 to 7, but not rows 3 and 7 alone.
			tableSelectionModel = frameTable.getSelectionModel();
			tableSelectionModel.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
						
			// Stored in static fields so detachListeners and attachListeners remove and add these
			// same instances later.
			selectionHandler = new SelectionChangeHandler();
			mouseHandler = new FileListMouseListener();
			
			// From here selectionHandler is registered once; a listener list accepts the same
			// object twice, so an extra add without a matching remove makes it run twice per
			// selection change.
			tableSelectionModel.addListSelectionListener( selectionHandler );
			frameTable.addMouseListener( mouseHandler );
			
			normalizationState = new NormalizationState();
			
			processingFlags = new ProcessingFlags();
			
			previewPanel = new JPanel();
			previewPanel.setBackground( Color.BLACK );
			
			GridBagLayout previewLayout = new GridBagLayout();
			previewPanel.setLayout( previewLayout );
			
			progressBar = new JProgressBar();
			progressBar.setToolTipText( "<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"progress of frame preview filter\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			progressBar.setForeground( Color.DARK_GRAY );
			progressBar.setBackground( Color.LIGHT_GRAY );
			progressBar.setOrientation( JProgressBar.HORIZONTAL );
			
			histogramPanel = new JPanel();
			histogramPanel.setBackground( Color.BLACK );
			
			previewImagePanel = new JPanel();
			previewImagePanel.setBackground( Color.BLACK );
			
			infoPanel = new JPanel();
			infoPanel.setBackground( Color.BLACK );
			
			histogramOptionsPanel = new JPanel();
			
			// Both check boxes share the action command histogramCheckBoxPushed and the same
			// listener, so the listener cannot tell them apart by command. setSelected(true) is
			// called after the listener is added but fires no action event, so the listener does
			// not run at start-up.
			logCheckBox = new JCheckBox( "log   " );
			logCheckBox.setToolTipText( "<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"enable or disable logarithmic histogram\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			logCheckBox.setForeground( new Color( 204,255,255 ) );
			logCheckBox.setFont( AstroPixelProcessor.defaultFont );
			logCheckBox.setBackground( Color.BLACK );			
			logCheckBox.setActionCommand( "histogramCheckBoxPushed" );
			logCheckBox.addActionListener( histogramToggleListener );
			logCheckBox.setSelected( true );
			
			colorsCheckBox = new JCheckBox( "colors" );
			colorsCheckBox.setToolTipText( "<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
					"show histogram per channel or" +
					"<br> show histogram of all channels combined\r\n" +
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			colorsCheckBox.setForeground( new Color( 204,255,255 ) );
			colorsCheckBox.setFont( AstroPixelProcessor.defaultFont );
			colorsCheckBox.setBackground( Color.BLACK );			
			colorsCheckBox.setActionCommand( "histogramCheckBoxPushed" );
			colorsCheckBox.addActionListener( histogramToggleListener );			
			colorsCheckBox.setSelected( true );

			GridBagLayout histogramOptionsLayout = new GridBagLayout();
			histogramOptionsPanel.setLayout( histogramOptionsLayout );
			
			// Log goes in column 0 with a 20 pixel gap on its right and colors in column 1 of the
			// same row, both filling their cells.
			GridBagConstraints hOptionsc = new GridBagConstraints();
			hOptionsc.gridx = 0;
			hOptionsc.gridy = 0;
			hOptionsc.fill = GridBagConstraints.BOTH;
			hOptionsc.insets = new Insets( 0,0,0,20 );
			histogramOptionsPanel.add( logCheckBox, hOptionsc );
			
			hOptionsc = new GridBagConstraints();
			hOptionsc.gridx = 1;
			hOptionsc.gridy = 0;
			hOptionsc.fill = GridBagConstraints.BOTH;
			histogramOptionsPanel.add( colorsCheckBox, hOptionsc );
			
			histogramOptionsPanel.setBackground( Color.BLACK );
			
			registrationPanel = new RegistrationPanel();
			
			// Each of these is given this controller and stored in an instance field, so a second
			// controller gets its own set.
			filterZeroToggleListener = new FilterZeroToggleListener( this );
			removeDeselectedLightsListener = new RemoveDeselectedLightsListener( this );
			toggleChannelListenerD = new ToggleChannelListenerD( this );
			removeDeselectedDarksAction = new RemoveDeselectedDarksAction( this );
			toggleChannelListenerC = new ToggleChannelListenerC( this );	
			removeDeselectedDarkFlatsAction = new RemoveDeselectedDarkFlatsAction( this );
			filterOneToggleListener = new FilterOneToggleListener( this );
			removeDeselectedFlatsAction = new RemoveDeselectedFlatsAction( this );
			toggleChannelListenerB = new ToggleChannelListenerB( this );
			removeDeselectedBiasAction = new RemoveDeselectedBiasAction( this );
			filterSevenToggleListener = new FilterSevenToggleListener( this );
			filterNineToggleListener = new FilterNineToggleListener( this );
			filterEightToggleListener = new FilterEightToggleListener( this );
			filterTwelveToggleListener = new FilterTwelveToggleListener( this );
			toggleChannelListenerA = new ToggleChannelListenerA( this );
			filterFourToggleListener = new FilterFourToggleListener( this );
			removeDeselectedPanelListener = new RemoveDeselectedPanelListener( this );	
			removeDeselectedMasterBiasListener = new RemoveDeselectedMasterBiasListener( this );
			removeDeselectedMasterDarkListener = new RemoveDeselectedMasterDarkListener( this );
			removeDeselectedMasterDarkFlatListener = new RemoveDeselectedMasterDarkFlatListener( this );
			removeDeselectedMasterFlatListener = new RemoveDeselectedMasterFlatListener( this );
			removeDeselectedBpmAction = new RemoveDeselectedBpmAction( this );
			removeDeselectedOtherProcessedListener = new RemoveDeselectedOtherProcessedListener( this );
			
			calibrationPanel = new CalibrationPanel();
			integrationController2 = new IntegrationController2();
			// frameState is created after calibrationPanel and integrationController2 and then
			// serves both as filterListener and as the composition combo box's action listener.
			frameState = new FrameState( this );
			// CropStateChecker takes this listener off the composition combo and puts it back.
			filterListener = frameState;
			// Added after the composition combo box received its default index 0 earlier in this
			// constructor, so that first selection does not reach frameState.
			AstroPixelProcessor.compositionComboBox.addActionListener( frameState );
							
			previewToggleListener = new PreviewToggleListener( this );
			
			referenceFrameListener = new ReferenceFrameListener( this );
			
			registerSavePanel = new RegisterSavePanel();
			
			normalizeSavePanel = new NormalizeSavePanel();
			
			headerModifyAction = new HeaderModifyAction();
			
			batchCropPanel = new BatchCropPanel();
			
			batchRotateResizePanel = new BatchRotateResizePanel();
			
			combineRgbActionListener = new CombineRgbActionListener();
			
			selectiveColorListener = new SelectiveColorListener();
			
			batchAddMultiplyListener = new BatchAddMultiplyListener();
			
			batchSaveController = new BatchSaveController();
			
			mainWindow = new MainWindow();
			
			imageMouseHandler = new ImageMouseHandler();
			
			calibrateLightsPanel = new CalibrateLightsPanel();
			
		}
		
		/**
		 * Shows the work directory on its button: the fixed prompt when none is set, otherwise the
		 * path, cut to its last 21 characters behind two dots when it is longer than 23
		 * characters, so the text never exceeds 23 characters.
		 * AstroPixelProcessor.workDirectoryButton must exist before this is called.
		 */
		public static void sessionOf() {
			
			if( workDirectory == null ) {
				
				AstroPixelProcessor.workDirectoryButton.setText( "set work directory" );
				
			} else {
				
				String path = workDirectory.toString();
				int length = path.length();
				
				// shorten long paths to fit the button
				if( length > 23 ) {
					
					// Example: a 30-character path keeps the characters from index 9 to 29 and
					// becomes two dots plus those 21, 23 characters in all; a path of exactly 23
					// characters is shown whole.
					path = ".." + path.substring( length - 21, length );
					
				}
				
				AstroPixelProcessor.workDirectoryButton.setText( path );
				
			}
			
		}
			
		/**
		 * Makes workDirectory the default for every save location: it marks the directory as set,
		 * records it as previousWorkDirectory, updates the button text and tooltips, points the
		 * master, calibrated, registered, normalized and integration save directories at it with
		 * each panel's directory flag set to false, and finally persists it. Any save directory
		 * chosen before is overwritten. A null workDirectory shows as the word null in the tooltip
		 * and as the prompt on the button.
		 */
		public static void applyWorkDirectory() {
			
			workDirectorySet = true;
			
			previousWorkDirectory = workDirectory;
			
			// set tooltip of work directory
			AstroPixelProcessor.workDirectoryButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
					" <b>Current Work Directory: " + workDirectory + "</b><br><br>" +
	    			"Select a work directory<br><br>\r\n" + 
					"Temporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\n" + 
					"APP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\n" + 
					"And try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			
			// update the work directory button text
			sessionOf();			
					
			// set default master calibration save directory
			CalibrationPanel.useDefaultDirectory = false;
			CalibrationPanel.calibrationMastersDirectory = workDirectory;
			
			// set tooltip of master save directory
			AstroPixelProcessor.saveMastersDirectoryButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Click this button to choose where to save the calibration master frames.<br><br>" + 
	    			"By default, they will be saved in your Work Directory.<br><br>\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			
			// set default calibrated lights save directory
			CalibrateLightsPanel.saveDirectoryCancelled = false;
			CalibrateLightsPanel.saveDirectory = workDirectory;
			
			// set tooltip of calibrated data save directory
			AstroPixelProcessor.saveCalibratedDirectoryButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Click this button to choose where to save the calibrated frames.<br><br>" + 
	    			"By default, they will be saved in your Work Directory.<br><br>\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			
			// set default registered lights save directory
			RegisterSavePanel.useDefaultDirectory = false;
			RegisterSavePanel.saveDirectory = workDirectory;
			
			// set tooltip of registered data save directory
			AstroPixelProcessor.saveRegisteredDirectoryButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Click this button to choose where to save the registered frames.<br><br>" + 
	    			"By default, they will be saved in your Work Directory.<br><br>\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			
			// set default normalized lights save directory
			NormalizeSavePanel.useCustomSaveDir = false;
			NormalizeSavePanel.saveNormalizedDirectory = workDirectory;
			
			// set tooltip of normalized data save directory
			AstroPixelProcessor.saveNormalizedDirectoryButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Click this button to choose where to save the normalized frames.<br><br>" + 
	    			"By default, they will be saved in your Work Directory.<br><br>\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			
			// set default integration save directory
			IntegrationController2.saveDirectoryCancelled = false;
			IntegrationController2.saveDirectory = workDirectory;
			
			// set tooltip of integration data save directory
			AstroPixelProcessor.saveIntegrationDirectoryButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Click this button to choose where to save the integrations.<br><br>" + 
	    			"By default, they will be saved in your Work Directory.<br><br>\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			
			// Persisting comes last, after all five save directories already point at the new work
			// directory.
			com.dalrivio.astropixelprocessor.PreferencesManager.saveWorkingDirectory();
			
		}

		/**
		 * Derives a window size from the main frame's current size, not the screen's: three
		 * quarters of each side, truncated to int, with 800 x 400 as the floor. Both sides fall
		 * back to the floor together whenever either one is too small. Examples: 1920 x 1080 gives
		 * 1440 x 810; 1000 x 600 gives 750 x 450 and, since 750 < 800, returns 800 x 400; 1000 x
		 * 2000 gives 750 x 1500 and also returns 800 x 400. AstroPixelProcessor.mainFrame must be
		 * non-null.
		 */
		public static Dimension computeFrameSize() {
			
			// get main window resolution
			int screenWidth = AstroPixelProcessor.mainFrame.getWidth();
			int screenHeight = AstroPixelProcessor.mainFrame.getHeight();
			
			if( screenWidth < 800 | screenHeight < 400 ) {
				
				return new Dimension( 800,400 );
				
			} else {
				
				int appWidth = (int)( 0.75 * screenWidth );
				int appHeight = (int)( 0.75 * screenHeight );
				
				// Rechecked after scaling because a frame just above the floor, such as 900 x 500,
				// shrinks to 675 x 375, below it.
				if( appWidth < 800 | appHeight < 400 ) {
					
					return new Dimension( 800,400 );
					
				} else {
					
					return new Dimension( appWidth, appHeight );
					
				}
				
			}
		}
	
		/**
		 * Forgets the selected frame and clears the table selection, then puts the filter combo
		 * box back on index 1, its constructor default, and copies that name into
		 * selectedFilterName. frameTable and the filter combo box must already exist, so the
		 * constructor must have run.
		 */
		public static void clearFileSelection() {
			
			selectedFile = null;
			selectedFrameRow = -1;
			frameTable.clearSelection();
			
			// reset the filter selection
			AstroPixelProcessor.filterComboBox.setSelectedIndex( 1 );
			selectedFilterName = AstroPixelProcessor.filterComboBox.getItemAt( AstroPixelProcessor.filterComboBox.getSelectedIndex() );
					
		}
						
		/**
		 * Rebuilds the preview area: it empties previewPanel, lays out the save options panel with
		 * stretch and save on the top row, a separator, then neutralize and invert, creates a
		 * fresh PreviewFilterWorker and shows PreviewFilterWorker.previewModel, and builds the
		 * histogram panel with the options row above the status row before adding it to the
		 * control panel. The listener that the buttons use is created first, because every
		 * addActionListener call below registers whatever object that field holds at that moment.
		 */
		public void initPreviewPanel() {
			
			previewPanel.removeAll();
			
			// initialize preview components
			PreviewFilterWorker.actionListener = new ActionCommandListener();
			
			// setup the save options panel
			GridBagLayout saveOptionsLayout = new GridBagLayout();
			
			// Six columns: two 10-pixel margins around four 59-pixel columns, all weighted 1.0 so
			// extra width is shared evenly.
			saveOptionsLayout.columnWidths = new int[] { 10,59,59,59,59,10 };
			saveOptionsLayout.columnWeights = new double[] { 1.0,1.0,1.0,1.0,1.0,1.0 };
	        
	        // Three rows of 30, 10 and 30 pixels; the thin middle row holds the separator.
	        saveOptionsLayout.rowHeights = new int[] { 30,10,30 };
	        saveOptionsLayout.rowWeights = new double[] { 1.0,1.0,1.0 };
			
			AstroPixelProcessor.previewSaveOptionsPanel.setLayout( saveOptionsLayout );
			AstroPixelProcessor.previewSaveOptionsPanel.setBackground( Color.BLACK );
			AstroPixelProcessor.previewSaveOptionsPanel.setForeground( Color.BLACK );
			
			// create save button
			PreviewFilterWorker.saveButton.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"save the current image in the image viewer<br><br>if you want to save the stretched image, make sure that you have selected the stretch box\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			PreviewFilterWorker.saveButton.setForeground( new Color( 204,255,255 ) );
			PreviewFilterWorker.saveButton.setFont( AstroPixelProcessor.defaultFont );
			PreviewFilterWorker.saveButton.setBackground( Color.BLACK );
			PreviewFilterWorker.saveButton.setActionCommand( "saveImage" );
			// Clicking sends the command saveImage to the shared listener assigned at the top of
			// this method.
			PreviewFilterWorker.saveButton.addActionListener( PreviewFilterWorker.actionListener );
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;
			// Save spans columns 3 and 4 of row 0; the stretch box below spans columns 1 and 2 of
			// the same row.
			constraints.gridx = 3;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			AstroPixelProcessor.previewSaveOptionsPanel.add( PreviewFilterWorker.saveButton, constraints );
			
			PreviewFilterWorker.stretchCheck.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"200\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Check this box to save the stretched image when you click on <b>save</b>, otherwise the unstretched image is saved\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			PreviewFilterWorker.stretchCheck.setForeground( new Color( 204,255,255 ) );
			PreviewFilterWorker.stretchCheck.setFont( AstroPixelProcessor.defaultFont );
			PreviewFilterWorker.stretchCheck.setBackground( Color.BLACK );
			PreviewFilterWorker.stretchCheck.setSelected( true );
						
			constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			AstroPixelProcessor.previewSaveOptionsPanel.add( PreviewFilterWorker.stretchCheck, constraints );
			
			JSeparator separator = new JSeparator( SwingConstants.HORIZONTAL );
			separator.setForeground( new Color( 102,255,255 ) );
			separator.setBackground( Color.BLACK );
			
			constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 1;
			// The separator spans all six columns of row 1, stretched horizontally, with a 5 pixel
			// gap below it and to its right.
			constraints.gridwidth = 6;
			constraints.insets = new Insets( 0,0,5,5 );
			constraints.fill = GridBagConstraints.HORIZONTAL;
			AstroPixelProcessor.previewSaveOptionsPanel.add( separator, constraints );
			
			PreviewFilterWorker.neutralizeCheck.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">\r\n" + 
	    			"Click to apply linear background neutralization on the image before applying the slider values<br><br>Please be aware!<br><br>Background neutralization will show you a gray background in most cases, but it will also surpress nebulosity and it's colors.<br><br> Don't forget to apply correct background calibration (which is different than background neutralization) with the<br><br><b>calibrate background</b> tool<br><br> in post processing to prevent this from happening.\r\n" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			PreviewFilterWorker.neutralizeCheck.setForeground( new Color( 204,255,255 ) );
			PreviewFilterWorker.neutralizeCheck.setFont( AstroPixelProcessor.defaultFont );
			PreviewFilterWorker.neutralizeCheck.setBackground( Color.BLACK );
			PreviewFilterWorker.neutralizeCheck.setActionCommand( "applyBGNeutralization" );
			PreviewFilterWorker.neutralizeCheck.addActionListener( PreviewFilterWorker.actionListener );
			// A change listener on a check box is notified on every model change, including
			// rollover, arming and pressing, not only when the tick changes, while the action
			// listener above fires once per click.
			PreviewFilterWorker.neutralizeCheck.addChangeListener( new CheckBoxChangeListener( this ) );

			constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 2;
			// Neutralize takes columns 1 and 2 of row 2 and invert columns 3 and 4 below,
			// mirroring the top row.
			constraints.gridwidth = 2;
			AstroPixelProcessor.previewSaveOptionsPanel.add( PreviewFilterWorker.neutralizeCheck, constraints );
						
			PreviewFilterWorker.invertCheck.setToolTipText("<html>\r\n" + 
	    			"<table cellpadding=\"20\">\r\n" + 
	    			"<tr> \r\n" + 
	    			"<td width=\"400\" bgcolor=\"#404040\">  \r\n" + 
	    			"<font color=\"ccffff\">Invert the data to show an inverted image of the data.<br><br>If you enable \"neutralize BG\" as well, you''ll get a light-gray (slightly colored) background, because the neutralized data itself, will show a dark-gray (slightly colored) background. The colorization is due to illumination gradients in the background.<br><br>" + 
	    			"</font>\r\n" + 
	    			"</td> \r\n" + 
	    			"</tr>\r\n" + 
	    			"</table>\r\n" +  
	    			"</html>" );
			PreviewFilterWorker.invertCheck.setForeground( new Color( 204,255,255 ) );
			PreviewFilterWorker.invertCheck.setFont( AstroPixelProcessor.defaultFont );
			PreviewFilterWorker.invertCheck.setBackground( Color.BLACK );
			PreviewFilterWorker.invertCheck.setActionCommand( "invertLuminance" );
			PreviewFilterWorker.invertCheck.addActionListener( PreviewFilterWorker.actionListener );
			
			constraints = new GridBagConstraints();
			constraints.gridx = 3;
			constraints.gridy = 2;
			constraints.gridwidth = 2;
			AstroPixelProcessor.previewSaveOptionsPanel.add( PreviewFilterWorker.invertCheck, constraints );
						
			// Replaces previewFilterWorker with a new instance, so cancelPreviewTask and
			// cancelWorkers act on this one from now on.
			previewFilterWorker = new PreviewFilterWorker( null, false, null, false );
			previewFilterWorker.updatePreviewModel( 255d,0 );
			
			// Emptied before the preview model is added, so the panel holds only the current
			// model.
			previewImagePanel.removeAll();
			previewImagePanel.add( PreviewFilterWorker.previewModel );
			previewImagePanel.setBackground( Color.BLACK );
			previewImagePanel.repaint();
			previewImagePanel.updateUI();
			
			histogramPanel.removeAll();
			
			GridBagLayout histogramLayout = new GridBagLayout();
			histogramPanel.setLayout( histogramLayout );
			
			// Histogram options go in row 0 and AstroPixelProcessor.statusPanel, not this class's
			// own statusPanel field, in row 1 of column 0, both stretched horizontally.
			constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.gridy = 0;
			histogramPanel.add( histogramOptionsPanel, constraints );
			
			constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridx = 0;
			constraints.gridy = 1;
			histogramPanel.add( AstroPixelProcessor.statusPanel, constraints );

			constraints = new GridBagConstraints();
			// previewPanel receives only the image panel; the histogram panel goes into the
			// control panel below.
			constraints.gridx = 0;
			constraints.gridy = 0;
			previewPanel.add( previewImagePanel, constraints );
								
			previewPanel.updateUI();
			
			// A component has one parent, so calling this method again moves histogramPanel to the
			// end of controlPanel rather than adding a second copy.
			AstroPixelProcessor.controlPanel.add( histogramPanel );
			AstroPixelProcessor.controlPanel.updateUI();
			
		}
				
		/**
		 * Brings the frame table's per-row marks, column renderers and sorter in line with its
		 * current rows. Row keys come from frameRows column 1, so frameRows must have at least as
		 * many rows as the table and hold Strings in that column. Marks of keys that already
		 * existed survive, new keys start unmarked, and a table with no rows clears the marks. The
		 * renderers are then set by column index and the sorter is replaced.
		 */
		public static void configureTable( JTable table ) {
			
			if( table != null ) {
				
				int fileCount = table.getRowCount();
				
				if( fileCount > 0 ) {
					
					// First build: every row starts unmarked, keyed by its frameRows column 1
					// string.
					if( rowMarks == null ) {
						
						rowMarks = new Object[fileCount][2];
						for( int i=0; i<rowMarks.length; i++ ) {
							
							rowMarks[i][0] = frameRows[i][1];
							rowMarks[i][1] = false;
							
						}
						
					} else {
						
						// keep the marks of rows that are still present
						Object[][] themes = new Object[rowMarks.length][2];
						// A copy of the old marks, needed because rowMarks is replaced by a new
						// array of the new row count just below.
						for( int i=0; i<themes.length; i++ ) {
							
							themes[i][0] = rowMarks[i][0];
							themes[i][1] = rowMarks[i][1];
							
						}
						
						rowMarks = new Object[fileCount][2];
						
						// Worked example: old marks {A true, B false} and new rows keyed B, C, A
						// give {B false, C false, A true}. Each new row is compared with every old
						// entry, so the work grows with old count times new count.
						for( int i=0; i<rowMarks.length; i++ ) {
							
							String thisFile = (String)frameRows[i][1];
							boolean contains = false;
							
							for( int t=0; t<themes.length; t++ ) {
								
								String thisTheme = (String)themes[t][0];
								
								// The first old entry with an equal key wins, so rows sharing a
								// column 1 string all take the mark of that first entry.
								if( thisTheme.equals( thisFile ) ) {
									
									contains = true;
									
									rowMarks[i][0] = thisTheme;
									rowMarks[i][1] = themes[t][1];
									
									thisTheme = null;
									
									break;
									
								}
								
								thisTheme = null;
								
							}
							
							// A key not found among the old marks starts unmarked.
							if( !contains ) {
								
								rowMarks[i][0] = frameRows[i][1];
								rowMarks[i][1] = false;								
								
							}
							
							thisFile = null;
							
						}
						
						themes = null;
						
					}
					
				} else {
					
					rowMarks = null;
					
				}
				
			} else {
				
				rowMarks = null;
				
			}
			
			// Counts the true marks; more than one sets multipleRowsMarked, while exactly one or
			// none leaves it false.
			if( rowMarks != null ) {
				
				int d = 0;
				
				for( int i=0; i<rowMarks.length; i++ ) {
					
					if( (Boolean)rowMarks[i][1] ) {
						
						d++;
						
					}
					
				}
				
				if( d > 1 ) {
					
					multipleRowsMarked = true;
					
				} else {
					
					multipleRowsMarked = false;
					
				}
				
			} else {
				
				multipleRowsMarked = false;
				
			}
			
			// The backup is cleared on every call, so it never carries marks across a rebuild.
			rowMarksBackup = null;
			
			// create renderers
			table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
			
			// Auto resize was just switched off, so columns keep their own widths and the table
			// scrolls sideways instead of squeezing them.
			DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
			centerRenderer.setHorizontalAlignment( SwingConstants.CENTER );
			
			DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
			// rightRenderer is set to LEFT alignment and serves columns 1, 2, 10 and 11; columns 3
			// to 9 and 12 to 17 get the centred renderer, and column 0 keeps its default renderer.
			rightRenderer.setHorizontalAlignment( SwingConstants.LEFT );
						
			// Columns are fetched by index, so the column model must hold at least 18 columns or
			// getColumn throws.
			table.getColumnModel().getColumn( 1 ).setCellRenderer( rightRenderer );
			table.getColumnModel().getColumn( 2 ).setCellRenderer( rightRenderer );
			
			table.getColumnModel().getColumn( 3 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 4 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 5 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 6 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 7 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 8 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 9 ).setCellRenderer( centerRenderer );
			
			table.getColumnModel().getColumn( 10 ).setCellRenderer( rightRenderer );
			table.getColumnModel().getColumn( 11 ).setCellRenderer( rightRenderer );
			
			table.getColumnModel().getColumn( 12 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 13 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 14 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 15 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 16 ).setCellRenderer( centerRenderer );
			table.getColumnModel().getColumn( 17 ).setCellRenderer( centerRenderer );
																	
			// The old controller is released before a new one attaches, so only one sorter listens
			// to the table at a time.
			if( tableSorter != null ) {
				
				tableSorter.release();
				tableSorter = null;
				
			}
			
			tableSorter = new TableSelectionController( table );
			tableSorter.attach();
							
		}
		
		/**
		 * Stops every running loader, empties the viewer (the OpenGL canvas when it is available
		 * and active, otherwise the Swing panel's images), forgets all loader references and the
		 * preview worker's file and frame, shows the no-image label on the event thread and clears
		 * the log.
		 */
		public static void clearViewer() {
										
			cancelWorkers();
														
			// Both flags must be true for the canvas path; otherwise the Swing panel path runs
			// even when OpenGL is available.
			if( AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive ) {
				
				imageCanvas.refresh();
				
			} else {
				
				// sourceImage is static on ImagePanel while renderedImage belongs to the
				// imagePanel instance; both are dropped before the repaint so it draws no image.
				ImagePanel.sourceImage = null;
				imagePanel.renderedImage = null;
				imagePanel.repaint();
				
			}
			
			nonLinearLoader = null;
			linearLoader = null;
			linearLoader2 = null;
			linearCalibratedRegisteredLoader = null;
			linearCalibratedRegisteredNormalizedLoader = null;
			starMapLoader = null;
			cometSearchTask = null;
			
			previewFilterWorker = null;
			
			PreviewFilterWorker.imageFile = null;
			PreviewFilterWorker.frame = null;
			
			// Queued with invokeLater, so the label appears after the current event finishes, not
			// during this call.
			SwingUtilities.invokeLater( new NoImageLabelTask() );
			
			logArea.setText( "" );
			
		}
		
		/**
		 * Drops the viewer image and every loader reference without calling cancelWorkers, so a
		 * loader still running is only forgotten here; the launch methods call this just before
		 * they start a new loader. Unlike clearViewer it does not repaint, show a label or clear
		 * the log.
		 */
		public static void releaseViewer() {
						
			if( AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive ) {
								
				imageCanvas.releaseImage();
				
			} else {
				
				// On the Swing path it also sets cancelRequested before dropping the source image.
				cancelRequested = true;
				ImagePanel.sourceImage = null;
								
			}
				
			nonLinearLoader = null;
			linearLoader = null;
			linearLoader2 = null;
			linearCalibratedRegisteredLoader = null;
			linearCalibratedRegisteredNormalizedLoader = null;
			starMapLoader = null;
			cometSearchTask = null;
			
			previewFilterWorker = null;
			
			PreviewFilterWorker.imageFile = null;
			PreviewFilterWorker.frame = null;
			
		}
				
		/**
		 * Prepares the screen for a busy phase: cancels running loaders, queues a layout refresh
		 * and the no-image label on the event thread, forgets loader references, clears the log,
		 * and removes selectionHandler from the table's selection model. The first argument
		 * decides whether the viewer's own mouse listener is removed; the second only reaches
		 * LayoutRefreshTask.
		 */
		public static void detachListeners( boolean resetLogArea, boolean clearMouseListener ) {
			
			cancelWorkers();	
			
			SwingUtilities.invokeLater( new LayoutRefreshTask( clearMouseListener ) );
												
			nonLinearLoader = null;
			linearLoader = null;
			linearLoader2 = null;
			linearCalibratedRegisteredLoader = null;
			linearCalibratedRegisteredNormalizedLoader = null;
			starMapLoader = null;
			cometSearchTask = null;
			
			previewFilterWorker = null;
			
			// set new no-image label
			SwingUtilities.invokeLater( new NoImageLabelResetTask() );
			
			// Cleared at once on the calling thread, unlike the label, which is queued above.
			logArea.setText( "" );
						
			if( resetLogArea ) {
				
				if( AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive ) {
					
					imageCanvas.removeMouseListener( imageCanvas );
					
				} else {
					
					imagePanel.removeMouseListener( imagePanel );
					
				}
				
			}
			
			// attachListeners adds this back; calling one without the other leaves the handler
			// missing or registered twice.
			tableSelectionModel.removeListSelectionListener( selectionHandler );
			
		}
		
		/**
		 * Counterpart of detachListeners: when the argument is true the viewer is added back as
		 * its own mouse listener, and selectionHandler is always added back. setControlsEnabled
		 * passes the same flag here that it gave detachListeners as its first argument, so a mouse
		 * listener removed there is restored here.
		 */
		public static void attachListeners( boolean setFocusable ) {
			
			if( setFocusable ) {
				
				if( AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive ) {
					
					imageCanvas.addMouseListener( imageCanvas );
					
				} else {
					
					imagePanel.addMouseListener( imagePanel );
					
				}
				
			}
			
			tableSelectionModel.addListSelectionListener( selectionHandler );
			
		}
		
		/**
		 * Hands the result arrays, fileTable, the grouped file arrays from lightFiles to
		 * badPixelMapFiles and the process name to CalibrationState.saveAll. Being static
		 * synchronized, it holds the class lock and cannot overlap recountFrames,
		 * groupFilesByFilter or setControlsEnabled.
		 */
		public static synchronized void startProcessing( String processName ) {
						
			CalibrationState.saveAll( frameRows, filterSessionRows, calibrationDetails, registrationResults, normalizationResults, fileTable, lightFiles, integrationFiles, darkFiles, masterDarkFiles, darkFlatFiles, masterDarkFlatFiles, flatFiles, masterFlatFiles, biasFiles, masterBiasFiles, badPixelMapFiles, processName );
			
		}
		
		/**
		 * Forwards the string to CalibrationState.applyToFields under the same class lock as
		 * startProcessing.
		 */
		public static synchronized void appendLog( String processString ) {
			
			CalibrationState.applyToFields( processString );
			
		}
					
		/**
		 * Counts the checked rows of frameRows per normalized frame type into the selected*Count
		 * fields, then queues FrameStatsUpdaterTask on the event thread. Every count is written
		 * before invokeLater, so the task sees the finished values.
		 */
		public static synchronized void recountFrames() {
			
			selectedLightCount = 0;
			selectedDarkCount = 0;
			selectedMasterDarkCount = 0;
			selectedDarkFlatCount = 0;
			selectedMasterDarkFlatCount = 0;
			selectedFlatCount = 0;
			selectedMasterFlatCount = 0;
			selectedBiasCount = 0;
			selectedMasterBiasCount = 0;
			selectedBadPixelMapCount = 0;
			selectedProcessedCount = 0;
			
			if( frameRows != null ) {
				
				for( int i=0; i<frameRows.length; i++ ) {
					
					// Unboxing column 0 throws NullPointerException for a null entry, so every row
					// must carry a Boolean.
					if( (Boolean)frameRows[i][0] ) {
						
						// The same normalization as groupFilesByFilter, so both agree on each
						// row's type; for example a row whose text contains only the index 2 entry
						// adds one to selectedDarkCount. A result equal to the entries at 13, 14
						// or 15, or to no entry at all, is not counted either.
						String filter = normalizeFilter( frameRows[i][1].toString() );
						
						// Keywords 5 and 10 are not counted.
						if( filter.equals( AstroPixelProcessor.frameTypes[0]) ) { 
							
							selectedLightCount++;
							
						} else if( filter.equals( AstroPixelProcessor.frameTypes[11] ) ) {
							
							selectedDarkFlatCount++;
							
						} else if( filter.equals( AstroPixelProcessor.frameTypes[12] ) ) {
							
							selectedMasterDarkFlatCount++;
							
						} else if( filter.equals( AstroPixelProcessor.frameTypes[2] ) ) {
							
							selectedDarkCount++;
							
						} else if( filter.equals( AstroPixelProcessor.frameTypes[1] ) ) {
							
							selectedFlatCount++;
								
						} else if( filter.equals( AstroPixelProcessor.frameTypes[3] ) ) {
							
							selectedBiasCount++;
								
						} else if( filter.equals( AstroPixelProcessor.frameTypes[8] ) ) {
							
							selectedMasterDarkCount++;
							
						} else if( filter.equals( AstroPixelProcessor.frameTypes[9] ) ) {
							
							selectedMasterBiasCount++;
							
						} else if( filter.equals( AstroPixelProcessor.frameTypes[7] ) ) {
							
							selectedMasterFlatCount++;
								
						} else if( filter.equals( AstroPixelProcessor.frameTypes[6] ) ) {
							
							selectedBadPixelMapCount++;
								
						} else if( filter.equals( AstroPixelProcessor.frameTypes[4] ) ) {
							
							selectedProcessedCount++;
							
						}
						
					}
					
				}
				
			} else {
				
				// The counts are already zero from the reset above; this branch repeats it only
				// when frameRows is null.
				selectedLightCount = 0;
				selectedDarkCount = 0;
				selectedMasterDarkCount = 0;
				selectedDarkFlatCount = 0;
				selectedMasterDarkFlatCount = 0;
				selectedFlatCount = 0;
				selectedMasterFlatCount = 0;
				selectedBiasCount = 0;
				selectedMasterBiasCount = 0;
				selectedBadPixelMapCount = 0;
				selectedProcessedCount = 0;
				
			}
			
			// Queued only after every count is final; clearing the local reference does not affect
			// the queued task.
			FrameStatsUpdaterTask frameStatsUpdaterTask = new FrameStatsUpdaterTask();
			SwingUtilities.invokeLater( frameStatsUpdaterTask );
			frameStatsUpdaterTask = null;
									
		}
		
		/**
		 * Releases the viewer state and starts a NonLinearImageLoader for the given file with the
		 * current frameRows and selectedFrameRow, keeping it in nonLinearLoader so cancelWorkers
		 * can stop it.
		 */
		protected static void launchRegistration( File demosaiced, String calibrationName ) {
			
			releaseViewer();
			
			nonLinearLoader = new NonLinearImageLoader( calibrationName, demosaiced, frameRows, selectedFrameRow );
			nonLinearLoader.execute();
			
		}
				
		/**
		 * Also the fallback of the other launch methods for filters they do not load themselves;
		 * on that path releaseViewer runs twice, once in the caller and once here.
		 */
		public static void launchIntegration( File demosaiced, String calibrationName ) {

			releaseViewer();
			
			linearLoader = new LinearImageLoader( calibrationName, demosaiced, frameRows, selectedFrameRow );
			linearLoader.execute();
			
		}
		
		/**
		 * Only a currentFilter equal to frameTypes[0] gets LinearImageLoader2; any other string
		 * goes to launchIntegration with the same file and name. currentFilter must be non-null.
		 */
		protected static void launchCalibration( File bpm, String bpmName, String currentFilter ) {
			
			releaseViewer();
			
			if( currentFilter.equals( AstroPixelProcessor.frameTypes[0] ) ) {
				
				linearLoader2 = new LinearImageLoader2( bpmName, bpm, frameRows, selectedFrameRow );
				
				linearLoader2.execute();
				
			} else {
				
				launchIntegration( bpm, bpmName );
				
			}
									
		}
		
		/**
		 * Keyword 0 uses the calibrated and registered loader, which also needs starAnalysisResults and
		 * registrationResults. Other filters fall back to launchIntegration.
		 */
		protected static void launchMasterDark( File b2, String masterDarkName, String currentFilter ) {			

			releaseViewer();
			
			if( currentFilter.equals( AstroPixelProcessor.frameTypes[0] ) ) {
				
				linearCalibratedRegisteredLoader = new LinearCalibratedRegisteredImageLoader( masterDarkName, b2, frameRows, starAnalysisResults, registrationResults, selectedFrameRow );
				linearCalibratedRegisteredLoader.execute();
				
			} else {
				
				launchIntegration( b2, masterDarkName );
				
			}
						
		}
		
		/**
		 * Keyword 0 uses the normalized loader, which also reads normalizationResults. Other filters fall
		 * back to launchIntegration.
		 */
		protected static void launchMasterFlat( File b3, String masterFlatName, String currentFilter ) {

			releaseViewer();
			
			if( currentFilter.equals( AstroPixelProcessor.frameTypes[0] ) ) {
				
				linearCalibratedRegisteredNormalizedLoader = new LinearCalibratedRegisteredNormalizedImageLoader( masterFlatName, b3, frameRows, starAnalysisResults, registrationResults, normalizationResults, selectedFrameRow );
				linearCalibratedRegisteredNormalizedLoader.execute();
				
			} else {
				
				launchIntegration( b3, masterFlatName );
				
			}
						
		}
				
		/**
		 * Filters equal to frameTypes 0, 4 or 10 load through StarMapImageLoader with its last
		 * argument true; every other filter falls back to launchIntegration. The single |
		 * evaluates all three equals calls, which have no side effects.
		 */
		protected static void launchMasterBias( File b1, String masterBiasName, String currentFilter ) {
			
			releaseViewer();

			if( currentFilter.equals( AstroPixelProcessor.frameTypes[0] ) | currentFilter.equals( AstroPixelProcessor.frameTypes[4] ) | currentFilter.equals( AstroPixelProcessor.frameTypes[10] ) ) {
								
				starMapLoader = new StarMapImageLoader( masterBiasName, b1, frameRows, selectedFrameRow, true );
				starMapLoader.execute();
				
			} else {
				
				launchIntegration( b1, masterBiasName );
				
			}
						
		}
		
		/**
		 * Sorts every frameRows file into one list per frame type by its normalized column 1
		 * string, then publishes each list as a File array with its count, and fills fileTable
		 * with every file and its type in row order. Files keep their frameRows order inside each
		 * array. Example: rows typed at indexes 0, 2, 0 give lightFiles of two files, darkFiles of
		 * one and a fileTable of three columns. A null frameRows clears every array, count and
		 * fileTable.
		 */
		public static synchronized void groupFilesByFilter() {
		        
			if( frameRows != null ) {
	
		        int frameCount = frameRows.length;
						        			        			        			        	
		        ArrayList LIGHT = new ArrayList();
		        ArrayList INTEGRATION = new ArrayList();
		        ArrayList DARK = new ArrayList();
		        ArrayList MASTERDARK = new ArrayList();
		        ArrayList DARK_FLAT = new ArrayList();
		        ArrayList MASTERDARKFLAT = new ArrayList();
		        ArrayList FLAT = new ArrayList();
		        ArrayList MASTERFLAT = new ArrayList();
		        ArrayList BIAS = new ArrayList();
		        ArrayList MASTERBIAS = new ArrayList();
		        ArrayList BAD_PIXEL_MAP = new ArrayList();
		        ArrayList PROCESSED = new ArrayList();
		        ArrayList REJECTION_MAP = new ArrayList();
		        ArrayList NORMALIZATION_MAP = new ArrayList();
		        ArrayList WEIGHT_MAP = new ArrayList();
		        
		        // Holds one {file, type} pair per row, including rows whose type matched no list.
		        ArrayList typeListing = new ArrayList();
				
				Object[] firstArray;
							
		        // sort the files by their normalized filter name
		        for( int i=0; i<frameCount; i++ ) {
		        	
		        	// Column 2 must hold a File and column 1 a String; the casts throw
		        	// ClassCastException otherwise.
		        	File thisFile = (File)frameRows[i][2];
		        	
		        	firstArray = new Object[2];
		        	firstArray[0] = thisFile;
		        		        	
		        	String currentFilter = normalizeFilter( ((String)frameRows[i][1]).toString() );
		        							
					// One list per keyword, each named after its frame type. Keyword 5 has no list.
					if( currentFilter.equals( AstroPixelProcessor.frameTypes[0] ) ) {
						
						LIGHT.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[0];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[11] ) ) {
						
						DARK_FLAT.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[11];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[12] ) ) {
						
						MASTERDARKFLAT.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[12];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[1] ) ) {
						
						FLAT.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[1];
	
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[2] ) ) {
						
						DARK.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[2];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[3]) ) {
						
						BIAS.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[3];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[4]) ) {
						
						PROCESSED.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[4];
							
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[6]) ) {
						
						BAD_PIXEL_MAP.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[6];
							
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[7] ) ) {
						
						MASTERFLAT.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[7];
							
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[8] ) ) {
						
						MASTERDARK.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[8];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[9] ) ) {
					
						MASTERBIAS.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[9];
						
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[10] ) ) {
						
						INTEGRATION.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[10];
					
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[13] ) ) {
						
						REJECTION_MAP.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[13];
					
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[14] ) ) {
						
						NORMALIZATION_MAP.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[14];
					
					} else	if( currentFilter.equals( AstroPixelProcessor.frameTypes[15] ) ) {
						
						WEIGHT_MAP.add( thisFile );
						
						firstArray[1] = AstroPixelProcessor.frameTypes[15];
					
					} 
									
					// Added for every row; when no branch matched, slot 1 stays null, so fileTable
					// row 1 can hold nulls.
					typeListing.add( firstArray );
					
					// clear temporaries
					firstArray = null;
					
					thisFile = null;
					currentFilter = null;
					
				}
				
				// clear temporaries
				firstArray = null;
				
				// Copied into an array of exact size; an empty list leaves lightFiles null with
				// count 0, never a zero-length array. Each block below repeats this for one more
				// type.
				if( LIGHT.size() > 0 ) {
				
					int size = LIGHT.size();
					
					lightFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						lightFiles[k] = (File)LIGHT.get( k );
						
					}
					
					lightFileCount = size;
					
				} else {
					
					lightFiles = null;
					lightFileCount = 0;
					
				}
				
				LIGHT = null;
				
				if( FLAT.size() > 0 ) {
				
					int size = FLAT.size();
					
					flatFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						flatFiles[k] = (File)FLAT.get( k );
						
					}
					
					flatFileCount = size;
					
				} else {
					
					flatFiles = null;
					flatFileCount = 0;
					
				}
				
				FLAT = null;
				
				if( DARK.size() > 0 ) {
				
					int size = DARK.size();
					
					darkFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						darkFiles[k] = (File)DARK.get( k );
						
					}
					
					darkFileCount = size;
					
				} else {
					
					darkFiles = null;
					darkFileCount = 0;
					
				}
				
				DARK = null;
				
				if( DARK_FLAT.size() > 0 ) {
				
					int size = DARK_FLAT.size();
					
					darkFlatFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						darkFlatFiles[k] = (File)DARK_FLAT.get( k );
						
					}
					
					darkFlatFileCount = size;
					
				} else {
					
					darkFlatFiles = null;
					darkFlatFileCount = 0;
					
				}
				
				DARK_FLAT = null;
				
				if( BIAS.size() > 0 ) {
				
					int size = BIAS.size();
					
					biasFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						biasFiles[k] = (File)BIAS.get( k );
						
					}
					
					biasFileCount = size;
					
				} else {
					
					biasFiles = null;
					biasFileCount = 0;
					
				}
				
				BIAS = null;
				
				if( PROCESSED.size() > 0 ) {
				
					int size = PROCESSED.size();
					
					processedFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						processedFiles[k] = (File)PROCESSED.get( k );
						
					}
					
					processedFileCount = size;
					
				} else {
					
					processedFiles = null;
					processedFileCount = 0;
					
				}
				
				PROCESSED = null;
				
				if( REJECTION_MAP.size() > 0 ) {
				
					int size = REJECTION_MAP.size();
					
					rejectionMapFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						rejectionMapFiles[k] = (File)REJECTION_MAP.get( k );
						
					}
					
					rejectionMapFileCount = size;
					
				} else {
					
					rejectionMapFiles = null;
					rejectionMapFileCount = 0;
					
				}
				
				REJECTION_MAP = null;
				
				if( NORMALIZATION_MAP.size() > 0 ) {
				
					int size = NORMALIZATION_MAP.size();
					
					normalizationMapFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						normalizationMapFiles[k] = (File)NORMALIZATION_MAP.get( k );
						
					}
					
					normalizationMapFileCount = size;
					
				} else {
					
					normalizationMapFiles = null;
					normalizationMapFileCount = 0;
					
				}
				
				NORMALIZATION_MAP = null;
				
				if( WEIGHT_MAP.size() > 0 ) {
				
					int size = WEIGHT_MAP.size();
					
					weightMapFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						weightMapFiles[k] = (File)WEIGHT_MAP.get( k );
						
					}
					
					weightMapFileCount = size;
					
				} else {
					
					weightMapFiles = null;
					weightMapFileCount = 0;
					
				}
				
				WEIGHT_MAP = null;
				
				if( BAD_PIXEL_MAP.size() > 0 ) {
				
					int size = BAD_PIXEL_MAP.size();
					
					badPixelMapFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						badPixelMapFiles[k] = (File)BAD_PIXEL_MAP.get( k );
						
					}
					
					badPixelMapFileCount = size;
					
				} else {
					
					badPixelMapFiles = null;
					badPixelMapFileCount = 0;
					
				}
				
				BAD_PIXEL_MAP = null;
				
				if( MASTERFLAT.size() > 0 ) {
				
					int size = MASTERFLAT.size();
					
					masterFlatFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						masterFlatFiles[k] = (File)MASTERFLAT.get( k );
						
					}
					
					masterFlatFileCount = size;
					
				} else {
					
					masterFlatFiles = null;
					masterFlatFileCount = 0;
					
				}
				
				MASTERFLAT = null;
				
				if( MASTERDARK.size() > 0 ) {
				
					int size = MASTERDARK.size();
					
					masterDarkFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						masterDarkFiles[k] = (File)MASTERDARK.get( k );
						
					}
					
					masterDarkFileCount = size;
					
				} else {
					
					masterDarkFiles = null;
					masterDarkFileCount = 0;
					
				}
				
				MASTERDARK = null;
				
				if( MASTERDARKFLAT.size() > 0 ) {
				
					int size = MASTERDARKFLAT.size();
					
					masterDarkFlatFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						masterDarkFlatFiles[k] = (File)MASTERDARKFLAT.get( k );
						
					}
					
					masterDarkFlatFileCount = size;
					
				} else {
					
					masterDarkFlatFiles = null;
					masterDarkFlatFileCount = 0;
					
				}
				
				MASTERDARKFLAT = null;
				
				if( MASTERBIAS.size() > 0 ) {
				
					int size = MASTERBIAS.size();
					
					masterBiasFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						masterBiasFiles[k] = (File)MASTERBIAS.get( k );
						
					}
					
					masterBiasFileCount = size;
					
				} else {
					
					masterBiasFiles = null;
					masterBiasFileCount = 0;
					
				}
				
				MASTERBIAS = null;
														
				if( INTEGRATION.size() > 0 ) {
				
					int size = INTEGRATION.size();
					
					integrationFiles = new File[size];
					
					for( int k=0; k<size; k++ ) {
						
						integrationFiles[k] = (File)INTEGRATION.get( k );
						
					}
					
					integrationFileCount = size;
					
				} else {
					
					integrationFiles = null;
					integrationFileCount = 0;
					
				}
				
				INTEGRATION = null;
				
				// build fileTable array: row 0 holds the files, row 1 their filter
				if( typeListing.size() > 0 ) {
					
					// g equals frameRows.length here, since one pair is added per row; zero rows
					// leave fileTable null.
					int g = typeListing.size();
				
					fileTable = new Object[2][g];
					
					for( int k=0; k<g; k++ ) {
						
						Object[] thisObject = (Object[])typeListing.get( k );
						fileTable[0][k] = thisObject[0];
						fileTable[1][k] = thisObject[1];
						
						// clear temporaries
						thisObject = null;
						
					}
					
				} else {
					
					fileTable = null;
					
				}
				
				// clear temporaries
				typeListing = null;
				
			} else {
							
				// Same end state as an empty frameRows: every array and fileTable null and every
				// count 0.
				fileTable = null;
				lightFiles = null;
				integrationFiles = null;
				darkFiles = null;
				masterDarkFiles = null;
				darkFlatFiles = null;
				masterDarkFlatFiles = null;
				flatFiles = null;
				masterFlatFiles = null;
				biasFiles = null;
				masterBiasFiles = null;
				badPixelMapFiles = null;
				processedFiles = null;
				rejectionMapFiles = null;
				normalizationMapFiles = null;
				weightMapFiles = null;
				lightFileCount = 0;
				integrationFileCount = 0;
				darkFileCount = 0;
				masterDarkFileCount = 0;
				darkFlatFileCount = 0;
				masterDarkFlatFileCount = 0;
				flatFileCount = 0;
				masterFlatFileCount = 0;
				biasFileCount = 0;
				masterBiasFileCount = 0;
				badPixelMapFileCount = 0;
				processedFileCount = 0;
				rejectionMapFileCount = 0;
				normalizationMapFileCount = 0;
				weightMapFileCount = 0;
				
			}
			
		}
			

		/**
		 * Switches the screen between busy and idle. The first argument is the target enabled
		 * state: false disables the listed buttons, check boxes and combo boxes and detaches the
		 * listeners, true enables them and attaches the listeners again. Returns false without
		 * doing anything when the controls already have that state, so two disabling calls in a
		 * row detach only once; returns true after a switch. The frame table is switched only when
		 * lockSelectorPanel is true.
		 */
		public static synchronized boolean setControlsEnabled( boolean disableControls, boolean clearMouseListener, boolean resetLogArea, boolean lockSelectorPanel, boolean attachTableListener ) {
			
			if( disableControls == controlsEnabled ) {
				
				return false;
				
			}
			
			if( !disableControls ) {
								
				// clearMouseListener goes in as detachListeners' first parameter, which decides
				// whether the viewer mouse listener is removed, and resetLogArea as its second,
				// which only reaches LayoutRefreshTask.
				detachListeners( clearMouseListener, resetLogArea );
								
				// On macOS an EnergyManager activity is begun only when attachTableListener is
				// true, otherwise objcProxy is set to null; on other systems objcProxy is not
				// assigned here. The osName tests are plain case-sensitive contains calls, and the
				// single | evaluates both.
				if( AstroPixelProcessor.osName.contains( "mac" ) | AstroPixelProcessor.osName.contains( "osx" ) ) {

					if( attachTableListener ) {
						
						objcProxy = EnergyManager.beginActivity( "Astro Pixel Processor is busy with data processing!" );
						
					} else {
						
						objcProxy = null;
						
					}
	
				}
				
			} else {
				
				// The activity handle, possibly null, is ended and forgotten before the listeners
				// are attached again with the same clearMouseListener flag that was used when they
				// were detached.
				EnergyManager.endActivity( objcProxy );				
				
				objcProxy = null;
				
				attachListeners( clearMouseListener );
				
			}

			// The set of controls is fixed by the lines below, so a new control that must be
			// locked while processing runs has to be added to this list.
			AstroPixelProcessor.workDirectoryButton.setEnabled( disableControls );
			
			AstroPixelProcessor.loadLightsButton.setEnabled( disableControls );
			AstroPixelProcessor.loadDarksButton.setEnabled( disableControls );
			AstroPixelProcessor.loadFlatsButton.setEnabled( disableControls );
			AstroPixelProcessor.loadDarkFlatsButton.setEnabled( disableControls );
			AstroPixelProcessor.loadBiasButton.setEnabled( disableControls );
			
			AstroPixelProcessor.loadMasterDarkButton.setEnabled( disableControls );
			AstroPixelProcessor.loadMasterFlatButton.setEnabled( disableControls );
			AstroPixelProcessor.loadMasterBiasButton.setEnabled( disableControls );
			AstroPixelProcessor.loadMasterDarkFlatButton.setEnabled( disableControls );
			AstroPixelProcessor.loadBadPixelMapButton.setEnabled( disableControls );
			AstroPixelProcessor.clearFramesButton.setEnabled( disableControls );
			AstroPixelProcessor.removeFramesButton.setEnabled( disableControls );
			AstroPixelProcessor.setFilterButton.setEnabled( disableControls );
			
			AstroPixelProcessor.createMastersButton.setEnabled( disableControls );
			AstroPixelProcessor.masterDarkCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.masterFlatCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.masterBiasCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.masterDarkFlatCheckBox.setEnabled( disableControls );			
			AstroPixelProcessor.badPixelMapCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.adaptivePedestalCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.dataPedestalCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.calibrateButton.setEnabled( disableControls );
			AstroPixelProcessor.saveCalibratedCheckBox.setEnabled( disableControls );
			
			AstroPixelProcessor.analyseStarsButton.setEnabled( disableControls );
			AstroPixelProcessor.registerButton.setEnabled( disableControls );
			AstroPixelProcessor.sameCameraCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.registrationOptionsCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.mosaicCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.saveRegisteredButton.setEnabled( disableControls );
			AstroPixelProcessor.normalizeButton.setEnabled( disableControls );
			AstroPixelProcessor.saveNormalizedButton.setEnabled( disableControls );
			AstroPixelProcessor.integrateButton.setEnabled( disableControls );
			AstroPixelProcessor.saveIntegrationButton.setEnabled( disableControls );
			AstroPixelProcessor.createWeightMapCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.normalizationMapCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.rejectionMapCheckBox.setEnabled( disableControls );
	
			AstroPixelProcessor.applyModeButton.setEnabled( disableControls );
	
			AstroPixelProcessor.cropButton.setEnabled( disableControls );
			AstroPixelProcessor.referenceFrameButton.setEnabled( disableControls );
			AstroPixelProcessor.cosmeticCorrectionCheckBox.setEnabled( disableControls );	
			AstroPixelProcessor.hotPixelCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.coldPixelCheckBox.setEnabled( disableControls );			
			AstroPixelProcessor.hotColumnCheckBox.setEnabled( disableControls );			
			AstroPixelProcessor.coldColumnCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.starTrailsCheckBox.setEnabled( disableControls );
			
			AstroPixelProcessor.splitChannelsCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.multiSessionCheckBox.setEnabled( disableControls );
			AstroPixelProcessor.multiChannelCheckBox.setEnabled( disableControls );
			
			AstroPixelProcessor.toolsButton.setEnabled( disableControls );
			AstroPixelProcessor.backgroundCalibrationButton.setEnabled( disableControls );
			AstroPixelProcessor.starColorButton.setEnabled( disableControls );
			AstroPixelProcessor.gradientRemovalButton.setEnabled( disableControls );
			AstroPixelProcessor.lightPollutionButton.setEnabled( disableControls );
			AstroPixelProcessor.combineRgbButton.setEnabled( disableControls );			
			AstroPixelProcessor.batchProcessingButton.setEnabled( disableControls );
			AstroPixelProcessor.batchCropButton.setEnabled( disableControls );
			AstroPixelProcessor.batchRenameButton.setEnabled( disableControls );
			AstroPixelProcessor.compositionComboBox.setEnabled( disableControls );
			AstroPixelProcessor.saveRegisteredDirectoryButton.setEnabled( disableControls );
			AstroPixelProcessor.saveNormalizedDirectoryButton.setEnabled( disableControls );
						
			AstroPixelProcessor.saveMastersDirectoryButton.setEnabled( disableControls );
			AstroPixelProcessor.saveCalibratedDirectoryButton.setEnabled( disableControls );
			AstroPixelProcessor.saveIntegrationDirectoryButton.setEnabled( disableControls );
			AstroPixelProcessor.headerModifyButton.setEnabled( disableControls );
			AstroPixelProcessor.selectiveColorButton.setEnabled( disableControls );
			AstroPixelProcessor.starReducerButton.setEnabled( disableControls );
			
			AstroPixelProcessor.filterComboBox.setEnabled( disableControls );
						
			if( lockSelectorPanel ) {
				
				frameTable.setEnabled( disableControls );
				
			}
			
			// Stored last, after every control has been switched; the early return at the top
			// compares against this value.
			controlsEnabled = disableControls;
			
			return true;
			
		}
		
		/**
		 * Cancels the preview worker with interruption only while it is unfinished, then removes
		 * the worker from its own property change listeners so it stops receiving its own events.
		 * A null or finished worker is left alone.
		 */
		static void cancelPreviewTask() {
			
			if( previewFilterWorker != null && !previewFilterWorker.isDone() ) {
				
				previewFilterWorker.cancel( true );
				previewFilterWorker.removePropertyChangeListener( previewFilterWorker );
				
			}
			
		}
		
		/**
		 * Requests cancellation, with interruption, of each loader, the preview worker and the
		 * comet search that is still running. It leaves the fields set; clearViewer and
		 * detachListeners set them to null after calling this. Interruption only takes effect
		 * where a task's own code checks for it, so a cancelled task may still finish the step it
		 * is in.
		 */
		public static void cancelWorkers() {
			
			if( nonLinearLoader != null && !nonLinearLoader.isDone() ) {
				
				nonLinearLoader.cancel( true );
				
			}
			
			if( linearLoader != null && !linearLoader.isDone() ) {
				
				linearLoader.cancel( true );
				
			}
			
			if( linearLoader2 != null && !linearLoader2.isDone() ) {
				
				linearLoader2.cancel( true );
				
			}
			
			if( linearCalibratedRegisteredLoader != null && !linearCalibratedRegisteredLoader.isDone() ) {
				
				linearCalibratedRegisteredLoader.cancel( true );
				
			}
			
			if( linearCalibratedRegisteredNormalizedLoader != null && !linearCalibratedRegisteredNormalizedLoader.isDone() ) {
				
				linearCalibratedRegisteredNormalizedLoader.cancel( true );
				
			}
			
			if( starMapLoader != null && !starMapLoader.isDone() ) {
				
				starMapLoader.cancel( true );
				
			}
			
			// The preview worker goes through cancelPreviewTask rather than a plain cancel because
			// that also detaches its property change listener.
			cancelPreviewTask();
			
			if( cometSearchTask != null && !cometSearchTask.isDone() ) {
				
				cometSearchTask.cancel( true );
				
			}
			
		}
		
}
