/*
 * Fits six radial distortion coefficients that map one list of 2D points onto a paired list, on a
 * SwingWorker background thread. doInBackground calls fitParameters, which rescales both point
 * sets, the centre and the radius by one factor. It then refines the coefficients with a
 * trust-region loop that blends steepest-descent and Gauss-Newton steps. residualRms drives the
 * convergence test and squaredErrorSum drives the step-acceptance ratio. The constructor sets the
 * fields, fitParameters reads them and done clears them; the fit checks isCancelled between stages
 * and returns null once cancellation is requested.
 */
package unnamed;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker, so get() yields an Object that is either a double[10] or null; per SwingWorker
 * rules, get() on a cancelled worker throws CancellationException instead.
 */
public class DistortionFitWorker4 extends SwingWorker
{
  /**
   * Only columns 0 and 1 are read; row i pairs with toPoints[i], so toPoints needs at least as
   * many rows as fromPoints.
   */
  private double[][] fromPoints;
  private double[][] toPoints;
  /**
   * Index 0 and 1 hold the centre, 3 to 8 the six coefficients (read negated), 9 the normalising
   * radius; index 2 is never read.
   */
  private double[] initialParams;
  
  /**
   * Keeps the caller's array references without copying, so they must stay unchanged while the
   * worker runs.
   */
  public DistortionFitWorker4(double[][] fromPoints, double[][] toPoints, double[] initialParams)
  {
    this.fromPoints = fromPoints;
    this.toPoints = toPoints;
    this.initialParams = initialParams;
  }
  
