/*
 * Sorts float[] star rows by their column 5 value in descending order, so the strongest stars come
 * first in one sector.
 */
package unnamed;

import java.util.Comparator;

class StarScoreComparator2 implements Comparator{
	
	final RemoveTooCloseStarsWorker worker;
	
	StarScoreComparator2(RemoveTooCloseStarsWorker worker){
		this.worker = worker;
	}
	
	public int compareByScore(float[] s1,float[] s2) {
		return -Float.compare(s1[5],s2[5]);
	}
	@Override
	public int compare(Object obj1, Object obj2) {
		return compareByScore((float[])obj1, (float[])obj2);
	}
}
