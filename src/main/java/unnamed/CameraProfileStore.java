/*
 * Asks the user for a camera and lens name and stores the given camera matrix and distortion
 * coefficients as one whitespace-separated line in a profile file in the user's home directory.
 * When the file exists it is read three times: to count complete 27-token profiles, to find one
 * with the same camera and lens, and to rebuild each profile as a line. The new profile then
 * replaces that match or is appended, and the whole list is written through a temporary file.
 * DistortionProfileLoader reads the same path and format.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CameraProfileStore {
	
	protected static final String profilePath = System.getProperty("user.home") + System.getProperty("file.separator") + "APP" + "-" + "cameraProfiles.txt";
	
	/**
	 * K must be at least 2x3, and distort should hold the 20 coefficients the readers expect,
	 * since every stored line is split back into fixed groups of 27 tokens.
	 */
	public static void saveCameraProfile(double[][] K, double[] distort) {

	 	JTextField camera = new JTextField(10);
	 	JTextField lens = new JTextField(10);
	 	JPanel details = new JPanel();
	    details.add(new JLabel("Please provide the details of this camera profile"));

	    details.add(new JLabel("camera:"));
	    details.add(camera);
	    details.add(new JLabel("lens:"));
	    details.add(lens);
	    
	    int result = JOptionPane.showConfirmDialog(AstroPixelProcessor.mainFrame, details, 
	               "Create camera profile", JOptionPane.OK_CANCEL_OPTION);

	    if (result == JOptionPane.OK_OPTION) {
	    	
	    	String profile;
	    	String line = "";
	    	String line2 = "";
	    	
	    	// All whitespace is removed because the file is split on whitespace, so a name like
	    	// "my cam" would become two tokens and shift every later profile. An empty entry gets
	    	// a placeholder so the line keeps its camera and lens tokens.
	    	line = camera.getText().replaceAll("\\s","");
	    	if (line.equals("")) line = "camera?";
	        
	    	line2 = lens.getText().replaceAll("\\s","");
	    	if (line2.equals("")) line2 = "lens?";
	    	
	    	// Only entries (0,0), (1,1), (0,1), (0,2) and (1,2) of K are kept, in that order; the
	    	// loader rebuilds the rest and sets K[2][2] to 1.
	    	String ks = K[0][0] + " " + K[1][1] + " " + K[0][1] + " " + K[0][2] + " " + K[1][2];
	    	String compacted = null;
	    	for (int i = 0; i < distort.length; i++) {
	    		if (i == 0) {
	    			compacted = "" + distort[i];
	    		} else {
	    			compacted = compacted + " " + distort[i];
	    		}
	    	}
	    	
	    	profile = line + " " + line2 + " " + ks + " " + compacted;
	    	ks = null;
	    	compacted = null;
	    	
	    	File f = new File(profilePath);

	    	if (f.exists()) {
	    	
	    	int n = 0;
	    	
	    	// every profile consists of 27 tokens: camera, lens, 5 intrinsics and 20 distortion coefficients
	    	try {
	    		Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
		    	int count = 0;
		    	int loadedProfiles = 0;
				while (scan.hasNext()) {
					scan.next();
					
					// Counts complete profiles only: 54 tokens give n = 2, and 60 tokens still
					// give 2 because the 6 surplus tokens are dropped.
					if (count == 26) {
						count = 0;
						n = loadedProfiles + 1;
						loadedProfiles++;
					} else count++;
				}
				scan.close();
				scan = null;
			} catch (FileNotFoundException e) {}

	    	boolean replace = false;
	    	// Integer.MAX_VALUE never equals an array index, so when nothing matches no slot is
	    	// overwritten.
	    	int replaceProfile = 2147483647;
	    	
	    	try {
		    	Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
		    	String savedCamera = null;
		    	String savedLens = null;
		    	int count = 0;
		    	int loadedProfiles = 0;
				while (scan.hasNext()) {
					String token = String.valueOf(scan.next());
					if (count == 0) {
						savedCamera = token;
					} else if (count == 1) {
				   		savedLens = token;
				   	} else if (count == 2) {
				   		// Checked on the third token of each group, once both names are known; the
				   		// loop stops at the first profile whose camera and lens equal the new ones
				   		// exactly.
				   		if (savedCamera.equals(line) && savedLens.equals(line2)) {
				   			replace = true;
				   			replaceProfile = loadedProfiles;
				   			break;
				   		}
				   	}
					
					if (count == 26) {
						count = 0;
						loadedProfiles++;
					} else count++;
				}
				savedCamera = null;
				savedLens = null;
				scan.close();
				scan = null;
		    } catch (FileNotFoundException e) {}
	    	
	    	String[] loaded = new String[n];
	    	
	    	try {
		    	Scanner scan = new Scanner(new BufferedReader(new FileReader(f)));
		    	String lastProfile = "";
		    	int count = 0;
		    	int loadedProfiles = 0;
				while (scan.hasNext()) {
					
					if (count == 0) {
						lastProfile = lastProfile + scan.next();
					} else if ((count > 0) && (count < 2)) {
							lastProfile = lastProfile + " " + scan.next();
						} else {
							// Tokens after the two names are parsed and re-appended as doubles, so
							// each line is rebuilt in Java's double format; a non-numeric token
							// here throws NumberFormatException.
							lastProfile = lastProfile + " " + Double.valueOf(scan.next());
						}
						
					if (count == 26) {
						loaded[loadedProfiles] = lastProfile;
						lastProfile = "";
						loadedProfiles++;
						count = 0;
					} else count++;
				}
				lastProfile = null;
				scan.close();
				scan = null;
		    } catch (FileNotFoundException e) {}
	    	
	    	n = 0;
	    	
	    	String[] saved = null;
	    	
	    	// A new camera and lens pair goes after all existing profiles, while a match is
	    	// overwritten in place so the order stays the same.
	    	if (replace == false) {
	    		saved = new String[loaded.length+1];
		    	int k = 0;
		    	for (int i = 0; i < saved.length; i++) {
		    		k = i;
		    		if (k == (saved.length-1)) {
		    			saved[k] = profile;
		    		} else {
		    			saved[k] = loaded[i];
		    		}
		    	}
		    	k = 0;
	    	} else {
	    		saved = new String[loaded.length];
		    	for (int i = 0; i < loaded.length; i++) {
		    		if (i == replaceProfile) {
		    			saved[i] = profile;
		    		} else saved[i] = loaded[i];
		    	}
	    	}
	    	loaded = null;
	    	
	    	// The whole file is rewritten from memory into a temporary file, which replaces the
	    	// saved profiles only once it has been written completely.
	    	File f2 = new File(profilePath + ".tmp");
	    	
			try (PrintWriter pw = new PrintWriter(new FileWriter(f2))) {
				for (int j = 0; j < saved.length; j++) {
					pw.println(saved[j]);
				}
				pw.close();
				// PrintWriter does not throw on write errors, so checkError is the only sign of a
				// failed write; throwing keeps an incomplete temporary file from replacing the
				// profiles.
				if (pw.checkError()) throw new IOException("writing " + f2 + " failed");
				Files.move(f2.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e1) {
				f2.delete();
				JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, "The camera profile could not be saved: " + e1.getMessage(),
						"Create camera profile", JOptionPane.ERROR_MESSAGE);
			}
			f = null;
			saved = null;
			f2 = null;
	    	
	    	replaceProfile = 0;
	    	
	    	} else {
	    		
	    		// Without an existing file, the new profile becomes its only line.
	    		try (PrintWriter pw = new PrintWriter(new FileWriter(f))) {
	    			pw.println(profile);
	    			pw.close();
	    		} catch (IOException e) {}
	    		
	    	}
	    	
	    	f = null;
	    	profile = null;
	    	
	    }
	    
	    result = -1;
	    camera = null;
	    lens = null;
	    details = null;
	    
	}

}
