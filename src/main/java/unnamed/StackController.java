package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Crop box window of the batch crop tool. It stays open beside the viewer while the user draws the
 * crop rectangle on the image, types its corners, steps one corner with the up and down keys, or
 * holds SHRINK / GROW. The box itself is the viewer selection (IntegrationController.selLeft,
 * selTop, selRight, selBottom, in display pixels). The constructor returns once the window is
 * closed with OK or CANCEL.
 */
class StackController {

    final BatchCropPanel owner;

    /** True while a key or button is held; DocumentChangeListener then starts no fit. */
    volatile boolean navigating = false;
    /** True while a FitTask is running or the fields are being rewritten. */
    volatile boolean updateInProgress = false;
    /** Repeats FitTasks while a key or button is held. */
    AlignmentPollWorker pollWorker;
    /** The FitTask started by the last edit of a field. */
    FitTask fitTask;
    /** The last FitTask started by pollWorker. */
    FitTask pendingTask;

    /** Corner fields in the order left, top, right, bottom. */
    final JTextField[] cornerFields = new JTextField[4];
    /** Index in cornerFields of the field that last had the focus; the arrow keys step it. */
    volatile int activeField = 0;

    private JDialog dialog;
    private Timer selectionTimer;
    private boolean accepted = false;
    private final CountDownLatch closed = new CountDownLatch(1);
    // The box last written into the fields, to notice a rectangle drawn in the viewer.
    private int shownLeft = -1, shownTop = -1, shownRight = -1, shownBottom = -1;

