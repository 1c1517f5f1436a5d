/*
 * Enters new license details from the About dialog, then redraws the dialog from the result. The
 * constructor shows a wait message and keeps copies of the shared
 * IntegrationController.channelNames and sessionTable. loadLicense, run in the background, asks
 * LicenseManager to activate and then verify the license, and either publishes new details in
 * those statics or restores the saved copies. done reads the statics back on the event dispatch
 * thread and shows either every activated computer or only this machine, whose details it then
 * recomputes and stores in the dialog.
 */
package unnamed;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import javax.swing.SwingWorker;

class LicenseLoadWorker extends SwingWorker
{

     /**
      * Copy of channelNames taken at construction and put back if activation does not succeed.
      */
     String[] licenseDetails;

    /**
     * Copy of sessionTable taken at construction and restored together with licenseDetails.
     */
    String[][] computers;

    /**
     * Dialog whose text areas, label, buttons and machine fields this worker rewrites.
     */
    final AboutDialog panel;

    // constructor method
    LicenseLoadWorker(AboutDialog panel)
    {
        this.panel = panel;

        // Progress text shown in the license area until done replaces it.
        panel.licenseArea.setText("Please wait.................... "

            + System.lineSeparator() + System.lineSeparator() +

            "Communicating with license server......... " + System.lineSeparator()

            + System.lineSeparator() + "Entering new license details.........");

        panel.computer1Info.setText("");

        panel.computer2Info.setText("");

        panel.computer3Info.setText("");

        // The snapshots are taken here, before loadLicense can overwrite the statics, so that the
        // earlier license view can be restored.
        licenseDetails = MatrixOperations.copy(IntegrationController.channelNames);

        computers = MatrixOperations.copy(IntegrationController.sessionTable);

    }

    // load the license
    protected Void loadLicense()
    {

        // First call, with its second argument true; its licenseActivated flag decides whether the
        // new details are checked further or discarded.
        LicenseManager licenseManager = new LicenseManager(
                "justy13fghkgergh4930jkglsdkfjsdngt", true, -1, -1, false);

        if (licenseManager.licenseActivated)
        {

            licenseManager = null;

            // Second call checks the activated license; its licenseVerified flag decides between
            // exiting and publishing the details.
            licenseManager = new LicenseManager(
                    "justy43sdhfsd829sdfhkjfslek7402jgr", true, -1, -1, false);

            // If verification fails, the application exits at once with status 1 and no message,
            // so done does not run.
            if (!licenseManager.licenseVerified)
            {

                licenseManager = null;

                System.exit(1);

            }

            else
            {

                // The verified details and the activated machine table become the shared state
                // that done displays.
                IntegrationController.channelNames = licenseManager.licenseInfo;

                IntegrationController.sessionTable = licenseManager.activatedMachines;

                licenseManager = null;

            }

        }

        else
        {

            // When activation fails, the statics get back the values saved in the constructor, so
            // done redraws the license that was shown before.
            licenseManager = null;

            IntegrationController.channelNames = licenseDetails;

            IntegrationController.sessionTable = computers;

        }

        // Returns null; the results travel through IntegrationController.
        return null;

    }

