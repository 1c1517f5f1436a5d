/*
 * Keeps the program's settings in a per-user java.util.prefs node and copies them into static
 * fields of AstroPixelProcessor and WindowLayout. The settings are the working directory, the
 * tooltip, console and completion-sound flags, and the screen, position and size of three windows.
 * initDefaults must run first: it reads the home directory and has WindowLayout compute a layout
 * whose positions and sizes become the fallbacks. loadPreferences then probes the store and reads
 * each key with those fallbacks, appending its messages to the log string. It replaces the whole
 * layout with the defaults when a stored screen ID is not below WindowLayout.screenCount. The save
 * methods copy values from the shared static fields back into the store and report to
 * ConsolePanel, while saveAll rebuilds the default layout from a fresh screen measurement and
 * saves it.
 */
package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import unnamed.IntegrationController;

// Loads and stores the user preferences and the window layout between sessions.
public class PreferencesManager {
    /**
     * Messages gathered while loading, each ending with the platform line separator; the load path
     * only appends to it, and nothing in this class clears or prints it.
     */
    public static String log = "";
    /**
     * Put before every message, both in log and in the lines sent to ConsolePanel.
     */
    public static String logPrefix = "USER PREFERENCES : ";

    /**
     * Child node of the user root, which Preferences.node creates if it does not exist yet. Every
     * key used here lives in this one node and is a plain string, so renaming a key leaves the old
     * stored value unreachable, and the default is used in its place.
     */
    private static final Preferences prefs = Preferences.userRoot().node("astropixelprocessor");
    /**
     * Set only by initDefaults. It is the fallback for the stored working directory and the
     * directory used when loading fails.
     */
    public static String userHome;
    /**
     * Path string read from the working.directory key, or userHome when that key is absent;
     * saveWorkingDirectory overwrites it with the path it stores.
     */
    private static String workingDirectory;
    /**
     * Result of resolveWorkingDirectory, or the home directory after resetToDefaults.
     */
    public static File workingDirectoryFile;
    /**
     * Becomes TRUE whenever the working directory ends up as the home directory: stored path equal
     * to userHome, stored path gone, or a reset. No code in this class sets it back to FALSE.
     */
    public static Boolean usingDefaultDirectory = Boolean.FALSE;
    /**
     * Window values come in pairs. The default field holds the fallback set by initDefaults or
     * saveAll, and its partner holds the value in use after loading, which is always also written
     * to the matching WindowLayout field.
     */
    private static int defaultMainFrameScreenId;
    private static int mainFrameScreenId;
    private static int defaultMainFrameX;
    private static int mainFrameX;
    private static int defaultMainFrameY;
    private static int mainFrameY;
    private static int defaultMainFrameWidth;
    private static int mainFrameWidth;
    private static int defaultMainFrameHeight;
    private static int mainFrameHeight;
    private static int defaultFrameListScreenId;
    private static int frameListScreenId;
    private static int defaultFrameListX;
    private static int frameListX;
    private static int defaultFrameListY;
    private static int frameListY;
    private static int defaultFrameListWidth;
    private static int frameListWidth;
    private static int defaultFrameListHeight;
    private static int frameListHeight;
    private static int defaultImageViewerMode;
    /**
     * Only 1 is given the name CPU in messages; 0 and any other number are reported as OpenGL.
     */
    private static int imageViewerMode;
    private static int defaultImageViewerScreenId;
    private static int imageViewerScreenId;
    private static int defaultImageViewerX;
    private static int imageViewerX;
    private static int defaultImageViewerY;
    private static int imageViewerY;
    private static int defaultImageViewerWidth;
    private static int imageViewerWidth;
    private static int defaultImageViewerHeight;
    private static int imageViewerHeight;
    /**
     * The four flag and tune pairs are mirrored into same-named AstroPixelProcessor fields on
     * load, and the save methods read those fields back rather than these.
     */
    private static boolean defaultTooltipsMode;
    private static boolean tooltipsMode;
    private static boolean defaultConsoleMode;
    private static boolean consoleMode;
    private static boolean defaultSoundOnCompletionMode;
    private static boolean soundOnCompletionMode;
    private static String defaultSoundOnCompletionTune;
    private static String soundOnCompletionTune;
    /**
     * Thirteen selectable names for the completion sound. The default "Gong" is among them, but a
     * tune read from the store is not compared with this list.
     */
    public static final String[] tuneNames = {
            "Alarm 1", "Alarm 2", "Applause", "Arcade", "Dog", "Flute", "Futuristic", "Gong", "Lion", "Little Bird", "Retro Game", "Sweep", "Trumpets"
    };
    /**
     * Guards loadPreferences so that a successful load runs once. It turns TRUE only at the end of
     * the try block, so a failed attempt leaves it FALSE.
     */
    private static Boolean preferencesLoaded = Boolean.FALSE;

