/*
 * Turns every resize, move, show or hide event into a layout rebuild queued on the Swing event
 * thread; the static chart panels and their layout are filled in by that rebuild.
 */
package unnamed;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.GroupLayout;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

public class LayoutResizeListener implements ComponentListener {
   static ChartPanel topChart;
   static ChartPanel bottomChart;
   static GroupLayout chartLayout;
   
   @Override
   public void componentResized(final ComponentEvent e) {scheduleRefresh(false);}
   
   @Override
   public void componentMoved(final ComponentEvent e) {scheduleRefresh(false);}
   
   @Override
   public void componentShown(final ComponentEvent e) {scheduleRefresh(false);}
   
   @Override
   public void componentHidden(final ComponentEvent e) {scheduleRefresh(false);}
   
   /**
    * Passing true also repopulates the viewer frame's children; invokeLater queues the work, so it
    * never runs inside the listener call itself.
    */
   public static void scheduleRefresh(final boolean newPreviews) {SwingUtilities.invokeLater(new LayoutUpdateTask(newPreviews));}
}
