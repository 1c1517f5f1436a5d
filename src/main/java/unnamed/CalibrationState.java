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
	 * Parameter order is not field order: the bias, flat, dark flat and light frame files come
	 * before the master dark and master flat files, so callers must match this exact signature.
	 */
	public static synchronized void saveAll(Object[][] frameRows, Object[][] secondTableRows, Object[][] thirdTableRows, Object[][][] frameCube, Object[] frameObjects, Object[][] fileTable, File[] lightFiles, File[] darkFiles, File[] biasFiles, File[] flatFiles, File[] darkFlatFiles, File[] lightFrameFiles, File[] masterDarkFiles, File[] masterFlatFiles, File[] integrationFiles, File[] calibratedFiles, File[] registeredFiles, String caller) {
		// Both saving and restoring go through MatrixOperations.copy, so the later changes to
		// either side are not meant to show up in the other.
		savedFrameRows = MatrixOperations.copy(frameRows);
		savedSecondTableRows = MatrixOperations.copy(secondTableRows);
		savedThirdTableRows = MatrixOperations.copy(thirdTableRows);
		savedFrameCube = MatrixOperations.copy(frameCube);
		savedFrameObjects = MatrixOperations.copy(frameObjects);
		savedFileTable = MatrixOperations.copy(fileTable);
		savedLightFiles = MatrixOperations.copy(lightFiles);
		savedDarkFiles = MatrixOperations.copy(darkFiles);
		savedBiasFiles = MatrixOperations.copy(biasFiles);
		savedFlatFiles = MatrixOperations.copy(flatFiles);
		savedDarkFlatFiles = MatrixOperations.copy(darkFlatFiles);
		savedLightFrameFiles = MatrixOperations.copy(lightFrameFiles);
		savedMasterDarkFiles = MatrixOperations.copy(masterDarkFiles);
		savedMasterFlatFiles = MatrixOperations.copy(masterFlatFiles);
		savedIntegrationFiles = MatrixOperations.copy(integrationFiles);
		savedCalibratedFiles = MatrixOperations.copy(calibratedFiles);
		savedRegisteredFiles = MatrixOperations.copy(registeredFiles);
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
		IntegrationController.integrationFiles = MatrixOperations.copy(savedDarkFiles);
		IntegrationController.darkFiles = MatrixOperations.copy(savedBiasFiles);
		IntegrationController.masterDarkFiles = MatrixOperations.copy(savedFlatFiles);
		IntegrationController.darkFlatFiles = MatrixOperations.copy(savedDarkFlatFiles);
		IntegrationController.masterDarkFlatFiles = MatrixOperations.copy(savedLightFrameFiles);
		IntegrationController.flatFiles = MatrixOperations.copy(savedMasterDarkFiles);
		IntegrationController.masterFlatFiles = MatrixOperations.copy(savedMasterFlatFiles);
		IntegrationController.biasFiles = MatrixOperations.copy(savedIntegrationFiles);
		IntegrationController.masterBiasFiles = MatrixOperations.copy(savedCalibratedFiles);
		IntegrationController.badPixelMapFiles = MatrixOperations.copy(savedRegisteredFiles);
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
