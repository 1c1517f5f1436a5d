/*
 * Fits a 3x3 colour-mixing matrix and a per-channel offset on a Swing background thread, so that
 * log-ratio differences of the transformed samples match two linear relations (coefA/offsetA and
 * coefB/offsetB) and sit near a band derived from bounds. Each of the 12 parameters is an angle
 * passed through sin, which keeps diagonal entries in [1, 2], off-diagonal entries in [-0.5, 0.5]
 * and offsets in [0, 2*noiseAmplitude]. calibrate first posts a start task to the event thread and
 * spins until calibrationPending is cleared. It then runs a trust-region loop that mixes a Cauchy
 * step and a Newton step built from a finite-difference Jacobian, with halfSquaredCost judging
 * each step and residualCost giving the reported RMS. Progress goes to the event thread through
 * posted tasks, and the fitted matrix and offsets become the worker's result.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

/**
 * Extends the raw SwingWorker type, so doInBackground returns Object and callers must cast get()
 * to Object[] holding a double[3][3] and a double[3].
 */
public class CalibrationWorker3 extends SwingWorker {
   /**
    * coefA/offsetA and coefB/offsetB are the slope and intercept of the two linear relations that
    * the residuals measure against; calibrate copies them from the start values and never changes
    * them afterwards.
    */
   private double coefA;
   private double offsetA;
   private double coefB;
   private double offsetB;
   /**
    * upperBound and lowerBound are set in calibrate; the two band residuals are scale times the
    * gap between each bound and the middle log-ratio.
    */
   private double upperBound;
   private double lowerBound;
   /**
    * Each fitted offset is noiseAmplitude*(1+sin(angle)), so at the default value it lies in [0,
    * 0.25].
    */
   public double noiseAmplitude = 0.125;
   private double scale;
   /**
    * Each row is read as R, G, B from indexes 0 to 2, and the row count is the sample count.
    */
   private double[][] samples;
   private double initialA;
   private double initialB;
   private double initialC;
   private double initialD;
   private double rangeWeight;
   /**
    * Only bounds[0] and bounds[1] are read.
    */
   private double[] bounds;
   /**
    * Read after the spin-wait to look up the start offset of log line lineIndex - 1.
    */
   int lineIndex;
   /**
    * Copied from the loop counter after each completed iteration, before IterationLabelTask is
    * posted.
    */
   int iteration;
   /**
    * Set true before the start task is posted; calibrate spins until another thread writes false,
    * and volatile makes that write visible to the spinning loop.
    */
   volatile boolean calibrationPending = false;
   int lineStartOffset;
   int pendingCount;
   double cost;
   /**
    * RMS value from residualCost, updated only when a step is accepted.
    */
   double bestCost;

   /**
    * Only selects the progress text: values of 1 or more add the adaptive round number.
    */
   int adaptiveMode;

    /**
     * Only stores references; none of the arrays is read until calibrate runs.
     */
    public CalibrationWorker3(double[][] calibrationSamples, double startA, double startB, double startC, double startD, double preferenceWeight, double[] bounds2, int adaptiveMode) {
        samples = calibrationSamples;
        initialA = startA;
        initialB = startB;
        initialC = startC;
        initialD = startD;
        rangeWeight = preferenceWeight;
        bounds = bounds2;
        this.adaptiveMode = adaptiveMode;
    }

