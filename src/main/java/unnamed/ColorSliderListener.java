/*
 * Keeps up to nine rows of red, green, blue and lightness sliders in step with the mixer's stored
 * values and text labels, and recomputes each row's share of every channel once a slider settles.
 * A single ChangeListener handles the first nine sliders of four arrays. stateChanged finds the
 * slider that fired by identity and copies its value into the matching mixer field and label. Only
 * when the slider is no longer adjusting does it read mixer.selectedItems.size() to decide how
 * many leading rows take part. For those rows, each colour channel is shown as a rounded
 * percentage of that channel's total. Lightness is split in proportion to each row's value and
 * scaled by the largest lightness. All state lives in the shared mixer object, and the listener
 * keeps none of its own.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts on ChangeEvents whose source is one of the mixer's sliders and writes its results straight
 * into the mixer's value, percent and label fields. Any reader of those fields sees the state left
 * by the last event handled here.
 */
class ColorSliderListener implements ChangeListener{

	/**
	 * Every read and write below goes through this reference. It must point to a mixer before the
	 * first event arrives, or the first field access in stateChanged throws a
	 * NullPointerException.
	 */
	final ColorMixer mixer;

	/**
	 * Stores the mixer without checking it. Construction has no other side effects, and no work
	 * happens until a slider fires.
	 */
	ColorSliderListener(final ColorMixer mixer){

		this.mixer = mixer;
	}

