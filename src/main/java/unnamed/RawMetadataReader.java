package unnamed;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the software, orientation, aperture, exposure time and lens of an image file through
 * the metadata-extractor library. Values not found keep the defaults set in the constructor: null
 * for the strings, 0 for samplesPerPixel and -1 for aperture and exposure.
 */
public class RawMetadataReader {
	public String software;
	public int samplesPerPixel;
	public double aperture;
	public double exposure;
	public String lens;

	/**
	 * Only the two strings are reset; samplesPerPixel, aperture and exposure keep their values.
	 */
	public void clear() {
		software = null;
		lens = null;
	}

	/**
	 * Read and processing errors are swallowed, so a failed read leaves the defaults.
	 */
	public RawMetadataReader(File file) {
		this.software = null;
		this.samplesPerPixel = 0;
		this.aperture = -1;
		this.exposure = -1;
		this.lens = null;

		try {
			Metadata metadata = ImageMetadataReader.readMetadata(file);
			// Every directory is searched; the first value found for a tag is kept.
			for (Directory directory : metadata.getDirectories()) {
				// 305 Software, 274 Orientation, 33437 FNumber, 33434 ExposureTime,
				// 42036 LensModel
				String sw = directory.getString(305);
				// A value of only blanks trims to an empty string and still counts as found.
				if (sw != null && this.software == null) this.software = sw.trim();

				// samplesPerPixel is filled from tag 274, Orientation. 0 marks it unset, so a
				// stored 0 lets a later directory replace it.
				if (this.samplesPerPixel == 0 && directory.containsTag(274)) {
					try {
						this.samplesPerPixel = directory.getInt(274);
					}
					catch (MetadataException e) {}
				}

				Rational fNumber = directory.getRational(33437);
				// -1 marks unset, so a stored value of exactly -1 can be replaced by a later
				// directory.
				if (fNumber != null && this.aperture == -1) this.aperture = fNumber.doubleValue();

				Rational exp = directory.getRational(33434);
				if (exp != null && this.exposure == -1) this.exposure = exp.doubleValue();

				String lm = directory.getString(42036);
				if (lm != null && this.lens == null) this.lens = lm.trim();
			}
			metadata = null;
		} catch (ImageProcessingException e) {}
		catch (IOException e) {}
	}
}
