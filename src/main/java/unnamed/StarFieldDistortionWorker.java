/*
 * Refines per-frame radial distortion polynomials and 3×3 homographies so that star positions
 * matched between pairs of frames line up, using a trust-region dogleg least-squares fit that runs
 * on a SwingWorker background thread. computeSolution first groups frames through
 * CalibrationSetup.computeIndexMapping and scales all coordinates by one factor. It then seeds a
 * flat parameter vector with 16 slots per group and 8 for the last group. Each iteration builds a
 * residual vector and a central-difference Jacobian, then proposes and tests a step within the
 * trust radius. computeRms and computeCost evaluate the same pair model for any parameter vector
 * and serve as its error measures; the refined solution is converted back to pixel units and laid
 * out per original frame index. Cancellation at any checkpoint yields null, and done drops the
 * input references once the work ends.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * The background result is the Object[] built by computeSolution. It is null when the worker is
 * cancelled or when the scale matrix cannot be inverted. As with any SwingWorker, an instance
 * executes only once.
 */
public class StarFieldDistortionWorker extends SwingWorker
{
	/**
	 * Each row describes one matched frame pair. Index 0 and 1 hold Integer frame indices. Indices
	 * 2–3 and 4–5 hold the Integer pairs passed to imageCentre and halfDiagonal for the frames at
	 * 0 and 1. Indices 6 and 7 hold matched point lists with x in column 0 and y in column 1;
	 * points are paired by index, so row 7 needs at least as many points as row 6.
	 */
	private Object[][] starPairs;
	/**
	 * Frame index checked while seeding homographies. This frame contributes no initial homography
	 * to its group's slots, so those slots keep their zero start unless another frame of the same
	 * group writes them.
	 */
	private int referenceIndex;
	/**
	 * Indexed by original frame number and read as 3×3 matrices in pixel units. A null entry is
	 * replaced in place by the identity before use, so the caller's array is changed by a run.
	 */
	private double[][][] initialHomographies;

	/**
	 * Stores the three inputs by reference without copying. Nothing is computed until the worker
	 * executes.
	 */
	public StarFieldDistortionWorker(Object[][] starPairs, int referenceIndex, double[][][] initialHomographies)
	{
		this.starPairs = starPairs;
		this.referenceIndex = referenceIndex;
		this.initialHomographies = initialHomographies;
	}

