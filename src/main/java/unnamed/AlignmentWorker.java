/*
 * Runs a least-squares search on a Swing background thread for three rotation angles that map
 * source image points onto target points. The mapping is the homography normDK · Rz · Rx · Ry ·
 * normSK⁻¹, where normDK is built from sourceIntrinsics and normSK from targetIntrinsics. The
 * constructor stores the inputs, and doInBackground calls estimateParameters. That method scales
 * both point sets by one factor and then repeats three stages: a central-difference Jacobian, a
 * trust-region step, and a ratio test using computeCost, with computeResidual deciding when to
 * stop. The result is the three angles, or null if the worker was cancelled, and done then drops
 * the input arrays.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker, so doInBackground returns Object and callers cast the value from get() to
 * double[].
 */
public class AlignmentWorker extends SwingWorker{
		
		private double[][] sourcePoints;
		/**
		 * Only columns 0 and 1 are read. Row k of targetPoints is paired with row k of
		 * sourcePoints, so targetPoints needs at least as many rows as sourcePoints.
		 */
		private double[][] targetPoints;
		
		/**
		 * Used only to find the image centre that the normalising scale is measured from.
		 */
		private int width;
		private int height;
		
		/**
		 * Only entries [0][0], [1][1], [0][1], [0][2] and [1][2] are read, and the bottom row is
		 * treated as 0 0 1.
		 */
		private double[][] sourceIntrinsics;
		private double[][] targetIntrinsics;
		/**
		 * May be null; otherwise its first three entries give the starting x, y and z angles.
		 */
		private double[] initialAngles;
		
		/**
		 * targetIntrinsics comes before sourceIntrinsics, the reverse of the point arrays, so
		 * swapping them at a call site changes which matrix gets inverted.
		 */
		public AlignmentWorker(double[][] sourcePoints,double[][] targetPoints, int width, int height,
				double[][] targetIntrinsics,double[][] sourceIntrinsics, double[] initialAngles) {
			super();
			this.sourcePoints = sourcePoints;
			this.targetPoints = targetPoints;
			this.width = width;
			this.height = height;
			this.targetIntrinsics = targetIntrinsics;
			this.sourceIntrinsics = sourceIntrinsics;
			this.initialAngles = initialAngles;
		}
		
