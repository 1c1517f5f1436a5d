package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import javax.swing.SwingWorker;

/**
 * Matches the descriptors of one frame's stars to the reference descriptors held by the
 * calculation state. Every pair of matching descriptors votes for its star pairs; the best voted
 * pairs give an affine hypothesis (random samples of three pairs), whose consensus gives the
 * homography from frame to reference, and with it every frame star finds its reference star.
 *
 * On success the state holds: weights = matched reference positions, kernels = matched frame
 * positions (same order), lookupTable = the 3x3 homography frame to reference, mapKey = the polygon
 * type. Returns Boolean.
 */
public class AlignmentDescriptorsTask extends SwingWorker {

	final CalculationState state;
	private Object[] frameData;
	private boolean flipAllowed;
	private String polygonType;

	// star pairs further apart than this after the hypothesis are no match (pixels)
	static final double MATCH_RADIUS = 3.0;
	// a hypothesis needs at least this many supporting pairs
	static final int MIN_SUPPORT = 6;

	public AlignmentDescriptorsTask(CalculationState state, Object[] frameData, boolean flipAllowed, String polygonType) {
		this.state = state;
		this.frameData = frameData;
		this.flipAllowed = flipAllowed;
		this.polygonType = polygonType;
	}

	protected Boolean alignDescriptors() {
		if (isCancelled())
			return false;
		int corners = QualityDescriptorsTask.cornerCount(polygonType);
		double[][] frameXY = QualityDescriptorsTask.sortedPositions(frameData);
		double[][] refValues = state.values;
		double[][] refXY = state.auxData;
		// A descriptor needs corners stars, and at least one more must be there.
		if (corners == 0 || frameXY == null || refValues == null || refXY == null || frameXY.length < corners + 1)
			return false;
		// One value per distance between two corners: 4 corners give 6. The reference must have
		// been built with the same count, or the rows don't line up.
		int pairs = corners * (corners - 1) / 2;
		if (state.columns != pairs)
			return false;
		Object[] built = QualityDescriptorsTask.buildDescriptors(this, frameXY, corners, state.kernelSize, state.iterations);
		if (built == null || isCancelled())
			return false;
		double[][] frameValues = (double[][]) built[0];
		ArrayList frameEntries = (ArrayList) built[1];
		setProgress(20);

		// reference descriptors ordered on their first value, for a window search
		double[][] refRows = new double[refValues.length][2];
		for (int i = 0; i < refValues.length; i++) {
			refRows[i][0] = refValues[i][0];
			// The reference row index travels as a double so it stays with its key through the
			// sort.
			refRows[i][1] = i;
		}
		Arrays.sort(refRows, new FirstKeyComparatorA(this));
		double[] firstKeys = new double[refRows.length];
		for (int i = 0; i < refRows.length; i++)
			firstKeys[i] = refRows[i][0];

		double tolerance = state.threshold;
		HashMap<Long, double[]> votes = new HashMap<Long, double[]>();
		for (int f = 0; f < frameValues.length; f++) {
			if (isCancelled())
				return false;
			double[] fv = frameValues[f];
			// binarySearch returns -(insertion point) - 1 when the key is absent. Either way start
			// is the first key not below fv[0] - tolerance.
			int start = Arrays.binarySearch(firstKeys, fv[0] - tolerance);
			if (start < 0)
				start = -start - 1;
			int best = -1;
			// A match must differ by less than the tolerance in every value (largest absolute
			// difference). The inner loop stops as soon as a row can no longer beat the best so
			// far.
			double bestDiff = tolerance;
			for (int r = start; r < firstKeys.length && firstKeys[r] <= fv[0] + tolerance; r++) {
				int ri = (int) refRows[r][1];
				double diff = 0;
				for (int k = 0; k < pairs && diff < bestDiff; k++)
					diff = Math.max(diff, Math.abs(fv[k] - refValues[ri][k]));
				if (diff < bestDiff) {
					double[] fe = (double[]) frameEntries.get(f);
					double[] re = (double[]) state.entries.get(ri);
					// mirrored patterns only count when flipped frames are allowed
					if (!flipAllowed && fe[corners] != re[corners])
						continue;
					bestDiff = diff;
					best = ri;
				}
			}
			if (best >= 0) {
				double[] fe = (double[]) frameEntries.get(f);
				double[] re = (double[]) state.entries.get(best);
				for (int k = 0; k < corners; k++) {
					// Frame star index in the high 32 bits, reference star index in the low, so
					// each star pair collects its votes under one key.
					long key = ((long) fe[k] << 32) | (long) re[k];
					double[] v = votes.get(key);
					if (v == null) {
						v = new double[] {fe[k], re[k], 0};
						votes.put(key, v);
					}
					v[2]++;
				}
			}
			if (f % 64 == 0)
				setProgress(20 + (int) (40.0 * f / frameValues.length));
		}
		// An affine hypothesis needs three distinct pairs.
		if (votes.size() < 3)
			return false;

		// candidate pairs: frame x,y, reference x,y, votes; most votes first
		double[][] candidates = new double[votes.size()][5];
		int c = 0;
		for (Map.Entry<Long, double[]> e : votes.entrySet()) {
			double[] v = e.getValue();
			candidates[c][0] = frameXY[(int) v[0]][0];
			candidates[c][1] = frameXY[(int) v[0]][1];
			candidates[c][2] = refXY[(int) v[1]][0];
			candidates[c][3] = refXY[(int) v[1]][1];
			candidates[c][4] = v[2];
			c++;
		}
		Arrays.sort(candidates, new ReverseFifthComparator(this));
		setProgress(65);

		// affine hypotheses from three of the best voted pairs
		int sampleSpan = Math.min(candidates.length, 60);
		// Seeded with the candidate count, so the same candidates always give the same hypothesis.
		Random random = new Random(candidates.length);
		double[][] bestAffine = null;
		int bestSupport = 0;
		double[] mapped = new double[2];
		for (int iter = 0; iter < 2000; iter++) {
			if (isCancelled())
				return false;
			int a = random.nextInt(sampleSpan);
			int b = random.nextInt(sampleSpan);
			int d = random.nextInt(sampleSpan);
			// A draw with repeated indices still uses up an iteration, so fewer than 2000
			// hypotheses may be tried.
			if (a == b || a == d || b == d)
				continue;
			double[][] affine = affineFromThree(candidates[a], candidates[b], candidates[d]);
			if (affine == null)
				continue;
			int support = 0;
			for (int i = 0; i < candidates.length; i++) {
				Homography.applyHomographyToPoint(affine, candidates[i], mapped);
				if (Math.hypot(mapped[0] - candidates[i][2], mapped[1] - candidates[i][3]) < MATCH_RADIUS)
					support++;
			}
			// With equal support, the earlier hypothesis is kept.
			if (support > bestSupport) {
				bestSupport = support;
				bestAffine = affine;
			}
		}
		if (bestAffine == null || bestSupport < MIN_SUPPORT)
			return false;
		setProgress(80);

		// homography from the consensus, then every frame star looks for its reference star
		double[][] hypothesis = bestAffine;
		ArrayList matched = null;
		// Up to three passes refine the hypothesis. The homography is fitted only from 8 or more
		// pairs; with fewer, the current hypothesis stays.
		for (int pass = 0; pass < 3; pass++) {
			if (isCancelled())
				return false;
			matched = matchAll(hypothesis, frameXY, refXY);
			if (matched.size() < MIN_SUPPORT)
				return false;
			double[][] from = new double[matched.size()][2];
			double[][] to = new double[matched.size()][2];
			for (int i = 0; i < matched.size(); i++) {
				double[] m = (double[]) matched.get(i);
				from[i][0] = m[0];
				from[i][1] = m[1];
				to[i][0] = m[2];
				to[i][1] = m[3];
			}
			double[][] h = matched.size() >= 8 ? Homography.estimateHomography(from, to) : null;
			if (h == null)
				break;
			hypothesis = h;
		}
		// Matching once more with the final hypothesis gives the pairs that fit it, also when the
		// last pass refitted it.
		matched = matchAll(hypothesis, frameXY, refXY);
		if (matched.size() < MIN_SUPPORT)
			return false;

		state.weights = new double[matched.size()][2];
		state.kernels = new double[matched.size()][2];
		for (int i = 0; i < matched.size(); i++) {
			double[] m = (double[]) matched.get(i);
			state.kernels[i][0] = m[0];
			state.kernels[i][1] = m[1];
			state.weights[i][0] = m[2];
			state.weights[i][1] = m[3];
		}
		state.lookupTable = hypothesis;
		state.mapKey = polygonType;
		setProgress(100);
		return true;
	}

