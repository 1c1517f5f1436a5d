/*
 * Decodes a Canon CR2 raw file into a 16-bit, three-channel raster and then turns it into a
 * colour-managed BufferedImage. The instance keeps all state in fields, so its methods must run in
 * order. openFile opens the streams, and readMetadata parses the TIFF directories. extractTags
 * copies sensor size, borders, slices, white balance and the strip offset out of those
 * directories. decodeImage unpacks the lossless JPEG into the raster, putting each Bayer sample
 * into one colour channel. computeScale, applyColorMatrix, createImage or createColoredImage,
 * applyToneCurve and computeCrop then refine the image, and close releases everything.
 */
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.stream.FileImageInputStream;

import unnamed.FileDataReader;
import unnamed.HuffmanTable;
import unnamed.ColorImages;
import unnamed.RandomAccessReader;
import unnamed.TagValueReader;
import unnamed.TiffDirectory;

public class CanonCr2Decoder {
	/**
	 * The reader wraps imageStream, which wraps file; close shuts all three in that order.
	 */
	public RandomAccessReader reader;
	public RandomAccessFile file;
	public FileImageInputStream imageStream;
	public short version;
	/**
	 * Holds at most five directories; readMetadata stops collecting when a sixth would not fit.
	 */
	private TiffDirectory[] ifds = new TiffDirectory[5];
	private int rawWidth;
	private int rawHeight;
	private int bitDepth;
	/**
	 * Taken from the fourth directory; decodeImage reads only elements 1 and 2, then clears the
	 * field.
	 */
	private int[] sliceWidths;
	private double[] whiteBalance; // Red, Green 1, Green 2, Blue
	private int[] activeArea; // [1] width, [2] height, [5..8] left, top, right, bottom borders
	private int colorSpaceId; // 1=sRGB, 2=Adobe RGB
	private long rawDataOffset;
	private String cameraModel;
	/**
	 * The four gains start at 1.0 and are only multiplied, by applyWhiteBalance and computeScale,
	 * so repeated calls compound.
	 */
	private double redGain = 1.0;
	private double green1Gain = 1.0;
	private double green2Gain = 1.0;
	private double blueGain = 1.0;
	/**
	 * Maps the range from pedestal to maxValue onto 0..65535; set by computeScale.
	 */
	private double scaleFactor;
	/**
	 * White level chosen by decodeImage: the camera table value, or (1 << precision) - 1 when the
	 * table holds 0 or the caller asks for the full range.
	 */
	private int maxValue;
	private int pedestal;
	/**
	 * Keeps the measured black level even when computeScale zeroes pedestal.
	 */
	private int savedPedestal;
	/**
	 * Interleaved ushort raster, three samples per pixel; rawSamples is its backing array, so
	 * writes to either one are seen by the other.
	 */
	private WritableRaster raster;
	private short[] rawSamples;
	private boolean floatData;
	private float[] floatSamples;
	/**
	 * Set by detectPattern and decodeImage to the name matching cfaIndices.
	 */
	String pattern = "";
	/**
	 * Samples per pixel in the raster; setRaster uses the value left by decodeImage to compute
	 * rowStride.
	 */
	int channelCount;
	private int rowStride;
	/**
	 * Nine camera matrix entries scaled by 10000; it stays null for models missing from the table,
	 * and then applyColorMatrix leaves the samples as they are.
	 */
	private int[] cameraMatrixInts = null;
	private double[][] colorSpaceMatrix;
	private String colorSpace = "";
	private BufferedImage image = null;
	/**
	 * Maps a 2x2 Bayer position to a raster channel (0 red, 1 green, 2 blue), indexed as (y % 2) *
	 * 2 + (x % 2).
	 */
	private int[] cfaIndices;
	private int dataType;
	private int[] bandOffsets;
	private int bandCount;
	
	/**
	 * Channel indices for the two layouts in the camera table, compared element by element to name
	 * the pattern.
	 */
	private static final int[] rggbPattern = { 0, 1, 1, 2 };
	private static final int[] gbrgPattern = { 1, 2, 0, 1 };
	
	/**
	 * Used as the output matrix when colorSpaceId is anything but 2.
	 */
	private static final double[][] srgbMatrix = {
	            {0.4124564, 0.3575761, 0.1804375},
	            {0.2126729, 0.7151522, 0.0721750},
	            {0.0193339, 0.1191920, 0.9503041}
	        };

	/**
	 * Used as the output matrix only when colorSpaceId is 2.
	 */
	private static final double[][] adobeRgbMatrix = {
            {0.5767309, 0.1855540, 0.1881852},
            {0.2973769, 0.6273491, 0.0752741},
            {0.0270343, 0.0706872, 0.9911085}
        };
	
	/**
	 * Static and shared by every instance; it is a raw Map, so lookups cast the value to int[][].
	 */
	@SuppressWarnings("rawtypes")
	public static final Map cameraDataTable = new ConcurrentHashMap<>();
	
