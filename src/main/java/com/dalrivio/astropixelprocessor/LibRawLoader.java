/*
 * Copies native libraries packed as classpath resources into a temporary directory and loads them
 * into the JVM with System.load, picking the file set by operating system and, on macOS, by CPU
 * architecture. loadLibraries is the entry point; it resets AstroPixelProcessor.log, then hands
 * off to loadWindowsLibrary for a single DLL or to extractAndLoad for three files. Every step
 * reports through static fields of AstroPixelProcessor: the File objects, their absolute paths,
 * the libLoaded flag and appended log lines. Caught I/O and link failures are not rethrown, so
 * callers must read libLoaded and the log afterwards.
 */
package com.dalrivio.astropixelprocessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LibRawLoader {

    /**
     * One copy buffer reused by every extraction in this class; being static and unsynchronized,
     * extractions must run one at a time or their chunks would interleave.
     */
    private static final byte[] buffer = new byte[1024];
    /**
     * Taken once at class initialization from whichever thread triggers it; every resource lookup
     * below goes through this loader, so resource names are resolved from the classpath root
     * without a leading slash.
     */
    private static final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    /**
     * The first assignment replaces rather than appends to the log, so a second call discards the
     * first run's messages. Branches are tested in order and only the first match runs; if osName
     * matches none, nothing is extracted and libLoaded keeps whatever value it already had.
     */
    protected static void loadLibraries() {

        AstroPixelProcessor.log = "LibRaw 2021-10 snapshot : trying to load library LibRaw 2021-10 snapshot"
                + System.lineSeparator();
        AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : for raw conversion of camera RAW files (Canon, Nikon, Sony, etc...)"
                + System.lineSeparator();
        if (AstroPixelProcessor.osName.contains("win")) {
            AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : Windows OS detected" + System.lineSeparator(); //$NON-NLS-1$
            // extract and load the converter library from resources in temp directory on Windows
            loadWindowsLibrary();
        } else if (AstroPixelProcessor.osName.contains("lin")) {
            AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : Linux OS detected" + System.lineSeparator(); //$NON-NLS-1$
            // extract and load libraries from resources in temp directory on Linux
            extractAndLoad("libiconv.so", "libiconv.so", "libRawConverter.so", //$NON-NLS-1$ //$NON-NLS-2$
                    "libRawConverter.so", //$NON-NLS-1$
                    "libraw.so", "libraw.so"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (AstroPixelProcessor.osName.contains("mac") || AstroPixelProcessor.osName.contains("osx")) {
            AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : MacOS detected" + System.lineSeparator(); //$NON-NLS-1$
            AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : hardware architecture " + AstroPixelProcessor.arch
                    + System.lineSeparator();
            // Only an architecture string equal to aarch64 ignoring case selects the arm_ files;
            // any other value falls back to the x86_ set.
            if (AstroPixelProcessor.arch.toLowerCase().equals("aarch64")) {

                // extract and load libraries from resources in temp directory on MacOS
                extractAndLoad("arm_libiconv.dylib", "arm_libiconv.dylib", //$NON-NLS-1$ //$NON-NLS-2$
                        "arm_libRawConverter.jnilib", //$NON-NLS-1$
                        "arm_libRawConverter.jnilib", "arm_libraw.dylib", "arm_libraw.dylib"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {

                // extract and load libraries from resources in temp directory on MacOS
                extractAndLoad("x86_libiconv.dylib", "x86_libiconv.dylib", //$NON-NLS-1$ //$NON-NLS-2$
                        "x86_libRawConverter.jnilib", //$NON-NLS-1$
                        "x86_libRawConverter.jnilib", "x86_libraw.dylib", "x86_libraw.dylib"); //$NON-NLS-1$ //$NON-NLS-2$
            }

        }

        // Read only after the platform helper has returned; a false value adds one summary line
        // after any specific error the helper already logged.
        if (!AstroPixelProcessor.libLoaded) {

            AstroPixelProcessor.log += "LibRaw 2021-10 snapshot loading failed... " + System.lineSeparator(); //$NON-NLS-1$
        }

    }

    /**
     * Builds a six-character suffix by drawing each character from the literal alphabet string.
     * Math.random() lies in [0, 1), so the scaled index runs from 0 to length minus 1 and charAt
     * cannot go out of range; for example 0.5 times 52 gives index 26, the first lowercase letter.
     * Two runs can draw the same suffix, a case both callers handle in their exists branch.
     */
    private static String randomSuffix() {

        StringBuilder tmpFilesSuffix = new StringBuilder();
        int nbChars = 6;
        for (int i = 0; i < nbChars; i++) {
            tmpFilesSuffix
                    .append("ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz"
                            .charAt((int) (Math.random() * "ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz".length())));
        }
        return tmpFilesSuffix.toString();
    }

    /**
     * Writes and loads three libraries in tmpdir/AstroPPLib plus a random suffix. mkdir has three
     * outcomes: a new directory gets the files written directly; an existing one has any
     * same-named stale file deleted first; if the directory could neither be made nor exists, the
     * method returns without touching any field or the flag. Each library has its own try block,
     * so a caught failure in one is logged and the next is still attempted.
     */
    private static void extractAndLoad(String iconvLibInResource, String iconvLibTmpName, String converterLibInResource,
                                       String converterLibTmpName, String libRawInResource, String libRawTmpName) {

        String tmpDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$

        String libDir = "AstroPPLib" + randomSuffix(); //$NON-NLS-1$
        File libraryDirectory = new File(tmpDir, libDir);
        // mkdir returns false both when the directory already exists and when creation fails,
        // which is why the else branch checks exists.
        if (libraryDirectory.mkdir()) {

            // creating libraw.so/libraw.dylib in temp folder
            AstroPixelProcessor.libFile = new File(libraryDirectory, libRawTmpName);
            // libFile is assigned before the try, so it names the target file even when the copy
            // or load fails.
            try {
                InputStream inStream = classLoader.getResourceAsStream(libRawInResource);
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.libFile);

                int len;
                // getResourceAsStream returns null for a missing resource. The assert only fires
                // when assertions are enabled; otherwise read on null throws NullPointerException,
                // which none of the catch clauses handle, so it propagates out of this method and
                // loadLibraries.
                assert inStream != null;
                // Copies in chunks of up to 1024 bytes; read returns -1 only at end of stream, and
                // only the len bytes actually read are written.
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.libRawPath = AstroPixelProcessor.libFile.getAbsolutePath();
                // System.load requires an absolute path name, hence getAbsolutePath; the same path
                // is also kept in libRawPath.
                System.load(AstroPixelProcessor.libRawPath);
                // In this branch only the libraw step sets libLoaded to true; the iconv and
                // converter steps can only clear it, so the flag ends true only when all three
                // loads succeed without a caught error.
                AstroPixelProcessor.libLoaded = true;
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " + AstroPixelProcessor.libFile //$NON-NLS-1$
                        + System.lineSeparator();

            } catch (FileNotFoundException e) {

                // Thrown by the FileOutputStream constructor when the target cannot be created or
                // opened; as a subclass of IOException it has to be caught before IOException.
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own clause;
                // unlike the two exception cases, its message is appended to the log.
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

            // creating libiconv.so/libiconv.dylib in temp folder
            AstroPixelProcessor.iconvFile = new File(libraryDirectory, iconvLibTmpName);
            try {
                // Same copy-and-load sequence for iconv, after libraw; success leaves libLoaded
                // unchanged, while any caught failure clears it even if libraw loaded.
                InputStream inStream = classLoader.getResourceAsStream(iconvLibInResource);
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.iconvFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();
                AstroPixelProcessor.iconvPath = AstroPixelProcessor.iconvFile.getAbsolutePath();
                System.load(AstroPixelProcessor.iconvPath);
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " + AstroPixelProcessor.iconvFile //$NON-NLS-1$
                        + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

            // creating libRawConverter.so/libRawConverter.dylib in temp folder
            AstroPixelProcessor.converterFile = new File(libraryDirectory, converterLibTmpName);
            try {
                // The converter is handled last, after libraw and iconv have been attempted; as
                // with iconv, success does not set libLoaded.
                InputStream inStream = classLoader.getResourceAsStream(converterLibInResource);
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.converterFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.converterPath = AstroPixelProcessor.converterFile.getAbsolutePath();
                System.load(AstroPixelProcessor.converterPath);
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " //$NON-NLS-1$
                        + AstroPixelProcessor.converterFile + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

        } else if (libraryDirectory.exists()) {

            // creating libraw.so/libraw.dylib in temp folder
            AstroPixelProcessor.libFile = new File(libraryDirectory, libRawTmpName);

            // Reached when the suffixed directory already existed. A leftover file of the same
            // name is deleted before rewriting; if deletion fails only a note is logged and the
            // copy still proceeds, where FileOutputStream truncates the old file or throws
            // FileNotFoundException.
            if (AstroPixelProcessor.libFile.exists()) {

                if (!AstroPixelProcessor.libFile.delete()) {

                    AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : could not delete old LibRaw library..."; //$NON-NLS-1$

                }
                AstroPixelProcessor.libFile = null;
            }

            // The field was cleared above only when an old file existed; rebuilding it here means
            // it names the target file in both cases.
            AstroPixelProcessor.libFile = new File(libraryDirectory, libRawTmpName);

            try {
                InputStream inStream = classLoader.getResourceAsStream(libRawInResource);
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.libFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.libRawPath = AstroPixelProcessor.libFile.getAbsolutePath();
                System.load(AstroPixelProcessor.libRawPath);
                // Set on libraw success as in the other branch, but here the converter step below
                // can set it true again.
                AstroPixelProcessor.libLoaded = true;
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " + AstroPixelProcessor.libFile //$NON-NLS-1$
                        + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

            // creating libiconv.so/libiconv.dylib in temp folder
            AstroPixelProcessor.iconvFile = new File(libraryDirectory, iconvLibTmpName);

            // Same delete-then-rewrite sequence as for libraw; iconv success again leaves
            // libLoaded untouched.
            if (AstroPixelProcessor.iconvFile.exists()) {

                if (!AstroPixelProcessor.iconvFile.delete()) {

                    AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : could not delete old libiconv library..."; //$NON-NLS-1$

                }
                AstroPixelProcessor.iconvFile = null;
            }

            AstroPixelProcessor.iconvFile = new File(libraryDirectory, iconvLibTmpName);
            try {
                InputStream inStream = classLoader.getResourceAsStream(iconvLibInResource);
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.iconvFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.iconvPath = AstroPixelProcessor.iconvFile.getAbsolutePath();
                System.load(AstroPixelProcessor.iconvPath);
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " + AstroPixelProcessor.iconvFile //$NON-NLS-1$
                        + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

            // creating libRawConverter.so/libRawConverter.dylib in temp folder
            AstroPixelProcessor.converterFile = new File(libraryDirectory, converterLibTmpName);

            // Same stale-file handling for the converter library before it is rewritten.
            if (AstroPixelProcessor.converterFile.exists()) {

                if (!AstroPixelProcessor.converterFile.delete()) {

                    AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : could not delete old LibRawConversion library..."; //$NON-NLS-1$

                }
                AstroPixelProcessor.converterFile = null;
            }

            AstroPixelProcessor.converterFile = new File(libraryDirectory, converterLibTmpName);
            try {
                InputStream inStream = classLoader.getResourceAsStream(converterLibInResource);
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.converterFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.converterPath = AstroPixelProcessor.converterFile.getAbsolutePath();
                System.load(AstroPixelProcessor.converterPath);
                // Unlike the mkdir branch, the converter sets libLoaded on success, so in this
                // branch the final flag follows the converter step alone: an earlier libraw or
                // iconv failure is overwritten if the converter then loads.
                AstroPixelProcessor.libLoaded = true;
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " //$NON-NLS-1$
                        + AstroPixelProcessor.converterFile + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

        }
    }

    /**
     * Windows counterpart of extractAndLoad with a single file: the resource libRawConverter.dll
     * is copied into a suffixed temp directory and loaded, so libLoaded reports that one load
     * alone. The same three mkdir outcomes apply, and when the directory could neither be made nor
     * exists, nothing is attempted and the flag is unchanged.
     */
    private static void loadWindowsLibrary() {

        String tmpDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$

        String libDir = "AstroPPLib" + randomSuffix(); //$NON-NLS-1$
        File libraryDirectory = new File(tmpDir, libDir);
        if (libraryDirectory.mkdir()) {

            // creating libRawConverter.dll in temp folder
            AstroPixelProcessor.converterFile = new File(libraryDirectory, "libRawConverter.dll"); //$NON-NLS-1$
            try {
                // A missing resource yields null here; with assertions disabled the read below
                // then throws an uncaught NullPointerException.
                InputStream inStream = classLoader.getResourceAsStream("libRawConverter.dll"); //$NON-NLS-1$
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.converterFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.converterPath = AstroPixelProcessor.converterFile.getAbsolutePath();
                // Loaded by absolute path, so the DLL's directory does not need to be on any
                // search path.
                System.load(AstroPixelProcessor.converterPath);
                AstroPixelProcessor.libLoaded = true;
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " //$NON-NLS-1$
                        + AstroPixelProcessor.converterFile + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

        } else if (libraryDirectory.exists()) {

            // Only this branch sets the java.library.path system property, pointing it at the
            // reused directory; the library itself is still loaded below by absolute path.
            String path = libraryDirectory.getAbsolutePath();
            System.setProperty("java.library.path", path); //$NON-NLS-1$

            AstroPixelProcessor.converterFile = new File(libraryDirectory, "libRawConverter.dll"); //$NON-NLS-1$

            // A stale DLL from a run that drew the same suffix is removed first; a failed delete
            // is only logged, and the rewrite below still tries to overwrite it.
            if (AstroPixelProcessor.converterFile.exists()) {

                if (!AstroPixelProcessor.converterFile.delete()) {

                    AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : could not delete old LibRawConversion library..."; //$NON-NLS-1$

                }
                AstroPixelProcessor.converterFile = null;
            }

            AstroPixelProcessor.converterFile = new File(libraryDirectory, "libRawConverter.dll"); //$NON-NLS-1$
            try {
                InputStream inStream = classLoader.getResourceAsStream("libRawConverter.dll"); //$NON-NLS-1$
                OutputStream outStream = new FileOutputStream(AstroPixelProcessor.converterFile);

                int len;
                assert inStream != null;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }

                outStream.close();
                inStream.close();

                AstroPixelProcessor.converterPath = AstroPixelProcessor.converterFile.getAbsolutePath();
                System.load(AstroPixelProcessor.converterPath);
                // In both Windows branches the flag is set only after System.load returns without
                // an error.
                AstroPixelProcessor.libLoaded = true;
                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : loaded successfully : " //$NON-NLS-1$
                        + AstroPixelProcessor.converterFile + System.lineSeparator();

            } catch (FileNotFoundException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : File not Found Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (IOException e) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : IO Exception" + System.lineSeparator(); //$NON-NLS-1$
                AstroPixelProcessor.libLoaded = false;

            } catch (UnsatisfiedLinkError e1) {

                AstroPixelProcessor.log += "LibRaw 2021-10 snapshot : UnsatisfiedLinkError " + e1.getMessage() //$NON-NLS-1$
                        + System.lineSeparator();
                AstroPixelProcessor.libLoaded = false;

            }

        }

    }

}
