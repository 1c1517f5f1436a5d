package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import javax.swing.SwingWorker;

/**
 * Swing worker that turns the batch's integration settings into the 23-slot dialogItems row; the
 * constructor copies the user's settings, and fillRowData may replace them with count-derived
 * ones.
 */
class IntegrationTask extends SwingWorker {
	
	private double progressValue = 0.0;
	final IntegrationController2 batch;
	private boolean keepIntermediate;
	private float pixelScale;
	private float dropSize;
	private String frameSuffix;
	private String prefix;
	private String level;
	private String fullText;
	private String detail;
	private String modeName;
	private boolean enabled;

	public IntegrationTask(IntegrationController2 batch)
	{
		this.batch = batch;
		modeName = batch.integrationAlgorithm;
		detail = batch.outputFormat;
		prefix = batch.normalizationMode;
		level = batch.rejectionMethod;
		pixelScale = batch.lowRejection;
		dropSize = batch.highRejection;
		keepIntermediate = batch.useWeightMap;
	}

	private void fillRowData(int cnt) {
		batch.dialogItems = null;
		// A fresh array each call, so slots not set below, such as 20 when auto normalization is
		// off, stay null instead of keeping the previous row's value.
		batch.dialogItems = new Object[23];
		// Only the integration algorithm at index 3 derives settings from the frame count; every
		// other choice copies the batch values unchanged in the else branch.
		if (batch.integrationAlgorithm.equals(AstroPixelProcessor.integrationAlgorithms[3]))
		{
			// settings are derived from the count
			if (batch.drizzleIntegration)
			{
				this.modeName = AstroPixelProcessor.integrationAlgorithms[0];
			}
			else
				if (batch.mosaicMode)
				{
					this.modeName = AstroPixelProcessor.integrationAlgorithms[0];
				} 
				else
					if (cnt < 8) {
						this.modeName = AstroPixelProcessor.integrationAlgorithms[1];
					}
					else
						this.modeName = AstroPixelProcessor.integrationAlgorithms[0];
			if (batch.mosaicMode)
				this.detail = AstroPixelProcessor.outputFormats[0];
			else
				if (cnt < 16)
				{
					this.detail = AstroPixelProcessor.outputFormats[0];
				}
				else
				{
					this.detail = AstroPixelProcessor.outputFormats[2];
				}
	
			// The batch.integrationCancelled branch takes priority over mosaicMode and the count,
			// and resets every derived value, including modeName and detail chosen above.
			if (batch.integrationCancelled)
			{
				this.detail = AstroPixelProcessor.outputFormats[0];
				this.modeName = AstroPixelProcessor.integrationAlgorithms[0];
				this.keepIntermediate = false;
				this.prefix = AstroPixelProcessor.normalizationModes[0];
				this.pixelScale = 6.0f;
				this.dropSize = 2.0f;
				this.level = Integer.toString(5);
			}
			else
				if (batch.mosaicMode)
				{
					this.keepIntermediate = false;
					this.prefix = AstroPixelProcessor.normalizationModes[0];
					this.pixelScale = 6.0f;
					this.dropSize = 2.0f;
					this.level = Integer.toString(5);
				}
				else
				{
					//REGULAR
					if (cnt <= 4)
					{
						this.keepIntermediate = false;
						this.prefix = AstroPixelProcessor.normalizationModes[0];
						this.pixelScale = 6.0f;
						this.dropSize = 2.0f;
					}
					else
						if (cnt > 4 && cnt <= 8)
						{
							this.keepIntermediate = false;
							this.prefix = AstroPixelProcessor.normalizationModes[2];
							this.pixelScale = 6.0f;
							this.dropSize = 2.0f;
						}
						else
							if (cnt > 8 && cnt <= 12)
							{
								this.keepIntermediate = false;
								this.prefix = AstroPixelProcessor.normalizationModes[2];
								this.pixelScale = 6.0f;
								this.dropSize = 2.1f;
							}
							else
								if (cnt > 12 && cnt <= 16)
								{
									this.keepIntermediate = false;
									this.prefix = AstroPixelProcessor.normalizationModes[2];
									this.pixelScale = 6.0f;
									this.dropSize = 2.2f;
								}
								else
								{
									this.keepIntermediate = true;
									this.prefix = AstroPixelProcessor.normalizationModes[4];
									if (cnt < 32)
									{
									// Linear ramp over 16 < cnt < 32, e.g. cnt = 24 gives 6.0 +
									// 2.0*8/16 = 7.0 here and 2.5 + 1.5*0.5 = 3.25 below; from cnt
									// = 32 on, the values are fixed at 8.0 and 4.0.
									this.pixelScale = 6.0f+2.0f*((float)(cnt-16)/16.0f);	//6.0f-> 8.0f
									this.dropSize = 2.5f+1.5f*((float)(cnt-16)/16.0f);	//2.5f-> 4.0f
									}
									else
									{
									this.pixelScale = 8.0f;
									this.dropSize = 4.0f;
									}
								}
					// The level thresholds line up with the dropSize bands above: 5 up to 8
					// frames, 6 up to 12, 7 up to 16, 8 up to 80.
					if (cnt <= 8)
					{
						this.level = Integer.toString(5);
					}
					else
						if (cnt > 8 && cnt <= 12)
						{
							this.level = Integer.toString(6);
						}
						else
							if (cnt > 12 && cnt <= 16)
							{
								this.level = Integer.toString(7);
							}
							else
								if (cnt > 16 && cnt <= 80)
								{
									this.level = Integer.toString(8);
								}
								else
									this.level = Integer.toString((int) (Math.round((double)(cnt)/ 10.0)));
				}
		}
		else {
			this.modeName = batch.integrationAlgorithm;
			this.detail = batch.outputFormat;
			this.prefix = batch.normalizationMode;
			this.level = batch.rejectionMethod;
			this.pixelScale = batch.lowRejection;
			this.dropSize = batch.highRejection;
			this.keepIntermediate = batch.useWeightMap;
		}
		// Applied on both paths, so copied user values are rounded the same way as derived ones.
		this.pixelScale = MathUtil.roundToFiveDecimals(pixelScale);
		this.dropSize = MathUtil.roundToFiveDecimals(dropSize);
		// enabled is true only with a normalization mode other than index 0 and
		// batch.useDeconvolution set.
		if (!prefix.equals(AstroPixelProcessor.normalizationModes[0]))
		{
			if (batch.useDeconvolution)
				this.enabled = true;
			else
				this.enabled = false;
		} else
			this.enabled = false;
		// values rounded to three decimals
		float brightnessFactor= (int)Math.round(batch.brightnessFactor*1000.0)/1000f;
		float dropDrizzle = (int)Math.round(batch.dropSize*1000.0)/1000f;
		if (batch.drizzleIntegration)
		{
			if (batch.bayerDrizzle)
				batch.dialogItems[12] = AstroPixelProcessor.drizzleModes[2];
			else
				batch.dialogItems[12] = AstroPixelProcessor.drizzleModes[1];
			batch.dialogItems[13] = null;
			batch.dialogItems[14] = (float)dropDrizzle;
			batch.dialogItems[15] = batch.integrationMode;
		} else
		{
			batch.dialogItems[12] =	AstroPixelProcessor.drizzleModes[0];
			batch.dialogItems[13] = batch.finalMode;
			batch.dialogItems[14] = null;
			batch.dialogItems[15] = null;
		}
		batch.dialogItems[16] = brightnessFactor;
		batch.dialogItems[0] = batch.channelSelection;
		batch.dialogItems[19] = batch.channelCombination;
		if (batch.useAutoNormalization)
			batch.dialogItems[20] = "neutralize bg";
		batch.dialogItems[21] = batch.stackMethod;
		if (batch.useCalibration)
			batch.dialogItems[18] = "MBB" + (int)Math.round(batch.calibrationValue)+" %";
		else
			batch.dialogItems[18] = "no MBB";
		batch.dialogItems[5] = this.detail;
		batch.dialogItems[6] = this.modeName;
		batch.dialogItems[7] = this.prefix;
		// With normalization mode 0, slots 8 to 11 are cleared, so the level, pixel scale and drop
		// size do not appear in the row.
		if (!prefix.equals(AstroPixelProcessor.normalizationModes[0]))
		{
			if (!this.keepIntermediate)
				batch.dialogItems[8] = null;
			else
				batch.dialogItems[8] = "LN rejection";
			batch.dialogItems[9] = this.level;
			batch.dialogItems[10] = pixelScale;
			batch.dialogItems[11] = dropSize;
		}
		else 
		{
			batch.dialogItems[8] = null;
			batch.dialogItems[9] = null;
			batch.dialogItems[10] = null;
			batch.dialogItems[11] = null;
		}
		batch.dialogItems[1] = IntegrationController.selectedFile.getName().toString();
		batch.dialogItems[2] = batch.compositionMode;
		batch.dialogItems[3] = batch.lastSavedPath;
		batch.dialogItems[4] = batch.savedTitle;
		// Slot 17 is forced to gradient mode 0 when the saved title is title option 0, whatever
		// batch.gradientMode holds.
		if (batch.savedTitle.equals(AstroPixelProcessor.titleOptions[0]))
		{
			batch.dialogItems[17] = AstroPixelProcessor.gradientModes[0];
		}
		else
		{
			batch.dialogItems[17] = batch.gradientMode;
		}
		fullText = batch.objectName + frameSuffix;
	}

}
