/*
 * Swaps the per-range control block of the selective color panel when the range selection changes,
 * and always queues a revalidate afterwards. It runs on the event dispatch thread, posted there by
 * LayoutRefreshListener. If the selector's index differs from selectedRangeIndex, the old index's
 * controls and the shared spacer and sky/background labels are removed. The shared labels and the
 * new index's preset selector, sliders and value labels are then added back in grid rows 15 to 30.
 * Storing the new index in selectedRangeIndex lets the next change remove the right set, and
 * RevalidateTask2 then refreshes the panel.
 */
package unnamed;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/**
 * Holds only the listener, through which it reaches the panel and its component arrays indexed by
 * range.
 */
class LayoutRebuilder implements Runnable
{
    final LayoutRefreshListener listener;

    LayoutRebuilder(LayoutRefreshListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void run()
    {
        // lastIndex is written on the panel before the comparison, so it holds the current
        // selector index whether or not the layout changes. It must be a valid index into every
        // per-range array used below.
        listener.panel.lastIndex = listener.panel.rangeSelector.getSelectedIndex();
        
        // Choosing the range already shown skips straight to the revalidate at the end.
        if (listener.panel.lastIndex != listener.panel.selectedRangeIndex) // a new index and set of controls
        {
            // Components are removed from SelectiveColorListener.selectiveColorImage but added to
            // listener.panel, so the two are expected to refer to the same panel.
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.presetSelectors[listener.panel.selectedRangeIndex]); // removes preset selector            
            // The spacer labels and the sky/background label are single components shared by all
            // ranges. They are removed here and re-added below with new constraints, while the
            // indexed controls are replaced by the new index's instances.
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel9); // removes the spacer label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.skyBackgroundLabel); // removes the sky and background label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel10); // removes the spacer label
            // Removal indexes by selectedRangeIndex, the range still on screen, while the adds
            // below use lastIndex; mixing them up would leave the old controls in the panel.
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.lowSliders[listener.panel.selectedRangeIndex]); // removes the low sliders
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.lowValueLabels[listener.panel.selectedRangeIndex]); // removes the low value labels
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel11); // removes the spacer label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.highSliders[listener.panel.selectedRangeIndex]); // removes the high sliders
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.highValueLabels[listener.panel.selectedRangeIndex]); // removes the high value labels
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel12); // removes the spacer label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.redCyanSliders[listener.panel.selectedRangeIndex]); // removes the red/cyan sliders
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.redCyanValueLabels[listener.panel.selectedRangeIndex]); // removes the red/cyan value labels
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel5); // removes the spacer label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.greenMagentaSliders[listener.panel.selectedRangeIndex]); // removes the green/magenta sliders
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.greenMagentaValueLabels[listener.panel.selectedRangeIndex]); // removes the green/magenta value labels
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel6); // removes the spacer label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.blueYellowSliders[listener.panel.selectedRangeIndex]); // removes the blue/yellow sliders
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.blueYellowValueLabels[listener.panel.selectedRangeIndex]); // removes the blue/yellow value labels
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel7); // removes the spacer label
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.saturationSliders[listener.panel.selectedRangeIndex]); // removes the saturation sliders
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.saturationValueLabels[listener.panel.selectedRangeIndex]); // removes the saturation value labels
            SelectiveColorListener.selectiveColorImage.remove(listener.panel.spacerLabel8); // removes the spacer label        
            
            // Each component gets a fresh GridBagConstraints, so every field not set keeps its
            // default (fill NONE, zero insets, zero weights) instead of carrying over from the
            // previous add.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();               
			
            // Full-width row: gridx 0 with gridwidth 4 spans columns 0 to 3, and the preset
            // selector stretches both ways with 2-pixel top and bottom insets.
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 15;
            gridBagConstraints.gridwidth = 4; 
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.insets = new Insets(2, 0, 2, 0);
            
            // The guard above ensures lastIndex differs from the index just removed, so this
            // presetSelectors entry is a different component from the one taken out.
            listener.panel.add(listener.panel.presetSelectors[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            // Rows 16, 18, 20, 22, 24, 26, 28 and 30 hold spacer labels across all four columns,
            // separating the label and control rows.
            gridBagConstraints = new GridBagConstraints();               
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 16;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel9, 
                               gridBagConstraints); // adds the spacer label
            
            gridBagConstraints = new GridBagConstraints();               
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 17;
            gridBagConstraints.gridwidth = 4;
            
            // Row 17 puts the shared sky/background label across the full width between two
            // spacers.
            listener.panel.add(listener.panel.skyBackgroundLabel, 
                               gridBagConstraints); // adds the sky and background label
            
            gridBagConstraints = new GridBagConstraints();               
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 18;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel10, 
                               gridBagConstraints); // adds the spacer label
            
            // Slider rows 19, 21, 23, 25, 27 and 29 put the slider in columns 0 and 1 (gridwidth
            // 2) and its value label in column 3, leaving column 2 without a component in these
            // rows.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 19;
            gridBagConstraints.gridwidth = 2;
            
            listener.panel.add(listener.panel.lowSliders[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 19;
            gridBagConstraints.gridwidth = 1;
            
            listener.panel.add(listener.panel.lowValueLabels[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 20;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel11, 
                               gridBagConstraints); // adds the spacer label
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 21;
            gridBagConstraints.gridwidth = 2;
            
            listener.panel.add(listener.panel.highSliders[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                   
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 21;
            gridBagConstraints.gridwidth = 1;
            
            listener.panel.add(listener.panel.highValueLabels[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();               
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 22;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel12, 
                               gridBagConstraints); // adds the spacer label
            
            gridBagConstraints = new GridBagConstraints();                   
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 23;
            gridBagConstraints.gridwidth = 2;
            // The red/cyan slider is the only slider given fill BOTH; the other sliders keep the
            // default fill NONE.
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            
            listener.panel.add(listener.panel.redCyanSliders[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 23;
            gridBagConstraints.gridwidth = 1;
            
            listener.panel.add(listener.panel.redCyanValueLabels[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 24;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel5, 
                               gridBagConstraints); // adds the spacer label
            
            gridBagConstraints = new GridBagConstraints();                   
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 25;
            gridBagConstraints.gridwidth = 2;            
            
            listener.panel.add(listener.panel.greenMagentaSliders[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 25;
            gridBagConstraints.gridwidth = 1;
            
            listener.panel.add(listener.panel.greenMagentaValueLabels[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 26;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel6, 
                               gridBagConstraints); // adds the spacer label
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 27;
            gridBagConstraints.gridwidth = 2;
            
            listener.panel.add(listener.panel.blueYellowSliders[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 27;
            gridBagConstraints.gridwidth = 1;
            
            listener.panel.add(listener.panel.blueYellowValueLabels[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 28;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel7, 
                               gridBagConstraints); // adds the spacer label
            
            gridBagConstraints = new GridBagConstraints();                    
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 29;
            gridBagConstraints.gridwidth = 2;
            
            listener.panel.add(listener.panel.saturationSliders[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();                   
            gridBagConstraints.gridx = 3;
            gridBagConstraints.gridy = 29;
            gridBagConstraints.gridwidth = 1;
            
            listener.panel.add(listener.panel.saturationValueLabels[listener.panel.lastIndex], 
                               gridBagConstraints);
            
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 30;
            gridBagConstraints.gridwidth = 4;
            
            listener.panel.add(listener.panel.spacerLabel8, 
                               gridBagConstraints); // adds the spacer label
            
            // Recorded only after every add, so selectedRangeIndex names the set now in the panel
            // and the next change removes exactly these components.
            listener.panel.selectedRangeIndex = listener.panel.lastIndex;               
        }
        
        // Queued instead of run directly, so RevalidateTask2 runs after this event and any already
        // pending. It is queued whether or not the controls changed.
        SwingUtilities.invokeLater(new RevalidateTask2(this));
    }
}