  /**
   * Returns ten values laid out like initialParams: centre, constant term equal to one minus the
   * coefficient sum, six coefficients and radius. Returns null if any cancellation check fires.
   */
  protected double[] fitParameters()
  {
    if (this.isCancelled())
    {
      return null;
    }
    double x0 = this.initialParams[0];
    double y0 = this.initialParams[1];
    double[] centroid = new double[2];
    centroid[0] = x0;
    centroid[1] = y0;
    double rho = this.initialParams[9];
    // b is a 6x1 column; entry k multiplies r to the power k+1 in the polynomial.
    double[][] b = new double[6][1];
    double di = 1.0;

    // Calculate dispersion of points to rescale points to mean distance of one
    double scale = di / GeometryUtils.meanDistance(fromPoints, centroid);
    // meanDistance gets the unscaled centroid, because the centroid itself is only rescaled
    // further down; e.g. a mean distance of 250 gives scale 0.004, so the source points end up one
    // unit from the centre on average.
    double[][] transform = new double[3][3];
    transform[0][0] = scale;
    transform[1][1] = scale;
    transform[2][2] = 1.0;
    transform[0][2] = 0.0;
    transform[1][2] = 0.0;
    // A third coordinate of 1 puts the points in homogeneous form so the 3x3 matrix can act on
    // them.
    double[][] points = new double[fromPoints.length][3];
    for (int i = 0; i < fromPoints.length; i ++)
    {
      points[i][0] = fromPoints[i][0];
      points[i][1] = fromPoints[i][1];
      points[i][2] = 1.0;
    }
    double[][] scaledFrom = MatrixOperations.transformPoints(transform, points);
    points = null;
    transform = null;
    // The same pure scale with zero translation is applied to the target points, so both sets
    // share one frame and the centroid can later be rescaled by plain multiplication.
    transform = new double[3][3];
    transform[0][0] = scale;
    transform[1][1] = scale;
    transform[2][2] = 1.0;
    transform[0][2] = 0.0;
    transform[1][2] = 0.0;
    if (this.isCancelled())
    {
      return null;
    }
    points = new double[toPoints.length][3];
    for (int i = 0; i < toPoints.length; i ++)
    {
      points[i][0] = toPoints[i][0];
      points[i][1] = toPoints[i][1];
      points[i][2] = 1.0;
    }
    double[][] scaledTo = MatrixOperations.transformPoints(transform, points);
    points = null;
    transform = null;
    // b starts as the negatives of initialParams[3..8]; output[3..8] later store b itself with no
    // sign change.
    b[0][0] = -1.0 * this.initialParams[3];
    b[1][0] = -1.0 * this.initialParams[4];
    b[2][0] = -1.0 * this.initialParams[5];
    b[3][0] = -1.0 * this.initialParams[6];
    b[4][0] = -1.0 * this.initialParams[7];
    b[5][0] = -1.0 * this.initialParams[8];
    // rho is scaled with the points, so r = distance / rho does not change; e.g. rho 500 with
    // scale 0.004 becomes 2, a point 250 away becomes 1 away, and r stays 0.5.
    rho = rho * scale;
    centroid[0] = centroid[0] * scale;
    centroid[1] = centroid[1] * scale;

    // Iterate using a dogleg trust-region method
    if (this.isCancelled())
    {
      return null;
    }
    // This baseline uses b before any zero entries are nudged below.
    double previousError = DistortionFitWorker4.residualRms(scaledFrom,
      scaledTo, b, centroid, rho);
    double[][] jacobian;
    double[][] gradient;
    double[][] delta;
    // h is both the relative finite-difference step and, as h / di = 1e-5 since di is 1, the value
    // that replaces a zero coefficient.
    double h = 1.0e-5;
    double[][] x;
    double[][] y;
    double initialDamping;
    double gainRatio;
    // Ensure none of the coefficients are zero
    for (int i = 0; i < b.length; i ++)
    {
      if (b[i][0] == 0.0)
      {
       b[i][0] = h / di;
      }
    }
    // currentDamping acts as the trust radius and is compared with a squared step norm; it doubles
    // after very good steps and halves after rejected ones.
    initialDamping =  1.0e-3;
    double currentError = previousError;
    double currentDamping = initialDamping;
    if (this.isCancelled())
    {
      return null;
    }
    // Ends after 10000 iterations, when an accepted step changes the RMS by a relative amount
    // below 1e-7, or when damping drops below 1e-10, which from 1e-3 takes 24 rejections in a row
    // with no doubling between them.
    for (int iter = 0; iter < 10000; iter ++)
    {
      if (this.isCancelled())
      {
        return null;
      }
      previousError = currentError;
      // Residuals interleave the axes: row 2i holds x, row 2i + 1 holds y.
      y = new double[scaledFrom.length * 2][1];
      // This constant term makes f equal 1 at r = 1, so points at distance rho from the centre map
      // to themselves; with all coefficients zero, f is 1 everywhere and the mapping is the
      // identity.
      double yFunction = 1.0 - b[0][0] - b[1][0] - b[2][0] - b[3][0] -
       b[4][0] - b[5][0];
      // Residuals between the target points and the distorted source points
      for (int i = 0; i < scaledFrom.length; i ++)
      {
        double xContribution = scaledFrom[i][0] - centroid[0];
        double yContribution = scaledFrom[i][1] - centroid[1];
        // r is the distance in units of rho, so rho must be non-zero.
        double r = Math.sqrt(xContribution * xContribution +
          yContribution * yContribution) / rho;
        double f = yFunction + b[0][0] * r + b[1][0] * r * r + b[2][0] * r * r * r +
         b[3][0] * r * r * r * r + b[4][0] * r * r * r * r * r +
         b[5][0] * r * r * r * r * r * r;
        // The source point moves along its ray from the centre, with its offset scaled by f.
        double fx = f * xContribution + centroid[0];
        double fy = f * yContribution + centroid[1];
        // Target minus mapped point, so a perfect fit gives a zero row pair.
        y[2 * i][0] = scaledTo[i][0] - fx;
        y[2 * i + 1][0] = scaledTo[i][1] - fy;
      }
      if (this.isCancelled())
      {
        return null;
      }
      // Jacobian by central differences, one column per coefficient
      jacobian = new double[scaledFrom.length * 2][b.length];
      // Each column holds the derivative of the mapped point, not of the residual, with respect to
      // one coefficient. Because f is linear in the coefficients, column k equals (r^(k+1) - 1)
      // times the offset up to rounding; e.g. r = 2 in column 1 gives 3 times the offset.
      for (int i = 0; i < scaledFrom.length; i ++)
      {
        double xContribution = scaledFrom[i][0] - centroid[0];
        double yContribution = scaledFrom[i][1] - centroid[1];
        double r = Math.sqrt(xContribution * xContribution +
          yContribution * yContribution) / rho;
        double f;
        double fx2;
        double fy2;
        double step;
        double[][] b1a;

        // Column 0
        step = b[0][0] * h;
        // The step is relative to the coefficient, e.g. 0.2 gives 2e-6; a zero coefficient falls
        // back to 1e-5.
        if (step == 0.0)
        {
          step = h / di;
        }
        b1a = new double[6][1];
        b1a[0][0] = b[0][0] + step;
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
          b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 = f * xContribution + centroid[0];
        fy2 = f * yContribution + centroid[1];
        b1a = new double[6][1];
        b1a[0][0] = b[0][0] - step;
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        // Subtracting the minus-step position leaves the difference across a span of twice the
        // step, which is then divided out.
        fx2 -= f * xContribution + centroid[0];
        fy2 -= f * yContribution + centroid[1];
        fx2 = fx2 / (2.0 * step);
        fy2 = fy2 / (2.0 * step);
        jacobian[2 * i][0] = fx2;
        jacobian[2 * i + 1][0] = fy2;
        
        // Column 1
        step = b[1][0] * h;
        if (step == 0.0)
        {
          step = h / di;
        }
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0] + step;
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 = f * xContribution + centroid[0];
        fy2 = f * yContribution + centroid[1];
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0] - step;
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 -= f * xContribution + centroid[0];
        fy2 -= f * yContribution + centroid[1];
        fx2 = fx2 / (2.0 * step);
        fy2 = fy2 / (2.0 * step);
        jacobian[2 * i][1] = fx2;
        jacobian[2 * i + 1][1] = fy2;

        // Column 2
        step = b[2][0] * h;
        if (step == 0.0)
        {
          step = h / di;
        }
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0] + step;
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 = f * xContribution + centroid[0];
        fy2 = f * yContribution + centroid[1];
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0] - step;
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 -= f * xContribution + centroid[0];
        fy2 -= f * yContribution + centroid[1];
        fx2 = fx2 / (2.0 * step);
        fy2 = fy2 / (2.0 * step);
        jacobian[2 * i][2] = fx2;
        jacobian[2 * i + 1][2] = fy2;
        
        // Column 3
        step = b[3][0] * h;
        if (step == 0.0)
        {
          step = h / di;
        }
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0] + step;
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 = f * xContribution + centroid[0];
        fy2 = f * yContribution + centroid[1];
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0] - step;
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 -= f * xContribution + centroid[0];
        fy2 -= f * yContribution + centroid[1];
        fx2 = fx2 / (2.0 * step);
        fy2 = fy2 / (2.0 * step);
        jacobian[2 * i][3] = fx2;
        jacobian[2 * i + 1][3] = fy2;
        
        // Column 4
        step = b[4][0] * h;
        if (step == 0.0)
        {
          step = h / di;
        }
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0] + step;
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 = f * xContribution + centroid[0];
        fy2 = f * yContribution + centroid[1];
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0] - step;
        b1a[5][0] = b[5][0];
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 -= f * xContribution + centroid[0];
        fy2 -= f * yContribution + centroid[1];
        fx2 = fx2 / (2.0 * step);
        fy2 = fy2 / (2.0 * step);
        jacobian[2 * i][4] = fx2;
        jacobian[2 * i + 1][4] = fy2;
        
        // Column 5
        step = b[5][0] * h;
        if (step == 0.0)
        {
          step = h / di;
        }
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0] + step;
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 = f * xContribution + centroid[0];
        fy2 = f * yContribution + centroid[1];
        b1a = new double[6][1];
        b1a[0][0] = b[0][0];
        b1a[1][0] = b[1][0];
        b1a[2][0] = b[2][0];
        b1a[3][0] = b[3][0];
        b1a[4][0] = b[4][0];
        b1a[5][0] = b[5][0] - step;
        yFunction = 1.0 - b1a[0][0] - b1a[1][0] - b1a[2][0] - b1a[3][0] -
         b1a[4][0] - b1a[5][0];
        f = yFunction + b1a[0][0] * r + b1a[1][0] * r * r + b1a[2][0] * r * r *
         r + b1a[3][0] * r * r * r * r + b1a[4][0] * r * r * r * r * r +
         b1a[5][0] * r * r * r * r * r * r;
        fx2 -= f * xContribution + centroid[0];
        fy2 -= f * yContribution + centroid[1];
        fx2 = fx2 / (2.0 * step);
        fy2 = fy2 / (2.0 * step);
        jacobian[2 * i][5] = fx2;
        jacobian[2 * i + 1][5] = fy2;
      }
      if (this.isCancelled())
      {
        return null;
      }
      // gradient and hessian come from the Jacobian and residuals; gradientSquared and curvature
      // are 1x1, and only their [0][0] entries are read.
      double[][] jacobianT = MatrixOperations.transpose(jacobian);
      gradient = MatrixOperations.multiplyTransposed(jacobianT, y, null, false, false, true);
      y = null;
      double[][] gradientT = MatrixOperations.transpose(gradient);
      double[][] gradientSquared = MatrixOperations.multiplyTransposed(gradientT, gradient, null, false, false, true);
      double[][] hessian = MatrixOperations.multiplyTransposed(jacobian, null, jacobianT, true, false, true);
      jacobian = null;
      jacobianT = null;
      double[][] curvature = MatrixOperations.multiplyTransposed(gradientT,
        MatrixOperations.multiplyTransposed(hessian, gradient, null, false, false, true),
        null, false, false, true);
      // Since the Jacobian belongs to the mapped point, the residual's derivative is its negative,
      // and the update is therefore subtracted from b further down.
      delta = new double[b.length][1];
      for (int i = 0; i < b.length; i ++)
      {
        // Steepest-descent step to the minimum of the quadratic model along
        // the gradient
        delta[i][0] = -1.0 * (gradientSquared[0][0] / curvature[0][0]) * gradient[i][0];
      }
      // This squared length is compared directly against currentDamping in both branches.
      double deltaSquaredNorm = GeometryUtils.sumSquaredXNorm(delta);
      boolean goodInverse2 = true;
      // A null inverse means the hessian could not be inverted, so only the steepest-descent step
      // is used.
      double[][] inverse = MatrixOperations.inverse(hessian);
      if (inverse == null)
      {
        goodInverse2 = false;
      }
      double[][] update = new double[b.length][1];
      if (goodInverse2)
      {
        // Gauss-Newton step
        x = MatrixOperations.multiplyTransposed(inverse, gradient, null, false, false, true);
        inverse = null;
        for (int i = 0; i < b.length; i ++)
        {
          x[i][0] = -1.0 * x[i][0];
        }
        if (this.isCancelled())
        {
          return null;
        }
        // Switch between the steepest-descent step and a blend toward the
        // Gauss-Newton step, based on the trust radius
        if (deltaSquaredNorm >= currentDamping)
        {
          // Shortens delta to the trust radius; e.g. damping 0.01 and squared norm 0.02 give ratio
          // 0.5, half of delta.
          double stepRatio = currentDamping / deltaSquaredNorm;
          for (int i = 0; i < b.length; i ++)
          {
            update[i][0] = stepRatio * delta[i][0];
          }
        }
        else
        {
          double[][] difference = new double[b.length][1];
          for (int i = 0; i < b.length; i ++)
          {
            difference[i][0] = x[i][0] - delta[i][0];
          }
          // E.g. damping 1e-3, squared delta norm 4e-4 and squared difference norm 1e-3 give 0.6 +
          // 1 = 1.6, so the update is delta plus 0.6 of the way to x.
          double stepRatio = (currentDamping - deltaSquaredNorm) / 
            GeometryUtils.sumSquaredXNorm(difference) + 1.0;
          // Capping at 2 keeps the update no further out than the Gauss-Newton step x itself.
          if (stepRatio > 2.0)
          {
            stepRatio = 2.0;
          }
          for (int i = 0; i < b.length; i ++)
          {
            update[i][0] = delta[i][0] + (stepRatio - 1.0) * difference[i][0];
          }
        }
        x = null;
      }
      else
      {
        // Apply steepest-descent method
        if (this.isCancelled())
        {
          return null;
        }
        if (deltaSquaredNorm >= currentDamping)
        {
          double stepRatio = currentDamping / deltaSquaredNorm;
          for (int i = 0; i < b.length; i ++)
          {
            update[i][0] = stepRatio * delta[i][0];
          }
        }
        else
        {
          // Inside the trust radius, the full steepest-descent step is taken.
          double stepRatio = 1.0;
          for (int i = 0; i < b.length; i ++)
          {
            update[i][0] = stepRatio * delta[i][0];
          }
        }
      }
      // The linear and quadratic terms give the model's predicted error drop for this update; it
      // is positive when the model expects improvement.
      double[][] updateT = MatrixOperations.transpose(update);
      double[][] linearTerm = MatrixOperations.multiplyTransposed(updateT, gradient, null, false, false, true);
      double[][] quadraticTerm = MatrixOperations.multiplyTransposed(updateT,
        MatrixOperations.multiplyTransposed(hessian, update, null, false, false, true),
        null, false, false, true);
      // Error reduction predicted by the quadratic model
      double errorChange = -linearTerm[0][0] - 0.5 * quadraticTerm[0][0];
      // x is reused here as the candidate coefficient vector b minus update.
      x = new double[b.length][b[0].length];
      for (int i = 0; i < update.length; i ++)
      {
        x[i][0] = b[i][0] - update[i][0];
      }
      if (this.isCancelled())
      {
        return null;
      }
      // squaredErrorSum halves its sum to match the one-half factor in the model, so a ratio near
      // 1 means the prediction held; e.g. an actual drop of 0.8e-4 against a predicted 1e-4 gives
      // 0.8, which is accepted and doubles the damping.
      gainRatio = (DistortionFitWorker4.squaredErrorSum(scaledFrom, scaledTo,
        b, centroid, rho) - DistortionFitWorker4.squaredErrorSum(scaledFrom,
        scaledTo, x, centroid, rho)) / errorChange;
      // A ratio of 0.25 or less rejects the step and leaves b unchanged.
      if (gainRatio > 0.25)
      {
        currentError = DistortionFitWorker4.residualRms(
          scaledFrom, scaledTo, x, centroid, rho);
        if (gainRatio > 0.75)
        {
          currentDamping = currentDamping * 2;
        }
        b = null;
        b = x;
        x = null;
        // Relative change in RMS between the previous and the accepted step.
        if (Math.abs((currentError - previousError) / currentError) < 1e-7)
        {
          break;
        }
      }
      else
      {
        x = null;
        // Each rejection halves the trust radius, so the next try takes a shorter step.
        currentDamping = 0.5 * currentDamping;
        if (currentDamping < 1.0e-10)
        {
          // Minimum damping reached
          break;
        }
      }
    }
    y = null;
    x = null;
    delta = null;
    // Undoes the scaling for the centre and radius; the coefficients need no change, because r and
    // f are both unaffected by scale.
    rho = rho / scale;
    centroid[0] = centroid[0] / scale;
    centroid[1] = centroid[1] / scale;
    double[] output = new double[10];
    output[0] = centroid[0];
    output[1] = centroid[1];
    // The constant term is rebuilt from the final coefficients, keeping f equal to 1 at r = 1.
    output[2] = 1.0 - b[0][0] - b[1][0] -
     b[2][0] - b[3][0] - b[4][0] - b[5][0];
    output[3] = b[0][0];
    output[4] = b[1][0];
    output[5] = b[2][0];
    output[6] = b[3][0];
    output[7] = b[4][0];
    output[8] = b[5][0];
    output[9] = rho;
    b = null;
    centroid = null;
    return output;
  }
  
  /**
   * Calculates the root-mean-square displacement of the points of b from the
   * points of a mapped through the radial distortion polynomial.
   *  @param a - a vector of position data. Dimensions are [# pts][2 coords].
   *  @param b - a vector of position data. Dimensions are [# pts][2 coords].
   *  @param parameters - six polynomial coefficients describing distortion.
   *  @param focalPlane - the two coordinates of the distortion centre in the
   *                    same coordinate system as a and b.
   *  @param projectionOfRim - the radius by which distances from the centre
   *                         are normalized.
   *  @return the root mean squared displacement.
   */
  private static double residualRms(double[][] a, double[][] b, double[][] 
    parameters, double[] focalPlane, double projectionOfRim)
  {
    double output = 0.0;
    // Depends only on the coefficients, so it is computed once outside the point loop.
    double yFunction = 1.0 - parameters[0][0] - parameters[1][0] -
     parameters[2][0] - parameters[3][0] - parameters[4][0] - parameters[5][0];
    for (int i = 0; i < a.length; i ++)
    {
      double xContribution = a[i][0] - focalPlane[0];
      double yContribution = a[i][1] - focalPlane[1];
      double r = Math.sqrt(xContribution * xContribution +
       yContribution * yContribution) / projectionOfRim;
      double f = yFunction + parameters[0][0] * r + parameters[1][0] * r * r +
       parameters[2][0] * r * r * r + parameters[3][0] * r * r * r * r +
       parameters[4][0] * r * r * r * r * r + parameters[5][0] * r * r * r *
       r * r * r;
      double fx = f * xContribution + focalPlane[0];
      double fy = f * yContribution + focalPlane[1];
      // Point i of a pairs with point i of b, so b needs at least a.length rows.
      xContribution = b[i][0] - fx;
      yContribution = b[i][1] - fy;
      // Sum of the square deviations in x and y between b and fit of b_i to a_i
      output += xContribution * xContribution + yContribution *
       yContribution;
    }
    // Mean over points of the squared 2D distance, then the root; an empty a gives 0/0, which is
    // NaN.
    output = output / a.length;
    output = Math.sqrt(output);
    return output;
  }
  
  /**
   * Calculates half the sum of squared displacements of the points of b from
   * the points of a mapped through the radial distortion polynomial.
   */
  private static double squaredErrorSum(double[][] a, double[][] b, double[][] 
    parameters, double[] focalPlane, double projectionOfRim)
  {
    // Same mapping as residualRms, but not divided by the point count.
    double output = 0.0;
    double yFunction = 1.0 - parameters[0][0] - parameters[1][0] -
     parameters[2][0] - parameters[3][0] - parameters[4][0] - parameters[5][0];
    for (int i = 0; i < a.length; i ++)
    {
      double xContribution = a[i][0] - focalPlane[0];
      double yContribution = a[i][1] - focalPlane[1];
      double r = Math.sqrt(xContribution * xContribution +
       yContribution * yContribution) / projectionOfRim;
      double f = yFunction + parameters[0][0] * r + parameters[1][0] * r * r +
       parameters[2][0] * r * r * r + parameters[3][0] * r * r * r * r +
       parameters[4][0] * r * r * r * r * r + parameters[5][0] * r * r * r *
       r * r * r;
      double fx = f * xContribution + focalPlane[0];
      double fy = f * yContribution + focalPlane[1];
      xContribution = b[i][0] - fx;
      yContribution = b[i][1] - fy;
      // Sum of the square deviations in x and y between b and fit of b_i to a_i
      output = output + xContribution * xContribution + yContribution *
       yContribution;
    }
    // Halved so it matches the one-half factor in the predicted error change used for the gain
    // ratio.
    output = output * 0.5;
    return output;
  }

  /**
   * SwingWorker calls done on the event dispatch thread after doInBackground returns or the worker
   * is cancelled; clearing the fields drops the references to the input arrays.
   */
  @Override
  public void done()
  {
    this.fromPoints = null;
    this.toPoints = null;
    this.initialParams = null;
  }

  /**
   * Runs on the worker thread; the returned double[10], or null after cancellation, becomes the
   * value returned by get().
   */
  @Override
  protected Object doInBackground()
  {
    double[] results;
    results = fitParameters();
    return results;
  }
}
