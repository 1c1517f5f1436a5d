package unnamed;

import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

/**
 * Detects supported and unsupported image formats.
 */
public class ImageFormats {

    /**
     * Detects the supported or known unsupported image format for a file.
     *
     * @param f the file being inspected; may be {@code null}
     * @return a human-readable image format label, or {@code unsupported image}
     */
    public static String describeFormat(File f) {
        String imageType = "unsupported image";
        String fileExtension;
        if (f == null) {
            return imageType;
        }
        // These extensions are recognised by name alone, so such files are never opened, and the
        // label holds even if the content differs.
        fileExtension = getExtension(f);
        if (fileExtension.equals("cr3")) {
            imageType = "Canon CR3 image";
            return imageType;
        }
        if (fileExtension.equals("orf")) {
            imageType = "Olympus ORF image";
            return imageType;
        }
        if (fileExtension.equals("rwl")) {
            imageType = "Leica RWL image";
            return imageType;
        }
        if (fileExtension.equals("raw")) {
            imageType = "RAW image";
            return imageType;
        }
        if (fileExtension.equals("rw2")) {
            imageType = "Panasonic RW2 image";
            return imageType;
        }
        if (fileExtension.equals("fff")) {
            imageType = "Hasselblad FFF image";
            return imageType;
        }
        if (fileExtension.equals("3fr")) {
            imageType = "Hasselblad 3FR image";
            return imageType;
        }
        if (fileExtension.equals("raf")) {
            imageType = "Fujifilm RAF image";
            return imageType;
        }
        if (fileExtension.equals("png")) {
            imageType = "PNG image";
            return imageType;
        }
        // Any exception here falls through to "unsupported image". That includes a file that
        // cannot be opened and one shorter than the 32 bytes read below.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(f, "r")) {
            try (FileImageInputStream stream = new FileImageInputStream(randomAccessFile)) {
                RandomAccessReader imageFile = new FileDataReader(stream);
                try {
                    imageFile.seek(0);
                    // Bytes are signed. Casting to char makes values above 127 into large chars,
                    // so only the ASCII text tests rely on magicString.
                    char[] magic = new char[32];
                    byte[] magicBytes = new byte[32];
                    String magicString = "";
                    for (int i = 0; i < 32; i++) {
                        magicBytes[i] = imageFile.readByte();
                        magic[i] = (char) magicBytes[i];
                        magicString += magic[i];
                    }
                    // As signed Java bytes, -1 and -40 are 0xFF and 0xD8.
                    if (magicBytes[0] == -1 && magicBytes[1] == -40) { //grab JPEG signature
                        imageType = "JPEG image";
                        return imageType;
                    }
                    if (magicString.startsWith("SIMPLE")) { //grab FITS header
                        imageType = "FITS image";
                        return imageType;
                    }
                    // Rewinds so the TIFF header is read from byte 0 and not from byte 32.
                    imageFile.seek(0);
                    // grab TIFF signature (byte order and 42)
                    // could be a TIFF image or a TIFF based RAW file
                    if (TagValueReader.readShort(imageFile, TagValueReader.readByteOrder(imageFile)) == 42) {
                        String tstring = "";
                        // Chars 8 and 9 spelling "CR" mark a CR2, which is checked before the
                        // extension tests.
                        for (int i = 8; i < 10; i++) { //grab CR tag from CR2
                            tstring += magic[i];
                        }
                        if (tstring.equals("CR")) {
                            imageType = "Canon CR2 image";
                            return imageType;
                        }
                        // A TIFF-structured file whose extension matches none of the tests below
                        // returns "unsupported image".
                        if (fileExtension.equals("tif") || fileExtension.equals("tiff")) {
                            imageType = "TIFF image";
                            return imageType;
                        }
                        if (fileExtension.equals("nef")) {
                            imageType = "Nikon NEF image";
                            return imageType;
                        }
                        if (fileExtension.equals("pef")) {
                            imageType = "Pentax PEF image";
                            return imageType;
                        }
                        if (fileExtension.equals("arw")) {
                            imageType = "Sony ARW image";
                            return imageType;
                        }
                        if (fileExtension.equals("dng")) {
                            imageType = "Adobe DNG image";
                            return imageType;
                        }
                    }
                } finally {
                    imageFile.close();
                }
            }
        } catch (Exception e) {
            imageType = "unsupported image";
        }
        return imageType;
    }

    /**
     * Returns the lowercase filename extension for a file if present.
     *
     * @param file the file to inspect
     * @return the lowercase extension, or an empty string when no extension is found
     */
    public static String getExtension(File file) {
        String extension = null;
        String s = file.getName();
        int i = s.lastIndexOf('.');

        // The last dot must be followed by 1 to 4 characters. "a.tiff" gives "tiff", "a.fits2"
        // gives "", and "name." gives "".
        if (i >= 0 && (i >= (s.length() - 5)) && (i < (s.length() - 1))) {
            extension = s.substring(i + 1).toLowerCase();
        }
        s = null;
        if (extension == null) {
            extension = "";
        }
        return extension;
    }

    /**
     * Removes a short filename extension from a filename.
     *
     * @param f the filename to process
     * @return the filename without the short extension, or the original filename if
     * no supported short extension is present
     */
    public static String stripExtension(String f) {
        String ext = null;
        String s = f;
        int i = s.lastIndexOf('.');

        // Only an extension of 1 to 4 characters is stripped. "img.fits" gives "img", "a.b.c"
        // gives "a.b", and "x.jpeg2" is returned whole.
        if (i == -1) {
            return s;
        }
        if ((i >= (s.length() - 5)) && (i < (s.length() - 1))) {
            ext = s.substring(0, i);
        } else {
            ext = s;
        }
        s = null;
    return ext;
    }

    /**
     * Makes a name usable as a file name: every character that Windows, macOS or Linux refuse in a
     * file name (\ / : * ? " < > |) and every control character becomes "_".
     *
     * @param name the name to clean
     * @return the cleaned name
     */
    public static String sanitize(String name) {
        StringBuilder cleaned = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                cleaned.append('_');
            } else {
                cleaned.append(c);
            }
        }
        return cleaned.toString();
    }
}
