package com.dalrivio.rawConversion;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.stream.FileImageInputStream;

import unnamed.ColorImages;
import unnamed.FileDataReader;
import unnamed.HuffmanTable;
import unnamed.NikonMakerNote;
import unnamed.RandomAccessReader;
import unnamed.TagValueReader;
import unnamed.TiffDirectory;

/**
 * Decoder for Nikon .NEF raw files that does not need LibRaw: reads the TIFF IFDs and the Nikon
 * MakerNote, decodes the CFA samples (Nikon's Huffman compressed data with its linearization
 * curve, or uncompressed data) into a three banded 16-bit raster with each sample in the band of its
 * filter colour, and does the white balance, scaling, colour matrix and tone curve steps like the
 * Canon decoder. Its static table holds the camera matrices of the Nikon models (from Debian's
 * LibRaw), which LibRawConverter also uses.
 */
public class NikonColorMatrices {
	public RandomAccessReader reader;
	public RandomAccessFile file;
	public FileImageInputStream imageStream;
	public short version;
	/**
	 * At most five top level IFDs are kept.
	 */
	private TiffDirectory[] ifds = new TiffDirectory[5];
	private TiffDirectory rawIfd;
	private NikonMakerNote makerNote;
	private int rawWidth;
	private int rawHeight;
	private int bitsPerSample;
	private int compression;
	private long rawDataOffset;
	private int rawDataLength;
	private double[] whiteBalance; // Red, Green 1, Green 2, Blue
	private int colorSpaceId; // 1=sRGB, 2=Adobe RGB
	private String cameraModel;
	private double redGain = 1.0;
	private double green1Gain = 1.0;
	private double green2Gain = 1.0;
	private double blueGain = 1.0;
	private double scaleFactor;
	private int blackLevel;
	private int maxValue;
	private int pedestal;
	private int savedPedestal;
	// linearization curve of the compressed data, from the MakerNote
	private int[] curve;
	private WritableRaster raster;
	private short[] rawSamples;
	private boolean floatData;
	private float[] floatSamples;
	// Bayer pattern name and samples per pixel, read by the hole fix worker.
	String pattern;
	int channelCount;
	private int rowStride;
	private int[] cameraMatrixInts = null;
	private int[] cropBorders;
	private double[][] colorSpaceMatrix;
	private String colorSpace = "";
	private BufferedImage image = null;
	private int[] cfaIndices;
	// Huffman tree per compression kind; the tree after it is the one used below the split row.
	private Map<CompressionSetting, Integer> trees = new HashMap<>();

	/**
	 * Linear sRGB to XYZ (D65): each row gives X, Y or Z from r, g and b.
	 */
	private static final double[][] srgbMatrix = {
	            {0.4124564, 0.3575761, 0.1804375},
	            {0.2126729, 0.7151522, 0.0721750},
	            {0.0193339, 0.1191920, 0.9503041}
	        };

	/**
	 * Linear Adobe RGB to XYZ (D65), with the same layout as the sRGB matrix.
	 */
	private static final double[][] adobeRgbMatrix = {
            {0.5767309, 0.1855540, 0.1881852},
            {0.2973769, 0.6273491, 0.0752741},
            {0.0270343, 0.0706872, 0.9911085}
        };

	// The Huffman trees of Nikon's compressed NEF data: 16 code length counts, then the symbols
	// (low 4 bits: difference length, high bits: shift).
	private static final int[][] nikonTrees = {
		{ 0,1,5,1,1,1,1,1,1,2,0,0,0,0,0,0,	// 12-bit lossy
		  5,4,3,6,2,7,1,0,8,9,11,10,12 },
		{ 0,1,5,1,1,1,1,1,1,2,0,0,0,0,0,0,	// 12-bit lossy after split
		  0x39,0x5a,0x38,0x27,0x16,5,4,3,2,1,0,11,12,12 },
		{ 0,1,4,2,3,1,2,0,0,0,0,0,0,0,0,0,	// 12-bit lossless
		  5,4,6,3,7,2,8,1,9,0,10,11,12 },
		{ 0,1,4,3,1,1,1,1,1,2,0,0,0,0,0,0,	// 14-bit lossy
		  5,6,4,7,8,3,9,2,1,0,10,11,12,13,14 },
		{ 0,1,5,1,1,1,1,1,1,1,2,0,0,0,0,0,	// 14-bit lossy after split
		  8,0x5c,0x4b,0x3a,0x29,7,6,5,4,3,2,1,0,13,14 },
		{ 0,1,4,2,2,3,1,2,0,0,0,0,0,0,0,0,	// 14-bit lossless
		  7,6,8,5,9,4,10,3,11,12,2,0,1,13,14 } };

	// key = NIKON camera model, value = camera from XYZ matrix (x 10000), black and white level
	// (0 = not known), border crop (flag, left, right, top, bottom; flag 0 = no crop)
	@SuppressWarnings("rawtypes")
	public static final Map matrices = new ConcurrentHashMap<>();

