package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Turns a pixel-interleaved image back into a colour filter array mosaic laid out one sample per
 * band: in every pixel only the band of its filter colour keeps its value, the other bands (the
 * holes) are set to 0. The pattern is a Bayer pattern (2x2 cell) or a 16-letter X-Trans pattern
 * (6x6 cell), read as BayerChannelMap reads it; the rows are split over the Fix*CFAHolesWorker of
 * the image's data type.
 */
public class CFAHoleFixer extends SwingWorker {

	private String cfaPattern;
	private BufferedImage image;

	// Samples per pixel, so the step from one pixel to the next in the data array.
	int cellSize;
	// true for the 6x6 X-Trans cell, false for the 2x2 Bayer cell.
	boolean sixRowPattern = false;

	// 2x2 cell: offsets of the sample that keeps its value, from the cell's first sample. The two
	// greens (offsetb, offsetd) lose the bands left and right of them, red (offsetc) the two bands
	// after it and blue (offsete) the two bands before it.
	int offsetb, offsetc, offsetd, offsete;

	// 6x6 cell: the 20 greens (offsetf .. offsety), the 8 reds (offsetz, offsetA .. offsetG) and the
	// 8 blues (offsetH .. offsetO), in reading order.
	int offsetf, offsetg, offseth, offseti, offsetj, offsetk, offsetl, offsetm, offsetn, offseto,
		offsetp, offsetq, offsetr, offsets, offsett, offsetu, offsetv, offsetw, offsetx, offsety;
	int offsetz, offsetA, offsetB, offsetC, offsetD, offsetE, offsetF, offsetG;
	int offsetH, offsetI, offsetJ, offsetK, offsetL, offsetM, offsetN, offsetO;

	public CFAHoleFixer(String cfaPattern, BufferedImage image, int cellSize) {
		this.cfaPattern = cfaPattern;
		this.image = image;
		this.cellSize = cellSize;
	}

