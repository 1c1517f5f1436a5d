package unnamed;

/**
 * CombineWorker row worker for 8 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineEightBufferedWorker extends CombineRowWorker {

	CombineEightBufferedWorker(CombineWorker owner, int start, int end, String name) {
		// Eight images, buffered path: rows are read through each image's raster.
		super(owner, start, end, name, 8, false);
	}
}
