package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The stack task of the image viewer: once a zoom or pan has settled (ImagePanel.startTask,
 * ImageCanvas.schedulePreload) or a histogram option is toggled (HistogramToggleListener), it
 * counts the samples of the image shown in modes 0-4 and puts the histogram above the histogram
 * options. The "log" box plots log10(1 + count), the "colors" box gives one curve per channel
 * instead of one curve for all channels together. Only one task is kept: the callers cancel a
 * running one before they submit the next. IntegrationController.stackRunning is set while it runs.
 */
public class CometSearchTask extends SwingWorker<XYSeriesCollection, Void> {

	// number of bins over the full data range, 0 .. maximum value of the data type
	static final int binCount = 256;

	private static final Color[] channelColors = { Color.RED, Color.GREEN, Color.BLUE };

	CometSearchTask() {
		super();
	}

	protected XYSeriesCollection countSamples() {
		// The shown image: the OpenGL viewer's image or the CPU viewer's source image.
		BufferedImage shown;
		if (AstroPixelProcessor.openGlAvailable && AstroPixelProcessor.openGlViewerActive) {
			shown = ImageCanvas.image;
		} else {
			shown = ImagePanel.sourceImage;
		}
		if (shown == null) return null;

		Raster raster = shown.getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();
		int bands = raster.getNumBands();

		// Sample values are scaled to 0..1 by the range of the data type, or of the sample bits for
		// packed integer pixels; float data is already 0..1.
		double range;
		int dataType = raster.getDataBuffer().getDataType();
		if (dataType == DataBuffer.TYPE_BYTE) range = 255.0;
		else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) range = 65535.0;
		else if (dataType == DataBuffer.TYPE_INT) range = raster.getSampleModel().getSampleSize(0) < 32 ? (double) ((1L << raster.getSampleModel().getSampleSize(0)) - 1) : (double) Integer.MAX_VALUE;
		else range = 1.0;

		// A missing box counts as selected, so per-channel curves and the log scale are the
		// defaults before the options panel exists.
		boolean perChannel = IntegrationController.colorsCheckBox == null || IntegrationController.colorsCheckBox.isSelected();
		boolean logScale = IntegrationController.logCheckBox == null || IntegrationController.logCheckBox.isSelected();
		int curves = perChannel ? bands : 1;

		long[][] counts = new long[curves][binCount];
		double[] row = new double[width];
		for (int b = 0; b < bands; b++) {
			int curve = perChannel ? b : 0;
			for (int y = 0; y < height; y++) {
				// Checked once per row, so a task replaced by a newer one stops early and returns
				// null.
				if (isCancelled()) return null;
				raster.getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++) {
					double v = row[x] / range;
					// Values outside 0..1 fall into the first or the last bin.
					int bin = (int) (v * (binCount - 1) + 0.5);
					if (bin < 0) bin = 0;
					if (bin > binCount - 1) bin = binCount - 1;
					counts[curve][bin]++;
				}
			}
		}
		row = null;
		if (isCancelled()) return null;

		XYSeriesCollection dataset = new XYSeriesCollection();
		for (int c = 0; c < curves; c++) {
			String name;
			if (!perChannel || bands == 1) name = "all channels";
			else if (bands == 3) name = (c == 0 ? "red" : (c == 1 ? "green" : "blue"));
			else name = "channel " + (c + 1);
			// Not sorted and no duplicate x values; the bins are added in ascending x already.
			XYSeries series = new XYSeries(name, false, false);
			for (int i = 0; i < binCount; i++) {
				double count = counts[c][i];
				// x runs from 0 to 1 in steps of 1/255 to match the domain range set in done().
				// log10(1 + count) keeps empty bins at 0.
				series.add((double) i / (binCount - 1), logScale ? Math.log10(1.0 + count) : count);
			}
			dataset.addSeries(series);
		}
		counts = null;
		return dataset;
	}

	@Override
	protected XYSeriesCollection doInBackground() {
		// Read by ScrollBarAdjustmentListener: no new task is queued while this one runs.
		IntegrationController.stackRunning = true;
		return countSamples();
	}

	@Override
	public void done() {
		XYSeriesCollection dataset = null;
		try {
			// A cancelled task throws CancellationException here, so dataset stays null.
			dataset = get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("CometSearchTask"));
		} catch (CancellationException ignore) {
		}
		// Cleared before any early return, so a cancelled or failed run never leaves new tasks
		// blocked.
		IntegrationController.stackRunning = false;
		// A cancelled task leaves the panel to its replacement.
		if (dataset == null || IntegrationController.histogramPanel == null) return;

		boolean logScale = IntegrationController.logCheckBox == null || IntegrationController.logCheckBox.isSelected();
		JFreeChart chart = ChartFactory.createXYLineChart(null, null, logScale ? "log(count)" : "count", dataset,
				PlotOrientation.VERTICAL, false, false, false);
		chart.setBackgroundPaint(Color.BLACK);
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.BLACK);
		plot.getDomainAxis().setRange(0.0, 1.0);
		plot.getDomainAxis().setVisible(false);
		plot.getRangeAxis().setVisible(false);
		int seriesCount = dataset.getSeriesCount();
		for (int i = 0; i < seriesCount; i++) {
			// Three series only arise from per-channel curves of a 3-band image, and they get red,
			// green and blue in band order.
			plot.getRenderer().setSeriesPaint(i, seriesCount == 3 ? channelColors[i] : Color.LIGHT_GRAY);
		}

		int width = IntegrationController.histogramPanel.getWidth();
		// Before the panel has been laid out its width is 0.
		if (width <= 0) width = 256;

		IntegrationController.histogramChart = new ChartPanel(chart);
		IntegrationController.histogramChart.setPreferredSize(new Dimension(width, 120));
		// Emptied so that right-clicking the chart offers no JFreeChart actions.
		IntegrationController.histogramChart.getPopupMenu().removeAll();

		// Same rows as the controller builds (options, status line), with the histogram on top.
		IntegrationController.histogramPanel.removeAll();
		IntegrationController.histogramPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		IntegrationController.histogramPanel.add(IntegrationController.histogramChart, constraints);
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 1;
		IntegrationController.histogramPanel.add(IntegrationController.histogramOptionsPanel, constraints);
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 2;
		IntegrationController.histogramPanel.add(AstroPixelProcessor.statusPanel, constraints);
		IntegrationController.histogramPanel.revalidate();
		IntegrationController.histogramPanel.repaint();
	}
}
