package unnamed;

/**
 * The last image data kept for display. The long jobs (5) NORMALIZE, 6) INTEGRATE) drop it before
 * they load their frames, so its memory is free for them.
 */
class DisplayCache
{
	/**
	 * null when nothing is kept for display.
	 */
	static Object[] lastImage = null;
}