    /**
     * Must run before loadPreferences, because loading falls back to these fields and to userHome;
     * until then the ints are 0, the booleans false and the tune null. Screen IDs default to index
     * 0, while positions and sizes come from the layout WindowLayout has just computed.
     */
    public static void initDefaults(){
        userHome = System.getProperty("user.home");
        // Called before the WindowLayout fields below are read, so they describe the screens
        // present now.
        WindowLayout.computeScreenLayout();
        defaultMainFrameScreenId = 0;
        defaultMainFrameX = WindowLayout.mainWindowX;
        defaultMainFrameY = WindowLayout.mainWindowY;
        defaultMainFrameWidth = WindowLayout.mainWindowWidth;
        defaultMainFrameHeight = WindowLayout.mainWindowHeight;
        defaultFrameListScreenId = 0;
        defaultFrameListX = WindowLayout.listPanelX;
        defaultFrameListY = WindowLayout.listPanelY;
        defaultFrameListWidth = WindowLayout.listPanelWidth;
        defaultFrameListHeight = WindowLayout.listPanelHeight;
        // viewer mode: 0 = OpenGL, 1 = CPU
        defaultImageViewerMode = 0;
        defaultImageViewerScreenId = 0;
        defaultImageViewerX = WindowLayout.viewerX;
        defaultImageViewerY = WindowLayout.viewerY;
        defaultImageViewerWidth = WindowLayout.viewerWidth;
        defaultImageViewerHeight = WindowLayout.viewerHeight;
        defaultTooltipsMode = true;
        defaultConsoleMode = true;
        defaultSoundOnCompletionMode = true;
        defaultSoundOnCompletionTune = "Gong";
    }

