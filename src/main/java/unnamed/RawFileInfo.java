/*
 * Reads one raw camera file through a decoder and keeps its size, bit depth and several decoder
 * values in fields for the getters. load opens the file, reads metadata, extracts tags, checks
 * precision, copies the decoder values and closes the decoder. It stops at an open or metadata
 * failure with a read-only text area describing the error. The returned array's first element is a
 * Boolean success flag.
 */
package unnamed;

import com.dalrivio.rawConversion.CanonCr2Decoder;

import java.io.File;
import java.io.IOException;

import javax.swing.JTextArea;

public class RawFileInfo {
  private String fileSizeMb;
  private String label;
  private String bitDepthInfo;
  private int[] blackLevels;
  private String model;
  private String filter;
  private double scaleFactor;
  private double gain;

  public String getFileSizeMb() {
    return fileSizeMb;
  }

  public String getBitDepthInfo() {
    return bitDepthInfo;
  }

  public int[] getBlackLevels() {
    return blackLevels;
  }

  public double getScaleFactor() {
    return scaleFactor;
  }

  public double getGain() {
    return gain;
  }

  public String getModel() {
    return model;
  }

  public String getLabel() {
    return label;
  }

  public String getFilter() {
    return filter;
  }

  /**
   * Resets the string and array fields but not scaleFactor or gain.
   */
  public void clear() {
    bitDepthInfo = null;
    blackLevels = null;
    fileSizeMb = null;
    filter = null;
    label = null;
    model = null;
  }

  // Element 0 tells whether the file holds linear raw data; element 1 holds the message panel when it does not.
  public Object[] load(File frameFile) {
    // Counts whole mebibytes by integer division, so 25,165,824 bytes gives "24" and anything
    // under 1,048,576 bytes gives "0".
    fileSizeMb = Long.toString(frameFile.length() / 1024 / 1024);

    CanonCr2Decoder decoder = new CanonCr2Decoder();
    // Open and metadata failures end the load and return the error in a message panel.
    try {
      decoder.openFile(frameFile);
    } catch (IOException x) {
      JTextArea errorPanel = new JTextArea("Cannot open CR2 file: " + x.getMessage());
      errorPanel.setEditable(false);
      return new Object[]{false, errorPanel};
    }

    try {
      decoder.readMetadata();
    } catch (IOException x) {
      // The decoder is closed before the error is reported. A failure while closing is dropped, so
      // the metadata error is the one returned.
      try {
        decoder.close();
      } catch (IOException y) {
      }
      JTextArea errorPanel = new JTextArea("Cannot read CR2 metadata: " + x.getMessage());
      errorPanel.setEditable(false);
      return new Object[]{false, errorPanel};
    }

    decoder.extractTags();

    try {
      int precision = decoder.readPrecision();
      // The zero-precision path returns a three-element array with a null third entry. It leaves
      // earlier field values in place, as the open and metadata failures above do.
      if (precision == 0) {
        JTextArea errorPanel = new JTextArea();
        errorPanel.append("     " + System.lineSeparator());
        errorPanel.append("CR2 file doesn't contain raw linear data" + System.lineSeparator());
        errorPanel.append("     " + System.lineSeparator());
        errorPanel.append("Please shoot your frames in RAW mode" + System.lineSeparator());
        errorPanel.append("     " + System.lineSeparator());
        errorPanel.append("sRAW/mRAW CR2 files don't contain linear raw data," + System.lineSeparator());
        errorPanel.append("so astronomical data processing, like data calibration, will never work correctly," + System.lineSeparator());
        errorPanel.append("since this needs linear raw data." + System.lineSeparator());
        errorPanel.append("     ");
        errorPanel.setEditable(false);
        return new Object[]{false, errorPanel, null};
      }

      // For example, precision 14 gives "14b " followed by the color space name. An IOException
      // from readPrecision is ignored and leaves bitDepthInfo unchanged.
      bitDepthInfo = Integer.toString(precision) + "b " + decoder.getColorSpaceName();
    } catch (IOException x) {
    }

    // The getters return these decoder results as stored: getBlackLevels returns getActiveArea's
    // array, getFilter returns getCameraModel's string, and so on down the list.
    blackLevels = decoder.getActiveArea();
    scaleFactor = decoder.getExposureTime();
    gain = decoder.getApertureValue();
    model = decoder.getLensModel();
    label = decoder.detectPattern();
    filter = decoder.getCameraModel();

    // A failure to close is ignored and load still reports success.
    try {
      decoder.close();
    } catch (IOException x) {
    }

    return new Object[]{true, null};
  }
}
