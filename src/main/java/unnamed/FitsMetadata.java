/*
 * Reads a FITS file through the nom.tam library and stores what it finds in this object's fields,
 * which the getters then report. load first reads every HDU, marks which ones hold image data (a
 * tile-compressed HDU flagged by ZIMAGE, the primary HDU, or an IMAGE extension), and decides
 * whether three 2-D planes form one colour image or the first image HDU stands alone. From that it
 * fills size, dimensions and channel count. It then scans typed keywords and raw card text for
 * exposure, gain, filter, camera, date, frame kind, Bayer pattern and background and noise levels,
 * and ends with a short bit-depth and colour description. Later sources override earlier ones, so
 * the order of the steps decides which value wins.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.PaddingException;
import nom.tam.util.Cursor;

/**
 * The object is filled in place by load, so the getters report the result of the last load
 * together with any field that load did not overwrite.
 */
public class FitsMetadata {
    private String description;
    /**
     * File length in whole mebibytes as text, truncated by integer division.
     */
    private String fileSizeMb;
    /**
     * Width and height, in that order, of the usable image HDU that load picks; the channel count
     * only shows up in the description.
     */
    private int[] dimensions;
    private String camera;
    /**
     * "no" stands for no colour filter array; otherwise it holds one of the four 2x2 codes or the
     * raw text of a CFA keyword.
     */
    private String bayerPattern = "no";
    private String dateObs;
    private double exposure;
    private double gain;
    /**
     * These three flags are only ever set to true by load when a matching keyword is found;
     * neither load nor clear() sets them back to false.
     */
    private boolean calibrationFrame = false;
    private boolean masterMap = false;
    private boolean stacked = false;
    /**
     * Text of whichever frame-kind keyword matched, for example the value of CALFRAME.
     */
    private String frameType = null;
    /**
     * Either one value for a single-channel image, or four values for three channels plus the BG-L
     * entry; stays null in other cases.
     */
    private double[] backgroundLevels = null;
    private double[] noiseLevels = null;
    /**
     * Last ROWORDER value seen; it decides whether the Bayer pattern is flipped.
     */
    private String rowOrder = null;
    /**
     * Built from the FILTER, FILT-n or FILTER-n keywords or from a FILTER card, with later sources
     * replacing earlier ones.
     */
    private String filter;

    public FitsMetadata() {}

    public String getDescription() {return description;}
    public String getFileSizeMb() {return fileSizeMb;}
    public String getDateObs() {return dateObs;}
    public double getGain() {return gain;}
    public double getExposure() {return exposure;}
    /**
     * The array getters return the field's own array rather than a copy, so a caller that writes
     * into it changes this object.
     */
    public int[] getDimensions() {return dimensions;}
    public String getCamera() {return camera;}
    public String getBayerPattern() {return bayerPattern;}
    public boolean isCalibrationFrame() {return calibrationFrame;}
    public boolean isMasterMap() {return masterMap;}
    public boolean isStacked() {return stacked;}
    public String getFilter() {return filter;}
    public String getFrameType() {return frameType;}
    public double[] getBackgroundLevels() {return backgroundLevels;}
    public double[] getNoiseLevels() {return noiseLevels;}

    /**
     * Resets only the descriptive fields. The exposure, gain, filter and frame flags keep their
     * old values, and bayerPattern returns to its "no" default.
     */
    public void clear() {
        description = null;
        dimensions = null;
        fileSizeMb = null;
        camera = null;
        bayerPattern = "no";
        dateObs = null;
        frameType = null;
        backgroundLevels = null;
        noiseLevels = null;
    }

