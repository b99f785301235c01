/*
 * capture runs the given code with System.out redirected to an in-memory buffer and returns what
 * was printed, decoded with the platform charset.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.function.Executable;

/**
 * What a program's start prints to System.out, for the tests of the commands.
 */
public class Console {

    public static String capture(Executable run) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so println output reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(out, true));
        try {
            run.execute();
        } finally {
            // Restoring System.out in finally means a throwing run does not leave output
            // redirected; the exception still propagates and no text is returned.
            System.setOut(old);
        }
        return out.toString();
    }
}
