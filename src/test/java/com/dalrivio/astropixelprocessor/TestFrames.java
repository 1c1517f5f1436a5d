package com.dalrivio.astropixelprocessor;

import java.io.File;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

/** Small synthetic frames for the tests: FITS files written with nom-tam-fits, stars as Gaussian spots. */
public final class TestFrames {
	private TestFrames() {
	}

	/** A flat frame of this level plus Gaussian stars at (x, y, peak, sigma) quadruples. */
	public static float[][] withStars(int width, int height, float background, double... stars) {
		float[][] data = new float[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double value = background;
				// Stars come in groups of four; an incomplete trailing group is ignored.
				for (int s = 0; s + 3 < stars.length; s += 4) {
					double dx = x - stars[s], dy = y - stars[s + 1], sigma = stars[s + 3];
					// The peak adds fully at the centre: background 1000 with a 5000 peak gives
					// 6000 there, and about 0.61 of the peak one sigma away.
					value += stars[s + 2] * Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
				}
				data[y][x] = (float) value;
			}
		}
		return data;
	}

	/** Writes a mono 16-bit FITS (BZERO 32768) with the given header cards (key, value pairs). */
	public static File writeFits16(File file, float[][] data, Object... cards) throws Exception {
		// The data must be rectangular and non-empty; the width is taken from the first row.
		short[][] pixels = new short[data.length][data[0].length];
		for (int y = 0; y < data.length; y++) {
			for (int x = 0; x < data[0].length; x++) {
				// Clamped to 0..65535, then shifted into a signed short; with BZERO 32768 a level
				// of 1000 is stored as -31768 and read back as 1000.
				int v = Math.max(0, Math.min(65535, Math.round(data[y][x])));
				pixels[y][x] = (short) (v - 32768);
			}
		}
		BasicHDU<?> hdu = Fits.makeHDU(pixels);
		hdu.getHeader().addValue("BZERO", 32768.0, "");
		hdu.getHeader().addValue("BSCALE", 1.0, "");
		return write(file, hdu, cards);
	}

	/** Writes a mono 32-bit float FITS with the given header cards (key, value pairs). */
	public static File writeFits32(File file, float[][] data, Object... cards) throws Exception {
		return write(file, Fits.makeHDU(data), cards);
	}

	private static File write(File file, BasicHDU<?> hdu, Object... cards) throws Exception {
		Header header = hdu.getHeader();
		// Cards are key, value pairs; an odd trailing key is dropped.
		for (int i = 0; i + 1 < cards.length; i += 2) {
			String key = (String) cards[i];
			Object value = cards[i + 1];
			if (value instanceof Number) {
				// Numbers always go in as doubles, so an EXPTIME of 60 is written as 60.0.
				header.addValue(key, ((Number) value).doubleValue(), "");
			} else {
				header.addValue(key, String.valueOf(value), "");
			}
		}
		try (Fits fits = new Fits()) {
			fits.addHDU(hdu);
			fits.write(file);
		}
		return file;
	}
}
