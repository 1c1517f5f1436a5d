/*
 * Builds a black panel of three rows for red, green and blue, each holding a name label, a
 * horizontal slider and a value label in columns 0, 1 and 2 of a GridBagLayout grid. Each slider
 * runs from 0 to 2000 and starts at 1000, and its value label shows the position divided by 1000,
 * so the multiplier shown ranges from 0 to 2 and starts at 1. The panel registers itself as the
 * change listener of all three sliders, and every change rewrites all three value labels. The
 * sliders are public fields; the labels are private and are only touched here.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the panel that holds the white balance sliders.
 */

public class WhiteBalancePanel extends JPanel implements ChangeListener{
	
	/**
	 * Fixed name labels in column 0; the trailing spaces in their text give the three names
	 * roughly even widths.
	 */
	private JLabel redLabel;
	private JLabel greenLabel;
	private JLabel blueLabel;

	/**
	 * Integer slider positions stand for the multiplier times 1000, so a position of 1250 reads as
	 * 1.25.
	 */
	public JSlider redSlider;
	public JSlider greenSlider;
	public JSlider blueSlider;
	
	/**
	 * Column 2 labels that echo the current multiplier of the slider in the same row.
	 */
	private JLabel redValueLabel;
	private JLabel greenValueLabel;
	private JLabel blueValueLabel;
	

	/**
	 * One shared preferred size for the three sliders, so the middle column keeps the same width
	 * in every row.
	 */
	private final Dimension sliderSize= new Dimension(170,24);
	
	final IntegrationController owner;
	 
