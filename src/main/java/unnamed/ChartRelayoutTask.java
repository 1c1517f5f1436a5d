/*
 * Lays out two chart panels stacked one above the other and then refreshes the image viewer,
 * running on the EDT after ChartLayoutManager.relayout queues it with invokeLater. The charts come
 * from slots 34 and 35 of PreviewFilterWorker.frame and are kept in ChartLayoutManager's static
 * fields, together with the GroupLayout built for AstroPixelProcessor.chartPanel. The stacked flag
 * decides two things: whether each chart's preferred width is the content panel's width, and
 * whether openGlViewerFrame is emptied and rebuilt or only revalidated. If the frame array or
 * either chart slot is missing, the chart panel is left alone and only the viewer frame and canvas
 * are refreshed.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;

import javax.swing.GroupLayout;

import org.jfree.chart.ChartPanel;

//  ============================================================================
//
//  ChartRelayoutTask
//
//  ============================================================================
//
//  Runs on the EDT to lay out the two charts in the chart panel and refresh
//  the image display panel.
//
//  ============================================================================

class ChartRelayoutTask implements Runnable

{
    //  Parameters.

    final boolean stacked;

    //  ----------------------------------------------------------------------------
    //  Constructor
    //  ----------------------------------------------------------------------------

    ChartRelayoutTask(
        boolean stacked)

    {
        // Fixed at construction and read on every branch of run. The component event handlers in
        // ChartLayoutManager pass false here.
        this.stacked = stacked;
    }

    //  --------------------------------------------------------------------------
    //  run
    //  --------------------------------------------------------------------------

    @Override
    public void run()
    {
                // Without the frame array no charts can be placed, so control falls to the
                // viewer-only branches at the end of run.
                if (PreviewFilterWorker.frame != null)
                {
                    // Both slots must be filled because the layout always places two charts. The
                    // casts below throw ClassCastException if either slot holds a component that
                    // is not a ChartPanel.
                    if (PreviewFilterWorker.frame[34] != null &&
                        PreviewFilterWorker.frame[35] != null)
                    {
                        if (stacked)
                        {
                            ChartLayoutManager.topChart = null;
                            ChartLayoutManager.bottomChart = null;
                            ChartLayoutManager.layout = null;

                            // The shared fields are pointed at the current slot contents so
                            // ChartLayoutManager holds the panels this layout actually uses.
                            ChartLayoutManager.topChart =
                                (ChartPanel) PreviewFilterWorker.frame[34];

                            ChartLayoutManager.bottomChart =
                                (ChartPanel) PreviewFilterWorker.frame[35];

                            //  Charts get the content panel's width as their
                            //  preferred width, and the display panel is
                            //  rebuilt.

                            AstroPixelProcessor.contentPanel.removeAll();
                            // Both containers are emptied before rebuilding. Otherwise the new
                            // GroupLayout would be set on a panel still holding the old children,
                            // and contentPanel would keep stale components next to chartPanel.
                            AstroPixelProcessor.chartPanel.removeAll();

                            // The height is read when the task runs on the EDT, not when it was
                            // queued, so it reflects the latest resize.
                            int paneHeight = AstroPixelProcessor.contentPanel.getHeight();
                            // The top chart gets 30 pixels more than half and the bottom chart 30
                            // less. For a 600-pixel pane: 600 / 2 = 300, so top is 330 and bottom
                            // is 270. Integer division drops the odd pixel, so 601 gives the same
                            // pair.
                            int top = paneHeight / 2 + 30;
                            int bottom = paneHeight / 2 - 30;

                            ChartLayoutManager.layout = new GroupLayout(AstroPixelProcessor.chartPanel);
                            // A single parallel group puts both charts in one column. Minimum is
                            // the default size, preferred is the content panel's width, and
                            // Short.MAX_VALUE lets them stretch across.
                            ChartLayoutManager.layout.setHorizontalGroup(
                                ChartLayoutManager.layout.createSequentialGroup()
                                    .addGroup(ChartLayoutManager.layout.createParallelGroup()
                                        .addComponent(ChartLayoutManager.topChart, GroupLayout.DEFAULT_SIZE,
                                            AstroPixelProcessor.contentPanel.getWidth(),
                                            Short.MAX_VALUE)
                                        .addComponent(ChartLayoutManager.bottomChart, GroupLayout.DEFAULT_SIZE,
                                            AstroPixelProcessor.contentPanel.getWidth(),
                                            Short.MAX_VALUE)));

                            // The sequential vertical group puts the top chart above the bottom
                            // one, using the heights computed above as preferred sizes, and both
                            // may grow without limit.
                            ChartLayoutManager.layout.setVerticalGroup(
                                ChartLayoutManager.layout.createSequentialGroup()
                                    .addComponent(ChartLayoutManager.topChart, GroupLayout.DEFAULT_SIZE, top,
                                        Short.MAX_VALUE)
                                    .addComponent(ChartLayoutManager.bottomChart, GroupLayout.DEFAULT_SIZE, bottom,
                                        Short.MAX_VALUE));

                            AstroPixelProcessor.chartPanel.setLayout(ChartLayoutManager.layout);
                             // chartPanel becomes contentPanel's only child, filling its centre.
                             AstroPixelProcessor.contentPanel.add(AstroPixelProcessor.chartPanel, BorderLayout.CENTER);
                             // The inner panel is validated before its container so the chart
                             // sizes are settled before contentPanel lays out around them.
                             AstroPixelProcessor.chartPanel.validate();
                             AstroPixelProcessor.chartPanel.repaint();
                             AstroPixelProcessor.contentPanel.validate();
                             AstroPixelProcessor.contentPanel.repaint();

                             // The viewer frame is rebuilt from scratch with the header on top,
                             // the canvas in the centre and the scroll bars on the east and south
                             // edges.
                             AstroPixelProcessor.openGlViewerFrame.removeAll();
                             AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.headerPanel,
                                                                   BorderLayout.NORTH);
                             AstroPixelProcessor.openGlViewerFrame.add(IntegrationController.imageCanvas,
                                                                   BorderLayout.CENTER);
                             AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glVerticalBar,
                                                                   BorderLayout.EAST);
                             AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glHorizontalBar,
                                                                   BorderLayout.SOUTH);
                             AstroPixelProcessor.openGlViewerFrame.validate();
                             AstroPixelProcessor.openGlViewerFrame.repaint();
                             // updateLayout runs after the frame has been validated, so the canvas
                             // sees its new bounds before display redraws it.
                             IntegrationController.imageCanvas.updateLayout();
                             IntegrationController.imageCanvas.display();
                        }
                        else 
                        {
                            ChartLayoutManager.topChart = null;
                            ChartLayoutManager.bottomChart = null;
                            ChartLayoutManager.layout = null;

                            // Same panel reassignment as the stacked branch.
                            ChartLayoutManager.topChart =
                                (ChartPanel) PreviewFilterWorker.frame[34];

                            ChartLayoutManager.bottomChart =
                                (ChartPanel) PreviewFilterWorker.frame[35];

                            //  Charts keep their own preferred width.
                            
                           AstroPixelProcessor.contentPanel.removeAll();
                           AstroPixelProcessor.chartPanel.removeAll();

                            int paneHeight = AstroPixelProcessor.contentPanel.getHeight();
                            int top = paneHeight / 2 + 30;
                            int bottom = paneHeight / 2 - 30;

                            ChartLayoutManager.layout = new GroupLayout(AstroPixelProcessor.chartPanel);
                            // The horizontal group is built step by step but has the same shape as
                            // the stacked branch.
                            GroupLayout.SequentialGroup leftRightGroup = ChartLayoutManager.layout.createSequentialGroup();
                            GroupLayout.ParallelGroup leftGroup = ChartLayoutManager.layout.createParallelGroup();
                            // PREFERRED_SIZE makes each chart report its own preferred width
                            // rather than the content panel's width.
                            leftGroup.addComponent(ChartLayoutManager.topChart, GroupLayout.DEFAULT_SIZE, 
                                                          GroupLayout.PREFERRED_SIZE,
                                                          Short.MAX_VALUE);
                            leftGroup.addComponent(ChartLayoutManager.bottomChart, GroupLayout.DEFAULT_SIZE, 
                                                          GroupLayout.PREFERRED_SIZE,
                                                          Short.MAX_VALUE);                                                         

                            leftRightGroup.addGroup(leftGroup);
                                                       
                            ChartLayoutManager.layout.setHorizontalGroup(leftRightGroup);
                            // The vertical split is the same as in the stacked branch and uses the
                            // same top and bottom heights.
                            ChartLayoutManager.layout.setVerticalGroup(
                                ChartLayoutManager.layout.createSequentialGroup()
                                    .addComponent(ChartLayoutManager.topChart, GroupLayout.DEFAULT_SIZE, top,
                                        Short.MAX_VALUE)
                                    .addComponent(ChartLayoutManager.bottomChart, GroupLayout.DEFAULT_SIZE, bottom,
                                        Short.MAX_VALUE));

                            AstroPixelProcessor.chartPanel.setLayout(ChartLayoutManager.layout);
                            AstroPixelProcessor.contentPanel.add(AstroPixelProcessor.chartPanel, BorderLayout.CENTER);
                            AstroPixelProcessor.chartPanel.validate();
                            AstroPixelProcessor.chartPanel.repaint();
                            AstroPixelProcessor.contentPanel.validate();
                            AstroPixelProcessor.contentPanel.repaint();

                            // Unlike the stacked branch, the viewer frame keeps its current
                            // children and is only revalidated and redrawn.
                            AstroPixelProcessor.openGlViewerFrame.validate();
                            AstroPixelProcessor.openGlViewerFrame.repaint();
                            IntegrationController.imageCanvas.updateLayout();
                            IntegrationController.imageCanvas.display();
                        }
                    }
                    else 
                    {
                        // The chart slots are incomplete, so chartPanel is not touched. Only the
                        // viewer frame is handled, following the same stacked and non-stacked
                        // split used above.
                        if (stacked)
                        {
                            AstroPixelProcessor.openGlViewerFrame.removeAll();
                            AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.headerPanel, BorderLayout.NORTH);
                            AstroPixelProcessor.openGlViewerFrame.add(IntegrationController.imageCanvas, BorderLayout.CENTER);
                            AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glVerticalBar, BorderLayout.EAST);
                            AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glHorizontalBar, BorderLayout.SOUTH);
                            AstroPixelProcessor.openGlViewerFrame.validate();
                            AstroPixelProcessor.openGlViewerFrame.repaint();
                            IntegrationController.imageCanvas.updateLayout();
                            IntegrationController.imageCanvas.display();
                        }
                        else 
                        {
                            AstroPixelProcessor.openGlViewerFrame.validate();
                            AstroPixelProcessor.openGlViewerFrame.repaint();
                            IntegrationController.imageCanvas.updateLayout();
                            IntegrationController.imageCanvas.display();
                        }
                    }

                }
                else if (stacked)
                {
                    // No frame array exists. The viewer is rebuilt exactly as in the other stacked
                    // branches.
                    AstroPixelProcessor.openGlViewerFrame.removeAll();
                    AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.headerPanel, BorderLayout.NORTH);
                    AstroPixelProcessor.openGlViewerFrame.add(IntegrationController.imageCanvas, BorderLayout.CENTER);
                    AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glVerticalBar, BorderLayout.EAST);
                    AstroPixelProcessor.openGlViewerFrame.add(AstroPixelProcessor.glHorizontalBar, BorderLayout.SOUTH);
                    AstroPixelProcessor.openGlViewerFrame.validate();
                    AstroPixelProcessor.openGlViewerFrame.repaint();
                    IntegrationController.imageCanvas.updateLayout();
                    IntegrationController.imageCanvas.display();
                }
                else 
                {
                    // With the non-stacked flag, the existing viewer components are kept and the
                    // canvas is simply relaid out and redrawn.
                    AstroPixelProcessor.openGlViewerFrame.validate();
                    AstroPixelProcessor.openGlViewerFrame.repaint();
                    IntegrationController.imageCanvas.updateLayout();
                    IntegrationController.imageCanvas.display();
                }
    }
}
