/*
 * Turns one thread's block of dump lines into an FThread. A subclass recognises and parses the
 * header, and parseThread consumes the lines that follow from the shared iterator.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;

/**
 * Base of the parsers of one format of a thread's header line.
 */
public abstract class BaseFastThreadParser {

    public static final String STATE_PREFIX = "java.lang.Thread.State:";

    /**
     * Subclasses report which lines start a thread and which end one. parseFirstLine gets the
     * iterator too, so it may consume lines past the header.
     */
    public abstract boolean isFirstLine(String currentLine);

    protected abstract FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator);

    public abstract boolean abortProcessingThread(String currentLine);

    /**
     * Reads a thread's block from its header line: the lines that follow, up to a blank line or
     * one that abortProcessingThread accepts (left unread), are its stack trace, and its
     * "java.lang.Thread.State:" line gives its state.
     */
    public FThread parseThread(String firstLine, PeekingIterator<String> iterator) {
        FThread thread = parseFirstLine(firstLine, iterator);
        StringBuilder stackTrace = new StringBuilder();

        while (iterator.hasNext()) {
            // Peeked, not consumed, so the blank or aborting line stays for the caller, e.g. the
            // next thread's header.
            String line = iterator.peek();
            if (!StringUtil.isValid(line) || abortProcessingThread(line)) {
                break;
            }
            iterator.next();

            // The state line sets the state and is left out of the stack trace.
            if (line.contains(STATE_PREFIX)) {
                thread.setState(ThreadState.fromString(line));
            } else {
                if (stackTrace.length() > 0) stackTrace.append("\n");
                stackTrace.append(line.trim());
            }
        }

        thread.setStackTrace(stackTrace.toString());
        return thread;
    }
}
