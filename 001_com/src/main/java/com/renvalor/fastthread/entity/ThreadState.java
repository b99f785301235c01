/*
 * Lists the JVM thread states and recognises them in dump text.
 */
package com.renvalor.fastthread.entity;

import java.util.regex.Pattern;

/**
 * The states a JVM thread can be in.
 */
public enum ThreadState {
    NEW, RUNNABLE, BLOCKED, WAITING, TIMED_WAITING, TERMINATED;

    /**
     * Each constant compiles its own whole-word, case-insensitive pattern once. "_" counts as a
     * word character, so WAITING does not match inside TIMED_WAITING.
     */
    private final Pattern word = Pattern.compile("\\b" + name() + "\\b", Pattern.CASE_INSENSITIVE);

    /**
     * The state the text names as a word, in any case ("TIMED_WAITING (parking)", "runnable");
     * null when it names none.
     */
    public static ThreadState fromString(String text) {
        if (text == null) {
            return null;
        }
        // Constants are tried in declaration order, and the first one found wins.
        for (ThreadState state : values()) {
            if (state.word.matcher(text).find()) {
                return state;
            }
        }
        return null;
    }
}
