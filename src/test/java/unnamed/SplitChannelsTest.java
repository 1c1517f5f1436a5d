/*
 * Writes a 64 x 48 colour FITS light, loads it, and sends calibrated output to a new temporary
 * directory. It then ticks "split channels" and runs calibrate. The test reads back one file per
 * channel and checks the size and level of each. The split box is unticked again in a finally
 * block, even when calibration or the wait fails.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/** 2) CALIBRATE with "split channels": the calibrated lights are saved one file per channel. */
class SplitChannelsTest {

	@Test
	void calibratedColourLightIsSavedSplitIntoItsChannels() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		// a 64 x 48 colour light (three 16-bit planes) with the levels 1000, 2000 and 3000
		short[][][] data = new short[3][48][64];
		for (int c = 0; c < 3; c++) {
			for (short[] row : data[c]) {
				// With BZERO 32768 the stored signed value 1000 * (c + 1) - 32768 reads back as
				// 1000, 2000 or 3000; for example, -31768 stored gives 1000.
				java.util.Arrays.fill(row, (short) (1000 * (c + 1) - 32768));
			}
		}
		File light = new File(dir, "colour-light.fits");
		try (nom.tam.fits.Fits fits = new nom.tam.fits.Fits()) {
			nom.tam.fits.BasicHDU<?> hdu = nom.tam.fits.FitsFactory.hduFactory(data);
			hdu.addValue("BZERO", 32768.0, "");
			hdu.addValue("EXPTIME", 60.0, "");
			fits.addHDU(hdu);
			fits.write(light);
		}
		LoadFramesTest.load(AstroPixelProcessor.loadLightsButton, light);
		File out = java.nio.file.Files.createTempDirectory(dir.toPath(), "split").toFile();
		AppFixture.chooseFiles(out);
		SwingUtilities.invokeAndWait(AstroPixelProcessor.saveCalibratedDirectoryButton::doClick);
		AppFixture.clickInDialog("OK");
		AbstractButton split = BatchToolsTest.button(AstroPixelProcessor.mainFrame, "split channels");
		SwingUtilities.invokeAndWait(split::doClick);
		try {
			SwingUtilities.invokeAndWait(AstroPixelProcessor.calibrateButton::doClick);
			BatchToolsTest.waitFiles(out, 3);
			Thread.sleep(1000);
		} finally {
			SwingUtilities.invokeAndWait(() -> split.setSelected(false));
		}
		String[] channels = { "Red", "Green", "Blue" };
		for (int c = 0; c < 3; c++) {
			nom.tam.fits.BasicHDU<?> hdu = BatchToolsTest.read(new File(out, "colour-light-cal-" + channels[c] + ".fits"));
			// nom.tam reports axes slowest first, so index 0 is the height of 48 and index 1 the
			// width of 64.
			assertEquals(48, hdu.getAxes()[0]);
			assertEquals(64, hdu.getAxes()[1]);
			// The saved plane is float data scaled by 1/65535; for green, 2000 / 65535 is about
			// 0.0305 at any pixel of the flat plane.
			assertEquals(1000 * (c + 1) / 65535.0, ((float[][]) hdu.getKernel())[20][30], 1e-6);
		}
	}
}
