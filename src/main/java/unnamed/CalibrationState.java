package unnamed;

import java.io.File;

/**
 * Holds one static snapshot of the controller's tables and file lists, so a state can be saved and
 * restored later.
 */
public class CalibrationState {
	public static Object[][] savedFrameRows;
	public static Object[][] savedSecondTableRows;
	public static Object[] savedFrameObjects;
	public static Object[][] savedThirdTableRows;
	public static Object[][][] savedFrameCube;
	public static Object[][] savedFileTable;
	public static File[] savedLightFiles;
	public static File[] savedDarkFiles;
	public static File[] savedMasterDarkFiles;
	public static File[] savedMasterFlatFiles;
	public static File[] savedBiasFiles;
	public static File[] savedFlatFiles;
	public static File[] savedDarkFlatFiles;
	public static File[] savedLightFrameFiles;
	public static File[] savedIntegrationFiles;
	public static File[] savedCalibratedFiles;
	public static File[] savedRegisteredFiles;

	public CalibrationState() {
	}

	/**
	 * Parameter order is not field order: files5 to files8 come before files3 and files4, so
	 * callers must match this exact signature.
	 */
	public static synchronized void saveAll(Object[][] table1, Object[][] table2, Object[][] table3, Object[][][] cube, Object[] objects, Object[][] table4, File[] files1, File[] files2, File[] files5, File[] files6, File[] files7, File[] files8, File[] files3, File[] files4, File[] files9, File[] files10, File[] files11, String caller) {
		// Both saving and restoring go through MatrixOperations.copy, so the later changes to
		// either side are not meant to show up in the other.
		savedFrameRows = MatrixOperations.copy(table1);
		savedSecondTableRows = MatrixOperations.copy(table2);
		savedThirdTableRows = MatrixOperations.copy(table3);
		savedFrameCube = MatrixOperations.copy(cube);
		savedFrameObjects = MatrixOperations.copy(objects);
		savedFileTable = MatrixOperations.copy(table4);
		savedLightFiles = MatrixOperations.copy(files1);
		savedDarkFiles = MatrixOperations.copy(files2);
		savedBiasFiles = MatrixOperations.copy(files5);
		savedFlatFiles = MatrixOperations.copy(files6);
		savedDarkFlatFiles = MatrixOperations.copy(files7);
		savedLightFrameFiles = MatrixOperations.copy(files8);
		savedMasterDarkFiles = MatrixOperations.copy(files3);
		savedMasterFlatFiles = MatrixOperations.copy(files4);
		savedIntegrationFiles = MatrixOperations.copy(files9);
		savedCalibratedFiles = MatrixOperations.copy(files10);
		savedRegisteredFiles = MatrixOperations.copy(files11);
	}

	/**
	 * Restores the snapshot into IntegrationController, each saved copy into the controller field
	 * it was taken from.
	 */
	public static synchronized void applyToFields(String caller) {
		IntegrationController.frameRows = MatrixOperations.copy(savedFrameRows);
		IntegrationController.secondTableRows = MatrixOperations.copy(savedSecondTableRows);
		IntegrationController.thirdTableRows = MatrixOperations.copy(savedThirdTableRows);
		IntegrationController.frameCube = MatrixOperations.copy(savedFrameCube);
		IntegrationController.frameObjects = MatrixOperations.copy(savedFrameObjects);
		IntegrationController.fileTable = MatrixOperations.copy(savedFileTable);
		IntegrationController.lightFiles = MatrixOperations.copy(savedLightFiles);
		IntegrationController.darkFiles = MatrixOperations.copy(savedDarkFiles);
		IntegrationController.biasFiles = MatrixOperations.copy(savedBiasFiles);
		IntegrationController.flatFiles = MatrixOperations.copy(savedFlatFiles);
		IntegrationController.darkFlatFiles = MatrixOperations.copy(savedDarkFlatFiles);
		IntegrationController.lightFrameFiles = MatrixOperations.copy(savedLightFrameFiles);
		IntegrationController.masterDarkFiles = MatrixOperations.copy(savedMasterDarkFiles);
		IntegrationController.masterFlatFiles = MatrixOperations.copy(savedMasterFlatFiles);
		IntegrationController.integrationFiles = MatrixOperations.copy(savedIntegrationFiles);
		IntegrationController.calibratedFiles = MatrixOperations.copy(savedCalibratedFiles);
		IntegrationController.registeredFiles = MatrixOperations.copy(savedRegisteredFiles);
	}

	/**
	 * The caller argument is unused here; clearing means a later applyToFields passes nulls to
	 * MatrixOperations.copy.
	 */
	public static synchronized void clearAll(String caller) {
		savedFrameRows = null;
		savedSecondTableRows = null;
		savedThirdTableRows = null;
		savedFrameCube = null;
		savedFrameObjects = null;
		savedFileTable = null;
		savedLightFiles = null;
		savedDarkFiles = null;
		savedMasterDarkFiles = null;
		savedMasterFlatFiles = null;
		savedBiasFiles = null;
		savedFlatFiles = null;
		savedDarkFlatFiles = null;
		savedLightFrameFiles = null;
		savedIntegrationFiles = null;
		savedCalibratedFiles = null;
		savedRegisteredFiles = null;
	}
}
