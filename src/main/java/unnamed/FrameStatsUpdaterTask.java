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
		showCount(0, IntegrationController.typeCountA);
		showCount(11, IntegrationController.typeCountD);
		showCount(12, IntegrationController.typeCountE);
		showCount(2, IntegrationController.typeCountB);
		showCount(1, IntegrationController.typeCountF);
		showCount(3, IntegrationController.typeCountH);
		showCount(8, IntegrationController.typeCountC);
		showCount(9, IntegrationController.typeCountI);
		showCount(7, IntegrationController.typeCountG);
		showCount(6, IntegrationController.typeCountJ);
		showCount(4, IntegrationController.typeCountK);
	}

	private static void showCount(int type, int count) {
		if (AstroPixelProcessor.frameTypeCountLabels == null || type >= AstroPixelProcessor.frameTypeCountLabels.length) {
			return;
		}
		if (AstroPixelProcessor.frameTypeCountLabels[type] != null) {
			AstroPixelProcessor.frameTypeCountLabels[type].setText(AstroPixelProcessor.frameTypes[type] + " (" + count + ")");
		}
	}
}
