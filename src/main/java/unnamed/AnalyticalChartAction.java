/*
 * Builds a chart of per-frame analysis results for light frames from the static tables held by
 * IntegrationController: frameRows, starAnalysisResults, registrationResults and
 * normalizationResults. A first pass reads those tables to set flags for whether the light frames
 * were star-analysed, registered and normalised, and which registration mode and measurements
 * apply. The same flags pick both the checkboxes offered in a confirm dialog and the table slots
 * read for each frame, so the two decision tables must be kept in step. Each measurement is
 * gathered per frame with -1 marking missing data and divided by its maximum over the light
 * frames. The series the user ticked are then drawn as a JFreeChart scatter plot, rendered to an
 * image and handed to ImageLoaderTask.showResults.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Every action event repeats the whole scan, dialog and chart build from the shared controller
 * state. Nothing from an earlier run is kept in the listener.
 */
class AnalyticalChartAction implements ActionListener
{
	final ExportSettings exporter;

	/**
	 * Only stores the settings reference; no work happens until an action event arrives.
	 */
	AnalyticalChartAction(final ExportSettings settings)
	{
		exporter = settings;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// These three flags are nested: regLights is set only when lights is set, and scaledLights
		// only when regLights is set. The later branches rely on this, so scaledLights implies a
		// registered light frame.
		boolean lights = false;
		boolean regLights = false;
		boolean scaledLights = false;

		// Each row's column 1 is cast to String. A non-String entry there would throw
		// ClassCastException before any dialog appears.
		for(int n1 = 0; n1 < IntegrationController.frameRows.length; n1++)
		{
			// A row counts here only if its type text contains frameTypes[0] and " STAR". The "
			// REG" and " NORM" markers are then checked on that same row only.
			if(((String) IntegrationController.frameRows[n1][1]).contains(AstroPixelProcessor.frameTypes[0]) && ((String) IntegrationController.frameRows[n1][1]).contains(" STAR"))
			{
				lights = true;

				if(((String) IntegrationController.frameRows[n1][1]).contains(" REG"))
				{
					regLights = true;

					if(((String) IntegrationController.frameRows[n1][1]).contains(" NORM"))
					{
						scaledLights = true;
					}
				}

				// The scan stops at the first matching row, so all three flags describe that one
				// row even if later rows carry different markers.
				break;
			}
		}

		// All three stay false when the matching results tables are null. That choice then selects
		// the branches that read star-analysis data only.
		boolean ssTest = false;
		boolean backStar = false;
		boolean snrMeasure = false; // signal to noise

		if(IntegrationController.starAnalysisResults != null)
		{
			// ssTest comes from column 8 of the first row with frameTypes[0] whose column 6 flag
			// is true. If no row has that flag, ssTest stays false.
			for(int n1 = 0; n1 < IntegrationController.frameRows.length; n1++)
			{
				if(((String) IntegrationController.frameRows[n1][1]).contains(AstroPixelProcessor.frameTypes[0]))
				{
					// Columns 6 and 8 are unboxed as booleans. A null or non-Boolean entry here
					// throws instead of being skipped.
					if((boolean) IntegrationController.starAnalysisResults[n1][6])
					{
						ssTest = (boolean) IntegrationController.starAnalysisResults[n1][8];
						break;
					}
				}
			}

			if(IntegrationController.registrationResults != null)
			{
				// This loop does not check the frame type. The first row whose star-analysis flag
				// and registration flag (slot 4 of registrationResults[n1][0]) are both true, and
				// that has a non-null applied[14], decides backStar.
				for(int n1 = 0; n1 < IntegrationController.frameRows.length; n1++)
				{
					if((boolean) IntegrationController.starAnalysisResults[n1][6] && (boolean) IntegrationController.registrationResults[n1][0][4])
					{
						final Object[] applied = (Object[]) IntegrationController.registrationResults[n1][0][8];

						if(applied != null && applied[14] != null)
						{
							// backStar is true only when the applied mode string equals
							// registrationModes[3]. Any other mode leaves it false and the loop
							// still stops.
							if(((String) applied[14]).equals(AstroPixelProcessor.registrationModes[3]))
							{
								backStar = true;
							}
							else
							{
								backStar = false;
							}

							break;
						}
					}
				}

				if(IntegrationController.normalizationResults != null)
				{
					// snrMeasure is the negation of the Boolean at normalizationResults[3]. It is
					// only looked at when registration results are also present.
					snrMeasure = !(((boolean) IntegrationController.normalizationResults[3]));
				}
			}
		}

		// All checkboxes are built up front, but only those placed in options appear in the
		// dialog. Ones left out can never be ticked, so their series are never added later.
		final JLabel chartLabel = new JLabel("Please select the parameters that you want to show in the graph:");
		final JLabel dummy = new JLabel("");
		final JCheckBox star = new JCheckBox("#stars, star density");
		final JCheckBox background = new JCheckBox("background luminosity");
		final JCheckBox dispersion = new JCheckBox("dispersion");
		final JCheckBox signalToNoise = new JCheckBox("Signal to Noise Ratio");
		final JCheckBox noise = new JCheckBox("noise");
		final JCheckBox starShape = new JCheckBox("star shape");
		final JCheckBox quality = new JCheckBox("quality");
		final JCheckBox rms = new JCheckBox("registration RMS");

		JComponent[] options = null;

		// Without a star-analysed light frame there is nothing to plot, so the method ends
		// silently.
		if(!lights)
		{
			return;
		}
		else
		{
			// Always true at this point, because the false case returned above.
			if(lights)
			{
				// The chosen set follows the flags. ssTest alone keeps only quality in every
				// state. Registration without backStar adds registration RMS. Normalisation
				// without snrMeasure adds background, dispersion, SNR and noise. Each if/else
				// chain covers all flag combinations, so options is always assigned.
				if(!regLights)
				{
					if(ssTest)
					{
						options = new JComponent[] {chartLabel, dummy, quality};
					}
					else
					{
						options = new JComponent[] {chartLabel, dummy, star, starShape, quality};
					}
				}
				else if(!scaledLights)
				{
					if(ssTest)
					{
						options = new JComponent[] {chartLabel, dummy, quality};
					}
					else if(!ssTest && backStar)
					{
						options = new JComponent[] {chartLabel, dummy, star, starShape, quality};
					}
					else if(!ssTest && !backStar)
					{
						options = new JComponent[] {chartLabel, dummy, star, starShape, quality, rms};
					}
				}
				else if(ssTest && snrMeasure)
				{
					options = new JComponent[] {chartLabel, dummy, quality};
				}
				else if(ssTest && !snrMeasure)
				{
					options = new JComponent[] {chartLabel, dummy, background, dispersion, signalToNoise, noise, quality};
				}
				else if(!ssTest && backStar && snrMeasure)
				{
					options = new JComponent[] {chartLabel, dummy, star, starShape, quality};
				}
				else if(!ssTest && !backStar && snrMeasure)
				{
					options = new JComponent[] {chartLabel, dummy, star, starShape, quality, rms};
				}
				else if(!ssTest && backStar && !snrMeasure)
				{
					options = new JComponent[] {chartLabel, dummy, star, background, dispersion, signalToNoise, noise, starShape, quality};
				}
				else if(!ssTest && !backStar && !snrMeasure)
				{
					options = new JComponent[] {chartLabel, dummy, star, background, dispersion, signalToNoise, noise, starShape, quality, rms};
				}
			}
		}

		// The component array is shown as the dialog message. The checkboxes' selected states are
		// read only after the user closes it.
		final int decision = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, options, "Which analytical results should be shown?",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, AstroPixelProcessor.dialogIcon);

