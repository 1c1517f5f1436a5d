/*
 * Runs the console's writer on a background thread, taking edit requests in order from a
 * synchronized queue and applying them to the console's text area. Other code calls enqueue with a
 * function name and arguments; processQueue groups runs of plain writes into one timestamped
 * append and runs each other command (write and remember the start of the last line, replace that
 * last line, remove a range, remove the last lines) on its own. Each edit clears the ready flag,
 * changes the text, and posts an auto-scroll step to the event thread that sets ready again. The
 * worker waits for that before the next edit, so edits and scrolls never overlap. The loop halts
 * while the mouse pauses the console, and it ends when stop clears running.
 */
package com.dalrivio.astropixelprocessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

class ConsoleWriteTask extends SwingWorker {

    /**
     * Read at the top of each loop pass; after stop clears it, the current batch finishes before
     * processQueue returns.
     */
    boolean running = true;

    /**
     * Offset where the last line began after the most recent writeLineAndGetStart; replaceLastLine
     * rewrites from here to the end of the text, and it stays -1 until such a write has happened.
     */
    private int lastLineStart = -1;

    /**
     * Set false by each edit method before it changes the text and set true by the scroll step it
     * posts to the event thread; the worker spins on it so that one edit's scroll finishes before
     * the next edit starts.
     */
    private boolean ready;

    private String text;

    private String timestamp;

    /**
     * Each entry is an Object[7]; processQueue reads the function name at index 0, start and end
     * offsets at 1 and 2, the text at 3 and a line count at 6.
     */
    private final List queue = Collections.synchronizedList(new ArrayList<>());

    final ConsolePanel console;