    /**
     * Returns a two-element array: element 0 is a Boolean success flag, and on failure element 1
     * is a JTextArea holding the message for the user. On success element 1 stays null and the
     * results are only in the fields. Every failure returns before any field is written, so the
     * fields keep their previous values.
     */
    public Object[] load(File file) {
        Object[] ret = new Object[2];

        // The two counters tally usable plain and tile-compressed image HDUs;
        // non_compressed_channel_counter counts usable HDUs without a third axis and becomes the
        // channel count when the planes are spread over several HDUs.
        int non_compressed_counter = 0;
        int compressed_counter = 0;
        int non_compressed_channel_counter = 0;
        boolean non_compressed = false;
        boolean channels_variable = false;
        boolean imageHDU_exists = false;
        int idx;

        Fits fits = null;
        BasicHDU[] hdu = null;

        // These calls change static library settings, so they stay in effect for every later FITS
        // read in the same JVM. They let the reader accept headers it has to repair and extra
        // bytes after the last HDU.
        FitsFactory.setAllowHeaderRepairs(true);
        FitsFactory.setAllowTerminalJunk(true);
        Header.setParserWarningsEnabled(true);

        try {
            // fits.read() returns every HDU in the file; only their headers are used from here on.
            fits = new Fits(file);
            hdu = fits.read();
            fits.close();
            fits = null;
        } catch (PaddingException e) {
            try {
                fits.addHDU(e.getTruncatedHDU());
                hdu = fits.read();
            } catch (FitsException ex) {
                JTextArea textArea = new JTextArea();
                textArea.append("This fits file seems to be incomplete and/or corrupt !!!");
                ret[0] = false;
                ret[1] = textArea;
                textArea = null;
                return ret;
            }
        } catch (FitsException e) {
            JTextArea textArea = new JTextArea();
            textArea.append("This fits file seems to be incomplete and/or corrupt !!!");
            ret[0] = false;
            ret[1] = textArea;
            textArea = null;
            return ret;
        } catch (IOException e) {
            JTextArea textArea = new JTextArea();
            textArea.append("IO error encountered while loading fits file");
            ret[0] = false;
            ret[1] = textArea;
            textArea = null;
            return ret;
        }

        // One slot per HDU: whether it is tile-compressed, whether this method uses it as an
        // image, and its axis lengths (null when getAxes gives none).
        boolean[] isCompressed = new boolean[hdu.length];
        boolean[] usable = new boolean[hdu.length];
        int[][] naxis = new int[hdu.length][];

        try {
            for (idx = 0; idx < hdu.length; idx++) {
                isCompressed[idx] = false;
                // getAxes may throw FitsException, which is caught below and reported as a corrupt
                // file.
                naxis[idx] = hdu[idx].getAxes();

                if (naxis[idx] != null) {
                    // A tile-compressed image is stored as a binary table, so ZIMAGE = T is what
                    // marks it as an image; an HDU counted here is never also counted as a plain
                    // image.
                    if (hdu[idx].getHeader().containsKey("ZIMAGE")) {
                        isCompressed[idx] = hdu[idx].getHeader().getBooleanValue("ZIMAGE");
                        if (isCompressed[idx]) {
                            compressed_counter++;
                            usable[idx] = true;
                            imageHDU_exists = true;
                        }
                    }

                    if (!isCompressed[idx]) {
                        // The primary HDU counts as an image whenever it has axes; an extension
                        // counts only when its XTENSION value contains IMAGE, which keeps tables
                        // out.
                        if (idx != 0) {
                            String extension = hdu[idx].getHeader().getStringValue("XTENSION");
                            if (extension.contains("IMAGE")) {
                                non_compressed_counter++;
                                usable[idx] = true;
                                imageHDU_exists = true;
                            }
                        } else {
                            non_compressed_counter++;
                            usable[idx] = true;
                            imageHDU_exists = true;
                        }
                    }
                }
            }
        } catch (FitsException e) {
            JTextArea textArea = new JTextArea();
            textArea.append("This fits file seems to be incomplete and/or corrupt");
            ret[0] = false;
            ret[1] = textArea;
            textArea = null;
            return ret;
        }

        // Without any usable image HDU there is nothing to describe, so the method fails here.
        if (!imageHDU_exists) {
            JTextArea textArea = new JTextArea();
            textArea.append("This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
            ret[0] = false;
            ret[1] = textArea;
            textArea = null;
            return ret;
        } else {
            // The plain and compressed tallies are tested separately, and exactly three wins over
            // the other counts. Three HDUs are taken as planes of one image (non_compressed) only
            // if every HDU with axes, usable or not, has exactly two. Any other count, or three
            // with a differently shaped HDU, sets channels_variable, and then only the first
            // usable HDU is described. Example: one HDU of 4000x3000x3 gives exactlyOne and so
            // channels_variable.
            boolean exactlyThree = (compressed_counter == 3) | (non_compressed_counter == 3);
            boolean moreThanThree = (compressed_counter > 3) | (non_compressed_counter > 3);
            boolean exactlyOne = (compressed_counter == 1) | (non_compressed_counter == 1);
            boolean exactlyTwo = (compressed_counter == 2) | (non_compressed_counter == 2);

            if (exactlyThree) {
                boolean allTwoAxes = true;
                for (int i = 0; i < naxis.length; i++) {
                    if (naxis[i] != null && naxis[i].length != 2) {
                        allTwoAxes = false;
                    }
                }
                if (allTwoAxes) {
                    non_compressed = true;
                } else {
                    channels_variable = true;
                }
            } else if (moreThanThree) {
                channels_variable = true;
            } else if (exactlyOne) {
                channels_variable = true;
            } else if (exactlyTwo) {
                channels_variable = true;
            }

            // three planes in separate HDUs only count as one image if they share size and bit depth
            if (non_compressed) {
                // The first usable HDU sets the reference width, height and bit depth (ZBITPIX if
                // compressed, BITPIX otherwise). Any later usable HDU that differs switches to
                // single-HDU handling, as if the count had not been three.
                boolean first = false;
                int w1 = 0;
                int h1 = 0;
                int b1 = 0;
                for (int i = 0; i < hdu.length; i++) {
                    if (usable[i]) {
                        if (!first) {
                            w1 = hdu[i].getHeader().getIntValue("NAXIS1");
                            h1 = hdu[i].getHeader().getIntValue("NAXIS2");
                            if (!isCompressed[i]) {
                                b1 = hdu[i].getHeader().getIntValue("BITPIX", 0);
                            } else {
                                b1 = hdu[i].getHeader().getIntValue("ZBITPIX", 0);
                            }
                            first = true;
                        } else {
                            int wn = hdu[i].getHeader().getIntValue("NAXIS1");
                            int hn = hdu[i].getHeader().getIntValue("NAXIS2");
                            int bn;
                            if (!isCompressed[i]) {
                                bn = hdu[i].getHeader().getIntValue("BITPIX", 0);
                            } else {
                                bn = hdu[i].getHeader().getIntValue("ZBITPIX", 0);
                            }
                            if (wn != w1 || hn != h1 || bn != b1) {
                                non_compressed = false;
                                channels_variable = true;
                            }
                        }
                    }
                }
            }
        }

        // Integer division truncates, so a file of 1.9 MiB reports "1" and anything under 1 MiB
        // reports "0".
        fileSizeMb = Long.toString(file.length() / 1048576);

        int xaxis = 0;
        int yaxis = 0;
        // channel starts at 1 so that a single HDU with no third axis counts as one channel.
        int channel = 1;
        dimensions = new int[2];

        // In three-plane mode every usable HDU is visited, and each lacks a third axis, so the
        // counter climbs to 3. channel ends at 3, with the dimensions taken from the last plane.
        // In single-HDU mode the loop stops after the first usable HDU, where channel is its
        // NAXIS3 (ZNAXIS3 if compressed) or 1; a missing keyword reads as 0. Example: one
        // 4000x3000x3 HDU gives dimensions {4000, 3000} and channel 3.
        for (idx = 0; idx < hdu.length; idx++) {
            if (usable[idx] && !isCompressed[idx]) {
                xaxis = hdu[idx].getHeader().getIntValue("NAXIS1");
                yaxis = hdu[idx].getHeader().getIntValue("NAXIS2");
                if (hdu[idx].getHeader().getIntValue("NAXIS3") != 0) {
                    channel = hdu[idx].getHeader().getIntValue("NAXIS3");
                    if (non_compressed) break;
                } else {
                    non_compressed_channel_counter++;
                    channel = non_compressed_channel_counter;
                }
                dimensions[0] = xaxis;
                dimensions[1] = yaxis;
                if (channels_variable) break;
            } else if (usable[idx] && isCompressed[idx]) {
                // A compressed HDU keeps the image shape in ZNAXISn, because its own NAXISn
                // describe the table that stores the tiles.
                xaxis = hdu[idx].getHeader().getIntValue("ZNAXIS1");
                yaxis = hdu[idx].getHeader().getIntValue("ZNAXIS2");
                if (hdu[idx].getHeader().getIntValue("ZNAXIS3") != 0) {
                    channel = hdu[idx].getHeader().getIntValue("ZNAXIS3");
                    if (non_compressed) break;
                } else {
                    non_compressed_channel_counter++;
                    channel = non_compressed_channel_counter;
                }
                dimensions[0] = xaxis;
                dimensions[1] = yaxis;
                if (channels_variable) break;
            }
        }

        // The last HDU with a nonzero EXPTIME or EXPOSURE sets the exposure, with EXPTIME taking
        // precedence within one HDU; a missing key reads as 0 and is skipped. A value from
        // EXPOSURE is divided by 1000 if CAMERA contains the first tested string, and again if
        // INSTRUME contains the second. Example: EXPOSURE = 30000 with a matching CAMERA gives 30.
        exposure = 0;

        for (idx = 0; idx < hdu.length; idx++) {
            if (hdu[idx].getHeader().getDoubleValue("EXPTIME") != 0) {
                exposure = hdu[idx].getHeader().getDoubleValue("EXPTIME");
            } else if (hdu[idx].getHeader().getDoubleValue("EXPOSURE") != 0) {
                exposure = hdu[idx].getHeader().getDoubleValue("EXPOSURE");
                String camera = null;
                if (hdu[idx].getHeader().getStringValue("CAMERA") != null) {
                    if (hdu[idx].getHeader().getStringValue("CAMERA").toUpperCase().contains("QHY")) {
                        exposure = exposure / 1000;
                    }
                    camera = null;
                }
                String instrument = null;
                if (hdu[idx].getHeader().getStringValue("INSTRUME") != null) {
                    if (hdu[idx].getHeader().getStringValue("INSTRUME").toUpperCase().contains("STELLINA")) {
                        exposure = exposure / 1000;
                    }
                    instrument = null;
                }
            }
        }

        // Within one HDU the first present key of GAIN, EGAIN, ISO and ISOSPEED is taken, and
        // GAINRAW overrides them all; across HDUs the last HDU holding any of these wins. An ISO
        // comment card found later still replaces the value.
        gain = 0;
        for (idx = 0; idx < hdu.length; idx++) {
            if (hdu[idx].getHeader().containsKey("GAIN")) {
                gain = hdu[idx].getHeader().getDoubleValue("GAIN");
            } else if (hdu[idx].getHeader().containsKey("EGAIN")) {
                gain = hdu[idx].getHeader().getDoubleValue("EGAIN");
            } else if (hdu[idx].getHeader().containsKey("ISO")) {
                gain = hdu[idx].getHeader().getDoubleValue("ISO");
            } else if (hdu[idx].getHeader().containsKey("ISOSPEED")) {
                gain = hdu[idx].getHeader().getDoubleValue("ISOSPEED");
            }
            if (hdu[idx].getHeader().containsKey("GAINRAW")) {
                gain = hdu[idx].getHeader().getDoubleValue("GAINRAW");
            }
        }

        for (idx = 0; idx < hdu.length; idx++) {
            int filters = 0;
            // FILTNUM gives how many numbered filter keywords to read, and the FILT-n values are
            // joined with single spaces, for example FILT-1 = 'L' and FILT-2 = 'Ha' give "L Ha".
            // FILTER-n keywords are tried the same way only if no FILT-n exists.
            if (hdu[idx].getHeader().getIntValue("FILTNUM") != 0) {
                filters = hdu[idx].getHeader().getIntValue("FILTNUM");
            }

            boolean done = false;
            if (filters != 0) {
                for (int j = 0; j < filters; j++) {
                    String F = "FILT-" + (j + 1);
                    if (hdu[idx].getHeader().getStringValue(F) != null) {
                        if (j == 0) {
                            filter = hdu[idx].getHeader().getStringValue(F);
                        } else {
                            filter = filter + " " + hdu[idx].getHeader().getStringValue(F);
                        }
                        done = true;
                    }
                    F = null;
                }
                if (!done) {
                    // The fallback reads at most nine FILTER-n keywords, even when FILTNUM is
                    // larger.
                    if (filters > 9) filters = 9;
                    for (int j = 0; j < filters; j++) {
                        String F = "FILTER-" + (j + 1);
                        if (hdu[idx].getHeader().getStringValue(F) != null) {
                            if (j == 0) {
                                filter = hdu[idx].getHeader().getStringValue(F);
                            } else {
                                filter = filter + " " + hdu[idx].getHeader().getStringValue(F);
                            }
                        }
                        F = null;
                    }
                }
            }

            // A plain FILTER keyword replaces any list built from the numbered keywords above.
            if (hdu[idx].getHeader().getStringValue("FILTER") != null) {
                filter = hdu[idx].getHeader().getStringValue("FILTER");
            }

            // INSTRUME wins over CAMERA within an HDU, and a later HDU with either replaces the
            // value; the card scan below only fills camera while both are still missing.
            if (hdu[idx].getHeader().getStringValue("INSTRUME") != null) {
                camera = hdu[idx].getHeader().getStringValue("INSTRUME");
            } else if (hdu[idx].getHeader().getStringValue("CAMERA") != null) {
                camera = hdu[idx].getHeader().getStringValue("CAMERA");
            }

            if (hdu[idx].getHeader().getStringValue("DATE-OBS") != null) {
                dateObs = hdu[idx].getHeader().getStringValue("DATE-OBS");
            }

            // For each HDU only the first keyword found in this order counts: REJ-MAP, NOR-MAP,
            // WEI-MAP, CALFRAME, STACK, INTEGRAT. Its value becomes frameType and sets the
            // matching flag. A later HDU can set a different flag, so more than one flag may end
            // up true.
            if (hdu[idx].getHeader().getStringValue("REJ-MAP") != null) {
                masterMap = true;
                frameType = hdu[idx].getHeader().getStringValue("REJ-MAP");
            } else if (hdu[idx].getHeader().getStringValue("NOR-MAP") != null) {
                masterMap = true;
                frameType = hdu[idx].getHeader().getStringValue("NOR-MAP");
            } else if (hdu[idx].getHeader().getStringValue("WEI-MAP") != null) {
                masterMap = true;
                frameType = hdu[idx].getHeader().getStringValue("WEI-MAP");
            } else if (hdu[idx].getHeader().getStringValue("CALFRAME") != null) {
                calibrationFrame = true;
                frameType = hdu[idx].getHeader().getStringValue("CALFRAME");
            } else if (hdu[idx].getHeader().getStringValue("STACK") != null) {
                stacked = true;
                frameType = hdu[idx].getHeader().getStringValue("STACK");
            } else if (hdu[idx].getHeader().getStringValue("INTEGRAT") != null) {
                stacked = true;
                frameType = hdu[idx].getHeader().getStringValue("INTEGRAT");
            }

            // The CFAIMAGE text is taken as the pattern as it is; CFAPAT, COLORTYP or BAYERPAT
            // cards found below replace it.
            if (hdu[idx].getHeader().getStringValue("CFAIMAGE") != null) {
                bayerPattern = hdu[idx].getHeader().getStringValue("CFAIMAGE");
            }

            // The card scan works on each card's printed form, so it also picks up values that the
            // typed getters above miss, such as text in COMMENT cards. The value parsers share one
            // rule: take what follows the first '=', then the text between the first and last
            // quote if there is one, else the text before a '/', else all of it. Example: FILTER =
            // 'Red' / band gives "Red".
            Cursor iter = hdu[idx].getHeader().iterator();
            while (iter.hasNext()) {
                // The library writes a commentary card as "COMMENT  text"; the tests below expect
                // the card's own single space.
                String value = iter.next().toString().replace("COMMENT  ", "COMMENT ");

                // The test is a substring match on the whole card, so any card whose text contains
                // FILTER, its comment included, can supply the value while filter is still null.
                if ((filter == null) && (value.contains("FILTER"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("'")) {
                        line = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
                        filter = line.trim();
                    } else if (line.contains("/") && !line.contains("'")) {
                        line = line.substring(0, line.indexOf("/"));
                        filter = line.trim();
                    } else {
                        filter = line.trim();
                    }
                    line = null;
                }

                if ((camera == null) && (value.contains("INSTRUME"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("'")) {
                        line = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
                        camera = line.trim();
                    } else if (line.contains("/") && !line.contains("'")) {
                        line = line.substring(0, line.indexOf("/"));
                        camera = line.trim();
                    } else {
                        camera = line.trim();
                    }
                    line = null;
                }

                if ((camera == null) && (value.contains("CAMERA"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("\'")) {
                        line = line.substring(line.indexOf("\'") + 1, line.lastIndexOf("\'"));
                        camera = line.trim();
                    } else if (line.contains("/") && !line.contains("'")) {
                        line = line.substring(0, line.indexOf("/"));
                        camera = line.trim();
                    } else {
                        camera = line.trim();
                    }
                    line = null;
                }

                // For a "COMMENT Camera Model: ..." card, the camera is the text after the first
                // colon.
                if ((camera == null) && (value.contains("COMMENT Camera Model"))) {
                    camera = value.substring(value.indexOf(":") + 1);
                    camera = camera.trim();
                }

                if (value.contains("COMMENT Capture Time")) {
                    // The value is expected two characters past the colon, in US-English form such
                    // as "Mon Jan 2 03:04:05 2023". It is rewritten as "yyyy:MM:dd HH:mm:ss" with
                    // a 24-hour clock. If parsing fails, the raw text is kept.
                    String line = value.substring(value.indexOf(":") + 2);
                    String str_old_date = "EEE MMM d HH:mm:ss yyyy";
                    SimpleDateFormat formatter_old = null;
                    Locale locale = Locale.US;
                    formatter_old = new SimpleDateFormat(str_old_date, locale);
                    Date d = null;
                    try {
                        d = formatter_old.parse(line);
                        String str_new_date = "yyyy:MM:dd HH:mm:ss";
                        SimpleDateFormat formatter_new = null;
                        formatter_new = new SimpleDateFormat(str_new_date);
                        line = formatter_new.format(d);
                        dateObs = line;
                        formatter_new = null;
                        d = null;
                        formatter_old = null;
                    } catch (ParseException e) {
                        dateObs = line.trim();
                    }
                    line = null;
                    formatter_old = null;
                }

                // This overrides any exposure taken from the keywords. Text that Double.valueOf
                // cannot parse throws NumberFormatException, and nothing in load catches it.
                if (value.contains("COMMENT Shutter Speed")) {
                    int indexS = 0;
                    String exposureS = "";
                    indexS = value.indexOf(":") + 1;
                    exposureS = value.substring(indexS);
                    int indexS2 = 0;
                    // For a value like "1/50 sec" or "30 sec", the text is cut at the first 's',
                    // leaving "1/50" or "30". A fraction is divided out, so "1/50" gives 0.02.
                    if (exposureS.contains("sec")) {
                        indexS2 = indexS - 1;
                        int tempIndex = exposureS.indexOf("s");
                        exposureS = value.substring(indexS, indexS2 + tempIndex);
                    }
                    if (exposureS.contains("/")) {
                        exposure = Double.valueOf(exposureS.substring(0, exposureS.indexOf("/")).trim()).doubleValue()
                                / Double.valueOf(exposureS.substring(exposureS.indexOf("/") + 1).trim()).doubleValue();
                    } else {
                        exposure = Double.valueOf(exposureS.trim()).doubleValue();
                    }
                }

                // "COMMENT ISO: 800" parses " 800" after the colon and gives 800. For "COMMENT ISO
                // 800" there is no colon, so indexOf gives -1, the whole card is tried and fails,
                // and the text after "ISO" is parsed instead, again giving 800. If both attempts
                // fail, gain becomes 0, even when a keyword had set it.
                if ((value.contains("COMMENT ISO"))) {
                    int indexS = 0;
                    String gainD = "";
                    indexS = value.indexOf(":") + 1;
                    gainD = value.substring(indexS);
                    try {
                        gain = Double.valueOf(gainD.trim()).doubleValue();
                    } catch (NumberFormatException nfe) {
                        gainD = value.substring(value.indexOf("ISO") + 3);
                        try {
                            gain = Double.valueOf(gainD.trim()).doubleValue();
                        } catch (NumberFormatException e) {
                            gain = 0;
                        }
                    }
                }

                // Used only when no DATE-OBS keyword or capture-time comment has set dateObs.
                if ((dateObs == null) && (value.contains("DATE-OBS"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("'")) {
                        line = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
                        dateObs = line.trim();
                    } else if (line.contains("/") && !line.contains("'")) {
                        line = line.substring(0, line.indexOf("/"));
                        dateObs = line.trim();
                    } else {
                        dateObs = line.trim();
                    }
                    line = null;
                }

                // CFAPAT always replaces the pattern. A quoted value loses its commas, so
                // 'R,G,G,B' becomes "RGGB", while an unquoted value keeps everything after '=',
                // comment included.
                if ((value.contains("CFAPAT"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("'")) {
                        line = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
                        line = line.trim();
                        if (line.contains(",")) {
                            line = line.replace(",", "");
                        }
                    }
                    bayerPattern = line.trim();
                }

                // COLORTYP only sets the pattern when its text names one of the four 2x2 codes;
                // any other value is ignored.
                if ((value.contains("COLORTYP"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("'")) {
                        line = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
                        line = line.trim();
                        if (line.contains(",")) {
                            line = line.replace(",", "");
                        }
                    }
                    if (line.toUpperCase().contains("RGGB") || line.toUpperCase().contains("GBRG") || line.toUpperCase().contains("BGGR") || line.toUpperCase().contains("GRBG")) {
                        bayerPattern = line.trim();
                        line = null;
                    }
                }

                if ((value.contains("BAYERPAT"))) {
                    String line = value.substring(value.indexOf("=") + 1);
                    if (line.contains("'")) {
                        line = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
                        line = line.trim();
                        if (line.contains(",")) {
                            line = line.replace(",", "");
                        }
                    }
                    // INVALID is tested before VALID because "INVALID" also contains "VALID".
                    if (!(line.toUpperCase().contains("RGGB") || line.toUpperCase().contains("GBRG") || line.toUpperCase().contains("BGGR") || line.toUpperCase().contains("GRBG"))) {
                        if (line.toUpperCase().contains("INVALID")) {
                            bayerPattern = "no";
                        } else if (line.toUpperCase().contains("VALID") || line.toUpperCase().contains("TRUE")) {
                            // A BAYERPAT that only says valid/true gets its pattern from the
                            // offsets, with RGGB as the origin. x=1 gives GRBG, y=1 gives GBRG,
                            // and both give BGGR. Other offsets leave the pattern unchanged.
                            int xOffset = 0;
                            int yOffset = 0;

                            // The offsets are read from every HDU, and the last nonzero XBAYROFF
                            // and YBAYROFF win; missing keys leave 0.
                            for (int j = 0; j < hdu.length; j++) {
                                if (hdu[j].getHeader().getIntValue("XBAYROFF") != 0) {
                                    xOffset = hdu[j].getHeader().getIntValue("XBAYROFF");
                                }
                                if (hdu[j].getHeader().getIntValue("YBAYROFF") != 0) {
                                    yOffset = hdu[j].getHeader().getIntValue("YBAYROFF");
                                }
                            }

                            if (xOffset == 0 && yOffset == 0)
                                bayerPattern = "RGGB";
                            else if (xOffset == 1 && yOffset == 0)
                                bayerPattern = "GRBG";
                            else if (xOffset == 0 && yOffset == 1)
                                bayerPattern = "GBRG";
                            else if (xOffset == 1 && yOffset == 1)
                                bayerPattern = "BGGR";
                        }
                        line = null;
                    } else {
                        bayerPattern = line.trim();
                        line = null;
                    }
                }

                // The card text only triggers the read; the values come from the header by
                // keyword, so this step needs channel from the dimension loop. One channel reads
                // BG, and three channels read BG-1 to BG-3 plus BG-L into four slots. Any other
                // channel count, or a zero BG or BG-1, leaves the field as it was.
                if (value.contains("BG")) {
                    if (channel == 1) {
                        if (hdu[idx].getHeader().getDoubleValue("BG") != 0) {
                            backgroundLevels = new double[1];
                            backgroundLevels[0] = hdu[idx].getHeader().getDoubleValue("BG");
                        }
                    } else if (channel == 3 && hdu[idx].getHeader().getDoubleValue("BG-1") != 0) {
                        backgroundLevels = new double[4];
                        backgroundLevels[0] = hdu[idx].getHeader().getDoubleValue("BG-1");
                        backgroundLevels[1] = hdu[idx].getHeader().getDoubleValue("BG-2");
                        backgroundLevels[2] = hdu[idx].getHeader().getDoubleValue("BG-3");
                        backgroundLevels[3] = hdu[idx].getHeader().getDoubleValue("BG-L");
                    }
                }

                // Same scheme as the background levels, using NOISE, NOISE-1 to NOISE-3 and
                // NOISE-L.
                if (value.contains("NOISE")) {
                    if (channel == 1) {
                        if (hdu[idx].getHeader().getDoubleValue("NOISE") != 0) {
                            noiseLevels = new double[1];
                            noiseLevels[0] = hdu[idx].getHeader().getDoubleValue("NOISE");
                        }
                    } else if (channel == 3 && hdu[idx].getHeader().getDoubleValue("NOISE-1") != 0) {
                        noiseLevels = new double[4];
                        noiseLevels[0] = hdu[idx].getHeader().getDoubleValue("NOISE-1");
                        noiseLevels[1] = hdu[idx].getHeader().getDoubleValue("NOISE-2");
                        noiseLevels[2] = hdu[idx].getHeader().getDoubleValue("NOISE-3");
                        noiseLevels[3] = hdu[idx].getHeader().getDoubleValue("NOISE-L");
                    }
                }
            }
        }

        // bottom-up row order flips the Bayer pattern vertically
        for (idx = 0; idx < hdu.length; idx++) {
            if (hdu[idx].getHeader().getStringValue("ROWORDER") != null) {
                rowOrder = hdu[idx].getHeader().getStringValue("ROWORDER");
                // Swapping rows exchanges the top and bottom halves of the 2x2 cell, for example
                // RGGB becoming GBRG. The swap runs once per HDU, so two flagged HDUs cancel each
                // other out. bayerPattern is never null here, as clear() resets it to "no".
                if (!rowOrder.toUpperCase().contains("TOP-DOWN")) {
                    if (rowOrder.toUpperCase().contains("BOTTOM-UP")) {
                        if (bayerPattern.equals("GBRG"))
                            bayerPattern = "RGGB";
                        else if (bayerPattern.equals("RGGB"))
                            bayerPattern = "GBRG";
                        else if (bayerPattern.equals("BGGR"))
                            bayerPattern = "GRBG";
                        else if (bayerPattern.equals("GRBG"))
                            bayerPattern = "BGGR";
                    }
                }
            } else {
                // An HDU without ROWORDER whose SWCREATE contains the tested string gets the same
                // vertical flip, and this also happens once per such HDU.
                if (hdu[idx].getHeader().getStringValue("SWCREATE") != null) {
                    if (hdu[idx].getHeader().getStringValue("SWCREATE").toUpperCase().contains("SHARPCAP")) {
                        if (bayerPattern.equals("GBRG"))
                            bayerPattern = "RGGB";
                        else if (bayerPattern.equals("RGGB"))
                            bayerPattern = "GBRG";
                        else if (bayerPattern.equals("BGGR"))
                            bayerPattern = "GRBG";
                        else if (bayerPattern.equals("GRBG"))
                            bayerPattern = "BGGR";
                    }
                }
            }
        }

        // A missing camera is reported as "notAvailable" rather than null.
        if (camera == null) {
            camera = "notAvailable";
        }

        // dateObs falls back to "N/A". It is then rebuilt from DATE and TIME for HDUs whose CAMERA
        // contains the tested string. A dash-separated DATE is split into year, month and day and
        // written as day-month-year; a slash-separated one is written as day-year-month. One-digit
        // first and second parts get a leading zero, and TIME follows after a space. Any
        // exception, such as a DATE with only one separator, sets "not supported".
        if (dateObs == null) {
            dateObs = "N/A";
            idx = 0;
            try {
                while (idx < hdu.length) {
                    if (hdu[idx].getHeader().getStringValue("CAMERA") != null) {
                        if (hdu[idx].getHeader().getStringValue("CAMERA").toUpperCase().contains("QHY")) {
                            if ((hdu[idx].getHeader().getStringValue("DATE") != null) && (hdu[idx].getHeader().getStringValue("TIME") != null)) {
                                // rebuild the date from the separate DATE and TIME keywords
                                String str_old_date_camStamp = hdu[idx].getHeader().getStringValue("DATE");
                                String dateNetto = null;
                                int index = str_old_date_camStamp.indexOf("-");
                                if (index == -1) {
                                    index = str_old_date_camStamp.indexOf("/");
                                    if (index == -1) {
                                        dateObs = "N/A";
                                    } else {
                                        String yearS = str_old_date_camStamp.substring(0, index);
                                        if (yearS.length() == 1) {
                                            yearS = "0" + yearS;
                                        }
                                        int index2 = str_old_date_camStamp.indexOf("/", index + 1);
                                        String monthS = str_old_date_camStamp.substring(index + 1, index2);
                                        if (monthS.length() == 1) {
                                            monthS = "0" + monthS;
                                        }
                                        String dayOfMonthS = str_old_date_camStamp.substring(index2 + 1);
                                        dateNetto = dayOfMonthS + "-" + yearS + "-" + monthS;
                                        dateObs = dateNetto + " " + hdu[idx].getHeader().getStringValue("TIME");
                                    }
                                } else {
                                    String yearS = str_old_date_camStamp.substring(0, index);
                                    if (yearS.length() == 1) {
                                        yearS = "0" + yearS;
                                    }
                                    int index2 = str_old_date_camStamp.indexOf("-", index + 1);
                                    String monthS = str_old_date_camStamp.substring(index + 1, index2);
                                    if (monthS.length() == 1) {
                                        monthS = "0" + monthS;
                                    }
                                    String dayOfMonthS = str_old_date_camStamp.substring(index2 + 1);
                                    dateNetto = dayOfMonthS + "-" + monthS + "-" + yearS;
                                    dateObs = dateNetto + " " + hdu[idx].getHeader().getStringValue("TIME");
                                }
                            }
                        }
                    }
                    idx++;
                }
            } catch (Exception e) {
                dateObs = "not supported";
            }
        }

        description = "";

        // In single-HDU mode the depth comes from the first usable HDU, otherwise from the last.
        // Math.abs turns the negative BITPIX of floating-point data into its size, so -32 gives
        // 32.
        int bits = -1;
        for (idx = 0; idx < hdu.length; idx++) {
            if (usable[idx]) {
                if (!isCompressed[idx]) {
                    bits = Math.abs(hdu[idx].getHeader().getIntValue("BITPIX"));
                } else {
                    bits = Math.abs(hdu[idx].getHeader().getIntValue("ZBITPIX"));
                }
                if (channels_variable) break;
            }
        }

        // Depths between the standard sizes are rounded down to the size below, for example 12
        // becomes 8 and 24 becomes 16; 8, 16, 32 and 64 stay as they are.
        if (bits > 8 && bits < 16) {
            bits = 8;
        } else if (bits > 16 && bits < 32) {
            bits = 16;
        } else if (bits > 32 && bits < 64) {
            bits = 32;
        }

        // An image with more than one channel is not a colour-filter mosaic, so its pattern is
        // reset to "no".
        if (channel > 1) {
            bayerPattern = "no";
        }

        String colorType = "RGB";

        // The last usable HDU with a CTYPE3 keyword names the colour model; without one it stays
        // "RGB".
        for (idx = 0; idx < hdu.length; idx++) {
            if (usable[idx]) {
                if (hdu[idx].getHeader().getStringValue("CTYPE3") != null) {
                    colorType = hdu[idx].getHeader().getStringValue("CTYPE3");
                }
            }
        }

        // Example: BITPIX -32 with three channels and no CTYPE3 gives "32b RGB"; BITPIX 16 with
        // one channel gives "16b GRAY".
        String bitLabel = Integer.toString(bits) + "b";
        if (channel <= 1) {
            description = bitLabel + " GRAY";
        } else {
            description = bitLabel + " " + colorType;
        }
        bitLabel = null;

        // On success ret[1] stays null; the caller reads the results through the getters.
        ret[0] = true;
        return ret;
    }
}
