package com.dalrivio.astropixelprocessor;

import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.*;
import javax.swing.*;
import javax.swing.border.*;

import unnamed.*;

/**
 * The main class: holds the program's shared state, starts the program in main() and builds the
 * main window in its constructor.
 */
public class AstroPixelProcessor {

	//---------------------------------------------------------------------------------------------
	// instance members of the main window (read by the listeners through their owner field)
	//---------------------------------------------------------------------------------------------

	// thread slider label, set by ThreadCountSliderListener: "using N threads"
	JLabel threadCountLabel = new JLabel();
	// resource labels, refreshed by ResourceMonitorTask
	JLabel appUsageLabel = new JLabel();	//"APP n%"
	JLabel osUsageLabel = new JLabel();	//"OS n%"
	JLabel ramLabel = new JLabel();		//"RAM  APP a/b"
	JLabel osMemLabel = new JLabel();		//"OS a/b"
	JLabel hddLabel = new JLabel();		//"HDD nGB"

	/**
	 * Drops the results of 4) REGISTER and 5) NORMALIZE and marks their columns in the frame rows
	 * as empty, so the frames are registered and normalized again; the star analysis is kept.
	 * RerunListener refreshes the frame details afterwards.
	 */
	public static void resetForRerun() {
		IntegrationController.registrationResults = null;
		IntegrationController.normalizationResults = null;
		// When no frame list is loaded, only the results are dropped.
		if( IntegrationController.frameRows!=null ) {
			for( int j=0; j<IntegrationController.frameRows.length; j++) {
				// Columns are as named in frameTableColumns: 7 "background - dispersion", 8 "SNR -
				// noise", 11 "registration RMS". Columns 6, 9 and 10 keep the star analysis
				// figures. Every row must hold at least 12 entries.
				IntegrationController.frameRows[j][7] = "-";
				IntegrationController.frameRows[j][8] = "-";
				IntegrationController.frameRows[j][11] = "-";
			}
		}
	}

