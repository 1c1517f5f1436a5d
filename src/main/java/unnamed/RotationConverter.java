/*
 * Converts between three rotation angles and a 3x3 matrix. It also rescales 3-vectors either onto
 * the unit sphere or onto the plane where the third component is 1. The projection classes use
 * this pair of rescalings to go from image coordinates to directions and back again.
 */
package unnamed;

public class RotationConverter {
//Obtain a transformation matrix as specified by the set of parameters
public RotationConverter () {}

    public static double [] matrixToAngles (double [][]rotation, boolean process) {

     double [][]rotation_matrix = null;
     // When process is false the input is copied, not orthonormalised. A matrix that is not a pure
     // rotation then gives angles from its raw entries, and asin returns NaN if entry [2][1] lies
     // outside -1..1.
     if (process == true)
        rotation_matrix = MatrixOperations.orthonormalBasis (rotation);
     else {
         rotation_matrix = new double [rotation.length][rotation[0].length];
         for (int i = 0; i < rotation.length; i++) {
             for (int j = 0; j < rotation[0].length; j++) {
                 rotation_matrix[i][j] = rotation[i][j];
             }
         }
     }
     double []ret_val = new double [3];

     //rotation about the x axis
     ret_val[0] = Math.asin (-rotation_matrix[2][1]);
     //rotation about the y axis
     ret_val[1] = Math.atan2 (rotation_matrix[2][0], rotation_matrix[2][2]);
     //rotation about the z axis
     ret_val[2] = Math.atan2 (rotation_matrix[0][1], rotation_matrix[1][1]);

     rotation_matrix = null;

     return ret_val;

 }

 public static double[][] anglesToMatrix (double []angles) {

         //Creating the Rotation Matrices for each axis
         double [][]x_axis = new double [3][3];
         double [][]y_axis = new double [3][3];
         double [][]z_axis = new double [3][3];

         x_axis[0][0] = 1;
         x_axis[1][1] = Math.cos (angles[0]);
         x_axis[2][2] = Math.cos (angles[0]);
         x_axis[1][2] = Math.sin (angles[0]);
         x_axis[2][1] = -Math.sin (angles[0]);

         y_axis[1][1] = 1;
         y_axis[0][0] = Math.cos (angles[1]);
         y_axis[2][2] = Math.cos (angles[1]);
         y_axis[0][2] = -Math.sin (angles[1]);
         y_axis[2][0] = Math.sin (angles[1]);

         z_axis[2][2] = 1;
         z_axis[0][0] = Math.cos (angles[2]);
         z_axis[1][1] = Math.cos (angles[2]);
         z_axis[0][1] = Math.sin(angles[2]);
         z_axis[1][0] = -Math.sin (angles[2]);

         // The x and y matrices are combined first, and the z matrix is then combined with that
         // product, with all multiplyTransposed flags false.
         double [][]ret_val = MatrixOperations.multiplyTransposed(z_axis,
                 MatrixOperations.multiplyTransposed (x_axis,
                 y_axis, null, false, false, false), null, false, false, false);

         x_axis = null;
         y_axis = null;
         z_axis = null;

         return ret_val;
     }

     public static void projectToUnit (double [] x, double []x_prime) {
         // Only x[0] and x[1] are read; the third component is taken as 1. Example: (1, 1) gives z
         // = 1/sqrt(3), about 0.577, so the result is about (0.577, 0.577, 0.577).
         double z = 1.0 / Math.sqrt (x[0] * x[0]
                     + x[1] * x[1] + 1.0);
         x_prime[0] = x[0] * z;
         x_prime[1] = x[1] * z;
         x_prime[2] = z;
     }
     public static void projectToPlane (double []x, double []x_prime) {
         
         // Component 2 is written last, so x and x_prime may be the same array. Example: (2, 4, 2)
         // becomes (1, 2, 1). A zero third component gives infinite or NaN results.
         x_prime [0] = x[0] * (1.0 / x[2]);
         x_prime [1] = x[1] * (1.0 / x[2]);
         x_prime [2] = 1.0;
     }

}