	/**
	 * The table is static but filled here, so lookups in matrices find nothing until an instance
	 * has been constructed. Each construction puts the same entries again, replacing equal values.
	 */
	@SuppressWarnings("unchecked")
	public NikonColorMatrices() {
		matrices.put("NIKON 1 AW1", new int[][] {
			{ 6588, -1305, -693, -3277, 10987, 2634, -355, 2016, 5106 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 J1", new int[][] {
			{ 8994, -2667, -865, -4594, 12324, 2552, -699, 1786, 6260 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 J2", new int[][] {
			{ 8994, -2667, -865, -4594, 12324, 2552, -699, 1786, 6260 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 J3", new int[][] {
			{ 6588, -1305, -693, -3277, 10987, 2634, -355, 2016, 5106 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 J4", new int[][] {
			{ 5958, -1559, -571, -4021, 11453, 2939, -634, 1548, 5087 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 J5", new int[][] {
			{ 7520, -2518, -645, -3844, 12102, 1945, -913, 2249, 6835 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 S1", new int[][] {
			{ 8994, -2667, -865, -4594, 12324, 2552, -699, 1786, 6260 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 S2", new int[][] {
			{ 6612, -1342, -618, -3338, 11055, 2623, -174, 1792, 5075 },
			{ 200, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 V1", new int[][] {
			{ 8994, -2667, -865, -4594, 12324, 2552, -699, 1786, 6260 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 V2", new int[][] {
			{ 6588, -1305, -693, -3277, 10987, 2634, -355, 2016, 5106 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON 1 V3", new int[][] {
			{ 5958, -1559, -571, -4021, 11453, 2939, -634, 1548, 5087 },
			{ 200, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX 5000", new int[][] {
			{ -6678, 12805, 2248, 5725, -499, 3375, -5903, 10713, 6034 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX 5400", new int[][] {
			{ 9349, -2988, -1001, -7918, 15766, 2266, -2097, 2680, 6839 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX 5700", new int[][] {
			{ -6475, 12496, 2428, 5409, -16, 3180, -5965, 10912, 5866 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX 8400", new int[][] {
			{ 7842, -2320, -992, -8154, 15718, 2599, -1098, 1342, 7560 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX 8700", new int[][] {
			{ 8489, -2583, -1036, -8051, 15583, 2643, -1307, 1407, 7354 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX 8800", new int[][] {
			{ 7971, -2314, -913, -8451, 15762, 2894, -1442, 1520, 7610 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX A", new int[][] {
			{ 8198, -2239, -724, -4871, 12389, 2798, -1043, 2050, 7181 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX A1000", new int[][] {
			{ 10601, -3487, -1127, -2931, 11443, 1676, -587, 1740, 5278 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX B700", new int[][] {
			{ 14387, -6014, -1299, -1357, 9975, 1616, 467, 1047, 4744 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P1000", new int[][] {
			{ 14294, -6116, -1333, -1628, 10219, 1637, -14, 1158, 5022 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P330", new int[][] {
			{ 10321, -3920, -931, -2750, 11146, 1824, -442, 1545, 5539 },
			{ 200, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P340", new int[][] {
			{ 10321, -3920, -931, -2750, 11146, 1824, -442, 1545, 5539 },
			{ 200, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P6000", new int[][] {
			{ 9698, -3367, -914, -4706, 12584, 2368, -837, 968, 5801 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P7000", new int[][] {
			{ 11432, -3679, -1111, -3169, 11239, 2202, -791, 1380, 4455 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P7100", new int[][] {
			{ 11053, -4269, -1024, -1976, 10182, 2088, -526, 1263, 4469 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P7700", new int[][] {
			{ 10321, -3920, -931, -2750, 11146, 1824, -442, 1545, 5539 },
			{ 3200, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P7800", new int[][] {
			{ 10321, -3920, -931, -2750, 11146, 1824, -442, 1545, 5539 },
			{ 3200, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON COOLPIX P950", new int[][] {
			{ 13307, -5641, -1290, -2048, 10581, 1689, -64, 1222, 5176 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D1", new int[][] {
			{ 7637, -2199, -974, -9109, 17099, 2043, -2822, 3306, 8372 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D100", new int[][] {
			{ 5902, -933, -782, -8983, 16719, 2354, -1402, 1455, 6464 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D1H", new int[][] {
			{ 7659, -2238, -935, -8942, 16969, 2004, -2701, 3051, 8690 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D1X", new int[][] {
			{ 7702, -2245, -975, -9114, 17242, 1875, -2679, 3055, 8521 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D200", new int[][] {
			{ 8367, -2248, -763, -8758, 16447, 2422, -1527, 1550, 8053 },
			{ 0, 4028 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D2H", new int[][] {
			{ 5733, -911, -629, -7967, 15987, 2055, -3050, 4013, 7048 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D2HS", new int[][] {
			{ 5733, -911, -629, -7967, 15987, 2055, -3050, 4013, 7048 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D2X", new int[][] {
			{ 10231, -2768, -1254, -8302, 15900, 2551, -797, 681, 7148 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D2XS", new int[][] {
			{ 10231, -2768, -1254, -8302, 15900, 2551, -797, 681, 7148 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3", new int[][] {
			{ 8139, -2171, -663, -8747, 16541, 2295, -1925, 2008, 8093 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D300", new int[][] {
			{ 9030, -1992, -715, -8465, 16302, 2255, -2689, 3217, 8069 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3000", new int[][] {
			{ 8736, -2458, -935, -9075, 16894, 2251, -1354, 1242, 8263 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D300S", new int[][] {
			{ 9030, -1992, -715, -8465, 16302, 2255, -2689, 3217, 8069 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3100", new int[][] {
			{ 7911, -2167, -813, -5327, 13150, 2408, -1288, 2483, 7968 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3200", new int[][] {
			{ 7013, -1408, -635, -5268, 12902, 2640, -1470, 2801, 7379 },
			{ 0, 4025 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3300", new int[][] {
			{ 6988, -1384, -714, -5631, 13410, 2447, -1485, 2204, 7318 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3400", new int[][] {
			{ 6988, -1384, -714, -5631, 13410, 2447, -1485, 2204, 7318 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3500", new int[][] {
			{ 8821, -2938, -785, -4178, 12142, 2287, -824, 1651, 6860 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3X", new int[][] {
			{ 7171, -1986, -648, -8085, 15555, 2718, -2170, 2512, 7457 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D3S", new int[][] {
			{ 8828, -2406, -694, -4874, 12603, 2541, -660, 1509, 7587 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D4", new int[][] {
			{ 8598, -2848, -857, -5618, 13606, 2195, -1002, 1773, 7137 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D40", new int[][] {
			{ 6992, -1668, -806, -8138, 15748, 2543, -874, 850, 7897 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D40X", new int[][] {
			{ 8819, -2543, -911, -9025, 16928, 2151, -1329, 1213, 8449 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D4S", new int[][] {
			{ 8598, -2848, -857, -5618, 13606, 2195, -1002, 1773, 7137 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5", new int[][] {
			{ 9200, -3522, -992, -5755, 13803, 2117, -753, 1486, 6338 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D50", new int[][] {
			{ 7732, -2422, -789, -8238, 15884, 2498, -859, 783, 7330 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D500", new int[][] {
			{ 8813, -3210, -1036, -4703, 12868, 2021, -1054, 1940, 6129 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5000", new int[][] {
			{ 7309, -1403, -519, -8474, 16008, 2622, -2433, 2826, 8064 },
			{ 0, 3840 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5100", new int[][] {
			{ 8198, -2239, -724, -4871, 12389, 2798, -1043, 2050, 7181 },
			{ 0, 15846 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5200", new int[][] {
			{ 8322, -3112, -1047, -6367, 14342, 2179, -988, 1638, 6394 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5300", new int[][] {
			{ 6988, -1384, -714, -5631, 13410, 2447, -1485, 2204, 7318 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5500", new int[][] {
			{ 8821, -2938, -785, -4178, 12142, 2287, -824, 1651, 6860 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D5600", new int[][] {
			{ 8821, -2938, -785, -4178, 12142, 2287, -824, 1651, 6860 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D60", new int[][] {
			{ 8736, -2458, -935, -9075, 16894, 2251, -1354, 1242, 8263 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D600", new int[][] {
			{ 8178, -2245, -609, -4857, 12394, 2776, -1207, 2086, 7298 },
			{ 0, 15879 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D610", new int[][] {
			{ 8178, -2245, -609, -4857, 12394, 2776, -1207, 2086, 7298 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D70", new int[][] {
			{ 7732, -2422, -789, -8238, 15884, 2498, -859, 783, 7330 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D700", new int[][] {
			{ 8139, -2171, -663, -8747, 16541, 2295, -1925, 2008, 8093 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D7000", new int[][] {
			{ 8198, -2239, -724, -4871, 12389, 2798, -1043, 2050, 7181 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D70S", new int[][] {
			{ 7732, -2422, -789, -8238, 15884, 2498, -859, 783, 7330 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D7100", new int[][] {
			{ 8322, -3112, -1047, -6367, 14342, 2179, -988, 1638, 6394 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D7200", new int[][] {
			{ 8322, -3112, -1047, -6367, 14342, 2179, -988, 1638, 6394 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D750", new int[][] {
			{ 9020, -2890, -715, -4535, 12436, 2348, -934, 1919, 7086 },
			{ 600, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D7500", new int[][] {
			{ 8813, -3210, -1036, -4703, 12868, 2021, -1054, 1940, 6129 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D780", new int[][] {
			{ 9943, -3269, -839, -5323, 13269, 2259, -1198, 2083, 7557 },
			{ 600, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D80", new int[][] {
			{ 8629, -2410, -883, -9055, 16940, 2171, -1490, 1363, 8520 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D800", new int[][] {
			{ 7866, -2108, -555, -4869, 12483, 2681, -1176, 2069, 7501 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D800E", new int[][] {
			{ 7866, -2108, -555, -4869, 12483, 2681, -1176, 2069, 7501 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D810", new int[][] {
			{ 9369, -3195, -791, -4488, 12430, 2301, -893, 1796, 6872 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D810A", new int[][] {
			{ 11973, -5685, -888, -1965, 10326, 1901, -115, 1123, 7169 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D850", new int[][] {
			{ 10405, -3755, -1270, -5461, 13787, 1793, -1040, 2015, 6785 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON D90", new int[][] {
			{ 7309, -1403, -519, -8474, 16008, 2622, -2434, 2826, 8064 },
			{ 0, 3840 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON DF", new int[][] {
			{ 8598, -2848, -857, -5618, 13606, 2195, -1002, 1773, 7137 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON Z 50", new int[][] {
			{ 11640, -4829, -1079, -5107, 13006, 2325, -972, 1711, 7380 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON Z 6", new int[][] {
			{ 9943, -3269, -839, -5323, 13269, 2259, -1198, 2083, 7557 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
		matrices.put("NIKON Z 7", new int[][] {
			{ 10405, -3755, -1270, -5461, 13787, 1793, -1040, 2015, 6785 },
			{ 0, 0 },
			{ 0, 0, 0, 0, 0 },
		});
	}

	/**
	 * Open the given .NEF file for reading.
	 *
	 * @param file
	 * @throws FileNotFoundException
	 */
	public void openFile(File file) throws FileNotFoundException {

		// Reset because loadFromImage or setRaster on an earlier image may have set it.
		floatData = false;
		this.file = new RandomAccessFile(file, "r");
		imageStream = new FileImageInputStream(this.file);
		reader = new FileDataReader(imageStream);
	}

	/**
	 * Read the IFDs of the .NEF file.
	 *
	 * @return the metadata text
	 * @throws IOException
	 */
	public String readMetadata() throws IOException {

		int offset = 0;
		int ifdIndex = 0;
		reader.seek(offset);
		TiffDirectory ifd;

		// Read the byte order mark
		version = TagValueReader.readByteOrder(reader);

		// Read the IFDs
		reader.seek(4);
		// An offset of 0 ends the chain. A sixth IFD throws IndexOutOfBoundsException at the array
		// store, which stops the reading.
		while ((offset = TagValueReader.readIfdOffset(reader, version)) != 0) {
			try {
				ifd = new TiffDirectory(reader, version, 0, offset, ifdIndex++, "IFD");
				ifds[ifdIndex - 1] = ifd;
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}

		// Build the metadata text
		String metadata = "Nikon NEF IFDs, Exif, MakerNote";
		// Needs at least one IFD; with none, ifds[0] is null here.
		metadata += "\n" + ifds[0].description;

		if (ifds[0].exifDirectory != null) {
			metadata += "\n" + ifds[0].exifDirectory.description;
			if (ifds[0].exifDirectory.nikonNote != null && ifds[0].exifDirectory.nikonNote.description != null) {
				metadata += "\n" + ifds[0].exifDirectory.nikonNote.description;
			}
		}

		if (ifds[0].gpsDirectory != null) {
			metadata += "\n" + ifds[0].gpsDirectory.description;
		}

		for (int i = 0; i < ifds[0].subIfdCount; i++) {
			if (ifds[0].subIfds[i] != null && ifds[0].subIfds[i].description != null) {
				metadata += "\n" + ifds[0].subIfds[i].description;
			}
		}

		// Append the remaining IFDs
		for (int i = 1; i < ifds.length; i++) {
			if (ifds[i] != null && ifds[i].description != null) {
				metadata += "\n" + ifds[i].description;
			}
		}

		return metadata;
	}

	/**
	 * Extract needed tags from the IFDs: the raw image is the full resolution CFA subIFD (or IFD0
	 * itself in old files).
	 */
	public void extractTags() {

		rawIfd = ifds[0];
		for (int i = 0; i < ifds[0].subIfdCount; i++) {
			// newSubfileType 0 with photometric interpretation 32803 marks the full resolution CFA
			// image. The last matching subIFD wins, and without one IFD0 stays the raw IFD.
			if (ifds[0].subIfds[i] != null && ifds[0].subIfds[i].newSubfileType == 0
					&& ifds[0].subIfds[i].photometricInterpretation == 32803) {
				rawIfd = ifds[0].subIfds[i];
			}
		}
		rawWidth = rawIfd.imageWidth;
		rawHeight = rawIfd.imageLength;
		// Without a BitsPerSample tag the precision is taken as 12.
		bitsPerSample = rawIfd.bitsPerSample != null ? rawIfd.bitsPerSample[0] : 12;
		compression = rawIfd.compression;
		rawDataOffset = rawIfd.stripOffset;
		rawDataLength = rawIfd.stripByteCounts;
		// Upper-cased and trimmed so that it matches the table keys, such as "NIKON D850".
		cameraModel = ifds[0].model.toUpperCase().trim();
		// A model missing from the table leaves cameraMatrixInts and cropBorders null, so the
		// colour matrix step converts nothing and no border is cropped.
		int[][] cameraData = (int[][]) matrices.get(cameraModel);
		if (cameraData != null) {
			cameraMatrixInts = cameraData[0];
			cropBorders = cameraData[2];
		}

		makerNote = ifds[0].exifDirectory != null ? ifds[0].exifDirectory.nikonNote : null;
		// The MakerNote gives the red and blue levels relative to green.
		whiteBalance = new double[] { 1.0, 1.0, 1.0, 1.0 };
		colorSpaceId = 1;
		if (makerNote != null) {
			if (makerNote.whiteBalanceRbLevels != null && makerNote.whiteBalanceRbLevels.length >= 2) {
				// Red goes to index 0 and blue to index 3; the two greens at 1 and 2 stay at 1.0.
				whiteBalance[0] = makerNote.whiteBalanceRbLevels[0];
				whiteBalance[3] = makerNote.whiteBalanceRbLevels[1];
			}
			// Any value other than 2 is later treated as sRGB.
			colorSpaceId = makerNote.colorSpace;
		}

		// Indices 1 and 4 are never keys: they are the after-split trees, reached as the stored
		// index plus 1. decodeCompressed looks up a new CompressionSetting, so it finds these
		// entries only by equal value and uses tree 0 when none matches.
		trees.put(new CompressionSetting(this, CompressionMode.LOSSY, 12), 0);
		trees.put(new CompressionSetting(this, CompressionMode.LOSSLESS, 12), 2);
		trees.put(new CompressionSetting(this, CompressionMode.LOSSY, 14), 3);
		trees.put(new CompressionSetting(this, CompressionMode.LOSSLESS, 14), 5);
	}

	/**
	 * Select the matrix to convert from camera RGB to output color space.
	 */
	public void selectColorMatrix() {

		if (colorSpaceId == 1) {
			colorSpace = "sRGB";
			colorSpaceMatrix = srgbMatrix;
		} else if (colorSpaceId == 2) {
			colorSpace = "Adobe RGB";
			colorSpaceMatrix = adobeRgbMatrix;
		} else {
			colorSpace = "sRGB";
			colorSpaceMatrix = srgbMatrix;
		}
	}

	/**
	 * Finds the Bayer color pattern of the opened .NEF file from its CFAPattern tag.
	 */
	public String detectPattern() {

		// The generic color filter array
		cfaIndices = new int[] { 0, 1, 1, 2 };
		// Each value is taken as 0 red, 1 green, 2 blue, in the order top left, top right, bottom
		// left, bottom right. Example: {0, 1, 1, 2} gives "RGGB". A value above 2 makes
		// patternName throw.
		if (rawIfd.cfaPattern != null && rawIfd.cfaPattern.length >= 4) {
			for (int i = 0; i < 4; i++) {
				cfaIndices[i] = rawIfd.cfaPattern[i];
			}
		}
		pattern = patternName(cfaIndices);

		return pattern;
	}

	private static String patternName(int[] cfa) {
		String letters = "RGB";
		String name = "";
		for (int i = 0; i < 4; i++) {
			name += letters.charAt(cfa[i]);
		}
		return name;
	}

	public String getCameraModel() {
		return cameraModel;
	}

	public int getOrientation() {
		return ifds[0].orientation;
	}

	public double getIso() {
		// An Exif ISO of -1 means none was read; the MakerNote value is then used.
		if (ifds[0].exifDirectory.isoSpeed == -1 && makerNote != null) {
			return makerNote.isoValue;
		}
		return ifds[0].exifDirectory.isoSpeed;
	}

	public double getExposure() {
		return ifds[0].exifDirectory.exposureTime;
	}

	public String getTimeOfExposure() {
		return ifds[0].exifDirectory.dateTimeOriginal;
	}

	/**
	 * @return crop width, crop height, raw width and raw height.
	 */
	public int[] getCropDimensions() {

		int[] crop = new int[4];
		int left = 0, right = 0, top = 0, bottom = 0;
		if (cropBorders != null && cropBorders[0] != 0) {
			left = cropBorders[1];
			right = cropBorders[2];
			top = cropBorders[3];
			bottom = cropBorders[4];
		}
		// Example: a raw width of 6048 with left 4 and right 44 gives a crop width of 6000.
		// Without borders in the table the crop is the full raw size.
		crop[0] = rawWidth - left - right;
		crop[1] = rawHeight - top - bottom;
		crop[2] = rawWidth;
		crop[3] = rawHeight;

		return crop;
	}

	/**
	 * @return the bits per raw sample.
	 */
	public int readPrecision() {
		return bitsPerSample;
	}

	public String getColorSpaceName() {
		String name;
		if (colorSpaceId == 1) {
			name = "sRGB";
		} else if (colorSpaceId == 2) {
			name = "Adobe RGB";
		} else {
			name = "sRGB";
		}
		return name;
	}

	/**
	 * Determine the black and white level: from the table when it has them, else 0 and the top of
	 * the linearization curve (or of the sample precision).
	 */
	public void computeLevels() {

		int[][] cameraData = (int[][]) matrices.get(cameraModel);
		blackLevel = 0;
		maxValue = 0;
		if (cameraData != null) {
			blackLevel = cameraData[1][0];
			maxValue = cameraData[1][1];
		}

		curve = new int[0x10000];
		for (int i = 0; i < curve.length; i++) {
			curve[i] = i;
		}
		// One past the largest sample value: 12 bits give 4096, 14 bits give 16384.
		int max = (1 << bitsPerSample) & 0x7fff;
		if (compression == 34713 && makerNote != null && makerNote.hasLinearizationTable) {
			int ver0 = makerNote.linearizationByte1;
			int ver1 = makerNote.linearizationByte2;
			int csize = makerNote.linearizationPointCount;
			int step = 0;
			if (csize > 1) {
				// Example: 14 bits and 683 points give a step of 16384 / 682 = 24.
				step = max / (csize - 1);
			}
			if (ver0 == 0x44 && ver1 == 0x20 && step > 0) {
				// Points every step values, linear in between.
				for (int i = 0; i < csize; i++) {
					// Points are placed at 0, step, 2 * step and so on.
					curve[i * step] = makerNote.linearizationPoints[i] & 0xffff;
				}
				for (int i = 0; i < max; i++) {
					// Each value mixes the point at or below it and the next point by distance.
					// Example with step 24: i = 30 gives (curve[24] * 18 + curve[48] * 6) / 24.
					// Values at a multiple of step keep their point.
					curve[i] = (curve[i - i % step] * (step - i % step) + curve[i - i % step + step] * (i % step)) / step;
				}
			} else if (ver0 != 0x46 && csize <= 0x4001) {
				for (int i = 0; i < csize; i++) {
					curve[i] = makerNote.linearizationPoints[i] & 0xffff;
				}
				max = csize;
			}
		}
		// A flat end of the curve is not used.
		while (max > 1 && curve[max - 2] == curve[max - 1]) {
			max--;
		}
		// A table white level is kept; 0 means unknown and takes the top of the curve.
		if (maxValue == 0) {
			maxValue = curve[max - 1];
		}
	}

	/**
	 * Apply the provided white balance.
	 *
	 * @param redGain The red multiplier.
	 * @param greenGain The multiplier for both green components.
	 * @param blueGain The blue multiplier.
	 * @param fromCamera Also apply the camera's white balance.
	 */
	public void applyWhiteBalance(double redGain, double greenGain, double blueGain, boolean fromCamera) {
		if (fromCamera) {
			// The gains multiply into the stored ones, so a second call applies them again. Only
			// construction sets them back to 1.0.
			this.redGain *= whiteBalance[0] * redGain;
			this.green1Gain *= whiteBalance[1] * greenGain;
			this.green2Gain *= whiteBalance[2] * greenGain;
			this.blueGain *= whiteBalance[3] * blueGain;
		} else if (fromCamera == false) {
			this.redGain *= redGain;
			this.green1Gain *= greenGain;
			this.green2Gain *= greenGain;
			this.blueGain *= blueGain;
		}
	}

	/**
	 * Compute the scale factor that puts the black to white range on 16 bits.
	 *
	 * @param subtractPedestal Pass true to subtract the black level from each pixel.
	 */
	public void computeScale(boolean subtractPedestal) {

		// Needs computeLevels to have run first, since it sets blackLevel and maxValue.
		pedestal = blackLevel;
		// The black level stays available here even when it is not subtracted.
		savedPedestal = pedestal;
		if (subtractPedestal == false) {
			pedestal = 0;
		}

		// Example: a white level of 15520 and a pedestal of 600 give 65535 / 14920, about 4.392. A
		// white level equal to the pedestal gives an infinite factor.
		scaleFactor = 65535.0 / (maxValue - pedestal);
		redGain *= scaleFactor;
		green1Gain *= scaleFactor;
		green2Gain *= scaleFactor;
		blueGain *= scaleFactor;
	}

	/**
	 * @return A three-element double[] with the scale factors.
	 */
	public double[] getScaleVector() {

		double[] scale = new double[3];
		scale[0] = scaleFactor;
		scale[1] = 16.0;
		scale[2] = scaleFactor;

		return scale;
	}

	public String getPattern() {
		return pattern;
	}

	public int getSavedPedestal() {
		return savedPedestal;
	}

	public int getPedestal() {
		return pedestal;
	}

	public double[] getGains() {
		double[] gains = new double[4];
		gains[0] = redGain;
		gains[1] = green1Gain;
		gains[2] = green2Gain;
		gains[3] = blueGain;
		return gains;
	}

	/**
	 * Decode the raw samples into an interleaved 16-bit raster, each sample in the band of its
	 * filter colour.
	 *
	 * @param bayerPattern Overrides the file's Bayer pattern if it is RGGB, GBRG, BGGR or GRBG.
	 * @throws IOException
	 */
	public void decodeImage(String bayerPattern) throws IOException {

		// Override with user's choice
		if (bayerPattern.equals("RGGB")) {
			cfaIndices = new int[] { 0, 1, 1, 2};
			pattern = "RGGB";
		} else if (bayerPattern.equals("GBRG")) {
			cfaIndices = new int[] { 1, 2, 0, 1};
			pattern = "GBRG";
		} else if (bayerPattern.equals("BGGR")) {
			cfaIndices = new int[] { 2, 1, 1, 0};
			pattern = "BGGR";
		} else if (bayerPattern.equals("GRBG")) {
			cfaIndices = new int[] { 1, 0, 2, 1};
			pattern = "GRBG";
		}

		int[] bandOffsets = new int[] { 0, 1, 2 };
		channelCount = bandOffsets.length;
		// Three samples per pixel, so rows are 3 * rawWidth apart. Each pixel gets only the sample
		// of its filter colour; the other two stay 0.
		rowStride = channelCount * rawWidth;
		raster = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, rawWidth, rawHeight,
				rowStride, channelCount, bandOffsets, null);
		rawSamples = ((DataBufferUShort) raster.getDataBuffer()).getData();

		if (compression == 34713) {
			decodeCompressed();
		} else {
			decodeUncompressed();
		}
	}

	private void putSample(int row, int col, int value) {
		// The 2x2 position picks the band. Example with RGGB at row 1, col 0: index 2 holds 1, so
		// the value goes to the green band. The short cast keeps the low 16 bits, which are read
		// back as unsigned.
		rawSamples[row * rowStride + col * channelCount + cfaIndices[(row % 2) * 2 + (col % 2)]] = (short) value;
	}

	/**
	 * Nikon's compressed data: per row, a Huffman coded difference to the previous sample of the
	 * same colour, the first two of a row to the first two of the row two above, then looked up in
	 * the linearization curve.
	 */
	private void decodeCompressed() throws IOException {

		// Only called for compression 34713; it needs the MakerNote and its linearization
		// coefficients.
		int ver0 = makerNote.linearizationByte1;
		int split = 0;
		// Only version 0x44 0x20 switches trees; a split of 0 keeps one tree for all rows.
		if (ver0 == 0x44 && makerNote.linearizationByte2 == 0x20) {
			split = makerNote.linearizationSplit;
		}
		CompressionMode mode = ver0 == 0x46 ? CompressionMode.LOSSLESS : CompressionMode.LOSSY;
		Integer treeIndex = trees.get(new CompressionSetting(this, mode, bitsPerSample));
		int tree = treeIndex != null ? treeIndex : 0;

		// vpred holds the running first two values of even and odd rows, seeded from the
		// MakerNote. hpred holds the last value of each column parity in the current row.
		int[][] vpred = new int[2][2];
		vpred[0][0] = makerNote.linearizationCoefficients[0] & 0xffff;
		vpred[0][1] = makerNote.linearizationCoefficients[1] & 0xffff;
		vpred[1][0] = makerNote.linearizationCoefficients[2] & 0xffff;
		vpred[1][1] = makerNote.linearizationCoefficients[3] & 0xffff;
		int[] hpred = new int[2];

		HuffmanTable table = buildTree(tree);
		reader.setBitReading(false);
		reader.seek(rawDataOffset);
		// The bit stream runs on from row to row, with no reset or padding between rows.
		for (int row = 0; row < rawHeight; row++) {
			if (split != 0 && row == split) {
				// From the split row on, the tree after the base one is used.
				table = buildTree(tree + 1);
			}
			for (int col = 0; col < rawWidth; col++) {
				int symbol = table.decodeLength(reader);
				// The low 4 bits are the total length of the difference, the high bits how many of
				// its low bits are not stored. Example: symbol 0x39 has length 9 with 3 implied
				// bits, so 6 bits are read.
				int len = symbol & 15;
				int shl = symbol >> 4;
				// Implied low bits are filled with their midpoint: with 3 of them, the value read
				// becomes (bits << 3) + 4. With none it is the bits as read.
				int diff = (((int) reader.readBits(len - shl) << 1) + 1) << shl >> 1;
				// A clear top bit marks a negative difference. Example: length 3 with bits 010
				// gives 2 - 7 = -5.
				if ((diff & (1 << (len - 1))) == 0) {
					diff -= (1 << len) - (shl == 0 ? 1 : 0);
				}
				if (col < 2) {
					// Predictors wrap at 16 bits.
					vpred[row & 1][col] = (vpred[row & 1][col] + diff) & 0xffff;
					hpred[col] = vpred[row & 1][col];
				} else {
					hpred[col & 1] = (hpred[col & 1] + diff) & 0xffff;
				}
				// The short cast reads the predictor as signed, so a wrapped value above 0x7fff
				// becomes negative and clamps to 0. Values are held to 0..0x3fff before the curve
				// lookup.
				int value = (short) hpred[col & 1];
				if (value < 0) {
					value = 0;
				}
				if (value > 0x3fff) {
					value = 0x3fff;
				}
				putSample(row, col, curve[value]);
			}
		}
	}

	private static HuffmanTable buildTree(int index) {
		// 16 code length counts plus up to 16 symbols; the trees here have at most 15 symbols, and
		// unused bytes stay 0.
		byte[] data = new byte[32];
		for (int i = 0; i < nikonTrees[index].length; i++) {
			data[i] = (byte) nikonTrees[index][i];
		}
		return new HuffmanTable().build(data, 0);
	}

	/**
	 * Uncompressed data: 16-bit words in the file's byte order, or samples packed at the sample
	 * precision, most significant bit first.
	 */
	private void decodeUncompressed() throws IOException {

		reader.setBitReading(false);
		reader.seek(rawDataOffset);
		// At least 2 bytes per sample means 16-bit words; less means packed samples. Example: 6000
		// x 4000 needs 48,000,000 bytes for words. The long cast keeps the product from
		// overflowing int.
		if ((long) rawDataLength >= (long) rawWidth * rawHeight * 2) {
			// A version of 0x4949 selects little-endian, any other value big-endian.
			reader.setByteOrder(version == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			for (int row = 0; row < rawHeight; row++) {
				for (int col = 0; col < rawWidth; col++) {
					putSample(row, col, reader.readUnsignedShort());
				}
			}
		} else {
			for (int row = 0; row < rawHeight; row++) {
				for (int col = 0; col < rawWidth; col++) {
					putSample(row, col, (int) reader.readBits(bitsPerSample));
				}
			}
		}
	}

	/**
	 * Apply the camera matrix combined with the output
	 * color space matrix to convert the samples from
	 * camera RGB to output RGB.
	 */
	public void applyColorMatrix() {

		if (cameraMatrixInts != null) {

			// Camera RGB to output RGB
			double[][] cameraMatrix = toMatrix3x3(cameraMatrixInts);
			// The table matrix maps XYZ to camera RGB, so this product maps output RGB to camera
			// RGB, and its inverse goes from camera to output RGB. With rows normalised to sum to
			// 1, the inverse rows sum to 1 as well, so equal r, g and b stay equal.
			double[][] combined = multiply(cameraMatrix, colorSpaceMatrix);
			combined = normalizeRows(combined);
			// A singular matrix gives the identity and leaves the samples unchanged.
			double[][] inverse = invert3x3(combined);

			for (int row = 0; row < rawHeight; row++) {
				int rowStart = row * rowStride;
				for (int col = 0; col < rawWidth; col++) {
					int i = rowStart + col * channelCount;
					double r = rawSamples[i] & 0xffff;
					double g = rawSamples[i + 1] & 0xffff;
					double b = rawSamples[i + 2] & 0xffff;
					rawSamples[i] = clampToShort(inverse[0][0] * r + inverse[0][1] * g + inverse[0][2] * b);
					rawSamples[i + 1] = clampToShort(inverse[1][0] * r + inverse[1][1] * g + inverse[1][2] * b);
					rawSamples[i + 2] = clampToShort(inverse[2][0] * r + inverse[2][1] * g + inverse[2][2] * b);
				}
			}
		}

		// The raster still holds the converted data. A second call finds cameraMatrixInts null and
		// converts nothing.
		rawSamples = null;
		cameraMatrixInts = null;
		colorSpaceMatrix = null;
	}

	/**
	 * Load samples from the given BufferedImage.
	 *
	 * @param image
	 */
	public void loadFromImage(BufferedImage image) {

		rawSamples = null;
		raster = null;
		raster = image.getRaster();
		// Data types other than ushort and float leave both sample arrays null.
		if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
			rawSamples = ((DataBufferUShort)raster.getDataBuffer()).getData();
		} else if (raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
			floatData = true;
			floatSamples = ((DataBufferFloat)raster.getDataBuffer()).getData();
		}
	}

	/**
	 * Generate an sRGB image from the raw data.
	 */
	public void createImage() {
		image = ColorImages.createSrgbImage(raster);
	}

	/**
	 * Convert the image vector values back to an image.
	 * Attempt to load the accurate color space, but use
	 * the default sRGB if that fails.
	 */
	public void createColoredImage() {

		try {
			image = ColorImages.loadColorSpaceImage(raster, colorSpace);
		} catch (IOException e) {
			createImage();
		}
	}

	/**
	 * Apply the lookup table of the output color space to the image.
	 */
	public void applyToneCurve() {

		LookupOp op = null;
		if (colorSpace.equals("Adobe RGB")) {
			op = new LookupOp(AstroPixelProcessor.gammaTables.getGammaTable(), null);
		} else {
			op = new LookupOp(AstroPixelProcessor.gammaTables.getSrgbTable(), null);
		}

		// A null destination makes the filter create a new image, which replaces the old one.
		image = op.filter(image, null);
	}

	/**
	 * Compute the borders to crop and optionally crop the final image to them.
	 *
	 * @param algorithm demosaic algorithm; the borders are halved for the fifth one
	 * @param doCrop Whether to actually crop the final image.
	 * @return A four-element int[] with the left, right, top and bottom margins.
	 */
	public int[] computeCrop(String algorithm, boolean doCrop) {

		int[] crop = new int[4];
		int left = 0, right = 0, top = 0, bottom = 0;
		if (cropBorders != null && cropBorders[0] != 0) {
			left = cropBorders[1];
			right = cropBorders[2];
			top = cropBorders[3];
			bottom = cropBorders[4];
		}
		// Example: borders 10, 6, 7 and 3 become 5, 3, 3 and 1.
		if (algorithm.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
			left = left / 2;
			right = right / 2;
			top = top / 2;
			bottom = bottom / 2;
		}

		// Make the left and top margins multiples of d.
		int d = 4;
		int m;

		// Move the remainder of the left margin to the right margin.
		m = left % d;
		if (m != 0) {
			left = left - m;
			right = right + m;
		}
		crop[0] = left;
		crop[1] = right;

		// Move the remainder of the top margin to the bottom margin.
		m = top % d;
		if (m != 0) {
			top = top - m;
			bottom = bottom + m;
		}
		crop[2] = top;
		crop[3] = bottom;

		if (doCrop) {
			// The subimage shares its data with the uncropped image.
			image = image.getSubimage(left, top, image.getWidth() - left - right,
					image.getHeight() - top - bottom);
		}

		return crop;
	}

	/**
	 * Call this after the final image has been saved to a file.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Afterwards ifds is null, so this instance cannot read another file.
		if (reader != null) {
			reader.close();
			imageStream.close();
			file.close();
		}
		reader = null;
		imageStream = null;
		file = null;
		ifds = null;
		rawIfd = null;
		makerNote = null;
		whiteBalance = null;
		cameraModel = null;
		curve = null;
		raster = null;
		rawSamples = null;
		floatSamples = null;
		pattern = null;
		cameraMatrixInts = null;
		colorSpaceMatrix = null;
		colorSpace = null;
		image = null;
	}

	public BufferedImage getImage() {
		return image;
	}

	public WritableRaster getRaster() {
		return raster;
	}

	public void setRaster(WritableRaster raster) {
		this.raster = raster;
		if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
			rawSamples = ((DataBufferUShort)this.raster.getDataBuffer()).getData();
		} else if (this.raster.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
			floatData = true;
			floatSamples = ((DataBufferFloat)this.raster.getDataBuffer()).getData();
		}
		rawWidth = this.raster.getWidth();
		rawHeight = this.raster.getHeight();
		// channelCount must already have been set by decodeImage.
		rowStride = rawWidth * channelCount;
	}

	/**
	 * Clamps a double to the range of an unsigned short.
	 */
	private static final short clampToShort(double value) {

		if (value > 65535)
			value = 65535;
		if (value < 0)
			value = 0;

		// The cast drops the fraction, so 1234.9 becomes 1234. 65535 is stored as the short -1,
		// which & 0xffff reads back as 65535.
		return (short) value;
	}

	/**
	 * Converts an int[9] to a double[3][3].
	 *
	 * @param matrix Array containing a 3x3 matrix stored in row major
	 *               order, multiplied by 10000.
	 * @return A 3x3 double[][] matrix.
	 */
	public static final double[][] toMatrix3x3(int[] matrix) {

		double[][] array = new double[3][3];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Example: 8198 becomes 0.8198.
				array[row][col] = matrix[(row * 3) + col] / 10000.0;
			}
		}

		return array;
	}

	private static final double[][] multiply(final double[][] matrix1, final double[][] matrix2) {

		double[][] product = new double[3][3];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				product[row][col] = matrix1[row][0] * matrix2[0][col] + matrix1[row][1] * matrix2[1][col]
						+ matrix1[row][2] * matrix2[2][col];
			}
		}
		return product;
	}

	private static final double[][] normalizeRows(final double[][] matrix) {

		double[][] normalized = new double[3][3];
		for (int row = 0; row < 3; row++) {
			// A row summing to 0 fills that row with infinite or NaN values.
			double sum = matrix[row][0] + matrix[row][1] + matrix[row][2];
			normalized[row][0] = matrix[row][0] / sum;
			normalized[row][1] = matrix[row][1] / sum;
			normalized[row][2] = matrix[row][2] / sum;
		}
		return normalized;
	}

	/**
	 * Computes the inverse of the given 3x3 matrix.
	 *
	 * @return The inverse matrix, or the identity if the matrix is singular.
	 */
	private static final double[][] invert3x3(final double[][] m) {

		double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
		double[][] inverse = new double[3][3];
		// Only an exact 0 counts; a nearly singular matrix is still inverted.
		if (det == 0.0) {
			for (int i = 0; i < 3; i++) {
				inverse[i][i] = 1;
			}
			return inverse;
		}
		inverse[0][0] = (m[1][1] * m[2][2] - m[1][2] * m[2][1]) / det;
		inverse[0][1] = (m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det;
		inverse[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det;
		inverse[1][0] = (m[1][2] * m[2][0] - m[1][0] * m[2][2]) / det;
		inverse[1][1] = (m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det;
		inverse[1][2] = (m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det;
		inverse[2][0] = (m[1][0] * m[2][1] - m[1][1] * m[2][0]) / det;
		inverse[2][1] = (m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det;
		inverse[2][2] = (m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det;
		return inverse;
	}
}
