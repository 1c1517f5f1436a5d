/*
 * Holds one static snapshot of the controller's calibration and integration tables and file lists.
 * saveAll stores MatrixOperations.copy of each argument in the matching saved field. applyToFields
 * sets each IntegrationController field to MatrixOperations.copy of the saved field, and clearAll
 * drops the snapshot. All three methods are static synchronized, so they share the class lock and
 * none of them interleaves with another.
 */
package unnamed;

import java.io.File;

public class CalibrationState {
	/**
	 * Array shapes follow the controller fields of the same role. The frame, filter-session,
	 * detail and file tables are two-dimensional, the registration results are three-dimensional
	 * and the normalization results are one-dimensional.
	 */
	public static Object[][] savedFrameRows;
	public static Object[][] savedFilterSessionRows;
	public static Object[] savedNormalizationResults;
	public static Object[][] savedCalibrationDetails;
	public static Object[][][] savedRegistrationResults;
	public static Object[][] savedFileTable;
	/**
	 * One list per frame kind, each restored to the controller field of the same kind.
	 */
	public static File[] savedLightFiles;
	public static File[] savedIntegrationFiles;
	public static File[] savedFlatFiles;
	public static File[] savedMasterFlatFiles;
	public static File[] savedDarkFiles;
	public static File[] savedMasterDarkFiles;
	public static File[] savedDarkFlatFiles;
	public static File[] savedMasterDarkFlatFiles;
	public static File[] savedBiasFiles;
	public static File[] savedMasterBiasFiles;
	public static File[] savedBadPixelMapFiles;

	public CalibrationState() {
	}

	/**
	 * Parameter order is not field order: the dark, master dark, dark flat and master dark flat
	 * files come before the flat and master flat files, so callers must match this exact signature.
	 */
	public static synchronized void saveAll(Object[][] frameRows, Object[][] filterSessionRows, Object[][] calibrationDetails, Object[][][] registrationResults, Object[] normalizationResults, Object[][] fileTable, File[] lightFiles, File[] integrationFiles, File[] darkFiles, File[] masterDarkFiles, File[] darkFlatFiles, File[] masterDarkFlatFiles, File[] flatFiles, File[] masterFlatFiles, File[] biasFiles, File[] masterBiasFiles, File[] badPixelMapFiles, String caller) {
		// Each saved field receives the result of MatrixOperations.copy on its argument, not the
		// argument reference itself.
		savedFrameRows = MatrixOperations.copy(frameRows);
		savedFilterSessionRows = MatrixOperations.copy(filterSessionRows);
		savedCalibrationDetails = MatrixOperations.copy(calibrationDetails);
		savedRegistrationResults = MatrixOperations.copy(registrationResults);
		savedNormalizationResults = MatrixOperations.copy(normalizationResults);
		savedFileTable = MatrixOperations.copy(fileTable);
		savedLightFiles = MatrixOperations.copy(lightFiles);
		savedIntegrationFiles = MatrixOperations.copy(integrationFiles);
		savedDarkFiles = MatrixOperations.copy(darkFiles);
		savedMasterDarkFiles = MatrixOperations.copy(masterDarkFiles);
		savedDarkFlatFiles = MatrixOperations.copy(darkFlatFiles);
		savedMasterDarkFlatFiles = MatrixOperations.copy(masterDarkFlatFiles);
		savedFlatFiles = MatrixOperations.copy(flatFiles);
		savedMasterFlatFiles = MatrixOperations.copy(masterFlatFiles);
		savedBiasFiles = MatrixOperations.copy(biasFiles);
		savedMasterBiasFiles = MatrixOperations.copy(masterBiasFiles);
		savedBadPixelMapFiles = MatrixOperations.copy(badPixelMapFiles);
	}

	/**
	 * Restores the snapshot into IntegrationController, each saved copy into the controller field
	 * it was taken from.
	 */
	public static synchronized void applyToFields(String caller) {
		// The snapshot is left in place and each controller field gets its own copy call, so
		// applyToFields can be called again to restore the same state.
		IntegrationController.frameRows = MatrixOperations.copy(savedFrameRows);
		IntegrationController.filterSessionRows = MatrixOperations.copy(savedFilterSessionRows);
		IntegrationController.calibrationDetails = MatrixOperations.copy(savedCalibrationDetails);
		IntegrationController.registrationResults = MatrixOperations.copy(savedRegistrationResults);
		IntegrationController.normalizationResults = MatrixOperations.copy(savedNormalizationResults);
		IntegrationController.fileTable = MatrixOperations.copy(savedFileTable);
		IntegrationController.lightFiles = MatrixOperations.copy(savedLightFiles);
		IntegrationController.integrationFiles = MatrixOperations.copy(savedIntegrationFiles);
		IntegrationController.darkFiles = MatrixOperations.copy(savedDarkFiles);
		IntegrationController.masterDarkFiles = MatrixOperations.copy(savedMasterDarkFiles);
		IntegrationController.darkFlatFiles = MatrixOperations.copy(savedDarkFlatFiles);
		IntegrationController.masterDarkFlatFiles = MatrixOperations.copy(savedMasterDarkFlatFiles);
		IntegrationController.flatFiles = MatrixOperations.copy(savedFlatFiles);
		IntegrationController.masterFlatFiles = MatrixOperations.copy(savedMasterFlatFiles);
		IntegrationController.biasFiles = MatrixOperations.copy(savedBiasFiles);
		IntegrationController.masterBiasFiles = MatrixOperations.copy(savedMasterBiasFiles);
		IntegrationController.badPixelMapFiles = MatrixOperations.copy(savedBadPixelMapFiles);
	}

	/**
	 * Drops every saved reference; controller fields already set by applyToFields keep their
	 * values.
	 */
	public static synchronized void clearAll(String caller) {
		savedFrameRows = null;
		savedFilterSessionRows = null;
		savedCalibrationDetails = null;
		savedRegistrationResults = null;
		savedNormalizationResults = null;
		savedFileTable = null;
		savedLightFiles = null;
		savedIntegrationFiles = null;
		savedFlatFiles = null;
		savedMasterFlatFiles = null;
		savedDarkFiles = null;
		savedMasterDarkFiles = null;
		savedDarkFlatFiles = null;
		savedMasterDarkFlatFiles = null;
		savedBiasFiles = null;
		savedMasterBiasFiles = null;
		savedBadPixelMapFiles = null;
	}
}
