package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.SwingWorker;

/**
 * RANSAC over plate/image point pairs. It returns the inliers in their original, uncorrected
 * coordinates. The owner's fields serve as scratch space, so no other work may use the same owner
 * concurrently.
 */
class RemoveOutliersWithRANSACWorker extends SwingWorker {

    //The point pairs: plate x,y followed by image x,y
    private ArrayList inliers;
    //whether the distortion corrections should be applied
    private boolean useCorrect;
    private double [][]distortion_corrections;
    //image dimensions on each axis
    private int width;
    private int height;
    //fitting ratio - expected share of inliers
    private double fitting_ratio;
    //minimum search radius for a matching image point
    private double min_percent_closest;
    final RegistrationHypothesisWorker owner;

    /**
     * x and y are the image width and height, acc is the expected inlier share, and per_close is
     * the minimum search radius.
     */
    RemoveOutliersWithRANSACWorker (RegistrationHypothesisWorker parent, ArrayList m_pairs_inv, boolean correct, double [][]corrections, int x, int y,
            double acc, double per_close) {

        super ();

        this.owner = parent;

        this.inliers = m_pairs_inv;
        this.useCorrect = correct;
        this.distortion_corrections = corrections;
        
        this.width = x;
        this.height = y;
        this.fitting_ratio = acc;
        this.min_percent_closest = per_close;

    }