	/**
	 * Pairs each frame star with the nearest reference star to its projection, within
	 * MATCH_RADIUS; a reference star keeps only its nearest frame star. Pairs are {frame x, y,
	 * reference x, y, distance}.
	 */
	private ArrayList matchAll(double[][] hypothesis, double[][] frameXY, double[][] refXY) {
		// reference stars in cells of the match radius
		HashMap<Long, ArrayList<Integer>> grid = new HashMap<Long, ArrayList<Integer>>();
		for (int r = 0; r < refXY.length; r++) {
			long key = cellKey(refXY[r][0], refXY[r][1]);
			ArrayList<Integer> list = grid.get(key);
			if (list == null) {
				list = new ArrayList<Integer>();
				grid.put(key, list);
			}
			list.add(r);
		}
		TreeSet pairs = new TreeSet(new MultiKeyComparator(this));
		double[] p = new double[2];
		for (int f = 0; f < frameXY.length; f++) {
			Homography.applyHomographyToPoint(hypothesis, frameXY[f], p);
			if (Double.isNaN(p[0]) || Double.isNaN(p[1]) || Double.isInfinite(p[0]) || Double.isInfinite(p[1]))
				continue;
			// Cells have the side of the match radius, so the 3x3 cells around p hold every
			// reference star within the radius. For example, p = (7.5, -1) lies in cell (2, -1).
			long cx = (long) Math.floor(p[0] / MATCH_RADIUS);
			long cy = (long) Math.floor(p[1] / MATCH_RADIUS);
			int best = -1;
			double bestDistance = MATCH_RADIUS;
			for (long gx = cx - 1; gx <= cx + 1; gx++) {
				for (long gy = cy - 1; gy <= cy + 1; gy++) {
					// Same key as cellKey. Masking cy keeps a negative row from spilling into the
					// column bits.
					ArrayList<Integer> list = grid.get((gx << 32) ^ (gy & 0xffffffffL));
					if (list == null)
						continue;
					for (int r : list) {
						double distance = Math.hypot(p[0] - refXY[r][0], p[1] - refXY[r][1]);
						if (distance < bestDistance) {
							bestDistance = distance;
							best = r;
						}
					}
				}
			}
			if (best >= 0)
				pairs.add(new double[] {frameXY[f][0], frameXY[f][1], refXY[best][0], refXY[best][1], bestDistance});
		}
		// ordered on reference x, y and distance: the first of each reference star is its nearest
		return CalculationState.removeDuplicates(pairs);
	}

