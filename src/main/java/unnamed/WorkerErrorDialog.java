/*
 * Shows an error dialog for a background task that failed with an ExecutionException. It unwraps
 * the cause, collects the cause's message and up to four stack frames, and lays these out under
 * the task name. When the wrapper's message mentions OutOfMemoryError, a second area with memory
 * figures and configuration advice is placed above the details. The dialog is modal and titled
 * with the task name.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class WorkerErrorDialog {  
	public static void showWorkerError(ExecutionException errEx, String runningWorker) {
		Throwable loggedThrowable = errEx.getCause();
		String theMessage = loggedThrowable.getMessage();
		StackTraceElement[] theStackTrace = loggedThrowable.getStackTrace();
		String stackLevel0 = "no trace";
		// Frames are read from index 0 upward; a shorter trace throws
		// ArrayIndexOutOfBoundsException, caught below, which keeps the lines gathered so far, so
		// a two-frame trace yields two lines. An empty trace keeps no trace.
		try {
			if(theStackTrace != null) {
				if(theStackTrace[0] != null)  		
					stackLevel0 = theStackTrace[0].toString();
				if(theStackTrace[1] != null)  		
					stackLevel0 = stackLevel0 + System.lineSeparator() + theStackTrace[1].toString();
				if(theStackTrace[2] != null)  		
					stackLevel0 = stackLevel0 + System.lineSeparator() + theStackTrace[2].toString();
				if(theStackTrace[3] != null)  		
					stackLevel0 = stackLevel0 + System.lineSeparator() + theStackTrace[3].toString();
				}
    			}
		catch(ArrayIndexOutOfBoundsException indexEx) { }
		
		String memMessage = null;
		// The check is on the wrapper's message text, not on the cause's type. Both memory figures
		// are divided by 1024 and rounded, so 16384 shows as 16.
		if(errEx.getMessage().contains("OutOfMemoryError") == true)  
			memMessage = "APP has run out of available memory." + System.lineSeparator() 
				+ System.lineSeparator() + "Currently, APP is configured to use " 
				+ (int)Math.round(AstroPixelProcessor.maxHeapMemory/1024.0) + " GBs of RAM memory"
				+ System.lineSeparator() + System.lineSeparator() 
				+ "Your system has " + (int)Math.round(AstroPixelProcessor.totalPhysicalMemory/1024.0) + " GBs of RAM memory available." + System.lineSeparator() 
				+ System.lineSeparator() + "You can adjust the amount of memory that APP can use, using the top left:" + System.lineSeparator() 
				+ System.lineSeparator() + "CFG button" + System.lineSeparator() + System.lineSeparator() +  "Please note that you will need to restart APP to apply this new memory setting in APP's startup configuration."   
				+ System.lineSeparator() + System.lineSeparator();
					
		// The cause's message is inserted as is, so a cause without a message shows null, followed
		// by the collected frames.
		String myMessage =  "Encountered error in module:" + "                     " + System.lineSeparator() + runningWorker + 
						 		System.lineSeparator() +  System.lineSeparator() + 
			 			 		"Error message: " + System.lineSeparator() + errEx.getMessage() +  System.lineSeparator() +
			 			 		System.lineSeparator() + "Cause: " + System.lineSeparator() + theMessage + 
			 			 		System.lineSeparator() + stackLevel0 + System.lineSeparator();
		 		
		JTextArea theErrorArea = new JTextArea();
		theErrorArea.setBackground(Color.DARK_GRAY);
		theErrorArea.setForeground(new Color(204,255,255));
		theErrorArea.setFont(AstroPixelProcessor.dialogFont);
		theErrorArea.append(myMessage);
		Object[] message = null;
		// With a memory match the dialog stacks the advice area above the error details; otherwise
		// only the details appear.
		if(memMessage == null) {
			message = new Object[] { theErrorArea };	
		}
		else {
			JTextArea theMemErrorArea = new JTextArea();
			theMemErrorArea.setBackground(Color.DARK_GRAY);
			theMemErrorArea.setForeground(new Color(204,255,255));
			theMemErrorArea.setFont(AstroPixelProcessor.dialogFont);
			theMemErrorArea.append(memMessage);
			message = null;
			message = new Object[] { theMemErrorArea, theErrorArea };
			}		 		
		String theTitle = " Encountered error in module " + runningWorker;
		// ERROR_MESSAGE sets the dialog type, while the custom icon replaces its default symbol.
		JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, message, theTitle, JOptionPane.ERROR_MESSAGE, AstroPixelProcessor.dialogIcon);

		theErrorArea = null;
		memMessage = null;
		myMessage = null;
		loggedThrowable = null;
		theMessage = null;
		theStackTrace = null;
		stackLevel0 = null;
		message = null;
		}
	}
