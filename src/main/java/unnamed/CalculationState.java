/*
 * Holds the settings of one calculation along with its input references and results. initialize
 * takes arrays and sizes out of the caller's in and out object arrays. packResults or emptyOutputs
 * then builds the 16-slot array that is handed back. clear drops the array and string references,
 * while the scalar settings keep their values. Static helpers sort, deduplicate and shorten lists
 * of double[] entries.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

public class CalculationState {
	ArrayList entries;
	double[][] values;
	int columns;
	int rows;
	int originX;
	int originY;
	double sum = 0;
	//settings
	boolean normalized;
	boolean enabled;
	int kernelSize;
	int tileCount;
	int tileSize;
	int pixelCount;
	int passCount;
	int iterations;
	protected int count;
	int lowerBound;
	int upperBound;
	double sigma = 3.0;
	double threshold;
	//output
	double[][] weights;
	double[][] kernels;
	boolean autoScale;
	double[] coefficients;
	boolean flatMode;
	double[] maskData;
	double[][] auxData;
	double[][] scratch;
	double[][] lookupTable;
	String mapKey;
	String labelA;
	String labelB;
	String title;
	
	public CalculationState(boolean enabled, boolean normalized, boolean autoScale, double[] coefficients, double threshold, int kernelSize, int iterations, String title) {
		this.enabled = enabled;
		this.autoScale = autoScale;
		this.coefficients = coefficients;
		this.normalized = normalized;
		this.threshold = threshold;
		this.kernelSize = kernelSize;
		this.iterations = iterations;
		this.title = title;
	}
	
	public void initialize(Object[] in, Object[] out, boolean flatMode, double[] maskData, String labelA, String labelB) {
		// Unchecked casts: out[0] and out[1] must hold double[][], out[2] an ArrayList, and
		// out[3], out[4], in[4] and in[5] Integer values. Any other type throws
		// ClassCastException, and a null in an Integer slot throws NullPointerException on
		// unboxing.
		values = (double[][]) out[0];
		auxData = (double[][]) out[1];
		entries = (ArrayList) out[2];
		columns = (Integer) out[3];
		rows = (Integer) out[4];
		originX = (Integer) in[4];
		originY = (Integer) in[5];
		this.flatMode = flatMode;
		this.maskData = maskData;
		this.labelA = labelA;
		this.labelB = labelB;
	}
	
	private static double[][] copyAndSort(float[][] imageData) {
		// Widens each float row to double, then reorders whole rows so the one with the largest
		// element 5 comes first. Each row needs at least six elements, and no row may be longer
		// than the first, because every copy is sized from the first row.
		double[][] copy = new double[imageData.length][imageData[0].length];
		
		//copy data
		for (int a = 0; a < imageData.length; a++)
			for (int b = 0; b < imageData[a].length; b++)
				copy[a][b] = imageData[a][b];
		
		//sort data
		Arrays.sort(copy, new DescendingValueComparator2());
		
		return copy;
	}
	
	protected static ArrayList removeDuplicates(TreeSet entrySet) {
		// Keeps an entry only when element 2 or element 3 differs from the entry just before it in
		// the set's iteration order, so only neighbouring duplicates are removed. A set ordered
		// first by elements 2 and 3, as TripleKeyComparator orders it, puts such entries next to
		// each other.
		ArrayList pruended = new ArrayList();
		
		//get duplicate entries and remove them
		Iterator it = entrySet.iterator();
		double[] d = new double[5];
		double[] comp;
		while(it.hasNext()) {
			comp = (double[]) it.next();
			if (comp[2] != d[2] || comp[3] != d[3])
				pruended.add(comp);
			d = comp;
			comp = null;
		}
		entrySet = null;
		it = null;
		d = null;
		
		return pruended;
	}
	
	private ArrayList limitToCount(ArrayList entries) {
		// Copies entries in order until count have been taken. When count is zero, negative or
		// larger than the list, the size never equals it, so every entry is copied.
		double[] b;
		ArrayList limitedEntries = new ArrayList();
		Iterator it = entries.iterator();
		while(it.hasNext()) {
			//fetch next entry
			b = (double[]) it.next();
			//add entry to array
			limitedEntries.add(b);
			b = null;
			//abort if set size met
			if (limitedEntries.size() == this.count)
				break;
		}
		it = null;
		
		//return useful entries from set
		return limitedEntries;
	}
	
	public Object[] packResults() {
		// Slot 4 holds true here and false in emptyOutputs, marking whether results are present.
		// weights must be non-null, since its length goes into slot 11.
		Object[] o = new Object[16];
		o[0] = weights;
		o[1] = kernels;
		o[2] = "registerFrameString";
		o[3] = null;
		o[4] = true;
		o[5] = null;
		o[6] = mapKey;
		o[7] = lookupTable;
		o[8] = null;
		o[9] = null;
		o[10] = 0;
		o[11] = weights.length;
		o[12] = null;
		o[13] = null;
		o[14] = null;
		o[15] = null;
		
		return o;
	}
	
	public Object[] emptyOutputs() {
		Object[] o = new Object[16];
		o[0] = null;
		o[1] = null;
		o[2] = null;
		o[3] = null;
		o[4] = false;
		o[5] = null;
		o[6] = null;
		o[7] = null;
		o[8] = null;
		o[9] = null;
		o[10] = null;
		o[11] = null;
		o[12] = null;
		o[13] = null;
		o[14] = null;
		o[15] = null;
		
		return o;
	}
	
	public void clear() {
		entries = null;
		values = null;
		weights = null;
		kernels = null;
		coefficients = null;
		maskData = null;
		auxData = null;
		scratch = null;
		lookupTable = null;
		mapKey = null;
		labelA = null;
		labelB = null;
	}
}
