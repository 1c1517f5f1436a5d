package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

/**
 * Runs on the event thread after IntegrationController.recountFrames and shows the number of used
 * frames of each type next to that type's all/none toggle of the frame list. The labels are kept
 * in AstroPixelProcessor.frameTypeCountLabels, indexed like frameTypes; a type without a label is
 * skipped.
 */
class FrameStatsUpdaterTask implements Runnable {

	@Override
	public void run() {
		// Same pairing of frame type index and counter as in recountFrames.
		showCount(0, IntegrationController.selectedLightCount);
		// The order of the calls does not matter, because each one touches only the label of its
		// own type.
		showCount(11, IntegrationController.selectedDarkFlatCount);
		showCount(12, IntegrationController.selectedMasterDarkFlatCount);
		showCount(2, IntegrationController.selectedDarkCount);
		showCount(1, IntegrationController.selectedFlatCount);
		showCount(3, IntegrationController.selectedBiasCount);
		showCount(8, IntegrationController.selectedMasterDarkCount);
		showCount(9, IntegrationController.selectedMasterBiasCount);
		showCount(7, IntegrationController.selectedMasterFlatCount);
		showCount(6, IntegrationController.selectedBadPixelMapCount);
		showCount(4, IntegrationController.selectedProcessedCount);
	}

	private static void showCount(int type, int count) {
		// A missing label array, or a type index past its end, is skipped rather than failing.
		// This makes the task harmless before the labels exist.
		if (AstroPixelProcessor.frameTypeCountLabels == null || type >= AstroPixelProcessor.frameTypeCountLabels.length) {
			return;
		}
		if (AstroPixelProcessor.frameTypeCountLabels[type] != null) {
			// frameTypes must have an entry at every index that has a label. The text reads as the
			// type name followed by the count, for example name + " (12)".
			AstroPixelProcessor.frameTypeCountLabels[type].setText(AstroPixelProcessor.frameTypes[type] + " (" + count + ")");
		}
	}
}
