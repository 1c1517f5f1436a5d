package unnamed;

/**
 * CombineWorker row worker for 4 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineFourBufferedWorker extends CombineRowWorker {

	CombineFourBufferedWorker(CombineWorker owner, int start, int end, String name) {
		// Four images, buffered path: rows are read through each image's raster.
		super(owner, start, end, name, 4, false);
	}
}
