/*
 * Thins the star list of a StarAnalyzer on a SwingWorker thread. When limiting is on and more
 * stars were detected than allowed, the image is split into a 3 by 3 grid. Each sector's stars are
 * ranked by column 5 of their row, and only up to a per-sector quota of the best are kept.
 * doInBackground calls removeTooCloseStars, which makes two passes over analysis.starData: the
 * first copies rows into sector buffers to find each sector's score threshold, and the second
 * blanks rows that miss it. It then counts empty rows and logs the result, and done() reports how
 * the run ended.
 */
package unnamed;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.dalrivio.astropixelprocessor.ConsolePanel;

/**
 * Raw SwingWorker whose result is always null, so done() calls get() only to learn whether the run
 * failed, was interrupted or was cancelled.
 */
public class RemoveTooCloseStarsWorker extends SwingWorker{

	/**
	 * Shared analysis whose starData rows are blanked in place; limitStars, maxStars,
	 * detectedCount, width and height drive the thinning, while label and rejectedCount feed the
	 * log line.
	 */
	final StarAnalyzer analysis;

	public RemoveTooCloseStarsWorker(StarAnalyzer analysis){
		this.analysis = analysis;
	}

	/**
	 * Rows of analysis.starData whose column 0 is 0 count as empty; rejected stars are turned into
	 * empty rows by replacing them with a fresh zeroed float[33], so the list length never
	 * changes.
	 */
	protected Void removeTooCloseStars() {

		//REMOVE Too close stars
		//First divide into 9 sectors based on position and keep the brighter stars in each sector

		if (analysis.limitStars && (!analysis.limitStars || analysis.detectedCount>analysis.maxStars)){
			// Thinning runs only when limiting is on and detectedCount exceeds maxStars; otherwise
			// starData is left as it is and only the count and log below run.
			if (analysis.limitStars && analysis.detectedCount>analysis.maxStars){//low star density based on the average star density
						
				// A 3 by 3 grid gives nine sectors, numbered 1 to 3 by rising y in the left
				// column, 4 to 6 in the middle column and 7 to 9 in the right column.
				int subdivisions=3;//9 sectors
			
				// Integer division, e.g. width 4000 gives 1333, so x up to 1333 falls in the first
				// column and x up to 2666 in the second; everything beyond, including the leftover
				// pixels, falls in the third.
				int widthPartition = analysis.width/subdivisions;
				int heightPartition = analysis.height/subdivisions;
				int starCounter1 = 0;
				int starCounter2 = 0;
				int starCounter3 = 0;
				int starCounter4 = 0;
				int starCounter5 = 0;
				int starCounter6 = 0;
				int starCounter7 = 0;
				int starCounter8 = 0;
				int starCounter9 = 0;
				// Per-sector quota of about a ninth of maxStars; it is raised further down when
				// some sectors hold fewer stars than this.
				int startsPerPartition = (int)Math.ceil(analysis.maxStars / (subdivisions*subdivisions));
				// Each sector buffer holds up to 50 times the quota; unused rows stay zero-filled
				// and still take part in the sort below.
				float[][] starList1 = new float[50 * startsPerPartition][33];
				float[][] starList2 = new float[50 * startsPerPartition][33];
				float[][] starList3 = new float[50 * startsPerPartition][33];
				float[][] starList4 = new float[50 * startsPerPartition][33];
				float[][] starList5 = new float[50 * startsPerPartition][33];
				float[][] starList6 = new float[50 * startsPerPartition][33];
				float[][] starList7 = new float[50 * startsPerPartition][33];
				float[][] starList8 = new float[50 * startsPerPartition][33];
				float[][] starList9 = new float[50 * startsPerPartition][33];
				// First pass: copy every non-empty row into the buffer of the sector given by
				// column 1 as x and column 2 as y, only to learn each sector's score threshold.
				for (int i=0;i<analysis.starData.length;i++){
					if (analysis.starData[i][0]!=0.0f){
						float x = analysis.starData[i][1];
						float y = analysis.starData[i][2];
						if (x <= widthPartition){
							if (y <= heightPartition){
								// Rows skipped here because the buffer is full are still judged in
								// the second pass against the sector's threshold.
								if (starCounter1 < 50*startsPerPartition){//so it doesn't throw an exception when the sector list is full
									for (int k=0;k<33;k++)starList1[starCounter1][k] = analysis.starData[i][k];
									starCounter1++;
								}
							}else if (y > heightPartition && y <= heightPartition*2){
								if (starCounter2 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList2[starCounter2][k] = analysis.starData[i][k];
									starCounter2++;
								}
							}else if (y > heightPartition*2){
								if (starCounter3 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList3[starCounter3][k] = analysis.starData[i][k];
									starCounter3++;
								}
							}
						}else if (x > widthPartition && x <= 2*widthPartition){
							if (y <= heightPartition){
								if (starCounter4 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList4[starCounter4][k] = analysis.starData[i][k];
									starCounter4++;
								}
							}else if (y > heightPartition && y <= heightPartition*2){
								if (starCounter5 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList5[starCounter5][k] = analysis.starData[i][k];
									starCounter5++;
								}
							}else if (y > heightPartition*2){
								if (starCounter6 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList6[starCounter6][k] = analysis.starData[i][k];
									starCounter6++;
								}
							}
						}else if (x > 2*widthPartition){
							if (y <= heightPartition){
								if (starCounter7 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList7[starCounter7][k] = analysis.starData[i][k];
									starCounter7++;
								}
							}else if (y > heightPartition && y <= heightPartition*2){
								if (starCounter8 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList8[starCounter8][k] = analysis.starData[i][k];
									starCounter8++;
								}
							}else if (y > heightPartition*2){
								if (starCounter9 < 50*startsPerPartition){
									for (int k=0;k<33;k++)starList9[starCounter9][k] = analysis.starData[i][k];
									starCounter9++;
								}
							}
						}
					}//starList[i][0]!=0.0f
				}
				// Every sector with fewer stars than the quota adds its shortfall here, and that
				// total is shared out among the other sectors.
				int addToStartPerPartition = 0;
				int countEmptyPartitions = 0;
				if (starCounter1 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter1;
					countEmptyPartitions++;
				}
				if (starCounter2 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter2;
					countEmptyPartitions++;
				}
				if (starCounter3 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter3;
					countEmptyPartitions++;
				}
				if (starCounter4 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter4;
					countEmptyPartitions++;
				}
				if (starCounter5 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter5;
					countEmptyPartitions++;
				}
				if (starCounter6 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter6;
					countEmptyPartitions++;
				}
				if (starCounter7 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter7;
					countEmptyPartitions++;
				}
				if (starCounter8 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter8;
					countEmptyPartitions++;
				}
				if (starCounter9 < startsPerPartition){
					addToStartPerPartition += startsPerPartition-starCounter9;
					countEmptyPartitions++;
				}
				// E.g. quota 100, with sector 1 holding 40 and sector 2 holding 10: a shortfall of
				// 150 spread over the 7 other sectors gives 100 + 150/7 + 1 = 122 per sector.
				startsPerPartition += addToStartPerPartition/(subdivisions*subdivisions-countEmptyPartitions)+1;
				// Sort descending by column 5 and take the quota-th score (quota 122 and 300 stars
				// read row 121), or the weakest copied star's score when the sector holds no more
				// than the quota; that index lands on a real star only while scores are above
				// zero, because zero rows then sort last. A sector with no stars keeps threshold
				// 0.
				float threshold1 = 0.0f;
				if (starCounter1!=0){
					Arrays.sort(starList1, new StarScoreComparator1(this));
					if (starCounter1 > startsPerPartition){
						threshold1 = starList1[startsPerPartition-1][5];
					}else{
						threshold1 = starList1[starCounter1-1][5];
					}
				}
				float threshold2 = 0.0f;
				if (starCounter2!=0){
					Arrays.sort(starList2, new StarScoreComparator2(this));
					if (starCounter2 > startsPerPartition){
						threshold2 = starList2[startsPerPartition-1][5];
					}else{
						threshold2 = starList2[starCounter2-1][5];
					}
				}
				float threshold3 = 0.0f;
				if (starCounter3!=0){
					Arrays.sort(starList3, new StarScoreComparator3(this));
					if (starCounter3 > startsPerPartition){
						threshold3 = starList3[startsPerPartition-1][5];
					}else{
						threshold3 = starList3[starCounter3-1][5];
					}
				}
				float threshold4 = 0.0f;
				if (starCounter4!=0){
					Arrays.sort(starList4, new StarScoreComparator4(this));
					if (starCounter4 > startsPerPartition){
						threshold4 = starList4[startsPerPartition-1][5];
					}else{
						threshold4 = starList4[starCounter4-1][5];
					}
				}
				float threshold5 = 0.0f;
				if (starCounter5!=0){
					// Sectors 5 to 9 sort with the FifthValueDescendingComparator classes and read
					// their thresholds at the same indexes.
					Arrays.sort(starList5, new FifthValueDescendingComparator1(this));
					if (starCounter5 > startsPerPartition){
						threshold5 = starList5[startsPerPartition-1][5];
					}else{
						threshold5 = starList5[starCounter5-1][5];
					}
				}
				float threshold6 = 0.0f;
				if (starCounter6!=0){
					Arrays.sort(starList6, new FifthValueDescendingComparator2(this));
					if (starCounter6 > startsPerPartition){
						threshold6 = starList6[startsPerPartition-1][5];
					}else{
						threshold6 = starList6[starCounter6-1][5];
					}
				}
				float threshold7 = 0.0f;
				if (starCounter7!=0){
					Arrays.sort(starList7, new FifthValueDescendingComparator3(this));
					if (starCounter7 > startsPerPartition){
						threshold7 = starList7[startsPerPartition-1][5];
					}else{
						threshold7 = starList7[starCounter7-1][5];
					}
				}
				float threshold8 = 0.0f;
				if (starCounter8!=0){
					Arrays.sort(starList8, new FifthValueDescendingComparator4(this));
					if (starCounter8 > startsPerPartition){
						threshold8 = starList8[startsPerPartition-1][5];
					}else{
						threshold8 = starList8[starCounter8-1][5];
					}
				}
				float threshold9 = 0.0f;
				if (starCounter9!=0){
					Arrays.sort(starList9, new FifthValueDescendingComparator5(this));
					if (starCounter9 > startsPerPartition){
						threshold9 = starList9[startsPerPartition-1][5];
					}else{
						threshold9 = starList9[starCounter9-1][5];
					}
				}
				// From here on only the nine thresholds are needed, not the copied rows.
				starList1 = null;//free memory, maybe for garbage collector to start
				starList2 = null;
				starList3 = null;
				starList4 = null;
				starList5 = null;
				starList6 = null;
				starList7 = null;
				starList8 = null;
				starList9 = null;

				// Second-pass counts of stars kept per sector, each capped at the raised quota.
				int starCounter11 = 0;
				int starCounter22 = 0;
				int starCounter33 = 0;
				int starCounter44 = 0;
				int starCounter55 = 0;
				int starCounter66 = 0;
				int starCounter77 = 0;
				int starCounter88 = 0;
				int starCounter99 = 0;
				// Second pass with the same sector rules: a star stays if its score reaches its
				// sector's threshold and that sector's quota is not yet used up, so among scores
				// equal to the threshold the earlier rows win; every other star row is replaced by
				// a zeroed row.
				for (int i=0;i<analysis.starData.length;i++){
					if (analysis.starData[i][0]!=0.0f){
						float x = analysis.starData[i][1];
						float y = analysis.starData[i][2];
						if (x <= widthPartition){
							if (y <= heightPartition){
								if (analysis.starData[i][5]>=threshold1 && starCounter11<startsPerPartition){
									starCounter11++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}else if (y > heightPartition && y <= heightPartition*2){
								if (analysis.starData[i][5]>=threshold2 && starCounter22<startsPerPartition){
									starCounter22++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}else if (y > heightPartition*2){
								if (analysis.starData[i][5]>=threshold3 && starCounter33<startsPerPartition){
									starCounter33++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}
						}else if (x > widthPartition && x <= 2*widthPartition){
							if (y <= heightPartition){
								if (analysis.starData[i][5]>=threshold4 && starCounter44<startsPerPartition){
									starCounter44++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}else if (y > heightPartition && y <= heightPartition*2){
								if (analysis.starData[i][5]>=threshold5 && starCounter55<startsPerPartition){
									starCounter55++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}else if (y > heightPartition*2){
								if (analysis.starData[i][5]>=threshold6 && starCounter66<startsPerPartition){
									starCounter66++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}
						}else if (x > 2*widthPartition){
							if (y <= heightPartition){
								if (analysis.starData[i][5]>=threshold7 && starCounter77<startsPerPartition){
									starCounter77++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}else if (y > heightPartition && y <= heightPartition*2){
								if (analysis.starData[i][5]>=threshold8 && starCounter88<startsPerPartition){
									starCounter88++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}else if (y > heightPartition*2){
								if (analysis.starData[i][5]>=threshold9 && starCounter99<startsPerPartition){
									starCounter99++;
								}else{
									analysis.starData[i] = new float[33];
								}
							}
						}
					}//starList[i][0]!=0.0f
				}
			}
		}
		//count empty star entries
		int finalStarCounter = 0;
		// Counts rows whose column 0 is below 1.0, which covers rows zeroed here and any already
		// empty; subtracting rejectedCount gives the logged figure, e.g. 3200 such rows with
		// rejectedCount 1800 report 1400 removed.
		for (int i=0;i<analysis.starData.length;i++){
			if (analysis.starData[i][0]<1.0f){
				finalStarCounter++;
			}
		}
		ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": removed stars that are too close to each other successffully: "+(finalStarCounter-analysis.rejectedCount)+" stars removed");
	
		return null;
	}
	
	/**
	 * Runs on the Swing event thread after the background work; get() rethrows any failure from
	 * removeTooCloseStars, and each outcome is logged under analysis.label.
	 */
	@Override
	public void done() {
		try{
			get();
			ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": probed local background, noise and FWHM for all stars successfully");
		}catch(InterruptedException e){
			ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": probing local background, noise and FWHM for all stars was interrupted");
		}catch(ExecutionException e){
			ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": probing local background, noise and FWHM for all stars encountered an execution exception");
			// Execution failures are also passed, with this worker's name, to
			// WorkerErrorDialog.showWorkerError.
			WorkerErrorDialog.showWorkerError(e, new String("RemoveStarsThatAreTooCloseWorker"));
		}catch(CancellationException e){
			ConsolePanel.writeLine("3) ANALYSE STARS: "+analysis.label+": probing local background, noise and FWHM for all stars was cancelled");
		}
	}

	/**
	 * Runs the thinning on a background thread; the null it returns is what get() yields in
	 * done().
	 */
	@Override
	protected Object doInBackground(){
		return removeTooCloseStars();
	}
}
