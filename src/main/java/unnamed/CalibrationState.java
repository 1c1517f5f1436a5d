package unnamed;

import java.io.File;

/**
 * Holds one static snapshot of the controller's tables and file lists, so a state can be saved and
 * restored later.
 */
public class CalibrationState {
	public static Object[][] savedTable1;
	public static Object[][] savedTable2;
	public static Object[] savedObjects;
	public static Object[][] savedTable3;
	public static Object[][][] savedCube;
	public static Object[][] savedTable4;
	public static File[] savedFiles1;
	public static File[] savedFiles2;
	public static File[] savedFiles3;
	public static File[] savedFiles4;
	public static File[] savedFiles5;
	public static File[] savedFiles6;
	public static File[] savedFiles7;
	public static File[] savedFiles8;
	public static File[] savedFiles9;
	public static File[] savedFiles10;
	public static File[] savedFiles11;

	public CalibrationState() {
	}

	/**
	 * Parameter order is not field order: files5 to files8 come before files3 and files4, so
	 * callers must match this exact signature.
	 */
	public static synchronized void saveAll(Object[][] table1, Object[][] table2, Object[][] table3, Object[][][] cube, Object[] objects, Object[][] table4, File[] files1, File[] files2, File[] files5, File[] files6, File[] files7, File[] files8, File[] files3, File[] files4, File[] files9, File[] files10, File[] files11, String caller) {
		// Both saving and restoring go through MatrixOperations.copy, so the later changes to
		// either side are not meant to show up in the other.
		savedTable1 = MatrixOperations.copy(table1);
		savedTable2 = MatrixOperations.copy(table2);
		savedTable3 = MatrixOperations.copy(table3);
		savedCube = MatrixOperations.copy(cube);
		savedObjects = MatrixOperations.copy(objects);
		savedTable4 = MatrixOperations.copy(table4);
		savedFiles1 = MatrixOperations.copy(files1);
		savedFiles2 = MatrixOperations.copy(files2);
		savedFiles5 = MatrixOperations.copy(files5);
		savedFiles6 = MatrixOperations.copy(files6);
		savedFiles7 = MatrixOperations.copy(files7);
		savedFiles8 = MatrixOperations.copy(files8);
		savedFiles3 = MatrixOperations.copy(files3);
		savedFiles4 = MatrixOperations.copy(files4);
		savedFiles9 = MatrixOperations.copy(files9);
		savedFiles10 = MatrixOperations.copy(files10);
		savedFiles11 = MatrixOperations.copy(files11);
	}

	/**
	 * Restores the snapshot into IntegrationController; for example savedFiles5 goes to biasFiles
	 * and savedFiles3 to masterDarkFiles.
	 */
	public static synchronized void applyToFields(String caller) {
		IntegrationController.frameRows = MatrixOperations.copy(savedTable1);
		IntegrationController.secondTableRows = MatrixOperations.copy(savedTable2);
		IntegrationController.thirdTableRows = MatrixOperations.copy(savedTable3);
		IntegrationController.frameCube = MatrixOperations.copy(savedCube);
		IntegrationController.frameObjects = MatrixOperations.copy(savedObjects);
		IntegrationController.fileTable = MatrixOperations.copy(savedTable4);
		IntegrationController.lightFiles = MatrixOperations.copy(savedFiles1);
		IntegrationController.darkFiles = MatrixOperations.copy(savedFiles2);
		IntegrationController.biasFiles = MatrixOperations.copy(savedFiles5);
		IntegrationController.flatFiles = MatrixOperations.copy(savedFiles6);
		IntegrationController.darkFlatFiles = MatrixOperations.copy(savedFiles7);
		IntegrationController.lightFrameFiles = MatrixOperations.copy(savedFiles8);
		IntegrationController.masterDarkFiles = MatrixOperations.copy(savedFiles3);
		IntegrationController.masterFlatFiles = MatrixOperations.copy(savedFiles4);
		IntegrationController.integrationFiles = MatrixOperations.copy(savedFiles9);
		IntegrationController.calibratedFiles = MatrixOperations.copy(savedFiles10);
		IntegrationController.registeredFiles = MatrixOperations.copy(savedFiles11);
	}

	/**
	 * The caller argument is unused here; clearing means a later applyToFields passes nulls to
	 * MatrixOperations.copy.
	 */
	public static synchronized void clearAll(String caller) {
		savedTable1 = null;
		savedTable2 = null;
		savedTable3 = null;
		savedCube = null;
		savedObjects = null;
		savedTable4 = null;
		savedFiles1 = null;
		savedFiles2 = null;
		savedFiles3 = null;
		savedFiles4 = null;
		savedFiles5 = null;
		savedFiles6 = null;
		savedFiles7 = null;
		savedFiles8 = null;
		savedFiles9 = null;
		savedFiles10 = null;
		savedFiles11 = null;
	}
}