    ConsoleWriteTask(ConsolePanel console) {
        super();
        this.console = console;
        ready = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Appends one request to the end of the queue, so requests are handled in the order they were
     * enqueued.
     */
    final synchronized void enqueue(String funcName, int startPos,
                                    int finPos, String string, String objName, int numLines) {
        queue.add(new Object[]{funcName, startPos, finPos, string, objName, 0, numLines});
    }

    protected Void processQueue() {

        String key;
        Object[] values;
        Object value;
        int size;
        int len;
        int startPos;
        int finPos;
        int numLines;
        String finalMessage = "";
        String function;
        int lastObj;

        while (running) {
            // While the user is pressing the mouse or dragging the scroll bar, writes are held
            // back so the view does not jump under the pointer.
            // Writes also wait until showConsole has made the text area on the event thread.
            if (console.pauseRequested || queue == null || console.textArea == null) {

                // Sleeps in 1.5 second steps until the mouse is released or the scroll check ends,
                // so writes can lag up to that long after the pause ends.
                while (console.paused) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }

                // Cleared only here, after the pause has ended, so a further press sets it again
                // and starts a new wait.
                console.pauseRequested = false;

            } else {

                // Entries added by other threads while this batch runs go after len and are left
                // for later passes.
                size = queue.size();
                if (size > 0) {

                    len = queue.size();
                    lastObj = -1;
                    startPos = 0;
                    finPos = 0;
                    numLines = 0;
                    function = null;
                    // consecutive plain writes are merged into one message
                    for (int i = 0; i < len; i++) {
                        values = (Object[]) queue.get(i);
                        key = (String) values[0];
                        // The first entry chooses the action for the whole batch; later plain
                        // writes only join it when the first entry is itself a plain write.
                        if (i == 0) {
                            function = key;
                        }
                        if (key.equals("writeLineToConsoleString")) {
                            function = key;
                            startPos = (int) values[1];
                            finPos = (int) values[2];
                            value = values[3];
                            if (i == 0) {
                                finalMessage = (String) value;
                            } else {
                                finalMessage += System.lineSeparator() + (String) value;
                            }
                            numLines = (int) values[6];
                            // Marks the last queue index that belongs to this batch, so that many
                            // entries can be removed after the write.
                            lastObj = i;
                            continue;
                        } else {
                            if (i > 0) {
                                // a command after plain writes ends the batch without joining
                                // it; it runs on the next pass
                                lastObj = i - 1;
                                break;
                            }
                            // Reached only for a command at index 0, which runs alone; lastObj
                            // stays -1 so only that one entry is removed.
                            startPos = (int) values[1];
                            finPos = (int) values[2];
                            value = values[3];
                            if (i == 0) {
                                finalMessage = (String) value;
                            } else {
                                finalMessage += System.lineSeparator() + (String) value;
                            }
                            numLines = (int) values[6];
                            lastObj = i - 1;
                            break;
                        }
                    }

                    switch (function) {
                        case "writeLineToConsoleString":
                            writeLine(finalMessage.toString());
                            break;
                        case "writeLineToConsoleAndGetStartOfLastLineString":
                            // The returned offset is kept for a later replaceLastLine command.
                            lastLineStart = writeLineAndGetStart(finalMessage.toString());
                            break;
                        case "replaceLastLineOfConsoleString":
                            replaceLastLine(finalMessage.toString(), lastLineStart);
                            break;
                        case "removeBlockFromConsoleString":
                            removeRange(startPos, finPos);
                            break;
                        case "removeBlockAtEndFromConsoleString":
                            removeLastLines(numLines);
                            break;
                        default:
                            //do nothing
                            break;
                    }

                    function = null;

                    // Removing from the highest index down leaves lower indices in place. For
                    // example, with the queue [write, write, remove] lastObj is 1, so indices 1
                    // and 0 are removed and the remove command moves to the front for the next
                    // pass.
                    if (lastObj <= 0) {
                        queue.remove(0);
                    } else {
                        for (int i = lastObj; i >= 0; i--) {
                            queue.remove(i);
                        }
                    }
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        return null;
    }

    /**
     * Runs on the event thread once processQueue returns; get rethrows any failure from the loop
     * so its stack trace is printed, and cancellation is printed the same way.
     */
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        }

        text = null;
        timestamp = null;
        queue.clear();
        // Clearing textArea makes any later loop check see the console as not ready.
        console.textArea = null;
    }

    /**
     * Deletes the characters from startPos up to endPos; bad offsets make replaceRange throw
     * IllegalArgumentException, which is ignored, and the scroll step still runs.
     */
    private void removeRange(int startPos, int endPos) {

        while (!ready) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        ready = false;

        try {
            AstroPixelProcessor.consolePanel.textArea.replaceRange("", startPos, endPos);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
        SwingUtilities.invokeLater(() -> {
            if (console.autoScroll) {
                // Sets the scroll bar to maximum minus extent, the lowest position it can take, so
                // the newest text stays in view while autoScroll is on.
                int scrollPane = console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                int extent = console.scrollPane.getVerticalScrollBar().getModel().getExtent();
                console.scrollPane.getVerticalScrollBar().setValue(scrollPane - extent);
            }
                ready = true;
        });

        // Blocks until the event thread has run the scroll step and set ready again.
        while (!ready) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Builds a prefix of the form hour:minute:second followed by " - ", with each part formatted
     * by the shared timeFormat.
     */
    private void updateTimestamp() {
        final int hour = LocalDateTime.now().getHour();
        final int minute = LocalDateTime.now().getMinute();
        final int second = LocalDateTime.now().getSecond();
        timestamp = AstroPixelProcessor.timeFormat.format(hour) + ":" + AstroPixelProcessor.timeFormat.format(minute) + ":" + AstroPixelProcessor.timeFormat.format(second) + " - ";
    }

    private String addTimestampToLines(String text) {

        String txtFormatted = text;

        // \R matches any line break, so each inner line gets its own prefix. For example, "a\nb"
        // with prefix "10:02:05 - " becomes "a" + separator + "10:02:05 - b", and the caller adds
        // the prefix for the first line.
        return txtFormatted.replaceAll("\\R", System.lineSeparator() + timestamp);

    }

    /**
     * Null text does nothing; any other text, including a joined batch, is appended as one block
     * with a timestamp on every line.
     */
    private void writeLine(String text) {
        this.text = text;
        if (this.text != null) {

            while (!ready) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            ready = false;

            updateTimestamp();

            this.text = addTimestampToLines(this.text);

            // The leading separator starts each message on a new line below the text that is
            // already there.
            AstroPixelProcessor.consolePanel.textArea.append(System.lineSeparator() + timestamp + this.text);
            SwingUtilities.invokeLater(() -> {
                if (console.autoScroll) {
                    int scrollPane = console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    int extent = console.scrollPane.getVerticalScrollBar().getVisibleAmount();
                    console.scrollPane.getVerticalScrollBar().setValue(scrollPane - extent);
                }
                ready = true;
            });

            while (!ready) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

    }

    /**
     * Does the same as writeLine, then returns the start offset of the text area's final line so
     * that line can later be overwritten; it returns 0 for null text.
     */
    private int writeLineAndGetStart(String text) {
        this.text = text;
        if (this.text != null) {

            while (!ready) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            ready = false;

            updateTimestamp();

            this.text = addTimestampToLines(this.text);

            AstroPixelProcessor.consolePanel.textArea.append(System.lineSeparator() + timestamp + this.text);
            SwingUtilities.invokeLater(() -> {
                if (console.autoScroll) {
                    int scrollPane = console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    int extent = console.scrollPane.getVerticalScrollBar().getModel().getExtent();
                    console.scrollPane.getVerticalScrollBar().setValue(scrollPane - extent);
                }
                ready = true;
            });

            // Read right after the append, so the last line is the final line of this message. For
            // example, appending one line to a 5-line area gives 6 lines, and begin is the start
            // offset of line index 5.
            final int lineCount = AstroPixelProcessor.consolePanel.textArea.getLineCount();
            int begin;

            try {
                begin = AstroPixelProcessor.consolePanel.textArea.getLineStartOffset(lineCount - 1);
            } catch (BadLocationException e) {
                begin = 0;
            }

            while (!ready) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            return begin;

        }
        return 0;
    }

    /**
     * Replaces everything from lastLineStart to the end of the text with the new line, so a
     * progress line can be updated in place. An offset of -1 or an out-of-range offset makes
     * replaceRange throw IllegalArgumentException, which is ignored.
     */
    private void replaceLastLine(String line, int lastLineStart) {
        this.text = line;

        if (this.text != null) {

            int startLastOffset;
            int endLastOffset;

            while (!ready) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

            ready = false;

            final int lineCount = AstroPixelProcessor.consolePanel.textArea.getLineCount();
            try {
                startLastOffset = lastLineStart;
                endLastOffset = AstroPixelProcessor.consolePanel.textArea.getLineEndOffset(lineCount - 1);

                updateTimestamp();

                // This adds the prefix for the first line, and the next step adds it to any
                // following lines. No leading separator is added because the replaced range starts
                // at the beginning of a line.
                this.text = timestamp + this.text;

                this.text = addTimestampToLines(this.text);

                try {
                    AstroPixelProcessor.consolePanel.textArea.replaceRange(this.text, startLastOffset, endLastOffset);
                } catch (IllegalArgumentException e) {
                    // do nothing
                }
                SwingUtilities.invokeLater(() -> {
                    if (console.autoScroll) {
                        int scrollPane = console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                        int extent = console.scrollPane.getVerticalScrollBar().getModel().getExtent();
                        console.scrollPane.getVerticalScrollBar().setValue(scrollPane - extent);
                    }
                    ready = true;
                });
            } catch (BadLocationException e) {
                ready = true;
            }

            while (!ready) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }

        }
    }

    /**
     * Removes the last numToRemove lines. For example, with 10 lines and 3 to remove, it deletes
     * from the start of line index 7 to the end of line index 9.
     */
    private void removeLastLines(int numToRemove) {

        while (!ready) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        ready = false;

        int startOffset;
        int endOffset;

        final int lineCount = AstroPixelProcessor.consolePanel.textArea.getLineCount();
        try {
            // A count of 0 or a count above the line count gives an invalid line index, so
            // BadLocationException is thrown and nothing is removed.
            startOffset = AstroPixelProcessor.consolePanel.textArea.getLineStartOffset(lineCount - numToRemove);
            endOffset = AstroPixelProcessor.consolePanel.textArea.getLineEndOffset(lineCount - 1);

            try {
                AstroPixelProcessor.consolePanel.textArea.replaceRange("", startOffset, endOffset);
            } catch (IllegalArgumentException e) {
                // do nothing
            }
            SwingUtilities.invokeLater(() -> {
                if (console.autoScroll) {
                    int scrollPane = console.scrollPane.getVerticalScrollBar().getModel().getMaximum();
                    int extent = console.scrollPane.getVerticalScrollBar().getModel().getExtent();
                    console.scrollPane.getVerticalScrollBar().setValue(scrollPane - extent);
                }
                ready = true;
            });
        } catch (BadLocationException e) {
            ready = true;
        }

        while (!ready) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * SwingWorker runs this on its own background thread, so the whole write loop stays off the
     * event thread.
     */
    @Override
    protected Object doInBackground() {
        return processQueue();
    }
}