	private static long cellKey(double x, double y) {
		long cx = (long) Math.floor(x / MATCH_RADIUS);
		long cy = (long) Math.floor(y / MATCH_RADIUS);
		return (cx << 32) ^ (cy & 0xffffffffL);
	}

	/**
	 * The affine map (as a 3x3 matrix) taking the frame points of three pairs onto their
	 * reference points; null when the frame points lie on a line.
	 */
	private static double[][] affineFromThree(double[] a, double[] b, double[] c) {
		double det = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
		// Near zero the three frame points are almost on one line, and the solve would blow up.
		if (Math.abs(det) < 1e-6)
			return null;
		double[][] m = new double[3][3];
		for (int row = 0; row < 2; row++) {
			double ua = a[2 + row], ub = b[2 + row], uc = c[2 + row];
			double p = ((ub - ua) * (c[1] - a[1]) - (uc - ua) * (b[1] - a[1])) / det;
			double q = ((b[0] - a[0]) * (uc - ua) - (c[0] - a[0]) * (ub - ua)) / det;
			m[row][0] = p;
			m[row][1] = q;
			// The translation is set so that point a maps exactly onto its reference point.
			m[row][2] = ua - p * a[0] - q * a[1];
		}
		m[2][2] = 1;
		return m;
	}

	@Override
	public void done() {
		// Drops the frame data once the task ends, whatever the result.
		frameData = null;
	}

	@Override
	protected Object doInBackground() {
		return alignDescriptors();
	}
}