		// Any answer other than OK, including closing the window, skips all computation.
		if(decision == JOptionPane.OK_OPTION && lights)
		{
			// Each per-frame array is indexed by frame row. Slot 0 holds 1 for a light frame and 0
			// otherwise; slot 1 holds the value, or -1 when the value is missing or unusable.
			final int[][] countStars = new int[IntegrationController.frameRows.length][2];
			final Object[][] qualityVals = new Object[IntegrationController.frameRows.length][2];
			final Object[][] starShapeVals = new Object[IntegrationController.frameRows.length][2];
			final Object[][] backgroundVals = new Object[IntegrationController.frameRows.length][2];
			final Object[][] dispersionVals = new Object[IntegrationController.frameRows.length][2];
			final Object[][] snRatios = new Object[IntegrationController.frameRows.length][2];
			final Object[][] noiseVals = new Object[IntegrationController.frameRows.length][2];
			final Object[][] rmsVals = new Object[IntegrationController.frameRows.length][2];

			int lightFrameCount = 0;

			double maxCount = 0.0;
			double maxQuality = 0.0;
			double maxStarShape = 0.0;
			double maxBackground = 0.0;
			double maxDispersion = 0.0;
			double maxSNR = 0.0;
			double maxNoise = 0.0;
			double maxRMS = 0.0;

			// This is a sentinel for the reference frame. It differs from -1, so it passes the
			// missing-value tests and is turned into 1.0 during normalisation.
			final double minRMS = -9999999.0; // for reference frame

			// Every row is initialised as "not a light frame, value -1". Rows that are not light
			// frames keep marker 0 and are skipped when the normalised arrays are filled.
			for(int n1 = 0; n1 < IntegrationController.frameRows.length; n1++)
			{
				countStars[n1][0] = 0;
				countStars[n1][1] = -1;
				qualityVals[n1][0] = 0;
				qualityVals[n1][1] = -1.0;
				starShapeVals[n1][0] = 0;
				starShapeVals[n1][1] = -1.0;
				backgroundVals[n1][0] = 0;
				backgroundVals[n1][1] = -1.0;
				dispersionVals[n1][0] = 0;
				dispersionVals[n1][1] = -1.0;
				snRatios[n1][0] = 0;
				snRatios[n1][1] = -1.0;
				noiseVals[n1][0] = 0;
				noiseVals[n1][1] = -1.0;
				rmsVals[n1][0] = 0;
				rmsVals[n1][1] = -1.0;

				// This test only needs frameTypes[0], without " STAR". Every row of that type is
				// charted, even though only one row set the flags above.
				if(((String) IntegrationController.frameRows[n1][1]).contains(AstroPixelProcessor.frameTypes[0]))
				{
					countStars[n1][0] = 1;
					qualityVals[n1][0] = 1;
					starShapeVals[n1][0] = 1;
					backgroundVals[n1][0] = 1;
					dispersionVals[n1][0] = 1;
					snRatios[n1][0] = 1;
					noiseVals[n1][0] = 1;
					rmsVals[n1][0] = 1;

					// lightFrameCount counts the light frames. It sizes the normalised arrays and sets
					// the x-axis length.
					lightFrameCount++;

					double ratio;

					// These branches mirror the dialog table. Each branch fills only the arrays
					// its checkboxes can show, and every other array stays at -1 for this frame.
					if(!regLights)
					{
						if(!ssTest)
						{
							// Exact class checks guard every cast. A wrong type or a zero count
							// becomes -1, so it is treated as missing instead of plotted as zero.
							if(IntegrationController.starAnalysisResults[n1][0].getClass() == Integer.class)
							{
								if(((int) IntegrationController.starAnalysisResults[n1][0]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.starAnalysisResults[n1][0];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.starAnalysisResults[n1][1].getClass() == Float.class)
							{
								if(((float) IntegrationController.starAnalysisResults[n1][1]) == 0f)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) (float) IntegrationController.starAnalysisResults[n1][1];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}

							// Star shape is whatever RatioUtil.normalisedRatio returns for the
							// float array at slot 2. No range check is applied here.
							if(IntegrationController.starAnalysisResults[n1][2].getClass() == float[].class)
							{
								ratio = RatioUtil.normalisedRatio((float[]) IntegrationController.starAnalysisResults[n1][2]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}
						}
						else
						{
							// With ssTest set, only the quality value from slot 1 is read.
							if(IntegrationController.starAnalysisResults[n1][1].getClass() == Float.class)
							{
								if(((float) IntegrationController.starAnalysisResults[n1][1]) == 0f)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) (float) IntegrationController.starAnalysisResults[n1][1];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}
						}
					}
					else if(!scaledLights) // regLights but not scaledLights
					{
						if(ssTest)
						{
							if(IntegrationController.starAnalysisResults[n1][1].getClass() == Float.class)
							{
								if(((float) IntegrationController.starAnalysisResults[n1][1]) == 0f)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) (float) IntegrationController.starAnalysisResults[n1][1];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}
						}
						else if(!ssTest && backStar)
						{
							if(IntegrationController.starAnalysisResults[n1][0].getClass() == Integer.class)
							{
								if(((int) IntegrationController.starAnalysisResults[n1][0]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.starAnalysisResults[n1][0];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.starAnalysisResults[n1][1].getClass() == Float.class)
							{
								if(((float) IntegrationController.starAnalysisResults[n1][1]) == 0f)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) (float) IntegrationController.starAnalysisResults[n1][1];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}

							if(IntegrationController.starAnalysisResults[n1][2].getClass() == float[].class)
							{
								ratio = RatioUtil.normalisedRatio((float[]) IntegrationController.starAnalysisResults[n1][2]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}
						}
						else if(!ssTest && !backStar)
						{
							// For frames registered in the non-backStar mode, registration slot 14
							// gives the star count, slot 13 the shape array, slot 5 the RMS text
							// and slot 12 the quality.
							if(IntegrationController.registrationResults[n1][0][14].getClass() == Integer.class)
							{
								if(((int) IntegrationController.registrationResults[n1][0][14]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.registrationResults[n1][0][14];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.registrationResults[n1][0][13].getClass() == double[].class)
							{
								ratio = RatioUtil.normalisedRatio((double[]) IntegrationController.registrationResults[n1][0][13]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}

							if(IntegrationController.registrationResults[n1][0][5].getClass() == String.class)
							{
								// The text "ref" marks the reference frame. Other text must
								// contain " - ", and only the part before the first separator is
								// parsed, with commas turned into decimal points.
								final String timeRMS = (String) IntegrationController.registrationResults[n1][0][5];

								if(timeRMS.equals("ref"))
								{
									rmsVals[n1][1] = minRMS;
								}
								else if(timeRMS.contains(" - "))
								{
									final String[] arrayRMS = timeRMS.split(" - ");
									double parsedRMS;

									try
									{
										parsedRMS = Double.parseDouble(arrayRMS[0].replaceAll(",", "."));

										if(parsedRMS == 0.0)
										{
											rmsVals[n1][1] = -1.0;
										}
										else
										{
											// RMS is stored as its reciprocal, so a smaller error
											// plots higher. For example, "0,25 - …" parses to 0.25
											// and stores 4.0. A zero or unparsable value becomes
											// -1.
											rmsVals[n1][1] = 1 / parsedRMS;
										}
									}
									catch(final NumberFormatException nfe)
									{
										rmsVals[n1][1] = -1.0;
									}
								}
								else
								{
									rmsVals[n1][1] = -1.0;
								}
							}
							else
							{
								rmsVals[n1][1] = -1.0;
							}

							// Quality for this mode comes from the registration result as a
							// Double, not from the star analysis Float.
							if(IntegrationController.registrationResults[n1][0][12].getClass() == Double.class)
							{
								if(((double) IntegrationController.registrationResults[n1][0][12]) == 0.0)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) IntegrationController.registrationResults[n1][0][12];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}
						}
					}
					else if(scaledLights) // regLights and scaledLights
					{
						// These cases apply only to normalised frames. snrMeasure decides whether
						// normalizationResults[1] and [2] are read at all.
						if(ssTest && snrMeasure)
						{
							if(IntegrationController.starAnalysisResults[n1][1].getClass() == Float.class)
							{
								if(((float) IntegrationController.starAnalysisResults[n1][1]) == 0f)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) (float) IntegrationController.starAnalysisResults[n1][1];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}
						}
						else if(ssTest && !snrMeasure)
						{
							// Adding a threshold of 0.0 for zero elements leaves the sum
							// unchanged, so each total equals the plain sum of its array.
							final double threshold = 0.0;
							double sum = 0.0;

							// Per frame, [n1][0] holds the background array and [n1][1] the
							// dispersion array. Either entry must be non-null, or getClass throws.
							final Object[][] resultsTwo = (Object[][]) IntegrationController.normalizationResults[2];

							// double[] background -----------------------------------------------------

							if(resultsTwo != null)
							{
								if(resultsTwo[n1][0].getClass() == double[].class)
								{
									final double[] backgroundArray = (double[]) resultsTwo[n1][0];

									for(final double element : backgroundArray)
									{
										if(element == 0.0)
										{
											sum += threshold;
										}
										else
										{
											sum += element;
										}
									}

									if(sum == 0.0)
									{
										backgroundVals[n1][1] = -1.0;
									}
									else
									{
										// The reciprocal makes a lower background plot higher. For
										// example, {100, 300} sums to 400 and stores 0.0025. A
										// zero total is marked missing rather than divided.
										backgroundVals[n1][1] = 1.0 / sum;
									}
								}
								else
								{
									backgroundVals[n1][1] = -1.0;
								}
							}
							else
							{
								backgroundVals[n1][1] = -1.0;
							}

							// double[] dispersion -----------------------------------------------

							if(resultsTwo != null)
							{
								if(resultsTwo[n1][1].getClass() == double[].class)
								{
									final double[] dispersionArray = (double[]) resultsTwo[n1][1];
									// The sum must be reset here because it still holds the
									// background total.
									sum = 0.0;

									for(final double element : dispersionArray)
									{
										if(element == 0.0)
										{
											sum += threshold;
										}
										else
										{
											sum += element;
										}
									}

									if(sum == 0.0)
									{
										dispersionVals[n1][1] = -1.0;
									}
									else
									{
										dispersionVals[n1][1] = 1.0 / sum;
									}
								}
								else
								{
									dispersionVals[n1][1] = -1.0;
								}
							}
							else
							{
								backgroundVals[n1][1] = -1.0;
								dispersionVals[n1][1] = -1.0;
							}

							// Object[] stats -----------------------------------------------------------

							final Object[][] resultsOne = (Object[][]) IntegrationController.normalizationResults[1];

							if(resultsOne != null)
							{
								Object[] stats = (Object[]) resultsOne[n1][0];

								if(stats != null)
								{
									// quality -------------------------------------

									if(((double) stats[0]) == 0.0)
									{
										qualityVals[n1][1] = -1.0;
									}
									else
									{
										qualityVals[n1][1] = (double) stats[0];
									}

									// noise ---------------------------------------

									final double[] noiseMean = (double[]) stats[4];
									sum = 0.0;

									for(final double element : noiseMean)
									{
										sum += element;
									}

									if(sum == 0.0)
									{
										noiseVals[n1][1] = -1.0;
									}
									else
									{
										// Noise is stored as a reciprocal like background. For
										// example, noise {0.5, 0.5} gives 1.0 and then 1.0.
										noiseVals[n1][1] = 1.0 / sum;
									}

									// SNR -----------------------------------------

									final double[] averageSNR = (double[]) stats[3];
									sum = 0.0;

									for(final double element : averageSNR)
									{
										sum += element;
									}

									// SNR is stored as the plain sum, not a reciprocal, so higher
									// SNR plots higher. For example, {2.0, 3.0} gives 5.0. A zero
									// sum is turned into -1 later.
									snRatios[n1][1] = sum;
								}
								else
								{
									qualityVals[n1][1] = -1.0;
									noiseVals[n1][1] = -1.0;
									snRatios[n1][1] = -1.0;
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
								noiseVals[n1][1] = -1.0;
								snRatios[n1][1] = -1.0;
							}
						}

						else if(!ssTest && backStar && snrMeasure)
						{
							// With snrMeasure set, normalisation tables are not read. Count,
							// quality and shape come from the star analysis exactly as in the
							// registered-only backStar case.
							if(IntegrationController.starAnalysisResults[n1][0].getClass() == Integer.class)
							{
								if(((int) IntegrationController.starAnalysisResults[n1][0]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.starAnalysisResults[n1][0];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.starAnalysisResults[n1][1].getClass() == Float.class)
							{
								if(((float) IntegrationController.starAnalysisResults[n1][1]) == 0f)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) (float) IntegrationController.starAnalysisResults[n1][1];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}

							if(IntegrationController.starAnalysisResults[n1][2].getClass() == float[].class)
							{
								ratio = RatioUtil.normalisedRatio((float[]) IntegrationController.starAnalysisResults[n1][2]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}
						}
						else if(!ssTest && !backStar && snrMeasure)
						{
							// Same registration slots and RMS parsing as the registered-only
							// non-backStar case.
							if(IntegrationController.registrationResults[n1][0][14].getClass() == Integer.class)
							{
								if(((int) IntegrationController.registrationResults[n1][0][14]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.registrationResults[n1][0][14];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.registrationResults[n1][0][13].getClass() == double[].class)
							{
								ratio = RatioUtil.normalisedRatio((double[]) IntegrationController.registrationResults[n1][0][13]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}

							if(IntegrationController.registrationResults[n1][0][5].getClass() == String.class)
							{
								String timeRMS = (String) IntegrationController.registrationResults[n1][0][5];

								if(timeRMS.equals("ref"))
								{
									rmsVals[n1][1] = minRMS;
								}
								else if(timeRMS.contains(" - "))
								{
									String[] arrayRMS = timeRMS.split(" - ");
									double parsedRMS;

									try
									{
										parsedRMS = Double.parseDouble(arrayRMS[0].replaceAll(",", "."));

										if(parsedRMS == 0.0)
										{
											rmsVals[n1][1] = -1.0;
										}
										else
										{
											rmsVals[n1][1] = 1 / parsedRMS;
										}
									}
									catch(NumberFormatException nfe)
									{
										rmsVals[n1][1] = -1.0;
									}
								}
								else
								{
									rmsVals[n1][1] = -1.0;
								}
							}
							else
							{
								rmsVals[n1][1] = -1.0;
							}

							if(IntegrationController.registrationResults[n1][0][12].getClass() == Double.class)
							{
								if(((double) IntegrationController.registrationResults[n1][0][12]) == 0.0)
								{
									qualityVals[n1][1] = -1.0;
								}
								else
								{
									qualityVals[n1][1] = (double) IntegrationController.registrationResults[n1][0][12];
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
							}
						}
						else if(!ssTest && backStar && !snrMeasure)
						{
							// Count and shape come from the star analysis, while quality, noise
							// and SNR come from the normalisation stats further down.
							if(IntegrationController.starAnalysisResults[n1][0].getClass() == Integer.class)
							{
								if(((int) IntegrationController.starAnalysisResults[n1][0]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.starAnalysisResults[n1][0];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.starAnalysisResults[n1][2].getClass() == float[].class)
							{
								ratio = RatioUtil.normalisedRatio((float[]) IntegrationController.starAnalysisResults[n1][2]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}

							final double threshold = 0.0;
							double sum = 0.0;
							final Object[][] resultsTwo = (Object[][]) IntegrationController.normalizationResults[2];

							// double[] background -----------------------------------------------------

							if(resultsTwo != null)
							{
								if(resultsTwo[n1][0].getClass() == double[].class)
								{
									final double[] backgroundArray = (double[]) resultsTwo[n1][0];

									for(final double element : backgroundArray)
									{
										if(element == 0.0)
										{
											sum += threshold;
										}
										else
										{
											sum += element;
										}
									}

									if(sum == 0.0)
									{
										backgroundVals[n1][1] = -1.0;
									}
									else
									{
										backgroundVals[n1][1] = 1.0 / sum;
									}
								}
								else
								{
									backgroundVals[n1][1] = -1.0;
								}
							}
							else
							{
								backgroundVals[n1][1] = -1.0;
							}

							// double[] dispersion -----------------------------------------------

							if(resultsTwo != null)
							{
								if(resultsTwo[n1][1].getClass() == double[].class)
								{
									final double[] dispersionArray = (double[]) resultsTwo[n1][1];
									sum = 0.0;

									for(final double element : dispersionArray)
									{
										if(element == 0.0)
										{
											sum += threshold;
										}
										else
										{
											sum += element;
										}
									}

									if(sum == 0.0)
									{
										dispersionVals[n1][1] = -1.0;
									}
									else
									{
										dispersionVals[n1][1] = 1.0 / sum;
									}
								}
								else
								{
									dispersionVals[n1][1] = -1.0;
								}
							}
							else
							{
								backgroundVals[n1][1] = -1.0;
								dispersionVals[n1][1] = -1.0;
							}

							// Object[] stats -----------------------------------------------------------

							final Object[][] resultsOne = (Object[][]) IntegrationController.normalizationResults[1];

							if(resultsOne != null)
							{
								final Object[] stats = (Object[]) resultsOne[n1][0];

								if(stats != null)
								{
									// quality -------------------------------------

									if(((double) stats[0]) == 0.0)
									{
										qualityVals[n1][1] = -1.0;
									}
									else
									{
										qualityVals[n1][1] = (double) stats[0];
									}

									// noise ---------------------------------------

									final double[] noiseMean = (double[]) stats[4];
									sum = 0.0;

									for(final double element : noiseMean)
									{
										sum += element;
									}

									if(sum == 0.0)
									{
										noiseVals[n1][1] = -1.0;
									}
									else
									{
										noiseVals[n1][1] = 1.0 / sum;
									}

									// SNR -----------------------------------------

									final double[] averageSNR = (double[]) stats[3];
									sum = 0.0;

									for(final double element : averageSNR)
									{
										sum += element;
									}

									snRatios[n1][1] = sum;
								}
								else
								{
									qualityVals[n1][1] = -1.0;
									noiseVals[n1][1] = -1.0;
									snRatios[n1][1] = -1.0;
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
								noiseVals[n1][1] = -1.0;
								snRatios[n1][1] = -1.0;
							}
						}
						else if(!ssTest && !backStar && !snrMeasure)
						{
							// Every measurement is filled in this case: registration slots for
							// count, shape and RMS, and normalisation tables for background,
							// dispersion, quality, noise and SNR.
							if(IntegrationController.registrationResults[n1][0][14].getClass() == Integer.class)
							{
								if(((int) IntegrationController.registrationResults[n1][0][14]) == 0)
								{
									countStars[n1][1] = -1;
								}
								else
								{
									countStars[n1][1] = (int) IntegrationController.registrationResults[n1][0][14];
								}
							}
							else
							{
								countStars[n1][1] = -1;
							}

							if(IntegrationController.registrationResults[n1][0][13].getClass() == double[].class)
							{
								ratio = RatioUtil.normalisedRatio((double[]) IntegrationController.registrationResults[n1][0][13]);
								starShapeVals[n1][1] = ratio;
							}
							else
							{
								starShapeVals[n1][1] = -1.0;
							}

							if(IntegrationController.registrationResults[n1][0][5].getClass() == String.class)
							{
								final String timeRMS = (String) IntegrationController.registrationResults[n1][0][5];

								if(timeRMS.equals("ref"))
								{
									rmsVals[n1][1] = minRMS;
								}
								else if(timeRMS.contains(" - "))
								{
									final String[] arrayRMS = timeRMS.split(" - ");
									double parsedRMS;

									try
									{
										parsedRMS = Double.parseDouble(arrayRMS[0].replaceAll(",", "."));

										if(parsedRMS == 0.0)
										{
											rmsVals[n1][1] = -1.0;
										}
										else
										{
											rmsVals[n1][1] = 1 / parsedRMS;
										}
									}
									catch(final NumberFormatException nfe)
									{
										rmsVals[n1][1] = -1.0;
									}
								}
								else
								{
									rmsVals[n1][1] = -1.0;
								}
							}
							else
							{
								rmsVals[n1][1] = -1.0;
							}

							final double threshold = 0.0;
							double sum = 0.0;
							final Object[][] resultsTwo = (Object[][]) IntegrationController.normalizationResults[2];

							// double[] background -----------------------------------------------------

							if(resultsTwo != null)
							{
								if(resultsTwo[n1][0].getClass() == double[].class)
								{
									final double[] backgroundArray = (double[]) resultsTwo[n1][0];

									for(final double element : backgroundArray)
									{
										if(element == 0.0)
										{
											sum += threshold;
										}
										else
										{
											sum += element;
										}
									}

									if(sum == 0.0)
									{
										backgroundVals[n1][1] = -1.0;
									}
									else
									{
										backgroundVals[n1][1] = 1.0 / sum;
									}
								}
								else
								{
									backgroundVals[n1][1] = -1.0;
								}
							}
							else
							{
								backgroundVals[n1][1] = -1.0;
							}

							// double[] dispersion -----------------------------------------------

							if(resultsTwo != null)
							{
								if(resultsTwo[n1][1].getClass() == double[].class)
								{
									final double[] dispersionArray = (double[]) resultsTwo[n1][1];
									sum = 0.0;

									for(final double element : dispersionArray)
									{
										if(element == 0.0)
										{
											sum += threshold;
										}
										else
										{
											sum += element;
										}
									}

									if(sum == 0.0)
									{
										dispersionVals[n1][1] = -1.0;
									}
									else
									{
										dispersionVals[n1][1] = 1.0 / sum;
									}
								}
								else
								{
									dispersionVals[n1][1] = -1.0;
								}
							}
							else
							{
								backgroundVals[n1][1] = -1.0;
								dispersionVals[n1][1] = -1.0;
							}

							// Object[] stats -----------------------------------------------------------

							final Object[][] resultsOne = (Object[][]) IntegrationController.normalizationResults[1];

							if(resultsOne != null)
							{
								final Object[] stats = (Object[]) resultsOne[n1][0];

								if(stats != null)
								{
									// quality -------------------------------------

									if(((double) stats[0]) == 0.0)
									{
										qualityVals[n1][1] = -1.0;
									}
									else
									{
										qualityVals[n1][1] = (double) stats[0];
									}

									// noise ---------------------------------------

									final double[] noiseMean = (double[]) stats[4];
									sum = 0.0;

									for(final double element : noiseMean)
									{
										sum += element;
									}

									if(sum == 0.0)
									{
										noiseVals[n1][1] = -1.0;
									}
									else
									{
										noiseVals[n1][1] = 1.0 / sum;
									}

									// SNR -----------------------------------------

									final double[] averageSNR = (double[]) stats[3];
									sum = 0.0;

									for(final double element : averageSNR)
									{
										sum += element;
									}

									snRatios[n1][1] = sum;
								}
								else
								{
									qualityVals[n1][1] = -1.0;
									noiseVals[n1][1] = -1.0;
									snRatios[n1][1] = -1.0;
								}
							}
							else
							{
								qualityVals[n1][1] = -1.0;
								noiseVals[n1][1] = -1.0;
								snRatios[n1][1] = -1.0;
							}
						}
					}

					// updating the max values that are used for normalizing the numbers for all frames

					if(countStars[n1][1] == 0)
					{
						countStars[n1][1] = -1;
					}

					if(countStars[n1][1] > maxCount)
					{
						maxCount = countStars[n1][1];
					}

					// The same rule is applied to each measurement: zero becomes -1, and -1 is
					// left out of the maximum. A series with no valid frame keeps a maximum of
					// 0.0.
					if(((double) backgroundVals[n1][1]) == 0.0)
					{
						backgroundVals[n1][1] = -1.0;
					}

					if(((double) backgroundVals[n1][1]) != -1.0)
					{
						if((double) backgroundVals[n1][1] > maxBackground)
						{
							maxBackground = (double) backgroundVals[n1][1];
						}
					}

					if(((double) dispersionVals[n1][1]) == 0.0)
					{
						dispersionVals[n1][1] = -1.0;
					}

					if(((double) dispersionVals[n1][1]) != -1.0)
					{
						if((double) dispersionVals[n1][1] > maxDispersion)
						{
							maxDispersion = (double) dispersionVals[n1][1];
						}
					}

					if(((double) snRatios[n1][1]) == 0.0)
					{
						snRatios[n1][1] = -1.0;
					}

					if(((double) snRatios[n1][1]) != -1.0)
					{
						if((double) snRatios[n1][1] > maxSNR)
						{
							maxSNR = (double) snRatios[n1][1];
						}
					}

					if(((double) noiseVals[n1][1]) == 0.0)
					{
						noiseVals[n1][1] = -1.0;
					}

					if(((double) noiseVals[n1][1]) != -1.0)
					{
						if((double) noiseVals[n1][1] > maxNoise)
						{
							maxNoise = (double) noiseVals[n1][1];
						}
					}

					if(((double) starShapeVals[n1][1]) == 0)
					{
						starShapeVals[n1][1] = -1.0;
					}

					if(((double) starShapeVals[n1][1]) != -1.0)
					{
						if((double) starShapeVals[n1][1] > maxStarShape)
						{
							maxStarShape = (double) starShapeVals[n1][1];
						}
					}

					if(((double) qualityVals[n1][1]) == 0.0)
					{
						qualityVals[n1][1] = -1.0;
					}

					if(((double) qualityVals[n1][1]) != -1.0)
					{
						if(((double) qualityVals[n1][1]) > maxQuality)
						{
							maxQuality = (double) qualityVals[n1][1];
						}
					}

					// The reference sentinel is negative, so it never raises maxRMS. The maximum
					// therefore covers only the non-reference frames.
					if(((double) rmsVals[n1][1]) == 0.0)
					{
						rmsVals[n1][1] = -1.0;
					}

					if(((double) rmsVals[n1][1]) != -1.0)
					{
						if(((double) rmsVals[n1][1]) > maxRMS)
						{
							maxRMS = (double) rmsVals[n1][1];
						}
					}
				}
			}

			// Each normalised array has one entry per light frame, in row order. Index n1 below
			// packs the light rows together without gaps.
			final double[] normCount = new double[lightFrameCount];
			final double[] normBackground = new double[lightFrameCount];
			final double[] normDispersion = new double[lightFrameCount];
			final double[] normSNR = new double[lightFrameCount];
			final double[] normNoise = new double[lightFrameCount];
			final double[] normQuality = new double[lightFrameCount];
			final double[] normStarShape = new double[lightFrameCount];
			final double[] normRMS = new double[lightFrameCount];
			// Holds the light-frame count as a double for the upper end of the x axis.
			final double threshold = lightFrameCount;

			int n1 = 0;

			for(int n2 = 0; n2 < IntegrationController.frameRows.length; n2++)
			{
				// The quality marker stands for all arrays, since every marker column was set to
				// the same value for the row.
				if(((int) qualityVals[n2][0]) == 1)
				{
					// No missing check here: a -1 count becomes -1/maxCount, a negative value that
					// falls below the plotted range.
					normCount[n1] = countStars[n2][1] / maxCount;

					if(((double) backgroundVals[n2][1]) == -1.0)
					{
						normBackground[n1] = -1.0;
					}
					else
					{
						// For example, background values 0.002 and 0.004 with a maximum of 0.004
						// become 0.5 and 1.0. Frames marked -1 keep -1.
						normBackground[n1] = ((double) backgroundVals[n2][1]) / maxBackground;
					}

					if(((double) dispersionVals[n2][1]) == -1.0)
					{
						normDispersion[n1] = -1.0;
					}
					else
					{
						normDispersion[n1] = ((double) dispersionVals[n2][1]) / maxDispersion;
					}

					// SNR, star shape and quality are divided without a -1 check, so missing
					// entries also end up negative and off the visible range.
					normSNR[n1] = ((double) snRatios[n2][1]) / maxSNR;

					if(((double) noiseVals[n2][1]) == -1.0)
					{
						normNoise[n1] = -1.0;
					}
					else
					{
						normNoise[n1] = ((double) noiseVals[n2][1]) / maxNoise;
					}

					normStarShape[n1] = ((double) starShapeVals[n2][1]) / maxStarShape;
					normQuality[n1] = ((double) qualityVals[n2][1]) / maxQuality;

					if(((double) rmsVals[n2][1]) == minRMS) // reference frame;
					{
						normRMS[n1] = 1.0;
					}
					else if(((double) rmsVals[n2][1]) == -1.0)
					{
						normRMS[n1] = -1.0;
					}
					else // scaled to 0.9 so the reference frame at 1.0 stays on top
					{
						// For example, reciprocals 4.0 and 2.0 with a maximum of 4.0 plot at 0.9
						// and 0.45, while the reference frame plots at 1.0.
						normRMS[n1] = (0.9 * ((double) rmsVals[n2][1])) / maxRMS;
					}

					n1++;
				}
			}

			final XYSeriesCollection dataset = new XYSeriesCollection();

			// The series are built with every point even if they will not be shown. Only the
			// ticked ones are added to the dataset below.
			final XYSeries seriesOne = new XYSeries("#stars, star density");
			final XYSeries seriesTwo = new XYSeries("background");
			final XYSeries seriesThree = new XYSeries("dispersion");
			final XYSeries seriesFour = new XYSeries("Signal to Noise Ratio");
			final XYSeries seriesFive = new XYSeries("noise");
			final XYSeries seriesSix = new XYSeries("star shape");
			final XYSeries seriesSeven = new XYSeries("quality");
			final XYSeries seriesEight = new XYSeries("registration RMS");

			for(int n2 = 0, length = normQuality.length; n2 < length; n2++ ) // all curves have the same length
			{
				// The x value is the 1-based position among light frames, not the row index.
				// Skipped non-light rows leave no gaps on the axis.
				seriesOne.add(n2 + 1, normCount[n2]);
				seriesTwo.add(n2 + 1, normBackground[n2]);
				seriesThree.add(n2 + 1, normDispersion[n2]);
				seriesFour.add(n2 + 1, normSNR[n2]);
				seriesFive.add(n2 + 1, normNoise[n2]);
				seriesSix.add(n2 + 1, normStarShape[n2]);
				seriesSeven.add(n2 + 1, normQuality[n2]);
				seriesEight.add(n2 + 1, normRMS[n2]);
			}

			// The series are added in this fixed order, which sets the legend order and default
			// colours, no matter the order in which boxes were ticked.
			boolean go = false;

			if(star.isSelected())
			{
				dataset.addSeries(seriesOne);
				go = true;
			}

			if(background.isSelected())
			{
				dataset.addSeries(seriesTwo);
				go = true;
			}

			if(dispersion.isSelected())
			{
				dataset.addSeries(seriesThree);
				go = true;

			}

			if(signalToNoise.isSelected())
			{
				dataset.addSeries(seriesFour);
				go = true;

			}

			if(noise.isSelected())
			{
				dataset.addSeries(seriesFive);
				go = true;
			}

			if(starShape.isSelected())
			{
				dataset.addSeries(seriesSix);
				go = true;

			}

			if(quality.isSelected())
			{
				dataset.addSeries(seriesSeven);
				go = true;
			}

			if(rms.isSelected())
			{
				dataset.addSeries(seriesEight);
				go = true;
			}

			// If nothing was ticked, no chart is built and nothing is shown.
			if(go)
			{
				final RenderingHints rendHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				rendHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				rendHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				rendHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				rendHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				rendHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

				// The flags ask for a legend, no tooltips and no URLs.
				final JFreeChart chart = ChartFactory.createScatterPlot(
					"analytical results per light frame", "frame number", "normalized results", dataset, PlotOrientation.VERTICAL, true,
					false, false);

				chart.getTitle().setPaint(new Color(200, 200, 200));
				chart.getTitle().setFont(AstroPixelProcessor.titleFont);
				chart.setBackgroundPaint(new Color(30, 30, 30));
				chart.getLegend().setItemFont(AstroPixelProcessor.labelFont);
				chart.getLegend().setBackgroundPaint(new Color(50, 50, 50));
				chart.getLegend().setItemPaint(new Color(200, 200, 200));
				chart.setRenderingHints(rendHints);
				chart.setAntiAlias(true);

				final XYPlot xyPlot = (XYPlot) chart.getPlot();
				xyPlot.setBackgroundPaint(new Color(50, 50, 50));
				xyPlot.setDomainGridlinesVisible(true);
				xyPlot.setRangeGridlinesVisible(true);

				final NumberAxis rangeAxis = (NumberAxis) xyPlot.getRangeAxis();
				// A fixed 0 to 1.05 range keeps the 1.0 points just inside the top. It also hides
				// the negative values produced for missing data.
				rangeAxis.setRange(0.0, 1.05);
				rangeAxis.setVisible(true);
				rangeAxis.setAxisLinePaint(new Color(200, 200, 200));
				rangeAxis.setTickUnit(new NumberTickUnit(0.1));
				rangeAxis.setTickLabelsVisible(true);
				rangeAxis.setTickLabelPaint(new Color(200, 200, 200));
				rangeAxis.setTickMarksVisible(true);
				rangeAxis.setLabelPaint(new Color(200, 200, 200));
				rangeAxis.setLabelFont(AstroPixelProcessor.labelFont);
				NumberTickUnit ticks = new NumberTickUnit(1.0);

				// Tick spacing grows with frame count to keep the labels readable. For example,
				// 120 frames falls in the 101 to 200 band, giving a tick every 10 frames, about 12
				// labels.
				if(lightFrameCount <= 25)
				{
					ticks = new NumberTickUnit(1.0d);
				}
				else if(lightFrameCount > 25 && lightFrameCount <= 50)
				{
					ticks = new NumberTickUnit(2.0d);
				}
				else if(lightFrameCount > 50 && lightFrameCount <= 100)
				{
					ticks = new NumberTickUnit(5.0d);
				}
				else if(lightFrameCount > 100 && lightFrameCount <= 200)
				{
					ticks = new NumberTickUnit(10.0d);
				}
				else if(lightFrameCount > 200 && lightFrameCount <= 500)
				{
					ticks = new NumberTickUnit(20.0d);
				}
				else if(lightFrameCount > 500 && lightFrameCount <= 1000)
				{
					ticks = new NumberTickUnit(50.0d);
				}
				else if(lightFrameCount > 1000 && lightFrameCount <= 2000)
				{
					ticks = new NumberTickUnit(100.0d);
				}
				else if(lightFrameCount > 2000 && lightFrameCount <= 5000)
				{
					ticks = new NumberTickUnit(200.0d);
				}
				else if(lightFrameCount > 5000 && lightFrameCount <= 10000)
				{
					ticks = new NumberTickUnit(500.0d);
				}
				else if(lightFrameCount > 10000 && lightFrameCount <= 20000)
				{
					ticks = new NumberTickUnit(1000.0d);
				}
				else if(lightFrameCount > 20000 && lightFrameCount <= 50000)
				{
					ticks = new NumberTickUnit(2000.0d);
				}
				else if(lightFrameCount > 50000)
				{
					ticks = new NumberTickUnit(5000.0d);
				}

				// The x range is padded by 0.2 on each side of frames 1..lightFrameCount. For example, 10
				// frames give a range of 0.8 to 10.2.
				final double upper = threshold + 0.2d;

				// Starting at 0.8 leaves a small margin left of frame 1.
				final NumberAxis axisX = (NumberAxis) xyPlot.getDomainAxis();
				axisX.setRange(0.8d, upper);
				axisX.setVisible(true);
				axisX.setAxisLinePaint(new Color(200, 200, 200));
				axisX.setTickUnit(ticks);
				axisX.setTickLabelsVisible(true);
				axisX.setTickLabelPaint(new Color(200, 200, 200));
				axisX.setTickMarksVisible(true);
				axisX.setLabelPaint(new Color(200, 200, 200));
				axisX.setLabelFont(AstroPixelProcessor.labelFont);

				final ChartPanel graphPanel = new ChartPanel(chart);
				final JPopupMenu popMenu = graphPanel.getPopupMenu();
				// Emptying the panel's own popup menu means a right-click on the chart offers no
				// items.
				popMenu.removeAll();
				// The chart is sized 30 pixels smaller than the main frame in each direction, so
				// the frame must already have its size.
				final int height = AstroPixelProcessor.mainFrame.getHeight() - 30;
				final int width = AstroPixelProcessor.mainFrame.getWidth() - 30;
				graphPanel.setPreferredSize(new Dimension(width, height));

				// The chart is rendered once to a BufferedImage. That image, not the interactive
				// panel, is what gets passed on.
				final BufferedImage defaultIcon = ChartImageRenderer.render(graphPanel);

				// The result array has 51 slots, but only slots 1, 2, 16 and 24 are set here.
				// Every other slot is null for the receiver.
				final Object[] results = new Object[51];
				results[1] = defaultIcon;
				results[2] = 0;

				// The shared static formatter is switched to UTC before use. The setting stays on
				// that object for any later caller.
				ExportSettings.fileStampFormat.setTimeZone(ExportSettings.utcZone);
				final Date now = new Date();
				final String time = ExportSettings.fileStampFormat.format(now);
				// This only builds a File name from the timestamp and a suffix; nothing is written
				// to disk here.
				results[16] = new File(time + "-analytical_results");
				results[24] = AstroPixelProcessor.frameTypes[6];

				// The shared zoom factor and filter flag are reset before the results are shown,
				// so the new image is not shown with the previous image's zoom and filter state.
				IntegrationController.zoomFactor = 1.0;
				PreviewFilterWorker.filterDone = false;

				ImageLoaderTask.showResults(results);
			}
		}
	}
}