	protected BufferedImage fixHoles() {

		if (isCancelled())
			return null;
		setProgress(1);

		WritableRaster raster = image.getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();
		// Samples per row of the data array.
		int scanline = width * cellSize;
		// The scanline stride of a ComponentSampleModel can exceed width * cellSize. Using it
		// keeps row offsets right for padded rasters.
		if (raster.getSampleModel() instanceof ComponentSampleModel)
			scanline = ((ComponentSampleModel) raster.getSampleModel()).getScanlineStride();

		int[] channels = BayerChannelMap.channelMap(cfaPattern);
		int side = 2;
		// A 36-entry map is the 6x6 cell. Any other length is treated as the 2x2 cell.
		if (channels.length == 36) {
			side = 6;
			sixRowPattern = true;
		}

		// The offsets of the sample to keep in each pixel of the cell.
		int[] greens = new int[20];
		int[] reds = new int[8];
		int[] blues = new int[8];
		int g = 0, r = 0, b = 0;
		for (int i = 0; i < channels.length; i++) {
			// Entry i sits at cell row i / side and column i % side. For example, in the 6x6 cell
			// i = 7 is row 1, column 1. With scanline 3000, cellSize 3 and channel 2 that gives
			// 3000 + 3 + 2 = 3005.
			int offset = (i / side) * scanline + (i % side) * cellSize + channels[i];
			// Channel 0 is red and 1 is green. Any other value is counted as blue.
			if (channels[i] == 0)
				reds[r++] = offset;
			else if (channels[i] == 1)
				greens[g++] = offset;
			else
				blues[b++] = offset;
		}

		if (!sixRowPattern) {
			offsetb = greens[0];
			offsetd = greens[1];
			offsetc = reds[0];
			offsete = blues[0];
		} else {
			offsetf = greens[0]; offsetg = greens[1]; offseth = greens[2]; offseti = greens[3];
			offsetj = greens[4]; offsetk = greens[5]; offsetl = greens[6]; offsetm = greens[7];
			offsetn = greens[8]; offseto = greens[9]; offsetp = greens[10]; offsetq = greens[11];
			offsetr = greens[12]; offsets = greens[13]; offsett = greens[14]; offsetu = greens[15];
			offsetv = greens[16]; offsetw = greens[17]; offsetx = greens[18]; offsety = greens[19];
			offsetz = reds[0]; offsetA = reds[1]; offsetB = reds[2]; offsetC = reds[3];
			offsetD = reds[4]; offsetE = reds[5]; offsetF = reds[6]; offsetG = reds[7];
			offsetH = blues[0]; offsetI = blues[1]; offsetJ = blues[2]; offsetK = blues[3];
			offsetL = blues[4]; offsetM = blues[5]; offsetN = blues[6]; offsetO = blues[7];
		}

		// Only whole cells are visited: the rows of an incomplete last cell stay as they are.
		int rows = height - height % side;
		int cells = rows / side;
		int threads = AstroPixelProcessor.threadCount;
		// The + 1 covers the cells lost to truncation. With 166 cells and 8 threads each worker
		// gets 21 cells (168 in all), so endRow can pass rows, which is passed to every worker as
		// well.
		int cellsPerWorker = cells / threads + 1;

		DataBuffer buffer = raster.getDataBuffer();
		SwingWorker[] workers = new SwingWorker[threads];
		for (int i = 0; i < threads; i++) {
			int startRow = i * cellsPerWorker * side;
			int endRow = (i + 1) * cellsPerWorker * side;
			// UShort and Short buffers both go to the short worker. Any type not tested here is
			// cast to DataBufferDouble, and that cast throws ClassCastException when the buffer is
			// not one.
			if (buffer instanceof DataBufferByte)
				workers[i] = new FixByteCFAHolesWorker(this, startRow, endRow, rows, scanline, ((DataBufferByte) buffer).getData());
			else if (buffer instanceof DataBufferUShort)
				workers[i] = new FixShortCFAHolesWorker(this, startRow, endRow, rows, scanline, ((DataBufferUShort) buffer).getData());
			else if (buffer instanceof DataBufferShort)
				workers[i] = new FixShortCFAHolesWorker(this, startRow, endRow, rows, scanline, ((DataBufferShort) buffer).getData());
			else if (buffer instanceof DataBufferInt)
				workers[i] = new FixIntCFAHolesWorker(this, startRow, endRow, rows, scanline, ((DataBufferInt) buffer).getData());
			else if (buffer instanceof DataBufferFloat)
				workers[i] = new FixFloatCFAHolesWorker(this, startRow, endRow, rows, scanline, ((DataBufferFloat) buffer).getData());
			else
				workers[i] = new FixDoubleCFAHolesWorker(this, startRow, endRow, rows, scanline, ((DataBufferDouble) buffer).getData());
			AstroPixelProcessor.executorG.submit(workers[i]);
		}

		for (int i = 0; i < threads; i++) {
			// Workers are waited on in order with 1 ms sleeps. Only worker 0's progress drives
			// this worker's, scaled into 1..99; worker 0 at 50 gives 50.
			while (!workers[i].isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// the caller is cancelling
					for (int j = 0; j < threads; j++)
						workers[j].cancel(true);
					return null;
				}
				if (i == 0)
					setProgress((int) (1 + 0.98 * workers[0].getProgress()));
			}
			try {
				workers[i].get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixer"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			// Finished workers are set to null so the cancel loop below skips them.
			workers[i] = null;
			if (isCancelled()) {
				for (int j = 0; j < threads; j++)
					if (workers[j] != null)
						workers[j].cancel(true);
				return null;
			}
		}

		setProgress(100);
		return image;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {
			// the waiting thread was interrupted
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixer"));
		} catch (CancellationException e) {
			// cancelled
		}
		// The image reference is dropped once done; get() still returns the result.
		image = null;
	}

	@Override
	protected Object doInBackground() {
		return fixHoles();
	}
}