    /**
     * Runs on the worker thread; getLineStartOffset can throw BadLocationException and the sleep
     * can throw InterruptedException.
     */
    protected Object[] calibrate() throws InterruptedException, BadLocationException {
        coefA = initialA;
        offsetA = initialB;
        coefB = initialC;
        offsetB = initialD;
int numSamples = samples.length;
double offsetR = bounds[0];
double offsetG = bounds[1];

// With bounds {0, 1} and rangeWeight 0, range is 2, upperBound -1, lowerBound 1 and scale 0.5; the
// two band squares are smallest when the middle log-ratio equals range*rangeWeight/2, which is 0
// here. If bounds[0] equals bounds[1], range is 0 and scale becomes infinity.
double range = 2 * (offsetG - offsetR);
upperBound = -0.5 * range + range * 0.5 * rangeWeight;
lowerBound = 0.5 * range + range * 0.5 * rangeWeight;
scale = 1 / range;

int numParams = 12;
double[] sampleSCIRGB;
// Stored as a 12x1 column so that it can be passed straight to the matrix helpers.
double[][] params = new double[numParams][1];
sampleSCIRGB = new double[3];
//valores iniciais
params[0][0] = 3 * Math.PI / 2;
params[1][0] = -0.01;
params[2][0] = -0.01;
params[3][0] = -0.01;
params[4][0] = 3 * Math.PI / 2;
params[5][0] = -0.01;
params[6][0] = -0.01;
params[7][0] = -0.01;
params[8][0] = 3 * Math.PI / 2;
params[9][0] = 4.5553093477052;
params[10][0] = 4.5553093477052;
params[11][0] = 4.5553093477052;
calibrationPending = true;
SwingUtilities.invokeLater(new StartMessageTask(this));
// espera a tarefa na thread da interface terminar
while (calibrationPending) {
	Thread.sleep(1);
}
lineStartOffset = CorrectionPanel.logArea.getLineStartOffset(lineIndex - 1);

// bestCost starts as the RMS at the starting parameters and serves as the baseline for the first
// relative-change test.
cost = residualCost(samples, params, numSamples);
double tolerance = 1e-5;
// raio inicial da regiao de confianca
double trustRadius = 1e-3;
bestCost = cost;

// Restart calibration
params[0][0] = 3 * Math.PI / 2;
params[1][0] = -0.01;
params[2][0] = -0.01;
params[3][0] = -0.01;
params[4][0] = 3 * Math.PI / 2;
params[5][0] = -0.01;
params[6][0] = -0.01;
params[7][0] = -0.01;
params[8][0] = 3 * Math.PI / 2;
params[9][0] = 4.5553093477052;
params[10][0] = 4.5553093477052;
params[11][0] = 4.5553093477052;
cost = residualCost(samples, params, numSamples);

int maxIterations = 5000;
// This loop variable shadows the iteration field. Each pass builds the residuals and the Jacobian
// at params, picks a step, and then accepts or rejects it by the ratio of actual to predicted
// decrease.
for (int iteration = 0; iteration < maxIterations; ++iteration) {

	double previousBestCost = bestCost;

	// Four rows per sample, laid out like the Jacobian rows: negated varR, negated varB, then the
	// scaled gaps from the middle log-ratio to upperBound and to lowerBound.
	double[][] yj = new double[4*numSamples][1];
	for (int q = 0; q < numSamples; ++q) {
		double corrR = samples[q][0];
		double corrG = samples[q][1];
		double corrB = samples[q][2];

		sampleSCIRGB[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * corrR + 0.5 * Math.sin(params[1][0]) * corrG + 0.5 * Math.sin(params[2][0]) * corrB;
		sampleSCIRGB[1] = 0.5 * Math.sin(params[3][0]) * corrR + (1.5 + 0.5 * Math.sin(params[4][0])) * corrG + 0.5 * Math.sin(params[5][0]) * corrB;
		sampleSCIRGB[2] = 0.5 * Math.sin(params[6][0]) * corrR + 0.5 * Math.sin(params[7][0]) * corrG + (1.5 + 0.5 * Math.sin(params[8][0])) * corrB;
		sampleSCIRGB[0] += noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
		sampleSCIRGB[1] += noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
		sampleSCIRGB[2] += noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);
		double correctedR = magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[1]);
		double correctedG = magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[0]);
		double correctedB = magnitudeDelta(sampleSCIRGB[1], sampleSCIRGB[0]);
		double varB = correctedG - (coefB * correctedB + offsetB);
		double varR = correctedR - (coefA * correctedB + offsetA);
		yj[0 + 4 * q][0] = 0.0 - varR;
		yj[1 + 4 * q][0] = 0.0 - varB;
		yj[2 + 4 * q][0] = scale * upperBound - scale * correctedG; // calcula erro
		yj[3 + 4 * q][0] = scale * lowerBound - scale * correctedG; // calcula erro
	}