    /**
     * Reads every stored value with its default as fallback. Each chained assignment is evaluated
     * right to left, so a value lands in this class's field and in the shared field in one step,
     * e.g. the stored tooltips flag in tooltipsMode and AstroPixelProcessor.tooltipsMode. An empty
     * node therefore behaves as if every default were stored.
     */
    public static void loadPreferences() {
        // canAccessStore runs first because of the short-circuit &&, so the probe flag flips on
        // every call. The else branch is taken both when the store is unusable and when
        // preferences were already loaded, so a second call after a successful load resets to
        // defaults and logs the working-directory message.
        if (canAccessStore() && !preferencesLoaded) {
            try {
                // With no stored directory, userHome comes back and resolveWorkingDirectory then
                // marks it as the default.
                workingDirectory = prefs.get("working.directory", userHome);
                workingDirectoryFile = resolveWorkingDirectory();
                AstroPixelProcessor.tooltipsMode = tooltipsMode = prefs.getBoolean("tooltips.mode", defaultTooltipsMode);
                log = log + logPrefix + " the stored Tool Tip mode is: " + tooltipsMode + System.lineSeparator();
                AstroPixelProcessor.consoleMode = consoleMode = prefs.getBoolean("console.mode", defaultConsoleMode);
                log = log + logPrefix + " the stored Console mode is: " + consoleMode + System.lineSeparator();
                AstroPixelProcessor.soundOnCompletionMode = soundOnCompletionMode = prefs.getBoolean("sound.on.process.completion.mode", defaultSoundOnCompletionMode);
                log = log + logPrefix + " the stored Sound On Process Completion mode is: " + soundOnCompletionMode + System.lineSeparator();
                AstroPixelProcessor.soundOnCompletionTune = soundOnCompletionTune = prefs.get("sound.on.process.completion.tune", defaultSoundOnCompletionTune);
                log = log + logPrefix + " the stored Sound On Process Completion Tune is: " + soundOnCompletionTune + System.lineSeparator();
                // Window values are read in the order main window, frame list, image viewer, and
                // each one already overwrites its WindowLayout field before the screen check below
                // can replace it.
                WindowLayout.mainScreenIndex = mainFrameScreenId = prefs.getInt("app.main.frame.screenID", defaultMainFrameScreenId);
                WindowLayout.mainWindowX = mainFrameX = prefs.getInt("app.main.frame.location.x", defaultMainFrameX);
                WindowLayout.mainWindowY = mainFrameY = prefs.getInt("app.main.frame.location.y", defaultMainFrameY);
                WindowLayout.mainWindowWidth = mainFrameWidth = prefs.getInt("app.main.frame.width", defaultMainFrameWidth);
                WindowLayout.mainWindowHeight = mainFrameHeight = prefs.getInt("app.main.frame.height", defaultMainFrameHeight);
                WindowLayout.listPanelScreenIndex = frameListScreenId = prefs.getInt("frame.list.frame.screenID", defaultFrameListScreenId);
                WindowLayout.listPanelX = frameListX = prefs.getInt("frame.list.frame.location.x", defaultFrameListX);
                WindowLayout.listPanelY = frameListY = prefs.getInt("frame.list.frame.location.y", defaultFrameListY);
                WindowLayout.listPanelWidth = frameListWidth = prefs.getInt("frame.list.frame.width", defaultFrameListWidth);
                WindowLayout.listPanelHeight = frameListHeight = prefs.getInt("frame.list.frame.height", defaultFrameListHeight);
                WindowLayout.viewerMode = imageViewerMode = prefs.getInt("image.viewer.frame.mode", defaultImageViewerMode);
                WindowLayout.viewerScreenIndex = imageViewerScreenId = prefs.getInt("image.viewer.frame.screenID", defaultImageViewerScreenId);
                WindowLayout.viewerX = imageViewerX = prefs.getInt("image.viewer.frame.location.x", defaultImageViewerX);
                WindowLayout.viewerY = imageViewerY = prefs.getInt("image.viewer.frame.location.y", defaultImageViewerY);
                WindowLayout.viewerWidth = imageViewerWidth = prefs.getInt("image.viewer.frame.width", defaultImageViewerWidth);
                WindowLayout.viewerHeight = imageViewerHeight = prefs.getInt("image.viewer.frame.height", defaultImageViewerHeight);
                // Computed before the check because both branches log the mode by name.
                String viewerModeName = "OpenGL";
                if (imageViewerMode == 1)
                    viewerModeName = "CPU";
                // Only the three screen IDs are tested; coordinates are logged next to the
                // combined screen bounds but not compared with them. Valid IDs are 0 to
                // screenCount − 1 here: with two screens, a stored main window ID of 2 gives 2 >=
                // 2, and all three windows fall back.
                if (
                        mainFrameScreenId >= WindowLayout.screenCount ||
                        frameListScreenId >= WindowLayout.screenCount ||
                        imageViewerScreenId >= WindowLayout.screenCount
                ) {
                    // Each stored value is logged beside the limit it relates to, before the
                    // values are replaced below.
                    log = log + logPrefix + " the stored window screen IDs and coordinates are not possible, falling back to default window setup with OpenGL." + System.lineSeparator();
                    log = log + logPrefix + " activeAPPMainFrameScreenID " + mainFrameScreenId + " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
                    log = log + logPrefix + " activeAPPMainFrameLocationX " + mainFrameX + " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width + System.lineSeparator();
                    log = log + logPrefix + " activeAPPMainFrameLocationY " + mainFrameY + " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height + System.lineSeparator();
                    log = log + logPrefix + " activeAPPMainFrameLocationX + activeAPPMainFrameWidth " + (mainFrameX + mainFrameWidth) + " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width + System.lineSeparator();
                    log = log + logPrefix + " activeAPPMainFrameLocationY + activeAPPMainFrameHeight " + (mainFrameY + mainFrameHeight) + " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height + System.lineSeparator();
                    log = log + logPrefix + " activeFrameListFrameScreenID " + frameListScreenId + " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
                    log = log + logPrefix + " activeFrameListFrameLocationX " + frameListX + " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width + System.lineSeparator();
                    log = log + logPrefix + " activeFrameListFrameLocationY " + frameListY + " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height + System.lineSeparator();
                    log = log + logPrefix + " activeFrameListFrameLocationX + activeFrameListFrameWidth " + (frameListX + frameListWidth) + " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width + System.lineSeparator();
                    log = log + logPrefix + " activeFrameListFrameLocationY + activeFrameListFrameHeight " + (frameListY + frameListHeight) + " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height + System.lineSeparator();
                    log = log + logPrefix + " imageViewerFrameMode " + viewerModeName + System.lineSeparator();
                    log = log + logPrefix + " activeImageViewerFrameScreenID " + imageViewerScreenId + " WindowManager.numberOfScreens " + WindowLayout.screenCount + System.lineSeparator();
                    log = log + logPrefix + " activeImageViewerFrameLocationX " + imageViewerX + " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width + System.lineSeparator();
                    log = log + logPrefix + " activeImageViewerFrameLocationY " + imageViewerY + " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height + System.lineSeparator();
                    log = log + logPrefix + " activeImageViewerFrameLocationX + activeImageViewerFrameWidth " + (imageViewerX + imageViewerWidth) + " WindowManager.virtualBounds.width " + WindowLayout.allScreensBounds.width + System.lineSeparator();
                    log = log + logPrefix + " activeImageViewerFrameLocationY + activeImageViewerFrameHeight " + (imageViewerY + imageViewerHeight) + " WindowManager.virtualBounds.height " + WindowLayout.allScreensBounds.height + System.lineSeparator();
                    // All three windows and the viewer mode revert together, even when only one ID
                    // was out of range, so the windows share one computed default layout. The
                    // working directory and the mode flags read above are kept.
                    WindowLayout.mainScreenIndex = mainFrameScreenId = defaultMainFrameScreenId;
                    WindowLayout.mainWindowX = mainFrameX = defaultMainFrameX;
                    WindowLayout.mainWindowY = mainFrameY = defaultMainFrameY;
                    WindowLayout.mainWindowWidth = mainFrameWidth = defaultMainFrameWidth;
                    WindowLayout.mainWindowHeight = mainFrameHeight = defaultMainFrameHeight;
                    WindowLayout.listPanelScreenIndex = frameListScreenId = defaultFrameListScreenId;
                    WindowLayout.listPanelX = frameListX = defaultFrameListX;
                    WindowLayout.listPanelY = frameListY = defaultFrameListY;
                    WindowLayout.listPanelWidth = frameListWidth = defaultFrameListWidth;
                    WindowLayout.listPanelHeight = frameListHeight = defaultFrameListHeight;
                    WindowLayout.viewerMode = imageViewerMode = defaultImageViewerMode;
                    WindowLayout.viewerScreenIndex = imageViewerScreenId = defaultImageViewerScreenId;
                    WindowLayout.viewerX = imageViewerX = defaultImageViewerX;
                    WindowLayout.viewerY = imageViewerY = defaultImageViewerY;
                    WindowLayout.viewerWidth = imageViewerWidth = defaultImageViewerWidth;
                    WindowLayout.viewerHeight = imageViewerHeight = defaultImageViewerHeight;
                } else {
                    // Stored values passed the check and stay in effect, so they are logged as the
                    // ones in use.
                    log = log + logPrefix + " the stored main window screen ID: " + mainFrameScreenId + System.lineSeparator();
                    log = log + logPrefix + " the stored main window x-location: " + mainFrameX + System.lineSeparator();
                    log = log + logPrefix + " the stored main window y-location: " + mainFrameY + System.lineSeparator();
                    log = log + logPrefix + " the stored main window width: " + mainFrameWidth + System.lineSeparator();
                    log = log + logPrefix + " the stored main window height: " + mainFrameHeight + System.lineSeparator();
                    log = log + logPrefix + " the stored frame list window screen ID: " + frameListScreenId + System.lineSeparator();
                    log = log + logPrefix + " the stored frame list window x-location: " + frameListX + System.lineSeparator();
                    log = log + logPrefix + " the stored frame list window y-location: " + frameListY + System.lineSeparator();
                    log = log + logPrefix + " the stored frame list window width: " + frameListWidth + System.lineSeparator();
                    log = log + logPrefix + " the stored frame list window height: " + frameListHeight + System.lineSeparator();
                    log = log + logPrefix + " the stored image viewer mode: " + viewerModeName + System.lineSeparator();
                    log = log + logPrefix + " the stored image viewer window screen ID: " + imageViewerScreenId + System.lineSeparator();
                    log = log + logPrefix + " the stored image viewer window x-location: " + imageViewerX + System.lineSeparator();
                    log = log + logPrefix + " the stored image viewer window y-location: " + imageViewerY + System.lineSeparator();
                    log = log + logPrefix + " the stored image viewer window width: " + imageViewerWidth + System.lineSeparator();
                    log = log + logPrefix + " the stored image viewer window height: " + imageViewerHeight + System.lineSeparator();
                }
                // Reached only when every read succeeded, with either the stored or the fallback
                // layout applied.
                preferencesLoaded = Boolean.TRUE;
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
                log = log + logPrefix + " could not retrieve stored Working Directory!" + System.lineSeparator();
                resetToDefaults();
            }
        } else {
            log = log + logPrefix + " could not retrieve stored Working Directory!" + System.lineSeparator();
            resetToDefaults();
        }
    }

