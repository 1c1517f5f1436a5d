package unnamed;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.SwingWorker;

public class IntegrationWorker extends SwingWorker
        implements PropertyChangeListener {

    // Largest value of an 8-bit sample
    private static final short MAX_SAMPLE = (short) (Math.pow(2, 8) - 1);

    private IntegrationBlockTask[] tasks;

    int frameCount;

    float[][][] channelData;
    float[][][] pixelStacksB;
    float[][][] outputData;
    float[][][] pixelStacksD;
    float[][] pixelValues;
    float[][] buffer;

    float[][] columnWeights;
    float[][] rowWeights;
    float[][] samples;

    private Object[] arguments;

    private ImageLoadTask[] loadTasks;

    private OutputTask[] outputTasks;

    float[][] pixelWeights;
    short[][] rawSamples;
    boolean converted;
    float[][] flatValues;
    short[][] flatSamples;

    /**
     * These frames and the image geometry and color fields below are static, so all instances
     * share them and the last assignment wins.
     */
    public static ImageFrame firstFrame;
    public static ImageFrame secondFrame;
    public static ImageFrame thirdFrame;
    public static ImageFrame fourthFrame;
    public static ImageFrame fifthFrame;

    /**
     * Sample, width, height and band counts start at zero until assigned; pixelCount and the
     * object fields start at their defaults (zero or null).
     */
    public static int sampleCount = 0;
    public static int imageWidth = 0;
    public static int height = 0;
    public static int pixelCount;
    public static int bandCount = 0;
    public static int[] bandIndices;
    public static ColorSpace colorSpace;
    public static boolean hasAlpha;
    public static boolean alphaPremultiplied;
    public static int transparency;
    public static ColorModel colorModel;

    String integrationMode;
    int methodIndex;

    private boolean rejectionEnabled;
    float kappaLow;
    float kappaHigh;
    boolean lncRejection;

    int iterations;
    private String outputPath;
    static String outputDirectory;
    String fileFormat;
    private String fileName;
    short[] sampleBuffer;
    boolean loaded;
    boolean integrated;
    public boolean finished;
    public boolean failed;
    public long elapsedTime;
    boolean verbose;
    /**
     * Static and single-threaded, so every task submitted from any instance runs one at a time, in
     * submission order, on one thread shared by all instances.
     */
    protected static ExecutorService executor = Executors.newSingleThreadExecutor();
    boolean normalizeFrames;
    boolean weightFrames;
    boolean saveResult;
    int currentFrame;
    double[] frameWeights;
    String status;
    int blockSize;
    double statistic;
    private boolean stopped;
    private Object[] results;
    private String errorMessage;
    private int[] histogram;
    private double[][] newMatrix;
    float[] pixelRow;
    short[] outputSamples;
    private boolean matrixReady;
    private Object[][] blockArguments;
    private boolean blocksReady;
    private Object[][] blockResults;
    private double offset;


/* GETTERS */

    public double getScale() {
        return statistic;
    }

    public double[][] getMatrix() {
        // Returns the array held in the field itself, so a caller's writes to it change this
        // worker's matrix.
        return newMatrix;
    }
}
