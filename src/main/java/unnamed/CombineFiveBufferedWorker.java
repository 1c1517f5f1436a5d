package unnamed;

/**
 * CombineWorker row worker for 5 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineFiveBufferedWorker extends CombineRowWorker {

	CombineFiveBufferedWorker(CombineWorker owner, int start, int end, String name) {
		// Five images, buffered path: rows are read through each image's raster.
		super(owner, start, end, name, 5, false);
	}
}
