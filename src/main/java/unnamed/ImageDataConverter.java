/*
 * Converts the sample type of one image entry array on a background thread. convertData reads the
 * sample type of the BufferedImage at index 1 and uses it, together with the requested operation,
 * to pick a helper worker. It submits that helper to IntegrationController.conversionExecutor and
 * polls it until it finishes, passing on its progress and any cancellation. The helper's result
 * array replaces the images field, which doInBackground returns and done then clears. Combinations
 * with no helper either leave the array untouched or show a modal warning dialog. The static
 * divideData divides a fixed set of numeric entries by a scale in place, and
 * IntegerToByteImageConvertorWorker calls it.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * A SwingWorker whose result, obtained through get, is the converted entry array, or null when
 * this worker was cancelled or a helper failed.
 */
public class ImageDataConverter extends SwingWorker{

    /**
     * Entry array being converted. Index 1 must hold a BufferedImage. After a helper succeeds,
     * this field points at the array that helper returned instead of the one passed to the
     * constructor.
     */
    private Object[] images;
    /**
     * Selects a branch in convertData: 3, 0, 1 and 4 each have one. Any other value, 2 included,
     * only shows the 64-bit warning and returns the array unchanged.
     */
    private int operation;
    /**
     * Used only by the operation 4 helpers, each of which receives it cast to float. The other
     * branches ignore it.
     */
    private double scale;
    /**
     * Passed only to helpers whose constructors take a boolean: the byte targets from short, int
     * and float sources, and the ushort targets from byte and int sources.
     */
    private boolean useAlternate;
    /**
     * Passed only to ShortsToNormalizedFloatsConverter in operation 4.
     */
    private boolean normalizeFlag;

    /**
     * Only stores its arguments, and no conversion starts until the worker is executed. The
     * parameter spelled useAlernate fills the field useAlternate.
     */
    public ImageDataConverter(Object[] images, int operation, double scale, boolean useAlernate, boolean normalizeFlag){
        this.images = images;
        this.operation = operation;
        this.scale = scale;
        this.useAlternate = useAlernate;
        this.normalizeFlag = normalizeFlag;
    }

    /**
     * Divides in place the entries of images at the listed indexes by scale. It handles double[],
     * float[] and int[] arrays element by element, and boxed Double by replacing it. Null slots
     * and any other type are left alone. For example, with scale 16777216 a double 33554432
     * becomes 2.0. A scale of 0 turns floating values into infinities or NaN.
     */
    protected static void divideData(Object[] images, double scale) {

        // entries of the image object that are divided by the scale
        int[] indexes = {5,
                6,
                7,
                8,
                9,
                28,
                30,
                38,
                39,
                40,
                41,
                48};

        for (int i = 0; i < indexes.length; i++) {
            // Empty slots are allowed. Without this check, getClass would throw on them.
            if (images[indexes[i]] != null) {
                // The type tests are separate ifs, not else-ifs, so each one re-reads the slot.
                // Arrays are divided in place and the same object is stored back, so the slot
                // keeps its class and at most one test matches.
                if (images[indexes[i]].getClass() == double[].class) {
                    double[] imageTmp = (double[])images[indexes[i]];
                    for (int j = 0; j < imageTmp.length; j++) {
                        imageTmp[j] /= scale;
                    }
                    // Stores back the same array object, since the division has already changed it
                    // in place.
                    images[indexes[i]] = imageTmp;
                    imageTmp = null;
                }
                if (images[indexes[i]].getClass() == float[].class) {
                    float[] imageTmp = (float[])images[indexes[i]];
                    for (int j = 0; j < imageTmp.length; j++) {
                        imageTmp[j] /= (float)scale;
                    }
                    images[indexes[i]] = imageTmp;
                    imageTmp = null;
                }
                if (images[indexes[i]].getClass() == int[].class) {
                    int[] imageTmp = (int[])images[indexes[i]];
                    for (int j = 0; j < imageTmp.length; j++) {
                        // Compound assignment on an int computes (int)(value / scale), truncating
                        // toward zero. With scale 16777216, an element of 50000000 becomes 2 and
                        // any element below the scale becomes 0.
                        imageTmp[j] /= scale;
                    }
                    images[indexes[i]] = imageTmp;
                    imageTmp = null;
                }
                // A boxed Double cannot be changed, so the quotient is autoboxed into a new Double
                // that replaces the slot.
                if (images[indexes[i]].getClass() == Double.class) {
                    double imageTmp = (Double)images[indexes[i]];
                    imageTmp = imageTmp/scale;
                    images[indexes[i]] = imageTmp;
                }
                if (images[indexes[i]].getClass() == String.class) {
                }
            }
        }
    }

