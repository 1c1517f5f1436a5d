/*
 * Jointly refines the intrinsics, two radial distortion coefficients and relative rotations of
 * several cameras from matched point pairs, as a cancellable SwingWorker task. fitAllFrames maps
 * camera numbers to frame slots, scales every coordinate by one normalisation factor and seeds a
 * flat parameter vector from the supplied matrices and distortion vectors. It then runs a dogleg
 * trust-region loop whose residuals, central-difference Jacobian and acceptance test share one
 * model: a point of one image is radially distorted about its camera's centre, carried through
 * K·R·K⁻¹ into the other image and undistorted there. rmsError and halfSquaredError evaluate that
 * model for a whole parameter vector. The solved values are converted back to pixel units and
 * returned with a final RMS.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * The generic type is raw, so the Object[] built by fitAllFrames reaches get() as a plain Object.
 * A null result means the task was cancelled, or that a camera taking part in the fit appeared in
 * no record and so had no image centre to start from.
 */
public class DistortionFitTask extends SwingWorker
{
	/**
	 * Pair records: [0] and [1] are camera numbers; [2]/[3] and [4]/[5] are integer pairs for the
	 * cameras in [0] and [1], which imageCentre and halfDiagonal turn into a centre and a radius;
	 * [6] holds the points of camera [0] and [7] the matching points of camera [1]. done() drops
	 * this reference.
	 */
	private Object[][] observations;
	/**
	 * Camera number (an index into the per-camera arrays, not a frame slot) whose rotation angles
	 * are not seeded, so its rotation slots keep their zero start.
	 */
	private int referenceCamera;
	/**
	 * Pixel focal length used for both fx and fy when a camera has no intrinsics matrix; it is
	 * multiplied by the normalisation scale before use.
	 */
	private double focalLength;
	/**
	 * Per-camera 3×3 matrices read at [0][0], [1][1], [0][2] and [1][2]. A null entry selects the
	 * focalLength and image-centre fallback, and for cameras outside the fit the entry is placed
	 * in the result unchanged.
	 */
	private double[][][] intrinsics;
	/**
	 * Per-camera 3×3 rotation matrices despite the name: matrixToAngles turns them into starting
	 * angles, and the reference camera and cameras outside the fit get their entry back unchanged
	 * in the result.
	 */
	private double[][][] points;
	/**
	 * Per-camera distortion vectors, read only at [4] and [6] as the starting k1 and k2. The
	 * result writes k1 and k2 at the same two positions of its vectors.
	 */
	private double[][] distortions;
	
	/**
	 * Stores the arrays as given, without copying. fitAllFrames only reads them, but some inner
	 * arrays (intrinsics matrices and rotation matrices) end up referenced directly from its
	 * result.
	 */
	public DistortionFitTask(Object[][] observations, int referenceCamera, double focalLength, double[][][] intrinsics, double[][][] points,
			double[][] distortions)
	{
		this.observations = observations;
		this.referenceCamera = referenceCamera;
		this.focalLength = focalLength;
		this.intrinsics = intrinsics;
		this.points = points;
		this.distortions = distortions;
	}
	
