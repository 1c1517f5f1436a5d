/*
 * Deactivates one activated computer from the About dialog, then redraws the dialog's license and
 * computer fields. The constructor fills the text areas with a wait message and placeholder
 * details for this machine. doInBackground calls deactivate off the event dispatch thread, and
 * deactivate publishes its result in the shared IntegrationController.channelNames and
 * sessionTable. done, which SwingWorker runs on the event dispatch thread, reads those two statics
 * back to rebuild the display, choosing an online or offline layout by whether sessionTable is
 * null.
 */
package unnamed;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

class DeactivationWorker extends SwingWorker
{

    /**
     * Computer number given by the caller; it is shown in the wait text and passed unchanged to
     * the first LicenseManager call.
     */
    private int computerNumber;

    /**
     * Dialog whose text areas, label, buttons and machine fields (cpuThreads, osName,
     * userDirectory, activeComputer) this worker reads and rewrites.
     */
    final AboutDialog panel;

    // constructor method
    DeactivationWorker(AboutDialog panel, int computerNumber)
    {
        this.panel = panel;

        this.computerNumber = computerNumber;

        // Replaces the license text with a progress message while the worker runs; for
        // computerNumber 2 the last line reads De-activating computer 2 followed by dots.
        panel.licenseArea.setText("Please wait.................... " +

                System.lineSeparator() + System.lineSeparator() +

                "Communicating with license server......... "
                + System.lineSeparator() + System.lineSeparator() +

                "De-activating computer " + this.computerNumber + " .........");

        // All three computer areas are cleared first, since the appends below add to whatever text
        // they already hold.
        panel.computer1Info.setText("");

        panel.computer2Info.setText("");

        panel.computer3Info.setText("");

        // Until done runs, the first area shows this machine's details from the dialog fields and
        // the other two show empty templates.
        panel.computer1Info.append("Computer 1 : this computer         "
                + System.lineSeparator());

        panel.computer1Info.append("RAM(GB) / CPU threads : " + panel.cpuThreads

        + System.lineSeparator());

        panel.computer1Info.append("Operating System      : " + panel.osName

        + System.lineSeparator());

        panel.computer1Info.append("User directory        : " + panel.userDirectory);

        panel.computer2Info.append("Computer 2 : unknown         "
                + System.lineSeparator());

        panel.computer2Info.append("RAM(GB) / CPU threads : "
                + System.lineSeparator());

        panel.computer2Info.append("Operating System      : "
                + System.lineSeparator());

        panel.computer2Info.append("User directory        : ");

        panel.computer3Info.append("Computer 3 : unknown         "
                + System.lineSeparator());

        panel.computer3Info.append("RAM(GB) / CPU threads : "
                + System.lineSeparator());

        panel.computer3Info.append("Operating System      : "
                + System.lineSeparator());

        panel.computer3Info.append("User directory        : ");

    }

    // deactivate the chosen computer and reload the license
    protected Void deactivate()
    {        

        // First LicenseManager call, the deactivation request. It passes computerNumber and this
        // machine's 1-based slot, activeComputer + 1. An activeComputer of 1 (the second table
        // row) becomes 2, and an unmatched -1 becomes 0.
        LicenseManager licenseManager = new LicenseManager(
                "justy81dfgsdfg049573ksjdh039dkjr04", false, computerNumber,
                    panel.activeComputer + 1, false);

        licenseManager = null;

        // Second call, with its last flag set, reloads the license so that the result can be
        // checked through licenseVerified.
        licenseManager = new LicenseManager(
                "justy43sdhfsd829sdfhkjfslek7402jgr", false, -1, -1, true);

        // If the reloaded license no longer verifies, the user is told this computer was
        // de-activated and the application exits with status 1. In that case done never redraws
        // the dialog.
        if (!licenseManager.licenseVerified)
        {

            licenseManager = null;

            JTextArea errorMessage = new JTextArea();

            errorMessage.append("Computer de-activation is successfull!..."
                    + System.lineSeparator() + System.lineSeparator());

            errorMessage.append("This computer is no longer activated..."
                    + System.lineSeparator() + System.lineSeparator());

            errorMessage.append("APP will be closed now...");

            new WarningDialog().showWarning(errorMessage);

            errorMessage = null;

            licenseManager = null;

            System.exit(1);

        }

        else
        {

            // On success, the reloaded license details and activated machine table replace the
            // shared statics that done reads back.
            IntegrationController.channelNames = licenseManager.licenseInfo;

            IntegrationController.sessionTable = licenseManager.activatedMachines;

            licenseManager = null;

        }

        // Returns null because the result travels through IntegrationController, not through
        // get().
        return null;

    }

