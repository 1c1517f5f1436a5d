/*
 * Median-filters a Bayer mosaic held one sample per pixel, with source.width as the row stride,
 * over one band of rows, running off the event thread through SwingWorker. The worker walks 2x2
 * cells, finds each cell's four samples with the pixel0pos to pixel3pos offsets, gathers nine
 * same-colour samples around each, and stores their median. Cancellation and progress are not
 * checked.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * Applies a 3x3 median to one band of rows. It reads source.dataArray and writes
 * source.resultArray, so the output of one cell never feeds another. This holds across bands as
 * well.
 */
class MedianFilterWorker extends SwingWorker<Void,Void> {
	
	/**
	 * startRow is inclusive and endRow exclusive; rows advance by two, so the parity of startRow
	 * sets the cell alignment, and the caller must keep every read two rows beyond the band inside
	 * the array.
	 */
	int startRow;
	int endRow;
	final ImageBlurrer source;
	
	MedianFilterWorker(ImageBlurrer source, int startRow, int endRow) {
		super();
		this.source = source;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	protected Void medianFilter() {
		double[] medianfilter = new double[9];
		// For an odd width the limit drops one more, so widths 10 and 11 both give a limit of 8
		// and visit columns 2, 4 and 6.
		int columnLimit = source.width-2;
		if (source.width%2!=0) {
			columnLimit = source.width-3;
		}
		for(int row=startRow;row<endRow;row+=2) {
			int rowOffset = source.width*row;
			for(int column=2;column<columnLimit;column+=2) {
				int index = column+rowOffset;
				int redI = index + source.pixel0pos;
				int greenRightI = index + source.pixel1pos;
				int greenDownI = index + source.pixel2pos;
				int blueI = index + source.pixel3pos;
				// Red samples repeat every two columns and rows, so the neighbours sit at offsets
				// of ±2 and ±2*width.
				medianfilter[0] = source.dataArray[(redI-2-(2*source.width))];
				medianfilter[1] = source.dataArray[(redI-2*source.width)];
				medianfilter[2] = source.dataArray[(redI+2-(2*source.width))];
				medianfilter[3] = source.dataArray[(redI-2)];
				medianfilter[4] = source.dataArray[redI];
				medianfilter[5] = source.dataArray[(redI+2)];
				medianfilter[6] = source.dataArray[(redI-2+(2*source.width))];
				medianfilter[7] = source.dataArray[(redI+(2*source.width))];
				medianfilter[8] = source.dataArray[(redI+2+(2*source.width))];
				// After sorting nine values, index 4 is the median; each block overwrites all nine
				// slots first, so the reused array carries nothing over.
				Arrays.sort(medianfilter);
				source.resultArray[redI] = medianfilter[4];
				
				// Green samples also touch diagonally, so this window takes the four ±1 diagonals
				// plus the four greens two away along the row and column.
				medianfilter[0] = source.dataArray[(greenRightI-1-(source.width))];
				medianfilter[1] = source.dataArray[(greenRightI-(2*source.width))];
				medianfilter[2] = source.dataArray[(greenRightI+1-(source.width))];
				medianfilter[3] = source.dataArray[(greenRightI-2)];
				medianfilter[4] = source.dataArray[greenRightI];
				medianfilter[5] = source.dataArray[(greenRightI+2)];
				medianfilter[6] = source.dataArray[(greenRightI-1+(source.width))];
				medianfilter[7] = source.dataArray[(greenRightI+(2*source.width))];
				medianfilter[8] = source.dataArray[(greenRightI+1+(source.width))];
				Arrays.sort(medianfilter);
				source.resultArray[greenRightI] = medianfilter[4];

				medianfilter[0] = source.dataArray[(greenDownI-1-(source.width))];
				medianfilter[1] = source.dataArray[(greenDownI-(2*source.width))];
				medianfilter[2] = source.dataArray[(greenDownI+1-(source.width))];
				medianfilter[3] = source.dataArray[(greenDownI-2)];
				medianfilter[4] = source.dataArray[greenDownI];
				medianfilter[5] = source.dataArray[(greenDownI+2)];
				medianfilter[6] = source.dataArray[(greenDownI-1+(source.width))];
				medianfilter[7] = source.dataArray[(greenDownI+(2*source.width))];
				medianfilter[8] = source.dataArray[(greenDownI+1+(source.width))];
				Arrays.sort(medianfilter);
				source.resultArray[greenDownI] = medianfilter[4];

				// Blue uses the same ±2 layout as red.
				medianfilter[0] = source.dataArray[(blueI-2-(2*source.width))];
				medianfilter[1] = source.dataArray[(blueI-2*source.width)];
				medianfilter[2] = source.dataArray[(blueI+2-(2*source.width))];
				medianfilter[3] = source.dataArray[(blueI-2)];
				medianfilter[4] = source.dataArray[blueI];
				medianfilter[5] = source.dataArray[(blueI+2)];
				medianfilter[6] = source.dataArray[(blueI-2+(2*source.width))];
				medianfilter[7] = source.dataArray[(blueI+(2*source.width))];
				medianfilter[8] = source.dataArray[(blueI+2+(2*source.width))];
				Arrays.sort(medianfilter);
				source.resultArray[blueI] = medianfilter[4];
	
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground() {
		return medianFilter();

	}
	}
