package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

// panel for prompting the user to select a channel to remove
public class ChannelRemovalPanel extends JPanel implements ActionListener
{

    // frame showing this panel
    JFrame dialog;
    
    // buttons
    private JButton okButton;

    private JButton cancelButton;

    // labels for separating buttons and other components
    private JLabel spacerTop;

    private JLabel spacerMiddle;

    private JLabel spacerLower;

    private JLabel spacerBottomUpper;

    private JLabel spacerBottom;

    private JLabel messageLabel;

    // combo box for choosing the channel to remove
    private JComboBox channelChooser;

    // boolean indicating that the dialog is finished
    protected boolean finished;

    // boolean indicating whether OK or Cancel was invoked
    private boolean confirmed;

    // channel entries: the 2nd element of each entry is the channel name
    private ArrayList channels;

    // index of the removed channel
    private int removedIndex;

    /**
     * An empty list returns before any component is built or the waiter started, so no dialog
     * appears and finished keeps its previous value.
     */
    protected void buildPanel(ArrayList channels)
    {

        this.channels = channels;

        if (this.channels.size() == 0)
        {

            return;
        }

        // top spacer
        spacerTop = new JLabel("     ");

        spacerTop.setFont(AstroPixelProcessor.labelFont);

        spacerTop.setForeground(new Color(102, 255, 255));

        // layout message labels
        messageLabel = new JLabel("   please choose the channel that you wish "
                + "to remove   ");

        messageLabel.setFont(AstroPixelProcessor.labelFont);

        messageLabel.setForeground(new Color(102, 255, 255));

        // middle spacer
        spacerMiddle = new JLabel("     ");

        spacerMiddle.setFont(AstroPixelProcessor.labelFont);

        spacerMiddle.setForeground(new Color(102, 255, 255));

        // layout channel chooser combo box
        String[] tempChannels = new String[this.channels.size()];

        for (int i = 0; i < this.channels.size(); i++)
        {

            // Each entry must be an Object[] whose index 1 holds a String. Any other shape throws
            // ClassCastException here.
            tempChannels[i] = (String) ((Object[]) this.channels.get(i))[1];

        }

        channelChooser = new JComboBox(tempChannels);

        channelChooser.setFont(AstroPixelProcessor.labelFont);

        // Index 0 is valid because the empty case has already returned.
        channelChooser.setSelectedIndex(0);

        // lower spacer
        spacerLower = new JLabel("     ");

        spacerLower.setFont(AstroPixelProcessor.labelFont);

        spacerLower.setForeground(new Color(102, 255, 255));

        // layout OK button
        okButton = new JButton("ok");

        okButton.setActionCommand("ok");

        okButton.addActionListener(this);

        okButton.setFont(AstroPixelProcessor.labelFont);

        // layout cancel and bottom row elements
        spacerBottomUpper = new JLabel("     ");

        spacerBottomUpper.setFont(AstroPixelProcessor.labelFont);

        spacerBottomUpper.setForeground(new Color(102, 255, 255));

        cancelButton = new JButton("cancel");

        cancelButton.setActionCommand("cancel");

        cancelButton.addActionListener(this);

        cancelButton.setFont(AstroPixelProcessor.labelFont);

        // bottom spacer
        spacerBottom = new JLabel("     ");

        spacerBottom.setFont(AstroPixelProcessor.labelFont);

        spacerBottom.setForeground(new Color(102, 255, 255));

        // used for panel layout purpose
        GridBagConstraints tempConstraints = null;

        // set current panel layout manager
        this.setLayout(new GridBagLayout());

        this.setBackground(Color.DARK_GRAY);

        // top spacer
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 0;

        tempConstraints.gridwidth = 1;

        this.add(spacerTop, tempConstraints);

        tempConstraints = null;

        // message label
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 1;

        tempConstraints.gridwidth = 1;

        this.add(messageLabel, tempConstraints);

        tempConstraints = null;

        // middle spacer
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 2;

        tempConstraints.gridwidth = 1;

        this.add(spacerMiddle, tempConstraints);

        tempConstraints = null;

        // channel chooser
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 3;

        tempConstraints.gridwidth = 1;

        this.add(channelChooser, tempConstraints);

        tempConstraints = null;

        // lower spacer
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 4;

        tempConstraints.gridwidth = 1;

        this.add(spacerLower, tempConstraints);

        tempConstraints = null;

        // cancel button
        tempConstraints = new GridBagConstraints();

        // The rows run top to bottom as listed by gridy, so cancel sits above ok.
        tempConstraints.gridx = 0;

        tempConstraints.gridy = 5;

        tempConstraints.gridwidth = 1;

        this.add(cancelButton, tempConstraints);

        tempConstraints = null;

        // bottom space
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 6;

        tempConstraints.gridwidth = 1;

        this.add(spacerBottomUpper, tempConstraints);

        tempConstraints = null;

        // OK button
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 7;

        tempConstraints.gridwidth = 1;

        this.add(okButton, tempConstraints);

        tempConstraints = null;

        // bottom space
        tempConstraints = new GridBagConstraints();

        tempConstraints.gridx = 0;

        tempConstraints.gridy = 8;

        tempConstraints.gridwidth = 1;

        this.add(spacerBottom, tempConstraints);

        tempConstraints = null;

        // free up memory
        tempChannels = null;

        // swing worker that shows the dialog and waits for the user's choice
        ChannelRemovalWaiter channelRemovalWaiter = new ChannelRemovalWaiter(this);

        // The waiter shows the dialog and polls finished. It is started last so every component
        // already exists when the dialog is shown.
        channelRemovalWaiter.execute();

    }