	/**
	 * Drops the results of 3) ANALYSE STARS, 4) REGISTER and 5) NORMALIZE and marks columns 6 to 11
	 * of the frame rows as empty, as a confirmed redo of 3) does. ReprocessListener refreshes the
	 * frame details afterwards.
	 */
	public static void resetForReprocess() {
		IntegrationController.starAnalysisResults = null;
		IntegrationController.registrationResults = null;
		IntegrationController.normalizationResults = null;
		if( IntegrationController.frameRows!=null ) {
			for( int j=0; j<IntegrationController.frameRows.length; j++) {
				// This clears columns 6 "stars" through 11 "registration RMS", every figure from
				// 3) ANALYSE STARS onward.
				IntegrationController.frameRows[j][6] = "-";
				IntegrationController.frameRows[j][7] = "-";
				IntegrationController.frameRows[j][8] = "-";
				IntegrationController.frameRows[j][9] = "-";
				IntegrationController.frameRows[j][10] = "-";
				IntegrationController.frameRows[j][11] = "-";
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	// start
	//---------------------------------------------------------------------------------------------

	/**
	 * Sets the values the start-up classes read, loads the preferences and the raw libraries,
	 * builds the gamma tables, sets the look and feel and the tool tips, and then hands the
	 * building of the window to StartupRunnable on the event thread. The OpenGL profile is probed
	 * by the constructor, because GLProfileSetup builds the viewer into the viewer frame.
	 */
	public static void main( String[] args )
	{
		// prepare() runs on the main thread and returns before StartupRunnable is queued. So the
		// preferences, the look and feel and its painters are all in place when the event thread
		// builds the window.
		prepare();

		//7. build and show the window on the event thread ----------------------------------------
		SwingUtilities.invokeLater( new StartupRunnable() );
	}

	/**
	 * The start-up steps before the window: preferences, raw libraries, lookup tables, look and
	 * feel, tool tips.
	 */
	static void prepare()
	{
		//1. system values: OS name, architecture, encoding, memory figures, the thread count and
		//the nine worker pools are set by their static initialisers when the class is loaded
		//(before main runs)

		//2. user preferences (defaults first: they compute the screen layout) -------------------
		PreferencesManager.initDefaults();
		// This runs before step 6, which switches the tool tips on or off by tooltipsMode, one of
		// the settings PreferencesManager keeps. The order must stay so.
		PreferencesManager.loadPreferences();

		//3. LibRaw for camera raw files (first writer of log) -----------------------------------
		LibRawLoader.loadLibraries();

		//4. gamma lookup tables -----------------------------------------------------------------
		gammaTables.buildTables();
		ColorMatrix.initMatrices();

		//5. look and feel: Nimbus, with plain fill-and-border painters for the tool tips and the
		//progress bars, which Nimbus would otherwise paint in its own light colours
		try {
			for( UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels() ) {
				// Installed look and feels are matched by name. The first match wins and the loop
				// stops; without Nimbus, the platform's default look and feel stays.
				if( "Nimbus".equals(info.getName()) ) {
					UIManager.setLookAndFeel( info.getClassName() );
					break;
				}
			}
		} catch( Exception e ) {
			// A failure to set the look and feel is only printed, and start-up goes on with the
			// look and feel already in use.
			e.printStackTrace();
		}
		// The painters go in after setLookAndFeel, which installs a fresh defaults table; put in
		// earlier, they would be lost with the old one. If Nimbus is not installed, they go into
		// the defaults of whatever look and feel is in use.
		UIManager.getLookAndFeelDefaults().put( "ToolTip[Enabled].backgroundPainter", new BorderPainter(null, new Color(64, 64, 64), Color.BLACK) );
		// Nimbus picks its painter per component state, so both the running and the finished state
		// of a progress bar need one. A state left out would be painted in Nimbus's own colours.
		UIManager.getLookAndFeelDefaults().put( "ProgressBar[Enabled].foregroundPainter", new ColorBorderPainter(null, Color.DARK_GRAY, Color.BLACK) );
		UIManager.getLookAndFeelDefaults().put( "ProgressBar[Enabled+Finished].foregroundPainter", new ColorBorderPainter(null, Color.DARK_GRAY, Color.BLACK) );

		//6. tool tips on or off as stored ---------------------------------------------------------
		ToolTipManager.sharedInstance().setEnabled( tooltipsMode );
	}

	//---------------------------------------------------------------------------------------------
	// the main window
	//---------------------------------------------------------------------------------------------

	// puts a push button in the program's style, sending command to listener
	private static void setupButton( AbstractButton button, String text, String command, ActionListener listener )
	{
		button.setText( text );
		button.setFont( defaultFont );
		button.setActionCommand( command );
		// A null listener adds none. Each call adds the listener again, so a button set up twice
		// would notify its listener twice per click.
		if( listener!=null ) button.addActionListener( listener );
	}

	// puts a check box (or toggle) in the program's style
	private static void setupCheckBox( AbstractButton box, String text, boolean selected )
	{
		box.setText( text );
		box.setFont( defaultFont );
		// This is the same light cyan as normalColor.
		box.setForeground( new Color(204, 255, 255) );
		// The background matches the dark panels the box sits on.
		box.setBackground( Color.DARK_GRAY );
		box.setSelected( selected );
	}

	// puts a label in the program's style
	private static void setupLabel( JLabel label, String text )
	{
		label.setText( text );
		label.setFont( defaultFont );
		label.setForeground( new Color(204, 255, 255) );
	}

	// a push button in the program's style, sending command to listener
	private static JButton makeButton( String text, String command, ActionListener listener )
	{
		JButton button = new JButton( text );
		button.setFont( defaultFont );
		button.setActionCommand( command );
		// Same rule as setupButton: with a null listener, none is added.
		if( listener!=null ) button.addActionListener( listener );
		return button;
	}

	// a check box in the program's style
	private static JCheckBox makeCheckBox( String text, boolean selected )
	{
		JCheckBox box = new JCheckBox( text );
		box.setFont( defaultFont );
		box.setForeground( new Color(204, 255, 255) );
		box.setBackground( Color.DARK_GRAY );
		box.setSelected( selected );
		return box;
	}

	// a label in the program's style
	private static JLabel makeLabel( String text )
	{
		JLabel label = new JLabel( text );
		label.setFont( defaultFont );
		label.setForeground( new Color(204, 255, 255) );
		return label;
	}

	// a dark panel that lays its rows out top to bottom
	private static JPanel makeTabPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBackground( Color.DARK_GRAY );
		return panel;
	}

	// a dark row of components, left to right
	private static JPanel makeRow( Component... components )
	{
		// Components keep their preferred size, left-aligned, 5 pixels apart, with 2 pixels above
		// and below.
		JPanel row = new JPanel( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		row.setBackground( Color.DARK_GRAY );
		for( Component c : components ) row.add( c );
		return row;
	}

	// adds one row of components to a tab panel
	private static void addRow( JPanel panel, Component... components )
	{
		JPanel row = makeRow( components );
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		// The row index is the number of components already in the panel, so rows stack in the
		// order of the addRow calls. Each row counts as one component.
		gbc.gridy = panel.getComponentCount();
		// A weightx of 1.0 with horizontal fill stretches each row across the tab. NORTHWEST keeps
		// the row's content at the top left.
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add( row, gbc );
	}

	// closes a tab panel: the rows stay at the top
	private static JScrollPane finishTab( JPanel panel )
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		// The filler goes in below the last row and takes all spare height (weighty 1.0), so the
		// rows stay at the top. A row added after this call would sit below the filler, at the
		// bottom of the tab.
		gbc.gridy = panel.getComponentCount();
		gbc.weighty = 1.0;
		JPanel filler = new JPanel();
		filler.setBackground( Color.DARK_GRAY );
		panel.add( filler, gbc );
		JScrollPane scroll = new JScrollPane( panel );
		// Each wheel or arrow step scrolls 16 pixels; the scroll bar's default unit increment is a
		// single pixel.
		scroll.getVerticalScrollBar().setUnitIncrement( 16 );
		scroll.setBorder( BorderFactory.createEmptyBorder() );
		// With no border, the edge of a tab is the edge of the step pane.
		return scroll;
	}

	/**
	 * Builds the main frame, the frame list frame and the image viewer, creates the
	 * IntegrationController (it creates the option combo boxes, the frame table, the histogram
	 * panels and the step listeners) before the panels that hold them, and joins every control to
	 * its listener with the action command that listener tests.
	 */
	public AstroPixelProcessor()
	{
		//1. frames (the screen layout was computed by PreferencesManager.initDefaults()) ------------
		WindowLayout.createMainFrame();
		mainFrame.setTitle( "Astro Pixel Processor" );
		mainFrame.setIconImage( appIcon );
		// closing is confirmed by WindowCloseHandler, so the frame itself must not close
		mainFrame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		mainFrame.getContentPane().setBackground( Color.DARK_GRAY );
		// The step tabs fill the centre, and contentPanel takes the east edge.
		mainFrame.getContentPane().setLayout( new BorderLayout() );

		WindowLayout.createListPanelFrame();
		listPanelFrame.getContentPane().setBackground( Color.DARK_GRAY );
		listPanelFrame.getContentPane().setLayout( new BorderLayout() );

		//2. the controller creates the combo boxes, the frame table and the step listeners ---------
		IntegrationController controller = new IntegrationController();
		// the save options under the viewer: save button, stretch, neutralize and invert boxes
		controller.initPreviewPanel();

		//3. the header of the image viewer: image name, renderer, scale to fit, orientation and the
		//comet panels; ImageViewers puts it on top of the OpenGL or the CPU viewer ------------------
		setupLabel( statusLabel, "no image in image viewer" );
		// a fixed width: the header keeps its height whatever the label tells, so the viewer below is not resized
		statusLabel.setPreferredSize( new Dimension(400, statusLabel.getPreferredSize().height) );
		imageViewPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		imageViewPanel.setBackground( Color.DARK_GRAY );
		imageViewPanel.add( statusLabel );

		setupLabel( rendererLabel, "  CPU  " );
		rendererLabel.setOpaque( true );
		rendererLabel.setBackground( new Color(20, 20, 20) );

		// This is a toggle set up like a push button. Its listener gets an action event on every
		// click, whether it turns on or off.
		setupButton( scaleToFitToggle, "scale to fit", "scaleToFit", IntegrationController.scaleToFitListener );

		setupButton( flipToggleBox, "adjust orientation", "adjustOrientation", IntegrationController.adjustOrientationListener );

		// comet mode: the default panels, and the status panel with its buttons while a comet is
		// being located
		defaultPanelA.setBackground( Color.DARK_GRAY );
		defaultPanelB.setBackground( Color.DARK_GRAY );
		defaultPanelC.setBackground( Color.DARK_GRAY );
		cometStatusPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		cometStatusPanel.setBackground( Color.DARK_GRAY );
		// cometPanel holds what a comet click in the viewer puts back in it (ImagePanel, ImageCanvas
		// mouseClicked): the "COMET: X: Y:" label, the three buttons and the progress panel
		cometControlM = makeButton( "confirm comet", "confirm Comet", new ConfirmCometListener(this) );
		cometControlE = makeButton( "cancel comet", "cancel Comet", new CancelCometListener(this) );
		cometControlT = makeButton( "skip image", "skipImage", new SkipImageListener(this) );
		// This is the progress panel itself, so whatever is done to cometControlU acts on that
		// panel.
		cometControlU = cometProgressPanel;
		cometProgressPanel.setBackground( Color.DARK_GRAY );
		setupLabel( cometLabel, "" );
		// one above the other: in a row they are wider than the viewer at the default layout
		cometPanel.setLayout( new GridLayout(0, 1, 0, 2) );
		cometPanel.setBackground( Color.DARK_GRAY );
		cometPanel.add( cometLabel );
		cometPanel.add( cometControlM );
		cometPanel.add( cometControlE );
		cometPanel.add( cometControlT );
		cometPanel.add( cometControlU );
		cometStatusPanel.add( cometPanel );
		cometPanelHolder.setLayout( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		cometPanelHolder.setBackground( Color.DARK_GRAY );
		cometPanelHolder.add( defaultPanelA );
		cometPanelHolder.add( defaultPanelB );
		cometPanelHolder.add( defaultPanelC );

		// two rows: the orientation button and the comet panels do not fit beside the status label at the default width
		headerPanel.setLayout( new BorderLayout() );
		headerPanel.setBackground( Color.DARK_GRAY );
		// what the viewer shows of the selected frame: image, linear, calibrated, registered,
		// normalized data or the star map
		loadModeComboBox.addActionListener( IntegrationController.previewToggleListener );
		headerPanel.add( makeRow( rendererLabel, loadModeComboBox, imageViewPanel, scaleToFitToggle ), BorderLayout.NORTH );
		headerPanel.add( makeRow( flipToggleBox, cometPanelHolder ), BorderLayout.SOUTH );

		//4. the image viewer: GLProfileSetup probes the OpenGL profiles and builds the OpenGL viewer
		//(ImageViewers.createGlViewer) or, with none, the CPU viewer (ImageViewers.createCpuViewer).
		//Its parameter is named forceCPU but works the other way round: true probes OpenGL, false
		//always builds the CPU viewer.
		GLProfileSetup.setupOpenGL( true );
		// the viewer just built is the one in use
		openGlViewerEnabled = openGlAvailable;

		//5. the top bar -----------------------------------------------------------------------------
		setupButton( workDirectoryButton, "set work directory", "setWorkDir", new WorkDirChooserListener(controller) );
		// This must come after the setupButton call above, whose setText would otherwise overwrite
		// the directory written here.
		IntegrationController.sessionOf();	//writes the work directory (or the prompt) onto the button

		JButton configureButton = makeButton( "CFG", "configureAPP", new ConfigurationAction() );
		configureButton.setToolTipText( "configure Astro Pixel Processor: tool tips, console output, sound on process completion" );

		JButton aboutButton = makeButton( "about", "showAPPInfo", IntegrationController.pixelStatistics );

		// With a null command, AbstractButton reports the button's text as its action command,
		// here "clear". Giving the button a new text changes the command that ClearMemoryListener
		// sees.
		setupButton( clearFramesButton, "clear", null, new ClearMemoryListener(this) );
		clearFramesButton.setToolTipText( "clear the memory of Astro Pixel Processor: removes all processing data" );

		// selected: OpenGL viewer, deselected: CPU viewer; set before the listener is added, so
		// no switch happens here
		viewerModeButton.setText( "openGL" );
		// viewerModeButton is not set up with setupButton. It gets no action command, and the
		// viewer switch goes only through the item listener below.
		viewerModeButton.setFont( defaultFont );
		viewerModeButton.setSelected( openGlViewerEnabled );
		viewerModeButton.addItemListener( new ImageViewerToggleListener(this) );

		setupLabel( threadCountLabel, "using " + numberFormat.format(threadCount) + " threads" );
		// The JSlider constructor throws an IllegalArgumentException when threadCount lies outside
		// 1 to availableProcessors(), so threadCount must stay within that range. Example: 8
		// processors give a slider from 1 to 8, and any value from 1 to 8 is accepted.
		JSlider threadSlider = new JSlider( JSlider.HORIZONTAL, 1, Runtime.getRuntime().availableProcessors(), threadCount );
		threadSlider.setBackground( Color.DARK_GRAY );
		threadSlider.addChangeListener( new ThreadCountSliderListener(this) );

		setupLabel( appUsageLabel, "APP " + percentFormat.format(0) + "%" );
		setupLabel( osUsageLabel, "OS " + percentFormat.format(0) + "%" );
		// maxHeapMemory is in MB, so a 4 GiB heap of 4294967296 bytes shows as 4096. With no heap
		// limit, Runtime.maxMemory returns Long.MAX_VALUE, and the figure becomes very large.
		setupLabel( ramLabel, "RAM  APP " + percentFormat.format(0) + "/" + percentFormat.format(maxHeapMemory) );
		setupLabel( osMemLabel, "OS " + percentFormat.format(0) + "/" + percentFormat.format(totalPhysicalMemory) );
		setupLabel( hddLabel, "HDD " + percentFormat.format(0) + "GB" );

		// the work directory and the thread slider on rows of their own, so every control shows at the default width
		JPanel workDirectoryBar = makeRow( workDirectoryButton );
		JPanel topBar = makeRow( configureButton, aboutButton, clearFramesButton, viewerModeButton );
		JPanel threadBar = makeRow( threadSlider, threadCountLabel );
		// the resource figures on a row of their own, so they stay visible on narrow screens
		JPanel resourceBar = new JPanel( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		resourceBar.setBackground( Color.DARK_GRAY );
		resourceBar.add( appUsageLabel );
		resourceBar.add( osUsageLabel );
		resourceBar.add( ramLabel );
		resourceBar.add( osMemLabel );
		resourceBar.add( hddLabel );

		//6. 1) LOAD -----------------------------------------------------------------------------------
		setupButton( loadLightsButton, "lights", "OpenLights", IntegrationController.frameOpenListener );
		setupButton( loadDarksButton, "darks", "OpenDarks", IntegrationController.frameOpenListener );
		setupButton( loadFlatsButton, "flats", "OpenFlats", IntegrationController.frameOpenListener );
		setupButton( loadDarkFlatsButton, "dark flats", "OpenDarkFlats", IntegrationController.frameOpenListener );
		// The commands are the strings frameOpenListener receives, spelled as they stand
		// ("OpenBiass", "OpenMasterBiass"). A command changed here must be changed in the listener
		// too.
		setupButton( loadBiasButton, "bias", "OpenBiass", IntegrationController.frameOpenListener );
		setupButton( loadMasterBiasButton, "master bias", "OpenMasterBiass", IntegrationController.frameOpenListener );
		setupButton( loadMasterDarkButton, "master dark", "OpenMasterDark", IntegrationController.frameOpenListener );
		setupButton( loadMasterDarkFlatButton, "master dark flat", "OpenMasterDarkFlat", IntegrationController.frameOpenListener );
		setupButton( loadMasterFlatButton, "master flat", "OpenMasterFlat", IntegrationController.frameOpenListener );
		setupButton( loadBadPixelMapButton, "bad pixel map", "openBPM", IntegrationController.frameOpenListener );
		JButton loadOtherProcessedButton = makeButton( "other / processed", "OpenOtherProcessed", IntegrationController.frameOpenListener );
		// frames of these types are selected in the frame list as they are loaded (FrameDetailsUpdater)
		setupCheckBox( lightCheckBox, "lights", true );
		setupCheckBox( darkCheckBox, "darks", true );
		setupCheckBox( flatCheckBox, "flats", true );
		setupCheckBox( biasCheckBox, "bias", true );
		// asked on loading: the channel/filter and the session of the frames (OpenImageTask)
		setupCheckBox( multiChannelCheckBox, "multi-channel/filter processing", false );
		setupCheckBox( multiSessionCheckBox, "multi-session processing", false );
		// linear integrations loaded as lights are offered as lights (FrameDetailsUpdater)
		setupCheckBox( autoSelectBox, "auto select", false );
		// a change to or from Super Pixel after the star analysis restarts without asking (DebayerChangeListener)
		setupCheckBox( restartCheck, "restart without asking", false );
		// no listener of the remove and set filter buttons is in the sources (no command): they are not shown

		JPanel loadTab = makeTabPanel();
		addRow( loadTab, multiChannelCheckBox, multiSessionCheckBox );
		addRow( loadTab, loadLightsButton, loadDarksButton, loadFlatsButton, loadDarkFlatsButton, loadBiasButton );
		addRow( loadTab, loadMasterBiasButton, loadMasterDarkButton, loadMasterDarkFlatButton, loadMasterFlatButton, loadBadPixelMapButton, loadOtherProcessedButton );
		addRow( loadTab, makeLabel("select on loading"), lightCheckBox, darkCheckBox, flatCheckBox, biasCheckBox, autoSelectBox );
		addRow( loadTab, makeLabel("frame type"), frameTypeComboBox );
		addRow( loadTab, makeLabel("algorithm"), debayerComboBox, restartCheck );
		// the RGB multipliers of every loader (1.0 at 1000), and the camera's own white balance on top of them for raw frames
		setupCheckBox( debayerCheckBox, "camera white balance", false );
		addRow( loadTab, makeLabel("white balance"), IntegrationController.whiteBalancePanel, debayerCheckBox );
		addRow( loadTab, makeLabel("Bayer pattern"), demosaicPatternComboBox, forceCfaCheckBox );
		addRow( loadTab, makeLabel("filter"), filterComboBox );

		//7. 2) CALIBRATE -------------------------------------------------------------------------------
		setupButton( createMastersButton, "create masters & assign to lights", "createCalibrationFrames", IntegrationController.calibrationPanel );
		// Each pair shares a listener: calibrationPanel takes the masters and their directory, and
		// calibrateLightsPanel takes the calibrated frames and theirs.
		setupButton( saveMastersDirectoryButton, "set save directory of masters", "setCalibrationMastersDirectory", IntegrationController.calibrationPanel );
		setupButton( calibrateButton, "save calibrated frames", "saveCalibratedFrames", IntegrationController.calibrateLightsPanel );
		setupButton( saveCalibratedDirectoryButton, "set save directory of calibrated frames", "setSaveCalibratedLightsDirectory", IntegrationController.calibrateLightsPanel );

		// the rejection map of each master (CalibrationPanel hands them to the master tasks)
		setupCheckBox( masterDarkCheckBox, "rejection map", false );
		setupCheckBox( masterFlatCheckBox, "rejection map", false );
		setupCheckBox( masterBiasCheckBox, "rejection map", false );
		setupCheckBox( masterDarkFlatCheckBox, "rejection map", false );
		setupCheckBox( badPixelMapCheckBox, "bad pixel map", true );
		setupCheckBox( adaptivePedestalCheckBox, "adaptive pedestal / reduce Amp-glow", false );
		adaptivePedestalCheckBox.addActionListener( new NormalizeRedoListener(this) );
		setupCheckBox( dataPedestalCheckBox, "data pedestal", false );
		setupCheckBox( saveCalibratedCheckBox, "save calibrated frames", false );
		setupCheckBox( cosmeticCorrectionCheckBox, "cosmetic correction", false );
		setupCheckBox( hotPixelCheckBox, "hot pixels", true );
		setupCheckBox( coldPixelCheckBox, "cold pixels", true );
		setupCheckBox( hotColumnCheckBox, "hot columns", false );
		setupCheckBox( coldColumnCheckBox, "cold columns", false );
		// each cosmetic correction kappa can be chosen only while its box is on
		hotPixelCheckBox.addActionListener( new CheckBoxEnableListener(this) );
		hotColumnCheckBox.addActionListener( new OptionToggleListener(this) );
		// The combo is disabled to match hotColumnCheckBox, which starts off.
		// hotPixelCorrectionComboBox stays enabled because hotPixelCheckBox starts on. A changed
		// start state needs the matching setEnabled.
		hotColumnCorrectionComboBox.setEnabled( false );
		coldColumnCheckBox.addActionListener( new ToggleEnabledListener(this) );
		// The combo is disabled because coldColumnCheckBox starts off.
		coldColumnCorrectionComboBox.setEnabled( false );
		// CalibrationPanel makes the masters only with this box on (hot pixel maps only without it)
		setupCheckBox( useDarkCalibrationCheckBox, "use dark calibration", true );
		setupCheckBox( darkScalingBox, "dark scaling", false );
		// the masters are integrated to a higher bit depth (IntegrationWorker)
		setupCheckBox( darkModeCheckBox, "higher precision masters", false );
		// darks of one exposure only are stacked into a master dark (dark flat)
		setupCheckBox( greenAlpha2CheckBox, "match dark exposures", false );
		// MasterCalibrationFrameMatcher shows its mismatch warnings only with this box on
		setupCheckBox( warningsOption, "calibration warnings", false );
		// saving calibrated lights: ChannelAligner and the light pollution removal
		setupCheckBox( alignChannelsCheckBox, "align channels", false );
		setupCheckBox( removeLightPollutionCheckBox, "remove light pollution", false );

		// maximum and automatic integration of a master disable its rejection and kappa choices
		masterDarkIntegrationComboBox.addActionListener( new FirstComboActionListener(this) );
		masterDarkFlatIntegrationComboBox.addActionListener( new SecondComboActionListener(this) );
		masterBiasIntegrationComboBox.addActionListener( new ThirdComboActionListener(this) );
		masterFlatIntegrationComboBox.addActionListener( new FourthComboActionListener(this) );

		JPanel calibrateTab = makeTabPanel();
		addRow( calibrateTab, badPixelMapCheckBox );
		addRow( calibrateTab, makeLabel("master dark"), masterDarkIntegrationComboBox, darkRejectionComboBox, darkKappaLowComboBox, darkKappaHighComboBox, masterDarkCheckBox );
		addRow( calibrateTab, makeLabel("master dark flat"), masterDarkFlatIntegrationComboBox, darkFlatRejectionComboBox, darkFlatKappaLowComboBox, darkFlatKappaHighComboBox, masterDarkFlatCheckBox );
		addRow( calibrateTab, makeLabel("master bias"), masterBiasIntegrationComboBox, biasRejectionComboBox, biasKappaLowComboBox, biasKappaHighComboBox, masterBiasCheckBox );
		addRow( calibrateTab, makeLabel("master flat"), masterFlatIntegrationComboBox, flatRejectionComboBox, flatKappaLowComboBox, flatKappaHighComboBox, masterFlatCheckBox );
		addRow( calibrateTab, makeLabel("flat normalization"), flatNormalizationMethodComboBox, makeLabel("flat blur"), flatBlurComboBox );
		addRow( calibrateTab, makeLabel("hot pixel kappa"), hotPixelKappaComboBox, makeLabel("cold pixel %"), coldPixelPercentageComboBox );
		addRow( calibrateTab, adaptivePedestalCheckBox, dataPedestalCheckBox );
		addRow( calibrateTab, cosmeticCorrectionCheckBox, hotPixelCheckBox, hotPixelCorrectionComboBox, coldPixelCheckBox );
		addRow( calibrateTab, hotColumnCheckBox, hotColumnCorrectionComboBox, coldColumnCheckBox, coldColumnCorrectionComboBox );
		// [0] makes no bad pixel maps; [1] and [2] prepare the frame sizes the bad pixel maps are made for
		addRow( calibrateTab, useDarkCalibrationCheckBox, darkScalingBox, makeLabel("frames"), frameListOptionCombo );
		addRow( calibrateTab, darkModeCheckBox, greenAlpha2CheckBox, warningsOption );
		addRow( calibrateTab, createMastersButton, saveMastersDirectoryButton );
		// split channels (CalibrateLightsPanel.splitChannels): the calibrated lights are saved one file per channel
		setupCheckBox( splitChannelsCheckBox, "split channels", false );
		addRow( calibrateTab, alignChannelsCheckBox, removeLightPollutionCheckBox, makeLabel("camera profile"), undistortionProfileComboBox );
		addRow( calibrateTab, saveCalibratedCheckBox, splitChannelsCheckBox, calibrateButton, saveCalibratedDirectoryButton );

		//8. 3) ANALYSE STARS ---------------------------------------------------------------------------
		setupButton( analyseStarsButton, "analyse stars", "startStarAnalysis", IntegrationController.processingFlags );
		setupCheckBox( skipStarAnalysisToggle, "no star analysis", false );
		skipStarAnalysisToggle.addActionListener( new StarAnalysisRedoListener(this) );
		// limit the number of stars analysed per frame to the chosen maximum
		setupCheckBox( limitStarsCheckBox, "limit stars", false );
		// The colour is set after setupCheckBox, which would otherwise reset it to the common
		// cyan.
		limitStarsCheckBox.setForeground( new Color(51, 127, 255) );
		// A ChangeListener also runs on rollover, press and release, not only when the selection
		// changes, so it runs several times per click.
		limitStarsCheckBox.addChangeListener( new CheckBoxStateListener(this) );
		maxStarsComboBox.setFont( defaultFont );
		maxStarsComboBox.setSelectedIndex( 3 );
		// The combo is disabled to match limitStarsCheckBox, which starts off. Index 3 is 1000
		// stars in maxStarOptions, which has 13 entries.
		maxStarsComboBox.setEnabled( false );

		JPanel analyseTab = makeTabPanel();
		addRow( analyseTab, skipStarAnalysisToggle );
		addRow( analyseTab, limitStarsCheckBox, makeLabel("max stars"), maxStarsComboBox );
		addRow( analyseTab, analyseStarsButton );

		//9. 4) REGISTER --------------------------------------------------------------------------------
		setupButton( registerButton, "start registration", "startAlignment", IntegrationController.registrationPanel );
		setupButton( referenceFrameButton, "set reference frame", "setReferenceFrame", IntegrationController.referenceFrameListener );
		setupButton( saveRegisteredButton, "save registered frames", "saveRegisteredLights", IntegrationController.registerSavePanel );
		setupButton( saveRegisteredDirectoryButton, "set save directory of registered frames", "setSaveRegisteredLightsDirectory", IntegrationController.registerSavePanel );
		setupCheckBox( sameCameraCheckBox, "same camera and optics", true );
		setupCheckBox( registrationOptionsCheckBox, "dynamic distortion correction", false );
		setupCheckBox( mosaicCheckBox, "mosaic", false );

		// the centre of projection and the rotation of the registration model, in degrees
		setupLabel( horizontalCopLabel, "move COP horizontal: " + angleFormat.format(0) + " degrees" );
		setupLabel( verticalCopLabel, "move COP vertical: " + angleFormat.format(0) + " degrees" );
		setupLabel( rotateLabel, "rotate: " + angleFormat.format(0) + " degrees" );
		JSlider horizontalCopSlider = new JSlider( JSlider.HORIZONTAL, -180, 180, 0 );
		horizontalCopSlider.setBackground( Color.DARK_GRAY );
		horizontalCopSlider.addChangeListener( new HorizontalCopSliderListener(this) );
		// The vertical slider runs only to ±90, while the horizontal and rotation sliders run to
		// ±180. All three start at 0, matching the "0.00 degrees" of their labels.
		JSlider verticalCopSlider = new JSlider( JSlider.HORIZONTAL, -90, 90, 0 );
		verticalCopSlider.setBackground( Color.DARK_GRAY );
		verticalCopSlider.addChangeListener( new VerticalCopSliderListener(this) );
		JSlider rotateSlider = new JSlider( JSlider.HORIZONTAL, -180, 180, 0 );
		rotateSlider.setBackground( Color.DARK_GRAY );
		rotateSlider.addChangeListener( new RotateSliderListener(this) );

		JPanel registerTab = makeTabPanel();
		addRow( registerTab, referenceFrameButton );
		addRow( registerTab, makeLabel("registration mode"), registrationModeComboBox, mosaicCheckBox );
		addRow( registerTab, makeLabel("model"), registrationModelComboBox, makeLabel("projection"), projectionComboBox );
		addRow( registerTab, sameCameraCheckBox, registrationOptionsCheckBox, makeLabel("distortion margin"), distortionMarginComboBox );
		// with dynamic distortion correction and no distortion model, the calibrated projective registration saves the camera profile it finds (MultipleViewDdcWorker)
		setupCheckBox( noDistortionCheckBox, "save distortion profile", false );
		addRow( registerTab, makeLabel("distortion model"), distortionModelComboBox, noDistortionCheckBox );
		addRow( registerTab, makeLabel("descriptor"), descriptorComboBox, makeLabel("scale start"), scaleStartComboBox, makeLabel("scale stop"), scaleStopComboBox );
		// NUOS: the "-NUOS" variant of the kernel, for every kernel but nearest neighbor and bilinear
		setupCheckBox( nuosCheckBox, "NUOS", false );
		addRow( registerTab, makeLabel("kernel"), registrationKernelComboBox, nuosCheckBox );
		addRow( registerTab, horizontalCopSlider, horizontalCopLabel );
		addRow( registerTab, verticalCopSlider, verticalCopLabel );
		addRow( registerTab, rotateSlider, rotateLabel );
		addRow( registerTab, registerButton );
		addRow( registerTab, makeLabel("kernel"), registeredSaveKernelComboBox, makeLabel("scale"), registeredScaleComboBox );
		addRow( registerTab, saveRegisteredButton, saveRegisteredDirectoryButton );

		//10. 5) NORMALIZE ------------------------------------------------------------------------------
		setupButton( normalizeButton, "normalize", "fixNormalization", IntegrationController.normalizationState );
		setupCheckBox( normalizeCheckBox, "no normalization", false );
		normalizeCheckBox.addActionListener( new NormalizeToggleListener(this) );
		// forces CFA processing (demosaicing) of every frame; shown in 1) LOAD with the Bayer pattern
		setupCheckBox( forceCfaCheckBox, "force Bayer CFA", false );
		// forceCfaCheckBox already sits in the 1) LOAD row. The styling and the listener still
		// apply there, because it is the same object.
		forceCfaCheckBox.addActionListener( new ForceCfaListener(this) );
		// the weight map (IntegrationController2.createWeightMap; made only when drizzling or with MBB)
		setupCheckBox( createWeightMapCheckBox, "weight map", false );
		// normalizeSavePanel takes both the save and the directory command.
		setupButton( saveNormalizedButton, "save normalized frames", "saveNormalisedLights", IntegrationController.normalizeSavePanel );
		setupButton( saveNormalizedDirectoryButton, "set save directory of normalized frames", "setSaveNormalisedLightsDirectory", IntegrationController.normalizeSavePanel );

		JPanel normalizeTab = makeTabPanel();
		addRow( normalizeTab, normalizeCheckBox );
		addRow( normalizeTab, makeLabel("mode"), normalizationModeComboBox, makeLabel("method"), normalizationMethodComboBox );
		setupCheckBox( backgroundNeutralizationCheckBox, "neutralize background", false );
		addRow( normalizeTab, makeLabel("scale estimator"), scaleEstimatorComboBox, backgroundNeutralizationCheckBox );
		addRow( normalizeTab, normalizeButton );
		// the normalized lights are saved registered ("-reg-norm") with this box on (NormalizeSaveWorker)
		setupCheckBox( applyRegistrationCheckBox, "apply registration", false );
		addRow( normalizeTab, applyRegistrationCheckBox );
		addRow( normalizeTab, makeLabel("kernel"), normalizedSaveKernelComboBox, makeLabel("scale"), normalizedScaleComboBox );
		addRow( normalizeTab, saveNormalizedButton, saveNormalizedDirectoryButton );

		//11. 6) INTEGRATE ------------------------------------------------------------------------------
		setupButton( integrateButton, "integrate", "stackLights", IntegrationController.integrationController2 );
		// integrationController2 takes both the integrate and the directory command.
		setupButton( saveIntegrationDirectoryButton, "set save directory of integrations", "setIntegrationDirectory", IntegrationController.integrationController2 );
		// the normalization map (IntegrationController2.saveNormalizationMap)
		setupCheckBox( normalizationMapCheckBox, "normalization map", false );
		// LN rejection (IntegrationWorker lncRejection) and multi-band blending with its percentage (MBB)
		setupCheckBox( lnRejectionCheckBox, "LN rejection", false );
		setupCheckBox( multiBandBlendingCheckBox, "MBB", false );
		multiBandBlendingSlider.setBackground( Color.DARK_GRAY );
		setupCheckBox( rejectionMapCheckBox, "rejection map", false );
		// share of the selected lights that is integrated, and the count it gives (UpdateNumberOfLightsWorker)
		percentSlider.setMinimum( 0 );
		percentSlider.setMaximum( 100 );
		// The value is set after the range: a JSlider clamps its value to the current minimum and
		// maximum.
		percentSlider.setValue( 100 );
		percentSlider.setBackground( Color.DARK_GRAY );
		setupLabel( integrationCountLabel, "" );
		// maximum and automatic integration leave no rejection to choose
		lightIntegrationComboBox.addActionListener( new ModeSelectionListener(this) );
		lightRejectionComboBox.addActionListener( new SubsetSelectionListener(this) );

		JPanel integrateTab = makeTabPanel();
		addRow( integrateTab, makeLabel("integrate"), lightIntegrationComboBox, makeLabel("weights"), weightsComboBox );
		addRow( integrateTab, makeLabel("outlier rejection"), lightRejectionComboBox, lightKappaLowComboBox, lightKappaHighComboBox, lnRejectionCheckBox );
		addRow( integrateTab, makeLabel("diffraction protection"), diffractionProtectionComboBox );
		addRow( integrateTab, makeLabel("LNC degree"), lncDegreeComboBox, makeLabel("iterations"), lncIterationsComboBox, multiBandBlendingCheckBox, multiBandBlendingSlider );
		// the composition label and combo stand in row 16 of their own grid: while a crop of the reference
		// frame is drawn, LayoutSwitcher puts previewPanel with APPLY CROP in their place
		compositionPanel.setLayout( new GridBagLayout() );
		compositionPanel.setBackground( Color.DARK_GRAY );
		filterLabel.setText( "composition" );
		filterLabel.setFont( defaultFont );
		filterLabel.setForeground( new Color(204, 255, 255) );
		GridBagConstraints compositionConstraints = new GridBagConstraints();
		compositionConstraints.anchor = GridBagConstraints.WEST;
		compositionConstraints.gridwidth = 3;
		compositionConstraints.insets = new Insets(0, 0, 5, 5);
		compositionConstraints.gridx = 1;
		// Empty grid rows and columns take no space in a GridBagLayout, so row 16 still shows at
		// the top of the panel.
		compositionConstraints.gridy = 16;
		compositionPanel.add( filterLabel, compositionConstraints );
		compositionConstraints = new GridBagConstraints();
		compositionConstraints.fill = GridBagConstraints.BOTH;
		compositionConstraints.gridwidth = 4;
		compositionConstraints.insets = new Insets(0, 0, 5, 5);
		compositionConstraints.gridx = 4;
		compositionConstraints.gridy = 16;
		compositionPanel.add( compositionComboBox, compositionConstraints );
		// This is the APPLY CROP panel of this class, not IntegrationController.previewPanel,
		// which goes into contentPanel beside the tabs. The two fields share a name.
		previewPanel.setBackground( Color.DARK_GRAY );
		// cropButton is styled and joined to its listener further down; the panel holds the same
		// object.
		previewPanel.add( cropButton );
		addRow( integrateTab, compositionPanel, makeLabel("mode"), integrationModeComboBox );
		addRow( integrateTab, makeLabel("drizzle kernel"), drizzleKernelComboBox, makeLabel("droplet size"), dropSizeComboBox, makeLabel("scale"), integrationScaleComboBox );
		addRow( integrateTab, makeLabel("channels"), channelIntegrationComboBox, makeLabel("sessions"), sessionIntegrationComboBox );
		addRow( integrateTab, makeLabel("lights to integrate %"), percentSlider, integrationCountLabel );
		addRow( integrateTab, rejectionMapCheckBox, normalizationMapCheckBox, createWeightMapCheckBox );
		addRow( integrateTab, integrateButton, saveIntegrationDirectoryButton );

		//12. 9) TOOLS ----------------------------------------------------------------------------------
		setupButton( backgroundCalibrationButton, "calibrate background", "backgroundCalibration", IntegrationController.imageTaskPanel );
		// Four tools share imageTaskPanel as their listener, and only the command tells them
		// apart.
		setupButton( starColorButton, "calibrate star colors", "starColorCalibration", IntegrationController.imageTaskPanel );
		setupButton( gradientRemovalButton, "remove vignetting", "correctVignetting", IntegrationController.imageTaskPanel );
		setupButton( lightPollutionButton, "remove light pollution", "removeLP", IntegrationController.imageTaskPanel );
		// The commands of the two colour tools contain slashes and go to their listeners exactly
		// as written.
		setupButton( combineRgbButton, "combine RGB", "com/dalrivio/combineRGB", IntegrationController.combineRgbActionListener );
		setupButton( selectiveColorButton, "selective color", "com/dalrivio/selectiveColor", IntegrationController.selectiveColorListener );
		setupButton( starReducerButton, "star reducer", "starReduce", IntegrationController.mainWindow );
		setupButton( headerModifyButton, "batch modify header", "modifyHeader", IntegrationController.headerModifyAction );
		setupButton( batchProcessingButton, "batch add/multiply", "batchAddMultiply", IntegrationController.batchAddMultiplyListener );
		setupButton( batchRenameButton, "batch save", "batchSave", IntegrationController.batchSaveController );

		JPanel toolsTab = makeTabPanel();
		addRow( toolsTab, lightPollutionButton, gradientRemovalButton );
		addRow( toolsTab, backgroundCalibrationButton, starColorButton );
		addRow( toolsTab, combineRgbButton, selectiveColorButton, starReducerButton );
		addRow( toolsTab, headerModifyButton, batchProcessingButton, batchRenameButton );

		// IntegrationController.setControlsEnabled also locks apply mode, save integration and tools, whose
		// listeners are not in the sources: they are not shown
		// APPLY CROP ends the crop of the reference frame: the composition listener (FrameState) sees the crop pending
		setupButton( cropButton, "APPLY CROP", "applyCrop", IntegrationController.filterListener );
		setupButton( batchCropButton, "batch crop", "batchCrop", IntegrationController.batchCropPanel );
		setupCheckBox( starTrailsCheckBox, "star trails", false );
		addRow( integrateTab, starTrailsCheckBox );
		addRow( toolsTab, batchCropButton, makeButton("batch rotate/resize", "batchRotateResize", IntegrationController.batchRotateResizePanel) );

		//13. the tabbed pane: the main tab at index 0 (StartupRunnable and the configuration put the
		//console at index 1) ------------------------------------------------------------------------
		JTabbedPane stepPane = new JTabbedPane();
		stepPane.setFont( labelFont );
		// finishTab is called only here, after every addRow of the tabs, the late star trails and
		// batch crop rows included.
		stepPane.addTab( "1) LOAD", finishTab(loadTab) );
		stepPane.addTab( "2) CALIBRATE", finishTab(calibrateTab) );
		stepPane.addTab( "3) ANALYSE STARS", finishTab(analyseTab) );
		stepPane.addTab( "4) REGISTER", finishTab(registerTab) );
		stepPane.addTab( "5) NORMALIZE", finishTab(normalizeTab) );
		stepPane.addTab( "6) INTEGRATE", finishTab(integrateTab) );
		stepPane.addTab( "9) TOOLS", finishTab(toolsTab) );

		// the status line and the histogram, as ClearMemoryListener rebuilds them
		statusPanel.setLayout( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		statusPanel.setBackground( Color.BLACK );
		statusPanel.add( previewSaveOptionsPanel );
		IntegrationController.histogramPanel.setLayout( new GridBagLayout() );
		GridBagConstraints controlConstraints = new GridBagConstraints();
		controlConstraints.fill = GridBagConstraints.HORIZONTAL;
		controlConstraints.gridx = 0;
		controlConstraints.gridy = 0;
		// The options go in row 0 and the status line in row 1, both stretched to the panel's
		// width.
		IntegrationController.histogramPanel.add( IntegrationController.histogramOptionsPanel, controlConstraints );
		controlConstraints = new GridBagConstraints();
		controlConstraints.fill = GridBagConstraints.HORIZONTAL;
		controlConstraints.gridx = 0;
		controlConstraints.gridy = 1;
		IntegrationController.histogramPanel.add( statusPanel, controlConstraints );
		controlPanel.setLayout( new BorderLayout() );
		controlPanel.setBackground( Color.BLACK );
		controlPanel.add( IntegrationController.histogramPanel );

		JPanel mainTab = new JPanel( new BorderLayout() );
		mainTab.setBackground( Color.DARK_GRAY );
		// GridLayout gives every bar the same height, that of the tallest one.
		JPanel topBars = new JPanel( new GridLayout(0, 1) );
		topBars.add( workDirectoryBar );
		topBars.add( topBar );
		topBars.add( threadBar );
		topBars.add( resourceBar );
		mainTab.add( topBars, BorderLayout.NORTH );
		// the step tabs sit in mainToolPanel inside toolContainer: the batch save and selective
		// colour panels swap themselves in for mainToolPanel while they are open
		mainToolPanel.setLayout( new BorderLayout() );
		mainToolPanel.add( stepPane, BorderLayout.CENTER );
		toolContainer.setLayout( new BorderLayout() );
		toolContainer.add( mainToolPanel, BorderLayout.CENTER );
		mainTab.add( toolContainer, BorderLayout.CENTER );
		mainTab.add( controlPanel, BorderLayout.SOUTH );

		tabbedPane.setFont( labelFont );
		// The main tab is added first, so it is index 0.
		tabbedPane.addTab( "Astro Pixel Processor", null, mainTab, null );
		mainFrame.getContentPane().add( tabbedPane, BorderLayout.CENTER );
		// beside the tabs, the area of the preview filter and star map panel; the progress console of
		// a running job (ConsolePanel) and the colour charts of the viewed image (ChartRelayoutTask,
		// LayoutUpdateTask) take its place
		contentPanel.setLayout( new BorderLayout() );
		// This is IntegrationController's previewPanel, not the APPLY CROP panel that this class
		// keeps under the same name.
		contentPanel.add( IntegrationController.previewPanel, BorderLayout.CENTER );
		// contentPanel takes the east edge at its preferred width, and the tabs get the rest.
		mainFrame.getContentPane().add( contentPanel, BorderLayout.EAST );

		//14. the resource monitor, once a second: its timer thread waits while the event thread sets the
		//labels (and shows a warning) -----------------------------------------------------------------
		java.util.Timer resourceTimer = new java.util.Timer( true );
		ResourceMonitorTask resourceMonitor = new ResourceMonitorTask(this);
		// The Timer was made as a daemon, so it does not keep the program running by itself.
		// schedule with a period is fixed-delay: a slow refresh pushes the next one back instead
		// of bunching runs. The first run starts at once, which is why the resource labels must
		// already be set up above.
		resourceTimer.schedule( new java.util.TimerTask() { public void run() {
			// invokeAndWait holds this timer thread until the event thread has run the monitor. So
			// at most one refresh is queued at a time, and the next one starts no sooner than a
			// second after the last one ended. Any exception, an interruption included, is
			// rethrown unchecked. An exception leaving a TimerTask ends the Timer's thread, and
			// from then on the labels are not refreshed again.
			try { SwingUtilities.invokeAndWait( resourceMonitor ); } catch( Exception e ) { throw new RuntimeException( e ); }
		} }, 0L, 1000L );

		//15. the frame list: the frame table with its filter toggles and remove buttons ----------------
		JPanel listControls = new JPanel( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		listControls.setBackground( Color.DARK_GRAY );
		listControls.add( makeButton( "remove deselected lights", "removeDeselectedLights", controller.removeDeselectedLightsListener ) );
		listControls.add( makeButton( "remove deselected darks", "removeDeselectedDarks", controller.removeDeselectedDarksAction ) );
		listControls.add( makeButton( "remove deselected flats", "removeDeselectedFlats", controller.removeDeselectedFlatsAction ) );
		listControls.add( makeButton( "remove deselected dark flats", "removeDeselectedDarkFlats", controller.removeDeselectedDarkFlatsAction ) );
		// The command is spelled as it stands ("removeDeselectedBiass"), like the one its listener
		// is given.
		listControls.add( makeButton( "remove deselected bias", "removeDeselectedBiass", controller.removeDeselectedBiasAction ) );
		listControls.add( makeButton( "remove deselected BPM", "removeDeselectedBPM", controller.removeDeselectedBpmAction ) );
		// the master and integration buttons go on a second row, so every button stays visible
		JPanel listControlsMasters = new JPanel( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		listControlsMasters.setBackground( Color.DARK_GRAY );
		listControlsMasters.add( makeButton( "remove deselected master bias", "removeDeselectedMasterBias", controller.removeDeselectedMasterBiasListener ) );
		listControlsMasters.add( makeButton( "remove deselected master dark", "removeDeselectedMasterDark", controller.removeDeselectedMasterDarkListener ) );
		listControlsMasters.add( makeButton( "remove deselected master dark flat", "removeDeselectedMasterDarkFlat", controller.removeDeselectedMasterDarkFlatListener ) );
		listControlsMasters.add( makeButton( "remove deselected master flat", "removeDeselectedMasterFlat", controller.removeDeselectedMasterFlatListener ) );
		listControlsMasters.add( makeButton( "remove deselected other processed", "removeDeselectedOtherProcessed", controller.removeDeselectedOtherProcessedListener ) );
		listControlsMasters.add( makeButton( "remove deselected integrations", "removeDeselectedIntegrations", controller.removeDeselectedPanelListener ) );

		// per filter "all"/"none" toggles of the use column
		JPanel filterControls = new JPanel( new FlowLayout(FlowLayout.LEFT, 5, 2) );
		filterControls.setBackground( Color.DARK_GRAY );
		// Types 5 and 10, and 13 to 16, get no toggle, so their entries in frameTypeCountLabels
		// stay null. Code that fills the count labels must handle those null entries.
		setupFilterToggle( filterZeroToggle, filterControls, 0, controller.filterZeroToggleListener );
		setupFilterToggle( filterOneToggle, filterControls, 1, controller.filterOneToggleListener );
		setupFilterToggle( filterTwoToggle, filterControls, 2, controller.toggleChannelListenerD );
		setupFilterToggle( filterThreeToggle, filterControls, 3, controller.toggleChannelListenerB );
		setupFilterToggle( filterFourToggle, filterControls, 4, controller.filterFourToggleListener );
		setupFilterToggle( filterSixToggle, filterControls, 6, controller.toggleChannelListenerA );
		setupFilterToggle( filterSevenToggle, filterControls, 7, controller.filterSevenToggleListener );
		setupFilterToggle( filterEightToggle, filterControls, 8, controller.filterEightToggleListener );
		setupFilterToggle( filterNineToggle, filterControls, 9, controller.filterNineToggleListener );
		setupFilterToggle( filterElevenToggle, filterControls, 11, controller.toggleChannelListenerC );
		setupFilterToggle( filterTwelveToggle, filterControls, 12, controller.filterTwelveToggleListener );

		setupCheckBox( subTableToggle, "sub table", false );
		setupCheckBox( reverseSortBox, "reversed", false );
		// beside the first remove buttons: the filter row is full
		listControls.add( makeLabel("sort") );
		listControls.add( frameListComboBox );
		listControls.add( reverseSortBox );
		listControls.add( subTableToggle );
		// a new sort or direction re-sorts the frame list, as the sort entries of the frame list menu do
		ActionListener resort = e -> { FrameListPanel sorted = new FrameListPanel(); sorted.addPropertyChangeListener( sorted ); sorted.showFrameList( true, true, null, reverseSortBox.isSelected(), false ); };
		// Changing the selected entry fires two item events, DESELECTED for the old entry and
		// SELECTED for the new one. Testing for SELECTED re-sorts once per change instead of
		// twice.
		frameListComboBox.addItemListener( e -> { if( e.getStateChange()==ItemEvent.SELECTED ) resort.actionPerformed( null ); } );
		// Every click on the box re-sorts at once. resort ignores its event, which is why the
		// combo listener can pass null.
		reverseSortBox.addActionListener( resort );

		FrameListPanel frameListPanel = new FrameListPanel();
		frameListPanel.setLayout( new BorderLayout() );
		frameListPanel.setBackground( Color.DARK_GRAY );
		// Here too every row gets the height of the tallest.
		JPanel listTop = new JPanel( new GridLayout(0, 1) );
		listTop.add( filterControls );
		listTop.add( listControls );
		listTop.add( listControlsMasters );
		frameListPanel.add( listTop, BorderLayout.NORTH );
		// the frame table's scroll pane is the one the frame list's scroll code moves
		frameScrollPane.setViewportView( IntegrationController.frameTable );
		frameListPanel.add( frameScrollPane, BorderLayout.CENTER );
		// The frame list goes in its own frame, apart from the main window.
		listPanelFrame.getContentPane().add( frameListPanel, BorderLayout.CENTER );

		//16. keys of the frame list: load the image above or below the current one ---------------------
		InputMap keys = IntegrationController.frameTable.getInputMap( JComponent.WHEN_FOCUSED );
		ActionMap actions = IntegrationController.frameTable.getActionMap();
		// These keys are bound in the table's own WHEN_FOCUSED map, which Swing consults before
		// the maps the table's UI installs. So Up and Down load the image above or below instead
		// of only moving the selection, and only while the table has the focus. Because they sit
		// on the component's map and not on the UI's parent map, they outlast the
		// updateComponentTreeUI below.
		keys.put( KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "loadImageAbove" );
		keys.put( KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "loadImageBelow" );
		actions.put( "loadImageAbove", new ImageControlOneAction(this) );
		actions.put( "loadImageBelow", new ImageControlTwoAction(this) );

		//17. the controls were created when this class was loaded, before main() set the look and
		//feel: give every component in the frames the current one --------------------------------
		SwingUtilities.updateComponentTreeUI( mainFrame );
		SwingUtilities.updateComponentTreeUI( listPanelFrame );
		// Only a viewer frame that was built is updated; the other stays null.
		if( viewerFrame!=null ) SwingUtilities.updateComponentTreeUI( viewerFrame );
		if( openGlViewerFrame!=null ) SwingUtilities.updateComponentTreeUI( openGlViewerFrame );
		// the new UI put the table's own selection handler after the frame list's mouse handler:
		// add that one again, so a click reads the selection the click has just made
		IntegrationController.frameTable.removeMouseListener( IntegrationController.mouseHandler );
		IntegrationController.frameTable.addMouseListener( IntegrationController.mouseHandler );
	}

	// a toggle of the frame list that selects ("all") or deselects ("none") every frame of one
	// frame type, after the label that FrameStatsUpdaterTask fills with the type's frame count
	private static void setupFilterToggle( JToggleButton toggle, JPanel panel, int type, java.awt.event.ItemListener listener )
	{
		toggle.setText( "all" );
		toggle.setFont( defaultFont );
		// The toggle starts selected, which is the "all" state.
		toggle.setSelected( true );
		toggle.addItemListener( listener );
		// type indexes frameTypes and frameTypeCountLabels alike, so it must be below 17. Each
		// label starts at a count of 0; type 2, for example, shows "dark (0)".
		frameTypeCountLabels[type] = makeLabel( frameTypes[type] + " (0)" );
		panel.add( frameTypeCountLabels[type] );
		panel.add( toggle );
	}

	// ---- core statics --------------------------------------------------------------------

	// Frame type labels. Indices: 0 light, 1 flat, 2 dark, 3 bias, 4 processed, 5 special (raw
	// values kept), 6 bad pixel map, 7 master flat, 8 master dark, 9 master bias, 10 integration,
	// 11 dark flat, 12 master dark flat, 13 rejection map, 14 normalization map, 15 weight map,
	// 16 selective colour selection map. [8] must be a prefix of [12] and [2] of [11]: the
	// calibration code finds darks by startsWith([2]) && !contains([11]) and master darks by
	// startsWith([8]) && !contains([12]).
	public static String[] frameTypes = { "light", "flat", "dark", "bias", "processed", "special",
			"bad pixel map", "master flat", "master dark", "master bias", "integration", "dark flat",
			"master dark flat", "rejection map", "normalization map", "weight map",
			"selective color selection map" };

	// The main window: parent of every dialog.
	public static JFrame mainFrame;

	// OpenGL: a profile was found (GLProfileSetup); the viewer toggle acts only then ...
	public static boolean openGlAvailable = false;
	// ... the OpenGL viewer is the one built right now (ImageViewers.createGlViewer/createCpuViewer) ...
	public static boolean openGlViewerActive = false;
	// ... and the user chose the OpenGL viewer (Enable/DisableOpenGlViewerTask).
	public static boolean openGlViewerEnabled = false;
	public static boolean openGlViewerPending = false;
	public static com.jogamp.opengl.GLProfile glProfile;
	// Resize listeners of the OpenGL viewer frame and of the CPU viewer frame (ImageViewers).
	public static ChartLayoutManager chartLayoutManager = new ChartLayoutManager();
	public static LayoutResizeListener cpuResizeListener = new LayoutResizeListener();

	// Thread count for every worker that splits its work, and the nine pools the thread slider
	// resizes (core = maximum = threadCount).
	public static int threadCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Each pool takes threadCount's value as the class loads, so threadCount must stay declared
	 * above the nine pools. Changing threadCount later does not resize them by itself. Core and
	 * maximum size are equal, so a pool never grows past threadCount. The LinkedBlockingQueue has
	 * no bound, so extra tasks wait in it and are never refused. The keep-alive of 0 never ends
	 * the core threads.
	 */
	public static ThreadPoolExecutor executorA = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorB = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorC = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorD = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorE = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorF = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorG = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorH = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor executorI = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	// Shut down by WindowCloseHandler.
	public static ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

	// System values.
	public static String osName = System.getProperty("os.name").toLowerCase();
	public static String arch = System.getProperty("os.arch");
	public static String encoding = System.getProperty("file.encoding");
	public static String fileSeparator = File.separator;
	/**
	 * The cast needs a JVM whose platform bean implements the com.sun.management interface.
	 * Otherwise it throws while the class loads, and the program does not start.
	 */
	public static com.sun.management.OperatingSystemMXBean systemInfo = (com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean();
	// Memory in MB: the Java heap limit and the machine's physical memory.
	public static double maxHeapMemory = Runtime.getRuntime().maxMemory() / 1048576.0;
	/**
	 * Bytes are converted to MB: 17179869184 bytes (16 GiB) give 16384.0.
	 */
	public static double totalPhysicalMemory = systemInfo.getTotalMemorySize() / 1048576.0;
	// The Java heap limit in bytes, from which the integration and resampling buffers are sized.
	public static double memoryBudget = Runtime.getRuntime().maxMemory();
	// Free space on the work directory's disk in GB (ResourceMonitorTask) and its warning flag.
	public static double freeDiskSpaceGB;
	public static boolean lowSpaceWarned = false;

	// Start-up logs: LibRaw loading (LibRawLoader) and viewer set-up (GLProfileSetup, ImageViewers).
	public static String log = "";
	public static String logText = "";

	// LibRaw libraries extracted and loaded by LibRawLoader.
	public static File libFile;
	public static String libRawPath;
	public static File iconvFile;
	public static String iconvPath;
	public static File converterFile;
	public static String converterPath;
	public static boolean libLoaded = false;

	public static boolean licenseValid = false;

	// Settings kept by PreferencesManager and changed by ConfigurationAction.
	public static boolean tooltipsMode;
	public static boolean consoleMode;
	public static boolean soundOnCompletionMode;
	public static String soundOnCompletionTune;
	// Lines kept by the console tab; ConsoleTrimListener removes lines 0-999 at a time, so it
	// must be above 1000.
	public static int consoleMaxLines = 2000;

	// Clear memory.
	public static boolean confirmClearPrompt = true;
	public static boolean clearingInProgress = false;

	// Shared read-only 3x3 identity transform: the registration transform of a frame that has
	// none (GeneralImageLoader, AlignAndResampleTask, CalibrationSetup) and the affine part of
	// Homography.apply*ToPoint when only the homography is wanted.
	public static final double[][] identityMatrix = { { 1.0, 0.0, 0.0 }, { 0.0, 1.0, 0.0 }, { 0.0, 0.0, 1.0 } };

	// Mouse position of the last zoom click or wheel event in the image viewer.
	public static double mouseX;
	public static double mouseY;

	// Frame kept for the viewer that replaces the current one.
	public static Object[] pendingFrame;
	public static File pendingImageFile;

	// sRGB and Adobe RGB (gamma) tone curves for raw conversion; main() calls buildTables().
	public static com.dalrivio.astropixelprocessor.GammaTables gammaTables = new com.dalrivio.astropixelprocessor.GammaTables();


	// ---------------------------------------------------------------------------------------------
	// number formats
	// ---------------------------------------------------------------------------------------------

	// Frame numbers in the frame list are zero-padded to the width of the group count
	// (ConstructFrameDetailsListWorker: < 10 one digit, < 100 two, ... else five).
	public static DecimalFormat oneDigitFormat = new DecimalFormat("0");
	public static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	public static DecimalFormat threeDigitFormat = new DecimalFormat("000");
	public static DecimalFormat fourDigitFormat = new DecimalFormat("0000");
	/**
	 * Zero-padding never cuts digits: 123456 prints as "123456" even with five zeros. Example: a
	 * group of 150 frames uses threeDigitFormat, so frame 7 prints as "007".
	 */
	public static DecimalFormat fiveDigitFormat = new DecimalFormat("00000");

	// hh:mm:ss of the console time stamps
	public static DecimalFormat timeFormat = new DecimalFormat("00");
	// thread count, zoom factors "x 0.5", star size %, RMS values
	public static DecimalFormat numberFormat = new DecimalFormat("0.##");
	// CPU load and memory figures "APP 45%", "RAM APP 1200/8000", hot pixel percentage
	public static DecimalFormat percentFormat = new DecimalFormat("0");
	// JPEG quality, star size %, thresholds
	public static DecimalFormat integerFormat = new DecimalFormat("0");
	// star number and iteration count columns of the star table
	public static DecimalFormat countFormat = new DecimalFormat("0");
	// kappa values (the kappa combos run from 1.0 to 8.0 in steps of 0.1)
	public static DecimalFormat kappaFormat = new DecimalFormat("0.0");
	// free and needed disk space in GB
	public static DecimalFormat gigabyteFormat = new DecimalFormat("0.0");
	// rotation and centre-of-projection angles in degrees
	public static DecimalFormat angleFormat = new DecimalFormat("0.00");
	// field of view in degrees
	public static DecimalFormat fovFormat = new DecimalFormat("0.00");
	// degrees per pixel and background scales: small values
	public static DecimalFormat scaleFormat = new DecimalFormat("0.000000");
	// float backgrounds below 1
	public static DecimalFormat highFormat = new DecimalFormat("0.000000");
	// selective colour adjustments (slider/100), colour matrices, percentages of pixels
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	// selective colour levels (0..1), registration scores of the frame table
	public static DecimalFormat preciseFormat = new DecimalFormat("0.000");
	// camera matrices, white balance, normalization factor, float pixel values
	public static DecimalFormat valueFormat = new DecimalFormat("0.0000");
	// integer pixel values and cursor coordinates of the viewer readout
	public static DecimalFormat coordinateFormat = new DecimalFormat("0");
	// 32-bit integer pixel values of the viewer readout, star counts of the frame table
	public static DecimalFormat shortFormat = new DecimalFormat("0");
	// viewer readout of scaled floating-point values
	public static DecimalFormat scaledValueFormat = new DecimalFormat("0.00");
	// viewer readout of floating-point values (0..1)
	public static DecimalFormat shortPrecisionFormat = new DecimalFormat("0.00000");
	// downscale factor
	public static DecimalFormat factorFormat = new DecimalFormat("0.00");
	// maximum MegaPixels
	public static DecimalFormat megaPixelFormat = new DecimalFormat("0.0");
	// raw white balance multipliers
	public static DecimalFormat multiplierFormat = new DecimalFormat("0.0000");
	// bad pixel percentages in the FITS header
	public static DecimalFormat percentageFormat = new DecimalFormat("0.000");
	// focal length and principal point in pixels
	public static DecimalFormat pixelFormat = new DecimalFormat("0.00");
	// RMS of the camera calibration and registration hypotheses
	public static DecimalFormat rmsFormat = new DecimalFormat("0.000");
	public static DecimalFormat preciseNumberFormat = new DecimalFormat("0.000");
	// pixel aspect ratio x:y
	public static DecimalFormat ratioFormat = new DecimalFormat("0.00");
	// star quality score
	public static DecimalFormat scoreFormat = new DecimalFormat("0.000");
	// initial FWHM estimate
	public static DecimalFormat fwhmFormat = new DecimalFormat("0.00");
	// total exposure in hours
	public static DecimalFormat longDecimalFormat = new DecimalFormat("0.00");
	// star shape in the integration summary
	public static DecimalFormat precisionFormat = new DecimalFormat("0.00");
	// zoom percentage of the viewer
	public static DecimalFormat zoomFormat = new DecimalFormat("0");
	// vignette centre in pixels
	public static DecimalFormat m = new DecimalFormat("0.0");

	// ---------------------------------------------------------------------------------------------
	// fonts
	// ---------------------------------------------------------------------------------------------

	public static Font defaultFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static Font labelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static Font panelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static Font uiFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static Font menuFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static Font bodyFont = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static Font titleFont = new Font(Font.DIALOG, Font.BOLD, 14);
	public static Font chartFont = new Font(Font.DIALOG, Font.PLAIN, 11);
	// text of the dark-gray message areas of dialogs
	public static Font dialogFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font areaFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font logFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font messageFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font textAreaFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font textFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font noticeFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font consoleFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	// console text of the progress panels
	public static Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	// ---------------------------------------------------------------------------------------------
	// colours
	// ---------------------------------------------------------------------------------------------

	// the program's light cyan text on dark gray
	public static Color normalColor = new Color(204, 255, 255);
	// resource labels at 50..80% and at 80% or more
	public static Color warningColor = new Color(255, 175, 100);
	public static Color criticalColor = new Color(255, 100, 100);
	public static Color errorColor = new Color(255, 100, 100);
	public static Color okColor = new Color(100, 200, 100);
	// OpenGL viewer status
	public static Color enabledColor = new Color(100, 200, 100);
	public static Color disabledColor = new Color(255, 175, 100);
	// "loading ... into image viewer"
	public static Color statusColor = new Color(255, 175, 100);
	// image name / "no image in image viewer"
	public static Color statusDefaultColor = new Color(204, 255, 255);
	public static Color noImageColor = new Color(204, 255, 255);

	// ---------------------------------------------------------------------------------------------
	// icons
	// ---------------------------------------------------------------------------------------------

	// window icon of all frames; the program's logo from the class path root
	public static Image appIcon = Toolkit.getDefaultToolkit().getImage(
			AstroPixelProcessor.class.getClassLoader().getResource("AstroPixelProcessorLogo.png"));
	// the icon of the program's option panes
	public static Icon dialogIcon = new ImageIcon(appIcon.getScaledInstance(48, 48, Image.SCALE_SMOOTH));
	// how long a progress panel (unnamed.ConsolePanel) waits between its checks before it hides
	public static long defaultTimeoutMs = 1000L;

	// ---------------------------------------------------------------------------------------------
	// option lists
	// ---------------------------------------------------------------------------------------------

	// Demosaic (debayer) algorithms of 0) RAW/FITS; the combo starts at 3. [0] is the plain Bayer
	// drizzle mode (the CFA data are kept; IntegrationController2 maps the narrowband entries to
	// their "... Bayer Drizzle" variants and every other entry to [0]), [4] halves the crop borders,
	// [5], [7], [9] and [12] keep channel 0, [6] channel 2, [8] and [13] channels 1 and 2, [11]
	// makes the data monochrome, [0]-[4] and [10] are the colour algorithms.
	public static String[] demosaicAlgorithms = { "Bayer Drizzle", "Bilinear", "Adaptive Edge",
			"Adaptive Airy Disc", "Super Pixel", "Hydrogen Alpha", "Hydrogen Beta", "Sulfur II",
			"Oxygen III", "Nitrogen II", "Ha-OIII Color", "Ha-OIII Mono", "Ha-OIII Extract H-alpha",
			"Ha-OIII Extract OxygenIII" };
	// Borders (left, right, top, bottom) cropped after demosaicing: 2x2 Bayer and 6x6 X-Trans
	// patterns; Super Pixel halves them ("4 becomes 2").
	public static int[] bayerBorders = { 4, 4, 4, 4 };
	public static int[] xTransBorders = { 6, 6, 6, 6 };
	// Forced Bayer pattern of the calibration tab; [0] is treated as RGGB.
	public static String[] bayerPatterns = { "generic Bayer", "RGGB", "GBRG", "BGGR", "GRBG" };

	// Integration methods of the master and light integration combos (default 3); [2] and [3]
	// disable the rejection controls, [3] derives method and kappas from the frame count.
	public static String[] integrationMethods = { "median", "average", "maximum", "automatic" };
	// Outlier rejection filters (default 0).
	public static String[] rejectionFilters = { "no rejection", "sigma rejection", "winsorized rejection",
			"MAD rejection", "adaptive rejection" };
	// Frame weights (default 2); IntegrationTask weighs by exposure, quality, SNR, noise, star
	// density and star shape in this order.
	public static String[] weightOptions = { "equal", "exposure", "quality", "SNR", "noise", "star density",
			"star shape" };
	// Integration mode (default 0).
	public static String[] integrationModes = { "no drizzle", "drizzle", "Bayer/X-Trans drizzle" };
	// Multi-channel and multi-session integration (defaults 0 and 1).
	public static String[] channelIntegrationOptions = { "integrate per channel", "integrate all channels",
			"integrate per channel and all channels" };
	public static String[] sessionIntegrationOptions = { "integrate per session", "integrate all sessions",
			"integrate per session and all sessions" };
	// Composition of the integration (default 0).
	public static String[] compositionModes = { "full", "reference", "crop" };
	// Registration mode: [2] reads the comet positions, [3] means registration is disabled.
	public static String[] registrationModes = { "normal", "mosaic", "comet", "no registration" };
	public static String[] registrationModels = { "projective", "calibrated projective" };
	public static String[] projectionMethods = { "rectilinearProjection", "equirectangularProjection", "mercatorProjection" };
	// Star pair descriptors (default 1).
	public static String[] descriptorOptions = { "triangles", "quadrilaterals", "pentagons" };
	// Interpolation (resampling) kernels, in the order AlignAndResampleTask tests them; the combos
	// start at 5 (Lanczos-3). [0] and [1] never get the "-NUOS" suffix.
	public static String[] interpolationKernels = { "nearest neighbor", "bilinear", "B-spline", "Mitchell",
			"Catmull-Rom", "Lanczos-3", "Lanczos-4", "Lanczos-5" };
	// Blend method handed to AlignAndResampleTask, which only tests for "overlap".
	public static String[] resampleModes = { "full", "overlap" };
	// Short codes of the interpolation kernels in the batch rotate/resize file names, and the
	// kernel names and codes of the "-NUOS" variants.
	public static String[] filterCodes = { "NN", "BL", "BS", "MI", "CR", "L3", "L4", "L5" };
	/**
	 * Entry i is the NUOS variant of interpolationKernels[i + 2], because [0] and [1] have none.
	 * So [0] "B-spline-NUOS" goes with [2] "B-spline", and [3] "Lanczos-3-NUOS" goes with [5]
	 * "Lanczos-3".
	 */
	public static String[] filterLabelsAlt = { "B-spline-NUOS", "Mitchell-NUOS", "Catmull-Rom-NUOS",
			"Lanczos-3-NUOS", "Lanczos-4-NUOS", "Lanczos-5-NUOS" };
	/**
	 * Entry i goes with filterCodes[i + 2]: [3] "L3-NUOS" goes with [5] "L3".
	 */
	public static String[] filterCodesAlt = { "BS-NUOS", "MI-NUOS", "CR-NUOS", "L3-NUOS", "L4-NUOS", "L5-NUOS" };
	// Drizzle kernels (default 2).
	public static String[] drizzleKernels = { "pointKernel", "squareKernel", "topHatKernel", "gaussKernel" };
	public static String[] normalizationModes = { "regular", "advanced" };
	// Normalization methods (default 4); [0] uses no weight maps.
	public static String[] normalizationMethods = { "no normalization", "additive", "multiplicative",
			"add-scale", "multiply-scale" };
	// Scale (dispersion) estimators (default 1) and location estimators.
	public static String[] scaleEstimators = { "MAD", "BWMV" };
	public static String[] locationEstimators = { "median", "biweight location" };
	// Clip method of ArrayUtil.sigmaClip/SampleFilter: element 1 is the sigma clip.
	public static String[] clipModes = { "range clip", "sigma clip" };
	// MasterFlat blur (default 0); [6] replaces the flat by a smooth vignetting model.
	public static String[] flatBlurOptions = { "no blur", "1 pass", "2 passes", "3 passes", "4 passes",
			"5 passes", "smooth model" };
	// LNC iterations (default index 2).
	public static Integer[] lncIterationOptions = { 1, 2, 3, 4, 5 };
	// Filled by IntegrationController: kappa 0.1..20.0 and cold pixel percentages 1..90.
	public static Double[] hotPixelKappaValues;
	/**
	 * Both arrays stay null until IntegrationController fills them, so any combo built on them
	 * must be created after that.
	 */
	public static Integer[] coldPixelPercentageValues;
	// Filter of the loaded frames (default and reset value 1).
	public static String[] filterOptions = { "no filter", "Luminance", "Red", "Green", "Blue", "Hydrogen-alpha",
			"Hydrogen-beta", "Sulphur II", "Oxygen III", "Nitrogen II", "RGB", "UHC", "LPS" };

	// Star limits of 3) ANALYSE STARS (maxStarsComboBox, default index 3 = 1000 stars)
	public static Integer[] maxStarOptions = { 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 5000, 7500, 10000,
			15000, 20000 };

	// Frame list sort options, in the order of the frame list menu and the comparators.
	public static String[] sortOptions = { "file name", "ISO/gain", "exposure", "time shot", "star density",
			"background luminosity", "dispersion", "SNR", "noise", "star shape", "quality",
			"registration RMS" };
	// Columns of the frame table (FrameDetailsUpdater fills 0-17).
	public static String[] frameTableColumns = { "use", "frame", "file", "ISO/gain", "exposure", "time shot",
			"stars", "background - dispersion", "SNR - noise", "star shape", "quality, integrate, reference",
			"registration RMS", "instrument", "color space", "dimensions", "CFA", "file type", "file size (MB)" };
	// Viewer zoom steps (effective scale), smallest to largest.
	public static double[] zoomLevels = { 0.01, 0.02, 0.03, 0.05, 0.0625, 0.083, 0.1, 0.125, 0.167, 0.2,
			0.25, 0.333, 0.5, 0.667, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0, 12.0, 16.0 };
	// Image viewer modes, the items of loadModeComboBox (default 3): what the viewer shows of the
	// selected frame (IntegrationController.currentMode); [0]-[4] load the image, linear,
	// calibrated, registered and normalized data, [5] the star map.
	public static String[] modeNames = { "image", "linear", "calibrated", "registered", "normalized",
			"star map" };
	// Tasks of the tools panel; ImageTaskPanel picks its branch by these names.
	public static String[] taskNames = { "Remove Light Pollution/ Gradients Task", "Calibrate Background Task",
			"Star Color Calibration Task", "Sample Background Task", "Remove Vignetting Task" };
	// Stacking method written into the headers of registered and normalized frames.
	public static String[] stackingModes = { "none" };

	// Single-use option lists whose values the code does not show (only the index is used).
	// CalibrationPanel: [0] every frame, [1] the selected calibration frames.
	public static String[] frameListOptions = { "all frames", "selected frames", "unique frames" };
	public static String[] frameModeLabels = { "mono", "color" };
	// ProcessingFlags starts each run from [0].
	public static String[] referenceFrames = { "automatic" };
	// IntegrationTask: a registration model equal to [0] gets gradient mode [0].
	public static String[] titleOptions = { "untitled" };
	public static String[] gradientModes = { "no gradient correction" };
	// ComboSelectionListener: [0] and [2] disable both targets.
	public static String[] selectionItems = { "none", "custom", "all" };
	// MasterDarkSelectionListener: master dark [0], master dark flat [1].
	public static String[] labels = { "master dark", "master dark flat" };
	// MasterFlatCreator: an output format other than [0] goes through a file mapping.
	// CalibrateLightsPanel writes calibrated lights as [0].
	public static String[] formatNames = { "FITS", "TIFF", "PNG", "JPEG" };

	//---------------------------------------------------------------------------------------------
	// static Swing components of the main window, the frame list and the image viewers
	// (the constructor lays them out and attaches their listeners)
	//---------------------------------------------------------------------------------------------

	// frames: the frame list frame and the two image viewer frames, created by WindowLayout.createListPanelFrame(),
	// createViewerFrame() (CPU viewer, JFrame) and createOpenGlViewerFrame() (OpenGL viewer, AWT Frame)
	public static JFrame listPanelFrame = null;
	/**
	 * These stay null until WindowLayout builds them. The constructor tests both viewer frames
	 * before updating their UI.
	 */
	public static Frame openGlViewerFrame = null;
	public static JFrame viewerFrame = null;

	// option combo boxes created by the IntegrationController constructor; the element type is that of
	// the array each is built on
	public static JComboBox<Float> biasKappaHighComboBox = null;
	/**
	 * These stay null until the IntegrationController constructor creates them. The main-window
	 * constructor creates the controller before it uses any of them. Used before that point,
	 * adding one to a row or attaching a listener to it would throw a NullPointerException.
	 */
	public static JComboBox<Float> biasKappaLowComboBox = null;
	public static JComboBox<String> biasRejectionComboBox = null;
	public static JComboBox<String> channelIntegrationComboBox = null;
	public static JComboBox<Double> coldColumnCorrectionComboBox = null;
	public static JComboBox<Integer> coldPixelPercentageComboBox = null;
	public static JComboBox<String> compositionComboBox = null;
	public static JComboBox<Float> darkFlatKappaHighComboBox = null;
	public static JComboBox<Float> darkFlatKappaLowComboBox = null;
	public static JComboBox<String> darkFlatRejectionComboBox = null;
	public static JComboBox<Float> darkKappaHighComboBox = null;
	public static JComboBox<Float> darkKappaLowComboBox = null;
	public static JComboBox<String> darkRejectionComboBox = null;
	public static JComboBox<String> debayerComboBox = null;
	public static JComboBox<String> descriptorComboBox = null;
	public static JComboBox<String> diffractionProtectionComboBox = null;
	public static JComboBox<Float> distortionMarginComboBox = null;
	public static JComboBox<String> drizzleKernelComboBox = null;
	public static JComboBox<Double> dropSizeComboBox = null;
	public static JComboBox<String> filterComboBox = null;
	public static JComboBox<String> flatBlurComboBox = null;
	public static JComboBox<Float> flatKappaHighComboBox = null;
	public static JComboBox<Float> flatKappaLowComboBox = null;
	public static JComboBox<String> flatNormalizationMethodComboBox = null;
	public static JComboBox<String> flatRejectionComboBox = null;
	public static JComboBox<String> frameTypeComboBox = null;
	public static JComboBox<Double> hotColumnCorrectionComboBox = null;
	public static JComboBox<Double> hotPixelCorrectionComboBox = null;
	public static JComboBox<Double> hotPixelKappaComboBox = null;
	public static JComboBox<String> integrationModeComboBox = null;
	public static JComboBox<Float> integrationScaleComboBox = null;
	public static JComboBox<String> lightIntegrationComboBox = null;
	public static JComboBox<Float> lightKappaHighComboBox = null;
	public static JComboBox<Float> lightKappaLowComboBox = null;
	public static JComboBox<String> lightRejectionComboBox = null;
	public static JComboBox<String> lncDegreeComboBox = null;
	public static JComboBox<Integer> lncIterationsComboBox = null;
	public static JComboBox<String> loadModeComboBox = null;
	public static JComboBox<String> masterBiasIntegrationComboBox = null;
	public static JComboBox<String> masterDarkFlatIntegrationComboBox = null;
	public static JComboBox<String> masterDarkIntegrationComboBox = null;
	public static JComboBox<String> masterFlatIntegrationComboBox = null;
	public static JComboBox<String> normalizationMethodComboBox = null;
	public static JComboBox<String> normalizationModeComboBox = null;
	public static JComboBox<String> normalizedSaveKernelComboBox = null;
	public static JComboBox<Float> normalizedScaleComboBox = null;
	public static JComboBox<String> projectionComboBox = null;
	public static JComboBox<String> registeredSaveKernelComboBox = null;
	public static JComboBox<Float> registeredScaleComboBox = null;
	public static JComboBox<String> registrationKernelComboBox = null;
	public static JComboBox<String> registrationModeComboBox = null;
	public static JComboBox<String> registrationModelComboBox = null;
	public static JComboBox<String> scaleEstimatorComboBox = null;
	public static JComboBox<Integer> scaleStartComboBox = null;
	public static JComboBox<Integer> scaleStopComboBox = null;
	public static JComboBox<String> sessionIntegrationComboBox = null;
	public static JComboBox<String> weightsComboBox = null;

	// distortion model / undistortion profile combo boxes, created by DistortionProfileLoader when null
	public static JComboBox<String> distortionModelComboBox = null;
	public static JComboBox<String> undistortionProfileComboBox = null;

	// other option combo boxes
	// Bayer pattern of the CFA frames (the loaders, CalibrationWorker2, CalibrationMatchWorker, IntegrationWorker);
	// [0] generic Bayer is treated as RGGB
	public static JComboBox<String> demosaicPatternComboBox = new JComboBox<>( bayerPatterns );
	public static JComboBox<String> formulaCombo = new JComboBox<>();
	// sort order of the frame list (FrameListPanel, the sort actions); index 0 "file name" selected
	public static JComboBox<String> frameListComboBox = new JComboBox<>( sortOptions );
	public static JComboBox<String> frameListOptionCombo = new JComboBox<>( frameListOptions );
	// 3) ANALYSE STARS: the maximum number of stars analysed per frame when limitStarsCheckBox ("limit stars") is
	// on (ProcessingFlags -> StarAnalyzer.analyseImage maxStars); enabled with that box
	public static JComboBox<Integer> maxStarsComboBox = new JComboBox<>( maxStarOptions );
	public static JComboBox<String> selectionCombo = new JComboBox<>();
	public static JComboBox<String> taskSelector = new JComboBox<>( taskNames );

	// buttons (the IntegrationController.setControlsEnabled list, plus the hidden start/run buttons)
	public static JButton analyseStarsButton = new JButton( "analyse stars" );
	/**
	 * setupButton in the constructor replaces these texts for every button it sets up. For
	 * example, batchCropButton then shows "batch crop" and batchRenameButton "batch save".
	 * applyModeButton, removeFramesButton, saveIntegrationButton, setFilterButton and toolsButton
	 * are not set up there and keep the texts given here.
	 */
	public static JButton applyModeButton = new JButton( "apply mode" );
	public static JButton backgroundCalibrationButton = new JButton( "calibrate background" );
	public static JButton batchCropButton = new JButton( "batch save" );
	public static JButton batchProcessingButton = new JButton( "batch add/multiply" );
	public static JButton batchRenameButton = new JButton( "batch modify header" );
	public static JButton calibrateButton = new JButton( "save calibrated frames" );
	public static JButton clearFramesButton = new JButton( "clear" );
	public static JButton combineRgbButton = new JButton( "combine RGB" );
	public static JButton createMastersButton = new JButton( "create masters" );
	public static JButton cropButton = new JButton( "crop" );
	public static JButton gradientRemovalButton = new JButton( "remove vignetting" );
	public static JButton headerModifyButton = new JButton( "modify header" );
	public static JButton integrateButton = new JButton( "integrate" );
	public static JButton lightPollutionButton = new JButton( "remove light pollution" );
	public static JButton loadBadPixelMapButton = new JButton( "bad pixel map" );
	public static JButton loadBiasButton = new JButton( "bias" );
	public static JButton loadDarkFlatsButton = new JButton( "dark flats" );
	public static JButton loadDarksButton = new JButton( "darks" );
	public static JButton loadFlatsButton = new JButton( "flats" );
	public static JButton loadLightsButton = new JButton( "lights" );
	public static JButton loadMasterBiasButton = new JButton( "master bias" );
	public static JButton loadMasterDarkButton = new JButton( "master dark" );
	public static JButton loadMasterDarkFlatButton = new JButton( "master dark flat" );
	public static JButton loadMasterFlatButton = new JButton( "master flat" );
	public static JButton normalizeButton = new JButton( "normalize" );
	public static JButton referenceFrameButton = new JButton( "set reference" );
	public static JButton registerButton = new JButton( "start registration" );
	public static JButton removeFramesButton = new JButton( "remove" );
	public static JButton saveCalibratedDirectoryButton = new JButton( "save directory" );
	public static JButton saveIntegrationButton = new JButton( "save integration" );
	public static JButton saveIntegrationDirectoryButton = new JButton( "save directory" );
	public static JButton saveMastersDirectoryButton = new JButton( "save directory" );
	public static JButton saveNormalizedButton = new JButton( "save normalized frames" );
	public static JButton saveNormalizedDirectoryButton = new JButton( "save directory" );
	public static JButton saveRegisteredButton = new JButton( "save registered frames" );
	public static JButton saveRegisteredDirectoryButton = new JButton( "save directory" );
	public static JButton selectiveColorButton = new JButton( "selective color" );
	public static JButton setFilterButton = new JButton( "set filter" );
	public static JButton starColorButton = new JButton( "calibrate star colors" );
	public static JButton starReducerButton = new JButton( "star reducer" );
	public static JButton toolsButton = new JButton( "tools" );
	public static JButton workDirectoryButton = new JButton( "work directory" );

	// toggle buttons
	public static JToggleButton controlsToggle = new JToggleButton( "controls" );
	/**
	 * setupFilterToggle renames every filter toggle to "all". After the constructor,
	 * skipStarAnalysisToggle shows "no star analysis" and viewerModeButton shows "openGL".
	 * controlsToggle keeps the text given here.
	 */
	public static JToggleButton filterEightToggle = new JToggleButton( "filter eight" );
	public static JToggleButton filterTwoToggle = new JToggleButton( "filter two" );
	public static JToggleButton filterThreeToggle = new JToggleButton( "filter three" );
	public static JToggleButton filterSixToggle = new JToggleButton( "filter six" );
	public static JToggleButton filterElevenToggle = new JToggleButton( "filter eleven" );
	public static JToggleButton filterFourToggle = new JToggleButton( "filter four" );
	public static JToggleButton filterNineToggle = new JToggleButton( "filter nine" );
	public static JToggleButton filterOneToggle = new JToggleButton( "filter one" );
	public static JToggleButton filterSevenToggle = new JToggleButton( "filter seven" );
	public static JToggleButton filterTwelveToggle = new JToggleButton( "filter twelve" );
	public static JToggleButton filterZeroToggle = new JToggleButton( "filter zero" );
	public static JToggleButton flipToggleBox = new JToggleButton( "adjust orientation" );
	public static JToggleButton scaleToFitToggle = new JToggleButton( "scale to fit" );
	public static JToggleButton skipStarAnalysisToggle = new JToggleButton( "star analysis" );
	public static JToggleButton subTableToggle = new JToggleButton( "sub table" );
	public static JToggleButton viewerModeButton = new JToggleButton( "OpenGL" );

	// check boxes (tab options)
	public static JCheckBox adaptivePedestalCheckBox = new JCheckBox( "adaptive pedestal" );
	/**
	 * For every box the constructor passes to setupCheckBox, the text and start state given there
	 * replace the ones here. multiBandBlendingCheckBox, for one, shows "MBB".
	 */
	public static JCheckBox applyRegistrationCheckBox = new JCheckBox( "apply registration" );
	public static JCheckBox autoSelectBox = new JCheckBox( "auto select" );
	public static JCheckBox backgroundNeutralizationCheckBox = new JCheckBox( "background neutralization" );
	public static JCheckBox badPixelMapCheckBox = new JCheckBox( "bad pixel map" );
	public static JCheckBox biasCheckBox = new JCheckBox( "bias" );
	public static JCheckBox multiBandBlendingCheckBox = new JCheckBox( "calibration" );
	public static JCheckBox coldColumnCheckBox = new JCheckBox( "cold column" );
	public static JCheckBox coldPixelCheckBox = new JCheckBox( "cold pixel" );
	public static JCheckBox colorOptionOneCheckBox = new JCheckBox( "color option one" );
	public static JCheckBox cosmeticCorrectionCheckBox = new JCheckBox( "cosmetic correction" );
	public static JCheckBox removeLightPollutionCheckBox = new JCheckBox( "custom dir" );
	public static JCheckBox darkCheckBox = new JCheckBox( "dark" );
	public static JCheckBox darkModeCheckBox = new JCheckBox( "dark mode" );
	public static JCheckBox darkScalingBox = new JCheckBox( "dark scaling" );
	public static JCheckBox dataPedestalCheckBox = new JCheckBox( "data pedestal" );
	// The first option flag that every image loader hands to GeneralImageLoader (ImageLoaderTask.cameraWhiteBalance):
	// the raw decoders apply the camera's white balance with it (1) LOAD, "camera white balance").
	public static JCheckBox debayerCheckBox = new JCheckBox( "debayer" );
	public static JCheckBox flagCheckBox = new JCheckBox( "flag" );
	public static JCheckBox flatCheckBox = new JCheckBox( "flat" );
	public static JCheckBox forceCfaCheckBox = new JCheckBox( "force cfa" );
	public static JCheckBox greenAlpha2CheckBox = new JCheckBox( "green alpha2" );
	public static JCheckBox hotColumnCheckBox = new JCheckBox( "hot column" );
	public static JCheckBox hotPixelCheckBox = new JCheckBox( "hot pixel" );
	public static JCheckBox invertCheckBox = new JCheckBox( "invert" );
	public static JCheckBox alignChannelsCheckBox = new JCheckBox( "keep frames" );
	public static JCheckBox lightCheckBox = new JCheckBox( "light" );
	public static JCheckBox createWeightMapCheckBox = new JCheckBox( "lnc" );
	public static JCheckBox masterBiasCheckBox = new JCheckBox( "master bias" );
	public static JCheckBox masterDarkCheckBox = new JCheckBox( "master dark" );
	public static JCheckBox masterDarkFlatCheckBox = new JCheckBox( "master dark flat" );
	public static JCheckBox masterFlatCheckBox = new JCheckBox( "master flat" );
	public static JCheckBox mosaicCheckBox = new JCheckBox( "mosaic" );
	public static JCheckBox multiChannelCheckBox = new JCheckBox( "multi channel" );
	public static JCheckBox multiSessionCheckBox = new JCheckBox( "multi session" );
	public static JCheckBox noDistortionCheckBox = new JCheckBox( "no distortion" );
	public static JCheckBox normalizeCheckBox = new JCheckBox( "normalize" );
	public static JCheckBox nuosCheckBox = new JCheckBox( "nuos" );
	public static JCheckBox optionCheckBox = new JCheckBox( "option" );
	public static JCheckBox normalizationMapCheckBox = new JCheckBox( "outlier map" );
	public static JCheckBox registrationOptionsCheckBox = new JCheckBox( "registration options" );
	public static JCheckBox rejectionMapCheckBox = new JCheckBox( "rejection map" );
	public static JCheckBox restartCheck = new JCheckBox( "restart" );
	public static JCheckBox reverseSortBox = new JCheckBox( "reverse sort" );
	public static JCheckBox sameCameraCheckBox = new JCheckBox( "same camera" );
	public static JCheckBox splitChannelsCheckBox = new JCheckBox( "save as fits" );
	public static JCheckBox saveCalibratedCheckBox = new JCheckBox( "save calibrated" );
	public static JCheckBox starTrailsCheckBox = new JCheckBox( "star trails" );
	public static JCheckBox limitStarsCheckBox = new JCheckBox( "sub option" );
	public static JCheckBox useDarkCalibrationCheckBox = new JCheckBox( "use dark calibration" );
	public static JCheckBox useFrameDistortionBox = new JCheckBox( "use frame distortion" );
	public static JCheckBox warningsOption = new JCheckBox( "warnings option" );
	public static JCheckBox lnRejectionCheckBox = new JCheckBox( "weight map" );

	// controls that the small enable/disable listeners switch; their kind is chosen where they are placed
	public static JComponent cometControlE = null;
	/**
	 * In the constructor, cometControlM, E and T become the comet buttons, and U becomes the comet
	 * progress panel.
	 */
	public static JComponent cometControlM = null;
	public static JComponent cometControlT = null;
	public static JComponent cometControlU = null;
	public static JComponent controlsPanelA = null;
	public static JComponent controlsPanelB = null;
	public static JComponent controlsPanelC = null;
	public static JComponent fourthSubFieldC = null;
	public static JComponent fourthSubFieldD = null;
	public static JComponent selectionTargetA = null;
	public static JComponent selectionTargetB = null;

	// viewer sliders: the OpenGL pair and the CPU pair, and the values saved from whichever pair is in use
	public static JSlider cpuViewerSecondSlider = new JSlider();
	public static JSlider cpuViewerSlider = new JSlider();
	public static JSlider glViewerSecondSlider = new JSlider();
	public static JSlider glViewerSlider = new JSlider();

	// 
	public static int imageViewerSecondSliderValue = 0;
	public static int imageViewerSliderValue = 0;

	// other sliders
	public static JSlider multiBandBlendingSlider = new JSlider();
	/**
	 * The constructor sets the range to 0..100 and the start value to 100.
	 */
	public static JSlider percentSlider = new JSlider();

	// viewer scroll bars: AWT Scrollbars of the OpenGL viewer (made by ImageViewers.createGlViewer), the JScrollBars of
	// the CPU viewer's scroll pane (taken by ImageViewers.createCpuViewer), and the last scroll state
	public static JScrollBar cpuHorizontalBar = null;
	public static JScrollBar cpuVerticalBar = null;
	public static Scrollbar glHorizontalBar = null;
	public static Scrollbar glVerticalBar = null;
	public static int horizontalScrollValue = 0;
	public static int verticalScrollValue = 0;

	// scroll panes
	public static JScrollPane cpuScrollPane = null;
	/**
	 * The constructor puts the frame table in as its view.
	 */
	public static JScrollPane frameScrollPane = new JScrollPane();
	public static JScrollPane scrollPane = new JScrollPane();
	public static JScrollPane toolScrollPane = new JScrollPane();

	// labels
	// frame counts of the frame list per frame type, indexed like frameTypes (FrameStatsUpdaterTask);
	// the constructor makes one for each type that has an all/none toggle
	public static JLabel[] frameTypeCountLabels = new JLabel[frameTypes.length];
	public static JLabel cometLabel = new JLabel( "" );
	public static JLabel cometProgressLabel = new JLabel( "" );
	public static JLabel filterLabel = new JLabel( "" );
	public static JLabel horizontalCopLabel = new JLabel( "" );
	public static JLabel integrationCountLabel = new JLabel( "" );
	public static JLabel rendererLabel = new JLabel( "" );
	public static JLabel rotateLabel = new JLabel( "" );
	public static JLabel statusLabel = new JLabel( "" );
	public static JLabel verticalCopLabel = new JLabel( "" );

	// panels
	public static JPanel chartPanel = new JPanel();
	public static JPanel cometPanel = new JPanel();
	public static JPanel cometPanelHolder = new JPanel();
	public static JPanel cometProgressPanel = new JPanel();
	public static JPanel cometStatusPanel = new JPanel();
	public static JPanel contentPanel = new JPanel();
	public static JPanel controlPanel = new JPanel();
	public static JPanel defaultPanelA = new JPanel();
	public static JPanel defaultPanelB = new JPanel();
	public static JPanel defaultPanelC = new JPanel();
	public static JPanel displayPane = new JPanel();
	public static JPanel headerPanel = new JPanel();
	public static JPanel imageViewPanel = new JPanel();
	public static JPanel mainToolPanel = new JPanel();
	public static JPanel previewPanel = new JPanel();	// APPLY CROP, in the place of the composition combo while a crop of the reference is drawn (LayoutSwitcher)
	// the composition label and combo in grid row 16 (LayoutSwitcher/ViewportRefresher swap previewPanel in and out)
	public static JPanel compositionPanel = new JPanel();
	public static JPanel previewSaveOptionsPanel = new JPanel();
	public static JPanel statusPanel = new JPanel();
	public static JPanel toolContainer = new JPanel();

	// others
	public static com.dalrivio.astropixelprocessor.ConsolePanel consolePanel = null;
	// the object name 6) INTEGRATE asks for (IntegrationController2); RGB combine names its result <name>-<composition>
	public static JTextField objectNameField = new JTextField();
	public static JProgressBar registrationProgressBar = new JProgressBar();
	public static JTabbedPane tabbedPane = new JTabbedPane();


}
