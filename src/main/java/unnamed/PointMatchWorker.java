/*
 * Repeatedly refits a homography to a list of matched point pairs and rematches, until the match
 * count stops growing. Each pass copies the pairs into owner.leftPoints and owner.rightPoints and
 * computes the homography on AstroPixelProcessor.executorA. It then projects every point of
 * owner.transformedLeft through it and looks up the nearest owner.pointTree point within
 * searchRadius. Working state lives in fields of processor.owner, which must already hold
 * transformedLeft, pointTree, pairComparator and projectedPoint.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PointMatchWorker extends SwingWorker {

	private double maxDistance;
	private int width;
	private int height;
	private double searchRadius;
	/**
	 * Each element is a double[] whose [0],[1] are a left point and [2],[3] its matched right
	 * point; replaced by each pass that finds more pairs.
	 */
	private ArrayList points;
	final RemoveOutliersWithRANSACWorker processor;
	
	PointMatchWorker(final RemoveOutliersWithRANSACWorker processor, final ArrayList points, final double[][] matchPoints, final double searchRadius,
		            final double maxDistance, final int width, final int height) {
		super();
		this.processor = processor;
		
		this.searchRadius = searchRadius;
		this.maxDistance = maxDistance;
		this.width = width;
		this.height = height;
		this.points = points;
		
	}

	/**
	 * Another pass runs only when a pass finds strictly more unique pairs than it started with;
	 * the list from the last pass is returned. Example: 12 input pairs, a pass finds 15, the next
	 * also finds 15, and those 15 are returned.
	 */
	protected ArrayList iterateMatching() {
		
		if (points == null) cancel(true);
		if (isCancelled()) return null;
		
		int previousSize = points.size();
		boolean passAgain = true;
		ArrayList newPoints = null;
		
		// refit and rematch until a pass no longer adds matched points
		while (passAgain) {
			previousSize = points.size();
			int dimension = points.size();
			processor.owner.leftPoints = new double[dimension][2];
			processor.owner.rightPoints = new double[dimension][2];
		
			Iterator iterator = points.iterator();
			int index = 0;
			while (iterator.hasNext()) {
				processor.owner.scratchPair = (double[])iterator.next();
				processor.owner.leftPoints[index][0] = processor.owner.scratchPair[0];
				processor.owner.leftPoints[index][1] = processor.owner.scratchPair[1];
				processor.owner.rightPoints[index][0] = processor.owner.scratchPair[2];
				processor.owner.rightPoints[index][1] = processor.owner.scratchPair[3];
				index++;
				processor.owner.scratchPair = null;
			}
			iterator = null;
		
			double[][] homography = null;
			HomographyWorker2 eht = new HomographyWorker2(processor.owner.leftPoints, processor.owner.rightPoints);	
			AstroPixelProcessor.executorA.submit(eht);
			// Polls every millisecond for the homography; an interrupt cancels that computation
			// and ends matching with null.
			while (!eht.isDone()) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ex) {
					eht.cancel(true);
					eht = null;
					return null;
				}
			}
			try {
				homography = (double[][])eht.get();
			} catch (InterruptedException ex) {
				cancel(true);
			} catch (ExecutionException ex) {
				cancel(true);
			} catch (CancellationException ex) {
				cancel(true);
			}
			// Any failure to obtain a homography, including a null result, cancels this worker,
			// and the check below returns null.
			if (homography == null) cancel(true);
			eht = null;
			if (isCancelled()) return null;
			processor.owner.leftPoints = null;
			processor.owner.rightPoints = null;
			processor.owner.candidateSet = new TreeSet<double[]>(processor.owner.pairComparator);

			for (int i = 0; i < processor.owner.transformedLeft.length; i++) {
				Homography.applyHomographyToPoint(homography, processor.owner.transformedLeft[i], processor.owner.projectedPoint);
				// Only projections strictly inside the image, between 0 and width-1 and between 0
				// and height-1, are matched; points landing on or past the edge are skipped.
				if (!(processor.owner.projectedPoint[0] > 0.0 && processor.owner.projectedPoint[0] < (this.width - 1) &&
					processor.owner.projectedPoint[1] > 0.0 && processor.owner.projectedPoint[1] < (this.height - 1))) continue;

				processor.owner.candidateMatch = processor.owner.pointTree.nearest(processor.owner.projectedPoint, searchRadius);
				if (processor.owner.candidateMatch != null) {
					// The stored pair holds the original left point, the matched point and the
					// value nearest returned at [1][0].
					processor.owner.scratchPair = new double[5];
					processor.owner.scratchPair[0] = processor.owner.transformedLeft[i][0];
					processor.owner.scratchPair[1] = processor.owner.transformedLeft[i][1];
					processor.owner.scratchPair[2] = processor.owner.candidateMatch[0][0];
					processor.owner.scratchPair[3] = processor.owner.candidateMatch[0][1];
					processor.owner.scratchPair[4] = processor.owner.candidateMatch[1][0];
					processor.owner.candidateSet.add(processor.owner.scratchPair);
					processor.owner.scratchPair = null;
				}
				processor.owner.candidateMatch = null;
			}
			
			// The TreeSet orders candidates by owner.pairComparator; removeDuplicates turns it
			// into the list whose size is compared with previousSize.
			ArrayList unique = CalculationState.removeDuplicates(processor.owner.candidateSet);
			processor.owner.candidateSet = null;
			if (isCancelled()) return null;
			
			Iterator iter = unique.iterator();
			while (iter.hasNext()) {
				processor.owner.scratchPair = (double[])iter.next();
				if (processor.owner.scratchPair[4] < 0.001) {
				}
				processor.owner.scratchPair = null;
			}
			iter = null;
			
			if (unique.size() > previousSize) {
				passAgain = true;
				points = unique;
				unique = null;
			} else {
				passAgain = false;
				newPoints = unique;
				unique = null;
			}
		}			
		return newPoints;
	}

	@Override
	public void done() {
	
		points = null;
	}

    @Override
	protected Object doInBackground() {

		return iterateMatching();
	}

}
