/*
 * Asks which channel and session picked image files belong to, then hands the files to a
 * FrameDetailsUpdater. On the SwingWorker thread, openFiles builds checkbox dialogs from the
 * controller's channel and session lists, posts them to the event thread, and polls the volatile
 * dialogOpen flag until the event-thread side clears it. While a dialog is open, the listener and
 * runnable classes edit the box fields. The chosen names become string arrays for one updater,
 * which is picked by command and submitted to a shared single-task pool; the worker then spins
 * until the static finished flag turns true. Cancelling either dialog returns early without
 * submitting anything.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class OpenImageTask extends SwingWorker {
	private JFileChooser fileChooser;
	private String command;
	/**
	 * Passed unchanged to every updater, and read by ApplyFrameSelectionRunnable when controls are
	 * re-enabled.
	 */
	boolean batchMode;
	/**
	 * Package-visible so the listener runnables can read and change the dialog's components on the
	 * event thread. All of them are nulled at the start of openFiles and again once a dialog's
	 * answer has been read.
	 */
	JCheckBox allChannelsBox, filterTagBox, singleSessionBox, allSessionsBox;
	JTextField customChannelField, customSessionField;
	JCheckBox[] channelBoxes, sessionBoxes;
	private ActionEvent event;
	
	/**
	 * Static and volatile, so a reset by any newly built task also affects a task that is still
	 * waiting at the end of openFiles.
	 */
	public static volatile boolean finished;
	
	/**
	 * Compared with JOptionPane.OK_OPTION after the channel dialog closes. Any other value takes
	 * the cancel path.
	 */
	int dialogResult;
	Object[] channelDialogContent;
	/**
	 * Handshake with the event thread: set true just before a runnable is posted, then polled
	 * every 10 ms until it turns false.
	 */
	volatile boolean dialogOpen;

	/**
	 * Shared by all instances. The font and colours are set just before each display.
	 */
	static final JTextArea noChannelMessage = new JTextArea("No channel was selected." + System.lineSeparator() +
			System.lineSeparator() + "APP will now try to assign an appropriate channel.");
	int sessionDialogResult;
	Object[] sessionDialogContent;
	static final JTextArea noSessionMessage = new JTextArea("No session was selected," + System.lineSeparator() +
			"so the frames are not loaded." + System.lineSeparator() + System.lineSeparator() +
			"Please load the frames again" + System.lineSeparator() + "and assign a session.");

	
	/**
	 * Stores the inputs and resets the static finished flag that the end of openFiles waits on.
	 */
	public OpenImageTask(JFileChooser theFileChooser, String theCommand, boolean theBatchMode, ActionEvent theEvent){
		fileChooser = theFileChooser;
		command = theCommand;
		batchMode = theBatchMode;
		event = theEvent;
		OpenImageTask.finished = false;
	}
	
	/**
	 * Runs on the worker thread. An InterruptedException from the sleeps in the dialog waits
	 * escapes to done(); the final wait on finished swallows interrupts instead.
	 */
	protected Void openFiles() throws InterruptedException{
		// Reset so that the later null checks on allChannelsBox, filterTagBox and allSessionsBox
		// see only components built in this run.
		allChannelsBox = null;
		filterTagBox = null;
		singleSessionBox = null;
		allSessionsBox = null;
		customChannelField = null;
		channelBoxes = null;
		customSessionField = null;
		sessionBoxes = null;
		String[] channels = null;
		String[] sessions = null;
		FrameDetailsUpdater updater = null;
		// The openBPM command skips both dialogs, so channels and sessions are still null when its
		// updater is submitted.
		if("openBPM".equals(command)){
				updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
					AstroPixelProcessor.frameTypes[6], batchMode, false, false, false, channels, sessions);
				updater.addPropertyChangeListener(updater);
				IntegrationController.singleTaskPool.submit(updater);
		}else{
			// The channel dialog appears only when the global multi-channel box is ticked.
			// Otherwise channels stays null.
			if(AstroPixelProcessor.multiChannelCheckBox.isSelected()){
				channelDialogContent = null;
				JTextArea dialogMessage1 = new JTextArea();
				dialogMessage1.setFont(AstroPixelProcessor.uiFont);
				dialogMessage1.setBackground(Color.DARK_GRAY);
				dialogMessage1.setForeground(new Color(204, 255, 255));
				if("OpenLights".equals(command)){
					dialogMessage1.append("To which channel/filter do we need to assign the light frame(s)?" + System.lineSeparator() +
						System.lineSeparator() + "Please be aware, that you can assign light frames only to 1 channel/filter" +
						System.lineSeparator() + System.lineSeparator() + "Click on OK to confirm the chosen channel/filter." + 
						System.lineSeparator() + System.lineSeparator() + "Click on CANCEL, to abort adding the selected files to any channel/filter...");
				}else{
					dialogMessage1.append("To which channel/filter do we need to assign the frame(s)?" + System.lineSeparator() +
						System.lineSeparator() + "Click on OK to confirm the chosen channel/filter." + 
						System.lineSeparator() + System.lineSeparator() + "Click on CANCEL, to abort adding the selected files to any channel/filter...");
				}
				// First pass counts custom channels, meaning entries of channelList that match
				// neither a built-in filter name nor "all channels". These are counted because the
				// box array must be sized before it is filled.
				int i, j, k, count, customCount = 0;
				int builtInMatch = 0;
				for(i=0; i<IntegrationController.channelList.size(); i++){
					builtInMatch = 0;
					for(j=0; j<IntegrationController.filterNames.length; j++){
						if(((String)IntegrationController.channelList.get(i)).equals(IntegrationController.filterNames[j]) |
								((String)IntegrationController.channelList.get(i)).equals("all channels")){
							builtInMatch = 1;
							break;
						}
					}
					if(builtInMatch == 0){
						customCount += 1;
					}
				}
				// Example: with three filter names and a channelList holding one name outside
				// them, customCount is 1 and count is 4.
				count = customCount + IntegrationController.filterNames.length;
				// Slot layout: 0 message, 1 all-channels box, 2 label, then count channel boxes,
				// then custom label, text field and filter-tag box. With count 4 the array has
				// length 10, the boxes fill slots 3 to 6, and slots 7, 8 and 9 hold the label,
				// field and tag box.
				channelDialogContent = new Object[3+count+3];
				channelDialogContent[0] = dialogMessage1;
				allChannelsBox = null;
				// For light frames no all-channels box is built, so slot 1 stays null and
				// allChannelsBox stays null.
				if(!("OpenLights".equals(command))){
					allChannelsBox = new JCheckBox("all channels");
					allChannelsBox.setFont(AstroPixelProcessor.uiFont);
					channelDialogContent[1] = allChannelsBox;
				}
				JLabel channelLabel = new JLabel("Choose the channel for the frames:");
				channelLabel.setFont(AstroPixelProcessor.uiFont);
				channelDialogContent[2] = channelLabel;
				// Custom channels fill the front of channelBoxes in list order. The built-in names
				// follow, so after this loop k equals customCount.
				channelBoxes = new JCheckBox[count];
				k = 0;
				for(i=0; i<IntegrationController.channelList.size(); i++){
					builtInMatch = 0;
					for(j=0; j<IntegrationController.filterNames.length; j++){
						if(((String)IntegrationController.channelList.get(i)).equals(IntegrationController.filterNames[j]) |
								((String)IntegrationController.channelList.get(i)).equals("all channels")){
							builtInMatch = 1;
							break;
						}
					}
					if(builtInMatch == 0){
						channelBoxes[k] = new JCheckBox((String)IntegrationController.channelList.get(i));
						channelBoxes[k].setFont(AstroPixelProcessor.uiFont);
						channelDialogContent[3+k] = channelBoxes[k];
						k += 1;
					}
				}
				for(j=0; j<IntegrationController.filterNames.length; j++){
					channelBoxes[j+k] = new JCheckBox(IntegrationController.filterNames[j]);
					channelBoxes[j+k].setFont(AstroPixelProcessor.uiFont);
					channelDialogContent[3+k+j] = channelBoxes[j+k];
				}
				customChannelField = new JTextField(10);
				customChannelField.setFont(AstroPixelProcessor.uiFont);
				// The field is written to slot 3+count+1 before the label goes to 3+count, so the
				// label still shows above the field.
				channelDialogContent[3+k+IntegrationController.filterNames.length+1] = customChannelField;
				JLabel label1 = new JLabel("provide a custom channel:");
				label1.setFont(AstroPixelProcessor.uiFont);
				channelDialogContent[3+k+IntegrationController.filterNames.length] = label1;
				filterTagBox = new JCheckBox("apply \"FILTER\" header tag or assign RGB/MONO");
				filterTagBox.setFont(AstroPixelProcessor.uiFont);
				// Ticked by default, so the header tag is used unless the user unticks it or a
				// dark-type preset below turns it off.
				filterTagBox.setSelected(true);
				channelDialogContent[3+k+IntegrationController.filterNames.length+2] = filterTagBox;
				filterTagBox.addActionListener(new ClearChannelListener(OpenImageTask.this));
				// Each kind of dialog gets its own listener types, and every channel-box listener
				// receives the box's index in channelBoxes. Non-light dialogs also wire the
				// all-channels box, which exists only for them.
				if("OpenLights".equals(command) != true){
					for(j=0; j<count; j++){
						channelBoxes[j].addActionListener(new ToggleSecondaryListener(OpenImageTask.this, j));
					}
					allChannelsBox.addActionListener(new ClearSelectionsListener(OpenImageTask.this));
					KeyTypedResetListener keyTypedResetListener = new KeyTypedResetListener(OpenImageTask.this);
					customChannelField.addKeyListener(keyTypedResetListener);
				}
				if("OpenLights".equals(command)){
					for(j=0; j<count; j++){
						channelBoxes[j].addActionListener(new ChannelSelectListener(OpenImageTask.this, j));
					}
					KeyResetListener keyResetListener = new KeyResetListener(OpenImageTask.this);
					customChannelField.addKeyListener(keyResetListener);
				}
				// Dark, bias and dark-flat commands and their master versions start with all
				// channels ticked and the tag box unticked. allChannelsBox is non-null here
				// because none of these is OpenLights.
				if("OpenDarks".equals(command) | "OpenBiass".equals(command) | "OpenDarkFlats".equals(command) |
						"OpenMasterDark".equals(command) | "OpenMasterDarkFlat".equals(command) | "OpenMasterBiass".equals(command)){
					allChannelsBox.setSelected(true);
					filterTagBox.setSelected(false);
				}
				// the dialog runs on the event thread and clears dialogOpen when it closes
				dialogOpen = true;
				SwingUtilities.invokeLater(new ChannelDialogTask(OpenImageTask.this));
				// Blocks the worker, not the event thread, while the dialog is open.
				while(dialogOpen == true){
					Thread.sleep(10);
				}
				// Drops the dialog's layout once it has closed; the boxes themselves are read
				// below.
				channelDialogContent = null;
				dialogMessage1 = null;
				channelLabel = null;
				if(dialogResult == JOptionPane.OK_OPTION){
					// Short-circuit order matters: for light frames allChannelsBox is null and
					// must not be dereferenced. When all channels is ticked, the other boxes and
					// the custom text are ignored.
					if("OpenLights".equals(command) != true && allChannelsBox.isSelected()){
						channels = new String[1];
						channels[0] = "all channels";
					}else{
						// The TreeSet drops names that StringEqualityComparator reports as equal,
						// so a typed name equal to a ticked box yields one entry, and the result
						// array follows the comparator's order.
						StringEqualityComparator stringEqualityComparator = new StringEqualityComparator(OpenImageTask.this);
						TreeSet<String> channelHash = new TreeSet<String>(stringEqualityComparator);
						for(j=0; j<channelBoxes.length; j++){
							if(channelBoxes[j].isSelected()){
							channelHash.add(channelBoxes[j].getText());
							}
						}
						String message1 = customChannelField.getText();
						// An empty custom field adds nothing.
						if(message1.length() != 0){
							channelHash.add(message1);
						}
						if(channelHash.size() > 0){
							channels = new String[channelHash.size()];
							Iterator<String> iterator = channelHash.iterator();
							j = 0;
							while(iterator.hasNext()) {
								channels[j] = iterator.next();
								j += 1;
							} 
						}else{
							// Nothing was chosen. If the tag box is unticked, a notice is shown
							// and the box is re-ticked, so the block below turns channels into the
							// lone metadata marker.
							channels = null;
							if(filterTagBox != null){
								if(!filterTagBox.isSelected()){
									noChannelMessage.setFont(AstroPixelProcessor.uiFont);
									noChannelMessage.setBackground(Color.DARK_GRAY);
									noChannelMessage.setForeground(new Color(204, 255, 255));
									dialogOpen = true;
									SwingUtilities.invokeLater(new NoChannelMessageTask(OpenImageTask.this));
									while(dialogOpen == true){
										Thread.sleep(10);
									}
									filterTagBox.setSelected(true);
								}
							}
						}
						stringEqualityComparator = null;
						channelHash = null;
					}
					// filterTagBox is kept because the next block still reads it.
					allChannelsBox = null;
					channelBoxes = null;
					customChannelField = null;
					if(filterTagBox != null){
						// With the tag box ticked, the marker "useChannelMetaDataString" is
						// appended unless "all channels" is present. {"X"} becomes {"X",
						// "useChannelMetaDataString"}, {"all channels"} stays unchanged, and null
						// becomes the marker alone.
						if(filterTagBox.isSelected()){
							if(channels != null){
								String[] tempChannels = null;
								int channelCount = channels.length;
								boolean appTag = false;
								for(j=0; j<channelCount; j++){
									if(channels[j].equals("all channels")){
										appTag = true;
										break;
									}
								}
								if(appTag == false){
									tempChannels = new String[channelCount+1];
									for(j=0; j<channelCount; j++){
										tempChannels[j] = channels[j];
									}
									tempChannels[channelCount] = "useChannelMetaDataString";
									channels = tempChannels;
									tempChannels = null;
								}
							}else{
								channels = new String[1];
								channels[0] = "useChannelMetaDataString";
							}
						}
					}		
				}else{
					// Cancel: controls are re-enabled on the event thread, and once that runnable
					// clears dialogOpen the method returns without submitting an updater.
					allChannelsBox = null;
					channelBoxes = null;
					customChannelField = null;
					dialogOpen = true;
					SwingUtilities.invokeLater(new ApplyFrameSelectionRunnable(OpenImageTask.this));
					while(dialogOpen == true){
						Thread.sleep(10);
					}
					return null;
				}
			}
			// The session dialog follows the same build, show and wait pattern as the channel
			// dialog, gated by the global multi-session box. Without it, sessions stays null.
			if(AstroPixelProcessor.multiSessionCheckBox.isSelected()){
				sessionDialogContent = null;
				JTextArea dialogMessage2 = new JTextArea();
				dialogMessage2.setFont(AstroPixelProcessor.uiFont);
				dialogMessage2.setBackground(Color.DARK_GRAY);
				dialogMessage2.setForeground(new Color(204, 255, 255));
				if("OpenLights".equals(command)){
					dialogMessage2.append("To which session do we need to assign the frame(s)?" + System.lineSeparator() +
						System.lineSeparator() + "Please be aware, that you can assign light frames only to 1 session" +
						System.lineSeparator() + System.lineSeparator() + "Click on OK to confirm the chosen session." + 
						System.lineSeparator() + System.lineSeparator() + "Click on CANCEL, to abort adding the selected files to any session...");
				}else{
					dialogMessage2.append("To which session do we need to assign the frame(s)?" + System.lineSeparator() +
						System.lineSeparator() + "Click on OK to confirm the chosen session." + 
						System.lineSeparator() + System.lineSeparator() + "Click on CANCEL, to abort adding the selected files to any session...");
				}
				// Custom sessions are the entries of sessionList that match neither a built-in
				// session name nor "all sessions".
				int i, j, k, count, customCount = 0;
				int builtInMatch = 0;
				for(i=0; i<IntegrationController.sessionList.size(); i++){
					builtInMatch = 0;
					for(j=0; j<IntegrationController.sessionNames.length; j++){
						if(((String)IntegrationController.sessionList.get(i)).equals(IntegrationController.sessionNames[j]) |
								((String)IntegrationController.sessionList.get(i)).equals("all sessions")){
							builtInMatch = 1;
							break;
						}
					}
					if(builtInMatch == 0){
						customCount += 1;
					}
				}
				count = customCount + IntegrationController.sessionNames.length;
				// Same layout as the channel dialog: custom label at slot 3+count, text field at
				// +1 and single-session box at +2. Slot 1 stays null for light frames.
				sessionDialogContent = new Object[3+count+3];
				sessionDialogContent[0] = dialogMessage2;
				if(!("OpenLights".equals(command))){
					allSessionsBox = new JCheckBox("all sessions");
					allSessionsBox.setFont(AstroPixelProcessor.uiFont);
					sessionDialogContent[1] = allSessionsBox;
				}
				JLabel sessionLabel = new JLabel("Choose the session for the frames:");
				sessionLabel.setFont(AstroPixelProcessor.uiFont);
				sessionDialogContent[2] = sessionLabel;
				sessionBoxes = new JCheckBox[count];
				k = 0;
				for(i=0; i<IntegrationController.sessionList.size(); i++){
					builtInMatch = 0;
					for(j=0; j<IntegrationController.sessionNames.length; j++){
						if(((String)IntegrationController.sessionList.get(i)).equals(IntegrationController.sessionNames[j]) |
								((String)IntegrationController.sessionList.get(i)).equals("all sessions")){
							builtInMatch = 1;
							break;
						}
					}
					if(builtInMatch == 0){
						sessionBoxes[k] = new JCheckBox((String)IntegrationController.sessionList.get(i));
						sessionBoxes[k].setFont(AstroPixelProcessor.uiFont);
						sessionDialogContent[3+k] = sessionBoxes[k];
						k += 1;
					}
				}
				for(j=0; j<IntegrationController.sessionNames.length; j++){
					sessionBoxes[j+k] = new JCheckBox(IntegrationController.sessionNames[j]);
					sessionBoxes[j+k].setFont(AstroPixelProcessor.uiFont);
					sessionDialogContent[3+k+j] = sessionBoxes[j+k];
				}
				JLabel label2 = new JLabel("provide a custom session:");
				label2.setFont(AstroPixelProcessor.uiFont);
				sessionDialogContent[3+k+IntegrationController.sessionNames.length] = label2;
				customSessionField = new JTextField(10);
				customSessionField.setFont(AstroPixelProcessor.uiFont);
				singleSessionBox = new JCheckBox("only 1 session");
				singleSessionBox.setFont(AstroPixelProcessor.uiFont);
				// Ticked by default, so unless it is cleared the frames go to the default session.
				singleSessionBox.setSelected(true);
				sessionDialogContent[3+k+IntegrationController.sessionNames.length+1] = customSessionField;
				sessionDialogContent[3+k+IntegrationController.sessionNames.length+2] = singleSessionBox;
				// For light frames these listeners keep one choice at a time. Ticking a box clears
				// the other boxes, the field and the single-session box; typing clears all boxes
				// and the single-session box; clicking only-1-session clears the boxes and the
				// field.
				if("OpenLights".equals(command)){
					for(j=0; j<count; j++){
						sessionBoxes[j].addActionListener(new SessionCheckListener(OpenImageTask.this, j));
					}
					CustomSessionKeyListener customSessionKeyListener = new CustomSessionKeyListener(OpenImageTask.this);
					customSessionField.addKeyListener(customSessionKeyListener);
					singleSessionBox.addActionListener(new OnlyOneSessionListener(OpenImageTask.this));
				}else{
					// Clicking all sessions clears the boxes, the field and the single-session
					// box. The per-box and typing listeners are wired by index, as in the channel
					// dialog.
					allSessionsBox.addActionListener(new AllSessionsListener(OpenImageTask.this));
					for(j=0; j<count; j++){
						sessionBoxes[j].addActionListener(new ChannelToggleListener(OpenImageTask.this, j));
					}
					ClearOnTypeListener clearOnTypeListener = new ClearOnTypeListener(OpenImageTask.this);
					customSessionField.addKeyListener(clearOnTypeListener);
					singleSessionBox.addActionListener(new ClearAllListener(OpenImageTask.this));
				}
				dialogOpen = true;
				SwingUtilities.invokeLater(new ConfirmSessionTask(OpenImageTask.this));
				while(dialogOpen == true){
					Thread.sleep(10);
				}
				sessionDialogContent = null;
				dialogMessage2 = null;
				sessionLabel = null;
				// Precedence on OK: all sessions (non-light only), then the single-session box,
				// then the ticked boxes plus any typed name.
				if(sessionDialogResult == JOptionPane.OK_OPTION){
					if("OpenLights".equals(command) != true && allSessionsBox.isSelected()){
						sessions = new String[1];
						sessions[0] = "all sessions";
					}else{
						// The default session name is used and any ticked boxes are ignored.
						if(singleSessionBox.isSelected()){
							sessions = new String[1];
							sessions[0] = IntegrationController.defaultSessionName;
						}else{
							// As with channels, the TreeSet merges duplicates according to its
							// comparator and fixes the output order.
							StringComparator stringComparator = new StringComparator(OpenImageTask.this);
							TreeSet<String> sessionHash = new TreeSet<String>(stringComparator);
							for(j=0; j<sessionBoxes.length; j++){
								if(sessionBoxes[j].isSelected()){
								sessionHash.add(sessionBoxes[j].getText());
								}
							}
							String message2 = customSessionField.getText();
							if(message2.length() != 0){
								sessionHash.add(message2);
							}
							if(sessionHash.size() > 0){
								sessions = new String[sessionHash.size()];
								Iterator<String> iterator = sessionHash.iterator();
								j = 0;
								while(iterator.hasNext()) {
									sessions[j] = iterator.next();
									j += 1;
								} 
							}else{
								// No session was chosen. The notice is shown, then
								// ProcessAndUnlockRunnable runs, and the method returns without
								// submitting, even if a channel was already picked.
								noSessionMessage.setFont(AstroPixelProcessor.uiFont);
								noSessionMessage.setBackground(Color.DARK_GRAY);
								noSessionMessage.setForeground(new Color(204, 255, 255));
								dialogOpen = true;
								SwingUtilities.invokeLater(new ShowNoSessionTask(OpenImageTask.this));
								while(dialogOpen == true){
									Thread.sleep(10);
								}
								allSessionsBox = null;
								singleSessionBox = null;
								sessionBoxes = null;
								customSessionField = null;
								// dialogOpen is raised again because the notice's wait has already
								// consumed the previous handshake.
								dialogOpen = true;
								SwingUtilities.invokeLater(new ProcessAndUnlockRunnable(OpenImageTask.this));
								while(dialogOpen == true){
									Thread.sleep(10);
								}
								return null;
							}
							stringComparator = null;
							sessionHash = null;
						}
					}
					allSessionsBox = null;
					singleSessionBox = null;
					sessionBoxes = null;
					customSessionField = null;
				}else{
					allSessionsBox = null;
					singleSessionBox = null;
					sessionBoxes = null;
					customSessionField = null;
					dialogOpen = true;
					SwingUtilities.invokeLater(new ProcessAndUnlockAltRunnable(OpenImageTask.this));
					while(dialogOpen == true){
						Thread.sleep(10);
					}
					return null;
				}
			}
		}
		// Each entry, including the metadata marker and "all channels", is replaced in place with
		// what normalizeChannel returns.
		if(channels != null){
			int length = channels.length;
			for(int n=0; n<length; n++){
				channels[n] = FrameDetailsUpdater.normalizeChannel(channels[n]);
			}
		}
		// The first five branches test the triggering event's action command and the later ones
		// test the stored command. Each submits a self-listening updater with a different entry of
		// frameTypes. If no branch matches, nothing is submitted, but the wait below still runs.
		if(("OpenLights".equals(event.getActionCommand()))){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
					AstroPixelProcessor.frameTypes[0], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if(("OpenDarks".equals(event.getActionCommand()))){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[2], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if(("OpenFlats".equals(event.getActionCommand()))){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[1], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if(("OpenBiass".equals(event.getActionCommand()))){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[3], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if(("OpenDarkFlats".equals(event.getActionCommand()))){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[11], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if("OpenMasterFlat".equals(command)){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[7], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if("OpenMasterDark".equals(command)){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[8], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if("OpenMasterDarkFlat".equals(command)){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[12], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if("OpenMasterBiass".equals(command)){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[9], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}else if("OpenOtherProcessed".equals(command)){
			updater = new FrameDetailsUpdater(false, fileChooser.getSelectedFiles(), 
				AstroPixelProcessor.frameTypes[4], batchMode, false, false, false, channels, sessions);
			updater.addPropertyChangeListener(updater);
			IntegrationController.singleTaskPool.submit(updater);
		}
		// Spins until other code sets finished, swallowing interrupts, so the worker ends only
		// after that signal.
		while(OpenImageTask.finished != true){
			try{
				Thread.sleep(10);
			}catch(InterruptedException e){}
		}
		return null;			
	}
	
	/**
	 * Runs openFiles on the SwingWorker thread, so its sleeps never block the event thread.
	 */
	@Override
	protected Object doInBackground() throws InterruptedException{
		return openFiles();
	}
	
	/**
	 * Runs on the event thread after the worker ends. get() rethrows the worker's outcome: an
	 * ExecutionException is shown through WorkerErrorDialog, while interruption and cancellation
	 * are ignored.
	 */
	@Override
	public void done(){
		try{
			get();
		}catch(InterruptedException e){
		}catch(ExecutionException e){
			WorkerErrorDialog.showWorkerError(e, new String("ActualOpenImageLoaderTask"));
		}catch(CancellationException e){
		}
		
	}
	

}
