package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

/**
 * Integrates valuesPerThread consecutive pixel stacks of one band of the block that the
 * IntegrationWorker has just read into fitData (and integratedWeights when the frames carry
 * weights). For each stack it drops the zero pixels (no data), runs the outlier rejection filter
 * of the worker with its kappa low/high and diffraction protection, optionally on locally
 * normalized values (LN rejection), and combines the surviving pixels with the integration
 * method. The result row is the worker's samples row of this thread: the integrated values, then
 * the rejection counts, the weights (0..10000) and the normalization values, each block present
 * only when its map is enabled.
 */
class IntegrationBlockTask extends SwingWorker
{

	// ##### LN rejection data #####

	// Shared by every block task of the running integration. fill() sets them from the result of
	// LncRejectionWorker, clear() drops them once the integration is done.

	/** Per frame and band, the local location (median) at each tile centre, on the tile grid. */
	private static double[][][][] localGrid;
	/** Per frame: tile centre x and y positions of the grid columns and rows. */
	private static double[][] gridX;
	private static double[][] gridY;
	/** Per frame: for each image column/row the grid cell to its left/top and the fraction. */
	private static int[][] cellX;
	private static int[][] cellY;
	private static float[][] fracX;
	private static float[][] fracY;
	/** Per band: the location of the reference frame, the level every layer is brought to. */
	private static double[] referenceLevels;
	private static boolean lnRejection = false;