	// key = EOS camera model, value = matrix, RGGB/GBRG pattern, white level (0 = use the precision)
	@SuppressWarnings("unchecked")
	public CanonCr2Decoder() {
		// Every construction puts the same entries again, which overwrites equal keys and leaves
		// the map's content unchanged.
		cameraDataTable.put("CANON EOS", new int[][] {
			{ 8197, -2000, -1118, -6714, 14335, 2592, -2536, 3178, 8266 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS-1D C", new int[][] {
			{ 6847, -614, -1014, -4669, 12737, 2139, -1197, 2488, 6846 },
			{ 0, 1, 1, 2 },
			{ 15438 },
		});
		cameraDataTable.put("CANON EOS-1D X", new int[][] {
			{ 6847, -614, -1014, -4669, 12737, 2139, -1197, 2488, 6846 },
			{ 0, 1, 1, 2 },
			{ 15438 },
		});
		cameraDataTable.put("CANON EOS-1D X MARK II", new int[][] {
			{ 7596, -978, -967, -4808, 12571, 2503, -1398, 2567, 5752 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS-1D", new int[][] {
			{ 6806, -179, -1020, -8097, 16415, 1687, -3267, 4236, 7690 },
			{ 0, 1, 1, 2 },
			{ 3616 },
		});
		cameraDataTable.put("CANON EOS-1D MARK II", new int[][] {
			{ 6264, -582, -724, -8312, 15948, 2504, -1744, 1919, 8664 },
			{ 0, 1, 1, 2 },
			{ 3712 },
		});
		cameraDataTable.put("CANON EOS-1D MARK II N", new int[][] {
			{ 6240, -466, -822, -8180, 15825, 2500, -1801, 1938, 8042 },
			{ 0, 1, 1, 2 },
			{ 3712 },
		});
		cameraDataTable.put("CANON EOS-1D MARK III", new int[][] {
			{ 6291, -540, -976, -8350, 16145, 2311, -1714, 1858, 7326 },
			{ 0, 1, 1, 2 },
			{ 15280 },
		});
		cameraDataTable.put("CANON EOS-1D MARK IV", new int[][] {
			{ 6014, -220, -795, -4109, 12014, 2361, -561, 1824, 5787 },
			{ 1, 2, 0, 1 },
			{ 15280 },
		});
		cameraDataTable.put("CANON EOS-1DS", new int[][] {
			{ 4374, 3631, -1743, -7520, 15212, 2472, -2892, 3632, 8161 },
			{ 0, 1, 1, 2 },
			{ 3616 },
		});
		cameraDataTable.put("CANON EOS-1DS MARK II", new int[][] {
			{ 6517, -602, -867, -8180, 15926, 2378, -1618, 1771, 7633 },
			{ 0, 1, 1, 2 },
			{ 3712 },
		});
		cameraDataTable.put("CANON EOS-1DS MARK III", new int[][] {
			{ 5859, -211, -930, -8255, 16017, 2353, -1732, 1887, 7448 },
			{ 0, 1, 1, 2 },
			{ 15280 },
		});
		cameraDataTable.put("CANON EOS 100D", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 14342 },
		});
		cameraDataTable.put("CANON EOS REBEL SL1", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 14342 },
		});
		cameraDataTable.put("CANON EOS KISS X7", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 14342 },
		});
		cameraDataTable.put("CANON EOS 200D", new int[][] {
			{ 7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS REBEL SL2", new int[][] {
			{ 7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS KISS X9", new int[][] {
			{ 7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 20DA", new int[][] {
			{ 14155, -5065, -1382, -6550, 14633, 2039, -1623, 1824, 6561 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 20D", new int[][] {
			{ 6599, -537, -891, -8071, 15783, 2424, -1983, 2234, 7462 },
			{ 0, 1, 1, 2 },
			{ 4095 },
		});
		cameraDataTable.put("CANON EOS 30D", new int[][] {
			{ 6257, -303, -1000, -7880, 15621, 2396, -1714, 1904, 7046 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 350D DIGITAL", new int[][] {
			{ 6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642 },
			{ 0, 1, 1, 2 },
			{ 4095 },
		});
		cameraDataTable.put("CANON EOS DIGITAL REBEL XT", new int[][] {
			{ 6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642 },
			{ 0, 1, 1, 2 },
			{ 4095 },
		});
		cameraDataTable.put("CANON EOS KISS DIGITAL N", new int[][] {
			{ 6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642 },
			{ 0, 1, 1, 2 },
			{ 4095 },
		});
		cameraDataTable.put("CANON EOS 40D", new int[][] {
			{ 6071, -747, -856, -7653, 15365, 2441, -2025, 2553, 7315 },
			{ 0, 1, 1, 2 },
			{ 16224 },
		});
		cameraDataTable.put("CANON EOS 400D DIGITAL", new int[][] {
			{ 7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796 },
			{ 0, 1, 1, 2 },
			{ 3726 },
		});
		cameraDataTable.put("CANON EOS DIGITAL REBEL XTI", new int[][] {
			{ 7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796 },
			{ 0, 1, 1, 2 },
			{ 3726 },
		});
		cameraDataTable.put("CANON EOS KISS DIGITAL X", new int[][] {
			{ 7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796 },
			{ 0, 1, 1, 2 },
			{ 3726 },
		});
		cameraDataTable.put("CANON EOS 450D", new int[][] {
			{ 5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427 },
			{ 0, 1, 1, 2 },
			{ 14605 },
		});
		cameraDataTable.put("CANON EOS REBEL XSI", new int[][] {
			{ 5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427 },
			{ 0, 1, 1, 2 },
			{ 14605 },
		});
		cameraDataTable.put("CANON EOS KISS X2", new int[][] {
			{ 5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427 },
			{ 0, 1, 1, 2 },
			{ 14605 },
		});
		cameraDataTable.put("CANON EOS 5D", new int[][] {
			{ 6347, -479, -972, -8297, 15954, 2480, -1968, 2131, 7649 },
			{ 0, 1, 1, 2 },
			{ 3692 },
		});
		cameraDataTable.put("CANON EOS 5D MARK II", new int[][] {
			{ 4716, 603, -830, -7798, 15474, 2480, -1496, 1937, 6651 },
			{ 1, 2, 0, 1 },
			{ 15600 },
		});
		cameraDataTable.put("CANON EOS 5D MARK III", new int[][] {
			{ 6722, -635, -963, -4287, 12460, 2028, -908, 2162, 5668 },
			{ 0, 1, 1, 2 },
			{ 15488 },
		});
		cameraDataTable.put("CANON EOS 5D MARK IV", new int[][] {
			{ 6446, -366, -864, -4436, 12204, 2513, -952, 2496, 6348 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 5DS", new int[][] {
			{ 6250, -711, -808, -5153, 12794, 2636, -1249, 2198, 5610 },
			{ 0, 1, 1, 2 },
			{ 15510 },
		});
		cameraDataTable.put("CANON EOS 5DS R", new int[][] {
			{ 6250, -711, -808, -5153, 12794, 2636, -1249, 2198, 5610 },
			{ 0, 1, 1, 2 },
			{ 15510 },
		});
		cameraDataTable.put("CANON EOS 50D", new int[][] {
			{ 4920, 616, -593, -6493, 13964, 2784, -1774, 3178, 7005 },
			{ 1, 2, 0, 1 },
			{ 15763 },
		});
		cameraDataTable.put("CANON EOS 500D", new int[][] {
			{ 4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561 },
			{ 0, 1, 1, 2 },
			{ 13433 },
		});
		cameraDataTable.put("CANON EOS REBEL T1I", new int[][] {
			{ 4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561 },
			{ 0, 1, 1, 2 },
			{ 13433 },
		});
		cameraDataTable.put("CANON EOS KISS X3", new int[][] {
			{ 4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561 },
			{ 0, 1, 1, 2 },
			{ 13433 },
		});
		cameraDataTable.put("CANON EOS 550D", new int[][] {
			{ 6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039 },
			{ 1, 2, 0, 1 },
			{ 15831 },
		});
		cameraDataTable.put("CANON EOS REBEL T2I", new int[][] {
			{ 6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039 },
			{ 1, 2, 0, 1 },
			{ 15831 },
		});
		cameraDataTable.put("CANON EOS KISS X4", new int[][] {
			{ 6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039 },
			{ 1, 2, 0, 1 },
			{ 15831 },
		});
		cameraDataTable.put("CANON EOS 6D", new int[][] {
			{ 7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758 },
			{ 0, 1, 1, 2 },
			{ 15490 },
		});
		cameraDataTable.put("CANON EOS 6D MARK II", new int[][] {
			{ 6875, -970, -932, -4691, 12459, 2501, -874, 1953, 5809 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 60D", new int[][] {
			{ 6719, -994, -925, -4408, 12426, 2211, -887, 2129, 6051 },
			{ 1, 2, 0, 1 },
			{ 12279 },
		});
		cameraDataTable.put("CANON EOS 60DA", new int[][] {
			{ 6719, -994, -925, -4408, 12426, 2211, -887, 2129, 6051 },
			{ 1, 2, 0, 1 },
			{ 12279 },
		});
		cameraDataTable.put("CANON EOS 600D", new int[][] {
			{ 6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS REBEL T3I", new int[][] {
			{ 6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS KISS X5", new int[][] {
			{ 6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS 650D", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 13645 },
		});
		cameraDataTable.put("CANON EOS REBEL T4I", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 13645 },
		});
		cameraDataTable.put("CANON EOS KISS X6I", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 13645 },
		});
		cameraDataTable.put("CANON EOS 7D", new int[][] {
			{ 6844, -996, -856, -3876, 11761, 2396, -593, 1772, 6198 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS 70D", new int[][] {
			{ 7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758 },
			{ 0, 1, 1, 2 },
			{ 15303 },
		});
		cameraDataTable.put("CANON EOS 77D", new int[][] {
			{ 7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758 },
			{ 0, 1, 1, 2 },
			{ 15303 },
		});
		cameraDataTable.put("CANON EOS 7D MARK II", new int[][] {
			{ 7268, -1082, -969, -4186, 11839, 2663, -825, 2029, 5839 },
			{ 0, 1, 1, 2 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS 700D", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 15360 },
		});
		cameraDataTable.put("CANON EOS REBEL T5I", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 15360 },
		});
		cameraDataTable.put("CANON EOS KISS X7I", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 15360 },
		});
		cameraDataTable.put("CANON EOS 750D", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 13966 },
		});
		cameraDataTable.put("CANON EOS REBEL T6I", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 13966 },
		});
		cameraDataTable.put("CANON EOS KISS X8I", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 13966 },
		});
		cameraDataTable.put("CANON EOS 760D", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 13583 },
		});
		cameraDataTable.put("CANON EOS REBEL T6S", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 13583 },
		});
		cameraDataTable.put("CANON EOS 8000D", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 13583 },
		});
		cameraDataTable.put("CANON EOS 80D", new int[][] {
			{ 7457, -671, -937, -4849, 12495, 2643, -1213, 2354, 5492 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 800D", new int[][] {
			{ 6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS REBEL T7I", new int[][] {
			{ 6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS KISS X9I", new int[][] {
			{ 6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 1000D", new int[][] {
			{ 6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533 },
			{ 0, 1, 1, 2 },
			{ 3651 },
		});
		cameraDataTable.put("CANON EOS REBEL XS", new int[][] {
			{ 6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533 },
			{ 0, 1, 1, 2 },
			{ 3651 },
		});
		cameraDataTable.put("CANON EOS KISS F", new int[][] {
			{ 6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533 },
			{ 0, 1, 1, 2 },
			{ 3651 },
		});
		cameraDataTable.put("CANON EOS 1100D", new int[][] {
			{ 6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728 },
			{ 0, 1, 1, 2 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS REBEL T3", new int[][] {
			{ 6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728 },
			{ 0, 1, 1, 2 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS KISS X50", new int[][] {
			{ 6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728 },
			{ 0, 1, 1, 2 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS 1200D", new int[][] {
			{ 6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931 },
			{ 1, 2, 0, 1 },
			{ 14274 },
		});
		cameraDataTable.put("CANON EOS REBEL T5", new int[][] {
			{ 6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931 },
			{ 1, 2, 0, 1 },
			{ 14274 },
		});
		cameraDataTable.put("CANON EOS KISS X70", new int[][] {
			{ 6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931 },
			{ 1, 2, 0, 1 },
			{ 14274 },
		});
		cameraDataTable.put("CANON EOS 1300D", new int[][] {
			{ 6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS REBEL T6", new int[][] {
			{ 6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS KISS X80", new int[][] {
			{ 6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162 },
			{ 1, 2, 0, 1 },
			{ 13584 },
		});
		cameraDataTable.put("CANON EOS 1500D", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS REBEL T7", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS KISS X90", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 2000D", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 3000D", new int[][] {
			{ 6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162 },
			{ 1, 2, 0, 1 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS 4000D", new int[][] {
			{ 6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162 },
			{ 1, 2, 0, 1 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS REBEL T100", new int[][] {
			{ 6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162 },
			{ 1, 2, 0, 1 },
			{ 0 },
		});
		cameraDataTable.put("CANON EOS M", new int[][] {
			{ 6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148 },
			{ 0, 1, 1, 2 },
			{ 13645 },
		});
		cameraDataTable.put("CANON EOS M3", new int[][] {
			{ 6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635 },
			{ 0, 1, 1, 2 },
			{ 0 }
		});
		cameraDataTable.put("CANON EOS M5", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 }
		});
		cameraDataTable.put("CANON EOS M6", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 }
		});
		cameraDataTable.put("CANON EOS M10", new int[][] {
			{ 6400, -480, -888, -5294, 13416, 2047, -1296, 2203, 6137 },
			{ 0, 1, 1, 2 },
			{ 0 }
		});
		cameraDataTable.put("CANON EOS M100", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 }
		});
		cameraDataTable.put("CANON EOS M50", new int[][] {
			{ 8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010 },
			{ 0, 1, 1, 2 },
			{ 0 }
		});
	}
	
	/**
	 * Open the given .CR2 file for reading.
	 * 
	 * @param file
	 * @throws FileNotFoundException
	 */
	public void openFile(File file) throws FileNotFoundException {
		
		// Reset here because loadFromImage and setRaster set it to true for float rasters.
		floatData = false;
		this.file = new RandomAccessFile(file, "r");
		imageStream = new FileImageInputStream(this.file);
		reader = new FileDataReader(imageStream);
	}
	
	/**
	 * Read metadata from the .CR2 file.
	 * 
	 * @return
	 * @throws IOException
	 */
	public String readMetadata() throws IOException {
		
		int offset = 0;
		int ifdIndex = 0;
		// Seeking to 0 before reading the byte order lets a reused reader start from the file
		// header.
		reader.seek(offset);
		TiffDirectory ifd;

		// Read the byte order mark
		version = TagValueReader.readByteOrder(reader);
		
		// Read the IFDs
		reader.seek(4);
		while ((offset = TagValueReader.readIfdOffset(reader, version)) != 0) {
			try {
				// The directory is built before it is stored, so a sixth one is parsed and then
				// dropped when the store throws ArrayIndexOutOfBoundsException, which ends the
				// loop.
				ifd = new TiffDirectory(reader, version, 0, offset, ifdIndex++, "IFD");
				ifds[ifdIndex - 1] = ifd;
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
		
		// Build the metadata text
		String metadata = "Canon CR2 IFDs, Exif, MakerNote";
		// ifds[0] must exist; the Exif, MakerNote and GPS parts are appended only when present.
		metadata += "\n" + ifds[0].description;
		
		if (ifds[0].exifDirectory != null) {
			metadata += "\n" + ifds[0].exifDirectory.description;
			if (ifds[0].exifDirectory.canonNote != null && ifds[0].exifDirectory.canonNote.description != null) {
				metadata += "\n" + ifds[0].exifDirectory.canonNote.description;
			}
		}
		
		if (ifds[0].gpsDirectory != null) {
			metadata += "\n" + ifds[0].gpsDirectory.description;
		}
		
		// Append the remaining IFDs
		if (ifds[1] != null && ifds[1].description != null) {
			metadata += "\n" + ifds[1].description;
		}
		if (ifds[2] != null && ifds[2].description != null) {
			metadata += "\n" +ifds[2].description;
		}
		if (ifds[3] != null && ifds[3].description != null) {
			metadata += "\n" +ifds[3].description;
		}
		if (ifds[4] != null && ifds[4].description != null) {
			metadata += "\n" +ifds[4].description;
		}

		return metadata;
	}
	
	/**
	 * Extract needed tags from the IFDs.
	 */
	public void extractTags() {
		
		// Requires readMetadata first; the Canon MakerNote sensor info supplies the raw size, and
		// ifds[3] supplies the raw strip offset and slice layout.
		rawWidth = ifds[0].exifDirectory.canonNote.sensorInfo[1];
		rawHeight = ifds[0].exifDirectory.canonNote.sensorInfo[2];
		sliceWidths = ifds[3].cr2Slices;
		whiteBalance = ifds[0].exifDirectory.canonNote.colorData;
		activeArea = ifds[0].exifDirectory.canonNote.sensorInfo;
		colorSpaceId = ifds[0].exifDirectory.canonNote.colorSpace;
		rawDataOffset = ifds[3].stripOffset;
		bitDepth = ifds[0].orientation;
		// Upper-cased and trimmed so it matches the keys of cameraDataTable.
		cameraModel = ifds[0].model.toUpperCase().trim();
	}
	
	/**
	 * Select the matrix to convert from camera RGB to output color space.
	 */
	public void selectColorMatrix() {
		
		// Any id other than 2 falls back to sRGB, so an unknown or missing id still gives a
		// matrix.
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
	 * Finds the Bayer color pattern
	 * for the opened .CR2 file.
	 */
	public String detectPattern() {
		
		// Also loads cameraMatrixInts, which applyColorMatrix needs; decodeImage repeats this
		// lookup, so calling this first is not needed for decoding.
		int[][] cameraData = (int[][]) cameraDataTable.get(cameraModel);
		if (cameraData != null) {
			cameraMatrixInts = cameraData[0];
			cfaIndices = cameraData[1];
			if (cfaIndices[0] == rggbPattern[0] && cfaIndices[1] == rggbPattern[1] &&
				cfaIndices[2] == rggbPattern[2] && cfaIndices[3] == rggbPattern[3]) {
				// A table layout matching neither constant would leave pattern at its previous
				// value.
				pattern = "RGGB";
			} else if (cfaIndices[0] == gbrgPattern[0] && cfaIndices[1] == gbrgPattern[1] &&
					   cfaIndices[2] == gbrgPattern[2] && cfaIndices[3] == gbrgPattern[3]) {
				pattern = "GBRG";
			}
		} else {
			// The generic color filter array
			cfaIndices = new int[] { 0, 1, 1, 2};
			pattern = "RGGB";
		}
		
		return pattern;
	}
	
	public String getCameraModel() {
		return cameraModel;
	}

	public int getBitDepth() {
		return bitDepth;
	}
	
	public double getExposureTime() {
		return ifds[0].exifDirectory.isoSpeed;
	}
	
	public double getApertureValue() {
		return ifds[0].exifDirectory.exposureTime;
	}
	
	public String getLensModel() {
		return ifds[0].exifDirectory.dateTimeOriginal;
	}
	
	public int[] getActiveArea() {
		
		// Element 0 works out to activeArea[7] - activeArea[5] + 1; for example, borders 84 and
		// 5267 give an active width of 5184. Element 1 is the active height in the same way, and
		// elements 2 and 3 are the full sensor size.
		int[] crop = new int[4];
		int left = activeArea[5];
		int right = activeArea[1] - 1 - activeArea[7];
		int top = activeArea[6];
		int bottom = activeArea[2] - 1 - activeArea[8];
		
		crop[0] = activeArea[1] - left - right;
		crop[1] = activeArea[2] - top - bottom;
		crop[2] = activeArea[1];
		crop[3] = activeArea[2];
		
		return crop;
	}
	
	/**
	 * Read the sample precision from the lossless JPEG SOF3 marker.
	 * 
	 * @return The precision in bits, or 0 if no SOF3 marker was found.
	 * @throws IOException
	 */
	public int readPrecision() throws IOException {
		
		// Leaves the reader big-endian, the byte order of JPEG markers.
		reader.setByteOrder(ByteOrder.BIG_ENDIAN);
		reader.seek(rawDataOffset);
		short magic = reader.readShort();
		if (magic != (short)0xffd8 ) {
			throw new RuntimeException("Bad magic: "+ Integer.toHexString(magic & 0xffff));
		}
		// Skip 64 bytes past the start marker, then look at up to five markers
		reader.seek(reader.getStreamPosition() + 64);
		int count = 0;
		do {
			short marker = reader.readShort();
			reader.readShort();
			count++;
			if (marker == (short) 0xffc3) {
				// The first byte after the SOF3 length is the sample precision in bits.
				return reader.readByte() & 0xff;
			}
		} while (count <= 4);
		return 0;
	}
	
	/**
	 * Uses the same rule as selectColorMatrix without changing any field.
	 */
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
	 * Loop counters kept as instance fields and reused by decodeImage, computeScale and
	 * applyColorMatrix, so after a call each holds whatever value the last loop left.
	 */
	private int row;
	private int lineIndex;
	private int componentPos;
	private int sampleIndex;
	private int bufferIndex;
	private int rowIndex;
	private int colIndex;
	private int componentIndex;
	
	/**
	 * Decode the lossless JPEG compressed raw samples
	 * into an interleaved 16-bit raster.
	 * 
	 * @param bayerPattern Overrides the table's Bayer pattern if it is
	 *                     RGGB, GBRG, BGGR or GRBG.
	 * @param useCameraWhiteLevel Pass false to use the full range of
	 *                     the sample precision as the white level.
	 * @throws IOException
	 */
	public void decodeImage(String bayerPattern, boolean useCameraWhiteLevel) throws IOException {
		
		// Stays 16 only if no SOF3 segment comes before SOS.
		int precision = 16;
		short magic;
		int samplesPerLine = 0;
		short lines = 0;
		int components = 0;
		int[] predictors = null;
		HuffmanTable[] huffmanTables = new HuffmanTable[4];
		HuffmanTable[] componentTables = null;
		short[] samples  = null;
		
		reader.setByteOrder(ByteOrder.BIG_ENDIAN);
		// The lossless JPEG stream starts at the strip offset from extractTags and must begin with
		// the SOI marker.
		reader.seek(rawDataOffset);
		magic = reader.readShort();
		if (magic != (short)0xffd8 ) {
			throw new RuntimeException("Bad magic: "+ Integer.toHexString(magic & 0xffff));
		}
		
		// Deserialize the JPEG tables
		while (true) {
				
			magic = reader.readShort();
			int length = reader.readShort() - 2;
			
			// Rejects non-marker words and segments whose body is negative or longer than 255
			// bytes; unknown markers pass this check and are skipped through the default branch.
			if ((magic & 0xffff) <= 0xff00 || length < 0 || length > 255) {
				throw new RuntimeException("Bad tag:" + Integer.toHexString(magic & 0xffff));
			}
			switch (magic) {
			
			case (short) 0xffc3: { // SOF3
				
				// Samples holds one decoded line of samplesPerLine * components values and is
				// reused for every line.
				precision = reader.readByte() & 0xff;
				lines = reader.readShort();
				samplesPerLine = reader.readShort() & 0xffff;
				components = reader.readByte() & 0xff;
				int sampleCount = samplesPerLine * components;
				reader.skipBytes(length - 6);
				samples = new short[sampleCount];
				predictors = new int[components];
				for (componentIndex = 0; componentIndex < components; componentIndex++) {
					// First-column predictors start at half the range; for example, precision 14
					// gives 8192.
					predictors[componentIndex] = 1 << (precision - 1);
				}
				break;
			}
			case (short) 0xffc4: { // DHT
				
				byte[] buf = new byte[length];
				reader.readFully(buf);
				sampleIndex = 0;
				// Only table ids 0 to 3 are taken; the first byte outside that range ends this
				// segment.
				while (sampleIndex < length && buf[sampleIndex] >= 0 && buf[sampleIndex] < 4) {
					byte op = buf[sampleIndex++];
					if (sampleIndex + 16 > length) {
						throw new RuntimeException("Bad Huffman table");
					}
					// The 16 code-length counts plus 16 gives the bytes this table occupies: the
					// counts themselves and one symbol per code.
					int sum = 16;
					bufferIndex = sampleIndex;
					while (bufferIndex < sampleIndex + 16) {
						sum += buf[bufferIndex];
						bufferIndex++;
					}
					if (sum < 16 || sampleIndex + sum > length) {
						throw new RuntimeException("Bad Huffman table");
					}
					byte[] codes = new byte[sum];
					System.arraycopy(buf, sampleIndex, codes, 0, codes.length);
					// Codes holds the counts followed by the symbols, and a later table with the
					// same id replaces the earlier one.
					huffmanTables[op] = new HuffmanTable().build(codes, 0);
					sampleIndex += sum;
				}
				break;
			}
			case (short) 0xffda: { // SOS
				
				int ns = reader.readUnsignedByte();
				// SOF3 must come before SOS, because samples and predictors are created there.
				if (samples == null || ns < components) {
					throw new RuntimeException("Bad SOS");
				}
				componentTables = new HuffmanTable[ns];
				for (componentIndex = 0; componentIndex <ns; componentIndex++) {
					int cj = reader.readUnsignedByte();
					// The upper nibble of the table byte selects one of the DHT tables by id.
					int td = reader.readUnsignedByte() >> 4;
					if (cj < 1 || cj > ns || td >= huffmanTables.length) {
						throw new RuntimeException("Bad SOS component");
					}
					// Component ids are 1-based, so component cj decodes with componentTables[cj -
					// 1].
					componentTables[cj - 1] = huffmanTables[td];
				}
				for (componentIndex = 0; componentIndex < components; componentIndex++) {
					if (componentTables[componentIndex] == null) {
						throw new RuntimeException("Bad SOS component");
					}
				}
				// Skips the three remaining SOS header bytes; the entropy-coded data follows
				// directly.
				reader.skipBytes(3);
				
				int[][] cameraData = (int[][]) cameraDataTable.get(cameraModel);
				if (cameraData != null) {
					cameraMatrixInts = cameraData[0];
					cfaIndices = cameraData[1];
					if (cameraData[2][0] == 0) {
						maxValue = (1 << precision) - 1;
					} else {
						maxValue = cameraData[2][0];
					}
					
					if (cfaIndices[0] == rggbPattern[0] && cfaIndices[1] == rggbPattern[1] &&
						cfaIndices[2] == rggbPattern[2] && cfaIndices[3] == rggbPattern[3]) {
						pattern = "RGGB";
					} else if (cfaIndices[0] == gbrgPattern[0] && cfaIndices[1] == gbrgPattern[1] &&
							   cfaIndices[2] == gbrgPattern[2] && cfaIndices[3] == gbrgPattern[3]) {
						pattern = "GBRG";
					}
				} else {
					// The generic color filter array
					maxValue = (1 << precision) - 1;
					cfaIndices = new int[] { 0, 1, 1, 2};
					pattern = "RGGB";
				}
				
				// False forces the full precision range, for example 16383 for 14 bits, whatever
				// the table says.
				if (useCameraWhiteLevel == false) {
					maxValue = (1 << precision) - 1;
				}
				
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
				
				// From here on the reader returns bits for Huffman decoding.
				reader.setBitReading(true);
				int lim, slicesWidth;
				if (sliceWidths != null) {
					lim = sliceWidths[1];
					slicesWidth = sliceWidths[2];
				} else {
					lim = 0;
					slicesWidth = 0;
				}
				// Slicing is used only when lim is non-zero, and then the last slice width and the
				// raw height must be positive.
				if (lim < 0 || (lim != 0 && (slicesWidth <= 0 || rawHeight <= 0))) {
					throw new RuntimeException("Bad slice widths");
				}
				// The layout is consumed here, so a second decodeImage call decodes as unsliced
				// unless extractTags runs again.
				sliceWidths = null;
			
				// Build an interleaved, ushort-backed Raster to hold the final image.
				dataType = DataBuffer.TYPE_USHORT;
				bandOffsets = new int[]{0, 1, 2};
				bandCount = bandOffsets.length;
				channelCount = bandCount;
				// Three ushort bands per pixel; the new raster starts at zero, so each pixel's two
				// unused channels stay 0.
				rowStride = channelCount * rawWidth;
				raster = Raster.createInterleavedRaster(dataType, rawWidth, rawHeight,
						rowStride, channelCount, bandOffsets, null);
				rawSamples = ((DataBufferUShort)raster.getDataBuffer()).getData();
				
				// Number of full-width slices; the last slice has its own width
				int slices = lim != 0 ? (rawWidth - slicesWidth) / lim : 0;
				// With an odd raw height every row moves up by one, so the first decoded row falls
				// outside the raster and is dropped.
				int h1 = rawHeight % 2;
				int size = samples.length;
				for (row = 0; row < lines; row++) {
					sampleIndex = 0;
					for (lineIndex = 0; lineIndex < samplesPerLine; lineIndex++) {
						for (componentPos = 0; componentPos < components; componentPos++) {
							HuffmanTable table = componentTables[componentPos];
							int bits = table.decodeLength(reader);
							int delta = table.decodeDifference(reader, bits);
							int value;
							if (lineIndex == 0) {
								// The first sample of a line predicts from the first sample of the
								// previous line, because the predictor is updated to the new
								// value.
								value = predictors[componentPos] += delta;
							} else
								value = samples[sampleIndex - components] + delta;
							// The cast keeps the low 16 bits, which the ushort buffer treats as
							// unsigned.
							samples[(sampleIndex++)] = (short) value;
						}
					}
					// Copy each sample to its position in the raster, unfolding slices
					for (lineIndex = 0; lineIndex < size; lineIndex++) {
						short sample = samples[lineIndex];
						int col = lineIndex;
						int y = row;
						if (lim != 0) {
							// The global stream index fills each slice row by row, lim columns
							// wide and rawHeight tall. For example, with lim 4, height 3 and 2
							// full slices, index 13 is in slice 1 at column 5, row 0. Index 25
							// falls past the full slices, becomes 1, and goes to column 9, row 0.
							sampleIndex = (row * size) + lineIndex;
							int slice = sampleIndex / (lim * rawHeight);
							if (slice < slices) {
								col = sampleIndex % lim + slice * lim;
								y = (sampleIndex / lim) % rawHeight;
							} else {
								sampleIndex -= slices * lim * rawHeight;
								col = sampleIndex % slicesWidth + slices * lim;
								y = sampleIndex / slicesWidth;
							}
						}
						y -= h1;
						// Positions outside the raster, such as row -1 after the odd-height shift,
						// are discarded.
						if (col >= 0 && col < rawWidth && y >= 0 && y < rawHeight) {
							// For example, RGGB with y = 1 and col = 0 gives index 2, so the
							// sample goes to channel 1, green.
							int index = (y % 2 * 2) + (col % 2);
							rawSamples[((y * rowStride) + col * channelCount) + cfaIndices[index]] = sample;
						}
					}
				}

				return;
			}
			default:
				break;
			}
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
			// Camera multipliers are divided by 1024; for example, a stored 2048 with a caller
			// gain of 1.0 doubles redGain. Only the gain fields change, and they are read back
			// through getGains.
			this.redGain *= 1 / 1024.0 * whiteBalance[0] * redGain;
			this.green1Gain *= 1 / 1024.0 * whiteBalance[1] * greenGain;
			this.green2Gain *= 1 / 1024.0 * whiteBalance[2] * greenGain;
			this.blueGain *= 1 / 1024.0 * whiteBalance[3] * blueGain;
		} else if (fromCamera == false) {
			this.redGain *= redGain;
			this.green1Gain *= greenGain;
			this.green2Gain *= greenGain;
			this.blueGain *= blueGain;
		}
	}
	
	/**
	 * Compute the scale factor as well as the pedestal
	 * that will put the image in its final, 16-bit form.
	 * 
	 * @param subtractPedestal Pass true to subtract the average
	 * pedestal of the masked border from each pixel to remove
	 * the black level.
	 */
	public void computeScale(boolean subtractPedestal) {
		
		int rows = 0, cols = 0;
		int top, bottom;
		int left = 2, right;
		
		// Samples rows from 5 above the active top to 5 below the active bottom, clamped to the
		// last row. The columns run from 2 to 13 short of the left border of the active area.
		top = activeArea[6] - 5;
		bottom = Math.min(activeArea[2] - 1, activeArea[8] + 5);
		right = activeArea[5] - 13;
		rows = bottom - top + 1;
		cols = right - left + 1;
		
		double[] sum = new double[2];
		for (row = top; row <= bottom; row++) {
			for (lineIndex = left; lineIndex <= right; lineIndex++) {
				int red = raster.getSample(lineIndex, row, 0);
				int green = raster.getSample(lineIndex, row, 1);
				int blue = raster.getSample(lineIndex, row, 2);
				// Only one channel per pixel is non-zero after decodeImage, so the channel sum
				// equals the raw sample; the two sums split the columns by parity.
				sum[lineIndex & 1] += red + green + blue;
			}
		}
		int cnt = rows * cols / 2;
		// The expression works out to the mean over rows * cols pixels. For example, 10 rows by 40
		// columns all at 2048 give 819200 / (2 * 200) = 2048.
		pedestal = (int) ((sum[0] + sum[1]) / (2 * cnt));

		savedPedestal = pedestal;
		// If that is not what is desired, set the calculated pedestal to 0.
		if (subtractPedestal == false) {
			pedestal = 0;
		}
		
		// Must run after decodeImage, which sets maxValue. For example, maxValue 15000 and
		// pedestal 2048 give 65535 / 12952, about 5.06.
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
		// Element 1 is a fixed 16.0; only elements 0 and 2 follow computeScale.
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
	 * Apply the camera matrix combined with the output
	 * color space matrix to convert the samples from
	 * camera RGB to output RGB.
	 */
	public void applyColorMatrix() {
		
		if (cameraMatrixInts != null) {
			
			// Camera RGB to output RGB
			double[][] cameraMatrix = toMatrix3x3(cameraMatrixInts);
			double[][] combined = multiply(cameraMatrix, colorSpaceMatrix);
			// With each row summing to 1, the matrix maps equal channel values to themselves, and
			// so does its inverse, so neutral greys keep their level.
			combined = normalizeRows(combined);
			double[][] inverse = invert3x3(combined);
			
			for (rowIndex = 0; rowIndex < rawHeight; rowIndex++) {
				int productRaw = rawWidth * channelCount * rowIndex;
				// Walks pixels three samples at a time; each pixel is converted in place from its
				// original three values.
				for (colIndex = 0; colIndex < (rawWidth * channelCount) - channelCount; colIndex += channelCount) {
					int colMod = colIndex + productRaw;
					short r = clampToShort(inverse[0][0] * (rawSamples[colMod + 0] & 0xffff) + inverse[0][1] * (rawSamples[colMod + 1] & 0xffff) + inverse[0][2] * (rawSamples[colMod + 2] & 0xffff));
					short g = clampToShort(inverse[1][0] * (rawSamples[colMod + 0] & 0xffff) + inverse[1][1] * (rawSamples[colMod + 1] & 0xffff) + inverse[1][2] * (rawSamples[colMod + 2] & 0xffff));
					short b = clampToShort(inverse[2][0] * (rawSamples[colMod + 0] & 0xffff) + inverse[2][1] * (rawSamples[colMod + 1] & 0xffff) + inverse[2][2] * (rawSamples[colMod + 2] & 0xffff));
					rawSamples[colMod + 0] = r;
					rawSamples[colMod + 1] = g;
					rawSamples[colMod + 2] = b;
				}
			}
		}
		
		// Only the references are dropped; the converted samples remain in raster. loadFromImage
		// or setRaster reattaches a buffer.
		rawSamples = null;
		cameraMatrixInts = null;
		colorSpaceMatrix = null;
	}
	
	/**
	 * Load samples from the given BufferedImage.
	 * 
	 * @param toneMappedImage
	 */
	public void loadFromImage(BufferedImage toneMappedImage) {
		
		// Unlike setRaster, this does not update rawWidth or rawHeight; rasters that are neither
		// ushort nor float leave both sample arrays unset.
		rawSamples = null;
		raster = null;
		raster = toneMappedImage.getRaster();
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
			// Falls back to the plain sRGB image when loading the named colour space throws
			// IOException.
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
		// Requires selectColorMatrix to have set colorSpace, since only its two names choose a
		// table; the filter writes a new image.
		if (colorSpace.equals("sRGB")) {
			op = new LookupOp(AstroPixelProcessor.gammaTables.getSrgbTable(), null);
		} else if (colorSpace.equals("Adobe RGB")) {
			op = new LookupOp(AstroPixelProcessor.gammaTables.getGammaTable(), null);
		}
		
		image = op.filter(image, null);
	}
	
	/**
	 * Compute the margins of the camera's active area and
	 * optionally crop the final image to them.
	 * 
	 * @param bayerPattern
	 * @param doCrop Whether to actually crop the final image.
	 * @return A four-element int[] with the left, right, top and bottom margins.
	 */
	public int[] computeCrop(String bayerPattern, boolean doCrop) {
		
		int[] crop = new int[4];
		int left;
		int right;
		int top;
		int bottom;
		
		// For the fifth Bayer pattern option the margins are halved.
		if (bayerPattern.equals(AstroPixelProcessor.demosaicAlgorithms[4])) {
			left = activeArea[5] / 2;
			right = (activeArea[1] - 1 - activeArea[7]) / 2;
			top = activeArea[6] / 2;
			bottom = (activeArea[2] - 1 - activeArea[8]) / 2;
		} else {
			left = activeArea[5];
			right = activeArea[1] - 1 - activeArea[7];
			top = activeArea[6];
			bottom = activeArea[2] - 1 - activeArea[8];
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
			// getSubimage shares pixel data with the uncropped image rather than copying it.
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
		reader.close();
		imageStream.close();
		file.close();
		reader = null;
		imageStream = null;
		file = null;
		// ifds is not re-created by openFile or readMetadata, so each file needs a new instance.
		ifds = null;
		sliceWidths = null;
		whiteBalance = null;
		activeArea = null;
		cameraModel = null;
		raster = null;
		rawSamples = null;
		floatSamples = null;
		pattern = null;
		cameraMatrixInts = null;
		colorSpaceMatrix = null;
		colorSpace = null;
		image = null;
		bandOffsets = null;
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
		// Uses the channelCount left by decodeImage; before any decode it is 0, and rowStride is
		// 0.
		rowStride = rawWidth * channelCount;
	}

	/**
	 * Clamps a double to the range of an unsigned short.
	 * 
	 * @param value
	 * @return A short, within range of an unsigned short.
	 */
	private static final short clampToShort(double value) {
		
		if (value > 65535)
			value = 65535;
		if (value < 0)
			value = 0;
		
		// Values above 32767 wrap to negative shorts but keep the same 16 bits; for example,
		// 40000.7 becomes -25536, which the ushort buffer reads back as 40000.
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
				// For example, the entry 8197 becomes 0.8197.
				array[row][col] = matrix[(row * 3) + col] / 10000.0;
			}
		}
		
		return array;
	}
	
	/**
	 * Matrix multiplication.
	 * 
	 * @param matrix1
	 * @param matrix2
	 * @return
	 */
	private static final double[][] multiply(final double[][] matrix1, final double[][] matrix2) {
		
		double[][] product = new double[3][3];

		product[0][0] = matrix1[0][0]*matrix2[0][0]+matrix1[0][1]*matrix2[1][0]+matrix1[0][2]*matrix2[2][0];
		product[0][1] = matrix1[0][0]*matrix2[0][1]+matrix1[0][1]*matrix2[1][1]+matrix1[0][2]*matrix2[2][1];
		product[0][2] = matrix1[0][0]*matrix2[0][2]+matrix1[0][1]*matrix2[1][2]+matrix1[0][2]*matrix2[2][2];

		product[1][0] = matrix1[1][0]*matrix2[0][0]+matrix1[1][1]*matrix2[1][0]+matrix1[1][2]*matrix2[2][0];
		product[1][1] = matrix1[1][0]*matrix2[0][1]+matrix1[1][1]*matrix2[1][1]+matrix1[1][2]*matrix2[2][1];
		product[1][2] = matrix1[1][0]*matrix2[0][2]+matrix1[1][1]*matrix2[1][2]+matrix1[1][2]*matrix2[2][2];

		product[2][0] = matrix1[2][0]*matrix2[0][0]+matrix1[2][1]*matrix2[1][0]+matrix1[2][2]*matrix2[2][0];
		product[2][1] = matrix1[2][0]*matrix2[0][1]+matrix1[2][1]*matrix2[1][1]+matrix1[2][2]*matrix2[2][1];
		product[2][2] = matrix1[2][0]*matrix2[0][2]+matrix1[2][1]*matrix2[1][2]+matrix1[2][2]*matrix2[2][2];
		
		return product;
	}
	
	/**
	 * Normalize the rows in the given 3x3 matrix.
	 * 
	 * @param matrix
	 * @return
	 */
	private static final double[][] normalizeRows(final double[][] matrix) {
		
		double[][] normalized = new double[3][3];
		double sum;
		
		for (int row = 0; row < 3; row++) {
			// For example, the row [0.6, 0.3, 0.3] sums to 1.2 and becomes [0.5, 0.25, 0.25].
			sum = matrix[row][0] + matrix[row][1] + matrix[row][2];
			normalized[row][0] = matrix[row][0] / sum;
			normalized[row][1] = matrix[row][1] / sum;
			normalized[row][2] = matrix[row][2] / sum;
		}
		
		return normalized;
	}
	
	/**
	 * Computes the inverse of the given 3x3 matrix.
	 * 
	 * @param matrix The 3x3 matrix.
	 * @return The inverse matrix, or the identity if the matrix is singular.
	 */
	private static final double[][] invert3x3(final double[][] matrix) {
		
		final double[][] success = new double[3][3];
		final double[][] fail = new double[3][3];
		final double[][] transposed = new double[3][3];
		
	    final double det = matrix[0][0] * (matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1])
	                     - matrix[0][1] * (matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0])
	                     + matrix[0][2] * (matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0]);
	    // Only an exactly zero determinant takes this path; the identity then makes
	    // applyColorMatrix only clamp the samples.
	    if (det == 0.0) {
	    	for (int i = 0; i < 3; i++) { 
	    		for (int j = 0; j < 3; j++)  {
	    			if (i == j) {
	    				fail[i][j] = 1;
	    			} else {
	    				fail[i][j] = 0;
	    			}
	    		}
	    	}
	    	return fail;
	    }
	    
	    // Compute the inverted matrix from the cofactors of the transpose
	    for (int i = 0; i < 3; i++) {
	        for (int j = 0; j < 3; j++) {
	            transposed[i][j] =  matrix[j][i];
	        }
	    }
		
	    // Each entry is a signed cofactor of the transpose, which forms the adjugate; dividing by
	    // the determinant gives the inverse.
	    success[0][0] = +1.0 * (transposed[1][1] * transposed[2][2] - transposed[1][2] * transposed[2][1]);
		success[0][1] = -1.0 * (transposed[1][0] * transposed[2][2] - transposed[1][2] * transposed[2][0]);
		success[0][2] = +1.0 * (transposed[1][0] * transposed[2][1] - transposed[1][1] * transposed[2][0]);
		success[1][0] = -1.0 * (transposed[0][1] * transposed[2][2] - transposed[0][2] * transposed[2][1]);
		success[1][1] = +1.0 * (transposed[0][0] * transposed[2][2] - transposed[0][2] * transposed[2][0]);
		success[1][2] = -1.0 * (transposed[0][0] * transposed[2][1] - transposed[0][1] * transposed[2][0]);
		success[2][0] = +1.0 * (transposed[0][1] * transposed[1][2] - transposed[0][2] * transposed[1][1]);
		success[2][1] = -1.0 * (transposed[0][0] * transposed[1][2] - transposed[0][2] * transposed[1][0]);
		success[2][2] = +1.0 * (transposed[0][0] * transposed[1][1] - transposed[0][1] * transposed[1][0]);
		
	    for (int i = 0; i < 3; i++) {
	        for (int j = 0; j < 3; j++) {
	            success[i][j] /= det;
	        }
	    }
	    
	    return success;
	}
}