    // Toggles a flag in the store and flushes it to check that the preferences are writable.
    private static Boolean canAccessStore() {
        try {
            // The flag has no meaning of its own. An absent key reads as false, and writing the
            // negation means each call stores the opposite of what it read, e.g. a stored true
            // becomes false this run and true again on the next.
            boolean backingStoreAvailable = prefs.getBoolean("backing.store.available", false);
            prefs.putBoolean("backing.store.available", !backingStoreAvailable);
            // An unusable store shows up here, since flush throws BackingStoreException when the
            // store cannot be written, and that exception makes the method report false.
            prefs.flush();
            log = log + logPrefix + " the stored user preferences can be accessed." + System.lineSeparator();
        } catch(NullPointerException | BackingStoreException e) {
            log = log + logPrefix + " the stored user preferences can not be accessed!" + System.lineSeparator();
            return false;
        }
        return true;
    }

    /**
     * Used on both failure paths of loadPreferences. It assigns this class's flags and the
     * WindowLayout fields, but not the AstroPixelProcessor flag fields or workingDirectory; only
     * workingDirectoryFile is pointed at userHome.
     */
    private static void resetToDefaults() {
        workingDirectoryFile = new File(userHome);
        usingDefaultDirectory = Boolean.TRUE;
        tooltipsMode = defaultTooltipsMode;
        consoleMode = defaultConsoleMode;
        soundOnCompletionMode = defaultSoundOnCompletionMode;
        soundOnCompletionTune = defaultSoundOnCompletionTune;
        // Same layout reset as the fallback branch of loadPreferences, with the viewer mode
        // returning to its default as well.
        WindowLayout.mainScreenIndex = mainFrameScreenId = defaultMainFrameScreenId;
        WindowLayout.mainWindowX = mainFrameX = defaultMainFrameX;
        WindowLayout.mainWindowY = mainFrameY = defaultMainFrameY;
        WindowLayout.mainWindowWidth = mainFrameWidth = defaultMainFrameWidth;
        WindowLayout.mainWindowHeight = mainFrameHeight = defaultMainFrameHeight;
        WindowLayout.listPanelScreenIndex = frameListScreenId = defaultFrameListScreenId;
        WindowLayout.listPanelX = frameListX = defaultFrameListX;
        WindowLayout.listPanelY = frameListY = defaultFrameListY;
        WindowLayout.listPanelWidth = frameListWidth = defaultFrameListWidth;
        WindowLayout.listPanelHeight = frameListHeight = defaultFrameListHeight;
        WindowLayout.viewerMode = imageViewerMode = defaultImageViewerMode;
        WindowLayout.viewerScreenIndex = imageViewerScreenId = defaultImageViewerScreenId;
        WindowLayout.viewerX = imageViewerX = defaultImageViewerX;
        WindowLayout.viewerY = imageViewerY = defaultImageViewerY;
        WindowLayout.viewerWidth = imageViewerWidth = defaultImageViewerWidth;
        WindowLayout.viewerHeight = imageViewerHeight = defaultImageViewerHeight;
    }

