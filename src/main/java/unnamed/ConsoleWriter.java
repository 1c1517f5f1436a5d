/*
 * Drains a queue of console edit commands on a SwingWorker background thread and applies them to
 * the owner's text area. enqueue adds entries, and processQueue takes the head, merges a run of
 * plain writes into one write, dispatches on the command name and removes what it handled. Each
 * edit clears ready, schedules an event-thread Runnable that scrolls or sets the label and sets
 * ready again, then waits until ready is set again. The owner's ready and paused flags let the
 * mouse and wheel listeners hold the queue.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

class ConsoleWriter extends SwingWorker<Void, Void> {
		
		boolean running = true;
		/**
		 * Offset where the last line of the most recent writeLineAndGetStart begins.
		 * replaceLastLine overwrites from here. It stays -1 until such a write has run.
		 */
		private int lastLineStart = -1;
		/**
		 * Handshake with the event-thread tasks: it is cleared before an edit and set again by the
		 * task when it finishes.
		 */
		boolean ready;
		/**
		 * Holds the line being built, and the label text that SetTextTask reads.
		 */
		String text;
		private int hour, minute, second;
		private String timestamp;
		// storing passed parameters
		private List pendingLines = Collections.synchronizedList(new ArrayList());
		
		final ConsolePanel owner;

		// constructor
		ConsoleWriter(ConsolePanel owner) {
			super();
			this.owner = owner;
			ready = true;
		}
		
		/*** STOP WORKER ***/
		public void stop() {
			running = false;
		}

		/*** QUEUE ***/
		public synchronized void enqueue(String task, int rangeStart, int rangeEnd, String str, String subTask, int tailLines) {
			// Entry layout: 0 is the command name, 1 and 2 the range, 3 the text, 4 the sub task
			// and 6 the tail line count. processQueue reads these same indices.
			Object[] params = new Object[7];
			params[0] = task;
			params[1] = rangeStart;
			params[2] = rangeEnd;
			params[3] = str;
			params[4] = subTask;
			params[5] = 0;
			params[6] = tailLines;
			// Entries that arrive after the panel is closed are dropped.
			if (!owner.closed)
				pendingLines.add(params);
			params = null;
		}

		/*** PROCESS QUEUE ***/
		protected Void processQueue() {
			while (running){
				// The mouse and scroll listeners raise owner.ready. On such a pass the writer only
				// waits out a pause, polling every 1.5 s, and then clears the flag without
				// touching the queue.
				if (owner.ready || pendingLines == null) {
					while (owner.paused) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException ie) {}
					}
					owner.ready = false;
				} else if(pendingLines.size() > 0) {
					String task = null;
					// lineCount is a snapshot, so entries added during this pass wait for the next
					// one.
					int rangeStart=0, rangeEnd=0, tailLines=0, lineCount = pendingLines.size(), consecutiveWrites = 0;
					String str = "";
					for (int i=0; i<lineCount; i++) {
						Object[] params = (Object[]) pendingLines.get(i);
						String entryTask = (String) params[0];
						// the first queued entry decides which task handles the batch
						if (i == 0) task = entryTask;
						// Consecutive writes from the head are joined with line separators into
						// one string. For example, queued writes a, b and c become a, separator,
						// b, separator, c, and consecutiveWrites ends at 2.
						if (entryTask.equals("writeLineToConsoleString")) {
							rangeStart = (int) params[1];
							rangeEnd = (int) params[2];
							if (i == 0)
								str = (String) params[3];
							else str += System.lineSeparator()
							+ (String) params[3];
							tailLines = (int) params[6];
							consecutiveWrites = i;
							params = null;
						} else {
							// A different command after one or more writes ends the batch, so it
							// runs alone on a later pass.
							if (i > 0) break;
							rangeStart = (int) params[1];
							rangeEnd = (int) params[2];
							if (i == 0)
								str = (String) params[3];
							else str += System.lineSeparator()
							+ (String) params[3];
							tailLines = (int) params[6];
							// Reached only for the head (a later command ends the batch above
							// and runs on the next pass), so only the head is removed.
							consecutiveWrites = i - 1;
							break;
						}
						params = null;
					}
					
					// An unknown command name matches nothing here, but the head is still removed
					// below.
					if (task.equals("removeBlockFromConsoleString"))
						removeRange(rangeStart, rangeEnd);
					else if (task.equals("writeLineToConsoleString"))
						writeLine(str);
					else if (task.equals("writeLineToConsoleAndGetStartOfLastLineString"))
						lastLineStart = writeLineAndGetStart(str);
					else if (task.equals("replaceLastLineOfConsoleString"))
						replaceLastLine(str, lastLineStart);
					else if (task.equals("removeBlockAtEndFromConsoleString"))
						removeTail(tailLines);
					else if (task.equals("setSubTaskString"))
						setSubTask(str);
					task = null;
					str = null;
					// A value of 0 or -1 means only the head was handled. Otherwise indices
					// consecutiveWrites down to 0 are removed, highest first, so the lower indices
					// stay valid.
					if (consecutiveWrites <= 0)
						pendingLines.remove(0);
					else for (int i=consecutiveWrites; i>=0; i--)
						pendingLines.remove(i);
					str = null;
				}
				try {
					// A short sleep after every pass keeps the loop from spinning.
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			return null;
		}

		/*** DONE ***/
		@Override
		public void done() {
			// get() only settles the worker; its exceptions are ignored.
			try { this.get(); } catch (InterruptedException |
				ExecutionException | CancellationException ie) {}
			text = null;
			timestamp = null;
			// After the worker ends, the queue is emptied and the owner's console components are
			// set to null.
			pendingLines.clear();
			owner.parentComponent = null;
			owner.taskName = null;
			owner.titleLabel = null;
			owner.cancelButton = null;
			owner.consoleScroll = null;
			owner.consoleArea = null;
		}

		/*** REMOVE RANGE FROM START TO END ***/
		private void removeRange(int start, int end) {
			// Every edit method first waits for the previous edit's event-thread task to set
			// ready.
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			ready = false;
			try {
				// An invalid range is caught, but the scroll task is still scheduled, so ready is
				// set and the wait below ends.
				owner.consoleArea.replaceRange("", start, end);
			} catch (IllegalArgumentException e) {}
			SwingUtilities.invokeLater(new AfterRemoveScrollTask(this));
			while (!ready) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {}
			}
		}

		/*** UPDATE TIMESTAMP ***/
		private void updateTimestamp() {
			hour = LocalDateTime.now().getHour();
			minute = LocalDateTime.now().getMinute();
			second = LocalDateTime.now().getSecond();
			timestamp = AstroPixelProcessor.timeFormat.format(hour) + ":"
				+ AstroPixelProcessor.timeFormat.format(minute) + ":"
				+ AstroPixelProcessor.timeFormat.format(second) + " - ";
		}

		/*** PREFIX LINES IN STRING WITH TIMESTAMP ***/
		private String prefixLines(String str) {
			// \R matches any line break, including \r\n as a single break. Each one becomes the
			// platform separator plus the timestamp; the caller adds the first line's timestamp.
			String s = str.replaceAll("\\R", System.lineSeparator() + timestamp);
			str = null;
			return s;
		}

		/*** SET SUB TASK ***/
		private void setSubTask(String str) {
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			ready = false;
			text = str;
			int textLen = text.length();
			str = null;
			// Long text becomes 30 leading characters, five dots and 65 trailing characters. A
			// 150-character text comes out at exactly 100.
			if (textLen > 100) {
				String trimmed = text.substring(0, 30) + "....."
					+ text.substring(textLen-65, textLen);
				text = null;
				text = trimmed;
				trimmed = null;
			}
			str = null;
			SwingUtilities.invokeLater(new SetTextTask(this));
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
		}

		/*** WRITE LINE TO CONSOLE ***/
		private void writeLine(String str) {
			if (str == null) return;
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			ready = false;
			text = str;
			updateTimestamp();
			text = prefixLines(text);
			// The text starts on a new line. With timestamp T, the input a-newline-b appends
			// separator, T, a, separator, T, b.
			owner.consoleArea.append(System.lineSeparator()
				+ timestamp + text);
			SwingUtilities.invokeLater(new AfterWriteScrollTask(this));
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
		}

		/*** WRITE LINE AND GET START ***/
		private int writeLineAndGetStart(String str) {
			if (str == null) return 0;
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			ready = false;
			text = str;
			updateTimestamp();
			text = prefixLines(text);
			owner.consoleArea.append(System.lineSeparator()
				+ timestamp + text);
			SwingUtilities.invokeLater(new AfterWriteStartScrollTask(this));
			// This is read after the append, so it is where this write's final line begins. It
			// falls back to 0 if the lookup fails.
			int lineCount = owner.consoleArea.getLineCount();
			int start = 0;
			try {
				start = owner.consoleArea.getLineStartOffset(lineCount-1);
			} catch (BadLocationException ble) {
				start = 0;
			}
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			return start;
		}

		/*** REPLACE LAST LINE ***/
		private void replaceLastLine(String str, int start) {
			if (str == null) return;
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			ready = false;
			text = str;
			int lineCount = owner.consoleArea.getLineCount();
			try {
				// Replaces from the stored start to the end of the last line. With a start from
				// writeLineAndGetStart, this overwrites the line last written there with a new
				// timestamped one.
				int end = owner.consoleArea.getLineEndOffset(lineCount-1);
				updateTimestamp();
				text = timestamp + text;
				text = prefixLines(text);
				try {
					owner.consoleArea.replaceRange(text, start, end);
				} catch (IllegalArgumentException e) {}
				SwingUtilities.invokeLater(new AfterReplaceScrollTask(this));
			} catch (BadLocationException ble) {
				// No event-thread task is scheduled on this path, so ready is set here; otherwise
				// the wait below would never end.
				ready = true;
			}
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
		}

		/*** REMOVE LAST N LINES ***/
		private void removeTail(int numLines) {
			while (!ready) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
			}
			ready = false;
			int lineCount = 0, end = 0, start = 0;
			lineCount = owner.consoleArea.getLineCount();
			try {
				start = owner.consoleArea.getLineStartOffset(lineCount-numLines);
				end = owner.consoleArea.getLineEndOffset(lineCount-1);
				try {
					owner.consoleArea.replaceRange("", start, end);
				} catch (IllegalArgumentException e) {}
				SwingUtilities.invokeLater(new AfterTrimScrollTask(this));
			} catch (BadLocationException ble) {
				// As in replaceLastLine, ready is set directly when the offsets cannot be found,
				// and the text is left unchanged.
				ready = true;
			}
			while (!ready) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {}
			}
		}

		// SwingWorker implementation function
		@Override
		protected Void doInBackground() {
			return processQueue();
		}
}