    protected ArrayList fitModel () {

        double min_y = Double.MAX_VALUE;
        double min_x = Double.MAX_VALUE;
        double max_y = 0;
        double max_x = 0;
        double y_diff;
        double x_diff;
        for (int i = 0; i < inliers.size(); i++) {
            // owner.scratchPair is shared scratch and is cleared after each use.
            owner.scratchPair = (double [])inliers.get(i);
            //Now we get the smallest and largest points
            if (owner.scratchPair[2] > max_x)
                max_x = owner.scratchPair[2];

            if (owner.scratchPair[2] < min_x)
                min_x = owner.scratchPair[2];

            if (owner.scratchPair[3] > max_y)
                max_y = owner.scratchPair[3];

            if (owner.scratchPair[3] < min_y)
                min_y = owner.scratchPair[3];

          owner.scratchPair = null;
        }
        // These are half the extent of the image points. 642 then takes the larger one as a circle
        // radius; extents of 2000 x 1000 give an area of pi·10^6.
        y_diff = 0.5 * (max_y - min_y);
        x_diff = 0.5 * (max_x - min_x);

        //Area of a circle covering the spread of the image points
        double distortion_bound;
        if (x_diff >= y_diff) {
            distortion_bound = Math.PI * x_diff * x_diff;
        } else {
            distortion_bound = Math.PI * y_diff * y_diff;
        }

        //We need to first extract the catalog points and image points from the
        //model.
        int total = inliers.size();
        owner.leftPoints = new double[total][2];
        owner.rightPoints = new double[total][2];
        for (int i = 0; i < total; i++) {
            owner.scratchPair = (double []) inliers.get(i);
            owner.leftPoints[i][0] = owner.scratchPair[0];
            owner.leftPoints[i][1] = owner.scratchPair[1];
            owner.rightPoints[i][0] = owner.scratchPair[2];
            owner.rightPoints[i][1] = owner.scratchPair[3];
            owner.scratchPair = null;
        }

        owner.transformedLeft = new double[total][2];
        owner.transformedRight = new double[total][2];

        //We need to check if we were given corrections
        if (useCorrect & distortion_corrections != null) {
            DistortionTransform.transformPoints(distortion_corrections[0], owner.leftPoints, owner.transformedLeft);
            DistortionTransform.transformPoints(distortion_corrections[1], owner.rightPoints, owner.transformedRight);
        } else {
            //we got no corrections, so the points are used as they are
            for (int i = 0; i < total; i++) {
                
              owner.transformedLeft[i][0] = owner.leftPoints[i][0];
              owner.transformedLeft[i][1] = owner.leftPoints[i][1];
              owner.transformedRight[i][0] = owner.rightPoints[i][0];
              owner.transformedRight[i][1] = owner.rightPoints[i][1];
                          
            }
        }
    
        //we need an arraylist here which would have the list of pair points
        owner.spareList = new ArrayList<>();
        //and a matrix to store all the points in the lists
        owner.spareMatrix = new double[total][8];
        // Row layout is original plate, original image, corrected plate, corrected image.
        // filterInliers matches on columns 4 to 7 and reads back columns 0 to 3.
        for (int i = 0; i < total; i++) {
            owner.spareMatrix[i][0] = owner.leftPoints[i][0];
                owner.spareMatrix[i][1] = owner.leftPoints[i][1];
                owner.spareMatrix[i][2] = owner.rightPoints[i][0];
                owner.spareMatrix[i][3] = owner.rightPoints[i][1];
                owner.spareMatrix[i][4] = owner.transformedLeft[i][0];
                owner.spareMatrix[i][5] = owner.transformedLeft[i][1];
                owner.spareMatrix[i][6] = owner.transformedRight[i][0];
                owner.spareMatrix[i][7] = owner.transformedRight[i][1];
                //We have to wrap this into a double set
                owner.scratchPair = new double[5];
                owner.scratchPair[0] = owner.transformedLeft[i][0];
                owner.scratchPair[1] = owner.transformedLeft[i][1];
                owner.scratchPair[2] = owner.transformedRight[i][0];
                owner.scratchPair[3] = owner.transformedRight[i][1];
                owner.spareList.add(owner.scratchPair);
                owner.scratchPair = null;
        }

        owner.leftPoints = null;
        owner.rightPoints = null;
        //Number of iterations needed to draw a sample of 4 inliers
        //with the required confidence
        int k = (int) (Math.log(1e-07) / Math.log(1.0 - Math.pow(fitting_ratio, 4.0)));

        //Wrap the corrected image pairs into a tree
        owner.pointTree = new KdTree();
        // Nearest-neighbour searches run on the corrected image points. The array is dropped once
        // the tree holds them.
        owner.pointTree.build (owner.transformedRight, 2);
        owner.transformedRight = null;

        //Search radius derived from the area covered by the points
        double t = Math.sqrt(0.0001 / (4.0 * total) * distortion_bound);

        //Never search closer than the given minimum radius
        if (t < min_percent_closest)
           t = min_percent_closest;
        //penalty for each point that does not fit
        double t_square = 2.0 * (t * t + t * t);
        // t = sqrt(0.0001·area/(4·total)), raised to min_percent_closest if smaller. For example,
        // area pi·10^6 with total 100 gives t ≈ 0.886. t_square = 4t² is the cost of each
        // unmatched point.
        double min = Double.MAX_VALUE;
        double min_error = Double.MAX_VALUE;
        ArrayList best_m_pairs = null;
        // Both groups hold 4 rows and are reused on every iteration.
        double [][]group_p = new double [4][2];
        double [][]group_q = new double [4][2];
        ArrayList consensus_evaluate;
        for (int i = 0; i < k; i++) {

            //draw a random model using 4 star pairs
            owner.spareSet = new TreeSet<>(owner.pairComparator);
            //randomly and dynamically draw a pair from the list
            for (int m = 0; m < total; m++) {
                    // Draws with replacement. The set drops repeats, and drawing stops at 4
                    // distinct entries or after total draws.
                    owner.scratchPoint = (double [])owner.spareList.get(ThreadLocalRandom.current().nextInt(owner.spareList.size()));
                owner.spareSet.add(owner.scratchPoint);
                owner.scratchPoint = null;
                if (owner.spareSet.size() == 4)
                    break;
            }
            // Iteration follows the comparator's order, not the draw order.
            int p = 0;
            Iterator<double []> p_iter = owner.spareSet.iterator();
            while (p_iter.hasNext()) {
                owner.scratchPoint = p_iter.next();
                group_p[p][0] = owner.scratchPoint[0];
                group_p[p][1] = owner.scratchPoint[1];
                group_q[p][0] = owner.scratchPoint[2];
                group_q[p][1] = owner.scratchPoint[3];
                p++;
                owner.scratchPoint = null;
            }
            p_iter = null;
            owner.spareSet = null;

            //Estimate the transformation from the drawn pairs
            double [][]matrix_loop = Homography.estimateHomography(group_p, group_q);
            // A null homography rejects this sample, and the loop moves on to the next draw.
            if (matrix_loop != null) {
                if (isCancelled())
                    break;
                //Now we start the transformation for the entire list of points
                owner.candidateSet = new TreeSet<>(owner.pairComparator);
                // Only projections strictly inside (0, width-1) x (0, height-1) are searched
                // within radius t.
                for (int j = 0; j < owner.transformedLeft.length; j++) {
                    Homography.applyHomographyToPoint(matrix_loop, owner.transformedLeft[j], owner.projectedPoint);
                    //Only points projected inside the image are matched
                    if (owner.projectedPoint[0] > 0 && owner.projectedPoint[0] < width - 1
                            && owner.projectedPoint[1] > 0 && owner.projectedPoint[1] < height - 1) {
                        //then look for closest projected points
                        owner.candidateMatch = owner.pointTree.nearest(owner.projectedPoint, t);
                        //check to see if there's actually a nearest point
                        if (owner.candidateMatch != null) {
                            //point pair to be added to this consensus
                            owner.scratchPair = new double[5];
                            //The corrected plate point
                            owner.scratchPair[0] = owner.transformedLeft[j][0];
                            owner.scratchPair[1] = owner.transformedLeft[j][1];
                            //The distortion corrected star image point
                            owner.scratchPair[2] = owner.candidateMatch[0][0];
                            owner.scratchPair[3] = owner.candidateMatch[0][1];
                            //The distance to the nearest image point
                            owner.scratchPair[4] = owner.candidateMatch[1][0];
                            //add this group which fits the model
                            owner.candidateSet.add(owner.scratchPair);
                            owner.scratchPair = null;
                        }
                        owner.candidateMatch = null;
                    }
                }

                //Remove duplicate matches from the consensus set
                ArrayList new_fits = CalculationState.removeDuplicates (owner.candidateSet);
                // A null result from removeDuplicates cancels the whole worker, which ends the
                // loop.
                if (new_fits == null)
                  cancel (true);
                
                if (isCancelled()) {
                    break;
                }
                owner.candidateSet = null;
                
                if (isCancelled()) {
                    break;
                }
                double error_sum = 0.0d;
                // Sums the squared match distances; distances below 0.001 count as zero.
                for (Iterator<double []>iter = new_fits.iterator(); iter.hasNext();) {
                    owner.scratchPair = iter.next();
                    //Near-perfect fits add no error
                    if (!(owner.scratchPair[4] < (0.001)))
                        error_sum = error_sum + owner.scratchPair[4] * owner.scratchPair[4];
                    owner.scratchPair = null;
                }
                //Points that do not fit the model are penalised as well
                double new_error = error_sum + (owner.transformedLeft.length - new_fits.size()) * t_square;
                // The error counts every unmatched plate point at t_square. For example, 10 misses
                // at t_square 3.14 add 31.4.
                if (new_error < min_error) {
                    //Keep the set with the lowest error so far
                    best_m_pairs = new_fits;
                    consensus_evaluate = null;
                    min_error = new_error;
                    //Accept early once almost all points fit the model
                    if (best_m_pairs.size() - 4 > (int)(0.999 * (total - 4))) {

                        // This early exit needs more than (int)(0.999·(total-4)) fits beyond the
                        // sample. With total 100 that is 95, so all 100 points must fit.
                        consensus_evaluate = null;
                        // PointMatchWorker refines the consensus. It is polled every 1 ms, and an
                        // interruption cancels it and returns null.
                        PointMatchWorker worker = new PointMatchWorker (this, best_m_pairs,
                            owner.transformedLeft, t, t_square, width, height);
                        AstroPixelProcessor.executorG.submit (worker);

                        while (!worker.isDone ()) {

                            try {
                                Thread.sleep (1);
                            } catch (InterruptedException ex) {
                                worker.cancel (true);
                                worker = null;
                                return null;
                            }
                        }

                        try {

                            consensus_evaluate = (ArrayList) worker.get();

                        } catch (InterruptedException e) {
                            
                            cancel (true);
                            
                        } catch (ExecutionException e) {

                            WorkerErrorDialog.showWorkerError (e, new String ("GetFinalConsensusSetWorker"));
                            cancel (true);
                            
                          }
                        
                        catch (CancellationException e) {
                            cancel (true);
                        }

                        worker = null;
                        
                        if (isCancelled ())
                            break;
                        
                        // If the refinement returned nothing, the best sampled consensus is used
                        // instead.
                        if (consensus_evaluate == null) {
                            
                            inliers = new ArrayList<>(best_m_pairs);
                            best_m_pairs = null;
                            
                        } else {
                            
                            best_m_pairs = null;
                            inliers = new ArrayList<>(consensus_evaluate);
                            consensus_evaluate = null;
                            
                        }
                        
                        owner.pointTree = null;
                        
                        if (isCancelled ())
                        return null;
                        
                        // Converts the corrected inliers back to original coordinates before the
                        // shared data is released.
                        inliers = filterInliers (inliers, owner.spareMatrix);
                        owner.spareList = null;
                        owner.transformedLeft = null;
                        owner.spareMatrix = null;
                        
                        return inliers;

                    }
                }
            }
        }
        //This simply indicates that we never found anything new based
        //on the initial number of iterations
        consensus_evaluate = null;
        // Reached when no model ever lowered the error, for example when k is 0 or every
        // homography was null. The worker cancels and returns null.
        if (best_m_pairs == null) {
          cancel (true);
        }
        
        if (isCancelled ()) {

            return null;
            
        }
        
        owner.scratchPair = null;
        consensus_evaluate = null;
        PointMatchWorker worker = new PointMatchWorker (this, best_m_pairs,
            owner.transformedLeft, t, t_square, width, height);
        AstroPixelProcessor.executorG.submit (worker);

        while (!worker.isDone ()) {

            try {
                Thread.sleep (1);
            } catch (InterruptedException ex) {
                worker.cancel (true);
                worker = null;
                return null;
            }
        }

        try {

            consensus_evaluate = (ArrayList) worker.get();

        } catch (InterruptedException e) {
            cancel (true);
        } catch (ExecutionException e) {

            WorkerErrorDialog.showWorkerError (e, new String ("GetFinalConsensusSetWorker"));
            cancel (true);

          }

        catch (CancellationException e) {
            cancel (true);
        }

        worker = null;

        if (isCancelled ()) {

            return null;
            
        }
        
        // As in the early exit, a null refinement falls back to best_m_pairs.
        if (best_m_pairs == null && consensus_evaluate == null) {
            cancel (true);
        } else if (consensus_evaluate == null) {
                       
            inliers = new ArrayList<>(best_m_pairs);
            best_m_pairs = null;
                
            } else {

                best_m_pairs = null;
                inliers = new ArrayList<>(consensus_evaluate);
                consensus_evaluate = null;
                
            }
            
            owner.pointTree = null;
            
            if (isCancelled ())
            return null;
            
            inliers = filterInliers (inliers, owner.spareMatrix);
            owner.spareList = null;
            owner.transformedLeft = null;
            owner.spareMatrix = null;

        return inliers;
        }

