package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

/**
 * Removes every deselected frame of type frameTypes[1] from the shared frame table in
 * IntegrationController, then queues a details refresh.
 */
public class RemoveDeselectedFlatsAction implements ActionListener {
	final IntegrationController owner;

	public RemoveDeselectedFlatsAction(final IntegrationController parent) {
		owner=parent;
	}

	@Override
	public void actionPerformed(final ActionEvent _actionEvent) {
		
		final String command =_actionEvent.getActionCommand();


		if ("removeDeselectedFlats".equals(command)) { //$NON-NLS-1$


	    	FrameDetailsUpdater updater= null;

	    	// Remove all frames of this type that are de-selected from the frames table
	    	
	    	if (IntegrationController.frameRows!=null && IntegrationController.flatFiles!=null) {

	    		int delCount=0;
	    		int curLength=IntegrationController.frameRows.length;

	    	
	    		// First: make a count of frames to be deleted - needed to init the new size of the data table
	    		for (int i=0; i<IntegrationController.frameRows.length; i++) {

	    			// Column 1 holds the type string and column 0 the enabled Boolean; both must
	    			// be set in every row.
	    			if (IntegrationController.normalizeFilter(((String)IntegrationController.frameRows[i][1]).toString()).equals(AstroPixelProcessor.frameTypes[1]) && !(Boolean)IntegrationController.frameRows[i][0]) {
	    				
	    				delCount=delCount+1;

	    			}

	    		}

	    		// The type count drops by the number of rows removed below.
	    		IntegrationController.flatFileCount=IntegrationController.flatFileCount-delCount;

	    		// Now it depends: were all frames deselected or not?
	    		if (delCount!=curLength) { // still at least one frame remains

	    			// Only rows of this type are counted, so the full reset happens only when the
	    			// whole table was deselected rows of this type. Example: 6 rows, 1 removed,
	    			// leaves 5.
	    			int newFrameCount= curLength-delCount;           // newFrameCount = number of frames that stay in the table
	    			int columnCount= AstroPixelProcessor.frameTableColumns.length;

	    			// The first-pass count sizes this array; the copy loop must use the same test
	    			// or it writes past the end.
	    			Object[][] cleanArray = new Object[newFrameCount][columnCount];

	    			// Second: copy to the new array, only those rows/frames that are still "in use"

	    			int iClean=0;                    // counts the frame as they come in (to place them into the new array/table)

	    			// Order is kept and row cells are shared by reference with the old array.
	    			for (int iRow=0; iRow<IntegrationController.frameRows.length; iRow++) {

	    				// a frame of this type is kept only if it is still enabled
	    				if (IntegrationController.normalizeFilter(((String)IntegrationController.frameRows[iRow][1]).toString()).equals(AstroPixelProcessor.frameTypes[1])) {


	    					if ((Boolean)IntegrationController.frameRows[iRow][0]) { // NOT DISABLED, so copy to the new array
	    						
	    						
	    						for (int iCol=0; iCol<columnCount; iCol++) {
	    							cleanArray[iClean][iCol]= IntegrationController.frameRows[iRow][iCol];	
	    						}
	    						
	    						iClean=iClean+1;
	    					}

	    					
	    				} else { // any other frame type: always keep and copy to new array/table
	    					
	    					for (int iCol=0; iCol<columnCount; iCol++) {
	    						cleanArray[iClean][iCol]= IntegrationController.frameRows[iRow][iCol];
	    					}

	    					iClean=iClean+1;

	    				}

	    			}

	    			// Third: replace the table data with the cleaned array
	    			IntegrationController.frameRows=cleanArray;
	    			// the per-type file lists follow the remaining rows, so the updater rebuilds from them
	    			IntegrationController.groupFilesByFilter();
	    			cleanArray=null;


	    			// find the rows of the two marked files again
	    			IntegrationController.selectedFrameRow=-1;
	    			
	    			// Removal shifts indices, so the marks are found again by the File in column
	    			// 2, and stay -1 if not found.
	    			for (int i=0; i<IntegrationController.frameRows.length; i++) {
	    				if(((File)IntegrationController.frameRows[i][2]).equals(IntegrationController.selectedFile)) {
	    					IntegrationController.selectedFrameRow=i;
	    					break;
	    				}
	    			}

	    			IntegrationController.lastFileIndex=-1;
	    			
	    			for (int i=0; i<IntegrationController.frameRows.length; i++) {
	    				if(((File)IntegrationController.frameRows[i][2]).equals(IntegrationController.lastFile)) {
	    					IntegrationController.lastFileIndex=i;
	    					break;
	    				}
	    			}

	    		} else { // All frames are removed, so the frames table will be empty: reset all frame data

	    	
	    			// With no rows left, the marks, frame data and all file lists are reset.
	    			IntegrationController.lastFileIndex=-1;

	    			IntegrationController.selectedFrameRow=-1;

	    			IntegrationController.selectedFile=null;

	    			IntegrationController.lastFile=null;

	    			IntegrationController.frameRows=null;

	    			IntegrationController.registrationResults=null;
	    			IntegrationController.starAnalysisResults=null;
	    			IntegrationController.normalizationResults=null;


	    			IntegrationController.lightFiles=null;
	    			IntegrationController.darkFiles=null;
	    			IntegrationController.darkFlatFiles=null;
	    			IntegrationController.flatFiles=null;
	    			IntegrationController.biasFiles=null;
	    			IntegrationController.masterBiasFiles=null;
	    			IntegrationController.masterDarkFiles=null;
	    			IntegrationController.masterDarkFlatFiles=null;
	    			IntegrationController.masterFlatFiles=null;
	    			IntegrationController.badPixelMapFiles=null;
	    			IntegrationController.processedFiles=null;
	    			IntegrationController.fileTable=null;



	    			// clear the table
	    			IntegrationController.frameTable.removeAll();
	   
	    			// give the table an empty model so the columns show up empty
	    			IntegrationController.frameTable.setModel(new DefaultTableModel(null,AstroPixelProcessor.frameTableColumns));

	    			// reset the configuration of the columns/rows
	    			IntegrationController.configureTable(IntegrationController.frameTable);
	    		}


	    	}

	    	// The refresh is queued on the single-task pool once the shared data is final.
	    	updater = new FrameDetailsUpdater(true,null,null,false,false,false,false, null,null);
	    	updater.addPropertyChangeListener(updater);

	    	IntegrationController.singleTaskPool.submit(updater);


	    }
	    
	}
}
