package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.SwingWorker;

/**
 * Builds the pattern recognition descriptors of one star list: every bright star together with
 * its nearest neighbours forms a triangle, quadrilateral or pentagon, at each scale level from the
 * scale start to the scale stop of the calculation state. A descriptor holds the pairwise
 * distances of the polygon's stars, divided by the largest one, with the stars in a fixed order
 * (largest summed distance first), so it does not change under shift, rotation, scale and flip.
 *
 * Result (the layout CalculationState.initialize reads): {double[][] values (one descriptor per
 * row), double[][] aux (x,y of all stars, brightest first), ArrayList entries (per descriptor the
 * star indices into aux in descriptor order, followed by the orientation sign), Integer columns,
 * Integer rows}, or null when the star list holds too few stars or the task is cancelled.
 */
public class QualityDescriptorsTask extends SwingWorker {

	final CalculationState state;
	private Object[] starData;
	private String polygonType;

	// at most this many of the brightest stars form polygons
	static final int POLYGON_STARS = 150;

	public QualityDescriptorsTask(CalculationState state, Object[] starData, String polygonType) {
		this.state = state;
		this.starData = starData;
		this.polygonType = polygonType;
	}

	/**
	 * Number of stars of one polygon type, 0 for an unknown type.
	 */
	static int cornerCount(String polygonType) {
		if (polygonType.equals("triangles"))
			return 3;
		if (polygonType.equals("quadrilaterals"))
			return 4;
		if (polygonType.equals("pentagons"))
			return 5;
		return 0;
	}

	/**
	 * The star positions of a star analysis result (index 3, rows of x at 1 and y at 2 and
	 * luminosity at 5), brightest first.
	 */
	static double[][] sortedPositions(Object[] starData) {
		if (!(starData[3] instanceof float[][]))
			return null;
		// Sorting a copy leaves the caller's star rows in their original order.
		float[][] stars = MatrixOperations.copy((float[][]) starData[3]);
		Arrays.sort(stars, new Comparator<float[]>() {
			public int compare(float[] a, float[] b) {
				// Negated comparison puts the highest luminosity first.
				return -Float.compare(a[5], b[5]);
			}
		});
		double[][] xy = new double[stars.length][2];
		for (int i = 0; i < stars.length; i++) {
			xy[i][0] = stars[i][1];
			xy[i][1] = stars[i][2];
		}
		return xy;
	}

