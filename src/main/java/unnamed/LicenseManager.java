/*
 * Manages the per-user license file that gates the application: the constructor cleans up and
 * migrates older license files, then runs one of three modes. The modes are interactive activation
 * through a dialog and license-server requests, verification of the stored license online with an
 * offline fallback, and a server request to deactivate one machine. The license file holds one
 * encrypted line. Its plaintext is five fields (name, type, code, expiration date, email) plus a
 * fixed marker, joined by a fixed separator and keyed by a system fingerprint. Each reader first
 * decrypts with the memory fingerprint and, when reading or decryption throws, retries once with
 * the processor fingerprint. Results come back through the public fields, and verification also
 * sets the main application class's global license-valid flag. The static dialog helpers report
 * success or failure to the user.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * All work happens in the constructor, so a caller creates one instance per operation and then
 * reads whichever public result field belongs to the chosen run mode.
 */
public class LicenseManager
{

    /**
     * Shared UTC zone that isExpirationInFuture applies to dateFormat before every comparison, so
     * the day boundary used for offline expiry checks does not depend on the machine's local zone.
     */
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");
    /**
     * Day-precision pattern for expiration strings stored in the license file and returned by the
     * server; the instance is static and mutable, which is why isExpirationInFuture sets its zone
     * again on every call.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Home directory with the platform separator already appended, so the three paths below are
     * plain concatenations with no separator of their own.
     */
    private static final String userHomeDir = (System.getProperty("user.home") + System.getProperty("file.separator"));
    /**
     * Oldest license file name; the constructor deletes it unread, and the migration success
     * message lists it as removable.
     */
    private static final String legacyLicensePath = userHomeDir + ".APPLicense";
    /**
     * Previous license file name, whose record is encrypted with the processor fingerprint; the
     * constructor migrates a readable one into currentLicensePath and deletes it.
     */
    private static final String licensePath = userHomeDir + ".AstroPixelProcessorLicense";
    /**
     * Current license file that every run mode reads and that activateLicense and verifyLicense
     * write.
     */
    private static final String currentLicensePath = userHomeDir + "APP-License.lic";

    /**
     * Result of the activation run mode: true when a stored record decrypted with the expected
     * marker, or when activateLicense wrote a new record.
     */
    public boolean licenseActivated = false;
    /**
     * Result of the verification run mode; it always matches the global license-valid flag that
     * verifyLicense sets on the same call.
     */
    public boolean licenseVerified = false;
    /**
     * Set by verifyLicense on success as name, type, code, expiration date, email. Type and date
     * come from the server when it confirmed the license, and from the decrypted file on the
     * offline path; otherwise the field stays null.
     */
    public String[] licenseInfo = null;
    /**
     * Rows from the server's activated-machines request, filled only during an online verification
     * that the server confirmed; null in every other case.
     */
    public String[][] activatedMachines = null;
    /**
     * Result of the deactivation run mode; it stays false for the other modes because nothing else
     * assigns it.
     */
    public boolean machineDeactivated;

    /**
     * runMode must equal one of three fixed strings, compared with equals; any other value
     * performs only the legacy cleanup and migration. runAffiliateCheck forces the activation
     * dialog even when a file exists. machineId is the machine the server is asked to disable,
     * activatedMachineId decides whether the local file is removed afterwards, and
     * showErrorMessage is passed through to the verification dialogs.
     */
    public LicenseManager(String runMode,
                          boolean runAffiliateCheck,
                          int machineId,
                          int activatedMachineId,
                          boolean showErrorMessage)
    {

        // The oldest file name is removed without being read, so no license data is ever migrated
        // from it.
        File legacyLicenseFile = new File(legacyLicensePath);

        if (legacyLicenseFile.exists()) {
            legacyLicenseFile.delete();
        }

        //Load resources in path directly on jar path home
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        BufferedImage bufferedImg = null;

        // The logo comes from the classpath through the thread context class loader; an
        // IOException is swallowed and bufferedImg stays null.
        try {
            InputStream imgStream = classLoader.getResourceAsStream("AstroPixelProcessorLogo.png");
            bufferedImg = ImageIO.read(imgStream);
            imgStream.close();
        } catch (IOException ex) {
            // already set to null
        }

        // One icon instance is handed to every dialog that this constructor's chosen mode can
        // open.
        ImageIcon logo = new ImageIcon(bufferedImg);

        File oldLicenseFile = new File(licensePath);
        File currentLicenseFile = new File(currentLicensePath);

        // Migration runs only when the previous-name file exists and the current one does not.
        // When both exist, the previous one is just deleted; when neither exists, nothing happens
        // here.
        if (oldLicenseFile.exists() || currentLicenseFile.exists()) {

            if (oldLicenseFile.exists() && !currentLicenseFile.exists()) {

                BufferedReader input = null;

                // Any listed exception ends migration silently before the previous file is
                // deleted, so a file that cannot be read or decrypted is tried again on the next
                // start.
                try {
                    // The loop keeps only the last line read, which is the single encrypted record
                    // that writers emit with println; an empty file leaves key empty, and
                    // decryption then fails into the catch.
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(oldLicenseFile), AstroPixelProcessor.encoding));

                    String line = "";
                    String key = "";

                    try {
                        while ((line = input.readLine()) != null) {
                            key = line;
                        }

                        // Files under the previous name were encrypted with the processor
                        // fingerprint, not the memory fingerprint that the current file is tried
                        // with first.
                        String hash = SystemFingerprint.processorFingerprint();

                        StringCipher cipher = new StringCipher();
                        String s = cipher.decrypt(hash, key);

                        cipher = null;

                        String[] tokens = null;
                        // split treats the separator as a regular expression; it contains no
                        // metacharacters, so it matches literally. A well-formed record yields six
                        // tokens: name, type, code, expiration date, email and the marker.
                        tokens = s.split(" d abcdefgh g ");
                        s = null;

                        String licenseKey = null;
                        if (tokens != null) {
                            // A record with fewer than six fields leaves licenseKey null and is
                            // handled like a wrong marker.
                            if ((tokens.length > 5) && (tokens[5] != null)) {
                                licenseKey = tokens[5];
                            }
                        }

                        // Without a marker the previous file is simply discarded; nothing is
                        // written to the current path and no dialog appears during migration.
                        if (licenseKey == null) {
                            if (oldLicenseFile.exists()) {
                                oldLicenseFile.delete();
                            }
                        } else {
                            // On a marker match, the decrypted tokens go straight to
                            // activateLicense, which skips the dialog and both server requests and
                            // rewrites the same fields into the current file under the memory
                            // fingerprint.
                            if (licenseKey.equals(
                                                  "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                                )) {
                                activateLicense(logo,
                                                currentLicenseFile,
                                                tokens
                                );

                                // The previous file is removed after the rewrite, as in the
                                // mismatch branch, so a readable previous file is processed only
                                // once.
                                if (oldLicenseFile.exists()) {
                                    oldLicenseFile.delete();
                                }
                            } else {
                                if (oldLicenseFile.exists()) {
                                    oldLicenseFile.delete();
                                }
                            }
                        }

                        tokens = null;
                    } finally {
                        // Closed in finally so the reader is released even when decryption or
                        // splitting throws before the branches run.
                        input.close();
                        input = null;
                    }
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                        | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ex) {

                }
            } else if (oldLicenseFile.exists() && currentLicenseFile.exists()) {
                //Delete any artifacts of the old pathway that may still lurk around
                oldLicenseFile.delete();
            }
        }