    // show initial dialog
    final void showDialog()
    {

        // create dialog
        dialog = new JFrame("remove data");
        
        // The window cannot be closed from its title bar, so ok or cancel are the only ways to set
        // finished.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        JComponent newContentPane = this;
        
        newContentPane.setOpaque(true); // content panes must be opaque

        dialog.setContentPane(newContentPane);
        
        // display the window.
        dialog.pack();

        dialog.setLocationRelativeTo(AstroPixelProcessor.mainFrame);

        dialog.setVisible(true);

    }

    // retrieve channels
    protected ArrayList getChannels()
    {

        return channels;
    }

    // retrieve index of removed channel
    protected int getRemovedIndex()
    {

        return removedIndex;
    }

    // whether OK was clicked
    protected boolean isConfirmed()
    {

        return confirmed;
    }

    // for clearing panel components
    protected void clearFields()
    {

        // free up memory
        okButton = null;

        cancelButton = null;

        spacerTop = null;

        spacerMiddle = null;

        spacerLower = null;

        spacerBottomUpper = null;

        spacerBottom = null;

        messageLabel = null;

        channelChooser = null;

        // The panel's lists and components are not usable after this call.
        channels = null;

    }

    // listening methods

    // invoked when a button is clicked
    @Override
    public void actionPerformed(ActionEvent e)
    {

        // remove channel if OK is clicked
        if ("ok".equals(e.getActionCommand()))
        {

            // get the selected channel
            String tempChannel = (String) channelChooser
                    .getItemAt(channelChooser.getSelectedIndex());

            // search for the correct channel to remove
            for (int i = 0; i < channels.size(); i++)
            {

                if (((String) ((Object[]) channels.get(i))[1]).equals(tempChannel))
                {

                    tempChannel = null;

                    channels.remove(i);

                    // If no name matches, removedIndex keeps its previous value while confirmed
                    // still becomes true.
                    removedIndex = i;

                    break;
                }

            }

            // indicate that the dialog is finished
            finished = true;

            // OK was clicked
            confirmed = true;

        }

        // just indicate that Cancel has been clicked
        if ("cancel".equals(e.getActionCommand()))
        {

            // indicate that the dialog is finished
            finished = true;

            // Cancel was clicked
            confirmed = false;

        }

    }

}