	public WhiteBalancePanel(final IntegrationController parent) {
		
		super();
		
		owner= parent;
		
		this.setLayout(new GridBagLayout());
		this.setBackground(Color.BLACK);
		
		// RED Slider Section
		redLabel = new JLabel("Red   ");
		redLabel.setForeground(new Color(204,255,255));
		redLabel.setFont(AstroPixelProcessor.labelFont);
		
		// Each component gets its own constraints object, and only gridx and gridy differ between
		// them, which places it in its row and column.
		GridBagConstraints gridBagConstraint =new GridBagConstraints();
		gridBagConstraint.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint.gridx=0;
		gridBagConstraint.gridy=0;
		
		this.add(redLabel,gridBagConstraint);
		
		// A range of 0 to 2000 with a start of 1000 makes the shown multiplier run from 0.0 to 2.0
		// and begin at 1.0.
		redSlider=new JSlider(JSlider.HORIZONTAL,0,2000,1000);
		// With the panel as listener, every move of this slider calls stateChanged below.
		redSlider.addChangeListener(this);
		redSlider.setToolTipText("<html>"+
		"\r\n<table cellpadding=\"20\">"+
		"\r\n<tr> "+
		"\r\n<td width=\"500\" bgcolor=\"#404040\">  "+
		"\r\n<font color=\"ccffff\">"+
		"\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats."+
		"\r\n</font>"+
		"\r\n</td> "+
		"\r\n</tr>"+
		"\r\n</table>"+
		"\r\n</html>");
		redSlider.setPaintTicks(false);
		redSlider.setPreferredSize(sliderSize);
		redSlider.setBackground(Color.BLACK);
		redSlider.setForeground(Color.WHITE);
		
		GridBagConstraints gridBagConstraint5 =new GridBagConstraints();
		gridBagConstraint5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint5.gridx=1;
		gridBagConstraint5.gridy=0;
		
		
		this.add(redSlider,gridBagConstraint5);
		
		
		redValueLabel = new JLabel();
		// The label is filled once here from the start value so it shows a number before any
		// change; the cast to double keeps the fraction, because integer division would turn
		// 1250/1000 into 1 rather than 1.25.
		redValueLabel.setText(" "+AstroPixelProcessor.numberFormat.format((double)redSlider.getValue()/1000));
		redValueLabel.setForeground(new Color(204,255,255));
		redValueLabel.setFont(AstroPixelProcessor.labelFont);
		
		GridBagConstraints gridBagConstraint1 =new GridBagConstraints();
		gridBagConstraint1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint1.gridx=2;
		gridBagConstraint1.gridy=0;
		
		
		this.add(redValueLabel,gridBagConstraint1);
		
	      // GREEN Slider Section
		greenLabel = new JLabel("Green ");
		greenLabel.setForeground(new Color(204,255,255));
		greenLabel.setFont(AstroPixelProcessor.labelFont);
		
		
		GridBagConstraints gridBagConstraint2 =new GridBagConstraints();
		gridBagConstraint2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint2.gridx=0;
		gridBagConstraint2.gridy=1;
		
		this.add(greenLabel,gridBagConstraint2);
		
		// Same range and start as the red slider, so all three channels begin at the same
		// multiplier.
		greenSlider=new JSlider(JSlider.HORIZONTAL,0,2000,1000);
		greenSlider.addChangeListener(this);
		greenSlider.setToolTipText("<html>"+
		"\r\n<table cellpadding=\"20\">"+
		"\r\n<tr> "+
		"\r\n<td width=\"500\" bgcolor=\"#404040\">  "+
		"\r\n<font color=\"ccffff\">"+
		"\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats."+
		"\r\n</font>"+
		"\r\n</td> "+
		"\r\n</tr>"+
		"\r\n</table>"+
		"\r\n</html>");
		
		greenSlider.setPaintTicks(false);
		
		greenSlider.setPreferredSize(sliderSize);
		greenSlider.setBackground(Color.BLACK);
		greenSlider.setForeground(Color.WHITE);
		
		GridBagConstraints gridBagConstraint3 =new GridBagConstraints();
		gridBagConstraint3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint3.gridx=1;
		gridBagConstraint3.gridy=1;
		
		this.add(greenSlider,gridBagConstraint3);
		
		
		greenValueLabel = new JLabel();
		greenValueLabel.setText(" "+AstroPixelProcessor.numberFormat.format((double)greenSlider.getValue()/1000));
		greenValueLabel.setForeground(new Color(204,255,255));
		greenValueLabel.setFont(AstroPixelProcessor.labelFont);
		
		GridBagConstraints gridBagConstraint4 =new GridBagConstraints();
		gridBagConstraint4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint4.gridx=2;
		gridBagConstraint4.gridy=1;
		
		
		this.add(greenValueLabel,gridBagConstraint4);
		
		// Blue Slider Section
		blueLabel = new JLabel("Blue  ");
		blueLabel.setForeground(new Color(204,255,255));  
		blueLabel.setFont(AstroPixelProcessor.labelFont);
		
		
		GridBagConstraints gridBagConstraint6 =new GridBagConstraints();
		gridBagConstraint6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint6.gridx=0;
		gridBagConstraint6.gridy=2;
		
		
		this.add(blueLabel,gridBagConstraint6);
		
		// Same range and start as the other two sliders; the blue row sits at gridy 2.
		blueSlider=new JSlider(JSlider.HORIZONTAL,0,2000,1000);
		blueSlider.addChangeListener(this);
		blueSlider.setToolTipText("<html>"+
		"\r\n<table cellpadding=\"20\">"+
		"\r\n<tr> "+
		"\r\n<td width=\"500\" bgcolor=\"#404040\">  "+
		"\r\n<font color=\"ccffff\">"+
		"\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats."+
		"\r\n</font>"+
		"\r\n</td> "+
		"\r\n</tr>"+
		"\r\n</table>"+
		"\r\n</html>");
		
		blueSlider.setPaintTicks(false);
		blueSlider.setPreferredSize(sliderSize);
		blueSlider.setBackground(Color.BLACK);
		blueSlider.setForeground(Color.WHITE);
		
		GridBagConstraints gridBagConstraint7 =new GridBagConstraints();
		gridBagConstraint7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint7.gridx=1;
		gridBagConstraint7.gridy=2;
		
		
		this.add(blueSlider,gridBagConstraint7);
		
		
		blueValueLabel = new JLabel();
		blueValueLabel.setText(" "+AstroPixelProcessor.numberFormat.format((double)blueSlider.getValue()/1000));
		blueValueLabel.setForeground(new Color(204,255,255));
		blueValueLabel.setFont(AstroPixelProcessor.labelFont);
		
	
		GridBagConstraints gridBagConstraint8 =new GridBagConstraints();
		gridBagConstraint8.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraint8.gridx=2;
		gridBagConstraint8.gridy=2;
		
		
		this.add(blueValueLabel,gridBagConstraint8);
		
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		
		// The cast to JSlider holds because the panel is registered only on its three sliders.
		JSlider source = (JSlider)e.getSource();
        
        // the value labels follow the sliders both while and after they are adjusted
        if (source.getValueIsAdjusting() || !source.getValueIsAdjusting()) {
        	// All three labels are rewritten, not only the one for the slider that moved, so the
        	// readings stay in step whatever the source. Each shows position/1000 through the
        	// shared numberFormat, so a position of 750 gives 0.75 before formatting.
        	redValueLabel.setText(" "+AstroPixelProcessor.numberFormat.format((double)redSlider.getValue()/1000));
	    	greenValueLabel.setText(" "+AstroPixelProcessor.numberFormat.format((double)greenSlider.getValue()/1000));
	    	blueValueLabel.setText(" "+AstroPixelProcessor.numberFormat.format((double)blueSlider.getValue()/1000));
        }
		
	} // END stateChanged
	
	
} // END class WhiteBalancePanel
