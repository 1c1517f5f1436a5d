/*
 * Fits nine angle parameters of a 3x3 mixing matrix on a SwingWorker thread so that, for each L,
 * M, S triple, the mixed X, Y, Z values give scaled log ratios that match two linear relations and
 * sit inside a band on the Z-to-X ratio. solve seeds the angles, posts a UI task and polls
 * awaitingUi until it is cleared, then runs a trust-region loop: residuals, a central-difference
 * Jacobian, a step blended between a scaled gradient step and an inverse-matrix step, and
 * acceptance by comparing actual with predicted cost reduction. Each iteration that does not stop
 * the loop posts a progress task, a summary task is posted after the loop, and the fitted matrix
 * is returned through doInBackground.
 */
package unnamed;

import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

public class RotationFitWorker extends SwingWorker {

    /**
     * Constructor inputs; solve copies gain, shift, ratio and tilt into scale, offset, slope and
     * bias, which are the fields every residual formula reads.
     */
    private double gain;
    private double shift;
    private double ratio;
    private double tilt;
    /**
     * Read only in solve, where it places lowerBound and upperBound.
     */
    private double spread;
    private double slope;
    /**
     * Intercepts and slopes of the two linear relations: dZY is compared with scale*dYX + offset,
     * and dZX with slope*dYX + bias.
     */
    private double offset;
    private double scale;
    private double bias;
    /**
     * Set in solve as -1.5 + 6.5*spread and 5.0 + 6.5*spread; for example spread 0 gives -1.5 and
     * 5.0, and spread 1 gives 5.0 and 11.5.
     */
    private double lowerBound;
    private double upperBound;

    /**
     * Each row supplies L, M and S in columns 0, 1 and 2; the row count becomes n in solve.
     */
    private double[][] points;

    /**
     * Read after the UI wait and treated as one past a zero-based line: the offset taken is that
     * of line lineIndex - 1 of logArea.
     */
    int lineIndex;
    /**
     * Index of the last iteration that did not end the loop; this worker is passed to each UI task
     * it posts.
     */
    int bestIteration;
    /**
     * Volatile so that a write from another thread is seen by the polling loop in solve without
     * further synchronisation.
     */
    volatile boolean awaitingUi  = false;
    int lineStartOffset;
    int pendingCount;
    /**
     * Both are RMS values from computeError: initialError before the first step, currentError
     * after each accepted step.
     */
    double initialError;
    double currentError;

    /**
     * Stores the points array reference as given, without copying it, and leaves scale, offset,
     * slope, bias and the bounds to be set in solve.
     */
    public RotationFitWorker(double[][] points,
                             double gain, double shift, double ratio, double tilt, double spread) {
        this.points = points;
        this.gain   = gain;
        this.shift  = shift;
        this.ratio  = ratio;
        this.tilt   = tilt;
        this.spread = spread;
    }