	/**
	 * Keeps the LN rejection parameters for the block tasks. rejectionParameters is the result of
	 * LncRejectionWorker ([1] = double[frame][band][4][tile]: tile x, tile y, local location), and
	 * referenceValues the per-band location of the reference frame. A null argument turns LN
	 * rejection off.
	 */
	static void fill(Object[] rejectionParameters, double[] referenceValues)
	{
		// Clearing first leaves LN rejection off when the arguments are missing.
		clear();
		if (rejectionParameters == null || referenceValues == null || rejectionParameters[1] == null) {
			return;
		}

		double[][][][] mask = (double[][][][]) rejectionParameters[1];
		int frames = mask.length;
		int width = IntegrationWorker.imageWidth;
		int height = IntegrationWorker.height;

		localGrid = new double[frames][][][];
		gridX = new double[frames][];
		gridY = new double[frames][];
		cellX = new int[frames][width];
		cellY = new int[frames][height];
		fracX = new float[frames][width];
		fracY = new float[frames][height];

		for (int p = 0; p < frames; p++) {
			int bands = mask[p].length;
			// The tile positions come from band 0; every band of frame p uses the same grid.
			double[] tileX = mask[p][0][0];
			double[] tileY = mask[p][0][1];
			int tiles = tileX.length;

			// the tiles are laid out row by row: the first row ends where y changes
			int columns = 1;
			// With 12 tiles whose first four share y, columns is 4 and rows 3. rows is an integer
			// division, so tiles past the last full row are not used.
			while (columns < tiles && tileY[columns] == tileY[0]) {
				columns++;
			}
			int rows = tiles / columns;

			gridX[p] = new double[columns];
			gridY[p] = new double[rows];
			for (int c = 0; c < columns; c++) {
				gridX[p][c] = tileX[c];
			}
			for (int r = 0; r < rows; r++) {
				gridY[p][r] = tileY[r * columns];
			}

			localGrid[p] = new double[bands][rows][columns];
			for (int b = 0; b < bands; b++) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < columns; c++) {
						// Entry [2] lists the local location of each tile in the same row-major
						// order as the positions.
						localGrid[p][b][r][c] = mask[p][b][2][r * columns + c];
					}
				}
			}

			buildLookup(gridX[p], cellX[p], fracX[p]);
			buildLookup(gridY[p], cellY[p], fracY[p]);
		}

		referenceLevels = referenceValues;
		// The flag is set only after every array is in place.
		lnRejection = true;
	}

	/**
	 * Drops the LN rejection parameters.
	 */
	static void clear()
	{
		lnRejection = false;
		localGrid = null;
		gridX = null;
		gridY = null;
		cellX = null;
		cellY = null;
		fracX = null;
		fracY = null;
		referenceLevels = null;
	}

	/**
	 * For every position 0..cell.length-1 finds the grid interval it falls in and the fraction
	 * towards the next centre; positions before the first or after the last centre continue the
	 * slope of the outer interval. A grid of one column or row is constant.
	 */
	private static void buildLookup(double[] centres, int[] cell, float[] frac)
	{
		int last = centres.length - 1;
		int c = 0;
		for (int pos = 0; pos < cell.length; pos++) {
			// With one centre there is no interval to divide by; every position maps to cell 0
			// with no fraction.
			if (last == 0) {
				cell[pos] = 0;
				frac[pos] = 0.0f;
				continue;
			}
			// c only moves forward because pos grows, so the scan is linear, and c stops at last -
			// 1 so c + 1 is always a centre. Outside the centres frac leaves 0..1: with centres 50
			// and 150, pos 0 gets -0.5 and pos 200 gets 1.5.
			while (c < last - 1 && pos > centres[c + 1]) {
				c++;
			}
			cell[pos] = c;
			frac[pos] = (float) ((pos - centres[c]) / (centres[c + 1] - centres[c]));
		}
	}

	/**
	 * The local location of frame p, band b at pixel (x, y), interpolated bilinearly between the
	 * tile centres.
	 */
	private static double localLevel(int p, int b, int x, int y)
	{
		double[][] grid = localGrid[p][b];
		int c = cellX[p][x];
		int r = cellY[p][y];
		float fx = fracX[p][x];
		float fy = fracY[p][y];
		// c1 and r1 fall back to c and r on a one-column or one-row grid, where the fraction is 0.
		int c1 = (c + 1 < grid[0].length) ? c + 1 : c;
		int r1 = (r + 1 < grid.length) ? r + 1 : r;
		double top = grid[r][c] + fx * (grid[r][c1] - grid[r][c]);
		double bottom = grid[r1][c] + fx * (grid[r1][c1] - grid[r1][c]);
		return top + fy * (bottom - top);
	}

	// ##### task #####

	private static final int MAX_ITERATIONS = 100;

	// kinds of rejection filter
	private static final int FILTER_NONE = 0;
	private static final int FILTER_SIGMA = 1;
	private static final int FILTER_WINSORIZED = 2;
	private static final int FILTER_MAD = 3;
	private static final int FILTER_ADAPTIVE = 4;

	// kinds of integration method
	private static final int METHOD_MEDIAN = 0;
	private static final int METHOD_AVERAGE = 1;
	private static final int METHOD_MAXIMUM = 2;

	private final IntegrationWorker worker;
	private final int thread;
	private final int valuesPerThread;
	private final int band;
	private final int blockStart;

	// per stack scratch
	private float[] values;
	private float[] corrected;
	private float[] weights;
	private boolean[] kept;
	private float[] severity;
	private float[] sortValues;
	private float[] sortWeights;
	private float[] work;
	private int[] passRejected;

	IntegrationBlockTask(IntegrationWorker worker, int thread, int valuesPerThread, int band, int blockStart)
	{
		super();
		this.worker = worker;
		this.thread = thread;
		this.valuesPerThread = valuesPerThread;
		this.band = band;
		this.blockStart = blockStart;
	}

	protected float[] integrateBlock()
	{
		if (isCancelled()) {
			return null;
		}

		int frameCount = worker.frameCount;
		boolean weighted = worker.hasFrameWeights;
		float[][] data = worker.fitData;
		short[][] frameWeights = worker.integratedWeights;

		// Without frame weights the per-thread rows of the worker are the scratch rows of this
		// task; with weights the stacks are kept in rows of their own.
		if (weighted) {
			// Weighted stacks get fresh arrays on every call.
			values = new float[frameCount];
			weights = new float[frameCount];
			corrected = new float[frameCount];
		} else {
			values = worker.pixelValues[thread];
			weights = worker.columnWeights[thread];
			corrected = worker.rowWeights[thread];
		}
		if (worker.buffer != null && !weighted) {
			if (worker.buffer[thread] == null) {
				worker.buffer[thread] = new float[frameCount];
			}
			work = worker.buffer[thread];
		} else {
			work = new float[frameCount];
		}
		kept = new boolean[frameCount];
		severity = new float[frameCount];
		sortValues = new float[frameCount];
		sortWeights = new float[frameCount];
		passRejected = new int[frameCount];

		int filter = filterKind(worker.rejectionFilter);
		int method = methodKind(worker.integrationMode, frameCount);
		float kappaLow = worker.kappaLow;
		float kappaHigh = worker.kappaHigh;
		int protection = worker.diffractionProtection;

		// The LN correction is computed only when a filter runs, since the corrected values are
		// used by rejection alone.
		boolean lnActive = lnRejection && filter != FILTER_NONE;

		// offsets of the map blocks in the result row, in the order the worker reads them
		int slot = 1;
		int rejectionSlot = -1;
		int weightSlot = -1;
		int normalizationSlot = -1;
		if (worker.createRejectionMap) {
			rejectionSlot = slot++;
		}
		if (worker.createWeightMap) {
			weightSlot = slot++;
		}
		if (worker.createNormalizationMap) {
			normalizationSlot = slot++;
		}

		float[] out = worker.samples[thread];
		int pixelCount = IntegrationWorker.pixelCount;
		int width = IntegrationWorker.imageWidth;

		for (int k = 0; k < valuesPerThread; k++) {

			// Cancellation is checked once every 1024 stacks instead of for every stack.
			if ((k & 1023) == 0 && isCancelled()) {
				return null;
			}

			// i indexes the block arrays of the worker, pixel the whole image; x and y below come
			// from pixel.
			int i = thread * valuesPerThread + k;
			int pixel = blockStart + i;

			if (pixel >= pixelCount) {
				// padding past the last pixel of the image
				out[k] = 0.0f;
				if (rejectionSlot > 0) out[rejectionSlot * valuesPerThread + k] = 0.0f;
				if (weightSlot > 0) out[weightSlot * valuesPerThread + k] = 0.0f;
				if (normalizationSlot > 0) out[normalizationSlot * valuesPerThread + k] = 0.0f;
				continue;
			}

			int x = pixel % width;
			int y = pixel / width;

			// build the pixel stack; zero pixels (outside the frame, drizzle holes) and zero
			// weights are no data and not part of the stack
			int n = 0;
			for (int f = 0; f < frameCount; f++) {
				float v = data[f][i];
				// NaN samples are treated as no data, like zeros.
				if (v == 0.0f || Float.isNaN(v)) {
					continue;
				}
				float wt = 1.0f;
				if (weighted) {
					wt = frameWeights[f][i];
					if (wt <= 0.0f) {
						continue;
					}
				}
				values[n] = v;
				weights[n] = wt;
				if (lnActive && f < localGrid.length) {
					// The local level is swapped for the reference level: with v 1200, local 1100
					// and reference 1000 the corrected value is 1100. Frames past the grid are
					// left uncorrected.
					corrected[n] = (float) (v - localLevel(f, band, x, y) + referenceLevels[band]);
				} else {
					corrected[n] = v;
				}
				kept[n] = true;
				severity[n] = 0.0f;
				n++;
			}

			if (n == 0) {
				out[k] = 0.0f;
				if (rejectionSlot > 0) out[rejectionSlot * valuesPerThread + k] = 0.0f;
				if (weightSlot > 0) out[weightSlot * valuesPerThread + k] = 0.0f;
				if (normalizationSlot > 0) out[normalizationSlot * valuesPerThread + k] = 0.0f;
				continue;
			}

			// outlier rejection
			int rejected = 0;
			// Stacks of fewer than three pixels are combined without rejection; reject also stops
			// once fewer than three are left.
			if (filter != FILTER_NONE && n >= 3) {
				rejected = reject(n, filter, kappaLow, kappaHigh);
				// Protection acts only when a stack lost more pixels than it allows.
				if (protection > 0 && rejected > protection) {
					rejected = protect(n, protection);
				}
			}

			// combine the surviving, uncorrected pixels
			float result;
			// Only rejection looks at the corrected values; the result is combined from the
			// original values.
			if (method == METHOD_MEDIAN) {
				int m = 0;
				for (int j = 0; j < n; j++) {
					if (kept[j]) {
						sortValues[m] = values[j];
						sortWeights[m] = weights[j];
						m++;
					}
				}
				result = (float) weightedMedian(sortValues, sortWeights, m);
			} else if (method == METHOD_MAXIMUM) {
				result = -Float.MAX_VALUE;
				for (int j = 0; j < n; j++) {
					if (kept[j] && values[j] > result) {
						result = values[j];
					}
				}
			} else {
				double sum = 0.0;
				double weightSum = 0.0;
				for (int j = 0; j < n; j++) {
					if (kept[j]) {
						sum += weights[j] * (double) values[j];
						weightSum += weights[j];
					}
				}
				// Rejection never empties the stack and every kept pixel has a weight above 0, so
				// weightSum is positive here.
				result = (float) (sum / weightSum);
			}
			out[k] = result;

			if (rejectionSlot > 0) {
				out[rejectionSlot * valuesPerThread + k] = rejected;
			}

			if (weightSlot > 0) {
				// the weights of the frames are on a 0..10000 scale (percent pixel weight times
				// percent frame weight); the map holds the share of the full weight of all frames
				double weightSum = 0.0;
				for (int j = 0; j < n; j++) {
					if (kept[j]) {
						// Without frame weights each kept frame counts as the full 10000. Dividing
						// by frameCount rather than n counts frames dropped as zero as no weight:
						// 8 kept of 10 unweighted frames give 8000.
						weightSum += weighted ? weights[j] : 10000.0;
					}
				}
				out[weightSlot * valuesPerThread + k] = (float) (weightSum / frameCount);
			}

			if (normalizationSlot > 0) {
				// dispersion of the integrated stack around its result
				double sum = 0.0;
				double weightSum = 0.0;
				for (int j = 0; j < n; j++) {
					if (kept[j]) {
						double d = values[j] - result;
						sum += weights[j] * d * d;
						weightSum += weights[j];
					}
				}
				out[normalizationSlot * valuesPerThread + k] = (float) Math.sqrt(sum / weightSum);
			}
		}

		return out;
	}

	/**
	 * Iterative rejection on the corrected values of the stack. Each pass estimates the centre
	 * and the scale of the surviving pixels with the filter's estimator and rejects the pixels
	 * below centre - kappaLow*scale or above centre + kappaHigh*scale; it stops when a pass
	 * rejects nothing or fewer than three pixels are left. Returns the number rejected; severity
	 * holds how far beyond its limit each rejected pixel was.
	 */
	private int reject(int n, int filter, float kappaLow, float kappaHigh)
	{
		int rejected = 0;
		int left = n;
		double[] estimate = new double[2];

		for (int iteration = 0; iteration < MAX_ITERATIONS && left >= 3; iteration++) {
			int newly = 0;

			if (filter == FILTER_ADAPTIVE) {
				// sigma, winsorized and MAD rejection vote; a pixel goes when two of them agree
				double[] sigma = new double[2];
				double[] winsor = new double[2];
				double[] mad = new double[2];
				sigmaEstimate(n, sigma);
				winsorizedEstimate(n, winsor);
				madEstimate(n, mad);
				for (int j = 0; j < n; j++) {
					if (!kept[j]) {
						continue;
					}
					float s1 = beyond(corrected[j], sigma, kappaLow, kappaHigh);
					float s2 = beyond(corrected[j], winsor, kappaLow, kappaHigh);
					float s3 = beyond(corrected[j], mad, kappaLow, kappaHigh);
					// A filter votes for rejection when the pixel lies beyond its allowed
					// distance; severity takes the middle of the three distances.
					int votes = (s1 > 1.0f ? 1 : 0) + (s2 > 1.0f ? 1 : 0) + (s3 > 1.0f ? 1 : 0);
					if (votes >= 2) {
						severity[j] = middle(s1, s2, s3);
						kept[j] = false;
						// passRejected holds only the indices dropped in this pass, so a pass that
						// would empty the stack can be undone.
						passRejected[newly++] = j;
					}
				}
			} else {
				if (filter == FILTER_SIGMA) {
					sigmaEstimate(n, estimate);
				} else if (filter == FILTER_WINSORIZED) {
					winsorizedEstimate(n, estimate);
				} else {
					madEstimate(n, estimate);
				}
				// A zero or NaN scale gives nothing to measure distances against, so rejection
				// ends.
				if (!(estimate[1] > 0.0)) {
					break;
				}
				for (int j = 0; j < n; j++) {
					if (!kept[j]) {
						continue;
					}
					float s = beyond(corrected[j], estimate, kappaLow, kappaHigh);
					if (s > 1.0f) {
						severity[j] = s;
						kept[j] = false;
						passRejected[newly++] = j;
					}
				}
			}

			if (newly == 0) {
				break;
			}
			if (newly == left) {
				// a pass that would empty the stack is not taken
				for (int q = 0; q < newly; q++) {
					kept[passRejected[q]] = true;
					severity[passRejected[q]] = 0.0f;
				}
				break;
			}
			rejected += newly;
			left -= newly;
		}
		return rejected;
	}

	/**
	 * Diffraction protection: no more than protection pixels may be rejected from one stack, so
	 * only the protection most deviating pixels stay rejected.
	 */
	private int protect(int n, int protection)
	{
		int rejectedCount = 0;
		for (int j = 0; j < n; j++) {
			if (!kept[j]) {
				// protect is only called when more pixels were rejected than protection allows, so
				// rejectedCount - protection is at least 1. With 5 rejected and protection 2,
				// limit is work[3], the second largest severity.
				work[rejectedCount++] = severity[j];
			}
		}
		java.util.Arrays.sort(work, 0, rejectedCount);
		// the smallest severity that stays rejected
		float limit = work[rejectedCount - protection];
		int stay = 0;
		for (int j = 0; j < n; j++) {
			if (!kept[j]) {
				// Ties at the limit stay rejected in stack order until protection is reached;
				// every other rejected pixel goes back into the stack.
				if (severity[j] >= limit && stay < protection) {
					stay++;
				} else {
					kept[j] = true;
				}
			}
		}
		return stay;
	}

	/**
	 * How far value lies outside the low or high limit, as a multiple of the allowed distance;
	 * above 1 means rejected.
	 */
	private static float beyond(float value, double[] estimate, float kappaLow, float kappaHigh)
	{
		double scale = estimate[1];
		if (!(scale > 0.0)) {
			return 0.0f;
		}
		double d = value - estimate[0];
		if (d < 0.0) {
			// With centre 100, scale 10 and kappaHigh 3, a value of 145 gives 45 / 30 = 1.5 and is
			// rejected; a value of 120 gives 0.67 and stays.
			return (float) (-d / (kappaLow * scale));
		}
		return (float) (d / (kappaHigh * scale));
	}

	private static float middle(float a, float b, float c)
	{
		return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
	}

	/**
	 * Weighted median as centre, weighted standard deviation around it as scale.
	 */
	private void sigmaEstimate(int n, double[] estimate)
	{
		double centre = keptMedian(n);
		double sum = 0.0;
		double weightSum = 0.0;
		double squaredWeightSum = 0.0;
		for (int j = 0; j < n; j++) {
			if (kept[j]) {
				double d = corrected[j] - centre;
				sum += weights[j] * d * d;
				weightSum += weights[j];
				squaredWeightSum += weights[j] * (double) weights[j];
			}
		}
		estimate[0] = centre;
		estimate[1] = sampleDeviation(sum, weightSum, squaredWeightSum);
	}

	/**
	 * Weighted sample standard deviation from the weighted sum of squared deviations: the
	 * weighted form of dividing by n - 1 (reliability weights).
	 */
	private static double sampleDeviation(double sum, double weightSum, double squaredWeightSum)
	{
		// With equal weights w this is n*w - w = (n - 1)*w, for example 2 for three pixels of
		// weight 1; with one kept pixel it is 0 and the deviation is 0.
		double denominator = weightSum - squaredWeightSum / weightSum;
		if (!(denominator > 0.0)) {
			return 0.0;
		}
		return Math.sqrt(sum / denominator);
	}

	/**
	 * Weighted median as centre, weighted median absolute deviation scaled to a standard
	 * deviation (x 1.4826) as scale.
	 */
	private void madEstimate(int n, double[] estimate)
	{
		double centre = keptMedian(n);
		int m = 0;
		for (int j = 0; j < n; j++) {
			if (kept[j]) {
				sortValues[m] = (float) Math.abs(corrected[j] - centre);
				sortWeights[m] = weights[j];
				m++;
			}
		}
		estimate[0] = centre;
		// 1.4826 makes the MAD of normally distributed values match their standard deviation.
		estimate[1] = 1.4826 * weightedMedian(sortValues, sortWeights, m);
	}

	/**
	 * Winsorized weighted median and standard deviation: the values are clipped to
	 * centre +/- 1.5 sigma and centre and sigma recomputed from the clipped values (sigma
	 * corrected by 1.134 for the clipping) until sigma settles.
	 */
	private void winsorizedEstimate(int n, double[] estimate)
	{
		sigmaEstimate(n, estimate);
		double centre = estimate[0];
		double sigma = estimate[1];
		if (!(sigma > 0.0)) {
			return;
		}
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			double low = centre - 1.5 * sigma;
			double high = centre + 1.5 * sigma;
			int m = 0;
			for (int j = 0; j < n; j++) {
				if (kept[j]) {
					float v = corrected[j];
					if (v < low) v = (float) low;
					else if (v > high) v = (float) high;
					// sortValues is reordered by weightedMedian, so work keeps the clipped values
					// in stack order. The second loop walks work with w in the same order as the
					// kept pixels.
					work[m] = v;
					sortValues[m] = v;
					sortWeights[m] = weights[j];
					m++;
				}
			}
			double newCentre = weightedMedian(sortValues, sortWeights, m);
			double sum = 0.0;
			double weightSum = 0.0;
			double squaredWeightSum = 0.0;
			int w = 0;
			for (int j = 0; j < n; j++) {
				if (kept[j]) {
					double d = work[w++] - newCentre;
					sum += weights[j] * d * d;
					weightSum += weights[j];
					squaredWeightSum += weights[j] * (double) weights[j];
				}
			}
			double newSigma = 1.134 * sampleDeviation(sum, weightSum, squaredWeightSum);
			// Settled means sigma changed by at most 0.05 % of its previous value.
			boolean settled = Math.abs(newSigma - sigma) <= 0.0005 * sigma;
			centre = newCentre;
			sigma = newSigma;
			if (settled || !(sigma > 0.0)) {
				break;
			}
		}
		estimate[0] = centre;
		estimate[1] = sigma;
	}

	/**
	 * Weighted median of the corrected values still kept.
	 */
	private double keptMedian(int n)
	{
		int m = 0;
		for (int j = 0; j < n; j++) {
			if (kept[j]) {
				sortValues[m] = corrected[j];
				sortWeights[m] = weights[j];
				m++;
			}
		}
		return weightedMedian(sortValues, sortWeights, m);
	}

	/**
	 * Weighted median of the first m values (sorted in place together with their weights): the
	 * value where the cumulative weight reaches half the total; when it lands exactly on half,
	 * the mean of that value and the next. With equal weights this is the ordinary median.
	 */
	static double weightedMedian(float[] v, float[] w, int m)
	{
		if (m == 0) {
			return 0.0;
		}
		if (m == 1) {
			return v[0];
		}
		// insertion sort; pixel stacks are short
		for (int a = 1; a < m; a++) {
			float value = v[a];
			float weight = w[a];
			int b = a - 1;
			while (b >= 0 && v[b] > value) {
				v[b + 1] = v[b];
				w[b + 1] = w[b];
				b--;
			}
			v[b + 1] = value;
			w[b + 1] = weight;
		}
		double total = 0.0;
		for (int a = 0; a < m; a++) {
			total += w[a];
		}
		double half = total / 2.0;
		double cumulative = 0.0;
		for (int a = 0; a < m; a++) {
			cumulative += w[a];
			// The tolerance is relative to the total weight. For 1, 2, 3, 4 with equal weights,
			// half is 2 and is reached exactly at the value 2, so the median is 2.5.
			if (Math.abs(cumulative - half) <= 1e-9 * total && a + 1 < m) {
				return (v[a] + (double) v[a + 1]) / 2.0;
			}
			if (cumulative > half) {
				return v[a];
			}
		}
		return v[m - 1];
	}

	private static int filterKind(String filter)
	{
		// An unknown or null filter name turns rejection off.
		if (filter == null || filter.equals(AstroPixelProcessor.rejectionFilters[0])) {
			return FILTER_NONE;
		} else if (filter.equals(AstroPixelProcessor.rejectionFilters[1])) {
			return FILTER_SIGMA;
		} else if (filter.equals(AstroPixelProcessor.rejectionFilters[2])) {
			return FILTER_WINSORIZED;
		} else if (filter.equals(AstroPixelProcessor.rejectionFilters[3])) {
			return FILTER_MAD;
		} else if (filter.equals(AstroPixelProcessor.rejectionFilters[4])) {
			return FILTER_ADAPTIVE;
		}
		return FILTER_NONE;
	}

	private static int methodKind(String method, int frameCount)
	{
		if (method == null) {
			return METHOD_AVERAGE;
		}
		if (method.equals(AstroPixelProcessor.integrationMethods[0])) {
			return METHOD_MEDIAN;
		} else if (method.equals(AstroPixelProcessor.integrationMethods[2])) {
			return METHOD_MAXIMUM;
		} else if (method.equals(AstroPixelProcessor.integrationMethods[3])) {
			// automatic: the choice IntegrationTask makes for a plain integration of this size
			return frameCount < 8 ? METHOD_AVERAGE : METHOD_MEDIAN;
		}
		return METHOD_AVERAGE;
	}

	@Override
	protected Object doInBackground()
	{
		return this.integrateBlock();
	}

}
