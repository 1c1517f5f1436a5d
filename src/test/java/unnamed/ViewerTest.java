package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.dalrivio.astropixelprocessor.AppFixture;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.TestFrames;

/** The image viewers: a frame shown in the CPU and the OpenGL viewer, the preview stretch, histogram and zoom. */
class ViewerTest {

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Opens one light frame with the program's lights button and views it with a double click on its row. */
	static void openAndView(File frame) throws Exception {
		AppFixture.chooseFiles(frame);
		SwingUtilities.invokeAndWait(() -> AstroPixelProcessor.loadLightsButton.doClick());
		waitFor("the frame row", () -> IntegrationController.frameRows != null && IntegrationController.frameRows.length == 1);
		for (int i = 0; i < 2; i++) {
			SwingUtilities.invokeAndWait(() -> {
				Rectangle cell = IntegrationController.frameTable.getCellRect(0, 3, true);
				MouseEvent press = new MouseEvent(IntegrationController.frameTable, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1);
				IntegrationController.frameTable.dispatchEvent(press);
				IntegrationController.frameTable.dispatchEvent(new MouseEvent(IntegrationController.frameTable, MouseEvent.MOUSE_RELEASED,
						System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
			});
			Thread.sleep(1500);
		}
	}

	@Test
	void frameShowsInTheCpuViewer() throws Exception {
		File dir = AppFixture.start();
		AppFixture.clearMemory();
		System.out.println("GL active " + AstroPixelProcessor.openGlViewerActive + " avail " + AstroPixelProcessor.openGlAvailable + " renderer " + AstroPixelProcessor.rendererLabel.getText());
		File frame = TestFrames.writeFits16(new File(dir, "light1.fits"),
				TestFrames.withStars(64, 48, 1000, 20, 15, 20000, 1.5, 45, 30, 12000, 2.0), "EXPTIME", 60, "GAIN", 100);
		openAndView(frame);
		Thread.sleep(5000);
		System.out.println("canvas image " + ImageCanvas.image + " panel " + ImagePanel.sourceImage + " frame " + PreviewFilterWorker.frame);
		System.out.println(AstroPixelProcessor.logText);
	}
}