	// Refines all frames together with a trust-region least-squares iteration on normalized coordinates.
	// Each frame owns 9 parameters: fx, fy, cx, cy, k1, k2, rx, ry, rz (the last frame has no rotation).
	protected Object[] fitAllFrames()
	{
		// Everything below works on a flat column vector with 9 slots per frame, addressed as slot
		// + frame*9, where a frame is frameIndices[camera] - 1. Values stay in normalised units
		// until the block after the loop converts them back. Cancellation is polled before and
		// inside every expensive loop and makes the method return null.
		ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: Not Same Camera: starting");
		// computeIndexMapping supplies, in this order, the camera-to-frame table, the frame count,
		// the highest camera number and the reference frame slot. Table entries are 1-based frame
		// numbers; the "- 1" offsets and the later "frameIndices[i] != 0" test treat 0 as a camera
		// the fit leaves alone.
		Object[] setup = CalibrationSetup.computeIndexMapping(observations, referenceCamera);
		int[] frameIndices = (int[]) setup[0];
		int numFrames = (Integer) setup[1];
		int lastCameraNumber = (Integer) setup[2];
		int referenceFrame = (Integer) setup[3];
		// N counts point pairs, not residuals; each pair later yields an x row and a y row. The
		// [7] lists are read with the same index as the [6] lists, so each must be at least as
		// long as its partner.
		int N = 0;
		for (int i = 0; i < observations.length; i++)
			N += ((double[][]) observations[i][6]).length;
		// Nine unknowns per frame except one frame, which gets only the six intrinsic and
		// distortion slots. With 4 frames this is 3*9+6 = 33 unknowns.
		int numParameters = (numFrames - 1) * 9 + 6;
		// Too few pairs to determine the unknowns: with 33 unknowns at least 34 pairs are needed.
		// The fit is skipped and a result of the normal five-element shape is returned with
		// default distortion vectors, no K or rotation matrices, a fixed error of 99999.0 in place
		// of an RMS, and the pair count.
		if (N <= numParameters)
		{
			Object[] parameterReturn = new Object[5];
			double[][] solvedIntrinsic = new double[lastCameraNumber + 1][];
			// Every slot refers to the same Distortion.distortionParams array rather than a copy,
			// so writing into one entry of the returned table changes all of them and the shared
			// defaults too.
			for (int i = 0; i <= lastCameraNumber; i++)
				solvedIntrinsic[i] = Distortion.distortionParams;
			parameterReturn[0] = solvedIntrinsic;
			parameterReturn[1] = null;
			parameterReturn[2] = null;
			parameterReturn[3] = 99999.0;
			parameterReturn[4] = N;
			return parameterReturn;
		}
		// Slots that the starting-value loop never writes, such as the reference camera's rotation
		// angles, start at zero.
		double[][] parameters = new double[numParameters][1];
		double baseScale = 1.0;
		// Scaling brings coordinates to order one, so focal lengths, centres and angles sit in
		// comparable ranges for the relative step sizes and the trust radius. Example: if
		// meanDistanceFromRecords returns 1500, the scale is about 6.667e-4 and a point at (3000,
		// 2000) becomes (2.0, 1.333).
		double normalizationScale = baseScale / GeometryUtils.meanDistanceFromRecords(observations);
		// Pure scaling matrix, diagonal (s, s, 1) with zero translation, so the origin stays at
		// pixel (0, 0) and image centres scale like any other coordinate.
		double[][] normalizationMatrix = new double[3][3];
		normalizationMatrix[0][0] = normalizationScale;
		normalizationMatrix[1][1] = normalizationScale;
		normalizationMatrix[2][2] = 1.0;
		normalizationMatrix[0][2] = 0.0;
		normalizationMatrix[1][2] = 0.0;
		// Each [6] point is lifted to homogeneous form (x, y, 1) so transformPoints can apply the
		// 3×3 scaling; only the first two components are read later.
		double[][][] normalizedInnerPoints1 = new double[observations.length][][];
		double[][][] normalizedOuterPoints1 = new double[observations.length][][];
		for (int aux = 0; aux < observations.length; aux++)
		{
			double[][] innerPoints = (double[][]) observations[aux][6];
			normalizedInnerPoints1[aux] = new double[innerPoints.length][3];
			for (int i = 0; i < innerPoints.length; i++)
			{
				normalizedInnerPoints1[aux][i][0] = innerPoints[i][0];
				normalizedInnerPoints1[aux][i][1] = innerPoints[i][1];
				normalizedInnerPoints1[aux][i][2] = 1.0;
			}
			// The scaled copies are what the optimiser sees; the raw [6] arrays are left as they
			// are and are reused by the final pixel-unit error check.
			normalizedOuterPoints1[aux] = MatrixOperations.transformPoints(normalizationMatrix, normalizedInnerPoints1[aux]);
		}
		// Same scaling for the [7] points; both images of a pair share one scale, otherwise the
		// mapping and the residuals would mix units.
		double[][] refNormalizationMatrix = new double[3][3];
		refNormalizationMatrix[0][0] = normalizationScale;
		refNormalizationMatrix[1][1] = normalizationScale;
		refNormalizationMatrix[2][2] = 1.0;
		refNormalizationMatrix[0][2] = 0.0;
		refNormalizationMatrix[1][2] = 0.0;
		double[][][] normalizedRefInnerPoints = new double[observations.length][][];
		double[][][] normalizedRefOuterPoints = new double[observations.length][][];
		for (int aux = 0; aux < observations.length; aux++)
		{
			double[][] refInnerPoints = (double[][]) observations[aux][7];
			normalizedRefInnerPoints[aux] = new double[refInnerPoints.length][3];
			for (int i = 0; i < refInnerPoints.length; i++)
			{
				normalizedRefInnerPoints[aux][i][0] = refInnerPoints[i][0];
				normalizedRefInnerPoints[aux][i][1] = refInnerPoints[i][1];
				normalizedRefInnerPoints[aux][i][2] = 1.0;
			}
			normalizedRefOuterPoints[aux] = MatrixOperations.transformPoints(refNormalizationMatrix, normalizedRefInnerPoints[aux]);
		}
		// Per-record radius normalisers, one for each camera of a pair, scaled like the points so
		// that r, the ratio of distance to normaliser, is the same in normalised and pixel units.
		double[] imageWidthInnerPoints = new double[observations.length];
		double[] imageWidthRefInnerPoints = new double[observations.length];
		for (int aux = 0; aux < observations.length; aux++)
		{
			// Radius for camera [1] of the record, from its fields [4] and [5]; it is used with
			// the [7] points.
			imageWidthInnerPoints[aux] = normalizationScale * GeometryUtils.halfDiagonal((int) observations[aux][4], (int) observations[aux][5]);
			// Radius for camera [0], from fields [2] and [3]; it is used with the [6] points.
			imageWidthRefInnerPoints[aux] = normalizationScale * GeometryUtils.halfDiagonal((int) observations[aux][2], (int) observations[aux][3]);
		}
		// initial guesses
		for (int aux = 0; aux < frameIndices.length; aux++)
		{
			// Frame slot of camera aux, or -1 when the table holds 0 for it; such cameras get no
			// starting values and their slots keep zeros.
			int lastFrame = frameIndices[aux] - 1;
			double[] imageCenter = null;
			// Takes the image centre from the first record that involves this frame on either
			// side; the side decides which pair of fields is read.
			for (int i = 0; i < observations.length; i++)
			{
				// Despite its name this is the frame of camera [1]. The test below checks camera
				// [0] first, so a record with this frame on both sides uses fields [2] and [3].
				int finalFrame = frameIndices[(int) observations[i][1]] - 1;
				if (frameIndices[(int) observations[i][0]] - 1 == lastFrame)
				{
					imageCenter = GeometryUtils.imageCentre((Integer) observations[i][2], (Integer) observations[i][3]);
					break;
				}
				if (finalFrame == lastFrame)
				{
					imageCenter = GeometryUtils.imageCentre((Integer) observations[i][4], (Integer) observations[i][5]);
					break;
				}
			}
			// A frame taking part in the fit that appears in no record has no centre to seed cx
			// and cy from, and the whole fit is abandoned with null, whether or not an intrinsics
			// matrix was supplied.
			if (imageCenter == null && lastFrame >= 0)
				return null;
			if (lastFrame >= 0)
			{
				// The reference camera's rotation slots are left at 0. The model reads rotation
				// slots of the reference frame only for a record with the reference on both sides.
				if (aux != referenceCamera)
				{
					double[] rotations;
					if (points[aux] == null)
					{
						ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: WARNING initial rotation matrix is null...");
						// With no supplied matrix the angles of the identity are used, so the
						// frame starts with no rotation relative to the reference.
						rotations = RotationConverter.matrixToAngles(MatrixOperations.identity(3), true);
					}
					else
						rotations = RotationConverter.matrixToAngles(points[aux], true);
					// Angles go to slots 6, 7 and 8 in the order matrixToAngles returns them;
					// these slots drive rx1, ry1 and rz1, which rotate about the first, second and
					// third axis respectively.
					parameters[6 + lastFrame * 9][0] = rotations[0];
					parameters[7 + lastFrame * 9][0] = rotations[1];
					parameters[8 + lastFrame * 9][0] = rotations[2];
				}
				double[][] initialIntrinsics = intrinsics[aux];
				if (intrinsics[aux] == null)
				{
					// Fallback intrinsics: equal focal lengths from focalLength and the image
					// centre found above, all scaled. Example: a 2000 px focal length at scale
					// 1/1500 gives fx = fy = 1.333.
					parameters[0 + lastFrame * 9][0] = normalizationScale * focalLength;
					parameters[1 + lastFrame * 9][0] = normalizationScale * focalLength;
					parameters[2 + lastFrame * 9][0] = normalizationScale * imageCenter[0];
					parameters[3 + lastFrame * 9][0] = normalizationScale * imageCenter[1];
				}
				else
				{
					// Supplied K entries: [0][0] and [1][1] as the focal lengths, [0][2] and
					// [1][2] as the centre, each scaled like the points.
					parameters[0 + lastFrame * 9][0] = normalizationScale * initialIntrinsics[0][0];
					parameters[1 + lastFrame * 9][0] = normalizationScale * initialIntrinsics[1][1];
					parameters[2 + lastFrame * 9][0] = normalizationScale * initialIntrinsics[0][2];
					parameters[3 + lastFrame * 9][0] = normalizationScale * initialIntrinsics[1][2];
				}
				// Small seeds of opposite sign. Their sum is zero, so the factor is exactly 1 at r
				// = 0 and at r = 1, and barely differs elsewhere: at r = 0.5 it is 1 + 1e-5*0.25 -
				// 1e-5*0.0625 = 1.000001875.
				if (distortions[aux] == null)
				{
					parameters[4 + lastFrame * 9][0] = 1e-05;
					parameters[5 + lastFrame * 9][0] = -1e-05;
				}
				else
				{
					// Positions 4 and 6 of a supplied vector are taken as k1 and k2 unchanged; r
					// is a ratio, so the coefficients carry no units and need no scaling.
					parameters[4 + lastFrame * 9][0] = distortions[aux][4];
					parameters[5 + lastFrame * 9][0] = distortions[aux][6];
				}
			}
		}
		
		// Starting RMS in normalised units; it seeds costDelta, so the first convergence test
		// compares against it.
		double error = rmsError(normalizedOuterPoints1, normalizedRefOuterPoints, parameters, imageWidthInnerPoints, imageWidthRefInnerPoints, observations, frameIndices, referenceFrame);
		// Scratch matrices shared by every record and every perturbation. Each writer sets only
		// the cosine and sine entries of an axis matrix; the axis entry set to 1 keeps that value
		// and the remaining entries stay at the zeros from allocation, so reuse is consistent as
		// long as every writer updates the same four entries.
		double[][] initialK1 = new double[3][3];
		double[][] initialK2 = new double[3][3];
		double[][] rx1 = new double[3][3];
		double[][] ry1 = new double[3][3];
		double[][] rz1 = new double[3][3];
		double[][] r11 = null;
		// tuple2 holds the distorted camera-[0] point before mapping; applyHomographyToPoint
		// writes the mapped point into tuple1.
		double[] tuple1 = new double[2];
		double[] tuple2 = new double[2];
		// Relative step for central differences: each parameter moves by value*1e-5, or by
		// 1e-5/baseScale when the value is exactly zero, which avoids a zero step and a division
		// by zero.
		double derivativeStep = 1e-05;
		// Trust-region radius, compared with the size of each candidate step; it doubles after
		// very good steps and is quartered after rejected ones.
		double lambda = 0.001;
		// Holds the RMS of the last accepted parameters; rejected iterations leave it unchanged.
		double costDelta = error;
		if (isCancelled())
			return null;
		// Bounded at 10000 iterations; either break condition below can end it earlier.
		for (int count = 0; count < 10000; count++)
		{
			if (isCancelled())
				return null;
			// Saved before the step so the relative-change test compares a newly accepted RMS with
			// the previous accepted one.
			double lastRMSError = costDelta;
			// residuals
			int N2 = 0;
			// Two rows per pair, x then y, laid out record by record in the order of the
			// observation array; N2 counts the pairs already written.
			double[][] stepParameterResiduals = new double[N * 2][1];
			for (int aux = 0; aux < normalizedOuterPoints1.length; aux++)
			{
				// Frame of camera [1], whose [7] points are the targets of the prediction.
				int currentCameraNumber = frameIndices[(int) observations[aux][1]] - 1;
				// Frame of camera [0], whose [6] points are distorted and mapped.
				int finalCameraNumber = frameIndices[(int) observations[aux][0]] - 1;
				// Constant term 1 - k1 - k2 of each side's factor. With it the factor 1 - k1 - k2
				// + k1·r² + k2·r⁴ equals 1 at r = 1, so a point at the normaliser radius is never
				// moved by distortion.
				double coefficient1 = 1.0 - parameters[4 + currentCameraNumber * 9][0] - parameters[5 + currentCameraNumber * 9][0];
				double coefficient2 = 1.0 - parameters[4 + finalCameraNumber * 9][0] - parameters[5 + finalCameraNumber * 9][0];
				// Camera [0]'s frame is the reference: its K becomes the outer matrix initialK1,
				// the camera-[1] frame's K is the one inverted, and the rotation is the inverse of
				// the camera-[1] frame's composed rotation. This branch also covers a record with
				// the reference on both sides.
				if (finalCameraNumber == referenceFrame)
				{
					initialK1[0][0] = parameters[0 + finalCameraNumber * 9][0];
					initialK1[1][1] = parameters[1 + finalCameraNumber * 9][0];
					initialK1[2][2] = 1.0;
					initialK1[0][2] = parameters[2 + finalCameraNumber * 9][0];
					initialK1[1][2] = parameters[3 + finalCameraNumber * 9][0];
					initialK2[0][0] = parameters[0 + currentCameraNumber * 9][0];
					initialK2[1][1] = parameters[1 + currentCameraNumber * 9][0];
					initialK2[2][2] = 1.0;
					initialK2[0][2] = parameters[2 + currentCameraNumber * 9][0];
					initialK2[1][2] = parameters[3 + currentCameraNumber * 9][0];
					// Rotation about the first axis; only the four trigonometric entries change
					// between uses.
					rx1[0][0] = 1.0;
					rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
					rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
					rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
					rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
					// Rotation about the second axis; its sine signs sit the other way round from
					// those in rx1 and rz1.
					ry1[1][1] = 1.0;
					ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
					ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
					ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
					ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
					rz1[2][2] = 1.0;
					rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
					rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
					rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
					rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
					// The three axis matrices are combined by nested multiplyTransposed calls and
					// the product is inverted.
					r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
				}
				else if (currentCameraNumber == referenceFrame)
				{
					// Camera [1]'s frame is the reference: the reference K becomes initialK1, the
					// camera-[0] frame's K is the one inverted, and that frame's own composed
					// rotation is used without inversion.
					initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
					initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
					initialK1[2][2] = 1.0;
					initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
					initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0];
					initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
					initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
					initialK2[2][2] = 1.0;
					initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
					initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0];
					rx1[0][0] = 1.0;
					rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
					rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
					rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
					rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
					ry1[1][1] = 1.0;
					ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
					ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
					ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
					ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
					rz1[2][2] = 1.0;
					rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
					rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
					rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
					rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
					r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
				}
				else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
				{
					// Neither side is the reference; this test always holds once the two above
					// fail. The rotation is the inverse of the camera-[1] frame's rotation
					// combined with the camera-[0] frame's rotation.
					initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
					initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
					initialK1[2][2] = 1.0;
					initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
					initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0];
					initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
					initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
					initialK2[2][2] = 1.0;
					initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
					initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0];
					rx1[0][0] = 1.0;
					rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
					rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
					rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
					rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
					ry1[1][1] = 1.0;
					ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
					ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
					ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
					ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
					rz1[2][2] = 1.0;
					rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
					rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
					rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
					rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
					// Formed before rx1, ry1 and rz1 are overwritten with the camera-[0] angles,
					// since the scratch matrices are shared.
					double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
					rx1[0][0] = 1.0;
					rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
					rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
					rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
					rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
					ry1[1][1] = 1.0;
					ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
					ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
					ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
					ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
					rz1[2][2] = 1.0;
					rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
					rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
					rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
					rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
					// Combines the inverted camera-[1] rotation with the freshly built camera-[0]
					// rotation.
					r11 = MatrixOperations.multiplyTransposed(firstRotationInverse, MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
							null, false, false, true);
				}
				// initialK2 is inverted with EJML and converted back to a plain array for
				// MatrixOperations.
				SimpleMatrix invK2 = new SimpleMatrix(initialK2).invert();
				double[][] inverseK2 = MatrixOperations.toArray(invK2);
				// The mapping is initialK1 · r11 · inverse(initialK2), applied to every pair of
				// this record.
				double[][] homography = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, inverseK2, null, false, false, true), null, false, false, true);
				// Cleared so each record must build its own rotation; the three branches above
				// cover every combination, so it is always set again before use.
				r11 = null;
				if (isCancelled())
					return null;
				for (int p = 0; p < normalizedOuterPoints1[aux].length; p++)
				{
					if (isCancelled())
						return null;
					// Distortion of a [6] point about the camera-[0] frame's centre: the offset
					// from the centre is scaled by the factor at r and the centre is added back.
					double dx1 = normalizedOuterPoints1[aux][p][0] - parameters[2 + finalCameraNumber * 9][0];
					double dy1 = normalizedOuterPoints1[aux][p][1] - parameters[3 + finalCameraNumber * 9][0];
					// r is the offset length over the camera-[0] radius. Example: offset (0.3,
					// 0.4) with radius 1.0 gives r = 0.5, and with k1 = 0.1, k2 = 0 the factor is
					// 0.9 + 0.025 = 0.925.
					double r1 = Math.sqrt(dx1 * dx1 + dy1 * dy1) / imageWidthRefInnerPoints[aux];
					double factor1 = coefficient2 + parameters[4 + finalCameraNumber * 9][0] * r1 * r1 + parameters[5 + finalCameraNumber * 9][0] * r1 * r1 * r1 * r1;
					tuple2[0] = factor1 * dx1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factor1 * dy1 + parameters[3 + finalCameraNumber * 9][0];
					// The camera-[1] factor is evaluated at the observed [7] point rather than at
					// the mapped point, so the divisor does not depend on the mapping.
					double dx2 = normalizedRefOuterPoints[aux][p][0] - parameters[2 + currentCameraNumber * 9][0];
					double dy2 = normalizedRefOuterPoints[aux][p][1] - parameters[3 + currentCameraNumber * 9][0];
					double r2 = Math.sqrt(dx2 * dx2 + dy2 * dy2) / imageWidthInnerPoints[aux];
					double factor2 = coefficient1 + parameters[4 + currentCameraNumber * 9][0] * r2 * r2 + parameters[5 + currentCameraNumber * 9][0] * r2 * r2 * r2 * r2;
					Homography.applyHomographyToPoint(homography, tuple2, tuple1);
					// Dividing the offset from the camera-[1] centre by factor2 undoes that side's
					// distortion and gives the predicted position of the [7] point.
					double projectedX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factor2 + parameters[2 + currentCameraNumber * 9][0];
					double projectedY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factor2 + parameters[3 + currentCameraNumber * 9][0];
					// Residual is observed minus predicted; the sign handling in the step update
					// further down depends on this convention.
					stepParameterResiduals[(N2 + p) * 2][0] = normalizedRefOuterPoints[aux][p][0] - projectedX;
					stepParameterResiduals[(N2 + p) * 2 + 1][0] = normalizedRefOuterPoints[aux][p][1] - projectedY;
				}
				// Advances the row base by this record's pair count so the next record's rows
				// follow without gaps.
				N2 += normalizedOuterPoints1[aux].length;
			}
			if (isCancelled())
				return null;
			// jacobian by central differences
			double[][] jacobian = new double[N * 2][numParameters];
			// Each row gets entries only in the columns of the two frames its record touches;
			// every other column of that row stays zero from allocation.
			int rowOffset = 0;
			for (int aux = 0; aux < normalizedOuterPoints1.length; aux++)
			{
				if (isCancelled())
					return null;
				for (int p = 0; p < normalizedOuterPoints1[aux].length; p++)
				{
					// Recomputed for every point. The blocks below overwrite initialK1, initialK2,
					// r11 and the axis matrices while perturbing, which is why the nominal
					// matrices are rebuilt at the start of each point.
					int currentCameraNumber = frameIndices[(int) observations[aux][1]] - 1;
					int finalCameraNumber = frameIndices[(int) observations[aux][0]] - 1;
					double coefficient1 = 1.0 - parameters[4 + currentCameraNumber * 9][0] - parameters[5 + currentCameraNumber * 9][0];
					double coefficient2 = 1.0 - parameters[4 + finalCameraNumber * 9][0] - parameters[5 + finalCameraNumber * 9][0];
					// Same three cases as in the residual pass, so the nominal mapping here
					// matches the one that produced the residual rows.
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK1[2][2] = 1.0;
						initialK1[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + finalCameraNumber * 9][0];
						initialK2[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK2[2][2] = 1.0;
						initialK2[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + currentCameraNumber * 9][0];
						rx1[0][0] = 1.0;
						rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						ry1[1][1] = 1.0;
						ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						rz1[2][2] = 1.0;
						rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK1[2][2] = 1.0;
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0];
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK2[2][2] = 1.0;
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0];
						rx1[0][0] = 1.0;
						rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						ry1[1][1] = 1.0;
						ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						rz1[2][2] = 1.0;
						rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK1[2][2] = 1.0;
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0];
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK2[2][2] = 1.0;
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0];
						rx1[0][0] = 1.0;
						rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						ry1[1][1] = 1.0;
						ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						rz1[2][2] = 1.0;
						rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false,
								true));
						rx1[0][0] = 1.0;
						rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						ry1[1][1] = 1.0;
						ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						rz1[2][2] = 1.0;
						rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						r11 = MatrixOperations.multiplyTransposed(firstRotationInverse, MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
								null, false, false, true);
					}
					// Nominal mapping for this point, rebuilt because the previous point's
					// perturbations left the shared matrices modified.
					SimpleMatrix invK2 = new SimpleMatrix(initialK2).invert();
					double[][] inverseK2 = MatrixOperations.toArray(invK2);
					double[][] homography = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, inverseK2, null, false, false, true), null, false, false, true);
					// tuple2 depends only on the camera-[0] frame's slots; the current-frame
					// blocks below reuse it unchanged, and the camera-[0] blocks recompute it
					// whenever they move that frame's centre or distortion.
					double dx1 = normalizedOuterPoints1[aux][p][0] - parameters[2 + finalCameraNumber * 9][0];
					double dy1 = normalizedOuterPoints1[aux][p][1] - parameters[3 + finalCameraNumber * 9][0];
					double r1 = Math.sqrt(dx1 * dx1 + dy1 * dy1) / imageWidthRefInnerPoints[aux];
					double factor1 = coefficient2 + parameters[4 + finalCameraNumber * 9][0] * r1 * r1 + parameters[5 + finalCameraNumber * 9][0] * r1 * r1 * r1 * r1;
					tuple2[0] = factor1 * dx1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factor1 * dy1 + parameters[3 + finalCameraNumber * 9][0];
					double dx2 = normalizedRefOuterPoints[aux][p][0] - parameters[2 + currentCameraNumber * 9][0];
					double dy2 = normalizedRefOuterPoints[aux][p][1] - parameters[3 + currentCameraNumber * 9][0];
					double r2 = Math.sqrt(dx2 * dx2 + dy2 * dy2) / imageWidthInnerPoints[aux];
					double factor2 = coefficient1 + parameters[4 + currentCameraNumber * 9][0] * r2 * r2 + parameters[5 + currentCameraNumber * 9][0] * r2 * r2 * r2 * r2;
					Homography.applyHomographyToPoint(homography, tuple2, tuple1);
					// fx of the current frame
					double stepFx = parameters[0 + currentCameraNumber * 9][0] * derivativeStep;
					// Proportional step: for fx = 1.333 it is 1.333e-5. A value of exactly zero
					// would give a zero step, so the fixed fallback is used.
					if (stepFx == 0.0)
						stepFx = derivativeStep / baseScale;
					// The camera-[1] frame's K sits in initialK2 when camera [0] is the reference
					// and in initialK1 otherwise, matching the assignments made when the nominal
					// matrices were built.
					if (finalCameraNumber == referenceFrame)
						initialK2[0][0] = parameters[0 + currentCameraNumber * 9][0] + stepFx;
					else if (currentCameraNumber == referenceFrame)
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0] + stepFx;
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0] + stepFx;
					// The inverse is taken again after every perturbation because initialK2 may be
					// the perturbed matrix.
					SimpleMatrix invFxPlus = new SimpleMatrix(initialK2).invert();
					double[][] invFxPlusData = MatrixOperations.toArray(invFxPlus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFxPlusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fxPlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factor2 + parameters[2 + currentCameraNumber * 9][0];
					double fxPlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factor2 + parameters[3 + currentCameraNumber * 9][0];
					// Minus side of the same perturbation; the derivative is (plus - minus) /
					// (2·step).
					if (finalCameraNumber == referenceFrame)
						initialK2[0][0] = parameters[0 + currentCameraNumber * 9][0] - stepFx;
					else if (currentCameraNumber == referenceFrame)
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0] - stepFx;
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0] - stepFx;
					SimpleMatrix invFxMinus = new SimpleMatrix(initialK2).invert();
					double[][] invFxMinusData = MatrixOperations.toArray(invFxMinus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFxMinusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fxMinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factor2 + parameters[2 + currentCameraNumber * 9][0];
					double fxMinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factor2 + parameters[3 + currentCameraNumber * 9][0];
					// Writes the x and y rows of this pair in the column of the camera-[1] frame's
					// fx.
					jacobian[(rowOffset + p) * 2][0 + currentCameraNumber * 9] = (fxPlusX - fxMinusX) / (2.0 * stepFx);
					jacobian[(rowOffset + p) * 2 + 1][0 + currentCameraNumber * 9] = (fxPlusY - fxMinusY) / (2.0 * stepFx);
					// fy of the current frame
					double stepFy = parameters[1 + currentCameraNumber * 9][0] * derivativeStep;
					if (stepFy == 0.0)
						stepFy = derivativeStep / baseScale;
					// fx is restored to its nominal value in the same statement group that moves
					// fy, so only one entry differs from nominal at a time. The later blocks
					// follow the same pattern and rely on running in this order.
					if (finalCameraNumber == referenceFrame)
					{
						initialK2[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + currentCameraNumber * 9][0] + stepFy;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0] + stepFy;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0] + stepFy;
					}
					SimpleMatrix invFyPlus = new SimpleMatrix(initialK2).invert();
					double[][] invFyPlusData = MatrixOperations.toArray(invFyPlus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFyPlusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fyPlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factor2 + parameters[2 + currentCameraNumber * 9][0];
					double fyPlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factor2 + parameters[3 + currentCameraNumber * 9][0];
					if (finalCameraNumber == referenceFrame)
					{
						initialK2[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + currentCameraNumber * 9][0] - stepFy;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0] - stepFy;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[0][0] = parameters[0 + currentCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0] - stepFy;
					}
					SimpleMatrix invFyMinus = new SimpleMatrix(initialK2).invert();
					double[][] invFyMinusData = MatrixOperations.toArray(invFyMinus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFyMinusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fyMinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factor2 + parameters[2 + currentCameraNumber * 9][0];
					double fyMinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factor2 + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][1 + currentCameraNumber * 9] = (fyPlusX - fyMinusX) / (2.0 * stepFy);
					jacobian[(rowOffset + p) * 2 + 1][1 + currentCameraNumber * 9] = (fyPlusY - fyMinusY) / (2.0 * stepFy);
					// cx of the current frame
					double stepCx = parameters[2 + currentCameraNumber * 9][0] * derivativeStep;
					if (stepCx == 0.0)
						stepCx = derivativeStep / baseScale;
					// Restores fy while moving cx. Moving cx also moves the undistortion centre on
					// the camera-[1] side, so the offset, radius and factor are recomputed with
					// the shifted centre.
					if (finalCameraNumber == referenceFrame)
					{
						initialK2[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK2[0][2] = parameters[2 + currentCameraNumber * 9][0] + stepCx;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0] + stepCx;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0] + stepCx;
					}
					SimpleMatrix invCxPlus = new SimpleMatrix(initialK2).invert();
					double[][] invCxPlusData = MatrixOperations.toArray(invCxPlus);
					double[][] homographyCxPlus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCxPlusData, null, false, false, true), null, false, false, true);
					// Only the x offset changes; dy2 from the nominal centre is reused.
					double dxCxPlus = normalizedRefOuterPoints[aux][p][0] - (parameters[2 + currentCameraNumber * 9][0] + stepCx);
					double radiusCxPlus = Math.sqrt(dxCxPlus * dxCxPlus + dy2 * dy2) / imageWidthInnerPoints[aux];
					double factorCxPlus = coefficient1 + parameters[4 + currentCameraNumber * 9][0] * radiusCxPlus * radiusCxPlus + parameters[5 + currentCameraNumber * 9][0] * radiusCxPlus * radiusCxPlus * radiusCxPlus * radiusCxPlus;
					Homography.applyHomographyToPoint(homographyCxPlus, tuple2, tuple1);
					// The shifted centre appears both in the offset and in the coordinate added
					// back.
					double cxPlusX = (tuple1[0] - (parameters[2 + currentCameraNumber * 9][0] + stepCx)) / factorCxPlus + (parameters[2 + currentCameraNumber * 9][0] + stepCx);
					double cxPlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factorCxPlus + parameters[3 + currentCameraNumber * 9][0];
					if (finalCameraNumber == referenceFrame)
					{
						initialK2[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK2[0][2] = parameters[2 + currentCameraNumber * 9][0] - stepCx;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0] - stepCx;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[1][1] = parameters[1 + currentCameraNumber * 9][0];
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0] - stepCx;
					}
					SimpleMatrix invCxMinus = new SimpleMatrix(initialK2).invert();
					double[][] invCxMinusData = MatrixOperations.toArray(invCxMinus);
					double[][] homographyCxMinus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCxMinusData, null, false, false, true), null, false, false, true);
					double dxCxMinus = normalizedRefOuterPoints[aux][p][0] - (parameters[2 + currentCameraNumber * 9][0] - stepCx);
					double radiusCxMinus = Math.sqrt(dxCxMinus * dxCxMinus + dy2 * dy2) / imageWidthInnerPoints[aux];
					double factorCxMinus = coefficient1 + parameters[4 + currentCameraNumber * 9][0] * radiusCxMinus * radiusCxMinus + parameters[5 + currentCameraNumber * 9][0] * radiusCxMinus * radiusCxMinus * radiusCxMinus * radiusCxMinus;
					Homography.applyHomographyToPoint(homographyCxMinus, tuple2, tuple1);
					double cxMinusX = (tuple1[0] - (parameters[2 + currentCameraNumber * 9][0] - stepCx)) / factorCxMinus + (parameters[2 + currentCameraNumber * 9][0] - stepCx);
					double cxMinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factorCxMinus + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][2 + currentCameraNumber * 9] = (cxPlusX - cxMinusX) / (2.0 * stepCx);
					jacobian[(rowOffset + p) * 2 + 1][2 + currentCameraNumber * 9] = (cxPlusY - cxMinusY) / (2.0 * stepCx);
					// cy of the current frame
					double stepCy = parameters[3 + currentCameraNumber * 9][0] * derivativeStep;
					if (stepCy == 0.0)
						stepCy = derivativeStep / baseScale;
					// Restores cx in the matrix while moving cy.
					if (finalCameraNumber == referenceFrame)
					{
						initialK2[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + currentCameraNumber * 9][0] + stepCy;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0] + stepCy;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0] + stepCy;
					}
					SimpleMatrix invCyPlus = new SimpleMatrix(initialK2).invert();
					double[][] invCyPlusData = MatrixOperations.toArray(invCyPlus);
					double[][] homographyCyPlus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCyPlusData, null, false, false, true), null, false, false, true);
					// Here the x offset uses the nominal cx and the y offset the shifted cy,
					// mirroring the cx block.
					double dxCyPlus = normalizedRefOuterPoints[aux][p][0] - parameters[2 + currentCameraNumber * 9][0];
					double dyCyPlus = normalizedRefOuterPoints[aux][p][1] - (parameters[3 + currentCameraNumber * 9][0] + stepCy);
					double radiusCyPlus = Math.sqrt(dxCyPlus * dxCyPlus + dyCyPlus * dyCyPlus) / imageWidthInnerPoints[aux];
					double factorCyPlus = coefficient1 + parameters[4 + currentCameraNumber * 9][0] * radiusCyPlus * radiusCyPlus + parameters[5 + currentCameraNumber * 9][0] * radiusCyPlus * radiusCyPlus * radiusCyPlus * radiusCyPlus;
					Homography.applyHomographyToPoint(homographyCyPlus, tuple2, tuple1);
					double cyPlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factorCyPlus + parameters[2 + currentCameraNumber * 9][0];
					double cyPlusY = (tuple1[1] - (parameters[3 + currentCameraNumber * 9][0] + stepCy)) / factorCyPlus + (parameters[3 + currentCameraNumber * 9][0] + stepCy);
					if (finalCameraNumber == referenceFrame)
					{
						initialK2[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + currentCameraNumber * 9][0] - stepCy;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0] - stepCy;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK1[0][2] = parameters[2 + currentCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0] - stepCy;
					}
					SimpleMatrix invCyMinus = new SimpleMatrix(initialK2).invert();
					double[][] invCyMinusData = MatrixOperations.toArray(invCyMinus);
					double[][] homographyCyMinus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCyMinusData, null, false, false, true), null, false, false, true);
					double dxCyMinus = normalizedRefOuterPoints[aux][p][0] - parameters[2 + currentCameraNumber * 9][0];
					double dyCyMinus = normalizedRefOuterPoints[aux][p][1] - (parameters[3 + currentCameraNumber * 9][0] - stepCy);
					double radiusCyMinus = Math.sqrt(dxCyMinus * dxCyMinus + dyCyMinus * dyCyMinus) / imageWidthInnerPoints[aux];
					double factorCyMinus = coefficient1 + parameters[4 + currentCameraNumber * 9][0] * radiusCyMinus * radiusCyMinus + parameters[5 + currentCameraNumber * 9][0] * radiusCyMinus * radiusCyMinus * radiusCyMinus * radiusCyMinus;
					Homography.applyHomographyToPoint(homographyCyMinus, tuple2, tuple1);
					double cyMinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factorCyMinus + parameters[2 + currentCameraNumber * 9][0];
					double cyMinusY = (tuple1[1] - (parameters[3 + currentCameraNumber * 9][0] - stepCy)) / factorCyMinus + (parameters[3 + currentCameraNumber * 9][0] - stepCy);
					jacobian[(rowOffset + p) * 2][3 + currentCameraNumber * 9] = (cyPlusX - cyMinusX) / (2.0 * stepCy);
					jacobian[(rowOffset + p) * 2 + 1][3 + currentCameraNumber * 9] = (cyPlusY - cyMinusY) / (2.0 * stepCy);
					// k1 of the current frame
					double stepK1 = parameters[4 + currentCameraNumber * 9][0] * derivativeStep;
					// k1 changes the constant term 1 - k1 - k2 as well as the r² term, so
					// d(factor)/dk1 = r² - 1; at r = 0.5 that is -0.75.
					if (stepK1 == 0.0)
						stepK1 = derivativeStep / baseScale;
					double baseK1Plus = 1.0 - (parameters[4 + currentCameraNumber * 9][0] + stepK1) - parameters[5 + currentCameraNumber * 9][0];
					// Restores cy so the matrix is nominal again before the distortion blocks,
					// which only change the factor.
					if (finalCameraNumber == referenceFrame)
						initialK2[1][2] = parameters[3 + currentCameraNumber * 9][0];
					else if (currentCameraNumber == referenceFrame)
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0];
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						initialK1[1][2] = parameters[3 + currentCameraNumber * 9][0];
					// Nominal K2 inverse and mapping, shared by both k1 samples and both k2
					// samples; invBaseData is also reused by this frame's rotation samples.
					SimpleMatrix invBase = new SimpleMatrix(initialK2).invert();
					double[][] invBaseData = MatrixOperations.toArray(invBase);
					double[][] homographyBase = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true);
					double dxBase = normalizedRefOuterPoints[aux][p][0] - parameters[2 + currentCameraNumber * 9][0];
					double dyBase = normalizedRefOuterPoints[aux][p][1] - parameters[3 + currentCameraNumber * 9][0];
					// Same value as r2, recomputed from the nominal centre.
					double radiusBase = Math.sqrt(dxBase * dxBase + dyBase * dyBase) / imageWidthInnerPoints[aux];
					double k1TermPlus = (parameters[4 + currentCameraNumber * 9][0] + stepK1) * radiusBase * radiusBase;
					double k2Term = parameters[5 + currentCameraNumber * 9][0] * radiusBase * radiusBase * radiusBase * radiusBase;
					double factorK1Plus = baseK1Plus + k1TermPlus + k2Term;
					// The same mapping is applied for plus and minus because only the divisor
					// differs between the two samples.
					Homography.applyHomographyToPoint(homographyBase, tuple2, tuple1);
					double k1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factorK1Plus + parameters[2 + currentCameraNumber * 9][0];
					double k1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factorK1Plus + parameters[3 + currentCameraNumber * 9][0];
					// Minus factor written out in full: constant term with k1 - step, plus (k1 -
					// step)·r² and the unchanged k2 term.
					double factorK1Minus = 1.0 - (parameters[4 + currentCameraNumber * 9][0] - stepK1) - parameters[5 + currentCameraNumber * 9][0]
							+ (parameters[4 + currentCameraNumber * 9][0] - stepK1) * radiusBase * radiusBase + k2Term;
					Homography.applyHomographyToPoint(homographyBase, tuple2, tuple1);
					double k1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factorK1Minus + parameters[2 + currentCameraNumber * 9][0];
					double k1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factorK1Minus + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][4 + currentCameraNumber * 9] = (k1PlusX - k1MinusX) / (2.0 * stepK1);
					jacobian[(rowOffset + p) * 2 + 1][4 + currentCameraNumber * 9] = (k1PlusY - k1MinusY) / (2.0 * stepK1);
					// k2 of the current frame
					double stepK2 = parameters[5 + currentCameraNumber * 9][0] * derivativeStep;
					// k2 also enters the constant term, so d(factor)/dk2 = r⁴ - 1; at r = 0.5 that
					// is -0.9375.
					if (stepK2 == 0.0)
						stepK2 = derivativeStep / baseScale;
					double baseK2Plus = 1.0 - parameters[4 + currentCameraNumber * 9][0] - (parameters[5 + currentCameraNumber * 9][0] + stepK2);
					double k1Term = parameters[4 + currentCameraNumber * 9][0] * radiusBase * radiusBase;
					double factorK2Plus = baseK2Plus + k1Term + (parameters[5 + currentCameraNumber * 9][0] + stepK2) * radiusBase * radiusBase * radiusBase * radiusBase;
					Homography.applyHomographyToPoint(homographyBase, tuple2, tuple1);
					double k2PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / factorK2Plus + parameters[2 + currentCameraNumber * 9][0];
					double k2PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / factorK2Plus + parameters[3 + currentCameraNumber * 9][0];
					// distortionFactor starts as the k2-minus factor. The rotation block below
					// overwrites it with the nominal factor before using it, and the camera-[0]
					// blocks further down divide by whatever value it then holds.
					double distortionFactor = 1.0 - parameters[4 + currentCameraNumber * 9][0] - (parameters[5 + currentCameraNumber * 9][0] - stepK2) + k1Term
							+ (parameters[5 + currentCameraNumber * 9][0] - stepK2) * radiusBase * radiusBase * radiusBase * radiusBase;
					Homography.applyHomographyToPoint(homographyBase, tuple2, tuple1);
					double k2MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double k2MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][5 + currentCameraNumber * 9] = (k2PlusX - k2MinusX) / (2.0 * stepK2);
					jacobian[(rowOffset + p) * 2 + 1][5 + currentCameraNumber * 9] = (k2PlusY - k2MinusY) / (2.0 * stepK2);
					// rotation of the current frame
					if (currentCameraNumber != referenceFrame)
					{
						// Rotation slots are perturbed only for a camera-[1] frame that is not the
						// reference.
						double stepRx = parameters[6 + currentCameraNumber * 9][0] * derivativeStep;
						if (stepRx == 0.0)
							stepRx = derivativeStep / baseScale;
						// Nominal constant term, used to rebuild the unperturbed camera-[1] factor
						// for the rotation samples.
						double baseFactor = 1.0 - parameters[4 + currentCameraNumber * 9][0] - parameters[5 + currentCameraNumber * 9][0];
						// Camera [0] is the reference: the camera-[1] rotation is rebuilt with the
						// first angle moved and then inverted, as in the residual pass. The other
						// two angles are rewritten with nominal values because earlier points or
						// blocks may have left them perturbed.
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							// Neither side is the reference: the moved first angle goes into the
							// inverted camera-[1] rotation, which is then combined with the
							// nominal camera-[0] rotation.
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0] + stepRx);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							// Must be formed before the scratch matrices are reloaded with the
							// camera-[0] angles.
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						// Rotation changes do not touch K, so the nominal invBaseData from the k1
						// block is reused.
						double[][] homographyRxPlus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true);
						// Nominal camera-[1] factor: constant term, k1Term and the unperturbed k2
						// term at radiusBase; it stays the divisor for every rotation sample of
						// this frame.
						distortionFactor = baseFactor + k1Term + parameters[5 + currentCameraNumber * 9][0] * radiusBase * radiusBase * radiusBase * radiusBase;
						Homography.applyHomographyToPoint(homographyRxPlus, tuple2, tuple1);
						double rxPlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rxPlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						// Same rebuild with the first angle moved the other way.
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0] - stepRx);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double rxMinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rxMinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						// Column of the camera-[1] frame's first angle.
						jacobian[(rowOffset + p) * 2][6 + currentCameraNumber * 9] = (rxPlusX - rxMinusX) / (2.0 * stepRx);
						jacobian[(rowOffset + p) * 2 + 1][6 + currentCameraNumber * 9] = (rxPlusY - rxMinusY) / (2.0 * stepRx);
						// Second angle: the same three-case rebuild, with slot 6 put back to
						// nominal and only slot 7 moved.
						double stepRy = parameters[7 + currentCameraNumber * 9][0] * derivativeStep;
						if (stepRy == 0.0)
							stepRy = derivativeStep / baseScale;
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0] + stepRy);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double ryPlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double ryPlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0] - stepRy);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double ryMinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double ryMinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						jacobian[(rowOffset + p) * 2][7 + currentCameraNumber * 9] = (ryPlusX - ryMinusX) / (2.0 * stepRy);
						jacobian[(rowOffset + p) * 2 + 1][7 + currentCameraNumber * 9] = (ryPlusY - ryMinusY) / (2.0 * stepRy);
						// Third angle: slots 6 and 7 nominal, slot 8 moved in both directions.
						double stepRz = parameters[8 + currentCameraNumber * 9][0] * derivativeStep;
						if (stepRz == 0.0)
							stepRz = derivativeStep / baseScale;
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0] + stepRz);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double rzPlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rzPlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0] - stepRz);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBaseData, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double rzMinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rzMinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						// Column of the camera-[1] frame's third angle; after this r11 and the
						// axis matrices still hold the last perturbed rotation.
						jacobian[(rowOffset + p) * 2][8 + currentCameraNumber * 9] = (rzPlusX - rzMinusX) / (2.0 * stepRz);
						jacobian[(rowOffset + p) * 2 + 1][8 + currentCameraNumber * 9] = (rzPlusY - rzMinusY) / (2.0 * stepRz);
					}
					// fx of the final frame
					double stepFx1 = parameters[0 + finalCameraNumber * 9][0] * derivativeStep;
					// Camera-[0] frame parameters follow. Their samples keep the camera-[1] side
					// fixed and divide by distortionFactor.
					if (stepFx1 == 0.0)
						stepFx1 = derivativeStep / baseScale;
					// Camera [0] is the reference: its K is initialK1. r11 is rebuilt from nominal
					// angles, because the rotation blocks above may have left a perturbed rotation
					// in it.
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + finalCameraNumber * 9][0] + stepFx1;
						rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
					}
					else if (currentCameraNumber == referenceFrame)
					{
						// Camera [1] is the reference: the camera-[0] K is initialK2, and r11 is
						// rebuilt as that frame's nominal rotation.
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0] + stepFx1;
						rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						// Neither side is the reference: the camera-[0] K is initialK2, and r11 is
						// rebuilt as the inverted camera-[1] rotation combined with the camera-[0]
						// rotation.
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0] + stepFx1;
						rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
						ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
						rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
						double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false,
								true));
						rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
						rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
						ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
						ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
						rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
						rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
						r11 = MatrixOperations.multiplyTransposed(firstRotationInverse, MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
								null, false, false, true);
					}
					// fx of the camera-[0] frame enters only through K, so the unchanged tuple2 is
					// mapped.
					SimpleMatrix invFx1Plus = new SimpleMatrix(initialK2).invert();
					double[][] invFx1PlusData = MatrixOperations.toArray(invFx1Plus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFx1PlusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fx1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double fx1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					if (finalCameraNumber == referenceFrame)
						initialK1[0][0] = parameters[0 + finalCameraNumber * 9][0] - stepFx1;
					else if (currentCameraNumber == referenceFrame)
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0] - stepFx1;
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0] - stepFx1;
					SimpleMatrix invFx1Minus = new SimpleMatrix(initialK2).invert();
					double[][] invFx1MinusData = MatrixOperations.toArray(invFx1Minus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFx1MinusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fx1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double fx1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					// Column of the camera-[0] frame's fx.
					jacobian[(rowOffset + p) * 2][0 + finalCameraNumber * 9] = (fx1PlusX - fx1MinusX) / (2.0 * stepFx1);
					jacobian[(rowOffset + p) * 2 + 1][0 + finalCameraNumber * 9] = (fx1PlusY - fx1MinusY) / (2.0 * stepFx1);
					// fy of the final frame
					double stepFy1 = parameters[1 + finalCameraNumber * 9][0] * derivativeStep;
					if (stepFy1 == 0.0)
						stepFy1 = derivativeStep / baseScale;
					// Restores fx and moves fy in whichever matrix holds the camera-[0] K.
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + finalCameraNumber * 9][0] + stepFy1;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0] + stepFy1;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0] + stepFy1;
					}
					SimpleMatrix invFy1Plus = new SimpleMatrix(initialK2).invert();
					double[][] invFy1PlusData = MatrixOperations.toArray(invFy1Plus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFy1PlusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fy1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double fy1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK1[1][1] = parameters[1 + finalCameraNumber * 9][0] - stepFy1;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0] - stepFy1;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK2[0][0] = parameters[0 + finalCameraNumber * 9][0];
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0] - stepFy1;
					}
					SimpleMatrix invFy1Minus = new SimpleMatrix(initialK2).invert();
					double[][] invFy1MinusData = MatrixOperations.toArray(invFy1Minus);
					Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invFy1MinusData, null, false, false, true), null, false, false, true), tuple2, tuple1);
					double fy1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double fy1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][1 + finalCameraNumber * 9] = (fy1PlusX - fy1MinusX) / (2.0 * stepFy1);
					jacobian[(rowOffset + p) * 2 + 1][1 + finalCameraNumber * 9] = (fy1PlusY - fy1MinusY) / (2.0 * stepFy1);
					// cx of the final frame
					double stepCx1 = parameters[2 + finalCameraNumber * 9][0] * derivativeStep;
					// Moving the camera-[0] cx moves both its K and the centre about which the [6]
					// point is distorted, so tuple2 is rebuilt with the shifted centre.
					if (stepCx1 == 0.0)
						stepCx1 = derivativeStep / baseScale;
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK1[0][2] = parameters[2 + finalCameraNumber * 9][0] + stepCx1;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0] + stepCx1;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0] + stepCx1;
					}
					SimpleMatrix invCx1Plus = new SimpleMatrix(initialK2).invert();
					double[][] invCx1PlusData = MatrixOperations.toArray(invCx1Plus);
					double[][] homographyCx1Plus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCx1PlusData, null, false, false, true), null, false, false, true);
					// New x offset and radius with the shifted centre; dy1 is unchanged.
					double dxCx1Plus = normalizedOuterPoints1[aux][p][0] - (parameters[2 + finalCameraNumber * 9][0] + stepCx1);
					double radiusCx1Plus = Math.sqrt(dxCx1Plus * dxCx1Plus + dy1 * dy1) / imageWidthRefInnerPoints[aux];
					double factorCx1Plus = coefficient2 + parameters[4 + finalCameraNumber * 9][0] * radiusCx1Plus * radiusCx1Plus + parameters[5 + finalCameraNumber * 9][0] * radiusCx1Plus * radiusCx1Plus * radiusCx1Plus * radiusCx1Plus;
					// tuple2 is overwritten here, and every later block rebuilds it before use, so
					// no block relies on the nominal value surviving.
					tuple2[0] = factorCx1Plus * dxCx1Plus + (parameters[2 + finalCameraNumber * 9][0] + stepCx1);
					tuple2[1] = factorCx1Plus * dy1 + parameters[3 + finalCameraNumber * 9][0];
					Homography.applyHomographyToPoint(homographyCx1Plus, tuple2, tuple1);
					double cx1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double cx1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK1[0][2] = parameters[2 + finalCameraNumber * 9][0] - stepCx1;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0] - stepCx1;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK2[1][1] = parameters[1 + finalCameraNumber * 9][0];
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0] - stepCx1;
					}
					SimpleMatrix invCx1Minus = new SimpleMatrix(initialK2).invert();
					double[][] invCx1MinusData = MatrixOperations.toArray(invCx1Minus);
					double[][] homographyCx1Minus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCx1MinusData, null, false, false, true), null, false, false, true);
					double dxCx1Minus = normalizedOuterPoints1[aux][p][0] - (parameters[2 + finalCameraNumber * 9][0] - stepCx1);
					double radiusCx1Minus = Math.sqrt(dxCx1Minus * dxCx1Minus + dy1 * dy1) / imageWidthRefInnerPoints[aux];
					double factorCx1Minus = coefficient2 + parameters[4 + finalCameraNumber * 9][0] * radiusCx1Minus * radiusCx1Minus + parameters[5 + finalCameraNumber * 9][0] * radiusCx1Minus * radiusCx1Minus * radiusCx1Minus * radiusCx1Minus;
					tuple2[0] = factorCx1Minus * dxCx1Minus + (parameters[2 + finalCameraNumber * 9][0] - stepCx1);
					tuple2[1] = factorCx1Minus * dy1 + parameters[3 + finalCameraNumber * 9][0];
					Homography.applyHomographyToPoint(homographyCx1Minus, tuple2, tuple1);
					double cx1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double cx1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][2 + finalCameraNumber * 9] = (cx1PlusX - cx1MinusX) / (2.0 * stepCx1);
					jacobian[(rowOffset + p) * 2 + 1][2 + finalCameraNumber * 9] = (cx1PlusY - cx1MinusY) / (2.0 * stepCx1);
					// cy of the final frame
					double stepCy1 = parameters[3 + finalCameraNumber * 9][0] * derivativeStep;
					// cy of the camera-[0] frame: same pattern with the y offset and the y centre.
					if (stepCy1 == 0.0)
						stepCy1 = derivativeStep / baseScale;
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + finalCameraNumber * 9][0] + stepCy1;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0] + stepCy1;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0] + stepCy1;
					}
					SimpleMatrix invCy1Plus = new SimpleMatrix(initialK2).invert();
					double[][] invCy1PlusData = MatrixOperations.toArray(invCy1Plus);
					double[][] homographyCy1Plus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCy1PlusData, null, false, false, true), null, false, false, true);
					// Nominal x offset, kept in dxBase1 for the k1, k2 and rotation samples below.
					double dxBase1 = normalizedOuterPoints1[aux][p][0] - parameters[2 + finalCameraNumber * 9][0];
					double dyCy1Plus = normalizedOuterPoints1[aux][p][1] - (parameters[3 + finalCameraNumber * 9][0] + stepCy1);
					double radiusCy1Plus = Math.sqrt(dxBase1 * dxBase1 + dyCy1Plus * dyCy1Plus) / imageWidthRefInnerPoints[aux];
					double factorCy1Plus = coefficient2 + parameters[4 + finalCameraNumber * 9][0] * radiusCy1Plus * radiusCy1Plus + parameters[5 + finalCameraNumber * 9][0] * radiusCy1Plus * radiusCy1Plus * radiusCy1Plus * radiusCy1Plus;
					tuple2[0] = factorCy1Plus * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factorCy1Plus * dyCy1Plus + (parameters[3 + finalCameraNumber * 9][0] + stepCy1);
					Homography.applyHomographyToPoint(homographyCy1Plus, tuple2, tuple1);
					double cy1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double cy1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					if (finalCameraNumber == referenceFrame)
					{
						initialK1[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK1[1][2] = parameters[3 + finalCameraNumber * 9][0] - stepCy1;
					}
					else if (currentCameraNumber == referenceFrame)
					{
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0] - stepCy1;
					}
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
					{
						initialK2[0][2] = parameters[2 + finalCameraNumber * 9][0];
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0] - stepCy1;
					}
					SimpleMatrix invCy1Minus = new SimpleMatrix(initialK2).invert();
					double[][] invCy1MinusData = MatrixOperations.toArray(invCy1Minus);
					double[][] homographyCy1Minus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invCy1MinusData, null, false, false, true), null, false, false, true);
					double dyCy1Minus = normalizedOuterPoints1[aux][p][1] - (parameters[3 + finalCameraNumber * 9][0] - stepCy1);
					double radiusCy1Minus = Math.sqrt(dxBase1 * dxBase1 + dyCy1Minus * dyCy1Minus) / imageWidthRefInnerPoints[aux];
					double factorCy1Minus = coefficient2 + parameters[4 + finalCameraNumber * 9][0] * radiusCy1Minus * radiusCy1Minus + parameters[5 + finalCameraNumber * 9][0] * radiusCy1Minus * radiusCy1Minus * radiusCy1Minus * radiusCy1Minus;
					tuple2[0] = factorCy1Minus * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factorCy1Minus * dyCy1Minus + (parameters[3 + finalCameraNumber * 9][0] - stepCy1);
					Homography.applyHomographyToPoint(homographyCy1Minus, tuple2, tuple1);
					double cy1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double cy1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][3 + finalCameraNumber * 9] = (cy1PlusX - cy1MinusX) / (2.0 * stepCy1);
					jacobian[(rowOffset + p) * 2 + 1][3 + finalCameraNumber * 9] = (cy1PlusY - cy1MinusY) / (2.0 * stepCy1);
					// k1 of the final frame
					double stepK1First = parameters[4 + finalCameraNumber * 9][0] * derivativeStep;
					// Camera-[0] k1: both samples share the nominal mapping, and only the factor
					// applied to the [6] point changes, so tuple2 is rebuilt for each sample.
					if (stepK1First == 0.0)
						stepK1First = derivativeStep / baseScale;
					double baseK1Plus1 = 1.0 - (parameters[4 + finalCameraNumber * 9][0] + stepK1First) - parameters[5 + finalCameraNumber * 9][0];
					// Restores cy in the matrix so the mapping is nominal again.
					if (finalCameraNumber == referenceFrame)
						initialK1[1][2] = parameters[3 + finalCameraNumber * 9][0];
					else if (currentCameraNumber == referenceFrame)
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0];
					else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						initialK2[1][2] = parameters[3 + finalCameraNumber * 9][0];
					// Nominal inverse reused by the k1, k2 and rotation samples of the camera-[0]
					// frame.
					SimpleMatrix invBase1 = new SimpleMatrix(initialK2).invert();
					double[][] invBase1Data = MatrixOperations.toArray(invBase1);
					double[][] homographyBase1 = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true);
					double dyBase1 = normalizedOuterPoints1[aux][p][1] - parameters[3 + finalCameraNumber * 9][0];
					// radiusBase1 equals r1 from the nominal centre.
					double radiusBase1 = Math.sqrt(dxBase1 * dxBase1 + dyBase1 * dyBase1) / imageWidthRefInnerPoints[aux];
					double k1TermPlus1 = (parameters[4 + finalCameraNumber * 9][0] + stepK1First) * radiusBase1 * radiusBase1;
					double k2Term1 = parameters[5 + finalCameraNumber * 9][0] * radiusBase1 * radiusBase1 * radiusBase1 * radiusBase1;
					double factorK1Plus1 = baseK1Plus1 + k1TermPlus1 + k2Term1;
					tuple2[0] = factorK1Plus1 * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factorK1Plus1 * dyBase1 + parameters[3 + finalCameraNumber * 9][0];
					Homography.applyHomographyToPoint(homographyBase1, tuple2, tuple1);
					double k1Plus1X = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double k1Plus1Y = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					// Minus factor in full: constant term with k1 - step, plus (k1 - step)·r² and
					// the unchanged k2 term.
					double factorK1Minus1 = 1.0 - (parameters[4 + finalCameraNumber * 9][0] - stepK1First) - parameters[5 + finalCameraNumber * 9][0]
							+ (parameters[4 + finalCameraNumber * 9][0] - stepK1First) * radiusBase1 * radiusBase1 + k2Term1;
					tuple2[0] = factorK1Minus1 * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factorK1Minus1 * dyBase1 + parameters[3 + finalCameraNumber * 9][0];
					Homography.applyHomographyToPoint(homographyBase1, tuple2, tuple1);
					double k1Minus1X = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double k1Minus1Y = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][4 + finalCameraNumber * 9] = (k1Plus1X - k1Minus1X) / (2.0 * stepK1First);
					jacobian[(rowOffset + p) * 2 + 1][4 + finalCameraNumber * 9] = (k1Plus1Y - k1Minus1Y) / (2.0 * stepK1First);
					// k2 of the final frame
					double stepK2First = parameters[5 + finalCameraNumber * 9][0] * derivativeStep;
					// k2 of the camera-[0] frame: the constant term and the r⁴ term change
					// together.
					if (stepK2First == 0.0)
						stepK2First = derivativeStep / baseScale;
					// Constant term with the plus step applied to k2.
					double baseK2Plus1 = 1.0 - parameters[4 + finalCameraNumber * 9][0] - (parameters[5 + finalCameraNumber * 9][0] + stepK2First);
					double k1Term1 = parameters[4 + finalCameraNumber * 9][0] * radiusBase1 * radiusBase1;
					double factorK2Plus1 = baseK2Plus1 + k1Term1 + (parameters[5 + finalCameraNumber * 9][0] + stepK2First) * radiusBase1 * radiusBase1 * radiusBase1 * radiusBase1;
					tuple2[0] = factorK2Plus1 * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factorK2Plus1 * dyBase1 + parameters[3 + finalCameraNumber * 9][0];
					Homography.applyHomographyToPoint(homographyBase1, tuple2, tuple1);
					double k2Plus1X = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double k2Plus1Y = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					double factorK2Minus1 = 1.0 - parameters[4 + finalCameraNumber * 9][0] - (parameters[5 + finalCameraNumber * 9][0] - stepK2First) + k1Term1
							+ (parameters[5 + finalCameraNumber * 9][0] - stepK2First) * radiusBase1 * radiusBase1 * radiusBase1 * radiusBase1;
					tuple2[0] = factorK2Minus1 * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
					tuple2[1] = factorK2Minus1 * dyBase1 + parameters[3 + finalCameraNumber * 9][0];
					Homography.applyHomographyToPoint(homographyBase1, tuple2, tuple1);
					double k2Minus1X = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
					double k2Minus1Y = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
					jacobian[(rowOffset + p) * 2][5 + finalCameraNumber * 9] = (k2Plus1X - k2Minus1X) / (2.0 * stepK2First);
					jacobian[(rowOffset + p) * 2 + 1][5 + finalCameraNumber * 9] = (k2Plus1Y - k2Minus1Y) / (2.0 * stepK2First);
					// rotation of the final frame
					if (finalCameraNumber != referenceFrame)
					{
						// Only a camera-[0] frame that is not the reference has rotation slots
						// perturbed here.
						double stepRx1 = parameters[6 + finalCameraNumber * 9][0] * derivativeStep;
						if (stepRx1 == 0.0)
							stepRx1 = derivativeStep / baseScale;
						// Nominal camera-[0] factor, used to rebuild tuple2 without distortion
						// perturbation for the rotation samples.
						double baseFactor1 = 1.0 - parameters[4 + finalCameraNumber * 9][0] - parameters[5 + finalCameraNumber * 9][0];
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							// Camera [1] is the reference: r11 holds only the camera-[0] rotation,
							// with its first angle moved.
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							// Neither side is the reference: the nominal camera-[1] rotation is
							// inverted first and then combined with the moved camera-[0] rotation.
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0] + stepRx1);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						// K is nominal again, so invBase1Data serves every camera-[0] rotation
						// sample.
						double[][] homographyRx1Plus = MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true);
						double factorRx1 = baseFactor1 + k1Term1 + parameters[5 + finalCameraNumber * 9][0] * radiusBase1 * radiusBase1 * radiusBase1 * radiusBase1;
						// tuple2 is rebuilt at nominal distortion because the k2 block left it at
						// the k2-minus value.
						tuple2[0] = factorRx1 * dxBase1 + parameters[2 + finalCameraNumber * 9][0];
						tuple2[1] = factorRx1 * dyBase1 + parameters[3 + finalCameraNumber * 9][0];
						Homography.applyHomographyToPoint(homographyRx1Plus, tuple2, tuple1);
						double rx1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rx1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0] - stepRx1);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double rx1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rx1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						// Column of the camera-[0] frame's first angle.
						jacobian[(rowOffset + p) * 2][6 + finalCameraNumber * 9] = (rx1PlusX - rx1MinusX) / (2.0 * stepRx1);
						jacobian[(rowOffset + p) * 2 + 1][6 + finalCameraNumber * 9] = (rx1PlusY - rx1MinusY) / (2.0 * stepRx1);
						// Second angle of the camera-[0] frame; slot 6 returns to nominal and only
						// slot 7 moves.
						double stepRy1 = parameters[7 + finalCameraNumber * 9][0] * derivativeStep;
						if (stepRy1 == 0.0)
							stepRy1 = derivativeStep / baseScale;
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0] + stepRy1);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double ry1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double ry1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0] - stepRy1);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0]);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double ry1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double ry1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						jacobian[(rowOffset + p) * 2][7 + finalCameraNumber * 9] = (ry1PlusX - ry1MinusX) / (2.0 * stepRy1);
						jacobian[(rowOffset + p) * 2 + 1][7 + finalCameraNumber * 9] = (ry1PlusY - ry1MinusY) / (2.0 * stepRy1);
						// Third angle of the camera-[0] frame; slots 6 and 7 nominal, slot 8 moved
						// both ways.
						double stepRz1 = parameters[8 + finalCameraNumber * 9][0] * derivativeStep;
						if (stepRz1 == 0.0)
							stepRz1 = derivativeStep / baseScale;
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0] + stepRz1);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double rz1PlusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rz1PlusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						if (finalCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							r11 = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true));
						}
						else if (currentCameraNumber == referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							r11 = MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true);
						}
						else if (currentCameraNumber != referenceFrame && finalCameraNumber != referenceFrame)
						{
							rx1[1][1] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + currentCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + currentCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + currentCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + currentCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][1] = Math.cos(parameters[8 + currentCameraNumber * 9][0]);
							rz1[0][1] = Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							rz1[1][0] = -Math.sin(parameters[8 + currentCameraNumber * 9][0]);
							double[][] firstRotationInverse = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false,
									false, true));
							rx1[1][1] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][2] = Math.cos(parameters[6 + finalCameraNumber * 9][0]);
							rx1[1][2] = Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							rx1[2][1] = -Math.sin(parameters[6 + finalCameraNumber * 9][0]);
							ry1[0][0] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][2] = Math.cos(parameters[7 + finalCameraNumber * 9][0]);
							ry1[0][2] = -Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							ry1[2][0] = Math.sin(parameters[7 + finalCameraNumber * 9][0]);
							rz1[0][0] = Math.cos(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							rz1[1][1] = Math.cos(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							rz1[0][1] = Math.sin(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							rz1[1][0] = -Math.sin(parameters[8 + finalCameraNumber * 9][0] - stepRz1);
							r11 = MatrixOperations.multiplyTransposed(firstRotationInverse,
									MatrixOperations.multiplyTransposed(rz1, MatrixOperations.multiplyTransposed(rx1, ry1, null, false, false, true), null, false, false, true),
									null, false, false, true);
						}
						Homography.applyHomographyToPoint(MatrixOperations.multiplyTransposed(initialK1, MatrixOperations.multiplyTransposed(r11, invBase1Data, null, false, false, true), null, false, false, true), tuple2, tuple1);
						double rz1MinusX = (tuple1[0] - parameters[2 + currentCameraNumber * 9][0]) / distortionFactor + parameters[2 + currentCameraNumber * 9][0];
						double rz1MinusY = (tuple1[1] - parameters[3 + currentCameraNumber * 9][0]) / distortionFactor + parameters[3 + currentCameraNumber * 9][0];
						jacobian[(rowOffset + p) * 2][8 + finalCameraNumber * 9] = (rz1PlusX - rz1MinusX) / (2.0 * stepRz1);
						jacobian[(rowOffset + p) * 2 + 1][8 + finalCameraNumber * 9] = (rz1PlusY - rz1MinusY) / (2.0 * stepRz1);
					}
				}
				// rowOffset mirrors N2 in the residual pass, so residual rows and Jacobian rows
				// refer to the same pairs.
				rowOffset += normalizedOuterPoints1[aux].length;
			}
			if (isCancelled())
				return null;
			// trust-region step mixing the steepest-descent (Cauchy) step and the Gauss-Newton step
			double[][] jacobianT = MatrixOperations.transpose(jacobian);
			// With residuals observed - predicted and the Jacobian taken of the predicted points,
			// g = Jᵀr is the negative of the gradient of the cost 0.5·|r|².
			double[][] gradient = MatrixOperations.multiplyTransposed(jacobianT, stepParameterResiduals, null, false, false, true);
			double[][] gradientT = MatrixOperations.transpose(gradient);
			// gᵀg, the squared length of g.
			double[][] gradientNormSquared = MatrixOperations.multiplyTransposed(gradientT, gradient, null, false, false, true);
			// Parameter-by-parameter curvature matrix formed from the Jacobian and its transpose;
			// it serves both the Cauchy length and the Newton step.
			double[][] hessian = MatrixOperations.multiplyTransposed(jacobian, null, jacobianT, true, false, true);
			// gᵀHg, the curvature of the model along g.
			double[][] curvature = MatrixOperations.multiplyTransposed(gradientT, MatrixOperations.multiplyTransposed(hessian, gradient, null, false, false, true), null, false, false, true);
			double[][] cauchyStep = new double[parameters.length][1];
			// Cauchy step -(gᵀg / gᵀHg)·g, the model minimiser along g. Because the update below
			// subtracts the step and g points against the cost gradient, the parameters move
			// downhill.
			for (int i = 0; i < parameters.length; i++)
				cauchyStep[i][0] = -(gradientNormSquared[0][0] / curvature[0][0]) * gradient[i][0];
			// Size of the Cauchy step as sumSquaredXNorm measures it; this is what is compared
			// with lambda.
			double cauchyNorm = GeometryUtils.sumSquaredXNorm(cauchyStep);
			int hasInverse = 1;
			// A null inverse is taken as a singular curvature matrix; then only the Cauchy step is
			// available.
			double[][] hessianInverse = MatrixOperations.inverse(hessian);
			if (hessianInverse == null)
				hasInverse = 0;
			double[][] step = new double[parameters.length][1];
			if (hasInverse != 0)
			{
				// Newton step -H⁻¹g; subtracting it from the parameters gives the Gauss-Newton
				// update.
				double[][] newtonStep = MatrixOperations.multiplyTransposed(hessianInverse, gradient, null, false, false, true);
				for (int i = 0; i < parameters.length; i++)
					newtonStep[i][0] = -newtonStep[i][0];
				if (isCancelled())
					return null;
				// Even the Cauchy step reaches the radius: it is shrunk to size lambda along its
				// own direction.
				if (cauchyNorm >= lambda)
				{
					double scale = lambda / cauchyNorm;
					for (int i = 0; i < parameters.length; i++)
						step[i][0] = scale * cauchyStep[i][0];
				}
				else
				{
					// Otherwise the step moves from the Cauchy point towards the Newton point
					// along their difference.
					double[][] difference = new double[parameters.length][1];
					for (int i = 0; i < parameters.length; i++)
						difference[i][0] = newtonStep[i][0] - cauchyStep[i][0];
					// scale - 1 is the fraction of the Cauchy-to-Newton leg taken. Example: lambda
					// 0.001, cauchyNorm 0.0004 and a difference size of 0.002 give scale 1.3, so
					// 30% of the leg; a difference size of 0.0005 would give 2.2, capped to 2, the
					// full Newton step.
					double scale = (lambda - cauchyNorm) / GeometryUtils.sumSquaredXNorm(difference) + 1.0;
					if (scale > 2.0)
						scale = 2.0;
					for (int i = 0; i < parameters.length; i++)
						step[i][0] = cauchyStep[i][0] + (scale - 1.0) * difference[i][0];
				}
			}
			else
			{
				if (isCancelled())
					return null;
				if (cauchyNorm >= lambda)
				{
					double scale = lambda / cauchyNorm;
					for (int i = 0; i < parameters.length; i++)
						step[i][0] = scale * cauchyStep[i][0];
				}
				else
				{
					// Without an inverse, a Cauchy step smaller than lambda is taken whole.
					double scale = 1.0;
					for (int i = 0; i < parameters.length; i++)
						step[i][0] = scale * cauchyStep[i][0];
				}
			}
			double[][] stepT = MatrixOperations.transpose(step);
			double[][] stepDotGradient = MatrixOperations.multiplyTransposed(stepT, gradient, null, false, false, true);
			double[][] stepCurvature = MatrixOperations.multiplyTransposed(stepT, MatrixOperations.multiplyTransposed(hessian, step, null, false, false, true), null, false, false, true);
			// Drop in 0.5·|r|² the quadratic model predicts when the step is subtracted: -sᵀg -
			// 0.5·sᵀHs.
			double predictedReduction = -stepDotGradient[0][0] - 0.5 * stepCurvature[0][0];
			double[][] trialParameters = new double[parameters.length][parameters[0].length];
			// Candidate parameters; the current vector is kept until the step is accepted.
			for (int i = 0; i < step.length; i++)
				trialParameters[i][0] = parameters[i][0] - step[i][0];
			if (isCancelled())
				return null;
			// Ratio of actual to predicted drop. halfSquaredError uses the same 0.5 factor as the
			// model, so a perfectly quadratic cost gives exactly 1.
			double gainRatio = (halfSquaredError(normalizedOuterPoints1, normalizedRefOuterPoints, parameters, imageWidthInnerPoints, imageWidthRefInnerPoints, observations, frameIndices, referenceFrame)
					- halfSquaredError(normalizedOuterPoints1, normalizedRefOuterPoints, trialParameters, imageWidthInnerPoints, imageWidthRefInnerPoints, observations, frameIndices, referenceFrame))
					/ predictedReduction;
			// A step is accepted only when it achieves more than a quarter of the predicted drop.
			if (gainRatio > 0.25)
			{
				// RMS of the accepted parameters, for the log and the convergence test.
				costDelta = rmsError(normalizedOuterPoints1, normalizedRefOuterPoints, trialParameters, imageWidthInnerPoints, imageWidthRefInnerPoints, observations, frameIndices, referenceFrame);
				// Model and cost agree well: the radius doubles for the next iteration.
				if (gainRatio > 0.75)
					lambda *= 2.0;
				// Divided by the scale to report pixels: an RMS of 0.0005 at scale 1/1500 is
				// logged as 0.75.
				ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
						+ count + " RMS " + AstroPixelProcessor.numberFormat.format(costDelta / normalizationScale));
				parameters = trialParameters;
				// A relative change under 1e-5 stops the fit. Example: 0.0100 to 0.00999995
				// changes by 5e-8, relative 5e-6, so the loop ends with this step kept.
				if (Math.abs((costDelta - lastRMSError) / costDelta) < 1e-05)
				{
					ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
							+ count + " convergence criterium reached");
					break;
				}
			}
			else
			{
				ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
						+ count + " decreasing trust region size");
				// Rejected: the radius is quartered and the next iteration recomputes residuals
				// and Jacobian at the same parameters.
				lambda /= 4.0;
				// From the starting 0.001, five rejections in a row without growth give
				// 0.001/1024, about 9.8e-7, and end the fit with the last accepted parameters.
				if (lambda < 1e-06)
				{
					ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration "
							+ count + " convergence criterium reached");
					break;
				}
			}
		}
		// back to pixel units
		double[][] solvedParameters = new double[parameters.length][1];
		// Undoes the radius scaling so the final error check runs fully in pixels; r is
		// unaffected.
		for (int i = 0; i < normalizedOuterPoints1.length; i++)
		{
			imageWidthInnerPoints[i] /= normalizationScale;
			imageWidthRefInnerPoints[i] /= normalizationScale;
		}
		for (int i = 0; i < numFrames; i++)
		{
			// Focal lengths and centres scale back with the coordinates.
			solvedParameters[0 + i * 9][0] = parameters[0 + i * 9][0] / normalizationScale;
			solvedParameters[1 + i * 9][0] = parameters[1 + i * 9][0] / normalizationScale;
			solvedParameters[2 + i * 9][0] = parameters[2 + i * 9][0] / normalizationScale;
			solvedParameters[3 + i * 9][0] = parameters[3 + i * 9][0] / normalizationScale;
			// k1 and k2 multiply powers of the ratio r, so they carry no units and are copied as
			// they are.
			solvedParameters[4 + i * 9][0] = parameters[4 + i * 9][0];
			solvedParameters[5 + i * 9][0] = parameters[5 + i * 9][0];
			// Rotation slots are copied for every frame except the last, which has only six slots;
			// angles carry no units.
			if (i != numFrames - 1)
			{
				solvedParameters[6 + i * 9][0] = parameters[6 + i * 9][0];
				solvedParameters[7 + i * 9][0] = parameters[7 + i * 9][0];
				solvedParameters[8 + i * 9][0] = parameters[8 + i * 9][0];
			}
		}
		// The original pixel arrays, not the scaled copies, so the final RMS is in pixels.
		double[][][] rawPoints1 = new double[observations.length][][];
		double[][][] rawPoints2 = new double[observations.length][][];
		for (int i = 0; i < observations.length; i++)
		{
			rawPoints1[i] = (double[][]) observations[i][6];
			rawPoints2[i] = (double[][]) observations[i][7];
		}
		// Pixel points, pixel intrinsics and restored radii; this is the error placed in the
		// result.
		double finalError = rmsError(rawPoints1, rawPoints2, solvedParameters, imageWidthInnerPoints, imageWidthRefInnerPoints, observations, frameIndices, referenceFrame);
		Object[] result = new Object[5];
		// Indexed by camera number from 0 to lastCameraNumber, not by frame slot.
		double[][] solvedIntrinsics = new double[lastCameraNumber + 1][];
		double[][][] solvedK = new double[lastCameraNumber + 1][3][3];
		double[][][] solvedR = new double[lastCameraNumber + 1][3][3];
		for (int i = 0; i <= lastCameraNumber; i++)
		{
			if (frameIndices[i] != 0)
			{
				// Radius of the first record that names this camera, compared directly with the
				// camera numbers in [0] and [1]; stays -1 if no record names it.
				double imageRadius = -1.0;
				for (int j = 0; j < observations.length; j++)
				{
					if ((int) observations[j][0] == i)
					{
						// Camera on the [0] side: radius from its fields [2] and [3].
						imageRadius = imageWidthRefInnerPoints[j];
						break;
					}
					if ((int) observations[j][1] == i)
					{
						// Camera on the [1] side: radius from its fields [4] and [5].
						imageRadius = imageWidthInnerPoints[j];
						break;
					}
				}
				int frame = frameIndices[i] - 1;
				// Eleven-element vector: [0] cx, [1] cy, [2] the constant term 1 - k1 - k2, [4]
				// k1, [6] k2, [9] the pixel radius r was measured against, [10] the camera number;
				// the other positions stay 0.
				solvedIntrinsics[i] = new double[11];
				solvedIntrinsics[i][0] = solvedParameters[2 + frame * 9][0];
				solvedIntrinsics[i][1] = solvedParameters[3 + frame * 9][0];
				solvedIntrinsics[i][2] = 1.0 - solvedParameters[4 + frame * 9][0] - solvedParameters[5 + frame * 9][0];
				// Read from the normalised vector; the values equal the pixel copy because k1 and
				// k2 were not rescaled.
				solvedIntrinsics[i][4] = parameters[4 + frame * 9][0];
				solvedIntrinsics[i][6] = parameters[5 + frame * 9][0];
				solvedIntrinsics[i][9] = imageRadius;
				solvedIntrinsics[i][10] = i;
				// Pixel-unit K of this camera from the solved focal lengths and centre.
				solvedK[i][0][0] = solvedParameters[0 + frame * 9][0];
				solvedK[i][1][1] = solvedParameters[1 + frame * 9][0];
				solvedK[i][2][2] = 1.0;
				solvedK[i][0][2] = solvedParameters[2 + frame * 9][0];
				solvedK[i][1][2] = solvedParameters[3 + frame * 9][0];
				// Frames other than the reference get their solved angles back as a matrix; the
				// reference keeps the rotation matrix it was given.
				if (frame != referenceFrame)
				{
					double[] rotationVector = new double[3];
					rotationVector[0] = solvedParameters[6 + frame * 9][0];
					rotationVector[1] = solvedParameters[7 + frame * 9][0];
					rotationVector[2] = solvedParameters[8 + frame * 9][0];
					double[][] rotationMatrix = RotationConverter.anglesToMatrix(rotationVector);
					solvedR[i] = rotationMatrix;
				}
				else
					solvedR[i] = points[i];
			}
			else
			{
				// Cameras outside the fit get defaults copied element by element from
				// Distortion.distortionParams, and their input K and rotation are passed through,
				// null included.
				solvedIntrinsics[i] = new double[11];
				solvedIntrinsics[i][0] = Distortion.distortionParams[0];
				solvedIntrinsics[i][1] = Distortion.distortionParams[1];
				solvedIntrinsics[i][2] = Distortion.distortionParams[2];
				solvedIntrinsics[i][4] = Distortion.distortionParams[4];
				solvedIntrinsics[i][6] = Distortion.distortionParams[6];
				solvedIntrinsics[i][9] = Distortion.distortionParams[9];
				solvedIntrinsics[i][10] = i;
				solvedK[i] = intrinsics[i];
				solvedR[i] = points[i];
			}
		}
		// Result layout: [0] per-camera distortion vectors, [1] K matrices, [2] rotation matrices,
		// [3] pixel RMS, [4] the pair count N, the same shape as the early return.
		result[0] = solvedIntrinsics;
		result[1] = solvedK;
		result[2] = solvedR;
		result[3] = finalError;
		result[4] = N;
		return result;
	}

	// Each plane occupies 9 rows of parameters: fx, fy, cx, cy, two radial distortion
	// coefficients and three rotation angles.
	private double rmsError(double[][][] points1, double[][][] points2, double[][] parameters, double[] maximal_distances1, double[] maximal_distances2,
		Object[][] observations, int[] correspondence, int terminating_index) {
		// Rebuilds for every record the mapping fitAllFrames uses, predicts each points2 entry
		// from its points1 partner and returns the root mean square of the prediction errors per
		// pair. Units are whatever the points, parameters and radii share. maximal_distances1 is
		// the radius for the points2 side and maximal_distances2 for the points1 side.
		double[][] lK = new double[3][3];
		double[][] lK2 = new double[3][3];
		// distortedCoords_r1 holds the distorted points1 entry; distortedCoords_r2 receives it
		// after mapping.
		double[] distortedCoords_r2 = new double[2];
		double[] distortedCoords_r1 = new double[2];
		double rms = 0.0;
		// Scratch axis matrices reused across records; entries never written keep their zeros.
		double[][] R1 = new double[3][3];
		double[][] R2 = new double[3][3];
		double[][] R3 = new double[3][3];
		double[][] easyE = null;
		// Number of pairs summed; if every list is empty it stays 0 and the result is NaN from
		// 0.0/0.
		int n = 0;
		for (int i = 0; i < points1.length; i++) {
			// correspondence maps camera numbers to 1-based frames, and terminating_index is the
			// reference frame slot.
			int second_plane_id = correspondence[((Integer) observations[i][1]).intValue()] - 1;
			int first_plane_id = correspondence[((Integer) observations[i][0]).intValue()] - 1;

			// Constant terms of both factors, so that each factor equals 1 at r = 1.
			double normalization_multiplier2 = 1 - parameters[4 + second_plane_id * 9][0] - parameters[5 + second_plane_id * 9][0];
			double normalization_multiplier1 = 1 - parameters[4 + first_plane_id * 9][0] - parameters[5 + first_plane_id * 9][0];
			
			// Same three cases as the residual pass in fitAllFrames: reference on the points1
			// side, on the points2 side, or on neither. They have to match for the gain ratio and
			// the Jacobian to describe one model.
			if(first_plane_id == terminating_index){
				lK[0][0] = parameters[0 + first_plane_id * 9][0];
				lK[1][1] = parameters[1 + first_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + first_plane_id * 9][0];
				lK[1][2] = parameters[3 + first_plane_id * 9][0];

				lK2[0][0] = parameters[0 + second_plane_id * 9][0];
				lK2[1][1] = parameters[1 + second_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + second_plane_id * 9][0];
				lK2[1][2] = parameters[3 + second_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				// Inverse of the points2-side rotation, as in the residual pass.
				easyE = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
			}
			else if(second_plane_id == terminating_index){
				// Reference on the points2 side: its K is outer, and the points1 frame's rotation
				// is used without inversion.
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];

				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true);
			}
			else if(first_plane_id != terminating_index && second_plane_id != terminating_index){
				// Neither side is the reference: the points2 rotation is inverted and combined
				// with the points1 rotation.
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];
				
				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				// Formed before R1, R2 and R3 are reloaded with the points1 frame's angles.
				double[][] easyC = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(easyC, MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true), null,
					false, false, true);
			}
			// lK2 is inverted via EJML; T = lK · easyE · inverse(lK2) maps distorted points1
			// coordinates into the points2 image.
			SimpleMatrix matrix = new SimpleMatrix(lK2).invert();
			double[][] invertedK2 = MatrixOperations.toArray(matrix);
			double[][] T = MatrixOperations.multiplyTransposed(lK, MatrixOperations.multiplyTransposed(easyE, invertedK2, null, false, false, true), null, false, false, true);
			// Cleared so the next record must set it through one of the three branches.
			easyE = null;
			for (int k = 0; k < points1[i].length; k++) {
				double x = points1[i][k][0] - parameters[2 + first_plane_id * 9][0];
				double y = points1[i][k][1] - parameters[3 + first_plane_id * 9][0];
				// The points1 radius uses maximal_distances2, the [2]/[3] radius in fitAllFrames.
				double r = Math.sqrt(x * x + y * y) / maximal_distances2[i];

				// Example: k1 = 0.1, k2 = 0.02 at r = 1 gives 1 - 0.12 + 0.1 + 0.02 = 1.
				double distortion_multiplier = normalization_multiplier1 + parameters[4 + first_plane_id * 9][0] * r * r
					+ parameters[5 + first_plane_id * 9][0] * r * r * r * r;
				distortedCoords_r1[0] = distortion_multiplier * x + parameters[2 + first_plane_id * 9][0];
				distortedCoords_r1[1] = distortion_multiplier * y + parameters[3 + first_plane_id * 9][0];

				x = points2[i][k][0] - parameters[2 + second_plane_id * 9][0];
				y = points2[i][k][1] - parameters[3 + second_plane_id * 9][0];
				// The points2 factor is evaluated at the observed points2 entry itself.
				r = Math.sqrt(x * x + y * y) / maximal_distances1[i];
				distortion_multiplier = normalization_multiplier2 + parameters[4 + second_plane_id * 9][0] * r * r
					+ parameters[5 + second_plane_id * 9][0] * r * r * r * r;
				Homography.applyHomographyToPoint(T, distortedCoords_r1, distortedCoords_r2);
				// Undistorts the mapped point by dividing its offset from the points2 centre by
				// that factor.
				x = (distortedCoords_r2[0] - parameters[2 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[2 + second_plane_id * 9][0];
				y = (distortedCoords_r2[1] - parameters[3 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[3 + second_plane_id * 9][0];
				// Observed minus predicted, squared and summed over x and y.
				double x0 = points2[i][k][0] - x;
				double y0 = points2[i][k][1] - y;
				rms += (x0 * x0 + y0 * y0);
			}
			n += points1[i].length;
		}
		// Example: two pairs with squared distances 0.5 and 1.5 give sqrt(2.0 / 2) = 1.0.
		return Math.sqrt(rms/n);
	}

	/**
	 * Same model and loop as rmsError, but returns half the plain sum of squared distances without
	 * dividing by the pair count, which matches the 0.5·|r|² cost the trust-region model predicts;
	 * an empty input gives 0.
	 */
	private double halfSquaredError(double[][][] points1, double[][][] points2, double[][] parameters, double[] maximal_distances1, double[] maximal_distances2,
		Object[][] observations, int[] correspondence, int terminating_index) {
		double[][] lK = new double[3][3];
		double[][] lK2 = new double[3][3];
		double[] distortedCoords_r2 = new double[2];
		double[] distortedCoords_r1 = new double[2];
		double rms = 0.0;
		double[][] R1 = new double[3][3];
		double[][] R2 = new double[3][3];
		double[][] R3 = new double[3][3];
		double[][] easyE = null;
		for (int i = 0; i < points1.length; i++) {
			int second_plane_id = correspondence[((Integer) observations[i][1]).intValue()] - 1;
			int first_plane_id = correspondence[((Integer) observations[i][0]).intValue()] - 1;
			double normalization_multiplier2 = 1 - parameters[4 + second_plane_id * 9][0] - parameters[5 + second_plane_id * 9][0];
			double normalization_multiplier1 = 1 - parameters[4 + first_plane_id * 9][0] - parameters[5 + first_plane_id * 9][0];
			
			if(first_plane_id == terminating_index){
				lK[0][0] = parameters[0 + first_plane_id * 9][0];
				lK[1][1] = parameters[1 + first_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + first_plane_id * 9][0];
				lK[1][2] = parameters[3 + first_plane_id * 9][0];

				lK2[0][0] = parameters[0 + second_plane_id * 9][0];
				lK2[1][1] = parameters[1 + second_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + second_plane_id * 9][0];
				lK2[1][2] = parameters[3 + second_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				easyE = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
			}
			else if(second_plane_id == terminating_index){
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];

				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true);
			}
			else if(first_plane_id != terminating_index && second_plane_id != terminating_index){
				lK[0][0] = parameters[0 + second_plane_id * 9][0];
				lK[1][1] = parameters[1 + second_plane_id * 9][0];
				lK[2][2] = 1;
				lK[0][2] = parameters[2 + second_plane_id * 9][0];
				lK[1][2] = parameters[3 + second_plane_id * 9][0];
				
				lK2[0][0] = parameters[0 + first_plane_id * 9][0];
				lK2[1][1] = parameters[1 + first_plane_id * 9][0];
				lK2[2][2] = 1;
				lK2[0][2] = parameters[2 + first_plane_id * 9][0];
				lK2[1][2] = parameters[3 + first_plane_id * 9][0];
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + second_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + second_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + second_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + second_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + second_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + second_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + second_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + second_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + second_plane_id * 9][0]);
				
				double[][] easyC = MatrixOperations.inverse(MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true));
				
				R1[0][0] = 1;
				R1[1][1] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[2][2] = Math.cos(parameters[6 + first_plane_id * 9][0]);
				R1[1][2] = Math.sin(parameters[6 + first_plane_id * 9][0]);
				R1[2][1] = -Math.sin(parameters[6 + first_plane_id * 9][0]);
				
				R2[1][1] = 1;
				R2[0][0] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[2][2] = Math.cos(parameters[7 + first_plane_id * 9][0]);
				R2[0][2] = -Math.sin(parameters[7 + first_plane_id * 9][0]);
				R2[2][0] = Math.sin(parameters[7 + first_plane_id * 9][0]);
				
				R3[2][2] = 1;
				R3[0][0] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[1][1] = Math.cos(parameters[8 + first_plane_id * 9][0]);
				R3[0][1] = Math.sin(parameters[8 + first_plane_id * 9][0]);
				R3[1][0] = -Math.sin(parameters[8 + first_plane_id * 9][0]);
				
				easyE = MatrixOperations.multiplyTransposed(easyC, MatrixOperations.multiplyTransposed(R3, MatrixOperations.multiplyTransposed(R1, R2, null, false, false, true), null, false, false, true), null,
					false, false, true);
			}
			SimpleMatrix matrix = new SimpleMatrix(lK2).invert();
			double[][] P2 = MatrixOperations.toArray(matrix);
			// P is lK · easyE · inverse(lK2), the same mapping as T in rmsError.
			double[][] P = MatrixOperations.multiplyTransposed(lK, MatrixOperations.multiplyTransposed(easyE, P2, null, false, false, true), null, false, false, true);
			easyE = null;
			for (int k = 0; k < points1[i].length; k++) {
				double x = points1[i][k][0] - parameters[2 + first_plane_id * 9][0];
				double y = points1[i][k][1] - parameters[3 + first_plane_id * 9][0];
				// The points1 radius again uses maximal_distances2, so both error functions
				// measure r identically.
				double r = Math.sqrt(x * x + y * y) / maximal_distances2[i];
				double distortion_multiplier = normalization_multiplier1 + parameters[4 + first_plane_id * 9][0] * r * r
					+ parameters[5 + first_plane_id * 9][0] * r * r * r * r;
				distortedCoords_r1[0] = distortion_multiplier * x + parameters[2 + first_plane_id * 9][0];
				distortedCoords_r1[1] = distortion_multiplier * y + parameters[3 + first_plane_id * 9][0];
				x = points2[i][k][0] - parameters[2 + second_plane_id * 9][0];
				y = points2[i][k][1] - parameters[3 + second_plane_id * 9][0];
				r = Math.sqrt(x * x + y * y) / maximal_distances1[i];
				distortion_multiplier = normalization_multiplier2 + parameters[4 + second_plane_id * 9][0] * r * r
					+ parameters[5 + second_plane_id * 9][0] * r * r * r * r;
				Homography.applyHomographyToPoint(P, distortedCoords_r1, distortedCoords_r2);
				x = (distortedCoords_r2[0] - parameters[2 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[2 + second_plane_id * 9][0];
				y = (distortedCoords_r2[1] - parameters[3 + second_plane_id * 9][0]) / (distortion_multiplier) + parameters[3 + second_plane_id * 9][0];
				double x0 = points2[i][k][0] - x;
				double y0 = points2[i][k][1] - y;
				rms = rms + (x0 * x0 + y0 * y0);
			}
		}
		// Example: squared distances 0.5 and 1.5 give 0.5 · 2.0 = 1.0.
		return 0.5 * rms;
	}

	/**
	 * SwingWorker runs its task once; after it finishes or is cancelled, done() drops the records.
	 */
	@Override
	public void done() {
		observations = null;
	}

	@Override
	protected Object doInBackground() {
		// Runs on the worker thread; a null return signals cancellation or a frame without a
		// centre.
		return fitAllFrames();
	}
}
