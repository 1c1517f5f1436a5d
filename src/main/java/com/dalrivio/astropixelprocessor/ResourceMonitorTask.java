/*
 * Updates the status labels for CPU load, memory and free disk space each time the timer runs,
 * colouring each one normal, warning from 50% or critical from 80%. Disk space is read from the
 * work directory, or from the current directory when none is set, and sets the shared
 * freeDiskSpaceGB field. Under 5 GB free, a missing work directory is replaced by the user home
 * directory and the user may choose another, while an existing one gives a low-space warning that
 * lowSpaceWarned holds back once shown.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Paths;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.IntegrationController;

class ResourceMonitorTask extends TimerTask {
	final AstroPixelProcessor owner;
	ResourceMonitorTask( AstroPixelProcessor v )
	{
		this.owner = v;
	}
	@Override
	public void run()
	{
//System resource usage monitor:
double systemCPULoad = AstroPixelProcessor.systemInfo.getProcessCpuLoad()*100;
// Process load is this JVM's share of the CPU; this second reading is the load of the whole
// system.
double OSCPULoad = AstroPixelProcessor.systemInfo.getCpuLoad()*100;
// Runtime.totalMemory is the heap the JVM currently holds, in bytes; dividing by 1048576
// (1024*1024) gives MiB.
double javaProcessMem = (double)Runtime.getRuntime().totalMemory()/1048576.0;
// Used OS memory is total minus free, so totalPhysicalMemory must already be in MiB for this
// subtraction to match units.
double OSMem = AstroPixelProcessor.totalPhysicalMemory-((double)AstroPixelProcessor.systemInfo.getFreeMemorySize()/1048576.0);
// An unknown reading of -1 becomes -100 after the scaling above, and the label then shows 0%.
if( systemCPULoad==-100.0 ) {  //-100 means "unknown"
owner.appUsageLabel.setForeground( AstroPixelProcessor.normalColor );
owner.appUsageLabel.setText("APP "+ AstroPixelProcessor.percentFormat.format(0)+"%"); //show 0% if value unknown
} else {
// A load of 65 falls in the 50 to 80 band and shows in the warning colour, 80 or more in critical,
// anything below 50 in normal.
if( systemCPULoad>=80.0 ) owner.appUsageLabel.setForeground( AstroPixelProcessor.criticalColor );
else if( (systemCPULoad>=50.0)&&(systemCPULoad<80.0) ) owner.appUsageLabel.setForeground( AstroPixelProcessor.warningColor );
else owner.appUsageLabel.setForeground( AstroPixelProcessor.normalColor );
owner.appUsageLabel.setText("APP "+ AstroPixelProcessor.percentFormat.format(systemCPULoad)+"%");
}
if( OSCPULoad==-100.0 ) {  //-100 means "unknown"
owner.osUsageLabel.setForeground( AstroPixelProcessor.normalColor );
owner.osUsageLabel.setText("OS "+ AstroPixelProcessor.percentFormat.format(0)+"%");
} else {
if( OSCPULoad>=80.0 ) owner.osUsageLabel.setForeground( AstroPixelProcessor.criticalColor );
else if( (OSCPULoad>=50.0)&&(OSCPULoad<80.0) ) owner.osUsageLabel.setForeground( AstroPixelProcessor.warningColor );
else owner.osUsageLabel.setForeground( AstroPixelProcessor.normalColor );
owner.osUsageLabel.setText("OS "+ AstroPixelProcessor.percentFormat.format(OSCPULoad)+"%");
}


// Share of the maximum heap in use; with 3000 MiB held of a 4000 MiB maximum this is 75, which
// shows in the warning colour.
double currentUsage = javaProcessMem/AstroPixelProcessor.maxHeapMemory*100.0;
if( currentUsage>=80.0 ) owner.ramLabel.setForeground( AstroPixelProcessor.criticalColor );
else if( (currentUsage>=50.0)&&(currentUsage<80.0) ) owner.ramLabel.setForeground( AstroPixelProcessor.warningColor );
else owner.ramLabel.setForeground( AstroPixelProcessor.normalColor );
//ram usage: memory used by APP out of max available to the JVM
owner.ramLabel.setText("RAM  APP "+ AstroPixelProcessor.percentFormat.format(javaProcessMem)+"/"+AstroPixelProcessor.percentFormat.format(AstroPixelProcessor.maxHeapMemory));
// currentUsage is reused for the share of physical memory in use, with the same 50 and 80 bands.
currentUsage = OSMem/AstroPixelProcessor.totalPhysicalMemory*100.0;
if( currentUsage>=80.0 ) owner.osMemLabel.setForeground( AstroPixelProcessor.criticalColor );
else if( (currentUsage>=50.0)&&(currentUsage<80.0) )
{
owner.osMemLabel.setForeground( AstroPixelProcessor.warningColor );
}
else {owner.osMemLabel.setForeground( AstroPixelProcessor.normalColor );}
//OS used memory
owner.osMemLabel.setText("OS "+ AstroPixelProcessor.percentFormat.format(OSMem)+"/"+AstroPixelProcessor.percentFormat.format(AstroPixelProcessor.totalPhysicalMemory));

//free space on HDD (for work directory or initial startup directory):
if( IntegrationController.workDirectory==null ) AstroPixelProcessor.freeDiskSpaceGB = (double)new File( Paths.get("").toAbsolutePath().toString() ).getUsableSpace() /1073741824.0 ;
else AstroPixelProcessor.freeDiskSpaceGB = (double)IntegrationController.workDirectory.getUsableSpace() /1073741824.0 ;
//HDD free space (critical color under 20GB, warning color from 20 to 50GB, normal color otherwise)
if( AstroPixelProcessor.freeDiskSpaceGB< 20.0 ) owner.hddLabel.setForeground( AstroPixelProcessor.criticalColor );
else if( AstroPixelProcessor.freeDiskSpaceGB>=20.0 & AstroPixelProcessor.freeDiskSpaceGB<50.0 ) owner.hddLabel.setForeground( AstroPixelProcessor.warningColor );
else {owner.hddLabel.setForeground( AstroPixelProcessor.normalColor );}
// Free space is shown in GB after dividing bytes by 1073741824 (1024^3), with under 20 critical
// and 20 to 50 warning.
owner.hddLabel.setText("HDD "+ AstroPixelProcessor.percentFormat.format(AstroPixelProcessor.freeDiskSpaceGB)+"GB"); //show HDD
//check work directory and signal to warn the user if the work directory or its disk is now full (one-time warning),
//or if the work directory no longer exists (a folder was renamed or deleted)
if( (AstroPixelProcessor.freeDiskSpaceGB-5.0)<0 ) {  //less than 5GB left on workDirectory's harddisk space
if( IntegrationController.workDirectory!=null ){
// getUsableSpace returns 0 for a path that names no partition, so a deleted work directory reads
// as 0 GB and always reaches this check.
if( (IntegrationController.workDirectory.exists())==false ) { //folder no longer exists
//work dir no longer exists: fall back to the OS user directory and offer to set another work dir
String selection = System.getProperty("user.home")+System.getProperty("file.separator");
IntegrationController.workDirectory = new File( selection );  
IntegrationController.workDirectorySet =true;
// The tooltip is rebuilt so that it names the new work directory.
AstroPixelProcessor.workDirectoryButton.setToolTipText("<html>\r\n" + 
	"<table cellpadding=\"20\">\r\n" + 
	"<tr> \r\n" + 
	"<td width=\"500\" bgcolor=\"#404040\">  \r\n" + 
	"<font color=\"ccffff\">\r\n" + 
	" <b>Current Work Directory: "+ IntegrationController.workDirectory+"</b><br><br>Select a work directory<br><br>\r\n" + 
	"Temporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\n" + 
	"APP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\n" + 
	"And try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n" + 
	"</font>\r\n" + 
	"</td> \r\n" + 
	"</tr>\r\n" + 
	"</table>\r\n" + 
	"</html>");
IntegrationController.sessionOf();
JTextArea msg = new JTextArea();
msg.setEditable( false );
msg.setFont( AstroPixelProcessor.logFont );
msg.setBackground( Color.DARK_GRAY );
msg.setForeground( new Color(204, 255, 255) );  	//0xCCFFFF  
msg.append( System.lineSeparator() );
msg.append("The folder that was set as your work directory, no longer exists...");
msg.append( System.lineSeparator() + System.lineSeparator() );
msg.append( "APP has now automatically set your Operating System's user directory" );
msg.append( System.lineSeparator() );
msg.append( "as your new Work Directory.");
msg.append( System.lineSeparator() + System.lineSeparator() );
msg.append( "Do you want to set another Work Directory?" );
msg.append( System.lineSeparator() + System.lineSeparator() );
// The modal dialog blocks this timer run until answered, so later runs wait until then.
int doIt = JOptionPane.showConfirmDialog( AstroPixelProcessor.mainFrame, msg, "Work Directory no longer exists...",
JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon );
msg = null;
if( doIt==JOptionPane.YES_OPTION ) {
// doClick fires the button's action as if the user had pressed it, opening the work directory
// selection.
AstroPixelProcessor.workDirectoryButton.doClick();
}
} else {  //working directory exists, but disk space is low - tell user once
// The low-space dialog is shown only while lowSpaceWarned is false; setting it afterwards keeps
// later runs from showing it again.
if( AstroPixelProcessor.lowSpaceWarned==false ) {
JTextArea msg = new JTextArea();
msg.setEditable( false );
msg.setFont( AstroPixelProcessor.logFont );
msg.setBackground( Color.DARK_GRAY );
msg.setForeground( new Color(204, 255, 255) );  	//0xCCFFFF  
msg.append( System.lineSeparator() );
msg.append("You are running very low on free harddisk space");
msg.append( System.lineSeparator() + System.lineSeparator() );
msg.append( "Please be aware that APP uses the harddisk on which your" );
msg.append( System.lineSeparator() );
msg.append( "Working Directory resides, for data integration");
msg.append( System.lineSeparator() + System.lineSeparator() );
msg.append( "free space left in GBs: "+ AstroPixelProcessor.gigabyteFormat.format(AstroPixelProcessor.freeDiskSpaceGB) );
msg.append( System.lineSeparator() + System.lineSeparator() );
JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, "Running low on free harddisk space", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon );
msg = null;
AstroPixelProcessor.lowSpaceWarned =true ;
}
}
} else {  //no work directory set, so the current directory's disk is checked
// Same one-time warning as above, for the disk of the current directory.
if( AstroPixelProcessor.lowSpaceWarned==false ) {
JTextArea msg = new JTextArea();
msg.setEditable( false );
msg.setFont( AstroPixelProcessor.logFont );
msg.setBackground( Color.DARK_GRAY );
msg.setForeground( new Color(204, 255, 255) );  	//0xCCFFFF  
msg.append( System.lineSeparator() );
msg.append("You are running very low on free harddisk space");
msg.append( System.lineSeparator() + System.lineSeparator() );
msg.append( "Please be aware that APP uses the harddisk on which your" );
msg.append( System.lineSeparator() );
msg.append( "Working Directory resides, for data integration");
msg.append( System.lineSeparator() + System.lineSeparator() );
msg.append( "free space left in GBs: "+ AstroPixelProcessor.gigabyteFormat.format(AstroPixelProcessor.freeDiskSpaceGB) );
msg.append( System.lineSeparator() + System.lineSeparator() );
JOptionPane.showMessageDialog(AstroPixelProcessor.mainFrame, msg, "Running low on free harddisk space", JOptionPane.WARNING_MESSAGE, AstroPixelProcessor.dialogIcon );
msg = null;
AstroPixelProcessor.lowSpaceWarned = true ;
}
}
}
	}
}