	/**
	 * Builds the descriptors of the star positions xy (brightest first); levels firstLevel to
	 * lastLevel choose which neighbours join a star: level 1 takes the nearest ones, level 2
	 * starts one neighbour further out, and so on. Returns {values, entries} or null when
	 * cancelled.
	 */
	static Object[] buildDescriptors(SwingWorker worker, double[][] xy, int corners, int firstLevel, int lastLevel) {
		// The cap bounds the work to at most 150 x 150 distances per star pass.
		int n = Math.min(xy.length, POLYGON_STARS);
		// Distances per polygon: 3 for triangles, 6 for quadrilaterals, 10 for pentagons.
		int pairs = corners * (corners - 1) / 2;
		if (firstLevel < 1)
			firstLevel = 1;
		if (lastLevel < firstLevel)
			lastLevel = firstLevel;
		// duplicates (the same stars reached from another star or level) have equal keys
		TreeSet polygons = new TreeSet(new Comparator<double[]>() {
			public int compare(double[] a, double[] b) {
				for (int i = 0; i < corners; i++) {
					int c = Double.compare(a[i], b[i]);
					if (c != 0)
						return c;
				}
				return 0;
			}
		});
		ArrayList rows = new ArrayList();
		Integer[] order = new Integer[n];
		double[] dist = new double[n];
		int[] members = new int[corners];
		double[][] d = new double[corners][corners];
		for (int s = 0; s < n; s++) {
			if (worker.isCancelled())
				return null;
			for (int t = 0; t < n; t++) {
				order[t] = t;
				dist[t] = Math.hypot(xy[t][0] - xy[s][0], xy[t][1] - xy[s][1]);
			}
			final double[] dd = dist;
			Arrays.sort(order, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return Double.compare(dd[a], dd[b]);
				}
			});
			for (int level = firstLevel; level <= lastLevel; level++) {
				// order[0] is the star itself
				if (level + corners - 2 >= n)
					break;
				members[0] = s;
				for (int k = 1; k < corners; k++)
					members[k] = order[level + k - 1];
				// key of the star set: its sorted indices
				double[] key = new double[corners];
				for (int k = 0; k < corners; k++)
					key[k] = members[k];
				Arrays.sort(key);
				// A star set already described from another star or level is skipped, so each
				// polygon is described once.
				if (!polygons.add(key))
					continue;
				double[] row = describe(xy, members, d, corners, pairs);
				if (row != null)
					rows.add(row);
			}
		}
		double[][] values = new double[rows.size()][];
		ArrayList entries = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			double[] row = (double[]) rows.get(i);
			values[i] = Arrays.copyOfRange(row, 0, pairs);
			entries.add(Arrays.copyOfRange(row, pairs, row.length));
		}
		return new Object[] {values, entries};
	}

	/**
	 * Returns the descriptor of one polygon followed by its star indices in descriptor order and
	 * the sign of the area of its first three stars; null for a degenerate polygon.
	 */
	private static double[] describe(double[][] xy, int[] members, double[][] d, int corners, int pairs) {
		double max = 0;
		double[] sum = new double[corners];
		for (int a = 0; a < corners; a++) {
			for (int b = 0; b < corners; b++) {
				d[a][b] = Math.hypot(xy[members[a]][0] - xy[members[b]][0], xy[members[a]][1] - xy[members[b]][1]);
				sum[a] += d[a][b];
				if (d[a][b] > max)
					max = d[a][b];
			}
		}
		// too small polygons are dominated by the position errors of the stars
		if (max < 5)
			return null;
		Integer[] idx = new Integer[corners];
		for (int a = 0; a < corners; a++)
			idx[a] = a;
		final double[] sm = sum;
		Arrays.sort(idx, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return -Double.compare(sm[a], sm[b]);
			}
		});
		double[] row = new double[pairs + corners + 1];
		int p = 0;
		for (int a = 0; a < corners; a++)
			for (int b = a + 1; b < corners; b++)
				row[p++] = d[idx[a]][idx[b]] / max;
		for (int a = 0; a < corners; a++)
			row[pairs + a] = members[idx[a]];
		double[] p0 = xy[members[idx[0]]];
		double[] p1 = xy[members[idx[1]]];
		double[] p2 = xy[members[idx[2]]];
		// Cross product of the first three ordered stars; its sign separates a polygon from its
		// mirror image, 0 when collinear.
		double area = (p1[0] - p0[0]) * (p2[1] - p0[1]) - (p1[1] - p0[1]) * (p2[0] - p0[0]);
		row[pairs + corners] = Math.signum(area);
		return row;
	}

	protected Object[] createDescriptors() {
		if (isCancelled())
			return null;
		int corners = cornerCount(polygonType);
		double[][] xy = sortedPositions(starData);
		if (corners == 0 || xy == null || xy.length < corners + 1)
			return null;
		setProgress(10);
		// kernelSize and iterations of the state serve as the first and last scale level.
		Object[] built = buildDescriptors(this, xy, corners, state.kernelSize, state.iterations);
		if (built == null || isCancelled())
			return null;
		double[][] values = (double[][]) built[0];
		// An empty descriptor set is reported as null, the same as too few stars.
		if (values.length == 0)
			return null;
		setProgress(100);
		Object[] out = new Object[5];
		out[0] = values;
		out[1] = xy;
		out[2] = built[1];
		out[3] = corners * (corners - 1) / 2;
		out[4] = values.length;
		return out;
	}

	@Override
	public void done() {
		starData = null;
	}

	@Override
	protected Object doInBackground() {
		return createDescriptors();
	}
}
