/*
 * Loads one frame in the background, carrying a large set of calibration, integration and preview
 * settings, and optionally starts a preview from the result. The constructor checks that the frame
 * file exists; if it does not, it shows a warning and cancels the worker. It then stores the
 * settings and seeds a 51-slot result array from the cached header rows in IntegrationController.
 * doInBackground returns whatever prepareResult gives, and done() collects that value on the event
 * thread, passing it to showResults when a preview is wanted. showResults replaces any running
 * preview filter worker and rebuilds the preview and histogram panels.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * As a PropertyChangeListener it reacts only to progress events, copying the value onto the shared
 * IntegrationController progress bar.
 */
public abstract class ImageLoaderTask extends SwingWorker<Object, Object>
        implements PropertyChangeListener
{
    protected File frameFile;
    protected double redBalance;
    protected double greenBalance;
    protected double blueBalance;
    protected boolean cameraWhiteBalance;
    protected boolean forceCfa;
    protected boolean showPreview;
    protected boolean useDark;
    protected boolean useBadPixelMap;
    protected boolean useBias;
    protected boolean useFlat;
    protected boolean alignFrame;
    protected boolean neutralizeBackground;
    protected boolean drizzleIntegration;
    protected String demosaicAlgorithm;
    protected String selectedBayerPattern;
    /**
     * Per-frame table shared with subclasses; this class only stores it and releases it in done().
     */
    protected Object[][][] frameTable;
    protected int frameIndex;
    protected File darkFile;
    protected File badPixelMapFile;
    protected File biasFile;
    protected File flatFile;
    protected String darkName;
    protected String badPixelMapName;
    protected String biasName;
    protected String flatName;
    protected Object[] extraSettings;
    protected String normalizationMethod;
    protected String scaleEstimator;
    protected double integrationScale;
    protected double dropSize;
    protected String flatBlurMethod;
    protected boolean seventhOption;
    protected boolean bayerDrizzle;
    protected String compositionMode;
    protected String interpolationKernel;
    protected String projectionMethod;
    protected String compositionSource;
    protected boolean useMultiBandBlending;
    protected double multiBandBlendingPercent;
    protected String frameType;
    protected String drizzleKernel;
    protected boolean darkScalingEnabled;
    /**
     * Kept after done(), unlike the string and file settings, which done() clears.
     */
    protected double[] darkScaleFactors;
    protected boolean adaptivePedestal;
    protected double[][] projectionMatrix;
    protected double[][] inverseProjectionMatrix;
    protected boolean coldColumnEnabled;
    protected double coldColumnKappa;
    protected boolean hotColumnEnabled;
    protected double hotColumnKappa;
    protected boolean hotPixelEnabled;
    protected double hotPixelKappa;
    /**
     * The 51-slot result array built by the constructor; done() leaves it referenced.
     */
    protected Object[] imageData;
    
    public ImageLoaderTask(File frameFile, double redBalance, double greenBalance, double blueBalance, boolean cameraWhiteBalance,
    		String demosaicAlgorithm, String selectedBayerPattern, boolean forceCfa, boolean showPreview, boolean useDark, 
    		File darkFile, String darkName, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapName, boolean useBias, 
    		File biasFile, String biasName, boolean useFlat, File flatFile, String flatName, boolean alignFrame, 
    		Object[][][] frameTable, int frameIndex, Object[] extraSettings, String normalizationMethod, String scaleEstimator, boolean neutralizeBackground, 
    		boolean drizzleIntegration, boolean bayerDrizzle, double integrationScale, double dropSize, String drizzleKernel, boolean seventhOption, 
    		String flatBlurMethod, String compositionMode, String interpolationKernel, String projectionMethod, String compositionSource, boolean useMultiBandBlending, 
    		double multiBandBlendingPercent, String frameType, boolean darkScalingEnabled, double[] darkScaleFactors, boolean adaptivePedestal, double[][] projectionMatrix, 
    		double[][] inverseProjectionMatrix, boolean coldColumnEnabled, double coldColumnKappa, boolean hotColumnEnabled, double hotColumnKappa, boolean hotPixelEnabled, 
    		double hotPixelKappa)
    {
        super();
        
        this.frameFile = frameFile;
        
        // A missing frame file ends the task before any loading. The dialog is modal, so the
        // constructor waits until the user dismisses it.
        if (!this.frameFile.exists())
        {
            JTextArea area = new JTextArea();
            area.setEditable(false);
            area.setFont(AstroPixelProcessor.dialogFont);
            area.setBackground(Color.DARK_GRAY);
            area.setForeground(new Color(204, 255, 255));
            area.append(System.lineSeparator());
            area.append("     " + System.lineSeparator());
            area.append("This file doesn't seem to exist!" + System.lineSeparator());
            area.append("     " + System.lineSeparator());
            area.append("Image Loader is cancelled..." + System.lineSeparator());
            area.append("     " + System.lineSeparator());
            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, area, "File doesn't exist", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon);
            area = null;
            
            // Cancelling before execution means SwingWorker never runs doInBackground, and get()
            // in done() throws CancellationException, which is swallowed. The assignments below
            // still run, so every field is set either way.
            cancel(true);
        }
        
        this.redBalance = redBalance;
        this.greenBalance = greenBalance;
        this.blueBalance = blueBalance;
        this.cameraWhiteBalance = cameraWhiteBalance;
        this.demosaicAlgorithm = demosaicAlgorithm;
        this.selectedBayerPattern = selectedBayerPattern;
        this.forceCfa = forceCfa;
        this.showPreview = showPreview;
        this.useDark = useDark;
        this.useBadPixelMap = useBadPixelMap;
        this.useBias = useBias;
        this.useFlat = useFlat;
        this.darkFile = darkFile;
        this.badPixelMapFile = badPixelMapFile;
        this.biasFile = biasFile;
        this.flatFile = flatFile;
        this.darkName = darkName;
        this.badPixelMapName = badPixelMapName;
        this.biasName = biasName;
        this.flatName = flatName;
        this.alignFrame = alignFrame;
        this.frameTable = frameTable;
        this.frameIndex = frameIndex;
        this.extraSettings = extraSettings;
        this.normalizationMethod = normalizationMethod;
        this.scaleEstimator = scaleEstimator;
        this.drizzleIntegration = drizzleIntegration;
        this.dropSize = dropSize;
        this.drizzleKernel = drizzleKernel;
        this.integrationScale = integrationScale;
        this.neutralizeBackground = neutralizeBackground;
        this.flatBlurMethod = flatBlurMethod;
        this.seventhOption = seventhOption;
        this.bayerDrizzle = bayerDrizzle;
        this.compositionMode = compositionMode;
        this.interpolationKernel = interpolationKernel;
        this.projectionMethod = projectionMethod;
        this.compositionSource = compositionSource;
        this.useMultiBandBlending = useMultiBandBlending;
        this.multiBandBlendingPercent = multiBandBlendingPercent;
        this.frameType = frameType;
        this.darkScalingEnabled = darkScalingEnabled;
        this.darkScaleFactors = darkScaleFactors;
        this.adaptivePedestal = adaptivePedestal;
        this.projectionMatrix = projectionMatrix;
        this.inverseProjectionMatrix = inverseProjectionMatrix;
        this.coldColumnEnabled = coldColumnEnabled;
        this.coldColumnKappa = coldColumnKappa;
        this.hotColumnEnabled = hotColumnEnabled;
        this.hotColumnKappa = hotColumnKappa;
        this.hotPixelEnabled = hotPixelEnabled;
        this.hotPixelKappa = hotPixelKappa;
        // Result slots are fixed by index. Slot 24 holds the frame type, slots 48 and 49 start
        // at zero, and slot 50 starts false. Slots 43 and 44 stay null unless the header cache
        // below has an entry for this file.
        imageData = new Object[51];
        imageData[24] = this.frameType;
        imageData[48] = 0D;
        imageData[49] = 0D;
        imageData[50] = false;
        
        // copy the cached header entries stored for this file, if any
        if (IntegrationController.filterSessionRows != null)
        {
            String path = this.frameFile.toString();
            
            for (int index = 0; index < IntegrationController.filterSessionRows.length; ++index)
            {
                // Matches on the path string of the File in column 0, and the break keeps only the
                // first matching row. For example, if two rows hold the same path, only the first
                // row's columns 1 and 2 are copied.
                if (path.equals(((File)IntegrationController.filterSessionRows[index][0]).toString()))
                {
                    if (IntegrationController.filterSessionRows[index][1] != null)
                    {
                        // The column must hold a String[]; any other non-null value makes this
                        // cast throw ClassCastException out of the constructor.
                        imageData[43] = (String[])IntegrationController.filterSessionRows[index][1];
                    }
                    
                    if (IntegrationController.filterSessionRows[index][2] != null)
                    {
                        imageData[44] = (String[])IntegrationController.filterSessionRows[index][2];
                    }
                    
                    path = null;
                    
                    break;
                }
            }
            
            path = null;
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only the progress property is handled; state changes from the worker are ignored.
        if ("progress" == event.getPropertyName())
        {
            // SwingWorker limits progress to 0 through 100, so the value fits the bar's usual
            // range.
            int progress = (Integer)event.getNewValue();
            IntegrationController.progressBar.setValue(progress);
        }
    }
    
    /**
     * Subclasses override this to do the actual loading. When showPreview is set, the value must
     * be an Object[] whose slot 16 holds a File, because done() casts it and showResults reads
     * that slot.
     */
    public Object[] prepareResult()
    {
        return null;
    }
    
    @Override
    public void done()
    {
        // This fires a final progress event, so the listener moves the bar to 100 whether the work
        // succeeded, failed or was cancelled.
        this.setProgress(100);
        
        try
        {
            if (!showPreview)
            {
                // The result is discarded, but calling get() still lets an exception from
                // prepareResult surface as ExecutionException and reach the error dialog.
                Object result = get();
            }
            else if (showPreview)
            {
                Object[] results = (Object[])get();
                showResults(results);
                results = null;
            }
        }
        catch (InterruptedException e)
        {
            // Interruption and cancellation both end silently; cancellation includes the
            // missing-file case from the constructor.
            ;
        }
        catch (ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("ImageLoaderTask"));
        }
        catch (CancellationException e)
        {
            ;
        }
        
        // Only these references are cleared. The primitives, imageData, darkScaleFactors, both
        // matrices and compositionSource stay, so code running after done() sees null only for the
        // names listed here.
        frameFile = null;
        demosaicAlgorithm = null;
        selectedBayerPattern = null;
        darkFile = null;
        badPixelMapFile = null;
        biasFile = null;
        flatFile = null;
        darkName = null;
        badPixelMapName = null;
        biasName = null;
        flatName = null;
        frameTable = null;
        extraSettings = null;
        normalizationMethod = null;
        scaleEstimator = null;
        flatBlurMethod = null;
        compositionMode = null;
        interpolationKernel = null;
        projectionMethod = null;
        frameType = null;
        drizzleKernel = null;
    }
    
    /**
     * Always starts a fresh PreviewFilterWorker on the given results, using slot 16 as its File.
     * There are three cases: no previous worker, a finished one, or a running one that is
     * cancelled first. Each new worker listens to its own property changes and runs on the shared
     * taskExecutor.
     */
    public static void showResults(Object[] results)
    {
        // The flag is reset before the new worker is submitted, so it cannot report the previous
        // filter as finished.
        PreviewFilterWorker.filterDone = false;
        
        if (IntegrationController.previewFilterWorker == null)
        {
            IntegrationController.previewFilterWorker = new PreviewFilterWorker(results, false, (File)results[16], false);
            IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
            IntegrationController.taskExecutor.submit(IntegrationController.previewFilterWorker);
        }
        else if (IntegrationController.previewFilterWorker != null)
        {
            if (IntegrationController.previewFilterWorker.isDone())
            {
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(results, false, (File)results[16], false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.taskExecutor.submit(IntegrationController.previewFilterWorker);
            }
            else if (!IntegrationController.previewFilterWorker.isDone())
            {
                // cancel(true) interrupts the old worker if it is running. Detaching its listener
                // stops its later property events from being handled once it has been replaced.
                IntegrationController.previewFilterWorker.cancel(true);
                IntegrationController.previewFilterWorker.removePropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.previewFilterWorker = new PreviewFilterWorker(results, false, (File)results[16], false);
                IntegrationController.previewFilterWorker.addPropertyChangeListener(IntegrationController.previewFilterWorker);
                IntegrationController.taskExecutor.submit(IntegrationController.previewFilterWorker);
            }
        }
        
        // With this flag set, the new worker has still been submitted; only the panel rebuild is
        // skipped.
        if (IntegrationController.skipPanelRebuild)
        {
            return;
        }
        
        // The panels are Swing components: a worker's call rebuilds them on the event thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            rebuildPanels();
        }
        else
        {
            // Called from a worker thread, the rebuild is handed to
            // PreviewFilterWorker.onEventThread instead of touching the components here.
            PreviewFilterWorker.onEventThread(ImageLoaderTask::rebuildPanels);
        }
    }
    
    /**
     * Rebuilds the layout from empty each time. The histogram panel gets a new GridBagLayout with
     * the options panel in row 0 and the status panel in row 1, both stretched horizontally. The
     * preview image panel sits alone in the preview panel with default constraints, so it is
     * centred and not stretched.
     */
    private static void rebuildPanels()
    {
        // Clearing first keeps repeated previews from stacking duplicate components in either
        // panel.
        IntegrationController.previewPanel.removeAll();
        IntegrationController.histogramPanel.removeAll();
        
        GridBagLayout layout = new GridBagLayout();
        IntegrationController.histogramPanel.setLayout(layout);
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        IntegrationController.histogramPanel.add(IntegrationController.histogramOptionsPanel, constraints);
        layout = null;
        constraints = null;
        
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 1;
        IntegrationController.histogramPanel.add(AstroPixelProcessor.statusPanel, constraints);
        constraints = null;
        
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        IntegrationController.previewPanel.add(IntegrationController.previewImagePanel, constraints);
        constraints = null;
        
        IntegrationController.previewPanel.updateUI();
        // Swing detaches a component from its current parent when it is added again, so repeated
        // calls do not leave several histogram panels in the control panel.
        AstroPixelProcessor.controlPanel.add(IntegrationController.histogramPanel);
        AstroPixelProcessor.controlPanel.updateUI();
    }
    
    /**
     * Replaces the image in slot 1 with an RGB copy of the same size, built with the source
     * raster's data-buffer type. Pixels pass through getRGB and setRGB, so they are converted
     * through the default sRGB int form. The caller's array is changed in place and returned.
     */
    protected static Object[] copyImage(Object[] results)
    {
        int width = 0;
        int height = 0;
        
        width = ((BufferedImage)results[1]).getRaster().getWidth();
        height = ((BufferedImage)results[1]).getRaster().getHeight();
        
        BufferedImage image = ColorImages.createRgbImage(width, height, ((BufferedImage)results[1]).getRaster().getDataBuffer().getDataType());
        
        // One row buffer is reused for every line. A 4000 by 3000 image takes 3000 calls, each
        // with a 4000-int buffer, rather than one 12-million-int array.
        int[] row = new int[width];
        
        for (int y = 0; y < height; ++y)
        {
            ((BufferedImage)results[1])
            	.getRGB(0, y, width, 1, row, 0, 1);
            image
            	.setRGB(0, y, width, 1, row, 0, 1);
        }
        
        row = null;
        // Slot 1 now refers only to the copy, so the source image is no longer reachable through
        // this array.
        results[1] = null;
        results[1] = image;
        image = null;
        
        return results;
    }
	
	/**
	 * Runs on the worker thread. Anything prepareResult throws is wrapped in the
	 * ExecutionException that done() reports.
	 */
	@Override
	public Object doInBackground() {return prepareResult();}
}
