/*
 * A SwingWorker whose background step runs matchBias, matchDark, matchFlat and matchBadPixelMap in
 * that order and packs their two-slot answers into one array, returning null if the worker is
 * cancelled between stages. Each stage first keeps only candidates whose width and height equal
 * the frame's, then tries an automatic match (MasterFlats excepted), then a remembered choice from
 * a static list, and finally a modal selection dialog whose OK path may raise mismatch warnings.
 * The static choice lists and the once-per-session warning flags are shared by every instance and
 * exist only after resetCache has run. The dark stage depends on whether a MasterBias was found,
 * and the light-frame MasterFlat check depends on both earlier stages. done reports any exception
 * thrown in the background and then drops the instance references.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Selects the MasterBias, MasterDark (or MasterDarkFlat), MasterFlat and Bad Pixel Map to use for
 * the calibration of one light or flat frame.
 *
 * Only master frames with the same image dimensions as the frame to calibrate are considered.
 * If exactly one such master frame exists it is used. If there are several, a master frame with the
 * same ISO/gain value (and, for darks, a matching exposure time; for Bad Pixel Maps the same
 * instrument name) is used. Otherwise a choice the user made earlier in this session is reused,
 * or the user is asked to choose one; that choice can be remembered for all frames with the same
 * properties.
 *
 * The result is an Object[8] holding the first two entries of the selected MasterBias, MasterDark,
 * MasterFlat and Bad Pixel Map, or null for a master frame that is not used.
 */

public class MasterCalibrationFrameMatcher extends SwingWorker
{
	/** short summary of the selected choicebox entry */
	JTextArea summaryArea;

	/**
	 * Holds the request text of the selection dialog currently being built; each dialog-showing
	 * stage replaces it and done clears it.
	 */
	private JTextArea messageArea;
	/**
	 * Package-visible like summaryArea; the selection listeners are constructed with this matcher.
	 * Each match method builds a new combo box for its own dialog and sets this field to null once
	 * that dialog has returned.
	 */
	JComboBox choiceBox;
	/**
	 * Static flags shared by all matchers and reset only by resetCache: flatWarningShown limits
	 * the critical flat warning to one flat frame, lightFlatWarningShown limits the light-frame
	 * MasterFlat question to one frame, and lightCalibrationAccepted keeps that answer for the
	 * light frames that follow.
	 */
	private static boolean flatWarningShown;
	private static boolean lightFlatWarningShown;
	private static boolean lightCalibrationAccepted;

	
	/**
	 * This ArrayList holds the remembered choices for the MasterBias selection.
	 * Object[] consists of the following elements:
         * Object[0], Object[1]: the first two entries of the selected MasterBias
         * Object[2]: Double isoGain of the calibrated frame
         * Object[3]: Integer imageWidth
         * Object[4]: Integer imageHeight
         * Object[5]: Boolean isoGainAccepted (false if the user did not accept the selected MasterBias)
         */
        private static ArrayList biasChoices;
        
        /**
         * This ArrayList holds the remembered choices for the MasterDark selection.
         * Object[] consists of the following elements:
         * Object[0], Object[1]: the first two entries of the selected MasterDark
         * Object[2]: Double isoGain of the calibrated frame
         * Object[3]: Double exposure time of the calibrated frame
         * Object[4]: Integer imageWidth
         * Object[5]: Integer imageHeight
         * Object[6]: Boolean exposureAccepted (false if the user did not accept the selected MasterDark)
	 * Object[7]: Boolean applyToAllFlats (true if this MasterDarkFlat is used for all flat frames)
	 */
        
        private static ArrayList darkChoices;
 
        /**
         * This ArrayList holds the remembered choices for the MasterFlat selection.
         * Object[] consists of the following elements:
         * Object[0], Object[1]: the first two entries of the selected MasterFlat
         * Object[2]: Double isoGain of the calibrated frame
         * Object[3]: Integer imageWidth
         * Object[4]: Integer imageHeight
         * Object[5]: Boolean flatAccepted
         */    
        private static ArrayList flatChoices;

        /**
         * This ArrayList holds the remembered choices for the Bad Pixel Map selection.
         * Object[] consists of the following elements:
         * Object[0], Object[1]: the first two entries of the selected Bad Pixel Map
         * Object[2]: String instrument name of the calibrated frame
         * Object[3]: Integer imageWidth
         * Object[4]: Integer imageHeight
         * Object[5]: Boolean instrumentAccepted (false if the user did not accept the selected Bad Pixel Map)
         */
      private static ArrayList badPixelChoices;

	//available Master Bias frames {{File f, ?, Double isoGain, Integer imageWidth, Integer imageHeight}} 
	private ArrayList biasFrames;
	//available Master Dark frames {{File f, ?, Double isoGain, Double expTime, Integer imageWidth, Integer imageHeight}}
	private ArrayList darkFrames;
	//available Master Flat frames {{File f, ?, Double isoGain, Integer imageWidth, Integer imageHeight}}
	private ArrayList flatFrames;
	//available Bad Pixel Maps {{File f, ?, String instrument, Integer imageWidth, Integer imageHeight}}
	private ArrayList badPixelFrames;
	//isoGain value of light/flat frame that has to be calibrated
	private double isoGain;
        //exposure time of light/flat frame that has to be calibrated
	private double exposureTime;
        //name of instrument that shot light/flat frame
        private String instrumentName;
	//width of light/flat frame that has to be calibrated
	private int width;
	//height of light/flat frame that has to be calibrated
	private int height;
	//file of the frame that has to be calibrated
	private File frameFile;
	//type of the frame that has to be calibrated
	private String frameType;
        //true if dark scaling setting is on, false if its off
        private boolean darkScaling;
	/**
	 * Copied from the global warnings option when the matcher is built. When false, no warn method
	 * shows anything: the confirm-style ones accept, and warnDimensionMismatch still rejects.
	 */
	private boolean showWarnings;
	
         
/**
 * Empties and replaces the four static choice lists and clears the three session flags. The lists
 * start out null, so this must run before any matcher reaches a remembered-choice lookup. Calling
 * it again forgets every earlier choice and lets the once-only warnings appear again.
 */
public static void resetCache()
	{
	if(biasChoices != null)
		{
		 biasChoices.clear();
		 biasChoices = null;
		}
	if(darkChoices != null)
		{
		 darkChoices.clear();
		 darkChoices = null;
		}
	if(flatChoices != null)
		{
		 flatChoices.clear();
		 flatChoices = null;
		}
	if(badPixelChoices  != null)
		{
		 badPixelChoices.clear();
		 badPixelChoices = null;
		}
	biasChoices = new ArrayList();
	darkChoices = new ArrayList();
	flatChoices = new ArrayList();
	badPixelChoices = new ArrayList();
	flatWarningShown = false;
	lightFlatWarningShown = false;
	lightCalibrationAccepted = false;
	}
	
