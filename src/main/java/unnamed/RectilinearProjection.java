package unnamed;

public class RectilinearProjection {
//This represents a rectilinear projection, with or without
//a limitation, depending on the method used. 
public RectilinearProjection () {}

/**
 * This is like transformPoint, but with check set it rejects points more than 60 degrees off the
 * view axis. A rejected point gets NEGATIVE_INFINITY in both output slots and no projection.
 */
public static void transformPointChecked (double [][]ipm_matrix,
                                         double [][]inverse_intrinsic,
                                         double [][]intrinsic, double scale,
                                         double []pos_vec, double []prime_pos_vec,
                                         double [][]TMatrix, double []wV1, double []wV2,
                                         boolean check) {
    wV1[0] = pos_vec[0];
    wV1[1] = pos_vec[1];
    wV1[2] = 1.0;

    //Normalize the image vector
    RotationConverter.projectToUnit (MatrixOperations.multiply (ipm_matrix, wV1), wV1);

    double []rotated = MatrixOperations.multiply (inverse_intrinsic, wV1);
    //Transfer the vector to world frame
    double []world = MatrixOperations.multiply (TMatrix, rotated);
    //Check to see if point is within 60 degrees on both axes
    if (check == true) {
        // This is the horizontal angle in degrees. For example, x equal to z gives 45, which is
        // accepted.
        double angle = Math.atan2(world[0], world[2])/ Math.PI * 180.0;
        if (angle > 60.0) {
            prime_pos_vec[0] = Double.NEGATIVE_INFINITY;
            prime_pos_vec[1] = Double.NEGATIVE_INFINITY;
            return;
        }
        if (angle < -60.0) {
            prime_pos_vec[0] = Double.NEGATIVE_INFINITY;
            prime_pos_vec[1] = Double.NEGATIVE_INFINITY;
            return;
        }
        // This is the vertical angle: acos(-y) - 90 degrees, so y = 0 gives 0. It assumes world
        // has unit length, since acos of a value past ±1 is NaN.
        angle = (Math.acos(-world[1] / 1.0) - (Math.PI/2.0))/ Math.PI * 180.0;
        if (angle > 60.0) {
            prime_pos_vec[0] = Double.NEGATIVE_INFINITY;
            prime_pos_vec[1] = Double.NEGATIVE_INFINITY;
            return;
        }
        if (angle < -60.0) {
            prime_pos_vec[0] = Double.NEGATIVE_INFINITY;
            prime_pos_vec[1] = Double.NEGATIVE_INFINITY;
            return;
        }
    }
    // The rotated array is reused as the output buffer. A world z of 0 gives infinite coordinates.
    RotationConverter.projectToPlane (world, rotated);

    //Transfer back to pixel coords
    double []pixel = MatrixOperations.multiply (intrinsic, rotated);
    prime_pos_vec[0] = pixel[0];
    prime_pos_vec[1] = pixel[1];
}
/**
 * Order of application: inverse_intrinsic, normalise, TMatrix, rotation, divide by z, then matrix.
 * Only the first two output slots are written.
 */
public static void transformPoint (double [][]matrix,
                                         double [][]rotation,
                                         double [][]inverse_intrinsic,
                                         double scale,
                                         double []pos_vec, double []prime_pos_vec,
                                         double [][]TMatrix, double []wV1, double []wV2) {

    wV1[0] = pos_vec[0];
    wV1[1] = pos_vec[1];
    wV1[2] = 1;

    //First transfer image to ideal pixel coords
    RotationConverter.projectToUnit (MatrixOperations.multiply (inverse_intrinsic, wV1), wV1);

    wV1 = MatrixOperations.multiply (TMatrix, wV1);
    //Transfer this result to image plane coords
    RotationConverter.projectToPlane (MatrixOperations.multiply (rotation, wV1), wV1);

    //Transfer image coords to pixel coords
    wV1 = MatrixOperations.multiply (matrix, wV1);
    prime_pos_vec[0] = wV1[0];
    prime_pos_vec[1] = wV1[1];
}
/**
 * Each row goes through intrinsic, rotation, TMatrix and inverse_intrinsic in that order, which is
 * the reverse of what the names suggest. prime_pos_vecs needs as many rows as pos_vecs, and an
 * empty input writes nothing.
 */
public static void transformPoints (double [][]intrinsic,
                                         double [][]rotation,
                                         double [][]inverse_intrinsic,
                                         double scale,
                                         double [][] pos_vecs, double [][]prime_pos_vecs,
                                         double [][]TMatrix, double []wV1, double []wV2) {

    //given we may have to transform a lot of points, an upfront for loop is
    //not a bad idea
    int loops = pos_vecs.length;
    for (int i = 0; i < loops; i++) {
        wV1[0] = pos_vecs[i][0];
        wV1[1] = pos_vecs[i][1];
        wV1[2] = 1;
        //First transfer image to ideal pixel coords. by applying correction
        RotationConverter.projectToUnit (MatrixOperations.multiply (intrinsic, wV1), wV1);
        //rotate to actual orientation
        wV1 = MatrixOperations.multiply (rotation, wV1);
        //Transfer this result to image coords. by applying some scale/orientation
        RotationConverter.projectToPlane (MatrixOperations.multiply (TMatrix, wV1), wV1);
        //Transfer to pixel coords with the final IPM
        wV1 = MatrixOperations.multiply (inverse_intrinsic, wV1);
        prime_pos_vecs[i][0] = wV1[0];
        prime_pos_vecs[i][1] = wV1[1];
    }


}

}
