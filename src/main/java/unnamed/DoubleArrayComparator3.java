/*
 * Orders double arrays ascending by element 0 using Double.compare, which puts NaN after every
 * number and -0.0 before 0.0; each argument must be a non-empty double[].
 */
package unnamed;

import java.util.Comparator;

class DoubleArrayComparator3 implements Comparator 
{
	final ColorCalibrationWorker2 Owner;
	DoubleArrayComparator3(ColorCalibrationWorker2 owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	
	public int compareFirstElement(double[] first, double[] second)
	{
        return Double.compare(first[0], second[0]);
    };
	@Override
	public int compare(Object first, Object second) 
	{
    	return compareFirstElement((double[])first, (double[])second); 
    };  
};