    // method called when swing worker is finished
    @Override
    public void done()
    {

        // A NullPointerException anywhere below stops the redraw quietly and leaves the fields as
        // far as they were filled.
        try
        {

            // The five license fields are read by index 0 to 4: name, type, code, expiration date
            // and e-mail address.
            String[] tempLicenseInfo = IntegrationController.channelNames;

            if (IntegrationController.sessionTable != null)
            {

                // Reset so that, if no row matches this machine, activeComputer stays -1 and no
                // slot is labelled this computer. DeactivationWorker later sends this value as
                // activeComputer + 1.
                panel.activeComputer = -1;

                for (int i = 0; i < IntegrationController.sessionTable.length; i++)
                {

                    // A row matches only when its CPU threads, operating system and user directory
                    // all equal the dialog's stored values; the loop stops at the first match.
                    if (IntegrationController.sessionTable[i][0]
                            .equals(panel.cpuThreads)
                            && IntegrationController.sessionTable[i][1]
                                .equals(panel.osName)
                                    && IntegrationController.sessionTable[i][2]
                                        .equals(panel.userDirectory))
                    {

                        panel.activeComputer = i;

                        break;
                    }

                }

                panel.licenseArea.setText("");

                panel.computer1Info.setText("");

                panel.computer2Info.setText("");

                panel.computer3Info.setText("");

                panel.offlineLabel
                        .setText("This computer is online, all activated computers are shown below...  ");

                panel.licenseArea.append("Name            : " + tempLicenseInfo[0]
                        + System.lineSeparator());

                panel.licenseArea.append("License type    : " + tempLicenseInfo[1]
                        + System.lineSeparator());

                panel.licenseArea.append("License code    : " + tempLicenseInfo[2]
                        + System.lineSeparator());

                panel.licenseArea.append("Expiration date : " + tempLicenseInfo[3]
                        + System.lineSeparator());

                panel.licenseArea.append("E-mail address  : " + tempLicenseInfo[4]);

                if (panel.activeComputer == 0)
                {

                    panel.computer1Info.append("Computer 1 : this computer       "
                            + System.lineSeparator());

                }

                else
                {

                    panel.computer1Info.append("Computer 1         "
                            + System.lineSeparator());

                }

                // Rows 0 to 2 are indexed directly, so the table must hold at least three rows for
                // this layout.
                panel.computer1Info.append("RAM(GB) / CPU threads : "
                        + IntegrationController.sessionTable[0][0]
                        + System.lineSeparator());

                panel.computer1Info.append("Operating System      : "
                        + IntegrationController.sessionTable[0][1]
                        + System.lineSeparator());

                panel.computer1Info.append("User directory        : "
                        + IntegrationController.sessionTable[0][2]);

                if (panel.activeComputer == 1)
                {

                    panel.computer2Info.append("Computer 2 : this computer       "
                            + System.lineSeparator());

                }

                else
                {

                    panel.computer2Info.append("Computer 2         "
                            + System.lineSeparator());

                }

                panel.computer2Info.append("RAM(GB) / CPU threads : "
                        + IntegrationController.sessionTable[1][0]
                        + System.lineSeparator());

                panel.computer2Info.append("Operating System      : "
                        + IntegrationController.sessionTable[1][1]
                        + System.lineSeparator());

                panel.computer2Info.append("User directory        : "
                        + IntegrationController.sessionTable[1][2]);

                if (panel.activeComputer == 2)
                {

                    panel.computer3Info.append("Computer 3 : this computer       "
                            + System.lineSeparator());

                }

                else
                {

                    panel.computer3Info
                            .append("Computer 3         " + System.lineSeparator());

                }

                panel.computer3Info.append("RAM(GB) / CPU threads : "
                        + IntegrationController.sessionTable[2][0]
                        + System.lineSeparator());

                panel.computer3Info.append("Operating System      : "
                        + IntegrationController.sessionTable[2][1]
                        + System.lineSeparator());

                panel.computer3Info.append("User directory        : "
                        + IntegrationController.sessionTable[2][2]);

                // The deactivate buttons are enabled in both layouts after the areas are filled.
                panel.deactivate1Button.setEnabled(true);

                panel.deactivate2Button.setEnabled(true);

                panel.deactivate3Button.setEnabled(true);

                tempLicenseInfo = null;

            }

            else
            {

                panel.licenseArea.setText("");

                panel.licenseArea.append("Name            : " + tempLicenseInfo[0]
                        + System.lineSeparator());

                panel.licenseArea.append("License type    : " + tempLicenseInfo[1]
                        + System.lineSeparator());

                panel.licenseArea.append("License code    : " + tempLicenseInfo[2]
                        + System.lineSeparator());

                panel.licenseArea.append("Expiration date : " + tempLicenseInfo[3]
                        + System.lineSeparator());

                panel.licenseArea.append("E-mail address  : " + tempLicenseInfo[4]);

                tempLicenseInfo = null;

                // Offline, this machine's details are recomputed and stored in the dialog fields,
                // which the online branch of a later load compares against table rows.
                // activeComputer is left unchanged here.
                int tempNumberWorkerThreads = ((OperatingSystemMXBean) ManagementFactory
                        .getOperatingSystemMXBean()).getAvailableProcessors();

                panel.osName = System.getProperty("os.name");

                panel.userDirectory = System.getProperty("user.home");

                // Normalisation lowers the case and trims, then strips spaces, backslashes and
                // slashes, so Windows 10 becomes windows10 and C:\Users\My User becomes
                // c:usersmyuser.
                panel.osName = panel.osName.toLowerCase().trim();

                panel.osName = panel.osName.replace(" ", ""); // removes all spaces

                panel.osName = panel.osName.replace("\\", ""); // removes all backslashes

                panel.osName = panel.osName.replace("/", ""); // removes all slashes

                panel.userDirectory = panel.userDirectory.toLowerCase().trim();

                panel.userDirectory = panel.userDirectory.replace(" ", ""); // removes all
                                                                 // spaces

                panel.userDirectory = panel.userDirectory.replace("\\", ""); // removes all
                                                                  // backslashes

                panel.userDirectory = panel.userDirectory.replace("/", ""); // removes all
                                                                 // slashes

                panel.cpuThreads = Integer.toString(tempNumberWorkerThreads);

                // Each area is cleared again before the appends, since append adds to whatever
                // text the area holds.
                panel.computer1Info.setText("");

                panel.computer1Info.append("Computer 1 : this computer         "
                        + System.lineSeparator());

                panel.computer1Info.append("RAM(GB) / CPU threads : "
                        + panel.cpuThreads + System.lineSeparator());

                panel.computer1Info.append("Operating System      : " + panel.osName
                        + System.lineSeparator());

                panel.computer1Info.append("User directory        : "
                        + panel.userDirectory);

                panel.computer2Info.setText("");

                // Without a machine table only this machine is known, so computers 2 and 3 are
                // shown as empty templates.
                panel.computer2Info.append("Computer 2 : unknown         "
                        + System.lineSeparator());

                panel.computer2Info.append("RAM(GB) / CPU threads : "
                        + System.lineSeparator());

                panel.computer2Info.append("Operating System      : "
                        + System.lineSeparator());

                panel.computer2Info.append("User directory        : ");

                panel.computer3Info.setText("");

                panel.computer3Info.append("Computer 3 : unknown         "
                        + System.lineSeparator());

                panel.computer3Info.append("RAM(GB) / CPU threads : "
                        + System.lineSeparator());

                panel.computer3Info.append("Operating System      : "
                        + System.lineSeparator());

                panel.computer3Info.append("User directory        : ");

                panel.offlineLabel
                        .setText("This computer is offline, activated computers 2 & 3 are unknown...   ");

                panel.deactivate1Button.setEnabled(true);

                panel.deactivate2Button.setEnabled(true);

                panel.deactivate3Button.setEnabled(true);

            }

            // Repaints the updated components so that the new text is drawn.
            panel.licenseArea.repaint();

            panel.computer1Info.repaint();

            panel.computer2Info.repaint();

            panel.computer3Info.repaint();

            panel.offlineLabel.repaint();

        }

        catch (NullPointerException aE)
        {
        }

    }

    // activities that are performed as soon as Swing Worker.execute() is called
    @Override
    protected Object doInBackground()
    {

        // Runs on the background thread; done follows on the event dispatch thread after
        // loadLicense returns, unless System.exit was called.
        return loadLicense();

    }

}