	/**
	 * The too-few-points path returns a two-element array: a default parameter set per frame and
	 * the error marker 99999. The full path returns four elements: per-frame parameters, the final
	 * RMS in pixels, the point count and per-frame homographies. Null comes back on cancellation
	 * or when the scale matrix is singular.
	 */
	protected Object[] computeSolution()
	{
		// All progress and warning lines of this method share this prefix, so they can be picked
		// out of the console.
		ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: starting");

		// Step 1 — register frames via star-pair graph
		Object[] regData = CalibrationSetup.computeIndexMapping(starPairs, referenceIndex);
		// regData holds, in order: the frame-to-group table, the number of groups, the highest
		// frame index to report, and the 0-based group treated as fixed. In the table, 0 means the
		// frame is in no group and any other value is the group number plus one.
		int[] groupOf = (int[]) regData[0];
		int frameCount = (Integer) regData[1];
		int lastFrame = (Integer) regData[2];
		int fixedFrame = (Integer) regData[3];

		// Counts matched points over all pairs from row 6. Each point yields one x and one y
		// residual, so the residual vector and the Jacobian get 2·totalPoints rows.
		int totalPoints = 0;
		for (int p = 0; p < starPairs.length; p++)
			totalPoints += ((double[][]) starPairs[p][6]).length;

		// Every group except the last owns 16 consecutive slots: 0–1 distortion centre, 2–7
		// polynomial coefficients and 8–15 the first eight homography entries. The last group owns
		// only 8. With 3 groups this gives 2·16+8 = 40 parameters.
		int paramCount = (frameCount - 1) * 16 + 8; // 16 params per frame, the last frame has no homography

		// The fit runs only when the point count exceeds the parameter count. With 40 parameters,
		// at least 41 matched points are needed; otherwise every frame gets the default distortion
		// set and no homographies.
		if (totalPoints <= paramCount)
		{
			//not enough points
			Object[] earlyResult = new Object[2];
			// Sized by lastFrame+1 so the result can be indexed by original frame number. Every
			// slot holds the same Distortion.distortionParams reference rather than a copy.
			double[][] earlyFrames = new double[lastFrame + 1][];
			for (int f = 0; f <= lastFrame; f++)
				earlyFrames[f] = Distortion.distortionParams;
			earlyResult[0] = earlyFrames;
			Object mark = null;
			// 99999 stands in for an RMS. The array has only two elements, so result[2] and
			// result[3] exist only on the full path.
			earlyResult[1] = 99999d;
			return earlyResult;
		}

		// Step 2 — normalize all points by scaling to typical mean distance
		double[][] params = new double[paramCount][1];

		// unit is the target mean point distance after scaling. It is also the divisor of the
		// fallback finite-difference step eps/unit.
		double unit = 1;
		// Dividing by the mean distance brings coordinates to order one. For example, a mean of
		// 800 pixels gives scale 0.00125. This keeps homography entries, distortion terms and
		// finite-difference steps on comparable magnitudes.
		double scale = unit / GeometryUtils.meanDistanceFromRecords(starPairs);

		// Isotropic scaling without translation. x and y are multiplied by scale and the
		// homogeneous w stays 1, so the coordinate origin does not move.
		double[][] scaleArr = new double[3][3];
		scaleArr[0][0] = scale;
		scaleArr[1][1] = scale;
		scaleArr[2][2] = 1d;
		scaleArr[0][2] = 0;
		scaleArr[1][2] = 0;

		// scaleMat is used twice: to carry each initial homography into normalized coordinates,
		// and at the end to carry the refined homographies back to pixels.
		SimpleMatrix scaleMat = new SimpleMatrix(scaleArr);

		// set up ddc normalized points
		double[][][] homogA = new double[starPairs.length][][];
		// normA receives scaled copies of the row-6 points, while homogA keeps their unscaled
		// homogeneous form. The arrays inside starPairs are only read.
		double[][][] normA = new double[starPairs.length][][];

		for (int pair = 0; pair < starPairs.length; pair++)
		{
			double[][] rawA = ((double[][]) starPairs[pair][6]);
			double[][] homA = new double[rawA.length][3]; // homogeneous coordinates system points
			homogA[pair] = homA;
			for (int s = 0; s < rawA.length; s++)
			{
				homA[s][0] = rawA[s][0];
				homA[s][1] = rawA[s][1];
				// Points are lifted to homogeneous form with w = 1 so that transformPoints can
				// apply the 3×3 scaling as one product.
				homA[s][2] = 1;
			}
			Object mark = null;
			// After this, normA[pair] rows hold x·scale, y·scale and 1, in the same order as the
			// raw points.
			normA[pair] = MatrixOperations.transformPoints(scaleArr, homA); // computes scaleArr * points
		}
		Object mark = null;

		Object mark1 = null;
		// Filled with the same diagonal as scaleArr (scale, scale, 1). As a result, normB receives
		// exactly the same scaling as normA, and its inverse scaleInv is diag(1/scale, 1/scale,
		// 1).
		double[][] scaleInvArr = new double[3][3];
		scaleInvArr[0][0] = scale;
		scaleInvArr[1][1] = scale;
		scaleInvArr[2][2] = 1d;
		scaleInvArr[0][2] = 0;
		scaleInvArr[1][2] = 0;
		SimpleMatrix scaleInvMat = new SimpleMatrix(scaleInvArr);
		SimpleMatrix scaleInv;
		try
		{
			// scaleInv is needed to conjugate the initial homographies into normalized space. It
			// is used again, in the reverse order, to undo that conjugation on output.
			scaleInv = scaleInvMat.invert();
		}
		catch(SingularMatrixException sme)
		{
			// A singular diagonal here means scale is zero. In that case the worker yields null
			// rather than the early-exit array.
			return null;
		}

		Object mark2 = null;
		double[][][] homogB = new double[starPairs.length][][];
		double[][][] normB = new double[starPairs.length][][];

		// Lifts and scales the row-7 points into normB. Both point sets must share one scale so
		// that residuals are measured in a single unit.
		for (int pair = 0; pair < starPairs.length; pair++)
		{
			double[][] rawB = ((double[][]) starPairs[pair][7]);
			double[][] homB = new double[rawB.length][3]; // homogeneous coordinates system points
			homogB[pair] = homB;
			for (int s = 0; s < rawB.length; s++)
			{

				homB[s][0] = rawB[s][0];
				homB[s][1] = rawB[s][1];
				homB[s][2] = 1;

			}
			Object mark3 = null;
			// normB[pair] rows now hold the scaled row-7 coordinates with w = 1.
			normB[pair] = MatrixOperations.transformPoints(scaleInvArr, homB); // computes scaleInvArr * points
		}
		Object mark3 = null;

		Object mark4 = null;
		// Sized frameCount−1, like the homography blocks. Holding the bottom-right entry fixed
		// removes each homography's overall scale freedom, since multiplying a whole homography by
		// a constant leaves the projected points unchanged.
		double[] hScale = new double[frameCount - 1];
		// the H(2,2) element is not solved for, it is kept in hScale[group]
		double[] halfDiag = new double[frameCount];

		// set initial parameter values including homographies
		for (int pair = 0; pair < starPairs.length; pair++)
		{
			// Row 1's frame selects group fa and row 0's frame selects group fb, each shifted from
			// the 1-based table to a 0-based block index. A frame with table value 0 would give −1
			// here, so every frame named in a pair must belong to a group.
			int fa = groupOf[((Integer) starPairs[pair][1]).intValue()] - 1;
			int fb = groupOf[((Integer) starPairs[pair][0]).intValue()] - 1;

			// Seeds group fa's distortion centre with its scaled image centre. A group that
			// appears in several pairs is overwritten by each one, so its final seed comes from
			// the last pair that names it.
			double[] centerA = GeometryUtils.imageCentre(((Integer) starPairs[pair][4]), ((Integer) starPairs[pair][5]));
			params[0 + fa * 16][0] = scale * centerA[0]; // x
			params[1 + fa * 16][0] = scale * centerA[1]; // y
			Object mark5 = null;
			// halfDiag is stored in scaled units so that it matches the scaled points whose radius
			// it normalizes.
			halfDiag[fa] = scale * GeometryUtils.halfDiagonal(((Integer) starPairs[pair][4]), ((Integer) starPairs[pair][5])); //half diag

			// Same seeding for group fb, from the Integer pair at indices 2 and 3.
			double[] centerB = GeometryUtils.imageCentre(((Integer) starPairs[pair][2]), ((Integer) starPairs[pair][3]));
			params[0 + fb * 16][0] = scale * centerB[0]; // x
			params[1 + fb * 16][0] = scale * centerB[1]; // y
			Object mark6 = null;
			halfDiag[fb] = scale * GeometryUtils.halfDiagonal(((Integer) starPairs[pair][2]), ((Integer) starPairs[pair][3])); //half diag
		}

		// Walks original frame indices because initialHomographies is stored per frame, while the
		// parameters are stored per group.
		for (int frame = 0; frame <= lastFrame; frame++)
		{
			int grp = groupOf[frame] - 1;

			// Frames outside every group have no parameter block and are skipped.
			if (grp < 0)
				continue;

			// The reference frame is excluded from homography seeding. For its group, only the
			// distortion coefficients below are set by this pass.
			if (frame == referenceIndex)
			{
				if (grp != groupOf.length - 1)
				{
				}
			}
			else
			{
				// A missing estimate falls back to the identity so the fit can still start; the
				// warning reports that fallback.
				if (initialHomographies[frame] == null)
				{
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: WARNING initial homography is null...");
					double[][] hNew = new double[3][3];
					hNew[0][0] = 1;
					hNew[1][1] = 1;
					hNew[2][2] = 1;
					// The identity is stored into the caller's array, so any later reader of
					// initialHomographies sees it.
					initialHomographies[frame] = hNew;
					Object mark5 = null;
				}
				// Conjugates the pixel-space homography into normalized space as S·H·S⁻¹. A point
				// scaled by S, mapped, then unscaled lands where H alone sends the raw point.
				// Example: a 100-pixel x shift with scale 0.01 becomes a shift of 1.
				SimpleMatrix mapped = scaleMat.mult(new SimpleMatrix(initialHomographies[frame])).mult(scaleInv);
				Object mark5 = null;
				// The 3×3 array form lets the entries be copied into fixed slot positions.
				double[][] flat = MatrixOperations.toArray(mapped);
				Object mark6 = null;
				// These writes reach slot 15 of block grp and index hScale by grp. Both exist only
				// for grp below frameCount−1, so frames reaching this branch must lie in those
				// groups.
				params[8 + grp * 16][0] = flat[0][0];
				params[9 + grp * 16][0] = flat[0][1];
				params[10 + grp * 16][0] = flat[0][2];
				params[11 + grp * 16][0] = flat[1][0];
				params[12 + grp * 16][0] = flat[1][1];
				params[13 + grp * 16][0] = flat[1][2];
				params[14 + grp * 16][0] = flat[2][0];
				params[15 + grp * 16][0] = flat[2][1];
				// Kept outside params so the solver never changes it.
				hScale[grp] = flat[2][2];
				Object mark7 = null;
			}

			// Coefficients start small with alternating signs and sum to zero. The derived
			// constant term 1 − Σc is therefore exactly 1, and each correction starts within about
			// 1E-5 of the identity scaling.
			params[2 + grp * 16][0] = 1E-5;
			params[3 + grp * 16][0] = -1E-5;
			params[4 + grp * 16][0] = 1E-5;
			params[5 + grp * 16][0] = -1E-5;
			params[6 + grp * 16][0] = 1E-5;
			params[7 + grp * 16][0] = -1E-5;
		}

		// The initial RMS, in scaled units, is the baseline for the relative-change test on the
		// first accepted step.
		double initRms = computeRms(normA, normB, params, hScale, halfDiag, starPairs, groupOf, fixedFrame);
		// eps is the relative finite-difference step: each parameter p is varied by ±p·eps. For
		// example, p = 0.8 gives dh = 8E-6.
		double eps = 1E-5;
		// Starting trust radius, compared with the step measure from
		// GeometryUtils.sumSquaredXNorm. It doubles after very good steps and halves after
		// rejected ones.
		double trust = 1.0E-3;
		double rms = initRms;

		if(isCancelled())
			return null;

		// Step 3 — trust region (dogleg) iteration
		double[][] hCur = new double[3][3];
		double[][] hA = new double[3][3];
		double[][] hB = new double[3][3];
		double[][] hC = new double[3][3];
		// Each pass rebuilds the residual and Jacobian at the current params, proposes one dogleg
		// step, and accepts or rejects it. The 10000 limit bounds the run if neither stopping test
		// fires.
		for (int iter = 0; iter < 10000; iter++)
		{
			if(isCancelled())
				return null;

			double prevRms = rms;

			// Step 3a — residual vector
			int rowOff = 0;
			// Two rows per matched point, x then y, in pair order and then point order. rowOff is
			// the first point row of the current pair.
			double[][] residual = new double[totalPoints * 2][1];

			for (int pair = 0; pair < normA.length; pair++)
			{
				if(isCancelled())
					return null;

				// Group indices are taken from the same starPairs columns as during seeding, so
				// the blocks read here are the ones seeded above.
				int fa = groupOf[((Integer) starPairs[pair][1]).intValue()] - 1;
				int fb = groupOf[((Integer) starPairs[pair][0]).intValue()] - 1;

				// wa and wb are the constant terms of the two groups' polynomials, derived so that
				// constant plus six coefficients sum to 1. The correction factor therefore equals
				// 1 at radius 1, whatever the coefficients.
				double wa = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
				double wb = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];

				// hCur maps corrected fb points into group fa's space. When fb is the fixed group,
				// only inverse(H_fa) is needed. When fa is fixed, H_fb is used alone. Otherwise
				// inverse(H_fa) is combined with H_fb through the multiplyTransposed form that
				// also serves for plain products such as Jᵀr below.
				if (fb == fixedFrame)
				{
					hA[0][0] = params[8 + fa * 16][0];
					hA[0][1] = params[9 + fa * 16][0];
					hA[0][2] = params[10 + fa * 16][0];
					hA[1][0] = params[11 + fa * 16][0];
					hA[1][1] = params[12 + fa * 16][0];
					hA[1][2] = params[13 + fa * 16][0];
					hA[2][0] = params[14 + fa * 16][0];
					hA[2][1] = params[15 + fa * 16][0];
					hA[2][2] = hScale[fa];
					// Inverting here means a singular H_fa would break every point of this pair.
					hCur = MatrixOperations.inverse(hA);
				}
				else if (fa == fixedFrame)
				{
					hB[0][0] = params[8 + fb * 16][0];
					hB[0][1] = params[9 + fb * 16][0];
					hB[0][2] = params[10 + fb * 16][0];
					hB[1][0] = params[11 + fb * 16][0];
					hB[1][1] = params[12 + fb * 16][0];
					hB[1][2] = params[13 + fb * 16][0];
					hB[2][0] = params[14 + fb * 16][0];
					hB[2][1] = params[15 + fb * 16][0];
					hB[2][2] = hScale[fb];
					// hCur refers to the hB array itself rather than a copy.
					hCur = hB;
				}
				else if (fa != fixedFrame && fb != fixedFrame)
				{
					hA[0][0] = params[8 + fa * 16][0];
					hA[0][1] = params[9 + fa * 16][0];
					hA[0][2] = params[10 + fa * 16][0];
					hA[1][0] = params[11 + fa * 16][0];
					hA[1][1] = params[12 + fa * 16][0];
					hA[1][2] = params[13 + fa * 16][0];
					hA[2][0] = params[14 + fa * 16][0];
					hA[2][1] = params[15 + fa * 16][0];
					hA[2][2] = hScale[fa];
					double[][] invA = MatrixOperations.inverse(hA);
					hB[0][0] = params[8 + fb * 16][0];
					hB[0][1] = params[9 + fb * 16][0];
					hB[0][2] = params[10 + fb * 16][0];
					hB[1][0] = params[11 + fb * 16][0];
					hB[1][1] = params[12 + fb * 16][0];
					hB[1][2] = params[13 + fb * 16][0];
					hB[2][0] = params[14 + fb * 16][0];
					hB[2][1] = params[15 + fb * 16][0];
					hB[2][2] = hScale[fb];
					hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
				}

				// Forward model per point: correct the row-6 point with fb's distortion, map it
				// through hCur, then divide out fa's correction measured at the row-7 point.
				for (int s = 0; s < normA[pair].length; s++)
				{
					if(isCancelled())
						return null;

					// Offset of the row-6 point from group fb's distortion centre.
					double xRel = normA[pair][s][0] - params[0 + fb * 16][0];
					double yRel = normA[pair][s][1] - params[1 + fb * 16][0];
					// Radius in half-diagonal units. A point one half diagonal from the centre
					// gets r = 1.
					double radial = Math.sqrt(xRel * xRel + yRel * yRel) / halfDiag[fb];
					// Polynomial scale factor w + c1·r + … + c6·r⁶. Example: c1 = 0.01 with the
					// rest zero gives w = 0.99, and a point at r = 0.5 is scaled by 0.995, moving
					// 0.5% toward the centre.
					double corr = wb + params[2 + fb * 16][0] * radial + params[3 + fb * 16][0] * radial * radial + params[4 + fb * 16][0] * radial * radial * radial + params[5 + fb * 16][0] * radial * radial * radial * radial + params[6 + fb * 16][0] * radial * radial * radial * radial * radial + params[7 + fb * 16][0] * radial * radial * radial * radial * radial * radial;

					// Scales the offset radially and adds the centre back, so the centre itself
					// never moves.
					double uCorr = corr * xRel + params[0 + fb * 16][0];
					double vCorr = corr * yRel + params[1 + fb * 16][0];

					double[] predicted = new double[3];
					// Perspective divide by the third homogeneous coordinate. If hCur's bottom row
					// is (0, 0, 1), this reduces to an affine map.
					predicted[2] = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
					predicted[0] = (hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / predicted[2]; // x'
					predicted[1] = (hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / predicted[2]; // y'

					// fa's correction is evaluated at the observed row-7 point, not at the mapped
					// point. It therefore does not depend on hCur, and the model can undo it by
					// plain division.
					double xRel2 = normB[pair][s][0] - params[0 + fa * 16][0];
					double yRel2 = normB[pair][s][1] - params[1 + fa * 16][0];
					double radial2 = Math.sqrt(xRel2 * xRel2 + yRel2 * yRel2) / halfDiag[fa];
					double coor2 = wa + params[2 + fa * 16][0] * radial2 + params[3 + fa * 16][0] * radial2 * radial2 + params[4 + fa * 16][0] * radial2 * radial2 * radial2 + params[5 + fa * 16][0] * radial2 * radial2 * radial2 * radial2 + params[6 + fa * 16][0] * radial2 * radial2 * radial2 * radial2 * radial2 + params[7 + fa * 16][0] * radial2 * radial2 * radial2 * radial2 * radial2 * radial2;

					// Dividing the offset from fa's centre by coor2 undoes a radial scaling by the
					// same factor.
					double x = ((predicted[0] - params[0 + fa * 16][0]) / coor2) + params[0 + fa * 16][0];
					double y = ((predicted[1] - params[1 + fa * 16][0]) / coor2) + params[1 + fa * 16][0];

					// Residual is observed minus predicted, in scaled coordinates.
					residual[(rowOff + s) * 2][0] = normB[pair][s][0] - x;
					residual[(rowOff + s) * 2 + 1][0] = normB[pair][s][1] - y;
				}

				// Advances by this pair's point count so the next pair's rows follow directly.
				rowOff = rowOff + normA[pair].length;
			}

			if(isCancelled())
				return null;

			// Step 3b — Jacobian matrix by central differences
			double[][] jac = new double[totalPoints * 2][paramCount];
			// Row offsets are tracked exactly as in the residual pass, so each Jacobian row lines
			// up with its residual row.
			int rowOff2 = 0;
			for (int pair = 0; pair < normA.length; pair++)
			{
				if(isCancelled())
					return null;

				for (int s = 0; s < normA[pair].length; s++)
				{

					// Group indices, constant terms and hCur are rebuilt for every point.
					// Reloading hA and hB also restores any entries left perturbed by the previous
					// point's homography derivatives.
					int fa = groupOf[((Integer) starPairs[pair][1]).intValue()] - 1;
					int fb = groupOf[((Integer) starPairs[pair][0]).intValue()] - 1;

					double wa = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					double wb = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];

					// Same three-way choice of hCur as in the residual pass, from freshly loaded
					// hA and hB.
					if (fb == fixedFrame)
					{
						hA[0][0] = params[8 + fa * 16][0];
						hA[0][1] = params[9 + fa * 16][0];
						hA[0][2] = params[10 + fa * 16][0];
						hA[1][0] = params[11 + fa * 16][0];
						hA[1][1] = params[12 + fa * 16][0];
						hA[1][2] = params[13 + fa * 16][0];
						hA[2][0] = params[14 + fa * 16][0];
						hA[2][1] = params[15 + fa * 16][0];
						hA[2][2] = hScale[fa];
						hCur = MatrixOperations.inverse(hA);
					}
					else if (fa == fixedFrame)
					{
						hB[0][0] = params[8 + fb * 16][0];
						hB[0][1] = params[9 + fb * 16][0];
						hB[0][2] = params[10 + fb * 16][0];
						hB[1][0] = params[11 + fb * 16][0];
						hB[1][1] = params[12 + fb * 16][0];
						hB[1][2] = params[13 + fb * 16][0];
						hB[2][0] = params[14 + fb * 16][0];
						hB[2][1] = params[15 + fb * 16][0];
						hB[2][2] = hScale[fb];
						hCur = hB;
					}
					else if (fa != fixedFrame && fb != fixedFrame)
					{
						hA[0][0] = params[8 + fa * 16][0];
						hA[0][1] = params[9 + fa * 16][0];
						hA[0][2] = params[10 + fa * 16][0];
						hA[1][0] = params[11 + fa * 16][0];
						hA[1][1] = params[12 + fa * 16][0];
						hA[1][2] = params[13 + fa * 16][0];
						hA[2][0] = params[14 + fa * 16][0];
						hA[2][1] = params[15 + fa * 16][0];
						hA[2][2] = hScale[fa];
						double[][] invA = MatrixOperations.inverse(hA);
						hB[0][0] = params[8 + fb * 16][0];
						hB[0][1] = params[9 + fb * 16][0];
						hB[0][2] = params[10 + fb * 16][0];
						hB[1][0] = params[11 + fb * 16][0];
						hB[1][1] = params[12 + fb * 16][0];
						hB[1][2] = params[13 + fb * 16][0];
						hB[2][0] = params[14 + fb * 16][0];
						hB[2][1] = params[15 + fb * 16][0];
						hB[2][2] = hScale[fb];
						hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
					}

					// Unperturbed forward values for group fb. uCorr, vCorr and wProj stay fixed
					// while only fa-side distortion parameters are varied.
					double xRel = normA[pair][s][0] - params[0 + fb * 16][0];
					double yRel = normA[pair][s][1] - params[1 + fb * 16][0];
					double radial = Math.sqrt(xRel * xRel + yRel * yRel) / halfDiag[fb];
					// Same polynomial as in the residual pass; it is recomputed here because wb is
					// recomputed per point.
					double corr = wb + params[2 + fb * 16][0] * radial + params[3 + fb * 16][0] * radial * radial + params[4 + fb * 16][0] * radial * radial * radial + params[5 + fb * 16][0] * radial * radial * radial * radial + params[6 + fb * 16][0] * radial * radial * radial * radial * radial + params[7 + fb * 16][0] * radial * radial * radial * radial * radial * radial;

					double uCorr = corr * xRel + params[0 + fb * 16][0];
					double vCorr = corr * yRel + params[1 + fb * 16][0];

					// Unperturbed offsets of the row-7 point from fa's centre, used for the
					// baseline correction.
					double xRel2 = normB[pair][s][0] - params[0 + fa * 16][0];
					double yRel2 = normB[pair][s][1] - params[1 + fa * 16][0];
					double radial2 = Math.sqrt(xRel2 * xRel2 + yRel2 * yRel2) / halfDiag[fa];
					double coor2 = wa + params[2 + fa * 16][0] * radial2 + params[3 + fa * 16][0] * radial2 * radial2 + params[4 + fa * 16][0] * radial2 * radial2 * radial2 + params[5 + fa * 16][0] * radial2 * radial2 * radial2 * radial2 + params[6 + fa * 16][0] * radial2 * radial2 * radial2 * radial2 * radial2 + params[7 + fa * 16][0] * radial2 * radial2 * radial2 * radial2 * radial2 * radial2;

					// Unperturbed projective denominator, shared by all fa distortion derivatives
					// because they do not change hCur.
					double wProj = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];

					// derivative with respect to optical center X of frame a
					double dh = params[0 + fa * 16][0] * eps;
					// A zero parameter would give a zero step and a division by zero in the
					// quotient. The absolute step eps/unit = 1E-5 is used instead.
					if (dh == 0.0)
						dh = eps / unit;
					// Recomputes hCur from the current hA and hB. For fa distortion derivatives
					// these hold unperturbed values, so hCur itself does not change.
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Shifting fa's centre changes both the radius used for its correction and the
					// point the division is centred on. yRel2 is reused because only x moves.
					double xRel0 = normB[pair][s][0] - (params[0 + fa * 16][0] + dh);
					double radial3 = Math.sqrt(xRel0 * xRel0 + yRel2 * yRel2) / halfDiag[fa];
					double coor3 = wa + params[2 + fa * 16][0] * radial3 + params[3 + fa * 16][0] * radial3 * radial3 + params[4 + fa * 16][0] * radial3 * radial3 * radial3 + params[5 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 + params[6 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 * radial3 + params[7 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 * radial3 * radial3;
					// Model output with fa's centre x at +dh. The projection inputs uCorr, vCorr
					// and wProj are unchanged.
					double xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - (params[0 + fa * 16][0] + dh)) / coor3 + (params[0 + fa * 16][0] + dh);
					double yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor3 + params[1 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Same evaluation with the centre x at −dh.
					double xRel1 = normB[pair][s][0] - (params[0 + fa * 16][0] - dh);
					double radial4 = Math.sqrt(xRel1 * xRel1 + yRel2 * yRel2) / halfDiag[fa];
					double coor4 = wa + params[2 + fa * 16][0] * radial4 + params[3 + fa * 16][0] * radial4 * radial4 + params[4 + fa * 16][0] * radial4 * radial4 * radial4 + params[5 + fa * 16][0] * radial4 * radial4 * radial4 * radial4 + params[6 + fa * 16][0] * radial4 * radial4 * radial4 * radial4 * radial4 + params[7 + fa * 16][0] * radial4 * radial4 * radial4 * radial4 * radial4 * radial4;
					double xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - (params[0 + fa * 16][0] - dh)) / coor4 + (params[0 + fa * 16][0] - dh);
					double yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor4 + params[1 + fa * 16][0];

					// Central difference (f(p+dh) − f(p−dh)) / 2dh. Columns hold derivatives of
					// the predicted coordinates, not of the residual.
					jac[(rowOff2 + s) * 2][0 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][0 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// derivative with respect to optical center Y of frame a
					dh = params[1 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Offsets of the row-7 point from fa's unperturbed centre. They are reused by
					// the fa coefficient derivatives through radial7.
					double xRelB = normB[pair][s][0] - params[0 + fa * 16][0];
					// Only fa's centre y is moved for this pair of evaluations.
					double yRel0 = normB[pair][s][1] - (params[1 + fa * 16][0] + dh);
					double radial5 = Math.sqrt(xRelB * xRelB + yRel0 * yRel0) / halfDiag[fa];
					double coor5 = wa + params[2 + fa * 16][0] * radial5 + params[3 + fa * 16][0] * radial5 * radial5 + params[4 + fa * 16][0] * radial5 * radial5 * radial5 + params[5 + fa * 16][0] * radial5 * radial5 * radial5 * radial5 + params[6 + fa * 16][0] * radial5 * radial5 * radial5 * radial5 * radial5 + params[7 + fa * 16][0] * radial5 * radial5 * radial5 * radial5 * radial5 * radial5;
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor5 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - (params[1 + fa * 16][0] + dh)) / coor5 + (params[1 + fa * 16][0] + dh);
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double yRel1 = normB[pair][s][1] - (params[1 + fa * 16][0] - dh);
					double radial6 = Math.sqrt(xRelB * xRelB + yRel1 * yRel1) / halfDiag[fa];
					double coor6 = wa + params[2 + fa * 16][0] * radial6 + params[3 + fa * 16][0] * radial6 * radial6 + params[4 + fa * 16][0] * radial6 * radial6 * radial6 + params[5 + fa * 16][0] * radial6 * radial6 * radial6 * radial6 + params[6 + fa * 16][0] * radial6 * radial6 * radial6 * radial6 * radial6 + params[7 + fa * 16][0] * radial6 * radial6 * radial6 * radial6 * radial6 * radial6;
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor6 + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - (params[1 + fa * 16][0] - dh)) / coor6 + (params[1 + fa * 16][0] - dh);

					// Column 1 of fa's block: sensitivity of the point to fa's centre y.
					jac[(rowOff2 + s) * 2][1 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][1 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// derivative with respect to deflection coefficient 2 of frame a
					dh = params[2 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					// Through the constraint on the constant term, c1 also moves wa by −dh. Both
					// effects enter coor7 and cancel exactly at r = 1, so points at that radius
					// give a zero entry here.
					double wa1 = 1.0 - (params[2 + fa * 16][0] + dh) - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double yRelB = normB[pair][s][1] - params[1 + fa * 16][0];
					// fa's unperturbed radius at the row-7 point. Varying a coefficient does not
					// move the point, so the radius is computed once.
					double radial7 = Math.sqrt(xRelB * xRelB + yRelB * yRelB) / halfDiag[fa];
					// The six power terms are cached so each later coefficient derivative only
					// replaces its own term.
					double term1 = (params[2 + fa * 16][0] + dh) * radial7;
					double term2 = params[3 + fa * 16][0] * radial7 * radial7;
					double term3 = params[4 + fa * 16][0] * radial7 * radial7 * radial7;
					double term4 = params[5 + fa * 16][0] * radial7 * radial7 * radial7 * radial7;
					double term5 = params[6 + fa * 16][0] * radial7 * radial7 * radial7 * radial7 * radial7;
					double term6 = params[7 + fa * 16][0] * radial7 * radial7 * radial7 * radial7 * radial7 * radial7;
					double coor7 = wa1 + term1 + term2 + term3 + term4 + term5 + term6;
					// Only the fa correction changes between the +dh and −dh sides, so the
					// projected numerators and wProj are identical in both.
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor7 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor7 + params[1 + fa * 16][0];

					double wa2 = 1.0 - (params[2 + fa * 16][0] - dh) - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// The minus side reuses the cached higher-order terms and recomputes only the
					// c1 term.
					double coor8 = wa2 + (params[2 + fa * 16][0] - dh) * radial7 + term2 + term3 + term4 + term5 + term6;
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor8 + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor8 + params[1 + fa * 16][0];

					// Column 2 of fa's block holds the c1 sensitivity.
					jac[(rowOff2 + s) * 2][2 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][2 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 3 of frame a
					dh = params[3 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					// The same constraint coupling applies to c2: the constant term moves by −dh
					// as c2 moves by +dh.
					double wa3 = 1.0 - params[2 + fa * 16][0] - (params[3 + fa * 16][0] + dh) - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c1 term, needed because term1 holds the +dh value.
					double term1Base = params[2 + fa * 16][0] * radial7;
					// c2 contributes r², so the perturbation enters as dh·r² minus dh through the
					// constant term.
					double coor9 = wa3 + term1Base + (params[3 + fa * 16][0] + dh) * radial7 * radial7 + term3 + term4 + term5 + term6;
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor9 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor9 + params[1 + fa * 16][0];

					double wa4 = 1.0 - params[2 + fa * 16][0] - (params[3 + fa * 16][0] - dh) - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor10 = wa4 + term1Base + (params[3 + fa * 16][0] - dh) * radial7 * radial7 + term3 + term4 + term5 + term6;
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor10 + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor10 + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][3 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][3 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 4 of frame a
					dh = params[4 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wa5 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - (params[4 + fa * 16][0] + dh) - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c2 term. The Base terms accumulate as the derivatives move up in
					// polynomial order.
					double term2Base = params[3 + fa * 16][0] * radial7 * radial7;
					double coor11 = wa5 + term1Base + term2Base + (params[4 + fa * 16][0] + dh) * radial7 * radial7 * radial7 + term4 + term5 + term6;
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor11 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor11 + params[1 + fa * 16][0];

					double wa6 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - (params[4 + fa * 16][0] - dh) - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor12 = wa6 + term1Base + term2Base + (params[4 + fa * 16][0] - dh) * radial7 * radial7 * radial7 + term4 + term5 + term6;
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor12 + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor12 + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][4 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][4 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 5 of frame a
					dh = params[5 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wa7 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - (params[5 + fa * 16][0] + dh) - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c3 term, added to the cached list for the c4 to c6 derivatives.
					double term3Base = params[4 + fa * 16][0] * radial7 * radial7 * radial7;
					double coor13 = wa7 + term1Base + term2Base + term3Base + (params[5 + fa * 16][0] + dh) * radial7 * radial7 * radial7 * radial7 + term5 + term6;
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor13 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor13 + params[1 + fa * 16][0];

					double wa8 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - (params[5 + fa * 16][0] - dh) - params[6 + fa * 16][0] - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor14 = wa8 + term1Base + term2Base + term3Base + (params[5 + fa * 16][0] - dh) * radial7 * radial7 * radial7 * radial7 + term5 + term6;
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor14 + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor14 + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][5 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][5 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 6 of frame a
					dh = params[6 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wa9 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - (params[6 + fa * 16][0] + dh) - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c4 term.
					double term4Base = params[5 + fa * 16][0] * radial7 * radial7 * radial7 * radial7;
					double coor15 = wa9 + term1Base + term2Base + term3Base + term4Base + (params[6 + fa * 16][0] + dh) * radial7 * radial7 * radial7 * radial7 * radial7 + term6;
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor15 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor15 + params[1 + fa * 16][0];

					double wa10 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - (params[6 + fa * 16][0] - dh) - params[7 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor16 = wa10 + term1Base + term2Base + term3Base + term4Base + (params[6 + fa * 16][0] - dh) * radial7 * radial7 * radial7 * radial7 * radial7 + term6;
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor16 + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor16 + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][6 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][6 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 7 of frame a
					dh = params[7 + fa * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wa11 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - (params[7 + fa * 16][0] + dh);
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c5 term. With it, every lower-order term is available without
					// perturbation.
					double term5Base = params[6 + fa * 16][0] * radial7 * radial7 * radial7 * radial7 * radial7;
					double coor17 = wa11 + term1Base + term2Base + term3Base + term4Base + term5Base + (params[7 + fa * 16][0] + dh) * radial7 * radial7 * radial7 * radial7 * radial7 * radial7;
					xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coor17 + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coor17 + params[1 + fa * 16][0];

					double wa12 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - (params[7 + fa * 16][0] - dh);
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// radial correction of frame a, used by all remaining derivatives
					double coorA = wa12 + term1Base + term2Base + term3Base + term4Base + term5Base + (params[7 + fa * 16][0] - dh) * radial7 * radial7 * radial7 * radial7 * radial7 * radial7;
					// At this point coorA holds fa's correction with c6 at −dh. The homography
					// block reassigns it without perturbation.
					xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wProj - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wProj - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					// Column 7 of fa's block completes the six coefficient sensitivities.
					jac[(rowOff2 + s) * 2][7 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][7 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

					// The fixed group's homography is not a parameter, so no homography columns
					// are written for it.
					if (fa != fixedFrame)
					{
						// derivatives with respect to the homography of frame a
						dh = params[8 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						double wa13 = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
						if (fb == fixedFrame)
						{
							// Perturbs hA in place. Each entry is reset to its parameter value
							// when the next entry is perturbed, so the order of these blocks
							// matters.
							hA[0][0] = params[8 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							// The combined map is rebuilt from the perturbed inverse so that the
							// change reaches hCur.
							hA[0][0] = params[8 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						// Unperturbed fa correction: homography changes do not affect fa's radial
						// model, so this factor is shared by all eight entries.
						coorA = wa13 + term1Base + term2Base + term3Base + term4Base + term5Base + params[7 + fa * 16][0] * radial7 * radial7 * radial7 * radial7 * radial7 * radial7;
						// Perturbing H_fa changes hCur's bottom row, so the denominator is
						// recomputed on each side instead of reusing wProj.
						double wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							// Minus side of entry (0,0). It is restored when entry (0,1) is
							// perturbed next.
							hA[0][0] = params[8 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[0][0] = params[8 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						// Column 8 of fa's block holds the sensitivity to H_fa(0,0).
						jac[(rowOff2 + s) * 2][8 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][8 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[9 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Restores the previous entry before perturbing the next, leaving at
							// most one entry of hA off its parameter value at a time.
							hA[0][0] = params[8 + fa * 16][0];
							hA[0][1] = params[9 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[0][0] = params[8 + fa * 16][0];
							hA[0][1] = params[9 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[0][1] = params[9 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[0][1] = params[9 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][9 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][9 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[10 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Entry (0,1) is restored as (0,2) is perturbed; the pattern continues
							// through (2,1).
							hA[0][1] = params[9 + fa * 16][0];
							hA[0][2] = params[10 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[0][1] = params[9 + fa * 16][0];
							hA[0][2] = params[10 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[0][2] = params[10 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[0][2] = params[10 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][10 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][10 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[11 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Entry (0,2) restored; entry (1,0) is perturbed next.
							hA[0][2] = params[10 + fa * 16][0];
							hA[1][0] = params[11 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[0][2] = params[10 + fa * 16][0];
							hA[1][0] = params[11 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[1][0] = params[11 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[1][0] = params[11 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][11 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][11 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[12 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Entry (1,0) restored; entry (1,1) is perturbed next.
							hA[1][0] = params[11 + fa * 16][0];
							hA[1][1] = params[12 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[1][0] = params[11 + fa * 16][0];
							hA[1][1] = params[12 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[1][1] = params[12 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[1][1] = params[12 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][12 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][12 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[13 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Entry (1,1) restored; entry (1,2) is perturbed next.
							hA[1][1] = params[12 + fa * 16][0];
							hA[1][2] = params[13 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[1][1] = params[12 + fa * 16][0];
							hA[1][2] = params[13 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[1][2] = params[13 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[1][2] = params[13 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][13 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][13 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[14 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Entry (1,2) restored; entry (2,0) is perturbed next.
							hA[1][2] = params[13 + fa * 16][0];
							hA[2][0] = params[14 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[1][2] = params[13 + fa * 16][0];
							hA[2][0] = params[14 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[2][0] = params[14 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[2][0] = params[14 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][14 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][14 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[15 + fa * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							// Entry (2,0) restored; entry (2,1), the last free entry, is perturbed
							// next. The bottom-right entry comes from hScale and is never varied.
							hA[2][0] = params[14 + fa * 16][0];
							hA[2][1] = params[15 + fa * 16][0] + dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[2][0] = params[14 + fa * 16][0];
							hA[2][1] = params[15 + fa * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hA[2][1] = params[15 + fa * 16][0] - dh;
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							hA[2][1] = params[15 + fa * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
						}
						wH = hCur[2][0] * uCorr + hCur[2][1] * vCorr + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorr + hCur[0][1] * vCorr + hCur[0][2]) / wH - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorr + hCur[1][1] * vCorr + hCur[1][2]) / wH - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						// Column 15 of fa's block completes its homography sensitivities.
						jac[(rowOff2 + s) * 2][15 + fa * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][15 + fa * 16] = (yPlus - yMinus) / (2.0d * dh);
					}

					// derivative with respect to optical center X of frame b
					dh = params[0 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					// Resets hA's last perturbed entry, (2,1), so the fb derivatives below see the
					// unperturbed H_fa.
					if (fb == fixedFrame)
					{
						hA[2][1] = params[15 + fa * 16][0];
						hCur = MatrixOperations.inverse(hA);
					}
					else if (fa == fixedFrame)
					{
						hCur = hB;
					}
					else if (fa != fixedFrame && fb != fixedFrame)
					{
						hA[2][1] = params[15 + fa * 16][0];
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);
					}

					// Moving fb's centre changes the row-6 point's offset, its radius and the
					// centre the scaled offset is restored around. The mapped result is then
					// undone with the unperturbed coorA.
					double xRelBPlus = normA[pair][s][0] - (params[0 + fb * 16][0] + dh);
					double radial8 = Math.sqrt(xRelBPlus * xRelBPlus + yRel * yRel) / halfDiag[fb];
					double coor18 = wb + params[2 + fb * 16][0] * radial8 + params[3 + fb * 16][0] * radial8 * radial8 + params[4 + fb * 16][0] * radial8 * radial8 * radial8 + params[5 + fb * 16][0] * radial8 * radial8 * radial8 * radial8 + params[6 + fb * 16][0] * radial8 * radial8 * radial8 * radial8 * radial8 + params[7 + fb * 16][0] * radial8 * radial8 * radial8 * radial8 * radial8 * radial8;
					// Corrected fb point under the perturbed centre. It feeds hCur, so the
					// denominator wB is recomputed as well.
					double uCorrB = coor18 * xRelBPlus + (params[0 + fb * 16][0] + dh);
					double vCorrB = coor18 * yRel + params[1 + fb * 16][0];
					double wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					// fa's centre and coorA stay at their base values, so only the fb-side
					// perturbation shows in this quotient.
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Same evaluation with fb's centre x at −dh.
					double xRelBMinus = normA[pair][s][0] - (params[0 + fb * 16][0] - dh);
					double radial9 = Math.sqrt(xRelBMinus * xRelBMinus + yRel * yRel) / halfDiag[fb];
					double coor19 = wb + params[2 + fb * 16][0] * radial9 + params[3 + fb * 16][0] * radial9 * radial9 + params[4 + fb * 16][0] * radial9 * radial9 * radial9 + params[5 + fb * 16][0] * radial9 * radial9 * radial9 * radial9 + params[6 + fb * 16][0] * radial9 * radial9 * radial9 * radial9 * radial9 + params[7 + fb * 16][0] * radial9 * radial9 * radial9 * radial9 * radial9 * radial9;
					uCorrB = coor19 * xRelBMinus + (params[0 + fb * 16][0] - dh);
					vCorrB = coor19 * yRel + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					// Column 0 of fb's block, which may be the last group's 8-slot block when fb
					// is the fixed group.
					jac[(rowOff2 + s) * 2][0 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][0 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// derivative with respect to optical center Y of frame b
					dh = params[1 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Offsets of the row-6 point from fb's unperturbed centre, reused by the fb
					// coefficient derivatives.
					double xRelA = normA[pair][s][0] - params[0 + fb * 16][0];
					// Only fb's centre y moves for this pair of evaluations.
					double yRelAPlus = normA[pair][s][1] - (params[1 + fb * 16][0] + dh);
					double radial10 = Math.sqrt(xRelA * xRelA + yRelAPlus * yRelAPlus) / halfDiag[fb];
					double coor20 = wb + params[2 + fb * 16][0] * radial10 + params[3 + fb * 16][0] * radial10 * radial10 + params[4 + fb * 16][0] * radial10 * radial10 * radial10 + params[5 + fb * 16][0] * radial10 * radial10 * radial10 * radial10 + params[6 + fb * 16][0] * radial10 * radial10 * radial10 * radial10 * radial10 + params[7 + fb * 16][0] * radial10 * radial10 * radial10 * radial10 * radial10 * radial10;
					uCorrB = coor20 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor20 * yRelAPlus + (params[1 + fb * 16][0] + dh);
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double yRelAMinus = normA[pair][s][1] - (params[1 + fb * 16][0] - dh);
					double radial11 = Math.sqrt(xRelA * xRelA + yRelAMinus * yRelAMinus) / halfDiag[fb];
					double coor21 = wb + params[2 + fb * 16][0] * radial11 + params[3 + fb * 16][0] * radial11 * radial11 + params[4 + fb * 16][0] * radial11 * radial11 * radial11 + params[5 + fb * 16][0] * radial11 * radial11 * radial11 * radial11 + params[6 + fb * 16][0] * radial11 * radial11 * radial11 * radial11 * radial11 + params[7 + fb * 16][0] * radial11 * radial11 * radial11 * radial11 * radial11 * radial11;
					uCorrB = coor21 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor21 * yRelAMinus + (params[1 + fb * 16][0] - dh);
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					// Column 1 of fb's block: sensitivity to fb's centre y.
					jac[(rowOff2 + s) * 2][1 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][1 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 2 of frame b
					dh = params[2 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					// As on the fa side, c1 also enters wb through the constraint, so the two
					// effects cancel at r = 1.
					double wb1 = 1.0 - (params[2 + fb * 16][0] + dh) - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed offsets and radius of the row-6 point from fb's centre, shared
					// by all fb coefficient derivatives.
					double yRelA = normA[pair][s][1] - params[1 + fb * 16][0];
					double radial12 = Math.sqrt(xRelA * xRelA + yRelA * yRelA) / halfDiag[fb];
					// The six fb power terms are cached so each later coefficient derivative only
					// replaces its own term.
					double termB1 = (params[2 + fb * 16][0] + dh) * radial12;
					double termB2 = params[3 + fb * 16][0] * radial12 * radial12;
					double termB3 = params[4 + fb * 16][0] * radial12 * radial12 * radial12;
					double termB4 = params[5 + fb * 16][0] * radial12 * radial12 * radial12 * radial12;
					double termB5 = params[6 + fb * 16][0] * radial12 * radial12 * radial12 * radial12 * radial12;
					double termB6 = params[7 + fb * 16][0] * radial12 * radial12 * radial12 * radial12 * radial12 * radial12;
					// Unlike the fa side, the fb correction feeds the projection, so uCorrB,
					// vCorrB and wB must be recomputed for each side.
					double coor22 = wb1 + termB1 + termB2 + termB3 + termB4 + termB5 + termB6;
					uCorrB = coor22 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor22 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					double wb2 = 1.0 - (params[2 + fb * 16][0] - dh) - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Minus side for c1 of fb: reuses the cached higher-order terms.
					double coor23 = wb2 + (params[2 + fb * 16][0] - dh) * radial12 + termB2 + termB3 + termB4 + termB5 + termB6;
					uCorrB = coor23 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor23 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					// Column 2 of fb's block holds the c1 sensitivity.
					jac[(rowOff2 + s) * 2][2 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][2 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 3 of frame b
					dh = params[3 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wb3 = 1.0 - params[2 + fb * 16][0] - (params[3 + fb * 16][0] + dh) - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c1 term of fb, needed because termB1 holds the +dh value.
					double termB1Base = params[2 + fb * 16][0] * radial12;
					double coor24 = wb3 + termB1Base + (params[3 + fb * 16][0] + dh) * radial12 * radial12 + termB3 + termB4 + termB5 + termB6;
					uCorrB = coor24 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor24 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					double wb4 = 1.0 - params[2 + fb * 16][0] - (params[3 + fb * 16][0] - dh) - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor25 = wb4 + termB1Base + (params[3 + fb * 16][0] - dh) * radial12 * radial12 + termB3 + termB4 + termB5 + termB6;
					uCorrB = coor25 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor25 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][3 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][3 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 4 of frame b
					dh = params[4 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wb5 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - (params[4 + fb * 16][0] + dh) - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c2 term of fb; the Base terms accumulate with polynomial order.
					double termB2Base = params[3 + fb * 16][0] * radial12 * radial12;
					double coor26 = wb5 + termB1Base + termB2Base + (params[4 + fb * 16][0] + dh) * radial12 * radial12 * radial12 + termB4 + termB5 + termB6;
					uCorrB = coor26 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor26 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					double wb6 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - (params[4 + fb * 16][0] - dh) - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor27 = wb6 + termB1Base + termB2Base + (params[4 + fb * 16][0] - dh) * radial12 * radial12 * radial12 + termB4 + termB5 + termB6;
					uCorrB = coor27 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor27 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][4 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][4 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 5 of frame b
					dh = params[5 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wb7 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - (params[5 + fb * 16][0] + dh) - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c3 term of fb.
					double termB3Base = params[4 + fb * 16][0] * radial12 * radial12 * radial12;
					double coor28 = wb7 + termB1Base + termB2Base + termB3Base + (params[5 + fb * 16][0] + dh) * radial12 * radial12 * radial12 * radial12 + termB5 + termB6;
					uCorrB = coor28 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor28 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					double wb8 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - (params[5 + fb * 16][0] - dh) - params[6 + fb * 16][0] - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor29 = wb8 + termB1Base + termB2Base + termB3Base + (params[5 + fb * 16][0] - dh) * radial12 * radial12 * radial12 * radial12 + termB5 + termB6;
					uCorrB = coor29 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor29 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][5 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][5 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 6 of frame b
					dh = params[6 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wb9 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - (params[6 + fb * 16][0] + dh) - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c4 term of fb.
					double termB4Base = params[5 + fb * 16][0] * radial12 * radial12 * radial12 * radial12;
					double coor30 = wb9 + termB1Base + termB2Base + termB3Base + termB4Base + (params[6 + fb * 16][0] + dh) * radial12 * radial12 * radial12 * radial12 * radial12 + termB6;
					uCorrB = coor30 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor30 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					double wb10 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - (params[6 + fb * 16][0] - dh) - params[7 + fb * 16][0];
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor31 = wb10 + termB1Base + termB2Base + termB3Base + termB4Base + (params[6 + fb * 16][0] - dh) * radial12 * radial12 * radial12 * radial12 * radial12 + termB6;
					uCorrB = coor31 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor31 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					jac[(rowOff2 + s) * 2][6 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][6 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// deflection coefficient 7 of frame b
					dh = params[7 + fb * 16][0] * eps;
					if (dh == 0.0)
						dh = eps / unit;
					double wb11 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - (params[7 + fb * 16][0] + dh);
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					// Unperturbed c5 term of fb. With it, every lower-order term is available
					// without perturbation.
					double termB5Base = params[6 + fb * 16][0] * radial12 * radial12 * radial12 * radial12 * radial12;
					double coor32 = wb11 + termB1Base + termB2Base + termB3Base + termB4Base + termB5Base + (params[7 + fb * 16][0] + dh) * radial12 * radial12 * radial12 * radial12 * radial12 * radial12;
					uCorrB = coor32 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor32 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xPlus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yPlus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					double wb12 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - (params[7 + fb * 16][0] - dh);
					if (fb == fixedFrame)
						hCur = MatrixOperations.inverse(hA);
					else if (fa == fixedFrame)
						hCur = hB;
					else if (fa != fixedFrame && fb != fixedFrame)
						hCur = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(hA), hB, null, false, false, true);

					double coor33 = wb12 + termB1Base + termB2Base + termB3Base + termB4Base + termB5Base + (params[7 + fb * 16][0] - dh) * radial12 * radial12 * radial12 * radial12 * radial12 * radial12;
					uCorrB = coor33 * xRelA + params[0 + fb * 16][0];
					vCorrB = coor33 * yRelA + params[1 + fb * 16][0];
					wB = hCur[2][0] * uCorrB + hCur[2][1] * vCorrB + hCur[2][2];
					xMinus = ((hCur[0][0] * uCorrB + hCur[0][1] * vCorrB + hCur[0][2]) / wB - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
					yMinus = ((hCur[1][0] * uCorrB + hCur[1][1] * vCorrB + hCur[1][2]) / wB - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];

					// Column 7 of fb's block completes its coefficient sensitivities.
					jac[(rowOff2 + s) * 2][7 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
					jac[(rowOff2 + s) * 2 + 1][7 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

					// Homography columns for fb are written only when fb is not the fixed group,
					// mirroring the fa side.
					if (fb != fixedFrame)
					{
						// derivatives with respect to the homography of frame b
						dh = params[8 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						// Unperturbed constant term, so coor34 is fb's plain correction for all
						// eight homography derivatives.
						double wb13 = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							// hCur refers to the hB array itself, so writing into hB is what
							// perturbs hCur in this case.
							hB[0][0] = params[8 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							// inverse(hA) is recomputed on each side. hA holds unperturbed values
							// here, so every call yields the same matrix.
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][0] = params[8 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						// The fb correction is unperturbed for homography derivatives, so uCorrH
						// and vCorrH are computed once for all eight entries.
						double coor34 = wb13 + termB1Base + termB2Base + termB3Base + termB4Base + termB5Base + params[7 + fb * 16][0] * radial12 * radial12 * radial12 * radial12 * radial12 * radial12;
						double uCorrH = coor34 * xRelA + params[0 + fb * 16][0];
						double vCorrH = coor34 * yRelA + params[1 + fb * 16][0];
						// Only the homography changes, so the perturbed map's denominator is
						// recomputed while the input point stays fixed.
						double wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[0][0] = params[8 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][0] = params[8 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						// Column 8 of fb's block holds the sensitivity to H_fb(0,0).
						jac[(rowOff2 + s) * 2][8 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][8 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[9 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							// Entry (0,0) of hB is restored before (0,1) is perturbed; the same
							// restore-then-perturb order runs through (2,1).
							hB[0][0] = params[8 + fb * 16][0];
							hB[0][1] = params[9 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][0] = params[8 + fb * 16][0];
							hB[0][1] = params[9 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[0][1] = params[9 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][1] = params[9 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][9 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][9 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[10 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[0][1] = params[9 + fb * 16][0];
							hB[0][2] = params[10 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][1] = params[9 + fb * 16][0];
							hB[0][2] = params[10 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[0][2] = params[10 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][2] = params[10 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][10 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][10 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[11 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[0][2] = params[10 + fb * 16][0];
							hB[1][0] = params[11 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[0][2] = params[10 + fb * 16][0];
							hB[1][0] = params[11 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[1][0] = params[11 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[1][0] = params[11 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][11 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][11 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[12 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[1][0] = params[11 + fb * 16][0];
							hB[1][1] = params[12 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[1][0] = params[11 + fb * 16][0];
							hB[1][1] = params[12 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[1][1] = params[12 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[1][1] = params[12 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][12 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][12 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[13 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[1][1] = params[12 + fb * 16][0];
							hB[1][2] = params[13 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[1][1] = params[12 + fb * 16][0];
							hB[1][2] = params[13 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[1][2] = params[13 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[1][2] = params[13 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][13 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][13 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[14 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[1][2] = params[13 + fb * 16][0];
							hB[2][0] = params[14 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[1][2] = params[13 + fb * 16][0];
							hB[2][0] = params[14 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[2][0] = params[14 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[2][0] = params[14 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][14 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][14 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);

						dh = params[15 + fb * 16][0] * eps;
						if (dh == 0.0)
							dh = eps / unit;
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[2][0] = params[14 + fb * 16][0];
							hB[2][1] = params[15 + fb * 16][0] + dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[2][0] = params[14 + fb * 16][0];
							hB[2][1] = params[15 + fb * 16][0] + dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xPlus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yPlus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						if (fb == fixedFrame)
						{
							hCur = MatrixOperations.inverse(hA);
						}
						else if (fa == fixedFrame)
						{
							hB[2][1] = params[15 + fb * 16][0] - dh;
							hCur = hB;
						}
						else if (fa != fixedFrame && fb != fixedFrame)
						{
							double[][] invA = MatrixOperations.inverse(hA);
							hB[2][1] = params[15 + fb * 16][0] - dh;
							hCur = MatrixOperations.multiplyTransposed(invA, hB, null, false, false, true);
						}
						wHb = hCur[2][0] * uCorrH + hCur[2][1] * vCorrH + hCur[2][2];
						xMinus = ((hCur[0][0] * uCorrH + hCur[0][1] * vCorrH + hCur[0][2]) / wHb - params[0 + fa * 16][0]) / coorA + params[0 + fa * 16][0];
						yMinus = ((hCur[1][0] * uCorrH + hCur[1][1] * vCorrH + hCur[1][2]) / wHb - params[1 + fa * 16][0]) / coorA + params[1 + fa * 16][0];
						jac[(rowOff2 + s) * 2][15 + fb * 16] = (xPlus - xMinus) / (2.0d * dh);
						jac[(rowOff2 + s) * 2 + 1][15 + fb * 16] = (yPlus - yMinus) / (2.0d * dh);
					}
				}

				// Advances past this pair's points, matching rowOff in the residual pass.
				rowOff2 = rowOff2 + normA[pair].length;
			}

			if(isCancelled())
				return null;

			// jacT is paramCount × 2N.
			double[][] jacT = MatrixOperations.transpose(jac);
			// jtr = Jᵀr is the gradient term of the quadratic model, one row per parameter.
			double[][] jtr = MatrixOperations.multiplyTransposed(jacT, residual, null, false, false, true);
			Object mark5 = null;
			// Row form of jtr, used to build the scalar products below.
			double[][] jtrT = MatrixOperations.transpose(jtr);
			// gradDot is the 1×1 value gᵀg.
			double[][] gradDot = MatrixOperations.multiplyTransposed(jtrT, jtr, null, false, false, true);
			// normal serves as the paramCount-square curvature matrix of the model: it is
			// inverted, multiplied by jtr and multiplied by the step.
			double[][] normal = MatrixOperations.multiplyTransposed(jac, null, jacT, true, false, true);
			Object mark6 = null;
			Object mark7 = null;
			// denom = gᵀ·normal·g, the curvature of the model along g.
			double[][] denom = MatrixOperations.multiplyTransposed(jtrT, MatrixOperations.multiplyTransposed(normal, jtr, null, false, false, true), null, false, false, true);
			Object mark8 = null;
			// gaussStep holds −(gᵀg / gᵀNg)·g, the minimizer of the quadratic model along g.
			// Example: gᵀg = 4 and gᵀNg = 8 give −0.5·g.
			double[][] gaussStep = new double[params.length][1];
			for (int p = 0; p < params.length; p++)
				gaussStep[p][0] = -(gradDot[0][0] / denom[0][0]) * jtr[p][0];
			Object mark9 = null;
			Object mark10 = null;
			// Step size measure from GeometryUtils.sumSquaredXNorm, compared directly with trust.
			double stepNorm = GeometryUtils.sumSquaredXNorm(gaussStep);
			boolean haveInv = true;
			// A null return is treated as a non-invertible normal matrix, which drops the
			// Gauss–Newton leg.
			double[][] invNormal = MatrixOperations.inverse(normal);
			if (invNormal == null)
				haveInv = false;
			// Filled by exactly one of the branches below before it is used.
			double[][] stepDelta = new double[params.length][1];
			if (haveInv)
			{
				// candStep = −N⁻¹g, the full Gauss–Newton step of the model once negated.
				double[][] candStep = MatrixOperations.multiplyTransposed(invNormal, jtr, null, false, false, true);
				Object mark11 = null;
				for (int q = 0; q < params.length; q++)
					candStep[q][0] = -candStep[q][0];

				if(isCancelled())
					return null;

				// If even the gradient-direction step reaches the radius, it is shortened to the
				// boundary.
				if (stepNorm >= trust)
				{
					// Scales by trust/stepNorm. Example: trust 1E-3 and stepNorm 4E-3 give alpha
					// 0.25.
					double alpha = (trust / stepNorm);
					for (int q = 0; q < params.length; q++)
						stepDelta[q][0] = alpha * gaussStep[q][0];
				}
				else
				{
					// stepDiff runs from the gradient point to the Gauss–Newton point.
					double[][] stepDiff = new double[params.length][1];
					for (int q = 0; q < params.length; q++)
						stepDiff[q][0] = candStep[q][0] - gaussStep[q][0];
					// Dogleg blend, where alpha − 1 is the fraction of the way toward the
					// Gauss–Newton point. Example: trust 1E-3, stepNorm 4E-4 and a stepDiff
					// measure of 1.2E-3 give alpha 1.5, halfway between the two points.
					double alpha = (((trust - stepNorm) / GeometryUtils.sumSquaredXNorm(stepDiff)) + 1.0);
					// Capping at 2 stops the blend at the Gauss–Newton point instead of
					// extrapolating past it.
					if (alpha > 2.0)
						alpha = 2.0;
					// alpha 1 would give the gradient point and alpha 2 the Gauss–Newton point.
					for (int q = 0; q < params.length; q++)
						stepDelta[q][0] = gaussStep[q][0] + (alpha - 1.0) * stepDiff[q][0];
					Object mark12 = null;
				}
				Object mark12 = null;
			}
			else
			{
				if(isCancelled())
					return null;

				// Without N⁻¹ only the gradient leg is available: it is shortened to the boundary
				// if needed and used as is otherwise.
				if (stepNorm >= trust)
				{
					double alpha = (trust / stepNorm);
					for (int q = 0; q < params.length; q++)
						stepDelta[q][0] = alpha * gaussStep[q][0];
				}
				else
				{
					double alpha = 1.0;
					for (int q = 0; q < params.length; q++)
						stepDelta[q][0] = alpha * gaussStep[q][0];
				}
			}
			Object mark11 = null;

			// predicted decrease
			double[][] stepT = MatrixOperations.transpose(stepDelta);
			// stepRes = sᵀg and stepHess = sᵀNs give the quadratic model's change for step s.
			double[][] stepRes = MatrixOperations.multiplyTransposed(stepT, jtr, null, false, false, true);
			double[][] stepHess = MatrixOperations.multiplyTransposed(stepT, MatrixOperations.multiplyTransposed(normal, stepDelta, null, false, false, true), null, false, false, true);
			Object mark12 = null;
			Object mark13 = null;
			Object mark14 = null;
			// predDec is the decrease the model forecasts. It uses the same ½ factor as
			// computeCost, so the ratio below compares like with like.
			double predDec = -stepRes[0][0] - 0.5 * stepHess[0][0];
			Object mark15 = null;
			// actual decrease
			Object mark16 = null;
			// The trial subtracts the step because the Jacobian holds derivatives of the predicted
			// coordinates while the residual is observed minus predicted.
			double[][] trialParams = new double[params.length][params[0].length];
			for (int q = 0; q < stepDelta.length; q++)
				trialParams[q][0] = params[q][0] - stepDelta[q][0];
			Object mark17 = null;

			if(isCancelled())
				return null;

			// Actual cost decrease divided by the forecast. Both costs use the normalized points,
			// so the ratio is scale-free. Example: forecast 1.0 and actual 0.9 give 0.9, which
			// accepts the step and doubles trust.
			double actualRatio = (computeCost(normA, normB, params, hScale, halfDiag, starPairs, groupOf, fixedFrame) - computeCost(normA, normB, trialParams, hScale, halfDiag, starPairs, groupOf, fixedFrame)) / predDec;
			// Steps that achieve more than a quarter of the forecast are accepted.
			if (actualRatio > 0.25)
			{
				// rms is computed only for accepted steps, so prevRms always refers to the last
				// accepted parameters.
				rms = computeRms(normA, normB, trialParams, hScale, halfDiag, starPairs, groupOf, fixedFrame);
				if (actualRatio > 0.75)
					trust *= 2.0;
				// The trial array replaces params outright; the old array is not reused.
				params = trialParams;
				Object mark18 = null;

				// rms is in scaled units, so dividing by scale reports it in pixels.
				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full , Not Same Camera: iteration " + iter + " RMS " + AstroPixelProcessor.numberFormat.format(rms / scale));
				// Stops when an accepted step changes RMS by less than one part in a million. For
				// example, going from 0.5 to 0.4999997 stops the loop.
				if (Math.abs((rms - prevRms) / rms) < 1.0E-6)
				{
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + iter + " convergence criterium reached");
					break;
				}
			}
			else
			{
				Object mark18 = null;

				ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + iter + " decreasing trust region size");
				// A rejected step leaves params unchanged and halves the radius. Starting from
				// 1E-3, ten consecutive rejections reach about 9.8E-7 and end the loop.
				trust = trust / 2.0;
				if (trust < 1.0e-6)
				{
					ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full, Not Same Camera: iteration " + iter + " convergence criterium reached");
					break;
				}
			}
		}

		// Step 4 — denormalize the solution
		double[][] refined = new double[params.length][1];
		// Converts every group back to pixel units. The block layout of refined matches params.
		for (int i2 = 0; i2 < frameCount; i2++)
		{
			// Centres were multiplied by scale, so dividing restores pixels.
			refined[0 + i2 * 16][0] = params[0 + i2 * 16][0] / scale;
			refined[1 + i2 * 16][0] = params[1 + i2 * 16][0] / scale;

			// halfDiag is converted in place, so from here on it holds pixels for computeRms and
			// the output.
			halfDiag[i2] = halfDiag[i2] / scale;
			// Coefficients need no conversion: they multiply r = radius/halfDiag, a ratio that
			// uniform scaling leaves unchanged.
			refined[2 + i2 * 16][0] = params[2 + i2 * 16][0];
			refined[3 + i2 * 16][0] = params[3 + i2 * 16][0];
			refined[4 + i2 * 16][0] = params[4 + i2 * 16][0];
			refined[5 + i2 * 16][0] = params[5 + i2 * 16][0];
			refined[6 + i2 * 16][0] = params[6 + i2 * 16][0];
			refined[7 + i2 * 16][0] = params[7 + i2 * 16][0];

			// The last group's block has no homography slots, so it is skipped here.
			if (i2 != frameCount - 1)
			{
				double[][] hFix = new double[3][3];
				hFix[0][0] = params[8 + i2 * 16][0];
				hFix[0][1] = params[9 + i2 * 16][0];
				hFix[0][2] = params[10 + i2 * 16][0];
				hFix[1][0] = params[11 + i2 * 16][0];
				hFix[1][1] = params[12 + i2 * 16][0];
				hFix[1][2] = params[13 + i2 * 16][0];
				hFix[2][0] = params[14 + i2 * 16][0];
				hFix[2][1] = params[15 + i2 * 16][0];
				hFix[2][2] = hScale[i2];
				SimpleMatrix fixMat = new SimpleMatrix(hFix);
				Object mark5 = null;
				// Reverses the input conjugation: S⁻¹·H·S turns the normalized homography back
				// into pixel space.
				SimpleMatrix composed = scaleInv.mult(fixMat).mult(scaleMat);
				Object mark6 = null;

				double[][] flatH = MatrixOperations.toArray(composed);
				refined[8 + i2 * 16][0] = flatH[0][0];
				refined[9 + i2 * 16][0] = flatH[0][1];
				refined[10 + i2 * 16][0] = flatH[0][2];
				refined[11 + i2 * 16][0] = flatH[1][0];
				refined[12 + i2 * 16][0] = flatH[1][1];
				refined[13 + i2 * 16][0] = flatH[1][2];
				refined[14 + i2 * 16][0] = flatH[2][0];
				refined[15 + i2 * 16][0] = flatH[2][1];
				// hScale is overwritten with the pixel-space bottom-right entry, so it agrees with
				// refined from here on.
				hScale[i2] = flatH[2][2];
				Object mark7 = null;
			}
		}

		Object mark5 = null;
		Object mark6 = null;
		// The raw, unscaled points are used so that the final error comes out in pixels.
		double[][][] rawPtsA = new double[starPairs.length][][];
		double[][][] rawPtsB = new double[starPairs.length][][];
		for (int pair = 0; pair < starPairs.length; pair++)
		{
			rawPtsA[pair] = ((double[][]) starPairs[pair][6]);
			rawPtsB[pair] = ((double[][]) starPairs[pair][7]);
		}
		Object mark7 = null;
		Object mark8 = null;
		// The final RMS uses the same model as the fit, now entirely in pixel units.
		double finalRms = computeRms(rawPtsA, rawPtsB, refined, hScale, halfDiag, starPairs, groupOf, fixedFrame);
		Object mark9 = null;
		Object mark10 = null;

		// Step 5 — build output in original frame indices
		Object[] result = new Object[4];

		// Outputs are indexed by original frame number, not by group.
		double[][] frameParams = new double[lastFrame + 1][];
		double[][][] frameHomog = new double[lastFrame + 1][][];
		for (int frame = 0; frame <= lastFrame; frame++)
		{
			// grp is still 1-based here: 0 means the frame was in no group.
			int grp = groupOf[frame] ;
			// Ungrouped frames get the first ten default distortion values and an identity
			// homography.
			if (grp == 0)
			{
				frameParams[frame] = new double[11];
				frameParams[frame][0] = Distortion.distortionParams[0];
				frameParams[frame][1] = Distortion.distortionParams[1];
				frameParams[frame][2] = Distortion.distortionParams[2];
				frameParams[frame][3] = Distortion.distortionParams[3];
				frameParams[frame][4] = Distortion.distortionParams[4];
				frameParams[frame][5] = Distortion.distortionParams[5];
				frameParams[frame][6] = Distortion.distortionParams[6];
				frameParams[frame][7] = Distortion.distortionParams[7];
				frameParams[frame][8] = Distortion.distortionParams[8];
				frameParams[frame][9] = Distortion.distortionParams[9];
				// Slot 10 records the frame index, stored as a double.
				frameParams[frame][10] = frame;

				frameHomog[frame] = new double[3][3];
				frameHomog[frame][0][0] = 1.0;
				frameHomog[frame][0][1] = 0.0;
				frameHomog[frame][0][2] = 0.0;

				frameHomog[frame][1][0] = 0.0;
				frameHomog[frame][1][1] = 1.0;
				frameHomog[frame][1][2] = 0.0;

				frameHomog[frame][2][0] = 0.0;
				frameHomog[frame][2][1] = 0.0;
				frameHomog[frame][2][2] = 1.0;
			}
			else
			{
				// Converted to the 0-based block index used by refined, halfDiag and hScale.
				grp = grp-1;
				double couplX = refined[0 + grp * 16][0];
				double couplY = refined[1 + grp * 16][0];
				double rad = halfDiag[grp];
				frameParams[frame] = new double[11];

				frameParams[frame][0] = couplX;
				frameParams[frame][1] = couplY;
				// Slot 2 holds the derived constant term 1 − Σc, so the ten values describe the
				// full polynomial without the caller re-deriving it.
				frameParams[frame][2] = 1.0 - refined[2 + grp * 16][0] - refined[3 + grp * 16][0] - refined[4 + grp * 16][0] - refined[5 + grp * 16][0] - refined[6 + grp * 16][0] - refined[7 + grp * 16][0];
				frameParams[frame][3] = refined[2 + grp * 16][0];
				frameParams[frame][4] = refined[3 + grp * 16][0];
				frameParams[frame][5] = refined[4 + grp * 16][0];
				frameParams[frame][6] = refined[5 + grp * 16][0];
				frameParams[frame][7] = refined[6 + grp * 16][0];
				frameParams[frame][8] = refined[7 + grp * 16][0];
				// Slot 9 is the half diagonal in pixels that normalizes the radius.
				frameParams[frame][9] = rad;
				frameParams[frame][10] = frame;

				// Groups other than the fixed one report their refined homography. The fixed
				// group, which has no homography parameters, reports the identity.
				if (grp != fixedFrame)
				{
					frameHomog[frame] = new double[3][3];
					frameHomog[frame][0][0] = refined[8 + grp * 16][0];
					frameHomog[frame][0][1] = refined[9 + grp * 16][0];
					frameHomog[frame][0][2] = refined[10 + grp * 16][0];
					frameHomog[frame][1][0] = refined[11 + grp * 16][0];
					frameHomog[frame][1][1] = refined[12 + grp * 16][0];
					frameHomog[frame][1][2] = refined[13 + grp * 16][0];
					frameHomog[frame][2][0] = refined[14 + grp * 16][0];
					frameHomog[frame][2][1] = refined[15 + grp * 16][0];
					frameHomog[frame][2][2] = hScale[grp];
				}
				else
				{
					frameHomog[frame] = new double[3][3];
					frameHomog[frame][0][0] = 1.0;
					frameHomog[frame][0][1] = 0;
					frameHomog[frame][0][2] = 0;
					frameHomog[frame][1][0] = 0;
					frameHomog[frame][1][1] = 1.0;
					frameHomog[frame][1][2] = 0;
					frameHomog[frame][2][0] = 0;
					frameHomog[frame][2][1] = 0;
					frameHomog[frame][2][2] = 1.0;
				}
			}
		}
		Object mark11 = null;
		// Result layout: per-frame parameter arrays, final RMS in pixels, number of matched
		// points, and per-frame homographies.
		result[0] = frameParams;
		result[1] = finalRms;
		result[2] = totalPoints;
		result[3] = frameHomog;

		// Unlike the iteration log, finalRms is already in pixels and needs no division by scale.
		ConsolePanel.writeLine("Multiple View Uncalibrated Complex DDC Full , Not Same Camera: final solution RMS : " + AstroPixelProcessor.numberFormat.format(finalRms) + " on " + totalPoints + " star pairs");

		return result;
	}

	/**
	 * Evaluates the same pair model as the residual pass and returns the RMS of per-point
	 * Euclidean errors; it only reads its arguments. refFrame plays the role of the fixed group.
	 * Example: errors (3,4) and (0,0) give sqrt(25/2) ≈ 3.54. With no points, count is 0 and the
	 * result is NaN.
	 */
	private static double computeRms(double[][][] normA, double[][][] normB, double[][] params, double[] hScale, double[] halfDiag, Object[][] starPairs, int[] groupOf, int refFrame)
	{
		double sum = 0d;
		double[][] hRel = new double[3][3];
		double[][] hFirst = new double[3][3];
		double[][] hSecond = new double[3][3];
		double[][] hUnused = new double[3][3];
		int count = 0;
		for (int pair = 0; pair < normA.length; pair++)
		{
			// Same group selection as in the fit: row 1 gives fa and row 0 gives fb.
			int fa = groupOf[((Integer) starPairs[pair][1]).intValue()] - 1;
			int fb = groupOf[((Integer) starPairs[pair][0]).intValue()] - 1;
			double wa = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
			double wb = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
			// Same choice of relative homography as in the fit: the inverse when fb is fixed, H_fb
			// alone when fa is fixed, and the combination otherwise.
			if (fb == refFrame)
			{
				hFirst[0][0] = params[8 + fa * 16][0];
				hFirst[0][1] = params[9 + fa * 16][0];
				hFirst[0][2] = params[10 + fa * 16][0];
				hFirst[1][0] = params[11 + fa * 16][0];
				hFirst[1][1] = params[12 + fa * 16][0];
				hFirst[1][2] = params[13 + fa * 16][0];
				hFirst[2][0] = params[14 + fa * 16][0];
				hFirst[2][1] = params[15 + fa * 16][0];
				hFirst[2][2] = hScale[fa];
				hRel = MatrixOperations.inverse(hFirst);

			}
			else if (fa == refFrame)
			{
				hSecond[0][0] = params[8 + fb * 16][0];
				hSecond[0][1] = params[9 + fb * 16][0];
				hSecond[0][2] = params[10 + fb * 16][0];
				hSecond[1][0] = params[11 + fb * 16][0];
				hSecond[1][1] = params[12 + fb * 16][0];
				hSecond[1][2] = params[13 + fb * 16][0];
				hSecond[2][0] = params[14 + fb * 16][0];
				hSecond[2][1] = params[15 + fb * 16][0];
				hSecond[2][2] = hScale[fb];

				hRel = hSecond;
			}
			else if (fa != refFrame && fb != refFrame)
			{
				hFirst[0][0] = params[8 + fa * 16][0];
				hFirst[0][1] = params[9 + fa * 16][0];
				hFirst[0][2] = params[10 + fa * 16][0];
				hFirst[1][0] = params[11 + fa * 16][0];
				hFirst[1][1] = params[12 + fa * 16][0];
				hFirst[1][2] = params[13 + fa * 16][0];
				hFirst[2][0] = params[14 + fa * 16][0];
				hFirst[2][1] = params[15 + fa * 16][0];
				hFirst[2][2] = hScale[fa];
				double[][] hInv = MatrixOperations.inverse(hFirst);
				hSecond[0][0] = params[8 + fb * 16][0];
				hSecond[0][1] = params[9 + fb * 16][0];
				hSecond[0][2] = params[10 + fb * 16][0];
				hSecond[1][0] = params[11 + fb * 16][0];
				hSecond[1][1] = params[12 + fb * 16][0];
				hSecond[1][2] = params[13 + fb * 16][0];
				hSecond[2][0] = params[14 + fb * 16][0];
				hSecond[2][1] = params[15 + fb * 16][0];
				hSecond[2][2] = hScale[fb];
				hRel = MatrixOperations.multiplyTransposed(hInv, hSecond, null, false, false, true);
			}

			// Per-point forward model identical to the residual pass, so the RMS here matches the
			// residuals being minimized.
			for (int s = 0; s < normA[pair].length; s++)
			{
				double xRel = normA[pair][s][0] - params[0 + fb * 16][0];
				double yRel = normA[pair][s][1] - params[1 + fb * 16][0];
				double radial = Math.sqrt(xRel * xRel + yRel * yRel) / halfDiag[fb];
				double corr = wb + params[2 + fb * 16][0] * radial + params[3 + fb * 16][0] * radial * radial + params[4 + fb * 16][0] * radial * radial * radial + params[5 + fb * 16][0] * radial * radial * radial * radial + params[6 + fb * 16][0] * radial * radial * radial * radial * radial + params[7 + fb * 16][0] * radial * radial * radial * radial * radial * radial;

				double uCorr = corr * xRel + params[0 + fb * 16][0];
				double vCorr = corr * yRel + params[1 + fb * 16][0];

				double[] predicted = new double[3];
				predicted[2] = hRel[2][0] * uCorr + hRel[2][1] * vCorr + hRel[2][2];
				predicted[0] = (hRel[0][0] * uCorr + hRel[0][1] * vCorr + hRel[0][2]) / predicted[2]; // x'
				predicted[1] = (hRel[1][0] * uCorr + hRel[1][1] * vCorr + hRel[1][2]) / predicted[2]; // y'

				double xRel3 = normB[pair][s][0] - params[0 + fa * 16][0];
				double yRel3 = normB[pair][s][1] - params[1 + fa * 16][0];
				double radial3 = Math.sqrt(xRel3 * xRel3 + yRel3 * yRel3) / halfDiag[fa];
				double corr3 = wa + params[2 + fa * 16][0] * radial3 + params[3 + fa * 16][0] * radial3 * radial3 + params[4 + fa * 16][0] * radial3 * radial3 * radial3 + params[5 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 + params[6 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 * radial3 + params[7 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 * radial3 * radial3;

				// Undoes fa's correction measured at the observed point, as in the residual pass.
				double x = ((predicted[0] - params[0 + fa * 16][0]) / corr3) + params[0 + fa * 16][0];
				double y = ((predicted[1] - params[1 + fa * 16][0]) / corr3) + params[1 + fa * 16][0];
				double dx = normB[pair][s][0] - x;
				double dy = normB[pair][s][1] - y;
				// Adds the squared distance; the square root is taken once, at the end.
				sum += dx * dx + dy * dy;
			}
			// count accumulates points, not coordinates, so the RMS is per point.
			count += normA[pair].length;

		}
		return Math.sqrt(sum / count);
	}

	/**
	 * Returns half the sum of squared residuals over all points, the objective the trust-region
	 * step minimizes. It only reads its arguments and differs from computeRms only in the final
	 * scaling.
	 */
	private static double computeCost(double[][][] normA, double[][][] normB, double[][] params, double[] hScale, double[] halfDiag, Object[][] starPairs, int[] groupOf, int refFrame)
	{
		double[][] hRel = new double[3][3];
		double[][] hFirst = new double[3][3];
		double[][] hSecond = new double[3][3];
		double[][] hUnused = new double[3][3];
		double total = 0d;
		for (int pair = 0; pair < normA.length; pair++)
		{
			int fa = groupOf[((Integer) starPairs[pair][1]).intValue()] - 1;
			int fb = groupOf[((Integer) starPairs[pair][0]).intValue()] - 1;
			double wa = 1.0 - params[2 + fa * 16][0] - params[3 + fa * 16][0] - params[4 + fa * 16][0] - params[5 + fa * 16][0] - params[6 + fa * 16][0] - params[7 + fa * 16][0];
			double wb = 1.0 - params[2 + fb * 16][0] - params[3 + fb * 16][0] - params[4 + fb * 16][0] - params[5 + fb * 16][0] - params[6 + fb * 16][0] - params[7 + fb * 16][0];
			// Same three-way choice of relative homography as computeRms and the residual pass.
			if (fb == refFrame)
			{
				hFirst[0][0] = params[8 + fa * 16][0];
				hFirst[0][1] = params[9 + fa * 16][0];
				hFirst[0][2] = params[10 + fa * 16][0];
				hFirst[1][0] = params[11 + fa * 16][0];
				hFirst[1][1] = params[12 + fa * 16][0];
				hFirst[1][2] = params[13 + fa * 16][0];
				hFirst[2][0] = params[14 + fa * 16][0];
				hFirst[2][1] = params[15 + fa * 16][0];
				hFirst[2][2] = hScale[fa];
				hRel = MatrixOperations.inverse(hFirst);
			}
			else if (fa == refFrame)
			{
				hSecond[0][0] = params[8 + fb * 16][0];
				hSecond[0][1] = params[9 + fb * 16][0];
				hSecond[0][2] = params[10 + fb * 16][0];
				hSecond[1][0] = params[11 + fb * 16][0];
				hSecond[1][1] = params[12 + fb * 16][0];
				hSecond[1][2] = params[13 + fb * 16][0];
				hSecond[2][0] = params[14 + fb * 16][0];
				hSecond[2][1] = params[15 + fb * 16][0];
				hSecond[2][2] = hScale[fb];
				hRel = hSecond;
			}
			else if (fa != refFrame && fb != refFrame)
			{
				hFirst[0][0] = params[8 + fa * 16][0];
				hFirst[0][1] = params[9 + fa * 16][0];
				hFirst[0][2] = params[10 + fa * 16][0];
				hFirst[1][0] = params[11 + fa * 16][0];
				hFirst[1][1] = params[12 + fa * 16][0];
				hFirst[1][2] = params[13 + fa * 16][0];
				hFirst[2][0] = params[14 + fa * 16][0];
				hFirst[2][1] = params[15 + fa * 16][0];
				hFirst[2][2] = hScale[fa];
				double[][] hInv = MatrixOperations.inverse(hFirst);
				hSecond[0][0] = params[8 + fb * 16][0];
				hSecond[0][1] = params[9 + fb * 16][0];
				hSecond[0][2] = params[10 + fb * 16][0];
				hSecond[1][0] = params[11 + fb * 16][0];
				hSecond[1][1] = params[12 + fb * 16][0];
				hSecond[1][2] = params[13 + fb * 16][0];
				hSecond[2][0] = params[14 + fb * 16][0];
				hSecond[2][1] = params[15 + fb * 16][0];
				hSecond[2][2] = hScale[fb];
				hRel = MatrixOperations.multiplyTransposed(hInv, hSecond, null, false, false, true);
			}

			for (int s = 0; s < normA[pair].length; s++)
			{
				double xRel = normA[pair][s][0] - params[0 + fb * 16][0];
				double yRel = normA[pair][s][1] - params[1 + fb * 16][0];
				double radial = Math.sqrt(xRel * xRel + yRel * yRel) / halfDiag[fb];
				double corr = wb + params[2 + fb * 16][0] * radial + params[3 + fb * 16][0] * radial * radial + params[4 + fb * 16][0] * radial * radial * radial + params[5 + fb * 16][0] * radial * radial * radial * radial + params[6 + fb * 16][0] * radial * radial * radial * radial * radial + params[7 + fb * 16][0] * radial * radial * radial * radial * radial * radial;

				double uCorr = corr * xRel + params[0 + fb * 16][0];
				double vCorr = corr * yRel + params[1 + fb * 16][0];

				double[] predicted = new double[3];
				predicted[2] = hRel[2][0] * uCorr + hRel[2][1] * vCorr + hRel[2][2];
				predicted[0] = (hRel[0][0] * uCorr + hRel[0][1] * vCorr + hRel[0][2]) / predicted[2]; // x'
				predicted[1] = (hRel[1][0] * uCorr + hRel[1][1] * vCorr + hRel[1][2]) / predicted[2]; // y'

				double xRel3 = normB[pair][s][0] - params[0 + fa * 16][0];
				double yRel3 = normB[pair][s][1] - params[1 + fa * 16][0];
				double radial3 = Math.sqrt(xRel3 * xRel3 + yRel3 * yRel3) / halfDiag[fa];
				double corr3 = wa + params[2 + fa * 16][0] * radial3 + params[3 + fa * 16][0] * radial3 * radial3 + params[4 + fa * 16][0] * radial3 * radial3 * radial3 + params[5 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 + params[6 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 * radial3 + params[7 + fa * 16][0] * radial3 * radial3 * radial3 * radial3 * radial3 * radial3;

				double x = ((predicted[0] - params[0 + fa * 16][0]) / corr3) + params[0 + fa * 16][0];
				double y = ((predicted[1] - params[1 + fa * 16][0]) / corr3) + params[1 + fa * 16][0];
				double dx = normB[pair][s][0] - x;
				double dy = normB[pair][s][1] - y;
				// Unlike computeRms, no point count is kept, because the cost is a plain sum.
				total += dx * dx + dy * dy;
			}
		}
		// The ½ factor matches the ½ in the predicted decrease, so the acceptance ratio is about 1
		// when the quadratic model is exact.
		return 0.5d * total;
	}

	/**
	 * Runs on the event dispatch thread after the background work finishes or is cancelled.
	 * Dropping the inputs lets the point and homography arrays be collected while the worker
	 * object itself stays referenced.
	 */
	@Override
	public void done()
	{
		// release reference to let gc deallocate...
		starPairs = null;
		// Only the worker's reference is dropped. The caller's array keeps any identities written
		// into it during the run.
		initialHomographies = null;
	}

	/**
	 * Runs on a worker thread once the worker is executed. The returned value, possibly null, is
	 * what get() yields.
	 */
	@Override
	protected Object doInBackground()
	{

		// All work, including cancellation checks, happens inside computeSolution.
		return computeSolution();

	}
}
