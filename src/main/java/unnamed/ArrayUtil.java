package unnamed;

/**
 * Sample array helpers of the analysis workers: the filter that keeps the valid samples, the
 * range clip and the iterative sigma clip.
 */
public class ArrayUtil {

	/**
	 * Keeps only values that are not NaN and above 1e-6. Returns the same array when all values
	 * pass and null when none do.
	 */
	public static double[] filterValid(double[] values)
	{
		// Counts first so the result array can be sized exactly. A second pass then copies the
		// values that pass.
		int validCount = 0;
		for(int i=0; i<values.length; i++)
			if(!Double.isNaN(values[i]) && values[i] > 0.000001)
				validCount++;
		if(validCount == 0)
			return null;
		// When every value passes, the caller's own array comes back. Writing to the result then
		// changes the input.
		if(validCount == values.length)
			return values;
		double[] valid = new double[validCount];
		int j = 0;
		for(int i=0; i<values.length; i++)
			if(!Double.isNaN(values[i]) && values[i] > 0.000001)
				valid[j++] = values[i];
		return valid;
	}

	/**
	 * Keeps only values that are not NaN and above 1e-6. Returns the same array when all values
	 * pass and null when none do.
	 */
	public static float[] filterValid(float[] values)
	{
		// Same two-pass count-then-copy as the double form, with a float limit.
		int validCount = 0;
		for(int i=0; i<values.length; i++)
			if(!Float.isNaN(values[i]) && values[i] > 0.000001f)
				validCount++;
		if(validCount == 0)
			return null;
		if(validCount == values.length)
			return values;
		float[] valid = new float[validCount];
		int j = 0;
		for(int i=0; i<values.length; i++)
			if(!Float.isNaN(values[i]) && values[i] > 0.000001f)
				valid[j++] = values[i];
		return valid;
	}

	/**
	 * Keeps only values above 0 (the integer form of the 1e-6 limit). Returns the same array when
	 * all values pass and null when none do.
	 */
	public static int[] filterValid(int[] values)
	{
		int validCount = 0;
		for(int i=0; i<values.length; i++)
			if(values[i] > 0)
				validCount++;
		if(validCount == 0)
			return null;
		// The input itself comes back when nothing is dropped, as in the other forms.
		if(validCount == values.length)
			return values;
		int[] valid = new int[validCount];
		int j = 0;
		for(int i=0; i<values.length; i++)
			if(values[i] > 0)
				valid[j++] = values[i];
		return valid;
	}

	/**
	 * Keeps the values from low to high, both included, in their order. Returns null when none
	 * are left.
	 */
	public static double[] clipRange(double[] samples, double low, double high)
	{
		// Bounds are inclusive, and NaN fails both tests. With low 2 and high 5, {1, 2, 5, 6}
		// gives {2, 5}.
		int keptCount = 0;
		for(int i=0; i<samples.length; i++)
			if(samples[i] >= low && samples[i] <= high)
				keptCount++;
		if(keptCount == 0)
			return null;
		double[] kept = new double[keptCount];
		int j = 0;
		for(int i=0; i<samples.length; i++)
			if(samples[i] >= low && samples[i] <= high)
				kept[j++] = samples[i];
		return kept;
	}

	/**
	 * Iterative sigma clip: each pass takes the median and the standard deviation about it and
	 * drops the samples below median - kappaLow * sigma and above median + kappaHigh * sigma (and
	 * NaN), until a pass drops nothing or maxIterations passes are done. With fewer than 4 samples
	 * the deviation is MAX_VALUE and nothing more is dropped. Returns a new array with the samples
	 * that are left, or null when none are.
	 *
	 * @param method the clip method, element 1 of the caller's clip option list (the sigma clip)
	 * @param rearrange passed to the first median: true works on a copy and leaves samples in its
	 *        order, false sorts samples in place (as StatisticsUtils.median does)
	 */
	public static double[] sigmaClip(String method, double[] samples, int maxIterations, double kappaLow, double kappaHigh, boolean rearrange)
	{
		// An empty input returns null before any median is asked for.
		if(samples.length == 0)
			return null;
		// current stays the caller's array until a pass drops something. Only that first median
		// may need to copy.
		double[] current = samples;
		boolean copyFirst = rearrange;
		for(int iteration=0; iteration<maxIterations; iteration++)
		{
			// arrays made by a former pass belong to this method and may be sorted in place
			double median = StatisticsUtils.median(current, copyFirst);
			copyFirst = false;
			double sigma = StatisticsUtils.standardDeviation(current, median, false);
			// With median 10, sigma 2 and both kappas 3, the pass keeps 4 to 16 inclusive.
			double low = median - kappaLow * sigma;
			double high = median + kappaHigh * sigma;
			int keptCount = 0;
			for(int i=0; i<current.length; i++)
				if(current[i] >= low && current[i] <= high)
					keptCount++;
			// Every comparison with NaN is false. A NaN median or sigma therefore drops everything
			// and gives null.
			if(keptCount == 0)
				return null;
			// Nothing dropped means the bounds no longer change, so later passes would repeat this
			// one.
			if(keptCount == current.length)
				break;
			double[] kept = new double[keptCount];
			int j = 0;
			for(int i=0; i<current.length; i++)
				if(current[i] >= low && current[i] <= high)
					kept[j++] = current[i];
			current = kept;
		}
		// current is still the caller's array only when no pass dropped anything. The clone means
		// the result is always a new array.
		if(current == samples)
			current = samples.clone();
		return current;
	}

	/**
	 * The float form of {@link #sigmaClip(String, double[], int, double, double, boolean)}.
	 */
	public static float[] sigmaClip(String method, float[] samples, int maxIterations, float kappaLow, float kappaHigh, boolean rearrange)
	{
		if(samples.length == 0)
			return null;
		// Same flow as the double form. The bounds are computed in float.
		float[] current = samples;
		boolean copyFirst = rearrange;
		for(int iteration=0; iteration<maxIterations; iteration++)
		{
			float median = StatisticsUtils.median(current, copyFirst);
			copyFirst = false;
			float sigma = StatisticsUtils.standardDeviation(current, median, false);
			float low = median - kappaLow * sigma;
			float high = median + kappaHigh * sigma;
			int keptCount = 0;
			for(int i=0; i<current.length; i++)
				if(current[i] >= low && current[i] <= high)
					keptCount++;
			if(keptCount == 0)
				return null;
			if(keptCount == current.length)
				break;
			float[] kept = new float[keptCount];
			int j = 0;
			for(int i=0; i<current.length; i++)
				if(current[i] >= low && current[i] <= high)
					kept[j++] = current[i];
			// Each pass works on the smaller array the previous pass kept.
			current = kept;
		}
		// Copies so the result never shares storage with samples.
		if(current == samples)
			current = samples.clone();
		return current;
	}
}