	// Calcular gradiente (jacobiano)
	double[][] bb = new double[4*numSamples][numParams];
	double delta = tolerance;
	for (int q = 0; q < numSamples; ++q) {
		double corrR = samples[q][0];
		double corrG = samples[q][1];
		double corrB = samples[q][2];
		double correctedR, correctedG, correctedB;
		sampleSCIRGB[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * corrR + 0.5 * Math.sin(params[1][0]) * corrG + 0.5 * Math.sin(params[2][0]) * corrB;
		sampleSCIRGB[1] = 0.5 * Math.sin(params[3][0]) * corrR + (1.5 + 0.5 * Math.sin(params[4][0])) * corrG + 0.5 * Math.sin(params[5][0]) * corrB;
		sampleSCIRGB[2] = 0.5 * Math.sin(params[6][0]) * corrR + 0.5 * Math.sin(params[7][0]) * corrG + (1.5 + 0.5 * Math.sin(params[8][0])) * corrB;
		sampleSCIRGB[0] += noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
		sampleSCIRGB[1] += noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
		sampleSCIRGB[2] += noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);
		magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[1]);
		magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[0]);
		magnitudeDelta(sampleSCIRGB[1], sampleSCIRGB[0]);

		int xyz = 3; // parametros por grupo
		int pindex = 0;
		for (int m = 0; m < (numParams / xyz); ++m) {
		for (int px = 0; px < xyz; ++px) {
			double initialParamState = params[pindex+px][0];
			// passo relativo ao valor do parametro
			double nextDelta = initialParamState * delta;
			if (nextDelta == 0.0) {
				nextDelta = delta;
			}
			double minusDelta = -nextDelta;
			params[pindex+px][0] = initialParamState + nextDelta;
			// Reconstruir um modelo que usa dF / dp = (F(x, p + d) - F(x, p - d)) / 2d
			sampleSCIRGB[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * corrR + 0.5 * Math.sin(params[1][0]) * corrG + 0.5 * Math.sin(params[2][0]) * corrB;
			sampleSCIRGB[1] = 0.5 * Math.sin(params[3][0]) * corrR + (1.5 + 0.5 * Math.sin(params[4][0])) * corrG + 0.5 * Math.sin(params[5][0]) * corrB;
			sampleSCIRGB[2] = 0.5 * Math.sin(params[6][0]) * corrR + 0.5 * Math.sin(params[7][0]) * corrG + (1.5 + 0.5 * Math.sin(params[8][0])) * corrB;
			sampleSCIRGB[0] += noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
			sampleSCIRGB[1] += noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
			sampleSCIRGB[2] += noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);
			correctedR = magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[1]);
			correctedG = magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[0]);
			correctedB = magnitudeDelta(sampleSCIRGB[1], sampleSCIRGB[0]);
			double term0Plus = correctedR - (coefA * correctedB + offsetA);
			double term1Plus = correctedG - (coefB * correctedB + offsetB);
			// The band rows depend only on correctedG, so the bound constants drop out and rows 2
			// and 3 get the same derivative.
			double term2Plus = scale * correctedG;
			double term3Plus = scale * correctedG;

			params[pindex+px][0] = initialParamState + minusDelta;
			// Reconstruir um modelo que usa dF / dp = (F(x, p + d) - F(x, p - d)) / 2d
			sampleSCIRGB[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * corrR + 0.5 * Math.sin(params[1][0]) * corrG + 0.5 * Math.sin(params[2][0]) * corrB;
			sampleSCIRGB[1] = 0.5 * Math.sin(params[3][0]) * corrR + (1.5 + 0.5 * Math.sin(params[4][0])) * corrG + 0.5 * Math.sin(params[5][0]) * corrB;
			sampleSCIRGB[2] = 0.5 * Math.sin(params[6][0]) * corrR + 0.5 * Math.sin(params[7][0]) * corrG + (1.5 + 0.5 * Math.sin(params[8][0])) * corrB;
			sampleSCIRGB[0] += noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
			sampleSCIRGB[1] += noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
			sampleSCIRGB[2] += noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);
			correctedR = magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[1]);
			correctedG = magnitudeDelta(sampleSCIRGB[2], sampleSCIRGB[0]);
			correctedB = magnitudeDelta(sampleSCIRGB[1], sampleSCIRGB[0]);
			double term0Minus = correctedR - (coefA * correctedB + offsetA);
			double term1Minus = correctedG - (coefB * correctedB + offsetB);
			double term2Minus = scale * correctedG;
			double term3Minus = scale * correctedG;

			// Since pindex equals 3m, column px + 3m is the same index as the perturbed parameter
			// pindex + px.
			bb[0 + 4 * q][px + (xyz * m)] = (term0Plus - term0Minus) / (2 * nextDelta);
			bb[1 + 4 * q][px + (xyz * m)] = (term1Plus - term1Minus) / (2 * nextDelta);
			bb[2 + 4 * q][px + (xyz * m)] = (term2Plus - term2Minus) / (2 * nextDelta);
			bb[3 + 4 * q][px + (xyz * m)] = (term3Plus - term3Minus) / (2 * nextDelta);
			// Restoring the value matters: later parameters must be perturbed around the unshifted
			// point, not around this one's shift.
			params[pindex+px][0] = initialParamState;
		}
			pindex = pindex + 3; // muda o grupo de parametros
		}
	}

	// b1 is J transposed times yj; yj holds negated residuals, so b1 points opposite the cost
	// gradient.
	double bInt[][] = MatrixOperations.transpose(bb);
	// gradiente = J^T * residuos
	double[][] b1 = MatrixOperations.multiplyTransposed(bInt, yj, null, false, false, true);

	double[][] prod2 = MatrixOperations.transpose(b1);
	// 1x1 matrix holding b1·b1.
	double[][] matrix_G = MatrixOperations.multiplyTransposed(prod2, b1, null, false,
			false, true);
	// aproximacao do Hessiano
	double[][] hessian = MatrixOperations.multiplyTransposed(bb, null, bInt, true, false, true);
	double[][] gHg = MatrixOperations.multiplyTransposed(prod2,
			MatrixOperations.multiplyTransposed(hessian, b1, null, false, false, true), null, false, false, true);

	//Cauchy step
	double[][] vj = new double[numParams][1];
	for (int axis = 0; axis < params.length; ++axis) {
		// The factor (b1·b1)/(b1ᵀHb1) minimises the quadratic model along b1. Because
		// next_parameters subtracts step, the vector is built with the opposite sign to the move
		// that is applied.
		vj[axis][0] = -(matrix_G[0][0] / gHg[0][0]) * b1[axis][0];
	}

	double gnorm = GeometryUtils.sumSquaredXNorm(vj);
	boolean newtonStepAvailable = true;

	//Newton step
	double[][] calc = MatrixOperations.inverse(hessian);
	// A null inverse is treated as a singular Hessian and switches to the Cauchy-only branch
	// below.
	if (calc == null) {
		newtonStepAvailable = false;
	}
	double[][] step = new double[numParams][1];
	if (newtonStepAvailable) {
		double[][] prodv1 = MatrixOperations.multiplyTransposed(calc, b1, null, false,
				false, true);
		for (int g = 0; g < numParams; ++g) {
			prodv1[g][0] = -prodv1[g][0];
		}
		// If the Cauchy point is at or beyond the radius, it is scaled back onto it; for example,
		// gnorm 4e-3 with radius 1e-3 scales vj by 0.25.
		if (gnorm >= trustRadius) {
			double calculation = trustRadius / gnorm;
			for (int w = 0; w < numParams; ++w) {
				step[w][0] = calculation * vj[w][0];
			}
		}
		else {
			double[][] wsw = new double[numParams][1];
			for (int g = 0; g < numParams; ++g) {
				wsw[g][0] = prodv1[g][0] - vj[g][0];
			}
			// go past it until we reach the trust-region boundary:
			double phistar = (trustRadius - gnorm) /
					GeometryUtils.sumSquaredXNorm(wsw) + 1.0;
			// The cap at 2 stops the step at the Newton point, since phistar 2 gives vj + wsw =
			// prodv1.
			if (phistar > 2.0) {
				phistar = 2.0;
			}
			for (int g = 0; g < numParams; ++g) {
				step[g][0] = vj[g][0] + (phistar - 1.0) * wsw[g][0];
			}
		}
	}
	else {
		// Either Hessian, or its inverse wasn't defined. Then use descent.
		if (gnorm >= trustRadius) {
			double calculation = trustRadius / gnorm;
			for (int g = 0; g < numParams; ++g) {
				step[g][0] = calculation * vj[g][0];
			}
		}
		else {
			// If the Cauchy point lies inside the radius, it is taken whole.
			double calculation = 1.0;
			for (int g = 0; g < numParams; ++g) {
				step[g][0] = calculation * vj[g][0];
			}
		}
	}

	// reducao prevista pelo modelo quadratico
	double[][] stepTransposed = MatrixOperations.transpose(step);
	double[][] vprod1 = MatrixOperations.multiplyTransposed(stepTransposed, b1, null, false, false, true);
	double[][] vprod2 = MatrixOperations.multiplyTransposed(stepTransposed,
			MatrixOperations.multiplyTransposed(hessian, step, null, false, false, true), null, false, false, true);
	// Predicted decrease of the quadratic model with gradient b1 and Hessian H: -s·b1 - ½ sᵀHs.
	double predicted = -vprod1[0][0] - 0.5 * vprod2[0][0];

	double[][] next_parameters = new double[params.length][params[0].length];
	for (int xyz = 0; xyz < step.length; ++xyz) {
		next_parameters[xyz][0] = params[xyz][0] - step[xyz][0]; // subtrai o passo
	}
	// halfSquaredCost is used here rather than residualCost, so the actual decrease has the same
	// ½-sum-of-squares scale as the predicted one.
	double fcFunc = halfSquaredCost(samples, params, numSamples); // valor atual da funcao com set de parametros params
	double newModel = halfSquaredCost(samples, next_parameters, numSamples);
	double actual = fcFunc - newModel;
	double ro = actual / predicted;

	// & evaluates both comparisons; on plain booleans the result is the same as &&. A step is kept
	// only when it lowers the cost and achieves more than a quarter of the predicted drop; above
	// 0.75 the radius also doubles.
	if (ro > 0.25 & actual > 0) {
		bestCost = residualCost(samples, next_parameters, numSamples);
		if (ro > 0.75)
			trustRadius = 2.0 * trustRadius;
		params = next_parameters;
		// diferenca relativa do erro medio
		if (Math.abs((bestCost - previousBestCost) / bestCost) < 1e-4) {
			break;
		}
	}
	else {
		// ro baixo demais, reduz a regiao de confianca
		trustRadius /= 2.0;
		if (trustRadius < 1e-6)
			break;
	}

	this.iteration = iteration;
	// The label update is queued for the event thread, while setMessage is called directly from
	// this worker thread.
	SwingUtilities.invokeLater(new IterationLabelTask(this));
	if (adaptiveMode >= 1) {
		CorrectionPanel.waitPanel.setMessage("Please wait, calculating calibration parameters... Adaptive iteration: " + adaptiveMode
				+ ": iteration " + this.iteration);
	} else {
		CorrectionPanel.waitPanel.setMessage("Please wait, calculating calibration parameters... iteration " + this.iteration);
	}
}