    StackController(BatchCropPanel batchCropPanel) {
        owner = batchCropPanel;
        // On the event thread the dialog is modal, so setVisible blocks until the dialog is
        // hidden. Waiting on the latch there would freeze the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            buildDialog(true);
            dialog.setVisible(true);
            return;
        }
        try {
            // Off the event thread the dialog is built non-modal on the event thread. The calling
            // thread then waits on the latch instead.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    buildDialog(false);
                    dialog.setVisible(true);
                }
            });
            // The latch is released by finish() (OK, CANCEL or window closing) or by close().
            closed.await();
        } catch (InterruptedException e) {
            accepted = false;
            close();
        } catch (InvocationTargetException e) {
            accepted = false;
            close();
        }
    }

    private void buildDialog(boolean modal) {
        dialog = new JDialog(AstroPixelProcessor.mainFrame, "Batch crop tool", modal);
        // Closing the window goes through the windowClosing listener. That listener calls
        // finish(), so the waiting thread is always released.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        JTextArea message = new JTextArea();
        message.setEditable(false);
        message.setFont(AstroPixelProcessor.dialogFont);
        message.setBackground(Color.DARK_GRAY);
        message.setForeground(new Color(204, 255, 255));
        message.append("Draw the crop rectangle on the image in the image viewer," + System.lineSeparator());
        message.append("or enter its corners in pixels. Up/down keys step a corner," + System.lineSeparator());
        message.append("SHRINK and GROW move all sides while held." + System.lineSeparator());
        message.append("Click on OK to crop all frames with this rectangle.");
        message.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        String[] names = {"left", "top", "right", "bottom"};
        JPanel fieldPanel = new JPanel(new GridLayout(2, 4, 5, 5));
        fieldPanel.setBackground(Color.DARK_GRAY);
        for (int i = 0; i < 4; i++) {
            JLabel label = new JLabel(names[i]);
            label.setFont(AstroPixelProcessor.defaultFont);
            label.setForeground(new Color(204, 255, 255));
            fieldPanel.add(label);
        }
        DocumentChangeListener documentListener = new DocumentChangeListener(this, owner);
        ArrowKeyListener keyListener = new ArrowKeyListener(this, owner);
        for (int i = 0; i < 4; i++) {
            final int index = i;
            cornerFields[i] = new JTextField(6);
            cornerFields[i].setFont(AstroPixelProcessor.defaultFont);
            cornerFields[i].addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    activeField = index;
                }
            });
            fieldPanel.add(cornerFields[i]);
        }
        // The fields are filled before the document and key listeners are added, so the initial
        // text starts no fit.
        updateInProgress = true;
        showBox();
        updateInProgress = false;
        for (int i = 0; i < 4; i++) {
            cornerFields[i].getDocument().addDocumentListener(documentListener);
            cornerFields[i].addKeyListener(keyListener);
        }

        JButton shrinkButton = new JButton("SHRINK");
        shrinkButton.setFont(AstroPixelProcessor.defaultFont);
        shrinkButton.addMouseListener(new MousePressListener(this, owner));
        JButton growButton = new JButton("GROW");
        growButton.setFont(AstroPixelProcessor.defaultFont);
        growButton.addMouseListener(new MousePressAltListener(this, owner));

        JButton okButton = new JButton("OK");
        okButton.setFont(AstroPixelProcessor.defaultFont);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                accepted = true;
                finish();
            }
        });
        JButton cancelButton = new JButton("CANCEL");
        cancelButton.setFont(AstroPixelProcessor.defaultFont);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                accepted = false;
                finish();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                accepted = false;
                finish();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttonPanel.setBackground(Color.DARK_GRAY);
        buttonPanel.add(shrinkButton);
        buttonPanel.add(growButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBackground(Color.DARK_GRAY);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(message, BorderLayout.NORTH);
        content.add(fieldPanel, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(AstroPixelProcessor.mainFrame);

        // A rectangle drawn in the viewer is copied into the fields. The viewers draw the box from
        // the selection while referenceMarkers is set; a release in the viewer clears it.
        selectionTimer = new Timer(200, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This is set again on every tick because a release in the viewer clears it, and
                // the viewers draw the box only while it is set.
                IntegrationController.referenceMarkers = cornerFields;
                // Nothing is rewritten while a fit runs or a key or button is held, so the timer
                // never overwrites a corner being edited.
                if (!updateInProgress && !navigating && boxChanged()) {
                    updateInProgress = true;
                    showBox();
                    updateInProgress = false;
                }
            }
        });
        selectionTimer.start();
    }

    private boolean boxChanged() {
        return shownLeft != IntegrationController.selLeft || shownTop != IntegrationController.selTop
                || shownRight != IntegrationController.selRight || shownBottom != IntegrationController.selBottom;
    }

    /** Writes the viewer selection into the corner fields. Call on the event thread. */
    void showBox() {
        // The shown box is recorded before the fields are written, so boxChanged() is false on the
        // next tick.
        shownLeft = IntegrationController.selLeft;
        shownTop = IntegrationController.selTop;
        shownRight = IntegrationController.selRight;
        shownBottom = IntegrationController.selBottom;
        cornerFields[0].setText(String.valueOf(shownLeft));
        cornerFields[1].setText(String.valueOf(shownTop));
        cornerFields[2].setText(String.valueOf(shownRight));
        cornerFields[3].setText(String.valueOf(shownBottom));
    }

    /**
     * The dialog is only hidden here. close() stops the timer for good, clears referenceMarkers,
     * cancels the tasks and disposes the dialog.
     */
    private void finish() {
        if (pollWorker != null) {
            pollWorker.cancel(true);
            pollWorker = null;
        }
        if (selectionTimer != null) {
            selectionTimer.stop();
        }
        dialog.setVisible(false);
        // Counting down again after the latch reaches zero has no effect, so finish() and close()
        // may both run.
        closed.countDown();
    }

    boolean isAccepted() {
        return accepted;
    }

    /** "cropModeString" when the crop was accepted, otherwise null. */
    String getSelectedMode() {
        if (accepted) {
            return "cropModeString";
        }
        return null;
    }

    void close() {
        if (selectionTimer != null) {
            selectionTimer.stop();
            selectionTimer = null;
        }
        IntegrationController.referenceMarkers = null;
        if (pollWorker != null) {
            pollWorker.cancel(true);
            pollWorker = null;
        }
        if (fitTask != null) {
            fitTask.cancel(true);
            fitTask = null;
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (dialog != null) {
            // The field is cleared before the deferred dispose runs, so a second close() does not
            // dispose the dialog again.
            final JDialog window = dialog;
            dialog = null;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    window.dispose();
                }
            });
        }
        closed.countDown();
    }
}
