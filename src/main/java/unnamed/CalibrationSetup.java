/*
 * Prepares registration inputs: it picks a reference frame, builds capped random samples of frame
 * indices per pair of ids, numbers those ids, and sets up the projection matrices.
 * collectReferenceCandidates reduces the selected frames to distinct instrument, pixel-count and
 * (when IntegrationController.filterSessionRows is set) channel tuples, and selectReferenceFrame
 * reads that list back. Both calls must see the same null-ness of filterSessionRows, because the
 * tuple layout depends on it. The three sample schedule builders turn rows of {id, id, frame
 * count} into rows of {id, id, int[] frame indices}, and computeIndexMapping numbers the ids of
 * such rows. buildProjection reads static state in IntegrationController and the
 * AstroPixelProcessor combo boxes and writes IntegrationController2.projectionLog; progress goes
 * to ConsolePanel and failures to a WarningDialog.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JTextArea;

/**
 * Holds only static methods and no fields; every input and result passes through parameters,
 * return values or static fields of other classes.
 */
public class CalibrationSetup {
	/**
	 * Returns one Object[] per distinct key over frames whose selectionData[x][6] flag is true;
	 * unlike selectReferenceFrame, frame type is not checked here. In filter mode an entry is
	 * {instrument, channelNames, pixels}, otherwise {instrument, pixels}, with pixels stored as a
	 * Long. Frames with equal keys collapse into the first, so three selected 6000 x 4000 frames
	 * from one camera give a single entry {camera, 24000000}.
	 */
	public static ArrayList collectReferenceCandidates (Object[][] frameData, Object[][] channelData, Object[][] selectionData) {
		ArrayList output1 = null;
		output1 = new ArrayList();
		// This null test picks the tuple layout, and selectReferenceFrame repeats the same test to
		// read the layout back.
		if (IntegrationController.filterSessionRows != null) {
			ConsolePanel.writeLine("4) REGISTER: determining suitable reference frame for registration and normalization..." + System.lineSeparator() + "4) REGISTER: bases on used instruments/camera's, image dimensions and channels...");
			for (int x=0; x<frameData.length; x++) {
				if ((boolean) selectionData[x][6] == true) {
					String y = ((File) frameData[x][2]).toString();
					String instrument = (String) frameData[x][12];
					int[] dimension = (int[]) frameData[x][14];
					// Casting the first factor makes the product long, so 50000 x 50000 =
					// 2,500,000,000 does not wrap around as an int product would.
					long pixels = (long) dimension[0] * dimension[1];
					String channel = null;
					// Every name is appended with a leading space, so channels L and R give " L
					// R"; names from several matching channelData rows follow in row order, and a
					// frame with no matching row keeps the empty string as its key part.
					String channelNames = "";
					for (int h=0; h<channelData.length; h++) {
						if (y.equals(((File) channelData[h][0]).toString()) && channelData[h][1] != null) {
							String[] z = (String[]) channelData[h][1];
							for (int g=0; g<z.length; g++) {
								channelNames = channelNames + " " + z[g];
							}
							channel = null;
						} 
					}
					boolean skip = false;
					// Linear search for an equal key; instrument.equals needs a non-null
					// instrument, and a duplicate keeps the entry first seen, so output order
					// follows frame order.
					for (int n=0; n<output1.size(); n++) {
						Object[] value = (Object[]) output1.get(n);
						String instrument2 = (String) value[0];
						String channel2 = (String) value[1];
						Long values2 = (Long) value[2];
						if (instrument.equals(instrument2) && pixels == values2.longValue() && channelNames.equals(channel2)) {
							skip = true;
							break;
						}
						value = null;
						instrument2 = null;
						channel2 = null;
						values2 = null;
					}
					if (skip == false) {
						Object[] combo = new Object[] {instrument, channelNames, pixels};
						output1.add(combo);
						combo = null;
					}
					y = null;
					channelNames = null;
				}
			}
		}
		else {
			// Without filter sessions the key ignores channels, and the pixel count sits at index
			// 1 instead of 2.
			ConsolePanel.writeLine("4) REGISTER: determining suitable reference frame for registration and normalization..." + System.lineSeparator() + "4) REGISTER: bases on used instruments/camera's and image dimensions...");
			for (int x=0; x<frameData.length; x++) {
				if ((boolean) selectionData[x][6] == true) {
					String instrument = (String) frameData[x][12];
					int[] dimension = (int[]) frameData[x][14];
					long pixels = (long) dimension[0] * dimension[1];
					String channel = null;
					boolean skip = false;
					for (int n=0; n<output1.size(); n++) {
						Object[] value = (Object[]) output1.get(n);
						String instrument2 = (String) value[0];
						Long pixels2 = (Long) value[1];      
						if (instrument.equals(instrument2) && pixels == pixels2.longValue()) {
							skip = true;
							break;
						}
						value = null;
						instrument2 = null;
						pixels2 = null;
					}
					if (skip == false) {
						Object[] combo = new Object[] {instrument, pixels};
						output1.add(combo);
						combo = null;
					}
				}
			}
		}
		return output1;
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns {referenceImage, indexRef, indexRegs}: the chosen frame's File and its row index
	 * twice. When nothing qualifies, referenceImage is null, indexRef holds the marker 999999 and
	 * indexRegs stays Integer.MAX_VALUE, so callers test those values. candidateData must come
	 * from collectReferenceCandidates under the same filterSessionRows state, because entries are
	 * read by position.
	 */
	public static Object[] selectReferenceFrame (ArrayList candidateData, Object[][] frameData, Object[][] channelData, Object[][] selectionData) {
		Object[] output1 = new Object[3];
		// 999999 marks "no frame" for both indexRef and lastvalue.
		int empty = 999999;
		File referenceImage = null;
		int indexRef = empty;
		int indexRegs = Integer.MAX_VALUE;
		if (IntegrationController.filterSessionRows != null) {
			if (candidateData.size() > 0) {
				String instrument = null;
				String channel = null;
				long cameraPixels = 0;
				// Keeps the candidate with the strictly largest pixel count, so the earliest wins
				// ties: {A, 16M}, {B, 24M}, {C, 24M} selects B. Candidates of 0 pixels never
				// qualify, leaving instrument null.
				for (int x=0; x<candidateData.size(); x++) {
					Object[] value = (Object[]) candidateData.get(x);
					long candidatePixels = (long) value[2];
					if (candidatePixels > cameraPixels) {
						instrument = (String) value[0]; 
						channel = (String) value[1];
						cameraPixels = candidatePixels;
					}
					value = null;
				}
				ConsolePanel.writeLine("4) REGISTER: scanned channels with most available pixels... ");
				ArrayList channelValues = new ArrayList();
				// Gathers every {instrument, channels} pair at that top pixel count, so the
				// channel preference below only chooses among the largest frames.
				for (int r=0; r<candidateData.size(); r++) {
					Object[] z = (Object[]) candidateData.get(r);
					if ((long) z[2] == cameraPixels) {
						String[] value3 = new String[2];
						value3[0] = (String) z[0];
						value3[1] = (String) z[1];
						channelValues.add(value3);
						value3 = null;
					}
					z = null;
				}
				// preferred channel order: luminance, green, hydrogen-alpha
				boolean finished = false;
				// Each preference pass takes the first matching pair in candidate order and stops;
				// if no pass matches, the pair chosen by the pixel scan stays in effect.
				for (int y=0; y<channelValues.size(); y++) {
					ConsolePanel.writeLine("4) REGISTER: checking for luminance channel... ");
					String[] value3 = (String[]) channelValues.get(y);
					String check = value3[1];
					String check2 = value3[0];
					// A match is a case-insensitive substring test against
					// IntegrationController.filterNames[0] or "lum", or an exact "l".
					if (check.toLowerCase().contains(IntegrationController.filterNames[0].toLowerCase()) || check.toLowerCase().contains("lum") || check.toLowerCase().equals("l")) {
						channel = check;
						instrument = check2;
						check = null;
						check2 = null;
						finished = true;
						ConsolePanel.writeLine("4) REGISTER: luminance channel found and will be preferred channel... ");
						break;
					}
					value3 = null;
					check = null;
					check2 = null;
				}
				if (finished == false) {
					for (int y=0; y<channelValues.size(); y++) {
						ConsolePanel.writeLine("4) REGISTER: luminance channel was not found, checking for green channel... ");
						String[] value3 = (String[]) channelValues.get(y);
						String check = value3[1];
						String check2 = value3[0];
						// Same test as for luminance, with filterNames[2], "gr" and an exact "g".
						if (check.toLowerCase().contains(IntegrationController.filterNames[2].toLowerCase()) || check.toLowerCase().contains("gr") || check.toLowerCase().equals("g")) {
							channel = check;
							instrument = check2;
							check = null;
							check2 = null;
							finished = true;
							ConsolePanel.writeLine("4) REGISTER: green channel found and will be preferred channel... ");
							break;
						}
						value3 = null;
						check = null;
						check2 = null;
					}
				}
				boolean maingood = false;
				if (finished == false) {
					for (int y=0; y<channelValues.size(); y++) {
						ConsolePanel.writeLine("4) REGISTER: green channel was not found, checking for Hydrogen-alpha channel... ");
						String[] value3 = (String[]) channelValues.get(y);
						String check = value3[1];
						String check2 = value3[0];
						// The inner alternatives use the non-short-circuit |, so all five contains
						// calls run; only the cost changes, not the result.
						if (check.toLowerCase().contains(IntegrationController.filterNames[4].toLowerCase()) || check.toLowerCase().contains("h-alpha") || check.toLowerCase().contains("h a") || check.toLowerCase().contains("h-a") || 
								(check.toLowerCase().contains("hydrogen-alfa")  |
								check.toLowerCase().contains("hydrogen-a")      | 
								check.toLowerCase().contains("hydrogen alpha")  |
								check.toLowerCase().contains("hydrogen alfa")   |
								check.toLowerCase().contains("hydrogen a")))    {
							channel = check;
							instrument = check2;
							check = null;
							check2 = null;
							maingood = true;
							ConsolePanel.writeLine("4) REGISTER: Hydrogen-alpha channel found and will be preferred channel... ");
							break;
						}
						value3 = null;
						check = null;
						check2 = null;
					}
				}
				channelValues = null;
				// Scores every frame against the chosen instrument, pixel count and channel
				// string. A frame of type frameTypes[0] with its selectionData[x][6] flag set and
				// equal keys takes selectionData[x][1] as score; any other frame of that type
				// scores -1.
				if (instrument != null && channel != null) {
					float score = -1;
					float min = 0;
					int lastvalue = empty;
					// min starts at 0 and rises to each new best, so only positive scores can win
					// and ties keep the earlier frame: scores 3.2, 5.1, 5.1 at rows 0 to 2 give
					// row 1.
					for (int x=0; x<frameData.length; x++) {
						int value = x;
						// A frame of another type leaves score at its previous value, which
						// already equals min or lost to it, so it can never replace the current
						// best.
						if (((String) frameData[x][1]).contains(AstroPixelProcessor.frameTypes[0])) {
							if ((boolean) selectionData[x][6] == true) {
								String instrument2 = (String) frameData[x][12];
								String y = ((File) frameData[x][2]).toString();
								int[] dimension = (int[]) frameData[x][14];
								long pixels = (long) dimension[0] * dimension[1];
								String channel2 = null;
								String channelNames = "";
								// Channel names are rebuilt exactly as in
								// collectReferenceCandidates, so the string comparison with
								// channel matches the stored key.
								for (int h=0; h<channelData.length; h++) {
									if (y.equals(((File) channelData[h][0]).toString()) && channelData[h][1] != null) {
										String[] z = (String[]) channelData[h][1];
										for (int g=0; g<z.length; g++) {
											channelNames = channelNames + " " + z[g];
										}
										channel2 = null;
									} 
								}
								if (instrument2.equals(instrument) && pixels == cameraPixels && channelNames.equals(channel)) {
									score = (float) selectionData[x][1];
								}
								else {
									score = -1;
								}
								instrument2 = null;
								y = null;
								channelNames = null;
							}
							else {
								score = -1;
							}
						}
						if (score > min) {
							min = score;
							lastvalue = value;
						}
					}
					// indexRef takes lastvalue even when it is still the marker, while indexRegs
					// and referenceImage change only on success.
					indexRef = lastvalue;
					if (lastvalue != empty) {
						indexRegs = lastvalue;
						referenceImage = (File) frameData[indexRegs][2];
						// cameraPixels / 1000000.0 rounded gives megapixels, so 24,000,000 pixels
						// log as 24.
						ConsolePanel.writeLine("4) REGISTER: setting a new reference frame: from instrument " + instrument + System.lineSeparator() + "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round((cameraPixels/1000000.0)) + " megapixels" + System.lineSeparator() + "4) REGISTER: setting a new reference frame: from channel " + channel + System.lineSeparator() + "4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File) frameData[indexRegs][2]).getName());
					}
				}
			}
		}
		else {
			// Without filter sessions the same steps run on {instrument, pixels} entries and the
			// channel preference is skipped.
			if (candidateData.size() > 0) {
				String instrument = null;
				long cameraPixels = 0;
				for (int x=0; x<candidateData.size(); x++) {
					Object[] value = (Object[]) candidateData.get(x);
					long candidatePixels = (long) value[1];
					if (candidatePixels > cameraPixels) {
						instrument = (String) value[0]; 
						cameraPixels = candidatePixels;
					}
					value = null;
				}
				if (instrument != null) {
					float score = -1;
					float min = 0;
					int lastvalue = empty;
					for (int x=0; x<frameData.length; x++) {
						int value = x;
						if (((String) frameData[x][1]).contains(AstroPixelProcessor.frameTypes[0])) {
							if ((boolean) selectionData[x][6] == true) {
								String instrument2 = (String) frameData[x][12];
								int[] dimension = (int[]) frameData[x][14];
								long pixels = (long) dimension[0] * dimension[1];
								String channel = null;
								if (instrument2.equals(instrument) && pixels == cameraPixels) {
									score = (float) selectionData[x][1];
								}
								else {
									score = -1;
								}
								instrument2 = null;
							}
							else {
								score = -1;
							}
						}
						if (score > min) {
							min = score;
							lastvalue = value;
						}
					}
					indexRef = lastvalue;
					if (lastvalue != empty) {
						indexRegs = lastvalue;
						referenceImage = (File) frameData[indexRegs][2];
						ConsolePanel.writeLine("4) REGISTER: setting a new reference frame: from instrument " + instrument + System.lineSeparator() + "4) REGISTER: setting a new reference frame: from pixelcount " + Math.round((cameraPixels/1000000.0)) + " megapixels" + System.lineSeparator() + "4) REGISTER: setting a new reference frame: based on star analysis results: " + ((File) frameData[indexRegs][2]).getName());
					}
				}
			}
		}
		// All three slots are filled even when no frame was found.
		output1[0] = referenceImage;
		output1[1] = indexRef;
		output1[2] = indexRegs;
		return output1;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Builds a sample schedule: every row of lights with frames keeps its two ids and gets
	 * either all of its frame indices or, above the per-row cap, a random subset of that size.
	 */
	public static Object[][] buildSampleSchedule (int[][] lights) {
		// Rows are {id, id, frame count}; only rows with a positive count take part, and their
		// number sizes the result, whose rows follow input order.
		int counter = 0;
		for (int y=0; y<lights.length; y++) {
			if (lights[y][2] > 0) {
				counter ++;
			}
		}
		// With no usable row a warning dialog is shown and null is returned, so callers must
		// handle null.
		if (counter < 1) {
			JTextArea exp4 = new JTextArea();
		    exp4.append(System.lineSeparator());
			exp4.append("APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
		    exp4.append("Please adjust star analysis parameters" + System.lineSeparator());
		    exp4.append("and/or registration settings" + System.lineSeparator() + System.lineSeparator());
		    WarningDialog dialog4 = new WarningDialog();
		    dialog4.showWarning(exp4);
		    dialog4 = null;
		    exp4 = null;
			return null;
		}
		int[][] newlights = lights;
		Object[][] sample = new Object[counter][3];
		int maxperchannel = 0;
		// The cap per row is 10000 spread over the rows plus one: 8 rows give 1251 and 40 rows
		// give 251. Above 40 rows it stays at 251, so 41 rows do not drop to 243.
		if (counter > 40) {
			maxperchannel = 250 + 1;
		}
		else {
			maxperchannel = 10000/counter + 1;
		}
		// renew is the next free result row; it advances only for rows with frames, so it ends at
		// exactly counter.
		int renew = 0;
		for (int y=0; y<newlights.length; y++) {
			if (newlights[y][2] > 0) {
				// Rows at or under the cap keep every index 0 to count-1 in ascending order.
				if (newlights[y][2] <= maxperchannel) {
					sample[renew][0] = newlights[y][0];
					sample[renew][1] = newlights[y][1];
					int[] value3 = new int[newlights[y][2]];
					for (int z=0; z<newlights[y][2]; z++) {
						value3[z] = z;
					}
					sample[renew][2] = value3;

					value3 = null;
				}
				else {
					sample[renew][0] = newlights[y][0];
					sample[renew][1] = newlights[y][1];
					int[] value3 = new int[maxperchannel];
					// The pool holds 0 to count-1; each accepted draw removes its pick from the
					// pool, and a pick already present in value3 is redrawn, so no index repeats.
					ArrayList integers = new ArrayList();
					for (int g=0; g<newlights[y][2]; g++) {
						integers.add(g);
					}
					for (int z=0; z<maxperchannel; z++) {
						boolean check = false;
						while (check == false) {
							boolean value4 = false;
							int picks = ThreadLocalRandom.current().nextInt(integers.size());
							int pickedValue = (int) integers.get(picks);
							for (int k=0; k<maxperchannel; k++) {
								if (value3[k] == pickedValue) {
									value4 = true;
									break;
								}
							}
							if (value4 == false) {
								value3[z] = pickedValue;
								integers.remove(picks);
								check = true; 
							}
						}
					}
					sample[renew][2] = value3;
					value3 = null;
				}
				renew ++;
			}
		}
		return sample;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Like buildSampleSchedule, but when more than 40 rows of lights hold frames,
	 * 40 of them are picked at random first.
	 */
	public static Object[][] buildLimitedSampleSchedule (int[][] lights) {
		int counter = 0;
		for (int y=0; y<lights.length; y++) {
			if (lights[y][2] > 0) {
				counter ++;
			}
		}
		if (counter < 1) {
			JTextArea exp4 = new JTextArea();
		    exp4.append(System.lineSeparator());
			exp4.append("APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
		    exp4.append("Please adjust star analysis parameters" + System.lineSeparator());
		    exp4.append("and/or registration settings" + System.lineSeparator() + System.lineSeparator());
		    WarningDialog dialog4 = new WarningDialog();
		    dialog4.showWarning(exp4);
		    dialog4 = null;
		    exp4 = null;
			return null;
		}
		
		ArrayList<Integer> integers = null;
		int[][] newlights = null;
		Object[][] sample = null;
		
		// With more than 40 rows holding frames only 40 are kept, so the cap computed below
		// becomes 10000/40 + 1 = 251.
		if (counter > 40) {
			// integers gathers each distinct id from columns 0 and 1; whatever its size, counter
			// becomes 40 and newlights gets 40 rows.
			integers = new ArrayList();
			for (int x=0; x<lights.length; x++) {
				int value1 = lights[x][0];
				int value2 = lights[x][1];
				boolean f1 = false;
				boolean f2 = false;
				for (int y=0; y<integers.size(); y++) {
					int value3 = (int) integers.get(y);
					f1 = (value1 == value3) ? true : f1;
					f2 = (value2 == value3) ? true : f2;
					if ((f1 & f2)) {
						break;
					}
				}
				if (f1 == false) {
					integers.add(value1);
				}
				if (f2 == false) {
					integers.add(value2);
				}
			}
			if (integers.size() >= 40) {
				counter = 40;
				newlights = new int[counter][3];
			}
			else {
				counter = 40;
				newlights = new int[counter][3];
			}
			ArrayList<int[]> combinations2 = new ArrayList<>();
			for (int x=0; x<lights.length; x++) {
				combinations2.add(lights[x]);
			}
			// draw random rows holding frames until all 40 slots are filled
			for (int w=0; w<newlights.length; w++) {
				boolean found2 = false;
				int[] value3 = null;
				while (found2 == false) {
					// Drawn rows with frames are removed from combinations2, so none is taken
					// twice; rows with a zero count stay and may be drawn again. The loop ends
					// because more than 40 rows with frames exist.
					int value4 = ThreadLocalRandom.current().nextInt(combinations2.size());
					value3 = combinations2.get(value4);
					if (value3[2] != 0) {
						newlights[w] = value3;
						found2 = true;
						value3 = null;
						combinations2.remove(value4);
						break;
					}
					value3 = null;
					found2 = false;
				}
			}
			integers = null;
			combinations2 = null;
		}
		else {
			// With 40 or fewer rows the input array itself is scheduled, unchanged and in its own
			// order.
			newlights = lights;
		}
		sample = new Object[counter][3];
		// Example: 25 rows with frames give 10000/25 + 1 = 401 indices at most per row.
		int maxperchannel = 10000/counter + 1;
		int renew = 0;
		for (int y=0; y<newlights.length; y++) {
			if (newlights[y][2] > 0) {
				if (newlights[y][2] <= maxperchannel) {
					sample[renew][0] = newlights[y][0];
					sample[renew][1] = newlights[y][1];
					int[] value3 = new int[newlights[y][2]];
					for (int z=0; z<newlights[y][2]; z++) {
						value3[z] = z;
					}
					sample[renew][2] = value3;

					value3 = null;
				}
				else {
					sample[renew][0] = newlights[y][0];
					sample[renew][1] = newlights[y][1];
					// Above the cap, indices are drawn without repeats from a fresh pool of 0 to
					// count-1, the same way as in buildSampleSchedule.
					int[] value3 = new int[maxperchannel];
					integers = new ArrayList();
					for (int g=0; g<newlights[y][2]; g++) {
						integers.add(g);
					}
					for (int z=0; z<maxperchannel; z++) {
						boolean check = false;
						while (check == false) {
							boolean value4 = false;
							int picks = ThreadLocalRandom.current().nextInt(integers.size());
							int pickedValue = (int) integers.get(picks);
							for (int k=0; k<maxperchannel; k++) {
								if (value3[k] == pickedValue) {
									value4 = true;
									break;
								}
							}
							if (value4 == false) {
								value3[z] = pickedValue;
								integers.remove(picks);
								check = true; 
							}
						}
					}
					sample[renew][2] = value3;
					value3 = null;
				}
				renew ++;
			}
		}
		newlights = null;
		return sample;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * For every id found in the rows of lights, picks up to the given number of random rows
	 * holding that id, then builds the sample schedule for the picked rows.
	 */
	public static Object[][] buildBalancedSampleSchedule (int[][] lights, int minnumberofsamplesselectedforeachsubgroup) {
		// check if input is valid
		int values16 = 0;
		for (int y=0; y<lights.length; y++) {
			if (lights[y][2] > 0) {
				values16 ++;
			}
		}
		if (values16 < 1) {
			JTextArea exp4 = new JTextArea();
		    exp4.append(System.lineSeparator());
			exp4.append("APP couldn't register any frame..." + System.lineSeparator() + System.lineSeparator());
		    exp4.append("Please adjust star analysis parameters" + System.lineSeparator());
		    exp4.append("and/or registration settings" + System.lineSeparator() + System.lineSeparator());
		    WarningDialog dialog4 = new WarningDialog();
		    dialog4.showWarning(exp4);
		    dialog4 = null;
		    exp4 = null;
			return null;
		}
		// start configuration selection
		ArrayList<Integer> integers = new ArrayList();
		// Each id in columns 0 and 1 is recorded once in first-seen order; the scan stops early
		// once both ids of the row are known.
		for (int x=0; x<lights.length; x++) {
			int value1 = lights[x][0];
			int value2 = lights[x][1];
			boolean f1 = false;
			boolean f2 = false;
			for (int y=0; y<integers.size(); y++) {
				int value3 = (int) integers.get(y);
				f1 = (value1 == value3) ? true : f1;
				f2 = (value2 == value3) ? true : f2;
				if ((f1 & f2)) {
					break;
				}
			}
			if (f1 == false) {
				integers.add(value1);
			}
			if (f2 == false) {
				integers.add(value2);
			}
		}
		// size1, the number of distinct ids, later enlarges the total index budget.
		int size1 = integers.size();
		ArrayList<int[]> combinations = new ArrayList<>();
		for (int x=0; x<lights.length; x++) {
			combinations.add(lights[x]);
		}
		ArrayList<int[]> selection = new ArrayList<>();
		for (int x=0; x<integers.size(); x++) {
			// bygroup holds each row with frames that contains the current id in either column,
			// once per (id, id) pair.
			ArrayList<int[]> bygroup = new ArrayList<>();
			for (int y=0; y<combinations.size(); y++) {
				int[] value1 = combinations.get(y);
				// row format: two ids, number of frames
				boolean value2 = (value1[0] == integers.get(x)) | (value1[1] == integers.get(x));
				boolean value3 = (value1[2] > 0);
				if (value2 & value3) {
					boolean f3 = false;
					for (int g=0; g<bygroup.size(); g++) {
						int[] a1 = bygroup.get(g);
						if (a1[0] == value1[0] && a1[1] == value1[1]) {
							f3 = true;
							break;
						}
						a1 = null;
					}
					if (f3 == false) {
						bygroup.add(value1);
					}
				}
				value1 = null;
			}
			// Draws up to the given number of rows at random for this id. A row already picked for
			// an earlier id is dropped and g is stepped back, so it does not use up a draw. Every
			// draw removes its row from bygroup, so the loop runs out once the group is empty. A
			// row can be picked through either of its two ids.
			for (int g=0; g<minnumberofsamplesselectedforeachsubgroup; g++) {
				if (bygroup.size() > 0) {
					int randomIndex = ThreadLocalRandom.current().nextInt(bygroup.size());
					int[] value1 = bygroup.get(randomIndex);
					boolean f3 = false;
					for (int h=0; h<selection.size(); h++) {
						int[] a1 = selection.get(h);
						if (a1[0] == value1[0] && a1[1] == value1[1]) {
							f3 = true;
							break;
						}
						a1 = null;
					}
					if (f3 == false) {
						selection.add(value1);
					} 
					else {
						g--;
					}
					value1 = null;
					bygroup.remove(randomIndex);
				} 
			}
			bygroup = null;
		}
		// The picked rows are copied into new arrays, so the schedule built below shares no row
		// arrays with lights.
		int[][] newlights = new int[selection.size()][3];
		for (int x=0; x<selection.size(); x++) {
			int[] value1 = selection.get(x);
			newlights[x][0] = value1[0];
			newlights[x][1] = value1[1];
			newlights[x][2] = value1[2];
			value1 = null;
		}
		integers = null;
		combinations = null;
		selection = null;
		// end configuration selection
		// start buildsample schedule
		Object[][] sample = new Object[newlights.length][3];
		int maxperchannel = 0;
		// The budget is 8 per picked row plus 8 per id, raised to at least 20000, then shared
		// evenly plus one. Example: 10 rows and 6 ids give 128, raised to 20000, so 2001 per row;
		// 3000 rows and 500 ids give 28000/3000 + 1 = 10.
		maxperchannel = ((newlights.length * 8) + (size1 * 8));
		if (maxperchannel < 20000) {
			maxperchannel = 20000;
		}
		// The division needs at least one picked row; a group size of zero or less picks none, and
		// the division then throws ArithmeticException.
		maxperchannel = maxperchannel / (newlights.length)+1;
		int renew = 0;
		for (int y=0; y<newlights.length; y++) {
			if (newlights[y][2] > 0) {
				if (newlights[y][2] <= maxperchannel) {
					sample[renew][0] = newlights[y][0];
					sample[renew][1] = newlights[y][1];
					int[] value3 = new int[newlights[y][2]];
					for (int z=0; z<newlights[y][2]; z++) {
						value3[z] = z;
					}
					sample[renew][2] = value3;

					value3 = null;
				}
				else {
					sample[renew][0] = newlights[y][0];
					sample[renew][1] = newlights[y][1];
					// Above the cap, indices are drawn without repeats from a pool of 0 to
					// count-1, as in the other schedule builders.
					int[] value3 = new int[maxperchannel];
					integers = new ArrayList();
					for (int g=0; g<newlights[y][2]; g++) {
						integers.add(g);
					}
					for (int z=0; z<maxperchannel; z++) {
						boolean check = false;
						while (check == false) {
							boolean value4 = false;
							int picks = ThreadLocalRandom.current().nextInt(integers.size());
							int pickedValue = (int) integers.get(picks);
							for (int k=0; k<maxperchannel; k++) {
								if (value3[k] == pickedValue) {
									value4 = true;
									break;
								}
							}
							if (value4 == false) {
								value3[z] = pickedValue;
								integers.remove(picks);
								check = true; 
							}
						}
					}
					sample[renew][2] = value3;
					value3 = null;
				}
				renew ++;
			}
		}
		//end buildsample schedule
		newlights = null;
		return sample;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Gives every id in lights a 1-based index in order of appearance and moves
	 * the id frameRegs to the highest index.
	 */
	public static Object[] computeIndexMapping (Object[][] lights, int frameRegs) {
		// forLinkedList holds {id, index} pairs. Each row's two ids are looked up, and each new
		// one gets the next index, so numbering runs 1, 2, 3 in first-seen order. Rows must hold
		// Integer ids in columns 0 and 1, as the schedule builders produce.
		ArrayList<int[]> forLinkedList = new ArrayList<>();
		int nextIndex = 1;
		int maxId = -1;
		for (int y=0; y<lights.length; y++) {
			int f1 = (int) lights[y][0];
			int f2 = (int) lights[y][1];
			boolean index1 = false;
			boolean index2 = false;
			for (int x=0; x<forLinkedList.size(); x ++) {
				int[] combination = forLinkedList.get(x);
				if (f1 == combination[0]) {
					index1 = true;
				}
				if (f2 == combination[0]) {
					index2 = true;
				}
				if ((index1 & index2)) {
					break;
				}
			}
			if (index1 == false) {
				int[] combination = new int[2];
				combination[0] = f1;
				combination[1] = nextIndex;
				nextIndex++;
				if (f1 > maxId) {
					maxId = f1;
				}
				forLinkedList.add(combination);
				combination = null;
			}
			if (index2 == false) {
				int[] combination = new int[2];
				combination[0] = f2;
				combination[1] = nextIndex;
				nextIndex++;
				if (f2 > maxId) {
					maxId = f2;
				}
				forLinkedList.add(combination);
				combination = null;
			}
			index1 = false;
			index2 = false;
		}
		int size1 = forLinkedList.size();
		// index is a table addressed by id, so ids must be non-negative; ids that never occur keep
		// 0.
		int[] index = new int[maxId+1];
		for (int x=0; x<forLinkedList.size(); x++) {
			int[] value2 = forLinkedList.get(x);
			index[value2[0]] = value2[1];
			value2 = null;
		}
		forLinkedList = null;
		// zeros counts unused slots, so index.length - zeros equals the number of distinct ids,
		// which is the highest index handed out.
		int zeros = 0;
		for (int x=0; x<index.length; x++) {
			if (index[x]-1 < 0) {
				zeros ++;
			}
		}
		// The body runs only when frameRegs lies inside the table. There the id holding the
		// highest index trades indices with frameRegs. Example: rows (5,2) and (2,7) number 5→1,
		// 2→2, 7→3; the table has 8 slots, 5 of them unused, so the top index is 3. With frameRegs
		// 5, id 5 gets 3 and id 7 gets 1.
		for (int x=0; x<index.length; x++) {
			if (x == frameRegs) {
				int value2 = index[frameRegs];
				for (int y=0; y<index.length; y++) {
					if (index[y] == index.length-zeros) {
						index[frameRegs] = index.length-zeros;
						index[y] = value2;
						break;
					}
				}
			}
		}
		// Turns the 1-based index into 0-based, giving 2 in the example above; frameRegs must not
		// exceed the largest id or the lookup fails.
		int referenceframe = index[frameRegs]-1;
		return new Object[] {index,size1,maxId,referenceframe};
	}
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Returns {forward, inverse} 3x3 matrices for the selected registration model. Both slots
	 * start as the same AstroPixelProcessor.identityMatrix array. They stay that way when
	 * registrationResults is null, no reference frame is found, or the model matches neither
	 * registrationModels[0] nor registrationModels[1].
	 */
	public static double[][][] buildProjection () {
		double[][][] matrix = new double[2][3][3];
		matrix[0] = AstroPixelProcessor.identityMatrix;
		matrix[1] = AstroPixelProcessor.identityMatrix;
		String projectionMethod = AstroPixelProcessor.projectionComboBox.getItemAt(AstroPixelProcessor.projectionComboBox.getSelectedIndex());
		String registrationModel = AstroPixelProcessor.registrationModelComboBox.getItemAt(AstroPixelProcessor.registrationModelComboBox.getSelectedIndex());
		if (IntegrationController.registrationResults != null) {
			int referenceIndex = Integer.MAX_VALUE;
			boolean found1 = false;
			// A reference frame has " REF" in frameRows column 10 and must also pass star analysis
			// and registration; the first such frame is taken.
			for (int y=0; y<IntegrationController.frameRows.length; y++) {
				if ((boolean) IntegrationController.starAnalysisResults[y][6] == true) {
					if ((boolean) IntegrationController.registrationResults[y][0][4] == true) {
						if (((String) IntegrationController.frameRows[y][10]).contains(" REF")) {
							referenceIndex = y;
							found1 = true;
							ConsolePanel.writeLine("PROJECTION: reference frame found: " + ((File) IntegrationController.frameRows[y][2]).getName());
							break;
						}
					}
				}
			}
			// Otherwise the best registered frame of type frameTypes[0] with frameRows[y][0] set
			// is used. Its score comes from normalizationResults when that exists, else from
			// registrationResults column 12. Only a positive, strictly larger score replaces the
			// best, so ties keep the earliest frame.
			if (found1 == false) {
				int index = -1;
				double max = 0;
				for (int y=0; y<IntegrationController.frameRows.length; y++) {
					if (((String) IntegrationController.frameRows[y][1]).contains(AstroPixelProcessor.frameTypes[0])) {
						if ((boolean) IntegrationController.frameRows[y][0] == true) {
							if ((boolean) IntegrationController.starAnalysisResults[y][6] == true) {
								if ((boolean) IntegrationController.registrationResults[y][0][4] == true) {
									if (IntegrationController.normalizationResults != null) {
										double value22 = (double) ((Object[]) ((Object[][]) IntegrationController.normalizationResults[1])[y][0])[0];
										if (value22 > max) {
											max = value22;
											index = y;
										}
									}
									else {
										double value22 = (double) IntegrationController.registrationResults[y][0][12];
										if (value22 > max) {
											max = value22;
											index = y;
										}
									}
								}
							}
						}
					}
				}
				if (index == -1) {
					ConsolePanel.writeLine("PROJECTION: WARNING !!! Can't find reference frame... ");
					return matrix;
				}
				referenceIndex = index;
			}
			// The reference frame's analysis details supply width at [1], height at [2] and, for
			// the second model, pixelscale at [12].
			Object[] analysisDetails = (Object[]) IntegrationController.registrationResults[referenceIndex][0][8];
			int framewidthRegs = (int) analysisDetails[1];
			int frameheightRegs = (int) analysisDetails[2];
			// angles in degrees, converted to radians
			double angle = IntegrationController.rotationAngle; 
			if (IntegrationController.rotationAngle == 0) {
				angle = 0;
			}
			// The angle is negated before conversion, so the logged 90 degrees clockwise becomes
			// -π/2 radians, while the two offsets keep their sign.
			double convertedangle = -angle/180 * Math.PI;
			double horizontalDegrees = IntegrationController.horizontalCopOffset;
			if (IntegrationController.horizontalCopOffset == 0) {
				horizontalDegrees = 0;
			}
			double horizontal = horizontalDegrees/180 * Math.PI;
			double verticalDegrees = IntegrationController.verticalCopOffset;
			if (IntegrationController.verticalCopOffset == 0) {
				verticalDegrees = 0;
			}
			double vertical = verticalDegrees/180 * Math.PI;
			if (registrationModel.equals(AstroPixelProcessor.registrationModels  [0])) {
				// For a 1000 x 800 reference frame, move1 shifts by (-500, -400) and move2 shifts
				// back by (+500, +400), so the rotation turns the image about its center.
				double[][] move1 = new double[3][3];
				move1[0][0] = 1;
				move1[0][1] = 0;
				move1[0][2] = -0.5 * framewidthRegs;
				move1[1][0] = 0;
				move1[1][1] = 1;
				move1[1][2] = -0.5 * frameheightRegs;
				move1[2][0] = 0;                                   // first move frame center to (0,0)
				move1[2][1] = 0;                                   // then rotate
				move1[2][2] = 1;                                   // and move the center back
				double[][] move2 = new double[3][3];
				move2[0][0] = 1;
				move2[0][1] = 0;
				move2[0][2] = 0.5 * framewidthRegs;
				move2[1][0] = 0;
				move2[1][1] = 1;
				move2[1][2] = 0.5 * frameheightRegs;
				move2[2][0] = 0;
				move2[2][1] = 0;
				move2[2][2] = 1;
				// Rows are {cos, sin, 0}, {-sin, cos, 0} and {0, 0, 1}; the two unset entries stay
				// 0 from array creation.
				double[][] rotation = new double[3][3];
				rotation[0][0] = Math.cos(convertedangle);
				rotation[0][1] = Math.sin(convertedangle);
				rotation[0][2] = 0;
				rotation[1][0] = -rotation[0][1];
				rotation[1][1] = rotation[0][0];
				rotation[1][2] = 0;
				rotation[2][2] = 1;
				// rotation is combined with move1 first, then move2 with that result; matrix[1]
				// holds the inverse for mapping back.
				double[][] movecenter2 = MatrixOperations.multiplyTransposed(rotation, move1, null, false, false, false);
				movecenter2 = MatrixOperations.multiplyTransposed(move2, movecenter2, null, false, false, false);
				double[][] movecenter2inverse = MatrixOperations.inverse(movecenter2);
				move1 = null;
				move2 = null;
				rotation = null;
				matrix[0] = movecenter2;
				matrix[1] = movecenter2inverse;
				movecenter2 = null;
				movecenter2inverse = null;
				Object[] projection = null;
				// projectionLog is a static field of IntegrationController2, so the last call's
				// text stays there for other code to read.
				IntegrationController2.projectionLog = "PROJECTION: regstration model : " + registrationModel + System.lineSeparator() + 
						"PROJECTION: method : " + projectionMethod + System.lineSeparator() + 
						"PROJECTION: reference frame width : " + framewidthRegs + System.lineSeparator() + 
						"PROJECTION: reference frame height: " + frameheightRegs + System.lineSeparator() + 
				        "PROJECTION: rotating projection with angle : " + AstroPixelProcessor.angleFormat.format(angle) + " degrees clockwise";
				
				ConsolePanel.writeLine(IntegrationController2.projectionLog);
			}
			else if (registrationModel.equals(AstroPixelProcessor.registrationModels[1])) {
				// The second model passes the two offsets and the negated angle, all in radians,
				// to RotationConverter.anglesToMatrix in the order vertical, horizontal, rotation.
				double getViewpreferences[] = new double[] {vertical,horizontal,convertedangle};
				double[][] newmatrix = RotationConverter.anglesToMatrix(getViewpreferences);
				getViewpreferences = null;
				double[][] newmatrixinverse = MatrixOperations.inverse(newmatrix);
				// The log reads pixelscale as pixels per degree: a width of 6000 at pixelscale
				// 3000 reports a 2 degree field and 1 pixel as about 0.00033 degree.
				double pixelscale = (double) analysisDetails[12];
				matrix[0] = newmatrix;
				matrix[1] = newmatrixinverse;
				newmatrix = null;
				newmatrixinverse = null;
				Object[] projection = null;
				IntegrationController2.projectionLog = "PROJECTION: regstration model : " + registrationModel + System.lineSeparator() + 
						"PROJECTION: method : " + projectionMethod + System.lineSeparator() + 
						"PROJECTION: reference frame width : " + framewidthRegs + System.lineSeparator() + 
				        "PROJECTION: reference frame height: " + frameheightRegs + System.lineSeparator() +     
				        "PROJECTION: reference image has field of view of " + AstroPixelProcessor.fovFormat.format(framewidthRegs/pixelscale) + " x " + AstroPixelProcessor.fovFormat.format(frameheightRegs/pixelscale) + " degrees " + System.lineSeparator() +  
						"PROJECTION  1 pixel = " + AstroPixelProcessor.scaleFormat.format((1.0/pixelscale)) + " degree " + System.lineSeparator() +  
						"PROJECTION: rotating projection with angle : " + AstroPixelProcessor.angleFormat.format(angle) + " degrees clockwise" + System.lineSeparator() + 
						"PROJECTION: moving center of projection horizontally with : " + AstroPixelProcessor.angleFormat.format(horizontalDegrees) + " degrees" + System.lineSeparator() + 
						"PROJECTION: moving center of projection vertically with: " + AstroPixelProcessor.angleFormat.format(verticalDegrees) + " degrees";
				ConsolePanel.writeLine(IntegrationController2.projectionLog);
			}
		}
		return matrix;
	}
}
