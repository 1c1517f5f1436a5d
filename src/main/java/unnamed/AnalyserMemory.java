package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Tiling of an image for the analysis workers and the shared per-worker sample buffers they read
 * their tiles into. Buffer slot [worker][band] belongs to the worker at that index of a batch, so
 * workers running at the same time never share a slot.
 */
public class AnalyserMemory {

	/** Bytes the analysis buffers of one batch may take: a quarter of the heap, as for the integration buffers. */
	public static long maxMemory = (long) (0.25 * AstroPixelProcessor.memoryBudget);

	/** Sample buffers [worker][band]; a worker reallocates its slot when its tile size differs. */
	public static double[][][] doubleBuffer = null;

	/** Second buffers [worker][band], set by the workers (filtered or clipped samples). */
	public static double[][][] doubleAuxBuffer = null;

	/** Float sample buffers [worker][band]. */
	public static float[][][] floatBuffer = null;

	/** Default tile side when the caller gives none (-1): one eighth of the shorter side, at least this. */
	private static final int MIN_TILE_SIZE = 32;

	/**
	 * Cuts the image, less a margin on every side, into square tiles laid out row by row.
	 *
	 * @param width image width
	 * @param height image height
	 * @param blockSize tile side in pixels, or -1 for one eighth of the shorter side (at least 32)
	 * @param margin pixels left out at every border
	 * @param partialTiles true to also take the smaller tiles that the remainder at the right and
	 *        bottom leaves; false leaves the remainder out, so all tiles have the same size
	 * @return {int[][] tiles as inclusive {x0, x1, y0, y1}, tiles per row, tile rows, number of
	 *         tiles, tile side}
	 */
	public static Object[] computeTiles(int width, int height, int blockSize, int margin, boolean partialTiles)
	{
		int usableWidth = width - 2 * margin;
		int usableHeight = height - 2 * margin;
		// a margin that leaves nothing is not applied
		if(usableWidth < 1 || usableHeight < 1)
		{
			margin = 0;
			usableWidth = width;
			usableHeight = height;
		}
		int tileSize = blockSize;
		if(tileSize < 1)
			tileSize = Math.max(MIN_TILE_SIZE, Math.min(usableWidth, usableHeight) / 8);
		// a tile never exceeds the usable area
		int tileWidth = Math.min(tileSize, usableWidth);
		int tileHeight = Math.min(tileSize, usableHeight);
		// For example, a usable width of 100 with tile 32 gives 3 full tiles; the remaining 4 px
		// make a fourth tile only with partialTiles.
		int gridWidth = usableWidth / tileWidth;
		int gridHeight = usableHeight / tileHeight;
		if(partialTiles)
		{
			if(usableWidth % tileWidth != 0)
				gridWidth++;
			if(usableHeight % tileHeight != 0)
				gridHeight++;
		}
		int gridCount = gridWidth * gridHeight;
		int[][] tiles = new int[gridCount][4];
		for(int row=0; row<gridHeight; row++)
		{
			for(int column=0; column<gridWidth; column++)
			{
				int[] tile = tiles[column + row * gridWidth];
				tile[0] = margin + column * tileWidth;
				// The end is inclusive and clamped to the usable area. In that example the fourth
				// tile runs from margin + 96 to margin + 99.
				tile[1] = Math.min(tile[0] + tileWidth, margin + usableWidth) - 1;
				tile[2] = margin + row * tileHeight;
				tile[3] = Math.min(tile[2] + tileHeight, margin + usableHeight) - 1;
			}
		}
		return new Object[] { tiles, gridWidth, gridHeight, gridCount, tileSize };
	}

	/**
	 * Works out how many tiles of the given size may be analysed at once within maxMemory (at
	 * least one) and sets up that many buffer slots. The slots start empty: each worker sizes its
	 * own slot to its tile on first use, so only the slots in use take memory.
	 *
	 * @param tileWidth width of the (largest, first) tile
	 * @param tileHeight height of that tile
	 * @param bands number of bands
	 * @param withAuxBuffer true when the workers keep a second double copy (doubleAuxBuffer)
	 * @param useFloat true for float buffers (floatBuffer) instead of double ones
	 * @return the number of workers per batch
	 */
	public static synchronized int allocateBlocks(int tileWidth, int tileHeight, int bands, boolean withAuxBuffer, boolean useFloat)
	{
		int tilePixels = tileWidth * tileHeight;
		// Taken in long so large tiles can't overflow. A 256 x 256 tile with 3 bands of doubles
		// and the aux copy takes 65536 * 3 * 8 * 2 = 3,145,728 bytes.
		long bytesPerTile = (long) tilePixels * bands * (useFloat ? 4 : 8) * (withAuxBuffer ? 2 : 1);
		// There is always at least one worker, even when one tile exceeds the budget. The inner
		// max keeps a zero-size tile from dividing by zero.
		int workers = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, maxMemory / Math.max(1L, bytesPerTile)));
		// The old buffers are released first, so they can be collected before the new slots are
		// made.
		releaseBlocks();
		if(useFloat)
		{
			floatBuffer = new float[workers][bands][0];
		} else
		{
			doubleBuffer = new double[workers][bands][0];
			// Aux slots start null for the workers to fill; the branch not taken leaves its
			// buffers null.
			doubleAuxBuffer = new double[workers][bands][];
		}
		return workers;
	}

	/**
	 * Drops all buffers.
	 */
	public static synchronized void releaseBlocks()
	{
		doubleBuffer = null;
		doubleAuxBuffer = null;
		floatBuffer = null;
	}
}