	/**
	 * Runs for every change on any slider this listener is attached to. The first part always runs
	 * and records the moved slider's value. The second part runs only when getValueIsAdjusting is
	 * false, for example on mouse release, and then recomputes percentages for the first n rows,
	 * where n is the number of selected items.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {

		// The cast assumes every event source is a JSlider. Attaching this listener to any other
		// component makes it throw ClassCastException here.
		JSlider slider = (JSlider) e.getSource();

		// Because | binds tighter than &&, the test reads slider == redSliders[0] && (!adjusting |
		// adjusting). The bracketed part is true for either flag value, so the branch runs on
		// every event from this slider, during a drag and after it. The comparison is by
		// reference, so only the exact slider object in the array matches. These ifs are not
		// chained with else, so all 36 comparisons run for each event. Each of the four slider
		// arrays must hold at least nine entries, or the index access throws.
		if (slider == mixer.redSliders[0] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			// The percentage code below reads this stored field, not the slider. The copy must
			// therefore happen before that code runs in the same call. Updating it on each drag
			// event keeps the field current even though percentages wait for the value to settle.
			mixer.redValue0 = slider.getValue();
			// The label text is the channel letter, the raw slider value and a trailing space; a
			// value of 128 gives "R 128 ".
			mixer.redValueLabel0.setText("R " + mixer.redValue0 + " ");
		}
		// Rows 1 to 8 repeat the row 0 pattern. A row's value is stored even when the row lies
		// beyond the selected count, but it only enters the percentages once enough items are
		// selected to include it.
		if (slider == mixer.redSliders[1] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue1 = slider.getValue();
			mixer.redValueLabel1.setText("R " + mixer.redValue1 + " ");
		}
		if (slider == mixer.redSliders[2] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue2 = slider.getValue();
			mixer.redValueLabel2.setText("R " + mixer.redValue2 + " ");
		}
		if (slider == mixer.redSliders[3] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue3 = slider.getValue();
			mixer.redValueLabel3.setText("R " + mixer.redValue3 + " ");
		}
		if (slider == mixer.redSliders[4] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue4 = slider.getValue();
			mixer.redValueLabel4.setText("R " + mixer.redValue4 + " ");
		}
		if (slider == mixer.redSliders[5] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue5 = slider.getValue();
			mixer.redValueLabel5.setText("R " + mixer.redValue5 + " ");
		}
		if (slider == mixer.redSliders[6] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue6 = slider.getValue();
			mixer.redValueLabel6.setText("R " + mixer.redValue6 + " ");
		}
		if (slider == mixer.redSliders[7] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue7 = slider.getValue();
			mixer.redValueLabel7.setText("R " + mixer.redValue7 + " ");
		}
		// Index 8 is the last row matched. A slider at a higher index in any of the arrays is
		// never compared, so its events change nothing here.
		if (slider == mixer.redSliders[8] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.redValue8 = slider.getValue();
			mixer.redValueLabel8.setText("R " + mixer.redValue8 + " ");
		}

		// Green sliders follow the same scheme with a "G " prefix. The matched value lands in
		// greenValue0 to greenValue8, which the green totals below read.
		if (slider == mixer.greenSliders[0] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue0 = slider.getValue();
			mixer.greenValueLabel0.setText("G " + mixer.greenValue0 + " ");
		}
		if (slider == mixer.greenSliders[1] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue1 = slider.getValue();
			mixer.greenValueLabel1.setText("G " + mixer.greenValue1 + " ");
		}
		if (slider == mixer.greenSliders[2] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue2 = slider.getValue();
			mixer.greenValueLabel2.setText("G " + mixer.greenValue2 + " ");
		}
		if (slider == mixer.greenSliders[3] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue3 = slider.getValue();
			mixer.greenValueLabel3.setText("G " + mixer.greenValue3 + " ");
		}
		if (slider == mixer.greenSliders[4] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue4 = slider.getValue();
			mixer.greenValueLabel4.setText("G " + mixer.greenValue4 + " ");
		}
		if (slider == mixer.greenSliders[5] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue5 = slider.getValue();
			mixer.greenValueLabel5.setText("G " + mixer.greenValue5 + " ");
		}
		if (slider == mixer.greenSliders[6] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue6 = slider.getValue();
			mixer.greenValueLabel6.setText("G " + mixer.greenValue6 + " ");
		}
		if (slider == mixer.greenSliders[7] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue7 = slider.getValue();
			mixer.greenValueLabel7.setText("G " + mixer.greenValue7 + " ");
		}
		if (slider == mixer.greenSliders[8] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.greenValue8 = slider.getValue();
			mixer.greenValueLabel8.setText("G " + mixer.greenValue8 + " ");
		}

		// Blue uses the "B " prefix and fills blueValue0 to blueValue8 the same way.
		if (slider == mixer.blueSliders[0] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue0 = slider.getValue();
			mixer.blueValueLabel0.setText("B " + mixer.blueValue0 + " ");
		}
		if (slider == mixer.blueSliders[1] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue1 = slider.getValue();
			mixer.blueValueLabel1.setText("B " + mixer.blueValue1 + " ");
		}
		if (slider == mixer.blueSliders[2] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue2 = slider.getValue();
			mixer.blueValueLabel2.setText("B " + mixer.blueValue2 + " ");
		}
		if (slider == mixer.blueSliders[3] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue3 = slider.getValue();
			mixer.blueValueLabel3.setText("B " + mixer.blueValue3 + " ");
		}
		if (slider == mixer.blueSliders[4] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue4 = slider.getValue();
			mixer.blueValueLabel4.setText("B " + mixer.blueValue4 + " ");
		}
		if (slider == mixer.blueSliders[5] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue5 = slider.getValue();
			mixer.blueValueLabel5.setText("B " + mixer.blueValue5 + " ");
		}
		if (slider == mixer.blueSliders[6] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue6 = slider.getValue();
			mixer.blueValueLabel6.setText("B " + mixer.blueValue6 + " ");
		}
		if (slider == mixer.blueSliders[7] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue7 = slider.getValue();
			mixer.blueValueLabel7.setText("B " + mixer.blueValue7 + " ");
		}
		if (slider == mixer.blueSliders[8] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.blueValue8 = slider.getValue();
			mixer.blueValueLabel8.setText("B " + mixer.blueValue8 + " ");
		}

		// lightness
		if (slider == mixer.lightnessSliders[0] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			// Lightness values are stored the same way with an "L " prefix. Unlike the colour
			// channels, they are later scaled by their own maximum rather than by 100.
			mixer.lightnessValue0 = slider.getValue();
			mixer.lightnessValueLabel0.setText("L " + mixer.lightnessValue0 + " ");
		}
		if (slider == mixer.lightnessSliders[1] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue1 = slider.getValue();
			mixer.lightnessValueLabel1.setText("L " + mixer.lightnessValue1 + " ");
		}
		if (slider == mixer.lightnessSliders[2] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue2 = slider.getValue();
			mixer.lightnessValueLabel2.setText("L " + mixer.lightnessValue2 + " ");
		}
		if (slider == mixer.lightnessSliders[3] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue3 = slider.getValue();
			mixer.lightnessValueLabel3.setText("L " + mixer.lightnessValue3 + " ");
		}
		if (slider == mixer.lightnessSliders[4] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue4 = slider.getValue();
			mixer.lightnessValueLabel4.setText("L " + mixer.lightnessValue4 + " ");
		}
		if (slider == mixer.lightnessSliders[5] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue5 = slider.getValue();
			mixer.lightnessValueLabel5.setText("L " + mixer.lightnessValue5 + " ");
		}
		if (slider == mixer.lightnessSliders[6] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue6 = slider.getValue();
			mixer.lightnessValueLabel6.setText("L " + mixer.lightnessValue6 + " ");
		}
		if (slider == mixer.lightnessSliders[7] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue7 = slider.getValue();
			mixer.lightnessValueLabel7.setText("L " + mixer.lightnessValue7 + " ");
		}
		if (slider == mixer.lightnessSliders[8] && !slider.getValueIsAdjusting() | slider.getValueIsAdjusting()){
			mixer.lightnessValue8 = slider.getValue();
			mixer.lightnessValueLabel8.setText("L " + mixer.lightnessValue8 + " ");
		}

		// Percentages are recomputed only when the slider reports it is not adjusting. Dragging
		// therefore updates just the raw value label, and the full recomputation happens once the
		// value settles.
		if (!slider.getValueIsAdjusting()) {
			// n is read fresh on each settled event, so a change in the selection takes effect at
			// the next settled slider change. It decides how many leading rows, 0 to n-1, take
			// part in the totals.
			final int n = mixer.selectedItems.size();

			// With nothing selected, no percent field or label is touched. The same holds for any
			// n above nine, since no branch below matches it. Old percent texts stay on screen in
			// both cases.
			if (n != 0) {

				// Each branch from here on recomputes only rows 0 to n-1. Percent fields and
				// labels of higher rows keep whatever an earlier call with a larger n left in
				// them.
				if (n == 1) {

					// With one row there is nothing to share with, so a channel is all-or-nothing:
					// any nonzero red value shows 100 and zero shows 0.
					if (mixer.redValue0 != 0) mixer.redPercent0 = 100;
					else
						mixer.redPercent0 = 0;
					// Channel percent labels use a "T " prefix and a " % " suffix, for example "T
					// 100 % ".
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");

					// Green gets the same all-or-nothing rule, independent of red.
					if (mixer.greenValue0 != 0) mixer.greenPercent0 = 100;
					else
						mixer.greenPercent0 = 0;
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");

					// Blue likewise shows 100 for any nonzero value and 0 otherwise.
					if (mixer.blueValue0 != 0) mixer.bluePercent0 = 100;
					else
						mixer.bluePercent0 = 0;
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");

					// Lightness with one row is passed through unchanged, so a value of 70 gives
					// "L 70 %". This matches what the shared formula further down gives when one
					// row holds the only nonzero value: max and total both equal that value.
					if (mixer.lightnessValue0 != 0) mixer.lightnessPercent0 = mixer.lightnessValue0;
					else
						mixer.lightnessPercent0 = 0;
					// Lightness labels end in " %" without the trailing space the channel labels
					// carry.
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
				}
				else if (n == 2) {

					// The guard sums the raw ints first, so the division below never runs with a
					// zero total. With both red values at 0, each percent is set to 0 instead.
					if ((mixer.redValue0 + mixer.redValue1) != 0) {
						// Casting the first operand makes the whole sum a float. The share below
						// is therefore computed in floating point rather than truncated by integer
						// division.
						float total = (float) mixer.redValue0 + mixer.redValue1;
						// Each share is 100 × value ÷ total, rounded by Math.round. Red values 50
						// and 150 give a total of 200 and percents 25 and 75. Each row is rounded
						// on its own, so the pair need not sum to 100: values 1 and 7 give 12.5
						// and 87.5, which round up to 13 and 88, a sum of 101.
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
					} else {mixer.redPercent0 = 0; mixer.redPercent1 = 0;}
					// Both labels are rewritten even when the total was zero, so a row that
					// dropped to 0 shows "T 0 % " rather than its old share.
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");

					// Green repeats the red calculation on greenValue0 and greenValue1. The
					// channels are independent, so a row can hold most of the green and little of
					// the red.
					if ((mixer.greenValue0 + mixer.greenValue1) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");

					// Blue likewise uses only its own two values; values 0 and 30 give 0 and 100.
					if ((mixer.blueValue0 + mixer.blueValue1) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
					}
					// Blue labels are refreshed after the blue fields, so each label shows the
					// percent computed in this same call.
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");

					// max starts from row 0 and is raised by each later row that is strictly
					// larger, giving the largest lightness among the selected rows. With 40 and 60
					// it ends at 60.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					// Lightness is not turned into a share of 100. Each row gets max × value ÷
					// total, so the rows add up to about max. With 40 and 60, the total is 100 and
					// max is 60, giving 24 and 36.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1;
						// The float cast on max comes before the multiply, so the product is a
						// float and small values are not lost to integer division before rounding.
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
					}
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
				}
				else if (n == 3) {

					// Three rows use the same share formula over three values. Equal values 1, 1
					// and 1 each give 33.33, which rounds to 33, so the displayed red percents
					// total 99.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
					}
					// Only labels 0 to 2 are rewritten here; red labels for rows 3 to 8 keep their
					// earlier text.
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");

					// Green over three rows: values 20, 30 and 50 give a total of 100 and percents
					// 20, 30 and 50.
					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");

					// Blue over three rows: values 1, 2 and 5 give a total of 8 and shares 12.5,
					// 25 and 62.5, which Math.round turns into 13, 25 and 63.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");

					// The maximum now spans three rows. Ties leave max unchanged, which does not
					// alter the result because the value is the same.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					// Lightness values 10, 20 and 30 give max 30 and total 60, so the rows show 5,
					// 10 and 15.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
					}
					// Three lightness labels are refreshed; rows 3 to 8 keep their previous
					// lightness text.
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
				}
				else if (n == 4) {

					// Four rows: the int sum is tested before any division, and the float total is
					// rebuilt from the same four fields. Values 25, 25, 25 and 25 give 25 each.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
						mixer.redPercent3 = Math.round(100.0F * mixer.redValue3 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
						mixer.redPercent3 = 0;
					}
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");
					mixer.redPercentLabel3.setText("T " + mixer.redPercent3 + " % ");

					// Green over four rows follows the same steps. A single nonzero value among
					// the four takes 100, and the rest show 0.
					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
						mixer.greenPercent3 = Math.round(100.0F * mixer.greenValue3 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
						mixer.greenPercent3 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");
					mixer.greenPercentLabel3.setText("T " + mixer.greenPercent3 + " % ");

					// Blue over four rows: values 10, 0, 0 and 30 give a total of 40 and percents
					// 25, 0, 0 and 75.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
						mixer.bluePercent3 = Math.round(100.0F * mixer.blueValue3 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
						mixer.bluePercent3 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");
					mixer.bluePercentLabel3.setText("T " + mixer.bluePercent3 + " % ");

					// The running maximum covers lightness rows 0 to 3.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					if (mixer.lightnessValue3 > max) max = mixer.lightnessValue3;
					// With four equal lightness values of 50, max is 50 and the total is 200, so
					// each row gets 12.5, which rounds up to 13. Rounding lets the sum, here 52,
					// drift from max.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
						mixer.lightnessPercent3 = Math.round((float) max * mixer.lightnessValue3 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
						mixer.lightnessPercent3 = 0;
					}
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
					mixer.lightnessPercentLabel3.setText("L " + mixer.lightnessPercent3 + " %");
				}
				else if (n == 5) {

					// Five rows: the share formula runs over redValue0 to redValue4, and rows 5 to
					// 8 are neither summed nor relabelled. Values 10, 20, 30, 40 and 100 give a
					// total of 200 and percents 5, 10, 15, 20 and 50.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
						mixer.redPercent3 = Math.round(100.0F * mixer.redValue3 / total);
						mixer.redPercent4 = Math.round(100.0F * mixer.redValue4 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
						mixer.redPercent3 = 0;
						mixer.redPercent4 = 0;
					}
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");
					mixer.redPercentLabel3.setText("T " + mixer.redPercent3 + " % ");
					mixer.redPercentLabel4.setText("T " + mixer.redPercent4 + " % ");

					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
						mixer.greenPercent3 = Math.round(100.0F * mixer.greenValue3 / total);
						mixer.greenPercent4 = Math.round(100.0F * mixer.greenValue4 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
						mixer.greenPercent3 = 0;
						mixer.greenPercent4 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");
					mixer.greenPercentLabel3.setText("T " + mixer.greenPercent3 + " % ");
					mixer.greenPercentLabel4.setText("T " + mixer.greenPercent4 + " % ");

					// Blue over five rows; if all five blue values are 0, every blue percent shows
					// 0.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
						mixer.bluePercent3 = Math.round(100.0F * mixer.blueValue3 / total);
						mixer.bluePercent4 = Math.round(100.0F * mixer.blueValue4 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
						mixer.bluePercent3 = 0;
						mixer.bluePercent4 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");
					mixer.bluePercentLabel3.setText("T " + mixer.bluePercent3 + " % ");
					mixer.bluePercentLabel4.setText("T " + mixer.bluePercent4 + " % ");

					// max is taken over five lightness rows. The result depends only on the
					// values, not on which row holds the largest.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					if (mixer.lightnessValue3 > max) max = mixer.lightnessValue3;
					if (mixer.lightnessValue4 > max) max = mixer.lightnessValue4;
					// Lightness values 0, 0, 0, 0 and 90 give max 90 and total 90. Row 4 shows 90
					// and the others 0, the same as the one-row pass-through.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
						mixer.lightnessPercent3 = Math.round((float) max * mixer.lightnessValue3 / total);
						mixer.lightnessPercent4 = Math.round((float) max * mixer.lightnessValue4 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
						mixer.lightnessPercent3 = 0;
						mixer.lightnessPercent4 = 0;
					}
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
					mixer.lightnessPercentLabel3.setText("L " + mixer.lightnessPercent3 + " %");
					mixer.lightnessPercentLabel4.setText("L " + mixer.lightnessPercent4 + " %");
				}
				else if (n == 6) {

					// Six rows: percents for rows 0 to 5 are recomputed. A value of 10 in every
					// row gives 16.67 each, which rounds to 17, for a displayed total of 102.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
						mixer.redPercent3 = Math.round(100.0F * mixer.redValue3 / total);
						mixer.redPercent4 = Math.round(100.0F * mixer.redValue4 / total);
						mixer.redPercent5 = Math.round(100.0F * mixer.redValue5 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
						mixer.redPercent3 = 0;
						mixer.redPercent4 = 0;
						mixer.redPercent5 = 0;
					}
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");
					mixer.redPercentLabel3.setText("T " + mixer.redPercent3 + " % ");
					mixer.redPercentLabel4.setText("T " + mixer.redPercent4 + " % ");
					mixer.redPercentLabel5.setText("T " + mixer.redPercent5 + " % ");

					// Green over six rows keeps the same zero-total guard, so six zero values
					// print 0 in each row.
					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
						mixer.greenPercent3 = Math.round(100.0F * mixer.greenValue3 / total);
						mixer.greenPercent4 = Math.round(100.0F * mixer.greenValue4 / total);
						mixer.greenPercent5 = Math.round(100.0F * mixer.greenValue5 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
						mixer.greenPercent3 = 0;
						mixer.greenPercent4 = 0;
						mixer.greenPercent5 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");
					mixer.greenPercentLabel3.setText("T " + mixer.greenPercent3 + " % ");
					mixer.greenPercentLabel4.setText("T " + mixer.greenPercent4 + " % ");
					mixer.greenPercentLabel5.setText("T " + mixer.greenPercent5 + " % ");

					// Blue over six rows: values 50, 50, 0, 0, 0 and 0 give 50, 50 and four zeros.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
						mixer.bluePercent3 = Math.round(100.0F * mixer.blueValue3 / total);
						mixer.bluePercent4 = Math.round(100.0F * mixer.blueValue4 / total);
						mixer.bluePercent5 = Math.round(100.0F * mixer.blueValue5 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
						mixer.bluePercent3 = 0;
						mixer.bluePercent4 = 0;
						mixer.bluePercent5 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");
					mixer.bluePercentLabel3.setText("T " + mixer.bluePercent3 + " % ");
					mixer.bluePercentLabel4.setText("T " + mixer.bluePercent4 + " % ");
					mixer.bluePercentLabel5.setText("T " + mixer.bluePercent5 + " % ");

					// The running maximum covers six lightness rows.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					if (mixer.lightnessValue3 > max) max = mixer.lightnessValue3;
					if (mixer.lightnessValue4 > max) max = mixer.lightnessValue4;
					if (mixer.lightnessValue5 > max) max = mixer.lightnessValue5;
					// Lightness 20, 20, 20, 20, 20 and 80 give max 80 and total 180. Rows with 20
					// get 80 × 20 ÷ 180 ≈ 8.89, shown as 9, and the last row gets about 35.56,
					// shown as 36.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
						mixer.lightnessPercent3 = Math.round((float) max * mixer.lightnessValue3 / total);
						mixer.lightnessPercent4 = Math.round((float) max * mixer.lightnessValue4 / total);
						mixer.lightnessPercent5 = Math.round((float) max * mixer.lightnessValue5 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
						mixer.lightnessPercent3 = 0;
						mixer.lightnessPercent4 = 0;
						mixer.lightnessPercent5 = 0;
					}
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
					mixer.lightnessPercentLabel3.setText("L " + mixer.lightnessPercent3 + " %");
					mixer.lightnessPercentLabel4.setText("L " + mixer.lightnessPercent4 + " %");
					mixer.lightnessPercentLabel5.setText("L " + mixer.lightnessPercent5 + " %");
				}
				else if (n == 7) {

					// Seven rows: shares are computed over redValue0 to redValue6. Values 100, 0,
					// 0, 0, 0, 0 and 100 give 50, five zeros and 50.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5 + mixer.redValue6) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5 + mixer.redValue6;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
						mixer.redPercent3 = Math.round(100.0F * mixer.redValue3 / total);
						mixer.redPercent4 = Math.round(100.0F * mixer.redValue4 / total);
						mixer.redPercent5 = Math.round(100.0F * mixer.redValue5 / total);
						mixer.redPercent6 = Math.round(100.0F * mixer.redValue6 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
						mixer.redPercent3 = 0;
						mixer.redPercent4 = 0;
						mixer.redPercent5 = 0;
						mixer.redPercent6 = 0;
					}
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");
					mixer.redPercentLabel3.setText("T " + mixer.redPercent3 + " % ");
					mixer.redPercentLabel4.setText("T " + mixer.redPercent4 + " % ");
					mixer.redPercentLabel5.setText("T " + mixer.redPercent5 + " % ");
					mixer.redPercentLabel6.setText("T " + mixer.redPercent6 + " % ");

					// Green over seven rows: values 1 to 7 sum to 28. Row 0 gets 100 ÷ 28 ≈ 3.57,
					// shown as 4, and row 6 gets exactly 25.
					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5 + mixer.greenValue6) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5 + mixer.greenValue6;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
						mixer.greenPercent3 = Math.round(100.0F * mixer.greenValue3 / total);
						mixer.greenPercent4 = Math.round(100.0F * mixer.greenValue4 / total);
						mixer.greenPercent5 = Math.round(100.0F * mixer.greenValue5 / total);
						mixer.greenPercent6 = Math.round(100.0F * mixer.greenValue6 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
						mixer.greenPercent3 = 0;
						mixer.greenPercent4 = 0;
						mixer.greenPercent5 = 0;
						mixer.greenPercent6 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");
					mixer.greenPercentLabel3.setText("T " + mixer.greenPercent3 + " % ");
					mixer.greenPercentLabel4.setText("T " + mixer.greenPercent4 + " % ");
					mixer.greenPercentLabel5.setText("T " + mixer.greenPercent5 + " % ");
					mixer.greenPercentLabel6.setText("T " + mixer.greenPercent6 + " % ");

					// Blue over seven rows uses the same formula and zero guard on its own seven
					// values.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5 + mixer.blueValue6) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5 + mixer.blueValue6;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
						mixer.bluePercent3 = Math.round(100.0F * mixer.blueValue3 / total);
						mixer.bluePercent4 = Math.round(100.0F * mixer.blueValue4 / total);
						mixer.bluePercent5 = Math.round(100.0F * mixer.blueValue5 / total);
						mixer.bluePercent6 = Math.round(100.0F * mixer.blueValue6 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
						mixer.bluePercent3 = 0;
						mixer.bluePercent4 = 0;
						mixer.bluePercent5 = 0;
						mixer.bluePercent6 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");
					mixer.bluePercentLabel3.setText("T " + mixer.bluePercent3 + " % ");
					mixer.bluePercentLabel4.setText("T " + mixer.bluePercent4 + " % ");
					mixer.bluePercentLabel5.setText("T " + mixer.bluePercent5 + " % ");
					mixer.bluePercentLabel6.setText("T " + mixer.bluePercent6 + " % ");

					// max covers seven lightness rows.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					if (mixer.lightnessValue3 > max) max = mixer.lightnessValue3;
					if (mixer.lightnessValue4 > max) max = mixer.lightnessValue4;
					if (mixer.lightnessValue5 > max) max = mixer.lightnessValue5;
					if (mixer.lightnessValue6 > max) max = mixer.lightnessValue6;
					// A lightness of 70 in each of seven rows gives max 70 and total 490, so every
					// row shows 10.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5 + mixer.lightnessValue6) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5 + mixer.lightnessValue6;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
						mixer.lightnessPercent3 = Math.round((float) max * mixer.lightnessValue3 / total);
						mixer.lightnessPercent4 = Math.round((float) max * mixer.lightnessValue4 / total);
						mixer.lightnessPercent5 = Math.round((float) max * mixer.lightnessValue5 / total);
						mixer.lightnessPercent6 = Math.round((float) max * mixer.lightnessValue6 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
						mixer.lightnessPercent3 = 0;
						mixer.lightnessPercent4 = 0;
						mixer.lightnessPercent5 = 0;
						mixer.lightnessPercent6 = 0;
					}
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
					mixer.lightnessPercentLabel3.setText("L " + mixer.lightnessPercent3 + " %");
					mixer.lightnessPercentLabel4.setText("L " + mixer.lightnessPercent4 + " %");
					mixer.lightnessPercentLabel5.setText("L " + mixer.lightnessPercent5 + " %");
					mixer.lightnessPercentLabel6.setText("L " + mixer.lightnessPercent6 + " %");
				}
				else if (n == 8) {

					// Eight rows: values in rows 0 to 7 are summed. A value of 1 in every row
					// gives 12.5 each, which rounds to 13, for a displayed total of 104.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5 + mixer.redValue6 + mixer.redValue7) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5 + mixer.redValue6 + mixer.redValue7;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
						mixer.redPercent3 = Math.round(100.0F * mixer.redValue3 / total);
						mixer.redPercent4 = Math.round(100.0F * mixer.redValue4 / total);
						mixer.redPercent5 = Math.round(100.0F * mixer.redValue5 / total);
						mixer.redPercent6 = Math.round(100.0F * mixer.redValue6 / total);
						mixer.redPercent7 = Math.round(100.0F * mixer.redValue7 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
						mixer.redPercent3 = 0;
						mixer.redPercent4 = 0;
						mixer.redPercent5 = 0;
						mixer.redPercent6 = 0;
						mixer.redPercent7 = 0;
					}
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");
					mixer.redPercentLabel3.setText("T " + mixer.redPercent3 + " % ");
					mixer.redPercentLabel4.setText("T " + mixer.redPercent4 + " % ");
					mixer.redPercentLabel5.setText("T " + mixer.redPercent5 + " % ");
					mixer.redPercentLabel6.setText("T " + mixer.redPercent6 + " % ");
					mixer.redPercentLabel7.setText("T " + mixer.redPercent7 + " % ");

					// Green over eight rows. The int sum test and the float total read the same
					// eight fields, so they agree on whether the total is zero.
					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5 + mixer.greenValue6 + mixer.greenValue7) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5 + mixer.greenValue6 + mixer.greenValue7;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
						mixer.greenPercent3 = Math.round(100.0F * mixer.greenValue3 / total);
						mixer.greenPercent4 = Math.round(100.0F * mixer.greenValue4 / total);
						mixer.greenPercent5 = Math.round(100.0F * mixer.greenValue5 / total);
						mixer.greenPercent6 = Math.round(100.0F * mixer.greenValue6 / total);
						mixer.greenPercent7 = Math.round(100.0F * mixer.greenValue7 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
						mixer.greenPercent3 = 0;
						mixer.greenPercent4 = 0;
						mixer.greenPercent5 = 0;
						mixer.greenPercent6 = 0;
						mixer.greenPercent7 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");
					mixer.greenPercentLabel3.setText("T " + mixer.greenPercent3 + " % ");
					mixer.greenPercentLabel4.setText("T " + mixer.greenPercent4 + " % ");
					mixer.greenPercentLabel5.setText("T " + mixer.greenPercent5 + " % ");
					mixer.greenPercentLabel6.setText("T " + mixer.greenPercent6 + " % ");
					mixer.greenPercentLabel7.setText("T " + mixer.greenPercent7 + " % ");

					// Blue over eight rows: values 40 and 160 in rows 0 and 7, with zeros
					// elsewhere, give 20 and 80 and zeros for the rest.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5 + mixer.blueValue6 + mixer.blueValue7) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5 + mixer.blueValue6 + mixer.blueValue7;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
						mixer.bluePercent3 = Math.round(100.0F * mixer.blueValue3 / total);
						mixer.bluePercent4 = Math.round(100.0F * mixer.blueValue4 / total);
						mixer.bluePercent5 = Math.round(100.0F * mixer.blueValue5 / total);
						mixer.bluePercent6 = Math.round(100.0F * mixer.blueValue6 / total);
						mixer.bluePercent7 = Math.round(100.0F * mixer.blueValue7 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
						mixer.bluePercent3 = 0;
						mixer.bluePercent4 = 0;
						mixer.bluePercent5 = 0;
						mixer.bluePercent6 = 0;
						mixer.bluePercent7 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");
					mixer.bluePercentLabel3.setText("T " + mixer.bluePercent3 + " % ");
					mixer.bluePercentLabel4.setText("T " + mixer.bluePercent4 + " % ");
					mixer.bluePercentLabel5.setText("T " + mixer.bluePercent5 + " % ");
					mixer.bluePercentLabel6.setText("T " + mixer.bluePercent6 + " % ");
					mixer.bluePercentLabel7.setText("T " + mixer.bluePercent7 + " % ");

					// max spans eight lightness rows.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					if (mixer.lightnessValue3 > max) max = mixer.lightnessValue3;
					if (mixer.lightnessValue4 > max) max = mixer.lightnessValue4;
					if (mixer.lightnessValue5 > max) max = mixer.lightnessValue5;
					if (mixer.lightnessValue6 > max) max = mixer.lightnessValue6;
					if (mixer.lightnessValue7 > max) max = mixer.lightnessValue7;
					// Lightness 100 in row 0 and 25 in rows 1 to 7 gives max 100 and total 275.
					// Row 0 shows 100 × 100 ÷ 275 ≈ 36.36, shown as 36, and each other row about
					// 9.09, shown as 9.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5 + mixer.lightnessValue6 + mixer.lightnessValue7) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5 + mixer.lightnessValue6 + mixer.lightnessValue7;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
						mixer.lightnessPercent3 = Math.round((float) max * mixer.lightnessValue3 / total);
						mixer.lightnessPercent4 = Math.round((float) max * mixer.lightnessValue4 / total);
						mixer.lightnessPercent5 = Math.round((float) max * mixer.lightnessValue5 / total);
						mixer.lightnessPercent6 = Math.round((float) max * mixer.lightnessValue6 / total);
						mixer.lightnessPercent7 = Math.round((float) max * mixer.lightnessValue7 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
						mixer.lightnessPercent3 = 0;
						mixer.lightnessPercent4 = 0;
						mixer.lightnessPercent5 = 0;
						mixer.lightnessPercent6 = 0;
						mixer.lightnessPercent7 = 0;
					}
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
					mixer.lightnessPercentLabel3.setText("L " + mixer.lightnessPercent3 + " %");
					mixer.lightnessPercentLabel4.setText("L " + mixer.lightnessPercent4 + " %");
					mixer.lightnessPercentLabel5.setText("L " + mixer.lightnessPercent5 + " %");
					mixer.lightnessPercentLabel6.setText("L " + mixer.lightnessPercent6 + " %");
					mixer.lightnessPercentLabel7.setText("L " + mixer.lightnessPercent7 + " %");
				}
				else if (n == 9) {

					// Nine rows is the largest count handled, and every stored value takes part.
					// Red values 0 to 8 sum to 36, so row 8 gets 800 ÷ 36 ≈ 22.22, shown as 22,
					// and row 1 gets about 2.78, shown as 3.
					if ((mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5 + mixer.redValue6 + mixer.redValue7 + mixer.redValue8) != 0) {
						float total = (float) mixer.redValue0 + mixer.redValue1 + mixer.redValue2 + mixer.redValue3 + mixer.redValue4 + mixer.redValue5 + mixer.redValue6 + mixer.redValue7 + mixer.redValue8;
						mixer.redPercent0 = Math.round(100.0F * mixer.redValue0 / total);
						mixer.redPercent1 = Math.round(100.0F * mixer.redValue1 / total);
						mixer.redPercent2 = Math.round(100.0F * mixer.redValue2 / total);
						mixer.redPercent3 = Math.round(100.0F * mixer.redValue3 / total);
						mixer.redPercent4 = Math.round(100.0F * mixer.redValue4 / total);
						mixer.redPercent5 = Math.round(100.0F * mixer.redValue5 / total);
						mixer.redPercent6 = Math.round(100.0F * mixer.redValue6 / total);
						mixer.redPercent7 = Math.round(100.0F * mixer.redValue7 / total);
						mixer.redPercent8 = Math.round(100.0F * mixer.redValue8 / total);
					} else {
						mixer.redPercent0 = 0;
						mixer.redPercent1 = 0;
						mixer.redPercent2 = 0;
						mixer.redPercent3 = 0;
						mixer.redPercent4 = 0;
						mixer.redPercent5 = 0;
						mixer.redPercent6 = 0;
						mixer.redPercent7 = 0;
						mixer.redPercent8 = 0;
					}
					mixer.redPercentLabel0.setText("T " + mixer.redPercent0 + " % ");
					mixer.redPercentLabel1.setText("T " + mixer.redPercent1 + " % ");
					mixer.redPercentLabel2.setText("T " + mixer.redPercent2 + " % ");
					mixer.redPercentLabel3.setText("T " + mixer.redPercent3 + " % ");
					mixer.redPercentLabel4.setText("T " + mixer.redPercent4 + " % ");
					mixer.redPercentLabel5.setText("T " + mixer.redPercent5 + " % ");
					mixer.redPercentLabel6.setText("T " + mixer.redPercent6 + " % ");
					mixer.redPercentLabel7.setText("T " + mixer.redPercent7 + " % ");
					mixer.redPercentLabel8.setText("T " + mixer.redPercent8 + " % ");

					// Green over all nine rows uses the same formula. Raising one slider lowers
					// the shown share of every other row in the channel, since all rows share one
					// total.
					if ((mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5 + mixer.greenValue6 + mixer.greenValue7 + mixer.greenValue8) != 0) {
						float total = (float) mixer.greenValue0 + mixer.greenValue1 + mixer.greenValue2 + mixer.greenValue3 + mixer.greenValue4 + mixer.greenValue5 + mixer.greenValue6 + mixer.greenValue7 + mixer.greenValue8;
						mixer.greenPercent0 = Math.round(100.0F * mixer.greenValue0 / total);
						mixer.greenPercent1 = Math.round(100.0F * mixer.greenValue1 / total);
						mixer.greenPercent2 = Math.round(100.0F * mixer.greenValue2 / total);
						mixer.greenPercent3 = Math.round(100.0F * mixer.greenValue3 / total);
						mixer.greenPercent4 = Math.round(100.0F * mixer.greenValue4 / total);
						mixer.greenPercent5 = Math.round(100.0F * mixer.greenValue5 / total);
						mixer.greenPercent6 = Math.round(100.0F * mixer.greenValue6 / total);
						mixer.greenPercent7 = Math.round(100.0F * mixer.greenValue7 / total);
						mixer.greenPercent8 = Math.round(100.0F * mixer.greenValue8 / total);
					} else {
						mixer.greenPercent0 = 0;
						mixer.greenPercent1 = 0;
						mixer.greenPercent2 = 0;
						mixer.greenPercent3 = 0;
						mixer.greenPercent4 = 0;
						mixer.greenPercent5 = 0;
						mixer.greenPercent6 = 0;
						mixer.greenPercent7 = 0;
						mixer.greenPercent8 = 0;
					}
					mixer.greenPercentLabel0.setText("T " + mixer.greenPercent0 + " % ");
					mixer.greenPercentLabel1.setText("T " + mixer.greenPercent1 + " % ");
					mixer.greenPercentLabel2.setText("T " + mixer.greenPercent2 + " % ");
					mixer.greenPercentLabel3.setText("T " + mixer.greenPercent3 + " % ");
					mixer.greenPercentLabel4.setText("T " + mixer.greenPercent4 + " % ");
					mixer.greenPercentLabel5.setText("T " + mixer.greenPercent5 + " % ");
					mixer.greenPercentLabel6.setText("T " + mixer.greenPercent6 + " % ");
					mixer.greenPercentLabel7.setText("T " + mixer.greenPercent7 + " % ");
					mixer.greenPercentLabel8.setText("T " + mixer.greenPercent8 + " % ");

					// Blue over all nine rows, with the same zero-total guard.
					if ((mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5 + mixer.blueValue6 + mixer.blueValue7 + mixer.blueValue8) != 0) {
						float total = (float) mixer.blueValue0 + mixer.blueValue1 + mixer.blueValue2 + mixer.blueValue3 + mixer.blueValue4 + mixer.blueValue5 + mixer.blueValue6 + mixer.blueValue7 + mixer.blueValue8;
						mixer.bluePercent0 = Math.round(100.0F * mixer.blueValue0 / total);
						mixer.bluePercent1 = Math.round(100.0F * mixer.blueValue1 / total);
						mixer.bluePercent2 = Math.round(100.0F * mixer.blueValue2 / total);
						mixer.bluePercent3 = Math.round(100.0F * mixer.blueValue3 / total);
						mixer.bluePercent4 = Math.round(100.0F * mixer.blueValue4 / total);
						mixer.bluePercent5 = Math.round(100.0F * mixer.blueValue5 / total);
						mixer.bluePercent6 = Math.round(100.0F * mixer.blueValue6 / total);
						mixer.bluePercent7 = Math.round(100.0F * mixer.blueValue7 / total);
						mixer.bluePercent8 = Math.round(100.0F * mixer.blueValue8 / total);
					} else {
						mixer.bluePercent0 = 0;
						mixer.bluePercent1 = 0;
						mixer.bluePercent2 = 0;
						mixer.bluePercent3 = 0;
						mixer.bluePercent4 = 0;
						mixer.bluePercent5 = 0;
						mixer.bluePercent6 = 0;
						mixer.bluePercent7 = 0;
						mixer.bluePercent8 = 0;
					}
					mixer.bluePercentLabel0.setText("T " + mixer.bluePercent0 + " % ");
					mixer.bluePercentLabel1.setText("T " + mixer.bluePercent1 + " % ");
					mixer.bluePercentLabel2.setText("T " + mixer.bluePercent2 + " % ");
					mixer.bluePercentLabel3.setText("T " + mixer.bluePercent3 + " % ");
					mixer.bluePercentLabel4.setText("T " + mixer.bluePercent4 + " % ");
					mixer.bluePercentLabel5.setText("T " + mixer.bluePercent5 + " % ");
					mixer.bluePercentLabel6.setText("T " + mixer.bluePercent6 + " % ");
					mixer.bluePercentLabel7.setText("T " + mixer.bluePercent7 + " % ");
					mixer.bluePercentLabel8.setText("T " + mixer.bluePercent8 + " % ");

					// max is taken over all nine lightness rows.
					int max = mixer.lightnessValue0;
					if (mixer.lightnessValue1 > max) max = mixer.lightnessValue1;
					if (mixer.lightnessValue2 > max) max = mixer.lightnessValue2;
					if (mixer.lightnessValue3 > max) max = mixer.lightnessValue3;
					if (mixer.lightnessValue4 > max) max = mixer.lightnessValue4;
					if (mixer.lightnessValue5 > max) max = mixer.lightnessValue5;
					if (mixer.lightnessValue6 > max) max = mixer.lightnessValue6;
					if (mixer.lightnessValue7 > max) max = mixer.lightnessValue7;
					if (mixer.lightnessValue8 > max) max = mixer.lightnessValue8;
					// With nine rows each at 90, max is 90 and the total is 810, so every row
					// shows 10. Halving row 0 to 45 drops the total to 765 and row 0 to about
					// 5.29, shown as 5. max stays 90, and each other row becomes about 10.59,
					// shown as 11.
					if ((mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5 + mixer.lightnessValue6 + mixer.lightnessValue7 + mixer.lightnessValue8) != 0) {
						float total = (float) mixer.lightnessValue0 + mixer.lightnessValue1 + mixer.lightnessValue2 + mixer.lightnessValue3 + mixer.lightnessValue4 + mixer.lightnessValue5 + mixer.lightnessValue6 + mixer.lightnessValue7 + mixer.lightnessValue8;
						mixer.lightnessPercent0 = Math.round((float) max * mixer.lightnessValue0 / total);
						mixer.lightnessPercent1 = Math.round((float) max * mixer.lightnessValue1 / total);
						mixer.lightnessPercent2 = Math.round((float) max * mixer.lightnessValue2 / total);
						mixer.lightnessPercent3 = Math.round((float) max * mixer.lightnessValue3 / total);
						mixer.lightnessPercent4 = Math.round((float) max * mixer.lightnessValue4 / total);
						mixer.lightnessPercent5 = Math.round((float) max * mixer.lightnessValue5 / total);
						mixer.lightnessPercent6 = Math.round((float) max * mixer.lightnessValue6 / total);
						mixer.lightnessPercent7 = Math.round((float) max * mixer.lightnessValue7 / total);
						mixer.lightnessPercent8 = Math.round((float) max * mixer.lightnessValue8 / total);
					} else {
						mixer.lightnessPercent0 = 0;
						mixer.lightnessPercent1 = 0;
						mixer.lightnessPercent2 = 0;
						mixer.lightnessPercent3 = 0;
						mixer.lightnessPercent4 = 0;
						mixer.lightnessPercent5 = 0;
						mixer.lightnessPercent6 = 0;
						mixer.lightnessPercent7 = 0;
						mixer.lightnessPercent8 = 0;
					}
					// These are the last writes of the call. Refreshing the display relies on the
					// labels' own setText, since nothing else is invoked afterwards.
					mixer.lightnessPercentLabel0.setText("L " + mixer.lightnessPercent0 + " %");
					mixer.lightnessPercentLabel1.setText("L " + mixer.lightnessPercent1 + " %");
					mixer.lightnessPercentLabel2.setText("L " + mixer.lightnessPercent2 + " %");
					mixer.lightnessPercentLabel3.setText("L " + mixer.lightnessPercent3 + " %");
					mixer.lightnessPercentLabel4.setText("L " + mixer.lightnessPercent4 + " %");
					mixer.lightnessPercentLabel5.setText("L " + mixer.lightnessPercent5 + " %");
					mixer.lightnessPercentLabel6.setText("L " + mixer.lightnessPercent6 + " %");
					mixer.lightnessPercentLabel7.setText("L " + mixer.lightnessPercent7 + " %");
					mixer.lightnessPercentLabel8.setText("L " + mixer.lightnessPercent8 + " %");

				}
			}
		}
	}
}
