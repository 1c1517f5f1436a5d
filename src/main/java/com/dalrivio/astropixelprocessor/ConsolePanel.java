/*
 * Provides a console tab that shows application log text in a read-only text area. The static
 * write methods pass each request as a named command through sendCommand to a ConsoleWriteTask
 * started in the constructor. Requests are dropped while that worker is not running. showConsole
 * builds the scroll pane, text area and tab on the event thread, and ConsoleTrimListener watches
 * the text so it can queue removal of old lines once maxLines is passed. close stops both workers
 * and then removes the tab and the static reference.
 */
package com.dalrivio.astropixelprocessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

public class ConsolePanel extends JPanel
{
    /**
     * Starts true. The drag handler in showConsole clears it when the user moves the thumb away
     * from the bottom and sets it again near the bottom.
     */
    public boolean autoScroll;

    boolean pauseRequested, paused;

    JScrollPane scrollPane;

    public JTextArea textArea;

    /**
     * Line limit checked by ConsoleTrimListener. Once the text area holds more lines than this, a
     * block of old lines is queued for removal.
     */
    int maxLines;

    protected ConsoleWriteTask consoleWorker;
    ScrollCheckTask secondaryWorker;

    public ConsolePanel(int maxLines)
    {
        this.maxLines = maxLines;

        autoScroll = true;
        pauseRequested = false;

        // The worker starts here, before showConsole has run, so sendCommand can accept requests
        // as soon as the object exists and the worker reports running.
        consoleWorker = new ConsoleWriteTask(this);
        consoleWorker.execute();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // After the normal painting, these hints turn off antialiasing and dithering and favour
        // speed for anything drawn later with this Graphics.
        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    public void close()
    {
        // Only a worker that is still going is told to stop. A finished secondary worker is
        // cleared without being cancelled.
        if (consoleWorker != null && !consoleWorker.isDone())
        {
            consoleWorker.stop();
        }

        if (secondaryWorker != null)
        {
            if (!secondaryWorker.isDone())
            {
                secondaryWorker.cancel( true );
            }

            secondaryWorker = null;
        }

        // The tab and the static reference are removed in a later event-thread task, because Swing
        // components must be changed on that thread. Tab index 1 is the one showConsole adds and
        // selects.
        Runnable r = () ->
                     {
                         AstroPixelProcessor.tabbedPane.removeTabAt(1);
                         AstroPixelProcessor.consolePanel = null;
                     };

        SwingUtilities.invokeLater( r );
    }

    public void showConsole()
    {
        // All view building runs on the event thread, so textArea and scrollPane stay null until
        // this task has run.
        Runnable r = () ->
                     {
                         this.setBackground(Color.BLACK);

                         scrollPane = new JScrollPane();
                         scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                         scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

                         // Scrolls 16 pixels per unit step on both bars.
                         scrollPane.getVerticalScrollBar().setUnitIncrement(16);
                         scrollPane.getHorizontalScrollBar().setUnitIncrement(16);

                         ScrollWheelHandler wheelHandler = new ScrollWheelHandler(this);
                         scrollPane.addMouseWheelListener(wheelHandler);

                         // One tracker instance serves both scroll bars.
                         MousePressTracker mousePressTracker = new MousePressTracker(this);
                         scrollPane.getVerticalScrollBar().addMouseListener(mousePressTracker);
                         scrollPane.getHorizontalScrollBar().addMouseListener(mousePressTracker);

                         // while the thumb is dragged, auto scroll stays on only near the bottom
                         scrollPane.getVerticalScrollBar().addAdjustmentListener(e ->
                                                                                 {
                                                                                     if (e.getValueIsAdjusting())
                                                                                     {
                                                                                         if (e.getAdjustmentType() == AdjustmentEvent.TRACK)
                                                                                         {
                                                                                             // getMaximum is the full content height and
                                                                                             // getExtent the visible part, so the bottom position
                                                                                             // is maximum minus extent. With maximum 5000 and
                                                                                             // extent 400 the test is value < 4599. Dragging to
                                                                                             // 4500 turns autoScroll off, while 4599 or 4600
                                                                                             // turns it back on, which allows one pixel of slack.
                                                                                             int viewportSize = scrollPane.getVerticalScrollBar().getModel().getMaximum();
                                                                                             int viewportHeight = scrollPane.getVerticalScrollBar().getModel().getExtent();

                                                                                             if (scrollPane.getVerticalScrollBar().getValue() < viewportSize - viewportHeight - 1)
                                                                                             {
                                                                                                 if (autoScroll)
                                                                                                 {
                                                                                                     autoScroll = false;
                                                                                                 }
                                                                                             }
                                                                                             else
                                                                                             {
                                                                                                 if (!autoScroll)
                                                                                                 {
                                                                                                     autoScroll = true;
                                                                                                 }
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 });

                         this.setLayout(new BorderLayout());
                         this.add(scrollPane, BorderLayout.CENTER);

                         EtchedBorder insetBorder = new EtchedBorder(EtchedBorder.RAISED, Color.DARK_GRAY, Color.BLACK);

                         // The text area sits in a BorderLayout panel inside the viewport, framed
                         // by the etched border.
                         JPanel consoleOutputPanel = new JPanel();
                         consoleOutputPanel.setBackground(Color.DARK_GRAY);
                         consoleOutputPanel.setBorder(insetBorder);
                         consoleOutputPanel.setLayout(new BorderLayout());
                         scrollPane.setViewportView(consoleOutputPanel);

                         // The area opens with one line of text that ends in the platform line
                         // separator.
                         textArea = new JTextArea("starting console output..." + System.lineSeparator());
                         textArea.setMargin(new Insets(10, 10, 10, 10));
                         textArea.setFont(AstroPixelProcessor.labelFont);
                         textArea.setBackground(Color.DARK_GRAY);
                         textArea.setForeground(new Color(204, 255, 255));

                         DefaultCaret caret = (DefaultCaret) textArea.getCaret();
                         // NEVER_UPDATE keeps the caret in place when text is inserted, so
                         // appended text does not drag the view along by itself.
                         caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

                         textArea.setEditable(false);

                         // Every change to the text reaches ConsoleTrimListener, which trims old
                         // lines once maxLines is exceeded.
                         textArea.getDocument().addDocumentListener(new ConsoleTrimListener(this));

                         consoleOutputPanel.add(textArea, BorderLayout.CENTER);

                         // Added as the second tab (index 1), which the colour calls here and
                         // close rely on. The tab is selected so the console shows at once.
                         AstroPixelProcessor.tabbedPane.addTab("CONSOLE OUTPUT", null, this, null);
                         AstroPixelProcessor.tabbedPane.setForegroundAt(1, Color.WHITE);
                         AstroPixelProcessor.tabbedPane.setBackgroundAt(1, Color.BLACK);
                         AstroPixelProcessor.tabbedPane.setFont(AstroPixelProcessor.labelFont);
                         AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
                     };

        SwingUtilities.invokeLater( r );
    }

    /**
     * The static write methods assume consolePanel is non-null whenever AstroPixelProcessor.consoleMode is
     * true; the configuration dialog keeps the two in step.
     */
    public static synchronized void writeLine(String line)
    {
        if (AstroPixelProcessor.consoleMode)
        {
            // The command string selects the worker's operation. Parameters the command does not
            // use are passed as 0 or null.
            AstroPixelProcessor.consolePanel.sendCommand("writeLineToConsoleString", 0, 0, line, null, 0);
        }
    }

    public static synchronized void writeLineMarkingStart(String line)
    {
        if (AstroPixelProcessor.consoleMode)
        {
            AstroPixelProcessor.consolePanel.sendCommand("writeLineToConsoleAndGetStartOfLastLineString", 0, 0, line, null, 0);
        }
    }

    public static synchronized void replaceLastLine(String line)
    {
        if (AstroPixelProcessor.consoleMode)
        {
            AstroPixelProcessor.consolePanel.sendCommand("replaceLastLineOfConsoleString", 0, 0, line, null, 0);
        }
    }

    public static synchronized void removeBlock(int offset, int length)
    {
        if (AstroPixelProcessor.consoleMode)
        {
            // offset and length are character positions in the text area's document, as computed
            // by ConsoleTrimListener.
            AstroPixelProcessor.consolePanel.sendCommand("removeBlockFromConsoleString", offset, length, null, null, 0);
        }
    }

    /**
     * Instance-synchronized, so threads enqueue through this panel one at a time. A request made
     * while the worker reports not running is discarded, not buffered.
     */
    private synchronized void sendCommand(String command, int param1, int param2, String param3, String param4, int param5)
    {
        if (consoleWorker.running)
        {
            consoleWorker.enqueue(command, param1, param2, param3, param4, param5);
        }
    }
}