    /**
     * Runs on the worker thread and returns the 3x3 matrix built from the final angles; it can end
     * early on convergence, on a collapsing trust radius, or after 5000 iterations.
     */
    protected double[][] solve() throws InterruptedException, BadLocationException {
        this.scale  = gain;
        this.offset = shift;
        this.slope  = ratio;
        this.bias   = tilt;
        int n = 0;
        n = points.length;
        // The two band residuals lowerBound - dZX and upperBound - dZX sum to a minimum of their
        // squares at the midpoint; with spread 0 that midpoint is 1.75, so dZX is pulled toward
        // 1.75 + 6.5*spread.
        lowerBound = -1.5d + 6.5d * spread;
        upperBound = 5.0d + 6.5d * spread;

        int folds = 3;
        // Nine parameters, one angle per matrix entry, stored row by row in A.
        int matrixDimension = folds * folds;
        double previousColorMaxDiffRMS2;
        // Relative change in RMS error below which an accepted step ends the fit.
        double tolFit = 0.0001d;
        double[][] jtr;
        double[][] jtjInv;
        double[][] A = new double[matrixDimension][1];
        double[][] grad;
        double[][] gTg;
        double[][] gTHg;
        double[][] newtonStep;
        double[][] gradStep;
        double[][] gaussNewtonStep;
        double sumSq;
        double[][] r;

        // Relative finite-difference step: each angle is perturbed by angle*eps, or by eps itself
        // when the angle is exactly 0.
        final double eps = 1e-5;

        // initial mixing parameters: diagonal angles at 3*pi/2, off-diagonal angles slightly negative
        A[0][0] = 3 * Math.PI / 2;
        // sin(-0.01) is about -0.01, so each off-diagonal coefficient starts near 0.5 * -0.01 =
        // -0.005, while sin(3*pi/2) = -1 makes each diagonal coefficient 1.5 - 0.5 = 1.0.
        A[1][0] = -0.01d;
        A[2][0] = -0.01d;
        A[3][0] = -0.01d;
        A[4][0] = 3 * Math.PI / 2;
        A[5][0] = -0.01d;
        A[6][0] = -0.01d;
        A[7][0] = -0.01d;
        A[8][0] = 3 * Math.PI / 2;

        // The flag is set before the task is posted, so the loop below cannot see a stale false
        // and skip the wait.
        awaitingUi = true;
        StartMessageTaskB pendingActivityDialogBWorker = new StartMessageTaskB(this);
        javax.swing.SwingUtilities.invokeLater(pendingActivityDialogBWorker);

        // wait until the UI task has cleared the flag
        while (awaitingUi) {
            Thread.sleep(1);
        }

        // Runs only after the wait; getLineStartOffset throws BadLocationException for a line
        // outside the text, and solve declares that exception, so it ends the background
        // computation.
        lineStartOffset = CorrectionPanel.logArea.getLineStartOffset(lineIndex - 1);

        // Trust-region radius compared against sumSq; it doubles on very good steps and halves on
        // rejected ones.
        double lambdaGauss2 = 0.001d;
        double rhoLevenberg;

        // initial RMS of the residuals
        initialError = computeError(points, A, n);
        // computeError returns sqrt(sum/n), so n = 0 gives 0/0 = NaN here.
        this.currentError = initialError;

        newton1:
        for (int outer = 0; outer < 5000; outer++) {
            previousColorMaxDiffRMS2 = this.currentError;
            // calculate residuals
            r = new double[n * 4][1];
            for (int i = 0; i < n; i++) {
                double L  = points[i][0];
                double M  = points[i][1];
                double S  = points[i][2];
                // Diagonal coefficients 1.5 + 0.5*sin(a) stay in [1, 2] and off-diagonal ones
                // 0.5*sin(a) stay in [-0.5, 0.5], whatever the angles become.
                double Xt = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0]) * S;
                double Yt = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0]) * S;
                double Zt = 0.5d * Math.sin(A[6][0]) * L + 0.5d * Math.sin(A[7][0]) * M + (1.5d + 0.5d * Math.sin(A[8][0])) * S;
                // logRatio(a, b) is 2.5*log10(b/a), so dZY is 2.5*log10(Yt/Zt), dZX is
                // 2.5*log10(Xt/Zt) and dYX is 2.5*log10(Xt/Yt).
                double dZY = logRatio(Zt, Yt);
                double dZX = logRatio(Zt, Xt);
                double dYX = logRatio(Yt, Xt);
                // Four residuals per point at rows 4i to 4i+3; the first two are the negatives of
                // da and db in computeCost, while the last two are the same as dc and dd.
                r[i * 4 + 0][0] = 0 - (dZY - (scale * dYX + offset));
                r[i * 4 + 1][0] = 0 - (dZX - (slope * dYX + bias));
                r[i * 4 + 2][0] = lowerBound - dZX;
                r[i * 4 + 3][0] = upperBound - dZX;
            }

            // numerical Jacobian by central differences
            double[][] J = new double[4 * (n)][matrixDimension];
            for (int i = 0; i < n; i++) {
                double L = points[i][0];
                double M = points[i][1];
                double S = points[i][2];
                double Xt = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0]) * S;
                double Yt = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0]) * S;
                double Zt = 0.5d * Math.sin(A[6][0]) * L + 0.5d * Math.sin(A[7][0]) * M + (1.5d + 0.5d * Math.sin(A[8][0])) * S;

                double a0ZY = logRatio(Zt, Yt);
                double a0ZX = logRatio(Zt, Xt);
                double a0YX = logRatio(Yt, Xt);

                double a0 = A[0][0];
                // Example: a0 = 3*pi/2 ≈ 4.712 gives delta0 ≈ 4.71e-5; an off-diagonal angle of
                // -0.01 gives -1e-7, and since the difference and the divisor both flip sign, the
                // quotient is unchanged.
                double delta0 = a0 * eps;
                if (delta0 == 0) delta0 = eps;
                {
                    // Angles 0 to 2 only enter X, so Yt and Zt are reused and only the ratios
                    // involving X move.
                    double Xp = (1.5d + 0.5d * Math.sin(a0 + delta0)) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0]) * S;
                    double logZYp = logRatio(Zt, Yt);
                    double logZXp = logRatio(Zt, Xp);
                    double logYXp = logRatio(Yt, Xp);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Xm = (1.5d + 0.5d * Math.sin(a0 - delta0)) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0]) * S;
                    double logZYm = logRatio(Zt, Yt);
                    double logZXm = logRatio(Zt, Xm);
                    double logYXm = logRatio(Yt, Xm);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    // Central difference (f(a+δ) - f(a-δ)) / (2δ); each entry is the derivative of
                    // the non-negated residual expression for this row.
                    J[4 * i + 0][0] = (r1p - r1m) / (2 * delta0);
                    J[4 * i + 1][0] = (r2p - r2m) / (2 * delta0);
                    // Rows 4i+2 and 4i+3 are both the derivative of logZX, so these two entries
                    // are always equal.
                    J[4 * i + 2][0] = (r3p - r3m) / (2 * delta0);
                    J[4 * i + 3][0] = (r4p - r4m) / (2 * delta0);
                }

                double a1 = A[1][0];
                double delta1 = a1 * eps;
                if (delta1 == 0) delta1 = eps;
                {
                    double Xp = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0] + delta1) * M + 0.5d * Math.sin(A[2][0]) * S;
                    double logZYp = logRatio(Zt, Yt);
                    double logZXp = logRatio(Zt, Xp);
                    double logYXp = logRatio(Yt, Xp);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Xm = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0] - delta1) * M + 0.5d * Math.sin(A[2][0]) * S;
                    double logZYm = logRatio(Zt, Yt);
                    double logZXm = logRatio(Zt, Xm);
                    double logYXm = logRatio(Yt, Xm);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][1] = (r1p - r1m) / (2 * delta1);
                    J[4 * i + 1][1] = (r2p - r2m) / (2 * delta1);
                    J[4 * i + 2][1] = (r3p - r3m) / (2 * delta1);
                    J[4 * i + 3][1] = (r4p - r4m) / (2 * delta1);
                }

                double a2 = A[2][0];
                double delta2 = a2 * eps;
                if (delta2 == 0) delta2 = eps;
                {
                    double Xp = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0] + delta2) * S;
                    double logZYp = logRatio(Zt, Yt);
                    double logZXp = logRatio(Zt, Xp);
                    double logYXp = logRatio(Yt, Xp);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Xm = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0] - delta2) * S;
                    double logZYm = logRatio(Zt, Yt);
                    double logZXm = logRatio(Zt, Xm);
                    double logYXm = logRatio(Yt, Xm);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][2] = (r1p - r1m) / (2 * delta2);
                    J[4 * i + 1][2] = (r2p - r2m) / (2 * delta2);
                    J[4 * i + 2][2] = (r3p - r3m) / (2 * delta2);
                    J[4 * i + 3][2] = (r4p - r4m) / (2 * delta2);
                }


                // Now a3..a5 -> Y row
                double a3 = A[3][0];
                double delta3 = a3 * eps;
                if (delta3 == 0) delta3 = eps;
                {
                    // Xp here has no perturbation and equals Xt; angles 3 to 5 only enter Y, so Y
                    // is the only mixed value that changes.
                    double Xp = (1.5d + 0.5d * Math.sin(A[0][0])) * L + 0.5d * Math.sin(A[1][0]) * M + 0.5d * Math.sin(A[2][0]) * S;
                    double Yp = 0.5d * Math.sin(A[3][0] + delta3) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0]) * S;
                    double logZYp = logRatio(Zt, Yp);
                    double logZXp = logRatio(Zt, Xp);
                    double logYXp = logRatio(Yp, Xp);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    // The minus side reuses Xt directly, matching the unperturbed Xp used on the
                    // plus side.
                    double Ym = 0.5d * Math.sin(A[3][0] - delta3) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0]) * S;
                    double logZYm = logRatio(Zt, Ym);
                    double logZXm = logRatio(Zt, Xt);
                    double logYXm = logRatio(Ym, Xt);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][3] = (r1p - r1m) / (2 * delta3);
                    J[4 * i + 1][3] = (r2p - r2m) / (2 * delta3);
                    J[4 * i + 2][3] = (r3p - r3m) / (2 * delta3);
                    J[4 * i + 3][3] = (r4p - r4m) / (2 * delta3);
                }

                double a4 = A[4][0];
                double delta4 = a4 * eps;
                if (delta4 == 0) delta4 = eps;
                {
                    double Yp = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0] + delta4)) * M + 0.5d * Math.sin(A[5][0]) * S;
                    double logZYp = logRatio(Zt, Yp);
                    double logZXp = logRatio(Zt, Xt);
                    double logYXp = logRatio(Yp, Xt);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Ym = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0] - delta4)) * M + 0.5d * Math.sin(A[5][0]) * S;
                    double logZYm = logRatio(Zt, Ym);
                    double logZXm = logRatio(Zt, Xt);
                    double logYXm = logRatio(Ym, Xt);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][4] = (r1p - r1m) / (2 * delta4);
                    J[4 * i + 1][4] = (r2p - r2m) / (2 * delta4);
                    J[4 * i + 2][4] = (r3p - r3m) / (2 * delta4);
                    J[4 * i + 3][4] = (r4p - r4m) / (2 * delta4);
                }

                double a5 = A[5][0];
                double delta5 = a5 * eps;
                if (delta5 == 0) delta5 = eps;
                {
                    double Yp = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0] + delta5) * S;
                    double logZYp = logRatio(Zt, Yp);
                    double logZXp = logRatio(Zt, Xt);
                    double logYXp = logRatio(Yp, Xt);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Ym = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0] - delta5) * S;
                    double logZYm = logRatio(Zt, Ym);
                    double logZXm = logRatio(Zt, Xt);
                    double logYXm = logRatio(Ym, Xt);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][5] = (r1p - r1m) / (2 * delta5);
                    J[4 * i + 1][5] = (r2p - r2m) / (2 * delta5);
                    J[4 * i + 2][5] = (r3p - r3m) / (2 * delta5);
                    J[4 * i + 3][5] = (r4p - r4m) / (2 * delta5);
                }

                // ---- a6..a8 -> Z row ----
                double a6 = A[6][0];
                double delta6 = a6 * eps;
                if (delta6 == 0) delta6 = eps;
                {
                    // Yp here equals Yt; angles 6 to 8 only enter Z, so every ratio with Z changes
                    // while logYX stays fixed.
                    double Yp = 0.5d * Math.sin(A[3][0]) * L + (1.5d + 0.5d * Math.sin(A[4][0])) * M + 0.5d * Math.sin(A[5][0]) * S;
                    double Zp = 0.5d * Math.sin(A[6][0] + delta6) * L + 0.5d * Math.sin(A[7][0]) * M + (1.5d + 0.5d * Math.sin(A[8][0])) * S;
                    double logZYp = logRatio(Zp, Yp);
                    double logZXp = logRatio(Zp, Xt);
                    double logYXp = logRatio(Yp, Xt);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Zm = 0.5d * Math.sin(A[6][0] - delta6) * L + 0.5d * Math.sin(A[7][0]) * M + (1.5d + 0.5d * Math.sin(A[8][0])) * S;
                    double logZYm = logRatio(Zm, Yt);
                    double logZXm = logRatio(Zm, Xt);
                    double logYXm = logRatio(Yt, Xt);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][6] = (r1p - r1m) / (2 * delta6);
                    J[4 * i + 1][6] = (r2p - r2m) / (2 * delta6);
                    J[4 * i + 2][6] = (r3p - r3m) / (2 * delta6);
                    J[4 * i + 3][6] = (r4p - r4m) / (2 * delta6);
                }

                double a7 = A[7][0];
                double delta7 = a7 * eps;
                if (delta7 == 0) delta7 = eps;
                {
                    double Zp = 0.5d * Math.sin(A[6][0]) * L + 0.5d * Math.sin(A[7][0] + delta7) * M + (1.5d + 0.5d * Math.sin(A[8][0])) * S;
                    double logZYp = logRatio(Zp, Yt);
                    double logZXp = logRatio(Zp, Xt);
                    double logYXp = logRatio(Yt, Xt);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Zm = 0.5d * Math.sin(A[6][0]) * L + 0.5d * Math.sin(A[7][0] - delta7) * M + (1.5d + 0.5d * Math.sin(A[8][0])) * S;
                    double logZYm = logRatio(Zm, Yt);
                    double logZXm = logRatio(Zm, Xt);
                    double logYXm = logRatio(Yt, Xt);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][7] = (r1p - r1m) / (2 * delta7);
                    J[4 * i + 1][7] = (r2p - r2m) / (2 * delta7);
                    J[4 * i + 2][7] = (r3p - r3m) / (2 * delta7);
                    J[4 * i + 3][7] = (r4p - r4m) / (2 * delta7);
                }

                double a8 = A[8][0];
                double delta8 = a8 * eps;
                if (delta8 == 0) delta8 = eps;
                {
                    double Zp = 0.5d * Math.sin(A[6][0]) * L + 0.5d * Math.sin(A[7][0]) * M + (1.5d + 0.5d * Math.sin(A[8][0] + delta8)) * S;
                    double logZYp = logRatio(Zp, Yt);
                    double logZXp = logRatio(Zp, Xt);
                    double logYXp = logRatio(Yt, Xt);
                    double r1p = logZYp - (scale * logYXp + offset);
                    double r2p = logZXp - (slope * logYXp + bias);
                    double r3p = logZXp;
                    double r4p = logZXp;

                    double Zm = 0.5d * Math.sin(A[6][0]) * L + 0.5d * Math.sin(A[7][0]) * M + (1.5d + 0.5d * Math.sin(A[8][0] - delta8)) * S;
                    double logZYm = logRatio(Zm, Yt);
                    double logZXm = logRatio(Zm, Xt);
                    double logYXm = logRatio(Yt, Xt);
                    double r1m = logZYm - (scale * logYXm + offset);
                    double r2m = logZXm - (slope * logYXm + bias);
                    double r3m = logZXm;
                    double r4m = logZXm;

                    J[4 * i + 0][8] = (r1p - r1m) / (2 * delta8);
                    J[4 * i + 1][8] = (r2p - r2m) / (2 * delta8);
                    J[4 * i + 2][8] = (r3p - r3m) / (2 * delta8);
                    J[4 * i + 3][8] = (r4p - r4m) / (2 * delta8);
                }
            }

            // jtr is the 9x1 vector from J and r that serves as the gradient term in the steps and
            // in the predicted reduction below.
            jtr = MatrixOperations.multiplyTransposed(MatrixOperations.transpose(J), r, null, false, false, true);
            gTg = MatrixOperations.multiplyTransposed(MatrixOperations.transpose(jtr), jtr, null, false, false, true);
            // gTHg is the 9x9 matrix used as the quadratic-model term: its inverse gives the
            // inverse-matrix step and s^T gTHg s enters the predicted reduction.
            gTHg = MatrixOperations.multiplyTransposed(J, null, MatrixOperations.transpose(J), true, false, true);
            gaussNewtonStep = MatrixOperations.multiplyTransposed(MatrixOperations.transpose(jtr), MatrixOperations.multiplyTransposed(gTHg, jtr, null, false, false, true), null, false, false, true);
            // Step length along jtr is the ratio of the two scalar products; a zero denominator
            // makes it Infinity or NaN under IEEE division, which then flows into every later step
            // value.
            double muGN = gTg[0][0] / gaussNewtonStep[0][0];
            newtonStep = new double[A.length][1];
            for (int i = 0; i < A.length; i++) {
                // newtonStep is jtr scaled by -muGN, a steepest-descent-style step whose length
                // comes from the ratio above.
                newtonStep[i][0] = -muGN * jtr[i][0];
            }
            // sumSq is the squared-norm measure of that step, compared directly with the radius
            // lambdaGauss2.
            sumSq = GeometryUtils.sumSquaredXNorm(newtonStep);
            boolean positiveDefinite = true;
            // A null inverse selects the branch that uses only the scaled newtonStep.
            jtjInv = MatrixOperations.inverse(gTHg);
            if (jtjInv == null) {
                positiveDefinite = false;
            }
            gradStep = new double[A.length][1];


            if (positiveDefinite) {
                grad = MatrixOperations.multiplyTransposed(jtjInv, jtr, null, false, false, true);
                for (int i = 0; i < A.length; i++) {
                    // The inverse-matrix step is negated to match the sign convention of
                    // newtonStep.
                    grad[i][0] = -grad[i][0];
                }
                if (sumSq >= lambdaGauss2) {
                    // Step outside the radius is shrunk by lambdaGauss2/sumSq; for example radius
                    // 0.001 and sumSq 0.004 give a factor of 0.25.
                    double muLevenberg = lambdaGauss2 / sumSq;
                    for (int i = 0; i < A.length; i++) {
                        gradStep[i][0] = muLevenberg * newtonStep[i][0];
                    }
                } else {
                    double[][] stepDifference = new double[A.length][1];
                    for (int i = 0; i < A.length; i++) {
                        stepDifference[i][0] = grad[i][0] - newtonStep[i][0];
                    }
                    // Inside the radius the step moves from newtonStep toward grad, and beta is
                    // capped at 2, where the step equals grad; for example radius 0.001, sumSq
                    // 0.0006 and a difference norm of 0.0008 give beta 1.5, halfway. If the
                    // difference norm is 0, the positive numerator over 0.0 gives Infinity and the
                    // cap yields 2.
                    double beta = Math.min(1.0 + (lambdaGauss2 - sumSq) / GeometryUtils.sumSquaredXNorm(stepDifference), 2.0);
                    for (int i = 0; i < A.length; i++) {
                        gradStep[i][0] = newtonStep[i][0] + (beta - 1) * stepDifference[i][0];
                    }
                }

            } else {
                // Without an inverse, a step already inside the radius is used at full length
                // (factor 1).
                double muLevenberg = 1;
                if (sumSq >= lambdaGauss2) {
                    muLevenberg = lambdaGauss2 / sumSq;
                }
                for (int i = 0; i < A.length; i++) {
                    gradStep[i][0] = muLevenberg * newtonStep[i][0];
                }
            }


            double[][] s = gradStep;
            double[][] stranspose = MatrixOperations.transpose(s);
            // Both scalars are read from entry [0][0] of 1x1 products: s·jtr and s^T gTHg s.
            double gradStepDotjtrLevenberg = MatrixOperations.multiplyTransposed(stranspose, jtr, null, false, false, true)[0][0];
            double gradStepdTjtJgradStepLevenberg = MatrixOperations.multiplyTransposed(stranspose, MatrixOperations.multiplyTransposed(gTHg, s, null, false, false, true), null, false, false, true)[0][0];
            // evaluate the difference in cost function predicted by the linear approximation to the model
            jtjInv = null;


            // Reduction of the quadratic model for this step; rhoLevenberg divides the actual
            // reduction by it.
            double predictedRDiffLevenberg = (-gradStepDotjtrLevenberg - 0.5 * gradStepdTjtJgradStepLevenberg);
            jtjInv = null;

            grad = null;
            double[][] AStepLevenberg = new double[A.length][A[0].length];
            for (int i = 0; i < s.length; i++) {
                // The step is subtracted from A, not added, to form the trial parameters.
                AStepLevenberg[i][0] = A[i][0] - s[i][0];
            }
            // evaluate the difference betwen the cost function at the step direction (previous AStep)
            // and previous to step (previous A)
            grad = null;
            // Actual reduction is the cost at the current A minus the cost at the trial A;
            // computeCost is half the raw sum of squares, so it is not divided by n.
            double currentDiffLevenberg = computeCost(points, A, n) - computeCost(points, AStepLevenberg, n);
            rhoLevenberg = currentDiffLevenberg / predictedRDiffLevenberg;
            // Acceptance needs a ratio above 0.25 and a real decrease; the non-short-circuit &
            // evaluates both sides, which is harmless here because neither has side effects.
            if ((rhoLevenberg > 0.25) & (currentDiffLevenberg > 0)) {
                A = AStepLevenberg;
                grad = null;
                this.currentError = computeError(points, A, n);
                // A ratio above 0.75 means the model predicted the change well, so the radius is
                // doubled for the next step.
                if (rhoLevenberg > 0.75) {
                    lambdaGauss2 = 2 * lambdaGauss2;
                }
                grad = null;
                // Relative RMS change; if currentError is 0, the division gives NaN or Infinity,
                // the test is false, and the loop goes on.
                if (Math.abs((this.currentError - previousColorMaxDiffRMS2) / this.currentError) < tolFit) {

                    break newton1;
                }
            } else {
                grad = null;
                // Each rejection halves the radius; from 0.001, ten halvings in a row without a
                // doubling reach about 9.8e-7, below 1e-6, and the fit stops (nine halvings give
                // 1.95e-6).
                lambdaGauss2 = 0.5 * lambdaGauss2;
                if (lambdaGauss2 < 1e-6) {
                    break newton1;
                }
            }
            // Not reached on either break, so a progress task is posted only for iterations that
            // continue.
            bestIteration = outer;
            final java.lang.Runnable pendingActivityDialogWorker = new IterationLabelTaskB(this);
            javax.swing.SwingUtilities.invokeLater(pendingActivityDialogWorker);

        }

        // Posted once after the loop, whichever way the loop ended.
        final java.lang.Runnable doPostLeastSquaresResultUploadWorker = new RmsSummaryTask(this);
        javax.swing.SwingUtilities.invokeLater(doPostLeastSquaresResultUploadWorker);

        // Built from the final angles with the same coefficient formulas used by the residuals,
        // row by row from A[0..8].
        double[][] MString = new double[3][3];
        MString[0][0] = 1.5d + 0.5d * Math.sin(A[0][0]);
        MString[0][1] = 0.5d * Math.sin(A[1][0]);
        MString[0][2] = 0.5d * Math.sin(A[2][0]);
        MString[1][0] = 0.5d * Math.sin(A[3][0]);
        MString[1][1] = 1.5d + 0.5d * Math.sin(A[4][0]);
        MString[1][2] = 0.5d * Math.sin(A[5][0]);
        MString[2][0] = 0.5d * Math.sin(A[6][0]);
        MString[2][1] = 0.5d * Math.sin(A[7][0]);
        MString[2][2] = 1.5d + 0.5d * Math.sin(A[8][0]);
        return MString;

    }

    /**
     * RMS over points of the four residuals: sqrt(sum of squares / n); n = 0 gives NaN.
     */
    private double computeError(double[][] data, double[][] A, int n) {

        double[][] pts = data;
        double err2 = 0;
        for (int t = 0; t < n; t++) {
            double Lt  = pts[t][0];
            double Mt  = pts[t][1];
            double St  = pts[t][2];
            double XXc = (1.5d + 0.5d * Math.sin(A[0][0])) * Lt + 0.5d * Math.sin(A[1][0]) * Mt + 0.5d * Math.sin(A[2][0]) * St;
            double YYc = 0.5d * Math.sin(A[3][0]) * Lt + (1.5d + 0.5d * Math.sin(A[4][0])) * Mt + 0.5d * Math.sin(A[5][0]) * St;
            double ZZc = 0.5d * Math.sin(A[6][0]) * Lt + 0.5d * Math.sin(A[7][0]) * Mt + (1.5d + 0.5d * Math.sin(A[8][0])) * St;

            double difZY = logRatio(ZZc, YYc);
            double difZX = logRatio(ZZc, XXc);

            double difYX = logRatio(YYc, XXc);

            // da and db measure the distance from the two linear relations, and dc and dd measure
            // the distance of difZX from the two band edges.
            double da = difZY - (scale * difYX + offset);
            double db = difZX - (slope * difYX + bias);
            double dc = lowerBound - difZX;
            double dd = upperBound - difZX;
            err2 = err2 + da * da + db * db + dc * dc + dd * dd;

        }
        err2 = err2 / n;

        return Math.sqrt(err2);
    }

    /**
     * Same residuals as computeError but returns half the raw sum of squares; the two are related
     * by error = sqrt(2*cost/n).
     */
    private double computeCost(double[][] data, double[][] A, int n) {

        double[][] pts = data;
        double err2 = 0;
        for (int t = 0; t < n; t++) {
            double Lt = pts[t][0];
            double Mt = pts[t][1];
            double St = pts[t][2];
          
            // mixing matrix from parameters
            double XXc = (1.5d + 0.5d * Math.sin(A[0][0])) * Lt + 0.5d * Math.sin(A[1][0]) * Mt + 0.5d * Math.sin(A[2][0]) * St;
            double YYc = 0.5d * Math.sin(A[3][0]) * Lt + (1.5d + 0.5d * Math.sin(A[4][0])) * Mt + 0.5d * Math.sin(A[5][0]) * St;
            double ZZc = 0.5d * Math.sin(A[6][0]) * Lt + 0.5d * Math.sin(A[7][0]) * Mt + (1.5d + 0.5d * Math.sin(A[8][0])) * St;

            double difZY = logRatio(ZZc, YYc);
            double difZX = logRatio(ZZc, XXc);

            double difYX = logRatio(YYc, XXc);

            double da = difZY - (scale * difYX + offset);
            double db = difZX - (slope * difYX + bias);
            double dc = lowerBound - difZX;
            double dd = upperBound - difZX;

            err2 = err2 + da * da + db * db + dc * dc + dd * dd;
        }
        return 0.5 * err2;
    }

    // 2.5 * log10(numerator / denominator), or 0 when either value is not positive
    private static double logRatio(final double denominator, final double numerator) {
        return denominator > 0.0d && numerator > 0.0d ? (2.5d * Math.log10(numerator / denominator)) : 0.0d;
    }

    @Override
    protected Object doInBackground() throws InterruptedException, BadLocationException {
        return solve();
    }
}