    /**
     * Progress goes to 1 at the start, 5 to 95 while a helper runs, and 100 at the end. The method
     * returns null if this worker is cancelled before, during or after the helper run. A helper
     * failure also yields null, because the catch blocks cancel this worker and the last
     * isCancelled check catches it.
     */
    protected Object[] convertData(){
        if (isCancelled()) return null;
        setProgress(1);

        // The source type is read from the DataBuffer of entry 1's raster. A null or
        // non-BufferedImage entry throws here, and done reports it as an ExecutionException.
        int dataType = ((BufferedImage)images[1]).getRaster().getDataBuffer().getDataType();

        // conversion to 32-bit integers
        if (operation == 3) {
            // Byte source for the 32-bit integer target. The helper gets only the array, not scale
            // or either flag.
            if (dataType == DataBuffer.TYPE_BYTE) {
                IntImageNormalizer byteToShortObjectConvertor = new IntImageNormalizer(images);
                // Submitting a SwingWorker to an executor runs its doInBackground on one of that
                // executor's threads. This thread is then free to poll the helper.
                IntegrationController.conversionExecutor.submit(byteToShortObjectConvertor);
                // Every helper branch repeats this loop: sleep one millisecond, check for
                // cancellation, then copy the helper's progress.
                while (byteToShortObjectConvertor.isDone() == false){
                    try {
                        // The interrupt from cancel(true) lands here and is swallowed. The
                        // isCancelled check right after is what ends the wait.
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        // Cancels the helper with interruption before returning null, so the
                        // helper is asked to stop rather than left running on the executor.
                        byteToShortObjectConvertor.cancel(true);
                        byteToShortObjectConvertor = null;
                        return null;
                    }
                    // Maps the helper's 0 to 100 progress onto 5 to 95. For example, 50 becomes 5
                    // + 45 = 50, and 100 becomes 95, leaving 100 for the end of this method.
                    setProgress((int)(5 + (0.90*byteToShortObjectConvertor.getProgress())));
                }
                try {
                    // isDone is already true, so get returns at once: either the helper's array or
                    // its exception, wrapped as below.
                    images = (Object[])byteToShortObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    // The helper's failure is shown in a dialog under this label. Cancelling this
                    // worker then turns the result into null instead of passing on the unconverted
                    // array.
                    WorkerErrorDialog.showWorkerError(e,new String("BytesToIntegerImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    // A helper cancelled elsewhere also cancels this worker.
                    this.cancel(true);
                }
                // Clears the only local reference to the finished helper before the method
                // continues.
                byteToShortObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
                NormalizedFloatsImageConverter ushortToShortObjectConvertor = new NormalizedFloatsImageConverter(images);
                IntegrationController.conversionExecutor.submit(ushortToShortObjectConvertor);
                while (ushortToShortObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        ushortToShortObjectConvertor.cancel(true);
                        ushortToShortObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*ushortToShortObjectConvertor.getProgress())));
                }
                try {
                    images = (Object[])ushortToShortObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("BytesToIntegerImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                ushortToShortObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_INT) {
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                // Float source. An int source matches the empty branch just above and keeps the
                // array unchanged for this operation.
                DoubleToIntImageWorker floatsToIntegersConvertor = new DoubleToIntImageWorker(images);
                IntegrationController.conversionExecutor.submit(floatsToIntegersConvertor);
                while (floatsToIntegersConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        floatsToIntegersConvertor.cancel(true);
                        floatsToIntegersConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*floatsToIntegersConvertor.getProgress())));
                }
                try {
                    images = (Object[])floatsToIntegersConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    // Each branch passes its own label, which names the failing helper in the
                    // error dialog.
                    WorkerErrorDialog.showWorkerError(e,new String("FloatsToIntegersObjectConvertorWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                floatsToIntegersConvertor = null;
            } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                // A double source has no helper for this target. A warning is shown and the array
                // is returned unconverted, with progress still reaching 100.
                JTextArea msgArea = new JTextArea();
                msgArea.setEditable(false);
                // Styles the message area with the shared default font and light cyan text on dark
                // gray.
                msgArea.setFont(AstroPixelProcessor.defaultFont);
                msgArea.setBackground(Color.DARK_GRAY);
                msgArea.setForeground(new Color(204, 255, 255));
                msgArea.append(System.lineSeparator());

                msgArea.append("64bits Floating point to 32bits Integers conversion is not yet supported");
                msgArea.append(System.lineSeparator() + System.lineSeparator());
                msgArea.append("please contact support at");
                msgArea.append(System.lineSeparator() + System.lineSeparator());
                msgArea.append("support@stacker.example");
                msgArea.append(System.lineSeparator() + System.lineSeparator());

                // showMessageDialog is modal, so this worker's thread waits here until the user
                // closes the dialog.
                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        msgArea,
                        "Data type conversion not yet supported",
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);
                msgArea = null;
            }
        // conversion to 8-bit bytes
        } else if (operation == 0) {
            // Byte target. A byte source matches this empty branch and keeps its array. The int,
            // float and short sources below use helpers that also receive useAlternate.
            if (dataType == DataBuffer.TYPE_BYTE) {
            } else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT){
                // Signed and unsigned 16-bit sources share this helper for the byte target.
                ShortToByteImageWorker shortToByteObjectConvertor = new ShortToByteImageWorker(images, useAlternate);
                IntegrationController.conversionExecutor.submit(shortToByteObjectConvertor);
                while (shortToByteObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        shortToByteObjectConvertor.cancel(true);
                        shortToByteObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*shortToByteObjectConvertor.getProgress())));
                }
                try {
                    images = (Object[])shortToByteObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("ShortToByteImageObjectConvertorWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                shortToByteObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_INT){
                // IntegerToByteImageConvertorWorker builds a new 8-bit raster from the int
                // samples. When useAlternate is true, it also divides the entries listed in
                // divideData by 2^24.
                IntegerToByteImageConvertorWorker integersToByteObjectConvertor = new IntegerToByteImageConvertorWorker(images, useAlternate);
                IntegrationController.conversionExecutor.submit(integersToByteObjectConvertor);
                while (integersToByteObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        integersToByteObjectConvertor.cancel(true);
                        integersToByteObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*integersToByteObjectConvertor.getProgress())));
                }
                try {
                    images = (Object[])integersToByteObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("IntegerToByteImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                integersToByteObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                // Float source for the byte target, also given useAlternate.
                FloatsToByteImageConvertor floatsToByteObjectConvertor = new FloatsToByteImageConvertor(images, useAlternate);
                IntegrationController.conversionExecutor.submit(floatsToByteObjectConvertor);
                while (floatsToByteObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        floatsToByteObjectConvertor.cancel(true);
                        floatsToByteObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*floatsToByteObjectConvertor.getProgress())));
                }
                try {
                    // This helper's get already returns a type assignable to Object[], so this
                    // line needs no cast.
                    images = floatsToByteObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("FloatsToByteImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                floatsToByteObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                // Double to byte has no helper. The same kind of modal warning is shown and the
                // array stays as it was.
                JTextArea msgArea = new JTextArea();
                msgArea.setEditable(false);
                msgArea.setFont(AstroPixelProcessor.defaultFont);
                msgArea.setBackground(Color.DARK_GRAY);
                msgArea.setForeground(new Color(204, 255, 255));
                msgArea.append(System.lineSeparator());

                msgArea.append("64bits to 8bits conversion is not yet supported");
                msgArea.append(System.lineSeparator() + System.lineSeparator());
                msgArea.append("please contact support at");
                msgArea.append(System.lineSeparator() + System.lineSeparator());
                msgArea.append("support@stacker.example");
                msgArea.append(System.lineSeparator() + System.lineSeparator());

                JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                        msgArea,
                        "Data type conversion not yet supported",
                        JOptionPane.WARNING_MESSAGE,
                        AstroPixelProcessor.dialogIcon);
                msgArea = null;
            }
        // conversion to 16-bit unsigned shorts
        } else if (operation == 1){
                // Unsigned 16-bit target. A byte source goes to IntegerToUShortWorker, which also
                // receives useAlternate.
                if (dataType == DataBuffer.TYPE_BYTE) {
                    IntegerToUShortWorker byteToUShortObjectConvertor = new IntegerToUShortWorker(images, useAlternate);
                    IntegrationController.conversionExecutor.submit(byteToUShortObjectConvertor);
                    while (byteToUShortObjectConvertor.isDone() == false){
                        try {
                            Thread.sleep(1);}
                        catch (InterruptedException e){}
                        if (isCancelled()){
                            byteToUShortObjectConvertor.cancel(true);
                            byteToUShortObjectConvertor = null;
                            return null;
                        }
                        setProgress((int)(5 + (0.90*byteToUShortObjectConvertor.getProgress())));
                    }
                    try {
                        images = (Object[])byteToUShortObjectConvertor.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,new String("ByteToUShortImageObjectConverterWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    byteToUShortObjectConvertor = null;
                } else if (dataType == DataBuffer.TYPE_USHORT) {
                } else if (dataType == DataBuffer.TYPE_SHORT) {
                    // Here signed shorts have a helper of their own, unlike operations 3, 0 and 4,
                    // where short and ushort share a branch. An unsigned short source matches the
                    // empty branch above and is kept unchanged.
                    ShortToUShortConverter shortToUShortObjectConvertor = new ShortToUShortConverter(images);
                    IntegrationController.conversionExecutor.submit(shortToUShortObjectConvertor);
                    while (shortToUShortObjectConvertor.isDone() == false){
                        try {
                            Thread.sleep(1);}
                        catch (InterruptedException e){}
                        if (isCancelled()){
                            shortToUShortObjectConvertor.cancel(true);
                            shortToUShortObjectConvertor = null;
                            return null;
                        }
                        setProgress((int)(5 + (0.90*shortToUShortObjectConvertor.getProgress())));
                    }
                    try {
                        images = shortToUShortObjectConvertor.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,new String("ShortToUShortImageObjectConverterWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    shortToUShortObjectConvertor = null;
                } else if (dataType == DataBuffer.TYPE_INT) {
                    // Int source for the ushort target. This helper is also given useAlternate.
                    IntegerToUShortImageWorker integersToUShortObjectConvertor = new IntegerToUShortImageWorker(images, useAlternate);
                    IntegrationController.conversionExecutor.submit(integersToUShortObjectConvertor);
                    while (integersToUShortObjectConvertor.isDone() == false){
                        try {
                            Thread.sleep(1);}
                        catch (InterruptedException e){}
                        if (isCancelled()){
                            integersToUShortObjectConvertor.cancel(true);
                            integersToUShortObjectConvertor = null;
                            return null;
                        }
                        setProgress((int)(5 + (0.90*integersToUShortObjectConvertor.getProgress())));
                    }
                    try {
                        images = (Object[])integersToUShortObjectConvertor.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,new String("IntegerToUShortImageObjectConvertorWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    integersToUShortObjectConvertor = null;
                } else if (dataType == DataBuffer.TYPE_FLOAT) {
                    // The float helper for the ushort target gets only the array, with no flag or
                    // scale.
                    FloatToUShortImageWorker floatsToUShortObjectConvertor = new FloatToUShortImageWorker(images);
                    IntegrationController.conversionExecutor.submit(floatsToUShortObjectConvertor);
                    while (floatsToUShortObjectConvertor.isDone() == false) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        if (isCancelled()) {
                            floatsToUShortObjectConvertor.cancel(true);
                            floatsToUShortObjectConvertor = null;
                            return null;
                        }
                        setProgress((int) (5 + (0.90 * floatsToUShortObjectConvertor.getProgress())));
                    }
                    try {
                        images = (Object[]) floatsToUShortObjectConvertor.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("FloatsToUShortImageObjectConvertorWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    floatsToUShortObjectConvertor = null;
                } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                    // For this target a double source has a helper, unlike operations 3 and 0,
                    // which only warn.
                    DoubleToShortImageConvertor doubleToUshortImageConvertor = new DoubleToShortImageConvertor(images);
                    IntegrationController.conversionExecutor.submit(doubleToUshortImageConvertor);
                    while (doubleToUshortImageConvertor.isDone() == false){
                        try {
                            Thread.sleep(1);}
                        catch (InterruptedException e){}
                        if (isCancelled()){
                            doubleToUshortImageConvertor.cancel(true);
                            doubleToUshortImageConvertor = null;
                            return null;
                        }
                        setProgress((int)(5 + (0.90*doubleToUshortImageConvertor.getProgress())));
                    }
                    try {
                        images = doubleToUshortImageConvertor.get();
                    } catch (InterruptedException e) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e,new String("DoubleToShortImageObjectConvertorWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    doubleToUshortImageConvertor = null;
                }
        // conversion to normalized floats
        } else if (operation == 4){
            // Normalized float target. Every source type has a helper here, and each receives
            // scale as a float.
            if (dataType == DataBuffer.TYPE_BYTE) {
                FloatImageNormalizer byteToNormalizedFloatObjectConvertor = new FloatImageNormalizer(images, (float)scale);
                IntegrationController.conversionExecutor.submit(byteToNormalizedFloatObjectConvertor);
                while (byteToNormalizedFloatObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        byteToNormalizedFloatObjectConvertor.cancel(true);
                        byteToNormalizedFloatObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*byteToNormalizedFloatObjectConvertor.getProgress())));
                }
                try {
                    images = (Object[])byteToNormalizedFloatObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("BytesToNormalizedFloatsImageObjectConverterWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                byteToNormalizedFloatObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
                // The short helper is the only one that also receives normalizeFlag.
                ShortsToNormalizedFloatsConverter shortToNormalizedFloatObjectConvertor = new ShortsToNormalizedFloatsConverter(images, (float)scale, normalizeFlag);
                IntegrationController.conversionExecutor.submit(shortToNormalizedFloatObjectConvertor);
                while (shortToNormalizedFloatObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        shortToNormalizedFloatObjectConvertor.cancel(true);
                        shortToNormalizedFloatObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*shortToNormalizedFloatObjectConvertor.getProgress())));
                }
                try {
                    images = shortToNormalizedFloatObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("ShortsToNormalizedFloatsImageObjectConvertorWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                shortToNormalizedFloatObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_INT) {
                // Int source for the normalized float target, with scale as a float.
                IntegerToFloatImageWorker integersToNormalizedFloatsObjectConvertor = new IntegerToFloatImageWorker(images, (float)scale);
                IntegrationController.conversionExecutor.submit(integersToNormalizedFloatsObjectConvertor);
                while (integersToNormalizedFloatsObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        integersToNormalizedFloatsObjectConvertor.cancel(true);
                        integersToNormalizedFloatsObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*integersToNormalizedFloatsObjectConvertor.getProgress())));
                }
                try {
                    images = (Object[])integersToNormalizedFloatsObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("IntegersToNormalizedFloatsImageObjectConvertorWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                integersToNormalizedFloatsObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_FLOAT) {
                // A float source is still converted here, with scale passed as for the other
                // sources, rather than being passed through.
                FloatToNormalizedFloatImageWorker floatToNormalizedFloatObjectConvertor = new FloatToNormalizedFloatImageWorker(images,(float)scale);
                IntegrationController.conversionExecutor.submit(floatToNormalizedFloatObjectConvertor);
                while (floatToNormalizedFloatObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        floatToNormalizedFloatObjectConvertor.cancel(true);
                        floatToNormalizedFloatObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*floatToNormalizedFloatObjectConvertor.getProgress())));
                }
                try {
                    images = (Object[])floatToNormalizedFloatObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("FloatsToNormalizedFloatsImageObjectConvertorWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                floatToNormalizedFloatObjectConvertor = null;
            } else if (dataType == DataBuffer.TYPE_DOUBLE) {
                // Double source for the normalized float target, with scale as a float.
                DoublesToNormalizedFloatsConvertor doubleToNormalizedFloatObjectConvertor = new DoublesToNormalizedFloatsConvertor(images, (float)scale);
                IntegrationController.conversionExecutor.submit(doubleToNormalizedFloatObjectConvertor);
                while (doubleToNormalizedFloatObjectConvertor.isDone() == false){
                    try {
                        Thread.sleep(1);}
                    catch (InterruptedException e){}
                    if (isCancelled()){
                        doubleToNormalizedFloatObjectConvertor.cancel(true);
                        doubleToNormalizedFloatObjectConvertor = null;
                        return null;
                    }
                    setProgress((int)(5 + (0.90*doubleToNormalizedFloatObjectConvertor.getProgress())));
                }
                try {
                    images = doubleToNormalizedFloatObjectConvertor.get();
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e,new String("DoublesToNormalizedFloatsImageObjectConvertorWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                doubleToNormalizedFloatObjectConvertor = null;
            }
            // Returns null straight away if a helper failure or a cancellation happened in this
            // operation.
            if (isCancelled()) return null;
        } else {
            // Any other operation value, 2 included, gets a warning that 64-bit output is
            // unsupported. No helper runs, and the array is returned with progress 100.
            JTextArea msgArea = new JTextArea();
            msgArea.setEditable(false);
            msgArea.setFont(AstroPixelProcessor.defaultFont);
            msgArea.setBackground(Color.DARK_GRAY);
            msgArea.setForeground(new Color(204, 255, 255));
            msgArea.append(System.lineSeparator());

            msgArea.append("Conversion to 64-bits data is not yet supported");
            msgArea.append(System.lineSeparator() + System.lineSeparator());
            msgArea.append("please contact support at");
            msgArea.append(System.lineSeparator() + System.lineSeparator());
            msgArea.append("support@stacker.example");
            msgArea.append(System.lineSeparator() + System.lineSeparator());

            JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,
                    msgArea,
                    "Data type conversion not yet supported",
                    JOptionPane.WARNING_MESSAGE,
                    AstroPixelProcessor.dialogIcon);
            msgArea = null;
        }

        // Needed because the catch blocks cancel this worker without returning. This check turns
        // those failures into a null result.
        if (isCancelled()) return null;
        setProgress(100);

        // This is either the helper's output array, or the original array when the combination hit
        // an empty branch or a warning.
        return images;
    }



    /**
     * Runs on the event dispatch thread after doInBackground ends. get rethrows any exception from
     * convertData so it can be shown, while cancellation and interruption are ignored. Clearing
     * images drops only this worker's field, and the finished result is still returned by get.
     */
    @Override
    public void done(){
        try {
            this.get();
        } catch (InterruptedException e){
        } catch (ExecutionException e){
            WorkerErrorDialog.showWorkerError(e,new String("ImageObjectConverterWorker"));
        } catch (CancellationException e) {

        }
        this.images = null;
    }

    /**
     * Runs on a background thread once the worker is executed. Whatever convertData returns, the
     * converted array or null, becomes the value of get.
     */
    @Override
    protected Object doInBackground(){
        return convertData();
    }
}
