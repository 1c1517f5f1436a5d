/*
 * Builds JFreeChart scatter plots in a dark style and returns each one in a new ChartPanel whose
 * popup menu is emptied; the chart panels are not added to this panel. createFourSeriesChart plots
 * a fit line, two extra series and raw points, and sets both axis ranges from the fit line's own
 * extent. createTwoSeriesChart plots a fit line and raw points against fixed bounds of -2 to 3.
 * Both methods style the title, legend, plot, renderer and axes the same way. Axes get a padding
 * of 10 percent of the span and always reach at least to minus that padding.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.util.ShapeUtilities;

public class ScatterChartPanel extends JPanel
{
    /**
     * Overwritten by each create call and read only while that call builds its chart.
     */
    private String title;

    public ScatterChartPanel()
    {
    }
      
    /**
     * Series are added in the order fit line, g series, r series, raw points, so they become
     * renderer indices 0 to 3; each x array must be no longer than its y array.
     */
    public ChartPanel createFourSeriesChart(String chart_title, String line_label,
            double[] fitlinpos_x, double[] fitlinpos_y, String gseries2label, double[] gseries2xinp, double[] gseries2yinp,
            String rseries2label, double[] rseries2xinp, double[] rseries2yinp,
            String raw_label, double [] xraw, double[] yraw,
            String xAxis_label, String yAxis_label,
            boolean legend_visible)
    {
        title = chart_title;
        
        //create default dataset
        XYSeriesCollection dataset = new XYSeriesCollection();
        
        //create data series from parameters
        XYSeries data_series = new XYSeries(line_label);
        
        // Starting at the infinities lets the first fit point set all four bounds; fitlinpos_x
        // needs at least one point for the axis ranges below to be finite.
        double xmin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        double ymin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        
        int dllen = fitlinpos_x.length;
        // Only the fit line sets the bounds, so points of the other three series can lie outside
        // the visible axis range.
        for (int i5 = 0; i5 < dllen; i5++)
        {
            data_series.add(fitlinpos_x[i5], fitlinpos_y[i5]);
            if (fitlinpos_x[i5] < xmin)
                xmin = fitlinpos_x[i5];
            if (fitlinpos_x[i5] > xmax)
                xmax = fitlinpos_x[i5];
            if (fitlinpos_y[i5] < ymin)
                ymin = fitlinpos_y[i5];
            if (fitlinpos_y[i5] > ymax)
                ymax = fitlinpos_y[i5];
        };
        dataset.addSeries(data_series);
        
        // The fit line's extent in x and y, from which the axis padding is taken.
        double eqwdth = xmax-xmin;
        double eqhght = ymax-ymin;
        
        // Points are added pairwise by index; the y arrays must be at least as long as their x
        // arrays.
        XYSeries g_series2 = new XYSeries(gseries2label);  
        dllen = gseries2xinp.length;
        for (int i6 = 0; i6 < dllen; i6++)
        {
            g_series2.add(gseries2xinp[i6], gseries2yinp[i6]);
        };
        dataset.addSeries(g_series2);
        
        XYSeries r_series2 = new XYSeries(rseries2label);
        dllen = rseries2xinp.length;
        for (int i7 = 0; i7 < dllen; i7++)
        {
            r_series2.add(rseries2xinp[i7], rseries2yinp[i7]);
        };        
        dataset.addSeries(r_series2);
       
        //create data point series
        XYSeries data_points = new XYSeries(raw_label);
        dllen = xraw.length;
        for (int i7 = 0; i7 < dllen ; i7++)
        {   
            data_points.add(xraw[i7],yraw[i7]);
        };
        dataset.addSeries(data_points);
        
        //declare rendering hints for smoothness
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The hints ask Java2D for antialiased shapes and text and quality rendering when the
        // chart is drawn.
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY); 
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        
        //create chart and load dataset
        JFreeChart chart = ChartFactory.createScatterPlot(title, xAxis_label, yAxis_label, dataset, PlotOrientation.VERTICAL, true, false, false);
        chart.getTitle().setPaint(new Color(200, 200, 200));
        chart.getTitle().setFont(AstroPixelProcessor.titleFont);
        chart.setBackgroundPaint(Color.BLACK);
        
        //configure and show chart legend
        if (legend_visible)
        {
            // Only a visible legend is given the dark background and light text.
            chart.getLegend().setVisible(true);
            chart.getLegend().setItemFont(AstroPixelProcessor.labelFont);
            chart.getLegend().setBackgroundPaint(new Color(50,50,50));
            chart.getLegend().setItemPaint(new Color(200,200,200));
        }
        else 
        {
            chart.getLegend().setVisible(false);
        };
        
        //configure chart rendering hints for smooth fonts
        chart.setRenderingHints(hints);
        chart.setAntiAlias(true);
        
        //configure chart plot 
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(new Color(50,50,50));
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(true);
        plot.setDomainCrosshairVisible(true);
        plot.setDomainCrosshairPaint(Color.WHITE);
        plot.setDomainCrosshairStroke(new BasicStroke());
        plot.setRangeCrosshairVisible(true);
        plot.setRangeCrosshairPaint(Color.WHITE);
        plot.setRangeCrosshairStroke(new BasicStroke());
        
        //configure shapes and colours of the four data series
        XYItemRenderer renderer = plot.getRenderer();
        // Indices 0 to 3 follow the order in which the series were added to the dataset.
        renderer.setSeriesShape(0, ShapeUtilities.createRegularCross(2F, 1F));
        renderer.setSeriesPaint(0, new Color(100,175,255));
        renderer.setSeriesShape(1, ShapeUtilities.createDiagonalCross(2F, 1F));
        renderer.setSeriesPaint(1, new Color(255,175,100));
        renderer.setSeriesShape(2, ShapeUtilities.createDiamond(2F));
        renderer.setSeriesPaint(2, new Color(100,200,100)); 
        renderer.setSeriesShape(3, ShapeUtilities.createDiamond(2F));
        renderer.setSeriesPaint(3, new Color(200,200,200));
        
        //configure chart axes
        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        yAxis.setVisible(true);
        yAxis.setAxisLinePaint(new Color(200,200,200));
        yAxis.setTickLabelsVisible(true);
        yAxis.setTickLabelPaint(new Color(200,200,200));
        yAxis.setTickMarksVisible(true);
        yAxis.setLabelPaint(new Color(200,200,200));
        yAxis.setLabelFont(AstroPixelProcessor.labelFont);
        // Example: fit y from 2 to 12 gives height 10 and padding 1; since 2 > -1 the range is -1
        // to 13, so zero stays visible. For y from -5 to 5 the range is -6 to 6.
        double y_pad = 0.1*eqhght;
        if (ymin > -y_pad)
            yAxis.setRange(-y_pad, ymax + y_pad);
        else
            yAxis.setRange(ymin - y_pad, ymax + y_pad);
        
        NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
        xAxis.setVisible(true);
        xAxis.setAxisLinePaint(new Color(200,200,200));
        xAxis.setTickLabelsVisible(true);
        xAxis.setTickLabelPaint(new Color(200,200,200));
        xAxis.setTickMarksVisible(true);   
        xAxis.setLabelPaint(new Color(200,200,200));
        xAxis.setLabelFont(AstroPixelProcessor.labelFont);
        // The same rule for x: a fit line spanning 0 to 4 gives padding 0.4 and range -0.4 to 4.4.
        double x_pad = 0.1*eqwdth;
        if (xmin > -x_pad)
            xAxis.setRange(-x_pad, xmax + x_pad);
        else
            xAxis.setRange(xmin - x_pad, xmax + x_pad);
        
        dataset = null;
        data_series = null;
        ChartPanel chartpanelRef = new ChartPanel(chart);
        // Leaves the right-click menu with no entries.
        chartpanelRef.getPopupMenu().removeAll();
        chart = null;
        
        return chartpanelRef;
    };
    
    /**
     * Plots the fit line as series 0 and the raw points as series 1 against fixed bounds;
     * line_label and series2_label play no part in the chart.
     */
    public ChartPanel createTwoSeriesChart(String chart_title, String line_label, String series2_label,
            String f_line_label, 
            double[] fitlinpos_x, double[] fitlinpos_y, String raw_label, double [] xraw, double[] yraw,
            String x_axis_label, String y_axis_label, boolean legend_visible)
    {
        title = chart_title;
        XYSeriesCollection dataset = new XYSeriesCollection();
        
        // Fixed bounds, independent of the data, so both axes span the same range each time.
        double xmin = -2D;
        double xmax = 3D;
        double ymin = -2D;
        double ymax = 3D;
        
        double eqwdth = xmax-xmin;
        double eqhght = ymax-ymin;
        
        // The fit series takes its legend name from f_line_label.
        XYSeries g_series2 = new XYSeries(f_line_label);  
        int dllen = fitlinpos_x.length;
        for (int i6 = 0; i6 < dllen; i6++)
        {
            g_series2.add(fitlinpos_x[i6], fitlinpos_y[i6]);
        };
        dataset.addSeries(g_series2);
        
        XYSeries r_series2 = new XYSeries(raw_label);
        dllen = xraw.length;
        for (int i7 = 0; i7 < dllen; i7++)
        {
            // Raw points are added pairwise; yraw must be at least as long as xraw.
            r_series2.add(xraw[i7], (yraw[i7]) );
        };        
        dataset.addSeries(r_series2);
       
        //configure chart rendering hints for smooth fonts
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY); 
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        
        //create chart and load dataset
        JFreeChart chart = ChartFactory.createScatterPlot(title, x_axis_label, y_axis_label, dataset, PlotOrientation.VERTICAL, true, false, false);
        chart.getTitle().setPaint(new Color(200, 200, 200));
        chart.getTitle().setFont(AstroPixelProcessor.titleFont);
        chart.setBackgroundPaint(Color.BLACK);
        
        //configure and show chart legend
        if (legend_visible)
        {
            chart.getLegend().setVisible(true);
            chart.getLegend().setItemFont(AstroPixelProcessor.labelFont);
            chart.getLegend().setBackgroundPaint(new Color(50,50,50));
            chart.getLegend().setItemPaint(new Color(200,200,200));
        }
        else 
        {
            chart.getLegend().setVisible(false);
        };
        
        // The hints are applied as in createFourSeriesChart.
        chart.setRenderingHints(hints);
        chart.setAntiAlias(true);
        
        //configure chart plot 
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(new Color(50,50,50));
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(true);
        plot.setDomainCrosshairVisible(true);
        plot.setDomainCrosshairPaint(Color.WHITE);
        plot.setDomainCrosshairStroke(new BasicStroke());
        plot.setRangeCrosshairVisible(true);
        plot.setRangeCrosshairPaint(Color.WHITE);
        plot.setRangeCrosshairStroke(new BasicStroke());
        
        //configure shapes and colours of the first four data series
        XYItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesShape(0, ShapeUtilities.createRegularCross(2F, 1F));
        renderer.setSeriesPaint(0, new Color(100,175,255));
        renderer.setSeriesShape(1, ShapeUtilities.createDiagonalCross(2F, 1F));
        renderer.setSeriesPaint(1, new Color(255,175,100));
        // With only two series in this chart, the settings for indices 2 and 3 have no series to
        // style.
        renderer.setSeriesShape(2, ShapeUtilities.createDiamond(2F));
        renderer.setSeriesPaint(2, new Color(100,200,100)); 
        renderer.setSeriesShape(3, ShapeUtilities.createDiamond(2F));
        renderer.setSeriesPaint(3, new Color(200,200,200));
        
        //configure chart axes
        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        yAxis.setVisible(true);
        yAxis.setAxisLinePaint(new Color(200,200,200));
        yAxis.setTickLabelsVisible(true);
        yAxis.setTickLabelPaint(new Color(200,200,200));
        yAxis.setTickMarksVisible(true);
        yAxis.setLabelPaint(new Color(200,200,200));
        yAxis.setLabelFont(AstroPixelProcessor.labelFont);
        // Example: span 5 gives padding 0.5; since -2 is not above -0.5 the range is -2.5 to 3.5.
        double y_pad = 0.1*eqhght;
        if (ymin > -y_pad)
            yAxis.setRange(-y_pad, ymax + y_pad);
        else
            yAxis.setRange(ymin - y_pad, ymax + y_pad);
        
        NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
        xAxis.setVisible(true);
        xAxis.setAxisLinePaint(new Color(200,200,200));
        xAxis.setTickLabelsVisible(true);
        xAxis.setTickLabelPaint(new Color(200,200,200));
        xAxis.setTickMarksVisible(true);   
        xAxis.setLabelPaint(new Color(200,200,200));
        xAxis.setLabelFont(AstroPixelProcessor.labelFont);
        // The x axis gets the same fixed range, -2.5 to 3.5.
        double x_pad = 0.1*eqwdth;
        if (xmin > -x_pad)
            xAxis.setRange(-x_pad, xmax + x_pad);
        else
            xAxis.setRange(xmin - x_pad, xmax + x_pad);
        
        dataset = null;
        g_series2 = null;
        r_series2 = null;
        // The panel keeps its own reference to the chart, so nulling the locals does not affect
        // the returned panel.
        ChartPanel chartpanelRef = new ChartPanel(chart);
        chartpanelRef.getPopupMenu().removeAll();
        chart = null;
        return chartpanelRef; 
    };
}