		// Fits the three rotation angles between the point sets with a trust-region (dogleg) least-squares search.
		protected double[] estimateParameters() {
			
			// Cancellation is polled between stages and inside both loops, so cancel() makes the
			// search return null soon instead of running up to 10000 iterations.
			if( isCancelled() ) return null;
			double[][] theta = new double[3][1];
			// Despite its name, rmsLimit is the trust-region radius that bounds each step; it
			// doubles after very good steps and halves after rejected ones.
			double rmsLimit = 0.0001;
			// alpha is the mean distance the source points will have after scaling; it also
			// divides the fallback difference step.
			double alpha = 1d;
			
			double [] center = GeometryUtils.imageCentre(width, height);
			// The scale comes from the source points only, but it is applied to both point sets
			// and both intrinsic matrices so that all of them share one frame. Example: a mean
			// distance of 500 px gives a scale of 0.002.
			double scale = alpha / GeometryUtils.meanDistance(sourcePoints, center);
			
			// diag(scale, scale, 1) with zero translation, so points are shrunk about the origin
			// but not shifted to the centre; at scale 0.002, (1000, 600) becomes (2.0, 1.2).
			double[][] singleTransform = new double[3][3];
			singleTransform[0][0] = scale;
			singleTransform[1][1] = scale;
			singleTransform[2][2] = 1;
			singleTransform[0][2] = 0;
			singleTransform[1][2] = 0;
			
			// The third column of 1 makes each row homogeneous for the 3×3 transform.
			double[][] normalizedInput = new double[sourcePoints.length][3];
			for (int row = 0; row < sourcePoints.length; row++) {
				normalizedInput[row][0] = sourcePoints[row][0];
				normalizedInput[row][1] = sourcePoints[row][1];
				normalizedInput[row][2] = 1;
			}
			
			double[][] normSr = MatrixOperations.transformPoints(singleTransform, normalizedInput);
			singleTransform = null;
			normalizedInput = null;
			
			if( isCancelled() ) return null;
		
			// Same matrix as before, rebuilt because the earlier reference was dropped.
			singleTransform = new double[3][3];
			singleTransform[0][0] = scale;
			singleTransform[1][1] = scale;
			singleTransform[2][2] = 1;
			singleTransform[0][2] = 0;
			singleTransform[1][2] = 0;
			
			normalizedInput = new double[targetPoints.length][3];
			for (int row = 0; row < targetPoints.length; row++) {
				normalizedInput[row][0] = targetPoints[row][0];
				normalizedInput[row][1] = targetPoints[row][1];
				normalizedInput[row][2] = 1;
			}
			
			double[][] normDs = MatrixOperations.transformPoints(singleTransform, normalizedInput);
			singleTransform = null;
			normalizedInput = null;
			
			if( isCancelled() ) return null;
			
			//Starting point
			if( initialAngles != null ){
				// theta is a 3×1 column so that it can take part in matrix products.
				theta[0][0] = initialAngles[0];
				theta[1][0] = initialAngles[1];
				theta[2][0] = initialAngles[2];
			}else{
				theta[0][0] = 0.001;
				theta[1][0] = 0.001;
				theta[2][0] = 0.001;
			}
			
			double[][] normDK = new double[3][3];
			// Multiplying rows 0 and 1 by scale equals diag(scale, scale, 1)·K, which expresses
			// the intrinsics in the scaled coordinates.
			normDK[0][0] = sourceIntrinsics[0][0]*scale;
			normDK[1][1] = sourceIntrinsics[1][1]*scale;
			normDK[2][2] = 1;
			normDK[0][1] = sourceIntrinsics[0][1]*scale;
			normDK[0][2] = sourceIntrinsics[0][2]*scale;
			normDK[1][2] = sourceIntrinsics[1][2]*scale;
			
			double[][] normSK = new double[3][3];
			normSK[0][0] = targetIntrinsics[0][0]*scale;
			normSK[1][1] = targetIntrinsics[1][1]*scale;
			normSK[2][2] = 1;
			normSK[0][1] = targetIntrinsics[0][1]*scale;
			normSK[0][2] = targetIntrinsics[0][2]*scale;
			normSK[1][2] = targetIntrinsics[1][2]*scale;
			
			SimpleMatrix s = new SimpleMatrix(normSK);
			SimpleMatrix invNormSK = s.invert();
			s = null;
			// Converted back to an array because the rest of the method works on double[][].
			double[][] invNormSKd = MatrixOperations.toArray(invNormSK);
			invNormSK = null;
			
			if( isCancelled() ) return null;
			
			// All three rotations are rebuilt from theta before every use, because the Jacobian
			// loop overwrites their entries with perturbed angles.
			double[][] Rx = new double[3][3];
			Rx[0][0] = 1;
			Rx[1][1] = Math.cos(theta[0][0]);
			Rx[2][2] = Math.cos(theta[0][0]);
			Rx[1][2] = Math.sin(theta[0][0]);
			Rx[2][1] = -Math.sin(theta[0][0]);			
			
			double[][] Ry = new double[3][3];
			Ry[1][1] = 1;
			Ry[0][0] = Math.cos(theta[1][0]);
			Ry[2][2] = Math.cos(theta[1][0]);
			Ry[0][2] = -Math.sin(theta[1][0]);
			Ry[2][0] = Math.sin(theta[1][0]);
			
			double[][] Rz = new double[3][3];
			Rz[2][2] = 1;
			Rz[0][0] = Math.cos(theta[2][0]);
			Rz[1][1] =  Math.cos(theta[2][0]);
			Rz[0][1] =  Math.sin(theta[2][0]);
			Rz[1][0] = - Math.sin(theta[2][0]);
			
			if( isCancelled() ) return null;
			
			
			// The composition order normDK · Rz · (Rx · Ry) · normSK⁻¹ is repeated in every
			// rebuild and in both helper methods. Changing it in only one place would make the
			// ratio test compare two different models.
			double[][] tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
			double[][] tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
			double[][] tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
			
			double[][] H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
			
			double[][] estPoints = new double[normSr.length][2];
			Homography.applyHomography(H_dest, normSr, estPoints);
			
			if( isCancelled() ) return null;
			
			double[] _q = new double[2];
			// estimatedCost holds the RMS error of the accepted angles, and last holds its value
			// at the start of each iteration, for the relative-change stop test.
			double last = CoordinateTransforms.rmsError(estPoints,normDs);
			// Relative size of the finite-difference step: h = angle · 1e-5.
			double minimumRmsLimit = 0.00001;
			double estimatedCost = last;
			
		
			if( isCancelled() ) return null;
			
			// Trust-region iterations over the three rotation angles
			for (int i = 0; i < 10000; i++) {

				if( isCancelled() ) return null;
				
				last = estimatedCost;
				// 2N×1 residual with x and y interleaved: row 2k is target x minus estimated x for
				// point k, and row 2k+1 is the same for y.
				double[][] errorInParam = new double[normSr.length * 2][1];
				
				// Restored from theta because the previous iteration's Jacobian pass left Rz at
				// theta2 − h.
				Rx[0][0] = 1;
				Rx[1][1] = Math.cos(theta[0][0]);
				Rx[2][2] = Math.cos(theta[0][0]);
				Rx[1][2] = Math.sin(theta[0][0]);
				Rx[2][1] = -Math.sin(theta[0][0]);			
				
				Ry[1][1] = 1;
				Ry[0][0] = Math.cos(theta[1][0]);
				Ry[2][2] = Math.cos(theta[1][0]);
				Ry[0][2] = -Math.sin(theta[1][0]);
				Ry[2][0] = Math.sin(theta[1][0]);
				
				Rz[2][2] = 1;
				Rz[0][0] = Math.cos(theta[2][0]);
				Rz[1][1] =  Math.cos(theta[2][0]);
				Rz[0][1] =  Math.sin(theta[2][0]);
				Rz[1][0] = - Math.sin(theta[2][0]);
				
				tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
				tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
				tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
				
				H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
				
				Homography.applyHomography(H_dest, normSr, estPoints);
				for (int k = 0; k < normSr.length; k++) {
					errorInParam[k * 2][0] = (normDs[k][0] - estPoints[k][0]);
					errorInParam[k * 2 + 1][0] = (normDs[k][1] - estPoints[k][1]);
				}
				
				if( isCancelled() ) return null;
				
				// Jacobian by central differences
				double[][] H = new double[normSr.length * 2][theta.length];
				
				// Each point needs six full homography rebuilds (±h for each angle), and each
				// rebuild evaluates only that point, so one iteration costs 6N matrix chains.
				for (int k = 0; k < normSr.length; k++) {
					
					if( isCancelled() ) return null;
					
					// Reset because the previous point left Rz perturbed.
					Rx[0][0] = 1;
					Rx[1][1] = Math.cos(theta[0][0]);
					Rx[2][2] = Math.cos(theta[0][0]);
					Rx[1][2] = Math.sin(theta[0][0]);
					Rx[2][1] = -Math.sin(theta[0][0]);			
					
					Ry[1][1] = 1;
					Ry[0][0] = Math.cos(theta[1][0]);
					Ry[2][2] = Math.cos(theta[1][0]);
					Ry[0][2] = -Math.sin(theta[1][0]);
					Ry[2][0] = Math.sin(theta[1][0]);
					
					Rz[2][2] = 1;
					Rz[0][0] = Math.cos(theta[2][0]);
					Rz[1][1] =  Math.cos(theta[2][0]);
					Rz[0][1] =  Math.sin(theta[2][0]);
					Rz[1][0] = - Math.sin(theta[2][0]);
					
					// With theta 0.001, h is 1e-8. An angle of exactly zero falls back to
					// 1e-5/alpha, so 2h is never zero. A negative angle gives a negative h, which
					// still yields a correct central difference.
					double h = theta[0][0] * minimumRmsLimit;
					if (h == 0) {
						h = minimumRmsLimit/alpha;
					}
					
					Rx[1][1] = Math.cos(theta[0][0]+h);
					Rx[2][2] = Math.cos(theta[0][0]+h);
					Rx[1][2] = Math.sin(theta[0][0]+h);
					Rx[2][1] = -Math.sin(theta[0][0]+h);
					
					tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
					tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
					tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
					
					H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
					
					Homography.applyHomographyToPoint(H_dest, normSr[k], _q);
					double Xtheta1a = _q[0];
					double Ytheta1a = _q[1];
					
					Rx[1][1] = Math.cos(theta[0][0]-h);
					Rx[2][2] = Math.cos(theta[0][0]-h);
					Rx[1][2] = Math.sin(theta[0][0]-h);
					Rx[2][1] = -Math.sin(theta[0][0]-h);
					
					tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
					tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
					tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
					
					H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
					
					Homography.applyHomographyToPoint(H_dest, normSr[k], _q);
					double Xtheta1b = _q[0];
					double Ytheta1b = _q[1];
					
				
					// This differentiates the estimated point, not the residual, so H holds
					// d(estimate)/d(theta). Example: x = 2.00000003 at θ+h and 1.99999997 at θ−h
					// with h = 1e-8 gives 3.0.
					H[k * 2][0] = (Xtheta1a - Xtheta1b) / (2.0 * h);
					H[k * 2 + 1][0] = (Ytheta1a - Ytheta1b) / (2.0 * h);
					
					h = theta[1][0] * minimumRmsLimit;

					if (h == 0) {
						h = minimumRmsLimit/alpha;
					}
					
					// Rx is put back to the current angle before Ry is perturbed, so each column
					// varies exactly one angle.
					Rx[1][1] = Math.cos(theta[0][0]);
					Rx[2][2] = Math.cos(theta[0][0]);
					Rx[1][2] = Math.sin(theta[0][0]);
					Rx[2][1] = -Math.sin(theta[0][0]);			
					
					Ry[0][0] = Math.cos(theta[1][0]+h);
					Ry[2][2] = Math.cos(theta[1][0]+h);
					Ry[0][2] = -Math.sin(theta[1][0]+h);
					Ry[2][0] = Math.sin(theta[1][0]+h);
					
					tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
					tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
					tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
					
					H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
					
					Homography.applyHomographyToPoint(H_dest, normSr[k], _q);
					Xtheta1a = _q[0];
					Ytheta1a = _q[1];
					
					
					Ry[0][0] = Math.cos(theta[1][0]-h);
					Ry[2][2] = Math.cos(theta[1][0]-h);
					Ry[0][2] = -Math.sin(theta[1][0]-h);
					Ry[2][0] = Math.sin(theta[1][0]-h);
					
					tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
					tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
					tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
					
					H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
					
					Homography.applyHomographyToPoint(H_dest, normSr[k], _q);
					Xtheta1b = _q[0];
					Ytheta1b = _q[1];
					
				
					H[k * 2][1] = (Xtheta1a - Xtheta1b) / (2.0 * h);
					H[k * 2 + 1][1] = (Ytheta1a - Ytheta1b) / (2.0 * h);
					
					h = theta[2][0] * minimumRmsLimit;
					if (h == 0) {
						h = minimumRmsLimit/alpha;
					}
					
					// Ry is likewise restored before Rz is perturbed.
					Ry[0][0] = Math.cos(theta[1][0]);
					Ry[2][2] = Math.cos(theta[1][0]);
					Ry[0][2] = -Math.sin(theta[1][0]);
					Ry[2][0] = Math.sin(theta[1][0]);
					
					Rz[0][0] = Math.cos(theta[2][0]+h);
					Rz[1][1] = Math.cos(theta[2][0]+h);
					Rz[0][1] = Math.sin(theta[2][0]+h);
					Rz[1][0] = -Math.sin(theta[2][0]+h);
					
					tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
					tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
					tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
					
					H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
					
					Homography.applyHomographyToPoint(H_dest, normSr[k], _q);
					Xtheta1a = _q[0];
					Ytheta1a = _q[1];
					
					Rz[0][0] = Math.cos(theta[2][0]-h);
					Rz[1][1] = Math.cos(theta[2][0]-h);
					Rz[0][1] = Math.sin(theta[2][0]-h);
					Rz[1][0] = -Math.sin(theta[2][0]-h);
					
					tmp1 = MatrixOperations.multiplyTransposed(Rx, Ry, null, false, false,true);
					tmp2 = MatrixOperations.multiplyTransposed(Rz, tmp1, null, false, false,true);
					tmp3 = MatrixOperations.multiplyTransposed(tmp2, invNormSKd, null, false, false,true);
					
					H_dest = MatrixOperations.multiplyTransposed(normDK, tmp3, null, false, false,true);
					
					Homography.applyHomographyToPoint(H_dest, normSr[k], _q);
					Xtheta1b = _q[0];
					Ytheta1b = _q[1];
					
					H[k * 2][2] = (Xtheta1a - Xtheta1b) / (2.0 * h);
					H[k * 2 + 1][2] = (Ytheta1a - Ytheta1b) / (2.0 * h);
				}
				
				if( isCancelled() ) return null;
				
				double [][] H2 = MatrixOperations.transpose(H);

				// gradient and its transpose
				double [][] J = MatrixOperations.multiplyTransposed(H2, errorInParam, null, false,false,true);
				// errorInParam is target minus estimate, so J = Hᵀe is the negative gradient of
				// 0.5‖e‖². Subtracting the step from theta later undoes this sign.
				double [][] Jt = MatrixOperations.transpose(J);
				// J3 = JᵀJ, a 1×1 value.
				double [][] J3 = MatrixOperations.multiplyTransposed(Jt, J, null, false,false,true);
				
				// approximated Hessian
				double [][] J2 = MatrixOperations.multiplyTransposed(H, null, H2, true, false,true);
				// J4 = Jᵀ(HᵀH)J, the 1×1 curvature along J under the Gauss-Newton model J2.
				double [][] J4 = MatrixOperations.multiplyTransposed(Jt, MatrixOperations.multiplyTransposed(J2, J, null, false,false,true), null, false,false,true);
				
				// steepest-descent (Cauchy) step
				double [][] delta = new double[theta.length][1];
				
				for (int k = 0; k < theta.length; k++) {
					// The Cauchy length (JᵀJ)/(JᵀJ2J) is applied along J. Example: J3 = 4 and J4 =
					// 8 give delta = −0.5·J.
					delta[k][0] = - ( J3[0][0]/J4[0][0] ) * J[k][0];
				}
				
				// The size of the Cauchy step, compared against the radius rmsLimit.
				double nsd = GeometryUtils.sumSquaredXNorm(delta);
				
				// check if we have a valid (invertible) change we can compute
				boolean invertAble = true;
				
				// inverse gives null when J2 cannot be inverted, which selects the
				// steepest-descent-only branch.
				double [][] barH2d = MatrixOperations.inverse(J2);

				
				if( barH2d == null){
					invertAble = false;
				}

				double[][] stheta = new double[theta.length][1];
				
				// barJ = −J2⁻¹J is the full Gauss-Newton step, using the same sign convention as
				// delta.
				if (invertAble) {
					//Full-step
					
					double[][] barJ = MatrixOperations.multiplyTransposed(barH2d, J, null, false, false, true);
					
					for (int k = 0; k < theta.length; k++) {
						barJ[k][0] = -barJ[k][0];
					}
										
					if( isCancelled() ) return null;
					
					if (nsd >= rmsLimit) {
						//Steepest-descent step already reaches the trust region, scale it down to its boundary
						for (int k = 0; k < theta.length; k++) {
							// Example: nsd 4e-4 against rmsLimit 1e-4 scales delta by 0.25.
							stheta[k][0] = (rmsLimit / nsd) * delta[k][0];
						}
					
					} else {
						//Move from the steepest-descent point towards the full step
						//as far as the trust region allows
						double[][] barJd = new double[theta.length][1];
						for (int k = 0; k < theta.length; k++) {
							barJd[k][0] = barJ[k][0] - delta[k][0];
						}
						
						// barJd runs from the Cauchy point to the Gauss-Newton point, and bb is
						// its size.
						double bb = GeometryUtils.sumSquaredXNorm(barJd);
						// This gives cc = (rmsLimit − nsd)/bb, capped at 1 so the step never goes
						// past barJ. Example: rmsLimit 1e-4, nsd 4e-5 and bb 1.2e-4 give cc 0.5,
						// halfway along barJd. A bb of zero gives Infinity, which the cap turns
						// into the full step.
						double bd = (rmsLimit - nsd) / bb + 1.0;
						
						if (bd > 2.0) {
							bd = 2.0;
						}
						double cc = bd - 1.0;

						for (int k = 0; k < theta.length; k++) {
							stheta[k][0] = delta[k][0] + cc * barJd[k][0];
						}
					}
				} else {
					//Hessian approximation is not invertible, use the steepest-descent step only
					if( isCancelled() ) return null;
					// Without the inverse, delta is used as it is, or shortened to the radius when
					// nsd is at least rmsLimit.
					if (nsd >= rmsLimit) {
						for (int k = 0; k < theta.length; k++) {
							stheta[k][0] = (rmsLimit / nsd) * delta[k][0];
						}
					} else {
						for (int k = 0; k < theta.length; k++) {
							stheta[k][0] = 1.0 * delta[k][0];
						}
					}
				}
				
				//Predicted reduction of the quadratic model
				
				double[][] sthetaT = MatrixOperations.transpose(stheta);
				double[][] linearTerm = MatrixOperations.multiplyTransposed(sthetaT, J, null, false, false, true);
				double[][] quadraticTerm = MatrixOperations.multiplyTransposed(sthetaT, MatrixOperations.multiplyTransposed(J2, stheta, null, false, false, true), null, false, false, true);
				// Because the step is subtracted, the residual grows by about H·stheta. The
				// predicted drop in 0.5‖e‖² is therefore −sᵀJ − 0.5·sᵀJ2s, the quantity that cost
				// − newcost is measured against.
				double __pmerit = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];

				//try the step but watch out to stay inside trust region
				
				double[][] newtheta = new double[theta.length][theta[0].length];
				// Subtracting stheta moves downhill, given the sign of J.
				for (int j = 0; j < stheta.length; j++) {
					newtheta[j][0] = theta[j][0] - stheta[j][0];
				}
				
				if( isCancelled() ) return null;
				
				// computeCost returns half the sum of squared distances, the same quantity the
				// model predicts; the RMS from computeResidual would not match it.
				double cost = computeCost(normSr, normDs, theta, normDK, invNormSKd);
				double newcost = computeCost(normSr, normDs, newtheta, normDK, invNormSKd);
				// A __pmerit of zero makes rho ±Infinity or NaN. NaN fails rho > 0.25, so such a
				// step is rejected.
				double rho = (cost - newcost) / __pmerit;
				
				if (rho > 0.25) {
					
					//make step
					
					estimatedCost = computeResidual(normSr, normDs, newtheta, normDK, invNormSKd);
					
					// A very good fit between model and actual reduction widens the radius for the
					// next step.
					if (rho > 0.75) rmsLimit *= 2;
					
					theta = newtheta;
					newtheta = null;
				
					//if not much improvement either, we stop
					double lastDiff = Math.abs((estimatedCost - last) / estimatedCost);
					
					// Stops when the RMS changes by less than 1e-7 relative, e.g. from 0.0100000
					// to 0.0099999995. An RMS of exactly zero makes the ratio NaN or Infinity,
					// which never triggers this stop.
					if (lastDiff < 1e-07) break;
					
				} else {
					newtheta = null;
					// On rejection theta stays unchanged and the radius halves. Starting from
					// 1e-4, twenty halvings in a row with no doubling (1e-4/2^20 ≈ 9.5e-11) end
					// the search.
					rmsLimit = rmsLimit / 2;
					if (rmsLimit < 1.0E-10) {
						break;
					}
					
				}
			}
			