 /**
  * The candidate lists are kept by reference, and every entry must be an Object[] in the layout
  * given by the field comments, because the match methods cast its slots directly.
  */
 public MasterCalibrationFrameMatcher(ArrayList bf,
                                      ArrayList df,
                                      ArrayList ff,
                                      ArrayList bp,
				      double ig,
                                      double etime,
				      String instr,
				      int w,
				      int h,
				      File f,
				      String type,
                                      boolean doDarkScaling)
 	{
	 biasFrames = bf;
	 darkFrames = df;
	 flatFrames = ff;
	 badPixelFrames = bp;
	 // Both values go through the same rounding helper that the match methods apply to master
	 // frame values, so the exact == tests on ISO/gain and exposure time compare like with like.
	 isoGain = RoundingUtil.roundToFiveDecimals(ig);
         exposureTime = RoundingUtil.roundToFiveDecimals(etime);
	 instrumentName = instr;
	 width = w;
	 height = h;
	 frameFile = f;
	 frameType = type;
         darkScaling = doDarkScaling;
	 showWarnings = false;
	
	 //warning dialogs are only shown when this option is selected
	 if(AstroPixelProcessor.warningsOption.isSelected()) showWarnings = true;
	 }
	
/**
 * When warnings are on, this informs the user that the master frame's dimensions differ. It
 * returns false in every case, so callers treat a dimension mismatch as a rejection whether or not
 * a dialog appeared. The frameType parameter names the kind of master frame, while this.frameType
 * names the frame being calibrated.
 */
private boolean warnDimensionMismatch(int frameWidth, int frameHeight, String frameType)
	{
	 String fileMessage;
	 if(showWarnings)
	 	{
		String message1 = "To be able to perform calibration,"+System.lineSeparator()+"the image dimensions of the master frame"+System.lineSeparator()+"need to be equal to the image dimensions of"+System.lineSeparator()+"the frame to be calibrated.";
		 fileMessage = "The "+frameType+" has dimensions of : "+frameWidth+"x"+frameHeight+System.lineSeparator()+System.lineSeparator()+"and the "+this.frameType+" frame has dimensions of: "+width+"x"+height+System.lineSeparator()+System.lineSeparator();
		 String message2 = "WARNING: the image dimensions of the "+frameType+" do not match the dimensions of the "+this.frameType+" frame";
		 String message3 = "This Master frame can't be used.";
		 String totalMessage = message2+System.lineSeparator()+System.lineSeparator()+message1+fileMessage+message3;
		 JTextArea area = new JTextArea();
		 area.setFont(AstroPixelProcessor.textFont);
		 area.setBackground(Color.DARK_GRAY);
		 area.setForeground(new Color(204,255,255));
		 area.setText(totalMessage);
		 JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,area,message2,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
		 message1 = null;
		 fileMessage = null;
		 message2 = null;
		 message3 = null;
		 totalMessage = null;
	 	}
          return false; 
	}

/**
 * When warnings are on, asks whether a master frame with a different ISO/gain may still be used:
 * OK returns true, and CANCEL or closing the dialog returns false. With warnings off it accepts
 * without asking.
 */
private boolean warnIsoMismatch(double frameIso, String frameType)
	{
	 String fileMessage;
	 if(showWarnings)
		{
		 String message1 = "";
		 // The explanatory paragraph depends on whether the calibrated frame is the first
		 // frameTypes entry (light text) or the second (flat text). For any other type it stays
		 // empty.
		 if(this.frameType.equals(AstroPixelProcessor.frameTypes[0]))
		 	{
			 message1 = "To be able to perform accurate light frame calibration,"+System.lineSeparator()+"the provided light frame needs to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias of the same ISO/gain value as the light frame, or"+System.lineSeparator()+" - a MasterDark of the same ISO/gain value as the light frame, or"+System.lineSeparator()+" - both "+System.lineSeparator()+System.lineSeparator();
		 	}
		 else if (this.frameType.equals(AstroPixelProcessor.frameTypes[1]))
		 	{
		 	message1 = "To be able to perform accurate flat-field calibration,"+System.lineSeparator()+"the provided flat frame needs to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias of the same ISO/gain value as the flat frame, or"+System.lineSeparator()+" - a MasterDark of the same ISO/gain value as the flat frame, or"+System.lineSeparator()+" - both"+System.lineSeparator()+System.lineSeparator();
		 	}
		 fileMessage = "The "+frameType+" has an ISO/gain value of : "+frameIso+System.lineSeparator()+System.lineSeparator()+"and the "+this.frameType+" frame has an ISO/gain value of : "+this.isoGain+System.lineSeparator()+System.lineSeparator();
		 String message2 = "WARNING: the ISO/gain of the "+frameType+" does not match the ISO/gain of the "+this.frameType+" frame";
		 String message3 =  "Click on OK to disregard this warning and still use the "+frameType+","+System.lineSeparator()+"or click on CANCEL to NOT use this "+frameType+".";
		 String totalMessage = message2+System.lineSeparator()+System.lineSeparator()+message1+fileMessage+message3;
		 JTextArea area = new JTextArea();
		 area.setFont(AstroPixelProcessor.textFont);
		 area.setBackground(Color.DARK_GRAY);
		 area.setForeground(new Color(204,255,255));
		 area.setText(totalMessage);
		 int choice=JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,area,message2,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
		 message1 = null;
		 fileMessage = null;
		 message2 = null;
		 message3 = null;
		 totalMessage = null;
		 if(choice == JOptionPane.OK_OPTION) return true;
		 else return false;
		}
	 //warnings are currently disabled by the user
	 //always accept the selected master frame
	 else return true;
	}
	
/**
 * Asks whether a dark with a different exposure time may still be used. When a MasterBias was
 * matched and dark scaling is on, it accepts at once with no dialog. When a bias was matched but
 * scaling is off, the text also suggests enabling scaling. With warnings off it accepts in every
 * case.
 */
private boolean warnExposureMismatch(double selectedDarkExposure, String frameType, boolean localBiasMatched, boolean localDarkScaling)
	{
	 String fileMessage;
	 if(showWarnings)
		{
		 String message1;
		 String message2 = "WARNING: the exposure time of the "+frameType+" does not match the exposure time of the "+this.frameType+" frame";
		 message1 = "";
		 if(localBiasMatched)
		 	{
			 //dark scaling is on: accept this dark frame
			 if(localDarkScaling) return true;
			 // Reached only when warnings are on, a bias was matched and dark scaling is off. This
			 // branch and the one below differ only in that extra hint and in naming a
			 // MasterDarkFlat for flats.
			 if(this.frameType.equals(AstroPixelProcessor.frameTypes[0]))
			 	{
				 message1 = "To be able to perform accurate light frame calibration,"+System.lineSeparator()+"the provided light frame needs to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, or"+System.lineSeparator()+" - a MasterDark of the same exposure time as the light frame, or"+System.lineSeparator()+" - both (needed for dark frame scaling)"+System.lineSeparator()+System.lineSeparator()+"Please enable dark scaling to solve this."+System.lineSeparator()+System.lineSeparator();
				}
			 else if (this.frameType.equals(AstroPixelProcessor.frameTypes[1]))
			 	{
			 	message1 = "To be able to perform accurate flat-field calibration,"+System.lineSeparator()+"the provided flat frame needs to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, or"+System.lineSeparator()+" - a MasterDarkFlat of the same exposure time as the flat frame, or"+System.lineSeparator()+" - both (needed for dark frame scaling)"+System.lineSeparator()+System.lineSeparator()+"Please enable dark scaling to solve this."+System.lineSeparator()+System.lineSeparator();
			 	}
		 	}
		 else
		 	{
			 if(this.frameType.equals(AstroPixelProcessor.frameTypes[0]))
			 	{
				 message1 = "To be able to perform accurate light frame calibration,"+System.lineSeparator()+"the provided light frame needs to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, or"+System.lineSeparator()+" - a MasterDark of the same exposure time as the light frame, or"+System.lineSeparator()+" - both (needed for dark frame scaling)"+System.lineSeparator()+System.lineSeparator();
				}
			 else if (this.frameType.equals(AstroPixelProcessor.frameTypes[1]))
			 	{
			 	message1 = "To be able to perform accurate flat-field calibration,"+System.lineSeparator()+"the provided flat frame needs to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, or"+System.lineSeparator()+" - a MasterDark of the same exposure time as the flat frame, or"+System.lineSeparator()+" - both (needed for dark frame scaling)"+System.lineSeparator()+System.lineSeparator();
			 	}
		 	}
		 fileMessage = "The "+frameType+" has an exposure time of : "+selectedDarkExposure+System.lineSeparator()+System.lineSeparator()+"and the "+this.frameType+"frame has an exposure time of : "+this.exposureTime+System.lineSeparator()+System.lineSeparator();
		 String message3 =  "Click on OK to disregard this warning and still use the "+frameType+","+System.lineSeparator()+"or click on CANCEL to NOT use this "+frameType+".";
		 String totalMessage = message2+System.lineSeparator()+System.lineSeparator()+message1+fileMessage+message3;
		 JTextArea area = new JTextArea();
		 area.setFont(AstroPixelProcessor.textFont);
		 area.setBackground(Color.DARK_GRAY);
		 area.setForeground(new Color(204,255,255));
		 area.setText(totalMessage);
		 int choice=JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,area,message2,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
		 message1 = null;
		 fileMessage = null;
		 message2 = null;
		 message3 = null;
		 totalMessage = null;
		 if(choice == JOptionPane.OK_OPTION) return true;
		 else return false;
		}
	 //warnings are currently disabled by the user
	 //always accept the selected dark frame
	 else return true;

	}
	
