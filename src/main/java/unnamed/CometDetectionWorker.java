package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Raw SwingWorker: doInBackground runs on a worker thread, and done runs on the Swing event thread
 * once it finishes or is cancelled.
 */
public class CometDetectionWorker extends SwingWorker {

    final RegistrationPanel owner;

    CometState session;

    // comet positions picked in the viewer, per frame row: x, y in frame pixels, or null
    private double[][] cometPicks;

    // pattern recognition descriptors (triangles, quadrilaterals or pentagons) of the registration
    private String descriptors;

    public CometDetectionWorker(RegistrationPanel owner) {
		this.owner = owner;
		this.session = new CometState(owner.progressWindow);
		// the viewer's data mode, which comet mode changes, and the option; done() puts them back
		owner.pendingCount = AstroPixelProcessor.loadModeComboBox.getSelectedIndex();
		RegistrationPanel.stopRequested = AstroPixelProcessor.optionCheckBox.isSelected();
		this.descriptors = (String) AstroPixelProcessor.descriptorComboBox.getSelectedItem();
	}

    /**
     * The registration run of 4) REGISTER. Waits for the star analysis, builds the pattern
     * descriptors of the reference frame once, then for every selected light matches its
     * descriptors to the reference (RegistrationTask), grows and checks the star pairs with the
     * model hypothesis for the chosen distortion handling (RegistrationHypothesisWorker) and fits
     * the final projective model from frame to reference. In comet mode the comet is picked in
     * each frame and its offsets to the reference comet are stored with the results.
     *
     * Returns one row per frame table row, each holding one layer of 16 entries:
     * [0] matched reference stars, [1] matched frame stars, [2] "referenceFrameString" or
     * "registerFrameString", [3] frame file, [4] registered, [5] RMS text, [6] width, [7] height,
     * [8] frame to reference transform, [9] reference to frame transform, [10] undistortion model,
     * [12] quality score, [13] FWHM min and max in reference pixels, [14] number of star pairs,
     * [15] reference file. The transforms carry the registration mode at 14 and the comet offsets
     * at 15.
     */
    protected Object[][][] computeResults() {
		setProgress(0);
		if (owner.userCancelled || !owner.hasLights) {
			owner.userCancelled = false;
			cancel(true);
			return null;
		}
		// the star analysis started by the panel sets starAnalysisFinished when it has finished
		while (!ProcessingFlags.starAnalysisFinished) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return null;
			}
			if (isCancelled())
				return null;
		}
		if (ProcessingFlags.analysisFailed || IntegrationController.starAnalysisResults == null) {
			cancel(true);
			return null;
		}
		// the star analysis ends by refreshing the frame list: wait for it as NormalizeTask does,
		// or the refresh lands in the middle of the run (and drops the comet frame's selection)
		try {
			while (IntegrationController.singleTaskPool.getQueue().size() > 0)
				Thread.sleep(500L);
			Thread.sleep(500L);
			while (FrameDetailsUpdater.updating || !FrameListPanel.visible || FrameListPanel.getCounter() != 0)
				Thread.sleep(500L);
		} catch (InterruptedException e) {
			return null;
		}
		if (isCancelled())
			return null;
		Object[][] frameRows = MatrixOperations.copy(IntegrationController.frameRows);
		Object[][] starRows = MatrixOperations.copy(IntegrationController.starAnalysisResults);
		int rows = frameRows.length;
		boolean[] register = new boolean[rows];
		int count = 0;
		for (int i = 0; i < rows; i++) {
			register[i] = ((String) frameRows[i][1]).contains(AstroPixelProcessor.frameTypes[0])
					&& (Boolean) frameRows[i][0] && starRows[i][6] instanceof Boolean && (Boolean) starRows[i][6];
			if (register[i])
				count++;
		}
		if (count == 0) {
			cancel(true);
			return null;
		}
		Object[][][] results = new Object[rows][1][];
		for (int i = 0; i < rows; i++) {
			results[i][0] = emptyResult(frameRows[i], starRows[i]);
		}

		// reference: the chosen reference frame, else the light with the best quality score
		int ref = -1;
		if (IntegrationController.referenceFrame != null) {
			for (int i = 0; i < rows; i++) {
				if (register[i] && IntegrationController.referenceFrame.equals(frameRows[i][2])) {
					ref = i;
					break;
				}
			}
		}
		if (ref == -1) {
			double best = -Double.MAX_VALUE;
			for (int i = 0; i < rows; i++) {
				if (register[i] && ((Number) starRows[i][1]).doubleValue() > best) {
					best = ((Number) starRows[i][1]).doubleValue();
					ref = i;
				}
			}
		}
		File refFile = (File) frameRows[ref][2];
		int refWidth = (Integer) starRows[ref][4];
		int refHeight = (Integer) starRows[ref][5];
		String mode = owner.registrationMode;
		boolean comet = mode.equals(AstroPixelProcessor.registrationModes[2]);
		writeLine("4) REGISTER: reference frame " + refFile.getName() + ", " + count + " lights to register, mode " + mode);

		// without registration every light keeps its own pixel grid
		if (RegistrationPanel.registrationDisabled || mode.equals(AstroPixelProcessor.registrationModes[3])) {
			for (int i = 0; i < rows; i++) {
				if (!register[i])
					continue;
				double[][] identity = MatrixOperations.identity(3);
				results[i][0] = frameResult(frameRows[i], starRows[i], refFile, i == ref, null, null, identity,
						null, "noUndistortionModel", 0, mode, (Integer) starRows[i][4], (Integer) starRows[i][5], null);
			}
			setProgress(100);
			return results;
		}

		// descriptors of the reference, once
		setProgress(2);
		RegistrationTask refTask = new RegistrationTask(starRows[ref], true, null, owner.sameCameraOptics,
				false, false, null, false, null, null, descriptors,
				owner.outlierThreshold, owner.starTarget, owner.scaleStop, mode);
		Object[] refDescriptors = (Object[]) runTask(refTask, AstroPixelProcessor.executorB, "RegistrationTask");
		if (isCancelled())
			return null;
		if (refDescriptors == null) {
			RegistrationPanel.registrationFailed = true;
			cancel(true);
			return null;
		}
		double[][] refStars = toDouble((float[][]) starRows[ref][3]);
		results[ref][0] = frameResult(frameRows[ref], starRows[ref], refFile, true, null, null, MatrixOperations.identity(3),
				null, "noUndistortionModel", ((float[][]) starRows[ref][3]).length, mode, refWidth, refHeight, null);
		setProgress(5);

		// every other light is matched to the reference
		double[][] refUndistortion = null;
		int refUndistortionPairs = -1;
		// star pairs of each registered light with the reference, {reference points, frame points}
		double[][][][] ddcPairs = new double[rows][][][];
		int done = 0;
		for (int i = 0; i < rows; i++) {
			if (!register[i] || i == ref)
				continue;
			if (isCancelled())
				return null;
			String name = ((File) frameRows[i][2]).getName();
			int width = (Integer) starRows[i][4];
			int height = (Integer) starRows[i][5];
			writeLine("4) REGISTER: " + name + " : matching star patterns with the reference");
			RegistrationTask task = new RegistrationTask(starRows[i], false, refDescriptors, owner.sameCameraOptics,
					false, false, null, false, name, refFile.getName(), descriptors,
					owner.outlierThreshold, owner.starTarget, owner.scaleStop, mode);
			Object[] match = (Object[]) runTask(task, AstroPixelProcessor.executorB, "RegistrationTask");
			if (isCancelled())
				return null;
			done++;
			if (match == null || !(Boolean) match[4]) {
				writeLine("4) REGISTER: " + name + " : no matching star patterns found, registration failed");
				setProgress(Math.min(5 + (int) (90.0 * done / (count - 1)), 95));
				continue;
			}
			double[][] refPoints = (double[][]) match[0];
			double[][] framePoints = (double[][]) match[1];
			ArrayList pairs = new ArrayList();
			for (int p = 0; p < refPoints.length; p++)
				pairs.add(new double[] {framePoints[p][0], framePoints[p][1], refPoints[p][0], refPoints[p][1]});
			writeLine("4) REGISTER: " + name + " : " + pairs.size() + " star pairs with the reference");

			// the model hypothesis grows and checks the pairs
			String frameCamera = width + "x" + height;
			String refCamera = refWidth + "x" + refHeight;
			RegistrationHypothesisWorker hypothesisWorker = new RegistrationHypothesisWorker(refStars, refWidth, refHeight,
					toDouble((float[][]) starRows[i][3]), width, height, new MultiKeyComparator(null), pairs,
					owner.dynamicDistortion, owner.sameCameraOptics, frameCamera, refCamera, name);
			Object[] hypothesis = (Object[]) runTask(hypothesisWorker, AstroPixelProcessor.executorC, "RegistrationHypothesisWorker");
			if (isCancelled())
				return null;
			ArrayList finalPairs = pairs;
			String undistortionModel = "noUndistortionModel";
			double[][] polynomials = null;
			if (hypothesis != null && hypothesis[0] != null && ((ArrayList) hypothesis[0]).size() >= 5) {
				finalPairs = (ArrayList) hypothesis[0];
				undistortionModel = (String) hypothesis[1];
				polynomials = (double[][]) hypothesis[2];
			}
			double[] frameUndistortion = null;
			if (!undistortionModel.equals("noUndistortionModel") && polynomials != null) {
				frameUndistortion = inverseParameters(polynomials[0], width, height);
				if (finalPairs.size() > refUndistortionPairs) {
					refUndistortionPairs = finalPairs.size();
					refUndistortion = new double[][] {polynomials[1]};
				}
			} else if (owner.hasDistortionModel) {
				// the chosen camera profile undistorts both sides of the pairs
				undistortionModel = "radialUndistortion";
				frameUndistortion = owner.distortionVector;
				polynomials = new double[][] {owner.distortionVector, owner.distortionVector};
			} else {
				undistortionModel = "noUndistortionModel";
			}
			if (isCancelled())
				return null;

			// final model: frame (undistorted) to reference
			double[][] from = new double[finalPairs.size()][2];
			double[][] to = new double[finalPairs.size()][2];
			for (int p = 0; p < finalPairs.size(); p++) {
				double[] pair = (double[]) finalPairs.get(p);
				from[p][0] = pair[0];
				from[p][1] = pair[1];
				to[p][0] = pair[2];
				to[p][1] = pair[3];
			}
			double[][] undistortedFrom = from;
			double[][] undistortedTo = to;
			if (frameUndistortion != null) {
				undistortedFrom = new double[from.length][2];
				DistortionTransform.transformPoints(polynomials[0], from, undistortedFrom);
				undistortedTo = new double[to.length][2];
				DistortionTransform.transformPoints(polynomials[1], to, undistortedTo);
			}
			// the chosen profile's camera is the camera of both sides
			double[][] profileCamera = owner.hasDistortionModel ? owner.distortionCoeffs : null;
			double[][] homography = fitModel(undistortedFrom, undistortedTo, profileCamera, profileCamera, width, height);
			if (homography == null) {
				writeLine("4) REGISTER: " + name + " : no projective model found, registration failed");
				continue;
			}
			double[][] projected = new double[from.length][2];
			Homography.applyHomography(homography, undistortedFrom, projected);
			double rms = CoordinateTransforms.rmsError(projected, undistortedTo);
			writeLine("4) REGISTER: " + name + " : " + from.length + " star pairs, RMS " + AstroPixelProcessor.rmsFormat.format(rms)
					+ " pixels, distortion model " + undistortionModel);
			results[i][0] = frameResult(frameRows[i], starRows[i], refFile, false, to, from, homography,
					frameUndistortion, undistortionModel, from.length, mode, refWidth, refHeight,
					calibrated(profileCamera, profileCamera));
			results[i][0][5] = AstroPixelProcessor.rmsFormat.format(rms);
			ddcPairs[i] = new double[][][] {to, from};
			setProgress(Math.min(5 + (int) (90.0 * done / (count - 1)), 95));
		}
		// the reference frame is undistorted with the reference side of the best model
		if (refUndistortion != null) {
			double[] refParams = inverseParameters(refUndistortion[0], refWidth, refHeight);
			if (refParams != null)
				results[ref][0] = frameResult(frameRows[ref], starRows[ref], refFile, true, null, null, MatrixOperations.identity(3),
						refParams, "UndistortionModelOne", ((float[][]) starRows[ref][3]).length, mode, refWidth, refHeight, null);
		}
		if (owner.hasDistortionModel)
			results[ref][0] = frameResult(frameRows[ref], starRows[ref], refFile, true, null, null, MatrixOperations.identity(3),
					owner.distortionVector, "radialUndistortion", ((float[][]) starRows[ref][3]).length, mode, refWidth, refHeight,
					calibrated(owner.distortionCoeffs, owner.distortionCoeffs));
		// dynamic distortion correction: one multiple view model over all the pairs replaces the pairwise ones
		if (owner.dynamicDistortion && !isCancelled())
			multipleViewDdc(frameRows, starRows, results, ddcPairs, ref, refFile, mode, refWidth, refHeight);
		if (isCancelled())
			return null;

		if (comet) {
			Object[][] cometOffsets;
			try {
				cometOffsets = pickComets(frameRows, results, register, ref);
			} finally {
				// the frames were selected for the picks only: the selection goes with comet mode
				SwingUtilities.invokeLater(new SelectFrameRow(-1));
			}
			if (cometOffsets == null)
				return null;
			for (int i = 0; i < rows; i++) {
				if ((Boolean) results[i][0][4]) {
					((Object[]) results[i][0][8])[15] = cometOffsets;
					((Object[]) results[i][0][9])[15] = cometOffsets;
				}
			}
		}
		setProgress(100);
		return results;
	}

    /**
     * Comet mode: every registered light is shown in turn; the user clicks the comet and confirms
     * it ("confirm Comet"), skips the frame ("skipImage") or stops ("cancel Comet"). Returns per
     * frame row {offset x, offset y, found}: the reference comet position minus the frame's comet
     * position mapped into the reference, or null when cancelled.
     */
    private Object[][] pickComets(Object[][] frameRows, Object[][][] results, boolean[] register, int ref) {
		int rows = frameRows.length;
		cometPicks = new double[rows][];
		int total = 0;
		for (int i = 0; i < rows; i++)
			if ((Boolean) results[i][0][4])
				total++;
		RegistrationPanel.phase = 0;
		int frame = 0;
		// reference first, then the others in table order
		int[] order = new int[rows];
		order[0] = ref;
		int k = 1;
		for (int i = 0; i < rows; i++)
			if (i != ref)
				order[k++] = i;
		// the comet is clicked on the frame itself (its pixels, mapped to the reference below),
		// shown as linear data in the viewer, whose clicks set the comet box
		try {
			SwingUtilities.invokeAndWait(new ShowCometViewer());
			SwingUtilities.invokeAndWait(new ShowCometStatusPanel(this));
		} catch (InterruptedException e) {
			return null;
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
		for (int o = 0; o < rows; o++) {
			int i = order[o];
			if (!(Boolean) results[i][0][4])
				continue;
			frame++;
			session.statusMessage = "COMET: click on the comet in " + ((File) frameRows[i][2]).getName();
			SwingUtilities.invokeLater(new ShowCometProgressPanel(this, frame, total));
			SwingUtilities.invokeLater(new SelectFrameRow(i));
			SwingUtilities.invokeLater(new RefreshStatusAndCometView(this, frame, total));
			IntegrationController.cometRequested = false;
			IntegrationController.skipRequested = false;
			IntegrationController.cometPending = false;
			IntegrationController.cometMode = true;
			// wait for confirm, skip or cancel; a run stopped here must not leave the viewer in
			// comet mode (its clicks would keep picking comets instead of zooming)
			while (true) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					IntegrationController.cometMode = false;
					return null;
				}
				if (isCancelled()) {
					IntegrationController.cometMode = false;
					return null;
				}
				if (IntegrationController.cometRequested || IntegrationController.skipRequested)
					break;
				if (!IntegrationController.cometMode) {
					// confirm also ends comet mode, just before it raises the request flag
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return null;
					}
					if (IntegrationController.cometRequested)
						break;
					// cancelled in the comet panel
					SwingUtilities.invokeLater(new ShowDefaultCometPanels(this));
					cancel(true);
					return null;
				}
			}
			if (IntegrationController.cometRequested) {
				cometPicks[i] = cometPosition(IntegrationController.prevX1, IntegrationController.prevX2,
						IntegrationController.prevY1, IntegrationController.prevY2);
				writeLine("4) REGISTER: " + ((File) frameRows[i][2]).getName() + " : comet at x "
						+ AstroPixelProcessor.numberFormat.format(cometPicks[i][0]) + " y "
						+ AstroPixelProcessor.numberFormat.format(cometPicks[i][1]));
			} else {
				writeLine("4) REGISTER: " + ((File) frameRows[i][2]).getName() + " : comet skipped");
			}
			IntegrationController.cometMode = false;
			IntegrationController.cometRequested = false;
			IntegrationController.skipRequested = false;
			SwingUtilities.invokeLater(new UpdateStatusAndCometProgress(this, frame, total));
		}
		session.finished = true;
		Object[][] offsets = new Object[rows][3];
		for (int i = 0; i < rows; i++) {
			offsets[i][0] = 0.0;
			offsets[i][1] = 0.0;
			offsets[i][2] = false;
		}
		if (cometPicks[ref] == null) {
			writeLine("4) REGISTER: no comet position in the reference frame, no comet offsets");
			return offsets;
		}
		double[] refComet = cometPicks[ref];
		Object[] refTransform = (Object[]) results[ref][0][8];
		if (refTransform[3] != null) {
			refComet = new double[2];
			DistortionTransform.applyRadial((double[]) refTransform[3], cometPicks[ref], refComet);
		}
		double[] mapped = new double[2];
		for (int i = 0; i < rows; i++) {
			if (cometPicks[i] == null)
				continue;
			Object[] transform = (Object[]) results[i][0][8];
			double[] point = cometPicks[i];
			if (transform[3] != null) {
				double[] undistorted = new double[2];
				DistortionTransform.applyRadial((double[]) transform[3], point, undistorted);
				point = undistorted;
			}
			Homography.applyHomographyToPoint((double[][]) transform[4], point, mapped);
			offsets[i][0] = refComet[0] - mapped[0];
			offsets[i][1] = refComet[1] - mapped[1];
			offsets[i][2] = true;
		}
		return offsets;
	}

    /**
     * The comet in the picked box of the frame shown in the viewer: the centre of the brightest
     * kernel-sized box in it (CometBrightnessAnalyser), or the box centre when none is found.
     */
    private double[] cometPosition(int x1, int x2, int y1, int y2) {
		double[] centre = new double[] {(x1 + x2) / 2.0, (y1 + y2) / 2.0};
		if (PreviewFilterWorker.frame == null)
			return centre;
		java.awt.image.Raster raster = ((java.awt.image.BufferedImage) PreviewFilterWorker.frame[1]).getRaster();
		x1 = Math.max(x1, 0);
		x2 = Math.min(x2, raster.getWidth() - 1);
		y1 = Math.max(y1, 0);
		y2 = Math.min(y2, raster.getHeight() - 1);
		double[][] region = new double[y2 - y1 + 1][x2 - x1 + 1];
		double background = 0;
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				for (int b = 0; b < raster.getNumBands(); b++)
					region[y - y1][x - x1] += raster.getSampleDouble(x, y, b);
				background += region[y - y1][x - x1] / region.length / region[0].length;
			}
		}
		CometBrightnessAnalyser analyser = new CometBrightnessAnalyser(region, background, x1, x2, y1, y2,
				RegistrationPanel.kernelRadius, true, 0);
		Object[] brightest = (Object[]) runTask(analyser, AstroPixelProcessor.executorC, "CometBrightnessAnalyser");
		if (brightest == null || (Integer) brightest[1] < 0)
			return centre;
		return new double[] {(Integer) brightest[1], (Integer) brightest[2]};
	}

    /**
     * The result layer of a frame that is not registered.
     */
    private static Object[] emptyResult(Object[] frameRow, Object[] starRow) {
		Object[] o = new Object[16];
		o[2] = "N/A";
		o[3] = frameRow[2];
		o[4] = false;
		o[5] = "N/A";
		int[] size = frameSize(frameRow, starRow);
		o[6] = size[0];
		o[7] = size[1];
		return o;
	}

    private static int[] frameSize(Object[] frameRow, Object[] starRow) {
		if (starRow[4] instanceof Integer && starRow[5] instanceof Integer)
			return new int[] {(Integer) starRow[4], (Integer) starRow[5]};
		if (frameRow.length > 14 && frameRow[14] instanceof int[])
			return (int[]) frameRow[14];
		return new int[] {0, 0};
	}

    /**
     * The result layer of a registered frame; homography maps the (undistorted) frame pixels onto
     * the reference, undistortion is the 32-entry forward and inverse parameter set or null.
     */
    private Object[] frameResult(Object[] frameRow, Object[] starRow, File refFile, boolean isReference,
			double[][] refPoints, double[][] framePoints, double[][] homography, double[] undistortion,
			String undistortionModel, int pairs, String mode, int transformWidth, int transformHeight, double[][][] cameras) {
		Object[] o = new Object[16];
		int[] size = frameSize(frameRow, starRow);
		o[0] = refPoints;
		o[1] = framePoints;
		o[2] = isReference ? "referenceFrameString" : "registerFrameString";
		o[3] = frameRow[2];
		o[4] = true;
		o[5] = AstroPixelProcessor.rmsFormat.format(0);
		o[6] = size[0];
		o[7] = size[1];
		String type = undistortion == null ? "projective" : "projective radialUndistortion undistortionTransformation";
		if (cameras != null)
			type = "calibratedProjective radialUndistortion undistortionTransformation";
		Object[] forward = new Object[16];
		forward[0] = type;
		forward[1] = transformWidth;
		forward[2] = transformHeight;
		forward[3] = undistortion;
		forward[4] = homography;
		forward[14] = mode;
		Object[] inverse = new Object[16];
		inverse[0] = type;
		inverse[1] = transformWidth;
		inverse[2] = transformHeight;
		inverse[3] = undistortion;
		inverse[4] = MatrixOperations.inverse(homography);
		inverse[14] = mode;
		if (cameras != null) {
			// calibrated projective: the intrinsics of the frame (8, 9 inverted) and the reference (11, 13
			// inverted), the camera rotation Kref^-1 H K between them (10, transposed for the inverse)
			// and the reference's pixels per degree (12)
			double[][] rotation = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(cameras[1]),
					MatrixOperations.multiplyTransposed(homography, cameras[0], null, false, false, false), null, false, false, false);
			for (Object[] t : new Object[][] {forward, inverse}) {
				t[8] = cameras[0];
				t[9] = MatrixOperations.inverse(cameras[0]);
				t[11] = cameras[1];
				t[12] = cameras[1][0][0] * Math.PI / 180;
				t[13] = MatrixOperations.inverse(cameras[1]);
			}
			forward[10] = rotation;
			inverse[10] = MatrixOperations.transpose(rotation);
		}
		o[8] = forward;
		o[9] = inverse;
		o[10] = undistortionModel;
		o[11] = null;
		o[12] = ((Number) starRow[1]).doubleValue();
		float[] fwhm = (float[]) starRow[2];
		double scale = CoordinateTransforms.estimateJacobianScale(homography, size[0], size[1]);
		o[13] = new double[] {fwhm[0] * scale, fwhm[1] * scale};
		o[14] = pairs;
		o[15] = refFile;
		return o;
	}

    /**
     * Multiple view dynamic distortion correction (MultipleViewDdcWorker) over the star pairs of the
     * registered lights with the reference: each frame is undistorted with its parameters, and its
     * projective model to the reference and its RMS are fitted again.
     */
    private void multipleViewDdc(Object[][] frameRows, Object[][] starRows, Object[][][] results, double[][][][] pairs,
			int ref, File refFile, String mode, int refWidth, int refHeight) {
		int rows = frameRows.length;
		ArrayList links = new ArrayList();
		Object[][][][] registrationData = new Object[rows][rows][][];
		Object[][] imageInfo = new Object[rows][7];
		for (int i = 0; i < rows; i++) {
			imageInfo[i][4] = starRows[i][4];
			imageInfo[i][5] = starRows[i][5];
			imageInfo[i][6] = i == ref || pairs[i] != null;
			if (pairs[i] == null)
				continue;
			// [ref][frame][0]: frame points, reference points (which the reference distortion applies to), -, -, linked
			registrationData[ref][i] = new Object[][] {{pairs[i][1], pairs[i][0], null, null, true}};
			links.add(new int[] {ref, i, pairs[i][0].length});
		}
		if (links.isEmpty())
			return;
		writeLine("4) REGISTER: multiple view dynamic distortion correction of " + links.size() + " frame pairs");
		MultipleViewDdcWorker ddc = new MultipleViewDdcWorker(owner.sameCameraOptics, (int[][]) links.toArray(new int[0][]),
				frameRows, imageInfo, registrationData, ref, owner.noDistortionWithCorrection, owner.needsCalibration, mode, new double[rows][][],
				owner.focalRatio, null, null, null);
		Object[] ddcResult = (Object[]) runTask(ddc, IntegrationController.taskExecutor, "MultipleViewDdcWorker");
		if (ddcResult == null || isCancelled())
			return;
		double[][] undistortion = (double[][]) ddcResult[1];
		for (int i = 0; i < rows; i++) {
			if (pairs[i] == null || undistortion[i] == null || undistortion[ref] == null)
				continue;
			double[][] from = new double[pairs[i][1].length][2];
			double[][] to = new double[from.length][2];
			DistortionTransform.transformPoints(undistortion[i], pairs[i][1], from);
			DistortionTransform.transformPoints(undistortion[ref], pairs[i][0], to);
			double[][] homography = fitModel(from, to, ((double[][][]) ddcResult[0])[i], ((double[][][]) ddcResult[0])[ref],
					(Integer) starRows[i][4], (Integer) starRows[i][5]);
			if (homography == null)
				continue;
			double[][] projected = new double[from.length][2];
			Homography.applyHomography(homography, from, projected);
			double rms = CoordinateTransforms.rmsError(projected, to);
			writeLine("4) REGISTER: " + ((File) frameRows[i][2]).getName() + " : RMS " + AstroPixelProcessor.rmsFormat.format(rms)
					+ " pixels with multiple view dynamic distortion correction");
			results[i][0] = frameResult(frameRows[i], starRows[i], refFile, false, pairs[i][0], pairs[i][1], homography,
					undistortion[i], "radialUndistortion", from.length, mode, refWidth, refHeight,
					calibrated(((double[][][]) ddcResult[0])[i], ((double[][][]) ddcResult[0])[ref]));
			results[i][0][5] = AstroPixelProcessor.rmsFormat.format(rms);
		}
		if (undistortion[ref] != null)
			results[ref][0] = frameResult(frameRows[ref], starRows[ref], refFile, true, null, null, MatrixOperations.identity(3),
					undistortion[ref], "radialUndistortion", ((float[][]) starRows[ref][3]).length, mode, refWidth, refHeight,
					calibrated(((double[][][]) ddcResult[0])[ref], ((double[][][]) ddcResult[0])[ref]));
	}

    /**
     * The projective model from the (undistorted) frame points to the reference points. With
     * calibrated projective and the intrinsics of both cameras known it is the camera rotation
     * between them (AlignmentWorker), started from the rotation in the projective model.
     */
    private double[][] fitModel(double[][] from, double[][] to, double[][] frameCamera, double[][] refCamera, int width, int height) {
		double[][] homography = Homography.estimateHomography(from, to);
		if (homography == null || calibrated(frameCamera, refCamera) == null)
			return homography;
		double[][] rotation = MatrixOperations.multiplyTransposed(MatrixOperations.normalizeHomography(homography), frameCamera, null, false, false, false);
		rotation = MatrixOperations.multiplyTransposed(MatrixOperations.inverse(refCamera), rotation, null, false, false, false);
		AlignmentWorker worker = new AlignmentWorker(from, to, width, height, frameCamera, refCamera, RotationConverter.matrixToAngles(rotation, true));
		double[] angles = (double[]) runTask(worker, AstroPixelProcessor.executorC, "AlignmentWorker");
		if (angles == null)
			return null;
		rotation = MatrixOperations.multiplyTransposed(RotationConverter.anglesToMatrix(angles), MatrixOperations.inverse(frameCamera), null, false, false, false);
		return MatrixOperations.multiplyTransposed(refCamera, rotation, null, false, false, false);
	}

    /**
     * The intrinsics {frame, reference} of a calibrated projective registration, or null for a projective one.
     */
    private double[][][] calibrated(double[][] frameCamera, double[][] refCamera) {
		if (frameCamera == null || refCamera == null || !owner.projectionModel.equals(AstroPixelProcessor.registrationModels[1]))
			return null;
		return new double[][][] {frameCamera, refCamera};
	}

    /**
     * Forward undistortion parameters followed by their fitted inverse, or null.
     */
    private double[] inverseParameters(double[] params, int width, int height) {
		UndistortionParameterWorker worker = new UndistortionParameterWorker(params, width, height, "radialUndistortion");
		return (double[]) runTask(worker, AstroPixelProcessor.executorC, "UndistortionParameterWorker");
	}

    private static double[][] toDouble(float[][] stars) {
		double[][] d = new double[stars.length][];
		for (int i = 0; i < stars.length; i++) {
			d[i] = new double[stars[i].length];
			for (int j = 0; j < stars[i].length; j++)
				d[i][j] = stars[i][j];
		}
		return d;
	}

    /**
     * Runs a sub-task on the pool and waits for it; returns its result, or null when it failed or
     * was cancelled. A cancel of this worker cancels the sub-task.
     */
    private Object runTask(SwingWorker task, ExecutorService pool, String name) {
		pool.submit(task);
		while (!task.isDone()) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				task.cancel(true);
				return null;
			}
			if (isCancelled()) {
				task.cancel(true);
				return null;
			}
		}
		try {
			return task.get();
		} catch (InterruptedException e) {
			return null;
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, name);
			return null;
		} catch (CancellationException e) {
			return null;
		}
	}

    private void writeLine(String text) {
		ConsolePanel.writeLine(text);
		if (owner.progressWindow != null)
			owner.progressWindow.sendToConsole("writeLineToConsoleString", 0, 0, text, null, 0, 0);
	}

    /**
     * Comet mode's viewer: the frame's own linear data (viewer mode 1).
     */
    static class ShowCometViewer implements Runnable {
		@Override
		public void run() {
			AstroPixelProcessor.loadModeComboBox.setSelectedIndex(1);
		}
	}

    /**
     * Selects a row of the frame table on the event thread and shows the frame in the viewer, as
     * a click in the frame list does. The run has detached the table's selection handler, so it
     * is called here when the selection did not reach it. Row -1 clears the selection.
     */
    static class SelectFrameRow implements Runnable {
		final int row;

		SelectFrameRow(int row) {
			this.row = row;
		}

		@Override
		public void run() {
			if (row < 0) {
				IntegrationController.selectedFrameRow = -1;
				IntegrationController.selectedFile = null;
				IntegrationController.frameTable.clearSelection();
				return;
			}
			IntegrationController.selectedFrameRow = row;
			IntegrationController.lastFileIndex = row;
			IntegrationController.selectedFile = (File) IntegrationController.frameRows[row][2];
			IntegrationController.lastFile = IntegrationController.selectedFile;
			IntegrationController.selectionPending = true;
			IntegrationController.frameTable.changeSelection(row, 1, false, false);
			if (IntegrationController.selectionPending)
				IntegrationController.selectionHandler.valueChanged(
						new javax.swing.event.ListSelectionEvent(IntegrationController.frameTable, row, row, false));
		}
	}


    @Override
    public void done() {
		try {
			// get() rethrows a failure from computeResults as ExecutionException and a
			// cancellation as CancellationException. The result must be an Object[][][], or the
			// cast throws an exception that none of the catches handle.
			IntegrationController.registrationResults = (Object[][][]) get();

			RegistrationPanel.formatResults();
		}
		catch (InterruptedException ex) {
			RegistrationPanel.failureReported = true;
			IntegrationController.appendLog("4) REGISTER");
		} catch (ExecutionException ex) {
			RegistrationPanel.failureReported = true;
			WorkerErrorDialog.showWorkerError(ex, "RegistrationActionListener");
			IntegrationController.appendLog("4) REGISTER");
		} catch (CancellationException cx) {
			ConsolePanel.writeLine("4) REGISTER: cancelled!");
			// The remedy list is shown only if registration was flagged as failed when the
			// cancel arrived.
			if (RegistrationPanel.registrationFailed)
			{
				JTextArea area = new JTextArea();
				area.append(System.lineSeparator());
				area.append(System.lineSeparator());
				area.append("Registration failed on some of the frames !"
						+ System.lineSeparator());
				area.append(System.lineSeparator());
				area.append("Possible solutions for a successfull registration are:"
						+ System.lineSeparator());
				area.append(System.lineSeparator());
				area.append("- increase the automatic #stars target in 3) ANALYSE STARS"
						+ System.lineSeparator());
				area.append("- disable same camera and optics (if enabled)"
						+ System.lineSeparator());
				area.append("- try different pattern recognition descriptors"
						+ System.lineSeparator());
				area.append("- increase the scale stop level"
						+ System.lineSeparator()
						+ "  especially if you have data of different image scales or"
						+ System.lineSeparator()
						+ "  with little overlap between the frames"
						+ System.lineSeparator());
				area.append("- enable flip descriptors in X/Y"
						+ System.lineSeparator()
						+ "  if you need to register data from different telescopes"
						+ System.lineSeparator());
				area.append(System.lineSeparator());
				new WarningDialog().showWarning(area);
				area = null;
				area = null;
			}
			RegistrationPanel.failureReported = true;
			IntegrationController.appendLog("4) REGISTER");
		}
		
		// Every catch swallows its exception, so this reset runs after success and after each
		// handled failure alike.
		IntegrationController.busy = false;
		IntegrationController.filterOf();
		IntegrationController.processingRunning = false;
		RegistrationPanel.frameMatrix1 = null;
		RegistrationPanel.frameMatrix2 = null;

		DistortionProfileLoader.refreshDistortionModels();

		RegistrationPanel.pendingDialog = false;
		if (owner.registrationMode.equals(AstroPixelProcessor.registrationModes[2])) {
			AstroPixelProcessor.loadModeComboBox.setSelectedIndex(owner.pendingCount);
			AstroPixelProcessor.optionCheckBox.setSelected(RegistrationPanel.stopRequested);
			// Deferred so the reset runs after done() has returned.
			SwingUtilities.invokeLater(new ResetCometPanelsAndCleanup(this));
		}
		else {
			owner.progressWindow.dispose();
			owner.progressWindow = null;
		}
		FrameDetailsUpdater aValTask = new FrameDetailsUpdater(
			false,
			null,
			null,
			owner.analysisOk,
			false,
			false,
			true,
			null,
			null);
		// The listener is attached before submitting, so no property change from the task can be
		// missed.
		aValTask.addPropertyChangeListener(aValTask);
		IntegrationController.singleTaskPool.submit(aValTask);
		System.gc();
		IntegrationController.startProcessing("4) REGISTER: finished");
		RegistrationPanel.mosaicMode = true;
	}

    // the actual work is done by computeResults(), declared in the other part of this class
    @Override
    protected Object doInBackground() {
		return computeResults();
	}
}