    /**
     * Makes a freshly computed layout both the default and the current one, then saves it, so it
     * puts all three windows back in the computed layout rather than storing where they are now.
     * Screen IDs return to their default of 0; the viewer mode, the flags and the working
     * directory are left alone.
     */
    public static void saveAll() {
        // This must run before the defaults are read, because the defaults are refreshed here
        // from the WindowLayout fields it computes for the current screens, measured again.
        WindowLayout.usableScreenBounds = null;
        WindowLayout.computeScreenLayout();
        // Right-to-left evaluation matters here: screen IDs push the default outward to the
        // current field and WindowLayout, while the position and size lines copy WindowLayout's
        // computed value inward into both the default and the current field.
        WindowLayout.mainScreenIndex = mainFrameScreenId = defaultMainFrameScreenId;
        mainFrameX = defaultMainFrameX = WindowLayout.mainWindowX;
        mainFrameY = defaultMainFrameY = WindowLayout.mainWindowY;
        mainFrameWidth = defaultMainFrameWidth = WindowLayout.mainWindowWidth;
        mainFrameHeight = defaultMainFrameHeight = WindowLayout.mainWindowHeight;
        WindowLayout.listPanelScreenIndex = frameListScreenId = defaultFrameListScreenId;
        frameListX = defaultFrameListX = WindowLayout.listPanelX;
        frameListY = defaultFrameListY = WindowLayout.listPanelY;
        frameListWidth = defaultFrameListWidth = WindowLayout.listPanelWidth;
        frameListHeight = defaultFrameListHeight = WindowLayout.listPanelHeight;
        WindowLayout.viewerScreenIndex = imageViewerScreenId = defaultImageViewerScreenId;
        imageViewerX = defaultImageViewerX = WindowLayout.viewerX;
        imageViewerY = defaultImageViewerY = WindowLayout.viewerY;
        imageViewerWidth = defaultImageViewerWidth = WindowLayout.viewerWidth;
        imageViewerHeight = defaultImageViewerHeight = WindowLayout.viewerHeight;
        // Called only once every WindowLayout field above holds the new layout. saveWindowLayouts
        // then writes from WindowLayout's fields, not from this class's copies.
        WindowLayout.restoreWindowLayouts();
        saveWindowLayouts();
    }

