/*
 * Converts a BufferedImage into a named ICC colour space and builds an iCCP metadata node that
 * carries that profile in deflate-compressed form. Both public methods turn the same profile names
 * into a ColorSpace: two built-in spaces or ICC files loaded from the classpath, with the built-in
 * sRGB used if reading a file throws IOException. applyColorProfile uses firstBands to split
 * colour bands from the alpha band, so only colour samples pass through ColorConvertOp.
 * embedColorProfile uses compressProfile to produce the node's payload. There is no shared state,
 * and the two methods can be called independently.
 */
package unnamed;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

public class ColorProfileApplier
{
	//apply selected color profile and return the image
	public static BufferedImage applyColorProfile(BufferedImage image, String profileName)
	{
		//no transform for single-band or linear data
		if(image.getRaster().getNumBands() == 1 || profileName.equals("no profile/linear data"))
		{
			// Single-band images and the linear choice return the very same image object, with no
			// copy and no conversion.
			return image;
		}

		//find the matching profile, fall back to the built-in sRGB transform if reading the profile fails
		ColorSpace profile = null;
		// Each recognised name loads one classpath ICC resource, except "Linear Gray" and "sRGB
		// v2.1 java", which use the JRE's built-in gray and sRGB spaces.
		if(profileName.equals("Linear Gray"))
		{
			profile = ColorSpace.getInstance(ColorSpace.CS_GRAY);
		}
		else if(profileName.equals("sRGB v2 Legacy"))
		{
			try
			{
				// The context class loader resolves the path from the classpath root, which is why
				// the path has no leading slash.
				InputStream is = 	Thread.currentThread().getContextClassLoader()
				                  			.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_IEC61966-2-1_black_scaled.icc");
				// ICC_Profile.getInstance reads the whole stream into a profile. Wrapping it in
				// ICC_ColorSpace lets it serve both as the ColorConvertOp target and as the colour
				// space of the new colour model.
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				// On a read failure the image is still converted, but to built-in sRGB rather than
				// the requested space, and it is labelled sRGB.
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v2 2014"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
								.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB2014.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v4 Preference"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_v4_ICC_preference.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch (IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v4 Appearance"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_ICC_v4_Appearance.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("Adobe RGB 1998"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/AdobeRGB1998.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("ColorMatch RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/ColorMatchRGB.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("Apple RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/AppleRGB.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("ProPhoto RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/ProPhoto.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("Wide-gamut RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/WideGamut.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v2.1 java"))
		{
			profile = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}

		//perform the transform
		ColorConvertOp transform = new ColorConvertOp(image.getColorModel().getColorSpace(), profile, null);
		// The destination raster has the same size and data type as the source, and one band per
		// component of the target colour space plus alpha, so it matches the colour model built below.
		int colorBands = image.getColorModel().getNumColorComponents();
		// Band count comes from the target profile, not the source. For example, an RGBA source
		// converted to ProPhoto gives 3 colour bands plus 1 alpha band, 4 in all, while an RGBA
		// source converted to Linear Gray gives 1 plus 1, 2 bands.
		WritableRaster raster = new ComponentColorModel(profile, image.getColorModel().hasAlpha(), image.getColorModel().isAlphaPremultiplied(),
				image.getColorModel().getTransparency(), image.getRaster().getDataBuffer().getDataType())
				.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		// Filtering raster to raster converts the colour samples only; alpha samples are copied
		// across, and the colour model that interprets them is attached separately below.
		transform.filter(image.getRaster().createChild(0, 0, image.getWidth(), image.getHeight(), 0, 0, firstBands(colorBands)),
				raster.createWritableChild(0, 0, image.getWidth(), image.getHeight(), 0, 0, firstBands(profile.getNumComponents())));
		// Alpha is the last band on both sides: index colorBands in the source and index
		// profile.getNumComponents() in the destination. For RGBA converted to gray, source band 3
		// is copied into destination band 1.
		if(image.getColorModel().hasAlpha())
		{
			// setRect copies the alpha samples unchanged, so alpha values and their premultiplied
			// state carry over from the source.
			raster.createWritableChild(0, 0, image.getWidth(), image.getHeight(), 0, 0, new int[] {profile.getNumComponents()})
				.setRect(image.getRaster().createChild(0, 0, image.getWidth(), image.getHeight(), 0, 0, new int[] {colorBands}));
		}
		transform = null;

		//apply the transformed color model
		boolean alpha = image.getColorModel().hasAlpha();
		boolean premultiplied = image.getColorModel().isAlphaPremultiplied();
		int transparency = image.getColorModel().getTransparency();
		// The colour model is built with the same colour space, alpha flags and data type as the
		// one that created the raster, so model and raster agree on band layout.
		ComponentColorModel cm = new ComponentColorModel(profile, alpha, premultiplied, transparency, raster.getDataBuffer().getDataType());
		// The empty Properties object gives the new image no properties from the source.
		BufferedImage bf = new BufferedImage(cm, raster, false, new Properties());
		profile = null;
		raster = null;
		cm = null;

		// A new image is returned; the input image and its raster are left unmodified.
		return bf;
	} //end applyColorProfile

	//embed color profile in selected metadata object and return the metadata
	public static IIOMetadata embedColorProfile(IIOMetadata metadata, String profileName) throws IOException
	{
		//prepare metadata node for ICC profile
		IIOMetadataNode iccProfileTree = new IIOMetadataNode("iCCP");

		//create the ICC profile as an ICC_ColorSpace object
		ICC_ColorSpace profile = null;
		// With no profile the metadata is returned untouched and no iCCP node is added.
		if(profileName.equals("no profile/linear data"))
		{
			return metadata;
		}
		else if(profileName.equals("Linear Gray"))
		{
			// The cast relies on the built-in gray instance being an ICC_ColorSpace, since the
			// compression step needs its ICC profile bytes.
			profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_GRAY);
		}
		else if(profileName.equals("sRGB v2 Legacy"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_IEC61966-2-1_black_scaled.icc");
				// The loading matches applyColorProfile, so a name embeds the same profile that
				// was used for the pixel conversion, including the sRGB fallback on IOException.
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				//fall back to the jre's built-in profile
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v2 2014"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB2014.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				//fall back to the jre's built-in profile
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v4 Preference"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_v4_ICC_preference.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				//fall back to the jre's built-in profile
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v4 Appearance"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/sRGB_ICC_v4_Appearance.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				//fall back to the jre's built-in profile
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if (profileName.equals("Adobe RGB 1998"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/AdobeRGB1998.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("ColorMatch RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/ColorMatchRGB.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("Apple RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/AppleRGB.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("ProPhoto RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/ProPhoto.icc");
			profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
			is.close();
			is = null;
			}
			catch(IOException e)
			{
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("Wide-gamut RGB"))
		{
			try
			{
				InputStream is = 	Thread.currentThread().getContextClassLoader()
									.getResourceAsStream("com/dalrivio/ICCProfiles/WideGamut.icc");
				profile = new ICC_ColorSpace(ICC_Profile.getInstance(is));
				is.close();
				is = null;
			}
			catch(IOException e)
			{
				profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
			}
		}
		else if(profileName.equals("sRGB v2.1 java"))
		{
			profile = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
		}

		//compress the icc profile and insert it into the ICC profile metadata tree
		byte[] compressedProfile;
		// The payload is the raw ICC profile bytes, deflated by compressProfile.
		compressedProfile = compressProfile(profile);
		// The compressed bytes go in as the node's user object rather than as an attribute. The
		// profileName attribute holds the selection string exactly as passed in.
		iccProfileTree.setUserObject(compressedProfile);
		iccProfileTree.setAttribute("profileName", profileName);
		iccProfileTree.setAttribute("compressionMethod", "deflate");
		compressedProfile = null;

		//get the file's existing metadata and add the ICC profile metadata to it
		Node standardTree = metadata.getAsTree(metadata.getNativeMetadataFormatName());
		standardTree.appendChild(iccProfileTree);
		// The merge changes the caller's metadata object in place, and that same object is
		// returned.
		metadata.mergeTree(metadata.getNativeMetadataFormatName(), standardTree);
		profile = null;
		iccProfileTree = null;
		standardTree = null;

		return metadata;
	} //end embedColorProfile

	//compress the profile using java.util.zip
	private static byte[] compressProfile(ICC_ColorSpace profile) throws IOException
	{
		//get the raw uncompressed bytes
		byte[] uncompressed = profile.getProfile().getData();
		profile = null;

		//set up a new deflator for the data
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// DeflaterOutputStream with no Deflater argument uses a default Deflater, which writes
		// zlib-wrapped deflate data at the default compression level.
		DeflaterOutputStream deflatorStream = new DeflaterOutputStream(outputStream);

		//compress the data and copy it to the output stream
		deflatorStream.write(uncompressed);
		deflatorStream.flush();
		// close finishes the deflater and writes the final compressed block and trailer; flush
		// alone does not. toByteArray must therefore come after close, or the stream would be
		// truncated.
		deflatorStream.close();
		deflatorStream = null;
		byte[] compressed = outputStream.toByteArray();
		outputStream = null;

		return compressed;
	} //end compressProfile

	//return the band indices 0 to count - 1
	private static int[] firstBands(int count)
	{
		// Builds the band list for createChild and createWritableChild so the child raster exposes
		// only bands 0 to count-1. For example, count 3 gives {0, 1, 2}, and count 0 gives an
		// empty array.
		int[] bands = new int[count];
		for(int i = 0; i < count; i++)
		{
			bands[i] = i;
		}
		return bands;
	} //end firstBands
} //end class ColorProfileApplier
