/*
 * Builds the application at startup. It creates the console first when console mode is on, then
 * the main window with its close handler, then shows a warning dialog if the raw-image library
 * failed to load. After that it shows the main frames and starts the license startup worker in the
 * background. Any exception during these steps is printed and the remaining steps are skipped.
 */
package com.dalrivio.astropixelprocessor;

import javax.swing.JTextArea;

import unnamed.LicenseStartupWorker;
import unnamed.WarningDialog;

class StartupRunnable implements Runnable {

    @Override
    public void run() {
        try {
            if (AstroPixelProcessor.consoleMode) {
                // The console must exist before any code appends to
                // AstroPixelProcessor.consolePanel.textArea, so it is made before the window,
                // whose controller already writes to it; its tab is added on the event thread
                // after the window is built.
                AstroPixelProcessor.consolePanel = new ConsolePanel(AstroPixelProcessor.consoleMaxLines);
                AstroPixelProcessor.consolePanel.showConsole();
            }
            new AstroPixelProcessor();
            // mainFrame is read right after construction, so it must be set by the time the
            // constructor returns; the handler receives this runnable.
            AstroPixelProcessor.mainFrame.addWindowListener(new WindowCloseHandler(this));
            WarningDialog warningDlg;

            // The dialog opens before showMainFrames, so the main windows appear only after
            // showWarning returns control.
            if (!AstroPixelProcessor.libLoaded) {
                JTextArea textArea = new JTextArea();
                textArea.append(("Initializing Astro Pixel Processor 2.0.0-beta1 ..."
                        + System.lineSeparator()) + System.lineSeparator()
                        + "We are unable to load the LibRaw library for raw support for "
                        + System.lineSeparator() + "camera RAW (Canon, Nikon, Sony, etc) files... "
                        + System.lineSeparator() + System.lineSeparator()
                        + "Please contact support at: "
                        + System.lineSeparator() + System.lineSeparator()
                        + "support@northwind.example"
                        + System.lineSeparator() + System.lineSeparator()
                        + "to report this issue."
                        + System.lineSeparator() + System.lineSeparator()
                        + "Thank you very much,"
                        + System.lineSeparator()
                        + "Northwind Labs");
                warningDlg = new WarningDialog();
                warningDlg.showWarning(textArea);
                textArea = null;
                warningDlg = null;
            }
            WindowLayout.showMainFrames();
            LicenseStartupWorker lcnsStart = new LicenseStartupWorker();
            // Started last, after the main frames are shown, and it runs on its own worker thread.
            lcnsStart.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
