/*
 * Reads a PNG's metadata through the metadata-extractor library and flattens it into public
 * fields. The constructor sets defaults and walks every tag of every directory, appending each
 * tag's text to description. Along the way it picks out size, bit depth, color type and text-chunk
 * values such as capture time, source, ISO and exposure. Read errors are swallowed, so a failed
 * read leaves the defaults in place and description null.
 */
package unnamed;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;

import java.io.File;
import java.io.IOException;

public class PngMetadata {

  public int width, height, bitsPerComponent;
  public int colorType;
  public String description, dateTime, source, shotMode, colorTypeDescription;
  public double ISO,  exposureTime ;
  public int frameCount;

  /**
   * Nulls only the string fields; the numeric fields and frameCount keep their values.
   */
  public void clear(){
    description = null;
    dateTime = null;
    source = null;
    shotMode = null;
    colorTypeDescription = null;
  }

  public PngMetadata(File png) {
    Metadata metadata = null;

    // Defaults that stay when the file has no matching tags or cannot be read.
    frameCount =1;
    ISO = 0;
    exposureTime = 0;
    dateTime="N/A";
    source = "notAvailable";
    shotMode = "no";

    try {
      metadata = ImageMetadataReader.readMetadata(png);
      description = "PNG metadata" + System.lineSeparator();

      for (Directory directory : metadata.getDirectories()) {
        for (Tag tag : directory.getTags()) {

          description = description + tag.toString() + System.lineSeparator();
          // Each name match is paired with a tag id (1 here, 2 and 3 below), so only the directory
          // where that name carries that id is used. A failed int conversion leaves the field at
          // 0.
          if (tag.getTagName().equals("Image Width")){
            int a = tag.getTagType();
            if (a == 1){
              try {  width = directory.getInt(a); } catch (MetadataException e) { }
            }
          }
          if (tag.getTagName().equals("Image Height")){
            int a = tag.getTagType();
            if (a == 2){
              try {  height = directory.getInt(a); } catch (MetadataException e) { }
            }
          }

          if (tag.getTagName().equals("Bits Per Sample")){
            int a = tag.getTagType();
            if (a == 3){
              try {  bitsPerComponent = directory.getInt(a); } catch (MetadataException e) { }
            }
          }

          // 1 for grayscale color types, 3 otherwise
          if (tag.getTagName().equals("Color Type") && tag.getTagType() == 4){
            colorTypeDescription = tag.getDescription();
            if (!colorTypeDescription.toLowerCase().contains("gray") && !colorTypeDescription.toLowerCase().contains("grey"))
              colorType = 3;
            else
              colorType = 1;
          }

          // Each text chunk's description is taken as "keyword: value", and indexOf(":") + 2 skips
          // the colon and the space after it; for example, "Source: Scanner" gives "Scanner". A
          // later chunk overwrites an earlier one for the same field.
          if (tag.getTagName().equals("Textual Data") && tag.getTagType() == 13){
            String a = tag.getDescription();
            if (a.toLowerCase().contains("time shot")){
              int p = a.indexOf(":")+2;
              dateTime = tag.getDescription().substring(p);
            }
            else if (a.toLowerCase().contains("creation time")){
              int p = a.indexOf(":")+2;
              dateTime = tag.getDescription().substring(p);
            }
            if(a.toLowerCase().contains("instrument") || a.toLowerCase().contains("source")){
              int p = a.indexOf(":")+2;
              source = tag.getDescription().substring(p);
            }

            // The keyword test runs on the whole description, value included; a value that does
            // not parse as a double leaves ISO unchanged.
            if(a.toLowerCase().contains("iso") || a.toLowerCase().contains("gain")){
              int p = a.indexOf(":")+2;
              try {  ISO = Double.valueOf(tag.getDescription().substring(p)); } catch (NumberFormatException e) { }
            }

            if(a.toLowerCase().contains("exposure")){
              int p = a.indexOf(":")+2;
              try {  exposureTime = Double.valueOf(tag.getDescription().substring(p)); } catch (NumberFormatException e) { }
            }
          }

          // The file's modification time is used only if no text chunk has set dateTime by the
          // time this tag is seen.
          if(dateTime.equals("N/A") && tag.getTagName().equals("File Modified Date") && tag.getTagType() == 3){
            dateTime = tag.getDescription();
          }
        }
      }
    } catch (ImageProcessingException e) {
    } catch (IOException e) {
    }
  }
}