			if( isCancelled() ) return null;
			
			// The angles are in radians, as consumed by Math.cos, in x, y, z order.
			double[][] finalTheta = new double[3][1];
			finalTheta[0][0] = theta[0][0];
			finalTheta[1][0] = theta[1][0];
			finalTheta[2][0] = theta[2][0];
			
			if( isCancelled() ) return null;

			double[] ___returned = new double[finalTheta.length];
			
			for (int i = 0; i < ___returned.length; i++) {
				___returned[i] = finalTheta[i][0];
			}
		
			// Becomes the value of doInBackground.
			return ___returned;
		}

		

		
		/**
		 * Builds the same homography as the main loop from parameters, with target receiving
		 * normDK and source the inverted normSK, and returns the RMS distance between the mapped
		 * sourcePoints and targetPoints. It is used only for the stop test.
		 */
		private double computeResidual(double[][] sourcePoints, double[][] targetPoints, double[][] parameters, double[][] target, double[][] source) {			
			double[][] dRx = new double[3][3];
			dRx[0][0] = 1;
			dRx[1][1] = Math.cos(parameters[0][0]);
			dRx[2][2] = Math.cos(parameters[0][0]);
			dRx[1][2] = Math.sin(parameters[0][0]);
			dRx[2][1] = -Math.sin(parameters[0][0]);			
			
			double[][] dRy = new double[3][3];
			dRy[1][1] = 1;
			dRy[0][0] = Math.cos(parameters[1][0]);
			dRy[2][2] = Math.cos(parameters[1][0]);
			dRy[0][2] = -Math.sin(parameters[1][0]);
			dRy[2][0] = Math.sin(parameters[1][0]);
			
			double[][] dRz = new double[3][3];
			dRz[2][2] = 1;
			dRz[0][0] = Math.cos(parameters[2][0]);
			dRz[1][1] =  Math.cos(parameters[2][0]);
			dRz[0][1] =  Math.sin(parameters[2][0]);
			dRz[1][0] = - Math.sin(parameters[2][0]);
			
			double[][] Rcompound = MatrixOperations.multiplyTransposed(dRz, MatrixOperations.multiplyTransposed(dRx, dRy, null, false, false, true), null, false, false,true);
			dRx = null;
			dRy = null;
			dRz = null;
			
			// The grouping normDK·(R·source) differs from the loop's, but the product is the same
			// up to rounding.
			double[][] Vdash = MatrixOperations.multiplyTransposed(target, MatrixOperations.multiplyTransposed(Rcompound, source, null, false, false,true), null, false, false,true);
			 Rcompound = null;
			
			double[][] transformedPanPoints = new double[sourcePoints.length][2];
			Homography.applyHomography(Vdash, sourcePoints, transformedPanPoints);
			Vdash = null;
			
			double error = CoordinateTransforms.rmsError(transformedPanPoints,targetPoints);
			transformedPanPoints = null;
			
			return error;
		}
		
		/**
		 * Uses the same homography as computeResidual but returns half the summed squared
		 * distance, matching the quadratic model. Example: errors of (3, 4) and (0, 0) give 12.5.
		 */
		private double computeCost(double[][] subsampleSourcePoints, double[][] subsampleTargetPoints, double[][] parameters, double[][] target, double[][] source) {			

			double[][] dRx = new double[3][3];
			dRx[0][0] = 1;
			dRx[1][1] = Math.cos(parameters[0][0]);
			dRx[2][2] = Math.cos(parameters[0][0]);
			dRx[1][2] = Math.sin(parameters[0][0]);
			dRx[2][1] = -Math.sin(parameters[0][0]);			
			
			double[][] dRy = new double[3][3];
			dRy[1][1] = 1;
			dRy[0][0] = Math.cos(parameters[1][0]);
			dRy[2][2] = Math.cos(parameters[1][0]);
			dRy[0][2] = -Math.sin(parameters[1][0]);
			dRy[2][0] = Math.sin(parameters[1][0]);
			
			double[][] dRz = new double[3][3];
			dRz[2][2] = 1;
			dRz[0][0] = Math.cos(parameters[2][0]);
			dRz[1][1] =  Math.cos(parameters[2][0]);
			dRz[0][1] =  Math.sin(parameters[2][0]);
			dRz[1][0] = - Math.sin(parameters[2][0]);
			
			double[][] Rcompound = MatrixOperations.multiplyTransposed(dRz, MatrixOperations.multiplyTransposed(dRx, dRy, null, false, false,true), null, false, false,true);
			
			dRx = null;
			dRy = null;
			dRz = null;
			
			double[][] Vdash = MatrixOperations.multiplyTransposed(target, MatrixOperations.multiplyTransposed(Rcompound, source, null, false, false,true), null, false, false,true);
			
			Rcompound = null;
			
			double[][] transformedPanPoints = new double[subsampleSourcePoints.length][2];
			Homography.applyHomography(Vdash, subsampleSourcePoints, transformedPanPoints);
			Vdash = null;
			
			double sumDelta = 0;
			
			// Target rows are indexed by source position, so the target array must be at least as
			// long as the source array.
			for (int i = 0; i < subsampleSourcePoints.length; i++) {
				double dx = subsampleTargetPoints[i][0] - transformedPanPoints[i][0];
				double dy = subsampleTargetPoints[i][1] - transformedPanPoints[i][1];
				sumDelta += dx * dx + dy * dy;
			}
			
			transformedPanPoints = null;
			
			return sumDelta * 0.5;
		}
		

		/**
		 * Runs on the event dispatch thread once doInBackground finishes or is cancelled, and
		 * releases the input arrays. A SwingWorker executes only once, so nothing reads these
		 * fields again.
		 */
		@Override
		public void done(){
			
			this.sourcePoints = null;
			this.targetPoints = null;
			sourceIntrinsics = null;
			targetIntrinsics = null;
			initialAngles = null;
			
		}
		
		/**
		 * Returns the angle array, or null after cancellation; exceptions thrown by the search
		 * surface through get().
		 */
		@Override
		protected Object doInBackground() {
			return estimateParameters();
		}
		
	}