	private boolean warnInstrumentMismatch(String frameInstr, String frameType)
	{
	 String fileMessage;
	 if(showWarnings)
		{
	 	String message1 = "To be able to perform accurate Bad Pixel correction,"+System.lineSeparator()+"the provided "+this.frameType+" frame needs to be corrected by a Bad Pixel Map"+System.lineSeparator()+System.lineSeparator()+"created from darks and/or flats shot with the exact same camera."+System.lineSeparator()+System.lineSeparator()+"Are you sure that this is the correct Bad Pixel Map?"+System.lineSeparator()+System.lineSeparator();
		 fileMessage = "The "+frameType+" has an instrument name of : "+frameInstr+System.lineSeparator()+System.lineSeparator()+"and the "+this.frameType+" frame has an instrument name of : "+this.instrumentName+System.lineSeparator()+System.lineSeparator();
		 String message2 = "WARNING: the instrument name of the "+frameType+" does not match the instrument name of the "+this.frameType+" frame";
		 String message3 =  "Click on OK to disregard this warning and still use the "+frameType+","+System.lineSeparator()+"or click on CANCEL to NOT use this "+frameType+".";
		 String totalMessage = message2+System.lineSeparator()+System.lineSeparator()+message1+fileMessage+message3;
		 JTextArea area = new JTextArea();
		 area.setFont(AstroPixelProcessor.textFont);
		 area.setBackground(Color.DARK_GRAY);
		 area.setForeground(new Color(204,255,255));
		 area.setText(totalMessage);
		 int choice=JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,area,message2,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
		 message1 = null;
		 fileMessage = null;
		 message2 = null;
		 message3 = null;
		 totalMessage = null;
		 if(choice == JOptionPane.OK_OPTION) return true;
		 else return false;
		}
	 //warnings are currently disabled by the user
	 //always accept the selected Bad Pixel Map frame
	 else return true;
	}
	
/**
 * Shows information only, with no choice. matchFrames sets flatWarningShown after calling it even
 * when warnings are off and nothing was shown, so no later flat frame sees it until resetCache
 * runs.
 */
private void warnFlatCalibrationCritical()
	{
	if(showWarnings)
		{
		String message1 = "To be able to perform accurate flat-field calibration,"+System.lineSeparator()+"the provided flats need to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, of the same ISO/gain value as the flat frame, or"+System.lineSeparator()+" - a MasterDarkFlat of the same ISO/gain value and the same exposure time as the flat frame, or"+System.lineSeparator()+" - both "+System.lineSeparator()+System.lineSeparator();
	 	String message2 = "CRITICAL WARNING: flat-field calibration can not be performed correctly!";
	 	String totalMessage = message2+System.lineSeparator()+System.lineSeparator()+message1;
	 	JTextArea area = new JTextArea();
		area.setFont(AstroPixelProcessor.textFont);
	 	area.setBackground(Color.DARK_GRAY);
	 	area.setForeground(new Color(204,255,255));
	 	area.setText(totalMessage);
	 	JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame,area,message2,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
	 	message1 = null;
		message2 = null;
	 	totalMessage = null;
	 	}
	}

/**
 * Asks whether a MasterFlat may still be applied to a light frame that has neither MasterBias nor
 * MasterDark, and its answer becomes lightCalibrationAccepted. With warnings off it returns true,
 * so the MasterFlat is kept.
 */
private boolean warnLightFlatCritical()
	{
	if(showWarnings)
		{
		String message1 = "To be able to perform accurate flat-field calibration,"+System.lineSeparator()+"the provided lights need to be calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, of the same ISO/gain value as the light frame, or"+System.lineSeparator()+" - a MasterDark of the same ISO/gain value and the same exposure time as the light frame, or"+System.lineSeparator()+" - both "+System.lineSeparator()+System.lineSeparator()+"in addition to a MasterFlat calibrated by either "+System.lineSeparator()+System.lineSeparator()+" - a MasterBias, of the same ISO/gain value as the flat frame, or"+System.lineSeparator()+" - a MasterDarkFlat of the same ISO/gain value and the same exposure time as the flat frame, or"+System.lineSeparator()+" - both "+System.lineSeparator()+System.lineSeparator();
		String message2 = "CRITICAL WARNING: flat-field calibration can not be performed correctly!";
		String message3 =  "Click on OK to disregard this warning and still use the MasterFlat,"+System.lineSeparator()+"or click on CANCEL to NOT use this MasterFlat.";
		String totalMessage = message2+System.lineSeparator()+System.lineSeparator()+message1+message3;
		 JTextArea area = new JTextArea();
		 area.setFont(AstroPixelProcessor.textFont);
		 area.setBackground(Color.DARK_GRAY);
		 area.setForeground(new Color(204,255,255));
		 area.setText(totalMessage);
		 int choice=JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,area,message2,JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,AstroPixelProcessor.dialogIcon);
		 message1 = null;
		 message2 = null;
		 message3 = null;
		 totalMessage = null;
		 if(choice == JOptionPane.OK_OPTION) return true;
		 else return false;
		}
	 //warnings are currently disabled by the user
	 //always accept the selected MasterFlat frame
	 else return true;
	}
	
/**
 * The stages run in a fixed order: the bias result feeds matchDark, and the bias and dark results
 * decide the flat checks. A null return means the worker was cancelled between stages. It does not
 * mean that no master frames were found; that case is an array of nulls.
 */
