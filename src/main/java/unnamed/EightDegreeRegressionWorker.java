/*
 * Fits, on a background thread and once per sample row, one eighth-degree polynomial correction
 * surface for every non-null map, so that corrected values of different maps agree wherever their
 * integer point coordinates coincide. fitSurface builds a least-squares system with one row per
 * matched point pair (own polynomial minus partner polynomial equals the value difference) and one
 * zero-target anchor row per nonzero point. It solves the system with EJML, moves every constant
 * term so the reference map's constant is zero, and records an RMS mismatch for that row.
 * doInBackground only calls fitSurface; done runs afterwards, reports any exception thrown during
 * the computation and drops the input arrays. The constructor sets the fields once and the worker
 * thread reads them; isCancelled is polled between stages, and a cancelled run returns null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Fits an eighth-degree polynomial contrast-correction surface for every map,
 * once for each lambda.
 */
public class EightDegreeRegressionWorker extends SwingWorker
{
    /**
     * Points array instance data object.
     */
    private Object[][] points;

    /**
     * Index of the reference map.
     */
    private int refIndex;

    /**
     * Center coordinate of each point.
     */
    private double[][] coords;

    /**
     * Number of lambdas to analyze.
     */
    private int sampleCount;

    /**
     * Total image X-dimension for relative-coordinate normalization.
     */
    private int spanX;

    /**
     * Total image Y-dimension for relative-coordinate normalization.
     */
    private int spanY;

    /**
     * Creates a regression worker and initializes the worker's data.
     */
    protected EightDegreeRegressionWorker (final Object[][] points, final int refIndex, final double[][] coords, final int sampleCount, final int spanX, final int spanY)
    {
        // Each non-null entry must be {int[][] point coordinates as [x, y], double[][] values
        // indexed [sample row][point]}; a null entry is a map that takes no part in the fit. The
        // references are stored as given and are read later on the worker thread.
        this.points = points;
        // Must name a non-null map with at least sampleCount value rows, or fitSurface throws, and
        // done reports that through its ExecutionException path.
        this.refIndex = refIndex;
        // coords[j] is the [x, y] center of map j; every polynomial offset for map j is measured
        // from it.
        this.coords = coords;
        // Sets the number of passes, so every map's value array needs at least this many rows.
        this.sampleCount = sampleCount;
        // spanX and spanY are used only to build scaleFactor in fitSurface.
        this.spanX = spanX;
        this.spanY = spanY;
    }

