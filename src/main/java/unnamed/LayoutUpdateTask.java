/*
 * Rebuilds the chart area and the viewer frame on the event thread, queued through
 * LayoutResizeListener.scheduleRefresh. When the preview array holds both chart panels, it empties
 * the content panel, stacks the two charts vertically in a fresh GroupLayout on chartPanel and
 * puts chartPanel back at the center of contentPanel. With newPreviews set, it also empties the
 * viewer frame and re-adds the header at north and the scroll pane at center; otherwise the frame
 * is only revalidated. Every path ends by asking the integration image panel to update its layout.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.GroupLayout;

import org.jfree.chart.ChartPanel;

/**
 * One-shot task whose flag chooses between fully repopulating the frame's children and a plain
 * revalidate.
 */
class LayoutUpdateTask implements Runnable {
   final boolean newPreviews;
   
   LayoutUpdateTask(final boolean newPreviews) {this.newPreviews = newPreviews;}
   
   @Override
   public void run() {
      // A null frame array or an empty chart slot skips the chart rebuild and falls through to the
      // frame-only branches.
      if(PreviewFilterWorker.frame != null) {
         // slots 34 and 35 hold the two chart panels
         if(PreviewFilterWorker.frame[34] != null && PreviewFilterWorker.frame[35] != null) {
            if(this.newPreviews) {
               LayoutResizeListener.topChart = null;
               LayoutResizeListener.bottomChart = null;
               LayoutResizeListener.chartLayout = null;
               LayoutResizeListener.topChart = (ChartPanel) PreviewFilterWorker.frame[34];
               LayoutResizeListener.bottomChart = (ChartPanel) PreviewFilterWorker.frame[35];
               AstroPixelProcessor.contentPanel.removeAll();
               AstroPixelProcessor.chartPanel.removeAll();
               // Splits the current content height so the top chart is 60 pixels taller than the
               // bottom one: a height of 600 gives preferred heights 330 and 270, and both may
               // grow to 32767.
               final int x = AstroPixelProcessor.contentPanel.getHeight();
               final int tpHeight = x / 2 + 30;
               final int btHeight = x / 2 - 30;
               // A GroupLayout is tied to the container passed here, so it is built anew for
               // chartPanel on each refresh together with the freshly read chart panels.
               LayoutResizeListener.chartLayout = new GroupLayout(AstroPixelProcessor.chartPanel);
               // Both charts share one column; -1 is GroupLayout.DEFAULT_SIZE for the minimum, the
               // preferred width is the content panel's current width, and 32767 lets them
               // stretch.
               LayoutResizeListener.chartLayout.setHorizontalGroup(LayoutResizeListener.chartLayout.createSequentialGroup().addGroup(LayoutResizeListener.chartLayout.createParallelGroup().addComponent(LayoutResizeListener.topChart, -1, AstroPixelProcessor.contentPanel.getWidth(), 32767).addComponent(LayoutResizeListener.bottomChart, -1, AstroPixelProcessor.contentPanel.getWidth(), 32767)));
               LayoutResizeListener.chartLayout.setVerticalGroup(LayoutResizeListener.chartLayout.createSequentialGroup().addComponent(LayoutResizeListener.topChart, -1, tpHeight, 32767).addComponent(LayoutResizeListener.bottomChart, -1, btHeight, 32767));
               AstroPixelProcessor.chartPanel.setLayout(LayoutResizeListener.chartLayout);
               AstroPixelProcessor.contentPanel.add(AstroPixelProcessor.chartPanel, "Center");
               AstroPixelProcessor.chartPanel.validate();
               AstroPixelProcessor.chartPanel.repaint();
               AstroPixelProcessor.contentPanel.validate();
               AstroPixelProcessor.contentPanel.repaint();
               // Only when new previews are requested is the viewer frame emptied and refilled,
               // header at north and scroll pane at center.
               AstroPixelProcessor.viewerFrame.removeAll();
               AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.headerPanel, "North");
               AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.cpuScrollPane, "Center");
               AstroPixelProcessor.viewerFrame.validate();
               AstroPixelProcessor.viewerFrame.repaint();
               // Runs after the frame has been validated, and every branch of run ends with this
               // same call.
               IntegrationController.imagePanel.updateLayout(true);
            } else {
               LayoutResizeListener.topChart = null;
               LayoutResizeListener.bottomChart = null;
               LayoutResizeListener.chartLayout = null;
               LayoutResizeListener.topChart = (ChartPanel) PreviewFilterWorker.frame[34];
               LayoutResizeListener.bottomChart = (ChartPanel) PreviewFilterWorker.frame[35];
               AstroPixelProcessor.contentPanel.removeAll();
               AstroPixelProcessor.chartPanel.removeAll();
               final int x = AstroPixelProcessor.contentPanel.getHeight();
               final int tpHeight = x / 2 + 30;
               final int btHeight = x / 2 - 30;
               LayoutResizeListener.chartLayout = new GroupLayout(AstroPixelProcessor.chartPanel);
               // Here -2 is GroupLayout.PREFERRED_SIZE, so each chart keeps its own preferred
               // width instead of taking the content panel's width.
               LayoutResizeListener.chartLayout.setHorizontalGroup(LayoutResizeListener.chartLayout.createSequentialGroup().addGroup(LayoutResizeListener.chartLayout.createParallelGroup().addComponent(LayoutResizeListener.topChart, -1, -2, 32767).addComponent(LayoutResizeListener.bottomChart, -1, -2, 32767)));
               LayoutResizeListener.chartLayout.setVerticalGroup(LayoutResizeListener.chartLayout.createSequentialGroup().addComponent(LayoutResizeListener.topChart, -1, tpHeight, 32767).addComponent(LayoutResizeListener.bottomChart, -1, btHeight, 32767));
               AstroPixelProcessor.chartPanel.setLayout(LayoutResizeListener.chartLayout);
               AstroPixelProcessor.contentPanel.add(AstroPixelProcessor.chartPanel, "Center");
               AstroPixelProcessor.chartPanel.validate();
               AstroPixelProcessor.chartPanel.repaint();
               AstroPixelProcessor.contentPanel.validate();
               AstroPixelProcessor.contentPanel.repaint();
               // The frame keeps its existing children in this branch; it is only revalidated and
               // repainted.
               AstroPixelProcessor.viewerFrame.validate();
               AstroPixelProcessor.viewerFrame.repaint();
               IntegrationController.imagePanel.updateLayout(true);
            }
         } else if(this.newPreviews) {
            AstroPixelProcessor.viewerFrame.removeAll();
            AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.headerPanel, "North");
            AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.cpuScrollPane, "Center");
            AstroPixelProcessor.viewerFrame.validate();
            AstroPixelProcessor.viewerFrame.repaint();
            IntegrationController.imagePanel.updateLayout(true);
         } else {
            AstroPixelProcessor.viewerFrame.validate();
            AstroPixelProcessor.viewerFrame.repaint();
            IntegrationController.imagePanel.updateLayout(true);
         }
      } else if(this.newPreviews) {
         AstroPixelProcessor.viewerFrame.removeAll();
         AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.headerPanel, "North");
         AstroPixelProcessor.viewerFrame.add(AstroPixelProcessor.cpuScrollPane, "Center");
         AstroPixelProcessor.viewerFrame.validate();
         AstroPixelProcessor.viewerFrame.repaint();
         IntegrationController.imagePanel.updateLayout(true);
      } else {
         AstroPixelProcessor.viewerFrame.validate();
         AstroPixelProcessor.viewerFrame.repaint();
         IntegrationController.imagePanel.updateLayout(true);
      }
   }
}
