/*
 * Orders star color triples by channel 0, then 1, then 2, so a TreeSet keeps one entry per
 * identical triple.
 */
package unnamed;

import java.util.Comparator;

class DoubleArrayComparator implements Comparator<double[]>
{
	final CalibrateStarColorsTask worker;
	
	DoubleArrayComparator(CalibrateStarColorsTask worker)
	{
		this.worker = worker;
	}
	
	public int compareColors( double[] color1, double[] color2)
    {
        int result;
        
        // Double.compare ranks NaN above every number and -0.0 below 0.0; for example, (1, 2, 3)
        // sorts before (1, 2, 4).
        result = Double.compare(color1[0], color2[0]);
        
        if( result != 0)
        {
        	return result;
        }

        result = Double.compare(color1[1], color2[1]);
        if( result != 0)
        {
        	return result;
        }
        
        return Double.compare(color1[2], color2[2]);
    }

	@Override
	public int compare(double[] color1, double[] color2)
    {
        return compareColors(color1, color2);
    } 
	
}
