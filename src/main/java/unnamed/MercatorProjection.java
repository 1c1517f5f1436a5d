package unnamed;

public class MercatorProjection {
//This class contains methods for converting between image pixel coordinates
//and a Mercator projection of the celestial sphere.
public MercatorProjection () {}

      /**
       * Maps a pixel to Mercator sky coordinates, both in degrees times scale. The contents of
       * workVec1 are overwritten.
       */
      public static void pixelToSky (double [][]intrinsic, double [][]inverse_intrinsic, double scale,
          double []pixel_coords, double []sky_coords, double [][]TMatrix, double []workVec1, double []workVec2) {

         workVec1[0] = pixel_coords[0];	//X
         workVec1[1] = pixel_coords[1];	//Y
         workVec1[2] = 1.0;		//Z

         //Zeroth, create pure-image-rectilinear vector by normalizing
         RotationConverter.projectToUnit (MatrixOperations.multiply (intrinsic, workVec1), workVec1);

         //First, we create a rotated image vector which indicates the
         //point in the world
         double []rotated = MatrixOperations.multiply (inverse_intrinsic, workVec1);
         
         //Second, we rotate our celestial point to our frame
         double []spherical = MatrixOperations.multiply (TMatrix, rotated);
         
         //Third, we re-align the x,y,z axes
         rotated[0] = spherical[2];
         rotated[1] = spherical[0];
         rotated[2] = -spherical[1];
         //then convert cartesian to spherical on the unit sphere
         spherical[0] = 1.0;
         // acos gives the polar angle from the new +z axis, from 0 to pi. The vector is assumed to
         // have unit length; a component past ±1 gives NaN.
         spherical[1] = Math.acos(rotated[2] / 1.0);
         spherical[2] = Math.atan2(rotated[1], rotated[0]);

         sky_coords[0] = spherical[2] / Math.PI * 180.0 * scale;
         // Mercator y = ln(tan(pi/4 + latitude/2)), where latitude = polar angle - pi/2. Polar
         // pi/2 gives ln(tan(pi/4)) = 0, and polar 0 gives ln(0), which is negative infinity.
         sky_coords[1] = Math.log(Math.tan(Math.PI / 4.0 +
                 (spherical[1] - Math.PI / 2.0) / 2.0)) / Math.PI * 180.0 * scale;
         
      }
      
      public static void skyToPixel (double [][]intrinsic, double [][]TMatrix, double scale,
          double []sky_coords, double []pixel_coords, double [][]inverse_intrinsic, double []workVec1, double []workVec2) {

         workVec1[0] = 1;
         // This inverts the Mercator y: 2·atan(e^y) is the polar angle itself. For example, y = 0
         // gives pi/2.
         workVec1[1] = 2.0 * Math.atan(Math.exp (sky_coords[1] * Math.PI / (scale * 180.0)));
         workVec1[2] = sky_coords[0] * Math.PI / (scale * 180.0);

         workVec2[0] = workVec1[0] * Math.sin(workVec1[1]) * Math.cos(workVec1[2]);
         workVec2[1] = workVec1[0] * Math.sin(workVec1[1]) * Math.sin(workVec1[2]);
         workVec2[2] = workVec1[0] * Math.cos(workVec1[1]);

         // This undoes the axis realignment in pixelToSky, which maps (a, b, c) to (c, a, -b).
         workVec1[0] = workVec2[1];
         workVec1[1] = -workVec2[2];
         workVec1[2] = workVec2[0];

         workVec1 = MatrixOperations.multiply (inverse_intrinsic, workVec1);
         //Second, we rotate our celestial point to the image frame and project it onto the plane
         RotationConverter.projectToPlane (MatrixOperations.multiply (TMatrix, workVec1), workVec1);
         
         //Then we get the pixel coordinates
         double []pixel = MatrixOperations.multiply (intrinsic, workVec1);
         pixel_coords[0] = pixel[0];
         pixel_coords[1] = pixel[1];

      }

}
