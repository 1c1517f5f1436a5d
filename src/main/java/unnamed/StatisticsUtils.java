/*
 * Static statistics helpers for float, double and int arrays, and for two-column float rows in
 * which column 0 is a value and column 1 a weight. The median methods sort with Arrays.sort,
 * either on a copy or on the caller's array, depending on the rearrange flag. The MAD and biweight
 * helpers build local arrays of absolute deviations and pass them back through median or
 * weightedMedian. weightedMedian orders rows with FirstColumnComparator. maxPixelValue reads an
 * image from a caller-supplied Object array and caches its result in that same array. Short or
 * degenerate inputs mostly return fixed values such as 0 or MAX_VALUE instead of throwing.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.util.Arrays;

public class StatisticsUtils {
	/**
	 * maxPixelValue does not scan integer image types; it returns the full unsigned range of the
	 * type, taken from these constants.
	 */
	private static final double MAX_UINT8 = Math.pow(2, 8) - 1;
	private static final double MAX_UINT16 = Math.pow(2, 16) - 1;
	private static final double MAX_UINT32 = Math.pow(2, 32) - 1;
	private static final double GAUSS_SCALE = 1.0 / Math.sqrt(2.0 / Math.PI);
	private static final double MICRO = Math.pow(10, -6);
	private static final double FLOAT_EPSILON = Math.pow(2, -23);
	// max uint8 as double = 255
	// max uint16 as double = 65535
	// max uint32 as double = 4.29*10^9
	public static double mean(double[] samples)
	{
		// An empty array returns 0 instead of dividing 0 by 0.
		if(samples.length == 0)
			return 0.0;
		double mean = 0.0;
		for(int i=0; i<samples.length; i++)
			mean += samples[i];
		return mean/samples.length;
	}

	public static float mean(float[] samples)
	{
		if(samples.length == 0)
			return 0.0f;
		// The sum is kept in float, so long arrays of large values lose more precision than in the
		// double overload.
		float mean = 0.0f;
		for(int i=0; i<samples.length; i++)
			mean += samples[i];
		return mean/samples.length;
	}

	public static int mean(int[] samples)
	{
		if(samples.length == 0)
			return 0;
		// The sum is kept in float and the quotient is truncated toward zero; for example {1, 2}
		// gives 1.5, which is returned as 1.
		float mean = 0.0f;
		for(int i=0; i<samples.length; i++)
			mean += samples[i];
		return (int)(mean/samples.length);
	}

	public static float weightedMean(float[][] samples)
	{
		// Rows are {value, weight}; the result is sum(value*weight)/sum(weight), or 0 when the
		// total weight is zero or negative.
		float mean = 0.0f;
		float weightSum = 0.0f;
		for(int i=0; i<samples.length; i++)
			weightSum += samples[i][1];
		if(weightSum > 0)
		{
			for(int i=0; i<samples.length; i++)
				mean += samples[i][0]*samples[i][1];
			mean /= weightSum;
		}
		return mean;
	}

	public static float meanWeight(float[][] samples)
	{
		// Only column 1, the weights, is averaged; an empty array gives 0/0, which is NaN in
		// float.
		float mean = 0.0f;
		for(int i=0; i<samples.length; i++)
			mean += samples[i][1];
		return mean/samples.length;
	}

	public static float median(float[] samples, boolean rearrange)
	{
		// rearrange true sorts a copy; false sorts the caller's array in place. Even lengths
		// average the two middle values: {4,1,3,2} sorts to {1,2,3,4}, so x1=1 and x2=2, giving
		// 2.5. An empty array returns 0.
		float median = 0.0f;
		float[] temp;
		if(rearrange)
		{
			temp = MatrixOperations.copy(samples);
			Arrays.sort(temp);
		}else
		{
			temp = null;
			Arrays.sort(samples);
			temp = samples;
		}
		int stopIndex = temp.length;
		if(stopIndex>2)
			if((stopIndex&1)==0)
			{
				int x1 = (stopIndex - 1)/2;
				int x2 = x1 + 1;
				median = (temp[x1] + temp[x2])/2.0f;
			}
			else
				median = temp[(stopIndex - 1)/2];
		else
			if(stopIndex==2)
				median = (temp[0] + temp[1])/2.0f;
			else
				if(stopIndex==1)
					median = temp[0];
		temp = null;
		return median;
	}

	public static float median(float[] samples)
	{
		// The input is not sorted here, so the caller must pass values in ascending order, since
		// only the middle indices are read; an empty array returns 0.
		float median = 0.0f;
		int stopIndex = samples.length;
		if(stopIndex>=2)
			if((stopIndex&1)==0)
			{
				int x1 = (stopIndex - 1)/2;
				int x2 = x1 + 1;
				median = (samples[x1] + samples[x2])/2.0f;
			}
			else
				median = samples[(stopIndex - 1)/2];
		else
			if(stopIndex==2)
				median = (samples[0] + samples[1])/2.0f;
			else
				if(stopIndex==1)
					median = samples[0];
		return median;
	}

	public static double median(double[] samples, boolean rearrange)
	{
		// Same procedure as the float overload, but the copy is made with clone(); with rearrange
		// false the caller's array is left sorted.
		double median = 0.0;
		double[] temp;
		if(rearrange)
		{
			temp = samples.clone();
			Arrays.sort(temp);
		}else
		{
			temp = null;
			Arrays.sort(samples);
			temp = samples;
		}
		int stopIndex = temp.length;
		if(stopIndex>=2)
			if((stopIndex&1)==0)
			{
				int x1 = (stopIndex - 1)/2;
				int x2 = x1 + 1;
				median = (temp[x1] + temp[x2])/2.0;
			}
			else
				median = temp[(stopIndex - 1)/2];
		else
			if(stopIndex==2)
				median = (temp[0] + temp[1])/2.0;
			else
				if(stopIndex==1)
					median = temp[0];
		temp = null;
		return median;
	}

	public static double median(double[] samples)
	{
		// The input must already be in ascending order, because the middle elements are read
		// without sorting.
		double median = 0.0;
		int stopIndex = samples.length;
		if(stopIndex>=2)
			if((stopIndex&1)==0)
			{
				int x1 = (stopIndex - 1)/2;
				int x2 = x1 + 1;
				median = (samples[x1] + samples[x2])/2.0;
			}
			else
				median = samples[(stopIndex - 1)/2];
		else
			if(stopIndex==2)
				median = (samples[0] + samples[1])/2.0;
			else
				if(stopIndex==1)
					median = samples[0];
		return median;
	}

	public static float weightedQuantile(float[][] samples, double fraction)
	{
		// Rows are {value, weight} and must already be in ascending value order. Weights are
		// rounded to whole numbers, and the running total is walked until it passes fraction times
		// the total weight.
		float quantile = 0.0f;
		long weightSum = 0;
		for(int i=0; i<samples.length; i++)
			weightSum += Math.round(samples[i][1]);
		if(weightSum > 0)
		{
			long tempWeightSum = 0;
			// The target is truncated: fraction 0.5 with a total weight of 3 gives 1.
			long quantileSum = (long)(fraction*weightSum);
			for(int i=0; i<samples.length; i++)
			{
				tempWeightSum += Math.round(samples[i][1]);
				// When the running weight lands exactly on the target, the quantile lies between
				// this row and the next row with non-zero weight, so their values are averaged.
				// For example, values {1,2,3} with weights {1,1,1} and fraction 0.5 give (1+2)/2 =
				// 1.5.
				if(tempWeightSum == quantileSum)
				{
					for(int j=i+1; j<samples.length; j++)
						if(samples[j][1] != 0)
						{
							quantile = (samples[i][0] + samples[j][0]) / 2.0f;
							return quantile;
						}
				}
				if(tempWeightSum > quantileSum)
				{
					quantile = samples[i][0];
					break;
				}
			}
		}
		return quantile;
	}

	public static float weightedMedian(float[][] samples, boolean rearrange)
	{
		// Uses the same walk as weightedQuantile at one half, but sorts the rows by value first;
		// rearrange chooses between sorting a copy and sorting the caller's rows in place.
		float median = 0.0f;
		float[][] temp;
		if(rearrange)
		{
			temp = MatrixOperations.copy(samples);
			Arrays.sort(temp, new FirstColumnComparator());
		}else
		{
			temp = null;
			Arrays.sort(samples, new FirstColumnComparatorAlt());
			temp = samples;
		}
		long weightSum = 0;
		for(int i=0; i<temp.length; i++)
			weightSum += Math.round(temp[i][1]);
		if(weightSum > 0)
		{
			long tempWeightSum = 0;
			// Halving is done in integers: a total weight of 4 gives a target of 2, so values
			// {1,2,3,4} with unit weights reach 2 at the second row and return (2+3)/2 = 2.5.
			long medianWeight = weightSum/2;
			for(int i=0; i<temp.length; i++)
			{
				tempWeightSum += Math.round(temp[i][1]);
				if(tempWeightSum == medianWeight)
				{
					for(int j=i+1; j<temp.length; j++)
						if(temp[j][1] != 0)
						{
							median = (temp[i][0] + temp[j][0]) / 2.0f;
							temp = null;
							return median;
						}
				}
				if(tempWeightSum > medianWeight)
				{
					median = temp[i][0];
					break;
				}
			}
		}
		temp = null;
		return median;
	}

	public static double standardDeviation(double[] samples, double mean, boolean unBiased)
	{
		// Fewer than 4 samples return Double.MAX_VALUE. unBiased true divides by n and false by
		// n-1. Each NaN deviation is skipped and also lowers the divisor, so 5 samples with one
		// NaN and unBiased false divide by 3.
		if(samples.length < 4)
			return Double.MAX_VALUE;
		double sumSquareDev = 0.0;
		int minus = unBiased ? 0 : 1;
		for(int i=0; i<samples.length; i++)
		{
			double del = samples[i] - mean;
			if(!Double.isNaN(del))
				sumSquareDev += del*del;
			else
				minus++;
		}
		if((samples.length - minus) > 0)
			return Math.sqrt(sumSquareDev/(samples.length - minus));
		else
			return Double.MAX_VALUE;
	}

	public static float standardDeviation(float[] samples, float mean, boolean unBiased)
	{
		// Float counterpart of the double version: it sums in float and returns Float.MAX_VALUE
		// when there are too few samples or no non-NaN samples remain.
		if(samples.length < 4)
			return Float.MAX_VALUE;
		float sumSquareDev = 0.0f;
		int minus = unBiased ? 0 : 1;
		for(int i=0; i<samples.length; i++)
		{
			float del = samples[i] - mean;
			if(!Float.isNaN(del))
				sumSquareDev += del*del;
			else
				minus++;
		}
		if((samples.length - minus) > 0)
			return (float)Math.sqrt(sumSquareDev/(samples.length - minus));
		else
			return Float.MAX_VALUE;
	}

	public static double lowerSemiDeviation(double[] samples, double referenceValue, boolean unBiased)
	{
		// Only samples strictly below the reference are counted. The divisor is that count
		// (unBiased true) or count-1, and 0 is returned when the divisor is not positive or the
		// array has fewer than 2 elements.
		if(samples.length > 1)
		{
    		double sumSquareDev = 0.0;
    		int count = 0;
    		for(int i=0; i<samples.length; i++)
    			if(samples[i]<referenceValue)
    			{
        			double del = samples[i] - referenceValue;
    				if(!Double.isNaN(del))
    				{
            			sumSquareDev += del*del;
            			count++;
    				}
    			}
    		int minus = unBiased ? 0 : 1;
    		if((count - minus) > 0)
    			return Math.sqrt(sumSquareDev/(count - minus));
    		else
    			return 0.0;
		}
		else
			return 0.0;
	}

	public static double upperSemiDeviation(double[] samples, double referenceValue, boolean unBiased)
	{
		// Mirror of lowerSemiDeviation that uses samples strictly above the reference, with the
		// same divisor and zero-return rules.
		if(samples.length > 1)
		{
    		double sumSquareDev = 0.0;
    		int count = 0;
    		for(int i=0; i<samples.length; i++)
    			if(samples[i]>referenceValue)
    			{
        			double del = samples[i] - referenceValue;
    				if(!Double.isNaN(del))
    				{
            			sumSquareDev += del*del;
            			count++;
    				}
    			}
    		int minus = unBiased ? 0 : 1;
    		if((count - minus) > 0)
    			return Math.sqrt(sumSquareDev/(count - minus));
    		else
    			return 0.0;
		}
		else
			return 0.0;
	}

	/**
	 * Like the double version, this keeps samples below the reference.
	 */
	public static float lowerSemiDeviation(float[] samples, float referenceValue, boolean unBiased)
	{
		// Too little data returns 0 here, whereas standardDeviation returns MAX_VALUE.
		if(samples.length > 1)
		{
			float sumSquareDev = 0.0f;
			int count = 0;
			for(int i=0; i<samples.length; i++)
				if(samples[i]<referenceValue)
				{
					float del = samples[i] - referenceValue;
					if(!Float.isNaN(del))
					{
						sumSquareDev += del*del;
						count++;
					}
				}
			int minus = unBiased ? 0 : 1;
			if((count - minus) > 0)
				return (float)Math.sqrt(sumSquareDev/(count - minus));
			else
				return 0.0f;
		}
		else
			return 0.0f;
	}

	/**
	 * Like the double version, this keeps samples above the reference.
	 */
	public static float upperSemiDeviation(float[] samples, float referenceValue, boolean unBiased)
	{
		if(samples.length > 1)
		{
    		float sumSquareDev = 0.0f;
    		int count = 0;
    		for(int i=0; i<samples.length; i++)
    			if(samples[i]>referenceValue)
    			{
    				float del = samples[i] - referenceValue;
    				if(!Float.isNaN(del))
    				{
            			sumSquareDev += del*del;
            			count++;
    				}
    			}
    		int minus = unBiased ? 0 : 1;
    		if((count - minus) > 0)
    			return (float)Math.sqrt(sumSquareDev/(count - minus));
    		else
    			return 0.0f;
		}
		else
			return 0.0f;
	}

	public static float weightedStandardDeviation(float[][] samples, float mean, boolean unBiased)
	{
		// Fewer than 4 rows return Float.MAX_VALUE.
		if(samples.length < 4)
			return Float.MAX_VALUE;
		float sumWeight = 0.0f;
		int count = 0;
		// Only rows with a non-zero weight add to count and sumWeight.
		for(int i=0; i<samples.length; i++)
			if(samples[i][1] != 0.0f)
			{
				sumWeight += samples[i][1];
				count++;
			}
    	double scaleFactor = 1.0;
    	// When unBiased is true, or fewer than two rows carry weight, the weighted sum of squares
    	// is divided by sumWeight; if no row carries weight, Float.MAX_VALUE is returned.
    	if(unBiased | (count < 2))
    	{
            float sumSquareDev = 0.0f;
           	if(count > 0)
           	{
           		for(int i=0; i<samples.length; i++)
           		{
           			float del = samples[i][0] - mean;
           			sumSquareDev += samples[i][1]*del*del;
           		}
       			return (float)Math.sqrt(sumSquareDev/(sumWeight));
           	}
       		else
       			return Float.MAX_VALUE;
    	}
    	else
    	{
            float sumSquareDev = 0.0f;
    		for(int i=0; i<samples.length; i++)
    		{
    			float del = samples[i][0] - mean;
    			sumSquareDev += samples[i][1]*del*del;
    		}
        	// The divisor is ((count-1)/count)*sumWeight; for example, count 5 and sumWeight 10
        	// give 8.
        	scaleFactor = ((count - 1.0)/count)*sumWeight;
    		return (float)Math.sqrt(sumSquareDev/scaleFactor);
    	}
	}

	public static float scaledMedianAbsoluteDeviation(float[] samples, float median)
	{
		if(samples.length == 0)
			return 0.0f;
		float[] temp = new float[samples.length];
		for(int i=0; i<samples.length; i++)
			temp[i] = Math.abs(samples[i] - median);
		// Multiplying by 1.4826 makes the MAD comparable to a standard deviation for normally
		// distributed data. temp is a local array, so sorting it inside median leaves samples
		// untouched.
		float mad = 1.4826f * median(temp, false);
		temp = null;
		return mad;
	}

	public static float scaledMedianAbsoluteDeviation(float[][] samples, float median)
	{
		int size = samples.length;
		if(size == 0)
			return 0.0f;
		// Each row keeps its weight beside its absolute deviation, and the weighted median of
		// those rows is scaled by 1.4826.
		float[][] temp = new float[size][2];
		for(int i=0; i<size; i++)
		{
			temp[i][0] = Math.abs(samples[i][0] - median);
			temp[i][1] = samples[i][1];
		}
		float mad = 1.4826f * weightedMedian(temp, false);
		temp = null;
		return mad;
	}

	public static double scaledMedianAbsoluteDeviation(double[] samples, double median, boolean showSubError)
	{
		if(samples.length == 0)
			return 0.0;
		double[] temp = new double[samples.length];
		for(int i=0; i<samples.length; i++)
			temp[i] = Math.abs(samples[i] - median);
		// Double form of the scaled MAD, using the same local-copy procedure as the float
		// overload.
		double mad = 1.4826 * median(temp, false);
		temp = null;
		return mad;
	}

	public static double medianAbsoluteDeviation(double[] samples, double median)
	{
		if(samples.length == 0)
			return 0.0;
		double[] temp = new double[samples.length];
		for(int i=0; i<samples.length; i++)
			temp[i] = Math.abs(samples[i] - median);
		// Unscaled MAD; biweightScale multiplies it by 9 to set its cutoff.
		double mad = median(temp, false);
		temp = null;
		return mad;
	}

	/**
	 * Only samples below the median contribute. ArrayUtil.filterValid is relied on to strip the unused
	 * zero slots; when it returns null the result is 0.
	 */
	public static double lowerMedianAbsoluteDeviation(double[] samples, double median)
	{
		if(samples.length == 0)
			return 0.0;
		double[] temp = new double[samples.length];
		for(int i=0; i<samples.length; i++)
            if(samples[i]<median)
                temp[i] = Math.abs(samples[i] - median);
		temp = ArrayUtil.filterValid(temp);
		double mad = 0.0;
		if(temp != null)
			mad = median(temp, false);
		temp = null;
		return mad;
	}

	public static double scaledLowerMedianAbsoluteDeviation(double[] samples, double median)
	{
		if(samples.length == 0)
			return 0.0;
		double[] temp = new double[samples.length];
		for(int i=0; i<samples.length; i++)
            if(samples[i]<median)
                temp[i] = Math.abs(samples[i] - median);
		temp = ArrayUtil.filterValid(temp);
		double mad = 0.0;
		if(temp != null)
			mad = median(temp, false);
		temp = null;
		// Same as lowerMedianAbsoluteDeviation, with the result scaled by 1.4826; if filterValid
		// gives null, the result is 0.
		return 1.4826 * mad;
	}

	public static double max(double[] samples)
	{
		// Starting at negative infinity means an empty array returns -Infinity, and NaN entries
		// are never chosen.
		double maxValue = Double.NEGATIVE_INFINITY;
		for(int i=0; i<samples.length; i++)
			if(samples[i]>maxValue)
				maxValue = samples[i];
		return maxValue;
	}

	public static float max(float[] samples)
	{
		// Starting at 0 means an empty or all-negative array returns 0.
		float maxValue = 0.0f;
		for(int i=0; i<samples.length; i++)
			if(samples[i]>maxValue)
				maxValue = samples[i];
		return maxValue;
	}

	public static float max(float[][] samples)
	{
		// Only column 0 of each row is read, and the search starts at 0 as in the float[]
		// overload.
		float maxValue = 0.0f;
		for(int i=0; i<samples.length; i++)
			if(samples[i][0]>maxValue)
				maxValue = samples[i][0];
		return maxValue;
	}

	public static double min(double[] samples)
	{
		// Starting at Double.MAX_VALUE means an empty array returns Double.MAX_VALUE.
		double minValue = Double.MAX_VALUE;
		for(int i= 0; i<samples.length; i++)
			if(samples[i]<minValue)
				minValue = samples[i];
		return minValue;
	}

	public static double maxPixelValue(Object[] imageSource) 
	{
		// imageSource slot 1 holds the BufferedImage and slot 23 caches the result, so the image
		// is examined only on the first call for a given array.
		if (imageSource[23] != null)//get max value if already calculated for this source
			return (Double)imageSource[23];
		int dataType = ((BufferedImage)imageSource[1]).getRaster().getDataBuffer().getDataType();
		int numBands = ((BufferedImage)imageSource[1]).getRaster().getNumBands();
		int imageWidth = ((BufferedImage)imageSource[1]).getRaster().getSampleModel().getWidth();
		int imageHeight = ((BufferedImage)imageSource[1]).getRaster().getSampleModel().getHeight();
		// Starting at 0 means negative float or double samples never pull the result below 0.
		double maxLevel = 0;
		// Integer buffers return the full range of their type without reading pixels: 255 for
		// bytes, 65535 for 16-bit types and 2^32-1 for int.
		if (dataType == DataBuffer.TYPE_BYTE) {
			maxLevel = MAX_UINT8;
		} else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
			maxLevel = MAX_UINT16;
		} else if (dataType == DataBuffer.TYPE_INT) {
			maxLevel = MAX_UINT32;
		} else if (dataType == DataBuffer.TYPE_FLOAT) {
			// Float and double buffers are scanned through their backing array, covering the
			// samples of every band in one pass.
			float[] bandData = ((DataBufferFloat)((BufferedImage)imageSource[1]).getRaster().getDataBuffer()).getData();
			int bandsSize = bandData.length;
			for (int i=0; i<bandsSize; i++) {
				if (bandData[i]>maxLevel)
					maxLevel = bandData[i];
			}	        	
			bandData = null;
		} else if (dataType == DataBuffer.TYPE_DOUBLE) {
			double[] bandData = ((DataBufferDouble)((BufferedImage)imageSource[1]).getRaster().getDataBuffer()).getData();
			int bandsSize = bandData.length;
			for (int i=0; i<bandsSize; i++) {
				if (bandData[i]>maxLevel)
					maxLevel = bandData[i];
			}	        	
			bandData = null;
		} else {
			// Other buffer types are read one sample at a time; x walks rows and y walks columns,
			// hence getSampleDouble(y, x, band).
			for (int band=0; band<numBands; band++) {
				for (int x=0; x<imageHeight; x++) {
					for (int y=0; y<imageWidth; y++) {
						double value = ((BufferedImage)imageSource[1]).getRaster().getSampleDouble(y, x, band);
						if (value>maxLevel) 
							maxLevel = value;
					}
				}
			}
		}
		// The result is stored boxed as a Double, which is the type the cache check casts back to.
		imageSource[23] = maxLevel;
		return maxLevel;
	}
	
	/**
	 * samples is a row-major image width columns wide. The method walks 16x16 blocks inside a
	 * border of max(width/16, 64) pixels (width 2048 gives 128, width 512 gives 64) and returns
	 * the largest block median.
	 */
	public static double maxBlockStandardDeviation(double[] samples, int width, int height)
	{
		// border left out around the image
		int margin = width/16;
		if(margin<64)
			margin = 64;
		int blockSize = 16;
		double[] temp = new double[blockSize*blockSize];
		double maxStandardDeviation = 0.0;
		int offset = 0;
		for(int y=margin; y<height-margin; y+=blockSize)
		{
			offset = y*width;
			// The walk stops before any block whose rows would reach the last image row, which
			// keeps arraycopy in bounds.
			if((y+blockSize)>(height-1))
				break;
			for(int x=margin; x<width-margin; x+=blockSize)
			{
				int blockStart = offset+x;
				if((x+blockSize)>(width-1))
					break;
				for(int i=0; i<blockSize; i++)
					System.arraycopy(samples, blockStart + i*width, temp, i*blockSize, blockSize);
				double standardDeviationValue = median(temp, false);
				if(standardDeviationValue > maxStandardDeviation)
					maxStandardDeviation = standardDeviationValue;
			}
		}
		return maxStandardDeviation;
	}

	/**
	 * With M the location and u = (x-M)/(9*MAD), the method sums (x-M)^2(1-u^2)^4 and
	 * (1-u^2)(1-5u^2) over samples with |u|<1, then returns sqrt(n*numerator)/|denominator|.
	 */
	public static double biweightScale(double[] samples, double biweightLocationValue)
	{
		double medianDeviationMultiplied = 9.0 * medianAbsoluteDeviation(samples, biweightLocationValue);
		int length = samples.length;
		double numberSum = 0.0;
		double denominatorSum = 0.0;
        for (int i = 0; i < length; i++)
        {
        	double z = (samples[i] - biweightLocationValue)/medianDeviationMultiplied;
        	double zsq = z*z;
        	double oneMinzsq = 1.0 - zsq;
        	double oneMin5zsq = 1.0 - 5*zsq;
        	// Samples with |u| >= 1 get weight 0 and drop out of both sums, though they still
        	// count in n.
        	int valid = Math.abs(z) < 1.0 ? 1 : 0;
        	numberSum +=  valid*(samples[i] - biweightLocationValue)*(samples[i]- biweightLocationValue)*
            				oneMinzsq * oneMinzsq * oneMinzsq * oneMinzsq;
        	denominatorSum+= valid * oneMinzsq * oneMin5zsq;
        }
        return Math.sqrt(length*numberSum /(denominatorSum*denominatorSum));
	}
}
