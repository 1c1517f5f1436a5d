package unnamed;

/**
 * CombineWorker row worker for one image: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineOneBufferedWorker extends CombineRowWorker {

	CombineOneBufferedWorker(CombineWorker owner, int start, int end, String name) {
		// One image, buffered path: its colour shares alone set the three bands.
		super(owner, start, end, name, 1, false);
	}
}
