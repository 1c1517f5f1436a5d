/*
 * Computes and applies sizes and positions for the main window, the frame list window and the
 * image viewer window. computeScreenLayout measures the screens once, caches the usable bounds of
 * the default screen, and derives a default arrangement: list panel across the bottom, main window
 * at the top left, viewer on the right. The save methods read live frames back into the same
 * static fields along with each frame's screen index, and the create, show and restore methods
 * apply those fields. The create methods index screenDevices, so computeScreenLayout has to run
 * before them.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class WindowLayout 
{
	/**
	 * Device list and count are filled once by computeScreenLayout; the save methods search this
	 * array by ID string to find a window's screen index.
	 */
	public static GraphicsDevice 		screenDevices[] = null; 	//set in computeScreenLayout()
	public static GraphicsDevice 		defaultScreenDevice = null; //set in computeScreenLayout()
	public static int					screenCount = 0; 			//set in computeScreenLayout()
	/**
	 * A null value marks the layout as not yet measured; the show methods check it and call
	 * computeScreenLayout only then.
	 */
	public static Rectangle				usableScreenBounds = null; 	//set in computeScreenLayout()
	public static Rectangle				allScreensBounds = null;  	//set in computeScreenLayout()
	
	/**
	 * Screen indexes are positions in screenDevices, not device IDs, and they pick the device each
	 * frame is created on.
	 */
	public static int mainScreenIndex = 0; 		//set in saveMainWindowLayout()
	public static int mainWindowX = 0; 			//set in computeScreenLayout() and saveMainWindowLayout()
	public static int mainWindowY = 0; 			//set in computeScreenLayout() and saveMainWindowLayout()
	public static int mainWindowWidth = 0; 		//set in computeScreenLayout() and saveMainWindowLayout()
	public static int mainWindowHeight = 0; 	//set in computeScreenLayout() and saveMainWindowLayout()
	
	public static int listPanelScreenIndex = 0; //set in saveListPanelLayout()
	public static int listPanelX = 0; 			//set in computeScreenLayout() and saveListPanelLayout()
	public static int listPanelY = 0; 			//set in computeScreenLayout() and saveListPanelLayout()
	public static int listPanelWidth = 0; 		//set in computeScreenLayout() and saveListPanelLayout()
	public static int listPanelHeight = 0; 		//set in computeScreenLayout() and saveListPanelLayout()
	
	/**
	 * Chooses which viewer frame restoreWindowLayouts sizes; any value other than 0 or 1 leaves
	 * both viewers as they are.
	 */
	public static int viewerMode = 0; 			//0: OpenGL viewer frame, 1: CPU viewer frame
	public static int viewerScreenIndex = 0; 	//set in saveViewerLayout()
	public static int viewerX = 0; 				//set in computeScreenLayout() and saveViewerLayout()
	public static int viewerY = 0; 				//set in computeScreenLayout() and saveViewerLayout()
	public static int viewerWidth = 0; 			//set in computeScreenLayout() and saveViewerLayout()
	public static int viewerHeight = 0; 		//set in computeScreenLayout() and saveViewerLayout()
	
	
	
	/**
	 * Takes the default screen's bounds and shrinks them by the system insets, such as a taskbar;
	 * a 1920x1080 screen with a 40 pixel bottom inset gives 1920x1040 at 0,0.
	 */
	private static Rectangle getUsableScreenBounds() 
	{
		GraphicsConfiguration 	gc;
		Rectangle 				bounds;
		Insets 					screenInsets;
		
		gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(); //get the default primary screen
		bounds = gc.getBounds();
		screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		bounds.x += screenInsets.left;
		bounds.y += screenInsets.top;
		bounds.width -= screenInsets.left + screenInsets.right;
		bounds.height -= screenInsets.top + screenInsets.bottom; 
		return bounds;
	}

	
	/**
	 * Derives the default arrangement from the cached usable bounds; it overwrites any saved
	 * positions, so calling it after a restore discards the restored layout.
	 */
	public static void computeScreenLayout()
	{
		GraphicsEnvironment 	ge;
		GraphicsConfiguration 	gc;
		GraphicsDevice			device;
		
		//1. Retrieve global usable screen bounds --------------------------------------------	
		if (usableScreenBounds == null) 
		{
			try {		
				ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				defaultScreenDevice = ge.getDefaultScreenDevice();
				screenDevices = ge.getScreenDevices();
				screenCount = screenDevices.length;
				allScreensBounds = new Rectangle();
				for (int i = 0; i < screenCount; i++) 
				{
					//get the default graphic configuration object attached to screen device i 
					device = screenDevices[i];
					gc = device.getDefaultConfiguration();
					allScreensBounds = allScreensBounds.union(gc.getBounds()); //get bounds of each graphics configuration and merge them 		
				}
			}
			catch (HeadlessException he) {
				he.printStackTrace();
			}
			usableScreenBounds = getUsableScreenBounds(); //usable screen bounds of default screen device
		}
		
		//2. Position list panel frame --------------------------------------------------------
		listPanelHeight = (int)((double)usableScreenBounds.height * 0.25d);
		// The list panel takes a quarter of the usable height but never less than 100 pixels; with
		// 1040 usable pixels it is 260 high and starts at y 780.
		if (listPanelHeight <= 100) listPanelHeight = 100; 
		
		listPanelWidth = usableScreenBounds.width;
		
		listPanelX = usableScreenBounds.x;
		listPanelY = (usableScreenBounds.y + usableScreenBounds.height) - listPanelHeight;
		
		//3. Position main frame ---------------------------------------------------------------
		mainWindowHeight = usableScreenBounds.height - listPanelHeight;
		
		// The main window gets half the usable width, at least 640, and the height left above the
		// list panel; with 1920 by 1040 usable, this is 960 by 780 at the top left.
		mainWindowWidth = (int)((double)usableScreenBounds.width * 0.5d);
		
		if (mainWindowWidth < 640)
			mainWindowWidth = 640;
		
		mainWindowX = usableScreenBounds.x;
		mainWindowY = usableScreenBounds.y;
				
		//4. Position viewer frame on main (default) screen ------------------------------
		viewerWidth = usableScreenBounds.width - mainWindowWidth;
		viewerHeight = mainWindowHeight;
		// The viewer takes the remaining width on the right at the main window's height, which is
		// 960 by 780 at x 960 in the same example; when the 640 minimum applies, the viewer gets
		// the usable width minus 640.
		viewerX = usableScreenBounds.x + usableScreenBounds.width - viewerWidth;
		viewerY = usableScreenBounds.y; 
	}
	
	
	
	/**
	 * Captures all three windows; the viewer part needs the currently active viewer frame to
	 * exist.
	 */
	public static void saveWindowLayout()
	{
		saveMainWindowLayout();
		saveListPanelLayout();
		saveViewerLayout(); 
	}
	
	private static void saveMainWindowLayout()
	{
		// The screen index is found by matching the device ID string; if no device matches, the
		// previously stored index is kept.
		String deviceID = AstroPixelProcessor.mainFrame.getGraphicsConfiguration().getDevice().getIDstring();
		
		//compute screen index ------------------------------------------------
		for (int i = 0; i < screenCount; i++) 
		{
			if (screenDevices[i].getIDstring().equals(deviceID)) {
				mainScreenIndex = i;
				break;
			}
		}
				
		mainWindowWidth = AstroPixelProcessor.mainFrame.getWidth();
		mainWindowHeight = AstroPixelProcessor.mainFrame.getHeight();
		mainWindowX = AstroPixelProcessor.mainFrame.getLocation().x;
		mainWindowY = AstroPixelProcessor.mainFrame.getLocation().y;
	}
	
	private static void saveListPanelLayout()
	{
		String deviceID;
		deviceID = AstroPixelProcessor.listPanelFrame.getGraphicsConfiguration().getDevice().getIDstring();
		
		//compute screen index --------------------------------------------------------------
		for (int i = 0; i < screenCount; i++) 
		{
			if (screenDevices[i].getIDstring().equals(deviceID)) {
				listPanelScreenIndex = i;
				break;
			}
		}
		
		listPanelWidth = AstroPixelProcessor.listPanelFrame.getWidth();
		listPanelHeight = AstroPixelProcessor.listPanelFrame.getHeight();
		listPanelX = AstroPixelProcessor.listPanelFrame.getLocation().x;
		listPanelY = AstroPixelProcessor.listPanelFrame.getLocation().y;
	}
	
	private static void saveViewerLayout()
	{
		String 					deviceID;
		GraphicsConfiguration 	gc = null;
				
		// The active viewer flag picks which frame is measured, and the same flag sets viewerMode
		// below, so restore later applies the values to the same kind of frame.
		if (AstroPixelProcessor.openGlViewerActive)
			gc = AstroPixelProcessor.openGlViewerFrame.getGraphicsConfiguration();
		else
			gc = AstroPixelProcessor.viewerFrame.getGraphicsConfiguration(); 
		
		deviceID = gc.getDevice().getIDstring();
		
		//compute screen index --------------------------------------------------------------
		for (int i = 0; i < screenCount; i++) 
		{
			if (screenDevices[i].getIDstring().equals(deviceID)) {
				viewerScreenIndex = i;
				break;
			}
		}
				
		if (AstroPixelProcessor.openGlViewerActive)
		{
			viewerMode = 0;
			viewerWidth = AstroPixelProcessor.openGlViewerFrame.getWidth();
			viewerHeight = AstroPixelProcessor.openGlViewerFrame.getHeight();
			viewerX = AstroPixelProcessor.openGlViewerFrame.getLocation().x;
			viewerY = AstroPixelProcessor.openGlViewerFrame.getLocation().y;
		}
		else
		{
			viewerMode = 1;
			viewerWidth = AstroPixelProcessor.viewerFrame.getWidth();
			viewerHeight = AstroPixelProcessor.viewerFrame.getHeight();
			viewerX = AstroPixelProcessor.viewerFrame.getLocation().x;
			viewerY = AstroPixelProcessor.viewerFrame.getLocation().y;
		}
	}
	
	
	/**
	 * Needs screenDevices from computeScreenLayout and a mainScreenIndex below screenCount, since
	 * the frame is built on that device's configuration.
	 */
	public static void createMainFrame()
	{
		//Main frame
		AstroPixelProcessor.mainFrame = new JFrame(screenDevices[mainScreenIndex].getDefaultConfiguration());
		AstroPixelProcessor.mainFrame.setMinimumSize(new Dimension(800, 600));
		AstroPixelProcessor.mainFrame.setPreferredSize(new Dimension(800, 600));
		// Window.setSize enlarges values below the minimum just set, so a computed 640 wide main
		// window is created 800 wide.
		AstroPixelProcessor.mainFrame.setSize(new Dimension(mainWindowWidth, mainWindowHeight));
		AstroPixelProcessor.mainFrame.setLocation(mainWindowX, mainWindowY);		
	}
	
	
	public static void createListPanelFrame()
	{
		AstroPixelProcessor.listPanelFrame = new JFrame("Astro Pixel Processor frame list panel", screenDevices[listPanelScreenIndex].getDefaultConfiguration());
		// DO_NOTHING_ON_CLOSE leaves the list window open on a close request unless a registered
		// listener acts on it.
		AstroPixelProcessor.listPanelFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		AstroPixelProcessor.listPanelFrame.setMinimumSize(new Dimension(640, 100));
		AstroPixelProcessor.listPanelFrame.setIconImage(AstroPixelProcessor.appIcon);
		AstroPixelProcessor.listPanelFrame.setSize(new Dimension(listPanelWidth, listPanelHeight));
		AstroPixelProcessor.listPanelFrame.setLocation(listPanelX, listPanelY);	
	}
	
	
	/**
	 * Expects both frames to be created already; the layout is computed only if it was never
	 * measured.
	 */
	public static void showMainFrames()
	{
		if (WindowLayout.usableScreenBounds == null)
			computeScreenLayout();
	
		AstroPixelProcessor.mainFrame.setVisible(true); 
		AstroPixelProcessor.listPanelFrame.setVisible(true);
	}
	
	
	
	
	public static void createViewerFrame()
	{
		//CPU based viewer frame
		AstroPixelProcessor.viewerFrame = new JFrame("Astro Pixel Processor CPU image viewer", screenDevices[viewerScreenIndex].getDefaultConfiguration());
		AstroPixelProcessor.viewerFrame.setIconImage(AstroPixelProcessor.appIcon);
		AstroPixelProcessor.viewerFrame.setLayout(new BorderLayout());
		AstroPixelProcessor.viewerFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
	
	
	public static void showViewerFrame()
	{
		//CPU viewer frame 
		if (WindowLayout.usableScreenBounds == null)
			WindowLayout.computeScreenLayout();
		
		AstroPixelProcessor.viewerFrame.setSize(viewerWidth, viewerHeight);
		AstroPixelProcessor.viewerFrame.setLocation(viewerX, viewerY);
		AstroPixelProcessor.viewerFrame.setVisible(true);
	}
	
	
	
	
	/**
	 * This is an AWT Frame rather than a JFrame, so unlike the other frames it has no default
	 * close operation to set here.
	 */
	public static void createOpenGlViewerFrame()
	{
		//OpenGL based viewer frame
		AstroPixelProcessor.openGlViewerFrame = new Frame("Astro Pixel Processor OpenGL image viewer", screenDevices[viewerScreenIndex].getDefaultConfiguration());
		AstroPixelProcessor.openGlViewerFrame.setLayout(new BorderLayout());
		AstroPixelProcessor.openGlViewerFrame.setIconImage(AstroPixelProcessor.appIcon);
	}

	
	public static void showOpenGlViewerFrame()
	{
		//OpenGL viewer frame
		if (WindowLayout.usableScreenBounds == null)
			WindowLayout.computeScreenLayout();

		AstroPixelProcessor.openGlViewerFrame.setSize(viewerWidth, viewerHeight);
		AstroPixelProcessor.openGlViewerFrame.setLocation(viewerX, viewerY);
		AstroPixelProcessor.openGlViewerFrame.setVisible(true); 
	}
	
	
	
	
	/**
	 * Applies stored sizes and positions to frames that already exist; the screen indexes are not
	 * used here, and only the stored coordinates place the frames.
	 */
	public static void restoreWindowLayouts()
	{
		//Main frame size and location 
		AstroPixelProcessor.mainFrame.setSize(new Dimension(mainWindowWidth, mainWindowHeight));
		AstroPixelProcessor.mainFrame.setLocation(mainWindowX, mainWindowY);
		
		//List table panel size and location
		AstroPixelProcessor.listPanelFrame.setSize(new Dimension(listPanelWidth, listPanelHeight));
		AstroPixelProcessor.listPanelFrame.setLocation(listPanelX, listPanelY);
		
		//ViewerFrame size and location
		if (viewerMode == 0)
		{
			// Mode 0 targets the OpenGL frame and mode 1 the CPU frame, so only the frame matching
			// the saved mode has to exist.
			AstroPixelProcessor.openGlViewerFrame.setSize(viewerWidth, viewerHeight);
			AstroPixelProcessor.openGlViewerFrame.setLocation(viewerX, viewerY);
		}
		else if (viewerMode == 1)
		{
			AstroPixelProcessor.viewerFrame.setSize(viewerWidth, viewerHeight);
			AstroPixelProcessor.viewerFrame.setLocation(viewerX, viewerY);
		}
	}
	
}
