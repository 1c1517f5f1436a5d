package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

//  ============================================================================
//
//  MONITOR: Simple Console Panel
//
//  ============================================================================
//
//  Displays a progress panel with an optional teletype style output console.
//
//  ============================================================================
//
//  This class is used to create a console panel that can be displayed in the
//  application's content panel while monitoring the progress of long running
//  tasks.
//
//  ============================================================================

public class ConsolePanel
		extends JPanel
		implements ActionListener, ComponentListener
{
	//  State flags.

	public boolean autoScroll;
	/**
	 * Set by other classes in this package; nothing in this file reads or writes it after the
	 * constructor clears it.
	 */
	boolean ready;
	boolean paused;

	//  Worker that processes the queued console commands.

	private ConsoleWriter consoleWorker;
	/**
	 * Once set by dispose, sendToConsole drops every later request, so no command reaches the
	 * console worker after disposal.
	 */
	boolean closed;
	/**
	 * dispose clears this before it tests it, so the 20 ms sleep in dispose always runs as
	 * written.
	 */
	boolean skipDelay;

	//  Useful state variables.

	boolean active;
	/**
	 * Only one task worker lives at a time: startWorker, dispose and the cancel button all cancel
	 * and drop the old one first.
	 */
	private DelayedRefreshWorker taskWorker;
	private long timeoutMs;

	//  UI element variables.

	private JPanel panel;

	//  This is the parent component we were created from.

	Component parentComponent;

	//  This is the name of the process we are running.

	String taskName;

	//  This is set when the user cancels the operation.

	private boolean cancelled;

	//  UI Elements (Available to other classes in this package for
	//  modification)

	private JProgressBar progressBar;
	/**
	 * Null when the panel was built without a console; ConsoleLineLimiter and the auto-scroll
	 * listener are only attached in that case, so they never see null here.
	 */
	JTextArea consoleArea;
	private JLabel statusLabel;
	JLabel titleLabel;
	JButton cancelButton;
	JScrollPane consoleScroll;
	private boolean hasConsole;
	/**
	 * Only cancelled and cleared here, in dispose; it is assigned elsewhere in the package.
	 */
	ScrollStateWorker secondaryWorker;

	//  Set while this panel is shown in the content panel.

	public boolean inConsoleView = false;

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setProgress(int percentage)
	{
		// The bar's range is set to 0..100 in the constructor, so callers pass a percentage;
		// values outside that range are clamped by the Swing model.
		progressBar.setValue(percentage);
	}

	public void setStatusText(String text)
	{
		statusLabel.setText(text);
	}

	//  --------------------------------------------------------------------------
	//  paintComponent
	//
	//  Draws the panel with anti-aliasing turned off and speed oriented
	//  rendering hints.
	//  --------------------------------------------------------------------------

	@Override
	protected void paintComponent(Graphics g)
	{
		// The hints below are set after the default painting, so they only affect the Graphics
		// state handed on to later painting, not the background already drawn.
		super.paintComponent(g);

		Graphics2D graphics2d = (Graphics2D) g;

		graphics2d.setRenderingHint(
			RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		graphics2d.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		graphics2d.setRenderingHint(
			RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

		graphics2d.setRenderingHint(
			RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);

		graphics2d.setRenderingHint(
			RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);

		graphics2d.setRenderingHint(
			RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	//  --------------------------------------------------------------------------
	//  activate
	//
	//  Just sets a flag when activated.
	//  --------------------------------------------------------------------------

	public void activate()
	{
		active = true;
	}

	//  --------------------------------------------------------------------------
	//  deactivate
	//
	//  Just clears a flag.
	//  --------------------------------------------------------------------------

	public void deactivate()
	{
		active = false;
	}

	//  --------------------------------------------------------------------------
	//  Main Constructor
	//  --------------------------------------------------------------------------

	public ConsolePanel(
		Component parentComponent,
		String taskName,
		String message,
		boolean hasConsole,
		long timeoutMilliseconds)
	{
		// timeoutMs is only used when startWorker creates the task worker.
		closed = false;
		timeoutMs = timeoutMilliseconds;
		// Kept so the EDT tasks can add this panel to the content panel by reference.
		panel = this;
		active = false;
		cancelled = false;
		autoScroll = true;
		ready = false;
		this.parentComponent = parentComponent;
		this.taskName = taskName;
		this.hasConsole = hasConsole;

		//  Create our UI elements.

		progressBar = new JProgressBar();
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setValue(0);

		if (this.hasConsole != false)
		{
			consoleArea = new JTextArea();

			consoleArea.setMargin(new Insets(10, 10, 10, 10));
			consoleArea.setBackground(Color.DARK_GRAY);
			consoleArea.setForeground(new Color(204, 255, 255));
			consoleArea.setEditable(false);
			consoleArea.setFont(AstroPixelProcessor.font);

			((DefaultCaret) consoleArea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
			// The limiter queues trimming of old lines through sendToConsole, so trimming runs on
			// the console worker in the same order as the text appends.
			consoleArea.getDocument().addDocumentListener(new ConsoleLineLimiter(this));

			consoleScroll = new JScrollPane();
			consoleScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			consoleScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			consoleScroll.getVerticalScrollBar().setUnitIncrement(16);
			consoleScroll.getHorizontalScrollBar().setUnitIncrement(16);
			// The wheel and mouse listeners receive this panel, so they can toggle autoScroll when
			// the user scrolls by hand.
			consoleScroll.addMouseWheelListener(new WheelScrollListener(this));
			MouseStateListener dragListener = new MouseStateListener(this);
			consoleScroll.getVerticalScrollBar().addMouseListener(dragListener);
			consoleScroll.getHorizontalScrollBar().addMouseListener(dragListener);
			// Only the vertical bar decides autoScroll; horizontal movement never changes it.
			consoleScroll.getVerticalScrollBar().addAdjustmentListener(
				new ConsoleAutoScrollListener(this));
			consoleScroll.setViewportView(consoleArea);

			//  Stop any previous console worker before starting a new one.

			if (consoleWorker != null)
			{
				if (!consoleWorker.isDone())
				{
					consoleWorker.stop();
				}
				consoleWorker = null;
			}

			// The worker starts at once, so commands can be queued as soon as the constructor
			// returns.
			consoleWorker = new ConsoleWriter(this);
			consoleWorker.execute();
		}

		statusLabel = new JLabel("");
		statusLabel.setFont(AstroPixelProcessor.font);
		statusLabel.setForeground(new Color(204, 255, 255));

		titleLabel = new JLabel(message);
		titleLabel.setFont(AstroPixelProcessor.font);
		titleLabel.setForeground(new Color(204, 255, 255));

		// For example, a taskName of "stacking" gives the button text "cancel stacking".
		String buttonText = "cancel " + this.taskName;
		cancelButton = new JButton(buttonText);
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(AstroPixelProcessor.font);
		cancelButton.setForeground(new Color(204, 255, 255));
		cancelButton.setBackground(Color.DARK_GRAY);

		//  Lay out the panel.

		GridBagLayout panel_gbl = new GridBagLayout();

		if (this.hasConsole != false)
		{
			// With a console, row 1 (the console) has the only non-zero row weight, so it takes
			// all spare height. The single column has weight 1.0 and stretches to the panel width.
			panel_gbl.columnWidths = new int[] { 10 };
			panel_gbl.columnWeights = new double[] { 1.0 };
			panel_gbl.rowHeights = new int[] { 30, 10, 30, 45, 50 };
			panel_gbl.rowWeights = new double[] { 0.0, 1.0, 0.0, 0.0, 0.0 };
		}
		else
		{
			// Without a console there are four rows and a fixed 400 px column with no weight, so
			// the panel keeps a compact size.
			panel_gbl.columnWidths = new int[] { 400 };
			panel_gbl.columnWeights = new double[] { 0.0 };
			panel_gbl.rowHeights = new int[] { 30, 30, 45, 50 };
			panel_gbl.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
		}

		setLayout(panel_gbl);

		setBackground(Color.BLACK);

		GridBagConstraints panel_gbc;

		// Row indices must match the rowHeights arrays above: five rows with a console, four
		// without.
		if (this.hasConsole != false)
		{
			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 0;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.VERTICAL;
			panel_gbc.insets = new Insets(10, 5, 5, 5);
			this.add(titleLabel, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 1;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.BOTH;
			panel_gbc.insets = new Insets(5, 5, 5, 5);
			this.add(consoleScroll, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 2;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.VERTICAL;
			panel_gbc.insets = new Insets(5, 5, 5, 5);
			this.add(statusLabel, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 3;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.BOTH;
			panel_gbc.insets = new Insets(5, 5, 5, 5);
			this.add(progressBar, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 4;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.VERTICAL;
			panel_gbc.insets = new Insets(5, 5, 10, 5);
			this.add(cancelButton, panel_gbc);
			panel_gbc = null;
		}
		else
		{
			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 0;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.VERTICAL;
			panel_gbc.insets = new Insets(10, 5, 5, 5);
			this.add(titleLabel, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 1;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.VERTICAL;
			panel_gbc.insets = new Insets(5, 5, 5, 5);
			this.add(statusLabel, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 2;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.BOTH;
			panel_gbc.insets = new Insets(5, 5, 5, 5);
			this.add(progressBar, panel_gbc);
			panel_gbc = null;

			panel_gbc = new GridBagConstraints();
			panel_gbc.gridx = 0;
			panel_gbc.gridy = 3;
			panel_gbc.gridwidth = 1;
			panel_gbc.fill = GridBagConstraints.VERTICAL;
			panel_gbc.insets = new Insets(5, 5, 10, 5);
			this.add(cancelButton, panel_gbc);
			panel_gbc = null;
		}

         setOpaque(true);
	}

	//  --------------------------------------------------------------------------
	//  startWorker
	//
	//  Cancels any running task worker and starts a new one with the
	//  configured timeout.
	//  --------------------------------------------------------------------------

	public void startWorker()
	{
		// A new worker replaces the old one; cancel(true) interrupts it if it is still running.
		if (this.taskWorker != null)
		{
			if (!taskWorker.isDone())
			{
				taskWorker.cancel(true);
			}
			this.taskWorker = null;
		}

		// The worker is handed the timeout given to the constructor.
		this.taskWorker = new DelayedRefreshWorker(this, timeoutMs);
		this.taskWorker.execute();
	}

	//  --------------------------------------------------------------------------
	//  setSubTaskString
	//
	//  Queues the given string as a sub-task update for the console worker.
	//  --------------------------------------------------------------------------

	//  --------------------------------------------------------------------------
	//  writeLineMarkingStart
	//
	//  Writes a line and remembers where it starts, so a later
	//  "replaceLastLineOfConsoleString" can overwrite it.
	//  --------------------------------------------------------------------------

	public void writeLineMarkingStart(String line)
	{
		sendToConsole(
			"writeLineToConsoleAndGetStartOfLastLineString",
			0,
			0,
			line,
			null,
			0,
			0);
	}

	//  --------------------------------------------------------------------------
	//  clearConsole
	//
	//  Empties the console text.
	//  --------------------------------------------------------------------------

	public void clearConsole()
	{
		consoleArea.setText("");
	}

	public synchronized void setSubTaskString(String newString)
	{
		// Only the op name and the string matter for this command; the numeric arguments are
		// unused placeholders.
		sendToConsole(
			"setSubTaskString",
			0,
			0,
			newString,
			null,
			0,
			0);
	}

	//  --------------------------------------------------------------------------
	//  setIndeterminate
	//
	//  Switches the progress bar in or out of indeterminate mode, for
	//  operations whose duration is unknown.
	//  --------------------------------------------------------------------------

	public void setIndeterminate(boolean newState)
	{
		progressBar.setIndeterminate(newState);
	}

	//  --------------------------------------------------------------------------
	//  restorePanelLater
	//
	//  Schedules restorePanel to run on the EDT.
	//  --------------------------------------------------------------------------

	public void restorePanelLater()
	{
		SwingUtilities.invokeLater(new RestorePanelTask(this));
	}

	//  --------------------------------------------------------------------------
	//  restorePanel
	//
	//  We set things back up so the placeholder panel is back in business.
	//  --------------------------------------------------------------------------

	final void restorePanel()
	{
		//  Show the placeholder panel in the content area again.

		inConsoleView = false;
		// The listener is removed first, so a resize during the swap does not schedule layout work
		// for a panel that is no longer shown.
		AstroPixelProcessor.contentPanel.removeComponentListener(this);
		AstroPixelProcessor.contentPanel.removeAll();
		AstroPixelProcessor.contentPanel.add(
			IntegrationController.previewPanel,
			BorderLayout.CENTER);
		AstroPixelProcessor.contentPanel.revalidate();
		AstroPixelProcessor.contentPanel.repaint();
	}

	//  --------------------------------------------------------------------------
	//  showConsoleLater
	//
	//  Schedules showConsole to run on the EDT, unless the console is already
	//  shown and no override was requested.
	//  --------------------------------------------------------------------------

	public void showConsoleLater(
		boolean override)
	{
		// Without override, a call made while the panel is already shown is ignored, so repeated
		// calls queue no duplicate tasks. Because the flag is only set when the EDT task runs, two
		// quick calls can still both schedule a show.
		if (inConsoleView == false || override != false)
		{
			SwingUtilities.invokeLater(new ShowConsoleTask(this));
		}
	}

	//  --------------------------------------------------------------------------
	//  showConsole
	//
	//  Puts this panel into the content panel.  Runs on the EDT.
	//  --------------------------------------------------------------------------

	final void showConsole()
	{
		// The listener added here stays until restorePanel or leaveConsole removes it. Each call
		// adds it again, so calling show twice without leaving in between registers the listener
		// twice.
		inConsoleView = true;
		AstroPixelProcessor.contentPanel.removeAll();
		AstroPixelProcessor.contentPanel.add(panel, BorderLayout.CENTER);
		AstroPixelProcessor.contentPanel.addComponentListener(this);
		updateLayout();
	}

	//  --------------------------------------------------------------------------
	//  reattachConsole
	//
	//  We set things back to put us front and center once more.
	//  --------------------------------------------------------------------------

	final void reattachConsole()
	{
		// Does the same work as showConsole.
		inConsoleView = true;
		AstroPixelProcessor.contentPanel.removeAll();
		AstroPixelProcessor.contentPanel.add(panel, BorderLayout.CENTER);
		AstroPixelProcessor.contentPanel.addComponentListener(this);
		updateLayout();
	}

	//  --------------------------------------------------------------------------
	//  leaveConsole
	//
	//  Releases our resources and, if the console is shown, goes back to
	//  displaying the placeholder panel.
	//  --------------------------------------------------------------------------

	final void leaveConsole()
	{
		// The content panel is only swapped back when this panel is shown; resources are released
		// either way.
		if (inConsoleView)
		{
			inConsoleView = false;
			releaseResources();
			AstroPixelProcessor.contentPanel.removeComponentListener(this);
			AstroPixelProcessor.contentPanel.removeAll();
			AstroPixelProcessor.contentPanel.add(
				IntegrationController.previewPanel,
				BorderLayout.CENTER);
			AstroPixelProcessor.contentPanel.revalidate();
			AstroPixelProcessor.contentPanel.repaint();
		}
		else
		{
			inConsoleView = false;
			releaseResources();
		}
	}

	//  --------------------------------------------------------------------------
	//  hideLater
	//
	//  Schedules the follow-up task on the EDT.
	//  --------------------------------------------------------------------------

	final void hideLater()
	{
		// Only schedules the task; the work runs later on the EDT.
		SwingUtilities.invokeLater(new InitTask(this));
	}

	//  --------------------------------------------------------------------------
	//  dispose
	//
	//  We provide a way for other classes to reset things.
	//  --------------------------------------------------------------------------

	public void dispose()
	{
		//  First, set some flags to keep this object from receiving any
		//  future requests.

		this.closed = true;
		// Because this flag is cleared just above, the 20 ms wait below always happens.
		skipDelay = false;

		//  Kill any old task worker.

		if (this.taskWorker != null)
		{
			if (!this.taskWorker.isDone())
			{
				// Workers are cancelled before the reset task is queued, so the reset does not run
				// while they are still working.
				this.taskWorker.cancel(true);
			}
			this.taskWorker = null;
		}

		//  Kill any secondary worker that is still running.

		if (secondaryWorker != null)
		{
			if (!secondaryWorker.isDone())
				secondaryWorker.cancel(true);

			secondaryWorker = null;
		}

		//  Schedule the remaining reset work on the EDT.

		SwingUtilities.invokeLater(new ResetTask(this));

		//  Unless told to skip it, wait a few milliseconds so the work
		//  can be picked up.

		if (skipDelay == false)
		{
			try {
				// Gives the EDT about 20 ms to pick up the reset task. An interrupt just ends the
				// wait early and is swallowed.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
			}
		}

		active = false;
	}

	//  --------------------------------------------------------------------------
	//  releaseResources
	//
	//  Stops the console worker, or, without a console, sets some variables
	//  to null so garbage collection can get to the objects we created.
	//  --------------------------------------------------------------------------

	private void releaseResources()
	{
		// With a console only the worker is stopped and the UI fields stay set. Without one, the
		// references are dropped; consoleScroll and consoleArea are already null in that case.
		if (this.hasConsole != false)
		{
			if (consoleWorker != null && !consoleWorker.isDone())
			{
				consoleWorker.stop();
			}
		}
		else 
		{
			parentComponent = null;
			taskName = null;
			titleLabel = null;
			cancelButton = null;
			consoleScroll = null;
			consoleArea = null;
		}
	}

	//  --------------------------------------------------------------------------
	//  actionPerformed (ActionListener)
	//
	//  Called to act on the cancel button being pressed.  We kill the task
	//  worker thread and set a flag so the caller will know what to do.
	//  --------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only the cancel button uses this action command.
		if ("cancel".equals(e.getActionCommand()))
		{
			if (this.taskWorker != null)
			{
				if (!taskWorker.isDone())
				{
					this.taskWorker.cancel(true);
				}
				this.taskWorker = null;
			}
			// The flag is only set, never cleared, so the running task must poll isCancelled to
			// stop.
			this.cancelled = true;
		}
	}

	//  --------------------------------------------------------------------------
	//  sendToConsole
	//
	//  Queues the given console command with the console worker, unless this
	//  panel is closed or the worker is not running.
	//  --------------------------------------------------------------------------

	public synchronized void sendToConsole(
		String op,
		int p1,
		int p2,
		String string,
		String firstLine,
		int remainingLines,
		int popcount)
	{
		// remainingLines is accepted but not passed on to the worker. Commands sent after dispose,
		// or while the worker is not running, are silently dropped.
		if (!closed && consoleWorker != null && consoleWorker.running != false)
			consoleWorker.enqueue(
				op,
				p1,
				p2,
				string,
				firstLine,
				popcount);
	}

	//  --------------------------------------------------------------------------
	//  Component event methods.
	//  --------------------------------------------------------------------------

	@Override
	public void componentResized(ComponentEvent e)
	{
		// Each event schedules a separate revalidate task; nothing merges them.
		updateLayout();
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
		updateLayout();
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		updateLayout();
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
		updateLayout();
	}

	//  --------------------------------------------------------------------------
	//  updateLayout
	//
	//  Schedules a layout refresh on the EDT.  Called in response to component
	//  events, or directly when the layout should be brought up to date.
	//  --------------------------------------------------------------------------

	public void updateLayout()
	{
		// Runs on the EDT, so it may be called from any thread.
		SwingUtilities.invokeLater(new RevalidateTask(this));
	}
}
