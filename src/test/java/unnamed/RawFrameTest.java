package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.rawConversion.LibRawConverter;

/**
 * Camera raw frames: a DNG opens through LibRaw with its camera metadata in the frame table and its
 * pixels in the viewer; with LibRaw off a Canon CR2 and a Nikon NEF go through the Java decoders.
 */
class RawFrameTest {

	static int modeBefore;

	@BeforeAll
	static void start() throws Exception {
		AppFixture.start();
		modeBefore = AstroPixelProcessor.loadModeComboBox.getSelectedIndex();
	}

	/** Gives the viewer mode back to the classes after this one (the tests view in mode "image"). */
	@AfterAll
	static void restoreViewerMode() throws Exception {
		javax.swing.SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadModeComboBox.setSelectedIndex(modeBefore));
	}

	/** A little-endian TIFF directory: entries of (tag, type, count, value bytes). */
	static final class Ifd {
		final List<int[]> tags = new ArrayList<>();
		final List<byte[]> values = new ArrayList<>();

		Ifd add(int tag, int type, int count, byte[] value) {
			tags.add(new int[] { tag, type, count });
			values.add(value);
			return this;
		}

		int size() {
			int size = 2 + tags.size() * 12 + 4;
			for (byte[] v : values) {
				size += v.length > 4 ? v.length + (v.length & 1) : 0;
			}
			return size;
		}

		/** The directory written at pos with its out-of-line values right behind it. */
		byte[] bytes(int pos, int next) {
			ByteBuffer b = ByteBuffer.allocate(size()).order(ByteOrder.LITTLE_ENDIAN);
			b.putShort((short) tags.size());
			int extra = pos + 2 + tags.size() * 12 + 4;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int i = 0; i < tags.size(); i++) {
				int[] t = tags.get(i);
				byte[] v = values.get(i);
				b.putShort((short) t[0]).putShort((short) t[1]).putInt(t[2]);
				if (v.length <= 4) {
					b.put(Arrays.copyOf(v, 4));
				} else {
					b.putInt(extra + data.size());
					data.write(v, 0, v.length);
					if ((v.length & 1) != 0) {
						data.write(0);
					}
				}
			}
			b.putInt(next);
			b.put(data.toByteArray());
			return b.array();
		}
	}

	static byte[] le(int size, long... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
		for (long v : values) {
			if (size == 1) b.put((byte) v);
			else if (size == 2) b.putShort((short) v);
			else b.putInt((int) v);
		}
		return b.array();
	}

	static byte[] ascii(String s) {
		return Arrays.copyOf(s.getBytes(), s.length() + 1);
	}

	// RGGB frames: sample(x, y) = 256 (black) + 1000 * colour + x + 7 * y, colour 0 red, 1 green, 2 blue
	static int colour(int x, int y) {
		return (y % 2) * 2 + (x % 2) == 0 ? 0 : ((y % 2) * 2 + (x % 2) == 3 ? 2 : 1);
	}

	static int sample(int x, int y) {
		return 256 + 1000 * colour(x, y) + x + 7 * y;
	}

	/** An uncompressed 16-bit CFA DNG of one IFD with an Exif IFD (exposure 1/250 s, ISO 800, date). */
	static File writeDng(File file, int width, int height) throws Exception {
		ByteBuffer pixels = ByteBuffer.allocate(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels.putShort((short) sample(x, y));
			}
		}
		long[] matrix = { 6847, 10000, -614, 10000, -1014, 10000, -4669, 10000, 12737, 10000, 2139, 10000, -1197, 10000,
				2488, 10000, 6846, 10000 };
		Ifd ifd = new Ifd().add(254, 4, 1, le(4, 0)).add(256, 4, 1, le(4, width)).add(257, 4, 1, le(4, height))
				.add(258, 3, 1, le(2, 16)).add(259, 3, 1, le(2, 1)).add(262, 3, 1, le(2, 32803))
				.add(271, 2, 9, ascii("Dalrivio")).add(272, 2, 8, ascii("TestCam")).add(273, 4, 1, le(4, 0))
				.add(274, 3, 1, le(2, 1)).add(277, 3, 1, le(2, 1)).add(278, 4, 1, le(4, height))
				.add(279, 4, 1, le(4, width * height * 2)).add(284, 3, 1, le(2, 1)).add(306, 2, 20, ascii("2026:01:02 03:04:05"))
				.add(33421, 3, 2, le(2, 2, 2)).add(33422, 1, 4, le(1, 0, 1, 1, 2)).add(34665, 4, 1, le(4, 0))
				.add(50706, 1, 4, le(1, 1, 4, 0, 0)).add(50707, 1, 4, le(1, 1, 1, 0, 0))
				.add(50708, 2, 17, ascii("Dalrivio TestCam")).add(50710, 1, 3, le(1, 0, 1, 2)).add(50711, 3, 1, le(2, 1))
				.add(50714, 4, 1, le(4, 256)).add(50717, 4, 1, le(4, 4095)).add(50721, 10, 9, le(4, matrix))
				.add(50728, 5, 3, le(4, 1, 2, 1, 1, 2, 3)).add(50778, 3, 1, le(2, 21));
		Ifd exif = new Ifd().add(33434, 5, 1, le(4, 1, 250)).add(34855, 3, 1, le(2, 800))
				.add(36867, 2, 20, ascii("2026:01:02 03:04:05"));
		int pixelStart = 8 + ifd.size(), exifStart = pixelStart + pixels.capacity();
		ifd.values.set(8, le(4, pixelStart));
		ifd.values.set(17, le(4, exifStart));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'I', 42, 0, 8, 0, 0, 0 });
		out.write(ifd.bytes(8, 0));
		out.write(pixels.array());
		out.write(exif.bytes(exifStart, 0));
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	// the CR2: 48x24 sensor, active area from (20, 8); its samples, black 2048 in the masked border
	static final int CR2_W = 48, CR2_H = 24, CR2_LEFT = 20, CR2_TOP = 8;

	static int cr2Sample(int x, int y) {
		return x < CR2_LEFT || y < CR2_TOP ? 2048 + (x + y) % 3 : 2048 + (x * 53 + y * 97) % 9000;
	}

	/** Canon's lossless JPEG of the CR2 sensor: 14 bits, two components, cut in two slices of 24 columns. */
	static byte[] losslessJpeg() {
		int[] counts = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };
		int[] code = new int[15], length = new int[15];
		for (int l = 1, c = 0, k = 0; l <= 16; l++, c <<= 1) {
			for (int i = 0; i < counts[l - 1]; i++, c++, k++) {
				code[k] = c;
				length[k] = l;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xC4, 0, 66 }, 0, 6);
		for (int t = 0; t < 2; t++) {
			out.write(t);
			for (int n : counts) out.write(n);
			for (int i = 0; i < 15; i++) out.write(i);
		}
		int comps = 2, columns = 24;
		out.write(new byte[] { (byte) 0xFF, (byte) 0xC3, 0, 14, 14, 0, (byte) CR2_H, 0, (byte) columns, (byte) comps }, 0, 10);
		for (int i = 0; i < comps; i++) out.write(new byte[] { (byte) (i + 1), 0x11, 0 }, 0, 3);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xDA, 0, (byte) (6 + 2 * comps), (byte) comps }, 0, 5);
		for (int i = 0; i < comps; i++) out.write(new byte[] { (byte) (i + 1), (byte) (i << 4) }, 0, 2);
		out.write(new byte[] { 1, 0, 0 }, 0, 3);
		int[] bits = { 0, 0 };
		java.util.function.BiConsumer<Integer, Integer> put = (v, n) -> {
			for (int i = n - 1; i >= 0; i--) {
				bits[0] = (bits[0] << 1) | ((v >> i) & 1);
				if (++bits[1] == 8) {
					out.write(bits[0]);
					if (bits[0] == 0xFF) out.write(0);
					bits[0] = 0;
					bits[1] = 0;
				}
			}
		};
		int size = columns * comps;
		int[] row = new int[size];
		// the first column of a row is predicted from the first column of the row above (1 << 13 in the first row)
		int[] above = { 1 << 13, 1 << 13 };
		for (int r = 0; r < CR2_H; r++) {
			// the stream runs through the first slice (columns 0-23) row by row, then the second
			for (int j = 0; j < size; j++) {
				int s = r * size + j, slice = s / (24 * CR2_H);
				row[j] = cr2Sample(s % 24 + slice * 24, (s / 24) % CR2_H);
			}
			for (int j = 0; j < size; j++) {
				int diff = row[j] - (j < comps ? above[j] : row[j - comps]);
				int l = 0;
				while (Math.abs(diff) >> l != 0) l++;
				put.accept(code[l], length[l]);
				if (l > 0) put.accept(diff >= 0 ? diff : diff + (1 << l) - 1, l);
			}
			above[0] = row[0];
			above[1] = row[1];
		}
		while (bits[1] != 0) put.accept(1, 1);
		out.write(0xFF);
		out.write(0xD9);
		return out.toByteArray();
	}

	/** A CR2: IFD0 (make, model, Exif IFD), two thumbnail IFDs, IFD3 with the raw strip; a Canon maker note with the sensor info. */
	static File writeCr2(File file) throws Exception {
		return writeCr2(file, "Canon EOS 5D Mark III");
	}

	static File writeCr2(File file, String model) throws Exception {
		byte[] jpeg = losslessJpeg();
		long[] sensor = new long[17];
		sensor[0] = 34;
		sensor[1] = CR2_W;
		sensor[2] = CR2_H;
		sensor[5] = CR2_LEFT;
		sensor[6] = CR2_TOP;
		sensor[7] = CR2_W - 1;
		sensor[8] = CR2_H - 1;
		long[] colorData = new long[1273];
		colorData[63] = 2000;
		colorData[64] = 1024;
		colorData[65] = 1024;
		colorData[66] = 1600;
		Ifd makerNote = new Ifd().add(0x00b4, 3, 1, le(2, 1)).add(0x00e0, 3, 17, le(2, sensor)).add(0x4001, 3, colorData.length, le(2, colorData));
		Ifd ifd0 = new Ifd().add(271, 2, 6, ascii("Canon")).add(272, 2, model.length() + 1, ascii(model)).add(274, 3, 1, le(2, 1))
				.add(34665, 4, 1, le(4, 0));
		Ifd ifd1 = new Ifd().add(254, 4, 1, le(4, 1)), ifd2 = new Ifd().add(254, 4, 1, le(4, 1));
		Ifd ifd3 = new Ifd().add(259, 3, 1, le(2, 6)).add(273, 4, 1, le(4, 0)).add(279, 4, 1, le(4, jpeg.length)).add(0xC640, 3, 3, le(2, 1, 24, 24));
		int p0 = 16, p1 = p0 + ifd0.size(), p2 = p1 + ifd1.size(), p3 = p2 + ifd2.size(), pe = p3 + ifd3.size();
		// the maker note (absolute offsets) is the last out-of-line value of the Exif IFD, after the exposure and the date
		int pm = pe + 2 + 4 * 12 + 4 + 8 + 20;
		Ifd exif = new Ifd().add(0x829a, 5, 1, le(4, 1, 125)).add(0x8827, 3, 1, le(2, 3200)).add(0x9003, 2, 20, ascii("2026:03:04 05:06:07"))
				.add(0x927c, 7, makerNote.size(), makerNote.bytes(pm, 0));
		ifd0.values.set(3, le(4, pe));
		ifd3.values.set(1, le(4, pe + exif.size()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'I', 42, 0, (byte) p0, 0, 0, 0, 'C', 'R', 2, 0, 0, 0, 0, 0 });
		out.write(ifd0.bytes(p0, p1));
		out.write(ifd1.bytes(p1, p2));
		out.write(ifd2.bytes(p2, p3));
		out.write(ifd3.bytes(p3, 0));
		out.write(exif.bytes(pe, 0));
		out.write(jpeg);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	void cr2OpensThroughTheJavaDecoderWithLibRawOff() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File cr2 = writeCr2(new File(dir, "raw-light.cr2"));
		int consoleStart = AstroPixelProcessor.consolePanel.textArea.getText().length();
		boolean loaded = AstroPixelProcessor.libLoaded;
		AstroPixelProcessor.libLoaded = false;
		try {
			ViewerTest.openAndView(cr2);
		} finally {
			AstroPixelProcessor.libLoaded = loaded;
		}
		Object[] row = IntegrationController.frameRows[0];
		assertEquals(3200.0, ((Number) row[3]).doubleValue());
		assertEquals(1 / 125.0, ((Number) row[4]).doubleValue(), 1e-6);
		assertEquals("2026:03:04 05:06:07", row[5]);
		assertEquals("CANON EOS 5D MARK III", row[12]);
		assertEquals("RGGB", row[15]);
		assertEquals("Canon CR2 image", row[16]);
		// the Java decoder crops the sensor to the active area of the maker note's sensor info
		Raster decoded = ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster();
		assertEquals(CR2_W - CR2_LEFT, decoded.getWidth());
		assertEquals(CR2_H - CR2_TOP, decoded.getHeight());
		assertEquals(3, decoded.getNumBands());
		assertTrue(decoded.getSample(0, 0, 1) != decoded.getSample(0, 2, 1), "the decoded samples follow the sensor data");
		assertEquals(CR2_W - CR2_LEFT, ViewerTest.shown().getWidth());
		// LibRaw took no part
		assertFalse(AstroPixelProcessor.consolePanel.textArea.getText().substring(consoleStart).contains("converter used : LibRaw"));
	}

	/** With LibRaw off, a CR2 of a Canon EOS 6D Mark II is decoded with its camera's colour matrix, not as a camera the decoder doesn't know. */
	@Test
	void cr2OfAnEos6dMarkIiTakesItsCamerasColourMatrix() throws Exception {
		File dir = AppFixture.start();
		String[] models = { "Canon EOS 6D Mark II", "Canon EOS 9999D" };
		int[][] decoded = new int[2][];
		boolean loaded = AstroPixelProcessor.libLoaded;
		AstroPixelProcessor.libLoaded = false;
		try {
			for (int m = 0; m < 2; m++) {
				AppFixture.clearMemory();
				ViewerTest.openAndView(writeCr2(new File(dir, "raw-light-" + m + ".cr2"), models[m]));
				Raster image = ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster();
				decoded[m] = image.getPixels(0, 0, image.getWidth(), image.getHeight(), (int[]) null);
			}
		} finally {
			AstroPixelProcessor.libLoaded = loaded;
		}
		assertFalse(Arrays.equals(decoded[0], decoded[1]), "the 6D Mark II's colour matrix is applied");
	}

	/**
	 * With LibRaw off, the linear raw load of the calibration jobs (the bad pixel map's call) decodes
	 * the CR2's lossless JPEG back to the sensor samples that were encoded, slices unfolded, uncropped.
	 */
	@Test
	void cr2LosslessJpegDecodesToTheEncodedSensorSamples() throws Exception {
		File cr2 = writeCr2(new File(AppFixture.start(), "raw-dark.cr2"));
		boolean loaded = AstroPixelProcessor.libLoaded;
		AstroPixelProcessor.libLoaded = false;
		Object[] frame;
		try {
			frame = (Object[]) loadRaw("Canon CR2 image", "rawLinearImage", IntegrationController.sessionNames[0], cr2).get(60, java.util.concurrent.TimeUnit.SECONDS);
		} finally {
			AstroPixelProcessor.libLoaded = loaded;
		}
		Raster mosaic = ((BufferedImage) frame[1]).getRaster();
		assertEquals(1, mosaic.getNumBands());
		int[] decoded = mosaic.getPixels(0, 0, mosaic.getWidth(), mosaic.getHeight(), (int[]) null);
		int[] encoded = new int[CR2_W * CR2_H];
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = cr2Sample(i % CR2_W, i / CR2_W);
		}
		assertEquals(CR2_W, mosaic.getWidth());
		assertArrayEquals(encoded, decoded);
	}

	// Nikon's Huffman tree of 14-bit lossless NEF data: code length counts, then the difference lengths
	static final int[] NEF_TREE = { 0, 1, 4, 2, 2, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 7, 6, 8, 5, 9, 4, 10, 3, 11, 12, 2, 0, 1, 13, 14 };
	static final int[] NEF_VPRED = { 100, 200, 300, 400 };

	/** Nikon's lossless compression of the RGGB samples: differences to the last sample of the colour, the first two of a row to the row two above. */
	static byte[] nikonLossless(int width, int height) {
		int[] code = new int[16], length = new int[16];
		for (int l = 1, c = 0, k = 16; l <= 16; l++, c <<= 1) {
			for (int i = 0; i < NEF_TREE[l - 1]; i++, c++, k++) {
				code[NEF_TREE[k]] = c;
				length[NEF_TREE[k]] = l;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] bits = { 0, 0 };
		java.util.function.BiConsumer<Integer, Integer> put = (v, n) -> {
			for (int i = n - 1; i >= 0; i--) {
				bits[0] = (bits[0] << 1) | ((v >> i) & 1);
				if (++bits[1] == 8) {
					out.write((int) bits[0]);
					bits[0] = bits[1] = 0;
				}
			}
		};
		int[][] vpred = { { NEF_VPRED[0], NEF_VPRED[1] }, { NEF_VPRED[2], NEF_VPRED[3] } };
		int[] hpred = new int[2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pred = x < 2 ? vpred[y & 1][x] : hpred[x & 1];
				int diff = sample(x, y) - pred;
				int l = 0;
				while (Math.abs(diff) >> l != 0) l++;
				put.accept(code[l], length[l]);
				put.accept(diff >= 0 ? diff : diff + (1 << l) - 1, l);
				if (x < 2) vpred[y & 1][x] = sample(x, y);
				hpred[x & 1] = sample(x, y);
			}
		}
		for (int i = 0; i < 32; i++) put.accept(0, 1);
		return out.toByteArray();
	}

	/** A NEF: IFD0 (make, model, raw SubIFD, Exif IFD), the compressed CFA SubIFD, the Exif IFD with a Nikon maker note (white balance, linearization table). */
	static File writeNef(File file, int width, int height) throws Exception {
		byte[] data = nikonLossless(width, height);
		byte[] table = le(2, 0x3046, NEF_VPRED[0], NEF_VPRED[1], NEF_VPRED[2], NEF_VPRED[3], 0);
		Ifd note = new Ifd().add(0x0c, 5, 4, le(4, 2, 1, 3, 2, 1, 1, 1, 1)).add(0x96, 7, table.length, table);
		ByteArrayOutputStream makerNote = new ByteArrayOutputStream();
		makerNote.write(new byte[] { 'N', 'i', 'k', 'o', 'n', 0, 2, 0x10, 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0 });
		// the maker note's offsets count from its own TIFF header, 10 bytes in
		makerNote.write(note.bytes(8, 0));
		Ifd ifd0 = new Ifd().add(271, 2, 18, ascii("NIKON CORPORATION")).add(272, 2, 14, ascii("NIKON TESTCAM")).add(274, 3, 1, le(2, 1))
				.add(330, 4, 1, le(4, 0)).add(34665, 4, 1, le(4, 0));
		Ifd raw = new Ifd().add(254, 4, 1, le(4, 0)).add(256, 4, 1, le(4, width)).add(257, 4, 1, le(4, height)).add(258, 3, 1, le(2, 14))
				.add(259, 3, 1, le(2, 34713)).add(262, 3, 1, le(2, 32803)).add(273, 4, 1, le(4, 0)).add(277, 3, 1, le(2, 1))
				.add(279, 4, 1, le(4, data.length)).add(33421, 3, 2, le(2, 2, 2)).add(33422, 1, 4, le(1, 0, 1, 1, 2));
		Ifd exif = new Ifd().add(33434, 5, 1, le(4, 1, 30)).add(34855, 3, 1, le(2, 1600)).add(36867, 2, 20, ascii("2026:05:06 07:08:09"))
				.add(37500, 7, makerNote.size(), makerNote.toByteArray());
		int pRaw = 8 + ifd0.size(), pExif = pRaw + raw.size(), pData = pExif + exif.size();
		ifd0.values.set(3, le(4, pRaw));
		ifd0.values.set(4, le(4, pExif));
		raw.values.set(6, le(4, pData));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 'I', 'I', 42, 0, 8, 0, 0, 0 });
		out.write(ifd0.bytes(8, 0));
		out.write(raw.bytes(pRaw, 0));
		out.write(exif.bytes(pExif, 0));
		out.write(data);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	void nefOpensThroughTheJavaDecoderWithLibRawOff() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		File nef = writeNef(new File(dir, "raw-light.nef"), 64, 48);
		boolean loaded = AstroPixelProcessor.libLoaded;
		AstroPixelProcessor.libLoaded = false;
		try {
			ViewerTest.openAndView(nef);
		} finally {
			AstroPixelProcessor.libLoaded = loaded;
		}
		Object[] row = IntegrationController.frameRows[0];
		assertEquals(1600.0, ((Number) row[3]).doubleValue());
		assertEquals(1 / 30.0, ((Number) row[4]).doubleValue(), 1e-6);
		assertEquals("2026:05:06 07:08:09", row[5]);
		assertEquals("NIKON TESTCAM", row[12]);
		assertEquals("14b sRGB", row[13]);
		assertEquals("RGGB", row[15]);
		assertEquals("Nikon NEF image", row[16]);
		// every pixel keeps its own sensor sample, scaled from 14 to 16 bits and sRGB encoded
		Raster shown = ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		short[] srgb = AstroPixelProcessor.gammaTables.getSrgbTable().getTable()[0];
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				int expected = srgb[(int) Math.round(sample(x, y) * 65535.0 / 16383)] & 0xffff;
				assertEquals(expected, shown.getSample(x, y, colour(x, y)), x + "," + y);
			}
		}
	}

	/** A raw file's load of this type in this mode with this demosaic algorithm, as the calibration jobs call it. */
	static GeneralImageLoader loadRaw(String type, String mode, String algorithm, File raw) {
		GeneralImageLoader loader = new GeneralImageLoader(type, mode, false, raw, 1, 1, 1, false,
				algorithm, "", false, false, false, null, null, false, null, null, false, null, null,
				false, null, null, false, null, 0, null, AstroPixelProcessor.frameTypes[0], AstroPixelProcessor.frameModeLabels[1],
				false, false, false, 1, 1, null, false, IntegrationController.noFlatBlur, null, null, null, "getComposition", false, 0,
				AstroPixelProcessor.frameTypes[8], false, null, false, AstroPixelProcessor.identityMatrix,
				AstroPixelProcessor.identityMatrix, false, 1, false, 1, false, 1);
		loader.execute();
		return loader;
	}

	/**
	 * The linear loads of a NEF with LibRaw off end: the raw-linear one of the calibration jobs (the bad pixel map's call)
	 * with its sensor samples, and the one in Bayer Drizzle mode. Their hole-fix starters do not hold the one thread their
	 * own fixers wait for.
	 */
	@Test
	void nefLinearLoadsWithLibRawOffEnd() throws Exception {
		File nef = writeNef(new File(AppFixture.start(), "raw-dark.nef"), 64, 48);
		boolean loaded = AstroPixelProcessor.libLoaded;
		AstroPixelProcessor.libLoaded = false;
		Object[] frame, drizzle;
		try {
			frame = (Object[]) loadRaw("Nikon NEF image", "rawLinearImage", IntegrationController.sessionNames[0], nef).get(60, java.util.concurrent.TimeUnit.SECONDS);
			drizzle = (Object[]) loadRaw("Nikon NEF image", "linearImage", AstroPixelProcessor.demosaicAlgorithms[0], nef).get(60, java.util.concurrent.TimeUnit.SECONDS);
		} finally {
			AstroPixelProcessor.libLoaded = loaded;
		}
		Raster mosaic = ((BufferedImage) frame[1]).getRaster();
		assertEquals(1, mosaic.getNumBands());
		int[] encoded = new int[64 * 48];
		for (int i = 0; i < encoded.length; i++) {
			encoded[i] = sample(i % 64, i / 64);
		}
		assertArrayEquals(encoded, mosaic.getPixels(0, 0, 64, 48, (int[]) null));
		assertEquals(64, ((BufferedImage) drizzle[1]).getWidth());
		assertEquals(48, ((BufferedImage) drizzle[1]).getHeight());
	}

	/** The raw-linear, the linear and the viewer's load of a NEF whose metadata read fails (its next directory lies past the end) are cancelled, not returned. */
	@Test
	void nefLoadsWithUnreadableMetadataAreCancelled() throws Exception {
		File nef = writeNef(new File(AppFixture.start(), "raw-cut.nef"), 64, 48);
		byte[] bytes = Files.readAllBytes(nef.toPath());
		// IFD0's next-directory offset, after the header and its five entries
		ByteBuffer.wrap(bytes, 8 + 2 + 5 * 12, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length + 64);
		Files.write(nef.toPath(), bytes);
		boolean loaded = AstroPixelProcessor.libLoaded;
		AstroPixelProcessor.libLoaded = false;
		try {
			for (String mode : new String[] { "rawLinearImage", "linearImage", "nonLinearImage" }) {
				GeneralImageLoader loader = loadRaw("Nikon NEF image", mode, IntegrationController.sessionNames[0], nef);
				assertThrows(java.util.concurrent.CancellationException.class, () -> loader.get(60, java.util.concurrent.TimeUnit.SECONDS), mode);
			}
		} finally {
			AstroPixelProcessor.libLoaded = loaded;
		}
	}

	@Test
	void dngOpensThroughLibRawWithItsCameraMetadata() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		assertTrue(AstroPixelProcessor.libLoaded, "LibRaw loaded at the start");
		File dng = writeDng(new File(dir, "raw-light.dng"), 64, 48);
		ViewerTest.openAndView(dng);
		Object[] row = IntegrationController.frameRows[0];
		assertEquals(800.0, ((Number) row[3]).doubleValue());
		// shown as the FITS exposures are: 0.004, not the float's 0.004000000189989805
		assertEquals("0.004", String.valueOf(row[4]));
		assertEquals("2026:01:02 03:04:05", row[5]);
		assertEquals("DALRIVIO TESTCAM", row[12]);
		assertEquals("12b sRGB", row[13]);
		assertEquals("RGGB", row[15]);
		assertEquals("Adobe DNG image", row[16]);
		assertTrue(AstroPixelProcessor.consolePanel.textArea.getText().contains("converter used : LibRaw"));
		// decoded and demosaiced for the viewer: inside the 2-pixel border every pixel is blue over green
		// over red, as the sensor had blue 2000 and green 1000 above red
		assertEquals(64, ViewerTest.shown().getWidth());
		assertEquals(48, ViewerTest.shown().getHeight());
		Raster shown = ((BufferedImage) PreviewFilterWorker.frame[1]).getRaster();
		for (int y = 2; y < 46; y++) {
			for (int x = 2; x < 62; x++) {
				int[] rgb = shown.getPixel(x, y, (int[]) null);
				assertTrue(rgb[2] > rgb[1] && rgb[1] > rgb[0], x + "," + y + " " + Arrays.toString(rgb));
			}
		}
	}

	/** libRawConverter's open: the path goes over as UTF-32 code points; LibRaw's and the system's error codes come back. */
	@Test
	void libRawOpenTakesUnicodePathsAndReportsErrors() throws Exception {
		File dir = AppFixture.start();
		assertTrue(AstroPixelProcessor.libLoaded, "LibRaw loaded at the start");
		LibRawConverter converter = new LibRawConverter();
		converter.setFile(writeDng(new File(dir, "Orion-\u00e9t\u00e9-\u6708.dng"), 32, 24));
		assertEquals(0, converter.openRawFile());
		converter.readRawInfo(true, true);
		converter.close();
		assertEquals("DALRIVIO TESTCAM", converter.getModel());
		File notRaw = new File(dir, "not-raw.dng");
		Files.write(notRaw.toPath(), "II*\0 no raw data".getBytes());
		converter = new LibRawConverter();
		converter.setFile(notRaw);
		// LibRaw finds no raw data in it: LIBRAW_IO_ERROR
		assertEquals(-100009, converter.openRawFile());
		converter = new LibRawConverter();
		converter.setFile(new File(dir, "missing.dng"));
		// ENOENT
		assertEquals(2, converter.openRawFile());
	}
}
