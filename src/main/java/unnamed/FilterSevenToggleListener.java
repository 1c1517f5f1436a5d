package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Keeps the use flag of every frame whose normalized filter equals frameTypes[7] in step with
 * this toggle: selected marks them all used, deselected marks them all unused.
 */
public class FilterSevenToggleListener implements ItemListener {
	final IntegrationController owner;
	
	public FilterSevenToggleListener(IntegrationController mainController) {
		owner = mainController;
	}
	public void itemStateChanged(final ItemEvent itemEvent) {
		if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
			AstroPixelProcessor.filterSevenToggle.setText("all");
			// now change the use flag on the frame table
			if (IntegrationController.frameRows != null) {
				int numFrames = IntegrationController.frameRows.length;
				// Rows are compared after normalizeFilter, so frameTypes is expected to hold
				// names in that same normalized form or no row will match.
				String filterSeven = AstroPixelProcessor.frameTypes[7];
				for (int i = 0; i < numFrames; i++) {
					// Column 1 must hold a String; any other type throws ClassCastException before
					// normalizeFilter runs.
					String originalFilter = ((String) IntegrationController.frameRows[i][1]).toString();
					String theFilter = IntegrationController.normalizeFilter(originalFilter);
					if (theFilter.equals(filterSeven)) {
						IntegrationController.frameRows[i][0] = true;
					}
				}
				// The list is rebuilt after the flags change so the table shows the new use state,
				// keeping the current sort direction.
				boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
				FrameListPanel frameList = new FrameListPanel();
				frameList.addPropertyChangeListener(frameList);
				frameList.showFrameList(false, false, null, reverseSort, false);

			}
		}
		else {
			AstroPixelProcessor.filterSevenToggle.setText("none");
			// now change the use flag on the frame table
			if (IntegrationController.frameRows != null) {
				int numFrames = IntegrationController.frameRows.length;
				String filterSeven = AstroPixelProcessor.frameTypes[7];
				for (int i = 0; i < numFrames; i++) {
					String originalFilter = ((String) IntegrationController.frameRows[i][1]).toString();
					String theFilter = IntegrationController.normalizeFilter(originalFilter);
					if (theFilter.equals(filterSeven)) {
						IntegrationController.frameRows[i][0] = false;
					}
				}
				boolean reverseSort = AstroPixelProcessor.reverseSortBox.isSelected();
				FrameListPanel frameList = new FrameListPanel();
				frameList.addPropertyChangeListener(frameList);
				frameList.showFrameList(false, false, null, reverseSort, false);

			}
		}
	}
}
