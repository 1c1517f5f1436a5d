package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

/**
 * Swing listener that runs the star reducer command: it asks whether to import the current image,
 * makes sure a working directory is set, then starts a StarReducerTask on either that image or a
 * chosen file.
 */
public class MainWindow implements ActionListener {
	/**
	 * Static, so the import choice is shared by every instance; each star reducer command sets it
	 * again before it is read.
	 */
	private static boolean importCurrent;
    /**
     * Holds the current preview frame, copied only when the user agrees to import it, then handed
     * to StarReducerTask.
     */
    Object[] frame;
    ImageData imageData;
    /**
     * Whatever setControlsEnabled returned when the command began, passed back to it on each early
     * exit.
     */
    boolean controlsSaved;
    /**
     * Set by the ReductionRunner when the result is saved: the reduced image array that
     * StarReducerTask writes as <name>-sr. workDirectory is the directory it is saved into,
     * pendingFiles the files still to be listed.
     */
    Object[] resultData;
    File workDirectory;
    File[] pendingFiles;
    Object[] scratch;
    Object[] values;
    StarAnalyzer starAnalyzer;
    boolean analysisRunning;
    boolean busy;
	JToggleButton toggleButton;
	JLabel label;
	JButton button;
	JButton stopButton;
	JButton openButton;
	JProgressBar progressBar;
	JButton resetButton;
	JSlider slider;
	JSlider thresholdSlider;
    JSlider radiusSlider;
    JSlider strengthSlider;
    JSlider sharpnessSlider;
	JCheckBox checkBox; 
	File sourceFile;

    /**
     * called to process the star reducer button
     */

    @Override
	public void actionPerformed(ActionEvent action) {
        String arg = action.getActionCommand();
        // Any other action command is ignored, so this listener does nothing for other buttons.
        if ("starReduce".equals(arg)) {               	 
        	// With no preview frame loaded there is nothing to import, so the prompt is skipped
        	// and a file must be chosen.
        	if( PreviewFilterWorker.frame == null ) {
			    importCurrent = false;
        	} else {
				JTextArea messageArea = new JTextArea();
		        messageArea.setEditable(false);
		        messageArea.setFont(AstroPixelProcessor.textFont);
		        messageArea.setBackground(Color.DARK_GRAY);
		        messageArea.setForeground(new Color(204, 255, 255));
		        messageArea.append(System.lineSeparator() + System.lineSeparator());
		        messageArea.append("Do you want to import the current image into the star reducer tool?");
		        messageArea.append(System.lineSeparator() + System.lineSeparator());
				int answer = JOptionPane.showConfirmDialog(
						AstroPixelProcessor.mainFrame,messageArea,
		                "Import current image into the star reducer tool?",
		                JOptionPane.YES_NO_CANCEL_OPTION,
		                JOptionPane.QUESTION_MESSAGE,
		                AstroPixelProcessor.dialogIcon);
				// Only Yes copies the preview frame; No, Cancel and closing the dialog all leave
				// importCurrent false, so each of them goes on to the file chooser below.
				if (answer == JOptionPane.YES_OPTION) {
			        importCurrent = true;
			        frame = PreviewFilterWorker.frame;
		             
				} else if (answer == JOptionPane.NO_OPTION) {
			        importCurrent = false;
	
				} else if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
			        importCurrent = false;
	
				}
        	}
			        
			// set the controls

		    if(importCurrent) {
		        // The value returned here is passed back to setControlsEnabled on every early exit below,
		        // so controls can be put back as they were.
		        controlsSaved = IntegrationController.setControlsEnabled(false,true,true,true,false);
		    } else {
		        // The third flag is false here but true on the import path; it is the only flag
		        // that differs between the two calls.
		        controlsSaved = IntegrationController.setControlsEnabled(false,true,false,true,false);
		    }
			// Running workers are cancelled and the file selection cleared before any dialog, so
			// no earlier job competes with the new task.
			IntegrationController.cancelWorkers();
			IntegrationController.clearFileSelection();

			// deal with the working directory

			if(!IntegrationController.workDirectorySet) {
				JTextArea messageArea = new JTextArea();
		        messageArea.setEditable(false);
		        messageArea.setFont(AstroPixelProcessor.textFont);
		        messageArea.setBackground(Color.DARK_GRAY);
		        messageArea.setForeground(new Color(204, 255, 255));
		        messageArea.append(System.lineSeparator());
		        messageArea.append("Please choose a working directory");
		        messageArea.append(System.lineSeparator() + System.lineSeparator());
		        messageArea.append("APP will save temporary files and results in this directory");
		        messageArea.append(System.lineSeparator() + System.lineSeparator());
				JOptionPane.showMessageDialog(
		        		AstroPixelProcessor.mainFrame,messageArea,
		                "Choose a working directory",
		                JOptionPane.DEFAULT_OPTION,
		                AstroPixelProcessor.dialogIcon);	
				// doClick only fires the action of an enabled button, so the button is enabled for
				// the click and disabled again afterwards.
				AstroPixelProcessor.workDirectoryButton.setEnabled(true);
				AstroPixelProcessor.workDirectoryButton.doClick();
				AstroPixelProcessor.workDirectoryButton.setEnabled(false);
				// Checked again because the user may close the directory dialog without choosing;
				// in that case the controls are restored and nothing runs.
				if(!IntegrationController.workDirectorySet) {
					IntegrationController.setControlsEnabled(controlsSaved, false, false, true, false);
					return;
				}
			}
			if (importCurrent) {
				// Exactly one source is given to StarReducerTask: the in-memory frame with a null
				// file here, a file with a null frame below.
				StarReducerTask ls = new StarReducerTask(this, null, frame);
				ls.execute();
            } else {
				JFileChooser importfc = new JFileChooser();
				importfc.setDialogTitle("Please select the frame for the star reducer tool");
				importfc.setCurrentDirectory(IntegrationController.lastDirectory);
				new MacShortcutFixer().installMacShortcuts(importfc);
				importfc.setPreferredSize(IntegrationController.computeFrameSize());
				// Only one frame can be picked, so getSelectedFile below returns a single file.
				importfc.setMultiSelectionEnabled(false);
				int answer = importfc.showOpenDialog(AstroPixelProcessor.mainFrame);
				if (answer == JFileChooser.APPROVE_OPTION) {
					// Stored only when a file is approved, so the next chooser opens in the folder
					// last used.
					IntegrationController.lastDirectory = importfc.getCurrentDirectory();;
					File toImport = importfc.getSelectedFile();
					
					StarReducerTask ls = new StarReducerTask(this, toImport, null);
					ls.execute();
				} else {
			    	// Cancelling the chooser ends the command here and restores the controls, this
			    	// time with the second flag true rather than false as in the directory exit.
			    	IntegrationController.setControlsEnabled(controlsSaved, true, false, true, false);
				}
        	}
        }
    }

}