    /**
     * Needs workingDirectory set, since new File throws NullPointerException for a null path,
     * which loadPreferences catches. File.exists also holds for a plain file, so only presence at
     * the path is tested. The home check compares exact strings, so the same folder written
     * another way does not count as the home directory.
     */
    private static File resolveWorkingDirectory() {
        File file = new File(workingDirectory);
        if (file.exists()) {
            log = log + logPrefix + " the stored Working Directory: " + workingDirectory + " still exists so will be used." + System.lineSeparator();
            if (workingDirectory.equals(userHome)) {
                usingDefaultDirectory = Boolean.TRUE;
            }
            return file;
        } else {
            // A stored folder deleted since the last session lands here: the home directory is
            // returned and flagged as the default.
            log = log + logPrefix + " the stored Working Directory: " + workingDirectory + " no longer exists!" + System.lineSeparator();
            usingDefaultDirectory = Boolean.TRUE;
            return new File(userHome);
        }
    }

    /**
     * Takes the directory from IntegrationController rather than from workingDirectoryFile and
     * stores its absolute path, so a later load does not depend on the current directory. That
     * read happens before the try, so its exceptions are not caught here. Neither
     * workingDirectoryFile nor usingDefaultDirectory is updated.
     */
    public static void saveWorkingDirectory() {
        workingDirectory = IntegrationController.workDirectory.getAbsolutePath();
        try {
            prefs.put("working.directory", workingDirectory);
            // Flushing right after the single put writes the value at once; a
            // BackingStoreException from it selects the failure message, a pattern every save
            // method follows.
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current Working Directory: " + workingDirectory + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current Working Directory: " + workingDirectory + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Copies the live flag from AstroPixelProcessor first, so this class's field and the message
     * both show the value being stored under the key loadPreferences reads.
     */
    public static void saveToolTipsMode() {
        tooltipsMode = AstroPixelProcessor.tooltipsMode;
        try {
            prefs.putBoolean("tooltips.mode", tooltipsMode);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the ToolTip mode: " + tooltipsMode + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Tool Tip mode: " + tooltipsMode + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Same pattern as the tooltip flag, for the console.mode key.
     */
    public static void saveConsoleMode() {
        consoleMode = AstroPixelProcessor.consoleMode;
        try {
            prefs.putBoolean("console.mode", consoleMode);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Console mode: " + consoleMode + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Console mode: " + consoleMode + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Same pattern, for the key that enables the completion sound.
     */
    public static void saveSoundOnCompletionMode() {
        soundOnCompletionMode = AstroPixelProcessor.soundOnCompletionMode;
        try {
            prefs.putBoolean("sound.on.process.completion.mode", soundOnCompletionMode);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Sound On Process Completion mode: " + soundOnCompletionMode + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Sound On Process Completion mode: " + soundOnCompletionMode + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * The tune is stored as given by AstroPixelProcessor, with no check against tuneNames.
     */
    public static void saveSoundOnCompletionTune() {
        soundOnCompletionTune = AstroPixelProcessor.soundOnCompletionTune;
        try {
            prefs.put("sound.on.process.completion.tune", soundOnCompletionTune);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the Sound On Process Completion Tune: " + soundOnCompletionTune + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the Sound On Process Completion Tune: " + soundOnCompletionTune + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Reads viewerMode only after WindowLayout.saveWindowLayout has run. saveImageViewerBounds
     * writes this same key too, with the same name mapping for its message.
     */
    public static void saveImageViewerMode() {
        WindowLayout.saveWindowLayout();
        String viewerModeName = "OpenGL";
        if (WindowLayout.viewerMode == 1)
            viewerModeName = "CPU";
        try {
            prefs.putInt("image.viewer.frame.mode", WindowLayout.viewerMode);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window mode: " + viewerModeName + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window mode: " + viewerModeName + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Saves the windows in a fixed order. Each callee starts with its own
     * WindowLayout.saveWindowLayout call so it can also be used alone, which means that call runs
     * three times here.
     */
    public static void saveWindowLayouts() {
        saveMainFrameBounds();
        saveFrameListBounds();
        saveImageViewerBounds();
    }

    /**
     * Writes five keys, each in its own try with its own flush, so a failure on one key is
     * reported and the remaining keys are still attempted. Values come from WindowLayout, not from
     * mainFrameX and the other fields here, which keep what loading or saveAll put in them.
     */
    public static void saveMainFrameBounds() {
        WindowLayout.saveWindowLayout();
        try {
            // Key names must match the ones loadPreferences reads exactly, or the next load
            // silently uses the default.
            prefs.putInt("app.main.frame.screenID", WindowLayout.mainScreenIndex);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP main window screen ID: " + WindowLayout.mainScreenIndex + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP main window screen ID: " + WindowLayout.mainScreenIndex + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("app.main.frame.location.x", WindowLayout.mainWindowX);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP main window x-location: " + WindowLayout.mainWindowX + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP main window x-location: " + WindowLayout.mainWindowX + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("app.main.frame.location.y", WindowLayout.mainWindowY);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP main window y-location: " + WindowLayout.mainWindowY + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP main window y-location: " + WindowLayout.mainWindowY + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("app.main.frame.width", WindowLayout.mainWindowWidth);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP main window width: " + WindowLayout.mainWindowWidth + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP main window width: " + WindowLayout.mainWindowWidth + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("app.main.frame.height", WindowLayout.mainWindowHeight);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP main window height: " + WindowLayout.mainWindowHeight + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP main window height: " + WindowLayout.mainWindowHeight + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Same five-key pattern as the main window, using the frame.list.frame keys that
     * loadPreferences reads.
     */
    public static void saveFrameListBounds() {
        WindowLayout.saveWindowLayout();
        try {
            prefs.putInt("frame.list.frame.screenID", WindowLayout.listPanelScreenIndex);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP frame list window screen ID: " + WindowLayout.listPanelScreenIndex + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP frame list window screen ID: " + WindowLayout.listPanelScreenIndex + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("frame.list.frame.location.x", WindowLayout.listPanelX);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP frame list window x-location: " + WindowLayout.listPanelX + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP frame list window x-location: " + WindowLayout.listPanelX + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("frame.list.frame.location.y", WindowLayout.listPanelY);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP frame list window y-location: " + WindowLayout.listPanelY + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP frame list window y-location: " + WindowLayout.listPanelY + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("frame.list.frame.width", WindowLayout.listPanelWidth);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP frame list window width: " + WindowLayout.listPanelWidth + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP frame list window width: " + WindowLayout.listPanelWidth + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("frame.list.frame.height", WindowLayout.listPanelHeight);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP frame list window height: " + WindowLayout.listPanelHeight + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP frame list window height: " + WindowLayout.listPanelHeight + " for a next Astro Pixel Processor session.");
        }
    }

    /**
     * Six keys, because the viewer mode is saved alongside the screen ID, position and size.
     */
    public static void saveImageViewerBounds() {
        WindowLayout.saveWindowLayout();
        String viewerModeName = "OpenGL";
        if (WindowLayout.viewerMode == 1)
            viewerModeName = "CPU";
        try {
            // Saving the viewer's bounds therefore also records its mode, so the mode is stored
            // whenever saveWindowLayouts runs.
            prefs.putInt("image.viewer.frame.mode", WindowLayout.viewerMode);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window mode: " + viewerModeName + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window mode: " + viewerModeName + " for a next Astro Pixel Processor session.");
        }
        // The stored screen ID is checked against the screen count only on the next load, not
        // here.
        try {
            prefs.putInt("image.viewer.frame.screenID", WindowLayout.viewerScreenIndex);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window screen ID: " + WindowLayout.viewerScreenIndex + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window screen ID: " + WindowLayout.viewerScreenIndex + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("image.viewer.frame.location.x", WindowLayout.viewerX);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window x-location: " + WindowLayout.viewerX + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window x-location: " + WindowLayout.viewerX + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("image.viewer.frame.location.y", WindowLayout.viewerY);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window y-location: " + WindowLayout.viewerY + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window y-location: " + WindowLayout.viewerY + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("image.viewer.frame.width", WindowLayout.viewerWidth);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window width: " + WindowLayout.viewerWidth + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window width: " + WindowLayout.viewerWidth + " for a next Astro Pixel Processor session.");
        }
        try {
            prefs.putInt("image.viewer.frame.height", WindowLayout.viewerHeight);
            prefs.flush();
            ConsolePanel.writeLine(logPrefix + " the current APP image viewer window height: " + WindowLayout.viewerHeight + " is saved for a next Astro Pixel Processor session.");
        } catch (IllegalStateException | IllegalArgumentException | BackingStoreException e) {
            ConsolePanel.writeLine(logPrefix + " we could NOT save the current APP image viewer window height: " + WindowLayout.viewerHeight + " for a next Astro Pixel Processor session.");
        }
    }
}