        // Activation mode: a stored record that decrypts to the marker is accepted locally without
        // contacting the server, and the user is prompted in every other case.
        if (runMode.equals("justy13fghkgergh4930jkglsdkfjsdngt")) {

            // An affiliate check skips the stored file entirely and always opens the activation
            // dialog.
            if (currentLicenseFile.exists() && !runAffiliateCheck) {

                // Set only by the catch below, so the second pass with the processor fingerprint
                // runs only when this first pass threw.
                boolean licenseReadFailed = false;
                BufferedReader input = null;

                try {
                    // Same last-line read as the migration, but the current file is first
                    // decrypted with the memory fingerprint, the key used for the migration
                    // rewrite and the first verification pass.
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(currentLicenseFile), AstroPixelProcessor.encoding));

                    String line = "";
                    String key = "";

                    try {
                        while ((line = input.readLine()) != null) {
                            key = line;
                        }

                        String hash = SystemFingerprint.memoryFingerprint();

                        StringCipher cipher = new StringCipher();
                        String s = cipher.decrypt(hash, key);

                        cipher = null;
                        line = null;
                        key = null;

                        String[] tokens = null;
                        tokens = s.split(" d abcdefgh g ");
                        s = null;

                        String licenseKey = null;
                        if (tokens != null) {
                            if ((tokens.length > 5) && (tokens[5] != null)) {
                                licenseKey = tokens[5];
                            }
                        }

                        tokens = null;

                        // A record that decrypts but has fewer than six fields is deleted before
                        // the dialog; if the user then cancels, activateLicense returns false and
                        // no file remains.
                        if (licenseKey == null) {
                            if (currentLicenseFile.exists()) {
                                currentLicenseFile.delete();
                            }

                            licenseActivated = activateLicense(logo,
                                                               currentLicenseFile,
                                                               null
                            );
                        } else {

                            // Only the marker is checked in this mode; name, type, code and
                            // expiration date are not looked at, and the server is not contacted.
                            if (licenseKey.equals(
                                                  "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                            )) {
                                licenseActivated = true;
                            } else {
                                // A wrong marker also deletes the file before prompting, so a
                                // cancelled dialog leaves no license file behind.
                                if (currentLicenseFile.exists()) {
                                    currentLicenseFile.delete();
                                }

                                licenseActivated = activateLicense(logo,
                                                                   currentLicenseFile,
                                                                   null
                                );
                            }
                        }
                    } finally {
                        input.close();
                        input = null;
                    }
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                        | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ex) {
                    // Only the listed exceptions reach here, so the retry follows read or
                    // decryption failures and never follows the marker-mismatch branches above,
                    // which complete normally.
                    licenseReadFailed = true;
                }

                // retry with the older fingerprint when the file could not be decrypted
                if (licenseReadFailed) {
                    // Second pass: the same file is reopened and decrypted with the processor
                    // fingerprint, the key used by previous-name files and by the rewrite in
                    // verifyLicense's retry pass.
                    input = null;
                    try {
                        input = new BufferedReader(new InputStreamReader(new FileInputStream(currentLicenseFile), AstroPixelProcessor.encoding));

                        String line = "";
                        String key = "";

                        try {
                            while ((line = input.readLine()) != null) {
                                key = line;
                            }

                            // Apart from the key, this pass repeats the first one step for step:
                            // last line, decrypt, split, check the length and compare the marker
                            // at index 5.
                            String hash = SystemFingerprint.processorFingerprint();

                            StringCipher cipher = new StringCipher();
                            String s = cipher.decrypt(hash, key);

                            cipher = null;

                            String[] tokens = null;
                            tokens = s.split(" d abcdefgh g ");
                            s = null;

                            String licenseKey = null;
                            if (tokens != null) {
                                if ((tokens.length > 5) && (tokens[5] != null)) {
                                    licenseKey = tokens[5];
                                }
                            }

                            tokens = null;
                            line = null;
                            key = null;

                            // As in the first pass, a short record is deleted and replaced through
                            // the activation dialog.
                            if (licenseKey == null) {
                                if (currentLicenseFile.exists()) {
                                    currentLicenseFile.delete();
                                }

                                licenseActivated = activateLicense(logo,
                                                                   currentLicenseFile,
                                                                   null
                                );
                            } else {
                                if (licenseKey.equals(
                                                      "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                                )) {
                                    // A marker match with the processor fingerprint counts as
                                    // activated without rewriting the file, so later runs keep
                                    // needing this second pass.
                                    licenseActivated = true;
                                } else {
                                    if (currentLicenseFile.exists()) {
                                        currentLicenseFile.delete();
                                    }

                                    licenseActivated = activateLicense(logo,
                                                                       currentLicenseFile,
                                                                       null
                                    );
                                }
                            }
                        } finally {
                            input.close();
                            input = null;
                        }
                    } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                            | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ex) {

                        // When both fingerprints fail, the file is not deleted here;
                        // activateLicense removes it only after the server replies, so a cancelled
                        // or failed activation leaves the unreadable file in place.
                        licenseActivated = activateLicense(logo,
                                                           currentLicenseFile,
                                                           null
                        );
                    }
                }
            } else {
                // the license file does not exist or the affiliate check was requested

                if(!currentLicenseFile.exists()) {
                }

                // Reached when no current file exists or the affiliate check was requested; the
                // dialog and the server decide the outcome.
                licenseActivated = activateLicense(logo,
                                                   currentLicenseFile,
                                                   null
                );
            }
        } else if (runMode.equals("justy43sdhfsd829sdfhkjfslek7402jgr")) {
            // Verification mode; besides its return value it fills licenseInfo and
            // activatedMachines and sets the global license-valid flag.
            licenseVerified = verifyLicense(logo,
                                            currentLicenseFile,
                                            showErrorMessage
            );
        } else if (runMode.equals("justy81dfgsdfg049573ksjdh039dkjr04")) {
            // Deactivation mode: the server is asked to disable machineId, authenticated with the
            // fields from the local license file.
            machineDeactivated = deactivateMachine(logo,
                                                   currentLicenseFile,
                                                   machineId,
                                                   activatedMachineId
            );

            // The local file is deleted only when the server reported success and
            // activatedMachineId equals machineId; with different ids, for example 2 and 5, the
            // local license is kept.
            if (machineDeactivated && (activatedMachineId == machineId) && currentLicenseFile.exists()) {
                currentLicenseFile.delete();
            }
        }
    }

    /**
     * With tokens null, it asks the user for name, code and email, sends an activation request and
     * then a full-information request, and encrypts the record under the key the client returns.
     * With tokens from a migrated file, it skips the dialog and both requests and encrypts under
     * the memory fingerprint. Returns true only when the record was written. Each failure after OK
     * shows the activation-failed dialog, while a cancelled dialog returns false without any
     * message.
     */
    private static boolean activateLicense(ImageIcon logo,
                                           File licenseFile,
                                           String[] tokens)
    {

        boolean valid = false;
        // Starts at 2, the value of JOptionPane.CANCEL_OPTION, so only an explicit OK from the
        // dialog or the token path sets it to OK and proceeds.
        int response = 2;

        // The fields are created only on the dialog path; the token path reads its values from
        // tokens and never dereferences them.
        JTextField nameField = null;
        JTextField emailField = null;
        JTextField codeField = null;

        if (tokens == null) {

            JLabel activationLabel = new JLabel("Please provide valid license information to activate");
            JLabel activationLabel2 = new JLabel("your Astro Pixel Processor license:");
            JLabel emptyLabel1 = new JLabel("");

            JLabel nameLabel = new JLabel("name: ");
            // JTextField widths are column counts for layout only; they do not limit how many
            // characters the user can type.
            nameField = new JTextField(30);

            JLabel licenseCodeLabel = new JLabel("code: ");
            codeField = new JTextField(17);

            JLabel emailLabel = new JLabel("email: ");
            emailField = new JTextField(30);

            // showConfirmDialog lays these components out vertically in this order as the dialog's
            // message.
            JComponent[] activationQuestion = new JComponent[]{
                    activationLabel, activationLabel2, emptyLabel1, nameLabel, nameField, licenseCodeLabel, codeField, emailLabel, emailField
            };

            // Closing the window returns CLOSED_OPTION and Cancel returns CANCEL_OPTION; both fail
            // the OK check below, so the method returns false without a message.
            response = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,
                                                     activationQuestion,
                                                     "Astro Pixel Processor License activation",
                                                     JOptionPane.OK_CANCEL_OPTION,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     logo
            );
        } else {
            response = JOptionPane.OK_OPTION;
        }

        if (response == JOptionPane.OK_OPTION) {

            String name;
            String type = "TRIAL";
            String code;
            String date = "2100-01-01";
            String email;

            // The dialog path always sends the type TRIAL and a fixed default date; the actual
            // type and expiration are taken from the server's full-information reply before
            // anything is written.
            if (tokens == null) {
                // Input is trimmed, so spaces around pasted values are not sent to the server or
                // stored in the record.
                name = nameField.getText().trim();
                type = "TRIAL";
                code = codeField.getText().trim();
                date = "2100-01-01";
                email = emailField.getText().trim();
            } else {
                // Migrated tokens follow the record layout: 0 name, 1 type, 2 code, 3 expiration
                // date, 4 email.
                name = tokens[0];
                type = tokens[1];
                code = tokens[2];
                date = tokens[3];
                email = tokens[4];
            }

            // Request layout shared with verifyLicense and deactivateMachine: slot 0 holds the
            // mode string and slots 1 to 5 hold the license fields in record order.
            String[] parameters = new String[6];
            parameters[0] = "activateLicenseMode";
            parameters[1] = name;
            parameters[2] = type;
            parameters[3] = code;
            parameters[4] = date;
            parameters[5] = email;

            LicenseServerClient client = null;

            //If tokens==null this is a standard activateLicense call
            boolean socketConnected = false;
            boolean serverReplied = false;
            String hash = null;
            if (tokens == null) {
                // One client instance supplies the connection state, the activation result and the
                // encryption key, and the reference is dropped right after.
                client = new LicenseServerClient(parameters, true);

                socketConnected = client.isConnected();
                serverReplied = client.isLicenseActivated();
                // On the dialog path the encryption key comes from the client reply rather than
                // from a local fingerprint.
                hash = client.getLicenseKey();
                client = null;
            } else {
                // Migration path: both flags are forced true so the rewrite below always runs, and
                // the key is the memory fingerprint that the current-file readers try first.
                socketConnected = true;
                serverReplied = true;

                //This is the legacyActivatedState, there's no online check available
                hash = SystemFingerprint.memoryFingerprint();
            }

            if (socketConnected && serverReplied) {

                // The existing record is removed before the second request, so if that request
                // cannot connect, the user is left without any license file.
                if (licenseFile.exists()) {
                    licenseFile.delete();
                }

                // The second request reuses the same fields to obtain the license type and
                // expiration date that the server holds.
                parameters = new String[6];
                parameters[0] = "getFullLicenseInformationMode";
                parameters[1] = name;
                parameters[2] = type;
                parameters[3] = code;
                parameters[4] = date;
                parameters[5] = email;

                client = null;
                boolean socketConnected2 = false;

                if (tokens == null) {
                    client = new LicenseServerClient(parameters, true);
                    socketConnected2 = client.isConnected();
                } else {
                    socketConnected2 = true;
                }

                // If the second connection fails, the activation counts as failed even though the
                // first request succeeded.
                if (socketConnected2) {
                    String[] licenseInformation = null;
                    String type2 = null;
                    String expirationDate = null;

                    if (tokens == null) {
                        // Reply slot 0 is the license type and slot 1 the expiration date; they
                        // replace the defaults before the record is built.
                        licenseInformation = client.getLicenseInformation();
                        client = null;
                        type2 = licenseInformation[0];
                        expirationDate = licenseInformation[1];
                        licenseInformation = null;
                    } else {
                        type2 = type;
                        expirationDate = date;
                    }

                    //Encrypt the newly activated license off the hash of this computer
                    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(licenseFile), AstroPixelProcessor.encoding))) {

                        // Plaintext record: the five fields joined by the separator, then the
                        // marker as the sixth field, which is exactly what the readers split and
                        // compare at index 5. A field containing the separator text would shift
                        // every later index.
                        String s = name
                                + " d abcdefgh g "
                                + type2
                                + " d abcdefgh g "
                                + code
                                + " d abcdefgh g "
                                + expirationDate
                                + " d abcdefgh g "
                                + email
                                + " d abcdefgh g "
                                + "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q";

                        StringCipher cipher = new StringCipher();
                        // The encrypted text is written as one line, and the name inherited from
                        // the cipher call is only a local variable name.
                        String encryptedName = cipher.encrypt(hash, s);

                        name = null;
                        type = null;
                        code = null;
                        date = null;
                        email = null;

                        cipher = null;
                        s = null;

                        hash = null;
                        // A single println produces the one line that each reader takes as the
                        // last line of the file.
                        output.println(encryptedName);
                        // PrintWriter does not throw on write errors, so once encryption has
                        // succeeded the result stays true.
                        valid = true;

                        encryptedName = null;
                        // Closing before the modal dialog flushes the record to disk while the
                        // message is shown; the second close from try-with-resources does nothing.
                        output.close();

                        // The flag selects the file-location notice for migrations and the
                        // congratulation with the expiration date for fresh activations.
                        if (tokens == null) {
                            showActivationSuccess(logo,
                                                  expirationDate,
                                                  licenseFile,
                                                  false
                            );
                        } else {
                            showActivationSuccess(logo,
                                                  expirationDate,
                                                  licenseFile,
                                                  true
                            );
                        }

                        expirationDate = null;
                    } catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                            | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ex) {

                        // An encryption failure after the file was opened reports failure; the
                        // file may already have been created empty at that point.
                        valid = false;
                        showActivationFailed(logo);
                    }

                    licenseInformation = null;

                } else {
                    // Clearing these locals has no effect outside the method; the failure dialog
                    // and the false result are what the caller sees.
                    codeField = null;
                    emailField = null;
                    nameField = null;
                    type = null;
                    date = null;

                    client = null;
                    hash = null;

                    valid = false;
                    showActivationFailed(logo);
                }
            } else {
                // Reached when the first request could not connect or the server did not confirm
                // the activation; the previous license file, if any, is left as it was.
                codeField = null;
                emailField = null;
                nameField = null;
                type = null;
                date = null;

                client = null;
                hash = null;

                valid = false;
                showActivationFailed(logo);
            }

            email = null;
            name = null;
            code = null;
        }

        return valid;
    }

    /**
     * Verifies the current license file and reports the result both as the return value and in the
     * global license-valid flag. A server-confirmed license refreshes licenseInfo,
     * activatedMachines and, when type or date changed, the file itself, while a rejected one is
     * deleted. Offline, only a non-trial license whose stored expiration date is after today is
     * accepted. Read or decryption failures under the memory fingerprint lead to one retry with
     * the processor fingerprint.
     */
    private boolean verifyLicense(ImageIcon logo,
                                  File licenseFile,
                                  boolean showErrorMessage)
    {

        boolean softwareLicenseValid = false;
        // Set only when the first pass threw one of the caught exceptions; together with an
        // invalid result it starts the processor-fingerprint retry.
        boolean serverSeemsDown = false;
        // When true the license file is deleted at the end: server rejection, a wrong marker, or
        // an offline check that found the date expired.
        boolean modalWindowDeclined = false;

        if (licenseFile.exists()) {
            BufferedReader input = null;

            try {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile), AstroPixelProcessor.encoding));

                String line = "";
                String key = "";

                String name = null;
                String type = null;
                String code = null;
                String email = null;
                String date = null;
                String licenseKey = null;

                try {
                    while ((line = input.readLine()) != null) {
                        key = line;
                    }

                    // First pass uses the memory fingerprint, the key written by activateLicense
                    // on the migration path and by this pass's own rewrite.
                    String hash = SystemFingerprint.memoryFingerprint();

                    StringCipher cipher = new StringCipher();
                    String s = cipher.decrypt(hash, key);

                    cipher = null;
                    line = null;
                    key = null;
                    hash = null;

                    String[] tokens = null;
                    tokens = s.split(" d abcdefgh g ");

                    s = null;

                    // Unpacks the record in the layout activateLicense writes; no length check
                    // precedes these indices.
                    name = tokens[0];
                    type = tokens[1];
                    code = tokens[2];
                    date = tokens[3];
                    email = tokens[4];
                    licenseKey = tokens[5];

                    tokens = null;

                    // Trial status changes the wording of the failure dialog and keeps trials out
                    // of the offline acceptance below.
                    boolean trialMode = type.equals("TRIAL") ? true : false;

                    // The marker is compared before any request, so a record that does not end
                    // with it never reaches the server.
                    if (licenseKey.equals(
                                          "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                    )) {

                        String[] parameters = new String[6];
                        parameters[0] = "verifyLicenseMode";
                        parameters[1] = name;
                        parameters[2] = type;
                        parameters[3] = code;
                        parameters[4] = date;
                        parameters[5] = email;

                        LicenseServerClient client = null;
                        // The first pass passes true as the client's second argument and the retry
                        // passes false; that argument is the only difference between their
                        // requests.
                        client = new LicenseServerClient(parameters, true);

                        boolean socketConnected = client.isConnected();
                        boolean serverConfirmedLicense = client.isLicenseVerified();
                        parameters = null;
                        client = null;

                        // Three cases follow: connected and confirmed, connected but rejected, and
                        // not connected.
                        if (socketConnected && serverConfirmedLicense) {

                            parameters = new String[6];
                            parameters[0] = "getFullLicenseInformationMode";
                            parameters[1] = name;
                            parameters[2] = type;
                            parameters[3] = code;
                            parameters[4] = date;
                            parameters[5] = email;

                            // After confirmation two further requests fetch the server's type and
                            // expiration date, and the list of activated machines.
                            client = new LicenseServerClient(parameters, true);
                            String[] licenseInformation = client.getLicenseInformation();
                            parameters = null;
                            client = null;

                            parameters = new String[6];
                            parameters[0] = "getActivatedMachinesMode";
                            parameters[1] = name;
                            parameters[2] = type;
                            parameters[3] = code;
                            parameters[4] = date;
                            parameters[5] = email;

                            client = new LicenseServerClient(parameters, true);
                            activatedMachines = client.getMachineInformation();
                            parameters = null;
                            client = null;

                            String type2 = licenseInformation[0];
                            String date2 = licenseInformation[1];
                            licenseInformation = null;

                            // licenseInfo reports the server's type and date, not the values read
                            // from the file.
                            licenseInfo = new String[5];
                            licenseInfo[0] = name;
                            licenseInfo[1] = type2;
                            licenseInfo[2] = code;
                            licenseInfo[3] = date2;
                            licenseInfo[4] = email;

                            // The non-short-circuit | evaluates both equals calls; a difference in
                            // either rewrites the file. For example, a stored TRIAL record that
                            // the server now reports with another type is rewritten, so a later
                            // offline check no longer rejects it as a trial.
                            if (!type.equals(type2) | !date.equals(date2)) {
                                //Re-encrypt the license file with the server's license type and expiration date

                                if (licenseFile.exists()) {
                                    licenseFile.delete();
                                }

                                // The rewrite uses the memory fingerprint, the same key this pass
                                // decrypted with.
                                hash = SystemFingerprint.memoryFingerprint();

                                try (PrintWriter output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(licenseFile), AstroPixelProcessor.encoding))) {

                                    String licenseText = name
                                            + " d abcdefgh g "
                                            + type2
                                            + " d abcdefgh g "
                                            + code
                                            + " d abcdefgh g "
                                            + date2
                                            + " d abcdefgh g "
                                            + email
                                            + " d abcdefgh g "
                                            + "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q";

                                    StringCipher cipher2 = new StringCipher();
                                    String encryptedName = cipher2.encrypt(hash, licenseText);

                                    cipher2 = null;
                                    licenseText = null;

                                    hash = null;
                                    output.println(encryptedName);
                                    // Validity becomes true only once the new line is written; if
                                    // encryption throws, the license counts as invalid even though
                                    // the server confirmed it, and the already deleted file stays
                                    // gone.
                                    softwareLicenseValid = true;
                                    encryptedName = null;
                                    output.close();

                                } catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException
                                        | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException ex) {
                                    softwareLicenseValid = false;
                                    showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);
                                }
                                hash = null;
                            } else {
                                // Matching type and date leave the file untouched, and the
                                // confirmed license is valid as read.
                                softwareLicenseValid = true;
                            }

                            type2 = null;
                            date2 = null;
                        } else if (socketConnected && !serverConfirmedLicense) {
                            // Server reachable but rejecting the license: the flag makes the
                            // method delete the file at the end.
                            softwareLicenseValid = false;
                            modalWindowDeclined = true;
                            showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);

                        } else if (!socketConnected) {

                            // Offline fallback relies only on the expiration date stored in the
                            // file.
                            boolean licenseValid = isExpirationInFuture(date);

                            // Trial licenses are never accepted offline, even before their
                            // expiration date.
                            if (licenseValid && !type.equals("TRIAL")) {

                                softwareLicenseValid = true;

                                licenseInfo = new String[5];
                                licenseInfo[0] = name;
                                licenseInfo[1] = type;
                                licenseInfo[2] = code;
                                licenseInfo[3] = date;
                                licenseInfo[4] = email;

                            } else {

                                softwareLicenseValid = false;

                                // Only an expired date deletes the file; an offline trial with a
                                // future date keeps its file for the next online check.
                                if (!licenseValid) {
                                    modalWindowDeclined = true;
                                }

                                showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);

                            }

                        } else {
                            softwareLicenseValid = false;
                            showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);
                        }
                    } else {
                        // Decrypted without error but without the marker: the file is not a usable
                        // record and is deleted at the end.
                        modalWindowDeclined = true;
                        softwareLicenseValid = false;
                        showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);
                    }
                } finally {
                    input.close();
                    input = null;
                }
            } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                    | IllegalBlockSizeException | BadPaddingException ex) {

                // Reading or decryption threw, so the retry below runs with the processor
                // fingerprint.
                softwareLicenseValid = false;
                serverSeemsDown = true;
            }

            // retry with the older fingerprint when the file could not be decrypted
            if (!softwareLicenseValid && serverSeemsDown) {
                // Mirrors the first pass with the processor fingerprint and client argument false;
                // its rewrite also uses the processor fingerprint.
                input = null;
                try {
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile), AstroPixelProcessor.encoding));

                    String line = "";
                    String key = "";

                    String name = null;
                    String type = null;
                    String code = null;
                    String email = null;
                    String date = null;
                    String licenseKey = null;

                    try {
                        while ((line = input.readLine()) != null) {
                            key = line;
                        }

                        // Files read in this pass are those written under the processor
                        // fingerprint, for example by an earlier rewrite in this same retry pass.
                        String hash = SystemFingerprint.processorFingerprint();

                        StringCipher cipher = new StringCipher();
                        String s = cipher.decrypt(hash, key);

                        cipher = null;

                        String[] tokens = null;
                        tokens = s.split(" d abcdefgh g ");
                        s = null;

                        name = tokens[0];
                        type = tokens[1];
                        code = tokens[2];
                        date = tokens[3];
                        email = tokens[4];
                        licenseKey = tokens[5];

                        tokens = null;
                        line = null;
                        key = null;
                        hash = null;

                        boolean trialMode = type.equals("TRIAL") ? true : false;

                        if (licenseKey.equals(
                                              "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                        )) {
                            String[] parameters = new String[6];
                            parameters[0] = "verifyLicenseMode";
                            parameters[1] = name;
                            parameters[2] = type;
                            parameters[3] = code;
                            parameters[4] = date;
                            parameters[5] = email;

                            LicenseServerClient client = null;
                            // Same three-request sequence as the first pass, each request built
                            // with false as the second client argument.
                            client = new LicenseServerClient(parameters, false);

                            boolean socketConnected = client.isConnected();
                            boolean serverConfirmedLicense = client.isLicenseVerified();
                            parameters = null;
                            client = null;

                            if (socketConnected && serverConfirmedLicense) {

                                parameters = new String[6];
                                parameters[0] = "getFullLicenseInformationMode";
                                parameters[1] = name;
                                parameters[2] = type;
                                parameters[3] = code;
                                parameters[4] = date;
                                parameters[5] = email;

                                client = new LicenseServerClient(parameters, false);
                                String[] licenseInformation = client.getLicenseInformation();
                                parameters = null;
                                client = null;

                                parameters = new String[6];
                                parameters[0] = "getActivatedMachinesMode";
                                parameters[1] = name;
                                parameters[2] = type;
                                parameters[3] = code;
                                parameters[4] = date;
                                parameters[5] = email;

                                client = new LicenseServerClient(parameters, false);
                                activatedMachines = client.getMachineInformation();
                                parameters = null;
                                client = null;

                                String type2 = licenseInformation[0];
                                String date2 = licenseInformation[1];
                                licenseInformation = null;

                                licenseInfo = new String[5];
                                licenseInfo[0] = name;
                                licenseInfo[1] = type2;
                                licenseInfo[2] = code;
                                licenseInfo[3] = date2;
                                licenseInfo[4] = email;

                                if (!type.equals(type2) | !date.equals(date2)) {
                                    //Re-encrypt the license file with the server's license type and expiration date

                                    if (licenseFile.exists()) {
                                        licenseFile.delete();
                                    }

                                    // The record is re-encrypted with the processor fingerprint,
                                    // the key it was read with, rather than being moved to the
                                    // memory fingerprint.
                                    hash = SystemFingerprint.processorFingerprint();

                                    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(licenseFile), AstroPixelProcessor.encoding))) {

                                        String licenseText = name
                                                + " d abcdefgh g "
                                                + type2
                                                + " d abcdefgh g "
                                                + code
                                                + " d abcdefgh g "
                                                + date2
                                                + " d abcdefgh g "
                                                + email
                                                + " d abcdefgh g "
                                                + "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q";

                                        StringCipher cipher2 = new StringCipher();
                                        String encryptedName = cipher2.encrypt(hash, licenseText);

                                        cipher2 = null;
                                        licenseText = null;

                                        hash = null;
                                        output.println(encryptedName);
                                        softwareLicenseValid = true;
                                        encryptedName = null;
                                        output.close();

                                    } catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException
                                            | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException ex) {
                                        softwareLicenseValid = false;
                                        showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);
                                    }
                                    hash = null;
                                } else {
                                    softwareLicenseValid = true;
                                }

                                type2 = null;
                                date2 = null;
                            } else if (socketConnected && !serverConfirmedLicense) {
                                softwareLicenseValid = false;
                                modalWindowDeclined = true;
                                showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);

                            } else if (!socketConnected) {

                                // Same offline rule as the first pass: non-trial and expiring
                                // after today in UTC.
                                boolean licenseValid = isExpirationInFuture(date);

                                if (licenseValid && !type.equals("TRIAL")) {

                                    softwareLicenseValid = true;

                                    licenseInfo = new String[5];
                                    licenseInfo[0] = name;
                                    licenseInfo[1] = type;
                                    licenseInfo[2] = code;
                                    licenseInfo[3] = date;
                                    licenseInfo[4] = email;

                                } else {

                                    softwareLicenseValid = false;

                                    if (!licenseValid) {
                                        modalWindowDeclined = true;
                                    }

                                    showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);

                                }

                            } else {
                                softwareLicenseValid = false;
                                showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);
                            }
                        } else {
                            modalWindowDeclined = true;
                            softwareLicenseValid = false;
                            showVerificationFailed(logo, licenseFile, trialMode, showErrorMessage);
                        }
                    } finally {
                        input.close();
                        input = null;
                    }
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                        | IllegalBlockSizeException | BadPaddingException ex) {

                    // Both fingerprints failed: the dialog is worded as for a non-trial license
                    // because the type could not be read, and this path sets no deletion flag, so
                    // the file stays.
                    softwareLicenseValid = false;
                    showVerificationFailed(logo, licenseFile, false, showErrorMessage);
                }
            }

        } else {
            // the License file does not exist
            softwareLicenseValid = false;

            // Without a file the failure dialog still shows the expected path, so the user can see
            // where the license belongs.
            showVerificationFailed(logo, licenseFile, false, showErrorMessage);
        }

        // Deletion runs here, after both passes, when the readers opened above have already been
        // closed.
        if (modalWindowDeclined) {
            if (licenseFile.exists()) {
                licenseFile.delete();
            }
        }

        if (softwareLicenseValid) {
            // The global flag is overwritten on every verification, failures included.
            AstroPixelProcessor.licenseValid = true;
        } else {
            AstroPixelProcessor.licenseValid = false;
        }

        return softwareLicenseValid;
    }

    /**
     * Asks the server to disable machineId using the credentials stored in the local license file.
     * The stored license is first checked with a verify request, and only a confirmed license
     * leads to the disable request, whose reply becomes the return value. Every other outcome
     * shows a warning and returns false, and the file is never deleted here. activatedMachineId is
     * not read in this method; the constructor uses it afterwards.
     */
    private boolean deactivateMachine(ImageIcon logo,
                                      File licenseFile,
                                      int machineId,
                                      int activatedMachineId)
    {

        boolean isMachineDeactivated = false;

        if (licenseFile.exists()) {

            BufferedReader input = null;

            try {
                input = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile), AstroPixelProcessor.encoding));

                String line = "";
                String key = "";

                String name = null;
                String type = null;
                String code = null;
                String email = null;
                String date = null;
                String licenseKey = null;

                try {
                    while ((line = input.readLine()) != null) {
                        key = line;
                    }

                    // As in the other readers, the memory fingerprint is tried first and the catch
                    // below retries with the processor fingerprint.
                    String hash = SystemFingerprint.memoryFingerprint();

                    StringCipher cipher = new StringCipher();
                    String s = cipher.decrypt(hash, key);

                    cipher = null;
                    line = null;
                    key = null;
                    hash = null;

                    String[] tokens = null;
                    tokens = s.split(" d abcdefgh g ");

                    s = null;

                    name = tokens[0];
                    type = tokens[1];
                    code = tokens[2];
                    date = tokens[3];
                    email = tokens[4];
                    licenseKey = tokens[5];

                    tokens = null;

                    // A wrong marker skips the server and shows the generic warning; unlike
                    // verifyLicense, the file is kept.
                    if (licenseKey.equals(
                                          "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                    )) {

                        String[] parameters = new String[6];
                        parameters[0] = "verifyLicenseMode";
                        parameters[1] = name;
                        parameters[2] = type;
                        parameters[3] = code;
                        parameters[4] = date;
                        parameters[5] = email;

                        LicenseServerClient client = null;
                        // The verify request only gates the disable request; its results are not
                        // stored in licenseInfo or activatedMachines.
                        client = new LicenseServerClient(parameters, true);

                        boolean socketConnected = client.isConnected();
                        boolean serverConfirmedLicense = client.isLicenseVerified();
                        parameters = null;
                        client = null;

                        if (socketConnected && serverConfirmedLicense) {

                            // Seven slots: the mode, the five license fields, and the target
                            // machine id as a decimal string, so machine 3 is sent as "3".
                            parameters = new String[7];
                            parameters[0] = "disableActivatedMachineMode";
                            parameters[1] = name;
                            parameters[2] = type;
                            parameters[3] = code;
                            parameters[4] = date;
                            parameters[5] = email;
                            parameters[6] = Integer.toString(machineId);

                            client = new LicenseServerClient(parameters, true);
                            // The return value is the client's answer to the disable request, with
                            // no local check afterwards.
                            isMachineDeactivated = client.isMachineDeactivated();
                            parameters = null;
                            client = null;
                        } else if (!socketConnected) {
                            // Offline wording differs from the generic warning used for every
                            // other failure in this method.
                            JTextArea msgText = new JTextArea();
                            msgText.append(
                                           "This computer does not seem to have an "
                                                   + System.lineSeparator()
                                                   + "online connection to the internet at the moment..."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "Therefore, the computer de-activation is not possible at the moment."
                            );

                            new WarningDialog().showWarning(msgText);

                            msgText = null;
                            isMachineDeactivated = false;
                        } else {
                            // Reached when connected but the server did not confirm the stored
                            // license.
                            JTextArea msgText = new JTextArea();
                            msgText.append(
                                           "The computer de-activation is not possible at the moment."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "Please make sure that the computer has an online connection to the internet"
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "and try again."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "If the de-activation still does not work,"
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "please contact support at:"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "support@licensing.example"
                            );
                            msgText.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
                            );

                            new WarningDialog().showWarning(msgText);

                            msgText = null;
                            isMachineDeactivated = false;
                        }
                    } else {
                        // Wrong marker: the same generic warning as the rejected case, without any
                        // request.
                        JTextArea msgText = new JTextArea();
                        msgText.append(
                                       "The computer de-activation is not possible at the moment."
                                               + System.lineSeparator()
                                               + System.lineSeparator()
                        );
                        msgText.append(
                                       "Please make sure that the computer has an online connection to the internet"
                                               + System.lineSeparator()
                        );
                        msgText.append(
                                       "and try again."
                                               + System.lineSeparator()
                                               + System.lineSeparator()
                        );
                        msgText.append(
                                       "If the de-activation still does not work,"
                                               + System.lineSeparator()
                        );
                        msgText.append(
                                       "please contact support at:"
                                               + System.lineSeparator()
                                               + System.lineSeparator()
                        );
                        msgText.append(
                                       "support@licensing.example"
                        );
                        msgText.append(
                                       System.lineSeparator()
                                               + System.lineSeparator()
                        );

                        new WarningDialog().showWarning(msgText);

                        msgText = null;
                        isMachineDeactivated = false;
                    }
                } finally {
                    input.close();
                    input = null;
                }
            } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                    | IllegalBlockSizeException | BadPaddingException ex) {

                // retry with the older fingerprint when the file could not be decrypted
                input = null;

                // Retry inside the first pass's catch, using the processor fingerprint and false
                // as the client argument; it repeats the verify-then-disable sequence.
                try {
                    input = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile), AstroPixelProcessor.encoding));

                    String line = "";
                    String key = "";

                    String name = null;
                    String type = null;
                    String code = null;
                    String email = null;
                    String date = null;
                    String licenseKey = null;

                    try {
                        while ((line = input.readLine()) != null) {
                            key = line;
                        }

                        String hash = SystemFingerprint.processorFingerprint();

                        StringCipher cipher = new StringCipher();
                        String s = cipher.decrypt(hash, key);

                        cipher = null;

                        String[] tokens = null;
                        tokens = s.split(" d abcdefgh g ");
                        s = null;

                        name = tokens[0];
                        type = tokens[1];
                        code = tokens[2];
                        date = tokens[3];
                        email = tokens[4];
                        licenseKey = tokens[5];

                        tokens = null;

                        // The marker check and the three outcomes below match the first pass
                        // exactly.
                        if (licenseKey.equals(
                                              "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbdf45345FGAHYSD8ddusdfga7dfGSYGadfdsf372j3hd8fs832h342387dfhasldfha98f31j2341l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjfsdf823rhjadf8sd23jrhd8fasdkjh3r923sdfhasdf3rdfjasdfkadfdfasdfasd383h2jfiepw2hduw72uah2ye718q"
                        )) {

                            String[] parameters = new String[6];
                            parameters[0] = "verifyLicenseMode";
                            parameters[1] = name;
                            parameters[2] = type;
                            parameters[3] = code;
                            parameters[4] = date;
                            parameters[5] = email;

                            LicenseServerClient client = null;
                            client = new LicenseServerClient(parameters, false);

                            boolean socketConnected = client.isConnected();
                            boolean serverConfirmedLicense = client.isLicenseVerified();
                            parameters = null;
                            client = null;

                            if (socketConnected && serverConfirmedLicense) {

                                parameters = new String[7];
                                parameters[0] = "disableActivatedMachineMode";
                                parameters[1] = name;
                                parameters[2] = type;
                                parameters[3] = code;
                                parameters[4] = date;
                                parameters[5] = email;
                                parameters[6] = Integer.toString(machineId);

                                // On success here the constructor's deletion rule applies just as
                                // for the first pass.
                                client = new LicenseServerClient(parameters, false);
                                isMachineDeactivated = client.isMachineDeactivated();
                                parameters = null;
                                client = null;
                            } else if (!socketConnected) {
                                JTextArea msgText = new JTextArea();
                                msgText.append(
                                               "This computer does not seem to have an "
                                                       + System.lineSeparator()
                                                       + "online connection to the internet at the moment..."
                                                       + System.lineSeparator()
                                                       + System.lineSeparator()
                                );
                                msgText.append(
                                               "Therefore, the computer de-activation is not possible at the moment."
                                );

                                new WarningDialog().showWarning(msgText);

                                msgText = null;
                                isMachineDeactivated = false;
                            } else {
                                JTextArea msgText = new JTextArea();
                                msgText.append(
                                               "The computer de-activation is not possible at the moment."
                                                       + System.lineSeparator()
                                                       + System.lineSeparator()
                                );
                                msgText.append(
                                               "Please make sure that the computer has an online connection to the internet"
                                                       + System.lineSeparator()
                                );
                                msgText.append(
                                               "and try again."
                                                       + System.lineSeparator()
                                                       + System.lineSeparator()
                                );
                                msgText.append(
                                               "If the de-activation still does not work,"
                                                       + System.lineSeparator()
                                );
                                msgText.append(
                                               "please contact support at:"
                                                       + System.lineSeparator()
                                                       + System.lineSeparator()
                                );
                                msgText.append(
                                               "support@licensing.example"
                                );
                                msgText.append(
                                               System.lineSeparator()
                                                       + System.lineSeparator()
                                );

                                new WarningDialog().showWarning(msgText);

                                msgText = null;
                                isMachineDeactivated = false;
                            }
                        } else {
                            JTextArea msgText = new JTextArea();
                            msgText.append(
                                           "The computer de-activation is not possible at the moment."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "Please make sure that the computer has an online connection to the internet"
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "and try again."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "If the de-activation still does not work,"
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "please contact support at:"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
                            );
                            msgText.append(
                                           "support@licensing.example"
                            );
                            msgText.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
                            );

                            new WarningDialog().showWarning(msgText);

                            msgText = null;
                            isMachineDeactivated = false;
                        }
                    } finally {
                        input.close();
                        input = null;
                    }
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
                        | IllegalBlockSizeException | BadPaddingException ex2) {

                    // Both passes failed to read or decrypt the file, so the generic warning is
                    // shown and false returned.
                    JTextArea msgText = new JTextArea();
                    msgText.append(
                                   "The computer de-activation is not possible at the moment."
                                           + System.lineSeparator()
                                           + System.lineSeparator()
                    );
                    msgText.append(
                                   "Please make sure that the computer has an online connection to the internet"
                                           + System.lineSeparator()
                    );
                    msgText.append(
                                   "and try again."
                                           + System.lineSeparator()
                                           + System.lineSeparator()
                    );
                    msgText.append(
                                   "If the de-activation still does not work,"
                                           + System.lineSeparator()
                    );
                    msgText.append(
                                   "please contact support at:"
                                           + System.lineSeparator()
                                           + System.lineSeparator()
                    );
                    msgText.append(
                                   "support@licensing.example"
                    );
                    msgText.append(
                                   System.lineSeparator()
                                           + System.lineSeparator()
                    );

                    new WarningDialog().showWarning(msgText);

                    msgText = null;
                    isMachineDeactivated = false;
                }
            }
        } else {
            // Without a license file there are no credentials to send, so only the generic warning
            // is shown.
            JTextArea msgText = new JTextArea();
            msgText.append(
                           "The computer de-activation is not possible at the moment."
                                   + System.lineSeparator()
                                   + System.lineSeparator()
            );
            msgText.append(
                           "Please make sure that the computer has an online connection to the internet"
                                   + System.lineSeparator()
            );
            msgText.append(
                           "and try again."
                                   + System.lineSeparator()
                                   + System.lineSeparator()
            );
            msgText.append(
                           "If the de-activation still does not work,"
                                   + System.lineSeparator()
            );
            msgText.append(
                           "please contact support at:"
                                   + System.lineSeparator()
                                   + System.lineSeparator()
            );
            msgText.append(
                           "support@licensing.example"
            );
            msgText.append(
                           System.lineSeparator()
                                   + System.lineSeparator()
            );

            new WarningDialog().showWarning(msgText);

            msgText = null;
            isMachineDeactivated = false;
        }

        return isMachineDeactivated;
    }

    /**
     * Compares whole days in UTC: today's date is formatted and parsed back to midnight, and the
     * expiration string, parsed with the same pattern, must be strictly after it. An expiration
     * naming today gives false and one naming tomorrow gives true; a string that does not parse
     * gives false.
     */
    private static boolean isExpirationInFuture(String expirationDate)
    {

        // The zone is set on every call because dateFormat is a public, shared and mutable
        // instance.
        dateFormat.setTimeZone(utc);

        Date currentDate = new Date();
        // The round trip through the pattern drops the time of day, so both sides are compared at
        // midnight UTC.
        String today = dateFormat.format(currentDate);

        boolean validationPassed = false;

        try {

            Date expirationDateDate = dateFormat.parse(expirationDate);
            Date todayDate = dateFormat.parse(today);

            // Strictly after, so a license expiring today already fails the offline check.
            if (expirationDateDate.after(todayDate)) {
                validationPassed = true;
            } else {
                validationPassed = false;
            }
        } catch (ParseException ignored) {
            // An unparseable expiration string counts as expired, which also deletes the file on
            // the offline verification path.
            validationPassed = false;
        }

        return validationPassed;
    }

    /**
     * Shows a modal warning that lists common causes of a failed activation; it returns nothing
     * and does not touch the license file.
     */
    public static void showActivationFailed(ImageIcon logo)
    {

        JTextArea licenseLocationTextArea = new JTextArea();

        // Read-only text with light text on a dark background; the other two dialogs repeat the
        // same styling.
        licenseLocationTextArea.setEditable(false);
        licenseLocationTextArea.setFont(AstroPixelProcessor.textAreaFont);
        licenseLocationTextArea.setBackground(Color.DARK_GRAY);
        licenseLocationTextArea.setForeground(new Color(204, 255, 255));
        licenseLocationTextArea.append(System.lineSeparator());

        licenseLocationTextArea.append(
                                       "Your license could not be activated... "
        );
        licenseLocationTextArea.append(System.lineSeparator() + System.lineSeparator());
        licenseLocationTextArea.append(
                                       "Please try again and make sure that you"
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "- Enter the license information exactly like you have received it"
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "  - the license code is NOT your 6 digit email verification code"
                                               + System.lineSeparator()
                                               + "    which was used for email verification when ordering the license."
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        // The code format described here is not checked anywhere in this class; the code is sent
        // to the server as typed, apart from trimming.
        licenseLocationTextArea.append(
                                       "  - The license code starts with 2 letters followed by 4 sequences of 4 numbers:"
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "    license code example: Ow-2647-5928-3492-4196"
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        // Matches the request layout: name, code and email all come from the dialog and are sent
        // together in one request.
        licenseLocationTextArea.append(
                                       "  - all three fields, name, code and email need to be entered correctly."
                                               + System.lineSeparator()
                                               + "    Only entering the code correctly, is not enough for license activation."
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "    For instance, correct license details would look like this: "
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "    name  : Example Studio - Jane Doe"
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "    code  : Ow-2647-5928-3492-4196" + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "    email : support@licensing.example"
                                               + System.lineSeparator()
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "- Verify that you have an active connection to the internet."
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "- Verify that no firewall on your computer or network"
                                               + System.lineSeparator()
                                               + "  is blocking Astro Pixel Processor."
        );
        licenseLocationTextArea.append(System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "- Verify that no security software (like antivirus, anti-spyware etc)"
                                               + System.lineSeparator()
                                               + "  is blocking Astro Pixel Processor somehow."
        );
        licenseLocationTextArea.append(
                                       System.lineSeparator()
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "If you have entered your license information correctly"
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "and if you have an active connection to the internet and"
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "you still receive this warning, please contact support at:"
                                               + System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       System.lineSeparator()
        );
        licenseLocationTextArea.append(
                                       "support@licensing.example"
        );
        licenseLocationTextArea.append(
                                       System.lineSeparator()
        );
        // The dialog is modal, so the caller continues only after the user closes it.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                      licenseLocationTextArea,
                                      "Astro Pixel Processor License activation failed",
                                      JOptionPane.WARNING_MESSAGE,
                                      logo
        );

        licenseLocationTextArea = null;
        // Nulling the parameter clears only this method's copy of the reference; the caller's icon
        // stays usable.
        logo = null;
    }

    /**
     * Shows a modal message after a record has been written. licenseInLegacyPath selects a
     * migration notice, which names the new file and both older file names, or a first-activation
     * notice with the expiration date.
     */
    public static void showActivationSuccess(ImageIcon logo,
                                             String expirationDate,
                                             File licenseFile,
                                             boolean licenseInLegacyPath)
    {

        JTextArea licenseLocationTextArea = new JTextArea();

        licenseLocationTextArea.setEditable(false);
        licenseLocationTextArea.setFont(AstroPixelProcessor.textAreaFont);
        licenseLocationTextArea.setBackground(Color.DARK_GRAY);
        licenseLocationTextArea.setForeground(new Color(204, 255, 255));
        licenseLocationTextArea.append(System.lineSeparator());

        // True only on the migration path of activateLicense, where the record came from the
        // previous-name file.
        if (licenseInLegacyPath) {
            licenseLocationTextArea.append(
                                           "Astro Pixel Processor 1.057 uses a new name for the license file"
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "to make it better compatible with different Operating Systems."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "The new license file is located at:"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           licenseFile.toString()
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "Old license files can be removed safely, if still present:"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            // Both older names are listed even though the constructor has already deleted them or
            // is about to.
            licenseLocationTextArea.append(
                                           legacyLicensePath
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           licensePath
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "APP-client-log* files can be safely removed as well."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
        } else {
            // Fresh activation through the dialog and both server requests.
            licenseLocationTextArea.append(
                                           "Congratulations, your Astro Pixel Processor license is activated... "
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "You will be able to use this license on three computers."
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
            // On this path expirationDate is the date from the server's full-information reply.
            licenseLocationTextArea.append(
                                           "And it will expire on "
                                                   + expirationDate
                                                   + "."
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "If you experience problems with the activation of the license"
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "on other computers, please contact support at:"
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "support@licensing.example"
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
        }

        // PLAIN_MESSAGE suppresses the standard icon type, so the passed logo is the only image
        // shown.
        JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                      licenseLocationTextArea,
                                      "Astro Pixel Processor License activated",
                                      JOptionPane.PLAIN_MESSAGE,
                                      logo
        );

        licenseLocationTextArea = null;
        logo = null;
    }

    /**
     * Builds the verification-failure message and shows it only when showErrorMessage is false;
     * with true the method returns without showing anything. trialMode adds a section saying that
     * trial licenses need an online connection.
     */
    public static void showVerificationFailed(ImageIcon logo,
                                              File licenseFile,
                                              boolean trialMode,
                                              boolean showErrorMessage)
    {

        JTextArea licenseLocationTextArea = new JTextArea();

        licenseLocationTextArea.setEditable(false);
        licenseLocationTextArea.setFont(AstroPixelProcessor.textAreaFont);
        licenseLocationTextArea.setBackground(Color.DARK_GRAY);
        licenseLocationTextArea.setForeground(new Color(204, 255, 255));
        licenseLocationTextArea.append(System.lineSeparator());

        // Only false leads to a dialog; callers passing true get the failure result with no
        // message.
        if (!showErrorMessage) {
            licenseLocationTextArea.append(
                                           "Your license could not be verified... "
            );
            licenseLocationTextArea.append(
                                           System.lineSeparator()
                                                   + System.lineSeparator()
            );
            // Trial wording matches verifyLicense, which never accepts a trial offline.
            if (trialMode) {
                licenseLocationTextArea.append(
                                               "This is a TRIAL license and can only be verified with an active internet connection."
                                                       + System.lineSeparator()
                );
                licenseLocationTextArea.append(
                                               "Please verify that you have an active connection to the internet."
                                                       + System.lineSeparator()
                );
                licenseLocationTextArea.append(
                                               System.lineSeparator()
                );
                licenseLocationTextArea.append(
                                               "- Verify that no firewall on your computer or network"
                                                       + System.lineSeparator()
                                                       + "  is blocking Astro Pixel Processor."
                );
                licenseLocationTextArea.append(
                                               System.lineSeparator()
                );
                licenseLocationTextArea.append(
                                               "- Verify that no security software (like antivirus, anti-spyware etc)"
                                                       + System.lineSeparator()
                                                       + "  is blocking Astro Pixel Processor somehow."
                );
                licenseLocationTextArea.append(
                                               System.lineSeparator()
                );
                licenseLocationTextArea.append(
                                               System.lineSeparator()
                                                       + System.lineSeparator()
                );
            }
            // This text appears for every failure cause, whether expiry, rejection, an unreadable
            // file or a missing file.
            licenseLocationTextArea.append(
                                           "Maybe, your license has expired or perhaps your license file has been corrupted.."
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "In the last case, you can try to reactivate this license by"
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "removing the license file from your user directory at"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            // Shows the exact file path; removing the file makes the activation mode open the
            // dialog on the next run.
            licenseLocationTextArea.append(
                                           licenseFile.toString()
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "If this message keeps appearing and you think your license is valid, please contact support at:"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );
            licenseLocationTextArea.append(
                                           "support@licensing.example"
                                                   + System.lineSeparator()
                                                   + System.lineSeparator()
            );

            // Modal warning; verifyLicense waits here before deleting the file or setting the
            // global flag.
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                                          licenseLocationTextArea,
                                          "Astro Pixel Processor License verification failed",
                                          JOptionPane.WARNING_MESSAGE,
                                          logo
            );

            // Nulling these locals has no effect outside the method.
            licenseLocationTextArea = null;
            logo = null;
        }
    }
}