protected Object[] matchFrames()
	{
	boolean biasMatched = false;
        boolean darkMatched = false;
	boolean flatMatched = false;
	//selected MasterBias, MasterDark, MasterFlat and Bad Pixel Map, returned to the caller
	Object[] results = new Object[8]; 
	
	//BIAS FRAME INSPECTION
	Object[] biasChoice = matchBias(biasFrames, isoGain, width, height, frameFile, frameType);
	results[0] = biasChoice[0];
	results[1] = biasChoice[1];
        biasChoice = null;
	// A stage counts as matched only when it returns a file. A remembered rejection or a cancelled
	// warning therefore also leaves the flag false.
	if(results[0] != null) biasMatched = true;
	
	if(isCancelled()) return null;
	
	//DARK FRAME INSPECTION
	Object[] darkChoice = matchDark(darkFrames, isoGain, exposureTime, width, height, frameFile, frameType, biasMatched);
	results[2] = darkChoice[0];
	results[3] = darkChoice[1];
        darkChoice = null;
	if(results[2] != null) darkMatched = true;
	
	if(isCancelled()) return null;
		
	//show a critical warning once when a flat frame has neither a MasterBias nor a MasterDarkFlat
	if(frameType.equals(AstroPixelProcessor.frameTypes[1]) && !flatWarningShown && !biasMatched && !darkMatched)
		{
		warnFlatCalibrationCritical();
		flatWarningShown = true;
		}
	
	//FLAT FRAME INSPECTION
	Object[] flatChoice = matchFlat(flatFrames, isoGain, width, height, frameFile, frameType);
	results[4] = flatChoice[0];
	results[5] = flatChoice[1];
        flatChoice = null;
	if(results[4] != null) flatMatched = true;
        // Only light frames get this check. The first light frame lacking both MasterBias and
        // MasterDark asks the question, and every later such light frame reuses the stored answer.
        // For example, if the user clicks CANCEL for the first such light,
        // lightCalibrationAccepted is false, and every later light lacking both bias and dark
        // silently loses its MasterFlat. Light frames with a bias or dark keep their MasterFlat
        // regardless.
        if(flatMatched && frameType.equals(AstroPixelProcessor.frameTypes[0]))
                {
                 //light frame without MasterBias and MasterDark: ask once whether the MasterFlat may still be used
                 if(!lightFlatWarningShown && !biasMatched && !darkMatched)
                    {
                     // The answer is stored in the static flag before the question is marked as
                     // asked, so the branch below can replay it for later frames.
                     lightCalibrationAccepted = warnLightFlatCritical();
                     if(!lightCalibrationAccepted)
                            {
                             results[4] = null;
                             results[5] = null;
                             }
                    lightFlatWarningShown = true;
                    }
                //light calibration was not accepted by user: don't use MasterFlat
                else if(!biasMatched && !darkMatched && !lightCalibrationAccepted)
                        {
                         results[4] = null;
                         results[5] = null;
                         }
                }
	if(isCancelled()) return null;
	
	//BAD PIXEL MAP INSPECTION
	Object[] badPixelMapChoice = matchBadPixelMap(badPixelFrames, instrumentName, width, height, frameFile, frameType);
	results[6] = badPixelMapChoice[0];
	results[7] = badPixelMapChoice[1];
        badPixelMapChoice = null;
	
	return results;
	}
	
   /**
    * Runs on the event dispatch thread after the background step. get() rethrows what
    * doInBackground threw: an ExecutionException is shown through WorkerErrorDialog, while
    * interruption and cancellation are ignored. The computed array stays held by the SwingWorker,
    * so callers can still obtain it through get().
    */
   @Override
   public void done()
	{
	try
		{ get(); }
	catch(InterruptedException e)
		{
		}
	catch(ExecutionException e)
		{
		 WorkerErrorDialog.showWorkerError(e, new String("MasterCalibrationFrameMatcher"));
		}
	catch(CancellationException e)
		{
		}
	// Drops this worker's references to the candidate lists, dialog components and frame details
	// once the result is final.
	summaryArea = null;
	messageArea = null;
	choiceBox = null;
	biasFrames = null;
	darkFrames = null;
	flatFrames = null;
	badPixelFrames = null;
	instrumentName = null;
	frameFile = null;
	frameType = null;
	}

	
  /**
   * Entries are read as {File, a second value passed through unchanged, Double ISO/gain, Integer
   * width, Integer height}. After the dimension filter, no candidate gives null and one candidate
   * is used as is. With several, the first with equal ISO/gain in list order wins; failing that, a
   * remembered choice keyed on this frame's ISO/gain and dimensions is used, and finally the user
   * is asked.
   */
  private Object[] matchBias(ArrayList frameArray,
  					double isoGain,
  					int width,
  					int height,
  					File frameFile,
  					String frameType)
  	{
  	 //array to hold Master Bias frames with matching image dimensions
  	 ArrayList matchedMasterBiasFrames = new ArrayList();
  	 // The later steps see only this filtered list, so dialog labels and the selected combo box
  	 // index refer to it, not to frameArray.
  	 int frameCount = frameArray.size();
  	 for(int i=0;i<frameCount;i++)
  	 	{
  	 	 Object[] masterBiasFrame =(Object[]) frameArray.get(i);
  	 	 int imageWidth = (Integer)masterBiasFrame[3];
  	 	 int imageHeight = (Integer)masterBiasFrame[4];
	 	 if((imageWidth == width) && (imageHeight == height)) 
	 	 	{
	 	 	 matchedMasterBiasFrames.add(masterBiasFrame);
	 	 	} 
          	 masterBiasFrame = null;
  	 	}
  	 ArrayList biasFrames = matchedMasterBiasFrames;
  	 matchedMasterBiasFrames = null;
  	
  	 // The two-slot answer is null/null whenever no MasterBias is to be used.
  	 Object[] masterBiasDetails = new Object[2];
  	 boolean matching = false;
  	 int allocLength = biasFrames.size();
  	
  	 if(allocLength == 0)
  	 	{
  	 	 masterBiasDetails[0] = null;
  	 	 masterBiasDetails[1] = null;
  	 	 return masterBiasDetails;
  	 	}
  	
  	 //only one MasterBias frame found
  	 if(allocLength == 1)
  	 	{
  	 	 Object[] mbfs = (Object[]) biasFrames.get(0);
  	 	 masterBiasDetails[0] = mbfs[0];
  	 	 masterBiasDetails[1] = mbfs[1];
  	 	 int frameWidth = (Integer)mbfs[3];
  	 	 int frameHeight = (Integer)mbfs[4];
  	 	 mbfs = null;
  	 	 if(frameWidth == width && frameHeight == height) return masterBiasDetails;
  	 	 masterBiasDetails[0] = null;
  	 	 masterBiasDetails[1] = null;
  	 	 return masterBiasDetails;
  	 	}
  	 
  	 //multiple MasterBias frames found: look for one with the same ISO/gain value
  	 //ISO/gain values are rounded to five decimals before comparing
  	 for(int i=0;i<allocLength;i++)
  	 	{
  	 	 Object[] maDetails = (Object[])(biasFrames.get(i));
  	 	 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)maDetails[2]).doubleValue());
  	 	 int imageWidth = (Integer)maDetails[3];
  	 	 int imageHeight = (Integer)maDetails[4];
  	 	 if ((roundedIsoGain == isoGain) && (imageWidth == width) && (imageHeight == height))
  	 	 	{
  	 	 	 masterBiasDetails[0] = maDetails[0];
  	 	 	 masterBiasDetails[1] = maDetails[1];
  	 	 	 maDetails = null;
  	 	 	 matching = true;
  	 	 	 break;
  	 	 	}
  	 	 maDetails = null;
  	 	}
  	 if(matching) return masterBiasDetails;
  	 
  	 //reuse a choice the user made earlier for this ISO/gain value and these image dimensions
  	 for(int j=0;j<biasChoices.size();j++)
  	 	{
  	 	 Object[] localBiasChoice = (Object[])biasChoices.get(j);
  	 	 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)localBiasChoice[2]).doubleValue());
  	 	 int imageWidth = (Integer)localBiasChoice[3];
  	 	 int imageHeight = (Integer)localBiasChoice[4];
  	 	 if((roundedIsoGain == isoGain) && (imageWidth == width) && (imageHeight == height))
  	 	 	{
  	 	 	 boolean isoGainAccepted = (Boolean)localBiasChoice[5];
  	 	 	 if(isoGainAccepted == false)
  	 	 	 	{
  	 	 	 	 masterBiasDetails[0] = null;
  	 	 	 	 masterBiasDetails[1] = null;
  	 	 	 	}
  	 	 	 else
  	 	 	 	{
  	 	 	 	 masterBiasDetails[0] = localBiasChoice[0];
  	 	 	 	 masterBiasDetails[1] = localBiasChoice[1];
  	 	 	 	}
  	 	 	 localBiasChoice = null;
  	 	 	 matching = true;
  	 	 	 break;
  	 	 	}
  	 	 localBiasChoice = null;
  	 	}
  	 if(matching) return masterBiasDetails;
  	 
  	 //ask the user which MasterBias to use
  	 String[] filenameMasterBiasArray = new String[allocLength];
  	 for(int j=0;j<allocLength;j++)
  	 	{
  	 	 Object[] maDetails = (Object[])(biasFrames.get(j));
  	 	 // Labels follow the order of the filtered list, which lets the selected combo box index
  	 	 // pick the entry directly after OK.
  	 	 filenameMasterBiasArray[j] = ((File)maDetails[0]).getName()+" - ISO/gain: "+Double.toString(RoundingUtil.roundToFiveDecimals(((Double)maDetails[2]).doubleValue()))+" DIM: "+Integer.toString(((Integer)maDetails[3]).intValue())+"x"+Integer.toString(((Integer)maDetails[4]).intValue());
  	 	 maDetails = null;
  	 	}
	
         /*create dialog choicebox*/
  	 summaryArea = new JTextArea();
	 summaryArea.setFont(AstroPixelProcessor.textFont);
         summaryArea.setBackground(Color.DARK_GRAY);
         summaryArea.setForeground(new Color(204,255,255));
	
	 messageArea = new JTextArea();
	 messageArea.setFont(AstroPixelProcessor.textFont);
         messageArea.setBackground(Color.DARK_GRAY);
         messageArea.setForeground(new Color(204,255,255));
	 String messageToUser = "Please select the correct MasterBias for "+frameType+" frame: "+System.lineSeparator()+System.lineSeparator()+frameFile.toString()+System.lineSeparator()+System.lineSeparator()+"This frame has an ISO/gain value of: "+isoGain+System.lineSeparator()+"and dimensions of: "+width+"x"+height;
	 messageArea.setText(messageToUser);
	 JLabel l1 = new JLabel(""+System.lineSeparator());
	 choiceBox = new JComboBox(filenameMasterBiasArray);
	 choiceBox.setFont(AstroPixelProcessor.textFont);
         // Index 0 is preselected and its summary is filled in before the listener is attached, so
         // the summary is correct even if the user never changes the selection.
         choiceBox.setSelectedIndex(0);
         JLabel l2 = new JLabel(""+System.lineSeparator());
         summaryArea.setText("Selected MasterBias: "+System.lineSeparator()+System.lineSeparator()+(String)choiceBox.getItemAt(choiceBox.getSelectedIndex()));
         choiceBox.addActionListener(new MasterBiasSelectionListener(this));
         JLabel l3 = new JLabel(""+System.lineSeparator());
	 JCheckBox cb1 = new JCheckBox("apply to all "+frameType+" "+" frames with same ISO/gain value & dimensions");
         cb1.setFont(AstroPixelProcessor.textFont);
	 String dialogTitle = "Choose the correct MasterBias";
	 Object[] components = new Object[7];
	 components[0] = messageArea;
	 components[1] = l1;
	 components[2] = choiceBox;
         components[3] = l2;
         components[4] = summaryArea;
	 components[5] = l3;
	 components[6] = cb1;
	 // Blocks until the dialog closes. With OK_CANCEL_OPTION the result is OK, CANCEL or CLOSED,
	 // and the branches below cover each.
	 int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,components,dialogTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,AstroPixelProcessor.dialogIcon);
	
	 //CLOSED, CANCEL button: don't use MasterBias frame for calibration of this frame
	 if(n == JOptionPane.CLOSED_OPTION | n == JOptionPane.CANCEL_OPTION)
	 	{
	 	 masterBiasDetails[0] = null;
	 	 masterBiasDetails[1] = null;
	 	}
	
	 //OK button
	 else if(n == JOptionPane.OK_OPTION)
	 	{
	 	 Object[] maDetails =  (Object[])(biasFrames.get(choiceBox.getSelectedIndex()));
	 	 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)maDetails[2]).doubleValue());
	 	 int imageWidth = (Integer)maDetails[3];
	 	 int imageHeight = (Integer)maDetails[4];
	 	 boolean isoGainAccepted = true;
	 	 boolean dimensionsAccepted = true;
	 	 //ISO/gain value of selected Master Bias frame is NOT equal to that of the frame to calibrate
	 	 if(roundedIsoGain != isoGain)
	 	 	{ 
	 	 	 isoGainAccepted = warnIsoMismatch(roundedIsoGain, "MasterBias"); 
	 	 	}
	 	 //image dimensions of selected Master Bias frame are NOT equal to those of the frame to calibrate
	 	 if(imageWidth != width | imageHeight != height)
	 	 	{ 
	 	 	 dimensionsAccepted = warnDimensionMismatch(imageWidth, imageHeight, "MasterBias"); 
	 	 	}
	 	 // A dimension rejection overrides an accepted ISO/gain, so both the returned pair and the
	 	 // remembered flag reflect a rejection.
	 	 if(!dimensionsAccepted) isoGainAccepted = false;
	 	 //apply to all checkbox has been checked, remember the choice
	 	 if(cb1.isSelected() == true)
	 	 	{
	 	 	 Object[] tempBias = new Object[6];
	 	 	 tempBias[0] = maDetails[0];
	 	 	 tempBias[1] = maDetails[1];
	 	 	 tempBias[2] = isoGain;
	 	 	 tempBias[3] = width;
	 	 	 tempBias[4] = height;
	 	 	 tempBias[5] = isoGainAccepted;
	 	 	 biasChoices.add(tempBias);
	 	 	 tempBias = null;
	 	 	}
	 	 if(isoGainAccepted == false)
	 	 	{
	 	 	 masterBiasDetails[0] = null;
	 	 	 masterBiasDetails[1] = null;
	 	 	}
	 	 else
	 	 	{
	 	 	 masterBiasDetails[0] = maDetails[0];
	 	 	 masterBiasDetails[1] = maDetails[1];
	 	 	}
	 	 maDetails = null;
	 	}
	 // Clears the dialog fields so the next stage builds fresh components; messageArea is left for
	 // the next stage or for done.
	 filenameMasterBiasArray = null;
	 choiceBox = null;
         summaryArea = null;
         return masterBiasDetails;
  	}
  	
  /**
   * Follows the matchBias flow, with entries {File, a second value, Double ISO/gain, Double
   * exposure, Integer width, Integer height}. Automatic matching also requires an exposure time
   * within a widening tolerance. Remembered choices allow a ±1% exposure window or apply to all
   * flats. The OK path warns about ISO/gain and exposure separately, and biasMatched is passed on
   * to warnExposureMismatch.
   */
  private Object[] matchDark(ArrayList frameArray,
  					double isoGain,
  					double exposureTime,
                                       int width,
  					int height,
  					File frameFile,
  					String frameType,
                                        boolean biasMatched)
  	{
  	 //array to hold Master Dark frames with matching image dimensions
  	 ArrayList matchedMasterDarkFrames = new ArrayList();
  	 int frameCount = frameArray.size();
  	 for(int i=0;i<frameCount;i++)
  	 	{
  	 	 Object[] masterDarkFrame =(Object[]) frameArray.get(i);
  	 	 int imageWidth = (Integer)masterDarkFrame[4];
  	 	 // Dimensions sit in slots 4 and 5 here because slot 3 holds the exposure time.
  	 	 int imageHeight = (Integer)masterDarkFrame[5];
	 	 if((imageWidth == width) && (imageHeight == height))
	 	 	{
	 	 	 matchedMasterDarkFrames.add(masterDarkFrame);
	 	 	}
	 	 masterDarkFrame = null;
  	 	}
  	 ArrayList darkFrames = matchedMasterDarkFrames;
  	 matchedMasterDarkFrames = null;
  	
  	 Object[] masterDarkDetails = new Object[2];
  	 boolean matching = false;
  	 int allocLength = darkFrames.size();
  	
  	 if(allocLength == 0)
  	 	{
  	 	 masterDarkDetails[0] = null;
  	 	 masterDarkDetails[1] = null;
  	 	 return masterDarkDetails;
  	 	}
  	
  	 //only one MasterDark frame found
  	 if(allocLength == 1)
  	 	{
  	 	 Object[] mdfs = (Object[]) darkFrames.get(0);
  	 	 masterDarkDetails[0] = mdfs[0];
  	 	 masterDarkDetails[1] = mdfs[1];
  	 	 int frameWidth = (Integer)mdfs[4];
  	 	 int frameHeight = (Integer)mdfs[5];
  	 	 mdfs = null;
  	 	 if(frameWidth == width && frameHeight == height) return masterDarkDetails;
  	 	 masterDarkDetails[0] = null;
  	 	 masterDarkDetails[1] = null;
  	 	 return masterDarkDetails;
  	 	}
  	
  	 //multiple MasterDark frames found: look for one with the same ISO/gain value and a matching exposure time,
  	 //widening the exposure time tolerance step by step from 1% up to 75%
  	 for(int u=0;u<75;u++)
	 	{
	 	 double tolerance = 0.01+0.01*u;
  	 	 for(int i=0;i<allocLength;i++)
  	 		{
  	 	 	 Object[] mdfs = (Object[])(darkFrames.get(i));
         	 	 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)mdfs[2]).doubleValue());
         	 	 double roundedExposureTime = RoundingUtil.roundToFiveDecimals(((Double)mdfs[3]).doubleValue());
	 	 	 int imageWidth = (Integer)mdfs[4];
	 	 	 int imageHeight = (Integer)mdfs[5];
          		 // Since the tolerance peaks at 0.75, the lower bound can fall below zero only for
          		 // a negative exposure time, and clamping holds it at zero. For a zero exposure
          		 // time the window is [0, 0], so only a zero-exposure dark matches.
          		 double lowerLimit = (1-tolerance)*exposureTime;
          		 if(lowerLimit < 0)
          		 	{
          		 	 lowerLimit = 0;
          		 	}
			 if ((roundedIsoGain == isoGain) && (imageWidth == width) && (imageHeight == height) && (roundedExposureTime >= lowerLimit) && (roundedExposureTime <= (1+tolerance)*exposureTime))
			 	{
			 	 masterDarkDetails[0] = mdfs[0];
  	 	 	 	 masterDarkDetails[1] = mdfs[1];
  	 	 	 	 mdfs = null;
  	 	 	   	 matching = true;
               		 break;	
               		}
               	 mdfs = null;
               	 }
               	if(matching)
               		{
               		 break;
               		}
               	}
  	 if(matching) return masterDarkDetails;
  	 
  	 //reuse a choice the user made earlier in this session
  	 for(int j=0;j<darkChoices.size();j++)
  	 	{
  	 	 Object[] localDarkChoice = (Object[])darkChoices.get(j);
		 //flat frame and a MasterDarkFlat that was chosen for all flat frames
		 if(frameType.equals(AstroPixelProcessor.frameTypes[1]) && ((Boolean)localDarkChoice[7]).booleanValue())
		 	{
		 	 if(((Boolean)localDarkChoice[6]).booleanValue() == false)
		 	 	{
		 	 	 masterDarkDetails[0] = null;
		 	 	 masterDarkDetails[1] = null;
		 	 	}	
		 	 else
		 	 	{
		 	 	 masterDarkDetails[0] = localDarkChoice[0];
		 	 	 masterDarkDetails[1] = localDarkChoice[1];
		 	 	}
		 	 localDarkChoice = null;
		 	 matching = true;
		 	 break;
			}
		 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)localDarkChoice[2]).doubleValue());
		 double roundedExposureTime = RoundingUtil.roundToFiveDecimals(((Double)localDarkChoice[3]).doubleValue());
	         int imageWidth = (Integer)localDarkChoice[4];
	 	 int imageHeight = (Integer)localDarkChoice[5];
	         // This window is ±1% around the stored exposure of the earlier frame, not around this
	         // one. A choice made for a 120 s frame is reused for frames from 118.8 s to 121.2 s
	         // with equal ISO/gain and dimensions.
	         double lowerLimit = 0.99*roundedExposureTime;
          	 if(lowerLimit < 0)
          		{
          		 lowerLimit = 0;
          		}	 			 
	 	 if((roundedIsoGain == isoGain) && (imageWidth == width) && (imageHeight == height) && (exposureTime>=lowerLimit) && (exposureTime<=(1.01*roundedExposureTime)))
	 	 	{
	 	 	 if(((Boolean)localDarkChoice[6]).booleanValue() == false)
	 	 	 	{
	 	 	 	 masterDarkDetails[0] = null;
	 	 	 	 masterDarkDetails[1] = null;
	 	 	 	}
	 	 	 else
	 	 	 	{
                          	 masterDarkDetails[0] = localDarkChoice[0];
                          	 masterDarkDetails[1] = localDarkChoice[1];
	 	 	 	}
	 	 	 localDarkChoice = null;
		         matching = true;
                	 break;
	 	 	}
	 	 localDarkChoice = null;
	 	}
  	 if(matching) return masterDarkDetails;
  	 
  	 //ask the user which MasterDark to use
  	 String[] filenameMasterDarkArray = new String[allocLength];
  	 for(int j=0;j<allocLength;j++)
  	 	{
  	 	 Object[] mdfs = (Object[])(darkFrames.get(j));
  	 	 // Labels show the rounded ISO/gain and exposure time, so the user can compare them with
  	 	 // the values in the message text.
  	 	 filenameMasterDarkArray[j] = ((File)mdfs[0]).getName()+" - ISO/gain: "+Double.toString(RoundingUtil.roundToFiveDecimals(((Double)mdfs[2]).doubleValue()))+" exposure(s): "+Double.toString(RoundingUtil.roundToFiveDecimals(((Double)mdfs[3]).doubleValue()))+" DIM: "+Integer.toString(((Integer)mdfs[4]).intValue())+"x"+Integer.toString(((Integer)mdfs[5]).intValue());
  	 	 mdfs = null;
  	 	}
	
	 /*create dialog choicebox*/
	 summaryArea = new JTextArea();
	 summaryArea.setFont(AstroPixelProcessor.textFont);
	 summaryArea.setBackground(Color.DARK_GRAY);
	 summaryArea.setForeground(new Color(204,255,255));
		
	 messageArea = new JTextArea();
	 messageArea.setFont(AstroPixelProcessor.textFont);
	 messageArea.setBackground(Color.DARK_GRAY);
	 messageArea.setForeground(new Color(204,255,255));
	 String messageToUser = null;
	 if(frameType.equals(AstroPixelProcessor.frameTypes[0]))
                {
                 messageToUser = "Please select the correct MasterDark for light frame: "+System.lineSeparator()+System.lineSeparator()+frameFile.toString()+System.lineSeparator()+System.lineSeparator()+"This frame has an ISO/gain value of: "+isoGain+System.lineSeparator()+"and an exposure time of: "+exposureTime+" seconds"+System.lineSeparator()+"and dimensions of: "+width+"x"+height;
                }
         else if(frameType.equals(AstroPixelProcessor.frameTypes[1]))
                {
                 messageToUser = "Please select the correct MasterDarkFlat for flat frame: "+System.lineSeparator()+System.lineSeparator()+frameFile.toString()+System.lineSeparator()+System.lineSeparator()+"This frame has an ISO/gain value of: "+isoGain+System.lineSeparator()+"and an exposure time of: "+exposureTime+" seconds"+System.lineSeparator()+"and dimensions of: "+width+"x"+height;
                }
	 messageArea.setText(messageToUser);
	 JLabel l1 = new JLabel(""+System.lineSeparator());
	 choiceBox = new JComboBox(filenameMasterDarkArray);
	 choiceBox.setFont(AstroPixelProcessor.textFont);
         choiceBox.setSelectedIndex(0);
         JLabel l2 = new JLabel(""+System.lineSeparator());
         if(frameType.equals(AstroPixelProcessor.frameTypes[0]))
                {
                 summaryArea.setText("Selected MasterDark: "+System.lineSeparator()+System.lineSeparator()+(String)choiceBox.getItemAt(choiceBox.getSelectedIndex()));
                }
         else if(frameType.equals(AstroPixelProcessor.frameTypes[1]))
                {
                 summaryArea.setText("Selected MasterDarkFlat: "+System.lineSeparator()+System.lineSeparator()+(String)choiceBox.getItemAt(choiceBox.getSelectedIndex()));
                }
         choiceBox.addActionListener(new MasterDarkSelectionListener(this, frameType));
         JLabel l3 = new JLabel(""+System.lineSeparator());
	 JCheckBox cb1 = new JCheckBox("apply to all "+frameType+" frames with same ISO/gain & exposure value & dimensions"); 
         cb1.setFont(AstroPixelProcessor.textFont);
	 JCheckBox cb2 = null;
	 String dialogTitle = null;
	 Object[] components = null;
	 // The first frameTypes entry gets MasterDark wording and seven components; the second gets
	 // MasterDarkFlat wording and an eighth component, cb2.
	 if(frameType.equals(AstroPixelProcessor.frameTypes[0])) 
	 	{
	 	 dialogTitle = "Choose the correct MasterDark";
	 	 components = new Object[7];
	 	 components[0] = messageArea;
	 	 components[1] = l1;
	 	 components[2] = choiceBox;
                 components[3] = l2;
                 components[4] = summaryArea;
	 	 components[5] = l3;
	 	 components[6] = cb1;
		}
	 else if (frameType.equals(AstroPixelProcessor.frameTypes[1]))
	 	{
	 	 dialogTitle = "Choose the correct MasterDarkFlat";
	 	 // cb2 exists only for flat frames. Every later read of it is guarded by a frame-type test
	 	 // placed first in a && expression, which keeps a light frame's null cb2 from being
	 	 // dereferenced.
	 	 cb2 = new JCheckBox("apply to all "+frameType+" frames");
                 cb2.setFont(AstroPixelProcessor.textFont);
	 	 components = new Object[8];
	 	 components[0] = messageArea;
	 	 components[1] = l1;
	 	 components[2] = choiceBox;
                 components[3] = l2;
                 components[4] = summaryArea;
	 	 components[5] = l3;
	 	 components[6] = cb1;
	 	 components[7] = cb2;
		}
	 // Blocks until the dialog closes; OK, CANCEL and CLOSED are handled below.
	 int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,components,dialogTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,AstroPixelProcessor.dialogIcon);
	
	 //CLOSED, CANCEL button: don't use MasterDark frame for calibration of this frame
	 if(n == JOptionPane.CLOSED_OPTION | n == JOptionPane.CANCEL_OPTION)
	 	{
	 	 masterDarkDetails[0] = null;
	 	 masterDarkDetails[1] = null;
	 	}
		
	 //OK button
         else if(n == JOptionPane.OK_OPTION)
         	{
         	 // The dark comes from the dimension-filtered list, and its exposure time is compared
         	 // exactly in the checks below.
         	 Object[] localDarkChoice =  (Object[])(darkFrames.get(choiceBox.getSelectedIndex()));
         	 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)localDarkChoice[2]).doubleValue());
         	 double roundedExposureTime = RoundingUtil.roundToFiveDecimals(((Double)localDarkChoice[3]).doubleValue());
         	 int imageWidth = (Integer)localDarkChoice[4];
         	 int imageHeight = (Integer)localDarkChoice[5];
         	 boolean isoGainAccepted = true;
         	 boolean dimensionsAccepted = true;
         	 String masterDarkName = null;
         	 if(frameType.equals(AstroPixelProcessor.frameTypes[0]))
         	 	{
         	 	 masterDarkName = "MasterDark";		 
         	 	}
         	 else if(frameType.equals(AstroPixelProcessor.frameTypes[1]))
         	 	{
         	 	 masterDarkName = "MasterDarkFlat";
         	 	}
         	 //not equal isoGain value, equal exposure time
         	 if((roundedIsoGain != isoGain) && (roundedExposureTime == exposureTime))
         	 	{
         	 	 isoGainAccepted = warnIsoMismatch(roundedIsoGain, masterDarkName); 
         	 	}
         	 //equal isoGain value, not equal exposure time
         	 else if((roundedIsoGain == isoGain) && (roundedExposureTime != exposureTime))
         	 	{
         	 	 isoGainAccepted = warnExposureMismatch(roundedExposureTime, masterDarkName, biasMatched, darkScaling);
         	 	} 
         	 //not equal isoGain value, not equal exposure time
         	 else if((roundedIsoGain != isoGain) && (roundedExposureTime != exposureTime)) 
         	 	{ 
         	 	 boolean isoAccepted = warnIsoMismatch(roundedIsoGain, masterDarkName);
         	 	 boolean exposureAccepted = warnExposureMismatch(roundedExposureTime, masterDarkName, biasMatched, darkScaling);
         	 	 if(isoAccepted && exposureAccepted)
         	 	 	{
         	 	 	 isoGainAccepted = true;
         	 	 	}
         	 	 else
         	 	 	{
         	 	 	 isoGainAccepted = false;
         	 	 	} 
         	 	}
         	 if(imageWidth != width | imageHeight != height)
         	 	{ 
         	 	 dimensionsAccepted = warnDimensionMismatch(imageWidth, imageHeight, masterDarkName); 
         	 	}
         	 if(!dimensionsAccepted) isoGainAccepted = false;
         	 
         	 // cb1 stores an entry keyed on this frame's ISO/gain, exposure and dimensions. For
         	 // flats, ticking cb2 as well marks it for all flats. The stored flag includes
         	 // rejections, so a cancelled warning is replayed as "no dark" for later frames.
         	 if(cb1.isSelected() == true)
         	 	{
         	 	 Object[] tempDark = new Object[8];
		         tempDark[0] = localDarkChoice[0];
		         tempDark[1] = localDarkChoice[1];
         	 	 tempDark[2] = isoGain;
		         tempDark[3] = exposureTime;
		         tempDark[4] = width;
		         tempDark[5] = height;
		         tempDark[6] = isoGainAccepted;
         	 	 tempDark[7] = false;
		         //apply this MasterDarkFlat to all flat frames
		         if(frameType.equals(AstroPixelProcessor.frameTypes[1]) && cb2.isSelected()) tempDark[7] = true;
         	 	 darkChoices.add(tempDark);
         	 	 tempDark = null;
         	 	}
		 //only the apply to all flat frames checkbox has been checked
		 else if(frameType.equals(AstroPixelProcessor.frameTypes[1]) && cb2.isSelected() == true)
		 	{
		 	 Object[] tempDark = new Object[8];
		         tempDark[0] = localDarkChoice[0];
		         tempDark[1] = localDarkChoice[1];
         	 	 tempDark[2] = isoGain;
		         tempDark[3] = exposureTime;
		         tempDark[4] = width;
		         tempDark[5] = height;
		         tempDark[6] = isoGainAccepted;
		         tempDark[7] = true;
         	 	 darkChoices.add(tempDark);
         	 	 tempDark = null;
		 	}
		 if(isoGainAccepted == false)
			{
			 masterDarkDetails[0] = null;
			 masterDarkDetails[1] = null;
			}
		 else
			{
			 masterDarkDetails[0] = localDarkChoice[0];
			 masterDarkDetails[1] = localDarkChoice[1];
			}
		 localDarkChoice = null;
                }
	 filenameMasterDarkArray = null;
  	 choiceBox = null;
  	 summaryArea = null;
  	 return masterDarkDetails;
  	}
  	
  /**
   * Unlike the other stages, several candidates are never matched automatically by ISO/gain, and
   * the OK path raises no ISO/gain warning; a remembered choice or the user decides. A lone
   * candidate is still used directly. Entries are read as {File, a second value, Double ISO/gain,
   * Integer width, Integer height}.
   */
  private Object[] matchFlat( ArrayList frameArray, 
                             double isoGain, 
                             int width,
                             int height,  
                             File frameFile, 
                             String frameType)
  	{
  	 //array to hold Master Flat frames with matching image dimensions
  	 ArrayList matchedMasterFlatFrames = new ArrayList();
  	 int frameCount = frameArray.size();
	 for(int n=0;n<frameCount;n++)
		{
		 Object[] mbfs = (Object[])frameArray.get(n);
                 int imageWidth = (Integer)mbfs[3];
                 int imageHeight = (Integer)mbfs[4];
                 if((imageWidth == width) && (imageHeight == height)) 
                 	{
                 	 matchedMasterFlatFrames.add(mbfs);
                 	}
                 mbfs = null;
		}
         ArrayList masterFlatFrames = matchedMasterFlatFrames; 
         matchedMasterFlatFrames = null;

  	 Object[] masterFlatDetails = new Object[2];
  	 boolean matching = false;
	 int allocLength = masterFlatFrames.size();
  	
  	 if(allocLength == 0)
  	 	{
  	 	 masterFlatDetails[0] = null;
  	 	 masterFlatDetails[1] = null; 
  	 	 return masterFlatDetails;
  	 	}
  	
  	 //only one MasterFlat frame found
  	 if(allocLength == 1)
  	 	{
  	 	 Object[] mbfs = (Object[]) masterFlatFrames.get(0);
  	 	 masterFlatDetails[0] = mbfs[0];
  	 	 masterFlatDetails[1] = mbfs[1];
  	 	 int frameWidth = (Integer)mbfs[3];
  	 	 int frameHeight = (Integer)mbfs[4];	
  	 	 mbfs = null;
  	 	 if(frameWidth == width && frameHeight == height) return masterFlatDetails;
  	 	 masterFlatDetails[0] = null;
  	 	 masterFlatDetails[1] = null;
  	 	 return masterFlatDetails;
  	 	}
  	
  	 //multiple MasterFlat frames found: reuse a choice the user made earlier in this session
  	 for(int j=0;j<flatChoices.size();j++)
  	 	{
                 Object[] localFlatChoice = (Object[])flatChoices.get(j);
                 double roundedIsoGain = RoundingUtil.roundToFiveDecimals(((Double)localFlatChoice[2]).doubleValue());
                 int imageWidth = (Integer)localFlatChoice[3];
 	 	 int imageHeight = (Integer)localFlatChoice[4];
 	 	 // Keys are this frame's ISO/gain and dimensions, and a stored false flag returns null
 	 	 // without asking.
 	 	 if((roundedIsoGain == isoGain) && (imageWidth == width) && (imageHeight == height))
 	 	 	{
		         boolean flatAccepted = (Boolean)localFlatChoice[5];
		         if(flatAccepted == false)
		         	{
		         	 masterFlatDetails[0] = null;
		         	 masterFlatDetails[1] = null;
		         	}
		         else
		         	{
		         	 masterFlatDetails[0] = localFlatChoice[0];
		         	 masterFlatDetails[1] = localFlatChoice[1];
		         	}
		         localFlatChoice = null;
		         matching = true;
        		 break;
                	}
                 localFlatChoice = null;
	 	}
  	 if(matching) return masterFlatDetails;
  	        
  	 //ask the user which MasterFlat to use
  	 String[] filenameMasterFlatArray = new String[allocLength];
  	 for(int j=0;j<allocLength;j++)
	 	{
	 	 Object[] maDetails = (Object[])(masterFlatFrames.get(j));
	 	 filenameMasterFlatArray[j] = ((File)maDetails[0]).getName()+" - ISO/gain: "+Double.toString(RoundingUtil.roundToFiveDecimals(((Double)maDetails[2]).doubleValue()))+" DIM: "+Integer.toString(((Integer)maDetails[3]).intValue())+"x"+Integer.toString(((Integer)maDetails[4]).intValue());
	 	 maDetails = null;
	 	}
	
	 /*create dialog choicebox*/
  	 summaryArea = new JTextArea();
         summaryArea.setFont(AstroPixelProcessor.textFont);
         summaryArea.setBackground(Color.DARK_GRAY);
         summaryArea.setForeground(new Color(204,255,255));

	 messageArea = new JTextArea();
	 messageArea.setFont(AstroPixelProcessor.textFont);
         messageArea.setBackground(Color.DARK_GRAY);
         messageArea.setForeground(new Color(204,255,255));
	 String messageToUser = "Please select the correct MasterFlat for "+frameType+" frame: "+System.lineSeparator()+System.lineSeparator()+frameFile.toString()+System.lineSeparator()+System.lineSeparator()+"This frame has an ISO/gain value of: "+isoGain+System.lineSeparator()+"and dimensions of: "+width+"x"+height;
	 messageArea.setText(messageToUser);
	 JLabel l1 = new JLabel(""+System.lineSeparator()
	 );
	 choiceBox = new JComboBox(filenameMasterFlatArray);
	 choiceBox.setFont(AstroPixelProcessor.textFont);
         choiceBox.setSelectedIndex(0);
	 JLabel l2 = new JLabel(""+System.lineSeparator()
	 );
         summaryArea.setText("Selected MasterFlat: "+System.lineSeparator()+System.lineSeparator()+(String)choiceBox.getItemAt(choiceBox.getSelectedIndex()));
         choiceBox.addActionListener(new MasterFlatSelectionListener(this));
	 JLabel l3 = new JLabel(""+System.lineSeparator()
	 );
	 JCheckBox cb1 = new JCheckBox("apply to all "+frameType+" "+" frames with same ISO/gain value & dimensions");
         cb1.setFont(AstroPixelProcessor.textFont);
	 String dialogTitle = "Choose the correct MasterFlat";
	 Object[] components =  new Object[7];
	 components[0] = messageArea;
	 components[1] = l1;
	 components[2] = choiceBox;
         components[3] = l2;
         components[4] = summaryArea;
	 components[5] = l3;
	 components[6] = cb1;
	 // Blocks until the dialog closes; OK, CANCEL and CLOSED are handled below.
	 int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,components,dialogTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,AstroPixelProcessor.dialogIcon);
	
	 //CLOSED, CANCEL button: don't use MasterFlat frame for calibration of this frame
	 if(n == JOptionPane.CLOSED_OPTION | n == JOptionPane.CANCEL_OPTION)
	 	{
	 	 masterFlatDetails[0] = null;
	 	 masterFlatDetails[1] = null;
	 	}
	
	 //OK button
	 else if(n == JOptionPane.OK_OPTION)
	 	{
	 	 Object[] localFlatChoice =  (Object[])(masterFlatFrames.get(choiceBox.getSelectedIndex()));
	 	 int imageWidth = (Integer)localFlatChoice[3];
	 	 int imageHeight = (Integer)localFlatChoice[4];
	 	 boolean flatAccepted = true;
	 	 boolean dimensionsAccepted = true;
	 	 //apply to all checkbox has been checked, remember the choice
	 	 if(cb1.isSelected() == true)
	 	 	{
	 	 	 Object[] tempFlat = new Object[6];
	 	 	 tempFlat[0] = localFlatChoice[0];
	 	 	 tempFlat[1] = localFlatChoice[1];
	 	 	 tempFlat[2] = isoGain;
	 	 	 tempFlat[3] = width;
	 	 	 tempFlat[4] = height;
	 	 	 tempFlat[5] = flatAccepted;
	 	 	 flatChoices.add(tempFlat);
	 	 	 tempFlat = null;
	 	 	}
	 	 //image dimensions of selected Master Flat frame are NOT equal to those of the frame to calibrate
	 	 if(imageWidth != width | imageHeight != height)
	 	 	{ 
	 	 	 dimensionsAccepted = warnDimensionMismatch(imageWidth, imageHeight, "MasterFlat"); 
	 	 	}
	 	 if(!dimensionsAccepted) flatAccepted = false;
	 	 if(flatAccepted == false)
	 	 	{
	 	 	 masterFlatDetails[0] = null;
	 	 	 masterFlatDetails[1] = null;
	 	 	}
                 else
	 	 	{
	 	 	 masterFlatDetails[0] = localFlatChoice[0];
	 	 	 masterFlatDetails[1] = localFlatChoice[1];
	 	 	}		 	 	
	 	 localFlatChoice = null;
		}
	 filenameMasterFlatArray = null;
  	 choiceBox = null;
         summaryArea = null;
         return masterFlatDetails;
  	}
 
  /**
   * Works like matchBias but matches on the instrument name string instead of ISO/gain, with
   * entries {File, a second value, String instrument, Integer width, Integer height}. A lone
   * candidate is used whatever its instrument name.
   */
  private Object[] matchBadPixelMap(ArrayList frameArray,
  					String instrName,
      					int width,
  					int height,
  					File frameFile,
  					String frameType)
  	{
  	 //array to hold Bad Pixel Maps with matching image dimensions
  	 ArrayList matchedMasterBadPixelFrames = new ArrayList();
  	 int frameCount = frameArray.size();
  	 for(int i=0;i<frameCount;i++)
  	 	{
  	 	 Object[] masterBadPixelMapFrame =(Object[]) frameArray.get(i);
  	 	 int imageWidth = (Integer)masterBadPixelMapFrame[3];
  	 	 int imageHeight = (Integer)masterBadPixelMapFrame[4];
	 	 if((imageWidth == width) && (imageHeight == height)) 
	 	 	{
	 	 	 matchedMasterBadPixelFrames.add(masterBadPixelMapFrame);
	 	 	} 
          	 masterBadPixelMapFrame = null;
  	 	}
  	 ArrayList badPixelFrames = matchedMasterBadPixelFrames;
  	 matchedMasterBadPixelFrames = null;
  	
  	 Object[] masterBadPixelMapDetails = new Object[2];
  	 boolean matching = false;
  	 int allocLength = badPixelFrames.size();
  	
  	 if(allocLength == 0)
  	 	{
  	 	 masterBadPixelMapDetails[0] = null;
  	 	 masterBadPixelMapDetails[1] = null;
  	 	 return masterBadPixelMapDetails;
  	 	}
  	
  	 //only one Bad Pixel Map found
  	 if(allocLength == 1)
  	 	{
  	 	 Object[] bbfs = (Object[]) badPixelFrames.get(0);
  	 	 masterBadPixelMapDetails[0] = bbfs[0];
  	 	 masterBadPixelMapDetails[1] = bbfs[1];
  	 	 int imageWidth = (Integer)bbfs[3];
  	 	 int imageHeight = (Integer)bbfs[4];	
  	 	 bbfs = null;
  	 	 if(imageWidth == width && imageHeight == height) return masterBadPixelMapDetails;
  	 	 masterBadPixelMapDetails[0] = null;
  	 	 masterBadPixelMapDetails[1] = null;
  	 	 return masterBadPixelMapDetails;
  	 	}
  	
  	 //multiple Bad Pixel Maps found: look for one with the same instrument name
  	 for(int i=0;i<allocLength;i++)
  	 	{
  	 	 Object[] maDetails = (Object[])(badPixelFrames.get(i));
  	 	 String badPixelMapInstrumentName = (String)maDetails[2];
  	 	 int imageWidth = (Integer)maDetails[3];
  	 	 int imageHeight = (Integer)maDetails[4];
  	 	 // String.equals is case-sensitive and is called on the map's name, so a frame with a null
  	 	 // instrument name matches no map in this loop.
  	 	 if ((badPixelMapInstrumentName.equals(instrName)) && (imageWidth == width) && (imageHeight == height))
  	 	 	{
  	 	 	 masterBadPixelMapDetails[0] = maDetails[0];
  	 	 	 masterBadPixelMapDetails[1] = maDetails[1];
  	 	 	 maDetails = null;
  	 	 	 matching = true;
  	 	 	 break;
			}
		 maDetails = null;		
  	 	}
  	 if(matching) return masterBadPixelMapDetails;
  	 
  	 //reuse a choice the user made earlier for this instrument name and these image dimensions
  	 for(int j=0;j<badPixelChoices.size();j++)
  	 	{
                 Object[] localBadPixelMapChoice = (Object[])badPixelChoices.get(j);
                 String badPixelMapInstrumentName = (String)localBadPixelMapChoice[2];
                 int imageWidth = (Integer)localBadPixelMapChoice[3];
  	 	 int imageHeight = (Integer)localBadPixelMapChoice[4];
  	 	 // Objects.equals lets an entry stored with a null instrument name match a later frame
  	 	 // that also has none.
  	 	 if((Objects.equals(badPixelMapInstrumentName, instrName)) && (imageWidth == width) && (imageHeight == height))
  	 	 	{
		         boolean instrumentAccepted = ((Boolean)localBadPixelMapChoice[5]).booleanValue();
		         if(instrumentAccepted == false)
		         	{
		         	 masterBadPixelMapDetails[0] = null;
		         	 masterBadPixelMapDetails[1] = null;
		         	}
		         else
		         	{
		         	 masterBadPixelMapDetails[0] = localBadPixelMapChoice[0];
		         	 masterBadPixelMapDetails[1] = localBadPixelMapChoice[1];
		         	}
		         localBadPixelMapChoice = null;
        		 matching = true;
        		 break;
                	}
		 localBadPixelMapChoice = null;   
	 	}	
  	 if(matching) return masterBadPixelMapDetails;
  	 
  	 //ask the user which Bad Pixel Map to use
	 String[] filenameBadPixelMapArray = new String[allocLength];
	 for(int j=0;j<allocLength;j++)
		{
		 Object[] maDetails =  (Object[])(badPixelFrames.get(j));
		 // Labels include the instrument name so the user can tell apart maps of identical
		 // dimensions.
		 filenameBadPixelMapArray[j] = ((File)maDetails[0]).getName()+" - instrument: "+(String)maDetails[2]+" DIM: "+Integer.toString(((Integer)maDetails[3]).intValue())+"x"+Integer.toString(((Integer)maDetails[4]).intValue());
		 maDetails = null;
		}
	 //create dialog choicebox
	 summaryArea = new JTextArea();
	 summaryArea.setFont(AstroPixelProcessor.textFont);
      	 summaryArea.setBackground(Color.DARK_GRAY);
      	 summaryArea.setForeground(new Color(204,255,255));
	
	 messageArea = new JTextArea();
	 messageArea.setFont(AstroPixelProcessor.textFont);
      	 messageArea.setBackground(Color.DARK_GRAY);
      	 messageArea.setForeground(new Color(204,255,255));
	 String messageToUser = "Please select the correct Bad Pixel Map for "+frameType+" frame: "+System.lineSeparator()+System.lineSeparator()+frameFile.toString()+System.lineSeparator()+System.lineSeparator()+"This frame has an instrument name of: "+instrName+System.lineSeparator()+"and dimensions of: "+width+"x"+height;
	 messageArea.setText(messageToUser);
	 JLabel l1 = new JLabel(""+System.lineSeparator()
	 );
	 choiceBox = new JComboBox(filenameBadPixelMapArray);
	 choiceBox.setFont(AstroPixelProcessor.textFont);
         choiceBox.setSelectedIndex(0);
	 JLabel l2 = new JLabel(""+System.lineSeparator()
	 );
	 summaryArea.setText("Selected Bad Pixel Map: "+System.lineSeparator()+System.lineSeparator()+(String)choiceBox.getItemAt(choiceBox.getSelectedIndex()));
	 choiceBox.addActionListener(new BadPixelMapSelectionListener(this));
	 JLabel l3 = new JLabel(""+System.lineSeparator()
	 );
	 JCheckBox cb1 = new JCheckBox("apply to all "+frameType+" "+" frames with same instrument name & dimensions"); 
	 cb1.setFont(AstroPixelProcessor.textFont);
	 String dialogTitle = "Choose the correct Bad Pixel Map";
	 Object[] components = new Object[7];
	 components[0] = messageArea;
	 components[1] = l1;
	 components[2] = choiceBox;
         components[3] = l2;
         components[4] = summaryArea;
	 components[5] = l3;
	 components[6] = cb1;
		
	 // Blocks until the dialog closes; OK, CANCEL and CLOSED are handled below.
	 int n = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame,components,dialogTitle,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,AstroPixelProcessor.dialogIcon);
	
	 //CLOSED, CANCEL button: do nothing
	 if(n == JOptionPane.CLOSED_OPTION | n == JOptionPane.CANCEL_OPTION)
		{
		 masterBadPixelMapDetails[0] = null;
		 masterBadPixelMapDetails[1] = null;
		}
	
	 //OK button
	 else if(n == JOptionPane.OK_OPTION)
		{
		 Object[] localBadPixelMapChoice = (Object[])(badPixelFrames.get(choiceBox.getSelectedIndex()));
		 String badPixelMapInstrumentName = (String)localBadPixelMapChoice[2];
		 int imageWidth = (Integer)localBadPixelMapChoice[3];
		 int imageHeight = (Integer)localBadPixelMapChoice[4];
		 boolean instrumentAccepted = true;
		 boolean dimensionsAccepted = true;
		 
		 //selected Bad Pixel Map doesn't use the instrument name of the frame to calibrate
		 if(!badPixelMapInstrumentName.equals(instrName))
		 	{ 
		 	 instrumentAccepted = warnInstrumentMismatch(badPixelMapInstrumentName, "Bad Pixel Map"); 
		 	}
		 //image dimensions of selected Bad Pixel Map are NOT equal to those of the frame to calibrate
		 if(imageWidth != width | imageHeight != height)
		 	{ 
		 	 dimensionsAccepted = warnDimensionMismatch(imageWidth, imageHeight, "Bad Pixel Map"); 
		 	}
		 if(!dimensionsAccepted) instrumentAccepted = false;

		 // Unlike matchFlat, the entry is stored after both checks, so its flag records the final
		 // decision, including a rejection.
		 if(cb1.isSelected() == true)
                 	{
		 	 Object[] tempBadPixelMap = new Object[6];
                         tempBadPixelMap[0] = localBadPixelMapChoice[0];
                         tempBadPixelMap[1] = localBadPixelMapChoice[1];
                         tempBadPixelMap[2] = instrName;
                         tempBadPixelMap[3] = width;
                         tempBadPixelMap[4] = height;
                         tempBadPixelMap[5] = instrumentAccepted;
		 	 badPixelChoices.add(tempBadPixelMap);
		 	 tempBadPixelMap = null;
                 	}
		 
		 if(instrumentAccepted == false)
			{
			 masterBadPixelMapDetails[0] = null;
			 masterBadPixelMapDetails[1] = null;
			}	
		 else
			{
                         masterBadPixelMapDetails[0] = localBadPixelMapChoice[0];
                         masterBadPixelMapDetails[1] = localBadPixelMapChoice[1];
		 	}
		 localBadPixelMapChoice = null;
		}
	 filenameBadPixelMapArray = null;
	 choiceBox = null;
         summaryArea = null;
         return masterBadPixelMapDetails;
  	}
  	
  /**
   * SwingWorker entry point. The result is matchFrames' array, or null when cancelled between
   * stages, and it is what done's get() call receives.
   */
  @Override
  protected Object doInBackground()
  	{
  	 return matchFrames();
  	}
}
