package unnamed;

/**
 * CombineWorker row worker for 9 images: mixes the rows [start, end) of the owner's images into combinedImage, through the rasters (see CombineRowWorker).
 */
class CombineNineBufferedWorker extends CombineRowWorker {

	CombineNineBufferedWorker(CombineWorker owner, int start, int end, String name) {
		// Nine images, buffered path: uses every slot the shared body supports.
		super(owner, start, end, name, 9, false);
	}
}
