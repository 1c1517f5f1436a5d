/*
 * Reads the profile file written by CameraProfileStore and turns it into choices for two combo
 * boxes held as static fields on AstroPixelProcessor, and into a camera matrix and coefficient
 * array for one chosen entry. Both methods first count the complete 27-token profiles, then read
 * the file again into one normalized line per profile. refreshDistortionModels labels each profile
 * as camera plus lens after a fixed first entry, and either creates both boxes or refills them,
 * keeping their selected positions. loadDistortionParams takes a label of that form and returns
 * the matching K and the 20 coefficients.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Scanner;

import javax.swing.JComboBox;

public class DistortionProfileLoader {

	public static void refreshDistortionModels() {
		
		File f = new File(CameraProfileStore.profilePath);
		
		String[] distortionModels;
		
		if (f.exists()) {
			
			int n = 0;
			
			// every profile consists of 27 tokens: camera, lens, 5 intrinsics and 20 distortion coefficients
			try {
				Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
				int count = 0;
				int firstNum = 0;
				while (scan.hasNext()) {
					scan.next();
					
					// n changes only when a group of 27 tokens completes, so a trailing partial
					// profile is never counted or stored.
					if (count == 26) {
						count = 0;
						n = firstNum + 1;
						firstNum++;
					} else count++;
				}
				scan.close();
				scan = null;
			} catch (FileNotFoundException e) {}
			
			// Sized by the first pass; the second pass stores one line per complete group.
			String[] loaded = new String[n];
			
			try {
				Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
				String profile = "";
				int firstNum = 0;
				int count = 0;
				while (scan.hasNext()) {
					
					if (count == 0) {
						profile = profile + scan.next();
					} else if ((count > 0) && (count < 2)) {
						profile = profile + " " + scan.next();
					} else {
						// Numeric tokens go through Double.valueOf, so the stored line holds
						// Java's formatting of each value.
						profile = profile + " " + Double.valueOf(scan.next());
					}
					
					if (count == 26) {
						loaded[firstNum] = profile;
						profile = "";
						firstNum++;
						count = 0;
					} else count++;
				}
				profile = null;
				scan.close();
				scan = null;
			} catch (FileNotFoundException e) {}
			
			String modelName;
			modelName = null;
			
			// Slot 0 is always the "no distortion model" entry, so profile i appears at combo
			// index i + 1.
			distortionModels = new String[1+loaded.length];
			distortionModels[0] = "no distortion model";
			int k = 0;
			for (int i = 0; i < loaded.length; i++) {
				
				k = i+1;
				
				modelName = "";
				
				// The label is the first two tokens, camera and lens, joined by one space, for
				// example "camA lensB"; loadDistortionParams later splits such a label to find the
				// profile.
				String[] data = loaded[i].split(" ");
				
				for (int j = 0; j < 2; j++) {
					if (j == 0) modelName = modelName + data[j]; else modelName = modelName + " " + data[j];
				} 
				
				distortionModels[k] = modelName;
			
				modelName = null;
				data = null;
			}
			k = 0;
			loaded = null;
			
		} else {
			distortionModels = new String[1];
			distortionModels[0] = "no distortion model";
		}
			
		// Both boxes are created together the first time; after that both are expected to exist
		// and are refilled in place.
		if ((AstroPixelProcessor.distortionModelComboBox == null) && (AstroPixelProcessor.undistortionProfileComboBox == null)) {
			
			AstroPixelProcessor.distortionModelComboBox = new JComboBox<String>(distortionModels);
			AstroPixelProcessor.distortionModelComboBox.setFont(AstroPixelProcessor.defaultFont);
			AstroPixelProcessor.distortionModelComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose the optical distortion model, use dynamic distortion correction (DDC) if you haven't saved the distortion profile of this camera and lens/telescope yet.</font></td></tr></table></html>");
			AstroPixelProcessor.distortionModelComboBox.setSelectedIndex(0);
			
			AstroPixelProcessor.undistortionProfileComboBox = new JComboBox<String>(distortionModels);
			AstroPixelProcessor.undistortionProfileComboBox.setFont(AstroPixelProcessor.defaultFont);
			AstroPixelProcessor.undistortionProfileComboBox.setToolTipText("<html><table cellpadding=\"20\"><tr><td width=\"800\" bgcolor=\"#404040\"><font color=\"ccffff\">Choose a camera profile for undistortion correction</font></td></tr></table></html>");
			AstroPixelProcessor.undistortionProfileComboBox.setSelectedIndex(0);
			
		} else {
			
			// The selection is kept by position: an old index of 3 with only 3 entries fails the
			// check and index 0 is selected, while -1, meaning no selection, passes and leaves the
			// box unselected.
			int selectedDM = AstroPixelProcessor.distortionModelComboBox.getSelectedIndex();
			AstroPixelProcessor.distortionModelComboBox.removeAllItems();
			for (int i = 0; i < distortionModels.length; i++) {
				AstroPixelProcessor.distortionModelComboBox.addItem(distortionModels[i]);
			}
			if (selectedDM < distortionModels.length) {
				AstroPixelProcessor.distortionModelComboBox.setSelectedIndex(selectedDM);
			} else {
				AstroPixelProcessor.distortionModelComboBox.setSelectedIndex(0);
			}
			selectedDM = 0;
			
			int selectedDM2 = AstroPixelProcessor.undistortionProfileComboBox.getSelectedIndex();
			AstroPixelProcessor.undistortionProfileComboBox.removeAllItems();
			for (int i = 0; i < distortionModels.length; i++) {
				AstroPixelProcessor.undistortionProfileComboBox.addItem(distortionModels[i]);
			}
			if (selectedDM2 < distortionModels.length) {
				AstroPixelProcessor.undistortionProfileComboBox.setSelectedIndex(selectedDM2);
			} else {
				AstroPixelProcessor.undistortionProfileComboBox.setSelectedIndex(0);
			}
			selectedDM2 = 0;
			
		}
		
		f = null;
		distortionModels = null;
		
	}
	
	/**
	 * Returns null when the profile file is missing; otherwise a two-element array of K (3x3) and
	 * the 20 coefficients, both left all zero when no profile matches.
	 */
	public static Object[] loadDistortionParams(String distortionModel) {
		
		File f = new File(CameraProfileStore.profilePath);
		
		if (f.exists()) {
			
			int n = 0;
			
			try {
				Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
				int count = 0;
				int firstNum = 0;
				while (scan.hasNext()) {
					scan.next();
						
					if (count == 26) {
						count = 0;
						n = firstNum + 1;
						firstNum++;
					} else count++;
				}
				scan.close();
				scan = null;
			} catch (FileNotFoundException e) {}
			
			String[] loaded = new String[n];
			
			try {
				Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
				String profile = "";
				int firstNum = 0;
				int count = 0;
				while (scan.hasNext()) {
					
					if (count == 0) {
						profile = profile + scan.next();
					} else if ((count > 0) && (count < 2)) {
							profile = profile + " " + scan.next();
						} else {
							profile = profile + " " + Double.valueOf(scan.next());
						}
					
					if (count == 26) {
						loaded[firstNum] = profile;
						profile = "";
						firstNum++;
						count = 0;
					} else count++;
					
				}
				profile = null;
				scan.close();
				scan = null;
			} catch (FileNotFoundException e) {}
			
			String profileText;
			profileText = null;
			
			Object[] distortionParams = new Object[2];
			
			double[][] K = new double[3][3];
			double[] dist = new double[20];
			
			for (int i = 0; i < loaded.length; i++) {
				
				profileText = "";
				
				String[] data = loaded[i].split(" ");
				// distortionModel needs at least two space-separated tokens; only the first two
				// are compared with each profile's camera and lens in file order, and the first
				// match wins.
				String[] dM = distortionModel.split(" ");
				
				if ((data[0].equals(dM[0])) && (data[1].equals(dM[1]))) {
					
					K[0][0] = Double.valueOf(data[2]);
					K[1][1] = Double.valueOf(data[3]);
					// K[2][2] is not stored in the file and is set to 1 only when a profile
					// matches.
					K[2][2] = 1.0;
					K[0][1] = Double.valueOf(data[4]);
					K[0][2] = Double.valueOf(data[5]);
					K[1][2] = Double.valueOf(data[6]);
					
					// Tokens 7 to 26 fill dist[0] to dist[19], after the 2 names and 5 intrinsics.
					for (int j = 0 + (2+5); j < data.length; j++) {
						dist[j-(2+5)] = Double.valueOf(data[j]);
					}
						
					profileText = K[0][0] + " " + K[1][1] + " " + K[0][1] + " " + K[0][2] + " " + K[1][2];
					for (int j = 0; j < dist.length; j++) {
						profileText = profileText + " " + dist[j];
					}
					
					break;
				} else {
					data = null;
					dM = null;
				}

			}
			
			loaded = null;
			
			distortionParams[0] = K;
			distortionParams[1] = dist;
			
			K = null;
			dist = null;
			profileText = null;
			
			return distortionParams;
			
		} else {
			return null;
		}
		
	}
	
}