    // method called when swing worker is finished
    @Override
    public void done()
    {

        // A NullPointerException anywhere in this block, such as a null channelNames, ends the
        // redraw quietly and leaves the fields as far as they were filled.
        try
        {

            // channelNames is read as five license fields by index 0 to 4: name, type, code,
            // expiration date and e-mail address.
            String[] tempLicenseInfo = IntegrationController.channelNames;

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

            panel.computer1Info.setText("");

            panel.computer2Info.setText("");

            panel.computer3Info.setText("");

            // A non-null sessionTable selects the layout that lists every activated computer; null
            // selects the offline layout, where only this machine is known.
            if (IntegrationController.sessionTable != null)
            {

                panel.offlineLabel
                        .setText("This computer is online, all activated computers are shown below...  ");

                // Reset before the search so that, when no row matches, activeComputer stays -1
                // and no slot is labelled as this computer.
                panel.activeComputer = -1;

                for (int i = 0; i < IntegrationController.sessionTable.length; i++)
                {

                    // A row matches only when its CPU threads, operating system and user directory
                    // all equal this machine's values from the dialog. The first match wins, so if
                    // rows 0 and 2 both match, activeComputer becomes 0.
                    if (IntegrationController.sessionTable[i][0].equals(panel.cpuThreads)
                            && IntegrationController.sessionTable[i][1].equals(panel.osName)
                            && IntegrationController.sessionTable[i][2]
                                .equals(panel.userDirectory))
                    {

                        panel.activeComputer = i;

                        break;
                    }

                }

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

                // Rows 0, 1 and 2 are read directly, so sessionTable must hold at least three rows
                // here; columns 0 to 2 fill the three detail lines.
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

                // All three deactivate buttons are enabled again once the areas are filled, in
                // this layout and in the offline one.
                panel.deactivate1Button.setEnabled(true);
                
                panel.deactivate2Button.setEnabled(true);

                panel.deactivate3Button.setEnabled(true);

            }

            else
            {

                panel.offlineLabel
                        .setText("This computer is offline, activated computers 2 & 3 are unknown...   ");

                // Offline, this machine's details are recomputed locally rather than taken from
                // the dialog fields. The processor count comes from the operating system MXBean
                // and the two strings come from system properties.
                int tempNumberWorkerThreads = ((OperatingSystemMXBean) ManagementFactory
                        .getOperatingSystemMXBean()).getAvailableProcessors();

                // Both strings are normalised below, so Mac OS X becomes macosx and /home/my user
                // becomes homemyuser. The results are only displayed and are not stored back in
                // the dialog.
                String tempOperatingSystemValue = System.getProperty("os.name");

                String tempUserHomeValue = System.getProperty("user.home");

                // lower case, trimmed, without spaces and slashes
                tempOperatingSystemValue = tempOperatingSystemValue.toLowerCase()
                        .trim().replace(" ", "").replace("\\", "")
                            .replace("/", "");

                // lower case, trimmed, without spaces and slashes
                tempUserHomeValue = tempUserHomeValue.toLowerCase().trim()
                        .replace(" ", "").replace("\\", "").replace("/", "");

                // The processor count appears on the RAM(GB) / CPU threads line as a plain number.
                String personalComputer1ProcThreads = Integer
                        .toString(tempNumberWorkerThreads);

                panel.computer1Info.append("Computer 1 : this computer         "
                        + System.lineSeparator());

                panel.computer1Info.append("RAM(GB) / CPU threads : "
                        + personalComputer1ProcThreads + System.lineSeparator());

                panel.computer1Info.append("Operating System      : "
                        + tempOperatingSystemValue + System.lineSeparator());

                panel.computer1Info.append("User directory        : "
                        + tempUserHomeValue);

                // Without a machine table, computers 2 and 3 can only be shown as unknown, empty
                // templates.
                panel.computer2Info.append("Computer 2 : unknown         "
                        + System.lineSeparator());

                panel.computer2Info.append("RAM(GB) / CPU threads : "
                        + System.lineSeparator());

                panel.computer2Info.append("Operating System      : "
                        + System.lineSeparator());

                panel.computer2Info.append("User directory        : ");

                panel.computer3Info.append("Computer 3 : unknown         "
                        + System.lineSeparator());

                panel.computer3Info.append("RAM(GB) / CPU threads : "
                        + System.lineSeparator());

                panel.computer3Info.append("Operating System      : "
                        + System.lineSeparator());

                panel.computer3Info.append("User directory        : ");

                panel.deactivate1Button.setEnabled(true);

                panel.deactivate2Button.setEnabled(true);

                panel.deactivate3Button.setEnabled(true);

            }

            // Repaints every component whose text changed so that the new content is drawn.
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

        // Runs on the SwingWorker background thread; done follows on the event dispatch thread
        // once deactivate returns, unless the application has exited.
        return deactivate();
    }

}
