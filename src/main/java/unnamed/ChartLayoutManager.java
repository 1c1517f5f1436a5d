package unnamed;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.GroupLayout;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

//  ============================================================================
//
//  ChartLayoutManager
//
//  ============================================================================
//
//  This class is used to coordinate the laying out of a pair of charts in the
//  chart display area, redoing the layout whenever the watched component
//  changes.
//
//  ============================================================================

public class ChartLayoutManager implements ComponentListener 
{
    //  References to the charts we are managing.

    static ChartPanel topChart;
    /**
     * The static fields are shared by all instances and are only replaced on the EDT by
     * ChartRelayoutTask.
     */
    static ChartPanel bottomChart;
    static GroupLayout layout;
    
    //  ----------------------------------------------------------------------------
    //  relayout
    //
    //  Schedules the chart layout to be redone on the EDT.  Called from the
    //  component event methods when the component is moved, resized, shown
    //  or hidden.
    //  ----------------------------------------------------------------------------

    public static void relayout(
        boolean preferredLayout)
    {
        // The argument becomes the task's stacked flag.
        SwingUtilities.invokeLater(new ChartRelayoutTask(
            preferredLayout));
    }
        
    @Override
    public void componentResized(ComponentEvent e) 
    {
        // Component events always request the non-stacked layout.
        relayout(false);
    }

    @Override
    public void componentMoved(ComponentEvent e) 
    {
        relayout(false);
    }

    @Override
    public void componentShown(ComponentEvent e) 
    {
        relayout(false);
    }

    @Override
    public void componentHidden(ComponentEvent e) 
    {
        relayout(false);
    }
}
