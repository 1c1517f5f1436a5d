package unnamed;

import java.util.Comparator;

/**
 * Orders double arrays by their first element only; Double.compare puts NaN after every other
 * value and -0.0 before 0.0.
 */
class DoubleArrayComparator3 implements Comparator 
{
	final ColorCalibrationWorker2 Owner;
	DoubleArrayComparator3(ColorCalibrationWorker2 owner_new) 
	{ 
		this.Owner = owner_new; 
	};
	
	public int compareFirstElement(double[] old_array1, double[] old_array2)
	{
        return Double.compare(old_array1[0], old_array2[0]);
    };
	@Override
	public int compare(Object arg0, Object arg1) 
	{
    	return compareFirstElement((double[])arg0, (double[])arg1); 
    };  
};