    /**
     * Fit the contrast-correction equations for the entire map.
     * @return coefficient values [map index][lambda index][coefficient index],
     *         RMS residual per lambda and the model label
     */
    protected Object[] fitSurface ()
    {
        // Cancelled before any work: return at once with no result.
        if (isCancelled())
        {
            return null;
        }

        // 45 is the number of monomials dx^a * dy^b with a + b <= 8 (1 + 2 + ... + 9), so each map
        // owns a block of 45 unknowns in the order 1, dx, dy, dx^2, dx*dy, dy^2, ..., dy^8.
        int valuesPerPoint = 45;
        int mapCount = 0;

        // initialize data
        for (int i = 0; i < points.length; i++)
        {
            // Only non-null maps get a block of columns, so mapCount sets the width of the system.
            if (points[i] != null)
            {
                mapCount++;
            }
        }

        // Width of every equation row; for 3 non-null maps this is 135 unknowns.
        int totalSize = valuesPerPoint * mapCount;
        double shift;
        // Offsets are divided by the diagonal of a quarter of the image, which keeps eighth powers
        // within a usable range. For spanX = 4000 and spanY = 3000 the quarter sides are 1000 and
        // 750, the diagonal is 1250 and scaleFactor is 0.0008, so a point 1250 pixels from a
        // center has offset 1.0.
        double scaleFactor = 1.0 / Math.sqrt((0.25 * spanX * 0.25 * spanX) + (0.25 * spanY * 0.25 * spanY));
        double[] lambdas;
        int[] index = null;
        int counter = 0;
        double[][][] coefficients;
        double[] corr;

        // index maps a position in points to a compact block number; for points = [A, null, B] it
        // is [0, 0, 1], so A owns columns 0-44 and B columns 45-89. The entry for the null map
        // keeps its default 0 but is never read, because every use skips null maps first.
        index = new int[points.length];

        for (int i = 0; i < points.length; i++)
        {
            if (points[i] != null)
            {
                index[i] = counter++;
            }
        }

        // matrices for solving equations
        DMatrixRMaj B;
        DMatrixRMaj X;

        Object[] valueSet = null;

        // build array of points to interpolate
        ArrayList values = null;

        double[] unique;

        // calculate median lambda
        Object[] tempSet = points[refIndex];
        // Row i of the reference map's value array holds its values for sample row i.
        double[][] tempPoints = (double[][]) tempSet[1];
        lambdas = new double[sampleCount];

        for (int i = 0; i < lambdas.length; i++)
        {
            // Each entry is the median of the reference map's values in that row; the array's
            // length is what sets the number of passes of the regression loop below.
            lambdas[i] = StatisticsUtils.median(MatrixOperations.copy(tempPoints[i]), false);
            tempSet = null;
        }

        tempSet = null;
        tempPoints = null;
        // 48 slots per map and row: center x, center y and scaleFactor, then the 45 polynomial
        // coefficients. Entries for null maps stay all zeros.
        coefficients = new double[points.length][sampleCount][valuesPerPoint + 3];
        // One RMS residual per sample row, or Double.MAX_VALUE when that row's solve fails.
        corr = new double[sampleCount];

        // calculate regression
        for (int i = 0; i < lambdas.length; i++)
        {
            // Fresh list for each pass; every element is {double[] equation row, Double right-hand
            // side}.
            values = new ArrayList();

            // build array of points to interpolate
            for (int j = 0; j < points.length; j++)
            {
                // Checked once per map because building rows for a map scans every other map's
                // points.
                if (isCancelled())
                {
                    return null;
                }

                if (points[j] != null)
                {
                    // Block number of map j, which decides where its positive terms go in each
                    // row.
                    int cur = index[j];
                    Object[] mapData = points[j];
                    int[][] coordList = (int[][]) mapData[0];
                    double[][] angleList = (double[][]) mapData[1];

                    // find points with adjacent images to calculate contrasts at shifted locations
                    for (int k = 0; k < coordList.length; k++)
                    {
                        // look for corresponding point in another image
                        int count = 0;

                        // count lets at most one pair row come from point k: the first other map
                        // with a match adds a row and breaks out of its point scan, and a second
                        // match in a later map raises count to 2, adds nothing and ends this loop.
                        // When two maps each take the other as first partner, the same match
                        // enters twice, once with negated row and right-hand side.
                        for (int j2 = 0; j2 < points.length & count < 2; j2++)
                        {
                            // Skips null maps and the map itself, so a point is never paired with
                            // its own map.
                            if (points[j2] != null & j != j2)
                            {
                                int adjCur = index[j2];
                                Object[] adjMapData = points[j2];
                                int[][] adjCoordList = (int[][]) adjMapData[0];
                                double[][] adjAngleList = (double[][]) adjMapData[1];

                                // check for point match between maps
                                for (int k2 = 0; k2 < adjCoordList.length; k2++)
                                {
                                    // Points match only on exact integer coordinates, and a value
                                    // of 0 in either map at this row counts as no data, so that
                                    // point gives no pair here.
                                    if (coordList[k][0] == adjCoordList[k2][0] && coordList[k][1] == adjCoordList[k2][1] &&
                                            (angleList[i][k] != 0 & adjAngleList[i][k2] != 0))
                                    {
                                        // adjacent point found
                                        count++;

                                        // A second match means a partner was already used for this
                                        // point; break leaves the point scan, and the j2 loop
                                        // condition then stops the map search.
                                        if (count > 1)
                                        {
                                            break;
                                        }

                                        // The same location gets a separate offset from each map's
                                        // own center. For point (1500, 1000), center j at (1000,
                                        // 1000), center j2 at (2000, 1000) and scaleFactor 0.0008,
                                        // dx = 0.4 and dx1 = -0.4.
                                        double dx = coordList[k][0] - coords[j][0];
                                        double dy = coordList[k][1] - coords[j][1];
                                        double dx1 = coordList[k][0] - coords[j2][0];
                                        double dy1 = coordList[k][1] - coords[j2][1];
                                        dx *= scaleFactor;
                                        dy *= scaleFactor;
                                        dx1 *= scaleFactor;
                                        dy1 *= scaleFactor;
                                        // Powers are built by repeated multiplication and reused
                                        // for the mixed terms below.
                                        double dx2 = dx * dx;
                                        double dx3 = dx2 * dx;
                                        double dx4 = dx3 * dx;
                                        double dx5 = dx4 * dx;
                                        double dx6 = dx5 * dx;
                                        double dx7 = dx6 * dx;
                                        double dx8 = dx7 * dx;
                                        double dy2 = dy * dy;
                                        double dy3 = dy2 * dy;
                                        double dy4 = dy3 * dy;
                                        double dy5 = dy4 * dy;
                                        double dy6 = dy5 * dy;
                                        double dy7 = dy6 * dy;
                                        double dy8 = dy7 * dy;
                                        double dx1_2 = dx1 * dx1;
                                        double dx1_3 = dx1_2 * dx1;
                                        double dx1_4 = dx1_3 * dx1;
                                        double dx1_5 = dx1_4 * dx1;
                                        double dx1_6 = dx1_5 * dx1;
                                        double dx1_7 = dx1_6 * dx1;
                                        double dx1_8 = dx1_7 * dx1;
                                        double dy1_2 = dy1 * dy1;
                                        double dy1_3 = dy1_2 * dy1;
                                        double dy1_4 = dy1_3 * dy1;
                                        double dy1_5 = dy1_4 * dy1;
                                        double dy1_6 = dy1_5 * dy1;
                                        double dy1_7 = dy1_6 * dy1;
                                        double dy1_8 = dy1_7 * dy1;

                                        // build model points array
                                        unique = new double[totalSize];
                                        // Map j's block gets +1 and its monomials at (dx, dy);
                                        // every other block stays 0 until the partner block is
                                        // filled, so this row times the unknowns gives P_j(dx, dy)
                                        // - P_j2(dx1, dy1).
                                        unique[cur * valuesPerPoint] = 1;
                                        unique[cur * valuesPerPoint + 1] = dx;
                                        unique[cur * valuesPerPoint + 2] = dy;
                                        unique[cur * valuesPerPoint + 3] = dx2;
                                        unique[cur * valuesPerPoint + 4] = dx * dy;
                                        unique[cur * valuesPerPoint + 5] = dy2;
                                        unique[cur * valuesPerPoint + 6] = dx3;
                                        unique[cur * valuesPerPoint + 7] = dx2 * dy;
                                        unique[cur * valuesPerPoint + 8] = dx * dy2;
                                        unique[cur * valuesPerPoint + 9] = dy3;
                                        unique[cur * valuesPerPoint + 10] = dx4;
                                        unique[cur * valuesPerPoint + 11] = dx3 * dy;
                                        unique[cur * valuesPerPoint + 12] = dx2 * dy2;
                                        unique[cur * valuesPerPoint + 13] = dx * dy3;
                                        unique[cur * valuesPerPoint + 14] = dy4;
                                        unique[cur * valuesPerPoint + 15] = dx5;
                                        unique[cur * valuesPerPoint + 16] = dx4 * dy;
                                        unique[cur * valuesPerPoint + 17] = dx3 * dy2;
                                        unique[cur * valuesPerPoint + 18] = dx2 * dy3;
                                        unique[cur * valuesPerPoint + 19] = dx * dy4;
                                        unique[cur * valuesPerPoint + 20] = dy5;
                                        unique[cur * valuesPerPoint + 21] = dx6;
                                        unique[cur * valuesPerPoint + 22] = dx5 * dy;
                                        unique[cur * valuesPerPoint + 23] = dx4 * dy2;
                                        unique[cur * valuesPerPoint + 24] = dx3 * dy3;
                                        unique[cur * valuesPerPoint + 25] = dx2 * dy4;
                                        unique[cur * valuesPerPoint + 26] = dx * dy5;
                                        unique[cur * valuesPerPoint + 27] = dy6;
                                        unique[cur * valuesPerPoint + 28] = dx7;
                                        unique[cur * valuesPerPoint + 29] = dx6 * dy;
                                        unique[cur * valuesPerPoint + 30] = dx5 * dy2;
                                        unique[cur * valuesPerPoint + 31] = dx4 * dy3;
                                        unique[cur * valuesPerPoint + 32] = dx3 * dy4;
                                        unique[cur * valuesPerPoint + 33] = dx2 * dy5;
                                        unique[cur * valuesPerPoint + 34] = dx * dy6;
                                        unique[cur * valuesPerPoint + 35] = dy7;
                                        unique[cur * valuesPerPoint + 36] = dx8;
                                        unique[cur * valuesPerPoint + 37] = dx7 * dy;
                                        unique[cur * valuesPerPoint + 38] = dx6 * dy2;
                                        unique[cur * valuesPerPoint + 39] = dx5 * dy3;
                                        unique[cur * valuesPerPoint + 40] = dx4 * dy4;
                                        unique[cur * valuesPerPoint + 41] = dx3 * dy5;
                                        unique[cur * valuesPerPoint + 42] = dx2 * dy6;
                                        unique[cur * valuesPerPoint + 43] = dx * dy7;
                                        unique[cur * valuesPerPoint + 44] = dy8;
                                        // The partner block holds the same 45 monomials at (dx1,
                                        // dy1), negated, so it enters the equation with a minus
                                        // sign.
                                        unique[adjCur * valuesPerPoint] = -1;
                                        unique[adjCur * valuesPerPoint + 1] = -dx1;
                                        unique[adjCur * valuesPerPoint + 2] = -dy1;
                                        unique[adjCur * valuesPerPoint + 3] = -dx1_2;
                                        unique[adjCur * valuesPerPoint + 4] = -dx1 * dy1;
                                        unique[adjCur * valuesPerPoint + 5] = -dy1_2;
                                        unique[adjCur * valuesPerPoint + 6] = -dx1_3;
                                        unique[adjCur * valuesPerPoint + 7] = -dx1_2 * dy1;
                                        unique[adjCur * valuesPerPoint + 8] = -dx1 * dy1_2;
                                        unique[adjCur * valuesPerPoint + 9] = -dy1_3;
                                        unique[adjCur * valuesPerPoint + 10] = -dx1_4;
                                        unique[adjCur * valuesPerPoint + 11] = -dx1_3 * dy1;
                                        unique[adjCur * valuesPerPoint + 12] = -dx1_2 * dy1_2;
                                        unique[adjCur * valuesPerPoint + 13] = -dx1 * dy1_3;
                                        unique[adjCur * valuesPerPoint + 14] = -dy1_4;
                                        unique[adjCur * valuesPerPoint + 15] = -dx1_5;
                                        unique[adjCur * valuesPerPoint + 16] = -dx1_4 * dy1;
                                        unique[adjCur * valuesPerPoint + 17] = -dx1_3 * dy1_2;
                                        unique[adjCur * valuesPerPoint + 18] = -dx1_2 * dy1_3;
                                        unique[adjCur * valuesPerPoint + 19] = -dx1 * dy1_4;
                                        unique[adjCur * valuesPerPoint + 20] = -dy1_5;
                                        unique[adjCur * valuesPerPoint + 21] = -dx1_6;
                                        unique[adjCur * valuesPerPoint + 22] = -dx1_5 * dy1;
                                        unique[adjCur * valuesPerPoint + 23] = -dx1_4 * dy1_2;
                                        unique[adjCur * valuesPerPoint + 24] = -dx1_3 * dy1_3;
                                        unique[adjCur * valuesPerPoint + 25] = -dx1_2 * dy1_4;
                                        unique[adjCur * valuesPerPoint + 26] = -dx1 * dy1_5;
                                        unique[adjCur * valuesPerPoint + 27] = -dy1_6;
                                        unique[adjCur * valuesPerPoint + 28] = -dx1_7;
                                        unique[adjCur * valuesPerPoint + 29] = -dx1_6 * dy1;
                                        unique[adjCur * valuesPerPoint + 30] = -dx1_5 * dy1_2;
                                        unique[adjCur * valuesPerPoint + 31] = -dx1_4 * dy1_3;
                                        unique[adjCur * valuesPerPoint + 32] = -dx1_3 * dy1_4;
                                        unique[adjCur * valuesPerPoint + 33] = -dx1_2 * dy1_5;
                                        unique[adjCur * valuesPerPoint + 34] = -dx1 * dy1_6;
                                        unique[adjCur * valuesPerPoint + 35] = -dy1_7;
                                        unique[adjCur * valuesPerPoint + 36] = -dx1_8;
                                        unique[adjCur * valuesPerPoint + 37] = -dx1_7 * dy1;
                                        unique[adjCur * valuesPerPoint + 38] = -dx1_6 * dy1_2;
                                        unique[adjCur * valuesPerPoint + 39] = -dx1_5 * dy1_3;
                                        unique[adjCur * valuesPerPoint + 40] = -dx1_4 * dy1_4;
                                        unique[adjCur * valuesPerPoint + 41] = -dx1_3 * dy1_5;
                                        unique[adjCur * valuesPerPoint + 42] = -dx1_2 * dy1_6;
                                        unique[adjCur * valuesPerPoint + 43] = -dx1 * dy1_7;
                                        unique[adjCur * valuesPerPoint + 44] = -dy1_8;

                                        // calculate answers between corresponding image values
                                        double delta = adjAngleList[i][k2] - angleList[i][k];
                                        // delta is partner value minus own value, so the row asks
                                        // for v_j + P_j = v_j2 + P_j2; with own 10 and partner 12
                                        // the corrections must differ by 2. delta is autoboxed to
                                        // Double, which the cast when the matrices are filled
                                        // relies on.
                                        values.add(new Object[] {unique, delta});
                                        // Uses only the first matching point in this partner, then
                                        // goes on to the next map, where any match only ends the
                                        // search.
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // add anchor point values with a zero difference
                    for (int k = 0; k < coordList.length; k++)
                    {
                        // Anchor rows: every nonzero point of map j asks its own correction to be
                        // 0. Pair rows only fix differences between maps, so adding the same
                        // constant to every map's constant term leaves them unchanged; these rows
                        // are what set that common offset and keep corrections small where data
                        // exist.
                        if (angleList[i][k] != 0)
                        {
                            double dx = coordList[k][0] - coords[j][0];
                            double dy = coordList[k][1] - coords[j][1];
                            dx *= scaleFactor;
                            dy *= scaleFactor;
                            double dx2 = dx * dx;
                            double dx3 = dx2 * dx;
                            double dx4 = dx3 * dx;
                            double dx5 = dx4 * dx;
                            double dx6 = dx5 * dx;
                            double dx7 = dx6 * dx;
                            double dx8 = dx7 * dx;
                            double dy2 = dy * dy;
                            double dy3 = dy2 * dy;
                            double dy4 = dy3 * dy;
                            double dy5 = dy4 * dy;
                            double dy6 = dy5 * dy;
                            double dy7 = dy6 * dy;
                            double dy8 = dy7 * dy;

                            // build model points array
                            unique = new double[totalSize];
                            // Same block layout and term order as the own-map part of a pair row,
                            // with no partner block.
                            unique[cur * valuesPerPoint] = 1;
                            unique[cur * valuesPerPoint + 1] = dx;
                            unique[cur * valuesPerPoint + 2] = dy;
                            unique[cur * valuesPerPoint + 3] = dx2;
                            unique[cur * valuesPerPoint + 4] = dx * dy;
                            unique[cur * valuesPerPoint + 5] = dy2;
                            unique[cur * valuesPerPoint + 6] = dx3;
                            unique[cur * valuesPerPoint + 7] = dx2 * dy;
                            unique[cur * valuesPerPoint + 8] = dx * dy2;
                            unique[cur * valuesPerPoint + 9] = dy3;
                            unique[cur * valuesPerPoint + 10] = dx4;
                            unique[cur * valuesPerPoint + 11] = dx3 * dy;
                            unique[cur * valuesPerPoint + 12] = dx2 * dy2;
                            unique[cur * valuesPerPoint + 13] = dx * dy3;
                            unique[cur * valuesPerPoint + 14] = dy4;
                            unique[cur * valuesPerPoint + 15] = dx5;
                            unique[cur * valuesPerPoint + 16] = dx4 * dy;
                            unique[cur * valuesPerPoint + 17] = dx3 * dy2;
                            unique[cur * valuesPerPoint + 18] = dx2 * dy3;
                            unique[cur * valuesPerPoint + 19] = dx * dy4;
                            unique[cur * valuesPerPoint + 20] = dy5;
                            unique[cur * valuesPerPoint + 21] = dx6;
                            unique[cur * valuesPerPoint + 22] = dx5 * dy;
                            unique[cur * valuesPerPoint + 23] = dx4 * dy2;
                            unique[cur * valuesPerPoint + 24] = dx3 * dy3;
                            unique[cur * valuesPerPoint + 25] = dx2 * dy4;
                            unique[cur * valuesPerPoint + 26] = dx * dy5;
                            unique[cur * valuesPerPoint + 27] = dy6;
                            unique[cur * valuesPerPoint + 28] = dx7;
                            unique[cur * valuesPerPoint + 29] = dx6 * dy;
                            unique[cur * valuesPerPoint + 30] = dx5 * dy2;
                            unique[cur * valuesPerPoint + 31] = dx4 * dy3;
                            unique[cur * valuesPerPoint + 32] = dx3 * dy4;
                            unique[cur * valuesPerPoint + 33] = dx2 * dy5;
                            unique[cur * valuesPerPoint + 34] = dx * dy6;
                            unique[cur * valuesPerPoint + 35] = dy7;
                            unique[cur * valuesPerPoint + 36] = dx8;
                            unique[cur * valuesPerPoint + 37] = dx7 * dy;
                            unique[cur * valuesPerPoint + 38] = dx6 * dy2;
                            unique[cur * valuesPerPoint + 39] = dx5 * dy3;
                            unique[cur * valuesPerPoint + 40] = dx4 * dy4;
                            unique[cur * valuesPerPoint + 41] = dx3 * dy5;
                            unique[cur * valuesPerPoint + 42] = dx2 * dy6;
                            unique[cur * valuesPerPoint + 43] = dx * dy7;
                            unique[cur * valuesPerPoint + 44] = dy8;
                            // Right-hand side 0.0 is autoboxed to Double like delta, so the later
                            // (Double) cast works for both kinds of row.
                            values.add(new Object[] {unique, 0.0});
                        }
                    }

                    coordList = null;
                    angleList = null;
                    mapData = null;
                }
            }

            // initialize matrices
            int values1 = values.size();

            // Stops before allocating the full row-by-width matrices.
            if (isCancelled())
            {
                return null;
            }

            // build arrays of coordinate points and corresponding delta values
            double[][] coeff = new double[values1][totalSize];
            // One-column array of right-hand sides, in the same order as the equation rows.
            double[][] upper1 = new double[values1][1];

            if (isCancelled())
            {
                return null;
            }

            // Row arrays from the list are placed into coeff as they are, and each right-hand side
            // is unboxed from its Double.
            for (int j = 0; j < coeff.length; j++)
            {
                valueSet = (Object[]) values.get(j);
                coeff[j] = (double[]) valueSet[0];
                upper1[j][0] = (Double) valueSet[1];
                valueSet = null;
            }

            // Drops the list so its row arrays can be reclaimed once the matrices are built.
            values.clear();
            values = null;
            // B is values1 x totalSize and X is values1 x 1; each row of B pairs with the
            // right-hand side at the same position in X.
            B = new DMatrixRMaj(coeff);
            X = new DMatrixRMaj(upper1);

            double[][] unknown = new double[totalSize][1];
            // Receives the totalSize x 1 solution; for a non-square B, EJML's solve computes a
            // least-squares solution.
            DMatrixRMaj Y = new DMatrixRMaj(unknown);

            // solve using linear regression
            if (!CommonOps_DDRM.solve(B, X, Y))
            {
                // When solve returns false, this row is marked failed: every map's entry becomes
                // null instead of a 48-slot array, and the residual is set to Double.MAX_VALUE.
                // Later rows are still fitted.
                for (int j = 0; j < coefficients.length; j++)
                {
                    coefficients[j][i] = null;
                }
                corr[i] = Double.MAX_VALUE;
            }
            else
            {
                X = null;
                B = null;
                // coeff1[b * 45 + m][0] is coefficient m of the map whose block number is b.
                double[][] coeff1 = MatrixOperations.toArray(Y);
                Y = null;

                // offset image values to zero reference
                shift = coeff1[index[refIndex] * valuesPerPoint][0];

                for (int j = 0; j < points.length; j++)
                {
                    if (points[j] != null)
                    {
                        // Subtracts the reference map's constant from every map's constant, making
                        // the reference constant 0. With constants 0.3 (reference) and 0.5 the
                        // result is 0.0 and 0.2; differences between maps, and so the pair
                        // residuals, stay the same.
                        coeff1[index[j] * valuesPerPoint][0] = coeff1[index[j] * valuesPerPoint][0] - shift;
                    }
                }

                // calculate RMS residual between corresponding points
                double Sym = 0;

                // Repeats the row-building match exactly (same partner order, the same count rule
                // and zero test), so the residual covers the same pairs that were fitted; the two
                // loops must be changed together.
                for (int j = 0; j < points.length; j++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }

                    if (points[j] != null)
                    {
                        int cur = index[j];
                        Object[] mapData = points[j];
                        int[][] coordList = (int[][]) mapData[0];
                        double[][] angleList = (double[][]) mapData[1];

                        // find points with adjacent images to calculate contrasts at shifted locations
                        for (int k = 0; k < coordList.length; k++)
                        {
                            // look for corresponding point in another image
                            int count = 0;

                            // Same first-partner rule as when the rows were built.
                            for (int j2 = 0; j2 < points.length & count < 2; j2++)
                            {
                                if (points[j2] != null & j != j2)
                                {
                                    int adjCur = index[j2];
                                    Object[] adjMapData = points[j2];
                                    int[][] adjCoordList = (int[][]) adjMapData[0];
                                    double[][] adjAngleList = (double[][]) adjMapData[1];

                                    // check for point match between maps
                                    for (int k2 = 0; k2 < adjCoordList.length; k2++)
                                    {
                                        // Same exact-coordinate match and zero test as when the
                                        // rows were built.
                                        if (coordList[k][0] == adjCoordList[k2][0] && coordList[k][1] == adjCoordList[k2][1] &&
                                                (angleList[i][k] != 0 & adjAngleList[i][k2] != 0))
                                        {
                                            // adjacent point found
                                            count++;

                                            if (count > 1)
                                            {
                                                break;
                                            }

                                            // Offsets are recomputed from each map's own center,
                                            // exactly as in the equation rows.
                                            double dx = coordList[k][0] - coords[j][0];
                                            double dy = coordList[k][1] - coords[j][1];
                                            double dx1 = coordList[k][0] - coords[j2][0];
                                            double dy1 = coordList[k][1] - coords[j2][1];
                                            dx *= scaleFactor;
                                            dy *= scaleFactor;
                                            dx1 *= scaleFactor;
                                            dy1 *= scaleFactor;
                                            double dx2 = dx * dx;
                                            double dx3 = dx2 * dx;
                                            double dx4 = dx3 * dx;
                                            double dx5 = dx4 * dx;
                                            double dx6 = dx5 * dx;
                                            double dx7 = dx6 * dx;
                                            double dx8 = dx7 * dx;
                                            double dy2 = dy * dy;
                                            double dy3 = dy2 * dy;
                                            double dy4 = dy3 * dy;
                                            double dy5 = dy4 * dy;
                                            double dy6 = dy5 * dy;
                                            double dy7 = dy6 * dy;
                                            double dy8 = dy7 * dy;
                                            double dx1_2 = dx1 * dx1;
                                            double dx1_3 = dx1_2 * dx1;
                                            double dx1_4 = dx1_3 * dx1;
                                            double dx1_5 = dx1_4 * dx1;
                                            double dx1_6 = dx1_5 * dx1;
                                            double dx1_7 = dx1_6 * dx1;
                                            double dx1_8 = dx1_7 * dx1;
                                            double dy1_2 = dy1 * dy1;
                                            double dy1_3 = dy1_2 * dy1;
                                            double dy1_4 = dy1_3 * dy1;
                                            double dy1_5 = dy1_4 * dy1;
                                            double dy1_6 = dy1_5 * dy1;
                                            double dy1_7 = dy1_6 * dy1;
                                            double dy1_8 = dy1_7 * dy1;

                                            // measured value plus the polynomial terms, summed degree by degree
                                            double P1 = angleList[i][k] + coeff1[cur * valuesPerPoint][0] +
                                                    (coeff1[cur * valuesPerPoint + 1][0] * dx + coeff1[cur * valuesPerPoint + 2][0] * dy) +
                                                    (coeff1[cur * valuesPerPoint + 3][0] * dx2 + coeff1[cur * valuesPerPoint + 4][0] * dx * dy +
                                                            coeff1[cur * valuesPerPoint + 5][0] * dy2) +
                                                    (coeff1[cur * valuesPerPoint + 6][0] * dx3 + coeff1[cur * valuesPerPoint + 7][0] * dx2 * dy +
                                                            coeff1[cur * valuesPerPoint + 8][0] * dx * dy2 + coeff1[cur * valuesPerPoint + 9][0] * dy3) +
                                                    (coeff1[cur * valuesPerPoint + 10][0] * dx4 + coeff1[cur * valuesPerPoint + 11][0] * dx3 * dy +
                                                            coeff1[cur * valuesPerPoint + 12][0] * dx2 * dy2 + coeff1[cur * valuesPerPoint + 13][0] * dx * dy3 +
                                                            coeff1[cur * valuesPerPoint + 14][0] * dy4) +
                                                    (coeff1[cur * valuesPerPoint + 15][0] * dx5 + coeff1[cur * valuesPerPoint + 16][0] * dx4 * dy +
                                                            coeff1[cur * valuesPerPoint + 17][0] * dx3 * dy2 + coeff1[cur * valuesPerPoint + 18][0] * dx2 * dy3 +
                                                            coeff1[cur * valuesPerPoint + 19][0] * dx * dy4 + coeff1[cur * valuesPerPoint + 20][0] * dy5) +
                                                    (coeff1[cur * valuesPerPoint + 21][0] * dx6 + coeff1[cur * valuesPerPoint + 22][0] * dx5 * dy +
                                                            coeff1[cur * valuesPerPoint + 23][0] * dx4 * dy2 + coeff1[cur * valuesPerPoint + 24][0] * dx3 * dy3 +
                                                            coeff1[cur * valuesPerPoint + 25][0] * dx2 * dy4 + coeff1[cur * valuesPerPoint + 26][0] * dx * dy5 +
                                                            coeff1[cur * valuesPerPoint + 27][0] * dy6) +
                                                    (coeff1[cur * valuesPerPoint + 28][0] * dx7 + coeff1[cur * valuesPerPoint + 29][0] * dx6 * dy +
                                                            coeff1[cur * valuesPerPoint + 30][0] * dx5 * dy2 + coeff1[cur * valuesPerPoint + 31][0] * dx4 * dy3 +
                                                            coeff1[cur * valuesPerPoint + 32][0] * dx3 * dy4 + coeff1[cur * valuesPerPoint + 33][0] * dx2 * dy5 +
                                                            coeff1[cur * valuesPerPoint + 34][0] * dx * dy6 + coeff1[cur * valuesPerPoint + 35][0] * dy7) +
                                                    (coeff1[cur * valuesPerPoint + 36][0] * dx8 + coeff1[cur * valuesPerPoint + 37][0] * dx7 * dy +
                                                            coeff1[cur * valuesPerPoint + 38][0] * dx6 * dy2 + coeff1[cur * valuesPerPoint + 39][0] * dx5 * dy3 +
                                                            coeff1[cur * valuesPerPoint + 40][0] * dx4 * dy4 + coeff1[cur * valuesPerPoint + 41][0] * dx3 * dy5 +
                                                            coeff1[cur * valuesPerPoint + 42][0] * dx2 * dy6 + coeff1[cur * valuesPerPoint + 43][0] * dx * dy7 +
                                                            coeff1[cur * valuesPerPoint + 44][0] * dy8);

                                            // P1 and P2 are each map's measured value plus its
                                            // fitted correction, with P1 using the shifted
                                            // constant and the same term order as the rows; a
                                            // perfect fit makes them equal.
                                            double P2 = adjAngleList[i][k2] + coeff1[adjCur * valuesPerPoint][0] +
                                                    (coeff1[adjCur * valuesPerPoint + 1][0] * dx1 + coeff1[adjCur * valuesPerPoint + 2][0] * dy1) +
                                                    (coeff1[adjCur * valuesPerPoint + 3][0] * dx1_2 + coeff1[adjCur * valuesPerPoint + 4][0] * dx1 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 5][0] * dy1_2) +
                                                    (coeff1[adjCur * valuesPerPoint + 6][0] * dx1_3 + coeff1[adjCur * valuesPerPoint + 7][0] * dx1_2 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 8][0] * dx1 * dy1_2 + coeff1[adjCur * valuesPerPoint + 9][0] * dy1_3) +
                                                    (coeff1[adjCur * valuesPerPoint + 10][0] * dx1_4 + coeff1[adjCur * valuesPerPoint + 11][0] * dx1_3 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 12][0] * dx1_2 * dy1_2 + coeff1[adjCur * valuesPerPoint + 13][0] * dx1 * dy1_3 +
                                                            coeff1[adjCur * valuesPerPoint + 14][0] * dy1_4) +
                                                    (coeff1[adjCur * valuesPerPoint + 15][0] * dx1_5 + coeff1[adjCur * valuesPerPoint + 16][0] * dx1_4 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 17][0] * dx1_3 * dy1_2 + coeff1[adjCur * valuesPerPoint + 18][0] * dx1_2 * dy1_3 +
                                                            coeff1[adjCur * valuesPerPoint + 19][0] * dx1 * dy1_4 + coeff1[adjCur * valuesPerPoint + 20][0] * dy1_5) +
                                                    (coeff1[adjCur * valuesPerPoint + 21][0] * dx1_6 + coeff1[adjCur * valuesPerPoint + 22][0] * dx1_5 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 23][0] * dx1_4 * dy1_2 + coeff1[adjCur * valuesPerPoint + 24][0] * dx1_3 * dy1_3 +
                                                            coeff1[adjCur * valuesPerPoint + 25][0] * dx1_2 * dy1_4 + coeff1[adjCur * valuesPerPoint + 26][0] * dx1 * dy1_5 +
                                                            coeff1[adjCur * valuesPerPoint + 27][0] * dy1_6) +
                                                    (coeff1[adjCur * valuesPerPoint + 28][0] * dx1_7 + coeff1[adjCur * valuesPerPoint + 29][0] * dx1_6 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 30][0] * dx1_5 * dy1_2 + coeff1[adjCur * valuesPerPoint + 31][0] * dx1_4 * dy1_3 +
                                                            coeff1[adjCur * valuesPerPoint + 32][0] * dx1_3 * dy1_4 + coeff1[adjCur * valuesPerPoint + 33][0] * dx1_2 * dy1_5 +
                                                            coeff1[adjCur * valuesPerPoint + 34][0] * dx1 * dy1_6 + coeff1[adjCur * valuesPerPoint + 35][0] * dy1_7) +
                                                    (coeff1[adjCur * valuesPerPoint + 36][0] * dx1_8 + coeff1[adjCur * valuesPerPoint + 37][0] * dx1_7 * dy1 +
                                                            coeff1[adjCur * valuesPerPoint + 38][0] * dx1_6 * dy1_2 + coeff1[adjCur * valuesPerPoint + 39][0] * dx1_5 * dy1_3 +
                                                            coeff1[adjCur * valuesPerPoint + 40][0] * dx1_4 * dy1_4 + coeff1[adjCur * valuesPerPoint + 41][0] * dx1_3 * dy1_5 +
                                                            coeff1[adjCur * valuesPerPoint + 42][0] * dx1_2 * dy1_6 + coeff1[adjCur * valuesPerPoint + 43][0] * dx1 * dy1_7 +
                                                            coeff1[adjCur * valuesPerPoint + 44][0] * dy1_8);

                                            // Squared mismatch of the corrected values; P1 = 10.5
                                            // and P2 = 10.2 add 0.09.
                                            double sym1 = P1 - P2;

                                            sym1 *= sym1;
                                            Sym += sym1;
                                            // One residual term per point, matching the single
                                            // pair row that point produced.
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        coordList = null;
                        angleList = null;
                        mapData = null;
                    }
                }

                // The divisor is values1, which counts anchor rows as well as pair rows. With 40
                // pair rows, 60 anchor rows and a sum of 4.0, the mean is 0.04 and the RMS below
                // is 0.2.
                Sym /= values1;

                // fill RMS residual for the current lambda
                Sym = Math.sqrt(Sym);
                // Stored per sample row.
                corr[i] = Sym;

                if (isCancelled())
                {
                    return null;
                }

                // fill coefficients for each map point
                for (int j = 0; j < index.length; j++)
                {
                    // Null maps keep the all-zero array allocated earlier for this row.
                    if (points[j] == null)
                    {
                        continue;
                    }

                    int pointIdx = index[j];
                    // The header lets a caller evaluate the surface alone: dx = (x - slot 0) *
                    // slot 2, dy = (y - slot 1) * slot 2, then sum slot 3 + m times monomial m in
                    // the same order as the equation rows.
                    coefficients[j][i][0] = coords[j][0];
                    coefficients[j][i][1] = coords[j][1];
                    coefficients[j][i][2] = scaleFactor;
                    // Constant term, already shifted so the reference map's value is 0.
                    coefficients[j][i][3] = coeff1[pointIdx * valuesPerPoint][0];
                    // Slots 4 to 47 copy coefficients 1 to 44 of this map's block in order.
                    coefficients[j][i][4] = coeff1[pointIdx * valuesPerPoint + 1][0];
                    coefficients[j][i][5] = coeff1[pointIdx * valuesPerPoint + 2][0];
                    coefficients[j][i][6] = coeff1[pointIdx * valuesPerPoint + 3][0];
                    coefficients[j][i][7] = coeff1[pointIdx * valuesPerPoint + 4][0];
                    coefficients[j][i][8] = coeff1[pointIdx * valuesPerPoint + 5][0];
                    coefficients[j][i][9] = coeff1[pointIdx * valuesPerPoint + 6][0];
                    coefficients[j][i][10] = coeff1[pointIdx * valuesPerPoint + 7][0];
                    coefficients[j][i][11] = coeff1[pointIdx * valuesPerPoint + 8][0];
                    coefficients[j][i][12] = coeff1[pointIdx * valuesPerPoint + 9][0];
                    coefficients[j][i][13] = coeff1[pointIdx * valuesPerPoint + 10][0];
                    coefficients[j][i][14] = coeff1[pointIdx * valuesPerPoint + 11][0];
                    coefficients[j][i][15] = coeff1[pointIdx * valuesPerPoint + 12][0];
                    coefficients[j][i][16] = coeff1[pointIdx * valuesPerPoint + 13][0];
                    coefficients[j][i][17] = coeff1[pointIdx * valuesPerPoint + 14][0];
                    coefficients[j][i][18] = coeff1[pointIdx * valuesPerPoint + 15][0];
                    coefficients[j][i][19] = coeff1[pointIdx * valuesPerPoint + 16][0];
                    coefficients[j][i][20] = coeff1[pointIdx * valuesPerPoint + 17][0];
                    coefficients[j][i][21] = coeff1[pointIdx * valuesPerPoint + 18][0];
                    coefficients[j][i][22] = coeff1[pointIdx * valuesPerPoint + 19][0];
                    coefficients[j][i][23] = coeff1[pointIdx * valuesPerPoint + 20][0];
                    coefficients[j][i][24] = coeff1[pointIdx * valuesPerPoint + 21][0];
                    coefficients[j][i][25] = coeff1[pointIdx * valuesPerPoint + 22][0];
                    coefficients[j][i][26] = coeff1[pointIdx * valuesPerPoint + 23][0];
                    coefficients[j][i][27] = coeff1[pointIdx * valuesPerPoint + 24][0];
                    coefficients[j][i][28] = coeff1[pointIdx * valuesPerPoint + 25][0];
                    coefficients[j][i][29] = coeff1[pointIdx * valuesPerPoint + 26][0];
                    coefficients[j][i][30] = coeff1[pointIdx * valuesPerPoint + 27][0];
                    coefficients[j][i][31] = coeff1[pointIdx * valuesPerPoint + 28][0];
                    coefficients[j][i][32] = coeff1[pointIdx * valuesPerPoint + 29][0];
                    coefficients[j][i][33] = coeff1[pointIdx * valuesPerPoint + 30][0];
                    coefficients[j][i][34] = coeff1[pointIdx * valuesPerPoint + 31][0];
                    coefficients[j][i][35] = coeff1[pointIdx * valuesPerPoint + 32][0];
                    coefficients[j][i][36] = coeff1[pointIdx * valuesPerPoint + 33][0];
                    coefficients[j][i][37] = coeff1[pointIdx * valuesPerPoint + 34][0];
                    coefficients[j][i][38] = coeff1[pointIdx * valuesPerPoint + 35][0];
                    coefficients[j][i][39] = coeff1[pointIdx * valuesPerPoint + 36][0];
                    coefficients[j][i][40] = coeff1[pointIdx * valuesPerPoint + 37][0];
                    coefficients[j][i][41] = coeff1[pointIdx * valuesPerPoint + 38][0];
                    coefficients[j][i][42] = coeff1[pointIdx * valuesPerPoint + 39][0];
                    coefficients[j][i][43] = coeff1[pointIdx * valuesPerPoint + 40][0];
                    coefficients[j][i][44] = coeff1[pointIdx * valuesPerPoint + 41][0];
                    coefficients[j][i][45] = coeff1[pointIdx * valuesPerPoint + 42][0];
                    coefficients[j][i][46] = coeff1[pointIdx * valuesPerPoint + 43][0];
                    coefficients[j][i][47] = coeff1[pointIdx * valuesPerPoint + 44][0];
                }

                // Last check of the pass before the next row starts.
                if (isCancelled())
                {
                    return null;
                }
            }
        }

        // Result: coefficients[map][row][48 slots] (null where a row's solve failed), per-row
        // residuals, and the model label.
        return new Object[] {coefficients, corr, "8th degree LNC"};
    }

    /**
     * SwingWorker calls done after doInBackground finishes or the worker is cancelled.
     */
    @Override
    public void done ()
    {
        // get is called only to bring out an exception from fitSurface; its result is not used
        // here.
        try
        {
            // capture errors
            get();

        }
        catch (InterruptedException e)
        {
            // do nothing

        }
        catch (ExecutionException e)
        {
            // An ExecutionException wraps whatever fitSurface threw, for example an exception
            // raised when the reference map entry is null.
            WorkerErrorDialog.showWorkerError(e, new String("EightDegreeRegressionWorker"));

        }
        catch (CancellationException e)
        {
            // do nothing
        }

        // Releases the input arrays after the run; SwingWorker is built to run once, so the fields
        // are not needed again.
        points = null;
        coords = null;
    }

    /**
     * Runs on the worker thread; the returned array, or null after cancellation, is what get
     * returns.
     */
    @Override
    protected Object doInBackground ()
    {
        return fitSurface();
    }
}