// Runs once the loop ends, whether by the iteration cap or by one of the breaks.
SwingUtilities.invokeLater(new RmsReportTask(this));
double[][] matrix3 = new double[3][3];
// Rebuilds the same sin mapping as the residual code, so the returned matrix is the one the fit
// evaluated.
matrix3[0][0] = 1.5 + 0.5 * Math.sin(params[0][0]);
matrix3[0][1] = 0.5 * Math.sin(params[1][0]);
matrix3[0][2] = 0.5 * Math.sin(params[2][0]);
matrix3[1][0] = 0.5 * Math.sin(params[3][0]);
matrix3[1][1] = 1.5 + 0.5 * Math.sin(params[4][0]);
matrix3[1][2] = 0.5 * Math.sin(params[5][0]);
matrix3[2][0] = 0.5 * Math.sin(params[6][0]);
matrix3[2][1] = 0.5 * Math.sin(params[7][0]);
matrix3[2][2] = 1.5 + 0.5 * Math.sin(params[8][0]);

double matrix1[] = new double[3];
matrix1[0] = noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
matrix1[1] = noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
matrix1[2] = noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);

Object[] result = new Object[2];
result[0] = matrix3;
result[1] = matrix1;
return result;
    }
    
    /**
     * Returns the square root of the summed squares divided by the sample count, not by the 4n
     * residuals: one sample with all four residuals at 0.1 gives sqrt(0.04) = 0.2. With zero
     * samples, 0/0 yields NaN.
     */
    private double residualCost(double[][] currFrameRGB, double[][] params, int frameSize) {
    	double[] sampleRGBValue;
        double sum = 0;

        sampleRGBValue = new double[3];
        for (int sampleIndex = 0; sampleIndex < frameSize; ++sampleIndex) {
        	double referenceR = currFrameRGB[sampleIndex][0];
   		 double referenceG = currFrameRGB[sampleIndex][1];
   		 double referenceB = currFrameRGB[sampleIndex][2];
        	
              sampleRGBValue[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * referenceR + 0.5 * Math.sin(params[1][0]) * referenceG + 0.5 * Math.sin(params[2][0]) * referenceB;
              sampleRGBValue[1] = 0.5 * Math.sin(params[3][0]) * referenceR + (1.5 + 0.5 * Math.sin(params[4][0])) * referenceG + 0.5 * Math.sin(params[5][0]) * referenceB;
              sampleRGBValue[2] = 0.5 * Math.sin(params[6][0]) * referenceR + 0.5 * Math.sin(params[7][0]) * referenceG + (1.5 + 0.5 * Math.sin(params[8][0])) * referenceB;
              sampleRGBValue[0] += noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
              sampleRGBValue[1] += noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
              sampleRGBValue[2] += noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);
              
			double newR = magnitudeDelta(sampleRGBValue[2], sampleRGBValue[1]);
			double newG = magnitudeDelta(sampleRGBValue[2], sampleRGBValue[0]);
			double newB = magnitudeDelta(sampleRGBValue[1], sampleRGBValue[0]);
			double varR = newR - (coefA * newB + offsetA);
			double varB = newG - (coefB * newB + offsetB);
			double erroR = scale * upperBound - scale * newG;
			double erroG = scale * lowerBound - scale * newG;
			sum = sum + varR * varR + varB * varB + erroR * erroR + erroG * erroG;
        }
        return Math.sqrt(sum / frameSize);
    }
   	
    /**
     * Half the plain sum of squares with no division by the count, which matches the ½ factor in
     * the predicted decrease so that ro compares like with like.
     */
    private double halfSquaredCost(double[][] currFrameRGB, double[][] params, int frameSize) {
			double sum = 0.0;
			double[] sampleRGBValue;
			sampleRGBValue = new double[3];
			for (int sampleIndex = 0; sampleIndex < frameSize; ++sampleIndex) {
				double referenceR = currFrameRGB[sampleIndex][0];
				 double referenceG = currFrameRGB[sampleIndex][1];
				 double referenceB = currFrameRGB[sampleIndex][2];
				 double newR, newG, newB;
        sampleRGBValue[0] = (1.5 + 0.5 * Math.sin(params[0][0])) * referenceR + 0.5 * Math.sin(params[1][0]) * referenceG + 0.5 * Math.sin(params[2][0]) * referenceB;
        sampleRGBValue[1] = 0.5 * Math.sin(params[3][0]) * referenceR + (1.5 + 0.5 * Math.sin(params[4][0])) * referenceG + 0.5 * Math.sin(params[5][0]) * referenceB;
        sampleRGBValue[2] = 0.5 * Math.sin(params[6][0]) * referenceR + 0.5 * Math.sin(params[7][0]) * referenceG + (1.5 + 0.5 * Math.sin(params[8][0])) * referenceB;
        sampleRGBValue[0] += noiseAmplitude + noiseAmplitude * Math.sin(params[9][0]);
        sampleRGBValue[1] += noiseAmplitude + noiseAmplitude * Math.sin(params[10][0]);
        sampleRGBValue[2] += noiseAmplitude + noiseAmplitude * Math.sin(params[11][0]);
         newR = magnitudeDelta(sampleRGBValue[2], sampleRGBValue[1]);
         newG = magnitudeDelta(sampleRGBValue[2], sampleRGBValue[0]);
         newB = magnitudeDelta(sampleRGBValue[1], sampleRGBValue[0]);
         double varR = newR - (coefA * newB + offsetA);
		   double varB = newG - (coefB * newB + offsetB);
		   double erroR = scale * upperBound - scale * newG;
		   double erroG = scale * lowerBound - scale * newG;
        sum = sum + varR * varR + varB * varB + erroR * erroR + erroG * erroG;
			}
			return 0.5 * sum;
		}
    // calcula o delta do logaritmo de dois valores
    // se um dos valores nao for positivo retorna 0
    private static double magnitudeDelta(double x1, double x2) {
		if ((x1 > 0) && (x2 > 0)) {
			return (2.5 * Math.log10(x2 / x1));
		}
		return 0;
	}
    

    // starts the calibration process in a separate thread
    @Override
    protected Object doInBackground() throws InterruptedException, BadLocationException {
        // SwingWorker calls this on its worker thread after execute(); the returned Object[]
        // becomes the value of get(), and an exception thrown here comes out of get() wrapped in
        // ExecutionException.
        return calibrate();
    }
}