    //Maps the corrected point pairs back to their original,
    //uncorrected coordinates
    private ArrayList filterInliers (ArrayList ref, double [][]trans) {

     // Matches each entry to the first row whose corrected columns are exactly equal. Entries with
     // no match are dropped, and slot 4 of each output is 0.0.
     ArrayList ret_val = new ArrayList<>();

     //Now we'll get the corrected points
     for (int m = 0; m < ref.size(); m++) {
         owner.scratchPair = (double [])ref.get(m);
         //We gotta find out which original pointpair matches this one
         for (int p = 0; p < trans.length; p++) {
             if (owner.scratchPair[0] == trans[p][4] && owner.scratchPair[1] == trans[p][5] &&
                     owner.scratchPair[2] == trans[p][6] && owner.scratchPair[3] == trans[p][7]) {
                 //Then we can write points
                 owner.scratchPoint = new double[5];
                 //write original coordinates
                 owner.scratchPoint[0] = trans[p][0];
                 owner.scratchPoint[1] = trans[p][1];
                 owner.scratchPoint[2] = trans[p][2];
                 owner.scratchPoint[3] = trans[p][3];
                 //add that to final point list
                 ret_val.add(owner.scratchPoint);
                 owner.scratchPoint = null;
                 //found what we wanted so exit
                 break;
             }
         }
         owner.scratchPair = null;
     }

    return ret_val;

    }
    
    /**
     * Drops references to the input data once the worker finishes.
     */
    @Override
    public void done () {

        inliers = null;
        distortion_corrections = null;

    }

    @Override
    protected Object doInBackground () {

      return fitModel ();

    }
}
