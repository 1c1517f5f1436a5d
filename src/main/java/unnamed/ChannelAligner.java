/*
 * Registers the non-green channels of one multi-band frame against its green channel and resamples
 * them into alignment, all on a Swing background thread. It runs a star analysis over every
 * channel, builds pattern descriptors from the reference channel and matches each other channel to
 * them. From the matched star pairs it fits polynomial mappings in both directions, then hands
 * everything to an align-and-resample task. Each child task is submitted to a shared executor and
 * polled every millisecond, so its progress can be relayed into this worker's 0 to 100 range. A
 * failed analysis or registration returns the frame data unchanged, and cancellation returns null.
 * Otherwise the final width and height are stored in slot 21 of the returned frame data.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ChannelAligner extends SwingWorker {

    // Frame array passed between tasks. Index 1 holds the BufferedImage and index 21 receives the
    // final dimensions. The aligned result from the resampling task replaces this reference.
    private Object[] frameData;
    // Passed unchanged to the align-and-resample task, then cleared after alignment.
    private String tag;
    private String frameLabel;

    public ChannelAligner(Object[] frameData, String tag, String frameLabel) {
        this.frameData = frameData;
        this.tag = tag;
        this.frameLabel = frameLabel;
    }

    protected Object[] alignChannels() {

        setProgress(Math.min(1, 100));
        if (isCancelled()) {
            return null;
        }

        // Only multi-band images go through registration. A single-band frame skips straight to
        // recording its dimensions in slot 21.
        int bands = ((BufferedImage) frameData[1]).getRaster().getNumBands();
        if (bands > 1) {
            ConsolePanel.writeLine("Channel Aligner: starting for frame "+frameLabel);
            setProgress(Math.min(3, 100));
            if (isCancelled()) {
                return null;
            }
            Object[][] starAnalyses = null;
            int chCount = 0;
            boolean analysesDone = true;

            setProgress(Math.min(5, 100));
            if (isCancelled()) {
                return null;
            }
            ConsolePanel.writeLine("Channel Aligner: performing star analysis on frame "+frameLabel);
            //run star analysis for all channels
            StarAnalysisTask starAnalyzer = new StarAnalysisTask(frameData, true, frameLabel, true, 1000);
            // The child registers itself as a listener on its own property changes before
            // submission. Every child task below follows the same pattern.
            starAnalyzer.addPropertyChangeListener(starAnalyzer);
            IntegrationController.analysisExecutor.submit(starAnalyzer);

            //report progress while waiting
            while (!starAnalyzer.isDone()) {
                // Star analysis occupies progress 5 to 30, because a child at 100 maps to 5 + 100
                // * 0.25 = 30.
                setProgress(Math.min((int) (5 + starAnalyzer.getProgress() * 0.25), 100));
                try {                    Thread.sleep(1);

                } catch (InterruptedException e) {
                    // If this worker is interrupted while polling, the child is cancelled and null
                    // is returned without waiting for it.
                    starAnalyzer.cancel(true);
                    starAnalyzer = null;
                    return null;
                }
            }
            try {
                // When get() fails, this worker cancels itself. The isCancelled check after the
                // buffers are released then returns null before starAnalyses, still null, is read.
                starAnalyses = (Object[][]) starAnalyzer.get();
                starAnalyzer = null;
                ConsolePanel.writeLine("Channel Aligner: received star analysis results for frame "+frameLabel);
            } catch (InterruptedException e) {
                ConsolePanel.writeLine("Channel Aligner: star analysis was interrupted for frame "+frameLabel);
                cancel(true);
            } catch (ExecutionException e) {
                ConsolePanel.writeLine("Channel Aligner: star analysis for frame "+frameLabel+" encountered an execution exception");
                WorkerErrorDialog.showWorkerError(e, new String("StarAnalysisTask"));
                cancel(true);                        
            } catch (CancellationException e) {
                ConsolePanel.writeLine("Channel Aligner: star analysis was cancelled for frame "+frameLabel);
                cancel(true);                        
            }
            // Analysis buffers are released whether the analysis succeeded or failed.
            StarAnalyzer.releaseBuffers();
            setProgress(Math.min(31, 100));
            if (isCancelled()) {
                return null;
            }

            //check success of star analyses
            for (int ch = 0; ch < bands; ch++) {
                // Slot 6 of each channel's analysis is a success flag. Every band must pass,
                // otherwise the frame is returned unaligned and slot 21 is left as it was.
                if ((boolean) starAnalyses[ch][6]) {
                    chCount++;
                }
            }
            if (chCount != bands) {
                analysesDone = false;
            }
            //if star analysis failed for any channel then return the uncorrected frame data
            if (!analysesDone) {
                ConsolePanel.writeLine("Channel Aligner: stopping, star analysis on all channels was not possible for frame "+frameLabel);
                return frameData;
            } else {//otherwise proceed with registration and alignment of channels
                ConsolePanel.writeLine("Channel Aligner: starting registration for Red and Blue channels with Green Channel for frame "+frameLabel);
                int minMatches = Integer.MAX_VALUE;
                int ch = 0;
                int refC = 0;

                //pick the Green channel as reference
                if (bands == 1) {
                    refC = 0;
                } else if (bands == 3) {
                    refC = 1;
                } else {//other channel counts
                    refC = (bands - 1) / 2;
                }
                // The outer dimension is 1 because the alignment task receives a one-frame
                // registration set. Each channel row has 12 slots: 0 and 1 hold reference and
                // target coordinates, 4 a success flag, 5 a role tag, 6 and 7 width and height,
                // and 8 and 9 the forward and inverse mappings.
                Object[][][] channelRegistrations = new Object[1][bands][12];

                //analysis data for the reference channel is filled in first,
                //star pixel coordinates are used for both coordinate sets
                float[][] starCoords = (float[][]) starAnalyses[1][3];
                float[][] refPairs = new float[starCoords.length][2];
                for (int p = 0; p < starCoords.length; p++) {
                    // Columns 1 and 2 of each star row are copied as x and y. The same pair array
                    // fills both coordinate slots, so the reference channel maps onto itself.
                    refPairs[p][0] = starCoords[p][1];
                    refPairs[p][1] = starCoords[p][2];
                }
                channelRegistrations[0][refC][0] = refPairs;
                channelRegistrations[0][refC][1] = refPairs;
                channelRegistrations[0][refC][2] = "referenceFrameString";
                channelRegistrations[0][refC][3] = null;
                // The reference row is marked successful up front, so the later all-channels check
                // counts it without registering it.
                channelRegistrations[0][refC][4] = true;
                channelRegistrations[0][refC][5] = "ref";

                //release references
                refPairs = null;
                starCoords = null;

                //find the smallest number of stars detected in any channel
                for (ch = 0; ch < bands; ch++) {
                    int starCount = (int) starAnalyses[ch][0];
                    if (starCount < minMatches) {
                        minMatches = starCount;
                    }
                }
                //define the default star pattern shape based on star count
                String shape = null;
                if (minMatches < 100) {
                    shape = "triangles";
                } else if (minMatches >= 100 && minMatches < 250) {
                    shape = "quadrilaterals";
                } else if (minMatches >= 250) {
                    shape = "pentagons";
                }
                //get descriptors for the reference channel
                Object[] refDescriptors = null;
                float factor = 0.01f;
                // minMatches is reused from here on as the fixed minimum of 1 passed to every
                // registration task, so the star count it held is discarded.
                minMatches = 1;
                int maxMatches = 8;

                //run pattern recognition on reference channel data
                RegistrationTask refRegistrar = new RegistrationTask(
                        starAnalyses[refC], true, null,
                        true, false, false, null, false,
                        null, null, shape, factor, 
                        minMatches, maxMatches, frameLabel);
                refRegistrar.addPropertyChangeListener(refRegistrar);
                //report progress while waiting
                AstroPixelProcessor.executorB.submit(refRegistrar);
                while (!refRegistrar.isDone()) {
                    // Reference pattern recognition fills progress 31 to 40.
                    setProgress(Math.min((int) (31 + refRegistrar.getProgress() * 0.09), 100));
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        refRegistrar.cancel(true);
                        refRegistrar = null;
                        return null;
                    }
                }
                if (isCancelled()) {
                    return null;
                }

                try {
                    // If get() fails, refDescriptors stays null and this worker cancels itself.
                    // The first isCancelled check in the channel loop then returns null before any
                    // channel task is built.
                    refDescriptors = (Object[]) refRegistrar.get();
                    ConsolePanel.writeLine("Channel Aligner: received pattern recognition descriptors for Green Channel for frame "+frameLabel);
                } catch (InterruptedException e) {
                    ConsolePanel.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame "+frameLabel+" failed due to interruption");
                    cancel(true);
                } catch (ExecutionException e) {
                    ConsolePanel.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame "+frameLabel+" failed due to execution exception");
                    cancel(true);
                    WorkerErrorDialog.showWorkerError(e, new String("RegistrationTask"));
                } catch (CancellationException e) {
                    ConsolePanel.writeLine("Channel Aligner: creation of pattern recognition descriptors for Green Channel for frame "+frameLabel+" failed due to cancellation of task");
                    cancel(true);
                }
                refRegistrar.removePropertyChangeListener(refRegistrar);
                refRegistrar = null;

                // den splits the registration progress among the non-reference channels. With
                // three bands it is 1 / 2 = 0.5.
                double den = 1.0 / (bands - 1.0);
                for (ch = 0; ch < bands; ch++) {
                    if (ch != refC) {
                        if (isCancelled()) {
                            return null;
                        }
                        String chFrameLabel = frameLabel;
                        //set tags for the RegistrationTask object so users are notified
                        //of which channel data is coming from
                        if (ch == 0) {
                            chFrameLabel = frameLabel+"-Red-channel";
                        } else if (ch == 2) {
                            chFrameLabel = frameLabel+"-Blue-channel";
                        }

                        RegistrationTask chRegistrar
                                = new RegistrationTask(
                                        starAnalyses[ch], false,
                                        refDescriptors, true, false, false,
                                        null, false, null, null, shape, factor,
                                        minMatches, maxMatches, chFrameLabel);
                        chRegistrar.addPropertyChangeListener(chRegistrar);
                        //report progress while waiting
                        AstroPixelProcessor.executorB.submit(chRegistrar);
                        while (!chRegistrar.isDone()) {
                            setProgress(Math.min((int) (chRegistrar.getProgress() * den * 0.25 + chCount * den * 25 + 40), 100));
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                chRegistrar.cancel(true);
                                chRegistrar = null;
                                return null;
                            }
                        }

                        try {
                            // The returned array replaces the channel's whole registration row,
                            // including the slot 4 success flag checked after the loop.
                            channelRegistrations[0][ch] = (Object[]) chRegistrar.get();

                            if (ch == 0) {
                                ConsolePanel.writeLine("Channel Aligner: received registration results for Red Channel for frame "+frameLabel);
                            } else if (ch == 2) {
                                ConsolePanel.writeLine("Channel Aligner: received registration results for Blue Channel for frame "+frameLabel);
                            }
                        } catch (InterruptedException e) {
                            if (ch == 0) {
                                ConsolePanel.writeLine("Channel Aligner: registration failed for Red Channel for frame "+frameLabel+" due to interruption");
                            } else if (ch == 2) {
                                ConsolePanel.writeLine("Channel Aligner: registration failed for Blue Channel for frame "+frameLabel+" due to interruption");
                            }
                            cancel(true);
                        } catch (ExecutionException e) {
                            if (ch == 0) {
                                ConsolePanel.writeLine("Channel Aligner: registration failed for Red Channel for frame "+frameLabel+" due to execution exception");
                            } else if (ch == 2) {
                                ConsolePanel.writeLine("Channel Aligner: registration failed for Blue Channel for frame "+frameLabel+" due to execution exception");
                            }
                            WorkerErrorDialog.showWorkerError(e, new String("RegistrationTask"));
                            cancel(true);                        
                        } catch (CancellationException e) {
                            if (ch == 0) {
                                ConsolePanel.writeLine("Channel Aligner: registration failed for Red Channel for frame "+frameLabel+" due to cancellation of task");
                            } else if (ch == 2) {
                                ConsolePanel.writeLine("Channel Aligner: registration failed for Blue Channel for frame "+frameLabel+" due to cancellation of task");
                            }
                            cancel(true);                        
                        }
                        chRegistrar.removePropertyChangeListener(chRegistrar);
                        chRegistrar = null;
                        if (isCancelled()) {
                            return null;
                        }
                        // Counts each channel that finished without cancellation.
                        chCount++;
                    }
                }
                // chCount is reset so it can count registration successes. The reference row was
                // already set to true.
                chCount = 0;
                //verify that all channels are properly registered
                for (int c = 0; c < bands; c++) {
                    if ((boolean) channelRegistrations[0][c][4]) {
                        chCount++;
                    }
                }
                //if registration failed for any channel it cannot be aligned
                if (chCount != bands) {
                    ConsolePanel.writeLine("Channel Aligner: registration for all channels wasn't possible for frame "+frameLabel);
                    return frameData;
                }

                ConsolePanel.writeLine("Channel Aligner: calculation final registration parameters for frame "+frameLabel);

                if (isCancelled()) {
                    return null;
                }
                //compute final registration parameters                
                double[][] refPixels_R = (double[][]) channelRegistrations[0][0][0];
                double[][] targetPixels_R = (double[][]) channelRegistrations[0][0][1];
                double[][] refPixels_B = (double[][]) channelRegistrations[0][2][0];
                double[][] targetPixels_B = (double[][]) channelRegistrations[0][2][1];
                // The second composition mode is used as the crop setting for the resampling task.
                String crop = AstroPixelProcessor.compositionModes[1];
                boolean createH = false;
                String metaAll = null;
                double referenceScale = 1;
                double pixelFraction = 1;
                boolean byArea = false;
                // An identity 3x3 matrix serves as green's projective mapping, so the reference
                // channel is left in place.
                double[][] hEstimate = new double[3][3];
                hEstimate[0][0] = 1.0;
                hEstimate[1][1] = 1.0;
                hEstimate[2][2] = 1.0;

                if (isCancelled()) {
                    return null;
                }
                //set inverse and forward instructions for the reference channel (green channel)
                int[] frameDims = new int[2];
                frameDims[0] = ((BufferedImage) frameData[1]).getWidth();
                frameDims[1] = ((BufferedImage) frameData[1]).getHeight();

                Object[] forward = new Object[13];
                Object[] inverse = new Object[13];
                forward[0] = "projective";
                forward[1] = frameDims[0];
                forward[2] = frameDims [1];
                forward[3] = null;
                forward[4] = hEstimate;
                inverse[0] = "projective";
                inverse[1] = frameDims[0];
                inverse[2] = frameDims [1];
                inverse[3] = null;
                inverse[4] = hEstimate;
                // The same identity matrix object serves as both the forward and the inverse
                // mapping for green.
                channelRegistrations[0][1][8] = forward;
                channelRegistrations[0][1][9] = inverse;                
                channelRegistrations[0][1][5] = "ref";
                inverse = null;
                forward = null;

                Object[] forwardMappingRed = null;
                Object[] backwardMappingRed = null;                
                String degree = null;
                // The fit degree follows the number of matched pairs: under 120 gives affine, 120
                // to 299 gives 2nd degree, and 300 or more gives 4th degree. For example, 150 red
                // pairs give 2nd degree.
                if (refPixels_R.length < 300 & refPixels_R.length >= 120) {
                    degree = "2nd degree";
                } else if (refPixels_R.length < 120) {
                    degree = "affine degree";
                } else {
                    degree = "4th degree";                    
                }

                if (isCancelled()) {
                    return null;
                }

                //set inverse and forward instructions for the Red channel
                forwardMappingRed = new Object[13];
                backwardMappingRed = new Object[13];
                // The forward coefficients map reference-channel positions onto the red channel's
                // matched positions and are stored in slot 5 of the forward mapping.
                double[] coefficients = PolynomialTransform.fit(refPixels_R, targetPixels_R, degree);

                forwardMappingRed[0] = "pol";
                forwardMappingRed[1] = frameDims[0];
                forwardMappingRed[2] = frameDims [1];
                forwardMappingRed[5] = coefficients;

                backwardMappingRed[0] = "pol";
                backwardMappingRed[1] = frameDims[0];
                backwardMappingRed[2] = frameDims [1];
                //get root mean squared error values to gauge success of this transform
                double[][] forwardCorrectedRed = new double[refPixels_R.length][2];
                PolynomialTransform.apply(coefficients, refPixels_R, forwardCorrectedRed);
                // The first RMS compares the fitted positions with the targets. The second
                // compares the raw pairs. Both are logged so the user can judge the fit.
                double RMS_result = CoordinateTransforms.rmsError(forwardCorrectedRed, targetPixels_R);
                double RMS_before = CoordinateTransforms.rmsError(refPixels_R, targetPixels_R);
                ConsolePanel.writeLine("Channel Aligner: Red channel alignment RMS with green channel before correction: "+
                        AstroPixelProcessor.rmsFormat.format(RMS_before)+
                        " for frame "+frameLabel+System.lineSeparator()+
                        "Channel Aligner: Red channel alignment RMS with green channel after correction: "+
                        AstroPixelProcessor.rmsFormat.format(RMS_result)+
                        " for frame "+frameLabel);
                if (isCancelled()) {
                    return null;
                }
                // The backward mapping is fitted from the forward-mapped positions back to the
                // reference positions, giving a polynomial approximation of the inverse instead of
                // an exact inversion.
                coefficients = PolynomialTransform.fit(forwardCorrectedRed, refPixels_R, degree);
                backwardMappingRed[5] = coefficients;
                coefficients = null;

                channelRegistrations[0][0][8] = forwardMappingRed;
                channelRegistrations[0][0][9] = backwardMappingRed;                
                // Slot 5 is cleared for red, while green keeps its ref tag.
                channelRegistrations[0][0][5] = null;
                forwardMappingRed = null;
                forwardCorrectedRed = null;
                targetPixels_R = null;
                refPixels_R = null;

                Object[] forwardMappingBlue = null;
                Object[] backwardMappingBlue = null;                
                degree = null;
                // Blue repeats the red steps, with its own pair count choosing the degree.
                if (refPixels_B.length < 300 & refPixels_B.length >= 120) {
                    degree = "2nd degree";
                } else if (refPixels_B.length < 120) {
                    degree = "affine degree";
                } else {
                    degree = "4th degree";                    
                }

                if (isCancelled()) {
                    return null;
                }

                //set inverse and forward instructions for the Blue channel
                forwardMappingBlue = new Object[13];
                backwardMappingBlue = new Object[13];
                coefficients = PolynomialTransform.fit(refPixels_B, targetPixels_B, degree);

                forwardMappingBlue[0] = "pol";
                forwardMappingBlue[1] = frameDims[0];
                forwardMappingBlue[2] = frameDims [1];
                forwardMappingBlue[5] = coefficients;

                backwardMappingBlue[0] = "pol";
                backwardMappingBlue[1] = frameDims[0];
                backwardMappingBlue[2] = frameDims [1];
                //get root mean squared error values to gauge success of this transform
                double[][] forwardCorrectedBlue = new double[refPixels_B.length][2];
                PolynomialTransform.apply(coefficients, refPixels_B, forwardCorrectedBlue);
                RMS_result = CoordinateTransforms.rmsError(forwardCorrectedBlue, targetPixels_B);
                RMS_before = CoordinateTransforms.rmsError(refPixels_B, targetPixels_B);
                ConsolePanel.writeLine("Channel Aligner: Blue channel alignment RMS with green channel before correction: "+
                        AstroPixelProcessor.rmsFormat.format(RMS_before)+
                        " for frame "+frameLabel+System.lineSeparator()+
                        "Channel Aligner: Blue channel alignment RMS with green channel after correction: "+
                        AstroPixelProcessor.rmsFormat.format(RMS_result)+
                        " for frame "+frameLabel);
                if (isCancelled()) {
                    return null;
                }
                coefficients = PolynomialTransform.fit(forwardCorrectedBlue, refPixels_B, degree);
                backwardMappingBlue[5] = coefficients;

                channelRegistrations[0][2][8] = forwardMappingBlue;
                channelRegistrations[0][2][9] = backwardMappingBlue;                
                channelRegistrations[0][2][5] = null;
                coefficients = null;
                backwardMappingBlue = null;
                forwardMappingBlue = null;
                forwardCorrectedBlue = null;
                targetPixels_B = null;
                refPixels_B = null;

                // Every channel row gets the frame width and height in slots 6 and 7.
                for (ch = 0; ch < bands; ch++) {
                    channelRegistrations[0][ch][6] = frameDims[0];
                    channelRegistrations[0][ch][7] = frameDims[1];
                }
                starAnalyses = null;

                //align all channels to reference channel
                AlignAndResampleTask aligner = null;
                metaAll = null;

                hEstimate = null;

                setProgress(Math.min(70, 100));
                if (isCancelled()) {
                    return null;
                }
                ConsolePanel.writeLine("Channel Aligner: starting alignment of Red and Blue channels to Green channel for frame "+frameLabel);

                // A new identity matrix is built here because the earlier one was released.
                hEstimate = new double[3][3];
                hEstimate[0][0] = 1.0;
                hEstimate[1][1] = 1.0;
                hEstimate[2][2] = 1.0;

                // The registration set, the crop mode and the tag go to the resampling task, and
                // its result becomes the new frameData.
                aligner
                        = new AlignAndResampleTask(frameData, channelRegistrations, 0, crop, tag,
                                createH, pixelFraction, metaAll, byArea,
                                referenceScale, false, "rectilinearProjection", "getComposition",
                                false, 0.0, true, 1, hEstimate, hEstimate);

                crop = null;
                hEstimate = null;

                IntegrationController.alignResampleExecutor.submit(aligner);

                while (!aligner.isDone()) {
                    //wait for alignment to finish, report progress
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        aligner.cancel(true);
                        aligner = null;
                        return null;
                    }
                    // Alignment fills progress 70 to 99, since 70 + 100 * 0.29 = 99.
                    setProgress((int) (70 + aligner.getProgress() * 0.29));
                }
                try {
                    // On failure frameData keeps the input and this worker cancels itself, so the
                    // check below returns null.
                    frameData = (Object[]) aligner.get();
                    ConsolePanel.writeLine("Channel Aligner: finished alignment of Red and Blue channels to Green channel for frame "+frameLabel);                           
                } catch (InterruptedException e) {
                    ConsolePanel.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame "+frameLabel+" due to interruption");                                             
                    cancel(true);
                } catch (ExecutionException e) {
                    ConsolePanel.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame "+frameLabel+" due to execution exception");                                             
                    WorkerErrorDialog.showWorkerError(e, new String("AlignAndResampler"));
                    cancel(true);
                } catch (CancellationException e) {
                    ConsolePanel.writeLine("Channel Aligner: alignment of Red and Blue channels to Green channel failed for frame "+frameLabel+" due to cancellation of task");                                             
                    cancel(true);
                }

                channelRegistrations = null;
                aligner = null;
                tag = null;

                if (isCancelled()) {
                    return null;
                }
            }
        } else {
            ConsolePanel.writeLine("Channel Aligner: not starting for frame "+frameLabel+"  because the frame only has one channel");                                    
        }
        //put final image dimensions in slot 21 of the frame data
        int[] frameDims = new int[2];
        frameDims[0] = ((BufferedImage) frameData[1]).getWidth();
        frameDims[1] = ((BufferedImage) frameData[1]).getHeight();
        frameData[21] = frameDims;
        frameDims = null;

        setProgress(Math.min(100, 100));
        return frameData;
    }

    @Override
    public void done() {
        // get() rethrows any failure from alignChannels. Execution errors are shown in a dialog,
        // while interruption and cancellation pass silently.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("ChannelAligner"));
        } catch (CancellationException e) {
        }
    }

    @Override
    protected Object doInBackground() {
        return alignChannels();
    }

}
